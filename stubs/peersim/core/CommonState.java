/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

import java.util.Random;

/** The run's shared random generator, its current cycle and the node being run. */
public class CommonState {
    public static Random r = new Random();
    private static long time;
    private static Node node;

    public static long getTime() {
        return time;
    }

    public static void setTime(long t) {
        time = t;
    }

    public static Node getNode() {
        return node;
    }

    public static void setNode(Node n) {
        node = n;
    }
}
