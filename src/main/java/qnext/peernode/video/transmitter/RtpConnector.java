/*
 * Gives the JMF RTP manager its four streams, carried over the peer UDP service instead of
 * sockets. Transmitter fetches the two input streams to register them by session id, then passes
 * the connector to RTPManager.initialize. Each stream is built on its first request, and the same
 * object is returned after that.
 */
package qnext.peernode.video.transmitter;

import javax.media.protocol.PushSourceStream;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;

import qnext.services.api.UDPAPI;

public class RtpConnector implements RTPConnector
{
	private UdpInputStream controlInputStream;
	private UdpInputStream dataInputStream;
	private UDPAPI udpApi;
	private UdpOutputStream dataOutputStream;
	private UdpOutputStream controlOutputStream;
	private DataCallback session;
	private int dataId;
	private int controlId;

	public RtpConnector(UDPAPI udpApi, int controlId, int dataId, DataCallback session)
	{
		controlInputStream = null;
		dataInputStream = null;
		dataOutputStream = null;
		controlOutputStream = null;
		this.udpApi = udpApi;
		this.dataId = dataId;
		this.controlId = controlId;
		this.session = session;
	}

	public PushSourceStream getDataInputStream()
	{
		if (dataInputStream == null)
			dataInputStream = new UdpInputStream();

		return dataInputStream;
	}

	public PushSourceStream getControlInputStream()
	{
		if (controlInputStream == null)
			controlInputStream = new UdpInputStream();

		return controlInputStream;
	}

	public OutputDataStream getDataOutputStream()
	{
		// Output streams send through udpApi, tagged with the data or control session id, and are
		// given the session callback.
		if (dataOutputStream == null)
			dataOutputStream = new UdpOutputStream(udpApi, dataId, session);

		return dataOutputStream;
	}

	public OutputDataStream getControlOutputStream()
	{
		if (controlOutputStream == null)
			controlOutputStream = new UdpOutputStream(udpApi, controlId, session);

		return controlOutputStream;
	}

	/**
	 * Empty body: no stream or UDP resource is released here.
	 */
	public void close()
	{
	}

	public void setReceiveBufferSize(int i)
	{
	}

	public int getReceiveBufferSize()
	{
		// Fixed at -1 without consulting anything; the matching setter ignores its argument.
		return -1;
	}

	public void setSendBufferSize(int i)
	{
	}

	public int getSendBufferSize()
	{
		return -1;
	}

	public double getRTCPBandwidthFraction()
	{
		return -1D;
	}

	public double getRTCPSenderBandwidthFraction()
	{
		return -1D;
	}
}
