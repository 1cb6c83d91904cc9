/*
 * Joins the VideoHandler and VideoPanelListener contracts into one type, adding no methods of its
 * own.
 */
package qnext.peernode.video.entry;

public interface AudioVideoListener extends VideoHandler, VideoPanelListener {
}
