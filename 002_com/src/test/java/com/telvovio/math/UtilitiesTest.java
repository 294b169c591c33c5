/*
 * Covers small helpers: 2-D and 3-D views on a flat array, unit conversion and physical constants,
 * matrix printing as text or HTML, a radial-basis fit that must refit after updates, and BLAS
 * routines with their indexing conventions. Most tests check exact values. The page-width test
 * only requires that printing finishes within a time limit.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void arrayIndexing() {
        double[] v = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // With 3 columns, element (1, 2) sits at 1 * 3 + 2 = 5 in the flat array.
        assertEquals(5.0, new Array2(v, 3).get(1, 2), 0.0);
        assertEquals(9.0, new Array3(v, 2, 3).get(1, 1, 1), 0.0);
    }

    @Test
    void physicalUnits() {
        // One mile converts to 1609.344 m, and the constant C carries the value 2.99792458e8.
        assertEquals(1609.344, Physical.convert(new Physical(1, "mile"), "m").value, 1e-9);
        assertEquals(2.99792458e8, Physical.constant("C").value, 0.0);
        // Length cannot convert to mass. The message says so with "not compatible".
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Physical.convert(new Physical(1, "mile"), "kg"));
        assertTrue(e.getMessage().contains("not compatible"), e.getMessage());
    }

    @Test
    void physicalUnitTable() {
        // Derived units are checked in turn: a litre is 1e-3 m^3, a coulomb is one A*s, and a
        // gauss is 1e-4 T.
        assertEquals(0.001, Physical.convert(new Physical(1, "L"), "m^3").value, 1e-18);
        assertEquals(1.0, Physical.convert(new Physical(1, "C"), "A*s").value, 0.0);
        assertEquals(1e-4, Physical.convert(new Physical(1, "gauss"), "T").value, 1e-19);
        assertEquals(1.6605402e-27, Physical.convert(new Physical(1, "amu"), "kg").value, 1e-40);
        // A constant can be converted like any other quantity, here into A*s.
        assertEquals(96485.309, Physical.convert(Physical.constant("FARADAY"), "A*s").value, 1e-9);
    }

    @Test
    void printHTMLRowsBalanced() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new PrintMatrix(new java.io.PrintStream(out, true)).printHTML(new PrintMatrixFormat(),
                new double[][]{{1, 2}, {3, 4}}, 2, 2);
        String html = out.toString();
        // A header row of column indices 0 and 1 comes first. Splitting with limit -1 keeps
        // trailing empty pieces, so comparing the piece counts compares how many <tr> and </tr>
        // tags appear.
        assertTrue(html.startsWith("<table border=1><tr><td>0</td><td>1</td></tr>"), html);
        assertEquals(html.split("<tr>", -1).length, html.split("</tr>", -1).length, html);
    }

    @Test
    void printMatrixToString() {
        PrintMatrixString p = new PrintMatrixString("A");
        p.print(new double[][]{{1, 2}, {3, 4}});
        // The printed text is gathered in the object instead of being written to a stream.
        String out = p.getOutput();
        assertTrue(out.contains("A"), out);
        assertTrue(out.contains("1") && out.contains("4"), out);
        PrintMatrixString pc = new PrintMatrixString("Z");
        pc.print(new Complex[]{new Complex(1, 2)});
        // Complex entries are printed with an imaginary unit.
        assertTrue(pc.getOutput().contains("i"), pc.getOutput());
    }

    @Test
    void radialBasisFit() {
        RadialBasis rb = new RadialBasis(1, 3);
        for (int i = 0; i <= 4; i++) {
            rb.update(new double[]{i}, i * i);
        }
        // Five samples of x^2 should reproduce 4 at x = 2 to within 0.1. The fit is not exact.
        assertEquals(4.0, rb.value(new double[]{2}), 0.1);
    }

    @Test
    void radialBasisRefitsAfterUpdate() {
        RadialBasis rb = new RadialBasis(1, 3), fresh = new RadialBasis(1, 3);
        for (int i = 0; i <= 5; i++) {
            fresh.update(new double[]{i}, i * i);
        }
        for (int i = 0; i <= 4; i++) {
            rb.update(new double[]{i}, i * i);
        }
        // Evaluating before the last update must not freeze the fit. The final value must equal
        // that of a model given all six points from the start.
        rb.value(new double[]{2});
        rb.update(new double[]{5}, 25);
        assertEquals(fresh.value(new double[]{2}), rb.value(new double[]{2}), 1e-12);
    }

    @Test
    void blasIndexingConventions() {
        double[] x = {9, 1, -7, 3, 7};
        // 1-based position from the offset, first on ties.
        assertEquals(2, BLAS.iamax(4, x, 1, 1));
        // Over 1, -7, 3, 7 the minimum is -7 at position 2. With n = 0, ismax returns 0.
        assertEquals(2, BLAS.ismin(4, x, 1, 1));
        assertEquals(0, BLAS.ismax(0, x, 0, 1));
        // Two-dimensional matrices hold columns: A(i,j) = a[p+j][q+i].
        double[][] a = {{0, 1, 3}, {0, 2, 4}};
        double[] y = {0, 0};
        // With p = 0 and q = 1, A = [[1, 2], [3, 4]], so A * (1, 1) = (3, 7), and with 'T' the
        // result is A^T * (1, 1) = (4, 6).
        BLAS.gemv('N', 2, 2, 1.0, a, 0, 1, new double[]{1, 1}, 0, 0.0, y, 0);
        assertArrayEquals(new double[]{3, 7}, y, 0.0);
        BLAS.gemv('T', 2, 2, 1.0, a, 0, 1, new double[]{1, 1}, 0, 0.0, y, 0);
        assertArrayEquals(new double[]{4, 6}, y, 0.0);
        // Flat matrices are column-major: solve [[2,1],[0,4]] x = (4,8).
        double[] b = {4, 8};
        // Back substitution gives x2 = 8 / 4 = 2, then x1 = (4 - 1 * 2) / 2 = 1, written over b.
        BLAS.trsv('U', 'N', 'N', 2, new double[]{2, 0, 1, 4}, 0, 2, b, 0, 1);
        assertArrayEquals(new double[]{1, 2}, b, 0.0);
    }

    @Test
    void modifiedGivensRotationZeroesSecondComponent() {
        double[] d = {1, 1, 3, 4};
        double[] param = new double[5];
        BLAS.rotmg(d, param);
        double[] x = {3}, y = {4};
        // Applying the rotation built from d to the pair (3, 4) must zero the second component.
        // Scaled by the updated sqrt(d[0]), the first component has length sqrt(9 + 16) = 5.
        BLAS.rotm(1, x, 1, y, 1, param);
        assertEquals(0.0, y[0], 1e-15);
        assertEquals(5.0, Math.sqrt(d[0]) * x[0], 1e-14);
    }

    @Test
    void printMatrixNarrowPageEnds() {
        // The page is narrower than a printed column. The test only requires printing to finish
        // rather than loop.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> new PrintMatrix(
                new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).setPageWidth(5)
                .print(new double[][]{{1, 2, 3}}));
    }

    @Test
    void physicalTwoLetterUnitAndLongPrefix() {
        // A two-letter unit and a unit with a spelled-out prefix must both be recognised.
        assertEquals(1.496e11, Physical.convert(new Physical(1, "AU"), "m").value, 1e-4);
        assertEquals(0.001, Physical.convert(new Physical(1, "millimeter"), "m").value, 1e-18);
    }

    @Test
    void radialBasisGradientAtACenter() {
        RadialBasis rb = new RadialBasis(1, 3);
        for (int i = 0; i <= 4; i++) {
            rb.update(new double[]{i}, i * i);
        }
        // 2.0003662109375 is the first Faure centre for data on [0, 4].
        assertEquals(5.8412644, rb.gradient(new double[]{2.0003662109375})[0], 1e-6);
    }
}
