/*
 * Keeps channels keyed by UDP session id, each with a slot and an active flag. The list is a
 * synchronized list. Methods that read or change it in several steps hold its lock, which is the
 * same lock each single list call takes, so they never see a half-done change. closeAll closes
 * every channel's session through UdpSessionRouter and then empties the list.
 */
package qnext.peernode.video.transmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import qnext.peernode.video.protocol.MessageCodec;

public final class ChannelManager {

    private final List channels = Collections.synchronizedList(new ArrayList());

    public void closeAll(final UdpSessionRouter sessionRouter) {
        // On the Swing event thread, the work is handed to MessageCodec's executor, which calls
        // closeAll again from a worker thread. This call then returns at once, before anything is
        // closed.
        if (SwingUtilities.isEventDispatchThread()) { //closeAll can not run in event dispatch thread
            MessageCodec.getExecutor().execute(new Runnable() {
                public void run() {
                    closeAll(sessionRouter);
                }
            });
            return;
        }

        // Holding the list lock across the loop and clear keeps other callers from seeing entries
        // whose sessions are already closed.
        synchronized (channels) {
            for (int i = 0; i < size(); i++) {
                Channel channel = get(i);
                if (channel != null) {
                    sessionRouter.closeSession(channel.getId());
                }
            }
            clear();
        }
    }

    public int size() {
        return channels.size();
    }

    protected Channel get(int index) {
        return (Channel)channels.get(index);
    }

    /**
     * Returns the first channel with that id; add does not reject duplicate ids.
     */
    public Channel find(int id) {
        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                Channel item = (Channel) channels.get(i);
                if (item.id == id)
                    return item;
            }
        }
        return null;
    }

    public void add(int id) {
        channels.add(new Channel(id));
    }

    protected void clear() {
        channels.clear();
    }

    public Channel[] toArray() {
        synchronized (channels) {
            Channel[] result = new Channel[channels.size()];
            channels.toArray(result);
            return result;
        }
    }

    /**
     * Returns 0 when no channel has the slot. Channels start at slot -1, so asking for -1 returns
     * the first channel that has not yet been given a slot.
     */
    public int getIdForSlot(int slot) {
        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                Channel item = (Channel) channels.get(i);
                if (item.slot == slot)
                    return item.id;
            }
        }
        return 0;
    }

    public void setSlot(int id, int slot) {
        synchronized (channels) {
            Channel channel = find(id);
            if (channel != null)
                channel.slot = slot;
        }
    }

    /**
     * -1 means either an unknown id or a channel whose slot was never set.
     */
    public int getSlot(int id) {
        synchronized (channels) {
            Channel channel = find(id);
            return channel != null ? channel.slot : -1;
        }
    }

    public void setActive(int id, boolean active) {
        synchronized (channels) {
            Channel channel = find(id);
            if (channel != null)
                channel.active = active;
        }
    }

    public boolean isActive(int id) {
        synchronized (channels) {
            Channel channel = find(id);
            return channel != null && channel.active;
        }
    }

    /**
     * An empty list counts as all active.
     */
    public boolean allActive() {
        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                if (!((Channel) channels.get(i)).isActive())
                    return false;
            }
        }
        return true;
    }

    public class Channel {
        private boolean active = false;
        private int slot = -1;
        private int id;

        private Channel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        protected boolean isActive() {
            return active;
        }

        public int getSlot() {
            return slot;
        }
    }
}
