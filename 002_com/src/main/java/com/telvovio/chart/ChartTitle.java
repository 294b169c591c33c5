package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
 * Provides attributes for a title.
 */
public class ChartTitle extends AxisXY
    {
    private static final long serialVersionUID = -7654395367101814423L;
    private static final int check = Messages.check(0);

	/**
	 * Creates a title within a specified {@link Chart Chart} object.
	 *
	 * @param aChart specifies the chart in which the {@link ChartTitle
	 * ChartTitle} object is created.
	 */
	public ChartTitle( Chart aChart )
	    {
		super( aChart );
		// The title spans the full width and a tenth of the height.
		setViewport( 0.0, 1.0, 0.0, 0.1 );
		setFillType( FILL_TYPE_NONE );
		setFillOutlineType( FILL_TYPE_NONE );

		Axis1D axisX = getAxisX();
		// Both axes are hidden; only the title text paints.
		axisX.setPaint( false );

		Axis1D axisY = getAxisY();
		axisY.setPaint( false );

		setAutoscaleInput( 0 );
	    }

	/**
	 * Displays the chart title.
	 *
	 * @param d the {@link Draw Draw} object to render with.
	 */
	@Override
	public void paint( Draw d )
	    {
		if ( !getPaint() )
		    {
			return;
		    }

		Text t = getTitle();
		if ( t == null )
		    {
			return;
		    }

		// 0.5, 0.5 means center in our normalized places
		d.setNode( this );
		int x[] = new int[2];
		mapUserToDevice( 0.5, 0.5, x );

		t.setDefaultAlignment( TEXT_X_CENTER | TEXT_Y_CENTER );
		d.startText();
		// This first pass supplies the text extent that sizes the halo.
		Dimension ext = d.drawText( t, x[0], x[1] );
		d.endText();

		// draw halo, radius initially from the extends of the string
		d.startFill();
		// The halo half-sizes are 0.6 of the text width and 0.8 of its height. For example, 100x20
		// text gives hx 60 and hy 16, a 120x32 rectangle centered on the text.
		int hx = ( int ) ( ( ( float ) ext.width )*0.6f );
		int hy = ( int ) ( ( ( float ) ext.height )*0.8f  );
		d.fillRectangle( x[0]-hx, x[1]-hy, 2*hx, 2*hy );
		d.endFill();

		d.startText();
		// The text is drawn again so it sits on top of the halo.
		d.drawText( t, x[0], x[1] );
		d.endText();
	    }
    }
