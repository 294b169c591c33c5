package com.telvovio.stat;

/**
 * The earlier interface to sorting, kept for TableMultiWay; Sort does the sorting.
 */
public class OldSort {

    private OldSort() {
    }

    /**
     * Sorts the rows of a matrix on key columns and counts the rows of each key value.
     */
    public static class SortData {
        private int[] nGroups;
        private int nRMiss;

        public SortData() {
        }

        /**
         * Sorts the first nrow rows of x ascending on the key columns, in place, and counts the
         * groups of rows with equal keys.
         *
         * @param x the matrix to sort by rows
         * @param nrow the number of rows to sort
         * @param nkeys the number of key columns
         * @param indkey the 1-based key columns, in order of priority
         * @param incClas the class increment; 0
         * @param start the first row; 0
         * @param iperm receives the permutation: row k of the sorted matrix is row iperm[k] of x
         */
        public void l_ds2owr(double[][] x, int nrow, int nkeys, int[] indkey, int incClas,
                int start, int[] iperm) {
            double[][] rows = new double[nrow][];
            for (int i = 0; i < nrow; i++) rows[i] = x[start + i];
            int[] keys = new int[nkeys];
            for (int j = 0; j < nkeys; j++) keys[j] = indkey[j] - 1;
            int[] perm = new int[nrow];
            Sort.ascending(rows, keys, perm);
            for (int i = 0; i < nrow; i++) {
                x[start + i] = rows[i];
                iperm[start + i] = start + perm[i];
            }
            // Rows with a missing key are sorted last and belong to no group.
            int nValid = nrow;
            while (nValid > 0 && hasNaN(rows[nValid - 1], keys)) nValid--;
            nRMiss = nrow - nValid;
            int[] count = new int[nValid];
            int nGroup = 0;
            for (int i = 0; i < nValid; i++) {
                if (i == 0 || !sameKeys(rows[i - 1], rows[i], keys)) nGroup++;
                count[nGroup - 1]++;
            }
            nGroups = new int[nGroup];
            System.arraycopy(count, 0, nGroups, 0, nGroup);
        }

        private static boolean hasNaN(double[] row, int[] keys) {
            for (int j = 0; j < keys.length; j++)
                if (Double.isNaN(row[keys[j]])) return true;
            return false;
        }

        private static boolean sameKeys(double[] a, double[] b, int[] keys) {
            for (int j = 0; j < keys.length; j++)
                if (a[keys[j]] != b[keys[j]]) return false;
            return true;
        }

        /** The number of rows in each group of equal keys, in sorted order. */
        public int[] getNGroups() {
            return nGroups;
        }

        /** The number of rows with a missing (NaN) key. */
        public int getNRMiss() {
            return nRMiss;
        }
    }
}
