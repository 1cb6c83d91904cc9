package qnext.peernode.video.capture;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.conference.AvcConfiguration;
import qnext.peernode.video.conference.ConferenceListener;
import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * Processor for the data source of a capture device. Its default branches use the
 * encodings configured in the AVC params.
 */
public final class CaptureProcessor extends AbstractProcessor
{
  private final IAVCParams params;

  protected CaptureProcessor(IAVCMediaListener listener, DataSource capture, 
                           int captureType, final IAVCParams params, int id,
                           ConferenceListener eventListener)
  {
    super(capture, id, captureType, eventListener);
    this.params = params;
    setListener(listener);
  }

  /**
   * A capture processor, so a MediaInfo built from this processor reports isCapture true.
   */
  @Override
  boolean isCapture()
  {
    return true;
  }

  @Override
  public IAVCUid createBranch(IAVCMediaListener listener) throws AVCInvalidStateException {
    return addBranch(new AVCGraphBranchParams(CaptureProcessor.buildCodecList(this.params, isAudio())), listener);
  }

  /**
   * Builds the encoding preference list for a default branch: the configured encoding first, then
   * the other known encodings in configuration order.
   */
  public static List buildCodecList(IAVCParams params, boolean audio) {
    final List encodings = new LinkedList();

    final String encoding;
    final Collection list;

    if (audio) {
      encoding = params.getAudioEncoding();
      list = AvcConfiguration.listAudioEncodings();
    } else {
      encoding = params.getVideoEncoding();
      list = AvcConfiguration.listVideoEncodings();
    }
    encodings.addAll(list);
    // Put the desired encoding first in the list.
    encodings.remove(encoding);
    encodings.add(0, encoding);
    return encodings;
  }
}
