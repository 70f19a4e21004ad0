/*
 * Pushes one source stream over RTP, either to a single host and port or to separate audio and
 * video destinations. init resolves the SDP output directory, and load moves destination settings
 * from the parameter map into fields. connect builds an RTPDestination from those fields and
 * starts a PushPublishRTPRunner thread. That thread later hands the started session to
 * setRTPPushPublishSession, which writes the session's SDP text to a file named from the source
 * and destination stream names. disconnect stops the session and deletes that file, and the
 * resetConnection overloads run disconnect then connect.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;
	public static final String CLASSNAME = "";
	public static final String SDPFILEEXTENSION = "";
	
	public PushPublishRTP()
	{
		this.pushPublishType = 2;
	}
	
	/**
	 * Default SDP directory. init replaces it with an application property, then a push-publish
	 * property (each falling back to the current value), then expands variables.
	 */
	private String sdpDirectory = Base64.concat(46 - 7,"");
	
	protected RTPPushPublishSession rtpPushPublishSession = null;

	/**
	 * True means one host and port carry both audio and video. The String port setters and
	 * mismatched host setters clear it, and no setter here sets it back except setSingleStreamAV
	 * itself.
	 */
	protected boolean singleStreamAV = true;
	/**
	 * A value of -1 means unset; connect and getContextStr treat any port of zero or less as
	 * unusable.
	 */
	protected int audioPort = -1;
	protected int videoPort = -1;
	protected String audioHost;
	protected String videoHost;
	protected boolean isRTPWrapped = false;
	protected boolean writeSDPFiles = true;
	// When true, the SDP file written for the stream is deleted on disconnect.
	protected boolean removeSDPFiles = true;
	protected RTPDestination mRtpDestination;
	String hostType;
	/**
	 * Stays 0 until setTimeToLive parses a value; an unparsable string sets 63.
	 */
	private int timeToLive;
	/**
	 * Milliseconds, compared with elapsed wall-clock time in the runner. The runner copies it at
	 * construction, so changing it after connect does not affect a wait already running.
	 */
	private long rtpStreamWaitTimeout = 5000L;
	
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> pushPublishConfig, HashMap<String, String> pushPublishConfigIn, boolean advancedConfig)
	{
		super.init(appInstance, srcStreamName, stream, pushPublishConfig, pushPublishConfigIn, advancedConfig);
		
		// Variables available for expansion in the directory string.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(JSON.insert("",5 * 13), appInstance.getVHost().getName());
		vars.put(JSON.insert("",37 - 61), appInstance.getVHost().getHomePath());
		vars.put(JSON.insert("",3 * 33), appInstance.getApplication().getName());
		vars.put(JSON.insert("",33 - 2), appInstance.getName());
		
		// The push-publish property is read second, so it wins over the application property.
		// Expansion runs after both, so either may contain variables.
		sdpDirectory = appInstance.getProperties().getPropertyStr(Base64.concat(15 * 33,""), sdpDirectory);
		sdpDirectory = properties.getPropertyStr(Base64.concat(57 * 39,""), sdpDirectory);
		sdpDirectory=SystemUtils.expandEnvironmentVariables(sdpDirectory, vars);
	}
	
	
	public void connect()
	{
		try 
		{	
			// A new destination is built on each connect; disconnect later reads its name to
			// locate the SDP file.
			mRtpDestination = new RTPDestination();
			mRtpDestination.setHostType(hostType);
			mRtpDestination.setTTL(timeToLive);
			mRtpDestination.setName(dstStreamName);
			// Separate audio and video destinations are used only when single-stream mode is off
			// and the ports or hosts differ. Otherwise one host and port are picked: hostname/port
			// first, then the audio pair, then the video pair.
			if(!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
			{
				mRtpDestination.setAudioHost(audioHost);
				mRtpDestination.setAudioPort(audioPort);
				mRtpDestination.setVideoHost(videoHost);
				mRtpDestination.setVideoPort(videoPort);
			}
			else
			{
				if(hostname.length() > 0 && port > 0)
				{
					mRtpDestination.setHost(hostname);
					mRtpDestination.setStreamPort(port);
				}
				else if(audioHost.length() > 0 && audioPort > 0)
				{
					mRtpDestination.setHost(audioHost);
					mRtpDestination.setStreamPort(audioPort);
				}
				else if(videoHost.length() > 0 && videoPort > 0)
				{
					mRtpDestination.setHost(videoHost);
					mRtpDestination.setStreamPort(videoPort);
				}
				else
				{
					// With no usable pair the error is logged, but the runner is still started
					// with a destination that has no host set.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(157,""));
				}
			}
			
			mRtpDestination.setRTPWrapped(isRTPWrapped);
			
			// The runner waits for the source in its own thread, so connect returns at once. The
			// session arrives later through setRTPPushPublishSession.
			PushPublishRTPRunner ppr=new PushPublishRTPRunner(this,mRtpDestination);
			ppr.start();
		}
		catch (Exception e)
		{
			// Failures are logged at info level and not rethrown.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("",39 * 19),e);
		}
	}

	private final void writeStringToFile(File file, String data)
	{
		RandomAccessFile raFile = null;
		
		try
		{
			if(file.exists())
			{
				try
				{				
					// Deleting first means the data goes into a new file instead of over older
					// bytes.
					file.delete();
				}
				catch (Exception e)
				{
					if(pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			
			// Missing parent directories are created. A failure here only prints in debug mode and
			// surfaces when the file is opened.
			File parentFile = file.getParentFile();
			if(parentFile!=null && !parentFile.exists())
			{
				try
				{				
					parentFile.mkdirs();
				}
				catch (Exception e)
				{
					if(pushPublishStreamDebug)
						e.printStackTrace();
				}
			}
			
			
			raFile = new WowzaRandomAccessFile(file,JSON.insert("",49 * 3));
			raFile.write(data.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(200 -204,""),e);
		}
		
		// Close runs outside the write block, so it also runs after a write failure; raFile stays
		// null if opening failed.
		try
		{
			if (raFile != null)
				raFile.close();
			raFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(2634 / 598,""),e);
		}			
	}
	
	public void disconnect()
	{		
		try
		{
			if(rtpPushPublishSession != null)
			{
				RTPUtils.stopRTPPull(rtpPushPublishSession);
				// Clearing the reference keeps a second disconnect from stopping the same session
				// again.
				rtpPushPublishSession = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("",7 * 51),e);
		}
		
		// The file path is the directory, the file-safe source name and the destination name
		// joined in that order, plus a suffix. With directory "/sdp/", source "cam1" and
		// destination "out", it starts "/sdp/cam1out".
		if(writeSDPFiles && removeSDPFiles)
		{
			String destStreamName=""+mRtpDestination.getName();
			File sdpFile = new File(sdpDirectory + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) +destStreamName+ Base64.concat(63 * 21,""));
			try
			{
				// Deletion is best-effort; errors are swallowed.
				if(sdpFile.exists())
				{
					sdpFile.delete();
				}
			}
			catch (Exception e)
			{
	
			}
		}
	}
	

	public void resetConnection()
	{
		disconnect();
		connect();
	}
	public void resetConnection(int reconnectDelay)
	{
		disconnect();
		// The delay is passed with TimeUnit.MICROSECONDS, so 5000 waits 5 ms. Zero or less
		// connects at once on the caller's thread.
		if (reconnectDelay > 0)
		{
			Executors.newSingleThreadScheduledExecutor().schedule(new Runnable()
			{
				public void run()
				{
					connect();
				}
			}, reconnectDelay, TimeUnit.MICROSECONDS);
		}
		else
		{
			connect();
		}
	}

	public RTPPushPublishSession getRTPPushPublishSession()
	{
		return rtpPushPublishSession;
	}

	/**
	 * Called by the runner once the RTP session has started. The SDP file is written only when
	 * writeSDPFiles is set.
	 */
	public void setRTPPushPublishSession(RTPPushPublishSession rtpPushPublishSession)
	{
		this.rtpPushPublishSession = rtpPushPublishSession;
		if(writeSDPFiles)
		{
			String sdpData = rtpPushPublishSession.getSDPData();
			// Non-null SDP text is rewritten with the destination's addresses before writing; null
			// is passed on unchanged.
			if(sdpData != null)
				sdpData = RTPUtils.updateSDPDestination(mRtpDestination,sdpData);
			String destStreamName="";
			destStreamName=""+mRtpDestination.getName();
			File sdpFile = new File(sdpDirectory + "" + FileUtils.streamNameToValidFilename(getSrcStreamName()) +destStreamName+ Base64.concat(5 * 17,""));
			writeStringToFile(sdpFile,sdpData);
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

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		if (srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}

	public boolean isSingleStreamAV()
	{
		return singleStreamAV;
	}

	public void setSingleStreamAV(boolean singleStreamAV)
	{
		this.singleStreamAV = singleStreamAV;
	}

	public void setSingleStreamAV(String singleStreamAV)
	{
		this.singleStreamAV = Boolean.parseBoolean(singleStreamAV);
	}

	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Sets all three hosts, so later audio or video host setters compare against this same value.
	 * Null is ignored.
	 */
	public void setHost(String hostname)
	{
		if (hostname == null)
			return;
		this.hostname = hostname;
		this.videoHost = hostname;
		this.audioHost = hostname;
	}

	public void setPort(int port)
	{
		this.port = port;
		this.videoPort = port;
		this.audioPort = port;
	}

	/**
	 * Both media ports follow the single port, keeping the single-stream case consistent.
	 */
	public void setPort(String port)
	{
		if (port == null)
			return;
		this.port = getNumberFromString(port);
		this.audioPort = this.port;
		this.videoPort = this.port;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	/**
	 * Non-positive ports are ignored. Unlike the String overload, this one leaves single-stream
	 * mode unchanged.
	 */
	public void setAudioPort(int port)
	{
		if (port > 0)
		{
			this.audioPort = port;
		}
	}

	public String getAudioHost()
	{
		return audioHost;
	}

	/**
	 * The comparison ignores case. A null video host also counts as different, which turns off
	 * single-stream mode.
	 */
	public void setAudioHost(String audioHost)
	{
		if (audioHost == null)
			return;
		this.audioHost = audioHost;

		if (!this.audioHost.equalsIgnoreCase(this.videoHost))
			setSingleStreamAV(false);
	}

	public String getVideoHost()
	{
		return videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		if (videoHost == null)
			return;
		this.videoHost = videoHost;

		if (!this.videoHost.equalsIgnoreCase(this.audioHost))
			setSingleStreamAV(false);
	}

	/**
	 * Only a positive parsed port is stored, and it also turns off single-stream mode.
	 */
	public void setAudioPort(String port)
	{
		if (port == null)
			return;
		int i = getNumberFromString(port);
		if (i > 0)
		{
			setSingleStreamAV(false);
			audioPort = i;
		}
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String port)
	{
		if (port == null)
			return;
		int i = getNumberFromString(port);
		if (i > 0)
		{
			setSingleStreamAV(false);
			videoPort = i;
		}
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(String isRTPWrapped)
	{
		if (isRTPWrapped == null)
			return;
		this.isRTPWrapped = Boolean.parseBoolean(isRTPWrapped);
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		if(hostType != null)
			this.hostType = hostType;
	}


	/**
	 * Null keeps the current value.
	 */
	public void setTimeToLive(String timeToLiveStr)
	{
		if (timeToLiveStr == null)
			return;
		try
		{
			timeToLive = Integer.parseInt(timeToLiveStr);
		}
		catch (NumberFormatException e)
		{
			timeToLive = 63;
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
	}


	/**
	 * Each key is removed from the map as it is consumed. Keys that are absent yield null and are
	 * ignored by the setters.
	 */
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		setHostType(PushPublishUtils.removeMapString(params,Base64.concat(17 * 23,"")));
		// Several keys feed the same setter; a later key that is present overrides an earlier one.
		setRTPWrapped(params.remove(Base64.concat(37 + 41,"")));
		setRTPWrapped(params.remove(Base64.concat(29 * 11,"")));
		setRTPWrapped(params.remove(JSON.insert("",45 * 41)));
		setRTPWrapped(params.remove(Base64.concat(33 * 55,"")));
		setRTPWrapped(PushPublishUtils.removeMapString(params,JSON.insert("",31 - -26)));
		setSingleStreamAV(PushPublishUtils.removeMapString(params, JSON.insert("",353 / 77)));
		setSrcStreamName(PushPublishUtils.removeMapString(params,Base64.concat(43 + 105,"")));
		setTimeToLive(PushPublishUtils.removeMapString(params,Base64.concat(23 * 13,"")));
		// The video host is set before the audio host, so setAudioHost compares against the value
		// just loaded.
		setVideoHost(PushPublishUtils.removeMapString(params,JSON.insert("",700 / 171)));
		setAudioHost(PushPublishUtils.removeMapString(params,Base64.concat(44 + 99,"")));
		setVideoPort(PushPublishUtils.removeMapString(params,Base64.concat(76 - 55,"")));
		setAudioPort(PushPublishUtils.removeMapString(params,Base64.concat(124 - 3,"")));
		setRtpStreamWaitTimeout(PushPublishUtils.removeMapString(params,Base64.concat(160 / 42,"")));
	}


	public long getRtpStreamWaitTimeout()
	{
		return rtpStreamWaitTimeout;
	}


	/**
	 * Null keeps the 5000 ms default or any earlier value.
	 */
	public void setRtpStreamWaitTimeout(String rtpStreamWaitTimeout)
	{
		if (rtpStreamWaitTimeout == null)
		{
			return;
		}
		this.rtpStreamWaitTimeout = getNumberFromString(rtpStreamWaitTimeout);
	}


	public void setRtpStreamWaitTimeout(long rtpStreamWaitTimeout)
	{
		this.rtpStreamWaitTimeout = rtpStreamWaitTimeout;
	}
	
	public IPushPublishSession createPushPublishSession()
	{
		// The session is linked back to this publisher.
		IPushPublishSession session = new PushPublishSessionRTP();
		session.setPushPublishImpl(this);
		return session;
	}
	
	/**
	 * Uses the same branch order as connect to describe the destination. It returns an empty
	 * string, after logging, when no host and port pair is usable.
	 */
	public String getContextStr()
	{
		String contextStr = "";

		if (!singleStreamAV && (audioPort != videoPort || audioHost != videoHost))
		{
			contextStr = JSON.insert("",1335 / 230) + audioHost + "" + audioPort + JSON.insert("",61 * 7) + JSON.insert("",19 * 25) + videoHost + "" + videoPort;
		}
		else
		{
			if (hostname.length() > 0 && port > 0)
			{
				contextStr = JSON.insert("",-38 - 29) + hostname + "" + port;
			}
			else if (audioHost.length() > 0 && audioPort > 0)
			{
				contextStr = Base64.concat(43 + 83,"") + audioHost + "" + audioPort;
			}
			else if (videoHost.length() > 0 && videoPort > 0)
			{
				contextStr = Base64.concat(913 / 166,"") + videoHost + "" + videoPort;
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(595 / 163,""));
			}
		}

		return contextStr;
	}


	public RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}
}
