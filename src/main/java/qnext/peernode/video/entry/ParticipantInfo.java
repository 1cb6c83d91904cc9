/*
 * Mutable per-participant state read by entries and the list model: uid, display name, avatar
 * size, status, volume, mute, presence text, media flag and highlight. Only the name is fixed
 * after construction; the rest, the uid included, can change through package-level setters.
 */
package qnext.peernode.video.entry;

final class ParticipantInfo {

    /**
     * Not final: setUid can reassign it, and lookups such as findEntry compare against the current
     * value.
     */
    private int uid;
    private final String name;
    private int avatarSize;
    private int status;
    private int volume;
    private boolean muted;
    private String presence;
    /**
     * The constructor overwrites this default; ListVideoPanel.setSource later sets it true.
     */
    private boolean mediaOn = false;
    /**
     * Starts false because the constructor takes no highlight value.
     */
    private boolean highlighted = false;

    ParticipantInfo(final int uid, final String name, final int avatarSize, final int status, final int volume, final boolean muted, final String presence, final boolean mediaOn) {
        this.uid = uid;
        this.name = name;
        this.status = status;
        this.volume = volume;
        this.muted = muted;
        this.avatarSize = avatarSize;
        this.presence = presence;
        this.mediaOn = mediaOn;
    }

    public final int getUid() {
        return uid;
    }

    public final String getName() {
        return name;
    }

    public final int getAvatarSize() {
        return avatarSize;
    }

    public final int getStatus() {
        return status;
    }

    public final int getVolume() {
        return volume;
    }

    public final boolean isMuted() {
        return muted;
    }

    final void setAvatarSize(final int avatarSize) {
        this.avatarSize = avatarSize;
    }

    final void setVolume(final int volume) {
        this.volume = volume;
    }

    final void setMuted(final boolean muted) {
        this.muted = muted;
    }

    final void setStatus(final int status) {
        this.status = status;
    }

    final void setUid(final int uid) {
        this.uid = uid;
    }

    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getPresence() {
        return presence;
    }

    void setPresence(final String presence) {
        this.presence = presence;
    }

    public boolean isMediaOn() {
        return mediaOn;
    }

    void setMediaOn(final boolean mediaOn) {
        this.mediaOn = mediaOn;
    }

    @Override
    public String toString() {
        return "uid=" + this.uid + ", name='" + this.name + "\'" + ", presence='" + this.presence + "\'" + ", status=" + this.status + ", volume=" + this.volume + ", mute=" + this.muted + ", media=" + this.mediaOn;
    }
}
