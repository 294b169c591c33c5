/*
 * Runs short checks across the neural package: activations, the forecast and gradient of a linear
 * network, links, several trainers, classification wrappers, filters, sampling, trace formatting
 * and a serialized compiled network. Most tests share the six points in X and the targets 2x + 3y
 * + 1. A network with two inputs and no hidden layer can fit these exactly, so the trainers are
 * expected to reach zero error.
 */
package com.telvovio.datamining.neural;

import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

/** One short run of each neural-network job. */
class NeuralJobsTest {

    /**
     * The first three points are not collinear, so the two weights and the bias of a linear fit
     * are fully determined.
     */
    private static final double[][] X = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 1}, {1, 3}};

    /**
     * Links two inputs straight to nOutputs perceptrons with no hidden layer, so each output
     * carries three weights: one per input plus a bias, as the forecast test shows.
     */
    private static FeedForwardNetwork linear(int nOutputs) {
        FeedForwardNetwork n = new FeedForwardNetwork();
        n.getInputLayer().createInputs(2);
        n.getOutputLayer().createPerceptrons(nOutputs);
        n.linkAll();
        return n;
    }

    private static double[][] targets() {
        double[][] y = new double[X.length][1];
        // The targets are exactly linear in the inputs, so the residual can reach zero.
        for (int i = 0; i < X.length; i++) y[i][0] = 2 * X[i][0] + 3 * X[i][1] + 1;
        return y;
    }

    @Test
    void activations() {
        // LOGISTIC at 0 is 1/(1 + e^0) = 0.5, and its derivative at output 0.5 is 0.5 × (1 − 0.5)
        // = 0.25.
        assertEquals(0.5, Activation.LOGISTIC.g(0), 0);
        assertEquals(0.25, Activation.LOGISTIC.derivative(0, 0.5), 0);
        assertEquals(0.5, Activation.SQUASH.g(1), 0);
        assertEquals(0.0, Activation.TANH.g(0), 0);
        // The table version must match the exact function to within 1e-9, including far out in
        // both tails at ±20.
        for (double x : new double[] {-20, -3.3, 0.7, 20})
            assertEquals(Activation.LOGISTIC.g(x), Activation.LOGISTIC_TABLE.g(x), 1e-9);
    }

    @Test
    void forecast() {
        FeedForwardNetwork n = linear(1);
        n.setWeights(new double[] {2, 3, 1});
        // Weights 2 and 3 with bias 1 give 2 + 3 + 1 = 6 at (1, 1), and the gradient with respect
        // to the three weights is the input followed by 1 for the bias.
        assertEquals(6.0, n.forecast(new double[] {1, 1})[0], 1e-12);
        assertArrayEquals(new double[] {1, 1, 1}, n.getForecastGradient(new double[] {1, 1})[0], 1e-12);
        // These weights reproduce every target exactly, so all five statistics are zero.
        assertArrayEquals(new double[5], n.computeStatistics(X, targets()), 1e-12);
    }

    @Test
    void linkRegistersWithBothNodes() {
        FeedForwardNetwork n = new FeedForwardNetwork();
        Node[] in = n.getInputLayer().createInputs(1);
        Perceptron[] out = n.getOutputLayer().createPerceptrons(1);
        // link must record the link on both nodes, and remove must take it off the receiving node.
        Link link = n.link(in[0], out[0], 2.5);
        assertSame(link, out[0].getInwardLinks()[0]);
        assertSame(link, in[0].getOutwardLinks()[0]);
        n.remove(link);
        assertEquals(0, out[0].getInwardLinks().length);
        // A hidden layer made directly keeps its layer number, so a link back to the input fails.
        Perceptron hidden = new HiddenLayer(n, 1).createPerceptron();
        assertThrows(IllegalArgumentException.class, () -> n.link(hidden, in[0]));
    }

    @Test
    void leastSquaresTrainer() {
        FeedForwardNetwork n = linear(1);
        LeastSquaresTrainer t = new LeastSquaresTrainer();
        t.train(n, X, targets());
        // Least squares solves the linear problem directly and recovers weights 2 and 3 and bias
        // 1.
        assertArrayEquals(new double[] {2, 3, 1}, n.getWeights(), 1e-6);
        assertEquals(0.0, t.getErrorValue(), 1e-10);
    }

    @Test
    void leastSquaresTrainerWithTwoOutputs() {
        FeedForwardNetwork n = linear(2);
        double[][] y = new double[X.length][2];
        for (int i = 0; i < X.length; i++) {
            y[i][0] = 2 * X[i][0] + 3 * X[i][1] + 1;
            y[i][1] = X[i][0] - X[i][1];
        }
        LeastSquaresTrainer t = new LeastSquaresTrainer();
        t.train(n, X, y);
        // The second output x − y is linear too, so both columns fit exactly.
        assertEquals(0.0, t.getErrorValue(), 1e-10);
    }

    @Test
    void quasiNewtonTrainer() {
        FeedForwardNetwork n = linear(1);
        QuasiNewtonTrainer t = new QuasiNewtonTrainer();
        t.train(n, X, targets());
        assertEquals(0.0, t.getErrorValue(), 1e-8);
        // Only the range 0..3 of the status is checked, not which stopping rule ended the run.
        assertTrue(t.getErrorStatus() >= 0 && t.getErrorStatus() <= 3);
    }

    @Test
    void quasiNewtonTraceCountsEvaluationsOnACompiledNetwork() {
        java.util.List<LogRecord> records = new java.util.ArrayList<>();
        java.util.logging.Handler h = new java.util.logging.Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() {}
            public void close() {}
        };
        // The trainer's logger is shared, so the handler and level are reset in finally; a null
        // level makes it inherit its parent's level again.
        java.util.logging.Logger log = QuasiNewtonTrainer.getLogger();
        log.setLevel(Level.FINER);
        log.addHandler(h);
        try {
            new QuasiNewtonTrainer().train(linear(1).compile(), X, targets());
        } finally {
            log.removeHandler(h);
            log.setLevel(null);
        }
        // The seventh parameter of the record with message key QuasiNewtonTrainer.Trace.C must not
        // be "0" when training a compiled network.
        LogRecord c = records.stream().filter(r -> "QuasiNewtonTrainer.Trace.C".equals(r.getMessage())).findFirst().get();
        assertNotEquals("0", c.getParameters()[6]);
    }

    @Test
    void epochTrainerLearnsXor() {
        FeedForwardNetwork n = new FeedForwardNetwork();
        n.getInputLayer().createInputs(2);
        // XOR is not linearly separable, so two logistic hidden units sit between the inputs and
        // the output.
        n.createHiddenLayer().createPerceptrons(2, Activation.LOGISTIC, 0.0);
        n.getOutputLayer().createPerceptrons(1, Activation.LOGISTIC, 0.0);
        n.linkAll();
        EpochTrainer t = new EpochTrainer(new QuasiNewtonTrainer());
        t.setNumberOfEpochs(10);
        // Each of the 10 epochs uses 4 samples, the whole XOR table, and the fixed seed makes the
        // run repeatable.
        t.setEpochSize(4);
        t.setRandom(new com.telvovio.stat.Random(1));
        t.train(n, new double[][] {{0, 0}, {0, 1}, {1, 0}, {1, 1}}, new double[][] {{0}, {1}, {1}, {0}});
        assertTrue(t.getErrorValue() < 1e-3);
    }

    @Test
    void classification() {
        FeedForwardNetwork bn = new FeedForwardNetwork();
        bn.getInputLayer().createInputs(1);
        bn.getOutputLayer().createPerceptrons(1, Activation.LOGISTIC, 0.0);
        bn.linkAll();
        BinaryClassification b = new BinaryClassification(bn);
        double[][] bx = {{-3}, {-2}, {-1}, {1}, {2}, {3}};
        int[] bl = {0, 0, 0, 1, 1, 1};
        QuasiNewtonTrainer bt = new QuasiNewtonTrainer();
        // The trainer is given the wrapper's error function before training.
        bt.setError(b.getError());
        b.train(bt, bx, bl);
        // Negative inputs are class 0 and positive ones class 1, so one logistic output can
        // separate all six.
        for (int i = 0; i < bx.length; i++) assertEquals(bl[i], b.predictedClass(bx[i]));

        FeedForwardNetwork mn = new FeedForwardNetwork();
        mn.getInputLayer().createInputs(1);
        mn.getOutputLayer().createPerceptrons(3, Activation.SOFTMAX, 0.0);
        mn.linkAll();
        MultiClassification m = new MultiClassification(mn);
        double[][] mx = {{-3}, {-2.5}, {-2}, {0}, {0.2}, {-0.2}, {2}, {2.5}, {3}};
        // Labels start at 1: three groups on one input, near −2.5, 0 and 2.5.
        int[] ml = {1, 1, 1, 2, 2, 2, 3, 3, 3};
        QuasiNewtonTrainer mt = new QuasiNewtonTrainer();
        mt.setError(m.getError());
        m.train(mt, mx, ml);
        for (int i = 0; i < mx.length; i++) assertEquals(ml[i], m.predictedClass(mx[i]));
        double[] p = m.probabilities(mx[4]);
        // The three probabilities from the softmax outputs must sum to 1.
        assertEquals(1.0, p[0] + p[1] + p[2], 1e-12);
    }

    @Test
    void filters() {
        ScaleFilter s = new ScaleFilter(ScaleFilter.BOUNDED_SCALING);
        s.setBounds(0, 10, 0, 1);
        // Bounded scaling maps 0..10 linearly onto 0..1, so 5 encodes to 0.5 and decodes back to
        // 5.
        assertEquals(0.5, s.encode(5), 1e-12);
        assertEquals(5.0, s.decode(0.5), 1e-12);
        double[][] lags = new TimeSeriesFilter().computeLags(1, new double[][] {{1}, {2}, {3}, {4}});
        // With lag 1 each row pairs a value with the next one, so row 2 is (3, 4).
        assertArrayEquals(new double[] {3, 4}, lags[2], 0);
        double[][] c = new TimeSeriesClassFilter(2).computeLags(new int[] {0, 1}, new int[] {1, 1, 1, 2, 2, 2}, new double[] {1, 2, 3, 4, 5, 6});
        assertEquals(6, c.length);
        // Row 2 is the last of class 1, so its lag-1 value is NaN, while row 3 opens class 2 with
        // (4, 5).
        assertTrue(Double.isNaN(c[2][1]));
        assertArrayEquals(new double[] {4, 5}, c[3], 0);
        UnsupervisedNominalFilter nf = new UnsupervisedNominalFilter(3);
        // Category 2 of 3 sets the second of three indicators, and decode maps it back to 2.
        assertArrayEquals(new int[] {0, 1, 0}, nf.encode(2));
        assertEquals(2, nf.decode(new int[] {0, 1, 0}));
        UnsupervisedOrdinalFilter of = new UnsupervisedOrdinalFilter(3, UnsupervisedOrdinalFilter.TRANSFORM_NONE);
        // Each class encodes as the cumulative percentage of the sample up to it: class 1 holds 2
        // of 4 (50), class 2 reaches 75 and class 3 100; 75 decodes to class 2.
        assertArrayEquals(new double[] {50, 50, 75, 100}, of.encode(new int[] {1, 1, 2, 3}), 1e-12);
        assertEquals(2, of.decode(75));
    }

    @Test
    void randomSampleIndicies() {
        int[] s = new RandomSampleIndicies().createSample(10, 3);
        assertEquals(3, s.length);
        // Three distinct indices in 0..9 show the sample is drawn without repeats.
        assertEquals(3, java.util.Arrays.stream(s).filter(i -> i >= 0 && i < 10).distinct().count());
    }

    @Test
    void traceFormatsThroughTheBundle() {
        LogRecord r = new LogRecord(Level.FINE, "ENTRY");
        r.setSourceClassName("C");
        r.setSourceMethodName("m");
        // The ENTRY key is formatted through the bundle as "Entering" followed by class and
        // method.
        assertTrue(Trace.getFormatter().format(r).startsWith("Entering C.m"));
        assertNotNull(Trace.getLogger("com.telvovio.datamining.neural.Test"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new ScaleFilter(99));
        // Constructor errors use the same bundle, with the invalid method number filled into the
        // message.
        assertEquals("The scaling method 99 is not valid.", e.getMessage());
    }

    @Test
    void tanhSaturates() {
        // At ±800 the result must be exactly ±1.
        assertEquals(1.0, Activation.TANH.g(800), 0);
        assertEquals(-1.0, Activation.TANH.g(-800), 0);
    }

    @Test
    void epochTrainerTrainsTwiceWithTwoThreads() {
        FeedForwardNetwork n = linear(1);
        EpochTrainer t = new EpochTrainer(new QuasiNewtonTrainer());
        t.setNumberOfEpochs(4);
        // The same trainer is run twice with two threads, and the second run must still reach zero
        // error.
        t.setNumberOfThreads(2);
        t.train(n, X, targets());
        t.train(n, X, targets());
        assertEquals(0.0, t.getErrorValue(), 1e-8);
    }

    @Test
    void randomWeightsCentreTheFirstLayerAtOneHalf() {
        FeedForwardNetwork n = linear(1);
        // The random weights are set from the data so that the mean forecast over X is exactly
        // 0.5.
        n.setRandomWeights(X, new java.util.Random(1));
        double sum = 0;
        for (double[] x : X) sum += n.forecast(x)[0];
        assertEquals(0.5, sum / X.length, 1e-12);
        // A single sample has no spread in its inputs, yet every weight must still be finite.
        n.setRandomWeights(new double[][] {{1, 2}}, new java.util.Random(1));
        for (double w : n.getWeights()) assertTrue(Double.isFinite(w));
    }

    @Test
    void compiledNetworkGradientAfterSerialization() throws Exception {
        FeedForwardNetwork n = linear(1);
        n.setWeights(new double[] {2, 3, 1});
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // The compiled network goes through Java serialization, and the copy must still give the
        // gradient 1, 1, 1 at (1, 1).
        new java.io.ObjectOutputStream(b).writeObject(n.compile());
        Network c = (Network) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(b.toByteArray())).readObject();
        assertArrayEquals(new double[] {1, 1, 1}, c.getForecastGradient(new double[] {1, 1})[0], 1e-12);
    }

    @Test
    void ordinalFilterWithPercentagesOnly() {
        UnsupervisedOrdinalFilter f = new UnsupervisedOrdinalFilter();
        f.setPercentages(new double[] {50, 75, 100});
        // Percentages alone are enough to encode: class 2 maps to the second entry, 75.
        assertEquals(75, f.encode(2), 0);
    }
}
