package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class Chart extends ChartNode
	implements Cloneable, Printable {

    private static final long serialVersionUID = 7679646247635478884L;

    private static final int check = Messages.check(0);

    private transient Image imageBuffer;
    private transient boolean imageBufferIsDirty = true;
    private transient List mouseListenerList;
    private transient List mouseMotionListenerList;

    public Chart() {
	this((Component) null);
    }

    public Chart(Component c) {
	super(null);

	setName("Chart Root");
	setComponent(c);

	reset();
    }

    public Chart(Image i) {
	this(new ImageComponent(i));
    }

    /**
     * Pick the object underneath the mouse event.
     *
     * @param e mouse event
     *
     * @see DrawPick
     **/
    public void pick(MouseEvent e) {
	Component c = getComponent();
	if (c == null) {
	    return;
	}
	// The chart is painted through DrawPick before fire(), so hits are gathered during the paint.
	// With no component this does nothing.
	DrawPick pick =
	    new DrawPick(e, c.getGraphics(), getScreenSize());
	paint(pick);
	pick.fire();
    }

    /**
     * Clone this object using a map with an initial capacity of 30.
     *
     * @see ChartNode
     **/
    public Object clone() {
	return clone(new HashMap(30));
    }

    /**
     * Clone the chart.
     *
     * @see ChartNode
     **/
    public Object clone(Map schema) {
	return super.clone(schema);
    }

    /**
     * Reset the chart
     **/
    public void reset() {
	Component c = getComponent();
	// The component is kept and re-applied across super.reset(), so resetting does not detach the
	// chart from its drawing component.
	super.reset();
	setComponent(c);

	Background b = new Background(this);
	b.setFillOutlineType(0);

	ChartTitle title = new ChartTitle(this);
	setChartTitle(title);

	Legend l = new Legend(this);
	setAttribute("Legend", l);

	setAttribute("Chart", this);

	// This axis is never painted and covers the full viewport. paintSetup sets its windows to the
	// pixel viewport, so it maps to screen pixels.
	AxisXY sa = new AxisXY(this);
	sa.setName("AxisXY (Screen)");
	sa.setAutoscaleInput(0);
	sa.setPaint(false);
	sa.setViewport(0.0, 1.0, 0.0, 1.0);
	setAttribute("ScreenAxis", sa);
    }

    /**
     * Specify the chart's drawing component.
     **/
    public void setComponent(Component c) {
	setAttribute("Component", c);

	// Listeners queued while there was no component are attached here and the queue is dropped. If
	// c is null, the queue is kept.
	if (c != null && mouseListenerList != null) {
	    Iterator i = mouseListenerList.iterator();
	    while (i.hasNext()) {
		c.addMouseListener((MouseListener) i.next());
	    }
	    mouseListenerList = null;
	}

	if (c != null && mouseMotionListenerList != null) {
	    Iterator i = mouseMotionListenerList.iterator();
	    while (i.hasNext()) {
		c.addMouseMotionListener((MouseMotionListener) i.next());
	    }
	    mouseMotionListenerList = null;
	}
    }

    /**
     * Add a mouse listener to the Chart.
     **/
    public void addMouseListener(MouseListener ml) {
	// With no component yet, the listener is queued until setComponent supplies one.
	Component c = getComponent();
	if (c != null) {
	    c.addMouseListener(ml);
	} else {
	    if (mouseListenerList == null) {
		mouseListenerList = new ArrayList();
	    }
	    mouseListenerList.add(ml);
	}
    }

    /**
     * Add a mouse motion listener to the Chart.
     **/
    public void addMouseMotionListener(MouseMotionListener mml) {
	Component c = getComponent();
	if (c != null) {
	    c.addMouseMotionListener(mml);
	} else {
	    if (mouseMotionListenerList == null) {
		mouseMotionListenerList = new ArrayList();
	    }
	    mouseMotionListenerList.add(mml);
	}
    }

    /**
     * Add a legend item.
     *
     * @param s  integer passed on to the new legend item.
     * @param a  the ChartNode the legend item represents.
     **/
    public void addLegendItem(int s, ChartNode a) {
	Legend l = getLegend();
	l.addItem(new LegendItem(l, s, a));
    }

    /**
     * Garbage cleanup.
     **/
    public void finalize() {
	if (imageBuffer != null) {
	    imageBuffer.flush();
	    imageBuffer = null;
	}
    }

    /**
     * Force a repaint.
     **/
    public void repaint() {
	imageBufferIsDirty = true;
    }

    /**
     * Paint the chart.
     *
     * @see Draw
     **/
    public synchronized void paint(Draw d) {
	// Every descendant gets prePaint, parents before their children, before any drawing starts.
	doPrePaint(this);

	d.start(this);

	Legend l = getLegend();
	// Items are cleared on every paint so they do not pile up. The legend is painted only after
	// all the other children.
	l.removeAllItems();

	ChartNode[] child = getChildren();
	int n = child.length;
	for (int i = 0; i < n; i++) {
	    // Axis mappings are set up even for axes that are not painted.
	    if (child[i] instanceof Axis) {
		((Axis) child[i]).setupMapping();
	    }
	    if (!(child[i] instanceof Legend)) {
		if (child[i].getPaint()) {
		    child[i].paint(d);
		}
	    }
	}
	l.paint(d);

	d.stop();
    }

    private void doPrePaint(ChartNode node) {
	ChartNode[] child = node.getChildren();
	int n = child.length;
	for (int i = 0; i < n; i++) {
	    child[i].prePaint();
	    doPrePaint(child[i]);
	}
    }

    /**
     * Part of <code>Component.paint</code>. Redraws the buffered image
     *   unless a repaint was requested, in which case the chart is
     *   painted anew.
     **/
    public void update(Graphics g) {
	// A clean buffer is copied as it stands; a dirty one triggers a full paint.
	if (!imageBufferIsDirty) {
	    Component c = getComponent();
	    if (c == null) {
		return;
	    }
	    // The viewport is {left, right, top, bottom} in pixels: width is [1]-[0], height is
	    // [3]-[2], and the image is placed at ([0], [2]).
	    int[] viewport = getScreenViewport();
	    if (viewport == null) {
		return;
	    }
	    Graphics offScreen = imageBuffer.getGraphics();
	    offScreen.translate(-viewport[0], -viewport[2]);
	    Rectangle clip = g.getClipBounds();
	    Rectangle view = new Rectangle(viewport[0],
		viewport[2],
		viewport[1] - viewport[0],
		viewport[3] - viewport[2]);
	    if (!clip.intersects(view)) {
		offScreen.dispose();
		return;	    // optimization
	    }
	    g.drawImage(imageBuffer, viewport[0], viewport[2], c);
	    offScreen.dispose();

	} else {
	    paint(g);
	}
    }

    /**
     * Part of <code>Component.paint</code>. If the Chart has not
     *    changed sizes then refresh the image. Otherwise paint a new
     *    image.
     **/
    public void paint(Graphics g) {
	if (!getPaint()) {
	    return;
	}

	Component c = getComponent();
	if (c == null) {
	    return;
	}
	int[] viewport = getScreenViewport();
	if (viewport == null) {
	    return;
	}

	paintSetup(g, viewport);

	try {
	    if (!getDoubleBuffering()) {
		// Throwing here lands in the catch below, so turning double buffering off uses the same
		// unbuffered path as any failure while buffering, such as createImage returning null.
		throw new Exception();
	    }
	    int w = viewport[1] - viewport[0];
	    int h = viewport[3] - viewport[2];
	    // The buffer is reused across paints and rebuilt only when the viewport size changes.
	    if ((imageBuffer != null) &&
		((imageBuffer.getWidth(c) != w) ||
		(imageBuffer.getHeight(c) != h))) {
		// reset the image
		imageBuffer.flush();
		imageBuffer = null;
	    }
	    if (imageBuffer == null) {
		imageBuffer = c.createImage(w, h);
	    }
	    Graphics offScreen = imageBuffer.getGraphics();
	    // Shifting by the viewport origin lets the chart draw in component coordinates while its
	    // top-left corner lands at the buffer's origin.
	    offScreen.translate(-viewport[0], -viewport[2]);

	    paintChart(offScreen);

	    g.drawImage(imageBuffer, viewport[0], viewport[2], c);
	    offScreen.dispose();

	    // Cleared only after a complete buffered paint, so update() reuses the buffer only when it
	    // holds a finished image. repaint() sets the flag again.
	    imageBufferIsDirty = false;

	} catch (Exception e) {
	    // fall back to painting without double buffering
	    paintChart(g);
	}
    }

    /**
     * Return an image of the graphics.
     **/
    public Image paintImage() {
	// Returns null when there is no component or no viewport.
	Component c = getComponent();
	if (c == null) {
	    return null;
	}
	int[] viewport = getScreenViewport();
	if (viewport == null) {
	    return null;
	}

	Image image = c.createImage(viewport[1] - viewport[0],
	    viewport[3] - viewport[2]);
	Graphics g = image.getGraphics();

	paintSetup(g, viewport);
	paintChart(g);
	g.dispose();

	return image;
    }

    private void paintSetup(Graphics g, int[] viewport) {
	AxisXY a = getScreenAxis();

	Axis1D horiz = a.getAxisX();
	// The screen axis window is the pixel viewport, so it changes whenever the component is
	// resized.
	horiz.setWindow(new double[] {viewport[0], viewport[1]});

	Axis1D vert = a.getAxisY();
	vert.setWindow(new double[] {viewport[2], viewport[3]});

	a.paint(new Draw(g, getScreenSize()));
    }

    /**
     * Paint the main chart part, without double buffering.
     **/
    public void paintChart(Graphics g) {
	Dimension d = getScreenSize();
	this.paint(new Draw(g, new Dimension(d.width, d.height)));
    }

    /**
     * Paint the chart laid out at the given size, then restore its own ScreenSize.
     **/
    void paintChart(Graphics g, Dimension size) {
	Object screenSize = getAttribute("ScreenSize");
	setScreenSize(size);
	paintChart(g);
	setAttribute("ScreenSize", screenSize);
    }

    /**
     * Part of <code>Printable</code>. Print the chart.
     **/
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	throws PrinterException {

	// The chart always prints as a single page, index 0.
	if (pageIndex >= 1) {
	    return Printable.NO_SUCH_PAGE;
	}

	g.translate((int) pageFormat.getImageableX(),
	    (int) pageFormat.getImageableY());

	double pageWidth = pageFormat.getImageableWidth();
	double pageHeight = pageFormat.getImageableHeight();

	Dimension s
	    = new Dimension((int) pageWidth, (int) pageHeight);
	Dimension d = getScreenSize();

	double xs = pageWidth / d.width;
	double ys = pageHeight / d.height;
	// Taking the smaller factor keeps the aspect ratio and fits the whole chart on the page.
	double scale = Math.min(xs, ys);

	double dx = 0.0;
	double dy = 0.0;
	// Centres the chart along the slack direction. For a 468x648 page and a 600x400 screen,
	// xs=0.78, ys=1.62 and scale=0.78, so dy=0.5*(1.62-0.78)*400=168 page units.
	if (xs > scale) {
	    dx = 0.5 * (xs - scale) * d.width;
	} else {
	    dy = 0.5 * (ys - scale) * d.height;
	}

	((Graphics2D) g).translate(dx, dy);

	// draw at ten times the screen size with fonts scaled to match
	double fontScale = 10.0;

	((Graphics2D) g).scale(scale / fontScale, scale / fontScale);

	s = new Dimension((int) (fontScale * d.width),
	    (int) (fontScale * d.height));

	// The chart's screen size is ten times the screen size while printing, then restored.
	Object screenSize = getAttribute("ScreenSize");
	setScreenSize(s);

	Draw dg = new Draw(g, s);
	dg.setScaleFont(fontScale);
	paint(dg);
	setAttribute("ScreenSize", screenSize);

	return Printable.PAGE_EXISTS;
    }

    /**
     * Copy the chart to the clipboard.
     **/
    public void copy() {
	Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
	c.setContents(new ClipboardImage(this), null);
    }

    private static boolean haveClass(String name) {
	try {
	    Class.forName(name);
	} catch (ClassNotFoundException e) {
	    return false;
	}
	return true;
    }

    /**
     * Write the chart as a .png format.
     **/
    public void writePNG(OutputStream outS, int width, int height)
	throws IOException {

	BufferedImage bi = new
	    BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	Graphics2D ig2 = bi.createGraphics();

	paintChart(ig2, new Dimension(width, height));

	ImageIO.write(bi, "PNG", outS);
    }

    /**
     * Write the chart as a .svg format.
     **/
    public void writeSVG(Writer w, boolean onePart)
	throws IOException {

	WriteSVG.writeSVG(this, w, onePart);
    }

    private static class WriteSVG {
	private static void writeSVG(Chart c, Writer w, boolean onePart)
	    throws IOException {

	    // Get a DOMImplementation.
	    DOMImplementation domImpl =
		GenericDOMImplementation.getDOMImplementation();

	    // Create an instance of org.w3c.dom.Document.
	    Document document = domImpl.createDocument(null, "svg", null);

	    // Create an instance of the SVG Generator.
	    SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
	    c.paint(svgGenerator);
	    // Finally, stream out the SVG to the writer.
	    svgGenerator.stream(w, onePart);
	}
    }

    /**
     * Wraps an Image so a chart can draw into it. Its size is the image's size.
     */
    private static class ImageComponent extends Component {
	private static final long serialVersionUID = -1308497252285826574L;

	private Image image;

	private ImageComponent(Image i) {
	    image = i;
	}

	public Graphics getGraphics() {
	    return image.getGraphics();
	}

	public Dimension getSize() {
	    return new Dimension(image.getWidth(this), image.getHeight(this));
	}
    }
}
