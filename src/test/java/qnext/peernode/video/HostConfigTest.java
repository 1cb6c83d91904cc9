/*
 * Starts B in this JVM, sets AutoAnswer and writes the configuration, then checks that the host
 * file and getConfigurationData(2) hold the same text with the autoanswer element. It then starts
 * a child ExampleHost as B with that text and acts as A towards it. A RequestMessage must get an
 * ACCEPTED package within 20 s while the test sends no answer.
 */
package qnext.peernode.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.nio.file.Files;

import org.junit.Test;

import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;

/**
 * B's setting kept by the host and back after B restarts: restarted with AutoAnswer, B answers a
 * call at once.
 */
public class HostConfigTest
{
    @Test
    public void settingKeptAndBackAfterRestart() throws Exception
    {
        IAVCApi b = Users.start(2, "Bob", Users.freePort(), Users.peers(1, Users.freePort()), null);
        b.getConfigurator().setProperty("AutoAnswer", Boolean.TRUE);
        b.getConfigurator().writeConfiguration();
        String kept = Files.readString(Users.api.configFile);
        assertTrue(kept, kept.contains("<autoanswer>true</autoanswer>"));
        assertEquals(kept, Users.node.getConfigurationData(2));

        int port = Users.freePort();
        Process restarted = Users.child(2, "Bob", port, "1=" + Users.freePort(), kept);
        try
        {
            Users.FarEnd[] a = new Users.FarEnd[1];
            // The FarEnd constructor throws IOException until the child listens; await retries
            // every 100 ms for up to 30 s.
            assertTrue(Users.await(30000, () -> {
                try
                {
                    a[0] = new Users.FarEnd(1, "Alice", port);
                } catch (java.io.IOException e)
                {
                    return false;
                }
                return true;
            }));
            a[0].send(new RequestMessage(100, 1, 1, "gsm/rtp", "h263/rtp", 15f, new Dimension(176, 144)));
            assertNotNull(a[0].nextPackage(PackageMessage.ACCEPTED, 20000));
        } finally
        {
            // The child is destroyed even when an assertion fails.
            restarted.destroy();
        }
    }
}
