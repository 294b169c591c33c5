package com.telvovio.datamining.neural;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * The Layer class represents a layer in a Neural Network.
 * </p>
 * 
 * <p>
 * A Layer has an arbitrary number of nodes (neurons) on it.
 * </p>
 * 
 */
public abstract class Layer implements Serializable {

	/**
	 * Object Serialization Constant
	 */
	private static final long serialVersionUID = -2961116520984745380L;

	/**
	 * List of Nodes in this Layer
	 */
	private List nodes;

	/**
	 * Network under which Layer lies
	 */
	private FeedForwardNetwork network;

	/**
	 * Index of this Layer
	 */
	private int index;

	/**
	 * Layer constructor
	 * 
	 * @param network
	 *            Network under which Layer lies
	 */
	public Layer(FeedForwardNetwork network) {

		this.network = network;
		nodes = new ArrayList();

	}

	/**
	 * Returns the network that this Layer is in.
	 * 
	 * @return Network that this Layer is in
	 */
	public FeedForwardNetwork getNetwork() {

		return network;
	}

	/**
	 * Returns the index of the Layer.
	 * 
	 * @return Index of Layer
	 */
	public int getIndex() {

		return index;
	}

	/**
	 * Sets the Index of this Layer.
	 * 
	 * @param index
	 *            Index of Layer.
	 */
	public void setIndex(int index) {

		this.index = index;
	}

	/**
	 * Adds a new Node to the Layer.
	 * 
	 * @param node
	 *            Node to be added to Layer
	 */
	public void addNode(Node node) {

		// Null and duplicate nodes are accepted. A null node makes evaluate throw.
		nodes.add(node);
	}

	/**
	 * Accesses all the Nodes at this Layer.
	 * 
	 * @return Node 1-d array of all Nodes at Layer.
	 */
	public Node[] getNodes() {

		Node[] nodes = new Node[this.nodes.size()];
		// The array is sized exactly, so each call fills a fresh array. Changing it leaves the
		// layer's list unchanged.
		return (Node[]) this.nodes.toArray(nodes);
	}

	/**
	 * Tells every <I>Node</I> on Layer to evaluate.
	 */
	public void evaluate() {

		// Iterates the live list in insertion order, so adding a node to this layer from inside a
		// node's evaluate fails fast.
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			Node node = (Node) iter.next();
			node.evaluate();
		}
	}

	/**
	 * Tells every <I>Node</I> on Layer to evaluate error delta from expected.
	 */
	public void evaluateDelta() {

		int size = nodes.size();
		// Works on a snapshot array, so nodes added to this layer during delta evaluation are not
		// visited and the list can change without a ConcurrentModificationException.
		Node[] nodes = (Node[]) this.nodes.toArray(new Node[size]);

		for (int i = 0; i < nodes.length; i++) {

			nodes[i].evaluateDelta();
		}
	}
}
