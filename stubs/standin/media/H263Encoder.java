/*
 * Stand-in for the native H.263 RTP video encoder that JMF lacks here: plain working replacement,
 * not the real implementation. Codes every frame as one intra picture (ITU-T H.263 baseline, all
 * coefficients as escape codes) in one RTP payload with an RFC 2190 mode A header.
 */
package standin.media;

import java.awt.Dimension;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Owned;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import com.ibm.media.codec.video.VideoCodec;
import com.sun.media.controls.BitRateAdapter;

public class H263Encoder extends VideoCodec {
	/** CBPY codes (intra) by pattern, length in the high byte. */
	private static final int[] CBPY = { 0x403, 0x505, 0x504, 0x409, 0x503, 0x407, 0x602, 0x40b, 0x502, 0x603, 0x405,
			0x40a, 0x404, 0x408, 0x406, 0x203 };
	private static final int[] ZIGZAG = new int[64];
	/** DCT basis: C(k)/2 cos((2x+1)k pi/16) at k*8+x. */
	private static final double[] BASIS = new double[64];
	static {
		for (int i = 0, x = 0, y = 0; i < 64; i++) {
			ZIGZAG[i] = y * 8 + x;
			BASIS[i] = Math.cos((2 * (i & 7) + 1) * (i >> 3) * Math.PI / 16) / (i < 8 ? 2 * Math.sqrt(2) : 2);
			if (((x + y) & 1) == 0) {
				if (x == 7) y++; else if (y == 0) x++; else { x++; y--; }
			} else {
				if (y == 7) x++; else if (x == 0) y++; else { x--; y++; }
			}
		}
	}

	private final BitRate rate = new BitRate();
	private byte[] bits;
	private int count, tr, quant = 16;
	/** Bits the rate still allows; a frame is skipped while negative. */
	private long credit;

	public H263Encoder() {
		PLUGIN_NAME = "H.263 Encoder";
		supportedInputFormats = new VideoFormat[] { rgb(128, 96), rgb(176, 144), rgb(352, 288) };
		defaultOutputFormats = new VideoFormat[] { new VideoFormat("h263/rtp") };
		controls = new Object[] { rate };
	}

	private static RGBFormat rgb(int w, int h) {
		return new RGBFormat(new Dimension(w, h), Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, 24,
				Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED);
	}

	protected Format[] getMatchingOutputFormats(Format in) {
		VideoFormat f = (VideoFormat) in;
		return new Format[] { new VideoFormat("h263/rtp", f.getSize(), Format.NOT_SPECIFIED, Format.byteArray,
				f.getFrameRate()) };
	}

	public int process(Buffer in, Buffer out) {
		if (isEOM(in)) {
			propagateEOM(out);
			return BUFFER_PROCESSED_OK;
		}
		RGBFormat f = (RGBFormat) inputFormat;
		float fps = f.getFrameRate() > 0 ? f.getFrameRate() : 15;
		long budget = (long) (rate.getBitRate() / fps);
		tr = tr + (int) (30 / fps) & 255;
		credit = Math.min(credit + budget, budget);
		if (credit < 0)
			return OUTPUT_BUFFER_NOT_FILLED;

		// YCbCr 4:2:0 of the input picture
		int w = f.getSize().width, h = f.getSize().height, ps = f.getPixelStride(), ls = f.getLineStride();
		int[] y = new int[w * h], cb = new int[w * h / 4], cr = new int[w * h / 4];
		byte[] d = (byte[]) in.getData();
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int p = in.getOffset() + (f.getFlipped() == Format.TRUE ? h - 1 - j : j) * ls + i * ps;
				int r = d[p + f.getRedMask() - 1] & 255, g = d[p + f.getGreenMask() - 1] & 255, b = d[p + f.getBlueMask() - 1] & 255;
				y[j * w + i] = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
				cb[j / 2 * w / 2 + i / 2] += -38 * r - 74 * g + 112 * b;
				cr[j / 2 * w / 2 + i / 2] += 112 * r - 94 * g - 18 * b;
			}
		for (int i = 0; i < cb.length; i++) {
			cb[i] = 128 + (cb[i] >> 10);
			cr[i] = 128 + (cr[i] >> 10);
		}

		// picture header: PSC, TR, PTYPE (intra, source format), PQUANT, CPM, PEI
		int src = (w + 80) / 128;
		bits = new byte[w * h * 4 + 16];
		count = 32;
		put(0x20, 22);
		put(tr, 8);
		put(0x1000 | src << 5, 13);
		put(quant << 2, 7);
		int[][] levels = new int[6][];
		for (int my = 0; my < h / 16; my++)
			for (int mx = 0; mx < w / 16; mx++) {
				int cbp = 0;
				for (int k = 0; k < 6; k++) {
					levels[k] = k < 4 ? block(y, w, mx * 16 + (k & 1) * 8, my * 16 + (k >> 1) * 8)
							: block(k == 4 ? cb : cr, w / 2, mx * 8, my * 8);
					cbp = cbp << 1 | levels[k][64];
				}
				// MCBPC (intra, no DQUANT), CBPY
				if ((cbp & 3) == 0)
					put(1, 1);
				else
					put(cbp & 3, 3);
				put(CBPY[cbp >> 2] & 255, CBPY[cbp >> 2] >> 8);
				for (int k = 0; k < 6; k++) {
					int[] l = levels[k];
					put(l[0], 8);
					for (int i = 1, run = 0; i < 64 && l[64] != 0; i++, run++)
						if (l[i] != 0) {
							int last = 1;
							for (int n = i + 1; n < 64; n++)
								if (l[n] != 0)
									last = 0;
							put(3 << 15 | last << 14 | run << 8 | l[i] & 255, 22);
							run = -1;
						}
				}
			}

		int used = count - 32;
		bits[0] = (byte) (-count & 7);
		bits[1] = (byte) (src << 5);
		bits[3] = (byte) tr;
		out.setData(Arrays.copyOf(bits, count + 7 >> 3));
		out.setOffset(0);
		out.setLength(count + 7 >> 3);
		out.setFormat(outputFormat);
		out.setTimeStamp(in.getTimeStamp());
		out.setFlags(in.getFlags() | Buffer.FLAG_RTP_MARKER | Buffer.FLAG_KEY_FRAME);

		// keep under the bit rate: spend the credit, coarser quantizer when over the frame budget
		credit -= used;
		if (used > budget && quant < 31)
			quant++;
		else if (used < budget / 2 && quant > 2)
			quant--;
		return BUFFER_PROCESSED_OK;
	}

	/**
	 * Transforms and quantizes one 8x8 block: INTRADC code at 0, AC levels in zigzag order at 1-63,
	 * 1 at 64 when any AC level is not 0.
	 */
	private int[] block(int[] plane, int stride, int x0, int y0) {
		double[] t = new double[64];
		int[] l = new int[65];
		for (int v = 0; v < 8; v++)
			for (int x = 0; x < 8; x++)
				for (int j = 0; j < 8; j++)
					t[v * 8 + x] += BASIS[v * 8 + j] * plane[(y0 + j) * stride + x0 + x];
		for (int i = 0; i < 64; i++) {
			double c = 0;
			int z = ZIGZAG[i];
			for (int x = 0; x < 8; x++)
				c += BASIS[(z & 7) * 8 + x] * t[(z & ~7) + x];
			if (i == 0) {
				int dc = Math.max(1, Math.min(254, (int) Math.round(c / 8)));
				l[0] = dc == 128 ? 255 : dc;
			} else {
				l[i] = (int) Math.max(-127, Math.min(127, c / (2 * quant)));
				l[64] |= l[i] != 0 ? 1 : 0;
			}
		}
		return l;
	}

	/** Appends the low n bits of value. */
	private void put(int value, int n) {
		for (int i = n - 1; i >= 0; i--, count++)
			if ((value >> i & 1) != 0)
				bits[count >> 3] |= 0x80 >> (count & 7);
	}

	/** The bit rate control of this encoder. */
	private class BitRate extends BitRateAdapter implements Owned {
		BitRate() {
			super(128000, 8000, 512000, true);
		}

		public Object getOwner() {
			return H263Encoder.this;
		}
	}
}
