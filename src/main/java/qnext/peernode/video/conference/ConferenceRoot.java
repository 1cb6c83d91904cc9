/*
 * Owns and wires the objects of one conference: the public ConferenceApi, capture manager,
 * Conference, ConferenceSubscriber, default call GUI and UDP session router. The other classes
 * reach each other through its getters. It also builds outgoing call request and response messages
 * from the current capture params and resolves a peer's presence text. It reports whether JMF's
 * Manager class can be loaded and refuses to toggle the default GUI while a call is running.
 */
package qnext.peernode.video.conference;

import javax.media.format.VideoFormat;

import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.capture.CaptureDevices;
import qnext.peernode.video.entry.CallManager;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.peernode.video.protocol.ResponseMessage;
import qnext.peernode.video.rate.BitRateController;
import qnext.peernode.video.rate.RateListener;
import qnext.peernode.video.transmitter.UdpSessionRouter;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Builds and wires one conference instance. conferenceApi is created first because the capture
 * manager, the media listener and the default GUI all take it. The presence router is created last
 * because it needs subscriber.
 */
public final class ConferenceRoot implements PresenceTextResolver {
    /**
     * Same value as CallStatusBase.STATUS_RINGING, so the event handler can compare the subscriber
     * status against either.
     */
    public static final int STATUS_RINGING = 100;

    /**
     * Checked once, when the class is initialised.
     */
    private static final boolean jmfAvailable = checkJmfAvailable();
    private final PeerMenuAPI menuApi;
    private final VideoNode videoNode;
    private final AvcConfiguration configurator;
    private final ConferenceApi conferenceApi;
    private final AVCCaptureManager captureManager;

    private final Conference conference;
    private final ConferenceSubscriber subscriber;
    private final UdpSessionRouter sessionRouter;
    private CallManager defaultGui;

    /**
     * One static group, shared by every instance and returned by ConferenceApi.getThreadGroup.
     */
    public static ThreadGroup threadGroup = new ThreadGroup("Qnext Video Conference - Plugin");

    public ConferenceRoot(PeerMenuAPI menuApi, VideoNode videoNode, AvcConfiguration configurator) {
        // Each null argument throws NullPointerException with a message before anything is built.
        if (null == menuApi) {
            throw new NullPointerException("Invalid PeerMenuAPI");
        }
        if (null == videoNode) {
            throw new NullPointerException("Invalid VideoNode");
        }
        if (null == configurator) {
            throw new NullPointerException("Invalid IAVCConfigurator");
        }

        this.menuApi = menuApi;
        this.videoNode = videoNode;
        this.configurator = configurator;

        // The video node serves as the PeerNodeMenu the API is built on.
        conferenceApi = new ConferenceApi(videoNode, this);
        captureManager = new AVCCaptureManager(new DefaultAVCParams(configurator), menuApi, conferenceApi);
        // Registered at construction so the capture manager hears local capture media events.
        conferenceApi.addMediaListener(captureManager.getMediaListener());
        conference = new Conference(this);
        subscriber = new ConferenceSubscriber(this, captureManager);
        // The default GUI starts enabled; setDefaultGuiEnabled(false) closes it.
        defaultGui = new CallManager(menuApi, conferenceApi);

        sessionRouter = new UdpSessionRouter(menuApi, subscriber);
    }

    public Conference getConference() {
        return conference;
    }

    public ConferenceSubscriber getSubscriber() {
        return subscriber;
    }

    public VideoNode getVideoNode() {
        return videoNode;
    }

    public UdpSessionRouter getSessionRouter() {
        return sessionRouter;
    }

    /**
     * Any permission string other than the video or audio ones gives 0.
     */
    protected int getMaxParticipantsFor(String perm) {
        if (perm.equals(VideoNode.PERFORM_VIDEO)) {
            return configurator.getMaxParticipants(IAVCConferenceInfo.MODE_VIDEO);
        } else if (perm.equals(VideoNode.PERFORM_AUDIO)) {
            return configurator.getMaxParticipants(IAVCConferenceInfo.MODE_AUDIO);
        }
        return 0;
    }

    public PeerMenuAPI getMenuApi() {
        return menuApi;
    }

    public ConferenceApi getConferenceApi() {
        return conferenceApi;
    }

    public AvcConfiguration getConfigurator() {
        return configurator;
    }

    public ConferenceListener getConferenceListener() {
        return conferenceApi;
    }

    public static boolean isJmfAvailable() {
        return jmfAvailable;
    }

    /**
     * The system class loader is used, and any Throwable, including linkage errors, counts as not
     * available.
     */
    private static boolean checkJmfAvailable() {
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            loader.loadClass("javax.media.Manager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    protected RequestMessage buildCallRequest(int conferenceId) {
        IAVCParams params = captureManager.getParams();
        VideoFormat format = params.getVideoCaptureFormat();
        // The request carries the conference mode, both encodings, frame rate and frame size, all
        // taken from the current capture params.
        return new RequestMessage(100, conferenceId, VideoNode.getConferenceMode(),
                params.getAudioEncoding(), params.getVideoEncoding(), format.getFrameRate(), format.getSize());
    }

    protected ResponseMessage buildResponse(int conferenceId) {
        IAVCParams params = captureManager.getParams();
        VideoFormat format = params.getVideoCaptureFormat();
        // Each broadcast flag needs both a capture device and its config property; with no camera,
        // video is false even if the property is set.
        boolean broadcastVideo = CaptureDevices.hasVideoDevices()
                && configurator.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_VIDEO);
        boolean broadcastAudio = CaptureDevices.hasAudioDevices()
                && configurator.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_AUDIO);
        return new ResponseMessage(broadcastVideo, broadcastAudio, format.getSize(),
                params.getAudioEncoding(), params.getVideoEncoding(), format.getFrameRate(), conferenceId);
    }

    /**
     * True when either side captures any audio or video.
     */
    protected static boolean isAnyMediaBroadcast(ResponseMessage msg, ResponseMessage remote) {
        return msg.isCaptureAudio() || msg.isCaptureVideo()
                || remote.isCaptureAudio() || remote.isCaptureVideo();
    }

    public RateListener getRateListener() {
        return conference.getRateAdjuster();
    }

    public BitRateController getBitRateController() {
        return subscriber.getBitRateController();
    }

    public void notifyDestroyed() {
        conferenceApi.onConferenceAction(AVCEventConference.ACTION_DESTROYED);
    }

    public AVCCaptureManager getCaptureManager() {
        return captureManager;
    }

    void setDefaultGuiEnabled(boolean enable) throws AVCInvalidStateException {
        int status = getSubscriber().getCallStatus();
        // The GUI can be toggled only in Clear, Closed or any other status not listed here;
        // Connecting, In Call, Ringing and Closing throw.
        if (status == CallStatusBase.STATUS_CONNECTING || status == CallStatusBase.STATUS_IN_CALL
                || status == CallStatusBase.STATUS_RINGING || status == CallStatusBase.STATUS_CLOSING) {
            throw new AVCInvalidStateException("Can't enable/disable default GUI while a conference is still running");
        }
        // Enabling creates a GUI only if none exists, and disabling closes and drops it, so
        // repeating either call does nothing.
        if (enable) {
            if (null == defaultGui) {
                defaultGui = new CallManager(menuApi, conferenceApi);
            }
        } else {
            if (null != defaultGui) {
                defaultGui.close();
                defaultGui = null;
            }
        }
    }

    /**
     * Returns null when the user is unknown, and an empty string when the user is known but has no
     * status message.
     */
    public String resolvePresenceText(int uid) {
        PeerNodeWrapper node = menuApi.getNode(uid);
        String name = null;
        if (null != node) {
            name = node.getStatusMessage();
            AvcLog.logDebug("Conference", "Get text presence " + uid + ": " + name);
            if (null == name) {
                name = "";
            }
        } else {
            AvcLog.logWarn("Conference", "Cannot find user " + uid);
        }
        return name;
    }
}
