/*
 * Runs this JVM's user A on a free port with link ports for uids 2 to 4, and connects far ends B
 * and C to A's port. Calls are placed through the plug-in's actionPerformed, and the far ends
 * answer with PackageMessages. start records the action of every conference event, and call adds a
 * participant listener for each call that records "uid:status" strings. After each test, end
 * closes any conference whose status is not 0, waits up to 10 s for status 0, drains B and C for
 * 300 ms each and clears both lists, so one test does not see another's messages. Checks poll with
 * Users.await because the plug-in handles messages on other threads.
 */
package qnext.peernode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.protocol.PackageMessage;

/**
 * The caller A (this JVM's user, controller) placing calls from the host's commands to far ends B
 * (2), C (3) and D (4) that answer with the protocol's packages.
 */
public class CallJobsTest
{
    /**
     * Static, because start runs once for the whole class and every test shares A, B and C.
     */
    private static IAVCApi a;
    private static int port;
    private static Users.FarEnd b;
    private static Users.FarEnd c;
    /** Conference events seen, and participant "uid:status" changes seen. */
    private static final List events = new Vector();
    private static final List states = new Vector();

    @BeforeClass
    public static void start() throws Exception
    {
        port = Users.freePort();
        Map peers = new HashMap();
        // D (uid 4) gets a link port here, but its far end is created only in peerQuitsDuringCall.
        for (int uid = 2; uid <= 4; uid++)
            peers.put(uid, Users.freePort());
        a = Users.start(1, "Alice", port, peers, null);
        a.addConferenceListener(e -> events.add(e.getAction()));
        b = new Users.FarEnd(2, "Bob", port);
        c = new Users.FarEnd(3, "Carol", port);
        // C is the later of the two far ends, so waiting for uid 3 to be online covers the setup.
        assertTrue(Users.await(5000, () -> Users.api.getNode(3).isOnline()));
    }

    @After
    public void end() throws Exception
    {
        // A null manipulator or status 0 means there is nothing to close.
        if (a.getConferenceManipulator() != null && a.getConferenceManipulator().getStatus() != 0)
            a.getConferenceManipulator().close(IAVCConferenceManipulator.CLOSE_REASON_END_CALL);
        assertTrue(Users.await(10000, () -> a.getConferenceManipulator() == null || a.getConferenceManipulator().getStatus() == 0));
        // No message has the tag "drain", so next throws away whatever arrives until its 300 ms
        // deadline passes.
        b.next("drain", 300);
        c.next("drain", 300);
        events.clear();
        states.clear();
    }

    /** A calls uid from the buddy menu command; the far end gets the request and rings. */
    private static int call(Users.FarEnd to, String action) throws Exception
    {
        // a request made while the previous conference is still closing is dropped: ask again
        Element request = null;
        for (int i = 0; i < 5 && request == null; i++)
        {
            Users.node.actionPerformed(to.uid, action);
            request = to.next("request", 2000);
        }
        // The conference id comes from the request's id attribute and goes into every package the
        // far end sends back.
        int cid = Integer.parseInt(request.getAttribute("id"));
        IAVCConferenceManipulator m = a.getConferenceManipulator();
        // A listener is added to each new manipulator and records only ACTION_STATE_CHANGED
        // events, for example "2:1" for uid 2.
        m.addParticipantListener(new IAVCParticipantListener()
        {
            public void participantUpdate(AVCEventParticipant e)
            {
                if (e.getAction() == AVCEventParticipant.ACTION_STATE_CHANGED)
                    states.add(e.getParticipantInfo().getUid() + ":" + e.getParticipantInfo().getStatus());
            }

            public void mediaUpdate(AVCEventMedia e)
            {
            }
        });
        // The far end reports ringing before the test sends its answer.
        to.send(new PackageMessage(PackageMessage.RINGING, false, cid));
        return cid;
    }

    private static boolean showing(String title)
    {
        Frame[] f = Frame.getFrames();
        for (int i = 0; i < f.length; i++)
            if (f[i].isShowing() && f[i].getTitle().equals(title))
                return true;
        return false;
    }

    private static boolean member(int uid)
    {
        return a.getConferenceManipulator().getParticipantUids().contains(uid);
    }

    @Test
    public void videoCallAnsweredAndEnded() throws Exception
    {
        int cid = call(b, "perform.video");
        assertTrue(Users.await(5000, () -> showing("Video Conference")));
        assertEquals(2, a.getConferenceManipulator().getMode());
        b.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("2:1")));
        a.getConferenceManipulator().close(IAVCConferenceManipulator.CLOSE_REASON_END_CALL);
        // When A ends the call, B gets an END_CALL package whose owner attribute is "true".
        assertEquals("true", b.nextPackage(PackageMessage.END_CALL, 5000).getAttribute("owner"));
        assertTrue(Users.await(10000, () -> a.getConferenceManipulator().getStatus() == 0));
    }

    @Test
    public void audioCallDeclinedThenNoAnswer() throws Exception
    {
        int cid = call(b, "perform.audio");
        assertTrue(Users.await(5000, () -> showing("Audio Conference")));
        b.send(new PackageMessage(PackageMessage.DECLINED, false, cid));
        // B declines and then ends the call; the test waits both for the recorded "2:8" and for
        // uid 2 to leave the participant list.
        b.send(new PackageMessage(PackageMessage.END_CALL, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("2:8") && !member(2)));
        cid = call(c, "perform.audio");
        c.send(new PackageMessage(PackageMessage.NO_ANSWER, false, cid));
        c.send(new PackageMessage(PackageMessage.END_CALL, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("3:7") && !member(3)));
    }

    @Test
    public void busyAndDoNotDisturb() throws Exception
    {
        int cid = call(b, "perform.video");
        b.send(new PackageMessage(PackageMessage.BUSY, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("2:5") && !member(2)));
        cid = call(c, "perform.video");
        c.send(new PackageMessage(PackageMessage.DO_NOT_DISTURB, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("3:6") && !member(3)));
    }

    @Test
    public void addAndRemoveThird() throws Exception
    {
        int cid = call(b, "perform.audio");
        b.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("2:1")));
        // A third party is added by issuing perform.audio for uid 3 while the call with B is up;
        // C's request carries the same cid.
        Users.node.actionPerformed(3, "perform.audio");
        assertEquals(String.valueOf(cid), c.next("request", 5000).getAttribute("id"));
        // Each attempt waits 100 ms for a package with rid 10. A null result throws inside the
        // lambda, and await treats that as not yet, so polling goes on until one names sid 3.
        assertTrue(Users.await(5000, () -> b.nextPackage(10, 100).getAttribute("sid").equals("3")));
        c.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("3:1") && member(3)));
        // Three uids are expected, including B and C.
        assertEquals(3, a.getConferenceManipulator().getParticipantUids().size());
        a.getConferenceManipulator().removeParticipant(3);
        assertEquals("true", c.nextPackage(PackageMessage.END_CALL, 5000).getAttribute("owner"));
        // Removing C sends B a package with rid 11 whose sid is 3.
        assertEquals("3", b.nextPackage(11, 5000).getAttribute("sid"));
        assertFalse(member(3));
    }

    @Test
    public void peerQuitsDuringCall() throws Exception
    {
        Users.FarEnd d = new Users.FarEnd(4, "Dave", port);
        assertTrue(Users.await(5000, () -> Users.api.getNode(4).isOnline()));
        int cid = call(d, "perform.audio");
        d.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        assertTrue(Users.await(5000, () -> states.contains("4:1")));
        // D's socket is closed without an END_CALL, and A still has to drop uid 4 from the
        // participants.
        d.close();
        assertTrue(Users.await(5000, () -> !member(4)));
    }

    /** A listener that removes itself while an event is dispatched leaves the later ones their event. */
    @Test
    public void listenersRemovingThemselves() throws Exception
    {
        final List seen = new Vector();
        final List parts = new Vector();
        a.addConferenceListener(new IAVCConferenceListener()
        {
            public void conferenceUpdate(AVCEventConference e)
            {
                // This listener removes itself while an event is being dispatched, and the
                // listener added at 621 must still get that event.
                a.removeConferenceListener(this);
            }
        });
        a.addConferenceListener(e -> seen.add("conference"));
        int cid = call(b, "perform.audio");
        final IAVCConferenceManipulator m = a.getConferenceManipulator();
        m.addParticipantListener(new IAVCParticipantListener()
        {
            public void participantUpdate(AVCEventParticipant e)
            {
                parts.add(e);
                try
                {
                    m.removeParticipantListener(this);
                } catch (AVCInvalidStateException x)
                {
                    throw new IllegalStateException(x);
                }
            }

            public void mediaUpdate(AVCEventMedia e)
            {
            }
        });
        m.addParticipantListener(new IAVCParticipantListener()
        {
            public void participantUpdate(AVCEventParticipant e)
            {
                parts.add(e);
            }

            public void mediaUpdate(AVCEventMedia e)
            {
            }
        });
        b.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        // Checked without waiting, because the conference events fired while call placed the call.
        assertTrue(seen.contains("conference"));
        assertTrue(Users.await(5000, () -> parts.size() > 1));
        // Both entries must be the same event: the second listener got the first event even though
        // the first listener removed itself during it.
        assertEquals(parts.get(0), parts.get(1));
    }

    @Test
    public void hostCommands() throws Exception
    {
        // uid 99 with "show.audio" opens the audio window without a call; the first recorded
        // action must be 0, and 6 follows.
        Users.node.actionPerformed(99, "show.audio");
        assertTrue(Users.await(5000, () -> showing("Audio Conference")));
        assertEquals(1, VideoNode.getConferenceMode());
        assertEquals(0, events.get(0));
        assertTrue(Users.await(5000, () -> events.contains(6)));
        Users.node.actionPerformed(99, "properties");
        assertTrue(Users.await(5000, () -> events.contains(7)));

        // With a video call already open, perform.audio for C raises action 6 but not 0, sends no
        // request to C within 1000 ms, and leaves the mode at 2.
        call(b, "perform.video");
        events.clear();
        Users.node.actionPerformed(3, "perform.audio");
        assertTrue(Users.await(5000, () -> events.contains(6)));
        assertFalse(events.contains(0));
        assertNull(c.next("request", 1000));
        assertEquals(2, VideoNode.getConferenceMode());
    }
}
