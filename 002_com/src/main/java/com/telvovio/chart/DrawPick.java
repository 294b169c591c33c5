package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**	A DrawPick object picks a ChartNode object.
	A DrawPick is an implementation of a Draw which determines
	which ChartNode the mouse event is near enough to be picked. 
*/

public class DrawPick extends Draw {
	private static final int check = Messages.check(0);
	private Point point;
	private int tolerance = 3;
	/**
	 * Nodes hit by the mouse event, in the order they were found; fire() notifies each one.
	 */
	private Vector vectorPicked;
	/**
	 * Non-null only while drawing a node with a "PickListener" attribute; every hit test returns
	 * early without one.
	 */
	private Object listener;
	private MouseEvent event;

	/**	Constructs a DrawPick for a given mouse event,
		<code>Graphics</code> and clip area.
	*/
	public DrawPick(MouseEvent e, Graphics g, Dimension r) {
		super(g, r);
		this.event = e;
		// Mouse position, moved opposite to each translation so it stays in the same frame as the
		// drawing coordinates.
		point = new Point(e.getX(), e.getY());
		this.vectorPicked = 
			new Vector(20);
	}

	/**	Sets the actual node being used for drawing.
		@param node a ChartNode
	*/
	@Override
	public void setNode(ChartNode node) {
		super.setNode(node);
		if (node == null)
			listener = null;
		else
			listener = node.getAttribute("PickListener");
	}

	/**	Fires off the picked nodes.
	*/
	public void fire() {
		Enumeration e = vectorPicked.elements();
		for (; e.hasMoreElements();) {
			ChartNode node = (ChartNode)e.nextElement();
			// Each node receives the original, untranslated event.
			node.firePickListeners(event);
		}
	}

	/**	Gets the pixel tolerance for picking a component.
		The default tolerance is 3.
		@return the tolerance
	*/
	public int getTolerance() { return tolerance; }

	/**	Sets the pixel tolerance. See <code>getTolerance()</code>
		@param tolerance the new tolerance in pixels
	*/
	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	/**	Pick a node.
	*/
	public void pickNode() {
		// A hit outside the clip bounds is ignored, so a clipped-away part cannot be picked.
		Rectangle r = getClipBounds();
		if (r != null) {
			if (!r.contains(point.x, point.y))
				return;
		}
		if (listener == null)
			return;

		for (int i = 0, size = vectorPicked.size(); i < size; i++) {
			ChartNode picked = 
				(ChartNode)vectorPicked.elementAt(i);
			if (picked.equals(node)) 
				return;
			else if (node.isAncestorOf(picked)) 
				return;
			else if (picked.isAncestorOf(node)) {
				vectorPicked.setElementAt(node, i);
				return;
			}
		}
		vectorPicked.addElement(this.node);
	}

	@Override
	public void translate(int dx, int dy) {
		point.translate(-dx, -dy);
	}

	@Override
	public void startLine() {}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (listener == null)
			return;

		if (isNearLine(x1, y1, x2, y2))
			pickNode();
	}

	@Override
	public void drawArc(
		int x, int y, 
		int w, int h,
		int startAngle, 
		int arcAngle)
	{
		// An arc this small is tested as a single point, and no segments are drawn.
		if (fillPoint(x, y, w, h))
			return;

		// At least 8 segments, or one per 10 degrees; a 360 degree arc gives 37 points joined by 36
		// lines.
		int n = Math.max(8, Math.abs(arcAngle) / 10);

		int xlast = 0, ylast = 0;
		int xcenter = (int)((double)w * .5);
		int ycenter = (int)((double)h * .5);
		int xleft = x + xcenter;
		int ytop  = y + ycenter;
		double theta = 
			0.017453292519943295 * (double)startAngle;
		double deltaTheta = 
			0.017453292519943295 * (double)arcAngle / n;
		for (int i = 0; i <= n; i++) {
			int xc = xleft + (int)(xcenter * Math.cos(theta));
			int yc = ytop  + (int)(-1 * ycenter * 
				Math.sin(theta));
			if (i > 0)
				drawLine(xlast, ylast, xc, yc);
			xlast = xc;
			ylast = yc;
			theta += deltaTheta;
		}
	}

	@Override
	public void endLine() {}

	@Override
	public void startMarker() {}

	@Override
	public void drawMarker(int x, int y) {
		if (listener == null)
			return;

		int dx = point.x - x;
		int dy = point.y - y;
		int t = tolerance;
		// Compares squared distances to avoid a square root; with t=3, dx=2 and dy=2 give 8 <= 9,
		// so the marker is picked.
		if (dx * dx + dy * dy <= t*t)
			pickNode();
	}

	@Override
	public void endMarker() {}

	@Override
	public void startFill() {}

	@Override
	public void fillPolygon(int[] xpoints, int[] ypoints, int npoints) {
		if (listener == null)
			return;

		fillPolygon(new Polygon(xpoints, ypoints, npoints));
	}

	@Override
	public void fillRectangle(int x, int y, int width, int height) {
		if (listener == null)
			return;

		if (width < 0) {
			x += width;
			width = -width;
		}
		if (height < 0) {
			y += height;
			height = -height;
		}

		// Rectangle.contains includes the left and top edges and excludes the right and bottom.
		if ((new Rectangle(x, y, width, height)).contains(
			point.x, point.y))
		{
			pickNode();
		}
	}

	@Override
	public void fillPolygon(Polygon p) {
		if (listener == null)
			return;

		// Polygon.contains applies the even-odd rule, so holes in a self-crossing outline do not
		// count as hits.
		if (p.contains(point.x, point.y))
			pickNode();
	}

	@Override
	public void fillArc(int x, int y, 
		int w, int h,
		int startAngle,
		int arcAngle) 
	{
		if (listener == null)
			return;

		int n = Math.max(8, Math.abs(arcAngle) / 10);

		int[] xpoints = new int[n], ypoints = new int[n];
		double theta = 0.017453292519943295 * (double)startAngle;
		double deltaTheta = 
			0.017453292519943295 * (double)arcAngle;
		int xcenter = (int)((double)w * .5);
		int ycenter = (int)((double)h * .5);
		int xleft = x + xcenter;
		int ytop  = y + ycenter;
		xpoints[0] = xleft + 
			(int)(xcenter * Math.cos(theta + deltaTheta));
		ypoints[0] = ytop  + 
			(int)(-1 * ycenter * Math.sin(theta + deltaTheta));
		xpoints[1] = xleft;
		ypoints[1] = ytop;
		xpoints[2] = xleft + (int)(xcenter * Math.cos(theta));
		ypoints[2] = ytop  + (int)(-1 * ycenter * Math.sin(theta));
		deltaTheta = deltaTheta / (xpoints.length - 3);
		for (int i = 3; i < xpoints.length; i++) {
			theta += deltaTheta;
			xpoints[i] = xleft + (int)(xcenter * Math.cos(theta));
			ypoints[i] = ytop  + (int)(-1 * ycenter 
				* Math.sin(theta));
		}
		fillPolygon(xpoints, ypoints, xpoints.length);
	}

	@Override
	public void endFill() {}

	@Override
	public void startText() {}

	/**	Draw a text string in the graphics context.
		@param t a Text 
		@param x the starting X position of the text
		@param y the starting Y position of the text
		@return the text's width and height relative to the starting position
	*/
	@Override
	public Dimension drawText(Text t, int x, int y) {
		// Only the text size is needed; nothing is rendered.
		Dimension d = getSize(t);
		fillRectangle(x, y, d.width, d.height);
		return d;
	}

	@Override
	public void endText() {}

	@Override
	public void startImage() {}

	@Override
	public void drawImage(Image img, int x, int y) {
		if (listener == null)
			return;

		Component node = this.node.getComponent();
		fillRectangle(x, y, 
			img.getWidth(node), img.getHeight(node));
	}

	@Override
	public void endImage() {}

	@Override
	public void startErrorBar() {}

	@Override
	public void drawErrorBar(
		int x1, int y1,
		int x2, int y2,
		int tick)
	{
		if (listener == null)
			return;

		drawLine(x1, y1, x2, y2);
	}

	@Override
	public void endErrorBar() {}

	private boolean fillPoint(int x, int y, int width, int height) {
		// True when |w|+|h| <= 2*tolerance; with tolerance 3, a 4 by 2 arc gives 6 <= 6. The
		// result is returned even without a listener, so drawArc still skips its segments.
		boolean tooSmall = 
			(Math.abs(width) + Math.abs(height)) <= (2 * tolerance);
		if (listener == null)
			return tooSmall;

		if (tooSmall) {
			int dx = point.x - x;
			int dy = point.y - y;
			int t = tolerance;
			if (dx * dx + dy * dy <= t*t)
				pickNode();
		}
		return tooSmall;
	}

	private boolean isNearLine(int x1, int y1, int x2, int y2) {
		double d, r;
		int dx = x2 - x1;
		int dy = y2 - y1;
		int pdx = x2 - point.x;
		int pdy = y2 - point.y;

		int p2 = dx * dx + dy * dy;
		// A zero-length segment reduces to the distance from its end point.
		if (p2 == 0) {
			r = Math.sqrt(pdx * pdx + pdy * pdy);
		} else {
			// Projects the point onto the segment; d is measured from (x2,y2) toward (x1,y1) and
			// is clamped so the nearest endpoint is used beyond either end. For (0,0)-(10,0) and
			// point (5,2): d=0.5, the nearest point is (5,0), r=2.
			d = (double)(pdx * dx + pdy * dy) / p2;
			d = Math.max(Math.min(d, 1.0), 0.0);
			double x = d * x1 + (1.0 - d) * x2;
			double y = d * y1 + (1.0 - d) * y2;
			r = Math.sqrt((x-point.x) * (x-point.x)
				+ (y-point.y) * (y-point.y));
		}

		// Strictly less than the tolerance, unlike markers, which accept a distance equal to it.
		return r < tolerance;
	}
}
