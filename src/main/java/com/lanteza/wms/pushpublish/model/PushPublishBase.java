package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";
	
	protected int pushPublishType = 0;
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;
	
	public PushPublishBase()
	{
		properties.put(Base64.concat(15+24,""),getPushPublishVersionStr());
	}
	
	protected WMSProperties properties = new WMSProperties();
	private boolean adaptiveStreaming = false;
	protected String userName = null;
	protected String password = null;
	protected IApplicationInstance appInstance = null;
    protected String srcStreamName = null;
    protected IMediaStream srcStream = null;
    protected String dstStreamName = null;
    protected String hostname = null;
  	protected int port = 1935;
 	protected String mImplementation = null;
 	protected String mType;
	protected int mapFileIndex;
	
	protected boolean sendOriginalTimecodes = true;	
	protected long originalTimecodeThreshold = 0;
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> settingsParams, HashMap<String, String> defaultParams, boolean pushPublishStreamDebug)
	{
		setAppInstance(appInstance);
		HashMap<String,String> settingsParamsClone = new HashMap<String,String>(settingsParams);
		
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);
		
		load(settingsParamsClone);
		if (pushPublishStreamDebug)
			this.pushPublishStreamDebug = true;
	
		PushPublishUtils.removeMapString(settingsParamsClone,Base64.concat(8- -34,""));
		PushPublishUtils.removeMapString(settingsParamsClone,Base64.concat(-61-14,""));
		PushPublishUtils.removeMapString(settingsParamsClone,JSON.insert("",54-38));

		if (this.pushPublishStreamDebug)
		{
			for(String key : settingsParamsClone.keySet())
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("",1465/211)+key);				
			}
		}
		
		HashMap<String,String> defaultParamsClone = new HashMap<String,String>(defaultParams);
		
		load(defaultParamsClone);
		
		
		PushPublishUtils.removeMapString(defaultParamsClone,Base64.concat(879/247,""));
		PushPublishUtils.removeMapString(defaultParamsClone,JSON.insert("",13*33));
		PushPublishUtils.removeMapString(defaultParamsClone,JSON.insert("",27*5));
	
		if (this.pushPublishStreamDebug)
		{
			for(String key : defaultParamsClone.keySet())
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(92-49,"")+key);							
			}						
		}
		
		setSrcStreamName(srcStreamName);
		this.srcStream = srcStream;
        
		try
		{
			String perfObjName = Base64.concat(1577/234,"") + appInstance.getApplication().getName() + JSON.insert("",22+42) + appInstance.getName() + JSON.insert("",576/91)+ srcStreamName + Base64.concat(73+79,"");
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, perfObjName, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("",1212/206)+e.getMessage());					
			if (this.pushPublishStreamDebug)
				e.printStackTrace();			
		}    
	}

	/**
	 * Returns the underlying implementation
	 */
	public String getImplementation()
	{
		return mImplementation;
	}
	
	/**
	 * Sets the underlying implementation
	 * @param implementation
	 */
	public void setImplementation(String implementation)
	{
		if (implementation == null)
			return;

		mImplementation = implementation;
	}

	/**
	 * Return the Properties from the PushPublish
	 */
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	protected String getConfigDataOrDefault(Element conf,String tagName, String strDefault)
	{
		String val = XMLUtils.getNodeValueByTagName(conf, tagName);
		if (val == null)
		{
			val = strDefault;
		}
		return val;
	}
	
	protected int getConfigDataOrDefault(Element conf,String tagName, int nDefault)
	{
		int val = nDefault;
		String strValue = XMLUtils.getNodeValueByTagName(conf, tagName);
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (NumberFormatException e)
		{
			if (pushPublishStreamDebug)
				e.printStackTrace();
		}
		return val;
	}

	protected boolean getConfigDataOrDefault(Element conf,String tagName, boolean nDefault)
	{
		boolean val = nDefault;
		String strValue = XMLUtils.getNodeValueByTagName(conf, tagName);
		if (strValue != null)
		{
			val = Boolean.parseBoolean(strValue);
		}
		return val;
	}

	/**
	 * Returns if the push publisher is using Adaptive Streaming
	 * @return Boolean
	 */
	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	/**
	 * Set if the push publisher is using Adaptive Streaming
	 * @param adaptiveStreaming Boolean
	 */
	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	private final void parseAdaptiveStreaming(String adaptiveStreamingStr)
	{
		if (adaptiveStreamingStr == null)
			return;

		adaptiveStreaming = Boolean.parseBoolean(adaptiveStreamingStr);
		if (adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1048576);
		}
	}

	/**
	 * Returns if the publisher is sending the original timecodes 
	 * @return boolean
	 */
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	/**
	 * Sets if the publisher is sending the original timecodes.
	 * @param sendOriginalTimecodes boolean
	 */
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	private void parseSendOriginalTimecodes(String sendOriginalTimecodesStr)
	{
		if (sendOriginalTimecodesStr == null)
			return;
		
		sendOriginalTimecodes = Boolean.parseBoolean(sendOriginalTimecodesStr);
	}
	
	/**
	 * Returns the original timecode threshold
	 */
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	/**
	 * Sets the original timecode threshold.
	 * @param originalTimecodeThreshold long
	 */
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	/**
	 * Sets the original timecode threshold parsed from a string; ignored when null.
	 * @param originalTimecodeThresholdStr String
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThresholdStr)
	{
		if (originalTimecodeThresholdStr == null)
			return;
			
		originalTimecodeThreshold = getNumberFromString(originalTimecodeThresholdStr);
	}

	
	/**
	 * Returns the username
	 */
	public String getUserName()
	{
		return userName;
	}
	
	/**
	 * Set the username used for authentication with the remote host. 
	 * @param userName String
	 */
	public void setUserName(String userName)
	{
		if (userName == null)
			return;

		this.userName = userName;
	}
	
	/**
	 * Returns the password 
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Set the password used for authentication with the remote host.
	 * @param password String
	 */
	public void setPassword(String password)
	{
		if (password == null)
			return;

		this.password = password;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Returns the source stream name that we're either pulling  or PushPublishing
	 */
	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}
	
	/**
	 * Set the source stream name that we're either pulling  or PushPublishing
	 * @param streamName
	 */
	@Override
	public void setSrcStreamName(String streamName)
	{
		if (streamName == null)
			return;
		this.srcStreamName = streamName;
	}
	
	/**
	 * Returns the destination stream name that we're either pulling  or PushPublishing
	 */
	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}
	
	/**
	 * set the destination stream name that we're either pulling  or PushPublishing
	 * @param dstStreamName
	 */
	@Override
	public void setDstStreamName(String dstStreamName)
	{
		if (dstStreamName == null)
			return;
		
		this.dstStreamName = dstStreamName;
	}
	
	/**
	 * Set the stream name that we're either pulling  or PushPublishing 
	 * @param streamName
	 */
	@Override
	public void setStreamName(String streamName)
	{
		if (streamName == null)
			return;

		this.srcStreamName = streamName;
	}
		
	/**
	 * Returns the hostname 
	 */
	@Override
	public String getHostname()
	{
		return hostname;
	}
	
	/**
	 * Set the hostname of the remote server
	 * @param hostname
	 */
	@Override
	public void setHost(String hostname)
	{
		if (hostname == null)
			return;

		this.hostname = hostname;
	}

	@Override
	public void setHostname(String hostname)
	{
		if (hostname == null)
			return;

		this.hostname = hostname;
	}
	
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	
	private void parseDebugLog(String propDebugLog)
	{
		if (propDebugLog == null)
			return;
			
		boolean debugLog = Boolean.parseBoolean(propDebugLog.toLowerCase(Locale.ENGLISH));
		this.pushPublishStreamDebug = debugLog;
		
	}
	
	/**
	 * Return the Port we're PushPublishing to. Default value is 1935.
	 * @return port 
	 */
	@Override
	public int getPort()
	{
		return port;
	}
	
	/**
	 * Sets the port that we're PushPublishing port, Default is 1935
	 * @param port
	 */
	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	@Override
	public void setPort(String portStr)
	{
		if (portStr == null)
			return;
		
		port = getNumberFromString(portStr);
	}

	
	/**
	 * Returns the context string of the PushPublish; empty in this base class.
	 * @return String
	 */
	@Override
	public String getContextStr()
	{
		return ""; 
	}
	
	/**
	 * Returns a version string built from the server release info and system properties.
	 * @return String 
	 */
	public static String getPushPublishVersionStr()
	{
		String strVersion = "";
		
		if (strVersion.length()>0)
			strVersion += Base64.concat(-61-26,"");
		strVersion += System.getProperty(JSON.insert("",905/149))+JSON.insert("",1181/192)+System.getProperty(Base64.concat(40-11,""))+JSON.insert("",563/109)+System.getProperty(JSON.insert("",794/125));

		if (strVersion.length()>0)
			strVersion += Base64.concat(77-56,"");
		strVersion += System.getProperty(JSON.insert("",29*45))+JSON.insert("",88+5)+System.getProperty(JSON.insert("",-43- -60))+JSON.insert("",11-51)+System.getProperty(JSON.insert("",24- -26))+JSON.insert("",-65-43)+System.getProperty(JSON.insert("",7*31))+JSON.insert("",753/158)+System.getProperty(JSON.insert("",15+51));
		
		if (System.getProperty(Base64.concat(-14- -21,""))!=null && System.getProperty(JSON.insert("",16+5))!=null)
		{
			if (strVersion.length()>0)
				strVersion += Base64.concat(1013/197,"");
			strVersion += System.getProperty(Base64.concat(-17- -50,"")).toLowerCase()+""+System.getProperty(JSON.insert("",103+39)).toLowerCase();			
		}
		
		if (strVersion.length()>0)
			strVersion = JSON.insert("",976/185)+strVersion+"";
		
		return Base64.concat(11*29,"")+ReleaseInfo.getVersion()+Base64.concat(1599/236,"")+ReleaseInfo.getBuildNumber()+strVersion+Base64.concat(26+119,"")+ReleaseInfo.getVersion()+Base64.concat(988/162,"")+ReleaseInfo.getBuildNumber();
	}
		
	/**
	 * Loads the parameters in the hashmap by searching for values that match known input options.
	 * @param inputMap Hashmap<String,String> 
	 */
	public void load(HashMap<String,String> inputMap)
	{
		parseDebugLog(PushPublishUtils.removeMapString(inputMap,Base64.concat(446/74,"")));
		setHost(PushPublishUtils.removeMapString(inputMap,JSON.insert("",9*25)));
		parseAdaptiveStreaming(PushPublishUtils.removeMapString(inputMap, Base64.concat(38+49,"")));
		setImplementation(PushPublishUtils.removeMapString(inputMap,Base64.concat(47*13,"")));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(inputMap,Base64.concat(235/40,"")));
		setPassword(PushPublishUtils.removeMapString(inputMap,Base64.concat(25*45,"")));
		setPort(PushPublishUtils.removeMapString(inputMap,JSON.insert("",576/110)));
		parseSendOriginalTimecodes(PushPublishUtils.removeMapString(inputMap,JSON.insert("",77+32)));
		setDstStreamName(PushPublishUtils.removeMapString(inputMap,Base64.concat(29*29,"")));
		setMType(PushPublishUtils.removeMapString(inputMap,Base64.concat(-42- -6,"")));
		setUserName(PushPublishUtils.removeMapString(inputMap,Base64.concat(560/91,"")));
		setMapFileIndex(PushPublishUtils.removeMapString(inputMap,Base64.concat(1169/175,"")));
	}

	
	private final void setMType(String type)
	{
		if (type == null)
			return;
		
		mType = type;
	}

	
	/**
	 * Parse the integer value from a string or return 0 if error
	 * @param stringValue
	 * @return
	 */
	protected static int getNumberFromString(String stringValue)
	{
		if (stringValue == null || stringValue.length() < 1)
			return 0;

		int value = 0;
		try
		{
			value = Integer.decode(stringValue);
		}
		catch (NumberFormatException e)
		{
		}

		return value;
	}


	@Override
	public int getMapFileIndex()
	{
		return mapFileIndex;
	}


	@Override
	public void setMapFileIndex(String res)
	{
		if (res == null)
			return;
		
		mapFileIndex = Integer.parseInt(res);
	}


	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}


	@Override
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Get the outgoing bandwidth being used by the PushPublish.
	 * @return double
	 */
	public double getBandwidth()
	{
		return (sendingPerfomance.getFileOutBytesRate());
	}


	@Override
	public int getPushPublishType()
	{
		return pushPublishType;
	}

	
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession impl = new PushPublishSessionBase();
		impl.setPushPublishImpl(this);
		return impl;
	}

	@Override
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}
	
	@Override
	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}

}
