/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import peersim.cdsim.CDProtocol;
import peersim.config.Configuration;
import peersim.core.CommonState;
import peersim.core.Control;
import peersim.core.Network;
import peersim.core.Node;
import peersim.core.Protocol;

/**
 * Runs a cycle-driven simulation from the config file named by args[0]. Each cycle sets the time,
 * then for every node by index sets the current node and calls nextCycle of each CDProtocol in
 * the config's order, then runs every control in the config's order. A control that answers
 * true ends the run.
 */
public class Simulator {
    public static void main(String[] args) throws Exception {
        Configuration.load(args[0]);
        CommonState.r = new Random(Configuration.getLong("random.seed", System.nanoTime()));
        List<String> protocols = Configuration.names("protocol");
        Protocol[] prototypes = new Protocol[protocols.size()];
        for (int pid = 0; pid < prototypes.length; pid++)
            prototypes[pid] = (Protocol) create(protocols.get(pid));
        Node[] nodes = new Node[Configuration.getInt("network.size")];
        for (int i = 0; i < nodes.length; i++) {
            Protocol[] own = new Protocol[prototypes.length];
            for (int pid = 0; pid < own.length; pid++)
                own[pid] = (Protocol) prototypes[pid].clone();
            nodes[i] = new Node(own);
        }
        Network.set(nodes);
        List<Control> controls = new ArrayList<>();
        for (String name : Configuration.names("control"))
            controls.add((Control) create(name));
        int cycles = Configuration.getInt("simulation.cycles");
        for (int cycle = 0; cycle < cycles; cycle++) {
            CommonState.setTime(cycle);
            for (Node node : nodes) {
                CommonState.setNode(node);
                for (int pid = 0; pid < prototypes.length; pid++)
                    if (node.getProtocol(pid) instanceof CDProtocol)
                        ((CDProtocol) node.getProtocol(pid)).nextCycle(node, pid);
            }
            for (Control control : controls)
                if (control.execute())
                    return;
        }
    }

    /** Makes the class named by the key's value, handing it the key as its prefix. */
    private static Object create(String prefix) throws ReflectiveOperationException {
        try {
            return Class.forName(Configuration.getString(prefix))
                .getConstructor(String.class).newInstance(prefix);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw e;
        }
    }
}
