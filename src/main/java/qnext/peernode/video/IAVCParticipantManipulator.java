package qnext.peernode.video;

import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * Provides API to control single participant in the current conference.
 * If a participant is not in conference then only IAVCParticipantInfo interface can be used.
 * @see qnext.peernode.video.AVCEventParticipant#getParticipantInfo()
 * @see qnext.peernode.video.IAVCParticipantInfo
 */
public interface IAVCParticipantManipulator extends IAVCParticipantInfo{

	/**
	 * Mutes (or un-mutes) current participant.
	 * 
	 * @param mute
	 *            To mute or un-mute.
	 * @throws AVCInvalidStateException
	 *             if the participant is not on line during the call
	 */
	public void setMute(boolean mute) throws AVCInvalidStateException;
	
	/**
	 * Changes the volume of the broadcast signal
	 * @param volume
	 *            New volume, must be between {@code MIN_VOLUME} and {@code MAX_VOLUME}
	 * @throws AVCInvalidStateException
	 *             if the participant is not on line
	 */
	public int setVolume(int volume) throws AVCInvalidStateException;
	
	/**
	 * Gets the manipulator for participant media
	 * @param uid The UID of the media
	 * @return An {@code IAVCMediaManipulator} instance
	 */
	public IAVCMediaManipulator getMediaManipulator(int uid) throws AVCInvalidStateException;
}
