package qnext.peernode.video.capture;

import java.util.List;
import java.util.Map;

import javax.media.Format;
import javax.media.Player;
import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.AVCUid;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * Package-private contract of a processor graph. getBranchPlayers must have Players as its values,
 * because AudioProcessor.setVolume iterates them as Player.
 */
interface ProcessorApi {

  /**
   * Graph states: unavailable without a source, available with one. Both map to the same display
   * name. MediaInfo.getState also reports STATE_UNAVAILABLE when the media has no processor.
   */
  public static final int STATE_UNAVAILABLE = 0;
  public final static int STATE_AVAILABLE = 1;

  /**
   * Per-branch states, as returned by getBranchState. All five state values must stay distinct,
   * since MediaInfo.stateName switches on them and duplicate case values would not compile.
   */
  public final static int STATE_NOT_PROCESSED = 100;
  public final static int STATE_STOPPED = 101;
  public final static int STATE_PLAYING = 102;

  /**
   * Constant representing all branches of a graph.
   */
  public final static IAVCUid ALL_BRANCHES = new AVCUid("All");

  /**
   * Gets the current overall state of this processor.
   * @return State of this processor.
   */
  int getState();

  /**
   * Sets the data source of the processor.
   * @param source Source to use as the base of this processor.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the source cannot be set in the current state.
   */
  void setSource(DataSource source) throws AVCInvalidStateException;

  /**
   * Returns the underlying data source of this processor.
   * @return Underlying data source of this processor.
   */
  DataSource getSource();

  /**
   * Gets the format of the original <code>DataSource</code>.
   * @return Format of the base source stream of this processor.
   */
  Format getSourceFormat();

  /**
   * Closes the whole graph.
   */
  void close();

  /**
   * Lists the uids of the existing graph branches.
   * @return A <code>List</code> of <code>IAVCUid</code> objects.
   */
  List getBranchesUids();

  /**
   * Returns a map of all graph branches, keyed by <code>IAVCUid</code>; the values are the players of the branches.
   * @return <code>Map</code> of all branches.
   * @throws AVCInvalidStateException If the processor is in an invalid state.
   */
  Map getBranchPlayers() throws AVCInvalidStateException;

  /**
   * Gets the player of a branch.
   * @param uid Unique identifier of the branch.
   * @return Player of the branch.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  Player getBranchPlayer(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Gets the data source of a branch.
   * @param uid Unique identifier of the branch to fetch the source for.
   * @return <code>DataSource</code> of the branch identified by <code>uid</code>.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  DataSource getBranchDataSource(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Gets the format of the branch's output.
   * @param uid Unique identifier of the branch.
   * @return The output format of the branch.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  Format getBranchFormat(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Gets the controls of a graph branch.
   * @param uid Unique identifier of the branch for which controls are fetched.
   * @return A List of Controls associated with this graph branch.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  List getProcessorControls(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Creates a new graph branch.
   * @param params Parameters of the new branch.
   * @return The unique identifier of the new branch.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor is in an invalid state.
   */
  IAVCUid createGraphBranch(AVCGraphBranchParams params) throws AVCInvalidStateException;

  /**
   * Builds the specified branch; a branch that cannot be built is closed and removed.
   * @param uid Unique identifier of the branch to build.
   * @return True if the graph branch was built. False otherwise.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  boolean buildBranch(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Removes a branch, then stops and closes it.
   * @param uid Unique identifier of the branch to destroy.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  void destroyBranch(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Starts the specified branch, or every branch for ALL_BRANCHES, if it is stopped.
   * @param uid Unique identifier of the branch to start.
   * @return True if a graph branch was started. False otherwise.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  boolean startBranch(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Stops the specified branch, or every branch for ALL_BRANCHES, if it is playing.
   * @param uid Unique identifier of the branch to stop.
   * @return True if a graph branch was stopped. False otherwise.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  boolean stopBranch(IAVCUid uid) throws AVCInvalidStateException;

  /**
   * Gets the branch state. This may be one of {@link #STATE_NOT_PROCESSED}, {@link #STATE_STOPPED} or {@link #STATE_PLAYING}.
   * @param uid Unique identifier of the branch.
   * @return State of the branch.
   * @throws qnext.peernode.video.exception.AVCInvalidStateException If the processor or branch is in an invalid state.
   */
  int getBranchState(IAVCUid uid) throws AVCInvalidStateException;
}
