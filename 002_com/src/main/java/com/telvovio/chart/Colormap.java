package com.telvovio.chart;

import java.awt.Color;

/**
 * Maps a parameter in [0,1] to a color, as used by <code>Heatmap</code> and
 * <code>Treemap</code> to color values between their minimum (0) and
 * maximum (1).
 */
public interface Colormap
    {
	/** Light to dark blue. */
	public static final Colormap BLUE = new ColormapImpl.ColormapRGB( new int[]{ 0x08306b, 0x2171b5, 0x6baed6, 0xc6dbef, 0xf7fbff } );

	/**
	 * Returns the color for a parameter.
	 *
	 * @param parameter a value in [0,1]
	 * @return the color
	 */
	public Color color( double parameter );
    }
