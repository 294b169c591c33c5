package com.telvovio;

import java.util.MissingResourceException;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatter class for IMSL log records.
 *
 **/
public class IMSLFormatter extends Formatter
{
	private static final String lineSeparator = System.getProperty("line.separator");
    
	/**
	 * List of resource bundles in the order to search.
	 */
	private static final String[] bundleNames = { 
        "com.telvovio.math.ErrorMessages",
        "com.telvovio.stat.ErrorMessages",
        "com.telvovio.finance.ErrorMessages",
        "com.telvovio.datamining.ErrorMessages",
        "com.telvovio.datamining.neural.ErrorMessages",
        "com.telvovio.ErrorMessages",
        "com.telvovio.io.ErrorMessages",
        "com.telvovio.chart.ErrorMessages",
        "com.telvovio.chart.qc.ErrorMessages",
        "com.telvovio.chart.xml.ErrorMessages",
        "com.telvovio.chart3d.ErrorMessages" 
    };
	/**
	 * Set after a successful lookup. Later records try that bundle first, then search all
	 * bundles if the key is not found there.
	 */
	private volatile boolean resolved = false;
	private volatile String resolvedBundle = "";

	/**
	 * Formats the record's message using the first bundle that resolves it;
	 * that bundle is then tried first for later records.
	 * @param record the log record
	 * @return the formatted message followed by a line separator
	 */
	public String format(LogRecord record) {
		String message = record.getMessage();
		Object[] parameters = record.getParameters();
        
		if (resolved) {
			try {
				return Messages.formatMessage(resolvedBundle,
						message, parameters) + lineSeparator;
			} catch (MissingResourceException e) {
				// Not in the last resolved bundle; search all bundles below.
			}
		}
			for (int i = 0; i < bundleNames.length; i++) {
				try {
					String s = Messages.formatMessage(bundleNames[i],
														message, parameters) + lineSeparator;
					resolvedBundle = bundleNames[i];
					resolved = true;
					return s;
				} catch (MissingResourceException e) {
					// Only the miss on the last bundle is rethrown. Earlier misses move on to the
					// next name in bundleNames order.
					if (i == bundleNames.length - 1)
						throw new MissingResourceException("The IMSLFormatter could not determine the name of the resource bundle.",
									record.getSourceClassName(), message);
				}
			}
        
		return Messages.formatMessage(resolvedBundle, 
				message, parameters) + lineSeparator;
	}
}
