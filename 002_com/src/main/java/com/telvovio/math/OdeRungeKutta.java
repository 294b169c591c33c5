package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Integrates a system of first-order ordinary differential equations, with step size
 * control, using a Runge-Kutta method.
 * <p>
 * Class <code>OdeRungeKutta</code> integrates a system of first order ordinary differential
 * equations of the form:
 * <p>
 * dy/dx &nbsp;=&nbsp; f(x,y)<br>
 * y(x<sub>start</sub>)=y<sub>start</sub>
 * <p>
 * At the end of a call to <code>OdeRungeKutta</code>'s solve method, y holds the solution at
 * x = x<sub>end</sub>.
 * <p>
 * Class <code>OdeRungeKutta</code> chooses the step size as it integrates y(x) from
 * x=x<sub>start</sub> to x=x<sub>end</sub> in order to achieve the error tolerance. The
 * right hand side of the system is supplied by a class that implements
 * <code>OdeRungeKutta.Function</code>.
 * <p>
 * <strong>Default settings</strong>
 * <ol>
 * <li> The maximum step size defaults to 2.0. It can be changed with the
 * <code>setMaximumStepsize</code> method prior to calling the solver. It must be
 * positive.</li>
 * <li> The initial step size defaults to 0, in which case it is derived from the maximum
 * step size and the tolerance.</li>
 * <li> The tolerance defaults to 1.E-6.</li>
 * <li> The maximum number of steps defaults to 500.</li>
 * <li> Each step uses up to eight function evaluations.</li>
 * <li> After two or more consecutive failed steps, the step size is halved.</li>
 * </ol>
 */
public class OdeRungeKutta extends ODE {
    private static final long serialVersionUID = -2952823127854719678L;
    /**
     * The user's function.
     */
    private Function function;
    /**
     * Library check performed when the class is initialized.
     */
    private static final int check = Messages.check(0);
    /**
     * The point at which the previous integration was valid.
     */
    private double xEndPrevious = Double.NaN;
    /**
     * Relative machine precision, used to bound the minimum step size.
     */
    private static final double EPSILON_SMALL = 1.1102230246252E-16;
    /**
     * Runge-Kutta coefficients: the weights of each stage followed by the weights of the
     * error estimate.
     */
    private static final double[] COEF_RK =
            {0.16666666666666666
                    , 0.05333333333333333
                    , 0.21333333333333332
                    , 0.8333333333333334
                    , -2.6666666666666665
                    , 2.5
                    , -2.578125
                    , 9.166666666666666
                    , -6.640625
                    , 0.8854166666666666
                    , 2.4
                    , -8.0
                    , 6.560457516339869
                    , -0.3055555555555555
                    , 0.34509803921568627
                    , -0.5508666666666666
                    , 1.6533333333333333
                    , -0.9455882352941176
                    , -0.324
                    , 0.23378823529411766
                    , 2.03546511627907
                    , -6.976744186046512
                    , 5.648179814561484
                    , -0.13738156761412576
                    , 0.2863022661036103
                    , 0.0
                    , 0.1441785567164738
                    , 0.075
                    , 0.0
                    , 0.3899286987522282
                    , 0.3194444444444444
                    , 0.1350383631713555
                    , 0.0
                    , 0.010783298826777088
                    , 0.0698051948051948
                    , 0.00625
                    , 0.0
                    , 0.00696301247771836
                    , -0.006944444444444444
                    , 0.006138107416879796
                    , 0.06818181818181818
                    , -0.010783298826777088
                    , -0.0698051948051948};

    /**
     * Create an OdeRungeKutta object to solve a system of ODEs. The user must provide a class
     * that implements the Function interface.
     *
     * @param function class implementing the Function interface
     */
    public OdeRungeKutta(Function function) {
        this.function = function;
        tolerance = 1.0E-6;
        inorm = 0;
        hMin = 0.0;
        hInitial = 0.0;
        scale = 1.0;
        hMax = 2.0;
        maxNumberSteps = 500;
        inorm = 0;
        floor = 1.0;
    }

    /**
     * Solves a system of first order ODEs using Runge-Kutta methods.
     *
     * @param xStart starting value of the independent variable.
     * @param xEnd ending value of the independent variable.
     * @param y is on input, the value of each dependent variable at starting point
     *     x<sub>start</sub>, on output each element contains the solution at x<sub>end</sub>.
     * @throws ToleranceTooSmallException when a step fails although the step size has reached
     *     its lower bound.
     * @throws DidNotConvergeException when the number of steps exceeds the maximum number of
     *     steps.
     */
    public synchronized void solve(double xStart, double xEnd, double[] y)
            throws ToleranceTooSmallException, DidNotConvergeException {

        int nEq = y.length;
        int nso = 1; // 1 = trial step, 2 = accepted step, 3 = rejected step
        double bound = 0.0;
        int insig = 0;
        int step = 0;
        int klast = 0;
        double h = 0.0;
        double absh = 0.0;
        // Initialize work arrays
        double[][] workspace = new double[8][nEq]; //data with k1,k2,...,k8
        double[] yScale = new double[nEq];
        double[] yTemp = new double[nEq];
        double xCurrent = xStart;
        double xEndLocal = xEnd;
        for (int i = 0; i < nEq; ++i) {
            yScale[i] = Math.abs(y[i]);
        }
        if (hInitial == 0.0) {
            // With no initial step given, the estimate is tolerance^(1/6) * hMax, halved here
            // because the first pass doubles it (err is still 0). For example, tolerance 1e-6 and
            // hMax 2.0 give 0.1 here and a first step of 0.2.
            absh = Math.pow(tolerance, 1.0 / 6.0);
            absh *= 0.5 * hMax;
        } else {
            // Halved for the same reason: the first pass doubles absh, so the first step equals
            // hInitial.
            absh = 0.5 * hInitial;
        }
        // A call is rejected when it both starts and ends at the end point of the last call
        // that completed.
        if (xEndLocal == xEndPrevious && xStart == xEndPrevious) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "OdeRungeKutta.xEnd",
                    new Object[]{new Double(xEndLocal)});
        }
        double err = 0.0;
        while (true) {
            // A maxNumberSteps of zero or less disables this limit. Only accepted steps are
            // counted, so rejected steps never trigger it.
            if ((maxNumberSteps > 0) && (step >= maxNumberSteps)) {
                Object[] args = {new Integer(maxNumberSteps)};
                throw new DidNotConvergeException("OdeRungeKutta.MaxSteps",
                                                  args);
            }
            // After a rejected step x and y are unchanged, so k1 in workspace[0] is still valid
            // and is not evaluated again.
            if (nso != 3) {
                function.f(xCurrent, y, workspace[0]); //evaluate k1 in [0]
            }
            // hMin is stored on the object, so once set here it is no longer zero and later calls
            // reuse it. For example, xEnd = 10 and x = 0 give 10 * 1.11e-16 * 10 = 1.11e-14.
            if (hMin == 0.0) {
                hMin = 10.0 *
                       Math.max(Double.MIN_VALUE, OdeRungeKutta.EPSILON_SMALL
                                                  * Math.max(
                                                          Math.abs(xEndLocal)
                                                          , Math.abs(xCurrent)));
            }
            // Choose the next step size from the last error estimate; halve it after
            // repeated failures
            double hOld = 0.0;
            // insig counts consecutive rejections. The error-based formula is used up to the first
            // rejection; from the second on, the step is simply halved.
            if (insig <= 1) {
                hOld = 2.0 * absh;
                // The threshold equals (2/0.9)^6, so the formula is used only when it yields less
                // than 2 * absh. It also avoids dividing by a zero err.
                if (tolerance < 120.4272911 * err) {
                    hOld = 0.9 * Math.pow(tolerance / err, 1.0 / 6.0) * absh;
                }
                // Limits shrinking to half the previous step. For example, err = 64 * tolerance
                // gives 0.9 * 0.5 = 0.45, which is raised to 0.5 * absh.
                hOld = Math.max(hOld, 0.5 * absh);
            } else {
                hOld = 0.5 * absh;
            }
            // Clamps the step to [hMin, hMax]. If hMax is below hMin, hMin wins.
            absh = Math.max(Math.min(hOld, hMax), hMin);
            // Let subclasses observe the step
            examineStep(1, xCurrent, y);
            double xNew;
            // When the end is not reachable in one step, no step exceeds half the remaining
            // distance, so the last step is never tiny. For example, with 1.5 remaining and absh
            // 1.0, the step becomes 0.75.
            if (absh < Math.abs(xEndLocal - xCurrent)) {
                absh = Math.min(absh, 0.5 * Math.abs(xEndLocal - xCurrent));
                xNew = (xEndLocal >= xCurrent) ? xCurrent + absh : xCurrent - absh;
            } else {
                // The final step lands exactly on xEnd, which the equality test after acceptance
                // relies on.
                absh = Math.abs(xEndLocal - xCurrent);
                xNew = xEndLocal;
            }
            // h carries the direction, so xEnd below xStart integrates backward. absh always stays
            // positive.
            h = xNew - xCurrent; // signed increment of this step
            // Stages of the Runge-Kutta formula
            for (int i = 0; i < nEq; i++) {
                double s = OdeRungeKutta.COEF_RK[0] * workspace[0][i];
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + h / 6.0, yTemp, workspace[1]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 2; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[1 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + 4.0 * h / 15.0, yTemp, workspace[2]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 3; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[3 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + 2.0 * h / 3.0, yTemp, workspace[3]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 4; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[6 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + 5.0 * h / 6.0, yTemp, workspace[4]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 5; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[10 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + h, yTemp, workspace[5]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 5; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[15 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + h / 15.0, yTemp, workspace[6]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 7; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[20 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            function.f(xCurrent + h, yTemp, workspace[7]);
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 8; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[27 + j];
                }
                yTemp[i] = y[i] + h * s;
            }
            // Error estimate, stored in workspace[1]
            for (int i = 0; i < nEq; i++) {
                double s = 0.0;
                for (int j = 0; j < 8; j++) {
                    s += workspace[j][i] * OdeRungeKutta.COEF_RK[35 + j];
                }
                workspace[1][i] = s;
            }
            // yScale holds the largest magnitude each component has reached so far.
            err = absh * scale * vnorm(workspace[1], y, yScale);
            if (err <= tolerance) {
                nso = 2;
            } else {
                nso = 3;
            }
            // Let subclasses observe the step
            examineStep(nso, xCurrent, yTemp);
            if (nso == 2) { //if error is satisfied, increment x and y
                xCurrent = xNew;
                // copy new y to output array
                for (int i = 0; i < nEq; i++) {
                    // y is overwritten only after acceptance, so when either exception is thrown y
                    // holds the last accepted solution.
                    y[i] = yTemp[i];
                }
                // Find maximum yScale and y-components in output array
                for (int i = 0; i < nEq; i++) {
                    yScale[i] = Math.max(yScale[i], Math.abs(y[i]));
                }
                // Increment step counters
                ++klast;
                insig = 0;
                ++step;
                // Exact comparison works because the final step sets xNew to xEndLocal itself.
                if (xCurrent == xEndLocal) {
                    // Recorded only when the integration reaches xEnd.
                    xEndPrevious = xEndLocal;
                    return;
                }
            } else { //error not satisfied
                ++insig;
                // A rejection at the smallest allowed step cannot be retried with a smaller one.
                if (absh <= hMin) {
                    Object[] obj = null;
                    throw new ToleranceTooSmallException("OdeRungeKutta.Error",
                                                         obj);
                }
            }
        }
    }

    /**
     * set maximum step size.
     *
     * @param hMax maximum step size
     */
    @Override
    public synchronized void setMaximumStepsize(double hMax) {
        // Zero and negative values are rejected. usrMaxStepsize keeps the value the caller set.
        if (hMax <= 0) {
            throw new IllegalArgumentException("stepsize=" + hMax);
        }
        this.hMax = hMax;
        usrMaxStepsize = hMax;
    }

    /**
     * The solver passes its own state arrays as y. Changes f makes to y alter the integration, and
     * f must fill every element of y_prime.
     */
    public interface Function {
        /**
         * Evaluates the function of a system of ODEs at a point.
         *
         * @param x value of the independent variable.
         * @param y the solution at x.
         * @param y_prime on output, contains the functional values of the system, i.e., y'
         *     at x.
         */
        public void f(double x, double[] y, double[] y_prime);
    }

    /**
     * Signals that the tolerance is too small for the smallest allowed step size.
     */
    public static class ToleranceTooSmallException extends IMSLException {

        private static final long serialVersionUID = -2664854595423168722L;
        /**
         * Constructs a ToleranceTooSmallException with the specified detail message.
         *
         * @param msg the detail message
         */
        public ToleranceTooSmallException(String msg) {
            super(msg);
        }

        /**
         * Constructs a ToleranceTooSmallException with the specified message key and
         * argument(s), looked up in the <code>com.telvovio.math</code> messages.
         *
         * @param code the message key
         * @param args arguments that are useful for creating the
         *         exception message
         */
        public ToleranceTooSmallException(String code, Object[] args) {
            super("com.telvovio.math", code, args);
        }
    }
    /**
     * Signals that the maximum number of steps was reached.
     */

    public static class DidNotConvergeException extends IMSLException {

        private static final long serialVersionUID = 2601109516729537550L;
        /**
         * Constructs a DidNotConvergeException with the specified detail message.
         *
         * @param msg the detail message
         */
        public DidNotConvergeException(String msg) {
            super(msg);
        }

        /**
         * Constructs a DidNotConvergeException with the specified message key and argument(s),
         * looked up in the <code>com.telvovio.math</code> messages.
         *
         * @param code the message key
         * @param args arguments that are useful for creating the exception
         *     message
         */
        public DidNotConvergeException(String code, Object[] args) {
            super("com.telvovio.math", code, args);
        }
    }



}
