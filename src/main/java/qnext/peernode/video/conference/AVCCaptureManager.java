package qnext.peernode.video.conference;

import com.ibm.media.codec.video.VideoCodec;
import com.sun.media.controls.BitRateAdapter;

import java.util.Iterator;
import java.util.List;

import javax.media.Control;
import javax.media.Owned;
import javax.media.control.IThreadPriorityControl;
import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.settings.AvcDynamicConfig;
import qnext.peernode.video.capture.CaptureSession;
import qnext.peernode.video.capture.MediaInfo;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.rate.BitRateController;
import qnext.peernode.video.transmitter.Transmitter;
import qnext.services.api.PeerMenuAPI;

/**
 * Controls lifecycle of the capture sessions of the host machine
 */
public class AVCCaptureManager
{
    /** Inactive - undetermined state for a specific media type */
    public static final int INACTIVE = 0;
    /** Capture is initializing, not running */
    public static final int INITIALIZING = 1;
    /** Capture is running */
    public static final int CAPTURING = 2;
    /** Capture is transmitting */
    public static final int TRANSMITTING = 3;
    /** Capture is being closed */
    public static final int CLOSING = 4;
    
    /** Receives the media events of both capture sessions */
    private IAVCMediaListener mediaListener = new CaptureMediaListener();
    /** Audio capture is associated with this instance */
    private CaptureSession audioCapture = null;
    /** This is its encoding branch uid */
    private IAVCUid audioBranchUid = null;
    /** Video capture is associated with this instance */
    private CaptureSession videoCapture = null;
    /** This is its encoding branch uid */
    private IAVCUid videoBranchUid = null;
    /** Transmitter of the audio stream */
    private Transmitter audioTransmission = null;
    /** Transmitter of the video stream */
    private Transmitter videoTransmission = null;
    /** State, one of the state constants above */
    private int audioState = 0;
    /** State, one of the state constants above */
    private int videoState = 0;
    /** True when transmitting audio will be requested once capture is created */
    private boolean audioRequested = false; 
    /** True when transmitting video will be requested once capture is created */
    private boolean videoRequested = false;
    /** Parameters for this instance */
    private IAVCParams params;
    /** Lock for AudioCapture track */
    private final Object audioLock = new Object();
    /** Lock for VideoCapture track */
    private final Object videoLock = new Object();
    /** Peer API, supplies the client thread id and the UDP manager */
    private PeerMenuAPI peerMenuApi;
    /** For passing to capture thread. */
    private ConferenceListener context;    
    /** Stores context used in asynchronous methods */
    private SubscriberParticipant audioCallback = null;
    /** Stores context used in asynchronous methods */
    private SubscriberParticipant videoCallback = null;
    /** Whether the encoding branches are paused (stopped) */
    private boolean paused = false;
    /** Video bit rate control */
    private BitRateController bitRateController = null;
    /** Will be notified of capture state changes */
    private CaptureStateListener stateListener = null;

    /**
     * Constructs a capture session instance but doesn't start streaming
     * 
     * @param params capture parameters
     * @param peerMenuApi peer API used for transmission
     * @param context for passing to capture thread.
     */
    AVCCaptureManager(IAVCParams params, PeerMenuAPI peerMenuApi, ConferenceListener context)
    {
        this.params = params;
        this.peerMenuApi = peerMenuApi;
        this.context = context;
    }

	/**
     * @return audio state, one of the state constants.
     */
    public int getAudioState() 
    {
        return audioState;
    }

    /**
     * @return video state, one of the state constants.
     */
    public int getVideoState()
    {
        return videoState;
    }

    /**
     * Change state of the audio capture and notify user
     * 
     * @param newState 
     */
    private void setAudioState(int newState)
    {
        // The listener is told only when a state leaves CLOSING for INACTIVE or CAPTURING. Other
        // transitions are silent. The argument passed is the media type, 0 for audio.
        int oldState = audioState;
        audioState = newState;
        if (stateListener != null && oldState == CLOSING && 
                (newState == INACTIVE || newState == CAPTURING))
        {
            stateListener.onChange(IAVCMediaInfo.TYPE_AUDIO);
        }
    }
    
    /**
     * Change state of the video capture and notify user
     * 
     * @param newState 
     */
    private void setVideoState(int newState)
    {
        // The listener is told only when a state leaves CLOSING for INACTIVE or CAPTURING. Other
        // transitions are silent. The argument passed is the media type, 1 for video.
        int oldState = videoState;
        videoState = newState;
        if (stateListener != null && oldState == CLOSING && 
                (newState == INACTIVE || newState == CAPTURING))
        {
            stateListener.onChange(IAVCMediaInfo.TYPE_VIDEO);
        }
    }

    /**
     * Transform a state Id to its name
     * 
     * @param state
     * @return the state name
     */
    private static String stateName(int state)
    {
        switch (state)
        {
        case INACTIVE:
            return "Inactive";
        case INITIALIZING:
            return "Initializing";
        case CAPTURING:
            return "Capturing";
        case TRANSMITTING:
            return "Transmitting";
        case CLOSING:
            return "Closing";
        default:
            throw new IllegalArgumentException("Invalid state: " + state);
        }
    }

    /**
     * Set the object that will be notified of capture state changes
     * 
     * @param listener
     */
    public void setStateListener(CaptureStateListener listener)
    {
        stateListener = listener;
    }
    
    /**
     * @return our media manager parameters
     * Get and set API for captures
     */
    public IAVCParams getParams()
    {
        return new DefaultAVCParams(params);
    }
    
    /**
     * Set new parameters. You won't affect video if video is capturing, you won't 
     * affect audio if audio is capturing
     * @param value the new parameters
     */
    public void setParams(IAVCParams value)
    {
        // If both captures are running, neither branch below assigns anything and only warnings
        // are logged. If only audio is running, only the video fields are copied. If only video is
        // running, only the audio fields are copied.
        if (audioState != INACTIVE)
        {
            AvcLog.logWarn("Capture", "Audio capture is running, can't set new parameters");
            if (videoState == INACTIVE)
            {
                // Can assign video parameters only, audio capture is running
                params.setVideoCapture(value.getVideoCapture());
                params.setVideoCaptureFormat(value.getVideoCaptureFormat());
                params.setVideoEncoding(value.getVideoEncoding());
                return;
            }
        }
        if (videoState != INACTIVE)
        {
            AvcLog.logWarn("Capture", "Video capture is running, can't set new parameters");
            if (audioState == INACTIVE)
            {
                // Can assign audio parameters only, video capture is running
                params.setAudioCapture(value.getAudioCapture());
                params.setAudioCaptureFormat(value.getAudioCaptureFormat());
                params.setAudioEncoding(value.getAudioEncoding());
            }
        }
        else
        {
            // Video is inactive and audio is inactive (otherwise we returned above),
            // can change parameters to new values
            params = new DefaultAVCParams(value);
        }
    }

    /**
     * Callback listener for common media interface
     * Needed because we don't want a direct reference from
     * the event manager to the capture session 
     */
    IAVCMediaListener getMediaListener()
    {
        return mediaListener;
    }

    /**
     * @return the video bit rate controller, null if it was not yet initialized.
     */
    public BitRateController getBitRateController()
    {
        return bitRateController;
    }

    /**
     * Creates and opens the audio capture if there is none yet
     * 
     * @return true if the existing audio capture is already configured
     */
    boolean initAudioCapture()
    {
        synchronized (audioLock)
        {
            // The state is set to INITIALIZING even when the capture already exists.
            setAudioState(INITIALIZING);
            if (audioCapture == null)
            {
                // A new capture returns false. Its branch is created later by the created event
                // (action 0), not by the caller.
                audioCapture = new CaptureSession(mediaListener, 0, params, context, peerMenuApi);
                audioCapture.start();
                return false;
            }
            return audioCapture.isConfigured();
        }
    }

    /**
     * Creates and opens the video capture if there is none yet
     * 
     * @return true if the existing video capture is already configured
     */
    boolean initVideoCapture()
    {
        synchronized (videoLock)
        {
            setVideoState(INITIALIZING);
            if (videoCapture == null)
            {
                videoCapture = new CaptureSession(mediaListener, 1, params, context, peerMenuApi);
                videoCapture.start();
                return false;
            }
            return videoCapture.isConfigured();
        }
    }

    /**
     * Requests audio transmission; it starts once the encoding branch is configured
     * 
     * @param callback passed to the transmitter
     */
    void requestAudioTransmission(SubscriberParticipant callback)
    {
        synchronized (audioLock)
        {
            // Duplicate requests are ignored while one is pending, while transmitting or while
            // closing.
            if (!audioRequested && audioState != TRANSMITTING && audioState != CLOSING)
            {
                audioRequested = true;
                // The callback is stored before the capture is initialized, because the media
                // events that follow read it.
                audioCallback = callback;
                // True means the capture is already configured, so no created event will come and
                // the branch must be created here.
                if (initAudioCapture())
                {
                    setAudioState(INITIALIZING);
                    createBranch(audioCapture.getManipulator());
                }
            }
        }
    }

    /**
     * Requests video transmission; it starts once the encoding branch is configured
     * 
     * @param callback passed to the transmitter
     */
    void requestVideoTransmission(SubscriberParticipant callback)
    {
        synchronized (videoLock)
        {
            if (!videoRequested && videoState != TRANSMITTING && videoState != CLOSING)
            {
                videoRequested = true;
                // A controller exists only when the dynamic control mode is not 1. It is created
                // before the capture so applyVideoBitRate finds it on the configured event.
                if (1 != AvcDynamicConfig.getInstance().getInt("avc.dynamic.control.mode"))
                {
                    bitRateController = new BitRateController();
                }
                videoCallback = callback;
                // True means the capture is already configured, so no created event will come and
                // the branch must be created here.
                if (initVideoCapture())
                {
                    setVideoState(INITIALIZING);
                    createBranch(videoCapture.getManipulator());
                }
            }
        }
    }

    /**
     * Internal event handler for capture session notifications
     *  It converts capture generated media events to common media events 
     */
    class CaptureMediaListener implements IAVCMediaListener
    {
        /**
         * Handler routine for media events
         * @param evt Media event instance
         */
        public void mediaUpdate(AVCEventMedia evt)
        {
            IAVCMediaInfo mediaInfo = evt.getMediaInfo();
            int action = evt.getAction();
            IAVCUid branchUid = evt.getBranchUid();
            int type = mediaInfo.getType();
            //
            // handle created (0), configured (1), branch removed (4, 5) and capture closed (6)
            // media type: audio (0), video (1)
            //
            if (action == AVCEventMedia.ACTION_MEDIA_AVAILABLE)
            {
                // Action 0 means the capture was created. If transmission was requested, the
                // encoding branch is created here, and its configured event (action 1) starts the
                // transmitter.
                if (type == IAVCMediaInfo.TYPE_AUDIO)
                {
                    IAVCMediaManipulator manipulator = audioCapture.getManipulator();
                    // Create graph branch when capture is created and if needed
                    if (audioRequested && manipulator != null)
                    {
                        setAudioState(INITIALIZING);
                        createBranch(manipulator);
                    }
                    else
                    {
                        setAudioState(CAPTURING);
                    }
                    List branchesUids = mediaInfo.getBranchesUids();
                    // A capture created without any branch is closed at once.
                    if (branchesUids == null || branchesUids.size() <= 0)
                    {
                        AvcLog.logWarn("Capture", "No branches created, closing audio capture");
                        stopAudio();
                    }
                }
                else if (type == IAVCMediaInfo.TYPE_VIDEO)
                {
                    IAVCMediaManipulator manipulator = videoCapture.getManipulator();
                    // Create graph branch when capture is created and if needed
                    if (videoRequested && manipulator != null)
                    {
                        setVideoState(INITIALIZING);
                        createBranch(manipulator);
                    }
                    else
                    {
                        setVideoState(CAPTURING);
                    }
                    List branchesUids = mediaInfo.getBranchesUids();
                    // A capture created without any branch is closed at once.
                    if (branchesUids == null || branchesUids.size() <= 0)
                    {
                        AvcLog.logWarn("Capture", "No branches created, closing video capture");
                        stopVideo();
                    }
                }
            }
            else if (action == AVCEventMedia.ACTION_MEDIA_BRANCH_PROCESSED)
            {
                // Only our own encoding branch gets priority or bit rate setup and starts
                // transmission. Any other configured branch of the capture is just started.
                if (type == IAVCMediaInfo.TYPE_AUDIO && branchUid.equals(audioBranchUid))
                {
                    if (audioCapture != null)
                    {
                        applyAudioPriority(mediaInfo); 
                        // This applies the current paused flag, so a branch configured after
                        // setPaused matches the other branch.
                        audioCapture.toggleBranch(audioBranchUid, paused);
                        // Transmit if needed
                        if (audioRequested && audioCallback != null)
                        {
                            transmitAudio(audioCallback);
                            // The callback is cleared so a repeated configured event can't start a
                            // second transmitter.
                            audioCallback = null;
                        }
                    }
                }
                else if (type == IAVCMediaInfo.TYPE_VIDEO && branchUid.equals(videoBranchUid))
                {
                    if (videoCapture != null)
                    {
                        applyVideoBitRate(mediaInfo);
                        videoCapture.toggleBranch(videoBranchUid, paused);
                        // Transmit if needed
                        if (videoRequested && videoCallback != null)
                        {
                            transmitVideo(videoCallback);
                            // The callback is cleared so a repeated configured event can't start a
                            // second transmitter.
                            videoCallback = null;
                        }
                    }
                }
                else
                {
                    // Another branch of the capture was configured: start it
                    try
                    {
                        IAVCMediaManipulator manipulator = getManipulator(type);
                        // Null once the capture is closed: nothing is left to start.
                        if (manipulator != null)
                            manipulator.startGraphBranch(branchUid);
                    }
                    catch (AVCInvalidStateException ex)
                    {
                        AvcLog.logError("Capture", "Error starting branch " + branchUid, ex);
                    }
                }
            }
            else if (action == AVCEventMedia.ACTION_MEDIA_BRANCH_CLOSED || action == AVCEventMedia.ACTION_MEDIA_BRANCH_FAILED)
            {
                // Actions 4 and 5 remove a branch. The cached uid is cleared only when it matches,
                // so removing some other branch keeps our encoding branch.
                if (branchUid != null)
                {
                    if (branchUid.equals(audioBranchUid))
                    {
                        audioBranchUid = null;
                    }
                    if (branchUid.equals(videoBranchUid))
                    {
                        videoBranchUid = null;
                    }
                }
                // Paused is reset only after both encoding branches are gone. A later branch
                // is then configured running until setPaused(true).
                if (audioBranchUid == null && videoBranchUid == null)
                {
                    paused = false;
                }
                // With no branches left the capture is closed. Otherwise the state returns to
                // CAPTURING, which notifies the listener after a destroyXBranch call set CLOSING.
                List branchesUids = mediaInfo.getBranchesUids();
                if (branchesUids == null || branchesUids.size() <= 0)
                {
                    if (type == IAVCMediaInfo.TYPE_AUDIO)
                    {
                        stopAudio();
                    }
                    else if (type == IAVCMediaInfo.TYPE_VIDEO)
                    {
                        stopVideo();
                    }
                }
                else
                {
                    if (type == IAVCMediaInfo.TYPE_AUDIO)
                    {
                        setAudioState(CAPTURING);
                    }
                    else if (type == IAVCMediaInfo.TYPE_VIDEO)
                    {
                        setVideoState(CAPTURING);
                    }
                }
            }
            else if (action == AVCEventMedia.ACTION_MEDIA_CLOSED)
            {
                if (audioBranchUid == null && videoBranchUid == null)
                {
                    paused = false;
                }
                // Requested is cleared before stopAudio, so no pending request survives the close.
                // Setting INACTIVE afterwards notifies the listener, because stopAudio left the
                // state at CLOSING if the capture still existed.
                if (type == IAVCMediaInfo.TYPE_AUDIO)
                {
                    audioRequested = false;
                    audioBranchUid = null;
                    stopAudio();
                    setAudioState(INACTIVE);
                }
                else if (type == IAVCMediaInfo.TYPE_VIDEO)
                {
                    // Requested is cleared before stopVideo, so no pending request survives the
                    // close. Setting INACTIVE afterwards notifies the listener, because stopVideo
                    // left the state at CLOSING if the capture still existed.
                    videoRequested = false;
                    videoBranchUid = null;
                    stopVideo();
                    setVideoState(INACTIVE);
                }
            }
        }
    }
    
    /**
     * Creates the default encoding branch of the manipulator's capture and
     * stores its uid as the audio or video branch uid.
     * 
     * @param manipulator manipulator of the capture
     */
    private void createBranch(IAVCMediaManipulator manipulator)
    {
        // Create default encoding branch and cache it
        int type = manipulator.getType();
        IAVCUid uid;
        try
        {
            uid = manipulator.createDefaultBranch(mediaListener);
        }
        catch (AVCInvalidStateException ex)
        {
            // On failure the cached uid keeps its previous value and the state stays INITIALIZING.
            AvcLog.logError("Capture", "Can't create " + MediaInfo.typeName(type) + 
                    " encoding branch");
            return;
        }
        // Any type other than 0 is stored as the video branch.
        if (type == IAVCMediaInfo.TYPE_AUDIO)
        {
            audioBranchUid = uid;
        }
        else
        {
            videoBranchUid = uid;
        }
    }

    /**
     * Connects the audio encoding branch to transmission 
     * and keeps it as the current audio transmitter
     * 
     * @param callback passed to the transmitter
     */
    private void transmitAudio(SubscriberParticipant callback)
    {
        setAudioState(TRANSMITTING);
        // Clearing requested lets a later request go through once this transmission stops.
        audioRequested = false;
        audioTransmission = createTransmission(audioCapture, audioBranchUid, callback);
    }

    /**
     * Connects the video encoding branch to transmission
     * and keeps it as the current video transmitter
     * 
     * @param callback passed to the transmitter
     */
    private void transmitVideo(SubscriberParticipant callback)
    {
        setVideoState(TRANSMITTING);
        // Clearing requested lets a later request go through once this transmission stops.
        videoRequested = false;
        videoTransmission = createTransmission(videoCapture, videoBranchUid, callback);
    }
    
    /**
     * Creates a transmitter
     * 
     * @param capture
     * @param uid
     * @param callback
     * @return the started transmitter, null if the capture is not ready
     */
    private Transmitter createTransmission(CaptureSession capture, IAVCUid uid, 
            SubscriberParticipant callback)
    {
        if (capture == null)
        {
            AvcLog.logWarn("Capture", "Can't transmit from null capture");
            return null;
        }
        String captureName = MediaInfo.typeName(capture.getCaptureType());
        boolean isAudio = capture.isAudioCapture();
        // Capture, manipulator and output stream must all exist. Each missing one returns null
        // without starting anything.
        if (!capture.isConfigured())
        {
            AvcLog.logError("Capture", "Can't transmit " + captureName + " before its capture is configured");
            return null;
        }
        
        IAVCMediaManipulator manipulator = capture.getManipulator();
        if (manipulator == null)
        {
            AvcLog.logError("Capture", "Can't transmit " + captureName + " before its capture is configured");
            return null;
        }

        DataSource ds = manipulator.getOutputStream(uid);
        if (ds == null)
        {
            AvcLog.logError("Capture", "Can't transmit " + captureName + " before its capture is configured");
            return null;
        }
        // The name is the media prefix plus the client thread id, e.g. id 42 gives "video.42".
        String name = isAudio ? "audio." : "video.";
        name += peerMenuApi.getClientThreadID();
        Transmitter transmission = new Transmitter(ds, name);
        transmission.start(isAudio, callback, peerMenuApi.getUDPManager());
        return transmission;
    }

    /**
     * @param type media type, 0 for audio, 1 for video
     * @return capture manipulator of the specified type
     * If the capture is closed it may be null
     */
    IAVCMediaManipulator getManipulator(int type)
    {
        // Each type is read under its own lock. The result is null once the capture is closed.
        // Types other than 0 and 1 throw.
        switch (type)
        {
            case 0:
                synchronized (audioLock)
                {
                    return audioCapture != null ? audioCapture.getManipulator() : null;
                }
            case 1:
                synchronized (videoLock)
                {
                    return videoCapture != null ? videoCapture.getManipulator() : null;
                }
            default:
                throw new IllegalArgumentException("Media type" + type);
        }
    }
    
    /**
     * Pauses or resumes the encoding branches of both captures
     * @param value true stops the branches, false starts them
     */
    void setPaused(boolean value)
    {
        // Only a change of value acts, so repeated calls do nothing. The flag is set before
        // toggling, so branches configured meanwhile pick up the new value.
        if (value != paused)
        {
            paused = value;
            synchronized (audioLock)
            {
                if (null != audioCapture)
                {
                    audioCapture.toggleBranch(audioBranchUid, value);
                }
            }
            synchronized (videoLock)
            {
                if (null != videoCapture)
                {
                    videoCapture.toggleBranch(videoBranchUid, value);
                }
            }
        }
    }
    
    /**
     * Stops audio transmission and closes the audio capture
     */
    private void stopAudio()
    {
        synchronized (audioLock)
        {
            // Transmission is stopped before the capture is closed, so the transmitter never reads
            // from a closed source.
            stopAudioTransmission();
            if (audioCapture != null)
            {
                // CLOSING is set only when a capture exists. Nulling it makes the next init create
                // a new capture.
                setAudioState(CLOSING);
                audioCapture.close();
                audioCapture = null;
            }
        }
    }

    /**
     * Stops video transmission and closes the video capture
     */
    private void stopVideo()
    {
        synchronized (videoLock)
        {
            // Transmission is stopped before the capture is closed, so the transmitter never reads
            // from a closed source.
            stopVideoTransmission();
            if (videoCapture != null)
            {
                // CLOSING is set only when a capture exists. Nulling it makes the next init create
                // a new capture.
                setVideoState(CLOSING);
                videoCapture.close();
                videoCapture = null;
            }
        }
    }

    /**
     * Stop streaming audio _immediately_ and destroy the audio encoding branch
     */
    void destroyAudioBranch()
    {
        synchronized (audioLock)
        {
            stopAudioTransmission();
            if (audioCapture != null && audioBranchUid != null)
            {
                try
                {
                    audioCapture.getManipulator().destroyGraphBranch(audioBranchUid);
                    audioBranchUid = null;
                    // Update state to closing to find out later if it was aborted
                    setAudioState(CLOSING);
                }
                catch (AVCInvalidStateException ex)
                {
                    AvcLog.logError("Capture", "Error destroying audio branch " + audioBranchUid, ex);
                }
            }
        }
    }
    
    /**
     * Stop streaming video _immediately_ and destroy the video encoding branch
     */
    void destroyVideoBranch()
    {
        synchronized (videoLock)
        {
            stopVideoTransmission();
            if (videoCapture != null && videoBranchUid != null)
            {
                try
                {
                    videoCapture.getManipulator().destroyGraphBranch(videoBranchUid);
                    videoBranchUid = null;
                    // Update state to closing to find out later if it was aborted
                    setVideoState(CLOSING);
                }
                catch (AVCInvalidStateException ex)
                {
                    AvcLog.logError("Capture", "Error destroying video branch " + videoBranchUid, ex);
                }
            }
        }
    }
 
    private void stopAudioTransmission()
    {
        // Clearing requested stops a pending request from transmitting on a later configured
        // event.
        audioRequested = false;
        if (audioTransmission != null)
        {
            audioTransmission.stop();
            audioTransmission.close();
            audioTransmission = null;
        }
    }

    private void stopVideoTransmission()
    {
        videoRequested = false;
        
        // The controller is dropped with the transmission. Only the next requestVideoTransmission
        // creates a new one.
        if (bitRateController != null)
        {
            bitRateController.clear();
            bitRateController = null;
        }
        if (videoTransmission != null)
        {
            videoTransmission.stop();
            videoTransmission.close();
            videoTransmission = null;
        }
    }

    /**
     * Raises the priority of the audio processor thread
     * 
     * @param mediaInfo
     */
    void applyAudioPriority(IAVCMediaInfo mediaInfo)
    {
        List controls = mediaInfo.getProcessorControls(audioBranchUid);
        
        for (Iterator control_it = controls.iterator(); control_it.hasNext(); )
        {
            Control controlObj = (Control) control_it.next();

            if (controlObj instanceof IThreadPriorityControl)
            {
                IThreadPriorityControl threadPriority = (IThreadPriorityControl) controlObj;

                AvcLog.logDebug("Processor", "Setting audio thread priority to 7");
                // MAX_PRIORITY is 10, so this sets 10 - 3 = 7, matching the log text.
                threadPriority.setThreadPriority(Thread.MAX_PRIORITY - 3);
            }
        }
    }
    
    /**
     * Pick out if it is the correct bit rate control for video
     * For dynamic bit-rate control
     * @param mediaInfo
     */
    void applyVideoBitRate(IAVCMediaInfo mediaInfo)
    {
        List controls = mediaInfo.getProcessorControls(videoBranchUid);

        for (Iterator control_it = controls.iterator(); control_it.hasNext(); )
        {
            Control controlObj = (Control) control_it.next();

            if (controlObj instanceof BitRateAdapter && controlObj instanceof Owned)
            {

                BitRateAdapter bitRate = (BitRateAdapter) controlObj;
                
                // Only adapters owned by a VideoCodec are added, and only while a controller
                // exists.
                if (bitRateController != null && ((Owned) bitRate).getOwner() instanceof VideoCodec)
                {
                    bitRateController.addControl(bitRate);
                }
                
            }
        }
    }

    /**
     * @return basic state info
     */
    @Override
    public String toString()
    {
        return describe(false);
    }

    /**
     * Dump state to string
     *  
     * @param allInfo true for including the capture session descriptions
     * @return synopsis
     */
    public String describe(boolean allInfo)
    {
        StringBuilder description = new StringBuilder();
        description.append("AVCCaptureManager: ").append(params);
        // Describe capture session states
        description.append("\n\taudioState=").append(stateName(audioState));
        // stateName throws for any value outside the five state constants.
        description.append("\n\tvideoState=").append(stateName(videoState));
        if (allInfo)
        {
            description.append("\n");
            if (audioCapture != null)
            {
                description.append(audioCapture.toString());
            } 
            if (videoCapture != null)
            {
                description.append(videoCapture.toString());
            }
        }
        // A branch uid is listed whenever it is cached, whether or not the branch is currently
        // enabled.
        if (audioBranchUid != null)
        {
            description.append("\n\tTransmitting audio from branch uid=").
                    append(this.audioBranchUid);
        }
        if (videoBranchUid != null)
        {
            description.append("\n\tTransmitting video from branch uid=").
                    append(this.videoBranchUid);
        }
        return description.toString();
    }
}
