/*
 * Sets up one video call for the whole class. User 1 in this JVM creates a conference and adds
 * user 2, a child process that answers on its own, then waits until both of user 2's players run
 * here. The tests then read and drive that single live call: the own encoding formats, user 2's
 * player and gain, pausing, and a bit-rate request from a far end connecting as user 3. The static
 * b is filled as a side effect of the setup's polling, so every test relies on that setup having
 * succeeded.
 */
package qnext.peernode.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.media.Controller;
import javax.media.Owned;
import javax.media.Player;
import javax.media.control.BitRateControl;
import javax.media.protocol.PushBufferDataSource;

import com.ibm.media.codec.video.VideoCodec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.Users;
import qnext.peernode.video.protocol.ManipulateMessage;

/**
 * A (this JVM, controller) calls B (child, auto-answer) with video: the stand-in devices' media
 * go capture, encoding branch, transmitter, controller relay, receiver and player on loopback.
 */
public class MediaCallTest
{
    private static IAVCApi api;
    private static int port;
    private static Process bob;
    private static IAVCConferenceManipulator call;
    private static IAVCParticipantManipulator b;

    @BeforeClass
    public static void call() throws Exception
    {
        port = Users.freePort();
        int portB = Users.freePort(), portFar = Users.freePort();
        java.util.Map peers = Users.peers(2, portB);
        // User 3 is listed as a peer, and the far end in manipulateScalesTheBitRate connects as
        // that user.
        peers.put(3, portFar);
        api = Users.start(1, "Alice", port, peers, null);
        // Bob's peer list names only user 1 at this JVM's port, and his config makes him answer
        // automatically.
        bob = Users.child(2, "Bob", portB, "1=" + port, Users.config("<autoanswer>true</autoanswer>"));
        assertTrue(Users.await(20000, () -> Users.api.getNode(2).isOnline()));
        api.createConference(2);
        call = api.getConferenceManipulator();
        call.addParticipant(2);
        // Types 0 and 1 are user 2's audio and video. Both players get up to 40 seconds to reach
        // Started.
        assertTrue("B's picture and sound play at A", Users.await(40000, () -> playing(0) && playing(1)));
    }

    @AfterClass
    public static void end()
    {
        // Kills the child process so that Bob does not outlive the tests.
        bob.destroy();
    }

    private static Player player(IAVCMediaManipulator m)
    {
        // Returns the player of the first branch of the given media.
        return m.getBranchPlayer((IAVCUid) m.getBranchesUids().get(0));
    }

    /**
     * Polled while the call is still forming, so any exception, such as a missing participant,
     * media or branch, counts as not playing. Each poll also stores user 2's participant
     * manipulator in b for the tests.
     */
    private static boolean playing(int type)
    {
        try
        {
            b = call.getParticipantManipulator(2);
            return player(b.getMediaManipulator(type)).getState() == Controller.Started;
        } catch (Exception e)
        {
            return false;
        }
    }

    private static float gain() throws Exception
    {
        // The gain level of user 2's audio player, on the 0 to 1 scale the assertions use.
        return player(b.getMediaManipulator(0)).getGainControl().getLevel();
    }

    /** Own encodings: video h263/rtp; audio falls back from g723/rtp (no encoder) to gsm/rtp. */
    @Test
    public void encodesAndShowsThePicture() throws Exception
    {
        IAVCMediaManipulator video = api.getMediaManipulator(1), audio = api.getMediaManipulator(0);
        assertEquals("h263/rtp", video.getOutputFormat((IAVCUid) video.getBranchesUids().get(0)).getEncoding());
        // Audio must have fallen back to gsm/rtp.
        assertEquals("gsm/rtp", audio.getOutputFormat((IAVCUid) audio.getBranchesUids().get(0)).getEncoding());
        Player p = player(b.getMediaManipulator(1));
        assertNotNull(p.getVisualComponent());
        assertEquals("h263/rtp", b.getMediaManipulator(1).getSourceFormat().getEncoding());
    }

    /** The per-user volume and mute, and mute all, reach the player's gain control. */
    @Test
    public void volumeAndMuteReachTheGain() throws Exception
    {
        // Volume 40 reads back as a gain of 0.4. Muting gives 0, and unmuting restores 0.4, the
        // stored volume.
        b.setVolume(40);
        assertEquals(0.4f, gain(), 0.01f);
        b.setMute(true);
        assertEquals(0f, gain(), 0.01f);
        b.setMute(false);
        assertEquals(0.4f, gain(), 0.01f);
        // The call-wide mute also reaches this player, and releasing it brings back the per-user
        // 0.4.
        call.setMute(true);
        assertEquals(0f, gain(), 0.01f);
        call.setMute(false);
        assertEquals(0.4f, gain(), 0.01f);
    }

    /** Hold stops the own encoding branch (nothing more is sent), unhold starts it again. */
    @Test
    public void holdStopsTheBranch() throws Exception
    {
        IAVCMediaManipulator video = api.getMediaManipulator(1);
        PushBufferDataSource out = (PushBufferDataSource) video.getOutputStream((IAVCUid) video.getBranchesUids().get(0));
        final int[] sent = Users.countReads(out);
        // The first second after pausing is not checked. Only the following second must add no
        // reads.
        call.setPaused(true);
        Thread.sleep(1000);
        int held = sent[0];
        Thread.sleep(1000);
        assertEquals(held, sent[0]);
        call.setPaused(false);
        // After unpausing, more than five further reads must come within five seconds.
        assertTrue(Users.await(5000, () -> sent[0] > held + 5));
        out.disconnect();
    }

    /** A manipulate message through the link scales the encoder's bit rate. */
    @Test
    public void manipulateScalesTheBitRate() throws Exception
    {
        IAVCMediaManipulator video = api.getMediaManipulator(1);
        List controls = video.getProcessorControls((IAVCUid) video.getBranchesUids().get(0));
        BitRateControl rate = null;
        // Keeps the last control whose owner is a VideoCodec, taken as the encoder's bit-rate
        // control.
        for (int i = 0; i < controls.size(); i++)
            if (controls.get(i) instanceof Owned && ((Owned) controls.get(i)).getOwner() instanceof VideoCodec)
                rate = (BitRateControl) controls.get(i);
        final BitRateControl encoder = rate;
        final int before = encoder.getBitRate();
        // Connects as user 3 to this JVM's port and sends a manipulate message for media type 1
        // with factor 0.5.
        Users.FarEnd far = new Users.FarEnd(3, "Carol", port);
        far.send(new ManipulateMessage(1, 0.5f));
        // Halving uses integer division, so a rate of 64000 must become 32000. Both rates are
        // shown on failure.
        assertTrue(before + " " + encoder.getBitRate(), Users.await(5000, () -> encoder.getBitRate() == before / 2));
        far.close();
    }
}
