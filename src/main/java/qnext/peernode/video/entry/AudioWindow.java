package qnext.peernode.video.entry;

import com.qnext.skin.Skin;

import java.awt.Dimension;

import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCConfigurator;
import qnext.services.api.PeerMenuAPI;

/**
 * The Audio Window of an Avc
 */
final public class AudioWindow extends AvcWindow {
	/**
	 * The size of the Audio Window
	 */
	final private static Dimension WINDOW_SIZE = new Dimension(308, 280);

	/** The string table's image key for the window logo */
	private final static String WINDOW_IMAGE = "Image.Audio.Window";

	/** The key for the title of this window, in the string table */
	protected final static String TITLE_KEY = "IDS_AVC_MAIN_TITLE_AUDIO";
	
	/** The key for the "on" audio tag */
	private final static String ON_LABEL = "AudioOn";

	/** The key for the "off" audio tag */
	private final static String OFF_LABEL = "AudioOff";

	/**
	 * Constructs a audio Window
	 */
	public AudioWindow(PeerMenuAPI peerMenu, AvcFrame frame,
			IAVCConferenceManipulator conference, IAVCConfigurator configurator, int maxEntries, EntryVideoHost host) {
		// The owner thread ID is taken from peerMenu, not passed in separately.
		super(peerMenu, frame, conference, configurator, peerMenu.getClientThreadID(), host);
		bindSkinComponents();
		performStateAction(VIDEO_FLAG + "false");
		frame.getSkinContentPane().setSizeable(true);

		// Built after bindSkinComponents so the list is placed into the bound avcPanel.
		participants = new ListVideoPanel(maxEntries, avcPanel, peerMenu, mouseListener, this, host);
		participants.attachDrop(new ConferenceDropListener(this, conference));

	}

	/** {@inheritDoc} */
	protected void refreshLayout() {
		frame.setTitle(getWindowTitle());
		
		Skin skin = frame.getSkin();
		// The status line is only rewritten while currentState is 2 and the participant list
		// exists.
		if ((participants != null) && (IAVCConferenceInfo.STATUS_IN_CALL == currentState)) {
			int partNum = participants.getCount();
			String roleStr;
			if (conference.isController()) {
				roleStr = skin.findStringTableEntry(STATUS_CONTROLLER_KEY);
			} else {
				roleStr = skin.findStringTableEntry(STATUS_SUBSCRIBER_KEY);
			}
			String comment;
			// A count of 0 or 1 uses the no-one text; otherwise the count minus one is shown, e.g.
			// 3 entries give "2".
			if (partNum <= 1) {
				String statusStr = skin.findStringTableEntry(STATUS_ACTIVE_NOONE_KEY);
				comment = java.text.MessageFormat.format(statusStr, new Object[] { roleStr });
			} else {
				String statusStr = skin.findStringTableEntry(STATUS_ACTIVE_PARTICIPANTS_KEY);
				Object[] args = new Object[] { roleStr, String.valueOf(partNum - 1)};
				comment = java.text.MessageFormat.format(statusStr, args);
			}
			setStatusText(comment, 42);
		}
	}

	/**
	 * Removes the entry of that uid.
	 */
	public void removeParticipant(int uid) {
		participants.removeParticipant(uid);
		// Refreshed after the removal so the title and status match the new layout.
		refreshLayout();
	}

	/** {@inheritDoc} */
	protected void onSetStatus(String comment) {
		((ListVideoPanel) participants).editSelectedRow();
	}

	/** {@inheritDoc} */
	protected String getWindowTitle() {
		return peerMenu.skin.getSkin().findStringTableEntry(TITLE_KEY);
	}

	/** {@inheritDoc} */
	protected Dimension getDefaultSize() {
		return WINDOW_SIZE;
	}

	/** {@inheritDoc} */
	protected String getIconKey() {
		return WINDOW_IMAGE;
	}

	/** {@inheritDoc} */
	protected String getRingValue(boolean audioOn) {
		return audioOn ? ON_LABEL : OFF_LABEL;
	}

}
