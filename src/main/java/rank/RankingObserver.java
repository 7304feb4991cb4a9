/*
 * Reports how the ranking goes: after each cycle's commit, one line with how many nodes hold a
 * rank, how many hold the exact one, and the message statistics that RankingProtocol gathers in
 * the static fields here.
 */
package rank;

import java.util.Arrays;

import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.extras.am.id.IDHolder;
import peersim.util.IncrementalStats;

public class RankingObserver implements Control
{
    /**
     * @brief The ranking protocol
     * @config
     */
    private static final String PAR_PROT = "protocol";

    /**
     * @brief The protocol holding the ID of each node
     * @config
     */
    private static final String PAR_HOLDER = "holder";

    /** Views sent by a node in a cycle */
    public static final IncrementalStats vmsg = new IncrementalStats();
    /** Rank messages sent by a node in a cycle, when it sent any */
    public static final IncrementalStats rmsg = new IncrementalStats();
    /** Finger entries carried by each view delivered */
    public static final IncrementalStats imsg = new IncrementalStats();
    public static long totvmsg, totrmsg, totids;

    private final int pid;
    private final int hid;

    public RankingObserver(String prefix) {
        pid = Configuration.getPid(prefix + "." + PAR_PROT);
        hid = Configuration.getPid(prefix + "." + PAR_HOLDER);
        // Each run starts from zero.
        totvmsg = totrmsg = totids = 0;
        resetCycleStats();
    }

    /**
     * Prints the cycle's line and resets the per-cycle statistics. The exact rank of a node is
     * the number of nodes with a lower ID.
     */
    public boolean execute() {
        int n = Network.size();
        long[] ids = new long[n];
        for (int i = 0; i < n; i++)
            ids[i] = ((IDHolder) Network.get(i).getProtocol(hid)).getID();
        long[] sorted = ids.clone();
        Arrays.sort(sorted);
        int ranked = 0, exact = 0;
        for (int i = 0; i < n; i++) {
            int rank = ((Ranking) Network.get(i).getProtocol(pid)).getRank();
            if (rank >= 0)
                ranked++;
            if (rank == Arrays.binarySearch(sorted, ids[i]))
                exact++;
        }
        System.out.printf("RankingObserver cycle %d: ranked %d/%d exact %d/%d"
                          + " | vmsg avg %.2f max %.0f | rmsg avg %.2f max %.0f"
                          + " | imsg avg %.2f max %.0f | totals vmsg %d rmsg %d ids %d%n",
                          CommonState.getTime(), ranked, n, exact, n,
                          vmsg.getAverage(), vmsg.getMax(), rmsg.getAverage(), rmsg.getMax(),
                          imsg.getAverage(), imsg.getMax(), totvmsg, totrmsg, totids);
        resetCycleStats();
        return false;
    }

    private static void resetCycleStats() {
        vmsg.reset();
        rmsg.reset();
        imsg.reset();
    }
}
