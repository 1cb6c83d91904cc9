package qnext.peernode.video.entry;

import com.qnext.skin.SkinFrame;

/**
 * The controls of a conference window: its frame, showing and closing, and the requests the user
 * makes through it.
 */
public interface WindowControl {
    public SkinFrame getFrame();

    public void showWindow();

    public boolean isWindowShowing();

    /**
     * Clears the entries; destroy also releases the frame for good.
     */
    public void closeWindow(boolean destroy);

    public void requestHide(boolean guiOnly, boolean minimize);

    public void requestAnswer();

    public void requestMute();

    public void requestHold();

    public void requestProperties();
}
