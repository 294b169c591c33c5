/*
 * Draws a text label at each tick of one axis in a 3D chart. For each tick it builds a user-space
 * point in which the tick sets one coordinate and the other two stay at their window minimums; for
 * the z-axis, y stays at its window maximum instead. The owning AxisXYZ maps that point into cube
 * coordinates, the point is moved off the axis line by a fraction of the tick length, and
 * Text.text draws it. Labels come from the "Labels" attribute when it is set, and otherwise from
 * formatting each tick value.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;
import java.text.Format;

import javax.media.j3d.Group;

/**
 * Represents the labels associated with an axis.
 */
public class AxisLabel extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -5165565362572224134L;
    
    public AxisLabel (Axis3D parent) {
        super(parent);
    }
    
    @Override
    public void addToSceneGraph(Group g) {

        if (!getPaint())
            return;
        float length = (float) getTickLength();
        Format format = getTextFormat();
        
        Axis3D axis = (Axis3D)getParent();
        AxisXYZ axisXYZ = (AxisXYZ)axis.getParent();
        
        Axis3D axisX = axisXYZ.getAxisX();
        Axis3D axisY = axisXYZ.getAxisY();
        Axis3D axisZ = axisXYZ.getAxisZ();
        
        double[] windowX = axisX.getWindow();
        double[] windowY = axisY.getWindow();
        double[] windowZ = axisZ.getWindow();
        
        double[] coord = new double[3];
        double[] ticks = axis.getTicks();
        
        // Text direction: 1 for the x-axis, 2 for the y- and z-axes.
        int direction = 1;
    
        // Label the tics.
        Format f = getTextFormat();
        String[] labels = getLabels();
        
        int n = ticks.length;
        // With no stored labels there is one label per tick, each formatted from the tick value.
        // With stored labels, their count sets how many are drawn, and ticks are read at the same
        // indices.
        if (labels == null) {
            labels = new String[n];
            for (int i = 0; i < n; i++)
                labels[i] = f.format(new Double(ticks[i]));
        } else
            n = labels.length;
        
        for (int i = 0; i < n; i++) {
            double x1 = windowX[0];
            double y2 = windowY[0];
            double z3 = windowZ[0];
            // The axis type (1, 2 or 3) picks which coordinate follows the tick. Z labels sit on
            // the maximum y edge, the same place AxisLine draws the z-axis.
            switch (axis.getType()) {
            case 1: // x-axis
                x1 = ticks[i];
                break;
            case 2: // y-axis
                y2 = ticks[i];
                break;
            case 3: // z-axis
                y2 = windowY[1];
                z3 = ticks[i];
                break;
            }
            axisXYZ.mapUserToCube(x1, y2, z3, coord);
            switch (axis.getType()) {
            case 1: // x-axis
                direction = 1;
                // Offsets scale with the tick length: a length of 0.5 moves x labels down by 0.04
                // cube units.
                coord[1] = coord[1]-0.08*length; // shift down
                break;
            case 2: // y-axis
                direction = 2;
                coord[0] = coord[0]-0.08*length; // shift left
                // Only the last y label is lowered by a further 0.04 of the tick length. Below,
                // only the first z label is raised by the same amount.
                if (i == ticks.length-1)
                    coord[1] = coord[1]-0.04*length; // shift down
                break;
            case 3: // z-axis
                direction = 2;
                coord[0] = coord[0]-0.08*length; // shift left
                if (i == 0)
                    coord[1] = coord[1]+0.04*length; // shift up
                break;
            }
            Text.text(g, this, labels[i], direction, 1, coord);
        }
    }
    
    /**
     * Place the labels under the ticks.
     * @param labels
     */
    public void setLabels(String[] labels) {
        setAttribute("Labels", labels);
        // Storing labels also sets the parent axis's number to the label count.
        getParent().setNumber(labels.length);
    }
    
    /**
     * Returns null when nothing is stored or the stored value is not a String array, so
     * addToSceneGraph falls back to formatted tick values.
     */
    public String[] getLabels() {
        Object o = getAttribute("Labels");
        if (o == null) return null;
        if (o instanceof String[]) {
            String[] values = (String[])o;
            return values;
        }
        else
            return null;
    }

}
