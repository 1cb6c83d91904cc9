package qnext.peernode.video.dynamic;

/**
 * One measured transfer: its byte count and the time it was seen.
 */
public class DataSample
{
    final int size;
    final long time;

    public DataSample(int byteCount)
    {
        size = byteCount;
        time = System.currentTimeMillis();
    }
}
