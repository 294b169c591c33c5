/*
 * Writes small XML chart descriptions and checks what ChartXML builds from them: the node tree,
 * attributes resolved from named arrays and color names, and the ids it registers in its map. Two
 * tests instead capture the Warning output while a document is parsed. They check the text
 * reported for attribute values that do not parse and for a Data element that cannot be
 * instantiated.
 */
package com.telvovio.chart.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.Warning;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.Data;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** ChartXML builds the chart an XML file describes and reports errors from its bundle. */
public class ChartXMLTest {

    @Test
    public void chartFromFile(@TempDir File dir) throws Exception {
        File f = new File(dir, "chart.xml");
        // The first Data takes its y values from the Array with id ys through the '#ys' form,
        // while the second gives x and y inline in braces; DataType joins two constant names with
        // '|'.
        Files.write(f.toPath(), ("<Chart><Array id=\"ys\"><NumberList>1,3,2,5,4</NumberList></Array>"
            + "<AxisXY><Data y=\"#ys\" id=\"line\"><Attribute name=\"DataType\" value=\"DATA_TYPE_LINE|DATA_TYPE_MARKER\"/>"
            + "<Attribute name=\"LineColor\" value=\"blue\"/></Data>"
            + "<Data x=\"{0,1}\" y=\"{2,2}\"/></AxisXY></Chart>").getBytes("UTF-8"));
        ChartXML xml = new ChartXML(f.getPath(), false);
        Chart chart = xml.getChart();
        assertNotNull(chart);
        Data line = (Data) xml.get("line");
        assertSame(chart, line.getChart());
        assertTrue(line.getParent() instanceof AxisXY);
        assertArrayEquals(new double[] {1, 3, 2, 5, 4}, line.getY());
        assertEquals(ChartNode.DATA_TYPE_LINE | ChartNode.DATA_TYPE_MARKER, line.getDataType());
        assertEquals(Color.blue, line.getLineColor());
        ChartNode[] data = line.getParent().getChildren();
        // The inline Data has no id, so it is found as the last child of the axis.
        Data second = (Data) data[data.length - 1];
        assertArrayEquals(new double[] {0, 1}, second.getX());
        // Ids on Array elements are registered as well as ids on chart nodes.
        assertTrue(xml.keySet().contains("ys"));
    }

    @Test
    public void badValueReportsBundleMessage() throws Exception {
        String s = warnings("<Chart><AxisXY><Data y=\"{1,2}\">"
            + "<Attribute name=\"DataType\" value=\"DATA_TYPE_LINE|NO_SUCH_TYPE\"/>"
            + "<Attribute name=\"LineWidth\" value=\"wide\"/></Data></AxisXY></Chart>");
        // Both messages must appear, so a bad DataType does not stop LineWidth from being read and
        // reported.
        assertTrue(s.contains("\"DATA_TYPE_LINE|NO_SUCH_TYPE\" is not an integer"), s);
        assertTrue(s.contains("\"wide\" is not a number"), s);
    }

    @Test
    public void constructorFailureIsReportedOnlyWhenNoConstructorFits() throws Exception {
        // With three x values against two y values, the trimmed output must equal this one line,
        // so no other warning may be printed with it.
        assertEquals("com.telvovio.chart.xml.ChartXML: Cannot instantiate the class com.telvovio.chart.Data.",
            warnings("<Chart><AxisXY><Data x=\"{0,1,2}\" y=\"{1,2}\"/></AxisXY></Chart>").trim());
    }

    /** The warnings printed while the document is read. */
    private static String warnings(String document) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Warning writes to a shared static stream, so it is redirected for the parse and restored
        // in finally even if the constructor throws; otherwise later output would land in this
        // buffer.
        Warning.setOut(new PrintStream(err, true));
        try {
            new ChartXML(new InputSource(new StringReader(document)), false);
        } finally {
            Warning.setOut(System.err);
        }
        return err.toString();
    }
}
