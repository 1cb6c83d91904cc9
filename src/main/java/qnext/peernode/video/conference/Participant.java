/*
 * Tracks one remote conference member: identity, status and when it was entered, presence text,
 * volume, mute and pause flags, and the AudioProcessor objects that play that member's media. Each
 * visible change is announced through subscriber.getOwner().onEvent, with a lazily created
 * ParticipantController as the handle. The media list is guarded by locking on itself. Volume,
 * mute and pause reach the processors through applyVolume and setMediaPaused, and MediaListener
 * reapplies them when a processor reports a newly processed branch. leave() announces closure,
 * closes every processor and empties the list.
 */
package qnext.peernode.video.conference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.media.protocol.DataSource;

import qnext.peernode.video.AVCEventMedia;
import qnext.peernode.video.AVCEventParticipant;
import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCMediaListener;
import qnext.peernode.video.IAVCMediaManipulator;
import qnext.peernode.video.IAVCParticipantInfo;
import qnext.peernode.video.IAVCParticipantManipulator;
import qnext.peernode.video.IAVCUid;
import qnext.peernode.video.capture.AudioProcessor;
import qnext.peernode.video.exception.AVCInvalidStateException;
import qnext.peernode.video.logging.AvcLog;

public class Participant {

    private int uid;
    private String name;
    private int status;
    private String text;
    private long statusSince;
    private final List mediaList = new ArrayList(2);
    private int volume;
    private boolean mute;
    private boolean paused;

    private SubscriberParticipant subscriber;
    private ParticipantController participantManipulator;

    /**
     * Status starts at 100 and volume at 75. statusSince stays 0, so getStatusAge reports 0 until
     * the in-call status is set.
     */
    Participant(
        int uid, String name, SubscriberParticipant subscriber, String text, boolean mute, boolean paused)
    {
        this.uid = uid;
        this.name = name;
        this.subscriber = subscriber;
        status = 100;
        this.text = text;
        volume = 75;
        this.mute = mute;
        this.paused = paused;
    }

    int getUid() {
        return uid;
    }

    String getName() {
        return name;
    }

    int getStatus() {
        return status;
    }

    String getText() {
        return text;
    }

    /**
     * Gives milliseconds since the in-call status was entered, or 0 in any other status. For
     * example, entering the call at 10,000 ms and asking at 12,500 ms gives 2,500.
     */
    long getStatusAge() {
        if (statusSince == 0) {
            return 0;
        } else {
            return System.currentTimeMillis() - statusSince;
        }
    }

    boolean isMute() {
        return mute;
    }

    int getVolume() {
        return volume;
    }

    /**
     * The controller is created on first request and then reused, so events sent after leave()
     * detaches it still carry that same object.
     */
    IAVCParticipantManipulator getParticipantManipulator() {
        if (participantManipulator == null) {
            participantManipulator = new ParticipantController(this);
        }
        return participantManipulator;
    }

    /**
     * The type is checked before the search, so an unknown type throws even when the list is
     * empty. Otherwise the first processor of that type wins, and null means none of that type has
     * been added.
     */
    IAVCMediaManipulator getMediaManipulator(int mediaType) {
        synchronized (mediaList) {
            if (!(mediaType == IAVCMediaInfo.TYPE_AUDIO || mediaType == IAVCMediaInfo.TYPE_VIDEO)) {
                throw new IllegalArgumentException("media type: " + mediaType);
            }
            Iterator itr = mediaList.iterator();
            while (itr.hasNext()) {
                AudioProcessor ap = (AudioProcessor)itr.next();
                if (ap.getType() == mediaType) {
                    return ap.getManipulator();
                }
            }
            return null;
        }
    }

    void addMedia(DataSource captureSource, StateCallback callback) {
        AudioProcessor ap = new AudioProcessor(
            uid,
            captureSource,
            subscriber.getOwner());
        // Each processor gets its own MediaListener, which keeps its later branches in step with
        // this participant's mute, volume and pause.
        ap.setListener(new MediaListener(ap));
        synchronized (mediaList) {
            mediaList.add(ap);
        }
        subscriber.getOwner().onEvent(
            new AVCEventMedia(
                AVCEventMedia.ACTION_MEDIA_AVAILABLE,
                null,
                ap.getManipulator()));
    }

    void setStatus(int status) {
        this.status = status;
        // only the in-call status records the time it was entered
        if (status == IAVCParticipantInfo.STATUS_IN_CALL) {
            statusSince = System.currentTimeMillis();
        } else {
            statusSince = 0;
        }
        // This event is sent on every call, even when the status did not change.
        AVCEventParticipant event = new AVCEventParticipant(
            AVCEventParticipant.ACTION_STATE_CHANGED,
            getParticipantManipulator());
        subscriber.getOwner().onEvent(event);
    }

    void setText(String text) {
        this.text = text;
        AVCEventParticipant event = new AVCEventParticipant(
            AVCEventParticipant.ACTION_TEXT_PRESENCE_CHANGED,
            getParticipantManipulator());
        subscriber.getOwner().onEvent(event);
    }

    /**
     * Muting applies volume 0 but keeps the stored volume, so unmuting restores it. Only with
     * updateConferenceMute does the change update the conference's mute state.
     */
    void setMute(boolean mute, boolean updateConferenceMute) {
        // Repeating the current mute state does nothing, so no duplicate event is sent.
        if (mute != this.mute) {
            this.mute = mute;
            // Only the applied level changes. With a stored volume of 75, muting applies 0 and
            // unmuting applies 75 again; the level the processor reports back is ignored here.
            applyVolume(this.mute ? 0: volume);
            if (updateConferenceMute) {
                subscriber.updateMuted();
            }
            AVCEventParticipant event = new AVCEventParticipant(
                AVCEventParticipant.ACTION_MUTE_CHANGED,
                getParticipantManipulator());
            subscriber.getOwner().onEvent(event);
        }
    }

    /**
     * Stores the volume the processor actually applied. With no audio processor, the stored
     * volume becomes 0.
     */
    int setVolume(int volume) {
        // An unchanged request returns the stored volume without touching the processor or firing
        // an event. Otherwise, if the processor reports 60 for a request of 80, then 60 is stored,
        // announced and returned.
        if (volume != this.volume) {
            this.volume = applyVolume(volume);
            AVCEventParticipant event = new AVCEventParticipant(
                AVCEventParticipant.ACTION_VOLUME_CHANGED,
                getParticipantManipulator());
            subscriber.getOwner().onEvent(event);
        }
        return this.volume;
    }

    /**
     * setMediaPaused runs only when the flag actually flips, so repeated calls do not restart or
     * re-stop the processors.
     */
    void setPaused(boolean paused) {
        if (paused != this.paused) {
            this.paused = paused;
            setMediaPaused(paused);
        }
    }

    /**
     * Stops or starts every processor in the list but leaves the paused flag unchanged, so
     * MediaListener still applies the flag's value to branches processed later.
     */
    void setMediaPaused(boolean paused) {
        synchronized (mediaList) {
            Iterator itr = mediaList.iterator();
            while (itr.hasNext()) {
                AudioProcessor ap = (AudioProcessor)itr.next();
                if (paused) {
                    ap.stop();
                } else {
                    ap.start();
                }
            }
        }
    }

    /**
     * Only the first audio processor is set. Returns 0 when none exists, otherwise the value the
     * processor reports.
     */
    private int applyVolume(int volume) {
        int v = -1;
        synchronized (mediaList) {
            AudioProcessor ap;
            Iterator itr = mediaList.iterator();
            while (itr.hasNext()) {
                ap = (AudioProcessor)itr.next();
                if (ap.isAudio()) {
                    v = ap.setVolume(volume, false);
                    break;
                }
            }
        }
        // A missing audio processor is logged rather than thrown, and 0 is returned.
        if (-1 == v) {
            AvcLog.logWarn("User", "Cannot find player for " + uid);
            v = 0;
        } else if (volume != v) {
            AvcLog.logWarn("User", "Cannot set volume to " + volume + ". Set to " + v);
        }
        return v;
    }

    /**
     * Order matters: the closed status is announced first. Then the manipulator is disposed and media
     * closed, and event 1 follows with that same manipulator.
     */
    void leave() {
        setStatus(IAVCParticipantInfo.STATUS_CLOSED);
        if (participantManipulator != null) {
            participantManipulator.detach();
        }
        // Drains the list from the front, closing each processor as it is removed. Afterwards
        // getMediaManipulator returns null for both types.
        synchronized (mediaList) {
            while (mediaList.size() > 0) {
                AudioProcessor ap = (AudioProcessor)mediaList.remove(0);
                ap.close();
            }
        }
        subscriber.getOwner().onEvent(
            new AVCEventParticipant(
                AVCEventParticipant.ACTION_USER_REMOVED,
                getParticipantManipulator())
        );
    }

    public String toString() {
        return describe(false);
    }

    public String describe(boolean desMedia) {
        AudioProcessor ap;
        StringBuilder sb = new StringBuilder()
            .append("Participant: ")
            .append("uid=")
            .append(uid)
            .append(", ")
            .append(name)
            .append(", status=")
            .append(ParticipantView.describeStatus(status, false))
            .append(", text=")
            .append(text)
            .append(", volume=")
            .append(volume)
            .append(", mute=")
            .append(mute)
            .append(", pause=")
            .append(paused);
        // With desMedia, one tab-indented line per processor's toString follows the header, or "
        // None" when the list is empty.
        if (desMedia) {
            sb.append("\n");
            synchronized (mediaList) {
                sb.append("Media:");
                if (mediaList.size() > 0) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        ap = (AudioProcessor)mediaList.get(i);
                        sb.append("\n\t").append(ap.toString());
                    }
                } else {
                    sb.append(" None");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Bound to one processor. It reads the outer participant's mute, volume and paused fields when
     * each event arrives, not when the listener was created.
     */
    class MediaListener implements IAVCMediaListener {

        final AudioProcessor media;

        MediaListener (AudioProcessor ap) {
            media = ap;
        }

        public void mediaUpdate(AVCEventMedia event)  {
            if (event.getAction() == AVCEventMedia.ACTION_MEDIA_BRANCH_PROCESSED) {
                IAVCMediaInfo mediaInfo = event.getMediaInfo();
                IAVCUid branch = event.getBranchUid();
                if (mediaInfo.getType() == IAVCMediaInfo.TYPE_AUDIO) {
                    // An audio branch gets the current level: 0 while muted, otherwise the stored
                    // volume.
                    media.setVolume (mute ? 0 : volume, false);
                }
                try {
                    if (paused) {
                        media.stopBranch(branch);
                    } else {
                        media.startBranch(branch);
                    }
                } catch (AVCInvalidStateException e) {
                    AvcLog.logWarn("User",
                        "Cannot start/stop branch " + branch + " for user " + uid);
                }
            }
        }
    }
}
