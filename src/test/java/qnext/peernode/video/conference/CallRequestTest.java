/*
 * Checks how a callee in this JVM handles incoming invitations from two far ends that connect to
 * its port as users 1 and 3 and exchange protocol messages directly. The helpers send a request,
 * expect a response and a ringing package, and poll the conference status. That status reads 0
 * with no conference, 100 while ringing, and 1 or 2 once in a call. Every call in the class uses
 * its own call id, so the tests share one callee and two far ends whatever their order.
 */
package qnext.peernode.video.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.Users;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;

/**
 * The callee B (this JVM's user) receiving invitations from far ends A (1) and C (3): ringing,
 * answer, decline, no answer, and the refusals busy, do-not-disturb and blacklist.
 */
public class CallRequestTest
{
    private static IAVCApi b;
    private static Users.FarEnd a;
    private static Users.FarEnd c;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = Users.freePort();
        Map peers = new HashMap();
        peers.put(1, Users.freePort());
        peers.put(3, Users.freePort());
        b = Users.start(2, "Bob", port, peers, null);
        a = new Users.FarEnd(1, "Alice", port);
        c = new Users.FarEnd(3, "Carol", port);
    }

    private static RequestMessage request(int cid)
    {
        // Every request makes the same media offer; only the call id changes.
        return new RequestMessage(100, cid, 1, "gsm/rtp", "h263/rtp", 15f, new Dimension(176, 144));
    }

    private static int status()
    {
        IAVCConferenceManipulator m = b.getConferenceManipulator();
        // No conference manipulator means no call, reported as 0.
        return m == null ? 0 : m.getStatus();
    }

    /** The far end calls B; B answers with a response and rings. */
    private static void ring(Users.FarEnd from, int cid) throws Exception
    {
        from.send(request(cid));
        // The far end must get a response and then a ringing package, each within five seconds.
        assertNotNull(from.next("response", 5000));
        assertNotNull(from.nextPackage(PackageMessage.RINGING, 5000));
        assertTrue(Users.await(5000, () -> status() == 100));
    }

    /** The far end, as controller, ends the call; B is clear again. */
    private static void end(Users.FarEnd from, int cid) throws Exception
    {
        from.send(new PackageMessage(PackageMessage.END_CALL, true, cid));
        // After the end-call package, B must be back at status 0 within ten seconds.
        assertTrue(Users.await(10000, () -> status() == 0));
    }

    @Test
    public void ringAnswerEnd() throws Exception
    {
        ring(a, 1);
        // the buddy list is changed on the event thread
        assertTrue(Users.await(2000, () -> Users.api.events.size() == 1));
        // While ringing, the shared events list holds exactly one entry. After accepting, it must
        // empty again and stay empty after the call ends.
        b.getConferenceManipulator().accept();
        Element accepted = a.nextPackage(PackageMessage.ACCEPTED, 5000);
        // B's acceptance does not claim ownership of the call.
        assertEquals("false", accepted.getAttribute("owner"));
        assertTrue(Users.await(5000, () -> status() == 1 || status() == 2));
        assertTrue(Users.await(2000, () -> Users.api.events.size() == 0));
        end(a, 1);
        assertEquals(0, Users.api.events.size());
    }

    @Test
    public void declineAndNoAnswer() throws Exception
    {
        ring(a, 2);
        // Closing with a reason sends the matching package first and then an end-call package.
        b.getConferenceManipulator().close(IAVCConferenceManipulator.CLOSE_REASON_DECLINED);
        assertNotNull(a.nextPackage(PackageMessage.DECLINED, 5000));
        assertNotNull(a.nextPackage(PackageMessage.END_CALL, 5000));
        assertTrue(Users.await(10000, () -> status() == 0));
        ring(a, 3);
        b.getConferenceManipulator().close(IAVCConferenceManipulator.CLOSE_REASON_NO_ANSWER);
        assertNotNull(a.nextPackage(PackageMessage.NO_ANSWER, 5000));
        assertNotNull(a.nextPackage(PackageMessage.END_CALL, 5000));
        assertTrue(Users.await(10000, () -> status() == 0));
    }

    @Test
    public void refusals() throws Exception
    {
        ring(a, 4);
        // A second caller while B is ringing is refused as busy, and the refusal carries that
        // caller's call id 9.
        c.send(request(9));
        assertEquals("9", c.nextPackage(PackageMessage.BUSY, 5000).getAttribute("id"));
        end(a, 4);

        // With do-not-disturb on, C is refused without ringing. The setting is switched off again
        // for the next steps.
        b.getConfigurator().setProperty("DoNotDisturb", Boolean.TRUE);
        c.send(request(10));
        assertNotNull(c.nextPackage(PackageMessage.DO_NOT_DISTURB, 5000));
        b.getConfigurator().setProperty("DoNotDisturb", Boolean.FALSE);

        // Five calls from C ring and are ended unanswered. Request 20 is then declined and ended
        // at once, leaving B at status 0.
        for (int i = 0; i < 5; i++)
        {
            ring(c, 11 + i);
            end(c, 11 + i);
        }
        c.send(request(20));
        assertNotNull(c.nextPackage(PackageMessage.DECLINED, 5000));
        assertNotNull(c.nextPackage(PackageMessage.END_CALL, 5000));
        assertEquals(0, status());
    }
}
