package com.telvovio;

/**
 * Class signifies an unexpected error.
 *
 *
 **/
public class IMSLUnexpectedErrorException extends IMSLRuntimeException {
    private static final long serialVersionUID = -8960342698823033720L;
    
    public IMSLUnexpectedErrorException() {
        // The message comes from key UnexpectedErrorOccured in com.telvovio.ErrorMessages, with no
        // arguments.
        super("com.telvovio", "UnexpectedErrorOccured", null);
    }
}
