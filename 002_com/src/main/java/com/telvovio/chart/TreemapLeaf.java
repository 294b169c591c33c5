package com.telvovio.chart;

import java.text.DecimalFormat;

/**
 * The {@code TreemapLeaf} object represents a rectangle of data in an
 * {@link com.telvovio.chart.Treemap Treemap}. A {@code TreemapLeaf} has an area 
 * which is proportional to a specified data value such as file size.
 * 
 * see com.telvovio.chart.Treemap
 * see com.telvovio.chart.Colormap
 * 
 */
public class TreemapLeaf {
	
	/**
	 * @serial fraction of the total data represented by the
	 *  {@code TreemapLeaf} object.
	 */
	public double perc;
	/**
	 * @serial x position of the {@code TreemapLeaf} object in the {@code Treemap}
	 */
	public double x;
	/**
	 * @serial y position of the {@code TreemapLeaf} object in the {@code Treemap}
	 */
	public double y;
	/**
	 * @serial width of the {@code TreemapLeaf} object in the {@code Treemap}
	 */
	public double width;
	/**
	 * @serial height of the {@code TreemapLeaf} object in the {@code Treemap}. 
	 */
	public double height;

	public TreemapLeaf() {
		this.perc = 0;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
	}
	
	/**
	 * Only perc is set here. Position and size stay 0 until the layout fills them.
	 */
	public TreemapLeaf(double perc) {
		this.perc = perc;
	}

	/**
	 * Returns the {@code TreemapLeaf} object as a {@code String} to 
	 * enable debugging of the  {@code Treemap}.
	 * @return the {@code TreemapLeaf} object as a {@code String} to 
	 *       enable debugging of the {@link com.telvovio.chart.Treemap treemap}. 
	 */
	@Override
	public String toString() {
		// Percent is perc * 100. Area is in layout units, so in a 100 x 100 box it is perc *
		// 10000.
		DecimalFormat format = new DecimalFormat("0.0#");
		return "Location = ("+format.format(x)+","+format.format(y)
			    +"), Size = "+format.format(width)+" x "
			    +format.format(height)+
			    ", Percent = "+format.format(100.*perc)+
			    " Area = "+format.format(width*height);
	}
}
