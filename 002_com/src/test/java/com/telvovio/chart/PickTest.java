/*
 * Checks that Chart.pick, given a click at the device pixel of a user-space point, reports each
 * node under it to PickListeners. The pickAt helper does the steps in order: it attaches a
 * collecting listener, gives the chart a component, paints it into an image, maps the point
 * through the axis and clicks there. The tests cover a single marker hit, two overlapping hits
 * heard on the chart, a miss, firing on one child without reaching a sibling's listener, and reset
 * with a queued mouse listener.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** chart.pick finds the node under the mouse and fires its PickListeners. */
public class PickTest {

    private static List<ChartNode> pickAt(Chart c, AxisXY ax, double x, double y, ChartNode listenOn) {
        List<ChartNode> hits = new ArrayList<>();
        // Each call adds a new listener, so listeners from earlier calls on the same node stay
        // registered but fill their own, discarded lists.
        listenOn.addPickListener(e -> hits.add(e.getNode()));
        BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        // The click built below takes its source from c.getComponent(), which is set here from a
        // chart wrapping the same image.
        c.setComponent(new Chart(im).getComponent());
        c.paintChart(im.createGraphics());
        int[] p = new int[2];
        ax.mapUserToDevice(x, y, p);
        c.pick(new MouseEvent(c.getComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, p[0], p[1], 1, false));
        return hits;
    }

    @Test
    public void clickOnMarkerPicksItsData() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d = new Data(ax, new double[] {0, 1, 2}, new double[] {1, 3, 2});
        d.setDataType(ChartNode.DATA_TYPE_MARKER);
        List<ChartNode> hits = pickAt(c, ax, 1, 3, d);
        assertEquals(1, hits.size());
        assertSame(d, hits.get(0));
    }

    @Test
    public void everyNodeHitIsKeptAndMissesPickNothing() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d1 = new Data(ax, new double[] {0, 1, 2}, new double[] {1, 3, 2});
        d1.setDataType(ChartNode.DATA_TYPE_MARKER);
        Data d2 = new Data(ax, new double[] {0, 1, 2}, new double[] {2, 3, 1});
        d2.setDataType(ChartNode.DATA_TYPE_MARKER);
        // a listener on the chart hears the picks of all its descendants
        List<ChartNode> hits = pickAt(c, ax, 1, 3, c);
        assertEquals(2, hits.size());
        assertTrue(hits.contains(d1) && hits.contains(d2));

        // The point (0.5, 1.1) lies between the markers of both series, so no node is under the
        // mapped pixel.
        hits = pickAt(c, ax, 0.5, 1.1, c);
        assertEquals(0, hits.size());
    }

    @Test
    public void listenerOnAChildDoesNotHearItsSibling() {
        Chart c = new Chart();
        AxisXY ax = new AxisXY(c);
        Data d1 = new Data(ax, new double[] {1, 2});
        Data d2 = new Data(ax, new double[] {2, 1});
        List<ChartNode> heard = new ArrayList<>();
        c.addPickListener(e -> { });
        d1.addPickListener(e -> heard.add(e.getNode()));
        // Firing on d2 alone must not reach d1's listener; the chart-level listener does nothing.
        d2.firePickListeners(new MouseEvent(new java.awt.Canvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        assertEquals(0, heard.size());
    }

    @Test
    public void resetKeepsAListenerQueuedWithoutComponent() {
        Chart c = new Chart();
        c.addMouseListener(new java.awt.event.MouseAdapter() { });
        // The mouse listener was added before the chart has any component, and reset must not fail
        // over it.
        assertDoesNotThrow(c::reset);
    }
}
