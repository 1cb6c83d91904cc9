/*
 * Carries bandwidth statistics for a call as a report child of the avc root, with a report type, a
 * uid, the call id and the encoded stats. MessageCodec hands parsed reports to the conference's
 * RateListener. The stats travel as a single data attribute.
 */
package qnext.peernode.video.protocol;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import qnext.external.services.common.xml.dom.util.XmlUtils;
import qnext.peernode.video.rate.BandwidthStats;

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
public class ReportMessage extends BaseMessage
{
    private final static String reportTag =  "report";

    private final static String typeAttribute =  "type";
    private final static String uidAttribute =  "uid";
    private final static String cidAttribute =  "cid";
    private final static String dataAttribute =  "data";

    /**
     * Valid report types are 1 through 3; TYPE_DEFAULT and TYPE_LAST are aliases for the two ends
     * of that range.
     */
    public final static int TYPE_MIN = 1;
    public final static int TYPE_DEFAULT = TYPE_MIN;
    public final static int TYPE_MID = 2;
    public final static int TYPE_MAX = 3;
    public final static int TYPE_LAST = TYPE_MAX;

    private final int uid;
    private final int type;
    private final BandwidthStats data;

    public ReportMessage(int type, int uid, int cid, BandwidthStats data)
    {
        super(cid);
        this.type = type;
        this.uid = uid;
        this.data = data;
    }

    public int getType(){
        return type;
    }

    public int getUid(){
        return uid;
    }

    public BandwidthStats getData(){
        return data;
    }

    public void writeTo(Element elm)
    {
        Element reportElement = XmlUtils.createChild(elm, reportTag);
        reportElement.setAttribute(typeAttribute, Integer.toString(type));
        reportElement.setAttribute(uidAttribute, Integer.toString(uid));
        reportElement.setAttribute(cidAttribute, Integer.toString(id));
        // Written with BandwidthStats.toString and read back with BandwidthStats.parse, so the two
        // text forms must stay in step.
        reportElement.setAttribute(dataAttribute, data.toString());
    }

    /**
     * Returns null when no report child exists, so MessageCodec tries the next parser; it is
     * declared to return BaseMessage, though it only builds a ReportMessage.
     */
    static BaseMessage parse(Element elm) throws IOException
    {
        Node node = XmlUtils.findChild(elm, reportTag);
        if(node == null)
            return null;
        NamedNodeMap mp = node.getAttributes();
        int type = MessageCodec.getIntAttribute(mp, typeAttribute);
        // Checked before the other attributes: type 0 or 4 throws at once, and MessageCodec logs
        // it as a warning without trying any other parser.
        if(type > TYPE_MAX || type < TYPE_MIN)
            throw new IOException("Invalid attribute type, parsing AVC report");
        int uid = MessageCodec.getIntAttribute(mp, uidAttribute);
        int cid = MessageCodec.getIntAttribute(mp, cidAttribute);
        BandwidthStats data = BandwidthStats.parse(MessageCodec.getRequiredAttribute(mp, dataAttribute));
        return new ReportMessage(type, uid, cid, data);
    }
}
