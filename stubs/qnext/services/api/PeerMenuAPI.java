/*
 * Stand-in for the host client's api given to plug-ins: plain working replacement, not the real
 * implementation. Users are host processes on one address, linked over TCP (objects) and UDP
 * (datagrams).
 */
package qnext.services.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The host's roster, links, datagram service and buddy-list events.
 */
public class PeerMenuAPI
{
    public SkinAPI skin = new SkinAPI();

    /**
     * The peers' roster entries, changed on the event thread.
     */
    public final DefaultListModel roster = new DefaultListModel();

    /**
     * The events added by plug-ins, changed on the event thread.
     */
    public final DefaultListModel events = new DefaultListModel();

    /**
     * The loaded plug-in, told when a link drops; null when none.
     */
    public DefaultPeerNodeMenu plugin;

    /**
     * The file writeConfiguration writes the plug-in's configuration to.
     */
    public Path configFile;

    private final int uid;
    private final int port;
    final InetAddress address;
    private final Hashtable links = new Hashtable();
    private final Vector listeners = new Vector();
    private final UdpLink udp;

    /**
     * @param peers the peers' uids (Integer) mapped to their ports (Integer).
     */
    public PeerMenuAPI(int uid, String name, String status, String address, int port, Map peers) throws IOException
    {
        this.uid = uid;
        this.port = port;
        this.address = InetAddress.getByName(address);
        links.put(uid, new PeerLink(this, uid, port, name, status));
        for (Iterator i = peers.entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry peer = (Map.Entry) i.next();
            final PeerLink link = new PeerLink(this, (Integer) peer.getKey(), (Integer) peer.getValue(), "User " + peer.getKey(), null);
            links.put(peer.getKey(), link);
            roster.addElement(link);
        }
        udp = new UdpLink(this, port);
    }

    /**
     * Starts linking: listens on the port and, for each peer with a higher uid, dials it until it
     * answers, again whenever the link drops.
     */
    public void connect() throws IOException
    {
        final ServerSocket server = new ServerSocket(port, 50, address);
        daemon("Host listener", () -> {
            try
            {
                for (;;)
                {
                    final Socket s = server.accept();
                    daemon("Host link", () -> link(s));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
        for (int i = 0; i < roster.size(); i++)
        {
            final PeerLink peer = (PeerLink) roster.get(i);
            if (peer.getUID() > uid)
            {
                daemon("Host dial " + peer.getUID(), () -> {
                    try
                    {
                        for (;;)
                        {
                            try
                            {
                                link(new Socket(address, peer.port));
                            }
                            catch (IOException e)
                            {
                                // the peer is not up: try again
                            }
                            Thread.sleep(1000);
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                });
            }
        }
    }

    /**
     * Exchanges uid, name and status text with the far end, then carries the link until it drops.
     */
    private void link(Socket socket)
    {
        try (Socket s = socket)
        {
            final ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            final PeerLink self = (PeerLink) links.get(uid);
            out.writeObject(new Object[] {uid, self.getName(), self.getStatusMessage()});
            out.flush();
            final ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            final Object[] hello = (Object[]) in.readObject();
            ((PeerLink) links.get(hello[0])).run(s, out, in, (String) hello[1], (String) hello[2]);
        }
        catch (Exception e)
        {
            // the link dropped, or the far end is not a peer
        }
    }

    static void daemon(String name, Runnable r)
    {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Shows the changed online state of a peer.
     */
    void changed(PeerLink peer)
    {
        SwingUtilities.invokeLater(() -> roster.set(roster.indexOf(peer), peer));
    }

    void fire(PeerEvent e)
    {
        final Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++)
        {
            ((PeerEventListener) all[i]).updateEvent(e);
        }
    }

    /**
     * @return the own uid.
     */
    public int getClientThreadID()
    {
        return uid;
    }

    /**
     * @return the link to the user, looping back for the own uid; null for an unknown user.
     */
    public BroadcastNode getBroadcastNode(int uid)
    {
        return (BroadcastNode) links.get(uid);
    }

    /**
     * @return the roster entry of the user (also the own one); null for an unknown user.
     */
    public PeerNodeWrapper getNode(int uid)
    {
        return (PeerNodeWrapper) links.get(uid);
    }

    public UDPAPI getUDPManager()
    {
        return udp;
    }

    /**
     * Shows the event in the buddy list.
     */
    public void addEvent(NodeEvent e)
    {
        SwingUtilities.invokeLater(() -> events.addElement(e));
    }

    public void removeEvent(NodeEvent e)
    {
        SwingUtilities.invokeLater(() -> events.removeElement(e));
    }

    public void addEventListener(PeerEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeEventListener(PeerEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Writes the plug-in's configuration of the own uid to the configuration file.
     */
    public void writeConfiguration()
    {
        try
        {
            Files.createDirectories(configFile.toAbsolutePath().getParent());
            Files.writeString(configFile, plugin.getConfigurationData(uid));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
