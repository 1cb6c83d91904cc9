package qnext.external.services.common.gui.base;

import com.qnext.skin.SkinFrame;

import java.util.Vector;

import javax.swing.JComponent;

/**
 * A group of named components of a skin frame.
 */
public abstract class SkinComponentGroup {

	/** The frame holding the components */
	protected SkinFrame skinFrame;

	/** The components found, in the order of their names */
	protected Vector components = new Vector();

	/**
	 * Create the group for the named components of the owner's frame
	 * @param owner Owner of the skin frame
	 * @param names Names of the components
	 */
	protected SkinComponentGroup(SkinFrameOwner owner, String[] names) {
		this(owner.getSkinFrame(), names);
	}

	/**
	 * Create the group for the named components of a frame; names the frame lacks are skipped
	 * @param frame The skin frame
	 * @param names Names of the components
	 */
	protected SkinComponentGroup(SkinFrame frame, String[] names) {
		skinFrame = frame;
		for (int i = 0; i < names.length; i++) {
			JComponent component = getItem(names[i]);
			if (null != component) components.add(component);
		}
	}

	/**
	 * @param name Name of a component of the frame
	 * @return the component, null when the frame has none of that name
	 */
	protected JComponent getItem(String name) {
		return (JComponent) skinFrame.getSkinContentPane().findComponent(name, JComponent.class);
	}
}
