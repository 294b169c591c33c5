package com.telvovio.chart;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Used to create a web-safe image.<br>
 * It reads an existing image, rounds off the pixel colors to the nearest
 * values in the web-safe color list, and spits them back out. This can be
 * used by any Java program that displays images on the web, and the images
 * will consequently be viewable on browsers with non-true color screens.
 */
public class WebSafeImageFilter extends ImageFilter {

    /**
     * Six levels per channel give 6 * 6 * 6 = 216 palette entries.
     */
    private final static byte[] safeB = { (byte) 0x00, (byte) 0x33,
	    (byte) 0x66, (byte) 0x99, (byte) 0xcC, (byte) 0xFF };
    private final static IndexColorModel safeColorModel;
    private static final Hashtable hashSafeRGB = new Hashtable(300);

    static {
	final int arrayLength = safeB.length * safeB.length * safeB.length;

	/**
	 * The number of bits used to represent an indexed color value. For
	 * the web safe palette it should be 8.
	 */
	final int bits = 8;
	// arrays holding the red, green and blue components of each
	// color in the web safe palette.
	byte[] r = new byte[arrayLength];
	byte[] g = new byte[arrayLength];
	byte[] b = new byte[arrayLength];

	int index = 0;

	for (int rIndex = 0; rIndex < safeB.length; rIndex++) {
	    for (int gIndex = 0; gIndex < safeB.length; gIndex++) {
		for (int bIndex = 0; bIndex < safeB.length; bIndex++) {
		    // web safe palette is composed of these values;
		    // try a permutation of all the 216 possibilities
		    r[index] = safeB[rIndex];
		    g[index] = safeB[gIndex];
		    b[index] = safeB[bIndex];

		    // pack the components into an RGB key
		    int key = (r[index] << 16) | (g[index] << 8) | b[index];

		    // Pre-seeds the lookup so exact palette colours resolve directly. The loop order makes
		    // the index r * 36 + g * 6 + b.
		    hashSafeRGB.put(new Integer(key), new Integer(index));

		    index++;
		}
	    }
	}

	safeColorModel = new IndexColorModel(bits, arrayLength, r, g, b);
    }

    /**
     * Tells the consumer once to hold RGB pixels; setPixels sends web-safe palette indexes, which
     * the consumer converts.
     */
    @Override
    public void setColorModel(ColorModel model) {
	consumer.setColorModel(ColorModel.getRGBdefault());
    }

    /**
     * Converts indexed pixels to the nearest entries of the web-safe palette.
     */
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model,
	    byte[] pixels, int off, int scansize) {
	// -1 never equals a pixel masked to 24 bits, so the first pixel is always looked up.
	int currentPixel = -1;
	int correctedPixel = 0;

	// Output is packed with a row stride of w, whatever the input scansize.
	int[] output = new int[w * h];
	int outPos = 0;

	for (int yPos = 0; yPos < h; yPos++) {
	    for (int xPos = 0; xPos < w; xPos++) {
		// get the ARGB color for the pixel from the color model
		int pixel = model.getRGB(0xff & pixels[yPos * scansize + xPos
			+ off]);

		// isolate the rgb portion of the current pixel (transparency
		// is ignored)
		pixel &= 0xffffff;

		// Runs of the same colour reuse the previous result without a lookup.
		if (pixel == currentPixel) {
		    output[outPos++] = correctedPixel;
		} else {
		    currentPixel = pixel;
		    correctedPixel = getNearestSafePixelIndex(currentPixel);
		    output[outPos++] = correctedPixel;
		}
	    }
	}

	// send the converted output to the consumer; rows are w pixels apart
	consumer.setPixels(x, y, w, h, safeColorModel, output, 0, w);
    }

    /**
     * Converts RGB or indexed pixels to the nearest entries of the web-safe palette.
     */
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model,
	    int[] pixels, int off, int scansize) {
	int currentPixel = -1;
	int correctedPixel = 0;

	int[] output = new int[w * h];
	int outPos = 0;

	for (int yPos = 0; yPos < h; yPos++) {
	    for (int xPos = 0; xPos < w; xPos++) {
		int pixel = model.getRGB(pixels[yPos * scansize + xPos + off]);

		// isolate the rgb portion of the current pixel (transparency
		// is ignored)
		pixel &= 0xffffff;

		if (pixel == currentPixel) {
		    output[outPos++] = correctedPixel;
		} else {
		    currentPixel = pixel;
		    correctedPixel = getNearestSafePixelIndex(currentPixel);
		    output[outPos++] = correctedPixel;
		}
	    }
	}

	// send the converted output to the consumer; rows are w pixels apart
	consumer.setPixels(x, y, w, h, safeColorModel, output, 0, w);
    }

    public static Color getSafePixel(Color c) {
	// The byte casts in the lookup drop the alpha from getRGB, so the result is opaque.
	int pix = getNearestSafePixelIndex(c.getRGB());

	// the palette index is r * 36 + g * 6 + b
	int r = safeB[pix / 36] & 0xff;
	// Index 200 splits into r = 5, g = 3 and b = 2.
	int g = safeB[pix / 6 % 6] & 0xff;
	int b = safeB[pix % 6] & 0xff;

	int rgb = (r << 16) | (g << 8) | b;

	return new Color(rgb);
    }

    private static int getNearestSafeByteIndex(byte n) {
	int closestSafeByteIndex = 0;
	int minDiff = Integer.MAX_VALUE;

	for (int i = 0; i < safeB.length; i++) {
	    int diff = Math.abs(safeB[i] - n);

	    // The strict < keeps the lower index on a tie.
	    if (diff < minDiff) {
		minDiff = diff;
		closestSafeByteIndex = i;

		if (diff == 0)
		    break;
	    }
	}

	return closestSafeByteIndex;
    }

    private static int getNearestSafePixelIndex(int rgb) {
	// Results are stored in the shared static table, which gains one entry per distinct input
	// value.
	Integer key = new Integer(rgb);

	Integer value = (Integer) hashSafeRGB.get(key);

	if (value != null) {
	    return value.intValue();
	}

	byte red = (byte) (rgb >> 16);
	byte green = (byte) (rgb >> 8);
	byte blue = (byte) rgb;

	int r = getNearestSafeByteIndex(red);
	int g = getNearestSafeByteIndex(green);
	int b = getNearestSafeByteIndex(blue);

	int index = r * 36 + g * 6 + b;

	hashSafeRGB.put(key, new Integer(index));

	return index;
    }
}
