package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;
import com.telvovio.math.RadialBasis;
import com.telvovio.stat.Sort;

import java.awt.Color;

/**
 * Creates a contour plot, which represents three-dimensional data in two dimensions.
 * Contour lines connect values of equal height. Each region
 * together with its corresponding contour line forms a contour level,
 * which has its own color and represents a range of heights.
 *
 * <p>
 * This contour node can be created from gridded data (see
 * the constructor {@link #Contour(AxisXY, double[], double[], double[][])}), which
 * is useful if the z values are measurements at uniformly spaced
 * <em>x</em> and <em>y</em> points. The node can also be created by
 * using an <em>irregular</em> set of <em>(x, y, z)</em> values by
 * fitting a radial-basis surface to the irregular data and evaluating it
 * on a grid (see constructor Contour with the parameters x,y and z).
 * </p>
 * <p>
 * In addition to the contour fill and line, this contour object contains a legend,
 * returned by {@link #getContourLegend()}.
 * </p>
 */
public class Contour extends Data {
    private static final long serialVersionUID = 7520454487510395733L;
    private static final int check = com.telvovio.Messages.check(0);
    /**
     * Sentinel tested by reference in init, so only the constructors without a level argument get
     * computed levels; an empty array from a caller is sorted and used as given.
     */
    private static final double[] MISSING = new double[0];

    /**
     * Create a contour node.
     * @param axisXY The axis on which this contour is plotted.
     * @param x The x values of a uniformly spaced grid.
     * @param y The y values of a uniformly spaced grid.
     * @param z The z values of the uniformly spaced grid at
     *   the (<em>x, y</em>) points.
     * @param level Values at which the contours are drawn.
     * @throws CloneNotSupportedException the clone is not supported.
     */
    public Contour (AxisXY axisXY, double[] x, double[] y, double[][] z,
                    double[] level) throws CloneNotSupportedException {
        super(axisXY);
        init(axisXY, x, y, z, level);
    }

    /**
     * Create a contour plot. Contour lines are drawn at 10 equally spaced values between the
     * minimum and maximum height.
     * @param axisXY The axis on which this contour is plotted.
     * @param x The x values of a uniformly spaced grid.
     * @param y The y values of a uniformly spaced grid.
     * @param z The z values of the uniformly spaced grid at
     * the (<em>x, y</em>) points.
     * @throws CloneNotSupportedException the clone is not supported.
     */
    public Contour (AxisXY axisXY, double[] x, double[] y, double[][] z)
            throws CloneNotSupportedException {
        super(axisXY);
        init(axisXY, x, y, z, MISSING);
    }

    /**
     * Create a contour node from irregular data.
     * @param axisXY The axis on which this contour is plotted.
     * @param x Array of length <em>n</em> containing the <em>x</em> values.
     * @param y Array of length <em>n</em> containing the <em>y</em> values.
     * @param z Array of length <em>n</em> containing the <em>z</em> values.
     * @throws CloneNotSupportedException the clone is not supported.
     */
    public Contour (AxisXY axisXY, double[] x, double[] y, double[] z)
            throws CloneNotSupportedException {
        // Default center count is at least 70, else half the points: 100 points give 70 centers,
        // 400 give 200.
        this(axisXY, x, y, z, MISSING, Math.max(70, x.length / 2));
    }

    /**
     * Create a contour node from irregular data.
     * @param axisXY The axis on which this contour is plotted.
     * @param x Array of length <em>n</em> containing the <em>x</em> values.
     * @param y Array of length <em>n</em> containing the <em>y</em> values.
     * @param z Array of length <em>n</em> containing the <em>z</em> values.
     * @param level Array containing the surface heights where contour fills are drawn.
     * If {@code level} is null or missing, an array of 10 values will be
     * computed by the system.
     * @param numberRadialBasisCenters The number of radial-basis centers to use in estimating the surface.
     * @throws CloneNotSupportedException the clone is not supported.
     */
    public Contour (AxisXY axisXY, double[] x, double[] y, double[] z, double[] level,
                    int numberRadialBasisCenters) throws CloneNotSupportedException {
        super(axisXY);
        // All three coordinate arrays must share one length n.
        if (x.length != y.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[]{
                    "x", new Integer(x.length), "y", new Integer(y.length)});
        }
        if (x.length != z.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[]{
                    "x", new Integer(x.length), "z", new Integer(z.length)});
        }
        // Zero centers passes this check; only negative counts are rejected.
        if (numberRadialBasisCenters < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "NotPositive", new Object[]{
                    "nCenters", new Integer(numberRadialBasisCenters)});
        }
        int n = x.length;
        // Seeding from element 0 throws for empty input before any fitting starts.
        double minX = x[0];
        double maxX = x[0];
        double minY = y[0];
        double maxY = y[0];
        for(int i=0; i<n; i++) {
            minX = Math.min(minX, x[i]);
            maxX = Math.max(maxX, x[i]);
            minY = Math.min(minY, y[i]);
            maxY = Math.max(maxY, y[i]);
        }
        int nx=50;
        int ny=50;
        // The Nice bounds only scale the fit into roughly the unit square; the evaluation grid
        // below still spans the raw minimum to maximum.
        Nice dx=new Nice(minX, maxX);
        dx.setN(nx);
        double x0=dx.getBestA();
        double x1=dx.getBestB();
        Nice dy=new Nice(minY, maxY);
        dy.setN(ny);
        double y0=dy.getBestA();
        double y1=dy.getBestB();
        double xrange = x1 - x0;
        double yrange = y1 - y0;
        // Scaling each axis by its own range keeps one axis from dominating the radial distances.
        double[][] xy = new double[n][2];
        for (int i=0; i<n; i++) {
            xy[i][0] = (x[i] - x0) / xrange;
            xy[i][1] = (y[i] - y0) / yrange;
        }
        RadialBasis rb = new RadialBasis(2, numberRadialBasisCenters);
        rb.update(xy, z);
        double[] xGrid = new double[nx];
        double[] yGrid = new double[ny];
        // Indexed [x][y]: zGrid[i] holds the ny heights along y at xGrid[i], the layout init expects.
        double[][] zGrid= new double[nx][ny];
        for(int i=0; i<nx; i++) {
            // 50 evenly spaced points from min to max inclusive; for x in 0..98 the step is 98/49
            // = 2.
            xGrid[i] = minX + i * (maxX - minX) / (nx - 1);
        }
        for (int i=0; i<ny; i++) {
            yGrid[i] = minY + i * (maxY - minY) / (ny - 1);
        }
        // One buffer of ny points is reused for each x column; each rb.value call returns that
        // column's heights.
        xy = new double[ny][2];
        for (int i=0; i<nx; i++) {
            for (int j=0; j<ny; j++) {
                xy[j][0] = (xGrid[i] - x0) / xrange;
                xy[j][1] = (yGrid[j] - y0) / yrange;
            }
            zGrid[i] = rb.value(xy);
        }
        init(axisXY, xGrid, yGrid, zGrid, level);
    }
    /**
     * Validates the grid and heights, picks sorted contour values and builds the levels, range and
     * legend. Each axis needs at least two points, and z must be x.length by y.length.
     */
    private void init(AxisXY axisXY, double[] x, double[] y, double[][] z, double[] level)
            throws CloneNotSupportedException {
        Matrix.checkMatrix(z);
        if (x.length < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "TooFewPoints", new Object[]{
                    "xGrid", new Integer(x.length), new Integer(2)});
        }
        if (y.length < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "TooFewPoints", new Object[]{
                    "yGrid", new Integer(y.length), new Integer(2)});
        }
        if (x.length != z.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[]{
                    "xGrid", new Integer(x.length), "zData", new Integer(z.length)});
        }
        if (y.length != z[0].length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[]{
                    "yGrid", new Integer(y.length), "zData[0]", new Integer(z[0].length)});
        }
        double[] contourLevel;
        // Ten levels spread evenly over the rounded z bounds; bounds 0 and 9 give 0, 1, ..., 9.
        if (level == null || level == MISSING) {
          contourLevel = new double[10];
          double min = z[0][0];
          double max = z[0][0];
          for (int i=0; i<z.length; i++) {
              for (int j=0; j<z[i].length; j++) {
                  min = Math.min(min, z[i][j]);
                  max = Math.max(max, z[i][j]);
              }
          }
          Nice dz = new Nice(min, max);
          dz.setN(contourLevel.length);
          min = dz.getBestA();
          max = dz.getBestB();
          for (int i=0; i<contourLevel.length; i++) {
              contourLevel[i] = min + i * (max - min) / (contourLevel.length - 1);
          }

        }
        else {
          // Cloned so sorting leaves the caller's array untouched; ContourGridded relies on
          // ascending values when it treats band k as lying between values k-1 and k.
          contourLevel = level.clone() ;
          Sort.ascending(contourLevel);
        }
        // The constructor stores its levels on this node under "ContourLevel", so the instance is
        // not kept.
        new ContourGridded(this, x, y, z, contourLevel);
        // Uses the first and last grid values, so grids are expected in ascending order.
        setAttribute("Range#", new double[] {x[0], x[x.length - 1],
                                             y[0], y[y.length - 1]});
        // The axis's parent must be a Chart or the cast fails.
        setAttribute("ContourLegend", new Legend((Chart) axisXY.getParent()));
    }

    @Override
    public void paint (Draw draw) {
      if (!getPaint()) {
        return;
      }
      ContourLevel[] level = getContourLevel();
      if (level == null) {
        return;
      }
      // All fills are drawn before any line, so a later fill cannot cover an earlier contour line.
      for (int i=0; i<level.length; i++) {
        level[i].paintFill(draw);
      }
      for (int i=0; i<level.length; i++) {
        level[i].paintLine(draw);
      }
      // Legend entries are added only while "DrawingLegend#" is unset.
      if (getAttribute("DrawingLegend#") == null) {
          Chart chart = getChart();
          for(int i=0; i<level.length; i++) {
              chart.addLegendItem(4, level[i]);
          }
      }
    }

    @Override
    public void dataRange (double[] range) {
      // range holds xmin, xmax, ymin, ymax and is adjusted in place; nothing changes until init
      // has stored "Range#".
      double[] r = (double[])getAttribute("Range#");
      if (r == null) {
        return;
      }
      range[0] = Math.min(range[0], r[0]);
      if (r[1] < 0) {
        range[1] = r[1];
      }
      else {
        range[1] = Math.max(range[1], r[1]);
      }
      range[2] = Math.min(range[2], r[2]);
      if (r[3] < 0) {
        range[3] = r[3];
      }
      else {
        range[3] = Math.max(range[3], r[3]);
      }
    }

    /**
     * Returns the description of the contour levels at which contour fills
     * will be drawn.
     */
    public ContourLevel[] getContourLevel () {
        return (ContourLevel[])getAttribute("ContourLevel");
    }

    /**
     * Returns the legend for the contour.
     */
    public Legend getContourLegend() {
        return (Legend)getAttribute("ContourLegend");
    }

    /**
     * Returns the {@code i}-th contour level.
     * @param i the contour level index number.
     * @return ContourLevel with the {@code i}-th contour level.
     */
    public ContourLevel getContourLevel(int i) {
        // Valid indices run from 0 to the number of contour values, since there is one more band
        // than there are values.
        return getContourLevel()[i];
    }

    /**
     * Color key placed in a viewport at the right of the chart; it is created hidden with its axes
     * off, so it appears only after setPaint(true).
     */
    public class Legend extends AxisXY {
        private static final long serialVersionUID = 7025394769903697880L;

        private Legend(Chart chart) {
            super(chart);
            setFillType(0);
            setFillOutlineType(1);
            setFillOutlineColor(Color.lightGray);
            setViewport(0.83, 0.98, 0.10, 0.60);
            setPaint(false);
            getAxisX().setPaint(false);
            getAxisY().setPaint(false);
            setAutoscaleInput(0);
        }

        @Override
        public void paint(Draw draw) {
            if (!getPaint()) {
                return;
            }
            ContourLevel[] level = Contour.this.getContourLevel();
            if (level == null) {
                return;
            }
            // The first pass finds the tallest title; with no titles delta is 0 and the box and
            // swatches collapse to nothing.
            int size = 0;
            for(int i=0; i<level.length; i++) {
                draw.setNode(level[i]);
                if (level[i].getTitle()!=null) {
                    draw.startText();
                    Text text = new Text(level[i].getTitle().getString());
                    text.setDefaultAlignment(17);
                    size = Math.max(size, draw.getSize(text).height);
                }
            }
            // Each row is 1.5 title heights: a 12-pixel title gives 18.
            int delta = (int)(1.5f * size);
            int[] lowerLeft = new int[2];
            int[] upperRight = new int[2];
            mapUserToDevice(0.0, 0.0, lowerLeft);
            mapUserToDevice(1.0, 1.0, upperRight);
            draw.setNode(this);
            draw.startFill();
            int dx = upperRight[0] - lowerLeft[0];
            // One row per level plus one, extending downward from the top of the viewport.
            int dy = (level.length + 1) * delta;
            draw.fillRectangle(lowerLeft[0], upperRight[1], dx, dy);
            draw.endFill();
            int textX = lowerLeft[0] + 5;
            int textY = upperRight[1] + delta / 2;
            for (int i=0; i<level.length; i++) {
                draw.setNode(level[i]);
                if (level[i].getTitle()!=null) {
                    draw.startText();
                    Text label = new Text(level[i].getTitle().getString());
                    label.setDefaultAlignment(17);
                    draw.drawText(label, (int)(textX+1.5f*delta), textY+delta/2);
                    draw.endText();
                }
                // The swatch is drawn without an outline, then the level's own outline setting is
                // restored.
                int fillOutline = level[i].getFillOutlineType();
                level[i].setFillOutlineType(0);
                draw.startFill();
                draw.fillRectangle(textX, textY, delta, delta);
                draw.endFill();
                level[i].setFillOutlineType(fillOutline);
                // Separator under every entry except the last.
                if (i<level.length-1) {
                    draw.startLine();
                    draw.drawLine(textX + 2, textY + delta, (int)(textX + 1.3f * delta), textY + delta);
                    draw.endLine();
                }
                textY += delta;
            }
        }
    }

}
