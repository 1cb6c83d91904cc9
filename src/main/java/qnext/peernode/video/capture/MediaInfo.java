/*
 * Describes one audio or video media and forwards queries to its AbstractProcessor under the lock.
 * The uid, type and capture flag are copied once at construction and keep answering after
 * release(). State, formats, branch sources, players and controls are read from the delegate on
 * each call. Once release() clears the delegate, these calls return null, and getState returns
 * STATE_UNAVAILABLE.
 */
package qnext.peernode.video.capture;

import java.util.List;

import javax.media.Format;
import javax.media.Player;
import javax.media.protocol.DataSource;

import qnext.external.services.util.lang.ClassNameFormatter;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCUid;

/**
 * Describes an audio or video media and gives access to its processor.
 */
public class MediaInfo implements IAVCMediaInfo
{
  private int type;
  private int uid;
  private boolean capture;
  // Processor behind this media; null once released.
  protected AbstractProcessor delegate;

  // Guards access to the delegate.
  protected final Object lock = new Object();

  public MediaInfo(AbstractProcessor delegate)
  {
    this.delegate = delegate;
    // The delegate must be non-null here, since its id, type and capture flag are read at once.
    this.uid = delegate.getId();
    this.type = delegate.getType();
    this.capture = delegate.isCapture();
  }

  /**
   * Builds a description with no processor behind it, so it starts out as if released;
   * CaptureSession sends one of these in a closed-media event when configuration fails.
   */
  public MediaInfo(int uid, int type, boolean isCapture)
  {
    this.uid = uid;
    this.type = type;
    this.capture = isCapture;
    this.delegate = null;
  }

  /**
   * Any value other than the five ProcessorApi states throws IllegalArgumentException, so an
   * unexpected state from the delegate makes dump and toString throw as well.
   */
  private static String stateName(int stateToName) {
    String state;
    switch (stateToName) {
      case ProcessorApi.STATE_UNAVAILABLE:
        state = "Available";
        break;
      case ProcessorApi.STATE_AVAILABLE:
        state = "Available";
        break;
      case ProcessorApi.STATE_NOT_PROCESSED:
        state = "Branch Not Processed";
        break;
      case ProcessorApi.STATE_STOPPED:
        state = "Branch Stopped";
        break;
      case ProcessorApi.STATE_PLAYING:
        state = "Branch Playing";
        break;
      default:
        throw new IllegalArgumentException("Invalid state: " + stateToName);
    }
    return state;
  }

  public int getType()
  {
    return this.type;
  }

  public boolean isCapture()
  {
    return this.capture;
  }

  /**
   * The lock keeps release() from clearing the delegate between the null check and the call.
   */
  public int getState() {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getState();
      }
      return ProcessorApi.STATE_UNAVAILABLE;
    }
  }

  public int getUid()
  {
    return this.uid;
  }

  public Format getSourceFormat() {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getOutputFormat();
      }
      return null;
    }
  }

  public Format getOutputFormat(IAVCUid id) {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getBranchFormat(id);
      }
      return null;
    }
  }

  public DataSource getOutputStream(IAVCUid id) {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getBranchSource(id);
      }
      return null;
    }
  }

  public List getBranchesUids() {
    synchronized (lock) {
      if (delegate != null) {
        return delegate.getBranchUids();
      }
      return null;
    }
  }

  public Player getBranchPlayer(IAVCUid id) {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getBranchPlayer(id);
      }
      return null;
    }
  }

  public List getProcessorControls(IAVCUid id) {
    synchronized(lock) {
      if (delegate != null) {
        return delegate.getBranchControls(id);
      }
      return null;
    }
  }

  /**
   * Only drops the reference, and does not close the processor. Calls already inside a
   * synchronized block finish with the old delegate before this can run.
   */
  public void release() {
    synchronized (lock) {
      delegate = null;
    }
  }

  // 0 = audio, 1 = video
  public static String typeName(int typeToName) {
    switch (typeToName) {
      case TYPE_AUDIO:
        return "Audio";
      case TYPE_VIDEO:
        return "Video";
    }
    // Unlike stateName, an unknown type such as 2 yields "Unknown" rather than an exception.
    return "Unknown";
  }

  @Override
  public String toString() {
    return dump(false);
  }

  public String dump(boolean verbose) {
    StringBuilder output = new StringBuilder();
    output.append(ClassNameFormatter.shortName(getClass()));
    output.append(": uid=").
      append(uid).
      append(", type=").
      append(typeName(type)).
      append(" isCapture=").
      append(capture).
      append(", state=").
      append(stateName(getState()));
    // getState and this block take the lock separately. If the delegate is released between them,
    // the state reads as unavailable and no delegate line is appended.
    if (verbose) {
      synchronized(lock) {
        if (delegate != null) {
          output.append("\n\t").append(delegate.toString());
        }
      }
    }
    return output.toString();
  }
}
