package qnext.peernode.video;

import java.util.Set;

/**
 * Defines "read-only" members (i.e. information fields) for a conference 
 * @see qnext.peernode.video.IAVCConferenceManipulator
 */
public interface IAVCConferenceInfo {
		
	/** Undefined mode */
	public static final int MODE_NONE=0;
	/** Audio call mode */
	public static final int MODE_AUDIO=1;
	/** Video call mode */
	public static final int MODE_VIDEO=2;

	/** Undefined or no conference */
	public static final int STATUS_CLEAR=0;
	/** Client is creating/joining the conference (used only by client application) */
	public static final int STATUS_CONNECTING=1;
	/** Client is in call */
	public static final int STATUS_IN_CALL=2;
	/** Client is closing the conference */
	public static final int STATUS_CLOSING=3;
	/** Client has closed the conference */
	public static final int STATUS_CLOSED=4;
	/** Client has received an invitation to conference from another user (used only be client application)*/
	public static final int STATUS_INCOMING_CALL=100;

	/**
	 * Gets the active conference mode
	 * @return One of the {@code MODE_*}
	 */
	public int getMode();
	
	/**
	 * Gets the current client connection status  
	 * @return One of the {@code STATUS_*} 
	 */
	public int getStatus();
	
	/**
	 * Gets the number of seconds elapsed since the conference was started
	 * @return Number of seconds
	 */
	public long getTimeElapsed();
	
	/**
	 * Gets the number of current conference participants
	 * @return number of users including the current client
	 * @see #getParticipantUids()
	 */
	public int getNumParticipants();
	
	/**
	 * Gets the {@code isController} property value
	 * @return {@code true} if current client is conference controller, {@code false} otherwise
	 */
	public boolean isController();
	
	/**
	 * Gets the {@code isMuted} property value
	 * @return {@code true} if current client has paused audio transmitting, {@code false} otherwise
	 */
	public boolean isMuted();
	
	/**
	 * Gets the {@code isPaused} property value
	 * @return {@code true} if current client has paused video transmitting, {@code false} otherwise
	 */
	public boolean isPaused();
	
	/**
	 * Gets the current conference controller's UID
	 * @return The controller's UID as {@code int}
	 */
	public int getControllerUid();
	
	/**
	 * Gets the set of UIDs of conference participants
	 * @return A {@code set} set of {@code Integer}s that is equal to currently active {@code numParticipants} property
	 * @see #getNumParticipants()
	 */
	public Set getParticipantUids();
		
	/**
	 * Creates human-readable output with current conference state
	 * @param showParticipants if {@code true} then append list and status of all participants
	 * @param showMedias if {@code true} then append list and status of all medias
	 * @param showMediaDetails if {@code true} then append current format for all medias 
	 * (has effect only if {@code showMedias} also set to {@code true})
	 * @return current conference state
	 */
	public String dump(boolean showParticipants, boolean showMedias, boolean showMediaDetails);
}
