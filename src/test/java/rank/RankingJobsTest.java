/*
 * Each test runs the simulator on the shipped ranking config, sometimes with keys appended or
 * lines blanked, captures what it prints, then reads the static Network that the run leaves
 * behind. A node's rank is checked against its ring ID, which is its exact rank. Since Network and
 * Configuration are static, assertions always see the last run. A test that runs twice checks the
 * network of its second run.
 */
package rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import peersim.Simulator;
import peersim.core.Network;
import peersim.core.Node;
import slicing.SortedRing;

/** Runs config/ranking.txt (32 nodes, 4 leaves; ring is protocol 0, rank protocol 1), with changes. */
public class RankingJobsTest
{
    private static final String SHIPPED = "config/ranking.txt";

    /**
     * Extra lines go after the shipped text. Configuration.load puts each key into a
     * LinkedHashMap, so a repeated key such as simulation.cycles takes the appended value.
     */
    private static String config(String... extra) throws Exception {
        return Files.readString(Path.of(SHIPPED)) + String.join("\n", extra) + "\n";
    }

    /** Runs the simulator on the config text and answers what it printed. */
    private static String run(String config) throws Exception {
        // Simulator.main reads a path, so the text goes through a temporary file that is deleted
        // afterwards.
        Path file = Files.createTempFile("ranking", ".txt");
        Files.writeString(file, config);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally block restores System.out even when main throws, so a failing run does not
        // swallow later output.
        System.setOut(new PrintStream(printed, true));
        try {
            Simulator.main(new String[] { file.toString() });
        } finally {
            System.setOut(out);
            Files.delete(file);
        }
        return printed.toString();
    }

    /**
     * Protocol ids follow declaration order: ring is 0 and rank is 1.
     */
    private static RankingProtocol rank(int i) {
        return (RankingProtocol) Network.get(i).getProtocol(1);
    }

    private static long id(Node node) {
        return ((SortedRing) node.getProtocol(0)).getID();
    }

    /** Node IDs are 0..N-1, so a node's exact rank is its ID. */
    private static void assertEveryRankExact() {
        for (int i = 0; i < Network.size(); i++)
            assertEquals("rank of node " + i, id(Network.get(i)), rank(i).getRank());
    }

    @Test
    public void shippedConfigSettlesEveryRank() throws Exception {
        run(Files.readString(Path.of(SHIPPED)));
        assertEquals(32, Network.size());
        assertEveryRankExact();
    }

    @Test
    public void observerPrintsALineACycleEndingAllExact() throws Exception {
        // The observer prints once per cycle with the cycle index as time. Twelve lines, the last
        // for cycle 11, means twelve cycles ran.
        String[] lines = run(config()).lines().filter(l -> l.startsWith("RankingObserver"))
            .toArray(String[]::new);
        assertEquals(12, lines.length);
        String last = lines[lines.length - 1];
        assertTrue(last, last.startsWith("RankingObserver cycle 11: ranked 32/32 exact 32/32"));
        // Each total must be a positive integer, so the run sent views and rank messages and
        // carried IDs.
        assertTrue(last, last.matches(".*totals vmsg [1-9]\\d* rmsg [1-9]\\d* ids [1-9]\\d*"));
    }

    @Test
    public void withoutUpdateRankingNoRankSpreadsBeyondTheInitialOnes() throws Exception {
        // Every line containing control.update becomes a comment, which load drops, so updateRank
        // is never called by that control.
        run(config().replace("control.update", "#"));
        for (int i = 0; i < Network.size(); i++) {
            int r = rank(i).getRank();
            assertTrue("rank of node " + i + ": " + r, r == -1 || r == Math.min(id(Network.get(i)), 4));
        }
    }

    @Test
    public void startZeroSettlesFromTheLowestNodeAlone() throws Exception {
        String out = run(config("protocol.rank.start 0"));
        // With limit -1, split keeps trailing empty parts, so parts minus one counts the
        // occurrences even when the marker ends the output.
        assertEquals(1, out.split("Initial rank\\[", -1).length - 1);
        assertTrue(out.contains("Initial rank[0] = 0"));
        assertEveryRankExact();
    }

    @Test
    public void lossSettlesGivenMoreCycles() throws Exception {
        run(config("protocol.rank.loss 0.3", "simulation.cycles 30"));
        assertEveryRankExact();
    }

    @Test
    public void msgZeroSendsNoRankSoOnlyTheLowNodesAreExact() throws Exception {
        String out = run(config("protocol.rank.msg% 0"));
        // Every node gets a rank, but only nodes 0 to 4 are exact, because each holds min(id, 4).
        assertTrue(out.contains("ranked 32/32 exact 5/32"));
        assertTrue(out.contains("totals vmsg") && !out.contains("New rank"));
        for (int i = 0; i < Network.size(); i++)
            assertEquals(Math.min(id(Network.get(i)), 4), rank(i).getRank());
    }

    @Test
    public void leafMessagesClosedStillSettlesThroughFingers() throws Exception {
        run(config("protocol.rank.msg%.leafs 0"));
        assertEveryRankExact();
    }

    @Test
    public void percZeroSendsViewsOnlyForChangedSlotsAndSettles() throws Exception {
        String all = run(config());
        String changed = run(config("protocol.rank.perc 0"));
        assertEveryRankExact();
        // Counts of "NEXT value" in the two outputs are compared, with the default run as the
        // baseline.
        assertTrue(changed.split("NEXT value").length < all.split("NEXT value").length);
    }

    @Test
    public void explicitHolderGivesTheSameRanks() throws Exception {
        run(config("protocol.rank.holder ring"));
        assertEveryRankExact();
    }

    @Test
    public void missingRequiredKeyStopsTheRunNamingIt() throws Exception {
        try {
            // The missing key makes getString throw. Simulator.create unwraps the
            // InvocationTargetException, so the IllegalArgumentException reaches the test.
            run(config().replace("protocol.rank.protocol ring", ""));
            fail("the run went on without protocol.rank.protocol");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("protocol.rank.protocol"));
        }
    }

    @Test
    public void nodeStateShowsFingersAsALinkableView() throws Exception {
        run(config());
        RankingProtocol first = rank(0), last = rank(31);
        // Node 0's next fingers are IDs 1, 2, 4, 8 and 16. Node 31, the highest, has none.
        assertEquals(5, first.degree());
        for (int i = 0; i < 5; i++) {
            assertEquals(1 << i, id(first.getNeighbor(i)));
            assertEquals(first.getFingerN(i), first.getNeighbor(i));
            assertEquals(31 - (1 << i), id(last.getFingerP(i)));
            assertTrue(first.contains(first.getNeighbor(i)));
        }
        assertEquals(0, last.degree());
        assertTrue(!first.contains(Network.get(3)));
        try {
            first.addNeighbor(Network.get(3));
            fail("addNeighbor was taken");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void ringLeavesWrapAroundBothEndsOfTheIdOrder() throws Exception {
        // Zero cycles builds the ring without running it. getLeaf wraps with floorMod: ID 0 with
        // side -1 and index 3 gives (0 - 4) mod 32 = 28, and ID 31 with side 1 and index 3 gives
        // 35 mod 32 = 3.
        run(config("simulation.cycles 0"));
        SortedRing low = (SortedRing) Network.get(0).getProtocol(0);
        SortedRing high = (SortedRing) Network.get(31).getProtocol(0);
        assertEquals(4, low.leafDegree());
        assertEquals(1, id(low.getLeaf(1, 0)));
        assertEquals(31, id(low.getLeaf(-1, 0)));
        assertEquals(28, id(low.getLeaf(-1, 3)));
        assertEquals(0, id(high.getLeaf(1, 0)));
        assertEquals(3, id(high.getLeaf(1, 3)));
        assertEquals(27, id(high.getLeaf(-1, 3)));
    }
}
