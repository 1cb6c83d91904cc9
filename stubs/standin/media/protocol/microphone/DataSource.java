/*
 * Stand-in for a microphone capture device (none on this machine): plain working replacement, not
 * the real implementation. A 440 Hz tone, 44100 Hz 16-bit mono signed little-endian, 20 ms buffers.
 */
package standin.media.protocol.microphone;

import javax.media.Format;
import javax.media.format.AudioFormat;

import standin.media.GeneratedSource;

public class DataSource extends GeneratedSource {
	public DataSource() {
		super("Stand-in microphone", new AudioFormat(AudioFormat.LINEAR, 44100, 16, 1, AudioFormat.LITTLE_ENDIAN,
				AudioFormat.SIGNED, 16, Format.NOT_SPECIFIED, Format.byteArray), 20);
	}

	protected byte[] generate(long n) {
		byte[] data = new byte[1764];
		for (int i = 0; i < 882; i++) {
			int s = (int) (4000 * Math.sin(2 * Math.PI * 440 * (n * 882 + i) / 44100));
			data[2 * i] = (byte) s;
			data[2 * i + 1] = (byte) (s >> 8);
		}
		return data;
	}
}
