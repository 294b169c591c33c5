package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 Compute a $K$-means cluster analysis from a given set of initial
 centroids.
 <p>
 For a set of $n$ observations of $p$-dimensional data, and a set of
 user-supplied <code>k</code> initial centroids, this routine seeks to
 minimize the within cluster sum of squares criterion.
 
 <p>Let
 $C_1,\cdots,C_k$ denote the <code>k</code> clusters. Then
 ClusterKMeans seeks to minimize the criterion
 \[
       \sum _{j=1}^ k \sum _{\mathbf{x}_ i \in C_ j} \| \mathbf{x}_ i -
 \bar{\mathbf{x}}_ j \| ^2\hspace{1cm} (1)
 \]
 where $\bar{\mathbf{x}}_ j$ is the cluster mean of the $j$-th
 group.
 
 <p><b>Observation Weight and Frequency</b>
 <p>
 The "observation" weight specifies the weight given to each distinct
 row in the data set <code>x</code>. Weights must be positive, and
 default to all 1s. Weights can be supplied using the method
 <code>setWeights</code>.
 
 <p>
 The "observation" frequency specifies the number of observations
 each row "represents". Valid values for frequencies are also
 positive, and default to all 1s. Frequencies can be supplied
 using the method <code>setFrequencies</code>.
 
 <p><b>Missing Values</b>
 <p>
 Missing values (<code>Double.NaN</code>) are skipped when distances
 and cluster means are computed.
 
 <p><b>Details</b>
 <p>
 The algorithm starts with an initial allocation of each observation
 into one of <code>k</code> clusters based on the supplied initial
 centroids.
 
 <p>
 During the execution of the algorithm, each observation is examined
 in turn. If that observation is moved from its existing cluster (say,
 cluster $l$) to a different cluster ($m$), then the change $R1_ l$ to
 the within cluster sum of squares criterion due to removing the
 observation from cluster $l$ is given by 
 $$\begin{equation}\hspace{2cm}R1_ l = \frac{n_ l}{n_ l -1}\| \mathbf
 {x}-\overline{ \mathbf{x} }_ l\| ^2\end{equation}$$
 
 <p>
 where $\bar{\mathbf{x}}_ l$ is the mean of the observations in
 cluster $l$, and $\mathbf{x}$ is a given observation in cluster $l$
 that is a candidate for reassignment. The change $R2_ m$ to
 the criterion which is obtained by adding the candidate $x$ to the cluster $m$ is given by 
 $$\begin{equation}\hspace{2cm}R2_ m = \frac{n_ m}{n_ m+1}\| \mathbf
 {x}-\overline{ \mathbf{x} }_ m\| ^2\end{equation}$$
 When the criterion $R2_ m-R1_ l<0$ is satisfied for some cluster $m$,
 the candidate $x$ is transferred to the cluster $m$, and the cluster
 counts, weights and centroids of clusters $l$ and $m$ are updated.
 
 <p>
 The observations are re-examined for reassignment to a different
 cluster, until no reassignment occurs. If this occurs the algorithm
 is said to have converged. The algorithm does not necessarily
 converge to a global minimum.
 
 */
 
public class ClusterKMeans implements Serializable
	, Cloneable
{   	
    /**
     Observation weight exception. Weights must be positive.
     */
    public static class NonnegativeWeightException extends IMSLException
    {
		private static final long serialVersionUID = -7659772815705384035L;
		/**
         Constructs a <code>NonnegativeWeightException</code>.
         */
        public NonnegativeWeightException(String id)
        {
            super(id);
        }
		public NonnegativeWeightException(String id, Object[] args) {
			super("com.telvovio.stat",id, args);
		}
    }
	
    /**
     Observation frequency exception. Frequencies must be positive.
     */
    public static class NonnegativeFreqException extends IMSLException
    {
		private static final long serialVersionUID = 5282683200869918415L;
		/**
         Constructs a <code>NonnegativeFreqException</code>.
         */
        public NonnegativeFreqException(String id)
        {
            super(id);
        }
		public NonnegativeFreqException(String id, Object[] args) {
			super("com.telvovio.stat",id, args);
		}
    }
	
    /**
     Cluster has no points allocated to it exception.
     */
    public static class ClusterNoPointsException extends IMSLException
    {
		private static final long serialVersionUID = 8589841104103617978L;
		/**
         Constructs a <code>ClusterNoPointsException</code>.
         */
        public ClusterNoPointsException(String id)
        {
            super(id);
        }
		public ClusterNoPointsException(String id, Object[] args) {
			super("com.telvovio.stat",id, args);
		}
    }
	
    /**
     ClusterKMeans iteration did not converge.
     */
    public static class NoConvergenceException extends IMSLException
    {
		private static final long serialVersionUID = 8589841104103617978L;
		/**
         Constructs a <code>NoConvergenceException</code>.
         */
        public NoConvergenceException(String id)
        {
            super(id);
        }
		public NoConvergenceException(String id, Object[] args) {
			super("com.telvovio.stat",id, args);
		}
    }
	private static final int check = Messages.check(0);
	private static final long serialVersionUID = -465564486042443473L;
	// PRIVATE MEMBER (MODIFIABLE) DATA
	private int userFreq, userWt, nobs, maxIt;
	// x[nobs,p]
	// cm[k,p]
	// swt[k,p]
    // freq[nObs]
    // wt[nObs]
	// wss[k]
	// ic1[nObs]
	// nc[k]  number in cluster
	private double x[][], cm[][], swt[][], freq[], wt[], wss[];
	private int ic1[], nc[];
	/**
	 Constructs a <code>ClusterKMeans</code> object from an initial
	 clustering.
	 @param x the original data array
	 @param cs initial cluster centroids for performing cluster
	 analysis. <code>cs[i][j]</code> specifies centroid for
	 cluster $i$ in direction $j$.
	 @exception IllegalArgumentException List of possible exceptions or
	 causes:
	 <ul>
	 <li><code>x.length</code> or <code>x[0].length</code> is not positive
	 <li><code>cs.length</code> is $1$ or less
	 </ul>
	 */
	public ClusterKMeans(double [][] x, double [][] cs)
	{
		userFreq=0;
		userWt=0;
		maxIt=30;
		Matrix.checkMatrix(x);
		nobs	= x.length;
		if(nobs<=0)
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotPositive",
				new Object[] {"x.length",new Integer(x.length)});
		int nDim = x[0].length;
		
		Matrix.checkMatrix(cs);
		int k   = cs.length; // number of clusters
		this.x = new double[nobs][nDim];
		this.cm = new double[k][nDim];
		int i=0;
		
		// deep copy
		for( i=0; i<nobs; i++)
			System.arraycopy(x[i],0,this.x[i],0,nDim);
		for( i=0; i<k; i++)
			System.arraycopy(cs[i],0,this.cm[i],0,nDim);
		
		// These checks run after the copy. Rows of cs must hold at least nDim values.
		if(nDim <= 0)
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotPositive",
				new Object[] {"x[0].length",new Integer(x[0].length)});
		// At least two centroids are needed, because compute always reads cm[0] and cm[1].
		if(k <= 1)
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotLargeEnough",
				new Object[] {"cs.length",new Integer(cs.length),new Integer(1)});
	}
	/**
	 Performs the cluster analysis.
	 @return the final cluster centroids
	 @exception NoConvergenceException if the analysis did not converge
	 within the maximum number of iterations
	 @exception ClusterNoPointsException if a cluster has no points
	 allocated to it
	 */
	public final double [][]compute() throws NoConvergenceException, 
		ClusterNoPointsException
	
	{
		// The work arrays are reallocated on every call, so compute can be run again. It starts
		// from the current centroids in cm.
		nobs = x.length;
		int nDim = x[0].length;
		int k=cm.length; // number of clusters
		
		// allocate space
		swt = new double[k][nDim];
		wss = new double[k];
		nc = new int[k];
		
		// nearest cluster of each observation
		ic1 = new int[nobs];
		
		// next nearest cluster of each observation
		int [] ic2 = new int[nobs];
		
		// nc  number in cluster
		
		int    counter[] = new int[1];
		
		// d[0] nearest centroid
		// d[1] next nearest centroid
		double d[] = new double[2];		
		double temp;
		
		for(int i=0;i<nobs;i++) {
		//
		// 		first two centroids
		//
			d[0]=squaredDistance(nDim,x[i],cm[0]);
			d[1]=squaredDistance(nDim,x[i],cm[1]);
		
			// Ties go to the lower index, and d[0] <= d[1] holds from here on.
			if(d[0]>d[1]) {
				ic1[i]=1;
				ic2[i]=0;
				temp=d[0];
				d[0]=d[1];
				d[1]=temp;
			}
			else {
				ic1[i]=0;
				ic2[i]=1;
			}
			for(int l=2;l<k;l++) {
				// A cluster is taken only if it is strictly closer than the current next nearest.
				// A tie with d[0] leaves the earlier cluster as nearest.
				temp=partialDistance(nDim,x[i],cm[l], d[1]);
				//
				// 		update nearest and next nearest neighbors
				//
				if(temp<d[1]) {
					if(temp>=d[0]) {
						d[1]=temp;
						ic2[i]=l;
					}
					else {
						d[1]=d[0];
						ic2[i]=ic1[i];
						d[0]=temp;
						ic1[i]=l;
					}
				}
			}
		}
		//
		//      update cluster centres to be the average of points contained
		// within

		updateCentroids(nobs, nDim, x, userFreq, freq, 
			userWt, wt, k, cm, swt, ic1, nc,wss);
		//
		//      test to see if any clusters are empty
		//
		for(int i=0;i<k;i++) {
			// Weights and frequencies are positive, so a total weight of zero means no observation
			// was allocated to cluster i.
			if(wss[i]==0.0) 
			{
				Object[] args = new Object[1];
				args[0] = new Integer(i);
				throw new ClusterNoPointsException(
					"ClusterKMeans.ClusterNoPoints", args);
			}
		}
		// All clusters start marked as updated, and the -1 stamps in nclp differ from the 0 that
		// each later iteration sets.
		int updated[] = new int[k];
		int nclp[] = new int[k];
		int ncp[]  = new int[k];
		double dt[]= new double[nobs];
		BLAS.set(k,1,updated,0);
		BLAS.set(k,-1,nclp,0);
		counter[0]=0;
		
		// set when the transfer stages have finished

		boolean indx = false;
	
		// With maxIt of 0, the loop body never runs and compute throws NoConvergenceException.
		for (int j=0;j<maxIt;j++) {
			quickTransfer(nobs, nDim, x, userFreq, freq, 
							userWt, wt, k, cm, swt, ic1, ic2, nc, nclp, dt,
							updated, ncp, counter, wss);
			// counter[0] reaching nobs means the quick transfer stage made no move across all
			// observations, so the algorithm has converged.
			if(counter[0]==nobs) {
				indx=true;
				break;
			}
			optimalTransfer(nobs, nDim, x, userFreq, freq, 
							userWt, wt, k, cm, swt, ic1, ic2, nc, nclp, dt,
							updated,counter,wss);
			// With two clusters, l1 and ic2 cover every cluster, so one quick pass and one optimal
			// pass are taken as convergence.
			if(k==2) {
				indx=true;
				break;
			}
			BLAS.set(k,0,nclp,0);
		}
		
		// if indx is false then there is no convergence
		if(!indx) 
		{
			Object[] args = new Object[1];
			args[0] = new Integer(maxIt);
			throw new NoConvergenceException(
				"ClusterKMeans.NoConvergence", args);
		}
		//
		// 		return clusters to means of terminating points
		//
		updateCentroids(nobs, nDim, x, userFreq, freq, userWt,
			wt, k, cm, swt, ic1, nc, wss);
		
		//            set values of cluster sums of squares
		
		BLAS.set(k,0.0,wss,0);
		// Replaces the weights in wss with the weighted within-cluster sum of squared distances to
		// the final centroids.
		for(int i=0; i<nobs; i++) {
			int cluster_i=ic1[i];
			double wtc = (userFreq > 0 ? freq[i] : 1);
			wtc *= (userWt > 0 ? wt[i] : 1);
			wss[cluster_i]+=wtc*squaredDistance(nDim,x[i],cm[cluster_i]);
			// From here on, memberships are numbered 1 to k, as getClusterMembership documents.
			ic1[i]++; // account for base 0 in java (base 1 in Fortran)
		}
		return cm;
	}
	private void optimalTransfer(final int nobs, final int nDim, double[][] xi,
		final int userFreq, double[] freq, 
		final int userWt, double[] wt, final int k, double[][] cm, 
		double[][] swt, int[] ic1, int[] ic2, int[] nc, int[] nclp, 
		double[] r, int[] updated, int[] counter, double[] wss)
	{
		double a1, a2, b, temp;
		double na = Double.NaN;
		
		// steps since the last transfer
		int icountr = 0;
		// total number of steps taken
		int step = -1;
		double wtc;
		
		int l1;
		int l2;
		
		// Passes over the observations repeatedly until nobs consecutive steps pass without a
		// transfer.
		for(;;)
		{
			for (int i = 0; i < nobs; i++)
			{
				icountr++;
				step++;
				l1 = ic1[i];
				l2 = ic2[i];
				wtc = (userFreq>0?freq[i]:1);
				wtc *= (userWt>0?wt[i]:1);
				
				/// only the nearest and next nearest clusters are checked;
				/// a point alone in its cluster is not moved

				if(nc[l1]!=1)
				{
					// While transferring, wss holds each cluster's total weight, filled by
					// updateCentroids; it becomes a sum of squares only after the final loop in
					// compute. So a1 = n/(n-1) and a2 = n/(n+1) are the removal and addition
					// factors in weight units. For example, with weight 4 in l1, 3 in l2 and wtc
					// 1, a1 = 4/3 and a2 = 3/4.
					a1 = wss[l1]/((wss[l1] - wtc) );
					a2 = wss[l2]/((wss[l2] + wtc) );
					// The removal cost r[i] is recomputed only while l1 counts as changed.
					// Otherwise the stored value is reused.
					if(step<=nclp[l1])
					{
						r[i] = squaredDistance(nDim,xi[i],cm[l1])*a1;
					}
					
					// An observation is only tested when l1 or l2 changed within the last nobs
					// steps. nclp holds the step up to which a cluster counts as changed.
					if(step<nclp[l1] || step<nclp[l2])
					{
						// Dividing by a2 turns the scaled cost into a bound on the raw squared
						// distance to cm[l2], so partialDistance can stop early against it.
						b = r[i]/a2;
						
						if(partialDistance(nDim,xi[i],cm[l2],b)<b) 
						{
							icountr = 0;
							counter[0] = 0;
							updated[l1] = updated[l2] = 1;
							// Keeps both clusters marked as changed for one full pass after this
							// step.
							nclp[l1] = step + nobs;
							nclp[l2] = step + nobs;
							/// update wss values of clusters l1 and l2
							wss[l1] = wss[l1] - wtc;
							wss[l2] = wss[l2] + wtc;
							
							// update cluster center locations

							for(int ip = 0; ip<nDim; ip++) 
							{
								if (!Double.isNaN(xi[i][ip]))
								{
									temp = xi[i][ip]*wtc;
									if( swt[l1][ip]>wtc && nc[l1]>1)
									{
										// Removes x from a weighted mean. For example, weight 3
										// with mean 2 and x = 5 at weight 1 gives (6 - 5) / 2 =
										// 0.5. If the remaining weight in this coordinate would be
										// 0 or less, the coordinate becomes NaN instead.
										cm[l1][ip] = (swt[l1][ip]*cm[l1][ip]-temp)
											/(swt[l1][ip]-wtc);
									}
									else
									{
										cm[l1][ip] = na;
									}
									swt[l1][ip] -= wtc;
								
									// Adds x to a weighted mean: (S*m + x*w) / (S + w), with S
									// counting only non-missing values of this coordinate.
									cm[l2][ip] = (swt[l2][ip]*cm[l2][ip]+temp)/(swt[l2][ip]+wtc);
									swt[l2][ip] += wtc;
								}
							}
							nc[l1]--;
							nc[l2]++;
							ic1[i] = l2;
							ic2[i] = l1;
						}
					}
				}
				// Returns after nobs consecutive steps without a transfer. Otherwise the outer
				// loop keeps cycling over the observations.
				if( icountr == nobs )
					return;
			}
		}
	}
	
	private double squaredDistance(final int p, final double[] x, final double[] cm)
	{
		double dist = 0;
		for(int i=0; i<p; i++)
		{
			// NaN on either side drops the coordinate from the sum, so distances over different
			// coordinate sets are compared directly.
			if (!Double.isNaN(x[i]) && !Double.isNaN(cm[i]))
				dist += (x[i]-cm[i])*(x[i]-cm[i]);
		}
		return dist;
	}
	
	/**
	 * Stops summing once the partial sum reaches c. A returned value at or above c is only a lower
	 * bound and is meaningful only when compared with c.
	 */
	private double partialDistance(final int p, final double[] x, final double[] cm, final double c)
	{
		double dist = 0;
		int i;
		for(i=0; i<p; i++)
		{
			if (!Double.isNaN(x[i]) && !Double.isNaN(cm[i]))
				dist += (x[i]-cm[i])*(x[i]-cm[i]);
			if(dist>=c)
				return dist;
		}
		return dist;
	}
	
	private void quickTransfer(final int nobs, final int nDim, final double[][] xi,
		final int userFreq, final double[] freq, 
		final int userWt, final double[] wt, final int k, double[][] cm, 
		double[][] swt, int[] ic1, int[] ic2, int[] nc, int[] nclp, 
		double[] r, int[] updated, int[] ncp, int[] counter,
		double []wss)
	{
		//
		//      performs one pass over the observations, checking every
		//      cluster as a possible new cluster for each observation.
		//      counter[0] counts the steps since the last transfer.
		//
		double na = Double.NaN;
		
		double a1, a2, dc, df, dt, temp;
		double wtfr;
		
		int l3;
		int l1;
		int l2;
		
		for (int i=0;i<k;i++) if (updated[i] == 1) ncp[i] = nobs;
		
		for (int icp=0;icp<nobs;icp++) {
			counter[0]++;
			l1 = ic1[icp];
			//
			// 		determine if xi is in a cluster by itself
			//
			if(nc[l1]!=1) {
				l3 = ic2[icp];
				l2 = l3;
				wtfr = (userFreq>0?freq[icp]:1);
				wtfr *= (userWt>0?wt[icp]:1);
				a1 = wss[l1]/(wss[l1] - wtfr);
				a2 = wss[l3]/(wss[l3] + wtfr);
				//
				//		  update ssq's
				//
				if(nclp[l1]!=0) {
					r[icp] = squaredDistance(nDim,xi[icp],cm[l1])*a1;
				}
				dc = squaredDistance(nDim,xi[icp],cm[l3])*a2;
				for (int l=0;l<k;l++) {
				//
				// 		see if xi should be transferred to l if l is not l1, or l3
				//
					if (l == l1 || l == l3) continue;
					// Cluster l is checked only if l1 or l changed within the last nobs steps, as
					// recorded in ncp.
					if (!(icp<ncp[l1] || icp<ncp[l])) continue;
					// Unscales the current best cost so it can be compared with the raw distance
					// to cluster l. df is rescaled before it replaces dc.
					dt = dc/(wss[l] / (wss[l] + wtfr));
					df = partialDistance(nDim,xi[icp],cm[l],dt);
					if (df<dt) { l2 = l; dc=df*(wss[l] / (wss[l] + wtfr)); }
				}
				//
				//      if no transfer is necessary, l2 is the new ic2(icp)
				//
				//  a point is moved to l2 only if it decreases the objective

				if(dc>=r[icp])
					ic2[icp] = l2;
				else {
					counter[0] = 0;
					//
					//      update cluster centres, ic1, ic2, nc, ncp and nclp
					//
					ncp[l1] = nobs + icp;
					ncp[l2] = nobs + icp;
					nclp[l1] = (icp);
					nclp[l2] = (icp);
					//
					//      update wss(l1) and wss(l2)
					//
					wss[l1] -= wtfr;
					wss[l2] += wtfr;
					
					// update cluster center locations

					for(int ip = 0; ip<nDim; ip++) 
					{
						if (!Double.isNaN(xi[icp][ip]))	
						{
							temp = xi[icp][ip]*wtfr;
							if (swt[l1][ip]>wtfr && nc[l1]>1)
							{
								cm[l1][ip] = (swt[l1][ip]*cm[l1][ip]-temp)/
									(swt[l1][ip]-wtfr);
							}
							else
							{
								cm[l1][ip] = na;
							}
							swt[l1][ip] -= wtfr;
							
							cm[l2][ip] = (swt[l2][ip]*cm[l2][ip]+temp)/(swt[l2][ip]+wtfr);
							swt[l2][ip] += wtfr;
						}
					}
					nc[l1]--;
					nc[l2]++;
					ic1[icp] = l2;
					ic2[icp] = l1;
				}
			}
			// A full run of nobs steps without a transfer means the assignment is stable.
			if( counter[0] == nobs ) 
				return;
		}
		// Shifts ncp so that stamps set in this pass apply to the first icp steps of the next
		// pass.
		for (int j=0;j<k;j++) {
			updated[j] = 0;
			ncp[j] -= nobs;
		}
	}
	private void updateCentroids(final int nobs, final int nDim,
		final double [][]xi, 
		final int userFreq, double []freq, final int userWt, double []wt, 
		final int k, double [][]cm, double [][]swt, 
		final int []ic1, int []nc, double []wss) 
	{
		double na = Double.NaN;
		BLAS.set(k,0,nc,0);
		BLAS.set(k,0.0,wss,0);
		for(int i=0; i<k; i++)
		{
			BLAS.set(nDim, 0.0, cm[i], 0);
			BLAS.set(nDim, 0.0, swt[i], 0);
		}
		for(int i=0; i<nobs; i++)
		{
			int cluster_i=ic1[i];
			nc[cluster_i]++;
			// The effective weight is the product of frequency and weight. Each factor is 1 when
			// not supplied.
			double wtc = (userFreq > 0 ? freq[i] : 1);
			wtc *= (userWt > 0 ? wt[i] : 1);
			wss[cluster_i] += ( wtc );
			for(int ip = 0; ip<nDim; ip++)
			{
				if (!Double.isNaN(xi[i][ip]))
				{
					// swt is kept per coordinate because missing values make each coordinate's
					// weight differ.
					swt[cluster_i][ip] += wtc;
					cm[cluster_i][ip] += xi[i][ip]*wtc;
				}
			}
		}
		for(int ic=0; ic<k; ic++)
		{
			for(int ip = 0; ip<nDim; ip++)
			{
				// A coordinate with no non-missing values in the cluster gets a NaN centroid.
				// squaredDistance skips that coordinate for every observation.
				if (swt[ic][ip] == 0)
					cm[ic][ip] = na;
				else
					cm[ic][ip] /= swt[ic][ip];
			}
		}
	}
	/**
      Supply observation weights to the <code>ClusterKMeans</code> object.
      @param weight an array of positive observation weights
      @exception IllegalArgumentException if the length of <code>weight</code>
      is not the number of observations or a weight is not positive
      */
    public void setWeights(double [] weight) 
	{
		if( weight.length != nobs )
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotEqual",
				new Object[] {"weights",new Integer(weight.length),
				new Integer(nobs)});
    	for(int i=0;i<nobs;++i) {
			// NaN is tested separately because NaN <= 0 is false.
			if( weight[i] <= 0 || Double.isNaN(weight[i]) )
			{
				Messages.throwIllegalArgumentException("com.telvovio.stat","ClusterKMeans.NonnegativeWeight",
					new Object[] {new Integer(i),new Double(weight[i])});
			}
		}
    	userWt = 1;
		// The array is copied, so later changes by the caller do not affect the analysis.
		wt = new double[weight.length];
		System.arraycopy(weight,0,wt,0,weight.length);	
	}
	/**
	 Supply observation frequencies to the <code>ClusterKMeans</code> object.
	 @param freq an array of positive observation frequencies
	 @exception IllegalArgumentException if the length of <code>freq</code>
	 is not the number of observations or a frequency is not positive
	 */
    public void setFrequencies(double freq[])
	{
		if(freq.length !=nobs)
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotEqual",
				new Object[] {"frequencies",
				new Integer(freq.length),new Integer(nobs)});
		
    	for(int i=0;i<nobs;++i) {
			if( freq[i] <= 0 || Double.isNaN(freq[i]) )
			{
				Messages.throwIllegalArgumentException("com.telvovio.stat","ClusterKMeans.NonnegativeFreq",
					new Object[] {new Integer(i),new Double(freq[i])});
			}
		}
    	userFreq = 1;
		this.freq = new double[freq.length];
		System.arraycopy(freq,0,this.freq,0,freq.length);	
	}
	/**
	 * Sets the maximum number of iterations.
	 * @param iterations a nonnegative integer value for the maximum number of iterations
	 * @exception IllegalArgumentException if <code>iterations</code> is negative.
	 */
	
	public void setMaxIterations(int iterations)
	{
		if (iterations<0)
		{
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotPositive",new Object[] {"iterations",
			new Integer(iterations)});
		}
		maxIt = iterations;
	}
	/**
      Returns the cluster membership vector.
      <p>
      Each observation is returned as belonging to a cluster
      from 1 to k in the vector at the row index of the data array passed
      to the constructor.
      @return the cluster membership vector
      */
	public int[] getClusterMembership()
	{
		// Membership exists only after compute has run.
		if(ic1==null)
			throw new NullPointerException("The compute method must be invoked first "+
				"before invoking the getClusterMembership method.");
		int memVector[] = new int[ic1.length];
		System.arraycopy(ic1,0,memVector,0,ic1.length);
		return memVector;
	}
	/**
     Returns vector of the cluster means sum of squares. The value in
     each row of the vector is the total within cluster sum of squares
     for the cluster.  The overall within cluster sum of squares
     would be the sum of the elements in this vector.
     <p>
     @return vector of the cluster means sum of squares
     */
	public double[] getClusterSSQ()
	{
		if(wss==null)
			throw new NullPointerException("The compute method must be invoked first "+
				"before invoking the getClusterSSQ method.");
		double ssqVector[] = new double[wss.length];
		System.arraycopy(wss,0,ssqVector,0,wss.length);
		return ssqVector;
	}
	/**
      Returns vector of the count of observations in each cluster.
      <p>
      @return vector of the count of observations in each cluster
      */
	public int[] getClusterCounts()
	{
		if(nc==null)
			throw new NullPointerException("The compute method must be invoked first "+
				"before invoking the getClusterCounts method.");
		int clusterCount[] = new int[nc.length];
		System.arraycopy(nc,0,clusterCount,0,nc.length);
		return clusterCount;
	}
}
