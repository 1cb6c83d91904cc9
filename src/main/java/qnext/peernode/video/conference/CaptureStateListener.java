package qnext.peernode.video.conference;

/**
 * Receives the media type (0 audio, 1 video) of a capture device that leaves the closing state.
 */
public interface CaptureStateListener {
    public void onChange(final int mediaType);
}
