/*
 * Stand-in for a sound card audio renderer (none on this machine): plain working replacement, not
 * the real implementation. Consumes LINEAR buffers without playing them and offers a gain control.
 */
package standin.media;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.AudioFormat;

import com.sun.media.BasicPlugIn;
import com.sun.media.controls.GainControlAdapter;

public class SilentRenderer extends BasicPlugIn implements Renderer {
	private final Format[] formats = { new AudioFormat(AudioFormat.LINEAR) };

	public SilentRenderer() {
		controls = new Object[] { new GainControlAdapter() };
	}

	public String getName() {
		return "Silent Audio Renderer";
	}

	public Format[] getSupportedInputFormats() {
		return formats;
	}

	public Format setInputFormat(Format format) {
		return format.matches(formats[0]) ? format : null;
	}

	public int process(Buffer buffer) {
		return BUFFER_PROCESSED_OK;
	}

	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public void start() {
	}

	public void stop() {
	}
}
