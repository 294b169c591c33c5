/*
 * Builds and evaluates a layered feed-forward neural network made of an input layer, any number of
 * hidden layers and an output layer, with every link kept in one list. Callers create hidden
 * layers, add links one at a time or with linkAll, and then set weights by hand, to equal fan-in
 * values, or scaled to training data. All weights travel as one flat vector: link weights in
 * listLinks order, followed by one bias per perceptron in getPerceptrons order. getWeights,
 * setWeights and both gradient methods share that layout. compile turns the object graph into the
 * index-based CompiledNetwork, which evaluates plain arrays instead of nodes.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.stat.Summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Evaluation writes values and deltas into the node objects themselves, so each forecast
 * overwrites the state left by the previous one, and the gradient code reads that state back.
 */
public class FeedForwardNetwork extends Network {

    private static final long serialVersionUID = -904532567291586713L;

    private static final int check = Messages.check(0);
    private InputLayer inputLayer;
    private OutputLayer outputLayer;
    /**
     * Hidden layers are kept in creation order, which is also the order forecast evaluates them
     * and the order their perceptrons appear in the weight vector.
     */
    private List hiddenLayers;
    /**
     * The position of a link in this list is the position of its weight in the flat weight vector,
     * so adding or replacing links shifts that layout.
     */
    private List listLinks = new ArrayList();

    public FeedForwardNetwork() {
        inputLayer = new InputLayer(this);
        outputLayer = new OutputLayer(this);
        hiddenLayers = new ArrayList();
    }

    public InputLayer getInputLayer() {
        return inputLayer;
    }

    public OutputLayer getOutputLayer() {
        return outputLayer;
    }

    /**
     * Keeps layer indices increasing from input to output so validateLink can compare them: the
     * first hidden layer gets index 1 and pushes the output layer to 2, and a second one gets 2
     * and pushes the output layer to 3.
     */
    public HiddenLayer createHiddenLayer() {
        HiddenLayer hidden = new HiddenLayer(this, hiddenLayers.size() + 1);
        hiddenLayers.add(hidden);
        int index = hiddenLayers.size();
        hidden.setIndex(index);
        outputLayer.setIndex(index + 1);
        return hidden;
    }

    public HiddenLayer[] getHiddenLayers() {
        HiddenLayer[] layer = new HiddenLayer[hiddenLayers.size()];
        return (HiddenLayer[]) hiddenLayers.toArray(layer);
    }

    /**
     * At most one link joins a given pair of nodes. An existing one is removed and a fresh link is
     * appended to the end of listLinks, so re-linking a pair moves its weight to the end of the
     * weight vector and drops the old weight.
     */
    public Link link(Node from, Node to) {
        validateLink(from, to);
        Link linkTo = findLink(from, to);
        if (linkTo != null) {
            remove(linkTo);
            from.removeOutwardLink(linkTo);
            to.removeInwardLink(linkTo);
        }
        Link newLink = new Link(from, to);
        listLinks.add(newLink);
        return newLink;
    }

    public Link link(Node from, Node to, double weight) {
        Link newLink = link(from, to);
        newLink.setWeight(weight);
        return newLink;
    }

    /**
     * Joins every node of from to every node of to, giving each link the weight 1/(nodes in to).
     * For example, 3 source nodes and 2 target nodes make 6 links, each with weight 0.5.
     */
    public void linkAll(Layer from, Layer to) {
        Node[] nodesFrom = from.getNodes();
        Node[] nodesTo = to.getNodes();
        int nFrom = nodesFrom.length;
        int nTo = nodesTo.length;
        for (int i = 0; i < nFrom; i++)
            for (int j = 0; j < nTo; j++)
                link(nodesFrom[i], nodesTo[j], 1.0 / nTo);
    }

    /**
     * Fully connects consecutive layers in chain order: input to the first hidden layer, each
     * hidden layer to the next, and the last hidden layer to the output. With no hidden layers,
     * the input layer is joined directly to the output.
     */
    public void linkAll() {
        int nHiddenLayers = hiddenLayers.size();
        if (nHiddenLayers == 0)
            linkAll(inputLayer, outputLayer);
        else {
            Layer fromLayer = (Layer) hiddenLayers.get(0);
            linkAll(inputLayer, fromLayer);
            for (int i = 1; i < nHiddenLayers; i++) {
                Layer toLayer = (Layer) hiddenLayers.get(i);
                linkAll(fromLayer, toLayer);
                fromLayer = toLayer;
            }
            linkAll(fromLayer, outputLayer);
        }
    }

    public Link[] getLinks() {
        int nLinks = listLinks.size();
        return (Link[]) listLinks.toArray(new Link[nLinks]);
    }

    /**
     * Linear scan over every link, returning all links that end at the given node, in listLinks
     * order.
     */
    public Link[] findLinks(Node to) {
        ArrayList links = new ArrayList(listLinks.size());
        for (Iterator it = listLinks.iterator(); it.hasNext();) {
            Link link = (Link) it.next();
            if (link.getTo().equals(to))
                links.add(link);
        }
        return (Link[]) links.toArray(new Link[links.size()]);
    }

    /**
     * Linear scan that returns the first link from one node to another, or null when none exists;
     * link relies on this to find the link to replace.
     */
    public Link findLink(Node from, Node to) {
        for (Iterator it = listLinks.iterator(); it.hasNext();) {
            Link link = (Link) it.next();
            if (link.getFrom().equals(from) && link.getTo().equals(to))
                return link;
        }
        return null;
    }

    /**
     * Detaches the link from both end nodes as well as from the list, so node link arrays and
     * listLinks stay in step.
     */
    public void remove(Link link) {
        listLinks.remove(link);
        link.getFrom().removeOutwardLink(link);
        link.getTo().removeInwardLink(link);
    }

    public int getNumberOfInputs() {
        return getInputLayer().getNodes().length;
    }

    public int getNumberOfOutputs() {
        return getOutputLayer().getNodes().length;
    }

    public int getNumberOfLinks() {
        return listLinks.size();
    }

    /**
     * Orders perceptrons as all hidden layers in creation order, then the output layer. This order
     * sets the bias positions in the weight vector and is the evaluation order CompiledNetwork
     * relies on, since every input of a perceptron comes earlier in it.
     */
    public Perceptron[] getPerceptrons() {
        int nPerceptrons = 0;
        HiddenLayer[] _hiddenLayers = getHiddenLayers();
        Node[][] tempPerceptrons = new Node[_hiddenLayers.length][];
        for (int i = 0; i < _hiddenLayers.length; i++) {
            tempPerceptrons[i] = _hiddenLayers[i].getNodes();
            nPerceptrons += tempPerceptrons[i].length;
        }

        Node[] tempPerceptrons2 = outputLayer.getNodes();
        Perceptron[] nodePerceptrons = new Perceptron[nPerceptrons + tempPerceptrons2.length];
        int temp = 0;

        for (int i = 0; i < _hiddenLayers.length; i++) {
            System.arraycopy(tempPerceptrons[i], 0, nodePerceptrons, temp, tempPerceptrons[i].length);
            temp += tempPerceptrons[i].length;
        }
        System.arraycopy(tempPerceptrons2, 0, nodePerceptrons, temp, tempPerceptrons2.length);

        return nodePerceptrons;
    }

    /**
     * Counts the same perceptrons as getPerceptrons without building the array.
     */
    private int getNumberOfPerceptrons() {
        int nPerceptrons = 0;
        HiddenLayer[] _hiddenLayers = getHiddenLayers();
        for (int i = 0; i < _hiddenLayers.length; i++)
            nPerceptrons += _hiddenLayers[i].getNodes().length;

        Node[] tempPerceptrons2 = outputLayer.getNodes();
        nPerceptrons += tempPerceptrons2.length;
        return nPerceptrons;
    }

    /**
     * Fills links first, then biases. For example, 3 links and 2 perceptrons give a length-5
     * vector: weights[0..2] are link weights and weights[3..4] are biases.
     */
    public double[] getWeights() {
        Perceptron[] nodePerceptrons = getPerceptrons();
        int nPerceptrons = nodePerceptrons.length;
        int nLinks = listLinks.size();

        double[] weights = new double[nLinks + nPerceptrons];

        for (int i = 0; i < nLinks; i++)
            weights[i] = ((Link) listLinks.get(i)).getWeight();
        for (int i = 0; i < nPerceptrons; i++)
            weights[nLinks + i] = nodePerceptrons[i].getBias();

        return weights;
    }

    /**
     * The vector must have exactly one entry per link plus one per perceptron, in the layout
     * getWeights produces. Any other length is reported through Messages before anything is
     * assigned.
     */
    public void setWeights(double[] weight) {

        Perceptron[] nodePerceptrons = getPerceptrons();
        int nPerceptrons = nodePerceptrons.length;
        int nLinks = listLinks.size();

        if (weight.length != nLinks + nodePerceptrons.length)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "FeedForwardNetwork.SetWeights", new Object[]{new Integer(weight.length),
                            new Integer(nLinks), new Integer(nodePerceptrons.length)});

        for (int i = 0; i < nLinks; i++)
            ((Link) listLinks.get(i)).setWeight(weight[i]);
        for (int i = 0; i < nodePerceptrons.length; i++)
            nodePerceptrons[i].setBias(weight[nLinks + i]);
    }

    /**
     * Seeds the first non-input layer with random weights scaled to the data, and leaves every
     * deeper layer at the default weights. x needs at least one row, and at least as many columns
     * as there are inputs. Every inward link of that first layer must come from an input node,
     * because the input-node lookup below has no entry for any other node.
     */
    public void setRandomWeights(double[][] x, Random random) {
        if (getNumberOfInputs() > x[0].length)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "FeedForwardNetwork.Forecast", new Object[]{"xData[0]", new Integer(x[0].length),
                            new Integer(getNumberOfInputs())});
        setDefaultWeights();

        // Maps each input node to its column in x, so a link's source node can be turned into a
        // data column.
        Hashtable hash = new Hashtable();
        int nInputs = getNumberOfInputs();
        Node[] inputNodes = getInputLayer().getNodes();
        for (int i = 0; i < nInputs; i++)
            hash.put(inputNodes[i], new Integer(i));

        HiddenLayer[] hiddenLayers = getHiddenLayers();
        int n = 0;
        Node[] perceptrons;
        if (hiddenLayers.length > 0) {
            perceptrons = hiddenLayers[n].getNodes();
        } else
            perceptrons = getOutputLayer().getNodes();

        int count = perceptrons.length;

        // One random raw weight in [-0.5, 0.5) per first-layer perceptron and input, stored at
        // perceptron*nInputs + inputColumn. Inputs that a perceptron is not linked to simply leave
        // their slot unused.
        double[] u = new double[count * nInputs];
        double[] a = new double[count];
        double[] b = new double[count];

        for (int i = 0; i < u.length; i++)
            u[i] = random.nextDouble() - 0.5;

        double[] mean = new double[count];
        double[] standardDeviation = new double[count];
        // For each perceptron, computes the weighted sum of its linked inputs over every row of x
        // with the raw random weights, then records the mean and sample standard deviation of
        // those sums.
        for (int i = 0; i < count; i++) {
            Summary summary = new Summary();

            Node perceptron = perceptrons[i];
            Link[] links = perceptron.getInwardLinks();
            int n1 = links.length;
            int[] inputIndex = new int[n1];

            for (int j = 0; j < n1; j++)
                inputIndex[j] = ((Integer) hash.get(links[j].getFrom())).intValue();

            for (int j = 0; j < x.length; j++) {
                double inputValue = 0.0;
                for (int k = 0; k < n1; k++)
                    inputValue += u[i * nInputs + inputIndex[k]] * x[j][inputIndex[k]];
                summary.update(inputValue);
            }
            mean[i] = summary.getMean();
            standardDeviation[i] = summary.getSampleStandardDeviation();
            // The negated comparison also catches NaN, so a near-constant weighted sum, or a
            // deviation that cannot be computed, falls back to 1 and no division by zero happens
            // below.
            if (!(standardDeviation[i] > 1.E-6))
                standardDeviation[i] = 1.0;

        }

        // Divides each raw weight by its perceptron's deviation, so over the data the weighted sum
        // has sample standard deviation 1.
        for (int i = 0; i < count; i++) {
            Node node = perceptrons[i];
            Link[] links = findLinks(node);
            int n1 = links.length;
            int[] inputIndex = new int[n1];

            for (int j = 0; j < n1; j++)
                inputIndex[j] = ((Integer) hash.get(links[j].getFrom())).intValue();
            for (int j = 0; j < links.length; j++)
                links[j].setWeight(u[i * nInputs + inputIndex[j]] / standardDeviation[i]);

            // Shifts the mean of the scaled sum to 0.5. For example, a mean of 2 and a deviation
            // of 4 give a bias of -2/4 + 0.5 = 0.
            double bias = -mean[i] / standardDeviation[i] + 0.5;
            ((Perceptron) perceptrons[i]).setBias(bias);

        }
    }

    /**
     * Same data scaling as setRandomWeights, but starting from the equal fan-in weights of
     * setDefaultWeights rather than random ones. The first non-input layer ends up with weighted
     * sums of mean 0 and sample deviation 1 over x. The same preconditions on x and on first-layer
     * links apply.
     */
    public void setEqualWeights(double[][] x) {
        if (getNumberOfInputs() > x[0].length)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "FeedForwardNetwork.Forecast", new Object[]{"xData[0]",
                            new Integer(x[0].length), new Integer(getNumberOfInputs())});
        setDefaultWeights();
        // Determine how the outputs from the input layer are transformed.

        HiddenLayer[] hiddenLayers = getHiddenLayers();
        Node[] forwardPerceptrons;
        if (hiddenLayers.length > 0) {
            int n = 0;
            forwardPerceptrons = hiddenLayers[n].getNodes();
        } else
            forwardPerceptrons = getOutputLayer().getNodes();

        int count = forwardPerceptrons.length;

        Hashtable hash = new Hashtable();
        int nInputs = getNumberOfInputs();
        Node[] inputNodes = getInputLayer().getNodes();
        for (int i = 0; i < nInputs; i++)
            hash.put(inputNodes[i], new Integer(i));

        // compute estimate of standard deviation and mean.
        double[] mean = new double[count];
        double[] standardDeviation = new double[count];
        for (int i = 0; i < count; i++) {
            Summary summary = new Summary();
            Node perceptron = forwardPerceptrons[i];
            Link[] links = perceptron.getInwardLinks();
            int n = links.length;
            int[] inputIndex = new int[n];

            for (int j = 0; j < n; j++)
                inputIndex[j] = ((Integer) hash.get(links[j].getFrom())).intValue();
            for (int j = 0; j < x.length; j++) {
                double inputValue = 0.0;
                for (int k = 0; k < n; k++)
                    inputValue += x[j][inputIndex[k]] * links[k].getWeight();
                summary.update(inputValue);
            }
            mean[i] = summary.getMean();
            standardDeviation[i] = summary.getSampleStandardDeviation();
            if (!(standardDeviation[i] > 1.E-6))
                standardDeviation[i] = 1.0;

        }

        // Set bias and connection weights for each perceptron in the first non-input layer.
        for (int i = 0; i < count; i++) {
            // Centers the data on zero. For example, a mean of 3 and a deviation of 2 give a bias
            // of -1.5, and each weight is halved.
            double b = -mean[i] / standardDeviation[i];
            Node node = forwardPerceptrons[i];
            Link[] links = findLinks(node);
            for (int j = 0; j < links.length; j++)
                links[j].setWeight(links[j].getWeight() / standardDeviation[i]);
            ((Perceptron) forwardPerceptrons[i]).setBias(b);

        }
    }

    /**
     * Gives every perceptron equal inward weights of 1/fan-in and a zero bias; a fan-in of 4 gives
     * 0.25 per link. Both data-scaling methods start from this state, which also fixes the weights
     * of every deeper layer.
     */
    private void setDefaultWeights() {
        Node[] p = getPerceptrons();
        for (int j = 0; j < p.length; j++) {
            Node perceptron = p[j];
            Link[] links = perceptron.getInwardLinks();
            int nInLinks = links.length;
            for (int i = 0; i < nInLinks; i++)
                links[i].setWeight(1.0 / nInLinks);
            ((Perceptron) p[j]).setBias(0.0);
        }
    }

    public int getNumberOfWeights() {
        return listLinks.size() + getNumberOfPerceptrons();
    }

    /**
     * Rejects only links that point backward, from a higher layer index to a lower one. Links
     * within one layer pass this check.
     */
    public void validateLink(Node from, Node to) throws IllegalArgumentException {
        int fromLayerIndex = from.getLayer().getIndex();
        int toLayerIndex = to.getLayer().getIndex();
        if (fromLayerIndex > toLayerIndex)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "FeedForwardNetwork.ValidateLink", new Object[]{new Integer(fromLayerIndex),
                            new Integer(toLayerIndex)});
    }

    /**
     * Loads x into the input nodes by position, evaluates the hidden layers in order and then the
     * output layer, and reads the output node values. x must have exactly one entry per input
     * node.
     */
    public double[] forecast(double[] x) {
        InputNode[] inputNodes = (InputNode[]) getInputLayer().getNodes();
        int n = inputNodes.length;
        if (n != x.length) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "FeedForwardNetwork.Forecast", new Object[]{"x", new Integer(x.length),
                            new Integer(n)});
        }

        for (int i = 0; i < x.length; i++) {
            inputNodes[i].setValue(x[i]);
        }

        HiddenLayer[] hidden = getHiddenLayers();
        for (int j = 0; j < hidden.length; j++)
            hidden[j].evaluate();
        getOutputLayer().evaluate();

        OutputPerceptron[] outputNodes = (OutputPerceptron[]) outputLayer.getNodes();
        int m = outputNodes.length;
        double[] f = new double[m];
        for (int k = 0; k < m; k++) {
            f[k] = outputNodes[k].getValue();
        }
        return f;
    }

    /**
     * Returns, for each output, the derivative with respect to every weight, laid out like
     * getWeights. forecast runs first so the node values used in the products are current.
     */
    public double[][] getForecastGradient(final double[] x) {
        int n = getNumberOfOutputs();
        forecast(x);
        Link[] links = getLinks();
        int l = links.length;
        Perceptron[] p = getPerceptrons();
        OutputPerceptron[] op = (OutputPerceptron[]) getOutputLayer().getNodes();

        double[][] grad = new double[n][l + p.length];

        for (int i = 0; i < n; i++) {
            // Computes the output deltas and then zeroes every output except output i, so the
            // backward pass below carries the derivative of output i alone.
            getOutputLayer().evaluateDelta();
            for (int k = 0; k < op.length; k++) {
                if (i != k)
                    op[k].setDelta(0.0);
            }

            HiddenLayer[] hidden = getHiddenLayers();
            // Hidden deltas are evaluated from the last hidden layer back to the first, because
            // each one depends on the deltas of the layer after it.
            for (int j = hidden.length - 1; j >= 0; j--)
                hidden[j].evaluateDelta();
            // A link weight's derivative is its source node value times its target node's delta; a
            // bias derivative is the perceptron's delta.
            for (int j = 0; j < l; j++)
                grad[i][j] = links[j].getFrom().getValue() * links[j].getTo().getDelta();
            for (int j = 0; j < p.length; j++)
                grad[i][j + l] = p[j].getDelta();
        }

        return grad;
    }

    /**
     * Flattens the graph into index tables. Input node i maps to value slot i, perceptron i to
     * slot nInputs+i, and link i to weight slot i; biases sit at nLinks+i in the weight vector
     * from getWeights.
     */
    public Network compile() {
        InputNode[] inputNodes = (InputNode[]) getInputLayer().getNodes();
        int nInputs = inputNodes.length;
        Perceptron[] p = getPerceptrons();
        int nPerceptrons = p.length;

        // One map holds both nodes and links as keys. Node entries index the values array and link
        // entries index the weights array, so which array an integer belongs to depends on the key
        // type.
        Map nodeIndex = new HashMap(nInputs + nPerceptrons);
        for (int i = 0; i < inputNodes.length; i++)
            nodeIndex.put(inputNodes[i], new Integer(i)); // index to node value
        for (int i = 0; i < p.length; i++)
            nodeIndex.put(p[i], new Integer(nInputs + i));
        int nLinks = listLinks.size();
        for (int i = 0; i < nLinks; i++)
            nodeIndex.put(listLinks.get(i), new Integer(i)); // index to link weight

        // For perceptron i, iEvalWeight and iEvalValue list, per inward link, the weight slot and
        // the value slot of its source, which is all forward evaluation needs.
        int[][] iEvalWeight = new int[nPerceptrons][];
        int[][] iEvalValue = new int[nPerceptrons][];
        for (int i = 0; i < nPerceptrons; i++) {
            Link[] links = p[i].getInwardLinks();
            iEvalWeight[i] = new int[links.length];
            iEvalValue[i] = new int[links.length];
            for (int j = 0; j < links.length; j++) {
                iEvalWeight[i][j] = ((Integer) nodeIndex.get(links[j])).intValue();
                iEvalValue[i][j] = ((Integer) nodeIndex.get(links[j].getFrom())).intValue();
            }
        }

        // For the backward pass, each outward link records its weight slot and the delta slot of
        // its target. Subtracting nInputs turns a value slot into a delta slot: with 2 inputs, the
        // perceptron in value slot 4 has delta slot 2.
        int[][] iDeltaWeight = new int[nPerceptrons][];
        int[][] iDeltaValue = new int[nPerceptrons][];
        for (int i = 0; i < nPerceptrons; i++) {
            Link[] links = p[i].getOutwardLinks();
            iDeltaWeight[i] = new int[links.length];
            iDeltaValue[i] = new int[links.length];
            for (int j = 0; j < links.length; j++) {
                iDeltaWeight[i][j] = ((Integer) nodeIndex.get(links[j])).intValue();
                iDeltaValue[i][j] = ((Integer) nodeIndex.get(links[j].getTo())).intValue() - nInputs;
            }
        }

        Link[] links = getLinks();
        // For each link, the value slot of its source and the delta slot of its target, which are
        // the two factors of that link weight's gradient.
        int[] iGradValue = new int[nLinks];
        int[] iGradDelta = new int[nLinks];
        for (int i = 0; i < nLinks; i++) {
            iGradValue[i] = ((Integer) nodeIndex.get(links[i].getFrom())).intValue();
            iGradDelta[i] = ((Integer) nodeIndex.get(links[i].getTo())).intValue() - nInputs;
        }

        Activation[] activation = new Activation[nPerceptrons];
        for (int i = 0; i < nPerceptrons; i++) {
            activation[i] = p[i].getActivation();
        }

        return new CompiledNetwork(nInputs, outputLayer.getNodes().length, nLinks, iEvalWeight,
                iEvalValue, iDeltaWeight, iDeltaValue, iGradValue, iGradDelta, activation, getWeights());
    }

    /**
     * Index-based copy of a FeedForwardNetwork. values holds input values followed by perceptron
     * outputs, delta holds one entry per perceptron, and weights holds link weights followed by
     * biases. Outputs are the last nOutputValues perceptrons.
     */
    class CompiledNetwork extends Network {
        private static final long serialVersionUID = 5373021225942277206L;

        /**
         * nPerceptrons still has its default of zero here, so delta starts empty.
         */
        private CompiledNetwork() {
            delta = new double[nPerceptrons];
        }

        /**
         * Keeps the index tables and activations as given, but copies the weight vector, so
         * changing the source network's weights later does not affect this one.
         */
        private CompiledNetwork(int nInputs, int nOutputs, int nLinks, int[][] iEvalWeight, int[][] iEvalValue,
                               int[][] iDeltaWeight, int[][] iDeltaValue, int[] iGradValue, int[] iGradDelta,
                               Activation[] activation, double[] weights) {

            this.nInputValues = nInputs;
            this.nOutputValues = nOutputs;
            this.nLinks = nLinks;
            this.iEvalWeight = iEvalWeight;
            this.iEvalValue = iEvalValue;
            this.iDeltaWeight = iDeltaWeight;
            this.iDeltaValue = iDeltaValue;
            this.iGradValue = iGradValue;
            this.iGradDelta = iGradDelta;
            this.activation = activation;
            nPerceptrons = iEvalValue.length;
            values = new double[nInputs + nPerceptrons];
            this.weights = new double[weights.length];
            System.arraycopy(weights, 0, this.weights, 0, weights.length);
            delta = new double[nPerceptrons];
        }

        private int nInputValues;
        private int nOutputValues;
        private int nLinks;
        private int[][] iEvalWeight;
        private int[][] iEvalValue;
        private int[][] iDeltaWeight;
        private int[][] iDeltaValue;
        private int[] iGradValue;
        private int[] iGradDelta;
        private Activation[] activation;
        private int nPerceptrons;

        private double[] values;
        private double[] weights;
        /**
         * delta is transient scratch space, so it is rebuilt after deserialization from the
         * serialized perceptron count.
         */
        private transient double[] delta;

        private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
            in.defaultReadObject();
            delta = new double[nPerceptrons];
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#forecast(double[])
         */
        public double[] forecast(double[] x) {
            // Evaluates perceptrons in index order, which follows getPerceptrons order, so every
            // source value is filled before it is read. Each perceptron starts from its bias at
            // weights[nLinks+i] and passes the weighted sum through its activation.
            System.arraycopy(x, 0, values, 0, nInputValues);
            for (int i = 0; i < nPerceptrons; i++) {
                double h = weights[nLinks + i];
                for (int j = 0; j < iEvalValue[i].length; j++) {
                    h += weights[iEvalWeight[i][j]] * values[iEvalValue[i][j]];
                }
                values[nInputValues + i] = activation[i].g(h);
            }

            double[] f = new double[nOutputValues];
            // The outputs are the last nOutputValues entries of values. For example, 2 inputs, 3
            // hidden and 1 output make values length 6, and the result is values[5].
            System.arraycopy(values, nInputValues + nPerceptrons - nOutputValues, f, 0, nOutputValues);
            return f;
        }

        // Evaluates the rows of x in blocks of VECTOR_LENGTH; result is indexed [output][row].
        public double[][] forecast(double[][] x) {
            // For example, 300 rows are processed as blocks of 128, 128 and 44. values is indexed
            // [node][row within block], and each node is evaluated across the whole block before
            // the next node.
            final int VECTOR_LENGTH = 128;
            final int length = x.length;
            double[][] values = new double[nInputValues + nPerceptrons][VECTOR_LENGTH];
            double[] h = new double[VECTOR_LENGTH];
            double[][] f = new double[nOutputValues][x.length];

            for (int i0 = 0; i0 < length; i0 += VECTOR_LENGTH) {
                int p = Math.min(length - i0, VECTOR_LENGTH);
                // forward evaluation
                for (int j = 0; j < p; j++)
                    for (int i = 0; i < nInputValues; i++)
                        values[i][j] = x[j + i0][i];
                for (int i = 0; i < nPerceptrons; i++) {
                    double bias = weights[nLinks + i];
                    for (int j = 0; j < p; j++)
                        h[j] = bias;
                    double[] x1;
                    double w;
                    for (int n = 0; n < iEvalValue[i].length; n++) {
                        x1 = values[iEvalValue[i][n]];
                        w = weights[iEvalWeight[i][n]];
                        for (int j = 0; j < p; j++) {
                            h[j] += w * x1[j];
                        }
                    }
                    Activation f1 = activation[i];
                    double[] g = values[nInputValues + i];
                    // In this batch path, SOFTMAX and LINEAR perceptrons keep the raw weighted
                    // sum, and only other activations are applied row by row.
                    if (activation[i] == Activation.SOFTMAX || activation[i] == Activation.LINEAR) {
                        System.arraycopy(h, 0, g, 0, p);
                    } else {
                        for (int j = 0; j < p; j++) g[j] = f1.g(h[j]);
                    }
                }
                double[] x2;
                // Copies each output node's block of results into rows i0 onward of the result.
                for (int i = 0; i < nOutputValues; i++) {
                    x2 = values[i + nInputValues + nPerceptrons - nOutputValues];
                    System.arraycopy(x2, 0, f[i], i0, p);
                }
            }
            return f;
        }

        /**
         * Backward pass for output oi, using values left by the last forecast. Perceptrons are
         * walked from last to first, so each delta is known before any earlier perceptron reads
         * it.
         */
        private void evaluateDelta(int oi) {
            for (int i = nPerceptrons - 1; i >= 0; i--) {
                if (iDeltaWeight[i].length == 0) {
                    // A perceptron with no outward links is treated as an output, and j is its
                    // position among the outputs. With 4 perceptrons and 1 output, i=3 gives j=0.
                    // A j outside the outputs never equals oi, so it gets a zero delta.
                    int j = i - (nPerceptrons - nOutputValues);
                    delta[i] = (j == oi ? 1.0 : 0.0);
                } else {
                    delta[i] = 0;
                    for (int j = 0; j < iDeltaWeight[i].length; j++) {
                        delta[i] += weights[iDeltaWeight[i][j]] * delta[iDeltaValue[i][j]];
                    }
                }
                // The weighted sum is recomputed because the derivative needs it alongside the
                // stored activated value. LINEAR and SOFTMAX deltas skip the derivative factor.
                double h = weights[nLinks + i];
                for (int j = 0; j < iEvalValue[i].length; j++)
                    h += weights[iEvalWeight[i][j]] * values[iEvalValue[i][j]];

                if (activation[i] != Activation.LINEAR && activation[i] != Activation.SOFTMAX) {
                    delta[i] *= activation[i].derivative(h, values[nInputValues + i]);
                }
            }
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getForecastGradient(double[])
         */
        public double[][] getForecastGradient(final double[] x) {
            // Runs a forward pass, then one backward pass per output. Each row of the result holds
            // link gradients (source value times target delta), followed by the perceptron deltas
            // as bias gradients.
            forecast(x);
            double[][] grad = new double[nOutputValues][nLinks + nPerceptrons];
            for (int i = 0; i < nOutputValues; i++) {
                evaluateDelta(i);
                for (int j = 0; j < iGradValue.length; j++) {
                    grad[i][j] = values[iGradValue[j]] * delta[iGradDelta[j]];
                }
                System.arraycopy(delta, 0, grad[i], nLinks, nPerceptrons);
            }
            return grad;
        }

        /**
         * Batch gradient for rows i0 to i0+length-1 of x. The result is indexed
         * [row][output][weight], in the same weight layout. When f is non-null, it also receives
         * the forecasts, indexed [output][row from 0].
         */
        public double[][][] getForecastGradient(double[][] x, double[][] f, int i0, int length) {
            double[][] values = new double[nInputValues + nPerceptrons][length];

            final int VECTOR_LENGTH = length;

            // The pre-activation sums of every perceptron and row are kept in h, so the backward
            // pass can feed them to the derivative without recomputing them.
            double[][] h = new double[nPerceptrons][VECTOR_LENGTH];
            double[][][] grad = new double[length][nOutputValues][nLinks + nPerceptrons];

            int[][] iDeltaWeight = this.iDeltaWeight;
            int[][] iDeltaValue = this.iDeltaValue;
            // forward evaluation
            for (int j = 0; j < length; j++)
                for (int i = 0; i < nInputValues; i++)
                    values[i][j] = x[j + i0][i];
            for (int i = 0; i < nPerceptrons; i++) {
                double bias = weights[nLinks + i];
                double[] h1 = h[i];
                for (int j = 0; j < length; j++)
                    h1[j] = bias;
                double[] x1;
                double w;
                for (int n = 0; n < iEvalValue[i].length; n++) {
                    x1 = values[iEvalValue[i][n]];
                    w = weights[iEvalWeight[i][n]];
                    for (int j = 0; j < length; j++) {
                        h1[j] += w * x1[j];
                    }
                }
                Activation f1 = activation[i];
                double[] g = values[nInputValues + i];
                if (activation[i] == Activation.SOFTMAX || activation[i] == Activation.LINEAR) {
                    System.arraycopy(h1, 0, g, 0, length);
                } else {
                    for (int j = 0; j < length; j++) g[j] = f1.g(h1[j]);
                }
            }
            // Outputs are the last nOutputValues value rows; they are copied only when the caller
            // supplied f.
            if (f != null) {
                double[] x2;
                for (int i = 0; i < nOutputValues; i++) {
                    x2 = values[i + nInputValues + nPerceptrons - nOutputValues];
                    System.arraycopy(x2, 0, f[i], 0, length);
                }
            }
            // computing gradient
            for (int jl = 0; jl < length; jl++) {
                // The shared delta array is fully rewritten for each row and output before it is
                // read, following the same rules as evaluateDelta, but reading the stored h for
                // that row.
                for (int outputNodeIndex = 0; outputNodeIndex < nOutputValues; outputNodeIndex++) {
                    int oi = outputNodeIndex;
                    int j0 = nPerceptrons - 1;
                    for (int i = j0; i >= 0; i--) {
                        if (iDeltaWeight[i].length == 0) {
                            int j = i - (nPerceptrons - nOutputValues);
                            delta[i] = (j == oi ? 1.0 : 0.0);
                        } else {
                            delta[i] = 0;
                            for (int j = 0; j < iDeltaWeight[i].length; j++) {
                                delta[i] += weights[iDeltaWeight[i][j]] * delta[iDeltaValue[i][j]];
                            }
                        }
                        if (activation[i] != Activation.LINEAR && activation[i] != Activation.SOFTMAX){
                            delta[i] *= activation[i].derivative(h[i][jl], values[nInputValues + i][jl]);
                        }                        
                    }
                    double[] grad1 = grad[jl][outputNodeIndex];
                    for (int i = 0; i < iGradValue.length; i++) {
                        grad1[i] = values[iGradValue[i]][jl] * delta[iGradDelta[i]];
                    }
                    System.arraycopy(delta, 0, grad1, nLinks, nPerceptrons);
                }
            }

            return grad;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getNumberOfInputs()
         */
        public int getNumberOfInputs() {

            return nInputValues;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getNumberOfOutputs()
         */
        public int getNumberOfOutputs() {

            return nOutputValues;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getNumberOfLinks()
         */
        public int getNumberOfLinks() {

            return nLinks;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getNumberOfWeights()
         */
        public int getNumberOfWeights() {

            return weights.length;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getWeights()
         */
        public double[] getWeights() {
            double[] _weights = new double[weights.length];
            System.arraycopy(weights, 0, _weights, 0, weights.length);
            return _weights;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#setWeights(double[])
         */
        public void setWeights(double[] weight) {
            // Copies into the existing array in place. A shorter input leaves the remaining
            // weights unchanged, and a longer one makes arraycopy throw IndexOutOfBoundsException.
            System.arraycopy(weight, 0, weights, 0, weight.length);
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#createHiddenLayer()
         */
        public HiddenLayer createHiddenLayer() {
            // The compiled form keeps only index tables and no layer, node or link objects, so
            // these structural methods report MethodNotAllowed through Messages instead of
            // returning anything.
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "MethodNotAllowed", null);

            return null;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getInputLayer()
         */
        public InputLayer getInputLayer() {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "MethodNotAllowed", null);
            return null;

        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getOutputLayer()
         */
        public OutputLayer getOutputLayer() {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "MethodNotAllowed", null);
            return null;

        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getPerceptrons()
         */
        public Perceptron[] getPerceptrons() {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "MethodNotAllowed", null);
            return null;
        }

        /* (non-Javadoc)
         * @see com.telvovio.datamining.neural.Network#getLinks()
         */
        public Link[] getLinks() {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "MethodNotAllowed", null);
            return null;
        }


    }

}
