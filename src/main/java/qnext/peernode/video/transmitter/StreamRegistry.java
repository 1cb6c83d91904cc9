/*
 * Maps UDP session ids to their UdpInputStreams; registering an id again replaces its stream, and
 * an unknown id gives null.
 */
package qnext.peernode.video.transmitter;

import java.util.Hashtable;

public class StreamRegistry {
    private Hashtable streams = new Hashtable();

    protected void register(int csid, UdpInputStream s) {
        streams.put(csid, s);
    }

    public UdpInputStream get(int csid) {
        return (UdpInputStream) streams.get(csid);
    }
}
