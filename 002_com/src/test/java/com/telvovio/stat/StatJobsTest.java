/*
 * Runs each stat job once on small inputs whose answers can be checked by hand or are well
 * established. Where the state of an object matters, the test reaches the same numbers by two
 * routes and compares them. The routes cover updating after results were taken, downdating,
 * changing a setting and recomputing, or starting from a previous fit. The comments below trace
 * the arithmetic behind the simpler expected values.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** One short run of each stat job on small input with a known answer. */
class StatJobsTest {

    @Test
    void anova() {
        ANOVA a = new ANOVA(new double[][] {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}});
        // The group means are 2, 5 and 8, so the between-group sum of squares is 3 * (9 + 0 + 9) =
        // 54, or 27 per degree of freedom. Each group contributes 2 to the within-group sum, 6 in
        // total over 6 degrees of freedom, or 1. So F = 27, and the upper tail of F(2, 6) at 27 is
        // exactly 0.001.
        assertEquals(27.0, a.getF(), 1e-12);
        assertEquals(0.001, a.getP(), 1e-12);
    }

    @Test
    void anovaFactorial() {
        // The same nine values arranged as a 3 x 3 factorial give the same p of 0.001.
        assertEquals(0.001, new ANOVAFactorial(2, new int[] {3, 3}, new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9}).compute(), 1e-12);
    }

    @Test
    void clusterHierarchical() {
        double[][] d = {{0, 1, 10, 11}, {1, 0, 9, 10}, {10, 9, 0, 1}, {11, 10, 1, 0}};
        ClusterHierarchical c = new ClusterHierarchical(d, ClusterHierarchical.LINKAGE_SINGLE, ClusterHierarchical.NONE);
        c.compute();
        // Two pairs sit 1 apart, and the closest cross distance is 9, so single linkage merges at
        // 1, 1 and then 9.
        assertArrayEquals(new double[] {1, 1, 9}, c.getClusterLevel(), 1e-12);
        // Cutting at two clusters must put each close pair together and keep the pairs apart.
        int[] m = c.getClusterMembership(2);
        assertEquals(m[0], m[1]);
        assertEquals(m[2], m[3]);
        assertNotEquals(m[0], m[2]);
    }

    @Test
    void clusterKMeans() throws Exception {
        ClusterKMeans k = new ClusterKMeans(new double[][] {{0}, {1}, {10}, {11}}, new double[][] {{0}, {10}});
        double[][] c = k.compute();
        assertEquals(0.5, c[0][0], 1e-12);
        // Starting from centres 0 and 10, the points split {0, 1} and {10, 11}. The centres become
        // 0.5 and 10.5, and each cluster has a sum of squares of 0.25 + 0.25 = 0.5.
        assertEquals(10.5, c[1][0], 1e-12);
        assertArrayEquals(new int[] {2, 2}, k.getClusterCounts());
        assertArrayEquals(new double[] {0.5, 0.5}, k.getClusterSSQ(), 1e-12);
    }

    @Test
    void covariances() throws Exception {
        double[][] x = {{1, 2}, {2, 4}, {3, 6}};
        double[][] c = new Covariances(x).compute(Covariances.VARIANCE_COVARIANCE_MATRIX);
        // The second column is twice the first, so the variances are 1 and 4, the covariance is 2,
        // and the correlation is 1.
        assertArrayEquals(new double[] {1, 2}, c[0], 1e-12);
        assertArrayEquals(new double[] {2, 4}, c[1], 1e-12);
        assertEquals(1.0, new Covariances(x).compute(Covariances.CORRELATION_MATRIX)[0][1], 1e-12);
    }

    @Test
    void difference() {
        Difference d = new Difference();
        d.setOrders(new int[] {1});
        d.excludeFirst(true);
        // The first differences of 1, 4, 9, 16, 25 are 3, 5, 7, 9. Excluding the first value drops
        // the undefined leading entry, leaving four values.
        assertArrayEquals(new double[] {3, 5, 7, 9}, d.compute(new double[] {1, 4, 9, 16, 25}, new int[] {1}), 1e-12);
    }

    @Test
    void discriminantAnalysisOnIris() throws Exception {
        String[] rows = "5.1,3.5,1.4,0.2 4.9,3.0,1.4,0.2 4.7,3.2,1.3,0.2 4.6,3.1,1.5,0.2 5.0,3.6,1.4,0.2 5.4,3.9,1.7,0.4 4.6,3.4,1.4,0.3 5.0,3.4,1.5,0.2 4.4,2.9,1.4,0.2 4.9,3.1,1.5,0.1 5.4,3.7,1.5,0.2 4.8,3.4,1.6,0.2 4.8,3.0,1.4,0.1 4.3,3.0,1.1,0.1 5.8,4.0,1.2,0.2 5.7,4.4,1.5,0.4 5.4,3.9,1.3,0.4 5.1,3.5,1.4,0.3 5.7,3.8,1.7,0.3 5.1,3.8,1.5,0.3 5.4,3.4,1.7,0.2 5.1,3.7,1.5,0.4 4.6,3.6,1.0,0.2 5.1,3.3,1.7,0.5 4.8,3.4,1.9,0.2 5.0,3.0,1.6,0.2 5.0,3.4,1.6,0.4 5.2,3.5,1.5,0.2 5.2,3.4,1.4,0.2 4.7,3.2,1.6,0.2 4.8,3.1,1.6,0.2 5.4,3.4,1.5,0.4 5.2,4.1,1.5,0.1 5.5,4.2,1.4,0.2 4.9,3.1,1.5,0.1 5.0,3.2,1.2,0.2 5.5,3.5,1.3,0.2 4.9,3.1,1.5,0.1 4.4,3.0,1.3,0.2 5.1,3.4,1.5,0.2 5.0,3.5,1.3,0.3 4.5,2.3,1.3,0.3 4.4,3.2,1.3,0.2 5.0,3.5,1.6,0.6 5.1,3.8,1.9,0.4 4.8,3.0,1.4,0.3 5.1,3.8,1.6,0.2 4.6,3.2,1.4,0.2 5.3,3.7,1.5,0.2 5.0,3.3,1.4,0.2 7.0,3.2,4.7,1.4 6.4,3.2,4.5,1.5 6.9,3.1,4.9,1.5 5.5,2.3,4.0,1.3 6.5,2.8,4.6,1.5 5.7,2.8,4.5,1.3 6.3,3.3,4.7,1.6 4.9,2.4,3.3,1.0 6.6,2.9,4.6,1.3 5.2,2.7,3.9,1.4 5.0,2.0,3.5,1.0 5.9,3.0,4.2,1.5 6.0,2.2,4.0,1.0 6.1,2.9,4.7,1.4 5.6,2.9,3.6,1.3 6.7,3.1,4.4,1.4 5.6,3.0,4.5,1.5 5.8,2.7,4.1,1.0 6.2,2.2,4.5,1.5 5.6,2.5,3.9,1.1 5.9,3.2,4.8,1.8 6.1,2.8,4.0,1.3 6.3,2.5,4.9,1.5 6.1,2.8,4.7,1.2 6.4,2.9,4.3,1.3 6.6,3.0,4.4,1.4 6.8,2.8,4.8,1.4 6.7,3.0,5.0,1.7 6.0,2.9,4.5,1.5 5.7,2.6,3.5,1.0 5.5,2.4,3.8,1.1 5.5,2.4,3.7,1.0 5.8,2.7,3.9,1.2 6.0,2.7,5.1,1.6 5.4,3.0,4.5,1.5 6.0,3.4,4.5,1.6 6.7,3.1,4.7,1.5 6.3,2.3,4.4,1.3 5.6,3.0,4.1,1.3 5.5,2.5,4.0,1.3 5.5,2.6,4.4,1.2 6.1,3.0,4.6,1.4 5.8,2.6,4.0,1.2 5.0,2.3,3.3,1.0 5.6,2.7,4.2,1.3 5.7,3.0,4.2,1.2 5.7,2.9,4.2,1.3 6.2,2.9,4.3,1.3 5.1,2.5,3.0,1.1 5.7,2.8,4.1,1.3 6.3,3.3,6.0,2.5 5.8,2.7,5.1,1.9 7.1,3.0,5.9,2.1 6.3,2.9,5.6,1.8 6.5,3.0,5.8,2.2 7.6,3.0,6.6,2.1 4.9,2.5,4.5,1.7 7.3,2.9,6.3,1.8 6.7,2.5,5.8,1.8 7.2,3.6,6.1,2.5 6.5,3.2,5.1,2.0 6.4,2.7,5.3,1.9 6.8,3.0,5.5,2.1 5.7,2.5,5.0,2.0 5.8,2.8,5.1,2.4 6.4,3.2,5.3,2.3 6.5,3.0,5.5,1.8 7.7,3.8,6.7,2.2 7.7,2.6,6.9,2.3 6.0,2.2,5.0,1.5 6.9,3.2,5.7,2.3 5.6,2.8,4.9,2.0 7.7,2.8,6.7,2.0 6.3,2.7,4.9,1.8 6.7,3.3,5.7,2.1 7.2,3.2,6.0,1.8 6.2,2.8,4.8,1.8 6.1,3.0,4.9,1.8 6.4,2.8,5.6,2.1 7.2,3.0,5.8,1.6 7.4,2.8,6.1,1.9 7.9,3.8,6.4,2.0 6.4,2.8,5.6,2.2 6.3,2.8,5.1,1.5 6.1,2.6,5.6,1.4 7.7,3.0,6.1,2.3 6.3,3.4,5.6,2.4 6.4,3.1,5.5,1.8 6.0,3.0,4.8,1.8 6.9,3.1,5.4,2.1 6.7,3.1,5.6,2.4 6.9,3.1,5.1,2.3 5.8,2.7,5.1,1.9 6.8,3.2,5.9,2.3 6.7,3.3,5.7,2.5 6.7,3.0,5.2,2.3 6.3,2.5,5.0,1.9 6.5,3.0,5.2,2.0 6.2,3.4,5.4,2.3 5.9,3.0,5.1,1.8".split(" ");
        double[][] x = new double[150][5];
        for (int i = 0; i < 150; i++) {
            String[] f = rows[i].split(",");
            for (int j = 0; j < 4; j++) x[i][j] = Double.parseDouble(f[j]);
            // Integer division labels rows 0-49 as 1, 50-99 as 2 and 100-149 as 3, stored in the
            // fifth column as the group.
            x[i][4] = i / 50 + 1;
        }
        DiscriminantAnalysis da = new DiscriminantAnalysis(4, 3);
        da.setDiscriminationMethod(DiscriminantAnalysis.LINEAR);
        da.setPrior(DiscriminantAnalysis.PRIOR_EQUAL);
        da.update(x);
        da.classify(x);
        int[] c = da.getClassMembership();
        int right = 0;
        for (int i = 0; i < 150; i++) if (c[i] == i / 50 + 1) right++;
        // Scoring the training rows themselves with a linear rule and equal priors gets 147 of 150
        // right.
        assertEquals(147, right);
    }

    @Test
    void dissimilarities() throws Exception {
        double[][] x = {{0, 0}, {3, 4}};
        // From (0, 0) to (3, 4) the L2 distance is 5 and the L1 distance is 3 + 4 = 7.
        assertEquals(5.0, new Dissimilarities(x, Dissimilarities.L2_NORM, Dissimilarities.NO_SCALING, 1).getDistanceMatrix()[0][1], 1e-12);
        assertEquals(7.0, new Dissimilarities(x, Dissimilarities.L1_NORM, Dissimilarities.NO_SCALING, 1).getDistanceMatrix()[0][1], 1e-12);
    }

    @Test
    void empiricalQuantiles() {
        // The 0.5 quantile of 1..5 is the middle value, 3.
        assertEquals(3.0, new EmpiricalQuantiles(new double[] {1, 2, 3, 4, 5}, new double[] {.5}).getQ()[0], 1e-12);
    }

    @Test
    void faureSequence() {
        FaureSequence f = new FaureSequence(1, 2, 0);
        double[] expected = {.5, .75, .25, .375};
        // One dimension in base 2 starting at 0 must give this fixed sequence of points.
        for (int i = 0; i < 4; i++) assertEquals(expected[i], f.nextPoint()[0], 1e-12);
    }

    @Test
    void girts() {
        double[] x = new double[2];
        // The inner arrays hold columns, so the matrix is [[2, 1], [0, 4]]. Then 4x2 = 8 gives x2
        // = 2, and 2x1 + 2 = 4 gives x1 = 1.
        Girts.girts(2, new double[][] {{2, 0}, {1, 4}}, 2, 1, new double[] {4, 8}, 2, 1, new int[1], x, 0, 2, new double[2][2], 2);
        assertArrayEquals(new double[] {1, 2}, x, 1e-12);
    }

    @Test
    void kaplanMeier() {
        KaplanMeierECDF k = new KaplanMeierECDF(new double[] {1, 2, 3, 4});
        k.setCensor(new int[] {0, 1, 0, 0});
        // Censor code 1 marks time 2 as censored. At time 1, 3 of 4 survive (CDF 0.25). At time 3,
        // 1 of the 2 at risk survives, so survival is 0.75 * 0.5 and the CDF is 0.625. At time 4
        // the CDF reaches 1. Only event times are reported.
        assertArrayEquals(new double[] {0.25, 0.625, 1.0}, k.evaluateCDF(), 1e-12);
        assertArrayEquals(new double[] {1, 3, 4}, k.getTimes(), 1e-12);
        KaplanMeierECDF ties = new KaplanMeierECDF(new double[] {2, 1, 2, 2});
        // Tied times form one step: at time 1 the CDF is 0.25, and the three tied at 2 finish it
        // at 1.
        assertArrayEquals(new double[] {0.25, 1.0}, ties.evaluateCDF(), 1e-12);
        assertArrayEquals(new double[] {1, 2}, ties.getTimes(), 1e-12);
    }

    @Test
    void kaplanMeierEventAndCensorTied() {
        KaplanMeierECDF k = new KaplanMeierECDF(new double[] {1, 2, 2, 3, 4});
        k.setCensor(new int[] {0, 0, 1, 0, 0});
        // At time 1 the CDF is 0.2. At time 2, with 4 at risk, the event gives survival 0.8 * 3/4,
        // a CDF of 0.4, and the tied censored case leaves only afterwards. At time 3, with 2 at
        // risk, survival is 0.6 * 1/2, a CDF of 0.7.
        assertArrayEquals(new double[] {0.2, 0.4, 0.7, 1.0}, k.evaluateCDF(), 1e-12);
        assertArrayEquals(new double[] {1, 2, 3, 4}, k.getTimes(), 1e-12);
    }

    @Test
    void linearRegression() {
        LinearRegression r = new LinearRegression(1, true);
        double[] y = {2, 4, 5, 4, 5};
        for (int i = 0; i < 5; i++) r.update(new double[] {i + 1}, y[i]);
        LinearRegression.CoefficientTTests t = r.getCoefficientTTests();
        // The x mean is 3 and the y mean is 4. Sxy = 6 and Sxx = 10 give a slope of 0.6 and an
        // intercept of 4 - 1.8 = 2.2.
        assertEquals(2.2, t.getCoefficient(0), 1e-12);
        assertEquals(0.6, t.getCoefficient(1), 1e-12);
        assertEquals(2.1213203, t.getTStatistic(1), 1e-6);
        assertEquals(0.1240271, t.getPValue(1), 1e-6);
    }

    @Test
    void linearRegressionCaseStatisticsAfterMoreData() {
        LinearRegression r = new LinearRegression(1, true), f = new LinearRegression(1, true);
        double[] y = {2, 4, 5, 4, 5, 9, 3};
        for (int i = 0; i < 5; i++) r.update(new double[] {i + 1}, y[i]);
        // Case statistics are taken once before more data arrive. Taken again after further
        // updates, they must reflect all seven cases, like a fresh fit.
        r.getCaseStatistics(new double[] {3}, 5, 1).getCaseStatistics();
        for (int i = 5; i < 7; i++) r.update(new double[] {i + 1}, y[i]);
        for (int i = 0; i < 7; i++) f.update(new double[] {i + 1}, y[i]);
        assertArrayEquals(f.getCaseStatistics(new double[] {3}, 5, 1).getCaseStatistics(),
                r.getCaseStatistics(new double[] {3}, 5, 1).getCaseStatistics(), 1e-9);
    }

    @Test
    void multipleComparisons() {
        assertArrayEquals(new int[] {2, 0}, new MultipleComparisons(new double[] {10, 10.5, 20}, 20, 1).compute());
    }

    @Test
    void nonlinearRegression() throws Exception {
        NonlinearRegression r = new NonlinearRegression(2);
        r.setGuess(new double[] {0.5, 0.5});
        // The data are exactly exp(obs), so theta = (1, 1) fits perfectly. Returning false after
        // obs 2 tells the solver that the observations are used up.
        double[] b = r.solve((theta, obs, freq, wt, e) -> {
            if (obs > 2) return false;
            freq[0] = 1;
            wt[0] = 1;
            e[0] = Math.exp(obs) - theta[0] * Math.exp(theta[1] * obs);
            return true;
        });
        assertArrayEquals(new double[] {1, 1}, b, 1e-8);
    }

    @Test
    void nonlinearRegressionStartingAtTheFit() throws Exception {
        double[] y = {1.1, 2.6, 7.5, 19.9};
        NonlinearRegression.Function f = (b, i, fr, w, e) -> {
            if (i > 3) return false;
            fr[0] = 1;
            w[0] = 1;
            e[0] = y[i] - b[0] * Math.exp(b[1] * i);
            return true;
        };
        NonlinearRegression a = new NonlinearRegression(2), b = new NonlinearRegression(2);
        a.setGuess(new double[] {1, 1});
        // The second solver starts at the first solver's answer. It must stay at the minimum and
        // report that fit's error sum of squares.
        b.setGuess(a.solve(f));
        b.solve(f);
        assertEquals(0.0384983, b.getSSE(), 1e-6);
    }

    @Test
    void normOneSample() {
        NormOneSample n = new NormOneSample(new double[] {1, 2, 3, 4, 5});
        // The mean is 3 and the standard error is sqrt(2.5 / 5), about 0.7071, so t = 4.2426
        // against zero. The lower 95% bound is 3 - 2.776 * 0.7071, about 1.037.
        assertEquals(4.2426407, n.getTTest(), 1e-6);
        assertEquals(0.0132356, n.getTTestP(), 1e-6);
        assertEquals(1.0367569, n.getLowerCIMean(), 1e-6);
        assertEquals(0.8974013, n.getLowerCIVariance(), 1e-6);
        assertEquals(20.643305, n.getUpperCIVariance(), 1e-5);
    }

    @Test
    void normTwoSample() {
        NormTwoSample n = new NormTwoSample(new double[] {1, 2, 3, 4, 5}, new double[] {3, 4, 5, 6, 7});
        // The pooled t for means 3 and 5 with equal variances 2.5 is -2 on 8 degrees of freedom.
        // The p matches the CDF test.
        assertEquals(-2.0, n.getTTest(), 1e-12);
        assertEquals(8.0, n.getTTestDF(), 1e-12);
        assertEquals(0.0805162, n.getTTestP(), 1e-6);
    }

    @Test
    void normTwoSampleDowndatedAndSolvedAgain() {
        NormTwoSample n = new NormTwoSample(new double[] {1, 2, 3, 4, 5, 100, 200, Double.NaN}, new double[] {3, 4, 5, 6, 7});
        // Downdating removes the two outliers, and the NaN is left out. The t equals that of the
        // clean samples.
        n.downdateX(new double[] {100, 200});
        assertEquals(-2.0, n.getTTest(), 1e-9);
        // Changing the confidence level must not alter the p-value.
        n.setConfidenceMean(0.9);
        assertEquals(0.0805162, n.getTTestP(), 1e-6);
    }

    @Test
    void normTwoSampleRatioVarianceSmallerFirst() {
        NormTwoSample n = new NormTwoSample(new double[] {1, 2, 3, 4, 5}, new double[] {0, 3, 6, 9, 12, 15, 18});
        // The variances are 2.5 and 9 * 14/3 = 42, a ratio of about 0.0595, which lies between
        // these bounds.
        assertEquals(0.009559, n.getLowerCIRatioVariance(), 1e-6);
        assertEquals(0.54746, n.getUpperCIRatioVariance(), 1e-5);
    }

    @Test
    void regressorsForGLM() {
        RegressorsForGLM r = new RegressorsForGLM(new double[][] {{1}, {2}, {3}}, 1);
        r.setDummyMethod(RegressorsForGLM.LEAVE_OUT_LAST);
        // Three levels, with the last left out, give two dummy columns, and the third level is all
        // zeros.
        double[][] x = r.getRegressors();
        assertArrayEquals(new double[] {1, 0}, x[0], 0);
        assertArrayEquals(new double[] {0, 1}, x[1], 0);
        assertArrayEquals(new double[] {0, 0}, x[2], 0);
    }

    @Test
    void regressorsForGLMWithSingleLevelClass() {
        RegressorsForGLM r = new RegressorsForGLM(new double[][] {{5, 1}, {5, 2}, {5, 3}}, 2);
        r.setDummyMethod(RegressorsForGLM.LEAVE_OUT_LAST);
        // The constant first variable has a single level and adds no column, so row 1 shows only
        // the second variable's dummies.
        assertArrayEquals(new double[] {0, 1}, r.getRegressors()[1], 0);
    }

    @Test
    void sort() {
        double[] v = {3, 1, 2};
        int[] iperm = new int[3];
        Sort.ascending(v, iperm);
        assertArrayEquals(new double[] {1, 2, 3}, v, 0);
        // The values are sorted in place, and iperm gives the zero-based original index of each
        // sorted entry.
        assertArrayEquals(new int[] {1, 2, 0}, iperm);
    }

    @Test
    void stepwiseRegressionOnHald() throws Exception {
        double[][] x = {{7, 26, 6, 60}, {1, 29, 15, 52}, {11, 56, 8, 20}, {11, 31, 8, 47}, {7, 52, 6, 33}, {11, 55, 9, 22},
            {3, 71, 17, 6}, {1, 31, 22, 44}, {2, 54, 18, 22}, {21, 47, 4, 26}, {1, 40, 23, 34}, {11, 66, 9, 12}, {10, 68, 8, 12}};
        double[] y = {78.5, 74.3, 104.3, 87.6, 95.9, 109.2, 102.7, 72.5, 93.1, 115.9, 83.8, 113.3, 109.4};
        StepwiseRegression s = new StepwiseRegression(x, y);
        s.setPValueOut(0.15);
        s.setPValueIn(0.15);
        s.compute();
        // With entry and exit both at 0.15, two variables stay in the model, with this intercept
        // and these coefficients.
        assertEquals(52.577, s.getIntercept(), 1e-3);
        assertEquals(1.4683, s.getCoefficientTTests().getCoefficient(0), 1e-4);
        assertEquals(0.6623, s.getCoefficientTTests().getCoefficient(1), 1e-4);
    }

    @Test
    void summary() {
        Summary s = new Summary();
        s.update(new double[] {1, 2, 3, 4, 5});
        assertEquals(3.0, s.getMean(), 1e-12);
        // The sum of squared deviations from 3 is 10, and 10 / 4 = 2.5.
        assertEquals(2.5, s.getSampleVariance(), 1e-12);
        assertEquals(3.0, Summary.median(new double[] {1, 2, 3, 4, 5}), 1e-12);
    }

    @Test
    void tables() {
        assertArrayEquals(new double[] {5, 5}, new TableOneWay(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 2).getFrequencyTable(), 0);
        double[][] t2 = new TableTwoWay(new double[] {1, 1, 2, 2}, 2, new double[] {1, 2, 1, 2}, 2).getFrequencyTable();
        assertArrayEquals(new double[] {1, 1}, t2[0], 0);
        assertArrayEquals(new double[] {1, 1}, t2[1], 0);
        TableMultiWay.BalancedTable b = new TableMultiWay(new double[][] {{1, 1}, {1, 2}, {2, 1}, {1, 1}}, 2).getBalancedTable();
        // The balanced table lists each key combination in turn with its count: (1,1) twice, (1,2)
        // once, (2,1) once and (2,2) never.
        assertArrayEquals(new double[] {1, 2, 1, 2}, b.getValues(), 0);
        assertArrayEquals(new double[] {2, 1, 1, 0}, b.getTable(), 0);
    }

    @Test
    void tablesAtBoundsAndAwayFromMarks() {
        // Three equal classes over [0, 3]. The value just above 1 is still counted in the first
        // class.
        assertArrayEquals(new double[] {2, 0, 1}, new TableOneWay(new double[] {0, 1.000000000000001, 3}, 3).getFrequencyTable(), 0);
        TableTwoWay t = new TableTwoWay(new double[] {-2, 6.5}, 3, new double[] {-2, 2}, 3);
        // With explicit bounds of -2 to 2, the point (-2, -2) lands in the first cell, and 6.5
        // falls outside the x range.
        assertArrayEquals(new double[] {1, 0, 0}, t.getFrequencyTable(-2, 2, -2, 2)[0], 0);
        // The point (6.5, 2) lies beyond the last x mark, 5, and is still counted in the last
        // cell.
        assertEquals(1.0, t.getFrequencyTableUsingClassmarks(new double[] {1, 3, 5}, new double[] {-2, 0, 2})[2][2], 0);
    }

    @Test
    void userBasisRegression() {
        UserBasisRegression u = new UserBasisRegression((j, x) -> (j == 0) ? 1.0 : x[0], 2, false);
        u.update(1, 2, 1);
        u.update(2, 4, 1);
        // The basis is 1 and x with no separate intercept. The points (1, 2) and (2, 4) lie on y =
        // 2x, so the coefficients are (0, 2).
        assertArrayEquals(new double[] {0, 2}, u.getCoefficients(), 1e-12);
    }

    @Test
    void anovaGroupSizesLeaveOutMissing() {
        ANOVA a = new ANOVA(new double[][] {{1, 2, Double.NaN, Double.NaN}, {4, 5, 6, 7}, {7, 8, 9, 10}});
        ANOVA b = new ANOVA(new double[][] {{1, 2}, {4, 5, 6, 7}, {7, 8, 9, 10}});
        // The NaN entries must be left out of the first group's size, matching a group of just {1,
        // 2}.
        assertEquals(b.getDunnSidak(0, 1), a.getDunnSidak(0, 1), 1e-12);
    }

    @Test
    void covariancesPairwiseSkipsNaNWeight() throws Exception {
        double[][] x = {{1, 2}, {2, 1}, {3, 5}, {4, 3}};
        Covariances c = new Covariances(x);
        c.setMissingValueMethod(3);
        c.setWeights(new double[] {1, 1, 1, Double.NaN});
        double r = new Covariances(new double[][] {x[0], x[1], x[2]}).compute(Covariances.CORRELATION_MATRIX)[0][1];
        // Pairwise handling with a NaN weight must drop the fourth row, giving the same
        // correlation as the first three rows alone.
        assertEquals(r, c.compute(Covariances.CORRELATION_MATRIX)[0][1], 1e-12);
    }

    @Test
    void covariancesIncidenceAfterMethodChange() throws Exception {
        Covariances c = new Covariances(new double[][] {{1, 2}, {2, 1}, {3, 5}});
        c.compute(Covariances.VARIANCE_COVARIANCE_MATRIX);
        c.setMissingValueMethod(1);
        // Changing the missing-value method after a computation must still report all 3
        // observations.
        assertArrayEquals(new int[] {3}, c.getIncidenceMatrix()[0]);
    }

    @Test
    void differenceLongerThanSeries() {
        Difference d = new Difference();
        d.excludeFirst(true);
        // A lag of 12 is longer than the series, so excluding the first values leaves nothing.
        assertEquals(0, d.compute(new double[] {1, 2, 3, 4, 5}, new int[] {12}).length);
    }

    @Test
    void dissimilaritiesRecomputeWithIndex() throws Exception {
        Dissimilarities d = new Dissimilarities(new double[][] {{0, 0, 9}, {3, 4, 9}}, Dissimilarities.L2_NORM,
                Dissimilarities.NO_SCALING, 1, new int[] {0, 1});
        d.setDistanceMethod(Dissimilarities.L1_NORM);
        d.compute();
        // Switching to L1 and recomputing gives 3 + 4 = 7.
        assertEquals(7.0, d.getDistanceMatrix()[0][1], 1e-12);
    }

    @Test
    void empiricalQuantilesNearTheEnds() {
        double[] x = new double[21];
        // Since 8 and 21 share no factor, this is a permutation of 1..21, so the quantile cannot
        // depend on sorted input.
        for (int i = 0; i < 21; i++) x[i] = (i * 8) % 21 + 1;
        assertEquals(17.82, new EmpiricalQuantiles(x, new double[] {0.81}).getQ()[0], 1e-12);
        assertEquals(2.1, new EmpiricalQuantiles(new double[] {14, 3, 9, 1, 12, 7, 2, 11, 5, 13, 8, 4, 10, 6},
                new double[] {0.14}).getQ()[0], 1e-12);
    }

    @Test
    void girtsLeadingDimensionAboveOrder() {
        double[] x = new double[2];
        // A leading dimension of 3 holds the 2 x 2 system in its top-left corner. The extra zeros
        // do not change the answer.
        Girts.girts(2, new double[][] {{2, 0, 0}, {1, 4, 0}, {0, 0, 0}}, 3, 1, new double[] {4, 8}, 2, 1, new int[1], x, 0, 2, new double[2][2], 2);
        assertArrayEquals(new double[] {1, 2}, x, 1e-12);
    }

    @Test
    void linearRegressionLeverage() {
        LinearRegression r = new LinearRegression(1, true);
        double[] y = {2, 4, 5, 4, 5};
        for (int i = 0; i < 5; i++) r.update(new double[] {i + 1}, y[i]);
        // Leverage at x = 1 is 1/5 + (1 - 3)^2 / 10 = 0.2 + 0.4 = 0.6.
        assertEquals(0.6, r.getCaseStatistics(new double[] {1}, 2).getLeverage(), 1e-12);
    }

    @Test
    void discriminantDowndateBelowZero() throws Exception {
        DiscriminantAnalysis da = new DiscriminantAnalysis(1, 2);
        // Class 1 holds two cases, so downdating three from it drives the sum of weights below
        // zero.
        da.update(new double[][] {{1, 0}, {2, 0}, {4, 0}, {5, 0}}, new int[] {1, 1, 2, 2});
        assertThrows(DiscriminantAnalysis.SumOfWeightsNegException.class,
                () -> da.downdate(new double[][] {{1, 0}, {2, 0}, {3, 0}}, new int[] {1, 1, 1}));
    }
}
