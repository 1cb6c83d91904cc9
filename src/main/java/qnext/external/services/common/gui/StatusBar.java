package qnext.external.services.common.gui;

import com.qnext.audio.SoundEffects;
import com.qnext.skin.InstanceImage;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceTextField;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinFrame;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import qnext.external.services.common.gui.base.SkinComponentGroup;
import qnext.external.services.common.gui.base.SkinFrameOwner;
import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.external.services.debug.log.DebugReporter;
import qnext.external.services.util.text.format.join.TextJoiner;

/**
 * Status bar that shows text or icon updates in named skin components.
 * Queued updates blink before they are shown, error updates use the skin's
 * error color and play an error sound, and shown text can be listed in the
 * component's tooltip.
 */
public abstract class StatusBar extends SkinComponentGroup {

	/** No modifiers */
	public static final int NO_FLAGS = 0x00;
	
	/** ERROR_COLOR marks the update as an error, colors its text and plays the error sound **/
	public static final int ERROR_COLOR = 0x01;
	
	/** IMMEDIATE routes the update through the component's blinking display queue;
	 * without it the value is set on the component directly **/
	public static final int IMMEDIATE = 0x02;
	
	/** ALLOW_DUPLICATES removes pending updates with the same value and puts this update
	 * at the head of the pending updates **/
	public static final int ALLOW_DUPLICATES = 0x04;
	
	/** KEEP_TEXT keeps the last shown text once the queue has run empty **/
	public static final int KEEP_TEXT = 0x08;
	
	/** STOP_BLINK stops the component's blink timer and drops its pending updates
	 */
	public static final int STOP_BLINK = 0x10;
	
	/** PERSISTENT queues the update even if an update with the same value is still pending **/
	public static final int PERSISTENT = 0x20;
	
	/** NO_TOOLTIP disables tooltip text display even if
	 * <code>StatusBar.setTooltipEnabled</code> is true **/
	public static final int NO_TOOLTIP = 0x40;
	
	/** RESIZE_ON_CHANGE resizes the skin content when the shown value changes
	 * (for icons, when the icon size changes)
	 */
	public static final int RESIZE_ON_CHANGE = 0x80;

	
	/** Name of the sound effect played for errors **/
	private static final String ERROR_SOUND = "error";
	
	// Status display behavior default data
	private int blinkCount               = 2;
	private int blinkDelay               = 5000;
	private int queueLimit               = 5;
	private boolean tooltipEnabled       = true;
	
	private static final String BLINK_TIMER_KEY = "TextBlinkTimer";
	private static final String NORMAL_COLOR_KEY = "TextNormalColor";
	private final Object lock = new Object();
	
	// Font colors
	private Color errorColor, normalColor;
	private boolean stopped = false;
		
	/**
	 * Create a StatusBar object for the named components of the given frame owner
	 * @param frame Owner of the skin frame
	 * @param componentNames List of String names for the components
	 */
	public StatusBar(SkinFrameOwner frame, String[] componentNames) {
		super(frame, componentNames);
		
		// Initialize status colors
		loadColors(frame.getSkinFrame().getSkin());
	}
	
	/**
	 * Create a StatusBar object using a SkinFrame and a list of component names
	 * @param skinFrame Reference to a SkinFrame object
	 * @param componentNames List of String names for the components
	 */
	public StatusBar(SkinFrame skinFrame, String[] componentNames) {
		super(skinFrame, componentNames);
		
		// Initialize status colors
		loadColors(skinFrame.getSkin());
	}
	
	/**
	 * Loads the error color from the skin. The normal color stays null, so
	 * normal updates give each component back its own foreground color.
	 * @param skin Skin to read the colors from
	 */
	private void loadColors(Skin skin) {
		errorColor = ResourceInitializer.getColor(skin, "Status.Error.Color");
		normalColor = null;
	}
		
	/**
	 * Set the number of blinks for each queued status item.
	 * <p>Default is 2
	 * @param blinkCount Number of times to blink on&off for each item
	 */
	public void setBlinkCount(int blinkCount) {
		// blinkCount is read on every timer step, so a change also affects a message that is
		// already blinking.
		this.blinkCount = blinkCount;
	}
	
	/**
	 * Set how many already shown updates are kept in the queue (and listed in the tooltip).
	 * <p>Default is 5
	 * @param limit Number of shown updates to keep; older ones are removed
	 */
	public void setQueueLimit(int limit) {
		this.queueLimit = limit;
	}
	
	/**
	 * Set the amount of time between updates in the queue in their displaying.
	 * <p>Default is 5000
	 * @param delay Int time between showing new updates in milliseconds. 
	 */
	public void setBlinkDelay(int delay) {
		this.blinkDelay = delay;
	} 
	
	/**
	 * Enable or disable the tooltips from displaying updates
	 * <p>Default is enabled
	 * <p>Use the <code>NO_TOOLTIP</code> flag to keep a single item out of the tooltip
	 * @param enabled boolean flag to either enable or disable tooltips
	 */
	public void setTooltipEnabled(boolean enabled) {
		this.tooltipEnabled = enabled;
	}
	
	/**
	 * Resizes the components of the skin frame's content pane on the event dispatch thread.
	 */
	protected final void resizeSkinContent() {
		// Off the event dispatch thread the resize is posted there and runs later. On it, as from
		// the blink timer, it runs at once.
		if (SwingUtilities.isEventDispatchThread())
			skinFrame.getSkinContentPane().resizeComponents();
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					skinFrame.getSkinContentPane().resizeComponents();
				}
			});
		}
	}
	
	private static void setComponentText(JComponent component, String toShow, Color textColor) {
		// A null color, used for normal updates, gives back the foreground the component had
		// before its first update.
		if (null == component.getClientProperty(NORMAL_COLOR_KEY))
			component.putClientProperty(NORMAL_COLOR_KEY, component.getForeground());
		if (null == textColor)
			textColor = (Color)component.getClientProperty(NORMAL_COLOR_KEY);
		if (component instanceof InstanceLabel) {
			((InstanceLabel)component).setText(toShow);
			if (null != textColor)
				component.setForeground(textColor);
		}
		else if (component instanceof InstanceTextField) {
			((InstanceTextField)component).setText(toShow);
			if (null != textColor)
				component.setForeground(textColor);
			((InstanceTextField)component).setCaretPosition(0);
		}
		else {
			DebugReporter.report("KStatusBar allows only InstanceLabel and InstanceTextField", 
					DebugReporter.Level.WARNING, false);
		}
	}
	
	private static String getComponentText(JComponent component) {
		if (component instanceof InstanceLabel)
			return ((InstanceLabel)component).getText();
		else if (component instanceof InstanceTextField)
			return ((InstanceTextField)component).getText();
		
		DebugReporter.report("KStatusBar allows only InstanceLabel and InstanceTextField", 
				DebugReporter.Level.WARNING, false);
		// Unsupported components give null, which callers treat as changed text.
		return null;
	}
	
	private static void setComponentIcon(JComponent component, Icon icon) {
		// A null icon is ignored here; applyValue clears InstanceImage icons itself.
		if (null == component || null == icon) return;
		if (component instanceof InstanceImage)
			((InstanceImage)component).setIcon(icon);
		else if (component instanceof JLabel)
			((JLabel)component).setIcon(icon);
		else {
			DebugReporter.report("StatusBar allows only InstanceImage/JLabel for images", 
					DebugReporter.Level.WARNING, false);
		}
	}
	
	private static Icon getComponentIcon(JComponent component) {
		if (null == component) return null;
		else if (component instanceof InstanceImage)
			return ((InstanceImage)component).getIcon();
		else if (component instanceof JLabel)
			return ((JLabel)component).getIcon();
		
		DebugReporter.report("KStatusBar allows only InstanceImage or JLabel for images", 
				DebugReporter.Level.WARNING, false);
		return null;
	}
	
	/**
	 * Applies an update to a component. With <code>STOP_BLINK</code> the component's blink
	 * timer is stopped and its pending updates are dropped first. With <code>IMMEDIATE</code>
	 * the update goes through the blink queue, otherwise the value is set directly.
	 * @param value Can be either of type String or Icon
	 * @param flags Flags indicating an action to take when updating the queue
	 */
	private void updateComponent(final JComponent component, final Object value, final int flags) {
		boolean immediate = ((flags & StatusBar.IMMEDIATE) != 0);
		boolean stopBlink = ((flags & StatusBar.STOP_BLINK) != 0);
		// Updates take the same lock as the blink timer steps, so queue changes never interleave
		// with a step. The deferred applyValue runs outside the lock.
		synchronized (lock) {
			if (stopBlink) {
				final Timer timer = (Timer)component.getClientProperty(BLINK_TIMER_KEY);
				if (null != timer) {
					((BlinkListener)timer.getActionListeners()[0]).clearQueue();
					timer.stop();
				}
			}
			if (immediate) // Queue the update for the blinking display
				queueUpdate(component, value, flags);
			else // Otherwise set the value directly
				ResourceInitializer.runOnEventThread(new Runnable() {
					public void run() {
						applyValue(component, value, flags);
					}
				});
		}
	}
	
	private void queueUpdate(JComponent component, Object value, int flags) {
		boolean error = ((flags & StatusBar.ERROR_COLOR) != 0);
		boolean duplicates = ((flags & StatusBar.ALLOW_DUPLICATES) != 0);
		boolean keepText = ((flags & StatusBar.KEEP_TEXT) != 0);
		boolean persistent = ((flags & StatusBar.PERSISTENT) != 0);
		boolean tooltip = ((flags & StatusBar.NO_TOOLTIP) == 0);
		boolean resizeOnChange = ((flags & StatusBar.RESIZE_ON_CHANGE) != 0);
		
		// Create the component's blink timer on first use
		Timer timer = (Timer)component.getClientProperty(BLINK_TIMER_KEY);
		if (null == timer) {
			BlinkListener listener = new BlinkListener();
			// With blinkCount 0 there is no blinking: each firing shows the next message and waits
			// blinkDelay.
			timer = new Timer(((blinkCount == 0) ? blinkDelay : 500), listener);
			timer.setCoalesce(false);
			component.putClientProperty(BLINK_TIMER_KEY, timer);
			listener.setComponent(component);
		}
		
		// Index 0 is the BlinkListener added when the timer was created. clearAll removes the
		// listener and the client property together.
		BlinkListener listener = (BlinkListener)timer.getActionListeners()[0];
		// The last constructor argument is RESIZE_ON_CHANGE, so StatusMessage.persistent means
		// "resize the skin when the shown value changes".
		StatusMessage message = new StatusMessage(value, error, keepText, tooltip, resizeOnChange);
		// The second argument is ALLOW_DUPLICATES and the third PERSISTENT, matching the enqueue
		// parameters named error and duplicates. The first drops pending same-value messages and
		// inserts this one at the head; the second appends even when a same-value message is
		// pending.
		listener.enqueue(message, duplicates, persistent);
		// A running timer reaches the new message by itself once the current one has been held for
		// blinkDelay.
		if (false == timer.isRunning()) listener.startBlink();
	}
	
	/**
	 * Sets the value (text or icon) directly on the component, skipping values that
	 * are already shown.
	 * @param value Object whose actual type will be used as a basis for updating the component
	 */
	private void applyValue(final JComponent component, final Object value, final int flags) {
		boolean error = ((flags & StatusBar.ERROR_COLOR) != 0);
		boolean resize = ((flags & StatusBar.RESIZE_ON_CHANGE) != 0);
		// Updates the value in the component (text or icon) and ignores redundant display
		if (null == value && component instanceof InstanceImage) {
			((InstanceImage)component).setIcon(null);
		}
		else if (value instanceof String) {
			String oldText = StatusBar.getComponentText(component);
			// Unchanged text is left alone, so neither its color nor the skin size change, even if
			// ERROR_COLOR differs.
			if (null == oldText || false == oldText.equals(value)) {
				Color current = (error) ? errorColor : normalColor;
				StatusBar.setComponentText(component, (String)value, current);
				// Resize the skin if requested and the text changed
				if (resize) resizeSkinContent();
			}
		}
		else if (value instanceof Icon) {
			Icon oldIcon = getComponentIcon(component);
			Icon newIcon = (Icon)value;
			if (null == oldIcon || false == oldIcon.equals(newIcon)) {
				StatusBar.setComponentIcon(component, newIcon);
				// Resizes only when there was no icon before or the width or height differ.
				if (resize && (null == oldIcon || oldIcon.getIconHeight() != newIcon.getIconHeight() 
						|| oldIcon.getIconWidth() != newIcon.getIconWidth()))
					// Resize the window only if requested and sizes have changed
					resizeSkinContent();
			}
		}
		// Play the error sound for error updates, as the blink queue does
		if (error) SoundEffects.play(ERROR_SOUND);
	}
	
	/**
	 * Display a value in the named component, unless the status bar has been cleared.
	 * @param name String name matching an item in the skin's XML
	 * @param value Object value (either <code>String</code> or <code>Icon</code>)
	 * @param flags Combination of the flag constants of this class
	 */
	private void showValue(String name, Object value, int flags) {
		// clearAll sets stopped and nothing resets it, so after clearAll every show call is
		// ignored. The check takes clearAll's lock, so no update starts a timer after it.
		synchronized (lock) {
			if (false == stopped)
				updateComponent(getItem(name), value, flags);
		}
	}
	
	/**
	 * Display an icon in the named component.
	 * @param name String name matching an item in the skin's XML
	 * @param newIcon Icon to show
	 * @param flags Combination of the flag constants of this class
	 */
	public void showIcon(String name, Icon newIcon, int flags) {
		showValue(name, newIcon, flags);
	}
	
	/**
	 * Display a prefixed, postfixed text value in the named component.
	 * 
	 * @param name String name matching an item in the skin's XML
	 * @param value Text to show between prefix and suffix
	 * @param prefix Text String to appear to the left of the value
	 * @param suffix Text String to appear to the right of the value
	 * @param flags Combination of the flag constants of this class
	 */
	public void showAffixedText(String name, String value, String prefix, String suffix,
			int flags) {
		// Java string concatenation turns a null prefix, value or suffix into "null".
		showValue(name, prefix + value + suffix, flags);
	}
	
	/**
	 * Display a number, formatted with <code>formatNumber</code>, in the named component.
	 * @param name Name of the component to update
	 * @param number Integer number to format for display
	 * @param flags Combination of the flag constants of this class
	 */
	public void showNumber(String name, Integer number, int flags) {
		// With empty affixes only the formatted number is shown.
		showNumberAffixed(name, number, "", "", flags);
	}
	
	/**
	 * Display a number, formatted with <code>formatNumber</code>, with a prefix and
	 * suffix in the named component.
	 * @param name Name of the component to update
	 * @param number Integer number to format for display
	 * @param prefix String to appear before the number
	 * @param suffix String to appear after the number
	 * @param flags Combination of the flag constants of this class
	 */
	public void showNumberAffixed(String name, Integer number, String prefix, String suffix, 
			int flags) {
		showAffixedText(name, formatNumber(number), prefix, suffix, flags);
	}
	
	/**
	 * Display a formatted number joined with two further strings, with a prefix and
	 * suffix, in the named component.
	 * @param name Name of the component to update
	 * @param number Integer number to format for display
	 * @param separator String joined after the number
	 * @param separatorBlocks String joined after the separator
	 * @param prefix String to appear before the text
	 * @param suffix String to appear after the text
	 * @param flags Combination of the flag constants of this class
	 */
	public final void showFormattedNumber(String name, Integer number, String separator,
			String separatorBlocks, String prefix, String suffix, int flags) {
		showAffixedText(name, TextJoiner.join(formatNumber(number), separator, separatorBlocks), 
				prefix, suffix, flags);
	}
	
	/**
	 * Display a range of two formatted numbers, with a prefix and suffix, in the
	 * named component.
	 * @param name Name of the component to update
	 * @param fromNumber Integer number to format for display in the range-from position
	 * @param separator String to appear between the numbers
	 * @param toNumber Integer number to format for the range-to position
	 * @param prefix String to appear before the text
	 * @param suffix String to appear after the text
	 * @param flags Combination of the flag constants of this class
	 */
	public final void showNumberRange(String name, Integer fromNumber, String separator,
			Integer toNumber, String prefix, String suffix, int flags) {
		showAffixedText(name, TextJoiner.join(formatNumber(fromNumber), separator, formatNumber(toNumber)), 
				prefix, suffix, flags);
	}
	
	/**
	 * Set the tooltip for the component with the given name.
	 * @param inName Name of the component
	 * @param tooltip Text to use as a tooltip
	 */
	public final void setTooltip(String inName, String tooltip) {
		getItem(inName).setToolTipText(tooltip);
	}
	
	/**
	 * Formats a number for display.
	 * @param num Integer number to format for display
	 * @return String with the formatted number
	 */
	public abstract String formatNumber(Integer num);
	
	/**
	 * Stops and removes the blink timers of all components and ignores further updates
	 */
	public void clearAll() {
		synchronized (lock) {
			for (int i = 0; i<components.size(); i++) {
				JComponent component = (JComponent)components.get(i);
				Timer t = (Timer)component.getClientProperty(BLINK_TIMER_KEY);
				if (null != t) {
					t.stop();
					// A component hidden by a blink step is shown again
					if (((BlinkListener)t.getActionListeners()[0]).hidden) component.setVisible(true);
					// Once the listener and client property are gone, a later queueUpdate would
					// build a new timer; the stopped flag keeps showValue from getting there.
					t.removeActionListener(t.getActionListeners()[0]);
					component.putClientProperty(BLINK_TIMER_KEY, null);
				}
			}
			stopped = true;
		}
	}
	
	/**
	 * BlinkListener handles an internal queue of status values
	 * for a single component, ensuring that each is displayed blinkDelay
	 * milliseconds after the previous. When the queue has run empty, the
	 * text is cleared unless the last message asked to keep it.
	 */
	private class BlinkListener implements ActionListener {
		private int stepCount;
		private JComponent component;
		private final LinkedList queue = new LinkedList();
		private int queueIndex;
		private boolean keepText;
		/** Whether the last blink step hid the component */
		private boolean hidden;
		
		public BlinkListener() {
			queueIndex = 0;
			keepText = false;
		}
		
		public void actionPerformed(ActionEvent e) {
			// Synchronize with updates to the queue
			synchronized (lock) {
				final Timer timer = (Timer)component.getClientProperty(BLINK_TIMER_KEY);
				// Each step sets its own delay and restarts the timer, so the timer must fire only
				// once per start.
				timer.setRepeats(false);
				// Odd steps hide the component and even steps show it. With blinkCount 2 a message
				// is visible 500 ms, hidden 250, visible 500, hidden 250, then visible for
				// blinkDelay before the next one.
				final int showStep = stepCount/2;
				final int hideStep = stepCount%2;
				if (showStep < blinkCount) {
					// Show or hide based on which step we're on while still blinking
					hidden = (1 == hideStep);
					if (1 == hideStep) {
						component.setVisible(false);
						timer.setDelay(250);
						timer.setInitialDelay(250);
					}
					else {
						component.setVisible(true);
						timer.setDelay(500);
						timer.setInitialDelay(500);
					}
					timer.start();
				}
				else if (stepCount == (blinkCount*2)) {
					// Blinking is finished, keep the message visible for blinkDelay
					component.setVisible(true);
					hidden = false;
					timer.setDelay(blinkDelay);
					timer.setInitialDelay(blinkDelay);
					timer.start();
				}
				else if (queueIndex != queue.size()) {
					// Drop an already shown entry with the same value
					StatusMessage message = (StatusMessage)queue.get(queueIndex);
					keepText = message.keepText;
					boolean removed = false;
					// Entries below queueIndex have been shown; entries from queueIndex on are
					// pending. Removing an earlier shown entry with the same value shifts this
					// message down to queueIndex - 1, so it counts as shown without moving
					// queueIndex.
					for (int i = 0; i < queueIndex; i++) {
						if (message.sameValue((StatusMessage)queue.get(i))) {
							queue.remove(i);
							removed = true;
							break;
						}
					}
					if (false == removed) {
						// Once queueIndex reaches queueLimit, the oldest shown entry is dropped
						// instead, which also shifts this message into the shown range. With
						// queueLimit 5 and queueIndex 5, removing entry 0 leaves entries 0..4
						// shown. With queueLimit 0 the message removes itself and no history is
						// kept.
						if (queueIndex < queueLimit) queueIndex++;
						else if (queue.size() > queueLimit)
							queue.remove(0);
					}
					
					// Show the message or icon
					if (message.value instanceof String) {
						String oldText = StatusBar.getComponentText(component);
						if (null == oldText || false == oldText.equals(message.value)) {
							Color current = (message.error) ? errorColor : normalColor;
							StatusBar.setComponentText(component, (String)message.value, current);
							// Resize the skin if requested and the text changed
							if (message.persistent) resizeSkinContent();
						}
						// The tooltip is refreshed even when the text did not change. Icon
						// messages leave it alone.
						if (tooltipEnabled) updateTooltip();
					}
					else if (message.value instanceof Icon) {
						Icon oldIcon = StatusBar.getComponentIcon(component);
						Icon newIcon = (Icon)message.value;
						if (null == oldIcon || false == oldIcon.equals(newIcon)) {
							StatusBar.setComponentIcon(component, newIcon);
							// Resize the window only if requested and sizes have changed
							if (message.persistent && (null == oldIcon || 
									oldIcon.getIconHeight() != newIcon.getIconHeight() ||
									oldIcon.getIconWidth() != newIcon.getIconWidth()))
								resizeSkinContent();
						}
					}
					
					// Play the error sound for error messages
					if (message.error) SoundEffects.play(ERROR_SOUND);
					
					// Restarts the blink cycle at the first hide step; the return skips the
					// stepCount++ below.
					stepCount = 1;
					int delay = ((blinkCount == 0) ? blinkDelay : 500);
					timer.setDelay(delay);
					timer.setInitialDelay(delay);
					timer.start();
					return;
				}
				else {
					// Queue is empty. Stop the timer and clear the text unless it is to be kept
					timer.stop();
					// keepText comes from the last shown message. The null color gives back the
					// normal foreground.
					if (keepText == false)
						StatusBar.setComponentText(component, "", null);
				}
				// After the hold step this gives blinkCount*2 + 1, so the next firing shows the
				// next pending message or finds the queue empty.
				stepCount++;
			}
		}
		
		public void setComponent(JComponent c) {
			component = c;
		}
		
		/**
		 * Add a message to the queue with the given boolean flags:
		 * - error : remove pending messages with the same value and put this one at the
		 *           head of the pending messages
		 * - duplicates : append even if a pending message has the same value
		 * @param message StatusMessage information
		 * @param error boolean flag to put this message at the head of the pending messages
		 * @param duplicates boolean flag to allow pending messages with the same value
		 */
		public void enqueue(StatusMessage message, boolean error, boolean duplicates) {
			// Only pending entries are scanned. The i-- compensates for the shift after each
			// remove.
			if (error) {
				// Remove pending duplicates and put this message at the head of the pending messages
				for (int i=queueIndex; i<queue.size(); i++)
					if (message.sameValue((StatusMessage)queue.get(i))) {
						queue.remove(i);
						i--;
					}
				// queueIndex is the next message to show, so this one is shown before all other
				// pending messages.
				queue.add(queueIndex, message);
			}
			else if (!duplicates) {
				// Append unless a pending message has the same value
				boolean dup = false;
				for (int i=queueIndex; i<queue.size(); i++)
					if (message.sameValue((StatusMessage)queue.get(i))) {
						dup = true;
						break;
					}
				if (false == dup) queue.add(message);
			}
			else 
				queue.add(message);
		}
		
		/**
		 * Skip the blinking steps and start the timer, so the next pending message is shown
		 */
		public void startBlink() {
			// Starting past the hold step makes the first firing take the queue branch. With
			// blinkCount 2, stepCount is 5: showStep 2 is not below 2, and 5 is not 4.
			stepCount = blinkCount*2 + 1;
			final Timer timer = (Timer)component.getClientProperty(BLINK_TIMER_KEY);
			timer.setInitialDelay((blinkCount == 0) ? blinkDelay : 500);
			timer.start();
		}
		
		/**
		 * Update the tooltip with the queued text messages that allow a tooltip. Already
		 * shown messages are marked with "* ". The most recent items appear at the top of the list.
		 */
		private void updateTooltip() {
			StringBuffer buffer = new StringBuffer(0);
			int i = queue.size()-1;
			// Lists all shown entries plus at most queueLimit pending ones. With queueIndex 3,
			// queueLimit 5 and 10 entries, it starts at index 7. The message just shown is already
			// below queueIndex and gets the "* " mark.
			if (i >= queueIndex + queueLimit) i = queueIndex + queueLimit - 1;
			// Go from back to front so the most recent items come first
			for (; i>=0; i--) {
				Object value = ((StatusMessage)queue.get(i)).value;
				if (((StatusMessage)queue.get(i)).tooltip 
						&& value instanceof String && ((String)value).length() > 0) {
					if (i >= queueIndex) buffer.append(((StatusMessage)queue.get(i)).value).append("\n");
					else buffer.append("* ").append(((StatusMessage)queue.get(i)).value).append("\n");
				}
			}
			// A listed entry is at least one character plus a newline. A length of 1 or less means
			// nothing was listed, and the previous tooltip stays. Otherwise the trailing newline
			// is removed.
			if (buffer.length() > 1) {
				buffer.deleteCharAt(buffer.length() - 1);
				component.setToolTipText(buffer.toString());
			}
		}
		
		private void clearQueue() {
			// The index stays at queueIndex; each remove shifts the next pending entry into it.
			int index = queueIndex;
			while (index < queue.size())
				queue.remove(index);
			// The timer is stopped next, so a component hidden by a blink step is shown again.
			if (hidden) component.setVisible(true);
			hidden = false;
		}
	}
	
	/**
	 * StatusMessage keeps the display information for an update and stores
	 * optional flags for how to display the information
	 */
	private class StatusMessage {
		public Object value;
		boolean error;
		boolean keepText;
		boolean tooltip;
		boolean persistent;
		
		/**
		 * Create a StatusMessage object with the given object and flags
		 * @param value Object value, either a String or an Icon
		 * @param error boolean flag indicating if display information is erroneous
		 * @param keepText boolean flag indicating if the text should remain after the queue runs empty
		 * @param tooltip boolean flag indicating if a tooltip should be displayed
		 * @param persistent boolean flag indicating whether the skin is resized when the value changes
		 */
		public StatusMessage(Object value, boolean error, boolean keepText, boolean tooltip, 
				boolean persistent) {
			this.value = value;
			this.error = error;
			this.keepText = keepText;
			this.tooltip = tooltip;
			this.persistent = persistent;
		}
		
		/**
		 * Returns whether this message has the same display value as another one
		 * @param otherMessage The Message to check this against
		 * @return boolean for whether there is an identical value in the message
		 */
		public boolean sameValue(StatusMessage otherMessage) {
			// Mixed String and Icon values never match. Strings compare by content and icons by
			// equals.
			if (otherMessage.value instanceof String && value instanceof String) {
				return 0 == ((String)value).compareTo((String)otherMessage.value);
			}
			else if (otherMessage.value instanceof Icon && value instanceof Icon) {
				return value.equals(otherMessage.value);
			}
			return false;
		}
	}
}
