package com.telvovio;

import java.io.PrintStream;

/**
 * This class contains static methods that print warning messages
 * through the current {@link WarningObject}.
 * 
 */
public final class Warning {
    /**
     * check(0) returns 2 at once, so loading this class does no license checkout.
     */
    static final private int licenseCheck = Messages.check(0);	
    
    /**
     * setWarning can set this to null, after which print and setOut do nothing.
     */
    private static WarningObject current = new WarningObject();

    /**
     * Based on a source object, error key, and arguments, print a warning
     * to <code>System.err</code>.
     *  
     * @param source Source of the warning. This is typically a String. However,
     * if a string is unavailable, it must treat as an Object in order to
     * determine the class of the source.
     * @param baseName the name of the bundle containing the messages
     * @param key The error message key
     * @param args the error message arguments
     */
    public static synchronized void print(Object source, String baseName, String key, Object[] args)
    {
        // The class lock is held while delegating, so calls through this entry print one at a
        // time.
        if (current != null) current.print(source, baseName, key, args);
    	
    }
    
    /**
     * This method sets the PrintStream used to print warning messages.  If
     * set to null, no warning messages will be printed.  By default, warning
     * messages are printed to <code>System.err</code>.
     *  
     * @param out PrintStream used to print warning messages
     */
    public static synchronized void setOut(PrintStream out)
    {
        // Changes only the current object's stream. A later setWarning replaces it together with
        // its stream.
        if (current != null) current.setOut(out);
    }
    
    /**
     * This method enables a warning object to control how warnings are
     * handled.  By default, an instance of {@link WarningObject} prints
     * to <code>System.err</code>.
     * 
     * @param warning <code>WarningObject</code> used to handle warnings
     * from compute methods
     */
    public static synchronized void setWarning(WarningObject warning)
    {
        current = warning;
    }
    
    /**
     * Returns the current <code>WarningObject</code> used to handle
     * warnings.  By default, an instance of {@link WarningObject} prints
     * to <code>System.err</code>.
     * 
     * @return the current <code>WarningObject</code> to handle
     * all warnings.
     */
    public static synchronized WarningObject getWarning() {
        return current;
    }
}
