/*
 * Stand-in for the host client's roster listener: plain working replacement, not the real
 * implementation.
 */
package qnext.client.events;

/**
 * Told of every roster change.
 */
public interface PeerEventListener
{
    void updateEvent(PeerEvent event);
}
