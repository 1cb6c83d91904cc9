package qnext.peernode.video;

/**
 * Listener for conference-level events.
 * <p>
 * The {@code conferenceUpdate()} method must be defined as following:
 * <p>
 * <blockquote><pre>
 * void conferenceUpdate(AVCEventConference event){     	
 * 		doSomething();        
 * }
 * </pre></blockquote>
 * @see qnext.peernode.video.AVCEventConference
 */
public interface IAVCConferenceListener {

	/**
	 * The event always carries a non-null getConferenceInfo(), and its action has already been
	 * range-checked by the AVCEventConference constructor.
	 */
	public void conferenceUpdate(AVCEventConference event);
	
}
