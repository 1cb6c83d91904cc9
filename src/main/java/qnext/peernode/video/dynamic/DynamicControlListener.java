package qnext.peernode.video.dynamic;

/**
 * Receives the measurements of a DynamicControl.
 */
public interface DynamicControlListener
{
    /**
     * @param uid the uid the measuring control was created for
     */
    void onMeasure(int uid, Measurement measurement);
}
