/*
 * Stand-in for the host client's buddy-list event: plain working replacement, not the real
 * implementation.
 */
package qnext.client.user;

import qnext.client.implement.PeerNodeMenu;

/**
 * An event a plug-in shows in the buddy list for a user.
 */
public class NodeEvent
{
    private final PeerNodeMenu owner;
    private final Object data;
    private final int uid;

    /**
     * @param owner the plug-in the event belongs to.
     * @param data  the plug-in's data.
     * @param uid   the user the event is about.
     */
    public NodeEvent(PeerNodeMenu owner, Object data, int uid)
    {
        this.owner = owner;
        this.data = data;
        this.uid = uid;
    }

    public PeerNodeMenu getOwner()
    {
        return owner;
    }

    public Object getData()
    {
        return data;
    }

    public int getUID()
    {
        return uid;
    }
}
