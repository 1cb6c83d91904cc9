/*
 * Builds JMF media objects for the video service: data sources from URIs or named capture devices,
 * and Players or Processors brought to the Prefetched state before they are returned. Player and
 * Processor creation both run through MediaStarter.start, which creates the media, lets a subclass
 * prepare it, then realizes and prefetches it. While it waits, it blocks on a lock that
 * controllerUpdate signals from JMF's event thread. ProcessorStarter's preparation configures the
 * Processor, sets its content descriptor, picks an output encoding for a track and installs
 * effects. Failures are reported by returning null, usually with a logged warning, while a null
 * source or device name is rejected with NullPointerException.
 */
package qnext.peernode.video;

import com.sun.media.JMD;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Effect;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.UnsupportedPlugInException;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.SourceCloneable;

import qnext.peernode.video.logging.AvcLog;

public class MediaUtility implements IAVCUtility
{
    /**
     * Constant switch: when true, ProcessorStarter.prepare installs the caller's effects and fails
     * if no track accepts them.
     */
    private static final boolean useEffects = true;
    /**
     * When true and the caller gives no output formats, prepare still requires some track to
     * accept one of rawFormatNames.
     */
    private static final boolean useRawFallback = true;
    /**
     * Bound for each single state wait, so configure, realize and prefetch together may take up to
     * about 30 seconds.
     */
    private static final long timeoutMillis = 10000;

    /**
     * Encoding names used by the raw fallback, in order of preference: linear audio first, then
     * RGB video. selectOutputFormat casts each element to String.
     */
    private static List rawFormatNames;

    static
    {
        rawFormatNames = new LinkedList();
        rawFormatNames.add(AudioFormat.LINEAR);
        rawFormatNames.add(RGBFormat.RGB);
    }

    /**
     * Target bits per pixel when a track offers several RGB outputs; the supported format nearest
     * to it wins.
     */
    private static int defaultBitDepth = 32;

    /** Singleton instance, created on first use. */
    private static MediaUtility instance;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static MediaUtility getInstance()
    {
        if (null == instance)
        {
            instance = new MediaUtility();
        }

        return instance;
    }

    private MediaUtility()
    {
        /* Make constructor private, to ensure that only one instance is created */
    }

    /**
     * Builds a Processor that emits outputContent, trying the given encoding names and effects,
     * and returns null if any stage fails. The cast holds because ProcessorStarter creates its
     * media with Manager.createProcessor, and a null result passes through the cast unchanged.
     */
    public Processor createProcessor(final DataSource source, final ContentDescriptor outputContent,
                                     final List outputFormats, final Set effects)
    {
        if (null == source)
        {
            throw new NullPointerException("Cannot create Processor for NULL DataSource");
        }

        return (Processor) new ProcessorStarter(source, outputFormats, effects, outputContent).start();
    }

    /**
     * Builds a Processor with a null content descriptor, which in JMF makes it render like a
     * Player, while still applying output format selection and effects.
     */
    public Player createPlayer(final DataSource source, final List outputFormats, final Set effects)
    {
        if (null == source)
        {
            throw new NullPointerException("Cannot create Processor for NULL DataSource");
        }

        return new ProcessorStarter(source, outputFormats, effects, null).start();
    }

    /**
     * Plain Player without format or effect handling, realized and prefetched before it is
     * returned.
     */
    public Player createPlayer(final DataSource source)
    {
        if (null == source)
        {
            throw new NullPointerException("Cannot create Player for NULL DataSource");
        }

        return new PlayerStarter(source).start();
    }

    /**
     * A source that already implements SourceCloneable is returned unchanged, so repeated calls do
     * not wrap it again.
     */
    public DataSource createCloneableDataSource(DataSource source)
    {
        if (source instanceof SourceCloneable)
        {
            return source;
        }
        else
        {
            return Manager.createCloneableDataSource(source);
        }
    }

    /**
     * Any failure, from a malformed locator to a protocol with no handler, is caught and reported
     * as null.
     */
    public DataSource createDataSource(String uri)
    {
        DataSource source;

        try
        {
            MediaLocator locator = new MediaLocator(uri);
            source = Manager.createDataSource(locator);
        }
        catch (Exception e)
        {
            source = null;
        }

        return source;
    }

    /**
     * Delegates to openCaptureDevice; a null format returns the device's source with whatever
     * format it currently has.
     */
    public DataSource createAudioCaptureDataSource(String deviceName, AudioFormat format)
    {
        if (deviceName == null)
        {
            throw new NullPointerException("Cannot create audio DataSource for NULL audio device name");
        }

        return openCaptureDevice(deviceName, format);
    }

    public DataSource createVideoCaptureDataSource(String deviceName, VideoFormat format)
    {
        if (deviceName == null)
        {
            throw new NullPointerException("Cannot create viode DataSource for NULL video device name");
        }

        return openCaptureDevice(deviceName, format);
    }

    /**
     * Looks up the device by name and connects a DataSource to its locator. When a format is
     * requested, it applies it through the first FormatControl whose supported formats match. Each
     * failure after the source exists disconnects it before returning null, so callers do not
     * receive a half-configured device.
     */
    private static DataSource openCaptureDevice(String deviceName, Format format)
    {
        CaptureDeviceInfo info = CaptureDeviceManager.getDevice(deviceName);
        if (info == null)
        {
            AvcLog.logWarn("Utility", "Failed to create CaptureDeviceInfo from " + deviceName);
            return null;
        }

        MediaLocator locator = info.getLocator();
        DataSource source = null;

        try
        {
            source = Manager.createDataSource(locator);
        }
        catch (Exception e)
        {
            //exception is handled by check below.
        }

        if (source == null)
        {
            AvcLog.logWarn("Utility", "Failed to create DataSource for " + locator);

            return null;
        }
        else if (format == null)
        {
            AvcLog.logDebug("Utility", "Successfully created DataSource for " + locator);
            return source;
        }

        // Format requests need the CaptureDevice interface, because that is what exposes the
        // FormatControls.
        if (false == (source instanceof CaptureDevice))
        {
            AvcLog.logWarn("Utility", "DataSource is not a CaptureDevice instance");
            source.disconnect();
            return null;
        }

        FormatControl[] formatControls = ((CaptureDevice) source).getFormatControls();
        if (formatControls == null || formatControls.length == 0)
        {
            AvcLog.logWarn("Utility", "DataSource has no FormatControls");
            source.disconnect();
            return null;
        }

        for (FormatControl fc : formatControls)
        {
            // Null entries in the control array are skipped rather than treated as failure.
            if (fc == null)
            {
                continue;
            }

            // verify that user format and device's supported format is same
            Format[] supportedFormat = fc.getSupportedFormats();

            // The intersection found here is used only as a gate; setFormat below receives the
            // caller's original format.
            Format searchFormat = findMatchingFormat(format, supportedFormat);
            if (searchFormat == null)
            {
                continue;
            }

            // FormatControl.setFormat returns null when the control cannot take the format, so the
            // loop moves on to the next control.
            if (null == fc.setFormat(format))
            {
                continue;
            }

            AvcLog.logDebug("Utility", "Successfully created DataSource with format " + format);
            return source;
        }

        AvcLog.logWarn("Utility", "Failed to create DataSource with format " + format);
        source.disconnect();
        return null;
    }

    /**
     * Classifies the source by the class of its current format; a null source or an unrecognised
     * format gives TYPE_UNKNOWN.
     */
    public static int getMediaType(final DataSource dataSource)
    {
        final Format format = getSourceFormat(dataSource);

        if (format instanceof VideoFormat)
        {
            return IAVCMediaInfo.TYPE_VIDEO;
        }

        if (format instanceof AudioFormat)
        {
            return IAVCMediaInfo.TYPE_AUDIO;
        }

        return IAVCMediaInfo.TYPE_UNKNOWN;
    }

    /**
     * A FormatControl, when the source offers one, takes precedence. Otherwise a push source
     * reports the format of its first stream only. Sources of other kinds, or push sources without
     * streams, yield null.
     */
    public static Format getSourceFormat(final DataSource dataSource)
    {
        Format sourceFormat = null;

        if (null == dataSource)
        {
            return sourceFormat;
        }

        FormatControl formatControl = (FormatControl) dataSource.getControl("javax.media.control.FormatControl");

        if (formatControl != null)
        {
            sourceFormat = formatControl.getFormat();

        }
        else if (dataSource instanceof PushBufferDataSource)
        {
            PushBufferStream[] streams = ((PushBufferDataSource) dataSource).getStreams();

            if ((streams != null) && (streams.length > 0))
            {
                sourceFormat = streams[0].getFormat();
            }
        }
        return sourceFormat;
    }

    /**
     * Scans in array order and returns the intersection of the search format with the first
     * available format that matches it, combining the attributes of both. Returns null when
     * nothing matches or the array is null.
     */
    public static Format findMatchingFormat(final Format searchFormat, final Format[] availableFormats)
    {
        if (availableFormats == null)
        {
            return null;
        }

        for (Format format : availableFormats)
        {
            if (format.matches(searchFormat))
            {
                return format.intersects(searchFormat);
            }
        }

        return null;
    }

    /**
     * Acts only when the plug-in viewer flag is on. For each branch, it makes visible those
     * processor controls that are both JMD instances and AWT components.
     */
    public static void showProcessorControls(final IAVCMediaInfo mediaInfo)
    {
        if (AvcLog.SHOW_PLUGIN_VIEWER && mediaInfo != null)
        {
            List<IAVCUid> branchUids = mediaInfo.getBranchesUids();

            for (IAVCUid branchUid : branchUids)
            {
                List<Control> processorControls = mediaInfo.getProcessorControls(branchUid);
                if (processorControls != null)
                {
                    for (Control control : processorControls)
                    {
                        if (control instanceof JMD && (control instanceof Component))
                        {
                            ((Component) control).setVisible(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared creation sequence for Players and Processors. It registers itself as the controller's
     * listener so the JMF event thread can wake waits on lock, and success is the single outcome
     * flag written by both threads.
     */
    private abstract static class MediaStarter implements ControllerListener
    {
        /**
         * Monitor for waitForState and controllerUpdate; success is read and written under it
         * while a wait is in progress.
         */
        private final Object lock = new Object();
        protected final DataSource source;
        protected Player player;
        /**
         * Starts true and is cleared by a timeout, a failed wait or a ResourceUnavailableEvent; a
         * later completion event sets it true again.
         */
        protected boolean success = true;

        protected MediaStarter(DataSource source)
        {
            this.source = source;
        }

        /**
         * Runs create, prepare, realize and prefetch in that order, since JMF allows prefetch only
         * after realize and lets a Processor's tracks change only between configure and realize.
         * On any failure after creation, the player is closed before null is returned. On the path
         * that reaches Prefetched, the listener is removed before the final check.
         */
        public Player start()
        {
            player = createMedia();

            if (player == null)
            {
                AvcLog.logWarn("Utility", "Failed to create Processor/Player");
                return null;
            }

            // Registered before any state transition starts, so no completion event can be missed.
            player.addControllerListener(this);

            if (false == prepare())
            {
                player.close();
                return null;
            }

            player.realize();

            if (!waitForState(Controller.Realized, timeoutMillis))
            {
                AvcLog.logWarn("Utility", "Failed to realize the Processor/Player");
                player.close();
                return null;
            }

            player.prefetch();

            if (!waitForState(Controller.Prefetched, timeoutMillis))
            {
                AvcLog.logWarn("Utility", "Failed to prefetch the Processor/Player");
                player.close();
                return null;
            }

            player.removeControllerListener(this);

            // Rechecks the flag, since a listener event may have cleared it after the last wait
            // returned.
            if (success)
            {
                AvcLog.logDebug("Utility", "Successfully created Processor/Player");
                return player;
            }
            else
            {
                AvcLog.logWarn("Utility", "Failed to 'getReady' Processor/Player");
                player.close();
                return null;
            }
        }

        abstract protected Player createMedia();

        /**
         * Hook run between creation and realize. The default does nothing, and returning false
         * makes start close the player.
         */
        protected boolean prepare()
        {
            return true;
        }

        /**
         * Waits in 100 ms slices and rechecks the player state each time, so an event that fired
         * before the wait began is still noticed. Example: with a timeout of 10000, about 100
         * slices can pass before success is set false and the loop ends. Because the loop also
         * tests success, a flag already false makes the method return false at once.
         */
        protected final boolean waitForState(int state, long timeout)
        {
            synchronized (lock)
            {
                final long waitTimeout = System.currentTimeMillis() + timeout;

                try
                {
                    while (player.getState() < state && success)
                    {
                        if (System.currentTimeMillis() < waitTimeout)
                        {
                            lock.wait(100);
                        }
                        else
                        {
                            success = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    // An interrupt or any other exception counts as failure, and the loop is left
                    // through this catch.
                    success = false;
                }
            }

            return success;
        }

        /**
         * Called on JMF's event thread. Completion events only wake the waiter, which then reads
         * the player state itself; EndOfMediaEvent closes the player without touching the flag.
         */
        public final void controllerUpdate(ControllerEvent ce)
        {
            if (ce instanceof ConfigureCompleteEvent ||
                    ce instanceof RealizeCompleteEvent ||
                    ce instanceof PrefetchCompleteEvent)
            {
                synchronized (lock)
                {
                    success = true;
                    lock.notifyAll();
                }
            }
            else if (ce instanceof ResourceUnavailableEvent)
            {
                synchronized (lock)
                {
                    success = false;
                    lock.notifyAll();
                }
            }
            else if (ce instanceof EndOfMediaEvent)
            {
                player.close();
            }
        }
    }

    /**
     * Convenience class for creating a Player from a DataSource
     */
    private static class PlayerStarter extends MediaStarter
    {
        private PlayerStarter(final DataSource source)
        {
            super(source);
        }

        @Override
        protected Player createMedia()
        {
            try
            {
                return Manager.createPlayer(source);
            }
            catch (Exception e)
            {
                AvcLog.logWarn("Utility", "Cannot create player from " + source, e);
                return null;
            }
        }
    }

    /**
     * Convenience class for creating a Processor from a DataSource
     */
    private static class ProcessorStarter extends MediaStarter
    {
        private final List outputFormats;
        private final Set effects;
        private final ContentDescriptor contentDescriptor;

        private ProcessorStarter(final DataSource source, final List outputFormats, final Set effects, final ContentDescriptor content)
        {
            super(source);
            this.outputFormats = outputFormats;
            this.effects = effects;
            this.contentDescriptor = content;
        }

        /**
         * Any exception becomes null, so start logs its generic creation failure.
         */
        protected Processor newProcessor()
        {
            try
            {
                return Manager.createProcessor(source);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        /**
         * Configures the Processor and waits for Configured, the state in which the content
         * descriptor and track formats can be changed, then chooses output formats and effects.
         * Track selection uses the caller's list when it has entries, and otherwise uses
         * rawFormatNames when the fallback is on.
         */
        @Override
        protected boolean prepare()
        {
            ((Processor) player).configure();

            if (!waitForState(Processor.Configured, timeoutMillis))
            {
                AvcLog.logWarn("Utility", "Failed to configure the Processor");
                return false;
            }

            ((Processor) player).setContentDescriptor(contentDescriptor);

            TrackControl[] tracks = ((Processor) player).getTrackControls();

            if (tracks == null || tracks.length < 1)
            {
                AvcLog.logWarn("Utility", "Processor doesn't have any tracks");
                return false;
            }

            /* Find selected output formats */
            if (null != outputFormats && !outputFormats.isEmpty())
            {
                Format format = selectOutputFormat(tracks, outputFormats);

                if (null == format)
                {
                    AvcLog.logWarn("Utility", "Processor doesn't support any of the given output formats");
                    return false;
                }
                AvcLog.logDebug("Utility", "Processor supports the given output format : " + format);

            }
            else if (useRawFallback)
            {
                if (null == selectOutputFormat(tracks, rawFormatNames))
                {
                    AvcLog.logWarn("Utility", "Processor can't decode to raw format");
                    return false;
                }
            }

            if (useEffects)
            {
                if (!applyEffects(tracks, effects))
                {
                    AvcLog.logWarn("Utility", "Processor could not add the given effects");
                    return false;
                }
            }
            // Returns the shared flag, which a ResourceUnavailableEvent may have cleared while the
            // Processor was being configured.
            return success;
        }

        /**
         * Sets the first enabled track that supports one of the given encodings to that encoding.
         * For RGB the supported format whose bit depth is closest to defaultBitDepth is chosen.
         * Enabled tracks without a matching format are disabled.
         *
         * @param tracks        the track controls of the processor
         * @param outputFormats the encoding names to look for, in order of preference
         * @return the Format set on the first matching track, or null if no track matches.
         */
        private static Format selectOutputFormat(final TrackControl[] tracks, final List outputFormats)
        {
            // Tracks are visited in order, and the method returns at the first track it can set,
            // leaving later tracks untouched. Enabled tracks before that one that find no match
            // are disabled.
            for (TrackControl track : tracks)
            {
                final Format format = track.getFormat();

                if (track.isEnabled() && format != null)
                {
                    final Format[] supportedOutputFormats = track.getSupportedFormats();

                    if (supportedOutputFormats.length > 0)
                    {
                        int outputFormatIndex = -1;

                        // For audio, the outer loop walks the preferred names and the inner loop
                        // the supported formats, so the earliest preference wins and, within it,
                        // the first supported format with that encoding.
                        if (format instanceof AudioFormat)
                        {
                            for (Iterator i = outputFormats.iterator(); i.hasNext();)
                            {
                                final String audioFormat = (String) i.next();

                                if (null != audioFormat)
                                {
                                    for (int j = 0; j < supportedOutputFormats.length; j++)
                                    {
                                        if (supportedOutputFormats[j] instanceof AudioFormat &&
                                                ((AudioFormat) supportedOutputFormats[j]).isSameEncoding(audioFormat))
                                        {
                                            outputFormatIndex = j;
                                            break;
                                        }
                                    }
                                    if (outputFormatIndex > -1)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        else if (format instanceof VideoFormat)
                        {
                            for (Iterator i = outputFormats.iterator(); i.hasNext();)
                            {
                                // find exact Video format or the nearest one
                                final String videoFormat = (String) i.next();
                                if (null != videoFormat)
                                {
                                    // Reset for each preferred name, so RGB distances from an
                                    // earlier name do not carry over.
                                    int minimumIndexDifference = Integer.MAX_VALUE;
                                    for (int j = 0; j < supportedOutputFormats.length; j++)
                                    {
                                        if (supportedOutputFormats[j] instanceof VideoFormat)
                                        {
                                            final VideoFormat vf = (VideoFormat) supportedOutputFormats[j];

                                            if (vf.isSameEncoding(videoFormat))
                                            {
                                                // Non-RGB encodings stop at the first match, while
                                                // RGB keeps scanning for the bit depth nearest
                                                // defaultBitDepth. Example: RGB formats of 24, 32
                                                // and 16 bits give differences 8, 0 and 16, so the
                                                // 32-bit format is chosen. On a tie, the earlier
                                                // format stays because the comparison is strict.
                                                if (!videoFormat.equals(RGBFormat.RGB))
                                                {
                                                    outputFormatIndex = j;
                                                    break;
                                                }
                                                else
                                                {
                                                    int indexDifference = Math.abs(defaultBitDepth - ((RGBFormat) vf).getBitsPerPixel());
                                                    if (indexDifference < minimumIndexDifference)
                                                    {
                                                        minimumIndexDifference = indexDifference;
                                                        outputFormatIndex = j;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (outputFormatIndex > -1)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        if (outputFormatIndex > -1)
                        {
                            // TrackControl.setFormat returns the format actually set, or null if
                            // the track rejected it, and that result is returned as it is.
                            return track.setFormat(supportedOutputFormats[outputFormatIndex]);
                        }
                        else
                        {
                            // A track with none of the requested encodings is disabled, so it
                            // takes no part in the Processor's output.
                            track.setEnabled(false);
                        }
                    }
                    else
                    {
                        /* Disable track in case where track format is not able to set */
                        AvcLog.logDebug("Utility", "Disable track - no supported formats");
                        track.setEnabled(false);
                    }
                }
                else if (track.isEnabled() && format == null)
                {
                    /* Disable track in case where track format is null */
                    AvcLog.logDebug("Utility", "Disable track - its format is null");
                    track.setEnabled(false);
                }
            }
            return null;
        }

        /**
         * Installs the effect set as the codec chain of the first track that accepts it, in the
         * set's iteration order; other tracks get no effects. Elements must be Effect instances,
         * since toArray stores them in an Effect array. A null or empty set succeeds without
         * change. Returns false when every track rejects the chain with
         * UnsupportedPlugInException.
         */
        private static boolean applyEffects(final TrackControl[] tracks, final Set effects)
        {
            if (effects == null || effects.isEmpty())
            {
                return true;
            }

            for (TrackControl track : tracks)
            {
                try
                {
                    track.setCodecChain((Codec[])effects.toArray(new Effect[effects.size()]));
                    return true;
                }
                catch (UnsupportedPlugInException e)
                {
                    // try the next track
                }
            }

            return false;
        }

        /**
         * The Processor is created here; prepare then configures it before start realizes it.
         */
        @Override
        protected Player createMedia()
        {
            return newProcessor();
        }
    }
}
