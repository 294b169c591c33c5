package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.awt.Color;
import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * Sets the position and specifies the light color of a point source of light.
 **/
public class PointLight extends ChartNode3D implements Serializable {

  private static final int check = Messages.check(0);

  private static final long serialVersionUID = -457430219146335719L;

  /**
   * Constructs a PointLight
   * Use setPosition to move the light source.
   **/
  public PointLight(Chart3D chart) {
    super(chart);
  }

  /**
   * Constructs a PointLight
   * Use setPosition to move the light source.
   **/
  public PointLight(Chart3D chart, double x, double y, double z) {
    super(chart);
    setPosition(x, y, z);
  }

  // Called when put in a scene graph
  @Override
  public void addToSceneGraph(Group group) {

    // With painting off, nothing is added to the scene graph.
    if (!getPaint()) return;

    Color color = getLightColor();

    javax.media.j3d.PointLight j3dPointLight = new javax.media.j3d.PointLight();

    // Without a light color, the Java 3D default color is kept.
    if (color != null) {
      j3dPointLight.setColor(new Color3f(color)); 
    }

    j3dPointLight.setPosition(getPosition());
    j3dPointLight.setInfluencingBounds(getBoundingSphere());
    group.addChild(j3dPointLight);
  }

  /**
   * Sets the position of the light source in the scene coordinate system.
   **/
  public void setPosition(double x, double y, double z) {
    // Coordinates are narrowed to float, as Point3f stores them.
    setPosition(new Point3f((float)x, (float)y, (float)z));
  }

  /**
   * Sets the position of the light source in the scene coordinate system.
   **/
  public void setPosition(Point3f position) {
    // The "Position" key must match the one read in getPosition.
    setAttribute("Position", position); 
  }

  /**
   * Returns the position of the light source.
   **/
  public Point3f getPosition() {
    Point3f position = (Point3f)getAttribute("Position");
    // With no position set, the light sits at the origin.
    if (position == null) {
      position = new Point3f(0f, 0f, 0f);
    }
    return position;
  }
}
