package qnext.peernode.video.conference;

/**
 * Strategy used by ParticipantRegistry to look up the presence texts of
 * participants when broadcasting them.
 */
public interface PresenceTextResolver {
    /**
     * Called while the registry's list lock is held, once per participant.
     */
    String resolvePresenceText(int threadId);
}
