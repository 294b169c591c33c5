package com.telvovio.datamining;

import com.telvovio.Messages;
import com.telvovio.math.PrintMatrix;
import com.telvovio.math.PrintMatrixFormat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Class Trace provides access to the {@link Logger}s and {@link Formatter}s used by IMSL classes. 
 * Class {@link Logger}'s methods let you specify which kinds of messages are logged;
 * class {@link Formatter}'s methods let you specify how the messages are presented.
 */ 
public class Trace
{
	private static final String NAME_BUNDLE = "com.telvovio.datamining.ErrorMessages";
	private static final String NEWLINE = System.getProperty("line.separator");
	/**
	 * One formatter is shared by every caller, so its block indent is shared state too.
	 */
	private static final Formatter FORMATTER = new NaiveBayesFormatter();
	
	/**
	 * Returns the Logger object with the specified logger name.
	 * Sets the resource bundle to the Logger.
	 * @param name the logger's name
	 * @return the <code>Logger</code> object that was found
	 */
	public static Logger getLogger(String name)
	{
		try {
			// Callers must accept null, which is returned when a class needed to set up the logger
			// cannot be loaded.
			return Logger.getLogger(name, NAME_BUNDLE);
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}
	
	/**
	 * Returns the IMSL formatter.
	 * @return NaiveBayesFormatter
	 */
	public static Formatter getFormatter()
	{
		return FORMATTER;
	}
	
	static class NaiveBayesFormatter extends Formatter
	{
		private String indent = "";
		
		public NaiveBayesFormatter()
		{
			super();
		}
		
		@Override
		public String format(LogRecord record)
		{
			String key = record.getMessage();
			Object[] params = record.getParameters();
			String msg = "";
			
			// MATRIX records skip the message bundle; their parameters are printed as a matrix
			// instead.
			if ("MATRIX".equals(key)) {
				msg = formatMatrix(params);
			} else {
				if ("BEGIN_BLOCK".equals(key) || "END_BLOCK".equals(key) ||
						"ENTRY".equals(key) || "RETURN".equals(key)) {
					/*
					 * For BEGIN_BLOCK, END_BLOCK, ENTRY and RETURN messages the
					 * parameters are the source class and method names.
					 */
					params = new Object[] {record.getSourceClassName(), record.getSourceMethodName()};
				}
				// Literal backslash-n sequences in bundle text become the platform line separator,
				// so the indent below reaches every line.
				msg = Messages.formatMessage(NAME_BUNDLE, key, params).replaceAll("\\\\n", NEWLINE);				
			}
			
			// END_BLOCK is unindented before its own line is built, and BEGIN_BLOCK is indented
			// after, so both markers sit at the enclosing level. Each END_BLOCK needs an earlier
			// BEGIN_BLOCK, or substring(4) throws on a short indent.
			if ("END_BLOCK".equals(key)) {
				indent = indent.substring(4);
			}
			
			// Every embedded line break gets the indent as well, e.g. "a\nb" at depth one becomes
			// "    a\n    b\n".
			final String out = indent + msg.replaceAll(NEWLINE, NEWLINE + indent) + NEWLINE;
			
			if ("BEGIN_BLOCK".equals(key)) {
				indent += "    ";
			}
			
			return out;
		}
		
		private String formatMatrix(Object[] message)
		{
			PrintMatrixFormat format = null;
			String label = "";
			Object data = null;
			
			// Parameters are told apart by type, so their order does not matter; a later one of
			// the same kind replaces an earlier one, and a null element throws at getClass.
			for (int i = 0; i < message.length; i++) {
				if (message[i] instanceof PrintMatrixFormat) {
					format = (PrintMatrixFormat) message[i];
				} else if (message[i] instanceof String) {
					label = (String) message[i];	
				} else if (message[i].getClass().isArray()) {
					data = message[i];
				}
			}
			
			ByteArrayOutputStream os = new ByteArrayOutputStream(300);
			PrintStream ps = new PrintStream(os);
			
			PrintMatrix pm = (label == null) ? new PrintMatrix(ps) : new PrintMatrix(ps, label);
			
			if (format == null) {
				pm.print(data);
			} else {
				pm.print(format, data);
			}
			
			return os.toString();
		}
	}
}
