package qnext.peernode.video.rate;

import qnext.peernode.video.protocol.BaseMessage;

/**
 * Receives rate reports and measured rates of the participants.
 */
public interface RateListener {

    /**
     * Handles an incoming message; returns true when it counts as handled.
     */
    boolean handleMessage(BaseMessage msg);

    /**
     * Records a rate measured for the given sender.
     */
    boolean rateReported(int sender, BandwidthStats stats);
}
