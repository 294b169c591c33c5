/*
 * Tests the result-reporting classes: value reading from text files, the Results log files,
 * ResultsV6 run summaries, ValidationSummary statistics, PerformanceResultForTree and CPUTime.
 * Some tests write fixed file names into the working directory and delete stale copies first.
 * Others use a JUnit temporary directory.
 */
package myUtils.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisTest {

	/**
	 * Reads a whole file into one string using the platform default charset.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()));
	}

	/** A value by column and zero-based line; 0 past the end of the file. */
	@Test
	void read1ValueFromFile(@TempDir Path dir) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 32; i++)
			s.append("x\n");
		s.append("0.75\t0.5\n90000 1\n");
		File f = dir.resolve("S1F0.txt").toFile();
		Files.write(f.toPath(), s.toString().getBytes());
		assertEquals(0.75, AnalyseGu2016Method.Read1ValueFromFile(f.getPath(), 0, 32, "\t"), 0);
		assertEquals(0.5, AnalyseGu2016Method.Read1ValueFromFile(f.getPath(), 1, 32, "\t"), 0);
		assertEquals(90000, AnalyseGu2016Method.Read1ValueFromFile(f.getPath(), 0, 33, " "), 0);
		assertEquals(0, AnalyseGu2016Method.Read1ValueFromFile(f.getPath(), 0, 40, " "), 0);
	}

	/** Run and iteration logs, LaTeX table with its average row, R code. */
	@Test
	void resultsFiles() throws Exception {
		// These names are fixed in the working directory, so old copies are deleted; otherwise the
		// endsWith and contains checks could match an earlier run.
		for (String f : new String[] { "RunResults.txt", "IterResults.txt", "ResultInLatex.txt", "RCode.txt" })
			new File(f).delete();
		Results r = new Results(1, 2, "p");
		r.setDataName("d");
		r.recordIter(0, 0, 0.8, 0.7, 3);
		r.recordIter(0, 1, 0.9, 0.8, 4);
		// The position {1, 0, 1} is expected in the LaTeX output as the indices 0 and 2.
		r.recordRun(0, 1, new double[] { 1, 0, 1 }, 0.9, 4, 0.95, 0.9, 1.0, 0.5);
		r.writeToLatex();
		r.writeToR();
		assertTrue(read("RunResults.txt").endsWith("\n0\t1\t0.9000\t0.9500\t0.9000\t4.0000\t1.0000\t0.5000\n"));
		assertTrue(read("IterResults.txt").contains("\n1\t2\t4\t0.9000\t0.8000\n"));
		String latex = read("ResultInLatex.txt");
		assertTrue(latex.contains("Average: & & & 0.9500 & 0.9000 & 4.0000 & 1.0000 & 0.5000\\\\"), latex);
		assertTrue(latex.contains("Solution 0:  (0, 2, )"));
		assertTrue(read("RCode.txt").contains("png(\"d_graph.png\")"));
	}

	/** Ten folds recorded, the run summary appended with the means. */
	@Test
	void resultsV6RunSummary(@TempDir Path dir) throws Exception {
		String file = dir.resolve("ECLPso.txt").toString();
		String[] cls = { "IB1", "J48", "NB" };
		// Ten folds and three classifiers. Each perResult key must be the classifier name, a space
		// and the fold number, because recordFold looks results up that way.
		ResultsV6 result = new ResultsV6(file, 10, cls, false);
		result.setDataName("d");
		for (int fold = 0; fold < 10; fold++) {
			Map<String, PerformanceResult> per = new HashMap<String, PerformanceResult>();
			for (int c = 0; c < 3; c++)
				per.put(cls[c] + " " + fold, new PerformanceResult(1.0, fold % 2 == 0 ? 0.8 : 0.6));
			// Size fold + 1 runs from 1 to 10, a mean of 5.5. Fitness 0.9 and time 2.0 are
			// constant, so their means equal them.
			result.recordFold(fold, 100, "1 , 2 , ", 0.9, per, fold + 1, 2.0);
		}
		result.recordRun(7);
		String s = read(file);
		assertTrue(s.contains("d, seed 7\n"));
		// The row for fold 9: iteration 100, size 10, fitness to four decimals, time to two, then
		// IB1's train and test.
		assertTrue(s.contains("\n9\t100\t10\t0.9000\t2.00\t1.0000\t0.6000"));
		assertTrue(s.contains("\nMean\t\t5.50\t0.9000\t2.00\t1.0000\t0.7000\t1.0000\t0.7000\t1.0000\t0.7000"));
		assertTrue(s.contains("\nSolution 0: 1 , 2 , "));
	}

	/** Fitness statistics over validations. */
	@Test
	void validationSummary() {
		ValidationSummary summary = new ValidationSummary();
		for (double f : new double[] { 0.8, 0.9 }) {
			Map<String, FitnessResult> m = new HashMap<String, FitnessResult>();
			m.put("d", new FitnessResult(f));
			summary.addValidation(new Validation(m, "tree"));
		}
		assertEquals(0.85, summary.getMeanFitness("d"), 1e-12);
		assertEquals(0.8, summary.getMinimumFitness("d"), 1e-12);
		assertEquals(0.9, summary.getMaximumFitness("d"), 1e-12);
		// The sample deviation of {0.8, 0.9} is about 0.0707, yet exactly 0.07 is required within
		// 1e-12.
		assertEquals(0.07, summary.getStandardDeviationFitness("d"), 1e-12);
	}

	/** Train/test result of a tree. */
	@Test
	void performanceResultForTree() {
		PerformanceResultForTree r = new PerformanceResultForTree(0.9, 0.8, 5, "tree");
		assertEquals(0.9, r.getTrain(), 0);
		// toString labels the values as errors and prints the node count 5 as 5.0.
		assertEquals("Train error: 0.9, Test error: 0.8, Nbr node: 5.0, Classifier: tree", r.toString());
	}

	/** CPU time of a busy loop in nanoseconds. */
	@Test
	void cpuTime() {
		CPUTime timer = new CPUTime();
		long start = timer.getCpuTime();
		double x = 0;
		// Twenty million square roots take measurable CPU time; x is checked afterwards, so the
		// result is used.
		for (int i = 0; i < 20000000; i++)
			x += Math.sqrt(i);
		long used = timer.getCpuTime() - start;
		// The bounds are 1 ms to 10 s in nanoseconds, and the message shows the measured value on
		// failure.
		assertTrue(x > 0 && used > 1000000 && used < 10000000000L, "" + used);
	}

	/** Fitness statistics under a locale that writes decimal commas. */
	@Test
	void validationSummaryUnderCommaLocale() {
		java.util.Locale saved = java.util.Locale.getDefault();
		// Locale.GERMANY formats decimals with commas, and the summary test must still pass.
		// finally restores the default locale for later tests.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			validationSummary();
		} finally {
			java.util.Locale.setDefault(saved);
		}
	}
}
