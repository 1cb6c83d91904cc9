package qnext.peernode.video;

/**
 * Represents a client-initiated event occurred in the conference. 
 * Usually user wants to do something about it in the GUI 
 * (like show video or change button status). 
 */
public final class AVCEventConference extends AVCEvent {

	/**
	 * Lower bound for the constructor's range check; it equals ACTION_CREATED.
	 */
	private final static int DEFAULT_ACTION = 0;

	/**
	 * Conference was created
	 */
	public final static int ACTION_CREATED = 0;
	/**
	 * Conference status was chnaged
	 */
	public final static int ACTION_STATE_CHANGED = 1;
	/**
	 * Mute status was changed
	 */
	public final static int ACTION_MUTE_CHANGED = 2;
	/**
	 * Pause status was changed
	 */
	public final static int ACTION_PAUSE_CHANGED = 3;
	/**
	 * Conference is closed
	 */
	public final static int ACTION_CLOSED = 4;
	/** All medias were released */
	public final static int ACTION_DESTROYED = 5;
	/**
	 * GUI request to bring the conference window to front
	 */
	public final static int ACTION_BRING_TO_FORONT = 6;
	/**
	 * GUI regust to show the properties
	 */
	public final static int ACTION_SHOW_PROPERTIES = 7;
	
	/**
	 * Upper bound for the constructor's range check. Raise it when adding an ACTION_* constant, or
	 * the constructor will reject the new value.
	 */
	private final static int LAST_ACTION = 7;
	// conference source
	private final IAVCConferenceInfo conferenceInfo;

	/**
	 * Constructor.
	 * 
	 * @param action
	 *            The current event action. Must be one from {@code ACTION_*}
	 * @param conferenceInfo
	 *            The conference that generated the event. Can't be {@code null}
	 */
	public AVCEventConference(int action, IAVCConferenceInfo conferenceInfo) {

		// Java requires super() first, so the range check runs afterwards. An out-of-range action
		// still throws before the event can be used.
		super(action);

		if (action < DEFAULT_ACTION || action > LAST_ACTION) {
			throw new IllegalArgumentException("action: " + action);
		}

		if (null == conferenceInfo) {
			throw new NullPointerException("conferenceInfo");
		}
		this.conferenceInfo = conferenceInfo;
	}

	@Override
	String describe() {
		return actionName(action);
	}

	private static String actionName(int action) {

		String name;
		switch (action) {
		case ACTION_CREATED:
			name = "Created";
			break;
		case ACTION_STATE_CHANGED:
			name = "StateChanged";
			break;
		case ACTION_MUTE_CHANGED:
			name = "MuteChanged";
			break;
		case ACTION_PAUSE_CHANGED:
			name = "PauseChanged";
			break;
		case ACTION_CLOSED:
			name = "Closed";
			break;
		case ACTION_DESTROYED:
			name = "Destroyed";
			break;
		case ACTION_BRING_TO_FORONT:
			name = "BringToFront";
			break;
		case ACTION_SHOW_PROPERTIES:
			name = "ShowProperties";
			break;
		// Not reachable for a constructed event, because the constructor already limits action to
		// the same 0 to 7 range.
		default:
			throw new IllegalArgumentException("action: " + action);
		}

		return name;
	}

	/**
	 * Gets the source of the event
	 * 
	 * @return The conference that generated the event. 
	 */
	public IAVCConferenceInfo getConferenceInfo() {
		return conferenceInfo;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder(super.toString());

		// conferenceInfo is never null after construction. The status is read when toString runs,
		// not when the event was created.
		builder.append(" status=").append(conferenceInfo.getStatus());
		return builder.toString();
	}

}
