/*
 * Lays out data values as rectangles whose areas are each value's share of the total, fills each
 * tile with a stored RGB color, and can center a label in a tile. Both constructors store the
 * areas and shade values, build one packed color per tile, store the range attribute, create the
 * color-bar Legend and hide both axes. paint runs computeLayout, which turns the areas into
 * fractions and then alternates placeColumn and placeRow over one Area; each strip shrinks the
 * remaining width or height that later strips use. The Legend reads the colormap and range from
 * the Treemap it is given.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A {@code Treemap} displays data as a set of rectangles whose areas are
 * proportional to the data values. The rectangles are laid out in the order
 * of the data items, either row first or column first.
 * Optional {@code double} values can be passed as the third argument in the constructor
 * which would be used to color each of the tiles. The color is taken from a 
 * {@link com.telvovio.chart.Colormap colormap}.
 * 
 * @see com.telvovio.chart.Colormap
 */
public class Treemap extends Data {

  private static final long serialVersionUID = -5467028948638147358L;
	private static final int check = Messages.check(0);
	/**
	 * Field indicating that the chart should determine the orientation based on the chart 
	 * size.
	 */
	public static final int AUTOMATIC		= 0;

	/**
	 * Field indicating that the chart should create the <{@code Treemap} by 
	 * rows first.
	 */
	public static final int ROWFIRST		= 1;

	/**
	 * Field indicating that the chart should create the <{@code Treemap} by 
	 * columns first.
	 */
	public static final int COLUMNFIRST		= 2;

	private static final String TREEMAP_LEGEND = "TreemapLegend";
	private static final String TREEMAP_LABELS = "TreemapLabels";
	private static final String COLOR_MAP = "Colormap";
	private static final String TREEMAP = "TreeMap#";
	/**
	 * Six doubles, in this order: xmin, xmax, ymin, ymax, zmin, zmax. computeLayout uses the first
	 * four as the layout size, and the last two are the colormap range.
	 */
	private static final String TREEMAP_RANGE = "Treemap.Range#";
	private static final String TREEMAP_ORIENTATION = "TreemapOrientation";

	private double[] areas; // data
	/**
	 * Values that setZRange maps through the colormap. The Color[] constructor fills these with
	 * i/n, so four colors give 0, .25, .5 and .75.
	 */
	private double[] shades; // color/value

	/**
	 * Throws if the array lengths differ. Tiles keep the given colors until setZRange recolors
	 * them from shades. The BLUE colormap set here feeds the legend at first.
	 */
	public Treemap(AxisXY verticalAxis, double[] area, Color[] color) {
		super(verticalAxis);
		if (area.length != color.length) {
			Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[] {
					"data", new Integer(area.length),
					"color", new Integer(color.length)});
		}
		this.areas = area;
		int[] colorData = new int[color.length];
		shades = new double[color.length];
		for(int i=0; i<color.length; i++) {
			colorData[i] = color[i].getRGB();
			shades[i] = ((double) i) / color.length;
		}
		setAttribute("Treemap.Color#", colorData);
		setAttribute(TREEMAP_RANGE, new double[] {0, 100, 0, 100, 0, 1});	
		
		// The axis parent is cast to Chart, so any other parent type throws ClassCastException.
		Legend legend = new Legend((Chart) verticalAxis.getParent());
		legend.setAttribute("TreeMap#", this);
		setAttribute(TREEMAP_LEGEND, legend);
		
		setColormap(Colormap.BLUE);
		
		verticalAxis.getAxisX().setPaint(false);
		verticalAxis.getAxisY().setPaint(false);
		
	}

	/**
	 * Constructor.
	 */
	public Treemap(AxisXY verticalAxis, double[] data, double[] z, Colormap colormap) {
		super(verticalAxis);
		if (data.length != z.length) {
			Messages.throwIllegalArgumentException("com.telvovio.chart", "Length", new Object[] {
					"data", new Integer(data.length),
					"shades", new Integer(z.length)});
		}
		this.areas = data;
		this.shades = z;
		// z[0] is read before the loop, so an empty z array throws here.
		double zmax = z[0], zmin = zmax;
		for (int i = 1; i < z.length; i++) {
			zmax = zmax > z[i] ? zmax : z[i];
			zmin = zmin < z[i] ? zmin : z[i];
		}
		setAttribute(TREEMAP_RANGE, new double[] {0, 100, 0, 100, zmin, zmax});
		setColormap(colormap);
		int[] colorData = new int[data.length];
		for(int i=0; i<data.length; i++) {
			// Normalizes each shade into 0..1. For example, z = {2, 4, 6} gives 0, .5 and 1. If
			// every z is equal, the divisor is zero and the argument becomes NaN.
			colorData[i] = colormap.color((z[i] - zmin) / (zmax - zmin)).getRGB();
		}
		setAttribute("Treemap.Color#", colorData);
		
		Legend legend = new Legend((Chart) verticalAxis.getParent());
		legend.setAttribute("TreeMap#", this);
		setAttribute(TREEMAP_LEGEND, legend);
	
		verticalAxis.getAxisX().setPaint(false);
		verticalAxis.getAxisY().setPaint(false);
		
	}

	@Override
	public void paint(Draw draw) {
		if (!getPaint()) {
    		return;
    	}

		Axis axis = getAxis();
   		// The layout is computed again on each paint, so later range or orientation changes take
   		// effect.
   		TreemapLeaf[] leafs = computeLayout(areas);
    	
		int p[] = new int[2];
		int q[] = new int[2];
		
    	double[] v = (double[])getAttribute(TREEMAP_RANGE);
    	
    	// Leaf y runs from the top of the layout, while user y grows upward. Each y is therefore
    	// subtracted from ymax.
    	double ymax = v[3];
    	
        int[] colorData = (int[])getAttribute("Treemap.Color#");
    	// If there are no colors, the method returns before any node is set.
    	if (colorData.length == 0) return;
    	draw.setNode(this);
     	int np = colorData.length;
     	
     	// A temporary child Data node carries each tile's fill color. The node is set back to this
     	// Treemap and the child is removed after the loop.
     	Data leaf = new Data(this);    	
    	leaf.setFillType(1);
    	leaf.setFillOutlineType(0);
    	draw.setNode(leaf);
   	
        Text[] labels = getLabels();
    	
    	for (int j = 0; j < np; j++) {
    		
    		axis.mapUserToDevice(leafs[j].x, ymax - leafs[j].y, p);
    		axis.mapUserToDevice(leafs[j].x + leafs[j].width, ymax - leafs[j].y + leafs[j].height, q);
    		   
    		leaf.setFillColor(new Color(colorData[j]));
    		
            (draw).startFill();
            (draw).fillRectangle(p[0], p[1], q[0] - p[0] + 1, p[1] - q[1] + 1);
            (draw).endFill();

            if (labels != null) {
            	// labels must have at least as many entries as there are tiles, or the labels[j]
            	// lookup throws.
            	paintLabel(draw,labels[j],p[0],p[1],q[0]-p[0]+1,p[1] - q[1]+1);
            }

    	}

    	draw.setNode(this);
    	leaf.remove();

	}
	
	/**
	 * Centers the label in the tile only if its measured size fits. Otherwise the tile has no
	 * text.
	 */
	private void paintLabel(Draw draw, Text label, int x, int y, int width, int height) {
    	Dimension dim = draw.getSize(label);
    	if (dim.width <= width && dim.height <= height) {
            draw.startText();
            draw.drawText(label, x + width / 2, y + height / 2);
            draw.endText();
    	}
	}

	/**
	 * With AUTOMATIC, rows come first when the height is at least the width. ROWFIRST forces rows
	 * first, and COLUMNFIRST or any other value gives columns first.
	 */
	private TreemapLeaf[] computeLayout(double[] areas) {
		
    	double[] range = (double[])getAttribute(TREEMAP_RANGE);
    	
    	Area area = new Area(range[1]-range[0], range[3]-range[2]);
    	
    	int oddEven = COLUMNFIRST;
    	
		int gm = getIntegerAttribute(TREEMAP_ORIENTATION, AUTOMATIC);
    	
    	if (gm == AUTOMATIC) {
    		if (area.height >= area.width)
    	    	oddEven = ROWFIRST;
    	} else if (gm == ROWFIRST)
	    	oddEven = ROWFIRST;
    	
		int jj = 0;
		TreemapLeaf[] g;
		int ia = areas.length;
		int ib = 0;
	
	/* total of the input data */
     	g = new TreemapLeaf[ia];
		// zz is the total of the areas. A zero total makes every fraction NaN or infinite.
		double zz = 0;
    	for (int j = 0; j < ia; j++) {
    		zz += areas[j];
    	}
    	
		for(int i=0; i<ia; i++) {
			g[i] = new TreemapLeaf(areas[i]/zz);
		}
	
	/* begin the main loop */
		ib = 0;
		
		// After the first pass, oddEven is forced to COLUMNFIRST, so strips alternate column, row,
		// column. Each place call returns an index at least one past its start, so the loop always
		// ends.
		while (ib <= g.length-1) {

			if (oddEven == COLUMNFIRST) {
				jj = placeColumn(g, area, ib);
				ib = jj;
			}
			if (ib > (g.length-1))
				break;
			jj = placeRow(g, area, ib);
			ib = jj;
			oddEven = COLUMNFIRST;

		} 
		
		return g;
   }

	/**
	 * Builds one vertical strip, starting at leaf k, that spans the remaining height. It keeps
	 * stacking leaves while the first leaf's shape gets closer to square. Take a full 100×100 area
	 * with fractions .3, .1, .6: leaf 0 alone is 30 wide (u = .7). Adding leaf 1 gives a width of
	 * 40 and a first height of 75 (s ≈ .47), which is accepted. Adding leaf 2 gives s ≈ 2.33, so
	 * the loop stops and returns 2. xRemain drops to 60.
	 */
	private static int placeColumn(TreemapLeaf[] g, Area area, int k) {
		
		int j = 0;
		int i;
		double t, s, u, w, zz;
		t = 1.0;
		s = 0.0;
		u = 0.0;
		int k1 = k;
		w = area.yRemain; // remaining height

		// The strip width is the leaf's share of the whole area divided by the strip height.
		zz = g[k].perc*area.width*area.height/w;

		u = Math.abs(t - zz/w);

		g[k].x = area.width - area.xRemain;
		g[k].y = area.height -  area.yRemain;
		g[k].width = zz;
		g[k].height = w;
		t = 0.0;
		s = 0.0;
		while (++k <= (g.length-1)) {
			t = 0.0;
			for (j = k1; j <= k; ++j)
				t += g[j].perc;
			zz = t*area.width*area.height/area.yRemain; 
			s = Math.abs(1.0 - zz/(g[k1].perc/t*area.yRemain));
			// If adding leaf k does not bring the first leaf closer to square, the strip stays as
			// it was. Leaf k then starts the next strip.
			if (u <= s) {
				break;
			}

			u = s;
			for(j=k1; j<=k; j++) {
				g[j].x = area.width - area.xRemain;
				g[j].y = area.height - area.yRemain;
				g[j].width = zz;
				g[j].height = g[j].perc/t * area.yRemain;
				// Each leaf sits below the earlier leaves in the same strip.
				if (j > k1)
					for (i = k1; i < j; i++)
						g[j].y += g[i].height;
			}
		}

		// Every leaf in the strip has the same width, so the first leaf's width is what gets taken
		// off the remaining width.
		area.xRemain -= g[k1].width;
		return k;
	}

	/**
	 * This is the row version of placeColumn: it fills the remaining width and stacks leaves left
	 * to right. Continuing the example, leaf 2 gets the full 60 width and a height of 100 at x =
	 * 40. yRemain then drops by 100.
	 */
	private static int placeRow(TreemapLeaf[] g, Area area, int k) {
		int i, j;

		double t, s, w, zz;

		t = 1.0;
		s = 0.0;
		// index of the first item in this row
		int k1 = k;
		// remaining width
		w = area.xRemain;
	

		zz = g[k].perc*area.width*area.height/w;

		s = Math.abs(1. - w/zz);
		g[k].x = area.width - area.xRemain;
		g[k].y = area.height - area.yRemain;
		g[k].width = w;
		g[k].height = zz;
		t = 0.0;
		while (++k <= g.length-1) {
			t = 0.0;
			for (j = k1; j <= k; ++j)
				t += g[j].perc;
			zz = g[k1].perc/t*area.xRemain; 
			w = t*area.width*area.height/area.xRemain;
			// The new row is accepted only if it brings the first leaf's width-to-height ratio
			// closer to 1.
			if (s <= Math.abs(1. - zz/w)) {
				break;
			}
			s = Math.abs(1. - zz/w);

			for(j=k1; j<=k; j++) {
				g[j].x = area.width - area.xRemain;
				g[j].y = area.height - area.yRemain;
				g[j].width = g[j].perc/t * area.xRemain;
				g[j].height = w;
				if (j > k1)
					for (i = k1; i < j; i++)
						g[j].x += g[i].width;

			}
		}
		area.yRemain -= g[k1].height;

		return k;
	}

	/**
	 * Widens points to include this chart's x and y bounds. The z bounds are included only when
	 * points has six entries.
	 */
	@Override
	public void dataRange(double[] points) {
		double[] z = (double[])getAttribute(TREEMAP_RANGE);
		points[0] = Math.min(points[0],z[0]);
		points[1] = Math.max(points[1],z[1]);
		points[2] = Math.min(points[2],z[2]);
		points[3] = Math.max(points[3],z[3]);
		if (points.length == 6) {
			points[4] = Math.min(points[4],z[4]);
			points[5] = Math.max(points[5],z[5]);
		}
	}

	/**
	 * Sets the data range of the Treemap.
	 */
	public void setAxisRange(double[] r) {
		// Only the x and y bounds change, and they are written into the stored array in place.
		// This changes the layout size used by computeLayout.
		double[] z = (double[])getAttribute(TREEMAP_RANGE);
		z[0] = r[0];
		z[1] = r[1];
		z[2] = r[2];
		z[3] = r[3];
		setAttribute(TREEMAP_RANGE,z);
	}
	
	/**
	 * Sets the Treemap colormap range.
	 */
	public void setZRange(double[] r) {
		// Sets the z bounds and recolors every tile from shades with the current colormap. This
		// replaces any colors passed to the Color[] constructor. A colormap set later shows on the
		// tiles only after this is called again.
		double[] z = (double[])getAttribute(TREEMAP_RANGE);
		z[4] = r[0];
		z[5] = r[1];
		setAttribute(TREEMAP_RANGE,z);
		
		double zmin = r[0];
		double zmax = r[1];
		Colormap colormap = getColormap();
		int[] colorData = new int[areas.length];
		for(int i=0; i<areas.length; i++) {
			colorData[i] = colormap.color((shades[i] - zmin) / (zmax - zmin)).getRGB();
		}
		setAttribute("Treemap.Color#", colorData);

	}
	
	/**
	 * Returns the legend attribute.
	 */
	public Legend getTreemapLegend() {
		return (Legend)getAttribute(TREEMAP_LEGEND);
	}
	
	/**
	 * Sets the colormap attribute.
	 * @param colormap of type {@link com.telvovio.chart.Colormap colormap}
	 */
	public void setColormap(Colormap colormap) {
		setAttribute(COLOR_MAP, colormap);
	}
	
    /**
     * Gets the colormap attribute.
     * @return a {@link com.telvovio.chart.Colormap colormap} for this component.
     */
    public Colormap getColormap() {
    	return (Colormap)getAttribute(COLOR_MAP);
    }
    
	/**
	 * Sets the labels attribute.
	 * @param labels of type {@code String}
	 */
    public void setLabels(String[] labels) {
        Text[] text = new Text[labels.length];
        for(int i=0; i<labels.length; i++) {
        	text[i] = new Text(labels[i]);
        	text[i].setDefaultAlignment(34);
        }
        setLabels(text);
    }
	
    /**
     * Sets the labels attribute.
     * @param labels of type {@link com.telvovio.chart.Text text}.
     */
   public void setLabels(Text[] labels) {
        setAttribute(TREEMAP_LABELS,labels);
    }
    
	/**
	 * Retrieves the labels attribute.
	 * @return labels of type {@link com.telvovio.chart.Text text}.
	 */   
    public Text[] getLabels() {
        return (Text[])getAttribute(TREEMAP_LABELS);
    }
    
	/**
	 * Sets the Treemap orientation.
	 * @param orientation the orientation of the <{@code Treemap}; the value can be 
	 * {@link #AUTOMATIC AUTOMATIC}, {@link #ROWFIRST ROWFIRST} or 
	 * {@link #COLUMNFIRST COLUMNFIRST}.
	 */
  	public void setOrientation(int orientation) {
  		setAttribute(TREEMAP_ORIENTATION, new Integer(orientation));
  	}
  	
  	/**
  	 * Gets the <{@code Treemap} orientation.
  	 * @return the <{@code Treemap} orientation.
  	 */
  	public int getOrientation() {
  		return getIntegerAttribute(TREEMAP_ORIENTATION,AUTOMATIC);
  	}
  	
	/**
	 * Pairs a legend tick label with the value it marks.
	 */
	private static class Tick {
		public Text label;
		public double value;
		
		public Tick(String label) {
			this.label = new Text(label);
			this.label.setDefaultAlignment(17);
		}
	}

    /**
     * A color-bar panel that only Treemap can build, since its constructor is private.
     */
    public class Legend extends AxisXY {

		private static final long serialVersionUID = -7209113964099069492L;

		private Legend(Chart chart) {
            super(chart);
            setFillType(0);
            setFillOutlineType(1);
            setFillOutlineColor(Color.lightGray);

            setViewport(0.83, .98, 0.1, 0.6);
            setPaint(false);
            getAxisX().setPaint(false);
            getAxisY().setPaint(false);
			setAutoscaleInput(0);
        }

        @Override
        public void paint(Draw draw) {

			if (!getPaint()) {
				return;
			}
				
        	// The constructors store the owning Treemap under this key.
        	Treemap treemap = (Treemap)getAttribute(TREEMAP);
        	Colormap colormap = treemap.getColormap();
        	
        	Text title = getTitle();

    		// Fallback used when the range does not have six entries: ten ticks from 0 to 1,
    		// spaced 1/9 apart.
    		double zmin = 0;
    		double zmax = 1;
    		int n = 10;
    		double a = 0;
    		double delta = (1 - a) / (n - 1);

            double[] v = (double[])treemap.getAttribute(TREEMAP_RANGE);

            if (v.length == 6) {
            	zmin = v[4];
            	zmax = v[5];
	    		// Nice supplies a start a, an end and a count. Only ticks inside [zmin, zmax] are
	    		// kept. If none are kept, tickValues[0] throws.
	    		Nice nice = new Nice(zmin, zmax);
		    	nice.setTargetN(10);
		    	nice.setMinN(6);
		    	nice.setMaxN(13);
		    	n = nice.getBestN() + 1;
		    	a = nice.getBestA();
		    	delta = (nice.getBestB() - a) / (n -1);
		    	ArrayList<Double> array = new ArrayList<Double>(n);
		    	for(int i=0; i<n; i++) {
		    		double value = a + i * delta;
		    		if(value >= zmin && value <= zmax) {
		    			array.add(new Double(value));
		    		}
		    	}
			    	
		    	Object[] tickValues = array.toArray(new Double[] {});
		    	// The first kept tick becomes the new start, and delta is unchanged, so the loop
		    	// below rebuilds exactly the kept values.
		    	a = ((Double)tickValues[0]).doubleValue();
		    	((Double)tickValues[tickValues.length - 1]).doubleValue();
		    	n = tickValues.length;
            }

    		Tick[] ticks = new Tick[n];
    		
			for(int i=0; i<n; i++) {
				double value = a + i * delta;
	    		ticks[i] = new Tick(getTextFormat().format(new Double(value)));
			    ticks[i].value = value;
			}

    		// Find the tick value label height
    		int labelHeight = 0;
    		
    		for(int i=0; i<n; i++) {
	    		draw.setNode(this);
    			draw.startText();
    			labelHeight = Math.max(labelHeight, draw.getSize(ticks[i].label).height);
    		}
    		
    		// Every tick label gets the same slot, 1.5 times the tallest label.
    		int labelOffset = (int) (1.5f * labelHeight);
   		
    		int[] p = new int[2];
    		int[] q = new int[2];
    		// Maps user points (0,0) and (1,1) to device coordinates to get the panel's pixel box.
    		mapUserToDevice(0, 0, p);
    		mapUserToDevice(1, 1, q);
    		
    		int dimage = p[1] - q[1];
    		int w0 = q[0] - p[0];
    		int w1 = w0;
    		// The color bar leaves half a slot at the top and at the bottom. A title takes one
    		// more slot at the top.
    		int dcolormap = dimage - labelOffset;
    		int colormapY0 = q[1] + labelOffset / 2;
    		
			if (title != null) {
				dcolormap -= labelOffset;
				colormapY0 += labelOffset;
			}

			draw.setNode(this);

			if (title != null) {
				draw.startText();
				title.setDefaultAlignment(18);
				// Widens the panel to fit the title plus 2 pixels. w1 keeps that width for
				// centering the title later.
				w0 = Math.max(draw.drawText(title, 0, 0, true).width + 2, w0);
				w1 = w0;
				draw.endText();
			}
			
			draw.setNode(this);

			draw.startFill();
			draw.fillRectangle(p[0], q[1], w0, dimage);
			draw.endFill();
		
		    int colormapX0 = p[0] + 5;
		    int colormapY1 = colormapY0;
		    int colormapWidth = labelOffset;
		    
		    // Paint the colorMap
			if (dcolormap > 0) {

			    BufferedImage image = new BufferedImage(colormapWidth, dcolormap+1, BufferedImage.TYPE_3BYTE_BGR);
	
			    // Row dcolormap - i gets color i/dcolormap, so colormap value 1 is at the top of
			    // the bar.
			    for(int i=0; i<=dcolormap; i++) {
			    	int rgb = colormap.color((double)i / (double)dcolormap).getRGB();
			    	for(int j=0; j<colormapWidth; j++) {
			    		image.setRGB(j, dcolormap - i, rgb);
			    	}
			    }
			    
			    draw.startImage();
			    draw.drawImage(image, colormapX0, colormapY1);
			    draw.endImage();
			
			}
		
			if (title != null) {
				draw.startText();
				title.setDefaultAlignment(18);
				draw.drawText(title, p[0] + w1 / 2, q[1] + 2);
				draw.endText();
			}
		
			// Tick label
			int tickStartX = colormapX0 + colormapWidth;
			// Tick marks reach a quarter of the bar width past its right edge. The labels begin
			// 0.4 of a slot beyond that.
			int tickEndX = colormapX0 + (int) (1.25 * colormapWidth);
			int tickTextX = tickEndX + (int) (0.4f * labelOffset);
			
            boolean setColor = isAttributeSetAtThisNode("LineColor");
            Color previousLineColor = getLineColor();
            
    		for(int i=0; i<n; i++) {
				
    			draw.setNode(this);
			
				double delta1 = (ticks[i].value - zmin) / (zmax - zmin);
	    		
	    		// Places each tick by its value's fraction of [zmin, zmax], measured from the
	    		// bottom of the bar.
	    		int yStart = colormapY0 + dcolormap - (int) Math.round(dcolormap * delta1);
	    		
	    		draw.startText();
	    		draw.drawText(ticks[i].label, tickTextX, yStart - labelOffset / 2);
	    		draw.endText();
	    		
	    		// Unless a line color is set on this node, each tick mark takes the colormap color
	    		// at its own value. The line color is restored after the loop.
	    		if (!setColor) {
	    			setLineColor(colormap.color(delta1));
	    		}
	    		draw.startLine();
	    		draw.drawLine(tickStartX, yStart, tickEndX, yStart);
	    		draw.endLine();	    		
				
    		}

            setLineColor(setColor ? previousLineColor : null);
				
        }
	
    }
}
