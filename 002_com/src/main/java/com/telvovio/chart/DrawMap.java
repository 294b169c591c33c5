package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.util.Arrays;

/**	A DrawMap object draws an HTML client-side image map in HTML.
	A DrawMap is an implementation of a Draw in which the drawing 
	is translated to an HTML image map. 
*/

public class DrawMap extends Draw {
	private static final int check = Messages.check(0);
	private int pointX;
	private int pointY;

	/**
	 * Half-width in pixels of the clickable band around each line, and the radius of each marker
	 * circle.
	 */
	private int tolerance = 3;
	private String href = null;
	private String alt = null;
	/**
	 * Collects every area element written; it only grows and is never cleared.
	 */
	private StringBuffer out;

	/**	Constructs a DrawMap for a given <code>Graphics</code> and
		clip area.
	*/
	public DrawMap(Graphics g, Dimension r) {
		super(g, r);
		// The accumulated offset from translate(), added to every coordinate that is written out.
		pointY = pointX = 0;
		href = alt = null;
		out = new StringBuffer(2048);
	}

	/**	Returns the map.
		@return Image map as an HTML string
	*/
	public String getMap() {
		return out.toString();
	}

	/**	Sets the actual node being used for drawing.
		@param node a ChartNode
	*/
	@Override
	public void setNode(ChartNode node) {
		super.setNode(node);
		// A null node keeps the previous HREF and ALT in place.
		if (node != null) {
			href = (String) (node.getAttribute("HREF"));
			alt = (String) (node.getAttribute("ALT"));
		}
	}

	/**	Gets the pixel tolerance used to widen lines and to size
		markers in the map.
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

	/**	Gets the HREF of the node.
		@return the HREF from the node's attributes
	*/
	public String getHREF() { return href; }

	/**	Gets the ALT of the node.
		@return the ALT from the node's attributes
	*/
	public String getALT() { return alt; }

	/**
	 * Writes the start of an area element up to "shape="; the caller must append the shape and the
	 * coordinates.
	 */
	private void area() {
		out.append("<area href=\"");
		out.append(href);
		out.append('"');
		if (alt != null) {
			out.append(" alt=\"");
			out.append(alt);
			out.append('"');
		}
		out.append(" shape=");
	}

	public void poly(int x[], int y[]) {
		// A node without an HREF produces no area.
		if (href != null) {
			area();
			out.append("\"poly\" coords=\"");
			for (int i = 0; i < x.length; i++) {
				if (i > 0)
					out.append(",");
				out.append(x[i] + pointX);
				out.append(",");
				out.append(y[i] + pointY);
			}
			out.append("\">\n");
		}
	}

	public void circle(int x, int y, int d) {
		if (href != null) {
			area();
			out.append("\"circle\" coords=\"");
			out.append(x + pointX);
			out.append(",");
			out.append(y + pointY);
			out.append(",");
			// The third value is passed through unchanged, without the translation offset.
			out.append(d);
			out.append("\">\n");
		}
	}

	public void rect(int x, int y, int w, int h) {
		if (href != null) {
			area();
			out.append("\"rect\" coords=\"");
			out.append(x + pointX);
			out.append(",");
			out.append(y + pointY);
			out.append(",");
			// HTML rect coords are left, top, right, bottom, so the width and height are added;
			// x=10, w=5 gives a right edge of 15.
			out.append(x + w + pointX);
			out.append(",");
			out.append(y + h + pointY);
			out.append("\">\n");
		}
	}

	@Override
	public void translate(int dx, int dy) {
		// Offsets accumulate, so a caller has to undo a translation with the opposite one.
		pointX += dx;
		pointY += dy;
	}

	@Override
	public void startLine() {}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (href != null) {
			double alpha;
			// Offsets perpendicular to the line by the tolerance; for a horizontal line alpha=0,
			// so s=0 and c=3, giving a band from y-3 to y+3.
			alpha = Math.atan2((double)(y2 -y1), (double)(x2 - x1));
			int s = (int)Math.round(tolerance * Math.sin(alpha));
			int c = (int)Math.round(tolerance * Math.cos(alpha));
			// The four corners run up one side and back down the other, so they trace a
			// quadrilateral rather than a bow-tie.
			poly(
				new int[] {
					x1 + s,
					x2 + s,
					x2 - s,
					x1 - s},
				new int[] {
					y1 - c,
					y2 - c,
					y2 + c,
					y1 + c}
			);
		}
	}

	@Override
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle){
		// Draw as a series of line segments
		int n = Math.max(8, Math.abs(arcAngle) / 10);

		int xlast = 0, ylast = 0;
		// Half the width and height serve as the radii, and x+xcenter, y+ycenter as the center.
		int xcenter = (int)((double)w * .5);
		int ycenter = (int)((double)h * .5);
		int xleft = x + xcenter;
		int ytop  = y + ycenter;
		double theta = 0.017453292519943295 * (double)startAngle;
		double deltaTheta = 0.017453292519943295 * (double)arcAngle / n;
		for (int i = 0; i <= n; i++) {
			int xc = xleft + (int)(xcenter * Math.cos(theta));
			// Sine is negated because device y grows downward.
			int yc = ytop  + (int)(-ycenter * Math.sin(theta));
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
		circle(x, y, tolerance);
	}

	@Override
	public void endMarker() {}

	@Override
	public void startFill() {}

	@Override
	public void fillPolygon(int[] xpoints, int[] ypoints, int npoints) {
		poly(Arrays.copyOf(xpoints, npoints), Arrays.copyOf(ypoints, npoints));
	}

	@Override
	public void fillRectangle(int x, int y, int width, int height) {
		// Normalizes negative sizes; x=10, width=-4 becomes x=6, width=4.
		if (width < 0) {
			x += width;
			width = -width;
		}
		if (height < 0) {
			y += height;
			height = -height;
		}

		rect(x, y, width, height);
	}

	@Override
	public void fillPolygon(Polygon p) {
		fillPolygon(p.xpoints, p.ypoints, p.npoints);
	}

	@Override
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		int n = Math.max(8, Math.abs(arcAngle) / 10);

		int[] xpoints = new int[n], ypoints = new int[n];
		double theta = 0.017453292519943295 * (double)startAngle;
		// Holds the whole sweep here; it is divided into steps below.
		double deltaTheta = 0.017453292519943295 * (double)arcAngle;
		int xcenter = (int)((double)w * .5);
		int ycenter = (int)((double)h * .5);
		int xleft = x + xcenter;
		int ytop  = y + ycenter;
		// Polygon order is arc end, center, arc start, then points stepping along the arc.
		xpoints[0] = xleft + (int)(xcenter * Math.cos(theta + deltaTheta));
		ypoints[0] = ytop  + (int)(-ycenter * Math.sin(theta + deltaTheta));
		xpoints[1] = xleft;
		ypoints[1] = ytop;
		xpoints[2] = xleft + (int)(xcenter * Math.cos(theta));
		ypoints[2] = ytop  + (int)(-ycenter * Math.sin(theta));
		deltaTheta = deltaTheta / (xpoints.length - 3);
		for (int i = 3; i < xpoints.length; i++) {
			theta += deltaTheta;
			xpoints[i] = xleft + (int)(xcenter * Math.cos(theta));
			ypoints[i] = ytop  + (int)(-ycenter * Math.sin(theta));
		}
		fillPolygon(xpoints, ypoints, xpoints.length);
	}

	@Override
	public void endFill() {}

	@Override
	public void startText() {}

	/**	Draw a text string in the graphics context. The bounding
		box of the string is always taken as a fill.
		@param t a Text 
		@param x the starting X position of the text
		@param y the starting Y position of the text
		@param fill ignored; the area behind the text is always filled
		@return the text's width and height relative to the starting position
	*/
	@Override
	public Dimension drawText(Text t, int x, int y, boolean fill) {
		// The text's bounding box always becomes a clickable rectangle, whatever fill was asked
		// for.
		Dimension d = super.drawText(t, x, y, true);
		fillRectangle(x, y, d.width, d.height);
		return d;
	}

	@Override
	public void endText() {}

	@Override
	public void startImage() {}

	@Override
	public void drawImage(Image img, int x, int y) {
		Component node = this.node.getComponent();
		// Width and height come from AWT with the node's component as observer; they are -1 while
		// the image size is still unknown.
		fillRectangle(x, y, img.getWidth(node), img.getHeight(node));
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
		// The tick size is ignored; the bar becomes a widened line.
		drawLine(x1, y1, x2, y2);
	}

	@Override
	public void endErrorBar() {}

}
