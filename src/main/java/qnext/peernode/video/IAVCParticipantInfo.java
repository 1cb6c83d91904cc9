package qnext.peernode.video;

/**
 * Provides API to monitor parameters for single participant in the current conference.
 * @see qnext.peernode.video.AVCEventParticipant#getParticipantInfo()
 */
public interface IAVCParticipantInfo {

	/** Undefined participant uid code */
	public final static int NO_USER=-1;	
	
	/** Participant is invalid, this state happens before the connection established */
	public final static int STATUS_INVALID = -1;
	/** Undefined or no status */
	public final static int STATUS_CLEAR = 0;
	/** Participant was invited to conference but not answered yet */
	public final static int STATUS_CALLING = 100;
	/** Participant is in invitation state or created conference */
	public final static int STATUS_CONNECTING = 1;
	/** Participant is in call */
	public final static int STATUS_IN_CALL = 2;
	/** Participant is closing the conference */
	public final static int STATUS_CLOSING = 3;
	/** Participant has closed the conference */
	public final static int STATUS_CLOSED = 4;
	/** Participant is busy */
	public final static int STATUS_BUSY = 5;
	/** Participant is in DND state and won't get a call */
	public final static int STATUS_DND = 6;
	/** Participant was unable to answer the call */
	public final static int STATUS_NO_ANSWER = 7;
	/** Participant declined the call */
	public final static int STATUS_DECLINED = 8;
	
	/** Lower bound for a volume */
	public final static int MIN_VOLUME = 0;
	/** Init value for a volume. Used when dont care about actual value*/
	public final static int DEFAULT_VOLUME = 75;
	/** Upper bound for a volume */
	public final static int MAX_VOLUME = 100;
	
	/**
	 * NO_USER and STATUS_INVALID share the value -1. Compare NO_USER only with getUid() and
	 * STATUS_INVALID only with getStatus(). Status values are not contiguous: -1, then 0 to 8,
	 * then STATUS_CALLING at 100. A range check on status must allow for that gap. Volume runs
	 * from MIN_VOLUME 0 to MAX_VOLUME 100, and DEFAULT_VOLUME is 75.
	 */
	public boolean isValid();
	
	/**
	 * Gets the participant UID as {@code int}.
	 * 
	 * @return Participant's UID
	 */
	public int getUid();
	
	/**
	 * Gets the participant screen name.
	 * @return Participant's screen name
	 */
	public String getName();

	/**
	 * Gets the participant status.
	 * 
	 * @return One of the {@code STATUS_*}
	 */
	public int getStatus();
	
	/**
	 * Gets the text presence for any text information displayable
	 */
	public String getTextPresence();
	
	/**
	 * Gets the number of seconds elapsed since the user established the
	 * call with a current client.
	 * 
	 * @return A {@code long} representing the number of seconds elapsed.
	 */
	public long getTimeConnected();
	
	/**
	 * Tells if participant is muted.
	 * 
	 * @return {@code true} if muted, otherwise {@code false}
	 */
	public boolean isMuted();
	
	/**
	 * Gets the volume of participant's audio broadcasting
	 * @return An integer number between {@code MIN_VOLUME} and {@code MAX_VOLUME}
	 */
	public int getVolume();
	
	/**
	 * Creates human-readable output with current participant state
	 * @param showMediaDetails if {@code true} then append current details (format, encoding etc.) for all medias of the conference 
	 * @return current participant state
	 */
	public String dump(boolean showMediaDetails);
}
