/*
 * Minimizes a quadratic objective made of a Hessian and a linear term, subject to linear equality
 * rows and inequality rows, and keeps the primal solution and one Lagrange multiplier per
 * constraint. The constructor checks and flattens the inputs and runs DenseLP over the same rows
 * with the linear term as cost. It maps that solver's failures to the nested exception types, then
 * either keeps the LP answer when every Hessian entry is zero or calls solveActiveSet.
 * solveActiveSet starts from the unconstrained minimizer, adds the most violated constraint each
 * round and drops active inequalities whose multipliers would turn negative. It keeps a
 * transformed basis and a packed triangular factor current with Givens rotations inside one
 * workspace array. Its scratch state lives in instance fields, so the method is synchronized and
 * each object holds the results of one solve.
 */
package com.telvovio.math;

import com.telvovio.IMSLException;

/**
 * Class <code>QuadraticProgramming</code> solves the quadratic
 * programming problem.
 */
public class QuadraticProgramming {
    
    /**
     * Convenience constant containing the machine precision for the
     * double precision type; that is, 1.1102230246252e-16.
     */
    public static final double EPSILON_SMALL = 1.1102230246252e-16d;
    
    /**
     * Being static final, Messages.check runs once when the class is first initialized, before any
     * instance is built.
     */
    private static final int check = com.telvovio.Messages.check (0);
    
    /**
     * Raised when a problem is unbounded.
     */
    public static class ProblemUnboundedException extends com.telvovio.IMSLException {
        /**
         * Uses the fixed key QuadraticProgramming.Unbounded; the constructor raises it when
         * DenseLP reports an unbounded problem and every Hessian entry is zero.
         */
        public ProblemUnboundedException () {
            super ("com.telvovio.math", "QuadraticProgramming.Unbounded", null);
        }
        
        /**
         * Constructs an <code>ProblemUnboundedException </code> with the specified detail message.
         * The message can be localized.
         *
         * @param message the detail message.
         */
        public ProblemUnboundedException (String message) {
            // The caller's text is passed on as the message key in the com.telvovio.math bundle,
            // with no parameters.
            super ("com.telvovio.math", message, null);
        }
        
        private static final long serialVersionUID = -8330678910301086803L;
    }
    
    /**
     * Raised where no linear programming solution found.
     */
    public static class NoLPSolutionException extends com.telvovio.IMSLException {
        public NoLPSolutionException () {
            // The key is the same one the constructor's LP failure paths use, but those paths call
            // the parameterized form below.
            super ("com.telvovio.math", "QuadraticProgramming.NoDenseLPSolution", null);
        }
        
        /**
         * Constructs an <code>NoLPSolutionException </code>
         * with the specified detail message.
         * The message can be localized.
         *
         * @param message the detail message.
         */
        public NoLPSolutionException (String message) {
            super ("com.telvovio.math", message, null);
        }
        
        /**
         * Constructs an <code>NoLPSolutionException </code> with the
         * specified detail message and a parameter list.  The message
         * can be localized.
         *
         * @param message the detail message.
         * @param params parameter list.
         */
        public NoLPSolutionException (String message, Object[] params) {
            // The constructor passes a one-element array holding the message of the DenseLP
            // exception that caused the failure.
            super ("com.telvovio.math", message, params);
        }
        
        private static final long serialVersionUID = -234237576860697403L;
    }
    
    /**
     * Raised when the solution is not found.
     */
    public static class SolutionNotFoundException extends com.telvovio.IMSLException {
        public SolutionNotFoundException () {
            // The constructor raises this when the LP stage ran and solveActiveSet then reports
            // inconsistent constraints, so on that path the caller sees this type instead of
            // InconsistentSystemException.
            super ("com.telvovio.math", "QuadraticProgramming.SolutionNotFound", null);
        }
        
        /**
         * Constructs an <code>SolutionNotFoundException </code> with the specified detail message.
         * The message can be localized.
         *
         * @param message the detail message.
         */
        public SolutionNotFoundException (String message) {
            super ("com.telvovio.math", message, null);
        }
        
        private static final long serialVersionUID = 3738684727319253938L;
    }
    
    /**
     * Raised when the system of constraints is inconsistent.
     */
    public static class InconsistentSystemException extends com.telvovio.IMSLException {
        public InconsistentSystemException () {
            // Thrown from solveActiveSet when it ends with a negative infoCode, after the solution
            // and multiplier arrays have been filled with NaN.
            super ("com.telvovio.math", "InconsistentSystem.Message", null);
        }
        
        /**
         * Constructs an <code>InconsistentSystemException </code> with the specified detail message.
         * The message can be localized.
         *
         * @param message the detail message.
         */
        public InconsistentSystemException (String message) {
            super ("com.telvovio.math", message, null);
        }
        
        private static final long serialVersionUID = 21002984005902215L;
    }
    
    /**
     * Constructor for the class.
     * @param h the hessian matrix for the objective function.
     * @param q the objective function vector of coeffients.
     * @param a coefficient array for equality constraints.
     * @param b the corresponding right-hand-side vector.
     * @param g the coeffient array for the inequality constraints.
     * @param c the corresponding right-hand-side vector.
     * @throws InconsistentSystemException if system of equations is inconsistent.
     * @throws ProblemUnboundedException if the problem is unbounded.
     * @throws NoLPSolutionException if there is no LP solution.
     * @throws SolutionNotFoundException if solution can not be found.
     */
    public QuadraticProgramming (double[][] h, double[] q,
    double[][] a, double[] b, double[][] g, double[] c)
    throws InconsistentSystemException, ProblemUnboundedException, NoLPSolutionException, SolutionNotFoundException {
        // n is the variable count, m the number of equality rows (zero when a is null) and mtot
        // the total number of constraints, equality rows first.
        int n, m = 0, mtot;
        int i, j, k;
        
        // Cleared below as soon as any Hessian entry is nonzero; it decides which LP exceptions
        // propagate and whether the LP answer is returned as the result.
        allZerosPresent = true;
            
        Matrix.checkSquareMatrix (h);
        // n comes from the row count of h; the copy loop below reads n entries from every row.
        n = h.length;
        
        if (a != null) {
            Matrix.checkMatrix (a);
            m = a.length;
            mtot = m;
            // Only the first row of a is compared with n; b must match the row count unless a has
            // no rows.
            if (n != a[0].length) {
                com.telvovio.Messages.throwIllegalArgumentException ("com.telvovio.math","QP.Aeq", new Object[] {new Integer(a[0].length), new Integer(n)});
            }
            if( (m > 0) && (m != b.length) ) {
                com.telvovio.Messages.throwIllegalArgumentException ("com.telvovio.math", "QP.Beq", new Object[] {new Integer(b.length), new Integer(m)});
            }
        } else {
            // With no equality rows the total starts at zero so the inequality count can be added
            // to it.
            mtot = m;
        }
        
        if (g!= null) {
            Matrix.checkMatrix(g);
            k = g.length;
            // Inequality rows follow the equality rows in every combined array, so combined index
            // m + i refers to row i of g.
            mtot += k;
            if (n != g[0].length) {
                com.telvovio.Messages.throwIllegalArgumentException ("com.telvovio.math", "QP.Aneq", new Object[] {new Integer(g[0].length), new Integer(n)});
            }
            if( (k>0) && (k != c.length) ) {
                com.telvovio.Messages.throwIllegalArgumentException ("com.telvovio.math", "QP.Bneq", new Object[] {new Integer(c.length), new Integer(k)});
            }
        } else {
            // k is the inequality count and stays zero when g is null.
            k = 0;
        }
        
        // Row-major copy, entry (i, j) at i*n + j. solveActiveSet shifts and later restores the
        // diagonal of this copy, so the caller's h is left as it was.
        double[] h_arr = new double[n*n];
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++) {
                if (h[i][j] != 0.0) {
                    allZerosPresent = false;
                }
                h_arr[i*n + j] = h[i][j];
            }
        }
        
        // a_arr is column-major with leading dimension mtot, the layout solveActiveSet reads with
        // stride m, and a_mat holds the same rows for DenseLP. With mtot 3 and n 2, row 1 column 1
        // lands at a_arr[1 + 3*1] = a_arr[4].
        double[] a_arr = new double[mtot*n];
        double[] b_arr = new double[mtot];
        double[][] a_mat = new double[mtot][n];
        // Rows taken from a get type 0 and rows from g get type 2; the codes go to DenseLP
        // unchanged.
        int[] constraintType = new int[mtot];
        
        for (i = 0; i < m; i++) {
            constraintType[i] = 0;
            for (j = 0; j < n; j++) {
                a_arr[i + mtot*j] = a[i][j];
                a_mat[i][j] = a[i][j];
            }
            b_arr[i] = b[i];
        }
        for (i = 0; i < k; i++) {
            constraintType[i + m] = 2;
            for (j = 0; j < n; j++) {
                a_arr[i + m + mtot*j] = g[i][j];
                a_mat[i+m][j] = g[i][j];
            }
            b_arr[i + m] = c[i];
        }
        
        // solveActiveSet writes the primal result into this array in place and the multipliers
        // into dual; free receives the indices of the active constraints in the order they joined.
        solution = new double[n];
        int[] free = new int[n];
        
        // With no constraints a one-element array is used, so dual is never zero-length.
        if (mtot > 0) {
            dual = new double[mtot];
        } else {
            dual = new double[1];
        }
        
        // Since a_mat and b_arr both have mtot rows, the LP stage is skipped whenever there are no
        // constraints or q is empty; an InconsistentSystemException from solveActiveSet then
        // reaches the caller as it is.
        if ( (a_mat.length == 0 ) || (b_arr.length == 0) || (q.length == 0) ) {
            solveActiveSet (mtot, n, m, a_arr, b_arr, q, h_arr, solution, free, dual);
        } else {
            // first try solving the problem as a dense LP
            DenseLP dlp;
            // The LP uses the same combined rows and right-hand sides, with q as its cost vector.
            dlp = new DenseLP (a_mat, b_arr, q);
            dlp.setConstraintType (constraintType);
            
            // Each variable gets bounds of minus and plus 1e25, so the LP sees the variables as
            // practically free.
            double[] lower = new double[n];
            double[] upper = new double[n];
            for (i=0; i<n; i++) {
                lower[i] = -1.0e+25;
                upper[i] = -lower[i];
            }
            dlp.setLowerBound(lower);
            dlp.setUpperBound(upper);
            
            // The LP runs even when the Hessian is nonzero, and on that path its primal and dual
            // values are discarded, so it serves only to surface LP failures as
            // NoLPSolutionException before the quadratic solve.
            try {
                dlp.solve();
            } catch (com.telvovio.math.DenseLP.ProblemUnboundedException e) {
                if (allZerosPresent) {
                    throw new com.telvovio.math.QuadraticProgramming.ProblemUnboundedException();
                }
            } catch (com.telvovio.math.DenseLP.NoAcceptablePivotException e) {
                Object args[] = { e.getMessage() };
                throw new com.telvovio.math.QuadraticProgramming.NoLPSolutionException("QuadraticProgramming.NoDenseLPSolution", args);
            } catch (com.telvovio.math.DenseLP.AllConstraintsNotSatisfiedException e) {
                Object args[] = { e.getMessage() };
                throw new com.telvovio.math.QuadraticProgramming.NoLPSolutionException("QuadraticProgramming.NoDenseLPSolution", args);
            } catch (IMSLException e) {
                if (allZerosPresent) {
                    Object args[] = { e.getMessage() };
                    throw new com.telvovio.math.QuadraticProgramming.NoLPSolutionException("QuadraticProgramming.NoDenseLPSolution", args);
                }
            }
            if (allZerosPresent) {
                // the Hessian is zero, so the LP solution is the answer
                dual = dlp.getDualSolution();
                solution = dlp.getPrimalSolution();
            } else {
                try {
                    // Here an inconsistency found by solveActiveSet becomes
                    // SolutionNotFoundException; by then the solution and dual arrays already hold
                    // NaN.
                    solveActiveSet (mtot, n, m, a_arr, b_arr, q, h_arr, solution, free, dual);
                } catch (InconsistentSystemException e) {
                    throw new com.telvovio.math.QuadraticProgramming.SolutionNotFoundException();
                }
            }
        }
    }
    
    /**
     * This function retrieves the solution vector.
     * @return solution the optimal solution vector found by QuadraticProgramming.
     */
    public double[] getSolution () {
        // Returns the field itself, so changes made by the caller are seen by later calls; in the
        // zero-Hessian case it holds what DenseLP.getPrimalSolution returned.
        return solution;
    }
    
    /**
     * This function retrieves the Lagrange multipliers.
     * @return dual the Lagrange multiplier array of QuadraticProgramming.
     */
    public double[] getDual () {
        // On the active-set path there is one multiplier per combined constraint, equalities
        // first, with zero for constraints that ended inactive; with no constraints the array has
        // a single zero entry.
        return dual;
    }
    
    /**
     * Returns whether the solver stopped because no more progress could be made.
     * @return <code>true</code> if no more progress could be made.
     */
    public boolean isNoMoreProgress () {
        // True only when the periodic progress test in solveActiveSet ended the run with infoCode
        // 0; the solution then holds the last iterate.
        return noMoreProgressFlag;
    }
    
    //////////////////////////////////////////////////////////
    // Solves the quadratic programming problem.
    //////////////////////////////////////////////////////////
    private synchronized void solveActiveSet
    (int m, int n, int me, double[] a, double[] b, double[] g, double[] h, double[] x, int[] free, double[] y)
    throws InconsistentSystemException {
        
        // RLARGE doubles the Hessian shift on each retry, XHX is the fraction of the largest
        // iterate size below which the solve restarts from zero, FINT is the number of additions
        // between progress tests and FND the least number of additions before the first reference
        // point.
        final double RLARGE = 2.0, XHX = 0.01;
        final int FINT = 3, FND = 10;
        
        // Here m counts constraints with the first me of them equalities, a is column-major with
        // leading dimension m, g is the linear term, h the row-major Hessian shifted in place and
        // restored in stage 2, x receives the solution, free the active indices and y the
        // multipliers.
        numConstraints = m;
        numVariables = n;
        numEqualities = me;
        // Workspace of n(3n + 11)/2 + m doubles. For n = 2 and m = 1 that is 18 entries:
        // multipliers at 0-1, Z at 2-5, factor and slack at 6-10, working vector at 11-12, saved
        // diagonal at 13-14, saved iterate at 15-16 and the constraint scale at 17.
        double[] w  = new double[n*(n*3 + 11)/2 + m];
        // partition the workspace
        zOffset = numVariables;
        // Packed upper-triangular factor: column j holds j entries and its diagonal sits at
        // factorOffset + j(j+1)/2, counting from 1; the last n entries of this n(n+3)/2 block are
        // the first slack window.
        factorOffset = zOffset + numVariables*numVariables;
        wOffset = factorOffset + numVariables*(numVariables + 3)/2;
        // diagOffset keeps the unshifted Hessian diagonal, xOffset the iterate saved for the
        // progress test, and constraintMultOffset one scale per constraint whose sign also records
        // activity.
        diagOffset = wOffset + numVariables;
        xOffset = diagOffset + numVariables;
        constraintMultOffset = xOffset + numVariables;
        checkInterval = FINT;
        // The warm-up lasts max(10, n) additions; for n = 4 the reference point is saved when the
        // 10th violated constraint is found and the first progress test runs at the 13th.
        fincReset = Math.max (FND, numVariables);
        activeCount = 0;
        
        // scale factors for the constraint normals
        if (numConstraints > 0) {
            // Each row's Euclidean norm gives the scale 1/||a_k||, positive while the constraint
            // is inactive and negated while it is active. A row [3, 4] gives 0.2.
            for (kIndex = 1; kIndex <= numConstraints; kIndex++) {
                sum = 0.0;
                sum += BLAS.dot(numVariables, a, kIndex-1, m, a, kIndex-1, m);
                if (sum > 0.0) {
                    sum = 1.0/Math.sqrt(sum);
                } else if (b[kIndex-1] != 0.0) {
                    infoCode = -kIndex;
                    if (kIndex <= numEqualities) {
                        return;
                    }
                    if (b[kIndex-1] > 0.0) {
                        return;
                    }
                }
                constraintMultIndex = constraintMultOffset + kIndex;
                w[constraintMultIndex-1] = sum;
            }
        }
        
        // diagMax estimates the shift that makes h positive definite: the largest of EPSILON_SMALL
        // - h_ii and, for each pair i < j, -min(h_ii, h_jj) + h_ji^2/(|h_ii - h_jj| + |h_ji|). For
        // [[1, 2], [2, 1]] the pair term is -1 + 4/2 = 1, while the identity gives 0.
        diagMax = 0.0;
        for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
            diagIndex = diagOffset + loopIndex;
            // The original diagonal is saved so later shifts can be applied from it and it can be
            // restored at the end.
            w[diagIndex-1] = h[(loopIndex-1)*numVariables + (loopIndex-1)];
            diagMax = Math.max (diagMax, EPSILON_SMALL - w[diagIndex-1]);
            if (loopIndex != numVariables) {
                nextIndex = loopIndex + 1;
                for (jIndex = nextIndex; jIndex <= numVariables; jIndex++) {
                    rotationCos = -Math.min (w[diagIndex-1], h[(jIndex-1)*numVariables + (jIndex-1)]);
                    rotationSin = Math.abs(w[diagIndex-1] - h[(jIndex-1)*numVariables + (jIndex-1)])
                            + Math.abs(h[(jIndex-1)*numVariables + (loopIndex-1)]);
                    if (rotationSin > 0.0) {
                        rotationCos += Math.pow(h[(jIndex-1)*numVariables + (loopIndex-1)], 2.0)/rotationSin;
                    }
                    diagMax = Math.max (diagMax, rotationCos);
                }
            }
        }
        
        int factorFlag;
        // A non-positive estimate means the Hessian is factored as given; otherwise the first pass
        // skips the factorization and goes straight to the shift at the bottom of factorLoop.
        if (diagMax <= 0.0) {
            factorFlag = 1;
        } else {
            factorFlag = 0;
        }
        
        // Each pass either factors the current h and runs the whole active-set solve, which leaves
        // only by return or throw, or shifts the diagonal further and tries again. For [[1, 2],
        // [2, 1]] the first shift makes both diagonal entries 1 + 2 = 3.
        factorLoop: while (true) {
            if (factorFlag != 0) {
                // Cholesky factorization of the Hessian
                factorIndex = factorOffset;
                // Column-oriented Cholesky into the packed area: each entry of column j subtracts
                // the dot product of the parts already computed and divides by the earlier
                // diagonal, and temp ends as the pivot of column j.
                for (jIndex = 1; jIndex <= numVariables; jIndex++) {
                    factorRowIndexA = factorOffset;
                    factorRowIndexB = factorIndex + 1;
                    for (loopIndex = 1; loopIndex <= jIndex; loopIndex++) {
                        temp = h[(jIndex-1)*numVariables + (loopIndex-1)];
                        if (loopIndex != 1) {
                            temp -= BLAS.dot(factorIndex - factorRowIndexB + 1, w, factorRowIndexB - 1, 1, w, factorRowIndexA, 1);
                            factorRowIndexA += factorIndex - factorRowIndexB + 1;
                        }
                        factorIndex++;
                        factorRowIndexA++;
                        if (loopIndex < jIndex) {
                            w[factorIndex-1] = temp/w[factorRowIndexA-1];
                        }
                    }
                    if (temp < EPSILON_SMALL) {
                        // not positive definite: enlarge the diagonal shift and retry
                        w[jIndex-1] = 1.0;
                        sumAbsX = 1.0;
                        kIndex = jIndex;
                        do {
                            sum = 0.0;
                            factorRowIndexA = factorIndex - 1;
                            for (loopIndex = kIndex; loopIndex <= jIndex; loopIndex++) {
                                sum += -w[factorRowIndexA-1]*w[loopIndex-1];
                                factorRowIndexA += loopIndex;
                            }
                            factorIndex -= kIndex;
                            kIndex--;
                            w[kIndex-1] = sum/w[factorIndex-1];
                            sumAbsX += w[kIndex-1]*w[kIndex-1];
                        } while (kIndex >= 2);
                        diagMax += EPSILON_SMALL - temp/sumAbsX;
                        factorFlag = 0;
                        // With factorFlag 0 the factorization block is skipped and control reaches
                        // the doubling of diagMax.
                        continue factorLoop;
                    }
                    // The pivot passed the threshold, so its square root becomes the diagonal of
                    // column j.
                    w[factorIndex-1] = Math.sqrt(temp);
                }
                
                // inverse of the Cholesky factor
                numVariablesMinusOne = numVariables - 1;
                // Builds row l of Z, the inverse of the upper-triangular factor: the entries left
                // of the diagonal are zeroed, the diagonal is one over the factor's diagonal, and
                // each later entry is minus the dot of the row so far with the factor column,
                // divided by that column's diagonal.
                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                    zIndex = zOffset + loopIndex;
                    BLAS.set(loopIndex - 1, 0.0, w, zIndex - 1, numVariables);
                    zIndex += (loopIndex - 1)*numVariables;
                    factorIndex = factorOffset + (loopIndex + loopIndex*loopIndex)/2;
                    w[zIndex-1] = 1.0/w[factorIndex-1];
                    if (loopIndex != numVariables) {
                        zRowIndex = zIndex;
                        for (jIndex = loopIndex; jIndex <= numVariablesMinusOne; jIndex++) {
                            factorIndex += loopIndex;
                            sum = 0.0;
                            for (kIndex = zRowIndex; kIndex <= zIndex; kIndex += numVariables) {
                                sum += w[kIndex-1]*w[factorIndex-1];
                                factorIndex++;
                            }
                            zIndex += numVariables;
                            w[zIndex-1] = -sum/w[factorIndex-1];
                        }
                    }
                }
                
                // Counters for one factorization: iterCount numbers additions and becomes the
                // positive infoCode, refineCount counts finished passes, and fincCount starts
                // negative for the warm-up.
                iterCount = 1;
                refineCount = 0;
                fincCount = -fincReset;
                // Restarts from x = 0 keeping the active set: the working vector becomes g and
                // each active slot gets multiplier zero and its right-hand side as residual.
                // Control returns here when the iterate falls below XHX times its largest size
                // since the last restart, so x is rebuilt directly instead of by accumulated
                // steps.
                startLoop: while (true) {
                    refineFlag = 1;
                    slackOffset = wOffset - numVariables;
                    for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                        x[loopIndex-1] = 0.0;
                        wIndex = wOffset + loopIndex;
                        w[wIndex-1] = g[loopIndex-1];
                        if (loopIndex <= activeCount) {
                            w[loopIndex-1] = 0.0;
                            slackIndex = slackOffset + loopIndex;
                            kIndex = free[loopIndex-1];
                            w[slackIndex-1] = b[kIndex-1];
                        }
                    }
                    xmag = 0.0;
                    // With active constraints the first solve satisfies them through the block
                    // after the solveFlag branch; with none the Newton step follows at once.
                    int solveFlag;
                    if (activeCount > 0) {
                        solveFlag = 0;
                    } else {
                        solveFlag = 1;
                    }
                    solveLoop: while (true) {
                        // solveFlag 0 runs the block after this branch, which solves for the
                        // active residuals, moves x along the matching Z columns, updates the
                        // gradient and sets solveFlag back to 1.
                        if (solveFlag != 0) {
                            // branchK 1 takes the Newton step for the current active set; branchK
                            // 2 means the normal of a new constraint sits in the working vector
                            // and is to be added.
                            branchK = 1;
                            iterateLoop: while (true) {
                                wStart = wOffset + 1;
                                zIndex = zOffset;
                                // Computes Z' times the working vector into the n-entry slack
                                // window: the projected gradient for branchK 1, or the new normal
                                // in Z coordinates for branchK 2.
                                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                    slackIndex = slackOffset + loopIndex;
                                    w[slackIndex-1] = 0.0;
                                    w[slackIndex-1] += BLAS.dot(diagOffset - wStart + 1, w, zIndex, 1, w, wStart - 1, 1);
                                    zIndex += diagOffset - wStart + 1;
                                }
                                int stage;
                                if (branchK == 1) {
                                    // Moves x by minus the Z columns after activeCount times their
                                    // projected gradient entries; as Z'HZ is the identity, this
                                    // minimizes the quadratic over directions that leave the
                                    // active constraints unchanged.
                                    if (activeCount != numVariables) {
                                        lowIndex = slackOffset + activeCount + 1;
                                        zRowIndex = zOffset + activeCount*numVariables;
                                        for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                            sum = 0.0;
                                            zIndex = zRowIndex + loopIndex;
                                            sum += BLAS.dot(wOffset - lowIndex + 1, w, zIndex - 1, numVariables, w, lowIndex - 1, 1);
                                            x[loopIndex-1] -= sum;
                                        }
                                        infoCode = iterCount;
                                        // With no constraints the Newton point is final; with none
                                        // active the violation scan follows; otherwise stage 3
                                        // first corrects the multipliers.
                                        if (numConstraints == 0) {
                                            stage = 2;
                                        } else if (activeCount == 0) {
                                            stage = 0;
                                        } else {
                                            branchL = 3;
                                            stage = 3;
                                        }
                                    } else {
                                        // With n constraints active there is no free direction
                                        // left, so only the multipliers are corrected.
                                        branchL = 3;
                                        stage = 3;
                                    }
                                } else {
                                    if (branchK != 2) {
                                        return;
                                    }
                                    // paramNew sums the multiplier of the entering constraint over
                                    // its partial steps.
                                    paramNew = 0.0;
                                    // With n constraints already active the new normal cannot add
                                    // a direction, so stage 1 looks for a constraint to drop;
                                    // otherwise the rotations start at the last slack entry.
                                    if (activeCount == numVariables) {
                                        stage = 1;
                                    } else {
                                        nuIndex = numVariables;
                                        branchN = 1;
                                        stage = 4;
                                    }
                                }
                                // Works as a state machine: stage picks an entry point in the
                                // switch, and the nested labelled blocks serve as jump targets, so
                                // breaking to a label runs the code after that block. From inner
                                // to outer the blocks compute the step, take it, update
                                // multipliers, add the constraint, run the checks, drop a
                                // constraint and finish.
                                stageLoop: while (true) {
                                    finish: {
                                        dropConstraint: {
                                            checkProgress: {
                                                addConstraint: {
                                                    updateMultipliers: {
                                                        takeStep: {
                                                            computeStep: {
                                                                dispatch: switch (stage) {
                                                                    case 0:
                                                                        // branchJ 1 tells the check section that no
                                                                        // constraint was just added.
                                                                        branchJ = 1;
                                                                        break checkProgress;
                                                                    case 1:
                                                                        // Stage 1 handles a normal that adds no new
                                                                        // direction: stage 3 with branchL 1 finds how the
                                                                        // multipliers would move and which constraint could
                                                                        // be dropped.
                                                                        branchL = 1;
                                                                        stage = 3;
                                                                        continue stageLoop;
                                                                    case 2:
                                                                        // restore the diagonal of the Hessian
                                                                        BLAS.copy(numVariables, w, diagOffset, 1, h, 0, numVariables + 1);
                                                                        // infoCode is 0 only after the failed progress test,
                                                                        // negative when a constraint could not be met, and
                                                                        // positive, the addition count, on normal
                                                                        // convergence.
                                                                        if (infoCode == 0) {
                                                                            noMoreProgressFlag = true;
                                                                        } else {
                                                                            if (infoCode < 0) {
                                                                                // Both outputs are filled with NaN before the throw,
                                                                                // so the caller's solution and dual arrays hold NaN
                                                                                // on this path.
                                                                                BLAS.set(x.length, Double.NaN, x, 0);
                                                                                BLAS.set(y.length, Double.NaN, y, 0);
                                                                                throw new InconsistentSystemException();
                                                                            }
                                                                            // Multipliers are kept by active position, and a is
                                                                            // reused as scratch: its first m entries are zeroed,
                                                                            // each active multiplier goes to its constraint
                                                                            // index and the result is copied to y. Active
                                                                            // indices [3, 1] with multipliers [0.5, 2] give y =
                                                                            // [2, 0, 0.5].
                                                                            BLAS.copy(activeCount, w, 0, 1, y, 0, 1);
                                                                            BLAS.set(m - activeCount, 0.0, y, activeCount, 1);
                                                                            BLAS.set(numConstraints, 0.0, a, 0, 1);
                                                                            for (loopIndex = 1; loopIndex <= activeCount; loopIndex++) {
                                                                                kIndex = free[loopIndex-1];
                                                                                a[kIndex-1] = y[loopIndex-1];
                                                                            }
                                                                            BLAS.copy(numConstraints, a, 0, 1, y, 0, 1);
                                                                        }
                                                                        if (Math.sqrt(4.0) == 2.0) {
                                                                            return;
                                                                        }
                                                                        stage = 3;
                                                                        continue stageLoop;
                                                                    case 3:
                                                                        {
                                                                            // Back-substitution with the packed factor of the
                                                                            // active normals solves R u = slack[1..activeCount]
                                                                            // into the working vector, last entry first.
                                                                            factorIndex = factorOffset + (activeCount + activeCount*activeCount)/2;
                                                                            loopIndex = activeCount;
                                                                            sum = 0.0;
                                                                            while (true) {
                                                                                wIndex = wOffset + loopIndex;
                                                                                slackIndex = slackOffset + loopIndex;
                                                                                w[wIndex-1] = (w[slackIndex-1] - sum)/w[factorIndex-1];
                                                                                if (loopIndex <= 1) {
                                                                                    break;
                                                                                }
                                                                                factorRowIndexA = factorIndex - 1;
                                                                                sum = 0.0;
                                                                                for (jIndex = loopIndex; jIndex <= activeCount; jIndex++) {
                                                                                    wIndex = wOffset + jIndex;
                                                                                    sum += w[factorRowIndexA-1]*w[wIndex-1];
                                                                                    factorRowIndexA += jIndex;
                                                                                }
                                                                                factorIndex -= loopIndex;
                                                                                loopIndex--;
                                                                            }
                                                                            // branchL 3 adds the correction u to the active
                                                                            // multipliers after a Newton step, then the checks
                                                                            // follow.
                                                                            if (branchL == 3) {
                                                                                for (kIndex = 1; kIndex <= activeCount; kIndex++) {
                                                                                    wIndex = wOffset + kIndex;
                                                                                    w[kIndex-1] += w[wIndex-1];
                                                                                }
                                                                                stage = 0;
                                                                                continue stageLoop;
                                                                            }
                                                                            if (branchL == 4) {
                                                                                // check whether the new constraint is significant
                                                                                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                                                                    sumA = a[(loopIndex-1)*m + (nextConstraint-1)];
                                                                                    sumB = sumA >= 0.0 ? sumA : -sumA;
                                                                                    for (kIndex = 1; kIndex <= activeCount; kIndex++) {
                                                                                        subIndex = free[kIndex-1];
                                                                                        if (subIndex > m) {
                                                                                            subIndex -= m;
                                                                                            temp = 0.0;
                                                                                            if (subIndex == loopIndex) {
                                                                                                temp = w[wOffset + subIndex - 1];
                                                                                            }
                                                                                            subIndex -= n;
                                                                                            if (subIndex == loopIndex) {
                                                                                                temp = -w[wOffset + subIndex - 1];
                                                                                            }
                                                                                        } else {
                                                                                            wIndex = wOffset + kIndex;
                                                                                            temp = w[wIndex-1]*a[(loopIndex-1)*m + (subIndex-1)];
                                                                                        }
                                                                                        sumA -= temp;
                                                                                        sumB += temp >= 0.0 ? temp : -temp;
                                                                                    }
                                                                                    temp = sumB + 0.1*(sumA >= 0.0 ? sumA : -sumA);
                                                                                    tempAlt = sumB + 0.2*(sumA >= 0.0 ? sumA : -sumA);
                                                                                    if (!(temp <= sumB) && !(tempAlt <= temp)) {
                                                                                        break dispatch;
                                                                                    }
                                                                                }
                                                                                // Every residual entry was at rounding level, so the
                                                                                // normal is handled as dependent.
                                                                                branchL = 1;
                                                                            }
                                                                            // choose the constraint to drop
                                                                            dropIndex = 0;
                                                                            // Among active inequalities whose rate u_k has sign
                                                                            // opposite to res, picks the smallest
                                                                            // |multiplier/u_k|, the step at which a multiplier
                                                                            // first reaches zero; ties keep the earlier position
                                                                            // and equalities are never chosen.
                                                                            for (kIndex = 1; kIndex <= activeCount; kIndex++) {
                                                                                if (free[kIndex-1] > numEqualities) {
                                                                                    wIndex = wOffset + kIndex;
                                                                                    if (!(res*w[wIndex-1] >= 0.0)) {
                                                                                        temp = w[kIndex-1]/w[wIndex-1];
                                                                                        if (dropIndex == 0
                                                                                                || !(Math.abs(temp) >= Math.abs(ratio))) {
                                                                                            dropIndex = kIndex;
                                                                                            ratio = temp;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Dependent normal: infoCode becomes
                                                                            // -nextConstraint. With nothing to drop the
                                                                            // constraints are inconsistent and finish leads to
                                                                            // the exception; otherwise only the multipliers
                                                                            // move, by ratio.
                                                                            if (branchL == 1) {
                                                                                infoCode = -nextConstraint;
                                                                                if (dropIndex == 0) {
                                                                                    break finish;
                                                                                }
                                                                                paramInc = ratio;
                                                                                paramNew = paramInc;
                                                                                break updateMultipliers;
                                                                            }
                                                                            // If the blocking ratio is below the full multiplier
                                                                            // step paramInc, so temp > 0, the step is cut to it
                                                                            // and res shrinks by the same factor; the blocking
                                                                            // constraint is dropped after the update. With
                                                                            // paramInc 4 and ratio 1, temp is 0.75 and res keeps
                                                                            // 75 percent.
                                                                            if (branchL == 2) {
                                                                                if (dropIndex == 0) {
                                                                                    break takeStep;
                                                                                }
                                                                                temp = 1.0 - ratio/paramInc;
                                                                                if (temp <= 0.0) {
                                                                                    dropIndex = 0;
                                                                                }
                                                                                if (dropIndex == 0) {
                                                                                    break takeStep;
                                                                                }
                                                                                step = ratio*sumy;
                                                                                paramInc = ratio;
                                                                                res *= temp;
                                                                                break takeStep;
                                                                            }
                                                                            break dropConstraint;
                                                                        }
                                                                    default:
                                                                        // Givens rotations reducing the slack vector
                                                                        zIndex = zOffset + nuIndex*numVariables;
                                                                        while (true) {
                                                                            zIndex -= numVariables;
                                                                            while (true) {
                                                                                slackIndex = slackOffset + nuIndex;
                                                                                nuIndex--;
                                                                                // All entries after activeCount + 1 are zero now,
                                                                                // and that entry is the diagonal of the new factor
                                                                                // column.
                                                                                if (nuIndex == activeCount) {
                                                                                    if (branchN == 1) {
                                                                                        slackIndex = slackOffset + activeCount;
                                                                                        // With nothing active there is no dependence to
                                                                                        // test, so the step is computed at once.
                                                                                        if (activeCount == 0) {
                                                                                            break computeStep;
                                                                                        }
                                                                                        zIndex = zOffset + activeCount*numVariables;
                                                                                        sumA = 0.0;
                                                                                        sumB = 0.0;
                                                                                        sumC = 0.0;
                                                                                        // sumA is the new diagonal, the normal projected on
                                                                                        // Z column activeCount + 1; sumB is the sum of
                                                                                        // absolute products and sumC the squared length of
                                                                                        // that column.
                                                                                        sumA += BLAS.dot(numVariables, w, wOffset, 1, w, zIndex, 1);
                                                                                        sumB += absDotProduct(numVariables, w, wOffset, 1, w, zIndex, 1);
                                                                                        sumC += BLAS.dot(numVariables, w, zIndex, 1, w, zIndex, 1);
                                                                                        double absSumA = sumA >= 0.0 ? sumA : -sumA;
                                                                                        temp = sumB + 0.1*absSumA;
                                                                                        tempAlt = sumB + 0.2*absSumA;
                                                                                        // If sumA does not change sumB + 0.1|sumA| at
                                                                                        // rounding level, the normal is handled as dependent
                                                                                        // through stage 1.
                                                                                        if (temp <= sumB || tempAlt <= temp) {
                                                                                            stage = 1;
                                                                                            continue stageLoop;
                                                                                        }
                                                                                        constraintMultIndex = constraintMultOffset + nextConstraint;
                                                                                        // As the scale is 1/||a||, sumC becomes ||z|| times
                                                                                        // ||a||, the largest size sumA could reach; a sumA
                                                                                        // small beside it sends control to the residual test
                                                                                        // of branchL 4.
                                                                                        sumC = Math.sqrt(sumC)/w[constraintMultIndex-1];
                                                                                        temp = sumC + 0.1*absSumA;
                                                                                        tempAlt = sumC + 0.2*absSumA;
                                                                                        if (temp <= sumC || tempAlt <= temp) {
                                                                                            branchL = 4;
                                                                                            stage = 3;
                                                                                            continue stageLoop;
                                                                                        }
                                                                                        // The normal is independent, so the step is computed
                                                                                        // next.
                                                                                        break computeStep;
                                                                                    }
                                                                                    // branchN 2 comes from the drop after a partial
                                                                                    // step; the step for the same constraint is computed
                                                                                    // again.
                                                                                    if (branchN == 2) {
                                                                                        break dispatch;
                                                                                    }
                                                                                    break checkProgress;
                                                                                }
                                                                                // A zero entry needs no rotation, and the outer loop
                                                                                // moves the Z position back one column.
                                                                                if (w[slackIndex-1] == 0.0) {
                                                                                    break;
                                                                                }
                                                                                // Dividing by the larger magnitude keeps the squares
                                                                                // from overflowing or underflowing; entries 3 and 4
                                                                                // give sum 5, cosine 0.6 and sine 0.8.
                                                                                temp = Math.max(Math.abs(w[slackIndex-2]), Math.abs(w[slackIndex-1]));
                                                                                sum = temp*Math.sqrt(Math.pow(w[slackIndex-2]/temp, 2.0)
                                                                                        + Math.pow(w[slackIndex-1]/temp, 2.0));
                                                                                rotationCos = w[slackIndex-2]/sum;
                                                                                rotationSin = w[slackIndex-1]/sum;
                                                                                w[slackIndex-2] = sum;
                                                                                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                                                                    kIndex = zIndex + numVariables;
                                                                                    temp = rotationCos*w[zIndex-1] + rotationSin*w[kIndex-1];
                                                                                    w[kIndex-1] = rotationCos*w[kIndex-1] - rotationSin*w[zIndex-1];
                                                                                    w[zIndex-1] = temp;
                                                                                    zIndex--;
                                                                                }
                                                                            }
                                                                        }
                                                                }
                                                                slackIndex = slackOffset + activeCount;
                                                            }
                                                            // sumy is the new diagonal. step = -res/sumy moves x
                                                            // along Z column activeCount + 1 until the entering
                                                            // constraint's residual is zero, and paramInc =
                                                            // step/sumy is its multiplier growth; res -2 and
                                                            // sumy 0.5 give step 4 and paramInc 8.
                                                            sumy = w[slackIndex];
                                                            step = -res/sumy;
                                                            paramInc = step/sumy;
                                                            // With constraints active, stage 3 with branchL 2
                                                            // works out their multiplier rates and any
                                                            // constraint that blocks the full step.
                                                            if (activeCount != 0) {
                                                                branchL = 2;
                                                                stage = 3;
                                                                continue stageLoop;
                                                            }
                                                        }
                                                        // Takes the full or shortened step along Z column
                                                        // activeCount + 1.
                                                        yOffset = zOffset + activeCount*numVariables;
                                                        BLAS.axpy(numVariables, step, w, yOffset, 1, x, 0, 1);
                                                        paramNew += paramInc;
                                                        // With nothing active there are no other multipliers
                                                        // to update.
                                                        if (activeCount < 1) {
                                                            break addConstraint;
                                                        }
                                                    }
                                                    // Each active multiplier moves by -paramInc times
                                                    // its rate; inequality multipliers are clamped at
                                                    // zero, so the blocking one, which lands at zero up
                                                    // to rounding, is never negative.
                                                    for (kIndex = 1; kIndex <= activeCount; kIndex++) {
                                                        wIndex = wOffset + kIndex;
                                                        w[kIndex-1] += -paramInc*w[wIndex-1];
                                                        if (free[kIndex-1] > numEqualities) {
                                                            w[kIndex-1] = Math.max(0.0, w[kIndex-1]);
                                                        }
                                                    }
                                                    // After a partial step the blocking constraint is
                                                    // dropped, and the rotations run again with branchN
                                                    // 2 to finish adding the same constraint.
                                                    if (dropIndex != 0) {
                                                        nuIndex = activeCount + 1;
                                                        branchM = 2;
                                                        break dropConstraint;
                                                    }
                                                }
                                                // After a full step the constraint joins the active
                                                // set with its summed multiplier, and negating its
                                                // scale keeps it out of later violation scans.
                                                activeCount++;
                                                w[activeCount-1] = paramNew;
                                                free[activeCount-1] = nextConstraint;
                                                constraintMultIndex = constraintMultOffset + nextConstraint;
                                                w[constraintMultIndex-1] = -w[constraintMultIndex-1];
                                                branchJ = 2;
                                            }
                                            // sum measures the iterate as the total of |x_i|(|g_i|
                                            // + |h_ii x_i|), and xmag keeps the largest value
                                            // since the last restart.
                                            sum = 0.0;
                                            for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                                sum += Math.abs(x[loopIndex-1])*(Math.abs(g[loopIndex-1])
                                                        + Math.abs(h[(loopIndex-1)*numVariables + (loopIndex-1)]
                                                        * x[loopIndex-1]));
                                            }
                                            xmag = Math.max(xmag, sum);
                                            selectDrop: {
                                                if (branchJ == 1) {
                                                    // refineFlag equals refineCount only when the solve
                                                    // restarted at startLoop after one refinement;
                                                    // control then goes to the refinement step instead
                                                    // of the checks.
                                                    if (refineFlag == refineCount) {
                                                        break stageLoop;
                                                    }
                                                    dropIndex = 0;
                                                    // Scans in order of activation for the first active
                                                    // inequality whose multiplier is negative or NaN and
                                                    // drops it with branchM 1.
                                                    while (dropIndex < activeCount) {
                                                        dropIndex++;
                                                        if (!(w[dropIndex-1] >= 0.0)
                                                                && free[dropIndex-1] > numEqualities) {
                                                            nuIndex = activeCount;
                                                            branchM = 1;
                                                            break selectDrop;
                                                        }
                                                    }
                                                } else {
                                                    if (branchJ != 2) {
                                                        continue iterateLoop;
                                                    }
                                                    // An iterate below 1 percent of its largest size
                                                    // since the last restart sends control back to x = 0
                                                    // with the same active set.
                                                    if (sum < XHX*xmag) {
                                                        continue startLoop;
                                                    }
                                                    // Once a pass has finished, each addition is
                                                    // followed by another refinement.
                                                    if (refineCount > 0) {
                                                        break stageLoop;
                                                    }
                                                }
                                                // find the most violated constraint
                                                maxViolation = 0.0;
                                                // Only constraints with positive scale are scanned:
                                                // the scaled violation is (b_k - a_k x)/||a_k|| for
                                                // inequalities and its absolute value for
                                                // equalities. With a = [3, 4], b = 10 and x = [1, 1]
                                                // the residual is -3 and the violation 0.6; a
                                                // candidate must also exceed the rounding level of
                                                // |b_k| plus the sum of |x_i a_ki|.
                                                for (kIndex = 1; kIndex <= numConstraints; kIndex++) {
                                                    constraintMultIndex = constraintMultOffset + kIndex;
                                                    if (!(w[constraintMultIndex-1] <= 0.0)) {
                                                        sum = -b[kIndex-1] + BLAS.dot(numVariables, x, 0, 1, a, kIndex-1, m);
                                                        sumAbsX = -sum*w[constraintMultIndex-1];
                                                        if (kIndex <= numEqualities) {
                                                            sumAbsX = sumAbsX >= 0.0 ? sumAbsX : -sumAbsX;
                                                        }
                                                        if (!(sumAbsX <= maxViolation)) {
                                                            double bValue = b[kIndex-1];
                                                            temp = (bValue >= 0.0 ? bValue : -bValue)
                                                                    + absDotProduct(numVariables, x, 0, 1, a, kIndex-1, m);
                                                            double absSum = sum >= 0.0 ? sum : -sum;
                                                            tempAlt = temp + absSum;
                                                            if (!(tempAlt <= temp)) {
                                                                temp += 1.5*absSum;
                                                                if (!(temp <= tempAlt)) {
                                                                    maxViolation = sumAbsX;
                                                                    res = sum;
                                                                    nextConstraint = kIndex;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                infoCode = iterCount;
                                                // Converged when no scaled violation exceeds
                                                // EPSILON_SMALL; infoCode then holds the positive
                                                // addition count.
                                                if (maxViolation <= EPSILON_SMALL) {
                                                    break finish;
                                                }
                                                fincCount++;
                                                if (fincCount != 0) {
                                                    // Every checkInterval additions after the warm-up,
                                                    // fdiff becomes twice the objective change from the
                                                    // saved point xs to x, namely 2g'(x - xs) + (x +
                                                    // xs)'H(x - xs) for a symmetric h, and fdiffAbs
                                                    // bounds the size of its rounding.
                                                    if (fincCount == checkInterval) {
                                                        // stop when the objective no longer decreases
                                                        fdiff = 0.0;
                                                        fdiffAbs = 0.0;
                                                        for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                                            sum = 2.0*g[loopIndex-1];
                                                            sumAbsX = sum >= 0.0 ? sum : -sum;
                                                            for (jIndex = 1; jIndex <= numVariables; jIndex++) {
                                                                xIndex = xOffset + jIndex;
                                                                temp = h[(jIndex-1)*numVariables + (loopIndex-1)]
                                                                        * (w[xIndex-1] + x[jIndex-1]);
                                                                sum += temp;
                                                                sumAbsX += temp >= 0.0 ? temp : -temp;
                                                            }
                                                            xIndex = xOffset + loopIndex;
                                                            fdiff += sum*(x[loopIndex-1] - w[xIndex-1]);
                                                            double change = x[loopIndex-1] - w[xIndex-1];
                                                            double absChange = change >= 0.0 ? change : -change;
                                                            fdiffAbs += sumAbsX*absChange;
                                                        }
                                                        // The run stops with infoCode 0 unless fdiff is
                                                        // positive beyond that rounding, that is unless the
                                                        // objective grew since the saved point; otherwise
                                                        // the counter resets and x becomes the new saved
                                                        // point.
                                                        infoCode = 0;
                                                        sum = fdiffAbs + fdiff;
                                                        if (sum <= fdiffAbs) {
                                                            break finish;
                                                        }
                                                        temp = fdiffAbs + 1.5*fdiff;
                                                        if (temp <= sum) {
                                                            break finish;
                                                        }
                                                        fincCount = 0;
                                                        BLAS.copy(numVariables, x, 0, 1, w, xOffset, 1);
                                                    }
                                                } else {
                                                    // fincCount reaching zero ends the warm-up, and x is
                                                    // saved as the first reference point.
                                                    BLAS.copy(numVariables, x, 0, 1, w, xOffset, 1);
                                                }
                                                // The chosen normal goes into the working vector and
                                                // the slack window moves to just after the packed
                                                // factor of the active set, so the projections
                                                // computed next form the new factor column.
                                                iterCount++;
                                                BLAS.copy(numVariables, a, nextConstraint-1, m, w, wOffset, 1);
                                                slackOffset = factorOffset + (activeCount + activeCount*activeCount)/2;
                                                branchK = 2;
                                                continue iterateLoop;
                                            }
                                        }
                                        // remove a constraint from the active set
                                        constraintMultIndex = constraintMultOffset + free[dropIndex-1];
                                        w[constraintMultIndex-1] = -w[constraintMultIndex-1];
                                        // Removing an inner column leaves subdiagonal entries in
                                        // the packed factor. For each later column a rotation
                                        // restores the triangle and mixes the matching adjacent Z
                                        // columns, and that column's index and multiplier move
                                        // down one place.
                                        if (dropIndex != activeCount) {
                                            zIndex = zOffset + dropIndex*numVariables;
                                            factorIndex = factorOffset + (dropIndex + dropIndex*dropIndex)/2;
                                            do {
                                                factorRowIndexA = factorIndex;
                                                factorIndex += dropIndex + 1;
                                                temp = Math.max(Math.abs(w[factorIndex-2]), Math.abs(w[factorIndex-1]));
                                                sum = temp*Math.sqrt(Math.pow(w[factorIndex-2]/temp, 2.0)
                                                        + Math.pow(w[factorIndex-1]/temp, 2.0));
                                                rotationCos = w[factorIndex-2]/sum;
                                                rotationSin = w[factorIndex-1]/sum;
                                                // Moves the first dropIndex entries of the next
                                                // packed column back by one column.
                                                for (loopIndex = 1; loopIndex <= dropIndex; loopIndex++) {
                                                    factorRowIndexA++;
                                                    jIndex = factorRowIndexA - dropIndex;
                                                    temp = w[factorRowIndexA-1];
                                                    w[factorRowIndexA-1] = w[jIndex-1];
                                                    w[jIndex-1] = temp;
                                                }
                                                w[factorIndex-1] = 0.0;
                                                w[jIndex-1] = sum;
                                                dropIndex++;
                                                // Applies the same rotation to the later columns up
                                                // to nuIndex, which includes the slack column being
                                                // built when branchM is 2.
                                                for (loopIndex = dropIndex; loopIndex <= nuIndex; loopIndex++) {
                                                    temp = rotationCos*w[factorRowIndexA-1] + rotationSin*w[factorRowIndexA];
                                                    w[factorRowIndexA] = rotationCos*w[factorRowIndexA] - rotationSin*w[factorRowIndexA-1];
                                                    w[factorRowIndexA-1] = temp;
                                                    factorRowIndexA += loopIndex;
                                                }
                                                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                                    zIndex++;
                                                    jIndex = zIndex - numVariables;
                                                    temp = rotationCos*w[jIndex-1] + rotationSin*w[zIndex-1];
                                                    w[zIndex-1] = rotationCos*w[zIndex-1] - rotationSin*w[jIndex-1];
                                                    w[jIndex-1] = temp;
                                                }
                                                free[dropIndex-2] = free[dropIndex-1];
                                                w[dropIndex-2] = w[dropIndex-1];
                                            } while (dropIndex < activeCount);
                                        }
                                        // branchM 1, a negative multiplier found at a check, leads
                                        // to refinement; branchM 2, a blocking constraint in a
                                        // partial step, moves the slack window and rotates it
                                        // again.
                                        activeCount--;
                                        if (branchM == 1) {
                                            break stageLoop;
                                        }
                                        if (branchM == 2) {
                                            // Moves the window back by the old active count so it
                                            // again starts just after the shrunken factor, copying
                                            // its first min(n, nuIndex) entries along.
                                            slackOffset += -activeCount - 1;
                                            nuIndex = Math.min(numVariables, nuIndex);
                                            for (loopIndex = 1; loopIndex <= nuIndex; loopIndex++) {
                                                slackIndex = slackOffset + loopIndex;
                                                jIndex = slackIndex + activeCount;
                                                w[slackIndex-1] = w[jIndex];
                                            }
                                            branchN = 2;
                                            stage = 4;
                                            continue stageLoop;
                                        }
                                        stage = 4;
                                        continue stageLoop;
                                    }
                                    // Each arrival at finish counts one pass; the first leads to
                                    // refinement and the second to stage 2 and the return, while
                                    // fincCount -1 makes the next addition save a fresh reference
                                    // point.
                                    refineCount++;
                                    fincCount = -1;
                                    if (refineCount == 1) {
                                        break stageLoop;
                                    }
                                    stage = 2;
                                }
                                // recompute the gradient and residuals for refinement
                                refineFlag = 2;
                                // Recomputes the gradient g + Hx directly, using column l of h for
                                // entry l, and resets the slack window to its starting position.
                                slackOffset = wOffset - numVariables;
                                for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                    wIndex = wOffset + loopIndex;
                                    w[wIndex-1] = g[loopIndex-1];
                                    w[wIndex-1] += BLAS.dot(numVariables, h, loopIndex-1, numVariables, x, 0, 1);
                                }
                                if (activeCount == 0) {
                                    solveFlag = 1;
                                    continue solveLoop;
                                }
                                // For each active constraint the residual b_k - a_k x goes into
                                // the slack window and the gradient loses its multiplier times its
                                // normal, so the next solve pulls x back onto the active
                                // constraints.
                                for (kIndex = 1; kIndex <= activeCount; kIndex++) {
                                    subIndex = free[kIndex-1];
                                    slackIndex = slackOffset + kIndex;
                                    w[slackIndex-1] = b[subIndex-1];
                                    for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                                        wIndex = wOffset + loopIndex;
                                        w[wIndex-1] += -w[kIndex-1]*a[(loopIndex-1)*m + (subIndex-1)];
                                        w[slackIndex-1] += -x[loopIndex-1]*a[(loopIndex-1)*m + (subIndex-1)];
                                    }
                                }
                                solveFlag = 0;
                                continue solveLoop;
                            }
                        }
                        // Forward substitution with the transposed packed factor turns the active
                        // residuals into coefficients; x then moves by Z columns 1 through
                        // activeCount times them, and the gradient gains the same multiple of each
                        // Hessian column.
                        factorIndex = factorOffset;
                        lowIndex = slackOffset + 1;
                        upperIndex = slackOffset + activeCount;
                        for (loopIndex = lowIndex; loopIndex <= upperIndex; loopIndex++) {
                            sum = 0.0;
                            upperBoundIndex = loopIndex - 1;
                            sum += BLAS.dot(upperBoundIndex - lowIndex + 1, w, factorIndex, 1, w, lowIndex - 1, 1);
                            factorIndex += upperBoundIndex - lowIndex + 1 + 1;
                            w[loopIndex-1] = (w[loopIndex-1] - sum)/w[factorIndex-1];
                        }
                        for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                            zIndex = zOffset + loopIndex;
                            sum = 0.0;
                            sum += BLAS.dot(upperIndex - lowIndex + 1, w, lowIndex - 1, 1, w, zIndex - 1, numVariables);
                            x[loopIndex-1] += sum;
                            BLAS.axpy(numVariables, sum, h, loopIndex-1, numVariables, w, wOffset, 1);
                        }
                        solveFlag = 1;
                    }
                }
            }
            // Reached when the shift estimate was positive or a pivot failed: diagMax doubles and
            // is added to the saved diagonal, so each retry adds a larger multiple of the identity
            // to the original Hessian.
            diagMax *= RLARGE;
            for (loopIndex = 1; loopIndex <= numVariables; loopIndex++) {
                diagIndex = diagOffset + loopIndex;
                h[(loopIndex-1)*numVariables + (loopIndex-1)] = diagMax + w[diagIndex-1];
            }
            factorFlag = 1;
        }
    }
    
    /**
     * Sums |dx_i dy_i| over n strided pairs and returns 0 for n <= 0; the significance tests use
     * it as a rounding scale. Negative strides start at the far end: n = 3 and incx = -2 move
     * dxoffset forward by 4 and then step back by 2.
     */
    private static double absDotProduct(int n, double[] dx, int dxoffset, int incx, double dy[], int dyoffset, int incy) {
        double ddot = 0;
        if (n > 0) {
            if ( (incx == 1) &&  (incy == 1) ) {
                for (int i = 0; i < n; i++) {
                    double val = dx[dxoffset + i]*dy[dyoffset + i];
                    if (val < 0.0) val = -val;
                    ddot += val;
                }
            } else {
                if (incx < 0) dxoffset += (-n + 1)*incx;
                if (incy < 0) dyoffset += (-n + 1)*incy;
                for (int i = 0; i < n; i++) {
                    double val =  dx[dxoffset]*dy[dyoffset];
                    if (val < 0.0) val = -val;
                    ddot += val;
                    dxoffset += incx;
                    dyoffset += incy;
                }
            }
        }
        return ddot;
    }
    
    /**
     * Set only in stage 2 of solveActiveSet, when the progress test ended the run.
     */
    private boolean noMoreProgressFlag = false;
    /**
     * Stays true until the constructor finds a nonzero Hessian entry.
     */
    private boolean allZerosPresent = true;
    /**
     * Holds the final primal point; on the active-set path solveActiveSet filled it in place.
     */
    private double[] solution;
    private double[] dual;
    
    
    /**
     * The remaining fields are working storage for solveActiveSet, shared across its labelled
     * loops in place of locals and excluded from serialization; their values matter only during a
     * call. ratio is the smallest |multiplier/rate| found by the drop selection.
     */
    private transient double ratio = 0.0;
    /**
     * Residual a_k x - b_k of the entering constraint, scaled down after each partial step.
     */
    private transient double res = 0.0;
    private transient double temp = 0.0;
    private transient int numVariables;
    private transient int numConstraints;
    private transient int numEqualities;
    private transient int numVariablesMinusOne;
    /**
     * Number of active constraints; free[0..activeCount-1] and the first activeCount workspace
     * entries hold their indices and multipliers.
     */
    private transient int activeCount;
    private transient int zOffset;
    private transient int wOffset;
    /**
     * Start of the n-entry slack window, less one; it moves between wOffset - n and the end of the
     * packed factor of the active set.
     */
    private transient int slackOffset;
    private transient int factorOffset;
    private transient int diagOffset;
    private transient int xOffset;
    private transient int yOffset;
    private transient int constraintMultOffset;
    private transient int diagIndex;
    private transient int zIndex;
    private transient int factorIndex;
    private transient int wStart;
    private transient int wIndex;
    private transient int slackIndex;
    private transient int constraintMultIndex;
    private transient int zRowIndex;
    private transient int checkInterval;
    private transient int loopIndex;
    private transient int nextIndex;
    private transient int jIndex;
    private transient int kIndex;
    private transient int lowIndex;
    private transient int upperIndex;
    private transient int xIndex;
    /**
     * Additions since the last saved reference point, negative during the warm-up.
     */
    private transient int fincCount;
    private transient int fincReset;
    /**
     * Finished passes; the second one leads to the return.
     */
    private transient int refineCount;
    private transient int refineFlag;
    /**
     * Index, counted from 1, of the constraint being added.
     */
    private transient int nextConstraint = 0;
    private transient int iterCount;
    /**
     * Outcome read by stage 2: positive addition count, 0 when progress stopped, or a negative
     * constraint index for inconsistency.
     */
    private transient int infoCode;
    /**
     * These codes pick where shared code resumes: J after an addition or not, K the kind of
     * projection, L the use of the triangular solve, M the follow-up to a drop and N the end of
     * the rotations.
     */
    private transient int branchJ;
    private transient int branchK;
    private transient int branchL;
    private transient int branchM;
    private transient int branchN;
    private transient int factorRowIndexA;
    private transient int factorRowIndexB;
    private transient int dropIndex;
    private transient int nuIndex;
    private transient int subIndex;
    private transient int upperBoundIndex;
    
    /**
     * Current Hessian shift; it only grows across retries within one call.
     */
    private transient double diagMax;
    private transient double rotationCos;
    private transient double rotationSin;
    /**
     * Multiplier growth of the entering constraint for the current step; paramNew sums these over
     * partial steps.
     */
    private transient double paramInc;
    private transient double paramNew;
    private transient double sum;
    /**
     * New factor diagonal, the entering normal projected on the step direction.
     */
    private transient double sumy;
    private transient double tempAlt;
    private transient double fdiff;
    private transient double fdiffAbs;
    private transient double sumA;
    private transient double sumB;
    private transient double sumC;
    private transient double sumAbsX;
    /**
     * Largest iterate measure since the last restart, used by the XHX test.
     */
    private transient double xmag;
    private transient double step;
    /**
     * Largest scaled violation found in the current scan; nextConstraint and res belong to it.
     */
    private transient double maxViolation;
    
}
