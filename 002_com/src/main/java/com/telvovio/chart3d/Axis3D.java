package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;
import java.text.DateFormat;

import javax.media.j3d.Group;

/**
 * One axis of an {@link AxisXYZ}, with its line, ticks, labels and title. It maps its window of
 * user values onto a side of the unit cube.
 */
public class Axis3D extends ChartNode3D implements Serializable {

    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -1741431917335516302L;

    private int type;
    private double[] window;

    /**
     * @param parent the axes this axis belongs to
     * @param type 1, 2 or 3 for the x, y or z axis
     */
    public Axis3D (AxisXYZ parent, int type) {
        super(parent);
        this.type = type;
        // Default window of 0..1; a user sets another by setAttribute("Window", {min, max}).
        setAttribute("Window", new double[] {0.0, 1.0});
        new AxisLine(this);
        new MajorTick(this);
        setAttribute("AxisLabel", new AxisLabel(this));
        new AxisTitle(this);
        setNumber(5);
        setupMapping();
    }

    @Override
    public void addToSceneGraph(Group g) {
        if (!getPaint())
            return;
        ChartNode3D[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].addToSceneGraph(g);
        }
    }

    /**
     * Returns the axis type, 1, 2 or 3 for x, y or z.
     */
    public int getType() {
        return type;
    }

    public AxisLabel getAxisLabel() {
        return (AxisLabel)getAttribute("AxisLabel");
    }

    /**
     * Returns the window {min, max} (attribute "Window").
     */
    public double[] getWindow() {
        return (double[])getAttribute("Window");
    }

    /**
     * Returns the tick values: those of attribute "Ticks", else number ticks evenly spaced over
     * the window.
     */
    public double[] getTicks() {
        double[] ticks = (double[])getAttribute("Ticks");
        if (ticks == null) {
            int n = getNumber();
            ticks = new double[n];
            double[] w = getWindow();
            for (int i = 0; i < n; i++)
                ticks[i] = w[0] + i*(w[1]-w[0])/(n-1);
        }
        return ticks;
    }

    /**
     * Autoscales the window and fixes the map from user values to the unit cube.
     */
    public void setupMapping() {
        doAutoscale();
        window = getWindow();
    }

    /**
     * Maps a user value to the cube, the window onto -0.5..0.5.
     */
    public double mapUserToCube(double x) {
        return (x-window[0])/(window[1]-window[0]) - 0.5;
    }

    /**
     * The inverse of mapUserToCube.
     */
    public double mapCubeToUser(double x) {
        return window[0] + (x+0.5)*(window[1]-window[0]);
    }

    private void doAutoscale() {
        // Only window autoscaling applies; a 3D chart has no data.
        if (getAutoscaleInput() != 2)
            return;
        int autoscaleOutput = getAutoscaleOutput();
        if (autoscaleOutput == 0)
            return;
        double[] w = getWindow();
        if (w[0] == Double.MAX_VALUE && w[1] == Double.MIN_VALUE)
            return;
        if (getAxisLabel().getTextFormat() instanceof DateFormat) {
            NiceDate nice;
            if (isBitSet(autoscaleOutput, 4)) {
                nice = new NiceDate(w[0], w[1]);
                nice.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
                if (isBitSet(autoscaleOutput, 8))
                    setDensity(nice.getDensity());
                setNumber(nice.getTicks().length);
            } else {
                nice = new NiceDate(w[0], w[1], getNumber());
                nice.setAutoscaleMinimumTimeInterval(getAutoscaleMinimumTimeInterval());
            }
            double[] ticks = nice.getTicks();
            if (isBitSet(autoscaleOutput, 2)) {
                setAttribute("Window", new double[] {ticks[0], ticks[ticks.length-1]});
                // Date ticks fall on calendar boundaries, not evenly.
                setNumber(ticks.length);
                setAttribute("Ticks", ticks);
            }
        } else {
            Nice nice = new Nice(w[0], w[1]);
            if (isBitSet(autoscaleOutput, 4))
                setNumber(nice.getBestN()+1);
            else
                nice.setN(getNumber()-1);
            if (isBitSet(autoscaleOutput, 2))
                setAttribute("Window", new double[] {nice.getBestA(), nice.getBestB()});
        }
    }
}
