package qnext.peernode.video.entry;

import java.awt.Point;

import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCUid;

/**
 * Receives participant arrivals, removals and per-participant display updates, with each
 * participant addressed by its uid.
 */
public interface VideoPanelListener {
	public void addParticipant(ParticipantInfo participantInfo, boolean isController);

	public void removeParticipant(int uid);

	public void setMuted(int uid, boolean isMuted);

	public void setHighlighted(int uid, boolean highlighted);

	public void setVolume(int uid, int volume);

	public void setStatus(int uid, int status);

	public void setPresence(int uid, String presence);

	public void setLocation(Point p);

	public void setSource(IAVCMediaInfo source, IAVCUid peer);
}
