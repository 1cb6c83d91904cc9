package qnext.peernode.video;

import javax.media.CaptureDeviceInfo;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

/**
 * Structure describing devices and their formats and encodings. It can be passed to
 * {@code IAVCApi#createConference(int, IAVCParams)} or {@code IAVCApi#startMedia(int, IAVCParams)}.
 * @see javax.media.CaptureDeviceInfo
 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html</a>
 */
public interface IAVCParams {
	
	/**
	 * @return the audioCapture
	 */
	public CaptureDeviceInfo getAudioCapture();

	/**
	 * @param audioCapture the audioCapture to set
	 */
	public void setAudioCapture(CaptureDeviceInfo audioCapture);

	/**
	 * @return the videoCapture
	 */
	public CaptureDeviceInfo getVideoCapture();

	/**
	 * @param videoCapture the videoCapture to set
	 */
	public void setVideoCapture(CaptureDeviceInfo videoCapture);

	/**
	 * @return the audioCaptureFormat
	 */
	public AudioFormat getAudioCaptureFormat();

	/**
	 * @param audioCaptureFormat the audioCaptureFormat to set
	 */
	public void setAudioCaptureFormat(AudioFormat audioCaptureFormat);

	/**
	 * @return the vidoeCaptureFormat
	 */
	public VideoFormat getVideoCaptureFormat();

	/**
	 * @param vidoeCaptureFormat the vidoeCaptureFormat to set
	 */
	public void setVideoCaptureFormat(VideoFormat vidoeCaptureFormat);

	/**
	 * @return the audioEncoding
	 */
	public String getAudioEncoding();

	/**
	 * @param audioEncoding the audioEncoding to set
	 */
	public void setAudioEncoding(String audioEncoding);

	/**
	 * @return the videoEncoding
	 */
	public String getVideoEncoding();

	/**
	 * @param videoEncoding the videoEncoding to set
	 */
	public void setVideoEncoding(String videoEncoding);
}
