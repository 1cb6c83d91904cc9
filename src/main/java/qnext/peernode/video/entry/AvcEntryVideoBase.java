/*
 * Holds the shared state and status handling of a participant's video entry, with setters that
 * forward to the ParticipantInfo owner. The static statusTable maps each status number, used as
 * the row index, to a string-table suffix and an optional icon name. formatStatus and
 * getStatusIcon read that table for subclasses, and dispose clears the content group and stops any
 * timer given through setTimer.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.Skin;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

/**
 *   This abstract class represent entry for the video user.
 *   It contains code which is responsible for displaying
 *   statuses like 'busy', 'dnd' or 'no response' of the VideoChat user.
 * 
 */
public abstract class AvcEntryVideoBase {

	
	/**
	 * UNKNOWN_STATUS and DEFAULT_STATUS both equal 0, so both select the UNKNOWN row of
	 * statusTable.
	 */
	public static final int UNKNOWN_STATUS = 0;

	public static final int DEFAULT_STATUS = 0;
	public static final int BUSY = 1;
	public static final int DND = 2;
	public static final int NO_ANSWER = 3;
	public static final int DECLINED = 4;
	public static final int CALLING = 5;
	public static final int ACCEPTED = 6;
	public static final int END_CALL = 7;
	public static final int DRAG_AND_DROP = 8;
	public static final int INCOMING_CALL = 9;
	public static final int INCOMING_CALL_ALIAS = INCOMING_CALL;

	private static final int MODE_NORMAL = 0;
	private static final int MODE_COMPACT = 1;
	
	private final static String USER_STATUS_KEY_PREFIX = "IDS_AVC_MAIN_USERSTATUS_";
	private static final String STATUS_ICON_PREFIX = "AVC.Image.Status.";

	/**
	 * The row index equals the status value, 0 to 9. Column 0 is appended to
	 * USER_STATUS_KEY_PREFIX and column 1 to STATUS_ICON_PREFIX, with null where no icon exists.
	 * Example: DND (2) uses IDS_AVC_MAIN_USERSTATUS_DND and AVC.Image.Status.DontDisturb.
	 */
	private static final String [][] statusTable = new String[][] {
		{"UNKNOWN", null}, {"BUSY", null}, {"DND", "DontDisturb"}, {"NO_ANSWER", "NoAnswer"},
		{"DECLINED", "Declined"},{"CALLING", null},{"ACCEPTED", null},{"END_CALL", "EndCall"}, {"DRAG_AND_DROP", null},{"INCOMING_CALL", null}
	};

	// Notification for user operations
	protected final EntryCallback callback;

	// Participant object
	private final ParticipantInfo owner;
	
	
	/**
	 * Once set, the timer belongs to the entry, and dispose stops it.
	 */
	private javax.swing.Timer timer = null;
	protected ContentGroup contents = null;
	
	/**
	 * Status bar holding the avatar and status items. getItem is re-declared here so classes in
	 * this package can call it.
	 */
	protected abstract class ContentGroup extends qnext.external.services.common.gui.StatusBar{

		ContentGroup(com.qnext.skin.SkinFrame sf, String [] ids) {
			super(sf, ids);
		}

		@Override
		protected javax.swing.JComponent getItem(String id) {
			return super.getItem(id);
		}

		/**
		 * Each visibility change is queued to the event thread separately, so it may take effect
		 * after this call returns.
		 */
		void setComponentsVisible(final boolean val) {
			for (int i = 0;i < components.size();i++) {
				final javax.swing.JComponent c = (javax.swing.JComponent) components.elementAt(i);
				qnext.external.services.common.gui.util.ResourceInitializer.runOnEventThread(new Runnable(){
					public void run() {
						c.setVisible(val);
					}
				});
			}
		}
	}

	protected final PeerMenuAPI peerMenu;

	AvcEntryVideoBase(ParticipantInfo owner, EntryCallback callback, PeerMenuAPI peerMenu) {
        this.callback = callback;
        this.owner = owner;
        this.peerMenu = peerMenu;
    }

	/**
	 *   Creates the components of the user entry; subclasses override this.
	 */
	void loadSkin() {
	}

	/**
	 * Skips the content group when it was never created. Clearing timer means a second call stops
	 * nothing more.
	 */
	void dispose() {
		if (null != contents) {
			contents.clearAll();
		}
		if (null != timer) {
			timer.stop();
			timer = null;
		}
	}

	void setTimer(final javax.swing.Timer atimer) {
		timer = atimer;
	}

	public void setVolume(int volume) { owner.setVolume(volume); }
	
	public void setHighlighted(boolean highlighted) { owner.setHighlighted(highlighted); }

	public void setMuted(boolean muted) { owner.setMuted(muted); }

	public void setStatus(int status) { owner.setStatus(status); }

	public void setPresence(String presence) { owner.setPresence(presence); }

	public void refresh() {}

    public void stopVideo() {}
	
	final ParticipantInfo getOwner(){ return owner; }

    public abstract java.awt.Dimension getSize();

	/**
	 * Looks up the localized text for a status and fills its argument 0 with userName through
	 * MessageFormat. A missing string is logged and gives null, as does an id outside the table.
	 */
	protected static String formatStatus(int id, Skin skin, String userName) {
		if (id >= 0 && id < statusTable.length) {
			String status = null;
			if (null != statusTable[id][0]) {
				status = skin.findStringTableEntry(USER_STATUS_KEY_PREFIX + statusTable[id][0]);
				if (null == status) AvcLog.logError("Gui", "Cannot find string id: "+USER_STATUS_KEY_PREFIX + statusTable[id][0]);
				else status = MessageFormat.format(status, new Object[]{userName});
			}
			return status;
		}
		AvcLog.logTrace("Gui", "Unknown string id: "+id);
		return null;
	}

	/**
	 * Returns null for statuses whose row has no icon name, for a missing image (logged) and for
	 * ids outside the table; updateIcons then falls back to the avatar.
	 */
	protected static ImageIcon getStatusIcon(int id) {
		if (id >= 0 && id < statusTable.length) {
			ImageIcon image = null;
			if (null != statusTable[id][1]){ 
				image = Skin.findImage(STATUS_ICON_PREFIX + statusTable[id][1]);
				if (null == image) AvcLog.logError("Gui", "Cannot find icon id: "+STATUS_ICON_PREFIX + statusTable[id][1]);
			}
			return image;
		}
		AvcLog.logTrace("Gui", "Unknown image id: "+id);
		return null;
	}

	/**
	 * Defaults for entries without a panel or video; AvcEntryVideo overrides these three methods.
	 */
	public javax.swing.JPanel getPanel() { return null; }

	public Component getDisplayComponent() { return null; }

    public boolean hasVideo() { return false; }
	
}
