/*
 * Follows how many bytes and packets of each outgoing response have been queued, written and
 * completed, using one RTPResponseTracker per response. getPendingTracker creates the tracker for
 * the current response, and each write queued while it exists is tied to it by write id. Write and
 * completion callbacks look the tracker up by that id to reduce its remaining size and packet
 * count. onResponseWriteStop detaches the pending tracker, so the next response gets a new one.
 * All methods share one lock, the instance monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Entries are added at queue time and removed on completion; unhook clears any still present.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	synchronized public void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}
	
	synchronized public void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// Writes queued when no response is pending are not tracked.
		if (pendingTracker != null)
		{
			boolean packetSent = true;
			
			int bytesTransfered = 0;
			
			Object message = request.getMessage();
			if (message instanceof ByteBuffer)
			{
				// Non-buffer messages are counted as a packet of zero bytes.
				bytesTransfered = ((ByteBuffer)message).limit();
			}
			else
				WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 230 / 38));

			if (packetSent)
			{
				long bytesRemaining = pendingTracker.incTotalSize(bytesTransfered);
				pendingTracker.incPacketCount();
								
				// The send time is stamped when the value returned by incTotalSize equals this
				// write's size.
				if (bytesRemaining == bytesTransfered)
					pendingTracker.setSendTime(System.currentTimeMillis());
				
				trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}
	
	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten)
	{	
		long writeId = request.getWriteId();
		// Negative write ids are never put in the map, so they are skipped.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{	
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			
			// When the last packet completes, any remaining count is reduced to zero before the
			// completion time is recorded.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	@Override
	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}
	
	@Override
	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	synchronized public RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}
}
