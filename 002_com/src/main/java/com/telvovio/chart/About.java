/*
 * Builds a modal-capable About dialog with three tabs: a centered image, a table of operating
 * system, Java and package build details, and a table of every system property. The constructor
 * calls initComponents first to set up the tab pane, its size and the close handler, then adds the
 * tabs. version and properties each build an HTML table string that a read-only JEditorPane
 * renders. Both feed their rows through appendRow, which escapes each value before adding it as a
 * table row.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class About extends JDialog
{
    private static final long serialVersionUID = -1195589500079466012L;

    static
    {
        // Runs once when the class is first initialized, so it happens before any dialog is
        // constructed.
        Messages.check(0) ;
    }
    private javax.swing.JTabbedPane jTabbedPane = new javax.swing.JTabbedPane();

    /** Panel that paints the About image centered. */
    private static class ImagePanel extends JPanel
    {
        private static final long serialVersionUID = 3209309608553274269L;

        private Image image;

        ImagePanel(String imageResource)
        {
            // The image is resolved relative to this class's package, com/telvovio/chart.
            image = new ImageIcon( getClass().getResource("About.gif") ).getImage();
            this.setBackground(new Color(184,168,168));
        }

        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            int width = getWidth();
            int height = getHeight();

            // The drawing is centered on a fixed 430 by 430 box rather than the image's own size;
            // a 500 pixel wide panel gives an x offset of (500-430)/2 = 35, and a panel narrower
            // than 430 gives a negative offset that clips both sides.
            int w = 430;
            int h = 430;
            g.drawImage(image, (width-w)/2, (height-h)/2, this);
        }
    }

    /**
     * Creates new form About
     */
    public About(java.awt.Frame parent, boolean modal) 
    {
        super(parent, modal);
        super.setTitle("About");
        initComponents();

        // The constructor argument is not used to find the image, since ImagePanel always loads
        // About.gif itself.
        jTabbedPane.addTab("About", new ImagePanel("com/telvovio/chart/About.gif"));

        {
            JScrollPane scrollPane = new JScrollPane();
            // The html content type makes the pane render the generated table instead of showing
            // the markup, and setEditable(false) keeps it read-only.
            JEditorPane jEditorPane = new JEditorPane ("text/html", version());
            scrollPane.setViewportView( jEditorPane  );
            jEditorPane.setEditable(false);

            jTabbedPane.addTab("Version", scrollPane);
        }
        {
            JScrollPane scrollPane = new JScrollPane();
            JEditorPane jEditorPane = new JEditorPane ("text/html", properties());
            scrollPane.setViewportView( jEditorPane  );
            jEditorPane.setEditable(false);

            jTabbedPane.addTab("Properties", scrollPane);
        }
        // Runs after pack in initComponents, so it only moves the dialog and does not change its
        // size.
        this.setLocation(new java.awt.Point(300, 300));
    }
    

    private String version()
    {
        StringBuffer sb = new StringBuffer(4000);

        sb.append("<html><body><table>");

        // Each missing property, such as an unset java.compiler, becomes a row marked null rather
        // than being left out.
        Properties systemProps = System.getProperties();
        appendRow(sb, "OS Name", "os.name", systemProps);
        appendRow(sb, "OS Arch", "os.arch", systemProps);
        appendRow(sb, "OS Version ", "os.version", systemProps);
        appendRow(sb, "Java Vendor", "java.vendor", systemProps);
        appendRow(sb, "Java Version", "java.version", systemProps);
        appendRow(sb, "Java Compiler", "java.compiler", systemProps);

        try
        {
        // Loading Version defines the com.telvovio package, so Package.getPackage can find it.
        Class imslClass = Class.forName( "com.telvovio.Version");
        // Returns null if the package was never defined, and the resulting NullPointerException
        // ends this block through the catch below.
        Package imslPackage = Package.getPackage("com.telvovio");

        appendRow(sb, "Specification Title", imslPackage.getSpecificationTitle());
        appendRow(sb, "Specification Vendor", imslPackage.getSpecificationVendor());
        appendRow(sb, "Specification Version", imslPackage.getSpecificationVersion());
        appendRow(sb, "Implementation Title", imslPackage.getImplementationTitle());
        appendRow(sb, "Implementation Vendor", imslPackage.getImplementationVendor());
        String implVersion = imslPackage.getImplementationVersion();
        // The pattern expects the literal word build, eight digits of year, month and day, a
        // colon, then four digits of hour and minute on a 12-hour clock. A null or differently
        // shaped version throws, so the date row is dropped while the rows already appended stay.
        Date d = (new SimpleDateFormat("'build'yyyyMMdd':'hhmm")).parse(implVersion);
        appendRow(sb, "Implementation Date", d.toString());
        }catch(Exception ee){
            // ignore
        }

        sb.append("</table></body></html>");

        return sb.toString();
    }

    private String properties()
    {
        StringBuffer sb = new StringBuffer(4000);

        sb.append("<html><body><table>");

        Properties props = System.getProperties();
        // Keys come out in the Properties hash order, so the table is not sorted.
        for ( Enumeration en=props.keys(); en.hasMoreElements();)
        {
            String key = (String)en.nextElement();
            // getProperty returns null for a non-String value, which shows as the null marker.
            appendRow(sb, key, props.getProperty(key) );
        }


        sb.append("</table></body></html>");

        return sb.toString();
    }

    private void appendRow(StringBuffer sb, String var, String propName, Properties systemProps)
    {
        String value = systemProps.getProperty(propName);
        appendRow(sb, var, value);
    }


    private void appendRow(StringBuffer sb, String var, String value)
    {
        StringBuffer escaped = new StringBuffer(128);
        // Only the value is escaped, so markup such as &, < and > shows as text; the label in var
        // is written as given.
        if (value != null)
        {
            char[] chars = value.toCharArray();
            for (int i=0; i<chars.length; i++)
            {
                char ch = chars[i];
                switch( ch )
                {
                    // Quote characters and control characters are written as backslash sequences,
                    // so a line break in a value such as line.separator stays visible on one row.
                    case '\'':
                        escaped.append("\\'");
                        break;
                    case '\"':
                        escaped.append("&quot;");
                        break;
                    case '\\':
                        escaped.append("\\");
                        break;
                    case '\b':
                        escaped.append("\\b");
                        break;
                    case '\f':
                        escaped.append("\\f");
                        break;
                    case '\n':
                        escaped.append("\\n");
                        break;
                    case '\r':
                        escaped.append("\\r");
                        break;
                    case '\t':
                        escaped.append("\\t");
                        break;
                    case '&':
                        escaped.append("&amp;");
                        break;
                    case '<':
                        escaped.append("&lt;");
                        break;
                    case '>':
                        escaped.append("&gt;");
                        break;
                    default:
                        escaped.append(ch);
                }
            }
        }
        else
        {
            escaped.append("<i>null</i>");
        }

        // Each row puts the label in a right-aligned blue italic cell next to its escaped value.
        sb.append("<tr><td align=\"right\"><font color=\"blue\"><i>");
        sb.append(var);
        sb.append("</td><td>");
        sb.append(escaped);
        sb.append("</td></tr>");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
        // Closing the window from the title bar goes through closeDialog, so the dialog is both
        // hidden and disposed.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // The preferred size on the tab pane is what pack uses to size the dialog.
        jTabbedPane.setPreferredSize(new java.awt.Dimension(500, 453));
        getContentPane().add(jTabbedPane, java.awt.BorderLayout.CENTER);

        pack();
    }

    /** Closes the dialog */
    final void closeDialog(java.awt.event.WindowEvent evt)
    {
        setVisible(false);
        // dispose releases the window's native resources once it is hidden.
        dispose();
    }



    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) 
    {
        JFrame owner = new JFrame();
        // A modal dialog blocks here until it is closed, so the hidden owner frame is disposed
        // only afterwards.
        new About(owner, true).show();
        owner.dispose();
    }
}
