/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Frame and template services of the skin.
 */
public class SkinUtility {
	/** @return true when a frame, template or dialog of that id is loaded */
	public boolean frameExists(String id) {
		return null != Skin.find("frame", id);
	}

	/**
	 * Builds one instance of a template into the container, which it fills; the components are
	 * registered in the owner as templateId.id.instanceId.
	 */
	public void addChildTemplate(SkinFrame owner, Object unused, String templateId, JPanel container,
			int instanceId) {
		container.setLayout(new BorderLayout());
		owner.getSkinContentPane().build(Skin.find("frame", templateId), container, templateId + ".",
				"." + instanceId);
	}

	/** Forgets and removes the template instance built into the container. */
	public void removeChildTemplate(SkinFrame owner, JPanel container) {
		owner.getSkinContentPane().unregister(container);
		container.removeAll();
	}
}
