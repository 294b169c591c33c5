package com.telvovio.chart;

import com.telvovio.Messages;

import java.text.Format;
import java.text.NumberFormat;

/**
* PieSlice is an arc in a Pie chart.
* <p>
* Use the <code>Pie.getPieSlice()</code> method to return a
* particular slice.
*/
public class PieSlice extends Data {
    private static final long serialVersionUID = -7394340577016644709L;
    private static final int check = Messages.check(0);

    private int index;
    private double angleA;
    private double angleB;
    
    private static final double RADIAN = Math.PI/180.0;

    /**
     * Construct a PieSlice with starting angle 0.0 and ending angle 0.0.
     * Use the <code>setAngles</code> method to set the slice size.
     * @param  pie the parent of the PieSlice.
     * @param  index the index of the slice.
     * @see #setAngles
     */
    public PieSlice(Pie pie, int index) {
        super(pie);
        this.index = index;
        angleA = 0.0;
        angleB = 0.0;
        setTitle(Integer.toString(index+1));
    }

    /**
     * Construct a Slice with starting angle angleA and ending angle angleB.
     * @param  pie the parent of the PieSlice.
     * @param  index the index of the slice.
     * @param  angleA starting angle.
     * @param  angleB ending angle.
     * @see #setAngles
     */
    public PieSlice(Pie pie, int index, double angleA, double angleB) {
        super(pie);
        this.index = index;
        this.angleA = angleA;
        this.angleB = angleB;
        setTitle(Integer.toString(index+1));
    }

    /**
     * Set the starting angle and ending angle of a slice.
     * The PieSlices should be set in decreasing order: angleA > angleB,
     * and the second PieSlice should begin at the ending angle of the first.
     * For example, the first PieSlice has angles (90,70),
     * the second PieSlice has angles (70,30), and the third PieSlice has
     * angles (30,-10).
     * @param  angleA start angle.
     * @param  angleB end angle.
     */
    public void setAngles(double angleA, double angleB) {
        this.angleA = angleA;
        this.angleB = angleB;
    }

    /**
     * Draw the PieSlice.
     * The paint method is called by the system and should never be
     * called by end users.
     */
    @Override
    public void paint(Draw draw) {
        draw.setNode(this);
        if (!getPaint()) return;
        
        Pie pie = (Pie) getAxis();
        
        int[] xy0 = new int[2];
        int[] xy1 = new int[2];
        
        double explode = getExplode();
        double reference = getReference();
        
        // Theta is the slice's mid-angle in radians, rotated by the reference angle. Slice (0,
        // -90) with reference 0 gives -45 degrees.
        double theta = RADIAN*0.5*(angleA + angleB + 2.0*reference);
        // Arc start and extent are whole degrees. When angleB is below angleA, the extent b-a is
        // negative.
        int a = (int) Math.round(reference + angleA);
        int b = (int) Math.round(reference + angleB);
        
        pie.mapUserToDevice(0.0, 0.0, xy0);
        pie.mapUserToDevice(1.0, 1.0, xy1);
        // These steps turn xy1 into the pixel length of one user unit. Taking the smaller of x and
        // y keeps the pie circular in a non-square viewport.
        xy1[0] -= xy0[0];
        xy1[1] = xy0[1] - xy1[1];
        xy1[0] = xy1[1] = Math.min(xy1[0], xy1[1]);
        int dx = (int) Math.round(explode*Math.cos(theta)*xy1[0]);
        // The whole slice shifts outward along its mid-angle by explode radii. dy is negated
        // because device y grows downward.
        int dy = (int) Math.round(-explode*Math.sin(theta)*xy1[0]);
        draw.translate(dx, dy);
        draw.startFill();
        draw.fillArc(xy0[0]-xy1[0], xy0[1]-xy1[1], 2*xy1[0]+1, 2*xy1[1]+1, 
                a, b-a);
        draw.endFill();
        Text text = getLabel();
        if (text != null) drawLabel(draw, text, theta, xy0, xy1);
        // The offset is undone after the label, so later nodes draw at their own positions.
        draw.translate(-dx, -dy);
        getChart().addLegendItem(4, this);
    }
    
    /**
     * Get the default label of a PieSlice.
     * @return the default label.
     */
    private Text getLabel() {
        Format format=null;
        double a = 0.0;
        switch (getLabelType()) {
            case 2:
                a = getY()[index];
                break;
            case 1:
                a = index+1;
                break;
            case 8:
                format = NumberFormat.getPercentInstance();
                double[] v = getY();
                double sum = 0.0;
                for (int i=0; i<v.length; i++) sum += v[i];
                // The share of the total is formatted as a percentage. With values {1, 3}, slice 1
                // gets 0.75, shown as 75%.
                a = sum == 0.0 ? 0.0 : v[index]/sum;
                break;
            case 4:
                return getTitle();
            default:
                return null;
        }
        // Value and index labels fall back to the node's text format.
        if (format == null) format = getTextFormat();
        return new Text(format, a);
    }
    
    /**
     * Draw the default label at a given location.
     */
    private void drawLabel(Draw draw, Text text, double theta,
                    int[] xy0, int[] xy1) {
        // The label anchor sits 5% outside the pie's radius, on the mid-angle.
        double scale = 1.05;
        draw.startText();
        double x = xy0[0] + scale*Math.cos(theta)*xy1[0];
        double y = xy0[1] - scale*Math.sin(theta)*xy1[0];
        // horizontal and vertical alignment bits chosen by the label's quadrant
        int alignX = 1;
        if (Math.cos(theta) < 0.0)
            alignX = 4;
       int alignY = 64;
        if (Math.sin(theta) < 0.0)
            alignY = 16;
        text.setDefaultAlignment(alignX | alignY);
        draw.drawText(text, (int) Math.round(x), (int) Math.round(y));
        draw.endText();
    }
    
}
