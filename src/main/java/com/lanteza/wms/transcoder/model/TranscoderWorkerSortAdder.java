/*
 * Delivers packets released by the session's packet sorter to one destination's publisher on a
 * worker thread. addSorterPacket only appends a TranscoderPacketSorterHolder to pendingHolders
 * under the session-data lock. run() pops holders in FIFO order and dispatches them by packetType:
 * 8 to addAudio, 9 to addVideo and 18 to addData; any other type is dropped. Each add method holds
 * the session destination's lock while it starts a packet on the publisher with the fragment
 * count, timecode and extra data, then appends each fragment in list order. init must be called
 * first.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock; run() removes from the front, so holders are published in the order they
	 * were added.
	 */
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public TranscoderWorkerSortAdder()
	{
	}

	/**
	 * Takes the session-data lock, which is also the lock TranscoderWorkerDataEncoder uses for its
	 * queue.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);

		destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when holders are queued.
			if (active == false)
				return false;
				
			return pendingHolders.size() > 0;
		}
	}

	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		// Only appends; unlike the data encoder's add methods, it does not call runIfNeeded.
		synchronized(lock)
		{
			pendingHolders.add(holder);
		}
	}
	
	
	/**
	 * Holding the destination lock keeps the start call and its fragments together with respect to
	 * other code that takes the same lock, such as the data encoder's direct publish path. Returns
	 * true even when there is no publisher and the holder is dropped; returns false only if an
	 * exception was logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					
					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragments )
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					
				}
								
			}
						
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.concat(977 / 142, "") + destinationName + Base64.concat(21 * 31, ""), ex);	
		}		
		
		return result;
	}	

	/**
	 * Same sequence as addVideo, using the publisher's audio start and append calls; used for type
	 * 8 holders.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);

					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragments )
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					
				}
			}
						
			
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.insert("", -39 - -15) + destinationName + JSON.insert("", 70 + 65), ex);	
		}		
		
		return result;
	}	
		
	/**
	 * Same sequence for type 18 holders, which include the data packets queued by
	 * TranscoderWorkerDataEncoder.sendPassThroughPacket.
	 */
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);

					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for(IPacketFragment fragment : fragments )
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					
				}
			}
							
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.insert("", 442 / 144) + destinationName + JSON.insert("", 879 / 128), ex);	
		}		
		
		return result;
	}	
	
	
	@Override
	public void run()
	{
		// Has no cycle cap or active check: it keeps publishing until the queue is empty, then
		// clears isRunning under the lock and returns.
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;

			synchronized(lock)
			{
				if(pendingHolders.size()<=0)
				{
					isRunning = false;
					return;
				}
				
				holder = pendingHolders.remove(0);
			}

			// Publishing happens outside lock, so producers can keep queuing holders while a
			// packet is being written.
			switch(holder.packetType)
			{
				case 8:
					addAudio(holder);
					break;
				case 9:
					addVideo(holder);
					break;
				case 18:
					addData(holder);
					break;
			}
		}															
	}
	
}
