package qnext.peernode.video.transmitter;

import java.util.Hashtable;

public class StreamRegistry {
    private Hashtable streams = new Hashtable();

    /**
     * Maps a session id to its input stream. The int is boxed to Integer, matching the key that
     * get looks up.
     */
    protected void register(int csid, VideoInputStream s) {
        streams.put(csid, s);
    }

    public VideoInputStream get(int csid) {
        return (VideoInputStream) streams.get(new Integer(csid));
    }
}
