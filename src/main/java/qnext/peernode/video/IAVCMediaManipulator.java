package qnext.peernode.video;

import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * Represents a fully functional manipulator for a conference media
 * We let the user create any number of graph branches for each media.
 * Each branch has its own layout for medias, effects etc.
 * <p>
 * This manipulator provides each media with listener for its events. 
 * @see qnext.peernode.video.IAVCApi#getMediaManipulator(int)
 */
public interface IAVCMediaManipulator extends IAVCMediaInfo {
	
	/**
	 * Creates a new graph branch from the current media corresponding to specified {@code AVCGraphBranchParams}
	 * @param params a instance of {@code AVCGraphBranchParams} describing the encodings and effects
	 * that will be applied to the media stream when processing starts
	 * @param listener An {@code IAVCMediaListener} to attach to the new branch
	 * @return The {@code IAVCUid} of the newly created branch	
	 * @throws AVCInvalidStateException if media is not in {@code STATE_AVAILABLE} state
	 */
	public IAVCUid createGraphBranch(AVCGraphBranchParams params,IAVCMediaListener listener) throws AVCInvalidStateException;
	
	/**
	 * Creates a new default graph branch from the current media. 
	 * It has e.g. PCM audio and raw video formats provided
	 * @param listener An {@code IAVCMediaListener} to attach to the new branch
	 * @return An {@code IAVCUid} of the newly created branch	
	 * @throws AVCInvalidStateException if media is not in {@code STATE_AVAILABLE} state
	 */	
	public IAVCUid createDefaultBranch(IAVCMediaListener listener)throws AVCInvalidStateException;
	
	/**
	 * Destroys the branch. All data processing ends.
	 * Processor is closed. Data streams become unavailable
	 * @param branchUid the branch UID as {@code IAVCUid}
	 * @throws AVCInvalidStateException If no branch with specified UID exists
	 */
	public void destroyGraphBranch(IAVCUid branchUid) throws AVCInvalidStateException;
	
	/**
	 * Starts processing the data corresponding to the branch.  
	 * Begins from the current {@code Processor} state
	 * @param branchUid the branch UID as {@code IAVCUid}
	 * @throws AVCInvalidStateException If no branch with specified UID exists
	 */
	public void startGraphBranch(IAVCUid branchUid) throws AVCInvalidStateException;
	
	/**
	 * Stops the Processor for the previously started graph branch.
	 * All data streams become inactive
	 * @param branchUid the branch UID as {@code IAVCUid}
	 * @throws AVCInvalidStateException If no branch with specified UID exists
	 */
	public void stopGraphBranch(IAVCUid branchUid) throws AVCInvalidStateException;
	
}
