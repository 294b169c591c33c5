package com.telvovio.stat;

import com.telvovio.IMSLException;

/**
 * Maximum likelihood ARMA model fitting; here only the exceptions its fits can raise.
 */
public class ARMAMaxLikelihood {

    /**
     * The fitted moving average part is not invertible.
     */
    public static class NonInvertibleException extends IMSLException {
        public NonInvertibleException() {
            super("com.telvovio.stat", "ARMAMaxLikelihood.NonInvertible", null);
        }
    }

    /**
     * The fitted autoregressive part is not stationary.
     */
    public static class NonStationaryException extends IMSLException {
        public NonStationaryException() {
            super("com.telvovio.stat", "ARMAMaxLikelihood.NonStationary", null);
        }
    }

    /**
     * The initial moving average estimates are not invertible.
     */
    public static class InitialMAException extends IMSLException {
        public InitialMAException() {
            super("com.telvovio.stat", "ARMAMaxLikelihood.InitialMA", null);
        }
    }
}
