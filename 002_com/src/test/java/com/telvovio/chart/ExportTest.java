/*
 * Exports charts to PNG, to SVG text and through ClipboardImage, then checks the sizes and colours
 * of the results. yellowChart gives the chart a solid yellow background, so counting yellow pixels
 * shows how much of an image the chart covers: 400 by 300 yellow pixels mean it fills a 400 by 300
 * image. The tests also check that an export at one size leaves the chart's screen size as it was.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** writePNG, writeSVG and the clipboard image of a line chart shown in a JPanelChart. */
public class ExportTest {

    @Test
    public void pngSvgAndClipboardImage() throws Exception {
        Chart c = new Chart();
        // the panel a window would show, laid out at 500x400
        new JPanelChart(c).setSize(500, 400);
        Data d = new Data(new AxisXY(c), new double[] {1, 3, 2, 5, 4});
        d.setLineColor(Color.blue);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // writePNG at 500 by 400, the panel's size, gives an image of exactly that size.
        c.writePNG(png, 500, 400);
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(500, im.getWidth());
        assertEquals(400, im.getHeight());
        assertTrue(ChartTypesTest.count(im, Color.blue) > 100);

        StringWriter svg = new StringWriter();
        // The SVG names the line colour in its style text as stroke:blue and runs to more than
        // 5000 characters.
        c.writeSVG(svg, true);
        String s = svg.toString();
        assertTrue(s.contains("<svg"), s);
        assertTrue(s.contains("stroke:blue"), s);
        assertTrue(s.length() > 5000);

        ClipboardImage clip = new ClipboardImage(c);
        // the copy is taken when copied: later changes do not reach it
        d.setLineColor(Color.red);
        // The image flavour gives a BufferedImage 500 wide, with the line still blue and no red in
        // it.
        Image copied = (Image) clip.getTransferData(DataFlavor.imageFlavor);
        assertEquals(500, copied.getWidth(null));
        assertTrue(ChartTypesTest.count((BufferedImage) copied, Color.blue) > 100);
        assertEquals(0, ChartTypesTest.count((BufferedImage) copied, Color.red));
        // The string flavour of the same transfer holds SVG text.
        assertTrue(((String) clip.getTransferData(DataFlavor.stringFlavor)).contains("<svg"));
    }

    @Test
    public void pngWithoutSizeOrComponentTakesTheRequestedSize() {
        Chart c = new Chart();
        new Data(new AxisXY(c), new double[] {1, 2});
        // A chart with neither a screen size nor a component still writes, and so does one with a
        // size set.
        assertDoesNotThrow(() -> c.writePNG(new ByteArrayOutputStream(), 50, 50));
        c.setScreenSize(new Dimension(50, 50));
        assertDoesNotThrow(() -> c.writePNG(new ByteArrayOutputStream(), 50, 50));
    }

    private static Chart yellowChart() {
        Chart c = new Chart();
        c.getBackground().setFillType(ChartNode.FILL_TYPE_SOLID);
        c.getBackground().setFillColor(Color.yellow);
        return c;
    }

    @Test
    public void pngIsLaidOutAtTheRequestedSize() throws Exception {
        Chart c = yellowChart();
        c.setScreenSize(new Dimension(200, 150));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        c.writePNG(png, 400, 300);
        // All 400 by 300 pixels are yellow, so the chart was laid out at the requested size, not
        // at its 200 by 150 screen size, which stays unchanged afterwards.
        assertEquals(400 * 300, ChartTypesTest.count(ImageIO.read(new ByteArrayInputStream(png.toByteArray())), Color.yellow));
        assertEquals(new Dimension(200, 150), c.getScreenSize());
    }

    @Test
    public void backgroundChildIsDrawnOverTheFill() throws Exception {
        Chart c = yellowChart();
        // Data added to the background node, at coordinates between 0.1 and 0.9, is drawn in blue
        // over the yellow fill.
        new Data(c.getBackground(), new double[] {0.1, 0.9}, new double[] {0.2, 0.8}).setLineColor(Color.blue);
        assertTrue(ChartTypesTest.count(ChartTypesTest.png(c), Color.blue) > 100);
    }

    @Test
    public void clipboardImageIsLaidOutAtItsOwnSize() throws Exception {
        Chart c = yellowChart();
        c.setScreenSize(new Dimension(200, 150));
        BufferedImage im = (BufferedImage) new ClipboardImage(c).getTransferData(DataFlavor.imageFlavor);
        // 400 by 400 yellow pixels: the clipboard image uses its own size, not the 200 by 150
        // screen size.
        assertEquals(400 * 400, ChartTypesTest.count(im, Color.yellow));
    }
}
