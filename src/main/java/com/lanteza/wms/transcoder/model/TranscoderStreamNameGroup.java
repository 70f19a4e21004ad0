/*
 * Collects transcoder destinations into a named stream group and registers that group with the
 * application's stream map. init expands variables in streamName, validates the members and moves
 * the lifecycle from PREINIT to ACTIVE. send checks codecs, then registers a MediaStreamMapGroup
 * built from the member names and the shared mediaList. shutdown unregisters it. The lock is held
 * only while fields are read or changed, never during calls into the stream map or the transcoder,
 * so lifecycle is checked again after each of those calls. Each member is given this same lock
 * object when it is added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TranscoderStreamNameGroup model class holds the members of a stream name group and registers
 * the group with the application's streams once it is sent.
 */
public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Shared with members through addMember. setLock can replace it, but members added earlier
	 * keep the lock they were given.
	 */
	protected Object lock = new Object();
	protected String name = "", streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * Contains the single segment added by the constructor, whose renditions are added and removed
	 * together with members.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Non-null only while the group is registered with the application's streams.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	/**
	 * Does nothing until init has made the group ACTIVE, or once it has already been sent. The
	 * lock is released before registering, so a shutdown can run in between, and the later
	 * lifecycle check undoes the registration in that case.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
    	synchronized(lock)
    	{
    		if (isSent || lifecycle != STATE_ACTIVE)
    			return; 
    	}
    	
    	// Can remove members, so the member count is taken only after it runs.
    	validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean rollback = false;
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}
		// With no members nothing is registered and isSent stays false, so a later send tries
		// again.
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					rollback = true;
			}
			
			if (rollback)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.concat(11 * 41, "") + liveStreamTranscoder.getContextStr()+Base64.concat(-13 - 32, "")+getName());
		}
	}

	/**
	 * Builds a new group from a snapshot of the member names, with streamName and the shared
	 * mediaList. The group is registered first and stored in nameGroup afterwards, so
	 * removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(this.streamName);
		nameGroup.setMediaList(this.mediaList);
		
		List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberCopy.addAll(members);
		}
		for(TranscoderStreamNameGroupMember member : memberCopy)
			nameGroup.add(member.getName());

		streams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.concat(1335 / 213, "") + liveStreamTranscoder.getContextStr()+Base64.concat(39 * 61, "")+nameGroup.getName());
	}
	
	/**
	 * Swaps nameGroup to null under lock, so only the first of several calls unregisters and
	 * notifies, and later calls do nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.concat(112 + 36, "") + liveStreamTranscoder.getContextStr()+Base64.concat(19 * 59, "")+nameGroup.getName());
		}
	}
	
	/**
	 * Expands variables and validates members before setting ACTIVE, so send refuses to run until
	 * both are done.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(JSON.insert("", 17 * 7), liveStreamTranscoder.getStreamName());
		// Variables in streamName are expanded using the single entry in vars, which holds the
		// transcoder's stream name.
		streamName = SystemUtils.expandEnvironmentVariables(streamName, vars);
		validateMembers(liveStreamTranscoder, transcodingStream);
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * The lifecycle becomes SHUTDOWN even if the group was never sent, so any later send returns
	 * early. Unregistration happens only if the group was sent.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean rollback = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				rollback = true;
			}
		}
		if (rollback)
			removeInternal(liveStreamTranscoder);
	}
	
	/**
	 * Checks members only while the group is unsent. It uses the transcoder and stream saved by
	 * init, so it has no effect on members' checks before init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> memberCopy = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				memberCopy.addAll(members);
			}
		}
		
		if (memberCopy != null && memberCopy.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : memberCopy)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * An audio member passes only with codec 10, or with codec 2 when its rendition's audio codec
	 * id equals a fixed string. A video member passes only with codec 7. For example, an audio
	 * member with codec 5 logs a warning and is removed. A member that fails either check is
	 * removed once, after both are evaluated.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		memberCopy.addAll(members);
    	}
    	for(TranscoderStreamNameGroupMember member : memberCopy)
    	{
    		boolean failed = false;
    		if (member.isAudio)
    		{
    			int codec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
    			String codecStr = member.getMediaListRendition().getAudioCodecId();
    			// A null codec id is replaced by a fixed fallback before the comparisons and log
    			// messages.
    			if (codecStr == null)
    				codecStr = JSON.insert("", 1387 / 209);
    				
    			if (codec != 10 && codec != 2)
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
    						Base64.concat(-22 - 49, "")
    						+liveStreamTranscoder.getContextStr()
    						+JSON.insert("", 525 / 147)+member.getName()+Base64.concat(102 - 1, "") + FLVUtils.audioCodecToString(codec) + JSON.insert("", 357 / 92) + codecStr + "");
    				failed = true;
    			}
    			if(codec == 2 && !Base64.concat(9 - 61, "").equals(codecStr))
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
    						Base64.concat(2 + 93, "")
    						+liveStreamTranscoder.getContextStr()
    						+Base64.concat(63 * 37, "")+member.getName()+JSON.insert("", 404 / 121)
    						+ FLVUtils.audioCodecToString(codec) + Base64.concat(63 - -8, "") + codecStr + "");
    				failed = true;
    			}
    		}
    		if (member.isVideo)
    		{
    			int codec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
    			String codecStr = member.getMediaListRendition().getVideoCodecId();
    			if (codecStr == null)
    				codecStr = JSON.insert("", 1471 / 247);
    			
    			if (codec != 7)
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
    						Base64.concat(73 + 98, "")
    						+liveStreamTranscoder.getContextStr()
    						+JSON.insert("", 744 / 184)+member.getName()+JSON.insert("", 68 + 112) + FLVUtils.videoCodecToString(codec) + JSON.insert("", 7 * 23) + codecStr + "");
    				failed = true;
    			}
    		}
    		
    		// The loop walks a copy, so removing from members here does not disturb the iteration.
    		if (failed)
    		{
	    		removeMember(member);
    		}
    	}
	}
	
	/**
	 * Removes members whose destination is disabled, without logging, and removes with a warning
	 * any member that has no stream destination or no session destination. Members that remain
	 * have their isAudio and isVideo flags cleared wherever the destination disables that media.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberCopy.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberCopy)
		{
			String name = member.getName();
			TranscoderStreamDestination destination = transcodingStream.getDestination(name);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			// Checked before the null test so a disabled destination is dropped without a warning.
			if (destination != null && !destination.isEnable())
			{
				removeMember(member);
				continue;
			}

			if (destination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
						Base64.concat(69 - 52, "")
						+liveStreamTranscoder.getContextStr()
						+Base64.concat(62 - 9, "")+name);
				removeMember(member);
				continue;
			}
			
			// trust audio/video disable flag over member flags 
			synchronized(lock)
			{
				if (destination.isAudioDisable())
				{
					member.isAudio = false;
				}
				if (destination.isVideoDisable())
				{
					member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getMemberCount()
	{
		int size = 0;
    	synchronized(lock)
    	{
    		size = members.size();
    	}
    	return size;
	}
	public String getName()
	{
    	synchronized(lock)
    	{
    		return name;
    	}
	}
	
	public void setName(String name)
	{
    	synchronized(lock)
    	{
    		this.name = name;
    	}
	}
	
	public String getStreamName()
	{
    	synchronized(lock)
    	{
    		return streamName;
    	}
	}
	
	public void setStreamName(String streamName)
	{
    	synchronized(lock)
    	{
    		this.streamName = streamName;
    	}
	}
	
	/**
	 * The rendition added here is the same object removeMember later removes, so the members and
	 * the segment stay in step.
	 */
	public void addMember(TranscoderStreamNameGroupMember nameGroupMember)
	{
    	synchronized(lock)
    	{
    		members.add(nameGroupMember);
    		nameGroupMember.setLock(lock);
    		mediaListSegment.addRendition(nameGroupMember.getMediaListRendition());
    	}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember nameGroupMember)
	{
		TranscoderStreamNameGroupMember removed = null;
    	synchronized(lock)
    	{
    		members.remove(nameGroupMember);
    		mediaListSegment.removeRendition(nameGroupMember.getMediaListRendition());
    	}
    	return removed;
	}

	/**
	 * Returns a copy, so callers can iterate while members change.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
    	List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
    		tempMembers.addAll(members);
    	}
		return tempMembers;
	}
}
