/*
 * Checks that rejected arguments raise IllegalArgumentException with messages filled in from the
 * bundle, some matched word for word. Some checks fire in the constructor or setter and others
 * only when the result is computed. Separately, a small sort groups rows by two key columns,
 * counts rows with a missing key, and reorders the matrix in place.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Rejected inputs give the bundle's message; OldSort groups rows and counts missing keys. */
class RejectedInputTest {

    @Test
    void messagesComeFromTheBundle() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new FaureSequence(3, 2, 0));
        // Base 2 is smaller than the dimension 3, and both numbers appear in the exact text.
        assertEquals("The base 2 must be at least the dimension 3.", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> new MultipleComparisons(new double[] {1}, 20, 1));
        assertTrue(e.getMessage().startsWith("means.length = 1"));
        e = assertThrows(IllegalArgumentException.class, () -> new GammaDistribution().eval(new double[] {1, 0}));
        assertTrue(e.getMessage().contains("xData"));
        e = assertThrows(IllegalArgumentException.class, () -> new Random(1).nextGeometric(2));
        assertEquals("p = 2 is out of range; it must be between 0 and 1.", e.getMessage());
        KaplanMeierECDF k = new KaplanMeierECDF(new double[] {1, 2, 3});
        k.setCensor(new int[] {1, 2, 1});
        // The invalid censor code 2 is only rejected when the CDF is evaluated, not when it is
        // set.
        assertThrows(IllegalArgumentException.class, k::evaluateCDF);
    }

    @Test
    void oldSortGroupsRowsAndCountsMissingKeys() {
        double[][] x = {{2, 1}, {1, Double.NaN}, {1, 2}, {2, 1}, {1, 2}};
        int[] iperm = new int[5];
        OldSort.SortData s = new OldSort.SortData();
        s.l_ds2owr(x, 5, 2, new int[] {1, 2}, 0, 0, iperm);
        // With the NaN row removed, each key column takes the two values 1 and 2.
        assertArrayEquals(new int[] {2, 2}, s.getNGroups());
        assertEquals(1, s.getNRMiss());
        // The row with the missing key is moved to the end: the last position holds original row
        // 1.
        assertEquals(1, iperm[4]);
        // x is sorted in place, so its first row becomes the smallest key pair, (1, 2).
        assertArrayEquals(new double[] {1, 2}, x[0], 0);
    }
}
