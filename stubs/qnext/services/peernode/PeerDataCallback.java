/*
 * Stand-in for the host client's peer data callback: plain working replacement, not the real
 * implementation.
 */
package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

/**
 * Receives the objects users send.
 */
public interface PeerDataCallback
{
    boolean parseData(BroadcastNode sender, Object buffer);
}
