package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;

/**
   TableOneWay computes a one-way frequency table. The intervals can be derived
   from the range of the data, from known data bounds, from cutpoints or from
   class marks.
*/

public class TableOneWay implements java.io.Serializable, Cloneable{

    static private final int check = Messages.check(0);
    static private final long serialVersionUID = 6958839014602683978L;

    private int nIntervals;

    private double[] xData;
    /**
     * Spacing of doubles at 1.0; scaled by the interval width it gives the rounding tolerance for
     * boundary tests.
     */
    private static final double EPSILON_LARGE = 2.220446049250313e-16;

    //Indicator constants for methods computeCutPoints() & computeClassMarks()
    private static final int CUTPOINTS = 1;
    private static final int CLASS_MARKS = 2;

    /**
       Constructs a TableOneWay object.

       @param x One dimentional array of data for frequency table.
       Length of x must be greater than 0.
       @param n The number of categories required of the table.
       @exception IllegalArgumentException is thrown if n is less than 1 or
       if x contains a <i>NaN</i> value.
    */

    public TableOneWay(double[] x, int n){
        nIntervals = n;
            if(n < 1){
                Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "TableOneWay.IncreaseIntervals",
                     new Object[]{new Integer(n)});
            }
            // NaN fails every comparison used to place values, so it is rejected up front with its
            // index.
            if (x.length > 0){
                for(int i = 0; i < x.length; i++){
                    if(Double.isNaN(x[i])){
                   Messages.throwIllegalArgumentException("com.telvovio.stat",
                       "ContainsNaN", new Object[]{new String("X"),
                       new Integer(i)});
                    }
                }
            }
            xData = new double[x.length];
            System.arraycopy(x, 0, xData, 0, x.length);
    }

    /**
       Returns the minimum of the data.

       @return The minimum value of the data, <code>xData</code>.
    */
    public double getMinimum(){
        // BLAS.ismin and BLAS.ismax return a 1-based position.
        int lmin = BLAS.ismin(xData.length, xData, 0,1);
        return xData[lmin-1];
    }

    /**
       Returns the maximum of the data.

       @return The maximum value of the data, <code>xData</code>.
    */
    public double getMaximum(){
        int lmax = BLAS.ismax(xData.length, xData, 0,1);
        return xData[lmax-1];
    }

    /**
       Returns the frequencies of the data taking into consideration the minimum and the maximum.
       The minimum is found to be the lowest bound and the maximum is found to be the largest bound.

       @return This array is of length equal to parameter n in the constructor.  It holds the frequencies
       per category.
    */
    public double[] getFrequencyTable(){
        // Equal-width categories from minimum to maximum, each closed at its upper end, the first
        // also at the minimum. Example: data 0..10, n = 4: width 2.5, 5 goes to category 2 and 10
        // to category 4. With n = 1 every value lands in the single category; if all values are
        // equal they all go to the first.
        double[] countFreq = new double[nIntervals];
        for(int i = 0; i < nIntervals; i++) countFreq[i] = 0.;
        double[] classMarks = new double[nIntervals];

        int minLoc = BLAS.ismin(xData.length, xData, 0,1);
        int maxLoc = BLAS.ismax(xData.length, xData, 0,1);
        double xMin = xData[minLoc-1];
        double xMax = xData[maxLoc-1];
        double xRange = (xMax - xMin)/nIntervals;
        // Ten spacings of the width: a value that should sit on a bound but rounds just above it
        // still goes to the lower category.
        double threshold = 10.0*EPSILON_LARGE*xRange;
        boolean inLastClass = true;
        for(int i = 1; i <= xData.length; i++){
            double denorm = xData[i-1] - xMin;
            for(int j = 1; j < nIntervals; j++){
                if(j == 1){ //For lowest category
                    if(denorm-xRange <= threshold){
                       countFreq[0] += 1.;
                       inLastClass = false;
                       break;
                    }
                } else{
                   if(denorm > xRange*(j-1)){
                      if(denorm-xRange*j <= threshold){
                         countFreq[j-1] += 1.;
                         inLastClass = false;
                         break;
                      }
                   }
                }
            }
            // inLastClass stays true only when no lower category matched, and is reset for the next
            // value.
            if(inLastClass) countFreq[nIntervals-1] += 1.;
            else inLastClass = true;
        }
        //Compute classmarks
        for(int i = 1; i <= nIntervals; i++) classMarks[i-1] = xMin + xRange*((i-1) + 0.5 );
        return countFreq;
    }


    /**
       Computes a frequency distribution according to the supplied cutpoints.

       @param cutPoints One dimentional array containing the upper bound of each
       category except the last one.
       <br>
       <br>
       The first category is always the one with the smallest upper bound.
       The length of this array must be equal to <code>n</code>-1.

       @return Array containing the frequencies.
       <br>
       <br>
       <br>
       @exception IllegalArgumentException is thrown if <code>cutPoints</code> array is not of the expected length. The first
       parameter of the exception is the name of the parameter, the second parameter contains the array length of <code>
       cutPoints</code>, and the third parameter contains the expected array length.
       <br>
       <br>
       <br>
       @exception IllegalArgumentException is thrown if the <code>cutPoints</code> array is not monotonic. The first
       parameter of the exception is the name of the parameter, the second parameter contains the index number of the first
       non-monotonic value in <code>cutPoints</code> array, the third parameter contains this value, the fourth parameter
       contains the index number of the second non-monotonic value in <code>cutPoints</code> array, and the fifth parameter
       contains this value.
       <br>
       <br>
       <br>
       <br>
       @exception IllegalArgumentException is thrown if the <code>n</code> value is not greater than 2.
    */
    public double[] getFrequencyTableUsingCutpoints(double[] cutPoints){
        return compute(CUTPOINTS, cutPoints);
    }


    /**
       Returns the frequency table based on class marks, where the difference in the midpoint of adjacent intervals are equal.

       @param classMarks Array of class mark midpoints.  This array must have the same length as the number of
       intervals, <i>nIntervals</i>.  The half width of each category is taken from the first two class marks.

    @return Array containing the frequencies.
    <br>
    <br>
    @exception IllegalArgumentException is thrown if the <code>nIntervals</code> value is less than 2.
    <br>
    <br>
    @exception IllegalArgumentException is thrown if the <code>classMarks</code> array is not of the expected length. The
     first parameter of the exception is the name of the parameter, the second parameter contains the array length of <code>
     classMarks</code> array, and the third parameter contains the expected array length.
     <br>
     <br>
     @exception IllegalArgumentException is thrown if the <code>classMarks</code> array is not monotonic. The first parameter
     of the exception is the name of the parameter, the second parameter contains the index number of the first non-monotonic
     value in classMarks array, the third parameter contains this value, the fourth parameter contains the index number of
     the second non-monotonic value in <code>classMarks</code> array, and the fifth parameter contains this value.
    */
    public double[] getFrequencyTableUsingClassmarks(double[] classMarks){
        return compute(CLASS_MARKS, classMarks);
    }


    private double[] compute(int choice, double[] xC){
        //Initialization of countFreq array
        double[] countFreq = new double[nIntervals];
        for(int i = 0; i < nIntervals; i++) countFreq[i] = 0.;

        switch(choice){
           case CUTPOINTS:
              // Cutpoints need n-1 strictly increasing values and at least three categories.
              if(nIntervals < 3){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                 "TableOneWay.InvalidnIntervals", new Object[]{new Integer(nIntervals), new Integer(3),
                 new String("cutpoints")});
              }
              if(xC.length != nIntervals - 1){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                 "TableOneWay.IncorrectLength", new Object[]{new String("cutPoints"),
                 new Integer(xC.length), new Integer(nIntervals - 1)});
              }
              // The i != nIntervals guard keeps xC[i-1] within the n-1 cutpoints; equal neighbours
              // count as not increasing.
              for(int i = 2; i <= nIntervals; i++){
                 if(i != nIntervals)
                 if(xC[i-1] <= xC[i-2]){
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic",
                    new Object[]{new String("cutpoints"), new Integer(i-1),
                       new Double(xC[i-1]), new Integer(i-2), new Double(xC[i-2])});
                 }
              }
              countFreq = computeCutPoints(xC); //For upper bound cutpoints
              break;
           case CLASS_MARKS:
              if(nIntervals < 2){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                 "TableOneWay.InvalidnIntervals", new Object[]{new Integer(nIntervals), new Integer(2),
                 new String("class marks")});
              }
              if(xC.length != nIntervals){
                 Messages.throwIllegalArgumentException("com.telvovio.stat",
                 "TableOneWay.IncorrectLength", new Object[]{new String("classMarks"),
                new Integer(xC.length), new Integer(nIntervals)});
              }
              // Class marks must be strictly increasing too.
              for(int i = 2; i <= nIntervals; i++){
                 if(xC[i-1] <= xC[i-2]){
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic",
                    new Object[]{new String("class_marks"), new Integer(i-1),
                       new Double(xC[i-1]), new Integer(i-2), new Double(xC[i-2])});
                 }
              }
              countFreq = computeClassMarks(xC);
              break;
           default:
              Messages.throwIllegalArgumentException("com.telvovio.stat",
                 "TableOneWay.InvalidArgument", new Object[]{new Integer(choice)});
              break;
            }
   return countFreq;
    }


    /**
       Returns the frequency table based on known data bounds.

       @param lowerBound The upper bound of the first category; the values between
       the bounds are split into <code>nIntervals</code>-2 intervals of equal width.
       <br>
       <br>
       <br>
       @param upperBound The lower bound of the last category.
       <br>
       <br>
       <br>
       @return Array containing the frequencies.
    <br>
    <br>
    <br>
    @exception IllegalArgumentException is thrown if the <code>hi</code> upper bound value does not exceed the <code>
    lo</code> lower bound value.
    <br>
    <br>
    @exception IllegalArgumentException is thrown if the <code>nIntervals</code> value is less than 3.
    */
    public double[] getFrequencyTable(double lowerBound, double upperBound){

        double[] countFreq = new double[nIntervals];
        for(int i = 0; i < nIntervals; i++) countFreq[i] = 0.;

        double loBound, upBound;
        double[] classMarks = new double[nIntervals];

        upBound = upperBound;
        loBound = lowerBound;
        // Equal bounds would give zero-width inner categories.
        if(loBound >= upBound){
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                   "TableOneWay.hiLTlo", new Object[]{new String("x"), new Double(upBound),
               new Double(loBound)});
        }
        if(nIntervals < 3){
            Messages.throwIllegalArgumentException("com.telvovio.stat",
               "TableOneWay.InvalidnIntervals", new Object[]{new Integer(nIntervals), new Integer(3),
            new String("known data bounds")});
        }

        // The n-2 inner categories split (lowerBound, upperBound] evenly; values at or below
        // lowerBound go first, above upperBound last. Example: bounds 0 and 10, n = 4: width 5, 5
        // goes to category 2, 7 and 10 to category 3, 11 to category 4.
        double sWidth = (upBound - loBound)/(nIntervals - 2);

        for(int i = 1; i <= xData.length; i++){
            if(xData[i-1] <= loBound) countFreq[0] += 1.; // Lowest Category occurrence
            else{
                if(xData[i-1] > upBound) countFreq[nIntervals - 1] += 1.; // Last category occurrence
                else{
                    double denorm =  xData[i-1] - loBound;
                    for(int j = 2; j <= nIntervals - 1; j++){
                        if((denorm > (j-2) *sWidth)&&(denorm <= (j -1)*sWidth)) countFreq[j-1] += 1.;
                    }
                }
            }
        }

        // Computes intervals' mean value
        classMarks[0] = loBound - sWidth/2;
        classMarks[nIntervals - 1] = upBound + sWidth/2;
        for(int i = 1; i <= nIntervals - 2; i++)  classMarks[i] = loBound + sWidth*( (i - 1) + 0.5 );
        return countFreq;
    }

    /**
     * Category i is (cutPts[i-2], cutPts[i-1]]; the first pass also fills the first and last
     * categories. Example: cutpoints {1,3}: 1 goes to category 1, 2 and 3 to category 2, 4 to
     * category 3. Strictly increasing cutpoints put each value in exactly one category.
     */
    private double[] computeCutPoints(double[] cutPts){
        double[] cFreq = new double[nIntervals];
//  Initialization of frequencies array
      for(int i = 0; i < nIntervals; i++) cFreq[i] = 0.;
        for(int i = 1; i <= nIntervals-1; i++){
            for(int j = 1; j <= xData.length; j++){
                if(i == 1){   // LO- CATEGORY
                    if(xData[j-1] <= cutPts[0]) cFreq[0] += 1.;
                       if(xData[j-1] > cutPts[nIntervals-2]) cFreq[nIntervals-1] += 1.;
               } else{
                    if((xData[j-1] > cutPts[i-2])&&(xData[j-1] <= cutPts[i-1])) cFreq[i-1] += 1.;
               }
            }
        }
      return cFreq;
    }

   private double[] computeClassMarks(double[] classMks){

      // The width comes from the first two marks only, so the marks are taken as evenly spaced.
      double halfWidth = (classMks[1] - classMks[0])/2.;
      double[] cFreq = new double[nIntervals];
//  Initialization of frequencies array
      for(int i = 0; i < nIntervals; i++) cFreq[i] = 0.;
      for(int j = 1; j <= xData.length; j++){
         for(int i = 1; i <= nIntervals; i++){
            // The first mark within halfWidth wins, so a value midway between two marks goes to
            // the lower one; a value farther than halfWidth from every mark is not counted.
            // Example: marks {1,3,5}: 2 goes to category 1, 6 to category 3, 6.5 nowhere.
            if(Math.abs(xData[j-1] - classMks[i-1]) <= halfWidth){
               cFreq[i-1] += 1.;
               break;
            }
         }
      }
      return cFreq;
   }

}
