/*
 * Represents one UDP endpoint of an RTP track, holding its inbound and outbound address and port.
 * bind takes the UDP transport from the track's stream, chosen by the multicast flag, and
 * registers this object as its message handler. Received datagrams go to the IRTPMessageHandler
 * set with setHandler, and replies go out through the transport session that sessionOpened stores
 * and sessionClosed clears. A track must be set before bind, unbind or sendResponse are called.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.concat(2 - 51, "");
	private String outIpAddress = JSON.insert("", 114 - 72);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;

	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Handed to the transport on each bind, so setTTL must be called before bind to take effect.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	private int interleaveState = 0; 	// 0 - not checked yet, 1 - forced RTSP interleaved (no UDP output), -1 - checked
											
	/**
	 * Copied from the stream on each bind; when true, sendResponse skips the UDP write.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		// Each address is checked on its own, apart from the multicast flag that picks the
		// transport.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int transportType)
	{
		
		try
		{
			// Rebinding first releases the previously bound address.
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			RTPUDPDatagramConfig rtpDatagramConfig = null;
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			// An optional RTP property names the multicast interface; if it is absent, null is
			// passed to the transport, and if it cannot be resolved a warning is logged and null
			// is passed as well.
			InetAddress multicartInterfaceAddress = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicartInterfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(JSON.insert("", -4 - 38), null);
					if (multicartInterfaceAddressStr != null)
					{
						multicartInterfaceAddress = InetAddress.getByName(multicartInterfaceAddressStr);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.insert("", 25 + 6), e);
			}
			udpTransport.setMulticastInterfaceAddress(multicartInterfaceAddress);
			
			// Transport type 1 takes the incoming datagram config; any other value takes the
			// outgoing one.
			if (transportType == 1)
			{
				rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			}
			else
			{	
				rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			}
			
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			// On any failure the error is logged and boundAddress stays null, because unbind has
			// already cleared it.
			boundAddress = udpTransport.bind(rtpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, transportType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.insert("", 66 - 48), e);
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				getUDPTransport().unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.concat(17 - -30, ""), e);
		}
		finally
		{
			// Cleared even when unbinding throws, so the port counts as unbound and the next bind
			// does not try to release it again.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] message, int off, int len)
	{
		try
		{
			// Does nothing while no outgoing connection exists, and any send error is swallowed
			// without logging.
			if (outgoingConnection != null)
			{
				outgoingConnection.sendMessage(message, off, len);
			}
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] message)
	{
		sendResponse(message, 0, message.length, null);
	}

	public void sendResponse(byte[] message, int off, int len)
	{
		sendResponse(message, off, len, null);
	}

	public void sendResponse(byte[] message, int off, int len, SocketAddress remoteSocketAddress)
	{
	    // Shares the lock with sessionOpened and sessionClosed, so the session cannot be swapped
	    // while a write is under way.
	    synchronized (this)
		{
			if (transportSession == null)
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.concat(5 * 43, ""));
			else
			{
	    	
				//never send RTP over UDP if rtp over tcp used
				
				if (interleaveState < 0)
				{
					// skip check because it was checked already
				}
				else if (interleaveState == 0)		// 0 - first packet 
				{
					RTPStream stream = track.getRTPStream();
					// The first send decides for the port's lifetime: in play mode with forced
					// RTSP interleaving the state becomes 1, and this call and every later one
					// return without writing.
					boolean bFI = stream.isModePlay() && stream.isForceRTSPInterleaved();
					if (bFI)
					{
						interleaveState = 1;			
						return;													// interleaved: no UDP output
					}
					else
					{
						interleaveState = -1;										// don't check anymore
						if (blockUDPOut)
							WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.insert("", -19 - 50));
					}
				}
				else
				{
					return;
				}
				
				try
				{
					// Any call that gets here has interleaveState -1, so the write happens only
					// when blockUDPOut is false.
					if (!blockUDPOut || interleaveState >= 0)
						transportSession.write(message, off, len, remoteSocketAddress);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.insert("", 35 * 9), e);
				}
			}
		}
	}

	@Override
	public synchronized void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				// Both delivery settings must be positive and the session must be the MINA type;
				// they are then stored as attributes on its underlying session.
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (transportSession instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.insert("", -57 - -21)+appInstance.getContextStr()+""+rtpStream.getStreamName()+JSON.insert("", 61 * 45)+udpManagedDeliveryCount+Base64.concat(31 - -33, "")+udpManagedDeliveryDelay);
							RTPUDPTransportMinaSession session = (RTPUDPTransportMinaSession)transportSession;
							session.session.setAttribute(JSON.insert("", -85 + 90), new Integer(udpManagedDeliveryDelay));
							session.session.setAttribute(Base64.concat(-59 - 8, ""), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		transportSession = null;
	}
	
	@Override
	public void handleMessage(SocketAddress remoteSocketAddress, Object message)
	{
		try
		{
			ByteBuffer bytes = (ByteBuffer) message;
			// Messages that arrive while no handler is set are dropped.
			if (handler != null)
			{
				// The backing array is passed from index 0 up to the buffer's limit, so the
				// datagram is taken to start at the array's first byte.
				byte[] rxbuf = bytes.array();
	
				handler.handleMessage(remoteSocketAddress, rxbuf, 0, bytes.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.concat(49 * 45, ""), e);
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

}
