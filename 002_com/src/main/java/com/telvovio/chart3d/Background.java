/*
 * Adds a Java 3D background filled with the node's fill colour and limited to the node's bounding
 * sphere, unless painting is off.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;

/**
 * Represents the background of the 3D chart.
 */
public class Background extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -5015857792701447102L;
    
    public Background (Chart3D parent) {
        super(parent);
    }

    @Override
    public void addToSceneGraph(Group g) {
        if (!getPaint())
            return;
        // Fully qualified because this class is itself named Background.
        javax.media.j3d.Background b = new javax.media.j3d.Background();
        Color3f c = new Color3f(getFillColor());
        b.setColor(c);
        b.setApplicationBounds(getBoundingSphere());
        g.addChild(b);
    }
}
