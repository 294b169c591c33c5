package com.telvovio.datamining.neural;

import com.telvovio.Messages;

/**
 * A distinguished layer in an artificial neural network.
 */
public class InputLayer extends Layer {

	private static final long serialVersionUID = 3343867397299568611L;
	private static final int check = Messages.check(0);

	public InputLayer(FeedForwardNetwork ann) {
		super(ann);
		// The input layer always has index 0.
		setIndex(0);
	}


	/**
	 * Create an input node for this layer.
	 * 
	 * @return the newly created node
	 */
	public InputNode createInput() {
		InputNode n = new InputNode(this);
		super.addNode(n);
		return n;
	}


	/**
	 * Create {@code n} input nodes for this layer.
	 * 
	 * @return the newly created nodes
	 */
	public InputNode[] createInputs(int n) {
		if (n <= 0) {
			Messages.throwIllegalArgumentException(
					"com.telvovio.datamining.neural", "NotPositive",
					new Object[] { "n", new Integer(n) });
		}
		InputNode nd[] = new InputNode[n];
		for (int i = 0; i < n; i++) {
			nd[i] = createInput();
		}
		return nd;
	}


	@Override
	public Node[] getNodes() {
		// Copies into an InputNode array so the elements can be used as InputNode. This assumes
		// every node in the layer is an InputNode, as createInput guarantees.
		Node nd[] = super.getNodes();
		InputNode idNd[] = new InputNode[nd.length];
		System.arraycopy(nd, 0, idNd, 0, idNd.length);
		return idNd;
	}
}
