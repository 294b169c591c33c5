/*
 * Holds one node's layer, its inward and outward links, and two scratch numbers: the value set
 * during forward evaluation and the delta set during backward evaluation. The base evaluate and
 * evaluateDelta do nothing, so a node that does not override them keeps whatever value is given
 * through setValue. Links live in lists that callers add to and remove from.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Node implements Serializable {
    private static final long serialVersionUID = -6968135958049633172L;
    private static final int check = Messages.check(0);

    private Layer layer;
    private List listInwardLinks;
    private List listOutwardLinks;
    /**
     * Both fields are transient, so after deserialization they are 0.0; delta is not the 1.0 the
     * constructor gives.
     */
    private transient double value;
    private transient double delta;

    public Node(Layer layer) {
        this.layer = layer;
        listInwardLinks = new ArrayList(15);
        listOutwardLinks = new ArrayList(15);
        setDelta(1.0);
    }

    public Layer getLayer() {
        return layer;
    }

    public void addInwardLink(Link inwardLink) {
        listInwardLinks.add(inwardLink);
    }

    public void addOutwardLink(Link outwardLink) {
        listOutwardLinks.add(outwardLink);
    }

    /**
     * Returns a new array each call, so changing it does not change the node's link list.
     */
    public Link[] getInwardLinks() {
        Link[] links = new Link[listInwardLinks.size()];
        return (Link[])(listInwardLinks.toArray(links));
    }

    public Link[] getOutwardLinks() {
        Link[] links = new Link[listOutwardLinks.size()];
        return (Link[])(listOutwardLinks.toArray(links));
    }

    /**
     * Removes only the first link equal to the argument; an absent link leaves the list unchanged.
     */
    public void removeInwardLink(Link inwardLink) {
        listInwardLinks.remove(inwardLink);
    }

    public void removeOutwardLink(Link outwardLink) {
        listOutwardLinks.remove(outwardLink);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }

    public void evaluate() {
        // do nothing
    }

    public void evaluateDelta() {
        // do nothing
    }
}
