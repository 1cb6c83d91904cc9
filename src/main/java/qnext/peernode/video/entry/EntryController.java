package qnext.peernode.video.entry;

/**
 * Requests a conference window makes of whoever controls the conference for it.
 */
public interface EntryController {
    /**
     * guiOnly: the window was closed and only hides, the call goes on; otherwise the call is
     * hung up.
     */
    public void requestHide(boolean guiOnly, boolean minimize);

    public void requestAnswer();

    public void requestMute();

    public void requestHold();

    public void requestProperties();

    public void selectEntry(int uid);
}
