/*
 * Implements the conference manipulator that ConferenceApi returns. Accepting, closing, adding and
 * removing participants are each checked against the status and mode read through
 * ConferenceInfoView, then delegated to the ConferenceRoot's Conference or ConferenceSubscriber. A
 * failed check throws AVCInvalidStateException. It also keeps the participant listener list that
 * ConferenceApi uses to deliver participant and remote media events.
 */
package qnext.peernode.video.conference;

import java.util.LinkedList;
import java.util.List;

import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCEventParticipant;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCParticipantListener;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.protocol.PackageMessage;

public class ConferenceController extends ConferenceInfoView implements IAVCConferenceManipulator {
    private final List participantListeners = new LinkedList();

    public ConferenceController(ConferenceRoot context) {
        super(context);
    }

    public void accept() throws AVCInvalidStateException {
        // Only a ringing call can be accepted; joining is left to the subscriber.
        if (getStatus() != CallStatusBase.STATUS_RINGING) {
            throw new AVCInvalidStateException("There is no call to accept");
        }
        context.getSubscriber().joinConference();
    }

    public void close(int reason) throws AVCInvalidStateException {
        int status = getStatus();
        // Connecting, in-call and ringing states can be closed; Clear, Closing and Closed throw.
        if (status != CallStatusBase.STATUS_IN_CALL && status != CallStatusBase.STATUS_RINGING && status != CallStatusBase.STATUS_CONNECTING) {
            throw new AVCInvalidStateException("There is no active conference to stop");
        }
        // The controller ends the conference for everyone. Any other node ends only its own call,
        // with a message picked by reason: 0 end call, 1 declined, 2 no answer. Any other reason
        // sends nothing and returns normally.
        if (context.getConference().isController()) {
            context.getConference().endConference();
        } else {
            switch(reason) {
                case 0:
                    context.getSubscriber().endCall(PackageMessage.END_CALL);
                    break;
                case 1:
                    context.getSubscriber().endCall(PackageMessage.DECLINED);
                    break;
                case 2:
                    context.getSubscriber().endCall(PackageMessage.NO_ANSWER);
                    break;
            }
        }
    }

    public void addParticipantListener(IAVCParticipantListener l) throws AVCInvalidStateException {
        synchronized (participantListeners) {
            if (!participantListeners.contains(l)) {
                participantListeners.add(l);
            }
        }
    }

    public void removeParticipantListener(IAVCParticipantListener l) throws AVCInvalidStateException {
        synchronized (participantListeners) {
            participantListeners.remove(l);
        }
    }

    public void addParticipant(int uid) throws AVCInvalidStateException {
        int mode = getMode();
        if (mode == MODE_NONE) {
            throw new AVCInvalidStateException("No conference to add user into");
        }
        // While status is Clear any node may add someone, which starts a conference; once a call
        // is under way, only the controller may.
        if (getStatus() != CallStatusBase.STATUS_CLEAR && !context.getConference().isController()) {
            throw new AVCInvalidStateException("We are not controller");
        }
        // The permission string follows the mode: audio mode gives PERFORM_AUDIO, any other mode
        // PERFORM_VIDEO. A non-zero return code becomes an exception carrying that code.
        int error = context.getConference().addParticipant(uid, mode == MODE_AUDIO ? VideoNode.PERFORM_AUDIO : VideoNode.PERFORM_VIDEO);
        if (error != 0) {
            throw new AVCInvalidStateException("Add participant returned error: " + error);
        }
    }

    public void removeParticipant(int uid) throws AVCInvalidStateException {
        if (getMode() == 0) {
            throw new AVCInvalidStateException("No conference to remove user from");
        }
        // Unlike adding, removal always requires being controller.
        if (!context.getConference().isController()) {
            throw new AVCInvalidStateException("We are not controller");
        }
        int error = context.getConference().removeParticipant(uid);
        if (error != 0) {
            throw new AVCInvalidStateException("Remove participant returned error: " + error);
        }
    }

    public void setMute(boolean mute) throws AVCInvalidStateException {
        // Mute and pause go straight to the subscriber, with no status check here.
        context.getSubscriber().setMuted(mute);
    }

    public void setPaused(boolean pause) throws AVCInvalidStateException {
        context.getSubscriber().setPaused(pause);
    }

    public IAVCParticipantManipulator getParticipantManipulator(int uid) throws AVCInvalidStateException {
        // Lookups go through the subscriber's current conference, which is null when no conference
        // is active.
        SubscriberParticipant conference = context.getSubscriber().getConference();
        if (conference == null) {
            throw new AVCInvalidStateException("There is no active conference");
        }
        return conference.getParticipantManipulator(uid);
    }

    /**
     * Listeners run in registration order, from a copy of the list, while the list lock is held, so
     * adds and removes from other threads wait until dispatch ends and a listener may remove itself.
     */
    void dispatchMediaEvent(AVCEventMedia event) {
        synchronized (participantListeners) {
            Object[] listeners = participantListeners.toArray();
            int length = listeners.length;
            for (int i = 0; i < length; i++) {
                ((IAVCParticipantListener) listeners[i]).mediaUpdate(event);
            }
        }
    }

    void dispatchParticipantEvent(AVCEventParticipant event) {
        // Uses the same locking and copy-then-notify pattern as dispatchMediaEvent.
        synchronized (participantListeners) {
            Object[] listeners = participantListeners.toArray();
            int length = listeners.length;
            for (int i = 0; i < length; i++) {
                ((IAVCParticipantListener) listeners[i]).participantUpdate(event);
            }
        }
    }
}
