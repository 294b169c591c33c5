/*
 * Computes the unscaled forward and backward discrete Fourier transforms of complex sequences
 * whose length n is fixed when the object is built. The constructor splits n into stage factors
 * (4, 3, 2, 5, then odd primes) and fills wa with the per-stage twiddle factors; forward and
 * backward only read fac and wa afterwards. Each transform copies the Complex input into an
 * interleaved real/imaginary double array, then runs one pass per factor, moving data back and
 * forth between two buffers. A radix-3, 4, 5 or general routine does each pass, except radix 2,
 * which is done inline. The flag value tracks which buffer holds the current data, and facPt walks
 * through wa stage by stage. Forward passes multiply by the conjugate of each stored twiddle, and
 * backward passes by the stored value itself.
 */
package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

// This class is used to compute the discrete Fourier transform or its
// inverse for a complex sequence.
// <p>
// Let N represent the length of the complex sequence {x<sub>k</sub>} for
// k = 0, 1, ..., N-1 and let &#969; = e<sup>-2&#960;i/N</sup>. The discrete
// Fourier transform of the sequence {x<sub>k</sub>} is another complex
// sequence {y<sub>j</sub>} for j = 0, 1, ... ,N-1, whose element
// y<sub>j</sub> is given by
// <center>
// y<sub>j</sub>=<font face="Symbol">S</font><sub>k=0</sub><sup>N-1</sup>x<sub>k</sub>&#969;<sup>jk</sup>
// </center>
// <p>
// The backward transform uses &#969;<sup>-jk</sup> in place of
// &#969;<sup>jk</sup> and is not scaled by 1/N.
public class ComplexFFT implements Serializable, Cloneable {
  // Private fields
  private static final long serialVersionUID = 6698415881930115764L;
  private static final int check = Messages.check(0);
  /**
   * Twiddle table of 2n doubles as interleaved (cos, sin) pairs of positive angles. Each stage
   * owns lb*(p-1) consecutive doubles, directly after the previous stage's share, and the table's
   * length is how the transforms recover n.
   */
  private double[] wa;
  /**
   * Stage factors in the order the passes apply them; their product is n, for example {2, 3, 4}
   * for n = 24. Empty when n is 1.
   */
  private int[] fac;

  private final static double tpi = 2.0*Math.PI;

  // Constructor
  /**
   * <code>ComplexFFT</code> is the class used to compute
   * the discrete Fourier transform or its inverse for a complex sequence.
   *
   * @param n Length of the input sequence.
   *
   */
  public ComplexFFT (int n) {
    // Current trial divisor. After the four preset divisors are used up, it continues from 5 in
    // steps of 2.
    int ntry = 0;
    // A non-positive length is handed to Messages with the NotPositive key before any array is
    // sized.
    if (n <= 0) {
      Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive",
          new Object[] {"n", new Integer(n)});
    }

    // Two doubles per point; no separate field stores n.
    wa = new double[2*n];
    // A length-1 DFT is the identity, so there are no factors, and the zero-filled wa only records
    // the length.
    if (n == 1) {
      fac = new int[0];
      return;
    }

    int nl = n;
    int nf = 0;
    int niloop = 0;
    // Order matters: trying 4 before 2 leaves at most one factor 2. Every later odd candidate that
    // divides is prime, because its smaller prime factors were already divided out; for example 9
    // never divides, since all 3s went first.
    int[] facTry = new int[] {3, 4, 2, 5};
    // Scratch array for the factors; only its first nf entries are kept after factoring.
    fac = new int[15];

    // Factorize n: first by 3, 4, 2 and 5, then by 7, 9, 11, ...
    factorize:
    for (;;) {
      niloop++;
      // niloop counts the divisors tried so far. Once the preset list is exhausted, ntry steps
      // from the last preset, 5, to 7, 9, 11 and so on.
      if (niloop > facTry.length) {
        ntry += 2;
      } else {
        ntry = facTry[niloop - 1];
      }
      // Divides out the current divisor for as long as it goes evenly. A remainder jumps to the
      // next divisor, and nl reaching 1 ends factoring.
      do {
        int nq = nl/ntry;
        if (nl - ntry*nq != 0) {
          continue factorize;
        }
        nf++;
        fac[nf-1] = ntry;
        nl = nq;
        // Keeping 2 first makes the radix-2 pass run with l2 equal to 1, which the inline radix-2
        // code in forward and backward depends on. Trace for n = 24: dividing by 3 gives {3}, by 4
        // gives {3,4}, by 2 gives {3,4,2}, and the shift makes it {2,3,4}.
        if (ntry == 2 && nf != 1) {	// move the factor 2 to the front
          for (int i = nf-1; i >= 1; i--)
            fac[i] = fac[i-1];
          fac[0] = 2;
        }
      } while (nl != 1);
      break;
    }
    // Trims fac to exactly nf entries, so fac.length is the number of passes.
    int[] facTemp = new int[nf];
    System.arraycopy(fac,0,facTemp,0,nf);
    fac = facTemp;

    // Twiddle factors for each stage
    double angle = tpi/n;
    // i is the 1-based position just past the next pair to write, and ip is the product of the
    // factors of earlier stages (1 for the first stage).
    int i = 2;
    int ip = 1;
    for (int nj = 1; nj <= nf; nj++) {
      ntry = fac[nj-1];
      int is = 0;
      // nu is the product of the factors through this stage. mp = n/nu is the sub-sequence length,
      // which the transforms see as lb/2, and limit makes the inner loop run exactly mp times.
      int nu = ip*ntry;
      int mp = n/nu;
      int limit = mp + mp + 2;
      // One block per j = 1..p-1. Pair m of block j holds e^{+i·2π·m·j·ip/n}, the value that
      // multiplies element m of output row j in this stage.
      for (int j = 1; j <= ntry-1; j++) {
        int ii = i;
        // Slot 0 of each block is 1 + 0i. The next block begins at the current i, so it overwrites
        // the extra pair (m = mp) that the loop below writes past the end of this block.
        wa[i-2] = 1.0;
        wa[i-1] = 0.0;
        is += ip;
        double fi = 0.0;
        double argld = is*angle;
        // Writes m = 1..mp at angle m·is·2π/n. Example for n = 12, first stage p = 3: ip = 1 and
        // mp = 4, so block j = 1 gets 0, π/6, 2π/6, 3π/6 in wa[0..7], and 4π/6 spills into
        // wa[8..9].
        for (int ld = 4; ld <= limit; ld += 2) {
          i = i + 2;
          fi = fi + 1.0;
          double arg = fi*argld;
          wa[i-2] = Math.cos(arg);
          wa[i-1] = Math.sin(arg);
        }
        // The spilled pair has angle mp·j·ip·2π/n = 2πj/p, a p-th root of unity, which the general
        // prime routines read from slot 0. The 1 + 0i it replaces is never needed there, because
        // those routines copy element 0 of each row without multiplying it.
        if (ntry > 5) {	// general factors keep the last twiddle in the first slot
          wa[ii-2] = wa[i-2];
          wa[ii-1] = wa[i-1];
        }
      }
      // The next stage's ip includes this factor.
      ip = nu;
    }
  }	// ComplexFFT( constructor )

  // forward method
  /**
   * Computes the discrete Fourier transform of a complex sequence.
   * @param seq Complex input sequence of length <code>n</code>.
   * @return The discrete Fourier transform of the input sequence.
   */
  public Complex[] forward(Complex[] seq)
    throws CloneNotSupportedException {
    int pt1, l1, lb, i, j;
    int l2, l3, l4, l5;
    int facPt;
    int fi;
    boolean value;

    // Both transforms only read fac and wa and allocate their own work buffers for each call.
    int[] pl = this.fac;
    double[] wa = this.wa;
    // n comes from the twiddle table's length of 2n doubles.
    int n = wa.length/2;
    int nf = pl.length;

    // The input must have the constructor's length; a mismatch is handed to Messages with the
    // FFT.Length key.
    if (seq.length != n) {
      Messages.throwIllegalArgumentException("com.telvovio.math", "FFT.Length",
          new Object[] {"seq", new Integer(seq.length), new Integer(n)});
    }
    // For n = 1 the DFT is the identity; clone gives a new array holding the same Complex
    // references.
    if (n == 1) {
      return seq.clone();
    }

    // Point b occupies x[2b] and x[2b+1], the interleaved layout that every pass indexes.
    double[] x = new double[2*n];
    for (int b = 0; b < n; b++) {
      x[b<<1] = seq[b].real();
      x[(b<<1)+1] = seq[b].imag();
    }

    // Second buffer: each pass reads one of x and y and writes the other.
    double[] y = new double[2*n];
    l2 = 1;
    facPt = 1;	// 1-based offset of the current stage's twiddles in wa
    value = true;	// true while the current data is in x

    // Before each pass, the data form l2 groups, each made of p sub-sequences of lb doubles.
    for (fi = 1; fi <= nf; fi++) {
      // l3 is the product of the factors through this pass, and l4 = n/l3 is the number of points
      // per sub-sequence. For n = 12 with {3, 4}, the first pass has l2 = 1, l4 = 4, lb = 8, and
      // the second has l2 = 3, l4 = 1, lb = 2.
      l3 = pl[fi-1]*l2;
      l4 = n/l3;
      lb = l4 + l4;	// number of doubles in a sub-sequence
      // l5 = lb*l2 is the number of doubles in one of the p rows the general routine combines.
      l5 = lb*l2;

      // Radix 4 reads three twiddle blocks starting at facPt, facPt+lb and facPt+2lb. The routines
      // take 0-based offsets, hence each -1.
      if (pl[fi-1] == 4) {
        pt1 = facPt + lb;
        l1 = pt1 + lb;
        if (value)
          forwardFactor4(lb, l2, x, y, facPt-1, pt1-1, l1-1);
        else
          forwardFactor4(lb, l2, y, x, facPt-1, pt1-1, l1-1);
        value = !value;
      } else if (pl[fi-1] == 2) {	// do factor 2 now
        // Factor 2 always sits first in fac, so this pass has l2 = 1 and needs no loop over
        // groups: the first lb doubles are paired with the next lb.
        if (value)	// if value is true
          if (l4 <= 2) {
            // Reached only for n = 2, because n = 4 factors as {4}. It is a plain butterfly, out0
            // = x0 + x1 and out1 = x0 - x1, with no twiddle.
            y[0] = x[0]+x[lb];
            y[lb] = x[0]-x[lb];
            y[1] = x[1]+x[(lb << 1)-1];
            y[(lb << 1)-1] = x[1]-x[(lb << 1)-1];
          } else
            for (j=2; j <= lb; j += 2) {
              // The sum goes to the top half. The difference is multiplied by c - i·s into the
              // bottom half, where wa[facPt+j-3] is the 0-based cosine for point (j-2)/2.
              y[j-2] = x[j-2]+x[lb+j-2];
              double y1 = x[j-2]-x[lb+j-2];
              y[j-1] = x[j-1]+x[lb+j-1];
              double y2 = x[j-1]-x[lb+j-1];
              y[lb+j-1] = (wa[facPt + j - 3]*y2
                  - wa[facPt + j - 2]*y1);
              y[lb+j-2] = (wa[facPt + j - 3]*y1
                  + wa[facPt + j - 2]*y2);
            }
        else	// if value is false
          if (lb <= 2) {
            // The same butterfly when the current data sit in y, writing back into x.
            x[0] = y[0]+y[lb];
            x[lb] = y[0]-y[lb];
            x[1] = y[1]+y[(lb << 1)-1];
            x[(lb << 1)-1] = y[1]-y[(lb << 1)-1];
          } else
            for (j=2; j <= lb; j += 2) {
              x[j-2] = y[j-2]+y[lb+j-2];
              double x1 = y[j-2]-y[lb+j-2];
              x[j-1] = y[j-1]+y[lb+j-1];
              double x2 = y[j-1]-y[lb+j-1];
              x[lb+j-1] = (wa[facPt + j - 3]*x2
                  - wa[facPt + j - 2]*x1);
              x[lb+j-2] = (wa[facPt + j - 3]*x1
                  + wa[facPt + j - 2]*x2);
            }
        // Radix 2, 3, 4 and 5 passes always write the other buffer, so the flag always flips.
        value = !value;
      } else if (pl[fi-1] == 3) {
        // Radix 3 uses two twiddle blocks, one for each of output rows 1 and 2.
        pt1 = facPt + lb;
        if (value)
          forwardFactor3(lb, l2, x, y, facPt-1, pt1-1);
        else
          forwardFactor3(lb, l2, y, x, facPt-1, pt1-1);
        value = !value;
      } else if (pl[fi-1] == 5) {
        // Radix 5 uses four consecutive twiddle blocks, one for each of output rows 1 to 4.
        if (value) {
          forwardFactor5(lb, l2, x, y, facPt-1,
              facPt+lb-1, facPt+2*lb-1, facPt+3*lb-1);
        } else {
          forwardFactor5(lb, l2, y, x, facPt-1,
              facPt+lb-1, facPt+2*lb-1, facPt+3*lb-1);
        }
        value = !value;
      } else {
        // The general routine gets the current buffer for its three input views and the other
        // buffer for its two work views.
        if (value)
          forwardFactorAny(lb, pl[fi-1], l2, l5, x, x, x, y, y, facPt-1);
        else
          forwardFactorAny(lb, pl[fi-1], l2, l5, y, y, y, x, x, facPt-1);
        // When lb > 2, the final twiddle step writes the result back into the input buffer, so the
        // data stay put and the flag keeps its value.
        if (lb == 2) value = !value;
      }
      l2 = l3;
      // Skips this stage's p-1 twiddle blocks; for n = 12, the first pass (p = 3, lb = 8) moves
      // facPt from 1 to 17.
      facPt += lb*(pl[fi-1] - 1);
    }
    // Takes the buffer that holds the last pass's output.
    if (!value) x = y;

    // Each output point becomes a new Complex; no 1/n scaling is applied.
    Complex[] cx = new Complex[n];
    for (i = 0; i < n; i++)
      cx[i] = new Complex(x[i<<1], x[(i<<1)+1]);
    return cx;
  }	// forward method

  /**
   * Radix-3 pass of forward. cc holds l2 groups of three sub-sequences of lb doubles each; ch
   * holds the three output rows one after another, each l2*lb doubles, so group k of row r starts
   * at r*l2*lb + (k-1)*lb. twd1 and twd2 are 0-based offsets of the twiddle blocks for rows 1 and
   * 2.
   */
  private void forwardFactor3(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2) {
    double[] wa = this.wa;
    // t12 and t14 are the real and imaginary parts of e^{-2πi/3}.
    double t12 = -0.5;
    double t14 = -Math.sqrt(3.0)/2.0;

    // Example input (0, 1, 0): out0 = 1, out1 = (-0.5, -0.866) and out2 = (-0.5, +0.866), the
    // powers of e^{-2πi/3}.
    if (lb == 2) {	// k = 1, so no wa's
      for (int k = 1; k <= l2; k++) {
        double ch11 = cc[(k-1)*3*lb+lb]+cc[(k-1)*3*lb+2*lb];
        double ch1 = cc[(k-1)*3*lb]+t12*ch11;
        ch[(k-1)*lb] = cc[(k-1)*3*lb]+ch11;
        ch11 = cc[(k-1)*3*lb+lb+1]+cc[(k-1)*3*lb+2*lb+1];
        double ch2 = cc[(k-1)*3*lb+1]+t12*ch11;
        ch[(k-1)*lb+1] = cc[(k-1)*3*lb+1]+ch11;
        // Sine-weighted differences of inputs 1 and 2. They are added or subtracted with real and
        // imaginary parts swapped, which applies the ±i factor.
        double cs1 = t14*(cc[(k-1)*3*lb+lb]-cc[(k-1)*3*lb+2*lb]);
        double cs2 = t14*(cc[(k-1)*3*lb+lb+1]-cc[(k-1)*3*lb+2*lb+1]);
        ch[l2*lb+(k-1)*lb] = ch1-cs2;
        ch[2*l2*lb+(k-1)*lb] = ch1+cs2;
        ch[l2*lb+(k-1)*lb+1] = ch2+cs1;
        ch[2*l2*lb+(k-1)*lb+1] = ch2-cs1;
      }
    }
    else {
      // Both branches do identical arithmetic. Only the loop order differs, putting the longer of
      // the point count and the group count l2 innermost.
      if ((lb-1)/2 > l2) {
        for (int k=1; k <= l2; k++) {
          for (int i=2; i <= lb; i += 2) {
            double ch11 = cc[(k-1)*3*lb+lb+(i-2)]+cc[(k-1)*3*lb+2*lb+(i-2)];
            double ch1 = cc[(k-1)*3*lb+(i-2)]+t12*ch11;
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*3*lb+(i-2)]+ch11;
            ch11 = cc[(k-1)*3*lb+lb+(i-1)]+cc[(k-1)*3*lb+2*lb+(i-1)];
            double ch2 = cc[(k-1)*3*lb+(i-1)]+t12*ch11;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*3*lb+(i-1)]+ch11;
            double cs1 = t14*(cc[(k-1)*3*lb+lb+(i-2)]-cc[(k-1)*3*lb+2*lb+(i-2)]);
            double cs2 = t14*(cc[(k-1)*3*lb+lb+(i-1)]-cc[(k-1)*3*lb+2*lb+(i-1)]);
            // dr2 and dr3 are the real and imaginary parts of output row 1 before twiddling; di2
            // and di3 are those of row 2.
            double dr2 = ch1-cs2;
            double di2 = ch1+cs2;
            double dr3 = ch2+cs1;
            double di3 = ch2-cs1;
            // Multiplies by c - i·s: real = c·dr2 + s·dr3, imaginary = c·dr3 - s·dr2.
            ch[l2*lb+(k-1)*lb+(i-1)] = wa[twd1+i-2]*dr3-wa[twd1+i-1]*dr2;
            ch[l2*lb+(k-1)*lb+(i-2)] = wa[twd1+i-2]*dr2+wa[twd1+i-1]*dr3;
            ch[2*l2*lb+(k-1)*lb+(i-1)] = wa[twd2+i-2]*di3-wa[twd2+i-1]*di2;
            ch[2*l2*lb+(k-1)*lb+(i-2)] = wa[twd2+i-2]*di2+wa[twd2+i-1]*di3;
          }
        }
      }
      else {
        // Same arithmetic, with the group loop innermost.
        for (int i=2; i <= lb; i += 2) {
          for (int k=1; k <= l2; k++) {
            double ch11 = cc[(k-1)*3*lb+lb+(i-2)]+cc[(k-1)*3*lb+2*lb+(i-2)];
            double ch1 = cc[(k-1)*3*lb+(i-2)]+t12*ch11;
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*3*lb+(i-2)]+ch11;
            ch11 = cc[(k-1)*3*lb+lb+(i-1)]+cc[(k-1)*3*lb+2*lb+(i-1)];
            double ch2 = cc[(k-1)*3*lb+(i-1)]+t12*ch11;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*3*lb+(i-1)]+ch11;
            double cs1 = t14*(cc[(k-1)*3*lb+lb+(i-2)]-cc[(k-1)*3*lb+2*lb+(i-2)]);
            double cs2 = t14*(cc[(k-1)*3*lb+lb+(i-1)]-cc[(k-1)*3*lb+2*lb+(i-1)]);
            double dr2 = ch1-cs2;
            double di2 = ch1+cs2;
            double dr3 = ch2+cs1;
            double di3 = ch2-cs1;
            ch[l2*lb+(k-1)*lb+(i-1)] = wa[twd1+i-2]*dr3-wa[twd1+i-1]*dr2;
            ch[l2*lb+(k-1)*lb+(i-2)] = wa[twd1+i-2]*dr2+wa[twd1+i-1]*dr3;
            ch[2*l2*lb+(k-1)*lb+(i-1)] = wa[twd2+i-2]*di3-wa[twd2+i-1]*di2;
            ch[2*l2*lb+(k-1)*lb+(i-2)] = wa[twd2+i-2]*di2+wa[twd2+i-1]*di3;
          }
        }
      }
    }
  } // forwardFactor3 method

  /**
   * Radix-4 pass of forward, using the same cc/ch layout as forwardFactor3 with four inputs per
   * group and twiddle blocks for output rows 1 to 3.
   */
  private void forwardFactor4(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2, int twd3) {
    double[] wa = this.wa;
    // Trace input (0, 1, 0, 0): tr1 = 0, ti1 = 0, ti3 = 0 and ti1a = -1, so row 1 gets (0, -1) =
    // -i, row 2 gets -1 and row 3 gets i, the powers of e^{-2πi/4}.
    if (lb == 2) {
      for (int k = 1; k <= l2; k++) {
        double ti1 = cc[(k-1<<2)*lb+1]-cc[(k-1<<2)*lb+2*lb+1];
        double ti2 = cc[(k-1<<2)*lb+1]+cc[(k-1<<2)*lb+2*lb+1];
        double ti3 = cc[(k-1<<2)*lb+lb+1]-cc[(k-1<<2)*lb+3*lb+1];
        double ti4 = cc[(k-1<<2)*lb+lb+1]+cc[(k-1<<2)*lb+3*lb+1];
        double tr1 = cc[(k-1<<2)*lb]-cc[(k-1<<2)*lb+2*lb];
        double tr2 = cc[(k-1<<2)*lb]+cc[(k-1<<2)*lb+2*lb];
        double ti1a = cc[(k-1<<2)*lb+3*lb]-cc[(k-1<<2)*lb+lb];
        double tr4 = cc[(k-1<<2)*lb+lb]+cc[(k-1<<2)*lb+3*lb];
        ch[(k-1)*lb] = tr2+tr4;
        ch[2*l2*lb+(k-1)*lb] = tr2-tr4;
        ch[(k-1)*lb+1] = ti2+ti4;
        ch[2*l2*lb+(k-1)*lb+1] = ti2-ti4;
        ch[l2*lb+(k-1)*lb] = tr1+ti3;
        ch[3*l2*lb+(k-1)*lb] = tr1-ti3;
        ch[l2*lb+(k-1)*lb+1] = ti1+ti1a;
        ch[3*l2*lb+(k-1)*lb+1] = ti1-ti1a;
      }
    } else if ((lb-1)/2 > l2) {
      for (int k=1; k <= l2; k++) {
        for (int i=2; i <= lb; i += 2) {
          // In this branch ti3 is the sum and ti4 the difference of the imaginary parts of inputs
          // 1 and 3, so that cr2 and ci2 form row 1 = (x0-x2) - i(x1-x3).
          double ti1 = cc[(k-1<<2)*lb+i-1]-cc[(k-1<<2)*lb+2*lb+i-1];
          double ti2 = cc[(k-1<<2)*lb+i-1]+cc[(k-1<<2)*lb+2*lb+i-1];
          double ti3 = cc[(k-1<<2)*lb+lb+i-1]+cc[(k-1<<2)*lb+3*lb+i-1];
          double ti4 = cc[(k-1<<2)*lb+lb+i-1]-cc[(k-1<<2)*lb+3*lb+i-1];
          double tr1 = cc[(k-1<<2)*lb+i-2]-cc[(k-1<<2)*lb+2*lb+i-2];
          double tr2 = cc[(k-1<<2)*lb+i-2]+cc[(k-1<<2)*lb+2*lb+i-2];
          double ti1a = cc[(k-1<<2)*lb+3*lb+i-2]-cc[(k-1<<2)*lb+lb+i-2];
          double tr4 = cc[(k-1<<2)*lb+3*lb+i-2]+cc[(k-1<<2)*lb+lb+i-2];
          ch[(k-1)*lb+i-2] = tr2+tr4;
          double cr3 = tr2-tr4;
          ch[(k-1)*lb+i-1] = ti2+ti3;
          double ci3 = ti2-ti3;
          double cr2 = tr1+ti4;
          double cr4 = tr1-ti4;
          double ci2 = ti1+ti1a;
          double ci4 = ti1-ti1a;
          // Conjugate twiddle multiply for rows 1, 2 and 3 using blocks twd1, twd2 and twd3.
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*cr2+wa[twd1+i-1]*ci2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*ci2-wa[twd1+i-1]*cr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*cr3+wa[twd2+i-1]*ci3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*ci3-wa[twd2+i-1]*cr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*cr4+wa[twd3+i-1]*ci4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*ci4-wa[twd3+i-1]*cr4;
        }
      }
    } else {
      // Same arithmetic, with the group loop innermost.
      for (int i=2; i <= lb; i += 2) {
        for (int k=1; k <= l2; k++) {
          double ti1 = cc[(k-1<<2)*lb+i-1]-cc[(k-1<<2)*lb+2*lb+i-1];
          double ti2 = cc[(k-1<<2)*lb+i-1]+cc[(k-1<<2)*lb+2*lb+i-1];
          double ti3 = cc[(k-1<<2)*lb+lb+i-1]+cc[(k-1<<2)*lb+3*lb+i-1];
          double ti4 = cc[(k-1<<2)*lb+lb+i-1]-cc[(k-1<<2)*lb+3*lb+i-1];
          double tr1 = cc[(k-1<<2)*lb+i-2]-cc[(k-1<<2)*lb+2*lb+i-2];
          double tr2 = cc[(k-1<<2)*lb+i-2]+cc[(k-1<<2)*lb+2*lb+i-2];
          double ti1a = cc[(k-1<<2)*lb+3*lb+i-2]-cc[(k-1<<2)*lb+lb+i-2];
          double tr4 = cc[(k-1<<2)*lb+3*lb+i-2]+cc[(k-1<<2)*lb+lb+i-2];
          ch[(k-1)*lb+i-2] = tr2+tr4;
          double cr3 = tr2-tr4;
          ch[(k-1)*lb+i-1] = ti2+ti3;
          double ci3 = ti2-ti3;
          double cr2 = tr1+ti4;
          double cr4 = tr1-ti4;
          double ci2 = ti1+ti1a;
          double ci4 = ti1-ti1a;
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*cr2+wa[twd1+i-1]*ci2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*ci2-wa[twd1+i-1]*cr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*cr3+wa[twd2+i-1]*ci3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*ci3-wa[twd2+i-1]*cr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*cr4+wa[twd3+i-1]*ci4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*ci4-wa[twd3+i-1]*cr4;
        }
      }
    }
  }	// forwardFactor4 method

  /**
   * Radix-5 pass of forward, using the same layouts, with four twiddle blocks for output rows 1 to
   * 4.
   */
  private void forwardFactor5(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2, int twd3, int twd4) {
    double[] wa = this.wa;
    // tr11 and tr12 weight the symmetric sums, and ti11 and ti12 the antisymmetric differences.
    // backwardFactor5 uses the same values with ti11 and ti12 negated.
    double tr11 = 0.30901699437494745;
    double ti11 = -0.9510565162951535;
    double tr12 = -0.8090169943749475;
    double ti12 = -0.5877852522924731;

    if (lb == 2) {
      for (int k = 1; k <= l2; k++) {
        // Inputs 1 and 4 are paired, and so are inputs 2 and 3. tr2, tr3, ti2 and ti3 are sums,
        // while tr5, tr4, ti5 and ti4 are differences, which halves the multiplications.
        double ti5 = cc[(k-1)*5*lb+lb+1]-cc[(k-1)*5*lb+4*lb+1];
        double ti2 = cc[(k-1)*5*lb+lb+1]+cc[(k-1)*5*lb+4*lb+1];
        double ti4 = cc[(k-1)*5*lb+2*lb+1]-cc[(k-1)*5*lb+3*lb+1];
        double ti3 = cc[(k-1)*5*lb+2*lb+1]+cc[(k-1)*5*lb+3*lb+1];
        double tr5 = cc[(k-1)*5*lb+lb]-cc[(k-1)*5*lb+4*lb];
        double tr2 = cc[(k-1)*5*lb+lb]+cc[(k-1)*5*lb+4*lb];
        double tr4 = cc[(k-1)*5*lb+2*lb]-cc[(k-1)*5*lb+3*lb];
        double tr3 = cc[(k-1)*5*lb+2*lb]+cc[(k-1)*5*lb+3*lb];
        ch[(k-1)*lb] = cc[(k-1)*5*lb]+tr2+tr3;
        ch[(k-1)*lb+1] = cc[(k-1)*5*lb+1]+ti2+ti3;
        // Cosine-weighted parts: cr2/ci2 are shared by rows 1 and 4, and cr3/ci3 by rows 2 and 3.
        double cr2 = cc[(k-1)*5*lb]+tr11*tr2+tr12*tr3;
        double ci2 = cc[(k-1)*5*lb+1]+tr11*ti2+tr12*ti3;
        double cr3 = cc[(k-1)*5*lb]+tr12*tr2+tr11*tr3;
        double ci3 = cc[(k-1)*5*lb+1]+tr12*ti2+tr11*ti3;
        // Sine-weighted parts. Each is added to one row of its pair and subtracted from the other,
        // with real and imaginary parts swapped.
        double cr5 = ti11*tr5+ti12*tr4;
        double ci5 = ti11*ti5+ti12*ti4;
        double cr4 = ti12*tr5-ti11*tr4;
        double ci4 = ti12*ti5-ti11*ti4;
        ch[l2*lb+(k-1)*lb] = cr2-ci5;
        ch[4*l2*lb+(k-1)*lb] = cr2+ci5;
        ch[l2*lb+(k-1)*lb+1] = ci2+cr5;
        ch[2*l2*lb+(k-1)*lb+1] = ci3+cr4;
        ch[2*l2*lb+(k-1)*lb] = cr3-ci4;
        ch[3*l2*lb+(k-1)*lb] = cr3+ci4;
        ch[3*l2*lb+(k-1)*lb+1] = ci3-cr4;
        ch[4*l2*lb+(k-1)*lb+1] = ci2-cr5;
      }
    } else if ((lb-1)/2 > l2) {
      for (int k=1; k <= l2; k++) {
        for (int i=2; i <= lb; i += 2) {
          double ti5 = cc[(k-1)*5*lb+lb+(i-1)]-cc[(k-1)*5*lb+4*lb+(i-1)];
          double ti2 = cc[(k-1)*5*lb+lb+(i-1)]+cc[(k-1)*5*lb+4*lb+(i-1)];
          double ti4 = cc[(k-1)*5*lb+2*lb+(i-1)]-cc[(k-1)*5*lb+3*lb+(i-1)];
          double ti3 = cc[(k-1)*5*lb+2*lb+(i-1)]+cc[(k-1)*5*lb+3*lb+(i-1)];
          double tr5 = cc[(k-1)*5*lb+lb+(i-2)]-cc[(k-1)*5*lb+4*lb+(i-2)];
          double tr2 = cc[(k-1)*5*lb+lb+(i-2)]+cc[(k-1)*5*lb+4*lb+(i-2)];
          double tr4 = cc[(k-1)*5*lb+2*lb+(i-2)]-cc[(k-1)*5*lb+3*lb+(i-2)];
          double tr3 = cc[(k-1)*5*lb+2*lb+(i-2)]+cc[(k-1)*5*lb+3*lb+(i-2)];
          ch[(k-1)*lb+(i-2)] = cc[(k-1)*5*lb+(i-2)]+tr2+tr3;
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*5*lb+(i-1)]+ti2+ti3;
          double cr2 = cc[(k-1)*5*lb+(i-2)]+tr11*tr2+tr12*tr3;
          double ci2 = cc[(k-1)*5*lb+(i-1)]+tr11*ti2+tr12*ti3;
          double cr3 = cc[(k-1)*5*lb+(i-2)]+tr12*tr2+tr11*tr3;
          double ci3 = cc[(k-1)*5*lb+(i-1)]+tr12*ti2+tr11*ti3;
          double cr5 = ti11*tr5+ti12*tr4;
          double ci5 = ti11*ti5+ti12*ti4;
          double cr4 = ti12*tr5-ti11*tr4;
          double ci4 = ti12*ti5-ti11*ti4;
          // Pre-twiddle rows: dr2/di2 is output row 1, dr3/di3 row 2, dr4/di4 row 3 and dr5/di5
          // row 4.
          double dr3 = cr3-ci4;
          double dr4 = cr3+ci4;
          double di3 = ci3+cr4;
          double di4 = ci3-cr4;
          double dr5 = cr2+ci5;
          double dr2 = cr2-ci5;
          double di5 = ci2-cr5;
          double di2 = ci2+cr5;
          // Conjugate twiddle multiply, one block per output row.
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*dr2+wa[twd1+i-1]*di2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*di2-wa[twd1+i-1]*dr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*dr3+wa[twd2+i-1]*di3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*di3-wa[twd2+i-1]*dr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*dr4+wa[twd3+i-1]*di4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*di4-wa[twd3+i-1]*dr4;
          ch[4*l2*lb+(k-1)*lb+i-2] = wa[twd4+i-2]*dr5+wa[twd4+i-1]*di5;
          ch[4*l2*lb+(k-1)*lb+i-1] = wa[twd4+i-2]*di5-wa[twd4+i-1]*dr5;
        }
      }
    } else {
      // Same arithmetic, with the group loop innermost.
      for (int i=2; i <= lb; i += 2) {
        for (int k=1; k <= l2; k++) {
          double ti5 = cc[(k-1)*5*lb+lb+(i-1)]-cc[(k-1)*5*lb+4*lb+(i-1)];
          double ti2 = cc[(k-1)*5*lb+lb+(i-1)]+cc[(k-1)*5*lb+4*lb+(i-1)];
          double ti4 = cc[(k-1)*5*lb+2*lb+(i-1)]-cc[(k-1)*5*lb+3*lb+(i-1)];
          double ti3 = cc[(k-1)*5*lb+2*lb+(i-1)]+cc[(k-1)*5*lb+3*lb+(i-1)];
          double tr5 = cc[(k-1)*5*lb+lb+(i-2)]-cc[(k-1)*5*lb+4*lb+(i-2)];
          double tr2 = cc[(k-1)*5*lb+lb+(i-2)]+cc[(k-1)*5*lb+4*lb+(i-2)];
          double tr4 = cc[(k-1)*5*lb+2*lb+(i-2)]-cc[(k-1)*5*lb+3*lb+(i-2)];
          double tr3 = cc[(k-1)*5*lb+2*lb+(i-2)]+cc[(k-1)*5*lb+3*lb+(i-2)];
          ch[(k-1)*lb+(i-2)] = cc[(k-1)*5*lb+(i-2)]+tr2+tr3;
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*5*lb+(i-1)]+ti2+ti3;
          double cr2 = cc[(k-1)*5*lb+(i-2)]+tr11*tr2+tr12*tr3;
          double ci2 = cc[(k-1)*5*lb+(i-1)]+tr11*ti2+tr12*ti3;
          double cr3 = cc[(k-1)*5*lb+(i-2)]+tr12*tr2+tr11*tr3;
          double ci3 = cc[(k-1)*5*lb+(i-1)]+tr12*ti2+tr11*ti3;
          double cr5 = ti11*tr5+ti12*tr4;
          double ci5 = ti11*ti5+ti12*ti4;
          double cr4 = ti12*tr5-ti11*tr4;
          double ci4 = ti12*ti5-ti11*ti4;
          double dr3 = cr3-ci4;
          double dr4 = cr3+ci4;
          double di3 = ci3+cr4;
          double di4 = ci3-cr4;
          double dr5 = cr2+ci5;
          double dr2 = cr2-ci5;
          double di5 = ci2-cr5;
          double di2 = ci2+cr5;
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*dr2+wa[twd1+i-1]*di2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*di2-wa[twd1+i-1]*dr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*dr3+wa[twd2+i-1]*di3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*di3-wa[twd2+i-1]*dr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*dr4+wa[twd3+i-1]*di4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*di4-wa[twd3+i-1]*dr4;
          ch[4*l2*lb+(k-1)*lb+i-2] = wa[twd4+i-2]*dr5+wa[twd4+i-1]*di5;
          ch[4*l2*lb+(k-1)*lb+i-1] = wa[twd4+i-2]*di5-wa[twd4+i-1]*dr5;
        }
      }
    }
  }	// forwardFactor5 method

  /**
   * General prime pass of forward, with p = lds. cc, c1 and c2 view the current buffer; ch and ch2
   * view the other, and ch2/c2 index whole rows of l = lb*ld doubles. The pass forms mirror-pair
   * sums and differences, then a length-p DFT using the roots from each block's slot 0, then, when
   * lb > 2, twiddles the rows back into cc.
   */
  private void forwardFactorAny(int lb, int lds, int ld, int l,
      double[] cc, double[] c1, double[] c2, double[] ch, double[] ch2,
      int twd) {
    double[] wa = this.wa;
    // In the l == 2 case, rows are processed in chunks of at most maxCos, with each row's wa
    // position held in maxCosArr.
    int maxCos = 511;	// twiddle indices are handled in blocks of this size
    int[] maxCosArr = new int[maxCos + 1];
    // sk is the number of points per sub-sequence. lbb = p+2 gives the mirror row jc = p+2-j, and
    // nr = (p+1)/2 counts row 0 plus the (p-1)/2 pairs. Subtracting kl = p*lb from a wa position
    // moves back p blocks.
    int sk = lb/2;
    int lbb = lds+2;
    int nr = (lds+1)/2;
    int kl = lds*lb;

    // sums and differences of the symmetric inputs
    if (lb > ld) {
      // Inputs j and p+2-j (1-based) are mirrors. Their sum goes to row j and their difference to
      // row jc; for p = 7 the pairs are (2,7), (3,6) and (4,5).
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int k = 1; k <= ld; k++) {
          for (int i = 1; i <= lb; i++) {
            // cc is read by group, at (k-1)*p*lb + (j-1)*lb; ch is written by row, at (j-1)*ld*lb
            // + (k-1)*lb.
            ch[(j-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] + cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
            ch[(jc-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] - cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
          }
        }
      }
      // Input 0 of each group passes through into row 0 unchanged.
      for (int k = 1; k <= ld; k++) {
        for (int i = 1; i <= lb; i++) {
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(i-1)];
        }
      }
    }
    else {
      // Same as above with the group loop innermost; the choice depends only on lb versus ld.
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int i = 1; i <= lb; i++) {
          for (int k = 1; k <= ld; k++) {
            ch[(j-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] + cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
            ch[(jc-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] - cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
          }
        }
      }
      for (int i = 1; i <= lb; i++) {
        for (int k = 1; k <= ld; k++) {
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(i-1)];
        }
      }
    }

    // With y = 2 - lb, twd + y + lb*j - 2 is slot 0 of block j, which holds e^{2πij/p}.
    int y = 2 - lb;
    // l == 2 means lb = 2 and ld = 1, so n = p and this is the only pass.
    if (l > 2) {
      for (int j = 1; j <= nr-1; j++) {
        for (int ik = 1; ik <= l; ik++) {
          // Row j starts as row 0 plus cos(2πj/p) times the first pair sum (row 1). Row p-j starts
          // as minus sin(2πj/p) times the first pair difference (row p-1), the minus giving the
          // forward direction.
          c2[j*l+ik-1] = ch2[ik-1] + wa[twd+y+lb*j-2]*ch2[l+ik-1];
          c2[(lbb-j-2)*l+ik-1] = -wa[twd+y+lb*j-1]*ch2[(lds-1)*l+(ik-1)];
        }
        // arg begins at block j and each step adds j blocks, so step n1 reads the root for
        // exponent j·(n1+1).
        int arg = y+lb*j;
        for (int n1 = 1; n1 <= nr-2; n1++) {
          arg += lb*j;
          // Moving back p blocks reduces the exponent modulo p; one subtraction suffices because
          // each step adds at most (p-1)/2 blocks.
          if (arg > kl) {
            arg -= kl;
          }
          // war weights the pair sums and the negated wai the pair differences.
          double wai = -wa[twd+arg-1];
          double war = wa[twd+arg-2];
          for (int ik = 1; ik <= l; ik++) {
            c2[j*l+ik-1] += war*ch2[(n1+1)*l+(ik-1)];
            c2[(lbb-j-2)*l+ik-1] += wai*ch2[(lbb-n1-3)*l+(ik-1)];
          }
        }
      }
      // Row 0 becomes the DC output, input 0 plus every pair sum. This must run after the loop
      // above has read the original row 0.
      for (int j = 2; j <= nr; j++) {
        for (int ik = 1; ik <= l; ik++) {
          ch2[ik-1] += ch2[(j-1)*l+(ik-1)];
        }
      }
      // With C the contents of row j and S those of row jc, row j becomes C + i·S and row jc
      // becomes C - i·S; S already carries the sine's sign.
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int ik = 2; ik <= l; ik += 2) {
          ch2[(j-1)*l+(ik-2)] = c2[(j-1)*l+(ik-2)]-c2[(jc-1)*l+(ik-1)];
          ch2[(jc-1)*l+(ik-2)] = c2[(j-1)*l+(ik-2)]+c2[(jc-1)*l+(ik-1)];
          ch2[(j-1)*l+(ik-1)] = c2[(j-1)*l+(ik-1)]+c2[(jc-1)*l+(ik-2)];
          ch2[(jc-1)*l+(ik-1)] = c2[(j-1)*l+(ik-1)]-c2[(jc-1)*l+(ik-2)];
        }
      }
    }
    else {
      // Same DFT for n = p, where each row is a single complex number. Rows j = start+m are
      // handled in chunks, and their exponents advance exactly as arg does above.
      for (int start = 0; start <= nr-2; start += maxCos) {
        int count = Math.min(nr-1-start, maxCos);
        for (int m = 1; m <= count; m++) {
          c2[(start+m)*l] = ch2[0] + wa[twd+y+(start+m)*lb-2]*ch2[l];
          c2[(lbb-start-m-2)*l] = -wa[twd+y+(start+m)*lb-1]*ch2[(lds-1)*l];
          c2[(start+m)*l+1] = ch2[1] + wa[twd+y+(start+m)*lb-2]*ch2[l+1];
          c2[(lbb-start-m-2)*l+1] = -wa[twd+y+(start+m)*lb-1]*ch2[(lds-1)*l+1];
          // Row j = start+m begins at block j.
          maxCosArr[m-1] = y + lb*(m+start);
        }
        for (int n1 = 1; n1 <= nr-2; n1++) {
          for (int m = 1; m <= count; m++) {
            // Adds j blocks each step and wraps modulo p, as above.
            maxCosArr[m-1] += lb*(m+start);
            if (maxCosArr[m-1] > kl) {
              maxCosArr[m-1] -= kl;
            }
            double war = wa[twd+maxCosArr[m-1]-2];
            double wai = -wa[twd+maxCosArr[m-1]-1];
            c2[(start+m)*l] += war*ch2[(n1+1)*l];
            // Row lbb-(n1-1)-4 is p-1-n1, the difference row that matches sum row n1+1.
            c2[(lbb-start-m-2)*l] += wai*ch2[(lbb-(n1-1)-4)*l];
            c2[(start+m)*l+1] += war*ch2[(n1+1)*l+1];
            c2[(lbb-start-m-2)*l+1] += wai*ch2[(lbb-(n1-1)-4)*l+1];
          }
        }
      }
      // DC output, computed after the loops that read the original row 0.
      double sumr = 0.0;
      double sumi = 0.0;
      for (int j = 1; j <= nr; j++) {
        sumr += ch2[(j-1)*l];
        sumi += ch2[(j-1)*l+1];
      }
      ch2[0] = sumr;
      ch2[1] = sumi;
      // The same C ± i·S split as in the l > 2 branch.
      for (int j = 1; j <= nr-1; j++) {
        ch2[j*l] = c2[j*l]-c2[(lbb-j-2)*l+1];
        ch2[(lbb-j-2)*l] = c2[j*l]+c2[(lbb-j-2)*l+1];
        ch2[j*l+1] = c2[j*l+1]+c2[(lbb-j-2)*l];
        ch2[(lbb-j-2)*l+1] = c2[j*l+1]-c2[(lbb-j-2)*l];
      }
    }
    // With one point per sub-sequence no stage twiddles apply, and the result stays in ch, the
    // other buffer; this is why forward flips its flag only when lb is 2.
    if (lb == 2) {
      return;
    }

    // apply the twiddle factors
    for (int ik = 1; ik <= l; ik++) {
      // Output row 0 takes no twiddle and is copied whole into the input buffer.
      c2[ik-1] = ch2[ik-1];
    }
    for (int j = 2; j <= lds; j++) {
      for (int k = 1; k <= ld; k++) {
        // Element 0 of each row would be multiplied by 1 + 0i, so it is copied instead; this is
        // what lets the constructor reuse that slot for the root.
        c1[(j-1)*ld*lb+(k-1)*lb] = ch[(j-1)*ld*lb+(k-1)*lb];
        c1[(j-1)*ld*lb+(k-1)*lb+1] = ch[(j-1)*ld*lb+(k-1)*lb+1];
      }
    }
    // Both branches multiply element m of output row j (1-based) by the conjugate of wa[twd +
    // (j-2)·lb + 2m], real = c·re + s·im; only the loop nesting differs. Example with lb = 6 and j
    // = 3: elements 1 and 2 use wa[twd+8] and wa[twd+10].
    if (sk < ld) {
      int idij = 0;
      for (int j = 2; j <= lds; j++) {
        idij += 2;
        for (int i = 0; i <= (lb-2)/2-1; i++) {
          for (int k = 1; k <= ld; k++) {
            c1[(j-1)*ld*lb+(k-1)*lb+((i<<1)+2)] = wa[twd+idij+(i<<1)]
                * ch[(j-1)*ld*lb+(k-1)*lb+((i<<1)+2)] + wa[twd+idij
                + (i+1<<1)-1] * ch[(j-1)*ld*lb+(k-1)*lb+((i<<1)+3)];
            c1[(j-1)*ld*lb+(k-1)*lb+((i<<1)+3)] = wa[twd+idij+(i<<1)]
                * ch[(j-1)*ld*lb+(k-1)*lb+((i<<1)+3)] - wa[twd+idij
                + (i+1<<1)-1] * ch[(j-1)*ld*lb+(k-1)*lb+((i<<1)+2)];
          }
        }
        if ((lb-2)/2 > 0) {
          idij += (lb-2)/2 << 1;
        }
      }
    }
    else {
      // idj + lb*j + 2i - 2 equals lb·(j-1) + 2i, the same offset the other branch reaches by
      // accumulating idij.
      int idj = 2 - lb;
      for (int j = 1; j <= lds-1; j++) {
        int idij = idj + lb*j;
        for (int k = 1; k <= ld; k++) {
          for (int i = 1; i <= (lb-2)/2; i++) {
            c1[j*ld*lb+(k-1)*lb+(i<<1)] = wa[twd+(i<<1)+idij-2]
                * ch[j*ld*lb+(k-1)*lb+(i<<1)]
                + wa[twd+(i<<1)+idij-1] * ch[j*ld*lb+(k-1)*lb+((i<<1)+1)];
            c1[j*ld*lb+(k-1)*lb+((i<<1)+1)] = wa[twd+(i<<1)+idij-2]
                * ch[j*ld*lb+(k-1)*lb+((i<<1)+1)]
                - wa[twd+(i<<1)+idij-1] * ch[j*ld*lb+(k-1)*lb+(i<<1)];
          }
        }
      }
    }
  }	// forwardFactorAny method

  // backward method
  /**
   * Computes the inverse of the discrete Fourier transform of a complex sequence.
   * The result is not scaled by 1/n.
   * @param coef Complex input sequence of length <code>n</code>.
   * @return The inverse discrete Fourier transform of the input sequence.
   */
  public Complex[] backward(Complex[] coef)
    throws CloneNotSupportedException {
    // Mirror of forward, with the same buffers, stage bookkeeping and walk through wa; each pass
    // rotates by positive angles and the result is unscaled.
    int pt1, l1, lb, i, j;
    int l2, l3, l4, l5;
    int facPt;
    int fi = 1;
    boolean value;

    int[] pl = this.fac;
    double[] wa = this.wa;
    int n = wa.length/2;
    int nf = pl.length;

    // Length check as in forward.
    if (coef.length != n) {
      Messages.throwIllegalArgumentException("com.telvovio.math", "FFT.Length",
          new Object[] {"coef", new Integer(coef.length), new Integer(n)});
    }
    // The identity case, returning a new array with the same Complex references.
    if (n == 1) {
      return coef.clone();
    }

    // Same interleaved layout as forward.
    double[] x = new double[2*n];
    for (int b = 0; b < n; b++) {
      x[b<<1] = coef[b].real();
      x[(b<<1)+1] = coef[b].imag();
    }

    double[] y = new double[2*n];
    l2 = 1;
    facPt = 1;	// 1-based offset of the current stage's twiddles in wa
    value = true;	// true while the current data is in x

    // Per-stage values match forward exactly, so each pass reads the same wa blocks.
    for (fi = 1; fi <= nf; fi++) {
      l3 = pl[fi-1]*l2;
      l4 = n/l3;
      lb = l4 + l4;	// number of doubles in a sub-sequence
      l5 = lb*l2;

      if (pl[fi-1] == 4) {	// do factor 4 now
        pt1 = facPt + lb;
        l1 = pt1 + lb;
        if (value)
          backwardFactor4(lb, l2, x, y, facPt-1, pt1-1, l1-1);
        else
          backwardFactor4(lb, l2, y, x, facPt-1, pt1-1, l1-1);
        value = !value;
      } else if (pl[fi-1] == 2) {	// do factor 2 now
        if (value)	// if value is true
          if (lb <= 2) {
            // Only n = 2 reaches here; it is a plain butterfly with no twiddle.
            y[0] = x[0]+x[lb];
            y[lb] = x[0]-x[lb];
            y[1] = x[1]+x[(lb << 1)-1];
            y[(lb << 1)-1] = x[1]-x[(lb << 1)-1];
          } else
            for (j=2; j <= lb; j += 2) {
              y[j-2] = x[j-2]+x[lb+j-2];
              double y1 = x[j-2]-x[lb+j-2];
              y[j-1] = x[j-1]+x[lb+j-1];
              double y2 = x[j-1]-x[lb+j-1];
              // The bottom half is multiplied by c + i·s: imaginary = c·im + s·re, real = c·re -
              // s·im.
              y[lb+j-1] = (wa[facPt + j - 3]*y2
                  + wa[facPt + j - 2]*y1);
              y[lb+j-2] = (wa[facPt + j - 3]*y1
                  - wa[facPt + j - 2]*y2);
            }
        else	// if value is false
          if (lb <= 2) {
            x[0] = y[0]+y[lb];
            x[lb] = y[0]-y[lb];
            x[1] = y[1]+y[(lb << 1)-1];
            x[(lb << 1)-1] = y[1]-y[(lb << 1)-1];
          } else
            for (j=2; j <= lb; j += 2) {
              x[j-2] = y[j-2]+y[lb+j-2];
              double x1 = y[j-2]-y[lb+j-2];
              x[j-1] = y[j-1]+y[lb+j-1];
              double x2 = y[j-1]-y[lb+j-1];
              x[lb+j-1] = (wa[facPt + j - 3]*x2
                  + wa[facPt + j - 2]*x1);
              x[lb+j-2] = (wa[facPt + j - 3]*x1
                  - wa[facPt + j - 2]*x2);
            }
        // Radix 2, 3, 4 and 5 passes always write the other buffer.
        value = !value;
      } else if (pl[fi-1] == 3) {
        pt1 = facPt + lb;
        if (value)
          backwardFactor3(lb, l2, x, y, facPt-1, pt1-1);
        else
          backwardFactor3(lb, l2, y, x, facPt-1, pt1-1);
        value = !value;
      } else if (pl[fi-1] == 5) {
        if (value) {
          backwardFactor5(lb, l2, x, y, facPt-1, facPt+lb-1, facPt+2*lb-1, facPt+3*lb-1);
        } else {
          backwardFactor5(lb, l2, y, x, facPt-1, facPt+lb-1, facPt+2*lb-1, facPt+3*lb-1);
        }
        value = !value;
      } else {
        // The general routine leaves its result in the other buffer only when lb is 2, as in
        // forward.
        if (value)
          backwardFactorAny(lb, pl[fi-1], l2, l5, x, x, x, y, y, facPt-1);
        else
          backwardFactorAny(lb, pl[fi-1], l2, l5, y, y, y, x, x, facPt-1);
        if (lb == 2) value = !value;
      }
      l2 = l3;
      facPt += lb*(pl[fi-1] - 1);
    }
    // Takes the buffer that holds the last pass's output.
    if (!value) x = y;

    Complex[] cx = new Complex[n];
    for (i = 0; i < n; i++)
      cx[i] = new Complex(x[i<<1], x[(i<<1)+1]);
    return cx;
  }	// backward method

  /**
   * Radix-3 pass of backward, using forwardFactor3's layout with a positive sine constant and
   * unconjugated twiddles.
   */
  private void backwardFactor3(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2) {
    double[] wa = this.wa;
    double t12 = -0.5;
    // t12 + i·t14 is e^{+2πi/3}.
    double t14 = Math.sqrt(3.0)/2.0;

    // Example input (0, 1, 0): row 1 = (-0.5, +0.866) and row 2 = (-0.5, -0.866).
    if (lb == 2) {	// k = 1, so no wa's
      for (int k = 1; k <= l2; k++) {
        double ch11 = cc[(k-1)*3*lb+lb]+cc[(k-1)*3*lb+2*lb];
        double ch1 = cc[(k-1)*3*lb]+t12*ch11;
        ch[(k-1)*lb] = cc[(k-1)*3*lb]+ch11;
        ch11 = cc[(k-1)*3*lb+lb+1]+cc[(k-1)*3*lb+2*lb+1];
        double ch2 = cc[(k-1)*3*lb+1]+t12*ch11;
        ch[(k-1)*lb+1] = cc[(k-1)*3*lb+1]+ch11;
        double cs1 = t14*(cc[(k-1)*3*lb+lb]-cc[(k-1)*3*lb+2*lb]);
        double cs2 = t14*(cc[(k-1)*3*lb+lb+1]-cc[(k-1)*3*lb+2*lb+1]);
        ch[l2*lb+(k-1)*lb] = ch1-cs2;
        ch[2*l2*lb+(k-1)*lb] = ch1+cs2;
        ch[l2*lb+(k-1)*lb+1] = ch2+cs1;
        ch[2*l2*lb+(k-1)*lb+1] = ch2-cs1;
      }
    } else {
      // Loop order only: groups go outer when l2 is at most lb/2.
      if (l2 <= lb/2) {
        for (int k=1; k <= l2; k++) {
          for (int i=2; i <= lb; i += 2) {
            double ch11 = cc[(k-1)*3*lb+lb+(i-2)]+cc[(k-1)*3*lb+2*lb+(i-2)];
            double ch1 = cc[(k-1)*3*lb+(i-2)]+t12*ch11;
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*3*lb+(i-2)]+ch11;
            ch11 = cc[(k-1)*3*lb+lb+(i-1)]+cc[(k-1)*3*lb+2*lb+(i-1)];
            double ch2 = cc[(k-1)*3*lb+(i-1)]+t12*ch11;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*3*lb+(i-1)]+ch11;
            double cs1 = t14*(cc[(k-1)*3*lb+lb+(i-2)]-cc[(k-1)*3*lb+2*lb+(i-2)]);
            double cs2 = t14*(cc[(k-1)*3*lb+lb+(i-1)]-cc[(k-1)*3*lb+2*lb+(i-1)]);
            double dr2 = ch1-cs2;
            double di2 = ch1+cs2;
            double dr3 = ch2+cs1;
            double di3 = ch2-cs1;
            // Multiplies by c + i·s: imaginary = c·dr3 + s·dr2, real = c·dr2 - s·dr3.
            ch[l2*lb+(k-1)*lb+(i-1)] = wa[twd1+i-2]*dr3+wa[twd1+i-1]*dr2;
            ch[l2*lb+(k-1)*lb+(i-2)] = wa[twd1+i-2]*dr2-wa[twd1+i-1]*dr3;
            ch[2*l2*lb+(k-1)*lb+(i-1)] = wa[twd2+i-2]*di3+wa[twd2+i-1]*di2;
            ch[2*l2*lb+(k-1)*lb+(i-2)] = wa[twd2+i-2]*di2-wa[twd2+i-1]*di3;
          }
        }
      }
      else {
        for (int i=2; i <= lb; i += 2) {
          for (int k=1; k <= l2; k++) {
            double ch11 = cc[(k-1)*3*lb+lb+(i-2)]+cc[(k-1)*3*lb+2*lb+(i-2)];
            double ch1 = cc[(k-1)*3*lb+(i-2)]+t12*ch11;
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*3*lb+(i-2)]+ch11;
            ch11 = cc[(k-1)*3*lb+lb+(i-1)]+cc[(k-1)*3*lb+2*lb+(i-1)];
            double ch2 = cc[(k-1)*3*lb+(i-1)]+t12*ch11;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*3*lb+(i-1)]+ch11;
            double cs1 = t14*(cc[(k-1)*3*lb+lb+(i-2)]-cc[(k-1)*3*lb+2*lb+(i-2)]);
            double cs2 = t14*(cc[(k-1)*3*lb+lb+(i-1)]-cc[(k-1)*3*lb+2*lb+(i-1)]);
            double dr2 = ch1-cs2;
            double di2 = ch1+cs2;
            double dr3 = ch2+cs1;
            double di3 = ch2-cs1;
            ch[l2*lb+(k-1)*lb+(i-1)] = wa[twd1+i-2]*dr3+wa[twd1+i-1]*dr2;
            ch[l2*lb+(k-1)*lb+(i-2)] = wa[twd1+i-2]*dr2-wa[twd1+i-1]*dr3;
            ch[2*l2*lb+(k-1)*lb+(i-1)] = wa[twd2+i-2]*di3+wa[twd2+i-1]*di2;
            ch[2*l2*lb+(k-1)*lb+(i-2)] = wa[twd2+i-2]*di2-wa[twd2+i-1]*di3;
          }
        }
      }
    }
  } // backwardFactor3 method

  /**
   * Radix-4 pass of backward, using forwardFactor4's layout.
   */
  private void backwardFactor4(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2, int twd3) {
    double[] wa = this.wa;
    if (lb == 2) {
      for (int k = 1; k <= l2; k++) {
        // ti3 and ti1a take the opposite differences from forwardFactor4, turning -i into +i:
        // input (0, 1, 0, 0) gives row 1 = (0, 1) and row 3 = (0, -1).
        double ti1 = cc[(k-1<<2)*lb+1]-cc[(k-1<<2)*lb+2*lb+1];
        double ti2 = cc[(k-1<<2)*lb+1]+cc[(k-1<<2)*lb+2*lb+1];
        double ti3 = cc[(k-1<<2)*lb+3*lb+1]-cc[(k-1<<2)*lb+lb+1];
        double ti4 = cc[(k-1<<2)*lb+lb+1]+cc[(k-1<<2)*lb+3*lb+1];
        double tr1 = cc[(k-1<<2)*lb]-cc[(k-1<<2)*lb+2*lb];
        double tr2 = cc[(k-1<<2)*lb]+cc[(k-1<<2)*lb+2*lb];
        double ti1a = cc[(k-1<<2)*lb+lb]-cc[(k-1<<2)*lb+3*lb];
        double tr4 = cc[(k-1<<2)*lb+lb]+cc[(k-1<<2)*lb+3*lb];
        ch[(k-1)*lb] = tr2+tr4;
        ch[2*l2*lb+(k-1)*lb] = tr2-tr4;
        ch[(k-1)*lb+1] = ti2+ti4;
        ch[2*l2*lb+(k-1)*lb+1] = ti2-ti4;
        ch[l2*lb+(k-1)*lb] = tr1+ti3;
        ch[3*l2*lb+(k-1)*lb] = tr1-ti3;
        ch[l2*lb+(k-1)*lb+1] = ti1+ti1a;
        ch[3*l2*lb+(k-1)*lb+1] = ti1-ti1a;
      }
    } else if (l2 <= lb/2) {
      // Loop order only, chosen by comparing l2 with lb/2.
      for (int k=1; k <= l2; k++) {
        for (int i=2; i <= lb; i += 2) {
          double ti1 = cc[(k-1<<2)*lb+i-1]-cc[(k-1<<2)*lb+2*lb+i-1];
          double ti2 = cc[(k-1<<2)*lb+i-1]+cc[(k-1<<2)*lb+2*lb+i-1];
          double ti3 = cc[(k-1<<2)*lb+lb+i-1]+cc[(k-1<<2)*lb+3*lb+i-1];
          // ti4 and ti1a are reversed relative to forwardFactor4, so row 1 = (x0-x2) + i(x1-x3).
          double ti4 = cc[(k-1<<2)*lb+3*lb+i-1]-cc[(k-1<<2)*lb+lb+i-1];
          double tr1 = cc[(k-1<<2)*lb+i-2]-cc[(k-1<<2)*lb+2*lb+i-2];
          double tr2 = cc[(k-1<<2)*lb+i-2]+cc[(k-1<<2)*lb+2*lb+i-2];
          double ti1a = cc[(k-1<<2)*lb+lb+i-2]-cc[(k-1<<2)*lb+3*lb+i-2];
          double tr4 = cc[(k-1<<2)*lb+lb+i-2]+cc[(k-1<<2)*lb+3*lb+i-2];
          ch[(k-1)*lb+i-2] = tr2+tr4;
          double cr3 = tr2-tr4;
          ch[(k-1)*lb+i-1] = ti2+ti3;
          double ci3 = ti2-ti3;
          double cr2 = tr1+ti4;
          double cr4 = tr1-ti4;
          double ci2 = ti1+ti1a;
          double ci4 = ti1-ti1a;
          // Unconjugated multiply: real = c·cr - s·ci, imaginary = c·ci + s·cr.
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*cr2-wa[twd1+i-1]*ci2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*ci2+wa[twd1+i-1]*cr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*cr3-wa[twd2+i-1]*ci3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*ci3+wa[twd2+i-1]*cr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*cr4-wa[twd3+i-1]*ci4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*ci4+wa[twd3+i-1]*cr4;
        }
      }
    } else {
      // Same arithmetic, with the group loop innermost.
      for (int i=2; i <= lb; i += 2) {
        for (int k=1; k <= l2; k++) {
          double ti1 = cc[(k-1<<2)*lb+i-1]-cc[(k-1<<2)*lb+2*lb+i-1];
          double ti2 = cc[(k-1<<2)*lb+i-1]+cc[(k-1<<2)*lb+2*lb+i-1];
          double ti3 = cc[(k-1<<2)*lb+lb+i-1]+cc[(k-1<<2)*lb+3*lb+i-1];
          double ti4 = cc[(k-1<<2)*lb+3*lb+i-1]-cc[(k-1<<2)*lb+lb+i-1];
          double tr1 = cc[(k-1<<2)*lb+i-2]-cc[(k-1<<2)*lb+2*lb+i-2];
          double tr2 = cc[(k-1<<2)*lb+i-2]+cc[(k-1<<2)*lb+2*lb+i-2];
          double ti1a = cc[(k-1<<2)*lb+lb+i-2]-cc[(k-1<<2)*lb+3*lb+i-2];
          double tr4 = cc[(k-1<<2)*lb+lb+i-2]+cc[(k-1<<2)*lb+3*lb+i-2];
          ch[(k-1)*lb+i-2] = tr2+tr4;
          double cr3 = tr2-tr4;
          ch[(k-1)*lb+i-1] = ti2+ti3;
          double ci3 = ti2-ti3;
          double cr2 = tr1+ti4;
          double cr4 = tr1-ti4;
          double ci2 = ti1+ti1a;
          double ci4 = ti1-ti1a;
          ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*cr2-wa[twd1+i-1]*ci2;
          ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*ci2+wa[twd1+i-1]*cr2;
          ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*cr3-wa[twd2+i-1]*ci3;
          ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*ci3+wa[twd2+i-1]*cr3;
          ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*cr4-wa[twd3+i-1]*ci4;
          ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*ci4+wa[twd3+i-1]*cr4;
        }
      }
    }
  }	// backwardFactor4 method

  /**
   * Radix-5 pass of backward; apart from the sine constants and the twiddle sign, the arithmetic
   * matches forwardFactor5.
   */
  private void backwardFactor5(int lb, int l2, double[] cc, double[] ch,
      int twd1, int twd2, int twd3, int twd4) {
    double[] wa = this.wa;
    // Same magnitudes as in forwardFactor5, with ti11 and ti12 positive.
    double tr11 = 0.30901699437494745;
    double ti11 = 0.9510565162951535;
    double tr12 = -0.8090169943749475;
    double ti12 = 0.5877852522924731;

    // One point per sub-sequence, so no twiddles apply.
    if (lb == 2) {
      for (int k = 1; k <= l2; k++) {
        double ti5 = cc[(k-1)*5*lb+lb+1]-cc[(k-1)*5*lb+4*lb+1];
        double ti2 = cc[(k-1)*5*lb+lb+1]+cc[(k-1)*5*lb+4*lb+1];
        double ti4 = cc[(k-1)*5*lb+2*lb+1]-cc[(k-1)*5*lb+3*lb+1];
        double ti3 = cc[(k-1)*5*lb+2*lb+1]+cc[(k-1)*5*lb+3*lb+1];
        double tr5 = cc[(k-1)*5*lb+lb]-cc[(k-1)*5*lb+4*lb];
        double tr2 = cc[(k-1)*5*lb+lb]+cc[(k-1)*5*lb+4*lb];
        double tr4 = cc[(k-1)*5*lb+2*lb]-cc[(k-1)*5*lb+3*lb];
        double tr3 = cc[(k-1)*5*lb+2*lb]+cc[(k-1)*5*lb+3*lb];
        ch[(k-1)*lb] = cc[(k-1)*5*lb]+tr2+tr3;
        ch[(k-1)*lb+1] = cc[(k-1)*5*lb+1]+ti2+ti3;
        double cr2 = cc[(k-1)*5*lb]+tr11*tr2+tr12*tr3;
        double ci2 = cc[(k-1)*5*lb+1]+tr11*ti2+tr12*ti3;
        double cr3 = cc[(k-1)*5*lb]+tr12*tr2+tr11*tr3;
        double ci3 = cc[(k-1)*5*lb+1]+tr12*ti2+tr11*ti3;
        double cr5 = ti11*tr5+ti12*tr4;
        double ci5 = ti11*ti5+ti12*ti4;
        double cr4 = ti12*tr5-ti11*tr4;
        double ci4 = ti12*ti5-ti11*ti4;
        ch[l2*lb+(k-1)*lb] = cr2-ci5;
        ch[4*l2*lb+(k-1)*lb] = cr2+ci5;
        ch[l2*lb+(k-1)*lb+1] = ci2+cr5;
        ch[2*l2*lb+(k-1)*lb+1] = ci3+cr4;
        ch[2*l2*lb+(k-1)*lb] = cr3-ci4;
        ch[3*l2*lb+(k-1)*lb] = cr3+ci4;
        ch[3*l2*lb+(k-1)*lb+1] = ci3-cr4;
        ch[4*l2*lb+(k-1)*lb+1] = ci2-cr5;
      }
    }
    else {
      // Loop order only: groups go outer when l2 is at most lb/2.
      if (l2 <= lb/2) {
        for (int k=1; k <= l2; k++) {
          for (int i=2; i <= lb; i += 2) {
            double ti5 = cc[(k-1)*5*lb+lb+(i-1)]-cc[(k-1)*5*lb+4*lb+(i-1)];
            double ti2 = cc[(k-1)*5*lb+lb+(i-1)]+cc[(k-1)*5*lb+4*lb+(i-1)];
            double ti4 = cc[(k-1)*5*lb+2*lb+(i-1)]-cc[(k-1)*5*lb+3*lb+(i-1)];
            double ti3 = cc[(k-1)*5*lb+2*lb+(i-1)]+cc[(k-1)*5*lb+3*lb+(i-1)];
            double tr5 = cc[(k-1)*5*lb+lb+(i-2)]-cc[(k-1)*5*lb+4*lb+(i-2)];
            double tr2 = cc[(k-1)*5*lb+lb+(i-2)]+cc[(k-1)*5*lb+4*lb+(i-2)];
            double tr4 = cc[(k-1)*5*lb+2*lb+(i-2)]-cc[(k-1)*5*lb+3*lb+(i-2)];
            double tr3 = cc[(k-1)*5*lb+2*lb+(i-2)]+cc[(k-1)*5*lb+3*lb+(i-2)];
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*5*lb+(i-2)]+tr2+tr3;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*5*lb+(i-1)]+ti2+ti3;
            double cr2 = cc[(k-1)*5*lb+(i-2)]+tr11*tr2+tr12*tr3;
            double ci2 = cc[(k-1)*5*lb+(i-1)]+tr11*ti2+tr12*ti3;
            double cr3 = cc[(k-1)*5*lb+(i-2)]+tr12*tr2+tr11*tr3;
            double ci3 = cc[(k-1)*5*lb+(i-1)]+tr12*ti2+tr11*ti3;
            double cr5 = ti11*tr5+ti12*tr4;
            double ci5 = ti11*ti5+ti12*ti4;
            double cr4 = ti12*tr5-ti11*tr4;
            double ci4 = ti12*ti5-ti11*ti4;
            // Pre-twiddle rows are named as in forwardFactor5: dr2/di2 is output row 1 and dr5/di5
            // is row 4.
            double dr3 = cr3-ci4;
            double dr4 = cr3+ci4;
            double di3 = ci3+cr4;
            double di4 = ci3-cr4;
            double dr5 = cr2+ci5;
            double dr2 = cr2-ci5;
            double di5 = ci2-cr5;
            double di2 = ci2+cr5;
            // Unconjugated multiply, one block per output row.
            ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*dr2-wa[twd1+i-1]*di2;
            ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*di2+wa[twd1+i-1]*dr2;
            ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*dr3-wa[twd2+i-1]*di3;
            ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*di3+wa[twd2+i-1]*dr3;
            ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*dr4-wa[twd3+i-1]*di4;
            ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*di4+wa[twd3+i-1]*dr4;
            ch[4*l2*lb+(k-1)*lb+i-2] = wa[twd4+i-2]*dr5-wa[twd4+i-1]*di5;
            ch[4*l2*lb+(k-1)*lb+i-1] = wa[twd4+i-2]*di5+wa[twd4+i-1]*dr5;
          }
        }
      }
      else {
        for (int i=2; i <= lb; i += 2) {
          for (int k=1; k <= l2; k++) {
            double ti5 = cc[(k-1)*5*lb+lb+(i-1)]-cc[(k-1)*5*lb+4*lb+(i-1)];
            double ti2 = cc[(k-1)*5*lb+lb+(i-1)]+cc[(k-1)*5*lb+4*lb+(i-1)];
            double ti4 = cc[(k-1)*5*lb+2*lb+(i-1)]-cc[(k-1)*5*lb+3*lb+(i-1)];
            double ti3 = cc[(k-1)*5*lb+2*lb+(i-1)]+cc[(k-1)*5*lb+3*lb+(i-1)];
            double tr5 = cc[(k-1)*5*lb+lb+(i-2)]-cc[(k-1)*5*lb+4*lb+(i-2)];
            double tr2 = cc[(k-1)*5*lb+lb+(i-2)]+cc[(k-1)*5*lb+4*lb+(i-2)];
            double tr4 = cc[(k-1)*5*lb+2*lb+(i-2)]-cc[(k-1)*5*lb+3*lb+(i-2)];
            double tr3 = cc[(k-1)*5*lb+2*lb+(i-2)]+cc[(k-1)*5*lb+3*lb+(i-2)];
            ch[(k-1)*lb+(i-2)] = cc[(k-1)*5*lb+(i-2)]+tr2+tr3;
            ch[(k-1)*lb+(i-1)] = cc[(k-1)*5*lb+(i-1)]+ti2+ti3;
            double cr2 = cc[(k-1)*5*lb+(i-2)]+tr11*tr2+tr12*tr3;
            double ci2 = cc[(k-1)*5*lb+(i-1)]+tr11*ti2+tr12*ti3;
            double cr3 = cc[(k-1)*5*lb+(i-2)]+tr12*tr2+tr11*tr3;
            double ci3 = cc[(k-1)*5*lb+(i-1)]+tr12*ti2+tr11*ti3;
            double cr5 = ti11*tr5+ti12*tr4;
            double ci5 = ti11*ti5+ti12*ti4;
            double cr4 = ti12*tr5-ti11*tr4;
            double ci4 = ti12*ti5-ti11*ti4;
            double dr3 = cr3-ci4;
            double dr4 = cr3+ci4;
            double di3 = ci3+cr4;
            double di4 = ci3-cr4;
            double dr5 = cr2+ci5;
            double dr2 = cr2-ci5;
            double di5 = ci2-cr5;
            double di2 = ci2+cr5;
            ch[l2*lb+(k-1)*lb+i-2] = wa[twd1+i-2]*dr2-wa[twd1+i-1]*di2;
            ch[l2*lb+(k-1)*lb+i-1] = wa[twd1+i-2]*di2+wa[twd1+i-1]*dr2;
            ch[2*l2*lb+(k-1)*lb+i-2] = wa[twd2+i-2]*dr3-wa[twd2+i-1]*di3;
            ch[2*l2*lb+(k-1)*lb+i-1] = wa[twd2+i-2]*di3+wa[twd2+i-1]*dr3;
            ch[3*l2*lb+(k-1)*lb+i-2] = wa[twd3+i-2]*dr4-wa[twd3+i-1]*di4;
            ch[3*l2*lb+(k-1)*lb+i-1] = wa[twd3+i-2]*di4+wa[twd3+i-1]*dr4;
            ch[4*l2*lb+(k-1)*lb+i-2] = wa[twd4+i-2]*dr5-wa[twd4+i-1]*di5;
            ch[4*l2*lb+(k-1)*lb+i-1] = wa[twd4+i-2]*di5+wa[twd4+i-1]*dr5;
          }
        }
      }
    }
  }	// backwardFactor5 method

  /**
   * General prime pass of backward, structured like forwardFactorAny: pair sums and differences, a
   * length-p DFT using each block's slot-0 root, then stage twiddles when lb > 2. Sine terms enter
   * with a positive sign and twiddles are unconjugated.
   */
  private void backwardFactorAny(int lb, int lds, int ld, int l,
      double[] cc, double[] c1, double[] c2, double[] ch, double[] ch2,
      int twd) {
    double[] wa = this.wa;
    int maxCos = 511;	// twiddle indices are handled in blocks of this size
    int[] maxCosArr = new int[maxCos + 1];
    int sk = lb/2;
    int lbb = lds+2;
    int nr = (lds+1)/2;
    int kl = lds*lb;

    // sums and differences of the symmetric inputs
    if (lb >= ld) {
      // The same mirror-pair split as forward; here the loop-order test is lb >= ld.
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int k = 1; k <= ld; k++) {
          for (int i = 1; i <= lb; i++) {
            ch[(j-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] + cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
            ch[(jc-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] - cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
          }
        }
      }
      for (int k = 1; k <= ld; k++) {
        for (int i = 1; i <= lb; i++) {
          // Input 0 of each group passes into row 0 unchanged.
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(i-1)];
        }
      }
    }
    else {
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int i = 1; i <= lb; i++) {
          for (int k = 1; k <= ld; k++) {
            ch[(j-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] + cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
            ch[(jc-1)*ld*lb+(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(j-1)*lb
                +(i-1)] - cc[(k-1)*lds*lb+(jc-1)*lb+(i-1)];
          }
        }
      }
      for (int i = 1; i <= lb; i++) {
        for (int k = 1; k <= ld; k++) {
          ch[(k-1)*lb+(i-1)] = cc[(k-1)*lds*lb+(i-1)];
        }
      }
    }

    int y = 2 - lb;
    // idl stays 0, so each step below adds lb*j to arg, the same walk through the roots as in
    // forwardFactorAny.
    int idl = 0;
    if (l > 2) {
      for (int j = 1; j <= nr-1; j++) {
        for (int ik = 1; ik <= l; ik++) {
          // Row j starts as row 0 plus cos(2πj/p) times the first pair sum, and row p-j as
          // +sin(2πj/p) times the first pair difference.
          c2[j*l+ik-1] = ch2[ik-1] + wa[twd+y+lb*j-2]*ch2[l+(ik-1)];
          c2[(lbb-(j-1)-3)*l+ik-1] = wa[twd+y+lb*j-1]
              * ch2[(lds-1)*l+(ik-1)];
        }
        // y + lb*j: block j, root exponent j.
        int arg = y+lb+lb*(j-1);
        for (int n1 = 1; n1 <= nr-2; n1++) {
          arg += idl+lb+lb*(j-1);
          // Moving back p blocks keeps the exponent modulo p.
          if (arg > kl) {
            arg -= kl;
          }
          // The sine is used as stored, giving the positive rotation.
          double wai = wa[twd+arg-1];
          double war = wa[twd+arg-2];
          for (int ik = 1; ik <= l; ik++) {
            double sumr = war*ch2[(n1+1)*l+(ik-1)];
            c2[j*l+ik-1] += sumr;
            double sumi = wai*ch2[(lbb-(n1-1)-4)*l+(ik-1)];
            c2[(lbb-(j-1)-3)*l+ik-1] += sumi;
          }
        }
      }
      if (nr-1 > 0) {
        int argLast = y+(nr-1)*lb;
        int idlLast = idl+(nr-1)*lb;
      }
      // The DC sum runs only after row 0 has been read above.
      for (int j = 2; j <= nr; j++) {
        for (int ik = 1; ik <= l; ik++) {
          ch2[ik-1] += ch2[(j-1)*l+(ik-1)];
        }
      }
      // Row j becomes C + i·S and row p+2-j becomes C - i·S, as in forward.
      for (int j = 2; j <= nr; j++) {
        int jc = lbb-j;
        for (int ik = 2; ik <= l; ik += 2) {
          ch2[(j-1)*l+ik-2] = c2[(j-1)*l+(ik-2)]-c2[(jc-1)*l+(ik-1)];
          ch2[(jc-1)*l+ik-2] = c2[(j-1)*l+(ik-2)]+c2[(jc-1)*l+(ik-1)];
          ch2[(j-1)*l+ik-1] = c2[(j-1)*l+(ik-1)]+c2[(jc-1)*l+(ik-2)];
          ch2[(jc-1)*l+ik-1] = c2[(j-1)*l+(ik-1)]-c2[(jc-1)*l+(ik-2)];
        }
      }
    }
    else {
      // Single-pass case n = p, with rows handled in chunks of at most maxCos.
      for (int start = 0; start <= nr-2; start += maxCos) {
        int count = Math.min(nr-1-start, maxCos);
        for (int m = 1; m <= count; m++) {
          c2[(start+m)*l] = ch2[0] + wa[twd+y+(start+m)*lb-2]*ch2[l];
          c2[(lbb-start-m-2)*l] = wa[twd+y+(start+m)*lb-1]*ch2[(lds-1)*l];
          c2[(start+m)*l+1] = ch2[1] + wa[twd+y+(start+m)*lb-2]*ch2[l+1];
          c2[(lbb-start-m-2)*l+1] = wa[twd+y+(start+m)*lb-1]*ch2[(lds-1)*l+1];
          // y + lb + lb*(m-1+start) equals y + lb*(start+m), which is block j = start+m.
          maxCosArr[m-1] = y + lb + lb*(m-1+start);
        }
        for (int n1 = 1; n1 <= nr-2; n1++) {
          for (int m = 1; m <= count; m++) {
            // Adds lb*j (idl is 0), advancing the exponent by j modulo p.
            maxCosArr[m-1] += idl + lb + lb*(m-1+start);
            if (maxCosArr[m-1] > kl) {
              maxCosArr[m-1] -= kl;
            }
            double wai = wa[twd+maxCosArr[m-1]-1];
            double war = wa[twd+maxCosArr[m-1]-2];
            c2[(start+m)*l] += war*ch2[(n1+1)*l];
            c2[(lbb-start-m-2)*l] += wai*ch2[(lbb-(n1-1)-4)*l];
            c2[(start+m)*l+1] += war*ch2[(n1+1)*l+1];
            c2[(lbb-start-m-2)*l+1] += wai*ch2[(lbb-(n1-1)-4)*l+1];
          }
        }
      }
      // DC output, computed after the loops that read the original row 0.
      double sumr = 0.0;
      double sumi = 0.0;
      for (int j = 1; j <= nr; j++) {
        sumr += ch2[(j-1)*l];
        sumi += ch2[(j-1)*l+1];
      }
      ch2[0] = sumr;
      ch2[1] = sumi;
      // The same C ± i·S split as above.
      for (int j = 1; j <= nr-1; j++) {
        ch2[j*l] = c2[j*l]-c2[(lbb-j-2)*l+1];
        ch2[(lbb-j-2)*l] = c2[j*l]+c2[(lbb-j-2)*l+1];
        ch2[j*l+1] = c2[j*l+1]+c2[(lbb-j-2)*l];
        ch2[(lbb-j-2)*l+1] = c2[j*l+1]-c2[(lbb-j-2)*l];
      }
    }
    // No stage twiddles with lb = 2, so the result stays in ch.
    if (lb == 2) {
      return;
    }

    // apply the twiddle factors
    for (int ik = 1; ik <= l; ik++) {
      // Output row 0 is copied without a twiddle.
      c2[ik-1] = ch2[ik-1];
    }
    // Element 0 of each row is copied untwiddled; the branches differ only in whether rows or
    // groups form the inner loop.
    if (lds-1 < ld) {
      for (int j = 2; j <= lds; j++) {
        for (int k = 1; k <= ld; k++) {
          c1[(j-1)*ld*lb+(k-1)*lb] = ch[(j-1)*ld*lb+(k-1)*lb];
          c1[(j-1)*ld*lb+(k-1)*lb+1] = ch[(j-1)*ld*lb+(k-1)*lb+1];
        }
      }
    }
    else {
      for (int k = 1; k <= ld; k++) {
        for (int j = 2; j <= lds; j++) {
          c1[(j-1)*ld*lb+(k-1)*lb] = ch[(j-1)*ld*lb+(k-1)*lb];
          c1[(j-1)*ld*lb+(k-1)*lb+1] = ch[(j-1)*ld*lb+(k-1)*lb+1];
        }
      }
    }
    // Same wa offsets as forwardFactorAny, applied unconjugated: real = c·re - s·im, imaginary =
    // c·im + s·re.
    if (sk <= ld) {
      int idij = 0;
      for (int j = 2; j <= lds; j++) {
        idij += 2;
        for (int i = 1; i <= (lb-2)/2; i++) {
          for (int k = 1; k <= ld; k++) {
            c1[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+2)] = wa[twd+idij+(i-1<<1)]
                * ch[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+2)] - wa[twd+idij
                + (i<<1)-1] * ch[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+3)];
            c1[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+3)] = wa[twd+idij+(i-1<<1)]
                * ch[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+3)] + wa[twd+idij
                + (i<<1)-1] * ch[(j-1)*ld*lb+(k-1)*lb+((i-1<<1)+2)];
          }
        }
        if ((lb-2)/2 > 0) {
          idij += (lb-2)/2 << 1;
        }
      }
    }
    else {
      // idj + lb*j + 2i - 2 gives the same offset, lb·(j-1) + 2i, directly.
      int idj = 2 - lb;
      for (int j = 1; j <= lds-1; j++) {
        for (int k = 1; k <= ld; k++) {
          for (int i = 1; i <= (lb-2)/2; i++) {
            c1[j*ld*lb+(k-1)*lb+(i<<1)] = wa[twd+idj+lb*j+(i<<1)-2]
                * ch[j*ld*lb+(k-1)*lb+(i<<1)] - wa[twd+idj+lb*j+(i<<1)
                -1] * ch[j*ld*lb+(k-1)*lb+((i+1<<1)-1)];
            c1[j*ld*lb+(k-1)*lb+((i+1<<1)-1)] = wa[twd+idj+lb*j+(i<<1)
                -2] * ch[j*ld*lb+(k-1)*lb+((i+1<<1)-1)] + wa[twd+idj+lb*j
                +(i<<1)-1] * ch[j*ld*lb+(k-1)*lb+(i<<1)];
          }
        }
      }
    }
  }	// backwardFactorAny method
}	// ComplexFFT class
