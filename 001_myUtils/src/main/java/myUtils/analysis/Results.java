package myUtils.analysis;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// a class to record running results
public class Results {
	/**
	 * Output file names are relative to the working directory, so every run writes where the
	 * program was started.
	 */
	String LATEX_FILE_NAME = "ResultInLatex.txt";
	String R_CODE_FILE_NAME = "RCode.txt";
	String RUN_RES_FILE_NAME = "RunResults.txt";
	String ITER_RES_FILE_NAME = "IterResults.txt";
	String _path = "";
	int _nbr_runs;
	int _nbr_iters;
	double _bestAcc[][]; // the best fitness at each iteration of each run
	double _avgAcc[][]; // the average fitness at each iteration of each run
    int _gbestSize[][]; // the size of the current global best subset at each iteration of each run
	double _fullAcc[]; // value with all attributes
	double _testAcc[]; 
    double _trainAcc[];
	long _seeder[];
	double _runTime[][];
	double _solution[][];
	double _subsetSize[];
    private String _dataName; // name of dataset

	public Results ( int nbr_runs, int nbr_iters, String path ) {
		_nbr_runs = nbr_runs;
		_nbr_iters = nbr_iters;
		_path = path;
		// Only nbr_runs slots, unlike the accuracy, size and time arrays below, which have one
		// more.
		_fullAcc = new double[_nbr_runs];
		// Arrays sized nbr_runs + 1 keep an extra slot at index nbr_runs, which writeToLatex reads
		// as a total and divides by the run count.
		_testAcc = new double[_nbr_runs + 1];
        _trainAcc = new double[_nbr_runs + 1];
		_seeder = new long[_nbr_runs];
		_runTime = new double[_nbr_runs + 1][2];
		_solution = new double[_nbr_runs + 1][];
		_subsetSize = new double[_nbr_runs + 1];

		_bestAcc = new double[_nbr_runs][_nbr_iters];
		_avgAcc = new double[_nbr_runs][_nbr_iters];
		_gbestSize = new int[_nbr_runs][_nbr_iters];
	}


	// record the best results 1 iteration
	public void recordIter( int run, int iter, double bestAcc, double avgAcc, int gbestSize ) {
		_bestAcc[run][iter] = bestAcc;
        _avgAcc[run][iter] = avgAcc;
		_gbestSize[run][iter] = gbestSize;
	}

	// record the results of 1 run
	public void recordRun( int run, long seeder, double[] feature, double fullAcc, int size, double trainAcc,
			double testAcc, double userRunTime, double CPURunTime) {
		// Copies feature so that later changes to the caller's array do not alter the stored
		// solution.
		_solution[run] = new double[feature.length];
		System.arraycopy(feature, 0, _solution[run], 0, feature.length);
		_subsetSize[run] = size;
		_fullAcc[run] = fullAcc;
		_trainAcc[run] = trainAcc;
		_testAcc[run] = testAcc;
		_seeder[run]= seeder;

		_runTime[run][0]=userRunTime;
		_runTime[run][1]=CPURunTime;
		// The extra slot at index _nbr_runs sums the runs for the Average row of writeToLatex.
		_trainAcc[_nbr_runs] += trainAcc;
		_testAcc[_nbr_runs] += testAcc;
		_subsetSize[_nbr_runs] += size;
		_runTime[_nbr_runs][0] += userRunTime;
		_runTime[_nbr_runs][1] += CPURunTime;
		// Writes to disk at once, so every iteration of this run must already be recorded;
		// unrecorded iterations print as 0.
		writeResult1Run(run);
	}

	public void setDataName(String _dataName){
        this._dataName = _dataName;
    }

	// write the results of 1 run to disk
	private void writeResult1Run(int run) {
		// Write to file the results of 1 run
		// Opened in append mode, so files left by earlier program executions keep growing.
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(RUN_RES_FILE_NAME, true))) {
			// The header is written only for run 0; runs recorded out of order put it mid-file.
			if (run == 0) {
				bufferedWriter.write("Run\t Seed\t FullAcc\t TrainAcc\t TestAcc\tSize\t UserRunTime\t CPUTime\n");
			}
			String s = String
					.format("%d\t%d\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f\n", run, _seeder[run], _fullAcc[run],
							_trainAcc[run], _testAcc[run], _subsetSize[run],_runTime[run][0],_runTime[run][1]);
			bufferedWriter.write(s);

		} catch (IOException ex) {
			System.out.println("Error writing to file '" + RUN_RES_FILE_NAME + "'");
		}

		// Write to file the results of each iteration
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(ITER_RES_FILE_NAME,true)))
		{
			if (run == 0)
				bufferedWriter.write("Run\tIter\tGBSize\tBestAcc\tAvgAcc\n");

		  // Prints all nbr_iters slots of this run, whether or not they were recorded.
		  for (int i=0;i<_nbr_iters;i++)
		   {
		   	String s = String.format("%d\t%d\t%d\t%.4f\t%.4f\n", run+1, i+1, _gbestSize[run][i],
                    _bestAcc[run][i], _avgAcc[run][i]);
		       bufferedWriter.write(s);
     	 }

		}
		catch(IOException ex) {
			System.out.println("Error writing to file '" + ITER_RES_FILE_NAME + "'");
		}
	}

	// write all the results from all runs to disk in latex format
	public void writeToLatex() {
		String strLatex;
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();

		strLatex = String.format("\n------------%s---------%s \\\\ \\begin{tabular}{|l|l|l|l|l|l|l|l} \n \\hline \n", _dataName, dateFormat.format(date));

		strLatex += "\\textbf{Iterations} & \\textbf{Seed} & \\textbf{Full Accuracy} & \\textbf{Training Accuracy} & \\textbf{Test Accuracy} "
                + "&\\textbf{Subset Size} & \\textbf{User Run Time} "
				+ "& \\textbf{CPU Run Time} \\\\ \\hline \n";

		for (int i = 0 ; i < _nbr_runs ; i++)
		{
			strLatex += String.format("%d & %d & %.4f & %.4f & %.4f & %.4f & %.4f & %.4f \\\\ \\hline \n",
                    i,_seeder[i],_fullAcc[i],_trainAcc[i], _testAcc[i], _subsetSize[i], _runTime[i][0], _runTime[i][1]);
		
		}
	
		strLatex += String.format("Average: & & & %.4f & %.4f & %.4f & %.4f & %.4f\\\\ \\hline \n",
                _trainAcc[_nbr_runs]/_nbr_runs, _testAcc[_nbr_runs]/_nbr_runs,_subsetSize[_nbr_runs]/_nbr_runs,
				_runTime[_nbr_runs][0]/_nbr_runs,_runTime[_nbr_runs][1]/_nbr_runs );
		strLatex += "\\end{tabular}\n "; // end table


		for (int r = 0 ; r < _nbr_runs ; r++)
		{
				strLatex += "\n Solution " + r + ":  ";
				strLatex += "(";
				// Lists the zero-based indices of nonzero entries with a trailing comma, e.g. {0,
				// 1, 0, 1} gives "(1, 3, )".
				for (int i = 0 ; i < _solution[r].length ; i++)
				{
						if (_solution[r][i] != 0)
							strLatex += i + ", ";
				}
		
			strLatex += ")\\\\ \n";
		}

		// Not in append mode, so each call replaces the previous LaTeX file.
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(LATEX_FILE_NAME)))
		{
			bufferedWriter.write(strLatex);
		}
		catch(IOException ex) {
			System.out.println("Error writing to file '" + LATEX_FILE_NAME + "'");
		}
	}


	// write all the results from all runs to disk in R code format
	public void writeToR( ) {
		String strCode;

		// Column names used below must match the header that writeResult1Run puts in the run file.
		strCode = "mydata <- read.table(\""+ RUN_RES_FILE_NAME + "\",header=TRUE, sep=\"\\t\") \n";
		strCode += "attach(mydata) \n";
        // Without setDataName the image is named "null_graph.png".
        strCode += "png(\""+this._dataName+"_graph.png\") \n";
		strCode += "plot(Run,TrainAcc,ylim = range(c(TestAcc, TrainAcc)), type=\"l\", col=\"blue\", " +
				"xlab = \"Number of iterations\", ylab=\"Fitness\") \n";
		strCode += "lines(Run,TestAcc, col=\"red\") \n";
		strCode += "title(\"" + this._dataName + "\") \ndev.off()\n";
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(R_CODE_FILE_NAME)))
		{
			bufferedWriter.write(strCode);
		}
		catch(IOException ex) {
			System.out.println("Error writing to file '" + R_CODE_FILE_NAME + "'");
		}
	}
}
