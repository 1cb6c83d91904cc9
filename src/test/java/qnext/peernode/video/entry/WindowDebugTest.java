package qnext.peernode.video.entry;

import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.Test;

import qnext.peernode.video.Users;

/**
 * With the registry switch set before the plug-in loads, Alice's window in a video call with the
 * far end Bob opens JMF's registry window (Advanced).
 */
public class WindowDebugTest
{
    @Test
    public void advancedOpensRegistry() throws Exception
    {
        System.setProperty("AVC.ShowRegistry", "true");
        int port = Users.freePort();
        Users.start(1, "Alice", port, Users.peers(2, Users.freePort()), null);
        WindowPlacesTest.bob = new Users.FarEnd(2, "Bob", port);
        assertTrue(Users.await(5000, () -> Users.api.getNode(2).isOnline()));
        WindowPlacesTest.call("perform.video");

        WindowPlacesTest.token("advanced", "AVCWindow.Answer");
        assertTrue(Users.await(5000, () -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getClass().getName().equals("JMFRegistry"))
                    return true;
            return false;
        }));
    }
}
