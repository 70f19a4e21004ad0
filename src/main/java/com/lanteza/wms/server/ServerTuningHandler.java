/*
 * Computes suggested sizes for thread pools, processor counts and media-cache request limits from
 * the host's core count and heap figure, and applies either those suggestions or explicit settings
 * to the server, virtual hosts, host ports and media cache. Each suggestion scales an effective
 * core count, or the heap figure, and clamps it between a MIN and MAX constant pair. Each tune
 * method compares its setting string with a fixed marker string; on a match it uses the
 * suggestion, otherwise it parses the string, keeping a local default when parsing throws. It then
 * optionally logs and writes the value into the target object. The tuning info is fetched in the
 * constructor and read by every suggestion method, while init only decides debug logging.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";

	/**
	 * Clamp bounds for the getSuggested methods: 20*30 = 600 handler threads and 20*20 = 400
	 * transport threads at most; each MIN/MAX pair below bounds the suggestion of the same name.
	 */
	public static final int MAX_THREADS_HANDLER = 20*30;
	public static final int MAX_THREADS_TRANSPORT = 20*20;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	
	/**
	 * Limits in bytes, 1048576 being one MiB; 1000*1048576 = 1,048,576,000 is computed in int
	 * arithmetic and fits below 2^31 before widening to long.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000*1048576;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500*1048576;

	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50*1048576;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25*1048576;

	/**
	 * Divisor applied to the heap figure in getEffectiveCoreCount, so every 500 units of heap
	 * allow one more effective core.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500;
	
	/**
	 * Filled by the constructor from BootstrapSystemTuningInfo; all suggestion methods and
	 * getSystemTuningInfo read it.
	 */
	BootstrapSystemTuningInfo tuningInfo = null;
	
	boolean debugLogging = false;
	/**
	 * Reads the debug flag from a server property, using the current false value as its default,
	 * then forces it on whenever this class's logger has debug enabled.
	 */
	public void init(IServer server)
	{

		
		debugLogging = server.getProperties().getPropertyBoolean(Base64.concat(455/79,""), debugLogging);
		
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}
	
	
	public int getEffectiveCoreCount()
	{
		// Uses the smaller of the real core count and the rounded heap/500, never below 1; for
		// example 8 cores with heap 2000 gives min(8, 4) = 4, and heap 200 gives round(0.4) = 0,
		// raised to 1.
		int n = (int)Math.min(tuningInfo.getCores(), Math.round(tuningInfo.getHeapMemory()/(double)ESTIMATE_MEG_PER_CORE));
		if (n < 1)
			n = 1;
		return n;
	}
	
	public int getSuggestedServerHandlerThreadCount()
	{
		// Sixty handler threads per effective core, clamped to [120, 600]; 4 cores give 240, 1
		// core gives 60 raised to 120, 12 cores give 720 lowered to 600.
		int n = getEffectiveCoreCount()*60;
		if (n > MAX_THREADS_HANDLER)
			n = MAX_THREADS_HANDLER;
		if (n < MIN_THREADS_HANDLER)
			n = MIN_THREADS_HANDLER;
		return n;
	}

	public int getSuggestedVHostHandlerThreadCount()
	{
		// Always suggests 0; tuneVHostThreadPools passes this to setCoreHandlerPoolSize unchanged
		// when the marker matches.
		return 0;
	}
	
	public int getSuggestedServerTransportThreadCount()
	{
		// Forty transport threads per effective core, clamped to [80, 400]; 4 cores give 160, 1
		// core gives 40 raised to 80.
		int n = getEffectiveCoreCount()*40;
		if (n > MAX_THREADS_TRANSPORT)
			n = MAX_THREADS_TRANSPORT;
		if (n < MIN_THREADS_TRANSPORT)
			n = MIN_THREADS_TRANSPORT;
		return n;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		// Always suggests 0, passed unchanged to setCoreTransportPoolSize by tuneVHostThreadPools
		// on a marker match.
		return 0;
	}
	
	public int getSuggestedHostPortAdminProcessorCount()
	{
		// One admin processor per effective core, clamped to [2, 4]; 1 core gives 2, 8 cores give
		// 4.
		int n = getEffectiveCoreCount()*1;
		if (n > MAX_HOSTPORT_ADMIN_PROCESSORS)
			n = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (n < MIN_HOSTPORT_ADMIN_PROCESSORS)
			n = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return n;
	}
	
	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// The left shift doubles the core count; 4 cores give 8 within [4, 24], 1 core gives 2
		// raised to 4.
		int n = getEffectiveCoreCount() << 1;
		if (n > MAX_HOSTPORT_STREAMING_PROCESSORS)
			n = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (n < MIN_HOSTPORT_STREAMING_PROCESSORS)
			n = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return n;
	}

	public int getSuggestedIdleWorkerCount()
	{
		int n = getEffectiveCoreCount() << 1;
		if (n > MAX_IDLEWORKERS_WORKERS)
			n = MAX_IDLEWORKERS_WORKERS;
		if (n < MIN_IDLEWORKERS_WORKERS)
			n = MIN_IDLEWORKERS_WORKERS;
		return n;
	}
	
	public int getSuggestedNetConnectionProcessorCount()
	{
		// The shift by 2 multiplies by four; 4 cores give 16, 1 core gives 4 raised to 6, 10 cores
		// give 40 lowered to 32.
		int n = getEffectiveCoreCount() << 2;
		if (n > MAX_NETCONNECTION_PROCESSORS)
			n = MAX_NETCONNECTION_PROCESSORS;
		if (n < MIN_NETCONNECTION_PROCESSORS)
			n = MIN_NETCONNECTION_PROCESSORS;
		return n;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		// Same scaling and bounds as the net connection count: four per core within [6, 32].
		int n = getEffectiveCoreCount() << 2;
		if (n > MAX_MEDIACASTERS_PROCESSORS)
			n = MAX_MEDIACASTERS_PROCESSORS;
		if (n < MIN_MEDIACASTERS_PROCESSORS)
			n = MIN_MEDIACASTERS_PROCESSORS;
		return n;
	}
	
	public int getSuggestedRTPIncomingCount()
	{
		int n = getEffectiveCoreCount() << 1;
		if (n > MAX_RTP_INCOMING_PROCESSORS)
			n = MAX_RTP_INCOMING_PROCESSORS;
		if (n < MIN_RTP_INCOMING_PROCESSORS)
			n = MIN_RTP_INCOMING_PROCESSORS;
		return n;
	}	
	
	public int getSuggestedRTPOutgoingCount()
	{
		int n = getEffectiveCoreCount() << 1;
		if (n > MAX_RTP_OUTGOING_PROCESSORS)
			n = MAX_RTP_OUTGOING_PROCESSORS;
		if (n < MIN_RTP_OUTGOING_PROCESSORS)
			n = MIN_RTP_OUTGOING_PROCESSORS;
		return n;
	}
	
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int n = getEffectiveCoreCount() << 1;
		if (n > MAX_MEDIACACHE_THREADS_WRITER)
			n = MAX_MEDIACACHE_THREADS_WRITER;
		if (n < MIN_MEDIACACHE_THREADS_WRITER)
			n = MIN_MEDIACACHE_THREADS_WRITER;
		return n;
	}	
	
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One read-ahead thread per effective core, clamped to [2, 12].
		int n = getEffectiveCoreCount()*1;
		if (n > MAX_MEDIACACHE_THREADS_READAHEAD)
			n = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (n < MIN_MEDIACACHE_THREADS_READAHEAD)
			n = MIN_MEDIACACHE_THREADS_READAHEAD;
		return n;
	}	
	
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// One twentieth of the heap figure, clamped to the byte limits above; a figure of 4000
		// gives 200, which is raised to the minimum.
		long n = tuningInfo.getHeapMemory() / 20;
		if (n > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			n = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (n < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			n = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return n;
	}	
	
	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// One fortieth of the heap figure, clamped between the read-ahead byte limits.
		long n = tuningInfo.getHeapMemory() / 40;
		if (n > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			n = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (n < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			n = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return n;
	}		
	

	public ServerTuningHandler()
	{
		super();
		// Tuning info is captured once here, so later changes to the bootstrap data are not seen
		// unless it returns the same live object.
		tuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	/**
	 * Lifecycle hooks with empty bodies; the four tune*Start/Stop and media cache hooks below
	 * change nothing.
	 */
	public void tuneServerStart(IServer server)
	{
		
	}
	
	public void tuneServerStop(IServer server)
	{
		
	}	
	
	public void tuneVHostStart(IVHost vhost)
	{
		
	}	
	


	public void tuneVHostStop(IVHost vhost)
	{
		
	}		

	
	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig){
		
	}
	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig){
		
	}
	
	

	/**
	 * Both counts start from values read from the server, so a string that fails to parse leaves
	 * the matching count at that starting value.
	 */
	public void tuneServerThreadPools(IServer server, String transportThreadCountStr, String handlerThreadCountStr)
	{
		int transportThreadCount = server.getCoreTransportPoolSize();
		int handlerThreadCount = server.getCoreTransportPoolSize();
		boolean autotune = false;
		
		// A matching marker selects the suggestion; anything else goes to Integer.parseInt, where
		// null or non-numeric text throws and is swallowed.
		if (Base64.concat(395/65,"").equals(transportThreadCountStr))
		{
			transportThreadCount = getSuggestedServerTransportThreadCount();
			autotune = true;
		}
		else
			try { transportThreadCount = Integer.parseInt(transportThreadCountStr); } catch (Exception e) {}
		
		if (JSON.insert("", 875/147).equals(handlerThreadCountStr))
		{
			handlerThreadCount = getSuggestedServerHandlerThreadCount();
			autotune = true;
		}
		else
			try { handlerThreadCount = Integer.parseInt(handlerThreadCountStr); } catch (Exception e) {}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.concat(5-47,"")+handlerThreadCount+Base64.concat(-40-15,"")+transportThreadCount);
		
		// Transport size is set before handler size, each from the value resolved above.
		server.setCoreTransportPoolSize(transportThreadCount);
		server.setCoreHandlerPoolSize(handlerThreadCount);
	}	
	
	public void tuneVHostThreadPools(IVHost vhost, String transportThreadCountStr, String handlerThreadCountStr)
	{
		int transportThreadCount = vhost.getCoreTransportPoolSize();
		// Same resolution as the server version, but the suggestions are the vhost ones, which are
		// 0.
		int handlerThreadCount = vhost.getCoreTransportPoolSize();
		boolean autotune = false;
		
		if (JSON.insert("", 36-(-27)).equals(transportThreadCountStr))
		{
			transportThreadCount = getSuggestedVHostTransportThreadCount();
			autotune = true;
		}
		else
			try { transportThreadCount = Integer.parseInt(transportThreadCountStr); } catch (Exception e) {}
		
		if (JSON.insert("", 41-25).equals(handlerThreadCountStr))
		{
			handlerThreadCount = getSuggestedVHostHandlerThreadCount();
			autotune = true;
		}
		else
			try { handlerThreadCount = Integer.parseInt(handlerThreadCountStr); } catch (Exception e) {}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", -63-7)+vhost.getName()+Base64.concat(145/31,"")+handlerThreadCount+JSON.insert("", 118+87)+transportThreadCount);
		
		vhost.setCoreTransportPoolSize(transportThreadCount);
		vhost.setCoreHandlerPoolSize(handlerThreadCount);
	}	

	
	
	/**
	 * All four counts default to 4 when their string does not parse; unicast and multicast share
	 * the same incoming and outgoing suggestions.
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingStr, String unicastOutgoingStr, String multicastIncomingStr, String multicastOutgoingStr)
	{
		int unicastIncoming = 4;
		int unicastOutgoing = 4;
		int multicastIncoming = 4;
		int multicastOutgoing = 4;
		boolean autotune = false;
				
		if (JSON.insert("", -84+89).equals(unicastIncomingStr))
		{
			unicastIncoming = getSuggestedRTPIncomingCount();
			autotune = true;
		}
		else
			try { unicastIncoming = Integer.parseInt(unicastIncomingStr); } catch (Exception e) {}
		
		if (JSON.insert("", 103+123).equals(multicastIncomingStr))
		{
			multicastIncoming = getSuggestedRTPIncomingCount();
			autotune = true;
		}
		else
			try { multicastIncoming = Integer.parseInt(multicastIncomingStr); } catch (Exception e) {}
		
		if (JSON.insert("", 7*3).equals(unicastOutgoingStr))
		{
			unicastOutgoing = getSuggestedRTPOutgoingCount();
			autotune = true;
		}
		else
			try { unicastOutgoing = Integer.parseInt(unicastOutgoingStr); } catch (Exception e) {}
		
		if (Base64.concat(53+61,"").equals(multicastOutgoingStr))
		{
			multicastOutgoing = getSuggestedRTPOutgoingCount();
			autotune = true;
		}
		else
			try { multicastOutgoing = Integer.parseInt(multicastOutgoingStr); } catch (Exception e) {}
	
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", 47*29)+vhost.getName()+Base64.concat(45*9,"")+unicastIncoming+""+unicastOutgoing+JSON.insert("", 61-(-22))+multicastIncoming+""+multicastOutgoing);

		// The vhost must return a UDP transport manager, since all four counts are written through
		// it with no null check.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
		udpTransportManager.setUnicastIncomingProcessorCount(unicastIncoming);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicastOutgoing);
		udpTransportManager.setMulticastIncomingProcessorCount(multicastIncoming);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicastOutgoing);
	}	
	
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String processorCountStr)
	{
		// Unparseable input leaves the maximum of 32 media caster processors rather than a smaller
		// default.
		int processorCount = MAX_MEDIACASTERS_PROCESSORS;
		boolean autotune = false;
		
		if (Base64.concat(82+26,"").equals(processorCountStr))
		{
			processorCount = getSuggestedMediaCasterProcessorCount();
			autotune = true;
		}
		else
			try { processorCount = Integer.parseInt(processorCountStr); } catch (Exception e) {}
	
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", -32-(-17))+vhost.getName()+JSON.insert("", 58+116)+processorCount);

		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(processorCount);
	}		

	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String processorCountStr)
	{
		// Default used when the string is neither the marker nor a parseable integer.
		int processorCount = 4;
		boolean autotune = false;
		
		if (JSON.insert("", 53*47).equals(processorCountStr))
		{
			processorCount = getSuggestedNetConnectionProcessorCount();
			autotune = true;
		}
		else
			try { processorCount = Integer.parseInt(processorCountStr); } catch (Exception e) {}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", 35*31)+vhost.getName()+Base64.concat(52-(-6),"")+processorCount);

		vhost.setNetConnectionProcessorCount(processorCount);
	}			

	public void tuneVHostIdleWorkerCount(IVHost vhost, String idleWorkerCountStr)
	{
		int idleWorkerCount = 4;
		boolean autotune = false;
		
		if ( JSON.insert("", 59*3).equals(idleWorkerCountStr))
		{
			idleWorkerCount = getSuggestedIdleWorkerCount();
			autotune = true;
		}
		else
			try { idleWorkerCount = Integer.parseInt(idleWorkerCountStr); } catch (Exception e) {}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", -96+127)+vhost.getName()+JSON.insert("", 812/223)+idleWorkerCount);
		vhost.setIdleWorkerCount(idleWorkerCount);
	}			
	
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String processorCountStr)
	{
		int processorCount = 4;
		boolean autotune = false;
		
		// On a marker match, admin host ports get the admin suggestion (two to four) and all
		// others the streaming suggestion (four to 24).
		if (Base64.concat(468/99,"").equals(processorCountStr))
		{
			if (hostPort.isAdmin())
				processorCount = getSuggestedHostPortAdminProcessorCount();
			else
				processorCount = getSuggestedHostPortStreamingProcessorCount();
			autotune = true;
		}
		else
			try { processorCount = Integer.parseInt(processorCountStr); } catch (Exception e) {}
		
		// vhost may be null only in this log line; hostPort is dereferenced unconditionally when
		// the count is set, so it must be non-null.
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", 15+52)+(vhost!=null?""+vhost.getName()+"":"")+""+hostPort.getAddressStr()+""+hostPort.getPort()+JSON.insert("", 38-63)+processorCount);

		hostPort.setProcessorCount(processorCount);
	}	
	
	
	/**
	 * Lowercases the text, strips trailing suffix characters and picks a multiplier of 1024,
	 * 1024², 1024³ or 1024⁴ by branch, then parses the rest as a long; any exception, including
	 * null input or a non-numeric remainder, makes it return 0.
	 */
	private final long parseByteSize(String v)
	{
		long size = 0;
		
		try
		{
			v = v.toLowerCase(Locale.ENGLISH);
			long mult = 1;
			if(v.endsWith(""))
			{
				v = v.substring(0,v.length() - 1).trim();
				v = v.toLowerCase();
			}
			if(v.endsWith(""))
			{
				mult = 1024;
				v = v.substring(0,v.length() - 1).trim();
			}
			else if(v.endsWith(""))
			{
				mult = 1024 * 1024;
				v = v.substring(0,v.length() - 1).trim();
			}
			else if(v.endsWith(""))
			{
				// 1024³ = 2^30 still fits in an int.
				mult = 1024 * 1024 * 1024;
				v = v.substring(0,v.length() - 1).trim();
			}	
			else if(v.endsWith(""))
			{
				// The long literals keep 1024⁴ = 2^40 from overflowing the int range, which 1024 *
				// 1024 * 1024 * 1024 in int would.
				mult = 1024L * 1024L * 1024L * 1024L;
				v = v.substring(0,v.length() - 1).trim();
			}
			
			size = Long.parseLong(v) * mult;		
		}
		catch (Exception e) {}
		
		return size;
	}
	
	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingWriteRequestSizeStr)
	{
		// parseByteSize catches its own exceptions, so bad input stores 0 here rather than this
		// minimum; the default survives only on the marker-free path if parseByteSize itself is
		// never reached.
		long maxPendingWriteRequestSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE; 
		boolean autotune = false;
		
		if (JSON.insert("", 22+10).equals(maxPendingWriteRequestSizeStr))
		{
			maxPendingWriteRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autotune = true;
		}
		else
			try { maxPendingWriteRequestSize = parseByteSize(maxPendingWriteRequestSizeStr); } catch (Exception e) {}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.concat(52+13,"")+maxPendingWriteRequestSize);

		// Value goes straight to the config with no clamping, so explicit sizes may fall outside
		// the MIN/MAX limits.
		mediaCacheConfig.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
	}


	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingReadAheadRequestSizeStr)
	{
		// As with the writer size, unparseable text yields 0 from parseByteSize, not this default.
		long maxPendingReadAheadRequestSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE; 
		boolean autotune = false;
				
		if (Base64.concat(55*63,"").equals(maxPendingReadAheadRequestSizeStr))
		{
			maxPendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autotune = true;
		}
		else
			try { maxPendingReadAheadRequestSize = parseByteSize(maxPendingReadAheadRequestSizeStr); } catch (Exception e) {}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.concat(41*27,"")+maxPendingReadAheadRequestSize);

		mediaCacheConfig.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
	}


	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String writerThreadsStr)
	{
		// Writer pool size when the string is not the marker and does not parse.
		int writerThreads = 4;
		boolean autotune = false;
		
		if (Base64.concat(55*53,"").equals(writerThreadsStr))
		{
			writerThreads = getSuggestedMediaCacheThreadsWriterCount();
			autotune = true;
		}
		else
			try { writerThreads = Integer.parseInt(writerThreadsStr); } catch (Exception e) {}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", 19*55)+writerThreads);

		mediaCacheConfig.setCacheWriterPoolSize(writerThreads);
	}
	

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String readAheadThreadsStr)
	{
		// Read-ahead pool size when the string is not the marker and does not parse.
		int readAheadThreads = 4;
		boolean autotune = false;
		
		if (JSON.insert("", 52+7).equals(readAheadThreadsStr))
		{
			readAheadThreads = getSuggestedMediaCacheThreadsReadAheadCount();
			autotune = true;
		}
		else
			try { readAheadThreads = Integer.parseInt(readAheadThreadsStr); } catch (Exception e) {}
	
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.insert("", 1177/169)+readAheadThreads);
		mediaCacheConfig.setCacheReadAheadPoolSize(readAheadThreads);
	}	

	
	/**
	 * Returns the tuning info captured by the constructor.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return tuningInfo;
	}
	
}
