package com.telvovio.chart3d;

import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Group;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Places a label or a title in the scene, in the font and text color of a node.
 */
class Text {

    /**
     * Scale from font units (points) to unit cube coordinates, as AxisTitle scales its titles.
     */
    private static final double SCALE = 0.004;

    private Text() {
    }

    /**
     * Adds the string s to the group g at the unit cube point coord. The text always faces the
     * viewer.
     * @param g the group the text is added to
     * @param node the node supplying the font and the text color
     * @param s the text, may be null (nothing is added)
     * @param direction 0 for a title past the end of an axis (the text starts at coord),
     *        1 for a label below an x axis (centered under coord),
     *        2 for a label left of a y or z axis (ending at coord)
     * @param k the text size multiplier
     * @param coord the position in unit cube coordinates, at least three elements
     */
    static void text(Group g, ChartNode3D node, String s, int direction, int k, double[] coord) {
        if (s == null || s.length() == 0)
            return;
        Font font = new Font(node.getFontName(), node.getFontStyle(), node.getFontSize());
        Font3D font3D = new Font3D(font, new FontExtrusion());
        Text3D text = new Text3D(font3D, s);
        double scale = k*SCALE;
        // Height of the glyphs above the baseline, in cube units.
        double ascent = 0.7*font.getSize2D()*scale;
        Vector3d v = new Vector3d(coord[0], coord[1], coord[2]);
        switch (direction) {
        case 1: // below the x axis, centered on the tick
            text.setAlignment(Text3D.ALIGN_CENTER);
            v.y -= ascent;
            break;
        case 2: // left of the y and z axes, ending at the tick
            text.setAlignment(Text3D.ALIGN_LAST);
            v.y -= 0.5*ascent;
            break;
        default: // title, starting at coord
            text.setAlignment(Text3D.ALIGN_FIRST);
            v.y -= 0.5*ascent;
            break;
        }

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(new Color3f(node.getTextColor()));
        Appearance a = new Appearance();
        a.setColoringAttributes(ca);

        Transform3D t = new Transform3D();
        t.set(scale, v);
        TransformGroup tg = new TransformGroup(t);
        // Turns about the text's anchor point so that it faces the viewer.
        OrientedShape3D shape = new OrientedShape3D(text, a,
            OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f(0f, 0f, 0f));
        tg.addChild(shape);
        g.addChild(tg);
    }
}
