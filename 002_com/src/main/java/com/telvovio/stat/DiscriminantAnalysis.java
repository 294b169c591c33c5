package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.IMSLUnexpectedErrorException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

public class DiscriminantAnalysis {
  private static final int check = Messages.check(0);
  private static final long serialVersionUID = 2982545713331629393L;

  private final static double EPSILON_LARGE = 2.2204460492503e-16;

  private int nVar;

  private int nGroups;
 
  private int trainedObs = 0;

  private double[][] x;

  private double[] savePrior;

  /**
   * Per-group weighted sums of the variables. They are divided by the group weight only in
   * scaledXmean.
   */
  private double[][] saveXMean;

  private double[][] scaledXmean;

  /**
   * Covariance factors as accumulated: upper triangles whose diagonal scales are kept in
   * diagScale, not yet divided by degrees of freedom.
   */
  private double[][][] saveCovariance;

  private double[][][] scaledCovariance;

  private double[][] saveCoefficients;

  private double[][] saveClassTable;

  private double[][] saveD2;

  /**
   * Layout: 0 is the pooled degrees of freedom. 1 to 3 are the equal-covariance statistic, its
   * degrees of freedom and its probability. Then come nGroups + 1 log determinants with the pooled
   * one last, nGroups group weight sums, and the total weight.
   */
  private double[] saveStats;

  /**
   * Diagonal scales of the factors, one row per factor in saveCovariance.
   */
  private double[][] diagScale;

  private double[] obs;

  private double[] obsCopy;

  private int saveNRMiss;

  private int[] groupCounts;

  /**
   * These are one-element arrays so that l_d2crm can update them in place. statOffset is where the
   * group weight sums start in saveStats, and nCovGroups is the number of covariance factors.
   */
  private int[] statOffset = {0};

  private int[] callCount = {0};

  private int[] nCovGroups = {0};

  private int[] classMembership;

  private double[][] prob;

  /**
   * quad and linear are always set as opposites.
   */
  private boolean quad = false;

  private boolean linear = true;

  /**
   * pool and pool_group are always set as opposites. pool keeps only the pooled covariance.
   */
  private boolean pool = false;

  private boolean pool_group = true;

  private boolean reclas = true;

  private boolean leaveOutOne = false;

  /**
   * Set until the first update. While it is set, updates reset the accumulators and the covariance
   * computation may still change.
   */
  private boolean firstUpdate = true;

  /**
   * Set when data or priors have changed. The statistics pass (task 3) then runs before results
   * are read.
   */
  private boolean generateStats = true;

  /**
   * Set while no classification has been done since the last update. The class table, membership
   * and probability getters refuse while it is set.
   */
  private boolean classify = true;

  /**
   * Set when scaledXmean and scaledCovariance must be rebuilt by task 5.
   */
  private boolean generateCovariances = true;

  private boolean deleteRows = false;

  private int igrp;

  private int[] varIndices;

  private  int[] ifrq;

  private double[] iwt;

  private int[] grpArray;

  /**
   * These flags tell l_d2crm to read ifrq, iwt and grpArray for the current call only.
   */
  private boolean ifrqArraySupplied = false;

  private boolean iwtArraySupplied = false;

  private boolean grpArraySupplied = false;

  /**
   * −1 when x has no frequency column; iwtIndex likewise uses −1 for no weight column.
   */
  private int ifrqIndex;

  private int iwtIndex;

  /**
   * Use linear discriminant function method.
   */
  public static final int LINEAR = 1;

  /**
   * Use quadratic discriminant function method.
   */
  public static final int QUADRATIC = 2;

  /**
   * Compute a pooled covariance matrix.
   */
  public static final int POOLED = 1;

  /**
   * Compute a separate covariance matrix for each group.
   */
  public static final int POOLED_GROUP = 2;

  /**
   * Use reclassification when classifying
   * observations into groups.
   */
  public static final int RECLASSIFICATION = 1;

  /**
   * Omit the observation being classified when computing its
   * classification.
   */
  public static final int LEAVE_OUT_ONE = 2;

  /**
   * The prior probability of class membership is proportional to the
   * class population size.
   */
  public static final int PRIOR_PROPORTIONAL = 2;

  /**
   * The prior probability of class membership is the same for all
   * classes.
   */
  public static final int PRIOR_EQUAL = 1;

  /**
   * Thrown when an empty group is found in the training data.
   */
  public static class EmptyGroupException extends IMSLException {
    private static final long serialVersionUID = 7014912576719860840L;

    public EmptyGroupException(String message) {
      super(message);
    }

    public EmptyGroupException(String id, Object[] arguments) {
      super("com.telvovio.stat", id, arguments);
    }
  }

  /**
   * Thrown when a group covariance or pooled overall covariance
   * matrix exhibits linear dependence.
   */
  public static class CovarianceSingularException extends IMSLException {
    private static final long serialVersionUID = -7905726011128187706L;

    public CovarianceSingularException(String message) {
      super(message);
    }

    public CovarianceSingularException(String id, Object[] arguments) {
      super("com.telvovio.stat", id, arguments);
    }
  }

  /**
   * Thrown when the sum of the weights (freq*wt) of any group
   * becomes negative.
   */
  public static class SumOfWeightsNegException extends IMSLException {
    private static final long serialVersionUID = -5497503384035651323L;

    public SumOfWeightsNegException(String message) {
      super(message);
    }

    public SumOfWeightsNegException(String id, Object[] arguments) {
      super("com.telvovio.stat", id, arguments);
    }
  }

  /**
   * Constructs a <code>DiscriminantAnalysis</code> object for computing
   * and classifying observations.
   * 
   * @param nVariables an int, p, the number of variables in x.
   * @param nGroups an int, the number of groups.
   */
  public DiscriminantAnalysis(int nVariables, int nGroups) {
    String mNotStrictlyPositive = "NotStrictlyPositive";
    if (nVariables <= 0) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", mNotStrictlyPositive,
          new Object[]{"nVariables", new Integer(nVariables)});
    }
    if (nGroups <= 0) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", mNotStrictlyPositive,
          new Object[]{"nGroups", new Integer(nGroups)});
    }
    nVar = nVariables;
    this.nGroups = nGroups;
    // Initialize saved values
    saveNRMiss = 0;
    // Groups
    groupCounts = new int[nGroups];
    BLAS.set(nGroups, 0, groupCounts, 0);
    // scaledXmean
    scaledXmean = new double[nGroups][nVar];
    // coefficients
    saveCoefficients = new double[nGroups][nVar + 1];
    // class table
    saveClassTable = new double[nGroups][nGroups];
    // Mahalanobis distances
    saveD2 = new double[nGroups][nGroups];
    for (int ii = 0; ii < nGroups; ii++) {
      BLAS.set(nGroups, 0.0, saveD2[ii], 0);
    }
    // statistics
    saveStats = new double[4 + 2 * (nGroups + 1)];
    // Initialize variables
    statOffset[0] = 0;
    callCount[0] = 0;
    nCovGroups[0] = 0;
    ifrqIndex = -1;
    iwtIndex = -1;
    savePrior = new double[this.nGroups];
    for (int ii = 0; ii < this.nGroups; ii++) {
      // Priors default to equal, 1/nGroups each.
      savePrior[ii] = 1.0 / this.nGroups;
    }
  }

  //for computing discriminant function
  /**
   * Updates means and covariance matrices.  The variables in
   * <code>x</code> occur in sequence from columns 0 to 
   * <code>nVariables-1</code>, and a groupID number is contained in
   * column <code>nVariables</code>.  Observations with groupID 
   * outside the range <code>[1,nGroups]</code> are declared 
   * missing observations.  Call 
   * {@link  #update(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x) throws SumOfWeightsNegException {
    update(x, nVar);
  }

  /**
   * Updates means and covariance matrices.  The variables in
   * <code>x</code> occur in sequence starting at column 0, skipping
   * column <code>igrp</code>.  The data contained in <code>x</code> 
   * are assumed to have a groupID number in column <code>igrp</code>.
   * Observations with groupID numbers outside the range 
   * <code>[1,nGroups]</code> are declared missing observations.  
   * Call 
   * {@link  #update(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @param igrp an int, 0 &le; igrp &lt; x[0].length, indicating that x
   *        contains the groupID number in column <code>igrp</code>.
   * @throws SumOfWeightsNegException Thrown when the sum of the weights 
   *        (freq*wt) of any group becomes negative.
   */
  public void update(double[][] x, int igrp) 
      throws SumOfWeightsNegException {
    varIndices = new int[nVar];
    int ii = -1;
    // This maps variable i to column i, skipping the group column. nVar = 3 with igrp = 1 gives
    // columns 0, 2, 3; an igrp at or past nVar gives 0..nVar − 1.
    for (int i = 0; i < nVar; i++) {
      if (i == igrp) {
        ii += 2;
      } else {
        ii += 1;
      }
      varIndices[i] = ii;
    }
    update(x, igrp, varIndices, -1, -1);
  }

  /**
   * Updates means and covariance matrices.  The variables used in
   * computing the discriminate function(s) are given in array 
   * <code>varIndices</code>.  The data contained in <code>x</code> 
   * are assumed to have a groupID number in column <code>igrp</code>.
   * Observations with groupID numbers outside the range 
   * <code>[1,nGroups]</code> are declared missing observations.  
   * Call 
   * {@link  #update(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @param igrp an int, 0 &le; igrp &lt; x[0].length, indicating that x
   *        contains the groupID number in column <code>igrp</code>.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int igrp, int[] varIndices) 
      throws SumOfWeightsNegException {
    update(x, igrp, varIndices, -1, -1);
  }

  /**
   * Updates means and covariance matrices.  The variables in
   * <code>x</code> occur in sequence from columns 0 to 
   * <code>nVariables-1</code>, and a groupID number is contained in
   * column <code>nVariables</code>.  The frequency of an observation 
   * is given in array <code>ifrq</code>.  The weight of an observation 
   * is given in array <code>iwt</code>.  Observations with groupID 
   * numbers outside the range <code>[1,nGroups]</code> are declared 
   * missing observations.  
   *
   * @param x a double matrix containing the training data.
   * @param ifrq a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, double[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    // The cast truncates frequencies toward zero, so 2.9 counts as 2.
    int intFrequencies[] = null;
    if (ifrq!=null) {
      intFrequencies = new int[ifrq.length];
      for (int i=0; i<ifrq.length; i++) {
        intFrequencies[i] = (int)ifrq[i];
      }
    }
    update(x, intFrequencies, iwt);
  }

  private void update(double[][] x, int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    // With frequency and weight arrays the layout is fixed: variables in columns 0..nVar − 1 and
    // the group number in column nVar.
    igrp = nVar;
    varIndices = new int[nVar];
    for (int i = 0; i < nVar; i++) {
      varIndices[i] = i;
    }
    // These flags make l_d2crm read this.ifrq and this.iwt instead of columns of x. They are
    // cleared after the call so that a later call without arrays does not reuse them.
    if (ifrq!=null) {
      ifrqArraySupplied = true;
    }
    if (iwt!=null) {
      iwtArraySupplied = true;
    }
    update(x, igrp, varIndices, ifrq, iwt);
    ifrqArraySupplied = false;
    iwtArraySupplied = false;
  }

  /**
   * Updates means and covariance matrices.  The column numbers
   * <code>ifrqIndex</code> and <code>iwtIndex</code> indicate where the
   * frequency or weight are located in <code>x</code>.  
   *
   * @param x a double matrix containing the training data.
   * @param igrp an int, 0 &le; igrp &lt; x[0].length, indicating that x
   *        contains the groupID number in column <code>igrp</code>.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrqIndex an int, 0 &le; ifrqIndex &lt; x[0].length,
   *        indicating that x contains frequency counts in column
   *        <code>ifrqIndex</code>; 
   *        the frequency counts must be greater than or equal 
   *        to zero;  ifrqIndex must not equal
   *        igrp.  Set ifrqIndex to -1 when
   *        frequency counts are not in x.
   * @param iwtIndex an int, 0 &le; iwtIndex &lt; x[0].length,
   *        indicating that x contains values for the observation
   *        weights in column <code>iwtIndex</code>; 
   *        iwtIndex must not equal igrp;  iwtIndex 
   *        must not equal ifrqIndex.  Set iwtIndex to -1 when
   *        weights are NOT in x.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int igrp, int[] varIndices, 
                     int ifrqIndex, int iwtIndex) 
      throws SumOfWeightsNegException {
    //checks
    String mBadXColumnDimension1 = "DiscriminantAnalysis.BadXColumnDimension1";
    String mBadXColumnDimension2 = "DiscriminantAnalysis.BadXColumnDimension2";
    String mBadXColumnDimension3 = "DiscriminantAnalysis.BadXColumnDimension3";
    String mBadXColumnDimension4 = "DiscriminantAnalysis.BadXColumnDimension4";
    Matrix.checkMatrix(x);
    // keep the rows of x for later computations
    this.x = new double[x.length][x[0].length];
    // Only row references are copied, so this.x shares its rows with the caller's x. Statistics
    // passes run with zero rows, so afterwards only its width is used, in the column check of
    // classify.
    System.arraycopy(x, 0, this.x, 0, x.length);
    if (x[0].length < 2) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", mBadXColumnDimension1,
          new Object[]{"x[0].length", new Integer(x[0].length), "x", new Integer(2)});
    }
    // Minimum widths are nVar + 1 columns for the variables and the group, plus one more for each
    // of a frequency column and a weight column. With a separate group array, no group column is
    // needed.
    if (ifrqIndex == -1 && iwtIndex == -1) {
      if (x[0].length < nVar + 1 && !grpArraySupplied) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", mBadXColumnDimension2,
            new Object[]{"x[0].length", new Integer(x[0].length), "x", new Integer(nVar + 1), new Integer(nVar)});
      }
    }
    if (ifrqIndex > -1 && iwtIndex > -1) {
      if (x[0].length < nVar + 3) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", mBadXColumnDimension3,
            new Object[]{"x[0].length", new Integer(x[0].length), "x", new Integer(nVar + 3), new Integer(nVar)});
      }
    }
    if (ifrqIndex > -1 || iwtIndex > -1) {
      if (x[0].length < nVar + 2) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", mBadXColumnDimension4,
            new Object[]{"x[0].length", new Integer(x[0].length), "x", new Integer(nVar + 2), new Integer(nVar)});
      }
    }
    if ((nVar > x[0].length - 1 && !grpArraySupplied) 
        || (grpArraySupplied && nVar > x[0].length)) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"nVariables", new Integer(nVar), new Integer(1), new Integer(x[0].length)});
    }
    if (!grpArraySupplied && (igrp < 0 || igrp > x[0].length)) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"groupIndex", new Integer(igrp), new Integer(0), new Integer(x[0].length - 1)});
    }
    if (ifrqIndex < -1 || ifrqIndex > x[0].length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"frequencyIndex", new Integer(ifrqIndex), new Integer(-1), new Integer(x[0].length - 1)});
    }
    if (iwtIndex < -1 || iwtIndex > x[0].length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"weightIndex", new Integer(iwtIndex), new Integer(-1), new Integer(x[0].length - 1)});
    }
    // The group, frequency and weight columns must all differ from one another.
    if (!grpArraySupplied && igrp == ifrqIndex) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
          new Object[]{"groupIndex", "frequencyIndex"});
    }
    if (!grpArraySupplied && igrp == iwtIndex) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
          new Object[]{"groupIndex", "weightIndex"});
    }
    if (ifrqIndex == iwtIndex && iwtIndex != -1) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
          new Object[]{"frequencyIndex", "weightIndex"});
    }
    if (varIndices.length != nVar) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"varIndex", new Integer(varIndices.length), new Integer(nVar)});
    }
    // Each variable column must lie inside x and differ from the group, frequency and weight
    // columns and from every other variable column.
    for (int i = 0; i < nVar; i++) {
      if (varIndices[i] < 0 || varIndices[i] == igrp  || 
          varIndices[i] > x[0].length - 1) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRangeAndNotEqual",
            new Object[]{"varIndex[" + i + "]", new Integer(varIndices[i]), 
              new Integer(0), new Integer(x[0].length), new Integer(igrp)});
      }
      if (ifrqIndex != -1) {
        if (varIndices[i] == ifrqIndex) {
          Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRangeAndNotEqual",
              new Object[]{"varIndex[" + i + "]", new Integer(varIndices[i]), 
                new Integer(0), new Integer(x[0].length), new Integer(ifrqIndex)});
        }
      }
      if (iwtIndex != -1) {
        if (varIndices[i] == iwtIndex) {
          Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRangeAndNotEqual",
              new Object[]{"varIndex[" + i + "]", new Integer(varIndices[i]), 
                new Integer(0), new Integer(x[0].length), new Integer(iwtIndex)});
        }
      }
      for (int j = i + 1; j < nVar; j++) {
        if (varIndices[i] == varIndices[j]) {
          Messages.throwIllegalArgumentException("com.telvovio.stat", "UniqueArray",
              new Object[]{"varIndex", new Integer(i), new Integer(varIndices[i]), 
                new Integer(j), new Integer(varIndices[j])});
        }
      }
    }
    // end of checks
    this.igrp = igrp;
    this.ifrqIndex = ifrqIndex;
    this.iwtIndex = iwtIndex;
    if (this.varIndices == null) {
      this.varIndices = new int[nVar];
    }
    System.arraycopy(varIndices, 0, this.varIndices, 0, nVar);
    try {
      // The first update resets all accumulators (task 1). Later ones add to them (task 2), or
      // remove rows when deleteRows is set.
      if (firstUpdate) {
        dscrm_driver(1, x.length, nVar, x, nGroups);
        firstUpdate = false;
      } else {
        generateStats = true;
        dscrm_driver(2, x.length, nVar, x, nGroups);
      }
    } catch (EmptyGroupException e) {
      throw new IMSLUnexpectedErrorException();
    } catch (CovarianceSingularException e) {
      throw new IMSLUnexpectedErrorException();
    }
    // New data invalidates everything derived from it: statistics, scaled means and covariances,
    // and classification results.
    generateStats = true;
    generateCovariances = true;
    classify = true;
    // trainedObs counts rows, not frequencies or weights, and includes rows later found to be
    // missing. downdate refuses to run while it is zero.
    if (deleteRows) {
      trainedObs -= x.length;
    } else {
      trainedObs += x.length;
    }
    // The per-call array flags are cleared here so that they apply to this call only.
    iwtArraySupplied = false;
    ifrqArraySupplied = false;
    grpArraySupplied = false;
  }

  /**
   * Updates means and covariance matrices.  The variables in
   * <code>x</code> occur in sequence starting at column 0, skipping
   * column <code>igrp</code>, and a groupID number is contained in
   * column <code>igrp</code>.  The frequency of an observation 
   * is given in array <code>ifrq</code>.  The weight of an observation 
   * is given in array <code>iwt</code>.  Observations with groupID 
   * numbers outside the range <code>[1,nGroups]</code> are declared 
   * missing observations.  
   *
   * @param x a double matrix containing the training data.
   * @param igrp an int, 0 &le; igrp &lt; x[0].length, indicating that x
   *        contains the groupID number in column <code>igrp</code>.
   * @param ifrq a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int igrp, double[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    int intFrequencies[] = null;
    if (ifrq!=null) {
      intFrequencies = new int[ifrq.length];
      for (int i=0; i<ifrq.length; i++) {
        intFrequencies[i] = (int)ifrq[i];
      }
      ifrqArraySupplied = true;
    }
    varIndices = new int[nVar];
    int ii = -1;
    for (int i = 0; i < nVar; i++) {
      if (i == igrp) {
        ii += 2;
      } else {
        ii += 1;
      }
      varIndices[i] = ii;
    }
    if (iwt!=null) {
      iwtArraySupplied = true;
    }
    update(x, igrp, varIndices, intFrequencies, iwt);
    iwtArraySupplied = false;
    ifrqArraySupplied = false;
  }

  /**
   * Updates means and covariance matrices.  The variables used in
   * computing the discriminate functions are given in array 
   * <code>varIndices</code>, and a groupID number is contained in
   * column <code>nVariables</code>.  The frequency of an observation 
   * is given in array <code>ifrq</code>.  The weight of an observation 
   * is given in array <code>iwt</code>.  Observations with groupID 
   * numbers outside the range <code>[1,nGroups]</code> are declared 
   * missing observations.  
   *
   * @param x a double matrix containing the training data.
   * @param varIndices an array of indices having length equal to
   *        the number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int[] varIndices, double[] ifrq,
                     double[] iwt) 
      throws SumOfWeightsNegException {
    int intFrequencies[] = null;
    if (ifrq!=null) {
      intFrequencies = new int[ifrq.length];
      for (int i=0; i<ifrq.length; i++) {
        intFrequencies[i] = (int)ifrq[i];
      }
    }
    update(x, nVar, varIndices, intFrequencies, iwt);
  }

  private void update(double[][] x, int igrp, int[] varIndices, int[] ifrq,
                      double[] iwt) 
      throws SumOfWeightsNegException {
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        int m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Integer(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    update(x, igrp, varIndices, -1, -1);
    ifrqArraySupplied = false;
    iwtArraySupplied = false;
  }

  /**
   * Updates means and covariance matrices.  The variables used in
   * computing the discriminate functions are given in array 
   * <code>varIndices</code>.  The frequency of an observation 
   * is given in array <code>ifrq</code>.  The weight of an observation 
   * is given in array <code>iwt</code>.  Observations with groupID 
   * numbers outside the range <code>[1,nGroups]</code> are declared 
   * missing observations.  
   *
   * @param x a double matrix containing the training data.
   * @param igrp an int, 0 &le; igrp &lt; x[0].length, indicating that x
   *        contains the groupID number in column <code>igrp</code>.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int igrp, int[] varIndices, 
                     double[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    int intFrequencies[] = null;
    if (ifrq!=null) {
      intFrequencies = new int[ifrq.length];
      for (int i=0; i<ifrq.length; i++) {
        intFrequencies[i] = (int)ifrq[i];
      }
    }
    update(x, igrp, varIndices, intFrequencies, iwt);
  }

  /**
   * Updates means and covariance matrices.  The training data
   * contained in <code>x</code> are assumed to have a groupID number
   * in array <code>grp</code> of the same length as the number of rows
   * of <code>x</code>.  The data contained in <code>x</code> 
   * occur in sequence from columns 0 to 
   * <code>nVariables-1</code>.  An array no longer than
   * <code>nVariables</code> is taken as the variable indices, with the
   * groupID number in column <code>nVariables</code>.  Observations
   * with groupID numbers outside the range <code>[1,nGroups]</code>
   * are declared missing observations.  Call 
   * {@link  #update(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int[] grp) 
      throws SumOfWeightsNegException {
    // An array no longer than nVariables is read as variable indices, with the group number in
    // column nVariables. Only a longer array is taken as one group number per row, so a group
    // array for x with nVariables rows or fewer goes down the first path.
    if (grp.length <= nVar) {
      update(x, nVar, grp, -1, -1);
    } else {
      // CHKARR on grp
      if (grp.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
      }
      varIndices = new int[nVar];
      for (int i = 0; i < nVar; i++) {
        varIndices[i] = i;
      }
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
      update(x, grp, varIndices, (int[]) null, (double[]) null);
      grpArraySupplied = false;
    }
  }

  /**
   * Updates means and covariance matrices.  The variables in 
   * <code>x</code> occur in sequence from columns 0 to
   * <code>nVariables-1</code>, and a groupID number is contained in
   * array <code>grp</code>.  The observations are weighted by
   * array <code>iwt</code>.  The frequency of an observation is given in
   * array <code>ifrq</code>.  Observations with groupID numbers 
   * outside the range <code>[1,nGroups]</code> are 
   * declared missing observations.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the number of rows of
   *        <code>x</code> indicating the weight of each observation.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void update(double[][] x, int[] grp, 
                     int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    varIndices = new int[nVar];
    for (int i = 0; i < nVar; i++) {
      varIndices[i] = i;
    }
    update(x, grp, varIndices, ifrq, iwt);
  }

  /**
   * Updates means and covariance matrices.  The variables used in
   * computing the discriminate functions are given in array
   * <code>varIndices</code>.  The training data contained in
   * <code>x</code> are assumed to have a groupID number in array
   * <code>grp</code> of the same length as the number of rows of
   * <code>x</code>.  Observations with groupID numbers
   * outside the range <code>[1,nGroups]</code> are declared missing
   * observations.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @throws SumOfWeightsNegException Thrown when the sum of the weights 
   *         (freq*wt) of any group becomes negative.
   */
  public void update(double[][] x, int[] grp, int[] varIndices)
      throws SumOfWeightsNegException {
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
    }
    grpArray = new int[grp.length];
    System.arraycopy(grp, 0, grpArray, 0, grp.length);
    grpArraySupplied = true;
    // A group index of −1 means the groups come from grpArray. The column checks that involve a
    // group column then never match.
    update(x, -1, varIndices, -1, -1);
    grpArraySupplied = false;
  }

  /**
   * Updates means and covariance matrices.  The variables used in
   * computing the discriminate functions are given in array
   * <code>varIndices</code>.  The training data contained in
   * <code>x</code> are assumed to have a groupID number in array
   * <code>grp</code> of the same length as the number of rows of
   * <code>x</code>.  The frequency of an observation is given in array
   * <code>ifrq</code>.  The weight of an observation is given in array
   * <code>iwt</code>.  Observations with groupID numbers outside the
   * range <code>[1,nGroups]</code> are declared missing observations.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the number of rows of
   *        <code>x</code> indicating the weight of each observation.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights
   *          (freq*wt) of any group becomes negative.
   */
  public void update(double[][] x, int[] grp,
                     int[] varIndices, int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    // CHKARR
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
    }
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        double m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Double(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    if (grp != null) {
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
    }
    update(x, -1, varIndices, -1, -1);
    grpArraySupplied = false;
    ifrqArraySupplied = false;
    iwtArraySupplied = false;
  }

  /**
   * Removes observations from the means and covariance matrices.  The
   * variables in <code>x</code> occur in sequence from columns 0 to 
   * <code>nVariables-1</code>, and a groupID number is contained in
   * array <code>grp</code>.  Observations with groupID numbers 
   * outside the range <code>[1,nGroups]</code> are 
   * declared missing observations.  Call 
   * {@link  #downdate(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void downdate(double[][] x, int[] grp) 
      throws SumOfWeightsNegException {
    //CHKARR
    if (firstUpdate || trainedObs == 0) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.NoData", null);
    }
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", 
          new Integer(grp.length), new Integer(x.length)});
    }
    if (grp != null) {
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
    }
    int[] varIndices = new int[nVar];
    for (int i = 0; i < nVar; i++) {
      varIndices[i] = i;
    }
    // deleteRows makes dscrm_driver pass a negative row count, so update subtracts these rows. The
    // flag is set only around this call.
    deleteRows = true;
    update(x, -1, varIndices, -1, -1);
    deleteRows = false;
    grpArraySupplied = false;
  }

  /**
   * Removes observations from the means and covariance matrices.  The
   * variables used in computing the discriminate functions are given
   * in array <code>varIndices</code>.  Observations with groupID numbers 
   * outside the range <code>[1,nGroups]</code> are 
   * declared missing observations.  A groupID number array 
   * <code>grp</code> must be supplied as part of the argument list.
   * Call 
   * {@link  #downdate(double[][],int[],int[],double[]) } 
   * instead of this method if weights are used.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void downdate(double[][] x, int[] grp, int[] varIndices) 
      throws SumOfWeightsNegException {
    //CHKARR the grp array
    if (firstUpdate || trainedObs == 0) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.NoData", null);
    }
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
    }
    if (grp != null) {
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
    }
    deleteRows = true;
    update(x, -1, varIndices, -1, -1);
    deleteRows = false;
    grpArraySupplied = false;
  }

  /**
   * Removes observations from the means and covariance matrices.  The
   * variables in <code>x</code> occur in sequence from columns 0 to
   * <code>nVariables-1</code>, and a groupID number is contained in
   * array <code>grp</code>, which must be provided when using this method.
   * Observations with groupID numbers  outside the range 
   * <code>[1,nGroups]</code> 
   * are declared missing observations.  The frequency
   * of an observation is given in array <code>ifrq</code>.  The
   * weight of an observation is given in array <code>iwt</code>.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void downdate(double[][] x, int[] grp, 
                       int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    //CHKARR ifrq, iwt
    if (firstUpdate || trainedObs == 0) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.NoData", null);
    }
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        int m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Integer(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    int[] varIndices = new int[nVar];
    for (int i = 0; i < nVar; i++) {
      varIndices[i] = i;
    }
    deleteRows = true;
    update(x, grp, varIndices, ifrq, iwt);
    deleteRows = false;
    iwtArraySupplied = false;
    ifrqArraySupplied = false;
  }

  /**
   * Removes observations from the means and covariance matrices.  The
   * variables used in computing the discriminate functions are given
   * in array <code>varIndices</code>, and a groupID number is contained in
   * array <code>grp</code>, which must be provided when using this method.
   * Observations with groupID numbers outside the range 
   * <code>[1,nGroups]</code> are declared missing observations.  
   * The frequency
   * of an observation is given in array <code>ifrq</code>.  The
   * weight of an observation is given in array <code>iwt</code>.
   *
   * @param x a double matrix containing the training data.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param varIndices an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   */
  public void downdate(double[][] x, int[] grp,
                       int[] varIndices, 
                       int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException {
    //CHKARR grp, ifrq, iwt
    if (firstUpdate || trainedObs == 0) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.NoData", null);
    }
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
    }
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        int m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Double(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    if (grp != null) {
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
    }
    deleteRows = true;
    update(x, -1, varIndices, -1, -1);
    deleteRows = false;
    grpArraySupplied = false;
    iwtArraySupplied = false;
    ifrqArraySupplied = false;
  }

  /**
   * Classify the observations in array <code>x</code> using the
   * discriminant functions.  The variables occur in sequence from
   * columns 0 to <code>nVariables-1</code>.
   *
   * @param x a double matrix containing the data to be classified.
   * Size information for <code>x</code> is discovered at the time of
   * the call to the <code>classify</code> method.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   * singular.
   */
  public void classify(double[][] x) throws SumOfWeightsNegException, 
      EmptyGroupException, CovarianceSingularException {
    // Leave-out-one needs each row's known group, so the overloads without a group array are
    // refused in that mode.
    if (leaveOutOne) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.GroupVariableRequired",null);
    }
    // x may be wider than nVariables; only its first nVariables columns are used.
    if (x[0].length >= nVar) {
      varIndices = new int[nVar];
      for (int i = 0; i < nVar; i++) {
        varIndices[i] = i;
      }
      classify(x, varIndices, (int[]) null, (double[]) null);
    } else {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "DiscriminantAnalysis.BadXColumnDimension0",
          new Object[]{"x[0].length", new Integer(x[0].length), "x", new Integer(nVar)});
    }
  }

  /**
   * Classify the observations in array <code>x</code> using the
   * discriminant functions.
   *
   * @param x a double matrix containing the data to be classified.
   * @param varIndex an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).  
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   * singular.
   */
  public void classify(double[][] x, int[] varIndex) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    if (leaveOutOne) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.GroupVariableRequired",null);
    }
    classify(x, varIndex, (int[]) null, (double[]) null);
  }

  private void classify(double[][] x, int igrp, int[] varIndices, int ifrqIndex, 
                        int iwtIndex) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    // checks
    if (igrp < -1 || igrp > x[0].length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"groupIndex", new Integer(igrp), new Integer(-1), new Integer(x[0].length - 1)});
    }
    if (ifrqIndex < -1 || ifrqIndex > x[0].length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"frequencyIndex", new Integer(ifrqIndex), new Integer(-1), new Integer(x[0].length - 1)});
    }
    if (iwtIndex < -1 || iwtIndex > x[0].length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
          new Object[]{"weightIndex", new Integer(iwtIndex), new Integer(-1), new Integer(x[0].length - 1)});
    }
    if (ifrqIndex == iwtIndex && iwtIndex != -1) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
          new Object[]{"frequencyIndex", "weightIndex"});
    }
    if (varIndices.length != nVar) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"varIndex", new Integer(varIndices.length), new Integer(nVar)});
    }
    // the column range is checked against the data being classified
    for (int i = 0; i < nVar; i++) {
      if (varIndices[i] < 0 || varIndices[i] == ifrqIndex || varIndices[i] > x[0].length - 1) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRangeAndNotEqual",
            new Object[]{"varIndex[" + i + "]", new Integer(varIndices[i]), 
              new Integer(0), new Integer(x[0].length), new Integer(ifrqIndex)});
      }
      if (varIndices[i] < 0 || varIndices[i] == iwtIndex || varIndices[i] > x[0].length - 1) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRangeAndNotEqual",
            new Object[]{"varIndex[" + i + "]", new Integer(varIndices[i]), 
              new Integer(0), new Integer(x[0].length), new Integer(iwtIndex)});
      }
      for (int j = i + 1; j < nVar; j++) {
        if (varIndices[i] == varIndices[j]) {
          Messages.throwIllegalArgumentException("com.telvovio.stat", "UniqueArray",
              new Object[]{"varIndex", new Integer(i), new Integer(varIndices[i]), 
                new Integer(j), new Integer(varIndices[j])});
        }
      }
    }
    // end of checks
    if (this.varIndices == null) {
      this.varIndices = new int[nVar];
    }
    System.arraycopy(varIndices, 0, this.varIndices, 0, nVar);
    this.igrp = igrp;
    this.ifrqIndex = ifrqIndex;
    this.iwtIndex = iwtIndex;
    if (this.varIndices == null) {
      this.varIndices = new int[nVar];
    }
    System.arraycopy(varIndices, 0, this.varIndices, 0, nVar);
    Matrix.checkMatrix(x);
    // keep the rows of x for later computations
    this.x = new double[x.length][x[0].length];
    System.arraycopy(x, 0, this.x, 0, x.length);
    // If data or priors changed since the last pass, the statistics are recomputed with zero rows.
    // Classification then uses the current coefficients, determinants and factors.
    if (generateStats) {
      dscrm_driver(3, 0, nVar, this.x, nGroups);
      generateStats = false;
    }
    dscrm_driver(4, x.length, nVar, x, nGroups);
    // Clearing classify makes the class table, membership and probabilities available to their
    // getters.
    classify = false;
    generateCovariances = true;
  }

  /**
   * Classify the observations in array <code>x</code> using the
   * discriminant functions.  The variables occur in sequence from
   * columns 0 to <code>nVariables-1</code>.
   *
   * @param x a double matrix containing the data to be classified.
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   * singular.
   */
  public void classify(double[][] x, int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    if (leaveOutOne) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.GroupVariableRequired",null);
    }
    varIndices = new int[nVar];
    for (int i = 0; i < nVar; i++) {
      varIndices[i] = i;
    }
    classify(x, varIndices, ifrq, iwt);
  }

  /**
   * Classify the observations in array <code>x</code> using the
   * discriminant functions.
   *
   * @param x a double matrix containing the data to be classified.
   * @param varIndex an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   * singular.
   */
  public void classify(double[][] x, int[] varIndex, 
                       int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    if (leaveOutOne) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.GroupVariableRequired",null);
    }
    classify(x, -1, varIndex, ifrq, iwt);
  }

  private void classify(double[][] x, int igrp, int[] varIndices, int[] ifrq,
                        double[] iwt) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        int m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Integer(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    classify(x, igrp, varIndices, -1, -1);
    ifrqArraySupplied = false;
    iwtArraySupplied = false;
  }

  /**
   * Classify the observations in array <code>x</code> using the
   * discriminant functions.
   *
   * @param x a double matrix containing the data to be classified.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.  
   * @param varIndex an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @throws  SumOfWeightsNegException Thrown when the sum of the weights 
   *          (freq*wt) of any group becomes negative
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   * singular.
   */
  public void classify(double[][] x, int[] grp, int[] varIndex)
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    classify(x, grp, varIndex, (int[]) null, (double[]) null);
  }

  /**
   * Classify the observations in array <code>x</code>, whose known
   * group numbers are given in array <code>grp</code>.
   *
   * @param x a double matrix containing the data to be classified.
   * @param grp an integer array of length equal to the number of rows of
   *        <code>x</code> indicating the group number of each
   *        observation.
   * @param varIndex an array of indices having length equal to the 
   *        number of variables indicating which columns of
   *        <code>x</code> are used to compute the discriminate 
   *        function(s).
   * @param ifrq an integer array of length equal to the 
   *        number of rows of <code>x</code> indicating the frequency of
   *        each observation.  If ifrq is null, then the frequencies 
   *        of all observations are equal to 1.0.
   * @param iwt a double array of length equal to the 
   *        number of rows of <code>x</code> indicating the weight of
   *        each observation.  If iwt is null, then the weights 
   *        of all observations are equal to 1.0.
   * @throws SumOfWeightsNegException Thrown when the sum of the weights
   *         (freq*wt) of any group becomes negative.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *     singular.
   */
  public void classify(double[][] x, int[] grp, 
                       int[] varIndex, int[] ifrq, double[] iwt) 
      throws SumOfWeightsNegException, EmptyGroupException, 
          CovarianceSingularException {
    // Checks
    if (ifrq != null) {
      if (ifrq.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"frequencies", new Integer(ifrq.length), new Integer(x.length)});
      }
      if (Summary.minimum(ifrq) < 0) {
        int m = Summary.minimum(ifrq);
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"frequencies", new Integer(m)});
      }
      this.ifrq = new int[ifrq.length];
      System.arraycopy(ifrq, 0, this.ifrq, 0, ifrq.length);
      ifrqArraySupplied = true;
    }
    if (iwt != null) {
      if (iwt.length < x.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
            new Object[]{"weights", new Integer(iwt.length), new Integer(x.length)});
      }
      if (Summary.minimum(iwt) < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
            new Object[]{"weights", new Double(Summary.minimum(iwt))});
      }
      this.iwt = new double[iwt.length];
      System.arraycopy(iwt, 0, this.iwt, 0, iwt.length);
      iwtArraySupplied = true;
    }
    if (grp.length < x.length) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"group", new Integer(grp.length), new Integer(x.length)});
    }
    // Group numbers must lie in 0..nGroups. A 0 marks a row of unknown group, which is classified
    // and then tallied on the diagonal of the class table.
    if (Summary.minimum(grp) < 0) {
      int m = Summary.minimum(grp);
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"An element in group", new Integer(m), 
            new Integer(0), new Integer(nGroups)});
    }
    if (Summary.maximum(grp) > nGroups) {
      int m = Summary.maximum(grp);
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"An element in group", new Integer(m), 
            new Integer(0), new Integer(nGroups)});
    }
    if (grp != null) {
      grpArray = new int[grp.length];
      System.arraycopy(grp, 0, grpArray, 0, grp.length);
      grpArraySupplied = true;
    }
    classify(x, -1, varIndex, -1, -1);
    iwtArraySupplied = false;
    ifrqArraySupplied = false;
    grpArraySupplied = false;
  }

  /**
   * Sets up the work arrays and the 1-based column numbers and calls
   * l_d2crm.  igoto is 1 for the first update, 2 for later updates,
   * 3 for the statistics, 4 for classification and 5 for the scaled
   * means and covariances.
   */
  private void dscrm_driver(int igoto, int nobsx, int nvarx, double[][] xx,
                            int ngrx) throws SumOfWeightsNegException,
      EmptyGroupException, CovarianceSingularException {
    // a negative count removes the observations
    int nobs = deleteRows ? -nobsx : nobsx;
    int[] ivar = null;
    int useIvar = 0;
    int[] igrpCol = new int[1];
    int[] iwtCol = new int[1];
    int[] ifrqCol = new int[1];
    int option = 0;
    this.nGroups = ngrx;
    this.nVar = nvarx;
    int[] ind = new int[nvarx];
    if (useIvar == 1) {
      iwtCol[0] = iwtIndex + 1;
      ifrqCol[0] = ifrqIndex + 1;
      igrpCol[0] = igrp + 1;
      for (int k = 0; k < nvarx; k++) {
        ind[k] = ivar[k] + 1;
      }
    } else {
      // Column numbers are passed 1-based so that an absent column (index −1) becomes 0. l_d2crm
      // tests for an absent column with > 0.
      iwtCol[0] = iwtIndex + 1;
      ifrqCol[0] = ifrqIndex + 1;
      igrpCol[0] = igrp + 1;
      for (int k = 0; k < nvarx; k++) {
        ind[k] = varIndices[k] + 1;
      }
    }
    // Storage for sums and factors is allocated only on the first update, which fixes the
    // covariance layout from then on. setCovarianceComputation refuses a change after that point.
    if (igoto == 0 || igoto == 1) {
      saveXMean = new double[ngrx][nvarx];
      int nCov;
      // A single pooled factor is enough only for the linear method with pooled covariance.
      // Otherwise there is one factor per group plus the pooled one at index ngrx.
      if (linear && pool) {
        nCov = 1;
      } else {
        nCov = ngrx + 1;
      }
      saveCovariance = new double[nCov][nvarx][nvarx];
      scaledCovariance = new double[nCov][nvarx][nvarx];
      // scale needs one row per factor, matching nCov above.
      if (pool_group) {
        diagScale = new double[ngrx + 1][nvarx];
      } else {
        diagScale = new double[1][nvarx];
      }
      obs = new double[nvarx];
      obsCopy = new double[nvarx];
    }
    // Both updates and classification replace the membership and probability arrays, so the next
    // update drops the results of an earlier classify. With no rows, 1-element placeholders keep
    // the arrays non-empty.
    if (igoto < 3 || igoto == 4) {
      classMembership = new int[nobsx == 0 ? 1 : nobsx];
      if (nobsx * ngrx == 0) {
        prob = new double[1][1];
      } else {
        prob = new double[nobsx][ngrx];
      }
    }
    int lds = nvarx;
    if (igoto == 5) {
      // scale a copy so that the accumulated factors stay intact
      for (int k = 0; k < saveCovariance.length; k++) {
        for (int j = 0; j < nvarx; j++) {
          System.arraycopy(saveCovariance[k][j], 0, scaledCovariance[k][j], 0, nvarx);
        }
      }
      l_d2crm(igoto, nobs, nvarx, xx, ind, ifrqCol, iwtCol, igrpCol, this.nGroups, option,
          savePrior, groupCounts, saveXMean, scaledCovariance, lds, saveCoefficients,
          classMembership, prob, saveClassTable, saveD2, saveStats, diagScale, obs, obsCopy);
    } else {
      l_d2crm(igoto, nobs, nvarx, xx, ind, ifrqCol, iwtCol, igrpCol, this.nGroups, option,
          savePrior, groupCounts, saveXMean, saveCovariance, lds, saveCoefficients,
          classMembership, prob, saveClassTable, saveD2, saveStats, diagScale, obs, obsCopy);
    }
  }

  /**
   * Accumulates the group sums and the factored covariance matrices
   * (tasks 1 to 3, task 1 first resets them), computes the statistics,
   * Mahalanobis distances and discriminant coefficients (task 3),
   * classifies observations (task 4) and scales the means and
   * covariance matrices (task 5).  Task 0 does all of these.
   */
  private void l_d2crm(int task, int nObs, int nVar, double[][] x, int[] ind,
                       int[] ifrqCol, int[] iwtCol, int[] igrpCol, int nGroup,
                       int option, double[] prior, int[] ni, double[][] xmean,
                       double[][][] r, int lds, double[][] coef, int[] iclass,
                       double[][] cprob, double[][] classTable, double[][] d2,
                       double[] stat, double[][] scale, double[] work,
                       double[] work2)
      throws SumOfWeightsNegException, EmptyGroupException,
          CovarianceSingularException {
    int nanRow = 0;
    double c = 0.0;
    double rat = 0.0;
    double freq = 0.0;
    double t = 0.0;
    double s = 0.0;
    double wt = 0.0;
    double[] rotParam = new double[5];
    // Tasks 0 and 1 reset all accumulators. Only the first update starts from zero; later updates
    // add to or remove from what is already there.
    if (task <= 1) {
      if (pool_group) {
        nCovGroups[0] = nGroup + 1;
      } else {
        nCovGroups[0] = 1;
      }
      // statOffset is where the per-group weight sums start in stat. The entries before it start
      // as NaN, so any statistic a configuration never computes stays NaN.
      statOffset[0] = nGroup + 5;
      callCount[0] = 0;
      saveNRMiss = 0;
      BLAS.set(statOffset[0], Double.NaN, stat, 0);
      BLAS.set(nGroup, 0.0, stat, statOffset[0]);
      if (pool_group) {
        for (int k = 0; k < nGroup + 1; k++) {
          // The factor's diagonal scales start at 1, the neutral value for the modified Givens
          // rotations.
          BLAS.set(nVar, 1.0, scale[k], 0);
        }
      } else {
        BLAS.set(nVar, 1.0, scale[0], 0);
      }
      BLAS.set(nGroup, 0, ni, 0);
      for (int k = 0; k < nGroup; k++) {
        BLAS.set(nGroup, 0.0, classTable[k], 0);
        BLAS.set(nVar, 0.0, xmean[k], 0);
      }
      for (int k = 0; k < nCovGroups[0]; k++) {
        for (int j = 0; j < nVar; j++) {
          BLAS.set(nVar, 0.0, r[k][j], 0);
        }
      }
    }
    if (task <= 3) {
      callCount[0]++;
      // A negative nObs means the rows are being removed, and every contribution below is
      // multiplied by this sign.
      int sign = nObs < 0 ? -1 : 1;
      int count = Math.abs(nObs);
      for (int row = 0; row < count; row++) {
        double signValue = sign;
        double grpValue;
        if (grpArraySupplied) {
          grpValue = grpArray[row];
        } else {
          grpValue = x[row][igrpCol[0] - 1];
          // A NaN group number read from the column counts as a missing row. grpArray holds ints
          // and can never be NaN.
          if (Double.isNaN(grpValue)) {
            // saveNRMiss moves with the sign, so removing a row that was counted as missing when
            // it was added takes it back out.
            saveNRMiss += sign;
            continue;
          }
        }
        // Group numbers are rounded to the nearest integer with halves away from zero, so 2.5
        // becomes 3 and 0.4 becomes 0. Only 1..nGroup is accepted. Any other value prints a
        // warning and is not counted in saveNRMiss.
        int group = grpValue < 0.0 ? (int) (grpValue - 0.5) : (int) (grpValue + 0.5);
        if (group > 0 && group <= nGroup) {
          int g = group - 1;
          for (int j = 0; j < nVar; j++) {
            work[j] = x[row][ind[j] - 1];
          }
          // A row with any NaN variable is counted as missing and adds nothing to counts, sums or
          // factors.
          if (l_isanan(nVar, work, 0, 1) > 0) {
            saveNRMiss += sign;
          } else {
            // The weight comes from a column of x when one is named, otherwise from the supplied
            // array, otherwise it is 1. Negative weights in a column are rejected here, while
            // array weights are checked by the calling overloads.
            if (iwtCol[0] > 0) {
              wt = x[row][iwtCol[0] - 1];
              if (Double.isNaN(wt)) {
                saveNRMiss += sign;
                continue;
              }
              if (wt < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "DiscriminantAnalysis.NonnegativeWeight",
                    new Object[]{new Integer(row), new Double(wt)});
                return;
              }
            } else if (iwtArraySupplied) {
              wt = iwt[row];
              if (Double.isNaN(wt)) {
                saveNRMiss += sign;
                continue;
              }
            } else {
              wt = 1.0;
            }
            if (ifrqCol[0] > 0) {
              freq = x[row][ifrqCol[0] - 1];
              if (Double.isNaN(freq)) {
                saveNRMiss += sign;
                continue;
              }
              if (freq < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "DiscriminantAnalysis.NonnegativeFreq",
                    new Object[]{new Integer(row), new Double(freq)});
                return;
              }
              // Frequencies read from a column are rounded to the nearest integer. The double[]
              // frequency overloads truncate before the values get here, so 2.6 counts as 3 from a
              // column and as 2 from an array.
              freq = x[row][ifrqCol[0] - 1] < 0.0 ? (int) (x[row][ifrqCol[0] - 1] - 0.5)
                  : (int) (x[row][ifrqCol[0] - 1] + 0.5);
              wt *= freq;
            } else if (ifrqArraySupplied) {
              if (Double.isNaN(ifrq[row])) {
                saveNRMiss += sign;
                continue;
              }
              freq = ifrq[row];
              wt *= freq;
            }
            // A row with zero combined weight (frequency times weight) changes neither the group
            // count nor the sums.
            if (wt != 0.0) {
              // ni counts frequencies, not weights. With frequencies each row adds its frequency;
              // otherwise each row adds one. dfPooled and the proportional priors are built from
              // these counts.
              if (ifrqCol[0] == 0) {
                if (ifrqArraySupplied) {
                  ni[g] = (int) (ni[g] + sign * freq);
                } else {
                  ni[g] += sign;
                }
              } else {
                ni[g] = (int) (ni[g] + sign * freq);
              }
              int sumIndex = statOffset[0] + g;
              // The group sum is tested as it would be with this row, before the sums are changed. A
              // total driven below zero by a removal is therefore reported at that row. A shortfall
              // within rounding of the row's weight, as when added rows are removed again, passes.
              if (stat[sumIndex] + signValue * wt < -100.0 * EPSILON_LARGE * wt) {
                Object[] arguments = {new Integer(group)};
                throw new SumOfWeightsNegException("DiscriminantAnalysis.SumOfWeightsNeg", arguments);
              }
              double rotWeight;
              if (stat[sumIndex] > 0.0) {
                // Adding weight w to a group that already holds weight W adds w·(W + w)/W times
                // the outer product of the row's deviation from the updated mean. Example with two
                // rows x1, x2 of weight 1: W = 1 gives a factor of 2, the deviation is (x2 −
                // x1)/2, and 2·((x2 − x1)/2)² = (x2 − x1)²/2, the usual sum of squares. For a
                // removal the sign turns this into w·(W − w)/W, which is applied with a negative
                // weight below: removing x2 again gives 1·1/2 = 0.5 times (x2 − x1)², which takes
                // back the same amount.
                rotWeight = wt * (stat[sumIndex] + signValue * wt) / stat[sumIndex];
              } else {
                // A group that held no weight has no spread yet. Its first row only sets the group
                // sum and leaves the factor untouched.
                rotWeight = 0.0;
              }
              stat[sumIndex] += wt * signValue;
              for (int j = 0; j < nVar; j++) {
                // xmean holds weighted sums, not means. Every reader divides by the group weight
                // in stat[statOffset + g]. Once the sum is updated, work becomes the row's
                // deviation from the new group mean. It is zeroed when the group's weight has
                // dropped to zero.
                xmean[g][j] += signValue * work[j] * wt;
                if (stat[sumIndex] > 0.0) {
                  work[j] += -xmean[g][j] / stat[sumIndex];
                } else {
                  work[j] = 0.0;
                }
                // work2 keeps a copy of the deviation for the pooled update, because the group
                // rotations below overwrite work.
                work2[j] = work[j];
              }
              if (rotWeight != 0.0) {
                // Removals arrive here with a negative weight, which turns the same rotations into
                // a downdate of the factor.
                double groupWeight = signValue * rotWeight;
                double pooledWeight = groupWeight;
                // update the factor of the group covariance by plane rotations
                if (!pool) {
                  double[] rot = new double[4];
                  double[] col = new double[nVar];
                  for (int j = nVar - 1; j >= 0; j--) {
                    rot[0] = scale[g][j];
                    rot[1] = groupWeight;
                    rot[2] = r[g][j][j];
                    rot[3] = work[j];
                    BLAS.rotmg(rot, rotParam);
                    scale[g][j] = rot[0];
                    groupWeight = rot[1];
                    r[g][j][j] = rot[2];
                    work[j] = rot[3];
                    for (int k = 0; k < nVar; k++) {
                      col[k] = r[g][k][j];
                    }
                    BLAS.rotm(j, col, 1, work, 1, rotParam);
                    for (int k = 0; k < nVar; k++) {
                      r[g][k][j] = col[k];
                    }
                  }
                }
                // update the factor of the pooled covariance
                int pooled = nCovGroups[0] - 1;
                double[] rot = new double[4];
                double[] col = new double[nVar];
                for (int j = nVar - 1; j >= 0; j--) {
                  rot[0] = scale[pooled][j];
                  rot[1] = pooledWeight;
                  rot[2] = r[pooled][j][j];
                  rot[3] = work2[j];
                  BLAS.rotmg(rot, rotParam);
                  scale[pooled][j] = rot[0];
                  pooledWeight = rot[1];
                  r[pooled][j][j] = rot[2];
                  work2[j] = rot[3];
                  for (int k = 0; k < nVar; k++) {
                    col[k] = r[pooled][k][j];
                  }
                  BLAS.rotm(j, col, 1, work2, 1, rotParam);
                  for (int k = 0; k < nVar; k++) {
                    r[pooled][k][j] = col[k];
                  }
                }
              }
            }
          }
        } else {
          Warning.print(this, "com.telvovio.stat", "DiscriminantAnalysis.InvalidGroupNumber",
              new Object[]{"x", new Integer(igrpCol[0] - 1), new Integer(row), new Double(grpValue),
                new Integer(0), "nGroups", new Integer(nGroup)});
        }
      }
    }
    if (task == 0 || task == 3) {
      for (int k = 1; k <= nGroup; k++) {
        // Every group needs at least one counted observation before statistics, distances or
        // coefficients can be formed. A group that received only zero-weight rows has count 0 and
        // is empty too.
        if (ni[k - 1] == 0) {
          Object[] arguments = {new Integer(k)};
          throw new EmptyGroupException("DiscriminantAnalysis.EmptyGroup", arguments);
        }
      }
      int stopFlag = 0;
      double sumInvDf = 0.0;
      if (!pool) {
        // stat[1] collects the log-determinant terms of the test for equal covariances. When only
        // the pooled covariance is kept, the test is not formed and stat[1] to stat[3] keep the
        // NaN set by task 1.
        stat[1] = 0.0;
      }
      // dfPooled is the total count minus the number of groups. Counts 10, 12 and 8 give 27. The
      // counts are frequencies, not weights.
      double dfPooled = BLAS.sum(nGroup, ni, 0, 1) - nGroup;
      // The tolerance is 100 times EPSILON_LARGE.
      double tol = 2.2204460492503e-14;
      // largest absolute group mean of each variable
      for (int j = 0; j < nVar; j++) {
        // work[j] becomes the largest absolute group mean of variable j. It is the second
        // reference in the singularity test below.
        work[j] = 0.0;
        for (int g = 0; g < nGroup; g++) {
          double ratio = Math.abs(xmean[g][j]) / stat[statOffset[0] + g];
          if (ratio > work[j]) {
            work[j] = ratio;
          }
        }
      }
      // log determinants and the test for equal covariances
      for (int k = 1; k <= nCovGroups[0]; k++) {
        int kk = k - 1;
        double det = 1.0;
        // Entries k < nCovGroups are group factors with t = n_g − 1 degrees of freedom. The last
        // entry is the pooled factor, with s the total count and t = dfPooled. sumInvDf ends as Σ
        // 1/(n_g − 1) − 1/dfPooled, which feeds the small-sample correction below.
        if (k != nCovGroups[0]) {
          s = ni[kk];
          t = s - 1.0;
          if (s > 0.0 && !Double.isNaN(stat[1])) {
            stat[1] += -nVar * s * Math.log(s) / 2.0;
          }
          if (t > 0.0) {
            sumInvDf += 1.0 / t;
          }
        } else {
          s = dfPooled + nGroup;
          if (s > 0.0 && !pool && !Double.isNaN(stat[1])) {
            stat[1] += nVar * s * Math.log(s) / 2.0;
          }
          t = dfPooled;
          if (t > 0.0) {
            sumInvDf += -1.0 / t;
          }
        }
        for (int j = 0; j < nVar; j++) {
          if (t > 0.0) {
            int len = nVar - j;
            double xyz = BLAS.xyz(len, r[kk][j], j, 1, r[kk][j], j, 1, scale[kk], j, 1);
            // A diagonal entry that is negligible against the column's xyz value, or against the
            // largest absolute group mean of that variable, makes the determinant zero, which is
            // treated as singular.
            if (scale[kk][j] * r[kk][j][j] * r[kk][j][j] > tol * xyz
                && Math.sqrt(xyz) > tol * work[j]) {
              // The covariance is the factored cross products over t, so the product of
              // sqrt(scale/t)·r[j][j] is the square root of its determinant. Twice its log, stored
              // below, is log|S|.
              det *= Math.sqrt(scale[kk][j] / t) * r[kk][j][j];
            } else {
              det = 0.0;
            }
          }
        }
        double absDet;
        if (s <= 0.0) {
          absDet = 0.0;
        } else {
          absDet = Math.abs(det);
        }
        if (absDet > 0.0) {
          if (!pool) {
            // Group log determinants sit at stat[4] to stat[nGroups + 3]. The pooled one is always
            // at stat[nGroups + 4], whether or not group factors are kept.
            stat[4 + kk] = Math.log(absDet) * 2.0;
          } else {
            stat[nGroup + 4] = Math.log(absDet) * 2.0;
          }
        } else {
          // A singular group matrix stops the quadratic method, which needs each group's own
          // inverse. The linear method only warns and drops the equal-covariance test. A singular
          // pooled matrix always stops, since both distances and coefficients solve with it.
          if (quad && k != nCovGroups[0]) {
            Object[] arguments = {new Integer(k)};
            throw new CovarianceSingularException("DiscriminantAnalysis.CovSingular1", arguments);
          }
          if (k == nCovGroups[0]) {
            throw new CovarianceSingularException("DiscriminantAnalysis.CovSingular2", null);
          }
        }
        if (!Double.isNaN(stat[1])) {
          if (k != nCovGroups[0]) {
            if (absDet <= 0.0) {
              Warning.print(this, "com.telvovio.stat", "DiscriminantAnalysis.CovSingular3",
                  new Object[]{new Integer(k)});
              stat[1] = Double.NaN;
              stat[3] = Double.NaN;
            } else {
              // Taken together with the −p·s·log(s)/2 term above, group g contributes
              // n_g·log|S_g|/2 and the pooled entry −N·log|S_p|/2, where N is the total count.
              // After the final −2·correction factor, stat[1] is correction·(N·log|S_p| − Σ
              // n_g·log|S_g|).
              stat[1] += s * (stat[4 + kk] + nVar * Math.log(s)) / 2.0;
            }
          } else if (!pool) {
            stat[1] += -s * (stat[4 + kk] + nVar * Math.log(s)) / 2.0;
          }
        }
      }
      if (!pool) {
        // This is the small-sample correction of the equal-covariance test: 1 − sumInvDf·(2p² + 3p
        // − 1)/(6·(p + 1)·(g − 1)), for p variables and g groups.
        s = (nGroup - 1) * (nVar + 1) * 6.0;
        double correction = 1.0 - sumInvDf * (nVar * (2.0 * nVar + 3.0) - 1.0) / s;
        if (!Double.isNaN(stat[1])) {
          stat[1] *= -2.0 * correction;
          // stat[2] is the chi-squared degrees of freedom (g − 1)·p·(p + 1)/2, for example 6 with
          // 3 groups and 2 variables. stat[3] is the upper-tail probability of stat[1].
          stat[2] = (nGroup - 1.0) * nVar * (nVar + 1.0) / 2.0;
          stat[3] = Cdf.complementaryChi(stat[1], stat[2]);
        }
      }
      if (stopFlag == 1) {
        return;
      }
      // Mahalanobis distances between the group means
      int pooled = nCovGroups[0] - 1;
      for (int g = 1; g <= nGroup; g++) {
        int gg = g - 1;
        System.arraycopy(xmean[gg], 0, work, 0, nVar);
        BLAS.scal(nVar, 1.0 / stat[statOffset[0] + gg], work, 0, 1);
        for (int h = 1; h <= nGroup; h++) {
          int hh = h - 1;
          if (g != h) {
            System.arraycopy(work, 0, work2, 0, nVar);
            BLAS.axpy(nVar, -1.0 / stat[statOffset[0] + hh], xmean[hh], 0, 1, work2, 0, 1);
            if (!quad) {
              l_d3crm(nVar, r[pooled], lds, work2, scale[pooled]);
              // l_d3crm leaves the mean difference whitened by the factor before division by
              // degrees of freedom. Multiplying its squared length by those degrees of freedom
              // gives the squared Mahalanobis distance against the covariance itself. The linear
              // method uses the pooled covariance for every pair. The quadratic method uses the
              // covariance of group g for the pair (g, h), so d2[g][h] and d2[h][g] can differ.
              d2[gg][hh] = BLAS.dot(nVar, work2, 0, work2, 0) * dfPooled;
            } else {
              l_d3crm(nVar, r[gg], lds, work2, scale[gg]);
              d2[gg][hh] = BLAS.dot(nVar, work2, 0, work2, 0) * (ni[gg] - 1.0);
            }
          } else {
            d2[gg][hh] = 0.0;
          }
        }
      }
      // priors proportional to the group counts
      if (prior[0] == -1.0) {
        for (int g = 0; g < nGroup; g++) {
          // dfPooled + nGroup is the total count, so counts 10 and 30 give priors 0.25 and 0.75.
          // These values replace the −1 markers, so later passes keep them until setPrior is
          // called again.
          prior[g] = ni[g] / (dfPooled + nGroup);
        }
      }
      // linear discriminant coefficients
      for (int g = 0; g < nGroup; g++) {
        System.arraycopy(xmean[g], 0, work, 0, nVar);
        l_d3crm(nVar, r[pooled], lds, work, scale[pooled]);
        for (int j = 0; j < nVar; j++) {
          // Together with the substitution below, this gives coef[g][1..p] = S⁻¹·mean_g, where S
          // is the pooled covariance. The solve uses the factor before division by degrees of
          // freedom, hence the multiplication by dfPooled. The second 1/sqrt(scale) completes the
          // diagonal, and dividing by the group weight turns the stored sum into a mean.
          coef[g][j + 1] = dfPooled * work[j] / (Math.sqrt(scale[pooled][j]) * stat[statOffset[0] + g]);
        }
        // This is forward substitution with the transpose of the pooled triangle, the second half
        // of the solve that l_d3crm began.
        coef[g][1] /= r[pooled][0][0];
        for (int j = 2; j <= nVar; j++) {
          int jj = j - 1;
          BLAS.axpy(nVar - j + 1, -coef[g][jj], r[pooled][jj - 1], jj, 1, coef[g], jj + 1, 1);
          coef[g][jj + 1] /= r[pooled][jj][jj];
        }
        // A zero or tiny prior is floored at 1e-20 with a warning, so its log stays finite (about
        // −46).
        if (prior[g] > 1e-20) {
          coef[g][0] = Math.log(prior[g]);
        } else {
          coef[g][0] = Math.log(1e-20);
          Warning.print(this, "com.telvovio.stat", "LessThanEqualWarning",
              new Object[]{"prior[" + g + "]", new Double(prior[g]), new Double(1e-20)});
        }
        // The constant term is log prior_g − ½·mean_gᵀ·S⁻¹·mean_g, divided by the group weight
        // once more because xmean holds sums. A row's linear score for group g is coef[g][0] +
        // coef[g][1..p]·x.
        coef[g][0] += -BLAS.dot(nVar, coef[g], 1, xmean[g], 0) / (2.0 * stat[statOffset[0] + g]);
      }
      // stat[0] keeps the pooled degrees of freedom. Linear leave-out-one classification and the
      // covariance scaling of task 5 read it back from here.
      stat[0] = dfPooled;
      // The last entry of stat is the total weight over all groups.
      stat[(nGroup << 1) + 5] = BLAS.sum(nGroup, stat, statOffset[0], 1);
    }
    if (task == 0 || task == 4) {
      // Every row starts as class 0, which is what skipped rows keep.
      BLAS.set(nObs, 0, iclass, 0);
      int pooled = nCovGroups[0] - 1;
      for (int row = 0; row < nObs; row++) {
        double grpValue;
        int group;
        if (igrp > -1) {
          grpValue = x[row][igrpCol[0] - 1];
          // Known group numbers are used only if they round into 1..nGroup. Any other value, and
          // rows with no group information, are classified as group 0, which the class table
          // treats as unknown.
          if (grpValue < nGroup + 0.5 && grpValue > 0.5) {
            group = grpValue < 0.0 ? (int) (grpValue - 0.5) : (int) (grpValue + 0.5);
          } else {
            group = 0;
          }
        } else if (grpArraySupplied) {
          grpValue = grpArray[row];
          if (grpValue < nGroup + 0.5 && grpValue > 0.5) {
            group = grpValue < 0.0 ? (int) (grpValue - 0.5) : (int) (grpValue + 0.5);
          } else {
            group = 0;
          }
        } else {
          group = 0;
          grpValue = 0.0;
        }
        if (!reclas) {
          if (iwtCol[0] > 0) {
            wt = x[row][iwtCol[0] - 1];
          } else if (iwtArraySupplied) {
            wt = iwt[row];
          } else {
            wt = 1.0;
          }
          double freqValue;
          if (ifrqCol[0] > 0) {
            freqValue = x[row][ifrqCol[0] - 1];
          } else if (ifrqArraySupplied) {
            freqValue = ifrq[row];
          } else {
            freqValue = 1.0;
          }
          // Under leave-out-one, rows with a negative or NaN frequency or weight are not
          // classified. Their probabilities are zeroed, their class stays 0, and they do not enter
          // the class table.
          if (Double.isNaN(freqValue) || freqValue < 0.0 || Double.isNaN(wt) || wt < 0.0) {
            BLAS.set(nGroup, 0.0, cprob[row], 0);
            Warning.print(this, "com.telvovio.stat", "DiscriminantAnalysis.LeaveOutOne1",
                new Object[]{new Integer(row)});
            continue;
          }
          // Leaving a row out needs a known group that still has weight once the row is removed. A
          // group whose total weight is no more than this row's, such as a one-member group,
          // cannot be refit. The row then gets all-zero probabilities and keeps class 0.
          if (group == 0 || stat[statOffset[0] + group - 1] <= wt) {
            BLAS.set(nGroup, 0.0, cprob[row], 0);
            Warning.print(this, "com.telvovio.stat", "DiscriminantAnalysis.LeaveOutOne2",
                new Object[]{new Double(grpValue), new Integer(row)});
            continue;
          }
        }
        if (quad) {
          nanRow = 0;
          for (int h = 1; h <= nGroup; h++) {
            int hh = h - 1;
            for (int j = 0; j < nVar; j++) {
              work[j] = x[row][ind[j] - 1];
            }
            if (l_isanan(nVar, work, 0, 1) > 0) {
              BLAS.set(nGroup, 0.0, cprob[row], 0);
              iclass[row] = 0;
              nanRow = 1;
              break;
            }
            if (stat[statOffset[0] + hh] > 0.0) {
              BLAS.axpy(nVar, -1.0 / stat[statOffset[0] + hh], xmean[hh], 0, work, 0);
              double logDet = stat[4 + hh];
              double df = ni[hh] - 1.0;
              l_d3crm(nVar, r[hh], lds, work, scale[hh]);
              t = BLAS.dot(nVar, work, 0, work, 0);
              double dist;
              // Under leave-out-one the row is taken out of its own group without refactoring. c =
              // W/(W − w) rescales the deviation, and the log determinant and the distance are
              // corrected for the smaller group.
              if (!reclas && h == group) {
                // remove the observation from its own group
                c = stat[statOffset[0] + hh] / (stat[statOffset[0] + hh] - wt);
                double scaledWt = wt * c;
                double dfRatio = (df - 1.0) / df;
                logDet += Math.log(1.0 - t * scaledWt) - nVar * Math.log(dfRatio);
                t *= df;
                double u = t * c * wt / df;
                dist = c * c * dfRatio * (t + u * t / (1.0 - u)) / 2.0;
              } else {
                dist = df * t / 2.0;
              }
              // The quadratic score is ½·(x − m)ᵀS_h⁻¹(x − m) + ½·log|S_h| − log prior, and
              // smaller is better. df = n_h − 1 rescales the whitened length to the covariance,
              // and logDet is log|S_h| from the statistics pass.
              cprob[row][hh] = dist + logDet / 2.0 - Math.log(Math.max(prior[hh], 1e-20));
            } else {
              cprob[row][hh] = 0.0;
            }
          }
          if (nanRow != 0) {
            continue;
          }
        } else {
          for (int j = 0; j < nVar; j++) {
            work[j] = x[row][ind[j] - 1];
          }
          if (l_isanan(nVar, work, 0, 1) > 0) {
            BLAS.set(nGroup, 0.0, cprob[row], 0);
            iclass[row] = 0;
            continue;
          }
          // Leave-out-one for the linear method corrects every score for removing the row from its
          // group mean and from the pooled covariance, using s, t and c computed once per row.
          // group is at least 1 here, because rows without a usable group were skipped above.
          if (!reclas) {
            System.arraycopy(work, 0, work2, 0, nVar);
            BLAS.axpy(nVar, -1.0 / stat[statOffset[0] + group - 1], xmean[group - 1], 0, work, 0);
            l_d3crm(nVar, r[pooled], lds, work, scale[pooled]);
            l_d3crm(nVar, r[pooled], lds, work2, scale[pooled]);
            s = BLAS.dot(nVar, work, 0, work2, 0) * stat[0];
            t = BLAS.dot(nVar, work, 0, work, 0) * stat[0];
            rat = (stat[0] - 1.0) / stat[0];
            double v = wt * stat[statOffset[0] + group - 1]
                / ((stat[statOffset[0] + group - 1] - wt) * stat[0]);
            c = v / (1.0 - v * t);
            for (int j = 0; j < nVar; j++) {
              work[j] = x[row][ind[j] - 1];
            }
          }
          for (int h = 1; h <= nGroup; h++) {
            int hh = h - 1;
            double dot = BLAS.dot(nVar, work, 0, 1, coef[hh], 1, 1);
            // Scores are negated discriminant values so that, as with the quadratic method, the
            // smallest score wins.
            cprob[row][hh] = -dot - coef[hh][0];
            if (!reclas) {
              double v = dot - BLAS.dot(nVar, coef[hh], 1, 1, xmean[group - 1], 0, 1)
                  / stat[statOffset[0] + group - 1];
              cprob[row][hh] = rat * (cprob[row][hh] - c * v * (s - v / 2.0))
                  - Math.log(Math.max(prior[hh], 1e-20)) / stat[0];
              if (h == group) {
                double factor = 1.0 + c * t;
                double reduced = stat[statOffset[0] + hh] - wt;
                cprob[row][hh] += wt * rat * factor * (s - v - t / (2.0 * reduced)) / reduced;
              }
            }
          }
        }
        // convert the distances to probabilities
        int ismin = BLAS.ismin(nGroup, cprob[row], 0, 1);
        BLAS.add(nGroup, -cprob[row][ismin - 1], cprob[row], 0, 1);
        for (int h = 0; h < nGroup; h++) {
          double v = cprob[row][h];
          if (v < Math.log(Double.MAX_VALUE)) {
            cprob[row][h] = Math.exp(-v);
          } else {
            cprob[row][h] = 0.0;
          }
        }
        t = BLAS.sum(nGroup, cprob[row], 0, 1);
        BLAS.scal(nGroup, 1.0 / t, cprob[row], 0);
        // ismin is 1-based, so class membership runs from 1 to nGroups. Class 0 is left for rows
        // that were not classified.
        iclass[row] = ismin;
        // Rows with a known group are tallied by known group (row) and assigned group (column).
        // Rows without one are tallied on the diagonal of their assigned group. Only the first
        // update clears the table, so successive classify calls add up.
        if (group >= 1) {
          classTable[group - 1][iclass[row] - 1] = classTable[group - 1][ismin - 1] + 1.0;
        } else {
          classTable[ismin - 1][iclass[row] - 1] += 1.0;
        }
      }
    }
    if (task == 5 || task == 0) {
      for (int k = 1; k <= nGroup + 1; k++) {
        int kk = k - 1;
        // Means are the stored sums divided by the group weight. A group without weight keeps its
        // previous scaled mean.
        if (k <= nGroup && stat[statOffset[0] + kk] > 0.0) {
          System.arraycopy(saveXMean[kk], 0, scaledXmean[kk], 0, nVar);
          BLAS.scal(nVar, 1.0 / stat[statOffset[0] + kk], scaledXmean[kk], 0);
        }
        double df;
        // df picks the divisor for each matrix: n_g − 1 for a group and dfPooled for the pooled
        // one. When only the pooled covariance is kept, nCovGroups is 1, so k = 1 is the pooled
        // matrix and every later k gets df 0 and is skipped.
        if (k == nCovGroups[0]) {
          df = stat[0];
        } else if (k < nCovGroups[0]) {
          df = ni[kk] - 1.0;
        } else {
          df = 0.0;
        }
        if (df != 0.0) {
          for (int j = 1; j <= nVar; j++) {
            int jj = j - 1;
            // Each column of the triangle is multiplied by sqrt(scale/df), which folds in the
            // diagonal scales and the divisor. A 1×1 factor of 6 with scale 0.5 and df 2 becomes
            // 6·0.5 = 3.
            double sqrt = Math.sqrt(scale[kk][jj] / df);
            double[] col = new double[j];
            for (int m = 0; m < j; m++) {
              col[m] = r[kk][m][jj];
            }
            BLAS.scal(j, sqrt, col, 0);
            for (int m = 0; m < j; m++) {
              r[kk][m][jj] = col[m];
            }
          }
          // form the covariance matrix from its factor
          for (int j = 1; j <= nVar; j++) {
            int jj = j - 1;
            for (int m = j; m <= nVar; m++) {
              int mm = m - 1;
              r[kk][jj][mm] = BLAS.dot(nVar - m + 1, r[kk][jj], mm, 1, r[kk][mm], mm, 1);
            }
            if (j < nVar) {
              for (int m = 0; m < nVar - j; m++) {
                r[kk][jj + 1 + m][jj] = r[kk][jj][jj + 1 + m];
              }
            }
          }
        }
      }
    }
  }

  /**
   * Solves with the factored covariance matrix in place of z.
   */
  private void l_d3crm(int n, double[][] r, int lds, double[] z, double[] scale)
      throws CovarianceSingularException {
    // A non-positive size, or lds below n, leaves z unchanged.
    if (n <= 0) {
      return;
    }
    if (lds < n) {
      return;
    }
    for (int k = 0; k < n; k++) {
      // A non-positive diagonal scale means the factor cannot be inverted, so it is reported as a
      // singular covariance.
      if (scale[k] <= 0.0) {
        Object[] arguments = {new Integer(k)};
        throw new CovarianceSingularException("DiscriminantAnalysis.CovSingular4", arguments);
      }
    }
    // This is back-substitution with the upper triangle of r, from the last variable upward,
    // followed by division by sqrt(scale). z becomes D^(−1/2)·R⁻¹·z, so its squared length is
    // zᵀ(R·D·Rᵀ)⁻¹z, the quadratic form of the accumulated cross products.
    z[n - 1] /= r[n - 1][n - 1];
    for (int k = 2; k <= n; k++) {
      int row = n - k + 1;
      z[row - 1] -= BLAS.dot(k - 1, r[row - 1], row, z, row);
      z[row - 1] /= r[row - 1][row - 1];
    }
    for (int k = 0; k < n; k++) {
      z[k] /= Math.sqrt(scale[k]);
    }
  }

  /**
   * Returns the 1-based position of the first NaN among n elements,
   * or 0 if there is none.
   */
  private int l_isanan(int n, double[] x, int offset, int inc) {
    int result = 0;
    int ix = 1;
    for (int k = 1; k <= n; k++) {
      if (Double.isNaN(x[offset + ix - 1])) {
        result = k;
        break;
      }
      ix += inc;
    }
    return result;
  }

  /**
   * Sets the discrimination method.
   *
   * @param method an int, <code>LINEAR</code> or <code>QUADRATIC</code>.
   */
  public void setDiscriminationMethod(int method) {
    if (method != 1 && method != 2) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"method", new Integer(method), new Integer(1), new Integer(2)});
    } else if (method == 1) {
      quad = false;
      linear = true;
    } else {
      // Quadratic discrimination needs a covariance per group, so it cannot be combined with the
      // pooled-only computation. Both setters check this, so whichever of the two is called second
      // is refused.
      if (pool) {
        Messages.throwIllegalArgumentException("com.telvovio.stat",
            "DiscriminantAnalysis.QuadraticPooledNotAllowed", null);
      }
      quad = true;
      linear = false;
    }
  }

  /**
   * Sets the covariance computation method.
   *
   * @param type an int, <code>POOLED</code> or <code>POOLED_GROUP</code>.
   */
  public void setCovarianceComputation(int type) {
    if (type != 1 && type != 2) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"type", new Integer(type), new Integer(1), new Integer(2)});
    } else if (type == 1) {
      // The number of covariance factors is fixed when the first update allocates them, so the
      // computation type cannot change after that.
      if (!firstUpdate && !pool) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "DiscriminantAnalysis.MixedMethods",
            new Object[]{"type", "DiscriminantAnalysis.POOLED"});
      }
      if (quad) {
        Messages.throwIllegalArgumentException("com.telvovio.stat",
            "DiscriminantAnalysis.QuadraticPooledNotAllowed", null);
      }
      pool = true;
      pool_group = false;
    } else {
      if (!firstUpdate && !pool_group) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "DiscriminantAnalysis.MixedMethods",
            new Object[]{"type", "DiscriminantAnalysis.POOLED_GROUP"});
      }
      pool = false;
      pool_group = true;
    }
  }

  /**
   * Sets the classification method.
   *
   * @param method an int, <code>RECLASSIFICATION</code> or
   *        <code>LEAVE_OUT_ONE</code>.
   */
  public void setClassificationMethod(int method) {
    if (method != 1 && method != 2) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"method", new Integer(method), new Integer(1), new Integer(2)});
    } else if (method == 1) {
      reclas = true;
      leaveOutOne = false;
    } else {
      // reclas and leaveOutOne are always set as opposites.
      reclas = false;
      leaveOutOne = true;
    }
  }

  /**
   * Sets the prior probabilities.
   *
   * @param prior an int, <code>PRIOR_EQUAL</code> or
   *        <code>PRIOR_PROPORTIONAL</code>.
   */
  public void setPrior(int prior) {
    if (prior < 1 || prior > 2) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
          new Object[]{"prior", new Integer(prior), new Integer(1), new Integer(2)});
    }
    if (prior == 1) {
      for (int i = 0; i < nGroups; i++) {
        savePrior[i] = 1.0 / nGroups;
      }
    } else {
      // marks the priors to be computed from the group counts
      for (int i = 0; i < nGroups; i++) {
        // −1 tells the statistics pass to replace the priors by group count over total count.
        // generateStats is set so that this happens on the next pass.
        savePrior[i] = -1.0;
      }
    }
    generateStats = true;
  }

  /**
   * Sets user-defined prior probabilities, which must be nonnegative
   * and sum to 1.
   *
   * @param prior a double array of length <code>nGroups</code>.
   */
  public void setPrior(double[] prior) {
    if (prior.length < nGroups) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArrayLength",
          new Object[]{"prior", new Integer(prior.length), new Integer(nGroups)});
    }
    for (int i = 0; i < nGroups; i++) {
      if (prior[i] < 0.0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "DiscriminantAnalysis.PriorErrorNeg",
            new Object[]{"prior", new Integer(i), new Double(prior[i])});
      }
    }
    double sum = BLAS.sum(nGroups, prior, 0, 1);
    // The tolerance on the sum is 1e-4: a sum of 0.99995 is accepted and 0.999 is not. Entries
    // past nGroups are copied but never read.
    if (Math.abs(sum - 1.0) >= 0.0001) {
      Messages.throwIllegalArgumentException("com.telvovio.stat", "ArraySum",
          new Object[]{"prior", new Double(sum), new Float(1.0)});
    }
    savePrior = new double[prior.length];
    System.arraycopy(prior, 0, savePrior, 0, prior.length);
    generateStats = true;
  }

  /**
   * Returns the prior probabilities.
   *
   * @return a double array containing the prior probabilities.
   */
  public double[] getPrior() {
    return savePrior;
  }

  /**
   * Returns the number of observations in each group.
   *
   * @return an int array containing the group counts.
   */
  public int[] getGroupCounts() {
    int[] counts = new int[groupCounts.length];
    System.arraycopy(groupCounts, 0, counts, 0, groupCounts.length);
    return counts;
  }

  /**
   * Returns the group means.
   *
   * @return a double matrix containing the means of each group.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *         singular.
   */
  public double[][] getMeans() throws EmptyGroupException, CovarianceSingularException {
    if (classify) {
      return saveXMean;
    }
    // Scaled means and covariances come from task 5. It needs the statistics pass first, for the
    // group weights and dfPooled.
    if (generateCovariances) {
      if (generateStats) {
        try {
          dscrm_driver(3, 0, nVar, x, nGroups);
        } catch (SumOfWeightsNegException e) {
          throw new IMSLUnexpectedErrorException();
        }
        generateStats = false;
      }
      try {
        dscrm_driver(5, 0, nVar, x, nGroups);
      } catch (SumOfWeightsNegException e) {
        throw new IMSLUnexpectedErrorException();
      }
      generateCovariances = false;
    }
    return scaledXmean;
  }

  /**
   * Returns the covariance matrices.
   *
   * @return a three-dimensional double array containing the
   *         covariance matrices.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *         singular.
   */
  public double[][][] getCovariance() throws EmptyGroupException, CovarianceSingularException {
    if (firstUpdate) {
      throw new IllegalStateException();
    }
    if (classify) {
      return saveCovariance;
    }
    if (generateCovariances) {
      if (generateStats) {
        try {
          dscrm_driver(3, 0, nVar, x, nGroups);
        } catch (SumOfWeightsNegException e) {
          throw new IMSLUnexpectedErrorException();
        }
        generateStats = false;
      }
      try {
        dscrm_driver(5, 0, nVar, x, nGroups);
      } catch (SumOfWeightsNegException e) {
        throw new IMSLUnexpectedErrorException();
      }
      generateCovariances = false;
    }
    // Copies of the scaled matrices are returned. Entry k < nGroups is group k + 1 and the last
    // entry is the pooled matrix; with the pooled-only computation there is a single pooled
    // matrix.
    double[][][] cov = new double[scaledCovariance.length][nVar][nVar];
    for (int i = 0; i < scaledCovariance.length; i++) {
      for (int j = 0; j < nVar; j++) {
        System.arraycopy(scaledCovariance[i][j], 0, cov[i][j], 0, nVar);
      }
    }
    return cov;
  }

  /**
   * Returns the linear discriminant function coefficients.
   *
   * @return a double matrix containing the coefficients.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *         singular.
   */
  public double[][] getCoefficients() throws EmptyGroupException, CovarianceSingularException {
    if (generateStats) {
      try {
        dscrm_driver(3, 0, nVar, x, nGroups);
      } catch (SumOfWeightsNegException e) {
        throw new IMSLUnexpectedErrorException();
      } catch (EmptyGroupException e) {
        // an empty group is reported to the caller
        throw e;
      }
      generateStats = false;
    }
    // Row g belongs to group g + 1. Entry 0 is the constant term, and entries 1..nVariables
    // multiply the variables.
    double[][] coefficients = new double[saveCoefficients.length][saveCoefficients[0].length];
    for (int i = 0; i < saveCoefficients.length; i++) {
      System.arraycopy(saveCoefficients[i], 0, coefficients[i], 0, saveCoefficients[i].length);
    }
    return coefficients;
  }

  /**
   * Returns the classification table.
   *
   * @return a double matrix containing the classification table.
   */
  public double[][] getClassTable() {
    if (classify) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.MemberUnavailable",
          new Object[]{"class table", "classify"});
    }
    double[][] table = new double[saveClassTable.length][saveClassTable[0].length];
    for (int i = 0; i < saveClassTable.length; i++) {
      System.arraycopy(saveClassTable[i], 0, table[i], 0, saveClassTable[i].length);
    }
    return table;
  }

  /**
   * Returns the Mahalanobis distances between the group means.
   *
   * @return a double matrix containing the distances.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *         singular.
   */
  public double[][] getMahalanobis() throws EmptyGroupException, CovarianceSingularException {
    if (generateStats) {
      try {
        dscrm_driver(3, 0, nVar, x, nGroups);
      } catch (SumOfWeightsNegException e) {
        throw new IMSLUnexpectedErrorException();
      }
      generateStats = false;
    }
    return saveD2;
  }

  /**
   * Returns the statistics.
   *
   * @return a double array containing the statistics.
   * @throws EmptyGroupException Thrown when a group is empty.
   * @throws CovarianceSingularException Thrown with the covariance matrix is
   *         singular.
   */
  public double[] getStatistics() throws EmptyGroupException, CovarianceSingularException {
    if (generateStats) {
      try {
        dscrm_driver(3, 0, nVar, x, nGroups);
      } catch (SumOfWeightsNegException e) {
        throw new IMSLUnexpectedErrorException();
      }
      generateStats = false;
    }
    double[] stats = new double[saveStats.length];
    System.arraycopy(saveStats, 0, stats, 0, saveStats.length);
    return stats;
  }

  /**
   * Returns the group to which each classified observation is assigned.
   *
   * @return an int array containing the class membership.
   */
  public int[] getClassMembership() {
    if (classify) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.MemberUnavailable",
          new Object[]{"class membership", "classify"});
    }
    int[] membership = new int[classMembership.length];
    System.arraycopy(classMembership, 0, membership, 0, classMembership.length);
    return membership;
  }

  /**
   * Returns the posterior probabilities of group membership for each
   * classified observation.
   *
   * @return a double matrix containing the probabilities.
   */
  public double[][] getProbability() {
    if (classify) {
      Messages.throwIllegalStateException("com.telvovio.stat", "DiscriminantAnalysis.MemberUnavailable",
          new Object[]{"probabilities", "classify"});
    }
    double[][] probabilities = new double[prob.length][prob[0].length];
    for (int i = 0; i < prob.length; i++) {
      System.arraycopy(prob[i], 0, probabilities[i], 0, prob[0].length);
    }
    return probabilities;
  }

  /**
   * Returns the number of rows of data encountered containing missing
   * values.
   *
   * @return an int, the number of rows with missing values.
   */
  public int getNRowsMissing() {
    return saveNRMiss;
  }

  /**
   * Returns the number of rows of data encountered containing missing
   * values.
   *
   * @return an int, the number of rows with missing values.
   */
  public int getNumberOfRowsMissing() {
    return saveNRMiss;
  }
}
