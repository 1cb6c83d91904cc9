/*
 * Registers with the peer menu's UDP manager as a single client and dispatches that manager's
 * callbacks to one UDPInterface per session id. openSession starts a session and records its
 * handler. A callback for an id with no handler hands the session to the owner's conference
 * participant, which is then recorded for that id.
 */
package qnext.peernode.video.transmitter;

import java.util.Hashtable;

import qnext.peernode.video.conference.ConferenceSubscriber;
import qnext.peernode.video.conference.SubscriberParticipant;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.UDPAPI;
import qnext.services.api.UDPInterface;

public final class UdpSessionRouter implements UDPInterface {
    protected final static String APP_NAME = "Qnext Video Conference";
    private PeerMenuAPI peerMenu;
    private final ConferenceSubscriber owner;
    private Hashtable sessions = new Hashtable();

    public UdpSessionRouter(PeerMenuAPI peerMenu, ConferenceSubscriber owner) {
        this.peerMenu = peerMenu;
        this.owner = owner;
        peerMenu.getUDPManager().registerClient(APP_NAME, this);
    }

    public int openSession(UDPInterface session, int peerUid) {
        int id = peerMenu.getUDPManager().initializeSession(peerUid, APP_NAME, false);
        // The id returned by initializeSession is the key every later callback uses for this
        // session.
        sessions.put(id, session);
        return id;
    }

    protected void closeSession(int id) {
        peerMenu.getUDPManager().closeSession(id);
        sessions.remove(id);
    }

    public void sessionCallback(int id, int status) {
        UDPInterface session = (UDPInterface) sessions.get(id);
        if (session != null) {
            session.sessionCallback(id, status);
        } else {
            SubscriberParticipant sub = owner.getConference();
            if (sub != null) {
                sessions.put(id, sub);
                sub.onSessionRegistered(id);
                sub.sessionCallback(id, status);
            }


        }
    }

    public void parseUDPData(int id, byte[] data) {
        // Data for an id with no handler is discarded.
        UDPInterface session = (UDPInterface) sessions.get(id);
        if (session != null) {
            session.parseUDPData(id, data);
        }
    }

    public boolean acceptUser(boolean user) {
        return true;
    }

    public void sessionClosed(int id) {
        UDPInterface session = (UDPInterface) sessions.get(id);
        // Notifies the handler but keeps its mapping; only closeSession removes it.
        if (session != null) {
            session.sessionClosed(id);
        }
    }

    public UDPAPI getUdpApi() {
        return peerMenu.getUDPManager();
    }
}
