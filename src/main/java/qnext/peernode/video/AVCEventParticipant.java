package qnext.peernode.video;

/**
 * Represents AVConference-generated events related to single conference participant. 
 * You should use it to reflect participant status change in GUI.
 */
public final class AVCEventParticipant extends AVCEvent {

    /**
     * Lower bound for the constructor's range check; it equals ACTION_USER_ADDED.
     */
    private static final int DEFAULT_ACTION = 0;

    /**
     * Participant was added
     */
    public static final int ACTION_USER_ADDED = 0;
    /**
     * Participant was removed. After event is processed, the
     * {@code IAVCParticipantListener} will be removed automatically
     */
    public static final int ACTION_USER_REMOVED = 1;
    /**
     * Participant status changes
     */
    public static final int ACTION_STATE_CHANGED = 2;
    
    /**
     * Participant mute status changes
     */
    public static final int ACTION_MUTE_CHANGED = 3;
    
    /**
     * Participant volume changes
     */
    public static final int ACTION_VOLUME_CHANGED = 4;
    
    /**
     * Text presence changed
     */
    public static final int ACTION_TEXT_PRESENCE_CHANGED = 5;
    
    /**
     * Upper bound for the constructor's range check. Raise it together with any new ACTION_*
     * constant.
     */
    private static final int LAST_ACTION = 5;
    
    private final IAVCParticipantInfo participantInfo;

    /**
     * 
     * @param action The current event action. Must be one from {@code ACTION_*}
     * @param participantInfo The participant we receiving an action for
     */
    public AVCEventParticipant(int action, IAVCParticipantInfo participantInfo) {

    	// super() must come first. An invalid action or a null participantInfo still throws before
    	// the event is usable.
    	super(action);
    	
    	if(action<DEFAULT_ACTION||action>LAST_ACTION){
    		throw new IllegalArgumentException("action: "+action);
    	}
    	
        if (null == participantInfo) {
            throw new NullPointerException("participantInfo");
        }

        this.participantInfo = participantInfo;
    }

    @Override
    String describe() {
        return actionName(action);
    }

    private static String actionName(int action) {

        String name;
        switch (action) {
        case ACTION_USER_ADDED:
            name = "Added";
            break;
        case ACTION_USER_REMOVED:
            name = "Removed";
            break;
        case ACTION_STATE_CHANGED:
            name = "StateChanged";
            break;
        case ACTION_MUTE_CHANGED:
            name = "MuteChanged";
            break;
        case ACTION_VOLUME_CHANGED:
            name = "VolumeChanged";
            break;
        case ACTION_TEXT_PRESENCE_CHANGED:
            name = "PresenceTextChanged";
            break;
        default:
            // Not reachable for a constructed event, because the constructor limits action to 0 to
            // 5.
            throw new IllegalArgumentException("action: " + action);
        }
        return name;
    }

    /**
     * Gets the source of the event
     * @return The {@code IAVCParticipantInfo} instance that generated the event. 
     */
    public IAVCParticipantInfo getParticipantInfo() {
        return participantInfo;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(super.toString());

        // participantInfo is never null here. Uid and status are read at the moment toString runs.
        builder.append(" uid=").append(participantInfo.getUid()).append(
                " state=").append(participantInfo.getStatus());

        return builder.toString();
    }
}
