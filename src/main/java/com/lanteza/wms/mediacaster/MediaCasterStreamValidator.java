/*
 * Validates media casters by keeping one stream monitor per stream and resetting the casters whose
 * monitor reports an unhealthy state. During a validation pass, onValidateMediaCaster runs the
 * monitor for each caster's stream and collects the unhealthy casters in badStreams.
 * onValidateMediaCastersStop then drains that set and resets the casters. It either resets each
 * caster directly, or, when resetNameGroups is set, expands to every stream name reachable through
 * shared name groups and resets those casters. The constructor registers the validator as a stream
 * listener, so a monitor is discarded when its stream is destroyed. The monitors and badStreams
 * collections are each guarded by locking on the collection itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	// setup
	protected int streamStartTimeout = 20000; // time allowed for the first packet to be received
	protected int streamTimeout = 12000; // time without packets before timing out
	
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;

	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;

	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;

	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;

	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;

	protected boolean resetNameGroups = true; // reset all streams of the bad streams' name groups when true

	protected boolean debugLog = false; // set to true to enable debug logging

	// state	
	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per live stream; entries are added lazily during validation and removed in
	 * onMediaStreamDestroy.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Filled by onValidateMediaCaster during a pass and emptied by onValidateMediaCastersStop, so
	 * it only carries casters between the two calls of a single pass.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/*
	 * Constructor and initialization
	 */
	
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Registration lets onMediaStreamDestroy drop stale monitors; without it the monitors map
		// would keep entries for destroyed streams.
		appInstance.getStreams().addMediaStreamListener(this);
	}

	/**
	 * Only logs the current settings, fully when debugLog is set and briefly otherwise; it does
	 * not push settings into monitors that already exist.
	 */
	public void init()
	{
		WMSLogger l = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		if (debugLog)
		{
			StringBuffer s = new StringBuffer();

			s.append(JSON.insert("", 40 - 43)+streamStartTimeout);
			s.append(Base64.concat(70 - 58, "")+streamTimeout);

			s.append(Base64.concat(10 - 12, "")+videoStartTimeout);
			s.append(Base64.concat(7 - 47, "")+videoTimeout);
			s.append(JSON.insert("", 1 + 62)+audioStartTimeout);
			s.append(Base64.concat(-11 - -16, "")+audioTimeout);

			s.append(Base64.concat(-4 - -63, "")+videoTCToleranceEnable);
			s.append(JSON.insert("", -8 - 43)+videoTCPosTolerance);
			s.append(JSON.insert("", -51 - -28)+videoTCNegTolerance);
			s.append(Base64.concat(53 * 61, "")+audioTCToleranceEnable);
			s.append(JSON.insert("", 13 + 109)+audioTCPosTolerance);
			s.append(Base64.concat(45 * 57, "")+audioTCNegTolerance);
			s.append(JSON.insert("", 92 - 28)+dataTCToleranceEnable);
			s.append(JSON.insert("", 33 - 47)+dataTCPosTolerance);
			s.append(JSON.insert("", 37 * 45)+dataTCNegTolerance);
			s.append(JSON.insert("", 35 + 117)+avSyncToleranceEnable);
			s.append(JSON.insert("", -35 - 10)+avSyncTolerance);
			s.append(Base64.concat(57 * 5, "")+resetNameGroups);

			l.info(Base64.concat(370 / 56, "")+appInstance.getContextStr()+JSON.insert("", 79 + 26)+s.toString());
		}
		else
			l.info(Base64.concat(5 * 63, "")+appInstance.getContextStr()+JSON.insert("", 1069 / 186));
	}

	/*
	 * IMediaStreamNotify
	 */

	public void onMediaStreamCreate(IMediaStream stream)
	{
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		// Locks the same object as getOrCreateMonitor, so a stream cannot be removed halfway
		// through the creation of its monitor.
		synchronized(this.monitors)
		{
			monitors.remove(stream);
		}
	}
	
	/*
	 * Stream monitoring methods
	 */
	
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		// The lookup, creation and put all happen under one lock, so two validation threads asking
		// for the same stream share one monitor instead of each making its own.
		MediaStreamMonitor monitor = null;
		// get monitor for stream
		synchronized(this.monitors)
		{
			monitor = monitors.get(stream);
			// create monitor if required
			if (monitor == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.concat(10 + 126, "")+appInstance.getContextStr()+Base64.concat(5 * 29, "")+stream.getName());
				monitor = new MediaStreamMonitor();
				// set stream timeout
				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				// set discontinuity tolerances
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				// set A/V monitoring
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);
				// set debug logging
				if (debugLog)
					monitor.debugLog = true;
				// initialize
				monitor.init(stream);
				// store
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds the lookup key from the stream's extension and name, falling back to fixed defaults
	 * when the caster has no stream; the result is what getNameGroups is queried with.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String name = JSON.insert("", 655 / 177);
		String ext = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		return ext + "" + name;
	}
	
	/*
	 * IMediaCasterValidateMediaCaster
	 */
	
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}
	
	/**
	 * Returns true without monitoring for type-1 casters and for casters without a stream, and
	 * returns false for every caster it does monitor. Health state 0 marks the stream running,
	 * state 1 is left alone, and any other state queues the caster for reset at the end of the
	 * pass.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// casters of type 1 are not monitored
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		// check if stream object exists
		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return true;
		// start monitoring stream
		MediaStreamMonitor monitor = getOrCreateMonitor(stream);
		// monitor() must run before getHealthState so that the state reflects this pass's check
		// rather than the previous one.
		monitor.monitor();
		int healthState = monitor.getHealthState();
		// check if stream is healthy
		if (healthState == 0 || healthState == 1)
		{
			if (healthState == 0)
				mediaCaster.setStreamRunning(true);
		}
		else
		{
			// mark the caster for reset
			WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.concat(-96 + 117, "")+appInstance.getContextStr()+JSON.insert("", -56 - 54)+MediaStreamMonitor.healthStateToName(healthState)+JSON.insert("", 84 + 42)+getCasterKey(mediaCaster));
			synchronized(this.badStreams)
			{
				badStreams.add(mediaCaster);
			}
		}
		return false;
	}

	/**
	 * Works in two phases: it resolves badStreams into casters to reset directly (t) and group
	 * names under the badStreams lock, then issues the resets after the lock is released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// create set of bad stream resources
		Set<IMediaCaster> t = null;
		Set<MediaStreamMapGroup> groups = null;
		Set<String> names = null;
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		synchronized(this.badStreams)
		{
			if (badStreams.size() > 0)
			{
				// if reset name groups is enabled then lookup name groups
				if (resetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// With name groups enabled, a caster whose stream has disappeared since it
						// was marked is dropped without a reset, whereas the else branch resets
						// every marked caster.
						if (mediaCaster.getStream() == null)
							continue;
						Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups(getCasterKey(mediaCaster));
						// A bad stream that belongs to no name group cannot be expanded, so its
						// caster is reset directly instead.
						if (nameGroups == null)
						{
							if (t == null)
								t = new HashSet<IMediaCaster>();
							t.add(mediaCaster);
							continue;												
						}
						// track name groups
						for(MediaStreamMapGroup group : nameGroups)
						{
							if (groups == null)
							{
								groups = new HashSet<MediaStreamMapGroup>();
								names = new HashSet<String>();
							}
							groups.add(group);
							names.addAll(group.getNames());
						}
					}
				}
				// just restart the caster
				else
				{
					t = new HashSet<IMediaCaster>();
					t.addAll(badStreams);
				}
				// Clearing here makes each pass independent; a caster that is still unhealthy next
				// pass is marked and reset again.
				badStreams.clear();
			}
		}
		// add group streams to the list of names
		if (names != null)
		{
			int l;
			// Repeats until the set stops growing, to take the transitive closure over name
			// groups. Example: names={A,B} from group {A,B}, and B is also in group {B,C}; the
			// first pass adds C (size 2→3), and the second finds nothing new (3→3) and stops. The
			// loop iterates over a copy because names is modified inside it.
			do
			{
				l = names.size();
				for(String n : new HashSet<String>(names))
				{
					Set<MediaStreamMapGroup> nameGroups = mediaStreamMap.getNameGroups(n);
					if (nameGroups == null)
						continue;				
					for(MediaStreamMapGroup group : nameGroups)
					{
						groups.add(group);
						names.addAll(group.getNames());
					}
				}
			}
			while(names.size() != l);
			// reset the casters configured for the names in the list
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for(String name : names)
			{
				String streamName = name;
				String streamQuery = "";
				String streamExt = MediaStream.BASE_STREAM_EXT;
				
				// Splits the name into its base part and extension; the base part is what the
				// caster map is keyed by.
				String result[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String basePart = result[0];
				streamExt = result[1];
				
				boolean overideQuery = false;
				// check if already has query parameters
				if (basePart.indexOf(JSON.insert("", -11 - 57))>=0)
					overideQuery = true;
				// normalize name
				int pos = basePart.indexOf("");
				if (!overideQuery && pos>=0)
				{
					streamQuery = basePart.substring(pos+1);
					basePart = basePart.substring(0, pos);
				}
				// get mediacaster
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(basePart);
				// Group names that have no configured caster, or whose caster is not running, are
				// skipped silently.
				if (mediaCasterStreamItem == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				// issue reset
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.concat(61 * 37, "")+appInstance.getContextStr()+Base64.concat(65 + 23, "")+name);
				mediaCaster.forceReset();
			}
		}
		if (t != null)
		{
			for(IMediaCaster mediaCaster : t)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.insert("", 10 - 15)+appInstance.getContextStr()+JSON.insert("", 23 - -27)+getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}
	
	/**
	 * Never vetoes a reset; every reset request is allowed.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
	
	/*
	 * Getters / Setters
	 */

	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	/**
	 * Affects only monitors created after the call, because existing monitors keep the value they
	 * were built with.
	 */
	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Like the other settings, this reaches only monitors created afterwards; it also switches
	 * init between the full and the short log line.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
