/*
 * Holds one set of audio and video conference parameters: a capture device, a capture format and
 * an encoding name for each of audio and video. The three constructors fill it from configuration
 * defaults, from explicit values, or from another IAVCParams. Only the explicit-value constructor
 * runs the setters, so only it checks encodings and matches the video format against the device.
 * The video format setter depends on the video device already being set, and toString reads the
 * names of both devices.
 */
package qnext.peernode.video.conference;

import javax.media.CaptureDeviceInfo;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.capture.CaptureDevices;
import qnext.peernode.video.exception.CaptureException;

class DefaultAVCParams implements IAVCParams {
    private CaptureDeviceInfo    audioCapture = null;
    private CaptureDeviceInfo    videoCapture = null;
    private AudioFormat    audioCaptureFormat = null;
    private VideoFormat    videoCaptureFormat = null;
    private String audioEncoding      = null;
    private String    videoEncoding = null;

    DefaultAVCParams(AvcConfiguration config) {
        audioCapture = config.getDefaultAudioCapture();
        audioEncoding = config.getDefaultAudioEncoding();
        audioCaptureFormat = config.getDefaultAudioCaptureFormat();

        videoCapture = config.getDefaultVideoCapture();
        videoEncoding = config.getDefaultVideoEncoding();
        videoCaptureFormat = config.getDefaultVideoCaptureFormat();
    }

    /**
     * Runs every value through its setter. setVideoCapture must come before setVideoCaptureFormat,
     * because the format is matched against whatever device is stored at that moment.
     */
    DefaultAVCParams(
        CaptureDeviceInfo audioCapture,
        CaptureDeviceInfo videoCapture,
        AudioFormat audioCaptureFormat,
        VideoFormat videoCaptureFormat,
        String audioEncoding,
        String videoEncoding)
    {
        setAudioCapture(audioCapture);
        setVideoCapture(videoCapture);
        setAudioCaptureFormat(audioCaptureFormat);
        setVideoCaptureFormat(videoCaptureFormat);
        setAudioEncoding(audioEncoding);
        setVideoEncoding(videoEncoding);
    }

    /**
     * Copies each field straight from the source's getters, so the values skip the encoding checks
     * and the format matching.
     */
    DefaultAVCParams(IAVCParams params) {
        audioCapture = params.getAudioCapture();
        videoCapture = params.getVideoCapture();
        audioCaptureFormat = params.getAudioCaptureFormat();
        videoCaptureFormat = params.getVideoCaptureFormat();
        audioEncoding = params.getAudioEncoding();
        videoEncoding = params.getVideoEncoding();
    }

    public CaptureDeviceInfo getAudioCapture() {
        return audioCapture;
    }

    public void setAudioCapture(CaptureDeviceInfo audioCapture) {
        this.audioCapture = audioCapture;
    }

    public CaptureDeviceInfo getVideoCapture() {
        return videoCapture;
    }

    public void setVideoCapture(CaptureDeviceInfo videoCapture) {
        this.videoCapture = videoCapture;
    }

    public AudioFormat getAudioCaptureFormat() {
        return audioCaptureFormat;
    }

    public void setAudioCaptureFormat(AudioFormat audioCaptureFormat) {
        this.audioCaptureFormat = audioCaptureFormat;
    }

    public VideoFormat getVideoCaptureFormat() {
        return videoCaptureFormat;
    }

    /**
     * Stores whatever CaptureDevices.findMatchingFormat returns for the current video device, cast
     * to VideoFormat, rather than the request itself. If that lookup throws CaptureException,
     * AvcConfiguration.DEFAULT_VIDEO_FORMAT is stored instead.
     */
    public void setVideoCaptureFormat(VideoFormat format) {
        try {
            videoCaptureFormat = (VideoFormat)CaptureDevices.findMatchingFormat(videoCapture, format);
        } catch (CaptureException e) {
            videoCaptureFormat = AvcConfiguration.DEFAULT_VIDEO_FORMAT;
        }
    }

    public String getAudioEncoding() {
        return audioEncoding;
    }

    /**
     * An encoding missing from listAudioEncodings() is replaced by the first entry of
     * SUPPORTED_AUDIO_ENCODINGS instead of being rejected, and no error reaches the caller.
     */
    public void setAudioEncoding(String encoding) {
        if (AvcConfiguration.listAudioEncodings().contains(encoding)) {
            audioEncoding = encoding;
        } else {
            audioEncoding = (String) AvcConfiguration.SUPPORTED_AUDIO_ENCODINGS.get(0);
        }
    }

    public String getVideoEncoding() {
        return videoEncoding;
    }

    /**
     * Follows the same rule as setAudioEncoding, checking against listVideoEncodings() and falling
     * back to the first entry of SUPPORTED_VIDEO_ENCODINGS.
     */
    public void setVideoEncoding(String encoding) {
        if (AvcConfiguration.listVideoEncodings().contains(encoding)) {
            videoEncoding = encoding;
        } else {
            videoEncoding = (String) AvcConfiguration.SUPPORTED_VIDEO_ENCODINGS.get(0);
        }
    }

    /**
     * Calls getName() on both capture devices, so both must be set before this is used. Formats
     * and encodings may be null and then print as "null".
     */
    public String toString() {
        return "AVCParams: audio capture=" + audioCapture.getName()
            + ", audio capture format=" + audioCaptureFormat
            + ", audio encoding=" + audioEncoding
            + "\n\tvideo capture= " + videoCapture.getName()
            + ", video capture format=" + videoCaptureFormat
            + ", video encoding=" + videoEncoding;
    }

}
