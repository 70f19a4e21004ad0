/*
 * Tracks how the writes of one client's response pass through the network write queue and charges
 * them to a ClientResponseTracker. getPendingTracker creates the tracker that queued writes are
 * charged to. onQueWriteRequest adds each write's size and a packet to it and files it under the
 * write ID. onWriteWriteRequest subtracts bytes as they go out and remembers that tracker as
 * lastTracker. onCompleteWriteRequest drops the ID and finishes the tracker when its last packet
 * completes. onResponseWriteStop detaches the pending tracker, and all methods share the instance
 * lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> writeRequestsMap = new HashMap<Long, ClientResponseTracker>();
	/**
	 * Makes the client-mismatch debug message appear at most once per listener.
	 */
	private boolean loggedMatchError = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		boolean track = true;
		// With no pending tracker, queued writes are not tracked at all.
		if (pendingTracker != null)
		{
			int size = 0;
			Object writeObj = writeRequest.getMessage();
			if (writeObj instanceof ByteBuffer)
			{
				ByteBuffer data = (ByteBuffer) writeObj;
				// A raw buffer counts as its limit, the number of bytes queued.
				size = data.limit();
			}
			else if (writeObj instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage message = (RtmpResponseMessage) writeObj;
				// A message counts as its encoded header length plus its body length.
				size = RtmpResponseEncoder.outputHeader(message, null) + message.getBodyLength();
				// Messages whose client ID differs from this listener's client are not charged to
				// the tracker.
				if (message.getClientId() == client.getClientId())
				{
					// Stamping the client ID on the request lets the later write and complete
					// callbacks drop requests for other clients.
					writeRequest.setClientId(client.getClientId());
				}
				else
				{
					track = false;
					if (!loggedMatchError)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.concat(51*37, "") + message.getClientId() + JSON.insert("", 10 - -34) + client.getClientId() + Base64.concat(63*55, "") + client.getProtocol());
						loggedMatchError = true;
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.concat(-10 - 36, ""));
			}

			if (track)
			{
				long remainingSize = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();

				// The send time is set only when incTotalSize returns exactly this write's size;
				// with a returned running total, as for a first write of 500 bytes (0 + 500), that
				// marks the tracker's first write.
				if (remainingSize == size)
					pendingTracker.setSendTime(System.currentTimeMillis());

				// Keyed by write ID so the write and complete callbacks can find the tracker for a
				// request.
				writeRequestsMap.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long totalBytesWritten)
	{
		long writeId = writeRequest.getWriteId();
		// Requests with a negative write ID are never looked up.
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		// A negative client ID means none was stamped, so the request is still matched by its
		// write ID.
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker writeTracker = writeRequestsMap.get(new Long(writeId));
		if (writeTracker != null)
		{
			writeTracker.decRemaingSize(totalBytesWritten);
			lastTracker = writeTracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		// Removing the entry means a repeated completion for the same ID finds nothing and changes
		// nothing.
		ClientResponseTracker writeTracker = writeRequestsMap.remove(new Long(writeId));
		if (writeTracker != null)
		{
			writeTracker.decPacketCount();
			// Only the tracker's last outstanding packet finishes it, so completion time marks the
			// end of the whole response.
			if (writeTracker.getPacketCount() == 0)
			{
				long remaining = writeTracker.getRemaining();
				// Any remaining byte count is subtracted so the tracker ends at zero, even if
				// write callbacks reported fewer bytes.
				if (remaining != 0)
					writeTracker.decRemaingSize(remaining);
				writeTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		// The next getPendingTracker call creates a fresh tracker, so later writes are charged to
		// a new response.
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
