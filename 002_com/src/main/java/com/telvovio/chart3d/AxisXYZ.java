/*
 * Holds a chart's three perpendicular axes and its axis box as attributes. It converts points
 * between user and cube coordinates by passing each component to its own axis. addToSceneGraph
 * first refreshes every axis mapping, then adds one BranchGroup and has each child add itself
 * beneath it. AxisLabel and AxisLine call mapUserToCube back during that pass.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.vecmath.Point3d;

/**
 * This class represents three axes at right-angles to one another.
 */
public class AxisXYZ extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 7665399420374511278L;
    
    public AxisXYZ (Chart3D parent) {
        super(parent); 
        
        // Create the chart's axes (types 1, 2, 3 for x, y, z).
        Axis3D a;
        // Axis types 1, 2 and 3 are the values that AxisLabel, AxisLine and AxisTitle switch on to
        // tell x, y and z apart.
        a = new Axis3D(this, 1);
        a.setName("Axis3D (X)");
        a.setTitle("X");
        setAttribute("AxisX", a);
        a = new Axis3D(this, 2);
        a.setName("Axis3D (Y)");
        a.setTitle("Y");
        setAttribute("AxisY", a);
        a = new Axis3D(this, 3);
        a.setName("Axis3D (Z)");
        a.setTitle("Z");
        setAttribute("AxisZ", a);
        
        // Create the axis box.
        AxisBox ab = new AxisBox(this);
        
        // Set up the attributes.
        setAttribute("AxisBox", ab);
    }
    
    /**
     * Must run before any mapping is done, so addToSceneGraph calls it before any child draws.
     */
    private void setupMapping() {
        getAxisX().setupMapping();
        getAxisY().setupMapping();
        getAxisZ().setupMapping();
    }
    
    /**
     * c needs at least three elements. Each component is mapped by its own axis, independently of
     * the other two.
     */
    public void mapUserToCube(double x, double y, double z, double[] c) {
        c[0] = getAxisX().mapUserToCube(x);
        c[1] = getAxisY().mapUserToCube(y);
        c[2] = getAxisZ().mapUserToCube(z);
    }
    
    public void mapCubeToUser(double x, double y, double z, double[] c) {
        c[0] = getAxisX().mapCubeToUser(x);
        c[1] = getAxisY().mapCubeToUser(y);
        c[2] = getAxisZ().mapCubeToUser(z);
    }
    
    @Override
    public void addToSceneGraph(Group g) {
        // The mapping is refreshed before the paint check, so it stays current even when this node
        // is not drawn.
        setupMapping();
        
        if (!getPaint())
            return;
        
        setBoundingSphere(new BoundingSphere(new Point3d(),100));
        BranchGroup bg = new BranchGroup();
        g.addChild(bg);
        
        // All children share bg as their parent, so every axis part ends up in one branch.
        ChartNode3D[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].addToSceneGraph(bg);
        }
    }
    
    public Axis3D getAxisX() {
        return (Axis3D)getAttribute("AxisX");
    }
    
    public Axis3D getAxisY() {
        return (Axis3D)getAttribute("AxisY");
    }
    
    public Axis3D getAxisZ() {
        return (Axis3D)getAttribute("AxisZ");
    }
    
    public AxisBox getAxisBox() {
        return (AxisBox)getAttribute("AxisBox");
    }

}
