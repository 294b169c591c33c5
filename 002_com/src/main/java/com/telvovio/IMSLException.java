package com.telvovio;

/**
 * Base class for all IMSL exceptions.
 *
 **/
public abstract class IMSLException extends Exception
{
    private static final long serialVersionUID = 6962072426038888467L;
    static final private int licenseCheck = Messages.check(0);
    
    public IMSLException() {
        super();
    }
    
    public IMSLException(String message) {
        super(message);
    }
    
    /**
     * The bundle is pkg + ".ErrorMessages"; for example, pkg "com.telvovio.math" uses
     * "com.telvovio.math.ErrorMessages".
     */
    public IMSLException(String pkg, String key, Object[] args) {
        this(Messages.formatMessage(pkg + ".ErrorMessages", key, args));
    }
}
