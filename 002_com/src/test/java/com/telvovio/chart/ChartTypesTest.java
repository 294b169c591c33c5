/*
 * Draws each chart type headless into PNG images and checks the pixels. png lays a chart out at
 * 400 by 300 and reads the written bytes back; count tallies the pixels of one colour, ignoring
 * alpha. Most tests give one element a distinct colour and assert a minimum pixel count, which
 * shows the element was drawn but not its exact shape. Other tests draw first and then map user
 * values to device pixels, to check axis transforms, window autoscaling, contour cuts, date ticks
 * and statistics.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.GregorianCalendar;
import com.telvovio.math.CsInterpolate;
import com.telvovio.math.Spline;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** Each chart type painted headless to PNG, as a user would export it. */
public class ChartTypesTest {

    static BufferedImage png(Chart c) throws Exception {
        // The screen size matches the 400 by 300 image, so the layout and the image agree.
        c.setScreenSize(new Dimension(400, 300));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.writePNG(out, 400, 300);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Only the low 24 bits are compared, so alpha does not matter; a 400 by 300 image has 120000
     * pixels to test.
     */
    static int count(BufferedImage im, Color color) {
        int n = 0;
        for (int x = 0; x < im.getWidth(); x++)
            for (int y = 0; y < im.getHeight(); y++)
                if ((im.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) n++;
        return n;
    }

    @Test
    public void eachChartTypePaints() throws Exception {
        // line with markers, title, legend, axis titles, grid
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d = new Data(ax, new double[] {1, 3, 2, 5, 4});
        // Data type flags are bits joined with |, here a line through the points plus a marker at
        // each point.
        d.setDataType(ChartNode.DATA_TYPE_LINE | ChartNode.DATA_TYPE_MARKER);
        d.setLineColor(Color.blue);
        d.setTitle("d");
        c.getChartTitle().setTitle("T");
        c.getLegend().setPaint(true);
        ax.getAxisX().getAxisTitle().setTitle("x");
        ax.getAxisY().getGrid().setPaint(true);
        // More than 200 blue pixels show the blue line and its markers were drawn.
        assertTrue(count(png(c), Color.blue) > 200);
        double[] w = ax.getAxisY().getWindow();
        // The y window autoscales exactly to the data range 1 to 5.
        assertEquals(1.0, w[0]);
        assertEquals(5.0, w[1]);

        // function as an area filled with a gradient; a spline and its derivative
        c = new Chart();
        ax = new AxisXY(c);
        // The function is sampled at 101 even points on 0 to 1, so point 50 is x = 0.5 and y =
        // 0.25.
        Data f = new Data(ax, new ChartFunction() {
            public double f(double x) { return x * x; }
        }, 0, 1);
        assertEquals(101, f.getX().length);
        assertEquals(0.25, f.getY()[50], 1e-12);
        f.setDataType(ChartNode.DATA_TYPE_FILL);
        f.setFillType(ChartNode.FILL_TYPE_GRADIENT);
        f.setGradient(Color.red, Color.red, Color.red, Color.red);
        // The knots lie on y = x*x, so the spline reaches 1 at x = 1, and its first derivative,
        // taken by ChartSpline with order 1, is about 1 at x = 0.5.
        Spline spline = new CsInterpolate(new double[] {0, .25, .5, .75, 1}, new double[] {0, .0625, .25, .5625, 1});
        SplineData sd = new SplineData(ax, spline);
        sd.setLineColor(Color.blue);
        // SplineData samples the spline at 1000 points, and the last one is at x = 1.
        assertEquals(1000, sd.getX().length);
        assertEquals(1.0, sd.getY()[999], 1e-9);
        Data slope = new Data(ax, new ChartSpline(spline, 1), 0, 1);
        assertEquals(1.0, slope.getY()[50], 0.05);
        BufferedImage fim = png(c);
        // The gradient is red at all four corners, so the whole filled area under x*x counts as
        // red.
        assertTrue(count(fim, Color.red) > 1000);
        assertTrue(count(fim, Color.blue) > 100);

        // vertical bars 4, 2, 3 with labels: the first bar is the tallest
        c = new Chart();
        ax = new AxisXY(c);
        Bar bar = new Bar(ax, new double[] {4, 2, 3});
        bar.setBarType(ChartNode.BAR_TYPE_VERTICAL);
        bar.setLabels(new String[] {"a", "b", "c"});
        bar.getBarSet(0, 0).setFillColor(Color.green);
        BufferedImage im = png(c);
        int[] p = new int[2];
        // Bar 0 has height 4, so the point (0, 3.5) lies inside it and is green; bar 1 has height
        // 2 and does not reach 3.5.
        ax.mapUserToDevice(0, 3.5, p);
        assertEquals(Color.green.getRGB(), im.getRGB(p[0], p[1]));
        ax.mapUserToDevice(1, 3.5, p);
        assertNotEquals(Color.green.getRGB(), im.getRGB(p[0], p[1]));

        // stacked and grouped horizontal bars
        c = new Chart();
        ax = new AxisXY(c);
        // The data is two by two sets of three values each, and set 1,1 is coloured cyan to prove
        // it is drawn.
        bar = new Bar(ax, new double[][][] {{{4, 2, 3}, {1, 2, 1}}, {{1, 1, 1}, {2, 2, 2}}});
        bar.setBarType(ChartNode.BAR_TYPE_HORIZONTAL);
        bar.getBarSet(1, 1).setFillColor(Color.cyan);
        assertTrue(count(png(c), Color.cyan) > 500);

        // box plot, high-low-close on a date axis, candlestick, error bars
        c = new Chart();
        // The box plot, the high-low-close chart and the candlestick only have to draw without an
        // exception.
        new BoxPlot(new AxisXY(c), new double[][] {{1, 2, 3, 4, 10}, {2, 3, 3, 4, 5}});
        png(c);
        double[] x = {0, 1, 2}, high = {10, 11, 12}, low = {8, 9, 10}, close = {9, 10, 11}, open = {9.5, 9.5, 10.5};
        c = new Chart();
        ax = new AxisXY(c);
        // GregorianCalendar counts months from 0, so month 1 is February; setDateAxis must install
        // a DateFormat for the x axis labels.
        HighLowClose hlc = new HighLowClose(ax, new GregorianCalendar(2005, 1, 14).getTime(), high, low, close);
        hlc.setDateAxis("dd-MMM");
        png(c);
        assertTrue(ax.getAxisX().getAxisLabel().getTextFormat() instanceof java.text.DateFormat);
        c = new Chart();
        new Candlestick(new AxisXY(c), x, high, low, close, open);
        png(c);
        c = new Chart();
        ErrorBar e = new ErrorBar(new AxisXY(c), x, close, low, high);
        e.setDataType(ErrorBar.DATA_TYPE_ERROR_Y);
        e.setAttribute("MarkerColor", Color.magenta);
        // More than 50 magenta pixels show that the MarkerColor attribute reaches the error bar
        // drawing.
        assertTrue(count(png(c), Color.magenta) > 50);

        // gridded and scattered contours with legends, heatmap, treemap
        double[] g = {0, 1, 2, 3};
        double[][] z = new double[4][4];
        // z = i*i + j*j runs from 0 to 18 over the 4 by 4 grid, which is the range given to the
        // heatmap below.
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) z[i][j] = i * i + j * j;
        c = new Chart();
        new Contour(new AxisXY(c), g, g, z).getContourLegend().setPaint(true);
        png(c);
        c = new Chart();
        // Eight scattered points with z = x*x + y*y, contoured without a grid.
        double[] sx = {0, 1, 2, 3, 0, 3, 1.5, 2}, sy = {0, 0, 1, 3, 3, 1, 2, 2.5}, sz = new double[8];
        for (int i = 0; i < 8; i++) sz[i] = sx[i] * sx[i] + sy[i] * sy[i];
        new Contour(new AxisXY(c), sx, sy, sz).getContourLegend().setPaint(true);
        png(c);
        c = new Chart();
        new Heatmap(new AxisXY(c), 0, 3, 0, 3, 0, 18, z, Colormap.BLUE).getHeatmapLegend().setPaint(true);
        // More than 500 pixels in the colormap's colour at position 1 show that the high end was
        // drawn.
        assertTrue(count(png(c), Colormap.BLUE.color(1)) > 500);
        c = new Chart();
        // Areas 5, 3, 2 and 1 get colour positions from .1 to 1, so one rectangle is filled with
        // the colour at 1.
        Treemap t = new Treemap(new AxisXY(c), new double[] {5, 3, 2, 1}, new double[] {.1, .5, .7, 1}, Colormap.BLUE);
        t.setLabels(new String[] {"a", "b", "c", "d"});
        assertTrue(count(png(c), Colormap.BLUE.color(1)) > 500);

        // pie with an exploded slice and percent labels; polar circle
        c = new Chart();
        Pie pie = new Pie(c, new double[] {1, 2, 3});
        // Slice 0 is moved out by 0.1; slice 2 holds 3 of the total 6, half the pie, and is
        // coloured orange.
        pie.getPieSlice(0).setExplode(.1);
        pie.getPieSlice(2).setFillColor(Color.orange);
        pie.setLabelType(ChartNode.LABEL_TYPE_PERCENT);
        assertTrue(count(png(c), Color.orange) > 5000);
        c = new Chart();
        Polar polar = new Polar(c);
        double[] r = new double[37], theta = new double[37];
        // 37 points at radius 1 and angles from 0 to 2*pi in steps of pi/18 close a full circle.
        for (int i = 0; i < 37; i++) { r[i] = 1; theta[i] = i * Math.PI / 18; }
        new Data(polar, r, theta).setLineColor(Color.red);
        assertTrue(count(png(c), Color.red) > 300);
    }

    @Test
    public void contourCellCrossedOnAllFourEdges() throws Exception {
        // Corners A (0,1) and D (1,0) are above 5, B (1,1) and C (0,0) below: two cuts, and the
        // part below holds B and C but neither A nor D.
        Contour c = new Contour(new AxisXY(new Chart()), new double[] {0, 1}, new double[] {0, 1},
                new double[][] {{0, 10}, {10, 0}}, new double[] {5});
        int lines = 0;
        java.awt.geom.Path2D below = new java.awt.geom.Path2D.Double();
        for (ChartNode n : c.getContourLevel()[0].getChildren()) {
            // Children whose data type is not 4 are counted as lines; the others are traced into
            // one path of closed polygons.
            if (n.getDataType() != 4) {
                lines++;
                continue;
            }
            double[] x = n.getX(), y = n.getY();
            below.moveTo(x[0], y[0]);
            for (int i = 1; i < x.length; i++) below.lineTo(x[i], y[i]);
            below.closePath();
        }
        assertEquals(2, lines);
        // Points near each corner test which side every polygon covers.
        assertTrue(below.contains(0.98, 0.98) && below.contains(0.02, 0.02));
        assertFalse(below.contains(0.02, 0.98) || below.contains(0.98, 0.02));
    }

    @Test
    public void pieWithoutDataTakesItsSlicesFromSetData() throws Exception {
        Chart c = new Chart();
        Pie pie = new Pie(c);
        // setData on a pie built without data returns the new slices, and getPieSlice returns that
        // same array.
        PieSlice[] slices = pie.setData(new double[] {1, 2, 3});
        assertEquals(3, slices.length);
        assertSame(slices, pie.getPieSlice());
        png(c);
        // A second setData with the same number of values keeps the existing slice objects.
        assertEquals(3, pie.setData(new double[] {3, 2, 1}).length);
        assertSame(slices[0], pie.getPieSlice()[0]);
    }

    @Test
    public void logAxisSpansDecades() throws Exception {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        ax.getAxisY().setTransform(1);
        new Data(ax, new double[] {1, 10, 100, 1000});
        png(c);
        int[] p1 = new int[2], p10 = new int[2], p100 = new int[2];
        ax.mapUserToDevice(0, 1, p1);
        ax.mapUserToDevice(0, 10, p10);
        ax.mapUserToDevice(0, 100, p100);
        // Equal pixel steps from 1 to 10 and from 10 to 100, within one pixel, show that transform
        // 1 spaces decades evenly; the window is 1 to 1000.
        assertEquals(p1[1] - p10[1], p10[1] - p100[1], 1);
        assertEquals(1.0, ax.getAxisY().getWindow()[0], 1e-9);
        assertEquals(1000.0, ax.getAxisY().getWindow()[1], 1e-6);
    }

    @Test
    public void dateTransformGivesWeekendsNoWidth() throws Exception {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        double[] x = new double[8];
        // The days are consecutive, so x[3], x[4] and x[7] are the Thursday, the Friday and the
        // following Monday, with the weekend between the last two.
        for (int i = 0; i < 8; i++) x[i] = new GregorianCalendar(2005, 1, 14 + i).getTimeInMillis();
        new Data(ax, x, new double[] {1, 2, 3, 4, 5, 6, 7, 8});
        ax.getAxisX().setCustomTransform(new TransformDate());
        ax.getAxisX().setTransform(2);
        ax.getAxisX().setTextFormat("dd-MMM");
        png(c);
        // Thursday 17 to Friday 18 Feb 2005 spans as much as Friday 18 to Monday 21
        int[] thu = new int[2], fri = new int[2], mon = new int[2];
        ax.mapUserToDevice(x[3], 0, thu);
        ax.mapUserToDevice(x[4], 0, fri);
        ax.mapUserToDevice(x[7], 0, mon);
        assertTrue(fri[0] > thu[0]);
        // With TransformDate as the custom transform and transform 2, the step from Friday to
        // Monday is as wide as the step from Thursday to Friday, within one pixel.
        assertEquals(fri[0] - thu[0], mon[0] - fri[0], 1);
    }

    @Test
    public void dataBelowZeroAutoscaleToAWindowBelowZero() throws Exception {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        new Data(ax, new double[] {-5, -3, -4});
        png(c);
        assertEquals(-5, ax.getAxisY().getWindow()[0], 1e-9);
        // All values are below zero, so the window starts at -5 and its top is not raised above 0.
        assertTrue(ax.getAxisY().getWindow()[1] <= 0, "" + ax.getAxisY().getWindow()[1]);
    }

    @Test
    public void dateTransformInvertsOnWeekdays() throws Exception {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        double[] x = new double[10], v = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // i / 5 * 2 adds two days after every five, which skips the weekend; the ten dates form
        // two runs of Monday to Friday.
        for (int i = 0; i < 10; i++) x[i] = new GregorianCalendar(2008, 1, 11 + i + i / 5 * 2).getTimeInMillis();
        new HighLowClose(ax, x, v, v, v).setDateAxis("dd-MMM");
        ax.getAxisX().setTransform(2);
        // t is set on the axis and drawn once so its mapping is set up before the round trip
        // below, which returns each weekday to within a millisecond.
        TransformDate t = new TransformDate();
        ax.getAxisX().setCustomTransform(t);
        png(c);
        // Monday 11 Feb 2008 to Friday 22 Feb, weekdays only
        for (double d : x) assertEquals(d, t.mapUnitToUser(t.mapUserToUnit(d)), 1e-3);
        GregorianCalendar g = new GregorianCalendar();
        // No tick may fall on a Saturday, since the transform gives weekends no width.
        for (double tick : ax.getAxisX().getTicks()) {
            g.setTimeInMillis((long) tick);
            assertNotEquals(GregorianCalendar.SATURDAY, g.get(GregorianCalendar.DAY_OF_WEEK));
        }
    }

    @Test
    public void hatchFillAndWebSafeColor() throws Exception {
        Chart c = new Chart();
        Bar bar = new Bar(new AxisXY(c), new double[] {4, 2, 3});
        bar.getBarSet(0, 0).setFillType(ChartNode.FILL_TYPE_PAINT);
        // A red crosshatch on white must show plenty of red and almost no gray, so the hatch is
        // drawn in its own colours.
        bar.getBarSet(0, 0).setFillPaint(FillPaint.crosshatch(10, 2, Color.white, Color.red));
        BufferedImage im = png(c);
        assertTrue(count(im, Color.red) > 500);
        assertTrue(count(im, Color.gray) < 50);
        // Web-safe components are multiples of 51, so 100 rounds to 102.
        assertEquals(new Color(102, 102, 102), WebSafeImageFilter.getSafePixel(new Color(100, 100, 100)));
    }

    @Test
    public void webSafeFilteredImageDraws() throws Exception {
        BufferedImage chartImage = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = chartImage.getGraphics();
        g.setColor(new Color(100, 100, 100));
        g.fillRect(0, 0, 40, 30);
        // The filter runs through the AWT image producer chain, and all 1200 pixels of the 40 by
        // 30 gray come out as 102.
        java.awt.Image safe = java.awt.Toolkit.getDefaultToolkit().createImage(
            new java.awt.image.FilteredImageSource(chartImage.getSource(), new WebSafeImageFilter()));
        BufferedImage drawn = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // drawImage returns true only when the image is completely available, so every filtered
        // pixel has been drawn by then.
        assertTrue(drawn.getGraphics().drawImage(safe, 0, 0, null));
        assertEquals(40 * 30, count(drawn, new Color(102, 102, 102)));
    }

    @Test
    public void niceDateTicksBefore1970AndAtAMonthStart() {
        double a = new GregorianCalendar(1960, 0, 5).getTimeInMillis(), b = new GregorianCalendar(1960, 5, 20).getTimeInMillis();
        double[] t = new NiceDate(a, b).getTicks();
        // The range lies before 1970, where milliseconds are negative; the first tick must be at
        // or before the start and less than 31 days before it, and the last tick at or after the
        // end.
        assertTrue(t[0] <= a && a - t[0] < 31 * 86400000.0 && t[t.length - 1] >= b, "" + t[0]);
        double end = new GregorianCalendar(2020, 4, 1).getTimeInMillis();
        t = new NiceDate(new GregorianCalendar(2020, 0, 10).getTimeInMillis(), end).getTicks();
        // An end on the first day of a month becomes the last tick itself.
        assertEquals(end, t[t.length - 1]);
    }

    @Test
    public void dateTransformOfAWindowStartingOnSaturday() {
        Axis1D x = new AxisXY(new Chart()).getAxisX();
        double sat = new GregorianCalendar(2008, 1, 9).getTimeInMillis();
        x.setWindow(sat, sat + 9 * 86400000.0);
        TransformDate t = new TransformDate();
        // setupMapping reads the axis window, so it must follow setWindow; because the window
        // starts on a Saturday, Sunday maps to unit 0.
        t.setupMapping(x);
        assertEquals(0, t.mapUserToUnit(sat + 86400000.0), 1e-12);
    }

    @Test
    public void windowAutoscaleTakesTheWindowJustSet() throws Exception {
        Chart c = new Chart();
        c.setAutoscaleInput(2);
        AxisXY ax = new AxisXY(c);
        ax.getAxisY().setWindow(-3.3, 7.1);
        png(c);
        // With autoscale input 2, the autoscaled window still contains the window set before
        // drawing, -3.3 to 7.1.
        assertTrue(ax.getAxisY().getWindow()[0] <= -3.3 && ax.getAxisY().getWindow()[1] >= 7.1);
    }

    @Test
    public void polarLabelsOutnumberingTheAutoscaledTicks() throws Exception {
        Chart c = new Chart();
        Polar polar = new Polar(c);
        new Data(polar, new double[] {1, 1, 1}, new double[] {0, 1, 2});
        polar.getAxisR().getAxisRLabel().setLabels(new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i"});
        png(c);
        // Nine labels but only three points: autoscaling still picks fewer than nine ticks.
        assertTrue(polar.getAxisR().getTicks().length < 9);
    }

    @Test
    public void boxPlotWhiskerReachesAValueOnTheFence() throws Exception {
        // Q1 2, Q3 6, so the upper fence is 6 + 1.5 * 4 = 12
        BoxPlot b = new BoxPlot(new AxisXY(new Chart()), new double[][] {{1, 2, 3, 4, 5, 6, 12}});
        // 12 lies exactly on the fence and still counts as the upper adjacent value, so the fence
        // itself is included.
        assertEquals(12, b.getStatistics(0).getUpperAdjacentValue());
    }

    /**
     * 20, 80 and 144 are the halves of 8+33, 48+113 and 107+181, with the .5 dropped.
     */
    @Test
    public void colormapBlendsHalfwayBetweenEntries() {
        // 0.9 lies halfway between the first two of the five entries 0x08306b, 0x2171b5, ...
        assertEquals(new Color(20, 80, 144), Colormap.BLUE.color(0.9));
    }
}
