package qnext.peernode.video.dynamic;

/**
 * Measures the data rate of a stream from the samples it is given.
 */
public interface DynamicControl
{
    void setListener(DynamicControlListener listener);

    /**
     * Starts measuring afresh.
     */
    void start();

    /**
     * Stops measuring; later samples are ignored until the next start.
     */
    void stop();

    void addSample(DataSample sample);
}
