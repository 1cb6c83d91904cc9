/*
 * Holds the call state of one party: the thread id it was created for, a numeric status, a channel
 * manager and a stream registry. Subclasses only supply isConference, which picks the tag that
 * setStatus logs under. Building an instance registers the given listener on the broadcast node.
 * tearDown passes the shared UDP session router to the channel manager's closeAll.
 */
package qnext.peernode.video.conference;

import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.transmitter.ChannelManager;
import qnext.peernode.video.transmitter.StreamRegistry;
import qnext.peernode.video.transmitter.UdpSessionRouter;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.UDPInterface;

/**
 * Per-party call state: thread id, status, channels and streams. The constructor registers the listener
 * on the broadcast node, once per instance.
 */
public abstract class CallStatusBase implements UDPInterface {
    public static final int STATUS_CLEAR = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_IN_CALL = 2;
    public static final int STATUS_CLOSING = 3;
    public static final int STATUS_CLOSED = 4;
    /**
     * STATUS_IDLE and STATUS_LAST bound the range that describeStatus can name. STATUS_IDLE equals
     * STATUS_CLEAR, so a new instance starts as Clear.
     */
    private static final int STATUS_LAST = 4;
    private static final int STATUS_IDLE = 0;
    /**
     * Ringing is 100, outside the named range 0 to 4, so describeStatus returns "Unknown status:
     * 100" for it. Status checks elsewhere compare against the constant directly.
     */
    public static final int STATUS_RINGING = 100;

    /**
     * Indexed by status minus STATUS_IDLE, so the order must stay Clear, Connecting, In Call,
     * Closing, Closed to match the constants 0 to 4.
     */
    private static final String[] statusNames = {
        "Clear", "Connecting", "In Call", "Closing", "Closed"
    };

    private int threadId;
    private int status = STATUS_IDLE;
    private final ChannelManager channels = new ChannelManager();
    private StreamRegistry streams = new StreamRegistry();
    final UdpSessionRouter sessionRouter;
    protected final BroadcastNodeListener listener;
    private final BroadcastNode broadcastNode;

    protected CallStatusBase(int threadId, BroadcastNode broadcastNode, UdpSessionRouter sessionRouter, BroadcastNodeListener listener) {
        this.threadId = threadId;
        this.listener = listener;
        this.broadcastNode = broadcastNode;
        this.sessionRouter = sessionRouter;
        // Every construction adds the listener once more; nothing in this class removes it.
        broadcastNode.addListener(listener);
    }

    protected abstract boolean isConference();

    protected int getStatus() {
        return status;
    }

    protected void setStatus(int status) {
        this.status = status;
        // The log line shows the broadcast node's current active thread id, not the threadId
        // stored in this instance.
        AvcLog.logDebug(isConference() ? "Conference Participant" : "Subscriber Participant", "("+broadcastNode.getActiveThreadID()+")"+
        ": Status set to " + describeStatus(status));
    }

    protected int getThreadId() {
        return threadId;
    }

    public BroadcastNode getBroadcastNode() {
        return broadcastNode;
    }

    public ChannelManager getChannels() {
        return channels;
    }

    public int getSessionIdForSlot(int slot) {
        return channels.getIdForSlot(slot);
    }

    public StreamRegistry getStreams() {
        return streams;
    }

    protected void tearDown() {
        channels.closeAll(sessionRouter);
    }

    protected String describeStatus(int status) {
        if (status < STATUS_IDLE || status > STATUS_LAST) {
            return "Unknown status: " + status;
        }
        // Example: status 2 gives index 2 - 0 = 2, so the result is "In Call[2]".
        return statusNames[status - STATUS_IDLE] + "[" + status + "]";
    }
}
