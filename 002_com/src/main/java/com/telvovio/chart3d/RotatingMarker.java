/*
 * Wraps a node in a TransformGroup that a RotationInterpolator spins about a given axis, with
 * times given in seconds.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Node;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;

/**
 * Creates a marker that rotates its node about the given rotation axis.
 **/

public class RotatingMarker extends TransformGroup {

  private static final int check = Messages.check(0);

  public RotatingMarker(Node node, double cycleTime, double startTime,
    double []rotationAxis) {

    // Seconds become milliseconds, so 2.5 gives 2500.
    long nCycleTime = Math.round(1000.0*cycleTime);
    long nStartTime = Math.round(1000.0*startTime);

    // A loop count of -1 repeats without end. Only the increasing phase runs, so each cycle is one
    // full turn lasting cycleTime, and then the cycle restarts.
    Alpha alpha = new Alpha(-1, 
      nStartTime, // triggerTime
      0,          // phaseDelayDuration
      nCycleTime, // increasingAlphaDuration
      0,          // decreasingAlphaDuration
      0);         // alphaAtOneDuration

    Transform3D transform = new Transform3D();

    // Length of the axis; dividing by it turns the axis's y component into the cosine of its angle
    // from Y.
    double mag = Math.sqrt(rotationAxis[0]*rotationAxis[0] +
      rotationAxis[1]*rotationAxis[1] +
      rotationAxis[2]*rotationAxis[2]);

    // Define a rotation about y to orient into the rotationAxis.
    transform.set(new AxisAngle4d(
      -rotationAxis[2],
      .0,
      rotationAxis[0],
      -Math.acos(rotationAxis[1]/mag)));

    RotationInterpolator rotationInterpolator = 
      new RotationInterpolator(alpha, this);

    // The interpolator spins about the Y axis of this transform. The axis-angle carries Y onto
    // rotationAxis: axis (1,0,0) gives a turn of -90 degrees about Z, which takes Y to X.
    rotationInterpolator.setTransformAxis(transform);
    rotationInterpolator.setSchedulingBounds(new BoundingSphere());

    addChild(rotationInterpolator);

    addChild(node);

    // Lets the interpolator rewrite this group's transform once the group is live.
    setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
  }
}
