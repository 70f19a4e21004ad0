/*
 * Runs a thread that owns a plain DatagramSocket. It hands each received datagram to a UDPRunner
 * along with the message handler, and it sends queued outgoing datagrams from the same thread.
 * write may be called from any thread and only queues; the queue is flushed after each receive and
 * each receive timeout. quit sets a flag that the loop checks after each receive attempt, so the
 * configured timeout bounds how long stopping takes. The handler gets sessionOpened when the
 * thread starts and sessionClosed when the loop ends, even if the socket never opened.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{	
	class SendMessage
	{
		/**
		 * write stores the caller's array without copying, so its contents must stay unchanged
		 * until the message is flushed.
		 */
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Starts true, so isRunning reports true even before start; it becomes false only when the
	 * loop exits.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress and is replaced by the wildcard address on the same port if the
	 * first bind fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private SocketAddress lastSender = null;
		
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String errorString = JSON.insert("", 106 - 1);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				errorString = e.toString();
			}
			// fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					errorString = e.toString();
				}
			}
			
			if (socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 399 / 110)+localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.insert("", -63 - -42)+bindAddress.toString()+""+localAddress.toString()+JSON.insert("", 55 + 34)+errorString);
			}

			if (socket != null)
			{
				// The options are applied after binding; the read timeout makes receive return
				// periodically instead of blocking forever.
				socket.setTrafficClass(config.getTrafficClass());	
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.concat(49 + 88, ""), e);
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw; the loop then finds the socket null on its
	 * next pass and exits. The return value is always -1.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.concat(85 + 103, ""), e);
		}
		return ret;
	}
	
	/**
	 * A null destination means the message is sent to whoever sent the most recent datagram.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized (pendingMessages)
		{
			pendingMessages.add(message);
		}
	}
	
	private final void flushPendingMessages()
	{
		List<SendMessage> messagesToSend = null;
		// The queue is swapped out under its lock and sent outside it, so writers are not held up
		// by socket I/O.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				messagesToSend = new ArrayList<SendMessage>();
				messagesToSend.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		if (messagesToSend == null)
			return;
		
		for (SendMessage message : messagesToSend)
		{
			if (message.destination == null)
				message.destination = lastSender;
			// Messages with no destination are dropped when nothing has been received yet, and
			// send errors are ignored.
			if (message.destination == null)
				continue;
			
			try
			{
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		// If the socket cannot be opened, sessionOpened is still called, the loop exits at once,
		// and sessionClosed follows.
		openSocket();
		int maximumPacketSize = config.getDatagramMaximumPacketSize();
		byte[] bytes = null;
		DatagramPacket packet = null;
		RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}
			try
			{
				// A new array is used for each packet because the wrapped buffer handed to the
				// runner shares it, and reuse would overwrite data the runner may still hold.
				bytes = new byte[maximumPacketSize];
				packet = new DatagramPacket(bytes, maximumPacketSize);
				socket.receive(packet);
				
				int packetSize = packet.getLength();
				// Zero-length datagrams are neither passed on nor recorded as the last sender.
				if (packetSize > 0)
				{
					ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, packetSize);
					lastSender = packet.getSocketAddress();
					runner.handleMessage(lastSender, messageHandler, buffer);
					long receivedCount = receivedPacketCount.incrementAndGet();
					if (receivedCount == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(-66 - -31, "") + localAddress.toString());
				}
				flushPendingMessages();
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// ignore timeouts
				flushPendingMessages();
				// On a timeout, the queue is flushed and quit is checked, so queued replies still
				// go out when no traffic arrives.
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other receive errors skip the flush; the loop keeps going unless quit was
				// requested, and a socket closed by unbind ends it at the next check.
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);

			// The close runs on this object's monitor, the same one unbind uses, so the two never
			// race on the socket field.
			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.concat(7 - -28, "")+(this.bindAddress == null ? "" : this.bindAddress.toString()));
	}
	
}
