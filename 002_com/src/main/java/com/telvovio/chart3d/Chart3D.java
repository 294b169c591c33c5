package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.io.Serializable;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Point3d;

/**
 * The root node of a 3D chart. It holds the defaults inherited by every node, and builds the
 * Java 3D scene from its children.
 */
public class Chart3D extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 3904374312617436416L;

    private transient Canvas3DChart canvas;
    private transient SimpleUniverse universe;
    private transient BranchGroup branchGroup;

    public Chart3D() {
        super(null);
        // The sphere is centered at the origin with radius 100, as AxisXYZ sets it.
        setBoundingSphere(new BoundingSphere(new Point3d(), 100));
        // Black lines and text on a white background.
        setFillColor(Color.white);
        setLineColor(Color.black);
        setTextColor(Color.black);
        // A 3D chart has no data: autoscaling rounds the window to nice values, keeping the
        // number of ticks.
        setAutoscaleInput(2);
        setAutoscaleOutput(2);
    }

    public void setCanvas(Canvas3DChart canvas) {
        this.canvas = canvas;
    }

    public Canvas3DChart getCanvas() {
        return canvas;
    }

    /**
     * Builds the scene from the children and shows it on the canvas. A repeated call replaces
     * the scene.
     */
    public void init() {
        if (universe == null) {
            universe = new SimpleUniverse(canvas);
            universe.getViewingPlatform().setNominalViewingTransform();
        } else if (branchGroup != null) {
            branchGroup.detach();
        }
        BoundingSphere bounds = getBoundingSphere();
        branchGroup = new BranchGroup();
        branchGroup.setCapability(BranchGroup.ALLOW_DETACH);

        // The mouse and the keys move the whole chart.
        TransformGroup transformGroup = new TransformGroup();
        transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        branchGroup.addChild(transformGroup);

        MouseRotate rotate = new MouseRotate();
        rotate.setTransformGroup(transformGroup);
        rotate.setSchedulingBounds(bounds);
        branchGroup.addChild(rotate);

        MouseZoom zoom = new MouseZoom();
        zoom.setTransformGroup(transformGroup);
        zoom.setSchedulingBounds(bounds);
        branchGroup.addChild(zoom);

        KeyNavigatorBehavior keyNavigator = new KeyNavigatorBehavior(transformGroup);
        keyNavigator.setSchedulingBounds(bounds);
        branchGroup.addChild(keyNavigator);

        addToSceneGraph(transformGroup);

        // Runs once, in the first frame that draws the scene; until then the canvas reads no frame.
        canvas.sceneLive = false;
        Behavior live = new Behavior() {
            public void initialize() {
                wakeupOn(new WakeupOnElapsedFrames(0));
            }

            public void processStimulus(Enumeration criteria) {
                canvas.sceneLive = true;
            }
        };
        live.setSchedulingBounds(bounds);
        branchGroup.addChild(live);
        branchGroup.compile();
        universe.addBranchGraph(branchGroup);
    }

    @Override
    public void addToSceneGraph(Group g) {
        ChartNode3D[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].addToSceneGraph(g);
        }
    }
}
