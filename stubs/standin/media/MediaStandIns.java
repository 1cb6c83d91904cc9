/*
 * Stand-in for the media devices and native codecs a real machine has (camera, microphone, sound
 * card, H.263 encoder): plain working replacement, not the real implementation. Registers the
 * stand-ins in JMF's registries in memory, nothing committed.
 */
package standin.media;

import java.util.Vector;

import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.PackageManager;
import javax.media.PlugInManager;

public class MediaStandIns {
	private static String userName;

	/**
	 * Registers the capture devices, the audio renderer (ahead of the others) and the H.263
	 * encoder; later calls only change the user name shown by the camera.
	 * 
	 * @param name
	 *            The user name the camera shows.
	 */
	public static synchronized void register(String name) {
		userName = name;
		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (prefixes.contains("standin"))
			return;
		prefixes.addElement("standin");
		PackageManager.setProtocolPrefixList(prefixes);
		CaptureDeviceManager.addDevice(new standin.media.protocol.camera.DataSource().getCaptureDeviceInfo());
		CaptureDeviceManager.addDevice(new standin.media.protocol.microphone.DataSource().getCaptureDeviceInfo());
		H263Encoder encoder = new H263Encoder();
		PlugInManager.addPlugIn(H263Encoder.class.getName(), encoder.getSupportedInputFormats(),
				encoder.getSupportedOutputFormats(null), PlugInManager.CODEC);
		String renderer = SilentRenderer.class.getName();
		PlugInManager.addPlugIn(renderer, new SilentRenderer().getSupportedInputFormats(), new Format[0],
				PlugInManager.RENDERER);
		Vector renderers = PlugInManager.getPlugInList(null, null, PlugInManager.RENDERER);
		renderers.removeElement(renderer);
		renderers.insertElementAt(renderer, 0);
		PlugInManager.setPlugInList(renderers, PlugInManager.RENDERER);
	}

	/**
	 * @return The user name given to {@link #register(String)}.
	 */
	public static String getUserName() {
		return userName;
	}
}
