/*
 * Callback for a byte range tied to a UDP session id.
 */
package qnext.peernode.video.transmitter;

public interface DataCallback {
    void onData(int sid, byte[] buffer, int offset, int length);
}
