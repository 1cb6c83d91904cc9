/*
 * Runs a call that this node controls. The first addParticipant on a clear conference starts it:
 * this node becomes controller, a RateAdjuster may be created, and a peer-event handler is
 * registered. Each participant added after that is registered, asked to join and sent the current
 * participant states and its own status. removeParticipant tears down one participant, and
 * broadcastNodeClosing routes node closings into it. endConference drains every participant on a
 * background thread and returns the status to clear. Each of these paths runs between
 * lock.waitForLock and lock.releaseLock, and the status moves clear, in call, closing, clear.
 */
package qnext.peernode.video.conference;

import com.qnext.utility.BackgroundTask;
import com.qnext.utility.LockObject;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.peernode.video.VideoNode;
import qnext.peernode.video.settings.AVCConfig;
import qnext.peernode.video.settings.AvcDynamicConfig;
import qnext.peernode.video.dynamic.DynamicControlListener;
import qnext.peernode.video.dynamic.Measurement;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.rate.BandwidthStats;
import qnext.peernode.video.rate.RateAdjuster;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

public final class Conference implements BroadcastNodeListener
{
   public static final int STATUS_CLEAR         = 0;
   public static final int STATUS_IN_CALL       = 1;
   public static final int STATUS_CLOSING       = 2;

   private static final int STATUS_MIN          = STATUS_CLEAR;
   private static final int STATUS_MAX          = STATUS_CLOSING;

   /**
    * Indexed by status value. setStatus reads it only when the value lies between STATUS_MIN and
    * STATUS_MAX, so a new status needs a name here and, if it is larger, a new STATUS_MAX.
    */
   private static final String[] STATUS_NAMES =
   {
      "Clear",
      "In Call",
      "Closing"
   };

   /**
    * Return codes of startConference, addParticipant and removeParticipant: zero is success and
    * each listed error is negative.
    */
   public static final int NO_ERROR             = 0;
   public static final int ERROR_CONFLICT       = -1;
   public static final int ERROR_NOT_CONTROLLER = -2;
   public static final int ERROR_CLOSING        = -3;
   public static final int ERROR_UNABLE_TO_ADD  = -4;
   public static final int ERROR_TOO_MANY       = -5;
   public static final int ERROR_UNKNOWN_ADD    = -6;
   public static final int ERROR_NOT_FOUND      = -10;
   public static final int ERROR_REMOVE         = -11;
   public static final int ERROR_INVALID_STATE  = -20;

   private static final boolean DEBUG           = false;

   private int                  status          = STATUS_CLEAR;
   /**
    * Set by startConference and cleared by endConference; addParticipant checks it after any start
    * it triggers.
    */
   private boolean              controlling     = false;

   private LockObject           lock            = new LockObject();
   private ParticipantRegistry  participants    = new ParticipantRegistry();
   /**
    * Null unless startConference created one. Each use checks for null, and endConference clears
    * and drops it.
    */
   private RateAdjuster         rateAdjuster    = null;

   /**
    * Static, so every Conference instance shares it; incrementCount raises it once per started
    * conference.
    */
   private static int           conferenceCount = 0;

   private final ConferenceRoot root;
   private PeerEventListener    eventListener   = null;

   public Conference(final ConferenceRoot root)
   {
      this.root = root;
   }

   private void setControlling(final boolean controlling)
   {
      this.controlling = controlling;
   }

   public boolean isController()
   {
      return controlling;
   }

   public ParticipantRegistry getParticipants()
   {
      return participants;
   }

   public RateAdjuster getRateAdjuster()
   {
      return rateAdjuster;
   }

   protected LockObject getLock()
   {
      return lock;
   }

   protected void incrementCount()
   {
      ++conferenceCount;
   }

   /**
    * Returns the shared static counter, not a value stored per instance. If another instance
    * starts a conference later, this one reports the newer number: after two starts across
    * instances it returns 2.
    */
   public int getConferenceId()
   {
      return conferenceCount;
   }

   /**
    * Logs the name with the number. A value outside STATUS_MIN..STATUS_MAX, such as 5, is logged
    * as "unknown [5]".
    */
   private void setStatus(final int status)
   {
      this.status = status;
      String name = "unknown";
      if ((status >= STATUS_MIN) && (status <= STATUS_MAX))
         name = STATUS_NAMES[status];
      AvcLog.logDebug("Conference", "Status set to " + name + " [" + status + "]");
   }

   public int getStatus()
   {
      return status;
   }

   /**
    * The node is identified by its active thread id. An id already removed only yields
    * ERROR_NOT_FOUND from removeParticipant.
    */
   public void broadcastNodeClosing(final BroadcastNode node)
   {
      AvcLog.logDebug("Conference", "Broadcast node reports closing for UID (" + node.getActiveThreadID() + ")");
      removeParticipant(node.getActiveThreadID());
   }

   /**
    * The counter is incremented before RateAdjuster is given it as the id. A RateAdjuster
    * exists only for "perform.video" with dynamic mode other than 1.
    */
   private int startConference(final int uid, final String mode)
   {
      try
      {
         this.lock.waitForLock();

         // A second start while a call is running or closing is refused instead of resetting the
         // state.
         if (getStatus() != STATUS_CLEAR)
         {
            AvcLog.logError("Conference", "Initiating conference attempt while conference is active");
            return ERROR_CONFLICT;
         }

         AvcLog.logDebug("Conference", "Initiating");

         // Status and controller flag are set before the nested addParticipant below, so that call
         // skips the start branch and passes the controller check.
         setStatus(STATUS_IN_CALL);
         setControlling(true);

         incrementCount();

         final int myUid = this.root.getMenuApi().getClientThreadID();

         if (mode.equals(VideoNode.PERFORM_VIDEO))
         {
            final AVCConfig config = AvcDynamicConfig.getInstance();
            if (1 != config.getInt("avc.dynamic.control.mode"))
               rateAdjuster = new RateAdjuster(conferenceCount, myUid, this.participants, config);
         }

         registerListener();

         // When the first uid added is someone else, the local client is added first, and the
         // caller's addParticipant then goes on to add uid. The nested result is not checked, and
         // NO_ERROR is returned either way.
         if (uid != myUid)
            addParticipant(myUid, mode);
      }
      finally
      {
         this.lock.releaseLock();
      }
      return NO_ERROR;
   }

   private void registerListener()
   {
      // The null check means repeated starts never add a second handler; unregisterListener resets
      // the field so the next start registers again.
      if (null == eventListener)
      {
         eventListener = new PeerEventHandler();
         root.getMenuApi().addEventListener(eventListener);
      }
   }

   private void unregisterListener()
   {
      if (null != eventListener)
      {
         root.getMenuApi().removeEventListener(eventListener);
         eventListener = null;
      }
   }

   /**
    * Returns at once because the work runs on the BackgroundTask started here, so callers cannot
    * assume the conference is clear on return.
    */
   public void endConference()
   {
      (new BackgroundTask(ConferenceRoot.threadGroup, "AVC End Conference", true)
      {
         public void performTask()
         {
            try
            {
               lock.waitForLock();

               // Only an in-call conference is ended; a clear or already closing one is left as it
               // is.
               if (getStatus() != STATUS_IN_CALL)
               {
                  return;
               }

               AvcLog.logDebug("Conference", "Ending...");

               // Closing is set before the subscriber is told END_CALL and participants are
               // removed. Clear is set only after the listener, controller flag and rate adjuster
               // are reset.
               setStatus(STATUS_CLOSING);
               root.getSubscriber().endCall(PackageMessage.END_CALL);

               // Each removeParticipant call takes the first participant out of the registry, so
               // the loop drains it from index 0 until the count reaches zero.
               while (getParticipants().getCount() > 0)
               {
                  removeParticipant(getParticipants().getParticipantAt(0).getThreadId());
               }

               unregisterListener();
               setControlling(false);
               if (rateAdjuster != null)
               {
                  rateAdjuster.clear();
                  rateAdjuster = null;
               }

               setStatus(STATUS_CLEAR);

               AvcLog.logDebug("Conference", "Closed");
            }
            finally
            {
               lock.releaseLock();
            }
         }
      }).start();
   }

   /**
    * Moves a ringing participant to connecting and asks it for its connections. Returns false and
    * changes nothing when no call is running, the uid is unknown or the participant is not
    * ringing.
    */
   protected boolean acceptCall(final int uid)
   {
      try
      {
         this.lock.waitForLock();
         if (getStatus() != STATUS_IN_CALL)
            return false;

         final ConferenceParticipant controlledParticipant = (ConferenceParticipant)getParticipants().findByThreadId(uid);
         if (null == controlledParticipant)
         {
            AvcLog.logError("Conference", "Unable to find participant for call accepted (" + uid + ")");
            return false;
         }

         if (controlledParticipant.getStatus() != CallStatusBase.STATUS_RINGING)
         {
            AvcLog.logError("Conference", "Node in improper status for call accepted (" + uid + "): " + controlledParticipant.getStatus());
            return false;
         }

         AvcLog.logDebug("Conference", "Call accepted from participant (" + uid + ")");
         controlledParticipant.setStatus(CallStatusBase.STATUS_CONNECTING);
         controlledParticipant.requestConnections();
      }
      finally
      {
         this.lock.releaseLock();
      }
      return true;
   }

   /**
    * Starts a conference if none is running, then checks in order: controller, closing, capacity
    * for the mode, broadcast node and registry add. A failing check returns its code, and a start
    * done just before it stays in place.
    */
   public int addParticipant(final int uid, final String mode)
   {
      try
      {
         this.lock.waitForLock();

         if (getStatus() == STATUS_CLEAR)
         {
            final int result = startConference(uid, mode);
            if (result != NO_ERROR)
               return result;
         }

         AvcLog.logDebug("Conference", "Adding participant (" + uid + ")...");

         if (!isController())
         {
            AvcLog.logError("Conference", "Attempt to add participant by non controller");
            return ERROR_NOT_CONTROLLER;
         }

         if (getStatus() == STATUS_CLOSING)
         {
            AvcLog.logError("Conference", "Attempt to add participant to closing conference");
            return ERROR_CLOSING;
         }

         // The limit is per mode. With a limit of 4 and 4 registered entries, which include the
         // local client once it is added, a fifth add returns ERROR_TOO_MANY.
         if (getParticipants().getCount() >= this.root.getMaxParticipantsFor(mode))
         {
            AvcLog.logError("Conference", "Too many participants to add (" + uid + ")");
            return ERROR_TOO_MANY;
         }

         final BroadcastNode node = this.root.getMenuApi().getBroadcastNode(uid);
         if ((null == node) ||
             !getParticipants().addParticipant(uid, node, this.root.getSessionRouter(), this, new ParticipantMeasureListener()))
         {
            AvcLog.logError("Conference", "Unable to add participant (" + uid + ")");
            return ERROR_UNABLE_TO_ADD;
         }

         final ConferenceParticipant newParticipant = (ConferenceParticipant) getParticipants().findByThreadId(uid);
         if (null == newParticipant)
         {
            AvcLog.logError("Conference", "Unable to find participant to add (" + uid + ")");
            return ERROR_UNABLE_TO_ADD;
         }

         // The join request goes out first; the join notice and the participant states follow,
         // each given the new participant's broadcast node.
         newParticipant.requestJoin(getConferenceId(), this.root);

         AvcLog.logDebug("Conference", "Participant added (" + uid + ")");

         getParticipants().sendJoinNotice(newParticipant.getBroadcastNode(), getConferenceId());
         getParticipants().sendParticipantStates(newParticipant.getBroadcastNode(), getConferenceId(), root);

         // A participant already in call or connecting is reported as connecting; any other
         // status, such as clear, is reported as ringing.
         int status = CallStatusBase.STATUS_RINGING;
         switch(newParticipant.getStatus())
         {
         case CallStatusBase.STATUS_IN_CALL:
         case CallStatusBase.STATUS_CONNECTING:
            status = CallStatusBase.STATUS_CONNECTING;
            break;
         }
         getParticipants().sendStatus(newParticipant.getBroadcastNode(), getConferenceId(), status);

         if (rateAdjuster != null)
            rateAdjuster.addController(uid);

         return NO_ERROR;
      }
      finally
      {
         this.lock.releaseLock();
      }
   }

   public int removeParticipant(final int uid)
   {
      try
      {
         this.lock.waitForLock();

         // The removal notice goes out through the registry while the participant is still
         // registered. The participant is then dropped, sent END_CALL directly, detached from this
         // listener and only then torn down.
         final CallStatusBase controlledParticipant = getParticipants().findByThreadId(uid);
         if (null == controlledParticipant)
         {
            AvcLog.logDebug("Conference", "Cannot find participant for removing: " + uid);
            return ERROR_NOT_FOUND;
         }
         if (rateAdjuster != null)
            rateAdjuster.removeController(uid);

         AvcLog.logDebug("Conference", "Removing participant (" + uid + ")...");

         final PackageMessage disconnectMessage = new PackageMessage(PackageMessage.SUBSCRIBER_REMOVED, true, getConferenceId(), uid, 0);
         getParticipants().sendToAll(disconnectMessage);
         getParticipants().remove(controlledParticipant);
         MessageCodec.sendXml(controlledParticipant.getBroadcastNode(), new PackageMessage(PackageMessage.END_CALL, true, getConferenceId()));

         controlledParticipant.getBroadcastNode().removeListener(this);

         controlledParticipant.tearDown();

         AvcLog.logDebug("Conference", "Removed participant (" + uid + ")");
         return NO_ERROR;
      }
      finally
      {
         this.lock.releaseLock();
      }
   }

   /**
    * Throttles the same way as the subscriber's listener: the first call only sets the baseline.
    * Values are recorded only while rateAdjuster exists.
    */
   private class ParticipantMeasureListener implements DynamicControlListener
   {
      /**
       * Zero means no baseline yet. Times come from System.currentTimeMillis, so getInterval is
       * compared as milliseconds. With interval 1000, calls at t, t+400 and t+1100 set the
       * baseline, are dropped, and report with a new baseline, in that order.
       */
      private long         lastMeasureTime = 0L;

      public void onMeasure(final int uid, final Measurement measurement)
      {
         final long now = System.currentTimeMillis();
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

            if (rateAdjuster != null)
            {
               final int value = measurement.getValue();
               rateAdjuster.rateReported(uid, new BandwidthStats(value));
            }
         }
      }
   }

   /**
    * Only FriendEvents with reason 7 whose uid resolves to non-null presence text are forwarded;
    * all other events are ignored.
    */
   private class PeerEventHandler implements PeerEventListener
   {
      public void updateEvent(final PeerEvent event)
      {
         if (event instanceof FriendEvent)
         {
            final FriendEvent fe = (FriendEvent)event;
            if (7 == fe.getReason())
            {
               final int uid = fe.getUID();
               final String text = root.resolvePresenceText(uid);
               if (null != text)
               {
                  notifyPresenceChanged(uid, text);
               }
            }
         }
      }

      /**
       * Sends a new PRESENCE_TEXT message to every registered participant, including the one whose
       * text changed. Adds and removals take the same lock, so they wait until the loop ends.
       */
      private void notifyPresenceChanged(final int uid, final String text)
      {
         try
         {
            lock.waitForLock();

            AvcLog.logDebug("Conference", "Participant presence text changed (" + uid + "): " + text);

            final ParticipantRegistry allParticipants = getParticipants();
            final   int               total           = allParticipants.getCount();

            for (int i = 0; i < total; ++i)
            {
               final   CallStatusBase   participantBase = allParticipants.getParticipantAt(i);
               final   PackageMessage   message         = new PackageMessage(PackageMessage.PRESENCE_TEXT, true, getConferenceId(), uid, 0, text);
               MessageCodec.sendXml(participantBase.getBroadcastNode(), message);
            } // for all participants
         }
         finally
         {
            lock.releaseLock();
         }
      }
   }
}
