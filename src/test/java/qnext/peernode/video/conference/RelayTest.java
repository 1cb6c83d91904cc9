/*
 * Builds a three-way video conference across processes. This JVM, as user 1, controls it, and
 * users 2 and 3 run as child processes that answer on their own and know each other's ports. The
 * test passes once this JVM plays video from both members.
 */
package qnext.peernode.video.conference;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.media.Controller;

import org.junit.Test;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.Users;

/**
 * Three users: A (this JVM) controls, B and C (children, auto-answer) join. A's subscriber reads
 * only its listen slots, which the relay fills from each member's inbound slot s into 4+s.
 */
public class RelayTest
{
    /**
     * Any exception while the call is still forming counts as not playing. Only the first branch
     * of media type 1 is checked.
     */
    private static boolean playing(IAVCConferenceManipulator call, int uid)
    {
        try
        {
            IAVCMediaManipulator m = call.getParticipantManipulator(uid).getMediaManipulator(1);
            return m.getBranchPlayer((IAVCUid) m.getBranchesUids().get(0)).getState() == Controller.Started;
        } catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void relaysEachMembersPictureToTheOthers() throws Exception
    {
        int port = Users.freePort(), portB = Users.freePort(), portC = Users.freePort();
        Map peers = Users.peers(2, portB);
        peers.put(3, portC);
        IAVCApi api = Users.start(1, "Alice", port, peers, null);
        String auto = Users.config("<autoanswer>true</autoanswer>");
        Process b = Users.child(2, "Bob", portB, "1=" + port + ",3=" + portC, auto);
        Process c = Users.child(3, "Carol", portC, "1=" + port + ",2=" + portB, auto);
        try
        {
            // Both children must be online before the conference is created.
            assertTrue(Users.await(20000, () -> Users.api.getNode(2).isOnline() && Users.api.getNode(3).isOnline()));
            api.createConference(2);
            final IAVCConferenceManipulator call = api.getConferenceManipulator();
            call.addParticipant(2);
            call.addParticipant(3);
            // Both members get up to 40 seconds to reach Started together.
            assertTrue(Users.await(40000, () -> playing(call, 2) && playing(call, 3)));
        } finally
        {
            // The children are killed even when an assertion fails, so neither process outlives
            // the test.
            b.destroy();
            c.destroy();
        }
    }
}
