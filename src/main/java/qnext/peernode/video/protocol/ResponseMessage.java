/*
 * Answers a format request with the format fields from FormatMessage plus two flags saying whether
 * audio and video are captured. MessageCodec tries this parser last and hands the result to
 * ConferenceEventHandler.dispatchToParticipant.
 */
package qnext.peernode.video.protocol;

import java.awt.Dimension;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import qnext.external.services.common.xml.dom.util.XmlUtils;

/*
 <message> ::= <avc>  [<request>]
                     [<response>]
                     [<manipulate>]
                     [<report>]
                     [<package>]
              </avc>

 <request> ::= <request ver="1" mode="0" formataudio="$audioFormat" formatvideo="$videoFormat" id="1" fps="15.0">
                     <size height="144" width="176"/>
              </request>

 <response>::= <response captureaudio="false" capturevideo="false" formataudio="$audioFormat" formatvideo="$videoFormat" id="1" fps="15.0">
                     <size height="144" width="176"/>
              </response>

 <manipulate>::= <manipulate cid="1" change="0"/>

 <report>   ::= <report cid="$cid" data="$data" type="$type" uid="$uid"/>

 <package> ::= <package id="$pid" rid="$rid" owner="$isOwner" data="$data" sid="$sid" stype="$stype"/>
 */
public final class ResponseMessage extends FormatMessage
{
    private final static String responseTag = "response";
    private final static String captureAudioAttribute = "captureaudio";
    private final static String captureVideoAttribute = "capturevideo";

    protected final boolean captureVideo;
    protected final boolean captureAudio;

    public boolean isCaptureAudio() {
		return captureAudio;
	}

	public boolean isCaptureVideo() {
		return captureVideo;
	}

	/**
	 * Takes captureVideo before captureAudio and the cid last, unlike the request constructor;
	 * swapping the two flags still compiles.
	 */
	public ResponseMessage(boolean captureVideo, boolean captureAudio, Dimension size, String audioFormat, String videoFormat, float fps, int cid)
    {
        super(cid, audioFormat, videoFormat, fps, size);
        this.captureVideo = captureVideo;
        this.captureAudio = captureAudio;
    }

    private ResponseMessage(boolean captureVideo, boolean captureAudio, FormatMessage fm)
    {
        super(fm);
        this.captureVideo = captureVideo;
        this.captureAudio = captureAudio;
    }

    protected String getTagName(){
        return responseTag;
    }

    /**
     * Returns null when no response child exists. Both capture flags are required, and a missing
     * flag or a value other than true or false throws before the shared fields are read.
     */
    static protected ResponseMessage parseResponse(Element elm) throws IOException
    {
        Node node = XmlUtils.findChild(elm, responseTag);
        if(node == null)
            return null;
        NamedNodeMap mp = node.getAttributes();
        boolean captureAudio = MessageCodec.getBooleanAttribute(mp, captureAudioAttribute);
        boolean captureVideo = MessageCodec.getBooleanAttribute(mp, captureVideoAttribute);
        // The shared fields are parsed from the response element itself, not from the avc root,
        // and are then copied through the private constructor.
        FormatMessage fm = parse((Element)node);
        return new ResponseMessage(captureVideo, captureAudio, fm);
    }

    @Override
    public void writeTo(Element elm)
    {
        Element responseElm = XmlUtils.createChild(elm, responseTag);
        responseElm.setAttribute(captureAudioAttribute, Boolean.toString(captureAudio));
        responseElm.setAttribute(captureVideoAttribute, Boolean.toString(captureVideo));
        // The shared attributes and the size child go inside the response element, beside the two
        // capture flags.
        super.writeTo(responseElm);
    }
}
