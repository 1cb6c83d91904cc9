package qnext.peernode.video.entry;

import com.qnext.skin.SkinFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * The frame of a conference window, built from the skin frame "AVCWindow".
 */
class AvcFrame extends SkinFrame {
    public AvcFrame(PeerMenuAPI api) {
        super(api.skin.getSkin(), "AVCWindow");
    }
}
