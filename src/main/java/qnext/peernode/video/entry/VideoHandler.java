package qnext.peernode.video.entry;

/**
 * Receives the conference wide display changes of a conference window.
 */
public interface VideoHandler {
    /**
     * State codes: 0 listening, 1 connecting, 2 in call, 3 closing, 4 closed, 100 incoming call.
     */
    public void setState(int state);

    public void setPaused(boolean paused);

    public void setMuteAll(boolean muted);

    public void setBlinking(boolean blink);
}
