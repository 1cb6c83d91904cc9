package qnext.peernode.video.conference;

import qnext.peernode.video.AVCEvent;

/**
 * Receives conference status codes and AVC events as they occur.
 */
public interface ConferenceListener
{
    public void onStatusChanged(int status);
    public void onEvent(final AVCEvent ev);
}
