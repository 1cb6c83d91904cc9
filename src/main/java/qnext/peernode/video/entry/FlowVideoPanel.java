/*
 * Lays participant video tiles left to right in a FlowLayout panel and sizes the enclosing frame
 * to fit them. Adding or removing a participant changes the row, recomputes left-padding borders
 * and, in split view, moves the local tile into the component at index 0 at drag size. Each change
 * queues resizeWindow on the event thread, which sizes the frame from getPreferredSize and pulls
 * it back on screen. setSource hands a player's visual component to the matching tile; the first
 * heavyweight visual also creates an overlay on the local tile. setDisplayFlags should precede
 * adds, since addParticipant and removeEntry read both flags.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.FrameBorder;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.SkinBorder;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.media.Player;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCUid;
import qnext.services.api.PeerMenuAPI;

final class FlowVideoPanel extends BaseVideoPanel {

    /**
     * Extra width, beyond the tiles themselves, that the content area must also hold for the row
     * not to count as crowded.
     */
    private static final int SCROLL_MARGIN = 120;

    /**
     * Gap used both in the FlowLayout and in the size sums; at 0 it adds nothing.
     */
    private static final int PADDING = 0;

    /**
     * Two-pixel empty left margin that updateBorders gives to some tiles.
     */
    private static final Border LEFT_PAD_BORDER = BorderFactory.createEmptyBorder(0, 2, 0, 0);

    /**
     * Border for a docked local tile, or null when the skin has no "Border.Video" frame border.
     */
    private final Border skinBorder;

    /**
     * While false, the local client's tile is neither added nor removed here.
     */
    private boolean showLocal;

    /**
     * While true, the local tile is docked once others are present and is left out of visible
     * counts and row sizing.
     */
    private boolean splitView;

    /**
     * Set by the first heavyweight visual in setSource; a local tile added later then gets its
     * overlay at once. Cleared when all entries are removed.
     */
    private boolean mediaAttached = false;

    public FlowVideoPanel(final int maxEntries, final InstancePanel panel, final PeerMenuAPI api, final MouseListener mouseListener, final AvcWindow window, final EntryVideoHost host) {
        super(maxEntries, panel, api, window, mouseListener, host);

        // initLayout runs before skinBorder is assigned.
        initLayout();

        final FrameBorder skinBorder = ResourceInitializer.loadFrameBorder(api.skin.getSkin(), "Border.Video");
        this.skinBorder = ((skinBorder == null) ? null : new SkinBorder(skinBorder));
    }

    @Override
    public void initLayout() {
        super.initLayout();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, PADDING, 0));
        panel.addMouseListener(mouseListener);
    }

    void setDisplayFlags(final boolean splitView, final boolean showLocal) {
        this.splitView = splitView;
        this.showLocal = showLocal;
    }

    @Override
    public void clearEntries(final boolean dispose) {
        super.clearEntries(dispose);
        if (dispose) {
            // Undoes the mouse listener that initLayout added.
            panel.removeMouseListener(mouseListener);
        }
    }

    @Override
    void removeAllEntries() {
        super.removeAllEntries();
        mediaAttached = false;
        updateLayoutLater();
    }

    /**
     * Synchronized on this panel, not on the entry list. The hidden local owner and a refused slot
     * both return before any component is created.
     */
    public synchronized void addParticipant(final ParticipantInfo owner, final boolean isController) {
        final int localUid = api.getClientThreadID();
        final int ownerUid = owner.getUid();

        if (!showLocal && ownerUid == localUid) {
            return;
        }

        if (!prepareSlot(owner)) {
            return;
        }

        // Each tile gets its own null-layout panel, appended to the end of the row.
        final UnoptimizedPanel panel = new UnoptimizedPanel();
        this.panel.add(panel);
        final AvcEntryVideo entry = new AvcEntryVideo(owner, this, api, panel, mouseListener, isController);

        // setSource creates the overlay only for a local tile that already exists, so a local tile
        // joining after heavyweight media gets it here.
        if (mediaAttached && ownerUid == localUid) {
            entry.createOverlay();
        }

        addEntry(entry);
        updateBorders();

        // The local tile docks when split view already holds another entry; otherwise it sits in
        // the row at full size with no border. After a remote tile is added in split view, the
        // local tile is placed again: at the front of the row at full size when crowded, otherwise
        // docked.
        if (ownerUid == localUid) {
            if (splitView && (getCount() > 1)) {
                dockPanel(entry);
            } else {
                entry.setBorder(null);
                entry.resize(AvcEntryVideo.EXPANDED_SIZE);
            }
        } else {
            entry.resize(AvcEntryVideo.EXPANDED_SIZE);
            if (showLocal && splitView && (getCount() > 1)) {
                final AvcEntryVideo localEntry = (AvcEntryVideo) findEntry(localUid);
                if (null != localEntry) {
                    if (isCrowded()) {
                        this.panel.add(localEntry.getPanel(), 0);
                        localEntry.resize(AvcEntryVideo.EXPANDED_SIZE);
                    } else {
                        dockPanel(localEntry);
                    }
                }
            }
        }
        updateLayoutLater();
    }

    /**
     * Counts only tiles that are shown, skipping the local one in split view. The 2nd and 4th
     * counted tiles get LEFT_PAD_BORDER, and the 3rd gets it only when not crowded. Example: four
     * visible tiles not crowded pad tiles 2, 3 and 4; crowded pads 2 and 4.
     */
    private void updateBorders() {
        final boolean crowded = isCrowded();
        int index = 0;
        for (final AvcEntryVideo entry : ((List<AvcEntryVideo>)getEntries())) {
            if (!entry.isShown() || ((entry.getOwner().getUid() == api.getClientThreadID()) && splitView)) {
                entry.setBorder(null);
            } else {
                ++index;
                if ((index == 2) || (index == 4) || ((index == 3) && !crowded)) {
                    entry.setBorder(LEFT_PAD_BORDER);
                } else {
                    entry.setBorder(null);
                }
            }
        }
    }

    @Override
    public void removeParticipant(final int uid) {
        // The base method only schedules the removal, so this resize runs while the entry is still
        // listed.
        super.removeParticipant(uid);
        updateLayoutLater();
    }

    /**
     * The local entry is ignored while showLocal is off, mirroring addParticipant. In split view the
     * local entry then docks if others remain, or returns to the front at full size.
     */
    @Override
    public synchronized void removeEntry(final AvcEntryVideoBase entry) {
        final int localUid = api.getClientThreadID();
        if (!showLocal && (entry.getOwner().getUid() == localUid)) {
            return;
        }

        // The base removal disposes the entry and refreshes the window layout.
        super.removeEntry(entry);
        updateBorders();

        if (showLocal && splitView) {
            final AvcEntryVideo localEntry = (AvcEntryVideo) findEntry(localUid);
            if (null != localEntry) {
                // The count includes the local tile, so more than 1 means another participant
                // remains.
                if (getCount() > 1) {
                    dockPanel(localEntry);
                } else {
                    // Adding at index 0 moves the local panel from the docked container back to
                    // the front of the row.
                    panel.add(localEntry.getPanel(), 0);
                    localEntry.setBorder(null);
                    localEntry.resize(AvcEntryVideo.EXPANDED_SIZE);
                }
            }
        }
        updateLayoutLater();
    }

    /**
     * The entry's panel is removed first. The component then at index 0 must exist and be a
     * JPanel; otherwise the entry is left out of the panel. window must be a BorderedWindow or the
     * cast throws.
     */
    private void dockPanel(final AvcEntryVideo entry) {
        // A docked tile hides its user toolbar; fireUpdate publishes the changed property.
        entry.putFrameProperty("ShowUserToolbar", String.valueOf(false));
        entry.fireUpdate();

        final JPanel entryPanel = entry.getPanel();
        panel.remove(entryPanel);
        final Component bottom = panel.getComponent(0);
        if (bottom instanceof JPanel) {
            // skinBorder is applied before resizing to DRAG_SIZE, then replaced by the window's
            // border once the panel is inside the docking container.
            entry.setBorder(skinBorder);
            entry.resize(AvcEntryVideo.DRAG_SIZE);
            ((JPanel) bottom).add(entryPanel, 0);
            entry.setBorder(((BorderedWindow) window).getBorder());
        }
    }

    @Override
    public void setStatus(final int owner, final int status) {
        // Any status change refreshes the window layout.
        super.setStatus(owner, status);
        window.refreshLayout();
        // Only status 6 triggers a window resize here.
        if (status == AvcEntryVideoBase.ACCEPTED) {
            updateLayoutLater();
        }
    }

    protected void updateLayoutLater() {
        // The resize is queued on the event thread.
        ResourceInitializer.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                resizeWindow();
            }
        });
    }

    /**
     * The frame gets the preferred content size plus its chrome, which is the frame size minus the
     * current panel size. Example: preferred 640x508, frame 660x560, panel 640x480 gives a frame
     * of 660x588.
     */
    private void resizeWindow() {
        final SkinFrame skinFrame = SkinWindow.getSkinFrame(panel);
        final JFrame jframe = skinFrame.getFrame();
        final Dimension preferredSize = getPreferredSize();
        final Dimension newSize = new Dimension(preferredSize);
        newSize.width += (jframe.getWidth() - this.panel.getWidth());
        newSize.height += (jframe.getHeight() - this.panel.getHeight());
        this.panel.setSize(preferredSize);
        jframe.setSize(newSize);

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Point location = jframe.getLocation();

        // Overflow past the right or bottom screen edge shifts the frame left or up by that
        // amount, clamped at 0. Example: x 1500, width 660, screen width 1920 gives an offset of
        // 240 and x 1260.
        final int offsetX = location.x + newSize.width - screenSize.width;
        final int offsetY = location.y + newSize.height - screenSize.height;
        if (offsetX > 0) {
            location.x -= offsetX;
            if (location.x < 0) {
                location.x = 0;
            }
        }
        if (offsetY > 0) {
            location.y -= offsetY;
            if (location.y < 0) {
                location.y = 0;
            }
        }
        jframe.setLocation(location);

        // After the move, the panel repaints and the skin content pane lays out its components
        // again.
        this.panel.repaint();
        skinFrame.getSkinContentPane().resizeComponents();
    }

    @Override
    public void setLocation(final Point location) {
        // Only the local tile is moved, and only when it is an AvcEntryVideo.
        final AvcEntryVideoBase entry = findEntry(api.getClientThreadID());
        if (null != entry) {
            if (entry instanceof AvcEntryVideo) {
                ((AvcEntryVideo) entry).setPosition(location);
            }
        }
    }

    @Override
    public void setSource(final IAVCMediaInfo info, final IAVCUid uid) {
        // Nothing happens when there is no tile for the media's uid or no branch player for uid.
        final AvcEntryVideo entry = (AvcEntryVideo) findEntry(info.getUid());
        if (null != entry) {
            final Player player = info.getBranchPlayer(uid);
            if (player != null) {
                final Component visual = player.getVisualComponent();
                if (visual != null) {
                    // The visual is added hidden to the panel while isLightweight is read, then
                    // removed and made visible again.
                    visual.setVisible(false);
                    this.panel.add(visual);
                    final boolean lightWeight = visual.isLightweight();
                    this.panel.remove(visual);
                    visual.setVisible(true);
                    // Only the first heavyweight visual sets mediaAttached and creates the local
                    // tile's overlay; lightweight visuals leave the flag unchanged.
                    if (!mediaAttached && !lightWeight) {
                        mediaAttached = true;
                        final AvcEntryVideo localEntry = (AvcEntryVideo) findEntry(api.getClientThreadID());
                        if (localEntry != null) {
                            localEntry.createOverlay();
                        }
                    }
                    visual.addMouseListener(mouseListener);
                    entry.attachPlayer(player);
                } else {
                    // A player without a visual component only refreshes the tile.
                    entry.refresh();
                }
            }
        }
    }

    @Override
    public int getUidAt(final MouseEvent ev) {
        for (final AvcEntryVideoBase entry : ((List<AvcEntryVideoBase>)getEntries())) {
            final JPanel entryPanel = entry.getPanel();
            final Point point = SwingUtilities.convertPoint((Component)ev.getSource(), ev.getPoint(), entryPanel);
            if (entryPanel.contains(point)) {
                return entry.getOwner().getUid();
            }
        }
        return -1;
    }

    /**
     * Applies the same visibility rule as updateBorders.
     */
    private int countVisible() {
        int size = 0;
        for (final AvcEntryVideoBase entry : ((List<AvcEntryVideoBase>)getEntries())) {
            if (!((AvcEntryVideo)entry).isShown() || ((entry.getOwner().getUid() == api.getClientThreadID()) && splitView)) {
                continue;
            }
            ++size;
        }
        return size;
    }

    /**
     * Crowded when the inset difference right minus left is below visible count times
     * EXPANDED_SIZE.width plus SCROLL_MARGIN. With tile width W and three tiles, the limit is 3W +
     * 120.
     */
    private boolean isCrowded() {
        final int size = countVisible();
        final Insets insets = ResourceInitializer.getContentInsets();
        return ((insets.right - insets.left) < ((size * AvcEntryVideo.EXPANDED_SIZE.width) + SCROLL_MARGIN));
    }

    /**
     * EXPANDED_SIZE with 28 more pixels of height.
     */
    static Dimension defaultEntrySize() {
        final Dimension size = new Dimension(AvcEntryVideo.EXPANDED_SIZE);
        size.height += 28;
        return size;
    }

    @Override
    public Dimension getPreferredSize() {
        final int count = getCount();
        // Falls back to the default size while window.currentState is 100 or there are no entries.
        if ((window.currentState == IAVCConferenceInfo.STATUS_INCOMING_CALL) || (count <= 0)) {
            return defaultEntrySize();
        }

        final Dimension size;
        // A single entry uses its own getSize result.
        if (count == 1) {
            size = getEntry(0).getSize();
            size.width += PADDING;
            size.height += PADDING;
        }
        else if (isCrowded()) {
            size = new Dimension();
            final int entriesPerRow = 2;
            final Dimension rowSize = new Dimension();
            for (int index = 0; index < count; ++index) {
                final AvcEntryVideoBase entry = getEntry(index);
                if (null != entry) {
                    final Dimension entrySize = entry.getSize();
                    // Equals index mod entriesPerRow, so 0 or 1.
                    final int position = index - ((index / entriesPerRow) * entriesPerRow);
                    rowSize.width += entrySize.width + PADDING;
                    if (rowSize.height < entrySize.height) {
                        rowSize.height = entrySize.height;
                    }
                    // A row closes at its second entry or at the last entry.
                    if (position == (entriesPerRow - 1) || index == count - 1) {
                        size.height += rowSize.height + PADDING;
                        if (size.width < rowSize.width) {
                            size.width = rowSize.width;
                        }
                        rowSize.setSize(0, 0);
                    }
                }
            }
        }
        else {
            // Single row: widths add up and the tallest shown entry sets the height, skipping the
            // local tile in split view.
            size = new Dimension();
            for (final AvcEntryVideoBase entry : ((List<AvcEntryVideoBase>)getEntries())) {
                if (null != entry && (((AvcEntryVideo)entry).isShown()) && (!splitView || (entry.getOwner().getUid() != api.getClientThreadID()))) {
                    final Dimension entrySize = entry.getSize();
                    size.width += entrySize.width + PADDING;
                    if (size.height < entrySize.height) {
                        size.height = entrySize.height;
                    }
                }
            }
            size.height += PADDING;
        }
        size.width += PADDING;
        size.height += PADDING;
        return size;
    }

    /**
     * Null-layout tile container that reports optimized drawing as disabled, so Swing does not
     * assume its children never overlap when painting.
     */
    private class UnoptimizedPanel extends JPanel {

        private UnoptimizedPanel() {
            super(null);
        }

        @Override
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }
    }
}
