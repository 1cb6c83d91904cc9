/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

import org.w3c.dom.Element;

/**
 * A modal dialog built from a dialog of the skin XML; closing it disposes it.
 */
public class SkinDialog extends JDialog {
	private final Skin skin;

	/**
	 * Builds the named dialog of the loaded XML; its components are registered as dialogId.id.
	 * @param size the size, null for the packed size
	 */
	public SkinDialog(Skin skin, Window owner, String dialogId, Dimension size) {
		super(owner, ModalityType.APPLICATION_MODAL);
		this.skin = skin;
		Element e = Skin.find("frame", dialogId);
		setTitle(e.getAttribute("title"));
		setContentPane(new SkinWindow());
		getSkinContentPane().build(e, getContentPane(), dialogId + ".", "");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (null == size) pack();
		else setSize(size);
	}

	public Skin getSkin() {
		return skin;
	}

	public SkinWindow getSkinContentPane() {
		return (SkinWindow) getContentPane();
	}

	/** @param callback receives the actions of the dialog's components */
	public void setCallback(ApplicationCallback callback) {
		getSkinContentPane().setCallback(callback);
	}
}
