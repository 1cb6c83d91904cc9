package qnext.peernode.video.entry;

import com.qnext.skin.Skin;

import java.awt.Color;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCConfigurator;
import qnext.services.api.PeerMenuAPI;

/**
 * The Video Window of an Avc: one video entry per participant, laid out left to right.
 */
final class VideoWindow extends AvcWindow implements BorderedWindow {
    /** The string table's image key for the window logo */
    private static final String WINDOW_IMAGE = "Image.Video.Window";

    /** The key for the title of this window, in the string table */
    private static final String TITLE_KEY = "IDS_AVC_MAIN_TITLE_VIDEO";

    /** The border of the local entry docked as a thumbnail */
    private static final Border THUMBNAIL_BORDER = BorderFactory.createLineBorder(Color.WHITE);

    /**
     * Constructs a video window; the local video settings are read once, here.
     */
    public VideoWindow(PeerMenuAPI peerMenu, AvcFrame frame, IAVCConferenceManipulator conference,
                       IAVCConfigurator configurator, int maxEntries, EntryVideoHost host) {
        super(peerMenu, frame, conference, configurator, peerMenu.getClientThreadID(), host);
        bindSkinComponents();
        performStateAction(VIDEO_FLAG + "true");

        // Built after bindSkinComponents so the entries are placed into the bound avcPanel.
        FlowVideoPanel panel = new FlowVideoPanel(maxEntries, avcPanel, peerMenu, mouseListener, this, host);
        panel.setDisplayFlags(configurator.getPropertyBool("ShowLocalThumbnail"), configurator.getPropertyBool("ShowLocalVideo"));
        participants = panel;
        participants.attachDrop(new ConferenceDropListener(this, conference));
    }

    /**
     * In a call the status line tells the role and how many others have an entry; the own entry,
     * when shown, is not counted.
     */
    protected void refreshLayout() {
        frame.setTitle(getWindowTitle());

        if ((participants != null) && (IAVCConferenceInfo.STATUS_IN_CALL == currentState)) {
            Skin skin = frame.getSkin();
            int others = participants.getCount() - (participants.findEntry(ownUid) == null ? 0 : 1);
            String role = skin.findStringTableEntry(conference.isController() ? STATUS_CONTROLLER_KEY : STATUS_SUBSCRIBER_KEY);
            String status = skin.findStringTableEntry(others < 1 ? STATUS_ACTIVE_NOONE_KEY : STATUS_ACTIVE_PARTICIPANTS_KEY);
            setStatusText(MessageFormat.format(status, new Object[] { role, String.valueOf(others) }), 42);
        }
    }

    /**
     * Removes the entry of that uid.
     */
    public void removeParticipant(int uid) {
        participants.removeParticipant(uid);
        refreshLayout();
    }

    /** {@inheritDoc} */
    public Border getBorder() {
        return THUMBNAIL_BORDER;
    }

    /** {@inheritDoc} */
    protected String getWindowTitle() {
        return peerMenu.skin.getSkin().findStringTableEntry(TITLE_KEY);
    }

    /** {@inheritDoc} */
    protected Dimension getDefaultSize() {
        return FlowVideoPanel.defaultEntrySize();
    }

    /** {@inheritDoc} */
    protected String getIconKey() {
        return WINDOW_IMAGE;
    }

    /** {@inheritDoc} */
    protected String getRingValue(boolean videoOn) {
        return videoOn ? "VideoOn" : "VideoOff";
    }
}
