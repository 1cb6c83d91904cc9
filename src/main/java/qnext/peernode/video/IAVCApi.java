package qnext.peernode.video;

import qnext.peernode.video.exception.AVCInvalidStateException;

/**
 * A facade interface for operating and monitoring the conference. API manages conference creation and creation/destruction of media sources;. 
 */
public interface IAVCApi {
	/**
	 * Interface fields are implicitly public, static and final, so every implementing class also
	 * exposes this name as UID_API.
	 */
	final static String UID_API = "Video Conference";
	
	/**
	 * Adds the listener for primary conference events.
	 * <p>
	 * For the details please refer to {@code AVCEventConference}
	 * @param listener An {@code IAVCConferenceListener} 
	 * @see qnext.peernode.video.AVCEventConference#ACTION_MUTE_CHANGED
	 * @see qnext.peernode.video.AVCEventConference#ACTION_PAUSE_CHANGED
	 * @see qnext.peernode.video.AVCEventConference#ACTION_STATE_CHANGED
	 */	
	public void addConferenceListener(IAVCConferenceListener listener);
	
	/**
	 *  Removes the listener for primary conference events.
	 * @param listener An {@code IAVCConferenceListener}
	 */
	public void removeConferenceListener(IAVCConferenceListener listener);
	
	/**
	 * Adds the listener for primary media events.
	 * <p>
	 * For the details please refer to {@link qnext.peernode.video.AVCEventMedia}
	 * @param listener An {@code IAVCMediaListener} 
	 * @see qnext.peernode.video.AVCEventMedia#ACTION_MEDIA_AVAILABLE
	 * @see qnext.peernode.video.AVCEventMedia#ACTION_MEDIA_BRANCH_CLOSED
	 */	
	public void addMediaListener(IAVCMediaListener listener);
	
	/**
	 *  Removes the listener for primary media events.
	 * @param listener An {@code IAVCMediaListener}
	 */
	public void removeMediaListener(IAVCMediaListener listener);
	
	/**
	 * Gets the configurator object to change a client configuration (devices, encodings etc.) 
	 * @return An {@code IAVCConfigurator} instance. This instance can be used by multiple
	 * threads simultaneously.
	 */	
	public IAVCConfigurator getConfigurator();
	
	/**
	 * Gets the object to access auxiliary methods
	 * @return An {@code IAVCUtility} instance. This object can be used
	 * by multiple threads simultaneously.
	 */
	public IAVCUtility getUtility();
	
	/**
	 * Gets the manipulator object for the current conference
	 * To use this object, check if it is in the proper status first.
	 * @return An {@code IAVCConferenceManipulator} instance. 
	 * This object can be used by multiple threads simultaneously.
	 */
	public IAVCConferenceManipulator getConferenceManipulator();

	/**
	 * Creates new conference and starts the session  
	 * @param mode The mode of the conference to create. Must be one from {@code IAVCConferenceInfo.MODE_*}
	 * @throws AVCInvalidStateException 
	 */
	public void createConference(int mode) throws AVCInvalidStateException;
	
	/**
	 * Creates new conference and starts the session with custom parameters 
	 * @param mode The mode of the conference to create. Must be one from {@code IAVCConferenceInfo.MODE_*}
	 * @param params An {@code IAVCParams} containing required media streams parameters. You can get
	 * default one by call {@code IAVCConfigurator.getDefaultParams()} and change it to your needs 
	 * @throws AVCInvalidStateException 
	 */
	public void createConference(int mode,IAVCParams params) throws AVCInvalidStateException;
	
	/**
	 * Gets the manipulation object for one of the conference medias
	 * @param mediaUID The UID of the media
	 * @return An {@code IAVCMediaManipulator} instance. If conference doen't exist 
	 * or doesn't have providec media, null will be returned.
	 */
	public IAVCMediaManipulator getMediaManipulator(int mediaUID);
	
	/**
	 * Acquires full access to the devices provided (and locked by API) but does not 
	 * start any of them (like starting the processor). A useful method to provide 
	 * the capture media you want to use to the state indicating its availability
	 * to create any number of graph branches (you cant do this with branch only)   
	 * @param mediaType Can be one or both of the {@code IAVCConferenceInfo.MODE_*}
	 * @return {@code true} if operation succeeded at least for one mode; otherwise {@code false}
	 * @see qnext.peernode.video.IAVCUtility#createVideoCaptureDataSource(String, javax.media.format.VideoFormat)
	 * @see qnext.peernode.video.IAVCUtility#createAudioCaptureDataSource(String, javax.media.format.AudioFormat)
	 */
	public  boolean startMedia(int mediaType);
	
	/**
	 * Similar to {@link qnext.peernode.video.IAVCApi#startMedia(int)}, but allows to
	 * provide non-default device/format/encoding parameters. 
	 * @param mediaType Can be one or both of the {@code IAVCConferenceInfo.MODE_*}
	 * @param params An {@code IAVCParams} containing required parameters. You can get
	 * default one by call {@code IAVCConfigurator.getDefaultParams()} and change it to your needs
	 * @return {@code true} if operation succeeded at least for one mode; otherwise {@code false}
	 * @see qnext.peernode.video.IAVCUtility#createVideoCaptureDataSource(String, javax.media.format.VideoFormat)
	 * @see qnext.peernode.video.IAVCUtility#createAudioCaptureDataSource(String, javax.media.format.AudioFormat)
	 * @see qnext.peernode.video.IAVCConfigurator#getAudioCaptureFormats()
	 * @see qnext.peernode.video.IAVCConfigurator#getVideoCaptureFormats()
	 */
	public boolean startMedia(int mediaType,IAVCParams params);
	
	/**
	 * Gets the {@code IAVCParams} object filled with default and last used parameters
	 * @return A {@code IAVCParams} containing media params from the current conference
	 * or defaults, if they wasn't started
	 * @see qnext.peernode.video.IAVCConfigurator#getDefaultParams()
	 */
	public IAVCParams getCurrentParams();
	
	/**
	 * Gets the {@code ThreadGroup} that can be used to organize your application threads in it.
	 * All the api threads belong to this group.
	 * @return A {@code ThreadGroup} instance
	 * @see java.lang.Thread
	 */
	public ThreadGroup getThreadGroup();
	
	/**
	 * Enables or disables default API UI. By default (i.e. before this method is called)
	 * all default AVC GUI is enabled
	 * @param enable {@code true} to enabled GUI, {@code false} to disable it
	 * @throws AVCInvalidStateException if some of the GUI was created
	 * before calling of the method and {@code enable==false}. Code from
	 * {@code AVCInvalidStateException.STATE_*}
	 */
	public void enableDefaultGUI(boolean enable) throws AVCInvalidStateException;
	
	/**
	 * Shows UI of the plugins corresponding to passed devices types
	 * @param deviceTypes Mask of devices types
	 */
	public void showPluginViewers(int deviceTypes);
	
}
