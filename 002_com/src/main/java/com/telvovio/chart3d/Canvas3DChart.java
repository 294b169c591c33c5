package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Raster;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

/**
 * This is the primary canvas for 3D charts that support OpenGL and
 * Direct3D.  It contains the rendered 3D chart. A {@code Canvas3DChart}
 * is constructed from a {@link Chart3D}.
 */
public class Canvas3DChart extends Canvas3D {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 989828976762510231L;
        
        /**
         * An interface to paint the contents of the overlay canvas.
         * @see #addPreRenderPaint
         * @see #addPostRenderPaint
         */
        public interface Paint {
            
                /**
                 * Paints this overlay canvas
                 * Note: {@code paint} is executed on the Java3D rendering 
                 *     thread. Need to request a lock Group.
                 * @param g the {@code Graphics2D} context for
                 *   painting
                 */
                void paint(Graphics g);
            
        }

    private Chart3D chart;

    // Default constructor.
    public Canvas3DChart() {
        this(new Chart3D());
    }

    /**
     * Constructs a {@code Canvas3DChart} associated with a
     * {@link Chart3D} instance.
     *
     * @param c the {@code Chart3D} instance
     */
    public Canvas3DChart(Chart3D c) {
        // false makes this an on-screen canvas.
        super(getPreferredConfiguration(), false);
        this.chart = c;
        // The chart gets a link back to this canvas.
        c.setCanvas(this);
    }

    /**
     * Constructs an offscreen {@code Canvas3DChart} with a specified
     * {@code Chart3D}.
     *
     * @param c the {@code Chart3D} instance
     * @param offscreen the flag indicating whether or not we are constructing
     *        an offscreen renderer
     */
    public Canvas3DChart(Chart3D c, boolean offscreen) {
        // The configuration comes from the default screen device, with the offscreen flag passed
        // straight through.
        super(getOffscreenGraphicsConfig(), offscreen);
        this.chart = c;
        c.setCanvas(this);
    }

    /**
     * May return null. If it does, outside headless mode and unless com.telvovio.license.popup is
     * "false", the user is asked whether to continue.
     */
    private static GraphicsConfiguration getPreferredConfiguration() {
        GraphicsConfiguration gc = SimpleUniverse.getPreferredConfiguration();
        if (gc == null) {
            boolean isHeadless = "true".equals(System.getProperty("java.awt.headless", "false"));
            boolean dialogShown = "true".equals(System.getProperty("com.telvovio.license.popup", "true"));
            if(!isHeadless && dialogShown){
                String msg = Messages.formatMessage("com.telvovio.chart3d.ErrorMessages", "Canvas3D.UnsupportedHardware", (Object[]) null);
                try {
                    ResourceBundle rb = ResourceBundle.getBundle("com.telvovio.ErrorMessages");
                    String buttonCont = rb.getString("license.dialog.continue");
                    String buttonExit = rb.getString("license.dialog.exit");
                    String[] buttons = { buttonCont, buttonExit };
                    // buttons[1] (exit) is the default choice.
                    int response = JOptionPane.showOptionDialog(null, msg, "com.telvovio.chart3d", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
                    // Any answer except the first button, including closing the dialog
                    // (CLOSED_OPTION), ends the JVM with status 1.
                    if (response != JOptionPane.YES_OPTION) System.exit(1);
                }
                catch (UnsupportedOperationException uoe) {                    
                }
            }
        }
        return gc;
    }

    /**
     * Returns the underlying {@link Chart3D} instance.
     * @return The underlying {@code Chart3D}.
     */
    public Chart3D getChart3D() {
        return chart;
    }
    
   /**
     * Renders the associated {@link Chart3D} instance.
     */
    public void render() {
        // The chart is initialized before the view is touched. getView is null until the canvas is
        // attached to a view.
        chart.init();
        if(getView()!=null){
            // With false, transparent objects also write the depth buffer.
            getView().setDepthBufferFreezeTransparent(false);
        }
    }

        private static GraphicsConfiguration getOffscreenGraphicsConfig() {
                GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
                // An offscreen canvas is never swapped, so double buffering is not needed.
                // Antialiasing is preferred, not required.
                template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
                template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
                
                GraphicsEnvironment env   = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice      dev   = env.getDefaultScreenDevice();
                GraphicsConfiguration gc  = dev.getBestConfiguration(template);
                
                return gc;
        }
        
    private List listPreSwapPaint;

    private List listPostSwapPaint;

    /**
     * Adds an overlay canvas, on top of the 3D canvas.
     * Note: Paints drawn here will be mirrored onto the offscreen
     *     canvas.
     * Note: {@code paint} is executed on the Java3D rendering
     *     thread. Need to request a lock with a Group.
     * @param paint an interface that paints the onto the {@code Graphics2D}
     *   context.
     * @see #removePreRenderPaint
     */
    public synchronized void addPreRenderPaint(Paint paint) {
        // The list is created lazily. Synchronization matches preRender, which iterates it on the
        // rendering thread.
        if (listPreSwapPaint == null) { 
            listPreSwapPaint = new ArrayList();
        }
        listPreSwapPaint.add(paint);
    }

    /**
     * Adds an overlay canvas, on top of the 3D canvas.
     * Note: Paints drawn here will NOT be mirrored onto the offscreen
     *     canvas.
     * Note: {@code paint} is executed on the Java3D rendering
     *     thread. Need to request a lock with a Group.
     * @param paint an interface that paints the onto the {@code Graphics2D}
     *   context.
     * @see #removePostRenderPaint
     */
    public synchronized void addPostRenderPaint(Paint paint) {
        if (listPostSwapPaint == null) {
            listPostSwapPaint = new ArrayList();
        }
        listPostSwapPaint.add(paint);
    }

    /**
     * Removes an overlay canvas.
     * @param paint Remove canvas drawn pre rendering.
     * @see #addPreRenderPaint */
    public synchronized void removePreRenderPaint(Paint paint) {
        if (listPreSwapPaint != null) {
            listPreSwapPaint.remove(paint);
        }
    }

    /**
     * Removes an overlay canvas.
     * @param paint Remove canvas drawn post rendering.
     * @see #addPostRenderPaint */
    public synchronized void removePostRenderPaint(Paint paint) {
        if (listPostSwapPaint != null) {
            listPostSwapPaint.remove(paint);
        }
    }

    /**
     * Transient: a pending write request is not serialized.
     */
    private transient String writeFilename = null;
    private transient String writeFormat = "PNG";

    // Frames begun since the chart's scene is live (set by Chart3D.init). A read or write asked
    // for during frame n takes the image of frame n + 2, the first drawn single-buffered
    // throughout, read by its postRender.
    transient volatile boolean sceneLive;
    private transient long frames;
    private transient long readAfter = Long.MAX_VALUE;
    private transient BufferedImage frameImage;
    private transient Boolean doubleBuffer;

    // Execute paint code on the Java3D rendering thread.
    @Override
    public synchronized void preRender() {
        if (sceneLive) frames++;
        // Java 3D calls preRender after clearing the canvas and before drawing the scene, so these
        // paints lie beneath the 3D content.
        if (listPreSwapPaint != null) {
            J3DGraphics2D g = getGraphics2D();
            Iterator iter = listPreSwapPaint.iterator();
            while (iter.hasNext()) {
                ((Paint) iter.next()).paint(g);
            }
            // Nothing drawn shows until flushed. false returns without waiting for completion.
            g.flush(false);
        }
    }

    // Execute paint code on the Java3D rendering thread.
    @Override
    public synchronized void postRender() {
        // postRender runs after the scene is drawn and before the swap, so these paints lie on top
        // of it.
        if (listPostSwapPaint != null) {
            J3DGraphics2D g = getGraphics2D();
            Iterator iter = listPostSwapPaint.iterator();
            while (iter.hasNext()) {
                ((Paint) iter.next()).paint(g);
            }
            g.flush(false);
        }
        // The whole frame, paints included, is drawn: a pending read takes it. Until then each
        // frame asks for the next, so a still scene is read too.
        if (frames > readAfter) {
            readAfter = Long.MAX_VALUE;
            frameImage = readFrame();
            notifyAll();
        } else if (readAfter != Long.MAX_VALUE) {
            getView().repaint();
        }
    }

    /**
     * Write this image to a file.
     * @param filename the name of the destination file
     * @param format the format to use (e.g. "PNG", "JPG")
     * @see com.telvovio.chart3d.Canvas3DChart.Paint
     */
    public synchronized void write(String filename, String format) {
        // Only records the request and starts the frames it waits for (see requestFrame). The file
        // is written on the rendering thread by the postSwap of the frame read. Two calls before
        // that keep only the last.
        writeFilename = filename;
        writeFormat = format;
        requestFrame();
    }

    // Writes the pending image request, if any, after the buffer swap, and gives the canvas its
    // double buffering back once no read is pending.
    @Override
    public synchronized void postSwap() {
        if (writeFilename != null && frameImage != null) {
            try {
                // The image postRender read of the finished frame.
                BufferedImage image = frameImage;
                FileOutputStream fos =
                    new FileOutputStream(writeFilename);
                try {
                    String format = writeFormat != null ? writeFormat : "PNG";
                    // ImageIO.write returns false when no writer exists for the format. The data then
                    // goes out as PNG under the given name.
                    if (!ImageIO.write(image, format, fos))
                        ImageIO.write(image, "PNG", fos);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                Warning.print(this, "com.telvovio.chart3d", "Canvas3DChart.WriteImage",
                    new Object[] { writeFilename, e.getLocalizedMessage()});
            } finally {
                // The request is cleared even on failure, so each write call produces one attempt.
                writeFilename = null;
            }
        }
        if (readAfter == Long.MAX_VALUE && doubleBuffer != null) {
            setDoubleBufferEnable(doubleBuffer.booleanValue());
            doubleBuffer = null;
        }
    }

    /**
     * Read the raster used to write.
     * @return the raster
     * @see com.telvovio.chart3d.Canvas3DChart.Paint
     */
    public BufferedImage readRaster() {
        BufferedImage image;
        synchronized (this) {
            requestFrame();
            try {
                for (int i = 0; i < 50 && frameImage == null && getView() != null; i++) {
                    getView().repaint();
                    wait(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            image = frameImage;
        }
        // A canvas that draws no frame is read as it stands.
        return image != null ? image : readFrame();
    }

    // A double-buffered canvas reads black, so the canvas draws single-buffered until a whole
    // frame drawn that way is read.
    private void requestFrame() {
        if (doubleBuffer == null) {
            doubleBuffer = Boolean.valueOf(getDoubleBufferEnable());
            setDoubleBufferEnable(false);
        }
        readAfter = frames + 1;
        frameImage = null;
    }

    // Reads the canvas's buffer as it stands.
    private BufferedImage readFrame() {
        Point3f pos = new Point3f(-1.0f, -1.0f, -1.0f);
        Dimension d = this.getSize();
        // The buffer matches the current canvas size. A resize between frames changes the image
        // size.
        BufferedImage bi = new BufferedImage(d.width, d.height,
            BufferedImage.TYPE_INT_RGB);
        ImageComponent2D ic = new ImageComponent2D(
            ImageComponent2D.FORMAT_RGB, bi);
        Raster r = new Raster(pos, Raster.RASTER_COLOR,
            0, 0, d.width, d.height, ic, null);
        this.getGraphicsContext3D().readRaster(r);
        // Returns the image filled by the read, not a copy of the canvas.
        return r.getImage().getImage();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Flushes the windowing system's pending drawing so the canvas appears up to date.
        Toolkit.getDefaultToolkit().sync();
    }
}
