/*
 * Drives a JFrameChart window on a display and checks the menu bar texts, a tool tip on mouse
 * move, File / Save As to PNG and to SVG, Edit / Copy to the system clipboard, and printing to a
 * page. Swing work runs on the event thread through invokeLater or invokeAndWait, while the test
 * thread polls with short sleeps for the file chooser dialog and for the saved file. The class
 * timeout runs each test in a separate thread, so a modal dialog that never closes fails the test
 * after 60 seconds rather than blocking. Both tests dispose their frame in finally.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The chart window and its menus (needs the X display .ci/run starts). */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class JFrameChartTest {

    /**
     * Searches the component tree depth first and returns the first JFileChooser found, or null
     * when there is none.
     */
    private static JFileChooser findChooser(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JFileChooser) return (JFileChooser) k;
            if (k instanceof Container) {
                JFileChooser f = findChooser((Container) k);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks File / Save As..., picks the filter and file in the chooser and approves. */
    private static void saveAs(JFrameChart frame, File file, String extension) throws Exception {
        // Menu 0, item 1 is Save As..., as the menu text check in the test confirms.
        JMenuItem saveAs = frame.getJMenuBar().getMenu(0).getItem(1);
        // invokeLater is used because invokeAndWait would not return until the modal dialog opened
        // by the click was closed.
        SwingUtilities.invokeLater(saveAs::doClick);
        JFileChooser chooser = null;
        // Polls up to 100 times at 50 ms, about 5 seconds, for a showing dialog that holds a
        // chooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog) chooser = findChooser((JDialog) w);
        }
        assertNotNull(chooser);
        // The lambda needs an effectively final copy of chooser.
        JFileChooser fc = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // The last filter that accepts a name such as x.png is selected.
            for (javax.swing.filechooser.FileFilter ff : fc.getChoosableFileFilters())
                if (ff.accept(new File("x" + extension))) fc.setFileFilter(ff);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        // Waits up to about 2 seconds for the file to get content, then 100 ms more so the writing
        // can finish after the first bytes.
        for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(20);
        Thread.sleep(100);
    }

    @Test
    public void windowMenusSaveAndCopy(@TempDir File dir) throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        Data d = new Data(axis, new double[] {1, 3, 2, 5, 4});
        d.setLineColor(Color.blue);
        d.setToolTip("the data");
        new ToolTip(d);
        JFrameChart frame = new JFrameChart(chart);
        try {
            frame.setVisible(true);
            assertSame(chart, frame.getChart());
            assertSame(frame.getPanel(), chart.getComponent());
            // null stands for the separator between Save As... and Exit, where getItem returns
            // null.
            String[][] menus = {{"File", "Print...", "Save As...", null, "Exit"}, {"Edit", "Copy"}, {"Help", "About"}};
            for (int i = 0; i < menus.length; i++) {
                JMenu m = frame.getJMenuBar().getMenu(i);
                assertEquals(menus[i][0], m.getText());
                for (int j = 1; j < menus[i].length; j++)
                    assertEquals(menus[i][j], m.getItem(j - 1) == null ? null : m.getItem(j - 1).getText());
            }

            // moving the mouse onto the line shows its tool tip
            Thread.sleep(300);
            // After the pause lets the window lay out, the second data point (1, 3) is mapped to
            // pixels for the mouse event.
            int[] p = new int[2];
            axis.mapUserToDevice(1, 3, p);
            JPanelChart panel = frame.getPanel();
            // The event is dispatched on the event thread straight to the panel, and the panel's
            // tool tip text must then be the data node's tool tip.
            SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new java.awt.event.MouseEvent(panel,
                java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, p[0], p[1], 0, false)));
            assertEquals("the data", panel.getToolTipText());

            File png = new File(dir, "chart.png");
            saveAs(frame, png, ".png");
            BufferedImage im = ImageIO.read(png);
            // The saved PNG is 500 pixels wide, the same width as the copied image below.
            assertEquals(500, im.getWidth());
            assertTrue(ChartTypesTest.count(im, Color.blue) > 100);
            File svg = new File(dir, "chart.svg");
            saveAs(frame, svg, ".svg");
            assertTrue(new String(Files.readAllBytes(svg.toPath()), "UTF-8").contains("<svg"));

            // Edit / Copy places an image on the system clipboard, which reads back 500 wide.
            SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
            Image copied = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
            assertEquals(500, copied.getWidth(null));

            // A panel created without a chart still returns a chart.
            assertNotNull(new JPanelChart().getChart());

            // what File / Print hands the printer job: one page
            java.awt.Graphics g = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).getGraphics();
            // Page 0 exists and page 1 does not, so printing produces exactly one page.
            assertEquals(java.awt.print.Printable.PAGE_EXISTS, chart.print(g, new java.awt.print.PageFormat(), 0));
            assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, chart.print(g, new java.awt.print.PageFormat(), 1));
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void printFitsThePageAndLeavesTheWindowAsItWas() throws Exception {
        Chart chart = new Chart();
        new Data(new AxisXY(chart), new double[] {1, 3, 2, 5, 4}).setLineColor(Color.blue);
        chart.getBackground().setFillType(ChartNode.FILL_TYPE_SOLID);
        chart.getBackground().setFillColor(Color.yellow);
        JFrameChart frame = new JFrameChart(chart);
        try {
            frame.setVisible(true);
            JPanelChart panel = frame.getPanel();
            // Two images of the panel's size capture the window before and after printing.
            BufferedImage before = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            BufferedImage after = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> panel.paint(before.getGraphics()));

            java.awt.print.PageFormat pf = new java.awt.print.PageFormat();
            BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Printing draws onto the page image using the default PageFormat.
            chart.print(page.getGraphics(), pf, 0);
            // the yellow background shows where the chart landed
            int x0 = page.getWidth(), x1 = -1, y0 = page.getHeight(), y1 = -1;
            // Finds the bounding box of the yellow pixels.
            for (int x = 0; x < page.getWidth(); x++)
                for (int y = 0; y < page.getHeight(); y++)
                    if ((page.getRGB(x, y) & 0xffffff) == 0xffff00) {
                        x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
            // The chart must lie inside the imageable area, span its width to within 2 pixels, and
            // keep the panel's aspect ratio to within 0.01.
            assertTrue(x0 >= pf.getImageableX() && x1 < pf.getImageableX() + pf.getImageableWidth(), x0 + ".." + x1);
            assertTrue(y0 >= pf.getImageableY() && y1 < pf.getImageableY() + pf.getImageableHeight(), y0 + ".." + y1);
            assertEquals(pf.getImageableWidth(), x1 - x0 + 1, 2);
            assertEquals((double) panel.getWidth() / panel.getHeight(), (x1 - x0 + 1.0) / (y1 - y0 + 1), 0.01);

            // After printing, the screen size is back at the panel's size, and the window draws
            // the same number of blue pixels as before.
            assertEquals(panel.getSize(), chart.getScreenSize());
            SwingUtilities.invokeAndWait(() -> panel.paint(after.getGraphics()));
            assertEquals(ChartTypesTest.count(before, Color.blue), ChartTypesTest.count(after, Color.blue));
            assertTrue(ChartTypesTest.count(after, Color.blue) > 100);
        } finally {
            frame.dispose();
        }
    }
}
