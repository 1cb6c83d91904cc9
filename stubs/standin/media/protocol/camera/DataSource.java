/*
 * Stand-in for a camera capture device (none on this machine): plain working replacement, not the
 * real implementation. QCIF RGB pictures at 15 fps showing the user's name and a moving ball.
 */
package standin.media.protocol.camera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.media.Format;
import javax.media.format.RGBFormat;

import standin.media.GeneratedSource;
import standin.media.MediaStandIns;

public class DataSource extends GeneratedSource {
	private final BufferedImage image = new BufferedImage(176, 144, BufferedImage.TYPE_3BYTE_BGR);

	public DataSource() {
		super("Stand-in camera", new RGBFormat(new Dimension(176, 144), 176 * 144 * 3, Format.byteArray, 15, 24, 3, 2,
				1, 3, 176 * 3, Format.FALSE, Format.NOT_SPECIFIED), 1000 / 15);
	}

	protected byte[] generate(long n) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(n % 450 / 450f, 0.6f, 0.5f));
		g.fillRect(0, 0, 176, 144);
		g.setColor(Color.YELLOW);
		g.fillOval((int) (n * 4 % 300 < 150 ? n * 4 % 300 : 300 - n * 4 % 300), 96, 26, 26);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		String name = String.valueOf(MediaStandIns.getUserName());
		g.drawString(name, (176 - g.getFontMetrics().stringWidth(name)) / 2, 60);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		g.drawString(String.valueOf(n), 4, 84);
		g.dispose();
		return ((DataBufferByte) image.getRaster().getDataBuffer()).getData().clone();
	}
}
