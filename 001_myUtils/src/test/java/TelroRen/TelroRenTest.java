/*
 * Runs the selection methods of Main, DetermMethodFSBiasMain and GSBS end to end on small
 * RandomRBF data. It then checks the reduced datasets with MyClassifier's balanced accuracy, or
 * checks the printed and written output.
 */
package TelroRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;

import fs.MyClassifier;
import myUtils.RbfData;
import myUtils.analysis.PerformanceResult;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Normalize;

class TelroRenTest {

	/** One fold as Main runs it (Normalize, selection, classifiers), with CFS and FCBF. */
	@Test
	void mainFoldWithCfsAndFcbf() throws Exception {
		// 20 features, 3 classes, 60 instances and seed 1, with the class last.
		Instances data = RbfData.make(20, 3, 60, 1);
		data.randomize(new Random(1));
		// Stratifying after randomising makes fold 0 of 10 keep roughly the class mix of the whole
		// set: 54 training instances and 6 test instances.
		data.stratify(10);
		Instances train = data.trainCV(10, 0), test = data.testCV(10, 0);
		Normalize filter = new Normalize();
		// The filter takes its ranges from train only and applies them unchanged to test, so both
		// sets share one scaling.
		filter.setInputFormat(train);
		train = Filter.useFilter(train, filter);
		test = Filter.useFilter(test, filter);

		// Each method returns {reduced train, reduced test}. The asserts require fewer attributes
		// than the input, matching headers, and the class as the last attribute.
		for (Instances[] res : new Instances[][] { Main.CFS(0, train, test), Main.FCBF(0, train, test) }) {
			assertTrue(res[0].numAttributes() < train.numAttributes());
			assertTrue(res[0].equalHeaders(res[1]));
			assertEquals(res[0].numAttributes() - 1, res[0].classIndex());
			for (String cls : new String[] { "IB1", "J48", "NB" }) {
				PerformanceResult r = MyClassifier.CalculateUnbalanceAccuracy(cls, res[0], res[1]);
				assertTrue(r.getTrain() > 0 && r.getTest() >= 0 && r.getTest() <= 1);
			}
		}
	}

	/** ReliefF on all data, then 10-fold CV balanced accuracy per classifier. */
	@Test
	void reliefThenCrossValidation() throws Exception {
		Instances data = RbfData.make(20, 2, 40, 2);
		Instances reduced = DetermMethodFSBiasMain.ReliefF(data, 5);
		// The test expects 6 attributes when the method is given 5 on this 20-feature data.
		assertEquals(6, reduced.numAttributes());
		for (String cls : new String[] { "IB1", "J48", "NB" }) {
			// Cross-validation puts the same value in both result slots, so getTrain is the
			// 10-fold score.
			double acc = MyClassifier.CalculateUnbalance10FCVAccuracy(cls, reduced).getTrain();
			assertTrue(acc > 0 && acc <= 1);
		}
	}

	/** The meta-classifier is evaluated on every instance; the low-level run writes its file. */
	@Test
	void backwardSearchDemos() throws Exception {
		Instances data = RbfData.make(6, 3, 50, 3);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed evaluation can be checked; finally
		// restores it even if a call throws.
		System.setOut(new PrintStream(buf));
		try {
			GSBS.useClassifier(data);
			GSBS.useLowLevel(data);
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* span lines, so the pattern finds the 50 generated instances anywhere in the
		// printed summary; the second argument shows the output on failure.
		assertTrue(buf.toString().matches("(?s).*Total Number of Instances\\s+50\\s.*"), buf.toString());
		// The file is read from the working directory, where the low-level run is expected to
		// write it.
		String written = new String(Files.readAllBytes(new File("isolet5GSBS.txt").toPath()));
		assertTrue(written.startsWith("Selected attributes: "));
	}
}
