package com.telvovio.stat;

import com.telvovio.Messages;

/**
Computes least squares estimates of a general linear model.

<p>The general linear model is<br>
<p>
<center><img src="doc-files/UsrBasisReg0.gif" width=110 height=28 ALT="y = sum B sub i  b  sub i  (x)">
</center>


<p>where the user defined real functions <i>b</i><sub>0</sub>
(<i>x</i>), <i>b</i><sub>1</sub>(<i>x</i>),...,<i>b</i><sub>p-1</sub>
(<i>x</i>) form the basis for the model.</p>

<p><B>Basis Functions</B>
<p>User basis functions must implement interface RegressionBasis. The
user's implementation of the method basis computes the value of
the j<sup>th</sup> basis function at
user defined coordinates (x<sub>1</sub>,x<sub>2</sub>,&hellip;,x<sub>d</sub>)
when passed independent values x and the basis function number j.
For example: the constant basis could be used to construct a regression
through the origin (if there's no first element interpreted to be the
constant 1).  For example:

<p><pre>
public static class PolyBasis implements RegressionBasis {
	public double basis(int j, double... x) {
		return x[0] * x[0]; //quadratic in the data given as x[0]
	}
}
</pre>

<hr>
<table border=1 cellSpacing=0 cellPadding=3 width="70%" align=center
noShade>
    <tr>
        <th colspan="2">Example: Fit a line to data using the basis 1 + x</th>
    </tr>
	     <tr>
        <td><b>input:</b></td>
        <td><pre>
<font size=-1>

public static class LineBasis implements RegressionBasis {
	public double basis(int j, double... x) {
		switch (j) {
			case 0:
				return 1.0;
			case 1:
				return x[0];
			default:
				throw new IllegalArgumentException("Allowed constant and 1st order poly only");
		};
	}
}

	...

UserBasisRegression ubr = new UserBasisRegression(new LineBasis(),2,false);
ubr.update(1.0,2.0,1.0);
ubr.update(2.0,4.0,1.0);
double[] coefs = ubr.getCoefficients();
</font>
</pre></td>
</tr>
<tr>
        <td><b>output:</b></td>
        <td><pre>
<font size=-1>
coefs = [0,2]
</font>
</pre></td>
</tr>
</table>
<hr>
 */
public class UserBasisRegression {
    private static final int check = Messages.check(0);

    /**
     * The basis must return a value for every j from 0 to nBasis-1, and it is called once per j
     * for each observation.
     */
    private RegressionBasis basis;
    private int nBasis;
    private boolean hasIntercept;

    private LinearRegression lr;

    /**
     * This is a scratch row created on the first update and overwritten by every later one.
     */
    private transient double[] xb;

    /**
    Constructor for UserBasisRegression object.

    @param basis RegressionBasis definition of the basis functions used in the estimation
	@param nBasis number of basis functions
	@param hasIntercept true if the intercept (basis0 and thus b_0) is in the basis set
    */
    public UserBasisRegression(RegressionBasis basis, int nBasis, boolean hasIntercept) {
            // Nothing is validated here. A null basis only raises NullPointerException at the
            // first update.
            this.basis = basis;
            this.nBasis = nBasis;
            this.hasIntercept = hasIntercept;
            // nBasis and hasIntercept are passed to LinearRegression unchanged. Each observation
            // supplies nBasis basis values as its row.
            this.lr = new LinearRegression(nBasis,hasIntercept);
    }

    /**
    Updates the basis fit with a single new observation.

    @param x predictor variable(s) used to compute the basis functions
    evaluated at the observation on the <i>x</i><sub><i>j</i></sub>-axis.
    @param y double containing the value of the response variable, usually called
    (<i>y</i>).
    @param weight the weight assigned to the observation.
    */
    public void update(double x, double y, double weight) {
    	if (xb == null) xb = new double[nBasis];
    	// The scalar x reaches the basis through varargs as x[0]. Filling j in ascending order
    	// fixes the column order of the coefficients.
    	for (int i=0;i<nBasis;i++) xb[i] = basis.basis(i,x);
        lr.update(xb, y, weight);
    }

    public double[] getCoefficients() {
        return lr.getCoefficients();
    }

    public ANOVA getANOVA() {
        return lr.getANOVA();
    }
}
