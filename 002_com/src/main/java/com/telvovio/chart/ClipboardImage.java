package com.telvovio.chart;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a mechanism for moving data from one application to another.
 */
public class ClipboardImage implements Transferable
    {

	/**
	 * Data flavor for SVG objects.
	 */
	static final public DataFlavor svgFlavor = new SVGFlavor();

	static private final DataFlavor[] flavors;
	static private final boolean haveImageFlavor, haveSVGFlavor;

	/**
	 * Builds the advertised flavors once. The image flavor is guarded against NoSuchFieldError for
	 * runtimes without that field. The string flavor is offered only when Batik's SVGGraphics2D
	 * class can be loaded.
	 */
	static
	    {
		boolean _haveImageFlavor = false, _haveSVGFlavor = false;
		List v = new ArrayList( 4 );

		try
		    {
			v.add( DataFlavor.imageFlavor );
			_haveImageFlavor = true;
		    }
		catch ( NoSuchFieldError e )
		    {
		    }

		try
		    {
			Class.forName( "org.apache.batik.svggen.SVGGraphics2D" );
			v.add( DataFlavor.stringFlavor );
			_haveSVGFlavor = true;
		    }
		catch ( ClassNotFoundException e )
		    {
		    }

		haveImageFlavor = _haveImageFlavor;
		haveSVGFlavor = _haveSVGFlavor;

		flavors = ( DataFlavor[] ) v.toArray( new DataFlavor[v.size()] );
	    }

	private Chart chart;

	/**
	 * Creates a clipboard image (copy) of a chart.
	 *
	 * @param c a chart object.
	 */
	public ClipboardImage( Chart c )
	    {
		// Stores a clone, so later changes to the chart do not alter what was copied.
		chart = ( Chart ) c.clone();
	    }

	/**
	 * Returns data in a format specified by the specified DataFlavor
	 * object.
	 *
	 * @param flavor a DataFlavor.
	 *
	 * @return the chart as an image or as an SVG string.
	 * @exception UnsupportedFlavorException Exception raised if the <code>flavor</code>
	 * is not supported.
	 *
	 * @exception IOException Exception raised if IOExceptions occur.
	 */
	public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
	    {
		if ( haveImageFlavor && flavor.equals( DataFlavor.imageFlavor ) )
		    {
			// The 400x400 default is used only when the chart has no component.
			int cw = 400, ch = 400;
			Component c = chart.getComponent();
			if ( c != null ) // will be the normal case. If not it will be a default size
			    {
				cw = c.getWidth();
				ch = c.getHeight();
			    }
			BufferedImage img = new BufferedImage( cw, ch, BufferedImage.TYPE_INT_ARGB );
			// Renders a new image on every request for this flavor.
			chart.paintChart( img.createGraphics(), new Dimension( cw, ch ) );
			return img;
		    }
		else if ( ( haveSVGFlavor && flavor.equals( svgFlavor ) ) || flavor.equals( DataFlavor.stringFlavor ) )
		    {
			StringWriter sw = new StringWriter( 2000 );
			chart.writeSVG( sw, false );
			return sw.toString();
		    }

		throw new UnsupportedFlavorException( flavor );
	    }

	/**
	 * Returns an array of DataFlavor.
	 */
	public DataFlavor[] getTransferDataFlavors()
	    {
		// Returns the shared array, so callers must not modify it.
		return flavors;
	    }

	/**
	 * Returns <code>true </code>if the data is supported, returns <code>false</code>
	 * if the data is not supported.
	 *
	 * @param flavor a DataFlavor.
	 */
	public boolean isDataFlavorSupported( DataFlavor flavor )
	    {
		for ( int i = 0; i < flavors.length; i++ )
		    {
			if ( flavors[i].equals( flavor ) )
			    {
				return true;
			    }
		    }

		return false;
	    }

	// flavor to transfer SVG images
	static class SVGFlavor extends DataFlavor
	    {

		public SVGFlavor()
		    {
			super( "image/svg+xml", "Scalable Vector Graphics" );
		    }
	    }
    }
