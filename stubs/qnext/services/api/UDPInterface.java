/*
 * Stand-in for the host client's datagram client type: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

/**
 * A client of the host's datagram sessions.
 */
public interface UDPInterface
{
    /**
     * @param status 1 = the session is ready.
     */
    void sessionCallback(int id, int status);

    /**
     * @param data one whole datagram; the callee keeps the array.
     */
    void parseUDPData(int id, byte[] data);

    boolean acceptUser(boolean isPublic);

    void sessionClosed(int id);
}
