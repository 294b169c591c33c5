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

	/** Light to dark green. */
	public static final Colormap GREEN = new ColormapImpl.ColormapRGB( new int[]{ 0x00441b, 0x238b45, 0x74c476, 0xc7e9c0, 0xf7fcf5 } );

	/** Light to dark red. */
	public static final Colormap RED = new ColormapImpl.ColormapRGB( new int[]{ 0x67000d, 0xcb181d, 0xfb6a4a, 0xfcbba1, 0xfff5f0 } );

	/** White to black. */
	public static final Colormap GRAY = new ColormapImpl.Interpolate( Color.white, Color.black );

	/**
	 * Returns the color for a parameter.
	 *
	 * @param parameter a value in [0,1]
	 * @return the color
	 */
	public Color color( double parameter );
    }
