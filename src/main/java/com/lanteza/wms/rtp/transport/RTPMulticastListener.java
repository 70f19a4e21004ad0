/*
 * A thread that joins one multicast group on one port and then either receives datagrams or sends
 * queued ones, depending on mode. bind only stores the settings, and the thread must be started
 * afterwards. run sets up and joins the socket, opens a session with the handler, and loops. In
 * send-only mode 2 it waits on sendQueue and flushes it. In any other mode it blocks in receive
 * with a timeout, hands each datagram to udpRunner, and flushes queued sends after each receive or
 * timeout. unbind sets quitRequested, which the loop checks on each pass; it then closes the
 * session and the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram; flushSendQueue sends it to groupInet and port, not to
	 * destination.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	};

	/**
	 * Stays true until the run loop exits; it is read and written under this object's lock.
	 */
	private boolean running = true;
	/**
	 * Set by unbind and polled by run under the same lock.
	 */
	private boolean quitRequested = false;

	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String groupAddress = null;
	private int port = 0;
	/**
	 * Atomic because run updates these counters while other threads read them.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();

	/**
	 * Applied only in setupSocket, so it must be set before the thread starts.
	 */
	private int timeToLive = 63;

	/**
	 * Its monitor guards the list and also carries the wait/notify between write and the send
	 * loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

	private UDPRunner udpRunner = new UDPRunner();

	//	2 = send only, anything else = receive
	private int mode = 1;

	private InetAddress groupInet = null;
	private InetAddress interfaceAddress = null;

	private String loggingContext = "";

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}

	/**
	 * Leaves the group and logs the send and receive counts. The finally block sets quitRequested
	 * even if leaving fails. The loop notices it after its next receive, timeout or one-second
	 * wait.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(groupAddress));

			long receivedPacketCount = receivedPackets.get();
			long sentPacketCount = sentPackets.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(50 + 18, "") + loggingContext + JSON.insert("", -49 - 5) + groupAddress + "" + port + JSON.insert("", 59 * 35) + sentPacketCount + JSON.insert("", 23 * 45) + receivedPacketCount);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.insert("", 15 - -8), e);
		}
		finally
		{
			quitRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores values, which run reads, so it must be called before start().
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String bindStr, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = bindStr;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.insert("", 69 - 52), e);
		}
	}

	private final void setupSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 790 / 116) + loggingContext + Base64.concat(14 + 116, "") + groupAddress + "" + port);

			groupInet = InetAddress.getByName(groupAddress);

			// Each creation attempt below swallows its exception, so socket can still be null
			// after them.
			socket = null;

			// Send-only mode uses an unbound socket on an ephemeral port.
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// When configured, the socket binds to the group address and port first. It falls
				// back to the port on all addresses if that fails or is not configured.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						InetSocketAddress bindSocketAddress = new InetSocketAddress(groupInet, port);
						socket = new MulticastSocket(bindSocketAddress);
					}
					catch (Exception e)
					{
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}

			// If every creation attempt failed, socket is null here, and the resulting exception
			// is logged by the catch below. run then sees a null socket.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());

			socket.setTimeToLive(timeToLive);			

			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(77 - 16, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// A configured interface address selects the network interface for the join; otherwise
			// the system default is used.
			if (multicastInterfaceAddress != null)
			{
				InetAddress addr = InetAddress.getByName(multicastInterfaceAddress);
				NetworkInterface netIf = NetworkInterface.getByInetAddress(addr);

				InetSocketAddress multicastAddr = new InetSocketAddress(groupInet, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.insert("", 11 * 31) + multicastAddr.toString() + "" + netIf.toString());
				socket.joinGroup(multicastAddr, netIf);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.insert("", 89 + 10) + groupInet.toString());
				socket.joinGroup(groupInet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.concat(39 * 39, ""), e);
		}

	}

	/**
	 * Callable from other threads: it only enqueues under the sendQueue lock and wakes the send
	 * loop if it is waiting.
	 */
	public void write(byte[] d, int offset, int len, SocketAddress destAddr)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = d;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destAddr;
		synchronized (sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}

	}

	/**
	 * Swaps the queue out under the lock and sends outside it, so write is not held up by socket
	 * I/O. A failed send is skipped, and the counter is incremented before each attempt.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> sendQueueCopy = null;

		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendQueueCopy = new ArrayList<SendMessage>();
				sendQueueCopy.addAll(sendQueue);
				sendQueue.clear();
			}

		}

		if (sendQueueCopy == null)
			return;

		for (SendMessage sendMessage : sendQueueCopy)
		{
			try
			{
				sentPackets.incrementAndGet();
				DatagramPacket datagramPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupInet, port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		// The socket must be set up before the session is opened so that the handler sees a ready
		// transport.
		setupSocket();

		RTPMulticastTransportSession multicastSession = new RTPMulticastTransportSession();
		multicastSession.init(this);
		messageHandler.sessionOpened(multicastSession);

		if (socket != null)
		{
			if (mode == 2)
			{
				// When the queue is empty, the loop waits at most one second, so a quit is noticed
				// within about a second even with nothing to send.
				while (true)
				{
					try
					{
						synchronized (sendQueue)
						{
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000L);
						}
					}
					catch (Exception e1)
					{
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}

					flushSendQueue();

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
			else
			{
				int maxPacketSize = config.getDatagramMaximumPacketSize();

				while (true)
				{
					try
					{
						// A fresh array is allocated per datagram because the MINA ByteBuffer
						// passed on wraps it directly instead of copying it.
						byte[] d = new byte[maxPacketSize];

						DatagramPacket datagramPacket = new DatagramPacket(d, maxPacketSize);

						socket.receive(datagramPacket);

						int packetLen = datagramPacket.getLength();

						if (packetLen > 0)
						{
							ByteBuffer varBuffer = ByteBuffer.wrap(d, 0, packetLen);

							udpRunner.handleMessage(datagramPacket.getSocketAddress(), messageHandler, varBuffer);

							// Only the first received packet is logged.
							if (receivedPackets.incrementAndGet() == 1L)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.concat(57 * 31, "") + groupAddress + "" + port);

						}

						flushSendQueue();

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException e)
					{
						// The socket timeout lets the loop flush sends and check for quit even
						// when no traffic arrives.
						flushSendQueue();

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (Exception e)
					{
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			// After the loop, the handler is told the session closed before the socket is closed.
			if (multicastSession != null)
				messageHandler.sessionClosed(multicastSession);

			multicastSession = null;

			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.concat(39 - 29, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContext;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContext = loggingContextStr;
	}

}
