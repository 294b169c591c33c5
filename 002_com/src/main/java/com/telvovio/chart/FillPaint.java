package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * A utility class for filling patterns.
 */
public class FillPaint {

	/**
	 * The value is never read in this class, so only the class initialization that calls
	 * Messages.check runs.
	 */
	static private final int check = Messages.check(0);

	/**
	 * Tile of two crossing families of diagonal lines, spaced p apart along each edge. Each line
	 * ends on a tile edge so it runs on into the neighbouring tile.
	 */
	static class DiamondHatch extends SerializablePaint {

		private static final long serialVersionUID = -1665545117067283515L;

		private int n;

		private int p;

		private Color colorBackground;

		private Color colorLine;

		/**
		 * size must be positive because BufferedImage rejects zero or negative dimensions. With a
		 * spacing of zero the drawing loop in init never ends.
		 */
		public DiamondHatch(int size, int spacing, Color colorBackground, Color colorLine) {
			super();
			this.n = size;
			this.p = spacing;
			this.colorBackground = colorBackground;
			this.colorLine = colorLine;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw lines
			g.setColor(colorLine);
			// Offsets run 0, p, 2p and so on up to n inclusive. With n = 8 and p = 4, lines start
			// at 0, 4 and 8.
			for (int i = 0; i <= n; i += p) {
				// This line and the next are the two halves of each down-right diagonal, offset i
				// on either side of the main diagonal. The two lines after them do the same for
				// the opposite diagonal family.
				g.drawLine(i, 0, n, n - i);
				g.drawLine(0, i, n - i, n);
				g.drawLine(i, 0, 0, i);
				g.drawLine(n, i, i, n);
			}
			// The anchor rectangle repeats the n by n image every n user-space units from the
			// origin, so adjoining filled shapes share one pattern grid.
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		/**
		 * paint is transient, so the tile is rebuilt here. init must come after defaultReadObject
		 * because it reads the restored size, spacing and colours.
		 */
		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * Square grid with one horizontal and one vertical line at each offset i. Spacing must be
	 * positive for the same reason as in DiamondHatch.
	 */
	static class Crosshatch extends SerializablePaint {

		private static final long serialVersionUID = 8967560750263544311L;

		private int n;

		private int p;

		private Color colorBackground;

		private Color colorLine;

		public Crosshatch(int size, int spacing, Color colorBackground, Color colorLine) {
			super();
			this.n = size;
			this.p = spacing;
			this.colorBackground = colorBackground;
			this.colorLine = colorLine;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw lines
			g.setColor(colorLine);
			for (int i = 0; i <= n; i += p) {
				g.drawLine(0, i, n, i);
				g.drawLine(i, 0, i, n);
			}
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * One horizontal line at each offset i, with the same positive-spacing rule as DiamondHatch.
	 */
	static class HorizontalStripe extends SerializablePaint {

		private static final long serialVersionUID = -9222705501234290421L;

		private int n;

		private int p;

		private Color colorBackground;

		private Color colorLine;

		public HorizontalStripe(int size, int spacing, Color colorBackground, Color colorLine) {
			super();
			this.n = size;
			this.p = spacing;
			this.colorBackground = colorBackground;
			this.colorLine = colorLine;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw lines
			g.setColor(colorLine);
			for (int i = 0; i <= n; i += p) {
				g.drawLine(0, i, n, i);
			}
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * One vertical line at each offset i, with the same positive-spacing rule as DiamondHatch.
	 */
	static class VerticalStripe extends SerializablePaint {

		private static final long serialVersionUID = 6947415919918317285L;

		private int n;

		private int p;

		private Color colorBackground;

		private Color colorLine;

		public VerticalStripe(int size, int spacing, Color colorBackground, Color colorLine) {
			super();
			this.n = size;
			this.p = spacing;
			this.colorBackground = colorBackground;
			this.colorLine = colorLine;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw lines
			g.setColor(colorLine);
			for (int i = 0; i <= n; i += p) {
				g.drawLine(i, 0, i, n);
			}
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * Diagonal stripes of colorB on colorA, each half a tile wide.
	 */
	static class Diagonal extends SerializablePaint {

		private static final long serialVersionUID = 4732875610508441650L;

		private int n;

		private Color colorA;

		private Color colorB;

		public Diagonal(int size, Color colorA, Color colorB) {
			super();
			this.n = size;
			this.colorA = colorA;
			this.colorB = colorB;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorA);
			g.fillRect(0, 0, n, n);
			// Draw triangles
			g.setColor(colorB);
			// The arrays hold four entries for the quadrilateral, and the triangle uses only the
			// first three.
			int xPoly[] = new int[4];
			int yPoly[] = new int[4];
			xPoly[0] = 0;
			// n / 2 truncates, so n = 7 gives 3 and the two colours do not split the tile evenly.
			xPoly[1] = n / 2;
			xPoly[2] = 0;
			yPoly[0] = n / 2;
			yPoly[1] = n;
			yPoly[2] = n;
			// This triangle sits below the line from (0, n/2) to (n/2, n). At x = 0 it covers y
			// from n/2 to n, which is where the band below leaves the tile at x = n, so the stripe
			// carries on across the seam.
			g.fillPolygon(xPoly, yPoly, 3);
			xPoly[0] = n / 2;
			xPoly[1] = n;
			xPoly[2] = n;
			xPoly[3] = 0;
			yPoly[0] = 0;
			yPoly[1] = n / 2;
			yPoly[2] = n;
			yPoly[3] = 0;
			// This band runs from the main diagonal up to the line from (n/2, 0) to (n, n/2).
			g.fillPolygon(xPoly, yPoly, 4);
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * Two bands of width p, one along each tile diagonal. Where they cross, background-coloured
	 * diamonds are left between them.
	 */
	static class Diamond extends SerializablePaint {

		private static final long serialVersionUID = 9210372658799317836L;

		private int n;

		private int p;

		private Color colorBackground;

		private Color colorLine;

		public Diamond(int size, int spacing, Color colorBackground, Color colorLine) {
			super();
			this.n = size;
			this.p = spacing;
			this.colorBackground = colorBackground;
			this.colorLine = colorLine;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw polygons
			g.setColor(colorLine);
			int xPoly[] = new int[6];
			int yPoly[] = new int[6];
			// With n = 10 and p = 2, d = 8, so the first band runs from corner (0,0) to corner
			// (10,10) and is 2 units wide along each axis. For p larger than n, d goes negative
			// and the vertices leave the tile.
			int d = n - p;
			xPoly[0] = 0;
			xPoly[1] = 0;
			xPoly[2] = p;
			xPoly[3] = n;
			xPoly[4] = n;
			xPoly[5] = d;
			yPoly[0] = p;
			yPoly[1] = 0;
			yPoly[2] = 0;
			yPoly[3] = d;
			yPoly[4] = n;
			yPoly[5] = n;
			g.fillPolygon(xPoly, yPoly, 6);
			// This is the mirror band, running from corner (n,0) to corner (0,n).
			xPoly[0] = d;
			xPoly[1] = n;
			xPoly[2] = n;
			xPoly[3] = p;
			xPoly[4] = 0;
			xPoly[5] = 0;
			yPoly[0] = 0;
			yPoly[1] = 0;
			yPoly[2] = p;
			yPoly[3] = n;
			yPoly[4] = n;
			yPoly[5] = d;
			g.fillPolygon(xPoly, yPoly, 6);
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * colorB fills the top-left and bottom-right quarters, so tiling gives alternating squares n/2
	 * on a side.
	 */
	static class Checkerboard extends SerializablePaint {

		private static final long serialVersionUID = 7964362615967356494L;

		private int n;

		private Color colorA;

		private Color colorB;

		public Checkerboard(int size, Color colorA, Color colorB) {
			super();
			this.n = size;
			this.colorA = colorA;
			this.colorB = colorB;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorA);
			g.fillRect(0, 0, n, n);
			// Draw checkerboard
			g.setColor(colorB);
			// For odd n the halves truncate. With n = 9 the squares are 4 by 4 at (0,0) and (4,4),
			// leaving the last row and column in colorA.
			g.fillRect(n / 2, n / 2, n / 2, n / 2);
			g.fillRect(0, 0, n / 2, n / 2);
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * One filled circle of colorCircle per tile on a colorBackground ground.
	 */
	static class Dot extends SerializablePaint {

		private static final long serialVersionUID = -2499487293845061266L;

		private int n;

		private int radius;

		private Color colorBackground;

		private Color colorCircle;

		public Dot(int size, int radius, Color colorBackground, Color colorCircle) {
			super();
			this.n = size;
			this.radius = radius;
			this.colorBackground = colorBackground;
			this.colorCircle = colorCircle;
			init();
		}

		public void init() {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// Fill background
			g.setColor(colorBackground);
			g.fillRect(0, 0, n, n);
			// Draw the dot
			g.setColor(colorCircle);
			// The dot sits in the top-left corner with diameter 2 * radius. With n = 10 and radius
			// = 3 the dot is 6 units wide with 4 units of background between dots. If 2 * radius
			// exceeds n, the tile edge cuts the dot off.
			g.fillOval(0, 0, radius * 2, radius * 2);
			Rectangle r = new Rectangle(0, 0, n, n);
			paint = new TexturePaint(img, r);
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * Tile made from a single icon image, at the icon's own width and height.
	 */
	static class PaintImageIcon extends SerializablePaint {

		private static final long serialVersionUID = -1035141728094107029L;

		private ImageIcon imageIcon;

		public PaintImageIcon(ImageIcon imageIcon) {
			super();
			this.imageIcon = imageIcon;
			init();
		}

		public void init() {
			int height = imageIcon.getIconHeight();
			int width = imageIcon.getIconWidth();
			// An icon without a positive width and height, such as one whose image did not load,
			// gets no texture, and paint becomes a fully transparent colour.
			if (height > 0 && width > 0) {
				// ARGB keeps the icon's transparency, unlike the RGB images used for the pattern
				// tiles.
				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
				Rectangle r = new Rectangle(0, 0, width, height);
				paint = new TexturePaint(img, r);
			} else {
				paint = new Color(0, 0, 0, 0);
			}
		}

		private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
			os.defaultReadObject();
			init();
		}

	}

	/**
	 * Holds the built tile in the transient field paint, because a TexturePaint and its image are
	 * not serializable. Each subclass calls init at the end of its own constructor, after its
	 * fields are set. Calling init from this constructor would see the fields still at zero and
	 * null. Each subclass also calls init from readObject.
	 */
	abstract static class SerializablePaint implements Paint, Serializable {

		private static final long serialVersionUID = 6929078205963571024L;

		public transient Paint paint;

		public SerializablePaint() {
		}

		public abstract void init();

		/**
		 * Delegates to the tile built by init, after replacing a null colour model or null hints
		 * with defaults.
		 */
		public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds,
				Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
			// Use defaults for null arguments
			if (colorModel == null) {
				// This default is 24-bit packed RGB with no alpha: red mask 0xff0000, green
				// 0xff00, blue 0xff.
				colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
			}
			if (hints == null) {
				hints = new RenderingHints(null);
			}
			return this.paint.createContext(colorModel, deviceBounds, userBounds, xform, hints);
		}

		/**
		 * This follows the tile image. The RGB pattern tiles report opaque, while icon tiles
		 * report from their ARGB image.
		 */
		public int getTransparency() {
			return this.paint.getTransparency();
		}
	}

	/**
	 * Fills are created only through the static factory methods.
	 */
	private FillPaint() {

	}

	/**
	 * Uses spaced circles with different colors for the background and the circles.
	 * The background color is painted first and the requested circles are added.
	 * There is no standard associated with colorCircle and colorBackground. These are completely
	 * customizable by the user.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param radius Radius, of type int, of the circle. Increase the size of the tile for larger circles.
	 * @param colorBackground Color, of type Color, for the background of the tiling.
	 * @param colorCircle Color, of type Color, for the circles on the tiling.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region
	 * 		at any scale or magnification.
	 */
	public static Paint dot(int size, int radius, Color colorBackground, Color colorCircle) {
		return new Dot(size, radius, colorBackground, colorCircle);
	}

	/**
	 * Uses a checkerboard pattern of squares with different colors for the background and the other
	 * square tiles. The background color is painted first and the alternating pattern of colored tiles
	 * is added.
	 * There is no standard associated with colorA and colorB. These are completely customizable.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units. The checkerboard pattern consists of four tiles.
	 * @param colorA Color, of type Color, for the background.
	 * @param colorB Color, of type Color, for the alternating pattern of tiles.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any
	 * 		scale or magnification.
	 */
	public static Paint checkerboard(int size, Color colorA, Color colorB) {
		return new Checkerboard(size, colorA, colorB);
	}

	/**
	 * Uses a pattern of colored diamonds throughout the tile with a different color for the background.
	 * The background color is painted first and the pattern of colored diamonds on this background
	 * is used to fill the area.
	 * There is no standard associated with colorBackground and colorDiamond.
	 * These are completely customizable by the user.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param spacing Distance, of type int, between sets of perpendicular diamond lines.
	 * 		Increase the size of the tile for larger spacing.
	 * @param colorBackground Color, of type Color, for the tile background.
	 * @param colorDiamond Color, of type Color, for the diamonds.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any
	 * 		scale or magnification.
	 */
	public static Paint diamond(int size, int spacing, Color colorBackground, Color colorDiamond) {
		return new Diamond(size, spacing, colorBackground, colorDiamond);
	}

	/**
	 * Uses a diagonal pattern of alternating colors throughout the tile.
	 * There is no standard associated with colorA and colorB. These are completely customizable.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param colorA Color, of type Color, for the tiling.
	 * @param colorB Color, of type Color, for the diagonal texture of the tiling.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any scale
	 * 		or magnification.
	 */
	public static Paint diagonal(int size, Color colorA, Color colorB) {
		return new Diagonal(size, colorA, colorB);
	}

	/**
	 * Paints evenly spaced vertical stripes throughout a tiling with different colors for the background
	 * and the stripes.
	 * The background color is painted first and the requested stripes are added.
	 * There is no standard associated with colorBackground and colorLine. They are completely customizable
	 * by the user.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space units.
	 * @param spacing Distance, of type int, between lines in the tile.
	 * 		Increase the size of the tile for larger line spacing.
	 * @param colorBackground Color, of type Color, for the background of the tiling.
	 * @param colorLine Color, of type Color, for the vertical stripes on the tiling.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any scale or
	 * 		magnification.
	 */
	public static Paint verticalStripe(int size, int spacing, Color colorBackground, Color colorLine) {
		return new VerticalStripe(size, spacing, colorBackground, colorLine);
	}

	/**
	 * Uses evenly spaced horizontal stripes with different colors for the background and the stripes
	 * throughout the tiling. The background color is painted first and the stripes are added.
	 * There is no standard associated with colorBackground and colorLine. They are completely customizable.
	 *
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param spacing Distance, of type int, between lines in the tile. Increase the size of the tile for larger
	 * 		line spacing.
	 * @param colorBackground Color, of type Color, for the background of the tiling.
	 * @param colorLine Color, of type Color, for the horizontal stripes of the tiling.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any scale or
	 * 		magnification.
	 */
	public static Paint horizontalStripe(int size, int spacing, Color colorBackground, Color colorLine) {
		return new HorizontalStripe(size, spacing, colorBackground, colorLine);
	}

	/**
	 * Uses evenly spaced perpendicular horizontal and vertical stripes with different colors for the
	 * background and the stripes throughout the tiling.
	 * The background color is painted first and the stripes are added.
	 * There is no standard associated with colorBackground and colorLine. They are completely customizable by the user.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param spacing Distance, of type int, between lines in the tile. Increase the size of the tile for
	 * 		larger line spacing.
	 * @param colorBackground Color, of type Color, for the background of the tiling.
	 * @param colorLine Color, of type Color, for the perpendicular stripes of the tiling.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any scale
	 * 		or magnification.
	 */
	public static Paint crosshatch(int size, int spacing, Color colorBackground, Color colorLine) {
		return new Crosshatch(size, spacing, colorBackground, colorLine);
	}

	/**
	 * Uses a pattern of colored diamond throughout the tile with a different color for the background.
	 * The background color is painted first and the pattern of colored diamonds on this background
	 * is used to fill the area.
	 * There is no standard associated with colorBackground and colorDiamond. 
	 * These are completely customizable by the user.
	 * 
	 * @param size Size, of type int, of the square tile on which the pattern is painted in device space
	 * 		units.
	 * @param spacing Distance, of type int, between sets of perpendicular diamond lines.
	 * 		Increase the size of the tile for larger spacing.
	 * @param colorBackground Color, of type Color, for the tile background.
	 * @param colorDiamond Color, of type Color, for the diamonds.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any
	 * 		scale or magnification.
	 */
	public static Paint diamondHatch(int size, int spacing, Color colorBackground, Color colorDiamond) {
		// colorDiamond becomes the line colour of both diagonal families.
		return new DiamondHatch(size, spacing, colorBackground, colorDiamond);
	}

	/**
	 * Uses an image icon as a Paint.
	 * 
	 * @param imageIcon The imageIcon to be used as a tile.
	 * @return A Paint object which can procedurally paint tiles for image fill of a block region at any
	 * 		scale or magnification.
	 */
	public static Paint image(ImageIcon imageIcon) {
		return new PaintImageIcon(imageIcon);
	}
}
