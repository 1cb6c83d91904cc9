package qnext.peernode.video.protocol;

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
public final class ManipulateMessage extends BaseMessage
{
    /**
     * Written as a manipulate child under the avc root, with cid and change attributes.
     */
    private final static String manipulateTag = "manipulate";

    private final static String cidAttribute = "cid";
    private final static String changeAttribute = "change";

    /**
     * Written with Float.toString and read back with Float.parseFloat.
     */
    private final float change;

    /**
     * cid is kept as the base id.
     */
    public ManipulateMessage(int cid, float change){
        super(cid);
        this.change = change;
    }

    public float getChange(){
        return change;
    }

    public void writeTo(Element elm){
        Element manipulateElm = XmlUtils.createChild(elm, manipulateTag);
        manipulateElm.setAttribute(cidAttribute, Integer.toString(id));
        manipulateElm.setAttribute(changeAttribute, Float.toString(change));
    }

    static ManipulateMessage parse(Element elm) throws IOException
    {
        // Returns null when there is no manipulate child. Once the child is present, both cid and
        // change are required.
        Node node = XmlUtils.findChild(elm, manipulateTag);
        if(node == null)
            return null;
        NamedNodeMap mp = node.getAttributes();
        int cid = MessageCodec.getIntAttribute(mp, cidAttribute);
        float change = MessageCodec.getFloatAttribute(mp, changeAttribute);
        return new ManipulateMessage(cid, change);
    }
}
