/*
 * Abstract unchecked base exception whose message is either passed in directly or looked up by key
 * in the bundle pkg plus ".ErrorMessages" and formatted with args.
 */
package com.telvovio;

/**
 * Base class for all IMSL runtime exceptions.
 * 
 **/
public abstract class IMSLRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -8583267135137064734L;

    public IMSLRuntimeException() {
        super();
    }

    public IMSLRuntimeException(String message) {
        super(message);
    }

    public IMSLRuntimeException(String pkg, String key, Object[] args) {
        this(Messages.formatMessage(pkg + ".ErrorMessages", key, args));
    }
}
