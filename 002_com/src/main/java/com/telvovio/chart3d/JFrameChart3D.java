package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.chart.About;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * A JFrame with a chart.
 * @see Chart3D
 */
public class JFrameChart3D extends JFrame implements Serializable
{

  private static final int check = Messages.check(0);

  /**
   * Serial UID
   */
  private static final long serialVersionUID = 6897549848468215090L;

  /**
   * Set once when the class loads. It enables the Save As item and decides whether the PNG filter
   * is offered.
   */
  private static final boolean isPNGEnabled;

  static
  {
    boolean imageIO;
    try
    {
      // PNG export needs javax.imageio
      Class.forName("javax.imageio.ImageIO");
      imageIO = true;
    }
    catch(ClassNotFoundException e)
    {
      // With javax.imageio absent the flag stays false, and saving stays unavailable for the life
      // of the process.
      imageIO = false;
    }
    isPNGEnabled = imageIO;
  }

  /**
   * Creates an instance of <code>JFrameChart3D</code> with the default <code>Chart3D</code>.
   */
  public JFrameChart3D()
  {
    this(new Chart3D());
  }

  /**
   * Creates an instance of <code>JFrameChart3D</code>.
   * @param chart - the chart to display
   */
  public JFrameChart3D(Chart3D chart)
  {
    super();

    // This Swing setting is static and process-wide. Every popup created afterwards is
    // heavyweight, so menus are not drawn behind heavyweight components.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    // create canvas
    canvas = new Canvas3DChart(chart);
    // The initial canvas size is 500 by 500 pixels, set before initComponents() calls pack().
    canvas.setSize(new Dimension(500,500));

    // add canvas to the content pane
    getContentPane().add(canvas, BorderLayout.CENTER);

    // init menu
    initComponents();
    // This must follow initComponents(), because the menu item does not exist until then.
    jMenuItemPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK) );
    // set the icon image
    setIconImage(new ImageIcon(getClass().getResource("/com/telvovio/Jmsl16.gif")).getImage());

    // This also follows initComponents(). Without ImageIO the item stays disabled, so the Save As
    // handler always has a PNG filter to cast.
    jMenuItemSaveAs.setEnabled(isPNGEnabled);

    // The frame opens at a fixed screen position rather than being centred.
    setLocation(new Point(100, 100));
  }

  /**
   * Refresh the display.
   */
  public void render()
  {
    canvas.render();
  }

  /**
   * Returns the displayed chart.
   * @return the displayed chart
   */
  public Chart3D getChart3D()
  {
    return canvas.getChart3D();
  }

  /**
   * Returns the canvas the chart is drawn on.
   * @return the canvas
   */
  public Canvas3DChart getCanvas()
  {
    return canvas;
  }

  private Canvas3DChart canvas;

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents()
  {//GEN-BEGIN:initComponents
    // Items are built, given listeners and added to their menus in display order. pack() at the
    // end sizes the frame around the canvas and menu bar.
    jMenuBar = new JMenuBar();
    jMenuFile = new JMenu();
    jMenuItemPrint = new JMenuItem();
    jMenuItemSaveAs = new JMenuItem();
    jSeparator1 = new JSeparator();
    jMenuItemExit = new JMenuItem();
    jMenuEdit = new JMenu();
    jMenuItemCopy = new JMenuItem();
    jMenuHelp = new JMenu();
    jMenuItemAbout = new JMenuItem();

    setTitle("JMSL");
    // Closing the window ends the whole JVM, not just this frame.
    addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent evt)
        {
          exitForm(evt);
        }
      }
                     );

    jMenuFile.setMnemonic('F');
    jMenuFile.setText("File");
    jMenuItemPrint.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Print16.gif")));
    jMenuItemPrint.setMnemonic('P');
    jMenuItemPrint.setText("Print...");
    jMenuItemPrint.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          jMenuItemPrintActionPerformed(evt);
        }
      }
                                    );

    jMenuFile.add(jMenuItemPrint);

    jMenuItemSaveAs.setText("Save As...");
    jMenuItemSaveAs.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/SaveAs16.gif")));
    jMenuItemSaveAs.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          jMenuItemSaveAsActionPerformed(evt);
        }
      }
                                     );

    jMenuFile.add(jMenuItemSaveAs);

    jMenuFile.add(jSeparator1);

    jMenuItemExit.setMnemonic('x');
    jMenuItemExit.setText("Exit");
    jMenuItemExit.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Blank16.gif")));
    jMenuItemExit.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          jMenuItemExitActionPerformed(evt);
        }
      }
                                   );

    jMenuFile.add(jMenuItemExit);

    jMenuBar.add(jMenuFile);

    jMenuEdit.setMnemonic('E');
    jMenuEdit.setText("Edit");
    jMenuItemCopy.setMnemonic('C');
    jMenuItemCopy.setText("Copy");
    jMenuItemCopy.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Copy16.gif")));
    jMenuItemCopy.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          jMenuItemCopyActionPerformed(evt);
        }
      }
                                   );

    jMenuEdit.add(jMenuItemCopy);

    jMenuBar.add(jMenuEdit);

    jMenuHelp.setMnemonic('H');
    jMenuHelp.setText("Help");
    jMenuItemAbout.setMnemonic('A');
    jMenuItemAbout.setText("About");
    jMenuItemAbout.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Help16.gif")));
    jMenuItemAbout.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          jMenuItemAboutActionPerformed(evt);
        }
      }
                                    );

    jMenuHelp.add(jMenuItemAbout);

    jMenuBar.add(jMenuHelp);

    setJMenuBar(jMenuBar);

    pack();
  }//GEN-END:initComponents

  /**
   * The chooser is created on the first Save As and then reused, so it keeps its directory between
   * saves.
   */
  private JFileChooser chooser;
  private void jMenuItemSaveAsActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_jMenuItemSaveAsActionPerformed
    if(chooser == null)
    {
      chooser = new JFileChooser();
      // With the all-files filter removed, getFileFilter() can only return a ChoosableFileFilter,
      // so the cast below holds.
      chooser.setAcceptAllFileFilterUsed(false);

      // add file filters for each registered extension
      if(isPNGEnabled)
      {
        chooser.addChoosableFileFilter(new PNGFileFilter());
      }
    }

    int returnVal = chooser.showSaveDialog(this);
    // Cancel, or a dialog error, returns without writing anything.
    if(returnVal != JFileChooser.APPROVE_OPTION)
    {
      return;
    }

    // obtain the File and FileFilter objects
    File file = chooser.getSelectedFile();
    FileFilter fileFilter = chooser.getFileFilter();

    // The selected filter sets the format. The file is written under the exact name typed, and no
    // extension is appended.
    try
    {
      ((ChoosableFileFilter)fileFilter).save(file);
    }
    catch(IOException ioex)
    {
      String message = Messages.formatMessage(
        "com.telvovio.chart.ErrorMessages",
        "JFrameChart.SaveError",
        new Object[]{ioex.getLocalizedMessage()});
      // The formatted message is the dialog title and the exception text is the body.
      JOptionPane.showMessageDialog(
        this,
        ioex.getMessage(), message,
        JOptionPane.ERROR_MESSAGE);
    }
  }//GEN-LAST:event_jMenuItemSaveAsActionPerformed

  /**
   * Copies a snapshot of the canvas as it is now. No owner is registered, so nothing is told when
   * the clipboard is replaced.
   */
  private void jMenuItemCopyActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_jMenuItemCopyActionPerformed
    // get image data
    BufferedImage image = canvas.readRaster();

    // copy image
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    ClipboardImage clipboardImage = new ClipboardImage(image);
    clipboard.setContents(clipboardImage, null);
  }//GEN-LAST:event_jMenuItemCopyActionPerformed

  private void jMenuItemAboutActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_jMenuItemAboutActionPerformed
    // The About dialog is modal and owned by a new, hidden JFrame. show() blocks until it is
    // closed.
    About aAbout = new About(new JFrame(), true);
    aAbout.show();
  }//GEN-LAST:event_jMenuItemAboutActionPerformed

  private void jMenuItemPrintActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_jMenuItemPrintActionPerformed
    final PrinterJob printJob = PrinterJob.getPrinterJob();
    // The pageable always reports exactly one page, so the dialog cannot select more.
    PageableFrame pageableFrame = new PageableFrame();
    printJob.setPageable(pageableFrame);

    // get user input
    if(!printJob.printDialog())
    {
      // If the print dialog is cancelled, nothing is printed.
      return;
    }

    // print using separate thread
    new Thread(new Runnable()
      {
        // Printing runs on its own thread so the menu returns at once. A failure is reported from
        // that thread.
        public void run()
        {
          try
          {
            printJob.print();
          }
          catch(PrinterException pex)
          {
            String message = Messages.formatMessage(
              "com.telvovio.chart.ErrorMessages",
              "JFrameChart.PrintError");
            JOptionPane.showMessageDialog(
              JFrameChart3D.this,
              pex.getMessage(), message,
              JOptionPane.ERROR_MESSAGE);
          }
        }
      }).start();
  }//GEN-LAST:event_jMenuItemPrintActionPerformed

  private void jMenuItemExitActionPerformed(ActionEvent evt)
  {//GEN-FIRST:event_jMenuItemExitActionPerformed
    // Ends the JVM with status 0, which also closes any other windows in the process.
    System.exit(0);
  }//GEN-LAST:event_jMenuItemExitActionPerformed

  /** Exit the Application */
  private void exitForm(WindowEvent evt)
  {//GEN-FIRST:event_exitForm
    // Same as Exit: any window close terminates the application.
    System.exit(0);
  }//GEN-LAST:event_exitForm

  /**
   * The chart canvas image made pageable.
   */
  private class PageableFrame implements Pageable, Printable
  {
    /**
     * Returns the page format used to render the specified page.
     * @param pageIndex - the zero based index of the page whose page
     * format/orientation is requested. Not used since all pages
     * look the same.
     * @return the size and orientation of the specified page
     * @see Pageable#getPageFormat
     */
    public PageFormat getPageFormat(int pageIndex)
    {
      // Only page 0 exists, and higher indices throw. Every page uses a fresh default PageFormat.
      if(pageIndex > 0)
      {
        throw new IndexOutOfBoundsException();
      }

      PageFormat pageFormat = new PageFormat();
      return pageFormat;
    }

    /**
     * Return the number of pages.
     * @return 1
     * @see Pageable#getNumberOfPages
     */
    public int getNumberOfPages()
    {
      // The chart always fits on one page.
      return 1;
    }

    /**
     * Return the corresponding <code>Printable</code> to the page.
     * @param pageIndex - the index of the requested page
     * @return this
     * @see Pageable#getPrintable
     */
    public Printable getPrintable(int pageIndex)
    {
      if(pageIndex > 0)
      {
        throw new IndexOutOfBoundsException();
      }
      // This object serves as both the Pageable and the Printable.
      return this;
    }

    /**
     * Renders the specified page into the specified graphics context.
     * @param g
     * @param format
     * @param pageIndex
     * @return int
     * @throws PrinterException
     */
    public int print(Graphics g, PageFormat format, int pageIndex)
      throws PrinterException
    {
      // end printing if the page number is more than available pages
      if(pageIndex >= 1)
      {
        // Index 1 and above ends the job after the single page.
        return Printable.NO_SUCH_PAGE;
      }

      // read the image
      BufferedImage image = canvas.readRaster();

      // get page dimension
      int xStart = (int)format.getImageableX();
      // Moving the origin to the imageable area keeps the chart inside the printer margins.
      int yStart = (int)format.getImageableY();
      ((Graphics)g).translate(xStart, yStart);

      double pageWidth = format.getImageableWidth();
      double pageHeight = format.getImageableHeight();

      Dimension pageSize = new Dimension((int)pageWidth, (int)pageHeight);

      // scale the image to fit the page and center it
      double imageWidthRatio = pageWidth / (double)image.getWidth();
      double imageHeightRatio = pageHeight / (double)image.getHeight();
      // The smaller ratio keeps the aspect and fits both sides. Example: area 468x648, image
      // 500x500. The ratios are 0.936 and 1.296, so ratio is 0.936.
      double ratio = Math.min(imageWidthRatio, imageHeightRatio);

      double xTranslate = 0.0;
      double yTranslate = 0.0;
      // Centres along the axis with room to spare, by half the leftover space. With the example
      // above, yTranslate = 0.5*(1.296-0.936)*500 = 90. The shift is applied before scaling, so it
      // is in page units.
      if(imageWidthRatio > ratio)
      {
        xTranslate = 0.5 * (imageWidthRatio - ratio) * image.getWidth();
      }
      else
      {
        yTranslate = 0.5 * (imageHeightRatio - ratio) * image.getHeight();
      }
      ((Graphics2D)g).translate(xTranslate, yTranslate);

      double factor = 10.0;
      ((Graphics2D)g).scale(ratio, ratio);

      Dimension imageSize = new Dimension((int)(factor * // paper width
                                                 pageWidth),
                                          (int)(factor * // paper height
                                                 pageHeight));
      // Drawn at the origin, the image lands centred and scaled by ratio because of the transforms
      // above.
      g.drawImage(image, 0, 0, null);

      return Printable.PAGE_EXISTS;
    }
  }

  /**
   * This filter is only constructed when isPNGEnabled is true.
   */
  private class PNGFileFilter extends ChoosableFileFilter
  {
    public PNGFileFilter()
    {
      super(".png", "JFrameChart.SaveAsPNG");
    }

    public void save(File file) throws IOException
    {
      // An existing file is overwritten without a prompt. The image written is the canvas as it is
      // at save time.
      FileOutputStream output = new FileOutputStream(file);
      try
      {
        ImageIO.write(canvas.readRaster(), "PNG", output);
      }
      finally
      {
        output.close();
      }
    }
  }

  /**
   * Pairs a file extension with a save action. The description is looked up once, at construction.
   */
  private static abstract class ChoosableFileFilter extends FileFilter
  {
    public ChoosableFileFilter(String extension, String descriptionCode)
    {
      this.extension = extension;
      description = Messages.formatMessage(
        "com.telvovio.chart.ErrorMessages",
        descriptionCode);
    }

    public boolean accept(File f)
    {
      // Directories are always shown, so the user can navigate into them.
      if(f.isDirectory())
      {
        return true;
      }
      // Matching is case-insensitive on the name, so the extension must be lowercase and include
      // its dot.
      return f.getName().toLowerCase().endsWith(extension);
    }

    public String getDescription()
    {
      return description;
    }

    public abstract void save(File note) throws IOException;

    private String extension;
    private String description;
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JMenuBar jMenuBar;
  private JMenu jMenuFile;
  private JMenuItem jMenuItemPrint;
  private JMenuItem jMenuItemSaveAs;
  private JSeparator jSeparator1;
  private JMenuItem jMenuItemExit;
  private JMenu jMenuEdit;
  private JMenuItem jMenuItemCopy;
  private JMenu jMenuHelp;
  private JMenuItem jMenuItemAbout;
  // End of variables declaration//GEN-END:variables

}
