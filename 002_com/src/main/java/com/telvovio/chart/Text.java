package com.telvovio.chart;

import com.telvovio.Messages;

import java.io.Serializable;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
* Text draws multi-line strings of text anchored at the reference point
* (x, y).
*/
public class Text implements Serializable {
	private static final long serialVersionUID = -392949487622511516L;
	private static final int check = Messages.check(0);

	private String string;
    private int alignment;
    private boolean haveAlignment;
    private int defaultAlignment;
    private double offset;
    private boolean haveOffset;
    private double defaultOffset;
    private int nLines;
    
    /**
     * Construct a label with a String and no explicit alignment.
     * @param  text the String of the Text object.
     */
    public Text(String text) {
        setString(text);
        // Only this constructor resets offset explicitly. The others leave it at the field
        // defaults of 0 and unset.
        alignment = 0;
        haveAlignment = false;
        offset = 0.0;
        haveOffset = false;
    }

    /**
     * Construct a multi-line label with a String and an explicit alignment.
     * @param  text the String of the Text object.
     * @param alignment the horizontal and vertical alignment.
     */
    public Text(String text, int alignment) {
        setString(text);
        this.alignment = alignment;
        haveAlignment = true;
    }

    /**
     * Construct a multi-line label with a formatted String.
     * @param  format the Format of the text.
     * @param  value the parameter of the text.
     */
    public Text(Format format, double value) {
        this(applyFormat(format, value));
    }
    
    private static String applyFormat(Format format, double value) {
        // NumberFormat formats the double directly. MessageFormat needs an argument array to fill
        // {0}. Any other Format receives a boxed Double.
        if (format instanceof NumberFormat) {
            return ((NumberFormat) format).format(value);
        } else if (format instanceof MessageFormat) {
            Object[] objArray = new Object[1];
            objArray[0] = new Double(value);
            return format.format(objArray);
        } else {
            return format.format(new Double(value));
        }
    }
    
    /**
     * Set the string for this Text.
     * @param  string the String.
     */
    public void setString(String string) {
        this.string = string;
        // StringTokenizer skips empty tokens, so "a\n\nb" counts 2 lines and "" counts 0. A null
        // string throws NullPointerException here.
        StringTokenizer st = new StringTokenizer(string, "\n");
        nLines = st.countTokens();
    }
    
    /**
     * Get the string for this Text.
     */
    public String getString(){
    	return string;
    }

    /**
     * Get the horizontal and vertical alignment: the explicit alignment if
     * one was set, otherwise the default alignment.
     * See the {@link Text#setAlignment setAlignment} method.
     * @return the alignment value.
     */
    public int getAlignment(){
    	// An explicit alignment always wins. Defaults, such as the quadrant alignment PieSlice
    	// sets on each paint, apply only until setAlignment is called.
    	return (haveAlignment) ? alignment : defaultAlignment;
    }
    
    /**
     * Set the horizontal and vertical alignment with respect to the (x, y)
     * location.
     * @param alignment horizontal and vertical alignment as a bitwise OR
     * of alignment values.
     */
    public void setAlignment(int alignment){
    	this.alignment = alignment;
    	haveAlignment = true;
    }
    
    public void setDefaultAlignment(int defaultAlignment){
    	this.defaultAlignment = defaultAlignment;
    }

    public void setDefaultOffset(double defaultOffset){
    	this.defaultOffset = defaultOffset;
    }
    
    public void setOffset(double amount){
    	offset = amount;
    	haveOffset = true;
    }
    
    public double getOffset(){
    	// The same rule holds for the offset: setOffset overrides any default from then on.
    	return (haveOffset) ? offset : defaultOffset;
    }
}
