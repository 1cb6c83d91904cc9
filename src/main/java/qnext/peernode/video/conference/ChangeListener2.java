package qnext.peernode.video.conference;

/**
 * Receives an int property id on each change notification.
 */
public interface ChangeListener2 {
    public void onChange(final int property_id);
}
