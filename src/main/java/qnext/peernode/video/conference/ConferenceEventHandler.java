/*
 * Static handlers for conference protocol messages that arrive from a peer's broadcast node. Each
 * handler takes the Conference lock first and releases it in finally, so message handling waits
 * for other holders of that lock. Each handler returns true. handleCallRequest screens an incoming
 * call and otherwise adopts the caller's media params and registers the conference with the
 * subscriber. handleCallResponse switches on the response id to update participants, and on the
 * controller relays status to the others. dispatchToParticipant hands a response to the sender's
 * participant record.
 */
package qnext.peernode.video.conference;

import javax.media.format.VideoFormat;

import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.IAVCParticipantInfo;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.peernode.video.protocol.ResponseMessage;
import qnext.services.api.BroadcastNode;

/**
 * Handles conference request and response messages received from peers.
 */
public class ConferenceEventHandler {

    public static boolean dispatchToParticipant(BroadcastNode source, ResponseMessage message, Conference conference) {
        try {
            conference.getLock().waitForLock();
            // Responses tagged with another conference id are ignored. The sender is matched by
            // its active thread id, and an unknown sender is ignored.
            if (conference.getConferenceId() == message.getId()) {
                ConferenceParticipant contact = (ConferenceParticipant) conference.getParticipants().findByThreadId(source.getActiveThreadID());
                if (contact != null) {
                    contact.setResponse(message);
                }
            }
        } finally {
            conference.getLock().releaseLock();
        }
        // Returns true whether or not a participant was found.
        return true;
    }

    public static boolean handleCallRequest(BroadcastNode source, RequestMessage message, ConferenceRoot context) {
        Conference conferenceGuard = context.getConference();
        AvcConfiguration configurator = context.getConfigurator();
        ConferenceSubscriber callManager = context.getSubscriber();
        try {
            conferenceGuard.getLock().waitForLock();
            // Screening order is busy, then do-not-disturb, then blacklist. Each rejection replies
            // with the request id and returns true, and finally still releases the lock.
            if (callManager.getCallStatus() != CallStatusBase.STATUS_CLEAR) {
                MessageCodec.sendXml(source, new PackageMessage(PackageMessage.BUSY, false, message.getId()));
                return true;
            }
            if (configurator.getPropertyBool(IAVCConfigurator.PROP_DO_NOT_DISTURB)) {
                MessageCodec.sendXml(source, new PackageMessage(PackageMessage.DO_NOT_DISTURB, false, message.getId()));
                return true;
            }
            if (callManager.isBlacklisted(source.getActiveThreadID())) {
                MessageCodec.sendXml(source, new PackageMessage(PackageMessage.DECLINED, false, message.getId()));
                // A blacklisted caller gets a decline followed by an end-call, so the request is
                // both refused and closed.
                MessageCodec.sendXml(source, new PackageMessage(PackageMessage.END_CALL, false, message.getId()));
                return true;
            }

            // The default params are overridden with the caller's audio and video encodings, frame
            // size and frame rate, so local capture matches the request.
            IAVCParams params = configurator.getDefaultParams();
            params.setAudioEncoding(message.getAudioFormat());
            params.setVideoEncoding(message.getVideoFormat());
            // A JMF VideoFormat with no encoding, -1 as the unspecified max data length and no
            // data type; it carries only size and frame rate.
            params.setVideoCaptureFormat(new VideoFormat(null, message.getSize(), -1, null, message.getFps()));

            context.getCaptureManager().setParams(params);
            VideoNode.setConferenceMode(message.getMode());
            callManager.addConference(source.getActiveThreadID(), message);
            // Only non-controller nodes announce the created event here.
            if (!conferenceGuard.isController()) {
                context.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_CREATED);
            }
        } finally {
            conferenceGuard.getLock().releaseLock();
        }
        return true;
    }

    /**
     * Treats a message as authoritative only if it carries the owner flag and comes from the given
     * thread. Callers pass the controller's uid, so only the controller's own messages pass.
     */
    private static boolean matchesThread(BroadcastNode src, PackageMessage message, int threadId) {
        return message.isOwner() && src.getActiveThreadID() == threadId;
    }

    public static boolean handleCallResponse(BroadcastNode source, PackageMessage message, ConferenceRoot context) {
        Conference conferenceGuard = context.getConference();
        try {
            conferenceGuard.getLock().waitForLock();
            // A controller drops responses for other conference ids; non-controllers accept any
            // id.
            if (conferenceGuard.isController() && message.getId() != conferenceGuard.getConferenceId()) {
                return true;
            }
            // The local client thread id, compared with uid when a subscriber is added.
            int myself = context.getMenuApi().getClientThreadID();
            int uid = message.getSid();
            String text = message.getData();
            // Response ids not listed below fall through with no action.
            switch(message.getRid()) {
                // For busy and do-not-disturb, the controller first sends the matching participant
                // status, then every node removes the sender from the conference.
                case PackageMessage.BUSY:
                    AvcLog.logDebug("Response To Conference", "Subscriber Busy (" + source.getActiveThreadID() + ")");
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatus(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_BUSY);
                    }
                    conferenceGuard.removeParticipant(source.getActiveThreadID());
                    break;
                case PackageMessage.DO_NOT_DISTURB:
                    AvcLog.logDebug("Response To Conference", "Subscriber DND (" + source.getActiveThreadID() + ")");
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatus(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_DND);
                    }
                    conferenceGuard.removeParticipant(source.getActiveThreadID());
                    break;
                case PackageMessage.RINGING:
                    AvcLog.logDebug("Response To Conference", "Subscriber is Ringing (" + source.getActiveThreadID() + ")");
                    break;
                case PackageMessage.ACCEPTED:
                    AvcLog.logDebug("Response To Conference", "Subscriber Accepted (" + source.getActiveThreadID() + ")");
                    // The call is accepted on every node. The controller then sends Connecting to
                    // all and sends the current participant states.
                    conferenceGuard.acceptCall(source.getActiveThreadID());
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatusToAll(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_CONNECTING, context);
                        conferenceGuard.getParticipants().sendParticipantStates(source, conferenceGuard.getConferenceId(), context);
                    }
                    break;
                // No answer and declined only report a status; the participant is not removed
                // here.
                case PackageMessage.NO_ANSWER:
                    AvcLog.logDebug("Response To Conference", "Subscriber No Answer (" + source.getActiveThreadID() + ")");
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatus(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_NO_ANSWER);
                    }
                    break;
                case PackageMessage.DECLINED:
                    AvcLog.logDebug("Response To Conference", "Subscriber Declined (" + source.getActiveThreadID() + ")");
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatusToAll(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_DECLINED, null);
                    }
                    break;
                case PackageMessage.END_CALL:
                    // An end-call from the controller ends our own call, and one from anyone else
                    // removes that participant. A controller then sends Closing to all in either
                    // case.
                    if (matchesThread(source, message, context.getSubscriber().getControllerUid())) {
                        context.getSubscriber().endCall(PackageMessage.END_CALL);
                    } else {
                        AvcLog.logDebug("Response To Conference", "Ending Call (" + source.getActiveThreadID() + ")");
                        conferenceGuard.removeParticipant(source.getActiveThreadID());
                    }
                    if (conferenceGuard.isController()) {
                        conferenceGuard.getParticipants().sendStatusToAll(source, conferenceGuard.getConferenceId(), IAVCParticipantInfo.STATUS_CLOSING, null);
                    }
                    break;
                case PackageMessage.IDENTIFY:
                    AvcLog.logDebug("Response To Conference", "Subscriber Identify (" + source.getActiveThreadID() + ")");
                    SubscriberParticipant conference = context.getSubscriber().getConference();
                    if (conference != null) {
                        // Identify passes the subscriber id, stream type and true to the session
                        // callback; identify-complete signals that sessions are ready. Both are
                        // skipped when there is no conference.
                        conference.onSessionEstablished(uid, message.getStype(), true);
                    }
                    break;
                case PackageMessage.IDENTIFY_COMPLETE:
                    AvcLog.logDebug("Response To Conference", "Subscriber Identify complete (" + source.getActiveThreadID() + ")");
                    conference = context.getSubscriber().getConference();
                    if (conference != null) {
                        conference.onSessionsReady();
                    }
                    break;
                case PackageMessage.SUBSCRIBER_ADDED:
                    AvcLog.logDebug("Response To Conference", "Subscriber added (" + uid + ")");
                    // Added-subscriber notices are acted on only when they come from the
                    // controller.
                    if (matchesThread(source, message, context.getSubscriber().getControllerUid())) {
                        conference = context.getSubscriber().getConference();
                        conference.addParticipant(uid, text, context.resolvePresenceText(uid));
                        // On the controller, the added participant's state is its own tracked
                        // status, or Ringing if it is not tracked. Elsewhere, Ringing is copied
                        // while our own call rings; otherwise only our own uid is marked In Call
                        // and others keep their default state.
                        if (conferenceGuard.isController()) {
                            CallStatusBase p = conferenceGuard.getParticipants().findByThreadId(uid);
                            int status = p != null ? p.getStatus() : CallStatusBase.STATUS_RINGING;
                            conference.setParticipantState(uid, status);
                        } else {
                            int status = context.getSubscriber().getCallStatus();
                            if (status == ConferenceRoot.STATUS_RINGING) {
                                conference.setParticipantState(uid, status);
                            } else {
                                if (myself == uid) {
                                    conference.setParticipantState(uid, CallStatusBase.STATUS_IN_CALL);
                                }
                            }
                        }
                    }
                    break;
                case PackageMessage.SUBSCRIBER_REMOVED:
                    AvcLog.logDebug("Response To Conference", "Subscriber removed (" + uid + ")");
                    // Removal notices, like additions, are honoured only from the controller.
                    if (matchesThread(source, message, context.getSubscriber().getControllerUid())) {
                        conference = context.getSubscriber().getConference();
                        if (conference != null) {
                            conference.removeParticipant(uid);
                        }
                    }
                    break;
                case PackageMessage.PRESENCE_TEXT:
                    AvcLog.logDebug("Response To Conference", "Subscriber update presence text (" + uid + "): " + text);
                    conference = context.getSubscriber().getConference();
                    if (conference != null) {
                        conference.setParticipantLabel(uid, text);
                    }
                    break;
                case PackageMessage.SUBSCRIBER_STATUS:
                    AvcLog.logDebug("Response To Conference", "Subscriber update status (" + uid + ")");
                    try {
                        int status = context.getSubscriber().getCallStatus();
                        conference = context.getSubscriber().getConference();
                        if (conference != null && status != ConferenceRoot.STATUS_RINGING) {
                            // The status arrives as text and is parsed; non-numeric text is logged
                            // and ignored. Updates are skipped while our own call is still
                            // ringing.
                            conference.setParticipantState(uid, Integer.parseInt(text));
                        }
                    } catch (NumberFormatException ex) {
                        AvcLog.logError("Response To Conference", "Invalid status ID: " + text + ": " + ex.getMessage());
                    }
                    break;
            }
        } finally {
            conferenceGuard.getLock().releaseLock();
        }
        return true;
    }
}
