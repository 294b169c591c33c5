/*
 * Computes a real-input discrete Fourier transform of one fixed length n, and the matching
 * backward transform, by splitting n into small factors. The constructor stores the factors in fac
 * and a table of cosine/sine pairs in wa. forward and backward only read these two arrays, so one
 * instance serves any number of calls. Each transform copies its argument, then runs one pass per
 * factor, alternating between that copy and a scratch array. Radices 2, 3, 4 and 5 have dedicated
 * butterflies; every other factor goes through a general routine. forward visits the factors last
 * to first and backward first to last, walking wa in opposite directions.
 */
package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Instance state is just fac and wa. The constructor fills both and forward and backward only read
 * them, so a serialised or cloned instance transforms the same length n.
 */
public class FFT implements Serializable, Cloneable {
    private static final int check = Messages.check(0);
    /**
     * Factors of n in the order backward applies them; forward uses the reverse order. Because 4
     * is divided out before 2 is tried, 2 occurs at most once, and the constructor moves it to
     * index 0. The inline radix-2 code in forward and backward relies on that, since it handles a
     * single group only. The array is empty when n is 1.
     */
    private int[] fac;
    /**
     * Twiddle table whose length doubles as n in forward and backward. Every stage except the last
     * stores factor-1 runs of width entries, one after another. Each run holds (width-1)/2
     * cosine/sine pairs, and entries no pair reaches stay 0.
     */
    private double[] wa;
    /**
     * Number of rotations the general-factor routines advance side by side when a stage has a
     * single group of width 1; larger factors are handled in several chunks of this size.
     */
    private static final int LSIZE = 32;
    /**
     * sqrt2 and hsqt2 (half of sqrt2) scale the unpaired middle column of a radix-4 stage when its
     * width is even; tpi is a full turn in radians.
     */
    private static final double sqrt2 = 1.4142135623730951;
    private static final double hsqt2 = 0.7071067811865476;
    private static final double tpi = 6.283185307179586;
    /**
     * taur and taui are the cosine and sine of a third of a turn, the fixed rotation used by the
     * radix-3 butterflies.
     */
    private static final double taur = -0.5;
    private static final double taui = 0.8660254037844386;
    /**
     * tr11/ti11 and tr12/ti12 are the cosine and sine of one fifth and two fifths of a turn, the
     * fixed rotations used by the radix-5 butterflies.
     */
    private static final double tr11 = 0.3090169943749474;
    private static final double ti11 = 0.9510565162951535;
    private static final double tr12 = -0.8090169943749475;
    private static final double ti12 = 0.5877852522924731;
    private static final long serialVersionUID = 3953178093789121094L;

    /**
     * Builds the plan for length n. It factors n into fac, then fills wa with cos and sin of
     * multiples of 2π/n for every stage that has more than one column. For n = 8, fac becomes {2,
     * 4} and only wa[0] and wa[1] are set, to cos and sin of π/4.
     */
    public FFT(int n) {
        // Lengths of zero or less are reported through Messages before wa is sized.
        if (n <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] {
                "n", new Integer(n)
            });
        }
        // Order of the first four trial divisors. 4 comes before 2, so powers of two give radix-4
        // stages with at most one radix-2 stage left over.
        int[] preferredFactors = { 4, 2, 3, 5 };
        int factorCount = 0;
        // wa is sized n even for n = 1, because forward and backward read n back from wa.length.
        wa = new double[n];
        // A length of 1 needs no stages: fac stays empty and both transforms return a copy of
        // their argument.
        if (n == 1) {
            fac = new int[0];
            return;
        }
        // Room for the factors before fac is trimmed to their actual count.
        fac = new int[15];
        int remaining = n;
        int attempt = 0;
        int factor = 0;
        // factor n, trying 4, 2, 3, 5 first and then odd numbers
        search: while (true) {
            // attempt selects 4, 2, 3 and 5 for the first four trials; after that, factor climbs
            // by 2 from 5 through 7, 9, 11 and so on. An odd composite trial such as 9 or 15 never
            // divides, because its smaller prime factors were already removed.
            attempt++;
            if (attempt > preferredFactors.length) {
                factor += 2;
            } else {
                factor = preferredFactors[attempt - 1];
            }
            // Divides remaining by the same factor for as long as it goes evenly. A nonzero
            // remainder jumps back to search for the next trial divisor, and reaching 1 ends
            // factoring.
            do {
                int quotient = remaining / factor;
                if (remaining - factor * quotient != 0) {
                    continue search;
                }
                factorCount++;
                fac[factorCount - 1] = factor;
                remaining = quotient;
                // A 2 found after other factors is shifted to the front. For n = 24: 4 leaves 6,
                // then 2 gives fac {4, 2}, which becomes {2, 4}; then 3 gives {2, 4, 3}.
                if (factor == 2 && factorCount != 1) {
                    for (int j = factorCount - 2; j >= 0; j--) {
                        fac[j + 1] = fac[j];
                    }
                    fac[0] = 2;
                }
            } while (remaining != 1);
            // fac is trimmed so its length equals the factor count, which forward and backward
            // read as fac.length.
            int[] trimmed = new int[factorCount];
            System.arraycopy(fac, 0, trimmed, 0, factorCount);
            fac = trimmed;
            // precompute the twiddle factors for every stage but the last
            double angleStep = tpi / n;
            // offset is where the next run of pairs starts in wa. productBefore is the product of
            // the factors already handled, so step*angleStep below equals j*productBefore*2π/n.
            int offset = 0;
            int productBefore = 1;
            // The last stage is skipped: its productAfter equals n, so its width is 1 and it would
            // store no pairs.
            for (int k = 1; k < factorCount; k++) {
                int currentFactor = fac[k - 1];
                int step = 0;
                int productAfter = productBefore * currentFactor;
                // width equals the width backward computes for this stage: n divided by the
                // product of this factor and all earlier ones. For n = 12 with fac {4, 3}, the
                // first stage has width 3.
                int width = n / productAfter;
                // One run per nonzero index j of the factor. Run j holds the angles
                // m*j*productBefore*2π/n for m = 1 up to (width-1)/2, one cos/sin pair for each
                // odd column col = 3, 5, … up to width.
                for (int j = 1; j <= currentFactor - 1; j++) {
                    step += productBefore;
                    int pos = offset;
                    double stepAngle = step * angleStep;
                    double multiple = 0.0;
                    for (int col = 3; col <= width; col += 2) {
                        pos += 2;
                        multiple += 1.0;
                        double angle = multiple * stepAngle;
                        wa[pos - 2] = Math.cos(angle);
                        wa[pos - 1] = Math.sin(angle);
                    }
                    // Each run occupies width entries but fills at most width-1 of them, so the
                    // runs of a stage start at multiples of width from the stage start. The
                    // butterflies compute the same offsets. For n = 12 the runs start at 0, 3 and
                    // 6, with one pair each.
                    offset += width;
                }
                productBefore = productAfter;
            }
            // Leaves the otherwise endless search loop once all factors and twiddles are in place.
            return;
        }
    }

    /**
     * Transforms a real sequence of length n into n packed coefficients in a fresh array; seq is
     * left unchanged. Traced for small cases: n = 2 gives {x0+x1, x0-x1}, and n = 3 gives
     * {x0+x1+x2, x0-(x1+x2)/2, taui*(x2-x1)}. n = 4 gives {x0+x1+x2+x3, x0-x2, x3-x1,
     * x0-x1+x2-x3}: the total first, then real and imaginary parts per term, with n = 4 ending in
     * a lone real value.
     */
    public double[] forward(double[] seq) {
        int[] fac = this.fac;
        double[] wa = this.wa;
        // n is taken from the twiddle table, whose length the constructor set to n.
        int n = wa.length;
        int factorCount = fac.length;
        // A sequence of any other length is reported through Messages, with both lengths.
        if (seq.length != n) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "FFT.Length", new Object[] {
                "seq", new Integer(seq.length), new Integer(n)
            });
        }
        // seq is copied so the passes can overwrite it. work and scratch are the two buffers each
        // pass reads from and writes to.
        double[] work = new double[seq.length];
        System.arraycopy(seq, 0, work, 0, seq.length);
        double[] scratch = new double[n];
        // With no factors, the copy is already the transform.
        if (n == 1) {
            return work;
        }
        // After each pass, readScratch 0 means the latest result sits in scratch and 1 means it
        // sits in work. It starts at 1 and is flipped at the top of every pass, so the first pass
        // reads work (the copy) and writes scratch.
        int readScratch = 1;
        // span is the length of the sub-transform still left after the passes done so far.
        // twiddleOffset starts one past the end of the table (one-based) and moves back by each
        // stage's (factor-1)*width entries.
        int span = n;
        int twiddleOffset = n;
        for (int step = 1; step <= factorCount; step++) {
            // Factors are taken from the end of fac. For n = 8 with fac {2, 4}: pass 1 uses 4 with
            // span 8, groups 2, width 1 and twiddleOffset 5. Pass 2 uses 2 with span 2, groups 1,
            // width 4 and twiddleOffset 1, reading wa[0] and wa[1].
            int factor = fac[factorCount - step];
            // groups counts the independent sub-blocks and width the values per block; blockLength
            // = width*groups is the size of one of the factor's blocks.
            int groups = span / factor;
            int width = n / span;
            int blockLength = width * groups;
            // twiddleOffset now names, one-based, the first entry of this stage's runs. The
            // butterflies take zero-based starts, hence the -1 on each argument.
            twiddleOffset += -(factor - 1) * width;
            readScratch = 1 - readScratch;
            // For radix 4, the three twiddle runs lie width entries apart.
            if (factor == 4) {
                int twiddle2 = twiddleOffset + width;
                int twiddle3 = twiddle2 + width;
                if (readScratch != 0) {
                    forwardFactor4(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1);
                } else {
                    forwardFactor4(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1);
                }
            } else if (factor == 2) {
                // Radix 2 is done inline for one group only. That suffices because fac holds at
                // most one 2, stored at index 0. forward reaches it last, when span has shrunk to
                // 2, so groups is 1.
                if (readScratch != 0) {
                    // Column 0 of the two halves gives their sum at the front and their difference
                    // at the end of the 2*width output.
                    work[0] = scratch[0] + scratch[width];
                    work[(width << 1) - 1] = scratch[0] - scratch[width];
                    if (width != 1) {
                        int mirrorBase = width + 2;
                        // Each odd column j pairs the first half with the second half rotated by
                        // the conjugate of its twiddle pair. Sums go forward at j-2 and j-1;
                        // differences go backward from the mirror index width+2-j, so the second
                        // half is stored reversed.
                        for (int j = 3; j <= width; j += 2) {
                            int mirror = mirrorBase - j;
                            double re = wa[twiddleOffset + j - 4] * scratch[width + j - 2]
                                + wa[twiddleOffset + j - 3] * scratch[width + j - 1];
                            double im = wa[twiddleOffset + j - 4] * scratch[width + j - 1]
                                - wa[twiddleOffset + j - 3] * scratch[width + j - 2];
                            work[j - 1] = scratch[j - 1] + im;
                            work[mirror + width - 1] = im - scratch[j - 1];
                            work[j - 2] = scratch[j - 2] + re;
                            work[mirror + width - 2] = scratch[j - 2] - re;
                        }
                        // When width is even, the middle column has no partner. Its first-half
                        // value is copied as is, and its second-half value is negated into
                        // position width.
                        if (width % 2 != 1) {
                            work[width] = -scratch[width + width - 1];
                            work[width - 1] = scratch[width - 1];
                        }
                    }
                } else {
                    // Same butterfly with the roles of work and scratch swapped.
                    scratch[0] = work[0] + work[width];
                    scratch[(width << 1) - 1] = work[0] - work[width];
                    if (width != 1) {
                        int mirrorBase = width + 2;
                        for (int j = 3; j <= width; j += 2) {
                            int mirror = mirrorBase - j;
                            double re = wa[twiddleOffset + j - 4] * work[width + j - 2]
                                + wa[twiddleOffset + j - 3] * work[width + j - 1];
                            double im = wa[twiddleOffset + j - 4] * work[width + j - 1]
                                - wa[twiddleOffset + j - 3] * work[width + j - 2];
                            scratch[j - 1] = work[j - 1] + im;
                            scratch[mirror + width - 1] = im - work[j - 1];
                            scratch[j - 2] = work[j - 2] + re;
                            scratch[mirror + width - 2] = work[j - 2] - re;
                        }
                        if (width % 2 != 1) {
                            scratch[width] = -work[width + width - 1];
                            scratch[width - 1] = work[width - 1];
                        }
                    }
                }
            } else if (factor == 3) {
                // For radix 3, the run for index 2 starts width entries after the first.
                int twiddle2 = twiddleOffset + width;
                if (readScratch != 0) {
                    forwardFactor3(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1);
                } else {
                    forwardFactor3(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1);
                }
            } else if (factor == 5) {
                // For radix 5, the four twiddle runs lie width entries apart.
                int twiddle2 = twiddleOffset + width;
                int twiddle3 = twiddle2 + width;
                int twiddle4 = twiddle3 + width;
                if (readScratch != 0) {
                    forwardFactor5(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1,
                        twiddle4 - 1);
                } else {
                    forwardFactor5(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1,
                        twiddle4 - 1);
                }
            } else {
                // The general routine leaves its result in its data argument, but when width is 1
                // it reads its input from its work argument instead of data. Flipping again here
                // makes the buffer that holds the current data the work argument in that case.
                if (width == 1) {
                    readScratch = 1 - readScratch;
                }
                // readScratch is then set directly to where data went: scratch for the first call,
                // work for the second.
                if (readScratch != 0) {
                    forwardFactorAny(width, factor, groups, blockLength, scratch, scratch, scratch, work,
                        work, twiddleOffset - 1);
                    readScratch = 0;
                } else {
                    forwardFactorAny(width, factor, groups, blockLength, work, work, work, scratch,
                        scratch, twiddleOffset - 1);
                    readScratch = 1;
                }
            }
            // The remaining sub-transform length is the group count of this pass.
            span = groups;
        }
        // readScratch 0 marks scratch as holding the last result, per the convention above.
        return readScratch != 1 ? scratch : work;
    }

    /**
     * One radix-3 pass. in holds three blocks of groups*width values, with block p of group k at
     * p*groups*width + k*width; out holds the groups one after another, 3*width values each.
     * twiddle1 and twiddle2 are the zero-based starts of the two twiddle runs in wa.
     */
    private void forwardFactor3(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2) {
        double[] wa = this.wa;
        // Column 0 of every group: the total goes to the start of block 0, the real part to the
        // end of block 1 and the imaginary part to the start of block 2. For n = 3 (one group,
        // width 1) this yields {x0+x1+x2, x0-(x1+x2)/2, taui*(x2-x1)}.
        for (int k = 0; k < groups; k++) {
            double sum = in[groups * width + k * width] + in[2 * groups * width + k * width];
            out[k * 3 * width] = in[k * width] + sum;
            out[k * 3 * width + 2 * width] = taui * (in[2 * groups * width + k * width]
                - in[groups * width + k * width]);
            out[k * 3 * width + width + (width - 1)] = in[k * width] + taur * sum;
        }
        if (width != 1) {
            int mirrorBase = width + 2;
            // Both branches compute the same values and differ only in loop nesting. The group
            // loop is outermost when it is no longer than the column loop of (width-1)/2 steps.
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        // mirror = width+2-j pairs column j with a column counted from the far
                        // end; results for that partner are stored reversed in block 1.
                        int mirror = mirrorBase - j;
                        // re1/im1 and re2/im2 are blocks 1 and 2 multiplied by the conjugate of
                        // their twiddle pair (cos, sin): re*cos + im*sin and im*cos - re*sin.
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double sumRe = re1 + re2;
                        double sumIm = im1 + im2;
                        out[k * 3 * width + (j - 2)] = in[k * width + (j - 2)] + sumRe;
                        out[k * 3 * width + (j - 1)] = in[k * width + (j - 1)] + sumIm;
                        double midRe = in[k * width + (j - 2)] + taur * sumRe;
                        double midIm = in[k * width + (j - 1)] + taur * sumIm;
                        // rotRe and rotIm are the differences of the two rotated blocks scaled by
                        // taui. They are added for block 2 and subtracted into the reversed slots
                        // of block 1.
                        double rotRe = taui * (im1 - im2);
                        double rotIm = taui * (re2 - re1);
                        out[k * 3 * width + 2 * width + (j - 2)] = midRe + rotRe;
                        out[k * 3 * width + width + (mirror - 2)] = midRe - rotRe;
                        out[k * 3 * width + 2 * width + (j - 1)] = midIm + rotIm;
                        out[k * 3 * width + width + (mirror - 1)] = rotIm - midIm;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double sumRe = re1 + re2;
                        double sumIm = im1 + im2;
                        out[k * 3 * width + (j - 2)] = in[k * width + (j - 2)] + sumRe;
                        out[k * 3 * width + (j - 1)] = in[k * width + (j - 1)] + sumIm;
                        double midRe = in[k * width + (j - 2)] + taur * sumRe;
                        double midIm = in[k * width + (j - 1)] + taur * sumIm;
                        double rotRe = taui * (im1 - im2);
                        double rotIm = taui * (re2 - re1);
                        out[k * 3 * width + 2 * width + (j - 2)] = midRe + rotRe;
                        out[k * 3 * width + width + (mirror - 2)] = midRe - rotRe;
                        out[k * 3 * width + 2 * width + (j - 1)] = midIm + rotIm;
                        out[k * 3 * width + width + (mirror - 1)] = rotIm - midIm;
                    }
                }
            }
        }
    }

    /**
     * One radix-4 pass with the same in/out layout as the radix-3 pass, but four blocks per group.
     * For n = 4 it yields {x0+x1+x2+x3, x0-x2, x3-x1, x0-x1+x2-x3}.
     */
    private void forwardFactor4(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2, int twiddle3) {
        double[] wa = this.wa;
        // Column 0: the sum goes to the start of block 0 and the alternating sum sum02-sum13 to
        // the end of block 3. The real part x0-x2 goes to the end of block 1 and the imaginary
        // part x3-x1 to the start of block 2.
        for (int k = 0; k < groups; k++) {
            double sum13 = in[groups * width + k * width] + in[3 * groups * width + k * width];
            double sum02 = in[k * width] + in[2 * groups * width + k * width];
            out[(k << 2) * width] = sum13 + sum02;
            out[(k << 2) * width + 3 * width + (width - 1)] = sum02 - sum13;
            out[(k << 2) * width + width + (width - 1)] = in[k * width] - in[2 * groups * width + k * width];
            out[(k << 2) * width + 2 * width] = in[3 * groups * width + k * width]
                - in[groups * width + k * width];
        }
        // Odd columns exist only when width is 3 or more; width 2 leaves the loops empty and
        // reaches only the even-width step.
        if (width > 1) {
            int mirrorBase = width + 2;
            // Same values either way; only the nesting of the group and column loops differs.
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        int mirror = mirrorBase - j;
                        // Each of blocks 1 to 3 is rotated by the conjugate of its own twiddle run
                        // before the butterfly.
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double re3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 2)]
                            + wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 1)];
                        double im3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 1)]
                            - wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 2)];
                        double sumRe13 = re1 + re3;
                        double diffRe31 = re3 - re1;
                        double sumIm13 = im1 + im3;
                        double diffIm13 = im1 - im3;
                        double sumIm02 = in[k * width + (j - 1)] + im2;
                        double diffIm02 = in[k * width + (j - 1)] - im2;
                        double sumRe02 = in[k * width + (j - 2)] + re2;
                        double diffRe02 = in[k * width + (j - 2)] - re2;
                        // Sums go forward into blocks 0 and 2, and differences into the reversed
                        // slots of blocks 3 and 1 at mirror = width+2-j.
                        out[(k << 2) * width + (j - 2)] = sumRe13 + sumRe02;
                        out[(k << 2) * width + 3 * width + (mirror - 2)] = sumRe02 - sumRe13;
                        out[(k << 2) * width + (j - 1)] = sumIm13 + sumIm02;
                        out[(k << 2) * width + 3 * width + (mirror - 1)] = sumIm13 - sumIm02;
                        out[(k << 2) * width + 2 * width + (j - 2)] = diffIm13 + diffRe02;
                        out[(k << 2) * width + width + (mirror - 2)] = diffRe02 - diffIm13;
                        out[(k << 2) * width + 2 * width + (j - 1)] = diffRe31 + diffIm02;
                        out[(k << 2) * width + width + (mirror - 1)] = diffRe31 - diffIm02;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double re3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 2)]
                            + wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 1)];
                        double im3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 1)]
                            - wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 2)];
                        double sumRe13 = re1 + re3;
                        double diffRe31 = re3 - re1;
                        double sumIm13 = im1 + im3;
                        double diffIm13 = im1 - im3;
                        double sumIm02 = in[k * width + (j - 1)] + im2;
                        double diffIm02 = in[k * width + (j - 1)] - im2;
                        double sumRe02 = in[k * width + (j - 2)] + re2;
                        double diffRe02 = in[k * width + (j - 2)] - re2;
                        out[(k << 2) * width + (j - 2)] = sumRe13 + sumRe02;
                        out[(k << 2) * width + 3 * width + (mirror - 2)] = sumRe02 - sumRe13;
                        out[(k << 2) * width + (j - 1)] = sumIm13 + sumIm02;
                        out[(k << 2) * width + 3 * width + (mirror - 1)] = sumIm13 - sumIm02;
                        out[(k << 2) * width + 2 * width + (j - 2)] = diffIm13 + diffRe02;
                        out[(k << 2) * width + width + (mirror - 2)] = diffRe02 - diffIm13;
                        out[(k << 2) * width + 2 * width + (j - 1)] = diffRe31 + diffIm02;
                        out[(k << 2) * width + width + (mirror - 1)] = diffRe31 - diffIm02;
                    }
                }
            }
            // With even width, the last column (width-1) has no mirror partner. Its blocks 1 and 3
            // are combined through hsqt2, a rotation by an eighth of a turn, instead of table
            // twiddles. The results go to the last column of blocks 0 and 2 and the first column
            // of blocks 1 and 3.
            if (width % 2 == 0) {
                for (int k = 0; k < groups; k++) {
                    double rotIm = -hsqt2
                        * (in[groups * width + k * width + (width - 1)]
                            + in[3 * groups * width + k * width + (width - 1)]);
                    double rotRe = hsqt2
                        * (in[groups * width + k * width + (width - 1)]
                            - in[3 * groups * width + k * width + (width - 1)]);
                    out[(k << 2) * width + (width - 1)] = rotRe + in[k * width + (width - 1)];
                    out[(k << 2) * width + 2 * width + (width - 1)] = in[k * width + (width - 1)] - rotRe;
                    out[(k << 2) * width + width] = rotIm - in[2 * groups * width + k * width + (width - 1)];
                    out[(k << 2) * width + 3 * width] = rotIm + in[2 * groups * width + k * width + (width - 1)];
                }
            }
        }
    }

    /**
     * One radix-5 pass with the same layout, five blocks per group; the four fixed constants
     * supply the rotations.
     */
    private void forwardFactor5(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2, int twiddle3, int twiddle4) {
        double[] wa = this.wa;
        // Column 0: for n = 5 this writes {total, real 1, imaginary 1, real 2, imaginary 2}. Real
        // 1 is x0 + tr11*(x1+x4) + tr12*(x2+x3), and real 2 is x0 + tr12*(x1+x4) + tr11*(x2+x3).
        for (int k = 0; k < groups; k++) {
            double sum14 = in[4 * groups * width + k * width] + in[groups * width + k * width];
            double diff41 = in[4 * groups * width + k * width] - in[groups * width + k * width];
            double sum23 = in[3 * groups * width + k * width] + in[2 * groups * width + k * width];
            double diff32 = in[3 * groups * width + k * width] - in[2 * groups * width + k * width];
            out[k * 5 * width] = in[k * width] + sum14 + sum23;
            out[k * 5 * width + width + (width - 1)] = in[k * width] + tr11 * sum14 + tr12 * sum23;
            out[k * 5 * width + 2 * width] = ti11 * diff41 + ti12 * diff32;
            out[k * 5 * width + 3 * width + (width - 1)] = in[k * width] + tr12 * sum14 + tr11 * sum23;
            out[k * 5 * width + 4 * width] = ti12 * diff41 - ti11 * diff32;
        }
        if (width != 1) {
            int mirrorBase = width + 2;
            // Same values in both branches; only the loop nesting changes.
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        int mirror = mirrorBase - j;
                        // Blocks 1 to 4 are each rotated by the conjugate of their twiddle pair.
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double re3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 2)]
                            + wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 1)];
                        double im3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 1)]
                            - wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 2)];
                        double re4 = wa[twiddle4 + j - 3] * in[4 * groups * width + k * width + (j - 2)]
                            + wa[twiddle4 + j - 2] * in[4 * groups * width + k * width + (j - 1)];
                        double im4 = wa[twiddle4 + j - 3] * in[4 * groups * width + k * width + (j - 1)]
                            - wa[twiddle4 + j - 2] * in[4 * groups * width + k * width + (j - 2)];
                        // Pairs 1/4 and 2/3 are folded into sums and differences, so the two
                        // output terms need only the four fixed constants.
                        double sumRe14 = re1 + re4;
                        double diffRe41 = re4 - re1;
                        double diffIm14 = im1 - im4;
                        double sumIm14 = im1 + im4;
                        double sumRe23 = re2 + re3;
                        double diffRe32 = re3 - re2;
                        double diffIm23 = im2 - im3;
                        double sumIm23 = im2 + im3;
                        out[k * 5 * width + (j - 2)] = in[k * width + (j - 2)] + sumRe14 + sumRe23;
                        out[k * 5 * width + (j - 1)] = in[k * width + (j - 1)] + sumIm14 + sumIm23;
                        double midRe1 = in[k * width + (j - 2)] + tr11 * sumRe14 + tr12 * sumRe23;
                        double midIm1 = in[k * width + (j - 1)] + tr11 * sumIm14 + tr12 * sumIm23;
                        double midRe2 = in[k * width + (j - 2)] + tr12 * sumRe14 + tr11 * sumRe23;
                        double midIm2 = in[k * width + (j - 1)] + tr12 * sumIm14 + tr11 * sumIm23;
                        double rotRe1 = ti11 * diffIm14 + ti12 * diffIm23;
                        double rotIm1 = ti11 * diffRe41 + ti12 * diffRe32;
                        double rotRe2 = ti12 * diffIm14 - ti11 * diffIm23;
                        double rotIm2 = ti12 * diffRe41 - ti11 * diffRe32;
                        // Term 1 goes forward into block 2 and reversed into block 1; term 2 goes
                        // forward into block 4 and reversed into block 3.
                        out[k * 5 * width + 2 * width + (j - 2)] = midRe1 + rotRe1;
                        out[k * 5 * width + width + (mirror - 2)] = midRe1 - rotRe1;
                        out[k * 5 * width + 2 * width + (j - 1)] = midIm1 + rotIm1;
                        out[k * 5 * width + width + (mirror - 1)] = rotIm1 - midIm1;
                        out[k * 5 * width + 4 * width + (j - 2)] = midRe2 + rotRe2;
                        out[k * 5 * width + 3 * width + (mirror - 2)] = midRe2 - rotRe2;
                        out[k * 5 * width + 4 * width + (j - 1)] = midIm2 + rotIm2;
                        out[k * 5 * width + 3 * width + (mirror - 1)] = rotIm2 - midIm2;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double re1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 2)]
                            + wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 1)];
                        double im1 = wa[twiddle1 + j - 3] * in[groups * width + k * width + (j - 1)]
                            - wa[twiddle1 + j - 2] * in[groups * width + k * width + (j - 2)];
                        double re2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 2)]
                            + wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 1)];
                        double im2 = wa[twiddle2 + j - 3] * in[2 * groups * width + k * width + (j - 1)]
                            - wa[twiddle2 + j - 2] * in[2 * groups * width + k * width + (j - 2)];
                        double re3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 2)]
                            + wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 1)];
                        double im3 = wa[twiddle3 + j - 3] * in[3 * groups * width + k * width + (j - 1)]
                            - wa[twiddle3 + j - 2] * in[3 * groups * width + k * width + (j - 2)];
                        double re4 = wa[twiddle4 + j - 3] * in[4 * groups * width + k * width + (j - 2)]
                            + wa[twiddle4 + j - 2] * in[4 * groups * width + k * width + (j - 1)];
                        double im4 = wa[twiddle4 + j - 3] * in[4 * groups * width + k * width + (j - 1)]
                            - wa[twiddle4 + j - 2] * in[4 * groups * width + k * width + (j - 2)];
                        double sumRe14 = re1 + re4;
                        double diffRe41 = re4 - re1;
                        double diffIm14 = im1 - im4;
                        double sumIm14 = im1 + im4;
                        double sumRe23 = re2 + re3;
                        double diffRe32 = re3 - re2;
                        double diffIm23 = im2 - im3;
                        double sumIm23 = im2 + im3;
                        out[k * 5 * width + (j - 2)] = in[k * width + (j - 2)] + sumRe14 + sumRe23;
                        out[k * 5 * width + (j - 1)] = in[k * width + (j - 1)] + sumIm14 + sumIm23;
                        double midRe1 = in[k * width + (j - 2)] + tr11 * sumRe14 + tr12 * sumRe23;
                        double midIm1 = in[k * width + (j - 1)] + tr11 * sumIm14 + tr12 * sumIm23;
                        double midRe2 = in[k * width + (j - 2)] + tr12 * sumRe14 + tr11 * sumRe23;
                        double midIm2 = in[k * width + (j - 1)] + tr12 * sumIm14 + tr11 * sumIm23;
                        double rotRe1 = ti11 * diffIm14 + ti12 * diffIm23;
                        double rotIm1 = ti11 * diffRe41 + ti12 * diffRe32;
                        double rotRe2 = ti12 * diffIm14 - ti11 * diffIm23;
                        double rotIm2 = ti12 * diffRe41 - ti11 * diffRe32;
                        out[k * 5 * width + 2 * width + (j - 2)] = midRe1 + rotRe1;
                        out[k * 5 * width + width + (mirror - 2)] = midRe1 - rotRe1;
                        out[k * 5 * width + 2 * width + (j - 1)] = midIm1 + rotIm1;
                        out[k * 5 * width + width + (mirror - 1)] = rotIm1 - midIm1;
                        out[k * 5 * width + 4 * width + (j - 2)] = midRe2 + rotRe2;
                        out[k * 5 * width + 3 * width + (mirror - 2)] = midRe2 - rotRe2;
                        out[k * 5 * width + 4 * width + (j - 1)] = midIm2 + rotIm2;
                        out[k * 5 * width + 3 * width + (mirror - 1)] = rotIm2 - midIm2;
                    }
                }
            }
        }
    }

    /**
     * Forward pass for any factor other than 2 to 5. forward passes one array as data, dataBlocks
     * and dataRows, and another as work and workRows, one name per index pattern: blocks of
     * groups*width, rows of blockLength, and the interleaved output k*factor*width. The result is
     * left in data. When width is 1 the input is read from work, otherwise from data. For n = 7
     * the output is {total, C1, S1, C2, S2, C3, S3}, where Cp and Sp are the cosine and sine sums
     * for term p.
     */
    private void forwardFactorAny(int width, int factor, int groups, int blockLength, double[] data,
            double[] dataBlocks, double[] dataRows, double[] work, double[] workRows, int twiddleOffset) {
        double[] wa = this.wa;
        // Per-rotation state for the chunked path used when blockLength is 1; it is allocated on
        // every call.
        double[] sinAcc = new double[LSIZE];
        double[] cosAcc = new double[LSIZE];
        double[] cosBase = new double[LSIZE];
        double[] sinBase = new double[LSIZE];
        double[] cosFirst = new double[LSIZE];
        double[] sinFirst = new double[LSIZE];
        // cos and sin of 2π/factor. Later angles are reached by repeated rotation instead of fresh
        // calls to Math.cos and Math.sin.
        double angle = tpi / factor;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // half is the number of blocks up to the middle. Block p (1-based, 2 to half) is paired
        // with mirror block factor+2-p; for factor 7 that gives 2 with 7, 3 with 6, and 4 with 5.
        int half = (factor + 1) / 2;
        int mirrorBase = factor + 2;
        int colMirrorBase = width + 2;
        int halfWidth = (width - 1) / 2;
        // With width 1 no twiddles apply: block 1 is copied from work into data, and the other
        // blocks are read straight from work further down.
        if (width == 1) {
            dataRows[0] = workRows[0];
            if (blockLength != 1) {
                for (int m = 2; m <= blockLength; m++) {
                    dataRows[m - 1] = workRows[m - 1];
                }
            }
        } else {
            // Otherwise block 1 and column 0 of every later block are copied into work unchanged;
            // the odd column pairs of blocks 2 to factor are then rotated into work by the
            // conjugate of their twiddle run.
            workRows[0] = dataRows[0];
            if (blockLength != 1) {
                for (int m = 2; m <= blockLength; m++) {
                    workRows[m - 1] = dataRows[m - 1];
                }
            }
            for (int p = 2; p <= factor; p++) {
                for (int k = 0; k < groups; k++) {
                    int pos = (p - 1) * groups * width + k * width;
                    work[pos] = dataBlocks[pos];
                }
            }
            // Both branches give the same values; halfWidth < groups puts the group loop
            // innermost.
            if (halfWidth < groups) {
                int twiddleBase = -width;
                for (int p = 1; p <= factor - 1; p++) {
                    for (int q = 1; q <= (width - 1) / 2; q++) {
                        for (int k = 0; k < groups; k++) {
                            int re = p * groups * width + k * width + ((q << 1) - 1);
                            // tw is the zero-based cos entry for block index p and column pair q.
                            // Run p-1 starts width entries after run p-2, hence twiddleOffset -
                            // width + width*p.
                            int tw = twiddleOffset + twiddleBase + width * p + ((q - 1) << 1);
                            int im = re + 1;
                            int twIm = tw + 1;
                            work[re] = wa[tw] * dataBlocks[re] + wa[twIm] * dataBlocks[im];
                            work[im] = wa[tw] * dataBlocks[im] - wa[twIm] * dataBlocks[re];
                        }
                    }
                }
                // Each column pair of block p and its mirror is folded back into data, with sums
                // in block p and differences in the mirror block, ready for the cosine and sine
                // sums.
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int j = 3; j <= width; j += 2) {
                        for (int k = 0; k < groups; k++) {
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorRe = (mirrorBlock - 1) * groups * width + k * width + (j - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            dataBlocks[re] = work[re] + work[mirrorRe];
                            dataBlocks[mirrorRe] = work[im] - work[mirrorIm];
                            dataBlocks[im] = work[im] + work[mirrorIm];
                            dataBlocks[mirrorIm] = work[mirrorRe] - work[re];
                        }
                    }
                }
            } else {
                int twiddleBase = -width;
                for (int p = 1; p <= factor - 1; p++) {
                    for (int k = 0; k < groups; k++) {
                        for (int q = 1; q <= (width - 1) / 2; q++) {
                            int re = p * groups * width + k * width + ((q << 1) - 1);
                            int twIm = twiddleOffset + twiddleBase + width * p + (q << 1) - 1;
                            int tw = twIm - 1;
                            int im = re + 1;
                            work[re] = wa[tw] * dataBlocks[re] + wa[twIm] * dataBlocks[im];
                            work[im] = wa[tw] * dataBlocks[im] - wa[twIm] * dataBlocks[re];
                        }
                    }
                }
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int k = 0; k < groups; k++) {
                        for (int j = 3; j <= width; j += 2) {
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorRe = (mirrorBlock - 1) * groups * width + k * width + (j - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            dataBlocks[re] = work[re] + work[mirrorRe];
                            dataBlocks[mirrorRe] = work[im] - work[mirrorIm];
                            dataBlocks[im] = work[im] + work[mirrorIm];
                            dataBlocks[mirrorIm] = work[mirrorRe] - work[re];
                        }
                    }
                }
            }
        }
        // Column 0 gets the same folding, with no imaginary partner.
        for (int p = 2; p <= half; p++) {
            int mirrorBlock = mirrorBase - p;
            for (int k = 0; k < groups; k++) {
                int re = (p - 1) * groups * width + k * width;
                int mirrorRe = (mirrorBlock - 1) * groups * width + k * width;
                dataBlocks[re] = work[re] + work[mirrorRe];
                dataBlocks[mirrorRe] = work[mirrorRe] - work[re];
            }
        }
        // cosAngle and sinAngle track the rotation for block p, (p-1)*2π/factor, advanced by one
        // complex multiplication per p.
        double cosAngle = 1.0;
        double sinAngle = 0.0;
        // With blockLength above 1, each row is a whole block, so one rotation pair per p is
        // applied across the row. Block p of workRows starts as row 1 plus the cosine times row 2,
        // and its mirror as the sine times the last row; the q loop then adds the other rows.
        if (blockLength != 1) {
            for (int p = 2; p <= half; p++) {
                int mirrorBlock = mirrorBase - p;
                double nextCos = cos * cosAngle - sin * sinAngle;
                sinAngle = cos * sinAngle + sin * cosAngle;
                cosAngle = nextCos;
                for (int m = 1; m <= blockLength; m++) {
                    workRows[(p - 1) * blockLength + (m - 1)] = dataRows[m - 1]
                        + cosAngle * dataRows[blockLength + m - 1];
                    workRows[(mirrorBlock - 1) * blockLength + (m - 1)] = sinAngle
                        * dataRows[(factor - 1) * blockLength + (m - 1)];
                }
                double stepCos = cosAngle;
                double stepSin = sinAngle;
                double accCos = cosAngle;
                double accSin = sinAngle;
                // acc advances by block p's angle at each q, so row q is weighted by the cosine or
                // sine of (p-1)(q-1)*2π/factor.
                for (int q = 3; q <= half; q++) {
                    int mirrorQ = mirrorBase - q;
                    double nextAccCos = stepCos * accCos - stepSin * accSin;
                    accSin = stepCos * accSin + stepSin * accCos;
                    accCos = nextAccCos;
                    for (int m = 1; m <= blockLength; m++) {
                        workRows[(p - 1) * blockLength + (m - 1)] += accCos
                            * dataRows[(q - 1) * blockLength + (m - 1)];
                        workRows[(mirrorBlock - 1) * blockLength + (m - 1)] += accSin
                            * dataRows[(mirrorQ - 1) * blockLength + (m - 1)];
                    }
                }
            }
            // Row 1 of work, still holding block 1 as it came in, gains the folded sums of rows 2
            // to half, which makes column 0 the total.
            for (int p = 2; p <= half; p++) {
                for (int m = 1; m <= blockLength; m++) {
                    workRows[m - 1] += dataRows[(p - 1) * blockLength + (m - 1)];
                }
            }
        } else {
            // process the rotations in chunks of LSIZE
            for (int start = 0; start <= half - 2; start += LSIZE) {
                // Chunked path for blockLength 1, meaning one group of width 1, so factor is the
                // whole remaining length. Rotations for up to LSIZE blocks are kept in arrays and
                // advanced together, with start+m as the zero-based block index. The running
                // cosAngle and sinAngle carry over between chunks.
                int min = Math.min(half - 1 - start, LSIZE);
                for (int m = 1; m <= min; m++) {
                    double nextCos = cos * cosAngle - sin * sinAngle;
                    sinAngle = cos * sinAngle + sin * cosAngle;
                    cosAngle = nextCos;
                    cosFirst[m - 1] = cosAngle;
                    cosBase[m - 1] = cosAngle;
                    cosAcc[m - 1] = cosAngle;
                    sinBase[m - 1] = sinAngle;
                    sinFirst[m - 1] = sinAngle;
                    sinAcc[m - 1] = sinAngle;
                }
                for (int m = 1; m <= min; m++) {
                    workRows[(start + m) * blockLength] = dataRows[0] + cosFirst[m - 1] * dataRows[blockLength];
                    // mirrorBase-start-m-2 is the zero-based index of mirror block factor+2-p.
                    workRows[(mirrorBase - start - m - 2) * blockLength] = sinFirst[m - 1]
                        * dataRows[(factor - 1) * blockLength];
                }
                // Here q runs from 1 to half-2 and stands for block q+2:
                // dataRows[(q+1)*blockLength] is that block, and mirrorBase-(q-1)-4 is its mirror.
                for (int q = 1; q <= half - 2; q++) {
                    for (int m = 1; m <= min; m++) {
                        // crossTerm keeps the old cosAcc so the sine update uses the value from
                        // before this rotation.
                        double crossTerm = sinBase[m - 1] * cosAcc[m - 1];
                        cosAcc[m - 1] = cosBase[m - 1] * cosAcc[m - 1] - sinBase[m - 1] * sinAcc[m - 1];
                        workRows[(start + m) * blockLength] += cosAcc[m - 1] * dataRows[(q + 1) * blockLength];
                        sinAcc[m - 1] = cosBase[m - 1] * sinAcc[m - 1] + crossTerm;
                        workRows[(mirrorBase - start - m - 2) * blockLength] += sinAcc[m - 1]
                            * dataRows[(mirrorBase - (q - 1) - 4) * blockLength];
                    }
                }
            }
            for (int p = 2; p <= half; p++) {
                workRows[0] += dataRows[(p - 1) * blockLength];
            }
        }
        // Block 1 of work goes to the first width values of each group in data; the two branches
        // differ only in loop order.
        if (width >= groups) {
            for (int k = 0; k < groups; k++) {
                for (int m = 1; m <= width; m++) {
                    data[k * factor * width + (m - 1)] = work[k * width + (m - 1)];
                }
            }
        } else {
            for (int m = 1; m <= width; m++) {
                for (int k = 0; k < groups; k++) {
                    data[k * factor * width + (m - 1)] = work[k * width + (m - 1)];
                }
            }
        }
        // For each pair p, the column-0 results are packed into group k of data: the real part at
        // the end of block 2p-3 and the imaginary part at the start of block 2p-2 (zero-based).
        // For n = 7, data[1] = C1, data[2] = S1, data[3] = C2, and so on.
        for (int p = 2; p <= half; p++) {
            int mirrorBlock = mirrorBase - p;
            int col = p + p;
            for (int k = 0; k < groups; k++) {
                data[k * factor * width + (col - 3) * width + (width - 1)] = work[(p - 1) * groups * width
                    + k * width];
                data[k * factor * width + (col - 2) * width] = work[(mirrorBlock - 1) * groups * width
                    + k * width];
            }
        }
        // Remaining columns: sums go forward into block 2p-2 and differences reversed into block
        // 2p-3 from mirror column width+2-j. The imaginary difference is taken as mirror minus
        // block p.
        if (width != 1) {
            if (halfWidth >= groups) {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    int col = p + p;
                    for (int k = 0; k < groups; k++) {
                        for (int j = 3; j <= width; j += 2) {
                            int mirrorCol = colMirrorBase - j;
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorRe = (mirrorBlock - 1) * groups * width + k * width + (j - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            data[k * factor * width + (col - 2) * width + (j - 2)] = work[re] + work[mirrorRe];
                            data[k * factor * width + (col - 3) * width + (mirrorCol - 2)] = work[re]
                                - work[mirrorRe];
                            data[k * factor * width + (col - 2) * width + (j - 1)] = work[im] + work[mirrorIm];
                            data[k * factor * width + (col - 3) * width + (mirrorCol - 1)] = work[mirrorIm]
                                - work[im];
                        }
                    }
                }
            } else {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    int col = p + p;
                    for (int j = 3; j <= width; j += 2) {
                        int mirrorCol = colMirrorBase - j;
                        for (int k = 0; k < groups; k++) {
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorRe = (mirrorBlock - 1) * groups * width + k * width + (j - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            data[k * factor * width + (col - 2) * width + (j - 2)] = work[re] + work[mirrorRe];
                            data[k * factor * width + (col - 3) * width + (mirrorCol - 2)] = work[re]
                                - work[mirrorRe];
                            data[k * factor * width + (col - 2) * width + (j - 1)] = work[im] + work[mirrorIm];
                            data[k * factor * width + (col - 3) * width + (mirrorCol - 1)] = work[mirrorIm]
                                - work[im];
                        }
                    }
                }
            }
        }
    }

    /**
     * Backward transform with no division by n: it takes n packed coefficients and returns a fresh
     * array of n values, leaving coef unchanged. For n = 4, the coefficients {1, 1, 0, 1} (forward
     * of {1, 0, 0, 0}) come back as {4, 0, 0, 0}. For n = 2, {a+b, a-b} comes back as {2a, 2b}.
     */
    public double[] backward(double[] coef) {
        int[] fac = this.fac;
        double[] wa = this.wa;
        // n comes from wa.length, as in forward.
        int n = wa.length;
        int factorCount = fac.length;
        if (coef.length != n) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "FFT.Length", new Object[] {
                "coef", new Integer(coef.length), new Integer(n)
            });
        }
        // Copies coef so the passes can overwrite it; work and scratch alternate as source and
        // target.
        double[] work = new double[coef.length];
        System.arraycopy(coef, 0, work, 0, coef.length);
        double[] scratch = new double[n];
        if (n == 1) {
            return work;
        }
        // readScratch 0 means the current data is in work and 1 means it is in scratch;
        // fixed-radix passes flip it after writing the other buffer.
        int readScratch = 0;
        // groups is the product of the factors already applied, starting at 1. twiddleOffset is
        // the one-based start of the current stage's runs, moving forward in the order the
        // constructor stored them.
        int groups = 1;
        int twiddleOffset = 1;
        for (int step = 1; step <= factorCount; step++) {
            // Factors go first to last, so fac[0], the only place a 2 can be, comes first while
            // groups is still 1.
            int factor = fac[step - 1];
            // span = factor*groups is the length of sub-transform this pass completes; width and
            // blockLength follow as in forward. For n = 12 with fac {4, 3}, pass 1 has groups 1,
            // width 3 and twiddleOffset 1, and pass 2 has groups 4, width 1 and twiddleOffset 10.
            int span = factor * groups;
            int width = n / span;
            int blockLength = width * groups;
            if (factor == 4) {
                int twiddle2 = twiddleOffset + width;
                int twiddle3 = twiddle2 + width;
                if (readScratch != 0) {
                    backwardFactor4(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1);
                } else {
                    backwardFactor4(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1, twiddle3 - 1);
                }
                readScratch = 1 - readScratch;
            } else if (factor == 2) {
                // Inline radix 2 for a single group, valid because a 2 can only be fac[0]. Column
                // 0: the first value plus and minus the last value of the 2*width span.
                if (readScratch != 0) {
                    work[0] = scratch[0] + scratch[(width << 1) - 1];
                    work[width] = scratch[0] - scratch[(width << 1) - 1];
                    if (width != 1) {
                        int mirrorBase = width + 2;
                        // Each odd column j is combined with its mirror width+2-j from the second
                        // half. The difference is then rotated by the twiddle pair as re*cos -
                        // im*sin and im*cos + re*sin, the opposite sense of forward's rotation.
                        for (int j = 3; j <= width; j += 2) {
                            int mirror = mirrorBase - j;
                            work[j - 2] = scratch[j - 2] + scratch[mirror + width - 2];
                            double re = scratch[j - 2] - scratch[mirror + width - 2];
                            work[j - 1] = scratch[j - 1] - scratch[mirror + width - 1];
                            double im = scratch[j - 1] + scratch[mirror + width - 1];
                            work[j + width - 2] = wa[twiddleOffset + j - 4] * re - wa[twiddleOffset + j - 3] * im;
                            work[j + width - 1] = wa[twiddleOffset + j - 4] * im + wa[twiddleOffset + j - 3] * re;
                        }
                        // Even width: the middle column is doubled, and the second half gets minus
                        // twice the value at position width.
                        if (width % 2 != 1) {
                            work[width - 1] = scratch[width - 1] + scratch[width - 1];
                            work[(width << 1) - 1] = -(scratch[width] + scratch[width]);
                        }
                    }
                } else {
                    scratch[0] = work[0] + work[(width << 1) - 1];
                    scratch[width] = work[0] - work[(width << 1) - 1];
                    if (width != 1) {
                        int mirrorBase = width + 2;
                        for (int j = 3; j <= width; j += 2) {
                            int mirror = mirrorBase - j;
                            scratch[j - 2] = work[j - 2] + work[mirror + width - 2];
                            double re = work[j - 2] - work[mirror + width - 2];
                            scratch[j - 1] = work[j - 1] - work[mirror + width - 1];
                            double im = work[j - 1] + work[mirror + width - 1];
                            scratch[j + width - 2] = wa[twiddleOffset + j - 4] * re - wa[twiddleOffset + j - 3] * im;
                            scratch[j + width - 1] = wa[twiddleOffset + j - 4] * im + wa[twiddleOffset + j - 3] * re;
                        }
                        if (width % 2 != 1) {
                            scratch[width - 1] = work[width - 1] + work[width - 1];
                            scratch[(width << 1) - 1] = -(work[width] + work[width]);
                        }
                    }
                }
                readScratch = 1 - readScratch;
            } else if (factor == 3) {
                int twiddle2 = twiddleOffset + width;
                if (readScratch != 0) {
                    backwardFactor3(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1);
                } else {
                    backwardFactor3(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1);
                }
                readScratch = 1 - readScratch;
            } else if (factor == 5) {
                int twiddle2 = twiddleOffset + width;
                int twiddle3 = twiddle2 + width;
                int twiddle4 = twiddle3 + width;
                if (readScratch != 0) {
                    backwardFactor5(width, groups, scratch, work, twiddleOffset - 1, twiddle2 - 1,
                        twiddle3 - 1, twiddle4 - 1);
                } else {
                    backwardFactor5(width, groups, work, scratch, twiddleOffset - 1, twiddle2 - 1,
                        twiddle3 - 1, twiddle4 - 1);
                }
                readScratch = 1 - readScratch;
            } else {
                // The general routine reads data. When width is 1 it leaves its result in its work
                // argument, otherwise in data, so only the first case changes buffers; hence the
                // flip below.
                if (readScratch != 0) {
                    backwardFactorAny(width, factor, groups, blockLength, scratch, scratch, scratch,
                        work, work, twiddleOffset - 1);
                } else {
                    backwardFactorAny(width, factor, groups, blockLength, work, work, work,
                        scratch, scratch, twiddleOffset - 1);
                }
                if (width == 1) {
                    readScratch = 1 - readScratch;
                }
            }
            // The next pass's groups is this pass's span, and the next stage's runs start after
            // this stage's factor-1 runs of width entries.
            groups = span;
            twiddleOffset += (factor - 1) * width;
        }
        // readScratch 1 marks scratch as holding the last result.
        return readScratch != 0 ? scratch : work;
    }

    /**
     * One backward radix-3 pass. in has the interleaved layout forwardFactor3 writes, 3*width
     * values per group; out has the three-block layout forwardFactor3 reads.
     */
    private void backwardFactor3(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2) {
        double[] wa = this.wa;
        // Column 0: the stored real and imaginary parts are doubled. For n = 3 and input {1, 1, 0}
        // (forward of {1, 0, 0}): out[0] = 1+2 = 3, mid = 1-1 = 0 and rot = 0, giving {3, 0, 0}.
        for (int k = 0; k < groups; k++) {
            double twiceRe = 2.0 * in[k * 3 * width + width + (width - 1)];
            double mid = in[k * 3 * width] + taur * twiceRe;
            out[k * width] = in[k * 3 * width] + twiceRe;
            double rot = taui * (2.0 * in[k * 3 * width + 2 * width]);
            out[groups * width + k * width] = mid - rot;
            out[2 * groups * width + k * width] = mid + rot;
        }
        if (width != 1) {
            int mirrorBase = width + 2;
            // Same values in both branches; only the loop nesting differs.
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        int mirror = mirrorBase - j;
                        // Column j of block 2 is combined with the reversed mirror column of block
                        // 1: real entries are added and imaginary entries subtracted, inverting
                        // how forwardFactor3 stored them.
                        double sumRe = in[k * 3 * width + 2 * width + (j - 2)] + in[k * 3 * width + width + (mirror - 2)];
                        double midRe = in[k * 3 * width + (j - 2)] + taur * sumRe;
                        out[k * width + (j - 2)] = in[k * 3 * width + (j - 2)] + sumRe;
                        double sumIm = in[k * 3 * width + 2 * width + (j - 1)] - in[k * 3 * width + width + (mirror - 1)];
                        double midIm = in[k * 3 * width + (j - 1)] + taur * sumIm;
                        out[k * width + (j - 1)] = in[k * 3 * width + (j - 1)] + sumIm;
                        double rotIm = taui
                            * (in[k * 3 * width + 2 * width + (j - 2)] - in[k * 3 * width + width + (mirror - 2)]);
                        double rotRe = taui
                            * (in[k * 3 * width + 2 * width + (j - 1)] + in[k * 3 * width + width + (mirror - 1)]);
                        double re1 = midRe - rotRe;
                        double re2 = midRe + rotRe;
                        double im1 = midIm + rotIm;
                        double im2 = midIm - rotIm;
                        // Blocks 1 and 2 are rotated by their twiddle pair as re*cos - im*sin and
                        // im*cos + re*sin, the opposite sense of forwardFactor3.
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double sumRe = in[k * 3 * width + 2 * width + (j - 2)] + in[k * 3 * width + width + (mirror - 2)];
                        double midRe = in[k * 3 * width + (j - 2)] + taur * sumRe;
                        out[k * width + (j - 2)] = in[k * 3 * width + (j - 2)] + sumRe;
                        double sumIm = in[k * 3 * width + 2 * width + (j - 1)] - in[k * 3 * width + width + (mirror - 1)];
                        double midIm = in[k * 3 * width + (j - 1)] + taur * sumIm;
                        out[k * width + (j - 1)] = in[k * 3 * width + (j - 1)] + sumIm;
                        double rotIm = taui
                            * (in[k * 3 * width + 2 * width + (j - 2)] - in[k * 3 * width + width + (mirror - 2)]);
                        double rotRe = taui
                            * (in[k * 3 * width + 2 * width + (j - 1)] + in[k * 3 * width + width + (mirror - 1)]);
                        double re1 = midRe - rotRe;
                        double re2 = midRe + rotRe;
                        double im1 = midIm + rotIm;
                        double im2 = midIm - rotIm;
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                    }
                }
            }
        }
    }

    /**
     * One backward radix-4 pass. It reads the interleaved layout forwardFactor4 writes and writes
     * four blocks per group.
     */
    private void backwardFactor4(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2, int twiddle3) {
        double[] wa = this.wa;
        // Column 0: for n = 4 and input {r0, re1, im1, r2}, the outputs are r0+r2+2re1,
        // r0-r2-2im1, r0+r2-2re1 and r0-r2+2im1. So {1, 1, 0, 1} gives {4, 0, 0, 0}.
        for (int k = 0; k < groups; k++) {
            double diff0 = in[(k << 2) * width] - in[(k << 2) * width + 3 * width + (width - 1)];
            double sum0 = in[(k << 2) * width] + in[(k << 2) * width + 3 * width + (width - 1)];
            double twiceRe = 2.0 * in[(k << 2) * width + width + (width - 1)];
            double twiceIm = 2.0 * in[(k << 2) * width + 2 * width];
            out[k * width] = sum0 + twiceRe;
            out[groups * width + k * width] = diff0 - twiceIm;
            out[2 * groups * width + k * width] = sum0 - twiceRe;
            out[3 * groups * width + k * width] = diff0 + twiceIm;
        }
        if (width > 1) {
            int mirrorBase = width + 2;
            // Same values either way; only the loop nesting differs.
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        int mirror = mirrorBase - j;
                        // Column j of blocks 0 and 2 is paired with the reversed mirror column of
                        // blocks 3 and 1. The sums and differences rebuild the four terms before
                        // blocks 1 to 3 are rotated by their twiddles.
                        double imSum = in[(k << 2) * width + (j - 1)] + in[(k << 2) * width + 3 * width + (mirror - 1)];
                        double imDiff = in[(k << 2) * width + (j - 1)] - in[(k << 2) * width + 3 * width + (mirror - 1)];
                        double imDiff21 = in[(k << 2) * width + 2 * width + (j - 1)]
                            - in[(k << 2) * width + width + (mirror - 1)];
                        double imSum21 = in[(k << 2) * width + 2 * width + (j - 1)]
                            + in[(k << 2) * width + width + (mirror - 1)];
                        double reDiff = in[(k << 2) * width + (j - 2)] - in[(k << 2) * width + 3 * width + (mirror - 2)];
                        double reSum = in[(k << 2) * width + (j - 2)] + in[(k << 2) * width + 3 * width + (mirror - 2)];
                        double reDiff21 = in[(k << 2) * width + 2 * width + (j - 2)]
                            - in[(k << 2) * width + width + (mirror - 2)];
                        double reSum21 = in[(k << 2) * width + 2 * width + (j - 2)]
                            + in[(k << 2) * width + width + (mirror - 2)];
                        out[k * width + (j - 2)] = reSum + reSum21;
                        double re2 = reSum - reSum21;
                        out[k * width + (j - 1)] = imDiff + imDiff21;
                        double im2 = imDiff - imDiff21;
                        double re1 = reDiff - imSum21;
                        double re3 = reDiff + imSum21;
                        double im1 = imSum + reDiff21;
                        double im3 = imSum - reDiff21;
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                        out[3 * groups * width + k * width + (j - 2)] = wa[twiddle3 + j - 3] * re3
                            - wa[twiddle3 + j - 2] * im3;
                        out[3 * groups * width + k * width + (j - 1)] = wa[twiddle3 + j - 3] * im3
                            + wa[twiddle3 + j - 2] * re3;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double imSum = in[(k << 2) * width + (j - 1)] + in[(k << 2) * width + 3 * width + (mirror - 1)];
                        double imDiff = in[(k << 2) * width + (j - 1)] - in[(k << 2) * width + 3 * width + (mirror - 1)];
                        double imDiff21 = in[(k << 2) * width + 2 * width + (j - 1)]
                            - in[(k << 2) * width + width + (mirror - 1)];
                        double imSum21 = in[(k << 2) * width + 2 * width + (j - 1)]
                            + in[(k << 2) * width + width + (mirror - 1)];
                        double reDiff = in[(k << 2) * width + (j - 2)] - in[(k << 2) * width + 3 * width + (mirror - 2)];
                        double reSum = in[(k << 2) * width + (j - 2)] + in[(k << 2) * width + 3 * width + (mirror - 2)];
                        double reDiff21 = in[(k << 2) * width + 2 * width + (j - 2)]
                            - in[(k << 2) * width + width + (mirror - 2)];
                        double reSum21 = in[(k << 2) * width + 2 * width + (j - 2)]
                            + in[(k << 2) * width + width + (mirror - 2)];
                        out[k * width + (j - 2)] = reSum + reSum21;
                        double re2 = reSum - reSum21;
                        out[k * width + (j - 1)] = imDiff + imDiff21;
                        double im2 = imDiff - imDiff21;
                        double re1 = reDiff - imSum21;
                        double re3 = reDiff + imSum21;
                        double im1 = imSum + reDiff21;
                        double im3 = imSum - reDiff21;
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                        out[3 * groups * width + k * width + (j - 2)] = wa[twiddle3 + j - 3] * re3
                            - wa[twiddle3 + j - 2] * im3;
                        out[3 * groups * width + k * width + (j - 1)] = wa[twiddle3 + j - 3] * im3
                            + wa[twiddle3 + j - 2] * re3;
                    }
                }
            }
            // Even width: the unpaired last column is rebuilt with sqrt2 instead of table
            // twiddles, the counterpart of the hsqt2 step in forwardFactor4.
            if (width % 2 != 1) {
                for (int k = 0; k < groups; k++) {
                    double imSum = in[(k << 2) * width + width] + in[(k << 2) * width + 3 * width];
                    double imDiff = in[(k << 2) * width + 3 * width] - in[(k << 2) * width + width];
                    double reDiff = in[(k << 2) * width + (width - 1)] - in[(k << 2) * width + 2 * width + (width - 1)];
                    double reSum = in[(k << 2) * width + (width - 1)] + in[(k << 2) * width + 2 * width + (width - 1)];
                    out[k * width + (width - 1)] = reSum + reSum;
                    out[groups * width + k * width + (width - 1)] = sqrt2 * (reDiff - imSum);
                    out[2 * groups * width + k * width + (width - 1)] = imDiff + imDiff;
                    out[3 * groups * width + k * width + (width - 1)] = -sqrt2 * (reDiff + imSum);
                }
            }
        }
    }

    /**
     * One backward radix-5 pass. It reads the layout forwardFactor5 writes and writes five blocks
     * per group.
     */
    private void backwardFactor5(int width, int groups, double[] in, double[] out, int twiddle1,
            int twiddle2, int twiddle3, int twiddle4) {
        double[] wa = this.wa;
        // Column 0: the real and imaginary parts of terms 1 and 2 are doubled. The fixed constants
        // then rebuild outputs 1 and 4 as mid1 - rot1 and mid1 + rot1, and outputs 2 and 3 as mid2
        // - rot2 and mid2 + rot2.
        for (int k = 0; k < groups; k++) {
            double twiceIm1 = 2.0 * in[k * 5 * width + 2 * width];
            double twiceIm2 = 2.0 * in[k * 5 * width + 4 * width];
            double twiceRe1 = 2.0 * in[k * 5 * width + width + (width - 1)];
            double twiceRe2 = 2.0 * in[k * 5 * width + 3 * width + (width - 1)];
            out[k * width] = in[k * 5 * width] + twiceRe1 + twiceRe2;
            double mid1 = in[k * 5 * width] + tr11 * twiceRe1 + tr12 * twiceRe2;
            double mid2 = in[k * 5 * width] + tr12 * twiceRe1 + tr11 * twiceRe2;
            double rot1 = ti11 * twiceIm1 + ti12 * twiceIm2;
            double rot2 = ti12 * twiceIm1 - ti11 * twiceIm2;
            out[groups * width + k * width] = mid1 - rot1;
            out[2 * groups * width + k * width] = mid2 - rot2;
            out[3 * groups * width + k * width] = mid2 + rot2;
            out[4 * groups * width + k * width] = mid1 + rot1;
        }
        if (width > 1) {
            int mirrorBase = width + 2;
            if ((width - 1) / 2 >= groups) {
                for (int k = 0; k < groups; k++) {
                    for (int j = 3; j <= width; j += 2) {
                        int mirror = mirrorBase - j;
                        // Column j of blocks 2 and 4 is combined with the reversed mirror column
                        // of blocks 1 and 3.
                        double imSum1 = in[k * 5 * width + 2 * width + (j - 1)] + in[k * 5 * width + width + (mirror - 1)];
                        double imDiff1 = in[k * 5 * width + 2 * width + (j - 1)] - in[k * 5 * width + width + (mirror - 1)];
                        double imSum2 = in[k * 5 * width + 4 * width + (j - 1)]
                            + in[k * 5 * width + 3 * width + (mirror - 1)];
                        double imDiff2 = in[k * 5 * width + 4 * width + (j - 1)]
                            - in[k * 5 * width + 3 * width + (mirror - 1)];
                        double reDiff1 = in[k * 5 * width + 2 * width + (j - 2)] - in[k * 5 * width + width + (mirror - 2)];
                        double reSum1 = in[k * 5 * width + 2 * width + (j - 2)] + in[k * 5 * width + width + (mirror - 2)];
                        double reDiff2 = in[k * 5 * width + 4 * width + (j - 2)]
                            - in[k * 5 * width + 3 * width + (mirror - 2)];
                        double reSum2 = in[k * 5 * width + 4 * width + (j - 2)]
                            + in[k * 5 * width + 3 * width + (mirror - 2)];
                        // Output 0 is the plain sum; outputs 1 to 4 come from the mid and rot
                        // pairs and are then rotated by their twiddle runs.
                        out[k * width + (j - 2)] = in[k * 5 * width + (j - 2)] + reSum1 + reSum2;
                        out[k * width + (j - 1)] = in[k * 5 * width + (j - 1)] + imDiff1 + imDiff2;
                        double midRe1 = in[k * 5 * width + (j - 2)] + tr11 * reSum1 + tr12 * reSum2;
                        double midIm1 = in[k * 5 * width + (j - 1)] + tr11 * imDiff1 + tr12 * imDiff2;
                        double midRe2 = in[k * 5 * width + (j - 2)] + tr12 * reSum1 + tr11 * reSum2;
                        double midIm2 = in[k * 5 * width + (j - 1)] + tr12 * imDiff1 + tr11 * imDiff2;
                        double rotIm1 = ti11 * reDiff1 + ti12 * reDiff2;
                        double rotRe1 = ti11 * imSum1 + ti12 * imSum2;
                        double rotIm2 = ti12 * reDiff1 - ti11 * reDiff2;
                        double rotRe2 = ti12 * imSum1 - ti11 * imSum2;
                        double re2 = midRe2 - rotRe2;
                        double re3 = midRe2 + rotRe2;
                        double im2 = midIm2 + rotIm2;
                        double im3 = midIm2 - rotIm2;
                        double re4 = midRe1 + rotRe1;
                        double re1 = midRe1 - rotRe1;
                        double im4 = midIm1 - rotIm1;
                        double im1 = midIm1 + rotIm1;
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                        out[3 * groups * width + k * width + (j - 2)] = wa[twiddle3 + j - 3] * re3
                            - wa[twiddle3 + j - 2] * im3;
                        out[3 * groups * width + k * width + (j - 1)] = wa[twiddle3 + j - 3] * im3
                            + wa[twiddle3 + j - 2] * re3;
                        out[4 * groups * width + k * width + (j - 2)] = wa[twiddle4 + j - 3] * re4
                            - wa[twiddle4 + j - 2] * im4;
                        out[4 * groups * width + k * width + (j - 1)] = wa[twiddle4 + j - 3] * im4
                            + wa[twiddle4 + j - 2] * re4;
                    }
                }
            } else {
                for (int j = 3; j <= width; j += 2) {
                    for (int k = 0; k < groups; k++) {
                        int mirror = mirrorBase - j;
                        double imSum1 = in[k * 5 * width + 2 * width + (j - 1)] + in[k * 5 * width + width + (mirror - 1)];
                        double imDiff1 = in[k * 5 * width + 2 * width + (j - 1)] - in[k * 5 * width + width + (mirror - 1)];
                        double imSum2 = in[k * 5 * width + 4 * width + (j - 1)]
                            + in[k * 5 * width + 3 * width + (mirror - 1)];
                        double imDiff2 = in[k * 5 * width + 4 * width + (j - 1)]
                            - in[k * 5 * width + 3 * width + (mirror - 1)];
                        double reDiff1 = in[k * 5 * width + 2 * width + (j - 2)] - in[k * 5 * width + width + (mirror - 2)];
                        double reSum1 = in[k * 5 * width + 2 * width + (j - 2)] + in[k * 5 * width + width + (mirror - 2)];
                        double reDiff2 = in[k * 5 * width + 4 * width + (j - 2)]
                            - in[k * 5 * width + 3 * width + (mirror - 2)];
                        double reSum2 = in[k * 5 * width + 4 * width + (j - 2)]
                            + in[k * 5 * width + 3 * width + (mirror - 2)];
                        out[k * width + (j - 2)] = in[k * 5 * width + (j - 2)] + reSum1 + reSum2;
                        out[k * width + (j - 1)] = in[k * 5 * width + (j - 1)] + imDiff1 + imDiff2;
                        double midRe1 = in[k * 5 * width + (j - 2)] + tr11 * reSum1 + tr12 * reSum2;
                        double midIm1 = in[k * 5 * width + (j - 1)] + tr11 * imDiff1 + tr12 * imDiff2;
                        double midRe2 = in[k * 5 * width + (j - 2)] + tr12 * reSum1 + tr11 * reSum2;
                        double midIm2 = in[k * 5 * width + (j - 1)] + tr12 * imDiff1 + tr11 * imDiff2;
                        double rotIm1 = ti11 * reDiff1 + ti12 * reDiff2;
                        double rotRe1 = ti11 * imSum1 + ti12 * imSum2;
                        double rotIm2 = ti12 * reDiff1 - ti11 * reDiff2;
                        double rotRe2 = ti12 * imSum1 - ti11 * imSum2;
                        double re2 = midRe2 - rotRe2;
                        double re3 = midRe2 + rotRe2;
                        double im2 = midIm2 + rotIm2;
                        double im3 = midIm2 - rotIm2;
                        double re4 = midRe1 + rotRe1;
                        double re1 = midRe1 - rotRe1;
                        double im4 = midIm1 - rotIm1;
                        double im1 = midIm1 + rotIm1;
                        out[groups * width + k * width + (j - 2)] = wa[twiddle1 + j - 3] * re1 - wa[twiddle1 + j - 2] * im1;
                        out[groups * width + k * width + (j - 1)] = wa[twiddle1 + j - 3] * im1 + wa[twiddle1 + j - 2] * re1;
                        out[2 * groups * width + k * width + (j - 2)] = wa[twiddle2 + j - 3] * re2
                            - wa[twiddle2 + j - 2] * im2;
                        out[2 * groups * width + k * width + (j - 1)] = wa[twiddle2 + j - 3] * im2
                            + wa[twiddle2 + j - 2] * re2;
                        out[3 * groups * width + k * width + (j - 2)] = wa[twiddle3 + j - 3] * re3
                            - wa[twiddle3 + j - 2] * im3;
                        out[3 * groups * width + k * width + (j - 1)] = wa[twiddle3 + j - 3] * im3
                            + wa[twiddle3 + j - 2] * re3;
                        out[4 * groups * width + k * width + (j - 2)] = wa[twiddle4 + j - 3] * re4
                            - wa[twiddle4 + j - 2] * im4;
                        out[4 * groups * width + k * width + (j - 1)] = wa[twiddle4 + j - 3] * im4
                            + wa[twiddle4 + j - 2] * re4;
                    }
                }
            }
        }
    }

    /**
     * Backward pass for any factor other than 2 to 5, with the same shared-array arguments as
     * forwardFactorAny. It unpacks the interleaved data into blocks of work and forms the cosine
     * and sine sums into data. It then recombines each pair into work and, if width exceeds 1,
     * rotates them by the twiddles back into data. So the result ends in work when width is 1 and
     * in data otherwise.
     */
    private void backwardFactorAny(int width, int factor, int groups, int blockLength, double[] data,
            double[] dataBlocks, double[] dataRows, double[] work, double[] workRows, int twiddleOffset) {
        double[] wa = this.wa;
        double[] sinAcc = new double[LSIZE];
        double[] cosAcc = new double[LSIZE];
        double[] cosBase = new double[LSIZE];
        double[] sinBase = new double[LSIZE];
        double[] cosFirst = new double[LSIZE];
        double[] sinFirst = new double[LSIZE];
        double angle = tpi / factor;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int colMirrorBase = width + 2;
        int halfWidth = (width - 1) / 2;
        int mirrorBase = factor + 2;
        int half = (factor + 1) / 2;
        // Block 1 of each group is unpacked first; the two branches differ only in loop order.
        if (width >= groups) {
            for (int k = 0; k < groups; k++) {
                for (int m = 1; m <= width; m++) {
                    work[k * width + (m - 1)] = data[k * factor * width + (m - 1)];
                }
            }
        } else {
            for (int m = 1; m <= width; m++) {
                for (int k = 0; k < groups; k++) {
                    work[k * width + (m - 1)] = data[k * factor * width + (m - 1)];
                }
            }
        }
        // Column 0 of term p is taken from the end of block 2p-3 and the start of block 2p-2 and
        // doubled, as in the fixed-radix passes.
        for (int p = 2; p <= half; p++) {
            int mirrorBlock = mirrorBase - p;
            int col = p + p;
            for (int k = 0; k < groups; k++) {
                int reSource = k * factor * width + (col - 3) * width + (width - 1);
                int imSource = k * factor * width + (col - 2) * width;
                work[(p - 1) * groups * width + k * width] = 2.0 * data[reSource];
                work[(mirrorBlock - 1) * groups * width + k * width] = 2.0 * data[imSource];
            }
        }
        if (width != 1) {
            if (halfWidth >= groups) {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int k = 0; k < groups; k++) {
                        for (int j = 3; j <= width; j += 2) {
                            int mirrorCol = colMirrorBase - j;
                            // re reads column j of block 2p-2 and mirrorRe the reversed column of
                            // block 2p-3; their sums and differences fill block p and its mirror.
                            int re = k * factor * width + ((p << 1) - 2) * width + (j - 2);
                            int mirrorRe = k * factor * width + ((p << 1) - 3) * width + (mirrorCol - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            work[(p - 1) * groups * width + k * width + (j - 2)] = data[re] + data[mirrorRe];
                            work[(mirrorBlock - 1) * groups * width + k * width + (j - 2)] = data[re] - data[mirrorRe];
                            work[(p - 1) * groups * width + k * width + (j - 1)] = data[im] - data[mirrorIm];
                            work[(mirrorBlock - 1) * groups * width + k * width + (j - 1)] = data[im] + data[mirrorIm];
                        }
                    }
                }
            } else {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int j = 3; j <= width; j += 2) {
                        int mirrorCol = colMirrorBase - j;
                        for (int k = 0; k < groups; k++) {
                            int re = k * factor * width + ((p << 1) - 2) * width + (j - 2);
                            int mirrorRe = k * factor * width + ((p << 1) - 3) * width + (mirrorCol - 2);
                            int im = re + 1;
                            int mirrorIm = mirrorRe + 1;
                            work[(p - 1) * groups * width + k * width + (j - 2)] = data[re] + data[mirrorRe];
                            work[(mirrorBlock - 1) * groups * width + k * width + (j - 2)] = data[re] - data[mirrorRe];
                            work[(p - 1) * groups * width + k * width + (j - 1)] = data[im] - data[mirrorIm];
                            work[(mirrorBlock - 1) * groups * width + k * width + (j - 1)] = data[im] + data[mirrorIm];
                        }
                    }
                }
            }
        }
        // Rotation for term p, advanced by one complex multiplication per p as in
        // forwardFactorAny.
        double cosAngle = 1.0;
        double sinAngle = 0.0;
        // For each p, data row p becomes work row 1 plus the cosine-weighted rows, and its mirror
        // row the sine-weighted mirror rows. These loops read work row 1 before the summation
        // below changes it, so the two steps must stay in this order.
        if (blockLength != 1) {
            for (int p = 2; p <= half; p++) {
                int mirrorBlock = mirrorBase - p;
                double nextCos = cos * cosAngle - sin * sinAngle;
                sinAngle = cos * sinAngle + sin * cosAngle;
                cosAngle = nextCos;
                for (int m = 1; m <= blockLength; m++) {
                    dataRows[(p - 1) * blockLength + (m - 1)] = workRows[m - 1]
                        + cosAngle * workRows[blockLength + (m - 1)];
                    dataRows[(mirrorBlock - 1) * blockLength + (m - 1)] = sinAngle
                        * workRows[(factor - 1) * blockLength + (m - 1)];
                }
                double stepCos = cosAngle;
                double stepSin = sinAngle;
                double accCos = cosAngle;
                double accSin = sinAngle;
                for (int q = 3; q <= half; q++) {
                    int mirrorQ = mirrorBase - q;
                    double nextAccCos = stepCos * accCos - stepSin * accSin;
                    accSin = stepCos * accSin + stepSin * accCos;
                    accCos = nextAccCos;
                    for (int m = 1; m <= blockLength; m++) {
                        dataRows[(p - 1) * blockLength + (m - 1)] += accCos
                            * workRows[(q - 1) * blockLength + (m - 1)];
                        dataRows[(mirrorBlock - 1) * blockLength + (m - 1)] += accSin
                            * workRows[(mirrorQ - 1) * blockLength + (m - 1)];
                    }
                }
            }
            // Row 1 then gains rows 2 to half, so column 0 holds the first value plus twice the
            // real parts.
            for (int p = 2; p <= half; p++) {
                for (int m = 1; m <= blockLength; m++) {
                    workRows[m - 1] += workRows[(p - 1) * blockLength + (m - 1)];
                }
            }
        } else {
            // process the rotations in chunks of LSIZE
            for (int start = 0; start <= half - 2; start += LSIZE) {
                // Chunked path for blockLength 1. Indices follow forwardFactorAny, but m is
                // zero-based here, so the block is start+m+1 and the mirror index
                // mirrorBase-start-m-3.
                int min = Math.min(half - 1 - start, LSIZE);
                for (int m = 0; m < min; m++) {
                    double nextCos = cos * cosAngle - sin * sinAngle;
                    sinAngle = cos * sinAngle + sin * cosAngle;
                    cosAngle = nextCos;
                    cosFirst[m] = cosAngle;
                    cosBase[m] = cosAngle;
                    cosAcc[m] = cosAngle;
                    sinBase[m] = sinAngle;
                    sinFirst[m] = sinAngle;
                    sinAcc[m] = sinAngle;
                }
                for (int m = 0; m < min; m++) {
                    dataRows[(start + m + 1) * blockLength] = workRows[0] + cosFirst[m] * workRows[blockLength];
                    dataRows[(mirrorBase - start - m - 3) * blockLength] = sinFirst[m]
                        * workRows[(factor - 1) * blockLength];
                }
                for (int q = 1; q <= half - 2; q++) {
                    for (int m = 0; m < min; m++) {
                        double crossTerm = sinBase[m] * cosAcc[m];
                        cosAcc[m] = cosBase[m] * cosAcc[m] - sinBase[m] * sinAcc[m];
                        dataRows[(start + m + 1) * blockLength] += cosAcc[m] * workRows[(q + 1) * blockLength];
                        sinAcc[m] = cosBase[m] * sinAcc[m] + crossTerm;
                        dataRows[(mirrorBase - start - m - 3) * blockLength] += sinAcc[m]
                            * workRows[(mirrorBase - (q - 1) - 4) * blockLength];
                    }
                }
            }
            for (int p = 2; p <= half; p++) {
                workRows[0] += workRows[(p - 1) * blockLength];
            }
        }
        // Column 0 of each pair is split back: block p gets the cosine sum minus the sine sum, and
        // the mirror block gets their sum.
        for (int p = 2; p <= half; p++) {
            int mirrorBlock = mirrorBase - p;
            for (int k = 0; k < groups; k++) {
                int re = (p - 1) * groups * width + k * width;
                int mirrorRe = (mirrorBlock - 1) * groups * width + k * width;
                work[re] = dataBlocks[re] - dataBlocks[mirrorRe];
                work[mirrorRe] = dataBlocks[re] + dataBlocks[mirrorRe];
            }
        }
        // With width above 1, the remaining columns are recombined the same way and then rotated
        // into data.
        if (width != 1) {
            if (halfWidth >= groups) {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int k = 0; k < groups; k++) {
                        for (int j = 3; j <= width; j += 2) {
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorIm = (mirrorBlock - 1) * groups * width + k * width + (j - 1);
                            int mirrorRe = mirrorIm - 1;
                            int im = re + 1;
                            // Real entries combine with the mirror's imaginary entry, and
                            // imaginary entries with the mirror's real entry.
                            work[re] = dataBlocks[re] - dataBlocks[mirrorIm];
                            work[mirrorRe] = dataBlocks[re] + dataBlocks[mirrorIm];
                            work[im] = dataBlocks[im] + dataBlocks[mirrorRe];
                            work[mirrorIm] = dataBlocks[im] - dataBlocks[mirrorRe];
                        }
                    }
                }
            } else {
                for (int p = 2; p <= half; p++) {
                    int mirrorBlock = mirrorBase - p;
                    for (int j = 3; j <= width; j += 2) {
                        for (int k = 0; k < groups; k++) {
                            int re = (p - 1) * groups * width + k * width + (j - 2);
                            int mirrorIm = (mirrorBlock - 1) * groups * width + k * width + (j - 1);
                            int mirrorRe = mirrorIm - 1;
                            int im = re + 1;
                            work[re] = dataBlocks[re] - dataBlocks[mirrorIm];
                            work[mirrorRe] = dataBlocks[re] + dataBlocks[mirrorIm];
                            work[im] = dataBlocks[im] + dataBlocks[mirrorRe];
                            work[mirrorIm] = dataBlocks[im] - dataBlocks[mirrorRe];
                        }
                    }
                }
            }
            // Block 1 and column 0 of every other block go to data unchanged; the twiddle step
            // below writes only the odd column pairs.
            dataRows[0] = workRows[0];
            if (blockLength != 1) {
                for (int m = 2; m <= blockLength; m++) {
                    dataRows[m - 1] = workRows[m - 1];
                }
            }
            for (int p = 2; p <= factor; p++) {
                for (int k = 0; k < groups; k++) {
                    dataBlocks[(p - 1) * groups * width + k * width] = work[(p - 1) * groups * width + k * width];
                }
            }
            // Both branches rotate each odd column pair of blocks 2 to factor by its twiddle pair,
            // as re*cos - im*sin and im*cos + re*sin; only the loop order differs.
            if (halfWidth < groups) {
                int twiddleBase = -width;
                for (int p = 1; p <= factor - 1; p++) {
                    for (int q = 1; q <= (width - 1) / 2; q++) {
                        for (int k = 0; k < groups; k++) {
                            int re = p * groups * width + k * width + ((q << 1) - 1);
                            int tw = twiddleOffset + twiddleBase + width * p + ((q - 1) << 1);
                            int twIm = tw + 1;
                            int im = re + 1;
                            dataBlocks[re] = wa[tw] * work[re] - wa[twIm] * work[im];
                            dataBlocks[im] = wa[tw] * work[im] + wa[twIm] * work[re];
                        }
                    }
                }
            } else {
                int twiddleBase = -width;
                for (int p = 1; p <= factor - 1; p++) {
                    for (int k = 0; k < groups; k++) {
                        for (int q = 1; q <= (width - 1) / 2; q++) {
                            int re = p * groups * width + k * width + ((q << 1) - 1);
                            int tw = twiddleOffset + twiddleBase + width * p + (q << 1) - 2;
                            int twIm = tw + 1;
                            int im = re + 1;
                            dataBlocks[re] = wa[tw] * work[re] - wa[twIm] * work[im];
                            dataBlocks[im] = wa[tw] * work[im] + wa[twIm] * work[re];
                        }
                    }
                }
            }
        }
    }
}
