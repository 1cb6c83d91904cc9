package qnext.peernode.video.conference;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import qnext.external.services.common.xml.dom.util.XmlUtils;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.IAVCParams;
import qnext.peernode.video.capture.CaptureDevices;
import qnext.peernode.video.exception.CaptureException;
import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.PeerMenuAPI;

/**
 * Provides access to the video conference configuration settings
 *
 */
public class AvcConfiguration implements IAVCConfigurator
{
    /**
     * Passed to the JMF format constructors for fields left unspecified, so those fields match any
     * device value.
     */
    public static final int UNSET = -1;
    /**
     * Fallback coordinate for both axes when a stored local video position is missing or has no
     * separator.
     */
    public static final int DEFAULT_POSITION_OFFSET = 5;
    /**
     * Joins and splits a stored point as "x,y", for example Point(12, 40) is written as "12,40".
     */
    private static final String SEPARATOR = ",";

    /**
     * Default maximum limit of video conference participants
     */
    private static final int DEFAULT_MAX_VIDEO_PARTICIPANTS = 8;
    /**
     * Default maximum limit of audio conference participants
     */
    private static final int DEFAULT_MAX_AUDIO_PARTICIPANTS = 4;

    private static final String VIDEO_DEVICE_PROPERTY = "VideoDeviceName";
    private static final String AUDIO_DEVICE_PROPERTY = "AudioDeviceName";

    // XML node names - order corresponds to ELEMENT_NAMES
    private static final int INDEX_MIXER = 0;
    /**
     * Each index must equal the position of its name in ELEMENT_NAMES; reordering either side
     * silently swaps tags.
     */
    private static final int INDEX_AUTO_ANSWER = 1;
    private static final int INDEX_DO_NOT_DISTURB = 2;
    private static final int INDEX_ENCODE = 3;
    private static final int INDEX_VIDEO = 4;
    private static final int INDEX_AUDIO = 5;
    private static final int INDEX_RECORD = 6;
    private static final int INDEX_BROADCAST = 7;
    private static final int INDEX_CONFERENCE = 8;
    private static final int INDEX_LOCAL_VIDEO_POSITION = 9;
    private static final int INDEX_SHOW_LOCAL_VIDEO = 10;
    private static final int INDEX_LOCAL_THUMBNAIL = 11;
    private static final int INDEX_RING_CONTROLLER = 12;
    private static final int INDEX_ALWAYS_ON_TOP = 13;

    /**
     * These are the persisted XML tag names; renaming one stops older stored configurations from
     * loading that setting. "video", "audio" and "mixer" are reused at different nesting levels.
     */
    private static String[] ELEMENT_NAMES = {
        "mixer",
        "autoanswer",
        "dnd",
        "encode",
        "video",
        "audio",
        "record",
        "broadcast",
        "conference",
        "local_video_pos",
        "show_local_video",
        "local_thumbnail",
        "ring_controller",
        "always_on_top"
    };


    /**
     * QCIF 176x144 at 15 fps. The null encoding and unset data length let it match any encoding.
     */
    public static final VideoFormat DEFAULT_VIDEO_FORMAT = new VideoFormat(null, new Dimension(176, 144), UNSET, null, 15.0f);
    /**
     * 44.1 kHz linear audio with sample size and channel count unspecified.
     */
    public static final AudioFormat DEFAULT_AUDIO_FORMAT = new AudioFormat(AudioFormat.LINEAR, 44100, UNSET, UNSET);

    /**
     * The getters return this same Vector, so a change made through any result affects every
     * instance and the encoding checks.
     */
    static Vector SUPPORTED_VIDEO_ENCODINGS = new Vector(1);
    static Vector SUPPORTED_AUDIO_ENCODINGS = new Vector(2);

    static{
        SUPPORTED_VIDEO_ENCODINGS.add(VideoFormat.H263_RTP);
        SUPPORTED_AUDIO_ENCODINGS.add(AudioFormat.G723_RTP);
        SUPPORTED_AUDIO_ENCODINGS.add(AudioFormat.GSM_RTP);
    }

    /**
     * Writes and the invalidation of cachedXml happen together under this map's lock.
     */
    private final Map properties = new HashMap(11);
    private AudioFormat selectedAudioFormat = DEFAULT_AUDIO_FORMAT;
    private VideoFormat selectedVideoFormat = DEFAULT_VIDEO_FORMAT;

    /**
     * Takes the first supported entry, so each encoding list must hold at least one element once
     * the static block has run.
     */
    private String defaultAudioEncoding = (String) SUPPORTED_AUDIO_ENCODINGS.get(0);
    private String defaultVideoEncoding = (String) SUPPORTED_VIDEO_ENCODINGS.get(0);

    private int maxVideoParticipants = DEFAULT_MAX_VIDEO_PARTICIPANTS;
    private int maxAudioParticipants = DEFAULT_MAX_AUDIO_PARTICIPANTS;

    /**
     * A null value means the XML must be rebuilt; getData fills it on demand.
     */
    private String cachedXml = null;

    private final PeerMenuAPI api;

    public AvcConfiguration(PeerMenuAPI api)
    {
        // Fails at construction so writeConfiguration never runs without an api.
        if(null == api){
            throw new NullPointerException("Api is not initialized");
        }
        this.api = api;

        // Every known key is seeded here because getPropertyBool and getPropertyInt throw on a
        // missing value. Going through setProperty also applies the type checks.
        setProperty(PROP_AUTO_ANSWER, false);
        setProperty(PROP_RING_CONTROLLER, false);
        setProperty(PROP_DO_NOT_DISTURB, false);
        setProperty(PROP_BROADCAST_AUDIO, true);
        setProperty(PROP_BROADCAST_VIDEO, true);
        setProperty(PROP_SHOW_LOCAL_VIDEO, true);
        setProperty(PROP_SHOW_LOCAL_THUMBNAIL, true);
        setProperty(PROP_ALWAYS_ON_TOP, false);
        setProperty(PROP_ENCODING_QUALITY, QUALITY_NORMAL);
        // Device names and position may stay null; the validation for these keys accepts null.
        setProperty(AUDIO_DEVICE_PROPERTY, null);
        setProperty(VIDEO_DEVICE_PROPERTY, null);
        setProperty(PROP_LOCAL_VIDEO_POSITION, null);
    }

    public IAVCParams getDefaultParams() {
        return new DefaultAVCParams(this);
    }

    /**
     * Get the list of available video capture devices.
     * @return video capture devices collection
     */
    public Collection getVideoCapturesList() {
        return CaptureDevices.getVideoDevices();
    }

    /**
     * Get the list of available audio capture devices.
     * @return audio capture devices collection
     */
    public Collection getAudioCapturesList() {
        return CaptureDevices.getAudioDevices();
    }

    /**
     * Get the default (preferred) video capture device.
     * @return video capture device, or null if unavailable
     */
    public CaptureDeviceInfo getDefaultVideoCapture() {
        CaptureDeviceInfo device = null;
        try{
            device = CaptureDevices.findVideoDevice(getPropertyString(VIDEO_DEVICE_PROPERTY));
        }catch (CaptureException e){
            AvcLog.logDebug("Configuration", "Video capture unavailable");
        }
        return device;
    }

    /**
     * Set the default video capture device. If the device is not in the system
     * list of the available capture devices, it will be rejected.
     * @param device video capture device
     * @return true if device accepted, false otherwise
     */
    public boolean setDefaultVideoCapture(CaptureDeviceInfo device) {
        Collection allDevices = CaptureDevices.getVideoDevices();
        // Only the device name is stored, so the device is looked up again by name on each read.
        if(allDevices != null && allDevices.contains(device)) {
            setProperty(VIDEO_DEVICE_PROPERTY, device.getName());
            return true;
        }
        return false;
    }

    /**
     * Set the default video capture device by unique name. If the device is not
     * in the system list of the available capture devices, it will be rejected.
     * @param unique name of the video capture device
     * @return true if device accepted, false otherwise
     */
    public boolean setDefaultVideoCapture(String deviceName) {
        CaptureDeviceInfo device = null;
        try{
            // The name reported by the found device is stored, not the argument.
            device = CaptureDevices.findVideoDevice(deviceName);
        }catch (CaptureException e){
            AvcLog.logWarn("Configuration", "Video capture unavailable");
        }
        if(device != null) {
            setProperty(VIDEO_DEVICE_PROPERTY, device.getName());
            return true;
        }
        return false;
    }

    /**
     * Get the default audio capture device.
     * @return audio capture device, or null if unavailable
     */
    public CaptureDeviceInfo getDefaultAudioCapture() {
        CaptureDeviceInfo device = null;
        try{
            device = CaptureDevices.findAudioDevice(getPropertyString(AUDIO_DEVICE_PROPERTY));
        }catch (CaptureException e){
            AvcLog.logWarn("Configuration", "Audio capture unavailable");
        }
        return device;
    }

    /**
     * Set the default audio capture device. If the device is not in the system
     * list of the available capture devices, it will be rejected.
     * @param device audio capture device
     * @return true if device accepted, false otherwise
     */
    public boolean setDefaultAudioCapture(CaptureDeviceInfo device) {
        Collection allDevices = CaptureDevices.getAudioDevices();
        if(allDevices != null && allDevices.contains(device)) {
            setProperty(AUDIO_DEVICE_PROPERTY, device.getName());
            return true;
        }
        return false;
    }

    /**
     * Set the default audio capture device by unique name. If the device is not
     * in the system list of the available capture devices, it will be rejected.
     * @param unique name of the audio capture device
     * @return true if device accepted, false otherwise
     */
    public boolean setDefaultAudioCapture(String deviceName) {
        CaptureDeviceInfo device = null;
        try{
            device = CaptureDevices.findAudioDevice(deviceName);
        }catch (CaptureException e){
            AvcLog.logWarn("Configuration", "Audio capture unavailable");
        }
        if(device != null) {
            setProperty(AUDIO_DEVICE_PROPERTY, device.getName());
            return true;
        }
        return false;
    }

    /**
     * Get list of formats available on the default video capture device.
     * @return an array of available formats
     */
    public VideoFormat[] getVideoCaptureFormats() {
        CaptureDeviceInfo videoDevice = getDefaultVideoCapture();
        if(videoDevice != null) {
            return (VideoFormat[]) videoDevice.getFormats();
        }
        // No video device available, so no formats
        return new VideoFormat[0];
    }

    /**
     * Get list of formats available on the default audio capture device.
     * @return an array of available formats
     */
    public AudioFormat[] getAudioCaptureFormats() {
        CaptureDeviceInfo audioDevice = getDefaultAudioCapture();
        if(audioDevice != null) {
            return (AudioFormat[]) audioDevice.getFormats();
        }
        // No audio device available, so no formats
        return new AudioFormat[0];
    }

    /**
     * Get the preferred video capture format.
     */
    public VideoFormat getDefaultVideoCaptureFormat() {
        return selectedVideoFormat;
    }

    /**
     * Set the preferred video capture format. If that format is not supported
     * by the selected device, it will be rejected.
     * @param format selected format
     * @return true if the format is available, false otherwise
     */
    public boolean setDefaultVideoCaptureFormat(VideoFormat format) {
        VideoFormat[] availableFormats = getVideoCaptureFormats();
        for(int i=0; i<availableFormats.length; ++i) {
            // The first device format that matches wins. The stored value is that format with its
            // unspecified fields taken from the request. With no device the list is empty, so this
            // returns false and keeps the previous selection.
            if(availableFormats[i].matches(format)) {
                selectedVideoFormat = (VideoFormat) availableFormats[i].intersects(format);
                return true;
            }
        }

        return false;
    }

    /**
     * Get the preferred audio capture format.
     * @return audio capture format
     */
    public AudioFormat getDefaultAudioCaptureFormat() {
        return selectedAudioFormat;
    }


    /**
     * Set the preferred audio capture format. If that format is not supported
     * by the selected device, it will be rejected.
     * @param format selected format
     * @return true if the format is available, false otherwise
     */
    public boolean setDefaultAudioCaptureFormat(AudioFormat format) {
        AudioFormat[] availableFormats = getAudioCaptureFormats();
        for(int i=0; i<availableFormats.length; ++i) {
            if(availableFormats[i].matches(format)) {
                selectedAudioFormat = (AudioFormat) availableFormats[i].intersects(format);
                return true;
            }
        }

        return false;
    }

    /**
     * Get the list of available video encodings which can be used for video conference.
     * @return video encodings collection
     */
    public Collection getSupportedVideoEncodings() {
        return SUPPORTED_VIDEO_ENCODINGS;
    }

    /**
     * Get the list of available audio encodings which can be used for audio conference.
     * @return audio encodings collection
     */
    public Collection getSupportedAudioEncodings() {
        return SUPPORTED_AUDIO_ENCODINGS;
    }

    /**
     * Get the default feed encoding for this stream
     * @return encoding type
     */
    public String getDefaultVideoEncoding() {
        return defaultVideoEncoding;
    }

    /**
     * Set the default feed encoding for this stream, if supported
     * @param encoding encoding type
     * @return true if supported, false otherwise
     */
    public boolean setDefaultVideoEncoding(String encoding) {
       // Compared with String.equals, so the match is case sensitive; null is rejected because the
       // list holds no null.
       if(getSupportedVideoEncodings().contains(encoding)) {
           defaultVideoEncoding = encoding;
           return true;
       } else {
           return false;
       }
    }

    /**
     * Get the default feed encoding for this stream
     * @return encoding type
     */
    public String getDefaultAudioEncoding() {
        return defaultAudioEncoding;
    }

    /**
     * Set the default feed encoding for this stream, if supported
     * @param encoding type
     * @return true if supported, false otherwise
     */
    public boolean setDefaultAudioEncoding(String encoding) {
        if(getSupportedAudioEncodings().contains(encoding)) {
            defaultAudioEncoding = encoding;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Update configuration property
     * @param property name
     * @param property value
     */
    public void setProperty(String property, Object value){
        // Only the listed keys are accepted. An unknown key is logged and dropped instead of
        // throwing. A bad value throws before anything is stored, so the old value stays.
        boolean change = true;
        if(property.equals(PROP_AUTO_ANSWER)
            || property.equals(PROP_RING_CONTROLLER)
            || property.equals(PROP_SHOW_LOCAL_VIDEO)
            || property.equals(PROP_SHOW_LOCAL_THUMBNAIL)
            || property.equals(PROP_BROADCAST_VIDEO)
            || property.equals(PROP_BROADCAST_AUDIO)
            || property.equals(PROP_ALWAYS_ON_TOP)
            || property.equals(PROP_DO_NOT_DISTURB)){

                validateProperty(value, Boolean.class, false);

        }else if(property.equals(PROP_ENCODING_QUALITY)){
            validateProperty(value, Integer.class, false);
            // validateProperty has already rejected null and non-Integer values, so this unboxing
            // cannot fail.
            final int encode = ((Integer)value).intValue();
            // Only 0, 1 and 2 are accepted.
            if(encode == QUALITY_LOW
                    || encode == QUALITY_NORMAL
                    || encode == QUALITY_HIGH){
                // do nothing
            }else{
                throw new IllegalArgumentException("Wrong encoding quality");
            }
        }else if(property.equals(VIDEO_DEVICE_PROPERTY)
                || property.equals(AUDIO_DEVICE_PROPERTY)){
            validateProperty(value, String.class, true);
        }else if(property.equals(PROP_LOCAL_VIDEO_POSITION)){
            validateProperty(value, Point.class, true);
        }else{
            change = false;
            AvcLog.logWarn("Configuration", "Unknown config property: " + property + '(' + value + ')');
        }
        if(change){
            synchronized (properties) {
                properties.put(property, value);
                cachedXml = null;   // 1) delay serialization 2) reserialization occurs-on-demand
            }
        }
    }

    /**
     * Get configuration property value
     * @param property name
     * @return property value
     */
    public Object getProperty(String property){
        // Returns null for a key that was never set or is unknown.
        return properties.get(property);
    }

    /**
     * Get configuration property as boolean
     * @param property name
     * @return property value
     */
    public boolean getPropertyBool(String property){
        // Throws NullPointerException if the value is absent and IllegalArgumentException if it is
        // not a Boolean.
        return ((Boolean) validateProperty(getProperty(property), Boolean.class, false)).booleanValue();
    }

    /**
     * Get configuration property as integer
     * @param property name
     * @return property value
     */
    public int getPropertyInt(String property){
        return ((Integer) validateProperty(getProperty(property), Integer.class, false)).intValue();
    }

    /**
     * Get configuration property as string
     * @param property name
     * @return property value
     */
    public String getPropertyString(String property){
        return (String) validateProperty(getProperty(property), String.class, true);
    }

    /**
     * Get configuration property as point
     * @param property name
     * @return property value
     */
    public Point getPropertyPoint(String property){
        return (Point) validateProperty(getProperty(property), Point.class, true);
    }

    /**
     * Checks the type only and returns the same object. Subclasses of expected pass. A
     * ClassCastException is turned into IllegalArgumentException.
     */
    private static Object validateProperty(Object value, Class expected, boolean accept_null){
        if(value == null){
            if(accept_null){
                return null;
            }else{
                throw new NullPointerException("Cannot validate NULL property");
            }
        }
        Object retval = null;
        try{
            retval = expected.cast(value);  // throws if the type is wrong
        }catch (ClassCastException e){
            throw new IllegalArgumentException("Property is not " + expected.getName());
        }
        return retval;
    }

    /**
     * Get the maximum number of participants allowed in a conference of the given type.
     * @param conferenceMode type of conference
     * @return maximum number of participants, or 0 for an unknown type
     */
    public int getMaxParticipants(int conferenceMode) {
        // Code 1 selects the audio limit and 2 the video limit; any other code yields 0.
        switch(conferenceMode){
            case IAVCConferenceInfo.MODE_VIDEO:
                return maxVideoParticipants;
            case IAVCConferenceInfo.MODE_AUDIO:
                return maxAudioParticipants;
            default:
                return 0;
        }
    }

    /**
     * Set the maximum number of participants allowed in a conference. The value
     * is capped at the absolute maximum limit for the conference type, and the
     * value which will be used is returned. Values less than 2 are rejected.
     * @param conferenceMode type of conference
     * @param maxParticipants maximum number of participants
     * @return maximum number of participants which will be used, or 0 for an unknown type
     */
    public int setMaxParticipants(int conferenceMode, int maxParticipants) {
        // Checked before the type switch, so a value below 2 throws even for an unknown type.
        // Example: (2, 12) stores and returns 8; (1, 3) returns 3; (1, 10) returns 4.
        if(maxParticipants < 2) {
            throw new IllegalArgumentException("Max participants should be at least 2");
        }

        switch(conferenceMode){
            case IAVCConferenceInfo.MODE_VIDEO:
                maxVideoParticipants = Math.min(maxParticipants, DEFAULT_MAX_VIDEO_PARTICIPANTS);
                return maxVideoParticipants;
            case IAVCConferenceInfo.MODE_AUDIO:
                maxAudioParticipants = Math.min(maxParticipants, DEFAULT_MAX_AUDIO_PARTICIPANTS);
                return maxAudioParticipants;
            default:
                return 0;
        }
    }

    /**
     * Write configuration to persistent storage. Failures are logged.
     */
    public void writeConfiguration()throws IllegalStateException {
        // Throwable is caught, so no exception, including the declared IllegalStateException, ever
        // leaves this method.
        try{
            api.writeConfiguration();
        }catch(Throwable e){
            AvcLog.logError("Configuration", "Failed to write configuration", e);
        }
    }

    public static Collection listVideoEncodings(){
        return SUPPORTED_VIDEO_ENCODINGS;
    }

    public static Collection listAudioEncodings(){
        return SUPPORTED_AUDIO_ENCODINGS;
    }

    /**
     * The build runs under the lock so the result reflects one consistent set of properties. If
     * serialization fails, "" is cached and returned until the next setProperty clears it.
     */
    public String getData(){
        synchronized (properties) {
            if(cachedXml == null){
                cachedXml = serializeConfiguration();
            }
            return cachedXml;
        }
    }

    /**
     * The root element is "conference", the same name parseConfigElement requires.
     */
    private String serializeConfiguration(){
        try{
            final Element root = XmlUtils.createRootElement(ELEMENT_NAMES[INDEX_CONFERENCE]);
            writeSettings(root);
            return XmlUtils.serialize(root.getOwnerDocument(), false);
        }catch (Throwable e){
            AvcLog.logWarn("Configuration", "Cannot serialize config parameters: "
                    + " (" + e.getClass() + ": " + e.getMessage() + ")");
            return "";
        }
    }

    /**
     * Must mirror parseConfigElement. Layout: flat boolean, number and position elements;
     * broadcast/video and broadcast/audio; video/mixer holds the video device; audio/record/mixer
     * holds the audio device. Container elements are created even when their value is null.
     */
    private void writeSettings(final Element parent) {

        writeElementValue(parent, ELEMENT_NAMES[INDEX_AUTO_ANSWER], getProperty(PROP_AUTO_ANSWER));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_DO_NOT_DISTURB], getProperty(PROP_DO_NOT_DISTURB));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_ENCODE], getProperty(PROP_ENCODING_QUALITY));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_LOCAL_VIDEO_POSITION], getProperty(PROP_LOCAL_VIDEO_POSITION));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_SHOW_LOCAL_VIDEO], getProperty(PROP_SHOW_LOCAL_VIDEO));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_LOCAL_THUMBNAIL], getProperty(PROP_SHOW_LOCAL_THUMBNAIL));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_RING_CONTROLLER], getProperty(PROP_RING_CONTROLLER));
        writeElementValue(parent, ELEMENT_NAMES[INDEX_ALWAYS_ON_TOP], getProperty(PROP_ALWAYS_ON_TOP));

        final Element broadcast = XmlUtils.createChild(parent, ELEMENT_NAMES[INDEX_BROADCAST]);
        writeElementValue(broadcast, ELEMENT_NAMES[INDEX_VIDEO], getProperty(PROP_BROADCAST_VIDEO));
        writeElementValue(broadcast, ELEMENT_NAMES[INDEX_AUDIO], getProperty(PROP_BROADCAST_AUDIO));

        writeElementValue(// video
                XmlUtils.createChild(parent, ELEMENT_NAMES[INDEX_VIDEO]),
                ELEMENT_NAMES[INDEX_MIXER],
                getProperty(VIDEO_DEVICE_PROPERTY));

        writeElementValue(// audio -> record
                XmlUtils.createChild(XmlUtils.createChild(parent, ELEMENT_NAMES[INDEX_AUDIO]), ELEMENT_NAMES[INDEX_RECORD]),
                ELEMENT_NAMES[INDEX_MIXER],
                getProperty(AUDIO_DEVICE_PROPERTY));
    }

    /**
     * Null values produce no element, so an unset device or position is absent and not written as
     * empty. A Point goes back through here as an "x,y" string.
     */
    private static void writeElementValue(final Element parent, final String name, final Object value){
        if(null != value){
            if(value instanceof Point){
                final Point p = (Point)value;
                writeElementValue(parent, name, p.x + SEPARATOR + p.y);
            }else{
                XmlUtils.addTextElement(parent, name, value.toString());
            }
        }
    }

    /**
     * Null or empty input is ignored. On a parse error, properties set before the failing element
     * keep their new values. Elements absent from the XML leave the current values unchanged.
     */
    public void setData(String xml){
        if(null != xml && xml.length() > 0){
            final Document config = XmlUtils.parse(xml);
            if(null != config){
                try{
                    parseConfigElement(config.getDocumentElement());
                }catch (Throwable e) {
                    AvcLog.logWarn("Configuration", "Cannot parse: " + xml + " (" + e.getClass() + ": " + e.getMessage() + ")");
                }
            }
        }
    }

    private void parseConfigElement(final Element parent){
        // The root name is matched case-insensitively. Any other root throws, and setData catches
        // and logs it.
        if(parent.getNodeType() == Node.ELEMENT_NODE && parent.getNodeName().equalsIgnoreCase(ELEMENT_NAMES[INDEX_CONFERENCE])){
            final NodeList children = parent.getChildNodes();
            // Children are applied in document order, so a repeated element ends with the last
            // value.
            for(int k = 0; k < children.getLength(); k++){
                final Node child = children.item(k);
                if((child.getNodeType() == Node.ELEMENT_NODE)){
                    final String name = child.getNodeName();
                    if(ELEMENT_NAMES[INDEX_AUTO_ANSWER].equalsIgnoreCase(name)){
                        // The fallbacks passed in this loop equal the constructor's initial
                        // values.
                        setProperty(PROP_AUTO_ANSWER, XmlUtils.getBoolean(child, false));
                    }else if(ELEMENT_NAMES[INDEX_DO_NOT_DISTURB].equalsIgnoreCase(name)){
                        setProperty(PROP_DO_NOT_DISTURB, XmlUtils.getBoolean(child, false));
                    }else if(ELEMENT_NAMES[INDEX_ENCODE].equalsIgnoreCase(name)){
                        setProperty(PROP_ENCODING_QUALITY, XmlUtils.getInt(child, QUALITY_NORMAL));
                    }else if(ELEMENT_NAMES[INDEX_LOCAL_VIDEO_POSITION].equalsIgnoreCase(name)){
                        Point p;
                        final String repr = XmlUtils.getText(child, null);
                        // Text without a comma yields (5, 5).
                        if(repr != null && repr.indexOf(SEPARATOR) >=0){
                            final String pcomp[] = repr.split(SEPARATOR);
                            p = new Point(XmlUtils.parseInt(pcomp[0], DEFAULT_POSITION_OFFSET),
                                    XmlUtils.parseInt(pcomp[1], DEFAULT_POSITION_OFFSET));
                        }else{
                            p = new Point(DEFAULT_POSITION_OFFSET, DEFAULT_POSITION_OFFSET);
                        }
                        setProperty(PROP_LOCAL_VIDEO_POSITION, p);
                    }else if(ELEMENT_NAMES[INDEX_SHOW_LOCAL_VIDEO].equalsIgnoreCase(name)){
                        setProperty(PROP_SHOW_LOCAL_VIDEO, XmlUtils.getBoolean(child, true));
                    }else if(ELEMENT_NAMES[INDEX_LOCAL_THUMBNAIL].equalsIgnoreCase(name)){
                        setProperty(PROP_SHOW_LOCAL_THUMBNAIL, XmlUtils.getBoolean(child, true));
                    }else if(ELEMENT_NAMES[INDEX_RING_CONTROLLER].equalsIgnoreCase(name)){
                        setProperty(PROP_RING_CONTROLLER, XmlUtils.getBoolean(child, false));
                    }else if(ELEMENT_NAMES[INDEX_ALWAYS_ON_TOP].equalsIgnoreCase(name)){
                        setProperty(PROP_ALWAYS_ON_TOP, XmlUtils.getBoolean(child, false));
                    }else if(ELEMENT_NAMES[INDEX_BROADCAST].equalsIgnoreCase(name)){
                        setProperty(PROP_BROADCAST_VIDEO, XmlUtils.getBoolean(XmlUtils.findChild(child, ELEMENT_NAMES[INDEX_VIDEO]), true));
                        setProperty(PROP_BROADCAST_AUDIO, XmlUtils.getBoolean(XmlUtils.findChild(child, ELEMENT_NAMES[INDEX_AUDIO]), true));
                    }else if(ELEMENT_NAMES[INDEX_VIDEO].equalsIgnoreCase(name)){
                        final Node videoNode = XmlUtils.findChild(child, ELEMENT_NAMES[INDEX_MIXER]);
                        setProperty(VIDEO_DEVICE_PROPERTY, XmlUtils.getText(videoNode, null));
                    }else if(ELEMENT_NAMES[INDEX_AUDIO].equalsIgnoreCase(name)){
                        final Node audioRecordNode = XmlUtils.findChild(child, ELEMENT_NAMES[INDEX_RECORD]);
                        // Without a record child the stored audio device is left as is. A video
                        // element always sets the video device, even to null.
                        if(null != audioRecordNode){
                            final Node audioMixerNode = XmlUtils.findChild(audioRecordNode, ELEMENT_NAMES[INDEX_MIXER]);
                            setProperty(AUDIO_DEVICE_PROPERTY, XmlUtils.getText(audioMixerNode, null));
                        }
                    }else{
                        // Unknown elements are skipped so the remaining ones still apply.
                        AvcLog.logDebug("Configuration", "Unknown xml node: " + name);
                    }
                }
            }
        }else{
            throw new IllegalArgumentException("Not valid XML conference configuration");
        }
    }
}
