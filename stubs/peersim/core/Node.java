/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

/** A node holding one instance of each protocol, indexed by protocol id. Nodes never fail here. */
public class Node {
    private final Protocol[] protocols;

    public Node(Protocol[] protocols) {
        this.protocols = protocols;
    }

    public Protocol getProtocol(int pid) {
        return protocols[pid];
    }

    public boolean isUp() {
        return true;
    }
}
