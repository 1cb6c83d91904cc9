/*
 * Stand-in for the host client's plug-in API base: plain working replacement, not the real
 * implementation.
 */
package qnext.client.implement;

/**
 * The API a plug-in offers to other plug-ins.
 */
public class PeerNodeAPI
{
    /**
     * The plug-in offering this API.
     */
    protected final PeerNodeMenu owner;

    public PeerNodeAPI(PeerNodeMenu owner)
    {
        this.owner = owner;
    }
}
