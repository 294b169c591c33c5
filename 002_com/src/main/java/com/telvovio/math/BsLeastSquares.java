package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.stat.Sort;

/**
The <code>BsLeastSquares</code> class computes weighted
least-squares approximation
to a set of data with a spline function.
 It finds a spline function with the number of specified
B-spline basis functions that minimizes a weighted
least-squares error criterion.
 The approximation is computed when the object is constructed.
 It is assumed that the data,
<img src="doc-files/BsLeastSquares1.gif" alt="data pair" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">
, for <em>i</em> = 0, 1, &hellip;,
(<code>nData</code> - 1)
is given.
The minimization problem that is solved is
<img src="doc-files/BsLeastSquares2.gif" alt="the fitted function" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">
 where <img src="doc-files/BsLeastSquares3.gif" alt="weight" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">
 is the weight function. The constructors set <img src="doc-files/BsLeastSquares4.gif" alt="weight is tau sub i=1 when i=0,...,nData-1" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">
.
 The spline that is being fit is the sum of
<code>nCoef</code> B-spline basis functions of order
<em>k</em> as described by the equation

<div ALIGN="CENTER"><img src="doc-files/BsLeastSquares5.gif" alt="The fitted function" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0"></div>

<br><br>
Two constructor methods allow the user a choice between selecting default values of
knots and values of weights or specifying them. If knots and weights are not
selected by the user, the knots are set equally spaced over the range of X values and weights
are all set equal to 1.0s.
<br><br>
Once the least-squares approximation is obtained, the spline computed can be
evaluated at <img src="doc-files/BsLeastSquares7.gif" alt="order derivative evaluated at some point" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0"> points using method  <code>evaluate</code>.

@see BSpline
 */
public class BsLeastSquares extends BSpline{
    // svUID
    static final private long serialVersionUID = 5058715506371854268L;
    static final private int check = Messages.check(0);

    /** Number of coefficients of the spline. */
    public int nCoef;
    /** Weights of the data points. */
    public double[] weight;

    // Default values value constructor
    /**
     * Constructor using the default order of the spline <i>k</i>,
     * which is 4.
     * The default weights and knots are chosen as follows:
     * <ol>
     *
     * <li> The knots are chosen to be equally spaced on the range of X
     * values. The knot values here are computed using the nCoef and
     * order <i>k</i> of the spline. The first <i>k</i> knot values are equal
     * to the starting X value (which is the smallest in the X data range).
     * The last <i>k</i> knot values are slightly larger than the largest
     * value in the X data range.
     * <p>
     * <li> All the weights are set equal to 1.
     * </ol>
     *
     * @param xData   A <code>double</code> array containing the X values
     * @param yData   A <code>double</code> array containing the Y values
     * @param nCoef   Number of coefficients
     *
     */
    public BsLeastSquares(double[] xData, double[] yData, int nCoef) {
        this(xData, yData, nCoef, 4);
    }

    // -------------------------------------------------------------------
    // Convenience constructors.
    // -------------------------------------------------------------------

    // Values constructor with choice of order
    /**
     * Constructor with the user choice of the order of the spline <i>k</i>.
     * The default weights and knots are chosen as follows:
     * <ol>
     *
     * <li> The knots are chosen to be equally spaced on the range of X
     * values. The knot values here are computed using the nCoef and
     * order <i>k</i> of the spline. The first <i>k</i> knot values are equal
     * to the starting X value (which is the smallest in the X data range).
     * The last <i>k</i> knot values are slightly larger than the largest
     * value in the X data range.
     * <p>
     * <li> All the weights are set equal to 1.
     * </ol>
     *
     * @param xData   A <code>double</code> array containing the
     *                                 X values.
     * @param yData   A <code>double</code> array containing the
     *                                 Y values.
     * @param nCoef   A <code>int</code> nCoef
     * @param order   An <code>int</code> for the order of the
     *                                 spline <tt>k</tt>.
     */
    public BsLeastSquares(double[] xData, double[] yData, int nCoef, int order) {
        // nCoef and order must be set before setDefaultKnots, which reads both fields to size and
        // fill knot.
        this.nCoef = nCoef;
        this.order = order;

        // Default weights are sized from xData.length, so they always match the data length that
        // fitLeastSquares checks.
        setDefaultWeights(xData.length);
        setDefaultKnots(xData);

        coef = new double[nCoef];

        fitLeastSquares(xData.length, xData, yData, weight, order, knot,
                        nCoef, coef);
    }

    // -------------------------------------------------------------------
    // Complete constructor.
    // -------------------------------------------------------------------

    // complete parameter constructor
    /**
     * The value constructor for the user to specify all parameters
     * <p>
     * <b>WARNING:</b>
     * <ul>
     * <li><code>knots</code>: weakly increasing knot sequence.
     * <li><code>nCoef</code>: Number of coefficients in the spline.
     * <ul>
     * <li> The <code>nCoef</code> is the particular number of coefficients
     * in the fitted spline.
     * <li> <img src="doc-files/nCoef.GIF" alt="nCoef condition" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">.
     * <li> <img src="doc-files/knots.GIF" alt="knots condition" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">.
     * </ul>
     * <li><code>order</code>
     * <ul>
     * <li> For further details
     * refer to the <A HREF="BSpline.html#order">order</A> vble in super-class
     * <code>BSpline</code>.
     * </ul>
     * </ul>
     * The complete parameter constructor is the most generalized of all
     * stated above.
     * <ul>
     * <img src="doc-files/BsLeastSquares8.gif" alt="fit spline Bspline basis functions" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">may be written as an abbreviation for
     * <img src="doc-files/BsLeastSquares9.gif" alt="fit spline sum" ALIGN="MIDDLE" BORDER="0" HSPACE="0" VSPACE="0">.
     * </ul>
     *
     * @param xData   A <code>double</code> array containing the
     *                                 X values.
     * @param yData   A <code>double</code> array containing the
     *                                 Y values.
     * @param nCoef   A <code>int</code> nCoef
     * @param order   An <code>int</code> for the order of the
     *                               spline <tt>k</tt>.
     * @param weights   A <code>double</code> array containing the
     *                                 weights.
     * @param knots   A <code>double</code> array containing the
     *                                 knots.
     */
    public BsLeastSquares(double[] xData, double[] yData, int nCoef, int order,
                          double[] weights, double[] knots) {
        this.nCoef = nCoef;
        this.order = order;
        int i;

        // weight and knot are copies, so later changes to the caller's arrays do not alter what
        // this object stores.
        weight = new double[weights.length];
        for (i = 0; i < weights.length; i++) {
            weight[i] = weights[i];
        }
        knot = new double[knots.length];
        for (i = 0; i < knots.length; i++) {
            knot[i] = knots[i];
        }

        // coef is allocated before the fit because fitLeastSquares writes the result into it.
        coef = new double[nCoef];
        fitLeastSquares(xData.length, xData, yData, weights, order, knots,
                        nCoef, coef);
    }

    /**
     * Sets the default weights: all the weights are set equal to 1.
     *
     * @param n the number of data values.
     */
    private void setDefaultWeights(int n) {
        weight = new double[n];
        int idx;

        // set all the weights to 1
        for (idx = 0; idx < n; idx++) {
            weight[idx] = 1.0;
        }
    }

    // -------------------------------------------------------------------
    // Auxiliary methods
    // -------------------------------------------------------------------
    // Default knots, equally spaced over the range of xData.
    private void setDefaultKnots(double[] xData) {
        double minX, maxX, range;
        int i;

        knot = new double[nCoef + order];

        // Check the order and set the knots.
        if (order < 1) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "NotPositive",
                new Object[] {"order", new Integer(order)});
            return;
        }

        if (nCoef < order) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "XLessOrEqualY", new Object[] {"order", "nCoef"});
            return;
        }

        // Each coefficient needs at least one data point, so nCoef may not exceed the number of
        // points.
        if (nCoef > xData.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "BSpline.nCoefLTxDataLength",
                new Object[]{new Integer(nCoef), new Integer(xData.length)});
            return;
        }

        // Set minimum and maximum values.
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        for (i = 0; i < xData.length; i++) {
            if (xData[i] < minX) {
                minX = xData[i];
            }
            if (xData[i] > maxX) {
                maxX = xData[i];
            }
        }
        range = Math.abs(maxX - minX);

        // Construct the nCoef - order + 2 interior and end knots.
        // Knots are set equally spaced over the range of xData.
        for (i = 1; i <= (nCoef - order + 2); ++i) {
            // This fills knot[order-1] through knot[nCoef] with nCoef - order + 2 equally spaced
            // values from minX to maxX. With nCoef = 6, order = 4 and range 3, the step is 3 / 3 =
            // 1.
            knot[i + order - 2] = minX +
                range * ((double)(i - 1) / (double)(nCoef - order + 1));
        }
        // Nudging the last interior knot past the largest X keeps every data point inside the base
        // interval, so the range check in accumulateAndSolveNormalEquations passes. Example: nCoef
        // = 6, order = 4, X in [0, 3] gives knot = {0, 0, 0, 0, 1, 2, 3.001, 3.001, 3.001, 3.001}.
        knot[nCoef] += .001;
        // Set the first ORDER - 1 knots equal to the leftmost knot.
        for (i = 1; i <= order - 1; ++i) {
            // The first order - 1 knots repeat knot[order-1], so the left end has multiplicity
            // order.
            knot[i - 1] = knot[order - 1];
        }
        // Set the last ORDER - 1 knots equal to the rightmost knot.
        for (i = 1; i <= order - 1; ++i) {
            // The last order - 1 knots copy the already nudged knot[nCoef], so the right end also
            // has multiplicity order.
            knot[i + nCoef] = knot[nCoef];
        }
    } // end of default knots setting

    /**
    Constructs the weighted least-squares approximation to a set of data over
    the spline.
    The spline is the sum of <code>nCoef</code> B-spline basis functions of order <code>order</code>
    that minimizes a weighted least-squares error criterion.
    <p>
    The knot sequence of the approximating spline also defines the subintervals.
    <br>
    <li> nCoef &ge; order.
    <li> order &ge; 1.
    <li> yData.length = xData.length.
    <li> weight.length = xData.length.
    <li> The weights must be non-negative and must not all be zero.
    <p>
    @param n Number of data points.
    @param x Vector of length <em>n</em> containing the values of the
    abscissae of the data to be approximated.
    @param y Vector of length <em>n</em> containing the ordinates of
    the data points.
    @param w Vector of length <em>n</em> containing non-negative weights to use
    for the approximation.
    @param k Order of spline fit.
    @param knots Array of length <code>nCoef</code> + <code>order</code> specifying the knots.
    @param nCoef Number of coefficients.
    @param coef The computed spline coefficients.
     */
    private void fitLeastSquares(int n, double[] x, double[] y, double[] w,
                                int k, double[] knots, int nCoef,
                                double[] coef) {
        // array for the banded normal equations; it is overwritten
        // by its Cholesky factor.
        double[] ata = new double[k * nCoef];

        // arrays for sorting
        double[] xwork = new double[n];
        double[] ywork = new double[n];
        double[] wwork = new double[n];
        int[] index = new int[n];

        int i;

        // do some argument checking.
        if (x.length != y.length) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "UnequalLengths", new Object[] {
                "xData", new Integer(x.length),
                "yData", new Integer(y.length)
            });
        }
        if (x.length != w.length) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "UnequalLengths", new Object[]{"xData",
                                        new Integer(x.length),
                                        "weight",
                                        new Integer(w.length)});
        }
        // The field knot is checked here. In the full constructor it is a copy of knots with the
        // same length, so the check also covers the array passed in.
        if (knot.length != order + nCoef) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "NotEqual",
                new Object[]{"knot",
                       new Integer(knot.length), new Integer(order + nCoef)});
        }

        // Validation guarantees n >= nCoef >= k >= 1. This is what makes the index-0 accesses
        // below valid.
        validateKnotsAndWeights(n, k, knots, w, nCoef);
        // set up data arrays for sorting
        for (i = 1; i <= n; ++i) {
            index[i - 1] = i - 1;
            xwork[i - 1] = x[i - 1];
        }
        // sort in ascending X; the index permutation is used to put
        // the Y values and weights in the same order.
        Sort.ascending(xwork, index);
        // Element 0 is copied before the loop, and the loop covers elements 1 .. n-1. Together
        // they apply the sort permutation to y and w.
        ywork[0] = y[index[0]];
        wwork[0] = w[index[0]];
        for (i = 2; i <= n; ++i) {
            ywork[i - 1] = y[index[i - 1]];
            wwork[i - 1] = w[index[i - 1]];
        }

        // compute the spline coefficients
        accumulateAndSolveNormalEquations(n, xwork, ywork, wwork, k, knots,
            nCoef, coef, ata);
    }

    /**
    Validates the order, the number of coefficients, the knots and the weights
    <ul>
    <li> 1st condition, t[i] &le; t[i+1], sorted properly.
    <li> 2nd condition, no knot has multiplicity greater than k.
    <li> 3rd condition, w[i] &gt;= 0 and not all w[i] are zero.
     </ul>
     */
    private void validateKnotsAndWeights(int n, int k, double[] t, double[] w,
                                        int nCoef) {
        int local_k, j;
        int nZeroWts = 0;

        if (k < 1) {
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "NotPositive",
                new Object[] {"order", new Integer(k)});
            return;
        }

        if (nCoef < k) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "XLessOrEqualY", new Object[] {"order", "nCoef"});
            return;
        }

        if (nCoef > n) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "BSpline.nCoefLTxDataLength",
                new Object[]{new Integer(nCoef), new Integer(n)});
            return;
        }

        // check the knots and weights passed in to fitLeastSquares
        local_k = 1;
        for (j = 2; j <= nCoef + k; ++j) {
            if (t[j - 1] == t[j - 2]) {
                // local_k counts the current run of equal knots. For example, with k = 4 a fifth
                // equal knot is rejected. The message reports the 0-based first and last index of
                // the run.
                local_k++;

                if (local_k > k) { // error
                    Messages.throwIllegalArgumentException(
                        "com.telvovio.math",
                        "BSpline.KnotMultiplicity",
                        new Object[]{"X", new Integer(j - 1 - local_k + 1),
                        new Integer(j - 1)});
                    return;
                }
            }
            else if (t[j - 1] < t[j - 2]) {// error
                Messages.throwIllegalArgumentException(
                    "com.telvovio.math",
                    "BSpline.KnotsNotIncreasing",
                    new Object[] {"X", new Integer(j - 2),
                    new Double(t[j - 2]),
                    new Integer(j - 1), new Double(t[j - 1])});
                return;
            }
            else {
                // A strict increase starts a new run of length 1.
                local_k = 1;
            }
        }

        // check weights
        for (j = 1; j <= n; ++j) {
            if (w[j - 1] == 0.0) nZeroWts++;
            // Zero weights are allowed and simply drop that point from the fit, while negative
            // weights are rejected.
            if (w[j - 1] < 0.0) { // error
                Messages.throwIllegalArgumentException(
                    "com.telvovio.math",
                    "BSpline.NegativeWeights",
                    new Object[]{"X", new Integer(j - 1),
                    new Double(w[j - 1])});
                return;
            }
        }
        // If all weights are zero, the normal matrix and right-hand side stay zero and no fit
        // exists.
        if (nZeroWts == n) { // error
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "BSpline.AllWeightsZero", (Object[])null);
            return;
        }
    }

    /**
    Accumulates and solves normal equations
     */
    private void accumulateAndSolveNormalEquations(int n, double[] x, double[] y,
                                double[] w, int k, double[] knots, int nCoef,
                                double[] coef, double[] ata) {
        int i, j, jj, jk;
        double wi;

        double[] b4coef = new double[k];
        double[] d4 = new double[k];
        double[] l4 = new double[k];

        // check the data passed in
        if (x[0] < knots[k - 1]) { // error
            // Every data point must lie in [knots[k-1], knots[nCoef]]. x is already sorted, so
            // checking x[0] and x[n-1] covers all points.
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "BSpline.DataTooSmall2",
                new Object[]{"X", new Double(x[0]),
                new Double(knots[k - 1])});
            return;
        }
        if (x[n - 1] > knots[nCoef]) { // error
            Messages.throwIllegalArgumentException(
                "com.telvovio.math",
                "BSpline.DataTooLarge2",
                new Object[]{"X", new Double(x[n - 1]),
                new Double(knots[nCoef]),
                "nCoef"});
            return;
        }
        // ata and coef are accumulated with +=, so both must start at zero.
        for (i = 0; i < k * nCoef ; i++) {
            ata[i] = 0.0;
        }

        for (i = 0; i < nCoef; i++) {
            coef[i] = 0.0;
        }
        // jj starts at k, so the first interval searched begins at knots[k-1], the left end of the
        // base interval.
        jj = k;

        // now accumulate the banded ATA matrix and the right hand side
        // in the vector coef.
        for (i = 1; i <= n; ++i) {
            // find interval containing this data point.
            while (jj < nCoef) {
                // x is sorted, so jj only moves forward and the search is linear over all points.
                // jj stays in [k, nCoef], and b4coef[0..k-1] pair with coefficients jj-k .. jj-1.
                if (x[i - 1] >= knots[jj]) ++jj;
                else break;
            }

            // evaluate the nonzero basis functions.
            b4int(knots, k, x[i - 1], jj, b4coef, d4, l4);

            // right hand side accumulation.
            for (j = 1; j <= k; ++j) {
                wi = b4coef[j - 1] * w[i - 1];
                // coef first holds the right-hand side, the sum of w * B * y. The solve at the end
                // overwrites it with the spline coefficients.
                coef[jj - k + j - 1] = coef[jj - k + j - 1] +
                    wi * y[i - 1];

                // left hand side accumulation. take advantage of symmetry.
                // the band is stored in 1D, so the element at row r and
                // band offset c is at r * k + c.
                for (jk = 0; jk < k - j + 1; ++jk) {
                    // The entry at row r = jj-k+j-1 and offset jk is column r + jk. Only the upper
                    // band is stored, and jk < k-j+1 keeps the column within the k basis functions
                    // that are nonzero at this point.
                    ata[(jj - k + j - 1) * k + jk] += wi * b4coef[j - 1 + jk];
                }
            }
        }

        // Use the Cholesky factorization to solve for the
        // coefficients of the approximating spline.
        factorBandedCholesky(ata , k, nCoef );
        solveBandedCholesky( ata, k, nCoef, coef);

    }

    /**
    Factors the banded matrix aa in place (Cholesky form, ia band entries
    per row, m rows). Pivots are stored inverted.
     */
    private void factorBandedCholesky(double[] aa, int ia, int m) {
        int i, j, k, mm, len;
        double sd;
        if ((m > 1))
        {
            for (k =1;k<=(m);k++)
            {
                // a row whose pivot is too small is set to zero
                if ( aa[(k-1)*ia] <= 5.562684646268003e-309)
                {
                    // A row whose pivot is at or below the threshold is zeroed. Its multipliers
                    // are then 0, so it does not change other rows in the solve, and its stored
                    // reciprocal is 0, so back substitution gives that coefficient 0.
                    for (i =1;i<=(ia);i++)
                    {
                        aa[i-1+(k-1)*ia] = 0.0;
                    }
                    continue;
                }
                // From here on the diagonal holds the reciprocal of the pivot, and the solve
                // multiplies by it instead of dividing.
                aa[(k-1)*ia] = 1.0/aa[(k-1)*ia];
                // Elimination reaches only the ia - 1 band neighbours that exist. Example: ia = 4,
                // m = 6, k = 5 gives mm = 1.
                mm = Math.min(ia-1,m-k);
                if (!(mm < 1))
                {
                    len = mm;
                    for (j =1;j<=(mm);j++)
                    {
                        // sd is the multiplier a(k, k+j) / pivot. It overwrites the off-diagonal
                        // entry once row k+j has been updated, so the factor holds unit
                        // multipliers plus inverted pivots, and no square roots are taken.
                        sd = aa[j+(k-1)*ia] * aa[(k-1)*ia];
                        for (i =1;i<=(len);i++)
                        {
                            // The target is row k+j at offset i-1 and the source is row k at
                            // offset i+j-1, which is the same column of the full matrix.
                            aa[i-1+(k+j-1)*ia] += -aa[i+j-1+(k-1)*ia] * sd;
                        }
                        // For each further j, row k+j shares one fewer band column with row k, so
                        // the update shortens.
                        len--;
                        aa[j+(k-1)*ia] = sd;
                    }
                }
            }
        }
        else if (aa[0] > 0.0)
        {
            aa[0] = 1.0/aa[0];
        }
    }

    /**
    Solves the banded system using the factorization in aa; the solution
    overwrites b.
     */
    private void solveBandedCholesky(double[] aa, int ia, int m, double[] b) {
        int j, k, ll, mm;
        // With one row the band degenerates to a single scalar, which holds the reciprocal pivot
        // or 0.
        if ((m  >  1)) {
            ll = ia-1;
            // forward substitution
            for (k =1;k<=(m);k++)
            {
                mm = Math.min(ll,m-k);
                if (!((mm<1)))
                {
                    for (j =1;j<=(mm);j++)
                    {
                        // Forward substitution uses the multipliers stored by
                        // factorBandedCholesky.
                        b[j+k-1] = b[j+k-1] - aa[j+(k-1)*ia] * b[k-1];
                    }
                }
            }
            // back substitution
            for (k =m;k>=(1);k--)
            {
                // Multiplying by the stored reciprocal pivot divides by the pivot.
                b[k-1] = b[k-1] * aa[(k-1)*ia];
                mm = Math.min(ll,m-k);
                if (!((mm<1)))
                {
                    for (j =1;j<=(mm);j++)
                    {
                        b[k-1] = b[k-1] - aa[j+(k-1)*ia] * b[j+k-1];
                    }
                }
            }
        }
        else b[0] = b[0] * aa[0];
    }
}
