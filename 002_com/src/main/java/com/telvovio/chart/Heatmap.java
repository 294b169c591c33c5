package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Heatmap plots a two-dimensional array of colored cells with an optional color
 * legend. It also supports optionally annotating the cells with specified labels.
 * <p>
 * Optional labels for the Heatmap can be set using {@link #setHeatmapLabels(Text[][])}
 * or {@link #setHeatmapLabels(String[][])}. Each label is a {@link Text} item
 * which is drawn centered in its cell.
 *
 * <P>
 * Sample Usage:
 * <blockquote><pre>
 * Heatmap h = new Heatmap(axisXY, 0, 4, 0, 4, colors);
 * String[][] s = { { "a", "b"}, { "c", "d" } };
 * h.setHeatmapLabels(s);  // add sample labels
 * </pre></blockquote>
 *
 */
public class Heatmap extends Data {

    private static final long serialVersionUID = -7600764520229225428L;

    private static final int check = Messages.check(0);

    private static final String HEATMAP_LEGEND = "HeatmapLegend";
    private static final String HEATMAP_LABELS = "HeatmapLabels";
    private static final String COLOR_MAP = "Colormap";
    private static final String HEATMAP = "HeatMap#";
    private static final String HEATMAP_RANGE = "Heatmap.Range#";


    // Image used for fast clipping and rasterizing.
    private transient BufferedImage image;

    /**
     * Constructor. Constructs a Heatmap item from a 2D array of cell colors.
     * The legend uses {@link Colormap#BLUE} as its colormap.
     *
     * @param xy Axis containing this item.
     * @param xmin minimum x value of the window.
     * @param xmax maximum x value of the window.
     * @param ymin minimum y value of the window.
     * @param ymax maximum y vallue of the window.
     * @param color  A 2D array of the cell colors.
     */
    public Heatmap(AxisXY xy, double xmin, double xmax, double ymin,
            double ymax, Color[][] color) {
        super(xy);

        // Validates before color[0] is read, so every row has exactly ny entries.
        checkRectangular("color", color);

        int nx = color.length;
        int ny = color[0].length;
        int[][] rgb = new int[nx][ny];
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++)
                rgb[i][j] = color[i][j].getRGB();
        setAttribute("Heatmap.Color#", rgb);
        // Only four entries, so the legend falls back to ticks over 0 to 1.
        setAttribute(HEATMAP_RANGE, new double[] { xmin, xmax, ymin, ymax });

        // The parent of xy must be a Chart for this cast. The legend keeps a back-reference to
        // this Heatmap under HEATMAP.
        Legend legend = new Legend((Chart) xy.getParent());
        legend.setAttribute(HEATMAP, this);
        setAttribute(HEATMAP_LEGEND, legend);

        setColormap(Colormap.BLUE);
    }

    /**
     * Constructor.  Constructs a Heatmap item using  com.telvovio.chart.Colormap.<br>
     * The z-values in the {@code data} array are mapped to colors and stored
     * internally as 2D array of RGB values (ints).
     *
     * @param xy Axis containing this item.
     * @param xmin minimum x value of the window.
     * @param xmax maximum x value of the window.
     * @param ymin minimum y value of the window.
     * @param ymax maximum y vallue of the window.
     * @param zmin  Small (minimum) z value.
     *                    zmin is loosely defined as the z value to user coordinate
     *                    painting such that for all z < zmin, only the minimum color
     *                    is used.
     * @param zmax Large (maximum) z value.
     *                    maximum is loosely defined as the z value to user coordinate
     *                    painting such that for all z > zmax, only the maximum
     *                    color is used.
     * @param data A 2D array of z values at every ij pixel.
     * @param colormap com.telvovio.chart.Colormap for calculating the color for an
     * i,j pixel given its z value.
     */
    public Heatmap(AxisXY xy, double xmin, double xmax, double ymin,
            double ymax, double zmin, double zmax, double[][] data,
            Colormap colormap) {

        super(xy);
        Matrix.checkMatrix(data);
        if (data.length == 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.chart", "HeatMap.ZeroRows", new String[] { "data" });
        }
        else if (data[0].length == 0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.chart", "HeatMap.ZeroColumns", new String[] { "data" });
        }

        // Six entries: x and y window, then zmin and zmax at indices 4 and 5. Legend.paint checks
        // for length 6 to decide whether to label ticks with z values.
        setAttribute(HEATMAP_RANGE, new double[] { xmin, xmax, ymin, ymax, zmin, zmax });
        setColormap(colormap);

        int nx = data.length;
        int ny = data[0].length;
        int[][] rgb = new int[nx][ny];

        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++) {
                // Normalizes z so zmin maps to 0 and zmax to 1. For example, zmin 0, zmax 10 and a
                // value of 2.5 give 0.25.
                double z = (data[i][j] - zmin)/(zmax - zmin);  // map into range [0,1]
                // Cell colors are fixed here from the colormap passed in. A later setColormap
                // changes only the legend, not the cells already stored in "Heatmap.Color#".
                rgb[i][j] = colormap.color(z).getRGB();
            }
        setAttribute("Heatmap.Color#", rgb);

        Legend legend = new Legend((Chart) xy.getParent());
        legend.setAttribute(HEATMAP, this);
        setAttribute(HEATMAP_LEGEND, legend);
    }

    @Override
    public void paint(Draw draw) {
        if (!getPaint())
            return;

        AxisXY chart = (AxisXY) getParent();
        int[] iBegin = new int[2];
        int[] iEnd = new int[2];

        // Determine heatmap size in device coordinates.
        double[] range = (double[])getAttribute(HEATMAP_RANGE);
        // Device y grows downward, so ymin (iBegin) has the larger device y. If ymin maps to 300
        // and ymax to 100, the height is 201 pixels, both edges included.
        chart.mapUserToDevice(range[0], range[2], iBegin);
        chart.mapUserToDevice(range[1], range[3], iEnd);
        int rectWidth = iEnd[0]-iBegin[0]+1;
        int rectHeight = iBegin[1]-iEnd[1]+1;  // up is positive
        int[][] rgb= (int[][]) getAttribute("Heatmap.Color#");
        if (rgb.length == 0) {
            return;
        }

        draw.setNode(this);

        // Sufficiently small?
        if (rectWidth / rgb.length + rectHeight / rgb[0].length < 10)
            paintAsImage(draw, iBegin, iEnd, rgb);
        else
            paintAsRectangle(draw, iBegin, iEnd, rgb);

        // Labels are drawn after the cells so they appear on top of them.
        paintLabels(draw, iBegin, iEnd);
    }

    private void paintAsRectangle(Draw draw, int[] iBegin, int[] iEnd, int[][] rgb) {
        int rectWidth = iEnd[0] - iBegin[0] + 1;
        int rectHeight = iBegin[1] - iEnd[1] + 1; // up is positive
        int nx = rgb.length;
        int ny = rgb[0].length;
        // Cell positions are rounded from each cell's exact offset, so rounding errors do not
        // build up. Sizes are rounded up, so neighbors overlap by at most a pixel instead of
        // leaving gaps. For example, a width of 101 over 4 cells gives 25.25, drawn 26 wide.
        float pixelWidth = (float) rectWidth / nx;
        float pixelHeight = (float) rectHeight / ny;

        // A temporary child node carries each cell's fill color, so the Heatmap's own fill
        // attributes are never changed. It is detached again at the end of this method.
        Data rect = new Data(this); // For color & symbol styles
        rect.setFillType(1);
        rect.setFillOutlineType(0);
        draw.setNode(rect);

        for (int i = 0; i < nx; i++) {
            int xOff = Math.round(iBegin[0] + i * pixelWidth);
            for (int j = 0; j < ny; j++) {
                // j counts up from the bottom edge, so cell j's top edge lies (j + 1) cell heights
                // above iBegin[1].
                int yOff = Math.round(iBegin[1] - (j + 1) * pixelHeight);

                rect.setFillColor(new Color(rgb[i][j]));

                draw.startFill();
                draw.fillRectangle(xOff, yOff, (int) Math.ceil(pixelWidth),
                        (int) Math.ceil(pixelHeight));
                draw.endFill();
            }
        }
        // The node is reset to this item before the temporary child is removed.
        draw.setNode(this);
        rect.remove(); // Clean up.
    }

    private void paintAsImage(Draw draw, int[] iBegin, int[] iEnd, int[][] rgb) {
        int rectWidth = iEnd[0] - iBegin[0] + 1;
        int rectHeight = iBegin[1] - iEnd[1] + 1; // up is positive
        int nx = rgb.length;
        int ny = rgb[0].length;

        // Create and cache the Heatmap bitmap, scaled to the device size.
        if (image == null || image.getWidth() != rectWidth
                || image.getHeight() != rectHeight) {
            image = new BufferedImage(rectWidth, rectHeight,
                    BufferedImage.TYPE_3BYTE_BGR);
            for (int i = 0; i < rectWidth; i++) {
                for (int j = 0; j < rectHeight; j++) {
                    // Nearest-cell sampling. With a width of 100 and nx = 4, pixel 30 gives 1.2,
                    // which truncates to cell 1. Because i < rectWidth, the index stays below nx.
                    int xi = (int) ((double) i / rectWidth * nx);
                    int yi = (int) ((double) j / rectHeight * ny);
                    // Image row 0 is the top, while j counts from the bottom, so rows are flipped.
                    image.setRGB(i, rectHeight - j - 1, rgb[xi][yi]);
                }
            }
        }

        draw.startImage();
        draw.drawClippedImage(image, iBegin[0], iEnd[1]);
        draw.endImage();
    }

    // Paint optional labels.
    private void paintLabels(Draw draw, int[] iBegin, int[] iEnd) {
        int rectWidth = iEnd[0] - iBegin[0] + 1;
        int rectHeight = iBegin[1] - iEnd[1] + 1; // up is positive
        Object[][] labels = getHeatmapLabels();
        if (labels == null)
            return;

        checkRectangular(HEATMAP_LABELS, labels);

        draw.startText();
        for (int j = 0; j < labels[0].length; j++)
            for (int i = 0; i < labels.length; i++) {
                // Labels are placed at cell centers computed from the label grid's own dimensions,
                // which need not match the color grid. With a width of 200 and 4 columns, label 1
                // sits 1.5 × 50 = 75 pixels right of iBegin[0].
                int xi = iBegin[0]
                        + (int) ((i + 0.5) * rectWidth / labels.length);
                int yi = iBegin[1]
                        - (int) ((j + 0.5) * rectHeight / labels[0].length);
                draw.drawText((Text)labels[i][j], xi, yi);
            }
        draw.endText();
    }

    /**
     * Returns the user data range of input.

     * @param input an array of length 4 containing the ranges in x-
     * and y-directions. On input, the i-th component of {@code input}
     * contains the maximum value in the range of the previously known
     * data set and on output, the i-th component may be updated to
     * contain the larger value.
     */
    @Override
    public void dataRange(double[] input) {
        // Widens input by the x and y window only; the z range plays no part.
        double[] range = (double[]) getAttribute(HEATMAP_RANGE);
        input[0] = Math.min(input[0], range[0]);
        input[1] = Math.max(input[1], range[1]);
        input[2] = Math.min(input[2], range[2]);
        input[3] = Math.max(input[3], range[3]);
    }

    /**
     * Returns the legend item.
     *
     * @return the legend object.
     */
    public Legend getHeatmapLegend() {
        return (Legend) getAttribute(HEATMAP_LEGEND);
    }

    /**
     * Set the colormap to be used when painting the item.
     *
     * @param colormap com.telvovio.chart.Colormap instance.
     */
    public void setColormap(Colormap colormap) {
        // Affects only the legend. Cell colors were fixed at construction.
        setAttribute(COLOR_MAP, colormap);
    }

    /**
     * Returns the colormap used when painting the item.
     *
     * @return the colormap object.
     */
    public Colormap getColormap() {
        return (Colormap) getAttribute(COLOR_MAP);
    }

    /**
     * Set the optional heatmap labels.
     *
     * @param labels A 2D array of text labels.  All rows must have the same
     * number of columns as determined by labels[0].length.
     */
    public void setHeatmapLabels(String[][] labels) {
        checkRectangular("labels", labels);
        int np = labels.length;
        int nq = labels[0].length;
        Text[][] result = new Text[np][nq];
        for (int p = 0; p < np; p++)
            for (int q = 0; q < nq; q++) {
                result[p][q] = new Text(labels[p][q]);
                result[p][q].setDefaultAlignment(34);
            }

        setHeatmapLabels(result);
    }

    /**
     * Set the optional heatmap labels.
     *
     * @param labels A 2D array of text labels.  All rows must have the same
     * number of columns as determined by labels[0].length.
     */
    public void setHeatmapLabels(Text[][] labels) {
        checkRectangular("labels", labels);
        setAttribute(HEATMAP_LABELS, labels);
    }

    /**
     * Rejects an empty outer array, an empty first row, or any row whose length differs from the
     * first, reporting through Messages. Since every row must match the non-empty first row, later
     * rows cannot be empty either.
     */
    private void checkRectangular(String name, Object[][] array) {
        int np = array.length;
        if (np == 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart",
                    "HeatMap.ZeroRows", new String[] { name });
        int nq = array[0].length;
        if (nq == 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart",
                    "HeatMap.ZeroColumns", new String[] { name });

        for (int p = 1; p < np; p++)
            if (array[p].length != nq)
                Messages.throwIllegalArgumentException("com.telvovio.chart",
                        "NotRectangular", new String[] { name });
    }

    /**
     * Returns the labels of the HeatMap.
     *
     * @return the array of label texts.
     */
    public Text[][] getHeatmapLabels() {
        return (Text[][]) getAttribute(HEATMAP_LABELS);
    }

    // A labeled tick on the Heatmap color legend.
    private static class Tick {
        public Text label;

        public double value;

        public Tick(String label) {
            this.label = new Text(label);
            this.label.setDefaultAlignment(17);
        }
    }

    /**
     * {@code Heatmap.Legend} is an inner class which allows the rendering of a
     * color legend for a Heatmap.
     * <p>
     * The title of the legend is the title set on this axis.
     * <p>
     * The default placement of the {@code Legend} is in the upper right
     * corner of the chart.
     */
    public class Legend extends AxisXY {

        private static final long serialVersionUID = 6928651759557883801L;

        /**
         * Created only by the Heatmap constructors. The legend stays hidden until setPaint(true)
         * is called on it.
         */
        private Legend(Chart parent) {
            super(parent);

            // Set defaults.
            setFillType(0);
            setFillOutlineType(1);
            setFillOutlineColor(Color.lightGray);
            setViewport(0.83, 0.98, 0.1, 0.6);
            setPaint(false);
            getAxisX().setPaint(false);
            getAxisY().setPaint(false);
            setAutoscaleInput(0);
        }

        @Override
        public void paint(Draw draw) {
            if (!getPaint())
                return;

            Heatmap heatmap = (Heatmap) getAttribute(HEATMAP);
            Colormap colormap = heatmap.getColormap();
            Text title = getTitle();
            // Defaults when no z range is stored: 10 ticks over 0 to 1, spaced 1/9 apart.
            double zmin = 0;
            double zmax = 1;
            int nTicks = 10;
            double minTick = 0;
            double dTick = (1 - minTick) / (nTicks - 1);
            double[] range = (double[]) heatmap.getAttribute(HEATMAP_RANGE);

            // Make the ticks sensible by "rounding" up to an even multiple of a nicer
            // quantity.
            if (range.length == 6) {
                zmin = range[4];
                zmax = range[5];

                Nice nice = new Nice(zmin, zmax);
                nice.setTargetN(10);
                nice.setMinN(6);
                nice.setMaxN(13);
                int nBest = nice.getBestN() + 1;
                double bestA = nice.getBestA();
                double bestB = nice.getBestB();
                // dTick equals (bestB - bestA) / getBestN(). For example, bestA 0, bestB 10 and
                // getBestN() 5 give 6 candidate ticks spaced 2 apart.
                dTick = (bestB - bestA) / (nBest - 1);
                ArrayList ticks = new ArrayList(nBest);
                for (int i = 0; i < nBest; i++) {
                    double tick = bestA + i * dTick;
                    // Only ticks inside [zmin, zmax] are kept. With zmin 0.3 and zmax 9.7, the
                    // candidates 0 to 10 by 2 reduce to 2, 4, 6 and 8.
                    if (tick >= zmin && tick <= zmax)
                        ticks.add(new Double(tick));
                }
                Double[] objects = (Double[]) ticks.toArray(new Double[0]);
                minTick = objects[0].doubleValue();
                double maxTick = objects[objects.length - 1].doubleValue();
                nTicks = objects.length;
            }

            Tick[] tick = new Tick[nTicks];
            for (int i = 0; i < nTicks; i++) {
                // The kept ticks are consecutive, so minTick plus a multiple of dTick reproduces
                // each one.
                double v = minTick + i * dTick;
                tick[i] = new Tick(getTextFormat().format(new Double(v)));
                tick[i].value = v;
            }

            // Determine the maximum height of the tick labels.
            int maxHeight = 0;
            for (int p = 0; p < nTicks; p++) {
                draw.setNode(this);
                draw.startText();
                maxHeight = Math.max(maxHeight, draw.getSize(tick[p].label).height);
            }

            // Anatomy of the colormap portion.
            // Leave border/padding one and a half tick heights wide.
            int leftBorder = (int) (maxHeight * 1.5f);

            // Map the upper right corner and lower left corner of legend.
            int[] iBegin = new int[2];
            int[] iEnd = new int[2];
            mapUserToDevice(0, 0, iBegin);
            mapUserToDevice(1, 1, iEnd);
            int yOff = iBegin[1] - iEnd[1];
            int xOff = iEnd[0] - iBegin[0];

            int width1 = xOff;
            // Length of the color bar in pixels: the legend height less one and a half tick-label
            // heights. A title takes another such band.
            int len = yOff - leftBorder;
            int topBorder = leftBorder / 2;
            int yOffset = iEnd[1] + topBorder;

            // Adjust for the label.
            if (title != null) {
                len -= leftBorder;
                yOffset += leftBorder;
            }

            // Compute the width of the title.
            draw.setNode(this);
            if (title != null) {
                draw.startText();
                title.setDefaultAlignment(18);
                width1 = Math.max(draw.drawText(title, 0, 0, true).width + 2, width1);
                draw.endText();
            }

            // Draw the background rectangle.
            int width = width1;

            draw.setNode(this);
            draw.startFill();
            draw.fillRectangle(iBegin[0], iEnd[1], width, yOff);
            draw.endFill();

            // Draw the colormap, with a small margin on the left.
            int xOffImage = iBegin[0] + 5;
            int yOffImage = yOffset;
            int width2 = leftBorder;
            // A legend too short to hold a bar draws none. This also keeps len from being a
            // divisor of zero below.
            if (len > 0) {
                BufferedImage cmap = new BufferedImage(width2, len + 1,
                        BufferedImage.TYPE_3BYTE_BGR);
                for (int i = 0; i <= len; i++) {
                    // i / len runs from 0 to 1, and row len - i puts 0 (the minimum color) at the
                    // bottom.
                    int rgb = colormap.color((double) (i) / len).getRGB();
                    for (int j = 0; j < width2; j++)
                        cmap.setRGB(j, len - i, rgb);
                }

                draw.startImage();
                draw.drawImage(cmap, xOffImage, yOffImage);
                draw.endImage();
            }

            // Draw the title.
            if (title != null) {
                draw.startText();
                title.setDefaultAlignment(18);
                draw.drawText(title, iBegin[0] + width1 / 2, iEnd[1] + 2);
                draw.endText();
            }

            // Start/end x values for ticks.
            int xLeft = xOffImage + width2;
            int xRight = xOffImage + (int) (width2 * 1.25d);
            int xText = xRight + (int) (0.4f * leftBorder);

            // Set the tick color.
            boolean isSet = this.isAttributeSetAtThisNode("LineColor");
            Color oldColor = getLineColor();

            // Draw the ticks.
            for (int i = 0; i < nTicks; i++) {
                dTick = tick[i].value;
                draw.setNode(this);
                // Tick position along the bar. With zmin 0, zmax 10, a tick value of 4 and len
                // 200, lambda is 0.4, so the tick is 80 pixels above the bar's bottom.
                double lambda = (tick[i].value - zmin) / (zmax - zmin);
                int yTick = yOffImage + len - (int) Math.round(lambda * len);

                // Draw the tick label.
                draw.startText();
                draw.drawText(tick[i].label, xText, yTick - (leftBorder / 2));
                draw.endText();

                // Determine the color for the tick.
                if (!isSet) {
                    setLineColor(colormap.color(lambda));
                }

                draw.startLine();
                draw.drawLine(xLeft, yTick, xRight, yTick);
                draw.endLine();
            }
            setLineColor(isSet?oldColor : null);
        }
    }
}
