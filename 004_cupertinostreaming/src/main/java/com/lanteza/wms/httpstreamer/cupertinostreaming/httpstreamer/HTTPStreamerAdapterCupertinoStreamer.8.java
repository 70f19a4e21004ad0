package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugDvr = false;

	protected String audioOnlyQueryParameter = Base64.concat(34+93, "");
	protected String videoOnlyQueryParameter = Base64.concat(1309/223, "");
	protected String keyFrameOnlyQueryParameter = JSON.insert("",633/148);
	protected String playStartQueryParameter = JSON.insert("",735/110);
	protected String dvrPlaylistStartQueryParameter = Base64.concat(2+95, "");
	protected String playDurationQueryParameter = Base64.concat(105-38, "");
	protected String playSeekQueryParameter = JSON.insert("",914/197);
	protected String dvrPlaylistDurationQueryParameter = JSON.insert("",-64- -17);

	protected String ngrpQueryParameter = Base64.concat(491/116, "");

	protected String captionLanguageQueryParameter = JSON.insert("",61*21);
	protected String captionFilenameQueryParameter = JSON.insert("",-53- -39);

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore requestedStore, String filename, IDvrMbrPlaylistAlignment mbrAlignment)
	{
 		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
 		
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
	    boolean isAudioOnly=streamMode == 3 || streamMode == 2 || streamMode == 4;
	    boolean isVideoOnly=false;
	    boolean isAudioMP3=false;
	    CupertinoStreamingRendition renditionConfig = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isAudioMP3);
	    
	    IDvrStreamStore actualStore = requestedStore;
	    int actualStoreIndex = chunkIndex;
	    long startDelta = 0;

	    DvrMbrAlignedEntry alignedEntry=null;
	    if(mbrAlignment != null)
	    	alignedEntry = mbrAlignment.getAlignedEntryByIndex(requestedStore,chunkIndex);
	    
	    if(debugDvr)
	    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(722/171, ""), JSON.insert("",57*13),filename));
	    
	    if(alignedEntry!=null)
	    {
	    	actualStore = alignedEntry.actualStore;
	    	actualStoreIndex=(int)alignedEntry.actualStoreIndex;
	    	startDelta = alignedEntry.delta;
	    }

	    DvrManifestEntry videoManifestEntry=null;
	    DvrChunk videoDvrChunk=null;

	    DvrManifestEntry audioManifestEntry=null;
	    DvrChunk audioDvrChunk=null;

	    DvrManifestEntry subtitleManifestEntry=null;
	    DvrChunk subtitleDvrChunk=null;

	    if (actualStore != null)
	    {
	        if (!renditionConfig.isAudioOnly() && actualStore.hasVideo())
	        {
	        	videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
	        	videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
	        }
	        
	        if (actualStore.hasAudio())
	        {
	        	audioManifestEntry = actualStore.getRecordedEntryByIndex(8,actualStoreIndex);
	        	audioDvrChunk = actualStore.getDvrChunkByIndex(8,actualStoreIndex);
	        }

	        if(debugDvr)
	        {
		        WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",47*7)+videoDvrChunk);
		        WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",77+28)+audioDvrChunk);
		        if (subtitleDvrChunk != null)
		            WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(45*3, "")+subtitleDvrChunk);
	        }
	        
	        if ((videoDvrChunk == null) && (audioDvrChunk == null))
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("",48-5), Base64.concat(125-104, ""), actualStore.getContextStr(), actualStoreIndex, audioManifestEntry, videoManifestEntry));
	            return null;
	        }
	        
		    LiveStreamPacketizerCupertinoChunk result = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(httpAppContext,actualStore,streamMode,
		    				videoManifestEntry,videoDvrChunk,
		    				audioManifestEntry,audioDvrChunk,
		    				subtitleManifestEntry,subtitleDvrChunk,
		    				startDelta);
		    return result;
	    }
	    
	    return null;
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		return httpSession;
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;

		// build language
		String captionLanguageQueryValue = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(captionLanguageQueryValue))
		{
			captionLanguageQueryValue = captionLanguageQueryValue.toLowerCase();
			try
			{
				List timedTextLangaugeIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionLanguageQueryValue);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(captionLanguageQueryValue);
				timedTextRequest.setLanguageIDs(timedTextLangaugeIDs);
			}
			catch(Exception e)
			{
			}
		}

		// Build filename request
		String captionFilenameQueryValue = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(captionFilenameQueryValue))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(captionFilenameQueryValue);
		}

		return timedTextRequest;
	}
	
	private final boolean checkDvrPlaylistRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo request)
	{
		if(appInstance == null)
			return false;
		
		boolean isDvrPacketizerEnabled = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean isDvrRepeaterEnabled = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean isDvrPlaylistRequest=false;
		for (String queryParamName: queryParams.keySet())
		{
			if(queryParamName.toUpperCase().equals(JSON.insert("",-35-47)))
			{
				isDvrPlaylistRequest=true;
				break;
			}
		}
		if(request.dvr)
			isDvrPlaylistRequest = true;
		
		boolean isPlayRequest = isDvrPlaylistRequest && (isDvrPacketizerEnabled || isDvrRepeaterEnabled);
		if(isPlayRequest)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			
			dvrPlaylistStartQueryParameter=dvrProperties.getPropertyStr(JSON.insert("",116-13),"");
			dvrPlaylistDurationQueryParameter=dvrProperties.getPropertyStr(JSON.insert("",37*23),"");
		}
		
		return isPlayRequest;
	}

	private final Map<String, String> removeKnownQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> queryParamsFinal = new LinkedHashMap<String, String>();
		for (String queryParamName: queryParams.keySet())
		{
			if (queryParamName.toUpperCase().equals(JSON.insert("",100+32)) || 
					queryParamName.toLowerCase().equals(playStartQueryParameter) || 
					queryParamName.toLowerCase().equals(playSeekQueryParameter) || 
					queryParamName.toLowerCase().equals(dvrPlaylistStartQueryParameter) || 
					queryParamName.toLowerCase().equals(playDurationQueryParameter) || 
					queryParamName.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || 
					queryParamName.toLowerCase().equals(JSON.insert("",57*7)) || 
					queryParamName.toLowerCase().equals(audioOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(videoOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(keyFrameOnlyQueryParameter) || 
					queryParamName.toLowerCase().equals(ngrpQueryParameter))
				continue;
			
			queryParamsFinal.put(queryParamName,queryParams.get(queryParamName));
		}

		return queryParamsFinal;
	}
}
