/*
 * Holds the x and y arrays of a chart series and paints them through a Draw in a single pass.
 * Points are first mapped to device coordinates; then bits of the data type select a fill against
 * a reference value, connecting lines, an image at each point and markers, after which labels and
 * a legend entry are added. A NaN in either coordinate marks a point as skipped in every drawing
 * step. dataRange widens a caller's range array to cover the series.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Image;

public class Data extends ChartNode {
   private static final long serialVersionUID = 6856021948718913572L;

   private static final int check = Messages.check(0);

   /**
    * Stored as a point's device x to mark a NaN point; a mapped x equal to this value would also
    * count as skipped.
    */
   private static final int FLAG_SKIP = Integer.MIN_VALUE;

   public Data(ChartNode parent) {
      super(parent);
   }

   /**
    * x holds the indices 0 to n-1, so y is plotted against its position.
    */
   public Data(ChartNode parent, double[] y) {
      this(parent);
      double[] x = new double[y.length];
      for (int i=0; i<x.length; i++) x[i] = i;
      setX(x);
      setY(y);
   }

   /**
    * Samples 101 evenly spaced x values from x1 to x2 inclusive; for example, 0 to 1 gives a step
    * of 0.01.
    */
   public Data(ChartNode parent, ChartFunction function,
               double x1, double x2) {
      this(parent);
      int length = 101;
      double[] x = new double[length];
      double[] y = new double[length];
      double dx = (x2 - x1)/(length - 1);
      for (int i=0; i<length; i++) {
         x[i] = x1 + i*dx;
         y[i] = function.f(x[i]);
      }
      setX(x);
      setY(y);
   }

   public Data(ChartNode parent, double[] x, double[] y) {
      this(parent);
      // Mismatched lengths are rejected through Messages before either array is stored.
      if (x.length != y.length) {
         Messages.throwIllegalArgumentException("com.telvovio.chart", "Length",
            new Object[] {"x",
                          new Integer(x.length),
                          "y",
                          new Integer(y.length)});
      }
      setX(x);
      setY(y);
   }

   @Override
   public void paint(Draw draw) {
      // Set before the paint-flag check, so draw is given this node even when nothing is drawn.
      draw.setNode(this);
      if (getPaint() == false) return;
      double[] x = getX();
      double[] y = getY();
      if ((x == null) || (y == null)) return;

      int dataType = getDataType();
      int length = x.length;
      int[][] dP = new int[length][2];
      Axis axis = getAxis();

      // Map data to device coordinates.
      for (int i=0; i<length; i++) {
         if (Double.isNaN(x[i]) || Double.isNaN(y[i])) {
            dP[i][0] = FLAG_SKIP;
         } else {
            axis.mapUserToDevice(x[i],y[i],dP[i]);
         }
      }

      // Fill the area between the data and the reference value.
      if (isBitSet(dataType,4)) {
         double reference = getReference();
         int[] r1 = new int[2];
         int[] r2 = new int[2];
         axis.mapUserToDevice(x[0],reference,r1);
         axis.mapUserToDevice(x[length - 1],reference,r2);

         // Add bottom-right and bottom-left corners to the fill polygon.
         int[] fillX = new int[length + 2];
         int[] fillY = new int[length + 2];
         fillX[0] = r2[0];
         fillY[0] = r2[1];
         fillX[1] = r1[0];
         fillY[1] = r1[1];
         int skipped = 0;
         for (int i=0; i<length; i++) {
            if (plotPoint(dP,i)) {
               fillX[i+2-skipped] = dP[i][0];
               fillY[i+2-skipped] = dP[i][1];
            } else {
               skipped++;
            }
         }

         draw.startFill();
         draw.fillPolygon(fillX,fillY,length + 2 - skipped);
         draw.endFill();
      }

      // Draw a continuous line.
      if (isBitSet(dataType,1)) {
         draw.startLine();
         for (int i=1; i<length; i++) {
            if (plotPoint(dP,i-1) && plotPoint(dP,i)) {
               draw.drawLine(dP[i-1][0],dP[i-1][1],dP[i][0],dP[i][1]);
            }
         }
         draw.endLine();
      }

      // Draw an image if desired.
      if (isBitSet(dataType,32)) {
         Image image = getImage();
         Component component = getComponent();
         int width = image.getWidth(component);
         int height = image.getHeight(component);
         draw.startImage();
         for (int i=0; i<length; i++) {
            if (plotPoint(dP,i)) {
               draw.drawImage(image,dP[i][0]-width/2,dP[i][1]-height/2);
            }
         }
         draw.endImage();
      }

      // If requested, draw a marker at each point.
      if (isBitSet(dataType,2)) {
         draw.startMarker();
         for (int i=0; i<length; i++) {
            if (plotPoint(dP,i)) draw.drawMarker(dP[i][0],dP[i][1]);
         }
         draw.endMarker();
      }

      // If requested, draw labels. Don't label the fake
      // zero points used for the fill polygon.
      if (getAttribute("DrawingLegend#") == null) {
         // Label types 1, 2 and 4 produce labels; any other type draws none.
         int labelType = getLabelType();
         if (labelType == 1 |
             labelType == 2 |
             labelType == 4) {
            draw.startText();
            for (int i=0; i<length; i++) {
               if (!plotPoint(dP,i)) continue;
               Text text = formatLabel(x[i],y[i]);
               text.setDefaultOffset(2.0);
               text.setDefaultAlignment(66);
               draw.drawText(text,dP[i][0],dP[i][1]);
            }
            draw.endText();
         }
         // A legend item is added on each such paint call, whether or not labels were drawn.
         getChart().addLegendItem(dataType,this);
      }
   }

   private static boolean plotPoint(int[][] dP,
                                    int i) {
      return dP[i][0] != FLAG_SKIP;
   }

   /**
    * Type 1 formats x, type 2 formats y, type 4 uses the title or empty text, and any other type
    * gives empty text.
    */
   public Text formatLabel(double x, double y) {
      Text text;
      switch (getLabelType()) {
         case 1:
            text = new Text(getTextFormat(),x);
            break;
         case 2:
            text = new Text(getTextFormat(),y);
            break;
         case 4:
            text = getTitle();
            if (text == null) text = new Text("");
            break;
         default:
            text = new Text("");
      }
      return text;
   }

   /**
    * range is {xMin, xMax, yMin, yMax} and is only widened, so the caller seeds it; NaN values
    * fail every comparison and are ignored. Example: {0,0,0,0} with x {-2,3} and y {5} becomes
    * {-2,3,0,5}.
    */
   public void dataRange(double[] range) {
      double[] x = getX();
      double[] y = getY();
      if ((x == null) || (y == null)) return;
      for (int i=0; i<x.length; i++) {
         if (x[i] < range[0]) range[0] = x[i];
         if (x[i] > range[1]) range[1] = x[i];
      }
      for (int i=0; i<y.length; i++) {
         if (y[i] < range[2]) range[2] = y[i];
         if (y[i] > range[3]) range[3] = y[i];
      }
      // A filled series also stretches the y range to include its reference value.
      if (isBitSet(getDataType(),4)) {
         double reference = getReference();
         if (reference < range[2]) range[2] = reference;
         if (reference > range[3]) range[3] = reference;
      }
   }
}
