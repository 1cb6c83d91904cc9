/*
 * Builds java.util.logging loggers for conference control and per-stream measurement output, each
 * cut off from parent handlers and given a console handler, a size-limited file handler, or both.
 * Callers make entries through the static record factories and pass them to log. The
 * RecordFormatter asks each AvcLogRecord to write itself, so only those records produce text.
 * close detaches and closes every handler.
 */
package qnext.peernode.video.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import qnext.external.services.common.logging.LogUtils;

public final class AvcLogger {
    private final static Level LEVEL = Level.ALL;

    private final Logger logger;
    private final Formatter formatter;

    private AvcLogger(String name, Formatter formatter) {
        // Logger.getLogger returns the existing logger for a name already in use, so two
        // AvcLoggers built with the same name share one Logger and its handlers.
        logger = Logger.getLogger("qnext.conference." + name);
        logger.setLevel(LEVEL);
        // Keeps records away from the root logger's handlers, so they appear only where
        // attachHandler or addStreamHandler sends them.
        logger.setUseParentHandlers(false);
        this.formatter = formatter;
    }

    private static AvcLogger create(String name, boolean console, String file) {
        AvcLogger avcLogger = new AvcLogger(name, new RecordFormatter());
        if (console)
            avcLogger.attachHandler(new ConsoleStreamHandler());
        // An empty name, which both factories build when file is false, means no file handler. If
        // the file cannot be opened, the error is logged and the logger is still returned with
        // whatever console handler it has.
        if (file != null && file.length() > 0)
            try {
                avcLogger.attachHandler(new SizeLimitedFileHandler(file));
            } catch (Exception ex) {
                AvcLog.logError(AvcLog.SUBSCRIBER_PARTICIPANT, "Could not add a file handler to the avc logger - " + avcLogger);
            }
        return avcLogger;
    }

    public static AvcLogger createControlLogger(boolean console, boolean file) {
        StringBuffer fileName = new StringBuffer();
        if (file)
            fileName.append("avc.control.log");

        return create("control", console, fileName.toString());
    }

    public static AvcLogger createMeasureLogger(int conferenceId, boolean conferenceParticipant, boolean uplink, boolean console, boolean file) {
        // For conference 7, a conference participant and downlink, this gives the logger name
        // measure.7.true.false and, with file set, the file avc.measure.7.cp.dl.log.
        String name = "measure." + conferenceId + '.' + conferenceParticipant + '.' + uplink;
        StringBuffer fileName = new StringBuffer();
        if (file)
            fileName.append("avc.measure.").append(conferenceId).append('.').append(conferenceParticipant ? "cp" : "sp").append('.').append(uplink ? "ul" : "dl").append(".log");

        return create(name, console, fileName.toString());
    }

    private void attachHandler(Handler handler) {
        logger.addHandler(handler);
        handler.setFormatter(formatter);
        handler.setLevel(LEVEL);
    }

    /**
     * Unlike attachHandler, this leaves the StreamHandler at its default level, INFO unless
     * configured otherwise, which still passes AvcLogRecords because they are created at INFO.
     */
    public void addStreamHandler(OutputStream stream, Formatter formatter) {
        logger.addHandler(new StreamHandler(stream, formatter));
    }

    /**
     * Uses this logger's own RecordFormatter.
     */
    public void addStreamHandler(OutputStream stream) {
        logger.addHandler(new StreamHandler(stream, formatter));
    }

    public static AvcLogRecord messageRecord(String message) {
        return new MessageRecord(message);
    }

    public static AvcLogRecord controlRecord(int control) {
        return new ParameterizedRecord(ParameterizedRecord.CONTROL_PREFIX, control);
    }

    public static AvcLogRecord momentRecord(long time, int requested) {
        return new ParameterizedRecord(ParameterizedRecord.MOMENT_PREFIX, time, requested);
    }

    public static AvcLogRecord analysisRecord(long time, int limit) {
        return new ParameterizedRecord(ParameterizedRecord.ANALYSIS_PREFIX, time, limit);
    }

    public void log(AvcLogRecord record) {
        logger.log(record);
    }

    public void close() { //remove & close all logger handlers
        Handler[] handlers = logger.getHandlers();
        // Each handler is removed before it is closed. A handler that fails to close is logged,
        // and the loop goes on to the rest.
        for (int i = 0; i < handlers.length; i++) {
            Handler handler = handlers[i];
            logger.removeHandler(handler);
            try {
                handler.close();
            } catch (Exception ex) {
                AvcLog.logError(AvcLog.SUBSCRIBER_PARTICIPANT, "Could not close a handler of the avc measure logger - " + handler);
            }
        }
    }

    /**
     * Records log at INFO and render themselves into the formatter's buffer through appendTo.
     */
    public static abstract class AvcLogRecord extends LogRecord {
        private final static Level DEFAULT_LEVEL = Level.INFO;

        public AvcLogRecord(String message) {
            super(DEFAULT_LEVEL, message);
        }

        public abstract void appendTo(StringBuffer buffer);
    }

    private static class MessageRecord extends AvcLogRecord {
        private final static String MESSAGE_PREFIX = "message: ";

        public MessageRecord(String message) {
            super(message);
        }

        public void appendTo(StringBuffer buffer) {
            buffer.append(MESSAGE_PREFIX).append(getMessage());
        }
    }

    private static class ParameterizedRecord extends AvcLogRecord {
        public final static String MOMENT_PREFIX = "moment: ";
        public final static String ANALYSIS_PREFIX = "analysis: ";
        public final static String CONTROL_PREFIX = "control: ";

        //{0} date, {1} timestamp, {2} value
        private final static String pattern = "{0,date,yyyy.MM.dd}, {0,time,HH:mm:ss}, {1}, {2}";
        private final static MessageFormat format;

        static {
            // Explicit separators keep the decimal point a dot and the grouping mark a space,
            // whatever the default locale uses for them.
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(' ');
            DecimalFormat numberFormat = new DecimalFormat("", dfs);
            format = new MessageFormat(pattern);
            format.setFormatByArgumentIndex(1, numberFormat);
            format.setFormatByArgumentIndex(2, numberFormat);
        }

        private ParameterizedRecord(String message, Object[] args) {
            super(message);
            setParameters(args);
        }

        /**
         * The date is taken when the record is built, not when it is written. For example,
         * analysisRecord(15, 20) appends "analysis: " followed by the current date, the time, 15
         * and 20, separated by commas.
         */
        public ParameterizedRecord(String prefix, long time, int value) {
            this(prefix, new Object[]{new Date(), Long.valueOf(time), Integer.valueOf(value)});
        }

        public ParameterizedRecord(String prefix, int value) {
            // Control records carry no time, so their timestamp column is 0.
            this(prefix, 0, value);
        }

        public void appendTo(StringBuffer buffer) {
            buffer.append(getMessage());
            format.format(getParameters(), buffer, null);
        }
    }

    private static class RecordFormatter extends Formatter {
        public RecordFormatter() {
        }

        public String format(LogRecord logRecord) {
            // Any other LogRecord formats to an empty string, so it adds nothing to the output.
            if (!(logRecord instanceof AvcLogRecord))
                return "";

            StringBuffer buffer = new StringBuffer();
            ((AvcLogRecord) logRecord).appendTo(buffer);
            buffer.append('\n');
            return buffer.toString();
        }
    }

    private static class SizeLimitedFileHandler extends FileHandler {
        /**
         * Each file holds at most 1 MiB and is truncated when opened because APPEND is false, so
         * every run starts fresh. With a count of one, reaching the limit starts the same file
         * over.
         */
        private final static String LOG_DIRECTORY = LogUtils.getDirectory(1) + '/';
        private final static int FILE_COUNT = 1;
        private final static boolean APPEND = false;
        private final static int MAX_BYTES = 1024 * 1024;

        private SizeLimitedFileHandler(String fileName) throws IOException {
            super(LOG_DIRECTORY + fileName, MAX_BYTES, FILE_COUNT, APPEND);
        }


    }

    private static class ConsoleStreamHandler extends StreamHandler {
        public ConsoleStreamHandler() {
            setOutputStream(System.out);
        }

        /**
         * Flushes after every record so that console lines appear immediately.
         */
        public synchronized void publish(LogRecord logRecord) {
            super.publish(logRecord);
            flush();
        }

        /**
         * Only flushes, because StreamHandler.close would also close System.out.
         */
        public synchronized void close() {
            flush();
        }
    }
}
