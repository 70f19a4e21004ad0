/*
 * Holds DVR player settings with built-in defaults, which a property set can override when the
 * object is built. The fields are public and read directly; for example, DvrCupertinoTSPacketizer
 * reads onChunkStartResetCounter when it builds a mode 1 TS header.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;
	
	/**
	 * A null or empty property set keeps every default. Otherwise each getter receives the current
	 * field as its fallback, so only keys that are present change a value.
	 */
	public DvrPlayerAdapterContextCupertino(WMSProperties propsIn,IHTTPStreamerApplicationContext appContext)
	{
		if(propsIn!=null && !propsIn.isEmpty())
		{
			forceLivePlaylist = 	propsIn.getPropertyBoolean(JSON.insert("",2907), forceLivePlaylist);
			forceNonLivePlaylist = 	propsIn.getPropertyBoolean(Base64.concat(83,""), forceNonLivePlaylist);
			useGzip = 		propsIn.getPropertyBoolean(Base64.concat(1517,""), useGzip);
			gzipThreshold = 		propsIn.getPropertyInt(JSON.insert("",183), gzipThreshold);
			allowCaching =	propsIn.getPropertyBoolean(JSON.insert("",6), allowCaching);
			onChunkStartResetCounter = 		propsIn.getPropertyBoolean(JSON.insert("",-62), onChunkStartResetCounter);
			putEndTagBeforeChunks = 	propsIn.getPropertyBoolean(Base64.concat(139,""), putEndTagBeforeChunks);
		}
	}
}
