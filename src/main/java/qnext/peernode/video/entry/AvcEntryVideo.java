/*
 * Builds and drives one participant's tile in a video call. The constructor loads a skinned frame
 * template into the given panel and looks up that frame's components by prefix plus the owner's
 * uid. It then wires a status content group, mouse listeners and, for remote participants, a
 * volume slider whose changes go to callback.requestVolume. Frame properties set through
 * putFrameProperty reach the user toolbar only when fireUpdate fires the tool icon's listeners,
 * and fireUpdate expects the Swing event thread. attachPlayer swaps the status items for the
 * player's visual component, and stopVideo reverses that and sets END_CALL; videoComponent is
 * shared under lock with resize, dispose and getDisplayComponent. For the local participant a drag
 * listener moves the tile inside its parent, clamped by setPosition, and reports the drop to the
 * callback.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceSlider;
import com.qnext.skin.InstanceToolIcon;
import com.qnext.skin.SkinSliderUI;
import com.qnext.skin.SkinWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.media.Player;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import qnext.external.services.common.gui.StatusBar;
import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.external.services.common.gui.swing.VolumeSliderUI;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

public class AvcEntryVideo extends AvcEntryVideoBase {

	/**
	 * Added to the expanded tile's height in resize for the user toolbar, and added to the top
	 * margin in setPosition.
	 */
	public static final int toolbarHeight = 28;
	/**
	 * Gap kept in setPosition between the tile and the parent's edges.
	 */
	public static final int screenMargin = 5;
	private static final Dimension SMALL_SIZE = new Dimension(88,72);
	private static final Dimension MEDIUM_SIZE = new Dimension(118,96);
	private static final Dimension LARGE_SIZE = new Dimension(176,144);
	private static final Dimension FULL_SIZE = new Dimension(352,288);
	/**
	 * AvcLog.SMALL_ENTRY_SIZE picks both sizes: 176x144 expanded and 88x72 for dragging when set,
	 * otherwise 352x288 and 118x96. resize compares against EXPANDED_SIZE, and the drag listener
	 * moves a tile only while its contents are at DRAG_SIZE.
	 */
	public static final Dimension EXPANDED_SIZE = AvcLog.SMALL_ENTRY_SIZE?LARGE_SIZE:FULL_SIZE;
	public static final Dimension DRAG_SIZE = AvcLog.SMALL_ENTRY_SIZE?SMALL_SIZE:MEDIUM_SIZE;

	private static final String FRAME_NAME = "AVCEntryVideo";
	/**
	 * Skin component names are a prefix plus the owner's uid, so for uid 42 the label is
	 * AVCEntryVideo.UserName.42 and each participant's frame has its own names.
	 */
	private static final String INSTANCE_STATE_PREFIX = FRAME_NAME+".InstanceState.";
	private static final String CONTENTS_PREFIX = FRAME_NAME+".Contents.";
	private static final String USER_NAME_PREFIX = FRAME_NAME+".UserName.";
	private static final String AVATAR_PREFIX = FRAME_NAME+".Avatar.";
	private static final String STATUS_PREFIX = FRAME_NAME+".Status.";
	private static final String VOLUME_SLIDER_PREFIX = FRAME_NAME+".Slider.Volume.";
	/**
	 * Frame property names for the user toolbar, each given the string true or false through
	 * putFrameProperty.
	 */
	protected static final String SHOW_USER_TOOLBAR = "ShowUserToolbar";
	protected static final String ENABLE_USER_REMOVE = "EnableUserRemove";
	protected static final String ENABLE_SOUND_CONTROL = "EnableSoundControl";
	protected static final String USER_MUTE="UserMute";

	private static final String LOCAL_VIDEO_LABEL_KEY = "IDS_AVC_MAIN_LABEL_LOCAL_VIDEO";

	/**
	 * Host panel supplied by the caller; contentPanel holds the skin template inside it, and
	 * dispose detaches it from its parent.
	 */
	private final JPanel panel;
	private JPanel contentPanel = null;
	/**
	 * Created at most once by createOverlay, for the local participant only; while present, resize
	 * sizes it together with panel.
	 */
	private Panel overlayPanel = null;
	private final InstanceToolIcon toolIcon;
	private final InstanceSlider volumeSlider;
	private final javax.swing.event.ChangeListener volumeListener;
	private final InstancePanel contentsPanel;
	/**
	 * Visual component of the attached player, read and written under lock and null while no video
	 * is shown.
	 */
	private Component videoComponent = null;
	private final Object lock = new Object();
	/**
	 * Created only for the local participant. For others it stays null, and AWT ignores null
	 * passed to its add and remove listener methods.
	 */
	private MouseInputListener dragListener = null;
	
	AvcEntryVideo(ParticipantInfo owner, EntryCallback callback,
				  PeerMenuAPI peerMenu, final JPanel panel, MouseListener listener, boolean canRemove) {
		super(owner, callback, peerMenu);
		this.panel = panel;
		// The entry is the local user's own when its uid matches the client thread id. That choice
		// decides the label, the drag listener, removal rights and whether a volume slider is
		// wired.
		boolean myself = (owner.getUid() == peerMenu.getClientThreadID());
		String userName=null;

		if (myself) {
			dragListener = createDragListener();
			userName = peerMenu.skin.getSkin().findStringTableEntry(LOCAL_VIDEO_LABEL_KEY);
		}
		else {
			userName = owner.getName() + " (" + owner.getUid() + ")";
		}

		// Must run before any findInstance call, because it adds the frame template whose
		// components are looked up.
		loadSkin();
		toolIcon = (InstanceToolIcon) findInstance(INSTANCE_STATE_PREFIX, InstanceToolIcon.class);
		// The local user may always remove their own entry, others only when canRemove is true.
		// Sound control starts disabled until refresh enables it for remote participants.
		putFrameProperty(ENABLE_USER_REMOVE, String.valueOf(myself || canRemove));
		putFrameProperty(ENABLE_SOUND_CONTROL, String.valueOf(false));
		fireUpdate();

		if (myself) {
			volumeSlider = null;
			volumeListener = null;
		} else {
			volumeSlider = (InstanceSlider) findInstance(VOLUME_SLIDER_PREFIX, InstanceSlider.class);
			
			if (volumeSlider != null) {
				VolumeSliderUI sliderUI = new VolumeSliderUI(volumeSlider,(SkinSliderUI) volumeSlider.getUI());
				volumeSlider.setUI(sliderUI);
				volumeListener = new javax.swing.event.ChangeListener() {
					public void stateChanged(javax.swing.event.ChangeEvent ce) {
						// Each slider change requests the slider's current value as the volume for
						// this owner's uid.
						callback.requestVolume(AvcEntryVideo.this.getOwner().getUid(), volumeSlider.getValue());
					}
				};
				volumeSlider.addChangeListener(volumeListener);
				
			} else {
				AvcLog.logError("Gui", "Component " + VOLUME_SLIDER_PREFIX + " not found");
				volumeListener = null;
			}
		}

		InstanceLabel userNameLabel = (InstanceLabel) findInstance(USER_NAME_PREFIX, InstanceLabel.class);
		userNameLabel.setText(userName);
		
		contentsPanel = (InstancePanel) findInstance(CONTENTS_PREFIX, InstancePanel.class);
		contentsPanel.setLayout(new BorderLayout());

		// The avatar and status items carry the same uid suffix that updateIcons uses later to
		// address them.
		final String [] ids = new String[2];
		ids[0] = AVATAR_PREFIX+getOwner().getUid();
		ids[1] = STATUS_PREFIX+getOwner().getUid();

		// formatNumber turns a status number into localized text, so the showNumber call in
		// updateIcons displays the status text.
		contents = new ContentGroup(SkinWindow.getSkinFrame(panel), ids){
			public String formatNumber(Integer n) {
				return AvcEntryVideoBase.formatStatus(n.intValue(), peerMenu.skin.getSkin(), getOwner().getName());
			}
        };
		contents.setBlinkDelay(2000);
		contents.setBlinkCount(0);
		contents.setTooltipEnabled(false);
		contents.setQueueLimit(0);
		
		// The caller's listener and the drag listener go on the contents panel and on each content
		// item, so a press anywhere on the tile reaches both.
		contentsPanel.addMouseListener(listener);
		contentsPanel.addMouseListener(dragListener);
		contentsPanel.addMouseMotionListener(dragListener);

		for (int i = 0;i<ids.length;i++) {
			JComponent item = contents.getItem(ids[i]);
			if (item!=null) {
				item.addMouseListener(listener);
				item.addMouseListener(dragListener);
				item.addMouseMotionListener(dragListener);
			}
		}
	}

	/**
	 * Finds a component of this participant's frame by prefix plus uid. Callers cast the result,
	 * and the volume slider branch handles a null result.
	 */
	private InstanceQuery findInstance(String instance, Class type) {
    	return SkinWindow.getSkinFrame(panel).getSkinContentPane().findComponent(instance+getOwner().getUid(), type);
	}

	/**
	 * Base cleanup runs first on the calling thread. The Swing teardown is queued to the event
	 * thread and ends by detaching panel from its parent.
	 */
	void dispose() {
		super.dispose();
		ResourceInitializer.runOnEventThread(new Runnable(){
			public void run() {
				// Held so attachPlayer, stopVideo or resize cannot change videoComponent while it
				// is being removed.
				synchronized (lock) {
					if (null != videoComponent) {
						videoComponent.removeMouseListener(dragListener);
						videoComponent.removeMouseMotionListener(dragListener);
						videoComponent = null;
					}
				}
				if ((volumeSlider != null) && (volumeListener != null)) {
					volumeSlider.removeChangeListener(volumeListener);
				}

				contentsPanel.removeMouseListener(dragListener);
				contentsPanel.removeMouseMotionListener(dragListener);

				contentsPanel.removeAll();
				// Undoes the addChildTemplate call made in loadSkin.
				peerMenu.skin.getUtility().removeChildTemplate(SkinWindow.getSkinFrame(panel), contentPanel);
				panel.removeAll();

				Container parent = panel.getParent();
				if (parent != null) parent.remove(panel);
			}
		});
	}

	/**
	 * The skin extension XML is loaded only while the AVCEntryVideo frame does not exist yet, so
	 * later entries reuse the registered frame.
	 */
	void loadSkin() {
		super.loadSkin();

		if (!peerMenu.skin.getUtility().frameExists(FRAME_NAME))
		{
			peerMenu.skin.loadSkinExtension(this, "qnext/peernode/video/resource/AVCEntryVideo.xml", "qnext/peernode/video/resource");
		}

		// A zero preferred size keeps the panel from taking space until resize gives it a real
		// size.
		panel.setPreferredSize(new Dimension(0,0));

		contentPanel = new JPanel(null);
		panel.add(contentPanel);

		// Instantiates the frame template into contentPanel under the owner's uid, creating the
		// components that findInstance looks up.
		peerMenu.skin.getUtility().addChildTemplate(SkinWindow.getSkinFrame(panel), null, FRAME_NAME,
				contentPanel, getOwner().getUid());
	}

	/**
	 * Sound control is enabled only for remote participants. The mute flag is copied from the
	 * owner, then one toolbar update is fired.
	 */
	public void refresh() {
		ResourceInitializer.runOnEventThread(new Runnable(){
			public void run() {
				// Remove sound control for self thread
				putFrameProperty(ENABLE_SOUND_CONTROL, String.valueOf(getOwner().getUid() !=
						peerMenu.getClientThreadID()));
				// Set current mute status for the user
				putFrameProperty(USER_MUTE, String.valueOf(getOwner().isMuted()));
				// Update user toolbar
				fireUpdate();
			}
		});
	}

	/**
	 * Does nothing when the status is unchanged. Otherwise it stores the status and redraws the
	 * icons with a mask built from the old and new status; reaching ACCEPTED shows the local
	 * user's panel again after stopVideo hid it.
	 */
	public void setStatus(int status) {
		int oldStatus = getOwner().getStatus();
		if (oldStatus != status) {
			super.setStatus(status);
			// display flags for the status bar
			int mask = StatusBar.KEEP_TEXT;
			// Example: CALLING to ACCEPTED gives KEEP_TEXT | 0x22 | 0x10, while ACCEPTED to
			// END_CALL gives KEEP_TEXT | 0x10.
			if (oldStatus == AvcEntryVideoBase.ACCEPTED) mask |= 0x10;
			else mask |= 0x22;
			if (status == AvcEntryVideoBase.ACCEPTED) {
				mask |= 0x10;
				if (getOwner().getUid() == peerMenu.getClientThreadID()) {
					panel.setVisible(true);
				}
			}
			updateIcons(mask);
		}
	}

	/**
	 * The owner's flag changes on the calling thread; the toolbar property and update are queued
	 * to the event thread.
	 */
	public void setMuted(boolean muted) {
		super.setMuted(muted);
		ResourceInitializer.runOnEventThread(new Runnable(){
			public void run() {
				// Set mute status for the user
				putFrameProperty(USER_MUTE, String.valueOf(muted));
				// Update user toolbar
				fireUpdate();
			}
		});
	}
	
	/**
	 * The mode is stored as the owner's avatar size, which updateIcons uses to choose the avatar.
	 */
	private void applyState(int mode){
		getOwner().setAvatarSize(mode);
		updateIcons(28);
	}

	/**
	 * Returns early while contents is not yet created. Statuses without an icon in statusTable
	 * fall back to the avatar of the owner's avatar size.
	 */
	private void updateIcons(int mask) {
		if (null == contents) return;
		
		int status = getOwner().getStatus();
		if (status == AvcEntryVideoBase.DRAG_AND_DROP) {
			mask |= 0x40;
		}

		javax.swing.Icon icon = AvcEntryVideoBase.getStatusIcon(status);

		// fall back to the user's avatar
		if (null == icon) {
			icon = ResourceInitializer.getAvatarIcon(peerMenu, getOwner().getUid(), getOwner().getAvatarSize());
		}

		// Both items get 0x80 added to the mask. The status item receives the status number, which
		// formatNumber renders as text.
		contents.showIcon(AVATAR_PREFIX + getOwner().getUid(), icon,  mask | 0x80);
		
		contents.showNumber(STATUS_PREFIX + getOwner().getUid(),
            Integer.valueOf(status),
            mask | 0x80);
	}

	/**
	 * A call off the Swing thread is logged as an error, but the ACTION_PERFORMED event is still
	 * sent to every tool icon listener.
	 */
	protected void fireUpdate(){
		if (!SwingUtilities.isEventDispatchThread()) AvcLog.logError("Gui", "updateInstanceState() called outside swing thread");
		ActionListener [] listeners = toolIcon.getActionListeners();
		for (int i = 0; i < listeners.length; i++)
			listeners[i].actionPerformed(new ActionEvent(toolIcon, ActionEvent.ACTION_PERFORMED, null));
    }

	public java.awt.Dimension getSize() {
		return panel.getSize();
	}

	/**
	 * A player with no visual component changes nothing, and true is returned either way. Adding
	 * at index 0 puts the video at the top of contentsPanel's z-order.
	 */
	public boolean attachPlayer(Player player) {
		synchronized (lock) {
			Component visual = player.getVisualComponent();
			if (null != visual) {
				contents.setComponentsVisible(false);
				videoComponent = visual;
				contentsPanel.add(videoComponent, 0);
				contentsPanel.revalidate();
				videoComponent.addMouseListener(dragListener);
				videoComponent.addMouseMotionListener(dragListener);
			}
		}
		return true;
	}

	Component getPlaceholder() {
		return null;
	}

	/**
	 * Runs only once and only for the local participant. It moves contentPanel out of panel into
	 * an AWT Panel sized to the panel's current size, then adds that Panel to panel.
	 */
	protected void createOverlay() {
		if (getOwner().getUid() == peerMenu.getClientThreadID() && overlayPanel == null) {
			overlayPanel = new Panel(null);
			overlayPanel.add(contentPanel);
			overlayPanel.setPreferredSize(panel.getSize());
			overlayPanel.setSize(panel.getSize());
			panel.add(overlayPanel);
		}
	}

	/**
	 * Removes any video under lock and hides contentsPanel, hides the local user's panel and
	 * restores the status items. It then sets END_CALL, which redraws the icons through setStatus.
	 */
	public void stopVideo() {
		// remove video player if present
		synchronized (lock) {
			if (null != videoComponent) {
				 contentsPanel.remove(videoComponent);
				videoComponent.removeMouseListener(dragListener);
				videoComponent.removeMouseMotionListener(dragListener);
				videoComponent = null;
				contentsPanel.setVisible(false);
			}
		}
		if (getOwner().getUid() == peerMenu.getClientThreadID()) {
			panel.setVisible(false);
		}
		contents.setComponentsVisible(true);
		setStatus(AvcEntryVideoBase.END_CALL);
		panel.revalidate();
	}

	/**
	 * The property goes on the frame component that owns the tool icon and takes effect at the
	 * next fireUpdate.
	 */
	protected void putFrameProperty(String name, String value) {
		toolIcon.getFrameComponent().putProperty(name, value);
	}

	/**
	 * The border goes on contentPanel's first child when that child is an InstancePanel; otherwise
	 * the call is logged and ignored.
	 */
	public void setBorder(javax.swing.border.Border b) {
		Component cmp = contentPanel.getComponent(0);
		if (cmp instanceof InstancePanel) {
			((InstancePanel)cmp).setBorder(b);
		}
		else {
			AvcLog.logError("Gui", "Unable to set border to component " + cmp);
		}
	}

	/**
	 * Returns null with a warning when the first child is not an InstancePanel, and resize then
	 * adds no insets.
	 */
	private javax.swing.border.Border getBorder() {
		Component cmp = contentPanel.getComponent(0);
		if (cmp instanceof InstancePanel) {
			return ((InstancePanel)cmp).getBorder();
		}
		AvcLog.logWarn("Gui", "Unable to get border from component " + cmp);
		return null;
	}

	/**
	 * d is the video size: contentsPanel and the video get exactly d, while the outer panels also
	 * get the border insets and, at EXPANDED_SIZE, toolbarHeight. Example: expanded 352x288 with 1
	 * px insets on each side makes panel 354x318 and shows the toolbar. Any other size selects
	 * avatar mode 0.
	 */
	public void resize(Dimension d) {
		if (EXPANDED_SIZE.equals(d)) {
			// Mode 1 or 2 follows the same SMALL_ENTRY_SIZE flag as EXPANDED_SIZE.
			applyState(AvcLog.SMALL_ENTRY_SIZE ? 1 : 2);
			// Show user toolbar
			putFrameProperty(SHOW_USER_TOOLBAR, String.valueOf(true));
			fireUpdate();
		}
		else applyState(0);
		Dimension d2 = new Dimension(d);
		javax.swing.border.Border b = getBorder();
		if (b != null) {
			Insets i = b.getBorderInsets(panel);
			d2.height += (i.top + i.bottom);
			d2.width += (i.left + i.right);
		}
		if (EXPANDED_SIZE.equals(d)) 
			d2.height += toolbarHeight;
		panel.setPreferredSize(d2);
		panel.setSize(d2); 
		if (overlayPanel != null) {
			overlayPanel.setPreferredSize(d2);
			overlayPanel.setSize(d2);
		}
		contentPanel.setPreferredSize(d2);
		contentPanel.setSize(d2);
		contentsPanel.setPreferredSize(d);
		contentsPanel.setSize(d);
		synchronized (lock) {
			if (null != videoComponent) {
				videoComponent.setPreferredSize(d);
				videoComponent.setSize(d);
			}
		}
		contentsPanel.revalidate();
		panel.revalidate();
	}

	/**
	 * Clamps p to screenMargin from the left, right and bottom edges and screenMargin +
	 * toolbarHeight from the top. Example: parent 800x600 and panel 120x100 allow x 5..675 and y
	 * 33..495. A null p becomes the origin and lands at the minimum corner, and the passed point
	 * is changed in place.
	 */
	public void setPosition(Point p) {
		if (p==null) p = new Point();
		Point oldPosition = panel.getLocation();
		Container parent = panel.getParent();
		int maxX = parent.getWidth()-panel.getWidth()-screenMargin;
		int maxY = parent.getHeight()-panel.getHeight()-screenMargin;
		int minX = screenMargin;
		int minY = screenMargin + toolbarHeight;
		// When the parent is too small, the max bound is applied last and wins.
		if (p.x < minX) p.x = minX;
		if (p.x > maxX) p.x = maxX;
		if (p.y < minY) p.y = minY;
		if (p.y > maxY) p.y = maxY;
		if (!oldPosition.equals(p)) panel.setLocation(p);
	}

	public JPanel getPanel() { return panel; }

	/**
	 * Returns the video while one is attached, otherwise the contents panel with its status items.
	 */
	public Component getDisplayComponent() {
		synchronized (lock) {
			return (null != videoComponent)?videoComponent:contentsPanel;
		}
	}

	public boolean hasVideo() { return videoComponent != null; }

	public boolean isShown() {
		return panel.isVisible();
	}

	/**
	 * pressPoint is kept in panel coordinates. Moving starts only at DRAG_SIZE and past a squared
	 * distance of 10 (about 3.2 px) from pressPoint. Subtracting pressPoint keeps the grabbed spot under the
	 * cursor. On release, except for a popup trigger, the final location goes to localEntryMoved.
	 */
	MouseInputListener createDragListener() {
		return new MouseInputAdapter() {

			Point pressPoint = null;

			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				// Press points on child components are converted into panel coordinates, so the
				// drag math works for whichever listened component is pressed.
				if (!panel.equals(e.getSource())) pressPoint =
                    SwingUtilities.convertPoint((Component)e.getSource(),e.getPoint(),panel);
				else pressPoint = e.getPoint();
			}

			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				// The move cursor is reset on every release, whether or not a drag happened.
				panel.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if (!e.isPopupTrigger()) {
					// Every release after a press, except a popup trigger, reports the panel's
					// location, even when the panel did not move.
					if (pressPoint != null) {
						Point p = panel.getLocation();
						callback.localEntryMoved(p,false);
						pressPoint = null;
					}
				}
			}

			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
				if (DRAG_SIZE.equals(contentsPanel.getPreferredSize())) {	
					if (pressPoint.distanceSq(SwingUtilities.convertPoint((Component)e.getSource(),e.getPoint(),panel))>10) {
						Container parent = panel.getParent();
						parent.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						// Example: with the source at the panel's origin, a press at (10,8) and a
						// drag to (40,30) give (30,22). That converts to the old location plus
						// (30,22), so the grabbed point stays under the cursor.
						Point p = e.getPoint();
						p.translate(-pressPoint.x, -pressPoint.y);
						p = SwingUtilities.convertPoint((Component)e.getSource(),p,parent);
						setPosition(p);
					}
				}
			}
		};
	}
}
