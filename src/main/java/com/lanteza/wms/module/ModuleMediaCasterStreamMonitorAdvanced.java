/*
 * Watches the health of media-caster streams during the application's periodic caster validation
 * and resets the casters whose streams are judged unhealthy. onAppStart reads the monitor settings
 * from application properties and registers this module as the validator. Each validation pass
 * then calls onValidateMediaCaster for each caster, which lazily builds one MediaStreamMonitor per
 * stream, evaluates it and collects failing casters. onValidateMediaCastersStop resets those
 * casters, either one by one or with every caster reachable through the stream map's name groups.
 * The monitors map and badStreams set are shared between these callbacks, and each is guarded by
 * synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	// stream monitor settings
	protected int streamMonitorStreamStartTimeout = 20000;
	/**
	 * The timeouts and tolerances below are only defaults; onAppStart overwrites each one from a
	 * property of the same role, and getOrCreateMonitor copies them into every new monitor, so
	 * changes made after a monitor exists do not reach it.
	 */
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * The per-track start and running timeouts default to zero and are passed to the monitor
	 * unchanged.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * Chooses the reset strategy in onValidateMediaCastersStop: false resets only the failing
	 * casters, true also resets every caster sharing a name group with them.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	/**
	 * Set in onAppStart and used by getOrCreateMonitor for its log context, so monitors must not
	 * be created before the application starts.
	 */
	protected IApplicationInstance appInstance = null;
	
	/**
	 * One monitor per stream object, kept across validation passes so each monitor can track its
	 * stream over time; entries leave only on stream destroy or application stop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass; being a set, a caster flagged
	 * twice is recorded once, and the set is emptied at the end of each pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	/**
	 * Stores the instance, loads settings, optionally logs them, then registers as caster
	 * validator.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.insert("", -60 - 32)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		
		// Each property read passes the current field value as its default, so an absent property
		// leaves the initial value above in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.insert("", -26 - -56), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.concat(395 / 110, ""), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.concat(18 + 54, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.concat(3 + 89, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(JSON.insert("", 44 - -56), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.insert("", 16 - 58), streamMonitorAudioTimeout);
		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.insert("", 17 - 29), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.insert("", 57 + 74), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.concat(35 - 56, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.insert("", 98 - 23), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(JSON.insert("", 115 - 112), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.concat(1082 / 173, ""), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(JSON.insert("", 6 - -16), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.concat(61 * 7, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.concat(-34 - -15, ""), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.concat(49 - 37, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.concat(1070 / 166, ""), streamMonitorAVSyncTolerance);
		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.concat(113 + 47, ""), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(JSON.insert("", 19 * 47), streamMonitorDebug);
		
		// With debug on, every effective setting is logged, and new monitors also get debug
		// logging in getOrCreateMonitor.
		if (streamMonitorDebug)
		{
			getLogger().info(JSON.insert("", 55 - 54)+streamMonitorStreamStartTimeout);
			getLogger().info(JSON.insert("", 51 * 31)+streamMonitorStreamTimeout);
			getLogger().info(Base64.concat(75 - 1, "")+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.concat(51 * 53, "")+streamMonitorVideoTimeout);
			getLogger().info(Base64.concat(113 + 63, "")+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.concat(31 * 47, "")+streamMonitorAudioTimeout);
			getLogger().info(JSON.insert("", 19 * 25)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(JSON.insert("", 14 + 105)+streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.insert("", 115 + 66)+streamMonitorVideoTCNegTolerance);
			getLogger().info(Base64.concat(527 / 109, "")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(Base64.concat(78 - 52, "")+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.concat(-41 - -11, "")+streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.concat(90 - 60, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.concat(812 / 224, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.concat(69 + 124, "")+streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.concat(21 - -11, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.insert("", 33 - 19)+streamMonitorAVSyncTolerance);
			getLogger().info(JSON.insert("", 21 * 15)+streamMonitorResetNameGroups);
		}
		
		// Registration comes last so no validation callback can run before all settings are
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}

	/**
	 * Drops all monitors under the lock and unregisters the validator; the count is captured
	 * before clearing so the log line reports how many were discarded.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorsCount = 0;
		synchronized(monitors)
		{
			monitorsCount = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.insert("", 16 + 77)+appInstance.getContextStr()+JSON.insert("", 440 / 132)+monitorsCount);
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the monitor here means a stream object that comes back later starts with a fresh
	 * monitor instead of stale timing state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Lookup and creation happen in one synchronized block, so two concurrent validations of the
	 * same stream share one monitor rather than each building their own.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.concat(47 * 45, "")+appInstance.getContextStr()+Base64.concat(581 / 86, "")+stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
					monitor.debugLog = true;
				// The monitor is initialized with its stream before being published in the map, so
				// other threads never see an uninitialized monitor.
				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds the key used against the stream map's name groups as the extension directly followed
	 * by the name; a caster with no stream yields a fixed default name with the base stream
	 * extension.
	 */
	private final String getStreamKey(IMediaCaster mediaCaster)
	{
		String name = JSON.insert("", 31 * 3);
		String ext = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		String streamKey = ext+""+name;
		return streamKey;
	}
	
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns false whenever this module has evaluated the caster, so the built-in validation is
	 * skipped for it; casters of type 1 or without a stream return true and are left to the
	 * default checks.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean result = true;
		
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				
				// monitor() updates the evaluation before getHealthState is read; reading the
				// state first would report the previous pass's result.
				monitor.monitor();
				
				// health states 0 and 1 are not treated as failures; 0 marks the stream as running
				int monitorState = monitor.getHealthState();
				if (monitorState == 0 || monitorState == 1)
				{
					if (monitorState == 0)
						mediaCaster.setStreamRunning(true);
				}
				else
				{
					// Any other health state is logged by name together with the stream key, and
					// the caster is queued for reset when the pass ends.
					getLogger().info(JSON.insert("", -35 - -37)+appInstance.getContextStr()+JSON.insert("", 57 + 21)+MediaStreamMonitor.healthStateToName(monitorState)+Base64.concat(99 + 49, "")+getStreamKey(mediaCaster));
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				
				// skip auto validation checks on this media cast
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Runs once after all casters of a pass are validated and performs every queued reset.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> forceResets = null;
		Set<MediaStreamMapGroup> badStreamsGroups = null;
		Set<String> badStreamsGroupsNames = null;

		// get bad streams list and groups
		MediaStreamMap streamMap = appInstance.getStreams();
		// Only the bad-caster set is copied into local sets under the lock; the group expansion
		// and resets run after it is released, so a reset does not hold the lock that validation
		// needs.
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream(); 
						if (stream == null)
							continue;
						// A caster whose stream belongs to no name group cannot be reset through
						// groups, so it falls back to a direct reset.
						Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(getStreamKey(mediaCaster));
						if (groups == null)
						{
							if (forceResets == null)
								forceResets = new HashSet<IMediaCaster>();
							forceResets.add(mediaCaster);
							continue;
						}
						for(MediaStreamMapGroup group : groups)
						{
							if (badStreamsGroupsNames == null)
							{
								badStreamsGroups = new HashSet<MediaStreamMapGroup>();
								badStreamsGroupsNames = new HashSet<String>();
							}
							badStreamsGroups.add(group);
							badStreamsGroupsNames.addAll(group.getNames());
						}
					}
				}
				else
				{
					// Without group resets, every failing caster is reset directly.
					forceResets = new HashSet<IMediaCaster>();
					forceResets.addAll(badStreams);
				}
				// Clearing here keeps one pass's failures from being reset again in the next pass.
				badStreams.clear();
			}
		}
		
		// expand the group names until no new names appear, then reset their casters
		if (badStreamsGroupsNames != null)
		{
			// Expands to a fixed point: for example if A is in group {A,B} and B is also in group
			// {B,C}, the first round adds C and a later round finds no new names and stops; the
			// loop ends because the set only grows and holds finitely many names.
			while(true)
			{
				int sizeOrig = badStreamsGroupsNames.size();
				// Iterating over a copy is required because addAll grows badStreamsGroupsNames
				// inside the loop, which would break iteration over the set itself.
				for(String streamName : new HashSet<String>(badStreamsGroupsNames))
				{
					Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(streamName);
					if (groups == null)
						continue;
					for(MediaStreamMapGroup group : groups)
					{
						badStreamsGroups.add(group);
						badStreamsGroupsNames.addAll(group.getNames());
					}
				}
				int sizeNew = badStreamsGroupsNames.size();
				if (sizeOrig == sizeNew)
					break;
			}
			
			// Group members are resolved to casters by name through the application's caster map.
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();

			for(String streamName : badStreamsGroupsNames)
			{
				String ext = MediaStream.BASE_STREAM_EXT;

				String mediaCasterNameNoExt = "";
				// Splits the stream name into a name and an extension, defaulting to the base
				// stream extension.
				String[] nameMediaCaster = ModuleUtils.decodeStreamExtension(streamName, ext);
				
				String mediaCasterName = nameMediaCaster[0];
				String mediaCasterExt = nameMediaCaster[1];
				boolean ignoreCast = mediaCasterName.indexOf(Base64.concat(-13 - -40, "")) >= 0;

				int dVRNameIndex = mediaCasterName.indexOf("");
				if (!ignoreCast && dVRNameIndex >= 0)
				{
					mediaCasterNameNoExt = mediaCasterName.substring(dVRNameIndex+1);
					mediaCasterName = mediaCasterName.substring(0, dVRNameIndex);
				}
				
				// Names with no caster entry, or whose entry holds no caster, are skipped rather
				// than treated as errors.
				MediaCasterStreamItem mediaCasterItem = mediaCasterMap.getMediaCaster(mediaCasterName);
				if (mediaCasterItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				getLogger().info(JSON.insert("", 295 / 90)+appInstance.getContextStr()+Base64.concat(87 - 20, "")+streamName);
				// Every caster found for an expanded group name is reset, whether or not its own
				// monitor reported a failure.
				mediaCaster.forceReset();
			}
		}
		
		// reset just confirmed bad casters
		if (forceResets != null)
		{
			// Resets the casters queued directly: all failing casters in non-group mode, or only
			// those with no name group in group mode.
			for(IMediaCaster mediaCaster : forceResets)
			{
				getLogger().info(JSON.insert("", 99 - 83)+appInstance.getContextStr()+Base64.concat(11 * 21, "")+getStreamKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Returns true for every caster without inspecting it.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
