package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.stat.FaureSequence;

import java.io.Serializable;

/**
Finds the zeros of a real-valued function of a single variable.
<P>If bounds are set with <TT>setBounds</TT>, trial points are taken from a
Faure sequence of real numbers distributed over [0,1) and mapped onto the
interval [<I>x</I><SUB>1</SUB>,&nbsp;<I>x</I><SUB>2</SUB>]. If no bounds are
set, the trial points are mapped onto the whole real line with a tangent
transformation scaled by <TT>xScale</TT>.
Brent's algorithm is applied to each subinterval in which
<I>f</I>(<I>a</I>) <I>f</I>(<I>b</I>)&nbsp;&lt;=&nbsp;0, that is, in which a root is bracketed.
If Brent's algorithm does not succeed and the function value at the trial point
is smaller than the Muller tolerance, Muller's method is applied.
<P>Let <TT>b</TT> be an initial guess supplied with <TT>setGuess</TT>.
Muller's method is started from the points <TT>b</TT>,
0.9 <TT>*</TT> <TT>b</TT> and 1.1 <TT>*</TT> <TT>b</TT>, or from
<TT>b</TT>, -1 and 1 if <TT>b</TT> is 0.
*/

public class ZerosFunction implements Serializable, Cloneable {

	private static final long serialVersionUID = -2378005396432268407L;
	private static final int check= Messages.check(0);

	// "eps" is the floating point relative machine precision.
	private static final double EPSILON_SMALL=1.1102230246252e-16;
	private static final double EPSILON_LARGE=2.2204460492503e-16; 
	private static final double pi=3.14159265358979324;//Math.PI below

	// We save 100 Faure sequence numbers for quicker execution.
	private static final double[] faure_sequence =  
	{	0.500091552734375,0.750091552734375,0.250091552734375,
		0.375091552734375,0.875091552734375,0.625091552734375,
		0.125091552734375,0.187591552734375,0.687591552734375,
		0.937591552734375,0.437591552734375,0.312591552734375,
		0.812591552734375,0.562591552734375,0.062591552734375,
		0.093841552734375,0.593841552734375,0.843841552734375,
		0.343841552734375,0.468841552734375,0.968841552734375,
		0.718841552734375,0.218841552734375,0.156341552734375,
		0.656341552734375,0.906341552734375,0.406341552734375,
		0.281341552734375,0.781341552734375,0.531341552734375,
		0.031341552734375,0.046966552734375,0.546966552734375,
		0.796966552734375,0.296966552734375,0.421966552734375,
		0.921966552734375,0.671966552734375,0.171966552734375,
		0.234466552734375,0.734466552734375,0.984466552734375,
		0.484466552734375,0.359466552734375,0.859466552734375,
		0.609466552734375,0.109466552734375,0.078216552734375,
		0.578216552734375,0.828216552734375,0.328216552734375,
		0.453216552734375,0.953216552734375,0.703216552734375,
		0.203216552734375,0.140716552734375,0.640716552734375,
		0.890716552734375,0.390716552734375,0.265716552734375,
		0.765716552734375,0.515716552734375,0.015716552734375,
		0.023529052734375,0.523529052734375,0.773529052734375,
		0.273529052734375,0.398529052734375,0.898529052734375,
		0.648529052734375,0.148529052734375,0.211029052734375,
		0.711029052734375,0.961029052734375,0.461029052734375,
		0.336029052734375,0.836029052734375,0.586029052734375,
		0.086029052734375,0.117279052734375,0.617279052734375,
		0.867279052734375,0.367279052734375,0.492279052734375,
		0.992279052734375,0.742279052734375,0.242279052734375,
		0.179779052734375,0.679779052734375,0.929779052734375,
		0.429779052734375,0.304779052734375,0.804779052734375,
		0.554779052734375,0.054779052734375,0.039154052734375,
		0.539154052734375,0.789154052734375,0.289154052734375,
		0.414154052734375};

	  /**
	   * Function interface. A user-specified function to evaluate.
	  */
	  public interface Function {
		/** 
			Evaluates the function at point <TT>x</TT>.
			@param	x the location, as a <TT>double</TT>, at which to evaluate the function.
			@return <I>f</I>(<TT>x</TT>)
		*/
		public double f(double x);
	}

	/**
	 * Not serialized. It is set again whenever a computation runs.
	 */
	private transient Function  objectF;
	private double error_absolute;
	private int n_evals;				
	private int max_evals;
	private int numRootsFound;
	private int numRoots;

	/**
	 * True if bounds are set by the user.
	 * This determines which type of algorithm (bounded or unbounded) is used.
	 */
	private boolean haveBound;
	private double[] roots;

	/**
	 * Array of user-provided initial guesses.
	 */
	private double[]	xGuess; 
	private   boolean	userGuess = false;	// TRUE if user provided guess

	private double xScale; 
	private double errorX;
	private double toleranceMuller;
	private double eps;
	private double upperBound;
	private double lowerBound;
	
	private double minSeparation;
	
	//Is there any change in the parameters?
	private boolean compute = true;
	
	/** 
		Constructs a ZerosFunction.
	*/
	public ZerosFunction(){
		numRoots = 1;
		eps = EPSILON_LARGE;
		minSeparation = Math.sqrt(eps);
		error_absolute = 2.2204460492503e-14;
		xScale = 1;
		errorX = 2.2204460492503e-14/xScale;
		haveBound = false;//bounds not set
		n_evals = 0;
		numRootsFound = 0;
		max_evals=100;
		// Default Muller tolerance: 2.22e-16 / 2.22e-14 = 0.01.
		toleranceMuller = EPSILON_LARGE/error_absolute;
	}

	/**
	 *	Sets the lower and upper bounds for the domain of the function.
	 *	@param lowerBound the lower bound for the function to be considered.
	 *	@param upperBound the upper bound for the function to be considered.
	 */ 
	public void setBounds(double lowerBound, double upperBound){
		if (lowerBound>=upperBound)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "XNotGreaterThanY", new Object[] {
			"upperBound", new Double(upperBound) ,  
			"lowerBound", new Double(lowerBound)} ); 
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
		haveBound=true;
		compute = true;
	}	

	/** 
	 * Sets the scale of the function.
	 * @param xScale the scale of the function to be evaluated.
	 */
	public void setXScale(double xScale){
		if (xScale<=0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "NotPositive", new Object[] {
				"xScale",new Double(xScale)} ); 
		// errorX is rescaled only while it still holds the default derived from the old scale, so
		// a value given to setError is kept. Example: with the default 2.2204460492503e-14 and
		// xScale going from 1 to 2, errorX becomes 1.11e-14.
		if (errorX == 2.2204460492503e-14/this.xScale) errorX = 2.2204460492503e-14/xScale;
		// Only the unscaled default sqrt(eps), about 1.49e-8, is divided by xScale. After one
		// rescale the value no longer matches, so later calls leave it alone.
		if (minSeparation == Math.sqrt(EPSILON_LARGE))
			minSeparation = Math.sqrt(EPSILON_LARGE)/xScale;
		this.xScale = xScale;
		compute = true;
	}

	/**
	 *	Sets the number of roots requested.
	 *	@param numRoots the number of roots requested.
	 */
	public void setNumberOfRoots(int numRoots){
		if (numRoots<=0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "NotPositive", new Object[] {
				"numRoots",new Integer(numRoots)} ); 
		this.numRoots = numRoots;
		compute = true;
	}

	/**
	 *	Returns the maximum number of roots requested.
	 *	@return the maximum number of roots requested.
	 */
	public	int	getNumberOfRoots()
	{
		return numRoots;
	}

	/** 
	 * Returns the number of roots that have been found so far.
	 * @return the number of roots that have been found so far.
	 */
	public int getNumberOfRootsFound(){
		return numRootsFound;
	}

	/**
	 *	Sets the maximum number of function evaluations for zero finding.
	 *	@param maxEvals the maximum number of function evaluations for zero finding.
	 */
	public void setMaxEvaluations(int maxEvals){
		if (maxEvals<=0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "NotPositive", new Object[] {
				"maxEvaluations",new Integer(maxEvals)} ); 
		this.max_evals=maxEvals;
		compute = true;
	}

	/**
	 *	Returns the current value for the maximum number of function evaluations
	 *	for computing zeros.
	 *	@return	the maximum number of function evaluations for computing zeros.
	 */
	public	int	getMaxEvaluations()
	{
		return max_evals;
	}

	/** 
	 * Sets the accuracy desired on function values.
	 * @param errorAbsolute function value accuracy.
	 */
	public void setAbsoluteError (double errorAbsolute)	{
		if (errorAbsolute<0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "Negative", new Object[] {
				"AbsoluteError",new Double(errorAbsolute)} ); 
		// toleranceMuller follows error_absolute only while it still equals the default ratio, so
		// a value from setMullerTolerance survives. With errorAbsolute 0 the ratio is positive
		// infinity.
		if (toleranceMuller == EPSILON_LARGE/this.error_absolute) toleranceMuller = EPSILON_LARGE/errorAbsolute;
		this.error_absolute = errorAbsolute;
		compute = true;
	}

	/**
	 *	Sets the starting values
	 *	@param guess an array of initial guesses.
	 */
	public void setGuess(double[] guess)
	{
		xGuess = new double[guess.length];
		// Guesses are checked only against bounds set before this call.
		if (haveBound)
		{
			for (int i=0;i<guess.length;i++)
			{
				if (guess[i]<lowerBound || guess[i]>upperBound)
					Messages.throwIllegalArgumentException (
						"com.telvovio.math", "NotInInterval", new Object[] {
							"guess["+i+"]",new Double(guess[i]) , 
							"["+lowerBound+","+upperBound+"] specified in setBounds"} ); 
				xGuess[i] = guess[i];
			}
		}
		else
			System.arraycopy(guess, 0, xGuess, 0, guess.length);
		userGuess = true;
		// The number of roots requested becomes the number of guesses. An empty array requests
		// none, so computeZeros returns an empty result without evaluating f.
		numRoots = guess.length;
		compute = true;
	}

	/**
	 *	Sets the minimum separation between two consecutive solutions.
	 *	@param minSeparation	the minimum separation between two consecutive solutions.
	 */
	public void setMinimumSeparation(double minSeparation)
	{
		if (minSeparation<0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "Negative", new Object[] {
				"minSeparation",new Double(minSeparation)} ); 
		this.minSeparation = minSeparation;
		compute = true;
	}

	/**
	 * Sets an accuracy threshold below which differences between solutions can be considered to be zero.
	 * @param error an accuracy threshold below which differences between solutions can be considered to be zero.
	 */
	public void setError(double error)
	{
		if (error<0)
			Messages.throwIllegalArgumentException (
			"com.telvovio.math", "Negative", new Object[] {
				"error",new Double(error)} ); 
		this.errorX = error;
		compute = true;
	}

	/**
	 * Sets the Muller tolerance.
	 * @param mullerTolerance the Muller tolerance
	 */
	public void setMullerTolerance(double mullerTolerance)
	{
		this.toleranceMuller = mullerTolerance;
		compute = true;
	}

	/**
	 * Returns the number of function evaluations done by this method.
	 * @return the number of function evaluations done by this method.
	 */
	public int getNumberOfEvaluations(){
		return this.n_evals;
	}

	/**
	 * Finds the zeros of the specified function.
	 * @param objectF the specified function.
	 * @return the roots of the function specified.
	 */
	public double[] computeZeros(Function objectF){
		// Results are cached until a setter runs. A different function passed without a setter
		// call returns the earlier roots.
		if(compute){
			this.objectF = objectF;
			n_evals = 0;
			numRootsFound = 0;
			roots = new double[numRoots];
			l_refinement();
			compute = false;
			if (numRootsFound > 0) java.util.Arrays.sort(roots, 0, numRootsFound);
		}
		// Holds only the roots found, so it may be shorter than the number requested when the
		// evaluation budget runs out.
		double[] res = new double[numRootsFound];
		System.arraycopy(roots,0,res,0,numRootsFound);
		return res;
	}

	/**
	* Checks whether all roots have been found.
	* @return true if all roots have been found, false otherwise.
	*/
	public boolean allConverged(){
		if (numRootsFound == numRoots)
			return true;
		else
			return false;
	}

	/**
	 * A candidate within minSeparation of a stored root is dropped. With minSeparation 0, every
	 * candidate is stored.
	 */
	private void l_add_root(double x)
	{
		double tol = minSeparation;
		int i;
		if (numRootsFound >= roots.length)
			return;
		for (i=0; i<numRootsFound; i++)
		{
			if (Math.abs(roots[i]-x)<minSeparation)
				return;
		}
		roots[numRootsFound++]=x;
	}

	/**
	 * Every call counts toward max_evals. Any point with |f| < error_absolute is recorded as a
	 * root as a side effect, and hit[0] reports this.
	 */
	private double l_eval(double x,boolean hit[])
	{
		double y=0;
		y = objectF.f(x);
		n_evals++;
		if (Math.abs(y)<error_absolute)
		{
			l_add_root(x);
			hit[0]=true;
		}
		else
		{
			hit[0]=false;
		}
		return y;
	}

	/**
	 * Both ends are inclusive, so an interval touching a known root is skipped.
	 */
	private boolean l_contains_root(double a,double b)
	{
		for (int i=0;i<numRootsFound;i++)
			if (roots[i]>=a && roots[i]<=b)
				return true;
		return false;
	}

	/**
	 * Expects f1 and f2 not to share a sign. Returns true when a root is recorded or hit, and
	 * false when the interval already holds a root, the budget runs out, or the final check fails.
	 */
	private boolean l_brent(double x1,double f1,
		double x2,double f2)
	{
		boolean[] hit=new boolean[1];
		hit[0]=false;
		if (l_contains_root(x1,x2))
			return false;
		double a=x1,b=x2,c=a,fa=f1,fb=f2,fc=f1;
		// d1 is the current step, d2 the previous one
		double d1=b-c,d2=d1,tmp,m,tolABS;
		double p,q,r,s;
		while (true)
		{
			// Keeps b as the end with the smaller |f|. b is the current estimate and c the
			// opposite bracket end.
			if (Math.abs(fc)<Math.abs(fb))
			{
				a=b; b=c; c=a;
				fa=fb; fb=fc; fc=fa;
			}
			m=0.5*(c-b);
			// The bracket has shrunk to errorX. The point is then accepted if |f| is below
			// error_absolute/eps, which is 100 with the defaults, a much looser test than the one
			// in l_eval.
			if (Math.abs(c-b)<=errorX)
			{
				tolABS=error_absolute/eps;
				if (Double.isNaN(fb) || Math.abs(fb)>=tolABS)
					return false;
				l_add_root(b);
				return true;
			}
			if (Math.abs(d2)<errorX)
				d2=d1=m;
			else if (Math.abs(fa)<=Math.abs(fb))
				d2=d1=m;
			else
			{
				s=fb/fa;
				if (a!=c)
				{
					r=fa/fc;
					q=fb/fc;
					p=s*((c-b)*r*(r-q)-(b-a)*(q-1.0));
					q=(r-1.0)*(q-1.0)*(s-1.0);
				}
				else
				{
					p=(c-b)*s;
					q=1.0-s;
				}
				if (p > 0.0) q = -q;
				if (p < 0.0) p = -p;
				tmp=d2;
				d2=d1;
				// Rejects the interpolated step, and bisects instead, if it would reach past 3/4
				// of the way from b to c (p/q >= 1.5m), or if it is not under half of the step
				// before last.
				if ((p+p) >= (3.0*m*q) ||
						(p+p) >= Math.abs(tmp*q))
					d2=d1=m;
				else
					d1=p/q;
			}
			a=b; fa=fb;
			tmp=d1;
			// Forces a step of at least errorX/2 toward c, so b always moves and the bracket keeps
			// shrinking.
			if (Math.abs(tmp)<=0.5*errorX)
			{
				if (m<0.0)
					tmp=-Math.abs(0.5*errorX);
				else
					tmp=Math.abs(0.5*errorX);
			}
			b=b+tmp;
			if (n_evals>max_evals )
				return false;    
			fb=l_eval(b,hit);
			if (hit[0]) return true;
      // If the new b has the same sign as c, then a, the previous b, becomes the other bracket
      // end. The step history is then restarted.
      if ((fb*fc)>0.0)
			{
				c=a;
				fc=fa;
				d1=b-c;
				d2=d1;
			}
		}
	}

	private boolean l_muller(double p2,double f2,double p1,double f1,
		double p,double fp, boolean input_x_guess)
	{
		boolean has_bounds=haveBound;
		double lb=lowerBound;
		double ub=upperBound;
		boolean[] hit=new boolean[1];
		hit[0]=false;
		double x1,x2;
		if (!input_x_guess && l_contains_root(p1,p))
			return false;
		x1=p1; x2=p;
		double tol;
		tol=Math.abs(f2)>Math.abs(f1) ? 
			Math.abs(f2):Math.abs(f1);
		tol=tol>Math.abs(fp) ? tol:Math.abs(fp);
		// At most 15 Muller iterations are made per start.
		for (int i=0;i<15;i++)
		{
			double u1,u2,v1,v2,v3,discr,dy,dd2,sqrtdiscr,y,fy;
			u1=(p2-p1)/(p1-p);
			u2=(p2-p)/(p1-p);
			v1=u1*f2-u1*u2*f1+u1*u1*fp;
			v2=(u1+u2)*f2-u2*u2*f1+u1*u1*fp;
			v3=u2*f2;
			// A discriminant no lower than -tol² counts as zero. Here tol is the largest |f| of
			// the three starting points. A more negative value ends the search.
			discr=v2*v2-4.0*v1*v3;
			if (discr <= 0.0)
			{
				if (!(discr > -tol*tol))
					return false;
				else
					dy=v2;
			}
			else
			{
				sqrtdiscr=Math.sqrt(discr);
				if (Math.abs(v2+ sqrtdiscr) > Math.abs(v2-sqrtdiscr))
					dy=v2+ sqrtdiscr;
				else
					dy=v2-sqrtdiscr;
			}
			// The new point is p2 minus the fraction dd2 of (p2-p1), taken from the parabola
			// through the three points.
			dd2=2.0*v3/dy;
			y=p2-(p2-p1)*dd2;
			if (Double.isNaN(y)) return false;
			if (Math.abs(y)>=Double.MAX_VALUE) return false;
			// For trial-point starts, iterates must stay between the neighbouring points. Guess
			// starts may leave that range but not the bounds.
			if (!input_x_guess && (y<x1 || y>x2))
				return false;
			if (has_bounds && (y<lb || y>ub))
				return false;
			if (n_evals>max_evals )
				return false;    
			fy=l_eval(y,hit);
			if (hit[0]) return true;
			p=p1; fp=f1;
			p1=p2; f1=f2;
			p2=y; f2=fy;
		}
		return false;
	}

	private void l_refinement()
	{
		double xa=0, x;
		double unitrand=0.0;
		double lb=lowerBound;
		double ub=upperBound;
		int ix;
		FaureSequence faure = null;
		boolean[] hit=new boolean[1];
		hit[0]=false;
		int n_xs=0, i_faure=0;
			
		// Refinement for user-provided guess values
		if (userGuess)
		{
			double[] xs=new double[3];
			double[] ys=new double[3];
			for(int k=0;k<numRoots;k++)
			{
				xa = xGuess[k];
				xs[0] = xa;
				// A zero guess would make all three points equal, and Muller divides by p1-p. So
				// -1 and 1 are used instead.
				if (xa == 0.0)
				{
					xs[1]=-1.0;
					xs[2]= 1.0;
				}
				else
				{
					xs[1] = 0.90 * xa;
					xs[2] = 1.10 * xa;
				}
				if (haveBound)
				{
					// Neighbour points are clamped into the bounds.
					xs[1] = (xs[1]>lowerBound) ? xs[1]:lowerBound;
					xs[2] = (xs[2]<upperBound) ? xs[2]:upperBound;
				}
				for (ix=0; ix < 3; ix++)
				{
					ys[ix]=l_eval(xs[ix],hit);
					if (!hit[0] && (n_evals > max_evals))
					{
				Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null); 
						return;
					}
				}
				l_muller(xs[0],ys[0],xs[1],ys[1],xs[2],ys[2],true);
				if (n_evals > max_evals)
				{
				Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null); 
					return;
				}
			}
		}
			
		if (numRootsFound >= numRoots)
			return;
	
		// Each stored point costs one evaluation, and a point is written only while n_evals <
		// max_evals. So n_xs stays below max_evals and these arrays never overflow.
		double[] xs = new double[max_evals];
		double[] ys = new double[max_evals];
		n_xs=0;
  	if (haveBound)
  	{
	    // The endpoints sit at indexes 0 and 1, which are the starting neighbours ia and ic in the
	    // bounded scan.
	    for (int k=0; k < 2; k++)
	    {
				xs[n_xs] = (k==0) ? lb : ub;
				ys[n_xs]=l_eval(xs[n_xs],hit);
				if (n_evals > max_evals)
				{
				Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null); 
					return;
				}
				n_xs++;
	    }
  	}
  	while (numRootsFound < numRoots)
  	{
    	// check number of evaluations
			if (n_evals+1 > max_evals)
			{
				Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null); 
					return;
			}
			if (i_faure< 100) 
			{
	    	i_faure++;
	    	unitrand = faure_sequence[i_faure-1];
			}
			else if (i_faure == 100)
			{
		    i_faure++;
		    faure = new FaureSequence(1,2,16484);
			}
			else
			{
		    unitrand = faure.nextDouble();
		    i_faure++;
			}
			if (haveBound)
				x = lb + unitrand*(ub-lb);
			else
			{
				// Maps (0,1) onto the whole real line. Example: unitrand 0.75 gives tan(pi/4) = 1,
				// which becomes 0.5 with xScale 2. The value 0.5 maps to 0.
				x=Math.PI*(unitrand-0.5);
				x = Math.tan(x);
				x /= xScale;
			}
			xs[n_xs] = x;
			ys[n_xs] = l_eval(x,hit);
			if (n_evals > max_evals) 
			{
				Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null); 
				return;
			}
			if (numRootsFound == numRoots) 
				break;
			int ia=-1,ic=-1;
			if (haveBound)
			{
				ia=0;
				ic=1;
				for (ix=0; ix < n_xs; ix++)
				{
					if (xs[ix] < x && xs[ix] > xs[ia])
						ia = ix;
					else if (xs[ix] > x && xs[ix] < xs[ic])
						ic = ix;
					// The whole search ends, not only this trial, once the neighbours of x are
					// closer than minSeparation.
					if (xs[ic]-xs[ia] < minSeparation)
						return;
				}
			}
			else
			{
				for (ix=0;ix<n_xs;ix++)
				{
					if (xs[ix] < x && (ia < 0 || xs[ix] > xs[ia]))
						ia = ix;
					else if (xs[ix] > x && (ic < 0 || xs[ix] < xs[ic]))
						ic = ix;
				}
				// If x has no stored point on one side, the index n_xs stands for x itself. If
				// both sides are empty, as for the first point, the point is only stored.
				if (ia < 0)
					ia = ix;
				if (ic < 0)
					ic = ix;
				if (ic == ia)
				{
					n_xs++;
					continue;
				}
			}
			// Apply Brent's method if a bracketing interval exists.
			boolean brent_status=false;
			// Brent's method is tried on the left neighbour interval, then on the right one. Each
			// needs a sign change or a zero end.
			if (ys[ia]*ys[n_xs] <= 0.0)
			{
				brent_status = l_brent(
					xs[ia], ys[ia], xs[n_xs], ys[n_xs]);
				if (n_evals > max_evals)
				{
					Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null);
					return;
				}
				if (numRootsFound == numRoots) 
					return;
			}
			if (ys[n_xs]*ys[ic] <= 0.0)
			{
				brent_status = l_brent(
					xs[n_xs], ys[n_xs], xs[ic], ys[ic]);
				if (n_evals > max_evals)
				{
					Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null);
					return;
				}
				if (numRootsFound == numRoots) 
					return;
			}
			// Apply Muller's method if Brent's method did not converge.
			if (!brent_status && Math.abs(ys[n_xs]) < toleranceMuller )
			{
				hit[0]=l_muller(xs[n_xs], ys[n_xs], 
					xs[ia], ys[ia], 
					xs[ic], ys[ic],false);
				if (n_evals > max_evals) 
				{
					Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval",null);
					return;
				}
				if (numRootsFound == numRoots) 
					return;
			}
			n_xs++;
  	}
	}//end of refinement	
}//end of ZerosFunction
