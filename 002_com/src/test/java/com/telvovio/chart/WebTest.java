/*
 * Drives JspBean and ChartServlet without a servlet container, using java.lang.reflect.Proxy
 * objects that implement HttpSession, HttpServletRequest and HttpServletResponse. The session
 * proxy keeps attributes in a map the tests inspect; the response proxy records the sendError
 * status and collects the body. The bean registers a chart in the session and yields an img tag
 * and image map; the servlet then reads the chart back by id and writes its PNG, or answers 404.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.Test;

/** JspBean registers a chart in the session with an image map; ChartServlet serves its PNG. */
public class WebTest {

    /**
     * These fields hold what the proxies record; JUnit creates a new test instance per method by
     * default, so each test starts with an empty map, an empty body and status 200.
     */
    private final Map<String, Object> sessionAttributes = new HashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int status = 200;

    private HttpSession session() {
        return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
            (o, m, a) -> {
                // Only setAttribute and getAttribute do anything; every other session call returns
                // null.
                if (m.getName().equals("setAttribute")) sessionAttributes.put((String) a[0], a[1]);
                return m.getName().equals("getAttribute") ? sessionAttributes.get(a[0]) : null;
            });
    }

    private HttpServletRequest request(HttpSession session, String id) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
            (o, m, a) -> {
                switch (m.getName()) {
                case "getSession": return session;
                case "getContextPath": return "/app";
                // Only the "id" parameter has a value, and it is null when the test passes none.
                case "getParameter": return "id".equals(a[0]) ? id : null;
                default: return null;
                }
            });
    }

    private HttpServletResponse response() {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletResponse.class},
            (o, m, a) -> {
                // status stays 200 unless sendError is called, whose first argument is the code.
                if (m.getName().equals("sendError")) status = (Integer) a[0];
                return m.getName().equals("getOutputStream") ? out : null;
            });
    }

    @Test
    public void beanRegistersChartAndServletWritesPng() throws Exception {
        Chart chart = new Chart();
        Bar bar = new Bar(new AxisXY(chart), new double[] {3, 1, 2});
        bar.setBarType(ChartNode.BAR_TYPE_VERTICAL);
        bar.getBarSet(0, 0).getBarItem(0).setHREF("detail.jsp?i=0");

        JspBean bean = new JspBean();
        bean.setSize(300, 200);
        bean.setCreateImageMap(true);
        HttpSession session = session();
        bean.registerChart(chart, request(session, null));

        String tag = bean.getImageTag();
        // The src joins the context path "/app" from the request, the servlet path and the bean's
        // id.
        assertTrue(tag.startsWith("<img src=\"/app/servlet/com.telvovio.chart.ChartServlet?id=" + bean.getId() + "\""), tag);
        assertTrue(tag.contains("usemap=\"#map" + bean.getId()), tag);
        String map = bean.getImageMap();
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the "<area "
        // occurrences; only the bar given an HREF gets one.
        assertEquals(1, map.split("<area ", -1).length - 1, map);
        assertTrue(map.contains("href=\"detail.jsp?i=0\" shape=\"rect\""), map);
        assertSame(chart, sessionAttributes.get("chart" + bean.getId()));

        // The same session is passed, so the servlet finds the chart stored under "chart" plus the
        // id.
        new ChartServlet().doGet(request(session, bean.getId()), response());
        assertEquals(200, status);
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
        assertEquals(300, im.getWidth());
        assertEquals(200, im.getHeight());
    }

    @Test
    public void servletAnswers404WithoutSessionOrId() throws Exception {
        new ChartServlet().doGet(request(null, "1"), response());
        assertEquals(HttpServletResponse.SC_NOT_FOUND, status);
        // Reset between calls so the second check cannot pass on the first call's code.
        status = 200;
        new ChartServlet().doGet(request(session(), null), response());
        assertEquals(HttpServletResponse.SC_NOT_FOUND, status);
        // Neither refusal writes any body.
        assertEquals(0, body.size());
    }

    @Test
    public void pieSliceAreaEndsAtTheSliceEnd() throws Exception {
        Chart chart = new Chart();
        // slice 0 runs from 0 to -120 degrees
        new Pie(chart, new double[] {1, 2}).getPieSlice(0).setHREF("slice0");
        JspBean bean = new JspBean();
        bean.setSize(400, 400);
        bean.setCreateImageMap(true);
        bean.registerChart(chart, request(session(), null));
        String map = bean.getImageMap();
        // The regex keeps only the coords of the first poly area, then splits them into x,y
        // values.
        String[] v = map.replaceAll("(?s).*?shape=\"poly\" coords=\"([^\"]*)\".*", "$1").split(",");
        // the second point is the centre
        int cx = Integer.parseInt(v[2]), cy = Integer.parseInt(v[3]);
        for (int i = 0; i < v.length; i += 2) {
            // The angle is taken from the centre with device y flipped, since y grows downward in
            // the image, so it matches the chart's degrees.
            double a = Math.toDegrees(Math.atan2(cy - Integer.parseInt(v[i + 1]), Integer.parseInt(v[i]) - cx));
            // Every point but the centre must lie between 2 and -122 degrees, about 2 degrees of
            // pixel rounding around the 0 to -120 slice that value 1 of 3 gets.
            assertTrue(i == 2 || a <= 2 && a >= -122, map);
        }
    }

    @Test
    public void servletAnswers404ForANonNumericId() throws Exception {
        new ChartServlet().doGet(request(session(), "abc"), response());
        assertEquals(HttpServletResponse.SC_NOT_FOUND, status);
    }
}
