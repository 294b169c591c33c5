/*
 * Moves a Java 3D transform group with the keyboard. The constructor stores the target group and
 * builds a wakeup condition on key presses; initialize records the group's starting transform and
 * arms that wakeup. Each processStimulus reads the pressed key, changes the group's transform
 * accordingly, and then arms the same wakeup again. Arrow keys shift the group in x and y, '+' and
 * '-' shift it in z, and Home or '=' restore the recorded starting transform.
 */
package com.telvovio.chart3d;

import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.vecmath.Vector3f;

public class KeyNavigatorBehavior extends Behavior
{

  private static final float DELTA = 0.05F;
  private TransformGroup targetTransformGroup;
  private Transform3D t3d;
  private Transform3D initialTransform;
  private WakeupOnAWTEvent wakeupOnEvent;

  public KeyNavigatorBehavior(TransformGroup targetTransformGroup)
  {
    this.targetTransformGroup = targetTransformGroup;
    t3d = new Transform3D();
    initialTransform = new Transform3D();
    wakeupOnEvent = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);
  }

  public void initialize()
  {
    // The starting transform is captured here, when the behavior initializes, and is what Home and
    // '=' later restore.
    targetTransformGroup.getTransform(initialTransform);
    wakeupOn(wakeupOnEvent);
  }

  public void processStimulus(Enumeration criteria)
  {
    // This local shadows the field: the local holds the one-step translation, while the field
    // holds the group's current transform.
    Transform3D t3d;
    KeyEvent keyEvent = (KeyEvent)wakeupOnEvent.getAWTEvent()[0];
    // Holding Ctrl multiplies the step by ten, for example 0.05 becomes 0.5 units per key press.
    float scale = keyEvent.isControlDown() ? 10.0f : 1.0f;
    // Action keys such as arrows and Home are matched by key code; other keys are matched by their
    // character.
    if(keyEvent.isActionKey())
    {
      switch(keyEvent.getKeyCode())
      {
        case KeyEvent.VK_UP:
        case KeyEvent.VK_KP_UP:
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(0.0f,-scale * DELTA, 0.0f));
          targetTransformGroup.getTransform(this.t3d);
          // The step is multiplied on the right of the current transform, so it is applied in the
          // group's local frame.
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_KP_DOWN:
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(0.0f, scale * DELTA, 0.0f));
          targetTransformGroup.getTransform(this.t3d);
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_KP_LEFT:
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(scale * DELTA, 0.0f, 0.0f));
          targetTransformGroup.getTransform(this.t3d);
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_KP_RIGHT:
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(-scale * DELTA, 0.0f, 0.0f));
          targetTransformGroup.getTransform(this.t3d);
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case KeyEvent.VK_HOME:
          targetTransformGroup.setTransform(initialTransform);
          break;
      }
    }
    else
    {
      switch(keyEvent.getKeyChar())
      {
        case '+':
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(0.0f, 0.0f, -scale * DELTA));
          targetTransformGroup.getTransform(this.t3d);
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case '-':
          t3d = new Transform3D();
          t3d.setTranslation(new Vector3f(0.0f, 0.0f, scale * DELTA));
          targetTransformGroup.getTransform(this.t3d);
          this.t3d.mul(t3d);
          targetTransformGroup.setTransform(this.t3d);
          break;
        case '=':
          targetTransformGroup.setTransform(initialTransform);
          break;
      }
    }
    // The wakeup is armed again here; without this the behavior would react to only one key press.
    wakeupOn(wakeupOnEvent);
  }
}
