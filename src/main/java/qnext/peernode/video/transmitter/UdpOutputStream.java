/*
 * Writes RTP output to a UDP session. Each buffer range goes first to the optional DataCallback,
 * then to UDPAPI.broadcast for the same session id.
 */
package qnext.peernode.video.transmitter;

import javax.media.rtp.OutputDataStream;

import qnext.services.api.UDPAPI;

public final class UdpOutputStream implements OutputDataStream {
    private int sessionId;
    private UDPAPI api;
    private DataCallback callback;

    public UdpOutputStream(UDPAPI api, int sid, DataCallback callback) {
        this.api = api;
        this.sessionId = sid;
        this.callback = callback;
    }

    public int write(byte[] buffer, int offset, int length) {
        // A null callback is skipped.
        if (callback != null) {
            callback.onData(sessionId, buffer, offset, length);
        }
        api.broadcast(sessionId, buffer, offset, length);
        return 0;
    }
}
