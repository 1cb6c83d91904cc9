package qnext.peernode.video.entry;

import java.awt.Point;

import qnext.peernode.video.IAVCMediaInfo;
import qnext.peernode.video.IAVCUid;

/**
 * Receives session, mode and per-participant display updates, with each participant addressed by
 * an int id.
 */
public interface VideoPanelListener {
	public void setSession(ParticipantInfo participantInfo, boolean isController);

	public void setMode(int mode);

	public void setMuted(int id, boolean isMuted);

	public void setActive(int id, boolean isActive);

	public void setPosition(int id, int pos);

	public void setDimensions(int id, int dim);

	public void setLabel(int id, String label);

	public void setLocation(Point p);

	public void setSource(IAVCMediaInfo source, IAVCUid peer);
}
