/*
 * Stand-in for the host client's start: plain working replacement, not the real implementation.
 * Starts one user: loads the plug-in, links to the peers and shows a small buddy list.
 */
package qnext.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;
import standin.media.MediaStandIns;

/**
 * Arguments: uid=&lt;uid&gt; name=&lt;name&gt; port=&lt;port&gt; peers=&lt;uid&gt;=&lt;port&gt;[,...]
 * [address=localhost] [config=&lt;folder&gt;] [status=&lt;text&gt;].
 */
public class ExampleHost
{
    private static final String PLUGIN = "qnext.peernode.video.VideoNode";

    public static void main(String[] args) throws Exception
    {
        final Properties settings = new Properties();
        for (int i = 0; i < args.length; i++)
        {
            final int split = args[i].indexOf('=');
            settings.setProperty(args[i].substring(0, split), args[i].substring(split + 1));
        }
        final int uid = Integer.parseInt(settings.getProperty("uid"));
        final String name = settings.getProperty("name", "User " + uid);
        final Map peers = new LinkedHashMap();
        final String[] list = settings.getProperty("peers", "").split(",");
        for (int i = 0; i < list.length; i++)
        {
            final String[] peer = list[i].split("=");
            if (peer.length == 2)
            {
                peers.put(Integer.valueOf(peer[0]), Integer.valueOf(peer[1]));
            }
        }
        final PeerMenuAPI api = new PeerMenuAPI(uid, name, settings.getProperty("status"), settings.getProperty("address", "localhost"),
            Integer.parseInt(settings.getProperty("port")), peers);
        api.configFile = Paths.get(settings.getProperty("config", "config"), String.valueOf(uid));

        MediaStandIns.register(name);
        try
        {
            final DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) Class.forName(PLUGIN).getDeclaredConstructor().newInstance();
            plugin.setApi(api);
            if (Files.exists(api.configFile))
            {
                plugin.setConfigurationData(uid, Files.readString(api.configFile));
            }
            plugin.initialize();
            api.plugin = plugin;
        }
        catch (Throwable e)
        {
            System.err.println("The plug-in class " + PLUGIN + " could not be loaded or started:");
            e.printStackTrace();
        }

        SwingUtilities.invokeAndWait(() -> showBuddyList(api, name));
        api.connect();
    }

    /**
     * The peers with their online state (right-click: the plug-in's menu; drag: the uid as text)
     * and the plug-in's events (double-click activates).
     */
    private static void showBuddyList(final PeerMenuAPI api, String name)
    {
        final JList buddies = new JList(api.roster);
        buddies.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                final int index = buddies.locationToIndex(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e) && index >= 0 && api.plugin != null)
                {
                    buddies.setSelectedIndex(index);
                    final JPopupMenu menu = new JPopupMenu();
                    api.plugin.createNodeMenu(menu, ((PeerNodeWrapper) api.roster.get(index)).getUID());
                    if (menu.getComponentCount() > 0)
                    {
                        menu.show(buddies, e.getX(), e.getY());
                    }
                }
            }
        });
        buddies.setDragEnabled(true);
        buddies.setTransferHandler(new TransferHandler()
        {
            public int getSourceActions(JComponent c)
            {
                return COPY;
            }

            protected Transferable createTransferable(JComponent c)
            {
                return new StringSelection(String.valueOf(((PeerNodeWrapper) buddies.getSelectedValue()).getUID()));
            }
        });

        final JList events = new JList(api.events);
        events.setVisibleRowCount(3);
        events.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
            {
                final NodeEvent e = (NodeEvent) value;
                final DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) e.getOwner();
                super.getListCellRendererComponent(list, plugin.getEventName(e.getUID(), e), index, selected, focus);
                setIcon(plugin.getTreeNodeImage(e.getUID(), e));
                return this;
            }
        });
        events.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent m)
            {
                final NodeEvent e = (NodeEvent) events.getSelectedValue();
                if (m.getClickCount() == 2 && e != null)
                {
                    final DefaultPeerNodeMenu plugin = (DefaultPeerNodeMenu) e.getOwner();
                    if (!plugin.eventActivated(e.getUID(), e))
                    {
                        plugin.actionPerformed(e.getUID(), plugin.getPerformCommand(e.getUID(), e));
                    }
                }
            }
        });

        final JFrame frame = new JFrame(name);
        frame.getContentPane().add(new JScrollPane(buddies), BorderLayout.CENTER);
        frame.getContentPane().add(new JScrollPane(events), BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (api.plugin != null)
                {
                    api.plugin.close();
                }
                System.exit(0);
            }
        });
        frame.setSize(240, 300);
        frame.setVisible(true);
    }
}
