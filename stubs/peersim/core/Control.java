/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

/** Run once a cycle after the protocols; answering true ends the run. */
public interface Control {
    boolean execute();
}
