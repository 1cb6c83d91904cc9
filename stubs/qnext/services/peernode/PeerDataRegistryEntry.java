/*
 * Stand-in for the host client's peer data registration: plain working replacement, not the real
 * implementation.
 */
package qnext.services.peernode;

/**
 * A callback and the classes of the objects it receives.
 */
public class PeerDataRegistryEntry
{
    final PeerDataCallback callback;
    final Class[] classes;

    public PeerDataRegistryEntry(PeerDataCallback callback, Class[] classes)
    {
        this.callback = callback;
        this.classes = classes;
    }
}
