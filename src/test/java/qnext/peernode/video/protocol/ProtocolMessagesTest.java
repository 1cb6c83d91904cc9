/*
 * Checks the protocol messages both ways. wire() sends a message through MessageCodec.sendXml to a
 * BroadcastNode that only keeps the broadcast object, then parses that object's string as XML.
 * Each round-trip test hands the root element to the message type's parser and compares every
 * getter with the value given to the constructor. malformedRefused expects handleIncoming to
 * return false for each broken input.
 */
package qnext.peernode.video.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import org.junit.Test;
import org.w3c.dom.Element;

import qnext.external.services.common.xml.dom.util.XmlUtils;
import qnext.peernode.video.rate.BandwidthStats;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

/**
 * Each protocol message written as the link carries it and parsed back; malformed XML refused.
 */
public class ProtocolMessagesTest
{
    /** The root element of what sendXml puts on the link. */
    private static Element wire(BaseMessage msg)
    {
        // The one-element array lets the anonymous node hand the broadcast object back; its other
        // methods return fixed values or do nothing.
        final Object[] sent = new Object[1];
        MessageCodec.sendXml(new BroadcastNode()
        {
            public void broadcast(Object o)
            {
                sent[0] = o;
            }

            public int getActiveThreadID()
            {
                return 1;
            }

            public String getActiveThreadName()
            {
                return "1";
            }

            public void addListener(BroadcastNodeListener l)
            {
            }

            public void removeListener(BroadcastNodeListener l)
            {
            }
        }, msg);
        // Assumes sendXml broadcasts an AVCSerializable; the parsers then read the same XML text a
        // peer would receive.
        return XmlUtils.parse(((AVCSerializable) sent[0]).getString()).getDocumentElement();
    }

    @Test
    public void packageRoundTrip() throws Exception
    {
        // The arguments come back in order as rid 13, owner true, id 7, sid 42, stype 5 and data
        // "100".
        PackageMessage p = PackageMessage.parse(wire(new PackageMessage(13, true, 7, 42, 5, "100")));
        assertEquals(13, p.getRid());
        assertTrue(p.isOwner());
        assertEquals(7, p.getId());
        assertEquals(42, p.getSid());
        assertEquals(5, p.getStype());
        assertEquals("100", p.getData());
        // The three-argument form carries no data, and parsing it gives null.
        assertEquals(null, PackageMessage.parse(wire(new PackageMessage(4, false, 7))).getData());
    }

    @Test
    public void requestAndResponseRoundTrip() throws Exception
    {
        // The fps is compared with delta 0, so the float must survive the text form exactly, as
        // must the 176x144 size.
        RequestMessage q = RequestMessage.parseRequest(wire(new RequestMessage(100, 3, 2, "gsm/rtp", "h263/rtp", 15f, new Dimension(176, 144))));
        assertEquals(3, q.getId());
        assertEquals(2, q.getMode());
        assertEquals("gsm/rtp", q.getAudioFormat());
        assertEquals("h263/rtp", q.getVideoFormat());
        assertEquals(15f, q.getFps(), 0);
        assertEquals(new Dimension(176, 144), q.getSize());
        ResponseMessage r = ResponseMessage.parseResponse(wire(new ResponseMessage(true, false, new Dimension(352, 288), "g723/rtp", "h263/rtp", 10f, 4)));
        assertTrue(r.isCaptureVideo());
        assertFalse(r.isCaptureAudio());
        assertEquals(4, r.getId());
        assertEquals("g723/rtp", r.getAudioFormat());
        assertEquals(new Dimension(352, 288), r.getSize());
        assertEquals(10f, r.getFps(), 0);
    }

    @Test
    public void reportAndManipulateRoundTrip() throws Exception
    {
        // BandwidthStats is compared by its toString text rather than by reference.
        ReportMessage r = (ReportMessage) ReportMessage.parse(wire(new ReportMessage(2, 5, 9, new BandwidthStats(1234))));
        assertEquals(2, r.getType());
        assertEquals(5, r.getUid());
        assertEquals(9, r.getId());
        assertEquals(new BandwidthStats(1234).toString(), r.getData().toString());
        // 0.75 has an exact binary form, so the delta-0 compare of the change is meaningful.
        ManipulateMessage m = ManipulateMessage.parse(wire(new ManipulateMessage(9, 0.75f)));
        assertEquals(9, m.getId());
        assertEquals(0.75f, m.getChange(), 0);
    }

    @Test
    public void malformedRefused()
    {
        // Each input breaks in its own way: unclosed XML, a wrong root, an unknown child, missing
        // attributes, a non-numeric id, a report of type 4, and a manipulate without its change.
        // The input itself is the assertion message.
        String[] bad = {"<avc><package id='1'", "<xyz><package id='1' rid='3' owner='false' sid='0' stype='0'/></xyz>",
            "<avc><hello/></avc>", "<avc><package id='1' rid='3' owner='false'/></avc>",
            "<avc><package id='x' rid='3' owner='false' sid='0' stype='0'/></avc>", "<avc><report type='4' uid='1' cid='1' data='1'/></avc>",
            "<avc><manipulate cid='1'/></avc>"};
        for (int i = 0; i < bad.length; i++)
            assertFalse(bad[i], MessageCodec.handleIncoming(null, new AVCSerializable(bad[i]), null));
        // A plain String holding an empty avc root is refused as well; null is passed for the
        // other two arguments.
        assertFalse(MessageCodec.handleIncoming(null, "<avc/>", null));
    }
}
