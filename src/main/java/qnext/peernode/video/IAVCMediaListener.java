package qnext.peernode.video;

/**
 * Listener for media-level events.
 * <p>
 * The {@code mediaUpdate()} method must be defined as following:
 * <p>
 * <blockquote><pre>
 * void mediaUpdate(AVCEventMedia event){     	
 *      		doSomething();        	
 * }
 * </pre></blockquote>
 * @see qnext.peernode.video.AVCEventMedia
 * @see qnext.peernode.video.AVCEventParticipant
 */
public interface IAVCMediaListener {

	/**
	 * The event's getMediaInfo() is never null, but getBranchUid() may be null.
	 */
	public void mediaUpdate(AVCEventMedia event);
	
}
