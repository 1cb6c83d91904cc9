package qnext.peernode.video;

import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * Provides controls to manipulate a created conference
 * <p>
 * This manipulator corresponds to our decision that single client can only
 * participate in one conference
 * @see qnext.peernode.video.IAVCConferenceInfo
 * @see qnext.peernode.video.IAVCApi#getConferenceManipulator()
 */
public interface IAVCConferenceManipulator extends IAVCConferenceInfo {
	
	/** Reason for closing a conference. Normal */
	public final static int CLOSE_REASON_END_CALL=0;
	/** Best description for reason of closing a conference: participant declined a call */
	public final static int CLOSE_REASON_DECLINED=1;
	/** Best description for reason of closing a conference: participant didn't answer */
	public final static int CLOSE_REASON_NO_ANSWER=2;
	
	/**
	 * Accepts an incoming invitation 
	 * @throws AVCInvalidStateException if conference is not in {@code IAVCConferenceInfo#STATUS_INCOMING_CALL} status 
	 */
	public void accept() throws AVCInvalidStateException;
	
	/**
	 *Closes an active conference.
	 *All media streams are going to similar state
	 *as they were created on {@code createConference()} 
	 * @param closeReason only used in call accepting state. One of {@code CLOSE_REASON_*}
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_CONNECTING} or {@code STATUS_IN_CALL}
	 */
	public void close(int closeReason) throws AVCInvalidStateException;
	
	/**
	 * Adds a listener for notification on currently invited participants state changes.
	 * This listener will be removed automatically after the participant 
	 * is removed from conference.
	 * @param listener A {@link qnext.peernode.video.IAVCParticipantListener} instance
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 */
	public void addParticipantListener(IAVCParticipantListener listener) throws AVCInvalidStateException;
	
	/**
	 * Removes a listener for notification on participants state changes.
	 * @param listener A {@link qnext.peernode.video.IAVCParticipantListener} instance
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 */
	public void removeParticipantListener(IAVCParticipantListener listener) throws AVCInvalidStateException;
	
	/**
	 * Invites and adds a participant to an active conference
	 * This will generate an {@code qnext.peernode.video.AVCEventParticipant.ACTION_USER_ADDED} event
	 * <p>
	 * direct calling will be performed in case of online user otherwise offline messaging
	 * will be sent. 
	 * @param uid The UID of participant to be added. It can't be {@code IAVCParticipantInfo.NO_USER}
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 * or already contains such participant 
	 * @see qnext.peernode.video.IAVCApi#createConference(int)
	 */
	public void addParticipant(int uid) throws AVCInvalidStateException;
	
	/**
	 * Removes a participant from an active conference
	 * This will generate an {@code qnext.peernode.video.AVCEventParticipant.ACTION_USER_REMOVED} event
	 * @param uid The UID of participant to be removed. It can't be {@code IAVCParticipantInfo.NO_USER}
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 * or doesn't contain such participant 
	 */
	public void removeParticipant(int uid) throws AVCInvalidStateException;

	/**
	 * Mutes client audio transmitting for all conference
	 * @param mute {@code true} to mute, {@code false} to un-mute
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 */
	public void setMute(boolean mute) throws AVCInvalidStateException;
	
	/**
	 * Pauses (freezes) client video transmitting for all conference (initially still image, but will
	 * not be automatically updated)
	 * @param pause {@code true} to pause, {@code false} to resume
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 */
	public void setPaused(boolean pause) throws AVCInvalidStateException;
	
	/**
	 * Gets the manipulator for participant media
	 * @param uid The UID of the participant
	 * @return An {@code IAVCParticipantManipulator} instance
	 * @throws AVCInvalidStateException if conference is not in {@code STATUS_IN_CALL} 
	 * or doesn't contain such participant 
	 */
	public IAVCParticipantManipulator getParticipantManipulator(int uid) throws AVCInvalidStateException; 
}
