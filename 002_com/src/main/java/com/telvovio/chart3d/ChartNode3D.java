package com.telvovio.chart3d;

import com.telvovio.chart.AbstractChartNode;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Group;

/**
 * The base of every node of a 3D chart. Nodes form a tree rooted at a {@link Chart3D}; an
 * attribute not set at a node is inherited from its nearest ancestor that has it.
 */
public abstract class ChartNode3D extends AbstractChartNode implements Serializable {

    private static final long serialVersionUID = -6104516305216306291L;

    /**
     * Creates a node and appends it to the children of its parent.
     * @param parent the parent node, null for the root
     */
    public ChartNode3D(ChartNode3D parent) {
        super(parent);
    }

    /**
     * Adds this node's Java 3D objects to the scene graph.
     * @param g the group the objects are added to
     */
    public abstract void addToSceneGraph(Group g);

    public ChartNode3D getParent() {
        return (ChartNode3D)getAbstractParent();
    }

    /**
     * Returns a copy of the list of children.
     */
    public ChartNode3D[] getChildren() {
        List list = getChildList();
        if (list == null)
            return new ChartNode3D[0];
        return (ChartNode3D[])list.toArray(new ChartNode3D[list.size()]);
    }

    public void setTitle(String title) {
        setAttribute("Title", title);
    }

    public String getTitle() {
        return (String)getAttribute("Title");
    }

    /**
     * Returns where axis titles go (attribute "AxisTitlePosition"): 0, the default, at the end
     * of the axis, 1 parallel to the axis.
     */
    public int getAxisTitlePosition() {
        Object o = getAttribute("AxisTitlePosition");
        return o == null ? 0 : ((Integer)o).intValue();
    }

    public void setBoundingSphere(BoundingSphere sphere) {
        setAttribute("BoundingSphere", sphere);
    }

    /**
     * Returns the bounds in which backgrounds, lights and behaviors take effect.
     */
    public BoundingSphere getBoundingSphere() {
        return (BoundingSphere)getAttribute("BoundingSphere");
    }

    /**
     * Returns the light color (attribute "LightColor"), or null for the Java 3D default.
     */
    public Color getLightColor() {
        return (Color)getAttribute("LightColor");
    }

    public String getFontName() {
        return getFont().getName();
    }

    public int getFontStyle() {
        return getFont().getStyle();
    }

    public int getFontSize() {
        return getFont().getSize();
    }

    /**
     * Returns true if flag is set in the bit store.
     */
    public static boolean isBitSet(int store, int flag) {
        return (store & flag) != 0;
    }
}
