/*
 * Serves Smooth Streaming HTTP traffic that arrives as the server's RTMP request messages. It
 * handles manifests, audio and video fragments, data fragments, a client access policy file, and
 * publish uploads. service is the entry point: it either retries a parked request or checks the
 * connection for idle time, and otherwise hands the message to serviceMsg, which picks a handler
 * by the end of the path. Each handler finds the application context from a URL carried in a
 * header, gets or creates an HTTP streamer session, and validates it. It then reads from a VOD
 * index, a live packetizer or a DVR store. A handler that cannot answer yet parks its request on
 * the connection's RtmpSessionInfo so that a later service call runs it again; one that fails
 * answers 404 or 403.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory for Smooth Streaming. The base class provides session lookup,
 * validation, stream-name resolution and response helpers. This class adds the routing, the
 * connection timeouts, the policy file cache and the manifest and fragment logic.
 * createHTTPSessionInstance makes every session a HTTPStreamerSessionSmoothStreamer, and the
 * handlers' casts to that type depend on it.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class passed to WMSLoggerFactory for every log call made by this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static switch for console tracing in the manifest, fragment and publish handlers. It is
	 * separate from debugLog, which writes through the logger instead.
	 */
	public static boolean doDebug = false;
	/**
	 * Set in init from the adapter and vhost properties, or forced on when the logger is at debug
	 * level. It controls logging of canHandle decisions, request paths and fragment byte counts.
	 */
	protected boolean debugLog = false;

	/**
	 * Path of the policy file, which may contain variables. getClientAccessPolicyFile replaces
	 * this field with the expanded path and sets clientAccessPolicyResolved, so the expansion runs
	 * at most once.
	 */
	protected String clientAccessPolicyPath = Base64.concat(31 * 19, "");
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Minimum gap in milliseconds between re-reads of the policy file. With 5000, a request 5001
	 * ms after the last read reloads the file, while one exactly 5000 ms after still uses the
	 * cached text.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * -1 means the file has never been read. onClientAccessPolicy compares each request's creation
	 * time against this value.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached text of the policy file. It stays null until a read succeeds, and it keeps its last
	 * contents if the file later disappears, because a missing file never clears it.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may keep being retried in service before it is dropped with a
	 * 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection that is marked close-on-idle and
	 * has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes a keep-alive connection. It is also how long a
	 * write backlog may stay the same size before the connection is closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug record for one fragment request, holding its fragment type and its start timecode as
	 * text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Debug record for one client session, holding the session id and its outstanding fragment
	 * requests keyed by start timecode.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Thread that prints the outstanding debug requests once a second. Its loop never ends; an
	 * exception is printed and the loop goes on.
	 */
	class DebugThread extends Thread {
		HTTPStreamerAdapterSmoothStreamer adapter;

		@Override
		public void run()
		{
			System.out.println(Base64.concat(727 / 160, ""));
			while (true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(JSON.insert("", 198 / 66) + e.toString());
				}
			}
		}
	}
	
	/**
	 * The fragment handlers record requests here only while this map exists, and they remove each
	 * record once its fragment is sent. What dumpDebugRequests prints is therefore the set of
	 * requests not yet answered.
	 */
	private Map<String, DebugSession> debugSessions = null;	// set to a new HashMap to activate debugging
	/**
	 * The constructor starts this thread whenever debugSessions is non-null, so the two fields
	 * must be set together.
	 */
	private DebugThread debugThread = null; // set to new DebugThread(); to activate debugging

	/**
	 * Query parameter names for subclip start, duration, seek and NGRP. init can override each
	 * one. The manifest templating writes these names into the manifest text, and the handlers
	 * read the same names from the query string.
	 */
	protected String playStartQueryParameter = Base64.concat(55 * 57, "");
	protected String playDurationQueryParameter = Base64.concat(826 / 141, "");
	protected String playSeekQueryParameter = Base64.concat(-15 - 1, "");
	protected String ngrpQueryParameter = JSON.insert("", 13 * 59);

	/**
	 * With both debug fields null by default, nothing is started here.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		if (debugSessions != null)
			debugThread.start();

	}

	/**
	 * Runs the base init first, then sets the session protocol and installs the Smooth Streaming
	 * DVR player adapter. It then reads property overrides, each using the current value as its
	 * default when the property is absent.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(0);
		// The manifest and fragment handlers cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so this assignment must stay in place.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.insert("", 22 + 98), clientAccessPolicyPath);
		// requestTimeout, tcpTimeToLive and tcpKeepAliveTimeout are read as integers in
		// milliseconds and are used only by service.
		requestTimeout = getProperties().getPropertyInt(Base64.concat(11 * 35, ""), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(Base64.concat(-21 - 17, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.insert("", 26 - 50), tcpKeepAliveTimeout);

		playStartQueryParameter =  getProperties().getPropertyStr(Base64.concat(53 * 39, ""), playStartQueryParameter);
		playDurationQueryParameter =  getProperties().getPropertyStr(JSON.insert("", 817 / 203), playDurationQueryParameter);		
		playSeekQueryParameter =  getProperties().getPropertyStr(JSON.insert("", 13 * 15), playSeekQueryParameter);		
		ngrpQueryParameter =  getProperties().getPropertyStr(Base64.concat(49 * 13, ""), ngrpQueryParameter);		
		
		// Three property sources are read in turn, each taking the previous result as its default,
		// so the last one that is set decides. A logger at debug level then turns logging on
		// regardless of the properties.
		debugLog = getProperties().getPropertyBoolean(Base64.concat(7 * 63, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(1516 / 236, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.concat(23 - -38, ""), debugLog);
		if(WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String path)
	{
		int sp = path.indexOf("");
		if (sp >= 0)
			path = path.substring(0, sp);

		// Matching is left entirely to the base class; this override only adds optional logging of
		// the decision.
		boolean canHandle = super.canHandle(path);
		if(debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 39 * 51) + path + JSON.insert("", 676 / 130) + canHandle);
		return canHandle;
	}

	/**
	 * Builds one report of every debug session's pending requests and prints it. It locks
	 * debugSessions, so it may only be called while that map exists.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(63 * 51, ""));
		// The fragment handlers add and remove entries under the same lock, so the report sees a
		// consistent state.
		synchronized(debugSessions)
		{
			for (String key : debugSessions.keySet()) 
			{
				 DebugSession session = debugSessions.get(key);
				 if (session == null)
					 continue;
				 for (String key1 : session.requests.keySet()) 
				 {
					 DebugRequest req = session.requests.get(key1);
					 sb.append(JSON.insert("", 53 * 43) + key + "" + key1 + "" + req.fragmentType + "\n");
				 }
			}	
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}	
	
	/**
	 * Entry point for every message. Messages of type 3 carry no client request: they either retry
	 * a parked request or check the connection for idle time or a stalled write. Every other type
	 * goes straight to serviceMsg. The time is read once and is also used as the creation time
	 * when the parked request is run again.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		long currentTimeMillis = System.currentTimeMillis();

		if (req.getType() == 3)
		{
			// The connection's RtmpSessionInfo is shared by all requests on it. It holds the
			// parked request, the close-on-idle flag, the write backlog tracker and the attached
			// HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 103 - 99));
			// Taking the pending request clears it first. If the handler still cannot answer, it
			// parks the request again, and that is what isPendingRequest checks below.
			RtmpRequestMessage pendingReq = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingReq != null)
			{
				// it was a pending request - just call serviceMsg again
				serviceMsg(currentTimeMillis, session, pendingReq, resp);
				
				// A request older than requestTimeout is given up. With the default 12000, a
				// request created at t=1000 that is still parked at t=13001 is cleared, so it is
				// not retried again, and is answered with 404.
				if (rtmpSessionInfo.isPendingRequest() && (currentTimeMillis - pendingReq.getCreateTime()) > requestTimeout)
				{ 
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 546 / 148) + requestTimeout);
					
					rtmpSessionInfo.getAndClearPendingRequest();
					resp.setResponseCode(404);
				}			
			}
			else
			{
				// no pending request - check the connection for idle timeouts
				long idleMillis = currentTimeMillis - session.getLastIoTime();
				// Bytes queued for the socket but not yet written. Zero or less means the writer
				// has nothing outstanding.
				long writeBytes = session.getScheduledWriteBytes();
					
				boolean isClosed = false;
				
				// With nothing to write, the stall tracker is reset and the idle rule applies.
				// Close-on-idle connections get the short tcpTimeToLive (500 ms by default);
				// others get tcpKeepAliveTimeout (5000 ms by default).
				if (writeBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleMillis >= tcpTimeToLive)
						{
							session.close();
						}
						
					}
					else if (idleMillis >= tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true; 
					}
				}
				else
				{
					// last bytes sent is empty or doesn't match, reset timeouts
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// If the backlog size has changed since the last check, data is moving, so the
					// new size and time are recorded. Only a backlog that keeps the same size for
					// longer than tcpKeepAliveTimeout closes the connection. For example, 4096
					// bytes seen at t=0 and still 4096 at t=5001 close it.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != writeBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
					else if (currentTimeMillis - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						isClosed = true;
						session.close();
					}
				}
				// no pending request, so nothing to reply to
				if (!isClosed)
				{				
					// An open connection keeps every HTTP session attached to it alive by touching
					// each one with the current time.
					for(IHTTPStreamerSession httpStreamerSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
					{
						// update time of all attached sessions
						httpStreamerSession.touch(currentTimeMillis);
					}		
				}
			}
		}			
		else
		{
			serviceMsg(currentTimeMillis, session, req, resp);
		}
	}
	
	/**
	 * Routes one message. Chunked bodies go to onPublishChunked before any path handling.
	 * Otherwise the request is wrapped and checked, the close-on-idle flag is set from a header,
	 * and the first suffix test that matches picks the handler. Any exception is logged, and the
	 * response is left as the handler set it.
	 */
	public void serviceMsg(long timeCreated, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			// The same connection attribute read in service, needed here to store the
			// close-on-idle flag.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 61 * 21));

			if (req.isChunkedMsg())
			{
				IVHost vhost = req.getVHost();
				onPublishChunked(timeCreated, session, vhost, req, resp);
				return;
			}

			String reqStr = req.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.concat(196 / 52, "") + reqStr);

			int sp = reqStr.indexOf("");
			if (sp >= 0)
				reqStr = reqStr.substring(0, sp);

			// The wrappers let the handlers use the IHTTPRequest and IHTTPResponse views. The
			// handlers later cast these back to reach the byte range and the underlying RTMP
			// request.
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			// checkValidRequest writes its own response when it rejects a request, so this method
			// just returns.
			if (! checkValidRequest(httpReq, httpResp))
				return;

			IVHost vhost = req.getVHost();
			
			String connectionHeader = httpReq.getHeader(JSON.insert("", 84 - 19));
			// The flag is written on every request, so a later request without the closing value
			// turns close-on-idle off again.
			boolean closeAfter = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.insert("", 47 - -54))) 
				closeAfter = true;
			rtmpSessionInfo.setCloseOnIdle(closeAfter);
			
			
			// The first suffix that matches wins. A path that matches none of the tests calls no
			// handler, and its response is left as it is.
			if (reqStr.endsWith(Base64.concat(25 - 26, "")))
				onManifest(timeCreated, session, vhost, (IHTTPRequest) httpReq, (IHTTPResponse) httpResp);
			else if (reqStr.endsWith(JSON.insert("", -26 - 57)) || reqStr.endsWith(JSON.insert("", 25 + 107)))
				onISMVData(timeCreated, session, vhost, (IHTTPRequest) httpReq, (IHTTPResponse) httpResp);
			else if (reqStr.endsWith(JSON.insert("", -32 - 19)))
				onISMDData(timeCreated, session, vhost, (IHTTPRequest) httpReq, (IHTTPResponse) httpResp);
			else if (reqStr.endsWith(Base64.concat(98 - 12, "")))
				onClientAccessPolicy(timeCreated, session, vhost, (IHTTPRequest) httpReq, (IHTTPResponse) httpResp);
			else if (
				reqStr.endsWith(Base64.concat(51 * 63, ""))
				|| reqStr.indexOf(JSON.insert("", 382 / 109)) >= 0)
			{
				onPublish(timeCreated, session, vhost, (IHTTPRequest) httpReq, (IHTTPResponse) httpResp);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(10 - -12, ""), e);
		}
	}

	/**
	 * Resolves the policy file path on first use, because expanding it needs the vhost name and
	 * home path. Until a vhost is set, the raw path is used and expansion is tried again on the
	 * next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost != null)
			{
				// Two variables are offered to the expansion: one holds the vhost name and the
				// other its home path.
				Map<String, String> env = new HashMap<String, String>();
				env.put(Base64.concat(-1 - -23, ""), super.vhost.getName());
				env.put(JSON.insert("", 92 - 68), super.vhost.getHomePath());

				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
				clientAccessPolicyResolved = true;
			}
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file text. The file is read again at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds; in between, requests are answered from the
	 * cached string.
	 */
	public void onClientAccessPolicy(long timeCreated, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Example: after a read at t=10000, requests up to t=15000 use the cache and a request
			// at t=15001 reads the file again.
			if (clientAccessPolicyStr == null || (timeCreated-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File f = getClientAccessPolicyFile();
	
				// A missing file leaves both the cached text and lastClientAccessPolicyRead
				// unchanged, so the disk is checked again on every request until the file appears.
				if (f.exists())
				{
					BufferedReader inputStream = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						inputStream = new BufferedReader(new FileReader(f));
	
						String l = null;
						while ((l = inputStream.readLine()) != null)
						{
							sb.append(l + "\n");
						}
						// Only a complete read replaces the cache. A read error is swallowed and
						// the previous text stays in use.
						clientAccessPolicyStr = sb.toString();
	
					}
					catch (Exception inner)
					{
					}
					finally
					{
						if (inputStream != null)
							try
							{
								inputStream.close();
							}
							catch (Exception e)
							{
							}
					}
	
					// The read time is stamped even when the read failed, so a file that cannot be
					// read is only tried again after the interval.
					lastClientAccessPolicyRead = timeCreated;
				}
			}
			
			// Null text or empty text both count as no file and produce a 404.
			boolean file_found = true;
			
			if (clientAccessPolicyStr == null)
				file_found = false;

			else if (clientAccessPolicyStr.length() == 0)
				file_found = false;
			
			try
			{
				if (file_found)
				{
					resp.setHeader(JSON.insert("", 28 + 104), "");
					resp.setHeader(Base64.concat(53 * 41, ""), "");
					resp.setHeader(Base64.concat(-10 - 60, ""), "");
					
					// The text is encoded with the platform default charset. This path does not
					// update any IO counters.
					byte[] responseData = clientAccessPolicyStr.getBytes();
										
					// this case does not update the io counters
					setResponseBody(responseData, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) resp);
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch (Exception inner)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(895 / 208, ""), inner);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(17 - 6, ""), e);
		}
	}
	
	/**
	 * Returns the given session unchanged. When it is null, returns a new Smooth Streaming session
	 * filled from the request, so resolveStreamName always has a session to read request details
	 * from. This method does not register the new session anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession returnSession = httpStreamerSession;
		if (returnSession == null)
		{
			returnSession = new HTTPStreamerSessionSmoothStreamer();
			if (req!= null)
				returnSession.extractHTTPRequestInfo(req);
		}
		return returnSession;
	}
	
	/**
	 * Builds and sends a manifest. All work happens inside the processing block: each failure
	 * breaks out with handled still false. The code after the block then parks the request if
	 * pendingRequest is set, so service will retry it, or answers 404. Responses written inside
	 * the block, including 403s and redirects, set handled so that the fallback leaves them alone.
	 * An exception is logged and ends the same way.
	 */
	public void onManifest(long timeCreated, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(15 - -25, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		processing:
		{
		try
		{
			// The stream URL is read from a header rather than the request path, and it is
			// URL-decoded before parsing.
			String baseHeader = req.getHeader(Base64.concat(18 + 104, ""));
			if (baseHeader != null)
			{
				baseHeader = HTTPStreamerUtils.urlDecode(baseHeader);
				if (doDebug)
					System.out.println(JSON.insert("", 27 * 61) + baseHeader);

				SmoothStreamingURL url = new SmoothStreamingURL(baseHeader, true);

				String appAndInstance = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryString = url.getQueryStr();
				// The query parameters are kept in a map that later supplies the DVR request, the
				// subclip overrides and the rebuilt query string.
				Map<String, String> queryStringParameters = HTTPUtils.splitQueryStr(queryString);
				
				// Finds the registered application context based on the stream request parameters
				httpStreamerAppContext = getHTTPStreamerAppContext(
					vhost, 
					appAndInstance, 
					appInstance, 
					getAdapterName(), 
					true);
				
				// No context registered for this adapter and application means the request ends as
				// 404.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 11 * 27) + baseHeader + Base64.concat(820 / 167, "") + appAndInstance + "" + appInstance);
					break processing;
				}

				// httpAppContext stays null when the context is of another type. It is only used
				// where that null is allowed; the steps that need Smooth Streaming settings cast
				// the context directly.
				HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;

				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;

				IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
				setThreadContext((appInstObj));

				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

				// These flags choose the branch below. DVR is tested first, so a DVR request to a
				// live application is served from DVR stores. VOD is the case where neither DVR
				// nor live holds.
				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);
				boolean isDvr = isDvr(appInstObj, queryStringParameters);

				// DVR //
				Map dvrStreamVersionInfo = new HashMap();
				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				String dvrId = determineDvrId(isDvr, isRepeater);
				///////

				String userSession = null;
				// In HTTP origin mode a licensing check runs at most once every 5000 ms, timed by
				// lastHTTPOriginLicenseCheck. A failure throws LicensingException, which the outer
				// catch logs, so the request ends as a 404.
				boolean isHttpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if(isHttpOriginOn)
				{
					if(super.lastHTTPOriginLicenseCheck<0 || (timeCreated-super.lastHTTPOriginLicenseCheck)>5000L)
					{
						super.lastHTTPOriginLicenseCheck=timeCreated;
						try
						{
							String sssss = "";
							sssss = (String)(MediaStreamBase.sinfo.get(sssss));
							String Csss = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), sssss);
							
							if(Csss.indexOf(Base64.concat(37 + 47, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							{
								if(Csss.indexOf((String)(MediaStreamBase.sinfo.get(JSON.insert("", 63 - 58)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// Gets or creates user session object
				// If session was not found using userSession as search criteria, a new user
				// session object will be created
				HTTPSessionGetResponse httpSessionGetResp = 
						this.getOrCreateSession(
							req, 
							this, 
							httpStreamerAppContext, 
							userSession, 
							streamDomainStr, 
							isHttpOriginOn, 
							isDvr, 
							timeCreated);
				
				// didCreate tells whether this call made the session. It decides below whether the
				// stream name is stored and whether DVR session info is attached.
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResp.httpStreamerSession;
				boolean isNewlyCreatedSession = httpSessionGetResp.didCreate;
								
				// The stream name is resolved against a new throwaway session, not the user's
				// session, so the result here does not depend on that session's state.
				IHTTPStreamerSession workSession = createPhantomSessionIfNeeded(null, req);
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(workSession, appInstObj, isRepeater, streamName);

				// A name that cannot be resolved ends the request as 404.
				if (streamNameParts.resolvedName == null)
					break processing;
				
				ILiveStreamPacketizer liveStreamPacketizer = null;
				SmoothStreamingLivePlaylist playList = null;
				boolean isPlaylistFile = false;

				// DVR availability check. Every stream the manifest needs must have a loaded DVR
				// store and a ready playlist before anything is built. Otherwise the request is
				// parked, for a repeater or a playlist that is not ready yet, or it ends as 404.
				if (isDvr)
				{
					// A content type of 2 is the case this code parses as a multi-bitrate
					// playlist. Other types name a single stream.
					isPlaylistFile = appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2;

					if (isPlaylistFile)
					{
						boolean exists = doesFileExist(
							httpAppContext, 
							streamName,
							streamNameParts.streamExt,
							streamNameParts.resolvedName, 
							createPhantomSessionIfNeeded(null,req));
						
						if (!exists)
							break processing;
						
						playList = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(
							httpStreamerAppContext, 
							streamNameParts.resolvedName, 
							streamNameParts.streamExt, 
							createPhantomSessionIfNeeded(null, req));
						
						if (playList == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(21 * 9, "") + baseHeader);
							break processing;
						}

						boolean sourceStreamNotFound = false;

						List<String> playlistBitrates = playList.getBitrates();
						List<Long> bitrates = bitratesToLongs(playlistBitrates);

						Iterator<String> keys = playlistBitrates.iterator();
						List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
						// Every bitrate entry is checked. A missing manager or an unloaded store
						// sets sourceStreamNotFound, but the loop goes on, so startDvrRepeat is
						// called for every entry in one pass. An entry whose name does not resolve
						// stops the loop without marking a failure.
						while (keys.hasNext())
						{
							String bitrate = keys.next();
							SmoothStreamingLivePlaylistEntry playListEntry = playList.get(bitrate);
							// Finds the stream name parts based on the playList entry stream name
							HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
								createPhantomSessionIfNeeded(null, req), 
								appInstObj, 
								isRepeater, 
								playListEntry.getStreamName());
							
							if (playListEntryStreamParts.resolvedName == null)
								break;

							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, playListEntryStreamParts.repeaterName);

							String streamName1 = playListEntryStreamParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
							if (streamManager == null)
							{
								// For a repeater the source may still be arriving, so the request
								// is parked instead of logged.
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 33 * 3), Base64.concat(107 - 59, ""), baseHeader, streamName1));
								sourceStreamNotFound = true;
								continue;

							}

							String streamVersion = determineDvrStreamVersion(dvrStreamVersionInfo, streamManager, streamName1);

							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);

							if (streamStore == null || !streamStore.isLoaded())
							{
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 63 * 29), JSON.insert("", -40 - 58), baseHeader, streamName1, streamVersion));
								sourceStreamNotFound = true;							
								continue;
							}

							streamStores.add(streamStore);
						}

						if (sourceStreamNotFound)
							break processing;

						// The playlist request is built from all gathered stores and the query
						// parameters. The same request is then used for the readiness check, the
						// session info and the manifest.
						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStores, queryStringParameters);

						// A playlist that is not ready yet parks the request rather than refusing
						// it.
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStores, playlistRequest))
						{
							pendingRequest = true;
							sourceStreamNotFound = true;
						}

						if (sourceStreamNotFound)
							break processing;

						// The alignment covers all bitrates and stores. Its id is stored in the
						// session's DvrSessionInfo below.
						if (playlistAlignment == null)
							playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitrates, streamStores);
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break processing;

						if (isRepeater)
							startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

						String streamName1 = streamNameParts.resolvedName;
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
						if (streamManager == null)
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(5 * 15, ""), Base64.concat(352 / 66, ""), baseHeader, streamName1));
							break processing;
						}

						String streamVersion = determineDvrStreamVersion(dvrStreamVersionInfo, streamManager, streamName1);

						IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
						// The null case and the not-loaded case log the same message. For a
						// repeater, both park the request.
						if (streamStore == null)
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(89 + 98, ""), JSON.insert("", 49 - 40), baseHeader, streamVersion));
							break processing;
						}
						else if (!streamStore.isLoaded())
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(89 + 98, ""), JSON.insert("", 49 - 40), baseHeader, streamVersion));
							break processing;
						}

						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryStringParameters);

						// Here too a playlist that is not ready yet parks the request instead of
						// failing it.
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, playlistRequest))
						{
							pendingRequest = true;
							break processing;
						}
					}
				}
				else if (isLive)
				{
					// Live availability check. Each needed stream must have a packetizer that
					// passes testPlaylistDuration with minDuration. minDuration is 20000 unless
					// the context is the Smooth Streaming type and supplies its own value.
					MediaStreamMap mediaStreams = appInstObj.getStreams();

					isPlaylistFile = appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2;
					int minDuration = 20000;

					if (httpAppContext != null)
						minDuration = httpAppContext.getMinPlaylistStartDuration();

					if (isPlaylistFile)
					{

						playList = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(
								httpStreamerAppContext, 
								streamNameParts.resolvedName, 
								streamNameParts.streamExt, 
								createPhantomSessionIfNeeded(null, req));
						
						if (playList == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(100 + 120, "") + baseHeader);
							break processing;
						}

						boolean sourceStreamNotFound = false;
						Iterator<String> keys = playList.getBitrates().iterator();
						// As in the DVR case, all entries are checked before giving up, so
						// startLiveStreamRepeat is called for every repeater stream in one pass.
						while (keys.hasNext())
						{
							String bitrate = keys.next();
							SmoothStreamingLivePlaylistEntry playListEntry = playList.get(bitrate);
							// Finds the stream name parts based on the playList entry stream name
							HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
									createPhantomSessionIfNeeded(null,req), appInstObj, 
									isRepeater, 
									playListEntry.getStreamName());

							if (playListEntryStreamParts.resolvedName == null)
								break;

							if (isRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, playListEntryStreamParts.repeaterName);

							liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(playListEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(-49 - 17, "") + playListEntryStreamParts.resolvedName + JSON.insert("", 21 * 57) + super.liveStreamPacketizer);
								sourceStreamNotFound = true;
								continue;
							}

							LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
							// A packetizer that fails the duration test parks the request, so the
							// client is answered once enough media exists instead of getting a
							// 404.
							if (!packetizer.testPlaylistDuration(minDuration))
							{
								pendingRequest = true;
								sourceStreamNotFound = true;
							}						
						}

						if (sourceStreamNotFound)
							break processing;
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							break processing;

						if (isRepeater)
							startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);

						liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 45 - -27) + baseHeader + Base64.concat(-8 - -18, "") + super.liveStreamPacketizer);
							break processing;
						}

						LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

						if (!packetizer.testPlaylistDuration(minDuration))
						{
							pendingRequest = true;
							break processing;
						}
					}
				}

				// Only a session created by this request gets its stream name and extension set;
				// an existing session keeps its own.
				if (isNewlyCreatedSession)
				{
					// Set the stream info for the new session object
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}
				
				// DVR state is attached once, to a new session or to one that lacks it. A later
				// manifest request therefore does not replace the versions, playlist request or
				// alignment chosen the first time.
				if (isDvr && httpStreamerSession != null && (isNewlyCreatedSession || httpStreamerSession.getDvrSessionInfo() == null))
				{
					String playlistAlignmentId = null;
					if (playlistAlignment != null)
						playlistAlignmentId = playlistAlignment.getId();
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId, dvrStreamVersionInfo, playlistRequest, playlistAlignmentId));
				}

				// Without a session nothing can be served, and the request ends as 404.
				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 3 * 43) + baseHeader + Base64.concat(2 + 40, "") + appAndInstance + "" + appInstance);
					break processing;
				}

				boolean validated = false;
				boolean active = false;

				if (httpStreamerSession != null)
				{
					// Validation reports both whether the session is allowed and whether it is
					// active. The session is attached to the connection either way, so service
					// keeps touching it while the connection stays open.
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, Base64.concat(27 * 61, ""), httpStreamerSession, req.getRemoteAddr(), timeCreated, isDvr, isLive);
					validated = httpStreamerSessionValid.isValidated;
					active = httpStreamerSessionValid.isActive;
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					
				}

				// An invalid session and an inactive session both get a 403 with the context's 4xx
				// headers; only the invalid case is logged.
				if (!validated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(57 * 57, "") + baseHeader + Base64.concat(6 - -57, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				else if (!active)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
			
				// The create notification fires once per session, before the accept check, so
				// listeners see the session even if it is refused next.
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, appInstObj);
				
				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				
				
				// A redirect writes its own response and counts as handled.
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(5 * 49, "") + baseHeader + JSON.insert("", 12 - 45) + httpStreamerSession.getSessionId() + Base64.concat(793 / 148, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					handled = true;
					break processing;
				}
				
				// Stream domain protection refuses a session whose allowed stream names do not
				// include this stream. It applies only when the context has protection switched
				// on.
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}				
				

				// Marks the current session as active
				httpStreamerSession.touch(timeCreated);

				// The parsed playlist is kept on the session, because fragment requests read it
				// back with getLivePlaylist to map a bitrate to a stream.
				if (isPlaylistFile)
					((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).setLivePlaylist(playList);

				// Always true at this point, since an inactive session was refused above.
				if (active)
				{
					
					// playStart, playDuration, playSeek and NGRP come from the session; query parameters override them
					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
					String tempNGRP = queryStringParameters.get(ngrpQueryParameter);
					if (tempNGRP != null)
						ngrpStr = tempNGRP;
					
					// "playStart" - beginning offset of the subclip window
					String playStartTempString = queryStringParameters.remove(playStartQueryParameter);
					if (playStartTempString != null)
					{
						try
						{
							playStart = Long.parseLong(playStartTempString);
						}
						catch (Exception ignore)
						{
						}
					}

					// "playDuration" - length of the subclip window
					String playDurationTempString = queryStringParameters.remove(playDurationQueryParameter);
					if (playDurationTempString != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationTempString);
						}
						catch (Exception ignore)
						{
						}
					}

					// "playSeek" - offset within the subclip window to start playing
					String playSeekTempString = queryStringParameters.remove(playSeekQueryParameter);
					if (playSeekTempString != null)
					{
						try
						{
							playSeek = Long.parseLong(playSeekTempString);
						}
						catch (Exception ignore)
						{
						}
					}

					// The remaining parameters pass through the context's filter and are joined
					// back together. The session's user query string is then appended to them.
					String queryStringNew = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStringParameters));

					// append the user query string
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryStringNew.length() > 0)
							queryStringNew = queryStringNew + "";
						queryStringNew = queryStringNew + userQueryStr;
					}

					String streamTypeStr = "";
					
					// Never cleared in this method, so templating always runs.
					boolean doManifestTemplating = true;
					// VOD: the session's index, built for the chosen subclip window and NGRP,
					// supplies the manifest text. It also supplies the stream names this session
					// is then allowed to play.
					if (!isLive && !isDvr)
					{
						// Gets the index, creates one if necessary
						boolean exists = doesFileExist(
							httpStreamerAppContext, 
							streamName,
							streamNameParts.streamExt,
							streamNameParts.resolvedName, 
							httpStreamerSession);
						
						// A source file that does not exist ends the request as 404.
						if (!exists)
							break processing;
						
						IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(
								httpStreamerSession, 
								httpStreamerAppContext, 
								streamNameParts.streamExt, 
								streamNameParts.resolvedName, 
								playStart, 
								playDuration, 
								playSeek,
								ngrpStr);
					
						if (index == null)
							break processing;			
						
						httpStreamerSession.addStreamDomainStrs(index.getStreamNames());

						streamTypeStr = index.getPlaylistStr();

					}
					else if (isDvr)
					{
						// Single DVR stream: the manifest is the absolute playlist the store
						// produces for the playlist request. An empty result ends the request as
						// 404.
						if (!isPlaylistFile)
						{
							// Get the stream manager
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamNameParts.resolvedName, true);

							if (streamManager == null)
								break processing;

							// Get the stream store
							String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameParts.resolvedName);

							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);

							if (streamStore == null)
								break processing;

							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryStringParameters);

							byte[] playlist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, streamStore, playlistRequest);

							if (ArrayUtils.isEmpty(playlist))
								break processing;

							streamTypeStr = new String(playlist);
						}
						else if (playList != null)
						{
							// A playlist request saved in the session replaces the one built
							// during the check above.
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

							if(dvrSessionInfo!=null)
								playlistRequest = dvrSessionInfo.getPlaylistRequest();

							long bitrateBase = 0;

							// translation maps each playlist bitrate key to the bitrate shown in
							// the manifest. The entry's own video bitrate is used when it is set;
							// when SMIL bitrates are off, it is replaced by the store's measured
							// rate. Any clash drops the whole remap. Example: keys "800000" and
							// "1500000" that both measure 800000 give "800000" twice; the second
							// finds it already a key, so valid becomes false.
							Map<String, String> translation = new HashMap<String, String>();
							boolean valid = true;
							boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

							for (String bitrate : playList.getBitrates())
							{
								SmoothStreamingLivePlaylistEntry playListEntry = playList.get(bitrate);

								HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpStreamerSession, req), 
										appInstObj, 
										isRepeater, 
										playListEntry.getStreamName());
								
								
								// break stops at the first entry that cannot be resolved. Entries
								// skipped with continue are simply left out of the translation.
								if (playListEntryStreamParts.resolvedName == null)
									break;

								String streamName1 = playListEntryStreamParts.resolvedName;
								
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
								if (streamManager == null)
									continue;

								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName1);

								IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);

								if (streamStore == null || !streamStore.isLoaded())
									continue;
											
								String outBitrate = bitrate;
								if (playListEntry.getEntryBitrateVideo() > 0){
									outBitrate = playListEntry.getEntryBitrateVideo()+"";
								}												

								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryStringParameters);

								if (playlistRequest != null)
								{
									// bitrateBase is the playlist start converted to the store's
									// time scale and is passed to calcBitrate. It stays 0 when no
									// request or conversion is available. 9 is the video fragment
									// type, as in onISMVData.
									DvrPlaylistRequest tempPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
									if (tempPlaylistRequest != null)
										bitrateBase = tempPlaylistRequest.getPlaylistStart();
								}

								if (!smoothStreamingUseSMILBitrates)
									outBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 9, bitrateBase) + "";

								if (!translation.containsKey(outBitrate)){
									translation.put(bitrate, outBitrate);

								}else
									valid = false;
							}

							if (valid)
								playList.remapBitrates(translation);

							// The adapter is told to use the measured bitrates exactly when SMIL
							// bitrates are off.
							streamTypeStr = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(
									httpStreamerAppContext, 
									queryStringParameters, 
									appInstObj, 
									dvrSessionInfo, 
									streamNameParts.resolvedName, 
									!smoothStreamingUseSMILBitrates, 
									playList, 
									playlistRequest, 
									playlistAlignment);
							
							if (httpStreamerSession != null)
							{
								List<String> streamNames = playList.getStreamNames();
								httpStreamerSession.addStreamDomainStrs(streamNames);
	
								// For a repeater, the session locks every stream named in the
								// playlist through the DVR packetizer and repeater.
								if (isRepeater) 
									httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
							}
						}
					}
					else if (isLive)
					{

						if (isPlaylistFile)
						{
							// Live playlist: the manifest is put together from pieces each
							// packetizer provides. The audio stream's packetizer supplies the
							// header, the audio track, the samples, data and protection. Each
							// stream adds one video quality level.
							if (playList != null)
							{
								String smoothStreamingMedia = "";
								boolean hasVideo = false;
								String streamIndexVideo = "";
								String qualityLevelsVideo = "";
								String samplesVideo = "";

								boolean hasAudio = false;
								boolean hasData = false;
								boolean hasProtection = false;
								String streamIndexAudio = "";
								String qualityLevelsAudio = "";
								String samplesAudio = "";
								String data = "";
								String protection = "";

								MediaStreamMap mediaStreams = appInstObj.getStreams();

								Map<String, String> translation = new HashMap<String, String>();
								boolean valid = true;
								boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

								String audioStreamName = null;
								String smilAudioStreamName = playList.getAudioStreamName();
								String firstStreamName = null;

								// First pass: find the resolved stream that carries the audio and
								// build the bitrate translation. The audio stream is the
								// playlist's audio stream name, or failing that the first stream
								// with a packetizer. The translation works as in the DVR case, but
								// uses the packetizer's video bitrate when SMIL bitrates are off.
								for (String bitrate : playList.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry playListEntry = playList.get(bitrate);

									// Finds the stream name parts based on the playList entry stream name
									HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
											createPhantomSessionIfNeeded(httpStreamerSession, req), 
											appInstObj, 
											isRepeater, 
											playListEntry.getStreamName());
									
									if (playListEntryStreamParts.resolvedName == null)
										break;									

									liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(playListEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
										continue;

									LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

									if (firstStreamName == null)
										firstStreamName = playListEntryStreamParts.resolvedName;

									if (playListEntryStreamParts.resolvedName.equals(smilAudioStreamName))
										audioStreamName = playListEntryStreamParts.resolvedName;

									
									String outBitrate = bitrate;
									if (playListEntry.getEntryBitrateVideo() > 0){
										outBitrate = playListEntry.getEntryBitrateVideo() + "";
									}

									if (!smoothStreamingUseSMILBitrates)
										outBitrate = packetizer.getVideoBitrate() + "";

									if (!translation.containsKey(outBitrate))
										translation.put(bitrate, outBitrate);
									else
										valid = false;
								}

								if (valid)
									playList.remapBitrates(translation);

								// If no entry matched the playlist's audio name, the first stream
								// with a packetizer supplies the audio. If none had a packetizer,
								// the name stays null and the header pieces stay empty.
								if (audioStreamName == null)
									audioStreamName = firstStreamName;

								// The second pass runs over getBitrates after the remap, and
								// writes each key it gets into that stream's quality level.
								Iterator<String> keys = playList.getBitrates().iterator();

								// streamIndex numbers the quality levels 0, 1, 2 and so on. After
								// the loop it equals the number of entries that had a packetizer,
								// and that count is written into the video stream index. Example:
								// three live streams get indexes 0, 1 and 2 and a count of 3.
								int streamIndex = 0;
								while (keys.hasNext())
								{
									String bitrate = keys.next();
									SmoothStreamingLivePlaylistEntry playListEntry = playList.get(bitrate);

									// Finds the stream name parts based on the playList entry stream name
									HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
											createPhantomSessionIfNeeded(httpStreamerSession, req), 
											appInstObj, 
											isRepeater, 
											playListEntry.getStreamName());
									
									if (playListEntryStreamParts.resolvedName == null)
										break;									

									liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(playListEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);

									if (liveStreamPacketizer == null)
										continue;

									LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

									String tempQualityLevelVideo = packetizer.getXMLQualityLevelVideo();
									tempQualityLevelVideo = tempQualityLevelVideo.replace(Base64.concat(735 / 239, ""), bitrate);
									tempQualityLevelVideo = tempQualityLevelVideo.replace(Base64.concat(812 / 177, ""), JSON.insert("", 39 * 25) + streamIndex + "");
									streamIndex ++;
									// Only the audio stream's packetizer decides which track types
									// appear. A track it lacks is left out of the manifest even if
									// other streams have it.
									if (playListEntryStreamParts.resolvedName.equals(audioStreamName))
									{
										hasVideo = packetizer.isXMLIsVideo();
										hasAudio = packetizer.isXMLIsAudio();
										hasData = packetizer.isXMLIsData();
										hasProtection = packetizer.isXMLIsProtection();
										String tempQualityLevelAudio = packetizer.getXMLQualityLevelAudio();
										int audioBitrate = packetizer.getAudioBitrate();
										String outBitrate = audioBitrate+"";
										
										// The audio bitrate shown is the packetizer's own, unless
										// SMIL bitrates are on and the playlist gives an audio
										// bitrate. In that case the numeric entry value is used
										// first, then the text value.
										String entryAudioBitrate = null;
										if (playList.getEntryBitrateAudio() > 0){
											entryAudioBitrate = playList.getEntryBitrateAudio() +"";
										}else if (playList.getAudioBitrate() != null){
											entryAudioBitrate = playList.getAudioBitrate();
										}

										if (smoothStreamingUseSMILBitrates && entryAudioBitrate!=null)
											outBitrate = entryAudioBitrate;
										
										tempQualityLevelAudio = tempQualityLevelAudio.replace(Base64.concat(71 - 33, ""), outBitrate);

										smoothStreamingMedia = packetizer.getXMLSmoothStreamingMedia();
										streamIndexVideo = packetizer.getXMLStreamIndexVideo();
										qualityLevelsVideo = tempQualityLevelVideo;
										samplesVideo = packetizer.getXMLSamplesVideo();

										streamIndexAudio = packetizer.getXMLStreamIndexAudio();
										qualityLevelsAudio = tempQualityLevelAudio;
										samplesAudio = packetizer.getXMLSamplesAudio();
										data = packetizer.getXMLData();
										protection = packetizer.getXMLProtection();
									}
									else
									{
										qualityLevelsVideo += tempQualityLevelVideo;
									}
								}

								// The parts are appended in a fixed order: header, audio track,
								// video track with its quality-level count, data, protection, and
								// a closing piece.
								StringBuffer sb = new StringBuffer();
								sb.append(JSON.insert("", 64 + 70));
								sb.append(smoothStreamingMedia);
								if (hasAudio)
								{
									sb.append(streamIndexAudio);
									sb.append(qualityLevelsAudio);
									sb.append(samplesAudio);
									sb.append(JSON.insert("", 881 / 187));
								}
								if (hasVideo)
								{
									streamIndexVideo = streamIndexVideo.replace(Base64.concat(63 * 17, ""), streamIndex + "");
									sb.append(streamIndexVideo);
									sb.append(qualityLevelsVideo);
									sb.append(samplesVideo);
									sb.append(JSON.insert("", 65 + 53));
								}
								if (hasData)
									sb.append(data);
								if (hasProtection)
									sb.append(protection);
								sb.append(JSON.insert("", 32 + 49));

								streamTypeStr = sb.toString();
							}

							if (httpStreamerSession != null)
							{
								List<String> streamNames = playList.getStreamNames();
								httpStreamerSession.addStreamDomainStrs(streamNames);
	
								if (isRepeater) 
									httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
							}

						}
						else
						{
							// Single live stream: liveStreamPacketizer is still the one found in
							// the check above. Its manifest template gets the packetizer's video
							// and audio bitrates filled in.
							if (liveStreamPacketizer == null)
								break processing;

							String ismcStr = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
							int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
							int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();

							streamTypeStr = ismcStr.replace(JSON.insert("", 55 * 41), videoBitrate + "");
							streamTypeStr = streamTypeStr.replace(JSON.insert("", 13 * 53), audioBitrate + "");
						}
					}

					httpStreamerSession.touch(timeCreated);
					
					// Templating replaces placeholders with the configured parameter names, the
					// rebuilt query string and the session id. In HTTP origin mode the session id
					// placeholder is removed instead, so the manifest carries no per-session id.
					if (doManifestTemplating)
					{
						String queryStringEncoded = queryStringNew.replace("", JSON.insert("", 791 / 167));
						String playStartQueryStr = (queryStringEncoded.length() > 0 ? "" + queryStringEncoded : "");
						
						streamTypeStr = streamTypeStr.replace(JSON.insert("", 53 * 9), playStartQueryParameter);
						streamTypeStr = streamTypeStr.replace(JSON.insert("", 57 + 36), playDurationQueryParameter);
						streamTypeStr = streamTypeStr.replace(JSON.insert("", 41 * 25), playSeekQueryParameter);
						streamTypeStr = streamTypeStr.replace(JSON.insert("", 19 * 37), ngrpQueryParameter);
						streamTypeStr = streamTypeStr.replace(Base64.concat(277 / 53, ""), playStartQueryStr);
						streamTypeStr = streamTypeStr.replace(Base64.concat(-3 - -8, ""), (playStartQueryStr.length() > 0 ? "" + playStartQueryStr + JSON.insert("", 56 + 43) : ""));

						if (isHttpOriginOn)
							streamTypeStr = streamTypeStr.replace(JSON.insert("", 46 - 31), "");
						else
							streamTypeStr = streamTypeStr.replace(Base64.concat(39 * 49, ""), httpStreamerSession.getSessionId());
					}
					
					if (doDebug) System.out.println(Base64.concat(865 / 202, "") + streamTypeStr);						
					
					// get the user configured response headers and add it to the response
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);
					
					resp.setHeader(JSON.insert("", 723 / 180), "");
					// Cache headers take the context's playlist setting, which the media and data
					// chunk paths replace with their own settings.
					resp.setHeader(Base64.concat(11 - 60, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
					resp.setHeader(JSON.insert("", 89 + 109), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
					resp.setHeader(JSON.insert("", 109 - 26), getHTTPDate());
					
					// setResponseBody honours the request's byte range and returns the number of
					// bytes written. That number plus the header size is added to the session's IO
					// counter below.
					int byteCount = setResponseBody(streamTypeStr.getBytes(), 
							((HTTPStreamerRequest)req).getByteRange(), 
							(HTTPStreamerResponse) resp);
					handled = true;
						
					httpStreamerSession.touch(timeCreated);

					if (byteCount > 0 && httpStreamerSession != null)
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(byteCount + resp.getHeaderSize(), 1L);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 15 * 9), e);
		}
		}
		if (!handled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Serves one audio or video fragment. The fragment id parsed from the URL supplies the session
	 * id, type, bitrate and start timecode. The data then comes from a DVR store, the session's
	 * VOD index or a live packetizer. A fragment that is not available yet always parks the
	 * request for service to retry, until requestTimeout passes.
	 */
	public void onISMVData(long timeCreated, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 13 * 61));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		processing:
		{
		try
		{
			String baseHeader = req.getHeader(Base64.concat(45 * 15, ""));
			if (baseHeader != null)
			{
				baseHeader = HTTPStreamerUtils.urlDecode(baseHeader);

				SmoothStreamingURL url = new SmoothStreamingURL(baseHeader, true);

				String appAndInstance = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryString = url.getQueryStr();
				Map<String, String> queryStringParameters = HTTPUtils.splitQueryStr(queryString);
				
				// Finds the registered application context based on the stream request parameters
				httpStreamerAppContext = getHTTPStreamerAppContext(
						vhost, 
						appAndInstance, 
						appInstance, 
						getAdapterName(), 
						true);
					
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(15 + 61, "") + baseHeader + Base64.concat(-41 - 22, "") + appAndInstance + "" + appInstance);
						break processing;
					}

				HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;

				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;

				IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
				setThreadContext((appInstObj));

				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);
				int streamMode = 0;
				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);

				// DVR //
				boolean isDvr = isDvr(appInstObj, queryStringParameters);
				String dvrId = determineDvrId(isDvr, isRepeater);
				//

				SmoothStreamerFragmentId fId = SmoothStreamerFragmentId.parseURL(baseHeader);

				// A URL that does not parse as a fragment ends the request as 404.
				if (fId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 741 / 159) + baseHeader + "");
					break processing;
				}

				// for debugging
				DebugRequest debugRequest = null;
				DebugSession debugSession = null;
				// Debug tracking: a record per session id, with each request stored under its
				// start timecode and removed after its fragment is sent.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						debugRequest = debugSession.requests.get(fId.getChunkId() + "");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fId.getFragmentType();
							debugRequest.startTimecode = fId.getStartTimecode() + "";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}	
					}
				}
				
				// Unlike a manifest request, a fragment request names its session, so the user's
				// session is looked up by that id.
				String userSession = fId.getSessionId();
				
				boolean isHttpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if(isHttpOriginOn)
				{
					if(super.lastHTTPOriginLicenseCheck<0 || (timeCreated-super.lastHTTPOriginLicenseCheck)>5000L)
					{
						super.lastHTTPOriginLicenseCheck=timeCreated;
						try
						{
							String sssss = "";
							sssss = (String)(MediaStreamBase.sinfo.get(sssss));
							String Csss = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), sssss);
							
							if(Csss.indexOf(Base64.concat(56 - 26, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							{
								if(Csss.indexOf((String)(MediaStreamBase.sinfo.get(JSON.insert("", 820 / 191)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// Gets or creates user session object
				// If session was not found using userSession as search criteria, a new user
				// session object will be created
				HTTPSessionGetResponse httpSessionGetResp = 
						this.getOrCreateSession(
							req, 
							this, 
							httpStreamerAppContext, 
							userSession, 
							streamDomainStr, 
							isHttpOriginOn, 
							isDvr, 
							timeCreated);
				
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResp.httpStreamerSession;
				boolean isNewlyCreatedSession = httpSessionGetResp.didCreate;

				// resolvedStreamName may be a variation of url streamName, hence use it over streamName
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpStreamerSession, req), 
						appInstObj, 
						isRepeater, 
						streamName);

				if (streamNameParts.resolvedName == null)
				{
					break processing;
				}

				if (isNewlyCreatedSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				// DVR info created here holds only the app instance and DVR id. A session first
				// created by a fragment request therefore has no playlist request or alignment.
				if (isDvr && httpStreamerSession != null && (isNewlyCreatedSession || httpStreamerSession.getDvrSessionInfo() == null))
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId));

				if (httpStreamerSession == null)
					break processing;
				
				boolean validated = false;
				boolean active = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, JSON.insert("", -16 - 38), httpStreamerSession, req.getRemoteAddr(), timeCreated, isDvr, isLive);
					validated = httpStreamerSessionValid.isValidated;
					active = httpStreamerSessionValid.isActive;
					httpStreamerSession.getSessionType();
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);					
				}

				if (!validated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(35 * 41, "") + baseHeader + JSON.insert("", 207 / 44));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				else if (!active)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
			
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, appInstObj);
				
				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
								
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 15 * 39) + baseHeader + JSON.insert("", 53 * 25) + httpStreamerSession.getSessionId() + Base64.concat(117 + 125, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					handled = true;
					break processing;
				}
				
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				
				
				// fillSuccessful stays true except in VOD, where the index reports whether the
				// fragment was fully filled.
				PacketFragmentList fList = null;
				boolean fillSuccessful = true;
				
				// playStart, playDuration, playSeek and NGRP come from the session; query parameters override them
				long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
				long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
				String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
				String tempNGRP = queryStringParameters.get(ngrpQueryParameter);
				if (tempNGRP != null)
					ngrpStr = tempNGRP;

				// "playStart" - beginning offset of the subclip window
				String playStartTempString = queryStringParameters.get(playStartQueryParameter);
				if (playStartTempString != null)
				{
					try
					{
						playStart = Long.parseLong(playStartTempString);
					}
					catch (Exception ignore)
					{
					}
				}

				// "playDuration" - length of the subclip window
				String playDurationTempString = queryStringParameters.get(playDurationQueryParameter);
				if (playDurationTempString != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationTempString);
					}
					catch (Exception ignore)
					{
					}
				}

				// "playSeek" - offset within the subclip window to start playing
				String playSeekTempString = queryStringParameters.get(playSeekQueryParameter);
				if (playSeekTempString != null)
				{
					try
					{
						playSeek = Long.parseLong(playSeekTempString);
					}
					catch (Exception ignore)
					{
					}
				}
				
				if (isDvr)
				{
					boolean isPlaylistFile = appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2;

					int fragmentType = fId.getFragmentType();
					// only video (9) and audio (8) fragments are served from DVR
					if (fragmentType != 9 && fragmentType != 8)
						break processing;

					// The timecode is divided by 10000 before lookup. With Smooth Streaming's
					// usual 100-nanosecond units that gives milliseconds; for example, 50000000
					// becomes 5000.
					long requestedTime = fId.getStartTimecode() / 10000;

					if (!isPlaylistFile)
					{
						if (isRepeater)
							startDvrRepeat(httpAppContext, streamNameParts.repeaterName);

						String streamName1 = streamNameParts.resolvedName;
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
						if (streamManager == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -43 - -10), JSON.insert("", 212 / 43), baseHeader, streamName1));
							break processing;
						}

						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName1);

						IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);

						if (streamStore == null || !streamStore.isLoaded())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 55 * 53), Base64.concat(23 * 63, ""), baseHeader, streamName1, streamVersion));
							break processing;
						}

						// Single DVR stream: the fragment is looked up by time only.
						fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, streamStore, fragmentType, requestedTime, fId.isInfo());
					}
					else
					{
						// Multi-bitrate DVR uses the playlist the manifest request stored in the
						// session. Without one, the fragment cannot be mapped and the request ends
						// as 404.
						SmoothStreamingLivePlaylist currentPlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();

						if (currentPlaylist == null)
							break processing;
						
						if (fragmentType == 9)
						{
							// The requested bitrate picks the entry, and an unknown bitrate falls
							// back to entry 0.
							SmoothStreamingLivePlaylistEntry playListEntry = currentPlaylist.get(fId.getBitrate() + "");
							if (playListEntry == null)
								playListEntry = currentPlaylist.get(0);

							// Finds the stream name parts based on the playList entry stream name								
							HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpStreamerSession, req), 
									appInstObj, 
									isRepeater, 
									playListEntry.getStreamName());
							
							if (playListEntryStreamParts.resolvedName == null)
								break processing;				

							if (isRepeater)
								startDvrRepeat(httpAppContext, playListEntryStreamParts.repeaterName);

							String streamName1 = playListEntryStreamParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
							if (streamManager == null)
								break processing;

							String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName1);

							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
							if (streamStore == null || !streamStore.isLoaded())
								break processing;

							// With an alignment, the time is first turned into a playlist index
							// and the fragment is fetched by that index; without one, the fragment
							// is fetched by time.
							IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							if (playlistAlignment != null)
							{
								long requestedIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, streamStore, fragmentType, requestedTime, playlistAlignment);
								fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, streamStore, fragmentType, requestedIndex, playlistAlignment, fId.isInfo());
							}
							else
								fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, streamStore, fragmentType, requestedTime, fId.isInfo());

							// If the chosen entry returns nothing and is not entry 0, the same
							// time is tried on entry 0. Unlike the first store, the backup store
							// is not required to be loaded.
							if (fList == null && playListEntry.getIndex() > 0)
							{
								SmoothStreamingLivePlaylistEntry backupPlaylistEntry = currentPlaylist.get(0);
								HTTPStreamerStreamNameParts backupPlaylistEntryStreamParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpStreamerSession, req), 
										appInstObj, 
										isRepeater, 
										backupPlaylistEntry.getStreamName());

								if (backupPlaylistEntryStreamParts.resolvedName == null)
									break processing;									

								String backupStreamName = backupPlaylistEntryStreamParts.resolvedName;
								
								IDvrStreamManager backupStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, backupStreamName, true);
								if (backupStreamManager == null)
									break processing;

								String backupStreamVersion = getOrDetermineDvrStreamVersion(backupStreamManager, httpStreamerSession, backupStreamName);

								IDvrStreamStore backupStreamStore = backupStreamManager.getStreamStore(backupStreamVersion);

								if (backupStreamStore == null)
									break processing;

								IDvrMbrPlaylistAlignment backupPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								if (backupPlaylistAlignment != null)
								{
									long requestedIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, backupStreamStore, fragmentType, requestedTime, backupPlaylistAlignment);
									fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, backupStreamStore, fragmentType, requestedIndex, backupPlaylistAlignment, fId.isInfo());
								}
								else
									fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, backupStreamStore, fragmentType, requestedTime, fId.isInfo());
							}
						}
						else if (fragmentType == 8)
						{
							SmoothStreamingLivePlaylistEntry playListEntry = currentPlaylist.get(0); // always use first audio stream

							// Finds the stream name parts based on the playList entry stream name								
							HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
									createPhantomSessionIfNeeded(httpStreamerSession, req), 
									appInstObj, 
									isRepeater, 
									playListEntry.getStreamName());
							
							if (playListEntryStreamParts.resolvedName == null)
								break processing;

							if (isRepeater)
								startDvrRepeat(httpAppContext, playListEntryStreamParts.repeaterName);

							String streamName1 = playListEntryStreamParts.resolvedName;
							
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, streamName1, true);
							if (streamManager == null)
								break processing;

							String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName1);

							IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
							if (streamStore == null || !streamStore.isLoaded())
								break processing;

							IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							if (playlistAlignment != null)
							{
								long requestedIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, streamStore, fragmentType, requestedTime, playlistAlignment);
								fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, streamStore, fragmentType, requestedIndex, playlistAlignment, fId.isInfo());
							}
							else
								fList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, streamStore, fragmentType, requestedTime, fId.isInfo());

						}
					}

				}
				else
				{
					// VOD: getIndex builds or reuses the index for the subclip window and NGRP.
					// getFragment also reports whether the fragment was fully filled, which
					// decides the incomplete-chunk response below.
					if (!isLive) // VOD
					{
						
						// Gets the index, creates one if necessary
						IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getIndex(
								httpStreamerSession, 
								httpStreamerAppContext, 
								streamNameParts.streamExt, 
								streamNameParts.resolvedName, 
								playStart, 
								playDuration, 
								playSeek,
								ngrpStr);
						
						if (index == null)
							break processing;

						SmoothStreamerFileFragmentList fFList = index.getFragment(fId.getFragmentType(), fId.getBitrate(), fId.getStartTimecode(), fId.isInfo());

						if (fFList != null)
						{
							fList = fFList.fragmentList;
							fillSuccessful = fFList.fillSuccessful;
							if (fList != null) // log the fragment
								((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logVODFragment(fId, fList);
						}
					}
					else //live
					{
						boolean isPlaylistFile = appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2;
						LiveStreamPacketizerSmoothStreaming packetizer = null;
						ILiveStreamPacketizer liveStreamPacketizer = null;

						MediaStreamMap mapStreams = appInstObj.getStreams();
						// This tolerance is passed to every getVideoPacket call below.
						int keyFrameAlignmentTolerance = httpAppContext.getKeyFrameAlignmentTolerance();

						if (isPlaylistFile)
						{
							// As in the DVR case, the playlist stored by the manifest request maps
							// bitrates to streams; without it the request ends as 404.
							SmoothStreamingLivePlaylist currentPlaylist = ((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).getLivePlaylist();

							if (currentPlaylist == null)
								break processing;

							if (fId.getFragmentType() == 8)
							{
								SmoothStreamingLivePlaylistEntry playListEntry = currentPlaylist.get(0); // always use first audio stream

								// Finds the stream name parts based on the playList entry stream name								
								HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpStreamerSession, req), 
										appInstObj, 
										isRepeater, 
										playListEntry.getStreamName());
								
								if (playListEntryStreamParts.resolvedName == null)
									break processing;									

								liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(playListEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);

								if (liveStreamPacketizer == null)
									break processing;

								packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
								fList = packetizer.getAudioPacket(fId.getStartTimecode(), fId.isInfo());
							}
							else if (fId.getFragmentType() == 9)
							{
								SmoothStreamingLivePlaylistEntry playListEntry = currentPlaylist.get(fId.getBitrate() + "");

								if (playListEntry == null)
									playListEntry = currentPlaylist.get(0);

								// Finds the stream name parts based on the playList entry stream name								
								HTTPStreamerStreamNameParts playListEntryStreamParts = resolveStreamName(
										createPhantomSessionIfNeeded(httpStreamerSession, req), 
										appInstObj, 
										isRepeater, 
										playListEntry.getStreamName());

								if (playListEntryStreamParts.resolvedName == null)
									break processing;									

								liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(playListEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);

								if (liveStreamPacketizer == null)
									break processing;

								packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
								fList = packetizer.getVideoPacket(fId.getStartTimecode(), fId.isInfo(), keyFrameAlignmentTolerance);

								// A video entry that returns nothing falls back to entry 0, as in
								// the DVR case.
								if (fList == null && playListEntry.getIndex() > 0)
								{
									SmoothStreamingLivePlaylistEntry backupPlaylistEntry = currentPlaylist.get(0);

									// Finds the stream name parts based on the playList entry stream name
									HTTPStreamerStreamNameParts backupPlaylistEntryStreamParts = resolveStreamName(
											createPhantomSessionIfNeeded(httpStreamerSession, req), 
											appInstObj, 
											isRepeater, 
											backupPlaylistEntry.getStreamName());
									
									if (backupPlaylistEntryStreamParts.resolvedName == null)
										break processing;									

									liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(backupPlaylistEntryStreamParts.resolvedName, super.liveStreamPacketizer, false);

									if (liveStreamPacketizer == null)
										break processing;

									packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
									fList = packetizer.getVideoPacket(fId.getStartTimecode(), fId.isInfo(), keyFrameAlignmentTolerance);
								}
							}
						} 
						else
						{
							liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(58 + 19, "") + baseHeader + JSON.insert("", 15 - -9) + super.liveStreamPacketizer);
								break processing;
							}

							packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

							// A fragment type other than 9 or 8 leaves fList null, so the request
							// is parked.
							if (fId.getFragmentType() == 9)
								fList = packetizer.getVideoPacket(fId.getStartTimecode(), fId.isInfo(), keyFrameAlignmentTolerance);
							else if (fId.getFragmentType() == 8)
								fList = packetizer.getAudioPacket(fId.getStartTimecode(), fId.isInfo());
						}

						((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).logLiveFragment(fId, fList);
					}
				}

				// A missing fragment is parked, not refused. service runs it again until it
				// appears or requestTimeout passes, and then answers 404.
				if (fList == null)
				{
					if (doDebug) System.out.println(JSON.insert("", 53 * 25) + baseHeader + "");
					pendingRequest = true;
				}
				else
				{
					// fail if fillSuccessful is false and responseOnIncompleteChunk is > 0
					int responseOnIncompleteChunk = -1;
					// If the fragment is incomplete and the context gives a positive response code
					// for that case, that code is sent with the 4xx headers instead of the partial
					// data. Otherwise the partial fragment is served.
					if (!fillSuccessful && (responseOnIncompleteChunk = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -42 - 6) + baseHeader + JSON.insert("", 59 * 61) + responseOnIncompleteChunk);
						resp.setResponseCode(responseOnIncompleteChunk);
						setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
						handled = true;
						break processing;						
					}
										
					// The play is logged once per session, on its first served fragment.
					if (!httpSessionGetResp.httpStreamerSession.checkAndSetPlayLogged())
						WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.concat(15 + 112, ""), "", 200, httpSessionGetResp.httpStreamerSession.getStreamName());

					// get the user configured response headers and add it to the response
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);
					
					resp.setHeader(Base64.concat(-31 - -20, ""), "");
					resp.setHeader(Base64.concat(662 / 129, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
					resp.setHeader(Base64.concat(57 * 13, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
					resp.setHeader(Base64.concat(46 + 93, ""), getHTTPDate());
					// The byte count goes to the media stream's counter, and the byte count plus
					// header size goes to the session's counter.
					int byteCount = setResponseBody(fList.getFragments(), 
							((HTTPStreamerRequest)req).getByteRange(), 
							(HTTPStreamerResponse) resp);
					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(53 - 28, "") + byteCount );
						
					if (httpStreamerSession != null)
					{
						IMediaStream mediaStream = httpStreamerSession.getStream();
						if(mediaStream!=null)
							mediaStream.getMediaIOPerformance().incrementMessagesOut(byteCount, 1L);
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(byteCount + resp.getHeaderSize(), 1L);
					}
					if (doDebug) System.out.println(Base64.concat(996 / 236, "") + baseHeader + Base64.concat(38 - -60, "") + byteCount);
					handled = true;
					
					// The debug record is removed under the same lock used to add it.
					if(debugSessions!=null)
						synchronized(debugSessions)
						{
							if (debugRequest != null)
								debugSession.requests.remove(fId.getStartTimecode() + "");		
						}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(103 - 16, ""), e);
		}
		}
		if (!handled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Serves a data fragment. It follows the same session and validation path as onISMVData, but
	 * data is served only for live streams that are not DVR. For VOD and DVR the request falls
	 * through to a 404.
	 */
	public void onISMDData(long timeCreated, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.concat(51 * 19, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		processing:
		{
		try
		{
			String baseHeader = req.getHeader(JSON.insert("", 17 * 9));
			if (baseHeader != null)
			{
				baseHeader = HTTPStreamerUtils.urlDecode(baseHeader);

				SmoothStreamingURL url = new SmoothStreamingURL(baseHeader, true);
				
				String appAndInstance = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryString = url.getQueryStr();
				Map<String, String> queryStringParameters = HTTPUtils.splitQueryStr(queryString);
				
				// Finds the registered application context based on the stream request parameters
				httpStreamerAppContext = getHTTPStreamerAppContext(
					vhost, 
					appAndInstance, 
					appInstance, 
					getAdapterName(), 
					true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 125 + 83) + baseHeader + Base64.concat(16 - -4, "") + appAndInstance + "" + appInstance);
					break processing;
				}

				HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;

				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;

				IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
				setThreadContext((appInstObj));
				String streamDomainStr = getStreamDomainStr(appInstObj, streamName);
				int streamMode = 0;
				boolean isLive = isLive(appInstObj);
				boolean isRepeater = isRepeater(appInstObj);

				// DVR //
				boolean isDvr = isDvr(appInstObj, queryStringParameters);
				String dvrId = determineDvrId(isDvr, isRepeater);
				//

				SmoothStreamerFragmentId fId = SmoothStreamerFragmentId.parseURL(baseHeader);

				if (fId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(49 * 23, "") + baseHeader + "");
					break processing;
				}

				// debugging
				DebugRequest debugRequest = null;
				DebugSession debugSession = null;
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						debugRequest = debugSession.requests.get(fId.getChunkId() + "");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fId.getFragmentType();
							debugRequest.startTimecode = fId.getStartTimecode() + "";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}	
					}
				}
				String userSession = fId.getSessionId();
				
				boolean isHttpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
				if(isHttpOriginOn)
				{
					if(super.lastHTTPOriginLicenseCheck<0 || (timeCreated-super.lastHTTPOriginLicenseCheck)>5000L)
					{
						super.lastHTTPOriginLicenseCheck=timeCreated;
						try
						{
							String sssss = "";
							sssss = (String)(MediaStreamBase.sinfo.get(sssss));
							String Csss = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), sssss);
							
							if(Csss.indexOf(JSON.insert("", 25 - -35)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
							{
								if(Csss.indexOf((String)(MediaStreamBase.sinfo.get(Base64.concat(61 * 59, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// Gets or creates user session object
				// If session was not found using userSession as search criteria, a new user
				// session object will be created
				HTTPSessionGetResponse httpSessionGetResp = 
						this.getOrCreateSession(
							req, 
							this, 
							httpStreamerAppContext, 
							userSession, 
							streamDomainStr, 
							isHttpOriginOn, 
							isDvr, 
							timeCreated);
				
				IHTTPStreamerSession httpStreamerSession = httpSessionGetResp.httpStreamerSession;
				boolean isNewlyCreatedSession = httpSessionGetResp.didCreate;

				// resolvedStreamName may be a variation of url streamName, hence use it over streamName
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpStreamerSession, req), 
						appInstObj, 
						isRepeater, 
						streamName);

				if (streamNameParts.resolvedName == null)
				{
					break processing;
				}

				if (isNewlyCreatedSession)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				if (isDvr && httpStreamerSession != null && (isNewlyCreatedSession || httpStreamerSession.getDvrSessionInfo() == null))
					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId));

				if (httpStreamerSession == null)
					break processing;
				
				boolean validated = false;
				boolean active = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, JSON.insert("", -65 - -2), httpStreamerSession, req.getRemoteAddr(), timeCreated, isDvr, isLive);
					validated = httpStreamerSessionValid.isValidated;
					active = httpStreamerSessionValid.isActive;
					httpStreamerSession.getSessionType();
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}


				if (!validated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 413 / 77) + baseHeader + Base64.concat(443 / 82, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				else if (!active)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
			
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, appInstObj);
				
				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				
								
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 33 * 25) + baseHeader + Base64.concat(124 + 42, "") + httpStreamerSession.getSessionId() + Base64.concat(93 - 9, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					handled = true;
					break processing;
				}
				
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					handled = true;
					break processing;
				}
				
				
				// Stays null for VOD and DVR, so those requests end in the 404 fallback.
				byte rawData[] = null;
				
				// data fragments are only served for live streams
				if (!isDvr && isLive)
				{
					MediaStreamMap mapStreams = appInstObj.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = mapStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

					// A missing packetizer is logged and leaves handled false, so the answer is
					// 404. A null data packet instead parks the request for retry.
					if (liveStreamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(724 / 113, "") + baseHeader + Base64.concat(801 / 127, "") + super.liveStreamPacketizer);
					}
					else
					{
						LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
						rawData = packetizer.getDataPacket(fId.getStartTimecode(), fId.isInfo());

						if (rawData == null)
						{
							if (doDebug) System.out.println(JSON.insert("", 800 / 239) + baseHeader + "");
							pendingRequest = true;
						}
						else
						{
							if (!httpSessionGetResp.httpStreamerSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.concat(66 + 64, ""), "", 200, httpSessionGetResp.httpStreamerSession.getStreamName());
							// get the user configured response headers and add it to the response				
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							if (!httpSessionGetResp.httpStreamerSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.concat(725 / 109, ""), "", 200, httpSessionGetResp.httpStreamerSession.getStreamName());
							// get the user configured response headers and add it to the response
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							
							resp.setHeader(JSON.insert("", 35 * 11), "");
							// Cache headers take the context's data chunk setting. Unlike media
							// fragments, the bytes sent here are not added to any IO counter.
							resp.setHeader(JSON.insert("", 43 - -8), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
							resp.setHeader(JSON.insert("", 1157 / 186), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
							resp.setHeader(Base64.concat(159 / 42, ""), getHTTPDate());
							setResponseBody(rawData, 
									((HTTPStreamerRequest)req).getByteRange(), 
									(HTTPStreamerResponse) resp);
							
							handled = true;
							if (doDebug) System.out.println(JSON.insert("", 1059 / 243) + baseHeader + JSON.insert("", 45 * 41) + rawData.length);
							
							handled = true;
							if(debugSessions!=null)
								synchronized(debugSessions)
								{
									if (debugRequest != null)
										debugSession.requests.remove(fId.getStartTimecode() + "");
							
								}								
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 3 + 3), e);
		}
		}
		if (!handled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
	}

	
	/**
	 * Handles a chunked upload. From the header part it trims the URL, finds the application
	 * context and runs authentication. From the body it copies mlen bytes after the header, and
	 * answers 200 only when that copy ends with the final chunk marker.
	 */
	public void onPublishChunked(long timeCreated, IoSession session, IVHost vhost, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// for debugging
		System.out.println(Base64.concat(34 - -60, ""));

		int mlen = req.getContentLength();
		int headerLen = req.getHeaderLength();

		ByteBuffer msgBody = req.getBody();
		byte[] b = null;
		if (headerLen > 0)
		{
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);

			String baseHeader = httpReq.getHeader(Base64.concat(923 / 199, ""));
			if (baseHeader != null)
			{
				System.out.println(JSON.insert("", 37 - 1) + baseHeader);
				String xReason = baseHeader;
				// The URL is cut at the first case-insensitive match of a marker. If the marker is
				// absent, indexOf gives -1 and substring throws, which serviceMsg catches and
				// logs.
				baseHeader = xReason.substring(0, xReason.toLowerCase().indexOf(JSON.insert("", 4 + 110)));

				SmoothStreamingURL url = new SmoothStreamingURL(baseHeader, false);

				String appAndInstance = url.getAppName();
				String appInstance = url.getAppInstanceName();
				url.getStreamName();
				HTTPUtils.splitQueryStr(url.getQueryStr());
				
				System.out.println(JSON.insert("", 33 - -39) + appAndInstance + "" + appInstance);
				
				// Finds the registered application context based on the stream request parameters
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(
					vhost, 
					appAndInstance, 
					appInstance, 
					getAdapterName(), 
					true);
				
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 30 - 54) + xReason + JSON.insert("", 949 / 233) + appAndInstance + "" + appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;

					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					setThreadContext(httpStreamerAppContext.getAppInstance());
					// If authentication fails, the method returns at once without reading the
					// body; the response code is whatever authenticateHTTPProvider set.
					IAuthenticate authenticateHandler = httpAppContext.getAuthenticateHandler();
					if (authenticateHandler != null)
					{
						// Check authentication request
						if (!((IAuthenticateHTTPProvider) authenticateHandler).authenticateHTTPProvider(vhost, httpReq, new HTTPStreamerResponse(resp)))
						{
							resp.setHeader(JSON.insert("", -11 - 27), "");
							resp.setHeader(Base64.concat(-37 - 59, ""), "");
							resp.setHeader(JSON.insert("", -11 - -3), getHTTPDate());
							
							resp.removeHeader(JSON.insert("", 13 * 33));
							resp.removeHeader(JSON.insert("", 1 + 9));
							return;
						}
					}
				}

			}
		}

		if (mlen > 0)
		{
			b = new byte[mlen];
			// The body starts right after the header. The buffer must hold headerLen plus mlen
			// bytes, or get throws.
			msgBody.position(headerLen);
			msgBody.get(b);
			System.out.println(Base64.concat(1161 / 216, "") + b.length);
			// body ends with the last chunk marker "0\r\n\r\n"
			if (b.length >= 5
				&& b[b.length - 5] == 0x30
				&& b[b.length - 4] == 0x0D
				&& b[b.length - 3] == 0x0A
				&& b[b.length - 2] == 0x0D
				&& b[b.length - 1] == 0x0A
				)
			{
				// Only the final chunk completes the exchange with 200. Earlier chunks get no
				// response code from this method.
				resp.setResponseCode(200);
				resp.setHeader(Base64.concat(92 - 44, ""), "");
				
				resp.setHeader(JSON.insert("", 536 / 112), "");
				resp.setHeader(JSON.insert("", 23 * 35), getHTTPDate());
				resp.removeHeader(JSON.insert("", 35 * 55));
				resp.removeHeader(Base64.concat(14 - 55, ""));
				resp.removeHeader(Base64.concat(-15 - -57, ""));
				System.out.println(Base64.concat(15 * 57, ""));
			}
		}
	}
	
	/**
	 * Handles a publish request that is not chunked, printing its header and body to the console.
	 * The URL is trimmed at a marker and the context is resolved; then the end of the full header
	 * value decides the answer. One ending runs authentication and answers 200 on success; another
	 * answers 404. Anything else ends as 404 through the shared fallback.
	 */
	public void onPublish(long timeCreated, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.insert("", 102 + 18));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		System.out.println(JSON.insert("", 379 / 103));
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(JSON.insert("", 11 * 11) + headerBytes.length + JSON.insert("", 41 - 15) + DebugUtils.formatBytes(headerBytes));
		byte[] bodyBytes = req.getMsgBytes();
		if (bodyBytes != null)
			System.out.println(Base64.concat(275 / 58, "")  + bodyBytes.length + JSON.insert("", 435 / 94) + DebugUtils.formatBytes(bodyBytes));
				
		try
		{
			String baseHeader = req.getHeader(JSON.insert("", -2 - 34));
			if (baseHeader != null)
			{
				baseHeader = HTTPStreamerUtils.urlDecode(baseHeader);
				if (doDebug) System.out.println(Base64.concat(38 - -26, "") + baseHeader);

				String xReason = baseHeader;
				// As in onPublishChunked, a missing marker makes substring throw; here the catch
				// below logs it and the request ends as 404.
				baseHeader = xReason.substring(0, xReason.toLowerCase().indexOf(Base64.concat(1248 / 217, "")));

				SmoothStreamingURL url = new SmoothStreamingURL(baseHeader, false);

				String appAndInstance = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryString = url.getQueryStr();
				Map<String, String> queryStringParameters = HTTPUtils.splitQueryStr(queryString);
				
				System.out.println(Base64.concat(1161 / 173, "") + appAndInstance + "" + appInstance);
				
				// Finds the registered application context based on the stream request parameters
				httpStreamerAppContext = getHTTPStreamerAppContext(
						vhost, 
						appAndInstance, 
						appInstance, 
						getAdapterName(), 
						true);
					
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -37 + 126) + xReason + JSON.insert("", 277 / 65) + appAndInstance + "" + appInstance);
					}
					else
					{

				HTTPStreamerApplicationContextSmoothStreamer httpAppContext = null;

				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					httpAppContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;

				IApplicationInstance appInstObj = httpStreamerAppContext.getAppInstance();
				setThreadContext((appInstObj));

				// These return values are discarded.
				getStreamDomainStr(appInstObj, streamName);
				isLive(appInstObj);
				isRepeater(appInstObj);

				// DVR //
				isDvr(appInstObj, queryStringParameters);
				
				// The content length is only printed.
				long contentLength = req.getContentLength();
				
				System.out.println(Base64.concat(53 * 55, "") + contentLength );
				System.out.println(JSON.insert("", -62 - 36) + xReason);
				
				if(xReason.endsWith(JSON.insert("", 25 * 49)))
				{							
					IAuthenticate authenticateHandler = httpAppContext.getAuthenticateHandler();
					// On failure, handled is set without a response code here, so the code is the
					// one authenticateHTTPProvider left.
					if (authenticateHandler != null && !((IAuthenticateHTTPProvider) authenticateHandler).authenticateHTTPProvider(vhost, req, resp))
					{
						// authentication failed
						resp.setHeader(JSON.insert("", 57 * 9), "");
						resp.setHeader(Base64.concat(66 + 53, ""), "");
						resp.setHeader(JSON.insert("", -36 + 47), getHTTPDate());
						
						resp.removeHeader(JSON.insert("", 37 * 29));
						resp.removeHeader(Base64.concat(780 / 127, ""));
						
						handled = true;
					}
					else
					{
						resp.setHeader(JSON.insert("", 54 - 25), "");
						resp.setHeader(Base64.concat(21 * 41, ""), "");
						resp.setHeader(Base64.concat(877 / 141, ""), getHTTPDate());
						resp.removeHeader(Base64.concat(1580 / 226, ""));
						resp.removeHeader(JSON.insert("", 1590 / 252));
						
						resp.setResponseCode(200); 
						handled = true;
					}
				}
				else if(xReason.endsWith(Base64.concat(31 * 19, "")))
				{
					resp.setHeader(Base64.concat(26 - -28, ""), "");
					resp.setHeader(JSON.insert("", 681 / 118), "");
					resp.setHeader(JSON.insert("", 112 - 9), getHTTPDate());
					resp.removeHeader(Base64.concat(452 / 74, ""));
					resp.removeHeader(Base64.concat(488 / 117, ""));
					
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
					
					handled = true;	
					
				}
					}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 38 + 82), e);
		}
		// pendingRequest is never set in this method, so any request not handled above ends as
		// 404.
		if (!handled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
			}
		}
		
	}
	
	/**
	 * Factory hook used by the base class. Every session is a HTTPStreamerSessionSmoothStreamer,
	 * which the handlers' casts rely on.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}


		
}
