/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.cdsim;

import peersim.core.Node;
import peersim.core.Protocol;

/** A protocol run once a cycle on each node. */
public interface CDProtocol extends Protocol {
    void nextCycle(Node node, int protocolID);
}
