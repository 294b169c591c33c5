package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Manage the loading of an image (java.awt.Image).  
 * Waits in a background thread for the image to load and then
 * repaints the component.
 */
public class Picture
implements Runnable {
    
	// -----------------------------------------------------------------------
	// Variable Declarations 
	// -----------------------------------------------------------------------
    private static final int		check = Messages.check(0);
    private Image   image;
    private Component component;
    private MediaTracker tracker;
    
	// -----------------------------------------------------------------------
	// Constructors 
	// -----------------------------------------------------------------------
    public Picture( Image i, Component c ) {
        // A null image leaves every field null and starts no thread.
        if( i == null ) return;
        image = i;
        component = c;
        tracker = new MediaTracker( c );
        // The image is registered under id 0, the same id that run waits on.
        tracker.addImage( i, 0 );
        (new Thread( this )).start();
    }

	// -----------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------
    public void run() {
        // Runs on its own thread so the constructor does not block while the image loads.
        try {
            // Wait until the image has loaded.
            tracker.waitForID( 0 );
            // Requests a repaint within 100 ms once tracking ends. An interrupt skips the repaint.
            component.repaint( 100 );
        }
        catch( InterruptedException e ) {};
    }
}
