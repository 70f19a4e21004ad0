/*
 * Keeps name groups by name. At init it sends each group whose details are already complete and
 * hands the rest to a background DelayStart thread. That thread sends a pending group once it is
 * ready, or once its bitrate is known after a timeout that starts only when enough packets were
 * processed. It logs the gaps of any groups left over. The map and every added group share one
 * lock, and shutdown stops the poller before shutting down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	/**
	 * Keyed by group name, so adding a group whose name is already present replaces the earlier
	 * one.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();

	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int pollIntervalMillis = 75;
		/**
		 * init overwrites this default with the transcoder's delay-start timeout.
		 */
		long timeoutMillis = 5000L;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown. It is checked between groups and at the end of each pass, so a
		 * sleep or a send may still finish after it changes.
		 */
		boolean running = true;
		
		@Override
		public void run()
		{
			// Stays -1 until the session has processed enough packets, so the timeout is measured
			// from then rather than from thread start.
			long bitrateAvailableTime = -1;

			do
			{
				long currentTime = System.currentTimeMillis();
				
				// once enough media packets have been processed, start the timeout clock
				if(bitrateAvailableTime < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if(transcoderSession != null)
					{
						// The clock starts when both media types have more than 2 packets, or
						// either has more than 15. Audio 3 with video 3 starts it, audio 20 with
						// video 0 starts it, and audio 10 with video 0 does not.
						if(transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
						{
							bitrateAvailableTime = currentTime;
						}
						else
						if(transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
						{
							bitrateAvailableTime = currentTime;
						}
					}
				}
				
				List<TranscoderStreamNameGroup> availGroups = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates a copy because sent groups are removed from groups inside the loop.
				availGroups.addAll(groups);

				// process all available name groups to see if they are ready or waiting time exceeds timeout
				for(TranscoderStreamNameGroup group : availGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					
					// rediness for full summary
					group.checkRediness(rediness);
					
					// A group is sent when fully ready, or after the timeout when its bitrate is
					// known even though codec ids or size are still missing.
					if(rediness.isReady() || 
							(bitrateAvailableTime >= 0 && ((currentTime - bitrateAvailableTime) > timeoutMillis) && rediness.isBitrateAvailable()))
					{
						group.send(transcoder);
						groups.remove(group); // remove from pending list
					}
					
					if(running == false)
						break;
				}
				
				// flag name groups that will wait no longer
				if(bitrateAvailableTime >= 0 && ((currentTime - bitrateAvailableTime) > timeoutMillis))
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();					
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.concat(25 - -10, "")+transcoder.getContextStr()+Base64.concat(-7 - -59, "")+group.getName()+JSON.insert("", 37 + 70)+rediness+"");
					}
					break;
				}

				// finish processing?
				if(groups.size() <= 0 || running == false)
					break;
				
				// pause for polling interval before checking if shutdown
				try
				{
					// Interrupts are swallowed, so only running or an empty pending list ends the
					// loop.
					Thread.sleep(pollIntervalMillis);
				}
				catch(Exception ex)
				{}
			}
			while(running == true);
			
			// Clears the outer reference when the thread exits, whether it finished, timed out or
			// was shut down.
			delayStart = null;
		}
	}
	
	protected DelayStart delayStart = null;
	
	/**
	 * Groups are copied under the lock, then initialized and checked without it. Groups with no
	 * members are neither sent nor delayed.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> availGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			availGroups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> delayGroups = new ArrayList<TranscoderStreamNameGroup>();
		
		// process all available name groups
		for(TranscoderStreamNameGroup group : availGroups)
		{
			// initialize the group
			group.init(transcoder, transcoderStream);
			
			// rediness for assessment
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			
			if(group.getMemberCount() > 0)
			{
				if(rediness.isReady())
				{
					group.send(transcoder);
				}
				else
				{
					delayGroups.add(group);
				}
			}
		}
		
		// start a delay start initializer
		if(delayGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.concat(58 - 1, "")+transcoder.getContextStr()+"");
			// A daemon thread, so it does not keep the JVM alive.
			delayStart.setDaemon(true);
			delayStart.groups = delayGroups;
			delayStart.timeoutMillis = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}

	}
	
	/**
	 * Stopping only sets a flag, so the poller may still be sending a group while the groups are
	 * being shut down.
	 */
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		// shutdown delay start helper
		if(delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> availGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			availGroups.addAll(members.values());
		}
		
		// shutdown all the name groups
		for(TranscoderStreamNameGroup group : availGroups)
		{
			// shutdown the group
			group.shutdown(transcoder);
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup group)
	{
		synchronized(lock)
		{
			members.put(group.getName(), group);
			// The group adopts this collection's lock, so its synchronized code and the map share
			// one monitor.
			group.setLock(lock);
		}			
	}
	
	/**
	 * Removes by the group's current name, so it removes whichever group is stored under that
	 * name.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		TranscoderStreamNameGroup result = null;
		synchronized(lock)
		{
			result = members.remove(group.getName());
		}
		return result;			
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String groupName)
	{
		TranscoderStreamNameGroup result = null;
		synchronized(lock)
		{
			result = members.remove(groupName);
		}
		return result;			
	}
	
	public TranscoderStreamNameGroup getNameGroup(String groupName)
	{
		TranscoderStreamNameGroup result = null;
		synchronized(lock)
		{
			result = members.get(groupName);
		}
		return result;			
	}
	
	public Set<String> getNameGroupNames()
	{
		Set<String> result = new HashSet<String>();
		synchronized(lock)
		{
			result.addAll(members.keySet());
		}
		return result;					
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> result = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			result.addAll(members.values());
		}
		return result;					
	}

}
