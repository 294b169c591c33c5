package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * A weighted connection from one node to another. A new link registers itself as an outward
 * link of its from node and an inward link of its to node.
 */
public class Link implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Node from;
    private final Node to;
    private double weight;

    /**
     * Creates a link of weight 0 from one node to another.
     *
     * @param from the node the link starts at
     * @param to the node the link ends at
     */
    public Link(Node from, Node to) {
        this.from = from;
        this.to = to;
        from.addOutwardLink(this);
        to.addInwardLink(this);
    }

    /** The node the link starts at. */
    public Node getFrom() {
        return from;
    }

    /** The node the link ends at. */
    public Node getTo() {
        return to;
    }

    /** The weight of the link. */
    public double getWeight() {
        return weight;
    }

    /** Sets the weight of the link. */
    public void setWeight(double weight) {
        this.weight = weight;
    }
}
