/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.util;

/** Count, average and maximum of the non-negative values added since the last reset. */
public class IncrementalStats {
    private int n;
    private double sum, max;

    public void add(double value) {
        n++;
        sum += value;
        max = Math.max(max, value);
    }

    public double getAverage() {
        return n == 0 ? 0 : sum / n;
    }

    public double getMax() {
        return max;
    }

    public void reset() {
        n = 0;
        sum = max = 0;
    }
}
