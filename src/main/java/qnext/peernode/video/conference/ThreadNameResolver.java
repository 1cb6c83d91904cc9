package qnext.peernode.video.conference;

/**
 * Strategy used by ParticipantRegistry to look up display names for
 * participants when broadcasting name-notice messages.
 */
public interface ThreadNameResolver {
    /**
     * Called while the registry's list lock is held, once per participant.
     */
    String resolveName(int threadId);
}
