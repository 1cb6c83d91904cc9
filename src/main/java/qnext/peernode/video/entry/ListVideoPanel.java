/*
 * Shows participants as rows in an editable skinned list instead of video tiles. Each participant
 * becomes a PlaceholderEntry, which carries no size. The list model is built on this panel and the
 * client thread id. addEntry, removeEntry and onEntryUpdated keep the model in step by refreshing,
 * removing or updating rows, and cancel an edit on the affected row first. Visibility changes and
 * row removals run on the event thread, and the selected row decides the uid that getUidAt
 * returns.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.InstancePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListModel;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;

import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.external.services.common.gui.list.KListEditable;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

final class ListVideoPanel extends BaseVideoPanel {

    private final KListEditable list;

    protected ListVideoPanel(final int maxEntries, final InstancePanel panel, final PeerMenuAPI api, final MouseListener mouseListener, final AvcWindow window, final EntryVideoHost host) {
        super(maxEntries, panel, api, window, mouseListener, host);

        list = KListEditable.create(this.api.skin.getSkin(), true);
        // The list starts hidden; show() or the first added participant reveals it.
        list.setVisible(false);
        list.setFocusable(true);
        list.setEditHandler(new EntryListHandler(this.api));
        final EntryCellRenderer renderer = new EntryCellRenderer(this.api);
        list.setCellRenderer(renderer);
        // Row height is the renderer's, but never below 20 pixels.
        list.setFixedCellHeight(Math.max(renderer.getRowHeight(), 20));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusCycleRoot(true);
        list.setModel(new EntryListModel(this, this.api.getClientThreadID()));
        list.addMouseListener(mouseListener);
        // The enclosing viewport, when there is one, also gets the mouse listener.
        final Container container = list.getParent();
        if (container instanceof JViewport) {
            container.addMouseListener(mouseListener);
        }

        initLayout();
    }

    @Override
    public void initLayout() {
        super.initLayout();
        panel.setLayout(new BorderLayout());
        panel.add(list.getScrollPane(), "Center");
    }

    @Override
    public void show() {
        super.show();
        if (list != null) {
            list.setVisible(true);
        }
    }

    @Override
    void attachDrop(final DropTargetListener listener) {
        super.attachDrop(listener);
        list.setDropTarget(new DropTarget(list, listener));
    }

    @Override
    public void clearEntries(final boolean dispose) {
        super.clearEntries(dispose);
        // The list is hidden on the event thread.
        ResourceInitializer.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                list.setVisible(false);
            }
        });
        if (dispose) {
            // On dispose, the scroll pane is detached, the list is closed and disposed, and its
            // model, renderer, edit handler and listeners are replaced or removed.
            panel.remove(list.getScrollPane());
            list.removeAll();
            list.close();
            list.dispose();
            list.setModel(new DefaultListModel());
            list.setCellRenderer(null);
            list.setEditHandler(null);
            list.removeMouseListener(mouseListener);
            final Container container = list.getParent();
            if (container instanceof JViewport) {
                container.removeMouseListener(mouseListener);
            }
        }
    }

    public void addParticipant(final ParticipantInfo owner, final boolean isController) {
        // Neither showLocal nor any other flag is checked here; slot limits apply only through
        // addEntry, which logs a refusal.
        addEntry(new PlaceholderEntry(owner, this, api));
        // The first entry makes the list visible and selects row 0.
        if (getCount() == 1) {
            ResourceInitializer.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    list.setVisible(true);
                    list.setSelectedIndex(0);
                }
            });
        }
    }

    @Override
    protected void addEntry(final AvcEntryVideoBase entry) {
        super.addEntry(entry);
        ((EntryListModel) list.getModel()).refresh();
    }

    @Override
    public void removeEntry(final AvcEntryVideoBase entry) {
        if (entry != null) {
            // The index is read before the base removal, because afterwards the entry is no longer
            // in the list; the row at that index is removed later on the event thread.
            final int index = indexOfEntry(entry);
            if (-1 == index) {
                AvcLog.logWarn("Gui", "Cannot find entry for remove: " + entry);
                return;
            }
            super.removeEntry(entry);
            ResourceInitializer.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    if (list.getEditingIndex() == index) {
                        list.getCellEditor().cancelCellEditing();
                    }
                    ((EntryListModel) list.getModel()).removeAt(index);

                    // When the removal leaves nothing selected and entries remain, the first row
                    // is selected.
                    if ((list.getSelectedValue() == null) && (getCount() > 0)) {
                        list.setSelectedIndex(0);
                    }
                }
            });
        }
    }

    @Override
    protected void onEntryUpdated(final int uid) {
        final AvcEntryVideoBase entry = findEntry(uid);
        // An uid without an entry gives index -1 and only a warning.
        final int index = indexOfEntry(entry);
        if (-1 != index) {
            if (list.getEditingIndex() == index) {
                list.getCellEditor().cancelCellEditing();
            }
            ((EntryListModel) list.getModel()).updateEntry(uid);
        } else {
            AvcLog.logWarn("Gui", "Cannot find entry for update: " + entry);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Returns null; this view supplies no preferred size.
        return null;
    }

    @Override
    public void setSource(final IAVCMediaInfo info, final IAVCUid uid) {
        // Only marks the owner's media as on; no player is attached in this view.
        final AvcEntryVideoBase entry = findEntry(info.getUid());
        if (null != entry) {
            entry.getOwner().setMediaOn(true);
        }
    }

    protected void editSelectedRow() {
        // Starts editing the selected row, and does nothing while no row is selected (-1).
        final int index = list.getSelectedIndex();
        if (index >= 0) {
            list.editRow(index, null);
        }
    }

    @Override
    public int getUidAt(final MouseEvent ev) {
        int uid = -1;
        final ParticipantInfo info = (ParticipantInfo)list.getSelectedValue();
        if (info != null) {
            uid = info.getUid();
        }
        return uid;
    }
}
