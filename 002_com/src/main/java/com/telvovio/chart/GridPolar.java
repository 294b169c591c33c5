package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A class for a grid for a polar chart. If paint attribute is
 * false, the grid lines are not drawn.
 */

public class GridPolar extends ChartNode {

	static private final int check = Messages.check(0);
	
	private static final long serialVersionUID = 9168398858543536358L;

    public GridPolar(Polar parent) {
        super(parent);
    }

    /**
     * Draws the grid lines for the parent polar.
     *
     * @param g Parameter of type Draw that paints the chart element.
     */
    public void paint(final Draw g) {
        if (!getPaint()) {
            return;
        }
        g.setNode(this);
        Polar p = (Polar) (this.getParent());
        double r_w = p.getAxisR().getWindow();
        double[] theta_w = p.getAxisTheta().getWindow();
        int[][] d = new int[2][2];
        double[] r_ticks = p.getAxisR().getTicks();
        double[] theta_ticks = p.getAxisTheta().getTicks();
        // This step, named delta_r, splits the theta window into 360 chords. A window from 0 to
        // 360 gives steps of 1.
        double delta_r = (theta_w[1] - theta_w[0]) / 360.;
        g.startLine();
        // Circles are drawn only at inner radial ticks because the first and last are skipped.
        // With fewer than three radial ticks, no circles are drawn.
        for (int i = 1; i < r_ticks.length - 1; i++) {
            // The first chord is seeded at the start of the theta window on this circle.
            p.mapUserToDevice(r_ticks[i], theta_w[0], d[0]);
            for (int j = 1; j <= 360; j++) {
                p.mapUserToDevice(r_ticks[i], theta_w[0] + j * delta_r, d[1]);
                g.drawLine(d[0][0], d[0][1], d[1][0], d[1][1]);
                // Each chord's end becomes the next chord's start, so the segments join into one
                // curve.
                d[0][0] = d[1][0];
                d[0][1] = d[1][1];
            }
        }
        // Spokes run from the device point of user (0, 0) out to radius r_w at each angular tick.
        p.mapUserToDevice(0., 0., d[0]);
        for (int i = 0; i < theta_ticks.length; i++) {
            p.mapUserToDevice(r_w, theta_ticks[i], d[1]);
            g.drawLine(d[0][0], d[0][1], d[1][0], d[1][1]);
        }
        g.endLine();
    }
}
