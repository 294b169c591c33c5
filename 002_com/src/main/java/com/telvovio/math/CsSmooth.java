package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Spline for cubic smoothing splines.
 * <p>
 * Class CsSmooth computes a smoothing cubic spline.
 * The constructor creates a spline
 * with smoothing parameter that is chosen using
 * generalized cross-validation (GCV). The GCV method
 * trades off the competing objectives of fitting the data and producing
 * a smooth fit.
 * </p>
 */
public class CsSmooth extends Spline {
    /**
     * serialVersionUID is fixed, but every working field is transient, so a deserialized spline
     * keeps only what Spline itself stores.
     */
    private static final long serialVersionUID = 5282470638965246153L;

    /* check status parameter */
    private static final int
            check = Messages.check(0);

    // Constants for the algorithm.
    private static final double
            tau = 1.618033989,
            ratio = 2.0;

    // Private fields used in the algorithm
    private transient int nData;
    /**
     * smoothedY holds the second divided differences of the ordinates, which are the right-hand
     * side for computeGcv. c5scv overwrites it with the smoothed ordinates.
     */
    private transient double[]
            smoothedY,
            weight;  // Rescaled copy of observation weights.
    /**
     * avh is the mean break point spacing. Every interval is divided by it, so the band entries do
     * not depend on the scale of x.
     */
    private transient double
            pWeight,  // Smoothing parameter
            qWeight,  // qWeight = 1 - pWeight
            avh;
    /**
     * These arrays are sized nData + 2 so the loops can read two places beyond either end. The
     * padding entries are kept at zero.
     */
    private transient double[][]
            bandMatrix,
            bandDiagonals;
    private transient double[] secondDerivs;
    private transient double[] weightedJumps;
    private transient boolean finished;

    /**
     * Constructor.
     * <p>
     * This simpler constructor calls the general constructor with unit weights.
     *
     * @param xData double[] xData[i] is the abscissa of the ith data point;
     * values are assumed to be distinct.
     * @param yData double[] yData[i] is the ordinate value of the ith data point
     */
    public CsSmooth(double[] xData, double[] yData) {
        this(xData, yData, defaultWeight(xData.length));
    }

    private static double[] defaultWeight(int n) {
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = 1.0;
        }
        return result;
    }

    /**
     * Constructor.
     *
     * @param xData double[] xData[i] is the abscissa of the ith data point;
     * values are assumed to be distinct.
     * @param yData double[] yData[i] is the ordinate value of the ith data point
     * @param weight double[] weight[i] is the relative weight given to the ith
     * data point in determining the smoothing spline. Weights must be
     * nonnegative and not all zero.
     */
    public CsSmooth(double[] xData, double[] yData, double[] weight) {

        double
                fx = 0.0,
                pu = 0.0,
                tol = -1.0;

        // Length of input data is the number of data points.
        nData = xData.length;

        // Must have at least three data points in order to smooth.
        if (nData < 3) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "TooFewPoints",
                    new Object[] {"xData",
                            new Integer(nData),
                            new Integer(3)});
        }
        if (xData.length != yData.length) {
            Messages.throwIllegalArgumentException(

                    "com.telvovio.math", "UnequalLengths",
                    new Object[] {"xData",
                            new Integer(xData.length),
                            "yData",
                            new Integer(yData.length)});
        }
        if (xData.length != weight.length) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "UnequalLengths",
                    new Object[] {"xData",
                            new Integer(xData.length),
                            "weight",
                            new Integer(weight.length)});
        }

        // Allocate space.
        this.weight = new double[weight.length];
        System.arraycopy(weight, 0, this.weight, 0, weight.length);
        // setupSystem reads breakPoint and coef[][0], so the data must be copied and sorted before
        // it runs. The copy this.weight is sorted with them; the caller's array is left unchanged.
        copyAndSortData(xData, yData, this.weight);
        bandMatrix = new double[3][nData + 2];
        bandDiagonals = new double[2][nData + 2];
        secondDerivs = new double[nData + 2];
        weightedJumps = new double[nData + 2];
        smoothedY = new double[nData];

        // Check the weights.
        int n = 0;
        for (int i = 0; i < nData; i++) {
            if (weight[i] == 0.0) {
                n++;
            }
            if (weight[i] < 0.0) {
                Messages.throwIllegalArgumentException(
                        "com.telvovio.math", "CsSmooth.WeightNegative",
                        new Object[] {
                                new Integer(i),
                                new Double(weight[i])});
            }
        }
        if (n == nData) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "CsSmooth.WeightAllZero", null);
        }

        // Misc. initial steps.
        @SuppressWarnings("unused")
        double svTrace = setupSystem();

        // Bracket the minimum of the GCV function from below.
        double pl = 1.0;
        // The search over p starts from p = 1 and p = 2. It halves pl while the GCV value keeps
        // falling.
        double pm = ratio * pl;
        double phm = computeGcv(pm);
        int iflag = 0;
        for (;;) {
            double phl = computeGcv(pl);
            // The negated test also ends the loop on a NaN GCV value.
            if (!(phl < phm)) {
                break;
            }
            // pWeight is zero once 1 + p rounds to 1, and smaller p cannot change the fit. The
            // state stays at this pl, where the smoothed values equal the data.
            if (pWeight <= 0.0) {
                iflag = 1;
                break;
            }
            pm = pl;
            phm = phl;
            pl /= ratio;
        }

        // Bracket the minimum of the GCV function from above.
        if (iflag == 0) {
            // pu doubles while GCV keeps falling, so [pl, pu] ends up bracketing a minimum near
            // pm.
            pu = ratio * pm;
            for (;;) {
                fx = computeGcv(pu);
                if (!(fx < phm)) {
                    break;
                }
                // qWeight is zero once 1 + p rounds to p. The state left here has zero second
                // derivatives, so every piece is linear.
                if (qWeight <= 0.0) {
                    iflag = 1;
                    break;
                }
                pm = pu;
                phm = fx;
                pu *= ratio;
            }
        }

        // Golden section search between pl and pu.
        if (iflag == 0) {
            double phl;
            double phu = fx;
            // The two probes sit at golden-ratio positions. For example, pl = 1 and pu = 4 give
            // step = 1.854, tu = 2.854 and tl = 2.146. Each pass reuses one probe and evaluates
            // only one new point.
            double step = (pu - pl) / tau;
            double tu = pl + step;
            double tl = pu - step;
            double phtl = computeGcv(tl);
            double phtu = computeGcv(tu);
            for (;;) {
                if (phtl < phtu) {
                    pu = tu;
                    phu = phtu;
                    tu = tl;
                    phtu = phtl;
                    step /= tau;
                    tl = pu - step;
                    phtl = computeGcv(tl);
                }
                else {
                    pl = tl;
                    phl = phtl;
                    tl = tu;
                    phtl = phtu;
                    step /= tau;
                    tu = pl + step;
                    phtu = computeGcv(tu);
                }
                // delp is the relative bracket width; pl = 1 and pu = 4 give 0.6. The search ends
                // when it reaches machine epsilon or its square no longer changes 1.0. The negated
                // tests also end it on NaN.
                double delp = (pu - pl) / (pl + pu);
                if (!(delp * delp + 1.0 > 1.0) || !(delp > 2.2204460492503e-16)) {
                    // c5scv works from the state of the last computeGcv call, so the midpoint is
                    // evaluated once more to leave the chosen p in place.
                    computeGcv((pl + pu) * 0.5);
                    break;
                }
            }
        }

        // This call must follow the last computeGcv call, since it uses pWeight, qWeight,
        // secondDerivs and weightedJumps as that call left them.
        c5scv();

        // Store the smoothed values and scale the derivative coefficients.
        coef[nData - 1][0] = 0.0;
        coef[nData - 1][1] = 0.0;
        coef[nData - 1][2] = 0.0;
        coef[nData - 1][3] = 0.0;
        for (int i = 0; i < nData; i++) {
            coef[i][0] = smoothedY[i];
            // This turns the t^2 and t^3 coefficients into the second and third derivatives at the
            // left break point (2c and 6d).
            coef[i][2] = 2.0 * coef[i][2];
            coef[i][3] = 6.0 * coef[i][3];
        }

        // The last row carries only the value at the final break point, and its derivative entries
        // stay zero.
        coef[nData - 1][1] = 0.0;
        coef[nData - 1][2] = 0.0;
        coef[nData - 1][3] = 0.0;

    }

    /************************************************************************
     ************************************************************************
     ************************************************************************
     * CONSTRUCTOR PRIVATE INSTANCE METHODS
     ************************************************************************
     ************************************************************************
     ************************************************************************/

    /**
     * Computes the average spacing, scales the weights and sets up the
     * banded matrices needed for spline smoothing.
     * @return the factor by which the weights were scaled.
     */
    private double setupSystem() {

        // Compute the average spacing of breakPoint vector;
        double tAvh = 0.0;
        for (int i = 1; i <= nData - 1; i++) {
            tAvh += breakPoint[i] - breakPoint[i - 1];
        }
        // nData is at least 3 here, so the divisor is never zero.
        avh = tAvh / (nData - 1);

        // Scale weight vector.
        double svTrace = Math.sqrt(BLAS.dot(nData, weight, 0, weight, 0) / nData);
        BLAS.scal(nData, 1.0 / svTrace, weight, 0);

        // Set up the banded matrices and the second divided differences
        // of the ordinates.
        double
                ht = (breakPoint[1] - breakPoint[0]) / avh,
                dy = (coef[1][0] - coef[0][0]) / ht,
                htl,
                dyl;

        // Row i of each band belongs to interior point i - 1. A repeated abscissa makes ht zero
        // and the quotients infinite or NaN.
        for (int i = 2; i <= nData - 1; i++) {
            htl = ht;
            ht = (breakPoint[i] - breakPoint[i - 1]) / avh;
            dyl = dy;
            dy = (coef[i][0] - coef[i - 1][0]) / ht;
            smoothedY[i - 1] = dy - dyl;
            bandDiagonals[0][i] = 2.0 * (htl + ht) / 3.0;
            bandDiagonals[1][i] = ht / 3.0;
            bandMatrix[2][i] = weight[i - 2] / htl;
            bandMatrix[0][i] = weight[i] / ht;
            bandMatrix[1][i] = -weight[i - 1] / htl - weight[i - 1] / ht;
        }

        // The entries past the last interior row are zeroed so the products below read zero at i =
        // nData - 1.
        bandMatrix[1][nData] = 0.0;
        bandMatrix[2][nData] = 0.0;
        bandMatrix[2][nData + 1] = 0.0;

        for (int i = 2; i <= nData -1; i++) {
            // Columns 1 to 3 of coef store the diagonal and two upper bands of the weighted
            // difference operator times its transpose. computeGcv reads them for every p, and
            // c5scv overwrites them at the end.
            coef[i - 1][1] = bandMatrix[0][i] * bandMatrix[0][i] + bandMatrix[1][i] * bandMatrix[1][i] + bandMatrix[2][i] * bandMatrix[2][i];
            coef[i - 1][2] = bandMatrix[0][i] * bandMatrix[1][i + 1] + bandMatrix[1][i] * bandMatrix[2][i + 1];
            coef[i - 1][3] = bandMatrix[0][i] * bandMatrix[2][i + 2];
        }

        return svTrace;
    }

    /**
     * This evaluates the GCV score for p and leaves pWeight, qWeight, secondDerivs, weightedJumps
     * and bandMatrix set for that p. coef and bandDiagonals are only read, so p values can be
     * tried in any order.
     */
    private double computeGcv(double p) {

        // Compute smoothing parameters
        // pWeight = p/(1+p)
        // qWeight = 1/(1+p)
        double pWeight1 = 1.0 + p;
        // For example, p = 1 gives pWeight = qWeight = 0.5.
        pWeight = p / pWeight1;
        qWeight = 1.0 / pWeight1;
        // Exact zeros at the extremes of p let the bracketing loops detect that p has left the
        // usable range.
        if (pWeight1 == 1.0) {
            pWeight = 0.0;
        }
        if (pWeight1 == p) {
            qWeight = 0.0;
        }

        // Factor the banded system pWeight*coef + qWeight*bandDiagonals
        // into bandMatrix.
        double
                utemp0 = 0.0,
                utemp1 = 0.0,
                utemp2 = 0.0;

        // bandMatrix[0] receives the reciprocal pivots of an LDL' factorization of the five-band
        // system. The zeroed leading entries make the correction terms of the first rows vanish.
        bandMatrix[0][0] = 0.0;
        bandMatrix[0][1] = 0.0;
        for (int i = 1; i < nData - 1; i++) {
            bandMatrix[2][i - 1] = utemp0 * bandMatrix[0][i - 1];
            bandMatrix[1][i] = utemp1 * bandMatrix[0][i];
            bandMatrix[0][i + 1] = 1.0 / (pWeight * coef[i][1] + qWeight * bandDiagonals[0][i + 1] - utemp1 * bandMatrix[1][i] - utemp0 * bandMatrix[2][i - 1]);
            utemp1 = pWeight * coef[i][2] + qWeight * bandDiagonals[1][i + 1] - utemp2 * bandMatrix[1][i];
            utemp0 = utemp2;
            utemp2 = pWeight * coef[i][3];
        }

        // Solve the factored system for secondDerivs.
        double uerr = 0.0;

        // Zero second derivatives at both end points, plus zero padding, give natural end
        // conditions.
        secondDerivs[0] = 0.0;
        secondDerivs[1] = 0.0;

        for (int i = 1; i < nData - 1; i++) {
            secondDerivs[i + 1] = smoothedY[i] - bandMatrix[1][i] * secondDerivs[i] - bandMatrix[2][i - 1] * secondDerivs[i - 1];
        }
        secondDerivs[nData] = 0.0;
        secondDerivs[nData + 1] = 0.0;

        for (int i = nData - 1; i >= 2; i--) {
            secondDerivs[i] = bandMatrix[0][i] * secondDerivs[i] - bandMatrix[1][i] * secondDerivs[i + 1] - bandMatrix[2][i] * secondDerivs[i + 2];
        }

        utemp0 = 0.0;
        // weightedJumps[i] is the weighted jump in slope of the second-derivative sequence at
        // point i - 1, and uerr sums their squares.
        for (int i = 1; i <= nData - 1; i++) {
            utemp1 = utemp0;
            utemp0 = (secondDerivs[i + 1] - secondDerivs[i]) / ((breakPoint[i] - breakPoint[i - 1]) / avh);
            weightedJumps[i] = weight[i - 1] * (utemp0 - utemp1);
            uerr += weightedJumps[i] * weightedJumps[i];
        }

        weightedJumps[nData] = weight[nData - 1] * (-utemp0);
        uerr += (weightedJumps[nData] * weightedJumps[nData]);

        // Compute the bands of the inverse of the factored matrix.
        bandMatrix[0][nData] = 0.0;
        bandMatrix[1][nData] = 0.0;
        bandMatrix[0][nData + 1] = 0.0;
        // The factor is replaced by the central bands of its inverse, working upward. Each row
        // needs the rows below it already done.
        for (int i = nData - 1; i >= 2; i--) {
            utemp1 = bandMatrix[1][i];
            utemp0 = bandMatrix[2][i];
            bandMatrix[1][i] = -utemp1 * bandMatrix[0][i + 1] - utemp0 * bandMatrix[1][i + 1];
            bandMatrix[2][i] = -utemp1 * bandMatrix[1][i + 1] - utemp0 * bandMatrix[0][i + 2];
            bandMatrix[0][i] += -utemp1 * bandMatrix[1][i] - utemp0 * bandMatrix[2][i];
        }

        // Accumulate sum for estimated mean-square error.
        double
                tAmse0 = 0.0,
                tAmse1 = 0.0,
                tAmse2 = 0.0,
                amse;

        for (int i = 2; i <= nData - 1; i++) {
            tAmse0 += bandMatrix[0][i] * coef[i - 1][1];
            tAmse1 += bandMatrix[1][i] * coef[i - 1][2];
            tAmse2 += bandMatrix[2][i] * coef[i - 1][3];
        }

        // Compute amse from other sums.
        amse = tAmse0 + 2.0 * (tAmse1 + tAmse2);

        // Compute gcv.
        return nData * uerr / (amse * amse);
    }

    /**
     * Computes the smoothed ordinates and the spline coefficients from the
     * solution of the smoothing system and stores them in this spline's
     * <code>coef</code> array.
     */
    public void c5scv() {
        if (finished) {
            return;
        }
        finished = true;

        // mult undoes the division of the spacings by avh and applies qWeight. qWeight = 0 leaves
        // all second derivatives zero.
        double
                mult = qWeight / (avh * avh);

        // Compute smoothed values of ordinates for output.
        for (int i = 0; i < nData; i++) {
            // Each ordinate moves by pWeight times its weighted jump, so pWeight = 0 returns the
            // data unchanged.
            smoothedY[i] = coef[i][0] - pWeight * weight[i] * weightedJumps[i + 1];
            // secondDerivs is scaled in place, so this method does its work only once.
            secondDerivs[i + 1] *= mult;
        }

        // Save interpolating function.
        for (int i = 0; i < nData - 1; i++) {
            double h = breakPoint[i + 1] - breakPoint[i];
            // These are the t^3 and t coefficients, chosen so each piece matches smoothedY at both
            // ends of its interval.
            coef[i][3] = (secondDerivs[i + 2] - secondDerivs[i + 1]) / (3.0 * h);
            coef[i][1] = (smoothedY[i + 1] - smoothedY[i]) / h - (h * coef[i][3] + secondDerivs[i + 1]) * h;
            coef[i][2] = secondDerivs[i + 1];
        }
    }
}
