/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

/** A protocol that exposes a node's neighbours. */
public interface Linkable {
    int degree();

    Node getNeighbor(int i);

    boolean addNeighbor(Node neighbour);

    boolean contains(Node neighbor);

    void pack();

    void onKill();
}
