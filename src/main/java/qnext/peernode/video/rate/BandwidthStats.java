package qnext.peernode.video.rate;

import java.io.IOException;

/**
 * An immutable data rate in bytes per second. Arithmetic returns new objects.
 */
public class BandwidthStats {

    private final int value;

    public BandwidthStats(int value) {
        this.value = value;
    }

    /**
     * Reads the text written by {@link #toString()}.
     * @throws IOException when the text is not a decimal number
     */
    public static BandwidthStats parse(String s) throws IOException {
        try {
            return new BandwidthStats(Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid bandwidth value: " + s);
        }
    }

    /**
     * Returns the rate as a decimal number.
     */
    public String toString() {
        return Integer.toString(value);
    }

    public BandwidthStats add(BandwidthStats other) {
        return new BandwidthStats(value + other.value);
    }

    public BandwidthStats subtract(BandwidthStats other) {
        return new BandwidthStats(value - other.value);
    }

    public BandwidthStats divide(int divisor) {
        return new BandwidthStats(value / divisor);
    }

    /**
     * Returns exactly -1, 0 or 1 as this rate is lower than, equal to or
     * higher than the other.
     */
    public int compareTo(BandwidthStats other) {
        return Integer.signum(Integer.compare(value, other.value));
    }

    /**
     * Returns this rate divided by the other.
     */
    public float ratio(BandwidthStats other) {
        return (float)value / other.value;
    }

    /**
     * Tells whether the rate is zero or less.
     */
    public boolean isEmpty() {
        return value <= 0;
    }
}
