package fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import myUtils.RbfData;
import myUtils.analysis.PerformanceResult;
import weka.classifiers.lazy.IB1;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

class FsTest {

	/** Features whose position is above the threshold are selected, the class index last. */
	@Test
	void featureSubsetFitness() throws Exception {
		Problem p = new Featureselection();
		p.setClassifier(new IB1());
		p.setNumFolds(10);
		p.setDimension(4);
		p.setTraining(RbfData.make(4, 2, 30, 1));
		double[] position = { 0.9, 0.1, 0.2, 0.7 };
		assertEquals(2, p.subsetSize(position));
		assertArrayEquals(new int[] { 0, 3, 4 }, p.selFeaIdx(position));
		double fitness = p.fitness(position);
		assertTrue(fitness > p.getWorstFitness() && fitness <= 1);
		assertTrue(p.compare(0.9, 0.8) > 0 && p.compare(0.8, 0.9) < 0 && p.compare(0.8, 0.8) == 0);
	}

	/** IB1 tested on its own training data is always right; an unknown name fails. */
	@Test
	void balancedAccuracy() throws Exception {
		Instances data = RbfData.make(5, 3, 40, 2);
		PerformanceResult res = MyClassifier.CalculateUnbalanceAccuracy("IB1", data, data);
		assertEquals(1.0, res.getTrain(), 1e-12);
		assertEquals(1.0, res.getTest(), 1e-12);
		PerformanceResult cv = MyClassifier.CalculateUnbalance10FCVAccuracy("NB", data);
		assertEquals(cv.getTrain(), cv.getTest(), 0);
		assertTrue(cv.getTrain() > 0 && cv.getTrain() <= 1);
		assertThrows(Exception.class, () -> MyClassifier.CalculateUnbalanceAccuracy("XYZ", data, data));
	}

	/** The mean of per-class recall, over the classes the evaluated set holds. */
	@Test
	void balancedAccuracyWeighsClassesEqually() throws Exception {
		Instances train = constantData(9, 1);
		// J48 on a constant attribute predicts the majority class a for everything.
		assertEquals(0.5, MyClassifier.CalculateUnbalanceAccuracy("J48", train, train).getTest(), 1e-12);
		assertEquals(1.0, MyClassifier.CalculateUnbalanceAccuracy("J48", train, constantData(3, 0)).getTest(), 1e-12);
	}

	private static Instances constantData(int nA, int nB) {
		FastVector classes = new FastVector();
		classes.addElement("a");
		classes.addElement("b");
		FastVector atts = new FastVector();
		atts.addElement(new Attribute("x"));
		atts.addElement(new Attribute("class", classes));
		Instances data = new Instances("const", atts, nA + nB);
		data.setClassIndex(1);
		for (int i = 0; i < nA + nB; i++)
			data.add(new Instance(1, new double[] { 0, i < nA ? 0 : 1 }));
		return data;
	}
}
