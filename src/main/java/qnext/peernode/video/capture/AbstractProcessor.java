package qnext.peernode.video.capture;

import com.qnext.utility.BackgroundTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.Format;
import javax.media.Player;
import javax.media.protocol.DataSource;

import qnext.external.services.util.lang.ClassNameFormatter;
import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.MediaUtility;
import qnext.peernode.video.conference.ConferenceListener;
import qnext.peernode.video.conference.ConferenceRoot;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;

/**
 * Base class for all processors; it already implements common functionality.
 * Each instance will wrap a {@link DataSource} instance and a {@link ProcessorApi}
 * in order to facilitate usage, as well as dealing internally with all details 
 * like DataSource buffering, etc. 
 * 
 * @see DataSource
 */
public abstract class AbstractProcessor
{
    /** The source data on which the processor will act upon */
    private final DataSource source;
    /** The graph processor which will create and manage all branches for this processor */
    protected final ProcessorApi graph;

    /** The media manipulator instance used to offer support for media operations on it */
    protected MediaManipulator manipulator;

    /** Numeric id for this processor. */
    protected final int id;

    /** Type of processor. */
    protected final int type;

    /** The dispatcher object used to notify application of the processor destruction */
    protected final ConferenceListener   dispatcher;

    /** Map with the listeners registered for each branch uid */
    protected final Map listenersByUid = new HashMap();

    /** The media listener instance to receive all events from this processor branches */
    protected IAVCMediaListener listener = null;

    /**
     * Build an instance of the AVC media manipulator object.
     * 
     * @param objSource The source to manipulate through this media
     * @param nId The id of this processor
     * @param nType The type of this processor
     * @param objDispatcher The dispatcher to notify
     */
    AbstractProcessor( final DataSource objSource, final int nId, 
            final int nType, final ConferenceListener objDispatcher)
    {
        // The processor keeps its own cloneable wrapper of the given source.
        source = MediaUtility.getInstance().createCloneableDataSource( objSource);
        id = nId;
        type = nType;
        dispatcher = objDispatcher;
        // The graph receives that wrapper and passes it through createCloneableDataSource once
        // more. close stops the graph's source first, then this one.
        graph = new GraphBuilder( MediaUtility.getInstance(), source);
    }

		/**
		 * Creates an instance of the AVC media manipulator object.
		 * 
		 * @param objSource
		 *            The source to manipulate through this media
		 * @param nId
		 *            The id of this processor
		 * @param objDispatcher
		 *            The dispatcher to notify
		 */
		AbstractProcessor(final DataSource objSource, final int nId, final ConferenceListener objDispatcher)
		{
			// The type is taken from the given source before it is wrapped.
			this(objSource, nId, MediaUtility.getMediaType( objSource), objDispatcher);
		}

    /**
     * Get the id of this processor.
     * 
     * @return The identifier of the processor.
     */
    int getId()
    {
        return id;
    }

    /**
     * If the processor captures local media; MediaInfo stores it as capture.
     * @return True for a capture processor.
     */
    abstract boolean isCapture();

    /**
     * Get the type of processor of this instance.
     * 
     * @return The type of the processor.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Check whether this processor handles audio.
     * 
     * @return True if the type of this processor is TYPE_AUDIO.
     */
    public boolean isAudio()
    {
        return type == IAVCMediaInfo.TYPE_AUDIO;
    }

    /**
     * Get the state of the graph behind this one.
     * 
     * @return The state of the graph.
     */
    int getState()
    {
        return graph.getState();
    }

    /**
     * Set the main listener for this processor. It is added to every branch
     * created afterwards.
     * 
     * @param objListener The listener to set.
     */
    public void setListener( final IAVCMediaListener objListener)
    {
        listener = objListener;
    }

    /**
     * Get the default output format of this branch.
     * 
     * @return The default output format of the processor.
     */
    Format getOutputFormat()
    {
        return graph.getSourceFormat();
    }

    /**
     * Get the output format of the specified branch.
     * 
     * @param uidBranch The unique identifier of the processor branch.
     * @return The output format of the specified branch.
     */
    Format getBranchFormat( final IAVCUid uidBranch)
    {
        try
        {
            // Only AVCInvalidStateException becomes a null result; an unknown uid raises
            // IllegalArgumentException from the graph.
            return graph.getBranchFormat( uidBranch);
        }
        catch( AVCInvalidStateException e)
        {
            AvcLog.logWarn( "Processor", "Unable to retrieve output format", e);
        }
        return null;
    }

    /**
     * Returns the output data source of the specified branch.
     * 
     * @param uidBranch The unique identifier of the processor branch.
     * @return The output stream of the specified branch.
     */
    DataSource getBranchSource( final IAVCUid uidBranch)
    {
        try
        {
            return graph.getBranchDataSource( uidBranch);
        }
        catch( AVCInvalidStateException e)
        {
            AvcLog.logWarn( "Processor", "Unable to retrieve output stream", e);
        }
        return null;
    }

    /**
     * Get a list with all branches identifiers.
     * 
     * @return A list containing all currently living branches.
     * @see IAVCUid
     */
    List getBranchUids()
    {
        return graph.getBranchesUids();
    }

    /**
     * Get the list with all players of every branch.
     * Returns the player instance for all branches.
     * 
     * @return a map which contains the player for every branch.
     */
    Map getPlayers()
    {
        try
        {
            // Returns an immutable empty map while no source is set; otherwise a fresh map from
            // uid to player for branches that have a player.
            return graph.getBranchPlayers();
        }
        catch( AVCInvalidStateException e)
        {
            AvcLog.logWarn( "Processor", "Unable to retrieve players", e);
        }
        return Collections.emptyMap();
    }

    /**
     * Get the player instance for the given branch; and null if not yet started.
     * 
     * @param uidBranch The branch identifier to retrieve the player for.
     * @return The branch player.
     */
    Player getBranchPlayer( final IAVCUid uidBranch)
    {
        try
        {
            return graph.getBranchPlayer( uidBranch);
        }
        catch( AVCInvalidStateException e)
        {
            AvcLog.logWarn( "Processor", "Unable to retrieve players", e);
        }
        return null;
    }

    /**
     * Get the controls of all rendering elements on a branch.
     * All controls of the processor and its players are included.
     * 
     * @param uidBranch The branch identifier to retrieve the controls for.
     * @return All branch processor controls.
     */
    List getBranchControls( final IAVCUid uidBranch)
    {
        try
        {
            // Gives null on invalid state, while a branch with no controls gives an empty list.
            return graph.getProcessorControls( uidBranch);
        }
        catch( AVCInvalidStateException e)
        {
            AvcLog.logWarn( "Processor", "Unable to retrieve players", e);
        }
        return null;
    }

    /**
     * Get the manipulator interface.
     * 
     * @return The manipulator.
     */
    public IAVCMediaManipulator getManipulator()
    {
        // initialize if not already done
        if ( manipulator == null)
            manipulator = new MediaManipulator( this);
        // Created on first call and reused afterwards.
        return manipulator;
    }

    /**
     * Stops and closes the processor along with all the recorders and viewers.
     * Also stops and closes the data source.
     */
    public void close()
    {
        // first close any manipulator created for this media; use
        // this instead of the manipulator call to not create a new
        // manipulator object uselessly
    	if ( manipulator != null)
    		manipulator.release();

        // Shutdown runs on a background thread, so close returns before branches and source are
        // released.
        new BackgroundTask( ConferenceRoot.threadGroup,
                "AVC Close " + MediaInfo.typeName( type) + " graph for " + id, 
                true) {
            // Event 4 must go out before graph.close. dispatchEvent with ALL_BRANCHES takes its
            // uids from the graph, and after close the graph has none, so no branch listener would
            // be told.
            public void performTask() {
                // notify all branches that they are destroyed
                dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_CLOSED, ProcessorApi.ALL_BRANCHES);

                // clear all listeners so that they are not notified on internal events
                synchronized( listenersByUid) {
                    listenersByUid.clear(); // also includes main listener
                }

                // The graph closes every branch and its own source before this processor's source
                // is stopped.
                graph.close();
                try {
                	source.stop();
                } catch( IOException e) {
					AvcLog.logError("Processor", "Could not stop the graph", e);
                }
                source.disconnect();

                // The dispatcher is told last; getManipulator creates a manipulator here if none
                // existed.
                dispatcher.onEvent( new AVCEventMedia(AVCEventMedia.ACTION_MEDIA_CLOSED,
                		null, getManipulator())); 
            }
        }.start();
    }

    /**
     * Start everything.
     */
    public void start()
    {
        try
        {
            // Only branches in state 101 are started; branches not yet built or already started
            // are left as they are.
            startBranch( ProcessorApi.ALL_BRANCHES);
        }
        catch( AVCInvalidStateException e)
        {
			AvcLog.logError("Processor", "Could not start the graph", e);
        }
    }

    /**
     * Stop everything.
     */
    public void stop()
    {
        try
        {
            stopBranch( ProcessorApi.ALL_BRANCHES);
        }
        catch( AVCInvalidStateException e)
        {
			AvcLog.logError("Processor", "Could not stop the graph", e);
        }
    }

    /**
     * Add a new transmitter or receiver depending on a specified parameter.
     * The uid of this branch is returned immediately; the branch is built in
     * background and the client is notified through the provided listener.
     * 
     * @param objParams The parameters for this branch. May be NULL, if you want
     * only to retrieve the data (it must be processed outside).
     * @param objListener The listener for the newly created branch. Must NOT
     * be NULL.
     * @throws AVCInvalidStateException The add graph branch cannot be performed
     * if the current state is not valid.
     */
    protected IAVCUid addBranch( final AVCGraphBranchParams objParams, 
            final IAVCMediaListener objListener)
        throws AVCInvalidStateException
    {
        // The branch is registered at once, and listeners are attached before the background build
        // starts, so the build result event reaches them.
        IAVCUid uid = graph.createGraphBranch( objParams);
        addListener( uid, objListener);
        if ( null != listener) // add also general listener
            addListener( uid, listener);

        new BackgroundTask( ConferenceRoot.threadGroup,
                "AVC Build " + MediaInfo.typeName( type) + " branch " + uid + " for " + id, 
                true) {
            public void performTask() {
                try
                {
                    // Event 1 follows a successful build. On failure, event 5 is sent and then the
                    // listeners are dropped; a false result has already removed the branch from
                    // the graph.
                    if( graph.buildBranch( uid))
                        dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_PROCESSED, uid);
                    else
                    {
                        AvcLog.logWarn( "Processor", "Unable to build branch " + uid);
                        dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_FAILED, uid);
                        removeListeners( uid, null);
                    }
                }
                catch( AVCInvalidStateException e)
                {
                    AvcLog.logWarn( "Processor", "Unable to build branch " + uid, e);
                    dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_FAILED, uid);
                    removeListeners( uid, null);
                }
            }
        }.start();

        // The uid is returned before the build finishes; callers learn the outcome only through
        // event 1 or 5.
        return uid;
    }

    /**
     * Create a new branch for this processor for transmission or preview.
     * 
     * @param objListener The listener to signal events onto this branch
     * @return The uid for this branch.
     */
    abstract IAVCUid createBranch( final IAVCMediaListener objListener)
        throws AVCInvalidStateException;

    /**
     * Destroy an already existing branch.
     * 
     * @param uidBranch The branch description.
     */
    public void destroyBranch( final IAVCUid uidBranch)
        throws AVCInvalidStateException
    {
        new BackgroundTask( ConferenceRoot.threadGroup,
        		"AVC Destroy " + MediaInfo.typeName( type) + " branch " + uidBranch + " for " + id, 
                true) {
            public void performTask() {
                try
                {
                    // graph.destroyBranch removes, stops and closes the branch. Event 4 and listener
                    // removal happen even when it throws.
                    graph.destroyBranch(  uidBranch);
                }
                catch( AVCInvalidStateException e)
                {
                    AvcLog.logWarn( "Processor", "Unable to destroy branch " + uidBranch, e);
                }
                dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_CLOSED, uidBranch);
                removeListeners( uidBranch, null);
            }
        }.start();
    }

    /**
     * Starts just one graph branch; notification is sent only if the branch
     * was stopped.
     * 
     * @param uidBranch The branch to manipulate
     */
    public void startBranch( final IAVCUid uidBranch)
        throws AVCInvalidStateException
    {
        // With ALL_BRANCHES, event 2 goes to every branch uid once at least one branch was
        // started, not only to the ones started.
        if( graph.startBranch( uidBranch))
            dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_STARTED, uidBranch);
    }

    /**
     * Stops just one graph branch; notification is sent only if the branch
     * was started.
     * 
     * @param uidBranch The branch to manipulate
     */
    public void stopBranch( final IAVCUid uidBranch)
        throws AVCInvalidStateException
    {
        // With ALL_BRANCHES, event 3 goes to every branch uid once at least one branch was
        // stopped, not only to the ones stopped.
        if( graph.stopBranch( uidBranch))
            dispatchEvent( AVCEventMedia.ACTION_MEDIA_BRANCH_STOPPED, uidBranch);
    }

    // registers a listener for the given branch; the listener must not be NULL
    private void addListener( IAVCUid uidOwner, IAVCMediaListener objListener)
    {
        // A null listener raises IllegalArgumentException; a listener already in the list by
        // equals is not added twice.
        if( null != objListener)
        {
            synchronized( listenersByUid)
            {
                List vectListeners =(List)listenersByUid.get(uidOwner);
                if( null == vectListeners)
                {
                    vectListeners = new LinkedList();
                    listenersByUid.put( uidOwner, vectListeners);
                }
                if( ! vectListeners.contains( objListener))
                    vectListeners.add( objListener);
            }
        }
        else
        {
            // make it pretty clear what is wrong
            throw new IllegalArgumentException( "List with listeners is empty");
        }
    }

    // removes the given listeners of a branch; all of them if the list is NULL or empty
    public void removeListeners( IAVCUid uidOwner, List vectListeners)
    {
        synchronized( listenersByUid)
        {
            // A null or empty list drops the uid's whole entry, as in removeListeners(uid, null)
            // after a destroy or a failed build.
            if( null != vectListeners && vectListeners.size() > 0)
            {
                List vectCurrentListeners = (List)listenersByUid.get( uidOwner);
                if( null != vectCurrentListeners)
                    vectCurrentListeners.removeAll(vectListeners);
            }
            else
            {
                listenersByUid.remove( uidOwner);
            }
        }
    }

    // notifies the listeners of a branch, or of every branch, of a media event
    private void dispatchEvent( int nMediaEventType, IAVCUid uidOwner)
    {
        // if signal for all, send signal to every branch
        if( uidOwner == ProcessorApi.ALL_BRANCHES)
        {
            // ALL_BRANCHES is matched by reference here. Each uid from a snapshot of the graph's
            // branch list is then dispatched on its own.
            List vectBranches = getBranchUids();
            for( Iterator it=vectBranches.iterator(); it.hasNext();)
            {
                IAVCUid uid = (IAVCUid)it.next();
                if( null != uid)
                    dispatchEvent( nMediaEventType, uid);
            }
        }
        else
        {
            List vectListeners;
            synchronized( listenersByUid)
            {
                // A copy taken under the lock, so a concurrent add or remove can't disturb the
                // loop. The listeners are called after the lock is released.
                vectListeners = (List)listenersByUid.get( uidOwner);
                if( null != vectListeners)
                    vectListeners = new LinkedList( vectListeners);
            }
            if( null != vectListeners)
            {
                // One event object is shared by all listeners of the branch.
                AVCEventMedia evt = new AVCEventMedia( nMediaEventType,
                        uidOwner, getManipulator());
                for( int i=0, nSz=vectListeners.size(); i<nSz; ++i)
                    ((IAVCMediaListener)vectListeners.get( i)).mediaUpdate( evt);
            }
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The uid label prints the numeric id, and the graph text is appended directly after the
        // type name.
        return ClassNameFormatter.shortName( getClass())
                + ": uid=" + id
                + ", " + MediaInfo.typeName( type)
                + graph.toString();
    }
}
