package com.telvovio.chart3d;

import com.telvovio.chart.Colormap;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;

import javax.media.j3d.Group;

/**
 * Provides a color legend based on a {@link Colormap}.
 */
public class ColormapLegend extends ChartNode3D implements Serializable {
	private static final long serialVersionUID = -4578806270295164818L;
	/**
	 * Creates a <code>ColormapLegend</code> from a {@link Colormap}.
	 * @param chart the {@link Chart3D} containing the {@link Colormap}
	 * @param colormap the {@link Colormap} upon which this ColormapLegend will be based
	 * @param ticks a numeric <code>double</code> array initialized with tick coordinates.
	 *        The first and last ticks also define the window.
	 * @see #setAutoscaleInput(int)
	 */
	public ColormapLegend(Chart3D chart, Colormap colormap, double[] ticks) {
		super(chart);
		setAttribute("ColormapLegend#Colormap", colormap);
		setTicks(ticks);
		// Ticks must hold at least one element; the first and last entries become the window, so
		// the ticks are expected in ascending order.
		setWindow(ticks[0], ticks[ticks.length-1]);
	}
	
	/**
	 * Creates a <code>ColormapLegend</code> from a {@link Colormap}.
	 * @param chart the {@link Chart3D}
	 * @param colormap the {@link Colormap}
	 * @param min a numeric <code>double</code> minimum value of the window.
	 * @param max a numeric <code>double</code> maximum value of the window.
	 */
	public ColormapLegend(Chart3D chart, Colormap colormap, double min, double max) {
		super(chart);
		setAttribute("ColormapLegend#Colormap", colormap);
		// No ticks attribute is stored here, so getTicks derives 6 evenly spaced ticks from the
		// window.
		setNumber(6);
		setWindow(min, max);
	}

	public void addToSceneGraph(Group parent) {
		if(!getPaint()) {
			return;
		}
		// The parent must be a Chart3D whose canvas is a Canvas3DChart, or the cast throws.
		final Canvas3DChart c3dc = ((Chart3D)getParent()).getCanvas();
		// Autoscaling must run before NestedPaint is built, because its constructor reads the
		// ticks and formats the labels once.
		doAutoscale();
		NestedPaint delegatePaint = new NestedPaint(c3dc); 
		int[] position = getPosition();
		final BufferedPaint bufferedPaint = new BufferedPaint(delegatePaint, position[0], position[1], 300,1200, c3dc);
		Canvas3DChart.Paint paint = new Canvas3DChart.Paint() {
			public void paint(Graphics g) {
				bufferedPaint.paint(g);
			}
		};
		c3dc.addPreRenderPaint(paint);
		// Saved so remove can unregister this same paint from the canvas.
		setAttribute("BufferedPaint#", paint);
	}
	
	public void remove() {
		Canvas3DChart c3dc = ((Chart3D)getParent()).getCanvas();
		Canvas3DChart.Paint pp = (Canvas3DChart.Paint)getAttribute("BufferedPaint#");
		// Null when painting was off or the legend was never added.
		if(pp != null) {
			// Cleared first, so a repeated remove does not unregister again.
			setAttribute("BufferedPaint#", null);
			c3dc.removePreRenderPaint(pp);
		}
		super.remove();
	}
	
	private void doAutoscale() {
		// use current autoscaleInput; only window autoscaling is handled here
		switch (getAutoscaleInput()) {
			case 2:
				doAutoscaleWindow();
				break;
			default:
				break;
		}
	}

	private void doAutoscaleWindow() {
		int autoscaleOutput = getAutoscaleOutput();
		if(autoscaleOutput == 0) {
			return;
		}
		getTransform();
		// do autoscaling
		double[] window = getWindow();
		double min = window[0];
		double max = window[1];
		// This exact pair means no data has set the window, so autoscaling is skipped.
		// Double.MIN_VALUE is the smallest positive double, not a negative bound.
		if(min == Double.MAX_VALUE && max == Double.MIN_VALUE) {
			return;
		}
		if(getTextFormat() instanceof DateFormat) {
			doAutoscaleDate(autoscaleOutput, min, max);
		}
		else {
			doAutoscaleReal(autoscaleOutput, min, max);
		}
	}

	private void doAutoscaleDate(int autoscaleOutput, double min, double max) {
		NiceDate nice;
		double a = 0.0;
		double b = 0.0;
		double[] ticks;
		if(isBitSet(autoscaleOutput, 4)) {
			// number after min, max
			nice = new NiceDate(min, max);
			nice.setSkipWeekends(false);
			nice.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
			if(isBitSet(autoscaleOutput, 8)) {
				setDensity(nice.getDensity());
			}
			ticks = nice.getTicks();
			int n = ticks.length;
			setNumber(n);
		}
		else {
			// min, max inside of number 
			int n = getNumber();
			nice = new NiceDate(min, max, n);
			nice.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
			ticks = nice.getTicks();
		}
		if(isBitSet(autoscaleOutput, 2)) {
			a = ticks[0];
			b = ticks[ticks.length -1];
			setWindow(new double[] {a, b});
			// setTicks also resets number to the length of these date ticks.
			setTicks(nice.getTicks()); // ticks adjusted to date boundary
		}
	}

	private void doAutoscaleReal(int autoscaleOutput, double min, double max) {
		Nice nice = new Nice(min, max);
		if(isBitSet(autoscaleOutput, 4)) {
			// number after min, max
			setNumber(nice.getBestN() + 1);
		}
		else {
			// min, max inside of number
			nice.setN(getNumber()-1);
		}
		if(isBitSet(autoscaleOutput, 2)) {
			setWindow(new double[] {nice.getBestA(), nice.getBestB()});
		}
		// note the doAutoscaleReal does not define ticks, just min, max
	}
	
	/**
	 * Sets an arbitrary ticks array. Autoscaling takes affect only if <code>autoscaleInput</code> == AutoscaleInput.WINDOW
	 * Autoscaling does not adjust numeric ticks; it sets them to ticks formed by min, max and number.	
	 * @param ticks a numeric <code>double</code> array of ticks.
	 * @see #setAutoscaleInput(int)
	 */
	public void setTicks(double[] ticks) {
		// Keeps number equal to the tick count.
		setNumber(ticks.length);
		// Stores a copy, so later changes to the caller's array do not alter the legend. getTicks
		// returns the stored array itself.
		setAttribute("Ticks", ticks.clone());
	}

	/**
	 * Return the ticks array
	 * @return the ticks array
	 */
	public double[] getTicks() {
		// A stored ticks array always takes precedence. Once ticks have been set, window changes
		// from doAutoscaleReal do not move them.
		double[] ticks = (double[])getAttribute("Ticks");
		if(ticks == null) {
			int n = getNumber();
			ticks = new double[n];
			double[] window = getWindow();
			for(int i=0;i<n;i++) {
				// Evenly spaced ticks across the window. For example, window {0, 10} with n = 6
				// gives 0, 2, 4, 6, 8, 10. With n equal to 1, the only tick evaluates 0.0/0.0,
				// which is NaN.
				ticks[i] = window[0] + i*(window[1]-window[0])/(n-1);
			}
		}
		return ticks;
	}
	/**
	 * Translates the <code>ColormapLegend</code> object by {@link x, y}.
	 * in pixel coordinates. The {@link x,y} origin
	 * is upper left corner of legend.
	 */
	public void setPosition(int x, int y) {
		setAttribute("Position", new int[] {x,y});
	}

	/**
	 * Returns location of <code>ColormapLegend</code> centent
	 * as int[] {x, y} in pixel coordinates. {@see #(int,int)}
	 */
	public int[] getPosition() {
		int[] position = (int[])getAttribute("Position");
		if(position == null) {
			position = new int[] {0,0};
		}
		return position;
	}
	
	/**
	 * Sets the autoscale window. Autoscaling takes effect only if <code>autoscaleInput</code> == AutoscaleInput.WINDOW.
	 * Define min < max unless both are set to Double.MAX_VALUE, Double.MIN_VALUE, which skips autoscaling.
	 * @see #setAutoscaleInput(int)
	 * @param min the minimum (or zero) value for the autoscale window, usually the minimum datum
	 * @param max the maximum (or zero) value for the autocale window, usually the maximum datum
	 */
	public void setWindow(double min, double max) {
		setWindow(new double[] {min, max});
	}

	/**
	 * Sets the autoscale window. Autoscaling takes place only if <code>autoscaleInput</code> == AutoscaleInput.WINDOW.
	 * Define window[0] < window[1].
	 * @see #setAutoscaleInput(int)
	 * @param window a double[] of size 2: {window[0], window[1]}
	 */
	public void setWindow(double[] window) {
		setAttribute("Window", window);
	}

	/**
	 * Returns the autoscale window
	 * @return the autoscale window
	 * @see #setWindow(double[])
	 */
	public double[] getWindow() {
		return (double[])getAttribute("Window");
	}

	private class NestedPaint implements Canvas3DChart.Paint {
		private int xLine;
		private int lineWidth;
		private int yTopLine;
		private int yBottomLine;
		private int yTitle;
		private double maxTextHeight;
		private String title;
		private String[] labels;
		
		public NestedPaint(Component component) {
			// A 1x1 image serves only to obtain a Graphics for measuring text.
			Graphics2D g = (Graphics2D)component.getGraphicsConfiguration().createCompatibleImage(1, 1).getGraphics();
			ColormapLegend colormapLegend = ColormapLegend.this;
			title = colormapLegend.getTitle();
			double ticks[] = colormapLegend.getTicks();
			int n = ticks.length;
			labels = new String[n];
			Format format = getTextFormat();
			double maxTextWidth = 0.0;
			maxTextHeight = 0.0;
			Font font = colormapLegend.getFont();
			for(int i=0;i<n;i++) {
				Double t = new Double(ticks[i]);
				labels[i] = format.format(t);
				Rectangle2D size = g.getFontMetrics(font).getStringBounds(labels[i], g);
				maxTextWidth = Math.max(maxTextWidth, size.getWidth());
				maxTextHeight = Math.max(maxTextHeight, size.getHeight());
			}
			double titleWidth = 0.0;
			double titleHeight = 0.0;
			if(title != null && title.length() > 0) {
				// The title is measured with the scratch graphics' default font, not the legend
				// font.
				java.awt.FontMetrics fontMetrics = g.getFontMetrics();
				Rectangle2D size = fontMetrics.getStringBounds(title, g);
				titleWidth = size.getWidth();
				titleHeight = size.getHeight();
			}
			yTitle = (int)titleHeight; // base line for title
			lineWidth = 20;
			xLine = (int)maxTextWidth + 10;
			yTopLine = yTitle + (int)(maxTextHeight); 
			// Ticks are 3 text heights apart. For example, with a height of 15 and 6 ticks, the
			// bar spans 3*5*15 = 225 pixels.
			yBottomLine = yTopLine + (int)((3*(n-1))*maxTextHeight);
			int width = (int)Math.max(10+maxTextWidth+lineWidth, 5+titleWidth);
			int height = (int)(yBottomLine+maxTextHeight); 
		}
		
		public void paint(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			ColormapLegend chart = ColormapLegend.this;
			// draw legend lines and ticks
			Colormap colormap = (Colormap)getAttribute("ColormapLegend#Colormap");
			for(int y=yTopLine;y<yBottomLine;y++) {
				// p runs from 0 at the top toward 1 at the bottom. The last row is never drawn, so
				// p stays below 1.
				double p = (double)(y-yTopLine)/(double)(yBottomLine-yTopLine);
				g.setColor(colormap.color(p));
				g.drawLine(xLine, y, xLine + lineWidth, y);
			}
			
			g.setColor(chart.getLineColor());
			double[] ticks = chart.getTicks();
			int y = yTopLine + (int)(maxTextHeight)/2;
			for(int i=0;i<ticks.length;i++) {
				// The tick mark sits half a text height above the label baseline, so the first
				// mark lands on yTopLine.
				g.drawLine(xLine-5, y-(int)(maxTextHeight)/2, xLine, y-(int)(maxTextHeight)/2);
				y += 3*maxTextHeight;
			}
			// draw text
			g.setFont(getFont());
			g.setColor(getTextColor());
			if(title != null && title.length() > 0) {
				int x = 5+(int)maxTextHeight;
				g.drawString(title, 5, yTitle);
			}
			y = yTopLine + (int)(maxTextHeight)/2;
			for(int i=0;i<ticks.length;i++) {
				g.drawString(labels[i], 5, y);
				g.drawLine(xLine-5, y-(int)(maxTextHeight)/2, xLine, y-(int)(maxTextHeight)/2);
				y += 3*maxTextHeight;
			}
		}
	}

}
