package qnext.peernode.video;

/**
 * Concretizing media interface adding participant state changes.
 * <p>
 * The {@code participantUpdate()} method must be defined as following:
 * <p>
 * <blockquote><pre>
 * void participantUpdate(AVCEventParticipant event){     	
 * 		doSomething();        
 * }
 * </pre></blockquote>
 */
public interface IAVCParticipantListener extends IAVCMediaListener {

	/**
	 * Because this extends IAVCMediaListener, implementers must also provide mediaUpdate.
	 */
	public void participantUpdate(AVCEventParticipant event);
	
}
