/*
 * Keeps the ordered set of participant entries for one conference view and routes per-participant
 * changes to them. Subclasses build the visible component and extend the add and remove hooks.
 * This base owns the slot rule in prepareSlot, lookup by owner uid, delayed removal, and the
 * forwarding of user requests to the host. Each per-owner setter finds the entry by uid, changes
 * it, then calls onEntryUpdated so a subclass can redraw it. Most list access locks on the entries
 * list itself, and removals end with window.refreshLayout.
 */
package qnext.peernode.video.entry;

import com.qnext.skin.InstancePanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Timer;

import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

/**
 * Entries live in a LinkedList guarded by synchronizing on that list. maxEntries is the
 * maximum entry count, as checked in prepareSlot. Events are forwarded to host until a dispose
 * clears it.
 */
abstract class BaseVideoPanel implements EntryCallback, VideoPanelListener {

    /**
     * Grace period between stopping a participant's video and removing its entry; 5000 ms is five
     * seconds.
     */
    private static final int REMOVE_DELAY_MS = 5000;

    /**
     * Raw list of AvcEntryVideoBase in insertion order, and also the monitor that the methods here
     * synchronize on.
     */
    private final List entries;

    /**
     * Target of the request and forward calls below; once clearEntries(true) sets it to null,
     * those calls do nothing.
     */
    private EntryVideoHost host = null;

    protected final int maxEntries;

    protected final InstancePanel panel;

    protected final PeerMenuAPI api;

    protected final AvcWindow window;

    protected final MouseListener mouseListener;

    /**
     * Only stores the collaborators; both subclasses call initLayout from their own constructors.
     */
    protected BaseVideoPanel(final int maxEntries, final InstancePanel panel, final PeerMenuAPI api, final AvcWindow window, final MouseListener mouseListener, final EntryVideoHost host) {
        entries = new LinkedList();
        this.maxEntries = maxEntries;
        this.panel = panel;
        this.api = api;
        this.window = window;
        this.mouseListener = mouseListener;
        this.host = host;
    }

    /**
     * No base behaviour; subclass overrides call super and then set the panel's layout.
     */
    public void initLayout() {

    }

    /**
     * Disposes every entry; with dispose true it also drops host, so later user requests are
     * ignored. Subclasses extend this to detach their listeners.
     */
    public void clearEntries(final boolean dispose) {
        removeAllEntries();
        if (dispose) {
            host = null;
        }
    }

    /**
     * No-op here; ListVideoPanel makes its list visible.
     */
    public void show() {

    }

    /**
     * Each entry is disposed before the list is cleared, all under the lock; the window layout
     * refresh runs after the lock is released.
     */
    void removeAllEntries() {
        synchronized (entries) {
            for (final AvcEntryVideoBase entry : ((List<AvcEntryVideoBase>) entries)) {
                entry.dispose();
            }
            entries.clear();
        }
        window.refreshLayout();
    }

    /**
     * Reads the size without taking the lock.
     */
    public int getCount() {
        return entries.size();
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    /**
     * A read-only view, not a copy, so it changes as entries are added or removed.
     */
    protected final List getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Returns null and logs a warning instead of throwing; for example, getEntry(3) with three
     * entries gives null.
     */
    public final AvcEntryVideoBase getEntry(final int index) {
        try {
            synchronized (entries) {
                return (AvcEntryVideoBase) entries.get(index);
            }
        } catch (IndexOutOfBoundsException e) {
            AvcLog.logWarn("Gui", "Trying to get nonexistent entry");
            return null;
        }
    }

    /**
     * Gives -1 when the entry is absent, as List.indexOf does.
     */
    public final int indexOfEntry(final AvcEntryVideoBase entry) {
        int index;
        synchronized (entries) {
            index = entries.indexOf(entry);
        }
        return index;
    }

    /**
     * Linear search that returns the first entry whose owner uid equals owner. Null elements are
     * skipped, and null is returned when nothing matches.
     */
    public final AvcEntryVideoBase findEntry(final int owner) {
        synchronized (entries) {
            AvcEntryVideoBase result;
            for (final Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                result = (AvcEntryVideoBase) iterator.next();
                if (null != result && result.getOwner().getUid() == owner) {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * The slot check and the add share one lock, so two concurrent adds cannot both take the last
     * free slot. A refused entry is only logged; it is neither disposed nor added.
     */
    protected void addEntry(final AvcEntryVideoBase entry) {
        synchronized (entries) {
            if (prepareSlot(entry.getOwner())) {
                entries.add(entry);
            } else {
                AvcLog.logWarn("Gui", "Cannot add entry: " + entry);
            }
        }
    }

    /**
     * Removes and disposes under the lock, then refreshes the layout. An entry that is not in the
     * list is still disposed.
     */
    protected void removeEntry(final AvcEntryVideoBase entry) {
        synchronized (entries) {
            entries.remove(entry);
            entry.dispose();
        }
        window.refreshLayout();
    }

    /**
     * Video stops at once, but the entry stays in the list for REMOVE_DELAY_MS. A one-shot Swing
     * timer then calls removeEntry, which dispatches to a subclass override when one exists. The
     * timer is handed to the entry through setTimer. An unknown owner is only logged.
     */
    public void removeParticipant(final int owner) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.stopVideo();
            final Timer timer = new Timer(REMOVE_DELAY_MS, new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    removeEntry(entry);
                }
            });
            timer.setRepeats(false);
            timer.start();
            entry.setTimer(timer);
        } else {
            AvcLog.logWarn("Gui", "Cannot find entry for removing: " + owner);
        }
    }

    /**
     * When the count has reached maxEntries, every entry whose status is not 5, 6 or 9 is removed
     * first. A new owner then gets a slot only if room remains. An existing entry in status 5, 6
     * or 9 refuses the slot; any other existing entry is replaced. Example: with maxEntries 4 and
     * four entries, one in status 6, three are removed and the new owner fits.
     */
    public boolean prepareSlot(final ParticipantInfo owner) {
        if (getCount() >= maxEntries) {
            evictStale();
        }
        // The lookup runs after any eviction, so in a full view an existing entry for this owner
        // outside the three kept states is already gone and the owner is treated as new.
        final AvcEntryVideoBase entry = findEntry(owner.getUid());
        if (entry == null) {
            return getCount() < maxEntries;
        }
        final int status = entry.getOwner().getStatus();
        if ((status == AvcEntryVideoBase.ACCEPTED) || (status == AvcEntryVideoBase.CALLING) || (status == AvcEntryVideoBase.INCOMING_CALL)) {
            return false;
        }
        // Replacing frees the old entry's slot so the caller can add a new one for the same owner.
        // The count ends where it started.
        removeEntry(entry);
        return true;
    }

    /**
     * Walks an array copy because removeEntry changes the list during the loop; iterating the list
     * directly would throw ConcurrentModificationException. Entries in ACCEPTED, CALLING or
     * INCOMING_CALL are kept.
     */
    private void evictStale() {
        synchronized (entries) {
            final AvcEntryVideoBase[] array = new AvcEntryVideoBase[getCount()];
            entries.toArray(array);
            int status;
            for (final AvcEntryVideoBase entry : array) {
                if (null != entry) {
                    status = entry.getOwner().getStatus();
                    if ((status != AvcEntryVideoBase.ACCEPTED) && (status != AvcEntryVideoBase.CALLING) && (status != AvcEntryVideoBase.INCOMING_CALL)) {
                        removeEntry(entry);
                    }
                }
            }
        }
    }

    /**
     * Subclasses map the event to an owner uid and return -1 when none applies.
     */
    public abstract int getUidAt(final MouseEvent e);

    /**
     * Collects the names of remote owners (uid differs from the client thread id) whose status is
     * ACCEPTED or CALLING. For example, names A and B give "A, B". A single name is returned as
     * is, and no match gives an empty string.
     */
    public String getTalkingNames() {
        synchronized (entries) {
            final int size = entries.size();
            final Vector result = new Vector(size);
            for (int index = 0; index < size; ++index) {
                final AvcEntryVideoBase entry = (AvcEntryVideoBase) entries.get(index);
                if (null != entry && entry.getOwner().getUid() != api.getClientThreadID() && (entry.getOwner().getStatus() == AvcEntryVideoBase.ACCEPTED || entry.getOwner().getStatus() == AvcEntryVideoBase.CALLING)) {
                    result.add(entry.getOwner().getName());
                }
            }
            final int rsize = result.size();
            if (rsize == 1) {
                return (String) result.get(0);
            }
            final StringBuilder buffer = new StringBuilder();
            for (int index = 0; index < rsize; ++index) {
                if (index < rsize - 1) {
                    buffer.append((String) result.get(index)).append(", ");
                } else {
                    buffer.append((String) result.get(index));
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Copies each owner's mute flag from the conference manipulator and skips uids that have no
     * participant manipulator. An AVCInvalidStateException from any lookup is logged and ends the
     * pass, so the remaining entries keep their old flag.
     */
    public void syncMute(final IAVCConferenceManipulator manipulator) {
        synchronized (entries) {
            try {
                for (final AvcEntryVideoBase entry : (List<AvcEntryVideoBase>)entries) {
                    final int uid = entry.getOwner().getUid();
                    final IAVCParticipantManipulator manip = manipulator.getParticipantManipulator(uid);
                    if (manip != null) {
                        entry.setMuted(manip.isMuted());
                        onEntryUpdated(uid);
                    }
                }
            } catch (AVCInvalidStateException ex) {
                AvcLog.logError("Gui", null, ex);
            }
        }
    }

    /**
     * No-op hook run after each per-owner change; ListVideoPanel updates that row here.
     */
    protected void onEntryUpdated(final int owner) {

    }

    public abstract Dimension getPreferredSize();

    /**
     * This and the setters below share one pattern: find by uid, change the entry, then
     * onEntryUpdated. An unknown owner is silently ignored.
     */
    public void setMuted(final int owner, final boolean muted) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.setMuted(muted);
            onEntryUpdated(owner);
        }
    }

    public void setHighlighted(final int owner, final boolean highlighted) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.setHighlighted(highlighted);
            onEntryUpdated(owner);
        }
    }

    public void setVolume(final int owner, final int volume) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.setVolume(volume);
            onEntryUpdated(owner);
        }
    }

    public void setStatus(final int owner, final int status) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.setStatus(status);
            onEntryUpdated(owner);
        }
    }

    public void setPresence(final int owner, final String presence) {
        final AvcEntryVideoBase entry = findEntry(owner);
        if (null != entry) {
            entry.setPresence(presence);
            onEntryUpdated(owner);
        }
    }

    /**
     * No-op here; FlowVideoPanel repositions the local entry.
     */
    public void setLocation(final Point location) {
    }

    public abstract void setSource(final IAVCMediaInfo info, final IAVCUid uid);

    /**
     * The host is asked only when an entry exists and is CALLING or ACCEPTED; other states, a
     * missing entry or no host do nothing.
     */
    public void requestRemove(final int uid) {
        if (host != null) {
            final AvcEntryVideoBase entry = findEntry(uid);
            if (entry != null) {
                final int status = entry.getOwner().getStatus();
                if (status == AvcEntryVideoBase.CALLING || status == AvcEntryVideoBase.ACCEPTED) {
                    host.requestRemove(uid);
                }
            }
        }
    }

    /**
     * This and the following forwarders pass straight to host while one is set.
     */
    public void requestMuteToggle(final int uid) {
        if (host != null) {
            host.requestMuteToggle(uid);
        }
    }

    public void requestVolume(final int uid, final int volume) {
        if (host != null) {
            host.requestVolume(uid, volume);
        }
    }

    public void forwardName(final String name) {
        if (host != null) {
            host.forwardName(name);
        }
    }

    public void localEntryMoved(final Point location, final boolean dragging) {
        if (host != null) {
            host.localEntryMoved(location, dragging);
        }
    }

    public void forwardRemove(final int uid) {
        if (host != null) {
            host.forwardRemove(uid);
        }
    }

    /**
     * Installs a drop target on the panel; ListVideoPanel also adds one to its list.
     */
    void attachDrop(final DropTargetListener listener) {
        panel.setDropTarget(new DropTarget(panel, listener));
    }
}
