/*
 * Queues pass-through data packets, onMetadata packets and onMetadata updates for one transcoder
 * destination, and forwards them from a worker thread. Producers append
 * TranscoderEncodeFrameHolder entries to pendingFrames under the shared lock and call runIfNeeded.
 * run() pops one frame at a time under that lock and sends it outside the lock. A data packet goes
 * either to the session's packet sorter, tagged type 18 with this destination's sort-adder worker,
 * or straight to the destination publisher; an onMetadata packet goes to the session destination's
 * updateOnMetadata. init must run before any add or send call, because those calls use the lock,
 * sessionDestination and sortAdderWorker that init resolves.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	/**
	 * Key for every per-destination lookup: session destination, sort-adder worker and the packet
	 * sorter's addDataPacket.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationData	destinationData = null;			
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	private long lastTimecode = -1;
	/**
	 * FIFO drained by run(); read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();	
	
	/**
	 * Starts as true and is replaced in init by the destination data's flag.
	 */
	private boolean passThrough = true;
	
	/**
	 * Passed into each sorter holder so that sorted data packets come back to this destination's
	 * TranscoderWorkerSortAdder.
	 */
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	
	
	public TranscoderWorkerDataEncoder()
	{
	}

	/**
	 * Must be called before any add or send method; it resolves the session destination, the
	 * sort-adder worker and the lock those methods use.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
		
		// Uses the session-data lock, the same one TranscoderWorkerSortAdder.init takes, so both
		// workers' queues are serialized on one monitor.
		lock = this.sessionData.getLock();
		
		passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}		
		
	/**
	 * Keeps the timecode and set-data-frame flag with the packet so that run() can pass them to
	 * updateOnMetadata unchanged.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket amfPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket, timecode, isSetDataFrame));			
			
			runIfNeeded();
		}				
	}

	/**
	 * Uses the same single-argument holder constructor as addPassThroughPacket.
	 */
	public void addPassThroughOnMetadataUpdate(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));			
			
			runIfNeeded();
		}				
	}

	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here and reach the destination only through
		// addPassThroughOnMetadataPacket.
		if (FLVUtils.isOnMetadataPacket(packet) == true)
			return;

		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));			
			
			runIfNeeded();
		}		
	}
	

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work, so queued frames stay in the list without being
			// sent.
			if (active == false)
				return false;
				
			return pendingFrames.size() > 0;
		}
	}
	

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}

	/**
	 * Errors are logged and reported as false, so a failed metadata update never escapes into
	 * run().
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket amfPacket, long timecode, boolean isSetDataFrame)
	{
		boolean result = false;
		
		try
		{
			sessionDestination.updateOnMetadata(amfPacket, timecode, isSetDataFrame);
			
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(-40 - -54, "") + destinationName + JSON.insert("", 29 * 27), ex);	
		}		
		
		return result;
	}	
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet bytes are copied into a holder of type 18, which
			// TranscoderWorkerSortAdder.run routes to addData. Without a sorter, the packet is
			// published directly under the destination lock.
			if(packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 18, packet.getAbsTimecode(), packet.extraDataClone()); 
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// With no publisher the packet is dropped, and the method still returns true.
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}
						
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(48 - -44, "") + destinationName + Base64.concat(1144 / 186, ""), ex);	
		}		
		
		return result;
	}

	

	@Override
	public void run()
	{						
		// Limits one run() to maxCycleCount + 1 frames: for example, with maxCycleCount 10, frames
		// are popped while cycleCount is 0 through 10, and the check fails at 11.
		int cycleCount = 0;			
		
		while (true)
		{			
			try
			{
				while (true)
				{		
					TranscoderEncodeFrameHolder frame = null;
					
					synchronized (lock)
					{
						boolean shouldReturn = false;
						if (active == false || cycleCount > maxCycleCount)
						{
							shouldReturn = true;
						}
						else if (pendingFrames.size() > 0)
						{
							frame = pendingFrames.remove(0);
							
							cycleCount++;
						}
						else
						{
							shouldReturn = true;
						}
												
						if (shouldReturn)
						{
							// Clears isRunning before runIfNeeded so that frames still queued, or
							// added later, can start a fresh run.
							isRunning = false;
						
							runIfNeeded();
							
							return;
						}
					}
					
					// A holder may carry a data packet, an onMetadata packet or both; when it
					// carries both, the data packet is sent first.
					if(frame.packet != null)
						sendPassThroughPacket(frame.packet);
					if(frame.onMetadataPacket != null)
						sendPassThroughOnMetadataPacket(frame.onMetadataPacket, frame.timecode, frame.isSetDataFrame);

					// Called after every frame, whatever it carried.
					sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch(Exception e)
			{
				// The error is logged and the outer loop resumes draining with cycleCount kept, so
				// the per-run cap still applies.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat(-10 - 31, ""), e);
			}
		}														
	}

	public boolean isPassThrough()
    {
		return passThrough;
    }

}
