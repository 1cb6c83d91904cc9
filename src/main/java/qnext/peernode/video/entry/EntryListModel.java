package qnext.peernode.video.entry;

import javax.swing.AbstractListModel;

/**
 * List model of the audio window: row i is the participant of the panel's entry i. The panel
 * tells each change, on the event thread, after its entries have changed.
 */
final class EntryListModel extends AbstractListModel {
    private final ListVideoPanel panel;

    EntryListModel(final ListVideoPanel panel, final int ownUid) {
        this.panel = panel;
    }

    public int getSize() {
        return panel.getCount();
    }

    public Object getElementAt(final int index) {
        return panel.getEntry(index).getOwner();
    }

    /**
     * Any row may have changed, been added or removed.
     */
    void refresh() {
        fireContentsChanged(this, 0, getSize());
    }

    /**
     * The entry at index has already left the panel.
     */
    void removeAt(final int index) {
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Repaints the row of that uid, if it has one.
     */
    void updateEntry(final int uid) {
        final int index = panel.indexOfEntry(panel.findEntry(uid));
        if (-1 != index) {
            fireContentsChanged(this, index, index);
        }
    }
}
