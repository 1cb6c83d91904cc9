/*
 * Stand-in for the host client's plug-in base class: plain working replacement, not the real
 * implementation.
 */
package qnext.services;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * A plug-in the host loads: it gets the host's api, is initialized, adds its items to the buddy
 * menus and shows its events in the buddy list.
 */
public abstract class DefaultPeerNodeMenu implements PeerNodeMenu, ActionListener
{
    /**
     * The host's api, set before initialize.
     */
    protected PeerMenuAPI api;

    public void setApi(PeerMenuAPI api)
    {
        this.api = api;
    }

    /**
     * Called by the host when it quits; the base class holds nothing to release.
     */
    public void close()
    {
    }

    /**
     * @return the icon the buddy list shows for the event; none by default.
     */
    public Icon getTreeNodeImage(int uid, NodeEvent e)
    {
        return null;
    }

    /**
     * @return the text the buddy list shows for the event.
     */
    public String getEventName(int uid, NodeEvent e)
    {
        return getName() + " event";
    }

    /**
     * @return the command performed for the event when eventActivated does not handle it.
     */
    public String getPerformCommand(int uid, NodeEvent e)
    {
        return "show";
    }

    public abstract void initialize();

    public abstract String getName();

    public abstract PeerNodeAPI getPeerNodeAPI();

    public abstract String getConfigurationData(int uid);

    public abstract void setConfigurationData(int uid, String data);

    public abstract void actionPerformed(int uid, String action);

    public abstract void createNodeMenu(JComponent menu, int uid);

    /**
     * @return true if the plug-in handled the event.
     */
    public abstract boolean eventActivated(int uid, NodeEvent e);

    public abstract void nodeUpdate(int uid, boolean online);
}
