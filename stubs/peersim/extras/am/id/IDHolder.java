/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.extras.am.id;

/** A protocol that holds its node's ID. */
public interface IDHolder {
    long getID();
}
