/*
 * Checks the real and complex FFT of length 4 on the sequence 1, 2, 3, 4. Backward after forward
 * must return the input scaled by the length.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FourierTest {

    @Test
    void realFFT() {
        FFT fft = new FFT(4);
        double[] c = fft.forward(new double[]{1, 2, 3, 4});
        // The transform is 10, −2+2i, −2, −2−2i. The real output packs it as X0, Re X1, Im X1, X2.
        assertArrayEquals(new double[]{10, -2, 2, -2}, c, 1e-14);
        // Backward is not normalised, so each value comes back multiplied by 4.
        assertArrayEquals(new double[]{4, 8, 12, 16}, fft.backward(c), 1e-13);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> fft.forward(new double[]{1, 2, 3}));
        assertEquals("The length of seq is 3, but it must be 4.", e.getMessage());
    }

    @Test
    void complexFFT() throws Exception {
        ComplexFFT fft = new ComplexFFT(4);
        Complex[] x = {new Complex(1), new Complex(2), new Complex(3), new Complex(4)};
        Complex[] c = fft.forward(x);
        double[][] expect = {{10, 0}, {-2, 2}, {-2, 0}, {-2, -2}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expect[i][0], c[i].re, 1e-14);
            assertEquals(expect[i][1], c[i].im, 1e-14);
        }
        Complex[] back = fft.backward(c);
        for (int i = 0; i < 4; i++) {
            assertEquals(4 * x[i].re, back[i].re, 1e-13);
            assertEquals(0.0, back[i].im, 1e-13);
        }
    }
}
