package qnext.peernode.video.entry;

import qnext.external.services.common.gui.list.KListEditable;
import qnext.services.api.PeerMenuAPI;

/**
 * Lets the user edit the presence text of the own row in place. The text is kept in the own row
 * only: no conference member carries it to the others.
 */
final class EntryListHandler implements KListEditable.EditHandler {
    private final PeerMenuAPI api;

    /** The participant of the own row, remembered when its edit is allowed */
    private ParticipantInfo own = null;

    EntryListHandler(final PeerMenuAPI api) {
        this.api = api;
    }

    /**
     * Only the own row can be edited.
     */
    public boolean isEditable(final int index, final Object value) {
        final ParticipantInfo info = (ParticipantInfo) value;
        if (info.getUid() != api.getClientThreadID()) {
            return false;
        }
        own = info;
        return true;
    }

    /**
     * value is the text entered.
     */
    public void valueEdited(final int index, final Object value) {
        if (null != own) {
            own.setPresence((String) value);
        }
    }
}
