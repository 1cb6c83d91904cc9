/*
 * Sets up a JMF RTP session over an RtpConnector, registers the connector's control and data input
 * streams in the StreamRegistry under their session ids, and listens for receive-stream events. A
 * stream is handed to the SubscriberParticipant once both its CNAME and its DataSource are known.
 * A mapped stream that has no source yet is remembered by CNAME until the matching new-stream
 * event supplies one.
 */
package qnext.peernode.video.transmitter;

import com.sun.media.rtp.RTPSessionMgr;

import java.util.HashSet;
import java.util.Set;

import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPConnector;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.StreamMappedEvent;

import qnext.peernode.video.conference.SubscriberParticipant;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.UDPAPI;

/**
 * Opens an RTP session over the given control and data UDP session ids. Each incoming stream is
 * routed to the sink by the sender uid parsed from its CNAME.
 */
public class RtpReceiveListener implements ReceiveStreamListener {
    private RTPSessionMgr manager = null;
    private int csId, dsId;
    private String name;
    private StreamRegistry registry;
    final SubscriberParticipant sink;
    /**
     * Holds the CNAMEs of streams mapped before their DataSource existed. Each is removed when
     * routed, so this path routes a stream at most once.
     */
    final Set pendingNames = new HashSet();

    public RtpReceiveListener(StreamRegistry registry, String name, int csId, int dsId, SubscriberParticipant sink) {
        this.registry = registry;
        this.name = name;
        this.csId = csId;
        this.dsId = dsId;
        this.sink = sink;
    }

    /**
     * Disposes the session and clears the reference, so a second call does nothing; it always
     * returns true.
     */
    public boolean close() {
        if (manager != null) {
            manager.dispose();
            manager = null;
        }
        return true;
    }

    private String prefix() {
        return "Listener ";
    }

    public boolean start(UDPAPI udpapi) {
        try {
            //session initialization
            RtpConnector connector = new RtpConnector(udpapi, csId, dsId, null);
            // If either stream is not a UdpInputStream, the cast throws. The exception is caught
            // below, and start returns false.
            registry.register(csId, (UdpInputStream) connector.getControlInputStream());
            registry.register(dsId, (UdpInputStream) connector.getDataInputStream());

            manager = createManager(connector, this);
            if (manager == null) {
                AvcLog.logError(AvcLog.VIDEO_LISTENER, prefix() + " : Failed to create audio session manager (" + name + ")");
                return false;
            }

            AvcLog.logDebug(AvcLog.VIDEO_LISTENER, prefix() + ": dsID[" + dsId + "] csID[" + csId + "] Created (" + name + ")");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void update(ReceiveStreamEvent event) {
        String cname;
        // A new stream whose participant is not yet known is ignored here; routing then depends on
        // a StreamMappedEvent.
        if (event instanceof NewReceiveStreamEvent) {
            ReceiveStream strm = event.getReceiveStream();
            Participant participant = strm.getParticipant();
            if (participant != null) {
                cname = participant.getCNAME();
                if (pendingNames.remove(cname)) {
                    DataSource ds = strm.getDataSource();
                    routeSource(cname, ds);
                }
            }
        } else if (event instanceof StreamMappedEvent) {
            ReceiveStream strm = event.getReceiveStream();
            // A source that is still null is parked in pendingNames for the next
            // NewReceiveStreamEvent with this CNAME.
            cname = strm.getParticipant().getCNAME();
            DataSource ds = strm.getDataSource();
            if (ds != null) {
                routeSource(cname, ds);
            } else {
                pendingNames.add(cname);
            }
        }
    }

    private void routeSource(String cname, DataSource ds) {
        try {
            // The text after the first '.' is the sender uid, e.g. "video.42" gives 42. A bad number
            // is printed and the stream is left unrouted.
            int index = cname.indexOf(".");
            int senderUid = Integer.parseInt(cname.substring(index + 1));
            sink.attachDataSource(senderUid, ds);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static RTPSessionMgr createManager(RTPConnector connector, ReceiveStreamListener listener) {
        RTPSessionMgr manager = (RTPSessionMgr) RTPManager.newInstance();
        if (manager == null) {
            return null;
        }

        // Added before initialize, so the listener is in place before the session starts taking
        // data.
        if (listener != null) {
            manager.addReceiveStreamListener(listener);
        }

        try {
            manager.initialize(connector);
        } catch (Exception e) {
            manager.dispose();
            return null;
        }

        return manager;
    }

}
