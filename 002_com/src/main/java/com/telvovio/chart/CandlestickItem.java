/*
 * Paints the bars of one direction for a parent Candlestick. With down = true it paints bars whose
 * close is below their open; with down = false it paints the rest. For each matching index it
 * fills a body between open and close, then draws wicks from the body ends out to high and low.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Rectangle;

public class CandlestickItem extends Data {


    private static final long serialVersionUID = -1250992535821275208L;

    private static final int check = Messages.check(0);


    /**
     * Selects which bars this item paints: true for close < open, false for close >= open.
     */
    private boolean down;


    public CandlestickItem(Candlestick candlestick, boolean down) {
        super(candlestick);
        this.down = down;
    }


    public void paint(Draw pic) {
        double[] x;
        double[] high;
        double[] low;
        double[] close;
        double[] open;
        int[] upper;
        int[] lower;
        Axis ax;
        Rectangle rc;
        pic.setNode(this);
        if (!getPaint()) {
            return;
        }
        Candlestick candlestick = (Candlestick)getParent();
        x = candlestick.getX();
        high = candlestick.getHigh();
        low = candlestick.getLow();
        close = candlestick.getClose();
        open = candlestick.getOpen();
        // Any missing series leaves nothing to draw. Each array must also be at least as long as
        // x.
        if (x == null || high == null || low == null || close == null
                || open == null) {
            return;
        }
        upper = new int[2];
        lower = new int[2];
        int[] upper2 = new int[2];
        int[] lower2 = new int[2];
        ax = getAxis();
        // Half the body width, in device units. For example, marker size 1 on a 1000-unit-wide
        // screen gives round(0.007 * 1 * 1000) = 7, so the body is 14 wide.
        int hw = (int)Math.round((double).7E-2F * getMarkerSize()
                * (double)getScreenSize().width);
        for (int i = 0; i < x.length; i++) {
            ax.mapUserToDevice(x[i], high[i], upper);
            ax.mapUserToDevice(x[i], low[i], lower);
            boolean bIsDown = close[i] < open[i];
            // Bars of the other direction are left for the sibling item.
            if (down == bIsDown) {
                // upper2 always holds the top of the body: open for a falling bar and close for a
                // rising one.
                if (down) {
                    ax.mapUserToDevice(x[i], close[i], lower2);
                    ax.mapUserToDevice(x[i], open[i], upper2);
                }
                else {
                    ax.mapUserToDevice(x[i], close[i], upper2);
                    ax.mapUserToDevice(x[i], open[i], lower2);
                }
                // A bar whose center lies outside the clip's horizontal span is skipped. The
                // continue comes before setClip(null), so a skipped bar leaves the clip unchanged.
                // For drawn bars the clip is cleared so the body and wicks are not cut, and it is
                // restored after the lines.
                rc = pic.getClipBounds();
                if (rc != null) {
                    if (upper2[0] < rc.x || upper2[0] > rc.x + rc.width) {
                        continue;
                    }
                    pic.setClip(null);
                }

                pic.startFill();
                // A bar with close equal to open gives a height of 0, so the minimum of 1 keeps
                // the body visible.
                int height = Math.max(1, lower2[1] - upper2[1]);
                pic.fillRectangle(upper2[0] - hw, upper2[1],
                        2 * hw, height);
                pic.endFill();
                pic.startLine();
                // The wicks run from the body's top edge to the high point and from its bottom
                // edge to the low point.
                pic.drawLine(upper2[0], upper2[1], upper[0], upper[1]);
                pic.drawLine(lower2[0], lower2[1], lower[0], lower[1]);
                pic.endLine();
                if (rc != null) {
                    pic.setClip(rc);
                }
            }
        }
    }
}
