/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.core;

/** The nodes of the current run, by index. */
public class Network {
    private static Node[] nodes = new Node[0];

    public static void set(Node[] all) {
        nodes = all;
    }

    public static int size() {
        return nodes.length;
    }

    public static Node get(int i) {
        return nodes[i];
    }
}
