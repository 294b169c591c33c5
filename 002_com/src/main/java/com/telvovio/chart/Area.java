package com.telvovio.chart;

/**
 * A geometric area.
 */
public class Area {
    /** Total width */
    public double width;
    /** Total height */
    public double height;
    /** Remaining horizontal space */
    public double xRemain;
    /** Remaining vertical space */
    public double yRemain;
    /**
     * Instantiate an empty <code>Area</code>
     */
    public Area () {
        // An empty area has no size and nothing left to lay out.
        width = 0.0;
        height = 0.0;
        xRemain = 0.0;
        yRemain = 0.0;
    }

    /**
     * Instantiate an <code>Area</code> of given size
     * @param width Total horizontal space.
     * @param height Total vertical space.
     */
    public Area (double width, double height) {
        this.width = width;
        this.height = height;
        // Remaining space starts equal to the full size, so a new area has none of its space taken
        // yet.
        xRemain = width;
        yRemain = height;
    }

    /* (non-Javadoc)
     * Create a <code>String</code> representation of this <code>Area</code>
     * @return The String conversion
     */
    public String toString() {
        return "Size = "+width+" x "+height+", Remaining = "+
          xRemain+" x "+yRemain;
    }
}
