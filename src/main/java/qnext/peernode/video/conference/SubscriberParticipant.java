/*
 * Holds the local side of a call joined through a controller. It counts UDP sessions as they are
 * established and registered, starts RTP receive listeners once all expected sessions are ready,
 * and routes incoming packets to per-session streams. It keeps a list of call members with their
 * pause, mute, label and volume state, and tells the owner about status, pause and mute changes.
 * When dynamic control is on, two meters sample traffic, and MeasureListener sends throttled
 * reports once setProtocol has supplied the request. tearDown stops all of this and resets the
 * status.
 */
package qnext.peernode.video.conference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.protocol.DataSource;

import qnext.client.user.NodeEvent;
import qnext.peernode.video.AVCEventConference;
import qnext.peernode.video.AVCEventParticipant;
import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.settings.AVCConfig;
import qnext.peernode.video.settings.AvcDynamicConfig;
import qnext.peernode.video.dynamic.DataSample;
import qnext.peernode.video.dynamic.DynamicControl;
import qnext.peernode.video.dynamic.DynamicControlImpl;
import qnext.peernode.video.dynamic.DynamicControlListener;
import qnext.peernode.video.dynamic.Measurement;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.ReportMessage;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.peernode.video.transmitter.DataCallback;
import qnext.peernode.video.transmitter.RtpReceiveListener;
import qnext.peernode.video.transmitter.UdpSessionRouter;
import qnext.peernode.video.transmitter.UdpInputStream;
import qnext.peernode.video.rate.BandwidthStats;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

public final class SubscriberParticipant extends CallStatusBase implements DataCallback, StateCallback
{
   private final int                                uid;
   /**
    * Read once from config. setProtocol reports it only when it is above -1, so -1 or lower means
    * no report.
    */
   private final int                                uploadSpeedLimit;
   private RequestMessage                           protocol             = null;
   private NodeEvent                                nodeEvent            = null;

   // sessions identified before they were registered: { sessionId, sessionUse }
   private ArrayList                                pendingSessions      = new ArrayList();
   /**
    * requestedSessionCount counts established sessions flagged as having reads pending, and
    * onSessionsReady copies it into expectedReadyCount. readySessionCount counts sessions whose
    * slot has been set, and startUdpSessions runs when the last two match. Before onSessionsReady
    * the expected count is 0, while the ready count is at least 1 after any identification, so
    * nothing starts early.
    */
   private int                                      readySessionCount    = 0;
   private int                                      expectedReadyCount   = 0;
   private int                                      requestedSessionCount = 0;
   /**
    * Index 0 holds the audio listener and index 1 the video listener; index 1 stays null outside
    * video mode.
    */
   private final RtpReceiveListener[]               udpSessions          = new RtpReceiveListener[2];
   /**
    * Iteration and changes synchronize on the list itself.
    */
   private final List                               participants         = new LinkedList();
   /**
    * Passed to each member created by addParticipant, so late joiners start in the current paused
    * and muted state.
    */
   private boolean                                  paused               = false;
   private boolean                                  muted                = false;
   private final DynamicControl                     uploadMeter;
   private final DynamicControl                     downloadMeter;
   private final ConferenceListener                 owner;

   SubscriberParticipant(final int controllerUid, final int uid, final BroadcastNode broadcastNode, final UdpSessionRouter router, final boolean isController, final BroadcastNodeListener listener, final ConferenceListener owner)
   {
      super(controllerUid, broadcastNode, router, listener);

      this.uid = uid;
      this.owner = owner;

      final AVCConfig config = AvcDynamicConfig.getInstance();
      this.uploadSpeedLimit = config.getInt("avc.manage.limit.speed.upload");
      final int mode = config.getInt("avc.dynamic.control.mode");

      // With isController set or dynamic mode 1, neither meter exists. Every use of uploadMeter
      // and downloadMeter checks for null.
      if (isController || (1 == mode))
      {
         this.uploadMeter = null;
         this.downloadMeter = null;
      }
      else
      {
         // The upload meter reports with type 2 and the download meter with type 1;
         // MeasureListener rejects any other type.
         this.uploadMeter = new DynamicControlImpl(uid, false, false, config);
         this.uploadMeter.setListener(new MeasureListener(2));

         this.downloadMeter = new DynamicControlImpl(uid, false, true, config);
         this.downloadMeter.setListener(new MeasureListener(1));
      }
      AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "created. Dynamic mode=" + mode);
   }

   @Override
   protected boolean isConference()
   {
      return false;
   }

   public ConferenceListener getOwner()
   {
      return this.owner;
   }

   /**
    * Stores the request used for measurement reports. If an upload limit is configured, it reports
    * the limit at once as a type 3 ReportMessage tagged with this uid and the request id; with no
    * node or a null protocol it only logs a warning.
    */
   void setProtocol(final RequestMessage protocol)
   {
      this.protocol = protocol;

      final BroadcastNode node = getBroadcastNode();

      if (this.uploadSpeedLimit > -1)
      {
         if ((null != node) && (null != protocol))
         {
            MessageCodec.sendXml(node, new ReportMessage(3, this.uid, protocol.getId(), new BandwidthStats(this.uploadSpeedLimit)));
         }
         else
         {
            AvcLog.logWarn("Subscriber Participant", "Trying to broadcast data without connection to conference");
         }
      }
   }

   RequestMessage getProtocol()
   {
      return this.protocol;
   }

   NodeEvent getNodeEvent()
   {
      return this.nodeEvent;
   }

   void setNodeEvent(final NodeEvent event)
   {
      this.nodeEvent = event;
   }

   @Override
   protected void setStatus(final int status)
   {
      // The base class records the status first, and every status except 0 is then forwarded to
      // the owner as ACTION_STATE_CHANGED.
      super.setStatus(status);

      if (0 != status)
         owner.onConferenceAction(AVCEventConference.ACTION_STATE_CHANGED);
   }

   /**
    * Updates the first member with the given uid; an unknown uid changes nothing.
    */
   void setParticipantState(final int uid, final int status)
   {
      synchronized(participants)
      {
         for (final Participant participant : (List<Participant>) participants)
         {
            if (uid == participant.getUid())
            {
               participant.setStatus(status);
               break;
            }
         }
      }
   }

   /**
    * Same lookup as setParticipantState, applied to the member's label text.
    */
   void setParticipantLabel(final int uid, final String text)
   {
      synchronized(participants)
      {
         for (final Participant participant : (List<Participant>) participants)
         {
            if (uid == participant.getUid())
            {
               participant.setText(text);
               break;
            }
         }
      }
   }

   public int getParticipantCount()
   {
      return participants.size();
   }

   /**
    * A snapshot of member uids taken under the list lock; later list changes do not reach the
    * returned set.
    */
   public Set getParticipantIds()
   {
      final Set ids = new HashSet(participants.size());

      synchronized (participants)
      {
         for (final Participant participant : (List<Participant>) participants)
         {
            ids.add(participant.getUid());
         }
      }
      return ids;
   }

   /**
    * Members are appended, so a repeated uid is stored twice and lookups by uid find the earlier
    * entry. The owner hears ACTION_USER_ADDED only after the member is in the list.
    */
   void addParticipant(final int uid, final String label, final String media)
   {
      final Participant participant = new Participant(uid, label, this, media, muted, paused);
      synchronized(participants)
      {
         participants.add(participant);
      }
      owner.onEvent(new AVCEventParticipant(AVCEventParticipant.ACTION_USER_ADDED, participant.getParticipantManipulator()));
   }

   /**
    * The member leaves before it is dropped, and updateMuted then recomputes the overall flag.
    * With two others, A muted and B not, muted is false; when B is removed only muted A is left,
    * and muted becomes true.
    */
   void removeParticipant(final int uid)
   {
      synchronized(participants)
      {
         participant_loop:
         for (int i = 0; i < participants.size(); ++i)
         {
            final Participant participant = (Participant) participants.get(i);
            if (participant.getUid() == uid)
            {
               participant.leave();
               participants.remove(participant);
               updateMuted();
               break participant_loop;
            }
         }
      }
   }

   /**
    * Returns null when no member has the uid.
    */
   public IAVCParticipantManipulator getParticipantManipulator(final int uid)
   {
      synchronized(participants)
      {
         for (final Participant participant : (List<Participant>) participants)
         {
            if (uid == participant.getUid())
            {
               return participant.getParticipantManipulator();
            }
         }
      }
      return null;
   }

   /**
    * A null source is ignored; otherwise the media goes to the first member with the uid.
    */
   public void attachDataSource(final int uid, final DataSource source)
   {
      if (null != source)
      {
         synchronized (participants)
         {
            for (final Participant participant : (List<Participant>) participants)
            {
               if (uid == participant.getUid())
               {
                  participant.addMedia(source, this);
                  break;
               }
            }
         }
      }
   }

   /**
    * Holding the monitor means two callers cannot both move the node out of status 0. On the
    * controller's side the node goes straight to 1; otherwise it goes to 100 ("Ringing"). Returns
    * false if the status is not 0.
    */
   boolean startIfIdle(final boolean isController)
   {
      synchronized (this)
      {
         if (getStatus() != STATUS_CLEAR)
            return false;

         if (!isController)
            setStatus(STATUS_RINGING);
         else
            setStatus(STATUS_CONNECTING);

         return true;
      }
   }

   /**
    * Moves the status to in call and starts whichever meters exist. It then opens the audio
    * listener, plus the video listener in video mode only, each on the control and data ids stored
    * for its slots. An exception is printed and skips the remaining steps.
    */
   private void startUdpSessions()
   {
      try
      {
         setStatus(STATUS_IN_CALL);

         if (this.uploadMeter != null)
            this.uploadMeter.start();
         if (downloadMeter != null)
            this.downloadMeter.start();

         AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "UDP Sessions all report ready");

         final String session_name = "." + getBroadcastNode().getActiveThreadID();

         this.udpSessions[0] = new RtpReceiveListener(getStreams(), "audio" + session_name, getChannels().getIdForSlot(PackageMessage.LISTEN_AUDIO_CONTROL), getChannels().getIdForSlot(PackageMessage.LISTEN_AUDIO_DATA), this);
         this.udpSessions[0].start(this.sessionRouter.getUdpApi());

         if (VideoNode.getConferenceMode() == IAVCConferenceInfo.MODE_VIDEO)
         {
            this.udpSessions[1] = new RtpReceiveListener(getStreams(), "video" + session_name, getChannels().getIdForSlot(PackageMessage.LISTEN_VIDEO_CONTROL), getChannels().getIdForSlot(PackageMessage.LISTEN_VIDEO_DATA), this);
            this.udpSessions[1].start(this.sessionRouter.getUdpApi());
         }
      }
      catch (final Throwable e)
      {
         e.printStackTrace();
      }
   }

   /**
    * With four sessions requested and three identified when this runs, expectedReadyCount becomes
    * 4 and nothing starts. The fourth identification in onSessionEstablished then makes the counts
    * equal. If all four were already identified, the sessions start here.
    */
   void onSessionsReady()
   {
      this.expectedReadyCount = this.requestedSessionCount;

      if (this.expectedReadyCount == this.readySessionCount)
         startUdpSessions();
   }

   void onSessionEstablished(final int sessionId, final int sessionUse, final boolean readsPending)
   {
      // Requests are counted outside the monitor. A session whose channel is not yet registered is
      // parked and counted as ready later, when onSessionRegistered replays it with readsPending
      // false, so a replay never adds a second request.
      if (readsPending)
         ++this.requestedSessionCount;

      synchronized (this)
      {
         if (null == getChannels().find(sessionId))
         {
            final int[] pended = { sessionId, sessionUse };
            this.pendingSessions.add(pended);
         }
         else
         {
            getChannels().setSlot(sessionId, sessionUse);
            ++this.readySessionCount;

            AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "UDP Session " + sessionId + " identified as use: " + PackageMessage.describeType(sessionUse));

            if (this.expectedReadyCount == this.readySessionCount)
               startUdpSessions();
         }
      }
   }

   /**
    * Registers the channel and replays each parked entry for that id. remove(i--) keeps the index
    * on the entry that moved into the freed position, and the nested onSessionEstablished
    * re-enters the same monitor, which Java allows for the same thread.
    */
   public void onSessionRegistered(final int sessionId)
   {
      synchronized (this)
      {
         getChannels().add(sessionId);

         AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "UDP Session " + sessionId + " registered");

         for (int i = 0; i < this.pendingSessions.size(); ++i)
         {
            final int[] pended = (int[]) this.pendingSessions.get(i);
            if (pended[0] == sessionId)
            {
               this.pendingSessions.remove(i--);
               onSessionEstablished(pended[0], pended[1], false);
            }
         }
      }
   }

   @Override
   protected void tearDown()
   {
      // Order: closing status, meters stopped, listeners closed and nulled, members told to leave
      // and dropped, base tear-down, then clear.
      setStatus(STATUS_CLOSING);

      if (this.uploadMeter != null)
         this.uploadMeter.stop();
      if (this.downloadMeter != null)
         this.downloadMeter.stop();

      for (int i = 0; i < this.udpSessions.length; ++i)
      {
         if (null != this.udpSessions[i])
         {
            this.udpSessions[i].close();
            this.udpSessions[i] = null;
         }
      }

      synchronized(participants)
      {
         while (participants.size() > 0)
         {
            final Participant participant = (Participant) participants.get(0);
            participant.leave();
            participants.remove(participant);
         }
      }

      super.tearDown();

      setStatus(STATUS_CLEAR);
   }

   public void sessionCallback(final int session, final int state)
   {
      // State 0 is ignored, state 1 marks the session's channel active, and any other state is
      // reported to the listener as the node closing.
      switch (state)
      {
      case 0:
         break;

      case 1:
         AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "UDP Session " + session + " reports ready");
         getChannels().setActive(session, true);
         break;

      default:
         listener.broadcastNodeClosing(getBroadcastNode());
         break;
      }
   }

   /**
    * Every packet counts toward the download meter before routing. The session's slot must be 0 to
    * 3. The id stored for FIRST_LISTEN_TYPE plus that slot picks the stream, so slot 2 routes to
    * the id at FIRST_LISTEN_TYPE + 2, and a stored id of 0 drops the packet.
    */
   public void onData(final int sessionId, final byte[] data, final int offset, final int length)
   {
      if (downloadMeter != null)
         this.downloadMeter.addSample(new DataSample(length));

      final int index = getChannels().getSlot(sessionId);

      if ((index >= 0) && (index < 4))
      {
         final int session = getChannels().getIdForSlot(PackageMessage.FIRST_LISTEN_TYPE + index);
         if (0 != session)
         {
            byte[] packet = data;
            // The stream receives an exact-size array. Offset 12 and length 100 in a 112-byte
            // buffer are copied into a new 100-byte array, while a whole buffer is passed without
            // a copy.
            if ( (0 != offset) || (length != data.length))
            {
               packet = new byte[length];
               System.arraycopy(data, offset, packet, 0, length);
            }
            dispatchPayload(session, packet);
         }
      }
   }

   /**
    * Feeds the upload meter rather than the download meter, then routes the data unchanged by
    * session id.
    */
   public void parseUDPData(final int session, final byte[] data)
   {
      if (this.uploadMeter != null)
         this.uploadMeter.addSample(new DataSample(data.length));
      dispatchPayload(session, data);
   }

   private void dispatchPayload(final int session, final byte[] data)
   {
      // The stream is looked up through get. A null result drops the data.
      final UdpInputStream stream = getStreams().get(session);
      if (stream != null)
         stream.addData(data);
   }

   public boolean acceptUser(final boolean accepted)
   {
      // Returns the argument as given.
      return accepted;
   }

   public void sessionClosed(final int session)
   {
      AvcLog.logDebug("Subscriber Participant", "( " + getBroadcastNode().getActiveThreadID() + " ) " + "UDP Session " + session + " reports session closed");

      // Status 3 means tearDown is tearing the node down, so the closing is not
      // reported back.
      if (this.getStatus() != STATUS_CLOSING)
         listener.broadcastNodeClosing(getBroadcastNode());
   }

   @Override
   protected String describeStatus(final int status)
   {
      // Only the ringing status has its own text; other values use the base description.
      if (STATUS_RINGING == status) return "Ringing [100]";
      return super.describeStatus(status);
   }

   /**
    * Any state change reported here is passed on as the node closing.
    */
   public void onStateChanged()
   {
      listener.broadcastNodeClosing(this.getBroadcastNode());
   }

   /**
    * Acts only on a change: the flag is set, each member is updated, and then the owner is
    * notified.
    */
   void setPaused(final boolean status)
   {
      if (status != paused)
      {
         this.paused = status;
         synchronized (participants)
         {
            for (final Participant participant : (List<Participant>) participants)
            {
               participant.setPaused(status);
            }
         }
         owner.onConferenceAction(AVCEventConference.ACTION_PAUSE_CHANGED);
      }
   }

   boolean isMuted()
   {
      return muted;
   }

   /**
    * Acts only on a change. The member whose uid equals this participant's own uid is skipped, so
    * only other members are muted or unmuted, and the owner is then notified.
    */
   void setMuted(final boolean status)
   {
      if (muted != status)
      {
         muted = status;
         synchronized (participants)
         {
            for (final Participant participant : (List<Participant>) participants)
            {
               if (participant.getUid() == uid)
                  continue;
               participant.setMute(status, false);
            }
         }
         owner.onConferenceAction(AVCEventConference.ACTION_MUTE_CHANGED);
      }
   }

   /**
    * muted becomes true only if at least one other participant exists and all of them are
    * muted. With no other participants it is false. The owner is notified only on a change.
    */
   void updateMuted()
   {
      boolean                status = true;
      boolean                found  = false;
      synchronized (participants)
      {
         for (final Participant participant : (List<Participant>) participants)
         {
            if (participant.getUid() == uid)
               continue;
            status = status && participant.isMute();
            found  = true;
         }
         status = status && found;
      }
      if (status != muted)
      {
         muted = status;
         owner.onConferenceAction(AVCEventConference.ACTION_MUTE_CHANGED);
      }
   }

   /**
    * Returns the result of setVolume on the matching member, or 0 for this participant's own uid
    * or an unknown uid.
    */
   int queryParticipantValue(final int uid, final int state)
   {
      if (uid != this.uid)
      {
         synchronized(participants)
         {
            // takes the participant with the given uid
            for (final Participant participant : (List<Participant>) participants)
            {
               if (participant.getUid() == uid)
                  return participant.setVolume(state);
            }
         }
      }

      return 0;
   }

   /**
    * Joins each member's description in list order with no separator.
    */
   public String describeParticipants(final boolean group)
   {
      final StringBuilder text = new StringBuilder();

      synchronized (participants)
      {
         for (int i = 0; i < participants.size(); ++i)
         {
            text.append(((Participant) participants.get(i)).describe(group));
         }
      }
      return text.toString();
   }

   /**
    * Throttles like Conference's listener, but sends the value to the broadcast node as a
    * ReportMessage of this listener's type. Sending needs the request from setProtocol; until then
    * each due measurement only logs a warning.
    */
   private class MeasureListener implements DynamicControlListener
   {
      private int          measureType  = 0;
      private long         lastMeasureTime = 0L;

      public MeasureListener(final int measureType)
      {
         if ((measureType != 1) && (measureType != 2))
            throw new IllegalArgumentException("Invalid measure type" + measureType);

         this.measureType = measureType;
      }

      public void onMeasure(final int uid, final Measurement measurement)
      {
         final long now = System.currentTimeMillis();
         // With interval 500, calls at t, t+200 and t+600 set the baseline, are dropped, and send
         // a report, in that order.
         if (lastMeasureTime == 0)
         {
            lastMeasureTime = now;
         }
         else
         {
            final long diff = now - lastMeasureTime;
            if (diff < measurement.getInterval())
               return;

            lastMeasureTime = now;

            final BroadcastNode node = getBroadcastNode();
            if ((null != node) && (null != protocol))
            {
               final ReportMessage msg = new ReportMessage(this.measureType, uid, protocol.getId(), new BandwidthStats(measurement.getValue()));
               MessageCodec.sendXml(node, msg);
            }
            else
            {
               AvcLog.logWarn("Subscriber Participant", "Trying to broadcast measure data without connection to conference");
            }
         }
      }
   }
}
