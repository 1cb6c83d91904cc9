/*
 * Drives one started user's capture API the way an outside plug-in would. Each test starts a
 * capture with startMedia and reacts to the capture's creation event from inside a media listener.
 * It then watches the events of the capture, and of any branch built on it, until the capture
 * closes itself. A shared listener registered once records every capture event as "type:action".
 * Tests clear that record or look only for the closing action 6 of their own type.
 */
package qnext.peernode.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.media.protocol.PushBufferDataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCGraphBranchParams;
import qnext.peernode.video.IAVCApi;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.MediaUtility;
import qnext.peernode.video.Users;

/**
 * Another plug-in in this JVM uses only IAVCApi: it starts a capture, builds its own branch on
 * it, reads the branch's output and drops it again, outside any call.
 */
public class MediaApiTest
{
    /**
     * Started once for the whole class, so every test shares this user and every listener added to
     * it.
     */
    private static IAVCApi api;
    /** "type:action" of every capture media event the API delivers */
    private static final List captures = new Vector();

    @BeforeClass
    public static void start() throws Exception
    {
        // Starts user 1 on a free port, with a peer map holding user 2, and registers the shared
        // recorder that later tests read.
        api = Users.start(1, "Alice", Users.freePort(), Users.peers(2, Users.freePort()), null);
        api.addMediaListener(e -> captures.add(e.getMediaInfo().getType() + ":" + e.getAction()));
    }

    /** A branch built on event 0 is processed, started, read, stopped, started, destroyed; the capture then closes. */
    @Test
    public void branchOnTheVideoCapture() throws Exception
    {
        // A Vector, because listeners append to it while the test thread polls it.
        final List events = new Vector();
        // A one-element array lets the anonymous listener hand the created branch uid back to the
        // test.
        final IAVCUid[] branch = new IAVCUid[1];
        final IAVCMediaListener own = e -> events.add(e.getAction());
        // The branch is built inside the listener on the video capture's creation event (action 0,
        // type 1). A failure is rethrown unchecked because mediaUpdate declares no exception.
        api.addMediaListener(new IAVCMediaListener()
        {
            public void mediaUpdate(AVCEventMedia e)
            {
                try
                {
                    if (e.getAction() == 0 && e.getMediaInfo().getType() == 1)
                        branch[0] = ((IAVCMediaManipulator) e.getMediaInfo()).createGraphBranch(new AVCGraphBranchParams("h263/rtp"), own);
                } catch (Exception x)
                {
                    throw new RuntimeException(x);
                }
            }
        });
        // startMedia returns false here. The branch events then arrive through the listeners and
        // are awaited for up to 20 seconds.
        assertFalse(api.startMedia(1));
        assertTrue(events.toString(), Users.await(20000, () -> events.equals(List.of(1, 2))));
        IAVCMediaManipulator video = api.getMediaManipulator(1);
        assertEquals("h263/rtp", video.getOutputFormat(branch[0]).getEncoding());
        PushBufferDataSource out = (PushBufferDataSource) video.getOutputStream(branch[0]);
        // countReads gives a counter that grows as buffers are read from the branch output. More
        // than five reads shows that data flows.
        final int[] read = Users.countReads(out);
        assertTrue(Users.await(5000, () -> read[0] > 5));
        // Stopping adds event 3, and starting again adds 2 once more. Destroying adds 4, after
        // which the capture reports its close as "1:6".
        video.stopGraphBranch(branch[0]);
        video.startGraphBranch(branch[0]);
        video.destroyGraphBranch(branch[0]);
        assertTrue(captures.toString(), Users.await(10000, () -> captures.contains("1:6")));
        assertEquals(List.of(1, 2, 3, 2, 4), events);
        // Once the capture is closed, the API no longer hands out a manipulator for type 1.
        assertNull(api.getMediaManipulator(1));
        out.disconnect();
    }

    /** A branch to an encoding nobody makes fails (event 5); its processor is closed, no JMF thread of it stays. */
    @Test
    public void failedBranchIsClosed() throws Exception
    {
        // A snapshot of live threads, so that only threads started during this test are checked at
        // the end.
        final Set before = Thread.getAllStackTraces().keySet();
        final List events = new Vector();
        IAVCMediaListener maker = new IAVCMediaListener()
        {
            public void mediaUpdate(AVCEventMedia e)
            {
                try
                {
                    if (e.getAction() == 0 && e.getMediaInfo().getType() == 1)
                        ((IAVCMediaManipulator) e.getMediaInfo()).createGraphBranch(new AVCGraphBranchParams("xyz/rtp"), x -> events.add(x.getAction()));
                } catch (Exception x)
                {
                    throw new RuntimeException(x);
                }
            }
        };
        // Cleared before starting, so an earlier test's "1:6" cannot satisfy the wait below.
        captures.clear();
        api.addMediaListener(maker);
        assertFalse(api.startMedia(1));
        // Event 5 reports that no branch could be built for xyz/rtp.
        assertTrue(events.toString(), Users.await(20000, () -> events.contains(5)));
        // Removed so that later type 1 captures do not try the failing branch again.
        api.removeMediaListener(maker);
        assertTrue(captures.toString(), Users.await(10000, () -> captures.contains("1:6")));
        captures.clear();
        // Every thread that is new since the snapshot must have a name not starting with "JMF
        // thread". This is polled for up to five seconds.
        assertTrue(Users.await(5000, () -> Thread.getAllStackTraces().keySet().stream()
            .allMatch(t -> before.contains(t) || !t.getName().startsWith("JMF thread"))));
    }

    /** A graph closes without a source, and a second time. */
    @Test
    public void graphClosesWithoutSource()
    {
        // close must work before any source is set, and a second time, without throwing.
        GraphBuilder graph = new GraphBuilder(MediaUtility.getInstance());
        graph.close();
        graph.close();
    }

    /** A capture nobody builds a branch on closes itself; a listener may remove itself meanwhile. */
    @Test
    public void captureWithoutBranchCloses() throws Exception
    {
        final List after = new Vector();
        api.addMediaListener(new IAVCMediaListener()
        {
            public void mediaUpdate(AVCEventMedia e)
            {
                // The listener removes itself from inside its own callback, while the event is
                // still being delivered.
                api.removeMediaListener(this);
            }
        });
        // Registered after the self-removing listener. It must still receive both the opening
        // event 0 and the closing event 6.
        api.addMediaListener(e -> after.add(e.getAction()));
        assertFalse(api.startMedia(0));
        assertTrue(captures.toString(), Users.await(20000, () -> captures.contains("0:6")));
        assertTrue(captures.contains("0:0"));
        assertTrue(after.toString(), after.contains(0) && after.contains(6));
        assertNull(api.getMediaManipulator(0));
    }
}
