/*
 * Wraps a node in a TransformGroup whose scale a ScaleInterpolator drives between minScale and
 * maxScale, with times given in seconds.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.ScaleInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;

/**
 * Creates a marker that pulses by scaling its node between a minimum
 * and a maximum scale.
 **/

public class PulsingMarker extends TransformGroup {

  private static final int check = Messages.check(0);

  public PulsingMarker(Node node, double cycleTime, double startTime,
                       float minScale, float maxScale) {

    // Seconds become milliseconds, so 1.5 gives 1500.
    long nCycleTime = Math.round(1000.0*cycleTime);
    long nStartTime = Math.round(1000.0*startTime);

    // A loop count of -1 repeats without end. Growing and shrinking each take cycleTime with no
    // hold at either end, so one full pulse lasts twice cycleTime.
    Alpha alpha = new Alpha(-1, Alpha.INCREASING_ENABLE|Alpha.DECREASING_ENABLE,
      nStartTime, // triggerTime
      0,          // phaseDelayDuration
      nCycleTime, // increasingAlphaDuration
      0,          // increasingAlphaRampDuration
      0,          // alphaAtOneDuration
      nCycleTime, // decreasingAlphaDuration
      0,          // decreasingAlphaRampDuration
      0);         // alphaAtZeroDuration

    // The identity transform scales along the group's own axes.
    Transform3D axis = new Transform3D();

    ScaleInterpolator scaleInterpolator = new ScaleInterpolator(alpha, this, 
      axis, minScale, maxScale);

    scaleInterpolator.setSchedulingBounds(new BoundingSphere());

    addChild(scaleInterpolator);

    addChild(node);

    // Lets the interpolator rewrite this group's transform once the group is live.
    setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
  }
}
