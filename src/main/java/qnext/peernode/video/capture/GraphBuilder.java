package qnext.peernode.video.capture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Player;
import javax.media.Processor;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.SourceCloneable;

import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.AVCUid;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.IAVCUtility;
import qnext.peernode.video.MediaUtility;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;

/**
 * The {@link ProcessorApi} implementation for the
 * {@link AbstractProcessor} class.
 * 
 * @see ProcessorApi
 * @see AbstractProcessor
 */
class GraphBuilder implements ProcessorApi {
	protected static final boolean CLONEABLE_ENABLED = true;

	protected final IAVCUtility utility;
	protected DataSource          source;

	/** 0 while no input stream is set, 1 once it is set. */
	protected int                 state    = STATE_UNAVAILABLE;
	/**
	 * Maps each branch uid to its Branch. Every access to the map holds its lock. close, toString
	 * and the ALL_BRANCHES loops call synchronized Branch methods while holding it, so a thread
	 * holding a Branch lock must not then take this one.
	 */
	protected final Map           branches = new HashMap();

	/**
	 * Creates an instance of GraphBuilder object. <br>
	 * Note : the {@link #setSource(DataSource)} method can be used later to set
	 * the input stream.
	 * 
	 * @param objUtility
	 *            The {@link IAVCUtility} implementation to use to create the
	 *            other players.
	 */
	public GraphBuilder(final IAVCUtility objUtility) {
		this(objUtility, null);
	}

	/**
	 * Creates an instance of GraphBuilder object.
	 * 
	 * @param objUtility
	 *            The {@link IAVCUtility} implementation to use to create the
	 *            other players.
	 * @param objSource
	 *            Bottom datasource
	 */
	public GraphBuilder(final IAVCUtility objUtility, final DataSource objSource) {
		// Every cloneable source, processor and player is made through the utility, so a null one
		// is rejected before anything else.
		if (null == objUtility)
			throw new NullPointerException("IAVCUtility cannot be NULL");

		utility = objUtility;

		// The source is passed through the utility so branches can clone it; createGraphBranch
		// casts it to SourceCloneable. updateState moves to 1 only when this yields a non-null
		// source.
		source = drain(utility.createCloneableDataSource(objSource));

		updateState();
	}

	/**
	 * State only moves from 0 to 1 here; close is the only place that returns it to 0.
	 */
	private void updateState() {
		// update state if DataSource is not NULL
		if (STATE_UNAVAILABLE == state && null != source)
			state = STATE_AVAILABLE;
	}

	/*
	 * @see ProcessorApi#setSource(DataSource)
	 */
	public void setSource(DataSource objNewSource) throws AVCInvalidStateException {
		// A source can be set only while state is 0. After a constructor given a source, or a
		// previous setSource, this throws until close resets the state.
		if (STATE_UNAVAILABLE != state) {
			throw new AVCInvalidStateException("Input stream set already");
		}

		source = drain(utility.createCloneableDataSource(objNewSource));
		updateState();
	}

	/*
	 * @see ProcessorApi#getSource()
	 */
	public DataSource getSource() {
		return source;
	}

	/*
	 * @see ProcessorApi#getState()
	 */
	public int getState() {
		return state;
	}

	/*
	 * @see ProcessorApi#getSourceFormat()
	 */
	public Format getSourceFormat() {
		return MediaUtility.getSourceFormat(getSource());
	}

	/*
	 * @see ProcessorApi#close()
	 */
	public void close() {
		// Closes and drops every branch, then stops and disconnects the shared source. With state
		// back at 0, every checkReady call throws until setSource supplies a new source.
		synchronized (branches) {
			Iterator it = branches.values().iterator();
			while (it.hasNext()) {
				Branch branch = (Branch) it.next();
				branch.close();
			}
			branches.clear();

			// stop input stream
			if (null != source) {
				try {
					// A failed stop is only logged, so disconnect and the state reset still happen.
					source.stop();
				} catch (IOException e) {
					logError("Can't stop graph source stream", e);
				}
				source.disconnect();
				source = null;
			}

			// reset state
			state = STATE_UNAVAILABLE;
		}
	}

	/*
	 * @see ProcessorApi#getBranchesUids()
	 */
	public List getBranchesUids() {
		synchronized (branches) {
			// The keys are copied under the lock, so the returned list is a snapshot that later
			// branch creation or removal does not change.
			return Collections.unmodifiableList(new LinkedList(branches.keySet()));
		}
	}

	/*
	 * @see ProcessorApi#getBranchPlayers()
	 */
	public Map getBranchPlayers() throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// Only branches that have a player appear. A branch built with output encodings has none
		// and is left out. The result is a fresh map from uid to Player.
		Map objStates = new HashMap();
		synchronized (branches) {
			Iterator it = branches.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry cur = (Map.Entry) it.next();
				Branch branch = (Branch) cur.getValue();
				Player player = branch.getPlayer();
				if (null != player) {
					objStates.put(branch.getUid(), player);
				}
			}
		}
		return objStates;
	}

	/*
	 * @see ProcessorApi#getBranchPlayer(IAVCUid)
	 */
	public Player getBranchPlayer(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// An unknown uid raises IllegalArgumentException from getBranch, not
		// AVCInvalidStateException.
		return getBranch(uidBranch, true).getPlayer();
	}

	/*
	 * @see ProcessorApi#getBranchDataSource(IAVCUid)
	 */
	public DataSource getBranchDataSource(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// Each call returns a new clone of the branch output, or null while the branch has no
		// processor.
		return getBranch(uidBranch, true).createOutputSource();
	}

	/*
	 * @see ProcessorApi#getBranchFormat(IAVCUid)
	 */
	public Format getBranchFormat(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		return getBranch(uidBranch, true).getOutputFormat();
	}

	/*
	 * @see ProcessorApi#getProcessorControls(IAVCUid)
	 */
	public List getProcessorControls(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// Returns an empty list when the branch has neither processor nor player.
		return getBranch(uidBranch, true).getControls();
	}

	/*
	 * @see ProcessorApi#createGraphBranch
	 */
	public IAVCUid createGraphBranch(AVCGraphBranchParams objParams) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// create a new one
		IAVCUid uid = AVCUid.generate();
		// Each branch reads from its own clone of the shared source, so the branch's start, stop
		// and close act on that clone. The branch is only registered here; it is built later in
		// buildBranch.
		Branch branch = new Branch(uid, ((SourceCloneable) source).createClone(), objParams);
		synchronized (branches) {
			branches.put(uid, branch);
		}
		return uid;
	}

	/*
	 * @see ProcessorApi#buildBranch(IAVCUid)
	 */
	public boolean buildBranch(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// Builds the branch. A false result closes it and removes it from the map, so later lookups
		// with this uid throw IllegalArgumentException.
		Branch branch = getBranch(uidBranch, true);
		boolean built = branch.build();
		if (!built) {
			synchronized (branches) {
				branches.remove(uidBranch);
			}
			branch.close();
		}
		return built;
	}

	/*
	 * @see ProcessorApi#destroyBranch
	 */
	public void destroyBranch(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// Removes the branch from the map, then stops and closes it.
		Branch branch;
		synchronized (branches) {
			// The branch leaves the map before it is stopped, so no other call finds it half
			// closed.
			branch = (Branch) branches.remove(uidBranch);
		}
		if (null != branch) {
			try {
				branch.stop();
			} finally {
				branch.close();
			}
		}
	}

	/*
	 * @see ProcessorApi#startBranch(IAVCUid)
	 */
	public boolean startBranch(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// find branch
		boolean started = false;
		// With ALL_BRANCHES, every branch in state 101 is started, and the result is true if at
		// least one was. Branches in 100 or 102 are skipped. An exception from one branch ends the
		// loop, and branches already started stay started.
		if (ProcessorApi.ALL_BRANCHES.equals(uidBranch)) {
			synchronized (branches) {
				Iterator it = branches.values().iterator();
				while (it.hasNext()) {
					Branch branch = (Branch) it.next();
					if (STATE_STOPPED == branch.getState()) {
						branch.start();
						started = true;
					}
				}
			}
		} else {
			// An unknown uid gives false here rather than an exception.
			Branch b = getBranch(uidBranch, false);
			started = (null != b && STATE_STOPPED == b.getState());
			if (started)
				b.start();
		}
		return started;
	}

	/*
	 * @see ProcessorApi#stopBranch(IAVCUid)
	 */
	public boolean stopBranch(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		// find branch
		boolean stopped = false;
		// With ALL_BRANCHES, every branch in state 102 is stopped, and the result is true if at
		// least one was. Other branches are skipped, and an unknown single uid gives false.
		if (ProcessorApi.ALL_BRANCHES.equals(uidBranch)) {
			synchronized (branches) {
				Iterator it = branches.values().iterator();
				while (it.hasNext()) {
					Branch branch = (Branch) it.next();
					if (STATE_PLAYING == branch.getState()) {
						branch.stop();
						stopped = true;
					}
				}
			}
		} else {
			Branch b = getBranch(uidBranch, false);
			stopped = (null != b && STATE_PLAYING == b.getState());
			if (stopped)
				b.stop();
		}
		return stopped;
	}

	/*
	 * @see ProcessorApi#getBranchState(IAVCUid)
	 */
	public int getBranchState(IAVCUid uidBranch) throws AVCInvalidStateException {
		// see if state is allowed
		checkReady();

		return getBranch(uidBranch, true).getState();
	}

	/**
	 * Get the branch with specified uid.
	 * 
	 * @param uidBranch
	 *            The branch uid to search.
	 * @param bCheckBuilt
	 *            True if an exception must be thrown when no branch exists
	 *            with this uid; false to return NULL in that case.
	 * @return The {@link Branch} instance, or NULL if none exists and
	 *         bCheckBuilt is false.
	 * @throws IllegalArgumentException
	 *             If bCheckBuilt is true and no branch exists with this uid.
	 */
	protected final Branch getBranch(IAVCUid uidBranch, boolean bCheckBuilt) {
		// The lock covers only the lookup; the returned branch is used after the lock is released.
		Branch rz;
		synchronized (branches) {
			rz = (Branch) branches.get(uidBranch);
		}

		// signal a missing branch if required
		if (bCheckBuilt && null == rz)
			throw new IllegalArgumentException("No branch created with uid : " + uidBranch);

		// return branch
		return rz;
	}

	/**
	 * Check the current graph processor state to see if all conditions are met
	 * for an effective graph processing.
	 * 
	 * @throws AVCInvalidStateException
	 *             If the graph processor is not ready to perform operation
	 */
	protected final void checkReady() throws AVCInvalidStateException {
		// check state
		if (STATE_AVAILABLE != state)
			throw new AVCInvalidStateException("No input stream set yet");
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		synchronized (branches) {
			// Each Branch.toString calls getOutputFormat, which may create that branch's output
			// source as a side effect.
			StringBuilder sb = new StringBuilder().append("Graph branches:");
			if (branches.size() > 0) {
				Iterator it = branches.values().iterator();
				while (it.hasNext()) {
					Branch branch = (Branch) it.next();
					sb.append("\n\t").append(branch.toString());
				}
			} else {
				sb.append(" None");
			}
			return sb.toString();
		}
	}

	/**
	 * Starts a cloneable master and reads each of its push streams whenever they have data: its
	 * clones only get the buffers read from the master. close stops it.
	 * 
	 * @param objMaster
	 *            The cloneable master, may be NULL.
	 * @return objMaster
	 */
	private static DataSource drain(DataSource objMaster) {
		if (objMaster instanceof PushBufferDataSource) {
			PushBufferStream[] streams = ((PushBufferDataSource) objMaster).getStreams();
			for (int i = 0; i < streams.length; i++) {
				streams[i].setTransferHandler(new BufferTransferHandler() {
					public void transferData(PushBufferStream stream) {
						try {
							stream.read(new Buffer());
						} catch (IOException e) {
							logError("Can't read cloneable master stream", e);
						}
					}
				});
			}
			try {
				objMaster.start();
			} catch (IOException e) {
				logError("Can't start cloneable master stream", e);
			}
		}
		return objMaster;
	}

	/**
	 * Log message as information.
	 * 
	 * @param strMsg
	 *            The log message
	 */
	protected static void logInfo(String strMsg) {
		// Information messages go out at debug level.
		AvcLog.logDebug("Graph Builder", strMsg);
	}

	/**
	 * Log message as error.
	 * 
	 * @param strMsg
	 *            The log message
	 */
	protected static void logError(String strMsg, Throwable objError) {
		// Error messages go out at warn level.
		AvcLog.logWarn("Graph Builder", strMsg, objError);
	}

	/**
	 * The structure used for each existing branch. It has all information
	 * related to this branch, the processor used to create this branch and all
	 * player used to play the data reached by this branch.
	 * 
	 * @see Player
	 * @see Processor
	 */
	private class Branch {
		/**
		 * The branch unique identifier.
		 */
		private final IAVCUid                    uid;
		/**
		 * The DataSource instance which provides stream data for this branch.
		 */
		private final DataSource                 source;
		/**
		 * The instance which contains all parameters and data associated with
		 * this branch
		 */
		private final AVCGraphBranchParams       params;
		/**
		 * The processor instance used to build this branch.
		 * 
		 * @see Processor
		 */
		private Processor                        processor    = null;
		/**
		 * The datasource which provides data produced by the processor.
		 * 
		 * @see DataSource
		 */
		private DataSource                       outputSource = null;
		/**
		 * The player used to play the media provided by the processor.
		 * 
		 * @see Player
		 */
		private Player                           player       = null;
		/**
		 * The state of this branch: 100 when not built, 101 when stopped and
		 * 102 when started.
		 */
		private int state = STATE_NOT_PROCESSED;

		/**
		 * Creates a new instance of a branch structure.
		 * 
		 * @param objUid
		 *            The new branch uid. Must NOT be NULL.
		 * @param objSource
		 *            The {@link DataSource} used to provide stream data for
		 *            this branch. Must NOT be NULL.
		 * @param objParams
		 *            The parameters used to create this graph branch. May be
		 *            NULL.
		 * @throws NullPointerException
		 *             If uid or source stream is NULL.
		 */
		public Branch(IAVCUid objUid, DataSource objSource, AVCGraphBranchParams objParams) {
			// uid and source are required. A null params means no encodings or effects, and build
			// then creates a player.
			if (null == objUid)
				throw new NullPointerException("uid");
			if (null == objSource)
				throw new NullPointerException("sourceStream");

			uid = objUid;
			source = objSource;
			params = objParams;
		}

		/**
		 * Get the uid of this branch.
		 * 
		 * @return The branch uid
		 */
		public IAVCUid getUid() {
			return uid;
		}

		/**
		 * Get the DataSource object used to provide input data.
		 * 
		 * @return The source object used as input datasource
		 * @see DataSource
		 */
		public DataSource getSource() {
			return source;
		}

		/**
		 * Get the parameters used to create this branch.
		 * 
		 * @return The parameters used to create the branch
		 */
		public AVCGraphBranchParams getParams() {
			return params;
		}

		/**
		 * Get the state of this branch.
		 * 
		 * @return The state of the branch: 100 when not built, 101 when
		 *         stopped and 102 when started.
		 */
		public int getState() {
			return state;
		}

		/**
		 * Get the processor used to create this branch.
		 * 
		 * @return The processor used by this branch. Will return NULL if this
		 *         branch was not yet built.
		 * @see Processor
		 */
		public synchronized Processor getProcessor() {
			return processor;
		}

		/**
		 * Get the player used to play the data provided by the processor used
		 * to build this branch
		 * 
		 * @return The player used to play this branch. Will return NULL if this
		 *         branch was not yet built.
		 * @see Player
		 */
		public synchronized Player getPlayer() {
			return player;
		}

		/**
		 * Get the format of the output object produced by the processor used to
		 * build this branch.
		 * 
		 * @return The output format produced by the branch processor. Will
		 *         return NULL if this branch was not yet built.
		 * @see Processor
		 */
		public synchronized Format getOutputFormat() {
			if (null == processor)
				return null;
			if (null == outputSource) {
				// Shares lazy creation with createOutputSource: whichever runs first wraps the
				// processor output, and later calls reuse that wrapper.
				outputSource = drain(utility.createCloneableDataSource(processor.getDataOutput()));
			}
			return (null != outputSource ? MediaUtility.getSourceFormat(outputSource) : null);
		}

		/**
		 * Get the output stream produced by the processor used to build this
		 * branch. The first time this method is called, the appropriate
		 * {@link DataSource} instance is created to buffer the data; every
		 * call returns a clone of it.
		 * 
		 * @return The output stream produced by the branch processor. Will
		 *         return NULL if this branch was not yet built.
		 * @see Processor
		 * @see DataSource
		 */
		public synchronized DataSource createOutputSource() {
			if (null == processor)
				return null;
			if (null == outputSource) {
				outputSource = drain(utility.createCloneableDataSource(processor.getDataOutput()));
			}
			// Callers always get a fresh clone; the shared wrapper itself is stopped and
			// disconnected only in close.
			return (null != outputSource ? ((SourceCloneable) outputSource).createClone() : null);
		}

		/**
		 * Get all registered controls from both processor and player used to
		 * build this branch.
		 * 
		 * @return The list of controls for this branch. The list is created by
		 *         grouping all controls of the processor with all ones on the
		 *         player. If no controls are available this method returns an
		 *         empty list.
		 * @see Processor
		 * @see Player
		 */
		public synchronized List getControls() {
			// get processor controls
			int size = 0;
			// Both arrays are read first so the list gets its exact capacity. Processor controls
			// come before player controls; for example, 3 processor and 2 player controls give a
			// list of 5 with the processor's first. With none, the immutable empty list is
			// returned.
			Control[] vectProcessor = null;
			if (null != processor) {
				vectProcessor = processor.getControls();
				size += vectProcessor.length;
			}

			// get player controls
			Control[] vectPlayer = null;
			if (null != player) {
				vectPlayer = player.getControls();
				size += vectPlayer.length;
			}

			// get them all in a list
			if (size > 0) {
				List rz = new ArrayList(size);
				if (null != vectProcessor)
					rz.addAll(Arrays.asList(vectProcessor));
				if (null != vectPlayer)
					rz.addAll(Arrays.asList(vectPlayer));
				return rz;
			}
			return Collections.emptyList();
		}

		/**
		 * Build this branch. This means that initially instances of
		 * {@link Processor} and {@link Player} will be created. If an output
		 * encoding was defined, the player will not be also created.
		 * 
		 * @return true if successful built this branch; false if the processor
		 *         or the player could not be created.
		 * @see Processor
		 * @see Player
		 * @throws AVCInvalidStateException
		 *             If the branch is already built or the source stream
		 *             could not be started.
		 */
		public synchronized boolean build() throws AVCInvalidStateException {
			// check state
			checkState(false); // must not be built yet

			// build parameter signals if a player must be created
			boolean buildPlayer = true;
			// Any non-empty encoding list means no player is built, and the processor output is
			// left to createOutputSource callers.
			if (null != params && !params.getOutputEncodings().isEmpty()) {
				buildPlayer = false;
			}

			// Make sure the source stream is started
			try {
				// The cloned source is started before the processor is created from it. An
				// IOException becomes AVCInvalidStateException with the state still 100.
				source.start();
			} catch (IOException e) {
				throw new AVCInvalidStateException("IOException starting source stream: " + e.getMessage());
			}

			// create processor
			processor = utility.createProcessor(source,
					new ContentDescriptor(ContentDescriptor.RAW),
					null != params? params.getOutputEncodings(): null,
					null != params ? params.getEffects() : null);

			// check creation
			if (null == processor)
				return false;

			// see if a player is needed
			if (buildPlayer) {
				// create player
				processor.start();
				// The processor is started so its output can feed the player. This call also
				// creates the shared output wrapper and gives the player a clone of it.
				player = utility.createPlayer(createOutputSource());
				// On a null player this returns false with the state still 100, while processor
				// and output wrapper stay set until close.
				if (null == player)
					return false;
			}
			// A built branch reports 101, stopped, even when the processor was started above;
			// start moves it to 102.
			state = STATE_STOPPED;

			// return result
			return true;
		}

		/**
		 * Starts execution of this branch, which starts processings data
		 * generated by the source and of course playing output.
		 * 
		 * @see Processor
		 * @see Player
		 * @throws AVCInvalidStateException
		 *             The specified branch is currently not built or the source
		 *             stream could not be started.
		 */
		public synchronized void start() throws AVCInvalidStateException {
			// check state
			checkState(true); // must be built

			// start source
			if (null != source) {
				// Started upstream first: source, then processor, then player.
				try {
					source.start();
				} catch (IOException e) {
					throw new AVCInvalidStateException("IOException starting source stream: " + e.getMessage());
				}
			}
			if (null != processor)
				processor.start();
			if (null != player)
				player.start();

			// change state to started
			state = STATE_PLAYING;
		}

		/**
		 * Stop execution of this branch, which stops processing of data
		 * generated by the source and of course stops playing output.
		 * 
		 * @see Processor
		 * @see Player
		 * @throws AVCInvalidStateException
		 *             The specified branch is currently not built or the source
		 *             stream could not be stopped.
		 */
		public synchronized void stop() throws AVCInvalidStateException {
			// check state
			checkState(true); // must be built

			// stop source
			if (null != source) {
				// Stopped source first, so the processor and player receive no further data before
				// they stop.
				try {
					source.stop();
				} catch (IOException e) {
					throw new AVCInvalidStateException("IOException stopping source stream: " + e.getMessage());
				}
			}
			if (null != processor)
				processor.stop();
			if (null != player)
				player.stop();

			// change state to stopped
			state = STATE_STOPPED;
		}

		/**
		 * Closes all objects related to this branch and clears all players and
		 * processors graphs.
		 */
		public synchronized void close() {
			// close output stream, if any belonging to this branch
			if (null != outputSource) {
				// Released downstream first: output wrapper, player, processor, then source. A
				// failed stop is only logged and the rest is still closed.
				try {
					outputSource.stop();
				} catch (IOException e) {
					logError("Can't stop branch output stream", e);
				}
				outputSource.disconnect();
				outputSource = null;
			}

			// close player
			if (null != player) {
				player.close();
				player = null;
			}

			// close processor
			if (null != processor) {
				processor.close();
				processor = null;
			}

			// close source
			if (null != source) {
				try {
					source.stop();
				} catch (IOException e) {
					logError("Can't stop branch source stream", e);
				}
				// The source field is final, so it stays referenced after disconnect.
				source.disconnect();
			}

			// reset the state to start fresh
			state = STATE_NOT_PROCESSED;
		}

		/**
		 * Checks whether this branch is built or not.
		 * 
		 * @param bCheckBuilt
		 *            True if this method must check if the branch is built;
		 *            false if must check if branch is not
		 * @throws AVCInvalidStateException
		 *             If system state is not correct
		 */
		private void checkState(boolean bCheckBuilt) throws AVCInvalidStateException {
			// With bCheckBuilt true, the state must be 101 or 102; with false, it must be 100.
			if (STATE_NOT_PROCESSED == state) {
				if (bCheckBuilt)
					throw new AVCInvalidStateException("Graph branch is not built for uid : " + uid);
			} else {
				if (!bCheckBuilt)
					throw new AVCInvalidStateException("Graph branch is already built for uid : " + uid);
			}
		}

		/*
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// getOutputFormat here may create the output wrapper as a side effect.
			return new StringBuilder().append("Branch: ").append("uid=").append(uid).append(", state=").append(state).append(
					", output format="
							).append(
					getOutputFormat()).append(", has player=").append(player != null).toString();
		}
	}
}
