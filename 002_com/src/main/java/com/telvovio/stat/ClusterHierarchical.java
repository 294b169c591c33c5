package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 Computes hierarchical cluster memberships.

 <p>
 <code>ClusterHierarchical</code> provides methods to perform hierarchical
 clustering.  These methods include examining all <code>n</code> points in <code>p</code> dimensional
 space and sequentially clustering the nearest points.  This clustering is exhaustive
 forming a single <EM>rooted tree</EM> cluster.  The clustering rules
 correspond to all common clustering methods.
 For more details, see Hartigan (1975) or Spath (1985).
 <p>
 To perform hierarchical cluster analysis based on raw data, use <code>ClusterObservations</code>.

 @see ClusterObservations
 <p>
 */

public class ClusterHierarchical implements Serializable, Cloneable {
    private static final long serialVersionUID = 5746430995559206476L;

    private static final int check = Messages.check(0);

    /**
     Single Linkage.
     */
    public static final int LINKAGE_SINGLE = 0;
    /**
     Complete Linkage.
     */
    public static final int LINKAGE_COMPLETE = 1;
    /**
     Average Linkage Within Clusters.
     */
    public static final int LINKAGE_AVG_WITHIN_CLUSTERS = 2;
    /**
     Average Linkage Between Clusters.
     */
    public static final int LINKAGE_AVG_BETWEEN_CLUSTERS = 3;
    /**
     Ward's Minimum Variance Method.
     */
    public static final int LINKAGE_WARDS = 4;

    /**
     No distance transformation.
     */
    public static final int NONE = 0;
    /**
     Multiplication.
     */
    public static final int MULTIPLICATION = 1;
    /**
     Reciprocal of the absolute value.
     */
    public static final int RECIPROCAL_ABS = 2;

    private int npt;
    private int errorCode = 0;
    private double[] clevel;
    private int[] iclson;
    private int[] icrson;
    private double dist[][];
    private int method = 0;
    private int transform = 0;

    /**
     Creates a <code>ClusterHierarchical</code> class instance including computation of
     the hierarchical clusters at construction time.
     <p>
     @param distance the symmetric (<EM>n</EM> by <EM>n</EM>) distance, dissimilarity or affinity (initial proximity)
     matrix.  Elements may correspond to
     either the distance or affinity (proximity).
     A distance matrix from the <code>DistanceMatrix</code> class can be used.
     <p>
     <CODE>0 &lt;= distance[i][j] &lt;= POSITIVE_INFINITY</CODE>
     <BR>
     <CODE>NEGATIVE_INFINITY &lt;= distance[i][j] &lt;= 0</CODE>
     @param method Clustering Method
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_SINGLE</STRONG> - (default) If
     the initial proximity matrix is composed of positive elements, i.e.,
     distances, single linkage methods work best.  A connected graph is
     formed where each cluster is linked together as long as the distance
     between them is smaller than 1-SIMILARITY.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_COMPLETE</STRONG> - If the
     initial proximity matrix is composed of positive elements, i.e.
     distances, then complete linkage methods work best.  A connected graph
     is formed where each cluster is linked together as long as the
     distance between all elements is smaller than 1-SIMILARITY.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_AVG_WITHIN_CLUSTERS</STRONG> - The
     average of the sum of all the distances is minimized.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_AVG_BETWEEN_CLUSTERS</STRONG> - The
     average of the sum of all the distances is minimized.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_WARDS</STRONG> - All distances
     must be positive.  Cluster analysis based on a minimum-variance
     method.
     <P>
     <EM>
     Single Linkage is preferred over Average Linkage (within groups) if the
     natural clusters follow a <EM>chaining</EM> effect.
     <BR>
     <BR>
     Average Linkage (within groups) is preferred if the natural clusters
     tend to be linear, elongated, or <EM>stringy</EM>.
     <BR>
     <BR>
     Complete Linkage is preferred if the distance matrix is <STRONG>not</STRONG>
     composed of distances in which the natural clusters tend to be elongated
     and/or chained.
     </EM>
     @param transform Transformation to apply to distance matrix before
     clustering. Possible values are:
     <BR>
     <CODE>transform=</CODE><STRONG>NONE</STRONG> - No transformation is applied to the
     distance matrix (the default).
     <BR>
     <CODE>transform=</CODE><STRONG>MULTIPLICATION</STRONG> - Takes the negative of the
     distance matrix, thus large distances will be close in similarity.
     Use this option if the distance matrix is composed of positive numbers
     and the linkage method requires closeness through similarity.
     <BR>
     <CODE>transform=</CODE><STRONG>RECIPROCAL_ABS</STRONG> - Takes the
     absolute value then the reciprocal of the distance matrix.
     Use this option if the distance matrix is composed of positive and
     negative numbers.
     @exception IllegalArgumentException if <CODE>method &lt; 0</CODE> or <CODE>method &gt; 4</CODE>.
     @exception IllegalArgumentException if <CODE>transform &lt; NONE</CODE> or <CODE>transform &gt; RECIPROCAL_ABS</CODE>.
     */

    public ClusterHierarchical(double[][] distance, int method, int transform) {
        Matrix.checkSquareMatrix(distance);
        npt = distance.length;
        // Fewer than three points are rejected.
        if (npt < 3) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "ClusterHierarchical.NumberOfPoints", new Object[]{new Integer(npt)});
        }
        if ((!(method >= 0 && method <= 4))) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[]{"method", new Integer(method), new Integer(0), new Integer(4)});
        }
        if (!(transform >= 0 && transform <= 2)) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[]{"transform", new Integer(transform), new Integer(0), new Integer(2)});
        }
        // This constructor keeps the caller's array rather than copying it, unlike the
        // one-argument constructor.
        this.dist = distance;
        this.method = method;
        this.transform = transform;
        compute();
    }


    /**
     Creates a <code>ClusterHierarchical</code> class instance without performing the
     clustering at this time.
     Initial default values are: <CODE>method</CODE> = <STRONG>LINKAGE_SINGLE</STRONG> and
     <CODE>transform</CODE> = <STRONG>NONE</STRONG>.
     The initial values of other parameters can be changed using the set  methods.
     <p>
     <p>
     @param distance The symmetric (<EM>n</EM> by <EM>n</EM>) distance, dissimilarity or affinity (initial proximity)
     matrix.  Elements may correspond to
     either the distance or affinity (proximity).
     @see #setTransformType
     */
    public ClusterHierarchical(double[][] distance) {
        Matrix.checkSquareMatrix(distance);
        npt = distance.length;
        if (npt < 3) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "ClusterHierarchical.NumberOfPoints", new Object[]{new Integer(npt)});
        }
        // Rows are copied, so later changes to the caller's array do not affect results.
        dist = new double[distance.length][];
        for (int i = 0; i < distance.length; i++) {
            dist[i] = new double[distance[i].length];
            System.arraycopy(distance[i], 0, dist[i], 0, distance[i].length);
        }
    }


    /**
     Sets the clustering method.
     The clustering methods are: <BR>
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_SINGLE</STRONG> - (This is the default.)
     If the initial proximity matrix is composed of positive elements,
     i.e., distances, single linkage methods work best.  A connected graph
     is formed where each cluster is linked together as long as the
     distance between them is smaller than 1-SIMILARITY.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_COMPLETE</STRONG> - If the
     initial proximity matrix is composed of positive elements, i.e. distances,
     then complete linkage methods work best.  A connected graph is formed
     where each cluster is linked together as long as the distance between
     all elements is smaller than 1-SIMILARITY.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_AVG_WITHIN_CLUSTERS</STRONG> - The
     average of the sum of all the distances is minimized.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_AVG_BETWEEN_CLUSTERS</STRONG> -
     The average of the sum of all the distances is minimized.
     <BR>
     <CODE>method=</CODE><STRONG>LINKAGE_WARDS</STRONG> - All distances
     must be positive.  Cluster analysis based on a minimum-variance method.
     <P>
     <EM>
     Single Linkage is preferred over Average Linkage (within groups) if the
     natural clusters follow a <EM>chaining</EM> effect.
     <BR>
     <BR>
     Average Linkage (within groups) is preferred if the natural clusters
     tend to be linear, elongated, or stringy.
     <BR>
     <BR>
     Complete Linkage is preferred if the distance matrix is <STRONG>not</STRONG>
     composed of distances in which the natural clusters tend to be elongated
     and/or chained.
     </EM>
     @param clusterMethod Clustering Method.
     @exception IllegalArgumentException if <CODE>method &lt; 0</CODE> or <CODE>method &gt; 4</CODE>.
     @see #getMethod
     */
    public void setMethod(int clusterMethod) {
        if ((!(clusterMethod >= 0 && clusterMethod <= 4))) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[]{"method", new Integer(clusterMethod), new Integer(0), new Integer(4)});
        }
        // Takes effect only when compute() next runs.
        method = clusterMethod;
    }

    /**
     Returns the clustering method.
     @return The clustering method.
     @see #setMethod
     */
    public int getMethod() {
        return method;
    }


    /**
     Sets the transformation to perform on the distance matrix.
     <CODE>transformType</CODE> must be one of the following values:
     <p>
     <CODE>transform=</CODE><STRONG>NONE</STRONG> - No transformation is
     applied to the distance matrix (This is the default).
     <BR>
     <CODE>transform=</CODE><STRONG>MULTIPLICATION</STRONG> - Takes the
     negative of the distance matrix, thus large distances are close.
     Use this option when the distance matrix consists of all positive
     numbers and the linkage method requires closeness through similarity.
     <BR>
     <CODE>transform=</CODE><STRONG>RECIPROCAL_ABS</STRONG> - Takes the
     absolute value, then the reciprocal of the distance matrix.
     Use this option when the distance matrix consists of positive and
     negative numbers.
     <BR>
     @param transformType the transformation to perform on the distance matrix.
     @exception IllegalArgumentException if
     <CODE>transform &lt; NONE</CODE> or <CODE>transform &gt; RECIPROCAL_ABS</CODE>.
     @see #getTransformType
     */
    public void setTransformType(int transformType) {
        if (!(transformType >= 0 && transformType <= 2)) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual", new Object[]{"transform", new Integer(transformType), new Integer(0), new Integer(2)});
        }
        // Takes effect only when compute() next runs.
        this.transform = transformType;
    }

    /**
     Returns the transformation to perform on the distance matrix.
     @return The distance transformation type.
     @see #setTransformType
     @see #RECIPROCAL_ABS
     @see #MULTIPLICATION
     @see #NONE
     */
    public int getTransformType() {
        return transform;
    }

    /**
     Performs hierarchical clustering.
     */
    public void compute() {
        // n points take n-1 merges, one entry each.
        clevel = new double[npt - 1];
        iclson = new int[npt - 1];
        icrson = new int[npt - 1];
        linkage(npt, method, transform, com.telvovio.math.Matrix.transpose(dist),
                npt, clevel, iclson, icrson);
    }

    /**
     Returns a vector of the cluster levels from an n-1 level of clustering.
     @return an array of dimension (n-1) containing
     the heights of the clustering.
     */
    final public double[] getClusterLevel() {
        double[] levels = new double[clevel.length];
        System.arraycopy(clevel, 0, levels, 0, clevel.length);
        return levels;
    }

    /**
     Returns a vector of n-1 left level cluster nodes.
     @return an array of dimension (n-1).
     Nodes are labeled <CODE>1,...,n</CODE> for singletons and
     <CODE>n+1,...,2*n-1</CODE> for clusters formed at successive
     steps of the clustering.  The length of the array is <CODE>npt-1</CODE>.  <CODE>iclson[i]</CODE>
     is the left son of the (n+i+1)-st cluster node.
     */
    final public int[] getClusterLeftSons() {
        int[] sons = new int[iclson.length];
        System.arraycopy(iclson, 0, sons, 0, iclson.length);
        return sons;
    }

    /**
     Returns an array of right cluster nodes.
     @return an array of dimension (n-1).
     Nodes are labeled <CODE>1,...,n</CODE> for singletons and
     <CODE>n+1,...,2*n-1</CODE> for clusters formed at successive
     steps of the clustering.  The length of the array is <CODE>npt-1</CODE>. <CODE>icrson[i]</CODE>
     is the right son of the (n+i+1)-st cluster node.
     */
    final public int[] getClusterRightSons() {
        int[] sons = new int[icrson.length];
        System.arraycopy(icrson, 0, sons, 0, icrson.length);
        return sons;
    }

    /**
     Returns an array which assigns the observations into
     clusters.
     @param numberOfClusterings sets the number of cluster bins.
     @return an array of dimension n, where n is the number of observations.
     <CODE>membership[i]</CODE> is an integer between <CODE>1</CODE> and
     <CODE>numberOfClusterings</CODE>.
     */
    final public int[] getClusterMembership(int numberOfClusterings) {
        // Memberships are recomputed on every call. compute() must have run first, since only it
        // sets the son arrays.
        int[] members = new int[npt];
        int[] obsPer = new int[numberOfClusterings];
        memberships(npt, iclson, icrson, numberOfClusterings, members, obsPer);
        return members;
    }

    /**
     Returns an array of the number of observations per cluster.
     @param numberOfClusterings sets the number of clusters.
     @return an array of dimension numberOfClusterings.
     Element <CODE>i</CODE> is the number of observations in
     cluster <CODE>i+1</CODE>.
     */
    final public int[] getObsPerCluster(int numberOfClusterings) {
        int[] members = new int[npt];
        int[] obsPer = new int[numberOfClusterings];
        memberships(npt, iclson, icrson, numberOfClusterings, members, obsPer);
        return obsPer;
    }

    /*
    * Cluster the rows of the matrix that contains the lower triangle of
    * the distance matrix by columns.
    */
    private void linkage
            (int nPt, int clMeth, int itrans, double[][] distmat, int nPt2,
             double[] clevel, int[] iclson, int[] icrson) {
        int irep = 0;

        int[] near = new int[nPt];
        int[] cluster = new int[nPt];
        double[] fsize = new double[nPt];
        double[] asum = new double[nPt];

        double nan = Double.NaN;
        double infinity = Double.POSITIVE_INFINITY;
        double aminWard = infinity;

        double tmp0, tmp1, tmp2;
        int tmp, tmp3, i, j, k;
        int absorbed, survivor, absorbedNode, survivorNode;

        // Each pass copies row i's lower part into column i above the diagonal. The input values
        // survive there while the lower triangle is transformed and overwritten, and the final
        // loop restores them. Working values are always read from the lower triangle, indexed as
        // [larger][smaller].
        for (i = 1; i <= nPt; i++) {
            cluster[i - 1] = i;
            for (j = 0; j < i - 1; j++) {
                distmat[j][i - 1] = distmat[i - 1][j];
            }
            if (itrans == 1) {
                for (j = 0; j < i - 1; j++) {
                    distmat[i - 1][j] = -distmat[i - 1][j];
                }
            }
            else if (itrans == 2) {
                for (j = 1; j <= i - 1; j++) {
                    if (distmat[i - 1][j - 1] != 0.0) {
                        distmat[i - 1][j - 1] = 1.0 / Math.abs(distmat[i - 1][j - 1]);
                    }
                    else {
                        // A zero distance becomes infinitely dissimilar under the reciprocal
                        // transform, instead of being divided by.
                        distmat[i - 1][j - 1] = infinity;
                    }
                }
            }
            // The Ward check runs after the transform, so MULTIPLICATION on positive distances
            // leaves negative entries and is rejected here. Entries are squared, since d*|d|
            // equals d*d once d is non-negative. Infinite entries pass unchanged.
            if (clMeth == 4) {
                for (j = 1; j <= i - 1; j++) {
                    if (distmat[i - 1][j - 1] != infinity) {
                        if (distmat[i - 1][j - 1] < 0.0) {
                            // The reported indices are the zero-based column, then row, of the
                            // offending entry.
                            Messages.throwIllegalArgumentException("com.telvovio.stat",
                                    "ClusterHierarchical.WardsExpects", new Object[]
                                    {
                                            new Integer(j - 1),
                                            new Integer(i - 1),
                                            new Double(distmat[i - 1][j - 1])});
                        }
                        else {
                            distmat[i - 1][j - 1] = distmat[i - 1][j - 1] *
                                    Math.abs(distmat[i - 1][j - 1]);
                        }
                    }
                }
            }
            // near[i-1] is the 1-based index of the closest earlier point, and the strict test
            // keeps the first of equal distances. aminWard and irep track the smallest of these
            // over all rows, which is the first pair to merge.
            if (i != 1) {
                // nearest earlier point of row i
                tmp = 0;
                tmp0 = distmat[i - 1][0];
                for (j = 0; j < i - 1; j++) {
                    if (distmat[i - 1][j] < tmp0) {
                        tmp = j;
                        tmp0 = distmat[i - 1][j];
                    }
                }
                near[i - 1] = tmp + 1;
                if (distmat[i - 1][near[i - 1] - 1] < aminWard) {
                    aminWard = distmat[i - 1][near[i - 1] - 1];
                    irep = i;
                }
            }
        }

        // For the averaging methods and Ward, each cluster starts with one point and a
        // within-cluster sum of zero.
        if (clMeth > 1) {
            BLAS.set(nPt, 0.0, asum, 0);
            BLAS.set(nPt, 1.0, fsize, 0);
        }

        // Each pass merges the active pair at minimum distance. irep is the higher-numbered point
        // and near[irep-1] the lower one. The lower one survives and carries the new node label,
        // while the other is marked inactive with cluster 0.
        for (i = 1; i <= nPt - 1; i++) {
            absorbed = irep;
            survivor = near[irep - 1];
            absorbedNode = cluster[absorbed - 1];
            survivorNode = cluster[survivor - 1];
            // When both are merged clusters, the one formed at the lower level becomes the left
            // son, and on equal levels the absorbed one does. Otherwise the larger label goes
            // left: merging point 2 with point 5 gives left 5, right 2, and merging point 3 with
            // node n+1 gives left n+1.
            if (absorbedNode > nPt && survivorNode > nPt) {
                if (clevel[survivorNode - nPt - 1] >= clevel[absorbedNode - nPt - 1]) {
                    iclson[i - 1] = absorbedNode;
                    icrson[i - 1] = survivorNode;
                }
                else {
                    iclson[i - 1] = survivorNode;
                    icrson[i - 1] = absorbedNode;
                }
            }
            else {
                iclson[i - 1] = Math.max(absorbedNode, survivorNode);
                icrson[i - 1] = Math.min(absorbedNode, survivorNode);
            }

            // The level is stored in working units: transformed, and squared for Ward. It is
            // converted back after the loop.
            clevel[i - 1] = aminWard;
            // The last merge leaves nothing to update.
            if (i < nPt - 1) {
                cluster[survivor - 1] = nPt + i;
                cluster[absorbed - 1] = 0;
                if (clMeth > 1) {
                    // asum holds the sum of distances within each cluster. The merged sum is both
                    // sums plus the distance between the two clusters. An infinite term makes the
                    // result positive infinity explicitly, so a mix of opposite infinities never
                    // yields NaN.
                    if (asum[absorbed - 1] != infinity && asum[survivor - 1] != infinity) {
                        tmp1 = asum[absorbed - 1] + asum[survivor - 1];
                    }
                    else {
                        tmp1 = infinity;
                    }
                    // This must come before the distance updates below, since the Ward formula
                    // recovers the old survivor size as fsize[survivor] - fsize[absorbed].
                    fsize[survivor - 1] = fsize[survivor - 1] + fsize[absorbed - 1];

                    if (distmat[absorbed - 1][survivor - 1] != infinity && tmp1 != infinity) {
                        asum[survivor - 1] = tmp1 + distmat[absorbed - 1][survivor - 1];
                    }
                    else {
                        asum[survivor - 1] = infinity;
                    }
                }
                // Fold the absorbed point's distances into the survivor's. tmp1 is d(absorbed, j),
                // read from whichever of the two rows is higher so that it comes from the lower
                // triangle.
                for (j = 1; j <= nPt; j++) {
                    if (cluster[j - 1] > 0 && j != survivor) {
                        if (j <= absorbed) {
                            tmp1 = distmat[absorbed - 1][j - 1];
                        }
                        else {
                            tmp1 = distmat[j - 1][absorbed - 1];
                        }

                        // Up to the survivor, the pair is stored in the survivor's row; above it,
                        // in row j.
                        if (j <= survivor) {
                            if (clMeth == 0) {
                                distmat[survivor - 1][j - 1] =
                                        Math.min(tmp1, distmat[survivor - 1][j - 1]);
                            }
                            else if (clMeth == 1) {
                                distmat[survivor - 1][j - 1] =
                                        Math.max(tmp1, distmat[survivor - 1][j - 1]);
                            }
                            else if (clMeth == 4) {
                                tmp0 = distmat[survivor - 1][j - 1];
                                if (tmp1 != infinity && tmp0 != infinity) {
                                    // Lance-Williams update for Ward on squared distances.
                                    // fsize[survivor] already includes the absorbed cluster,
                                    // because the size update above runs first. So fsize[survivor]
                                    // - fsize[absorbed] is the old survivor size, and the divisor
                                    // is the merged size plus fsize[j]. For three singletons this
                                    // gives (2*d(j,a) + 2*d(j,s) - d(a,s)) / 3.
                                    distmat[survivor - 1][j - 1] =
                                            (((fsize[j - 1] + fsize[absorbed - 1]) * tmp1 +
                                                    (fsize[j - 1] + fsize[survivor - 1] -
                                                            fsize[absorbed - 1]) * tmp0 -
                                                    (fsize[j - 1]) * aminWard) /
                                                    (fsize[survivor - 1] + fsize[j - 1]));
                                }
                                else {
                                    distmat[survivor - 1][j - 1] = infinity;
                                }
                            }
                            else if (clMeth > 1) {
                                // For the average methods the stored value is the total of all
                                // distances between the two clusters, and linkageDistance turns it
                                // into an average.
                                tmp0 = distmat[survivor - 1][j - 1];
                                if (tmp0 == infinity || tmp1 == infinity) {
                                    distmat[survivor - 1][j - 1] = infinity;
                                }
                                else {
                                    distmat[survivor - 1][j - 1] = tmp0 + tmp1;
                                }
                            }
                        }
                        else {
                            if (clMeth == 0) {
                                distmat[j - 1][survivor - 1] =
                                        Math.min(tmp1, distmat[j - 1][survivor - 1]);
                            }
                            else if (clMeth == 1) {
                                distmat[j - 1][survivor - 1] =
                                        Math.max(tmp1, distmat[j - 1][survivor - 1]);
                            }
                            else if (clMeth == 4) {
                                tmp0 = distmat[j - 1][survivor - 1];
                                if (tmp0 != infinity && tmp1 != infinity) {
                                    distmat[j - 1][survivor - 1] =
                                            (((fsize[j - 1] + fsize[absorbed - 1]) * tmp1 +
                                                    (fsize[j - 1] + fsize[survivor - 1] -
                                                            fsize[absorbed - 1]) * tmp0 -
                                                    (fsize[j - 1]) * aminWard) /
                                                    (fsize[survivor - 1] + fsize[j - 1]));
                                }
                                else {
                                    distmat[j - 1][survivor - 1] = infinity;
                                }
                            }
                            else if (clMeth > 1) {
                                tmp0 = distmat[j - 1][survivor - 1];
                                if (tmp0 == infinity || tmp1 == infinity) {
                                    distmat[j - 1][survivor - 1] = infinity;
                                }
                                else {
                                    distmat[j - 1][survivor - 1] = tmp0 + tmp1;
                                }
                            }
                        }
                    }
                }

                // Rescan the survivor's row for its nearest lower-numbered active point. With >=
                // the highest index among equal distances wins.
                tmp1 = infinity;
                for (j = 1; j <= survivor - 1; j++) {
                    tmp3 = cluster[j - 1];
                    if (tmp3 > 0) {
                        if ((clMeth > 1) && (clMeth != 4)) {
                            tmp0 = linkageDistance
                                    (j, survivor, clMeth, fsize, asum, distmat, nPt2);
                        }
                        else {
                            tmp0 = distmat[survivor - 1][j - 1];
                        }

                        if (tmp1 >= tmp0) {
                            tmp1 = tmp0;
                            near[survivor - 1] = j;
                        }
                    }
                }

                // The global minimum is rebuilt from the survivor, then every active row below it,
                // then the rows above it. aminWard starts at infinity and the tests accept
                // equality, so some active row replaces irep even when every remaining distance is
                // infinite. This matters when the survivor is point 1, which has no lower
                // neighbour.
                aminWard = tmp1;
                irep = survivor;
                // Row 1 has no earlier points and so no nearest neighbour, hence the scan starts
                // at 2.
                for (j = 2; j <= survivor; j++) {
                    tmp3 = cluster[j - 1];
                    if (tmp3 > 0) {
                        if ((clMeth > 1) && (clMeth != 4)) {
                            tmp0 = linkageDistance
                                    (near[j - 1], j, clMeth, fsize, asum, distmat, nPt2);
                        }
                        else {
                            tmp0 = distmat[j - 1][near[j - 1] - 1];
                        }
                        if (aminWard >= tmp0) {
                            aminWard = tmp0;
                            irep = j;
                        }
                    }
                }

                // Only rows above the survivor need their nearest neighbour revised. near[x] is
                // always less than x, so no row below the survivor can point at the survivor or
                // the absorbed point, and distances among those rows are unchanged.
                for (j = survivor + 1; j <= nPt; j++) {
                    if (cluster[j - 1] > 0) {
                        tmp = near[j - 1];
                        // A row whose nearest neighbour was absorbed has lost it and must rescan.
                        // For every method but single linkage the distance to the survivor may
                        // have grown, so rows pointing at the survivor rescan too. Under single
                        // linkage a merged distance is a minimum and can only shrink.
                        if (tmp == absorbed ||
                                (clMeth != 0 && tmp == survivor)) {
                            tmp1 = infinity;
                            for (k = 1; k <= j - 1; k++) {
                                if (cluster[k - 1] > 0) {
                                    if ((clMeth > 1) && (clMeth != 4)) {
                                        tmp0 = linkageDistance
                                                (k, j, clMeth, fsize, asum, distmat, nPt2);
                                    }
                                    else {
                                        tmp0 = distmat[j - 1][k - 1];
                                    }
                                    if (tmp1 >= tmp0) {
                                        tmp1 = tmp0;
                                        near[j - 1] = k;
                                    }
                                }
                            }
                        }
                        else {
                            // Otherwise the old neighbour is still valid, and only the survivor
                            // can have become closer. On a tie the neighbour moves to the
                            // survivor.
                            if ((clMeth > 1) && (clMeth != 4)) {
                                tmp1 = linkageDistance
                                        (tmp, j, clMeth, fsize, asum, distmat, nPt2);
                                tmp2 = linkageDistance
                                        (survivor, j, clMeth, fsize, asum, distmat, nPt2);
                            }
                            else {
                                tmp1 = distmat[j - 1][tmp - 1];
                                tmp2 = distmat[j - 1][survivor - 1];
                            }
                            if (tmp1 >= tmp2) {
                                near[j - 1] = survivor;
                            }
                        }
                        tmp = near[j - 1];
                        if ((clMeth > 1) && (clMeth != 4)) {
                            tmp1 = linkageDistance(tmp, j, clMeth, fsize, asum, distmat, nPt2);
                        }
                        else {
                            tmp1 = distmat[j - 1][tmp - 1];
                        }
                        if (aminWard >= tmp1) {
                            aminWard = tmp1;
                            irep = j;
                        }
                    }
                }
            }
        }

        // Ward levels are made cumulative and then rooted. Each level becomes the previous
        // unrooted total plus half its own raw value, and the previous entry is rooted only after
        // it has been used. Raw values 2 and 6 give totals 1 and 4, and so levels 1 and 2.
        // Swapping the two statements in the loop would add rooted and unrooted values.
        if (clMeth == 4) {
            clevel[0] = clevel[0] / 2.0;
            for (i = 1; i <= nPt - 2; i++) {
                clevel[i] = clevel[i - 1] + clevel[i] / 2.0;
                clevel[i - 1] = Math.sqrt(clevel[i - 1]);
            }
            clevel[nPt - 2] = Math.sqrt(clevel[nPt - 2]);
        }

        // Undo the transform so the levels are in the caller's units. Under RECIPROCAL_ABS a zero
        // level has no finite reciprocal and becomes NaN.
        if (itrans == 1) {
            for (i = 0; i < nPt - 1; i++) {
                clevel[i] = -clevel[i];
            }
        }
        else if (itrans == 2) {
            for (i = 1; i <= nPt - 1; i++) {
                if (clevel[i - 1] != 0.0) {
                    clevel[i - 1] = 1.0 / clevel[i - 1];
                }
                else {
                    clevel[i - 1] = nan;
                }
            }
        }
        // Restore the lower triangle from the copy kept above the diagonal.
        for (i = 1; i <= nPt; i++) {
            for (j = 0; j < i - 1; j++) {
                distmat[i - 1][j] = distmat[j][i - 1];
            }
        }
    }

    /**
     * Average distance between clusters n2 < n1, with the between sum read from row n1. Type 2
     * divides the within sums of both clusters plus the between sum by the number of pairs in the
     * union: sizes 2 and 1 with sums 3, 0 and 6 give 9 / 3 = 3. Type 3 divides the between sum by
     * the product of the sizes: sizes 2 and 3 with sum 12 give 2. Any other type returns the
     * stored value.
     */
    private double linkageDistance
            (int n2, int n1, int itype, double[] fsize, double[] asum, double[][] dist, int nPt) {
        double dtmp = 0.0;
        double infinity = Double.POSITIVE_INFINITY;
        double atmp = dist[n1 - 1][n2 - 1];
        double atmp1 = asum[n2 - 1];
        double atmp2 = fsize[n2 - 1];

        if (itype == 2) {
            if (atmp1 == infinity || asum[n1 - 1] == infinity) {
                dtmp = infinity;
            }
            else {
                dtmp = atmp1 + asum[n1 - 1];
            }
        }
        if (itype == 2) {
            if (dtmp == infinity || atmp == infinity) {
                atmp1 = infinity;
            }
            else {
                atmp1 = atmp + dtmp;
            }
            double size = atmp2 + fsize[n1 - 1];
            atmp = atmp1 / (size * (size - 1) / 2.0);
        }
        else if (itype == 3) {
            atmp = atmp / (atmp2 * fsize[n1 - 1]);
        }
        return atmp;
    }

    /*
    * Compute membership array based on count at a given level.
    */
    private void memberships
            (int nPt, int[] iclson, int[] icrson, int numberOfClusters, int[] membership, int[] clusterNodes) {
        // The first numberOfClusters slots collect the cluster roots, and later slots record the
        // labels of the undone merges. Afterwards the array is the work queue for one subtree,
        // which holds at most 2n-1 nodes.
        int[] tmpArray = new int[2 * nPt];
        int icnt, ix, less, i, j, k, more, last, node;

        /* Define a tree structure from the iclson and icrson arrays.
           Assign each node in the partition to the corresponding cluster. */
        if (numberOfClusters < 1 || numberOfClusters > nPt) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "OutOfRange", new Object[]{"k", new Integer(numberOfClusters), new Integer(1), new Integer(nPt)});
        }
        /* Do some consistency checking */

        last = 2 * nPt - 1;
        // Son labels must lie in 1..2n-1.
        for (i = 1; i <= nPt - 1; i++) {
            if (iclson[i - 1] > last || iclson[i - 1] < 1) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "ClusterHierarchical.SonValues", new Object[]{"iclson", new Integer(i - 1), new Integer(iclson[i - 1])});
            }
            if (icrson[i - 1] > last || icrson[i - 1] < 1) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "ClusterHierarchical.SonValues", new Object[]{"icrson", new Integer(i - 1), new Integer(icrson[i - 1])});
            }
        }


        icnt = 0;
        // A single cluster is the whole tree, whose root is node 2n-1.
        if (numberOfClusters == 1) {
            clusterNodes[0] = 2 * nPt - 1;
        }
        else {
            // The top numberOfClusters-1 merges are undone, and the sons they join become the
            // cluster roots, except sons that are themselves among those merges. With n = 5 and 3
            // clusters, merges 3 and 4 (nodes 8 and 9) are undone. Merge 3 gives two roots, and
            // merge 4 joins node 8, which is skipped, to one more root.
            for (i = 1; i <= numberOfClusters - 1; i++) {
                ix = nPt - numberOfClusters + i;
                less = iclson[ix - 1];
                j = icrson[ix - 1];
                last = 0;
                if (less > nPt) {
                    for (k = 1; k <= i - 1; k++) {
                        // Only labels above n can be merge nodes. Undone merges are recorded from
                        // slot numberOfClusters on. Sons always carry smaller labels than their
                        // parent, so a son formed among the top merges is already recorded.
                        if (less == tmpArray[numberOfClusters + (k - 1)]) {
                            last = 1;
                            break;
                        }
                    }
                }

                if (last != 1) {
                    icnt++;
                    tmpArray[icnt - 1] = less;
                }

                /* If necessary, add right branch to cluster. */

                last = 0;
                if (j > nPt) {
                    for (k = 1; k <= i - 1; k++) {
                        if (j == tmpArray[numberOfClusters + (k - 1)]) {
                            last = 1;
                            break;
                        }
                    }
                }

                if (last != 1) {
                    icnt++;
                    tmpArray[icnt - 1] = j;
                }

                tmpArray[numberOfClusters + (i - 1)] = ix + nPt;
            }
            // Copy the roots out before the work queue below overwrites tmpArray.
            System.arraycopy(tmpArray, 0, clusterNodes, 0, numberOfClusters);
        }

        // -1 marks an unassigned point. A point reached twice, or never reached, means the son
        // arrays do not form a tree.
        BLAS.set(nPt, -1, membership, 0);
        // For each root, merge nodes are expanded level by level into their two sons. Slots
        // ix..less hold the current frontier, and new sons are appended after it until a level
        // adds nothing. The leaves, labels up to n, are then the members.
        for (i = 1; i <= numberOfClusters; i++) {
            more = 1;
            node = i - 1;
            ix = 1;
            less = 1;
            tmpArray[0] = clusterNodes[node];
            while (more == 1) {
                last = less;
                for (k = ix; k <= less; k++) {
                    node = tmpArray[k - 1];
                    if (node > nPt) {
                        tmpArray[last] = iclson[node - nPt - 1];
                        tmpArray[last + 1] = icrson[node - nPt - 1];
                        last += 2;
                    }
                }

                if (last > less) {
                    ix = less + 1;
                    less = last;
                    more = 1;
                }
                else {
                    more = 0;
                    // From here clusterNodes holds member counts instead of root labels; this
                    // cluster's root was already read.
                    clusterNodes[i - 1] = 0;

                    /* Mark membership array to reflect all nodes in each */
                /* resultant cluster subtree. */
                    for (k = 1; k <= less; k++) {
                        if (tmpArray[k - 1] <= nPt) {
                            node = tmpArray[k - 1];
                            if (membership[node - 1] > 0) {
                                Messages.throwIllegalArgumentException("com.telvovio.stat",
                                        "ClusterHierarchical.BadTreeStruct1", new Object[]{new Integer(node - 1)});
                            }
                            clusterNodes[i - 1]++;
                            membership[node - 1] = i;
                        }
                    }
                }
            }

            /* We now have the desired k clusters.  The cluster membership */
            /* of each point is determined by its terminal node. The vector */
            /* membership gives this information. */
        }

        for (i = 1; i <= nPt; i++) {
            if (membership[i - 1] < 0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                        "ClusterHierarchical.BadTreeStruct1", new Object[]{new Integer(i - 1)});
            }
        }
    }
}
