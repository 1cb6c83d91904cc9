/*
 * Stand-in for the host client's message link: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

/**
 * The message link to one user (for the own uid, back to this client).
 */
public interface BroadcastNode
{
    /**
     * @return the user's uid.
     */
    int getActiveThreadID();

    /**
     * @return the user's display name.
     */
    String getActiveThreadName();

    /**
     * Sends a serializable object without waiting; objects arrive in the order they were sent.
     */
    void broadcast(Object o);

    void addListener(BroadcastNodeListener listener);

    void removeListener(BroadcastNodeListener listener);
}
