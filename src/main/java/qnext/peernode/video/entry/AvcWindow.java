/*
 * Base class for skinned audio/video conference windows: it binds skin components by id, pushes
 * state flags such as "InCall=true" to the skin on the event thread, shows status text, and routes
 * skin instructions and popup menu choices to the host given at construction. Conference state
 * arrives through setState and drives both the status bar and the popup menu's enabled and checked
 * masks. Mouse presses and releases on the avatar and conference panels open a popup menu aimed at
 * the participant under the pointer. Subclasses supply layout, size, icon key and ring values, and
 * closeWindow(true) releases the frame, timer, status bar and host.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceImage;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinException;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinFrameAdapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.Timer;

import qnext.external.services.common.gui.StatusBar;
import qnext.external.services.util.lang.ClassNameFormatter;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;

/**
 * Abstract base class for AVC windows.
 * <p/>
 * Any window showing information about AVC conferences must implement this
 * class.
 */
public abstract class AvcWindow extends SkinFrameAdapter implements ApplicationCallback, AudioVideoListener, WindowControl {
    /**
     * Matches a dot followed by digits at the end of a tag, so "Entry.17" yields the participant
     * index 17 in parseAction.
     */
    private static final Pattern SUFFIX_INDEX_PATTERN = Pattern.compile("\\.\\d+$");

    private static final String INCOMING_CALL_KEY = "IDS_AVC_MAIN_USERSTATUS_INCOMING_CALL";
    private static final String AVC_PANEL_ID = "Panel.AVC";
    private static final String AVATAR_PANEL_ID = "Panel.Avatar";
    private static final String AVATAR_ID = "Avatar";
    private static final String AVATAR_LABEL_ID = "Label.Avatar";
    protected static final String STATUS_LABEL_ID = "AVCWindow.Label.Status";

    private static final String MENU_ITEM_PREFIX = "AVC.MenuItem.";
    private static final int ACTION_ANSWER = 0;
    private static final int ACTION_END_CALL = 1;

    private static final int ACTION_ANSWER_ID = 0;
    private static final int ACTION_END_CALL_ID = 1;
    private static final int ACTION_HOLD = 2;

    private static final int ACTION_HOLD_TOGGLE = 3;
    private static final int ACTION_MUTE = 4;
    private static final int ACTION_MUTE_USER = 5;
    private static final int ACTION_REMOVE_USER = 6;
    private static final int ACTION_SET_STATUS = 7;

    private static final int ACTION_ALWAYS_ON_TOP = 8;
    private static final int ACTION_PROPERTIES = 9;
    private static final int ACTION_ADVANCED = 10;
    private static final int ACTION_PLUGIN_VIEWER = 11;

    /**
     * Row 0 holds the tokens matched, ignoring case, in skin instructions; row 1 holds the menu
     * item names that follow MENU_ITEM_PREFIX. Columns line up with the ACTION_* constants and
     * with the bits of the popup masks. HoldCall and UnHoldCall both map to "hold", so either menu
     * item ends in requestHold.
     */
    private static final String[][] MENU_TOKENS = {{"answer", "endcall", "hold", "hold", "mute", "muteUser",
            "removeUser", "setstatus", "alwaysOnTop", "properties", "advanced", "PluginViewer"},

            {"Answer", "EndCall", "HoldCall", "UnHoldCall", "MuteCall", "MuteUser", "RemoveUser", "SetStatus",
            "AlwaysOnTop", "Properties", "Advanced", "PluginViewer"}};

    private static final String STATUS_KEY_PREFIX = "IDS_AVC_MAIN_STATUS_";
    private static final String STATUS_LISTENING_KEY = STATUS_KEY_PREFIX + "LISTENING";
    private static final String STATUS_CLOSED_KEY = STATUS_KEY_PREFIX + "CLOSED";
    protected static final String STATUS_ACTIVE_NOONE_KEY = STATUS_KEY_PREFIX + "ACTIVE_NOONE";
    protected static final String STATUS_ACTIVE_PARTICIPANTS_KEY = STATUS_KEY_PREFIX + "ACTIVE_PARTICIPANTS";
    protected static final String STATUS_ACTIVE_CHATTING_KEY = STATUS_KEY_PREFIX + "ACTIVE_CHATTING";
    protected static final String STATUS_CALLING_KEY = STATUS_KEY_PREFIX + "CALLING";
    protected static final String STATUS_SUBSCRIBER_KEY = STATUS_KEY_PREFIX + "SUBSCRIBER";
    protected static final String STATUS_CONTROLLER_KEY = STATUS_KEY_PREFIX + "CONTROLLER";
    private static final String STATUS_CLOSING_KEY = STATUS_KEY_PREFIX + "CLOSING";
    private static final String STATUS_CONNECTING_KEY = STATUS_KEY_PREFIX + "CONNECTING";
    private static final String STATUS_CALL_KEY = STATUS_KEY_PREFIX + "CALL";

    /**
     * Prefixes of the "Name=value" strings passed to performStateAction, for example
     * "Paused=true".
     */
    protected static final String MUTE_ALL_FLAG = "MuteAll=";
    protected static final String PAUSED_FLAG = "Paused=";
    protected static final String VIDEO_FLAG = "Video=";
    protected static final String CALLING_FLAG = "Calling=";
    protected static final String CLEAR_FLAG = "Clear=";
    protected static final String IN_CALL_FLAG = "InCall=";
    protected static final String INTERMEDIATE_FLAG = "Intermediate=";
    protected static final String SHOW_DND_FLAG = "ShowDnD=";
    protected static final String CONFERENCE_RING_FLAG = "Conference.Ring=";

    protected static final String MODULE_NAME = "avc";

    protected InstancePanel avcPanel = null;
    private InstanceImage avatarImage = null;
    private InstanceLabel avatarLabel = null;
    StatusBar statusBar = null;

    protected final int ownUid;
    /**
     * Starts at -1, which matches no conference state, so the first setState call always takes
     * effect.
     */
    protected int currentState = -1;
    protected BaseVideoPanel participants;

    /**
     * Host that carries out the requests; it is set to null by closeWindow(true), after which
     * every request* method does nothing.
     */
    private EntryVideoHost actions = null;
    protected final IAVCConferenceManipulator conference;
    private Timer blinkTimer;
    private final ActionListener blinkListener;

    protected AvcFrame frame;
    protected final PeerMenuAPI peerMenu;
    private PopupMenu popupMenu;
    protected final IAVCConfigurator configurator;
    protected final MouseListener mouseListener;

    public AvcWindow(PeerMenuAPI peerMenu, AvcFrame frame, IAVCConferenceManipulator conference,
                     IAVCConfigurator configurator, int ownUid, EntryVideoHost actions) {
        this.ownUid = ownUid;
        this.conference = conference;
        this.configurator = configurator;
        this.peerMenu = peerMenu;
        this.frame = frame;
        mouseListener = new MouseHandler();

        this.actions = actions;

        // Registers this window for skin callbacks such as parseAction and for frame events.
        // closeWindow(true) undoes both registrations.
        frame.setCallback(this);
        frame.addSkinFrameListener(this);

        // set the skin defined icon for the frame
        ImageIcon icon = Skin.findImage(getIconKey());
        // A missing skin icon leaves the frame with no icon image.
        frame.setIconImage(icon == null ? null : icon.getImage());

        frame.setSize(getDefaultSize());

        // refreshLayout is abstract and runs here inside the superclass constructor, so a subclass
        // override executes before that subclass's own field initializers have run.
        refreshLayout();
        // Shows the drag-and-drop style only when this user controls the conference. "Clear=true"
        // then puts the skin in its idle look.
        performStateAction(SHOW_DND_FLAG + conference.isController());
        performStateAction(CLEAR_FLAG + "true");

        // Each timer tick flips blinkOn and pushes the matching ring value. Ticks therefore
        // alternate the skin between its on and off ring looks.
        blinkListener = new ActionListener() {
            private boolean blinkOn = true;

            public void actionPerformed(ActionEvent e) {
                blinkOn = !blinkOn;
                updateRing(blinkOn);
            }
        };
        // Period of 500 + 160 = 660 ms. The timer is created stopped and runs only between
        // setBlinking(true) and setBlinking(false).
        blinkTimer = new Timer(500 + 160, blinkListener);
    }

    protected void bindSkinComponents() {
        // Status bar over the single status label. formatNumber returns "", so no counter is
        // appended to the text.
        statusBar = new StatusBar(frame, new String[] { STATUS_LABEL_ID }) {

            @Override
            public String formatNumber(Integer var) {
                return "";
            }
        };

        // With a blink count of 0 and a queue limit of 0, the status bar shows plain text without
        // blinking or queuing.
        statusBar.setBlinkDelay(2000);
        statusBar.setBlinkCount(0);
        statusBar.setTooltipEnabled(false);
        statusBar.setQueueLimit(0);
        // Because currentState is still -1, this always shows the "listening" text and sends
        // "Clear=true".
        setState(IAVCConferenceInfo.STATUS_CLEAR);

        try {
            // If any lookup below throws, the components after it stay null. refreshControllerInfo
            // checks the avatar fields for null for that reason.
            avcPanel = (InstancePanel)findSkinComponent(AVC_PANEL_ID, InstancePanel.class);

            //the skin side for the avatar information
            InstancePanel avatarPanel = (InstancePanel)findSkinComponent(AVATAR_PANEL_ID, InstancePanel.class);
            avatarPanel.addMouseListener(mouseListener);
            avatarImage = (InstanceImage)findSkinComponent(AVATAR_ID, InstanceImage.class);
            avatarImage.addMouseListener(mouseListener);
            avatarLabel = (InstanceLabel)findSkinComponent(AVATAR_LABEL_ID, InstanceLabel.class);
            avatarLabel.addMouseListener(mouseListener);
            avcPanel.addMouseListener(mouseListener);

            //grab the info
            refreshControllerInfo();
        }
        catch (SkinException ex) {
            AvcLog.logError("Gui", "Error finding skin component", ex);
        }
    }

    /**
     * Find a component in this window by id.
     * <p/>
     * Searches the window for a component an makes sure that it isof the given
     * type.
     *
     * @param id   The id of the component
     * @param type The expected type of the component
     * @return The component
     * @throws ClassCastException If the component is not of the given type.
     * @throws SkinException      If the component does not ecist.
     */
    protected InstanceQuery findSkinComponent(String id, Class type) throws ClassCastException, SkinException {
        // Skin ids are stored with the "AVCWindow." prefix, so "Panel.AVC" is looked up as
        // "AVCWindow.Panel.AVC".
        InstanceQuery q = frame.getSkinContentPane().findComponent("AVCWindow." + id, type);
        if (null == q) {
            throw new SkinException("Cannot find component: " + id);
        }
        // The class must match exactly, so a component whose class only extends the requested type
        // is also rejected.
        if (!type.equals(q.getClass())) {
            throw new ClassCastException("Component id=" + id + "; Expected: " + type + "; found: " + q.getClass());
        }
        return q;
    }

    protected void performStateAction(final String state) {
        AvcLog.logDebug("Gui", "Perform state action: " + state);
        // Runs on the event thread. frame is read only when the task runs, because
        // closeWindow(true) may have cleared it after the task was queued.
        qnext.external.services.common.gui.util.ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                if (frame != null) {
                    frame.getSkin().performStateAction(frame, state);
                }
            }
        });
    }

    public void addParticipant(ParticipantInfo info, boolean isController) {
        if (null != participants) {
            participants.addParticipant(info, isController);

            //refresh the call style information
            performStateAction(SHOW_DND_FLAG + (isController && conference.getNumParticipants() < participants.getMaxEntries()));
            refreshLayout();
        }
    }

    private void refreshControllerInfo() {
        qnext.external.services.common.gui.util.ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {

                // A value of -1 means no controller. In that case, and when this user is the
                // controller, the avatar is cleared and the label is empty.
                final int controllerUid = conference.getControllerUid();

                if (null != avatarImage) {
                    //show the user's image
                    Icon icon = null;
                    if (controllerUid != ownUid && controllerUid != -1) {
                        // The avatar comes from the peer menu for the controller's uid, using the
                        // size argument 2.
                        icon = qnext.external.services.common.gui.util.ResourceInitializer.getAvatarIcon(peerMenu, controllerUid, 2);
                    }

                    avatarImage.setIcon(icon);
                }
                // After closeWindow(true) has cleared the frame there is no window to label.
                if (null != avatarLabel && null != frame) {
                    //set the appropriate label for the user
                    String labelText = "";
                    if (controllerUid != ownUid && controllerUid != -1) {
                        final String formatStr = frame.getSkin().findStringTableEntry(INCOMING_CALL_KEY);
                        // The incoming-call string is a MessageFormat pattern that receives the
                        // controller's display name as argument 0.
                        labelText = MessageFormat.format(formatStr, peerMenu.getNode(controllerUid).getName());
                    }

                    avatarLabel.setText(labelText);
                }
            }
        });
    }

    /**
     * Get the underlying SkinFrame.
     */
    public SkinFrame getFrame() {
        return frame;
    }

    public void showWindow() {
        if (!frame.isShowing()) {
            frame.setVisible(true);
        }
    }

    public boolean isWindowShowing() {
        return frame.isShowing();
    }

    /**
     * Synchronized so that two closes cannot interleave. Without destroy, only the entries and the
     * status are reset and the window stays reusable.
     */
    public synchronized void closeWindow(boolean destroy) {
        //clear out all of the entries
        if (null != participants) {
            participants.clearEntries(destroy);
            refreshLayout();
        }

        // Both texts go in at priority 42 (40 | 2), the same level setState uses for the closed
        // and listening states, leaving "listening" as the last text shown.
        setStatusText(frame.getSkin().findStringTableEntry(STATUS_CLOSED_KEY), 42);
        setStatusText(frame.getSkin().findStringTableEntry(STATUS_LISTENING_KEY), 42);
        performStateAction(CLEAR_FLAG + "true");

        if (destroy) {
            if (blinkTimer != null) {
                blinkTimer.stop();
                // Removing the listener and dropping the timer makes any later setBlinking call do
                // nothing.
                blinkTimer.removeActionListener(blinkListener);
                blinkTimer = null;
            }

            actions = null;

            if (null != statusBar) {
                statusBar.clearAll();
                statusBar = null;
            }

            participants = null;
            if (null != frame) {
                if (frame.isVisible()) {
                    frame.setVisible(false);
                }
                // Detached only after hiding, so the frame does not report its own hide back
                // through windowHidden.
                frame.removeSkinFrameListener(this);
                frame.setCallback(null);
                frame = null;
            }
        }
    }

    /** Applies the configured always-on-top setting to the frame */
    void applyAlwaysOnTop() {
        if (null != frame) {
            frame.setAlwaysOnTop(configurator.getPropertyBool("AlwaysOnTop"));
        }
    }

    /**
     * Re-reads the controller, drag-and-drop rights and the always-on-top setting before the
     * participant panel is shown again. participants must not be null here.
     */
    void resetView() {
        refreshControllerInfo();
        performStateAction(SHOW_DND_FLAG + conference.isController());
        participants.show();
        applyAlwaysOnTop();
    }

    /**
     * A hidden frame asks the host for a GUI-only hide, not a hang-up.
     */
    public void windowHidden() {
        requestHide(true, false);
    }

    public final void setMuted(int uid, boolean muted) {
        if (null != participants) {
            participants.setMuted(uid, muted);
        }
    }

    public final void setVolume(int uid, int volume) {
        if (null != participants) {
            participants.setVolume(uid, volume);
        }
    }

    public void setPresence(int uid, String presence) {
        if (null != participants) {
            participants.setPresence(uid, presence);
        }
    }

    public void setStatus(final int uid, final int status) {
        // Deferred to the event thread, where the participants field is checked again in case
        // closeWindow(true) cleared it first.
        qnext.external.services.common.gui.util.ResourceInitializer.runOnEventThread(new Runnable() {
            public void run() {
                if (null != participants) {
                    participants.setStatus(uid, status);
                }
            }
        });
    }

    public void setLocation(Point topLeft) {
        if (null != participants) {
            participants.setLocation(topLeft);
        }
    }

    public void setSource(IAVCMediaInfo info, IAVCUid avcUid) {
        if ((info != null) && (null != participants)) {
            participants.setSource(info, avcUid);
        }
    }

    public final void setPaused(boolean paused) {
        performStateAction(PAUSED_FLAG + paused);
    }

    public final void setMuteAll(boolean muted) {
        // Brings the participant entries in line with the conference's mute state before the skin
        // flag changes.
        participants.syncMute(conference);
        performStateAction(MUTE_ALL_FLAG + muted);
    }

    public void setState(int state) {
        if (frame == null) {
            return;
        }
        
        Skin skin = frame.getSkin();

        // Repeating the current state does nothing. States not listed below still become
        // currentState but change nothing on screen.
        if (state != currentState) {
            // Base status priority of 40. Transient states add 0x10, giving 56, and resting states
            // add 2, giving 42.
            int priority = 40;

            currentState = state;
            switch (state) {
                case IAVCConferenceInfo.STATUS_CLOSING:
                    setStatusText(skin.findStringTableEntry(STATUS_CLOSING_KEY), priority | 0x10);
                    performStateAction(INTERMEDIATE_FLAG + "true");
                    performStateAction(SHOW_DND_FLAG + "false");
                    break;

                case IAVCConferenceInfo.STATUS_CLOSED:
                    setStatusText(skin.findStringTableEntry(STATUS_CLOSED_KEY), priority | 2);
                    performStateAction(CLEAR_FLAG + "true");
                    break;

                case IAVCConferenceInfo.STATUS_INCOMING_CALL:
                    refreshControllerInfo();
                    setStatusText(skin.findStringTableEntry(STATUS_CALL_KEY), priority | 0x10);
                    performStateAction(CALLING_FLAG + "true");
                    break;

                // Sets no status text; the layout is rebuilt and the skin switches to its in-call
                // look.
                case IAVCConferenceInfo.STATUS_IN_CALL:
                    refreshLayout();
                    performStateAction(IN_CALL_FLAG + "true");
                    break;

                case IAVCConferenceInfo.STATUS_CLEAR: // listening
                    setStatusText(skin.findStringTableEntry(STATUS_LISTENING_KEY), priority | 2);
                    performStateAction(CLEAR_FLAG + "true");
                    break;

                case IAVCConferenceInfo.STATUS_CONNECTING:
                    setStatusText(skin.findStringTableEntry(STATUS_CONNECTING_KEY), priority | 0x10);
                    performStateAction(INTERMEDIATE_FLAG + "true");
                    break;
            }
        }
    }

    protected abstract void refreshLayout();

    protected abstract String getWindowTitle();

    protected abstract Dimension getDefaultSize();

    protected abstract String getIconKey();

    /**
     * Does nothing before bindSkinComponents, after closeWindow(true), or when the string table
     * has no entry for the key. The text is shown with an empty prefix and suffix.
     */
    protected final void setStatusText(String text, int priority) {
        if (null != statusBar && null != text) {
            statusBar.showAffixedText(STATUS_LABEL_ID, text, "", "", priority);
        }
    }

    /**
     * Skin callback. The frame component's tag supplies the participant index through a
     * ".<digits>" suffix, or -1 when there is none. A digit run too long for an int makes parseInt
     * throw NumberFormatException.
     */
    public final void parseAction(InstanceQuery c, String[] instructions, int lastIndex) {
        String windowName = c.getFrameComponent().getTag();
        Matcher m = SUFFIX_INDEX_PATTERN.matcher(windowName);

        int index = -1;
        if (m.find()) {
            index = Integer.parseInt(m.group().substring(1));
        }

        // Only instructions for the "avc" module with lastIndex of at least 2 are handled;
        // instructions[2] is the action token.
        if (instructions[1].equals(MODULE_NAME) && lastIndex >= 2) {
            handleMenuToken(instructions[2], index);
        }
    }

    /**
     * Starts the timer only if it is stopped, and stops it only if it is running. Stopping it
     * forces the ring back to its on value, so the skin never stays in the off look.
     */
    public final void setBlinking(boolean blink) {
        if (blinkTimer != null) {
            if (blink && !blinkTimer.isRunning()) {
                blinkTimer.start();
            }
            else if (!blink && blinkTimer.isRunning()) {
                blinkTimer.stop();
                updateRing(true);
            }
        }
    }

    /**
     * Hook for the "setstatus" token; it receives that token and does nothing unless a subclass
     * overrides it.
     */
    protected void onSetStatus(String token) {
    }

    /**
     * Compares the token with row 0 of MENU_TOKENS, ignoring case. index is the participant uid
     * from the component tag or the menu's target, or -1 when there is none.
     */
    private void handleMenuToken(String token, int index) {
        if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_END_CALL])) {
            requestHide(false, false);
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_ANSWER])) {
            requestAnswer();
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_MUTE])) {
            requestMute();
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_HOLD])) {
            requestHold();
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_REMOVE_USER])) {
            // Removing yourself means leaving the call, so it goes through the same hide request
            // as "endcall".
            if (index == ownUid) {
                requestHide(false, false);
            }
            else {
                if (null != participants && index != -1) {
                    participants.requestRemove(index);
                }
                else {
                    AvcLog.logWarn("Gui", "Trying to remove non existant user");
                }
            }
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_MUTE_USER])) {
            if (null != participants && index != -1) {
                participants.requestMuteToggle(index);
            }
            else {
                AvcLog.logWarn("Gui", "Trying to mute non existant user");
            }
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_SET_STATUS])) {
            onSetStatus(token);
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_PROPERTIES])) {
            requestProperties();
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_ALWAYS_ON_TOP])) {
            toggleAlwaysOnTop();
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_ADVANCED])) {
            // The advanced and plugin-viewer items act only when the matching AvcLog switches are
            // on.
            if (AvcLog.SHOW_REGISTRY) {
                showJmfRegistry();
            }
        }
        else if (token.equalsIgnoreCase(MENU_TOKENS[0][ACTION_PLUGIN_VIEWER])) {
            if (AvcLog.SHOW_PLUGIN_VIEWER) {
                showPluginViewer(index);
            }
        }
        else {
            AvcLog.logTrace("Gui", "Unknown token: " + token);
        }
    }

    public void requestHide(boolean guiOnly, boolean minimize) {
        if (null != actions) {
            actions.requestHide(guiOnly, minimize);
        }
    }

    public void requestAnswer() {
        if (null != actions) {
            actions.requestAnswer();
        }
    }

    public void requestMute() {
        if (null != actions) {
            actions.requestMute();
        }
    }

    public void requestHold() {
        if (null != actions) {
            actions.requestHold();
        }
    }

    public void requestProperties() {
        if (null != actions) {
            actions.requestProperties();
        }
    }

    private void toggleAlwaysOnTop() {
        // Flips the frame's current setting, saves it to the configuration, then applies it, so
        // the saved value and the window agree.
        boolean onTop = !(frame.isAlwaysOnTop());
        configurator.setProperty("AlwaysOnTop", onTop);
        configurator.writeConfiguration();

        frame.setAlwaysOnTop(onTop);
    }

    private void updateMenuState(int uid) {
        if (null == popupMenu) {
            return;
        }

        try {
            // bit i of each mask stands for menu item i of MENU_TOKENS
            int enabled = 0;
            int check = 0;

            // A call exists in every state except closed, closing and clear (listening). Only an
            // incoming call enables Answer (bit 0); any call enables End call (bit 1).
            final boolean hasCall = !(currentState == IAVCConferenceInfo.STATUS_CLOSED || currentState == IAVCConferenceInfo.STATUS_CLOSING || currentState == IAVCConferenceInfo.STATUS_CLEAR);
            final boolean calling = (currentState == IAVCConferenceInfo.STATUS_INCOMING_CALL);
            enabled = ((calling ? 1 : 0)) | ((hasCall ? 2 : 0));

            // The media and mute items depend on the clicked participant's entry having media on.
            // participants must not be null here.
            AvcEntryVideoBase entry = participants.findEntry(uid);
            final boolean has_media = (null != entry && entry.getOwner().isMediaOn());

            if (currentState == IAVCConferenceInfo.STATUS_IN_CALL && has_media) {
                final boolean has_video = !conference.isPaused();
                // Exactly one of Hold (bit 2) or UnHold (bit 3) is enabled, depending on whether
                // the conference is paused; Mute (bit 4) is enabled with either, and a muted
                // conference also checks Mute.
                enabled |= ((has_video) ? 4 : 8) | 0x10;

                //if we have media, check for mute
                check |= ((conference.isMuted()) ? 16 : 0);
            }

            IAVCParticipantManipulator participant = null;
            if (currentState == IAVCConferenceInfo.STATUS_IN_CALL && uid != -1) {
                // For another participant, Mute user (bit 5) is enabled and is checked when that
                // participant is muted; Remove user (bit 6) needs controller rights. For yourself,
                // Set status (bit 7) appears only in conference mode 1. Example: in a call with
                // media, unpaused, on another user while controller, bits 1, 2, 4, 5, 6, 8 and 9
                // are set, giving 0x377.
                if (uid != ownUid) {
                    enabled |= 0x20;
                    participant = conference.getParticipantManipulator(uid);

                    //set the mute state
                    check |= ((participant != null && participant.isMuted()) ? 32 : 0);
                    if (conference.isController()) {
                        enabled |= 0x40;
                    }
                }
                else {
                    if (VideoNode.getConferenceMode() == 1) {
                        enabled |= 0x80;
                    }
                }

                //make it so right click on a users panel will bring up the menu for that person.
                popupMenu.selectTarget(uid);
            }

            // Always on top (bit 8, checked when active) and Properties (bit 9) are always
            // enabled.
            check |= ((frame.isAlwaysOnTop()) ? 256 : 0);
            enabled |= 0x200;
            enabled |= 0x100;

            if (AvcLog.SHOW_REGISTRY) {
                enabled |= 1024;
            }

            if (uid != -1) {
                enabled |= ((AvcLog.SHOW_PLUGIN_VIEWER) ? 2048 : 0);
            }

            if (AvcLog.LOG_GUI) {
                AvcLog.logDebug("Gui", "Update menu on " + ClassNameFormatter.shortName(getClass()) +
                        ": enable=" + Integer.toBinaryString(enabled) +
                        "; checked=" + Integer.toBinaryString(check));
            }

            popupMenu.setCheckedMask(check);
            popupMenu.setEnabledMask(enabled);
        }
        catch (AVCInvalidStateException ex) {
            AvcLog.logError("Gui", null, ex);
        }
    }

    /**
     * Acts only on the platform's popup trigger, which is why both press and release are forwarded
     * here. The menu is built once, on first use, and its masks are refreshed before each showing.
     */
    protected final void showPopupMenu(MouseEvent e, int uid) {
        if (e.isPopupTrigger()) {
            if (null == popupMenu) {
                popupMenu = new PopupMenu(peerMenu.skin, new MenuActionListener());
            }
            updateMenuState(uid);
            // During a call a click on a participant shows the menu aimed at that peer; otherwise
            // it opens at the pointer.
            if (currentState == IAVCConferenceInfo.STATUS_IN_CALL && uid != -1) {
                popupMenu.showFor(peerMenu, uid, e);
            }
            else {
                popupMenu.showAt(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    private void showJmfRegistry() {
        if (AvcLog.SHOW_REGISTRY) {
            try {
                // Loads a class named JMFRegistry from the default package by reflection and shows
                // it as a Frame. Any failure, including a wrong type, is only logged.
                Object win = Class.forName("JMFRegistry").newInstance();
                ((Frame)win).setVisible(true);
            }
            catch (Throwable t) {
                AvcLog.logWarn("Gui", "Cannot load JMFRegistry", t);
            }
        }
    }

    private void showPluginViewer(int uid) {
        if (AvcLog.SHOW_PLUGIN_VIEWER) {
            // Selects the participant in the host, then reveals the video placeholder; entries of
            // other types are only selected.
            actions.selectEntry(uid);
            final AvcEntryVideoBase entry = participants.findEntry(uid);
            if (entry instanceof AvcEntryVideo) {
                final Component ph = ((AvcEntryVideo)entry).getPlaceholder();
                if (null != ph) {
                    ph.setVisible(true);
                }
            }
        }
    }

    public void setHighlighted(int uid, boolean highlighted) {
        if (null != participants) {
            participants.setHighlighted(uid, highlighted);
        }
    }

    protected abstract String getRingValue(boolean ringerOn);

    /**
     * The subclass decides the ring value for each phase. It is sent as "Conference.Ring=<value>".
     */
    private void updateRing(boolean ringerOn) {
        performStateAction(CONFERENCE_RING_FLAG + getRingValue(ringerOn));
    }

    /**
     * Popup whose items are named from row 1 of MENU_TOKENS. Every item shares one
     * MenuActionListener, which remembers the participant the menu was opened for.
     */
    private static final class PopupMenu extends qnext.external.services.common.gui.support.SkinPopupMenu {
        private final MenuActionListener menuListener;

        PopupMenu(SkinAPI skin, MenuActionListener listener) {
            super(skin, false);
            menuListener = listener;
            buildMenu();
        }

        @Override
        protected int getItemCount() {
            return MENU_TOKENS[1].length;
        }

        @Override
        protected String getItemName(int i) {
            return MENU_ITEM_PREFIX + MENU_TOKENS[1][i];
        }

        @Override
        protected boolean isSpecialItem(String name) {
            // Set status and Always on top are marked as special items, along with whatever the
            // superclass treats as special.
            return name.equals(MENU_ITEM_PREFIX + MENU_TOKENS[1][ACTION_SET_STATUS]) ||
                    name.equals(MENU_ITEM_PREFIX + MENU_TOKENS[1][ACTION_ALWAYS_ON_TOP]) ||
                    super.isSpecialItem(name);
        }

        @Override
        protected ActionListener getItemListener(int i) {
            return menuListener;
        }

        public void selectTarget(int uid) {
            menuListener.setTargetUid(uid);
        }
    }

    private final class MenuActionListener implements ActionListener {
        /**
         * Uid of the participant chosen when the menu was last opened during a call, or -1. It is
         * not reset between showings.
         */
        private int targetUid = -1;

        /**
         * The command's text after its last dot is looked up in row 1. For example,
         * "AVC.MenuItem.UnHoldCall" gives "UnHoldCall", column 3, and token "hold". A command
         * ending in a dot gives an empty token and is logged as invalid.
         */
        public void actionPerformed(ActionEvent e) {
            final String action = e.getActionCommand();
            final int pos = action.lastIndexOf('.');
            if (-1 != pos && pos != action.length()) {
                final String token = action.substring(pos + 1);
                int index = -1;
                String menuToken = null;

                for (int i = 0; i < MENU_TOKENS[1].length; ++i) {
                    if (MENU_TOKENS[1][i].equals(token)) {
                        index = i;
                        menuToken = MENU_TOKENS[0][i];
                        break;
                    }
                }

                // Remove user and Mute user act directly on the participant the menu was opened
                // for and skip the uid checks in handleMenuToken.
                if (index == ACTION_REMOVE_USER) {
                    if ((targetUid != -1) && (null != participants)) {
                        participants.requestRemove(targetUid);
                    }
                    return;
                }
                else if (index == ACTION_MUTE_USER) {
                    if ((targetUid != -1) && (null != participants)) {
                        participants.requestMuteToggle(targetUid);
                    }
                    return;
                }

                if (null != menuToken) {
                    handleMenuToken(menuToken, targetUid);
                }
                else {
                    AvcLog.logWarn("Gui", "Conference: Invalid action menu token: " + token);
                }
            }
        }

        public void setTargetUid(int uid) {
            targetUid = uid;
        }
    }

    /**
     * Shared listener for the avatar and conference panels. It maps each press or release to the
     * participant uid under the pointer and hands it to showPopupMenu.
     */
    private class MouseHandler extends MouseAdapter {
        boolean isPopupShowing() {
            return null != popupMenu && popupMenu.isMenuShowing();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            handleMouse(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            handleMouse(e);
        }

        private void handleMouse(MouseEvent e) {
            if (null != participants) {
                showPopupMenu(e, participants.getUidAt(e));
            }
        }
    }
}
