/*
 * Holds this client's membership in a conference as a SubscriberParticipant and drives its
 * lifecycle. addConference builds the response, creates the participant and sends response and
 * ringing. joinConference accepts and starts media transmission. endCall destroys media branches,
 * sends the end messages, tears the participant down and reports closure. The reported call status
 * merges the participant's status with the capture manager's audio and video states, which lets
 * closure be reported after the participant is gone. A blacklist records every add attempt and
 * forgets a uid once its call is accepted.
 */
package qnext.peernode.video.conference;

import qnext.client.user.NodeEvent;
import qnext.external.services.common.util.blacklist.Blacklist;
import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.peernode.video.protocol.ResponseMessage;
import qnext.peernode.video.rate.BitRateController;
import qnext.peernode.video.settings.AVCConfig;
import qnext.peernode.video.settings.AvcDynamicConfig;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.PeerMenuAPI;

/**
 * Listener for broadcast-node closing that tracks at most one conference at a time. Every
 * state-changing method runs under the conference lock and releases it in a finally block.
 */
public class ConferenceSubscriber implements BroadcastNodeListener
{
    /**
     * Supplies the conference, menu API, session router and conference listener.
     */
    private final ConferenceRoot context;

    private final Blacklist blacklist;
    /**
     * Built fresh by every addConference call and read by syncMedia, joinConference, endCall and
     * notifyCommentChanged. Those methods need an earlier add to have run.
     */
    private ResponseMessage response = null;
    private SubscriberParticipant conference = null;
    private AVCCaptureManager manager;
    private boolean paused = false;
    /**
     * Holds 0 when not connected. joinConference sets it and endCall clears it.
     */
    private long connectTime;

    public ConferenceSubscriber(ConferenceRoot context, AVCCaptureManager manager)
    {
        this.context = context;
        this.manager = manager;

        final AVCConfig config = AvcDynamicConfig.getInstance();
        blacklist = new Blacklist(
            1, config.getInt("avc.blacklist.item.timeout"),
            config.getInt("avc.blacklist.time.interval"),
            config.getInt("avc.blacklist.num.calls")
        );
    }

    public BitRateController getBitRateController()
    {
        return manager.getBitRateController();
    }

    protected boolean isBlacklisted(final int uid)
    {
        return blacklist.isBlacklisted(uid);
    }

    protected ResponseMessage getResponse()
    {
        return response;
    }

    public SubscriberParticipant getConference()
    {
        return conference;
    }

    /**
     * For example, connectTime 10000 and current time 12500 give 2500 ms.
     */
    protected long getElapsedTime()
    {
        if (connectTime == 0) return 0;
        return System.currentTimeMillis() - connectTime;
    }

    /**
     * Capture state matters only when the participant is missing or clear. Transmitting audio or
     * video reads as in call, and either device closing reads as closing; otherwise the
     * participant's status is returned. endCall relies on this to see closing after it drops the
     * participant.
     */
    public int getCallStatus()
    {
        int status = (conference != null ? conference.getStatus()
            : CallStatusBase.STATUS_CLEAR);

        int audioState = manager.getAudioState();
        int videoState = manager.getVideoState();

        if (status == CallStatusBase.STATUS_CLEAR) {
            if (audioState == AVCCaptureManager.TRANSMITTING
                || videoState == AVCCaptureManager.TRANSMITTING)
            {
                return CallStatusBase.STATUS_IN_CALL;
            } else if (audioState == AVCCaptureManager.CLOSING
                || videoState == AVCCaptureManager.CLOSING)
            {
                return CallStatusBase.STATUS_CLOSING;
            }
        }

        return status;
    }

    public int getControllerUid()
    {
        // Returns -1 without a conference.
        return (conference != null ? conference.getThreadId() : -1);
    }

    /**
     * Returns the {@link IAVCMediaManipulator} that allows
     * media processing through the audio and video interfaces.
     */
    IAVCMediaManipulator getMediaManipulator(final int mediaTypeID)
    {
        return manager.getManipulator(mediaTypeID);
    }

    protected BroadcastNode getBroadcastNode()
    {
        return (conference != null ? conference.getBroadcastNode() : null);
    }

    protected NodeEvent getNodeEvent()
    {
        return (conference != null ? conference.getNodeEvent() : null);
    }

    public void broadcastNodeClosing(final BroadcastNode n)
    {
        AvcLog.logDebug("Subscriber", "Broadcast node reports closing for UID ("
            + n.getActiveThreadID() + ")");

        // The controller hands closing to the conference; any other participant ends its own call with
        // reason 7.
        if (context.getConference().isController()) {
            context.getConference().broadcastNodeClosing(n);
        } else {
            endCall(PackageMessage.END_CALL);
        }
    }

    protected void syncMedia()
    {
        // Requires that addConference has set response. Video starts only in conference mode 2.
        if (response.isCaptureAudio())
            manager.requestAudioTransmission(conference);

        if (response.isCaptureVideo() && VideoNode.getConferenceMode() == IAVCConferenceInfo.MODE_VIDEO)
           manager.requestVideoTransmission(conference);
    }

    public void joinConference()
    {
        final Conference conf = context.getConference();

        try {
            conf.getLock().waitForLock();

            // A non-controller may accept only while ringing. A controller passes whatever the
            // status, which lets addConference join its own conference straight away.
            if (getCallStatus() != CallStatusBase.STATUS_RINGING && !conf.isController()) {
                return;
            }

            // Needs an active conference, since getBroadcastNode returns null without one.
            final BroadcastNode node = getBroadcastNode();
            MessageCodec.sendXml(
                node, new PackageMessage(PackageMessage.ACCEPTED, false, response.getId())
            );

            final PeerMenuAPI api = context.getMenuApi();
            final NodeEvent event = getNodeEvent();
            if (event != null) {
                api.removeEvent(event);
            }

            // Clears the record that addConference made for this uid, so an accepted caller is no
            // longer counted.
            blacklist.remove(Integer.valueOf(node.getActiveThreadID()));

            if (conference != null) {
                conference.setStatus(CallStatusBase.STATUS_CONNECTING);
            }

            // Set before media starts, so elapsed time counts from acceptance.
            connectTime = System.currentTimeMillis();
            syncMedia();
        } finally {
            conf.getLock().releaseLock();
        }
    }

    public void endCall(final int reason)
    {
        // These fields are reset before the status check, so even a call that returns early clears
        // connect time and pause.
        connectTime = 0;
        paused = false;

        final Conference conf = context.getConference();
        try {
            conf.getLock().waitForLock();

            // A call that is already clear, closed or closing sends nothing. This covers a second
            // endCall after the participant was torn down.
            final int status = getCallStatus();
            if (status == CallStatusBase.STATUS_CLEAR
                || status == CallStatusBase.STATUS_CLOSED
                || status == CallStatusBase.STATUS_CLOSING)
            {
                return;
            }

            // The capture flags of the last response decide which media branches are destroyed,
            // mirroring syncMedia.
            if (response.isCaptureAudio()) {
                manager.destroyAudioBranch();
            }

            if (response.isCaptureVideo() && VideoNode.getConferenceMode() == IAVCConferenceInfo.MODE_VIDEO) {
                manager.destroyVideoBranch();
            }

            final BroadcastNode node = getBroadcastNode();
            AvcLog.logDebug("Subscriber", "Ending call (reason: "
                + PackageMessage.describeResponse(reason) + " ) with conference"
                + " (" + node.getActiveThreadID() + ") ...");

            // Only a call still ringing gets the reason message, and only when the reason is not
            // 7. END_CALL follows in every case.
            if (reason != 7
                && status == CallStatusBase.STATUS_RINGING)
            {
                MessageCodec.sendXml(
                    node, new PackageMessage(reason, false, response.getId())
                );
            }

            MessageCodec.sendXml(node, new PackageMessage(
                PackageMessage.END_CALL, false, response.getId())
            );

            // Unregistering stops this node's later closing notice from calling back into endCall.
            node.removeListener(this);

            final PeerMenuAPI api = context.getMenuApi();
            final NodeEvent event = getNodeEvent();
            if (event != null) {
                api.removeEvent(event);
            }

            if (conference != null) {
                conference.tearDown();
                conference = null;
            }

            AvcLog.logDebug("Subscriber", "Call ended");

            // Once the participant is dropped, status reflects capture state only. Clear reports
            // closure now. Closing defers the report to a listener that fires when the devices
            // finish and then removes itself. Any other state is only logged.
            final int currentStatus = getCallStatus();
            if (currentStatus == CallStatusBase.STATUS_CLEAR) {
                context.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_CLOSED);
            } else if (currentStatus == CallStatusBase.STATUS_CLOSING) {
                // Report the release once the capture devices have shut down
                manager.setStateListener(new CaptureStateListener() {
                    public void onChange(final int type)
                    {
                        if (getCallStatus() == CallStatusBase.STATUS_CLEAR) {
                            context.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_CLOSED);
                            manager.setStateListener(null);
                        }
                    }
                });
            } else {
                AvcLog.logError("Subscriber",
                    "Invalid status when closing conference: "
                    + ParticipantView.describeStatus(currentStatus, conf.isController())
                );
            }
        } finally {
            conf.getLock().releaseLock();
        }
    }

    /**
     * Returns 0 on success. It returns ERROR_UNABLE_TO_ADD when the uid has no broadcast node or a
     * conference is already held.
     */
    protected int addConference(final int uid, final RequestMessage h)
    {
        final Conference conf = context.getConference();
        try {
            conf.getLock().waitForLock();

            AvcLog.logDebug("Subscriber", "Adding conference (" + uid + ")...");
            // Every add attempt is recorded, including ones rejected below.
            blacklist.recordCall(uid);

            // Replaced before the checks, so a rejected add still overwrites response.
            response = context.buildResponse(h.getId());

            // Initialize group call subscriber
            final PeerMenuAPI api = context.getMenuApi();
            final BroadcastNode node = api.getBroadcastNode(uid);
            if (node == null || conference != null) {
                AvcLog.logError("Subscriber", "Adding conference (" + uid + ")");
                return Conference.ERROR_UNABLE_TO_ADD;
            }

            conference = new SubscriberParticipant(
                uid, context.getMenuApi().getClientThreadID(), node,
                context.getSessionRouter(), conf.isController(),
                this, context.getConferenceListener()
            );

            if (conference == null) {
                AvcLog.logError("Subscriber", "Unable to find added conference (" + uid + ")");
                return Conference.ERROR_UNABLE_TO_ADD;
            }

            // Only a conference from another uid gets a node event and, further down, a RINGING
            // message. A conference owned by this client skips both and joins immediately.
            if (api.getClientThreadID() != uid) {
                final NodeEvent event = new NodeEvent(context.getVideoNode(), h, uid);
                api.addEvent(event);
                conference.setNodeEvent(event);
            }

            conference.startIfIdle(conf.isController());
            conference.setProtocol(h);

            final BroadcastNode bcNode = getBroadcastNode();
            MessageCodec.sendXml(bcNode, response);

            final int fromuid = api.getClientThreadID();
            if (fromuid != uid) {
                final PackageMessage packageMsg = new PackageMessage(
                    PackageMessage.RINGING, false, response.getId()
                );
                MessageCodec.sendXml(bcNode, packageMsg);
            }

            AvcLog.logDebug("Subscriber", "Conference added (" + uid + ")");

            // Join right away if the conference belongs to this client
            if (fromuid == uid) joinConference();
        } finally {
            conf.getLock().releaseLock();
        }

        return 0;
    }

    boolean isPaused()
    {
        return paused;
    }

    public void setPaused(final boolean paused)
    {
        // Acts only on a real change and pushes it to the capture manager and the current
        // participant.
        if (paused != this.paused) {
            this.paused = paused;

            manager.setPaused(paused);

            if (conference != null) {
                conference.setPaused(paused);
            }
        }
    }

    public boolean isMuted()
    {
        // Returns false while no conference is held.
        return (conference != null && conference.isMuted());
    }

    public void setMuted(boolean mute)
    {
        // Does nothing without a conference.
        if (conference != null) conference.setMuted(mute);
    }

    protected void notifyCommentChanged(final int uid, final String text)
    {
        final Conference conf = context.getConference();

        try {
            conf.getLock().waitForLock();

            AvcLog.logDebug("Subscriber", "Participant comment changed (" + uid + ")");

            final BroadcastNode bcNode = getBroadcastNode();
            // Nothing is sent without a conference, but response must already be set.
            if (null != bcNode) {
                // Sends a PRESENCE_TEXT message naming the participant whose comment changed, with
                // slot 0 and the new text.
                final PackageMessage msg = new PackageMessage(
                    PackageMessage.PRESENCE_TEXT, true, response.getId(), uid, 0, text
                );
                MessageCodec.sendXml(bcNode, msg);
            }
        } finally {
            conf.getLock().releaseLock();
        }
    }
}
