/*
 * Three tests run in name order and share one started user 1, a far end as user 2, and the current
 * window. The first test ends inside an audio call that the second uses and then hangs up; the
 * third places its own call. call makes this JVM call the far end through the node's action,
 * answers from the far end, and finds the window that is in call; hangUp ends the call through
 * that window. Mouse events run on the event thread, and positions are compared in content-pane
 * coordinates.
 */
package qnext.peernode.video.entry;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.qnext.skin.SkinFrame;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.Users;
import qnext.peernode.video.protocol.PackageMessage;

/**
 * Alice (this JVM, controller) calls the far end Bob again and again: where she moved her own
 * thumbnail and her always-on-top choice are kept for the next calls; in an audio call she edits
 * her own status text in her row; with ring-out she hears it ring until Bob answers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowPlacesTest
{
    static IAVCApi avc;
    static Users.FarEnd bob;
    static SkinFrame frame;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = Users.freePort();
        avc = Users.start(1, "Alice", port, Users.peers(2, Users.freePort()), null);
        bob = new Users.FarEnd(2, "Bob", port);
        assertTrue(Users.await(5000, () -> Users.api.getNode(2).isOnline()));
    }

    /** Alice calls Bob, who answers; returns once her window is in call. */
    static void call(String action) throws Exception
    {
        // Reads the call id from the request the far end receives, then replies with ringing and
        // accepted for that id.
        Users.node.actionPerformed(2, action);
        int cid = Integer.parseInt(bob.next("request", 5000).getAttribute("id"));
        bob.send(new PackageMessage(PackageMessage.RINGING, false, cid));
        bob.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        // Reset so that a window from the previous call cannot satisfy the wait.
        frame = null;
        assertTrue(Users.await(10000, () -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof SkinFrame && f.isShowing() && "true".equals(((SkinFrame) f).getSkinContentPane().getClientProperty("InCall")))
                    frame = (SkinFrame) f;
            return frame != null;
        }));
    }

    static void hangUp() throws Exception
    {
        token("endcall", "AVCWindow.Answer");
        // Status 0 means no call is left.
        assertTrue(Users.await(10000, () -> avc.getConferenceManipulator().getStatus() == 0));
    }

    static Component find(String name)
    {
        return (Component) frame.getSkinContentPane().findComponent(name, Component.class);
    }

    static void token(String token, String component) throws Exception
    {
        WindowVideoTest.token(frame, token, component);
    }

    static void mouse(Component c, int id, int x, int y) throws Exception
    {
        // A left-button event with one click and no popup trigger, dispatched on the event thread.
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** Where c is in the window. */
    static Point at(Component c)
    {
        // Converts the component's origin into content-pane coordinates, so a move is measured the
        // same whatever the parent.
        return SwingUtilities.convertPoint(c, 0, 0, frame.getContentPane());
    }

    @Test
    public void a_thumbnailPlaceAndAlwaysOnTopKept() throws Exception
    {
        call("perform.video");
        Component own = find("AVCEntryVideo.Contents.1");
        // The entry for uid 1 is Alice's own. It must be showing at the drag size before it is
        // dragged.
        assertTrue(Users.await(5000, () -> own.isShowing() && own.getPreferredSize().equals(AvcEntryVideo.DRAG_SIZE)));
        Point before = at(own);
        mouse(own, MouseEvent.MOUSE_PRESSED, 10, 10);
        mouse(own, MouseEvent.MOUSE_DRAGGED, 40, 50);
        // Press at (10, 10), then drag and release at (40, 50): a move of 30 right and 40 down, so
        // an origin at (100, 80) becomes (130, 120).
        mouse(own, MouseEvent.MOUSE_RELEASED, 40, 50);
        Point moved = at(own);
        assertEquals(new Point(before.x + 30, before.y + 40), moved);
        // Always-on-top is turned on before hanging up, and the audio call below expects it to be
        // kept.
        token("alwaysOnTop", "AVCWindow.Answer");
        hangUp();

        call("perform.video");
        // the new call's own entry, docked again
        Component[] again = new Component[1];
        // Waits for a component other than own, showing at drag size, and then for it to reach the
        // place stored by the drag.
        assertTrue(Users.await(5000, () -> (again[0] = find("AVCEntryVideo.Contents.1")) != own && again[0].isShowing()
            && again[0].getPreferredSize().equals(AvcEntryVideo.DRAG_SIZE)));
        assertTrue(Users.await(3000, () -> moved.equals(at(again[0]))));
        hangUp();

        // a window of the other mode: opened anew, always on top
        call("perform.audio");
        // A window of audio mode is opened anew and must still be on top.
        assertTrue(frame.isAlwaysOnTop());
    }

    @Test
    public void b_ownStatusEditedInPlace() throws Exception
    {
        // Uses the audio call's window that a_thumbnailPlaceAndAlwaysOnTopKept left open.
        JList list = (JList) RingTest.find(frame.getSkinContentPane(), JList.class);
        token("setstatus", "AVCWindow.Answer");
        // The setstatus token puts a text field inside the list, and posting its action commits
        // the text.
        JTextField editor = (JTextField) RingTest.find(list, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            editor.setText("Back at five");
            editor.postActionEvent();
        });
        // Alice's row, uid 1, must end with the new status after a dash.
        assertTrue(Users.await(3000, () -> RingTest.row(list, 1).endsWith(" - Back at five")));
        hangUp();
    }

    @Test
    public void c_ringOutUntilAnswered() throws Exception
    {
        // Ring-out is set before the call. The call is placed by hand because call sends ringing
        // and accepted back to back, leaving no moment to see the ring.
        avc.getConfigurator().setProperty("RingController", Boolean.TRUE);
        Users.node.actionPerformed(2, "perform.video");
        int cid = Integer.parseInt(bob.next("request", 5000).getAttribute("id"));
        bob.send(new PackageMessage(PackageMessage.RINGING, false, cid));
        // The ringing package starts the local ring, and the accepted package stops it.
        assertTrue(Users.await(5000, () -> !RingTest.ringer().isIdle()));
        bob.send(new PackageMessage(PackageMessage.ACCEPTED, false, cid));
        assertTrue(Users.await(5000, () -> RingTest.ringer().isIdle()));
        avc.getConferenceManipulator().close(0);
    }
}
