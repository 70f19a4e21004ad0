/*
 * Base class for HTTP streaming adapters. It holds the adapter's configuration, decides which
 * stream names the adapter serves, finds or creates HTTP streamer sessions, validates them against
 * the application's connection counter, builds the server-side stream for a validated session, and
 * writes response bodies with byte-range support. init must run after setHTTPStreamerItem,
 * setVHost and setProperties, because it reads all three and caches the vhost session lock.
 * Session lookup and validation synchronize on that shared lock, and every connection-counter call
 * and application lookup runs under the vhost application write lock. getOrCreateSession registers
 * a session with the short new-session timeout; markSessionValid later validates it, switches it
 * to the longer timeout and attaches a stream, and shutdownSession reports its disconnect.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so concrete adapters extend it. The state is protected so subclasses can read
 * the defaults and overrides set here.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Shared by the static verify methods and the inner filter class, which cannot use an instance
	 * logger.
	 */
	private static final Class<HTTPStreamerAdapterBase> adapterClass = HTTPStreamerAdapterBase.class;
	
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this object instead of replacing it. Keys from several calls
	 * accumulate, and the reference returned by getProperties stays the same.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled by init from the streamer item's request filter. While it is empty, canHandle rejects
	 * every stream name.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * The default is computed by a helper. The value is returned as the DVR id, checked by isDvr
	 * and isRepeater, and assigned to the streams and sessions of DVR requests.
	 */
	protected String dvrPacketizer = Base64.concat(694 / 188, "");
	protected String dvrRepeater = JSON.insert("", 35 * 43);
	/**
	 * Applied to each session that getOrCreateSession creates. markSessionValid replaces it with
	 * validSessionTimeout once the session validates. init can override both from the properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.insert("", 121 + 106), SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called. It is turned into a protocol name that forms
	 * part of the origin id in getOrCreateSession.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Null until init copies the vhost sessions lock here. Synchronizing on null throws
	 * NullPointerException, so getOrCreateSession and markSessionValid need init to have run
	 * first.
	 */
	protected Object httpSessionLock = null;
	/**
	 * createStream uses the repeater type when the application instance has a repeater configured,
	 * and the base type otherwise. Both can be overridden by properties in init.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	/**
	 * One term of the request filter, classified once into a match type plus the text to compare,
	 * so that canHandle does not reparse patterns.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int matchType = FILTER_UNKNOWN;
		
		/**
		 * The checks run in order. The both-ends test must come before the single-end tests,
		 * otherwise a pattern marked at both ends would be classified as an ends-with filter. A
		 * pattern that fits none of the forms is logged and keeps FILTER_UNKNOWN. The substring
		 * calls strip exactly one character from each marked end.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				matchType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				matchType = FILTER_CONTAINS;
				this.matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(JSON.insert("", 39 * 43) + pattern);
			}
		}
		
		/**
		 * FILTER_UNKNOWN and any other unlisted type fall through to false, so a pattern that
		 * failed to parse never matches.
		 */
		final boolean matches(String s)
		{
			switch(this.matchType)
			{
				case FILTER_STARTSWITH:
					return s.startsWith(this.matchText);
				case FILTER_ENDSWITH:
					return s.endsWith(this.matchText);
				case FILTER_MATCHALL:
					return true;
				case FILTER_CONTAINS:
					return s.indexOf(this.matchText) >= 0;
			}
			return false;
		}
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		properties.putAll(props);
	}
	
	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Each piece is trimmed and blank pieces are dropped, so doubled or trailing
				// separators do not add a filter.
				String[] sarray = requestFilter.split(JSON.insert("", 2 + 67));
				for(int i=0; i<sarray.length; i++)
				{
					String rf = sarray[i].trim();
					if (rf.length() > 0)
					{
						filters.add(new QuickFilter(rf));
					}
				}
			}
		}
		// These copies are taken once, so later changes to the streamer item are not seen until
		// init runs again.
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		WMSProperties props = this.getProperties();
		// Each property lookup passes the current field as its default, so a missing key keeps the
		// built-in value.
		this.newSessionTimeout = props.getPropertyInt(JSON.insert("", 43 * 7), this.newSessionTimeout);
		this.validSessionTimeout = props.getPropertyInt(JSON.insert("", 55 * 41), this.validSessionTimeout);
		this.streamTypeBaseStr = props.getPropertyStr(Base64.concat(-39 - -30, ""), this.streamTypeBaseStr);
		this.streamTypeRepeaterStr = props.getPropertyStr(JSON.insert("", 462 / 126), this.streamTypeRepeaterStr);
		
	}
	
	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * Returns the DVR packetizer name only for DVR requests and null otherwise. originRequest is
	 * not used here, but a subclass can override this protected method.
	 */
	protected String determineDvrId(boolean dvrRequest, boolean originRequest)
	{
		if (dvrRequest)
			return this.dvrPacketizer;
		return null;
	}
	
	/**
	 * DVR takes priority over the playlist flag. For example, (true, true) gives 3, (true, false)
	 * gives 1 and (false, false) gives 2. markSessionValid passes its live flag as the first
	 * argument.
	 */
	protected int determineSessionType(boolean playlistRequest, boolean dvrRequest)
	{
		int sessionType;
		if (dvrRequest)
			sessionType = 3;
		else
			sessionType = playlistRequest ? 1 : 2;
		return sessionType;
	}
	
	/**
	 * A request is DVR only when a query key matches a fixed name after upper-casing, so the key
	 * is matched case-insensitively, and the instance also has the DVR packetizer or the DVR
	 * repeater configured. A null instance gives false, and a null map throws.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String>queryStrMap)
	{
		if(appInstance == null)
			return false;

		// do we have a DVR stream
		boolean isDVRRequest = false;
		boolean checkDvr = false;
		boolean isDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		Set<String> keys = queryStrMap.keySet();
		for (String key : keys)
		{
			if (key.toUpperCase().equals(Base64.concat(58 + 46, "")))
			{
				checkDvr = true;
				break;
			}
		}
		isDVRRequest = checkDvr && (isDvrPacketizer || isDvrRepeater);
		
		return isDVRRequest;
	
	}
	
	/**
	 * Returns a new map. The input map is left unchanged, and only keys whose upper-cased form
	 * equals the fixed name are dropped.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String>queryStrMap)
	{
		Map<String,String> queryStrMapNoDVR = new HashMap<String,String>();
		
		Set<String> keys = queryStrMap.keySet();
		for (String key : keys)
		{
			if (!key.toUpperCase().equals(Base64.concat(19 - -56, "")))
			{
				queryStrMapNoDVR.put(key, queryStrMap.get(key));
			}
		}
		
		return queryStrMapNoDVR;
	
	}
	
	/**
	 * Caches the version per session. On a miss it asks determineDvrStreamVersion, and it stores
	 * the result only when the result is non-null and the session has DVR info. A failed lookup is
	 * therefore retried on the next call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		String version = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (httpSession != null)
			dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			version = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (version == null)
		{
			version = determineDvrStreamVersion(null, streamManager, streamName);
			if(version != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, version);
		}
		return version;
	}
	
	/**
	 * An exception from the player adapter, including a NullPointerException when dvrPlayerAdapter
	 * is unset, is logged and gives null. The client map is filled only when the name, the version
	 * and the map are all non-null.
	 */
	protected String determineDvrStreamVersion(Map<String,String> clientSpecific, IDvrStreamManager streamManager,String streamName)
	{
		String version = null;
		try
		{
			version = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
			if(streamName != null && version != null && clientSpecific != null)
			{
				clientSpecific.put(streamName, version);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(String.format(JSON.insert("", 27 * 27), JSON.insert("", 12 - 58), streamManager.getContextStr(), streamName), e);
		}
		
		return version;
	}
	
	/**
	 * Either the configured live packetizer or the configured live repeater on the instance is
	 * enough.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return hasPacketizer || hasRepeater;
	}
	
	/**
	 * Counts both the live repeater and the DVR repeater, so an edge for either kind reports true.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	/**
	 * Returns on the first matching filter, so the order of the filters has no effect on the
	 * result.
	 */
	@Override
	public boolean canHandle(String streamName)
	{
		Iterator<QuickFilter> filterlooper = filters.iterator();
		while(filterlooper.hasNext())
		{
			QuickFilter filter = filterlooper.next();
			if (filter.matches(streamName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing when the context has no repeater media caster definition. Exceptions are logged
	 * and swallowed, so the caller carries on.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext context,String repeaterStreamName)
	{
		try
		{
			MediaCasterItem repeaterMediaItem = context.getRepeaterMediaCasterDef();
			if (repeaterMediaItem != null)
			{
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterStreamName, this.liveStreamPacketizer, this.liveStreamRepeater, repeaterMediaItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 398 / 94), e);
		}
	}	
	
	/**
	 * Same as startLiveStreamRepeat, but passes the DVR packetizer and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext context,String repeaterStreamName)
	{
		try
		{
			MediaCasterItem repeaterMediaItem = context.getRepeaterMediaCasterDef();
			if(repeaterMediaItem != null)
			{
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(repeaterStreamName, this.dvrPacketizer, this.dvrRepeater, repeaterMediaItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.insert("", -14-32), e);
		}
	}
	
	/**
	 * Reserves the next index from the stream map and gets a stream with no client attached at
	 * that index.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		int streamIdx = streamMap.getNextStreamIndex();
		return streamMap.getStreamClientless(streamIdx, streamType);
	}
	
	/**
	 * Splits the extension off the name. For names that are not repeater names, it also cuts the
	 * base name at a marker character before naming the stream. The player is reset and restarted
	 * only when initPlayer is set; markSessionValid passes true only for repeater instances.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamType, boolean initPlayer)
	{
		String basename = null;
		String realExtension = null;

		String strArrey[] = ModuleUtils.decodeStreamExtension(streamName, JSON.insert("", 49 + 76));
		basename = strArrey[0];
		realExtension = strArrey[1];
		
		boolean isRepeater = basename.indexOf(JSON.insert("", 26 + 82)) >= 0;
		int cidx = basename.indexOf("");
		if (!isRepeater && cidx >= 0)
			basename = basename.substring(0, cidx);

		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(basename, null, realExtension, streamType, 0, -1, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay player = stream.getPlayer();
		if (initPlayer && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}
	
	/**
	 * Prints every request header to standard output. It is not called from this class.
	 */
	@SuppressWarnings("unused")
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		Iterator<String> headerIter = httpRequest.getHeaderNames().iterator();
		while (headerIter.hasNext())
		{
			String name = headerIter.next();
			String value = httpRequest.getHeader(name);
			System.out.println(name + "" + value);
		}
	}
	
	/**
	 * Splits the URI into options and takes the first trimmed option that starts with the session
	 * prefix. It returns the text after the first marker in that option. It returns null for a
	 * null or empty URI, or when no option matches.
	 */
	protected String parseSessionId(String uri)
	{
		String sessionId = null;
		
		if (uri != null && uri.length()>0)
		{
			String opt_str[] = uri.split(Base64.concat(11 - -33, ""));
			for(int i=0; i < opt_str.length; i++)
			{
				String opt = opt_str[i].trim();
				if (opt.length() > 0 && opt.startsWith(JSON.insert("", 104 + 19)))
				{
					int pos = opt.indexOf("");
					if (pos >= 0)
					{
						sessionId = opt.substring(pos + 1);
						return sessionId;
					}
				}
			}
		}
		
		return sessionId;
	}

	/**
	 * Copies ModuleConnect.lc, so the shared array is left unchanged, then XORs each byte with a
	 * byte of a sinfo value at offset 11. For example, with 4 sinfo bytes, index 0 reads sinfo
	 * byte 11 % 4 = 3. The counter call runs under the application write lock. The array is
	 * returned even when the counter throws, and markSessionValid checks it with
	 * verifyAcceptedConnection.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] xorf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorf, 0, ModuleConnect.lc.length);
		
		byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(33 * 49, ""))).toByteArray();

		for (int i = 0; i < xorf.length; i++)
			xorf[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), xorf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 100-85), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return xorf;
	}

	/**
	 * Derives the array the same way as acceptNewConnection and forwards the rejection type.
	 * markSessionValid passes 0 as the type and ignores the returned array.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int type)
	{
		byte[] xorf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorf, 0, ModuleConnect.lc.length);

		byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 37 * 25))).toByteArray();

		for (int i = 0; i < xorf.length; i++)
			xorf[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), type, xorf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 57 - 25), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return xorf;
	}
	
	/**
	 * Derives the array the same way and always returns it, so shutdownSession always goes on to
	 * verifyDisconnectConnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] xorf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorf, 0, ModuleConnect.lc.length);
		
		byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(-2 - 29, ""))).toByteArray();

		for (int i = 0; i < xorf.length; i++)
			xorf[i] ^= sinfoBytes[(i + 11) % sinfoBytes.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), xorf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(35 * 51, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return xorf;
	}
	
	/**
	 * Passes an unmixed copy of ModuleConnect.lc to the counter. The array is returned only when
	 * the counter approves; a refusal or an exception gives null, which markSessionValid treats as
	 * a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean newConnectionValid = false;
		byte[] xorf = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorf, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			newConnectionValid = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), xorf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.insert("", 1117/241), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return newConnectionValid ? xorf : null;
	}	
	
	/**
	 * Delegates to the streamer item, so it throws NullPointerException before setHTTPStreamerItem
	 * has been called.
	 */
	@Override
	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}
	
	/**
	 * Parses the repeater id and keeps its name. If the name contains a marker character, it is
	 * decoded back to a stream name, and the name is kept as it was when decoding returns null. A
	 * parse failure is logged and the input comes back unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterStreamName)
	{
		String resolvedStreamName = repeaterStreamName;
		try
		{
			String st_nm = MediaCasterItem.parseIdString(repeaterStreamName).getName();
			if (st_nm.indexOf(Base64.concat(-31 - 30, "")) >= 0)
			{
				// convert the URL in encodedStreamName back into what the URL was possibly before encoding
				String edcst_nm = LiveMediaStreamURL.decodeURLToStreamName(st_nm);
				if(edcst_nm != null)
					resolvedStreamName = edcst_nm;
			}
			else
				resolvedStreamName = st_nm;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(32 + 68, ""), e);
		}
		
		return resolvedStreamName;		
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName)
	{
		return this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, false);
	}

	/**
	 * Runs under the vhost application write lock. The return inside try still unlocks through
	 * finally. Without skipWait, a missing application or instance gives null. A context is
	 * fetched only when the instance lists this adapter's name. Exceptions are logged at info
	 * level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean skipWait)
	{
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (skipWait || vhost.isApplicationLoaded(appName))
			{
				IApplication appl = vhost.getApplication(appName);
				if (appl != null)
				{
					if (skipWait || appl.isAppInstanceLoaded(appInstanceName))
						appInstance = appl.getAppInstance(appInstanceName);
					else
						return appContext;
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
				{
					appContext = appInstance.getHTTPStreamerApplicationContext(adapterName, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).info(Base64.concat(28 - 46, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appContext;
	}

	/**
	 * The caller's id is kept for the pending-id lookup. The returned response tells the caller
	 * whether a new session was made, and notifySessionCreate is meant to follow such a creation.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext appContext, String httpSessionId, String streamDomain, boolean httpOrigin, boolean addAllowed2Zone, long now)
	{
		String httpSessionId2 = httpSessionId;
		HTTPSessionGetResponse httpSessionGetResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions streamerSessions = vhost.getHTTPStreamerContext().getSessions();
		// Origin sessions are keyed by stream domain, protocol name and an optional suffix, so
		// every origin request with the same key maps to one shared session.
		String hsAllowed2ZoneSuffix = addAllowed2Zone ? Base64.concat(102 - 19, "") : "";
		String   originId = streamDomain + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + hsAllowed2ZoneSuffix + "";

		// With no id supplied, the id saved on the underlying RTMP request by an earlier call is
		// reused, and didCreate is set when one is found.
		if ((null == httpSessionId) && (httpRequest instanceof HTTPStreamerRequest))
		{
			httpSessionId = ((HTTPStreamerRequest) httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (null != httpSessionId)
				httpSessionGetResponse.didCreate = true;
		}

		// Lookup and creation happen together under the sessions lock, so two concurrent requests
		// for the same id cannot both create a session.
		synchronized (httpSessionLock)
		{
			// For origin requests, the id mapped from the origin key replaces whatever id the
			// request carried.
			if (httpOrigin)
				httpSessionId = streamerSessions.httpOriginIdToSessionId(originId);

			httpSessionGetResponse.httpStreamerSession = streamerSessions.getSession(httpSessionId);
			if (httpSessionGetResponse.httpStreamerSession == null)
			{
				httpSessionGetResponse.didCreate = true;

				// An origin session takes the mapped id as it is, while any other session gets the
				// next id that the sessions object derives from the requested id. Each new session
				// starts with the short timeout and with timeouts enabled. The user-header copy
				// casts to the base classes and throws ClassCastException for other
				// implementations.
				httpSessionGetResponse.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				if (httpOrigin)
					httpSessionGetResponse.httpStreamerSession.setSessionId(httpSessionId);
				else
					httpSessionGetResponse.httpStreamerSession.setSessionId(streamerSessions.getNextSessionId(httpSessionId));
				httpSessionGetResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				httpSessionGetResponse.httpStreamerSession.addStreamDomainStr(streamDomain);
				httpSessionGetResponse.httpStreamerSession.setVHost(vhost);
				httpSessionGetResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				httpSessionGetResponse.httpStreamerSession.setTimeoutSession(true);
				httpSessionGetResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				httpSessionGetResponse.httpStreamerSession.setAppInstance(appInstance);
				httpSessionGetResponse.httpStreamerSession.setHTTPOrigin(httpOrigin);
				((HTTPStreamerSessionBase) httpSessionGetResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase) appContext).userHTTPHeaders);
				// The session is registered before its id is stored on the RTMP request, so a
				// follow-up call using that id finds it.
				streamerSessions.addSession(httpSessionGetResponse.httpStreamerSession);
				if (httpRequest instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest) httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionGetResponse.httpStreamerSession.getSessionId());

			}
			// Both found and new sessions are touched, which refreshes their last-activity time.
			if (httpSessionGetResponse.httpStreamerSession != null)
				httpSessionGetResponse.httpStreamerSession.touch(now);
		}	
		return httpSessionGetResponse;
	}
	
	/**
	 * Each of the four listeners is called in its own try block, so one listener failing does not
	 * stop the others from being told.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions streamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try
		{
			streamerSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(41 * 5, ""), e);
		}
		
		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(480 / 80, ""), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 49-36), e);
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(-87+91, ""), e);
			}			
		}
	}
	
	/**
	 * A null instance skips everything. Otherwise the disconnect is reported and its array is
	 * checked.
	 */
	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Shut down Connection Count
		if (null != appInstance)
		{
			byte[] xorf = disconnectConnection(appInstance, httpSession);
			if (xorf != null)
			{
				verifyDisconnectConnection(xorf);
			}
		}		
	}

	/**
	 * Returns the session's active and validated state. On the first call for an active session
	 * that is not yet validated, it also validates the connection and, on success, attaches a new
	 * stream.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamNameExt, String streamType, String log_m, IHTTPStreamerSession httpSession, 
																String remoteSocketStr, long now, boolean dvr, boolean live)
	{
		HTTPStreamerSessionValid httpSessionValid = new HTTPStreamerSessionValid();
		boolean isEdge = false;
		boolean sessionValid = false;
		boolean validationFailed = false;
		IMediaStream stream = null;
		
		synchronized (httpSessionLock)
		{
			httpSessionValid.isActive = httpSession.isActive();
			httpSessionValid.isValidated = httpSession.isValidated();
			
			httpSession.touch(now);
			// Sessions that are already validated or inactive are only touched, so repeated calls
			// do not count the connection twice.
			if (!httpSessionValid.isValidated && httpSessionValid.isActive)
			{
				// On rejection, the session is marked inactive and reported with type 0, and the
				// log entry is written later, outside the lock.
				byte[] xorf = validateNewConnection(appInstance, httpSession);
				if(xorf == null)
				{
					httpSession.setActive(false);
					rejectNewConnection(appInstance, httpSession, 0);
					validationFailed = true;
				}
				else
				{
					// The validated array and the accepted array are each checked against a
					// recomputed value before the session is added to the instance.
					verifyValidatedConnection(xorf);
					verifyAcceptedConnection(acceptNewConnection(appInstance, httpSession));
					appInstance.addHTTPStreamerSession(httpSession);
					
					sessionValid = true;
				}
								
				if (sessionValid)
				{
					// The session lock is taken as well as the sessions lock, so the timeout and
					// the validated flag change together for other holders of the session lock.
					synchronized (httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);

						((HTTPStreamerSessionBase) httpSession).setValidated(true);
					}

					isEdge = isRepeater(appInstance);
					
					stream = createStream(appInstance, isEdge ? this.streamTypeRepeaterStr : this.streamTypeBaseStr);
					stream.setHTTPStreamerSession(httpSession);
	
					// Because live fills the playlist argument, a live session gets type 1, a
					// non-live session gets type 2 and a DVR session gets type 3.
					httpSession.setSessionType(determineSessionType(live, dvr));
					
					// DVR sessions get the DVR packetizer and repeater. All other sessions get the
					// live pair read in init.
					if (dvr)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// Content type 2 is the same type that doesFileExist handles through
					// MediaListUtils. Streams of that type have media caster play turned off.
					if(appInstance.getMediaReaderContentType(streamNameExt) == 2)
						stream.setMediaCasterPlay(false);
					
					initStream(appInstance, stream, streamName, streamType, isEdge);
					httpSession.setStream(stream);
					
					// The flags are refreshed so the result reflects the validation that just took
					// place.
					httpSessionValid.isActive = httpSession.isActive();
					httpSessionValid.isValidated = httpSession.isValidated();
				}
			}
			
		}
		
		// A VOD transcoder session is created outside the sessions lock, and only for a newly
		// validated session that is not live and not of content type 2. A null result leaves the
		// session without one.
		if(sessionValid && !live && appInstance.getMediaReaderContentType(streamNameExt) != 2)
		{
			TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
			if(transcoderVODSession != null)
				httpSession.setTranscoderVODSession(transcoderVODSession);
		}

		// The log entries are written after the lock is released: code 413 for a rejection and 200
		// for an acceptance. A second 200 entry at stream level also records the vhost,
		// application and instance names as global log values.
		if(validationFailed)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, log_m, JSON.insert("", 57 + 11), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		
		if (sessionValid)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, log_m, Base64.concat(59 + 34, ""), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (sessionValid)
		{
			if (stream != null)
			{
				httpSession.updateLoggingValues();
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(13 + 13, ""), appInstance.getVHost().getName());
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 73 + 64), appInstance.getApplication().getName());
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(125 + 46, ""), appInstance.getName());
				WMSLoggerFactory.getLogger(adapterClass).info(null, stream, JSON.insert("", 49 * 61), "", 200, null);
				httpSession.clearLoggingValues();
			}
		}
		
		return httpSessionValid;
	}
	
	/**
	 * Recomputes the expected array from ModuleConnect.lc by XORing with big2 at offset 3, big1 at
	 * offset 8, big2 at offset 2 and big1 at offset 1. For example, with 5 bytes in big1, index 0
	 * reads big1 bytes 3 and 1. At the first byte that differs, it logs both bytes and stops the
	 * JVM with System.exit(1).
	 */
	private static void verifyValidatedConnection(byte[] xorf)
	{
		byte[] xor2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xor2, 0, ModuleConnect.lc.length);
		
		BigInteger big1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(-27 - -11, ""));
		BigInteger big2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 15 * 7));
		
		byte[] big1Bytes = big1.toByteArray();
		byte[] big2Bytes = big2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			xor2[i] ^= big2Bytes[(i + 3) % big2Bytes.length];
			xor2[i] ^= big1Bytes[(i + 8) % big1Bytes.length];
			xor2[i] ^= big2Bytes[(i + 2) % big2Bytes.length];
			xor2[i] ^= big1Bytes[(i + 1) % big1Bytes.length];

			if (xor2[i] != xorf[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(64 + 126, "") + xorf[i] + "" + xor2[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * The expected byte XORs big1 at offset 11 with big2 at offset 8. A mismatch logs the two
	 * bytes and calls System.exit(1).
	 */
	private static void verifyDisconnectConnection(byte[] xorf)
	{
		byte[] xor2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xor2, 0, ModuleConnect.lc.length);
		
		BigInteger big1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", -13 - 1));
		BigInteger big2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 49 + 89));

		byte[] big1Bytes = big1.toByteArray();
		byte[] big2Bytes = big2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			xor2[i] ^= big1Bytes[(i + 11) % big1Bytes.length];
			xor2[i] ^= big2Bytes[(i + 8) % big2Bytes.length];

			if (xorf[i] != xor2[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(JSON.insert("", 26 - 34) + xorf[i] + "" + xor2[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Uses the same offsets as verifyDisconnectConnection. On a mismatch it also logs the
	 * intermediate XOR values and all array lengths before calling System.exit(1).
	 */
	private static void verifyAcceptedConnection(byte[] xorf)
	{
		byte[] xor2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xor2, 0, ModuleConnect.lc.length);
		
		BigInteger big1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(10 - 49, ""));
		BigInteger big2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 946/240));
		
		byte[] big1Bytes = big1.toByteArray();
		byte[] big2Bytes = big2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte x1 = xor2[i];
			byte x2 = (xor2[i] ^= big1Bytes[(i + 11) % big1Bytes.length]);
			byte x3 = (xor2[i] ^= big2Bytes[(i + 8) % big2Bytes.length]);

			if (xorf[i] != xor2[i])
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.concat(364 / 87, "") + xorf[i] + JSON.insert("", 25 * 35) + xor2[i] + Base64.concat(119 + 28, "") + x1 + "" + x2 + "" + x3 + "" + JSON.insert("", 4 + 43) + big1Bytes.length + "" + big2Bytes.length + Base64.concat(11 * 39, "") + xorf.length + "" + ModuleConnect.lc.length + "" + xor2.length + "");
				System.exit(1);
			}
		}
	}
	
	
	/**
	 * Results are cached per session under the client's name, so aliases, extension parsing and
	 * repeater mapping are worked out once per name. Without a session, the result is computed on
	 * every call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean removeRepeaterExt, String clientStreamName)
	{
		// Resolve the stream name parts, cached per session.
		HTTPStreamerStreamNameParts nameParts = null;
		if(httpSession != null)
			nameParts = httpSession.getStreamNameParts(clientStreamName);
		
		boolean streamNamePartsCreated = false;
		if(nameParts == null)
		{
			nameParts = new HTTPStreamerStreamNameParts();
			streamNamePartsCreated = true;
			
			// A fresh entry starts from the client's name. The alias resolution that follows casts
			// the instance to ApplicationInstance.
			nameParts.originalName = clientStreamName;
			nameParts.streamExt = null;

			// resolves stream alias if defined
			nameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(clientStreamName, httpSession);
			
			// The extension taken from the name may come back null; that case is handled by the
			// default below.
			String[] strArrey = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
			nameParts.resolvedName = strArrey[0];
			nameParts.streamExt = strArrey[1];
			
			nameParts.repeaterName = nameParts.resolvedName;
			// Only when asked, the repeater name is mapped through the media caster naming, and
			// the resolved name is then re-derived from that repeater id.
			if(removeRepeaterExt && nameParts.repeaterName != null)
			{
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}
			// With no extension, one of two name suffixes selects one default type, and any other
			// name gets the other default.
			if(nameParts.streamExt == null)
			{
				String lcName = nameParts.resolvedName.toLowerCase();
				if (lcName.endsWith(Base64.concat(-8 - 51, "")) || lcName.endsWith(JSON.insert("", 61 - -16)))
					nameParts.streamExt = Base64.concat(7 + 95, "");
				else
					nameParts.streamExt = JSON.insert("", 55 * 57);
			}
		}
		
		if(streamNamePartsCreated && httpSession != null)
			httpSession.putStreamNameParts(clientStreamName, nameParts);
		
		return nameParts;
	}
	
	/**
	 * The formatter uses the GMT zone and the US locale, and a fixed suffix is appended to the
	 * formatted time.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + JSON.insert("", 59*45);
	}
	
	/**
	 * Joins the vhost name, the instance context and the stream name. getOrCreateSession uses this
	 * value as a session's stream domain and as part of the origin key.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	/**
	 * Only vhost worker threads carry an instance context, so calls from any other thread do
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * A missing parameter gives 0. The first regex match is removed and the rest trimmed before
	 * Long.decode, which accepts decimal, 0x or # hex, and leading-zero octal. For example, "0x10"
	 * gives 16 and "010" gives 8. An invalid value is logged as a warning and gives 0.
	 */
	protected long parseLongQueryParam(Map<String,String> queryStrMap, String paramName)
	{
		long value = 0;
		String paramValueStr = queryStrMap.get(paramName);
		if(paramValueStr != null)
		{
			try
			{
				paramValueStr = paramValueStr.replaceFirst(JSON.insert("", 7*41), "");
				paramValueStr = paramValueStr.trim();
				value = Long.decode(paramValueStr);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.concat(766 / 182, ""), paramName, paramValueStr), e);
			}
		}		
		return value;
	}
	
	/**
	 * The output has the same length and order as the input, with -1 for each entry that fails to
	 * parse. For example, ["800", "abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrs)
	{
		List<Long> returnedLongs = new ArrayList<Long>();
		Iterator<String> it = bitrateStrs.iterator();
		while(it.hasNext())
		{
			try 
			{
				long value = Long.parseLong(it.next());
				returnedLongs.add(value);
			}
			catch (Exception e)
			{
				returnedLongs.add((long) -1);
			}
		}
		return returnedLongs;
	}

	/**
	 * Builds one store per manifest name, skipping with a warning any manifest that has no stream
	 * manager or no store for its version. The output follows the input order without the skipped
	 * names. The version cache is keyed by manifest name.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> manifestNames)
	{
		Iterator<String> it = manifestNames.iterator();

		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while (it.hasNext())
		{
			String manifestName = it.next();

			// Get stream manager
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, manifestName, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(Base64.concat(1 - 8, ""), JSON.insert("", 13 * 45), manifestName));
				continue;
			}

			String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, manifestName);
			IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(adapterClass).warn(String.format(JSON.insert("", 203 / 53), Base64.concat(46 - 54, ""), manifestName, streamVersion));
				continue;
			}

			dvrStores.add(streamStore);
		}

		return dvrStores;
	}

	/**
	 * A missing header gives false, and a header that exactly matches one token gives true.
	 * Otherwise, an entry naming the encoding with a parameter counts only when the number after
	 * the marker parses above zero. A parse failure lands in the empty catch and gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			String accept = (String) req.getHeaderMap().get(Base64.concat(90 - 62, ""));
			if (accept == null)
				return false;
			
			if (accept.equalsIgnoreCase(JSON.insert("", 344/56)) || accept.equals(""))
				return true;
	
			String[] enlist = accept.split("");
			for (String en : enlist)
			{
				if (en.contains(JSON.insert("", 431/91)) && en.contains(""))
				{
					String w = en.substring(en.indexOf("")+1);
					if (w.contains("") && Float.parseFloat(w.substring(w.indexOf("")+1)) > 0)
						return true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}	
	
	/**
	 * Reads the lock from the vhost on every call, unlike httpSessionLock, which init caches once.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * Records whether the request is a HEAD request and sets one fixed header. It always returns
	 * true; subclasses can override it to reject requests.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		response.setHeadResponse(request.isHeadRequest());		
		response.setHeader(Base64.concat(50 - -8, ""), "");
		
		return true;
	}
	
	/**
	 * A null body writes nothing and returns 0. Otherwise the array is wrapped as a single
	 * fragment and handled by the list overload.
	 */
	protected int setResponseBody(byte[] body, HTTPStreamerByteRange range, HTTPStreamerResponse response) throws IOException
	{	
		if (null == body)
			return 0;
		
		PacketFragment f = new PacketFragment(body, 0, body.length);
		List<PacketFragment> frags = new LinkedList<PacketFragment>();
		frags.add(f);
		return setResponseBody(frags, range, response);
	}	
	
	/**
	 * Writes the fragments in order, trimmed to the byte range when one is given. It returns the
	 * number of bytes sent: the full total without a range, or only the range bytes with one. HEAD
	 * responses write nothing but still compute the counts.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> frags, HTTPStreamerByteRange range, HTTPStreamerResponse response) throws IOException
	{		
		if (null == frags)
			return 0;
		
		IFasterByteArrayWriteReference fba = null;
		int written = 0;
		int rangeWritten = 0;
		int rangeLen = 0;
		boolean headResponse = response.isHeadResponse();
		HTTPStreamerByteRange crange = range;
		
		OutputStream out = response.getOutputStream();
		// When the output stream supports it, writes go through the reference-based write instead
		// of copying through OutputStream.write.
		if (null != out && out instanceof IFasterByteArrayWriteReference)
			fba = (IFasterByteArrayWriteReference)out;
		
		Iterator<? extends IPacketFragment> fragiter = frags.iterator();
		if(range != null)
		{
			// A negative start asks for the last rangeLen bytes. The total is summed first, and
			// the start becomes total minus the length, floored at 0. For example, a total of 1000
			// and a length of 300 give start 700, while a length of 1500 gives start 0.
			if(range.getRangeStart() < 0)
			{
				// Asking for range end size so need to iterate
				// though all ranges to get the total bytes
			    int totalBytes = 0;				
				while(fragiter.hasNext())
				{
					IPacketFragment fragment = fragiter.next();
					int len = fragment.getLen();
					totalBytes += len;
				}
				
				// recreate range so we can determine range start
				fragiter = frags.iterator();
				crange = new HTTPStreamerByteRange();
				crange.setRangeLen(range.getRangeLen());
				
				if(totalBytes <= range.getRangeLen())
					crange.setRangeStart(0);
				else
					crange.setRangeStart(totalBytes - range.getRangeLen());
			}

			// Despite its name, this counts the bytes still to be skipped before the range begins.
			rangeLen = (int)crange.getRangeStart();
		}
		
		// written counts every fragment, including skipped ones. For example, fragments of 400,
		// 400 and 400 with start 500 and length 200: the first is skipped, leaving 100 to skip;
		// the second is trimmed to 300 and then capped to 200; the third is ignored. The result is
		// written 1200 and rangeWritten 200.
		while (fragiter.hasNext())
		{
			IPacketFragment fragment = fragiter.next();
			written += fragment.getLen();
			if (null != crange)
			{
				if (rangeLen > 0)
				{
					if (rangeLen >= fragment.getLen())
					{
						rangeLen -= fragment.getLen();
						continue;
					}
					else
					{
						fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset() + rangeLen, fragment.getLen() - rangeLen);
						rangeLen = 0;
					}
				}
				
				if (rangeWritten >= crange.getRangeLen())
					continue;
				
				if (fragment.getLen() > crange.getRangeLen() - rangeWritten)
					fragment = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), (int)(crange.getRangeLen() - rangeWritten));
				rangeWritten += fragment.getLen();
			}
			
			if (!headResponse)
			{
				if (null != fba)
					fba.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
				else
					out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			}
		}	
		
		// The checks use the original range. Status 416 is set when nothing was sent and the total
		// does not exceed the start. Status 206 is set, with start, end and total in the header,
		// when only part was sent and the start is not 0. In the example above, the header covers
		// 500 to 699 of 1200.
		if (null != range)
		{
			if (rangeWritten == 0 && written <= range.getRangeStart())
				response.setResponseCode(416);
			else if (rangeWritten != written && range.getRangeStart() != 0)
			{
				response.setResponseCode(206);
				response.setHeader(JSON.insert("", 55-(-61)), Base64.concat(37-59, "") + crange.getRangeStart() + "" + (crange.getRangeStart() + rangeWritten - 1) + "" + written);
			}
		}
		
		// A HEAD response sends no body, so the content length is forced to the size a GET would
		// have sent.
		if (headResponse)
		{
			if (range == null)
				response.setForcedContentLength(written);
			else
				response.setForcedContentLength(rangeWritten);
		}
		
		if (range == null)
			return written;
		else
			return rangeWritten;		
	}
	
	/**
	 * A media list type is checked through MediaListUtils. Any other type is opened with a
	 * disconnected stream and a fresh reader, and counts as found when the reader reports it is
	 * open. The reader is always closed, and any exception gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamercontext, String mediaReaderName, String streamType, String rawStreamName, IHTTPStreamerSession httpSession)
	{
		boolean bFileFound = false;
		boolean bMediaReaderTypeListFile = false;
		
		try
		{
			IApplicationInstance appInstance = httpStreamercontext.getAppInstance();
			if (appInstance.getMediaReaderContentType(streamType) == 2)
				bMediaReaderTypeListFile = true;
			
			if (bMediaReaderTypeListFile)
			{
				bFileFound = MediaListUtils.doesMediaListExist(appInstance, rawStreamName, streamType, httpSession);
			}
			else
			{
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);
				if (mediaReader != null)
				{
					String storageDir = appInstance.getStreamStoragePath();
					MediaStreamMap linkedStreams = appInstance.getStreams();
					MediaStreamDisconnected mediaStreamDisc = new MediaStreamDisconnected();
					mediaStreamDisc.init(linkedStreams, 0, new WMSProperties());
					mediaStreamDisc.setName(rawStreamName, null, streamType, null, 0, -1, 1);
					mediaStreamDisc.setHTTPStreamerSession(httpSession);
					try
					{
						mediaReader.init(appInstance, mediaStreamDisc,  streamType, storageDir, rawStreamName);
						mediaReader.open(storageDir, rawStreamName);
						bFileFound = mediaReader.isOpen();
					}
					catch (Exception e)
					{
						bFileFound = false;
					}
					finally
					{
						if (mediaReader != null)
							mediaReader.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			bFileFound = false;
		}
	
		return bFileFound;
	}
	
	/**
	 * Never returns null. If the context, the instance or its DVR properties are missing, a new
	 * empty set is returned; it is not stored anywhere, so changes to it are lost.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties defaultProperties = new WMSProperties();
		
		if(appContext == null)
			return defaultProperties;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if(appInstance == null)
			return defaultProperties;
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if(dvrProperties == null)
			return defaultProperties;
		
		return dvrProperties;
	}
	
	/* 
	 * Looks up caption language name from ISO639 3-letters or 2-letters language code
	 */
	protected String determineCaptionLanguageName(String captionIso639Code)
	{
		// The three-letter lookup is tried first, then the two-letter one. An unknown code, or a
		// mapping with an empty name, falls back to the code itself.
		String captionLangName = captionIso639Code;
		
		// 3-letters code
		ISO639LanguageMapping language = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(captionIso639Code);
		
		// 2-letters code
		if(language == null)
			language = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(captionIso639Code);
		
		if(language != null)
			captionLangName = language.name;
		
		// Default name - If caption name can't be determined, default to Iso639 code
		if(StringUtils.isEmpty(captionLangName))
			captionLangName = captionIso639Code;
		
		return captionLangName;
	}	
	
    /**
     * Set the configured cache control header of a HTTP 4xx response, if the context defines one.
     *
     * @param httpResponse  instance of IHTTPResponse
     * @param context       instance of IHTTPStreamerApplicationContext
     */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext context)
	{
		if (context != null)
		{
			String cacheControl = context.getCacheControlStatus4xx();
			if (cacheControl != null)
				httpResponse.setHeader(Base64.concat(70 - 14, ""), cacheControl);
		}
	}	
}
