package com.telvovio.stat;

import com.telvovio.IMSLException;

/**
 * ARMA model fitting; here only the exceptions its fits can raise.
 */
public class ARMA {

    /**
     * The input matrix is singular.
     */
    public static class MatrixSingularException extends IMSLException {
        public MatrixSingularException() {
            super("com.telvovio.stat", "ARMA.MatrixSingular", null);
        }
    }

    /**
     * The number of calls to the function has exceeded the limit.
     */
    public static class TooManyCallsException extends IMSLException {
        public TooManyCallsException() {
            super("com.telvovio.stat", "ARMA.TooManyCalls", null);
        }
    }

    /**
     * The relative error bound is too small for the precision of the computation.
     */
    public static class IncreaseErrRelException extends IMSLException {
        public IncreaseErrRelException() {
            super("com.telvovio.stat", "ARMA.IncreaseErrRel", null);
        }
    }

    /**
     * The iteration is not making good progress; a new initial guess is needed.
     */
    public static class NewInitialGuessException extends IMSLException {
        public NewInitialGuessException() {
            super("com.telvovio.stat", "ARMA.NewInitialGuess", null);
        }
    }

    /**
     * The problem is ill-conditioned.
     */
    public static class IllConditionedException extends IMSLException {
        public IllConditionedException() {
            super("com.telvovio.stat", "ARMA.IllConditioned", null);
        }
    }

    /**
     * The maximum number of iterations was exceeded.
     */
    public static class TooManyITNException extends IMSLException {
        public TooManyITNException() {
            super("com.telvovio.stat", "ARMA.TooManyITN", null);
        }
    }

    /**
     * The maximum number of function evaluations was exceeded.
     */
    public static class TooManyFcnEvalException extends IMSLException {
        public TooManyFcnEvalException() {
            super("com.telvovio.stat", "ARMA.TooManyFcnEval", null);
        }
    }

    /**
     * The maximum number of Jacobian evaluations was exceeded.
     */
    public static class TooManyJacobianEvalException extends IMSLException {
        public TooManyJacobianEvalException() {
            super("com.telvovio.stat", "ARMA.TooManyJacobianEval", null);
        }
    }
}
