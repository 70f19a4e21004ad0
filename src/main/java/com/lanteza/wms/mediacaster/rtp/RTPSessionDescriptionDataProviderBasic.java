/*
 * Supplies the session description text for an RTP media caster stream, choosing its source from
 * the resolved stream name: text built from a URI's host, port and query parameters, text obtained
 * from an RTSP worker connection, a document fetched over HTTP, or a file under the application's
 * stream storage path. init reads the timeouts and check intervals from the caster's properties,
 * then getSessionDescriptionData resolves the stream and returns a filled
 * RTPSessionDescriptionData. doIdle is then called repeatedly to detect a changed file or HTTP
 * document and force a caster reset. sessionStart and sessionStop forward to the RTSP worker, and
 * sessionStop also clears the cached state. The worker, the cache fields and the check flags are
 * shared between these calls and background check tasks, and all access to them goes through one
 * lock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Each instance serves one media caster and keeps at most one RTSP worker, one watched file and
 * one watched URL at a time.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{

	/**
	 * Background task that refetches the URL and compares its CRC32 with the checksum recorded
	 * when the document was first loaded. A mismatch sets the outer checkFailed flag, which the
	 * next doIdle turns into a reset. It always clears checkInProgress at the end, so doIdle can
	 * schedule another check.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		@Override
		public void run()
		{
			boolean checkFailed = false;
			
			try
			{
				// The fetch is capped at MAXSDPFILESIZE bytes, like the first load. Any exception
				// lands in the empty catch with checkFailed still false, so an error counts as no
				// change.
				byte[] byteData = HTTPUtils.HTTPRequestToByteArray(url, Base64.concat(-27 - -28, ""), null, null, null, MAXSDPFILESIZE);
				// A null response is only logged, so an unreachable URL keeps the current session
				// running.
				if (byteData != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(byteData, 0, byteData.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 106-57)+url+Base64.concat(-25 - 4, "")+newChecksum.getValue()+""+this.expectedChecksum.getValue());

					if (newChecksum.getValue() != this.expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(31*31, "")+url+JSON.insert("", 649/108)+newChecksum.getValue()+""+this.expectedChecksum.getValue());
						checkFailed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(7*23, "")+url+JSON.insert("", 20-(-43)));
				}
			}
			catch (Exception ex)
			{
			}
			
			// The lock is taken only to publish the result, so a slow fetch never blocks doIdle.
			synchronized(lock)
			{
				// The outer flag is only ever set here; sessionStop is the only place that clears
				// it.
				if (checkFailed)
					RTPSessionDescriptionDataProviderBasic.this.checkFailed = true;
				checkInProgress = false;
			}
		}
	}
	
	/**
	 * Upper limit of 25600 bytes for both the initial HTTP fetch and every recheck.
	 */
	public static final long MAXSDPFILESIZE       = 25600L;

	/**
	 * The session timeout is compared against elapsed milliseconds in the RTSP polling loop; the
	 * connection timeout is passed to the worker's doConnect.
	 */
	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;

	/**
	 * Replaced on every RTSP request and closed on connection failure or sessionStop; only read or
	 * changed while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	
	private Object lock = new Object();
	private int rtspSessionTimeout = DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout = DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Milliseconds between file change checks in doIdle; zero or less turns file checks off.
	 */
	private int idleTimeout = 0;
	/**
	 * Milliseconds between HTTP rechecks in doIdle; zero or less turns rechecks off.
	 */
	private int checkInterval = 0;
	
	private long lastCheckTime = -1L;
	/**
	 * Non-null only after a successful HTTP load, and then it marks the URL that doIdle rechecks
	 * against checksum.
	 */
	private String pendingSdpUrl = null;
	private Checksum checksum = null;
	private boolean checkInProgress = false;
	private boolean checkFailed = false;
	
	/**
	 * Non-null only after a file has been read successfully, and then it marks the file that
	 * doIdle watches for changes.
	 */
	private String cachedFilePath = null;
	private long lastLoadTime = -1;
	private long cachedFileLastModified = -1;
	private long cachedFileLength = -1;
	
	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		// Each property read uses the current field value as its default, so a missing property
		// keeps the constant default.
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.concat(844/202, ""), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 3-32), rtspConnectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.concat(63*35, ""), idleTimeout);
		// A second property name is read with the first one's result as default, so when both are
		// set the second wins.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.concat(20+120, ""), idleTimeout);
		checkInterval = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 44-27), checkInterval);
		// Same two-step read as for idleTimeout; the second name overrides the first.
		checkInterval = mediaCaster.getProperties().getPropertyInt(JSON.insert("", 19*31), checkInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.concat(-47-5, "")+rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.insert("", 158/45)+rtspConnectionTimeout);
	}

	/**
	 * Reads the settings, resolves the stream name and picks one source by testing marker
	 * substrings in a fixed order, so a name containing several markers takes the first matching
	 * branch. Bytes from HTTP or a file are converted to text at the end, and the result passes
	 * through filterSessionDescriptionData. Any failure leaves the description null but still
	 * returns the data object.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int sourceIndex, IRTPSessionDescriptionSessionHandler rtspSession, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		String sdpData = null;
		boolean portsNegotiated = false;

		boolean singlePort = false;
		
		boolean jsonDefined = false;
		JSON json = null;
		
		byte[] byteData = null;

		// Property-based settings are loaded first so that JSON settings loaded later can override
		// them.
		if(this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtpProviderContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		rtpSessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		rtpSessionDescriptionData.setRTPProviderContext(rtpProviderContext);

		// The cast requires appInstance to be an ApplicationInstance, otherwise a
		// ClassCastException escapes.
		String fileName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);

		if(fileName != null && fileName.length() > 0 && fileName.trim().startsWith(""))
		{	
			try
			{
				String oldFileName = fileName;
				// The stream name is parsed as JSON. If no URI can be taken from it, the raw name
				// is kept; if parsing throws, fileName becomes null and the returned description
				// is null.
				json = new JSON(fileName);	
				fileName = RTPStreamContext.getURI(json);
				
				if(fileName!=null)
				{
					jsonDefined = true;
				}
				else
				{
					fileName = oldFileName;
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", -11-29)+e.toString()+" "+fileName, e);
				fileName = null;
			}
		}
		
		if(jsonDefined)
		{
			rtpStreamContext.loadSettings(json);
			rtpProviderContext.loadSettings(json);
		}

		// Timeouts from the provider context overwrite the instance fields, so the values persist
		// into later calls and into the RTSP loop.
		rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
		
		if (fileName != null)
		{
			// Single-port branch: the description is built locally from the URI rather than
			// fetched.
			if (fileName.indexOf(Base64.concat(51*47, "")) >= 0)
			{
				singlePort = true;

				if (sourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(91+15, "")+appInstance.getContextStr()+JSON.insert("", 7-21)+fileName);

				String uriString = fileName;

				String uriHost = null;
				String uriQuery = null;
				int uriPort = -1;
				try {
					// A parse failure only logs and leaves uriHost null, which sends control to
					// the warning branch with no description.
					URI uri = new URI(uriString);
					if (uri != null)
					{
						uriHost = uri.getHost();
						uriPort = uri.getPort();
						uriQuery = uri.getQuery();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 54+31), e);
				}

				if (uriHost != null)
				{
					String sdp = "";
					// Seeded from the clock; the same random value appears twice in the second
					// line of the text.
					int sdpSessionId = new Random(System.currentTimeMillis()).nextInt();
					sdp+=JSON.insert("", -17-(-34));
					sdp+=JSON.insert("", 25*53)+sdpSessionId+" "+sdpSessionId+Base64.concat(151/42, "");
					sdp+=JSON.insert("", 202/52)+Base64.concat(16+59, "");
					sdp+=JSON.insert("", 535/174)+JSON.insert("", 121+120)+uriHost+"\n";
					// uri.getPort() returns -1 when the URI has no port, and that -1 is written
					// as-is.
					sdp+=Base64.concat(37-(-15), "")+uriPort+Base64.concat(474/97, "");
					sdp+=Base64.concat(1059/210, "")+Base64.concat(35*63, "");

					// define the pids to filter on
					String audioPid = null;
					String audioLanguage = null;
					String videoPid = null;
					String programPid = null;
					
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					// The query is split into tokens and each recognised parameter name, matched
					// ignoring case, fills one filter. Unknown names are ignored, and a repeated
					// name overwrites the earlier value. A bitrate that fails to parse stays -1
					// and is later skipped.
					if (uriQuery != null)
					{
						String[] tokens = uriQuery.split(Base64.concat(-24+80, ""));
						for (int i = 0; i < tokens.length; i++)
						{
							String token = tokens[i].trim();
							if (token.length() > 0)
							{
								String pParam = token;
								String pValue = null;

								int index = token.indexOf("");
								if (index >= 0)
								{
									pParam = token.substring(0, index).trim();
									pValue = token.substring(index+1).trim();
								}

								if (pParam.equalsIgnoreCase(Base64.concat(59*23, "")))
								{
									audioPid = pValue;
									continue;
								}
								
								if (pParam.equalsIgnoreCase(Base64.concat(1155/213, "")))
								{
									videoPid = pValue;
									continue;
								}

								if (pParam.equalsIgnoreCase(Base64.concat(-22-(-18), "")))
								{
									programPid = pValue;
									continue;
								}

								if (pParam.equalsIgnoreCase(Base64.concat(-48-19, "")))
								{
									audioLanguage = pValue;
									continue;
								}

								if (pParam.equalsIgnoreCase(Base64.concat(53*41, "")))
								{
									try
									{
										audioBitrate = Integer.parseInt(pValue);
									}
									catch(Exception e){}
									continue;
								}
								
								if(pParam.equalsIgnoreCase(JSON.insert("", 478/85)))
								{
									try
									{
										videoBitrate = Integer.parseInt(pValue);
									}
									catch(Exception e){}
									continue;
								}
							}
						}
					}
					
					RTPDePacketizerMPEGTSContext depacketizerContext = rtpSessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					
					// With JSON, any filter the JSON sets (not -1 or null) replaces the query
					// value, and the bitrates fall back to the query values. For example, a query
					// audio PID of 256 with no JSON audio filter keeps "256". Without JSON, the
					// query values are pushed into the depacketizer context instead.
					if(jsonDefined)
					{
						depacketizerContext.loadSettings(json);
						
						if(depacketizerContext.audioPIDFilter.get(-1)!=-1)
						{
							audioPid = depacketizerContext.audioPIDFilter.get(-1).toString();
						}
						if(depacketizerContext.videoPIDFilter.get(-1)!=-1)
						{	
							videoPid = depacketizerContext.videoPIDFilter.get(-1).toString();
						}
						if(depacketizerContext.programIDFilter.get(-1)!=-1)
						{
							programPid = depacketizerContext.programIDFilter.get(-1).toString();
						}
						if(depacketizerContext.audioLanguageFilter.get(null)!=null)
						{
							audioLanguage = depacketizerContext.audioLanguageFilter.get(null);
						}
						
						audioBitrate = depacketizerContext.audioBitrate.get(audioBitrate);
						videoBitrate = depacketizerContext.videoBitrate.get(videoBitrate);
						
						rtspSessionTimeout = rtpProviderContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout = rtpProviderContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					}
					else
					{				
						if (audioPid != null)
							depacketizerContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPid));
						if (videoPid != null)
							depacketizerContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPid));
						if (programPid != null)
							depacketizerContext.programIDFilter.set(MediaCasterStreamContext.getInt(programPid));
						if (audioLanguage != null)
							depacketizerContext.audioLanguageFilter.set(audioLanguage);
						if (audioBitrate > 0)
							depacketizerContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							depacketizerContext.videoBitrate.set(videoBitrate);
					}
					
					// Lines are appended only for values that are present, and bitrates only when
					// positive.
					if (audioPid != null)
						sdp+=Base64.concat(-34-33, "")+audioPid+"\n";
					if (videoPid != null)
						sdp+=Base64.concat(7*11, "")+videoPid+"\n";
					if (programPid != null)
						sdp+=JSON.insert("", 9-(-29))+programPid+"\n";
					if (audioLanguage != null)
						sdp+=Base64.concat(37*63, "")+audioLanguage+"\n";
					if (audioBitrate > 0)
						sdp+=JSON.insert("", 1151/221)+audioBitrate+"\n";
					if (videoBitrate > 0)
						sdp+=JSON.insert("", 67-31)+videoBitrate+"\n";
					sdpData = sdp;
				}
				else
				{
					if (sourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.concat(1300/197, "")+fileName);
				}
			}
			else if (fileName.indexOf(Base64.concat(-20-53, "")) >= 0)
			{
				// Set before connecting, so it stays true even when the connection fails.
				portsNegotiated = true;
				
				String rtspUri = fileName;
				
				boolean connected = false;
				// Any earlier worker is closed first, so at most one RTSP connection exists per
				// provider.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, rtpSessionDescriptionData.getRTPProviderContext());
					connected = rtspWorker.doConnect(rtspUri, rtspConnectionTimeout);
				}
				
				if (connected)
				{
					String rtspSdpData = null;
					long startTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker has description data, the session
					// timeout passes or the sleep is interrupted. With the default 8000 ms this is
					// about 32 polls. The lock is held only around each read, not across the
					// sleep, so doIdle and sessionStart can run meanwhile.
					while (true)
					{
						synchronized (lock)
						{
							rtspSdpData = rtspWorker.getSDPData();					
						}
						
						if(rtspSdpData!=null)
						{
							sdpData = rtspSdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(64-20, "")+appInstance.getContextStr()+JSON.insert("", 11*35));
							break;
						}
						
						if (System.currentTimeMillis()-startTime > rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.concat(10-(-56), ""));
							break;
						}
						
						try
						{
							Thread.sleep(250L);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.concat(4-1, ""), e);
							break;
						}
					}
				}
				else
				{
					// On a failed connection the worker is closed and dropped, so doIdle and
					// sessionStart find none.
					if (sourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.concat(497/130, "")+fileName);
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (fileName.indexOf(JSON.insert("", 35-40)) >= 0)
			{
				String url = fileName;
				if (sourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(9*31, "")+appInstance.getContextStr()+Base64.concat(382/85, "")+fileName);

				byteData = HTTPUtils.HTTPRequestToByteArray(url, JSON.insert("", 45-(-47)), null, null, null, MAXSDPFILESIZE);
				
				// Records the URL and the CRC32 of the content for later rechecks. A failed fetch
				// leaves pendingSdpUrl null, so no rechecks run. Setting lastCheckTime now delays
				// the first recheck by a full checkInterval.
				synchronized (lock)
				{
					pendingSdpUrl = null;
					if (byteData != null)
					{
						pendingSdpUrl = fileName;
						checksum = new CRC32();
						checksum.update(byteData, 0, byteData.length);
						lastCheckTime = System.currentTimeMillis();
					}
				}
				
				if(byteData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.concat(52-(-22), "")+byteData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.concat(-55-(-58), ""));
			}
			else
			{
				// The name is taken relative to the application's stream storage path.
				String sdpFilePath = appInstance.getStreamStoragePath() + "" + fileName;

				if (sourceIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 63+64)+appInstance.getContextStr()+Base64.concat(-31-(-19), "")+sdpFilePath.replace("", ""));

				File inFile = new File(sdpFilePath);
				if (inFile.exists())
				{
					// Files over 2097152 bytes (2 MiB) are rejected with a warning and give a null
					// description.
					int fileLength = (int)inFile.length();
					if (fileLength <= 2097152)
					{
						BufferedInputStream stream = null;
						try
						{
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					        DataOutputStream writeStream = new DataOutputStream(outStream);
					        int readLen = 0;
					        byte[] buffer = new byte[4096];

							stream = new BufferedInputStream(new FileInputStream(inFile));
							// Reads in 4096-byte chunks until read returns zero or less.
							while (true)
							{
								readLen = stream.read(buffer, 0, buffer.length);
								if(readLen <= 0) break;
								writeStream.write(buffer, 0, readLen);
							}
					        
							byteData = outStream.toByteArray();
							
							// Path, modification time and length are recorded only after a full
							// read; doIdle compares against them.
							synchronized (lock)
							{
								cachedFilePath = sdpFilePath;
								cachedFileLastModified = inFile.lastModified();
								cachedFileLength = inFile.length();
								lastLoadTime = System.currentTimeMillis();							
							}
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.concat(720/180, "")+sdpFilePath+Base64.concat(1124/190, "")+e.toString());
						}
						
						// The stream is closed whether or not the read succeeded.
						try
						{
							if (stream != null)
								stream.close();
							stream = null;
						}
						catch (Exception e) {WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 394/113)+sdpFilePath+JSON.insert("", 25*23)+e.toString());}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.concat(29*27, "")+sdpFilePath+JSON.insert("", -16-30)+fileLength);
					}
				}
				else
				{
					if (sourceIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.insert("", 27*27)+sdpFilePath.replace("", ""));
				}
			}
		}

		if (byteData != null)
		{
			try
			{
				// Uses the platform default charset for both the HTTP and the file bytes.
				sdpData = new String(byteData);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.insert("", 67-18)+fileName+Base64.concat(-23-39, "")+e.toString());
			}
		}

		// Every branch passes through the hook, including a null description.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);
		rtpSessionDescriptionData.setSinglePort(singlePort);

		return rtpSessionDescriptionData;
	}

	/**
	 * Runs the periodic file and HTTP change checks, and otherwise gives the RTSP worker its idle
	 * turn. Returns true and calls forceReset when the source has changed or disappeared.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean changed = false;
		long lt = System.currentTimeMillis();
		synchronized (lock)
		{
			if (cachedFilePath != null)
			{
				// Checks run only once idleTimeout has passed since the last load or check. With a
				// value of 5000 and a load at time 0, the first check happens on the first idle
				// call after 5000 ms.
				if (idleTimeout > 0 && lt-lastLoadTime > idleTimeout)
				{
					try
					{
						File file = new File(cachedFilePath);
						if (file.exists())
						{
							long lastModified = file.lastModified();
							long totalSpace = file.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.concat(500/166, "")+file.getAbsolutePath()+Base64.concat(55*33, "")+cachedFileLastModified+""+lastModified+JSON.insert("", 485/75)+cachedFileLength+""+totalSpace);
							// A change in either modification time or length counts as a change.
							// Clearing cachedFilePath stops further checks until the file is
							// loaded again.
							if (cachedFileLastModified != lastModified || cachedFileLength != totalSpace)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.insert("", 55*27)+file.getAbsolutePath()+Base64.concat(41*11, "")+cachedFileLastModified+""+lastModified+JSON.insert("", 61*21)+cachedFileLength+""+totalSpace);
								cachedFilePath = null;
								changed = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(3*17, "")+file.getAbsolutePath()+JSON.insert("", 6-(-41)));
							cachedFilePath = null;
							changed = true;
						}
					}
					catch(Exception e) {}
					
					// Advanced even after an exception, so checks stay spaced by idleTimeout.
					lastLoadTime = lt;
				}
			}
			
			if (pendingSdpUrl != null)
			{
				// A mismatch found by the background task is acted on here. Clearing pendingSdpUrl
				// stops further rechecks, while checkFailed stays set until sessionStop.
				if (checkFailed)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.concat(1230/249, "")+pendingSdpUrl+JSON.insert("", 37+87));
					pendingSdpUrl = null;
					changed = true;
				}
				else if (checkInterval > 0)
				{
					// checkInProgress stops a second task from starting while one is still
					// running; the task runs on the virtual host's thread pool.
					if (lt-lastCheckTime > checkInterval && !checkInProgress)
					{
						checkInProgress = true;
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(pendingSdpUrl, checksum));
						lastCheckTime = lt;
					}
				}
			}

			// The worker's idle step is skipped when a reset is about to happen.
			if (changed == false && rtspWorker != null)
				rtspWorker.doIdle();
		}
		
		// forceReset runs outside the lock, after all state updates are done.
		if (changed)
			mediaCaster.forceReset();
		
		return changed;
	}

	/**
	 * Extension point for subclasses. The base version returns its input unchanged, including
	 * null.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		return sessionDescriptionData;
	}
	
	/**
	 * Message text is built only when debug logging is on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspMessage)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.insert("", -43-19)+rtspMessage.toString());
	}
	
	@Override
	public void sessionStart(RTPSession rtspSesson)
	{
		// Does nothing when no RTSP worker exists, as with file, HTTP or single-port sources.
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtspSesson);
		}
	}	
	
	@Override
	public void sessionStop(RTPSession rtspSession)
	{
		// Closes the worker and resets all cache and check state, so the next
		// getSessionDescriptionData starts from scratch.
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			cachedFilePath = null;
			lastLoadTime = -1L;
			cachedFileLastModified = -1L;
			cachedFileLength = -1L;
			
			pendingSdpUrl = null;
			lastCheckTime = -1L;
			checksum = null;
			checkFailed = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replaces the caster without rereading the properties that init reads.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

}
