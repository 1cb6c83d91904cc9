package qnext.peernode.video.capture;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import qnext.peernode.video.exception.CaptureException;
import qnext.peernode.video.logging.AvcLog;

/**
 * This class provides a set of methods to access and probe capture devices connected to the system.
 */
public class CaptureDevices
{
  /**
   * Gets list of all video capture hardware capable of capturing <b>any kind</b> of video.
   * @return A list of {@link javax.media.CaptureDeviceInfo} objects encompassing information on
   * any existing video hardware.
   */
  public static Vector getVideoDevices() {
    // Null and -1 fields are unspecified in JMF, so this format matches every video format and the
    // list holds every video device.
    final Format color = new VideoFormat(null, null, -1, null, -1.0F);
    return CaptureDeviceManager.getDeviceList(color);
  }

  /**
   * Gets list of all audio capture hardware capable of capturing <b>any kind</b> of audio.
   * @return A list of {@link javax.media.CaptureDeviceInfo} objects encompassing information on
   * any existing audio hardware.
   */
  public static Vector getAudioDevices() {
    // Same as for video: every field is unspecified, so every audio device is listed.
    final Format capture = new AudioFormat(null, -1.0, -1, -1, -1, -1, -1, -1.0, null);
    return CaptureDeviceManager.getDeviceList(capture);
  }

  /**
   * Determines if there are any video capture devices.
   * @return True if there is at least one video capture device.
   */
  public static boolean hasVideoDevices() {
    final Vector devices = getVideoDevices();

    return devices != null && devices.size() > 0;
  }

  /**
   * Determines if there are any audio capture devices.
   * @return True if there is at least one audio capture device.
   */
  public static boolean hasAudioDevices() {
    final Vector devices = getAudioDevices();

    return devices != null && devices.size() > 0;
  }

  /**
   * Finds a video capture device with specified name.
   * @param name The name of the device, compared ignoring case. If name is null or no device
   * has it, then the first device in the list will be returned.
   * @return A <code>CaptureDeviceInfo</code> object.
   * @throws CaptureException If there are no video capture devices.
   */
  public static CaptureDeviceInfo findVideoDevice(String name) throws CaptureException {
    final Vector videoDevices = getVideoDevices();
    if (videoDevices == null || videoDevices.size() == 0)
      throw new CaptureException(CaptureException.DEVICE_NOT_FOUND);

    // Names are compared ignoring case. With no name or no match the first device is returned, so
    // a missing device falls back without an error.
    if (name != null)
      for (int i = 0; i < videoDevices.size(); i++) {
        final CaptureDeviceInfo cdi = (CaptureDeviceInfo)videoDevices.get(i);
        if (name.equalsIgnoreCase(cdi.getName()))
          return cdi;
      }

    return (CaptureDeviceInfo)videoDevices.get(0);
  }

  /**
   * Finds an audio capture device with specified name.
   * @param name The name of the device, compared ignoring case. If name is null or no device
   * has it, then the first device in the list will be returned.
   * @return A <code>CaptureDeviceInfo</code> object.
   * @throws CaptureException If there are no audio capture devices.
   */
  public static CaptureDeviceInfo findAudioDevice(String name) throws CaptureException {
    final Vector audioDevices = getAudioDevices();
    if (audioDevices == null || audioDevices.size() == 0)
      throw new CaptureException(CaptureException.DEVICE_NOT_FOUND);

    if (name != null)
      for (int i = 0; i < audioDevices.size(); i++) {
        final CaptureDeviceInfo cdi = (CaptureDeviceInfo)audioDevices.get(i);
        if (name.equalsIgnoreCase(cdi.getName()))
          return cdi;
      }

    return (CaptureDeviceInfo)audioDevices.get(0);
  }

  /**
   * Finds matching capture format. This method takes in any format and returns the intersection
   * with the first device format that matches it. If specified
   * format is not supported by the capture device, then an exception is thrown.
   * @param cdi The capture device to query for specified format.
   * @param format The format to be queried for.
   * @return Matching {@link Format} if one is found.
   * @throws CaptureException If specified <code>format</code> is not supported by the <code>cdi</code>.
   */
  public static Format findMatchingFormat(CaptureDeviceInfo cdi, Format format) throws CaptureException {
    Format result = null;

    // A null device is treated as no match and throws.
    if (cdi != null) {
      final Format[] formats = cdi.getFormats();

      // The first device format that matches wins, even if a later one fits better. The
      // intersection fills the fields left unspecified in the request from the device format.
      for (int i = 0; i < formats.length; i++)
        if (formats[i].matches(format)) {
          result = formats[i].intersects(format);
          break;
        }
    }

    if (null == result)
      throw new CaptureException(CaptureException.FORMAT_NOT_FOUND);

    return result;
  }

  /**
   * Finds matching capture format as {@link #findMatchingFormat(CaptureDeviceInfo, Format)} does.
   * If specified format is not supported by the capture device, then the fallback format is used.
   * @param cdi The capture device to query for specified format.
   * @param format The format to be queried for.
   * @param fallback The fallback format, may be null.
   * @return Matching {@link Format} if one is found, null otherwise.
   */
  public static Format findMatchingFormatWithFallback(CaptureDeviceInfo cdi, Format format, Format fallback) {
    Format result = null;

    // Never throws: when both formats fail, the result is null and a warning is logged.
    try {
      result = findMatchingFormat(cdi, format);
    }
    catch(CaptureException exc) {
      if (fallback != null) {
        try {
          result = findMatchingFormat(cdi, fallback);
        }
        catch(CaptureException ignore) {
        }
      }
    }

    if (result == null) {
      AvcLog.logWarn("Configuration", "No exact capture format match found");
    }

    return result;
  }

  /**
   * Finds an acceptable video format for specified capture device. This method picks the format
   * closest in size and prefers RGB video format over any other encodings.
   * @param cdi The capture device to query for supported format.
   * @param size Capture size desired.
   * @param frameRate Capture framerate desired.
   * @return A <code>VideoFormat</code> object to be used for capture purposes.
   * @throws CaptureException If the capture device does not support any compatible format.
   */
  public static VideoFormat findVideoFormat(CaptureDeviceInfo cdi, Dimension size, float frameRate) throws CaptureException {
    VideoFormat result = null;

    if (cdi != null) {
      final Format[] formats = cdi.getFormats();

      // Distance is the difference in pixel area. Example: for 320x240 (76800), 352x288 differs by
      // 24576 and 160x120 by 57600, so 352x288 wins.
      int minSizeDiff = Integer.MAX_VALUE;
      final int targetCombinedWidth = size.width * size.height;

      for (int i = 0; i < formats.length; i++) {
        // Every device format is cast to VideoFormat, so cdi must be a video device.
        final VideoFormat vf = (VideoFormat)formats[i];
        final int sizeDiff = Math.abs((vf.getSize().width * vf.getSize().height) - targetCombinedWidth);

        // Only a strictly smaller difference replaces the choice, so among equal sizes the first
        // listed format wins. A non-RGB format never replaces an RGB choice, and an RGB format
        // only replaces a choice that is farther away.
        if (sizeDiff < minSizeDiff) {
          // A closer non-RGB format only replaces a non-RGB result.
          if (vf.getEncoding().compareTo(VideoFormat.RGB) == 0) {
            result = vf;
            minSizeDiff = sizeDiff;
          }
          else if (result == null || result.getEncoding().compareTo(VideoFormat.RGB) != 0) {
            result = vf;
            minSizeDiff = sizeDiff;
          }
        }
      }
    }

    if (null == result)
      throw new CaptureException(CaptureException.FORMAT_NOT_FOUND);

    // Keeps every field of the chosen format and applies the requested frame rate, because the
    // other fields of the request are unspecified.
    return (VideoFormat)(new VideoFormat(null, null, -1, null, frameRate).intersects(result));
  }
}
