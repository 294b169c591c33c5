/*
 * Draws a candlestick chart. The high, low, close and open series go to HighLowClose, together
 * with either dates or x values. init creates two CandlestickItem children over the same data:
 * "Up", built with down = false and filled white, and "Down", built with down = true and filled
 * black. paint draws Up before Down, and each item draws only the bars whose direction matches its
 * flag.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.util.Date;

public class Candlestick extends HighLowClose {


    private static final long serialVersionUID = -3438535069534404158L;

    private static final int check = Messages.check(0);


    public Candlestick(AxisXY axXY,
                Date date,
                double[] high,
                double[] low,
                double[] close,
                double[] open)
            throws CloneNotSupportedException {
        super(axXY, date, high, low, close, open);
        init();
    }


    public Candlestick(AxisXY axXY,
                double[] x,
                double[] high,
                double[] low,
                double[] close,
                double[] open)
            throws CloneNotSupportedException {
        super(axXY, x, high, low, close, open);
        init();
    }


    /**
     * Up bars are drawn before Down bars; this node's own paint flag is not checked here.
     */
    public void paint(Draw pic) {

        getUp().paint(pic);
        getDown().paint(pic);
    }


    public CandlestickItem getUp() {
        return (CandlestickItem)getAttribute("Up");
    }


    public CandlestickItem getDown() {
        return (CandlestickItem)getAttribute("Down");
    }

    private void init() {
        CandlestickItem item;
        // item is the falling-bar child, stored as "Down"; up is the rising-bar child.
        item = new CandlestickItem(this, true);
        CandlestickItem up = new CandlestickItem(this, false);
        setAttribute("Up", up);
        setAttribute("Down", item);
        up.setFillColor(Color.white);
        item.setFillColor(Color.black);
    }
}
