package com.telvovio;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import unnamed.LicenseClient;
import unnamed.LicenseVendor;
import unnamed.KeyData;

/**
 * Message formatting and license checking.
 *
 **/
public class Messages
{
    private static final java.text.DateFormat dateFormat =
    	java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);

    private static final String vendorName = new String(new char[] { 
        'V', 'N', 'I'
    });
    
    private static final String[] productNames = new String[] { 
        new String(new char[] {
            'J', 'M', 'S', 'L'
        }),

        new String(new char[] {
            'J', 'M', 'S', 'L', 'C', 'H', 'A', 'R', 'T'
        })
    };
    
    private static final String versionString =
        Float.toString(6.0F);

    public static final String defaultLicensePath = "license.dat" + File.pathSeparator + "@localhost";

    /**
     * One flag per product name. Once set, that product is never checked out again in this VM.
     */
    private static final boolean[] productLicensed = new boolean[] { false, false };

    /**
     * Based on a bundle name, error key, and arguments, return 
     * formatted error message.
     * @param pkg the name of the bundle containing the messages
     * @param key the error message key
     * @param args the error message arguments
     * @return the formatted error message
     */
	public static String formatMessage(String pkg, String key, Object[] args) {
		// Map calendars to dates before formatting.
		ResourceBundle b = java.util.ResourceBundle.getBundle(pkg);
        if(args != null) {
            // Clone so the caller's array keeps its GregorianCalendar objects.
            args = args.clone();
            for(int i = 0; i < args.length; i++) {
                if(args[i] instanceof GregorianCalendar) {
                    // MessageFormat date patterns take a Date, not a Calendar.
                    args[i] = ((GregorianCalendar)args[i]).getTime();
                }
            }
        }
		// Throws MissingResourceException when the bundle or key is absent. IMSLFormatter relies
		// on this to try the next bundle.
		return java.text.MessageFormat.format(b.getString(key), args);
	}

	/**
	 * Based on a bundle name, error key, return formatted error
	 * message.
	 * @param pkg the name of the bundle containing the messages
	 * @param key the error message key
	 * @return the formatted error message
	 */
	public static String formatMessage(String pkg, String key) {
		return formatMessage(pkg, key, null);
	}

	/**
	 * Based on a bundle name, error key, and arguments, throw an
	 * IllegalArgumentException
	 * @param pkg the name of the bundle containing the messages
	 * @param key the error message key
	 * @param args the error message arguments
	 * @throws java.lang.IllegalArgumentException with formatted error message
	 */
	public static void throwIllegalArgumentException(String pkg, String key, Object[] args) {
		throw new IllegalArgumentException(formatMessage(pkg + ".ErrorMessages", key, args));
	}

	/**
	 * Based on a bundle name, error key, and arguments, throw an
	 * IllegalStateException
	 * @param pkg the name of the bundle containing the messages
	 * @param key the error message key
	 * @param args the error message arguments
	 * @throws java.lang.IllegalStateException with formatted error message
	 */
	public static void throwIllegalStateException(String pkg, String key, Object[] args) {
		throw new IllegalStateException(formatMessage(pkg + ".ErrorMessages", key, args));
	}

	/**
	 * Checks out a license for the given product unless it is already
	 * licensed.
	 * @param index the product index, or 0 for free features
	 *
	 * @return 1 if the the connection is made, 2 if free features are used
	 */
	public synchronized
	static int check(final int index) {
		
		// Index 0 needs no checkout and touches no shared state; the static initializers shown
		// call check(0).
		if (index == 0) return(2);
		// Index must be 1 or 2, the length of productNames; index 1 maps to element 0. Other
		// values throw ArrayIndexOutOfBoundsException.
		if (productLicensed[index - 1])
			return 1;
        
		final int flag = 1;
		final int finalIndex = index;
		LicenseVendor license_vendor =
		new LicenseVendor()
		{
			public String getVendorName() {
				return Messages.getVendorName2();
			}

			public PublicKey getPublicKey(int flag) {
                throw new
                    LicenseManagerException("no public key",
                                            LicenseManagerException.
                                            publicKeyCode,
                                            Messages.
                                            getProductNames()[finalIndex - 1]);
			}

			public KeyData getVendorCode() {
				// Vendor code values go here.
				return new KeyData(0, 0, 0,
								0, 0, 0);
			}
		};

		int type = 1;
		String path = System.getProperty("com.telvovio.license.path", defaultLicensePath);
		int rc2 = -1;
		boolean again = true;
		String message = null;
		while(again) {
			LicenseClient lc2 = new LicenseClient(license_vendor) {
				public String getUsername() {return System.getProperty("user.name");}
			};
			lc2.setMode(0);
			// Type is 1 on the first attempt and 2 after the user agrees to queue.
			rc2 = lc2.connect(type, productNames[index - 1], versionString, flag, path);
			message = lc2.getValueText();
			switch(rc2) {
				case -24:
				case -4:
					// Too many users: ask whether to wait in the queue.
					again = Messages.shouldQueue();
					if(again) {
						type = 2;
						rc2 = 0;
					}
					break;
				case 0:
					again = false;
					// A heartbeat thread is started only when the status level is positive.
					if(lc2.getStatusLevel() > 0) {
						(new Heartbeat(lc2)).start();
					}
					productLicensed[index - 1] = true;
					return 1;
				default:
					again = false;
			}
		}
		// Reached after a refused queue or any other nonzero code. rc2 becomes errorNumber, so -4
		// and -24 map to the maxusers text.
		throw new LicenseManagerException(message, rc2, productNames[index - 1]);
	}

    /**
     * Return true if we should queue, based on the
     * com.telvovio.license.queue property or on the user's answer.
     * @return true if we should queue
     */
    private static boolean shouldQueue()
    {
        // When this property is set it decides without asking; any value but "true" means no
        // queuing.
        String queue = System.getProperty("com.telvovio.license.queue");
        if(queue != null) {
            return "true".equals(queue);
        }
        String message = formatMessage("com.telvovio.ErrorMessages",
                                       "license.queue.message",
                                       null);
        if(System.getProperty("com.telvovio.license.popup",
                              "true").equals("true")) {
            try {
                // Result 0 is the first button, yes for option type 0. A dialog failure falls
                // through to the console prompt.
                return showConfirmDialog(null,
                    message,
                    formatMessage("com.telvovio.ErrorMessages",
                                  "license.queue.title",
                                  null),
                    0) ==
                    0;
            }
            catch (Exception e) {
                // ignore and continue on
            }
        }

        // Fall back to asking on the console for a 'y'.
        try {
            System.err.print(message + "(y/n) ");
            // Reads a single byte. Only a lowercase y means yes, and end of input (-1) means no.
            return System.in.read() == 'y';
        }
        catch (IOException e) {
            return false;
        }
    }

    private static int showConfirmDialog(Component parentComponent,
                                  Object message,
                                  String title,
                                  int optionType)
       throws ClassNotFoundException, NoSuchMethodException,
       IllegalAccessException, InvocationTargetException {
       // Swing is accessed by reflection so it need not be present.
       Class c = Class.forName("javax.swing.JOptionPane");
       java.lang.reflect.Method m = c.getMethod("showConfirmDialog",
                                       new Class[] { Component.class, Object.class,
                                                     String.class, int.class });
       return ((Integer)m.invoke(null, 
                     new Object[] { parentComponent, message, title,
                                  new Integer(optionType) })).intValue();
    }

    public static String getVendorName2()
    {
        return vendorName;
    }

    public static String[] getProductNames()
    {
        return productNames;
    }
    
	private static class Heartbeat extends Thread
	{
		private static final long intervalMillis = 60 * 1000;
		private LicenseClient session;

		public Heartbeat(LicenseClient session)
		{
			this.session = session;
			// As a daemon thread its endless loop does not keep the VM alive.
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run()
		{
			// Sleeps twice intervalMillis between calls: 2 × 60 000 ms, or two minutes.
			long sleepMillis = 2 * intervalMillis;
			while(true) {
				session.compute(null, 10);
				try {
					sleep(sleepMillis);
				}
				catch (InterruptedException e) {
					// ignore and keep sending heartbeats.
				}
			}
		}
	}
}
