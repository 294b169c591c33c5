package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

/**
 * Represents the frame of the unit cube that holds the axes.
 */
public class AxisBox extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -2268470447812284707L;

    public AxisBox (AxisXYZ parent) {
        super(parent);
    }

    @Override
    public void addToSceneGraph(Group g) {
        if (!getPaint())
            return;
        AxisXYZ axisXYZ = (AxisXYZ)getParent();
        double[] windowX = axisXYZ.getAxisX().getWindow();
        double[] windowY = axisXYZ.getAxisY().getWindow();
        double[] windowZ = axisXYZ.getAxisZ().getWindow();

        // The eight corners of the window box, in cube coordinates. Corner i takes the maximum
        // of x when bit 1 is set, of y when bit 2 is set and of z when bit 4 is set.
        Point3d[] corner = new Point3d[8];
        double[] c = new double[3];
        for (int i = 0; i < 8; i++) {
            axisXYZ.mapUserToCube(windowX[i & 1], windowY[(i >> 1) & 1], windowZ[(i >> 2) & 1], c);
            corner[i] = new Point3d(c[0], c[1], c[2]);
        }

        // The twelve edges join corners that differ in one bit.
        Point3d[] pArray = new Point3d[24];
        Color4f[] colors = new Color4f[24];
        Color4f color = new Color4f(getLineColor());
        int n = 0;
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) {
                    pArray[n] = corner[i];
                    colors[n++] = color;
                    pArray[n] = corner[i | bit];
                    colors[n++] = color;
                }
            }
        }
        LineArray lArray = new LineArray(24, LineArray.COORDINATES | LineArray.COLOR_4);
        lArray.setCoordinates(0, pArray);
        lArray.setColors(0, colors);
        g.addChild(new Shape3D(lArray));
    }
}
