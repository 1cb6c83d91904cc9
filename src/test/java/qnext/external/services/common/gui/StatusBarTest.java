/*
 * Builds the AVCWindow skin frame and drives a StatusBar bound to that frame's status label,
 * reading the label back on the event thread. setUp loads the skin extension, creates the frame
 * with invokeAndWait so that it exists before the label lookup, and makes formatNumber return an
 * empty string. tearDown clears the bar and disposes the frame. The tests cover plain text, a
 * queued message shown after a delay, the colour going back to normal after an error, and stopping
 * a blink while the label is hidden.
 */
package qnext.external.services.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qnext.skin.InstanceLabel;
import com.qnext.skin.SkinFrame;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qnext.services.api.SkinAPI;

/**
 * StatusBar on the status label of the frame AVCWindow built from AVCResources.xml.
 */
public class StatusBarTest {

	private static final String STATUS = "AVCWindow.Label.Status";

	private SkinFrame frame;
	private InstanceLabel label;
	private StatusBar bar;

	@Before
	public void setUp() throws Exception {
		final SkinAPI skin = new SkinAPI();
		// The skin has to load here, because the frame at 353 is built from it by name.
		assertNotNull(skin.loadSkinExtension(this, "qnext/peernode/video/resource/AVCResources.xml",
				"qnext/peernode/video/resource"));
		// invokeAndWait blocks until the frame is assigned, so the findComponent call that follows
		// never sees a null frame.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new SkinFrame(skin.getSkin(), "AVCWindow");
			}
		});
		label = (InstanceLabel) frame.getSkinContentPane().findComponent(STATUS, InstanceLabel.class);
		assertNotNull(label);
		bar = new StatusBar(frame, new String[] {STATUS}) {
			public String formatNumber(Integer num) {
				return "";
			}
		};
	}

	@After
	public void tearDown() {
		bar.clearAll();
		frame.dispose();
	}

	/**
	 * Reads the label on the event thread; the one-element array carries the text out of the
	 * Runnable.
	 */
	private String shown() throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text[0] = label.getText();
			}
		});
		return text[0];
	}

	@Test
	public void statusTextReachesLabel() throws Exception {
		bar.showAffixedText(STATUS, "Ready", "", "", StatusBar.NO_FLAGS);
		assertEquals("Ready", shown());
	}

	@Test
	public void queuedMessageReplacesTextAfterDelay() throws Exception {
		// With no blinks and a 400 ms delay, the queued text can only appear after the delay,
		// which the check at 399 relies on.
		bar.setBlinkCount(0);
		bar.setBlinkDelay(400);
		bar.showAffixedText(STATUS, "Ready", "", "", StatusBar.NO_FLAGS);
		assertEquals("Ready", shown());
		final long start = System.currentTimeMillis();
		// With KEEP_TEXT the label still shows "Ready" straight after the call, and the loop then
		// polls every 20 ms for up to 5000 ms.
		bar.showAffixedText(STATUS, "Calling", "", "", StatusBar.IMMEDIATE | StatusBar.KEEP_TEXT);
		assertEquals("Ready", shown());
		while (!"Calling".equals(shown()) && System.currentTimeMillis() - start < 5000)
			Thread.sleep(20);
		assertEquals("Calling", shown());
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void normalTextAfterErrorTakesNormalColor() throws Exception {
		// The colour is taken before any flags are applied: ERROR_COLOR must change it and
		// NO_FLAGS must bring it back.
		final Color normal = label.getForeground();
		bar.showAffixedText(STATUS, "Failed", "", "", StatusBar.ERROR_COLOR);
		assertEquals("Failed", shown());
		assertNotEquals(normal, label.getForeground());
		bar.showAffixedText(STATUS, "Ready", "", "", StatusBar.NO_FLAGS);
		assertEquals("Ready", shown());
		assertEquals(normal, label.getForeground());
	}

	@Test
	public void stopBlinkInHideStepShowsLabel() throws Exception {
		final boolean[] stopped = new boolean[1];
		bar.showAffixedText(STATUS, "Calling", "", "", StatusBar.IMMEDIATE);
		final long start = System.currentTimeMillis();
		// the stop is sent on the event thread, so no blink step runs between the check and it
		while (!stopped[0] && System.currentTimeMillis() - start < 5000) {
			// Each check runs on the event thread and the loop gives up after 5000 ms, so stopped
			// stays false if the label is never hidden.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (!label.isVisible()) {
						bar.showAffixedText(STATUS, "Ready", "", "", StatusBar.STOP_BLINK);
						stopped[0] = true;
					}
				}
			});
			Thread.sleep(10);
		}
		assertTrue(stopped[0]);
		assertEquals("Ready", shown());
		assertTrue(label.isVisible());
	}
}
