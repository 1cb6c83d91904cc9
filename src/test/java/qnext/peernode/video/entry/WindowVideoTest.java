/*
 * Drives a live three-user video call from the window's controls and checks the result in the
 * conference state. Before any test, call() starts Alice in this JVM and Bob and Carol as
 * auto-answer child processes, then calls Bob from his node menu and waits for the call window.
 * The static fields stay shared across tests, and NAME_ASCENDING fixes the run order the later
 * tests rely on: d_ turns always-on-top on and g_ turns it off, and e_ invites Carol before f_
 * removes Bob. The helpers send skin tokens through the window's callback, right-click entries and
 * reduce popup menus to bit masks.
 */
package qnext.peernode.video.entry;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinWindow;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.Users;

/**
 * Alice (this JVM, controller) calls Bob (auto answer) in video mode; the window's controls, its
 * popup menu and the per-user controls of Bob's entry do what they name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowVideoTest
{
    /**
     * Alice's API, the conference of the running call and the call window; call() fills them and
     * every test works on that same call.
     */
    static IAVCApi avc;
    static IAVCConferenceManipulator conf;
    static SkinFrame frame;
    /**
     * Child processes for the other two users; end() destroys both after the last test.
     */
    static Process bob, carol;

    @BeforeClass
    public static void call() throws Exception
    {
        // One free port per user. Alice receives the peers as a uid-to-port map, and each child
        // receives them as text such as "1=a,3=c".
        int a = Users.freePort(), b = Users.freePort(), c = Users.freePort();
        Map peers = new HashMap();
        peers.put(2, b);
        peers.put(3, c);
        avc = Users.start(1, "Alice", a, peers, null);
        bob = Users.child(2, "Bob", b, "1=" + a + ",3=" + c, Users.config("<autoanswer>true</autoanswer>"));
        carol = Users.child(3, "Carol", c, "1=" + a + ",2=" + b, Users.config("<autoanswer>true</autoanswer>"));
        // Bob must be seen online, within 20 s, before his node menu can call him.
        assertTrue(Users.await(20000, () -> Users.api.getNode(2).isOnline()));
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        // Clicking the first item of Bob's node menu starts the call; the wait below only passes
        // once a call window appears.
        Users.node.createNodeMenu(menu, 2);
        ((AbstractButton) menu.getComponent(0)).doClick();
        // The lambda assigns frame as it polls, so frame is set as soon as a visible call window
        // shows InCall as the string "true".
        assertTrue(Users.await(30000, () -> (frame = findFrame()) != null
            && "true".equals(frame.getSkinContentPane().getClientProperty("InCall"))));
        conf = avc.getConferenceManipulator();
        // Bob's picture shown: his entry has media
        assertTrue(Users.await(30000, () -> popup(2).getComponent(2).isEnabled()));
        // The check above leaves Bob's popup open, so its menu selection is cleared before the
        // tests start.
        closePopup();
    }

    @AfterClass
    public static void end()
    {
        bob.destroy();
        carol.destroy();
    }

    static SkinFrame findFrame()
    {
        // Returns the first visible SkinFrame whose content pane has any InCall property, or null
        // while none exists yet, which lets await keep polling.
        for (Frame f : Frame.getFrames())
            if (f instanceof SkinFrame && f.isVisible() && ((SkinFrame) f).getSkinContentPane().getClientProperty("InCall") != null)
                return (SkinFrame) f;
        return null;
    }

    static Component find(String name)
    {
        // Looks a component up by the name it is registered under on the call window's skin
        // content pane.
        return (Component) frame.getSkinContentPane().findComponent(name, Component.class);
    }

    /** The window's action for a token, as the skin calls it, on the event thread. */
    static void token(SkinFrame window, String token, String component) throws Exception
    {
        // Reads SkinWindow's private callback by reflection, so the token reaches the same
        // parseAction the skin uses. The array is {"action", "avc", token, component} with
        // lastIndex 3, and invokeAndWait makes the action finish before the caller asserts.
        Field f = SkinWindow.class.getDeclaredField("callback");
        f.setAccessible(true);
        ApplicationCallback cb = (ApplicationCallback) f.get(window.getSkinContentPane());
        InstanceQuery c = (InstanceQuery) window.getSkinContentPane().findComponent(component, InstanceQuery.class);
        SwingUtilities.invokeAndWait(() -> cb.parseAction(c, new String[] {"action", "avc", token, component}, 3));
    }

    static void token(String token, String component) throws Exception
    {
        token(frame, token, component);
    }

    static DropTarget dropTarget(Component c)
    {
        // Depth-first search that returns the first drop target found on c or on one of its
        // descendants, and null if there is none.
        if (c.getDropTarget() != null)
            return c.getDropTarget();
        if (c instanceof java.awt.Container)
            for (Component k : ((java.awt.Container) c).getComponents())
                if (dropTarget(k) != null)
                    return dropTarget(k);
        return null;
    }

    /** Right-click on the entry of uid; returns the popup shown. */
    static JPopupMenu popup(int uid) throws Exception
    {
        // Presses the right button 5 px inside the entry's bottom-right corner, on the event
        // thread. The popup then sits first on the menu selection path; if no popup opened, the
        // path is empty and indexing it throws.
        Component c = find("AVCEntryVideo.Contents." + uid);
        SwingUtilities.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, c.getWidth() - 5, c.getHeight() - 5, 1, true, MouseEvent.BUTTON3));
        });
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return (JPopupMenu) path[0];
    }

    static void closePopup()
    {
        // Clears the menu selection path, which closes the popup so the next popup() reads a fresh
        // path.
        MenuSelectionManager.defaultManager().clearSelectedPath();
    }

    static int mask(JPopupMenu m, boolean checked)
    {
        // Bit n stands for the n-th JMenuItem; only menu items are counted, so other children do
        // not shift the bits. checked reads isSelected, otherwise isEnabled. For example, if only
        // the 2nd and 3rd items are enabled, the result is 0x2 | 0x4 = 6.
        int r = 0;
        for (int i = 0, n = 0; i < m.getComponentCount(); i++)
            if (m.getComponent(i) instanceof JMenuItem)
            {
                JMenuItem it = (JMenuItem) m.getComponent(i);
                r |= (checked ? it.isSelected() : it.isEnabled()) ? 1 << n : 0;
                n++;
            }
        return r;
    }

    @Test
    public void a_popupMasksAndMuteUserItem() throws Exception
    {
        // another user's entry, controller, in call with media: all but Answer, Resume, SetStatus, debug items
        JPopupMenu m = popup(2);
        // The expected enabled mask is 0x376, meaning items 1, 2, 4, 5, 6, 8 and 9 counting from
        // 0.
        assertEquals(0x2 | 0x4 | 0x10 | 0x20 | 0x40 | 0x100 | 0x200, mask(m, false));
        assertEquals(0, mask(m, true));
        // Clicks the item whose action command ends in MuteUser, on the event thread, before the
        // popup is closed.
        for (Component c : m.getComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getActionCommand().endsWith("MuteUser"))
                SwingUtilities.invokeAndWait(() -> ((JMenuItem) c).doClick());
        closePopup();
        assertTrue(Users.await(5000, () -> conf.getParticipantManipulator(2).isMuted()));
        m = popup(2);
        // Bob muted: MuteUser checked, and the call counts as muted (all others muted)
        assertEquals(0x10 | 0x20, mask(m, true));
        closePopup();
        // own entry: no per-user items
        m = popup(1);
        // Only bits 5, 6 and 7 must be clear; the other items of the own entry are not checked.
        assertEquals(0, mask(m, false) & (0x20 | 0x40 | 0x80));
        closePopup();
    }

    @Test
    public void b_entryMuteAndVolume() throws Exception
    {
        // Bob's sound is played
        assertTrue(Users.await(20000, () -> conf.getParticipantManipulator(2).getMediaManipulator(0).getBranchesUids().size() > 0));
        // Because a_ already muted Bob, the test records the starting state and only asserts that
        // the click flipped it.
        boolean muted = conf.getParticipantManipulator(2).isMuted();
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find("AVCEntryVideo.MuteUser.2")).doClick());
        assertTrue(Users.await(5000, () -> conf.getParticipantManipulator(2).isMuted() != muted));
        // The slider value must reach Bob's participant as exactly 30.
        SwingUtilities.invokeAndWait(() -> ((JSlider) find("AVCEntryVideo.Slider.Volume.2")).setValue(30));
        assertTrue(Users.await(5000, () -> conf.getParticipantManipulator(2).getVolume() == 30));
    }

    @Test
    public void c_holdAndMuteCall() throws Exception
    {
        // The same hold token is sent twice from the Answer component: the first pauses the
        // conference and the second resumes it.
        token("hold", "AVCWindow.Answer");
        assertTrue(Users.await(5000, () -> conf.isPaused()));
        token("hold", "AVCWindow.Answer");
        assertTrue(Users.await(5000, () -> !conf.isPaused()));
        // As in b_, mute is checked as a flip of the state it had before.
        boolean muted = conf.isMuted();
        token("mute", "AVCWindow.Answer");
        assertTrue(Users.await(5000, () -> conf.isMuted() != muted));
    }

    @Test
    public void d_alwaysOnTopKept() throws Exception
    {
        // The token must set the flag in three places: on the frame, in the configurator and in
        // the written configuration file.
        token("alwaysOnTop", "AVCWindow.Answer");
        assertTrue(frame.isAlwaysOnTop());
        assertTrue(avc.getConfigurator().getPropertyBool("AlwaysOnTop"));
        assertTrue(Files.readString(Users.api.configFile).contains("<always_on_top>true"));
    }

    @Test
    public void e_dropInvites() throws Exception
    {
        // A StringSelection of "3", Carol's uid, is dropped on the first drop target under the
        // content pane. The event subclass hands out t directly and makes acceptDrop and
        // dropComplete no-ops, so no drag session is needed.
        DropTarget dt = dropTarget(frame.getContentPane());
        Transferable t = new StringSelection("3");
        SwingUtilities.invokeAndWait(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(5, 5),
            DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
        {
            public boolean isDataFlavorSupported(DataFlavor f)
            {
                return t.isDataFlavorSupported(f);
            }

            public Transferable getTransferable()
            {
                return t;
            }

            public void acceptDrop(int action)
            {
            }

            public void dropComplete(boolean ok)
            {
            }
        }));
        // Passes once the conference has a participant for uid 3.
        assertTrue(Users.await(10000, () -> conf.getParticipantManipulator(3) != null));
    }

    @Test
    public void f_removeUser() throws Exception
    {
        // Sends the removeUser token from Bob's RemoveUser component and waits until the
        // conference no longer has participant 2.
        token("removeUser", "AVCEntryVideo.RemoveUser.2");
        assertTrue(Users.await(10000, () -> conf.getParticipantManipulator(2) == null));
    }

    @Test
    public void g_threePartTokenHandled() throws Exception
    {
        // the always-on-top set in d_ is toggled by a token sent in three parts (last index 2)
        Field f = SkinWindow.class.getDeclaredField("callback");
        f.setAccessible(true);
        ApplicationCallback cb = (ApplicationCallback) f.get(frame.getSkinContentPane());
        InstanceQuery c = (InstanceQuery) find("AVCWindow.Answer");
        SwingUtilities.invokeAndWait(() -> cb.parseAction(c, new String[] {"action", "avc", "alwaysOnTop"}, 2));
        assertFalse(frame.isAlwaysOnTop());
    }
}
