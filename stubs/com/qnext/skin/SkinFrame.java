/*
 * Stand-in for the host client's skin engine: plain working replacement, not the real
 * implementation.
 */
package com.qnext.skin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A frame built from a frame of the skin XML. Its close button hides it and tells the listeners.
 */
public class SkinFrame extends JFrame {
	private final Skin skin;
	private final Vector listeners = new Vector();

	/**
	 * Builds the named frame of the loaded XML; its components are registered as frameId.id.
	 */
	public SkinFrame(Skin skin, String frameId) {
		this.skin = skin;
		setContentPane(new SkinWindow());
		getSkinContentPane().build(Skin.find("frame", frameId), getContentPane(), frameId + ".", "");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				Object[] all = listeners.toArray();
				for (int i = 0; i < all.length; i++)
					((SkinFrameListener) all[i]).windowHidden();
			}
		});
	}

	public JFrame getFrame() {
		return this;
	}

	public SkinWindow getSkinContentPane() {
		return (SkinWindow) getContentPane();
	}

	public Skin getSkin() {
		return skin;
	}

	/** @param callback receives the actions of the frame's components; null for none */
	public void setCallback(ApplicationCallback callback) {
		getSkinContentPane().setCallback(callback);
	}

	public void addSkinFrameListener(SkinFrameListener l) {
		listeners.add(l);
	}

	public void removeSkinFrameListener(SkinFrameListener l) {
		listeners.remove(l);
	}
}
