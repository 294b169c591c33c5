package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.PrintMatrix;
import com.telvovio.math.PrintMatrixFormat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


/**
 * Utility methods for tracing and logging.
 */
public class Trace {

    private static final String NAME_BUNDLE = "com.telvovio.datamining.neural.ErrorMessages";
    private static final String NEWLINE = System.getProperty("line.separator");
    /**
     * A single formatter instance is shared, so its indentation depth is shared by every handler
     * that uses it.
     */
    private static final Formatter FORMATTER = new NeuralFormatter();

    /**
     * Accesses a <code>Logger</code>.
     *
     * @param name the name of the Logger.
     * @return the Logger corresponding to <var>name</var> or
     * <code>null</code> if the JDK version does not support logging.
     */
    public static Logger getLogger(String name) {
        try {
            // Returns null when the java.util.logging classes are missing, so callers must check
            // for null.
            return Logger.getLogger(name, NAME_BUNDLE);
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * For tracing {@literal & }logging.
     *@return the formatter
     */
    public static Formatter getFormatter() {
        return FORMATTER;
    }

    /*
     * A custom log <code>Formatter</code> for the neural network classes.
     */
    static class NeuralFormatter extends Formatter {

        private String indent = "";

        public NeuralFormatter() {}

        /** {@inheritDoc} */
        @Override
        public String format(LogRecord record) {
            String msg = record.getMessage() ;
            Object args[] = record.getParameters();
            String formatted = "";

            // If message is "MATRIX", the arguments hold an optional
            // PrintMatrixFormat, an optional title and the array.

            if ("MATRIX".equals(msg)) {
                formatted = formatMatrix(args);
            }
            else {
                if ("BEGIN_BLOCK".equals(msg) ||
                    "END_BLOCK".equals(msg) ||
                    "ENTRY".equals(msg) ||
                    "RETURN".equals(msg)) {
                    // For these messages, the record's own parameters are replaced with the source
                    // class name and method name.
                    args = new Object[] {
                        record.getSourceClassName(),
                        record.getSourceMethodName()};
                }
                formatted = Messages.formatMessage(NAME_BUNDLE, msg, args);
                // Turns each literal backslash-n pair in the bundle text into the platform line
                // separator.
                formatted = formatted.replaceAll("\\\\n", NEWLINE);
            }
            // The indent shrinks before an END_BLOCK is formatted and grows after a BEGIN_BLOCK is
            // formatted. Both lines of a block therefore sit at the outer level, and the lines
            // between them are indented by 4 more spaces. An END_BLOCK without a matching
            // BEGIN_BLOCK makes substring(4) throw.
            if ("END_BLOCK".equals(msg)) {
                // Remove 4 spaces from indent.
                indent = indent.substring(4);
            }

            // Indent each line ...
            formatted = indent + formatted.replaceAll(NEWLINE, NEWLINE+indent) + NEWLINE;

            if ("BEGIN_BLOCK".equals(msg)) {
                // Add 4 spaces to indent.
                indent = indent + "    ";
            }

            return formatted;
        }

        private String formatMatrix(Object[] args) {
            PrintMatrixFormat format = null;
            String title = "";
            Object array = null;
            // Arguments are recognized by type, so their order does not matter; if one type
            // appears twice, the last one wins. args and each of its entries must be non-null.
            for (int i = 0; i < args.length; ++i) {
                if (args[i] instanceof PrintMatrixFormat) {
                    format = (PrintMatrixFormat) args[i];
                }
                else if (args[i] instanceof String) {
                    title = (String) args[i];
                }
                else if (args[i].getClass().isArray()) {
                    array = args[i];
                }
            }

            ByteArrayOutputStream bao = new ByteArrayOutputStream(300);
            PrintStream out = new PrintStream(bao);
            PrintMatrix pm = title == null ?
                    new PrintMatrix(out) : new PrintMatrix(out, title);

            if (format == null) {
                pm.print(array);
            }
            else {
                pm.print(format, array);
            }

            return bao.toString();
        }
    }
}
