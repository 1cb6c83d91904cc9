package qnext.peernode.video.entry;

import javax.swing.border.Border;

/**
 * A window giving the border of the local entry docked as a thumbnail.
 */
interface BorderedWindow {
    public Border getBorder();
}
