/*
 * Watches an application's published streams and keeps outbound push-publish sessions in step with
 * them. A map file drives this by listing, for each source stream, one or more parameter sets that
 * each name a profile. A daemon StreamWatcher thread wakes every watcherSleepMillis and, once
 * watcherIntervalMillis has passed, calls checkStreams, which compares the live streams with
 * runningStreams and hands ChangeStream records to applyChanges to start, restart or stop
 * sessions. The same thread then rebuilds adaptive-group playlists from the running sessions and
 * pushes the changed ones on the virtual host's thread pool. streamLock serialises these passes,
 * sessionLock guards runningStreams and the session lists, and where both are held streamLock is
 * taken first.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.cupertino.IPushPublishHTTPCupertinoAdaptiveGroup;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger key while the map file is loaded.
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";

	/**
	 * Change kinds recorded by checkStreams; applyChanges turns NEWSTREAM into a start,
	 * STREAMNOLONGEREXISTS into a stop and the other four into a restart, and does nothing for
	 * UNKOWN.
	 */
	public static final int CHANGETYPE_UNKOWN						= 0;
	public static final int CHANGETYPE_NEWSTREAM					= 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE			= 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS		= 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE			= 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE	= 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX		= 6;
	public static final String QUERYSTRING_MULTICASTPLAY = "";

	/**
	 * Time at which a stream's sessions were stopped, kept for at most reconnectDelayMillis so a
	 * quick republish can wait out the rest of that delay before reconnecting.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTimeMillis = -1;
	}
	
	/**
	 * Per-stream state as last applied: checkStreams compares the IMediaStream object and the
	 * media caster fields against live values, started marks that startSessions ran, and sessions
	 * holds every session created for the stream.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		private boolean started = false;
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}
		
	/**
	 * Snapshot of one detected change, built in checkStreams and consumed by applyChanges, which
	 * rebuilds a MediaCasterInfo from the copied fields or passes null when hasMediaCasterInfo is
	 * false.
	 */
	class ChangeStream
	{
		private int changeType = CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCasterInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}

		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}

		public ChangeStream(int changeType, String streamName, IMediaStream stream, boolean hasMediaCasterInfo, boolean mediaCasterRunning, long mediaCasterRunningIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = hasMediaCasterInfo;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterRunningIndex = mediaCasterRunningIndex;
		}

		/**
		 * A null info makes hasMediaCasterInfo false and leaves the running flag false and the
		 * index at -1.
		 */
		public ChangeStream(int changeType, String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCasterInfo = (mediaCasterInfo != null);
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}

	}

	/**
	 * Reading of a media caster taken at one moment: whether its stream is running and its running
	 * index; an index different from the stored one makes checkStreams request a restart.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1;
	}
		
	/**
	 * Polls every watcherSleepMillis and does real work only once the interval has passed. With a
	 * 250 ms sleep and a 1000 ms interval, a pass runs when more than 1000 ms separate now from
	 * the end of the previous pass, so a slow pass pushes the next one later.
	 */
	class StreamWatcher extends Thread
	{
		private boolean running = true;
		private long lastRunMillis = -1;
		
		public void run()
		{
			while(true)
			{
				long timeMillis =  System.currentTimeMillis();
				if (lastRunMillis < 0 || timeMillis - lastRunMillis > watcherIntervalMillis)
				{
					boolean wasPrevRun = lastRunMillis >= 0;
					lastRunMillis = timeMillis; 
					
					// Stream checks and playlist pushes take streamLock separately, so other
					// callers waiting on it can run between the two steps; an exception in one
					// step is logged and does not skip the other.
					synchronized(streamLock)
					{
						try
						{
							// look to see if streams should be stopped, created or updated
							checkStreams();
						}
						catch(Exception e)
						{
							getLogger().error(JSON.insert("", 7*57), e);
						}
					}

					synchronized(streamLock)
					{
						try
						{
							// update adaptive group playlists and push to server if needed
							pushAdaptiveGroupPlaylists();
						}
						catch(Exception e)
						{
							getLogger().error(JSON.insert("", 29*7), e);
						}
					}
					
					// Set again after the work so the interval counts from the end of this pass
					// rather than its start.
					lastRunMillis = System.currentTimeMillis();
				}
				
				// running is checked both before and after sleeping, so onAppStop ends the loop
				// within about one sleep period; an interrupted sleep is simply ignored.
				if (!running)
					break;
					
				try
				{
					sleep(watcherSleepMillis);
				}
				catch(Exception e)
				{}
					
				if (!running)
					break;
			}
		}
	}

	class AdaptiveGroupMember
	{
		private String streamKey = null;
	}

	/**
	 * One adaptive playlist target built from the map file. members is keyed by stream key, while
	 * memberKeys keeps file order and is what the playlist is built from, so a stream key listed
	 * twice appears once in members but twice in memberKeys. lastPlaylist holds the last queued
	 * text for change detection.
	 */
	class AdaptiveGroup
	{
		private String groupKey = null;
		private String profileName = null;
		private String lastPlaylist = null;
		private Map<String, AdaptiveGroupMember> members = new HashMap<String, AdaptiveGroupMember>();
		private List<String> memberKeys = new ArrayList<String>();
	}

	/**
	 * Parsed map file: multiMap holds every parameter map for each source stream name, so one
	 * stream can fan out to several push targets.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String, String>> multiMap = new MultiMap<String, HashMap<String, String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, ModulePushPublish.AdaptiveGroup>();
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Sleep between polls of the watcher loop, and the minimum gap between check passes.
	 */
	private int watcherSleepMillis = 250;
	private int watcherIntervalMillis = 1000;
	private StreamWatcher streamWatcher = null;
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Default reconnect wait for sessions, and also how long a stop time stays relevant for a
	 * republished stream.
	 */
	private int reconnectDelayMillis = 3000;
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Path of the map file, overridable by property and expanded with host and application names
	 * in loadProperties.
	 */
	private String mapFilePath = JSON.insert("", 118-94);
	private boolean debugEnabled = false;
	private boolean multicastEnabled = false;

	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Modification time of the last loaded map file; -1 forces the first load.
	 */
	private long mapFileLastModified = -1;
	
	/**
	 * Cleared by onAppStop under streamLock; checkStreams and applyChanges do no work while it is
	 * false.
	 */
	private boolean running = true;
	private Object streamLock = new Object();
	private Object sessionLock = new Object();
	
	/**
	 * Properties are read before the watcher starts because its first pass uses the map path and
	 * debug flag. The thread is a daemon so it does not keep the JVM alive, and its name carries
	 * the URL-encoded application context.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadProperties();
		
		streamWatcher = new StreamWatcher();
		streamWatcher.setDaemon(true);
		streamWatcher.setName(JSON.insert("", 25*49) + URLUtils.encodeValue(appInstance.getContextStr()));
		
		streamWatcher.start();
	}

	/**
	 * Setting running under streamLock waits for any check pass in progress to finish, and a pass
	 * that begins later finds running false and starts nothing. The watcher thread is not joined;
	 * it leaves its loop the next time it reads its own running flag.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized(streamLock)
		{
			running = false;
		}
		if (streamWatcher != null)
		{
			streamWatcher.running = false;
		}
		streamWatcher = null;
		
		shutdownAllStreams();
	}
	
	/**
	 * The second debug property takes the first as its default, so it wins when both are set. The
	 * four expansion entries let the map path refer to the virtual host name, its home path, the
	 * application name and the application instance name.
	 */
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();
		debugEnabled = props.getPropertyBoolean(JSON.insert("", 253/61), debugEnabled);
		debugEnabled = props.getPropertyBoolean(JSON.insert("", 608/179), debugEnabled);

		multicastEnabled = props.getPropertyBoolean(JSON.insert("", 15*41), multicastEnabled);
		
		reconnectDelayMillis = props.getPropertyInt(Base64.concat(44+82,""), reconnectDelayMillis);

		mapFilePath = props.getPropertyStr(JSON.insert("", 12+17), mapFilePath);

		// expansions
		Map<String,String> expansions = new HashMap<String,String>();
		expansions.put(Base64.concat(-55 - -5,""), appInstance.getVHost().getName());
		expansions.put(JSON.insert("", 78+24), appInstance.getVHost().getHomePath());
		expansions.put(JSON.insert("", 1523/219), appInstance.getApplication().getName());
		expansions.put(JSON.insert("", 13*61), appInstance.getName());
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, expansions);
	}
	
	/**
	 * Trims, then removes one leading and one trailing marker character when present.
	 */
	private final String stripQuotes(String inStr)
	{
		String outStr = inStr.trim();
		
		if (outStr.startsWith("")) 
			outStr = outStr.substring(1, outStr.length());
		
		if (outStr.endsWith("")) 
			outStr = outStr.substring(0, outStr.length()-1);	
		
		return outStr;
	}

	/**
	 * Returns null unless the trimmed text begins with the opening marker. Otherwise it strips the
	 * enclosing markers, splits the rest into parameters and stores each one as a name/value pair
	 * cut at the first separator, both sides passed through stripQuotes. Empty parameters and ones
	 * without a separator are skipped, and a repeated name keeps its last value.
	 */
	public HashMap<String, String> parseAlias(String aliasStr)
	{
		HashMap<String, String> hash = null;

		aliasStr = aliasStr.trim();

		if (!aliasStr.startsWith(""))
			return null;

		aliasStr = aliasStr.trim();
		
		hash = new HashMap<String, String>();

		if (aliasStr.startsWith("")) 
			aliasStr = aliasStr.substring(1);
		
		if (aliasStr.endsWith("")) 
			aliasStr = aliasStr.substring(0, aliasStr.length()-1);

		// get the parameters
		String[] pmts = aliasStr.split("");
		
		for(int i=0; i<pmts.length; i++)
		{
			String pmt = pmts[i].trim();
			if (pmt.length() <= 0)
				continue;
			
			int index = pmt.indexOf("");
			if (index < 0)
				continue;
			
			String name = stripQuotes(pmt.substring(0, index));
			String val = stripQuotes(pmt.substring(index+1));

			hash.put(name, val);
		}

		return hash;
	}

	
	/**
	 * Builds a fresh map rather than editing the current one, so the caller swaps it in whole; a
	 * missing file gives an empty map. Each kept line is split at its first separator into a
	 * source stream name and a parameter block. Each parameter map gets a new index from the
	 * push-publish context and, if it lists profiles, is also joined to one adaptive group per
	 * profile.
	 */
	public PushPublishMap loadMapFile(String mapFilePath)
	{
		PushPublishMap pushPublishMap = new PushPublishMap();
		BufferedReader br = null;

		try 
		{
			try 
			{
				File file = new File(mapFilePath);
				String line = null;
				if (file.exists())
				{
					br = new BufferedReader(new FileReader(file));
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						// Comment lines and blank lines are skipped.
						if (line.startsWith("") || line.length() == 0)
							continue;

						String streamName = null;
						String groupName = null;
						String subGroupName = null;
						String entryName = null;
						
						int nameIndex = line.indexOf("");
						if (nameIndex < 0)
							continue;
						streamName = stripQuotes(line.substring(0, nameIndex));
						String aliasStr = line.substring(nameIndex+1).trim();
						if (streamName != null && aliasStr != null)
						{
							// make the parameter map
							HashMap<String, String> pmtMap = parseAlias(aliasStr);
							
							// The index comes from the virtual host's push-publish context and is
							// stored as a string in the parameter map.
							int nextMapIndex = appInstance.getVHost().getPushPublishContext().getNextMapIndex();
							pmtMap.put(JSON.insert("", 62 - -28), nextMapIndex+"");	
							
							// Adaptive group join
							String profileList = PushPublishUtils.getMapString(pmtMap, JSON.insert("", 1041/246));
							// Only entries with a profile list take part in adaptive groups; the
							// rest go straight into multiMap.
							if (profileList != null)
							{
								String alias = PushPublishUtils.getMapString(pmtMap, Base64.concat(-21-61,""));
								if (alias != null)
									alias = alias.trim();

								String extension = PushPublishUtils.getMapString(pmtMap, Base64.concat(1608/247,""));
								if (extension != null)
								{
									extension = extension.trim();
									if (extension.length() <= 0)
										extension = null;
								}

								groupName = PushPublishUtils.getMapString(pmtMap, JSON.insert("", 625/120));
								if (groupName != null)
									groupName = groupName.trim();
									
								// The sub-group comes from one of two keys, the first winning, and
								// falls back to a fixed default when both are missing or blank, so
								// groupKey always has a sub-group part.
								subGroupName = PushPublishUtils.getMapString(pmtMap, Base64.concat(103+68,""));
								if (subGroupName == null)
									subGroupName = PushPublishUtils.getMapString(pmtMap, Base64.concat(85-80,""));
								if (subGroupName != null)
								{
									subGroupName = subGroupName.trim();
									if (subGroupName.length() <= 0)
										subGroupName = null;
								}
								
								if (subGroupName == null)
									subGroupName = Base64.concat(45 - -46,"");

								entryName = PushPublishUtils.getMapString(pmtMap, Base64.concat(-36 - -38,""));
								if (entryName != null)
								{
									entryName = entryName.trim();
									if (entryName.length() <= 0)
										entryName = null;
								}

								// get the profile names
								profileList = profileList.trim();
								if (profileList.length() > 0)
								{
									// get a list of profile names
									String[] profileNames = profileList.split("");
									for (int i = 0; i < profileNames.length; i++) 
									{
										String profileName = profileNames[i].trim();
										if (profileName.length() <= 0)
											continue;
										
										// groupKey joins the sub-group, group, entry and profile
										// names, so entries sharing all four land in one group,
										// and a null part is concatenated as the text null.
										// pushAdaptiveGroupPlaylists finds a session only when
										// groupKey plus streamKey equals a key made in
										// buildAdaptiveGroupSessions.
										String groupKey = subGroupName+""+groupName+""+entryName+""+profileName; 
										String streamKey = alias+""+extension; 
										
										AdaptiveGroup ag = pushPublishMap.adaptiveGroups.get(groupKey);
										if (ag == null)
										{
											ag = new AdaptiveGroup();
											ag.groupKey = groupKey;
											ag.profileName = profileName;
											pushPublishMap.adaptiveGroups.put(groupKey, ag);																				
										}
										
										AdaptiveGroupMember agm = new AdaptiveGroupMember();
										agm.streamKey = streamKey;
										ag.members.put(streamKey, agm);									
										ag.memberKeys.add(streamKey);
									}
								}
							}
							
							// Added after any group join, so every line, grouped or not, is
							// available to startSessions by source stream name.
							pushPublishMap.multiMap.put(streamName, pmtMap);
							if (this.debugEnabled)
							{
								String outputStreamName = pmtMap.get(Base64.concat(9+102,""));
								WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(47-9,"") + streamName + " " + ((outputStreamName==null)?streamName:outputStreamName) + JSON.insert("", 19+108) + appInstance.getContextStr());
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 1029/181) + aliasStr);							
						}
					}
					// Closed here on the normal path; the second try below closes the reader when
					// reading failed part way.
					br.close();
					br = null;
				}
				
				if (this.debugEnabled)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(-32-27,"") + mapFilePath + JSON.insert("", 47-17) + appInstance.getContextStr());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 792/228), e);
			}
	
			try
			{
				if (br != null)
					br.close();
				br = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 69+87), e);				
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(-7-23,"") + mapFilePath + Base64.concat(1187/214,""), e);
		}
		
		return pushPublishMap;
	}
	
	/**
	 * Reloads the map file only when its modification time differs from the last load; when the
	 * file is missing, the previously loaded map stays in use. The reloaded map also becomes the
	 * one pushAdaptiveGroupPlaylists reads.
	 */
	public PushPublishMap getMap(String streamName)
	{
		PushPublishMap pushPublishMap2 = null;
		File f = new File(mapFilePath);
		if (f.exists())
		{
			if (f.lastModified() != this.mapFileLastModified)
			{
				pushPublishMap = this.loadMapFile(mapFilePath);
				this.mapFileLastModified = f.lastModified();
			}
		}

		return pushPublishMap;
	}

	/**
	 * Records when a stream's sessions stopped, replacing any earlier time, and drops entries
	 * older than reconnectDelayMillis.
	 */
	private final void putStopTime(String streamName, long stopTimeMillis)
	{
		PublishStopTime pst = new PublishStopTime(); 
		pst.streamName = streamName;
		pst.stopTimeMillis = stopTimeMillis;
		synchronized (publishStopTimes)
		{
			publishStopTimes.put(streamName, pst);
			purgeStopTimes(stopTimeMillis);
		}
	}
	
	/**
	 * The stop time is taken out so it is applied to one start only.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime pst = null;
		synchronized (publishStopTimes)
		{
			pst = publishStopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}
		return pst;
	}
	
	/**
	 * An entry is kept only while it is within reconnectDelayMillis of timeMillis: with a 3000 ms
	 * delay, a stop at t=10000 is removed once timeMillis passes 13000. Callers already hold the
	 * same monitor, so taking it again here is reentrant.
	 */
	private final void purgeStopTimes(long timeMillis)
	{
		synchronized (publishStopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> it = publishStopTimes.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, PublishStopTime> pstEntry = it.next();
				PublishStopTime pst = pstEntry.getValue();
				if (timeMillis - pst.stopTimeMillis > reconnectDelayMillis)
				{
					it.remove();
				}
			}
		}		
	}

	/**
	 * Returns null when the stream has no media caster, which callers treat as a plainly published
	 * stream. The running flag and index are read together under the caster's lock so they
	 * describe the same moment; any error is logged and whatever was built so far is returned.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;
		try
		{
			
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap casterMap = appInstance.getMediaCasterStreams();									
				if (casterMap != null)
				{
					MediaCasterStreamItem streamItem = casterMap.getMediaCaster(streamName);
					if (streamItem != null)
					{
						IMediaCaster mediaCaster = streamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							synchronized(mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();			
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.concat(23 - -11,"") + appInstance.getContextStr() + "" + streamName + Base64.concat(-27 - -34,""), e);
		}
		return mediaCasterInfo;
	}
		

	/**
	 * Copies the running stream names under sessionLock, then removes each name as its live stream
	 * is seen, so the names left over are streams that have gone. For a live stream, at most one
	 * change is recorded, tested in this order: not yet running, different IMediaStream object,
	 * media caster appearing or disappearing, caster running flag, caster running index. Nothing
	 * is applied when no change is found.
	 */
	private final void checkStreams()
	{
		List<String> runningStreamList = new ArrayList<String>();
		
		synchronized(sessionLock)
		{
			runningStreamList.addAll(runningStreams.keySet());
		}
		
		// Check each publish stream
		Map<String, ChangeStream> changedStreamMap = new HashMap<String, ChangeStream>();
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// When running is false no live stream is examined, so every tracked stream is reported as
		// gone; applyChanges then does nothing because it also checks running.
		if (running)
		{
			List<String> streamNames = streamMap.getPublishStreamNames();
			if (streamNames != null && !streamNames.isEmpty())
			{
				for(String streamName : streamNames)
				{
					if (!running)
						break;
					
					IMediaStream stream = streamMap.getStream(streamName);
					if (stream == null)
						continue;
				
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);
				
					ChangeStream changeStream = null;
				
					if (!runningStreamList.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream runningStream = null;
						
						synchronized(sessionLock)
						{
							runningStream = runningStreams.get(streamName);
						} 

						// The name was in the copied list but its entry is gone from
						// runningStreams at this lookup, so the stream is started as new.
						if (runningStream == null)
						{
							getLogger().warn(JSON.insert("", 210/68) + appInstance.getContextStr() + Base64.concat(37*17,"") + streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						else if (runningStream.stream != stream)
						{
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);							
						}
						else if (runningStream.hasMediaCaster != (mediaCasterInfo != null))
						{
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
						}
						else if (mediaCasterInfo != null)
						{
							if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
							{
								changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);								
							}
							else if (runningStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex)
							{
								changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);								
							}
						}
					}
					if (changeStream != null)
					{
						changedStreamMap.put(streamName, changeStream);
					}

				}
			}
		}
		
		for(String streamName : runningStreamList)
		{
			changedStreamMap.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));							
		}
			
		if (changedStreamMap.size() > 0)
		{
			applyChanges(changedStreamMap);
		}
		
	}
	
	/**
	 * Disconnects each session, logs a failed disconnect and carries on, then unregisters the
	 * session from the application and notifies listeners. The sessions list itself is left for
	 * the caller to clear or discard.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for(IPushPublishSession session : runningStream.sessions)
			{
				IPushPublish pp = session.getPushPublishImpl();
				getLogger().info(Base64.concat(15+62,"") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 542/88) + session.getContextStr());
				try
				{
					if (pp != null)
						pp.disconnect();
				}
				catch(Exception e)
				{
					getLogger().error(Base64.concat(83+72,"") + appInstance.getContextStr() + "" + streamName + Base64.concat(879/147,""), e);
				}
				
				appInstance.removePushPublishSession(stream, session);
				notifySessionDestroyed(streamName, stream, session);				
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.concat(-20 - -15,"") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 579/158), e);				
		}
	}
	
	/**
	 * Creates one session per parameter map listed for the stream. The profile named in the map
	 * supplies, through the push-publish context, the implementation class, which is loaded by
	 * name and built with its no-argument constructor. A map with no profile, an unknown profile
	 * or no class is logged and skipped. Each session is registered and announced before connect
	 * is called, so one whose connect fails stays tracked in runningStream. A wait of zero or less
	 * leaves the implementation's own reconnect wait unchanged.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int reconnectDelayMillis)
	{
		try
		{
			synchronized(streamLock)
			{
				PushPublishMap map = this.getMap(streamName);
				if (map == null)
					return;
				
				ArrayList<HashMap<String, String>> pmtList = map.multiMap.get(streamName);
				if (pmtList == null || pmtList.isEmpty())
				{
					return;
				}
			
				PushPublishContext ppCtx = appInstance.getVHost().getPushPublishContext();
			
				for(HashMap<String, String> pmtMap : pmtList)
				{
					String profileName = PushPublishUtils.getMapString(pmtMap, JSON.insert("", 25+76));
					if (profileName == null)
					{
						getLogger().warn(Base64.concat(96+21,"") + appInstance.getContextStr() + "" + streamName + Base64.concat(763/137,""));
						continue;
					}

					// Profiles are looked up lower-cased with the English locale, so profile names
					// in the map file are matched without regard to case.
					HashMap<String, String> props = ppCtx.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
					if (props == null)
					{
						getLogger().warn(JSON.insert("", -48 - -11) + appInstance.getContextStr() + "" + streamName + Base64.concat(88+45,"") + profileName);
						continue;
					}

					String className = PushPublishUtils.getMapString(props, Base64.concat(-52-4,""));
					if (className == null)
					{
						getLogger().warn(JSON.insert("", 1286/187) + appInstance.getContextStr() + "" + streamName + JSON.insert("", -25 - -47) + profileName);
						continue;
					}
				
					IPushPublish pp = null;
					IPushPublishSession session = null;
					try 
					{
						// A failure in loading, init or session creation is logged and skips this
						// map; pp may then be set while session is still null, which the check
						// below rejects.
						pp = (IPushPublish)Class.forName(className).newInstance();
						if (pp != null)
						{
							pp.init(appInstance, streamName, stream, props, pmtMap, debugEnabled);
						
							session = pp.createPushPublishSession();
							session.setStream(stream);
							session.setProfile(profileName);
							if (reconnectDelayMillis > 0)
								pp.setReconnectWaitTime(reconnectDelayMillis);
						}
					} 
					catch (Exception e) 
					{
						getLogger().warn(Base64.concat(108-89,"") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 97+84) + className + Base64.concat(38 - -4,""), e);
					}

					if (pp != null && session != null)
					{
						runningStream.sessions.add(session);
						appInstance.addPushPublishSession(session.getStream(), session);
						notifySessionCreated(streamName, stream, session);
						
						
						getLogger().info(Base64.concat(27*49,"") + appInstance.getContextStr() + "" + streamName + Base64.concat(92+26,"") + session.getContextStr());

						try
						{
							pp.connect();
						}
						catch(Exception e)
						{
							getLogger().warn(Base64.concat(-47-9,"") + appInstance.getContextStr() + "" + streamName + Base64.concat(15*57,""), e);				
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.concat(599/156,"") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 828/146), e);
		}
	}
	
	/**
	 * Handles a change to a stream that is already tracked. It refreshes the stored stream and
	 * caster state, stops and clears existing sessions, then starts new ones with the full
	 * reconnectDelayMillis. Sessions start only when there is no media caster or the caster
	 * reports running, so a stopped caster leaves the stream tracked with no sessions until its
	 * state changes again.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(streamLock)
			{
				RunningStream runningStream = null;
				synchronized(sessionLock)
				{
					runningStream = this.runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();
						this.runningStreams.put(streamName, runningStream); 
					}
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				} 
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}

				if (runningStream.sessions.size() > 0)
				{
					this.stopSessions(streamName, stream, runningStream);
					runningStream.sessions.clear();
					runningStream.started = false;
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					this.startSessions(streamName, stream, runningStream, reconnectDelayMillis);
					runningStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 94-52) + appInstance.getContextStr() + "" + streamName + Base64.concat(483/75,""), e);
		}
		
	}
	
	/**
	 * Handles a newly seen stream and puts a new RunningStream, replacing any entry under that
	 * name. If the stream stopped recently, the reconnect wait is what remains of
	 * reconnectDelayMillis: a 3000 ms delay and a stop 1000 ms ago give 2000 ms, while a stop 3000
	 * ms or more ago gives 0, which keeps the implementation's default.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(streamLock)
			{
				RunningStream runningStream = new RunningStream();
				synchronized(sessionLock)
				{
					this.runningStreams.put(streamName, runningStream); 
				}
					
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				} 
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterRunningIndex = -1;
				}
				
				// Check for stop time
				int reconnectWaitTime = 0;
				PublishStopTime pst = this.removeStopTime(streamName);
				if (pst != null)
				{
					long timeMillis = System.currentTimeMillis();
					if (timeMillis - pst.stopTimeMillis < reconnectDelayMillis)
					{
						reconnectWaitTime = (int)(reconnectDelayMillis - (timeMillis - pst.stopTimeMillis));
					}
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					this.startSessions(streamName, stream, runningStream, reconnectWaitTime);
					runningStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 31+69) + appInstance.getContextStr() + "" + streamName + Base64.concat(41*29,""), e);
		}
		
	}

	/**
	 * Removes the stream from tracking and records its stop time before disconnecting, so a
	 * republish that follows can honour the remaining reconnect delay. A name that is not tracked
	 * is ignored.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(streamLock)
			{
				synchronized(sessionLock)
				{
					RunningStream runningStream = this.runningStreams.remove(streamName);
					if (runningStream != null)
					{
						this.putStopTime(streamName, System.currentTimeMillis());
						this.stopSessions(streamName, stream, runningStream);
						runningStream.started = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 104+90) + appInstance.getContextStr() + "" + streamName + Base64.concat(-10-13,""), e);
		}
	}

	/**
	 * Stops every tracked stream's sessions and empties runningStreams without recording any stop
	 * times.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(streamLock)
			{
				synchronized(sessionLock)
				{
					for(RunningStream runningStream : runningStreams.values())
					{
						this.stopSessions(runningStream.streamName, runningStream.stream, runningStream);
						runningStream.started = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.concat(-32 - -34,"") + appInstance.getContextStr() + Base64.concat(64+73,""), e);
		}
	}

	
	/**
	 * One pending playlist update: the session whose implementation receives the playlist, and the
	 * group's profile name under which it is sent.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String streamName = null;
		
		/**
		 * The implementation is cast to the adaptive-group interface; any failure, including that
		 * cast, is logged together with whatever response was received.
		 */
		public void updatePlaylist()
		{
			String response = null;
			try
			{
				IPushPublishHTTPCupertinoAdaptiveGroup adaptiveGrouipPO = (IPushPublishHTTPCupertinoAdaptiveGroup)session.getPushPublishImpl(); 
				response = adaptiveGrouipPO.updateAdaptiveGroupPlaylist(streamName, playlist);
				getLogger().info(JSON.insert("", 428/134) + appInstance.getContextStr() + "" + streamName + Base64.concat(29*63,"") + response);
			} 
			catch (Exception e) 
			{
				getLogger().error(JSON.insert("", 9*23) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 21*13) + response, e);
			}
		}
	}
	
	/**
	 * Runs the updates one after another on a pool thread, so their calls do not hold up the
	 * watcher loop or streamLock.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> playlistPushes)
		{
			this.playlistPushes = playlistPushes;
		}

		@Override
		public void run() 
		{
			for(AdaptiveGroupPlaylistPush playlistPush : playlistPushes)
			{
				playlistPush.updatePlaylist();
			}
		}
		
	}

	/**
	 * For each adaptive group, appends a header and then two lines per member that has a matching
	 * running session with both a rendition description and a chunklist path, following memberKeys
	 * order. The first contributing session receives the playlist. A playlist is queued only when
	 * its text differs from lastPlaylist, which is updated before the push runs, so each distinct
	 * text is sent once. All queued updates go to the handler thread pool as a single task.
	 */
	private final void pushAdaptiveGroupPlaylists()
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
		
			// Get all running sessions and create map: adaptive group key + adaptive group item key to session
			Map<String, IPushPublishSession> ppSessionMap = buildAdaptiveGroupSessions();
			if (ppSessionMap != null)
			{
				// loop through adaptive groups
				for(AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{
					String groupKey = adaptiveGroup.groupKey;
				
					StringBuffer playlistBuf = null;
					IPushPublishSession session = null;
					
					// For each adaptive group member (stream key) get the rendition description and playlist path and append to buffer
					for(String streamKey : adaptiveGroup.memberKeys)
					{
						// lookup running session
						IPushPublishSession ppSession = ppSessionMap.get(groupKey + "" + streamKey);
						if (ppSession == null)
							continue;
						
						IPushPublishHTTPCupertinoAdaptiveGroup adaptiveGrouipPO = (IPushPublishHTTPCupertinoAdaptiveGroup)ppSession.getPushPublishImpl(); 
						
						String renditionPath = adaptiveGrouipPO.getRenditionDescription();
						if (renditionPath == null)
							continue;
						
						String playbackChunkListPath = adaptiveGrouipPO.getPlaybackChunklistPath();
						if (playbackChunkListPath == null)
							continue;

						// The header is added only when a first member qualifies, so a group with
						// no usable members yields no playlist at all.
						if (playlistBuf == null)
						{
							playlistBuf = new StringBuffer();
							playlistBuf.append(JSON.insert("", 7 - -43));
						}
						if (session == null)
							session = ppSession;
							
						playlistBuf.append(renditionPath + "\n");
						playlistBuf.append(playbackChunkListPath + "\n");
					}
					
					if (playlistBuf != null && session != null)
					{
						String playlist = playlistBuf.toString();
						boolean playlistChanged = false;
						if (!playlist.equals(adaptiveGroup.lastPlaylist))
						{
							adaptiveGroup.lastPlaylist = playlist;
							playlistChanged = true;
						}
						
						if (playlistChanged)
						{
							if (playlistPushes == null)
								playlistPushes = new ArrayList<ModulePushPublish.AdaptiveGroupPlaylistPush>();
							
							AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
							playlistPush.session = session;
							playlistPush.playlist = playlist;
							// The push is labelled with the group's profile name, not a source
							// stream name.
							playlistPush.streamName = adaptiveGroup.profileName;
							playlistPushes.add(playlistPush);
						}
					}
				}
			}
		}

		if (playlistPushes != null)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		}
	}

	/**
	 * Maps keys to sessions for every started stream whose sessions implement the adaptive-group
	 * interface and report membership. Each session is listed under one key per adaptive group
	 * item, built from the implementation's host, stream and event identifiers, then the item,
	 * then its source stream name and renditions string. Returns null when no session qualifies,
	 * which makes pushAdaptiveGroupPlaylists skip every group.
	 */
	private final Map<String, IPushPublishSession> buildAdaptiveGroupSessions() {
		Map<String, IPushPublishSession> ppSessionMap=null;
		
		synchronized (this.sessionLock) {
			for (RunningStream runningStream : this.runningStreams.values()) {
				if (!runningStream.started)
				{
					continue;
				}
				for (IPushPublishSession session : runningStream.sessions) {
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPCupertinoAdaptiveGroup))
					{
						continue;
					}
						
					IPushPublishHTTPCupertinoAdaptiveGroup ppHttpCupertino = (IPushPublishHTTPCupertinoAdaptiveGroup) session.getPushPublishImpl();
					
					if (!ppHttpCupertino.isInAdaptiveGroup())
					{
						continue;
					}
					
					String ppKeyPrefix = ppHttpCupertino.getAkamaiHostId() + "" + 
							 ppHttpCupertino.getAkamaiStreamId() + "" +
							 ppHttpCupertino.getAkamaiEventName();
					
					String ppKeySuffix = ppHttpCupertino.getSrcStreamName() + "" + ppHttpCupertino.getRenditionsStr();
					
					for (String adaptiveGroupItem : ppHttpCupertino.getAdaptiveGroupItems()) {
						if (ppSessionMap == null)
							ppSessionMap = new HashMap<String, IPushPublishSession>();
							
						ppSessionMap.put(ppKeyPrefix + "" + adaptiveGroupItem + "" + ppKeySuffix, session);
					}		
				}
			}
		}	
		return ppSessionMap;
	}
		
	/**
	 * Applies changes in the map's iteration order, which a HashMap leaves unspecified, and stops
	 * at once when running has been cleared.
	 */
	private final void applyChanges(Map<String, ChangeStream> changedStreamMap)
	{
		for(Map.Entry<String, ChangeStream> cse : changedStreamMap.entrySet())
		{
			if (!running)
				break;
			
			String streamName = cse.getKey();
			ChangeStream cs = cse.getValue();
			
			MediaCasterInfo ci = null;
			if (cs.hasMediaCasterInfo)
			{
				ci = new MediaCasterInfo();
				ci.running = cs.mediaCasterRunning;
				ci.runningIndex = cs.mediaCasterRunningIndex;
			}
			
			switch(cs.changeType)
			{
				case CHANGETYPE_NEWSTREAM:
					startPublishSession(streamName, cs.stream, ci);
					break;
				
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
					restartPublishSession(streamName, cs.stream, ci);
					break;
				
				case CHANGETYPE_STREAMNOLONGEREXISTS:
					stopPublishSession(streamName, cs.stream, ci);
					break;
			}
		}
	}
	
	/**
	 * Informs application modules first and then the application instance's listeners; a failure
	 * in one step is logged and does not block the other.
	 */
	private final void notifySessionCreated(String streamName, IMediaStream stream, IPushPublishSession pushPublish)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublish);
		} catch (Exception e)
		{
			getLogger().error(Base64.concat(17*63,""), e);
		}

		try
		{
			appInstance.notifyPushPublishSessionCreate(streamName, stream, pushPublish);
		} 
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 853/212), e);
		}
	}
	
	/**
	 * Two separately guarded notification steps, ending with the application instance's destroy
	 * notification.
	 */
	private final void notifySessionDestroyed(String streamName, IMediaStream stream, IPushPublishSession pushPublish)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, pushPublish);
		} catch (Exception e)
		{
			getLogger().error(Base64.concat(558/149,""), e);
		}

		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, pushPublish);
		} 
		catch(Exception e)
		{
			getLogger().error(JSON.insert("", 15+13), e);
		}
	}
	
	/**
	 * When the describe request's query string carries a particular key, finds the first session
	 * for the requested stream whose type is 2 and whose RTP implementation has a destination. If
	 * that destination is multicast, it is set on this session's RTP stream. The search runs under
	 * sessionLock, and the destination is applied after the lock is released.
	 */
	public void onRTPDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp) 
	{
		String queryString = rtpSession.getQueryStr();
		if (queryString != null)
		{
			Map<String, String> qs = HTTPUtils.splitQueryStr(queryString);
			if (qs.containsKey(Base64.concat(693/162,"")))
			{
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream != null)
				{
					String streamName = rtpStream.getStreamName();
					String mcString = qs.get(JSON.insert("", 34 - -14));
					RTPDestination rtpDst = null;
					
					synchronized (sessionLock)
					{
						RunningStream runningStream = runningStreams.get(streamName);
						if (runningStream != null)
						{
							for(IPushPublishSession pushPublish : runningStream.sessions)
							{
								if (pushPublish == null || pushPublish.getType() != 2)
									continue;
								IPushPublish pub = pushPublish.getPushPublishImpl();
								if (pub == null)
									continue;
								PushPublishRTP pp = (PushPublishRTP)pub;
								RTPDestination dst = pp.getmRtpDestination();
								if (dst != null)
								{
									rtpDst = dst;
									break;
								}
							}
						}
					}
					
					if (rtpDst != null && rtpDst.isMulticast()) {					
						getLogger().info(JSON.insert("", 346/96) + appInstance.getContextStr() + Base64.concat(596/180,"") + streamName + JSON.insert("", -45+77) + rtpDst.toString());
						rtpStream.setRTPDestination(rtpDst);
						
					}
				}
			}
		}
	}
	
	/**
	 * Every new RTP session gets an action listener that holds a reference to this module.
	 */
	public void onRTPSessionCreate(RTPSession session) 
	{ 
		session.addActionListener(new PushPublishRTSPActionNotify(this));
	}
	
}
