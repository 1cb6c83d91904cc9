/*
 * Offers a read handle onto a Participant that can be detached. Every access to the participant
 * field goes through one lock. After detach clears the field, the getters return fallbacks: null,
 * -1, 0 or false. The uid is copied at construction, so it stays readable after detach.
 * describeStatus is the shared status-code table used by conference and participant descriptions.
 */
package qnext.peernode.video.conference;

import qnext.peernode.video.IAVCParticipantInfo;

public class ParticipantView implements IAVCParticipantInfo
{
    /**
     * Knows codes 1 to 8 and 100. Code 100 reads "Calling" for the initiator and "Incoming Call"
     * otherwise. Any other code throws, although the message says "mode".
     */
    public static final String describeStatus(final int h, final boolean initiator)
    {
        String text;

        switch (h) {
            case 1:
                text = "Connecting";
                break;

            case 2:
                text = "In Call";
                break;

            case 3:
                text = "Closing";
                break;

            case 4:
                text = "Closed";
                break;

            case 5:
                text = "Busy";
                break;

            case 6:
                text = "DND";
                break;

            case 7:
                text = "No Answer";
                break;

            case 8:
                text = "Declined";
                break;

            case 100:
                if (initiator) {
                    text = "Calling";
                } else {
                    text = "Incoming Call";
                }
                break;

            default:
                throw new IllegalArgumentException("Invalid mode: " + h);
        }

        return text;
    }

    protected final Object lock = new Object();
    protected Participant participant;
    /**
     * Copied once so that getUid and dump still identify the participant after detach.
     */
    private int uid;

    /**
     * p must be non-null, because its uid is read immediately.
     */
    public ParticipantView(Participant p)
    {
        participant = p;
        uid = p.getUid();
    }

    public boolean isValid()
    {
        synchronized (lock) {
            return (participant != null);
        }
    }

    public int getUid()
    {
        return uid;
    }

    public String getName()
    {
        synchronized (lock) {
            if (participant != null) {
                return participant.getName();
            }

            return null;
        }
    }

    public int getStatus()
    {
        synchronized (lock) {
            if (participant != null) {
                return participant.getStatus();
            }

            // -1 marks a detached view, not a real status.
            return -1;
        }
    }

    public String getTextPresence()
    {
        synchronized (lock) {
            if (participant != null) {
                return participant.getText();
            }

            return null;
        }
    }

    public long getTimeConnected()
    {
        synchronized (lock) {
            if (participant != null) {
                return participant.getStatusAge();
            }

            return 0;
        }
    }

    public boolean isMuted()
    {
        synchronized (lock) {
            return (participant != null && participant.isMute());
        }
    }

    public int getVolume()
    {
        synchronized (lock) {
            return (participant != null ? participant.getVolume() : 0);
        }
    }

    /**
     * After this call, getters return their fallbacks and ParticipantController operations throw.
     */
    void detach()
    {
        synchronized (lock) {
            participant = null;
        }
    }

    @Override
    public String toString()
    {
        return dump(false);
    }

    public String dump(final boolean items)
    {
        final StringBuilder sb = new StringBuilder();
        synchronized (lock) {
            if (participant != null) {
                sb.append(participant.describe(items));
            } else {
                sb.append("Participant: uid=").append(uid).append(" invalid");
            }
        }
        return sb.toString();
    }
}
