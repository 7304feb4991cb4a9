/*
 * A ranking protocol as its controls see it. Its neighbours, as a Linkable, are the node's next
 * fingers.
 */
package rank;

import peersim.core.Linkable;
import peersim.core.Node;

public interface Ranking extends Linkable
{
    /**
     * Commits the state gathered during the cycle, so that the next cycle reads it.
     */
    void updateRank(Node node, int pid);

    /**
     * The node's committed rank, or -1 if it has none yet.
     */
    int getRank();
}
