package qnext.peernode.video.transmitter;

import com.qnext.utility.BackgroundTask;

import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.rtcp.SourceDescription;

import qnext.peernode.video.conference.ConferenceRoot;
import qnext.peernode.video.conference.SubscriberParticipant;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.services.api.UDPAPI;

/**
 * Sends every stream of a push-buffer data source over RTP, carried on UDP through an
 * RtpConnector. Setup and close both hold lock, so close cannot run in the middle of a setup step.
 */
public final class Transmitter
{
	private RTPManager rtpManagers[] = null;
	private final DataSource dataSource;
	private final String sessionName;
	private volatile boolean stopped = false;
	private final Object lock = new Object();

	/**
	 * Create a transmitter for the given data source
	 * @param dataSource the stream source
	 * @param sessionName SessionName in SDES_CNAME for this stream
	 */
	public Transmitter(DataSource dataSource, String sessionName) {
		this.dataSource = dataSource;
		this.sessionName = sessionName;
	}

	/**
	 * Only sets a flag, which the start task checks while polling for session ids. Managers that
	 * were already created stay open until close.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * Close this RTP Transmitter and dispose to conserve resources.
	 */
	public void close()
	{
		synchronized(lock)
		{
			AvcLog.logDebug("Transmitter", "Closing RTPManager(s) (" + sessionName + ")...");
			stopped = true;

			if (rtpManagers != null)
			{
				for (int i = 0; i < rtpManagers.length; i++)
				{
					if (rtpManagers[i] != null)
					{
						rtpManagers[i].removeTargets("Session ended.");
						rtpManagers[i].dispose();
					}
				}

				rtpManagers = null;
			}

			if (dataSource != null) {
				dataSource.disconnect();
			}

			// Wakes a start task that is parked in lock.wait, so it sees stopped and ends at once
			// instead of after up to 100 ms.
			lock.notifyAll();
		}

		AvcLog.logDebug("Transmitter", "Closed (" + sessionName + ")...");
	}

	/**
	 * Start the transmission
	 * @param isAudio Is this an audio transmission
	 * @param participant Participant that allocates the session ids and receives the input streams
	 * @param udp UDP service used to send out data
	 */
	public void start(final boolean isAudio, final SubscriberParticipant participant, final UDPAPI udp)
	{
		final String mediaType = isAudio ? "Audio" : "Video";
		// Setup runs on a background thread because it can poll for session ids for as long as
		// they are not available.
		new BackgroundTask(ConferenceRoot.threadGroup, "Start " + mediaType + " Transmitter", true)
		{
			public void performTask()
			{
				synchronized(lock)
				{
					if(participant == null)
					{
						AvcLog.logWarn("Transmitter", "Unable to initialize " + mediaType+" transmitter, participant is null");
						return;
					}

					if (!(dataSource instanceof PushBufferDataSource))
					{
						AvcLog.logWarn("Transmitter", "dataOutput does not implement PushBufferDataSource");
						return;
					}

					PushBufferStream[] pbss = ((PushBufferDataSource) dataSource).getStreams();
					// One manager per stream. Index i is also the stream index passed to
					// createSendStream.
					rtpManagers = new RTPManager[pbss.length];
					int csId = 0, dsId = 0;
					// Poll until both session ids are available
					for(;;)
					{
						if(stopped)
							return;

						csId = participant.getSessionIdForSlot(isAudio ? PackageMessage.AUDIO_CONTROL  : PackageMessage.VIDEO_CONTROL );
						dsId = participant.getSessionIdForSlot(isAudio ? PackageMessage.AUDIO_DATA     : PackageMessage.VIDEO_DATA);
						// A zero id counts as not yet allocated. Each pass requests both ids
						// again.
						if(csId != 0 && dsId != 0)
							break;

						try {
							// wait releases lock, so close can run during this pause.
							lock.wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					SourceDescription[] sdes = new SourceDescription[] {
						new SourceDescription(SourceDescription.SOURCE_DESC_CNAME,sessionName, 1, false),
						new SourceDescription(SourceDescription.SOURCE_DESC_TOOL, "Acme RTP Transmitter",1,false)
					};
					for(int i=0; i<pbss.length; i++)
					{
						try
						{
							// Every stream's connector uses the same control and data id pair. Its
							// input streams are registered under those ids.
							RtpConnector connector = new RtpConnector(udp, csId, dsId, participant);
							StreamRegistry registry = participant.getStreams();
							registry.register(csId, (UdpInputStream) connector.getControlInputStream());
							registry.register(dsId, (UdpInputStream) connector.getDataInputStream());
							rtpManagers[i] = RTPManager.newInstance();
							rtpManagers[i].initialize(connector);
							AvcLog.logDebug("Transmitter", "dsID[" + dsId + "] csID[" + csId + "] Created (" + sessionName + ")");
							SendStream sendStream = rtpManagers[i].createSendStream(dataSource, i);
							sendStream.setSourceDescription(sdes);
							sendStream.start();
						}
						catch(Exception e)
						{
							// A failure abandons the remaining streams. Managers created before it
							// stay in the array, where close disposes them.
							e.printStackTrace();
							return;
						}
					}
				}

				AvcLog.logDebug("Transmitter", "Initialized (" + sessionName + ")");
			}
		}.start();
	}
}
