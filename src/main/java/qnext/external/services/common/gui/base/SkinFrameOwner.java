package qnext.external.services.common.gui.base;

import com.qnext.skin.SkinFrame;

/**
 * Owner of a skin frame.
 */
public interface SkinFrameOwner {

	/**
	 * @return the owned skin frame
	 */
	SkinFrame getSkinFrame();
}
