/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.common.dialog.base;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinDialog;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;

import qnext.services.api.SkinAPI;

/**
 * Base of the skinned dialogs: builds the dialog of the subclass's XML and sends the actions of
 * its components to parseAction. A Close.* component closes the dialog.
 */
public abstract class BasicSkinDialog {
	private final SkinAPI skinAPI;
	private final Component parent;
	private SkinDialog dialog;

	public BasicSkinDialog(SkinAPI skinAPI, Component parent) {
		this.skinAPI = skinAPI;
		this.parent = parent;
	}

	/**
	 * Loads the XML, builds the dialog without showing it, calls initGUI and routes the actions
	 * of the dialog's components to parseAction.
	 */
	protected void prepareShowable() {
		loadSkinExtension(getXMLFile());
		dialog = new SkinDialog(skinAPI.getSkin(), JOptionPane.getFrameForComponent(parent), getFrameID(),
				getDefaultSize());
		initGUI();
		dialog.setCallback(new ApplicationCallback() {
			public void parseAction(InstanceQuery c, String[] split, int lastIndex) {
				BasicSkinDialog.this.parseAction(c, split, lastIndex);
				if (split[2].startsWith("Close.")) dialog.dispose();
			}
		});
	}

	/** Called once the dialog is built. */
	protected void initGUI() {
	}

	protected SkinDialog getSkinDialog() {
		return dialog;
	}

	protected SkinAPI getSkinAPI() {
		return skinAPI;
	}

	/** @return resource path of the dialog's XML */
	protected abstract String getXMLFile();

	/** @return id of the dialog in the XML */
	protected abstract String getFrameID();

	/** @return the dialog size, null for the packed size */
	protected abstract Dimension getDefaultSize();

	/** Handles an action of a component: split = {"action", module, component id, tag}. */
	protected abstract void parseAction(InstanceQuery component, String[] split, int lastIndex);

	/** Loads the skin XML at path. */
	protected void loadSkinExtension(String path) {
		skinAPI.loadSkinExtension(this, path, null);
	}

	/** Shows the dialog modally; returns when it is closed. */
	public void showDialog() {
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
