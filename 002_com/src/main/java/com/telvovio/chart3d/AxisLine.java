/*
 * Draws one axis as a single coloured line segment in the chart cube. Both endpoints start at the
 * minimum corner of the three axis windows. The axis type then moves the far endpoint to that
 * axis's window maximum, and a z-axis line is also lifted to the y maximum. The owning AxisXYZ
 * maps both points into cube coordinates, and they are added as a two-vertex LineArray.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

/**
 * Represents an axis line.
 */
public class AxisLine extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 8456216138746241743L;
    
    public AxisLine (Axis3D parent) {
        super(parent);
    }

    @Override
    public void addToSceneGraph(Group g) {
        if (!getPaint())
            return;
        Color4f color = new Color4f(getLineColor());
        // Both vertices get the same colour, so the per-vertex colours give one uniform colour
        // along the line.
        Color4f[] colors = new Color4f[2];
        colors[0] = color;
        colors[1] = color;
        
        Axis3D axis = (Axis3D)getParent();
        AxisXYZ axisXYZ = (AxisXYZ)axis.getParent();
        
        Axis3D axisX = axisXYZ.getAxisX();
        Axis3D axisY = axisXYZ.getAxisY();
        Axis3D axisZ = axisXYZ.getAxisZ();
        
        double[] windowX = axisX.getWindow();
        double[] windowY = axisY.getWindow();
        double[] windowZ = axisZ.getWindow();
    
        double x1 = windowX[0];
        double x2 = windowX[0];
        double y1 = windowY[0];
        double y2 = windowY[0];
        double z1 = windowZ[0];
        double z2 = windowZ[0];
        
        // For example, with a y window of [0, 10] and a z window of [-1, 1], the z-axis line runs
        // from (xmin, 10, -1) to (xmin, 10, 1).
        switch (axis.getType()) {
        case 1: // x-axis
            x2 = windowX[1];
            break;
        case 2: // y-axis
            y2 = windowY[1];
            break;
        case 3: // z-axis
            y1 = y2 = windowY[1];
            z2 = windowZ[1];
            break;
        }

        double[] c1 = new double[3];
        double[] c2 = new double[3];
        
        axisXYZ.mapUserToCube(x1, y1, z1, c1);
        axisXYZ.mapUserToCube(x2, y2, z2, c2);
        
        Point3d p1 = new Point3d(c1[0], c1[1], c1[2]);
        Point3d p2 = new Point3d(c2[0], c2[1], c2[2]);
        Point3d[] pArray = new Point3d[2];
        pArray[0] = p1;
        pArray[1] = p2;

        LineArray lArray = new LineArray(2,
            LineArray.COORDINATES | LineArray.COLOR_4);
        lArray.setCoordinates(0, pArray);
        lArray.setColors(0, colors);
        g.addChild(new Shape3D(lArray));
        
    }
    
}
