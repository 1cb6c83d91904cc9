/*
 * Stand-in for the host client's datagram service: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

/**
 * Datagram sessions between users. A session opened here as S is known at the far end as -S.
 */
public interface UDPAPI
{
    void registerClient(String appName, UDPInterface client);

    /**
     * Opens a session to the user; both ends are called back with status 1 when it is ready.
     *
     * @return the session id, never 0.
     */
    int initializeSession(int peerUid, String appName, boolean flag);

    void closeSession(int id);

    /**
     * Sends one datagram holding a copy of buf[offset..offset+length).
     */
    void broadcast(int id, byte[] buf, int offset, int length);
}
