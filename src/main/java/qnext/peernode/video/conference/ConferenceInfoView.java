/*
 * Presents the current conference as a read-only view. Each getter reads live state through the
 * shared ConferenceRoot: call status, elapsed time and participants come from its subscriber,
 * controller status comes from its conference, and the mode comes from a static VideoNode setting.
 * Nothing is cached apart from the context reference. modeToString and dump turn that state into
 * text for logs and toString.
 */
package qnext.peernode.video.conference;

import java.util.Collections;
import java.util.Set;

import qnext.peernode.video.IAVCConferenceInfo;
import qnext.peernode.video.VideoNode;

public class ConferenceInfoView implements IAVCConferenceInfo
{
    protected final ConferenceRoot context;

    /**
     * Only the three mode constants have labels. Any other value throws IllegalArgumentException,
     * and that exception also reaches dump and toString.
     */
    public static final String modeToString(final int mode)
    {
        final String modeString;
        switch (mode) {
            case MODE_NONE:
                modeString = "None";
                break;
            case MODE_AUDIO:
                modeString = "Audio";
                break;
            case MODE_VIDEO:
                modeString = "Video";
                break;

            default:
                throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        return modeString;
    }

    public ConferenceInfoView(final ConferenceRoot context)
    {
        this.context = context;
    }

    /**
     * The mode is a static VideoNode setting rather than per-context state, so every view reports
     * the same mode.
     */
    public int getMode()
    {
        return VideoNode.getConferenceMode();
    }

    /**
     * The status can come from capture state when no participant exists, as
     * ConferenceSubscriber.getCallStatus decides.
     */
    public int getStatus()
    {
        return context.getSubscriber().getCallStatus();
    }

    public long getTimeElapsed()
    {
        return context.getSubscriber().getElapsedTime();
    }

    /**
     * Returns 0 while the subscriber holds no conference.
     */
    public int getNumParticipants()
    {
        final SubscriberParticipant conference = context.getSubscriber().getConference();
        if (conference != null) {
            return conference.getParticipantCount();
        }
        return 0;
    }

    public boolean isController()
    {
        return context.getConference().isController();
    }

    public boolean isMuted()
    {
        return context.getSubscriber().isMuted();
    }

    public boolean isPaused()
    {
        return context.getSubscriber().isPaused();
    }

    /**
     * A controller reports its own client thread id from the menu API. Otherwise the subscriber's
     * value is used, which is -1 without a conference.
     */
    public int getControllerUid()
    {
        if (isController()) {
            return context.getMenuApi().getClientThreadID();
        }

        return context.getSubscriber().getControllerUid();
    }

    /**
     * Without a conference this returns the immutable empty set, so callers must not add to the
     * result.
     */
    public Set getParticipantUids()
    {
        final SubscriberParticipant conference = context.getSubscriber().getConference();
        if (conference != null) {
            return conference.getParticipantIds();
        }
        return Collections.emptySet();
    }

    @Override
    public String toString()
    {
        return dump(false,false,false);
    }

    /**
     * showMedia appends the capture manager description, and showParts appends the participant
     * list. expand only affects that participant list.
     */
    public String dump(final boolean showMedia, final boolean showParts, final boolean expand)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Conference: ");
        sb.append("mode=").append(modeToString(getMode()));
        sb.append(isController() ? ", Controller" : ", Participant");
        // ParticipantView.describeStatus accepts only codes 1 to 8 and 100. Any other status makes
        // dump throw.
        sb.append(", status=").append(ParticipantView.describeStatus(getStatus(), isController()));
        sb.append(", muted=").append(isMuted());
        sb.append(", paused=").append(isPaused());

        if (showMedia) {
            sb.append("\n\t").append(context.getCaptureManager().describe(true));
        }

        if (showParts) {
            sb.append("\nParticipants:");
            final SubscriberParticipant conference = context.getSubscriber().getConference();
            if (conference != null) {
                sb.append("\n\t").append(conference.describeParticipants(expand));
            } else {
                sb.append(" None");
            }
        }

        return sb.toString();
    }
}
