/*
 * Stand-in for the host client's link listener: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

/**
 * Told when a message link closes.
 */
public interface BroadcastNodeListener
{
    void broadcastNodeClosing(BroadcastNode node);
}
