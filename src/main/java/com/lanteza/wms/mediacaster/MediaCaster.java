/*
 * Base class for media casters. It holds a caster's identity, application instance, source stream,
 * merged configuration properties and connection and timeout timestamps, and it tracks the network
 * sessions attached to it. init has to run first: it stores the definitions, builds the context
 * string and merges properties, and later calls such as getIdleTimeout and setStream depend on the
 * fields it sets. The session list, stream, running flag and running index are guarded by lock,
 * and the most recently added session counts as the current one. Stream start, stop and
 * source-stream changes are reported to the ApplicationInstance, and validation and reset go to
 * the application's validator when one exists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static flag shared by every instance; when true, addSession, removeSession and
	 * isCurrentSession log the whole session list on each call.
	 */
	public static boolean debugLog = false;

	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.concat(15*43,"");
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Timestamps start at -1, meaning the event has not happened yet; getReconnectDelay treats a
	 * negative connectLastAttempt as no earlier attempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * streamMissingTime and streamLastSeq use -1 as their cleared state, which resetStreamTimeout
	 * restores.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Incremented only when setStreamRunning moves the flag from false to true, so two reads that
	 * differ show that the stream restarted in between.
	 */
	protected long streamRunningIndex = 0;
	
	/**
	 * Sessions are kept in attach order, and the last element is the current session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * Monitor for sessions, stream, streamIsRunning and streamRunningIndex; getLock exposes it so
	 * other code can synchronize on the same object.
	 */
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	
	protected String contextStr = Base64.concat(600/107,"");

	public Object getLock()
	{
		return lock;
	}

	public void resetStreamTimeout()
	{
		// Both fields are cleared under the lock so readers holding it never see one reset without
		// the other.
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;			
		}
	}
		
	/**
	 * Builds one entry per session from its index, a separator and its hashCode, joined by spaces.
	 * It is called from inside other synchronized blocks, and Java monitors are reentrant, so
	 * taking lock again here does not block.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession ioSession : sessions)
			{
				ret+=""+i+Base64.concat(-20-55,"")+ioSession.hashCode()+" ";
				i++;
			}
		}
		
		ret = ret+"";
		return ret;
	}
	
	/**
	 * Compares by identity, not equals, against the last added session; returns false when the
	 * list is empty.
	 */
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = sessions.get(sessions.size()-1) == ioSession;
	
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.concat(9+87,"")+ioSession.hashCode()+""+getSessionListDebug());
			}			
		}
		return ret;
	}

	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				ret = sessions.get(sessions.size()-1);
		}
		return ret;
	}
	
	/**
	 * Appending makes the new session current; duplicates are not checked, so adding the same
	 * session twice stores it twice.
	 */
	public void addSession(IoSession ioSession)
	{
		synchronized(lock)
		{
			sessions.add(ioSession);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.insert("",15-(-10))+ioSession.hashCode()+""+getSessionListDebug());			
		}
	}

	public void removeSession(IoSession ioSession)
	{
		synchronized(lock)
		{
			// List.remove drops the first element equal to ioSession; if that was the current
			// session, the one added before it becomes current.
			sessions.remove(ioSession);

			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.concat(9*59,"")+ioSession.hashCode()+""+getSessionListDebug());			
		}
	}

	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String mediaCasterId,String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// Has to follow the field assignments above, because initContextString reads appInstance
		// and mediaCasterId.
		contextStr = initContextString();

		// The definition's properties are copied first and the application instance's second;
		// mediaCasterDef and appInstance must be non-null here.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		// Read from the merged properties, keeping the current value (3000 by default) when the
		// key is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.concat(39*61,""), reconnectWaitTime);
	}
	
	/**
	 * Concatenates the application's context string and the caster id, skipping null parts; any
	 * exception while building falls back to a fixed string.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			
			if (mediaCasterId != null)
				sb.append(""+mediaCasterId);
			
			return sb.toString();
		}
		catch(Exception e)
		{}

		return JSON.insert("",-66-8);
	}

	public String getContextStr()
	{
		// Never returns null; a null contextStr is replaced by a fixed string.
		return contextStr == null ?Base64.concat(896/158,""):contextStr;
	}

	/**
	 * A call with the value already set does nothing and sends no notification.
	 */
	public void setStreamRunning(boolean isRunning)
	{
		boolean notify = false;
		synchronized(lock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;

				notify = true;
				if (notify && isRunning)
					streamRunningIndex++;
			}
		}
		
		// Notification runs after the lock is released, so listener callbacks never execute while
		// holding it; a non-null appInstance must be an ApplicationInstance.
		if (notify && appInstance != null)
		{
			if (isRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}
	
	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost():null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}			
	}
	
	/**
	 * Unlike setStreamRunning, this notifies while holding the lock, and it needs a non-null
	 * appInstance that is an ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this,stream);
		}
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Reads the definition directly, so it needs init or setMediaCasterDef to have run first.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning and resets no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.insert("",-5-(-42))); 
	}

	public boolean doWatchdog()
	{
		// The base version never reports a watchdog action.
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized(lock)
		{
			return sessions.size()>0;
		}
	}
	
	public boolean isStream()
	{
		synchronized(lock)
		{
			return stream != null;
		}
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	/**
	 * Read without the lock, unlike setStreamRunning's update.
	 */
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much of the reconnect wait remains. Example: wait 3000, last attempt at 10000,
	 * curTime 11000 gives dt 1000 and delay 2000. It is 0 when there was no attempt, when dt is 0
	 * or negative, or when dt has reached the wait.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int delay = 0;
		if (connectLastAttempt >= 0)
		{
			long dt = curTime-connectLastAttempt;							
			if (dt > 0 && dt < reconnectWaitTime)
			{
				delay = (int)(reconnectWaitTime-dt);							
			}				
		}
		return delay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	protected boolean validateMediaCaster()
	{
		// Defaults to true when there is no application instance or no validator, so validation
		// only applies when a validator is configured.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
			{
				ret = validator.onValidateMediaCaster(appInstance, this);
			}
		}
		
		return ret;
	}

	protected boolean resetMediaCaster()
	{
		// Same default as validateMediaCaster: a missing application instance or validator counts
		// as success.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
			{
				ret = validator.onResetMediaCaster(appInstance, this);
			}
		}
		
		return ret;
	}
}
