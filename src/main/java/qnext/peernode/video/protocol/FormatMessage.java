/*
 * Holds the media format fields shared by the request and response messages: audio and video
 * format names, frame rate and picture size. RequestMessage and ResponseMessage each read their
 * own extra attributes, call parse on that same element for these shared fields, and copy the
 * result through the copy constructor. On output, each subclass creates its child element, writes
 * its own attributes, and then calls writeTo here to add the shared attributes and a nested size
 * element.
 */
package qnext.peernode.video.protocol;

import java.awt.Dimension;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import qnext.external.services.common.xml.dom.util.XmlUtils;

public class FormatMessage extends BaseMessage
{
    private final static String idAttribute =               "id";
    private final static String fpsAttribute =              "fps";
    private final static String sizeAttribute =             "size";
    private final static String widthAttribute =            "width";
    private final static String heightAttribute =           "height";
    private final static String audioFormatAttribute =      "formataudio";
    private final static String videoFormatAttribute =      "formatvideo";

    protected final Dimension size;
    protected final String audioFormat;
    protected final String videoFormat;
    protected final float fps;

    protected FormatMessage(int id, String audioFormat, String videoFormat, float fps, Dimension sz)
    {
        super(id);
        this.audioFormat = audioFormat;
        this.videoFormat = videoFormat;
        this.fps = fps;
        this.size = sz;
    }

    /**
     * Copy constructor used on the subclasses' parse paths; size is assigned by reference, so the
     * Dimension built in parse ends up held by the subclass message.
     */
    protected FormatMessage(FormatMessage other)
    {
        super(other.id);
        this.audioFormat = other.audioFormat;
        this.videoFormat = other.videoFormat;
        this.fps = other.fps;
        this.size = other.size;
    }

    public Dimension getSize()
    {
		return size;
	}

    public String getAudioFormat()
    {
        return audioFormat;
    }

    public String getVideoFormat()
    {
        return videoFormat;
    }

    public float getFps()
    {
        return fps;
    }

    protected static FormatMessage parse(Element elm) throws IOException
    {
        NamedNodeMap attributes = elm.getAttributes();
        // Default size when no size child is present; if the child exists, width and height both
        // become required, and a missing one throws IOException out of parse.
        Dimension sz = new Dimension(176, 144);
        Node szNode = XmlUtils.findChild(elm, sizeAttribute);
        if(szNode instanceof Element)
        {
            NamedNodeMap mp = szNode.getAttributes();
            sz.width = MessageCodec.getIntAttribute(mp, widthAttribute);
            sz.height = MessageCodec.getIntAttribute(mp, heightAttribute);
        }
        int id = MessageCodec.getIntAttribute(attributes, idAttribute);
        String audioFormat = null;
        String videoFormat = null;
        // -1 marks an fps attribute that is missing or does not parse as a float.
        float fps = -1;
        // Formats and fps are optional
        try{audioFormat = MessageCodec.getRequiredAttribute(attributes, audioFormatAttribute);}catch(IOException exc){}
        try{videoFormat = MessageCodec.getRequiredAttribute(attributes, videoFormatAttribute);}catch(IOException exc){}
        try{fps = MessageCodec.getFloatAttribute(attributes, fpsAttribute);}catch(IOException exc){}
        return new FormatMessage(id, audioFormat, videoFormat, fps, sz);
    }

    public void writeTo(Element elm)
    {
        // Size goes in a nested element, matching what parse reads back with findChild.
        Element sizeElement = XmlUtils.createChild(elm, sizeAttribute);
        sizeElement.setAttribute(widthAttribute, Integer.toString(size.width));
        sizeElement.setAttribute(heightAttribute, Integer.toString(size.height));
        elm.setAttribute(audioFormatAttribute, audioFormat);
        elm.setAttribute(videoFormatAttribute, videoFormat);
        elm.setAttribute(idAttribute, Integer.toString(id));
        elm.setAttribute(fpsAttribute, Float.toString(fps));
    }

}
