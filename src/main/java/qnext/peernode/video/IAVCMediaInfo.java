package qnext.peernode.video;

import java.util.List;

import javax.media.Format;
import javax.media.Player;
import javax.media.protocol.DataSource;

/**
 * Defines a set of "read-only" members common to every conference media.
 * Media may be audio or video, local or remote.
 * To manipulate a media, please refer to {@code IAVCMediaManipulator}.
 */
public interface IAVCMediaInfo {
	
	/**
	 * Lies outside the 0 and 1 values used by the real media types.
	 */
	public final static int TYPE_UNKNOWN = -1;
	public final static int TYPE_AUDIO = 0;
    public final static int TYPE_VIDEO = 1;

	
    /**
     * Media-level states. createGraphBranch and createDefaultBranch require STATE_AVAILABLE.
     */
    public final static int STATE_UNAVAILABLE = 0;
    public final static int STATE_AVAILABLE = 1;
	
    /**
     * Branch states start at 100, so they never collide with the media states 0 and 1 that
     * getState() can also return.
     */
    public final static int STATE_BRANCH_NOT_PROCESSED = 100;
    public final static int STATE_BRANCH_STOPPED = 101;
    public final static int STATE_BRANCH_PLAYING = 102;

    
    /**
     * Gets the media type
     * @return One of the {@code TYPE_*}
     */
	public int getType();
	
	/**
	 * Tells whether the medias is local
	 * @return {@code true} if media is local, {@code false} otherwise. 
	 */
	public boolean isCapture();
	
    /**
     * Gets the current medias status
     * @return One of the {@code STATE_*}
     */
	public int getState();
	
	/**
	 * Gets the medias UID
	 * @return medias UID {@code int} identifier
	 */
	public int getUid();
	
	/**
	 * Gets the medias format of the source stream 
	 * @return {@code Format} instance
	 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html</a>
	 */
	public Format getSourceFormat();
	
	/**
	 * Gets the medias format of the processed stream that comes from specified {@code branchUid}
	 * @param branchUid One of the UIDs from {@code getBranchesUids()} 
	 * @return {@code Format} instance
	 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html</a>
	 * @see #getBranchesUids()
	 * @see qnext.peernode.video.IAVCParams
	 */
	public Format getOutputFormat(IAVCUid branchUid);
	
	/**
	 * Gets an output {@code DataSource} corresponding to the branch with specified {@code branchUid}
	 * @param branchUid One of the UIDs from {@code getBranchesUids()} 
	 * @return A {@code DataSource} instance
	 * @see javax.media.protocol.DataSource
	 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/protocol.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/protocol.html</a>
	 */
	public DataSource getOutputStream(IAVCUid branchUid);
	
	/**
	 * Gets a set of UIDs for all branches of selected media.
	 * Branches can be created for a media by calling {@link IAVCMediaManipulator#createGraphBranch(AVCGraphBranchParams, IAVCMediaListener) createGraphBranch}
	 * @return A {@code List} containing branch {@code IAVCUid}s for this media
	 * @see AVCUid
	 */
	public List getBranchesUids();
	
	/**
	 * Gets the {@code Player} used to help to visualize the media stream that corresponds to the specified {@code branchUid}
	 * @param branchUid An {@code IAVCUid} of the branch 
	 * @return A {@code Player} instance
	 * @see javax.media.Player
	 */
	public Player getBranchPlayer(IAVCUid branchUid);
	
	/**
	 * Gets the {@code Control}s collection associated with a {@code Processor} that corresponds to the specified {@code branchUid}
	 * @param branchUid An {@code IAVCUid} of the branch
	 * @return A {@code List} of {@code Control}s containing the controls 
	 * associated with {@code Processor} or empty list.
	 * @see javax.media.Processor
	 */
	public List getProcessorControls(IAVCUid branchUid);
		
	/**
	 * Creates human-readable output with current media state
	 * @param showBranches if {@code true} then append list and status of all branches (employed effects, data locations, encodings)
	 * @return current media state
	 */
	public String dump(boolean showBranches);

}
