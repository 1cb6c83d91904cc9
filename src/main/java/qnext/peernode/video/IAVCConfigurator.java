package qnext.peernode.video;

import java.awt.Point;
import java.util.Collection;

import javax.media.CaptureDeviceInfo;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

/**
 * Provides tools to configure the library. 
 */
public interface IAVCConfigurator extends ConfigurationData {

	/* Known string properties names*/
	/** The property to define whether to automatically accept incoming calls. Type is {@code #Boolean} */
	public final static String PROP_AUTO_ANSWER="AutoAnswer";
	/** The property to define user status as "Do not disturb". Type is {@code #Boolean} */
	public final static String PROP_DO_NOT_DISTURB="DoNotDisturb";
	/** The property to define whether to ring if all call participants are inactive. Type is {@code #Boolean} */
	public final static String PROP_RING_CONTROLLER="RingController";
	/** The property to define whether the local video is shown. Type is {@code #Boolean} */
	public final static String PROP_SHOW_LOCAL_VIDEO="ShowLocalVideo";
	/** The property to define whether the local video thumbnail is shown. Type is {@code #Boolean} */	
	public final static String PROP_SHOW_LOCAL_THUMBNAIL="ShowLocalThumbnail";
	/** The property to define if a called needs to broadcast his video to others. Type is {@code #Boolean} */	
	public final static String PROP_BROADCAST_VIDEO="BroadcastVideo";
	/** The property to define if a called needs to broadcast his audio to others. Type is {@code #Boolean} */	
	public final static String PROP_BROADCAST_AUDIO="BroadcastAudio";
	/** The property to define the encoding quality. Type is {@code #Int}. */
	public final static String PROP_ENCODING_QUALITY="EncodingQuality";
	/**
	 * Like the PROP_* names above, this key is read and written through setProperty and
	 * getProperty.
	 */
	public final static String PROP_LOCAL_VIDEO_POSITION="LocalVideoPosition";
	public final static String PROP_ALWAYS_ON_TOP="AlwaysOnTop";
	
	/* Int properties values */
	/** A predefined constant value that corresponds to a low encoding quality */
	public final static int QUALITY_LOW=0;
	/** A predefined constant value that corresponds to an average encoding quality */
	public final static int QUALITY_NORMAL=1;
	/** A predefined constant value that corresponds to a high encoding quality */
	public final static int QUALITY_HIGH=2;
	
		
	/**
	 * Gets the configuration object filled with default parameters
	 * @return A {@code IAVCParams} containing default media params
	 * @see qnext.peernode.video.IAVCApi#getCurrentParams()
	 */
	public IAVCParams getDefaultParams();
	
	/**
	 * Raw Collection, while the capture formats further down come back as typed arrays.
	 */
	public Collection getVideoCapturesList();
	
	public Collection getAudioCapturesList();
	
	public CaptureDeviceInfo getDefaultVideoCapture();
	/**
	 * Two overloads select the default video device, either by its CaptureDeviceInfo or by its
	 * name alone.
	 */
	public boolean setDefaultVideoCapture(CaptureDeviceInfo deviceInfo); 
	public boolean setDefaultVideoCapture(String deviceName); 
	
	public CaptureDeviceInfo getDefaultAudioCapture();
	/**
	 * Two overloads select the default audio device, either by its CaptureDeviceInfo or by its
	 * name alone.
	 */
	public boolean setDefaultAudioCapture(CaptureDeviceInfo deviceInfo); 
	public boolean setDefaultAudioCapture(String deviceName); 
	
	public VideoFormat[] getVideoCaptureFormats();
	public AudioFormat[] getAudioCaptureFormats();	
	
	public VideoFormat getDefaultVideoCaptureFormat();
	public boolean setDefaultVideoCaptureFormat(VideoFormat format);
	
	public AudioFormat getDefaultAudioCaptureFormat();
	public boolean setDefaultAudioCaptureFormat(AudioFormat format);
	
	/**
	 * Note: the result is valid only after {@code addConferenceListener} was invoked 
	 */
	public Collection getSupportedVideoEncodings();
	
	/**
	 * The note on getSupportedVideoEncodings limits when that result is valid: only after
	 * addConferenceListener has been invoked.
	 */
	public Collection getSupportedAudioEncodings();
	
	public String getDefaultVideoEncoding();
	public boolean setDefaultVideoEncoding(String encoding);
	
	public String getDefaultAudioEncoding();
	public boolean setDefaultAudioEncoding(String encoding);
	
	public int getMaxParticipants(int conferenceMode);
	/**
	 * @param conferenceMode
	 * @param maxParticipants
	 */
	public int setMaxParticipants(int conferenceMode,int maxParticipants);	
		
	/**
	 * Sets the reference to user-defined data that can be the usual Java types or even
	 * {@code java.util.Properties} object. Thus, you can store the data to persistent
	 * storage (e.g. file) using {@code writeConfiguration()}. 
	 * Some well-known properties are defined as {@code PROP_*} 
	 * @param name Can't be {@code null}
	 * @param value Can be {@code null}
	 */
	public void setProperty(String name,Object value);
	
	/**
	 * Gets the reference to user-defined data previously set by calling {@code setProperty()}.
	 * Can return {@code null}
	 * @param name String representing property name
	 * @return An {@code Object} associated with this property. Can be {@code null}
	 */
	public Object getProperty(String name);
	
	/**
	 * Typed readers for values stored with setProperty. Use getPropertyBool for the PROP_* keys
	 * documented as Boolean, and getPropertyInt for PROP_ENCODING_QUALITY, whose values are the
	 * QUALITY_* constants 0 to 2.
	 */
	public int getPropertyInt(String name);
	public String getPropertyString(String name);
	public boolean getPropertyBool(String name);
	public Point getPropertyPoint(String name);
	
	/**
	 * Writes the current library configuration (previously changed by 
	 * {@code setProperty} calls) to the configuration storage
	 * 
	 */
	public void writeConfiguration();
	
}
