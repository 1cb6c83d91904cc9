package qnext.peernode.video.entry;

import com.qnext.audio.SoundEffects;

import qnext.peernode.video.logging.AvcLog;

/**
 * A {@code Thread} subclass for making CallManager related tones.
 * These include the conference ringer and the busy tone.
 * Tones are given an ID, and a tone of that ID is played a set number
 * of times or until silence is requested.
 */
public final class Ringer extends Thread {
	
	/* Various public ID values for the available ring tones */
	public static final int TONE_RING = 1;
	public static final int TONE_BUSY = 2;

	/* The prefix for the sounds in the resource table */
	private static final String SOUND_PREFIX = "AVC.Sound.";
	/* The key for the Ring sound in the resource table */
	private static final String RING_SOUND = SOUND_PREFIX + "Ring";

	/* The key for the Busy Tone sound in the resource table */
	private static final String BUSY_SOUND = SOUND_PREFIX + "Busy";

	/* Number of repeats of a sound */
	private static final int RING_REPEAT = 6;
	private static final int BUSY_REPEAT = 1;

	/** The amount of time to wait between ring attempts */
	private static final int RING_INTERVAL_MS = 0x10cc; // 4300ms

	/** Whether the thread was asked to stop */
	private boolean stopped = false;

	/** Number of plays of the sound still pending */
	private int pendingPlays = 0;

	/** Whether all sounds are turned off */
	private boolean idle = true;

	/** The sound name to be played */
	private String soundName = null;

	/** The call manager */
	final CallManager manager;

	/**
	 * The constructor for a ringer
	 */
	public Ringer(CallManager callManager, ThreadGroup group) {
		// Daemon thread, so a ringer still waiting does not keep the JVM running on its own.
		super(group, "AVC Ringer");
		manager = callManager;
		setDaemon(true);
	}

	/**
	 * Overrides {@code Thread#start()} to clear the stop flag before starting
	 */
	public synchronized void start() {
		// Cleared under the same lock as requestStop, so the loop in run starts out active.
		stopped = false;
		super.start();
	}

	/**
	 * Stops the ringer thread
	 */
	public synchronized void requestStop() {
		stopped = true;
		notifyAll();
	}

	private void playPending() {
		// Play the current sound once if a play is pending
		if (pendingPlays > 0) {
			synchronized (this) {
				// Checked again under the lock because silence() can clear the count after the
				// first unlocked check; then nothing is played and the ringer stays idle.
				if (pendingPlays <= 0) {
					return;
				}
				idle = false;
				pendingPlays--;
			}

			if (!SoundEffects.play(soundName)) {
				AvcLog.logError("Gui", "Cannot find sound: " + soundName);
			}
		}
	}

	/**
	 * Replaces any tone already queued; an ID other than TONE_RING or TONE_BUSY throws.
	 */
	public synchronized void setTone(int toneID) {
		switch (toneID) {
			case TONE_RING :
				setSound(RING_SOUND, RING_REPEAT);
				break;
			case TONE_BUSY :
				setSound(BUSY_SOUND, BUSY_REPEAT);
				break;
			default :
				throw new IllegalArgumentException("Invalid ringer tone ID:" + toneID);
		}
	}

	/**
	 * Sets a sound key and an amount of times to play the sound
	 * 
	 * @param key
	 *            the sound in the resource table to select
	 * @param repeat
	 *            the number of times to play the sound
	 */
	private synchronized void setSound(final String key, final int repeat) {
		soundName = key;
		int prevPlays = pendingPlays;
		pendingPlays = repeat;
		// Only wakes the thread when nothing was pending; with plays pending, the timed wait in
		// run picks up the new sound.
		if (prevPlays <= 0) {
			notifyAll();
		}
	}

	/**
	 * Silences the ringer and clears any pending plays
	 */
	public synchronized void silence() {
		idle = true;
		pendingPlays = 0;
		notifyAll();
	}

	/**
	 * Executes the main loop of the Ringer thread
	 */
	public void run() {
		for (;!stopped;) {
			try {
				boolean ringRestart = manager.isCallConnected();
				// When a ring has used all its plays without being silenced and the call is still
				// not connected, the call is ended.
				if ((pendingPlays == 0) && !idle && !ringRestart && RING_SOUND.equals(soundName)) {
					manager.endCall(false, true);
				}
				synchronized (this) {
					// While plays remain, each play is spaced by up to RING_INTERVAL_MS; otherwise
					// it sleeps until setSound, silence or requestStop notifies.
					if (pendingPlays > 0) {
						wait(RING_INTERVAL_MS);
					} else {
						wait();
					}
				}
			} catch (InterruptedException th) {
				th.printStackTrace();
			}
			// Runs after every wake-up, including an interrupt, so a pending play is not skipped.
			playPending();
		}
	}

	/**
	 * Returns true if the ringer is currently idle (i.e. not playing sound)
	 */
	public boolean isIdle() {
		return idle;
	}
}
