package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 * Fits a seasonal univariate Auto Regressive process.
 * See also {@link com.telvovio.stat.ARAutoUnivariate}.
 * <p>
 * Class <b>ARSeasonalFit</b> fits a seasonal univariate autoregressive  (AR)
 *  time series model where the
 * orders of seasonal and non-seasonal differencing must be specified by the
 * user.  The method ARSeasonalFit helps to determine
 * a suitable order of the AR time series model for seasonal data.</p>
 * <p><br><b>Optimum Differences (<i>optS</i>, <i>optD</i>)</b></p>
 * <p>Class ARSeasonalFit fits an AR model to differences
 * of the data for each possible combination of the seasonals in <i>sInitial[][]</i>
 * and the differences in <i>dInitial[][]</i>.  The combination which yielded
 * the minimum AIC (similarly BIC or AICC) is determined
 * as the optimum and is stored in <i>optS[]</i> and <i>optD[]</i>.</p>
 * <p><br><b>Transformation of the Data (<i>ts</i>)</b></p>
 * <p>Using <i>optD[]</i> and <i>optS[]</i>, the <i>timeSeries</i> are transformed
 * as
 * ts[i] = [(1-B)^{d} (1-B^S)^{P}] timeSeries[i] .</p>
 */
public class ARSeasonalFit implements Serializable {
    /**
     * A mandatory literal to satisfy Object Serialization
     */
    private static final long serialVersionUID = 5916508844888010928L;

    /**
     * Evaluated once when the class is loaded; the value is never read in this class.
     */
    static private final int check = Messages.check(0);


    private double[] timeSeries;
    private double aic, aicc, bic;
    /**
     * Selection criterion passed to each AR fit and used to pick the best combination; defaults to
     * AIC (0).
     */
    private int l_infoCriterion = 0;
    private double[] ar = null;
    private int[] optD = null;
    private int[] optS = null;
    private double[] workingSeries = null;
    private double[] ts = null;
    private double[] par = null;
    private int[][] sInit = null;
    private int[][] dInit = null;
    /**
     * Defaults to CENTER_MEAN (1).
     */
    private int center = 1;
    private int nDifferences = 0;
    private int nLost = 0;
    private int maxlag;
    private int arOrder = 0;
    private boolean exclude = false;
    /**
     * Cleared at the end of compute() and set again by setCenter, setDInitial and setExclude, so
     * the lazy getters refit only after one of those setters runs.
     */
    private boolean notComputed = true;   // has not yet been computed


    /**
     * Specify that the series has no constant term.
     */
    public static final int NO_CENTER = 0;

    /**
     * Specify that the series should have its mean removed.
     */
    public static final int CENTER_MEAN = 1;

    /**
     * Specify that the series should have its median removed.
     */
    public static final int CENTER_MEDIAN = 2;


    /**
     * Minimize the Akaike information criterion.
     */
    public static final int AIC = 0;

    /**
     * Minimize the corrected Akaike information criterion.
     */
    public static final int AICC = 1;

    /**
     * Minimize the Bayesian information criterion.
     */
    public static final int BIC = 2;


    /**
     * Class ARSeasonalFit fits an AR model to data.
     *
     * @param maxlag
     *        The maximum autoregressive lag to use. The value "maxlag"
     *        must not exceed the series length/2.
     *
     * @param sInitial
     *        In an array <i>sInitial</i>[I][J], I indexes the list of seasonal differences,
     *        J indexes the order of seasonal differencing.
     *        Each element must be greater or equal to 1.
     *
     * @param series
     *        array containing the series to fit.
     *
     * @exception IllegalArgumentException
     *            if element(s) in <i>series</i> equals Double.NaN .<br>
     *            if <i>maxlag</i> < 1 or  <i>maxlag</i> > <i>series
     *            .length</i>/2.<br>
     *            if any element in <i>sInitial</i> < 1.
     */
    public ARSeasonalFit (int maxlag, int[][] sInitial, double[] series) {
        this.timeSeries = new double[series.length];
        // sInitial must have at least one row, because its width is read from sInitial[0].
        this.sInit = new int[sInitial.length][sInitial[0].length];
        System.arraycopy(series, 0, this.timeSeries, 0, series.length);
        // Only the row references are copied, so each row of sInit is the caller's own array, and
        // the rows allocated on the line above are replaced.
        System.arraycopy(sInitial, 0, this.sInit, 0, sInitial.length);
        this.maxlag = maxlag;

        // validate arguments
        if ((maxlag < 1) || (maxlag > (series.length/2)))
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterLess", new Object[]{"maxlag", new Integer(maxlag), new Integer(0), new Integer(series.length/2)});
        for (int i = 0; i < series.length; i++) {
            if (Double.isNaN(series[i]))
                Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe", new Object[]{"z["+i+"]", "Double.NaN"});
        }
        for (int i = 0; i < sInitial.length; i++) {
            // Every row is checked up to the width of row 0; all rows are taken to have that
            // width.
            for (int j = 0; j < sInitial[0].length; j++) {
                if (sInitial[i][j] < 1)
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[]{"sInitial["+i+"]["+j+"]", new Integer(sInitial[i][j]), new Integer(0)});
            }
        }
        // default: a single row of first differences
        this.dInit = new int[1][sInitial[0].length];
        // Default grid: one row of first differences with the same width as the seasonal rows. For
        // sInitial {{4,12}} it is {{1,1}}.
        for (int i = 0; i < sInitial[0].length; i++)
            dInit[0][i] = 1;

        // Sized to the seasonal width so getOptimumD returns an array of the right length before
        // compute() runs.
        this.optD = new int[sInitial[0].length];
        this.notComputed = true;
    }




    /**
     * Fits an AR model to each combination of seasonal and non-seasonal
     * differences and retains the one with the best information criterion.
     * @see com.telvovio.stat.ARAutoUnivariate
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     */

    public void compute ()
        throws ARMA.MatrixSingularException,
               ARMA.TooManyCallsException,
               ARMA.IncreaseErrRelException,
               ARMA.NewInitialGuessException,
               ARMA.IllConditionedException,
               ARMA.TooManyITNException,
               ARMA.TooManyFcnEvalException,
               ARMA.TooManyJacobianEvalException,
               ARAutoUnivariate.TriangularMatrixSingularException,
               ARMAMaxLikelihood.NonInvertibleException,
               ARMAMaxLikelihood.NonStationaryException,
               ARMAMaxLikelihood.InitialMAException {

        // Variables declaration
        int i, j, k, n, nd, ns, t, temp;
        WarningObject saveWarning = null;
        // Holds the raw series. Positions nLost..n-1 are overwritten by the best differenced
        // values, and the first nLost raw values never reach ts.
        double[] tmtimeSeries = new double[timeSeries.length]; // note := copy
        n = timeSeries.length;
        ns = this.sInit[0].length;
        nd = this.dInit.length;
        // These locals shadow the fields of the same name. They hold the single seasonal row and
        // difference row under trial, while this.sInit and this.dInit keep the full grids.
        int[] sInit = new int[ns];
        this.optS = new int[ns];
        int[] dInit = new int[ns];
        this.optD = new int[ns];
        // From here on, the fields aic, aicc, bic, nLost and ar hold the latest candidate. The
        // locals below hold the best candidate so far and are copied back only after the search.
        this.nLost = 0;
        // Sentinel value. It reaches the field only if at least one fit succeeds.
        int arOrder = -1;
        int nLost = 0;
        double[] bestAr = null;
        // Starting at +infinity means the first successful fit is always accepted under the chosen
        // criterion.
        double aic = Double.POSITIVE_INFINITY;
        double aicc = Double.POSITIVE_INFINITY;
        double bic = Double.POSITIVE_INFINITY;
        double meanTemp=0.0;
        BLAS.copy(n, timeSeries, tmtimeSeries);
        BLAS.set(ns,0,sInit,0);
        BLAS.set(ns,0,optS,0);
        BLAS.set(ns,0,dInit,0);
        BLAS.set(ns,0,optD,0);
        //try to fit successful model
        boolean modelSuccess = false;
        double[] mtTemp = null ;
        ARAutoUnivariate arFit;
        // Search order is difference rows (outer) by seasonal rows (inner). Because the tests
        // below use a strict less-than, a tie keeps the combination found first.
        for (j=0; j < nd; j++) {
            for (i=0; i < this.sInit.length; i++) {
                for (k=0; k < ns; k++) {
                    sInit[k] = this.sInit[i][k];
                    dInit[k] = this.dInit[j][k];
                }
                // Handle differencing here
                Difference differ = new Difference();
                differ.setOrders(dInit);
                // The code below treats mtTemp as holding n - nLost values, with mtTemp[0] aligned
                // to timeSeries[nLost].
                differ.excludeFirst(true);
                double [] tempZ = null;
                try {
                    tempZ = differ.compute(timeSeries,sInit);
                } catch (Exception e) {
                    // A combination that cannot be differenced is skipped without a warning.
                    continue;
                }
                mtTemp = tempZ;

                this.nLost = differ.getObservationsLost();
                int nLeft = n-this.nLost;
                // After differencing, at least 2*maxlag observations must remain. Example: n = 100
                // and nLost = 13 give nLeft = 87 (87/2 = 43), so maxlag = 44 skips this
                // combination with a warning.
                if (maxlag > (nLeft / 2 )) {
                    Warning.print(this, "com.telvovio.stat", "ARSeasonalFit.IgnoreSeason2", new Object[] {new Integer(i), new Integer(2*maxlag)});
                    continue;
                }
                // Obtain mean or its substitute
                if (center == NO_CENTER) {
                    meanTemp = 0.0;
                } else if (center == CENTER_MEAN) {
                    // The mean covers only the nLeft values that survived differencing.
                    meanTemp = BLAS.sum(nLeft,mtTemp,0,1) / nLeft;
                } else { // median
                    Summary median_kickin_kludge = null;
                    // Any exception while taking the median skips the combination.
                    try {
                        median_kickin_kludge = new Summary();
                        median_kickin_kludge.update(mtTemp);
                        meanTemp = Summary.median(mtTemp);
                    } catch (Exception e) {
                        continue;
                    }
                }
                // The caller's warning object is saved and cleared so warnings from the candidate
                // fit are kept apart. It is restored after a successful fit.
                saveWarning = Warning.getWarning();
                Warning.setWarning(null);
                arFit = new ARAutoUnivariate(maxlag,mtTemp);

                arFit.setEstimationMethod(1);
                // The inner lag search uses the same criterion as this outer search.
                arFit.setModelSelectionCriterion(l_infoCriterion);
                // The center computed above is handed to the fit as the series mean. It is 0.0 for
                // NO_CENTER.
                arFit.setMean(meanTemp);
                try { arFit.compute(); }
                catch (Exception e) { Warning.print(this, "com.telvovio.stat", "ARSeasonalFit.IgnoreSeason3", new Object[] {new Integer(i)}); Warning.setWarning(saveWarning); continue; }
                Warning.setWarning(saveWarning);

                arFit.getMean();
                arFit.getConstant();
                // Overwritten by every successful candidate; the coefficients of the chosen
                // combination are kept in bestAr and published after the search.
                this.ar = arFit.getAR();
                this.aic = arFit.getAIC();
                this.aicc = arFit.getAICC();
                this.bic = arFit.getBIC();
                // Order of the fitted model, recorded as arOrder if this candidate becomes the
                // best.
                temp = ar.length;
                // Only the selected criterion decides. The other two statistics are carried along
                // so the getters report values from the same model.
                if((l_infoCriterion == AIC) && (this.aic < aic)) {
                    aic = this.aic;
                    aicc = this.aicc;
                    bic = this.bic;
                    nLost = this.nLost;
                    arOrder = temp;
                    bestAr = this.ar;
                    // copy sInit [] dInit []
                    for (k = 0; k < ns; k++) {
                        optS[k] = sInit[k];
                        optD[k] = dInit[k];
                    }
                    // Writes the differenced values back into their original positions. Example:
                    // nLost = 4 and n = 12 fill tmtimeSeries[4..11] from mtTemp[0..7].
                    for (t = nLost; t < n; t++) {
                        tmtimeSeries[t] = mtTemp[t-nLost];
                    }
                } else if((l_infoCriterion == AICC) && (this.aicc < aicc)) {
                    aicc = this.aicc;
                    aic = this.aic;
                    bic = this.bic;
                    nLost = this.nLost;
                    arOrder = temp;
                    bestAr = this.ar;
                    for (k = 0; k < ns; k++) {
                        optS[k] = sInit[k];
                        optD[k] = dInit[k];
                    }
                    for (t = nLost; t < n; t++) {
                        tmtimeSeries[t] = mtTemp[t-nLost];
                    }
                } else if((l_infoCriterion == BIC) && (this.bic < bic)) {
                    bic = this.bic;
                    aic = this.aic;
                    aicc = this.aicc;
                    nLost = this.nLost;
                    arOrder = temp;
                    bestAr = this.ar;
                    for (k = 0; k < ns; k++) {
                        optS[k] = sInit[k];
                        optD[k] = dInit[k];
                    }
                    for (t = nLost; t < n; t++) {
                        tmtimeSeries[t] = mtTemp[t-nLost];
                    }
                }
                modelSuccess = true;
                // With a single seasonal column and a zero difference order, only the first
                // seasonal row that fits successfully is tried for this difference row.
                if ((ns == 1) && (dInit[0] == 0) && (this.sInit.length > 1)) break; // only one run
            }
        }

        // assemble transformed series
        if (modelSuccess) {  // successful
            // The best combination is published to the fields only when at least one fit
            // succeeded.
            this.arOrder = arOrder;
            this.ar = bestAr;
            this.nLost = nLost;
            this.aic = aic;
            this.aicc = aicc;
            this.bic = bic;
            if (exclude) {
                // The result has n - nLost entries and starts at the first observation that
                // survived differencing.
                ts = new double[timeSeries.length - nLost];
                if (nLost >= 0) {
                    for (t=0; t < n-nLost; t++) {
                        ts[t] = tmtimeSeries[nLost+t];
                    }
                }
            } else {
                // The result keeps the original length n, with NaN in the first nLost positions.
                // Example: n = 12 and nLost = 4 give ts[0..3] = NaN.
                ts = new double[timeSeries.length];
                for (t=0; t < nLost; t++)
                    ts[t] = Double.NaN;
                for (t=nLost; t < n; t++)
                    ts[t] = tmtimeSeries[t];
            }
        } else {
            // When no combination fits, the fields are not reset from the search, ts keeps its
            // earlier value (null before any success) and only this message is printed.
            System.out.println("Compute was not successful");
        }
        // Cleared even when no model succeeded, so the lazy getters do not rerun the search.
        notComputed = false;
    }





    /**
     * Returns the AIC statistic for the best fitting model.
     * @return double indicating AIC statistic
     */
    public double getAIC() {
        // Before compute() runs this is 0.0. After a search with no success it is the value from
        // the last candidate fitted.
        return aic;
    }


    /**
     * Returns the AICC statistic for the best fitting model.
     * @return double indicating AICC statistic
     */
    public double getAICC() {
        return aicc;
    }


    /**
     * Returns the BIC statistic for the best fitting model.
     * @return double indicating BIC statistic
     */
    public double getBIC() {
        return bic;
    }


    /**
     * Sets the ModelSelectionCriterion (see static constants above). if not set, default is AIC (i.e. 0).
     * @param infoCriterion 0: AIC , 1: AICC or  2: BIC
     * @exception IllegalArgumentException if <i>infoCriterion</i> < 0 or > 2
     */

    public void setModelSelectionCriterion (int infoCriterion) {
        // This setter does not mark results stale. The new criterion takes effect on the next
        // explicit call to compute().
        if ((infoCriterion < AIC) || (infoCriterion > BIC))
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"infoCriterion", new Integer(infoCriterion), "0", "2"});
        // compute() compares this value against AIC, AICC and BIC, so only 0, 1 and 2 select a
        // criterion.
        l_infoCriterion = infoCriterion;
    }



    /**
     *  Get the AR order of the fitted model.
     * @return integer indicating order
     */
    public int getAROrder() {
        // 0 before compute() and -1 never leaves compute(). After a successful search it is the
        // length of the AR coefficient array of the chosen model.
        return arOrder;
    }



    /**
     * Retrieves the autoregressive (AR) coefficients.
     *
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     * @return array containing the AR coefficients of the chosen model
     */

    public double[] getAR() throws
        ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARAutoUnivariate.TriangularMatrixSingularException,
        ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException{

        // compute on demand
        if (notComputed) compute();
        // Lazily computes on first access after construction or after a setter cleared
        // notComputed.
        return this.ar;
    }


    /**
     * Returns what kind of center is given to the series.
     * @return int indicating kind of center
     */
    public int getCenter() {
        return center;
    }


    /**
     * Returns the seasonal differences.
     * @return array of initial seasonal differences
     */
    public int[][] getSInitial() {
        // Returns the internal grid, so changes by the caller affect later computes.
        return this.sInit;
    }

    /**
     * Returns the orders of differencing.
     * @return array of initial orders of differencing
     */
    public int[][] getDInitial() {
        // Returns the internal grid, so changes by the caller affect later computes.
        return this.dInit;
    }


    /**
     * Returns the maximum autoregressive lag to use.
     * @return maximum lag used
     */
    public int getMaxlag() {
        return maxlag;
    }


    /**
     * Get the number of initial series values lost due to differencing.
     * @return the number of initial observations lost
     *
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     */
    public int getNLost() throws ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARAutoUnivariate.TriangularMatrixSingularException,
        ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException{

        // nLost is only known after compute
        if (notComputed) compute();
        // Counts the observations lost by the chosen combination, not by the last one tried.
        return nLost;
    }


    /**
     * Returns the optimum orders of differencing.
     *
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     * @return array containing the optimum orders of differencing.
     */
    public int[] getOptimumD() throws ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARAutoUnivariate.TriangularMatrixSingularException,
        ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException{
        // compute on demand
        if (notComputed) compute();
        // All zeros if no combination fit successfully. The returned array is internal.
        return optD;
    }


    /**
     * Returns the optimum seasonal difference.
     *
     * @return array containing the optimum seasonal difference.
     *
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     */
    public int[] getOptimumS() throws ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARAutoUnivariate.TriangularMatrixSingularException,
        ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException{
        // compute on demand
        if (notComputed) compute();
        // All zeros if no combination fit successfully. The returned array is internal.
        return optS;
    }


    /**
     * Returns the original time series.
     * @return array containing the time series
     */
    public double[] getTimeSeries() {
        // Returns the copy made in the constructor, so changes by the caller alter the data used
        // by the next compute().
        return timeSeries;
    }



    /**
     * Retrieves the transformed series.
     *
     * @exception ARMA.MatrixSingularException
     *            attempt to invert a singular matrix.
     * @exception ARMA.TooManyCallsException
     *            The number of calls to user supplied functions
     *            exceeded the limit.
     * @exception ARMA.IncreaseErrRelException
     *            can't decrease the error further using a finite precision
     *            arithmetic.
     * @exception ARMA.NewInitialGuessException
     *            iteration has converged with many small steps.  try a new
     *            initial estimate.
     * @exception ARMA.IllConditionedException
     *            the solution is ill-conditioned.
     * @exception ARMA.TooManyITNException
     *            too many iterations.
     * @exception ARMA.TooManyFcnEvalException
     *            too many function evaluations.
     * @exception ARMA.TooManyJacobianEvalException
     *            too many Jacobian evaluations.
     * @exception ARAutoUnivariate.TriangularMatrixSingularException
     *            triangular matrix is singular.
     * @exception ARMAMaxLikelihood.NonInvertibleException
     *            nonInvertible MA estimate.
     * @exception ARMAMaxLikelihood.NonStationaryException
     *            nonStationary AR estimate.
     * @exception ARMAMaxLikelihood.InitialMAException
     *            bad initial MA estimates obtained.
     * @return array containing the transformed series
     */
    public double[] getTransformedTimeSeries() throws ARMA.MatrixSingularException,
        ARMA.TooManyCallsException,
        ARMA.IncreaseErrRelException,
        ARMA.NewInitialGuessException,
        ARMA.IllConditionedException,
        ARMA.TooManyITNException,
        ARMA.TooManyFcnEvalException,
        ARMA.TooManyJacobianEvalException,
        ARAutoUnivariate.TriangularMatrixSingularException,
        ARMAMaxLikelihood.NonInvertibleException,
        ARMAMaxLikelihood.NonStationaryException,
        ARMAMaxLikelihood.InitialMAException{


        // Null if no compute() has yet produced a successful fit.
        if (notComputed)   compute();  // get model parms
        return ts;


    }


    /**
     * Set the parameter <i>center</i>, indicating what kind
     * of center is to be given to the series.
     * @param iCenter
     *         NO_CENTER (0), CENTER_MEAN (1, default) or CENTER_MEDIAN (2)
     * @exception IllegalArgumentException
     *          if <i>iCenter</i> < 0 or > 2
     */
    public void setCenter(int iCenter) {
        if ((iCenter >= 0) && (iCenter <= 2)) {
            center = iCenter;
        } else {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual", new Object[]{"center", new Integer(iCenter), new Integer(0), new Integer(2)});
        }
        // The stored results are marked stale even though the value is accepted unchanged.
        notComputed = true;
    }


    /**
     * Set the orders of differencing to be tried.
     * @param nDiff
     *         array whose rows are the orders of differencing; each row
     *         must have as many entries as the rows of <i>sInitial</i>
     * @exception IllegalArgumentException
     *          if any element of <i>nDiff</i> < 0 or the row lengths differ
     */

    public void setDInitial(int[][] nDiff) {
        for (int i = 0; i < nDiff.length; i++) {
            // Every row is checked up to the width of row 0.
            for (int j = 0; j < nDiff[0].length; j++) {
                if (nDiff[i][j] < 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative", new Object[]{"dInitial["+i+"]["+j+"]", new Integer(nDiff[i][j])});
                }
            }
        }
        // Each difference row pairs element by element with a seasonal row, so their widths must
        // match.
        if (sInit[0].length != nDiff[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "VariableInequality", new Object[]{"dInitial[0].length", new Integer(nDiff[0].length), "sInitial[0].length", new Integer(sInit[0].length)});
        }
        this.dInit = new int[nDiff.length][nDiff[0].length];
        // Only the row references are copied, so the rows remain the caller's arrays.
        System.arraycopy(nDiff, 0, this.dInit, 0, nDiff.length);
        this.notComputed = true;
    }



    /**
     * Set the exclude flag.
     *
     * If <i>exclude</i> = true, the first nLost entries lost to differencing
     * are removed from the transformed series; otherwise (default) they are
     * set to Double.NaN.
     *
     * @param excl
     *      true indicating that <i>nLost</i> entries are removed
     */
    public void setExclude(boolean excl) {
        exclude = excl;
        // The layout of ts depends on this flag, so the series is rebuilt on next access.
        notComputed = true;
    }

    /**
     * Get the exclude flag.
     *
     * @return boolean indicating the state of the exclude parameter
     */

    public boolean getExclude() {
        return exclude;
    }




}
