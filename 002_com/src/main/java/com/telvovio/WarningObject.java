package com.telvovio;

import java.io.PrintStream;

/**
 * This class prints warning messages to a <code>PrintStream</code>.
 * 
 */
public class WarningObject
{
	static final private int licenseCheck = Messages.check(0);	
	
	/**
	 * Public, so it can be reassigned without the lock; null turns printing off.
	 */
	public PrintStream out = System.err;

	/**
	 * Based on a source object, error key, and arguments, print a warning
	 * to <code>System.err</code>.
	 *  
	 * @param source Source of the warning. This is typically a String. However,
	 * if a string is unavailable, it must treat as an Object in order to
	 * determine the class of the source.
	 * @param pkg The name of the bundle containing the messages
	 * @param key The error message key
	 * @param args The error message arguments
	 */
	public synchronized void print(Object source, String pkg, String key, Object[] args)
	{
		PrintStream stream = out;
		if(stream != null)
		{
			// Formatting happens only while out is set, so a missing key goes unnoticed while
			// printing is off.
			String message = Messages.formatMessage(pkg + ".ErrorMessages", key, args);
			// A non-String source is named by its class name; a null source throws
			// NullPointerException.
			String s = source instanceof String ? (String) source : source.getClass().getName();
			stream.println(s + ": " + message);
		}
	}
	
	/**
	 * This method sets the PrintStream used to print warning messages.  If
	 * set to null, no warning messages will be printed.  By default, warning
	 * messages are printed to <code>System.err</code>.
	 *  
	 * @param out PrintStream used to print warning messages
	 */
	public synchronized void setOut(PrintStream out)
	{
		this.out = out;
	}
}
