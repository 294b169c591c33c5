package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A class to do the drawing for most <code>ChartPlot</code> objects.
 * 
 * <p>
 * Drawing is context sensitive.  First a setNode(node) must be called.
 * Each drawing mode (lines, markers, fills, text, images and error bars)
 * is opened by its start method and closed by its end method, and only
 * the drawing methods of the current mode may be called in between.
 * 
 * <p>
 * The marker scale is specified by the global static variable MARKER_SCALE.
 * It applies to error bars, markers, and text offset from markers.  It is
 * expressed as a fraction of the width of the drawing area.
 * 
 */
public class Draw {

	/**
	 * Main constructor.
	 *
	 * @param graphics the graphics context to draw into
	 * @param size the dimension of the drawing area
	 */
	public Draw(Graphics graphics, Dimension size) {
		// The graphics must be a Graphics2D. Without an initial clip, the full size is used as the
		// drawing area.
		this.graphics = (Graphics2D) graphics;

		Rectangle r = graphics.getClipBounds();
		if (r == null)
			r = new Rectangle(size.width, size.height);
		clipBig = r;
		setNode(null);
	}

	/**
	 * Called before drawing a chart.
	 * 
	 * @param chart the <CODE>chart</CODE> to be drawn
	 */
	public void start(Chart chart) {
	}

	/**
	 * Called after drawing a chart.
	 * 
	 * @see #start
	 */
	public void stop() {
	}

	/**
	 * Sets the current node, clears the cached line, marker, fill and text
	 * properties and applies the node's rendering hints, if any.
	 * 
	 * @param node  the new <CODE>ChartNode</CODE>
	 */
	public void setNode(ChartNode node) {
		// Setting the node drops the current mode and all cached properties, so the next start
		// call reads them from the new node. A node's rendering hints replace the current ones and
		// stay in effect for later nodes that have none.
		this.node = node;
		currentType = NONE;
		haveLineProperties = false;
		haveMarkerProperties = false;
		haveFillProperties = false;
		haveTextProperties = false;
		if (node != null) {
			Map map = (Map) node.getAttribute("RenderingHints");
			if (map != null) {
				graphics.setRenderingHints(map);
			}
		}
	}

	/**
	 * Set scale factor to be applied to fonts and line widths.
	 * 
	 * @param scaleFont the scale factor
	 */
	public void setScaleFont(double scaleFont) {
		// Cached line, marker and text properties pick up a new scale only when they are next
		// read, after the matching end call or setNode.
		this.scaleFont = (float) scaleFont;
	}

	/** Returns the scale factor for fonts and line widths. */
	public double getScaleFont() {
		return scaleFont;
	}

	/** Sets the clipping rectangle. */
	public void setClip(Rectangle clip) {
		// The clip is always kept within clipBig, the area found at construction. Passing null
		// restores that full area.
		if (clip == null)
			graphics.setClip(clipBig);
		else
			graphics.setClip(clip.intersection(clipBig));
	}

	/** Returns the clipping rectangle. */
	public Rectangle getClipBounds() {
		return graphics.getClipBounds();
	}

	/** Translate the origin. */
	public void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/** Checks that the current drawing type is the expected one. */
	public void check(int type) {
		// Every drawing method calls this, so a call outside its start and end pair goes to
		// Messages.throwIllegalArgumentException with the current and expected types.
		if (currentType != type)
			Messages.throwIllegalArgumentException(
				"com.telvovio.chart",
				"Draw.OutOfOrder",
				new Object[] { new Integer(currentType), new Integer(type)});
	}

	/** The Graphics2D used for all rendering. */
	public Graphics2D graphics;

	/** Current GeneralPath. */
	public GeneralPath path;

	/** Current node. */
	public ChartNode node;

	/** The current type of drawing. */
	public int currentType;

	/** The drawing type index. */
	public static final int
		NONE = 0,
		LINE = 1,
		MARKER = 2,
		FILL = 3,
		TEXT = 4,
		IMAGE = 5,
		ERROR_BAR = 6;

	/** Scale factor applied to fonts and line widths. */
	public float scaleFont = 1.0F;

	/** Flag to indicate whether line properties are up-to-date. */
	public boolean haveLineProperties;

	/** The color for the line segments. */
	public Color lineColor;

	/** The width for the line segments. */
	public float lineWidth;

	/** The dash pattern. */
	public float[] lineDashPattern;
	
	/** The previous X and Y coordinate of the line segment. */
	private int lastX, lastY;

	/**
	 * Prepares the graphics context to draw lines.  The line color, width
	 * and dash pattern are taken from the current node.
	 */
	public void startLine() {
		check(NONE);
		// Properties are read from the node once and reused until endLine or setNode. The width is
		// multiplied by scaleFont, so width 2 at scale 1.5 becomes 3.
		if (!haveLineProperties) {
			lineColor = node.getLineColor();
			lineWidth = (float) node.getLineWidth();
			lineWidth *= scaleFont;
			double[] ds = node.getLineDashPattern();
			if (ds == null)
				lineDashPattern = null;
			else {
				lineDashPattern = new float[ds.length];
				for (int i = 0; i < ds.length; i++)
					lineDashPattern[i] = (float) ds[i];
			}
			haveLineProperties = true;
		}
		if (currentType != LINE) {

			graphics.setColor(lineColor);

			BasicStroke stroke;
			// Dashed lines get round caps and joins. BasicStroke rejects an empty dash array and
			// one whose entries are all zero.
			if (lineDashPattern == null)
				stroke = new BasicStroke(lineWidth);
			else {
				stroke =
					new BasicStroke(
						lineWidth,
						BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND,
						10,
						lineDashPattern,
						0);
			}
			path = new GeneralPath();
			graphics.setStroke(stroke);

			currentType = LINE;
			lastY = lastX = -1;
		}
	}

	/**
	 * Draws a line from (x1, y1) to (x2, y2).
	 */
	public void drawLine(int x1, int y1, int x2, int y2) { 
		check(LINE);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/** Draws an arc. */
	public void drawArc(
		int x,
		int y,
		int width,
		int height,
		int angleStart,
		int angleSpan) {

		check(LINE);
		graphics.drawArc(x, y, width, height, angleStart, angleSpan);

	}

	/** Stops drawing lines. */
	public void endLine() {

		check(LINE);

		graphics.draw(path);

		haveLineProperties = false;
		// This restores a 1-pixel solid stroke after a wider or dashed one, so drawing in other
		// modes does not inherit it.
		if (lineWidth > 1 || lineDashPattern != null) {
			graphics.setStroke(new BasicStroke(1));
		}
		currentType = NONE;

	}

	/** Flag to indicate whether marker properties are up-to-date. */
	public boolean haveMarkerProperties;

	/** The color for the marker. */
	public Color markerColor;

	/** The size of the marker. */
	public float markerSize;

	/** The type of the marker. */
	public int markerType;

	/** The thickness of the marker. */
	public float markerThickness;

	/** The dash pattern. */
	public float[] markerDashPattern;

	/**
	 * Prepares the graphics context to draw markers.  The marker color,
	 * type, size, thickness and dash pattern are taken from the current node.
	 */
	public void startMarker() {
		check(NONE);
		if (!haveMarkerProperties) {
			markerColor = node.getMarkerColor();
			markerType = node.getMarkerType();
			markerSize = getDeviceMarkerSize();
			markerThickness = (float) node.getMarkerThickness();
			markerThickness *= scaleFont;
			double[] ds = node.getMarkerDashPattern();
			if (ds == null)
				markerDashPattern = null;
			else {
				markerDashPattern = new float[ds.length];
				for (int i = 0; i < ds.length; i++)
					markerDashPattern[i] = (float) ds[i];
			}
			haveMarkerProperties = true;
		}

		if (currentType != MARKER) {
			graphics.setColor(markerColor);

			BasicStroke stroke;
			if (markerDashPattern == null)
				stroke = new BasicStroke(markerThickness);
			else {
				stroke =
					new BasicStroke(
						markerThickness,
						BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_BEVEL,
						10,
						markerDashPattern,
						0);
			}
			path = new GeneralPath();
			graphics.setStroke(stroke);

			currentType = MARKER;
		}
	}

	/** Draws a marker. */  
	public void drawMarker(int x, int y) {
		check(MARKER);

		// A set bit in FILLEDMASK marks a filled type. Its bits 4, 6, 8 and 15 line up with the
		// null entries of outline, so a filled type draws the outline of the type just below it.
		// Java masks the shift distance to five bits, so types of 32 and up test the same bit as
		// the type minus 32.
		boolean filled = (FILLEDMASK & 1 << markerType) != 0;

		int index = markerType;
		if (filled)
			--index;
		// Out-of-range types wrap around the outline.length (19) entries. For example, type 20
		// draws entry 1 and type -1 draws entry 18.
		if (index < 0 || index >= outline.length) {
			index = index % outline.length;
			if (index < 0)
				index += outline.length;
		}

		paintMarker(x, y, outline[index], filled);
	}

	/** Stops drawing markers. */
	public void endMarker() {
		check(MARKER);
		graphics.draw(path);
		haveMarkerProperties = false;
		if (markerThickness > 1 || markerDashPattern != null) {
			graphics.setStroke(new BasicStroke(1));
		}
		currentType = NONE;
	}

	/** Flag to indicate whether fill properties are up-to-date. */
	public boolean haveFillProperties;

	/** The type of the fill. */
	public int fillType;

	/** The color for the fill. */
	public Color fillColor;

	/** The type of the outline. */
	public int fillOutlineType;

	/** The color of the outline. */
	public Color fillOutlineColor;

	/** The paint for the fill type PAINT. */
	public Paint fillPaint;

	/**
	 * Prepares the graphics context to draw filled shapes.  The fill type,
	 * color and paint and the outline type and color are taken from the
	 * current node.
	 */
	public void startFill() { 
		check(NONE);
		if (!haveFillProperties) {
			fillType = node.getFillType();
			fillColor = node.getFillColor();
			fillOutlineType = node.getFillOutlineType();
			fillOutlineColor = node.getFillOutlineColor();
			fillPaint = node.getFillPaint();
			haveFillProperties = true;
		}
		currentType = FILL;
	}

	/** Prepare to draw using the fillColor. */
	private void setPaint(Shape shape) {

		Paint paint = fillColor;

		// As the branches use it, getGradient gives corner colors in the order lower-left,
		// lower-right, upper-right, upper-left. Equal pairs give a vertical or horizontal gradient
		// and null pairs give a diagonal one, each spanning the shape's own bounds. Any other
		// combination falls back to fillColor. Type 3 uses fillPaint when it is set, and other
		// types fill with fillColor.
		switch (fillType) {
			case 2 :
				// gradient fill
				Rectangle r = shape.getBounds();
				Color[] cs = node.getGradient();
				int i0 = 0, i1 = 1, i2 = 2, i3 = 3;
				if (cs[i0] != null && cs[i3] != null
					&& cs[i0].equals(cs[i1])
					&& cs[i3].equals(cs[i2])) {
					paint = 
						new GradientPaint(
							r.x,
							r.y,
							cs[i3],
							r.x,
							r.y + r.height,
							cs[i0]);
				}
				else if (
					cs[i0] != null
						&& cs[i1] != null
						&& cs[i0].equals(cs[i3])
						&& cs[i1].equals(cs[i2])) {
					paint = 
						new GradientPaint(
							r.x,
							r.y,
							cs[i0],
							r.x + r.width,
							r.y,
							cs[i1]);
				}
				else if (cs[i1] == null && cs[i3] == null) {
					paint = 
						new GradientPaint(
							r.x,
							r.y + r.height,
							cs[i0],
							r.x + r.width,
							r.y,
							cs[i2]);
				}
				else if (cs[i0] == null && cs[i2] == null) {
					paint = 
						new GradientPaint(
							r.x + r.width,
							r.y + r.height,
							cs[i1],
							r.x,
							r.y,
							cs[i3]);
				}
				
				break;
			case 3 :
				// paint fill
				if (fillPaint != null)
					paint = fillPaint;
				break;
		}
		graphics.setPaint(paint);
	}

	/** Fill a polygon, draw it, or both. */
	public void fillPolygon(int[] xPoint, int[] yPoint, int n) { 
		check(FILL);
		fillPolygon(new Polygon(xPoint, yPoint, n));
	}

	/**
	 * Paints the rectangle specified by x and the width and height.
	 */
	public void fillRectangle(int x, int y, int width, int height) {

		// An empty rectangle fills nothing, so a zero width or height is drawn as a line in
		// fillColor instead, with no outline.
		boolean horizontalSpan = width == 0;
		boolean verticalSpan = height == 0;
		if (horizontalSpan || verticalSpan) {
			if (fillType != 0) {
				graphics.setColor(fillColor);
				graphics.drawLine(x, y, x + width, y + height);
			}
		}
		else {

			Rectangle rect = new Rectangle(x, y, width, height);

			if (fillType != 0) {
				setPaint(rect);
				graphics.fill(rect);
			}
			if (fillOutlineType != 0) {
				graphics.setColor(fillOutlineColor);
				graphics.draw(rect);
			}
		}
	}

	/**
	 * Paints the polygon described by all N points.
	 */
	public void fillPolygon(Polygon polygon) {

		if (fillType != 0) {
			setPaint(polygon);
			graphics.fill(polygon);
		}
		if (fillOutlineType != 0) {
			graphics.setColor(fillOutlineColor);
			graphics.draw(polygon);
		}
	}

	/** Draws the arc. */
	public void fillArc(
		int x,
		int y,
		int width,
		int height,
		int angleStart,
		int angleSpan) {
		check(FILL);

		int type = Arc2D.PIE;
		// A full 360-degree span is drawn as an OPEN arc, so the outline has no radius line from
		// the center. Smaller spans are pie slices.
		if (angleSpan == 360)
			type = Arc2D.OPEN;

		Arc2D.Float arc =
			new Arc2D.Float(x, y, width, height, angleStart, angleSpan, type);
		if (fillType != 0) {
			setPaint(arc);
			graphics.fill(arc);
		}
		if (fillOutlineType != 0) {
			graphics.setColor(fillOutlineColor);
			graphics.draw(arc);
		}
	}

	/**
	 * Stops drawing shapes.
	 */
	public void endFill() {
		check(FILL);
		haveFillProperties = false;
		currentType = NONE;
	}

	/** Flag to indicate whether text properties are up-to-date. */
	public boolean haveTextProperties;

	/** The font of the text. */
	public Font textFont;

	/** The color for the text. */
	public Color textColor;

	/** The angle of the text. */
	public int textAngle;

	/**
	 * Sets up the graphics context to draw Text objects.
	 */
	public void startText() {
		check(NONE);
		if (!haveTextProperties) {
			textColor = node.getTextColor();
			textFont = node.getFont();
			// A scale of 1 keeps the node's own font. Otherwise the font is resized, so a 12-point
			// font at scale 1.5 becomes 18 points.
			if (scaleFont != 1)
				textFont = textFont.deriveFont(scaleFont * textFont.getSize());
			textAngle = node.getTextAngle();
			haveTextProperties = true;
		}
		if (currentType != TEXT) {
			graphics.setFont(textFont);
			graphics.setColor(textColor);
			currentType = TEXT;
		}
	}

	/** Draws the text at (x, y), adjusted for its alignment and angle. */
	public Dimension drawText(Text text, int x, int y) {

		return drawText(text, x, y, false);
	}

	/** Returns the size of the text. */
	public Dimension getSize(Text text) {
		FontMetrics fontMetrics = graphics.getFontMetrics();
		double width = 0;
		double height = 0;
		String string = text.getString();
		StringTokenizer st = new StringTokenizer(string, "\n");
		int n = st.countTokens();
		// Lines are stacked with a descent between them. For 3 lines with ascent 10 and descent 3,
		// the height is 3 * 10 + 2 * 3 = 36. StringTokenizer skips empty tokens, so blank lines
		// are not counted.
		height = n * fontMetrics.getAscent() + (n - 1) * fontMetrics.getDescent();
		while (st.hasMoreTokens()) {
			int w = fontMetrics.stringWidth(st.nextToken());
			width = Math.max(width, w);
		}
		return new Dimension((int) Math.round(width), (int) Math.round(height));
	}

	/**
	 * Draws the text at (x, y), adjusted for its alignment and angle, and
	 * returns the size of its rotated bounding box.  If <CODE>size</CODE>
	 * is true, only the size is computed and nothing is drawn.
	 */
	public Dimension drawText(Text text, int x, int y, boolean size) {

		Dimension dim = getSize(text);

		int w = dim.width;
		int h = dim.height;

		double cos = Math.cos(RADIAN * textAngle);
		double sin = Math.sin(RADIAN * textAngle);

		// This is the size of the box that holds the text after rotation. For a 100 by 20 block at
		// 90 degrees, tw is 20 and th is 100. The size-only call returns it without drawing.
		int tw = (int) Math.round(w * Math.abs(cos) + h * Math.abs(sin));
		int th = (int) Math.round(w * Math.abs(sin) + h * Math.abs(cos));

		dim = new Dimension(tw, th);
		if (size)
			return dim;

		// The offset is measured in MARKER_SCALE units of the screen width. When
		// node.isBitSet(dataType, 2) holds, the offset also grows with the marker size. With a
		// width of 500, factor is 3.5, and marker size 2 with offset 2 gives 3.5 * (2 * 1 + 1) =
		// 10.5, which rounds to 11 pixels. Otherwise the same offset gives 7.
		double factor =
			MARKER_SCALE * node.getScreenSize().width;

		double s;
		if (node.isBitSet(node.getDataType(), 2))
			s = factor * (node.getMarkerSize() * (text.getOffset() - 1) + 1);
		else
			s = factor * text.getOffset();

		int voffset = (int) Math.round(s);

		// horizontal alignment bits
		int realAlign = text.getAlignment();
		if (node.isBitSet(realAlign, 4))
			x -= (tw) + voffset;
		else if (node.isBitSet(realAlign, 2))
			x -= (int) (tw / 2);
		else if (node.isBitSet(realAlign, 1))
			x += voffset;

		// vertical alignment bits
		if (node.isBitSet(realAlign, 16))
			y += th + voffset;
		else if (node.isBitSet(realAlign, 32))
			y += (int) (th / 2);
		else if (node.isBitSet(realAlign, 64))
			y -= voffset;

		// Up to here (x, y) is the lower-left corner of the rotated box. Each quadrant branch
		// moves it to the start of the last line's baseline, so the text, once rotated about that
		// point, falls inside the box. At 180 degrees, for example, the start moves right by the
		// box width and up by h, and the upside-down text runs back to the left.
		if (sin >= 0) {
			// quadrant 1 and 2
			if (cos >= 0) {
				// quadrant 1
				x += (int) (h * sin);
			}
			else {
				// quadrant 2
				y += (int) (h * cos);
				x += (int) (tw);
			}
		}
		else {
			// quadrant 3 and 4
			if (cos <= 0) {
				// quadrant 3
				x += (int) (tw + h * sin);
				y -= (int) (th);
			}
			else {
				// quadrant 4
				y -= (int) (th - h * cos);
			}
		}

		drawRotatedText(text, x, y, textAngle);

		return dim;
	}

	/** Draw text at angle. */
	public void drawRotatedText(Text text, int x, int y, float angle) {
		graphics.translate(x, y);
		// Screen y grows downward, so rotating by minus the angle turns positive angles
		// counterclockwise. The rotation and translation are undone in reverse order, which leaves
		// the graphics transform as it was.
		graphics.rotate(-RADIAN * angle);
		drawText(graphics, text);
		graphics.rotate(RADIAN * angle);
		graphics.translate(-x, -y);
	}

	/**
	 * Draws the lines of the text at the origin, the last line on the
	 * baseline and the earlier lines above it.
	 */
	public void drawText(Graphics graphics, Text text) {
		FontMetrics fontMetrics = graphics.getFontMetrics();
		String string = text.getString();
		StringTokenizer st = new StringTokenizer(string, "\n");
		// Starting n - 1 line heights above the origin leaves the last line on the baseline at y =
		// 0.
		int y = -(st.countTokens() - 1) * fontMetrics.getHeight();

		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			graphics.drawString(s, 0, y);
			y += fontMetrics.getHeight();
		}
	}

	/**
	 * Stops drawing text.
	 */
	public void endText() {
		check(TEXT);
		haveTextProperties = false;
		currentType = NONE;
	}

	/** Flag to indicate whether image properties are up-to-date. */
	public boolean haveImageProperties;

	/** The component. */
	public Component imageObserver;

	/**
	 * Sets up the graphics context to draw images.
	 */
	public void startImage() {
		check(NONE);
		if (!haveImageProperties) {
			imageObserver = node.getComponent();
			haveImageProperties = true;
		}
		currentType = IMAGE;
	}

	/** Draws an image. */
	public void drawImage(Image image, int x, int y) {
		check(IMAGE);

		Rectangle r = getClipBounds();
		if (r != null) {
			int w = image.getWidth(imageObserver);
			int h = image.getHeight(imageObserver);
			int cx = x + w / 2;
			int cy = y + h / 2;
			// Images follow the same rule as markers: an image is dropped when its center is
			// outside the clip, and otherwise drawn whole across the edge. While the image size is
			// unknown, getWidth and getHeight return -1, and the test falls on (x, y).
			if (!r.contains(cx, cy)) {
				return;
			}
			setClip(null);
		}
		graphics.drawImage(image, x, y, imageObserver);
		if (r != null) {
			setClip(r);
		}
	}

	/**
	 * Draws a fully visible image.  (No clipping necessary.)
	 */
	public void drawClippedImage(Image image, int x, int y) {
		check(IMAGE);
		graphics.drawImage(image, x, y, imageObserver);
	}

	/** Stops drawing images. */
	public void endImage() {
		check(IMAGE);
		haveImageProperties = false;
		currentType = NONE;
	}

	/** Flag to indicate whether error bar properties are up-to-date. */
	public boolean haveErrorBarProperties;

	/**
	 * Sets up the graphics context to draw error bars.
	 */
	public void startErrorBar() {
		check(NONE);
		if (!haveErrorBarProperties) {
			markerColor = node.getMarkerColor();
			markerSize = getDeviceMarkerSize();
			haveErrorBarProperties = true;
		}
		if (currentType != ERROR_BAR) {
			graphics.setColor(markerColor);
			currentType = ERROR_BAR;
		}
	}

	/**
	 * Draws an error bar from (x1, y1) to (x2, y2).
	 * The end caps are coded in the least significant two bits of
	 * <CODE>type</CODE>.  Bit 0 draws the cap at the first point and
	 * bit 1 draws the cap at the second point.
	 * @param x1 x-coordinate of the first point
	 * @param y1 y-coordinate of the first point
	 * @param x2 x-coordinate of the second point
	 * @param y2 y-coordinate of the second point
	 * @param type the type of error bar
	 */
	public void drawErrorBar(int x1, int y1, int x2, int y2, int type) {
		check(ERROR_BAR);
		graphics.drawLine(x1, y1, x2, y2);
		boolean showTop = (type & 1) != 0;
		boolean showBottom = (type & 2) != 0;
		// Caps are drawn only for vertical or horizontal bars. Each cap is drawn only when its own
		// end point is inside the clip, with the clip lifted so the cap is not cut. A cap reaches
		// s pixels to either side, so markerSize 3.5 gives s = 4 and a cap 8 pixels long.
		if (markerSize > 0 && (showTop || showBottom)) {

			Rectangle r = getClipBounds();
			if (r != null)
				setClip(null);

			int s = Math.round(markerSize);

			if (x1 == x2) {
				if (showTop && (r == null || r.contains(x1, y1)))
					graphics.drawLine(x1 - s, y1, x2 + s, y1);
				if (showBottom && (r == null || r.contains(x1, y2)))
					graphics.drawLine(x1 - s, y2, x2 + s, y2);
			}
			else if (y1 == y2) {
				if (showTop && (r == null || r.contains(x1, y1)))
					graphics.drawLine(x1, y1 - s, x1, y2 + s);
				if (showBottom && (r == null || r.contains(x2, y1)))
					graphics.drawLine(x2, y1 - s, x2, y2 + s);
			}
			if (r != null)
				setClip(r);
		}
	}

	/** Stops drawing error bars. */
	public void endErrorBar() {
		check(ERROR_BAR);
		haveErrorBarProperties = false;
		currentType = NONE;
	}

	/** Paint a marker. */
	private void paintMarker(
		int x,
		int y,
		float[][] points,
		boolean filled) {
		// Markers whose center lies outside the clip are skipped. The rest are drawn with the clip
		// lifted so a marker at the plot edge is not cut off, and the clip is restored afterwards.
		Rectangle r = getClipBounds();
		if (r != null) {
			if (!r.contains(x, y))
				return;
			setClip(null);
		}

		for (int i = 0; i < points.length; i++) {

			float[] p = points[i];

			if (p.length == 1) {
				// drawing a circle
				int d = 2 * Math.round(p[0] * markerSize);
				int ox = x - d / 2;
				int oy = y - d / 2;
				if (filled)
					graphics.fillOval(ox, oy, d, d);
				else
					graphics.drawOval(ox, oy, d, d);
			}
			else {
				int[] xpoint = new int[p.length / 2];
				int[] ypoint = new int[p.length / 2];
				float s = (float) (markerSize);

				xpoint[0] = x + Math.round(s * p[0]);
				// Outline y values point up while screen y points down, hence the subtraction.
				ypoint[0] = y - Math.round(s * p[1]);

				for (int j = 1; j < (p.length / 2); j++) {
					xpoint[j] = x + Math.round(s * p[2 * j]);
					ypoint[j] = y - Math.round(s * p[2 * j + 1]);
				}

				// A filled marker is filled and then outlined, so its edge covers the same pixels
				// as the outline marker. Unfilled markers are open polylines, so closed shapes
				// repeat their first point at the end.
				if (filled) {
					graphics.fillPolygon(xpoint, ypoint, xpoint.length);
					graphics.drawPolygon(xpoint, ypoint, xpoint.length);
				}
				else {
					for (int j = 1; j < xpoint.length; j++) {
						graphics.drawLine(
							xpoint[j - 1],
							ypoint[j - 1],
							xpoint[j],
							ypoint[j]);
					}
				}
			}
		}
		if (r != null)
			setClip(r);
	}

	/**
	 * Returns the marker size in device coordinates.
	 * @return the marker size
	 */
	public float getDeviceMarkerSize() {
		// Marker size scales with the drawing width. Size 1 on a 500-pixel-wide screen is 0.007 *
		// 1 * 500 = 3.5 pixels.
		float s = 
			(float) (MARKER_SCALE * node.getMarkerSize() 
				* node.getScreenSize().width);
		return s;
	}

	/** The clip bounds of the drawing area. */
	private final Rectangle clipBig;

	/**
	 * Constant to use in the <CODE>markerType</CODE> argument for the
	 * <CODE>drawMarker</CODE> method to draw the last
	 * (i.e., implementation defined) marker.
	 */
	public static final int LAST = 18;

	/** Marker scale factor. */
	public static final float MARKER_SCALE = .007f;

	/**
	 * Degree to radian conversion factor.
	 */
	public static final double RADIAN = 0.017453292519943295;

	/** The rectangle to use when drawing the complete image. */
	private static final Rectangle MAX_RECTANGLE =
		new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);

	/** Bit mask for filled markers. */
	private static final int FILLEDMASK = 0x8150;

	private static final float oct = (float) .38268343;
	private static final float octx = (float) .6913417;
	private static final float circx = (float) .70710678;

	/**
	 * Structure of marker shapes.  An entry of length one is a circle of
	 * that radius; longer entries are polylines of (x, y) pairs.  A null
	 * entry is a filled marker that uses the outline before it.
	 */
	public static final float[][][] outline = {
		{ { -1, 0, 1, 0 }, { 0, -1, 0, 1 } },
		{ { -1, 0, 1, 0 }, { 0, -1, 0, 1 }, 
			{-circx, -circx, circx, circx }, { circx, 
			-circx, -circx, circx } }, 
		{ { -1, -1, 1, 1 }, { 1, -1, -1, 1 } }, 
		{ { -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 } }, 
		null, 
		{ { -1, -1, 1, -1, 0, 1, -1, -1 } }, 
		null, 
		{ { -1, 0, 0, 1, 1, 0, 0, -1, -1, 0 } }, 
		null, 
		{ { -1, 0, 0, 1, 1, 0, 0, -1, -1, 0 }, 
			{ -1, 0, 1, 0 }, 
			{ 0, -1, 0, 1 } }, 
		{ { -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 }, 
			{ -1, -1, 1, 1 }, 
			{ 1, -1, -1, 1 } }, 
		{ { -1, -1, 1, -1, 1, 1, -1, 1, -1, -1 }, 
			{ -1, 0, 1, 0 }, 
			{ 0, -1, 0, 1 } }, 
		{ { 1, oct, oct, 1, -oct, 1, -1, oct, 
			-1, -oct, -oct, -1, oct, -1, 1, -oct, 1, oct }, 
			{ -octx, -octx, octx, octx }, 
			{ octx, -octx, -octx, octx } }, 
		{ { 1, oct, oct, 1, -oct, 1, -1, oct, 
			-1, -oct, -oct, -1, oct, -1, 1, -oct, 1, oct }, 
			{ -1, 0, 1, 0 }, 
			{ 0, -1, 0, 1 } }, 
		{ { 1 } },
		null, 
		{ { 1 }, { -circx, -circx, circx, circx }, 
			{ circx, -circx, -circx, circx } }, 
		{ { 1 }, { -1, 0, 1, 0 }, { 0, -1, 0, 1 } },
		{ {1}, {0.5f}}
	};
}
