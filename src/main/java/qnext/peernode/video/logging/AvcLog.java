/*
 * Gives the video code one shared ComponentLogger tagged AVC, built on first use, behind static
 * helpers that take a component name from the constants below and forward level-specific calls to
 * it. The same logger supplies the boolean feature flags, each read once while the class
 * initializes with false as its default, so later configuration changes are not seen by these
 * final fields.
 */
package qnext.peernode.video.logging;

import qnext.external.services.common.logging.ComponentLogger;
import qnext.external.services.common.logging.LogConfiguration;

public final class AvcLog {
    private final static String TAG = "AVC";

    public final static String CONFERENCE = "Conference";
    public final static String CONFERENCE_PARTICIPANT = "Conference Participant";
    public final static String SUBSCRIBER = "Subscriber";
    public final static String SUBSCRIBER_PARTICIPANT = "Subscriber Participant";
    public final static String VIDEO_LISTENER = "Video Listener";
    public final static String USER = "User";
    public final static String PROCESSOR = "Processor";
    public final static String MEDIA_WRAPPER = "Media Wrapper";
    public final static String PROTOCOL = "Protocol";
    public final static String RESPONSE_TO_CONFERENCE = "Response To Conference";
    public final static String TRANSMITTER = "Transmitter";
    public final static String CAPTURE = "Capture";
    public final static String GUI = "Gui";
    public final static String MANAGER = "Manager";
    public final static String CONFIGURATION = "Configuration";
    public final static String NODE = "Node";
    public final static String INPUT_STREAM = "Input stream";
    public final static String OUTPUT_STREAM = "Output stream";
    public final static String UTILITY = "Utility";
    public final static String GRAPH_BUILDER = "Graph Builder";
    public final static String AVC_API = "AVCApi";

    /**
     * Component names handed to the ComponentLogger when it is built; a constant left out of this
     * array is not part of that list.
     */
    private final static String[] COMPONENTS = {CONFERENCE, CONFERENCE_PARTICIPANT, SUBSCRIBER, SUBSCRIBER_PARTICIPANT, VIDEO_LISTENER,
            USER, PROCESSOR, MEDIA_WRAPPER, PROTOCOL, RESPONSE_TO_CONFERENCE, TRANSMITTER, CAPTURE, GUI, MANAGER, CONFIGURATION, NODE,
            INPUT_STREAM, OUTPUT_STREAM, UTILITY, GRAPH_BUILDER, AVC_API};
    /**
     * Static initializers run in source order, so this null assignment has to stay above the first
     * logger() call; placed after it, it would throw away the logger those calls built.
     */
    private static ComponentLogger logger = null;

    // initialized after COMPONENTS and logger so the shared logger is created with the component list
    public final static boolean SHOW_REGISTRY = logger().getBoolean("ShowRegistry", false);
    public final static boolean SHOW_PLUGIN_VIEWER = logger().getBoolean("ShowPluginViewer", false);
    public final static boolean LOG_PROTOCOL_CMD = logger().getBoolean("LogProtocolCmd", false);
    public final static boolean LOG_GUI = logger().getBoolean("LogGui", false);
    public final static boolean LOG_STREAM_IN = logger().getBoolean("LogStreamIn", false);
    public final static boolean LOG_MEASURER = logger().getBoolean("LogMeasurer", false);
    public final static boolean LOG_MANIPULATOR = logger().getBoolean("LogManipulator", false);
    public final static boolean VIDEO_RESIZABLE = logger().getBoolean("VideoResizable", false);
    public final static boolean SMALL_ENTRY_SIZE = logger().getBoolean("SmallEntrySize", false);

    /**
     * Synchronized so that concurrent first calls build only one logger; every later call returns
     * that instance.
     */
    private synchronized static ComponentLogger logger() {
        if (null == logger) {
            logger = new ComponentLogger(TAG, COMPONENTS, new LogConfiguration(TAG));
        }
        return logger;
    }

    public static void logWarn(String area, String error, Throwable throwable) {
        logger().warn(area, error, throwable);
    }

    /**
     * Passes a null throwable; the two-argument logError below does the same.
     */
    public static void logWarn(String area, String error) {
        logger().warn(area, error, null);
    }

    public static void logInfo(String area, String message) {
        logger().info(area, message, true);
    }

    public static void logError(String area, String error, Throwable throwable) {
        logger().error(area, error, throwable);
    }

    public static void logError(String area, String error) {
        logger().error(area, error, null);
    }

    public static void logTrace(String area, String message) {
        logger().trace(area, message, true);
    }

    public static void logDebug(String area, String message) {
        logger().debug(area, message);
    }

    /**
     * Answers from the shared logger, so callers can test an area before building a message for
     * it.
     */
    public static boolean isLoggable(String area) {
        return logger().isLoggable(area);
    }
}
