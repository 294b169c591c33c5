package com.telvovio.math;

/**
 * Basic Linear Algebra Subprograms: vector and matrix kernels.
 * <p>
 * A vector argument <code>(x, xo, inc)</code> names the elements
 * <code>x[xo + i*inc]</code>, i = 0, ..., n-1; without <code>inc</code> the
 * stride is 1. The index functions (<code>iamax</code>, <code>ismin</code>, ...)
 * return the 1-based position of the element relative to <code>xo</code>, the
 * first one on ties, and 0 when n is less than 1.
 * </p>
 * <p>
 * A one-dimensional matrix argument <code>(a, aOff, lda)</code> is stored by
 * columns: element (i,j) is <code>a[aOff + i + j*lda]</code>. A two-dimensional
 * matrix argument <code>(a, p, q)</code> holds one column in each row of
 * <code>a</code>: element (i,j) is <code>a[p + j][q + i]</code>.
 * </p>
 */
public final class BLAS {

    /** The machine precision, 2<sup>-52</sup>. */
    public static double amach4 = 2.220446049250313e-16;

    /** The base 10 logarithm of the machine radix, log<sub>10</sub>(2). */
    public static double amach6 = 0.3010299956639812;

    private BLAS() {
    }

    /** Sets x<sub>i</sub> = a. */
    public static void set(int n, double a, double[] x, int xo, int inc) {
        for (int i = 0; i < n; i++) {
            x[xo + i * inc] = a;
        }
    }

    /** Sets x<sub>i</sub> = a, stride 1. */
    public static void set(int n, double a, double[] x, int xo) {
        set(n, a, x, xo, 1);
    }

    /** Sets x<sub>i</sub> = a for an int vector, stride 1. */
    public static void set(int n, int a, int[] x, int xo) {
        for (int i = 0; i < n; i++) {
            x[xo + i] = a;
        }
    }

    /** Adds a to each x<sub>i</sub>. */
    public static void add(int n, double a, double[] x, int xo, int inc) {
        for (int i = 0; i < n; i++) {
            x[xo + i * inc] += a;
        }
    }

    /** Returns the sum of the x<sub>i</sub>. */
    public static double sum(int n, double[] x, int xo, int inc) {
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            s += x[xo + i * inc];
        }
        return s;
    }

    /** Returns the sum of the x<sub>i</sub> of an int vector. */
    public static int sum(int n, int[] x, int xo, int inc) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            s += x[xo + i * inc];
        }
        return s;
    }

    /** Returns the sum of the absolute values |x<sub>i</sub>|. */
    public static double asum(int n, double[] x, int xo, int inc) {
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            s += Math.abs(x[xo + i * inc]);
        }
        return s;
    }

    /** Copies the first n elements of x into y. */
    public static void copy(int n, double[] x, double[] y) {
        copy(n, x, 0, 1, y, 0, 1);
    }

    /** Copies x into y. */
    public static void copy(int n, double[] x, int xo, int incx, double[] y, int yo, int incy) {
        for (int i = 0; i < n; i++) {
            y[yo + i * incy] = x[xo + i * incx];
        }
    }

    /** Interchanges x and y, stride 1. */
    public static void swap(int n, double[] x, int xo, double[] y, int yo) {
        for (int i = 0; i < n; i++) {
            double t = x[xo + i];
            x[xo + i] = y[yo + i];
            y[yo + i] = t;
        }
    }

    /** Scales x by a. */
    public static void scal(int n, double a, double[] x, int xo, int inc) {
        for (int i = 0; i < n; i++) {
            x[xo + i * inc] *= a;
        }
    }

    /** Scales x by a, stride 1. */
    public static void scal(int n, double a, double[] x, int xo) {
        scal(n, a, x, xo, 1);
    }

    /** Sets y = a*x. */
    public static void dvcal(int n, double a, double[] x, int xo, int incx, double[] y, int yo, int incy) {
        for (int i = 0; i < n; i++) {
            y[yo + i * incy] = a * x[xo + i * incx];
        }
    }

    /** Sets y = y + a*x, stride 1. */
    public static void axpy(int n, double a, double[] x, int xo, double[] y, int yo) {
        axpy(n, a, x, xo, 1, y, yo, 1);
    }

    /** Sets y = y + a*x. */
    public static void axpy(int n, double a, double[] x, int xo, int incx, double[] y, int yo, int incy) {
        if (a == 0.0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            y[yo + i * incy] += a * x[xo + i * incx];
        }
    }

    /** Returns the dot product of x and y, stride 1. */
    public static double dot(int n, double[] x, int xo, double[] y, int yo) {
        return dot(n, x, xo, 1, y, yo, 1);
    }

    /** Returns the dot product of x and y. */
    public static double dot(int n, double[] x, int xo, int incx, double[] y, int yo, int incy) {
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            s += x[xo + i * incx] * y[yo + i * incy];
        }
        return s;
    }

    /** Returns the sum of x<sub>i</sub>*y<sub>i</sub>*z<sub>i</sub>. */
    public static double xyz(int n, double[] x, int xo, int incx, double[] y, int yo, int incy,
            double[] z, int zo, int incz) {
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            s += x[xo + i * incx] * y[yo + i * incy] * z[zo + i * incz];
        }
        return s;
    }

    /** Returns the Euclidean norm of x, stride 1. */
    public static double nrm2(int n, double[] x, int xo) {
        return nrm2(n, x, xo, 1);
    }

    /** Returns the Euclidean norm of x, computed without overflow or underflow of the squares. */
    public static double nrm2(int n, double[] x, int xo, int inc) {
        if (n < 1) {
            return 0.0;
        }
        if (n == 1) {
            return Math.abs(x[xo]);
        }
        double scale = 0.0;
        double ssq = 1.0;
        for (int i = 0; i < n; i++) {
            double v = x[xo + i * inc];
            if (v != 0.0) {
                double absxi = Math.abs(v);
                if (scale < absxi) {
                    ssq = 1.0 + ssq * (scale / absxi) * (scale / absxi);
                    scale = absxi;
                } else {
                    ssq += (absxi / scale) * (absxi / scale);
                }
            }
        }
        return scale * Math.sqrt(ssq);
    }

    /** Returns the 1-based position of the largest |x<sub>i</sub>|. */
    public static int iamax(int n, double[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        double best = Math.abs(x[xo]);
        for (int i = 1; i < n; i++) {
            double v = Math.abs(x[xo + i * inc]);
            if (v > best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /** Returns the 1-based position of the smallest |x<sub>i</sub>|. */
    public static int iamin(int n, double[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        double best = Math.abs(x[xo]);
        for (int i = 1; i < n; i++) {
            double v = Math.abs(x[xo + i * inc]);
            if (v < best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /** Returns the 1-based position of the largest x<sub>i</sub>. */
    public static int ismax(int n, double[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        double best = x[xo];
        for (int i = 1; i < n; i++) {
            double v = x[xo + i * inc];
            if (v > best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /** Returns the 1-based position of the smallest x<sub>i</sub>. */
    public static int ismin(int n, double[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        double best = x[xo];
        for (int i = 1; i < n; i++) {
            double v = x[xo + i * inc];
            if (v < best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /** Returns the 1-based position of the largest element of an int vector. */
    public static int iimax(int n, int[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        int best = x[xo];
        for (int i = 1; i < n; i++) {
            int v = x[xo + i * inc];
            if (v > best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /** Returns the 1-based position of the smallest element of an int vector. */
    public static int iimin(int n, int[] x, int xo, int inc) {
        if (n < 1) {
            return 0;
        }
        int k = 1;
        int best = x[xo];
        for (int i = 1; i < n; i++) {
            int v = x[xo + i * inc];
            if (v < best) {
                best = v;
                k = i + 1;
            }
        }
        return k;
    }

    /**
     * Constructs a Givens plane rotation. On return <code>a[0]</code> holds r,
     * <code>b[0]</code> holds z (from which c and s can be rebuilt),
     * <code>c[0]</code> and <code>s[0]</code> the rotation.
     */
    public static void rotg(double[] a, double[] b, double[] c, double[] s) {
        double sa = a[0];
        double sb = b[0];
        double roe = (Math.abs(sa) > Math.abs(sb)) ? sa : sb;
        double scale = Math.abs(sa) + Math.abs(sb);
        double r, z;
        if (scale == 0.0) {
            c[0] = 1.0;
            s[0] = 0.0;
            r = 0.0;
            z = 0.0;
        } else {
            r = scale * Math.sqrt((sa / scale) * (sa / scale) + (sb / scale) * (sb / scale));
            if (roe < 0.0) {
                r = -r;
            }
            c[0] = sa / r;
            s[0] = sb / r;
            z = 1.0;
            if (Math.abs(sa) > Math.abs(sb)) {
                z = s[0];
            }
            if (Math.abs(sb) >= Math.abs(sa) && c[0] != 0.0) {
                z = 1.0 / c[0];
            }
        }
        a[0] = r;
        b[0] = z;
    }

    /**
     * Applies a plane rotation: x<sub>i</sub> = c*x<sub>i</sub> + s*y<sub>i</sub>,
     * y<sub>i</sub> = c*y<sub>i</sub> - s*x<sub>i</sub>, with c = <code>c[0]</code>
     * and s = <code>s[0]</code>.
     */
    public static void rot(int n, double[] x, int xo, double[] y, int yo, double[] c, double[] s) {
        double cc = c[0];
        double ss = s[0];
        for (int i = 0; i < n; i++) {
            double tx = x[xo + i];
            double ty = y[yo + i];
            x[xo + i] = cc * tx + ss * ty;
            y[yo + i] = cc * ty - ss * tx;
        }
    }

    /**
     * Constructs a modified Givens rotation. <code>d</code> holds
     * {d1, d2, x1, y1} and is updated in place; <code>param</code> receives
     * {flag, h11, h21, h12, h22}.
     */
    public static void rotmg(double[] d, double[] param) {
        final double gam = 4096.0;
        final double gamsq = 16777216.0;
        final double rgamsq = 5.9604645e-8;
        double d1 = d[0], d2 = d[1], x1 = d[2], y1 = d[3];
        double flag;
        double h11 = 0.0, h12 = 0.0, h21 = 0.0, h22 = 0.0;

        if (d1 < 0.0) {
            flag = -1.0;
            d1 = 0.0;
            d2 = 0.0;
            x1 = 0.0;
        } else {
            double p2 = d2 * y1;
            if (p2 == 0.0) {
                param[0] = -2.0;
                return;
            }
            double p1 = d1 * x1;
            double q2 = p2 * y1;
            double q1 = p1 * x1;
            if (Math.abs(q1) > Math.abs(q2)) {
                h21 = -y1 / x1;
                h12 = p2 / p1;
                double u = 1.0 - h12 * h21;
                if (u > 0.0) {
                    flag = 0.0;
                    d1 /= u;
                    d2 /= u;
                    x1 *= u;
                } else {
                    flag = -1.0;
                    h11 = h12 = h21 = h22 = 0.0;
                    d1 = 0.0;
                    d2 = 0.0;
                    x1 = 0.0;
                }
            } else if (q2 < 0.0) {
                flag = -1.0;
                d1 = 0.0;
                d2 = 0.0;
                x1 = 0.0;
            } else {
                flag = 1.0;
                h11 = p1 / p2;
                h22 = x1 / y1;
                double u = 1.0 + h11 * h22;
                double temp = d2 / u;
                d2 = d1 / u;
                d1 = temp;
                x1 = y1 * u;
            }
            if (d1 != 0.0) {
                while (d1 <= rgamsq || d1 >= gamsq) {
                    if (flag == 0.0) {
                        h11 = 1.0;
                        h22 = 1.0;
                    } else {
                        h21 = -1.0;
                        h12 = 1.0;
                    }
                    flag = -1.0;
                    if (d1 <= rgamsq) {
                        d1 *= gamsq;
                        x1 /= gam;
                        h11 /= gam;
                        h12 /= gam;
                    } else {
                        d1 /= gamsq;
                        x1 *= gam;
                        h11 *= gam;
                        h12 *= gam;
                    }
                }
            }
            if (d2 != 0.0) {
                while (Math.abs(d2) <= rgamsq || Math.abs(d2) >= gamsq) {
                    if (flag == 0.0) {
                        h11 = 1.0;
                        h22 = 1.0;
                    } else {
                        h21 = -1.0;
                        h12 = 1.0;
                    }
                    flag = -1.0;
                    if (Math.abs(d2) <= rgamsq) {
                        d2 *= gamsq;
                        h21 /= gam;
                        h22 /= gam;
                    } else {
                        d2 /= gamsq;
                        h21 *= gam;
                        h22 *= gam;
                    }
                }
            }
        }
        if (flag < 0.0) {
            param[1] = h11;
            param[2] = h21;
            param[3] = h12;
            param[4] = h22;
        } else if (flag == 0.0) {
            param[2] = h21;
            param[3] = h12;
        } else {
            param[1] = h11;
            param[4] = h22;
        }
        param[0] = flag;
        d[0] = d1;
        d[1] = d2;
        d[2] = x1;
    }

    /** Applies a modified Givens rotation from <code>rotmg</code>; the vectors start at index 0. */
    public static void rotm(int n, double[] x, int incx, double[] y, int incy, double[] param) {
        rotm(n, x, 0, incx, y, 0, incy, param);
    }

    /** Applies a modified Givens rotation from <code>rotmg</code>. */
    public static void rotm(int n, double[] x, int xo, int incx, double[] y, int yo, int incy, double[] param) {
        double flag = param[0];
        if (n <= 0 || flag == -2.0) {
            return;
        }
        double h11, h12, h21, h22;
        if (flag < 0.0) {
            h11 = param[1];
            h21 = param[2];
            h12 = param[3];
            h22 = param[4];
        } else if (flag == 0.0) {
            h11 = 1.0;
            h21 = param[2];
            h12 = param[3];
            h22 = 1.0;
        } else {
            h11 = param[1];
            h21 = -1.0;
            h12 = 1.0;
            h22 = param[4];
        }
        for (int i = 0; i < n; i++) {
            int kx = xo + i * incx;
            int ky = yo + i * incy;
            double w = x[kx];
            double z = y[ky];
            x[kx] = w * h11 + z * h12;
            y[ky] = w * h21 + z * h22;
        }
    }

    /**
     * Computes y = alpha*op(A)*x + beta*y, op(A) = A ('N') or A<sup>T</sup> ('T'),
     * A m by n with element (i,j) in <code>a[p + j][q + i]</code>.
     */
    public static void gemv(char trans, int m, int n, double alpha, double[][] a, int p, int q,
            double[] x, int xo, double beta, double[] y, int yo) {
        if (trans == 'N' || trans == 'n') {
            double[] t = new double[m];
            for (int j = 0; j < n; j++) {
                double xj = alpha * x[xo + j];
                if (xj != 0.0) {
                    double[] col = a[p + j];
                    for (int i = 0; i < m; i++) {
                        t[i] += col[q + i] * xj;
                    }
                }
            }
            for (int i = 0; i < m; i++) {
                y[yo + i] = (beta == 0.0) ? t[i] : t[i] + beta * y[yo + i];
            }
        } else {
            double[] t = new double[n];
            for (int j = 0; j < n; j++) {
                double[] col = a[p + j];
                double s = 0.0;
                for (int i = 0; i < m; i++) {
                    s += col[q + i] * x[xo + i];
                }
                t[j] = alpha * s;
            }
            for (int j = 0; j < n; j++) {
                y[yo + j] = (beta == 0.0) ? t[j] : t[j] + beta * y[yo + j];
            }
        }
    }

    /** Computes A = A + alpha*x*y<sup>T</sup>, element (i,j) of A in <code>a[p + j][q + i]</code>. */
    public static void ger(int m, int n, double alpha, double[] x, int xo, double[] y, int yo,
            double[][] a, int p, int q) {
        for (int j = 0; j < n; j++) {
            double t = alpha * y[yo + j];
            if (t != 0.0) {
                double[] col = a[p + j];
                for (int i = 0; i < m; i++) {
                    col[q + i] += x[xo + i] * t;
                }
            }
        }
    }

    /** Computes A = A + alpha*x*y<sup>T</sup>, element (i,j) of A in <code>a[aOff + i + j*lda]</code>. */
    public static void ger(int m, int n, double alpha, double[] x, int xo, int incx, double[] y, int yo,
            int incy, double[] a, int aOff, int lda) {
        for (int j = 0; j < n; j++) {
            double t = alpha * y[yo + j * incy];
            if (t != 0.0) {
                for (int i = 0; i < m; i++) {
                    a[aOff + i + j * lda] += x[xo + i * incx] * t;
                }
            }
        }
    }

    /**
     * Solves op(A)*x = b in place, A an n by n triangular matrix ('U' upper or
     * 'L' lower, diag 'U' for a unit diagonal) with element (i,j) in
     * <code>a[aOff + i + j*lda]</code>; op(A) = A ('N') or A<sup>T</sup> ('T').
     */
    public static void trsv(char uplo, char trans, char diag, int n, double[] a, int aOff, int lda,
            double[] x, int xo, int incx) {
        boolean upper = (uplo == 'U' || uplo == 'u');
        boolean notrans = (trans == 'N' || trans == 'n');
        boolean nounit = !(diag == 'U' || diag == 'u');
        if (n <= 0) {
            return;
        }
        // Upper with no transpose and lower transposed run backwards; the other two run forwards.
        boolean backward = (upper == notrans);
        for (int s = 0; s < n; s++) {
            int i = backward ? n - 1 - s : s;
            double t = x[xo + i * incx];
            if (backward) {
                for (int k = i + 1; k < n; k++) {
                    double aik = notrans ? a[aOff + i + k * lda] : a[aOff + k + i * lda];
                    t -= aik * x[xo + k * incx];
                }
            } else {
                for (int k = 0; k < i; k++) {
                    double aik = notrans ? a[aOff + i + k * lda] : a[aOff + k + i * lda];
                    t -= aik * x[xo + k * incx];
                }
            }
            if (nounit) {
                t /= a[aOff + i + i * lda];
            }
            x[xo + i * incx] = t;
        }
    }
}
