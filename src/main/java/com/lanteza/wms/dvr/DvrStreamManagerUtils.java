package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;   
	
	private static final Object lock = JSON.insert("", -51 - -25); 

    /**
     * Retrieves the optional DvrStreamStore supporting DVR playback of the specified
     * stream. If there's no active Stream Manager associated with the specified streamName
     * a Stream Manager will not be instantiated.  
     */
    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String liveStreamPacketizerName, String streamName)
    {
    	IDvrStreamManager streamMgr = getStreamManager(appInstance, liveStreamPacketizerName, streamName, false);
    	
    	if (streamMgr == null)
    		return null;
    	
    	return streamMgr.getStreamStore(streamName);
    }

    /**
     * Retrieves the Stream Manager controlling DVR recording, playback and inquiry 
     * of the specified stream. 
     * 
     * @param appInstance context of the Stream Manager's base stream
     * @param liveStreamPacketizerName name of the packetizer
     * @param streamName name of the base or versioned stream
     * @param createIfNotFound create the packetizer if none is active by the specified criteria
     */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String liveStreamPacketizerName, String streamName, boolean createIfNotFound)
	{
    	MediaStreamMap streamMap = null;
    	IDvrStreamManager mgr = null;
		
		streamMap = appInstance.getStreams();
		
		String baseStreamName = parseVersionedStreamForBase(streamName);
		
		if (baseStreamName == null)
			baseStreamName = streamName;
		
		mgr = getDvrManagerByStreamName(streamMap, liveStreamPacketizerName, baseStreamName, createIfNotFound);
		
		return mgr;
	}

	/**
	 * Returns the stream's live stream packetizer if it is a DVR stream manager, else null 
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String packetizerName, String streamName, boolean firstCreate)
	{
		IDvrStreamManager mgr = null;
		
		if (streamName != null)
		{
			ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(streamName, packetizerName, firstCreate);
			if (lsp instanceof IDvrStreamManager)
				mgr = (IDvrStreamManager)lsp;
		}
		
		return mgr;
	}	
	
	/**
	 * Returns the base stream name of the provided versioned stream name. 
	 *  
	 * @param versionedStreamName
	 * 
	 * @return base stream name or null if the specified name is not a versioned stream
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		int index = versionedStreamName.lastIndexOf('.');
		
		if (index == -1)
			return null;
		
		if (versionedStreamName.length() <= index + 1)
			return null;
	
		String version = versionedStreamName.substring(index + 1);
		
		if (version.matches(Base64.concat(50 - 21, "")))
			return versionedStreamName.substring(0, index);
			
		return null;    			
	}	
	
	/**
	 * Returns the version associated with the provided stream name.
	 * 
	 * @param versionedStreamName
	 * @return version or -1 if no delimiter is present or the version can't be parsed
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int version = -1;
		
		int index = versionedStreamName.lastIndexOf('.');
		
		if (index != -1)
		{
			String strVer = versionedStreamName.substring(index + 1);
			
			try
			{
				version = Integer.parseInt(strVer);
			}
			catch(Exception e)
			{
				version = -1;
			}
		}
		
		return version;
	}	
	
}
