/*
 * Fits a balanced multifactor analysis of variance to a complete table of responses, giving an
 * overall ANOVA table, an F test per model effect and the cell and marginal means. The constructor
 * checks and copies the design, the two setters choose the error term and the interaction order,
 * and compute must run before any getter, since the getters throw NullPointerException until then.
 * compute sizes scratch arrays and calls l_a2way. l_a2way sweeps marginal means out of the data
 * (l_a3way), lists the factor combinations (l_a1fnm) and collects the means (l_a4way, l_a5way). It
 * then sorts each combination's sums of squares into a model term or the error pool (l_a6way) and
 * builds the tests with l_g1aov and l_c1f.
 */
package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;
import com.telvovio.math.Sfun;

import java.io.Serializable;

/**
 * Multifactor analysis of variance (ANOVA).
 */
public class ANOVAFactorial implements Serializable, Cloneable{
    private static final int check = Messages.check(0);
    private static final long serialVersionUID = -4855462832688335499L;
    
    /**
    * Constant for PURE_ERROR
    */
    public static final int PURE_ERROR = 1;
    
    /**
     * Constant for POOL_INTERACTIONS
     */
    public static final int POOL_INTERACTIONS = -1;
    
    
    /**
     * Number of subscripts; under PURE_ERROR the last one indexes replicates, under
     * POOL_INTERACTIONS every one is a factor.
     */
    private int l_nsubscripts;
    /**
     * Highest interaction order in the model; compute reads it only when l_model_user is nonzero,
     * otherwise it uses nSubscripts-1.
     */
    private int l_model_order;
    /**
     * Becomes 1 once setModelOrder has stored a valid order.
     */
    private int l_model_user;
    /**
     * Error type, 1 (PURE_ERROR, the default) or -1 (POOL_INTERACTIONS); compute sets the factor
     * count only for these two values, and setErrorIncludeType admits no others.
     */
    private int l_sign_intera = 1;
  
    private int[] l_nlevels;
    
    /**
     * Responses with the last subscript varying fastest; l_a2way treats each run of nrep
     * consecutive values as the replicates of one cell.
     */
    private double[] l_y;
    
    /**
     * Fifteen summary values written by l_g1aov; null until compute has run.
     */
    private double[] l_aov;
    /**
     * Grand mean first, then the marginal mean tables of each factor combination in l_a1fnm order.
     */
    private double[] l_ymeans;
    /**
     * One row per model effect, holding its degrees of freedom, sum of squares, F statistic and
     * p-value.
     */
    private double[][] l_efss;
    
    /**
    * Constructor for ANOVAFactorial.
    * 
    * @param nSubscripts Input number of subscripts.
    * @param nLevels Input array containing the number of levels for each factor.
    *  Dimension must be nSubscripts.
    * @param y Input array containing the responses.
    */
    public ANOVAFactorial(int nSubscripts, int[] nLevels, double[] y){
        // Running product of the levels, which is the required response count; for example levels
        // {3,4,2} need 24 responses.
        int ny = 1;
        
        if(nSubscripts < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", 
                                   new Object[]{"nSubscripts", new Integer(nSubscripts), new Integer(1)});
        }
        l_nsubscripts = nSubscripts;
        if(nLevels.length != nSubscripts) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual", 
                                     new Object[]{"nLevels", new Integer(nLevels.length), new Integer(nSubscripts)});
        }
        // keep private copies of the inputs
        l_nlevels = new int[nLevels.length];
        System.arraycopy(nLevels,0,l_nlevels,0,nLevels.length);
        
        for(int i =0;i < nLevels.length;i++) ny *= nLevels[i];
        if(y.length != ny) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual", 
                          new Object[]{"y", new Integer(y.length), new Integer(ny)}); 
        }   
        // A single NaN would spread through every mean and sum of squares, so it is reported with
        // its index.
        for(int i =0;i < y.length;i++){
            if( Double.isNaN( y[i] )){ 
                Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe", 
                          new Object[]{"y["+i+"]","Double.NaN"});
            }
        }         
        l_y = new double[y.length];
        System.arraycopy(y,0,l_y,0,y.length);
    }
    
    /**
     * Computes multifactor analysis of variance (ANOVA).
     *
     * @return the p-value of the overall F test for the model.
     */
    public final double compute(){
        
        int nSubscripts = l_nsubscripts;
        int[] nLevels = l_nlevels;
        double[] y = l_y;
        int ierror = 0;
        double[] aov1 = null;
        double[] efss = null;
        double[] ymeans = null;
        int order = 0;
        int noAov = 0, noEffects = 0, noMeans = 0;
        int p = l_model_order;
        int typeanova = l_sign_intera;
        int modelOrder, nvary, nanova, nymn, nwka, nwkb;
        
        // Without setModelOrder, every interaction up to order nSubscripts-1 enters the model.
        if (l_model_user != 0){
            modelOrder = p;
        }else{
            modelOrder = nSubscripts-1;
        }
        // Under POOL_INTERACTIONS all subscripts are factors, and the negative modelOrder tells
        // l_a2way that there are no replicates; with the default order, the highest interaction is
        // left out and becomes the error.
        if (typeanova == -1){
            order = nSubscripts;
            modelOrder = -modelOrder;
        }
        // Under PURE_ERROR the last subscript holds replicates, so only nSubscripts-1 subscripts
        // are factors.
        if (typeanova == 1){
            order = nSubscripts-1;
        }

        // Counts the model effects as all combinations of 1 to |modelOrder| factors; for example
        // order 3 with modelOrder 2 gives 3+3 = 6.
        nvary = 0;
        for (int i = 1; i <= Math.min(Math.abs(modelOrder),order); i++){
            nvary = nvary + (int)l_binom(order,i);
        }
        // Product of (levels+1), which leaves room for the data and every marginal table; for
        // levels 3 and 4 this is 20 = 12 cells + 3 + 4 + 1 grand mean.
        nanova = 1;
        for (int i = 0; i <= nSubscripts-1; i++){
            nanova = nanova*(nLevels[i]+1);
        }
        // The same product over the factors only, which is the length of the means array.
        nymn = 1;
        for (int i = 0; i <= order-1; i++){
            nymn = nymn*(nLevels[i]+1);
        }
        // Each factor needs at least two levels to have a degree of freedom; the replicate
        // subscript is outside this loop.
        for (int i = 0; i <= order-1; i++){
            if (nLevels[i] < 2){
                Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.NLevelsGTOne", 
                     new Object[]{new Integer(i), new Integer(nLevels[i])});
            }
        }
        nwka = 0;
        nwkb = 0;
        for (int i = 1; i <= nSubscripts; i++){
            nwka = nwka+(i*(int)l_binom(nSubscripts,i));
            nwkb = nwkb+(int)l_binom(nSubscripts,i);
        }
        // workA holds 2^order table sizes, the data with its marginal tables, the per-combination
        // sums of squares and degrees of freedom, and the per-term accumulators; workB holds the
        // combination sizes, their factor lists and a table of marginal table sizes.
        nwka = (5*(int)Math.pow(2.0,order))+4+nanova;
        nwkb = ((nSubscripts+2)*(int)Math.pow(2.0,(nSubscripts-1)))+ ((order+2)*(int)Math.pow(2.0,(order-1)))+order-2;
        double[] workA_PA = new double[nwka];
        int[] workB_LA = new int[nwkb];
        if (noAov != 1){
            // Fifteen slots, matching indices 0 to 14 written by l_g1aov.
            aov1 = new double[15];
        }
        if (noEffects != 1){
            // Column-major 4 by nvary: blocks of nvary for degrees of freedom, sums of squares, F
            // statistics and p-values.
            efss = new double[4*nvary];
        }
        if (noMeans != 1){
            ymeans = new double[nymn];
        }
        l_a2way(nSubscripts,nLevels,y,modelOrder,ierror,aov1,efss,nvary,ymeans,workA_PA,workB_LA);
        // Transposing in place puts each effect's four values side by side, so effect i occupies
        // efss[4i] to efss[4i+3] before being split into rows.
        l_m1ran(4,nvary,efss,efss);
        l_aov = aov1;
        l_ymeans = ymeans;
        double[][] effects = new double[nvary][4];
        for (int i = 0; i < nvary; i++){
            System.arraycopy(efss,i*4,effects[i],0,4);
        }
        l_efss = effects;
        // Index 9 is the p-value of the overall model F test.
        return (aov1[9]);
    }
    
    private void l_m1ran(int m, int n, double[] a, double[] b ){
        /*
         * Transposes the m by n matrix a into b; a and b may be the same array.
         */
        int isave = 0;
        
        int end = (n*m)-1;
        int indx = 2;

        // A square matrix is transposed by swaps; otherwise a scratch array is needed only when a
        // and b are the same array.
        if (m != n){
            isave = 1;
        }
        if (isave == 0){
            if (b != a){
                System.arraycopy(a,0,b,0,m*n);
            }
            // Walks the diagonal with stride m+1 and swaps each entry with its mirror; for m = n =
            // 2 this swaps b[1] and b[2].
            int i = m+1;
            int ij = m-1;
            for (int itot = m; itot <= end; itot = itot+m){
                int iji = indx+ij;
                for (int j = indx; j <= itot; j++){
                    double tswap = b[j-1];
                    b[j-1] = b[iji-1];
                    b[iji-1] = tswap;
                    iji = iji+n;
                }
                indx = indx+i;
            }
            return;
        }
        double[] tmparray = null;
        if (a == b){
            tmparray = new double[n*m];
        }
        else{
            tmparray = b;
        }
        // Reads a as m rows of n and writes the result as n rows of m.
        for (int i = 0; i < m; i++){
            for(int j = 0; j < n; j++){
                tmparray[i+(m*j)] = a[j+n*i];
            }
        }
        // Writing straight into an aliased b would overwrite entries not yet read, hence the copy
        // back.
        if (a == b){
            System.arraycopy(tmparray,0,b,0,m*n);
        }
    }
    
    /**
     * Runs the fit itself: builds the cell table, sweeps it into effects, fills ymeans, assigns
     * the sums of squares to model terms or error, and writes the summary into aov1 and the
     * per-effect df, sum of squares, F and p into efss.
     */
    private void l_a2way(int nsubscripts, int[] l_nlevels, double[] l_y, 
                           int modelOrder, int ierror, double[] aov1, 
                           double[] efss, int nvary, double[] ymeans, 
                           double[] workA_PA, int[] workB_LA){
                                    
        double[] x1ff1 = {0.0};
        double[] f = {0.0};
        double[] p = {0.0};
        int nrep = 0;
        int order;
        int iy, iy2, ia3, ia3t1, ia, naew, iwk;
        int nwk3, itot, itot1, itot2, nanova, ny;
        double ess;
        
        // A positive modelOrder means the last subscript holds replicates, so it is not a factor.
        if (modelOrder > 0){
            order = nsubscripts-1;
        }
        else{
            order = nsubscripts;
        }
        
        // Counts the model terms in the same way as nvary in compute, so that efss blocks line up.
        int nvc = 0;
        for (int i=1; i <= Math.min(Math.abs(modelOrder),order); i++){
            nvc = nvc + (int)l_binom(order,i);
        }
        nwk3 = Math.max(1,nvc);
        nanova = 1;
        ny = 1;
        for (int i = 1; i <= nsubscripts; i++){
            nanova = nanova*(l_nlevels[i-1]+1);
            ny = ny*l_nlevels[i-1];
        }
        // One-based offsets in workA: iy2 starts the data after the 2^order table sizes, iy the
        // sums of squares, ia the degrees of freedom, ia3 the per-term degrees of freedom and
        // ia3t1 the per-term sums of squares.
        iy2 = (int)Math.pow(2.0,order) + 1;
        iy = iy2 + nanova;
        ia = iy + (int)Math.pow(2.0,order);
        ia3 = ia + (int)Math.pow(2.0,order);
        ia3t1 = ia3 + (int)Math.pow(2.0,order)+2;
        // In workB, the combination sizes take naew-1 slots, then come the factor lists, then from
        // iwk the table of marginal sizes.
        naew = (int)Math.pow(2.0,order);
        iwk = naew + order*(int)Math.pow(2.0,order-1);
        if (modelOrder > 0){
            // the last subscript indexes replicates: average them per cell
            nrep = l_nlevels[nsubscripts-1];
            int istart = 1;
            itot = 0;
            itot1 = 1;
            for (int i = 1; i <= order-1; i++){
                itot1 = itot1*(l_nlevels[i-1]);
            }
            // For levels 3 and 4 with 2 replicates, responses 1-2 become cell 1, responses 3-4
            // become cell 2, and so on up to cell 12.
            for (int i = 1; i <= itot1; i++){
                for (int j = 1; j <= l_nlevels[order-1]; j++){
                    workA_PA[iy2+itot-1] = BLAS.sum(nrep,l_y,istart-1,1)/ nrep;
                    istart = istart+nrep;
                    itot = itot + 1;
                }
            }
            // Second pass: sums the squared deviations of each replicate from its cell mean, which
            // is the pure-error sum of squares.
            itot = 1;
            itot2 = 0;
            ess = 0.0;
            for (int i = 1; i <= itot1; i++){
                for (int j = 1; j <= l_nlevels[order-1]; j++){
                    for (int k = 1; k <= nrep; k++){
                        ess = ess + Math.pow((l_y[itot-1] - workA_PA[iy2+itot2-1]), 2.0);
                        itot = itot + 1;
                    }
                    itot2 = itot2 + 1;
                }
            }
        }
        else{
            ess = 0.0;
            // Without replicates, the raw responses already form the cell table and there is no
            // pure-error part.
            System.arraycopy(l_y,0,workA_PA,iy2-1,ny);
        }
        // Pass with job 0 averages out factors without subtracting, so the data stay intact; p and
        // f are placeholders, since job 0 never writes y or w1.
        l_a3way(0,order,l_nlevels,workA_PA,p,0,f,0);
        l_a1fnm(order,workB_LA,naew-1);
        l_a4way(order,(int)Math.pow(2.0,order)-1,workB_LA,naew-1,l_nlevels,workA_PA,ymeans,iwk-1);
        // The first mean collected by l_a4way is the grand mean, used for the coefficient of
        // variation.
        double grandMean = ymeans[0];
        if (modelOrder < 0){
            System.arraycopy(l_y,0,workA_PA,iy2-1,ny);
        }
        // Pass with job 1 sweeps the means out, leaving sums of squares per combination at iy and
        // degrees of freedom at ia.
        l_a3way(1,order,l_nlevels,workA_PA,workA_PA,iy-1,workA_PA,ia-1);
        l_a6way(order,nvc,workB_LA,naew-1,workA_PA,ia-1,iy-1,ia3-1,ia3t1-1,iwk-1);
        double dfRep = 0.0;
        double ssRep = 0.0;
        if (modelOrder > 0){
            // Sums of squares taken on cell means are scaled by nrep to the raw-data scale; the
            // nvc+2 slots also cover the pooled and total entries.
            BLAS.scal(nvc+2,nrep,workA_PA,ia3t1-1,1);
            // Replicate degrees of freedom are (nrep-1) times the number of cells; for example
            // levels 3 and 4 with 2 replicates give 12.
            dfRep = nrep-1;
            for (int i = 1; i <= order; i++){
                dfRep *= (double)l_nlevels[i-1];
            }
            ssRep = ess;
        }
        // Error pools pure replicate error with the combinations left out of the model, which sit
        // in slot nvc+1.
        double dfError = dfRep + workA_PA[ia3+nvc-1];
        double ssError = ssRep + workA_PA[ia3t1+nvc-1];
        System.arraycopy(workA_PA,ia3-1,efss,0,nvc);
        System.arraycopy(workA_PA,ia3t1-1,efss,1*nvary,nvc);
        // Model values are the totals in slot nvc+2 minus the pooled slot.
        l_g1aov(workA_PA[ia3+nvc]-workA_PA[ia3+nvc-1],workA_PA[ia3t1+nvc]-workA_PA[ia3t1+nvc-1],
                dfError,ssError,grandMean,aov1);
        
        // Each effect's mean square (SS/df) is tested against the error mean square in aov1[7].
        for (int i = 1; i <= nvc; i++){
            l_c1div(efss[1*nvary+(i-1)],efss[i-1],x1ff1);
            l_c1f(x1ff1[0],aov1[7],efss[i-1],dfError,efss,2*nvary+(i-1),3*nvary+(i-1));
        }
    }
    
    private void l_a1fnm(int ma, int[] ia, int nref){
        /*
         * Lists the combinations of 1..ma factors in lexicographic order:
         * ia holds the size of each combination, ia[nref..] its factors.
         */
        int ncol = 0;
        // Sizes go to ia[0..2^ma-2] and factor lists from ia[nref]; for ma = 2 the sizes are 1,1,2
        // and the lists are 1 | 2 | 1 2.
        int kij = 1;
        int ijk = 1;
        for (int i = 1; i <= ma; i++){
            ia[ijk-1] = i;
            ijk = ijk+1;
            for (int j = 1; j <= i; j++){
                ia[nref+kij-1] = j;
                kij = kij+1;

            }
            int k = i;
            boolean skip = true;
            
            while(true) {
                if (skip) { ncol = i; }
                // When the factor at position ncol has reached its largest allowed value, the else
                // branch backs up one position; reaching position 1 ends combinations of size i.
                if(k != ma-i+ncol){
                    ia[ijk-1] = i;
                    ijk = ijk+1;
                    for (int iij = 1; iij <= ncol-1; iij++){
                        ia[nref+kij-1] = ia[nref+kij-(i)-1];
                        kij = kij+1;
                    }
                    for (int j = 1; j <=(i-ncol+1);j++){
                        k = k+1;
                        ia[nref+kij-1] = k;
                        kij = kij+1;
                    }
                    skip = true;
                }else{
                    if(ncol <= 1){
                        break;
                    }
                    ncol = ncol-1;
                    k = ia[nref+kij-((i-ncol)+1)-1];
                    skip = false;
                }
            }
        }
    }
    
    /**
     * The first 2^n entries of w hold table sizes, the data start at w[2^n], and marginal means
     * are appended after them. With job 0 only means are formed. Otherwise each mean is also
     * subtracted, and y[iin..] receives each combination's sum of squares and w1[ico..] its
     * degrees of freedom, with totals in the last slot. For levels 3 and 4 the sizes are 12,3,4,1
     * and the degrees of freedom 6,2,3,1, total 11.
     */
    private void l_a3way(int job, int n, int[] intarray, double[] w, double[] y, 
                           int iin, double[] w1, int ico){
        int ilast = 0;
        int iback1 = 0;
        int dnk = 0;
        if (job == 1){
            BLAS.set((int)Math.pow(2.0,n),0.0,y,iin,1);
        }
        int ipwr = (int)Math.pow(2.0,n);
        int iback = ipwr+1;
        w[ipwr-1] = 1.0;
        if (job != 0){
            w1[ico+ipwr-1] = 1.0;
        }
        int ibk = ipwr;
        int ib = ipwr;
        int ia = ipwr-1;
        // Builds sizes and degrees of freedom from the last factor backwards, doubling the filled
        // block each pass.
        for (int k = 1; k <= n; k++){
            int nk = intarray[n-k];
            if (job != 0){
                dnk = intarray[n-k]-1;
            }
            iback1 = ibk+ib;
            for (int i = ibk; i <= ib; i++){
                int nb = iback1-i;
                if (job != 0){
                    w1[ico+ia-1] = w1[ico+nb-1]*dnk;
                }
                w[ia-1] = w[nb-1]*nk;
                ilast = ia;
                ia = ia-1;
            }
            ibk = ilast;
        }
        int incs = 1;
        int ijk = 1;
        int inc = 1;
        int ipos = iback;
        // Collapses one factor per outer pass; incs doubles each pass as the number of tables to
        // average.
        while(true){
            int ijk1 = iback;
            int ijj = incs;
            int ksize = intarray[n-inc];
            while(true){
                ipos = ipos+(int)w[ijk-1];
                int ijkx = (int)w[ijk];
                int incy = (int)w[iback-ijj-1];
                int ih = 1;
                int istart = 1;
                int iadd = (ijkx-1+incy)/ incy;
                iadd = Math.max(iadd,0);
                for (int i = iadd; i >= 1; i--){
                    int iend = istart+incy-1;
                    for (int ia1 = istart; ia1 <= iend; ia1++){
                        iback1 = ih;
                        int nn = ih;
                        int nd = ipos+ia1-1;
                        double sum = 0.0;
                        for(int id = 1; id <= ksize; id++){
                            sum = sum+w[ijk1+iback1-2];
                            iback1 = iback1+incy;
                        }
                        // Mean of ksize values spaced incy apart, one per level of the factor
                        // being averaged out.
                        w[nd-1] = sum/ksize;
                        // Sweeping leaves deviations in the source table, so once all passes
                        // finish each table holds its effect rather than raw means.
                        if(job != 0){
                            for(int id = 1; id <= ksize; id++){
                                w[ijk1+nn-2] = w[ijk1+nn-2]-w[nd-1];
                                nn = nn+incy;
                            }
                        }
                        ih = ih+1;
                    }
                    ih = iback1-incy+1;
                    istart = istart+incy;
                }
                if (ijj == 1){
                    if (inc == n){
                        if (job == 0){
                            return;
                        }
                        int ibeg = iback;
                        int iw = ibeg-1;
                        int nsum = iback-2;
                        // Each effect's sum of squares is its sum of squared values times the size
                        // of the complementary table; in a 3 by 4 table, each main effect value of
                        // factor 1 stands for 4 cells.
                        for (int i = 1; i <= nsum; i++){
                            int iend = (int)(ibeg+w[i-1]-1.0);
                            y[iin+i-1] = BLAS.dot(iend-ibeg+1,w,ibeg-1,1,w,ibeg-1,1)*w[iw-1];
                            iw = iw-1;
                            ibeg = iend+1;
                        }
                        iback = iback-1;
                        // The last slot gets the total over all combinations, since it was zeroed
                        // at the start.
                        y[iin+iback-1] = y[iin+iback-1]+BLAS.sum(nsum,y,iin,1);
                        w1[ico+iback-1] = BLAS.sum(nsum,w1,ico,1);
                        return;
                    }
                    incs = incs+incs;
                    inc = inc+1;
                    ijk = ijk+1;
                    break;
                }
                ijj = ijj-1;
                ijk = ijk+1;
                ijk1 = ijk1+(int)w[incs-ijj-1];
            }
        }
    }
    
    
    /**
     * Copies the grand mean and then each combination's means from f into xin, following the
     * l_a1fnm list in idx. The first l_a5way call, with id 0, fills the size table that the later
     * calls read, so it must come first.
     */
    private void l_a4way(int ido, int nn, int[] idx, int iidx, int[] nval, double[] f,
                           double[] xin,int iixin){
        int[] ncol = {0};
        int[] mcol = {0};
        int ij = 1;
        l_a5way(ido,0,idx,iixin,0,nval,iixin,ncol,mcol);
        xin[ij-1] = f[ncol[0]-1];
        ij = ij+1;
        int kk = 1;
        for (int i = 1; i <= nn; i++){
            int id = idx[i-1];
            l_a5way(ido,id,idx,iidx+kk-1,0,nval,iixin,ncol,mcol);
            for(int j = ncol[0]; j <= mcol[0]; j++){
                xin[ij-1] = f[j-1];
                ij = ij+1;
            }
            // kk moves past the id factor indices of the combination just handled.
            kk = kk+id;
        }
    }
    
    /**
     * nw = 2^ido minus the sum of 2^(ido-factor) over the combination is its table slot; with ido
     * 2, {1} gives 2, {1,2} gives 1 and the empty combination gives 4. nc and mc bound that
     * table's 1-based positions, since tables follow the 2^ido size entries in slot order.
     */
    private void l_a5way(int ido, int id, int[] idg, int iidg, int ifrst, int[] idm, int iidm, int[] nc, int[] mc){
        int nw = 0;
        for (int i = 1; i <= id; i++){
            nw = nw+ (int)Math.pow(2.0,(ido-idg[iidg+i-1]));
        }
        nw = (int)Math.pow(2.0,ido)-nw;
        if(ifrst == 1){
            nc[0]= nw;
            return;
        }
        // Fills the size table: slot j gets the product of levels of the factors whose bits are
        // set in kk-j; for levels 3 and 4 this gives 12,3,4,1.
        if(id == 0){
            int kk = (int)Math.pow(2.0,ido);
            for (int j = 1; j <= kk; j++){
                idg[iidm+j-1] = 1;
                int k = kk - j; 
                for (int i = 1; i <= ido; i++){
                    int iwt = 0;
                    if (k == 0){
                    }else{
                        int ipt = (int)Math.pow(2.0,(ido-i));
                        if (k >= ipt) {iwt = 1;}
                        k = k%ipt;
                        if (iwt == 1){
                            idg[iidm+j-1] = idg[iidm+j-1]*idm[i-1];
                        }
                    }
                }
            }
        }
        nc[0] = (int)Math.pow(2.0,ido)+1;
        int k = nw-1;
        for (int j = 1; j <= k; j++){
            nc[0] = nc[0]+idg[iidm+j-1];
        }
        mc[0] = nc[0]+idg[iidm+nw-1]-1;
    }
    
    /**
     * For each nonempty factor combination, finds the model term that equals it and adds its
     * degrees of freedom (from iiw) and sum of squares (from iix) to that term's slot in iwk1 and
     * iwk2. Combinations that match no term go to slot id+1, and the totals go to slot id+2.
     */
    private void l_a6way(int ido, int id, int[] idg, int iidg, double[] w, int iiw, 
                           int iix, int iwk1, int iwk2, int iy){
        int kmin = 0;
        int idmin = 0;
        int itot = ido;
        int iy1 = itot+id;
        int iy2 = id+1;
        int iy3 = id+2;
        
        BLAS.set(iy2,0.0, w, iwk1, 1);
        BLAS.set(iy2,0.0, w, iwk2, 1);
        int ncom = (int)Math.pow(2.0,ido)-1;
        for (int jcom = 1; jcom <= ncom; jcom++){
            int jcomp = jcom;
            boolean dontgo = false;
            // Decodes jcom into one bit per factor, with factor 1 taking the highest bit.
            for (int i = 1; i <= ido; i++){
                int idx = ido-i+1;
                idg[iy+idx-1] = 0;
                if (jcomp == 0){
                }else{
                    int ipt = (int)Math.pow(2.0,(ido-i));
                    if (jcomp >= ipt) {idg[iy+idx-1] = 1;}
                    jcomp = jcomp%ipt;
                }

            }
            int ix = 0;
            int kcol;
            // For each term, counts the factors it has outside the combination; a combination
            // factor missing from the term skips it.
            for(kcol = 1; kcol <= id; kcol++){
                idg[iy+itot+kcol-1] = 0;
                boolean skipk = false;
                for (int i = 1; i <= ido; i++){
                    int ida = idg[iy+i-1];
                    boolean l = false;
                    for (int j = 1; j <= idg[kcol-1];j++){
                        if ((idg[iidg+ix+j-1] == i)){
                            l = true;
                            break;
                        }
                    }
                    if(l){
                        if (ida !=1){
                            idg[iy+itot+kcol-1] = idg[iy+itot+kcol-1]+1;
                            idg[iy+iy1+ix+idg[iy+itot+kcol-1]-1] = i;
                        } 
                    }else{
                        if(ida == 1){
                            skipk = true;
                            break;
                        }
                    }
                }
                if (!skipk){
                    // A term containing the combination with no extra factors is that combination
                    // itself, so kcol keeps its index.
                    if (idg[iy+itot+kcol-1] == 0){
                        dontgo = true;
                        break;
                    }
                }else{
                    idg[iy+itot+kcol-1] = 0;
                }
                ix = ix+idg[kcol-1];
            }
            if(!dontgo){
                int ncount = 0;
                for(int k =1; k<=id;k++){
                    int iwt1 = idg[iy+itot+k-1];
                    if (iwt1 > 0){
                        if(++ncount == 1){
                            kmin = iwt1;
                            idmin = k;
                        }else if (iwt1 < kmin){
                            kmin = iwt1;
                            idmin = k;
                        }
                    }
                }
                // No model term contains the combination, so it is pooled into error.
                if(ncount == 0){
                    kcol = iy2;
                }else{
                    // A combination that is not itself a term but lies inside one is reported
                    // through Messages as UniqueANOVATable.
                    kcol = idmin;
                    int ix1 = BLAS.sum(idmin-1,idg,0,1);
                    int ix2 = 0;
                    for(int k = 1; k <= id; k++){
                        if (idg[iy+itot+k-1] >= kmin){
                            int jj = 1;
                            if (jj <= kmin){
                                int ifac = idg[iy+iy1+ix1+jj-1];
                                for (int i = 1; i <= idg[k-1];i++){
                                    if (ifac == idg[iidg+ix2+i-1]){}
                                }
                                Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.UniqueANOVATable", 
                                    new Object[]{new Integer(idmin), new Integer(k)});
                                return;
                            }
                        }
                        ix2 = ix2+idg[k-1];
                    }
                }
            }
            // Converts the bits back to the l_a5way slot numbering to fetch the combination's
            // values.
            ix = 0;
            for (int i=1; i<= ido; i++){
                ix = ix +((int)Math.pow(2.0,(ido-i))*idg[iy+i-1]);
            }
            int iwt = (int)Math.pow(2.0,ido)-ix;
            w[iwk1+kcol-1] = w[iwk1+kcol-1]+w[iiw+iwt-1];
            w[iwk2+kcol-1] = w[iwk2+kcol-1]+w[iix+iwt-1];
        }
        // Slot 2^ido carries the totals.
        int iwt = (int)Math.pow(2.0,ido);
        w[iwk1+iy3-1] = w[iiw+iwt-1];
        w[iwk2+iy3-1] = w[iix+iwt-1];
    }
    
    /**
     * Stores F = ssf1/ssf2 at iia and its upper-tail F probability at iia3t; the p-value is NaN
     * when F is NaN or either degree of freedom is not positive, and 0 when F is infinite.
     */
    private void l_c1f(double ssf1, double ssf2, double df1, double df2, double[] array, int iia, int iia3t){
        double x4 = Double.NaN;
        double[] t = {array[iia]};
        
        l_c1div(ssf1,ssf2,t);
        array[iia] = t[0];  
        if((Double.isNaN(array[iia])) || (df1 <= 0) || (df2 <= 0)) {
            array[iia3t] = x4;
        }else{
            if(array[iia]== Double.POSITIVE_INFINITY){
                array[iia3t] = 0.0;
            }else{
                array[iia3t] = Cdf.complementaryF(array[iia],df1,df2);
            }
        }
    }
    
    private void l_c1div(double num, double den, double[] result){
        /* division guarded against overflow and underflow */
        double nan = Double.NaN;
        if (!Double.isNaN(num) && !Double.isNaN(den)){
            double absden = Math.abs(den);
            // With |den| at most 1, dividing is exact unless the quotient would overflow; for
            // example 0/0 gives NaN and -3/0 gives negative infinity.
            if (absden <= 1.0){
                if (Math.abs(num) < Double.MAX_VALUE*absden){
                    result[0] = num/den;
                    return;
                }
                if (num == 0.0){
                    result[0] = nan;
                }else if (den >= 0.0){
                    if (num >= 0.0){
                        result[0] = Double.POSITIVE_INFINITY;
                    }else{
                        result[0] = Double.NEGATIVE_INFINITY;
                    }
                }else if (num >= 0.0){
                    result[0] = Double.NEGATIVE_INFINITY;
                }else{
                    result[0] = Double.POSITIVE_INFINITY;
                }
                return;
            }
            // With |den| above 1, a quotient below the smallest normal double is returned as 0.0.
            if (Math.abs(num) >= 2.225073858507201e-308*absden){
                result[0] = num/den;
                return;
            }
            result[0] = 0.0;
            return;
        }
        result[0] = nan;
    }
    
    /**
     * Writes model, error and total df in 0-2, their sums of squares in 3-5, mean squares in 6-7,
     * F in 8 and its p-value in 9. Then R-squared percent in 10, adjusted R-squared percent in 11,
     * the root error mean square in 12, the grand mean in 13 and the coefficient of variation
     * percent in 14.
     */
    private void l_g1aov(double dfModel,double ssModel,double dfError,double ssError,double grandMean,double[] aov1){
        double[] t = {0.0};
        double[] x1ff1 = {0.0};
        double[] x2ff1 = {0.0};
        double[] x3 = {0.0};
        double[] x4 = {0.0};
           int i = 1;
        
        i++;
        i++;
        i++;
        i++;
        
        double nan = Double.NaN;
        
        aov1[0] = dfModel;
        aov1[1] = dfError;
        aov1[2] = dfModel+dfError;
        aov1[3] = ssModel;
        aov1[4] = ssError;
        aov1[5] = ssModel+ssError;
        l_c1div(ssModel,dfModel,t);
        aov1[6] = t[0];
        l_c1div(ssError,dfError,t);
        aov1[7] = t[0];
        l_c1div(aov1[6],aov1[7],t);
        aov1[8] = t[0];
        if (Double.isNaN(aov1[8])){
            aov1[9] = Double.NaN;
        }else{
            if(aov1[8]== Double.POSITIVE_INFINITY){
                aov1[9]=0.0;
            }else{
                aov1[9] = Cdf.complementaryF(aov1[8],dfModel,dfError);
            }
        }
        l_c1div(100.0*ssModel,aov1[5],x3);
        aov1[10] = x3[0];
        // Adjusted R-squared compares the error mean square with the total variance; a ratio above
        // 1 is reported as 0.
        l_c1div(aov1[5],aov1[2],x4);
        l_c1div(aov1[7],x4[0],x2ff1);
        if (!Double.isNaN(x2ff1[0])){
            if(x2ff1[0] > 1) {x2ff1[0] = 0;}
            else{ x2ff1[0] = 100.0*(1-x2ff1[0]);}
        }
        aov1[11] = x2ff1[0];
        if(Double.isNaN(aov1[7])){
            aov1[12] = nan;
            aov1[14] = nan;
        }else{
            aov1[12] = Math.sqrt(aov1[7]);
            l_c1div(100.0* aov1[12],grandMean,x1ff1);
            aov1[14] = x1ff1[0];
        }
        aov1[13] = grandMean;
    }

    /**
     * Returns the binomial coefficient of l_k over l_t, using the smaller of l_t and l_k-l_t; for
     * example 4 over 2 multiplies 1*4/1 = 4, then 4*3/2 = 6.
     */
    private double l_binom(int l_k, int l_t){
        double base = Math.log(Double.MAX_VALUE)-.0001;
        boolean flag = false;

        int n = Math.min(l_t, l_k-l_t);
        double v = 1.0;

        if (n != 0 && l_k != 1) {
            double l_k1 = l_k+1;
            double l_t1 = n+1;
            // Large or overflow-prone cases switch from the product to a log-gamma formula.
            if (n > 20) flag = true; 
            
            if(!flag){
                if(n * Math.log((double)l_k) > base) flag = true;
            }
            
            if (!flag){
                double term = 0.0;
                for(int i = 1; i <= n; i++) {
                    term = term + 1.0;
                    v = v * (l_k1-term) / term;
                }
                
            }else{
                // Small n reaching this branch is reported as BinomialOverflow through Messages.
                if (n < 9) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.BinomialOverflow", null); 
                    return Double.NaN;
                }
                
                double l_tk = l_k1-n;
                double correction = Sfun.logGammaCorrection(l_k1);
                correction -= Sfun.logGammaCorrection(l_t1);
                correction -= Sfun.logGammaCorrection(l_tk);
                double logBinomial = l_t1*Math.log(l_tk/l_t1) - l_k1*dlnrel(-n/l_k1) - 0.5*Math.log(l_k1*l_tk/l_t1)
                        + 1.0 - 0.9189385332046728 + correction;
                // A log result above the largest double's log cannot be exponentiated, so it is
                // reported the same way.
                if (logBinomial > base) {
                    Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVAFactorial.BinomialOverflow", null); 
                    return Double.NaN;
                }
                v = Math.exp(logBinomial);
            }
            // Results under this bound are cast to int, dropping any fraction.
            if (v < 8.106479329266893E15) v = (int)(v); 
            return v;
        }
        return v;
    }
    
    /**
     * Sums a Chebyshev series at x by the Clenshaw recurrence, from the last coefficient down, and
     * halves the first term.
     */
    private double csevl(double x, double[] a){
        double csevl = 0.0;
        double twox = 2.0 * x;
        double b0 = 0.0;
        double b1 = 0.0;
        double b2 = 0.0;
        
        for(int i = a.length-1; i >= 0;i--){
            b2 = b1;
            b1 = b0;
            b0 = twox*b1 -b2 + a[i];
        }
        csevl = 0.5 * (b0 -b2);
        return csevl;
    }
    
    /**
     * Returns ln(1+x), using the Chebyshev series on x/0.375 for |x| up to 0.375 and Math.log
     * otherwise; x of -1 or less gives NaN.
     */
    private double dlnrel(double x){
        double dlnrel = 0.0;
        double xmin_Constants = -1.0;
        double[] alnrcs_coef = {1.037869356274377, -0.13364301504908918, 0.019408249135520562,
            -0.0030107551127535777, 0.0004869461479715485, -8.105488189317536e-05,
            1.3778847799559525e-05, -2.380221089435897e-06, 4.1640416213865184e-07,
            -7.359582837807599e-08, 1.3117611876241675e-08, -2.3546709317742423e-09,
            4.2522773276035e-10, -7.71908941348408e-11, 1.407574648135907e-11,
            -2.5769072058024682e-12, 4.734240666629442e-13, -8.724901267474264e-14,
            1.612461490274055e-14, -2.9875652015665774e-15, 5.548070120908289e-16,
            -1.0324619158271569e-16, 1.9250239203049852e-17, -3.595507346526515e-18,
            6.726454253787686e-19, -1.260262416873522e-19};
        
        if(x <= xmin_Constants ){
            dlnrel = Double.NaN;
            return dlnrel;
        }
        if(Math.abs(x) <= 3.75E-01) {
            double wRev_xRev = x/ 3.75E-01;
            dlnrel = x * (1. - x*csevl( wRev_xRev, alnrcs_coef ));
        }else{
            dlnrel = Math.log (1.0 + x);
        }
        return dlnrel;
    }

    /** 
     * Returns the means.
     */
    public double[] getMeans() {
        // Returns a copy, so callers cannot alter the stored means.
        if (l_ymeans == null) throw new NullPointerException(
            "The compute method must be invoked first before invoking the getMeans method.");
        double[] cM = new double [l_ymeans.length];
        System.arraycopy(l_ymeans, 0, cM, 0, l_ymeans.length);
        return cM;
    }
    
    
    /**
     * Returns, for each effect, its degrees of freedom, sum of squares,
     * F statistic and p-value.
     */
    public double[][] getTestEffects() {
        if (l_efss == null) throw new NullPointerException(
            "The compute method must be invoked first before invoking the getTestEffects method.");
        
        // Deep copy: each row is copied so the stored table stays unchanged.
        double efss[][] = new double [l_efss.length][4];
        for (int i = 0; i < l_efss.length; i++){
            System.arraycopy(l_efss[i],0,efss[i],0,4);
        }
        return efss;
    }
    
    /**
     * Returns the analysis of variance table.
     * 
     * @return double[] containing the ANOVA table from the analysis.
     */
    public double[] getANOVATable() {
        if ( l_aov == null) throw new NullPointerException(
            "The compute method must be invoked first before invoking the getANOVATable method.");
        
        double aov1[] = new double [l_aov.length];
        System.arraycopy(l_aov,0,aov1,0,l_aov.length);
        return aov1;
    }

    /**
    * setErrorIncludeType
    * @param type, Input type of the Error to include.
    */
     public void setErrorIncludeType(int type) {
         // Only 1 (PURE_ERROR) and -1 (POOL_INTERACTIONS) are accepted; the value takes effect at
         // the next compute.
         if((type != 1) && (type != -1)){
             Messages.throwIllegalArgumentException("com.telvovio.stat","CannotBe",new Object[]{"type", new Integer(type)});
         }
        l_sign_intera = type;
     }
    
    /**
     * setModelOrder
     * @param modelOrder, Input order of the effects in the model; 1 for main effects, 
     * 2 for two-way interactions, etc.
     */
     public void setModelOrder(int modelOrder) {
         // The order must lie between 1 and nSubscripts-1, so the highest interaction of all
         // subscripts can never be requested.
         if (modelOrder < 1 || modelOrder > l_nsubscripts-1){
             Messages.throwIllegalArgumentException("com.telvovio.stat","OutOfRange", new Object[]{"modelOrder", new Integer(modelOrder), new Integer(1), new Integer(l_nsubscripts-1) });
         }
         l_model_order = modelOrder;
         l_model_user = 1;
     }
}
