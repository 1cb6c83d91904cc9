/*
 * Adapts pushed UDP packets to a JMF PushSourceStream. addData queues each chunk and tells the
 * transfer handler that data is ready; the handler then calls read, which returns at most one
 * queued chunk per call. Chunks that arrive before setTransferHandler are dropped. With
 * LOG_STREAM_IN set, each queue change is logged, and a write from a second thread raises a
 * warning.
 */
package qnext.peernode.video.transmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;

import qnext.external.services.common.logging.LogUtils;
import qnext.peernode.video.logging.AvcLog;

public final class UdpInputStream implements PushSourceStream {
    private SourceTransferHandler transferHandler = null;
    private final static int DEFAULT_TRANSFER_SIZE = 2048;
    private final ArrayList queue = new ArrayList();

    private static final boolean DEBUG = AvcLog.LOG_STREAM_IN;
    private final Set threadIds = DEBUG ? new HashSet() : null;

    UdpInputStream() {
    }

    public void addData(byte[] byteData) {
        // While no handler is set, data is discarded rather than queued, so nothing is buffered
        // for a handler set later.
        if (transferHandler == null)
            return;

        if (null == byteData)
            throw new NullPointerException("Null data in video input stream");

        if (byteData.length == 0) {
            AvcLog.logWarn(AvcLog.INPUT_STREAM, "Add data chunk has 0 length");
            return;
        }

        synchronized (queue) {
            if (DEBUG) {
                long tid = Thread.currentThread().getId();
                if (false == threadIds.contains(tid)) { //if new thread added, add it to the list.
                    if (threadIds.size() > 0) { //if not first thread, log it as warning.
                        AvcLog.logWarn(AvcLog.INPUT_STREAM, "Write in input stream "
                                + this.hashCode() + " from new thread: " + tid + LogUtils.formatCollection("; Current", threadIds, 1));
                    }
                    threadIds.add(tid);
                }
            }

            queue.add(byteData);

            if (DEBUG)
                logChunk("Add", byteData);

            // Called while holding the queue lock; a handler that reads synchronously re-enters
            // that lock on the same thread.
            transferHandler.transferData(this);
        }
    }

    public int read(byte[] buffer, int offset, int length) {
        // With a 1500-byte buffer, offset 100 and length 1500 sum to 1600, which exceeds 1500, so
        // the call is rejected.
        if (length + offset > buffer.length) {
            String error = "Buffer is too small or offset/length is invalid : " + length + "/" + offset + "/" + buffer.length;
            AvcLog.logError(AvcLog.INPUT_STREAM, error);
            throw new IllegalArgumentException(error);
        }

        byte[] newChunk = null;
        int result = 0;

        synchronized (queue) {
            // An empty queue returns 0 bytes without blocking.
            if (queue.size() > 0) {
                newChunk = (byte[]) queue.remove(0);

                if (DEBUG)
                    logChunk("Remove", newChunk);

                if (null == newChunk)
                    throw new NullPointerException("Null data in the queue");

                // A chunk longer than the request is split. For a 3000-byte chunk and a length of
                // 2048, the first 2048 bytes are returned and the 952-byte rest goes back to the
                // head of the queue, which keeps the byte order.
                if (length < newChunk.length) {
                    AvcLog.logWarn(AvcLog.INPUT_STREAM, "Data length is higher that requested: " + newChunk.length + ">" + length);
                    byte[] extraChunk = new byte[newChunk.length - length];
                    System.arraycopy(newChunk, length, extraChunk, 0, extraChunk.length);

                    if (DEBUG)
                        logChunk("Add Ex (" + length + "/" + ")", extraChunk);

                    queue.add(0, extraChunk);
                    result = length;
                } else {
                    result = newChunk.length;
                }
            }
        }

        // The copy runs after the lock is released; by then the chunk has already left the queue.
        if (null != newChunk && result > 0)
            System.arraycopy(newChunk, 0, buffer, offset, result);
        return result;
    }

    /**
     * Reports the size of the next chunk so the handler can size its buffer to take it whole; the
     * value is 2048 when the queue is empty.
     */
    public int getMinimumTransferSize() {
        int result = DEFAULT_TRANSFER_SIZE;
        synchronized (queue) {
            if (queue.size() > 0)
                result = ((byte[]) queue.get(0)).length;
        }
        return result;
    }

    public void setTransferHandler(SourceTransferHandler transferHandler) {
        this.transferHandler = transferHandler;
    }

    public ContentDescriptor getContentDescriptor() {
        return null;
    }

    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    public boolean endOfStream() {
        return false; //always return false
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String string) {
        return null;
    }

    private void logChunk(String prefix, byte[] chunk) {
        if (DEBUG)
            AvcLog.logDebug(AvcLog.INPUT_STREAM, prefix + " tid=" + Thread.currentThread().getId() + " cid=" + this.hashCode() + " hash=" + chunk.hashCode() + " queue=" + queue.size() + " len=" + chunk.length);
    }
}
