package qnext.peernode.video.capture;

import com.qnext.utility.BackgroundTask;
import com.qnext.utility.LockObject;

import javax.media.CaptureDeviceInfo;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.MediaUtility;
import qnext.peernode.video.conference.AvcConfiguration;
import qnext.peernode.video.conference.ConferenceListener;
import qnext.peernode.video.conference.ConferenceRoot;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.exception.CaptureException;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

/**
 * Captures audio or video from the device configured in the given parameters and
 * provides a processor for the captured data. A session captures either audio or video,
 * never both.
 */
public final class CaptureSession
{

  // - Members

  private IAVCMediaListener listener;
  /**
   * Set by the background task in start; it stays null until configuration creates it.
   */
  private CaptureProcessor processor;
  /**
   * Held by the configuration task for its whole run, so close() and toggleBranch() block until
   * configuration ends.
   */
  private LockObject lock = new LockObject();
  /**
   * Set as soon as start is called, before the processor exists; isConfigured tells when the
   * processor is ready.
   */
  private boolean started = false;
  private volatile boolean configured = false;
  private final int captureType;
  private final IAVCParams params;
  private final ConferenceListener eventSink;
  private final PeerMenuAPI menuApi;
  /**
   * Set by close() while configuration is pending. createProcessor checks it after building the
   * processor and closes that processor again.
   */
  private boolean aborted = false;

  // - Construction

  public CaptureSession(IAVCMediaListener listener, int captureType, IAVCParams params, ConferenceListener eventSink, PeerMenuAPI menuApi)
  {
    this.captureType = captureType;
    this.listener = listener;
    this.params = params;
    this.eventSink = eventSink;
    this.menuApi = menuApi;
  }

  // - Accessors

  public boolean isStarted()
  {
    return started;
  }

  public boolean isConfigured()
  {
    return configured;
  }

  public int getCaptureType()
  {
    return captureType;
  }

  public boolean isAudioCapture()
  {
    // Capture type 0 is audio and 1 is video; any other value makes createProcessor fail.
    return captureType == IAVCMediaInfo.TYPE_AUDIO;
  }

  // - Private / Helper Methods

  /**
   * Creates the processor for the capture type of this session.
   * @return True if processor was created successfully, false otherwise.
   */
  private boolean createProcessor()
  {
    // Local result that shadows the field; the task in start stores it in the field.
    boolean configured;
    DataSource ds = null;

    String typeName = MediaInfo.typeName(captureType);

    try
    {
      // Get a clonable data source and pass to the capture
      AvcLog.logDebug("Capture", "Creating a cloneable source");

      // 0 = audio, 1 = video
      if (captureType == IAVCMediaInfo.TYPE_AUDIO)
        ds = createAudioSource();
      else if (captureType == IAVCMediaInfo.TYPE_VIDEO)
        ds = createVideoSource();
      else
      {
        AvcLog.logWarn("Capture", "Invalid capture type");
        return false;
      }

      if (null == ds)
      {
        AvcLog.logWarn("Capture", "Failed to create clonable " + typeName + " data source");
        return false;
      }

      AvcLog.logDebug("Capture", "Creating " + typeName + " processor");
      processor = new CaptureProcessor(listener, ds, captureType, params, menuApi.getClientThreadID(), eventSink);
      // close() may have run while the processor was being built. In that case the processor is
      // closed at once and the session reports a failed configuration. The check and the setting
      // of configured share a monitor with close().
      synchronized (this) {
        if (aborted) {
          AvcLog.logDebug("Capture", typeName + " capture aborted");
          processor.close();
          configured = false;
        } else {
          configured = true;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure here returns false. A source that was already created is disconnected so its
      // connection is not left open.
      AvcLog.logError("Capture", "Error initializing " + typeName + " capture", e);

      // Clean up...
      if (ds != null)
        ds.disconnect();

      configured = false;
    }

    return configured;
  }

  /**
   * Creates a cloneable video capture {@link DataSource} from the video device and format of the params.
   * @return Valid <code>DataSource</code> if successful. Otherwise null is returned.
   */
  private DataSource createVideoSource()
  {
    // - JMF not available here.
    if (!ConferenceRoot.isJmfAvailable()) {
      return null;
    }

    CaptureDeviceInfo cdi = params.getVideoCapture();
    // - Basic sanity check.
    if (cdi == null) {
      return null;
    }

    // - Match to the preconfigured format (if specified) and use that.
    VideoFormat wanted = params.getVideoCaptureFormat();
    // No fallback format is passed for video, so null here means the configured format itself did
    // not match.
    VideoFormat videoFormat = (VideoFormat) CaptureDevices.findMatchingFormatWithFallback(cdi, wanted, null);
    // - Match not found: fall back to the format closest in size.
    if (null == videoFormat)
    {
      try {
        // Picks the device format nearest in pixel area to the configured size, with the
        // configured frame rate.
        videoFormat = CaptureDevices.findVideoFormat(cdi, wanted.getSize(), wanted.getFrameRate());
      } catch (CaptureException e) {
        AvcLog.logWarn("Capture", "Video capture unavailable");
        return null;
      }
    }

    String deviceName = cdi.getName();

    AvcLog.logDebug("Capture", "Base Video Device: " + deviceName);
    AvcLog.logDebug("Capture", "Base Video Format: " + videoFormat);

    // - Build the source
    if (deviceName != null)
    {
      DataSource source = MediaUtility.getInstance().createVideoCaptureDataSource(deviceName, videoFormat);
      // The capture source is wrapped as cloneable; the processor receives the wrapper, not the
      // raw source.
      return source != null
           ? MediaUtility.getInstance().createCloneableDataSource(source)
           : null;
    }

    return null;
  }

  /**
   * Creates a cloneable audio capture {@link DataSource} from the audio device and format of the params.
   * @return Valid <code>DataSource</code> if successful. Otherwise null is returned.
   */
  private DataSource createAudioSource()
  {
    // - JMF not available here.
    if (!ConferenceRoot.isJmfAvailable()) {
      return null;
    }

    CaptureDeviceInfo cdi = params.getAudioCapture();
    // - Basic sanity check.
    if (cdi == null) {
      return null;
    }

    // - Match to the preconfigured format (if specified) and use that.
    AudioFormat audioFormat = (AudioFormat)CaptureDevices.findMatchingFormatWithFallback(cdi, params.getAudioCaptureFormat(), AvcConfiguration.DEFAULT_AUDIO_FORMAT);
    // The default audio format from AvcConfiguration is tried when the configured one does not
    // match; null means neither matched.
    if (audioFormat != null) {
      String deviceName = cdi.getName();

      AvcLog.logDebug("Capture", "Base Audio Device: " + deviceName);
      AvcLog.logDebug("Capture", "Base Audio Format: " + audioFormat);

      // - Build the source
      if (deviceName != null)
      {
        DataSource source = MediaUtility.getInstance().createAudioCaptureDataSource(deviceName, audioFormat);
        return source != null
             ? MediaUtility.getInstance().createCloneableDataSource(source)
             : null;
      }

      return null;
    }

    return null;
  }

  // - Public API

  /**
   * Gets the graph manipulator of the processor of this session.
   * @return The manipulator, or null if no processor was created.
   */
  public IAVCMediaManipulator getManipulator()
  {
    if (processor != null) {
      return processor.getManipulator();
    }
    return null;
  }

  /**
   * Closes the <code>CaptureSession</code>. If the session is not configured yet,
   * a pending configuration is aborted.
   */
  public void close()
  {
    String typeName = MediaInfo.typeName(captureType);
    try
    {
      // A close before configuration finishes only marks the session aborted, and the pending task
      // then closes the processor it builds. The return still runs the finally block below.
      synchronized (this) {
        if (!configured) {
          aborted = true;
          return;
        }
      }
      lock.waitForLock();

      AvcLog.logDebug("Capture", "Closing Started... (" + typeName + ")");

      if (processor != null)
      {
        processor.close();
      }
    }
    finally
    {
      AvcLog.logDebug("Capture", "Closed (" + typeName + ")");
      started = false;
      configured = false;

      lock.releaseLock();
    }
  }

  /**
   * Starts/stops a graph branch.
   * @param uid UID of the branch in question.
   * @param stop True if branch is to be stopped, false for starting.
   */
  public void toggleBranch(IAVCUid uid, boolean stop)
  {
      try
      {
          lock.waitForLock();

          // Does nothing when the session is not configured or has no processor. Errors are
          // logged, not thrown.
          if (configured)
          {
              if (processor != null)
              {
                  String typeName = MediaInfo.typeName(captureType);
                  if (stop)
                  {
                      processor.stopBranch(uid);
                      AvcLog.logDebug("Capture", typeName + " Capture stopped");
                  }
                  else
                  {
                      processor.startBranch(uid);
                      AvcLog.logDebug("Capture", typeName + " Capture started");
                  }
              }
          }
      }
      catch (AVCInvalidStateException e)
      {
          AvcLog.logError("Capture", "Could not start/stop the graph branch " + uid, e);
      }
      finally
      {
          lock.releaseLock();
      }
  }

  /**
   * Starts the <code>CaptureSession</code>. The processor is created in a background task
   * and this method returns immediately. The outcome is sent to the event sink as an
   * {@link AVCEventMedia}.
   */
  public void start()
  {
    // The session is marked started before the task runs. aborted is reset so that an earlier
    // close() does not cancel this start.
    started = true;
    AvcLog.logDebug("Capture", "AVC Start " + MediaInfo.typeName(captureType) + " capture");
    aborted = false;
    new BackgroundTask(ConferenceRoot.threadGroup, "Configure " + MediaInfo.typeName(captureType) + " Processor", true)
    {
      public void performTask()
      {
        // Hold the lock while configuring, so that close() and toggleBranch() wait for it.
        try
        {
          lock.waitForLock();

          // On success the event carries the manipulator. On failure it carries a MediaInfo with
          // no processor, whose uid is the client thread id.
          configured = createProcessor();

          if (configured)
            eventSink.onEvent(new AVCEventMedia(AVCEventMedia.ACTION_MEDIA_AVAILABLE, null, getManipulator()));
          else
            eventSink.onEvent(new AVCEventMedia(AVCEventMedia.ACTION_MEDIA_CLOSED, null, new MediaInfo(menuApi.getClientThreadID(), captureType, true)));
        }
        finally
        {
          lock.releaseLock();
        }
      }
    }.start();
  }

  @Override
  public String toString()
  {
    return String.valueOf(processor);
  }
}
