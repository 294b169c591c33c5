package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that renders a chart stored in the user session as a PNG image.
 */
public class ChartServlet extends HttpServlet
	{
		private static final long serialVersionUID = 1209021182101060966L;
    private static final int check = Messages.check(0);

        /**
         * Disables the ImageIO disk cache.
         * 
         * @throws javax.servlet.ServletException
        */
        public void init() throws ServletException
          {
            // Makes ImageIO buffer streams in memory instead of in temporary files. The setting is
            // global to the JVM, not just this servlet.
            ImageIO.setUseCache(false);
          }

	/**
	 * Handles a GET request by writing the selected chart as a PNG image,
	 * or sending a 404 error if no chart is found.
	 */
	public void doGet( HttpServletRequest req,
			   HttpServletResponse resp )
	    throws ServletException, IOException
	    {
		Chart c = getChart( req );
		if ( c == null )
		    {
			resp.sendError( HttpServletResponse.SC_NOT_FOUND, "Image not found." );
			return;
		    }

		resp.setContentType( "image/png" );
		// The size comes from the chart's "com.telvovio.chart.ChartServlet#Size" attribute, and render
		// needs it set.
		render( ( Dimension ) c.getAttribute( "com.telvovio.chart.ChartServlet#Size" ), c, resp.getOutputStream() );
	    }

	/**
	 * Returns the chart stored in the user session and selected by the
	 * "id" query parameter.
	 *
	 *@param req the servlet request
	 *
	 *@return the selected chart or null if not found
	 */
	public Chart getChart( HttpServletRequest req)
	    {
		Chart c = null;
		// Passing false keeps a request without a session from creating one; such a request gets a
		// 404.
		HttpSession session = req.getSession( false );
		if ( null != session )
		    {
			String id = req.getParameter( "id" );
			if ( null != id)
			    {
				// The id is parsed as a long, so "007" and "7" both select "chart7". A non-numeric
				// id makes parseLong throw NumberFormatException, and no chart is selected.
				try
				    {
					long i = Long.parseLong( id );
					c = ( Chart ) session.getAttribute( "chart"+i );
				    }
				catch ( NumberFormatException e )
				    {
					c = null;
				    }
			    }
		    }
        
        	return c;
	    }

	private void render( Dimension size, Chart c, OutputStream ostream )
	    throws IOException
	    {
		BufferedImage img = new BufferedImage( size.width, size.height, BufferedImage.TYPE_4BYTE_ABGR_PRE );

		// Holds the chart's lock so two requests for the same session chart cannot interleave
		// setting the size and painting.
		synchronized ( c )
		    {
			   c.setScreenSize( size );
			   c.paintChart( img.createGraphics() );
		    }

		ImageIO.write( img, "PNG", ostream );
	    }
    }
