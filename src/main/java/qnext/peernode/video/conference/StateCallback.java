/*
 * Declares a callback invoked on a state change, without passing any details.
 */
package qnext.peernode.video.conference;

public interface StateCallback
{
    void onStateChanged();
}
