/*
 * Stand-in for the host client's link to one user: plain working replacement, not the real
 * implementation. One TCP connection carrying Java-serialized objects; the own uid loops back in
 * this process.
 */
package qnext.services.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import qnext.client.events.FriendEvent;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Roster entry and link of one user. What is sent is queued and written in order by the link's
 * thread, which for the own uid hands it straight to the receiving side. Objects travel as their
 * serialized bytes; Object[] {id, appName} are datagram session messages.
 */
final class PeerLink extends PeerNodeWrapper implements BroadcastNode
{
    final int port;
    private final PeerMenuAPI api;
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private final Vector listeners = new Vector();
    private Socket socket;
    private volatile ObjectOutputStream out;

    PeerLink(PeerMenuAPI api, int uid, int port, String name, String status)
    {
        super(uid);
        this.api = api;
        this.port = port;
        this.name = name;
        statusMessage = status;
        online = uid == api.getClientThreadID();
        PeerMenuAPI.daemon("Host link " + uid, this::writeLoop);
    }

    public int getActiveThreadID()
    {
        return uid;
    }

    public String getActiveThreadName()
    {
        return name;
    }

    /**
     * Serializes the object now and queues it; dropped if the link is down when its turn comes.
     */
    public void broadcast(Object o)
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream s = new ObjectOutputStream(bytes))
        {
            s.writeObject(o);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
        queue.add(bytes.toByteArray());
    }

    void send(Object o)
    {
        queue.add(o);
    }

    public void addListener(BroadcastNodeListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(BroadcastNodeListener listener)
    {
        listeners.remove(listener);
    }

    private void writeLoop()
    {
        try
        {
            for (;;)
            {
                final Object o = queue.take();
                final ObjectOutputStream s = out;
                if (uid == api.getClientThreadID())
                {
                    receive(o);
                }
                else if (s != null)
                {
                    try
                    {
                        s.writeObject(o);
                        s.reset();
                        s.flush();
                    }
                    catch (IOException e)
                    {
                        // closing the stream closes the socket, so the reader drops the link
                        try
                        {
                            s.close();
                        }
                        catch (IOException x)
                        {
                        }
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    private void receive(Object o)
    {
        try
        {
            if (o instanceof byte[])
            {
                PeerDataRegistry.deliver(this, new ObjectInputStream(new ByteArrayInputStream((byte[]) o)).readObject());
            }
            else
            {
                ((UdpLink) api.getUDPManager()).control(this, (Object[]) o);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Carries a connected link: the user shows online, what arrives is handed on in order until
     * the link drops.
     */
    void run(Socket s, ObjectOutputStream o, ObjectInputStream in, String peerName, String status) throws Exception
    {
        final boolean statusChanged = !Objects.equals(status, statusMessage);
        synchronized (this)
        {
            socket = s;
            out = o;
            name = peerName;
            statusMessage = status;
            online = true;
        }
        api.changed(this);
        if (statusChanged)
        {
            api.fire(new FriendEvent(uid, 7));
        }
        try
        {
            for (;;)
            {
                receive(in.readObject());
            }
        }
        finally
        {
            drop(s);
        }
    }

    /**
     * The user shows offline; the plug-in and the listeners are told.
     */
    private void drop(Socket s)
    {
        synchronized (this)
        {
            // a newer connection already replaced this one
            if (socket != s)
            {
                return;
            }
            out = null;
            online = false;
        }
        api.changed(this);
        try
        {
            if (api.plugin != null)
            {
                api.plugin.nodeUpdate(uid, false);
            }
            final Object[] all = listeners.toArray();
            for (int i = 0; i < all.length; i++)
            {
                ((BroadcastNodeListener) all[i]).broadcastNodeClosing(this);
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }
}
