/*
 * Paints a delegate Paint once into an ARGB image of the given size and crops it to the bounding
 * box of its visible pixels. Every paint call then draws that cached image. Non-negative x and y
 * are offsets from the parent's top-left corner. Negative ones count from the right or bottom
 * edge, using the parent size taken at construction, and a resize listener keeps that size
 * current.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

/**
* Paints buffered images on to a 3D chart.
* <p>
* Images are read once, trimmed to transparent space and then stored
* in a BufferedImage.
* </p>
*/
public class BufferedPaint implements Canvas3DChart.Paint, Cloneable {

    private BufferedImage image;
    private int x;
    private int y;
    private int width;
    private int height;
    private Dimension size;
    
    public BufferedPaint (Canvas3DChart.Paint delegate, int x, int y, int width, int height,
        Component parent) {

        // Only negative sizes are rejected here; zero passes this check.
        if (width < 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart3d", "NotPositive",
                new Object[] { "width", new Integer(width) });
        if (height < 0)
            Messages.throwIllegalArgumentException("com.telvovio.chart3d", "NotPositive",
               new Object[] { "height", new Integer(height) });
        
        this.x = x; this.y = y; this.width = width; this.height = height;
        // paint needs this size to resolve negative offsets.
        size = parent.getSize();
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The delegate draws in image coordinates, so only what it paints inside 0..width and
        // 0..height is kept.
        delegate.paint(g);
        g.dispose();
        image.flush();
        // trim replaces image, width and height, so paint draws the cropped size.
        trim();
        // Negative positions are relative to the right/bottom edge, so track resizes.
        if (x < 0 || y < 0)
            parent.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    size = e.getComponent().getSize();
                }
            });
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy, so the clone shares its image and size with the original.
        return super.clone();
    }
    
    public void trim() {
        final int PRE = 1;
        final int RUN = 2;
        
        int state = PRE;
        int x0 = -1;
        int x1 = -1;
        int y0 = -1;
        int y1 = -1;
        
        // Scans rows top to bottom and counts fully transparent and opaque white pixels as
        // background. The first visible pixel fixes y0. Later visible pixels widen x0..x1 and move
        // y1 down. If visible pixels lie only at (10,5) and (40,20), the image is cropped to 31 by
        // 16.
        int[] dArray = new int[width];
        for (int y = 0; y < height; y++) {
            // One row buffer is reused for every row.
            dArray = image.getRGB(0, y, width, 1, dArray, 0, width);
            for (int x = 0; x < width; x++) {
                boolean transparent = 
                    dArray[x]==0x00000000 || dArray[x]==0xffffffff;
                switch (state) {
                case PRE:
                    if (!transparent) {
                        state = RUN;
                        x1 = x0 = x;
                        y1 = y0 = y;
                    }
                    break;
                case RUN:
                    if (!transparent) {
                        x0 = Math.min(x, x0);
                        x1 = Math.max(x, x1);
                        y1 = y;
                    }
                    break;
                }
            }
        }
        // Nothing but background: keep the image as painted.
        if (state == PRE)
            return;
        // Release the unneeded memory.
        image = image.getSubimage(x0, y0, x1-x0+1, y1-y0+1);
        // width and height must match the cropped image, because paint uses them for placement.
        width = x1-x0+1;
        height = y1-y0+1;
    }
    
    public void paint(Graphics g) {
        
        // For x = -10, a parent width of 400 and a trimmed width of 50, the image is drawn at 340,
        // so its right edge sits 10 pixels inside the parent.
        int x0 = x >= 0 ? x : size.width - width + x;
        int y0 = y >= 0 ? y : size.height - height + y;
        g.drawImage(image, x0, y0, width, height, null);
    }
    
}
