/*
 * Runs FriedmanTest.main on its built-in data with System.out captured, and checks the last three
 * printed lines.
 */
package myUtils.analysis.statisticalTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class FriedmanTestTest {

	/** The built-in 22x3 data; p = 0.003805 and method 0 beats method 2. */
	@Test
	void builtInData() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			FriedmanTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so either line ending works. Lines are taken from the end,
		// so earlier output does not matter.
		String[] lines = buf.toString().trim().split("\\R");
		assertEquals("Method 0 (2.409090909090909) is significant better than 2 (1.4545454545454546)",
				lines[lines.length - 1]);
		String p = lines[lines.length - 2];
		assertTrue(p.startsWith("They are significantly different"));
		// The p-value is the text after the last space, parsed and compared within 1e-6.
		assertEquals(0.003805, Double.parseDouble(p.substring(p.lastIndexOf(' ') + 1)), 1e-6);
		assertEquals("2.5, 2.5, 1.0, ", lines[lines.length - 3]);
	}
}
