/*
 * Two tests run in name order and share state. The first starts Bob in this JVM, has a far end
 * Alice call him, and keeps that far end and the ringing window in static fields that the second
 * test reuses. The window is found among AWT frames, and its state is read through client
 * properties of its content pane. The ringer is found by scanning live threads. UI actions go
 * through invokeAndWait, so checks run after the action has taken effect.
 */
package qnext.peernode.video.entry;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinWindow;

import qnext.peernode.video.Users;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;

/**
 * Bob (this JVM) is called by the far end Alice in audio mode: his window rings until he answers
 * through it; then the statuses Alice announces for another member show in that member's row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RingTest
{
    static Users.FarEnd alice;
    static SkinFrame frame;

    static Ringer ringer()
    {
        // Returns the first live thread that is a Ringer, or null if none is running.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof Ringer)
                return (Ringer) t;
        return null;
    }

    static Object flag(String name)
    {
        return frame.getSkinContentPane().getClientProperty(name);
    }

    @Test
    public void a_ringsUntilAnsweredInTheWindow() throws Exception
    {
        int port = Users.freePort();
        Users.start(2, "Bob", port, Users.peers(1, Users.freePort()), null);
        alice = new Users.FarEnd(1, "Alice", port);
        alice.send(new RequestMessage(100, 1, 1, "gsm/rtp", "h263/rtp", 15f, new Dimension(176, 144)));
        // Keeps the last showing SkinFrame and waits until its Calling flag is the string "true".
        assertTrue(Users.await(10000, () -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof SkinFrame && f.isShowing())
                    frame = (SkinFrame) f;
            return frame != null && "true".equals(flag("Calling"));
        }));
        // the ring tone is played and the bell flag blinks
        assertTrue(Users.await(2000, () -> !ringer().isIdle()));
        Set seen = new HashSet();
        // seen.add returns false for a value already recorded. The predicate therefore holds only
        // at the poll that adds the second of AudioOn and AudioOff, which shows that the flag
        // alternates.
        assertTrue(Users.await(3000, () -> seen.add(flag("Conference.Ring")) && seen.contains("AudioOn") && seen.contains("AudioOff")));
        // a second request to blink keeps it blinking
        Field f = SkinWindow.class.getDeclaredField("callback");
        f.setAccessible(true);
        AvcWindow window = (AvcWindow) f.get(frame.getSkinContentPane());
        // Runs on the event thread. Blinking must go on alternating afterwards.
        SwingUtilities.invokeAndWait(() -> window.setBlinking(true));
        seen.clear();
        assertTrue(Users.await(3000, () -> seen.add(flag("Conference.Ring")) && seen.contains("AudioOn") && seen.contains("AudioOff")));

        // ringing, not the controller: the popup offers Answer, End, Always on top and Properties
        java.awt.Component avatar = (java.awt.Component) frame.getSkinContentPane().findComponent("AVCWindow.Panel.Avatar", InstanceQuery.class);
        // A right-button press at (5, 5) marked as a popup trigger. The opened popup is the first
        // element of the menu selection path.
        SwingUtilities.invokeAndWait(() -> avatar.dispatchEvent(new MouseEvent(avatar, MouseEvent.MOUSE_PRESSED, 0,
            MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // The expected mask is 0x303, with four bits as WindowVideoTest.mask reports them.
        assertEquals(0x1 | 0x2 | 0x100 | 0x200, WindowVideoTest.mask(menu, false));
        WindowVideoTest.closePopup();

        WindowVideoTest.token(frame, "answer", "AVCWindow.Answer");
        assertNotNull(alice.nextPackage(PackageMessage.ACCEPTED, 5000));
        assertTrue(ringer().isIdle());
        // After answering, the flag rests at AudioOn across the wait instead of alternating.
        Thread.sleep(1500);
        assertEquals("AudioOn", flag("Conference.Ring"));
    }

    @Test
    public void b_memberStatusShownInItsRow() throws Exception
    {
        // Names member 3 Carol. Each following message with a status key must change that member's
        // row text.
        alice.send(new PackageMessage(10, true, 1, 3, 0, "Carol"));
        Map texts = new HashMap();
        texts.put("5", "Carol is busy");
        texts.put("6", "Carol does not want to be disturbed");
        texts.put("7", "Carol does not answer");
        texts.put("8", "Carol declined the call");
        JList list = (JList) find(frame.getSkinContentPane(), JList.class);
        for (Object s : texts.keySet())
        {
            alice.send(new PackageMessage(13, true, 1, 3, 0, (String) s));
            // HashMap order is unspecified, but each status is awaited and checked on its own.
            assertTrue(s.toString(), Users.await(3000, () -> texts.get(s).equals(row(list, 3))));
        }
    }

    /** The text of uid's row as the list renders it. */
    static String row(JList list, int uid)
    {
        // Renders each row as not selected and not focused. It returns null when no row has the
        // uid, so the poll that calls it keeps waiting.
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
            ParticipantInfo p = (ParticipantInfo) list.getModel().getElementAt(i);
            if (p.getUid() == uid)
                return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, p, i, false, false)).getText();
        }
        return null;
    }

    /**
     * A depth-first search in child order that returns the first component of the type. A matching
     * subtree is searched twice with the same result, and the search returns null if nothing
     * matches.
     */
    static java.awt.Component find(java.awt.Container c, Class type)
    {
        for (java.awt.Component k : c.getComponents())
        {
            if (type.isInstance(k))
                return k;
            if (k instanceof java.awt.Container && find((java.awt.Container) k, type) != null)
                return find((java.awt.Container) k, type);
        }
        return null;
    }
}
