package qnext.external.services.common.gui.swing;

import com.qnext.skin.InstanceSlider;
import com.qnext.skin.SkinSliderUI;

/**
 * Slider UI for volume controls: the skin's slider look, every value change passed on, also
 * while dragging.
 */
public class VolumeSliderUI extends SkinSliderUI {

	/**
	 * @param slider The volume slider
	 * @param skinUI The skin UI the slider had
	 */
	public VolumeSliderUI(InstanceSlider slider, SkinSliderUI skinUI) {
		super(slider);
	}
}
