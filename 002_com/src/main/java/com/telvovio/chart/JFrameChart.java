/*
 * Shows a Chart in a Swing window with File, Edit and Help menus, keeping the chart inside a
 * JPanelChart in the content pane; every menu action reads the chart back through that panel.
 * Static initializers test at class load whether ImageIO and Batik's SVGGraphics2D can be loaded,
 * and those flags decide whether Save As is enabled and which formats the lazily built file
 * chooser offers. Save As passes the chosen file to the selected filter's save method. Print hands
 * a one-page Pageable to a PrinterJob on a background thread. Exit and closing the window both end
 * the JVM.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * Creates a Chart Frame. 
 */
public class JFrameChart extends javax.swing.JFrame {
	private static final long serialVersionUID = 7391030581885701255L;
	private static final int __LINE = Messages.check(0);

    /**
     * PNG export needs javax.imageio; the flag becomes true only if Class.forName finds the class,
     * and a missing class just leaves PNG out of the Save As choices.
     */
    private static final boolean isPNGEnabled;
    static {
        boolean newVal;
        try {
            Class.forName("javax.imageio.ImageIO");
            newVal = true;
        }
        catch (ClassNotFoundException e) {
            newVal = false;
        }
        isPNGEnabled = newVal;
    };
    /**
     * The same probe for SVG export, which depends on Batik's SVGGraphics2D being on the
     * classpath.
     */
    private static final boolean isSVGEnabled;
    static {
        boolean newVal;
        try {
            Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            newVal = true;
        }
        catch (ClassNotFoundException e) {
            newVal = false;
        }
        isSVGEnabled = newVal;
    };

    /**
     * Set once in the constructor and never replaced, so getChart, setChart, saving and printing
     * all go through this one panel.
     */
    private JPanelChart panel;

    /**
     * Built on the first Save As and then kept, so the directory and filter chosen last time are
     * still selected on the next save.
     */
    private JFileChooser chooser;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuEdit;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuHelp;
    private javax.swing.JMenuItem jMenuItemAbout;
    private javax.swing.JMenuItem jMenuItemCopy;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JMenuItem jMenuItemPrint;
    private javax.swing.JMenuItem jMenuItemSaveAs;
    private javax.swing.JSeparator jSeparator1;
    
    
    
    /**
     * Constructs a <code>JFrameChart</code> with a default empty chart.
     */
    public JFrameChart() {
    	// The chart starts with no component and is bound to this frame's panel once the other
    	// constructor has created that panel.
    	this(new Chart((Component)null));
    	((Chart)getChart()).setComponent(panel);
    }

    /**
     * Constructs a <code>JFrameChart</code> with a given chart.
     * 
     * @param chart the given chart.
     *
     */
    public JFrameChart(Chart chart) {
        super();
        
        // The panel must be added before initComponents, because its pack() sizes the frame from
        // the panel's 500 by 500 preferred size plus the menu bar.
        panel = new JPanelChart(chart);
        panel.setPreferredSize(new Dimension(500, 500));        
        getContentPane().add(panel, BorderLayout.CENTER);
        initComponents();

        // Added after initComponents because that method creates jMenuItemPrint; Ctrl+P then runs
        // the same handler as the Print menu item.
        jMenuItemPrint.setAccelerator(
            KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        URL iconUrl = getClass().getResource("/com/telvovio/Jmsl16.gif");
        ImageIcon icon = new ImageIcon(iconUrl);
        setIconImage(icon.getImage());
        
        // If neither probe succeeded there is no format to save in, so the item is disabled and
        // the Save As handler cannot be reached.
        jMenuItemSaveAs.setEnabled(isPNGEnabled || isSVGEnabled);
        setLocation(new Point(300, 300));
    }
    
    /**
     * Returns the <code>Chart</code> displayed by the
     * <code>JFrameChart</code>.
     * 
     * @return the <code>Chart</code> instance displayed in the
     * <code>JFrameChart</code>.
     */
    public Chart getChart() {
    	// JPanelChart.getChart creates and binds a new Chart when none is set, so this does not
    	// return null.
    	return panel.getChart();
    }
 
    /**
     * Sets the given chart to be displayed.
     * 
     * @param chart the given instance of a <code>Chart</code>.
     */
    public void setChart(Chart chart) {
    	// JPanelChart.setChart also points the chart's component at the panel, which the PNG
    	// export uses for its image size.
    	panel.setChart(chart);
    }
    
    /**
     * Returns the <code>JPanelChart</code> within this window.
     * 
     * @return the <code>JPanelChart</code> within this window.
     */
    public JPanelChart getPanel() {
    	return panel;
    }
    
    /**
     * Builds the menu bar. Each item's listener forwards to one private handler, and window
     * closing is routed to exitForm.
     */
    private void initComponents() {
		jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemPrint = new javax.swing.JMenuItem();
        jMenuItemSaveAs = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jMenuItemExit = new javax.swing.JMenuItem();
        jMenuEdit = new javax.swing.JMenu();
        jMenuItemCopy = new javax.swing.JMenuItem();
        jMenuHelp = new javax.swing.JMenu();
        jMenuItemAbout = new javax.swing.JMenuItem();

        setTitle("JMSL");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        jMenuFile.setMnemonic('F');
        jMenuFile.setText("File");
        jMenuItemPrint.setMnemonic('P');
        jMenuItemPrint.setText("Print...");
        jMenuItemPrint.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Print16.gif")));
        jMenuItemPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPrintActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemPrint);

        jMenuItemSaveAs.setText("Save As...");
        jMenuItemSaveAs.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/SaveAs16.gif")));
        jMenuItemSaveAs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveAsActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemSaveAs);

        jMenuFile.add(jSeparator1);

        jMenuItemExit.setMnemonic('x');
        jMenuItemExit.setText("Exit");
        jMenuItemExit.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Blank16.gif")));
        jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);

        jMenuEdit.setMnemonic('E');
        jMenuEdit.setText("Edit");
        jMenuItemCopy.setMnemonic('C');
        jMenuItemCopy.setText("Copy");
        jMenuItemCopy.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Copy16.gif")));
        jMenuItemCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCopyActionPerformed(evt);
            }
        });

        jMenuEdit.add(jMenuItemCopy);

        jMenuBar.add(jMenuEdit);

        jMenuHelp.setMnemonic('H');
        jMenuHelp.setText("Help");
        jMenuItemAbout.setMnemonic('A');
        jMenuItemAbout.setText("About");
        jMenuItemAbout.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Help16.gif")));
        jMenuItemAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAboutActionPerformed(evt);
            }
        });

        jMenuHelp.add(jMenuItemAbout);

        jMenuBar.add(jMenuHelp);

        setJMenuBar(jMenuBar);

        // Sizes the frame to the preferred sizes of the panel and menu bar, so it has to run after
        // the panel is in the content pane.
        pack();
    }

    private void jMenuItemSaveAsActionPerformed(java.awt.event.ActionEvent evt) {
        if (chooser == null) {
            chooser = new JFileChooser();
            // Turning off the all-files filter leaves only ChoosableFileFilter instances to
            // select, which the cast in the save step below depends on.
            chooser.setAcceptAllFileFilterUsed(false);
            
            if (isPNGEnabled) {
            	chooser.addChoosableFileFilter(new PNGFileFilter());
            }
            
            if (isSVGEnabled) {
            	chooser.addChoosableFileFilter(new SVGFileFilter());
            }
        }
        
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The selected filter, not the file name, decides the format. The name is used as
            // typed and no extension is added, so "chart" saved under the PNG filter is written as
            // plain "chart".
            FileFilter ff = chooser.getFileFilter();
            try {
                ((ChoosableFileFilter)ff).save(file);
            }
            catch (IOException e) {
                // The localized exception text goes into the dialog title through the message
                // pattern, and e.getMessage() becomes the dialog body.
                String title = Messages.formatMessage(
                		"com.telvovio.chart.ErrorMessages",
                		"JFrameChart.SaveError", 
                		new Object[]{e.getLocalizedMessage()});
                JOptionPane.showMessageDialog(this, e.getMessage(), title,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void jMenuItemCopyActionPerformed(java.awt.event.ActionEvent evt) {
        // Copying is left entirely to Chart.copy.
        getChart().copy();
    }

    private void jMenuItemAboutActionPerformed(java.awt.event.ActionEvent evt) {
        // The About dialog is modal and gets a new, unshown JFrame as its owner rather than this
        // window.
        new About(new JFrame(), true).show();
    }

    private void jMenuItemPrintActionPerformed(java.awt.event.ActionEvent evt) {
        // The job gets a PageableFrame, so it prints exactly one page showing the current chart;
        // cancelling the dialog prints nothing.
        final PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPageable(new PageableFrame());
        if (printJob.printDialog() == false) {
            return;
        }

        (new Thread(new Runnable() {
            // print() runs on a new thread so the event dispatch thread stays responsive while the
            // job spools. A failure is reported from that thread in an error dialog parented to
            // this frame.
            public void run() {
                try {
                    printJob.print();
                }
                catch (PrinterException e) {
                    String title = Messages.formatMessage(
                    		"com.telvovio.chart.ErrorMessages",
                    		"JFrameChart.PrintError");
                    JOptionPane.showMessageDialog(JFrameChart.this,
                        e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
                }
            }
        })).start();
    }

    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Ends the whole JVM, not just this window, like closing the window through exitForm.
        System.exit(0);
    }

    /** Exit the Application */
    private void exitForm(java.awt.event.WindowEvent evt) {
        System.exit(0);
    }
    
    /**
     * Presents the chart as a single page in a default PageFormat. Any page number above 0 throws
     * IndexOutOfBoundsException, matching getNumberOfPages returning 1.
     */
    private class PageableFrame implements Pageable {
        public PageFormat getPageFormat(int pageNumber) {
            if (pageNumber > 0) {
                throw new IndexOutOfBoundsException();
            }
            return new PageFormat();
        }

        public int getNumberOfPages() {
            return 1;
        }
        
        public Printable getPrintable(int pageNumber) {
            if (pageNumber > 0) {
                throw new IndexOutOfBoundsException();
            }
            
            return panel.getChart();
        }
    }

    private class SVGFileFilter extends ChoosableFileFilter {
        public SVGFileFilter() {
            super(".svg", "JFrameChart.SaveAsSVG");
        }
        
        @Override
        public void save(File file) throws IOException {
            // Output is written as UTF-8 and the writer is closed in the finally block, even when
            // writeSVG throws. The IOException still reaches the Save As handler.
            OutputStreamWriter osw = 
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                ((Chart)getChart()).writeSVG(osw, true);
            }
            finally {
                osw.close();
            }
        }
    }

    private class PNGFileFilter extends ChoosableFileFilter {
        public PNGFileFilter() {
            super(".png", "JFrameChart.SaveAsPNG");
        }
        
        @Override
        public void save(File file) throws IOException {
        	// 400 by 400 is used only when the chart has no component. Otherwise the image takes
        	// the component's current on-screen size, so a panel resized to 640 by 480 saves a 640
        	// by 480 PNG.
        	int width = 400;
        	int height = 400;
            Component comp = getChart().getComponent();
            if (comp != null) {
                width = comp.getWidth();
                height = comp.getHeight();
            }
            OutputStream os = new FileOutputStream(file);
            try {
                ((Chart)getChart()).writePNG(os, width, height);
            }
            finally {
                // Closed in finally so the file handle is released even if writePNG fails.
                os.close();
            }
        }
    }
    
    /**
     * Base class for the Save As filters. It pairs a lowercase extension with a description looked
     * up by key in com.telvovio.chart.ErrorMessages. Subclasses write the chart in their own format.
     */
    private static abstract class ChoosableFileFilter extends FileFilter {
    	/**
    	 * Matched against the lowercased file name in accept, so it must be given in lowercase to
    	 * match anything.
    	 */
    	private String extension;
    	private String description;
    	
    	public ChoosableFileFilter(String extension, String descriptionMessageKey) {
    		this.extension = extension;
            // The description is looked up once, when the filter is built, and then returned
            // unchanged by getDescription.
            description = Messages.formatMessage(
            		"com.telvovio.chart.ErrorMessages",
                    descriptionMessageKey);
    	}
    	
        @Override
        public boolean accept(File f) {
            // Directories are always accepted so the user can browse into them in the chooser.
            if (f.isDirectory()) {
                return true;
            }

            String filename = f.getName();
            // For example, "Sales.PNG" lowercases to "sales.png", which ends with ".png" and is
            // listed under the PNG filter.
            return filename.toLowerCase().endsWith(extension); 
        }

        @Override
        public String getDescription() {
            return description;
        }
        
        /**
         * Subclasses write the chart to the given file. Any IOException goes back to the Save As
         * handler, which shows it in an error dialog.
         */
        abstract public void save(File file) throws IOException;
    }
}
