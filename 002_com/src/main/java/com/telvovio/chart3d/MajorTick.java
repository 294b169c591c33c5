package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;

/**
 * Draws one short line per tick value of its parent Axis3D. The parent's parent must be an
 * AxisXYZ, or the casts fail.
 */
public class MajorTick extends ChartNode3D implements Serializable
{

  private static final int check = Messages.check(0);

  /**
   * Serial UID.
   */
  private static final long serialVersionUID = -6951211509747812221L;

  /**
   * Creates the major ticks of the given axis.
   */
  public MajorTick(Axis3D parent)
  {
    super(parent);
  }

  /**
   * Add this chart object to the given scene graph.
   * @param axisGroup
   */
  @Override
  public void addToSceneGraph(Group axisGroup)
  {
    // When painting is off, nothing is added to the scene graph.
    if(!getPaint())
    {
      return;
    }

    // get color
    Color4f lineColor = new Color4f(getLineColor());
    Color4f[] colors = new Color4f[]{lineColor, lineColor};

    // get axis infomation
    Axis3D axis = (Axis3D)getParent();
    AxisXYZ axisXYZ = (AxisXYZ)axis.getParent();
    Axis3D axisX = axisXYZ.getAxisX();
    Axis3D axisY = axisXYZ.getAxisY();
    Axis3D axisZ = axisXYZ.getAxisZ();

    // get the minimum and maximum x, y, z in user's coord
    double[] windowX = axisX.getWindow();
    double[] windowY = axisY.getWindow();
    double[] windowZ = axisZ.getWindow();

    double[] ticks = axis.getTicks();

    float length = (float)getTickLength();

    // Reused for every tick as the output of mapUserToCube.
    double[] position = new double[3]; // position

    // The coordinates other than the tick's own stay at the window minimum, so the ticks sit on
    // the axis at the low corner.
    double xCurrent = windowX[0];
    double yCurrent = windowY[0];
    double zCurrent = windowZ[0];

    for(int i=0; i<ticks.length; i++)
    {
      // axis type: 1 = x, 2 = y, 3 = z
      switch(axis.getType())
      {
        case 1:
          xCurrent = ticks[i];
          break;
        case 2:
          yCurrent = ticks[i];
          break;
        case 3:
          // Z ticks are instead placed at the maximum of the y window.
          yCurrent = windowY[1];
          zCurrent = ticks[i];
          break;
        default:
      }
      axisXYZ.mapUserToCube(xCurrent, yCurrent, zCurrent, position);

      // compute new x, y, z
      double newX = position[0];
      double newY = position[1];
      double newZ = position[2];
      switch(axis.getType())
      {
        case 1:
          // Each tick is 0.05 times the tick length in cube units. For example, length 1 gives
          // 0.05. X ticks point toward -y, and y and z ticks point toward -x.
          newY = position[1] - (0.05 * length);
          break;
        case 2:
          newX = position[0] - (0.05 * length);
          break;
        case 3:
          newX = position[0] - (0.05 * length);
          break;
      }


      // get the positions
      Point3d start = new Point3d(position[0], position[1], position[2]);
      Point3d end = new Point3d(newX, newY, newZ);
      Point3d[] values = new Point3d[]{start, end};

      // set the geometry array
      LineArray lineArray = new LineArray(2, GeometryArray.COORDINATES |
                                             GeometryArray.COLOR_4);
      // Each tick is a separate two-vertex Shape3D, with both ends in the line colour.
      lineArray.setCoordinates(0, values);
      lineArray.setColors(0, colors);
      // add to axis
      axisGroup.addChild(new Shape3D(lineArray));
    }
  }
}
