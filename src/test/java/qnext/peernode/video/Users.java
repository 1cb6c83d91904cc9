package qnext.peernode.video;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.protocol.PushBufferDataSource;

import org.w3c.dom.Element;

import qnext.external.services.common.xml.dom.util.XmlSerializable;
import qnext.external.services.common.xml.dom.util.XmlUtils;
import qnext.peernode.video.protocol.AVCSerializable;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.PeerMenuAPI;
import standin.media.MediaStandIns;

/**
 * Starts users for the tests as the example host does: the plug-in of this JVM (one per JVM), the
 * other users as child processes of the example host, or as a far end of the link that the test
 * speaks the protocol through.
 */
public final class Users
{
    /** The host api and the plug-in of this JVM's user. */
    public static PeerMenuAPI api;
    public static VideoNode node;
    private static int ownPort;

    private Users()
    {
    }

    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Starts this JVM's user: host api, media stand-ins, the plug-in loaded by name with its
     * configuration (null = none), initialize, then the links.
     *
     * @param peers uid (Integer) to port (Integer)
     */
    public static IAVCApi start(int uid, String name, int port, Map peers, String config) throws Exception
    {
        api = new PeerMenuAPI(uid, name, null, "localhost", port, peers);
        ownPort = port;
        api.configFile = Files.createTempDirectory("avc-config").resolve(String.valueOf(uid));
        MediaStandIns.register(name);
        node = (VideoNode) Class.forName("qnext.peernode.video.VideoNode").getDeclaredConstructor().newInstance();
        node.setApi(api);
        if (config != null)
            node.setConfigurationData(uid, config);
        node.initialize();
        api.plugin = node;
        api.connect();
        return (IAVCApi) node.getPeerNodeAPI();
    }

    /**
     * Starts another user as a child process of the example host, with its configuration
     * (null = none).
     */
    public static Process child(int uid, String name, int port, String peers, String config) throws IOException
    {
        Path dir = Files.createTempDirectory("avc-user" + uid);
        if (config != null)
            Files.writeString(dir.resolve(String.valueOf(uid)), config);
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + dir, "-cp", cp, "qnext.client.ExampleHost", "uid=" + uid, "name=" + name, "port=" + port,
            "peers=" + peers, "config=" + dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File("target", "user" + uid + "-" + System.nanoTime() + ".log"));
        return pb.start();
    }

    /**
     * A configuration with the given elements set, e.g. "&lt;autoanswer&gt;true&lt;/autoanswer&gt;".
     */
    public static String config(String elements)
    {
        return "<conference>" + elements + "</conference>";
    }

    /**
     * Waits up to ms for the condition.
     */
    public static boolean await(long ms, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            Boolean b = null;
            try
            {
                b = condition.call();
            } catch (RuntimeException e)
            {
                // not there yet
            }
            if (Boolean.TRUE.equals(b))
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Connects to and starts out, counting each read of its first stream; a failed read counts
     * all the same.
     */
    public static int[] countReads(PushBufferDataSource out) throws IOException
    {
        final int[] read = new int[1];
        out.connect();
        out.getStreams()[0].setTransferHandler(s -> {
            try
            {
                s.read(new Buffer());
            } catch (IOException e)
            {
                // counted all the same
            }
            read[0]++;
        });
        out.start();
        return read;
    }

    /**
     * The far end of a link to this JVM's user, acting as user uid: what the test sends arrives
     * as that user's messages; what the plug-in sends to that user is queued as XML.
     */
    public static final class FarEnd implements BroadcastNode
    {
        public final int uid;
        private final ObjectOutputStream out;
        private final BlockingQueue received = new LinkedBlockingQueue();
        private final Socket socket;

        public FarEnd(int uid, String name, int port) throws Exception
        {
            this.uid = uid;
            socket = new Socket("localhost", port);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[] {uid, name, null});
            out.flush();
            final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.readObject();
            Thread t = new Thread(() -> {
                try
                {
                    for (;;)
                    {
                        Object o = in.readObject();
                        if (o instanceof byte[])
                            received.add(((AVCSerializable) new ObjectInputStream(new ByteArrayInputStream((byte[]) o)).readObject()).getString());
                    }
                } catch (Exception e)
                {
                    // link closed
                }
            }, "Far end " + uid);
            t.setDaemon(true);
            t.start();
            // what this JVM's user sends to a user not yet online is dropped
            if (port == ownPort && !await(5000, () -> api.getNode(uid).isOnline()))
                throw new IOException("No link to user " + uid);
        }

        /** Sends the message as this user. */
        public void send(XmlSerializable msg)
        {
            MessageCodec.sendXml(this, msg);
        }

        /** The next message of the given kind (package, request, ...) within ms, as its element; null if none. */
        public Element next(String kind, long ms) throws InterruptedException
        {
            long end = System.currentTimeMillis() + ms;
            for (;;)
            {
                String xml = (String) received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (xml == null)
                    return null;
                Element e = (Element) XmlUtils.parse(xml).getDocumentElement().getFirstChild();
                if (e.getTagName().equals(kind))
                    return e;
            }
        }

        /** The next package message with that rid within ms; null if none. */
        public Element nextPackage(int rid, long ms) throws InterruptedException
        {
            long end = System.currentTimeMillis() + ms;
            for (Element e; (e = next("package", end - System.currentTimeMillis())) != null;)
                if (e.getAttribute("rid").equals(String.valueOf(rid)))
                    return e;
            return null;
        }

        public void close() throws IOException
        {
            socket.close();
        }

        public void broadcast(Object o)
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(o);
                synchronized (out)
                {
                    out.writeObject(bytes.toByteArray());
                    out.flush();
                }
            } catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public int getActiveThreadID()
        {
            return uid;
        }

        public String getActiveThreadName()
        {
            return "Far " + uid;
        }

        public void addListener(BroadcastNodeListener l)
        {
        }

        public void removeListener(BroadcastNodeListener l)
        {
        }
    }

    public static Map peers(int uid, int port)
    {
        Map m = new HashMap();
        m.put(uid, port);
        return m;
    }
}
