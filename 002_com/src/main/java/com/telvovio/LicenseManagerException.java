package com.telvovio;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

/**
 * LicenseManagerException is thrown if there is a problem with the
 * user's IMSL license.
 *
 **/
public class LicenseManagerException extends IMSLRuntimeException
{
    private static final long serialVersionUID = 3246909741949332433L;

    /**
     * Value of errorNumber for heartbeat errors.
     */
    public static final int heartbeatCode = 1001;

    /**
     * Value of errorNumber to indicate the license manager didn't
     * have a public key.
     */
    public static final int publicKeyCode = 1002;

    private String feature;
    private int errorNumber;
    private String localizedText;
    private String licensePath;

    /**
     * The constructor may display a dialog offering to continue or
     * to exit the program.
     */
    public LicenseManagerException(String message, int errorNumber, String feature) {
        super(message);

        this.errorNumber = errorNumber;
        this.feature = feature;

        // Kept so getLocalizedMessage can name the searched path. The default is
        // Messages.defaultLicensePath: license.dat and @localhost joined by the path separator.
        licensePath = System.getProperty("com.telvovio.license.path",
                                   		 Messages.defaultLicensePath);
        // A dialog appears only when java.awt.headless is not "true" and com.telvovio.license.popup is
        // absent or "true".
        boolean headless = "true".equals(System.getProperty("java.awt.headless",
        									"false"));
        boolean dialog = "true".equals(System.getProperty("com.telvovio.license.popup",
        									"true"));

        // Show a dialog only outside headless environments and when popups are enabled.
        if (! headless && dialog) {
            String title =
                Messages.formatMessage("com.telvovio.ErrorMessages",
                                       	"license.title", null);
            Messages.formatMessage("com.telvovio.ErrorMessages",
                                        "license.message",
                                        new Object[] { new Integer(errorNumber) });
            // Any failure, including a missing bundle key or Swing absent from the class path, is
            // swallowed. Construction therefore still completes and the exception can be thrown.
            try {
                ResourceBundle b =
                    java.util.ResourceBundle.getBundle("com.telvovio.ErrorMessages");
                String cont = b.getString("license.dialog.continue");
                String exit = b.getString("license.dialog.exit");
                String[] options = new String[] { cont, exit };
                // Option 0 is continue, option 1 is exit and the default. Closing the dialog also
                // returns a value other than 0, so anything except continue ends the VM with
                // errorNumber as the exit status.
                int result = showOptionDialog(null,
                                    getLocalizedMessage(),
                                    title,
                                    0,
                                    0,
                                    options,
                                    options[1]);
                if(result != 0)
                	System.exit(errorNumber);
            }
            catch (Exception e) { /* ignore */ }
        }
    }
    
    private static int showOptionDialog(Component parentComponent,
                                 Object message,
                                 String title,
                                 int optionType,
                                 int messageType,
                                 Object[] options,
                                 Object initialValue)
      throws ClassNotFoundException, NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
      // Swing is accessed by reflection so it need not be present.
      Class c = Class.forName("javax.swing.JOptionPane");
      // This is the class of Object[], the parameter type of the options argument.
      Class c2 = (new Object[0]).getClass();
      Class c3 = Class.forName("javax.swing.Icon");
      // The parameter list must match JOptionPane.showOptionDialog exactly, or getMethod throws
      // NoSuchMethodException.
      java.lang.reflect.Method m = c.getMethod("showOptionDialog",
                                      new Class[] { Component.class, Object.class, String.class, 
                                                    int.class, int.class, c3, c2, Object.class });
      
      // The Icon argument is passed as null.
      return ((Integer)m.invoke(null, 
                    new Object[] { parentComponent, message, title,
                                 new Integer(optionType), new Integer(messageType), null,
                                 options, initialValue })).intValue();
         
    }

    /**
     * Returns the feature associated with this exception.
     *
     * @return The feature associated with this exception, or null
     * if no feature was given.
     */
    public String getFeature() {
        return feature;
    }

    /**
     * Returns the error number associated with this exception.
     *
     * @return the error number associated with this exception.
     */
    public int getErrorNumber() {
        return errorNumber;
    }

    /**
     * Returns the name of the license file on which the search was
     * conducted.
     *
     * @return the name of the license file searched.
     */
    public String getLicensePath() {
        return licensePath;
    }

    /**
     * Returns the localized detailed message for this exception.
     *
     * @return the localized detail message.
     */
    public String getLocalizedMessage() {
        String detailMessage = null;

        // Codes 1001 and 1002 are heartbeatCode and publicKeyCode. The negative codes are the
        // values Messages.check gets from connect. Unlisted codes fall back to the raw message.
        switch (errorNumber) {
        case 1002:
            detailMessage = formatLicense("publickey");
            break;
        case 1001:
            detailMessage = formatLicense("heartbeat");
            break;
        case -1:
            if(licensePath != null) {
                detailMessage = formatLicense("noconffile", licensePath);
            }
            else {
                detailMessage = formatLicense("noconffile.notset");
            }
            break;
        case -3:
        case -15:
            detailMessage = formatLicense("noserver");
            break;
        case -4:
        case -24:
            detailMessage = formatLicense("maxusers", feature);
            break;
        case -8:
            detailMessage = formatLicense("badcode");
            break;
        case -9:
            detailMessage = formatLicense("notthishost", feature);
            break;
        case -30:
            detailMessage = formatLicense("noreadlic");
            break;
        case -5:
            detailMessage = formatLicense("longgone",
                    new Object[] { feature, licensePath });
            break;
        case -10:
            detailMessage = formatLicense("longgone", feature);
            break;
        case -21:
            detailMessage = formatLicense("oldver");
            break;
        default:
            detailMessage = getMessage();
            break;
        }

        // The detail is wrapped by license.message, which receives detail, code, feature and path
        // as arguments 0 to 3.
        return formatLicense("message", new Object[] {
            detailMessage,
            new Integer(errorNumber),
            feature,
            licensePath });
    }

    private final String formatLicense(String key) {
        // The cast selects the array overload, so args is null rather than a one-element array
        // holding null.
        return formatLicense(key, (Object[])null);
    }

    private final String formatLicense(String key, Object arg) {
        return formatLicense(key, new Object[] { arg });
    }

    private final String formatLicense(String key, Object[] args) {
        return Messages.formatMessage("com.telvovio.ErrorMessages", "license." + key, args);
    }
}
