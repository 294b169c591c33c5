package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates a Jsp Bean.
 */
public class JspBean implements java.io.Serializable {
	private static final long serialVersionUID = 4547879883982022005L;
	private static final int __LINE = Messages.check(0);

	/**
	 * Supplies the Graphics used while drawing the chart into a DrawMap to build the image map.
	 */
	private interface JspBeanGraphics {
        public Graphics getGraphics(Dimension size);
    }

    /**
     * Fallback when ImageIO is missing. It needs a display. Showing and then hiding the frame
     * gives it a native peer, without which Frame.getGraphics returns null. The requested size is
     * ignored.
     */
    private class AWTGraphics implements JspBeanGraphics {
        private Frame frame = new Frame();

        public AWTGraphics() {
            frame.setVisible(true);
            frame.setVisible(false);
        }
        
        public Graphics getGraphics(Dimension size) {
            return frame.getGraphics();
        }
    }

    /**
     * Draws into an off-screen grayscale image of the requested size, so no display is needed.
     */
    private class HeadlessGraphics implements JspBeanGraphics {
        private GraphicsEnvironment env = 
            GraphicsEnvironment.getLocalGraphicsEnvironment();
            
        public HeadlessGraphics() {
        }
        
        public Graphics getGraphics(Dimension size) {
            // Width and height must be positive, or BufferedImage throws IllegalArgumentException.
            BufferedImage b = new BufferedImage(size.width, size.height,
                BufferedImage.TYPE_BYTE_GRAY);
            return env.createGraphics(b);
        }
    }
    
    private String chartServletName = null;
    private Dimension size = new Dimension(300, 300);
    private boolean createImageMap = false;
    
    /**
     * Placeholders: {0} is the image URL, {1} is an optional usemap attribute (possibly empty),
     * and {2} and {3} are the width and height.
     */
    private static final MessageFormat imageTag = new MessageFormat(
        "<img src=\"{0}\" width=\"{2}\" height=\"{3}\"{1}>");
    private static final MessageFormat mapTag = 
        new MessageFormat("<map name=\"{0}\">\n{1}</map>");
    private static final SecureRandom random = new SecureRandom();
   
    private String id;
    private String mapName;
    private String imageMap = "";
    private JspBeanGraphics jspBeanGraphics;
    
    /**
     * A simple constructor for a Jsp Bean. 
     */
    public JspBean() {
        // The id comes from a SecureRandom shared by all beans. Math.abs leaves Long.MIN_VALUE
        // negative, so in that one case the id starts with a minus sign.
        synchronized (random) {
            id = Long.toString(Math.abs(random.nextLong()));
        }

        // Use HeadlessGraphics when ImageIO is present, otherwise fall back
        // to an AWTGraphics.
        try {
            Class.forName("javax.imageio.ImageIO");
            jspBeanGraphics = new HeadlessGraphics();
        }
        catch (ClassNotFoundException e) {
            jspBeanGraphics = new AWTGraphics();
        }
    }

    /**
     * Sets the Chart Servlet Name.
     * 
     * @param chartServletName the given servlet name.
     */
    public void setChartServletName(String chartServletName) {
        this.chartServletName = chartServletName;       
    }
    
    /**
     * Returns the Chart Servlet Name associated with the Jsp Bean.
     * 
     * @return a string representing the Chart Servlet Name.
     */
    public String getChartServletName() {
        return chartServletName;
    }

    /**
     * Sets the size of the jsp bean display.
     * 
     * @param size the specified <code>Dimension</code> of the jsp bean.
     */
    public void setSize(Dimension size) {
        this.size = size;
    }
    
    /**
     * Sets the width and height of the jsp bean display.
     * 
     * @param width the width of the jsp bean display.
     * @param height the height of the jsp bean display.
     */
    public void setSize(int width, int height) {
        this.size = new Dimension(width, height);
    }
    
    /**
     * Returns the size of the jsp bean display.
     * 
     * @return the current size of the jsp bean display.
     */
    public Dimension getSize() {
        return size;
    }
    
    /**
     * Sets an image map associated with the jsp bean display.
     * 
     * @param createImageMap a flag indicating whether or not to create an image map.
     */
    public void setCreateImageMap(boolean createImageMap) {
        this.createImageMap = createImageMap;
    }
    
    /**
     * Returns a flag indicating whether or not an image map is associated with 
     * the jsp bean display.
     * 
     * @return the flag indicating whether or not to create an image map.  
     */
    public boolean getCreateImageMap() {
        return createImageMap;
    }
    
    /**
     * Returns the identification number of this JSP Bean object. 
     * 
     * @return a string representing the ID number.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Returns the name associated with the map contained in the chart.
     * 
     * @return a string representing the map name.
     */
    public String getMapName() {
        return mapName;
    }
    
    /**
     * Returns the formatted image map focused on the <code>Chart</code>.
     * 
     * @return a string representing the image map.
     */
    public String getImageMap() {
        return imageMap;
    }
    
    /**
     * Associates the specified <code>HttpServletRequest</code> object with the
     * targeted <code>Chart</code> instance.
     * 
     * @param request the specified <code>HttpServletRequest</code> object.
     * @param chart the targeted <code>Chart</code> instance.
     */
    public void registerChart(Chart chart, HttpServletRequest request) {
        // The chart is stored in the session under the same id that getImageTag later puts in the
        // image URL.
        saveChart(chart, request);
        
        if (chartServletName == null) {
            // For example, context path "/app" gives "/app/servlet/com.telvovio.chart.ChartServlet".
            chartServletName = request.getContextPath() + 
                "/servlet/com.telvovio.chart.ChartServlet";
        }
            
        if (createImageMap) {
            PrintWriter w = null;
            
            // The map is drawn at the same size as the image, so its areas line up with the pixels
            // the servlet returns.
            chart.setScreenSize(size); 
            Graphics g = jspBeanGraphics.getGraphics(size);
            DrawMap dm;
            synchronized(g) {	
                dm = new DrawMap(g, size);
                chart.paint(dm);
            }
            // The map name is derived from the id, so several beans on one page get distinct
            // names. getImageTag adds usemap only once this has been set.
            mapName = "map" + id;
            Object[] args = {mapName, dm.getMap()};
            imageMap = mapTag.format(args);
        }

        // The servlet reads this size to render the image, so it matches the width and height in
        // the img tag.
        chart.setAttribute("com.telvovio.chart.ChartServlet#Size", size);
    }
    
    /**
     * Saves the Chart for later retrieval by a ChartServlet. 
     * (i.e. you must call this
     * for each chart in the session before displaying the chart).
     *
     * @param c the <code>Chart</code> object to save.
     * @param request exposes <code>HttpSession</code> information.
     */
    public void saveChart(Chart c, HttpServletRequest request) {
        // There is one session slot per bean, so saving a second chart replaces the first.
        String id2 = "chart" + id;
        request.getSession().setAttribute(id2, c);
    }

    /**
     * Get HTML code for IMG tag, using unique Chart identifier.
     *
     * @return The HTML code for an IMG tag with queries to the ChartServlet.
     */
    public String getImageTag() {
        String name = getChartServletName();
        // Returns an empty string until a servlet name is available, which means before
        // registerChart or setChartServletName has been called.
        if (name == null || id == null || size == null) return "";
        String mapReference = (mapName == null) ? "" : " usemap=\"#" + mapName + '"';
        // Width and height are passed as strings so MessageFormat does not group digits, as in
        // "1,200". For example, id 42 at 300x300 gives src "...?id=42" width="300" height="300".
        Object[] args = {name + "?id=" + id, mapReference, 
                         Integer.toString(size.width), Integer.toString(size.height)};
        return imageTag.format(args);
    }
}
