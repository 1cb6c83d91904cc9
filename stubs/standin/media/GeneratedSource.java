/*
 * Stand-in for a capture device driver (this machine has no camera or microphone): plain working
 * replacement, not the real implementation. One push stream whose buffers are generated on the
 * source's own thread.
 */
package standin.media;

import java.awt.Component;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public abstract class GeneratedSource extends PushBufferDataSource implements CaptureDevice, PushBufferStream,
		FormatControl, Runnable {
	private final String name;
	private final Format format;
	/** Milliseconds between two buffers. */
	private final long period;
	private BufferTransferHandler handler;
	private volatile Thread thread;
	private long count;

	protected GeneratedSource(String name, Format format, long period) {
		this.name = name;
		this.format = format;
		this.period = period;
	}

	/**
	 * @return The data of buffer number n.
	 */
	protected abstract byte[] generate(long n);

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return new CaptureDeviceInfo(name, new MediaLocator(getClass().getName().split("\\.")[3] + ":"),
				new Format[] { format });
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { this };
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { this };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	/**
	 * This empty body opens nothing; in JMF, connect on a DataSource opens the connection to the
	 * source its locator names.
	 */
	public void connect() {
	}

	public void disconnect() {
		stop();
	}

	public synchronized void start() {
		if (null == thread) {
			thread = new Thread(this, name);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop() {
		thread = null;
	}

	public void run() {
		try {
			for (long next = System.currentTimeMillis(); thread == Thread.currentThread();) {
				next += period;
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				BufferTransferHandler h = handler;
				if (null != h)
					h.transferData(this);
			}
		} catch (InterruptedException e) {
		}
	}

	public void read(Buffer buffer) {
		byte[] data = generate(count);
		buffer.setData(data);
		buffer.setOffset(0);
		buffer.setLength(data.length);
		buffer.setFormat(format);
		buffer.setTimeStamp(count * period * 1000000L);
		buffer.setSequenceNumber(count++);
		buffer.setFlags(0);
	}

	public void setTransferHandler(BufferTransferHandler transferHandler) {
		handler = transferHandler;
	}

	public Format getFormat() {
		return format;
	}

	public Format setFormat(Format f) {
		return format.matches(f) ? format : null;
	}

	public Format[] getSupportedFormats() {
		return new Format[] { format };
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * This ignores its argument and isEnabled always returns true, so the stream can't be switched
	 * off through this control, unlike the JMF FormatControl contract, where setEnabled enables or
	 * disables the track.
	 */
	public void setEnabled(boolean enabled) {
	}

	public Component getControlComponent() {
		return null;
	}

	public ContentDescriptor getContentDescriptor() {
		return new ContentDescriptor(ContentDescriptor.RAW);
	}

	public long getContentLength() {
		return LENGTH_UNKNOWN;
	}

	public boolean endOfStream() {
		return false;
	}

	public Object[] getControls() {
		return new Object[] { this };
	}

	public Object getControl(String type) {
		return "javax.media.control.FormatControl".equals(type) ? this : null;
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}
}
