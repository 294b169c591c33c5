package myUtils.analysis;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * Collects the per-fold results of one run (one seed) and appends the run summary to a file.
 */
public class ResultsV6 {
	private String _fileName;
	private int _nbr_folds;
	private String[] _clsNames;
	private String _dataName;
	private int[] _iter;
	private String[] _solution;
	private double[] _fitness;
	private int[] _size;
	private double[] _time;
	private double[][] _train;
	private double[][] _test;

	/**
	 * Every caller passes false as the last argument.
	 */
	public ResultsV6(String fileName, int nbr_folds, String[] clsNames, boolean flag) {
		_fileName = fileName;
		_nbr_folds = nbr_folds;
		_clsNames = clsNames;
		_iter = new int[nbr_folds];
		_solution = new String[nbr_folds];
		_fitness = new double[nbr_folds];
		_size = new int[nbr_folds];
		_time = new double[nbr_folds];
		_train = new double[clsNames.length][nbr_folds];
		_test = new double[clsNames.length][nbr_folds];
	}

	public void setDataName(String dataName) {
		_dataName = dataName;
	}

	/**
	 * Records one fold; perResult holds each classifier's result under the key "name fold".
	 */
	public void recordFold(int fold, int iter, String solution, double gbestFitness,
			Map<String, PerformanceResult> perResult, int size, double cpuMillis) {
		_iter[fold] = iter;
		_solution[fold] = solution;
		_fitness[fold] = gbestFitness;
		_size[fold] = size;
		_time[fold] = cpuMillis;
		for (int c = 0; c < _clsNames.length; c++) {
			PerformanceResult res = perResult.get(_clsNames[c] + " " + fold);
			_train[c][fold] = res.getTrain();
			_test[c][fold] = res.getTest();
		}
	}

	/**
	 * Appends one row per fold and a mean row: size, gbest fitness, CPU time (ms) and train/test
	 * accuracy per classifier, then the selected features of each fold.
	 */
	public void recordRun(int seed) {
		StringBuilder s = new StringBuilder();
		s.append(String.format("\n%s, seed %d\nFold\tIter\tSize\tFitness\tTime(ms)", _dataName, seed));
		for (String name : _clsNames)
			s.append("\t" + name + "-Train\t" + name + "-Test");
		double size = 0, fitness = 0, time = 0;
		double[] train = new double[_clsNames.length], test = new double[_clsNames.length];
		for (int f = 0; f < _nbr_folds; f++) {
			s.append(String.format("\n%d\t%d\t%d\t%.4f\t%.2f", f, _iter[f], _size[f], _fitness[f], _time[f]));
			size += _size[f];
			fitness += _fitness[f];
			time += _time[f];
			for (int c = 0; c < _clsNames.length; c++) {
				s.append(String.format("\t%.4f\t%.4f", _train[c][f], _test[c][f]));
				train[c] += _train[c][f];
				test[c] += _test[c][f];
			}
		}
		s.append(String.format("\nMean\t\t%.2f\t%.4f\t%.2f", size / _nbr_folds, fitness / _nbr_folds, time / _nbr_folds));
		for (int c = 0; c < _clsNames.length; c++)
			s.append(String.format("\t%.4f\t%.4f", train[c] / _nbr_folds, test[c] / _nbr_folds));
		for (int f = 0; f < _nbr_folds; f++)
			s.append("\nSolution " + f + ": " + _solution[f]);
		s.append("\n");
		try {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(_fileName, true))) {
				writer.write(s.toString());
			}
		} catch (IOException ex) {
			System.out.println("Error writing to file '" + _fileName + "'");
		}
	}
}
