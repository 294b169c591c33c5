/*
 * Turns contour geometry into child chart nodes of this level: segments are chained into DataLine
 * polylines and polygons are merged into DataFill areas. Both add methods first call scale(),
 * which records the x and y extent of the first data set; near() divides by that extent when it
 * tests whether two points coincide. mergeLines grows paths by matching segment endpoints, and
 * mergeFills splices polygons that share an edge. paint itself draws nothing; paintLine and
 * paintFill each paint one kind of child, so a caller can draw every fill before any line.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.util.LinkedList;
import java.util.ListIterator;

public class ContourLevel extends ChartNode {
   private static final long serialVersionUID = 1099394230464696597L;

   private static final int check = Messages.check(0);

   // Extent of the data in x and y, used to normalize distances in near().
   private transient double[] scale;

   public ContourLevel(Data parent) {
      super(parent);
   }

   /**
    * Each entry is read as a two-point segment of {x, y} pairs; consumed entries are set to null,
    * so the caller's array is emptied.
    */
   public void addContourLine(final double[][][] data) {
      scale(data);
      mergeLines(data);
   }

   /**
    * Each entry is a polygon of {x, y} points, and null entries are skipped; the merged polygons
    * become DataFill children.
    */
   public void addContourFill(final double[][][] data) {
      scale(data);
      mergeFills(data);
   }

   /**
    * Example: points with x from 2 to 5 and y from -1 to 3 give scale {3, 4}; empty data leaves
    * the extents at their start values, so each difference is negative infinity.
    */
   private void scale(final double[][][] data) {

      // Do scale once only.
      if (scale != null) return;
      scale = new double[2];

      double xMin = Double.MAX_VALUE;
      double yMin = Double.MAX_VALUE;
      double xMax = -Double.MAX_VALUE;
      double yMax = -Double.MAX_VALUE;

      for (int index1=0; index1<data.length; index1++) {
         for (int index2=0; index2<data[index1].length; index2++) {
            xMin = Math.min(xMin, data[index1][index2][0]);
            yMin = Math.min(yMin, data[index1][index2][1]);
            xMax = Math.max(xMax, data[index1][index2][0]);
            yMax = Math.max(yMax, data[index1][index2][1]);
         }
      }

      scale[0] = xMax - xMin;
      scale[1] = yMax - yMin;
   }

   /**
    * Takes the first unused segment as a new path, grows it at either end until nothing else
    * touches it, and emits it as a DataLine; this repeats until every entry is null.
    */
   private void mergeLines(final double[][][] data) {
      final int nLines = data.length;
      int nDataLines = 0;
      LinkedList path;
      int index;
      int index1;
      int index2;

      for(;;) {

         // Get the first eligible line.
         path = new LinkedList();
         double[] begin = (double[])null;
         double[] end = (double[])null;
         for (index=0; index<nLines; index++) {
            if (data[index] == null) continue;
            begin = data[index][0];
            end = data[index][data[index].length - 1];
            path.add(begin);
            path.add(end);
            data[index] = (double[][])null;
            break;
         }
         // An empty path means no segment was left to seed one.
         if (path.size() == 0) break;

         // Run through the rest of the lines looking for pieces
         // to connect.
         for (;;) {
            // Each pass attaches at most one segment, testing its endpoints against begin before
            // end. Example: path (0,0)-(1,0) and segment (1,0)-(1,1): neither point is near begin,
            // point 0 is near end, so (1,1) is appended.
            boolean found = false;
            for (index=0; index<nLines; index++) {
               if (data[index] == null) continue;
               for (index1=0; index1<data[index].length; index1++) {
                  if (near(data[index][index1],begin)) {
                     // 1 - index1 takes the segment's other endpoint, so matching point 0 extends
                     // the path with point 1.
                     begin = data[index][1 - index1];
                     path.addFirst(begin);
                     data[index] = (double[][])null;
                     found = true;
                     break;
                  }
               }
               if (found) break;
               for (index1=0; index1<data[index].length; index1++) {
                  if (near(data[index][index1],end)) {
                     end = data[index][1 - index1];
                     path.addLast(end);
                     data[index] = (double[][])null;
                     found = true;
                     break;
                  }
               }
               if (found) break;
            }
            // A pass that found nothing means the path is complete; its points are copied in order
            // into x and y arrays.
            if (!found) {
               int size = path.size();
               double[] x = new double[size];
               double[] y = new double[size];
               index2 = -1;
               ListIterator iterator = path.listIterator(0);
               while (iterator.hasNext()) {
                  index2++;
                  double[] point = (double[])iterator.next();
                  x[index2] = point[0];
                  y[index2] = point[1];
               }
               new DataLine(this,x,y);
               nDataLines++;
               break;
            }
         }
      }
   }

   /**
    * Expects closed polygons whose last point repeats the first, hence the modulo a.length - 1. It
    * looks for an edge of b that a traverses in the opposite direction and replaces that edge in b
    * with a's remaining vertices. Example: b = [P0,P1,P2,P0] and a = [P2,P1,Q,P2] match at index1
    * 1, index2 2, giving c = [P0,P1,Q,P2,P0] with 4 + 4 - 3 = 5 points.
    */
   private void mergePolygon(LinkedList polygons, double[][] a) {
      if (a == null) return;

      ListIterator iterator = polygons.listIterator();
      double[][] b;
      int count;
      int index1;
      int index2;

      // Search for an existing polygon with an edge
      // that matches an edge in array a.
      while (iterator.hasNext()) {
         b = (double[][])iterator.next();
         for (index1=1; index1<a.length; index1++) {
            for (index2=1; index2<b.length; index2++) {
               if (near(b[index2-1],a[index1]) && near(b[index2],a[index1-1])) {
                  count = b.length + a.length - 3;
                  double[][] c = new double[count][];
                  count = 0;
                  for (int index=0; index<index2; index++) c[count++] = b[index];
                  int mark = index1++;
                  for (;;) {
                     int index = index1 % (a.length - 1);
                     c[count++] = a[index];
                     if (index == mark - 1) break;
                     index1++;
                  }
                  for (int index=index2+1;  index<b.length; index++) c[count++] = b[index];
                  if (c.length != count ) {
                     System.out.println("nV="+c.length+"   m="+count);
                  }

                  // Replaces b in place and stops, so a merges with at most one polygon per call.
                  iterator.set(c);
                  return;
               }
            }
         }
      }

      // Didn't find a match. Add this polygon to the list.
      if (a.length > 0) iterator.add(a);
   }

   /**
    * Polygons are merged in input order, then each polygon left in the list becomes one DataFill.
    */
   private void mergeFills(final double[][][] data) {
      LinkedList fills = new LinkedList();

      // Make a list of all filled zones. Merge any neighbors that share
      // edges that have identical coordinates.
      for (int i1=0; i1<data.length; i1++) {
         if (data[i1] == null) continue;
         mergePolygon(fills,data[i1]);
      }

      // Make data fills.
      ListIterator iterator = fills.listIterator();
      while (iterator.hasNext()) {
         double[][] tmp = (double[][])iterator.next();
         if (tmp == null) continue;
         int length = tmp.length;
         double[] x = new double[length];
         double[] y = new double[length];
         for (int i=0; i<length; i++) {
            x[i] = tmp[i][0];
            y[i] = tmp[i][1];
         }
         new DataFill(this,x,y);
      }
   }

   /**
    * Draws nothing for the level itself; its geometry is drawn through paintLine and paintFill.
    */
   @Override
   public void paint(Draw draw) { }

   /**
    * Draws nothing when this level's paint flag is off; otherwise it paints only the DataLine
    * children.
    */
   public void paintLine(Draw draw) {
      if (getPaint() == false) return;
      ChartNode[] children = getChildren();
      for (int i=0; i<children.length; i++) {
         if (children[i] instanceof ContourLevel.DataLine) {
            children[i].paint(draw);
         }
      }
   }

   /**
    * Same as paintLine but for DataFill children only.
    */
   public void paintFill(Draw draw) {
      if (getPaint() == false) return;
      ChartNode[] children = getChildren();
      for (int i=0; i<children.length; i++) {
         if (children[i] instanceof ContourLevel.DataFill) {
            children[i].paint(draw);
         }
      }
   }

   /**
    * Sums the x and y differences, each divided by the data extent, and treats the points as equal
    * below 1e-12. With scale {10, 4}, an x difference of 1e-12 gives 1e-13 and matches. scale must
    * already be set.
    */
   private boolean near(double[] p, double[] q
) {
      return Math.abs(p[0] - q[0])/scale[0] +
             Math.abs(p[1] - q[1])/scale[1] < 1.e-12;
   }

   /**
    * Data type 4 sets only the bit that Data.paint tests for its fill branch.
    */
   private class DataFill extends Data {
      private static final long serialVersionUID = -8509197246024646378L;

      private DataFill(ChartNode parent, double[] x, double[] y) {
         super(parent,x,y);
         setDataType(4);
         setFillOutlineType(0);
         setTitle("");
      }
   }

   /**
    * Data type 1 sets only the continuous-line bit in Data.paint.
    */
   private class DataLine extends Data {
      private static final long serialVersionUID = 7864451495873169688L;

      private DataLine(ChartNode parent, double[] x, double[] y) {
         super(parent,x,y);
         setDataType(1);
         setTitle("");
      }
   }
}
