/*
 * Draws one legend row: the node's title as text, followed by a small sample made of the node's
 * fill, marker, line or image, each chosen by bits of type. The row is placed at the legend's
 * top-left device point. Legend.paint shifts the drawing between rows, so each item draws at the
 * same mapped point and still lands on its own row. The measured row size is stored with setSize,
 * and Legend reads it back to work out the spacing.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Hashtable;

/**
 * An entry of a Legend, drawing the title and the fill, marker, line or
 * image of a <code>ChartNode</code>.
 */
public class LegendItem extends Data {
	private static final long serialVersionUID = -8343710856085314908L;
	private static final int __LINE = Messages.check(0);

    private ChartNode node;
    private int type;
    
    public LegendItem(Legend a, int type, ChartNode node) {
        super(a);
        this.node = node;
        this.type = type;
    }
    
    /**
     * The node is cloned with the same table as the item, so the copy points at a cloned node
     * instead of sharing the original.
     */
    public Object clone(Hashtable htable) {
        LegendItem item = (LegendItem)super.clone(htable);
        item.node = (ChartNode)node.clone(htable);
        return item;
    }
    
    public void paint(Draw d) {
        if (!getPaint()) return;
        Legend axis = (Legend)getAxis();
        // Set while the sample is drawn and cleared to null at the end, so drawing code can tell
        // legend samples apart from the node's normal plot.
        node.setAttribute("DrawingLegend#", Boolean.TRUE);
        int[] xy = {0, 0};
        axis.mapUserToDevice(0.0, 1.0, xy);
        // Moves the row two pixels below the legend's top edge.
        xy[1] += 2;
        // With a font scale of 1.0, fontSize is 10, halfFont 5 and dx 15. The text starts 15
        // pixels right of the row origin and the row is 5+15+textWidth wide.
        int fontSize = (int)Math.round(10.0*d.getScaleFont());
        int halfFont = fontSize/2;
        Text t = node.getTitle();
        if (t == null) t = new Text("");
        Text text = new Text(t.getString());
        d.setNode(this);
        d.startText();text.setDefaultAlignment(17);
        int dx = (int)(1.5*fontSize);
        Dimension d2 = d.drawText(text, xy[0]+dx, xy[1]);
        d.endText();

        Dimension d1 = new Dimension(halfFont+dx+d2.width, d2.height);
        int halfHeight = d2.height/2;
        d.setNode(node);
        // type is a bit set selecting fill (4), marker (2), line (1) and image (32)
        if (isBitSet(type, 4)) {
            d.startFill();
            // Draws a fontSize square, 10 by 10 at scale 1.0, centred vertically on the text line
            // at the row's left edge.
            d.fillRectangle(xy[0], xy[1]+halfHeight-fontSize/2, fontSize, fontSize);
            d.endFill();
        }
        if (isBitSet(type, 2)) {
            boolean hasMkSize = node.isAttributeSetAtThisNode("MarkerSize");
            double mkSize = node.getMarkerSize();
            // The marker is drawn at size 0.75 for the legend. Afterwards an explicit size set at
            // this node is restored, and otherwise the attribute is cleared so the node does not
            // keep 0.75.
            node.setMarkerSize(0.75);
            d.startMarker();
            d.drawMarker(xy[0]+halfFont, xy[1]+halfHeight);
            d.endMarker();
            if (hasMkSize) {
                node.setMarkerSize(mkSize);
            }
            else {
                node.setAttribute("MarkerSize", null);
            }
        }
        if (isBitSet(type, 1)) {
            d.startLine();
            // A horizontal stroke fontSize pixels long at the text's vertical centre.
            d.drawLine(xy[0], xy[1]+halfHeight, xy[0]+fontSize, xy[1]+halfHeight);
            d.endLine();
        }
        if (isBitSet(type, 32)) {
            Image im = node.getImage();
            d.startImage();
            // The image's left edge sits at the row origin and it is centred vertically on the
            // text.
            d.drawImage(im, xy[0], xy[1]+halfHeight-im.getHeight(null)/2);
            d.endImage();
        }
        setSize(d1);
        node.setAttribute("DrawingLegend#", null);
    }
    
    public Text getNodeTitle() {
        return node.getTitle();
    }
    
    public ChartNode getNode() {
        return node;
    }
}
