/*
 * Checks the options dialog against the configuration. open() sends the host's "properties" action
 * and waits for a showing SkinDialog, and the helpers reach its controls by the AVCOptions.<id>
 * names. The first test seeds the configuration, checks that the controls show it, flips each one
 * and presses OK, then verifies the configurator and the written file. It then shows that Cancel
 * and a window-closing event leave auto-answer as saved. The second test builds AvcOptionsDialog
 * directly and sends it three-part actions.
 */
package qnext.peernode.video.settings;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.SkinDialog;

import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCConfigurator;
import qnext.peernode.video.Users;
import qnext.services.api.SkinAPI;

/**
 * The options dialog opened by the host's properties command: filled from the configuration, OK
 * writes every control back (and the host's file), Cancel and the close button change nothing.
 */
public class OptionsDialogTest
{
    /**
     * The dialog found by the last open(); get, checked and click all act on it.
     */
    static SkinDialog dialog;

    static SkinDialog open() throws Exception
    {
        // Cleared so the wait needs a newly shown dialog; if several are showing, the last one in
        // Window.getWindows order is kept.
        dialog = null;
        Users.node.actionPerformed(Users.api.getClientThreadID(), "properties");
        assertTrue(Users.await(10000, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof SkinDialog && w.isShowing())
                    dialog = (SkinDialog) w;
            return dialog != null;
        }));
        return dialog;
    }

    static Object get(String id)
    {
        // The prefix matches SkinDialog registering each component as dialogId + "." + id.
        return dialog.getSkinContentPane().findComponent("AVCOptions." + id, Object.class);
    }

    static boolean checked(String id)
    {
        return ((AbstractButton) get(id)).isSelected();
    }

    static void click(String id) throws Exception
    {
        // doClick runs on the event thread, and invokeAndWait returns only after the action has
        // run.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) get(id)).doClick());
    }

    @Test
    public void filledFromAndWrittenToConfiguration() throws Exception
    {
        // Each seeded value is checked below: autoanswer false leaves AutoAnswer unchecked,
        // ring_controller true checks RingOut, and encode 2 selects VideoQuality index 2.
        IAVCApi avc = Users.start(1, "Alice", Users.freePort(), new HashMap(), Users.config(
            "<autoanswer>false</autoanswer><encode>2</encode><show_local_video>true</show_local_video>"
                + "<local_thumbnail>false</local_thumbnail><ring_controller>true</ring_controller>"
                + "<broadcast><video>false</video><audio>true</audio></broadcast>"));
        IAVCConfigurator cfg = avc.getConfigurator();
        open();
        assertFalse(checked("AutoAnswer"));
        assertTrue(checked("RingOut"));
        assertTrue(checked("ShowLocal"));
        assertFalse(checked("ShowLocalThumb"));
        assertFalse(checked("VideoEnable"));
        assertTrue(checked("AudioEnable"));
        assertEquals(2, ((JComboBox) get("VideoQuality")).getSelectedIndex());
        assertEquals(cfg.getDefaultVideoCapture().getName(), String.valueOf(((JComboBox) get("VideoDevices")).getSelectedItem()));

        // Each click flips the seeded value: AutoAnswer false to true, RingOut true to false,
        // ShowLocalThumb false to true, VideoEnable false to true and AudioEnable true to false;
        // quality then goes from 2 to 0.
        click("AutoAnswer");
        click("RingOut");
        click("ShowLocalThumb");
        click("VideoEnable");
        click("AudioEnable");
        SwingUtilities.invokeAndWait(() -> ((JComboBox) get("VideoQuality")).setSelectedIndex(0));
        // BasicSkinDialog disposes the dialog on any Close.* action after parseAction. The file is
        // polled for <encode>0</encode> because it may be written after the dialog closes.
        click("Close.Ok");
        assertTrue(Users.await(5000, () -> !dialog.isShowing()));
        assertTrue(Users.await(5000, () -> Files.exists(Users.api.configFile) && Files.readString(Users.api.configFile).contains("<encode>0</encode>")));
        assertTrue(cfg.getPropertyBool(IAVCConfigurator.PROP_AUTO_ANSWER));
        assertFalse(cfg.getPropertyBool(IAVCConfigurator.PROP_RING_CONTROLLER));
        assertTrue(cfg.getPropertyBool(IAVCConfigurator.PROP_SHOW_LOCAL_THUMBNAIL));
        assertTrue(cfg.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_VIDEO));
        assertFalse(cfg.getPropertyBool(IAVCConfigurator.PROP_BROADCAST_AUDIO));
        assertEquals(0, cfg.getPropertyInt(IAVCConfigurator.PROP_ENCODING_QUALITY));
        assertTrue(Files.readString(Users.api.configFile).contains("<autoanswer>true</autoanswer>"));

        // Cancel, then the close button: nothing changes
        open();
        // The reopened dialog shows the saved true; the click flips it to false before Cancel
        // closes the dialog.
        assertTrue(checked("AutoAnswer"));
        click("AutoAnswer");
        click("Close.Cancel");
        open();
        click("AutoAnswer");
        // The window-closing event triggers SkinDialog's DISPOSE_ON_CLOSE; the 300 ms sleep gives
        // any late write time to happen before auto-answer is checked as still true.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertTrue(Users.await(5000, () -> !dialog.isShowing()));
        Thread.sleep(300);
        assertTrue(cfg.getPropertyBool(IAVCConfigurator.PROP_AUTO_ANSWER));
    }

    @Test
    public void threePartCommandApplied() throws Exception
    {
        // The array lets the event-thread lambda return the dialog. The check box is selected
        // before AutoAnswer is sent, and both actions use lastIndex 2 with no tag. Close.Ok is
        // expected to leave a close result of 1.
        AvcOptionsDialog[] d = new AvcOptionsDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new AvcOptionsDialog(new SkinAPI(), null);
            InstanceCheckBox box = new InstanceCheckBox();
            box.setSelected(true);
            d[0].parseAction(box, new String[] {"action", "AVCOptions", "AutoAnswer"}, 2);
            d[0].parseAction(null, new String[] {"action", "AVCOptions", "Close.Ok"}, 2);
        });
        assertTrue(d[0].isAutoAnswer());
        assertEquals(1, d[0].getCloseResult());
    }
}
