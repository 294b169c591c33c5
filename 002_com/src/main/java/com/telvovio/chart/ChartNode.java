package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Represents a node in a hierarchy of attribute collections.
 */
public abstract class ChartNode extends AbstractChartNode
  {
    private static final long serialVersionUID = -2299994147137654443L;
    public static final int check = Messages.check(0);
    /**
     * Used to access tick location information
     */
    public static final int AXIS_X_TOP = 3,
    /**
     * Used to access tick location information
     */
    AXIS_Y_RIGHT = 4,
    /**
     * Sets the bar type (for {@link ChartNode ChartNode}) as vertical.
     */
    BAR_TYPE_VERTICAL = 0x10,
    /**
     * Sets the bar type (for {@link ChartNode ChartNode}) as horizontal.
     */
    BAR_TYPE_HORIZONTAL = 0x20,
    /**
     * Sets the dendrogram branch type as vertical.
     */
    DENDROGRAM_TYPE_VERTICAL = 0x10,
    /**
     * Sets the dendrogram branch type as horizontal.
     */
    DENDROGRAM_TYPE_HORIZONTAL = 0x20,
    /**
     * Specifies data in the form of line segments.
     */
    DATA_TYPE_LINE = 0x01,
    /**
     * Specifies data in the form of markers.
     */
    DATA_TYPE_MARKER = 0x02,
    /**
     * Specifies data in the form of fill areas.
     */
    DATA_TYPE_FILL = 0x04,
    /**
     * Specifies data in the form of pictures.
     */
    DATA_TYPE_PICTURE = 0x20,
    /**
     * Specifies data in the form of tubes.
     */
    DATA_TYPE_TUBE = 0x40;
    /**
     * Used to indicate a solid dash pattern.
     */
    public static final double[] DASH_PATTERN_SOLID = null,
    /**
     * Used to indicate a dotted dash pattern.
     */
    DASH_PATTERN_DOT =
      {
              2.0, 2.0
      },
    /**
     * Used to indicate a dashed dash pattern.
     */
    DASH_PATTERN_DASH =
      {
              10.0, 10.0
      },
    /**
     * Used to indicate a dashed-dot dash pattern.
     */
    DASH_PATTERN_DASH_DOT =
      {
              10.0, 5.0, 2.0, 5.0
      };
    /**
     * Specifies no fill.
     */
    public static final int FILL_TYPE_NONE = 0x00,
    /**
     * Specifies a single color fill.
     */
    FILL_TYPE_SOLID = 0x01,
    /**
     * Specifies the fill-mode to be gradient.
     */
    FILL_TYPE_GRADIENT = 0x02,
    /**
     * Specifies the fill-mode to be a {@link Paint Paint} object.
     */
    FILL_TYPE_PAINT = 0x03,
    /**
     * Specifies pie chart slice data labels to appear as a percent of the whole.
     */
    LABEL_TYPE_PERCENT = 0x08,
    /**
     * Used to indicate plus-shaped markers.
     */
    MARKER_TYPE_PLUS = 0x00,
    /**
     * Used to indicate asterisk-shaped markers.
     */
    MARKER_TYPE_ASTERISK = 0x01,
    /**
     * Used to indicate x-shaped markers.
     */
    MARKER_TYPE_X = 0x02,
    /**
     * Used to indicate hollow square-shaped markers.
     */
    MARKER_TYPE_HOLLOW_SQUARE = 0x03,
    /**
     * Used to indicate filled square-shaped markers.
     */
    MARKER_TYPE_FILLED_SQUARE = 0x04,
    /**
     * Used to indicate hollow triangle-shaped markers.
     */
    MARKER_TYPE_HOLLOW_TRIANGLE = 0x05,
    /**
     * Used to indicate filled triangle-shaped markers.
     */
    MARKER_TYPE_FILLED_TRIANGLE = 0x06,
    /**
     * Used to indicate hollow diamond-shaped markers.
     */
    MARKER_TYPE_HOLLOW_DIAMOND = 0x07,
    /**
     * Used to indicate filled diamond-shaped markers.
     */
    MARKER_TYPE_FILLED_DIAMOND = 0x08,
    /**
     * Used to indicate diamond plus-shaped markers.
     */
    MARKER_TYPE_DIAMOND_PLUS = 0x09,
    /**
     * Used to indicate square x-shaped markers.
     */
    MARKER_TYPE_SQUARE_X = 0x0A,
    /**
     * Used to indicate square plus-shaped markers.
     */
    MARKER_TYPE_SQUARE_PLUS = 0x0B,
    /**
     * Used to indicate octagon-shaped x-shaped markers.
     */
    MARKER_TYPE_OCTAGON_X = 0x0C,
    /**
     * Used to indicate octagon plus-shaped markers.
     */
    MARKER_TYPE_OCTAGON_PLUS = 0x0D,
    /**
     * Used to indicate hollow circle-shaped markers.
     */
    MARKER_TYPE_HOLLOW_CIRCLE = 0x0E,
    /**
     * Used to indicate filled circle-shaped markers.
     */
    MARKER_TYPE_FILLED_CIRCLE = 0x0F,
    /**
     * Used to indicate circle x-shaped markers.
     */
    MARKER_TYPE_CIRCLE_X = 0x10,
    /**
     * Used to indicate circle plus-shaped markers.
     */
    MARKER_TYPE_CIRCLE_PLUS = 0x11,
    /**
     * Used to indicate circle-shaped markers inside circle-shaped markers.
     */
    MARKER_TYPE_CIRCLE_CIRCLE = 0x12,
    /**
     * Used to indicate alignment of text along the left (0 as rotation) edge.
     */
    TEXT_X_LEFT = 0x01,
    /**
     * Used to indicate alignment of text along the center (0 as rotation) edge.
     */
    TEXT_X_CENTER = 0x02,
    /**
     * Used to indicate alignment of text along the right (0 as rotation) edge.
     */
    TEXT_X_RIGHT = 0x04,
    /**
     * Used to indicate alignment of text along the bottom (0 as rotation) edge.
     */
    TEXT_Y_BOTTOM = 0x40,
    /**
     * Used to indicate alignment of text along the center (0 as rotation) edge.
     */
    TEXT_Y_CENTER = 0x20,
    /**
     * Used to indicate alignment of text along the top (0 as rotation) edge.
     */
    TEXT_Y_TOP = 0x10;

    /**
     * if( (TEXT_X_LEFT &amp; aFlag) != 0 ) { // text is left aligned } else if(
     * ( TEXT_X_RIGHT &amp; aFlag) != 0 ) { // text is right aligned } else if(
     * ( TEXT_X_CENTER &amp; aFlag) != 0 ) { // text is center aligned }
     *
     * @param aFlagStore an <code>int</code> representing a bitflag.
     * @param aFlag      an <code>int</code> representing query bitflag.
     * @return <code>true</code> if the value is present in the flag, otherwise
     * it returns <code>false</code>.
     */
    public static boolean isBitSet(int aFlagStore, int aFlag)
      {
        // Nonzero when any bit of aFlag is in aFlagStore, so a multi-bit query such as TEXT_X_LEFT
        // | TEXT_X_RIGHT matches either one. The TEXT_X values use bits 0x01-0x04 and the TEXT_Y
        // values use 0x10-0x40, so one int holds both: TEXT_X_CENTER | TEXT_Y_CENTER is 0x22. The
        // DATA_TYPE values are distinct bits as well. FILL_TYPE and MARKER_TYPE values are
        // consecutive codes, not bits. FILL_TYPE_PAINT (0x03) shares bits with FILL_TYPE_SOLID and
        // FILL_TYPE_GRADIENT, so compare those with == instead. BAR_TYPE and DENDROGRAM_TYPE reuse
        // the same 0x10 and 0x20.
        return (aFlagStore & aFlag) != 0;
      }

    private static Boolean booleanValue(boolean b)
      {
        // Returns the shared Boolean constants, so setting a flag allocates nothing.
        return (b ? Boolean.TRUE : Boolean.FALSE);
      }

    /**
     * Adds a {@link PickListener PickListener} to the collection that is
     * associated on this node. The PickListener is notified when any descendant
     * is picked.
     *
     * @param aListener a {@link PickListener PickListener} to add to the
     *                  collection.
     * @see PickListener
     */
    public void addPickListener(PickListener aListener)
      {
        // The list lives in this node's own "PickListener" attribute and is created on the first
        // add.
        Vector listeners = isAttributeSetAtThisNode("PickListener")
                ? (Vector) getAttribute("PickListener") : null;
        if(listeners == null)
          {
            listeners = new Vector();
            setAttribute("PickListener", listeners);
          }
        else if(listeners.indexOf(aListener) != -1)
          {
            // A listener already in the list (by equals) is not added twice, so it is notified
            // only once per pick.
            return;
          }
        listeners.addElement(aListener);
      }

    /**
     * Constructs a {@link ChartNode ChartNode} from another
     * {@link ChartNode ChartNode}.
     *
     * @param root a {@link ChartNode ChartNode}.
     */
    public ChartNode(ChartNode root)
      {
        super(root);
      }

    /**
     * Removes the specified {@link PickListener PickListener} from the
     * collection that is associated on this node.
     *
     * @param aListener a {@link PickListener PickListener} to remove from the
     *                  collection.
     * @see PickListener
     */
    public void removePickListener(PickListener aListener)
      {
        Vector listeners = (Vector) getAttribute("PickListener");
        if(listeners != null)
          {
            // Removing a listener that is absent, or removing when none was ever added, does
            // nothing. An emptied list stays stored.
            listeners.removeElement(aListener);
          }
      }

    /**
     * Fires a pick event (a PickEvent) for this ChartNode.
     *
     * @param e a MouseEvent.
     */
    public void firePickListeners(MouseEvent e)
      {
        // build a PickEvent
        PickEvent evt = new PickEvent(e);

        // set our source ChartNode
        evt.setNode(this);

        // fire events
        ChartNode node = this;
        // Notifies this node's listeners first, then those of each ancestor up to the root. Every
        // listener gets the same PickEvent, whose node stays the picked node, so a listener on a
        // parent sees picks of any descendant.
        while(node != null)
          {
            // Only a list stored on this very node is fired here. Each list is therefore notified
            // once, by the node that holds it, as the walk climbs.
            if(node.isAttributeSetAtThisNode("PickListener"))
              {
                Vector listeners = (Vector) node.getAttribute("PickListener");
                if(listeners == null)
                  {
                    continue;
                  }
                Enumeration elements = listeners.elements();
                while(elements.hasMoreElements())
                  {
                    ((PickListener) elements.nextElement()).pickPerformed(evt);
                  }
              }
            // The parent must be a ChartNode. The walk ends at the node whose parent is null.
            node = (ChartNode) node.getParent();
          }
      }

    /**
     * Called before painting; does nothing by default.
     */
    public void prePaint()
      {
      }

    /**
     * Paints this node.
     *
     * @param d the {@link Draw Draw} object to render with.
     */
    public abstract void paint(Draw d);

    /**
     * Returns a reference to the {@link Axis Axis} associated with this node,
     * if any.
     *
     * @return a reference to an {@link Axis Axis}, or <code>null</code>.
     * @see Axis
     */
    public Axis getAxis()
      {
        return (Axis) getAttribute("Axis");
      }

    /**
     * Returns a reference to the Background associated with this node, if any,
     * or <code>null</code>.
     *
     * @return a reference to the {@link Background Background} or
     * <code>null</code>.
     */
    public Background getBackground()
      {
        return (Background) getAttribute("Background");
      }

    /**
     * Sets the bar type (for {@link ChartNode ChartNode}).
     *
     * @param barType an <code>int</code> representing the bar type.
     */
    public void setBarType(int barType)
      {
        setAttribute("BarType", new Integer(barType));
      }

    /**
     * Gets the bar type (for {@link ChartNode ChartNode}).
     *
     * @return an <code>int</code> representing the bar type.
     */
    public int getBarType()
      {
        // The default 0 matches neither BAR_TYPE_VERTICAL nor BAR_TYPE_HORIZONTAL.
        return getIntegerAttribute("BarType",0);
      }

    /**
     * Sets the bar gap (for {@link ChartNode ChartNode}).
     *
     * @param gap a <code>double</code>  representing the gap.
     */
    public void setBarGap(double gap)
      {
        setAttribute("BarGap", new Double(gap));
      }

    /**
     * Gets the bar gap (for {@link ChartNode ChartNode}).
     *
     * @return a <code>double</code>  representing the gap.
     */
    public double getBarGap()
      {
        return getDoubleAttribute("BarGap",0.0);
      }

    /**
     * Sets the bar width (for {@link ChartNode ChartNode}).
     *
     * @param width a <code>double</code>  representing the width.
     */
    public void setBarWidth(double width)
      {
        setAttribute("BarWidth", new Double(width));
      }

    /**
     * Gets the bar width (for {@link ChartNode ChartNode}).
     *
     * @return a <code>double</code>  representing the width.
     */
    public double getBarWidth()
      {
        return getDoubleAttribute("BarWidth",0.5);
      }

    /**
     * Sets the {@link ChartTitle ChartTitle}.
     *
     * @param t a {@link ChartTitle ChartTitle}.
     * @see ChartTitle
     */
    public void setChartTitle(ChartTitle t)
      {
        setAttribute("ChartTitle", t);
      }

    /**
     * Returns a reference to the {@link ChartTitle ChartTitle}, or
     * <code>null</code> if a {@link ChartTitle ChartTitle} hasn't been set.
     *
     * @return a {@link ChartTitle ChartTitle}, or <code>null</code>.
     * @see ChartTitle
     */
    public ChartTitle getChartTitle()
      {
        return (ChartTitle) getAttribute("ChartTitle");
      }

    /**
     * Indicates whether clipping is on.
     *
     * @param clip Pass <code>true</code> to turn on clipping, or
     *             <code>false</code> to turn it off.
     */
    public void setClipData(boolean clip)
      {
        setAttribute("ClipData", booleanValue(clip));
      }

    /**
     * Reports whether clipping is on.
     *
     * @return <code>true</code> if clipping is on, otherwise this method
     * returns <code>false</code>.
     */
    public boolean getClipData()
      {
        // Clipping is on unless it is turned off explicitly.
        return getBooleanAttribute("ClipData", true);
      }

    /**
     * Returns a reference to a Component, if one has been set.
     *
     * @return the {@link Component Component} to which this object is rendered,
     * or <code>null</code>.
     */
    public Component getComponent()
      {
        return (Component) getAttribute("Component");
      }

    /**
     * Returns a reference to {@link Chart Chart} that contains this node.
     *
     * @return a {@link Chart Chart} (or null).
     * @see Chart
     */
    public Chart getChart()
      {
        return (Chart) getAttribute("Chart");
      }

    /**
     * Returns the children {@link ChartNode ChartNodes} of this node.
     *
     * @return the children {@link ChartNode ChartNodes}, or an empty array if
     * there are none.
     * @see ChartNode
     */
    public final ChartNode[] getChildren()
      {
        List l = getChildList();
        if(l == null)
          {
            return new ChartNode[0];
          }
        // Copies the child list into a new array on each call, so changing the array does not add
        // or remove children.
        return (ChartNode[]) l.toArray(new ChartNode[l.size()]);
      }

    /**
     * Sets the data type.
     *
     * @param type an <code>int</code> representing the type of data.
     * @see #DATA_TYPE_FILL
     * @see #DATA_TYPE_LINE
     * @see #DATA_TYPE_MARKER
     * @see #DATA_TYPE_PICTURE
     */
    public void setDataType(int type)
      {
        // The DATA_TYPE values are distinct bits, so several can be passed or-ed together; for
        // example, DATA_TYPE_LINE | DATA_TYPE_MARKER is 0x03. Test them with isBitSet.
        setAttribute("DataType", new Integer(type));
      }

    /**
     * Returns the data type.
     *
     * @return an <code>int</code> representing the type of data.
     * @see #DATA_TYPE_FILL
     * @see #DATA_TYPE_LINE
     * @see #DATA_TYPE_MARKER
     * @see #DATA_TYPE_PICTURE
     */
    public int getDataType()
      {
        return getIntegerAttribute("DataType", DATA_TYPE_LINE);
      }

    /**
     * Sets the line dash pattern.
     *
     * @param dashPattern a <code>double[]</code> representing the dash pattern.
     */
    public void setLineDashPattern(double[] dashPattern)
      {
        // Passing null gives the value of DASH_PATTERN_SOLID, so a null from getLineDashPattern
        // means either "unset" or "solid".
        setAttribute("LineDashPattern", dashPattern);
      }
      
    /**
     * Returns a value indicating the dash pattern string, or <code>null</code>
     * if a dash pattern wasn't set.
     *
     * @return a <code>double[]</code> representing the dash pattern string
     */
    public double[] getLineDashPattern()
      {
        return (double[]) getAttribute("LineDashPattern");
      }

    /**
     * Sets the marker dash pattern.
     *
     * @param dashPattern a <code>double[]</code> representing the dash pattern.
     */
    public void setMarkerDashPattern(double[] dashPattern)
      {
        setAttribute("MarkerDashPattern", dashPattern);
      }

    /**
     * Queries the dash pattern, or <code>null</code> if a dash pattern wasn't
     * set.
     *
     * @return dash pattern string, as a double[].
     */
    public double[] getMarkerDashPattern()
      {
        return (double[]) getAttribute("MarkerDashPattern");
      }

    /**
     * Sets user-controlled double buffering.
     *
     * @param doubleBuffering <code>true</code> turns double buffering on, and
     *                        <code>false</code> turn it off.
     */
    public void setDoubleBuffering(boolean doubleBuffering)
      {
        setAttribute("DoubleBuffering", booleanValue(doubleBuffering));
      }

    /**
     * Inquires whether user-controlled double buffering is on.
     *
     * @return <code>true</code> if user-controlled double buffering is on,
     * otherwise, this method returns <code>false</code>.
     */
    public boolean getDoubleBuffering()
      {
        return getBooleanAttribute("DoubleBuffering", false);
      }

    /**
     * Sets a default Paint, i.e. a <code>Color</code> or a
     * <code>TexturePaint</code> object.
     *
     * @param aPaint A Paint object or <code>null</code> to remove this
     *               attribute.
     * @see java.awt.Color
     * @see ImageIcon
     */
    public void setFillPaint(Paint aPaint)
      {
        setAttribute("FillPaint", aPaint);
      }

    /**
     * Sets a texture for the fill.
     *
     * @param imageIcon Texture image represented by instance of ImageIcon
     */
    public void setFillPaint(ImageIcon imageIcon)
      {
        // Wraps the icon in a Paint so the texture is stored under the same "FillPaint" attribute
        // as any other Paint.
        setFillPaint( new FillPaint.PaintImageIcon( imageIcon ) );
      }

    /**
     * Sets a texture for the fill.
     *
     * @param imageFileLocation Location of image
     */
    public void setFillPaint(URL imageFileLocation)
      {
        // ImageIcon loads the image from the URL during this call, so the stored Paint does not
        // refer back to the URL.
        setFillPaint( new ImageIcon( imageFileLocation ) );
      }

    /**
     * Returns the Paint that was set with setFillPaint(Paint). If no paint was
     * set, this method returns <code>null</code>.
     */
    public Paint getFillPaint()
      {
        Object fillPaint = getAttribute("FillPaint");

        // A stored URL is converted to a Paint
        if(fillPaint instanceof URL)
          {
            setFillPaint((URL) fillPaint); // this will make an ImageIcon
            // (a Paint) from the URL
            fillPaint = getAttribute("FillPaint");
            // If the conversion did not leave a Paint, the method returns null rather than failing
            // the cast below.
            if(fillPaint instanceof Paint == false)
              {
                fillPaint = null;
              }
          }

        return (Paint) fillPaint;
      }

    /**
     * Sets the percent to "explode" a pie slice from the center of the pie.
     *
     * @param explode a <code>double</code>  representing the percent to
     *                "explode" a pie slice from the center of the pie. 0. means
     *                no explode. Range is from 0. to 1.
     */
    public void setExplode(double explode)
      {
        setAttribute("Explode", new Double(explode));
      }

    /**
     * Returns the percent to "explode" a pie slice from the center of the pie.
     *
     * @return a <code>double</code>  representing the percent to "explode" a
     * pie slice from the center of the pie.
     */
    public double getExplode()
      {
        return getDoubleAttribute("Explode", 0.);
      }

    /**
     * Sets the outline color.
     *
     * @param color Sets the outline color to draw around filled areas.
     * @see java.awt.Color#Color(int)
     */
    public void setFillOutlineColor(Color color)
      {
        setAttribute("FillOutlineColor", color);
      }

    /**
     * Sets the fill outline color.
     *
     * @param color color String representing a color (the same color string that
     *              is used in a SVG or CSS stylesheet).
     */
    public void setFillOutlineColor(String color)
      {
        setFillOutlineColor(parseColor(color));
      }

    /**
     * Returns the outline color.
     *
     * @return the color to draw around filled areas.
     */
    public Color getFillOutlineColor()
      {
        return getColorAttribute("FillOutlineColor");
      }

    /**
     * Displays outlines for filled areas and their type.
     *
     * @param outline an <code>int</code> representing the type of outline to
     *                draw for filled areas.
     * @see #FILL_TYPE_NONE
     * @see #FILL_TYPE_SOLID
     */
    public void setFillOutlineType(int outline)
      {
        setAttribute("FillOutlineType", new Integer(outline));
      }

    /**
     * Returns the line types to draw in filled areas.
     *
     * @return an <code>int</code> representing the type of outline drawn for
     * filled areas.
     * @see #FILL_TYPE_NONE
     * @see #FILL_TYPE_SOLID
     */
    public int getFillOutlineType()
      {
        // The default 1 is FILL_TYPE_SOLID.
        return getIntegerAttribute("FillOutlineType",1);
      }

    /**
     * Sets the line types to draw in filled areas.
     *
     * @param fill an <code>int</code> representing the type of fill line to draw
     *             for filled areas.
     * @see #FILL_TYPE_NONE
     * @see #FILL_TYPE_SOLID
     * @see #FILL_TYPE_GRADIENT
     * @see #FILL_TYPE_PAINT
     */
    public void setFillType(int fill)
      {
        setAttribute("FillType",new Integer( fill));
      }

    /**
     * Returns the line types to draw in filled areas.
     *
     * @return an <code>int</code> representing the type of fill drawn for filled
     * areas.
     * @see #FILL_TYPE_NONE
     * @see #FILL_TYPE_SOLID
     * @see #FILL_TYPE_GRADIENT
     * @see #FILL_TYPE_PAINT
     */
    public int getFillType()
      {
        // The default 1 is FILL_TYPE_SOLID.
        return getIntegerAttribute("FillType",1);
      }

    /**
     * Sets a gradient for being applied only when FILL_TYPE_GRADIENT is set.
     * The parts of the gradient vector are computed by the chart depending on
     * bounds, width, height and Y-direction.
     *
     * @param c1 defines the beginning of the gradient vector.
     * @param c2 defines the end of the second segment, where the segment joins
     *           to the line defined by c1 and c4.
     * @param c3 defines the beginning of the third segment, where the segment
     *           joins to the line defined by c1 and c4.
     * @param c4 defines the end of the gradient vector.
     */
    public void setGradient(Color c1, Color c2, Color c3, Color c4)
      {
        Color c[] = new Color[4];
        c[0] = c1;
        c[1] = c2;
        c[2] = c3;
        c[3] = c4;
        // The array order is begin, first mid point, second mid point, end. getGradient returns
        // the same four-slot layout.
        setGradient(c);
      }

    /**
     * Sets a gradient for being applied only when FILL_TYPE_GRADIENT is set.
     * The parts of the gradient vector are computed by the chart depending on
     * bounds, width, height and Y-direction.
     *
     * @param color1 defines the beginning of the gradient vector.
     * @param color2 defines the end of the second segment, where the segment
     *               joins to the line defined by c1 and c4.
     * @param color3 defines the beginning of the third segment, where the
     *               segment joins to the line defined by c1 and c4.
     * @param color4 defines the end of the gradient vector.
     */
    public void setGradient(String color1, String color2, String color3,
                            String color4)
      {
        Color[] colors = new Color[4];
        colors[0] = parseColor(color1);
        colors[1] = parseColor(color2);
        colors[2] = parseColor(color3);
        colors[3] = parseColor(color4);
        // All four strings are parsed before anything is stored.
        setGradient(colors);
      }

    /**
     * Sets a gradient for being applied only when FILL_TYPE_GRADIENT is set.
     * The parts of the gradient vector are computed by the chart depending on
     * bounds, width, height and Y-direction.
     *
     * @param aGradient Color[] defines beginning, end, and two mid points of a
     *                  gradient.
     */
    public void setGradient(Color[] aGradient)
      {
        setAttribute("Gradient", aGradient);
      }

    /**
     * Queries the color array which defines the {FILL_TYPE_GRADIENT} of this
     * node
     *
     * @return an array of color object or <code>null</code> if not set.
     */
    public Color[] getGradient()
      {
        return (Color[]) getAttribute("Gradient");
      }

    /**
     * Sets the HREF value of the node, this will generate a hyper-link
     *
     * @param href an URL
     */
    public void setHREF(String href)
      {
        setAttribute("HREF", href);
      }

    /**
     * Returns the HREF value of the node for hyper-linking.
     *
     * @return an URL or <code>null</code> if not set.
     */
    public String getHREF()
      {
        return (String) getAttribute("HREF");
      }

    /**
     * Alternative text for images or other renderings
     *
     * @param alt a string
     */
    public void setALT(String alt)
      {
        setAttribute("ALT", alt);
      }

    /**
     * Query alternative text for images or other renderings
     */
    public String getALT()
      {
        return (String) getAttribute("ALT");
      }

    /**
     * Sets the image of this node.
     *
     * @param image The bitmap image
     */
    public void setImage(Image image)
      {
        new Picture(image, getComponent());
        setAttribute("Image", image);
      }

    /**
     * Returns a reference to the Legend associated with this node, if one was
     * set, or <code>null</code>.
     *
     * @return a reference to the Legend, if one was set, otherwise
     * <code>null</code>.
     */
    public Legend getLegend()
      {
        return (Legend) getAttribute("Legend");
      }

    /**
     * Sets the marker type.
     *
     * @param type an <code>int</code> representing the type of marker drawn.
     * @see #MARKER_TYPE_PLUS
     * @see #MARKER_TYPE_ASTERISK
     * @see #MARKER_TYPE_X
     * @see #MARKER_TYPE_HOLLOW_SQUARE
     * @see #MARKER_TYPE_FILLED_SQUARE
     * @see #MARKER_TYPE_HOLLOW_TRIANGLE
     * @see #MARKER_TYPE_FILLED_TRIANGLE
     * @see #MARKER_TYPE_HOLLOW_DIAMOND
     * @see #MARKER_TYPE_FILLED_DIAMOND
     * @see #MARKER_TYPE_DIAMOND_PLUS
     * @see #MARKER_TYPE_SQUARE_X
     * @see #MARKER_TYPE_SQUARE_PLUS
     * @see #MARKER_TYPE_OCTAGON_X
     * @see #MARKER_TYPE_OCTAGON_PLUS
     * @see #MARKER_TYPE_HOLLOW_CIRCLE
     * @see #MARKER_TYPE_FILLED_CIRCLE
     * @see #MARKER_TYPE_CIRCLE_X
     * @see #MARKER_TYPE_CIRCLE_PLUS
     * @see #MARKER_TYPE_CIRCLE_CIRCLE
     */
    public void setMarkerType(int type)
      {
        setAttribute("MarkerType",new Integer( type));
      }

    /**
     * Returns the marker type.
     *
     * @return an <code>int</code> representing the type of marker drawn.
     * @see #MARKER_TYPE_PLUS
     * @see #MARKER_TYPE_ASTERISK
     * @see #MARKER_TYPE_X
     * @see #MARKER_TYPE_HOLLOW_SQUARE
     * @see #MARKER_TYPE_FILLED_SQUARE
     * @see #MARKER_TYPE_HOLLOW_TRIANGLE
     * @see #MARKER_TYPE_FILLED_TRIANGLE
     * @see #MARKER_TYPE_HOLLOW_DIAMOND
     * @see #MARKER_TYPE_FILLED_DIAMOND
     * @see #MARKER_TYPE_DIAMOND_PLUS
     * @see #MARKER_TYPE_SQUARE_X
     * @see #MARKER_TYPE_SQUARE_PLUS
     * @see #MARKER_TYPE_OCTAGON_X
     * @see #MARKER_TYPE_OCTAGON_PLUS
     * @see #MARKER_TYPE_HOLLOW_CIRCLE
     * @see #MARKER_TYPE_FILLED_CIRCLE
     * @see #MARKER_TYPE_CIRCLE_X
     * @see #MARKER_TYPE_CIRCLE_PLUS
     * @see #MARKER_TYPE_CIRCLE_CIRCLE
     */
    public int getMarkerType()
      {
        // The default 0 is MARKER_TYPE_PLUS.
        return getIntegerAttribute("MarkerType",0);
      }

    /**
     * Sets the marker line thickness. This affects the width of the "X" in the
     * plus and "X" type of markers and the thickness of filled markers.
     *
     * @param size a <code>double</code>  representing the size of the marker
     *             line.
     */
    public void setMarkerThickness(double size)
      {
        setAttribute("MarkerThickness",new Double( size));
      }

    /**
     * Returns the marker line thickness.
     *
     * @return a <code>double</code>  representing the size of the marker line.
     */
    public double getMarkerThickness()
      {
        return getDoubleAttribute("MarkerThickness",1.);
      }

    /**
     * Returns a reference to the parent {@link ChartNode ChartNode}.
     *
     * @return a reference to the parent {@link ChartNode ChartNode}, if one has
     * been set, otherwise this method returns <code>null</code>.
     * @see ChartNode
     */
    public ChartNode getParent()
      {
        // The cast requires the parent to be a ChartNode.
        return (ChartNode) super.getAbstractParent();
      }

    /**
     * Sets the reference value to base calculations.
     *
     * @param reference a <code>double</code>  representing the reference value.
     */
    public void setReference(double reference)
      {
        setAttribute("Reference", new Double(reference));
      }

    /**
     * Returns the reference base value for calculations.
     *
     * @return a <code>double</code>  representing the reference value.
     */
    public double getReference()
      {
        return getDoubleAttribute("Reference", 0.0);
      }

    public AxisXY getScreenAxis()
      {
        return (AxisXY) getAttribute("ScreenAxis");
      }

    /**
     * Sets the screensize.
     *
     * @param d a {@link Dimension Dimension}.
     */
    public void setScreenSize(Dimension d)
      {
        setAttribute("ScreenSize", d);
      }

    /**
     * Returns the screen size.
     *
     * @return the Dimension of the screen.
     */
    public Dimension getScreenSize()
      {
        Dimension d = (Dimension) getAttribute("ScreenSize");
        if(d != null)
          {
            // An explicit screen size takes precedence over the component's size. ChartServlet
            // sets one before every paint, so the requested image size decides the layout.
            return d;
          }
        Component c = getComponent();
        if(c == null)
          {
            return null;
          }
        // Uses the component's size at this moment, so it follows resizes. Returns null when
        // neither a screen size nor a component is available.
        return c.getSize();
      }

    /**
     * Sets the skipping of plot points that occur on weekends.
     *
     * @param b Pass <code>true</code> to skip plot points that occur on
     *          weekends, or <code>false</code> to plot them.
     */
    public void setSkipWeekends(boolean b)
      {
        setAttribute("SkipWeekends", b ? Boolean.TRUE : Boolean.FALSE);
      }

    /**
     * Reports whether plot points on weekends are being skipped.
     *
     * @return <code>true</code> if plot points on weekends are being skipped, or
     * <code>false</code> if they are not being skipped.
     */
    public boolean getSkipWeekends()
      {
        return getBooleanAttribute("SkipWeekends", false);
      }

    /**
     * Sets the size.
     *
     * @param d a {@link Dimension Dimension}.
     */
    public void setSize(Dimension d)
      {
        setAttribute("Size", d);
      }

    /**
     * Returns the size.
     *
     * @return the {@link Dimension Dimension} or <code>null</code>.
     */
    public Dimension getSize()
      {
        return (Dimension) getAttribute("Size");
      }

    /**
     * Sets the angle of rotation to use for text drawing.
     *
     * @param angle an <code>int</code> representing the angle that text will be
     *              rotated on drawings.
     */
    public void setTextAngle(int angle)
      {
        setAttribute("TextAngle", new Integer(angle));
      }

    /**
     * Returns the angle of rotation for text drawn on an image.
     *
     * @return an <code>int</code> representing the angle that text will be
     * rotated on drawings.
     */
    public int getTextAngle()
      {
        return getIntegerAttribute("TextAngle", 0);
      }

    /**
     * Sets the default text color.
     *
     * @param c the text color.
     * @see java.awt.Color#Color(int)
     */
    @Override
    public void setTextColor(Color c)
      {
        setAttribute("TextColor", c);
      }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setTextColor(String c)
      {
        setTextColor(parseColor(c));
      }

    /**
     * Returns the color set for text.
     *
     * @return text color. Return <code>null</code> if the color has not been
     * set.
     */
    @Override
    public Color getTextColor()
      {
        return getColorAttribute("TextColor");
      }

    /**
     * Convenience method; equivalent to <code>setTitle( new Text( text ) )</code>.
     *
     * @param s the title.
     */
    public void setTitle(String s)
      {
        // A null string clears the title instead of wrapping null in a Text.
        setTitle(s == null ? null : new Text(s));
      }

    /**
     * Sets the a Text object as Title for rendering. There's an option using the
     * convenience method setTitle( String )
     *
     * @param t the title.
     */
    public void setTitle(Text t)
      {
        setAttribute("Title", t);
      }

    /**
     * Returns the title text.
     *
     * @return the title text, or <code>null</code>.
     */
    public Text getTitle()
      {
        return (Text) getAttribute("Title");
      }

    /**
     * Sets the text to display for a ToolTip.
     *
     * @param text the text to display for a ToolTip.
     */
    public void setToolTip(String text)
      {
        setAttribute("ToolTip", text);
      }

    /**
     * Returns the text to display for a ToolTip.
     *
     * @return the text to display in a ToolTip.
     */
    public String getToolTip()
      {
        return (String) getAttribute("ToolTip");
      }

    /**
     * Overrides the use of Viewport when transforming user coordinates to world
     * (device) coordinates.
     *
     * @param t a {@link Transform Transform} object whose mapping overrides the
     *          use of the viewport.
     * @see Transform
     */
    @Override
    public void setCustomTransform(Transform t)
      {
        setAttribute("CustomTransform", t);
      }

    /**
     * Sets the viewport attribute, this is the rectangular area in device space
     * where the child nodes render to.
     *
     * @param vp an array [Xmin,Xmax,Ymin,Ymax] describing the rectangular area
     *           on the screen wherein the contents of a node are drawn. Every
     *           value 0. &lt;= n &lt;= 1.
     */
    public void setViewport(double vp[])
      {
        setAttribute("Viewport", vp);
      }

    /**
     * Sets the viewport attribute, which is the rectangular area in device space
     * where the child nodes render to.
     *
     * @param x0 the Xmin coordinate, 0. &lt;= x0 &lt;= 1.
     * @param x1 the Xmax coordinate, 0. &lt;= x1 &lt;= 1.
     * @param y0 the Ymin coordinate, 0. &lt;= y0 &lt;= 1.
     * @param y1 the Ymax coordinate, 0. &lt;= y1 &lt;= 1.
     */
    public void setViewport(double x0, double x1, double y0, double y1)
      {
        double[] viewport = new double[4];
        viewport[0] = x0;
        viewport[1] = x1;
        viewport[2] = y0;
        viewport[3] = y1;
        setViewport(viewport);
      }

    /**
     * Returns the viewport value
     *
     * @return the viewport rectangle [x0,x1,y0,y1], values are 0. &lt;= n &lt;=
     * 1., 0. specifies Xmin (or Ymin) corner and 1. specifies Xmax (or Ymax)
     * corner.
     */
    public double[] getViewport()
      {
        // Returns only a viewport set on this node itself, never a parent's. Ancestors are
        // combined in getConcatenatedViewport.
        if(isAttributeSetAtThisNode("Viewport"))
          {
            return (double[]) getAttribute("Viewport");
          }
        double[] vp ={
                0., 1., 0., 1.
        };

        // Returns a fresh unit square on each call, so changing it does not set a viewport.
        return (double[]) vp.clone();
      }


    /**
     * Returns the node's concatenated viewport.
     *
     * @return the <code>ChartNode</code>'s concatenated viewport.
     */
    public double[] getConcatenatedViewport()
      {
        // Starts from the unit square and maps it outward through each viewport, from this node up
        // to the root, innermost first. Each step computes x' = vp[0] + (vp[1] - vp[0]) * x, and
        // likewise for y. Example: this node has [0.5,1,0,0.5] and its parent has [0,0.5,0,1]. The
        // first step gives [0.5,1,0,0.5], and the second gives [0.25,0.5,0,0.5]. Nodes without
        // their own viewport leave the rectangle unchanged.
        double[] concatVP =
          {
                  0., 1., 0., 1.
          };
        ChartNode node = this;
        while(node != null)
          {
            if(node.isAttributeSetAtThisNode("Viewport"))
              {
                double vp[] = (double[]) node.getViewport();
                if(vp != null)
                  {
                    double xbase = vp[1] - vp[0];
                    double ybase = vp[3] - vp[2];
                    concatVP[0] = vp[0] + xbase * concatVP[0];
                    concatVP[1] = vp[0] + xbase * concatVP[1];
                    concatVP[2] = vp[2] + ybase * concatVP[2];
                    concatVP[3] = vp[2] + ybase * concatVP[3];
                  }
              }
            node = (ChartNode) node.getParent();
          }

        return concatVP;
      }

    /**
     * Returns the concatenated viewport in screen pixels, or <code>null</code>
     * if the screen size is unknown.
     */
    public int[] getScreenViewport()
      {
        double cvp[] = getConcatenatedViewport();
        Dimension size = getScreenSize();
        if(cvp != null && size != null)
          {
            int ivp[] = new int[4];
            // Fractions are scaled by the screen width and height and rounded to the nearest
            // pixel, with no flip of y. For example, [0.25,0.5,0,0.5] on 800x600 gives
            // [200,400,0,300].
            ivp[0] = (int) Math.round(cvp[0] * size.width);
            ivp[1] = (int) Math.round(cvp[1] * size.width);
            ivp[2] = (int) Math.round(cvp[2] * size.height);
            ivp[3] = (int) Math.round(cvp[3] * size.height);
            return ivp;
          }

        // Returns null whenever the screen size is unknown.
        return null;
      }
  }
