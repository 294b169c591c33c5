package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;

/**
 * Computes a multi-way frequency table from key (classification) variables.
 * Table entries are computed by "looping through" the table key variables
 * for each observation. If the levels are nonexistent for a key level then
 * they are added to the new table. They are added in increasing order
 * and appropriate zeros are added to the table so that the table
 * remains a rectangular array.
*/
public class TableMultiWay implements java.io.Serializable, Cloneable {

    /**
     * Any nonzero value marks that frequencies are present; the -99 set by setFrequencies is not a
     * column index and is replaced when a table is built.
     */
    static private final int check = Messages.check(0);
    static private final long serialVersionUID = 7971175809241686181L;
    private double[][] data;
    private int nrow;
    private int ncol;
    private double[] frequencies;
    private OldSort.SortData sortData;
    private int n_keys; //used in BalancedTable
    private int[] indkeys; //used in BalancedTable
    private int[] iperm; //used in UnbalancedTable
    /**
     * 0 means each observation counts once; once set it is only ever made nonzero, and building a
     * table turns it into the 1-based weights column.
     */
    private int frequencyColumn = 0;

    /**
     * Creates TableMultiWay object from int array 'indKeys'
     * containing the key variables.
     * The ordering is the same as the contents of the array.
     * By default, the table assumes that there are no frequencies.
     * @param table two dimensional array containing the two-dimensional
     * contingency table.
     * @param indKeys one dimensional array containing the key variables used to
     * classify the cases.
     * @throws IllegalArgumentException if the number of keys is larger than the
     * number of columns of the input data.
     * @throws IllegalArgumentException if any key index equals the number of
     * keys.
     */
    public TableMultiWay(double table[][], int[] indKeys) {
        update(table, indKeys);
    }

    /**
    * Creates a TableMultiWay object from the key integer containing the number
    * of key variables to be used.
    * The keys are specified using the first n columns of table, where table is
    * the input data, and 1&le;n&le;the number of columns in table.
    * By default, the table assumes that there are no frequencies.
    * @param table two dimensional array containing the two-dimensional
     * contingency table.
    * @param keys integer that denotes the number of variables used as keys.
    * @throws IllegalArgumentException if the number of keys is larger than the
     * number of columns of the input data.
    * @throws IllegalArgumentException if any key index equals the number of
     * keys.
    */
    public TableMultiWay(double table[][], int keys) {
        int[] indKeys = new int[keys];
        // Keys are columns 0..keys-1, given 0-based like the indKeys constructor; update shifts
        // them to 1-based.
        for (int i = 0; i < indKeys.length; i++) indKeys[i] = i;
        update(table, indKeys);
    }

    /**
     * Copies the keys and data, sorts a working copy by the keys to fill sortData and iperm, then
     * restores data to the caller's row order. table must have at least one row; its width is
     * taken from row 0.
     */
    private void update(double[][] table, int[] indKeys) {
        int start, incClas;
        start = 0;
        incClas = 0;
        this.indkeys = new int[indKeys.length];
        System.arraycopy(indKeys, 0, this.indkeys, 0, indKeys.length);
        // iperm starts as the identity over rows and is passed to the sort; UnbalancedTable reads
        // it to map group positions back to rows of data.
        this.iperm = new int[table.length];
        for (int i = 0; i < table.length; i++) this.iperm[i] = i;

        nrow = table.length;
        ncol = table[0].length;
        n_keys = this.indkeys.length;
        if (n_keys > table[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "Sort.LessThanEqual",
                new Object[] {new Integer(n_keys),
                              new Integer(table[0].length)});
        }

        for (int i = 0; i < this.indkeys.length; i++) {
            // Key indices arrive 0-based and are stored 1-based because l_f2eq reads column
            // indcl[j]-1 and checks the range 1..ncol; a value equal to n_keys throws.
            if (this.indkeys[i] == n_keys) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "Sort.InvalidIndiceKey",
                    new Object[] {new Integer(i), new Integer(this.indkeys[i]),
                                  new Integer(n_keys)});
            } else {
                this.indkeys[i] = this.indkeys[i] + 1;
            }
        }

        data = new double[table.length][table[0].length];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[0].length; j++) {
                data[i][j] = table[i][j];
            }
        }
        sortData = new OldSort.SortData();
        sortData.l_ds2owr(data, nrow, n_keys, this.indkeys, incClas, start,
                          this.iperm);
        // Recopy so data is in the caller's row order whatever l_ds2owr did to the array;
        // frequencies and iperm lookups index data by original row.
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[0].length; j++) {
                data[i][j] = table[i][j];
            }
        }
    }

    /**
     *
     * The number of objects sorted.
     * @return an array which gives the number of objects that are in the data set with
     * specific values of the keys.
     */
    public int[] getGroups(){
        return sortData.getNGroups();
    }

    /**
     * Fits the three-dimensional table.
     * @return A <code>BalancedTable</code> object without null cells.
     */
     public BalancedTable getBalancedTable() {
        // Each call rebuilds the table from data and the current frequencies.
        return new BalancedTable();
    }

    /**
     * Fits the three-dimensional table.
     * @return An <code>UnbalancedTable</code> object with null cells.
     */
    public UnbalancedTable getUnbalancedTable() {
        return new UnbalancedTable();
    }

    /**
     * Set the frequencies for the input data.
     * The column that would be the frequencies is now the last column. This
     * has been done for the convenience of sorting the data into the constructor
     * without altering the indKeys. Since frequencies are an input weight,
     * they do not depend on the table parameter. However, they have to concur
     * with the order of the table input.
     * @param freq one dimensional array containing the input weights for each
     * cell of the imput two-dimensional contingency table.
     *
     */
    public void setFrequencies(double[] freq) {
        frequencyColumn = -99; //last column
        // freq[i] weights row i in the caller's order; it needs at least as many entries as the
        // table has rows.
        frequencies = new double[freq.length];
        System.arraycopy(freq, 0, frequencies, 0, freq.length);
    }

    /**
     * Accumulates the table and return the labels, numbers of values, and cell
     * statistics.
     *
     * @param opt integer indicated if an old table is to be updated.
     * @param nrd The number of observations used in creating this table with
     * the nclv that follow.
     * @param ncol The number of columns of table values (possibly including
     * frequencies).
     * @param x two dimensional array containing the new and old observations.
     * @param ndv Indicates the dimension of the data array x.
     * @param nclv The column of x containing the frequencies, or 0 to count
     * each observation once.
     * @param nclvar The number of categorical (key) variables.
     * @param indcl Indicates the columns of x containing the categorical
     * (key) variables; $I_1,$ ... , $I_{nclvar}$
     * @param maxtab The maximum number of elements allowable in the table.
     * @param maxcl The maximum number of unique characteristics allowable in
     * the table.
     * @param nvals one dimensional output of the table shape and categories
     * @param values one dimensional output that represents the values of each
     * entry in the table.
     * @param table one dimensional double array of table values and frequencies
     * @param index one dimensional integer work array. On output, index shows
     * which position in the table each categorical observation is.
     * @param cl one dimensional work array containing the categorical
     * observation.
     */
     public void l_f2eq(int opt, int nrd, int ncol, double x[][],
                                int ndv, int nclv, int nclvar, int indcl[],
                                int maxtab, int maxcl, int nvals[],
                                double[] values, double[] table, int[] index,
                                double[]cl) {
        // values holds each key's levels in ascending order, key 1's block first; nvals[k] is the
        // level count of key k; table holds one cell per level combination, last key varying
        // fastest. indcl and nclv are 1-based columns of x. opt below 2 starts a fresh table;
        // otherwise nvals, values and table must hold a previous result.
        boolean found, unchr;
        final int one = 1;
        final int two = 2;
        found = false;
        unchr = true;
        int NVL = maxcl;
        if(nclvar <1){
            Messages.throwIllegalArgumentException("com.telvovio.stat",
             "NotLargeEnough", new Object[]{
               "nclvar", new Integer(nclvar), new Integer(0)});
        }  else{
             for (int i = 1; i <=nclvar; i++){
               if(indcl[i-1]<1 || indcl[i-1]>ncol){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "OutOfRange", new Object[]{
                "indcl", new Integer(indcl[i-1]), new Integer(one),
                 new Integer(ncol)});
               }
             }
        }
        // NaN in table[0] marks a table with no observations yet; each key starts with a single
        // level, filled from the first observation below.
        if (opt < two) {
            table[0] = Double.NaN;
            BLAS.set(nclvar,one,nvals,0);
        }
        for (int i = 1; i <= nrd; i++) {
            for (int j = 0; j < nclvar; j++) {
                cl[j] = x[i - 1][indcl[j] - 1];
            }
            // First observation: its key values become the only levels, and its cell starts at 0
            // before being accumulated below.
            if (Double.isNaN(table[0])) {
                System.arraycopy(cl, 0, values, 0, nclvar);
                table[0] = 0;
            }

//Look for table position of categorical observation

            int nNew = 0;
            int j = 0;
            // index[k] > 0 is the 1-based position of an existing level; index[k] = -p means the
            // value is new and will sit at position p once inserted. Example: levels {2,5,9}: 5
            // gives 2, 7 gives -3, 1 gives -1, 11 gives -4. j is the offset of key k's block in
            // values.
            for (int k = 1; k <= nclvar; k++) {
                if (!(cl[k - 1] < values[j])) {
                    for (int l = 1; l <= nvals[k - 1] - 1; l++) {
                        if (cl[k - 1] == values[j + l - 1]) {
                            index[k - 1] = l;
                            found = true;
                            break;
                        }
                        if (cl[k - 1] < values[j + l]) {
                            index[k - 1] = -l - 1;
                            nNew = nNew+1;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if(cl[k - 1] ==values[j + nvals[k - 1] - 1]){
                            index[k - 1] = nvals[k - 1];
                        }else{
                            index[k - 1] = -nvals[k - 1]-1;
                            nNew = nNew+1;
                        }
                    }
                }else {
                    index[k - 1] = -1;
                    nNew = nNew+1;
                }
                found=false;
                j=j+nvals[k - 1];
            }

//Update table for new categorical values (if any)
            if (nNew > 0) {
              int nvaln = 0;
              int ntabn = 1;
              int ntabo = 1;
              // ntabo is the old cell count; ntabn and nvaln are the cell and level counts after
              // each new level adds one to its key.
              for (int k = 1; k <= nclvar; k++) {
                int l1 = index[k-1];
                ntabo = ntabo*nvals[k-1];
                if(l1<0) nvals[k - 1]=nvals[k - 1]+1;
                nvaln = nvaln+nvals[k - 1];
                ntabn = ntabn*nvals[k - 1];
              }
              // table and values must be at least maxtab and maxcl long; growth past either throws
              // before anything is moved.
              if(ntabn>maxtab){
                   Messages.throwIllegalArgumentException("com.telvovio.stat",
                   "TableMultiWay.Maxtab",null);
               }
               if(nvaln>NVL){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                   "TableMultiWay.Maxcl",null);
               }
               if(ntabn>maxtab || nvaln>NVL) return;

                // kstpo and kstpn start one past the end of the old and new level lists. Keys go
                // last to first and each block is copied back to front, so entries move to higher
                // positions before anything they overwrite is needed.
                int kstrto = 0;
                int kstrtn = 0;
                int kstpo = nvaln - nNew+1;
                int kstpn = nvaln+1;

         //Shift existing categorical values to make room for new ones

                for (int k = nclvar; k >= 1; k--) {
                    int kto = kstrto-1;
                    int ktn = kstrtn-1;
                    if(index[k - 1]>0){
                      for (int l = 1; l <= nvals[k - 1]; l++) {
                         ktn = kstpn-l-1;
                         kto = kstpo-l-1;
                         values[ktn] = values[kto];
                       }
                    }else {
                      int cont=1;
                      // l1 counts from the end of the grown block to the slot for the new value;
                      // copies after it move one extra place down. Example: {2,5,9} with 7, index
                      // -3, new count 4: l1 = 2, giving {2,5,7,9}.
                      int l1 = nvals[k - 1] +1+index[k - 1];
                      for (int l = 1; l <= nvals[k - 1]-1; l++) {
                         if(l == l1){
                            ktn = kstpn-l-1;
                            values[ktn] = cl[k-1];
                            cont=cont+1;
                         }
                         if(cont==1){
                           ktn = kstpn-l-1;
                           kto = kstpo-l-1;
                           values[ktn] = values[kto];
                         }else{
                           ktn = kstpn-l-2;
                           kto = kstpo-l-1;
                           values[ktn] = values[kto];
                         }
                       }
                       // A new smallest value (index -1) gives l1 equal to the new count, which
                       // the loop never reaches, so it is written at the front of the block here.
                       if(index[k - 1]==-1){
                         ktn = kstpn-nvals[k - 1]-1;
                         values[ktn] = cl[k-1];
                       }
                       // the old key had one level less than the new one
                       kstpo = kstpo+1;
                    }
                    kstpo = kstpo-nvals[k - 1];
                    kstpn = kstpn-nvals[k - 1];
                }

        //Shift existing table data to make room for new cells not existing previously

                int nck = ntabn-ntabo;
                if (nck>0){
                  boolean compl = true;
                  int time = 0;
                  int itime;
                  int nrest= 1;
                  int itab = ntabn+1;
                  // Walks new cells from last to first, decoding each 1-based cell number into
                  // per-key levels. A cell whose level for some key is the inserted one starts at
                  // 0; every other cell takes the next old cell from the back. Going backward lets
                  // old cells move up in place.
                  for (int l = 1; l <=ntabn; l++) {
                     itab = itab-1;
                     itime = itab;
                     nrest = ntabn;
                     for (int k = 1; k <= nclvar; k++) {
                     nrest = nrest/nvals[k - 1];
                       int mrest = itime/nrest;
                       // itime is 1-based, so an exact multiple belongs to the previous level.
                       // Example: nvals {2,3}, cell 6: key 1 gives level 2 with 3 left, key 2
                       // gives level 3.
                       if (mrest*nrest == itime) mrest = mrest-1;
                         itime = itime-mrest*nrest;
                         if ( mrest+1 == -index[k - 1]){
                              compl = false;
                              break;
                         }
                     }
                     if (compl){
                       table[itab-1] = table[ntabo-time-1];
                       time = time+1;
                     }else{
                         table[itab-1] = 0;
                     }
                     compl = true;
                   }
                }
            }
           // 1-based cell number with the last key fastest; Math.abs turns a newly inserted
           // position into a usable one. Example: nvals {2,3}, index {2,-3} gives 3 + (2-1)*3 = 6.
           int ntb = nvals[nclvar - 1];
           int lcl = Math.abs(index[nclvar - 1]);
           for (int k = 1; k <= nclvar-1; k++){
             lcl = lcl+(Math.abs(index[nclvar - k - 1])-1)*ntb;
             ntb = ntb*nvals[nclvar - k - 1];
           }

//Select predictor and increase cell accumulation

          if(nclv==0){
            // nclv 0 counts each observation once; otherwise column nclv (1-based) of x is added
            // as its weight.
            table[lcl - 1] = table[lcl - 1]+1;
          }else{
            table[lcl - 1] = table[lcl - 1]+x[i - 1][nclv - 1];
          }
        }
    }

    /**
     * This class is used to give information about how many observations are in
     * the table.
     */
    public class UnbalancedTable{

    private int n_cells; // number of cells in the table
    private double[] list_cells; //the table cells
    private double[] table_unbalanced;

      /**
       * Constructs an UnbalancedTable object.
       */
      public UnbalancedTable(){
        // A key cannot have more distinct levels than there are rows, so n_keys times the row
        // count bounds the total number of levels.
        int NCUNIK = n_keys * data.length;
        int ALVALS = NCUNIK;
        int MXCL = NCUNIK;
        int NMISS = sortData.getNRMiss();
        int indOut = 1;
        int[] nvals = sortData.getNGroups();
        int nvalsLength = nvals.length;
        int MXTAB = 1;
        // Table capacity: nvalsLength raised to n_keys plus getNRMiss(); l_f2eq throws if the cell
        // count would exceed it.
        for(int i=1;i<=n_keys+NMISS;i++) MXTAB = MXTAB*nvalsLength;
        int val1st = 0;

        int[] index = new int[n_keys];
        double[] cl = new double[n_keys];
        int[] nvalues = new int[n_keys];
        double[] values = new double[ALVALS];
        double[] table = new double[MXTAB];

        int nrow = data.length;
        int ncolInp = data[0].length;

        // Frequencies are appended as an extra column so l_f2eq reads them as weight column
        // frequencyColumn, one past the data; without them frequencyColumn is 0 and every row
        // counts once.
        if(frequencyColumn!=0){
           ncolInp = data[0].length+1;
           double[][] dseWeight = new double[nrow][ncolInp];
           for(int i=0; i<nrow; i++)
                for(int j=0; j<ncol; j++) dseWeight[i][j] = data[i][j];
           for(int i=0; i<nrow; i++)
               dseWeight[i][ncol] = frequencies[i];
           // frequencyColumn now holds this column, so later tables take this branch again.
           frequencyColumn = data[0].length+1;//weights column
           l_f2eq(indOut,nrow,frequencyColumn, dseWeight, nrow, frequencyColumn,n_keys,indkeys,MXTAB,MXCL, nvalues,values, table,index,cl);
        }else{
           l_f2eq(indOut,nrow,ncolInp, data, nrow, frequencyColumn,n_keys,indkeys,MXTAB,MXCL, nvalues,values, table,index,cl);
        }

//compute all combinations of categories for the keys
        int prod = 1;
        for(int i=0; i<n_keys; i++) prod = prod*nvalues[i]; //product
        list_cells = new double[nvalsLength*n_keys]; //list all table cells
        table_unbalanced = new double[nvalsLength];//a cell values
        n_cells = nvalsLength;
        int row = -1;
        // Only nonzero cells are listed, in cell order; their count must not exceed nvalsLength,
        // the size of table_unbalanced.
        for(int i=0; i<prod; i++){
          if(table[i]!=0){
             row = row+1;
             if (row==0) {
                 val1st = 0;
             }else{
                 // val1st is the sum of the earlier entries of getNGroups(), so iperm[val1st] is
                 // read as the original row of the first member of group row; this pairs the
                 // row-th nonzero cell with the row-th group.
                 val1st= val1st+nvals[row-1];
             }
             table_unbalanced[row] = table[i];//frequencies
             for(int j=0; j<n_keys;j++){
                 // list_cells holds n_keys key values per nonzero cell; indkeys is 1-based.
                 list_cells[row*n_keys+j] = data[iperm[val1st]][indkeys[j]-1];
             }
          }
        }
      }

      /**
       * Gives the number of cells in the table.
       * @return the number of cells in the table
       */
      public int getNCells(){
          return n_cells;
       }

      /**
      * Gives the list of all cells in a table.
      * @return the list of all cells in a table
      */
      public double[] getListCells(){
           return list_cells;
       }

       /**
       * Creates a two dimensional table free of null cells.
       * @return the two dimensional table.
       */
      public double[] getTable(){
           return table_unbalanced;
       }
    }

  /**
   * This class is used to give information about how many observations are in each
   * category.
   */
    public class BalancedTable{
    private int[] n_values; //number of values for each key excluding the frequencies column
    private double[] values; //the set of levels for each key
    private double[] table; //the array

    /**
     * Constructs a BalancedTable object.
     */
      public BalancedTable(){

        //MXCL = NCUNIK for key variables without interaction keys

        int NCUNIK = n_keys*data.length;
        int MXCL = NCUNIK;
        int MXTAB = 1;
        int indOut = 1;
        int NMISS = sortData.getNRMiss();
        int[] nvals = sortData.getNGroups();
        int nvalsLength = nvals.length;

        for(int i=1;i<=n_keys+NMISS;i++) MXTAB = MXTAB*nvalsLength;
        int[] index = new int[n_keys];
        double[] cl = new double[n_keys];

        int[] nvalues = new int[n_keys];
        double[] values = new double[NCUNIK];
        double[] table = new double[MXTAB];

//If frequencies exist, they get added to the last column. Observations are
//summarized by creating unique categories and adding weights. If no
//frequencies input, each observation has weight = 1. Weights are accumulated
//for each observation
        int nrow = data.length;
        int ncolInp = data[0].length;

        if(frequencyColumn!=0){
           ncolInp = data[0].length+1;
           double[][] dseWeight = new double[nrow][ncolInp];
           for(int i=0; i<nrow; i++)
                for(int j=0; j<ncol; j++) dseWeight[i][j] = data[i][j];
           for(int i=0; i<nrow; i++)
               dseWeight[i][ncol] = frequencies[i];
           frequencyColumn = data[0].length+1;
           l_f2eq(indOut,nrow,frequencyColumn, dseWeight, nrow, frequencyColumn,n_keys,indkeys,MXTAB,MXCL, nvalues,values, table,index,cl);
        }else{
          nrow = data.length;
           l_f2eq(indOut,nrow,ncolInp, data, nrow, frequencyColumn,n_keys,indkeys,MXTAB,MXCL, nvalues,values, table,index,cl);
        }

        n_values = nvalues;

        // Trim the work arrays to their real sizes, the total level count and the product of level
        // counts. Example: nvalues {2,3} keeps 5 values and 6 cells, the last key varying fastest.
        int val = 0;
        int tab = 1;
        for(int i=0; i<n_keys; i++){
          val = val+n_values[i];
          tab = tab*n_values[i];
        }
        this.values = new double[val];
        for(int i=0; i<this.values.length; i++) this.values[i] = values[i]; //copy to the exact length
        this.table = new double[tab];
        for(int i=0; i<this.table.length; i++) this.table[i] = table[i];
        int resul[]={n_keys};
      }

      /**
       * Gives the number of values for each key excluding the frequencies column.
       * @return the number of values for each key excluding the frequencies column.
       */
      public int[] getNvalues(){
           return n_values;
      }

      /**
       * Creates a two dimensional table.
       * @return the two dimensional table.
       */
      public double[] getTable(){
           return table;
      }

      /**
       * Gives the set of levels for each key.
       * @return the set of levels for each key.
       */
      public double[] getValues(){
           return values;
      }
   }

}
