/*
 * The ring of all nodes sorted by node ID. Each node's instance holds its ID and answers its leaf
 * set: the nearest nodes on either side in ID order, wrapping around past the ends.
 */
package slicing;

import peersim.config.Configuration;
import peersim.core.Network;
import peersim.core.Node;
import peersim.core.Protocol;
import peersim.extras.am.id.IDHolder;

public class SortedRing implements Protocol, IDHolder
{
    /**
     * @brief Number of leaves on each side
     * @config
     */
    public static final String PAR_LEAFS = "leafs";

    /**
     * Shared by the prototype and its clones: the ring's protocol id, the leaf degree, the next ID
     * to give, and the nodes indexed by ID, made at the first leaf lookup.
     */
    private static final class Ring {
        final int pid;
        final int leafs;
        int nextID = 0;
        Node[] byID;

        Ring(int pid, int leafs) {
            this.pid = pid;
            this.leafs = leafs;
        }
    }

    private final Ring ring;
    /** IDs are 0..N-1, given in the order the nodes are made. */
    private final long id;

    public SortedRing(String prefix) {
        ring = new Ring(Configuration.lookupPid(prefix.substring(prefix.lastIndexOf('.') + 1)),
                        Configuration.getInt(prefix + "." + PAR_LEAFS));
        id = -1;
    }

    private SortedRing(Ring ring) {
        this.ring = ring;
        id = ring.nextID++;
    }

    public Object clone() {
        return new SortedRing(ring);
    }

    public long getID() {
        return id;
    }

    public int leafDegree() {
        return ring.leafs;
    }

    /**
     * With side 1 the (index+1)-th successor, with side -1 the (index+1)-th predecessor of this
     * node in ID order, wrapping around past the ends.
     */
    public Node getLeaf(int side, int index) {
        if (ring.byID == null) {
            ring.byID = new Node[Network.size()];
            for (int i = 0; i < Network.size(); i++) {
                SortedRing r = (SortedRing) Network.get(i).getProtocol(ring.pid);
                ring.byID[(int) r.id] = Network.get(i);
            }
        }
        return ring.byID[Math.floorMod(id + side * (index + 1L), ring.byID.length)];
    }
}
