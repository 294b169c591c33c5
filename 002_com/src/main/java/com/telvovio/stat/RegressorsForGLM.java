package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class provides utilities for generating arrays of regressors for the 
 * general linear regression model.
 */
public class RegressorsForGLM implements Serializable {
    private static final long serialVersionUID = 351364096931914156L;
private static final int check = Messages.check(0);
 
    /**
     * Creates one 0/1 dummy regressor column for every level of a
     * classification variable.
     */
    public static final int ALL = 1;

    /**
     * Creates dummy regressor columns for all but the last nonmissing level
     * of a classification variable; the last level is represented by zeros
     * in all of its dummy columns.
     */
    public static final int LEAVE_OUT_LAST = 2;

    /**
     * Sets each dummy regressor column corresponding to the last nonmissing
     * level to <i>&ndash;</i><i>1</i>.
     */
    public static final int SUM_TO_ZERO = 3;

    /**
     * Specifies how regressors are created for class variables.
     */
    private int dummyMethod = ALL;

    /**
     * User's data matrix
     */
    private double[][] x;

    /**
     * number of variables in data matrix
     */
    private int nVariables;

    /**
     * number of class variables in data matrix
     */
    private int nClassVariables;

    /**
     * number of continuous variables in data matrix
     */
    private int nContinuousVariables;

    /**
     * column to indicate which columns of data are classification variables
     */
    private int[] classColumns;

    /**
     * class value mapped to a specific classification level, this is an array
     * because there may be multiple class variables in the data
     */
    private Map<Double, Integer>[] classValues;

    /**
     * 2d array to describe the effects
     */
    private int[][] effects;



    /**
     * The number of missing rows for the getRegressors() method.
     */
    private int numberOfMissingRows = 0;

   /**
     * Class constructor.
     *
     * @param data  A 2-D double array used to model the regression.
     * @param nClassColumns an <tt>int</tt> for the number of columns of 
     * <tt>data</tt> that are class variables.
     *
     */
    public RegressorsForGLM (double[][] data, int nClassColumns) {
        checkDataMatrix(data);
        // Class variables are taken as the leading columns, so a value of 2 marks columns 0 and 1.
        // Anything from 0 (no class variables) up to every column is accepted.
        if ((nClassColumns < 0) || nClassColumns > nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", 
                               "RegressorsForGLM.ClassVariables", new Object[]{nClassColumns, nVariables});
        }
        classColumns = new int[nClassColumns];
        for (int i = 0; i < nClassColumns; i++) {
            classColumns[i] = i;
        }
        initialize();
    }

    /**
     * Class constructor.
     *
     * @param data A 2-D double array used to model the regression.
     * @param classColumns an <tt>int[]</tt> of indices of <tt>data</tt> columns
     *                     that contain classification variables.
     *
     */
    public RegressorsForGLM (double[][] data, int[] classColumns) throws CloneNotSupportedException
    {
        checkDataMatrix(data);

        for(int i = 0; i < classColumns.length; i++){
            // Each index must name an existing column, and all are checked before any state is
            // built from them.
            if(classColumns[i] < 0 || classColumns[i] >= nVariables){
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                           "RegressorsForGLM.ClassColumns", new Object[]{i, classColumns[i], nVariables});
            }
        }
        // Cloned so that later edits to the caller's array cannot change which columns are treated
        // as classification variables.
        this.classColumns = classColumns.clone();
        initialize();
    }

    /**
     * Checks the data matrix
     *
     * @param data A 2-D double array used to model the regression.
     */
    private void checkDataMatrix(double[][] data) {
        // Rejected here because data[0] is read below.
        if (data.length == 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", 
                               "RegressorsForGLM.NoObservations", null);
        }

        Matrix.checkMatrix(data);
        // The column count comes from the first row only.
        nVariables = data[0].length;
        // The matrix is kept by reference, not copied, so later edits to data show up in
        // getRegressors.
        x = data;
    }

    /**
     * Initializes the data.
     *
     */
    private void initialize() {
        nClassVariables = classColumns.length;
        nVariables = x[0].length;
        nContinuousVariables = nVariables - nClassVariables;
        classValues = (Map<Double, Integer>[])new Map[nClassVariables];

        //Determine unique entries and assign levels
        Set<Double>[] setClassValues = (Set<Double>[])new Set[nClassVariables];
        for (int k = 0; k < nClassVariables; k++) {
            setClassValues[k] = new HashSet<Double>();
        }
        for (int i = 0; i < x.length; i++) {
            for (int k = 0; k < nClassVariables; k++) {
                int c = classColumns[k];
                    // NaN marks a missing value and never receives a level.
                    if (!Double.isNaN(x[i][c])) {
                        setClassValues[k].add(x[i][c]);
                    }
            }
        }
        for (int k = 0; k < nClassVariables; k++) {
            classValues[k] = new HashMap<Double, Integer>();
            // Levels follow ascending numeric order from 0, so values {5, 2, 7} map to 2->0, 5->1,
            // 7->2. getRegressors adds one to these, so the largest value is the last level.
            TreeSet<Double> sortedSet = new TreeSet<Double>(setClassValues[k]);
            int level = 0;
            for (Double sortedVal : sortedSet) {
                classValues[k].put(sortedVal, Integer.valueOf(level++));
            }
        }
        // Construction always starts with main effects only, replacing any earlier effects.
        setModelOrder(1);
    }

    /**
     * Sets the method for generating dummy columns for classification variables.
     * @param method Named constant specifying how to treat levels of the dummies.  It must be one of ALL,  LEAVE_OUT_LAST,  or SUM_TO_ZERO.
     */
    public void setDummyMethod(int method) {
        if ((method != ALL) && (method != LEAVE_OUT_LAST) && (method != SUM_TO_ZERO)) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "RegressorsForGLM.DummyMethod", new Object[]{method, ALL, LEAVE_OUT_LAST, SUM_TO_ZERO});
        }
        dummyMethod = method;
    }

    /**
     * Returns the method for generating dummy columns for classification variables.
     *
     * @return  Integer value representing the method for generating dummy columns for classification variables.
     */
    public int getDummyMethod() {
        return dummyMethod;
    }

    /**
     * Specifying the mapping for the classification levels of a class variable.
     * This class assumes a mapping from the class variable level
     * to the dummy variable value of <i>1</i>, <i>2</i>, <i class="calibre12">k</i>, 
     * where <i class="calibre12">k</i> is the number of levels for the class variable. 
     * If the user does not wish to use this mapping they must call this method.
     * @param column an <tt>int</tt> for the column number of the class variable to search.
     * @param values a <tt>double[]</tt> of mapped levels for the class variable.
     */

     private void setClassification(int column, double[] values) {
        for (int k = 0; k < nClassVariables; k++) {
            if (classColumns[k] == column) {
                // Replaces the sorted levels, so values[i] becomes level i.
                classValues[k].clear();
                for (int i = 0; i < values.length; i++) {
                    classValues[k].put(values[i], Integer.valueOf(i));
                }
                return;
            }
        }
        Messages.throwIllegalArgumentException("com.telvovio.stat", "RegressorsForGLM.SetClassification", new Object[]{column});
    }

    /**
     * Returns classification maps of given class variable.  If no such variable exists
     *   return null.
     * @param column an <tt>int</tt> representing class variable index.
     * @return a <tt>double[]</tt> of the class values ordered by level if the given column pertains to a classification variable.
     */

    private double[] getClassificationMapping(int column) {
        for (int k = 0; k < nClassVariables; k++) {
            if (classColumns[k] == column) {
                 Set<Double> valueSet = classValues[k].keySet();
                 double[] classificationValues = new double[classValues[k].size()];
                 for (final double val : valueSet) {
                     final Integer level = classValues[k].get(val);
                     if (level != null) {
                         // Inverts the level map into an array indexed by level.
                         classificationValues[level] = val;
                     }
                 }
                return classificationValues;
            }
        }
        return null;
    }



    /**
     * Returns the number of rows with missing values found by the last call
     * to getRegressors().
     * @return an <tt>int</tt>
     */
    public int getNumberOfMissingRows() {
        return numberOfMissingRows;
    }

    /**
     * Sets the order of the model.
     * Order 1 includes main effects only. Order 2 includes all 1st and
     * 2nd order effects. Only orders 1 and 2 are supported.
     * @param order the order of the model.
     */
    public void setModelOrder(int order) {
        int e = 0;
        switch(order) {
        case 1:
            effects = new int[nVariables][1];
            for (int i = 0; i < nVariables; i++) {
                effects[i][0] = i;
            }
            break;
        case 2:
            // Counts every main effect, one square per continuous variable, and every unordered
            // pair. With 3 variables of which 1 is a class variable: 1 + 2*2 + 3 = 8, i.e. 3 main
            // effects, 2 squares and 3 pairs.
            int numberOfEffects = nClassVariables + 2 * nContinuousVariables +
                                  nVariables*(nVariables-1)/2;
            effects = new int[numberOfEffects][];

            // create first order effects
            for (int k = 0; k < nVariables; k++) { // main effects
                effects[e++] = new int[] {k};
            }
            for (int k = 0; k < nVariables; k++) { // squared main effects
                boolean isClassVariableK = false;
                for (int i = 0; i < nClassVariables; i++) {
                    if (classColumns[i] == k) {
                        isClassVariableK = true;
                        break;
                    }
                }
                // Only continuous variables get a squared term, which is why the count above uses
                // 2 * nContinuousVariables.
                if (!isClassVariableK) { // do not square class variables
                    effects[e++] = new int[] {k,k};
                }
            }
            for (int i = 0; i < nVariables; i++) { // 2nd order effects
                for (int k = 0; k < i; k++) {
                    // Pairs are ordered by the larger index, then the smaller: {0,1}, {0,2},
                    // {1,2}, {0,3}, ...
                    effects[e++] = new int[] {k,i};
                }
            }
            break;
        default:
            // Any order but 1 or 2 throws before effects is assigned, so the previous effects
            // remain.
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                             "RegressorsForGLM.ModelOrder", new Object[]{order});
        }
    }

    /**
     * Sets the effects.  The meaning of the effects are as follows.
     * A set of indices specifies the effect.  For example, if there are 10 variables, the effects
     * of the first order, main effects, would be {{0},{1},...,{9}}.  The second order effects is:
     * {{0},{1},...,{9},{0,0},{1,1},...{9,9},{0,1},{0,2},...{8,9}} .
     * @param effects a <tt>int[][]</tt> for the effects.
     */
     public void setEffects(int[][] effects) throws CloneNotSupportedException
     {
        for(int i = 0; i < effects.length; i++){
            for(int j = 0; j < effects[i].length; j++){
                int v = effects[i][j];
                // Every index must name a column. An empty effect passes and yields one regressor
                // column that holds 1.0 in every row.
                if( v < 0 || v >= nVariables)
                    Messages.throwIllegalArgumentException("com.telvovio.stat",
                                "RegressorsForGLM.Effects", new Object[]{nVariables, i, j, v});
            }
        }
        // Deep copy: both the outer array and each row are cloned, so the caller cannot change the
        // effects afterwards.
        this.effects = effects.clone();
        for(int i=0; i<effects.length; i++) this.effects[i] = effects[i].clone();
    }





    /**
     * Returns the effects
     * @return a <tt>int[][]</tt> of the effects.
     */
    public int[][] getEffects() throws CloneNotSupportedException {
        int[][] copy = new int[effects.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = effects[i].clone();
        }
        return copy;
    }



    /**
     * Returns the indices of the columns of the design matrix that correspond to the
     * regressors for each effect.  The length of output array is equal to the
     * number of effects.  The ith element of the output is an int[] of indices for the
     * ith effect.  This is a method that is useful as a post-processing step after a call to getRegressors().
     * @return an <tt>int[][]</tt> of the columns of the regressors for each effect.
     */
    public int[][] getEffectsColumns() {
        final int nEffects = effects.length;
        int cols[][] = new int[nEffects][];
        int nextCol = 0;
        for (int i = 0; i < nEffects; i++) {
            int nColsThisEffect = 1;
            for (int j = 0; j < effects[i].length; j++) {
                int c = effects[i][j];
                for (int k = 0; k < classColumns.length; k++) {
                    if (c == classColumns[k]) {
                      // A class variable multiplies the effect's width by its level count, less
                      // one unless dummyMethod is ALL. Continuous variables leave the width
                      // unchanged. For example, three levels times one continuous variable under
                      // LEAVE_OUT_LAST gives 2 columns.
                      int dim = classValues[k].size();

                      if (dummyMethod != ALL) dim --;
                      nColsThisEffect *= dim;
                    }
                }
            }
            cols[i] = new int[nColsThisEffect];
            // Columns are numbered consecutively in effect order, the same layout getRegressors
            // writes.
            for (int j = 0; j < nColsThisEffect; j++) {
                cols[i][j] = nextCol++;
            }
        }
        return cols;
    }

    /**
     * Returns number of regressors.
     * @return an <tt>int</tt>
     */
    public int getNumberOfRegressors() {
        int cnt = 0;
        int sub = dummyMethod == ALL ? 0 : 1;
        for (int j = 0; j < effects.length; j++) {
            int sze = 1;
            for (int i = 0; i < effects[j].length; i++) {
                int c = effects[j][i];
                int k = 0;
                while (k < nClassVariables && classColumns[k] != c) k++;
                if (k < nClassVariables) {
                    // Same width rule as getEffectsColumns. A class variable with a single level
                    // gives 0 columns when a level is dropped.
                    sze *= classValues[k].size() - sub;
                }
            }
            cnt += sze;
        }
        return cnt;
    }

    /**
     * Compute design based on method.
     * @return a <tt>double[][]</tt> of regressors.
     */
    public double[][] getRegressors() {
        final double NaN = Double.NaN;

        final int nObs = x.length; // number of observations
        final int nEffects = effects.length;
        final int sub = ((dummyMethod == ALL) ? 0 : 1);
                     // when no deletion of a level, sub = 0; otherwise, sub = 1
        int nRegs = getNumberOfRegressors();
        double[][] result = new double[x.length][nRegs];
        final int[][] effectsColumns = getEffectsColumns();

        int jk;   // jk = offset of the nonzero regressor within the current effect's columns
        int eff;  // eff = current effect
        int lev;
        int c;    // c   = variable index
        int colr; // colr = col being augmented with width of terms
        double r; // The value of the variable in data
        boolean ismiss; // ismiss = true, if missing for this effect
        boolean rowMiss;// rowMiss = true, if missing within a row for any effect
        double tmp;      // product of the continuous values of the effect
        int level;       // level associated with current class var in the data

        // Reset on each call, so the count reflects this call only.
        numberOfMissingRows = 0;
        for (int row = 0; row < nObs; row++) {   // Loop around rows
            int colBegin = 0; // initialize to first column of row; eff col near "colBegin + 0"

            ismiss = false;
            rowMiss = false;
            for (eff = 0; eff < nEffects; eff++) { // Loop over effects
                // Compute row values for regressors
                // An effect with a single-level class variable has no columns when a level is dropped.
                if (dummyMethod != ALL && effectsColumns[eff].length == 0) continue;
                int colw  = 1;
                tmp = 1.0;
                jk  = 0;

                // start at the last element of the effect
                int classVariableSeenCount = 0;
                int lastLevelCount = 0; // number of class variables of the effect at their last level
                // Variables are taken from last to first, so the last variable of the effect
                // varies fastest within the block. For effect {a, b} with 2 and 3 levels under
                // ALL, the nonzero column is (levelA - 1) * 3 + (levelB - 1). So a at level 2 and
                // b at level 1 give column 3.
                for (int p = effects[eff].length; p >= 1; p--) {
                    c = effects[eff][p - 1];
                    r = (double)x[row][c];

                    // A NaN in any variable makes the whole effect missing. Later variables then
                    // only widen colw, so the block still spans its full width.
                    if (Double.isNaN(r)) {
                        ismiss = true; // current level of effect corresponds to a missing variable, so the fact's missing
                    }

                    // col is a continuous variable
                    int cc;
                    // cc is the 1-based position of c in classColumns, or nClassVariables + 1 when
                    // c is continuous.
                    for (cc = 1; cc <= nClassVariables && classColumns[cc - 1] != c; cc++);
                    boolean isNotClassVariable = cc > nClassVariables;

                    if (isNotClassVariable) {
                        // case a.1:  current fact corresponds to continuous variable
                        lev = 0;
                        if (!ismiss) {
                            // Once a class variable has reached its last level under SUM_TO_ZERO,
                            // the block is already written into result. This factor therefore
                            // scales those columns instead of tmp.
                            if (lastLevelCount != 0 && dummyMethod == SUM_TO_ZERO) {
                                for (int i = 0; i < colw; i++) {
                                    result[row][colBegin + i] *= r;
                                }
                            } else {
                                tmp *= r;
                            }
                        }
                    } else {
                        // case b:  current fact corresponds to a classification variable being treated as regressor

                        // column width for subsequent levels of the effect depends on the old level
                        int maxmiss = classValues[cc - 1].size();
                        // The level lookup is skipped for missing values, since NaN has no entry
                        // in the level map.
                        if (ismiss) { // if missing, only widen the dummy group
                            colw *= maxmiss - sub; // width of subsequent dummy levels
                        } else {
                            classVariableSeenCount ++;
                            // jk0 = start of class var <k> entries among all class levels
                            int jk0 = 0;
                            for (int i = 0; i < cc - 1; i++) {
                                jk0 += classValues[i].size();
                            }
                            // Levels are made 1-based here, so level == maxmiss means the last
                            // level.
                            level = classValues[cc - 1].get(Double.valueOf(r)).intValue() + 1;

                            if (level > maxmiss) { // then entry is missing
                                ismiss = true;  // row becomes missing for subsequent columns of effect
                                colw *= maxmiss - sub;
                            } else if (maxmiss == 1 && dummyMethod != ALL) {  // degenerate case, only 1 level for
                                                                                  // a classification variable
                                ismiss = false;
                            } else {
                                if (level == maxmiss) {
                                    lastLevelCount++;
                                }
                                if (lastLevelCount != 0 && dummyMethod != ALL) {
                                    if (level == maxmiss && dummyMethod == SUM_TO_ZERO) {
                                        if (classVariableSeenCount == 1) {
                                            // This is the first class variable processed and it is
                                            // at its last level. All of its maxmiss - 1 columns
                                            // get -tmp, the sum-to-zero coding of the last level.
                                            for (int i = 0; i < maxmiss - 1; i++) {
                                                result[row][colBegin + i] = -tmp;
                                            }
                                        } else {
                                            // The first last-level variable met after other class
                                            // variables starts the block from a single -tmp at jk.
                                            // A further last-level variable flips the sign of the
                                            // block already written.
                                            if (lastLevelCount == 1) {
                                                for (int i = 0; i < colw; i++) {
                                                    result[row][colBegin + i] = 0.0;
                                                }
                                                result[row][colBegin + jk] = -tmp;
                                            } else {
                                                for (int i = 0; i < colw; i++) {
                                                    result[row][colBegin + i] *= -1.0;
                                                }
                                            }
                                            colr = colBegin + colw;
                                            // The block is copied into each of the maxmiss - 1
                                            // slots. For {a, b} with 3 levels each, a at level 3
                                            // and b at level 1, the b block [-1, 0] becomes [-1,
                                            // 0, -1, 0].
                                            for (int i = 2; i <= maxmiss - 1; i++) {
                                                for (int a = 0; a < colw; a++) {
                                                    result[row][colr + a] = result[row][colBegin + a];
                                                }
                                                colr += colw;
                                            }
                                        }
                                    } else if (dummyMethod == SUM_TO_ZERO) {
                                        // A non-last level after a last-level variable moves the
                                        // existing block into slot level - 1 and zeroes the other
                                        // slots. The copy must come before the leading slots are
                                        // zeroed, because the source block sits in the first slot.
                                        int offset = (level - 1) * colw;
                                        colr = colBegin + offset;
                                        for (int i = 0; i < colw; i++) {
                                            result[row][colr + i] = result[row][colBegin + i];
                                        }
                                        for (int i = 0; i < offset; i++) {
                                            result[row][colBegin + i] = 0.0;
                                        }
                                        int tailBegin = colr + colw;
                                        int tailLength = colw * (maxmiss - 1 - level);
                                        for (int i = 0; i < tailLength; i++) {
                                            result[row][tailBegin + i] = 0.0;
                                        }
                                    }
                                } else {
                                    // Position of this level within the block, scaled by the width
                                    // of the variables already processed.
                                    jk += (level - 1) * colw;
                                }
                                colw *= maxmiss - sub;
                            }
                        }
                    }
                }
                int effBegin = colBegin;
                // colw now equals this effect's column count, so the next effect starts right
                // after it.
                colBegin += colw; // the next effect's regressors start after this effect's columns

                // The whole block is filled with NaN. The row is counted once, however many of its
                // effects are missing.
                if (ismiss) {   // if there are any NaNs in effect's fact
                    rowMiss = true;
                    for (int i = 0; i < colw; i++) {
                        result[row][effBegin + i] = NaN;
                    }
                } else if (dummyMethod != ALL && lastLevelCount != 0) {
                    // Under LEAVE_OUT_LAST a last-level value is coded as all zeros. Under
                    // SUM_TO_ZERO the block built above is kept as is.
                    if (dummyMethod == LEAVE_OUT_LAST) {
                        for (int i = 0; i < colw; i++) {
                            result[row][effBegin + i] = 0.0;
                        }
                    }
                } else {
                    for (int i = 0; i < colw; i++) {
                        result[row][effBegin + i] = 0.0;
                    }
                    // Otherwise exactly one column of the block is set, to the product of the
                    // continuous values, or 1.0 when there are none.
                    result[row][effBegin + jk] = tmp;
                }
                // Reset so that a missing effect does not mark the following effects of this row.
                ismiss = false;
            } //go to next effect
            if (rowMiss) numberOfMissingRows ++;
        } //go to next row
        return result;
    }

}
