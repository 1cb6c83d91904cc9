/*
 * Decodes incoming AVC XML into message objects and routes them to the conference handlers, and
 * encodes outgoing messages as XML strings under an avc root. Incoming data goes through
 * handleIncoming, then parseMessage, then one of the message parse methods, and then to the
 * bit-rate controller, the rate listener or ConferenceEventHandler, depending on the message
 * class. Outgoing messages go through broadcast, which moves work off the Swing event thread, and
 * then sendXml, which has the message write itself under a fresh root. The package-private
 * attribute helpers turn missing or malformed attributes into IOException, which handleIncoming
 * logs as a warning.
 */
package qnext.peernode.video.protocol;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import qnext.external.services.common.xml.dom.util.XmlSerializable;
import qnext.external.services.common.xml.dom.util.XmlUtils;
import qnext.peernode.video.conference.ConferenceEventHandler;
import qnext.peernode.video.conference.ConferenceRoot;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.rate.BitRateController;
import qnext.peernode.video.rate.RateListener;
import qnext.services.api.BroadcastNode;

public class MessageCodec
{
    private static final String AVC_ROOT = "avc";
    /**
     * Single worker thread shared by all broadcasts started on the event dispatch thread; it is
     * created on the first getExecutor call and kept for later calls.
     */
    private static ExecutorService executor = null;

    public static ExecutorService getExecutor(){
        if(executor == null)
            executor = Executors.newSingleThreadExecutor();
        return executor;
	}

    /**
     * Returns the handler's result. Returns true when a manipulate or report message arrives but
     * no controller or listener is set. Returns false for non-AVC buffers, unmatched message
     * classes or any exception.
     */
    public static boolean handleIncoming(BroadcastNode node, Object buffer, ConferenceRoot root)
    {
        if(buffer instanceof AVCSerializable)
        {
            try{
                String xml = ((AVCSerializable)buffer).getString();
                if(AvcLog.LOG_PROTOCOL_CMD)
                    AvcLog.logDebug("Protocol", "Processing XML: "+ xml);

                Document doc = XmlUtils.parse(xml);
                if(null == doc)
                    throw new IOException("No valid XML doc in stream: "+ buffer);
                BaseMessage msg = parseMessage(doc);
                if(msg instanceof ManipulateMessage)
                {
                    BitRateController bitRateController = root.getBitRateController();
                    if(bitRateController != null)
                        return bitRateController.handleBroadcast(node, msg);
                    return true;
                }
                if(msg instanceof ReportMessage)
                {
                    RateListener mediaState = root.getRateListener();
                    if(mediaState != null)
                        return mediaState.handleMessage(msg);
                    return true;
                }
                if(msg instanceof PackageMessage)
                    return ConferenceEventHandler.handleCallResponse(node, (PackageMessage)msg, root);
                if(msg instanceof RequestMessage)
                    return ConferenceEventHandler.handleCallRequest(node, (RequestMessage)msg, root);
                if(msg instanceof ResponseMessage)
                    return ConferenceEventHandler.dispatchToParticipant(node, (ResponseMessage)msg, root.getConference());
                return false;
            } catch(IOException exc){
                AvcLog.logWarn("Protocol", exc.getMessage());
            } catch(Throwable t){
                AvcLog.logError("Protocol", null, t);
            }
            return false;
        }
        AvcLog.logWarn("Protocol", "Unknown incomming data type: "+ buffer);
        return false;
    }

    private static BaseMessage parseMessage(Document doc) throws IOException
    {
        Element elm  = doc.getDocumentElement();
        // The root name is matched without regard to case, so AVC or Avc also passes.
        if(AVC_ROOT.equalsIgnoreCase(elm.getNodeName()))
        {
            // Children are tried in a fixed order: package, report, manipulate, request, response.
            // The first match wins, so an avc element with several children yields only one
            // message. A matched child with a bad attribute throws rather than falling through to
            // the next parser.
            BaseMessage msg = PackageMessage.parse(elm);
            if(null == msg)
                msg = ReportMessage.parse(elm);
            if(null == msg)
                msg = ManipulateMessage.parse(elm);
            if(null == msg)
                msg = RequestMessage.parseRequest(elm);
            if(null == msg)
                msg = ResponseMessage.parseResponse(elm);
            if(null == msg)
                throw new IOException("Unknown children elements under root: "+ elm);
            return msg;
        }
        else
            throw new IOException("Unknown root node name "+ elm.getNodeName() +" in "+ elm);
    }

    public static void broadcast(final BroadcastNode node, final Object bufferOrMessage) {
        // Keep the event dispatch thread free: re-dispatch onto the executor
        if(SwingUtilities.isEventDispatchThread()){
            MessageCodec.getExecutor().execute(
                new Runnable(){
                    public void run(){
                        broadcast(node, bufferOrMessage);
                    }
                }
            );
        } else {
            if(bufferOrMessage instanceof XmlSerializable)
                sendXml(node, (XmlSerializable)bufferOrMessage);
            else
                AvcLog.logError("Protocol", "Invalid object for broadcast: "+ bufferOrMessage);
        }
    }

    public static void sendXml(BroadcastNode node, XmlSerializable msg){
        Element elem = newAvcElement();
        msg.writeTo(elem);
        // The whole owner document is serialized, so the output holds the avc root around whatever
        // child the message wrote.
        String xml = XmlUtils.serialize(elem.getOwnerDocument(), false);
        if(AvcLog.LOG_PROTOCOL_CMD)
            AvcLog.logDebug("Protocol", "Broadcasting XML: "+ xml);
        node.broadcast(new AVCSerializable(xml));
    }

    private static Element newAvcElement(){
        return XmlUtils.createRootElement(AVC_ROOT);
    }

    static String getRequiredAttribute(NamedNodeMap mp, String name) throws IOException
    {
        String attr = XmlUtils.getAttribute(mp, name, null);
        if(null == attr)
        {
            throw new IOException("Cannot find obligatory attribute "+name+" in attributes: "+ mp);
        } else {
            return attr;
        }
    }

    static boolean getBooleanAttribute(NamedNodeMap mp, String name) throws IOException
    {
        String attr = getRequiredAttribute(mp, name);
        // Accepts true and false in any letter case; anything else, such as 1 or yes, throws
        // IOException naming the attribute.
        if(0 == attr.compareToIgnoreCase("true"))
            return true;
        if(0 == attr.compareToIgnoreCase("false"))
            return false;
        throw new IOException("Invalid boolean attribute "+ name +"="+ attr);
    }
    static int getIntAttribute(NamedNodeMap mp, String name) throws IOException
    {
        try{
            return Integer.parseInt(getRequiredAttribute(mp, name));
        } catch(NumberFormatException exc){
            throw new IOException(exc.getMessage());
        }
    }

    static float getFloatAttribute(NamedNodeMap mp, String name) throws IOException
    {
        try{
            return Float.parseFloat(getRequiredAttribute(mp, name));
        } catch(NumberFormatException exc){
            throw new IOException(exc.getMessage());
        }
    }
}
