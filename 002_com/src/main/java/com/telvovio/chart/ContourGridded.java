/*
 * Builds the filled bands and contour lines of a Contour from heights on a rectangular grid, one
 * ContourLevel per band. Band k holds heights at or above cLevel[k-1] and below cLevel[k]; band 0
 * has no lower bound and the last band has no upper bound. The constructor runs fillRectangles for
 * each band from lowest to highest. For every grid cell, fillRectangles asks fillRectangle for the
 * part lying below the band's upper value, then cuts out the part below the lower value with
 * subtractArea. The marked array is shared by all bands, so a cell marked while one band is built
 * is skipped by every later band.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.text.Format;
import java.util.ArrayList;

public class ContourGridded {
    private static final long serialVersionUID = -4577277597260607250L;
    private static final int check = Messages.check(0);

    private Contour contour;
    /**
     * One entry per band, cLevel.length + 1 in all.
     */
    private ContourLevel[] level;
    private double[] cLevel;
    /**
     * Set once a band has taken the whole of a cell's remaining area; fillRectangles skips such
     * cells for all later bands.
     */
    private boolean[][] marked;
    private double[] xGrid;
    private double[] yGrid;
    /**
     * Indexed [x][y] to match xGrid and yGrid; cell (i, j) spans xGrid[i..i+1] by yGrid[j..j+1].
     */
    private double[][] height;
    // Corner offsets of a grid cell: A top-left, B top-right, C bottom-left, D bottom-right.
    private final static int[] ptA = {0, 1};
    private final static int[] ptB = {1, 1};
    private final static int[] ptC = {0, 0};
    private final static int[] ptD = {1, 0};

    public ContourGridded(Contour contour, double[] xGrid, double[] yGrid,
                   double[][] height, double[] cLevel) {
        this.contour = contour;
        this.xGrid = xGrid;
        this.yGrid = yGrid;
        this.height = height;
        this.cLevel = cLevel;
        int nx = xGrid.length;
        int ny = yGrid.length;
        double[] r = new double[] {Math.abs(xGrid[nx - 1] - xGrid[0]),
                                   Math.abs(yGrid[ny - 1] - yGrid[0])};
        marked = new boolean[nx][ny];
        level = new ContourLevel[cLevel.length + 1];
        // Attached to the contour before any band is built, so the contour holds the same array
        // that the loop fills in.
        contour.setAttribute("ContourLevel", level);
        for (int i=0; i<level.length; i++) {
            level[i] = fillRectangles(i);
            // The last band lies above the top value and has no value to show, so it gets no
            // title.
            if (i < cLevel.length) {
                Format format = level[i].getTextFormat();
                level[i].setTitle(format.format(new Double(cLevel[i])));
            }
            // Gray rises with the band index. With 10 values there are 11 bands, so c = 255 * (i +
            // 1) / 14 in integer division, from 18 for band 0 to 200 for band 10. Fills are half
            // transparent.
            int c = 255 * i + 255;
            c /= (level.length + 3);
            level[i].setFillColor(new Color(c, c, c, 128));
            level[i].setLineColor(new Color(c, c, c));
            level[i].setLineWidth(2);
        }
    }

    private ContourLevel fillRectangles(int index) {
        int nx = xGrid.length;
        int ny = yGrid.length;
        ArrayList line = new ArrayList();
        ArrayList fill = new ArrayList();
        for (int i=0; i<nx - 1; i++) {
            for (int j=0; j<ny - 1; j++) {
                // Cells marked while a lower band was built are already finished.
                if (!marked[i][j]) {
                    double[][] xy = fillRectangle(index, false, i, j);
                    if (xy != null) {
                        // Checked again because fillRectangle marks the cell when it returns the
                        // whole cell, or the rest of it above the lower value. Such a polygon is
                        // already exactly the band's part, so it gets no line and no cutting.
                        if (!marked[i][j]) {
                            // The last band's upper value is Double.MAX_VALUE rather than a
                            // contour value, so it draws no line.
                            if (index < cLevel.length) {
                                // The first two points of a crossed cell's polygon are its two
                                // edge intersections, which form the segment; a cell crossed on
                                // all four edges, whose polygon has more than six points, has a
                                // second segment from its middle point on.
                                line.add(new double[][] {
                                    new double[] {xy[0][0], xy[0][1]},
                                    new double[] {xy[1][0], xy[1][1]}});
                                if (xy.length > 6) {
                                    line.add(new double[][] {xy[xy.length / 2],
                                                             xy[xy.length / 2 + 1]});
                                }
                            }
                            // The polygon covers everything below this band's upper value; cutting
                            // out the part below the previous value leaves only the band. Band 0
                            // has nothing below it to cut.
                            if (index > 0) {
                                double[][] xy2 =
                                        fillRectangle(index - 1, false, i, j);
                                if (xy2 != null) {
                                    xy = subtractArea(xy, xy2);
                                    // A lower polygon crossed on all four edges has two segments,
                                    // so its second one, from the middle point on, is cut out as
                                    // well.
                                    if (xy2.length > 6) {
                                        xy = subtractArea(xy, new double[][] {
                                            xy2[xy2.length / 2], xy2[xy2.length / 2 + 1]});
                                    }
                                }
                            }
                        }
                        fill.add(xy);
                    }
                }
            }
        }
        // A band that no cell reaches gets empty fill and line arrays.
        ContourLevel lvl = new ContourLevel(contour);
        lvl.addContourFill((double[][][])fill.toArray(new double[0][0][0]));
        lvl.addContourLine((double[][][])line.toArray(new double[0][0][0]));
        return lvl;
    }

    /**
     * Returns the closed polygon of cell (i, j) lying below the value of index k, or with invert
     * the part at or above it. Past the last index the value is Double.MAX_VALUE. Returns null
     * when all four corners are at or above the value. A crossed cell's polygon starts with its
     * two crossing points.
     */
    private double[][] fillRectangle(int k, boolean invert, int i, int j) {
        double[][] xy = null;
        double level = k < cLevel.length ?
                cLevel[k] : Double.MAX_VALUE;
        // ab tests corner A (i, j+1), cd corner B (i+1, j+1), a corner C (i, j) and b corner D
        // (i+1, j); each is true when the corner is at or above the value.
        boolean ab = height[i][j + 1] >= level;
        boolean cd = height[i + 1][j + 1] >= level;
        boolean a = height[i][j] >= level;
        boolean b = height[i + 1][j] >= level;
        if (ab && cd && a && b) {
            return null;
        }
        // Every corner is below the value. The whole cell belongs to the band only if k is 0 or
        // all corners are also at or above the previous value, and the cell is then marked.
        if (!ab && !cd && !a && !b &&
            (k == 0 ||
             (height[i][j + 1] >= cLevel[k - 1] &&
              height[i + 1][j + 1] >= cLevel[k - 1] &&
              height[i][j] >= cLevel[k - 1] &&
              height[i + 1][j] >= cLevel[k - 1]))) {
            xy = new double[][] {
                new double[] {xGrid[i], yGrid[j]},
                new double[] {xGrid[i], yGrid[j + 1]},
                new double[] {xGrid[i + 1], yGrid[j + 1]},
                new double[] {xGrid[i + 1], yGrid[j]},
                new double[] {xGrid[i], yGrid[j]}};
            marked[i][j] = true;
        }
        else {
            // Each flag is true when an edge's two ends fall on opposite sides of the value: top
            // A-B, right B-D, bottom C-D and left A-C. test counts the crossed edges.
            boolean aOrB = ab ^ cd;
            boolean bOrD = cd ^ b;
            boolean aOrC = a ^ b;
            boolean aOrAB = ab ^ a;
            int test = 0;
            if (aOrB) {
                test += 1;
            }
            if (bOrD) {
                test += 1;
            }
            if (aOrC) {
                test += 1;
            }
            if (aOrAB) {
                test += 1;
            }
            if (test == 3) {
                return fillRectangle(k - 1, true, i, j);
            }
            // Two crossings either cut off one corner or split the cell across opposite edges.
            // Four crossings put A and D on one side and B and C on the other.
            if (test == 2 || test == 4) {
                double[] xyA = new double[] {xGrid[i + ptA[0]],
                                             yGrid[j + ptA[1]]};
                double[] xyB = new double[] {xGrid[i + ptB[0]],
                                             yGrid[j + ptB[1]]};
                double[] xyC = new double[] {xGrid[i + ptC[0]],
                                             yGrid[j + ptC[1]]};
                double[] xyD = new double[] {xGrid[i + ptD[0]],
                                             yGrid[j + ptD[1]]};
                if (test == 4) {
                    // A and D lie on one side and B and C on the other. Each corner below the
                    // value is cut off on its own, and the part at or above it joins the other two
                    // corners through the middle. The first cut is at points 0 and 1, the second
                    // from the middle point on; two corners apart are joined by going from one to
                    // the other and back along the same line.
                    double[][] tr = intersect(i, j, ptA, ptB, ptB, ptD, level);
                    double[][] bl = intersect(i, j, ptC, ptD, ptA, ptC, level);
                    if (!cd && !invert) {
                        xy = new double[][] {tr[1], tr[0], xyB, tr[1], bl[1], bl[0], xyC, bl[1],
                                             tr[1]};
                    }
                    else if (!cd) {
                        xy = new double[][] {tr[0], tr[1], xyD, bl[0], bl[1], xyA, tr[0]};
                    }
                    else if (!invert) {
                        xy = new double[][] {tr[0], bl[1], xyA, tr[0], bl[0], tr[1], xyD, bl[0],
                                             tr[0]};
                    }
                    else {
                        xy = new double[][] {bl[1], tr[0], xyB, tr[1], bl[0], xyC, bl[1]};
                    }
                }
                else if (aOrB && bOrD) {
                    int[] point1 = ptA;
                    int[] point2 = ptB;
                    int[] point3 = ptB;
                    int[] point4 = ptD;
                    double[][] intersect = intersect(i, j, point1, point2,
                        point3, point4, level);
                    if (cd ^ invert) {
                        xy = fill(intersect[0], intersect[1], xyD, xyC, xyA);
                    }
                    else {
                        xy = fill(intersect[1], intersect[0], xyB);
                    }
                }
                else if (aOrB && aOrC) {
                    double[][] intersect = intersect(i, j, ptA, ptB, ptC,
                        ptD, level);
                    if (ab ^ invert) {
                        xy = fill(intersect[1], intersect[0], xyB, xyD);
                    }
                    else {
                        xy = fill(intersect[0], intersect[1], xyC, xyA);
                    }
                }
                else if (aOrB && aOrAB) {
                    double[][] intersect = intersect(i, j, ptA, ptB, ptA, ptC,
                        level);
                    if (ab ^ invert) {
                        xy = fill(intersect[1], intersect[0], xyB, xyD, xyC);
                    }
                    else {
                        xy = fill(intersect[0], intersect[1], xyA);
                    }
                }
                else if (bOrD && aOrC) {
                    double[][] intersect = intersect(i, j, ptB, ptD, ptC, ptD, level);
                    if (b ^ invert) {
                        xy = fill(intersect[0], intersect[1], xyC, xyA, xyB);
                    }
                    else {
                        xy = fill(intersect[1], intersect[0], xyD);
                    }
                }
                else if (bOrD && aOrAB) {
                    double[][] intersect = intersect(i, j, ptB, ptD, ptA, ptC, level);
                    if (ab ^ invert) {
                        xy = fill(intersect[1], intersect[0], xyD, xyC);
                    }
                    else {
                        xy = fill(intersect[0], intersect[1], xyA, xyB);
                    }
                }
                else if (aOrC && aOrAB) {
                    double[][] intersect = intersect(i, j, ptC, ptD, ptA, ptC, level);
                    if (a ^ invert) {
                        xy = fill(intersect[0], intersect[1], xyA, xyB, xyD);
                    }
                    else {
                        xy = fill(intersect[1], intersect[0], xyC);
                    }
                }
            }
            else if (test == 0) {
                if (k > 0) {
                    xy = fillRectangle(k - 1, true, i, j);
                }
                marked[i][j] = true;
            }
        }
        return xy;
    }
    /**
     * Each overload closes the polygon by repeating its first point at the end, so three points
     * give four entries.
     */
    private double[][] fill(double[] a, double[] b, double[] c) {
        double[][] fill = new double[4][];
        fill[0] = a;
        fill[1] = b;
        fill[2] = c;
        fill[3] = a;
        return fill;
    }
    private double[][] fill(double[] a, double[] b, double[] c, double[] d) {
        double[][] fill = new double[5][];
        fill[0] = a;
        fill[1] = b;
        fill[2] = c;
        fill[3] = d;
        fill[4] = a;
        return fill;
    }

    private double[][] fill(double[] a, double[] b, double[] c, double[] d,
                            double[] e) {
        double[][] fill = new double[6][];
        fill[0] = a;
        fill[1] = b;
        fill[2] = c;
        fill[3] = d;
        fill[4] = e;
        fill[5] = a;
        return fill;
    }

    /**
     * Returns where the value crosses edge point1-point2 and edge point3-point4 of cell (i, j), by
     * linear interpolation along each edge. s is the share of point1: heights 3 at point1 and 1 at
     * point2 with value 2 give s = 0.5, the midpoint. Callers pass only edges whose ends lie on
     * opposite sides of the value, so the two heights differ.
     */
    private double[][] intersect(int i, int j, int[] point1, int[] point2,
                          int[] point3, int[] point4, double level) {
        int pt1x = i + point1[0];
        int pt1y = j + point1[1];
        int pt2x = i + point2[0];
        int pt2y = j + point2[1];
        int pt3x = i + point3[0];
        int pt3y = j + point3[1];
        int pt4x = i + point4[0];
        int pt4y = j + point4[1];
        double s = (
            level - height[pt2x][pt2y]) / (height[pt1x][pt1y] - height[pt2x][pt2y]);
        double t = (
            level - height[pt4x][pt4y]) /	(height[pt3x][pt3y] - height[pt4x][pt4y]);
        // Clamping keeps each point on its edge.
        s = Math.max(Math.min(s, 1), 0);
        t = Math.max(Math.min(t, 1), 0);
        // A coordinate shared by both ends is copied from the grid instead of being interpolated,
        // so it equals the grid value exactly. subtractArea finds edges by that exact equality.
        double[][] xy =
            new double[][] {
                new double[] {
                    pt1x == pt2x ? xGrid[pt1x] :
                    s * xGrid[pt1x] + (1 - s) * xGrid[pt2x],
                    pt1y == pt2y ? yGrid[pt1y] :
                    s * yGrid[pt1y] + (1 - s) * yGrid[pt2y]},
                new double[] {
                    pt3x == pt4x ? xGrid[pt3x] :
                    t * xGrid[pt3x] + (1 - t) * xGrid[pt4x],
                    pt3y == pt4y ? yGrid[pt3y] :
                    t * yGrid[pt3y] + (1 - t) * yGrid[pt4y]}};
        return xy;
    }

    /**
     * Cuts region b, whose first two points are its crossing segment, out of polygon a, which
     * starts with its own segment. It keeps a's boundary up to the first vertical or horizontal
     * edge that b's segment touches, then inserts b's two points, starting with the one on that
     * edge. Next it skips a's points until the edge that holds the last inserted point, and copies
     * the rest of a.
     */
    private double[][] subtractArea(double[][] a, double[][] b) {
        // Room for every point of both polygons plus slack; the result is trimmed to l points at
        // the end.
        double[][] xy = new double[a.length + b.length + 10][2];
        int k = 0;
        int l = 0;
        xy[l++] = a[k++];
        xy[l++] = a[k++];
        // The last point of a repeats its first, so the scans stop before it.
        int nb = a.length - 1;
        for (; k<nb; k++) {
            if (a[k][0] == a[k - 1][0] && b[1][0] == a[k][0]) {
                xy[l++] = b[1];
                xy[l++] = b[0];
                break;
            }
            if (a[k][1] == a[k - 1][1] && b[1][1] == a[k][1]) {
                xy[l++] = b[1];
                xy[l++] = b[0];
                break;
            }
            if (a[k][0] == a[k - 1][0] && b[0][0] == a[k][0]) {
                xy[l++] = b[0];
                xy[l++] = b[1];
                break;
            }
            if (a[k][1] == a[k - 1][1] && b[0][1] == a[k][1]) {
                xy[l++] = b[0];
                xy[l++] = b[1];
                break;
            }
            xy[l++] = a[k];
        }
        if (k == a.length) {
            System.out.println("no intersection n="+l);
        }
        for (; k<nb; k++) {
            if (a[k][0] == a[k - 1][0] && xy[l - 1][0] == a[k][0]) {
                break;
            }
            if (a[k][1] == a[k - 1][1] && xy[l - 1][1] == a[k][1]) {
                break;
            }
        }
        // Copies the rest of a, ending with its closing point.
        for (; k<a.length; k++) {
            xy[l++] = a[k];
        }
        // The result gets new coordinate arrays rather than sharing the input points.
        double[][] area = new double[l][2];
        for (int i=0; i<l; i++) {
            area[i][0] = xy[i][0];
            area[i][1] = xy[i][1];
        }
        return area;
    }

}
