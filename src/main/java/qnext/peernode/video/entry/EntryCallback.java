package qnext.peernode.video.entry;

import java.awt.Point;

/**
 * Receives the user operations done on the participant entries, each entry addressed by the uid
 * of its owner.
 */
public interface EntryCallback {
    public void requestRemove(int uid);

    public void requestMuteToggle(int uid);

    /**
     * volume is the new volume, 0 to 100, set on the entry's slider.
     */
    public void requestVolume(int uid, int volume);

    public void forwardName(String name);

    /**
     * location is where the local entry was moved to; dragging is true while it still moves.
     */
    public void localEntryMoved(Point location, boolean dragging);

    public void forwardRemove(int uid);
}
