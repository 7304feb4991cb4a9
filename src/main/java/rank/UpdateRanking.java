/*
 * Commits ranking state between cycles by calling updateRank on every node's protocol at the
 * configured id. Run after the cycle's nextCycle calls, it makes the values gathered into each
 * node's next buffer visible in curr for the following cycle.
 */
package rank;

import peersim.config.Configuration;
import peersim.core.Control;
import peersim.core.Network;

/**
 * @brief Call the {@code updateRank} method for all nodes in the network. This
 * is to perform this update in a separate step for ranking protocol
 * implementation.
 */
public class UpdateRanking implements Control 
{
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    /**
     * @config
     */
    private static final String PAR_PID = "protocolID";

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    /** ID of the ranking protocol to update. */
    private int pid;

    //--------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------

    /**
     * @brief Standard constructor reading configuration parameters.
     * Invoked by the simulation engine.
     * @param prefix The configuration prefix for this class.
     */
    public UpdateRanking(String prefix)
    {
        pid = Configuration.getPid(prefix + "." + PAR_PID);
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    /**
     * Perform one round of computation for all nodes in the network.
     */
    public boolean execute() 
    {
	// Nodes are visited by index. updateRank touches only the node's own buffers, so the visiting
	// order does not affect the result.
	for (int i = 0; i < Network.size(); ++i) 
        {
    	    Ranking ranking =
                (Ranking)Network.get(i).getProtocol(pid);
            ranking.updateRank(Network.get(i), pid);
        }
        // Returning false lets the simulation keep running.
        return false;
    }

    //--------------------------------------------------------------------------
    // end class
    //--------------------------------------------------------------------------

}
