/*
 * Trains a neural network by treating its forecast errors as a nonlinear least-squares problem
 * solved by NonlinLeastSquares. train checks the data, compiles a FeedForwardNetwork when given
 * one, and stores the network and data in transient fields that the inner objective classes read.
 * trainImpl then configures the solver from the stored settings, solves from the current weights
 * and writes the solution back into the network. A finally block copies the weights to the
 * caller's network, recomputes the error value and gradient, and builds log records. Those records
 * are either logged directly or added to a per-epoch list supplied through setParallelMode and
 * setEpochNumber.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.NonlinLeastSquares;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LeastSquaresTrainer
  implements Trainer, Serializable
{
  private static final long     serialVersionUID = 2382591595996154907L;

  private static final String NEWLINE                 = System.getProperty("line.separator");

  private static final String SOURCE_CLASS_NAME       = LeastSquaresTrainer.class.getName();

  private final static int check = Messages.check(0);

  /**
   * -1.0 is the "not set" sentinel, which clone and trainImpl test to keep the solver's own
   * default. The setters reject values at or below zero, so a value that has been set can never
   * equal it; the same holds for the other -1.0 tolerances below.
   */
  private double                maximumStepsize            = -1.0;

  private double                initialTrustRegion         = -1.0;

  /**
   * 1000 is both the default passed to the solver and the value clone treats as unchanged.
   */
  private int                   maximumSolverIterations    = 1000;

  private double                relativeTolerance          = -1.0;

  private double                falseConvergenceTolerance  = -1.0;

  private double                gradientTolerance          = -1.0;

  private double                stepTolerance              = -1.0;

  /**
   * Holds the solver's status, or 5 when the iteration limit exception is caught. It indexes the
   * message table that train logs at FINE level.
   */
  private int                   errorStatus;

  /**
   * Half the sum of squared residuals at the final weights; NaN until train has run.
   */
  private double                errorValue                 = Double.NaN;

  private double                residual                   = Double.NaN;

  private double[]              gradientValue              = null;

  /**
   * The transient fields below are set at the start of train and read by the objective classes;
   * xData and yData are cleared again before train returns.
   */
  private transient Network     network;

  private transient double[][]  xData;

  private transient double[][]  yData;

  private transient int         nObs;

  private transient int         nY;
  
  /**
   * When null, train logs its records directly; otherwise they are appended to the list at index
   * epochNum.
   */
  private transient ArrayList[] allLogRecords;

  private transient int         epochNum;
  
  /**
   * Copies only settings that differ from their defaults, applying them through the setters.
   * Results, error state and the transient training fields start fresh in the copy.
   */
  public Object clone()
  {
     LeastSquaresTrainer t = new LeastSquaresTrainer();
     if (maximumStepsize != -1.0)
        t.setMaximumStepsize(maximumStepsize);
     if (initialTrustRegion != -1.0)
        t.setInitialTrustRegion(initialTrustRegion);
     if (maximumSolverIterations != 1000)
        t.setMaximumTrainingIterations(maximumSolverIterations);
     if (relativeTolerance != -1.0)
        t.setRelativeTolerance(relativeTolerance);
     if (falseConvergenceTolerance != -1.0)
        t.setFalseConvergenceTolerance(falseConvergenceTolerance);
     if (gradientTolerance != -1.0)
        t.setGradientTolerance(gradientTolerance);
     if (stepTolerance != -1.0)
        t.setStepTolerance(stepTolerance);
     return t;
  }

  public void setParallelMode(ArrayList[] allLogRecords)
  {
    this.allLogRecords = allLogRecords;
  }
  
  public void setEpochNumber(int epochNum)
  {
    this.epochNum = epochNum;
  }
  
  public void setMaximumStepsize(final double maximumStepsize)
  {
    // Each setter rejects zero and negative values through Messages, so a stored setting is either
    // positive or still the -1.0 sentinel.
    if (maximumStepsize <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[] { "maximumStepsize",
          new Double(maximumStepsize) });
    this.maximumStepsize = maximumStepsize;
  }

  public void setInitialTrustRegion(final double initialTrustRegion)
  {
    if (initialTrustRegion <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[] { "initialTrustRegion",
          new Double(initialTrustRegion) });
    this.initialTrustRegion = initialTrustRegion;
  }

  public void setMaximumTrainingIterations(final int maximumSolverIterations)
  {
    if (maximumSolverIterations <= 0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[] { "maximumSolverIterations",
          new Integer(maximumSolverIterations) });
    this.maximumSolverIterations = maximumSolverIterations;
  }

  public void setRelativeTolerance(final double relativeTolerance)
  {
    if (relativeTolerance <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotInInterval", new Object[] { "relativeTolerance",
          new Double(relativeTolerance), "[0,1]" });
    this.relativeTolerance = relativeTolerance;
  }

  public void setFalseConvergenceTolerance(final double falseConvergenceTolerance)
  {
    if (falseConvergenceTolerance <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive",
          new Object[] { "falseConvergenceTolerance", new Double(falseConvergenceTolerance) });
    this.falseConvergenceTolerance = falseConvergenceTolerance;
  }

  public void setGradientTolerance(final double gradientTolerance)
  {
    if (gradientTolerance <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[] { "gradientTolerance",
          new Double(gradientTolerance) });
    this.gradientTolerance = gradientTolerance;
  }

  public void setStepTolerance(final double stepTolerance)
  {
    if (stepTolerance <= 0.0)
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive", new Object[] { "stepTolerance",
          new Double(stepTolerance) });
    this.stepTolerance = stepTolerance;
  }

  public void train(final Network network, final double[][] xData, final double[][] yData)
  {
    long startTime = 0;
    startTime = System.currentTimeMillis();

    int i, j;
    final int n = network.getNumberOfWeights();

    // Needs at least as many observations as weights, so a network with 30 weights requires 30 or
    // more rows of xData.
    EpochTrainer.checkDataSizes(network, xData, yData);

    if (xData.length < n)
    {
      Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "EpochTrainer.NumberObs",
          new Object[] {new Integer(n), "xData", new Integer(xData.length)});
    }
    
    final Network inputNetwork = network;
    boolean compiledNetworkOverride = false;
    // A feed-forward network is trained in compiled form; inputNetwork keeps the caller's object
    // so the final weights can be copied back to it.
    if (network instanceof FeedForwardNetwork)
    {
      compiledNetworkOverride = true;
      this.network = ((FeedForwardNetwork) network).compile();
    }
    else
      this.network = network;

    //
    // Tracing and logging
    //
    Logger tracer = null;
    
    tracer = getLogger();

    //
    ArrayList logRecords = new ArrayList();
    LogRecord logRecord = null;

    LeastSquaresTrainer.Objective objective;

    logRecord = new LogRecord(Level.FINE, "ENTRY");
    logRecord.setSourceClassName(SOURCE_CLASS_NAME);
    logRecord.setSourceMethodName("train");
    logRecords.add(logRecord);

    // nY comes from the first row, so every residual vector has length nObs * nY.
    nObs = yData.length;
    nY = yData[0].length;
    this.xData = xData;
    this.yData = yData;

    // Compiled networks get the batch objective, which forecasts all rows at once and builds the
    // Jacobian in blocks.
    if (this.network instanceof FeedForwardNetwork.CompiledNetwork)
      objective = new BlockObjective();
    else
      objective = new Objective();

    // Only the iteration-limit exception is caught here. Any other exception still runs the
    // finally block and then propagates.
    try
    {
      trainImpl(objective, tracer, logRecords);
    }
       
   catch (final NonlinLeastSquares.TooManyIterationsException e)
    {
      errorStatus = 5;
      if (tracer.isLoggable(Level.FINE))
      {
        final Object[] params = new Object[] { e.toString() };
        logRecord = new LogRecord(Level.FINE, "LeastSquaresTrainer.Trace.D");
        logRecord.setSourceClassName(SOURCE_CLASS_NAME);
        logRecord.setSourceMethodName("train");
        logRecord.setParameters(params);
        logRecords.add(logRecord);
      }
    }
    finally
    {
          // Retrieve the results, put the weights into the network and forecast.
          final double[] weights = this.network.getWeights();
          // With a compiled network the solver only updated the compiled copy, so its weights are
          // copied back to the caller's network here.
          if (compiledNetworkOverride)
            inputNetwork.setWeights(weights);

          double[] forecast = null;
          double[][] trainGradient = null;

          // Residuals are laid out row by row: with nY = 2, output 1 of observation 3 sits at
          // index 3 * 2 + 1 = 7.
          final double[] delta = new double[nObs * nY];
          objective.f(weights, delta);
          errorValue = 0.0;
          for (i = 0; i < delta.length; i++)
            errorValue += delta[i] * delta[i];
          // E = 0.5 * sum of r squared; residuals 1 and -2 give 0.5 * (1 + 4) = 2.5.
          errorValue *= 0.5;

          // Builds the gradient of E as the sum over observations and outputs of residual times
          // forecast gradient. The factor 0.5 in E cancels the 2 from differentiating the square.
          gradientValue = new double[weights.length];
          for (i = 0; i < nObs; i++)
          {
            forecast = this.network.forecast(xData[i]);
            trainGradient = this.network.getForecastGradient(xData[i]);
            for (j = 0; j < nY; j++)
            {
              for (int k = 0; k < weights.length; k++)
              {
                gradientValue[k] += (forecast[j] - yData[i][j]) * trainGradient[j][k];
              }
            }
          }

          if (tracer.isLoggable(Level.FINE))
          {
            // The table has six entries, matching statuses 0 to 5; entry 5 covers the caught
            // iteration-limit case.
            final String[] errorMessagesL = new String[] {
                "OK",
                "Scaled step tolerance was satisfied. "
                    + "The current point may be an approximate local solution, or the algorithm is making very slow progress and is "
                    + "not near a solution, or StepTolerance is too big.",
                "Scaled actual and predicted reductions in the function are less than or "
                    + "equal to the relative function convergence tolerance RelativeTolerance. ",
                "Iterates appear to be converging to a noncritical point. Incorrect gradient information, "
                    + "a discontinuous function, or stopping tolerances being too tight may be the cause.",
                "Five consecutive steps with the maximum stepsize have been taken. "
                    + "Either the function is unbounded below, or has a finite asymptote in some direction, "
                    + "or the maximum stepsize is too small.", "Too many iterations required." };

            final Object[] params = new Object[] { errorMessagesL[errorStatus] };
            logRecord = new LogRecord(Level.FINE, "LeastSquaresTrainer.Trace.B");
            logRecord.setSourceClassName(SOURCE_CLASS_NAME);
            logRecord.setSourceMethodName("train");
            logRecord.setParameters(params);
            logRecords.add(logRecord);
          }

          if (tracer.isLoggable(Level.FINER))
          {
            // Network statistics are computed only when FINER logging is on, because they need
            // another pass over the data.
            final double[] statsL = this.network.computeStatistics(xData, yData);
            final long ttL = System.currentTimeMillis();
            final Object[] params = new Object[] { Double.toString(errorValue), Double.toString(statsL[0]),
                Double.toString(statsL[1]), Double.toString(statsL[2]), Double.toString(statsL[3]), Double.toString(statsL[4]),
                Float.toString(0.001f * ((ttL - startTime))) };
            logRecord = new LogRecord(Level.FINER, "LeastSquaresTrainer.Trace.C");
            logRecord.setSourceClassName(SOURCE_CLASS_NAME);
            logRecord.setSourceMethodName("train");
            logRecord.setParameters(params);
            logRecords.add(logRecord);
          }

          if (tracer.isLoggable(Level.FINEST))
            EpochTrainer.logWeights(tracer, logRecords, Level.FINEST, inputNetwork.getWeights(), gradientValue);
          
          // Drops the data references so the trainer does not keep the caller's arrays alive
          // between calls.
          this.xData = null;
          this.yData = null;

          logRecord = new LogRecord(Level.FINER, "RETURN");
          logRecord.setSourceClassName(SOURCE_CLASS_NAME);
          logRecord.setSourceMethodName("train");
          logRecords.add(logRecord);

          // Records are gathered first and written once at the end, so a parallel run can collect
          // them per epoch instead of interleaving them in the logger.
          writeLogRecords(tracer, logRecords);
    }
  }

  private void trainImpl(final LeastSquaresTrainer.Objective objective, final Logger tracerL, final ArrayList logRecords)
      throws NonlinLeastSquares.TooManyIterationsException
  {
    final int numberOfW = network.getNumberOfWeights();
    // The problem has nObs * nY residuals and one unknown per network weight.
    final NonlinLeastSquares softmaxSolverL = new NonlinLeastSquares(nObs * nY, numberOfW);

    // Solving starts from the network's current weights, so repeated train calls continue from the
    // previous result.
    softmaxSolverL.setGuess(network.getWeights());
    softmaxSolverL.setMaxIterations(maximumSolverIterations);

    if (maximumStepsize != -1.0)
      softmaxSolverL.setMaximumStepsize(maximumStepsize);
    if (initialTrustRegion != -1.0)
      softmaxSolverL.setInitialTrustRegion(initialTrustRegion);
    if (relativeTolerance != -1.0)
      softmaxSolverL.setRelativeTolerance(relativeTolerance);
    if (falseConvergenceTolerance != -1.0)
      softmaxSolverL.setFalseConvergenceTolerance(falseConvergenceTolerance);
    if (gradientTolerance != -1.0)
      softmaxSolverL.setGradientTolerance(gradientTolerance);
    if (stepTolerance != -1.0)
      softmaxSolverL.setStepTolerance(stepTolerance);

    if (tracerL.isLoggable(Level.FINEST))
    {
      final Object[] params = new Object[] { new Integer(maximumSolverIterations),
          maximumStepsize == -1.0 ? "DEFAULT" : Double.toString(maximumStepsize),
          initialTrustRegion == -1.0 ? "DEFAULT" : Double.toString(initialTrustRegion),
          relativeTolerance == -1.0 ? "DEFAULT" : Double.toString(relativeTolerance),
          falseConvergenceTolerance == -1.0 ? "DEFAULT" : Double.toString(falseConvergenceTolerance),
          gradientTolerance == -1.0 ? "DEFAULT" : Double.toString(gradientTolerance),
          stepTolerance == -1.0 ? "DEFAULT" : Double.toString(stepTolerance) };
      final LogRecord tracerLogRecord = new LogRecord(Level.FINEST, "LeastSquaresTrainer.Trace.A");
      tracerLogRecord.setSourceClassName(SOURCE_CLASS_NAME);
      tracerLogRecord.setSourceMethodName("train");
      tracerLogRecord.setParameters(params);
      logRecords.add(tracerLogRecord);
    }

    // Solve the problem.
    final double[] solutionL = softmaxSolverL.solve(objective);

    // The objective sets trial weights on the network during solving, so the solution is written
    // back here to leave the network at the returned point.
    network.setWeights(solutionL);

    errorStatus = softmaxSolverL.getErrorStatus();
  }

  /**
   * Supplies residuals and the Jacobian to the solver. Every call first loads the trial weights
   * into the shared network and then forecasts each observation from xData.
   */
  private class Objective implements NonlinLeastSquares.Jacobian
  {
    public void f(final double[] weights, final double[] r_objective)
    {
      network.setWeights(weights);

      for (int i = 0; i < nObs; i++)
      {
        final double[] out = network.forecast(xData[i]);
        for (int j = 0; j < nY; j++)
          r_objective[i * nY + j] = out[j] - yData[i][j];
      }
    }

    /**
     * r_jac is filled weight-major: r_jac[k][row] is the derivative of residual row with respect
     * to weight k, and r_jac.length gives the number of weights.
     */
    public void jacobian(final double[] weights, final double[][] r_jac)
    {
      network.setWeights(weights);
      for (int i = 0; i < nObs; i++)
      {
        final double[][] gradient = network.getForecastGradient(xData[i]);
        for (int j = 0; j < nY; j++)
          for (int k = 0; k < r_jac.length; k++)
            r_jac[k][i * nY + j] = gradient[j][k];
      }
    }
  }

  /**
   * Uses the compiled network's batch forecast and blocked gradient instead of looping one
   * observation at a time.
   */
  private class BlockObjective extends Objective
  {
    public void f(final double[] weights, final double[] r_objective)
    {
      network.setWeights(weights);
      double[][] forecast = ((FeedForwardNetwork.CompiledNetwork) network).forecast(xData);

      for (int i = 0; i < nObs; i++)
      {
        for (int j = 0; j < nY; j++)
          r_objective[i * nY + j] = forecast[j][i] - yData[i][j];
      }
      forecast = null;
    }

    public void jacobian(final double[] weights, final double[][] r_jac)
    {
      double[][] gradient = null;
      final int numberOfW = network.getNumberOfWeights();
      // Process the observations in blocks to bound the memory used for the gradients
      int nRows = 20000000 / (8 * network.getNumberOfOutputs() * (numberOfW));
      // When one row alone exceeds the budget, integer division gives 0, so one row is still
      // processed per block.
      if (nRows < 1)
        nRows = 1;
      network.setWeights(weights);
      final FeedForwardNetwork.CompiledNetwork fnn = (FeedForwardNetwork.CompiledNetwork) network;
      for (int start = 0; start < nObs; start += nRows)
      {
        // The last block may be shorter: 6000 observations with 2500-row blocks run as 2500, 2500
        // and 1000 rows.
        final int nRowsl = Math.min(nObs - start, nRows);
        final double[][][] blockGradient = fnn.getForecastGradient(xData, gradient, start, nRowsl);
        for (int i = 0; i < nRowsl; i++)
        {
          for (int j = 0; j < nY; j++)
            for (int k = 0; k < r_jac.length; k++)
              r_jac[k][(i + start) * nY + j] = blockGradient[i][j][k];
        }
      }
    }
  }

  // Parameter getters
  public double getErrorValue()
  {
    return errorValue;
  }

  /**
   * Returns a copy so callers cannot change the stored gradient; null before the first train call.
   */
  public double[] getErrorGradient()
  {
    if (gradientValue == null)
      return null;
    final double[] d = new double[gradientValue.length];
    System.arraycopy(gradientValue, 0, d, 0, gradientValue.length);
    return d;
  }

  // Tracing methods
  public static Logger getLogger()
  {
    return Trace.getLogger(SOURCE_CLASS_NAME);
  }
  
  public static Formatter getFormatter()
  {
     return Trace.getFormatter();
  }
 
  // Writes the records to the logger, or collects them for the current epoch in parallel mode
  private void writeLogRecords(Logger tracer, ArrayList logRecords)
  {
    LogRecord logRecord = null;
    
    // In parallel mode the records go to the list for the current epoch, so epochNum must be a
    // valid index into allLogRecords.
    int parallelOff = allLogRecords == null ? 1 : 0; 
    int reqSize = logRecords.size();
    
    if(parallelOff != 0)
    {
      for (int i = 0; i < reqSize; i++)
      {
        logRecord = (LogRecord) logRecords.get(i);
        tracer.log(logRecord);
      }
    }
    else 
    {
      for (int i = 0; i < reqSize; i++)
      {
        logRecord = (LogRecord) logRecords.get(i);
        allLogRecords[epochNum].add(logRecord);
      }
    }
    
  }

  /**
   * 0 means normal termination; the other values match the messages logged by train.
   */
  public int getErrorStatus()
  {
    return errorStatus;
  }
}
