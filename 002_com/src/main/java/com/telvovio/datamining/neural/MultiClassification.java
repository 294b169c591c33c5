package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/** 
    This class is for training a neural network to predict
    one of several different possible values.  After using
    the constructor
    {@link MultiClassification#MultiClassification(Network) MultiClassification(network)},
    use the {@link #predictedClass(double[])} method
    to predict a classification. This method will give the class
    number with the highest estimated probability.

    <p>The {@link #train(Trainer,double[][],int[])}
    method normally expects a <code>QuasiNewtonTrainer</code> with its
    error function defined to be {@link #getError()}.
    However, a <code>QuasiNewtonTrainer</code> with its error function
    set to the default error function will work properly, although
    a warning may be issued.  See
    the documentation for the method
    {@link QuasiNewtonTrainer#getError() getError} in
    {@link QuasiNewtonTrainer} for details.

    <p>Use the {@link #computeStatistics(double[][],int[])} method
    to compute forecast statistics.<br>
    Another forecasting method
    is the {@link #probabilities(double[])} method.  It produces
    an estimated probability that each input belongs to each possible
    classification.
 */
public class MultiClassification implements java.io.Serializable {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 7602359443527940862L;
    /**
     * A single shared instance. MultiClassificationError does not override equals, so checkError
     * only accepts this exact object; a separately constructed MultiClassificationError still
     * triggers the warning.
     */
    private static final QuasiNewtonTrainer.Error ERROR =
            new MultiClassificationError();
    private Network network;


    /**
     * Leaves network null, so every public method would fail until a network is set.
     */
    @SuppressWarnings("unused")
    private MultiClassification() {}
    /** 
        Constructs a <code>MultiClassification</code> with a supplied
        <code>Network</code>.
        @param  network   The <code>Network</code>.
     */
    public MultiClassification(Network network) {
        this.network = network;
    }
    /** 
        Gets the <code>Network</code>.
        @return The <code>Network</code>.
     */
    public Network getNetwork() {
        return network;
    }
    /** 
         Uses a <code>Trainer</code> to train the
         <code>Network</code> to predict one of several
         classifications.

         @param  trainer  a <code>Trainer</code> used to train this 
         <code>Network</code>.
         @param  xValues  A <code>double[][]</code> array
         containing  the independent variable values used to train this network.
         Each row holds the independent variables associated with one instance.
         @param  yValues   An <code>int[]</code> array
         containing the class numbers, from <code>1</code> to the number
         of outputs, used to train the <code>Network</code>.
     */
    public void train(Trainer trainer, double[][] xValues, int[] yValues) {
        int nClass = network.getNumberOfOutputs();
        // Runs before encoding, so an out-of-range class is reported with its row index rather
        // than failing inside the filter.
        checkData(yValues, nClass);
        UnsupervisedNominalFilter filter =
                new UnsupervisedNominalFilter(nClass);
        // The filter gives int codes, but Trainer.train takes double targets, so they are copied
        // into yfix row by row.
        int[][] fix = filter.encode(yValues);
        double[][] yfix = new double[yValues.length][nClass];
        for (int i = 0; i < yValues.length; i++) {
            for (int j = 0; j < nClass; ++j)
                yfix[i][j] = fix[i][j];
        }
        // Verify that the correct error function is being used.
        checkError(trainer);
        trainer.train(network, xValues, yfix);
    }
    private void checkData(int[] yValues, int nClass) {
        // Check that yValues is in range 1:nClass
        for (int i = 0; i < yValues.length; i++) {
            if (yValues[i] <= 0 || yValues[i] > nClass)
                Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                        "MultiClassification.OutOfRange",
                        new Object[]{new Integer(i), new Integer(yValues[i])});
        }
    }
    /**
     * Descends into both stages of an EpochTrainer. Null trainers or stages are ignored, and
     * trainers other than QuasiNewtonTrainer are never checked.
     */
    private void checkError(Trainer trainer) {
        if (trainer != null) {
            if (trainer instanceof EpochTrainer) {
                EpochTrainer epochTrainer = (EpochTrainer) trainer;
                checkError(epochTrainer.getStage1Trainer());
                checkError(epochTrainer.getStage2Trainer());
            }
            else {
                if (trainer instanceof QuasiNewtonTrainer) {
                    // Make sure that this quasi-Newton trainer uses
                    // the correct error function.
                    QuasiNewtonTrainer tQuasi = (QuasiNewtonTrainer) trainer;
                    if (!tQuasi.getError().equals(ERROR))
                        Warning.print(this, "com.telvovio.datamining.neural",
                                "MultiClassification.TrainerError", null);
                }
            }
        }
    }


    /** 
         Gets the error function for training
         a <code>Network</code> to do classification.

         <p>The method {@link #train(Trainer,double[][],int[])} normally
         requires that the {@linkplain QuasiNewtonTrainer} passed
         to it use this error function.
         If another error function is used, a warning is printed.

         @return Error function.
     */
    public QuasiNewtonTrainer.Error getError() {
        return ERROR;
    }


    /**
       Computes an estimate of the class number.
       The class numbers run from <code>1</code> to
       the number of classes.  The estimated class number
       is the one corresponding to the {@link Network} output node
       with the highest output value.
       @param  input The input independent variable values.
       @return An estimate of the class number.
     */
    public int predictedClass(double[] input) {
        double[] output = network.forecast(input);

        // find the class number with the maximum output value
        double max = Double.NEGATIVE_INFINITY;
        // The strict > keeps the lowest index on ties. If output is empty or every value is NaN,
        // maxIndex stays -1 and 0 is returned.
        int maxIndex = -1;
        for (int i = 0; i < output.length; ++i) {
            if (output[i] > max) {
                max = output[i];
                maxIndex = i;
            }
        }
        return maxIndex + 1;
    }
    /**
       Computes an estimate of the posterior probabilities as the
       soft max of the network outputs.
       @param  input The input independent variable values.
       @return An estimate of the probabilities.
     */
    public double[] probabilities(double[] input) {
        // Find the max value of the network output
        double[] output = network.forecast(input);
        // Subtracting the max before exp keeps every term in (0, 1] and the denominator at least
        // 1, so nothing overflows. Example: outputs {1000, 999} give terms {1, 0.368} and
        // probabilities {0.731, 0.269}.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < output.length; ++i)
            max = Math.max(max, output[i]);

        // Compute the denominator of soft max
        double[] probabilities = new double[output.length];
        double denominator = 0;
        for (int i = 0; i < output.length; ++i) {
            probabilities[i] = Math.exp(output[i] - max);
            denominator += probabilities[i];
        }

        // Compute soft max
        for (int i = 0; i < output.length; ++i)
            probabilities[i] /= denominator;
        return probabilities;
    }

    /** 
        Computes forecast statistics.

        @return stats An array containing the forecast errors, where stats
        <code>[0]</code> is the total value of the error function,
        stats<code>[1]</code> is the misclassification rate.

        @param  xValues The input independent variable values.
        @param  yValues The input dependent variable values.
     
     */
    public double[] computeStatistics(double[][] xValues, int[] yValues) {
        int nClass = network.getNumberOfOutputs();
        checkData(yValues, nClass);
        UnsupervisedNominalFilter filter =
                new UnsupervisedNominalFilter(nClass);
        int[][] fix = filter.encode(yValues);
        double error = 0;
        double misclassified = 0;
        // Reused for every row; each row fully overwrites it before ERROR.error reads it.
        double[] targets = new double[nClass];
        for (int k = 0; k < yValues.length; ++k) {
            // compute error
            double[] outputs = network.forecast(xValues[k]);
            // Picks the class the same way as predictedClass: raw outputs, first maximum wins.
            int maxClass = -1;
            double maxProb = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < nClass; ++i) {
                if (outputs[i] > maxProb) {
                    maxClass = i + 1;
                    maxProb = outputs[i];
                }
                targets[i] = fix[k][i];
            }
            error += ERROR.error(outputs, targets);

            // compute misclassification rate
            if (maxClass != yValues[k]) {
                misclassified++;
            }
        }
        // The rate is misclassified rows over all rows. An empty yValues gives 0/0 = NaN.
        double out[] = {error, misclassified / yValues.length};
        return out;
    }


    private static class MultiClassificationError
            implements QuasiNewtonTrainer.Error, Serializable {
        private static final long serialVersionUID = 8012904515792628734L;
        public MultiClassificationError() {
            // do nothing.
        }
        /**
         * Returns log(sum exp(outputs)) minus targets·outputs. With a 0/1 target for class c this
         * is -log of the soft max of output c. Example: outputs {0, 0} with targets {1, 0} gives
         * log 2 = 0.693.
         */
        public double error(double[] outputs, double[] targets) {
            double t, denominator;
            logSumExp: {
                denominator = 0;
                for (int i = 0; i < outputs.length; ++i)
                    denominator += Math.exp(outputs[i]);
                t = Math.log(denominator);
                // The direct sum is kept unless its log is infinite: +infinity when exp overflows,
                // -infinity when every exp underflows to 0. Both cases are redone with the max
                // shift.
                if (Double.isInfinite(t) == false) break logSumExp;
                // Use the trick with max to prevent overflow
                double max = outputs[0];
                for (int i = 1; i < outputs.length; ++i)
                    max = Math.max(max, outputs[i]);
                denominator = 0;
                for (int i = 0; i < outputs.length; ++i)
                    denominator += Math.exp(outputs[i] - max);
                t = max + Math.log(denominator);
            }
            for (int i = 0; i < outputs.length; ++i)
                t -= targets[i] * outputs[i];
            return t;
        }
        /**
         * Gradient is softmax(outputs) - targets. The max shift is applied only when the plain exp
         * sum overflows to infinity.
         */
        public double[] errorGradient(double[] outputs, double[] targets) {
            double[] error = new double[outputs.length];

            // Compute the denominator of soft max
            double denominator = 0;
            for (int i = 0; i < error.length; ++i) {
                error[i] = Math.exp(outputs[i]);
                denominator += error[i];
            }
            // Any overflowed term makes the sum infinite, so the whole vector is recomputed.
            // Otherwise error[i] already holds exp(outputs[i]).
            if (Double.isInfinite(denominator)) {
                // Use the trick with max to prevent overflow
                double max = outputs[0];
                for (int i = 1; i < outputs.length; ++i)
                    max = Math.max(max, outputs[i]);
                denominator = 0;
                for (int i = 0; i < error.length; ++i) {
                    error[i] = Math.exp(outputs[i] - max);
                    denominator += error[i];
                }
            }

            // Compute the error gradient
            for (int i = 0; i < error.length; ++i)
                error[i] = -targets[i] + error[i] / denominator;
            return error;
        }
    }
}
