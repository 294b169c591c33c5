/*
 * Checks that user-facing texts come from the com.telvovio bundles: Messages formats them and
 * throws with them, Warning prints them after a source label, and IMSLFormatter treats a log
 * record's message as a key. A single argument, F, fills the placeholders, which keeps every
 * expected text easy to read.
 */
package com.telvovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class MessagesFormatTest {

    private static final Object[] ARGS = { "F" };

    @Test
    void formatAndThrowUseTheBundleTexts() {
        assertEquals("All licenses for F are in use.",
                Messages.formatMessage("com.telvovio.ErrorMessages", "license.maxusers", ARGS));
        // The throw helpers are given only the package name, yet they produce the same text as the
        // full ErrorMessages bundle name.
        assertEquals("The license for F is not valid on this host.",
                assertThrows(IllegalArgumentException.class,
                        () -> Messages.throwIllegalArgumentException("com.telvovio", "license.notthishost", ARGS)).getMessage());
        assertEquals("All licenses for F are in use.",
                assertThrows(IllegalStateException.class,
                        () -> Messages.throwIllegalStateException("com.telvovio", "license.maxusers", ARGS)).getMessage());
        assertEquals("An unexpected error occurred.", new IMSLUnexpectedErrorException().getMessage());
    }

    @Test
    void warningPrintsSourceAndBundleText() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Warning's stream is swapped and then restored in finally, so a failing print does not
        // leave later output captured.
        PrintStream saved = Warning.getWarning().out;
        Warning.setOut(new PrintStream(bytes, true));
        try {
            Warning.print("src", "com.telvovio", "license.maxusers", ARGS);
            // A source that is not a string prints as its class name, and null arguments are
            // accepted for a text without placeholders.
            Warning.print(Integer.valueOf(1), "com.telvovio", "license.noserver", null);
        } finally {
            Warning.setOut(saved);
        }
        // Line separators are turned into \n so the expected text also matches on Windows.
        assertEquals("src: All licenses for F are in use.\njava.lang.Integer: The license server cannot be reached.\n",
                bytes.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void logFormatterFindsTheKeyInTheRootBundle() {
        // The record's message is a bundle key, not text, and its parameters fill the placeholder.
        LogRecord record = new LogRecord(Level.WARNING, "license.maxusers");
        record.setParameters(ARGS);
        assertEquals("All licenses for F are in use." + System.lineSeparator(), new IMSLFormatter().format(record));
    }

    @Test
    void logFormatterFindsKeysOfDifferentBundlesInTurn() {
        // The same formatter first resolves a license key and then TooFewPoints, a key from
        // another bundle, with its three placeholders filled by x, 1 and 2.
        IMSLFormatter f = new IMSLFormatter();
        LogRecord r = new LogRecord(Level.WARNING, "license.maxusers");
        r.setParameters(ARGS);
        f.format(r);
        LogRecord m = new LogRecord(Level.WARNING, "TooFewPoints");
        m.setParameters(new Object[] { "x", "1", "2" });
        assertEquals("The length of x is 1, but at least 2 data points are required." + System.lineSeparator(), f.format(m));
    }
}
