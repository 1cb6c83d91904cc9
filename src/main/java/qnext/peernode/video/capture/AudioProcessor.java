package qnext.peernode.video.capture;

import com.sun.media.controls.GainControlAdapter;

import java.util.Collection;

import javax.media.GainControl;
import javax.media.Player;
import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.conference.ConferenceListener;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;

public class AudioProcessor extends AbstractProcessor
{
  private static final int MAX_VOLUME = 100;

  private GainControl gainAdapter = null;

  public AudioProcessor(int id, DataSource source, ConferenceListener eventListener)
  {
    super(source, id, eventListener);
  }

  /**
   * Not a capture processor, so a MediaInfo built from this processor reports isCapture false.
   */
  @Override
  boolean isCapture()
  {
    return false;
  }

  @Override
  public IAVCUid createBranch(IAVCMediaListener listener) throws AVCInvalidStateException {
    return addBranch(new AVCGraphBranchParams(), listener);
  }

  /**
   * Sets the volume of the audio controls associated with our graph.
   * @param loudness New loudness value, in range [0, 100].
   * @param forceUpdate If true, the volume is moved one step at a time towards the target.
   * @return Volume value that was actually applied to the last branch: due to JMF GainControl
   *         specifications it can be different from requested.
   */
  @SuppressWarnings("unchecked")
  public int setVolume(int loudness, boolean forceUpdate)
  {
    int actualVolume = 0;
    try {
      // Every branch gets the same target. The returned value is that of the last branch, or 0
      // when there are no branches or the state is invalid.
      final Collection<Player> branchPlayers = graph.getBranchPlayers().values();
      for (Player branchPlayer : branchPlayers) {
        actualVolume = applyVolume(branchPlayer.getGainControl(), loudness, forceUpdate);
      }
    } catch (AVCInvalidStateException ignore) {
      AvcLog.logWarn("Media Wrapper", "Unable to set volume", ignore);
    }
    return actualVolume;
  }

  /**
   * Applies volume control to the gain control object.
   * @param gainControl A gain control; if null, nothing is done.
   * @param targetVolume Volume to apply.
   * @param lazy If true, the volume is changed one step at a time.
   * @return Volume set to. It could be different from requested because of JMF specifications.
   */
  private int applyVolume(GainControl gainControl, int targetVolume, boolean lazy)
  {
    if (gainControl == null)
      return 0;

    // The JavaSound renderer's gain is set through an adapter instead.
    if ((null == gainAdapter) && (true == gainControl.toString().startsWith("com.sun.media.renderer.audio.JavaSoundRenderer")))
    {
      // The JavaSound renderer is detected by the control's toString prefix. Once the adapter
      // exists, every later change, for every branch, goes through it.
      AvcLog.logDebug("Media Wrapper", "Workaround bug (gain level to > 80) for control " + gainControl.toString());
      gainAdapter = new GainControlAdapter(1.0f);
    }

    // Without lazy, the level is set in one step.
    if (!lazy)
      return setGainLevel(gainControl, targetVolume, true);

    int previous = gainToVolume(gainControl.getLevel());
    // Moves one volume unit per step toward the target; only the final step is logged.
    final float direction = (targetVolume - previous) >= 0 ? 1.0f : -1.0f;

    int errorCount = 0;
    while (previous != targetVolume)
    {
      previous += direction;
      final int currentVolume = setGainLevel(gainControl, previous, previous == targetVolume);

      // setGainLevel returns -1 on failure. Three failed steps end the loop early, leaving the
      // level wherever it got to.
      if (currentVolume < 0 && ++errorCount >= 3)
      {
        AvcLog.logError("Media Wrapper", "3 failed attempts to set volume to: " + targetVolume + " current: " + gainControl.getLevel());
        break;
      }

      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // Reports the level read back from the control, which may differ from the target.
    return gainToVolume(gainControl.getLevel());
  }

  /**
   * Sets the gain level to given value.
   * @param volume In range [0, MAX_VOLUME].
   * @return Set value, -1 for error.
   */
  private int setGainLevel(GainControl gainControl, int volume, boolean log)
  {
    int actualVolume = -1;
    try
    {
      final float previousDBLevel = gainControl.getDB();
      final float previousLevel = gainControl.getLevel();

      final float gain = volumeToGain(volume);

      // With the adapter, the gain is set on the adapter and its dB value copied to the real
      // control. The returned volume is read from the adapter, not from the control.
      if (null != gainAdapter)
      {
        gainAdapter.setLevel(gain);
        gainControl.setDB(gainAdapter.getDB());
        actualVolume = gainToVolume(gainAdapter.getLevel());
      }
      else
      {
        gainControl.setLevel(gain);
        actualVolume = gainToVolume(gainControl.getLevel());
      }
      if (log)
      {
        AvcLog.logDebug("Media Wrapper", new StringBuilder().
          append("Change volume [UID=").append(id).append("]: ").append(volume).
          append("->").append(actualVolume).
          append(" (level: ").append(previousLevel).append("->").append(gainControl.getLevel()).
          append("); ").
          append("(dB: ").append(previousDBLevel).append("->").append(gainControl.getDB()).
          append(")").
          toString());
      }
    } catch (IllegalArgumentException ignore) {
      // This call returns -1, but it creates the adapter, so later calls take the adapter path.
      AvcLog.logWarn("Media Wrapper", "Cannot set volume to: " + volume + "(" + ignore.getMessage() + "). Wrapper will be used.");

      // Will use the adapter
      if (null == gainAdapter)
        gainAdapter = new GainControlAdapter(1.0f);
    } catch (Throwable t) {
      AvcLog.logError("Media Wrapper", "Cannot set volume to: " + volume + "(" + t.getMessage() + ")");
    }

    return actualVolume;
  }

  /**
   * Out-of-range values are logged and clamped to [0, MAX_VOLUME].
   */
  private static int clampVolume(int volume)
  {
    if (volume > MAX_VOLUME) {
      AvcLog.logError("Media Wrapper", "Volume is too high: " + volume);
      volume = MAX_VOLUME;
    } else if (volume < 0) {
      AvcLog.logError("Media Wrapper", "Volume is too low: " + volume);
      volume = 0;
    }

    return volume;
  }

  /**
   * Linear mapping, e.g. volume 75 gives gain 0.75; 150 is clamped first and gives 1.0.
   */
  private static float volumeToGain(int volume) {
    volume = clampVolume(volume);
    return (volume - 0) / (float) (MAX_VOLUME);
  }

  private static int gainToVolume(float level) {
    // Truncates toward zero, e.g. level 0.759 gives 75; a level above 1.0 clamps to 100.
    int volume = (int) (0 + level * (MAX_VOLUME));
    volume = clampVolume(volume);
    return volume;
  }
}
