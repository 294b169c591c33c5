/*
 * Builds small chart trees to check three things: attributes not set on a node come from its
 * ancestors, clone copies the whole tree together with its parent links and arrays, and bad input
 * raises IllegalArgumentException with texts from the message bundle.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import org.junit.jupiter.api.Test;

/** The attribute inheritance, clone and error messages the charts rest on. */
public class AttributeTreeTest {

    @Test
    public void attributesInheritFromAncestors() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d = new Data(ax, new double[] {1, 2});
        // A new Data node paints and takes the default black line colour from above.
        assertTrue(d.getPaint());
        assertEquals(Color.black, d.getLineColor());
        ax.setLineColor(Color.red);
        // Red set on the axis reaches the data through inheritance, while the data node itself
        // holds no LineColor.
        assertEquals(Color.red, d.getLineColor());
        assertFalse(d.isAttributeSetAtThisNode("LineColor"));
        d.setLineColor(Color.green);
        assertEquals(Color.green, d.getLineColor());
        // Setting null removes the node's own value, so the axis red shows again.
        d.setLineColor((Color) null);
        assertEquals(Color.red, d.getLineColor());
        assertSame(c, d.getChart());
        assertSame(ax, d.getAxis());
        // the viewport is never taken from a parent
        assertArrayEquals(new double[] {0, 1, 0, 1}, d.getViewport());
        // parseColor accepts colour names and #rrggbb hex, and returns null for a name it does not
        // know.
        assertEquals(new java.awt.Color(0, 0, 128), ChartNode.parseColor("navy"));
        assertEquals(new java.awt.Color(0x12, 0x34, 0x56), ChartNode.parseColor("#123456"));
        assertNull(ChartNode.parseColor("no colour"));
    }

    @Test
    public void cloneCopiesTheTreeDeeply() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d = new Data(ax, new double[] {1, 2});
        Chart copy = (Chart) c.clone();
        // The last child of each node is the one added most recently, so the copied axis and data
        // can be found by index.
        AxisXY axCopy = (AxisXY) copy.getChildren()[c.getChildren().length - 1];
        Data dCopy = (Data) axCopy.getChildren()[axCopy.getChildren().length - 1];
        assertNotSame(d, dCopy);
        assertSame(copy, dCopy.getChart());
        assertSame(axCopy, dCopy.getParent());
        // The copy's Legend attribute points at the copy's own legend, not at the original's.
        assertSame(copy.getLegend(), copy.getAttribute("Legend"));
        // Writing into the copy's y array leaves the original at 1, so arrays are copied as well.
        dCopy.getY()[0] = 9;
        assertEquals(1, d.getY()[0]);
        // Removing the original data shrinks only the original axis's child list.
        d.remove();
        assertEquals(axCopy.getChildren().length - 1, ax.getChildren().length);
    }

    @Test
    public void badInputGivesBundleMessages() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new Data(ax, new double[] {1, 2, 3}, new double[] {1, 2}));
        // Mismatched x and y lengths, a colormap position of 1.5 and a box plot with too few
        // values are each refused.
        assertTrue(e.getMessage().startsWith("The length of x, 3, must equal"), e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> Colormap.BLUE.color(1.5));
        assertTrue(e.getMessage().contains("1.5"), e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new BoxPlot(ax, new double[][] {{1, 2}}));
    }
}
