/*
 * Stand-in for the host client's roster entry: plain working replacement, not the real
 * implementation.
 */
package qnext.services.peernode;

/**
 * One user of the roster.
 */
public class PeerNodeWrapper
{
    protected final int uid;
    protected String name;
    protected String statusMessage;
    protected volatile boolean online;

    public PeerNodeWrapper(int uid)
    {
        this.uid = uid;
    }

    public int getUID()
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the user's status text; may be null.
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * @return true while the link to the user is up.
     */
    public boolean isOnline()
    {
        return online;
    }

    /**
     * @return true: every user of this host runs the same client.
     */
    public boolean isQnextClient()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return name + " (" + uid + ") " + (online ? "online" : "offline");
    }
}
