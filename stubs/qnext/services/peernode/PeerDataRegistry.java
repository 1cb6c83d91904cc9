/*
 * Stand-in for the host client's peer data registry: plain working replacement, not the real
 * implementation.
 */
package qnext.services.peernode;

import java.util.Vector;

import qnext.services.api.BroadcastNode;

/**
 * Hands each object received from a user to the callbacks registered for its class.
 */
public final class PeerDataRegistry
{
    private static final Vector entries = new Vector();

    public static void addPeerDataRegistryEntry(PeerDataRegistryEntry entry)
    {
        entries.add(entry);
    }

    /**
     * Called by the host's link threads for every object received.
     */
    public static void deliver(BroadcastNode sender, Object o)
    {
        final Object[] all = entries.toArray();
        for (int i = 0; i < all.length; i++)
        {
            final PeerDataRegistryEntry entry = (PeerDataRegistryEntry) all[i];
            for (int j = 0; j < entry.classes.length; j++)
            {
                if (entry.classes[j].isInstance(o))
                {
                    entry.callback.parseData(sender, o);
                    break;
                }
            }
        }
    }
}
