package com.telvovio.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The node tree and attribute store under every chart node.
 * 
 * Each node has a parent (null at the root) and an ordered list of
 * children. Attributes are stored by name; a node that does not hold an
 * attribute itself takes the value of its nearest ancestor that does, so a
 * value set on the <code>Chart</code> applies to the whole chart and a value
 * set on an axis applies to its ticks, labels and data.
 */
public abstract class AbstractChartNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 3618306430393812016L;

    /** The default font of text. */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);

    private AbstractChartNode parent;
    private List childList;
    private Map attributes = new HashMap();

    /**
     * Creates a node and appends it to the children of <code>parent</code>.
     * @param parent The parent node, or null for a root.
     */
    public AbstractChartNode(AbstractChartNode parent) {
        this.parent = parent;
        if (parent != null) {
            if (parent.childList == null) {
                parent.childList = new ArrayList();
            }
            parent.childList.add(this);
        }
    }

    /**
     * Returns the parent of this node, or null for a root.
     * @return The parent node.
     */
    public AbstractChartNode getAbstractParent() {
        return parent;
    }

    /**
     * Returns the list of children in the order they were created, or null if
     * this node has none.
     * @return The child list.
     */
    protected List getChildList() {
        return childList;
    }

    /**
     * Removes this node from its parent's children.
     */
    public void remove() {
        if (parent != null && parent.childList != null) {
            parent.childList.remove(this);
        }
        parent = null;
    }

    /**
     * Returns true if this node is the parent of <code>node</code>, or its
     * parent's parent, and so on.
     * @param node The node to test.
     * @return true if <code>node</code> lies below this node.
     */
    public boolean isAncestorOf(AbstractChartNode node) {
        for (AbstractChartNode n = node.parent; n != null; n = n.parent) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every attribute and child of this node.
     */
    public void reset() {
        attributes = new HashMap();
        childList = null;
    }

    /**
     * Returns a deep copy of this node, its children and the nodes held in
     * its attributes.
     * @param map Maps nodes already copied to their copies, so that a node
     *     reached twice is copied once.
     * @return The copy.
     */
    public Object clone(Map map) {
        Object done = map.get(this);
        if (done != null) {
            return done;
        }
        AbstractChartNode copy;
        try {
            copy = (AbstractChartNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        map.put(this, copy);
        if (parent != null) {
            copy.parent = (AbstractChartNode) parent.clone(map);
        }
        if (childList != null) {
            copy.childList = new ArrayList(childList.size());
            for (Iterator i = childList.iterator(); i.hasNext();) {
                copy.childList.add(((AbstractChartNode) i.next()).clone(map));
            }
        }
        copy.attributes = new HashMap();
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object value = e.getValue();
            if (value instanceof AbstractChartNode) {
                value = ((AbstractChartNode) value).clone(map);
            } else if (value instanceof double[]) {
                value = ((double[]) value).clone();
            }
            copy.attributes.put(e.getKey(), value);
        }
        return copy;
    }

    /**
     * Sets an attribute of this node. A null value removes it, so the value
     * is again taken from the ancestors.
     * @param name The attribute name.
     * @param value The value.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * Returns the value of an attribute set at this node or, if it is not,
     * at the nearest ancestor that sets it.
     * @param name The attribute name.
     * @return The value, or null if no node up to the root sets it.
     */
    public Object getAttribute(String name) {
        for (AbstractChartNode n = this; n != null; n = n.parent) {
            Object value = n.attributes.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns true if this node or an ancestor sets the attribute.
     * @param name The attribute name.
     * @return true if the attribute is set.
     */
    public boolean isAttributeSet(String name) {
        return getAttribute(name) != null;
    }

    /**
     * Returns true if this node itself sets the attribute.
     * @param name The attribute name.
     * @return true if the attribute is set at this node.
     */
    public boolean isAttributeSetAtThisNode(String name) {
        return attributes.containsKey(name);
    }

    /**
     * Returns a numeric attribute as a double.
     * @param name The attribute name.
     * @param defaultValue The value if the attribute is not set.
     * @return The value.
     */
    public double getDoubleAttribute(String name, double defaultValue) {
        Object value = getAttribute(name);
        return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
    }

    /**
     * Returns a numeric attribute as an int.
     * @param name The attribute name.
     * @param defaultValue The value if the attribute is not set.
     * @return The value.
     */
    public int getIntegerAttribute(String name, int defaultValue) {
        Object value = getAttribute(name);
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * Returns a boolean attribute.
     * @param name The attribute name.
     * @param defaultValue The value if the attribute is not set.
     * @return The value.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        Object value = getAttribute(name);
        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : defaultValue;
    }

    /**
     * Returns a color attribute. A <code>String</code> value is parsed by
     * {@link #parseColor(String) parseColor}.
     * An unset color is black, the color of text, lines, markers and
     * outlines that no node sets.
     * @param name The attribute name.
     * @return The color.
     */
    public Color getColorAttribute(String name) {
        Object value = getAttribute(name);
        if (value instanceof String) {
            value = parseColor((String) value);
        }
        return (value instanceof Color) ? (Color) value : Color.black;
    }

    /**
     * Parses a color given as a name ("red", "lightGray", "navy"), as
     * "#rrggbb" or "#rgb", or as "rgb(r,g,b)".
     * @param s The color string.
     * @return The color, or null if the string is not a color.
     */
    public static Color parseColor(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            if (s.startsWith("#")) {
                if (s.length() == 4) {
                    int r = Integer.parseInt(s.substring(1, 2), 16);
                    int g = Integer.parseInt(s.substring(2, 3), 16);
                    int b = Integer.parseInt(s.substring(3, 4), 16);
                    return new Color(17 * r, 17 * g, 17 * b);
                }
                return new Color(Integer.parseInt(s.substring(1), 16));
            }
            if (s.toLowerCase().startsWith("rgb(") && s.endsWith(")")) {
                String[] c = s.substring(4, s.length() - 1).split(",");
                return new Color(Integer.parseInt(c[0].trim()),
                    Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
            }
        } catch (RuntimeException e) {
            return null;
        }
        String[] css = {"aqua", "00ffff", "fuchsia", "ff00ff", "lime", "00ff00",
            "maroon", "800000", "navy", "000080", "olive", "808000",
            "purple", "800080", "silver", "c0c0c0", "teal", "008080",
            "green", "008000", "gray", "808080", "grey", "808080"};
        for (int i = 0; i < css.length; i += 2) {
            if (css[i].equalsIgnoreCase(s)) {
                return new Color(Integer.parseInt(css[i + 1], 16));
            }
        }
        Field[] fields = Color.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == Color.class && fields[i].getName().equalsIgnoreCase(s)) {
                try {
                    return (Color) fields[i].get(null);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Sets whether this node is painted.
     * @param paint true to paint the node.
     */
    public void setPaint(boolean paint) {
        setAttribute("Paint", Boolean.valueOf(paint));
    }

    /**
     * Returns whether this node is painted; true unless set otherwise.
     * @return true if the node is painted.
     */
    public boolean getPaint() {
        return getBooleanAttribute("Paint", true);
    }

    /**
     * Sets the name of this node.
     * @param name The name.
     */
    public void setName(String name) {
        setAttribute("Name", name);
    }

    /**
     * Sets the x values of the data.
     * @param x The x values.
     */
    public void setX(double[] x) {
        setAttribute("X", x);
    }

    /**
     * Returns the x values of the data.
     * @return The x values, or null.
     */
    public double[] getX() {
        return (double[]) getAttribute("X");
    }

    /**
     * Sets the y values of the data.
     * @param y The y values.
     */
    public void setY(double[] y) {
        setAttribute("Y", y);
    }

    /**
     * Returns the y values of the data.
     * @return The y values, or null.
     */
    public double[] getY() {
        return (double[]) getAttribute("Y");
    }

    /**
     * Sets the color of lines; null removes the setting.
     * @param color The line color.
     */
    public void setLineColor(Color color) {
        setAttribute("LineColor", color);
    }

    /**
     * Returns the color of lines; black unless set.
     * @return The line color.
     */
    public Color getLineColor() {
        return getColorAttribute("LineColor");
    }

    /**
     * Sets the width of lines, 1.0 being the default width.
     * @param width The line width.
     */
    public void setLineWidth(double width) {
        setAttribute("LineWidth", Double.valueOf(width));
    }

    /**
     * Returns the width of lines; 1.0 unless set.
     * @return The line width.
     */
    public double getLineWidth() {
        return getDoubleAttribute("LineWidth", 1.0);
    }

    /**
     * Sets the fill color.
     * @param color The fill color.
     */
    public void setFillColor(Color color) {
        setAttribute("FillColor", color);
    }

    /**
     * Returns the fill color; gray unless set.
     * @return The fill color.
     */
    public Color getFillColor() {
        return isAttributeSet("FillColor") ? getColorAttribute("FillColor") : Color.gray;
    }

    /**
     * Returns the color of markers; black unless set.
     * @return The marker color.
     */
    public Color getMarkerColor() {
        return getColorAttribute("MarkerColor");
    }

    /**
     * Sets the size of markers; size 1 is 0.007 of the screen width.
     * @param size The marker size.
     */
    public void setMarkerSize(double size) {
        setAttribute("MarkerSize", Double.valueOf(size));
    }

    /**
     * Returns the size of markers; 1 unless set.
     * @return The marker size.
     */
    public double getMarkerSize() {
        return getDoubleAttribute("MarkerSize", 1.0);
    }

    /**
     * Sets the color of text.
     * @param color The text color.
     */
    public void setTextColor(Color color) {
        setAttribute("TextColor", color);
    }

    /**
     * Sets the color of text.
     * @param color The color name or code.
     */
    public void setTextColor(String color) {
        setTextColor(parseColor(color));
    }

    /**
     * Returns the color of text; black unless set.
     * @return The text color.
     */
    public Color getTextColor() {
        return getColorAttribute("TextColor");
    }

    /**
     * Returns the font of text; a 12 point plain sans serif font unless set.
     * @return The font.
     */
    public Font getFont() {
        Font f = (Font) getAttribute("Font");
        return (f == null) ? DEFAULT_FONT : f;
    }

    /**
     * Sets the format of numbers or dates in text.
     * @param format The format.
     */
    public void setTextFormat(Format format) {
        setAttribute("TextFormat", format);
    }

    /**
     * Sets the format of text by a pattern: a <code>DecimalFormat</code>
     * pattern when it holds a digit place ('0' or '#'), such as "0.##",
     * otherwise a <code>SimpleDateFormat</code> pattern, such as "dd-MMM".
     * @param pattern The pattern.
     */
    public void setTextFormat(String pattern) {
        Locale locale = getLocale();
        if (pattern.indexOf('0') >= 0 || pattern.indexOf('#') >= 0) {
            setTextFormat(new DecimalFormat(pattern, new DecimalFormatSymbols(locale)));
        } else {
            setTextFormat(new SimpleDateFormat(pattern, locale));
        }
    }

    /**
     * Returns the format of text; the number format of the locale unless
     * set.
     * @return The format.
     */
    public Format getTextFormat() {
        Format f = (Format) getAttribute("TextFormat");
        return (f == null) ? NumberFormat.getInstance(getLocale()) : f;
    }

    /**
     * Sets the locale of text.
     * @param locale The locale.
     */
    public void setLocale(Locale locale) {
        setAttribute("Locale", locale);
    }

    /**
     * Returns the locale of text; the default locale unless set.
     * @return The locale.
     */
    public Locale getLocale() {
        Locale l = (Locale) getAttribute("Locale");
        return (l == null) ? Locale.getDefault() : l;
    }

    /**
     * Returns the image set by <code>setImage</code>.
     * @return The image, or null.
     */
    public Image getImage() {
        return (Image) getAttribute("Image");
    }

    /**
     * Sets where the autoscale range comes from: 0 none, 1 the data, 2 the
     * window.
     * @param input The autoscale input.
     */
    public void setAutoscaleInput(int input) {
        setAttribute("AutoscaleInput", Integer.valueOf(input));
    }

    /**
     * Returns the autoscale input; 1 (the data) unless set.
     * @return The autoscale input.
     */
    public int getAutoscaleInput() {
        return getIntegerAttribute("AutoscaleInput", 1);
    }

    /**
     * Sets what autoscaling changes, as bits: 2 the window, 4 the number of
     * ticks, 8 the density of date ticks; 0 nothing.
     * @param output The autoscale output.
     */
    public void setAutoscaleOutput(int output) {
        setAttribute("AutoscaleOutput", Integer.valueOf(output));
    }

    /**
     * Returns the autoscale output; 6 (window and number of ticks) unless
     * set.
     * @return The autoscale output.
     */
    public int getAutoscaleOutput() {
        return getIntegerAttribute("AutoscaleOutput", 6);
    }

    /**
     * Returns the smallest time interval between date ticks; -1 (none)
     * unless set.
     * @return The interval.
     */
    public int getAutoscaleMinimumTimeInterval() {
        return getIntegerAttribute("AutoscaleMinimumTimeInterval", -1);
    }

    /**
     * Sets the number of major ticks.
     * @param number The number of ticks.
     */
    public void setNumber(int number) {
        setAttribute("Number", Integer.valueOf(number));
    }

    /**
     * Returns the number of major ticks; 0 unless set.
     * @return The number of ticks.
     */
    public int getNumber() {
        return getIntegerAttribute("Number", 0);
    }

    /**
     * Sets the density of minor ticks: density-1 minor ticks lie between two
     * major ticks.
     * @param density The density.
     */
    public void setDensity(int density) {
        setAttribute("Density", Integer.valueOf(density));
    }

    /**
     * Returns the density of minor ticks; 4 unless set.
     * @return The density.
     */
    public int getDensity() {
        return getIntegerAttribute("Density", 4);
    }

    /**
     * Sets the axis transform: 0 linear, 1 logarithmic, 2 custom (see
     * {@link #setCustomTransform(Transform) setCustomTransform}).
     * @param transform The transform.
     */
    public void setTransform(int transform) {
        setAttribute("Transform", Integer.valueOf(transform));
    }

    /**
     * Returns the axis transform; 0 (linear) unless set.
     * @return The transform.
     */
    public int getTransform() {
        return getIntegerAttribute("Transform", 0);
    }

    /**
     * Sets the custom transform used when the transform is 2.
     * @param t The custom transform.
     */
    public void setCustomTransform(Transform t) {
        setAttribute("CustomTransform", t);
    }

    /**
     * Returns the custom transform.
     * @return The custom transform, or null.
     */
    public Transform getCustomTransform() {
        return (Transform) getAttribute("CustomTransform");
    }

    /**
     * Returns the length of ticks; 1 unless set.
     * @return The tick length.
     */
    public double getTickLength() {
        return getDoubleAttribute("TickLength", 1.0);
    }

    /**
     * Sets the type of data labels: 0 none, 1 x, 2 y, 4 title, 8 percent.
     * @param type The label type.
     */
    public void setLabelType(int type) {
        setAttribute("LabelType", Integer.valueOf(type));
    }

    /**
     * Returns the type of data labels; 0 (none) unless set.
     * @return The label type.
     */
    public int getLabelType() {
        return getIntegerAttribute("LabelType", 0);
    }
}
