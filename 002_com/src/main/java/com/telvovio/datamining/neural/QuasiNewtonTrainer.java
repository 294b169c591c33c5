package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.MinUnconMultiVar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
*<P>
* This class uses a Quasi-Newton algorithm to iteratively refine the weights of
* a neural network in an attempt to minimize an "error" function.
*/
public class QuasiNewtonTrainer implements Trainer,Serializable {
    private static final long serialVersionUID =  1840809173296559899L ;
private static final String NEWLINE = System.getProperty("line.separator");
private static final String SOURCE_CLASS_NAME= QuasiNewtonTrainer.class.getName();
private static final int check = Messages.check(0);

/**
 * -1 marks "not set", and the solver default is used. Every setter rejects -1, so the marker
 * cannot be stored by a caller.
 */
private double   maximumStepsize             = -1.0;
private int      maximumTrainingIterations   = -1;
private double   relativeTolerance           = -1.0;
private double   stepTolerance		         = -1.0;
private double   falseConvergenceTolerance   = -1.0;
private double   gradientTolerance           = -1.0;
private Error    error                       = SUM_OF_SQUARES;

    private double     errorValue                  = Double.NaN;
private double[]   gradientValue               = null;
private int        solverIterations ;
private int        errorStatus ;
    /** 
     * Use back propagation to compute the gradient.
     */
private boolean useBackPropagation = true ;
    
/** 
 * Tell QuasiNewtonTrainer to use back propagation.
    */
public void setUseBackPropagation(boolean flag){
    // The flag is read when train starts, so a change affects only later calls.
    useBackPropagation = flag ;
}
 
/**
 * @see com.telvovio.datamining.neural.QuasiNewtonTrainer#setUseBackPropagation
 */
public boolean getUseBackPropagation(){
    return useBackPropagation ;
}
    
private transient Network network ;
private transient Objective objective ;
private transient GradObjective gradObjective ;
private transient double[][] xData ;
private transient double[][] yData ;
private transient int nUnknowns ;
private transient ArrayList[] allLogRecords ;
private transient int epochNum ;

/**
 * Only solver settings that differ from the -1 marker and the error function are copied. Results
 * from training are not carried over.
 */
public Object clone(){
    QuasiNewtonTrainer o = new QuasiNewtonTrainer() ;
    if( maximumStepsize != -1.0 ) o.setMaximumStepsize( this.maximumStepsize ) ;
    if( maximumTrainingIterations != -1 ) o.setMaximumTrainingIterations( this.maximumTrainingIterations ) ;
    if( relativeTolerance != -1.0 ) o.setRelativeTolerance( this.relativeTolerance ) ;
    if( stepTolerance != -1.0 ) o.setStepTolerance( this.stepTolerance ) ;
    if( falseConvergenceTolerance != -1.0 ) o.setFalseConvergenceTolerance( this.falseConvergenceTolerance ) ;
    if( gradientTolerance != -1.0 ) o.setGradientTolerance( this.gradientTolerance ) ;
    o.setError( this.error ) ;
    return o ;
}

/**
 * Makes train collect its log records into allRecords[epochNumber]
 * instead of logging them directly.
 */
public void setParallelMode(ArrayList[] allRecords){
    // Passing null switches back to logging directly.
    this.allLogRecords = allRecords ;
}
    
public void setEpochNumber(int n){
    this.epochNum = n ;
}

/**
 * Sets the maximum step size.
 * 
 * @param stpMax
 *            - the maximum step size.
 * @exception IllegalArgumentException
 *                stpMax must be positive.
 */
public void setMaximumStepsize(double stpMax){
    if( stpMax <= 0.0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotPositive" , new Object[]{"maximumStepsize", new Double(stpMax)});
    }
    this.maximumStepsize = stpMax;
}

/**
 * Sets the maximum number of iterations done by the solver per training call.
 * 
 * @param maxfn
 *            - the maximum number of iterations per training call.
 * @exception IllegalArgumentException
 *                maxfn must be positive.
 */
public void setMaximumTrainingIterations(int maxfn){
    if( maxfn <= 0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotPositive" , new Object[]{"maximumTrainingIterations", new Integer(maxfn)});
    }
    this.maximumTrainingIterations = maxfn;
}

/**
 * Sets the relative function convergence criteria.
 * 
 * @param rtolf
 *            - the relative function convergence criteria.
 * @exception IllegalArgumentException
 *                rtolf must be in the interval [0,1].
 */
public void setRelativeTolerance(double rtolf){
    if( rtolf < 0.0 || rtolf > 1.0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotInInterval" , new Object[]{"relativeTolerance", new Double(rtolf), "[0,1]"});
    }
    this.relativeTolerance = rtolf;
}

/**
 * Sets Stop if largest scaled step less than this value.
 * 
 * @param tolx
 *            - Stop if largest scaled step less than this value.
 * @exception IllegalArgumentException
 *                tolx must be positive.
 */
public void setStepTolerance(double tolx){
    if( tolx <= 0.0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotPositive" , new Object[]{"stepTolerance", new Double(tolx)});
    }

    this.stepTolerance = tolx;
}

/**
 * Sets convergence criteria for false convergence.
 * 
 * @param tolf
 *            - convergence criteria for false convergence.
 * @exception IllegalArgumentException
 *                tolf must be positive.
 */
public void setFalseConvergenceTolerance(double tolf){
    if( tolf <= 0.0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotPositive" , new Object[]{"falseConvergenceTolerance", new Double(tolf)});
    }
    this.falseConvergenceTolerance = tolf;
}

/**
 * Sets the Stop if length of scaled gradient less than this value.
 * 
 * @param tolg
 *            - Stop if length of scaled gradient less than this value.
 * @exception IllegalArgumentException
 *                tolg must be positive.
 */
public void setGradientTolerance(double tolg){
    if( tolg <= 0.0 ){
	Messages.throwIllegalArgumentException( "com.telvovio.datamining.neural" , "NotPositive" , new Object[]{"gradientTolerance", new Double(tolg)});
    }

    this.gradientTolerance = tolg;
}

/**
 * Returns the number of iterations of the solver done during the most recent
 * call to {@link #train train}
 * 
 * @return the number of iterations of the solver done during the most recent
 *         call to {@link #train train}
 */
public int getTrainingIterations(){
    return solverIterations ;
}

/**
 * Returns the status from of the solver done during the most recent call to
 * {@link #train train}
 * 
 * @return - the status from of the solver done during the most recent call to
 *         {@link #train train}
 */
public int getErrorStatus(){
    return errorStatus ;
}
    private static final String STATUSES[] = {
	"OK",
	"May be local minimum",
	"Relative Function Convergence",
	"Scaled step tolerance statisfied",
	"False Convergence",
	"Too many solver iterations",
	"Unbounded below"
    } ;

/**
 * <P>
 * Runs the train method on a quasiNewton algorithm
 * </p>
 * 
 * @param network
 *            The network to train.
 * @param data
 *            Inputs to the network for each training example, a 2D array of
 *            double
 * @param target
 *            Solution for each training example
 */
public void train(Network network, double[][] data, double[][] target){
    final long startTime = System.currentTimeMillis() ;
    nUnknowns = network.getNumberOfWeights() ;
    EpochTrainer.checkDataSizes(network , data , target) ;
    
    final Network origNet = network ;
    boolean isFF = false ;
    if( network instanceof FeedForwardNetwork ){
        isFF = true ;
        // A feed-forward network is trained through its compiled form, which lets the Block
        // objectives evaluate all observations in one call.
        this.network = ((FeedForwardNetwork)network).compile() ;
    } else {
        this.network = network ;
    }

    Objective obj = null ;
    
    final int nObs         = data.length ;
    final int nY           = target[0].length ;
    // Both arrays must be set before any objective is constructed, because the Objective
    // constructor reads xData.length and yData[0].
    this.xData  = data ;
    this.yData  = target ;
    
    final ArrayList recordsLoc = new ArrayList() ;
    Logger log = getLogger() ;
    LogRecord rec ;

    rec = new LogRecord( Level.FINE , "BEGIN_BLOCK" ) ;
    rec.setSourceClassName(SOURCE_CLASS_NAME) ;
    rec.setSourceMethodName("train") ;
    recordsLoc.add(rec) ;

    // obj implements Gradient only when useBackPropagation is true. gradObjective always
    // implements it, so the final gradient can be computed whichever way the flag is set.
    if( this.network instanceof FeedForwardNetwork.CompiledNetwork ){
        if( useBackPropagation ){
            obj = new BlockGradObjective() ;
            gradObjective = (GradObjective)obj ;
        } else {
            obj = new BlockObjective() ;
            gradObjective = new BlockGradObjective() ;
        }
    } else {
        if( useBackPropagation ){
            obj = new GradObjective() ;
            gradObjective = (GradObjective)obj ;
        } else {
            obj = new Objective() ;
            gradObjective = new GradObjective() ;
        }
    }
    
    Object[] pobj ;
    LogRecord lr ;
    double[] weights ;
    double[] ys ;
    int i ;
    int size ;

    try {
        trainImpl( obj , log , recordsLoc ) ;
    } catch(MinUnconMultiVar.FalseConvergenceException exc) {
        // The codes 4, 5 and 6 index STATUSES, so they must stay in step with that array's order.
        // Any other exception is not caught here, but the finally block still runs before it
        // propagates.
        errorStatus = 4 ;
        if( log.isLoggable(Level.FINE) ){
            pobj = new Object[]{ exc.toString() } ;
            lr = new LogRecord( Level.FINE, "QuasiNewtonTrainer.Trace.D" ) ;
            lr.setSourceClassName(SOURCE_CLASS_NAME) ;
            lr.setSourceMethodName("train") ;
            lr.setParameters( pobj ) ;
            recordsLoc.add(lr) ;
        }
    } catch(MinUnconMultiVar.MaxIterationsException exc) {
        errorStatus = 5 ;
        if( log.isLoggable(Level.FINE) ){
            pobj = new Object[]{ exc.toString() } ;
            lr = new LogRecord( Level.FINE, "QuasiNewtonTrainer.Trace.D" ) ;
            lr.setSourceClassName(SOURCE_CLASS_NAME) ;
            lr.setSourceMethodName("train") ;
            lr.setParameters( pobj ) ;
            recordsLoc.add(lr) ;
        }
    }
    catch(MinUnconMultiVar.UnboundedBelowException exc) {
        errorStatus = 6 ;
        if( log.isLoggable(Level.FINE) ){
            pobj = new Object[]{ exc.toString() } ;
            lr = new LogRecord( Level.FINE, "QuasiNewtonTrainer.Trace.D" ) ;
            lr.setSourceClassName(SOURCE_CLASS_NAME) ;
            lr.setSourceMethodName("train") ;
            lr.setParameters( pobj ) ;
            recordsLoc.add(lr) ;
        }
    } finally {
        weights  = this.network.getWeights() ;
        // Training ran on a compiled copy, so the result has to be copied back into the caller's
        // network. Without this the caller's network would keep its original weights.
        if( isFF ) origNet.setWeights( weights ) ;
	// The extra f call counts as one more function evaluation and sets the weights on this.network
	// again. So the logged count includes it, and errorValue and gradientValue always describe the
	// weights the network ends with.
	errorValue = obj.f( weights ) ;
        gradientValue = new double[weights.length] ;
	gradObjective.gradient( weights , gradientValue ) ;

        if( log.isLoggable(Level.FINE) ){
            pobj = new Object[]{
                new Integer(solverIterations),
                    STATUSES[errorStatus]
	    } ;
            lr = new LogRecord( Level.FINE, "QuasiNewtonTrainer.Trace.B" ) ;
            lr.setSourceClassName(SOURCE_CLASS_NAME) ;
            lr.setSourceMethodName("train") ;
            lr.setParameters( pobj ) ;
            recordsLoc.add(lr) ;
        }

        if( log.isLoggable(Level.FINER) ){
            ys = this.network.computeStatistics( data , target ) ;
            final long endTime = System.currentTimeMillis() ;
            pobj = new Object[] {
	        Double.toString(errorValue),
                Double.toString(ys[0]),
                Double.toString(ys[1]),
                Double.toString(ys[2]),
                Double.toString(ys[3]),
                Double.toString(ys[4]),
                Integer.toString( obj.getNumberOfFunctionEvaluations() ) ,
                Float.toString( ((float)0.001) * (endTime - startTime) )
            } ;
            lr = new LogRecord( Level.FINER, "QuasiNewtonTrainer.Trace.C" ) ;
            lr.setSourceClassName(SOURCE_CLASS_NAME) ;
            lr.setSourceMethodName("train") ;
            lr.setParameters( pobj ) ;
            recordsLoc.add(lr) ;
        }

        if( log.isLoggable(Level.FINEST) ){
            EpochTrainer.logWeights( log , recordsLoc , Level.FINEST , origNet.getWeights() , gradientValue ) ;
        }

        // References to the data are dropped only after the final error, gradient and statistics
        // are computed, since the objectives read these fields.
        xData = yData = null ;
        rec = new LogRecord( Level.FINE , "END_BLOCK" ) ;
        rec.setSourceClassName(SOURCE_CLASS_NAME) ;
        rec.setSourceMethodName("train") ;
        recordsLoc.add(rec) ;

        // A null allLogRecords means records go straight to the logger. Otherwise they are
        // appended in order to allLogRecords[epochNum], so epochNum must be a valid index.
        boolean single_block = (allLogRecords == null) ;
        size = recordsLoc.size() ;
        if( single_block ){
            LogRecord r ;
            for( i=0 ; i<size ; i++ ){ 
                r = (LogRecord)recordsLoc.get(i) ;
                log.log(r) ;
            }
        } else {
            for( i=0 ; i<size ; i++ ) allLogRecords[epochNum].add((LogRecord)recordsLoc.get(i)) ;
        }
    }

}
private void trainImpl(Objective obj , Logger log , ArrayList records) throws MinUnconMultiVar.FalseConvergenceException, MinUnconMultiVar.MaxIterationsException, MinUnconMultiVar.UnboundedBelowException {

    MinUnconMultiVar minuc = new MinUnconMultiVar(nUnknowns) ;
    minuc.setGuess( network.getWeights() ) ;

    if( maximumTrainingIterations != -1 )
        minuc.setMaxIterations( maximumTrainingIterations ) ;
    if( maximumStepsize != -1.0 )
	minuc.setMaximumStepsize( maximumStepsize ) ;
    if( relativeTolerance != -1.0 )
        minuc.setRelativeTolerance( relativeTolerance ) ;
    if( stepTolerance != -1.0 )
        minuc.setStepTolerance( stepTolerance ) ;
    if( falseConvergenceTolerance != -1.0 )
        minuc.setFalseConvergenceTolerance( falseConvergenceTolerance ) ;
    if( gradientTolerance != -1.0 )
        minuc.setGradientTolerance( gradientTolerance ) ;

    LogRecord lr  ;
    if( log.isLoggable( Level.FINER ) ){
        final Object[] params = new Object[] {
            (maximumTrainingIterations  == -1  ? (Object)"DEFAULT" : (Object)new Integer(maximumTrainingIterations) ),
            (maximumStepsize            == -1  ? (Object)"DEFAULT" : (Object)Double.toString(maximumStepsize) ),
            (relativeTolerance          == -1  ? (Object)"DEFAULT" : (Object)Double.toString(relativeTolerance) ),
            (stepTolerance              == -1  ? (Object)"DEFAULT" : (Object)Double.toString(stepTolerance) ),
            (falseConvergenceTolerance  == -1  ? (Object)"DEFAULT" : (Object)Double.toString(falseConvergenceTolerance) ),
            (gradientTolerance          == -1  ? (Object)"DEFAULT" : (Object)Double.toString(gradientTolerance) )
        } ;
        lr = new LogRecord( Level.FINER, "QuasiNewtonTrainer.Trace.A" ) ;
        lr.setSourceClassName(SOURCE_CLASS_NAME) ;
        lr.setSourceMethodName("train") ;
        lr.setParameters( params ) ;
        records.add(lr) ;
    }
    

    // -1 is the value until the solver run completes.
    solverIterations = -1 ;
    try {
	// Weights are copied into the network only on a normal return. On a solver exception the
	// network keeps the weights from the last f or gradient evaluation, because both of those set
	// the network's weights.
	final double[] wts = minuc.computeMin(obj) ;
        network.setWeights(wts) ;
    } finally {
        // This runs even when computeMin throws, so iterations and status always come from this
        // solver run. The catch blocks in train then overwrite errorStatus with 4, 5 or 6.
        solverIterations = minuc.getIterations()   ;
	errorStatus     = minuc.getErrorStatus()   ;
    }
}

/**
 * <p>
 * Returns the value of the error function for the set of weights determined
 * during the last call to {@link #train train}.
 * </p>
 * 
 * @return the value of the error function for the set of weights determined
 *         during the last call to {@link #train train}.
 */
public double getErrorValue(){
    return errorValue ;
}

/**
 * <p>
 * Returns a copy of the gradient of the error function at the weights
 * determined during the last call to {@link #train train}.
 *
 * @return a copy of the error gradient, or null if none has been computed.
 */
public double[] getErrorGradient(){
    if( gradientValue == null ) return null ;
    final double[] retval = new double[gradientValue.length] ;
    System.arraycopy( gradientValue , 0 , retval , 0 , gradientValue.length ) ;
    return retval ;
}

/**
 * Returns the java.util.logging.Logger that is handling the logging
 * information for this class.
 * 
 * 
 * @return the java.util.logging.Logger that is handling the logging
 *         information for this class.
 */
public static Logger getLogger(){
    return Trace.getLogger(SOURCE_CLASS_NAME) ;
}

/**
 * Returns the java.util.logging.Formatter that is being used to print logging
 * information for this class.
 * 
 * 
 * @return the java.util.logging.Formatter that is being used to print logging
 *         information for this class.
 */
public static Formatter getFormatter(){
    return Trace.getFormatter() ;
}

/** Return the error function that is used during training.<p>
 * Represents an Error function, sum of the output errors. A class should
 * implement this interface in order to define an error measure. It will be
 * used during the computation of the gradient of the network with respect to
 * W, the weight vector.
 *
 * @return the error function that is used during training.
 *
 * @see com.telvovio.datamining.neural.QuasiNewtonTrainer
 *
 */
public Error getError(){
    return error ;
}

/** Set the error function that must be used during training.<p/>See the comments in {@link Error}
 *
 * @see QuasiNewtonTrainer#getError()
 *
 * @see QuasiNewtonTrainer
 *
 * @param err The error function to use when training new weights.
 */
public void setError(final Error err){
    this.error = err ;
}

/**
 * The default error function used by the quasiNewtonTrainer class.
 */
public final static Error SUM_OF_SQUARES = new SumOfSquares() ;

private static class SumOfSquares implements Error {
    private static final long serialVersionUID =  -510059622754214481L ;
public double error(double[] eval , double[] target){
    double val = 0.0 ;
    double temp = 0.0 ;
    int i ;
    for( i=0 ; i<eval.length ; i++ ){
        temp  = eval[i] - target[i] ;
        // The 0.5 factor makes the derivative simply eval - target. For eval {1,3} and target
        // {0,1}, the error is 0.5*1 + 0.5*4 = 2.5 and the gradient is {1,2}.
        val  += 0.5 * temp * temp ;
    }
    return val ;
}
public double[] errorGradient( double[] eval , double[] target ){
        final double[] retval = new double[eval.length] ;
        int i ;
        for( i=0 ; i<retval.length ; i++ ) retval[i] = eval[i] - target[i] ;
        return retval ;
}
}

/** Represents an Error function, sum of the output errors. A class should
 * implement this interface in order to define an error measure. It will be
 * used during the computation of the gradient of the network with respect to
 * W, the weight vector. @see QuasiNewtonTrainer@see QuasiNewtonTrainer#setError(Error)@see QuasiNewtonTrainer#getError()
 */
public interface Error extends Serializable {
/**
 * Both arguments hold one value per network output. errorGradient must return an array of the same
 * length, because the gradient loops index it up to nY.
 */
public double error( double[] ys , double[] ts ) ;
public double[] errorGradient( double[] eval , double[] target ) ;
}
    
protected class Objective implements MinUnconMultiVar.Function {
    public int nObs ;
    public int nY ;
    public int nFunctionEvaluations ;
    public Objective(){
        nObs = xData.length ;
        // Null targets give nY = 0. xData must be non-null.
        nY = (yData == null ? 0 : yData[0].length) ;
    }
    /**
     * Side effect: this leaves w as the network's weights. The result is the sum of the
     * per-observation errors over all rows.
     */
    public double f(double[] w){
	nFunctionEvaluations++ ;
        network.setWeights(w) ;
        double retval = 0.0 ;
        double[] ys ;
        int i ;
        for( i=0 ; i<nObs ; i++ ){
            ys = network.forecast(xData[i]) ;
            retval += error.error( ys , yData[i] ) ;
        }
        return retval ;
    }
    public int getNumberOfFunctionEvaluations(){
	return nFunctionEvaluations ;
    }
}

/**
 * Instances of this class are used by the QuasiNewtonTrainer during training.
 *
 * Purpose:  This class implements the error function for having vectorized
 *            Feedforward networks implement their forecasts.
 *
 * Error Handling: None
 */
protected class BlockObjective extends Objective {

public BlockObjective(){
    super() ;
}

public double f(double[] w){
    double retval ;
    nFunctionEvaluations++ ;
    network.setWeights(w) ;
    // The compiled forecast returns values indexed [output][observation]. Each column is copied
    // into y, which is reused for every row, so an Error implementation must not keep a reference
    // to it.
    double[][] eval = ((FeedForwardNetwork.CompiledNetwork)network).forecast( xData ) ;
    retval = 0.0 ;
    int i ;
    final double[] y = new double[nY] ;
    for( i=0 ; i<nObs ; i++ ){
        for( int j=0 ; j<nY ; j++ ) y[j] = eval[j][i] ;
        retval += error.error( y , yData[i] ) ;
    }
    return retval ;
}
} // class BlockObjective

/**
 * Instances of this class are used by the QuasiNewtonTrainer during training.
 *
 * Purpose:  This class is used to calculate the error and error gradient for trained networks.
 *
 * Error Handling: None
 */
protected class GradObjective extends Objective implements MinUnconMultiVar.Gradient {
    /* these hide the fields of the same name in Objective */
    public int nObs ;
    public int nY ;

public GradObjective(){
    super() ;
    nObs = xData.length ;
    nY = (yData == null ? 0 : yData[0].length) ;
}

/**
 * Chain rule: the gradient with respect to each weight is the sum over observations and outputs of
 * dE/dy_j times dy_j/dw.
 */
public void gradient(double[] w , double[] gradient){
    int i ;
    int j ;
    double[] ys ;

    int wi ;

    network.setWeights(w) ;
    /* zero out the gradient */
    for( j=0 ; j<gradient.length ; j++ ) gradient[j] = 0 ;

    for( i=0 ; i<nObs ; i++ ){
        ys = network.forecast(xData[i]) ;
        if( ys.length != yData[i].length ) throw new RuntimeException("Internal Error: eval.length != yData[" + i + "].length") ;
        // gradW is laid out as [output][weight]. The checks below make sure it matches nY and the
        // length of the gradient array.
        final double[][] gradW = network.getForecastGradient( xData[i] ) ;

        if( gradW.length != nY ) throw new RuntimeException("Internal Error: gradW[0].length != nY") ;
        if( gradient.length != gradW[0].length ) throw new RuntimeException("Internal Error: gradient.length != gradW[0].length") ;
        final double[][] gradYIJ = gradW ;

        // ys is reused here to hold dE/dy for this observation.
        ys = error.errorGradient( ys , yData[i] ) ;
        for( j=0 ; j<nY ; j++ ){
            for( wi=0 ; wi<gradient.length ; wi++ ){
                gradient[wi] += ys[j] * gradYIJ[j][wi] ;
            }
        }
    }
    return ;
}
} // class GradObjective

/**
 * Instances of this class are used by the QuasiNewtonTrainer during training.
 *
 * Purpose:  This class implements the error function and gradient for having vectorized
 *            Feedforward networks implement their forecasts.
 *
 * Error Handling: None
 */
protected class BlockGradObjective extends GradObjective {

public BlockGradObjective(){
    super() ;
}

public double f(double[] w){
    double retval ;
    nFunctionEvaluations++ ;
    network.setWeights(w) ;
    double[][] eval = ((FeedForwardNetwork.CompiledNetwork)network).forecast( xData ) ;
    retval = 0.0 ;
    int i ;
    final double[] y = new double[nY] ;
    for( i=0 ; i<nObs ; i++ ){
        for( int j=0 ; j<nY ; j++ ) y[j] = eval[j][i] ;
        retval += error.error( y , yData[i] ) ;
    }
    return retval ;
}

public void gradient(double[] w , double[] ogradError){
    int j ;

    int wi ;

    network.setWeights(w) ;
    /* zero out the gradient */
    for( j=0 ; j<ogradError.length ; j++ ) ogradError[j] = 0 ;

    // This is refreshed from xData on each call, because the fields fixed in the constructor may
    // refer to data from another train call.
    nObs = xData.length ;
    final int nW = network.getNumberOfWeights() ;
    /* observations are processed in blocks of roughly 10000 bytes of gradient data */
    int blockSize = 10000 / (8 * network.getNumberOfOutputs() * nW) ;
    if( blockSize <= 1 ) blockSize = 1 ;
    double[] y = new double[nY] ;
    // This buffer is allocated once and refilled for every block.
    final double[][] doubleNOByBS = new double[nY][blockSize] ;
    int which ;
    int nObsTaken ;
    int remaining ;
    final FeedForwardNetwork.CompiledNetwork fn = (FeedForwardNetwork.CompiledNetwork)network ;
    double[][][] gradYIJ ;
    for( which=0 ; which<nObs ; which+=blockSize ){
        remaining = nObs - which ;
        nObsTaken = ( remaining < blockSize ? remaining : blockSize ) ;
        // This fills doubleNOByBS with the block's outputs as [output][row in block] and returns
        // gradients as [row in block][output][weight]. The last block may be shorter, so only the
        // first nObsTaken columns are read.
        gradYIJ = fn.getForecastGradient( xData , doubleNOByBS , which , nObsTaken ) ;
        for( int i=0 ; i<nObsTaken ; i++ ){
            for( j=0 ; j<nY ; j++ ) y[j] = doubleNOByBS[j][i] ;
            // The block-local row i maps to the global row which+i, so targets stay aligned with
            // the forecasts across blocks.
            final double[] gradError = error.errorGradient( y , yData[which+i] ) ;
            for( j=0 ; j<nY ; j++ ){
                final double[] gradYIJk = gradYIJ[i][j] ;
                for( wi=0 ; wi<ogradError.length ; wi++ ){
                    ogradError[wi] += gradError[j] * gradYIJk[wi] ;
                }
            }
        }
    }
    
    return ;
}
} // class BlockGradObjective

}
