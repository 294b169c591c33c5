package com.telvovio;

/**
 * Both methods always throw an Error carrying the label number, so any call that runs ends the
 * thread.
 */
public class Dummy
{
	/**
	 * go to statement
	 * @param labelNumber number of the target label
	 */
    public static void go_to(int labelNumber)
    {
        throw new Error("Untranslated Dummy.go_to(" + labelNumber + ")");
    }
	/**
	 * label statement
	 * @param labelNumber number of the label
	 */
    public static void label(int labelNumber)
    {
        throw new Error("Untranslated Dummy.label(" + labelNumber + ")");
    }
}
