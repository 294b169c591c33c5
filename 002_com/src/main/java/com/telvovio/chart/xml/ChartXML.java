/*
 * Reads a chart XML document through DOM and turns it into a tree of ChartNode objects built by
 * reflection. parseElement walks elements depth first: an Attribute element calls a setter on the
 * current parent, array-type elements become Java arrays, and every other element is instantiated
 * from a handler class whose constructor arguments come from the ChartNodeArguments bundle matched
 * against the element's attributes. The walk shares three pieces of state: parent, the node that
 * new children attach to, saved and restored around each child; hashDataNames, objects registered
 * by id and referenced elsewhere as "#id"; and hashArg, the attributes of the element being built.
 * The Chart that is created is kept for getChart, and parser problems are printed through error
 * instead of being thrown.
 */
package com.telvovio.chart.xml;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.chart.Chart;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.Colormap;
import com.telvovio.chart.JFrameChart;

import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds a chart tree from a chart XML document and reports parser errors
 * as the document builder's error handler.
 */

public class ChartXML implements ErrorHandler {
    static private final int check = Messages.check(0);

    /**
     * Element names that parseArray handles instead of parseNode; only the keys matter, and the
     * empty-string values just make get return non-null for members.
     */
    private static final Hashtable hashArrayTypes;
    static {
        hashArrayTypes = new Hashtable();
        hashArrayTypes.put("Array", "");
        hashArrayTypes.put("String", "");
        hashArrayTypes.put("Color", "");
        hashArrayTypes.put("Number", "");
        hashArrayTypes.put("Date", "");
        hashArrayTypes.put("NumberList", "");
    }

    /**
     * Most recently created or selected ChartNode; new nodes receive it as their first constructor
     * argument and Attribute elements call setters on it.
     */
    private ChartNode parent;
    /**
     * Objects registered under their id attribute, looked up later by "#name" references in
     * arguments, attribute values and arrays; a repeated id replaces the earlier entry.
     */
    private Hashtable hashDataNames;
    /**
     * Loader used by stringToObject when a value names a class; when null the target type's own
     * loader is used. It is saved and restored together with parent.
     */
    private ClassLoader classLoader;
    private ResourceBundle bundleOptions;
    /**
     * Non-index, non-id attributes of the element being built in parseNode, cleared before and
     * after each element.
     */
    private Hashtable hashArg;
    /**
     * Set in createInstance when a Chart handler is instantiated; stays null if the document has
     * no Chart element.
     */
    private Chart theChart;
    /**
     * Given to the created Chart and used as the fallback for Date parsing and for malformed
     * locale strings.
     */
    private Locale theLocale = Locale.getDefault();

    /**
     * Class object for double[], loaded by its JVM name "[D", so stringToObject can recognise a
     * double-array parameter type.
     */
    private final static Class classDoubleArray;
    static {
        Class cls = null;
        try {
            cls = Class.forName("[D");
        } catch (ClassNotFoundException e) {
        }
        classDoubleArray = cls;
    }

    /**
     * Parse the document with validation enabled.
     *
     * @param xmlFilename Name of the XML file.
     * @throws SAXException Parsing errors occur when XML file is validated.
     * @throws IOException An i/o exception from the SAX API.
     * @throws ParserConfigurationException
     */
    public ChartXML(String xmlFilename)
            throws SAXException, IOException, ParserConfigurationException {
        this(xmlFilename, true);
    }

    /**
     * Parse the document, enabling validation if DTD is used by the parser.
     *
     * @param xmlFilename Name of the XML file.
     * @param validate Enables or disables validation by the parser.
     * @throws SAXException Parsing errors occur when XML file is validated.
     * @throws IOException An i/o exception from the SAX API.
     * @throws ParserConfigurationException
     */
    public ChartXML(String xmlFilename, boolean validate)
            throws SAXException, IOException, ParserConfigurationException {
        // The name becomes a file: system id, which the parser opens as a URL itself.
        this(new InputSource("file:" + xmlFilename), validate);
    }

    public ChartXML(InputSource input, boolean validating)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validation only has effect when the document declares a DTD.
        factory.setValidating(validating);
        // Do not resolve external general entities
        factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        // XInclude processing is off, so include elements are read as ordinary elements.
        factory.setXIncludeAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Registering this instance sends SAX warnings and errors to the handler methods below,
        // which print them instead of throwing, so non-fatal problems do not end the parse.
        builder.setErrorHandler(this);
        Document document = builder.parse(input);
        buildChartTree(document);
    }

    /**
     * Builds from a DOM tree parsed elsewhere, so no validation or error handler of this class is
     * involved.
     */
    public ChartXML(Document document) throws SAXException {
        buildChartTree(document);
    }

    /**
     * Resets both tables before walking from the root; theChart is set only if the walk creates a
     * Chart.
     */
    private void buildChartTree(Document document) {
        hashDataNames = new Hashtable();
        hashArg = new Hashtable();
        Element root = document.getDocumentElement();
        parseElement(root);
    }

    /**
     * Convert a string to an object of the given type.
     *
     * @param type Type of the object to create, may be null.
     * @param sValue String representation of the value.
     * @return The converted object, or the string if it cannot be converted.
     */
    public Object stringToObject(Class type, String sValue) {
        // A braced value such as "{1, 2, 3}" becomes double[]{1.0, 2.0, 3.0} whatever the
        // requested type; this check comes before the null-type test.
        if (isArrayList(sValue)) {
            return parseList(trimArrayList(sValue));
        }

        // A null type comes from attrValue when the parent has no matching getter; the string then
        // passes through unchanged.
        if (type == null) {
            return sValue;
        }
        if (type.equals(String.class)) {
            return sValue;
        }

        // When a conversion fails the string is returned, so the later reflective call gets a
        // String where the parameter expects another type and fails there.
        if (type.equals(Color.class)) {
            Color color = ChartNode.parseColor(sValue);
            return color != null ? color : sValue;
        }
        else if (type.equals(int.class)) {
            try {
                return Integer.valueOf(sValue);
            } catch (NumberFormatException e) {     // check for enumerated type
                int value = 0;
                StringTokenizer st = new StringTokenizer(sValue, "|");
                while (st.hasMoreTokens()) {
                    Integer intValue = getEnumValue(st.nextToken());
                    if (intValue == null) {
                        error("NotIntegerExpression", new Object[] { sValue });
                    }
                    else {
                        value |= intValue.intValue();
                    }
                }
                return new Integer(value);
            }
        }
        else if (type.equals(double.class)) {
            try {
                return Double.valueOf(sValue);
            } catch (NumberFormatException e) {
                error("NotDouble", new Object[] { sValue });
                return sValue;
            }
        }
        else if (type.equals(classDoubleArray)) {
            double[] d = parseList(sValue);
            if (d == null) {
                error("NotDoubleArray", new Object[] { sValue });
                return d;
            }

            for (int i = 0; i < d.length; i++) {
                if (Double.isNaN(d[i])) {
                    error("NotDoubleArray", new Object[] { sValue });
                }
            }

            return d;
        }
        else if (type.equals(boolean.class)) {
            // The Boolean is true only for "true" in any letter case; every other text gives
            // false.
            return new Boolean(sValue);
        }
        else if (type.equals(Image.class) || type.equals(Paint.class)) {
            try {
                // A "classpath:" prefix is cut off (its ten characters) and the rest is resolved
                // as a resource relative to this class, e.g. "classpath:/img/a.png" looks up
                // "/img/a.png"; otherwise the text must be a full URL, and a malformed one is
                // caught as an IOException.
                if (sValue.startsWith("classpath:")) {
                    return getClass().getResource(sValue.substring(10));
                }
                else {
                    return new URL(sValue);
                }
            } catch (IOException e) {
                error("IOException", new Object[] { sValue });
                return sValue;
            }
        }
        else if (type.equals(Locale.class)) {    // Handles named locales
            try {
                // A name such as "FRANCE" is read as a public static Locale field; for a static
                // field the argument to get is ignored. Any failure falls back to parseLocale,
                // which accepts forms like "fr_CA".
                Field field = type.getField(sValue);
                return field.get(field);
            } catch (Exception e) {
                return parseLocale(sValue);
            }
        }
        else if (type.equals(Date.class)) {
            try {
                // Uses the default-style date format of the JVM default locale, not theLocale.
                return DateFormat.getDateInstance().parse(sValue);
            } catch (ParseException e) {
                error("NotDate", new Object[] { sValue });
                return sValue;
            }
        }
        else if (type.equals(Colormap.class)) {    // Handles named colormaps
            try {
                // A named colormap is a public static field of Colormap; an unknown name returns
                // the string.
                Field field = type.getField(sValue);
                return field.get(field);
            } catch (Exception e) {
                return sValue;
            }
        }
        else {
            try {
                // Any other type: the value is taken as a class name, loaded without initialising
                // it, and instantiated through its no-argument constructor only if it is
                // assignable to the requested type; otherwise the string is returned.
                Class cls = Class.forName(sValue, false,
                        classLoader == null ? type.getClassLoader() : classLoader);
                if (!type.isAssignableFrom(cls)) {
                    return sValue;
                }
                return cls.newInstance();
            } catch (InstantiationException e) {
                error("InstantiationError", new Object[] { sValue });
                return sValue;
            } catch (IllegalAccessException e) {
                error("IllegalAccessError", new Object[] { sValue });
                return sValue;
            } catch (ClassNotFoundException e) {
                return sValue;
            }
        }
    }

    private boolean isArrayList(String s) {
        return s.startsWith("{") && s.endsWith("}");
    }

    private String trimArrayList(String s) {
        return s.substring(1, s.length() - 1);
    }

    /**
     * Splits on commas, newlines and spaces only, so tabs stay inside tokens. Empty input gives a
     * zero-length array, and "1, x,3" gives {1.0, NaN, 3.0}.
     */
    private double[] parseList(String str) {
        int i, len;
        Vector vector = new Vector(32);
        StringTokenizer stk = new StringTokenizer(str, ",\n ");
        while (stk.hasMoreTokens()) {
            vector.add(stk.nextToken());
        }
        len = vector.size();
        double[] d = new double[len];
        for (i = 0; i < len; i++) {
            try {
                d[i] = Double.valueOf((String) vector.elementAt(i)).doubleValue();
            } catch (NumberFormatException e) {
                d[i] = Double.NaN;
            }
        }
        return d;
    }

    /**
     * Reads the Enum resource bundle on each call and parses the entry's text as an integer.
     */
    public static Integer getEnumValue(String key) {
        ResourceBundle bundle = ResourceBundle.getBundle("com.telvovio.chart.xml.Enum");
        // null for a name the bundle lacks, so the caller reports NotIntegerExpression
        return bundle.containsKey(key) ? Integer.valueOf(bundle.getString(key)) : null;
    }

    public Chart getChart() {
        return theChart;
    }

    /**
     * Returns whatever was registered under that id: a node, an array or a number list.
     */
    public Object get(String elementName) {
        return hashDataNames.get(elementName);
    }

    /**
     * Hashtable.keySet is a live view, so it reflects later registrations.
     */
    public Set keySet() {
        return hashDataNames.keySet();
    }

    /**
     * Dispatches on the element name. Only a ChartNode result becomes the new parent, so the
     * children of Attribute and array elements stay with the enclosing node. Text and comment
     * children are skipped here; Attribute and array elements read their own text.
     */
    public void parseElement(Element element) {
        String elementName = element.getNodeName();

        if (elementName.equals("Attribute")) {
            parseAttribute(element);
        }
        else if (isArrayType(elementName)) {
            parseArray(element);
        }
        else {
            // parseNode can return the existing parent when creation fails, so the children then
            // attach to that node.
            Object object = parseNode(element);
            if (object != null && object instanceof ChartNode) {
                parent = (ChartNode) object;
            }
        }

        NodeList nlist = element.getChildNodes();
        int i, len = nlist.getLength();
        for (i = 0; i < len; i++) {
            Node node = nlist.item(i);
            if (node instanceof Element) {
                // A child may replace parent or classLoader; restoring both after each child means
                // every sibling sees this element's node as its parent.
                ChartNode saveParent = parent;
                ClassLoader saveClassLoader = classLoader;
                parseElement((Element) node);
                parent = saveParent;
                classLoader = saveClassLoader;
            }
        }

    }

    /**
     * Splits the attributes into index, id and the rest, then either constructs a new node or
     * steps into an indexed attribute of the parent. Returns the node, the parent after a failure,
     * or null.
     */
    private Object parseNode(Element element) {
        Object obj = null;
        int i, nodeIndex[] = null;

        String refName = null;
        String elementName = element.getNodeName();

        // Process the attributes of the Element
        hashArg.clear();
        NamedNodeMap attrs = element.getAttributes();
        int j, len = attrs.getLength();
        for (j = 0; j < len; j++) {
            Node node = attrs.item(j);
            String attrName = node.getNodeName();
            // The index is one number or a braced list, each rounded to an int, giving a path into
            // nested arrays.
            if (attrName.equals("index")) {
                String s = node.getNodeValue();
                double d[];
                if (isArrayList(s)) {
                    d = parseList(trimArrayList(s));
                }
                else {
                    d = new double[1];
                    d[0] = Double.parseDouble(s);
                }
                nodeIndex = new int[d.length];
                for (i = 0; i < nodeIndex.length; i++) {
                    nodeIndex[i] = (int) Math.round(d[i]);
                }
            }
            else if (attrName.equals("id")) {
                refName = node.getNodeValue();
            }
            else {
                hashArg.put(attrName, node.getNodeValue());
            }
        }

        // An explicit handler attribute names the class to build; it stays in hashArg and so
        // counts toward the attribute total matched below.
        String handlerName = (String) hashArg.get("handler");
        if (handlerName == null) {
            handlerName = "com.telvovio.chart."+elementName;
        }

        if (nodeIndex == null) {
            Object[] args = null;
            i = 0;

            // Tries the bundle's argument lists elementName[0], elementName[1], and so on. The
            // first list whose length equals the attribute count and whose names are all present
            // supplies the values. When a key is missing, args is null and the parent-only
            // constructor is used. For example, attributes x="1" y="2" with a list "x,y" give args
            // {"1", "2"}.
            while (true) {
                try {
                    args = getChartNodeArguments(elementName, i);
                    if (args == null) {
                        obj = createInstance(handlerName, 0, args);
                        break;
                    }
                    else if ((len = args.length) == hashArg.size()) {
                        boolean valid = true;
                        args = (Object[]) args.clone();
                        for (j = 0; j < len; j++)  {
                            args[j] = hashArg.get(args[j]);
                            if (args[j] == null) {
                                valid = false;
                                break;
                            }
                        }
                        if (valid) {
                            obj = createInstance(handlerName, len, args);
                            break;
                        }
                    }
                } catch (ClassNotFoundException e) {
                    if (args == null) {
                        Object objChartNode = null;
                        if (parent != null) {
                            objChartNode = parent.getAttribute(elementName);
                        }
                        if (objChartNode != null &&
                                objChartNode instanceof ChartNode) {
                            parent = (ChartNode) objChartNode;
                            obj = parent;
                        }
                        else {
                            obj = parent;
                            error("CannotCreateChartNode",
                                    new Object[] { elementName });
                        }
                        break;
                    }
                }
                i++;
            }
        }
        else {
            // Each index steps one array level into the parent's attribute; for example
            // index="{1,0}" selects element [1][0]. Only ChartNode elements become the parent. A
            // step on a value that is not an array reports NotIndexedAttribute and keeps the
            // parent.
            Object objChartNode = parent.getAttribute(elementName);
            for (j = 0; j < nodeIndex.length; j++) {
                if (objChartNode != null && objChartNode.getClass().isArray()){
                    objChartNode = Array.get(objChartNode, nodeIndex[j]);
                    if (objChartNode instanceof ChartNode) {
                        parent = (ChartNode) objChartNode;
                        obj = parent;
                    }
                }
                else {
                    obj = parent;
                    error("NotIndexedAttribute", new Object[] { elementName });
                }
            }
        }

        // Cleared so the next element does not see these attributes.
        hashArg.clear();

        // The id registers the result even when it is the parent returned after a failure, or
        // null.
        if (refName != null) {
            hashDataNames.put(refName, obj);
        }

        return obj;
    }

    /**
     * Loads the handler through this class's loader without initialising it. A class that is not a
     * ChartNode is reported as ClassNotFoundException, so parseNode treats it like a missing
     * class.
     */
    private Object createInstance(String handlerName, int numArg, Object args[])
            throws ClassNotFoundException {

        Class handlerClass = Class.forName(handlerName, false,
                ChartXML.class.getClassLoader());
        if (!ChartNode.class.isAssignableFrom(handlerClass)) {
            throw new ClassNotFoundException(handlerName);
        }
        Constructor c[] = handlerClass.getConstructors();

        // The first argument is always the parent: Will be null for Chart().
        Object objArg[] = new Object[numArg+1];
        // A Chart receives null as its parent even when it is nested inside another element.
        if (handlerName.equals("com.telvovio.chart.Chart")) {
            objArg[0] = null;
        }
        else {
            objArg[0] = parent;
        }

        // Search for a suitable constructor using the Java reflection API.
        boolean thrown = false;
        // Constructors are tried in getConstructors order, and only those taking numArg+1
        // parameters are considered. In each argument a registered "#name" is replaced by its
        // object; an unregistered "#name" stays a string. Remaining strings are converted to the
        // constructor's parameter type, and an IllegalArgumentException on a type mismatch just
        // moves on to the next constructor.
        for (int i = 0; i < c.length; i++) {
            Class cParameters[] = c[i].getParameterTypes();
            if (cParameters.length == objArg.length) {
                try {
                    for (int j = 0; j < numArg; j++) {
                        Object obj = null;
                        if (args[j] instanceof String) {
                            String name = (String) args[j];
                            if (name.startsWith("#")) {
                                obj = hashDataNames.get(name.substring(1));
                            }
                        }

                        objArg[j+1] = obj != null ? obj : args[j];
                        if (objArg[j+1] instanceof String) {
                            objArg[j+1] = stringToObject(cParameters[j+1],
                                    (String) objArg[j+1]);
                        }
                    }

                    Object obj = c[i].newInstance(objArg);
                    // The Chart is kept for getChart and given the current locale.
                    if (handlerName.equals("com.telvovio.chart.Chart")) {
                        theChart = (Chart) obj;
                        theChart.setLocale(theLocale);
                    }
                    return obj;

                } catch (IllegalArgumentException e) {
                } catch (InstantiationException e) {
                    error("InstantiationError", new Object[] { handlerName });
                } catch (IllegalAccessException e) {
                    error("IllegalAccessError", new Object[] { handlerName });
                } catch (InvocationTargetException e) {
                    // The constructor itself threw; the search continues and one
                    // InstantiationError is reported only if no constructor succeeds.
                    thrown = true;
                }
            }
        }
        if (thrown) {
            error("InstantiationError", new Object[] { handlerName });
        }
        // Signals to parseNode that this argument list produced no node, so it tries the next
        // list.
        throw new ClassNotFoundException();
    }

    /**
     * Takes name and value attributes; a value "#id" uses the registered object when present, and
     * with no value attribute the first child's text is used. Strings are converted by the
     * getter's return type, then the first one-argument set<name> method on the parent that
     * accepts the value is called. For example, if the parent has getTitle returning String,
     * name="Title" value="Sales" calls setTitle("Sales"). If no setter accepts the value,
     * BadAttribute is reported.
     */
    private void parseAttribute(Element element) {
        Object objValue = null;
        String attrName = null, attrValue = null;

        NamedNodeMap attrs = element.getAttributes();
        int i, len = attrs.getLength();
        for (i = 0; i < len; i++) {
            Node node = attrs.item(i);
            String name = node.getNodeName();
            if (name.equals("name")) {
                attrName = node.getNodeValue();
            }
            else if (name.equals("value")) {
                attrValue = node.getNodeValue();
                objValue = attrValue;
                if (attrValue.startsWith("#")) {
                    objValue = hashDataNames.get(attrValue.substring(1));
                    if (objValue == null)  {
                        objValue = attrValue;
                    }
                }
            }
        }

        if (objValue == null) {
            Node node = element.getFirstChild();
            objValue = node.getNodeValue();
        }

        if (objValue instanceof String) {
            // attrValue also matches a registered id written without "#".
            objValue = attrValue(attrName, (String) objValue);
        }

        Method m[] = parent.getClass().getMethods();
        String setMethod = "set" + attrName;

        for (i = 0; i < m.length; i++) {
            if (m[i].getName().equals(setMethod)) {
                Class types[] = m[i].getParameterTypes();
                if (types.length == 1) {
                    try {
                        m[i].invoke(parent, new Object[] { objValue });
                        return;
                    } catch (Exception e) {
                    }
                }
            }
        }
        error("BadAttribute", new Object[] { attrName, objValue, objValue.getClass() });
    }

    /**
     * The first pass counts array-type children to size the array; the second converts each child.
     * The first converted value fixes the component type: a Double gives a primitive double[],
     * anything else its runtime class, and nested Array children give arrays of arrays. For
     * example, Number children "1" and "2.5" give double[]{1.0, 2.5}. A NumberList child returns
     * its list at once as the whole result.
     */
    private Object parseArray(Element element) {
        Object objArray = null, obj = null;

        String refName = getAttribute(element, "id");

        NodeList nlist = element.getChildNodes();
        int i, len = nlist.getLength();

        // Children whose conversion fails still count, so their slots at the end keep the default
        // value.
        int count = 0;
        for (i = 0; i < len; i++) {
            if (isArrayType(nlist.item(i).getNodeName())) count++;
        }

        int n = 0;
        for (i = 0; i < len; i++) {
            Node node = nlist.item(i);
            obj = null;
            String name = node.getNodeName();
            // The value comes from the attribute or else the first child's text; a child without
            // children leaves it null through the caught exception.
            String strValue = getAttribute(node, "value");

            // A per-item locale attribute affects only Date parsing and defaults to theLocale.
            String localeName = getAttribute(node, "locale");
            Locale locale = localeName != null ?
                    parseLocale(localeName) : theLocale;

            try  {
                if (strValue == null) {
                    strValue = node.getChildNodes().item(0).getNodeValue();
                }
            }
            catch (NullPointerException e) {
            }

            if (name.equals("Array")) {
                obj = parseArray((Element) node);
            }
            else if (name.equals("String")) {
                obj = strValue;
            }
            else if (name.equals("NumberList")) {
                double numberList[] = parseList(strValue);
                if (refName != null) {
                    hashDataNames.put(refName, numberList);
                }
                return numberList;
            }
            else if (name.equals("Number")) {
                try {
                    obj = Double.valueOf(strValue);
                } catch (NumberFormatException e) {
                    error("NotDouble", new Object[] { strValue });
                }
            }
            else if (name.equals("Color")) {
                Color color = ChartNode.parseColor(strValue);
                if (color != null) obj = color;
            }
            else if (name.equals("Date")) {
                try {
                    String styleName = getAttribute(node, "style");
                    DateFormat df = null;
                    // SHORT, MEDIUM, LONG and FULL are matched in any letter case, and a missing
                    // style means SHORT; any other text is used as a SimpleDateFormat pattern in
                    // the item's locale.
                    int style = DateFormat.SHORT;
                    if (styleName != null &&
                            !styleName.equalsIgnoreCase("SHORT")) {
                        if (styleName.equalsIgnoreCase("MEDIUM")) {
                            style = DateFormat.MEDIUM;
                        }
                        else if (styleName.equalsIgnoreCase("LONG")) {
                            style = DateFormat.LONG;
                        }
                        else if (styleName.equalsIgnoreCase("FULL")) {
                            style = DateFormat.FULL;
                        }
                        else {
                            df = new SimpleDateFormat(styleName, locale);
                        }
                    }
                    if (df == null) {
                        df = DateFormat.getDateInstance(style, locale);
                    }
                    Date date = df.parse(strValue);
                    // Dates are stored as milliseconds since the epoch in a Double, so an array of
                    // dates becomes double[].
                    obj = new Double((double) date.getTime());
                } catch (ParseException e) {
                    error("NotDate", new Object[] { strValue });
                }
            }

            if (obj != null) {
                // The array is created when the first value is converted, using the count from the
                // first pass.
                if (n == 0) {
                    try {
                        Class cls;
                        if (obj instanceof Double) {
                            cls = double.class;
                        }
                        else {
                            cls = obj.getClass();
                        }
                        objArray = Array.newInstance(cls, count);
                    } catch (NegativeArraySizeException e) {
                    }
                }

                Array.set(objArray, n, obj);
                n++;
            }
        }

        // Registration happens only when at least one child converted.
        if (refName != null) {
            if (objArray != null) {
                hashDataNames.put(refName, objArray);
            }
        }

        return objArray;

    }

    /**
     * Expects language_country with an optional _variant, e.g. "fr_CA" gives new Locale("fr",
     * "CA"). A single token such as "en" fails on the second nextToken, reports NotLocale and
     * yields theLocale.
     */
    private Locale parseLocale(String s) {
        Locale locale = null;
        try {
            StringTokenizer st = new StringTokenizer(s, "_");
            String language = st.nextToken();
            String country = st.nextToken();
            if (st.hasMoreTokens()) {
                locale = new Locale(language, country, st.nextToken());
            }
            else {
                locale = new Locale(language, country);
            }
        } catch (Exception e) {
            error("NotLocale", new Object[] { s });
            locale = theLocale;
        }
        return locale;
    }

    /**
     * Loaded once when the class initialises; a missing bundle makes the class fail to initialise.
     */
    private final static ResourceBundle bundleChartNodeArguments;
    static {
        bundleChartNodeArguments = ResourceBundle.getBundle(
                "com.telvovio.chart.xml.ChartNodeArguments");
    }

    /**
     * Reads the key "Name[n]", such as "Axis[0]", whose value is a comma-separated list of
     * attribute names. Registered "#name" entries are replaced by their objects. A missing key
     * returns null, which parseNode takes as the end of the lists.
     */
    private Object[] getChartNodeArguments(String chartNodeName,
                                           int numberOfArgs) {
        String argList;
        try {
            argList = bundleChartNodeArguments.getString(chartNodeName + "[" +
                    numberOfArgs + "]");
        } catch (Exception e) {
            return null;
        }

        StringTokenizer st = new StringTokenizer(argList, ",");
        Object objList[] = new Object[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            Object objValue = name;
            if (name.startsWith("#")) {
                objValue = hashDataNames.get(name.substring(1));
            }
            if (objValue == null) {
                objValue = name;
            }
            objList[i++] = objValue;
        }

        return objList;
    }

    /**
     * A value equal to a registered id returns that object. Otherwise the type comes from the
     * parent's get<name> or is<name> method, searching up the superclasses and stopping before
     * Object. With no getter the type stays null and the string is returned.
     */
    private Object attrValue(String attrName, String value) {
        Object valueArg = hashDataNames.get(value);
        if (valueArg != null) {
            return valueArg;
        }

        Method m;
        Class returnType = null;
        Class cls = parent.getClass();
        while (returnType == null) {
            try {
                try {
                    m = cls.getMethod("get" + attrName);
                } catch (NoSuchMethodException e) {
                    m = cls.getMethod("is" + attrName);
                }
                returnType = m.getReturnType();
                break;
            } catch (Exception e) {
            }
            cls = cls.getSuperclass();
            if (cls == null || cls.equals(Object.class)) break;
        }

        return stringToObject(returnType, value);
    }

    /**
     * Returns null for nodes without attributes, such as text nodes, or when the attribute is
     * absent.
     */
    private String getAttribute(Node node, String attrName) {
        String value = null;
        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            return value;
        }
        int i, len = attrs.getLength();
        for (i = 0; i < len ; i++) {
            Node attr = attrs.item(i);
            if (attr.getNodeName().equals(attrName)) {
                value = attr.getNodeValue();
                break;
            }
        }
        return value;
    }

    private boolean isArrayType(String elementName) {
        return hashArrayTypes.get(elementName) != null;
    }

    /**
     * Prints the message for this key from the package's messages through Warning.print and
     * returns, so the build continues.
     */
    public void error(String key, Object message[]) {
        Warning.print(this, "com.telvovio.chart.xml", key, message);
    }

    /**
     * Passes the SAX location as message arguments: system id, line, column and parser text.
     */
    private void error(String key, SAXParseException e) {
        error(key, new Object[] {
            e.getSystemId(),
            new Integer(e.getLineNumber()),
            new Integer(e.getColumnNumber()),
            e.getMessage()
        });
    }

    public void error(SAXParseException e) {
        error("SaxError", e);
    }

    public void fatalError(SAXParseException e) {
        error("SaxFatal", e);
    }

    public void warning(SAXParseException e) {
        error("SaxWarning", e);
    }

    /**
     * Parses the XML file named on the command line and displays the chart.
     */
    static public void main(String[] args) throws Exception {
        String arg = null;
        boolean validate = true;

        int i;
        for (i = 0; i < args.length; i++) {
            String name = args[i];
            if (name.equals("-novalidate")) {
                validate = false;
            }
            else if (i+1 == args.length) {
                arg = args[i];
                break;
            }
        }

        if (arg == null) {
            String usage = Messages.formatMessage(
                    "com.telvovio.chart.xml.ErrorMessages", "Usage", null);
            System.out.println(usage);
            System.exit(1);
        }

        // The frame shows the chart built from the document, which is null if the file had no
        // Chart element.
        ChartXML dh = new ChartXML(arg, validate);
        new JFrameChart(dh.getChart()).setVisible(true);
    }

}
