package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Font;
import java.io.Serializable;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Represents an axis title.
 */
public class AxisTitle extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -8769086272711036073L;
    
    public AxisTitle (Axis3D parent) {
        super(parent);
    }

    @Override
    public void addToSceneGraph(Group g) {
        if (!getPaint())
            return;
        // Position values other than 0 and 1 draw no title.
        switch (getAxisTitlePosition()) {
        case 0: // title at the end of the axis
            addToSceneGraphTileAtEnd(g);
            break;
        case 1: // title parallel to the axis
            addToSceneGraphTileParallel(g);
            break;
        }
    }
    
    private void addToSceneGraphTileAtEnd(Group g) {
        Axis3D axis = (Axis3D)getParent();
        AxisXYZ axisXYZ = (AxisXYZ)axis.getParent();
        
        // Position the x title off of the tick mark labels.
        // Position the y title off of the tick mark labels.
        // Position the z title off of the tick mark labels.
        Axis3D axisX = axisXYZ.getAxisX();
        Axis3D axisY = axisXYZ.getAxisY();
        Axis3D axisZ = axisXYZ.getAxisZ();
        
        double[] windowX = axisX.getWindow();
        double[] windowY = axisY.getWindow();
        double[] windowZ = axisZ.getWindow();
        
        double x1 = windowX[0];
        double y2 = windowY[0];
        double z3 = windowZ[0];
        
        switch (axis.getType()) {
        case 1: // x-axis
            // 1.1*max - 0.1*min puts the title one tenth of the window span past the maximum. For
            // example, a window of [0,10] gives 11.
            x1 = 1.1*windowX[1]-0.1*windowX[0];
            break;
        case 2: // y-axis
            y2 = 1.1*windowY[1]-0.1*windowY[0];
            x1 = windowX[0];
            break;
        case 3: // z-axis
            // The z title sits on the top edge, like the z-axis line.
            y2 = windowY[1];
            z3 = 1.1*windowZ[1]-0.1*windowZ[0];
            break;
        }
        
        double[] coord = new double[3];
        axisXYZ.mapUserToCube(x1, y2, z3, coord);
        
        Text.text(g, this, getTitle(), 0, 1, coord);
    }

    private void addToSceneGraphTileParallel(Group g) {
        Axis3D axis = (Axis3D)getParent();
        AxisXYZ axisXYZ = (AxisXYZ)axis.getParent();
        
        // Position the x title off of the tick mark labels.
        // Position the y title off of the tick mark labels.
        // Position the z title off of the tick mark labels.
        Axis3D axisX = axisXYZ.getAxisX();
        Axis3D axisY = axisXYZ.getAxisY();
        Axis3D axisZ = axisXYZ.getAxisZ();
        
        double length = getTickLength();
        
        double[] windowX = axisX.getWindow();
        double[] windowY = axisY.getWindow();
        double[] windowZ = axisZ.getWindow();
    
        double x1 = windowX[0];
        double y2 = windowY[0];
        double z3 = windowZ[0];

        Vector3f xAxis;
        Vector3f yAxis;
        Vector3f zAxis;

        Matrix3f m3f;
        Transform3D xForm3D = new Transform3D();
        
        switch (axis.getType()) {
        case 1: // x-axis
            // This is the window midpoint, e.g. [0,10] gives 5. Together with ALIGN_CENTER it
            // centers the title along the axis.
            x1 = 0.5*windowX[0]+0.5*windowX[1]; // center x axis "tile"
            xAxis = new Vector3f(-1, 0, 0);
            // 90 degrees around x
            xForm3D.rotX(Math.PI/2.);
            break;
        case 2: // y-axis
            y2 = 0.5*windowY[0]+0.5*windowY[1]; // center y axis "tile"
            yAxis = new Vector3f(0, 1, 0);
            // Row-major matrix: baseline (1,0,0) maps to (0,-1,0) and up (0,1,0) maps to (0,0,1).
            m3f = new Matrix3f(0, 0, -1, -1, 0, 0, 0, 1, 0);
            xForm3D.set(m3f);
            break;
        case 3: // z-axis
            y2 = windowY[1]; // shift z axis to top
            z3 = 0.5*windowZ[0]+0.5*windowZ[1]; // center z axis "tile"
            zAxis = new Vector3f(0, 0, 1);
            m3f = new Matrix3f(0, -1, 0, 0, 0, 1, 1, 0, 0);
            // This matrix is the one applied: baseline (1,0,0) maps to (0,0,1) and up (0,1,0)
            // stays (0,1,0), so the title reads along z, upright.
            m3f = new Matrix3f(0,  0, -1, 0, 1, 0, 1, 0, 0);
            xForm3D.set(m3f);
            break;
        }
        
        double[] coord = new double[3];
        axisXYZ.mapUserToCube(x1, y2, z3, coord);
        // Proper distance from the axis line.
        switch (axis.getType()) {
        case 1: // x-axis
            // This is in cube units after mapping, 0.08 of the tick length. The x and y titles
            // move toward -z, and the z title moves up.
            coord[2] = coord[2]-0.08*length; // shift forward
            break;
        case 2: // y-axis
            coord[2] = coord[2]-0.08*length; // shift forward
            break;
        case 3: // z-axis
            coord[1] = coord[1]+0.08*length; // shift up
            break;
        }

        // Text3D
        
        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(getTextColor()));
        Appearance a = new Appearance();
        a.setColoringAttributes(ca);
          
        // Uses coordinates from the unit cube.
        TransformGroup xformXYZ = new TransformGroup();
        xformXYZ.setTransform(xForm3D);
        
        // Translation group, parent of the rotation transformation group.
        TransformGroup translateXForm3D = new TransformGroup();
        Vector3d v3d = new Vector3d();
        v3d.set(coord);
        Transform3D translateXForm3DTmp = new Transform3D();
        // The uniform scale of 0.005 shrinks glyph geometry, which is sized from the font size,
        // down to cube scale. The translation then moves the text to coord.
        translateXForm3DTmp.set(0.005f, v3d); // scale text label here
        translateXForm3D.setTransform(translateXForm3DTmp);
        
        // Font3D to be placed in Text3D
        Font font = new Font(getFontName(), getFontStyle(), getFontSize());
        Font3D font3D = new Font3D(font, new FontExtrusion());
        Text3D text = new Text3D(font3D, getTitle());
        text.setAlignment(Text3D.ALIGN_CENTER);
        
        // The translation group is the parent of the rotation group, so the text is rotated about
        // its own origin first and then moved to coord.
        g.addChild(translateXForm3D);
        translateXForm3D.addChild(xformXYZ);
        xformXYZ.addChild(new Shape3D(text, a));
    }
}
