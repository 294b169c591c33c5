package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;
import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.stat.Random;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A trainer that uses randomly perturbed subsets of input training data and
 * random initial weights.
 * <p>A {@code EpochTrainer} can be used to reduce the likelihood of the model
 * getting stuck in a local minimum. Using the first stage training algorithm, a
 * {@code EpochTrainer} fits models starting at random initial weights
 * and using randomly selected observations from a training data set during each
 * epoch or iteration. After the specified number of epochs, the model with
 * smallest error value found during the stage 1 training is chosen. Optionally,
 * the second trainer is started using the weights of the smallest value as
 * its starting value. Specifying a value for the epoch size less than the
 * number of observations will help avoid over-fitting an individual.
 */
public class EpochTrainer implements Trainer, Serializable {
	private static final long serialVersionUID = -1494474058120473431L;

	private static final String NEWLINE = System.getProperty("line.separator");
	private static final int check = Messages.check(0);
	private static final String SOURCE_CLASS_NAME = EpochTrainer.class
			.getName();


	/**
	 * 
	 * @param trainer
	 *            a trainer to use in the first stage of training. No second
	 *            stage training is performed.
	 */
	public EpochTrainer(Trainer trainer) {
		this(trainer, null);
	}


	/**
	 * 
	 * @param trainer1
	 *            a trainer to used in first stage of training
	 * @param trainer2
	 *            a trainer to use in second stage of training, or null.
	 */
	public EpochTrainer(Trainer trainer1, Trainer trainer2) {
		stage1Trainer = trainer1;
		stage2Trainer = trainer2;
		rsi = new RandomSampleIndicies();
		randomGuess = new Random();
	}


	/**
	 * Returns the value before the increment: with the counter at 3, the caller gets 3 and the
	 * counter becomes 4. Because it is synchronized, no two worker threads get the same epoch
	 * index.
	 */
	public synchronized int incrementEpochCount() {
		int temp = epochCount;
		epochCount++;
		return temp;
	}


	public RandomSampleIndicies getRandomSampleIndicies() {
		return rsi;
	}


	/**
	 * Returns the Stage 1 Trainer
	 * 
	 * @return a Trainer
	 */
	public Trainer getStage1Trainer() {
		return stage1Trainer;
	}


	/**
	 * Returns the Stage 2 Trainer or null
	 * 
	 * @return a Trainer
	 */
	public Trainer getStage2Trainer() {
		return stage2Trainer;
	}


	/*
	 * Configure this EpochTrainer to run in parallel with numOfThreads threads.
	 * 
	 * @param numOfThreads number of threads to run this training on.
	 */
	public void setNumberOfThreads(int numOfThreads) {

		// At least one thread is required, and 1 selects the serial path in train.
		if (numOfThreads < 1) {
			Messages.throwIllegalArgumentException(
					"com.telvovio.datamining.neural", "EpochTrainer.NumberThreads",
					new Object[] { "1", "number", new Integer(numOfThreads) });
		}
		this.numOfThreads = numOfThreads;
	}


	/**
	 * 
	 * Returns the number of threads, if any.
	 * 
	 * @return the number of threads.
	 * 
	 */
	public int getNumberOfThreads() {
		return numOfThreads;
	}


	/**
	 * Rules: at least one row, the same row count in xData and yData, and column counts equal to
	 * the network's inputs and outputs. A violation throws IllegalArgumentException.
	 */
	public static void checkDataSizes(Network network, double xData[][],
			double yData[][]) {

		if (xData.length < 1) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"EpochTrainer.NumberObs", new Object[] { "1", "xData",
							new Integer(xData.length) });
		}
		if (xData.length != yData.length) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"EpochTrainer.UnequalNumberObs", new Object[] {
							new Integer(xData.length),
							new Integer(yData.length) });
		}
		Matrix.checkMatrix(xData);
		int networkSize =
				network.getNumberOfInputs();
		if (xData[0].length != networkSize) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"EpochTrainer.NumberInputs", new Object[] { "xData",
							new Integer(xData[0].length),
							new Integer(networkSize) });
		}
		Matrix.checkMatrix(yData);
		networkSize = network.getNumberOfOutputs();
		if (yData[0].length != networkSize) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"EpochTrainer.NumberOutputs", new Object[] { "yData",
							new Integer(yData[0].length),
							new Integer(networkSize) });
		}

	}


	public void train(Network network, double[][] xData, double[][] yData) {

		checkDataSizes(network, xData, yData);

		// Starts at the largest double so the first finite error found replaces it.
		double bestError = Double.MAX_VALUE;
		double bestWeights[] = null;
		int bestEpoch = 0;
		int numObs = xData.length;
		int numInputs = xData[0].length;
		int numOutputs = yData[0].length;
		// Every epoch perturbs these same starting weights, not the result of the previous epoch.
		double origWeights[] = network.getWeights();

		// Negative means all rows. This writes the field, so getEpochSize afterwards returns the
		// row count of this data set.
		if (epochSize < 0) {
			epochSize = numObs;
		}
		// Caps the sample at the row count: 100 rows with epochSize 250 gives 100, and with
		// epochSize 40 gives 40.
		int epSize = Math.min(numObs, epochSize);

		Logger logger = getLogger();

		logger.logp(Level.FINE, SOURCE_CLASS_NAME, "train", "BEGIN_BLOCK");

		if (logger.isLoggable(Level.FINER)) {
			String className = "null";
			if (stage1Trainer != null) {
				className = stage1Trainer.getClass().getName();
			}
			String className2 = "null";
			if (stage2Trainer != null) {
				className2 = stage2Trainer.getClass().getName();
			}
			Object[] args = new Object[] { new Integer(numObs),
					new Integer(numInputs), new Integer(numOutputs),
					new Integer(numberOfEpochs), new Integer(epochSize),
					className, className2 };
			logger.logp(Level.FINER, SOURCE_CLASS_NAME, "train",
					"EpochTrainer.Trace.A", args);
		}

		// Keeps the caller's network, because network may be replaced by a compiled copy. In that
		// case the chosen weights are copied back at the end.
		Network origNetwork = network;
		boolean isCompiled = false;

		// PART 1: STAGE 1 TRAINING
		//
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, SOURCE_CLASS_NAME,
					"train Stage 1", "BEGIN_BLOCK");
		}

		if (numOfThreads > 1) {
			epochCount = 0;
			// ARRAY OF LOG RECORDS
			ArrayList[] tlogRecords = new ArrayList[numberOfEpochs];
			for (int i = 0; i < numberOfEpochs; i++) {
				tlogRecords[i] = new ArrayList();
			}

			// PARALLEL
			final EpochThread[] thrEpochs = new EpochThread[numOfThreads];
			final Thread[] thrThreadsArrayPrimitive =
					new Thread[numOfThreads];
			final Thread[] thrThreadsArray = thrThreadsArrayPrimitive;

			for (int j = 0; j < numOfThreads; j++) {
				thrEpochs[j] = new EpochThread(this, network, logger,
						tlogRecords, xData, yData, j);
				thrThreadsArray[j] = new Thread(thrEpochs[j]);
				thrThreadsArray[j].start();
			}
			boolean interrupted = false;
			for (int i = 0; i < numOfThreads; i++) {
				try {
					thrThreadsArray[i].join();
				}
				catch (InterruptedException e) {
					interrupted = true;
					i--;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			// MERGE RESULTS FROM THREADS
			for (int j2 = 0; j2 < numOfThreads; j2++) {
				errorStatus += thrEpochs[j2].getErrorStatus();
				double bestErr = thrEpochs[j2].getBestError();
				if (bestErr < bestError) {
					this.errorValue = bestErr;
					bestError = bestErr;
					bestWeights = thrEpochs[j2].getWeights();
					gradientValue = thrEpochs[j2].getErrorGradient();
					bestEpoch = thrEpochs[j2].getBestEpoch();
				}
			}
			// PRINT LOG RECORDS FROM THREADS
			LogRecord logRecord = null;
			for (int j2 = 0; j2 < numberOfEpochs; j2++) {
				int llen = tlogRecords[j2].size();
				for (int j = 0; j < llen; j++) {
					logRecord = (LogRecord) tlogRecords[j2].get(j);
					logger.log(logRecord);
				}
			}

			// Compiled after the workers finish, so the final weights and statistics below are
			// applied to a compiled copy, as on the serial path.
			if (network instanceof FeedForwardNetwork) {
				isCompiled = true;
				network = ((FeedForwardNetwork) network).compile();
			}

		}
		else {

			// SERIAL
			if (network instanceof FeedForwardNetwork) {
				isCompiled = true;
				network = ((FeedForwardNetwork) network).compile();
			}
			// arrays used by the actual training
			double tempXData[][];
			double tempYData[][];
			// Allocated once and refilled each epoch. When the whole data set is used, the trainer
			// gets the caller's arrays themselves.
			if (numObs != epSize) {
				tempXData = new double[epSize][numInputs];
				tempYData = new double[epSize][numOutputs];
			}
			else {
				tempXData = xData;
				tempYData = yData;
			}

			for (int i = 0; i < numberOfEpochs; i++) {

				if (logger.isLoggable(Level.FINER)) {
					String tempStr =
							"train Stage 1" +
									" (Iteration " + (i + 1) + ")";
					logger.logp(Level.FINER, SOURCE_CLASS_NAME, tempStr,
							"BEGIN_BLOCK");
					Object[] args = { GregorianCalendar.getInstance() };
					logger.logp(Level.FINER, SOURCE_CLASS_NAME, "train",
							"EpochTrainer.Trace.D", args);
				}

				// If the epoch size is less than the number of observations,
				// copy a random sample of the observations into the
				// temporary arrays.
				//

				if (numObs != epSize) {

					// A new sample is drawn for every epoch, and each index selects one row of the
					// caller's data.
					int index[] = rsi.createSample(numObs, epSize);
					for (int j = 0; j < epSize; j++) {
						int n = index[j];
						System.arraycopy(xData[n], 0, tempXData[j],
								0, numInputs);
						System.arraycopy(yData[n], 0, tempYData[j],
								0, numOutputs);
					}
				}

				// Works on a copy so origWeights stays unchanged for later epochs.
				double tmpWeights[] = new double[origWeights.length];
				System.arraycopy(origWeights, 0, tmpWeights, 0,
						origWeights.length);

				for (int j = 0; j < tmpWeights.length; j++) {
					// Shifts each weight by nextFloat() - 0.5, a value centred on zero. With
					// nextFloat in [0, 1), a weight of 0.2 becomes a value in [-0.3, 0.7).
					tmpWeights[j] += randomGuess.nextFloat() - 0.5;
				}

				network.setWeights(tmpWeights);
				stage1Trainer.train(network, tempXData, tempYData);
				double errValue =
						stage1Trainer.getErrorValue();
				int status = stage1Trainer.getErrorStatus();
				// Counts epochs that ended with a nonzero status, not the sum of the status
				// values.
				if (status != 0) {
					errorStatus++;
				}
				if (logger.isLoggable(Level.FINER)) {
					Object[] args = new Object[] {
							Integer.toString(status),
							Double.toString(errValue) };
					logger.logp(Level.FINER, SOURCE_CLASS_NAME,
							"train", "EpochTrainer.Trace.C",
							args);
				}
				// The strict comparison keeps the earliest epoch on ties, and bestEpoch is
				// 1-based.
				if (errValue < bestError) {
					this.errorValue = errValue;
					bestError = errValue;

					bestWeights = network.getWeights();
					gradientValue =
							stage1Trainer.getErrorGradient();
					bestEpoch = i + 1;
				}
				if (logger.isLoggable(Level.FINER)) {
					String tempStr =
							"train Stage 1" +
									" (Iteration " + (i + 1) + ")";
					logger.logp(Level.FINE, SOURCE_CLASS_NAME, tempStr,
							"END_BLOCK");
				}

			} // end for

		} // end else (SERIAL)

		// Stage 2, if present, starts from the best stage 1 weights.
		network.setWeights(bestWeights);

		if ((stage2Trainer != null) && logger.isLoggable(Level.FINER)) {
			double stats[] = network.computeStatistics(xData,
					yData);
			double rmsErr = stage1Trainer.getErrorValue();
			Object[] args = new Object[] {
					Integer.toString(bestEpoch),
					Integer.toString(errorStatus),
					Double.toString(this.errorValue),
					Double.toString(bestError),
					Double.toString(stats[0]),
					Double.toString(stats[1]),
					Double.toString(stats[2]),
					Double.toString(stats[3]),
					Double.toString(stats[4]) };
			logger.logp(Level.FINER, SOURCE_CLASS_NAME, "train",
					"EpochTrainer.Trace.F", args);
		}

		// Statistics are always computed on the full data, not on the last sample.
		double stats[] = network.computeStatistics(xData, yData);

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, SOURCE_CLASS_NAME,
					"train Stage 1", "END_BLOCK");
		}

		// PART 2: STAGE 2 TRAINING
		//
		if (stage2Trainer != null) {

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, SOURCE_CLASS_NAME,
						"train Stage 2", "BEGIN_BLOCK");
				Object[] args = { GregorianCalendar.getInstance() };
				logger.logp(Level.FINER, SOURCE_CLASS_NAME, "train",
						"EpochTrainer.Trace.D", args);
			}

			// Stage 2 trains on every row, not on a sample.
			stage2Trainer.train(network, xData, yData);

			bestWeights = network.getWeights();
			this.errorValue = stage2Trainer.getErrorValue();
			// Replaces the stage 1 count with stage 2's own status, as the field description
			// states.
			this.errorStatus = stage2Trainer.getErrorStatus();
			gradientValue =
					stage2Trainer.getErrorGradient();

			if (logger.isLoggable(Level.FINER)) {
				Object[] args = { GregorianCalendar.getInstance() };
				logger.logp(Level.FINER, SOURCE_CLASS_NAME, "train",
						"EpochTrainer.Trace.D", args);

			}
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, SOURCE_CLASS_NAME,
						"train Stage 2", "END_BLOCK");
			}
		}
		// PART 3: PRINT FINAL RESULTS
		if (logger.isLoggable(Level.FINE)) {
			stats = network.computeStatistics(xData, yData);
			Object[] args = new Object[] {
					Integer.toString(errorStatus),
					Double.toString(this.errorValue),
					Double.toString(stats[0]),
					Double.toString(stats[1]),
					Double.toString(stats[2]),
					Double.toString(stats[3]),
					Double.toString(stats[4]) };
			logger.logp(Level.FINE, SOURCE_CLASS_NAME, "train",
					"EpochTrainer.Trace.G", args);
		}

		// Training ran on a compiled copy, so the caller's network receives the final weights
		// here. Otherwise network is the caller's own object and already holds them.
		if (isCompiled) {
			origNetwork.setWeights(bestWeights);
		}

		if (logger.isLoggable(Level.FINEST)) {
			logWeights(logger, Level.FINEST, bestWeights,
					gradientValue);
		}

		logger.logp(Level.FINE, SOURCE_CLASS_NAME, "train",
				"END_BLOCK");

	}


	/**
	 * Log the neural network weights.
	 * 
	 * @param logger
	 * @param level
	 * @param weights
	 * @param gradient
	 *            may be null
	 */
	static public void logWeights(Logger logger, Level level,
			double[] weights, double[] gradient) {
		// Rather than store the weights into a single matrix, we encode
		// each weight and the associated gradient value into a two column
		// matrix.
		//
		double[][] m = new double[weights.length][2];
		// Row i holds weight i and its gradient, with NaN in the gradient column when no gradient
		// is given. A non-null gradient must be at least as long as weights.
		for (int pi = 0; pi < weights.length; pi++) {
			m[pi][0] = weights[pi];
			m[pi][1] = (gradient == null) ? Double.NaN : gradient[pi];
		}

		PrintMatrixFormat pmf = new PrintMatrixFormat();
		pmf.setColumnLabels(new String[] { "Weight", "Gradient" });
		pmf.setNumberFormat(new DecimalFormat("0.00000000E0"));
		Object[] args = new Object[] { pmf, "Solution", m };
		logger.logp(Level.FINEST, SOURCE_CLASS_NAME, "train",
				"MATRIX", args);

	}


	/**
	 * Log the neural network weights.
	 * 
	 * @param logger
	 * @param level
	 * @param weights
	 * @param gradient
	 *            may be null
	 */
	static public void logWeights(Logger logger, ArrayList tlogRecords,
			Level level, double[] weights, double[] gradient) {
		// Rather than store the weights into a single matrix, we encode
		// each weight and the associated gradient value into a two column
		// matrix.
		//
		double m[][] = new double[weights.length][2];
		for (int i = 0; i < weights.length; i++) {
			m[i][0] = weights[i];
			m[i][1] = (gradient == null) ? Double.NaN : gradient[i];
		}
		PrintMatrixFormat pmf = new PrintMatrixFormat();
		pmf.setColumnLabels(new String[] { "Weight", "Gradient" });
		pmf.setNumberFormat(new DecimalFormat("0.00000000E0"));
		Object[] args = new Object[] { pmf, "Solution", m };
		// Builds the record instead of logging it, so a worker can queue it for ordered output
		// after the threads join.
		LogRecord logRec = new LogRecord(Level.FINEST, "MATRIX");
		logRec.setSourceClassName(SOURCE_CLASS_NAME);
		logRec.setSourceMethodName("train");
		logRec.setParameters(args);
		tlogRecords.add(logRec);
	}


	/**
	 * Returns the error value of the final training result.
	 * 
	 * @return the error value.
	 */
	public double getErrorValue() {
		return errorValue;
	}


	public int getErrorStatus() {
		return errorStatus;
	}


	/**
	 * Returns the error gradient of the final training result.
	 * 
	 * @return a copy of the error gradient or null if no gradient was
	 *         computed.
	 */
	public double[] getErrorGradient() {
		// Returns a copy so callers cannot change the stored gradient.
		if (gradientValue == null)
			return null;
		double[] gradCopy = new double[gradientValue.length];
		System.arraycopy(gradientValue, 0, gradCopy, 0,
				gradientValue.length);
		return gradCopy;
	}


	/**
	 * Returns the random number generator used to initialize the weights.
	 * 
	 * @return the random number generator.
	 */
	public Random getRandom() {
		return randomGuess;
	}


	/**
	 * Sets the random number generator used to initialize the weights.
	 * 
	 * @param rand
	 *            a new random number generator.
	 */
	public void setRandom(Random rand) {
		randomGuess = rand;
	}


	/**
	 * Sets the random number generators use to select the random subset of the
	 * data.
	 * 
	 * @param rand1
	 *            a random generator to select a random integer.
	 * @param rand2
	 *            a random generator using for random variate generation.
	 */
	public void setRandomSamples(Random rand1, Random rand2) {
		// Replaces the sampler used by both the serial and the parallel paths.
		rsi = new RandomSampleIndicies(rand1, rand2);
	}


	/**
	 * Gets the number of times first stage training is performed. See
	 * {@link #setNumberOfEpochs(int)} to set the number epochs.
	 * 
	 * @return the number of epochs
	 */
	public int getNumberOfEpochs() {
		return numberOfEpochs;
	}


	/**
	 * Sets the number of times first stage training should be performed.
	 * 
	 * @param n
	 *            the number of epochs
	 */
	public void setNumberOfEpochs(int n) {
		numberOfEpochs = n;
	}


	/**
	 * Gets the number of rows of the training data set used during one
	 * iteration of the first stage.
	 * 
	 * @return size of training data.
	 */
	public int getEpochSize() {
		return epochSize;
	}


	/**
	 * Sets the number of rows of the training data set used during one
	 * iteration of the first stage. If {@code epochSize} is bigger than the
	 * number of observations, then all observations are used.
	 * 
	 * @param nEpochSize
	 *            number of rows of training data used in one epoch. Set to
	 *            {@code epochSize} to {@code -1} to use a sample size equal to
	 *            the number of rows of training data.
	 */
	public void setEpochSize(int nEpochSize) {
		epochSize = nEpochSize;
	}


	/**
	 * Matches only the exact FeedForwardNetwork class. A subclass returns null, unlike the
	 * instanceof test in train.
	 */
	public static Network compile(Network network) {
		if (network.getClass() == FeedForwardNetwork.class) {
			return ((FeedForwardNetwork) network).compile();
		}
		return null;
	}


	/**
	 * Returns the logger that this object messages to. The {@link Trace} class
	 * describes the loggers and handlers that this object uses.
	 * 
	 * @return Logger to which this object logs.
	 */
	static public Logger getLogger() {
		return Trace.getLogger(SOURCE_CLASS_NAME);
	}


	/**
	 * Returns the {@link Formatter} that this object uses by default.
	 * 
	 * @return Formatter used for logging
	 */
	static public Formatter getFormatter() {
		return Trace.getFormatter();
	}


	private Trainer stage1Trainer, stage2Trainer;

	/**
	 * Random number generator used to perturb the weight values
	 */
	private Random randomGuess;
	private RandomSampleIndicies rsi;

	/**
	 * The number of iterations of stage 1 training to perform
	 */
	private int numberOfEpochs = 10;

	/**
	 * The number of rows of training data to use during stage 1 training
	 */
	private int epochSize = -1;

	/**
	 * The error value of the final training result.
	 */
	private double errorValue = Double.NaN;

	/**
	 * The number of stage 1 trainings with a nonzero error status, or the
	 * error status of stage 2 training.
	 */
	private int errorStatus;

	/**
	 * The error gradient of the final training result.
	 */
	private double gradientValue[] = null;

	/*
	 * The number of threads to run the training parallel.
	 */
	private int numOfThreads = 1;

	/**
	 * 
	 * private int epochCount used in parallel training
	 */
	private int epochCount = 0;

	/**
	 * Runnable that performs stage 1 epochs in parallel.
	 */
	class EpochThread implements Runnable {

		// the following variables are used to store the results
		// of the training of this thread
		//
		private double tbestError = Double.MAX_VALUE;
		private double tbestWeights[] = null;
		private int tbestEpoch = 0;
		private double tgradientValue[] = null;
		private int terrorStatus = 0;

		private int id;
		private double[][] txData, tyData;

		private Trainer tstage1Trainer;
		private Logger tlogger;
		private ArrayList[] tlogRecords;
		private EpochTrainer tepochTrainer;
		private Network tnetwork;


		public EpochThread() {}


		/*
		 * EpochThread constructor compiles its own copy of the network and
		 * clones the stage 1 trainer.
		 */
		public EpochThread(EpochTrainer epochTrainer, Network res,
				Logger lgr, ArrayList[] tlogRecords,
				double[][] xData, double[][] yData, int Id) {

			this.tepochTrainer = epochTrainer;
			this.tlogRecords = tlogRecords;

			// Requires a FeedForwardNetwork and a stage 1 trainer that is a QuasiNewtonTrainer or
			// a LeastSquaresTrainer; anything else fails the cast. Each worker gets its own
			// compiled network and cloned trainer, so workers share no training state.
			synchronized (epochTrainer) {

				tnetwork = ((FeedForwardNetwork) res).compile();

				Trainer tempTrainer =
						epochTrainer.getStage1Trainer();
				if (tempTrainer instanceof QuasiNewtonTrainer) {
					tstage1Trainer = (QuasiNewtonTrainer) ((QuasiNewtonTrainer) tempTrainer).clone();
					((QuasiNewtonTrainer) tstage1Trainer)
							.setParallelMode(tlogRecords);
				}
				else {
					tstage1Trainer = (LeastSquaresTrainer) ((LeastSquaresTrainer) tempTrainer).clone();
					((LeastSquaresTrainer) tstage1Trainer)
							.setParallelMode(tlogRecords);
				}

			}

			tlogger = lgr;

			txData = xData;
			tyData = yData;

			id = Id;

		} // end public EpochThread()


		public double getBestError() {
			return tbestError;
		}


		/**
		 * Called only after this thread recorded an improvement; before that tbestWeights is null.
		 */
		public double[] getWeights() {
			double[] gradCopy = new double[tbestWeights.length];
			System.arraycopy(tbestWeights, 0, gradCopy, 0,
					tbestWeights.length);
			return gradCopy;
		}


		public double[] getErrorGradient() {
			double[] gradCopy = new double[tgradientValue.length];
			System.arraycopy(tgradientValue, 0, gradCopy, 0,
					tgradientValue.length);
			return gradCopy;
		}


		public int getBestEpoch() {
			return tbestEpoch;
		}


		public int getErrorStatus() {
			return terrorStatus;
		}


		public void run() {

			final String sourceClassName = EpochTrainer.class.getName();

			int numObs = txData.length;
			int numInputs = txData[0].length;
			int numOutputs = tyData[0].length;
			// train has already replaced a negative epoch size before starting threads, so this
			// matches the serial sample size.
			int epSize = Math.min(numObs, tepochTrainer.getEpochSize());
			double[] origWeights = tnetwork.getWeights();
			double status = Double.NaN;

			int ii;
			double[][] tempXData, tempYData;
			if (numObs == epSize) {
				tempXData = txData;
				tempYData = tyData;
			}
			else {
				tempXData = new double[epSize][numInputs];
				tempYData = new double[epSize][numOutputs];
			}

			// Random Number Generators
			RandomSampleIndicies rsi =
					tepochTrainer.getRandomSampleIndicies();
			Random rg = tepochTrainer.getRandom();

			// Each pass claims the next unused epoch index from the shared counter and stops once
			// it reaches numberOfEpochs. This splits the epochs among the threads without repeats,
			// so one thread may run more epochs than another.
			while ((ii = tepochTrainer.incrementEpochCount()) < tepochTrainer
					.getNumberOfEpochs()) {

				if (this.tstage1Trainer instanceof QuasiNewtonTrainer) {
					((QuasiNewtonTrainer) tstage1Trainer).setEpochNumber(ii);
				}
				else {
					((LeastSquaresTrainer) tstage1Trainer).setEpochNumber(ii);
				}

				if (tlogger.isLoggable(Level.FINER)) {
					String tempStr =
							"train Stage 1" +
									" (Iteration " + (ii + 1) + ")";
					LogRecord logRec = new LogRecord(Level.FINER,
							"BEGIN_BLOCK");
					logRec.setSourceClassName(sourceClassName);
					logRec.setSourceMethodName(tempStr);
					// Filed under the claimed epoch index, so the replay after joining keeps epoch
					// order.
					tlogRecords[ii].add(logRec);
					Object[] args = { GregorianCalendar.getInstance() };
					LogRecord logRec2 = new LogRecord(Level.FINER,
							"EpochTrainer.Trace.D");
					logRec2.setSourceClassName(sourceClassName);
					logRec2.setSourceMethodName("train");
					logRec2.setParameters(args);
					tlogRecords[ii].add(logRec2);
				}

				double tmpWeights[] = new double[origWeights.length];
				System.arraycopy(origWeights, 0, tmpWeights, 0,
						origWeights.length);

				// The sampler and the weight generator are shared by every thread, so drawing the
				// sample and the perturbation happens under the trainer's lock. The temporary
				// arrays and the network belong to this thread only.
				synchronized (tepochTrainer) {

					// If the epoch size is less than the number of
					// observations, copy a random sample into the
					// temporary arrays.

					if (numObs != epSize) {
						int index[] = rsi.createSample(numObs, epSize);
						for (int j = 0; j < epSize; j++) {
							int n = index[j];
							System.arraycopy(txData[n], 0,
									tempXData[j], 0, numInputs);
							System.arraycopy(tyData[n], 0,
									tempYData[j], 0, numOutputs);
						}
					}

					for (int j = 0; j < tmpWeights.length;
							j++) {
						tmpWeights[j] +=
								rg.nextFloat() - 0.5;
					}

				} /* end synch */

				tnetwork.setWeights(tmpWeights);

				tstage1Trainer.train(tnetwork, tempXData,
						tempYData);
				double errValue =
						tstage1Trainer.getErrorValue();
				status =
						tstage1Trainer.getErrorStatus();
				if (status != 0) {
					terrorStatus++;
				}
				if (tlogger.isLoggable(Level.FINER)) {
					Object[] args = new Object[] {
							Integer.toString((int) status),
							Double.toString(errValue) };
					LogRecord logRec = new LogRecord(Level.FINER,
							"EpochTrainer.Trace.C");
					logRec.setSourceClassName(sourceClassName);
					logRec.setSourceMethodName("train");
					logRec.setParameters(args);
					tlogRecords[ii].add(logRec);
				}

				if (errValue < tbestError) {
					double localMin = errValue;
					tbestError = errValue;

					tbestWeights = tnetwork.getWeights();
					tgradientValue =
							tstage1Trainer.getErrorGradient();

					// 1-based, matching bestEpoch on the serial path.
					tbestEpoch = ii + 1;
				}

				if (tlogger.isLoggable(Level.FINER)) {
					String tempStr =
							"train Stage 1" +
									" (Iteration " + (ii + 1) + ")";
					LogRecord logRec = new LogRecord(Level.FINE,
							"END_BLOCK");
					logRec.setSourceClassName(sourceClassName);
					logRec.setSourceMethodName(tempStr);
					tlogRecords[ii].add(logRec);
				}

			} // while incrementEpochCount

		} // public void run

	} // end class EpochThread

}
