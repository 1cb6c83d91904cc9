/*
 * Represents one member's call inside a conference. requestJoin moves the member from clear to
 * ringing and sends a call request. requestConnections opens the UDP sessions and maps each to a
 * media slot. sessionCallback marks sessions ready; when all are active it identifies them to the
 * peer over the broadcast node, enters the in-call state and starts dynamic control. parseUDPData
 * then samples each inbound packet and relays sending-slot data to the matching listening session
 * of every other registry member. setResponse must run before the last session reports ready,
 * because identification stamps every message with the response id.
 */
package qnext.peernode.video.conference;

import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.settings.AVCConfig;
import qnext.peernode.video.settings.AvcDynamicConfig;
import qnext.peernode.video.dynamic.DataSample;
import qnext.peernode.video.dynamic.DynamicControl;
import qnext.peernode.video.dynamic.DynamicControlImpl;
import qnext.peernode.video.dynamic.DynamicControlListener;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.peernode.video.protocol.ResponseMessage;
import qnext.peernode.video.transmitter.UdpSessionRouter;
import qnext.peernode.video.transmitter.ChannelManager.Channel;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.UDPAPI;

public final class ConferenceParticipant extends CallStatusBase
{
    /**
     * Supplies the id used in every IDENTIFY and IDENTIFY_COMPLETE message. It must be set before
     * sendSessionInfo runs.
     */
    private ResponseMessage response = null;
    /**
     * This is null when the configured mode is 1, and every use checks for that.
     */
    private final DynamicControl dynamicControl;
    /**
     * The registry snapshot lists the relay targets in parseUDPData.
     */
    private final ParticipantRegistry group;

    protected ConferenceParticipant(final int mode, final BroadcastNode bNode,
        final UdpSessionRouter udpApi, final ParticipantRegistry grp,
        final BroadcastNodeListener listener,final DynamicControlListener dynamicListener)
    {
        super(mode, bNode, udpApi, listener);
        this.group = grp;

        // Dynamic control configuration
        final AVCConfig config = AvcDynamicConfig.getInstance();
        final int dynamicMode = config.getInt("avc.dynamic.control.mode");
        // Any value other than 1 enables dynamic control, for example 0 or 2.
        if (1 != dynamicMode)
        {
            dynamicControl = new DynamicControlImpl(getThreadId(),true,false,config);
            dynamicControl.setListener(dynamicListener);
        }
        else
        {
            dynamicControl = null;
        }

        AvcLog.logDebug("Conference Participant","( " + mode + " ) created. Dynamic mode="
                + dynamicMode);
    }

    @Override
    protected boolean isConference()
    {
        return true;
    }

    protected void setResponse(final ResponseMessage response)
    {
        this.response = response;
    }

    protected ResponseMessage getResponse()
    {
        return response;
    }

    /**
     * The check and the status change happen under this object's monitor. Of two racing calls,
     * only one moves to ringing and sends the request; the other returns false, as does any call
     * made when the status is not clear.
     */
    protected boolean requestJoin(final int tid, final ConferenceRoot root)
    {
        synchronized (this) {
            if (getStatus() != STATUS_CLEAR) return false;
            setStatus(STATUS_RINGING);
            final RequestMessage stateMsg = root.buildCallRequest(tid);
            MessageCodec.sendXml(getBroadcastNode(), stateMsg);
            return true;
        }
    }

    /**
     * Each media kind gets a sending slot and a listening slot. This gives 4 sessions in audio
     * mode and 8 in video mode. Holding the same monitor as sessionCallback makes a ready report
     * from another thread wait until every session is registered. Without that, allActive could be
     * true before all channels exist.
     */
    protected void requestConnections()
    {
        synchronized (this) {
            final int t1 = sessionRouter.openSession(this, getThreadId());
            getChannels().add(t1);
            getChannels().setSlot(t1, PackageMessage.AUDIO_DATA);

            final int t2 = sessionRouter.openSession(this, getThreadId());
            getChannels().add(t2);
            getChannels().setSlot(t2, PackageMessage.AUDIO_CONTROL);

            if (VideoNode.getConferenceMode() == IAVCConferenceInfo.MODE_VIDEO)
            {
                final int t3 = sessionRouter.openSession(this, getThreadId());
                getChannels().add(t3);
                getChannels().setSlot(t3, PackageMessage.VIDEO_DATA);

                final int t4 = sessionRouter.openSession(this, getThreadId());
                getChannels().add(t4);
                getChannels().setSlot(t4, PackageMessage.VIDEO_CONTROL);
            }

            final int t5 = sessionRouter.openSession(this, getThreadId());
            getChannels().add(t5);
            getChannels().setSlot(t5, PackageMessage.LISTEN_AUDIO_DATA);

            final int t6 = sessionRouter.openSession(this, getThreadId());
            getChannels().add(t6);
            getChannels().setSlot(t6, PackageMessage.LISTEN_AUDIO_CONTROL);

            if (VideoNode.getConferenceMode() == IAVCConferenceInfo.MODE_VIDEO)
            {
                final int t7 = sessionRouter.openSession(this, getThreadId());
                getChannels().add(t7);
                getChannels().setSlot(t7, PackageMessage.LISTEN_VIDEO_DATA);

                final int t8 = sessionRouter.openSession(this, getThreadId());
                getChannels().add(t8);
                getChannels().setSlot(t8, PackageMessage.LISTEN_VIDEO_CONTROL);
            }

            AvcLog.logDebug("Conference Participant", "( " + getThreadId() + " ) "
                + "requested " + getChannels().size() + " connections");
        }
    }

    private void sendSessionInfo()
    {
        // Sends one IDENTIFY per channel and then one IDENTIFY_COMPLETE, all under the stored
        // response id.
        final Channel[] channels = getChannels().toArray();
        for (int i = 0; i < channels.length; ++i) {
            AvcLog.logDebug("Conference Participant", "( " + getThreadId() + " ) "   +
                "UDP Session " + channels[i].getId() + " identified as use: "
                + PackageMessage.describeType(channels[i].getSlot()));

            // The session id is sent negated, so session 12 goes out as -12.
            final PackageMessage udpResponse = new PackageMessage(
                PackageMessage.IDENTIFY, true, response.getId(),
                -channels[i].getId(), channels[i].getSlot()
            );
            MessageCodec.sendXml(getBroadcastNode(), udpResponse);
        }

        MessageCodec.sendXml(
            getBroadcastNode(), new PackageMessage(
                PackageMessage.IDENTIFY_COMPLETE, true, response.getId()
            )
        );
    }

    /**
     * Setting closing first matters: when super.tearDown closes sessions, sessionClosed sees
     * STATUS_CLOSING and does not report the node as closing. The stop happens before the sessions
     * close because the controller is started only after they are ready.
     */
    @Override
    protected void tearDown()
    {
        setStatus(STATUS_CLOSING);

        // Stop the controller before the UDP sessions are closed
        if (dynamicControl != null)
        {
            dynamicControl.stop();
        }

        super.tearDown();
        setStatus(STATUS_CLOSED);
    }

    /**
     * Type 0 is ignored and type 1 marks the session ready. Any other type reports the node as
     * closing to the listener.
     */
    public void sessionCallback(final int sessionId, final int type)
    {
        synchronized (this) {
            switch (type) {
                case 0:
                    break;

                case 1:
                    AvcLog.logDebug("Conference Participant", "( " + getThreadId() + " ) "
                        + "UDP Session " + sessionId + " reports ready");

                    getChannels().setActive(sessionId, true);

                    // This becomes true on the ready report that completes the set. Only then are
                    // sessions identified and dynamic control started.
                    if (getChannels().allActive()) {
                        AvcLog.logDebug("Conference Participant", "( " + getThreadId() + " ) "
                            + "UDP Sessions all report ready");

                        sendSessionInfo();
                        setStatus(STATUS_IN_CALL);

                        // Now is the time to start up the controller
                        if (dynamicControl != null) dynamicControl.start();
                    }

                    break;

                default:
                    listener.broadcastNodeClosing(getBroadcastNode());
                    break;
            }
        }
    }

    public void parseUDPData(final int sessionId, final byte data[])
    {
        // Dynamic control
        if (dynamicControl != null)
        {
            // Every packet's size is sampled, including packets on listening slots that are not
            // relayed.
            dynamicControl.addSample(new DataSample(data.length));
        }

        final int slot = getChannels().getSlot(sessionId);
        // Only slots below 4 are relayed. Each one maps to the other members' slot at slot + 4, so
        // slot 1 relays to slot 5.
        if (slot >= 4) return;

        // Relay inbound data to the matching outbound session of every other participant
        final CallStatusBase[] snapshot = group.getSnapshot();

        final UDPAPI api = sessionRouter.getUdpApi();
        for (int i = 0; i < snapshot.length; ++i) {
            if (snapshot[i].getThreadId() != getThreadId()) {
                final int playbackSession = snapshot[i].getChannels().getIdForSlot(
                    4 + slot
                );
                // An id of 0 means that member has no session for the slot. Inactive sessions are
                // skipped so no data goes to a session before it is ready.
                if (playbackSession != 0
                    && snapshot[i].getChannels().isActive(playbackSession))
                {
                    api.broadcast(playbackSession, data, 0, data.length);
                }
            }
        }
    }

    public boolean acceptUser(final boolean isPublic)
    {
        // Accepts a user exactly when the user is public.
        return isPublic;
    }

    public void sessionClosed(final int sessionId)
    {
        AvcLog.logDebug("Conference Participant", "( " + getThreadId() + " ) "
            + "UDP Session " + sessionId + " reports session closed");

        // A close during this side's own teardown is expected and is not reported. Any other close
        // tells the listener the node is closing.
        if (getStatus() != STATUS_CLOSING) {
            listener.broadcastNodeClosing(getBroadcastNode());
        }
    }

    @Override
    protected String describeStatus(final int h)
    {
        // Code 100 gets a local label with the code appended. Every other code uses the base
        // description.
        if (h == 100) {
            return "Calling [" + h + ']';
        }
        return super.describeStatus(h);
    }
}
