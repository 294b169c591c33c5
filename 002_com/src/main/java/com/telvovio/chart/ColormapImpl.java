package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

/**
 * Internal implementations for the <code>Colormap</code> interface.
 */
public class ColormapImpl
    {

	private static final int check = Messages.check(0);

	/**
	 * Implemens the <code>Colormap</code> interface by deriving the colors
	 * for a parameter value [0.,1.] from color tuples. The parameter value
	 * of <code>1</code> specifies the first entry in the color palette, a
	 * parameter value of <code>0</code> specifies the last entry, and a
	 * parameter value between <code>0</code> and <code>1</code>
	 * interpolates between adjacent color values.
	 */
	static class ColormapRGB implements Colormap, Serializable
	    {

		private static final long serialVersionUID = 5244832831983515741L;
		private final Color[] color;

		/**
		 * Creates a <code>Colormap</code> from an <code>int[]</code>
		 * specifying RGB values, each represented as an 8-bit value
		 * stored in bits 16-23 (the red channel), bits 8-15 (the
		 * green channel), and bits 0-7 (the blue channel) of an
		 * <code>int</code> value.
		 */
		public ColormapRGB( int[] rgb )
		    {
			color = new Color[rgb.length];
			for ( int i = 0; i < rgb.length; i++ )
			    {
				// new Color(int) ignores bits 24-31, so every entry is opaque. color() needs at
				// least one entry, since it reads color[n - 1].
				color[i] = new Color( rgb[i] );
			    }
		    }

		/**
		 * See interface.
		 */
		public Color color( double parameter )
		    {
		        if( parameter < 0. || parameter > 1.  )
		          {
			        Messages.throwIllegalArgumentException("com.telvovio.chart", "Colormap.OutOfRange", new Object[]{new Double( parameter )} );
		          }
			
			// The parameter is inverted so that 1 selects the first entry and 0 the last.
			parameter = 1. - parameter;

			// Exclusive interpolation between two adjacent positions
			final int n = color.length;
			// Example with 4 entries: parameter 0.3 becomes 0.7, and n * 0.7 = 2.8, so c = 2 and
			// the blend is between entries 2 and 3.
			final int c = ( int ) Math.floor( n * parameter );
			// A parameter of 0 gives c = n. This return keeps color[c + 1] in bounds and yields
			// the last entry.
			if ( c >= n - 1 ) return color[n - 1];

			final double dx = n * parameter - c;
			final int r = ( int ) ( dx * color[c + 1].getRed() + ( 1. - dx )*color[c].getRed() );
			final int g = ( int ) ( dx * color[c + 1].getGreen() + ( 1. - dx )*color[c].getGreen() );
			final int b = ( int ) ( dx * color[c + 1].getBlue() + ( 1. - dx )*color[c].getBlue() );

			return new Color( r, g, b );
		    }
	    }

	/**
	 * Implements the <code>Colormap</code> interface by interpolating
	 * between a minimum color and a maximum color, each specified as a
	 * <code>java.awt.Color</code>.
	 */
	static class Interpolate implements Colormap, Serializable
	    {

		private static final long serialVersionUID = 749303234163457041L;
		private final int minR, minG, minB, maxR, maxG, maxB;

		/**
		 * Creates an interpolate colormap.
		 *
		 * @param minColor the color used if the parameter is 0
		 * @param maxColor the color used if the paramater is 1
		 */
		public Interpolate( Color minColor, Color maxColor )
		    {
			minR = minColor.getRed();
			minG = minColor.getGreen();
			minB = minColor.getBlue();

			maxR = maxColor.getRed();
			maxG = maxColor.getGreen();
			maxB = maxColor.getBlue();
		    }

		/**
		 * See interface.
		 */
		public Color color( double parameter )
		    {
		        if( parameter < 0. || parameter > 1.  )
		          {
			        Messages.throwIllegalArgumentException("com.telvovio.chart", "Colormap.OutOfRange", new Object[]{new Double( parameter )} );
		          }

			// The result is truncated, not rounded. With min red 0, max red 255 and parameter 0.5,
			// red is 127. Parameter 0 gives minColor and 1 gives maxColor, and the result is
			// always opaque.
			int r = ( int ) ( minR + ( parameter )*( maxR - minR ) );
			int g = ( int ) ( minG + ( parameter )*( maxG - minG ) );
			int b = ( int ) ( minB + ( parameter )*( maxB - minB ) );

			return new Color( r, g, b );
		    }
	    }
    }
