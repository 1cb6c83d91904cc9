package qnext.peernode.video.settings;

/**
 * Read access to the dynamic configuration values.
 */
public interface AVCConfig
{
  /**
   * Returns the int value of a configuration key.
   */
  int getInt(String key);
}
