/*
 * Tests Measures' printed output and scorers, MyStatistics, SmallStatistic, NewMath.Scale and
 * QSort on small hand-built data whose expected values can be worked out by hand.
 */
package myUtils.maths;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import myUtils.algo.QSort;
import myUtils.analysis.SmallStatistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

class MathsTest {

	/** Measures main and its scorers. */
	@Test
	void measures() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			Measures.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The exact text printed by Measures.main: two values separated by a comma and a space.
		assertEquals("5.512121212121212, 0.07115850815851865", buf.toString().trim());
		// Two equal counts give entropy 1, which fits base-2 logarithms.
		assertEquals(1.0, Measures.Entropy(new int[] { 1, 1 }), 1e-12);
		// Kruskal-Wallis H = 6.818 on 1 df: p = 0.00902.
		assertEquals(1 - 0.00902, Measures.KWTest(new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
				new int[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 }), 1e-5);
		Instances data = twoFeatures();
		// The separated feature is expected to score 1 and the noise feature 0.
		assertArrayEquals(new double[] { 1, 0 }, Measures.tTest(data), 0);
		// The separated feature is expected to score close to 1 within 0.05.
		assertEquals(1.0, Measures.KWTest(data)[0], 0.05);
	}

	/** Positive Liang08 scores are not shifted: (25 - 2 * 2) / 26 for a feature {0, 2 | 10, 12}. */
	@Test
	void liang08KeepsPositiveScores() {
		FastVector classes = new FastVector();
		classes.addElement("0");
		classes.addElement("1");
		FastVector atts = new FastVector();
		atts.addElement(new Attribute("a"));
		atts.addElement(new Attribute("b"));
		atts.addElement(new Attribute("class", classes));
		Instances data = new Instances("l", atts, 4);
		data.setClassIndex(2);
		double[] v = { 0, 2, 10, 12 };
		for (int i = 0; i < 4; i++)
			data.add(new Instance(1, new double[] { v[i], v[i] * 2, i < 2 ? 0 : 1 }));
		assertArrayEquals(new double[] { 21.0 / 26, 21.0 / 26 }, Measures.Liang08DistMeasure(data), 1e-12);
	}

	/** Descriptive statistics. */
	@Test
	void statistics() {
		MyStatistics s = new MyStatistics(new double[] { 1, 2, 3, 4 });
		assertEquals(2.5, s.getMean(), 1e-12);
		assertEquals(4, s.getMax(), 0);
		assertEquals(1.2910, s.getStdDev(), 1e-4);
		SmallStatistic small = new SmallStatistic();
		small.add(1);
		small.add(2);
		small.add(3);
		assertEquals(3, small.getMax(), 0);
		assertEquals(1, small.getMin(), 0);
		assertEquals(2, small.getAverage(), 1e-12);
	}

	/** Linear rescaling; sort with the index permutation. */
	@Test
	void scaleAndSort() {
		// 0.5 is the midpoint of [0, 1], so it maps to the midpoint of [-0.6, 0.6]: -0.6 + 0.5 *
		// 1.2 = 0.
		assertEquals(0.0, NewMath.Scale(0, 1, 0.5, -0.6, 0.6), 1e-12);
		double[] keys = { 3, 1, 2, 1 };
		int[] idx = { 0, 1, 2, 3 };
		// hi is inclusive and equals 2, so only {3, 1, 2} is sorted, to {1, 2, 3}. The trailing 1
		// stays put, and idx follows the same swaps to {1, 2, 0, 3}.
		QSort.sort(keys, idx, 0, 2);
		assertArrayEquals(new double[] { 1, 2, 3, 1 }, keys, 0);
		assertArrayEquals(new int[] { 1, 2, 0, 3 }, idx);
	}

	private static Instances twoFeatures() {
		FastVector classes = new FastVector();
		classes.addElement("0");
		classes.addElement("1");
		FastVector atts = new FastVector();
		atts.addElement(new Attribute("separated"));
		atts.addElement(new Attribute("noise"));
		atts.addElement(new Attribute("class", classes));
		Instances data = new Instances("t", atts, 20);
		data.setClassIndex(2);
		for (int i = 0; i < 20; i++)
			data.add(new Instance(1, new double[] { (i < 10 ? 0 : 10) + i % 3, i % 2, i < 10 ? 0 : 1 }));
		return data;
	}
}
