/*
 * Computes a rank for each node on a sorted ring in a cycle-driven simulation. The rank starts at
 * the count of lower-ID predecessor leaves and grows by the hop distance each time it is
 * forwarded. Each node keeps two RankData buffers. nextCycle reads curr, its own and its peers',
 * and writes updates into next, again its own and its peers'; the one exception is an initial
 * rank, which is also written to curr. updateRank later copies next into curr. A cycle first
 * refreshes the leaves and the leaf-derived fingers, then exchanges finger views to learn farther
 * fingers. Once a node has a rank, it then pushes rank plus distance to its fingers and leaves,
 * and each receiver keeps the maximum.
 */
package rank;

import peersim.cdsim.CDProtocol;
import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Network;
import peersim.core.Node;
import peersim.extras.am.id.ID;
import peersim.extras.am.id.IDHolder;

import slicing.SortedRing;

/**
 * @brief Implementation of the ranking algorithm
 */
public class RankingProtocol implements CDProtocol, Ranking
{
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

	private static final boolean DEBUG = true;
	
    /**
     * @brief The sorted ring protocol providing the leaf set
     * @config
     */
    public static final String PAR_PROT = "protocol";

    /**
     * @brief Protocol holding the ID of each node. Defaults to the
     * sorted ring protocol.
     * @config
     */
    public static final String PAR_HOLDER = "holder";

    /**
     * @brief Probability of losing a message
     * @config
     */
    public static final String PAR_LOSS = "loss";

    /**
     * @brief Maximum number of lower leaves for a node to take an initial rank
     * @config
     */
    public static final String PAR_START = "start";
    
    /**
     * Default probability of forwarding a rank message
     * @config
     */
    public static final String PAR_RATIO = "msg%";
    
    /**
     * Probability of forwarding a rank message to a finger
     * @config
     */
    public static final String PAR_FRATIO = "msg%.fingers";
    
    /**
     * Probability of forwarding a rank message to a leaf
     * @config
     */
    public static final String PAR_LRATIO = "msg%.leafs";
    
    /**
     * Probability of sending the view to a finger whose entry has not
     * changed
     * @config
     */
    public static final String PAR_PERC = "perc";
    
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    private ProtocolData protocolData;

    //--------------------------------------------------------------------------

    /**
     * It links all parameters to create a simple data structure for grouping
     * these parameters. All fields are assumed to be final. This object can be
     * used only to create initial instances of this class just after creating
     * simulation objects.
     */
    final class ProtocolData {
        /** ID of the sorted ring protocol providing the leaf set */
        final int rid;
        /** ID of the protocol which holds the ID of each node */
        final int hid;
        /** Probability of dropping a message */
        final float loss;
        /** Maximum number of lower leaves for taking an initial rank */
        final int start;
	final long starttime;
	/**
	 * ratio comes from msg% and defaults to 1. It also serves as the default for fratio, the
	 * finger forwarding probability, and for lratio, the leaf forwarding probability.
	 */
	final float ratio;
	final float fratio;
	final float lratio;
        /** Probability of sending the view to an unchanged finger */ 
	final float perc;

        /**
         * @brief Initialize all parameters.
         * @param prefix Configuration string prefix
         */
        ProtocolData(String prefix) {
            // obtain protocol ID used for leaf set creation
            rid = Configuration.getPid(prefix + "." + PAR_PROT);
            // obtain the ID of the protocol holding the node IDs
            hid = Configuration.getPid(prefix + "." + PAR_HOLDER, rid);
	    // With the default of 1, every finger gets the view each cycle. With 0, only fingers whose
	    // own slot bit is flagged new get it.
	    perc = (float )Configuration.getDouble(prefix + "." + PAR_PERC, 1);
            // obtain parameter about number of drops
            loss = (float )Configuration.getDouble(prefix + "." + PAR_LOSS, 0);
            // The default is Integer.MAX_VALUE, so any predecessor count qualifies for an initial
            // rank.
            start = Configuration.getInt(prefix + "." + PAR_START, 
                                                   Integer.MAX_VALUE);
	    starttime = Configuration.getLong(prefix + ".starttime", 0);
	    ratio = (float )Configuration.getDouble(prefix + "." + PAR_RATIO, 1);
	    fratio = (float )Configuration.getDouble(prefix + "." + PAR_FRATIO, ratio);
	    lratio = (float )Configuration.getDouble(prefix + "." + PAR_LRATIO, ratio);
	}
    }

    //--------------------------------------------------------------------------

    /**
     * State of one round: fingers with their distances, the rank and the
     * masks of entries still to be sent.
     */
    final class RankData {
	/**
	 * Slot i holds the finger found at a distance in [2^i, 2^(i+1)) ahead (n) or behind (p), with
	 * its exact hop distance in the matching distances array.
	 */
	Node[] nfingers = new Node[ID.BITS];
	Node[] pfingers = new Node[ID.BITS];
	int[] ndistances = new int[ID.BITS];
	int[] pdistances = new int[ID.BITS];
	/**
	 * One past the highest slot ever filled; sendViews loops stop there.
	 */
	int psize = 0;
	int nsize = 0;
	/**
	 * -1 means no rank yet; sendMessages does not run until the rank is at least 0.
	 */
	int rank = -1;
	/**
	 * fmask bit i is cleared when finger i is tried. lmask bit i marks leaf i as still due the
	 * current rank, and sendMessages checks only lmask.
	 */
	int fmask = ~0;
	int lmask = 0;
	
	/**
	 * Bits of slots filled or changed since the last commit into curr. They choose which entries
	 * sendViews forwards and which fingers surely get the view.
	 */
	int newprev = 0;
	int newnext = 0;
	
	/**
	 * Copies every field of src into this, then clears src's new-slot bits. Next therefore keeps
	 * its fingers, distances and rank but only accumulates changes made after this commit.
	 */
	private void copy(RankData src) {
	    for (int i = 0; i < ID.BITS; i++) {
		pfingers[i] = src.pfingers[i];
		nfingers[i] = src.nfingers[i];
		pdistances[i] = src.pdistances[i];
		ndistances[i] = src.ndistances[i];
	    }
	    psize = src.psize;
	    nsize = src.nsize;
	    rank = src.rank;
	    fmask = src.fmask;
	    lmask = src.lmask;
	    newprev = src.newprev;
	    newnext = src.newnext;
	    src.newprev = 0;
	    src.newnext = 0;
	}
	/**
	 * Fills slot i from the ring leaf at index 2^i-1 on each side, the 2^i-th predecessor and
	 * successor, for each i with 2^i within the leaf degree. For example, degree 4 fills slots 0,
	 * 1 and 2 at distances 1, 2 and 4. Leaves that wrap around the ID order are skipped. Each
	 * filled slot is flagged new on every call, so these fingers are re-announced every cycle.
	 */
	private void extractFingers(Node node) {
	    SortedRing ring = 
		(SortedRing )node.getProtocol(protocolData.rid);
	    long lid = getID(node);
		
	    int degree = ring.leafDegree();
	    for (int i = 0; i < ID.BITS && (1 << i) <= degree; i++) {
		Node rnode = ring.getLeaf(-1, (1 << i) - 1);
		if (getID(rnode) < lid) {
		    pfingers[i] = rnode;
		    pdistances[i] = 1 << i;
		    newprev |= 1 << i;
		    psize = Math.max(psize, i + 1);
		    long rid = getID(pfingers[i]);
		    // Prints a line when the predecessor's ID differs from this ID minus 2^i modulo the
		    // network size.
		    if (((lid - (1 << i)) + Network.size()) % Network.size() != 
			rid) {
			System.out.println(lid + " prev[" + (1 << i) + "] = " + rid + " should be " + (lid - (1 << i)));
		    }
		}
	    }
	    for (int i = 0; i < ID.BITS && 1 << i <= degree; i++) {
		Node rnode = ring.getLeaf(1, (1 << i) - 1);
		if (getID(rnode) > lid) {
		    nfingers[i] = rnode;
		    ndistances[i] = 1 << i;
		    newnext |= 1 << i;
		    nsize = Math.max(nsize, i + 1);
		    long rid = getID(nfingers[i]);
		    if (((lid + (1 << i)) + Network.size()) % Network.size() != rid) {
			System.out.println(lid + " next[" + (1 << i) + "] = "  + rid + " should be " + (lid + (1 << i)));
		    }
		}
	    }
	}
    }
    /**
     * curr is the committed state that senders read this cycle, and next collects updates until
     * updateRank copies it into curr.
     */
    RankData curr, next;
    /** Leaves following this node in the ring */
    private Node[] leafs;

    /**
     * Sum of the IDs of higher-ID successor leaves seen in the last obtainLeafs call. stable
     * counts consecutive calls in which this sum stayed the same.
     */
    private long signature;
    private int stable;
	    
    //--------------------------------------------------------------------------
    
    /**
     * It links simulation properties to temporary local fields.
     */
    public RankingProtocol(String prefix) {
        // assign all parameters to a local object
        protocolData = new ProtocolData(prefix);
        signature = -1;
	stable = 0;
	curr = new RankData();
	next = new RankData();
    }

    //--------------------------------------------------------------------------

    /**
     * Used only by the clone operation.
     * @param c
     */
    private RankingProtocol(RankingProtocol c) {
        // keep the reference constant (all local clones have the same)
        protocolData = c.protocolData;
        // Clones share protocolData but get fresh buffers, so no RankData is shared between nodes.
        signature = -1;
	stable = 0;
	curr = new RankData();
	next = new RankData();
    }

    //--------------------------------------------------------------------------

    public Object clone() {
        return new RankingProtocol(this);
    }

    //--------------------------------------------------------------------------

    /**
     * @brief Execute ranking algorithm once.
     * @param node The node whose state has to be updated.
     * @param pid The implementation instance of this protocol.
     */
    public void nextCycle(Node node, int pid) {
	// obtainLeafs may write an initial rank into curr, which lets sendMessages run in this same
	// cycle. Both sendViews and sendMessages read curr.
	obtainLeafs(node, pid);
	sendViews(node, pid);
	if (curr.rank >= 0)
	    sendMessages(node, pid);
    }

    private void sendViews(Node node, int pid) {
	// Nothing is sent unless some slot changed since the last commit. The same mask tells
	// receivers which sender entries to merge.
	int sendmask = curr.newprev | curr.newnext;
	if (sendmask == 0)
	    return;
	int msgs = 0;
	for (int i = 0; i < curr.nsize; i++) {
	    Node finger = curr.nfingers[i];
	    if (finger != null) {
		// A finger gets the view if its own slot index is flagged new on either side; otherwise it
		// gets it with probability perc.
		boolean send = isSet(curr.newnext, i) || isSet(curr.newprev, i) || test(protocolData.perc);
		if (send) {
		    msgs++;
		    // A message that is lost or addressed to a down node is still counted in msgs.
		    if (finger.isUp() && !test(protocolData.loss)) {
			RankingProtocol peer = 
			    (RankingProtocol )(finger.getProtocol(pid));
			// Next finger i is ndistances[i] ahead, so it takes this node's predecessors as its
			// own, each that much farther away.
			peer.deliverPrevView(finger, this, curr.ndistances[i], sendmask);
		    }
		}
	    }
	}
	for (int i = 0; i < curr.psize; i++) {
	    Node finger = curr.pfingers[i];
	    if (finger != null) {
		boolean send = isSet(curr.newnext, i) || isSet(curr.newprev, i) || test(protocolData.perc);
		if (send) {
		    msgs++;
		    if (finger.isUp() && !test(protocolData.loss)) {
			RankingProtocol peer = 
			    (RankingProtocol )(finger.getProtocol(pid));
			// Prev finger i is pdistances[i] behind, so it takes this node's successors as its
			// own, each that much farther away.
			peer.deliverNextView(finger, this, curr.pdistances[i], sendmask);
		    }
		}
	    }
	}

	// Totals go to static counters on RankingObserver.
	RankingObserver.totvmsg += msgs;
	RankingObserver.vmsg.add(msgs);
	
    }

    /**
     * Merges the sender's predecessor fingers selected by mask into next.pfingers. Each candidate
     * lies at dist, its distance from the sender plus the sender's distance behind this node, and
     * goes to slot floor(log2 dist). For example, pdistance 2 plus distance 4 gives dist 6, log 3,
     * slot 2.
     */
    private void deliverPrevView(Node node, RankingProtocol sender, int distance, int mask) {
	int ids = 0;
	for (int i = 0; i < sender.curr.psize; i++) 
	    if (sender.curr.pfingers[i] != null)
		if ((mask & (1 << i)) != 0) {
		    ids++;
		    int dist = sender.curr.pdistances[i] + distance;
		    // See log: subtracting one turns the bit length into floor(log2 dist).
		    int l = log(dist) - 1;
		    if (l >= next.pfingers.length)
			System.out.println(next.pfingers.length + " " + dist);
		    long newv;
		    long oldv = 0;
		    newv = getID(sender.curr.pfingers[i]);
		    if (next.pfingers[l] != null)
			oldv = getID(next.pfingers[l]);
		    long v = getID(node);
		    long last = getID(CommonState.getNode());
		    System.out.print(last+ " PREV value " + v + " oldv " + oldv + " newv " + newv + " l " + l + " precision " + (v - newv) + " dist " + dist + (dist > (v - newv) ? "!!!!":"") + " olddist " + next.pdistances[l] + " time " + CommonState.getTime());
		    // A candidate wins if the slot is empty, if its ID is larger and so closer below this
		    // node, or if its ID is equal and its path shorter.
		    if (next.pfingers[l] == null ||
			newv > oldv || (newv == oldv && 
					  dist < next.pdistances[l])) {
			
			next.pfingers[l] = sender.curr.pfingers[i];
			next.pdistances[l] = dist;
			// Flagging the slot new makes the next commit forward it in the following view round.
			next.newprev |= 1 << l;
			if (l + 1 > next.psize)
			    next.psize = l + 1;
			System.out.println(" " + next.newprev + " accepted");
		    } else
			System.out.println(" not a.");
		}
	
	RankingObserver.imsg.add(ids);
	RankingObserver.totids += ids;
    }

    /**
     * Mirror of deliverPrevView for successors: here a smaller ID wins, being closer above this
     * node.
     */
    private void deliverNextView(Node node, RankingProtocol sender, int distance, int mask) {
	int ids = 0;
	for (int i = 0; i < sender.curr.nsize; i++) 
	    if (sender.curr.nfingers[i] != null)
		if ((mask & (1 << i)) != 0) {
		    ids++;
		    int dist = sender.curr.ndistances[i] + distance;
		    int l = log(dist) - 1;
		    long newv;
		    long oldv = 0;
		    newv = getID(sender.curr.nfingers[i]);
		    if (next.nfingers[l] != null)
			oldv = getID(next.nfingers[l]);
		    long v = getID(node);
		    long last = getID(CommonState.getNode());
		    System.out.print(last + " NEXT value " + v + " oldv " + oldv + " newv " + newv + " l " + l + " precision " + (newv - v ) + " dist " + dist + (dist > (newv - v) ? "!!!!":"") + " olddist " + next.ndistances[l] + " time " + CommonState.getTime());
		    if (next.nfingers[l] == null ||
			(newv < oldv || 
			 (newv == oldv && 
			  dist < next.ndistances[l]))) {
			boolean update = next.nfingers[l] == null;
			next.nfingers[l] = sender.curr.nfingers[i];
			next.ndistances[l] = dist;
			// fmask gains a bit only for a slot that was empty, and only while fmask is
			// non-negative. The constructor's ~0 is negative, so that starting value gains no bits
			// here.
			if (next.fmask >= 0 && update)
			    next.fmask |= (1 << l);
			int tmp = next.newnext;
			next.newnext |= 1 << l;
			if (l + 1 > next.nsize)
			    next.nsize = l + 1;
			System.out.println(" " + next.newnext + " " + tmp + " accepted");
		    } else
			System.out.println(" not a.");
		}
	RankingObserver.imsg.add(ids);
	RankingObserver.totids += ids;
    }

    //--------------------------------------------------------------------------

    private void sendMessages(Node node, int pid) {
	int msgs = 0;
	// Each non-null next finger may get the rank with probability fratio, whatever its fmask bit.
	// Its bit in next.fmask is cleared when it is tried.
	for (int i = 0; i < ID.BITS; i++) {
	    Node finger = curr.nfingers[i];
	    if (finger != null) {
		if (test(protocolData.fratio)) {
		    if (finger.isUp() && !test(protocolData.loss)) {
			deliverMessage(finger, curr.ndistances[i], pid);
		    }
		    next.fmask &= ~(1 << i);
		    msgs++;
		}
	    }
	}

	// Relies on obtainLeafs having allocated leafs. Leaf i gets the rank, at distance i+1, only
	// while its bit in curr.lmask is set. Clearing the bit in next stops resends until a rank
	// change makes updateRank re-arm the mask.
	for (int i = 0; i < leafs.length; i++) {
	    if (isSet(curr.lmask, i)) {
		Node leaf = leafs[i];
		if (leaf != null) {
		    if (test(protocolData.lratio)) {
			if (leaf.isUp() && !test(protocolData.loss)) {
			    deliverMessage(leaf, (i + 1), pid);
			}
			next.lmask &= ~(1 << i);
			msgs++;
		    }
		}
	    }
	}
	
	if (msgs > 0) {
	    RankingObserver.totrmsg += msgs;
	    RankingObserver.rmsg.add(msgs);
	}
    }
    
    /**
     * Raises the receiver's next.rank to this node's curr.rank plus dist, if that is larger, so a
     * rank never decreases and concurrent messages keep the maximum. For example, rank 3 sent to a
     * finger 4 away proposes 7.
     */
    private void deliverMessage(Node n, int dist, int pid) {
        RankingProtocol peer = (RankingProtocol )n.getProtocol(pid);
	long rid = getID(n);
	long lid = getID(CommonState.getNode());
	System.out.println("New rank[" + rid + "] = " + 
			   (curr.rank + dist) + ", sent by " + lid + " dist " + dist);
	if (peer.next.rank < (curr.rank + dist))
	    peer.next.rank = (curr.rank + dist);
    }

    /**
     * Returns the bit length of n: 0 for n at or below 0, 1 for 1, 2 for 2 and 3, and 3 for 4 to
     * 7.
     */
    private static int log(long n) {
	int pos = 0;
	while (n > 0) {
	    pos++;
	    n >>= 1;
	}
	return pos;
    }
    /**
     * Probabilities of exactly 1 and 0 skip the random draw, so they take no values from the
     * shared generator.
     */
    private boolean test(float t) {
	if (t == 1.0f)
	    return true;
	if (t == 0.0f)
	    return false;
	if (CommonState.r.nextFloat() < t)
	    return true;
	return false;
    }
    
    private boolean isSet(int val, int index) {
	if (((val & (1 << index)) != 0))
	    return true;
	return false;
    }
	
    public int getRank() {
	return curr.rank;
    }
    
    /**
     * leafs is sized once, from the leaf degree at the first call. Slot i takes the (i+1)-th
     * successor only when its ID is above this node's; otherwise the previous entry stays.
     */
    public void obtainLeafs(Node node, int pid) {
        SortedRing ring = (SortedRing)(node.getProtocol(protocolData.rid));
        // If necessary then allocate read-only data rather than create it
        if (leafs == null) {
            leafs = new Node[ring.leafDegree()];
        }
	
	long lid = getID(node);
	System.out.println("--> " + lid);
        // collect some info
	long newsig = 0;
        for (int i = 0; i < leafs.length; i++) {
	    Node rnode = ring.getLeaf(1, i);
	    long rid = getID(rnode);
	    if (lid < rid) {
		leafs[i] = rnode;
		newsig += rid;
	    }
	}
	// A changed sum resets stable; an unchanged sum extends it.
	if (newsig != signature) {
	    signature = newsig;
	    stable = 0;
	} else
	    stable++;
	next.extractFingers(node);
	int count = 0;
	// count is the number of predecessor leaves with lower IDs. A node near the low end of the ID
	// order has fewer than the leaf degree: with 4 leaves and only 2 lower predecessors, count is
	// 2.
	for (int i = 0; i < leafs.length; i++) {
	    long rid = getID(ring.getLeaf( -1, i));
	    if (rid < lid)
		count++;
	}
	// The initial rank is taken only if it raises next.rank. It is written to curr as well, so
	// this cycle's sendMessages already uses it, and every finger and leaf is marked due.
	if (count <= protocolData.start)
	    if (next.rank < count) {
		System.out.println("Initial rank[" + lid + "] = " + count);
		curr.rank = next.rank = count;
		curr.fmask = (1 << ID.BITS) - 1;
		curr.lmask = (1 << leafs.length) - 1;
		
		next.fmask = (1 << ID.BITS) - 1;
		next.lmask = (1 << leafs.length) - 1;
	    }
    }
    
    /**
     * Runs after all nodes have run nextCycle. A changed rank re-arms both masks so the new value
     * reaches every finger and leaf again; then next is committed into curr.
     */
    public void updateRank(Node node, int pid) {
	if (curr.rank != next.rank) {
	    next.fmask = (1 << ID.BITS) - 1;
	    next.lmask = (1 << leafs.length) - 1;
	}
	curr.copy(next);	
    }

    //--------------------------------------------------------------------------

    /**
     * @brief Number of next fingers up to the highest one that is set.
     */
    public int degree() {
	// Scans down from the top slot, so null gaps below the highest finger still count toward the
	// degree.
	int nsize;
	for (nsize = ID.BITS - 1; nsize >= 0 && curr.nfingers[nsize] == null; nsize--) {
	}
	return nsize + 1;
    }

    public Node getNeighbor(int i) {
	return curr.nfingers[i];
    }

    public boolean addNeighbor(Node neighbour) {
	throw new UnsupportedOperationException();
    }

    /**
     * Matches by reference against the committed next fingers.
     */
    public boolean contains(Node neighbor) {
	for (int i = 0; i < ID.BITS; i++) {
	    if (curr.nfingers[i] == neighbor)
		return true;
	}
	return false;
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * @brief Handling of crashes.
     */
    public void onKill() {
        // nothing to do
    }

    //--------------------------------------------------------------------------
    
    /**
     * @brief Minimize memory usage.
     */
    public void pack() {
        // nothing to do
    }

    public Node getFingerP(int i) {
	return curr.pfingers[i];
    }

    public Node getFingerN(int i) {
	return curr.nfingers[i];
    }
    
    /**
     * IDs come from the holder protocol, which defaults to the ring protocol.
     */
    private long getID(Node node) {
        return ((IDHolder )(node.getProtocol(protocolData.hid))).getID();
    }

    //--------------------------------------------------------------------------
    // end class
    //--------------------------------------------------------------------------

}
