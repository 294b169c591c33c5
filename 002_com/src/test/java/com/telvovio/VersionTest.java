package com.telvovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsCopyrightSystemManifestAndLicenseLines() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // The capture stream flushes automatically, and System.out is put back in finally.
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // \R splits on any line break, so the check holds with either separator.
        String[] lines = bytes.toString().split("\\R");
        assertEquals(Messages.formatMessage("com.telvovio.ErrorMessages", "version.copyright", new Object[] { null }), lines[0]);
        assertTrue(lines[0].startsWith("Copyright"));
        assertEquals("os.name: " + System.getProperty("os.name"), lines[1]);
        // Index 6 is the specification title line, which reads null in this run.
        assertEquals("SpecificationTitle: null", lines[6]);
        // The license lines come last and report an unmanaged but valid license.
        assertEquals("isLicenseManaged: false", lines[lines.length - 2]);
        assertEquals("isLicenseValid: true", lines[lines.length - 1]);
    }
}
