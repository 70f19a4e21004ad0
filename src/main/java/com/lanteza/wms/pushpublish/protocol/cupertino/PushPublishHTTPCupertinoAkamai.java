/*
 * Pushes a live stream's chunks and playlists to a remote HTTP ingest host with POST-style writes
 * and DELETE requests, optionally rebuilding the playlists locally. connect starts a daemon
 * HTTPPoller that watches the source stream's Cupertino packetizer. When the last chunk id
 * changes, the poller builds an OutputItem holding filtered per-rendition playlist text, the new
 * chunks and, after a start or reset, a master header; addOutput queues it and schedules an
 * OutputRunner on the vhost thread pool. The runner uploads each chunk into a numbered directory,
 * deletes old uploads, then uploads the chunklists and the header. indexLock, outputLock and
 * playlistLock guard the state these threads share, and a PlaylistMap can outlive a session
 * through a cross-session key.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishCrossSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPBase implements IPushPublishHTTPCupertinoAdaptiveGroup
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	/**
	 * Starting value only: the poller replaces maxItemsPerDir once, from the packetizer's chunk
	 * duration target, with the number of chunks that fit in five hours.
	 */
	public static final int MAXITEMSINDIR = 2000; // default, will be calculated in code
	/**
	 * Width that padInt pads directory indexes to with leading zeros, so directory 3 becomes
	 * 00000003.
	 */
	public static final int DIRINDEXPADDING = 8; 

	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = ""; 
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
	
	public static final String PLAYLISTNAME = "";

	public static final String AKAMAI_DEFAULT_HOSTID = "";

	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * One upload file name per rendition, indexed by the RENDITIONINDEX_* values, so its four
	 * entries must stay in the same order as those indexes.
	 */
	public static final String[] CHUNKLISTNAMES = { JSON.insert("", 63 + 12), Base64.concat(149 / 44, ""), JSON.insert("", 39 + 105), Base64.concat(950 / 216, "") };
	
	/**
	 * A rendition's index is the bit position of its RENDITION_* flag (flag = 1 << index), so
	 * VIDEOONLY index 2 pairs with flag 0x04; the poller's bit test and the header code depend on
	 * this pairing.
	 */
	protected static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	protected static final int RENDITIONINDEX_AUDIOONLY = 1;
	protected static final int RENDITIONINDEX_VIDEOONLY = 2;
	protected static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	protected static final int RENDITIONINDEX_COUNT = 4;

	/**
	 * Flags can be OR-ed together in renditions; for example, 0x03 asks for the audio-video and
	 * audio-only renditions.
	 */
	public static final int RENDITION_AUDIOVIDEO = 0x01;
	public static final int RENDITION_AUDIOONLY = 0x02;
	public static final int RENDITION_VIDEOONLY = 0x04;
	public static final int RENDITION_KEYFRAMEONLY = 0x08;
	
	private int maxItemsPerDir = MAXITEMSINDIR;
	private boolean updateChunkDuration = true;
	
	/**
	 * pollSleepMs is the poller's sleep between passes, updateIntervalMs the minimum gap between
	 * packetizer checks, and retryCount is handed to every HTTPByteReader this class creates.
	 */
	private int pollSleepMs = 100;
	private int updateIntervalMs = 300;
	private int retryCount = 3; 

	// connection
	private HTTPPoller poller = null;

	/**
	 * Bit set of RENDITION_* flags read by the poller on each pass; only renditions whose bit is
	 * set get playlists, chunks and header lines.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	private String akamaiHostId = Base64.concat(8 - 2, "");
	private String akamaiIngressURLPrefix = JSON.insert("", -4 - -33);
	private String akamaiPlaybackURLPrefix = Base64.concat(634 / 162, "");
	private String akamaiStreamId = JSON.insert("", 59 + 54);
	private String akamaiEventName = null;
	private String domainSuffix = JSON.insert("", 1391 / 227);
	/**
	 * outputRunning is true from the moment addOutput schedules a runner until that runner finds
	 * the queue empty; both sides change it under outputLock, so a new runner is only started when
	 * none is already draining the queue.
	 */
	private boolean outputRunning = false;
	private Object outputLock = new Object();
	private List<OutputItem> outputQueue = new ArrayList<OutputItem>();

	/**
	 * Directory each uploaded chunk index went to. rewriteChunkList only prefixes playlist lines
	 * whose index is present here, and chunkIndexOrder records insertion order so trimIndexMap can
	 * drop the oldest first.
	 */
	private Map<Integer, Integer> chunkIndexToDir = new HashMap<Integer, Integer>();
	private List<Integer> chunkIndexOrder = new ArrayList<Integer>();
	/**
	 * chunkCounter counts chunk uploads (all renditions together) in the current directory; once
	 * it reaches maxItemsPerDir, it returns to 0 and dirIndex moves on.
	 */
	private int chunkCounter = 0;
	private int dirIndex = 0; 
	private boolean writeHeader = true;
	private Object indexLock = new Object();
	/**
	 * Last packetizer seen by the poller; a different instance on a later pass triggers
	 * resetNewPacketizer.
	 */
	private LiveStreamPacketizerCupertino currentPacketizer = null;
	/**
	 * Highest chunk id already queued for upload, or -1 for none; the poller skips any chunk whose
	 * index is at or below it.
	 */
	private int lastSentChunkId = -1;
	/**
	 * Per-rendition FIFO of uploaded chunk paths, used by the runner to delete the oldest once the
	 * list is longer than the allowed count.
	 */
	private SentItemList[] sentItemLists = new SentItemList[RENDITIONINDEX_COUNT];
	private int maxSentChunkCount = 10;
	private boolean deleteSentChunks = true; 
	/**
	 * Cleared by disconnect; a running OutputRunner checks it under outputLock before each item
	 * and exits when it is false.
	 */
	private boolean sessionActive = true;
	
	/**
	 * Each attempt counter rises on every request, and each success counter only on a 2xx status;
	 * disconnect logs both.
	 */
	private int counterPOSTChunkAttempts = 0;
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	private boolean playlistAvailable = false;
	private long bytesSent = 0;
	
	/**
	 * Bitrates sampled once from the packetizer on the third qualifying poller pass and kept until
	 * resetNewPacketizer sets them back to -1; getRenditionDescription prefers these over live
	 * values.
	 */
	private long calculatedBitrate = -1;
	private long calculatedAudioBitrate = -1; 
	private int bitrateSamples = 0;
	
	private boolean sendToBackupServer = false;
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	/**
	 * Passes in a row with no packetizer; at 10 a warning is logged and the counter is parked at
	 * -1, where the increment guard stops it, so the warning is logged at most once per instance.
	 */
	private int noPacketizerCount = 0;
	
	// local playlist creation
	private Object playlistLock = new Object();
	/**
	 * 0 means chunklists are rewritten from the packetizer's own playlist; a positive value turns
	 * on local playlist building and sets how many entries each rendition keeps.
	 */
	private int playlistCount = 0;
	/**
	 * How long, in milliseconds, a PlaylistMap with no pusher stays valid after its last access; 0
	 * or less disables the time limit, though a map never written to is still invalid.
	 */
	private int playlistTimeout = 120000;
	private boolean playlistAcrossSessions = false;
	private PlaylistMap playlistMap = null;
	/**
	 * Key of this stream's PlaylistMap in the push-publish context, rebuilt by init from the
	 * application context string and stream name.
	 */
	private String crossSessionKey = JSON.insert("", 478 / 74);
	
	/**
	 * Construction fails with LicensingException unless the license check below passes.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		
		// Fills every slot so the runner can add to any rendition's list without a null check.
		for(int i=0; i<sentItemLists.length; i++)
			sentItemLists[i] = new SentItemList();
		
		// Any exception in the check, including a failed cast or missing value, is turned into the
		// same LicensingException, so the constructor either passes the check or throws.
		try
		{
			String fKey = (String)MediaStreamBase.sinfo.get("");
			byte[] fKeyV = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String expires = RTMPRequestAdapter.fS(fKeyV, fKey);
			if (expires.indexOf(JSON.insert("", 18 - 13)+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 && expires.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(127 + 122, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	
	
	/**
	 * Must run before connect: it sets appInstance through super, applies a domainSuffix property
	 * override and sets crossSessionKey. It reads playlistAcrossSessions, so
	 * setPlaylistAcrossSessions only has an effect if called before init.
	 */
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> inConfig, HashMap<String, String> extraQueryProperties, boolean hasSrcSpecificTokens)
	{
		super.init(appInstance, streamName, stream, inConfig, extraQueryProperties, hasSrcSpecificTokens);

		// domainSuffix can be set in Application via prop
		domainSuffix = this.appInstance.getProperties().getPropertyStr(Base64.concat(-64 - 52, ""), domainSuffix);
		
		crossSessionKey = JSON.insert("", 974 / 227)+appInstance.getContextStr()+""+streamName;

		// Under the context's cross-session lock, either adopt the map left by an earlier session
		// for the same key, taking it over and flagging every rendition so its next entry starts
		// with a discontinuity line, or create and register a new one.
		if (playlistAcrossSessions)
		{
			PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
			synchronized(pushPublishContext.getCrossSessionLock())
			{
				playlistMap = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
				if (playlistMap != null)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 887 / 146)+getContextStr()+Base64.concat(-63 - 53, ""));
					playlistMap.setPusher(this);
					playlistMap.markAllAsDiscontinuity();
				}
				else
				{
					playlistMap = new PlaylistMap(this);
					pushPublishContext.putCrossSession(crossSessionKey, playlistMap);
				}
			}
		}
		else
			playlistMap = new PlaylistMap(this);
			
	}
	
	/**
	 * Holds the upload path of one sent chunk so it can be deleted later.
	 */
	class SentItemChunk
	{
		String path = null;
		
		public SentItemChunk(String path)
		{
			this.path = path;
		}

	}
	
	class SentItemList
	{
		List<SentItemChunk> chunks = new ArrayList<SentItemChunk>();
		
		public void add(SentItemChunk chunk)
		{
			chunks.add(chunk);
		}
	}

	/**
	 * Local playlists keyed by rendition index, registered in the push-publish context so they can
	 * outlive the session; pusher is set to null by disconnect, and lastAccessTime is updated by
	 * every addEntryToPlaylist.
	 */
	class PlaylistMap implements IPushPublishCrossSession
	{
		Map<Integer, PlaylistList> playlists = new HashMap<Integer, PlaylistList>();
		long lastAccessTime = -1;
		PushPublishHTTPCupertinoAkamai pusher = null;
		
		public PlaylistMap(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}

		/**
		 * A map with a live pusher is always valid; without one it is invalid if it was never
		 * written to or if playlistTimeout is positive and has elapsed since the last write.
		 */
		public boolean isSessionValid()
		{
			if (pusher == null)
			{
				// check timeout
				long t = System.currentTimeMillis();
				if (lastAccessTime < 0 || (playlistTimeout > 0 && t - lastAccessTime > playlistTimeout))
					return false;
			}
			return true;
		}

		public PushPublishHTTPCupertinoAkamai getPusher()
		{
			return pusher;
		}

		public void setPusher(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}
		
		/**
		 * Sets a flag per list; addEntryToPlaylist clears it and adds a discontinuity line to the
		 * next entry it appends to that list.
		 */
		public void markAllAsDiscontinuity()
		{
			Iterator<Map.Entry<Integer, PlaylistList>> iter = playlists.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<Integer, PlaylistList> entry = iter.next();
				PlaylistList pl = entry.getValue();
				pl.discontinuity = true;
			}
		}
	}
	
	/**
	 * Sliding window of entries for one rendition; nextSequence keeps counting across packetizer
	 * restarts and shared sessions, so numbers never go backwards.
	 */
	class PlaylistList
	{
		List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
		long nextSequence = 0;
		boolean discontinuity = false;
	}

	/**
	 * One chunk's playlist lines kept apart so the playlist can be rebuilt; text holds the source
	 * playlist's lines before its first entry, and only the first entry's text is written out.
	 */
	class PlaylistEntry
	{
		String text = null;
		String mapLine = null;
		String discontinuityLine = null;
		String extinfLine = null;
		String uriLine = null;
		String keyLine = null;
		String byteRangeLine = null;
		double duration = 0.0;
		long sequence = 0;
	}

	
	/**
	 * One chunk queued for upload, with its rendition and the playlist entry parsed for it.
	 */
	class OutputItemChunk
	{
		int renditionIndex = RENDITIONINDEX_AUDIOVIDEO;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		PlaylistEntry entry = new PlaylistEntry();
	}
	
	/**
	 * Unit of work passed from poller to runner: header is non-null only on the first item after a
	 * start or reset, and renditions holds the filtered playlist text per rendition index, null
	 * for renditions not produced.
	 */
	class OutputItem
	{
		String header = null;
		String[] renditions = new String[RENDITIONINDEX_COUNT];
		LiveStreamPacketizerCupertino packetizer = null;
		List<OutputItemChunk> chunks = new ArrayList<OutputItemChunk>(); 
	}
	
	
	/**
	 * Drains outputQueue on a pool thread, one OutputItem at a time in queue order, and stops when
	 * the queue is empty or the session ends.
	 */
	class OutputRunner implements Runnable
	{
		public void run()
		{
			// Number of items this runner has handled; after 20 it hands the rest of the queue to
			// a fresh runner instead of holding the pool thread longer.
			int count = 0;
			
			// One reader per runner, built from the ingress domain and port at runner start and
			// closed when the loop ends.
			HTTPByteReader httpReader = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			httpReader.setMaxRetries(retryCount);
			
			while(true)
			{
				OutputItem outputItem = null;
				
				boolean restartRunner = false;
				
				synchronized(outputLock)
				{
					if (!sessionActive)
						break;
					
					if (outputQueue.size() > 0)
					{
						// When the limit is hit, outputRunning is left true and a new runner is
						// scheduled below, so queued items are not left without a runner.
						if (count < 10*2)
							outputItem = outputQueue.remove(0);
						else
							restartRunner = true;	
					}
					else
						outputRunning = false;
				}

				// in case we still have items, but break due to perf.  just restart the runner
				if (restartRunner)
					startOutputRunner();

				if (outputItem == null)
					break;

				count += 1;
				
				// The packetizer's session string is part of every chunk directory path built
				// below.
				String randomSessionStr = outputItem.packetizer.getRandomSessionStr();
				// Lines of each rendition's playlist text; only renditions with text produce
				// chunks, so the entry for a chunk's rendition is never null.
				String[][] chunkLists = new String[RENDITIONINDEX_COUNT][]; 
				for(int i=0; i<chunkLists.length; i++)
				{
					if (outputItem.renditions[i] != null)
						chunkLists[i] = outputItem.renditions[i].split("\n");  
				}
				String akamaiIngresPath = getAkamaiIngresPath();
				
				// chunks
				for(OutputItemChunk itemChunk : outputItem.chunks)
				{
					int chunkIndex = itemChunk.chunk.getChunkIndex();

					Integer index = new Integer(chunkIndex);
					
					// Recorded under indexLock before the upload so rewriteChunkList and
					// trimIndexMap see a consistent map and order list.
					synchronized(indexLock)
					{
						chunkIndexToDir.put(index, new Integer(dirIndex));
						chunkIndexOrder.add(index);
					}

					// chunk path & filename
					PacketFragmentList chunkFragmentList = chunkToFragmentList(itemChunk.chunk);
					// Default file name from the chunk's playlist index, replaced by the first
					// playlist line of the same rendition that contains matchStr.
					String fname = JSON.insert("", 92 - 37)+itemChunk.chunk.getChunkIndexForPlaylist()+JSON.insert("", -48 - -61);
					String matchStr = ""+itemChunk.chunk.getChunkIndexForPlaylist()+"";
					for(int i=0; i<chunkLists[itemChunk.renditionIndex].length; i++)
					{
						int ndx = chunkLists[itemChunk.renditionIndex][i].indexOf(matchStr);
						if (ndx >= 0)
						{
							fname = chunkLists[itemChunk.renditionIndex][i];
							break;
						}
					}

					// The ingest path and the session path share the session string and
					// zero-padded directory index; the session form has no ingest prefix so it can
					// go into playlist URIs.
					String _akamaiIngresPath = akamaiIngresPath+""+randomSessionStr+""+padInt(dirIndex, DIRINDEXPADDING);
					String _sessionIngresPath = ""+randomSessionStr+""+padInt(dirIndex, DIRINDEXPADDING);
					String httpPath = _akamaiIngresPath+""+fname;
					
					// In local playlist mode the entry's URI is rewritten with the session path
					// and a new sequence number, and the chunk is uploaded to that URI so the
					// uploaded path and the playlist agree.
					if (playlistCount > 0)
					{
						PlaylistEntry entry = addEntryToPlaylist(itemChunk.renditionIndex, itemChunk.entry, _sessionIngresPath);
						if (entry != null)
						{
							httpPath = akamaiIngresPath+""+entry.uriLine;
						}
					}

					// bytesSent only grows on a 2xx status, by the fragment list's size.
					HTTPByteReaderResult httpResult = httpReader.write(httpPath, chunkFragmentList);
					++counterPOSTChunkAttempts;
					if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
					{
						++counterPOSTChunkSuccess;
						bytesSent += chunkFragmentList.size();
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(1176 / 230, "")+getContextStr()+JSON.insert("", 17 * 19)+renditionName(itemChunk.renditionIndex)+JSON.insert("", 606 / 91)+itemChunk.chunk.getChunkIndex()+JSON.insert("", 637 / 107)+httpPath+JSON.insert("", 121 + 79)+(httpResult == null ? Base64.concat(465 / 75, "") : httpResult.status));

					// Old chunks are deleted only once they have left the local playlist window:
					// with playlistCount 6 and maxSentChunkCount 10, 16 paths are kept per
					// rendition; with playlistCount 0, a negative maxSentChunkCount turns deletion
					// off.
					int sentMaxChunks = playlistCount > 0 ? playlistCount+maxSentChunkCount : maxSentChunkCount; 
					
					if (deleteSentChunks && sentMaxChunks >= 0)
					{
						sentItemLists[itemChunk.renditionIndex].add(new SentItemChunk(httpPath));
						// Deletes oldest-first until the list fits; a failed DELETE is counted but
						// the path is still dropped and never retried.
						while(sentItemLists[itemChunk.renditionIndex].chunks.size() > sentMaxChunks)
						{
							SentItemChunk sentItemChunk = sentItemLists[itemChunk.renditionIndex].chunks.remove(0);
							httpResult = httpReader.delete(sentItemChunk.path);
							++counterDELETEChunkAttempts;
							if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
							{
								++counterDELETEChunkSuccess;
							}
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 22 - 47)+getContextStr()+Base64.concat(-23 - 18, "")+renditionName(itemChunk.renditionIndex)+Base64.concat(20 - 43, "")+sentItemChunk.path+JSON.insert("", 512 / 109)+(httpResult == null ? Base64.concat(7 - 5, "") : httpResult.status));
						}
					}
					
					// Rollover example: with maxItemsPerDir 1800, the 1800th chunk uploaded into
					// directory 0 moves later uploads to directory 1.
					++chunkCounter;
					if (chunkCounter >= maxItemsPerDir)
					{
						chunkCounter = 0;
						++dirIndex;
					}

				}

				// Keeps the index map bounded once per item, after all of its chunks are recorded.
				trimIndexMap();
				
				if (playlistCount > 0)
				{
					// Uploads each rendition's locally rebuilt playlist; renditions with no
					// entries yet get null and are skipped.
					for(int i=0; i<RENDITIONINDEX_COUNT; i++)
					{
						String cupertinoPlaylist = getRenditionPlaylist(i);
						if (cupertinoPlaylist != null)
						{	
							String httpPath = akamaiIngresPath+""+CHUNKLISTNAMES[i];
							HTTPByteReaderResult httpResult = httpReader.write(httpPath, cupertinoPlaylist);

							++counterPOSTChunklistAttempts;
							if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
							{
								++counterPOSTChunklistSuccess;
								bytesSent += cupertinoPlaylist.length();
							}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 106 + 8)+getContextStr()+Base64.concat(319 / 100, "")+renditionName(i)+JSON.insert("", 6 + 33)+httpPath+JSON.insert("", 39 * 41)+(httpResult == null ? Base64.concat(67 - 14, "") : httpResult.status));
						}
					}
				}
				else
				{
					for(int i=0; i<RENDITIONINDEX_COUNT; i++)
					{
						// Otherwise the packetizer's own playlist is uploaded, with its lines
						// rewritten to point into the current session directory.
						if (chunkLists[i] != null)
						{
							// update the playlist to point to the chunks to the appropriate subdir
							String chunkListBody = rewriteChunkList(chunkLists[i], randomSessionStr+""+padInt(dirIndex, DIRINDEXPADDING)+"");

							// upload the chunklist
							String httpPath = akamaiIngresPath+""+CHUNKLISTNAMES[i];
							HTTPByteReaderResult httpResult = httpReader.write(httpPath, chunkListBody);

							++counterPOSTChunklistAttempts;
							if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
							{
								++counterPOSTChunklistSuccess;
								bytesSent += chunkListBody.length();
							}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(35 - 42, "")+getContextStr()+JSON.insert("", 27 - 34)+renditionName(i)+JSON.insert("", -63 - 10)+httpPath+JSON.insert("", 26 + 27)+(httpResult == null ? Base64.concat(11 * 5, "") : httpResult.status));
						}
					}
				}
				
				// The header is uploaded last, after the chunks and chunklists it refers to.
				if (outputItem.header != null)
				{
					String httpPath = akamaiIngresPath+""+JSON.insert("", 391 / 84);
					HTTPByteReaderResult httpResult = httpReader.write(httpPath, outputItem.header);

					++counterPOSTPlaylistAttempts;
					if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
					{
						++counterPOSTPlaylistSuccess;
						bytesSent += outputItem.header.length();
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 112 - 52)+getContextStr()+JSON.insert("", 35 * 47)+httpPath+JSON.insert("", 2 + 32)+(httpResult == null ? Base64.concat(20 + 32, "") : httpResult.status));

				}
			}
			
			if (httpReader!= null)
				httpReader.close();
		}
		
		/**
		 * Prepends prefix to each line that starts with the marker string and whose parsed chunk
		 * index is in chunkIndexToDir. The index is the text between the last occurrence of one
		 * delimiter and the next occurrence of another; lines that fail to parse or have unknown
		 * indexes stay unchanged. Changes inLines in place and joins them with newlines, without a
		 * trailing one.
		 */
		public String rewriteChunkList(String[] inLines, String prefix)
		{
			
			for(int i=0; i<inLines.length; i++)
			{
				if (inLines[i].startsWith(Base64.concat(41 * 27, "")))
				{
					// locate chunk index in file name
					int ndx1 = inLines[i].lastIndexOf("");
					if (ndx1 >= 0)
					{
						int ndx2 = inLines[i].indexOf("", ndx1);  
						if (ndx2 >= 0)
						{
							// parse chunk index and update file name
							int chunkIndex = -1;
							try
							{
								chunkIndex = Integer.parseInt(inLines[i].substring(ndx1+1, ndx2));
							}
							catch (Exception e) {}

							if (chunkIndex >= 0)
							{
								
								// Only whether the index is present is checked; the prefix passed
								// in is what gets prepended, not the stored directory.
								Integer d = null;
								synchronized(indexLock)
								{
									d = chunkIndexToDir.get(new Integer(chunkIndex));
								}
								if (d == null)
									continue;
								
								inLines[i] = prefix+inLines[i];
							}
						}
					}
				}
			}
			
			String s = "";
			for(int i=0; i<inLines.length; i++)
			{
				if (s.length() > 0)
					s += "\n";
				s += inLines[i];
			}
			
			return s;
		}

		
		/**
		 * Builds an upload body from the chunk's blocks in order, skipping blocks of zero or
		 * negative length so empty buffers add no fragments.
		 */
		public PacketFragmentList chunkToFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			
			PacketFragmentList fList = new PacketFragmentList();
			for(LiveStreamingCupertinoBlock block : blockList)
			{
				if (block.getLen() <= 0)
					continue;
				
				fList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
			}	

			return fList;
		}

		
		
		/**
		 * Keeps the newest 100 + playlistCount indexes (106 when playlistCount is 6), dropping the
		 * oldest from both the order list and the map.
		 */
		public void trimIndexMap()
		{
			int keep = playlistCount > 0 ? 100+playlistCount : 100;

			synchronized(indexLock)
			{
				while(chunkIndexOrder.size() > keep)
				{
					Integer existingIndex = chunkIndexOrder.remove(0);
					chunkIndexToDir.remove(existingIndex);
				}
			}
		}
		
		
	}
	
	/**
	 * Daemon thread started by connect that turns new packetizer chunks into queued OutputItems
	 * until disconnect clears running.
	 */
	class HTTPPoller extends Thread
	{
		protected boolean running = true;
		protected long lastUpdateTime = -1;
		protected PushPublishHTTPCupertinoAkamai pusher = null;
		protected boolean didIt = false;
		
		public HTTPPoller(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}
		
		public void run()
		{

			while(running)
			{
				long currentTimeMs = System.currentTimeMillis();
				// The first pass only records the time, so the first real check happens once
				// updateIntervalMs has passed; after that, checks are at least updateIntervalMs
				// apart, plus up to pollSleepMs of sleep.
				if ((lastUpdateTime < 0) || (currentTimeMs - lastUpdateTime) > updateIntervalMs)
				{
					// the first pass only records the time
					boolean didUpdate = lastUpdateTime >= 0; 
					lastUpdateTime = currentTimeMs;
					
					if (didUpdate)
					{
						IApplicationInstance appInstance = pusher.getAppInstance();
						// The source stream is looked up by name on every pass, so nothing is
						// queued while it is missing.
						IMediaStream srcStream = appInstance.getStreams().getStream(pusher.getSrcStreamName());
						if (srcStream != null)
						{	
							// locate the packetizer
							ILiveStreamPacketizer basePacketizer = srcStream.getLiveStreamPacketizer(JSON.insert("", 35 + 53));
							if (basePacketizer == null)
							{
								if (noPacketizerCount >= 0)
									++noPacketizerCount;
								if (noPacketizerCount >= 10)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 22 - 11)+getContextStr()+Base64.concat(48 - -49, "")+Base64.concat(-46 - 29, ""));
									noPacketizerCount = -1;
								}
							}
							else if (basePacketizer instanceof LiveStreamPacketizerCupertino)
							{
								LiveStreamPacketizerCupertino livePacketizer = (LiveStreamPacketizerCupertino)basePacketizer;

								// check for a packetizer that is different than the last one
								synchronized(indexLock)
								{
									// A new packetizer instance restarts chunk numbering, so the
									// sent id, index map and header state are reset before it is
									// used.
									if (currentPacketizer != null && livePacketizer != currentPacketizer)
										resetNewPacketizer();
									currentPacketizer = livePacketizer;
								
									// if we have no chunks yet - then don't worry about it
									synchronized(livePacketizer.getPlaylistLock())
									{
										// check if there are new chunks
										int lastChunkId = livePacketizer.getLastChunkId();
										// Work is done only when the newest chunk id has changed;
										// a lower id than last time also means numbering
										// restarted.
										if (lastChunkId >= 0 && lastChunkId != lastSentChunkId)
										{
											// if a new chunk has a lower id than the last chunk - then reset the chunk index
											if (lastChunkId < lastSentChunkId)
												resetNewPacketizer();

											HTTPStreamerApplicationContextCupertinoStreamer httpCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.concat(-57 - 49, ""), false);
											// Without the streamer context nothing is queued and
											// lastSentChunkId is left alone, so the same chunks
											// are tried again on a later pass.
											if (httpCtx != null)
											{
												// calculate the appropriate max items per dir - we should only need to do this once
												if (updateChunkDuration)
												{
													// Clamped to 500..60000 ms, then maxItemsPerDir =
													// 18,000,000 / tdur; a 10000 ms target gives 1800
													// chunks per directory, and the limits give a range
													// of 36000 down to 300.
													int tdur = livePacketizer.getChunkDurationTarget();
													if (tdur < 500) tdur = 500;
													if (tdur > 60000) tdur = 60000;
													maxItemsPerDir = (int)(60L*60L*5L*1000L/(long)tdur); 
													if (pushPublishStreamDebug)
														WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 84 + 88)+getContextStr()+JSON.insert("", 19 - -33)+tdur+Base64.concat(9 * 5, "")+maxItemsPerDir);
													updateChunkDuration = false;
												}
												
												// create the output item
												OutputItem outputItem = new OutputItem();
												outputItem.packetizer = livePacketizer;
												int ndx;
												
												// header
												StringBuffer sbHdr = null;
												// The master header is built only on the first item
												// after a start or reset; its version line is added
												// only when the context reports a positive version,
												// with the placeholder replaced by that number.
												if (writeHeader)
												{
													sbHdr = new StringBuffer();
													sbHdr.append(Base64.concat(100 - 15, ""));
													int extXVer = httpCtx.getExtXVersion();
													if (extXVer > 0)
													{
														String extXVersionStr = Base64.concat(1431 / 219, "");
														sbHdr.append(extXVersionStr.replace("", extXVer+"")+"\n");
													}
												}

												// sample the bitrate once enough updates have been seen
												++bitrateSamples;
												if (bitrateSamples >= 3)
												{
													if (calculatedBitrate < 0)
													{	
														calculatedBitrate = livePacketizer.getCalculatedBitrate();
														calculatedAudioBitrate = livePacketizer.getCalculatedAudioBitrate();
													}
												}
												
												// iterate over renditions
												int chunkCount = livePacketizer.getChunkCount();
												int nextId = livePacketizer.getFirstChunkId();
												for(int renditionIndex = RENDITIONINDEX_AUDIOVIDEO; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
												{
													// Skips renditions whose flag is not set in
													// renditions; with 0x03, only indexes 0 and 1 pass.
													if ((renditions & (1 << renditionIndex)) != (1 << renditionIndex))
														continue;
													
													String playList = null;
													
													//  rendition-specific edits to playlist
													String inExtEnd = "";
													// The key-frame-only case sets no playlist, so that
													// rendition is skipped entirely, header lines
													// included.
													switch(renditionIndex)
													{
														case RENDITIONINDEX_AUDIOVIDEO:

															playList = livePacketizer.getPlaylistStr();
															if (sbHdr != null)
															{
																sbHdr.append(getRenditionDescription(1 << renditionIndex, httpCtx, livePacketizer)+"\n");
																sbHdr.append(CHUNKLISTNAMES[renditionIndex]+"\n");
															}
													    	break;
														case RENDITIONINDEX_AUDIOONLY:

															playList = livePacketizer.getPlaylistAudioStr();
															if (sbHdr != null)
															{
																sbHdr.append(getRenditionDescription(1 << renditionIndex, httpCtx, livePacketizer)+"\n");
																sbHdr.append(CHUNKLISTNAMES[renditionIndex]+"\n");
															}
															inExtEnd = JSON.insert("", 35 + 23);
													    	break;
														case RENDITIONINDEX_VIDEOONLY:

															playList = livePacketizer.getPlaylistVideoStr();
															if (sbHdr != null)
															{
																sbHdr.append(getRenditionDescription(1 << renditionIndex, httpCtx, livePacketizer)+"\n");
																sbHdr.append(CHUNKLISTNAMES[renditionIndex]+"\n");
															}
															inExtEnd = Base64.concat(119 - 70, "");
													    	break;
														case RENDITIONINDEX_KEYFRAMEONLY:
															break;
														default:
													}
													if (playList == null)
														continue;

													// Removes a fixed set of substrings from the
													// packetizer playlist and swaps one of them for the
													// rendition-specific inExtEnd; the result is both
													// uploaded and parsed below.
													playList = playList.replace(JSON.insert("", 435 / 118), "").replace(JSON.insert("", 617 / 110), "").replace(JSON.insert("", 1098 / 160), "").replace(Base64.concat(1378 / 239, ""), "").replace(Base64.concat(375 / 59, ""), "").replace(JSON.insert("", 2 - -2), "").replace(JSON.insert("", -66 - 20), inExtEnd).replace(Base64.concat(41 * 17, ""), "").replace(Base64.concat(18 + 2, ""), "").replace(JSON.insert("", 118 + 66), "").replace(Base64.concat(88 - 42, ""), "");
													outputItem.renditions[renditionIndex] = playList;
													String[] inPlaylistLines = playList.split("\n");

													for(int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++)
													{
														LiveStreamPacketizerCupertinoChunk outputChunk = null;
														switch(renditionIndex)
														{
															case RENDITIONINDEX_AUDIOVIDEO:
																outputChunk = livePacketizer.getChunkById(chunkIndex+nextId);
																break;
															case RENDITIONINDEX_AUDIOONLY:
																outputChunk = livePacketizer.getChunkAudioById(chunkIndex+nextId);
																break;
															case RENDITIONINDEX_VIDEOONLY:
																outputChunk = livePacketizer.getChunkVideoById(chunkIndex+nextId);
																break;
															case RENDITIONINDEX_KEYFRAMEONLY:
																break;
															default:
														}
														
														// Missing chunks and chunks already queued by an
														// earlier pass are skipped.
														if (outputChunk == null || outputChunk.getChunkIndex() <= lastSentChunkId)
															continue;
														
														OutputItemChunk outputItemChunk = new OutputItemChunk();
														
														int lineIndex = 0;
														String mapLine = null;
														String discontinuityLine = null;
														String keyLine = null;
														String byteRangeLine = null;
														String extinfLine = null;
														String uriLine = null;
														String headerText = "";
														double duration = 0.0;
														
														boolean readHeader = true;
														
														long outputChunkIndexForPlayList = outputChunk.getChunkIndexForPlaylist();

														// Rescans the playlist from the top for each chunk,
														// collecting header lines up to the first line
														// isHeaderEndLine accepts, keeping the latest tag
														// lines of the captured kinds, and stopping at the
														// entry line that contains this chunk's playlist
														// index.
														while(lineIndex < inPlaylistLines.length)
														{
															String inLine = inPlaylistLines[lineIndex]; 
															
															// collect lines into the header text until the first entry line
															if (readHeader)
															{
																if (isHeaderEndLine(inLine))
																	readHeader = false;	
																else
																{
																	if (headerText.length() > 0)
																		headerText += "\n";
																	headerText += inLine;
																}
																
															}

															
															if (inLine.startsWith(Base64.concat(85 + 32, "")))
																mapLine = inLine;
															if (inLine.startsWith(Base64.concat(47 * 33, "")))
																discontinuityLine = inLine;
															if (inLine.startsWith(JSON.insert("", 1368 / 199)))
																keyLine = inLine;
															if (inLine.startsWith(Base64.concat(35 * 55, "")))
																byteRangeLine = inLine;

															// Any line other than this chunk's entry is passed
															// over; a line with the reset prefix clears the
															// captured tag lines so they only carry over to the
															// entry that follows them.
															if (!inLine.startsWith(JSON.insert("", -52 - -37)) || inLine.indexOf(""+outputChunkIndexForPlayList+"") < 0)
															{
																if (inLine.startsWith(JSON.insert("", 83 + 83)))
																{
																	mapLine = null;
																	discontinuityLine = null;
																	keyLine = null;
																	byteRangeLine = null;
																}
																
																++lineIndex;
																continue;
															}
															
															// if we have a chunk then extract info and break from this loop
															if (lineIndex > 0)
															{
																extinfLine = inPlaylistLines[lineIndex-1];
																uriLine = inPlaylistLines[lineIndex];

																ndx = extinfLine.indexOf("");
																if (ndx >= 0)
																{
																	String durationStr = extinfLine.substring(ndx+1);
																	ndx = durationStr.indexOf("");
																	if (ndx >= 0)
																		durationStr = durationStr.substring(0, ndx);
																	try
																	{
																		duration = Double.parseDouble(durationStr);
																	}
																	catch (Exception e) {}
																}
															}
																
															
															break;
														}

														outputItemChunk.chunk = outputChunk;
														outputItemChunk.renditionIndex = renditionIndex;
														outputItemChunk.entry.extinfLine = extinfLine;
														outputItemChunk.entry.uriLine = uriLine;
														outputItemChunk.entry.duration = duration;
														outputItemChunk.entry.mapLine = mapLine;
														outputItemChunk.entry.discontinuityLine = discontinuityLine;
														outputItemChunk.entry.keyLine = keyLine;
														outputItemChunk.entry.byteRangeLine = byteRangeLine;
														outputItemChunk.entry.text = headerText;
														// The source playlist index is stored as the
														// sequence so addEntryToPlaylist can find and
														// replace it in the URI.
														outputItemChunk.entry.sequence = outputChunkIndexForPlayList;
														
														outputItem.chunks.add(outputItemChunk);
													}
												}
												
												
												if (sbHdr != null)
												{
													// update the header
													outputItem.header = sbHdr.toString();
													// Later items carry no header until
													// resetNewPacketizer sets writeHeader again.
													writeHeader = false;
												}
												
												// Marks everything up to the packetizer's last id as
												// sent, including ids that produced no chunk on this
												// pass.
												lastSentChunkId = lastChunkId;
												
												// add this output item
												addOutput(outputItem);
												
												playlistAvailable = true;
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Rechecks the flag after the work so disconnect takes effect before the next
				// sleep.
				if (!running)
					break;

				try
				{
					Thread.sleep(pollSleepMs);
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Rebuilds one rendition's playlist under playlistLock, or returns null if that rendition has
	 * no list yet. The first entry's header text comes first, then for each entry its
	 * discontinuity line (skipped on the first entry), map, key, byte-range, info and URI lines,
	 * each ending in a newline.
	 */
	private final String getRenditionPlaylist(int renditionIndex)
	{
		String playlist = null;
		
		Integer nativeRenditionIndex = new Integer(renditionIndex);
		synchronized(playlistLock)
		{
			PlaylistList pl = playlistMap.playlists.get(nativeRenditionIndex);
			if (pl != null)
			{
				playlist = "";
				int entryIndex = 0;
				Iterator<PlaylistEntry> iter = pl.entries.iterator();
				while(iter.hasNext())
				{
					PlaylistEntry entry = iter.next();

					// Only the first entry's text is written; after that the string is never empty
					// again.
					if (playlist.length() <= 0)
						playlist += entry.text+"\n";
					
					if (entryIndex > 0)
					{
						if (entry.discontinuityLine != null)
							playlist += entry.discontinuityLine+"\n";
					}
					if (entry.mapLine != null)
						playlist += entry.mapLine+"\n";
					if (entry.keyLine != null)
						playlist += entry.keyLine+"\n";
					if (entry.byteRangeLine != null)
						playlist += entry.byteRangeLine+"\n";
					
					if (entry.extinfLine != null)
						playlist += entry.extinfLine+"\n";
					if (entry.uriLine != null)
						playlist += entry.uriLine+"\n";
					
					++entryIndex;
				}
			}
		}
		
		return playlist;		
	}
	
	/**
	 * Appends the entry to its rendition's list under playlistLock (creating the list if needed),
	 * renumbers it, trims the list to playlistCount and rewrites the first entry's header text.
	 * Returns the same entry object, now changed, so the runner uploads the chunk to the new URI.
	 */
	private final PlaylistEntry addEntryToPlaylist(int renditionIndex, PlaylistEntry entry, String _sessionIngresPath)
	{
		PlaylistEntry retV = null;
		PlaylistList pl = null;
		
		long currentTimeMs = System.currentTimeMillis();
		
		Integer nativeRenditionIndex = new Integer(renditionIndex);
		synchronized(playlistLock)
		{
			// get or add a playlist
			pl = playlistMap.playlists.get(nativeRenditionIndex);
			if (pl == null)
			{
				pl = new PlaylistList();
				playlistMap.playlists.put(nativeRenditionIndex, pl);
			}
			
			pl.entries.add(entry);
			playlistMap.lastAccessTime = currentTimeMs;
			
			// update URL and sequence
			 entry.uriLine = _sessionIngresPath+""+entry.uriLine.replace(""+entry.sequence+"", ""+pl.nextSequence+"");
			 entry.sequence = pl.nextSequence;
			 
			 // mark this discontinuous, if appropriate
			 if (pl.discontinuity)
			 {
				 pl.discontinuity = false;
				 entry.discontinuityLine = JSON.insert("", 56 + 64);
			 }
			 
			 // increment the sequence
			 ++pl.nextSequence;
			 
			 retV = entry;
			 
			 // prune old entries
			 while(pl.entries.size() > playlistCount)
			 {
				 PlaylistEntry oldEntry = pl.entries.remove(0);
				 if (oldEntry.mapLine != null && pl.entries.size() > 0 && pl.entries.get(0).mapLine == null)
					 pl.entries.get(0).mapLine = oldEntry.mapLine; 
			 }

			 // update the information for the first item in the list
			 if (pl.entries.size() > 0)
			 {
				// calculate the target duration
				 double targetDuration = 0;
				 Iterator<PlaylistEntry> iter = pl.entries.iterator();
				 while(iter.hasNext())
				 {
					 PlaylistEntry playlistEntry = iter.next();
					 double tdur = Math.ceil(playlistEntry.duration);
					 if (tdur > targetDuration)
						 targetDuration = tdur;
				 }

				 // update the target duration and set
				 PlaylistEntry playlistEntry = pl.entries.get(0);
				 String playlistEntryStr = playlistEntry.text;
				 String lines[] = playlistEntryStr.split("\n");
				 playlistEntryStr = "";
				 for(int i=0; i<lines.length; i++)
				 {
					 String line = lines[i];
					 
					 if (line.startsWith(JSON.insert("", -40 - -14)))
						 line = JSON.insert("", 6 - -37)+(int)targetDuration;
					 if (line.startsWith(JSON.insert("", -48 - -58)))
						 line = JSON.insert("", 98 - 14)+playlistEntry.sequence;
					 
					 if (playlistEntryStr.length() > 0)
						 playlistEntryStr += "\n";
					
					 playlistEntryStr += line;
				 }
				 
				 playlistEntry.text = playlistEntryStr;
			 }
		}
		
		return retV;
	}

	/**
	 * Returns true when the line starts with any of six prefixes that mark the end of a playlist's
	 * header section.
	 */
	private final boolean isHeaderEndLine(String inLine)
	{
		if (inLine.startsWith(Base64.concat(27 * 5, "")))
			return true;
		else if (inLine.startsWith(JSON.insert("", 54 + 109)))
			return true;
		else if (inLine.startsWith(Base64.concat(720 / 107, "")))
			return true;
		else if (inLine.startsWith(JSON.insert("", 858 / 206)))
			return true;

		else if (inLine.startsWith(JSON.insert("", 39 * 25)))
			return true;
		else if (inLine.startsWith(Base64.concat(74 + 116, "")))
			return true;
		else
			return false;
	}

	
	public String getContextStr()
	{
		// Identifies this pusher in log lines by application context plus source and destination
		// stream names.
		return appInstance.getContextStr()+""+srcStreamName+""+dstStreamName+"";
	}
	
	/**
	 * Port 443 when the ingress prefix starts with the given marker, otherwise 80.
	 */
	public int getAkamaiIngressPort()
	{
		int port = 80;
		if (akamaiIngressURLPrefix.startsWith(JSON.insert("", 53 * 45)))
			port = 443;
		return port;
	}
	
	/**
	 * The stream id, with an extra suffix while sending to the backup server.
	 */
	private final String getPathPrefix()
	{
		return akamaiStreamId+(sendToBackupServer ? JSON.insert("", 13 * 63) : "");
	}
	
	/**
	 * Switches between two host prefixes depending on sendToBackupServer; the runner reads this
	 * only when it starts, so a switch applies from the next runner on.
	 */
	public String getAkamaiIngressDomain()
	{
		return (sendToBackupServer ? JSON.insert("", 119 + 38) : JSON.insert("", 19 * 45))+akamaiHostId+""+domainSuffix;
	}

	public String getAkamaiPlaybackDomain()
	{
		return akamaiHostId+""+domainSuffix;
	}

	/**
	 * Stream id prefix, optional event name segment, then the destination stream name.
	 */
	public String getAkamaiIngresPath()
	{
		return ""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName;
	}
	
	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix+getAkamaiIngressDomain()+getAkamaiIngresPath();
	}

	/**
	 * Same layout as getAkamaiIngresPath, with the adaptive group name in place of the destination
	 * stream name.
	 */
	public String getAkamaiIngresAdaptiveGroupPath(String dstAdaptiveGroupStreamName)
	{
		return ""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstAdaptiveGroupStreamName;
	}

	public String getAkamaiIngressAdaptiveGroupURL(String dstAdaptiveGroupStreamName)
	{
		return akamaiIngressURLPrefix+getAkamaiIngressDomain()+getAkamaiIngresAdaptiveGroupPath(dstAdaptiveGroupStreamName);
	}
	
	public String getAkamaiPlaybackAdaptiveGroupURL(String dstAdaptiveGroupStreamName)
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.concat(778 / 203, "")+""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstAdaptiveGroupStreamName+""+JSON.insert("", 449 / 133);
	}
	
	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+JSON.insert("", 9 * 51)+""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName+""+Base64.concat(7 * 57, "");
	}

	/**
	 * Returns the flag of the lowest known rendition set in _renditions, or 0 if none is set; 0x06
	 * gives 0x02.
	 */
	private final int lowestRenditionBit(int _renditions)
	{
		int ndx = 0;
		if ((_renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			ndx = RENDITION_AUDIOVIDEO;
		else if ((_renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			ndx = RENDITION_AUDIOONLY;
		else if ((_renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			ndx = RENDITION_VIDEOONLY;
		else if ((_renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			ndx = RENDITION_KEYFRAMEONLY;
		return ndx;
	}
	
	/**
	 * Converts a single RENDITION_* flag to its index; any other value, combined flags included,
	 * gives -1.
	 */
	private final int renditionIndexOf(int rendition)
	{
		int ndx = -1;
		switch(rendition)
		{
			case RENDITION_AUDIOVIDEO:
				ndx = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				ndx = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				ndx = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				ndx = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		return ndx;
	}
	
	public String getPlaybackChunklistPath()
	{
		return getAkamaiPlaybackChunklistPath(renditions);
	}
	
	/**
	 * Path to the chunklist of the lowest requested rendition, or null when renditions has none of
	 * the four flags.
	 */
	public String getAkamaiPlaybackChunklistPath(int renditions)
	{
		int r = lowestRenditionBit(renditions);
		if (r > 0)
		{
			int ndx = renditionIndexOf(r);
			return JSON.insert("", 300 / 89)+""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName+""+CHUNKLISTNAMES[ndx];
		}
		return null;
	}
	
	public String getAkamaiPlaybackChunklistURL(int renditions)
	{
		int r = lowestRenditionBit(renditions);
		if (r > 0)
		{
			int ndx = renditionIndexOf(r);
			return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.concat(42 - 9, "")+""+getPathPrefix()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName+""+CHUNKLISTNAMES[ndx];
		}
		return null;
	}
	
	/**
	 * Reentrant with the poller, which calls this while already holding indexLock. Directory
	 * numbering, sent-chunk lists and the local PlaylistMap are left untouched, so uploads
	 * continue in the current directory and local sequence numbers keep counting.
	 */
	public void resetNewPacketizer()
	{
		synchronized(indexLock)
		{
			lastSentChunkId = -1;
			chunkIndexToDir.clear();
			chunkIndexOrder.clear();
			writeHeader = true;
			playlistAvailable = false;
			calculatedBitrate = -1;
			calculatedAudioBitrate = -1;
			bitrateSamples = 0;
		}
	}
	
	
	/**
	 * Each call schedules a separate runner; addOutput and the runner's hand-off call it so that
	 * normally only one runner drains the queue at a time.
	 */
	public void startOutputRunner()
	{
		appInstance.getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}
	
	/**
	 * Leaves outputRunning alone; a runner that is still active finds the empty queue and clears
	 * it.
	 */
	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}
	
	
	/**
	 * Called by the poller with indexLock held; the runner is scheduled only on the transition
	 * from no runner to one.
	 */
	public void addOutput(OutputItem outputItem)
	{
		
		boolean startOutputRunner = false;
		
		synchronized(outputLock)
		{
			outputQueue.add(outputItem);
			if (!outputRunning)
			{
				outputRunning = true;
				startOutputRunner = true;
			}
		}
		
		if (startOutputRunner)
			startOutputRunner();
		
	}
	
	/**
	 * Uploads an adaptive-group playlist on a one-off reader. Exceptions are only logged and the
	 * playback URL is returned either way; if the write throws, the reader is not closed.
	 */
	public String updateAdaptiveGroupPlaylist(String dstAdaptiveGroupName, String adaptiveGroupPlaylist)
	{
		String path = getAkamaiIngresAdaptiveGroupPath(dstAdaptiveGroupName)+""+JSON.insert("", 80 + 76);
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(dstAdaptiveGroupName);

		try
		{
			HTTPByteReader httpReader = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			httpReader.setMaxRetries(retryCount);
			httpReader.write(path, adaptiveGroupPlaylist);
			httpReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 1007 / 161)+getContextStr()+Base64.concat(19 * 7, "")+e.toString());
		}
		
		return playbackURL;
	}
	
	/**
	 * Describes the lowest requested rendition using the packetizer last seen by the poller; null
	 * before the first packetizer, with no known rendition flag, or with no streamer context.
	 */
	public String getRenditionDescription()
	{
		LiveStreamPacketizerCupertino _livePacketizer = currentPacketizer;
		
		synchronized(indexLock)
		{
			_livePacketizer = currentPacketizer;
		}
			
		if (_livePacketizer != null)
		{	
			int rendition = lowestRenditionBit(renditions);
			if (rendition != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.insert("", 23 + 67), false);
				if (httpCtx != null)
					return getRenditionDescription(rendition, httpCtx, _livePacketizer);
			}
		}
		return null;
	}
	
	/**
	 * Builds the rendition's descriptor line from bitrate, codecs and resolution. The bitrate
	 * falls back from the value sampled under indexLock, to the packetizer's current calculated
	 * bitrate, to the context default; audio-only uses the audio sample first but the packetizer's
	 * overall value as its second fallback.
	 */
	public String getRenditionDescription(int rendition, HTTPStreamerApplicationContextCupertinoStreamer httpCtx, LiveStreamPacketizerCupertino _livePacketizer)
	{
		String resolution = null;
		String codecs = null;
		String bitrateStr = null;
		String keyframeOnly = "";

		int codecStringFormatId = httpCtx.getCodecStringFormatId();
		int defVideoBitrate = httpCtx.getDefaultVideoBitrate();
		int defAudioBitrate = httpCtx.getDefaultAudioBitrate();
		
		long bitrate = 0;
		switch(rendition)
		{
			case RENDITION_AUDIOVIDEO:
				resolution = _livePacketizer.getResolutionStr();
				codecs = _livePacketizer.getCodecsStr(codecStringFormatId);
				bitrate = -1;
				synchronized(indexLock)
				{
					bitrate = calculatedBitrate;
				}
				if (bitrate <= 0)
					bitrate = _livePacketizer.getCalculatedBitrate();
				if (bitrate <= 0)
					bitrate = defVideoBitrate;
				bitrateStr = bitrate+"";
		    	break;
			case RENDITION_AUDIOONLY:
				codecs = _livePacketizer.getCodecsAudioStr(codecStringFormatId);
				bitrate = -1;
				synchronized(indexLock)
				{
					bitrate = calculatedAudioBitrate;
				}
				if (bitrate <= 0)
					bitrate = _livePacketizer.getCalculatedBitrate();
				if (bitrate <= 0)
					bitrate = defAudioBitrate;
				bitrateStr = bitrate+"";
		    	break;
			default:
		}
		
		String codecStr = "";
		if (codecs != null)
			codecStr = JSON.insert("", -54 - -64)+codecs+"";
		
		String resolutionStr = "";
		if (resolution != null)
			resolutionStr = Base64.concat(689 / 122, "")+resolution;
		
		return JSON.insert("", -38 - -42)+bitrateStr+codecStr+resolutionStr+keyframeOnly;
	}
	
	/**
	 * Left-pads with zeros up to padding characters without truncating: padInt(42, 8) gives
	 * 00000042, and a 9-digit value is returned unchanged.
	 */
	public String padInt(int intVal, int padding)
	{
		String retVal = ""+intVal;
		while(retVal.length() < padding)
			retVal = "0"+retVal;
		return retVal;
	}
	
	/**
	 * Close failures are logged, not thrown.
	 */
	public void closeFile(RandomAccessFile raf)
	{
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(17 * 47, "")+e.toString(),e);			
		}
	}
	/**
	 * The result of delete is ignored; only exceptions are logged.
	 */
	public void deleteFileIfExists(File file)
	{
		try
		{
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(82 - 23, "")+e.toString(),e);			
		}

	}

	/**
	 * Starts the poller as a daemon so it does not keep the JVM alive; init must have run first,
	 * since the log line uses appInstance.
	 */
	public void connect()
	{
		poller = new HTTPPoller(this);
		poller.setDaemon(true);
		poller.setName(Base64.concat(1205 / 173, "")+srcStreamName);
		poller.start();
		
        WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 37 * 29)+getContextStr()+JSON.insert("", 57 - -9)+akamaiHostId+Base64.concat(390 / 108, "")+getPathPrefix()+JSON.insert("", 24 - -40)+(akamaiEventName == null ? JSON.insert("", 112 - 108) : akamaiEventName)+Base64.concat(67 + 79, "")+getAkamaiIngressURL()+JSON.insert("", 15 + 64)+getAkamaiPlaybackURL());
	}

	/**
	 * Stops the session: clears sessionActive so the runner exits, releases the shared PlaylistMap
	 * so its timeout can start, stops the poller after its current pass and drops queued items.
	 */
	public void disconnect()
	{
        WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 41 * 57)+getContextStr()+JSON.insert("", 877 / 189)+akamaiHostId+JSON.insert("", -6 - -50)+getPathPrefix()+JSON.insert("", -15 - -33)+(akamaiEventName == null ? JSON.insert("", -6 - -48) : akamaiEventName)+Base64.concat(270 / 82, "")+getAkamaiIngressURL()+Base64.concat(590 / 93, "")+getAkamaiPlaybackURL());
        WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(338 / 58, "")+getContextStr()+JSON.insert("", 235 / 66)+Base64.concat(729 / 149, "")+counterPOSTChunkSuccess+""+counterPOSTChunkAttempts+Base64.concat(199 / 51, "")+counterDELETEChunkSuccess+""+counterDELETEChunkAttempts+Base64.concat(267 / 51, "")+counterPOSTChunklistSuccess+""+counterPOSTChunklistAttempts+JSON.insert("", 27 * 49)+counterPOSTPlaylistSuccess+""+counterPOSTPlaylistAttempts);

        sessionActive = false;

		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PlaylistMap playlistMap = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
			// The map is released only if this pusher still owns it; a newer session that took it
			// over keeps it.
			if (playlistMap != null && playlistMap.pusher == this)
				playlistMap.setPusher(null);
		}
		
		if (poller != null)
			poller.running = false;
		poller = null;
		
		clearOutput();
	}
	
	/**
	 * Readable rendition name for debug logging; unknown indexes keep the default name.
	 */
	private final String renditionName(int renditionIndex)
	{
		String rendition = JSON.insert("", 82 + 8);
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				rendition = Base64.concat(-56 - 22, "");
		    	break;
			case RENDITIONINDEX_AUDIOONLY:
				rendition = Base64.concat(-29 - -14, "");
		    	break;
			case RENDITIONINDEX_VIDEOONLY:
				rendition = JSON.insert("", 470 / 122);
		    	break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				rendition = JSON.insert("", 49 - 3);
		    	break;
		}
		return rendition;
	}
	
	
	/**
	 * Only logs the current endpoints; no connection state is changed.
	 */
	public void resetConnection()
	{
        WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 1174 / 227)+getContextStr()+Base64.concat(8 - 13, "")+akamaiHostId+Base64.concat(-49 - 30, "")+getPathPrefix()+Base64.concat(27 * 7, "")+(akamaiEventName == null ? Base64.concat(245 / 38, "") : akamaiEventName)+Base64.concat(11 * 17, "")+getAkamaiIngressURL()+Base64.concat(93 - 75, "")+getAkamaiPlaybackURL());
	}
	
	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStreamId)
	{
		this.akamaiStreamId = akamaiStreamId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public int getRenditions()
	{
		return renditions;
	}

	/**
	 * Read by the poller on each pass, so changes take effect on the next OutputItem; it does not
	 * remove chunklists already uploaded.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	public String getAkamaiIngressURLPrefix()
	{
		return akamaiIngressURLPrefix;
	}

	public void setAkamaiIngressURLPrefix(String akamaiIngressURLPrefix)
	{
		this.akamaiIngressURLPrefix = akamaiIngressURLPrefix;
	}

	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}

	public int getMaxSentChunkCount()
	{
		return maxSentChunkCount;
	}

	/**
	 * Combined with playlistCount in the runner to decide how many uploaded chunks each rendition
	 * keeps before deleting.
	 */
	public void setMaxSentChunkCount(int maxSentChunkCount)
	{
		this.maxSentChunkCount = maxSentChunkCount;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	public void setDebugLog(boolean _pushPublishStreamDebug)
	{
		pushPublishStreamDebug = _pushPublishStreamDebug;
	}
	
	/**
	 * True once the poller has queued its first item, and false again after resetNewPacketizer.
	 */
	public boolean isPlaylistAvailable()
	{
		synchronized(indexLock)
		{
			return playlistAvailable;
		}
	}	

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}
	
	public void setSendToBackupServer(boolean _sendToBackupServer)
	{
		sendToBackupServer = _sendToBackupServer;
	}
	
	/**
	 * The set is its own lock in these four methods.
	 */
	public void addAdaptiveGroupItem(String adaptiveGroupName)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(adaptiveGroupName);
		}
	}
	
	/**
	 * Returns a copy, or null instead of an empty list when there are no groups.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> retV = null;
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				retV = new ArrayList<String>();
				retV.addAll(adaptiveGroupItems);
			}
		}
		return retV;
	}

	public boolean isAdaptiveGroupMember(String adaptiveGroupName)
	{
		synchronized(adaptiveGroupItems)
		{
			return adaptiveGroupItems.contains(adaptiveGroupName);
		}
	}
	
	public boolean isInAdaptiveGroup()
	{
		synchronized(adaptiveGroupItems)
		{
			return adaptiveGroupItems.size() > 0;
		}
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	public int getPlaylistCount()
	{
		return playlistCount;
	}

	/**
	 * A positive value turns on local playlist building; the runner and trimIndexMap read it on
	 * every item.
	 */
	public void setPlaylistCount(int playlistCount)
	{
		this.playlistCount = playlistCount;
	}

	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	/**
	 * Has no effect unless called before init, which decides there whether to share a PlaylistMap.
	 */
	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}

}
