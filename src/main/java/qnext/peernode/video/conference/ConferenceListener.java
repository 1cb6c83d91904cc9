package qnext.peernode.video.conference;

import qnext.peernode.video.AVCEvent;

/**
 * Receives conference action codes (AVCEventConference) and AVC events as they occur.
 */
public interface ConferenceListener
{
    public void onConferenceAction(int action);
    public void onEvent(final AVCEvent ev);
}
