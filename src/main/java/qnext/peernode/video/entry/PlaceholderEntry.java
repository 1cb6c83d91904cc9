/*
 * Sizeless entry that ListVideoPanel adds for each participant; it carries only the participant
 * data, and getSize returns null.
 */
package qnext.peernode.video.entry;

import java.awt.Dimension;

import qnext.services.api.PeerMenuAPI;

public class PlaceholderEntry extends AvcEntryVideoBase {

    PlaceholderEntry(final ParticipantInfo owner, final EntryCallback owningPanel, final PeerMenuAPI api) {
        super(owner, owningPanel, api);
    }

    @Override
    public Dimension getSize() {
        return null;
    }
}
