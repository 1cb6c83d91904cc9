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
public final class RequestMessage extends FormatMessage
{
    private final static String requestTag = "request";
    private final static String verAttribute = "ver";
    private final static String modeAttribute = "mode";
    protected final int version;
    protected final int mode;

    public RequestMessage(int version, int cid, int mode, String audioFormat, String videoFormat, float fps, Dimension sz)
    {
        super(cid, audioFormat, videoFormat, fps, sz);
        this.version = version;
        this.mode = mode;
    }

    /**
     * Wraps a FormatMessage already parsed from the request element.
     */
    private RequestMessage(int version, int mode, FormatMessage fm)
    {
        super(fm);
        this.version = version;
        this.mode = mode;
    }

    protected String getTagName(){
        return requestTag;
    }

    public int getMode(){
        return mode;
    }

    /**
     * Returns null when there is no request child. ver and mode are required. Formats and size are
     * read from the same element.
     */
    static protected RequestMessage parseRequest(Element elm) throws IOException
    {
        Node node = XmlUtils.findChild(elm, requestTag);
        if(node == null)
            return null;
        NamedNodeMap mp = node.getAttributes();
        int version = MessageCodec.getIntAttribute(mp, verAttribute);
        int mode = MessageCodec.getIntAttribute(mp, modeAttribute);
        FormatMessage fm = parse((Element)node);
        return new RequestMessage(version, mode, fm);
    }

    @Override
    public void writeTo(Element elm)
    {
        // super.writeTo receives requestElm, so the size child ends up inside request, as in the
        // grammar above.
        Element requestElm = XmlUtils.createChild(elm, requestTag);
        requestElm.setAttribute(verAttribute,  Integer.toString(version));
        requestElm.setAttribute(modeAttribute, Integer.toString(mode));
        super.writeTo(requestElm);
    }
}
