/*
 * Public entry point of the conference feature. It holds two listener lists and starts conferences
 * and capture media through the ConferenceRoot context. onEvent routes incoming events by type:
 * conference events go to its own conference listeners and local capture media events go to its
 * media listeners. Participant events and remote media events go to the ConferenceController,
 * which keeps its own participant listener list. The controller is also the manipulator handed
 * out, but only while VideoNode reports a conference mode other than none.
 */
package qnext.peernode.video.conference;

import java.util.LinkedList;
import java.util.List;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.peernode.video.AVCEvent;
import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCEventParticipant;
import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConferenceListener;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUtility;
import qnext.peernode.video.MediaUtility;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;

/**
 * Conference API entry point: keeps the conference and media listeners and
 * dispatches conference, participant and media events to them.
 */
final class ConferenceApi extends PeerNodeAPI implements IAVCApi, ConferenceListener {
    /**
     * Both raw lists are guarded by synchronizing on the list itself, and the add methods refuse
     * duplicates.
     */
    private final List conferenceListeners = new LinkedList();
    private final List mediaListeners = new LinkedList();
    private final ConferenceRoot context;
    private ConferenceController controller;

    ConferenceApi(PeerNodeMenu api, ConferenceRoot context) {
        super(api);
        this.context = context;
        // One controller per API instance, sharing the same context; it is also the source object
        // placed in every conference event built by onConferenceAction.
        this.controller = new ConferenceController(context);
    }

    public void addConferenceListener(IAVCConferenceListener l) {
        synchronized (conferenceListeners) {
            if (!conferenceListeners.contains(l)) {
                conferenceListeners.add(l);
            }
        }
    }

    public void removeConferenceListener(IAVCConferenceListener l) {
        synchronized (conferenceListeners) {
            conferenceListeners.remove(l);
        }
    }

    public void addMediaListener(IAVCMediaListener l) {
        synchronized (mediaListeners) {
            if (!mediaListeners.contains(l)) {
                // New media listeners go to the front, so the most recently added is notified
                // first. The capture manager's listener, which ConferenceRoot adds at
                // construction, moves back each time another one registers.
                mediaListeners.add(0, l);
            }
        }
    }

    public void removeMediaListener(IAVCMediaListener l) {
        synchronized (mediaListeners) {
            mediaListeners.remove(l);
        }
    }

    public IAVCConfigurator getConfigurator() {
        return context.getConfigurator();
    }

    public IAVCUtility getUtility() {
        return MediaUtility.getInstance();
    }

    public IAVCConferenceManipulator getConferenceManipulator() {
        // Callers get null, not an exception, when no conference mode is set.
        if (VideoNode.getConferenceMode() != IAVCConferenceInfo.MODE_NONE) {
            return controller;
        }
        return null;
    }

    public void createConference(int mode) throws AVCInvalidStateException {
        startConference(mode, context.getConfigurator().getDefaultParams());
    }

    public void createConference(int mode, IAVCParams params) throws AVCInvalidStateException {
        startConference(mode, params);
    }

    private void startConference(int mode, IAVCParams params) throws AVCInvalidStateException {
        // Only audio or video mode is accepted. Anything else is rejected with
        // IllegalArgumentException before any state changes.
        if (mode != IAVCConferenceInfo.MODE_AUDIO && mode != IAVCConferenceInfo.MODE_VIDEO) {
            throw new IllegalArgumentException("Conference mode" + mode);
        }
        int status = context.getSubscriber().getCallStatus();
        // A new conference can start only while the subscriber's call status is Clear; any other
        // status, Ringing included, throws.
        if (status != CallStatusBase.STATUS_CLEAR) {
            throw new AVCInvalidStateException("A conference is already running");
        }
        if (VideoNode.getConferenceMode() != mode) {
            VideoNode.setConferenceMode(mode);
        }
        // The params reach the capture manager before listeners hear of the new conference, so a
        // listener that calls getCurrentParams already sees them.
        context.getCaptureManager().setParams(params);
        // Listeners always receive created first, then bring-to-front.
        onConferenceAction(AVCEventConference.ACTION_CREATED);
        onConferenceAction(AVCEventConference.ACTION_BRING_TO_FORONT);
    }

    public IAVCMediaManipulator getMediaManipulator(int media) {
        return context.getSubscriber().getMediaManipulator(media);
    }

    public boolean startMedia(int media) {
        return startMedia(media, context.getConfigurator().getDefaultParams());
    }

    public boolean startMedia(int media, IAVCParams params) {
        // For each media type the params are set and capture for that type is started; the
        // returned boolean is the capture init result. Any other type throws before touching the
        // params.
        switch (media) {
            case IAVCMediaInfo.TYPE_AUDIO:
                context.getCaptureManager().setParams(params);
                return context.getCaptureManager().initAudioCapture();
            case IAVCMediaInfo.TYPE_VIDEO:
                context.getCaptureManager().setParams(params);
                return context.getCaptureManager().initVideoCapture();
            default:
                throw new IllegalArgumentException("type: " + media);
        }
    }

    public IAVCParams getCurrentParams() {
        return context.getCaptureManager().getParams();
    }

    public ThreadGroup getThreadGroup() {
        return ConferenceRoot.threadGroup;
    }

    public void enableDefaultGUI(boolean enable) throws AVCInvalidStateException {
        context.setDefaultGuiEnabled(enable);
    }

    public void showPluginViewers(int pid) {
        // Does nothing unless the logging switch enables plugin viewers.
        if (!AvcLog.SHOW_PLUGIN_VIEWER) {
            return;
        }
        // A pid of -1 means the local audio and video manipulators; any other value is looked up
        // as a participant through the controller.
        if (pid == -1) {
            MediaUtility.showProcessorControls(getMediaManipulator(IAVCMediaInfo.TYPE_AUDIO));
            MediaUtility.showProcessorControls(getMediaManipulator(IAVCMediaInfo.TYPE_VIDEO));
        } else {
            if (controller != null) {
                IAVCParticipantManipulator pm = null;
                // Each lookup failure is logged and skipped separately, so a missing audio
                // manipulator does not stop the video attempt.
                try {
                    pm = controller.getParticipantManipulator(pid);
                } catch (AVCInvalidStateException e) {
                    AvcLog.logWarn("AVCApi", "Show Plugin Viewer: Participant not found: " + pid);
                }
                if (pm != null) {
                    try {
                        MediaUtility.showProcessorControls(pm.getMediaManipulator(IAVCMediaInfo.TYPE_AUDIO));
                    } catch (AVCInvalidStateException e) {
                        AvcLog.logWarn("AVCApi", "Show Plugin Viewer: Audio media not found for: " + pid);
                    }
                    try {
                        MediaUtility.showProcessorControls(pm.getMediaManipulator(IAVCMediaInfo.TYPE_VIDEO));
                    } catch (AVCInvalidStateException e) {
                        AvcLog.logWarn("AVCApi", "Show Plugin Viewer: Video media not found for: " + pid);
                    }
                }
            }
        }
    }

    private void dispatchConferenceEvent(AVCEventConference event) {
        // The list lock stays held while listeners run, so adds and removes from other threads
        // wait until dispatch ends.
        synchronized (conferenceListeners) {
            // A copy, so a listener may remove itself while the event is dispatched.
            Object[] listeners = conferenceListeners.toArray();
            int length = listeners.length;
            for (int i = 0; i < length; i++) {
                ((IAVCConferenceListener) listeners[i]).conferenceUpdate(event);
            }
        }
    }

    private void dispatchParticipantEvent(AVCEventParticipant event) {
        controller.dispatchParticipantEvent(event);
    }

    private void dispatchMediaEvent(AVCEventMedia event) {
        // Capture events describe local media and go to media listeners; all other media events
        // belong to a remote participant and go to the controller's participant listeners.
        if (event.getMediaInfo().isCapture()) {
            synchronized (mediaListeners) {
                Object[] listeners = mediaListeners.toArray();
                int length = listeners.length;
                for (int i = 0; i < length; i++) {
                    ((IAVCMediaListener) listeners[i]).mediaUpdate(event);
                }
            }
        } else {
            controller.dispatchMediaEvent(event);
        }
    }

    public void onConferenceAction(int action) {
        dispatchConferenceEvent(new AVCEventConference(action, controller));
    }

    /**
     * Unknown event types are logged as a warning and dropped.
     */
    public void onEvent(AVCEvent event) {
        if (event instanceof AVCEventConference) {
            dispatchConferenceEvent((AVCEventConference) event);
        } else if (event instanceof AVCEventParticipant) {
            dispatchParticipantEvent((AVCEventParticipant) event);
        } else if (event instanceof AVCEventMedia) {
            dispatchMediaEvent((AVCEventMedia) event);
        } else {
            AvcLog.logWarn("AVCApi", "Unsupported event: " + event);
        }
    }
}
