package com.telvovio.stat;

import com.telvovio.Messages;

/**
 * Sorts a vector on which ordering according to the arithmetic size or a vector (or matrix) according to a 
 * specified column.
 */

public class Sort {
    
    private static final int check = Messages.check(0);

    // arrays shorter than this are sorted by insertion sort
    private static final int MAX_SIZE_FOR_INSERTION = 20;

    // subsequences shorter than this are sorted by insertion sort
    private static final int MAX_SUBSET_FOR_INSERTION = 25;
    
    // below this size a single random pivot is used, otherwise the median of three random elements
    private static final int MEDIAN_OF_3_CUTOFF = 50;

    private Sort() {} // not a public constructor, this is static methods only!

    // filter out NaN by putting them at the end of the array
    private static int filterNaN(double[] key) {
        // Returns the number of non-NaN values; these occupy 0..size-1 afterwards. Their order is
        // changed, but they are sorted next. NaNs end up after them in no particular order.
        int size = key.length;
        if (size == 0) {
            return size;
        }
        // Trailing NaNs are dropped first so that key[size-1], which the loop swaps into a NaN's
        // place, is always a number.
        while (size > 0 && Double.isNaN(key[size - 1])) {
            --size;
        }
        for (int i=0; i<size; i++) {
            if (Double.isNaN(key[i])) {
                double temp = key[i];
                key[i] = key[size-1];
                key[size-1] = temp;
                --size;
                // No size > 0 guard is needed here. The value just swapped into key[i] is not NaN
                // and i < size, so this scan stops at index i at the latest.
                while (Double.isNaN(key[size-1])) {
                    --size;
                }
            }
        }
        while (size > 0 && Double.isNaN(key[size - 1])) {
            --size;
        }
        return size;
    }

    // filter out NaN by putting them at the end of the array and shift perm accordingly
    private static int filterNaN(double[] key, int[] iperm) {
        int size = key.length;
        if (size == 0) {
            return size;
        }
        while (size > 0
                        && Double.isNaN(key[size - 1])) {
            --size;
        }
        for (int i=0; i<size; i++) {
            if (Double.isNaN(key[i])) {
                double temp = key[i];
                key[i] = key[size-1];
                key[size-1] = temp;
                // iperm is swapped with key so that each position still carries its original
                // index, NaN positions included.
                int tempi = iperm[size-1];
                iperm[size-1] = iperm[i];
                iperm[i] = tempi;
                --size;
                while (Double.isNaN(key[size-1])) {
                    --size;
                }
            }
        }
        while (size > 0 && Double.isNaN(key[size - 1])) {
            --size;
        }
        return size;
    }

    // set the iperm array to the identity permutation
    private static void initializePerm(int[] iperm) {
        // A null iperm is allowed and left alone.
        if (iperm != null) {
            for (int i=0; i<iperm.length; i++) {
                iperm[i] = i;
            }
        }
    }

    /**
     * Sort an array in increasing order.
     * <p>
     * @param vector the array to be sorted.
     */
    public static void ascending(int[] vector) {
        
        int size = vector.length;
        // An empty array gives r = -1, and the insertion loop does not run.
        if (size < MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(vector, 0, size-1);
        } else {
            new IntegerQuickSort(vector, null).ascending(0, size -1);
        }
    }

    /**
     * Sort an array in decreasing order.
     * <p>
     * @param vector the array to be sorted.
     */
    public static void descending(int[] vector) {
        
        int size = vector.length;
        if (size < MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(vector, 0, size-1);
        } else {
            new IntegerQuickSort(vector, null).descending(0, size -1);
        }
    }

    /**
     * Sort an array in increasing order.
     * <p>
     * @param  vector the array to be sorted.
     * @param  iperm the sorted permutation, such that:<br>
     * x[iperm[0..n-1]] sorted in ascending order.
     * @exception   java.lang.IllegalArgumentException if the length of iperm
     *     differs from the number of elements in vector.
     */
    public static void ascending(int[] vector, int[] iperm) {
        
        if (vector.length != iperm.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(vector.length)});
        }
        // Any content the caller put in iperm is overwritten. Afterwards iperm[k] is the original
        // index of the value now at vector[k].
        initializePerm(iperm);
        int size = vector.length;
        if (size < MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(vector, 0, size-1, iperm);
        } else {
            new IntegerQuickSort(vector, iperm).ascending(0, size -1);
        }
    }

    /**
     * Sort an array in decreasing order.
     * <p>
     * @param vector	the array to be sorted.
     * @param iperm	the sorted permutation, such that:<br>
     * x[iperm[0..n-1]] sorted in descending order.
     * @exception   java.lang.IllegalArgumentException if the length of iperm
     *     differs from the number of elements in vector
     */
    public static void descending(int[] vector, int[] iperm) {
        
        if (vector.length != iperm.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(vector.length)});
        }
        initializePerm(iperm);
        int size = vector.length;
        
        if (size < MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(vector, 0, size-1, iperm);
        } else {
            new IntegerQuickSort(vector, iperm).descending(0, size -1);
        }
    }

    /**
     * Sort an array in increasing order.
     * <p>
     * @param vector the array to be sorted.
     */
    public static void ascending(double[] vector) {
        
        // NaNs go to the end for both directions and are not sorted. If every value is NaN, size
        // is 0 and nothing is sorted.
        int size = filterNaN(vector);
        if (size < MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(vector, 0, size-1);
        } else {
            new RealQuickSort(vector, null).ascending(0, size -1);
        }
    }

    /**
     * Sort an array in decreasing order.
     * <p>
     * @param vector the array to be sorted.
     */
    public static void descending(double[] vector) {
        
        int size = filterNaN(vector);
        if (size < MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(vector, 0, size-1);
        } else {
            new RealQuickSort(vector, null).descending(0, size -1);
        }
    }

    /**
     * Sort an array in increasing order.
     * <p>
     * @param  vector	the array to be sorted.
     * @param  iperm	the sorted permutation, such that:<br>
     * x[iperm[0..n-1]] sorted in ascending order.
     * @exception   java.lang.IllegalArgumentException if the length of iperm
     *     differs from the number of elements in vector
     */
    public static void ascending(double[] vector, int[] iperm) {
        
        if (vector.length != iperm.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(vector.length)});
        }
        initializePerm(iperm);
        // filterNaN must run after initializePerm so that the NaN swaps move original indices with
        // the values.
        int size = filterNaN(vector,iperm);
        if (size < MAX_SIZE_FOR_INSERTION) {
            ascendingInsertion(vector, 0, size-1, iperm);
        } else {
            new RealQuickSort(vector, iperm).ascending(0, size -1);
        }
    }

    /**
     * Sort an array in decreasing order.
     * <p>
     * @param vector	the array to be sorted.
     * @param iperm	the sorted permutation, such that:<br>
     * x[iperm[0..n-1]] sorted in descending order.
     * @exception   java.lang.IllegalArgumentException if the length of iperm
     *     differs from the number of elements in vector
     */
    public static void descending(double[] vector, int[] iperm) {
        
        if (vector.length != iperm.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(vector.length)});
        }
        initializePerm(iperm);
        int size = filterNaN(vector,iperm);
        if (size < MAX_SIZE_FOR_INSERTION) {
            descendingInsertion(vector, 0, size-1, iperm);
        } else {
            new RealQuickSort(vector, iperm).descending(0, size -1);
        }
    }
    
    /**
     * Sort a matrix row-wise into increasing order by its first keycol columns.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort.
     * @param keycol the number of leading columns holding the key values
     */
    public static void ascending(double[][]x, int keycol) {
    	
    	// An empty matrix returns before x[0] is read by the overload that takes iperm.
    	if (x.length == 0) return;
        int[] iperm = new int[x.length];
        for (int i=0; i<x.length; i++) {
            iperm[i] = i;
        }
        ascending(x, keycol, iperm);
    }

    /**
     * Sort a matrix row-wise so that columns dIndices are in increasing order.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort.
     * @param dIndices the columns holding the key values, in order of priority
     */
    public static void ascending(double[][]x, int[] dIndices) {
    	
    	if (x.length == 0) return;
        int[] iperm = new int[x.length];
        for (int i=0; i<x.length; i++) {
            iperm[i] = i;
        }
        ascending(x, dIndices, iperm);
    }
    
    /**
     * Sort a matrix row-wise into increasing order by its first keycol columns.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort rowwise.
     * @param keycol the number of leading columns holding the key values. 
     * @param iperm the sorted permutation, such that:<br>
     * x[iperm[0..m-1]][] sorted in ascending order.
     */
    public static void ascending(double[][]x, int keycol, int[] iperm) {
    	
    	if (x.length == 0) return;
        // A negative keycol throws NegativeArraySizeException here. A keycol larger than the
        // column count is rejected by the dIndices length check.
        int[] dIndices = new int[keycol];
        for (int i=0; i<keycol; i++) {
            dIndices[i] = i;
        }
        ascending(x, dIndices, iperm);
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void ascendingInsertion(double[] vector, int p, int r) {
        
        for (int j=p+1; j<=r; j++) {
            double key = vector[j];
            int i = j-1;
            // Stops at the first element not greater than key, so equal values keep their order.
            // NaNs are removed before this is called, so !(a <= b) equals a > b.
            while (i >= p && !(vector[i] <= key)) {
                vector[i+1] = vector[i];
                --i;
            }
            vector[i+1] = key;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void ascendingInsertion(double[] vector, int p, int r, int[] indices) {
        
        for (int j=p+1; j<=r; j++) {
            double key = vector[j];
            int ikey = indices[j];
            int i = j-1;
            while (i >= p && !(vector[i] <= key)) {
                vector[i+1] = vector[i];
                indices[i+1] = indices[i];
                --i;
            }
            vector[i+1] = key;
            indices[i+1] = ikey;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void ascendingInsertion(int[] vector, int p, int r) {
        
        for (int j=p+1; j<=r; j++) {
            int key = vector[j];
            int i = j-1;
            while (i >= p && !(vector[i] <= key)) {
                vector[i+1] = vector[i];
                --i;
            }
            vector[i+1] = key;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void ascendingInsertion(int[] vector, int p, int r, int[] indices) {
        
        for (int j=p+1; j<=r; j++) {
            int key = vector[j];
            int ikey = indices[j];
            int i = j-1;
            while (i >= p && !(vector[i] <= key)) {
                vector[i+1] = vector[i];
                indices[i+1] = indices[i];
                --i;
            }
            vector[i+1] = key;
            indices[i+1] = ikey;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void descendingInsertion(double[] vector, int p, int r) {
        
        for (int j=p+1; j<=r; j++) {
            double key = vector[j];
            int i = j-1;
            while (i >= p && !(vector[i] >= key)) {
                vector[i+1] = vector[i];
                --i;
            }
            vector[i+1] = key;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void descendingInsertion(int[] vector, int p, int r) {
        
        for (int j=p+1; j<=r; j++) {
            int key = vector[j];
            int i = j-1;
            // Stops at the first element not smaller than key, so equal values keep their order.
            while (i >= p && vector[i] < key) {
                vector[i+1] = vector[i];
                --i;
            }
            vector[i+1] = key;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void descendingInsertion(double[] vector, int p, int r, int[] indices) {
        
        for (int j=p+1; j<=r; j++) {
            double key = vector[j];
            int ikey = indices[j];
            int i = j-1;
            while (i >= p && !(vector[i] >= key)) {
                vector[i+1] = vector[i];
                indices[i+1] = indices[i];
                --i;
            }
            vector[i+1] = key;
            indices[i+1] = ikey;
        }
    }

    // for array with size < MAX_SIZE_FOR_INSERTION
    private static void descendingInsertion(int[] vector, int p, int r, int[] indices) {
        
        for (int j=p+1; j<=r; j++) {
            int key = vector[j];
            int ikey = indices[j];
            int i = j-1;
            while (i >= p && vector[i] < key) {
                vector[i+1] = vector[i];
                indices[i+1] = indices[i];
                --i;
            }
            vector[i+1] = key;
            indices[i+1] = ikey;
        }
    }    
    
    /**
     * Sort a matrix row-wise so that columns dIndices are in increasing order.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort rowwise.
     * @param dIndices the columns holding the key values, in order of priority.
     * @param iperm the sorted permutation, such that:<br>
     * x[iperm[0..m-1]][] sorted in ascending order.
     */
    public static void ascending(double[][]x, int[] dIndices, int[] iperm) {
    	
    	if (x.length == 0) return;
        // The column count is taken from the first row only. Every other row must be at least long
        // enough for the key columns, or compare indexes past its end.
        int size = x[0].length;
        // More key columns than columns is rejected. Repeated column indices pass these checks.
        if (dIndices.length > size) {
        	Messages.throwIllegalArgumentException("com.telvovio.stat",
            "Sort.LessThanEqual", new Object[] {
                    new Integer(dIndices.length), new Integer(size)});
        }
        if (iperm.length != x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(x.length)});
        }
        if (x.length == 0) return;
        initializePerm(iperm);
        for (int i=0; i<dIndices.length; i++){
        	// Each key index must lie in 0..size-1 of the first row.
        	if ((dIndices[i] < 0) || (dIndices[i] >= size)){
        		Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Sort.InvalidIndiceKey", new Object[] {
                        new Integer(i), new Integer(dIndices[i]), 
                        new Integer(dIndices.length)});
        	}	
        }
        // Afterwards x[k] is the row first found at x[iperm[k]]. Rows with NaN keys come last.
        new RealMatrixQuickSort(x, dIndices, iperm).ascending(0, x.length-1);
    }

    /**
     * Sort a matrix row-wise into decreasing order by its first keycol columns.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort.
     * @param keycol the number of leading columns holding the key values. 
     */
    public static void descending(double[][]x, int keycol) {
        // An empty matrix needs no check here; the overload taking iperm returns before reading
        // x[0].
        int size = x.length;
        int[] iperm = new int[size];
        for (int i=0; i<size; i++) {
            iperm[i] = i;
        }
        descending(x, keycol, iperm);
    }

    /**
     * Sort a matrix row-wise so that columns indices are in decreasing order.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort.
     * @param indices the columns holding the key values, in order of priority. 
     */
    public static void descending(double[][]x, int[] indices) {
        int size = x.length;
        int[] iperm = new int[size];
        for (int i=0; i<size; i++) {
            iperm[i] = i;
        }
        descending(x, indices, iperm);
    }

    /**
     * Sort a matrix row-wise into decreasing order by its first keycol columns.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort rowwise.
     * @param keycol the number of leading columns holding the key values. 
     * @param iperm the sorted permutation, such that:<br>
     * x[iperm[0..m-1]][] sorted in descending order.
     */
    public static void descending(double[][]x, int keycol, int[] iperm) {
    	
    	if (x.length == 0) return;
        int[] dIndices = new int[keycol];
        for (int i=0; i<keycol; i++) {
            dIndices[i] = i;
        }
        descending(x, dIndices, iperm);
    }

    /**
     * Sort a matrix row-wise so that column specified by dIndices are in decreasing order.
     * The matrix x is sorted in place.
     * <p>
     * @param x the matrix to sort rowwise.
     * @param dIndices the columns holding the key values, in order of priority. 
     * @param iperm the sorted permutation, such that:<br>
     * x[iperm[0..m-1]][] sorted in descending order.
     */
    public static void descending(double[][]x, int[] dIndices, int[] iperm) {
    	
    	if (x.length == 0) return;
        int size = x[0].length;
        
        int n = dIndices.length;
        int nRows = x.length;
        int nCols = x[0].length;
        
        if (n > size) {
        	Messages.throwIllegalArgumentException("com.telvovio.stat",
            "Sort.LessThanEqual", new Object[] {
                    new Integer(n), new Integer(size)});
        }
        if (iperm.length != x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.IpermTooSmall", new Object[] {
                            new Integer(iperm.length), new Integer(x.length)});
        }
        initializePerm(iperm);
        for (int i=0; i<dIndices.length; i++){
        	if ((dIndices[i] < 0) || (dIndices[i] >= size)){
        		Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Sort.InvalidIndiceKey", new Object[] {
                        new Integer(i), new Integer(dIndices[i]), 
                        new Integer(n)});
        	}	
        }
        new RealMatrixQuickSort(x, dIndices, iperm).descending(0, x.length-1);
    }
    
    private static class IntegerQuickSort {
        private int[] a;// list to be sorted
        private int n;	// size of list
        private int[] iperm;// permuted indices
        private IntPairStack stack;
        private java.util.Random random;

        public IntegerQuickSort(int[] vector, int[] iperm) {
            this.a = vector;
            this.n = vector.length;
            this.iperm = iperm;
            // This is the natural log, used only as an initial capacity; IntPairStack enforces at
            // least 10 and doubles when full. For example, n = 20 gives (int)11.98 = 11, and n =
            // 1000 gives 27.
            int nStack = (int) (4*Math.log(n));
            this.stack = new IntPairStack(nStack);
            this.random = new java.util.Random();
        }

        /**
         * Return the median key out of the three randomly selected.
         * <p>
         * @param begin
         * @param end
         * @return int the index of the median of the three selected elements.
         */
        public int medianKey(int begin, int end) {
            // nextInt(end-begin) gives begin to end-1, so end is never drawn and the same index
            // can be drawn twice. It needs end > begin, or Random.nextInt throws.
            int l = begin + random.nextInt(end-begin);
            int m = begin + random.nextInt(end-begin);
            int r = begin + random.nextInt(end-begin);
            int x, y, z;
            x = a[l];
            y = a[m];
            z = a[r];
            
            // Picks the index holding the middle of the three values. Ties fall through to a valid
            // median; for example, 5, 5, 3 returns m.
            if (x < y) {
                if (y < z) {
                    m = m;
                } else if (x < z) {
                    m = r;
                } else {
                    m = l;
                }
            } else if (y < z) {
                if (x < z) {
                    m = l;
                } else {
                    m = r;
                }
            } else {
                m = m;
            }
            return m;
        }

        /**
         * Sort a.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void ascending(int begin, int end) {
            stack.clear();
            stack.push(begin,end);
            ascendingStack();
        }
        
        private void ascendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                int r = seq[1];	// r - rear
                int p = seq[0];	// p - front
                // A range of at most 25 elements goes to insertion sort. This also catches whole
                // arrays of 20 to 25 elements passed in here, and empty ranges where r < p.
                if (r - p < MAX_SUBSET_FOR_INSERTION) {
                    if (iperm == null)
                        ascendingInsertion(a, p, r);
                    else
                        ascendingInsertion(a, p, r, iperm);
                } else {
                    ascendingImpl(p, r);
                }
            }        
        }
        
        // partition array with respect to the last key value, a[r]
        // with more detailed pivot key selection
        public void ascendingImpl(int p, int r) {
            // if the range holds at most one element, simply return
            if (r <= p) return;
            int i = p - 1;
            int k = r; // key index
            int j = r;
            int pp, kk;
            // pp is the end of the keys equal to the pivot gathered at the front
            // kk is the start of the keys equal to the pivot gathered at the back
            pp = p - 1;
            kk = r;
            // The cutoff tests n, the whole array length, not the size of the current subrange.
            // nextInt(r-p) picks from p to r-1, and the guard above makes r-p positive.
            if (n < MEDIAN_OF_3_CUTOFF) {
                k = p + random.nextInt(r-p);
            } else {
                k = medianKey(p, r);
            }
            // Moving the pivot to r makes a[r] a sentinel. The left scan below stops at r at the
            // latest because a[r] equals key, so it needs no bounds test.
            exch(k, r);
            k = r;
            // int values are exactly representable as double, so comparing the array against the
            // widened pivot is exact.
            double key = a[k];
            while (true) {
                while (a[++i] < key);
                while (key < a[--j] && j != p);
                // At this point everything left of i is not greater than key, and i is where the
                // pivot belongs.
                if (i >= j) break;
                exch(i, j);
                // Move equal keys to the ends of their subsequences
                if (a[i] == key) {
                    ++pp;
                    exch(pp, i);
                }
                if (key == a[j]) {
                    --kk;
                    exch(j, kk);
                }
            }
            exch(i, k);  // swap key element to position i (after partition)
            // Gather the middle part == key from the ends to the middle
            int pk1 = i-1;
            int pk2 = i+1;
            // The moved equal keys end up just left and right of i. pk1 and pk2 stop just outside
            // them, so the pushed ranges skip that block.
            for (int l=p; l<pp; ++l) {
                exch(l, pk1);
                --pk1;
            }
            for (int g=r-1; g>kk; --g) {
                exch(pk2, g);
                ++pk2;
            }
            // Push subsequences as pairs of integers on stack.
            stack.push(p, pk1);
            stack.push(pk2, r);
        }
        
        /**
         * Sort a in decreasing order.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void descending(int begin, int end) {
            stack.clear();
            stack.push(begin,end);
            descendingStack();
        }
        
        private void descendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                int r = seq[1];	// r - rear
                int p = seq[0];	// p - front
                if (r - p < MAX_SUBSET_FOR_INSERTION) {
                    if (iperm == null)
                        descendingInsertion(a, p, r);
                    else
                        descendingInsertion(a, p, r, iperm);
                } else {
                    descendingImpl(p, r);
                }
            }
        }
        
        // partition array with respect to the last key value, a[r]
        // with more detailed pivot key selection
        public void descendingImpl(int p, int r) {
            // if the range holds at most one element, simply return
            if (r <= p) return;
            int i = p - 1;
            int k = r; // key index
            int j = r;
            int pp, kk;
            // pp is the end of the keys equal to the pivot gathered at the front
            // kk is the start of the keys equal to the pivot gathered at the back
            pp = p - 1;
            kk = r;
            if (n < MEDIAN_OF_3_CUTOFF) {
                k = p + random.nextInt(r-p);
            } else {
                k = medianKey(p, r);
            }
            exch(k, r);
            k = r;
            double key = a[k];
            while (true) {
                while (a[++i] > key);
                while (key > a[--j] && j != p);
                if (i >= j) break;
                exch(i, j);
                // Move equal keys to the ends of their subsequences
                if (a[i] == key) {
                    ++pp;
                    exch(pp, i);
                }
                if (key == a[j]) {
                    --kk;
                    exch(j, kk);
                }
            }
            exch(i, k);  // swap key element to position i (after partition)
            // Gather the middle part == key from the ends to the middle
            int pk1 = i-1;
            int pk2 = i+1;
            for (int l=p; l<pp; ++l) {
                exch(l, pk1);
                --pk1;
            }
            for (int g=r-1; g>kk; --g) {
                exch(pk2, g);
                ++pk2;
            }
            // Push subsequences as pairs of integers on stack.
            stack.push(p, pk1);
            stack.push(pk2, r);
        }

        private void exch(int i, int j) {
            int temp;    
            
            temp = a[i];
            a[i] = a[j];
            a[j] = temp;    
            
            if(iperm != null) {
                temp = iperm[i];
                iperm[i] = iperm[j];
                iperm[j] = temp;
            }

        }
    }

    private static class RealQuickSort {
        private double[] a;// list to be sorted
        private int n;	// size of list
        private int[] iperm;// permuted indices
        private IntPairStack stack;
        private java.util.Random random;

        public RealQuickSort(double[] vector, int[] iperm) {
            this.a = vector;
            this.n = vector.length;
            this.iperm = iperm;
            // n counts the whole array, trailing NaNs included, so it drives the pivot cutoff and
            // stack size even though only the non-NaN prefix is sorted.
            int nStack = (int) (4*Math.log(n));
            this.stack = new IntPairStack(nStack);
            this.random = new java.util.Random();
        }

        /**
         * Return the median key out of the three randomly selected.
         * <p>
         * @param begin
         * @param end
         * @return int the index of the median of the three selected elements.
         */
        public int medianKey(int begin, int end) {
            int l = begin + random.nextInt(end-begin);
            int m = begin + random.nextInt(end-begin);
            int r = begin + random.nextInt(end-begin);
            double x, y, z;
            x = a[l];
            y = a[m];
            z = a[r];
            
            if (x < y) {
                if (y < z) {
                    m = m;
                } else if (x < z) {
                    m = r;
                } else {
                    m = l;
                }
            } else if (y < z) {
                if (x < z) {
                    m = l;
                } else {
                    m = r;
                }
            } else {
                m = m;
            }
            return m;
        }

        /**
         * Sort a.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void ascending(int begin, int end) {
            stack.clear();	// clear stack
            stack.push(begin,end);
            ascendingStack();
        }

        private void ascendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                int r = seq[1];	// r - rear
                int p = seq[0];	// p - front
                if (r - p < MAX_SUBSET_FOR_INSERTION) {
                    if (iperm == null)
                        ascendingInsertion(a, p, r);
                    else
                        ascendingInsertion(a, p, r, iperm);
                } else {
                    ascendingImpl(p, r);
                }        	
            }
        }

        public void ascendingImpl(int p, int r) {
            // partition array with respect to the last key value, a[r]
            // ===
            // if the range holds at most one element, simply return
            if (r <= p) return;
            int i = p - 1;
            int k = r;
            int j = r;
            int pp, kk;
            // pp is the end of the keys equal to the pivot gathered at the front
            // kk is the start of the keys equal to the pivot gathered at the back
            pp = p - 1;
            kk = r;
            if (n < MEDIAN_OF_3_CUTOFF) {
                // use random number to grap key value pivot
                k = p + random.nextInt(r-p);
            } else {
                k = medianKey(p, r);
            }
            exch(k, r);
            k = r;
            // -0.0 and 0.0 compare equal under < and ==, so they are treated as equal keys and may
            // end up in either order.
            double key = a[k];
            while (true) {
                while (a[++i] < key);   
                while (key < a[--j] && j != p);
                if (i >= j) break;
                exch(i, j);
                // Move equal keys to the ends of their subsequences
                if (a[i] == key) {
                    ++pp;
                    exch(pp, i);    			
                }
                if (key == a[j]) {
                    --kk;
                    exch(j, kk);
                }        
            }
            exch(i, k);  // swap key element to position i (after partition) 	
            // Gather the middle part == key from the ends to the middle
            int pk1 = i-1;
            int pk2 = i+1;
            for (int l=p; l<pp; ++l) {
                exch(l, pk1);
                --pk1;
            }
            for (int g=r-1; g>kk; --g) {
                exch(pk2, g);
                ++pk2;
            }
            // Push subsequences as pairs of integers on stack.
            stack.push(p, pk1);
            stack.push(pk2, r);
        }

        /**
         * Sort a in decreasing order.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void descending(int begin, int end) {
            stack.clear();	// clear stack
            stack.push(begin,end);

            descendingStack();
        }

        private void descendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                int r = seq[1];	// r - rear
                int p = seq[0];	// p - front
                if (r - p < MAX_SUBSET_FOR_INSERTION) {
                    if (iperm == null)
                        descendingInsertion(a, p, r);
                    else
                        descendingInsertion(a, p, r, iperm);
                } else {
                    descendingImpl(p, r);
                }        	
            }
        }

        public void descendingImpl(int p, int r) {
            // partition array with respect to the last key value, a[r]
            // ===
            // if the range holds at most one element, simply return
            if (r <= p) return;
            int i = p - 1;
            int k = r;
            int j = r;
            int pp, kk;
            // pp is the end of the keys equal to the pivot gathered at the front
            // kk is the start of the keys equal to the pivot gathered at the back
            pp = p - 1;
            kk = r;

            if (n < MEDIAN_OF_3_CUTOFF) {
                // use random number to grap key value pivot
                k = p + random.nextInt(r-p);
            } else {
                k = medianKey(p, r);
            }
            exch(k, r);
            k = r;
            double key = a[k];
            while (true) {
                while (a[++i] > key);   
                while (key > a[--j] && j != p);
                if (i >= j) break;
                exch(i, j);
                // Move equal keys to the ends of their subsequences

                if (a[i] == key) {
                    ++pp;
                    exch(pp, i);
                }	 			
                if (key == a[j]) {
                    --kk;
                    exch(j, kk);
                }        
            }

            exch(i, k);  // swap key element to position i (after partition) 	

            // Gather the middle part == key from the ends to the middle
            int pk1 = i-1;
            int pk2 = i+1;
            for (int l=p; l<pp; ++l) {
                exch(l, pk1);
                --pk1;
            }
            for (int g=r-1; g>kk; --g) {
                exch(pk2, g);
                ++pk2;
            }
            // Push subsequences as pairs of integers on stack.
            stack.push(p, pk1);
            stack.push(pk2, r);
        }

        /**
         * iperm is swapped with the values so that it keeps each position's original index.
         */
        private void exch(int i, int j) {
            double temp;    
            
            temp = a[i];
            a[i] = a[j];
            a[j] = temp;    
            
            if(iperm != null) {
                int itemp;
                itemp = iperm[i];
                iperm[i] = iperm[j];
                iperm[j] = itemp;
            }

        }
    }
    
    private static class RealMatrixQuickSort {
        private double[][] a;// matrix to be sorted
        private int n;	// size of the list
        private int[] indkeys;// indices of key for the a[i]
        private int[] iperm;	// permutation indices
        private IntPairStack stack;
        private java.util.Random random;

        public RealMatrixQuickSort(double[][] x, int[] indkeys, int[] iperm) {
            this.a = x;
        	this.n = x.length;
        	this.indkeys = indkeys;
        	this.iperm = iperm;
            // n is at least 1 here because the callers return on an empty matrix. For n = 1, log
            // gives 0 and the stack still gets capacity 10.
            int nStack = (int) (4*Math.log(n));
            this.stack = new IntPairStack(nStack);
            this.random = new java.util.Random();
        }

        /**
         * Return the median key out of the three randomly selected.
         * <p>
         * @param begin
         * @param end
         * @return int the index of the median of the three selected rows.
         */
        public int medianKey(int begin, int end) {
            int l = begin + random.nextInt(end-begin);
            int m = begin + random.nextInt(end-begin);
            int r = begin + random.nextInt(end-begin);
            // Always compares in ascending order, whatever the sort direction. The result only
            // chooses a pivot, so partitioning stays correct either way.
            if (compare(l, m, true) < 0) {
                if (compare(m, r, true) < 0) {
                    m = m;
                } else if (compare(l, r, true) < 0) {
                    m = r;
                } else {
                    m = l;
                }
            } else if (compare(m, r, true) < 0) {
                if (compare(l, r, true) < 0) {
                    m = l;
                } else {
                    m = r;
                }
            } else {
                m = m;
            }
            return m;
        }

        /**
         * Sort a.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void ascending(int begin, int end) {
            stack.clear();	// clear stack
            stack.push(begin,end);
            ascendingStack();            
        }

        private void ascendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                // Every range goes to partitioning here, with no insertion-sort cutoff. impl
                // returns at once for ranges of one row or fewer.
                ascendingImpl(seq[0], seq[1]);
            }
        }
        
        public void ascendingImpl(int p, int r) {
            impl(p, r, true);
        }

        public void impl(int p, int r, boolean ascending) {
            // partition array with respect to the last key value, a[r]
            // ===
            // if the range holds at most one row, simply return
            if (r <= p) return;
            int i = p - 1;
            int k = r;
            int j = r;
            int pp, kk;
            // pp is the end of the keys equal to the pivot gathered at the front
            // kk is the start of the keys equal to the pivot gathered at the back
            pp = p - 1;
            kk = r;
            // Partitions any range with r > p, so nextInt(r-p) and medianKey always get a positive
            // bound.
            if (n < MEDIAN_OF_3_CUTOFF) {
                k = p + random.nextInt(r-p);
            } else {
                k = medianKey(p, r);
            }
            exch(k, r);
            k = r;
            // procedure for partioning the array with respect to a key value
            while (true) {
                while (compare(++i, k, ascending) == -1);
                while (compare(k, --j, ascending) == -1 && j != p);
                if (i >= j) break;
                exch(i, j);
                // Move equal keys to the ends of their subsequences
                if (compare(i, k, ascending) == 0) {
                    ++pp;
                    exch(pp, i);    			
                }
                if (compare(k, j, ascending) == 0) {
                    --kk;
                    exch(j, kk);
                }        
            }
            exch(i, k);  // swap key element to position i (after partition) 	
            // Gather the middle part == key from the ends to the middle
            int pk1 = i-1;
            int pk2 = i+1;
            for (int l=p; l<pp; ++l) {
                exch(l, pk1);
                --pk1;
            }
            for (int g=r-1; g>kk; --g) {
                exch(pk2, g);
                ++pk2;
            }
            // Push subsequences as pairs of integers on stack.
            stack.push(p, pk1);
            stack.push(pk2, r);
        }

        /**
         * Sort a in decreasing order.
         * Sorts a between the beginning and ending indexes 
         * given as input arguments, using a quicksort with
         * three-way partitioning around a randomly chosen pivot.
         * <p>
         * @param begin the beginning index of the sequence.
         * @param end the ending index of the sequence.
         */
        public void descending(int begin, int end) {
            stack.clear();	// clear stack
            stack.push(begin,end);
            descendingStack();                
        }
        
        private void descendingStack() {
            // avoid recursive calls, by maintaining a stack
            while (!stack.empty()) {
                int[] seq = stack.pop();// pop value from stack
                descendingImpl(seq[0], seq[1]);
            }
        }
        
        public void descendingImpl(int p, int r) {
            impl(p, r, false);
        }

        // compare indices from a[i] and a[j] based on the keys given by the indkeys array;
        // rows holding NaN keys always sort after the others
        private int compare(int i, int j, boolean ascending) {
            int result = 0;
            // element with I must satisfy this condition
            int wantorder = (ascending)?-1:1;
            boolean iNaN = false;
            boolean jNaN = false;

            for (int k = 0; k<indkeys.length; ++k) {
                double ei = a[i][indkeys[k]];
                double ej = a[j][indkeys[k]];
                boolean eiNaN = Double.isNaN(ei);
                boolean ejNaN = Double.isNaN(ej);
                // account for NaN
                iNaN = iNaN || eiNaN;
                jNaN = jNaN || ejNaN;
                // if the result has been set at previous key
                // or if both ei and ej are NaN, then forget this key
                if ((result != 0) || (eiNaN && ejNaN)) 
                    continue;
                else if (eiNaN)
                    result = 1;
                else if (ejNaN)
                    result = -1;
                else if (ei < ej)
                    result =  wantorder;
                else if (ei > ej)
                    result = -wantorder;
            }
            // A NaN in any key column puts the row after every row with no NaN key, whatever the
            // earlier keys say. For example, ascending (1, NaN) sorts after (2, 3). When both rows
            // hold NaNs, the key-by-key result stands.
            if (iNaN == true && jNaN == false) {
                result = 1;
            } else if (iNaN == false && jNaN == true) {
                result = -1;
            }
            // ties are broken by the original row order
            return (result == 0 && iperm[i] != iperm[j]) ? (iperm[i] < iperm[j] ? -1 : 1) : result;
        }

        private void exch(int i, int j) {
            double[] temp;
            // Only row references are swapped, so each row array keeps its contents and is moved
            // as a whole.
            temp = a[i];
            a[i] = a[j];
            a[j] = temp;    
            if(iperm != null) {
                int itemp;
                itemp = iperm[i];
                iperm[i] = iperm[j];
                iperm[j] = itemp;
            }
        }
    }

    private static class IntPairStack {
        private int[][] stack;
        private int top;
        public int depth;

        public IntPairStack(int n) {
            // An initial capacity of at least 10 covers small inputs, including n where the log is
            // 0 or negative.
            stack = new int[Math.max(10, n)][2];
        }

        public void push(int a, int b) {
            // Records the largest size before this pair is added; it is not used by the sorting
            // code.
            depth = Math.max(depth, top);
            if (top == stack.length) {
                // The capacity is at least 10, so doubling never gives zero. The arraycopy moves
                // the old pair arrays by reference, and new int[..][2] fills the new upper slots.
                int[][] newstack = new int[2*top][2];
                System.arraycopy(stack, 0, newstack, 0, top);
                stack = newstack;
            }
            stack[top][0] = a;
            stack[top][1] = b;
            ++top;
        }

        public int[] pop() {
            // Returns the stack's own pair array rather than a copy, and the next push reuses this
            // slot. Callers must read both values before pushing again, as the stack loops do.
            return stack[--top];
        }

        public void clear() {
            top = 0;
        }

        public boolean empty() {
            return top == 0;
        }

        public int size() {
            return top;
        }
    }
}
