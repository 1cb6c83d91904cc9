/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

import com.qnext.skin.Skin;
import com.qnext.skin.SkinUtility;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to the skin for plug-ins.
 */
public class SkinAPI {
	private final Skin skin = new Skin();
	private final SkinUtility utility = new SkinUtility();

	public Skin getSkin() {
		return skin;
	}

	public SkinUtility getUtility() {
		return utility;
	}

	/**
	 * Loads a skin XML from the owner's class path and merges it into the skin.
	 * @param xmlPath resource path of the XML
	 * @param resourceDir resource folder of its images
	 * @return a token, null when the file is missing or cannot be read
	 */
	public Object loadSkinExtension(Object owner, String xmlPath, String resourceDir) {
		ClassLoader loader = owner.getClass().getClassLoader();
		URL url = loader.getResource(xmlPath);
		if (null == url) return null;
		try {
			Skin.load(url, loader, resourceDir);
			return url;
		}
		catch (Exception e) {
			Logger.getLogger("skin").log(Level.WARNING, "Cannot load " + xmlPath, e);
			return null;
		}
	}
}
