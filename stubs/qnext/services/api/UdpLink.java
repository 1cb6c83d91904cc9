/*
 * Stand-in for the host client's datagram service: plain working replacement, not the real
 * implementation. One UDP socket on the host's port; a datagram holds the sender's session id
 * and the data.
 */
package qnext.services.api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Sessions: the opener's id S is positive and unique to its host; the far end learns it over the
 * link, keeps it as -S, calls back ready and answers; the opener then calls back ready for S.
 */
final class UdpLink implements UDPAPI
{
    private final PeerMenuAPI api;
    private final DatagramSocket socket;
    private final Hashtable clients = new Hashtable();
    private final Hashtable sessions = new Hashtable();
    private int count;

    /**
     * A session's far end and client.
     */
    private static final class Session
    {
        final PeerLink link;
        final UDPInterface client;

        Session(PeerLink link, UDPInterface client)
        {
            this.link = link;
            this.client = client;
        }
    }

    UdpLink(PeerMenuAPI api, int port) throws IOException
    {
        this.api = api;
        socket = new DatagramSocket(port, api.address);
        PeerMenuAPI.daemon("Host UDP", this::receiveLoop);
    }

    public void registerClient(String appName, UDPInterface client)
    {
        clients.put(appName, client);
    }

    public synchronized int initializeSession(int peerUid, String appName, boolean flag)
    {
        final int id = (api.getClientThreadID() << 20) + ++count;
        final PeerLink link = (PeerLink) api.getBroadcastNode(peerUid);
        sessions.put(id, new Session(link, (UDPInterface) clients.get(appName)));
        link.send(new Object[] {id, appName});
        return id;
    }

    /**
     * A session message from the link: a positive id opens the far end of a session, a negative
     * one answers a session opened here.
     */
    void control(PeerLink link, Object[] message)
    {
        final int id = (Integer) message[0];
        if (id > 0)
        {
            final UDPInterface client = (UDPInterface) clients.get(message[1]);
            sessions.put(-id, new Session(link, client));
            client.sessionCallback(-id, 1);
            link.send(new Object[] {-id, message[1]});
            return;
        }
        final Session session;
        // taken under the lock, so initializeSession has returned
        synchronized (this)
        {
            session = (Session) sessions.get(-id);
        }
        if (session != null)
        {
            session.client.sessionCallback(-id, 1);
        }
    }

    public void closeSession(int id)
    {
        sessions.remove(id);
    }

    public void broadcast(int id, byte[] buf, int offset, int length)
    {
        final Session session = (Session) sessions.get(id);
        if (session == null)
        {
            return;
        }
        final byte[] data = ByteBuffer.allocate(4 + length).putInt(id).put(buf, offset, length).array();
        try
        {
            socket.send(new DatagramPacket(data, data.length, api.address, session.link.port));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hands each datagram, as its own array, to the client of the session it belongs to here.
     */
    private void receiveLoop()
    {
        final byte[] buf = new byte[65536];
        for (;;)
        {
            final DatagramPacket p = new DatagramPacket(buf, buf.length);
            try
            {
                socket.receive(p);
                final int id = -ByteBuffer.wrap(buf).getInt();
                final Session session = (Session) sessions.get(id);
                if (session != null)
                {
                    session.client.parseUDPData(id, Arrays.copyOfRange(buf, 4, p.getLength()));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
