/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.extras.am.id;

/** Node IDs are non-negative ints, so they are at most 31 bits wide. */
public class ID {
    public static final int BITS = 31;
}
