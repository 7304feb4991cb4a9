/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

/** A per-node protocol: its prototype is cloned into every node. */
public interface Protocol extends Cloneable {
    Object clone();
}
