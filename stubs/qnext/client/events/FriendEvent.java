/*
 * Stand-in for the host client's buddy event: plain working replacement, not the real
 * implementation.
 */
package qnext.client.events;

/**
 * A change of one buddy; reason 7 = the buddy's status text changed.
 */
public class FriendEvent extends PeerEvent
{
    private final int uid;
    private final int reason;

    public FriendEvent(int uid, int reason)
    {
        this.uid = uid;
        this.reason = reason;
    }

    public int getReason()
    {
        return reason;
    }

    public int getUID()
    {
        return uid;
    }
}
