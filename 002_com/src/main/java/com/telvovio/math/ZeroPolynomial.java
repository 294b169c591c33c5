package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
*  provides methods to find the zeros of a polynomial with real or complex coefficients.
*/

public class ZeroPolynomial implements Serializable, Cloneable{
	private static final long serialVersionUID = -7610934510539833820L;
	private static final int check = Messages.check(0);
	private Complex[]root;
	private double[]radius;
	/**
	 * Holds n+1 flags because the hull step marks all n+1 coefficient points. After that it means
	 * "still iterating", which getStatus reports.
	 */
	private boolean[]err;
	/**
	 * Counts full sweeps over all roots, not Newton steps on a single root.
	 */
	private int maxIterations =  30;
	
	// machine dependent numbers
	
	/**
	* limit below which exponent is treated as if it were
	*  zero
	*/
	public static final double xsmall = JMath.log(Double.MIN_VALUE);
	
	/**
	 * limit above which exponent is treated as if it were
	*  infinite
	*/
	public static final double xbig = JMath.log(Double.MAX_VALUE);
	/**
	* Approximately 2**(-53), the unit roundoff of double precision.
	*/	
	public static final double EPSILON_SMALL = 1.1102230246252e-16;
	
	/**
	* DidNotConvergeException is thrown if a ZeroPolynomial object did not converge.
	*/	
	public static class DidNotConvergeException extends IMSLException{
		private static final long serialVersionUID = 2601109516729537550L;
		public DidNotConvergeException(String key){
			super(key);
		}
		public DidNotConvergeException( String key, Object[] args ){
			super("com.telvovio.math", key, args);
		}
	}
	
	/**
	* Constructs an empty ZeroPolynomial object.
	*/
	public ZeroPolynomial(){
		radius = null;
		err = null;
	}
	/**
	* Sets the maximum number of iterations in the Durand-Kerner method.
	* The default is 30.
	* @param maxIterations the maximum number of iterations
	*/
	synchronized public void  setMaxIterations(int maxIterations){
		if(maxIterations<=0){
			Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"MaxIterations", new Integer(maxIterations )});
		}
		this.maxIterations =  maxIterations;
	}	
	
	/**
	* Returns the root of the polynomial after the Durand-Kerner method has been performed.
	*
	* @param  RootNumber the number of the root to get
	* @return a root of the polynomial
	*/
	public Complex getRoot(int RootNumber){
		// Valid indices are 0..n-1 for degree n. Before computeRoots the arrays are null.
		return root[RootNumber];
	 
	}
	
	/**
	* Returns the roots of the polynomial after the Durand-Kerner method has been performed.
	*
	* @return  an array of Complex results.
	*/
	public Complex[] getRoots(){
		// Note computeRoots assigns to root.
		try{
			// A copy, so callers cannot change the stored roots. Array clone throws no checked
			// exception, so anything caught is rethrown unchanged.
			return root.clone();
		}catch (Throwable throwable) {
			if (throwable instanceof RuntimeException) {
				throw (RuntimeException)throwable;
			}
			throw (Error)throwable;
		}
	}
	
	
	/**
	* Returns the inclusion radius for a root of the polynomial after the Durand-Kerner method has been performed.
	* The inclusion radius is a measure of error in the computations..
	*
	* @param  RootNumber the number of the root to get a radius for
	* @return the inclusion radius for a root of the polynomial
	*/
	public double getRadius( int RootNumber ){
		return radius[ RootNumber ];
	}
	/**
	* Returns the status of each root.  If the ith root did not converge then
	* err(i) will be true.
	*
	* @param RootNumber the root to get the status of
	* @return the convergence of the i-th root.
	*/
	public boolean getStatus(int RootNumber ){
		// true means this root did not converge.
		return err[RootNumber];
	}
	
	/**
	* Returns an array of Complex numbers containing the roots to the polynomial by using the 
	* Durand Kerner method.
	*
	* @param coefficient an array of coefficients coef for the polynomial
	*        P(z) = coef[0] + coef[1] z + .... + coef[n] z**n.
	* @return a Complex array of solutions to P(z) = 0.
	* @exception DidNotConvergeException is thrown if the method did not converge.
	*/
	synchronized public Complex[] computeRoots( double[] coefficient )throws DidNotConvergeException {
		int i;
		int n = coefficient.length;
		Complex[] cmplxCoef = new Complex[n];
		for (i=0; i<n; i++ ) {
			cmplxCoef[i] = new Complex(coefficient[i]);
		}
		return computeRoots(cmplxCoef);
	}
	
    /**
    * Returns an array of Complex numbers containing the roots to the
    * polynomial.
	* @param coefficient a n-1 array of coefficients coef for the polynomial
	*        P(z) = coef[0] + coef[1] z + .... + coef[n-1] z**(n-1).
	* @exception DidNotConvergeException is thrown if the method did not converge.
    */
	synchronized public Complex[] computeRoots(Complex[] coefficient)throws DidNotConvergeException  {
	    int i;
	    // n is the degree: coefficient[n] is the leading term and coefficient[0] the constant
	    // term.
	    int n = coefficient.length-1;
	    Complex ur = new Complex();
	    double[] r = new double[n+1];
	    double[] rt = new double[n+1];
	    // A zero leading term would lower the degree, and a zero constant term gives a root at
	    // zero. Both are rejected before any field changes.
	    if (Complex.abs(coefficient[n]) == 0.0){
    		Messages.throwIllegalArgumentException("com.telvovio.math", "ZeroPolynomial.Coef0", null);
    	}
    	if (Complex.abs(coefficient[0]) == 0.0){
    		Messages.throwIllegalArgumentException("com.telvovio.math", "ZeroPolynomial.CoefN", null);
    	}
    	root = new Complex[n];
    	radius = new double[n];
    	err = new boolean[n+1];
        double big = 0.0;
        for (i=0; i<n+1; i++) {
			r[i] = Complex.abs(coefficient[i]);
			big = Math.max(big, r[i]);
			rt[i] = r[i];
	    }
	   	// Summing n+1 terms this large in Horner's rule may overflow. This only warns and
	   	// continues.
	   	if (big >= Double.MAX_VALUE/(n+1)){
    		Warning.print(this,"com.telvovio.math","ZeroPolynomial.LargeCoef", null);
    	}
	    for(i=0; i<n;i++){
			radius[i]=0.0;
			err[i] = true;
		}
	    // start replaces its array argument with logarithms, so it gets the copy rt and r keeps the
	    // moduli for the rounding bounds below. It counts roots it placed at an extreme. Those get
	    // radius NaN, so they are not iterated.
	    int numCalced = start(n, rt, root, err);
	    // Compute the bounds on rounding
	    for (i=0; i<n+1; i++) {
			// Must come before the next line, which overwrites r[i]. For n = 2 and i = 0, r[0] is
			// scaled by 1 and rt[2] by 8.6, each times EPSILON_SMALL.
			rt[n-i] = EPSILON_SMALL*r[i]*(3.8*(n-i)+1.0);
			r[i] = EPSILON_SMALL*r[i]*(3.8*i+1.0);
	    }
	   	if (r[0]==0.0 || r[n]==0.0 ){
    		Warning.print(this,"com.telvovio.math","ZeroPolynomial.InclusionRadius", null);
    	}
	    // err changes meaning here from hull membership to "iterate this root".
	    for(i=0; i<n; i++)err[i]=!Double.isNaN(radius[i]);
	    // Iterate Durand-Kerner until convergence
	    State state = new State();
   		Complex UR;
	    for (int iter=0; iter<maxIterations; iter++){
			for (int rootNo=0; rootNo<n; rootNo++){
				if(err[rootNo]){
					// Roots are updated in place, so later roots in the same sweep see the earlier
					// updates.
					newton(n, coefficient, r, rt, root[rootNo], state);
					radius[rootNo] = state.radius;
					err[rootNo] = state.again;	
					if(state.again){
						UR = aberth(n, rootNo, root);
						// Aberth step: z - c/(1 - c*S), with c the Newton correction and S the sum
						// from aberth.
						root[rootNo] = Complex.subtract(root[rootNo], Complex.divide(state.corr, Complex.subtract(1.0, Complex.multiply(state.corr, UR))));
					}else {
					// Each root is counted once: its err flag is now false, so later sweeps skip
					// it.
					numCalced++;
						if(numCalced==n){
							// everything has converged
							return root.clone();	
						}
					}
				}
			}
		}
		
    	// Reached after maxIterations full sweeps without every root converging.
    	throw new DidNotConvergeException("ZeroPolynomial.DidNotConverge", null);
	}
	
	
	
	// Evaluate the polynomial and its derivative at x and compute the
    // Newton correction, the inclusion radius and whether to iterate again.
    // coefficient is the array of coefficients of P(z).
    // r and rt are the arrays of bounds on rounding, used for |x| <= 1
    // and for |x| > 1 respectively.
    private void newton(int n, Complex[]coefficient,double[] r,double[] rt,Complex x, State state){
	   double phiminus;
	   double xnorm = Complex.abs(x);
	   // Small |x| evaluates P directly. Large |x| evaluates the reversed polynomial at 1/x, so
	   // the powers used never exceed 1 in size.
	   if (xnorm<=1.0){
			// horner's rule to evaluate p and p'
			Complex p = coefficient[n];
			Complex pp = p;
			phiminus = r[n];
			for(int i=n; i>=2; i--){
		    	p = Complex.add(Complex.multiply(p, x), coefficient[i-1]);
		    	pp = Complex.add(Complex.multiply(pp, x), p);
		    	phiminus = phiminus*xnorm + r[i-1];
			}
			p = Complex.add(Complex.multiply(p,x),coefficient[0]);
			phiminus = phiminus*xnorm+r[0];
			state.corr = Complex.divide(p,pp);
			double absP = Complex.abs(p);
			// Iteration stops once |P(x)| is within the rounding bound phiminus.
			state.again = absP>Double.MIN_VALUE+phiminus;
			if (!state.again){
		    	state.radius = n*(absP+phiminus)/Complex.abs(pp);	
			}	
	    } else {
	    	// evaluate the reversed polynomial at 1/x
	    	Complex UX = Complex.divide(1.0, x);
			double RX = 1.0/xnorm;
			Complex p = coefficient[0];
			Complex pp = p;
			phiminus = rt[n];
			for(int i=n; i>=2; i--){
		    	p = Complex.add(Complex.multiply(p,UX),coefficient[n-i+1]);
	            pp = Complex.add(Complex.multiply(pp,UX),p);
		    	phiminus = phiminus*RX + rt[i-1];
			}
			p = Complex.add(Complex.multiply(p,UX), coefficient[n]);
			phiminus = phiminus*RX+rt[0];
			state.again = Complex.abs(p)>Double.MIN_VALUE+phiminus;
			// With R the reversed polynomial, Q = x*R(1/x)/R'(1/x) and P/P' = x*Q/(n*Q - 1), so
			// corr is the Newton correction for P.
			Complex numerator = Complex.multiply(p,x);
			Complex Q = Complex.divide(numerator, pp);
			Complex denominator = Complex.subtract(Complex.multiply(n,Q),1.0);
			state.corr = Complex.multiply(x,Complex.divide(Q, denominator));
			// As in the other branch, radius is left unchanged while iterating.
			if(state.again)return;
			state.radius = Complex.abs(Q) + phiminus*xnorm/Complex.abs(pp);
			state.radius = n*state.radius/Complex.abs(denominator);
			state.radius *= xnorm;
		}
	}
	
	
	// Evaluate a term for the simultaneous iteration formula
    // Durand-Kerner-Aberth.
	 private Complex aberth( int n, int rootCounter, Complex[] root ){
	    Complex aberthComplex = new Complex();
	    Complex z = root[rootCounter];
	    for(int i=0; i<n; i++)
			if(i!=rootCounter){
				aberthComplex = Complex.add(aberthComplex,Complex.divide(1.0,Complex.subtract(z,root[i])));
			}
		return aberthComplex;
	}
	
	// Compute starting values for the roots and place them in root.
	// The roots are points on concentric circles whose radii come from
	// the convex hull of the logarithms of the coefficient moduli.
	// On entry reach holds the moduli of the coefficients; they are
	// replaced by their logarithms.
	// Returns the number of roots that need no iteration.
    private int start(int n, double[] reach, Complex[] root, boolean[] err) {
	    double spacing;
	    double factor;
	    double angle;
	    double modulus = 0.0;
	    double extra = .7;
	    int numCalced = 0;
	    for (int i=0; i<n+1; i++) {
			// log(0) is undefined. A zero modulus gets a huge negative ordinate so it falls below
			// the upper hull.
			reach[i] = reach[i] == 0.0 ? -1e+30 : JMath.log(reach[i]);
	    }
	    // The convex hull of points (i, reach[i]) is computed.A logical
	    // array, err(), is used to mark (with true) each point which
	    // lies on the hull.
	    computeConvexHull(n+1, reach, err);
	    int jlast = 1;
	    factor = 2.0*Math.PI/n;
	    // Example z*z - 4: ordinates are log 4, -1e30 and 0. Points 1 and 3 are on the hull, so
	    // mul = 2, slo = log 2 and both starting roots lie on the circle of radius 2.
	    for (int i=2; i<=n+1; i++) {
			if (err[i-1]) {
		    	// get multiplicities of this root
		    	int mul = i-jlast;
		    	// Each hull edge from point jlast to point i gives mul roots of modulus exp(slo).
		    	double slo = (reach[jlast-1]-reach[i-1])/mul;
		    	// Slopes outside the range exp can represent are counted as done without
		    	// iteration.
		    	if (slo < -xbig && slo >= xsmall) {
					Warning.print(this,"com.telvovio.math","ZeroPolynomial.SetSmall", null);
					numCalced = numCalced + mul;
					modulus = 5.562684646268003e-309;
		    	}
		    	if (slo < xsmall) {
					numCalced = numCalced + mul;
					Warning.print(this,"com.telvovio.math","ZeroPolynomial.SetZero", null);
		    	}
		    	if (slo > xbig) {
					modulus = Double.MAX_VALUE;
					numCalced = numCalced + mul;
					Warning.print(this,"com.telvovio.math","ZeroPolynomial.TooBig", null);
		    	}
		    	if (slo <= xbig && slo > Math.max(-xbig,xsmall)){
					modulus = JMath.exp(slo);
	            }
	            spacing = 2.0*Math.PI/mul;
	            for (int j=jlast; j<=i-1; j++) {
					int nnum = j-jlast+1;
					if (modulus <= 5.562684646268003e-309 || modulus == Double.MAX_VALUE) {
		    			radius[j-1] = Double.NaN;
					}
					// Roots of one edge are spaced 2*PI/mul apart, offset by factor*i + extra.
					angle = spacing*nnum+factor*i+extra;
					root[j-1] = new Complex(modulus*JMath.cos(angle),modulus*JMath.sin(angle));
	    		}
			jlast = i;
	    	}
		}
       return numCalced;
    }
    
 
    /**
     * Computes the convex hull of the points (i, ynl[i-1]).
     * @param n the number of points
     * @param ynl the ordinates of the points
	 * @param err a logical array. err(i) will be true if point i is on
		* the hull
	 */
    // A binary merge algorithm is used.
    // first get number of levels for merge
    private void computeConvexHull(int n, double[] ynl, boolean[] err) {
	    for (int j=0; j<n; j++) {
	        err[j] = true;
	    }
	    // get number of levels
	    double flo;
	    // For n = 5 points nl = 1: merges run around points 2 and 4 with loc 1, then around 3 with
	    // loc 2. For n = 2 the count is negative, so no merge runs and both points stay marked.
	    flo = JMath.log(n-2.0)/JMath.log(2.0);
	    int nl = (int)flo;
	    int  nk = (int)JMath.pow(2.0,nl+1);
	    if (nk <= n-2){
	    	nl = nl+1;
	    }
	    // do the merge
	    int loc = 1;
	    int  lim;
	    int iatw;
	    for (int level=0; level<=nl; level++) {
			lim = (n-2-loc)/(loc+loc);
			lim = Math.max(0,lim);
			for (int irepet=0; irepet<=lim; irepet++) {
		    	// Centres (2k+1)*loc+1 split the points into blocks of width 2*loc.
		    	iatw = (irepet+irepet+1)*loc+1;
				cmerge(n, ynl, iatw, loc, err);
					}
				loc = loc+loc;
			}
		}
	// gets next point on hull to the left
    private int left(int n, boolean[] err, int i) {
		int j;
		j = i - 1;
		
		for (int k=j; k>=1; k--) {
	    	if (err[k-1]){
	    		return k;
	    	}
		}
		return 0;
	}
    // gets next point on hull to the right
    private int right(int n, boolean[] err, int i) {
		int j;
		j = i + 1;
		for (int k=j; k<=n; k++) {
	    	if (err[k-1]){
	   	 		return k;
	   	 	}
		}
		return n;
  	}
   /**
	* Does actual merge
	* @param n the number of points
    * @param ynl the ordinates of the points
	* @param iat the point at which the two parts are merged
	* @param loc the distance from iat to the ends of the merged region
	* @param err a logical array. err(i) will be true if point i is on
		* the hull
	*/
	private void cmerge(int n, double[] ynl, int iat, int loc, boolean[] err) {

	    boolean flg1;
	    boolean flg2;
	    int li;
	    int iup;
	    int j;

	    // Get next relevant points to left and right
	    li = left(n, err, iat);
	    iup = right(n, err, iat);
	    int farLeft = li;
	    int farRight = iup;
	    flg1 = ctest(n, ynl, farLeft, iat, farRight);
	    // iat is on the hull of its neighbours, so nothing is removed.
	    if (flg1){
	    	return;
	    }
	    err[iat-1] = false;
	    // Walks outward from iat, dropping neighbours that fall inside the hull. Stops when both
	    // sides are convex or reach the block ends iat-loc and iat+loc.
	    while(true){
			// test for reaching ends of relevant region
			if (li==iat-loc)
		    	flg1 = true;
			else {
		    	farLeft = left(n,err,li);
		    	flg1 = ctest(n,ynl,farLeft,li,iup);
			}
			j = Math.min(n,iat+loc);
			if (iup==j)
		    	flg2 = true;
	    	else {
		    	farRight = right(n,err,iup);
		    	flg2 = ctest(n,ynl,li,iup,farRight);
			}
			// Set err() true where points are on hull
			err[li-1] = flg1;
			err[iup-1] = flg2;
			if (flg1 && flg2) 
		    	break;	
			if (!(flg1))
		    	li = farLeft;
			if (!(flg2))
		    	iup = farRight;
    	}
   }
   /**
	* Decides relation of 3 points
	* @param n the number of points
    * @param ynl the ordinates of the points
    * @param il leftmost point
    * @param im point between il and iu
    * @param iu rightmost point
  	*/
  	private boolean ctest(int n, double[] ynl, int il, int im, int iu) {
    	double delil, deliu;
    	delil = ynl[im-1]-ynl[il-1];
    	deliu = ynl[iu-1]-ynl[im-1];
    	// True when im lies above the chord from il to iu, i.e. the left slope exceeds the right
    	// one. Cross-multiplied because both index gaps are positive.
    	return delil*(iu-im)>deliu*(im-il)+.4;
	}
	// Inner class for DKA iteration
	private class State{
		public double radius;
		public Complex corr;
	    	public boolean again;	
	}
    
}
