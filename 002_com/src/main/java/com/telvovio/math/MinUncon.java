package com.telvovio.math;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

/**
 * Finds a minimum of a smooth function of one variable. From the guess, steps growing by the
 * golden ratio go downhill until the function rises again, never more than bound away from the
 * guess; Brent's method then refines the bracketed minimum.
 */
public class MinUncon {

    /** A function of one variable. */
    public interface Function {
        double f(double x);
    }

    private double guess = 0.0;
    private double bound = 100.0;

    public MinUncon() {
    }

    /** Sets the starting point of the search; 0 by default. */
    public void setGuess(double guess) {
        this.guess = guess;
    }

    /** Sets how far from the guess the search may go; 100 by default. */
    public void setBound(double bound) {
        this.bound = bound;
    }

    /**
     * Returns the point where the function is least; a value NaN counts as larger than any
     * other.
     */
    public double computeMin(final Function fcn) {
        final double lo = guess - bound;
        final double hi = guess + bound;
        double h = 0.01 * Math.max(Math.abs(guess), 1.0);
        double a = guess;
        double fa = value(fcn, a);
        double b = Math.min(a + h, hi);
        double fb = value(fcn, b);
        if (fb > fa) {
            double t = a; a = b; b = t;
            t = fa; fa = fb; fb = t;
        }
        // Go downhill from a through b until the value rises at c.
        double c, fc;
        while (true) {
            c = b + 1.618033988749895 * (b - a);
            c = Math.max(lo, Math.min(hi, c));
            fc = value(fcn, c);
            if (fc >= fb) break;
            if (c == lo || c == hi) break;
            a = b; fa = fb;
            b = c; fb = fc;
        }
        double left = Math.min(a, c);
        double right = Math.max(a, c);
        UnivariateFunction g = new UnivariateFunction() {
            public double value(double x) {
                return MinUncon.value(fcn, x);
            }
        };
        return new BrentOptimizer(1.0e-10, 1.0e-14).optimize(new MaxEval(1000),
                new UnivariateObjectiveFunction(g), GoalType.MINIMIZE,
                new SearchInterval(left, right, b)).getPoint();
    }

    private static double value(Function fcn, double x) {
        double v = fcn.f(x);
        return Double.isNaN(v) ? Double.MAX_VALUE : v;
    }
}
