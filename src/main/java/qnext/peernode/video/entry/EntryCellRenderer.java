package qnext.peernode.video.entry;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.services.api.PeerMenuAPI;

/**
 * Draws a participant row of the audio window: the status icon (or else the avatar), the status
 * text with the name and the presence text. A highlighted participant is bold, a muted one italic,
 * and a row stays greyed until media of that participant is on.
 */
final class EntryCellRenderer implements ListCellRenderer {
    private final PeerMenuAPI api;
    private final DefaultListCellRenderer label = new DefaultListCellRenderer();

    EntryCellRenderer(final PeerMenuAPI api) {
        this.api = api;
    }

    /**
     * The height of a row: a compact avatar with a small margin.
     */
    int getRowHeight() {
        return ResourceInitializer.getAvatarIcon(api, api.getClientThreadID(), 0).getIconHeight() + 4;
    }

    public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                  final boolean selected, final boolean focused) {
        final ParticipantInfo info = (ParticipantInfo) value;
        final int status = info.getStatus();
        String text = AvcEntryVideoBase.formatStatus(status, api.skin.getSkin(), info.getName());
        if (null == text) {
            text = info.getName();
        }
        if (null != info.getPresence() && info.getPresence().length() > 0) {
            text += " - " + info.getPresence();
        }
        label.getListCellRendererComponent(list, text, index, selected, focused);

        final Icon icon = AvcEntryVideoBase.getStatusIcon(status);
        label.setIcon(null != icon ? icon : ResourceInitializer.getAvatarIcon(api, info.getUid(), 0));
        label.setFont(list.getFont().deriveFont((info.isHighlighted() ? Font.BOLD : Font.PLAIN) | (info.isMuted() ? Font.ITALIC : Font.PLAIN)));
        label.setEnabled(info.isMediaOn());
        return label;
    }
}
