/*
 * Adds to MediaInfo the calls that change a processor's branch graph: create with given or default
 * params, destroy, start and stop. Each forwards to the delegate while holding the inherited lock,
 * so release() waits until the delegate call returns. When the delegate is gone, each throws
 * AVCInvalidStateException("Media invalid") instead of returning null.
 */
package qnext.peernode.video.capture;

import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.exception.AVCInvalidStateException;

public class MediaManipulator extends MediaInfo implements IAVCMediaManipulator {

  public MediaManipulator(AbstractProcessor delegate) {
    super(delegate);
  }

  public IAVCUid createGraphBranch(AVCGraphBranchParams params, IAVCMediaListener listener) throws AVCInvalidStateException {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.addBranch(params, listener);
      }
      throw new AVCInvalidStateException("Media invalid");
    }
  }

  /**
   * Lets the processor pick the params. CaptureProcessor puts its configured encoding first, while
   * AudioProcessor passes default-constructed params.
   */
  public IAVCUid createDefaultBranch(IAVCMediaListener listener) throws AVCInvalidStateException {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.createBranch(listener);
      }
      throw new AVCInvalidStateException("Media invalid");
    }
  }

  public void destroyGraphBranch(IAVCUid id) throws AVCInvalidStateException {
    synchronized(lock) {
      if (delegate != null) {
        delegate.destroyBranch(id);
      } else {
        throw new AVCInvalidStateException("Media invalid");
      }
    }
  }

  public void startGraphBranch(IAVCUid id) throws AVCInvalidStateException {
    synchronized(lock) {
      if (delegate != null) {
        delegate.startBranch(id);
      } else {
        throw new AVCInvalidStateException("Media invalid");
      }
    }
  }

  public void stopGraphBranch(IAVCUid id) throws AVCInvalidStateException {
    synchronized(lock) {
      if (delegate != null) {
        delegate.stopBranch(id);
      } else {
        throw new AVCInvalidStateException("Media invalid");
      }
    }
  }
}
