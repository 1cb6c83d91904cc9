package qnext.peernode.video.entry;

import java.awt.Point;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.CaptureDeviceInfo;

import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCEventParticipant;
import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConferenceListener;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParticipantInfo;
import qnext.peernode.video.IAVCParticipantListener;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.settings.AvcOptionsDialog;
import qnext.services.api.PeerMenuAPI;

/**
 * The default GUI of the conferences: it opens the window of the conference mode, shows every
 * conference, participant and media event in it, rings, and carries out what the user asks for in
 * the window.
 * <p/>
 * Events come on many threads, often while the conference lock is held. So every window call is
 * posted to the event thread, and the window, its frame and the rows given to it are touched there
 * only; nothing here waits for the event thread. Requests from the window come on the event
 * thread.
 */
public final class CallManager implements EntryVideoHost, IAVCConferenceListener, IAVCParticipantListener {
    private final PeerMenuAPI menuApi;
    private final IAVCApi api;
    private final IAVCConfigurator configurator;
    private final Ringer ringer;

    /** The conference, known from its first event; the same object for every conference */
    private volatile IAVCConferenceManipulator manip = null;

    /** Uids of the other participants in call (status 1 or 2); read by the ringer */
    private final Set inCall = Collections.synchronizedSet(new HashSet());

    private AvcWindow window = null;
    private AvcFrame frame = null;

    /** The last conference status shown */
    private int status = IAVCConferenceInfo.STATUS_CLEAR;

    /** The participants given to the window, by uid */
    private final Map rows = new HashMap();

    public CallManager(PeerMenuAPI menuApi, IAVCApi api) {
        this.menuApi = menuApi;
        this.api = api;
        configurator = api.getConfigurator();
        ringer = new Ringer(this, api.getThreadGroup());
        api.addConferenceListener(this);
        ringer.start();
    }

    /**
     * Stops listening and ringing and destroys the window.
     */
    public void close() {
        api.removeConferenceListener(this);
        if (null != manip) {
            try {
                manip.removeParticipantListener(this);
            } catch (AVCInvalidStateException ex) {
                refused(ex);
            }
        }
        ringer.requestStop();
        ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                destroyWindow();
            }
        });
    }

    public void conferenceUpdate(AVCEventConference event) {
        final IAVCConferenceManipulator conference = (IAVCConferenceManipulator) event.getConferenceInfo();
        final int action = event.getAction();
        final int mode = conference.getMode();
        final int newStatus = conference.getStatus();

        // Participant events follow the first conference event (CREATED, or STATE_CHANGED at a
        // callee), so their listener is added at once, not on the event thread.
        if (null == manip) {
            manip = conference;
            try {
                conference.addParticipantListener(this);
            } catch (AVCInvalidStateException ex) {
                refused(ex);
            }
        }
        if (AVCEventConference.ACTION_CLOSED == action) {
            ringer.silence();
            inCall.clear();
        }
        ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                showConference(action, mode, newStatus);
            }
        });
    }

    private void showConference(int action, int mode, int newStatus) {
        if (AVCEventConference.ACTION_CREATED == action || AVCEventConference.ACTION_STATE_CHANGED == action
                || AVCEventConference.ACTION_BRING_TO_FORONT == action) {
            openWindow(mode);
        } else if (null == window && AVCEventConference.ACTION_SHOW_PROPERTIES != action) {
            return;
        }

        switch (action) {
            case AVCEventConference.ACTION_CREATED:
            case AVCEventConference.ACTION_STATE_CHANGED:
                showStatus(newStatus);
                break;
            case AVCEventConference.ACTION_MUTE_CHANGED:
                window.setMuteAll(manip.isMuted());
                break;
            case AVCEventConference.ACTION_PAUSE_CHANGED:
                window.setPaused(manip.isPaused());
                break;
            case AVCEventConference.ACTION_CLOSED:
                window.setBlinking(false);
                window.closeWindow(false);
                break;
            case AVCEventConference.ACTION_DESTROYED:
                destroyWindow();
                break;
            case AVCEventConference.ACTION_BRING_TO_FORONT:
                window.resetView();
                window.showWindow();
                break;
            case AVCEventConference.ACTION_SHOW_PROPERTIES:
                showOptions();
                break;
        }
    }

    /**
     * Keeps the window if it is of that mode, else replaces it.
     */
    private void openWindow(int mode) {
        if (null != window && (window instanceof AudioWindow) == (IAVCConferenceInfo.MODE_AUDIO == mode)) {
            return;
        }
        destroyWindow();
        frame = new AvcFrame(menuApi);
        if (IAVCConferenceInfo.MODE_AUDIO == mode) {
            window = new AudioWindow(menuApi, frame, manip, configurator,
                    configurator.getMaxParticipants(IAVCConferenceInfo.MODE_AUDIO), this);
        } else {
            window = new VideoWindow(menuApi, frame, manip, configurator,
                    configurator.getMaxParticipants(IAVCConferenceInfo.MODE_VIDEO), this);
        }
    }

    private void destroyWindow() {
        if (null != window) {
            window.closeWindow(true);
            frame.dispose();
            window = null;
            frame = null;
        }
    }

    /**
     * An incoming call (100) is answered at once with AutoAnswer, else it rings and blinks until
     * the status changes. With RingController the controller rings from connecting on until
     * another participant is in call.
     */
    private void showStatus(int newStatus) {
        window.setState(newStatus);
        if (IAVCConferenceInfo.STATUS_INCOMING_CALL == newStatus && IAVCConferenceInfo.STATUS_INCOMING_CALL != status) {
            if (configurator.getPropertyBool(IAVCConfigurator.PROP_AUTO_ANSWER)) {
                requestAnswer();
            } else {
                ringer.setTone(Ringer.TONE_RING);
                window.setBlinking(true);
            }
            window.showWindow();
        } else if (IAVCConferenceInfo.STATUS_INCOMING_CALL != newStatus && IAVCConferenceInfo.STATUS_INCOMING_CALL == status) {
            ringer.silence();
            window.setBlinking(false);
        }
        if (isConnected(newStatus) && !isConnected(status) && manip.isController()
                && configurator.getPropertyBool(IAVCConfigurator.PROP_RING_CONTROLLER) && inCall.isEmpty()) {
            ringer.setTone(Ringer.TONE_RING);
        }
        status = newStatus;
    }

    public void participantUpdate(AVCEventParticipant event) {
        final IAVCParticipantInfo p = event.getParticipantInfo();
        final int action = event.getAction();
        final int uid = p.getUid();
        final int pstatus = p.getStatus();
        final boolean controller = manip.isController();

        // The values are taken now: by the time the window shows them the participant may have
        // moved on, e.g. from busy to closed.
        if (AVCEventParticipant.ACTION_USER_REMOVED == action || uid == menuApi.getClientThreadID() || !isConnected(pstatus)) {
            inCall.remove(Integer.valueOf(uid));
        } else if (inCall.add(Integer.valueOf(uid)) && controller) {
            // someone is in call: the ring-out stops
            ringer.silence();
        }
        if (AVCEventParticipant.ACTION_STATE_CHANGED == action && IAVCParticipantInfo.STATUS_BUSY == pstatus) {
            ringer.setTone(Ringer.TONE_BUSY);
        }

        final ParticipantInfo info = new ParticipantInfo(uid, p.getName(), 0, map(pstatus), p.getVolume(),
                p.isMuted(), p.getTextPresence(), false);
        ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                showParticipant(action, info, controller);
            }
        });
    }

    private void showParticipant(int action, ParticipantInfo info, boolean controller) {
        if (null == window) {
            return;
        }
        final int uid = info.getUid();
        switch (action) {
            case AVCEventParticipant.ACTION_USER_ADDED:
                rows.put(Integer.valueOf(uid), info);
                window.addParticipant(info, controller);
                // Only the video window places the own entry, again after each arrival: it docks
                // as a thumbnail only once another entry is there. A copy, as placing clamps it.
                final Point location = configurator.getPropertyPoint(IAVCConfigurator.PROP_LOCAL_VIDEO_POSITION);
                if (null != location) {
                    window.setLocation(new Point(location));
                }
                break;
            case AVCEventParticipant.ACTION_USER_REMOVED:
                window.removeParticipant(uid);
                break;
            case AVCEventParticipant.ACTION_STATE_CHANGED:
                window.setStatus(uid, info.getStatus());
                break;
            case AVCEventParticipant.ACTION_MUTE_CHANGED:
                window.setMuted(uid, info.isMuted());
                break;
            case AVCEventParticipant.ACTION_VOLUME_CHANGED:
                window.setVolume(uid, info.getVolume());
                break;
            case AVCEventParticipant.ACTION_TEXT_PRESENCE_CHANGED:
                window.setPresence(uid, info.getPresence());
                break;
        }
    }

    /**
     * Plays the remote media that becomes available, and shows a started branch in the entry of
     * its participant.
     */
    public void mediaUpdate(AVCEventMedia event) {
        final IAVCMediaInfo info = event.getMediaInfo();
        if (AVCEventMedia.ACTION_MEDIA_AVAILABLE == event.getAction()) {
            try {
                ((IAVCMediaManipulator) info).createDefaultBranch(this);
            } catch (AVCInvalidStateException ex) {
                refused(ex);
            }
        } else if (AVCEventMedia.ACTION_MEDIA_BRANCH_STARTED == event.getAction()) {
            final IAVCUid branch = event.getBranchUid();
            ResourceInitializer.runOnEventThread(new Runnable() {
                public void run() {
                    final ParticipantInfo row = (ParticipantInfo) rows.get(Integer.valueOf(info.getUid()));
                    if (null != row) {
                        row.setMediaOn(true);
                    }
                    if (null != window) {
                        window.setSource(info, branch);
                    }
                }
            });
        }
    }

    /**
     * Maps a participant status to the entry status code.
     */
    private static int map(int status) {
        switch (status) {
            case IAVCParticipantInfo.STATUS_CALLING:
                return AvcEntryVideoBase.CALLING;
            // The controller announces an accepted callee as connecting and never as in call.
            case IAVCParticipantInfo.STATUS_CONNECTING:
            case IAVCParticipantInfo.STATUS_IN_CALL:
                return AvcEntryVideoBase.ACCEPTED;
            case IAVCParticipantInfo.STATUS_CLOSING:
            case IAVCParticipantInfo.STATUS_CLOSED:
                return AvcEntryVideoBase.END_CALL;
            case IAVCParticipantInfo.STATUS_BUSY:
                return AvcEntryVideoBase.BUSY;
            case IAVCParticipantInfo.STATUS_DND:
                return AvcEntryVideoBase.DND;
            case IAVCParticipantInfo.STATUS_NO_ANSWER:
                return AvcEntryVideoBase.NO_ANSWER;
            case IAVCParticipantInfo.STATUS_DECLINED:
                return AvcEntryVideoBase.DECLINED;
            default:
                return AvcEntryVideoBase.UNKNOWN_STATUS;
        }
    }

    private static boolean isConnected(int status) {
        return IAVCConferenceInfo.STATUS_CONNECTING == status || IAVCConferenceInfo.STATUS_IN_CALL == status;
    }

    /**
     * In call, and for the controller with another participant in call. Read by the ringer on
     * every loop.
     */
    boolean isCallConnected() {
        final IAVCConferenceManipulator conference = manip;
        return null != conference && IAVCConferenceInfo.STATUS_IN_CALL == conference.getStatus()
                && (!conference.isController() || !inCall.isEmpty());
    }

    /**
     * Called by the ringer when a ring ended unanswered (noAnswer true).
     */
    void endCall(boolean unused, boolean noAnswer) {
        ringer.silence();
        ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                if (null != window) {
                    window.setBlinking(false);
                }
            }
        });
        try {
            manip.close(noAnswer ? IAVCConferenceManipulator.CLOSE_REASON_NO_ANSWER : IAVCConferenceManipulator.CLOSE_REASON_END_CALL);
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    /**
     * The options dialog, filled from the configuration; saved only when closed with OK.
     */
    private void showOptions() {
        final AvcOptionsDialog dialog = new AvcOptionsDialog(menuApi.skin, frame);
        dialog.setAutoAnswer(configurator.getPropertyBool(IAVCConfigurator.PROP_AUTO_ANSWER));
        dialog.setRingOut(configurator.getPropertyBool(IAVCConfigurator.PROP_RING_CONTROLLER));
        // ShowLocal first: turning it off also turns the thumbnail off.
        dialog.setShowLocal(configurator.getPropertyBool(IAVCConfigurator.PROP_SHOW_LOCAL_VIDEO));
        dialog.setShowLocalThumb(configurator.getPropertyBool(IAVCConfigurator.PROP_SHOW_LOCAL_THUMBNAIL));
        dialog.setTypeEnabled(AvcOptionsDialog.TYPE_VIDEO, configurator.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_VIDEO));
        dialog.setTypeEnabled(AvcOptionsDialog.TYPE_AUDIO, configurator.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_AUDIO));
        dialog.setQualityLevel(AvcOptionsDialog.TYPE_VIDEO, configurator.getPropertyInt(IAVCConfigurator.PROP_ENCODING_QUALITY));
        dialog.setDeviceList(AvcOptionsDialog.TYPE_VIDEO, configurator.getVideoCapturesList());
        dialog.setDeviceList(AvcOptionsDialog.TYPE_AUDIO, configurator.getAudioCapturesList());
        CaptureDeviceInfo device = configurator.getDefaultVideoCapture();
        if (null != device) {
            dialog.setDevice(AvcOptionsDialog.TYPE_VIDEO, device.getName());
        }
        device = configurator.getDefaultAudioCapture();
        if (null != device) {
            dialog.setDevice(AvcOptionsDialog.TYPE_AUDIO, device.getName());
        }

        dialog.showDialog();
        if (1 == dialog.getCloseResult()) {
            configurator.setProperty(IAVCConfigurator.PROP_AUTO_ANSWER, dialog.isAutoAnswer());
            configurator.setProperty(IAVCConfigurator.PROP_RING_CONTROLLER, dialog.isRingOut());
            configurator.setProperty(IAVCConfigurator.PROP_SHOW_LOCAL_VIDEO, dialog.isShowLocal());
            configurator.setProperty(IAVCConfigurator.PROP_SHOW_LOCAL_THUMBNAIL, dialog.isShowLocalThumb());
            configurator.setProperty(IAVCConfigurator.PROP_BROADCAST_VIDEO, dialog.isTypeEnabled(AvcOptionsDialog.TYPE_VIDEO));
            configurator.setProperty(IAVCConfigurator.PROP_BROADCAST_AUDIO, dialog.isTypeEnabled(AvcOptionsDialog.TYPE_AUDIO));
            configurator.setProperty(IAVCConfigurator.PROP_ENCODING_QUALITY, dialog.getQualityLevel(AvcOptionsDialog.TYPE_VIDEO));
            configurator.setDefaultVideoCapture(dialog.getDevice(AvcOptionsDialog.TYPE_VIDEO));
            configurator.setDefaultAudioCapture(dialog.getDevice(AvcOptionsDialog.TYPE_AUDIO));
            configurator.writeConfiguration();
        }
    }

    private static void refused(AVCInvalidStateException ex) {
        AvcLog.logWarn("Gui", "Conference refused the request", ex);
    }

    /**
     * guiOnly: the window was closed, it only hides and the call goes on. Otherwise the call is
     * hung up, or declined while it rings.
     */
    public void requestHide(boolean guiOnly, boolean minimize) {
        if (!guiOnly) {
            try {
                manip.close(IAVCConferenceInfo.STATUS_INCOMING_CALL == manip.getStatus()
                        ? IAVCConferenceManipulator.CLOSE_REASON_DECLINED : IAVCConferenceManipulator.CLOSE_REASON_END_CALL);
            } catch (AVCInvalidStateException ex) {
                refused(ex);
            }
        }
    }

    public void requestAnswer() {
        try {
            manip.accept();
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
        ringer.silence();
        window.setBlinking(false);
    }

    public void requestMute() {
        try {
            manip.setMute(!manip.isMuted());
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    public void requestHold() {
        try {
            manip.setPaused(!manip.isPaused());
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    public void requestProperties() {
        showOptions();
    }

    public void selectEntry(int uid) {
        api.showPluginViewers(uid == menuApi.getClientThreadID() ? -1 : uid);
    }

    /**
     * Removes that participant; only the controller may.
     */
    public void requestRemove(int uid) {
        try {
            manip.removeParticipant(uid);
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    /**
     * Toggles the mute of that participant.
     */
    public void requestMuteToggle(int uid) {
        try {
            final IAVCParticipantManipulator participant = manip.getParticipantManipulator(uid);
            participant.setMute(!participant.isMuted());
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    /**
     * Sets the volume of that participant.
     */
    public void requestVolume(int uid, int volume) {
        try {
            manip.getParticipantManipulator(uid).setVolume(volume);
        } catch (AVCInvalidStateException ex) {
            refused(ex);
        }
    }

    /**
     * No conference member carries the own status text: ignored.
     */
    public void forwardName(String name) {
    }

    /**
     * Keeps where the local entry was moved to.
     */
    public void localEntryMoved(Point location, boolean dragging) {
        configurator.setProperty(IAVCConfigurator.PROP_LOCAL_VIDEO_POSITION, location);
        configurator.writeConfiguration();
    }

    public void forwardRemove(int uid) {
        requestRemove(uid);
    }
}
