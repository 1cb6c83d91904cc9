package qnext.peernode.video.conference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import qnext.peernode.video.dynamic.DynamicControlListener;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.transmitter.UdpSessionRouter;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

/**
 * Collection of CallStatusBase items with iteration helpers and
 * broadcast senders.
 */
public final class ParticipantRegistry {

    /**
     * Compound steps lock on this list itself, so the snapshot is always rebuilt under the same
     * lock that guards the change.
     */
    private final List participants = Collections.synchronizedList(new ArrayList());

    // snapshot of participants, rebuilt whenever the list changes. The
    // broadcast senders iterate over this array.
    private CallStatusBase[] snapshot = new CallStatusBase[0];

    /**
     * Read without an explicit lock because the synchronized list guards size() itself.
     */
    public int getCount() {
        return participants.size();
    }

    protected void clear() {
        synchronized (participants) {
            participants.clear();
            // Rebuilt inside the lock so the array always matches the list after a change.
            snapshot = buildSnapshot();
        }
    }

    protected void remove(CallStatusBase participant) {
        synchronized (participants) {
            participants.remove(participant);
            snapshot = buildSnapshot();
        }
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    protected CallStatusBase getParticipantAt(int index) {
        synchronized (participants) {
            if (index >= 0 && index < participants.size()) {
                return (CallStatusBase) participants.get(index);
            }
            return null;
        }
    }

    /**
     * Read without the lock; callers get the shared array, not a copy. It stays empty until the
     * list is first added to, removed from or cleared.
     */
    protected CallStatusBase[] getSnapshot() {
        return snapshot;
    }

    /**
     * Caller must hold the list lock. The array is sized to the current count, so toArray fills it
     * in place.
     */
    private CallStatusBase[] buildSnapshot() {
        CallStatusBase[] loop = new CallStatusBase[participants.size()];
        participants.toArray(loop);
        return loop;
    }

    protected void sendToAll(PackageMessage msg) {
        synchronized (participants) {
            CallStatusBase[] items = snapshot;
            for (CallStatusBase item : items) {
                MessageCodec.sendXml(item.getBroadcastNode(), msg);
            }
        }
    }

    /**
     * Skips by thread ID, not by node identity. Every participant whose node has the same active
     * thread ID as igone is left out.
     */
    protected void sendToOthers(PackageMessage msg, BroadcastNode igone) {
        synchronized (participants) {
            for (CallStatusBase item : snapshot) {
                if (item.getBroadcastNode().getActiveThreadID() != igone.getActiveThreadID()) {
                    MessageCodec.sendXml(item.getBroadcastNode(), msg);
                }
            }
        }
    }

    /**
     * Tells everyone, the new node included if already listed, about the new node. Then it sends
     * the new node one join notice for each other participant. getThreadId() is used as the
     * participant's thread ID, as in findByThreadId.
     */
    protected void sendJoinNotice(BroadcastNode newNode, int sid) {
        synchronized (participants) {
            PackageMessage joinMsg = new PackageMessage(PackageMessage.SUBSCRIBER_ADDED, true, sid,
                    newNode.getActiveThreadID(), 0, newNode.getActiveThreadName());
            // The list lock is reentrant, so calling sendToAll while holding it is allowed.
            sendToAll(joinMsg);

            for (CallStatusBase item : snapshot) {
                if (item.getThreadId() != newNode.getActiveThreadID()) {
                    MessageCodec.sendXml(newNode, new PackageMessage(PackageMessage.SUBSCRIBER_ADDED, true, sid,
                            item.getThreadId(), 0, item.getBroadcastNode().getActiveThreadName()));
                }
            }
        }
    }

    /**
     * Only newNode receives these: a status message (13) for each other participant, plus a presence
     * text message (12) when a resolver is given.
     */
    protected void sendParticipantStates(BroadcastNode newNode, int sid, PresenceTextResolver resolver) {
        synchronized (participants) {
            for (CallStatusBase item : snapshot) {
                if (item.getThreadId() != newNode.getActiveThreadID()) {
                    MessageCodec.sendXml(newNode,
                            new PackageMessage(PackageMessage.SUBSCRIBER_STATUS, true, sid, item.getThreadId(), 0, String.valueOf(item.getStatus())));
                    if (null != resolver) {
                        String name = resolver.resolvePresenceText(item.getThreadId());
                        MessageCodec.sendXml(newNode,
                                new PackageMessage(PackageMessage.PRESENCE_TEXT, true, sid, item.getThreadId(), 0, name));
                    }
                }
            }
        }
    }

    /**
     * Broadcasts to every participant, including the one the status is about.
     */
    protected void sendStatusToAll(BroadcastNode item, int sid, int status, PresenceTextResolver resolver) {
        synchronized (participants) {
            sendToAll(new PackageMessage(PackageMessage.SUBSCRIBER_STATUS, true, sid,
                    item.getActiveThreadID(), 0, String.valueOf(status)));
            if (null != resolver) {
                String name = resolver.resolvePresenceText(item.getActiveThreadID());
                sendToAll(new PackageMessage(PackageMessage.PRESENCE_TEXT, true, sid,
                        item.getActiveThreadID(), 0, name));
            }
        }
    }

    /**
     * Same status message (13), but the participant it describes does not receive it.
     */
    protected void sendStatus(BroadcastNode item, int sid, int status) {
        synchronized (participants) {
            sendToOthers(new PackageMessage(PackageMessage.SUBSCRIBER_STATUS, true, sid, item.getActiveThreadID(), 0, String.valueOf(status)), item);
        }
    }

    /**
     * Linear scan; the first participant whose getThreadId() equals threadId wins.
     */
    public CallStatusBase findByThreadId(int threadId) {
        synchronized (participants) {
            Iterator itr = participants.iterator();
            while (itr.hasNext()) {
                CallStatusBase candidate = (CallStatusBase) itr.next();
                if (candidate.getThreadId() == threadId) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * Returns false, leaving the list unchanged, when threadId is already present.
     */
    protected boolean addParticipant(int threadId, BroadcastNode node, UdpSessionRouter router, BroadcastNodeListener listener, DynamicControlListener dynamicControlListener) {
        synchronized (participants) {
            if (findByThreadId(threadId) != null) {
                return false;
            }
            // The registry passes itself in, so the participant holds a reference back to it.
            participants.add(new ConferenceParticipant(threadId, node, router, this, listener, dynamicControlListener));
            snapshot = buildSnapshot();
        }
        return true;
    }

}
