package qnext.peernode.video.protocol;

import java.io.Serializable;

/**
 * The object sent between peers: one AVC message as XML text.
 */
public class AVCSerializable implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String xml;

    public AVCSerializable(String xml)
    {
        this.xml = xml;
    }

    public String getString()
    {
        return xml;
    }
}
