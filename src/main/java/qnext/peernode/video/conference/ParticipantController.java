/*
 * Extends the read-only participant view with mute, volume and media-manipulator access. Each
 * operation runs under the inherited lock, so it cannot interleave with detach. Once the view is
 * detached, each operation throws AVCInvalidStateException instead of acting.
 */
package qnext.peernode.video.conference;

import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.exception.AVCInvalidStateException;

public class ParticipantController extends ParticipantView implements IAVCParticipantManipulator
{
    public ParticipantController(Participant p)
    {
        super(p);
    }

    public void setMute(boolean set) throws AVCInvalidStateException
    {
        synchronized (lock) {
            if (participant == null) throw new AVCInvalidStateException(
                "Invalid participant to mute"
            );
            participant.setMute(set, true);
        }
    }

    public int setVolume(int vol) throws AVCInvalidStateException
    {
        synchronized (lock) {
            if (participant == null) throw new AVCInvalidStateException(
                "Invalid participant to set volume to"
            );
            // Returns whatever value the participant reports for the volume change.
            return participant.setVolume(vol);
        }
    }

    /**
     * Returns the {@link IAVCMediaManipulator} that allows
     * media processing through the audio and video interfaces.
     * @throws AVCInvalidStateException if the participant is no longer valid
     */
    public IAVCMediaManipulator getMediaManipulator(final int mediaTypeID) throws AVCInvalidStateException
    {
        synchronized (lock) {
            if (participant == null) throw new AVCInvalidStateException("Invalid participant");
            return participant.getMediaManipulator(mediaTypeID);
        }
    }
}
