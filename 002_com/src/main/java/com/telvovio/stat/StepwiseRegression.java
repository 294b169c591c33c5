package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 * Selects the best subset for linear regression.
 */
public class StepwiseRegression implements Serializable, Cloneable {
    private static final long serialVersionUID = 8924001906082644703L;
    static final private int check = Messages.check(0);
    private static final double EPSILON_LARGE = 2.2204460492503e-16;
    /**
     * Number of independent variables.
     */
    private int nVariables;
    /**
     * The number of observations to be processed.
     */
    private int nObservations;
    /**
     * P-value identifying what significance level a variable must
     * have in order to enter the model
     */
    private double pValueIn = 0.05;
    /**
     * P-value identifying the significance level a variable in the model
     * must have in order to not be removed from the model.
     */
    private double pValueOut = 0.1;
    /**
     * Tolerance used to detect linear dependence among the independent
     * variables.
     */
    private double tolerance = 2.2204460492503e-14;
    /**
     * Covariance matrix of the independent and dependent variables.
     */
    private double[][] covMatrix;
    /**
     * History vector whose absolute value is the step in which a variable
     * entered or left the model.
     */
    private double[] hist;
    /**
     * Set to 1 when no further step can be taken.
     */
    private int[] iend;
    /**
     * Analysis of variance statistics.
     */
    private double[] aov;
    /**
     * Coefficients, standard errors, t statistics, p-values and
     * variance inflation factors.
     */
    private double[][] coef;
    /**
     * Swept covariance matrix.
     */
    private double[][] covb;

    /**
     * Sweep indicator of each variable: 1.0 if the variable is swept
     * into the model, -1.0 otherwise.
     */
    private double[] swept;
    /**
     * Means of the variables, used to compute the intercept.
     */
    private double[] xmean;

    /**
     * Hierarchical level of each variable; -1 marks the dependent variable.
     */
    private int[] level;

    /**
     * Variables with levels up to this value are forced into the model.
     */
    private int nforce = 0;

    /**
     * Number of steps to take; -1 means until no further step is possible.
     */
    private int nstep = -1;

    /**
     * Regression method: forward, backward or stepwise.
     */
    private int istep = 0;

    /**
     * Calling mode of the stepwise routine.
     */
    private int invoke = 0;

    /**
     * Analysis of variance table of the current model.
     */
    private ANOVA anova = null;

    /**
     * Indicates whether the computation has been started.
     */
    private boolean initFlag = false;

    /**
     * Indicates whether additional steps can be taken.
     */
    private boolean endFlag = true;

    /**
     * Indicates whether the means are available.
     */
    private boolean xmeanFlag = false;

    /**
     * Constant to select forward regression
     */
    public static final int FORWARD_REGRESSION  =  1;

    /**
     * Constant to select backward regression
     */
    public static final int BACKWARD_REGRESSION = -1;

    /**
     * Constant to select stepwise regression
     */
    public static final int STEPWISE_REGRESSION =  0;

    /**
     * Constructor
     * StepwiseRegression creates a {@link com.telvovio.stat.StepwiseRegression
     *       StepwiseRegression} object using
     *       ordinary least squares.</p>
     *
     *       <p>StepwiseRegression selects the best subset of independent
     *       variables for linear regression by adding (entering) independent
     *       variables one at a time to the linear model or by removing these
     *       independent variables one at a time.  Updates are made via the
     *       method update.</p>
     * @param x Array containing the data for x [number of observations][number of variables] .
     * @param y Dependent variables array [number of observations].
     * @throws com.telvovio.stat.Covariances.TooManyObsDeletedException on error.
     * @throws com.telvovio.stat.Covariances.MoreObsDelThanEnteredException on error.
     * @throws com.telvovio.stat.Covariances.DiffObsDeletedException on error.
     */
    public StepwiseRegression(double[][] x, double[] y ) throws
    Covariances.TooManyObsDeletedException,
    Covariances.MoreObsDelThanEnteredException,
    Covariances.DiffObsDeletedException {
        // Observations are the rows of x. The number of variables is taken from the first row.
        nObservations = x.length;
        if (x.length < 1 ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x.length",
            new Integer(x.length),new Integer(0)});
        }
        nVariables = x[0].length;
        if (x[0].length < nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x[0].length",
            new Integer(x[0].length),new Integer(nVariables)});
        }
        if (y.length < x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"y.length",new Integer(y.length), new Integer(x.length)});
        }
        // Unit weights and frequencies make the weighted computation plain least squares.
        double[] weights     = new double[x.length];
        double[] frequencies = new double[x.length];
        for (int i=0; i<x.length; i++) {
            weights[i] = 1.0;
            frequencies[i] = 1.0;
        }
        // By default every independent variable is at level 1. The dependent variable, appended as
        // the last column by update, is at level -1.
        level = new int[nVariables + 1];
        for (int i=0; i<nVariables; i++) {
            level[i] = 1;
        }
        level[nVariables] = -1;
        try {
        	update(x, y, weights, frequencies);
        } catch (Covariances.NonnegativeFreqException e) {
            // will never get here
        } catch (Covariances.NonnegativeWeightException e) {
            // will never get here
        }
    }

    /**
     * Constructor.
     * StepwiseRegression creates a {@link com.telvovio.stat.StepwiseRegression
     *       StepwiseRegression} object using
     *       weighted least squares.</p>
     *
     *       <p>StepwiseRegression selects the best subset of independent
     *       variables for linear regression by adding (entering) independent
     *       variables one at a time to the linear model or by removing these
     *       independent variables one at a time.  Updates are made via the
     *       method update.</p>
     * @param x Array containing the data for x [number of observations] [number of variables] .
     * @param y Dependent variables array [number of observations].
     * @param weights The weight of each observation
     * @throws com.telvovio.stat.Covariances.TooManyObsDeletedException on error.
     * @throws com.telvovio.stat.Covariances.MoreObsDelThanEnteredException on error.
     * @throws com.telvovio.stat.Covariances.DiffObsDeletedException on error.
     * @throws com.telvovio.stat.Covariances.NonnegativeWeightException on error.
     */
    public StepwiseRegression(double[][] x, double[] y, double[] weights ) throws
    Covariances.NonnegativeWeightException,
    Covariances.TooManyObsDeletedException,
    Covariances.MoreObsDelThanEnteredException,
    Covariances.DiffObsDeletedException {
        nObservations = x.length;
        nVariables = x[0].length;
        if (x.length < 1 ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x.length",
            new Integer(x.length),new Integer(0)});
        }
        if (x[0].length < nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x[0].length",
            new Integer(x[0].length),new Integer(nVariables)});
        }
        if (y.length < x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"y.length",new Integer(y.length), new Integer(x.length)});
        }
        if (weights.length < nObservations) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "ArrayLength",
            new Object[]{"weights",new Integer(weights.length), new Integer(nObservations)});
        }
        double[] frequencies = new double[x.length];
        for (int i=0; i<x.length; i++) {
            frequencies[i] = 1.0;
        }
        level = new int[nVariables + 1];
        for (int i=0; i<nVariables; i++) {
            level[i] = 1;
        }
        level[nVariables] = -1;
        try {
        	update(x, y, weights, frequencies);
        } catch (Covariances.NonnegativeFreqException e) {
            // will never get here
        }
    }

    /**
     * Constructor. StepwiseRegression creates a {@link com.telvovio.stat.StepwiseRegression
     *       StepwiseRegression} object using
     *       weighted least squares.</p>
     *
     *       <p>StepwiseRegression selects the best subset of independent
     *       variables for linear regression by adding (entering) independent
     *       variables one at a time to the linear model or by removing these
     *       independent variables one at a time.  Updates are made via the
     *       method update.</p>
     * @param x Array containing the data for x [number of observations] [number of variables] .
     * @param y Dependent variables array [number of observations].
     * @param weights The weight of each observation
     * @param frequencies Vector containing the frequency of each observation.
     * @throws com.telvovio.stat.Covariances.TooManyObsDeletedException on error.
     * @throws com.telvovio.stat.Covariances.MoreObsDelThanEnteredException on error.
     * @throws com.telvovio.stat.Covariances.DiffObsDeletedException on error.
     * @throws com.telvovio.stat.Covariances.NonnegativeFreqException on error.
     * @throws com.telvovio.stat.Covariances.NonnegativeWeightException on error.
     */
    public StepwiseRegression(double[][] x, double[] y, double[] weights,
    double[] frequencies ) throws
    Covariances.NonnegativeFreqException,
    Covariances.NonnegativeWeightException,
    Covariances.TooManyObsDeletedException,
    Covariances.MoreObsDelThanEnteredException,
    Covariances.DiffObsDeletedException {
        nObservations = x.length;
        nVariables = x[0].length;
        if (x.length < 1 ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x.length",
            new Integer(x.length),new Integer(0)});
        }
        if (x[0].length < nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",new Object[]{"x[0].length",
            new Integer(x[0].length),new Integer(nVariables)});
        }
        if (y.length < x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"y.length",new Integer(y.length), new Integer(x.length)});
        }
        if (weights.length < nObservations) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "ArrayLength",
            new Object[]{"weights",new Integer(weights.length), new Integer(nObservations)});
        }
        if (frequencies.length < nObservations) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "ArrayLength",
            new Object[]{"frequencies",new Integer(frequencies.length), new Integer(nObservations)});
        }
        level = new int[nVariables + 1];
        for (int i=0; i<nVariables; i++) {
            level[i] = 1;
        }
        level[nVariables] = -1;
        update(x, y, weights, frequencies);
    }

    /**
     * Constructor.
     * StepwiseRegression creates a {@link com.telvovio.stat.StepwiseRegression
     *       StepwiseRegression} object using
     *       ordinary least squares.</p>
     *
     *       <p>StepwiseRegression selects the best subset of independent
     *       variables for linear regression by adding (entering) independent
     *       variables one at a time to the linear model or by removing these
     *       independent variables one at a time.  Updates are made via the
     *       method update.</p>
     * @param covarianceMatrix Array containing the covariance matrix of the
     *       independent variables and the dependent variable.
     * @param nObservations The number of observations used to create the cross product matrix.
     */
    public StepwiseRegression( double[][] covarianceMatrix, int nObservations) {
        if (nObservations > 0) {
            this.nObservations = nObservations;
        } else {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"nObservations",new Integer(nObservations), new Integer(0)});
        }
        // The last row and column are taken as the dependent variable. Copying row by row keeps
        // later changes to the caller's array out of this object. No means are known here, so
        // getIntercept needs setMeans first.
        nVariables = covarianceMatrix[0].length - 1;
        covMatrix = new double[covarianceMatrix.length][];
        for (int i=0; i<covarianceMatrix.length; i++) {
            covMatrix[i] = new double[covarianceMatrix[i].length];
            System.arraycopy(covarianceMatrix[i], 0, covMatrix[i], 0, covarianceMatrix[i].length);
        }
        level = new int[nVariables + 1];
        for (int i=0; i<nVariables; i++) {
            level[i] = 1;
        }
        level[nVariables] = -1;

        hist        = new double   [nVariables+1   ];
        iend        = new int      [1              ];
        aov         = new double   [13             ];
        coef        = new double   [5][nVariables  ];
        covb        = new double   [nVariables+1][nVariables+1 ];
        swept       = new double   [nVariables+1   ];
    }

    /**
     * Builds the covariance matrix from x with y appended as the last column and keeps the means
     * for the intercept.
     */
    private void update(double[][] x, double[] y, double[] weights,
    double[] frequencies)
    throws Covariances.NonnegativeFreqException,
    Covariances.NonnegativeWeightException,
    Covariances.TooManyObsDeletedException,
    Covariances.MoreObsDelThanEnteredException,
    Covariances.DiffObsDeletedException {

        hist        = new double   [nVariables+1   ];
        iend        = new int      [1              ];
        aov         = new double   [13             ];
        coef        = new double   [5][nVariables  ];
        covb        = new double   [nVariables+1][nVariables+1 ];
        swept       = new double   [nVariables+1   ];
        double[][] data = new double[nObservations][nVariables+1];
        for (int i=0; i<nObservations; i++) {
            for (int j=0; j<nVariables; j++) {
                data[i][j] = x[i][j];
            }
            data[i][nVariables] = y[i];
        }
        Covariances covariances = new Covariances(data);
        covariances.setWeights (weights);
        covariances.setFrequencies(frequencies);
        covMatrix = covariances.compute(1);
        xmean = covariances.getMeans();
        xmeanFlag = true;
    }


    /**
     * Computes the coefficients of the linear regression model.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException
     *   if the data entered was defective resulting in no variables entered.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException
     * if the stepwise routine is diverging.
     */
    public void compute() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        // The first call starts from the covariance matrix (invoke 0). Later calls continue from
        // the current model (invoke 3). Both run until no step changes the model.
        if (!initFlag) {
            invoke = 0;
            initFlag = true;
        } else {
            invoke = 3;
        }
        nstep   = -1;
        solve(covMatrix);
    }

    /**
     * Allows the specification of number of steps to be done at a time.
     * @param nSteps the number of consecutive steps desired.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException
     *   if there are defective data entries resulting in no variables entered.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException
     *   if it is determined that the routine is indefinitely iterating back
     *   and forth between two different models.
     */
    private void compute(int nSteps) throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {

        // invoke 1 and 2 stop after nSteps steps and do not require an entered variable. -1 means
        // no limit, and smaller values are rejected.
        if (!initFlag) {
            invoke = 1;
            initFlag = true;
        } else {
            invoke = 2;
        }
        if (nSteps < -1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"nSteps",new Integer(nSteps), new Integer(-2)});
        }
        nstep = nSteps;
        solve(covMatrix);
    }

    /**
     * Provides a user-option for specifying the p-value
     * identifying the significance level that a variable
     * must have in order to enter the model.
     *
     * @param pIn the p-value for variables entering the model.  If not chosen,this will be set at .05.
     */
    public void setPValueIn(double pIn) {
        // Both bounds are open.
        if (pIn <= 0 || pIn >= 1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "OutOfRange",
            new Object[]{"pValueIn",new Double(pIn), new Double(0.0), new Double(1.0)
        });
        }
        // pIn may not exceed the current pValueOut, so to raise both, set pValueOut first.
        // Example: with the defaults 0.05 and 0.1, setPValueIn(0.2) fails until setPValueOut(0.3)
        // has been called.
        if( pIn > pValueOut ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "InequalityViolation",
            new Object[]{"pValueOut",new Double(pValueOut), "pValueIn", new Double(pIn)
        });
        }
        pValueIn = pIn;
    }

    /**
     * Provides a user-option for specifying the p-value identifying the
     * significance level a variable in the model must have in order to
     * not be removed from the model.
     *
     * @param pOut The p-value for variables leaving the model.  If not chosen, this will be set at .1.
     */
    public void setPValueOut( double pOut) {
        if (pOut <= 0 || pOut >= 1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "OutOfRange",
            new Object[]{"pValueOut",new Double(pOut), new Double(0.0), new Double(1.0)
        });
        }
        // pOut may not fall below the current pValueIn.
        if( pValueIn > pOut ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "InequalityViolation",
            new Object[]{"pValueOut",new Double(pOut), "pValueIn", new Double(pValueIn)
        });
        }
        pValueOut = pOut;
    }


    /**
     * Allows the user to set the tolerance value when a diagonal
     * value of the cross product matrix of the independent variables is
     * considered linearly dependent.  Its default value is 100 times
     * machine epsilon.
     *
     * @param tol The tolerance.  The specified value must be between 0 and 1.  The default is 100 times machine epsilon.
     */
    public void setTolerance(double tol) {
        // Both bounds are inclusive. tol 0 turns off the relative degeneracy test, leaving only
        // non-positive pivots refused.
        if( tol < 0.0 || tol > 1.0 ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "GreaterEqual",
            new Object[]{"tolerance",new Double(tol), new Double(0.0), new Double(1.0)
        });
        }
        tolerance = tol;
    }

     /**
     * Returns the t-tests corresponding to each of the coefficients in the regression model.
     * @return A CoefficientTTests object containing the coefficient test values and the corresponding probabilities.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if the model was not properly built resulting in no variables.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException if it is determined that the model construction has failed
     * prior to construction of a regression model.
     */
    public CoefficientTTests getCoefficientTTests() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        // Computes on first use only; later calls report the current model.
        if ( !initFlag ) {
            compute();
        }
        return new CoefficientTTests();
    }

    /**
     * Returns the ANOVA table
     * @return the anova table
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if there are no appropriate data entries resulting in no variables entered.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException if it is determined that the routine is attempting to reduce back to a regression model that has already been computed.
     */
    public synchronized ANOVA getANOVA() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        if (!initFlag) {
            compute();
        }
        return anova;
    }

    /**
     * Sets the hierarchical levels of variables that are tested as a joint block.
     * @param levels Vector containing the hierarchical levels of the variables.
     */
    public void setLevels(int[] levels) {
        // One entry is needed per variable, the dependent included. Entries past nVariables+1 are
        // checked but not stored.
        if (levels.length < nVariables + 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "ArrayLength",new Object[]{"levels",
            new Integer(levels.length),new Integer(nVariables + 1)});
        }
        System.arraycopy( levels, 0, level, 0, nVariables+1 );
        // iimin and iimax return 1-based positions, hence index-1. Levels must be at least -1, at
        // least one must be positive, and at most one may be -1. Level 0 keeps a variable out of
        // selection.
        int index = BLAS.iimin( levels.length, levels, 0, 1 );
        if( levels[index-1] < -1 ) {
            Messages.throwIllegalArgumentException( "com.telvovio.stat",
            "StepwiseRegression.LevelMinimum",
            new Object[]{new Integer(index-1), new Integer(levels[index-1])} );
        }
        index = BLAS.iimax( levels.length, levels, 0, 1 );
        if( levels[index-1] <= 0 ) {
            Messages.throwIllegalArgumentException( "com.telvovio.stat",
            "StepwiseRegression.LevelMaximum",
            new Object[]{new Integer(index-1), new Integer(levels[index-1])} );
        }
        int count = 0;
        for( int i=0; i<levels.length; i++ ) {
            if( levels[i] == -1 ) {
                ++count;
            }
        }
        if( count > 1 ) {
            Messages.throwIllegalArgumentException( "com.telvovio.stat",
            "StepwiseRegression.LevelDependent",
            new Object[]{new Integer(count)} );
        }
    }

    /**
     * Sets the level up to which variables are forced into the model.
     * Variables whose level is less than or equal to <code>nForce</code>
     * remain in the model.
     *
     * @param nForce the level of the forced variables
     */
    public void setForce(int nForce) {
        // 0 means nothing is forced.
        if( nForce < 0 ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotLargeEnough",
            new Object[]{"force",new Integer(nForce), new Integer(-1)});
        }
        nforce = nForce;
    }


    /**
     * Sets the method type.
     * @param method regression type to be used
     */
    public void setMethod( int method ) {
        // Accepts BACKWARD_REGRESSION (-1), STEPWISE_REGRESSION (0) and FORWARD_REGRESSION (1).
        if( method < BACKWARD_REGRESSION || method > FORWARD_REGRESSION ) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "OutOfRange",
            new Object[]{"method",new Double(method), new Integer(-1), new Integer(1)
        });
        }
        istep = method;
    }

    /**
     * Allows the user to specify the means for the independent variables.  These means
     * are needed to compute the intercept.
     * @param means Array of size p specifying the means of the independent variables.
     */

    public void setMeans(double[] means) {
        // getIntercept uses the last entry as the mean of the dependent variable.
        xmean = new double[means.length];
        System.arraycopy(means, 0, xmean, 0, means.length);
        xmeanFlag = true;
    }

    private boolean additionalSteps() {
        return endFlag;
    }

    /**
     * Returns the variance inflation factors.  The variance inflation factors are defined
     * as the diagonal elements of the inverse of the correlation matrix.  A variance
     * inflation factor of <code>Double.POSITIVE_INFINITY</code> indicates collinearity among
     * the independent variables.
     * @return A vector containing the variance inflation factors.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if no variables entered the model.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException If it is determined that the routine is unable to continue.
     */
    public double[] getCoefficientVIF()
    throws StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        // Row 4 of coef holds the VIFs.
        if (!initFlag) {
            compute();
        }
        double[] vif = new double[nVariables];
        for (int i=0; i<nVariables; i++) {
            vif[i] = coef[4][i];
        }
        return vif;
    }

    /**
     * Returns the swept vector.
     * @return the swept vector
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if there are no appropriate data entries resulting in no variables entered.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException if it is determined that the routine is attempting to reduce back to a regression model that has already been computed.
     */
    public double[] getSwept() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        // The returned array is the one the object keeps, so later computations change its
        // contents. The same holds for getHistory and getCovariancesSwept.
        if ( !initFlag ) {
            compute();
        }
        return swept;
    }

    /**
     * Returns the history vector.
     * @return the hist vector
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if there are no appropriate data entries resulting in no variables entered.
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException if it is determined that the routine is attempting to reduce back to a regression model that has already been computed.
     */
    public double[] getHistory() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        if (!initFlag) {
            compute();
        }
        return hist;
    }

    /**
     * Returns intercept.  If the object was not created from data and
     * {@link #setMeans} was not called, an exception is thrown.
     * @return the intercept
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException if it is
     *          determined that the routine has generated a regression model that has
     *          already been computed.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if there are
     *          no appropriate data entries resulting in no variables entered.
     */
    public double getIntercept() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        if (!xmeanFlag) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "StepwiseRegression.NoMean",null);
        }
        if (!initFlag) {
            compute();
        }
        // The intercept is the mean of y minus, over entered variables only, mean times
        // coefficient. Example: y mean 10, x means 2 and 3, only the second entered with
        // coefficient 1.0, gives 10 - 3 = 7.
        int last = xmean.length - 1;
        double intercept = xmean[last];
        for (int j=0; j<last; j++) {
            if (hist[j] > 0.0) {
                intercept -= xmean[j]*coef[0][j];
            }
        }
        return intercept;
    }

    /**
     * Returns the swept covariance matrix of the variables.
     * @return the covb matrix
     * @throws com.telvovio.stat.StepwiseRegression.CyclingIsOccurringException
     *          if it is determined that the routine is repeating a regression model.
     * @throws com.telvovio.stat.StepwiseRegression.NoVariablesEnteredException if there are
     *          no appropriate data entries resulting in no variables entered.
     */
    public double[][] getCovariancesSwept() throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException {
        if (!initFlag) {
            compute();
        }
        return covb;
    }

    /**
     * Orders the variables by level and runs the steps. Afterwards it mirrors covb into the upper
     * triangle and sets endFlag.
     */
    private void solve(double[][] cov) throws
    StepwiseRegression.NoVariablesEnteredException,
    StepwiseRegression.CyclingIsOccurringException{
        int n     = nVariables + 1;
        double pIn    = pValueIn;
        double pOut   = pValueOut;
        int ldc   = n;
        double[] hotl = new double[nVariables + 1];
        int[] nsig    = new int[n];
        int[] ivarn   = new int[n];
        for( int i=1; i<=n; i++ ) {
            ivarn[i-1] = i;
        }
        System.arraycopy( level, 0, nsig, 0, n );
        // Sorts the levels ascending and carries the variable indices along, so ivarn[0] is the
        // variable with the smallest level.
        Sort.ascending( nsig, ivarn );
        // ivarn has 1 base index
        for( int i=0; i<ivarn.length; i++ ) {
            ivarn[i]++;
        }
        int coefLD = coef[0].length;
        runStepwise( invoke, n, cov, cov[0].length, level, nforce, nstep, istep,
        nObservations, pIn, pOut, tolerance, hotl, hist, iend, aov, coef, coefLD, covb, ldc,
        swept, nsig, ivarn );
        // runStepwise fills only the lower triangle. Copying it upward makes getCovariancesSwept
        // return a symmetric matrix.
        for( int i=0; i<n; i++ ) {
            for( int j=i; j<n; j++ ) {
                covb[i][j] = covb[j][i];
            }
        }
        // endFlag false means the last step changed nothing.
        if( iend[0] == 1 ) {
            endFlag = false;
        } else {
            endFlag = true;
        }
    }

    /**
     * Runs stepwise steps on covb. invoke 0 or 1 starts from cov; 2 or 3 continues from the state
     * held in hist and covb. Only invoke 0 and 3 require a variable in the model at the end. nStep
     * -1 means step until nothing changes.
     */
    private void runStepwise(int invoke, int nVar, double[][] cov, int ldxtx,
    int[] dimen, int nForce, int nStep,
    int method, int maxobs, double pIn, double pOut, double tolfct,
    double[] hotl, double[] hist, int[] iend, double[] aov, double[][] coef, int ldcoef,
    double[][] covb, int ldcvb, double[] swept, int[] nSig, int[] ivarn)
    throws NoVariablesEnteredException, CyclingIsOccurringException {
        int iStep      = 0;
        int[] nEntered = {0};
        int nLevels    = 0;
        // ivarn[0] is the 1-based index of the lowest-level variable. With the default levels this
        // is the dependent variable (level -1).
        int idep       = ivarn[0];

        // nLevels counts variables with a positive level, which are the candidates for the model,
        // not distinct levels.
        for (int i = 1; i <= nVar; i++) {
            if (dimen[i - 1] > 0) {
                nLevels++;
            }
        }
        if (invoke <= 1) { /* Initialization */
            iStep = 0;
            // Only the lower triangle is copied, because sweep reads nothing else.
            for (int i = 0; i < cov.length; i++) {
                for (int j = 0; j <= i; j++) {
                    covb[i][j] = cov[i][j];
                }
            }
            // hotl keeps the original diagonal for the tolerance test, the VIFs and the total sum
            // of squares.
            for (int i = 0; i < nVar; i++) {
                hotl[i] = cov[i][i];
            }
            BLAS.set( nVar, -1.0, swept, 0 );

            initSweep(nVar, dimen, nForce, method, maxobs,
            tolfct, hotl, hist, coef, ldcoef, covb, ldcvb, swept,
            idep, nEntered, nSig);
            // A nonzero marker left by initSweep means a starting variable could not be swept in.
            // This only warns and goes on.
            if (nSig[BLAS.iimax(nVar, nSig, 0, 1) - 1] != 0) {
                Warning.print(this, "com.telvovio.stat",
                "StepwiseRegression.LinearDependence",
                new Object[]{new Double(tolfct)});
            }
            if (nEntered[0] > 0) {
                // The model has as many degrees of freedom as variables entered; the error degrees
                // are maxobs - entered - 1. Example: 20 observations and 3 entered give 3 and 16.
                // The model sum of squares is the original diagonal of y minus the residual.
                double fdfm  = nEntered[0];
                double fdfe  = maxobs - nEntered[0] - 1;
                double sse   = covb[(idep - 1)][(idep - 1)];
                double ssm   = hotl[idep-1] - sse;
                anova = new ANOVA(fdfm, ssm, fdfe, sse, Double.NaN);
            }
        }
        if (invoke >= 2) {
            // When continuing, covb still holds the swept matrix, so only the indicators and the
            // count are rebuilt from hist.
            for (int i=0; i<nVar; i++) {
                hotl[i] = cov[i][i];
            }
            nEntered[0] = 0;
            for (int i=1; i<=nVar; i++) {
                if (hist[i-1] <= 0.0) {
                    swept[i-1] = -1.0;
                } else {
                    nEntered[0]++;
                    swept[i-1] = 1.0;
                }
            }
            // The largest |hist| is the last step taken, so numbering continues from there.
            // Starting entries of 0.5 truncate to 0.
            iStep = (int)Math.abs(hist[BLAS.iamax(nVar, hist, 0, 1) - 1]);
        }
        int stepsTaken = 0;
        int stop = 0;
        iend[0] = 0;
        // In forward regression with every candidate already in, nothing is left to do.
        if( method == 1 && nEntered[0] >= nLevels ) {
            iend[0] = 1;
        }
        while (iend[0] == 0 && (stepsTaken < nStep || nStep == -1) && stop == 0) {
            iStep++;
            stepsTaken++;
            stepVariable(nVar, dimen, nForce, method, maxobs,
            pIn, pOut, tolfct, hotl, hist, iend,
            coef, ldcoef, covb, ldcvb, swept,
            idep, nEntered, iStep);
            if (nEntered[0] > 0) {
                double fdfm  = nEntered[0];
                double fdfe  = maxobs - nEntered[0] - 1;
                double sse   = covb[(idep - 1)][(idep - 1)];
                double ssm   = hotl[(idep - 1)] - sse;
                anova = new ANOVA(fdfm, ssm, fdfe, sse, Double.NaN);
            }

            // More than 2 * nLevels steps while the model still changes is reported as cycling.
            // Example: with 3 candidates, a step 7 that changes the model throws.
            if (iend[0] == 0 && iStep > 2 * nLevels) {
                // Detecting if model is stuck in infinite loop trying same model each time.
                throw new CyclingIsOccurringException(iStep);
            }
        }
        // Only the modes used by compute() treat an empty model as an error.
        if (invoke == 0 || invoke == 3) {
            if (nEntered[0] <= 0) {
                throw new NoVariablesEnteredException();
            }
        }
    }
    /**
     * Resets hist, swept and the marker array (nSig at the caller). It fills coef with NaN
     * estimates and p-value 0, sweeps the starting variables in and computes statistics. A
     * starting variable gets hist 0.5, which is positive and so counts as entered, but is below
     * any step number.
     */
    private void initSweep(
    int nVar, int[] dimen, int nForce, int method, int maxobs,
    double tolfct, double[] hotl, double[] hist, double[][] coef, int ldcoef,
    double[][] covb, int ldcvb, double[] swept ,
    int idep, int[] nEntered, int[] ivarn) {

        nEntered[0] = 0;
        BLAS.set( nVar, 0.0, hist, 0 );
        BLAS.set( nVar, -1.0, swept, 0);
        BLAS.set( nVar, 0, ivarn, 0);

        // There is one column per independent variable, hence nVar-1.
        for (int i=0; i<nVar-1; i++) {
            coef[0][i] = Double.NaN;
            coef[1][i] = Double.NaN;
            coef[2][i] = Double.NaN;
            coef[4][i] = Double.NaN;
            coef[3][i] = 0.0;
        }

        // Sweep the initial variables into the model
        if (method == -1) {                     // Backward Regression
            // Backward regression sweeps the forced levels first, then every other positive level,
            // so it starts with all candidates in the model.
            for (int j=1; j<=nVar; j++) {
                if (j != idep && dimen[j-1] > 0 && dimen[j-1] <= nForce) {
                    sweep(j, nVar, covb, ldcvb, 0, tolfct, hotl, swept);
                    // If swept is still -1 after sweep, the degeneracy test refused the variable.
                    // The marker is -1 for a non-forced refusal and 1 for a forced one.
                    if (swept[j-1] == -1.0 && nForce == 0) {
                        ivarn[j-1] = -1;
                    } else if (swept[j-1] == -1.0 && nForce != 0 &&
                    dimen[j-1] <= nForce) {
                        ivarn[j-1] = 1;
                    } else {
                        ++nEntered[0];
                        hist[j-1] = 0.5;
                    }
                }
                // Values of the last diagonal below EPSILON_LARGE, small negatives included, are
                // set to exactly 0.0.
                if (covb[nVar-1][nVar-1] < EPSILON_LARGE) {
                    covb[nVar-1][nVar-1] = 0.0;
                }
            }
            for (int j=1; j<=nVar; j++) {
                if (j != idep && dimen[j-1] > 0 && dimen[j-1] > nForce) {
                    sweep(j, nVar, covb, ldcvb, 0, tolfct, hotl, swept);
                    if (swept[j-1] == -1.0) {
                        ivarn[j-1] = -1;
                    } else {
                        ++nEntered[0];
                        hist[j-1] = 0.5;
                    }
                }
                if (covb[nVar-1][nVar-1] < EPSILON_LARGE) {
                    covb[nVar-1][nVar-1] = 0.0;
                }
            }
        } else if (method >= 0 && nForce > 0) {    // forward or stepwise regression with forced variables
            // Forward and stepwise start with only the forced levels swept in. Without forced
            // levels they start empty.
            for (int j=1; j<=nVar; j++) {
                if (j != idep && dimen[j-1] > 0 && dimen[j-1] <= nForce) {
                    sweep(j, nVar, covb, ldcvb, 0, tolfct,
                    hotl, swept);
                    if (swept[j-1] == -1.0 && dimen[j-1] > nForce) {
                        ivarn[j-1] = -1;
                    } else if (swept[j-1] == -1.0 && dimen[j-1] <= nForce) {
                        ivarn[j-1] = 1;
                    } else {
                        ++nEntered[0];
                        hist[j-1] = 0.5;
                    }
                }
                if (covb[nVar-1][nVar-1] < EPSILON_LARGE) {
                    covb[nVar-1][nVar-1] = 0.0;
                }
            }
        }
        computeCandidateStats( nVar, maxobs, hist, coef, ldcoef, hotl, covb, ldcvb, idep, nEntered[0], swept);
    }

    /**
     * Takes one step. It first tries to remove a variable (backward or stepwise), then tries to
     * enter one (forward always, stepwise only if nothing was removed in this step). Only
     * variables at the highest level in the model can leave, and only variables at the lowest
     * level outside it can enter, so the hierarchy of levels is kept. iend[0] is set to 1 when
     * nothing changed.
     */
    private void stepVariable(int nVar, int[] dimen, int nForce, int method,
    int maxobs, double pIn, double pOut, double tolfct, double[] hotl,
    double[] hist, int[] iend, double[][] coef, int ldcoef, double[][] covb,
    int ldcvb, double[] swept, int idep, int[] nEntered, int iStp) {
        int imn     = 0;
        int iNot = 1;
        int iOut = 1;
        // isMn ends as the highest level among entered variables; -99 means none are entered.
        int isMn = -99;
        // isMx ends as the lowest level among variables outside the model. It starts 99 above the
        // largest level as a sentinel. Level 0 variables take part in neither.
        int isMx = dimen[BLAS.iimax(nVar, dimen, 0, 1) - 1] + 99;
        for (int i=1; i<=nVar; i++) {
            if (i != idep) {
                if (dimen[i-1] != 0) {
                    if (hist[i-1] > 0.0) {
                        isMn = Math.max(isMn, dimen[i-1]);
                    } else {
                        isMx = Math.min(isMx, dimen[i-1]);
                    }
                }
            }
        }
        // Forward regression (method 1) never removes a variable.
        if (method <= 0 && isMn != -99) {                // backward or stepwise regression
            int idx   = 0;
            int iNotu = 0;
            double btotl  = Double.POSITIVE_INFINITY;
            // Forced levels (<= nForce) are never candidates for removal.
            if (nForce == 0 || isMn > nForce) {
                int i = 0;
                // i counts independent variables only, so coef column i-1 belongs to variable j
                // with the dependent skipped.
                for (int j=1; j<=nVar; j++) {
                    if (j != idep) {
                        ++i;
                        // A NaN p-value keeps the variable out of consideration.
                        if (!Double.isNaN(coef[3][i-1]) && hist[j-1] > 0.0) {
                            // The removal candidate is the variable at level isMn with the
                            // smallest |t|.
                            if (dimen[j-1] == isMn &&
                            Math.abs(coef[2][i-1]) < btotl) {
                                btotl = Math.abs(coef[2][i-1]);
                                idx   = j;
                                iNotu  = i;
                            }
                        }
                    }
                }
                if (idx > 0) {               // Potential variable to remove
                    // It leaves only if its p-value exceeds pOut. hist stores the step as a
                    // negative number.
                    if (coef[3][iNotu-1] > pOut) {
                        sweep(idx, nVar, covb, ldcvb, 0, tolfct, hotl, swept);
                        hist[idx-1] = -iStp;
                        --nEntered[0];
                        // iOut = 0 blocks an entry in the same stepwise step.
                        iNot = 0;
                        iOut = 0;
                    }
                }
            }
        }

        // method == 1 stands apart from the whole conjunction, so forward regression always looks
        // for an entry.
        if (isMx != BLAS.iimax(nVar, dimen, 0, 1) + 99 &&
        method == 0 && iOut != 0 || method == 1) {
            int idx = 0;
            double btotl = -1.0;
            int i = 0;
            for (int j=1; j<=nVar; j++) {
                if (j != idep) {
                    ++i;
                    if (!Double.isNaN(coef[3][i-1]) && hist[j-1] <= 0.0) {
                        // The entry candidate is the variable at level isMx with the largest |t|.
                        if (dimen[j-1] == isMx &&
                        Math.abs(coef[2][i-1]) > btotl) {
                            btotl = Math.abs(coef[2][i-1]);
                            idx   = j;
                            imn = i;
                        }
                    }
                }
            }
            if (idx > 0) {          // add variable if p-value for enter < p-value_in
                // It enters only if its p-value is below pIn. hist stores the positive step
                // number.
                if (coef[3][(imn)-1] < pIn) {
                    sweep(idx, nVar, covb, ldcvb, 0, tolfct, hotl, swept);
                    hist[idx-1] = iStp;
                    ++nEntered[0];
                    iNot = 0;
                }
            }
        }
        // If iNot is still 1 no variable moved and the run ends; statistics are recomputed only
        // after a change.
        if (iNot != 0 ) {
            iend[0] = 1;
        } else {
            iend[0] = 0;
            computeCandidateStats(nVar, maxobs, hist, coef, ldcoef,
            hotl, covb, ldcvb, idep, nEntered[0], swept);
        }
    }

    /**
     * Fills coef for every independent variable. Row 0 holds the coefficient, 1 the standard
     * error, 2 the t statistic, 3 the two-sided p-value and 4 the variance inflation factor. For a
     * variable in the model (hist > 0) these describe its current estimate. For one outside they
     * describe the estimate it would have if it entered next. idx1 is the number of variables in
     * the model.
     */
    private void computeCandidateStats(int nVar, int maxobs, double[] hist,
    double[][] coef, int ldcoef, double[] hotl, double[][] covb, int ldcvb,
    int idep, int idx1, double[] swept ) {
        double sserr[] = new double[1];
        double prob[]  = new double[1];
        // These are the error degrees of freedom of the current model and of the model with one
        // more variable. Example: maxobs 20 and idx1 3 give fdfe 16 and fdfe1 15.
        double fdfe  = (maxobs - idx1) - 1;
        double fdfe1 = (maxobs - idx1) - 2;
        // The swept diagonal of the dependent variable is the residual sum of squares of the
        // current model.
        double sye   = covb[(idep - 1)][(idep - 1)];
        double sye2  = sye;
        int k   = 0;
        // This loop covers variables before the dependent one, where k equals j. The second loop
        // carries k on past idep.
        for (int j=1; j<=idep-1; j++) {
            ++k;
            if (hist[j-1] > 0.0) {
                // For a swept variable the coefficient is read directly. Its VIF is the original
                // variance times its inverse element.
                coef[0][k-1] = covb[(idep - 1)][j-1];
                coef[4][k-1] = hotl[j-1] * covb[(j - 1)][(j - 1)];
            } else if (covb[(j - 1)][(j - 1)] != 0.0) {
                // For an unswept variable the prospective coefficient is its residual covariance
                // with y divided by its residual variance.
                coef[0][k-1] = covb[(idep - 1)][j-1] /covb[(j - 1)][(j - 1)];
                coef[4][k-1] = hotl[j-1] / covb[(j - 1)][(j - 1)];
            } else {
                // A zero diagonal marks a variable refused by the degeneracy test, giving
                // coefficient 0 and an infinite VIF.
                coef[0][k-1] = 0.0;
                coef[4][k-1] = Double.POSITIVE_INFINITY;
            }
            if( hist[j-1] > 0.0) {
                coef[1][k-1] = covb[(j - 1)][(j - 1)] * sye;
                // Non-positive degrees of freedom or a negative product give NaN.
                if (fdfe > 0.0 && coef[1][k-1] >= 0.0) {
                    coef[1][k-1] = Math.sqrt(coef[1][k-1]/fdfe);
                } else {
                    coef[1][k-1] = Double.NaN;
                }
            } else if (hist[j-1] <= 0.0) {
                if (covb[(j - 1)][(j - 1)] != 0.0) {
                    // sye/cjj - b^2, divided by fdfe1, is the squared standard error the
                    // coefficient would have after entering, with one fewer error degree of
                    // freedom.
                    coef[1][k-1] = sye /
                    covb[(j - 1)][(j - 1)] - Math.pow(coef[0][k-1], 2);
                } else {
                    coef[1][k-1] = 0.0;
                }
                if (fdfe1 > 0.0 && coef[1][k-1] >= 0.0) {
                    coef[1][k-1] = Math.sqrt(coef[1][k-1]/fdfe1);
                } else {
                    coef[1][k-1] = Double.NaN;
                }
            }
    //
    //.....Test For Entered Variable
    //
            if (hist[j-1] > 0.0) {
                sserr[0]= coef[2][k-1];
                prob[0] = coef[3][k-1];
                // Entered variables are tested with fdfe and candidates with fdfe1.
                computeTPValue( coef[0][k-1], coef[1][k-1], fdfe, sserr, prob);
                coef[2][k-1]  = sserr[0];
                coef[3][k-1]  = prob[0];
            } else if (hist[j-1] <= 0.0) {
                sserr[0] = coef[2][k-1];
                prob[0]  = coef[3][k-1];
                computeTPValue( coef[0][k-1], coef[1][k-1], fdfe1, sserr, prob);
                coef[2][k-1] = sserr[0];
                coef[3][k-1] = prob[0];
            }
        }
        // This loop covers variables after the dependent one, where k is j-1. The element is read
        // from the lower triangle as covb[j][idep] and multiplied by both sweep indicators.
        for (int j=idep+1; j<=nVar; j++) {
            ++k;
            if (hist[j-1] > 0.0) {
                coef[0][k-1] = covb[(j - 1)][(idep - 1)] * swept[(j - 1)] *
                swept[(idep - 1)];
                coef[4][k-1] = hotl[j-1] * covb[(j - 1)][(j - 1)];
            } else if (covb[(j - 1)][(j - 1)] != 0.0) {
                coef[0][k-1] = covb[(j - 1)][(idep - 1)] * swept[(j - 1)] *
                swept[(idep - 1)] / covb[(j - 1)][(j - 1)];
                coef[4][k-1] = hotl[j-1] / covb[(j - 1)][(j - 1)];
            } else {
                coef[0][k-1] = 0.0;
                coef[4][k-1] = Double.POSITIVE_INFINITY;
            }
            if (hist[j-1] > 0.0) {
                coef[1][k-1] = covb[(j - 1)][(j - 1)] * sye2;
                if (fdfe > 0.0 && coef[1][k-1] >= 0.0) {
                    coef[1][k-1] = Math.sqrt(coef[1][k-1]/fdfe);
                } else {
                    coef[1][k-1] = Double.NaN;
                }

            } else if (hist[j-1] <= 0.0) {
                if (covb[(j - 1)][(j - 1)] != 0.0) {
                    coef[1][k-1] = sye2 /
                    covb[(j - 1)][(j - 1)] - Math.pow(coef[0][k-1], 2);
                } else {
                    coef[1][k-1] = 0.0;
                }
                if (fdfe1 > 0.0 && coef[1][k-1] >= 0.0) {
                    coef[1][k-1] = Math.sqrt(coef[1][k-1]/fdfe1);
                } else {
                    coef[1][k-1] = Double.NaN;
                }
            }
    //
    //.....Test For Entered Variable
    //
            if (hist[j-1] > 0.0) {
                sserr[0] = coef[2][k-1];
                prob[0]  = coef[3][k-1];
                computeTPValue( coef[0][k-1], coef[1][k-1], fdfe, sserr, prob);
                coef[2][k-1] = sserr[0];
                coef[3][k-1] = prob[0];
            } else if (hist[j-1] <= 0.0) {
                sserr[0] = coef[2][k-1];
                prob[0]  = coef[3][k-1];
                computeTPValue( coef[0][k-1], coef[1][k-1], fdfe1, sserr, prob);
                coef[2][k-1] = sserr[0];
                coef[3][k-1] = prob[0];
            }
        }
    }

    /**
     * Sweeps variable k (1-based) into or out of the model in place. Only the lower triangle of
     * cov is read and written (cov[i][j] with i >= j). swept[k-1] = -1 means k is entering and 1
     * means it is leaving. The sign factors in the update let one routine do both, and the last
     * step flips the sign, so sweeping the same k again undoes the first sweep.
     */
    private void sweep(int k, int n, double[][] cov, int ldcov, int key,
    double tol, double[] diagnl, double[] swept ) {
        if (tol < 0.0 || tol > 1.0) {
            System.out.println("Add error message here");

        }
        if (tol > 0.0) {
            for (int i = 1; i <= n; i++) {
                if (diagnl[(i) - 1] < 0.0) {
                    System.out.println("Add error message here");
                }
            }
        }

        for (int i=1; i<=n; i++) {
            double fswept = swept[(i) - 1];
            if (fswept != 1.0 &&  fswept != -1.0) {
                System.out.println("Add error message here");
            }
        }
        double pivot = 0.0;
        double cskk  = cov[(k - 1)][(k - 1)];

        // The degeneracy tests run only when a variable enters; a removal is never refused.
        if (swept[(k) - 1] <= 0.0) {
            //  TESTING FOR DEGENERACY
            if (tol > 0.0) {
               // With tol 0 the pivot stays 0.0, so only a non-positive cskk counts as degenerate.
               pivot  = tol*diagnl[(k) - 1];
            }
            // Entry is refused when the variance k has left is at most tol times its original
            // variance. Example: diagnl = 4.0 and tol = 0.01 give pivot 0.04, so cskk = 0.03 is
            // refused.
            if (cskk <= pivot) {
                // With key 1 the matrix is left untouched. With any other key (callers here pass
                // 0) row and column k are zeroed, so later steps see k as uncorrelated with a zero
                // diagonal.
                if (key == 1) {
                    return;
                }
                for (int i=0; i<k-1; i++) {
                    cov[(k - 1)][i] = 0.0;
                }
                for (int i=k-1; i<n; i++) {
                    cov[i][(k - 1)] = 0.0;
                }
                return;
            } else {
                // check that the variables already swept stay non-degenerate
                for (int j=1; j<=n; j++) {
                    // For each variable j already in the model, 1/(cijj^2/cskk + cov[j][j]) is the
                    // variance j would have left after k enters. If that falls below tol times j's
                    // original variance, entering k is refused the same way.
                    if (swept[(j) - 1] > 0.0) {
                        double cijj;
                        // The lower triangle is addressed with the larger index as the row.
                        if (k <= j) {
                            cijj = cov[(j) - 1][(k) - 1];
                        } else {
                            cijj = cov[(k) - 1][(j) - 1];
                        }
                        if (tol > 0.0) {
                            pivot  = tol*diagnl[(j) - 1];
                        }
                        if (1.0/(cijj*cijj/cskk + cov[(j) - 1][(j) - 1]) < pivot) {
                            if (key == 1) {
                                return;
                            }
                            for (int i=0; i<k-1; i++) {
                                cov[(k - 1)][i] = 0.0;
                            }
                            for (int i=k-1; i<n; i++) {
                                cov[i][(k - 1)] = 0.0;
                            }
                            return;
                        }
                    }
                }
            }
        }
    //     ... *** SWEEP MATRIX OPERATION  *** ...
        double g;
        // When entering, cskk > pivot >= 0 has been checked here, so the reciprocal is finite.
        double dhk  = 1.0/cskk;
        // When k is the last variable there are no rows below it, so only the block above k is
        // updated.
        if( k < n ) {
            for( int i=1; i<=k-1; i++ ) {
                double fe    = -cov[(k - 1)][(i) - 1] * dhk;
                g     = fe * swept[(k) - 1];
                for( int j=i; j<=k-1; j++ ) {
                    cov[(j) - 1][(i) - 1] += swept[(j) - 1] * cov[(k - 1)][(j) - 1] * g;
                }
                for( int j=0; j<n-k; j++ ) {
                    cov[k + j][i - 1] += fe * cov[k + j][k - 1];
                }
            }
            g = -swept[(k) - 1] * dhk;
            for( int i=k+1; i<=n; i++ ) {
                double fe = swept[(i) - 1] * cov[(i) - 1][(k) - 1] * g;
                for( int j=0; j<n-i+1; j++ ) {
                    cov[i - 1 + j][i - 1] += fe * cov[i - 1 + j][k - 1];
                }
            }
            // Column k below the diagonal is scaled by 1/cskk.
            for( int i=0; i<n-k; i++ ) {
                cov[i + k][(k) - 1] *= dhk;
            }
        } else {
            for( int i=1; i<=k-1; i++ ) {
                double fe = -cov[(k - 1)][(i) - 1] * dhk * swept[(k) - 1];
                for( int j=i; j<=k-1; j++ ) {
                    cov[(j) - 1][(i) - 1] += swept[(j) - 1] *
                    cov[(k - 1)][(j) - 1] * fe;
                }
            }
        }
        // Row k left of the diagonal becomes -cov/cskk and the diagonal becomes 1/cskk; with the
        // column scaling above this completes the sweep on pivot k.
        for( int i=0; i<k; i++ ) {
            cov[(k - 1)][i] *= -dhk;
        }
        cov[(k - 1)][(k) - 1] = dhk;
        // -1 becomes 1 on entry and 1 becomes -1 on removal.
        swept[(k) - 1] = -swept[(k) - 1];

    }

    private void computeAnovaTable(
    double dFDF,
    double fSSSTM,
    double dFDFE,
    double fSSSTE,
    double dmean,
    double[] dANOVA )
    {
        double[] cvar = {0.0};
        double[] rquad = {0.0};
        double[] pctssm = {0.0};
        double[] mstotl = {0.0};
        double fdf = dFDF;
        double fdfe = dFDFE;
        double ssstm = fSSSTM;
        double ssste = fSSSTE;
        double value = Double.NaN;
        dANOVA[0] = fdf;
        dANOVA[1] = fdfe;
        dANOVA[2] = fdf + fdfe;
        dANOVA[3] = ssstm;
        dANOVA[4] = ssste;
        dANOVA[5] = ssstm + ssste;

        double[] temp = {dANOVA[6]};
        safeDivide( ssstm, fdf, temp );
        dANOVA[6] = temp[0];

        temp[0] = dANOVA[7];
        safeDivide( ssste, fdfe, temp );
        dANOVA[7] = temp[0];

        temp[0] = dANOVA[8];
        safeDivide( dANOVA[6], dANOVA[7], temp );
        dANOVA[8] = temp[0];
        if( Double.isNaN(dANOVA[8]) ) {
            dANOVA[9] = Double.NaN;
        } else if( dANOVA[8] == Double.POSITIVE_INFINITY ) {
            dANOVA[9] = 1.0;
        } else {
            dANOVA[9] = Cdf.complementaryF (dANOVA[8], fdf, fdfe);
        }

    //
    //.....Compute Percentage Of Total Sum Of Squares Explained By Model
    //
        safeDivide(100.0 * ssstm, dANOVA[5], pctssm);
        dANOVA[10] = pctssm[0];

    //
    //.....Compute Adjusted R-Square (in percent) And C.V.
    //
        safeDivide( dANOVA[5], dANOVA[2], mstotl );
        safeDivide( dANOVA[7], mstotl[0], rquad );

        if( !Double.isNaN(rquad[0]) ) {
            if( rquad[0] > 1.0 ) {
                rquad[0] = 0.0;
            } else {
                rquad[0] = 100.0 * (1.0 - rquad[0]);
            }

        }
        dANOVA[11] = rquad[0];
        if( Double.isNaN(dANOVA[7]) ) {
            dANOVA[12] = value;
            dANOVA[14] = value;
        } else {
            double dsqrt = Math.sqrt(dANOVA[7]);
            dANOVA[12] = dsqrt;
            safeDivide(100.0 * dsqrt, dmean, cvar);
            dANOVA[14] = cvar[0];
        }

    //     Set mean of dependent variable
        dANOVA[13] = dmean;
    }

    /**
     * Divides m1 by m2, guarding against overflow and underflow.
     * @param m1 Value to use as a dividend.
     * @param m2 Value to use as a divisor.
     * @param dout Contains the value of m1/m2
     */
    private void safeDivide(double m1, double m2, double[] dout) {
        final double posInf = Double.POSITIVE_INFINITY;
        final double negInf = Double.NEGATIVE_INFINITY;
        final double nan = Double.NaN;
        final double smallestDouble = 2.225073858507201e-308;

        if (Double.isNaN(m1) || Double.isNaN(m2))
            dout[0] = nan;
        else {
            // Compute m1/m2 with overflow protection.
            double absValue = Math.abs(m2);
            // For |m2| <= 1 the quotient can overflow. If |m1| >= MAX_VALUE*|m2|, the result is an
            // infinity with the sign of the quotient. Example: 1e300/1e-10 gives positive
            // infinity.
            if (absValue <= 1.0) {
                if (Math.abs(m1) < Double.MAX_VALUE * absValue) {
                    dout[0] = (m1) / (m2);
                } else if (m1 == 0.0) {
                    dout[0] = nan;
                } else if (m2 >= 0.0) {
                    if (m1 >= 0.0) dout[0] = posInf;
                    else dout[0] = negInf;
                } else if (m1 >= 0.0) dout[0] = negInf;
                else dout[0] = posInf;
            } else {
                // For |m2| > 1 a quotient below the smallest normal double (Double.MIN_NORMAL) is
                // flushed to 0.0.
                if (Math.abs(m1) >= smallestDouble*absValue) {
                    dout[0] = (m1) / (m2);
                } else {
                    dout[0] = 0.0;
                }
            }

        }
    }

    /*
    Computes the t statistic and its two-sided p-value.
    */
    private void computeTPValue(double a, double stderr, double df, double[] tstat, double[] probT) {
        // t = a/stderr and the two-sided p is 2*P(T > |t|) with df degrees of freedom. A NaN t or
        // df 0 gives a NaN p.
        final double nan = Double.NaN;
        safeDivide( a, stderr, tstat );
        if( !Double.isNaN(tstat[0]) && df != 0) {
            // A positive infinite t gets p 0 without calling the distribution.
            if( Math.abs(tstat[0]) == Double.POSITIVE_INFINITY && tstat[0] > 0.0 ||
            Math.abs(tstat[0]) == -nan && tstat[0] < 0.0 ) {
                probT[0] = 0.0;
            } else {
                probT[0] = 2.0*Cdf.complementaryStudentsT(Math.abs( tstat[0] ), df );
            }
        } else {
            probT[0] = nan;
        }
    }

/**
 * Class CoefficientTTests contains the coefficients of the regression
 * model, their standard errors, t statistics, and the p-value
 * corresponding to the null hypothesis that the coefficient is zero.
 */
    public class CoefficientTTests implements Serializable {
        private static final long serialVersionUID = -8036185823167623551L;
        private double[] coefEst;
        private double[] stderr;
        private double[] tstat;
        private double[] pValue;

        /**
         * Copies the coef rows when built, so later steps do not change this object.
         */
        private CoefficientTTests() {
            coefEst = new double[nVariables];
            stderr  = new double[nVariables];
            tstat   = new double[nVariables];
            pValue  = new double[nVariables];

            for (int i=0; i<nVariables; i++) {
                coefEst[i] = coef[0][i];
                stderr[i]  = coef[1][i];
                tstat[i]   = coef[2][i];
                pValue[i]  = coef[3][i];
            }
        }

      /**
       * Returns estimated coefficient of the requested index.
       * @param index <i>index</i> The coefficient to be tested.
       * @return The coefficient of the regression model.
       */
        public double getCoefficient(int index) {
            // Indices are 0-based over the independent variables in their original order, with the
            // dependent skipped.
            if (index < 0 || index >= nVariables) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                "OutOfRange",
                new Object[]{"index",new Integer(index), new Integer(0),new Integer(nVariables-1)});
            }
            return coefEst[index];
        }
      /**
       * Returns standard error of the requested index.
       * @param index <i>index</i> The coefficient to be tested.
       * @return The standard error of the requested coefficient.
       */
        public double getStandardError(int index) {
            if (index < 0 || index >= nVariables) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                "OutOfRange",
                new Object[]{"index",new Integer(index), new Integer(0),new Integer(nVariables-1)});
            }
            return stderr[index];
        }
      /**
       * Returns the t-statistic of the requested index.
       * @param index <i>index</i> The coefficient to be tested.
       * @return The t-statistic of the requested coefficient.
       */
        public double getTStatistic(int index) {
            if (index < 0 || index >= nVariables) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                "OutOfRange",
                new Object[]{"index",new Integer(index), new Integer(0),new Integer(nVariables-1)});
            }
            return tstat[index];
        }
      /**
       * Returns the significance probability (p-value) of requested index.
       * @param index <i>index</i> The coefficient to be tested.
       * @return The significance probability (p-value) of the requested coefficient.
       */
        public double getPValue(int index) {
            if (index < 0 || index >= nVariables) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                "OutOfRange",
                new Object[]{"index",new Integer(index), new Integer(0),new Integer(nVariables-1)});
            }
            return pValue[index];
        }
    }  // CoefficientTTests

 /**
  * A NoVariablesEnteredException exception is thrown
  * when the data entered was defective resulting in no
  * variables being entered.
  */
    public static class NoVariablesEnteredException extends IMSLException {
        private static final long serialVersionUID = 1278104567386284922L;
        public NoVariablesEnteredException() {
            super("com.telvovio.stat", "StepwiseRegression.NoVariablesEntered", null);
        }
    }

 /**
  * A CyclingIsOccurringException exception is thrown
  * when the routine is attempting to reduce back to a
  * regression model that has already been computed.
  */
    public static class CyclingIsOccurringException extends IMSLException {
        private static final long serialVersionUID = -6294071609821925385L;
        public CyclingIsOccurringException(int ikey) {
            super("com.telvovio.stat", "StepwiseRegression.CyclingIsOccurring.",
            new Object[] {new Integer(ikey)});
        }
    }

}
