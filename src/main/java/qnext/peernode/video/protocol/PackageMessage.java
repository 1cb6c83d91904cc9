/*
 * Carries a call or stream signal between peers as a package child of the avc root: a call id, a
 * response code, an owner flag, a media stream id and type, and optional text data. MessageCodec
 * tries this parser first and passes the result to ConferenceEventHandler. The stream type
 * constants are the slot keys that Transmitter passes to getSessionIdForSlot. The describe methods
 * turn the codes into readable log text.
 */
package qnext.peernode.video.protocol;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import qnext.external.services.common.xml.dom.util.XmlUtils;

/**
 * id carries the cid; rid carries the response code, BUSY through SUBSCRIBER_STATUS. owner, sid
 * and stype go with it.
 */
public final class PackageMessage extends BaseMessage
{
    private final static String packageTag =  "package";

    private final static String idAttribute =  "id";
    private final static String ridAttribute =  "rid";
    private final static String ownerAttribute =  "owner";
    private final static String dataAttribute =  "data";
    private final static String sidAttribute =  "sid";
    private final static String stypeAttribute =  "stype";

    private final static String NO_DATA = null;
    private final static int DEFAULT_SID = 0;
    private final static int DEFAULT_STYPE = 0;

    /**
     * Stream types are indexes into STREAM_TYPE_NAMES, so inserting or reordering a constant needs
     * the same change in that array; NO_TYPE has no entry and is described as Unknown.
     */
    public final static int NO_TYPE = -1;
    public final static int VIDEO_DATA = 0;
    public final static int VIDEO_CONTROL = 1;
    public final static int AUDIO_DATA = 2;
    public final static int AUDIO_CONTROL = 3;
    public final static int LISTEN_VIDEO_DATA = 4;
    public final static int LISTEN_VIDEO_CONTROL = 5;
    public final static int LISTEN_AUDIO_DATA = 6;
    public final static int LISTEN_AUDIO_CONTROL = 7;

    private final static String[] STREAM_TYPE_NAMES = {
        "Video data",
        "Video control",
        "Audio data",
        "Audio control",
        "Listen Video data",
        "Listen Video control",
        "Listen Audio data",
        "Listen Audio control",
    };

    /**
     * The four LISTEN_ constants are the values from this one up to LISTEN_AUDIO_CONTROL.
     */
    public final static int FIRST_LISTEN_TYPE = LISTEN_VIDEO_DATA;

    /**
     * Call responses run from MIN_RESPONSE to MAX_RESPONSE and index RESPONSE_NAMES at the
     * response minus MIN_RESPONSE; the subscriber codes from 10 up lie outside that range.
     */
    private final static int MIN_RESPONSE =      1;
    public final static int BUSY =               1;
    public final static int DO_NOT_DISTURB =     2;
    public final static int RINGING =            3;
    public final static int ACCEPTED =           4;
    public final static int NO_ANSWER =          5;
    public final static int DECLINED =           6;
    public final static int END_CALL =           7;
    public final static int IDENTIFY =           8;
    public final static int IDENTIFY_COMPLETE =  9;
    private final static int MAX_RESPONSE =      9;

    private final static String[] RESPONSE_NAMES = {
        "Busy",
        "Do not disturb",
        "Ringing",
        "Accepted",
        "No Answer",
        "Declined",
        "End call",
        "Identify",
        "Identify Complete",
    };

    /**
     * These codes share the rid field with the call responses but have no names, so
     * describeResponse reports them as unknown.
     */
    public final static int SUBSCRIBER_ADDED = 10;
    public final static int SUBSCRIBER_REMOVED = 11;
    public final static int PRESENCE_TEXT = 12;
    public final static int SUBSCRIBER_STATUS = 13;

    protected final int rid;
    protected final boolean owner;
    protected final int sid;       // Media stream ID
    protected final int stype;     // Media stream type
    protected final String data;

    public boolean isOwner() {
		return owner;
	}

	public int getRid() {
		return rid;
	}

	public int getSid() {
		return sid;
	}

	public int getStype() {
		return stype;
	}

	public String getData() {
		return data;
	}

	/**
	 * Sends no data and sets sid and stype to 0; the cid is the last argument and becomes id.
	 */
	public PackageMessage(int responseCode, boolean owner, int cid){
        this(responseCode, owner, cid, DEFAULT_SID, DEFAULT_STYPE, NO_DATA);
    }

    public PackageMessage(int responseCode, boolean owner, int cid, int sid, int stype){
        this(responseCode, owner, cid, sid, stype, NO_DATA);
    }

    public PackageMessage(int responseCode, boolean owner, int cid, int sid, int stype, String data)
    {
        super(cid);
        this.rid = responseCode;
        this.owner = owner;
        this.sid = sid;
        this.stype = stype;
        this.data = data;
    }

    static protected PackageMessage parse(Element elm) throws IOException
    {
        Node node = XmlUtils.findChild(elm, packageTag);
        if(node == null)
            return null;
        NamedNodeMap mp = node.getAttributes();
        int cid = MessageCodec.getIntAttribute(mp, idAttribute);
        int rid = MessageCodec.getIntAttribute(mp, ridAttribute);
        boolean owner = MessageCodec.getBooleanAttribute(mp, ownerAttribute);
        // Only data is optional, and it falls back to null; sid and stype are required on input
        // even though the shorter constructors default them.
        String data = XmlUtils.getAttribute(mp, dataAttribute, NO_DATA);
        int sid = MessageCodec.getIntAttribute(mp, sidAttribute);
        int stype = MessageCodec.getIntAttribute(mp, stypeAttribute);
        return new PackageMessage(rid, owner, cid, sid, stype, data);
    }

    public void writeTo(Element elm)
    {
        Element packageElement = XmlUtils.createChild(elm, packageTag);
        packageElement.setAttribute(idAttribute, Integer.toString(id));
        packageElement.setAttribute(ridAttribute, Integer.toString(rid));
        packageElement.setAttribute(ownerAttribute, Boolean.toString(owner));
        // data is left out when it is null, so parse restores null on the other side.
        if(null != data)
            packageElement.setAttribute(dataAttribute, data);
        packageElement.setAttribute(sidAttribute, Integer.toString(sid));
        packageElement.setAttribute(stypeAttribute, Integer.toString(stype));
    }

    public static String describeResponse(int response)
    {
        // Example: 4 gives RESPONSE_NAMES[3], so the result is "Accepted[4]"; 10
        // (SUBSCRIBER_ADDED) gives "Unknown reponse 10".
        if(response < MIN_RESPONSE || response > MAX_RESPONSE)
            return "Unknown reponse "+ response;
        return RESPONSE_NAMES[response-MIN_RESPONSE] + "["+ response +"]";
    }

    public static String describeType(int sidType)
    {
        // Example: 5 gives "Listen Video control"; NO_TYPE (-1) or 8 gives "Unknown".
        if(sidType >= 0 && sidType < STREAM_TYPE_NAMES.length)
            return STREAM_TYPE_NAMES[sidType];
        return "Unknown";
    }
}
