package qnext.peernode.video.entry;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import qnext.peernode.video.IAVCConferenceManipulator;
import qnext.peernode.video.logging.AvcLog;

/**
 * Invites the user dropped on a conference window: the dropped text holds the decimal uid of the
 * user to add. A drop the conference refuses, e.g. when this side is not the controller, is
 * rejected.
 */
final class ConferenceDropListener extends DropTargetAdapter {
    private final IAVCConferenceManipulator conference;

    ConferenceDropListener(final AvcWindow window, final IAVCConferenceManipulator conference) {
        this.conference = conference;
    }

    public void drop(final DropTargetDropEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            final String uid = (String) e.getTransferable().getTransferData(DataFlavor.stringFlavor);
            conference.addParticipant(Integer.parseInt(uid.trim()));
            e.dropComplete(true);
        } catch (Exception ex) {
            // Not a uid, or no conference this side may add users to.
            AvcLog.logWarn("Gui", "Drop rejected", ex);
            e.dropComplete(false);
        }
    }
}
