/*
 * Draws box-and-whisker plots inside an AxisXY, one box for each x position. Each box's numbers
 * come from a Statistics object, either computed from raw observations or supplied ready-made, and
 * the whole array is stored as the "BoxPlot.Statistics" attribute. init attaches four child nodes
 * as attributes: far markers, outside markers, whiskers and bodies. paint draws them in the order
 * whiskers, bodies, outside markers, far markers. Each child reads the statistics, the x positions
 * and the box-plot type from the enclosing BoxPlot when it paints, and the type's horizontal bit
 * swaps which device axis carries the values.
 */
package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.stat.Sort;

import java.io.Serializable;

public class BoxPlot extends Data {

    private static final long serialVersionUID = -629708245295236018L;



    /**
     * Drawing code tests only this bit, through isBitSet, so any type without it is laid out
     * vertically.
     */
    public static final int BOXPLOT_TYPE_HORIZONTAL = 32;

    public static final int BOXPLOT_TYPE_VERTICAL = 16;


    /**
     * Summary numbers for one box, all fixed when the constructor runs. The only getters that hand
     * out arrays are the two marker getters, and they return clones.
     */
    public static class Statistics implements Serializable {

        private static final long serialVersionUID = 8776051297630936778L;

        private int nObservations;

        private double minimumValue, maximumValue;

        private double median, medianLowerConfidenceInterval,
                medianUpperConfidenceInterval;

        private double lowerQuartile, upperQuartile;

        private double lowerAdjacentValue, upperAdjacentValue;

        /**
         * Values beyond the outer fences, which lie three interquartile ranges past the quartiles,
         * in ascending order.
         */
        private double farMarkers[];

        /**
         * Values past an inner fence but still within the outer fence, in ascending order.
         */
        private double outsideMarkers[];



        /**
         * Sorts a copy of the observations and reads every statistic from that sorted copy.
         * Quartiles and the median are interpolated at 1-based rank positions, and the fences are
         * derived from the quartiles. Each observation beyond an inner fence is placed into
         * exactly one of the two marker arrays.
         */
        public Statistics(double[] obs)
        throws CloneNotSupportedException {
            int lowerIdx;
            int upperIdx;
            int medianIdx;
            double dn;
            double tmp;
            double xa[];
            double iqr;
            double outerUpperFence, upperFence, lowerFence, outerLowerFence;
            int nFarMarkers;
            int nOutsideMarkers;
            nObservations = obs.length;
            // At least four values are needed so that every interpolation stays in bounds. With n
            // = 3, the upper position 0.75 * 4 = 3 gives upperIdx 3, which reads xa[3], one past
            // the end. For n >= 4, 0.75(n + 1) < n, which keeps xa[upperIdx] valid.
            if (nObservations < 4) {
                Messages.throwIllegalArgumentException(
                    "com.telvovio.chart",
                    "BoxPlot.Size",
                    new Object[] {
                        new Integer(nObservations)
                    });
            }
            // The sort runs on a clone, so obs itself is never passed to Sort.
            xa = (double[]) obs.clone();
            Sort.ascending(xa);
            // Positions are 1-based ranks p(n + 1). For n = 4 they are 1.25, 3.75 and 2.5.
            dn = 0.25 * (nObservations + 1);
            lowerQuartile = dn;
            dn = 0.75 * (nObservations + 1);
            upperQuartile = dn;
            dn = 0.50 * (nObservations + 1);
            median = dn;
            // The integer part selects the 1-based rank, and the fraction interpolates toward the
            // next value. For sorted [1, 2, 3, 4] and position 1.25, idx is 1 and tmp is 0.25,
            // giving 1 + 0.25 * (2 - 1) = 1.25. The same steps give 3.75 for the upper quartile
            // and 2.5 for the median.
            lowerIdx = (int)lowerQuartile;
            tmp = lowerQuartile - lowerIdx;
            lowerQuartile = xa[lowerIdx - 1]
                    + tmp * (xa[lowerIdx] - xa[lowerIdx - 1]);
            upperIdx = (int)upperQuartile;
            tmp = upperQuartile - upperIdx;
            upperQuartile = xa[upperIdx - 1]
                    + tmp * (xa[upperIdx] - xa[upperIdx - 1]);
            medianIdx = (int)median;
            tmp = median - medianIdx;
            median = xa[medianIdx - 1]
                    + tmp * (xa[medianIdx] - xa[medianIdx - 1]);
            minimumValue = xa.length == 0
                    ? 0.0
                    : xa[0];
            maximumValue = minimumValue;
            for (int i = 1; i < xa.length; i++) {
                minimumValue = Math.min(minimumValue, xa[i]);
                maximumValue = Math.max(maximumValue, xa[i]);
            }
            // iqr holds 1.5 times the interquartile range, not the range itself. The inner fences
            // lie one such step beyond the quartiles and the outer fences two steps. With
            // quartiles 1.25 and 3.75 the step is 3.75, so the upper fence is 7.5 and the outer
            // upper fence is 11.25.
            iqr = 1.5 * (upperQuartile - lowerQuartile);
            outerUpperFence = (upperQuartile + iqr) + iqr;
            upperFence = upperQuartile + iqr;
            lowerFence = lowerQuartile - iqr;
            outerLowerFence = lowerFence - iqr;
            // If no value passes the upper fence, the upper adjacent value stays the maximum.
            // Otherwise it is the last value at or below the fence.
            upperAdjacentValue = xa[xa.length - 1];
            for (int i = upperIdx; i < xa.length; i++) {
                if ((xa[i] > upperFence)) {
                    upperAdjacentValue = xa[i - 1];
                    break;
                }
            }
            // Mirrors the upper scan. It walks down from lowerIdx and takes the value just above
            // the first one below the lower fence.
            lowerAdjacentValue = xa[0];
            for (int i = lowerIdx; i > -1; i--) {
                if ((xa[i] < lowerFence)) {
                    lowerAdjacentValue = xa[i + 1];
                    break;
                }
            }
            // Both bounds are read straight from sorted positions: n / 2 (integer division) and
            // medianIdx + 1. For n = 4 these are xa[2] and xa[3].
            medianLowerConfidenceInterval = xa[nObservations / 2];
            medianUpperConfidenceInterval = xa[medianIdx + 1];
            // The first pass only counts values so that each marker array can be allocated at its
            // exact size. The second pass fills them. The else-if puts each value into at most one
            // set, and the far test goes first.
            nFarMarkers = 0;
            nOutsideMarkers = 0;
            for (int i = 0; i < nObservations; i++) {
                if ((xa[i] < outerLowerFence)
                        || (xa[i] > outerUpperFence)) {
                    nFarMarkers++;
                } else if ((xa[i] < lowerFence) || (xa[i] > upperFence)) {
                    nOutsideMarkers++;
                }
            }
            farMarkers = new double[nFarMarkers];
            outsideMarkers = new double[nOutsideMarkers];
            nFarMarkers = 0;
            nOutsideMarkers = 0;
            for (int i = 0; i < nObservations; i++) {
                if ((xa[i] < outerLowerFence)
                        || (xa[i] > outerUpperFence)) {
                    farMarkers[nFarMarkers++] = xa[i];
                } else if ((xa[i] < lowerFence) || (xa[i] > upperFence)) {
                    outsideMarkers[nOutsideMarkers++] = xa[i];
                }
            }
        }

        public int getNumberObservations() {
            return nObservations;
        }

        public double getMedian() {
            return median;
        }

        public double getMedianLowerConfidenceInterval() {
            return medianLowerConfidenceInterval;
        }

        public double getMedianUpperConfidenceInterval() {
            return medianUpperConfidenceInterval;
        }

        public double getLowerQuartile() {
            return lowerQuartile;
        }

        public double getUpperQuartile() {
            return upperQuartile;
        }

        public double getLowerAdjacentValue() {
            return lowerAdjacentValue;
        }

        public double getUpperAdjacentValue() {
            return upperAdjacentValue;
        }

        /**
         * Returns a clone, so callers cannot change the stored markers.
         */
        public double[] getFarMarkers() {
            double[] newArray;
            try {
                newArray = (double[])this.farMarkers.clone();
            } catch (Throwable t) {
                throw rethrow(t);
            }
            return newArray;
        }

        public double[] getOutsideMarkers() {
            double[] newArray;
            try {
                newArray = (double[])this.outsideMarkers.clone();
            } catch (Throwable t) {
                throw rethrow(t);
            }
            return newArray;
        }

        public double getMinimumValue() {
            return minimumValue;
        }

        public double getMaximumValue() {
            return maximumValue;
        }

        /**
         * Throws t unchanged. The unchecked cast to T lets a checked exception pass without being
         * declared, and the RuntimeException return type lets callers write "throw rethrow(t)" so
         * the compiler sees the path end.
         */
        private static <T extends Throwable> RuntimeException rethrow(
            Throwable t)
        throws T {
            throw (T)t;
        }
    }

    /**
     * Paints one marker set for every box. set picks which one: SET_FAR draws the far markers and
     * anything else draws the outside markers. init creates one instance for each set.
     */
    private class Markers extends ChartNode {

        private static final long serialVersionUID = -714429327817880864L;

        private static final int SET_FAR = 1;

        private static final int SET_OUTSIDE = 2;

        private int set;


        private Markers(int set) {
            super(BoxPlot.this);
            this.set = set;
        }

        /**
         * Each marker is placed at its box's x position and at its own value. All markers from all
         * boxes are drawn between a single startMarker and endMarker pair.
         */
        public void paint(Draw pic) {
            Statistics[] stats = getStatistics();
            AxisXY axXY = (AxisXY)BoxPlot.this.getParent();
            pic.setNode(this);
            boolean horiz = isBitSet(
                BoxPlot.this.getBoxPlotType(),
                BoxPlot.BOXPLOT_TYPE_HORIZONTAL);
            double[] x = getX();
            int[] dev = new int[2];
            pic.startMarker();
            for (int i = 0; i < x.length; i++) {
                double f[];
                if (set == SET_FAR) {
                    f = stats[i].getFarMarkers();
                } else {
                    f = stats[i].getOutsideMarkers();
                }
                for (int j = 0; j < f.length; j++) {
                    // For horizontal plots, values run along device x and box positions along y,
                    // so the arguments are swapped.
                    if (horiz) {
                        axXY.mapUserToDevice(f[j], x[i], dev);
                    } else {
                        axXY.mapUserToDevice(x[i], f[j], dev);
                    }
                    pic.drawMarker(dev[0], dev[1]);
                }
            }
            pic.endMarker();
        }
    }

    /**
     * Draws one error bar for each box, spanning from the lower adjacent value to the upper
     * adjacent value at the box's x position.
     */
    private class Whiskers extends ChartNode {

        private static final long serialVersionUID = -1185867824546081718L;



        private Whiskers() {
            super(BoxPlot.this);
        }

        public void paint(Draw pic) {
            Statistics[] stats = getStatistics();
            AxisXY axXY = (AxisXY)BoxPlot.this.getParent();
            boolean horiz = isBitSet(BoxPlot.this.getBoxPlotType(),
                    BOXPLOT_TYPE_HORIZONTAL);
            int[] dev1 = new int[2];
            int[] dev2 = new int[2];
            pic.setNode(this);
            double[] x = getX();
            for (int i = 0; i < x.length; i++) {
                pic.startErrorBar();
                // Only the argument order of the mapping differs between orientations. The bar
                // always runs from dev2 (lower adjacent) to dev1 (upper adjacent).
                if (horiz) {
                    axXY.mapUserToDevice(
                            stats[i].getUpperAdjacentValue(),
                            x[i], dev1);
                    axXY.mapUserToDevice(
                            stats[i].getLowerAdjacentValue(),
                            x[i], dev2);
                    pic.drawErrorBar(dev2[0], dev2[1],
                            dev1[0], dev1[1], 3);
                } else {
                    axXY.mapUserToDevice(
                            x[i], stats[i].getUpperAdjacentValue(),
                            dev1);
                    axXY.mapUserToDevice(
                            x[i], stats[i].getLowerAdjacentValue(),
                            dev2);
                    pic.drawErrorBar(dev2[0], dev2[1],
                            dev1[0], dev1[1], 3);
                }
                pic.endErrorBar();
            }
        }
    }

    /**
     * Fills each box between its quartiles and marks the median, either as a plain rectangle or as
     * a notched polygon depending on getNotch().
     */
    private class Bodies extends ChartNode {

        private static final long serialVersionUID = 1250858716539671381L;

        /**
         * Refreshed from the parent each time paint runs, and never serialized. getWidth,
         * paintRectangle and paintNotched read it, so they depend on paint having set it first.
         */
        private transient Statistics[] stats;


        private Bodies() {
            super(BoxPlot.this);
        }

        public void paint(Draw pic) {
            stats = getStatistics();
            pic.setNode(this);
            if (getNotch()) {
                paintNotched(pic);
            } else {
                paintRectangle(pic);
            }
        }

        /**
         * The base half-width is twice the device marker size, truncated to an int. In
         * proportional mode it is divided by the square root of the smallest sample size, so that
         * box keeps the base width once the callers multiply by sqrt(n). For example, marker size
         * 5 gives 10. With a smallest sample of 4 that becomes 5, so a box with 16 observations
         * gets 5 * 4 = 20.
         */
        private double getWidth(Draw pic) {
            double width;
            int minObs;
            width = (int)(((float)2) * pic.getDeviceMarkerSize());

            if (isProportionalWidth()) {
                minObs = Integer.MAX_VALUE;
                for (int j = 0; j < stats.length; j++) {
                    minObs = Math.min(minObs, stats[j].getNumberObservations());
                }
                // Math.max(1, ...) keeps the divisor at least 1.
                width /= Math.sqrt(Math.max(1, minObs));
            }
            return width;
        }

        private void paintRectangle(Draw pic) {
            AxisXY axXY = (AxisXY)BoxPlot.this.getParent();
            boolean horiz = isBitSet(BoxPlot.this.getBoxPlotType(),
                    BOXPLOT_TYPE_HORIZONTAL);
            boolean proportionalWidth = isProportionalWidth();
            int[] upper = new int[2];
            int[] lower = new int[2];
            int[] med = new int[2];
            int mdSize;
            double x[];
            double width;
            int ht;

            x = getX();
            width = getWidth(pic);
            for (int i = 0; i < x.length; i++) {
                // mdSize is the half-width across the value axis, so each box spans 2 * mdSize.
                if (proportionalWidth) {
                    mdSize = (int)Math.round(width
                            * Math.sqrt(stats[i].getNumberObservations()));
                } else {
                    mdSize = (int)Math.round(width);
                }
                if (horiz) {
                    axXY.mapUserToDevice(stats[i].getMedian(),
                            x[i], med);
                    axXY.mapUserToDevice(stats[i].
                            getLowerQuartile(), x[i], lower);
                    axXY.mapUserToDevice(stats[i].
                            getUpperQuartile(), x[i],
                            upper);
                    // ht is the device distance from the upper-quartile point to the
                    // lower-quartile point along the value axis.
                    ht = lower[0] - upper[0];
                } else {
                    axXY.mapUserToDevice(x[i],
                            stats[i].getMedian(), med);
                    axXY.mapUserToDevice(x[i],
                            stats[i].getLowerQuartile(),
                            lower);
                    axXY.mapUserToDevice(x[i],
                            stats[i].getUpperQuartile(),
                            upper);
                    ht = lower[1] - upper[1];
                }
                pic.startFill();
                // A horizontal box starts at the lower quartile, and its width -ht equals upper[0]
                // - lower[0]. A vertical box starts at the upper quartile and extends ht toward
                // the lower quartile.
                if (horiz) {
                    pic.fillRectangle(lower[0],
                            lower[1] - mdSize,
                            -ht, 2 * mdSize);
                } else {
                    pic.fillRectangle(upper[0] - mdSize,
                            upper[1], 2 * mdSize, ht);
                }
                pic.endFill();
                pic.startLine();
                // The median line crosses the full box width, from -mdSize to +mdSize around the
                // median.
                if (horiz) {
                    pic.drawLine(med[0], med[1] - mdSize,
                            med[0], med[1] + mdSize);
                } else {
                    pic.drawLine(med[0] - mdSize, med[1],
                            med[0] + mdSize, med[1]);
                }
                pic.endLine();
            }
        }

        /**
         * Builds the box as an 11-vertex polygon that narrows to half its width at the median. The
         * notch reaches tmp device units to either side of the median.
         */
        private void paintNotched(Draw pic) {
            AxisXY axXY = (AxisXY)BoxPlot.this.getParent();
            boolean horiz = isBitSet(BoxPlot.this.getBoxPlotType(),
                                     BOXPLOT_TYPE_HORIZONTAL);
            boolean proportionalWidth = BoxPlot.this.isProportionalWidth();
            double[] x = getX();
            double width;
            int[] upper = new int[2];
            int[] lower = new int[2];
            int[] low = new int[2];
            int[] up = new int[2];
            int[] med = new int[2];
            int[] otherConfiLimit = new int[2];
            int[] confiLimit = new int[2];
            int[] px = new int[11];
            int[] py = new int[11];
            int mdSize;
            int ht, hw;
            double tmp;
            int j;

            width = getWidth(pic);
            for (int i = 0; i < x.length; i++) {
                if (proportionalWidth) {
                    mdSize = (int)Math.round(width * Math.sqrt(
                            stats[i].getNumberObservations()));
                } else {
                    mdSize = (int)Math.round(width);
                }
                if (horiz) {
                    axXY.mapUserToDevice(stats[i].getMedian(),
                                         x[i], med);
                    axXY.mapUserToDevice(stats[i].getLowerQuartile(),
                                         x[i], lower);
                    axXY.mapUserToDevice(stats[i].getUpperQuartile(),
                                         x[i], upper);
                    axXY.mapUserToDevice(stats[i].getMedianLowerConfidenceInterval(),
                            x[i], confiLimit);
                    axXY.mapUserToDevice(stats[i].getMedianUpperConfidenceInterval(),
                            x[i], otherConfiLimit);
                    axXY.mapUserToDevice(stats[i].getUpperAdjacentValue(),
                                         x[i], up);
                    axXY.mapUserToDevice(stats[i].getLowerAdjacentValue(),
                            x[i], low);
                    ht = lower[0] - upper[0];
                } else {
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getMedian(),
                            med);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getLowerQuartile(),
                            lower);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getUpperQuartile(),
                            upper);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getMedianLowerConfidenceInterval(),
                            confiLimit);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getMedianUpperConfidenceInterval(),
                            otherConfiLimit);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getUpperAdjacentValue(),
                            up);
                    axXY.mapUserToDevice(x[i],
                                         stats[i].getLowerAdjacentValue(),
                            low);
                    ht = lower[1] - upper[1];
                }
                // The notch half-length is ht scaled by 1.58 / sqrt(n). With ht = 80 and n = 16
                // this gives 1.58 * 80 / 4 = 31.6, so the casts below use 31 units on each side of
                // the median.
                tmp = 1.58 * (double)(ht) /
                        Math.sqrt(stats[i].getNumberObservations());
                // hw is the notch depth on each side, so at the median the box is mdSize wide
                // instead of 2 * mdSize.
                hw = mdSize / 2;
                // px holds the coordinates along the value axis and py those across it. j picks
                // which device component is the value axis: 0 for horizontal, 1 for vertical.
                j = horiz ? 0:1;
                // Outline of the notched box: eleven vertices, pinched in at the median
                py[9] = upper[1 - j] - mdSize;
                py[7] = py[9];
                py[6] = py[9];
                py[10] = py[9];
                py[0] = py[9];
                px[10] = upper[j];
                px[1] = px[10];
                px[0] = px[10];
                py[5] = py[0] + 2 * mdSize;
                py[4] = py[5];
                py[2] = py[5];
                py[1] = py[5];
                px[2] = med[j] - (int)(tmp);
                px[9] = px[2];
                px[3] = med[j];
                px[8] = px[3];
                px[4] = med[j] + (int)(tmp);
                px[7] = px[4];
                py[3] = py[1] - hw;
                px[5] = lower[j];
                px[6] = px[5];
                py[8] = py[0] + hw;
                // For vertical plots the arrays are passed swapped, so px, which holds the
                // value-axis coordinates, becomes device y.
                if (horiz) {
                    pic.startFill();
                    pic.fillPolygon(px, py, py.length);
                    pic.endFill();
                    pic.startLine();
                    // The median line spans only ±hw, matching the pinched width at the notch.
                    pic.drawLine(med[0],
                                 med[1] - hw,
                                 med[0],
                                 med[1] + hw);
                    pic.endLine();
                } else {
                    pic.startFill();
                    pic.fillPolygon(py, px, py.length);
                    pic.endFill();
                    pic.startLine();
                    pic.drawLine(med[0] - hw,
                                 med[1],
                                 med[0] + hw,
                                 med[1]);
                    pic.endLine();
                }
            }
        }
    }

    private static final int check = Messages.check(0);


    /**
     * Computes one Statistics object for each row of obs. Any row shorter than four values fails
     * in the Statistics constructor.
     */
    public BoxPlot(AxisXY axXY, double[] x, double[][] obs)
    throws CloneNotSupportedException {
        super(axXY);
        // x and obs must pair one-to-one, because every child indexes stats with the same index as
        // x.
        if (x.length != obs.length) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.chart",
                    "Length",
                    new Object[] {
                        "x", new Integer(x.length),
                        "obs", new Integer(obs.length)
                    });
        }
        Statistics[] stats = new Statistics[x.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new Statistics(obs[i]);
        }
        setAttribute("BoxPlot.Statistics", stats);
        init(x);
    }


    /**
     * Uses precomputed statistics as given; the lengths must still match x.
     */
    public BoxPlot(AxisXY axXY, double[] x, Statistics[] statistics) {
        super(axXY);
        if (x.length != statistics.length) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.chart",
                    "Length",
                    new Object[] {
                        "x", new Integer(x.length),
                        "statistics", new Integer(statistics.length)
                    });
        }

        setAttribute("BoxPlot.Statistics", statistics);
        init(x);
    }

    /**
     * Places box i at x = i. That matches the -0.5 to n - 0.5 window that setLabels sets.
     */
    public BoxPlot(AxisXY axXY, double[][] obs)
    throws CloneNotSupportedException {
        super(axXY);
        Statistics[] stats;
        double[] x = new double[obs.length];
        for (int i = 0; i < obs.length; i++) {
            x[i] = i;
        }
        init(x);
        stats = new Statistics[x.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new Statistics(obs[i]);
        }
        setAttribute("BoxPlot.Statistics", stats);
    }


    /**
     * Whiskers are drawn first and the bodies after them; the marker sets come last. Whiskers and
     * bodies follow only this node's paint flag, while each marker set also checks its own flag.
     */
    public void paint(Draw pic) {
        if (!getPaint()) {
            return;
        }
        getWhiskers().paint(pic);
        getBodies().paint(pic);
        if (getOutsideMarkers().getPaint()) {
            getOutsideMarkers().paint(pic);
        }
        if (getFarMarkers().getPaint()) {
            getFarMarkers().paint(pic);
        }
    }


    /**
     * extremes is read as {xmin, xmax, ymin, ymax} and is only ever widened. The box positions get
     * 10% padding of their span on each side, while the values use the exact minimum and maximum
     * over all observations. For x = 0..4 the span is 4, so the positions contribute -0.4 to 4.4.
     * A single x gives zero padding.
     */
    public void dataRange(double[] extremes) {

        double[] x;
        x = getX();

        if ((x == null) || (x.length == 0)) {
            return;
        }
        double min = x[0];
        double max = x[0];
        for (int i = 1; i < x.length; i++) {
            min = Math.min(x[i], min);
            max = Math.max(x[i], max);
        }
        double pct = 0.1 * (max - min);
        double xmin = min - pct;
        double xmax = max + pct;
        Statistics[] statistics = getStatistics();
        // statistics[0] is assumed to exist whenever x is non-empty, because the constructors keep
        // both arrays the same length.
        min = statistics[0].getMinimumValue();
        max = statistics[0].getMaximumValue();
        for (int i = 1; i < statistics.length; i++) {
            min = Math.min(min, statistics[i].getMinimumValue());
            max = Math.max(max, statistics[i].getMaximumValue());
        }
        // Horizontal plots put the values on the x extremes and the positions on y. Vertical plots
        // do the reverse.
        if (isBitSet(getBoxPlotType(), BOXPLOT_TYPE_HORIZONTAL)) {
            extremes[0] = Math.min(extremes[0], min);
            extremes[1] = Math.max(extremes[1], max);
            extremes[2] = Math.min(extremes[2], xmin);
            extremes[3] = Math.max(extremes[3], xmax);
        } else {
            extremes[0] = Math.min(extremes[0], xmin);
            extremes[1] = Math.max(extremes[1], xmax);
            extremes[2] = Math.min(extremes[2], min);
            extremes[3] = Math.max(extremes[3], max);
        }
    }


    public void setNotch(boolean notch) {
        setAttribute("Notch", new Boolean(notch));
    }


    public boolean getNotch() {
        return getBooleanAttribute("Notch", false);
    }


    public void setBoxPlotType(int type) {
        setAttribute("BoxPlotType", new Integer(type));
    }


    /**
     * Defaults to vertical when the attribute is unset.
     */
    public int getBoxPlotType() {
        return getIntegerAttribute("BoxPlotType", BOXPLOT_TYPE_VERTICAL);
    }


    /**
     * Keeps the current box-plot type and passes it along.
     */
    public void setLabels(String[] labels)
    throws CloneNotSupportedException {
        setLabels(labels, getBoxPlotType());
        getBoxPlotType();
    }


    /**
     * Stores type, then relabels the category axis with one label per box. Ticks go at the current
     * x positions, and the window runs from -0.5 to n - 0.5, where n is the number of labels.
     */
    public void setLabels(String[] labels, int type)
    throws CloneNotSupportedException {
        AxisXY axXY;
        double[] x;
        Axis1D ax;
        int n;
        setBoxPlotType(type);
        n = labels.length;
        axXY = (AxisXY)getParent();
        x = (double[])getX().clone();
        // Only an exact VERTICAL value chooses the x axis; every other type labels the y axis.
        if (type == BOXPLOT_TYPE_VERTICAL){
        ax = axXY.getAxisX();
        } else {
        ax = axXY.getAxisY();
        }
        ax.getAxisLabel().setLabels(labels);
        ax.getMinorTick().setPaint(false);
        ax.setAutoscaleInput(0);
        // With positions 0..n-1, this window leaves half a unit of margin on each side. For 3
        // labels it is -0.5 to 2.5.
        ax.setWindow(-0.5, n - 0.5);
        ax.setNumber(n);
        ax.setTicks(x);
    }


    public ChartNode getFarMarkers() {
        return (Markers)getAttribute("FarMarkers");
    }


    public ChartNode getOutsideMarkers() {
        return (Markers)getAttribute("OutsideMarkers");
    }


    public ChartNode getWhiskers() {
        return (Whiskers)getAttribute("Whiskers");
    }


    public ChartNode getBodies() {
        return (Bodies)getAttribute("Bodies");
    }



    public Statistics[] getStatistics() {
        return (Statistics[])getAttribute("BoxPlot.Statistics");
    }


    /**
     * j must be within the statistics array, or the array access throws.
     */
    public Statistics getStatistics(int j) {
        Statistics stats[] = getStatistics();
        return stats[j];
    }


    /**
     * Defaults to false; when set, Bodies scales each box's width by the square root of its sample
     * size.
     */
    public boolean isProportionalWidth() {
        return getBooleanAttribute("ProportionalWidth", false);
    }


    public void setProportionalWidth(boolean proportionalWidth) {
        setAttribute(
                "ProportionalWidth",
                new Boolean(proportionalWidth));
    }

    /**
     * Must run after the x positions are known, since every child reads getX(). Set 1 is the far
     * markers and set 2 the outside markers, matching SET_FAR and SET_OUTSIDE.
     */
    private void init(double[] x) {
        Markers m;
        setX(x);
        m = new Markers(1);
        m.setDataType(2);
        setAttribute("FarMarkers", m);
        m = new Markers(2);
        m.setDataType(2);
        setAttribute("OutsideMarkers", m);
        setAttribute("Whiskers", new Whiskers());
        setAttribute("Bodies", new Bodies());
    }
}
