package qnext.peernode.video.dynamic;

/**
 * A measured data rate.
 */
public class Measurement
{
    private final int value;
    private final long interval;

    Measurement(int value, long interval)
    {
        this.value = value;
        this.interval = interval;
    }

    /**
     * Returns the rate in bytes per second.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Returns the minimum time between two reports, in ms.
     */
    public long getInterval()
    {
        return interval;
    }
}
