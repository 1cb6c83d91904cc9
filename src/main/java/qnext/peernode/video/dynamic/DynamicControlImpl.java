package qnext.peernode.video.dynamic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import qnext.peernode.video.settings.AVCConfig;

/**
 * Measures a data rate from samples. Samples are summed into points, each
 * covering at least avc.measure.time.min / avc.measure.points.min ms, and at
 * most avc.measure.points.capacity points are kept. Once enough points, bytes
 * and time are held, the points of the lowest and highest rates are cut and
 * the rate of the rest is reported, at most every avc.measure.time.report.min
 * ms. Measuring runs on the thread that adds the sample that makes it due.
 */
public class DynamicControlImpl implements DynamicControl
{
    private final int uid;
    private final int capacity;
    private final int pointsMin;
    private final int dataMin;
    private final int timeMin;
    private final int lowerCut;
    private final int upperCut;
    private final int reportMin;
    private final long pointTime;

    /**
     * Points as { start time, byte count }, oldest first; the last one is still
     * filling. Also the lock of the state below.
     */
    private final LinkedList points = new LinkedList();
    private boolean running = false;
    private long lastReport = 0;
    private DynamicControlListener listener = null;

    /**
     * @param uid passed on to the listener
     * @param atController true when measuring at the conference controller
     * @param outgoing true when measuring sent data
     */
    public DynamicControlImpl(int uid, boolean atController, boolean outgoing, AVCConfig config)
    {
        this.uid = uid;
        capacity = config.getInt("avc.measure.points.capacity");
        pointsMin = config.getInt("avc.measure.points.min");
        dataMin = config.getInt("avc.measure.data.min");
        timeMin = config.getInt("avc.measure.time.min");
        lowerCut = config.getInt("avc.measure.points.lower.cut");
        upperCut = config.getInt("avc.measure.points.upper.cut");
        reportMin = config.getInt("avc.measure.time.report.min");
        pointTime = timeMin / pointsMin;
    }

    public void setListener(DynamicControlListener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        synchronized (points)
        {
            points.clear();
            lastReport = 0;
            running = true;
        }
    }

    public void stop()
    {
        synchronized (points)
        {
            running = false;
            points.clear();
        }
    }

    public void addSample(DataSample sample)
    {
        Measurement measurement = null;
        synchronized (points)
        {
            if (!running)
                return;
            if (!points.isEmpty())
            {
                long[] last = (long[]) points.getLast();
                if (sample.time - last[0] < pointTime)
                {
                    last[1] += sample.size;
                    return;
                }
            }
            points.addLast(new long[] { sample.time, sample.size });
            if (points.size() > capacity)
                points.removeFirst();
            if (sample.time - lastReport >= reportMin)
                measurement = measure(sample.time);
        }
        if (measurement != null)
            listener.onMeasure(uid, measurement);
    }

    /**
     * Returns the rate of the completed points, or null while too little is
     * held. Each point's rate is its bytes over the time to the next point.
     */
    private Measurement measure(long now)
    {
        final int count = points.size() - 1;
        if (count < pointsMin || ((long[]) points.getLast())[0] - ((long[]) points.getFirst())[0] < timeMin)
            return null;

        // { byte count, duration } of each completed point
        final long[][] rated = new long[count][];
        long bytes = 0;
        final Iterator iter = points.iterator();
        long[] point = (long[]) iter.next();
        for (int i = 0; i < count; i++)
        {
            final long[] next = (long[]) iter.next();
            rated[i] = new long[] { point[1], next[0] - point[0] };
            bytes += point[1];
            point = next;
        }
        if (bytes < dataMin)
            return null;

        // Order by rate, then cut the given percentages at both ends
        Arrays.sort(rated, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                final long[] x = (long[]) a;
                final long[] y = (long[]) b;
                return Long.signum(x[0] * y[1] - y[0] * x[1]);
            }
        });
        bytes = 0;
        long time = 0;
        for (int i = count * lowerCut / 100; i < count - count * upperCut / 100; i++)
        {
            bytes += rated[i][0];
            time += rated[i][1];
        }
        lastReport = now;
        return new Measurement((int) (bytes * 1000 / time), reportMin);
    }
}
