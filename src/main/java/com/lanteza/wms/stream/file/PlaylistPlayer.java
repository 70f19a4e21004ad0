/*
 * Streams the files of a playlist to one client stream through repeated calls to play(). Each call
 * opens or reuses a media reader for the current node, handles any pending start, seek, unpause or
 * queued switch, and writes packets up to a maximum timecode worked out from wall-clock time,
 * media time already sent and the client's buffer. seek(), pause(), startPlay(), reset() and
 * interruptPlay() change the shared cursor under the stream's monitor, and play() acts on that
 * state in its next call. Node durations, summed into per-node offsets, turn file timecodes into
 * playlist-wide ones. After each call that sends data, a tracker with the sent timecode range is
 * chained onto earlier ones and attached to the client's write listener, so later calls can
 * estimate the client's lag and throttle video and audio.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Other threads (seek, pause, shutdown, reset) coordinate with play() by synchronizing on the
 * IMediaStream passed to the constructor; m_bufferLock separately guards the buffer time the
 * client asked for.
 */
public class PlaylistPlayer
{
	/**
	 * Fallbacks for the two seek-target property lookups in the constructor.
	 */
	public static final String DEFAULT_SEEKTARGETSTR = "";
    public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

    /**
     * Seek types are stored on the cursor by startPlay() and seekInternal(); play() switches on
     * them to decide whether a play start, a seek or an unpause notice is sent to the client.
     */
    public static final int SEEKTYPE_NONE = 0;
    public static final int SEEKTYPE_SEEK = 1;
    public static final int SEEKTYPE_UNPAUSE = 2;
    
    /**
     * Index into m_playlist of the node being played; finishNode() advances it and clamps it to
     * the last node once the list is exhausted.
     */
    private Playlist m_playlist = null;
    private IMediaReader m_reader = null;
    private PlaylistCursor m_cursor = new PlaylistCursor();

    private IMediaStream m_stream = null;
    private int m_playlistIndex = 0;
    /**
     * Set once the last node has finished or a zero-length node has played; while set, play()
     * skips regular packet writing and finishNode() does nothing.
     */
    private boolean m_playlistEnded = false;

    /**
     * Scratch buffer for StreamUtils.directOutput, grown by ensureChunkBuffer() to at least the
     * current chunk size and reused across sends.
     */
    private byte[] m_sendBuffer = null;
    /**
     * Header slots 0 to 2 are filled with packet type, payload length and timecode before each
     * direct write; type 8 goes with the audio object, 9 with the video object and 18 with the
     * data object.
     */
    private int[] m_chunkHeader = null;
    /**
     * Guards m_bufferTime and the cursor's last-sent buffer time, which setBufferTime() may change
     * while play() reads them.
     */
    private Object m_bufferLock = null;

    private int m_bufferTime = 0;
    /**
     * Cleared only by shutdown(); play() and the reader-opening getters check it under the stream
     * monitor and stop early once it is false.
     */
    private boolean m_playing = true;
    /**
     * Taken from the player's throttled flag in startPlay(); when false, play() sends a fixed lead
     * of m_activeMinBufferTime instead of the computed one.
     */
    private boolean m_adaptiveBuffer = true;
    
    /**
     * True after a play start, seek or unpause notice has gone out; each path that sends a play
     * stop clears it first, so one stop follows each start.
     */
    private boolean m_playStopPending = false;
    
    /**
     * When true, play() always uses video filter 7 and no audio filter, so the lag thresholds
     * below never take effect.
     */
    private boolean m_ignoreSeqCount = false;
    /**
     * Lag thresholds in milliseconds compared against the estimated unplayed time: above fill,
     * medium and high the video filter drops to 3, 1 and 0, and above max audio is filtered too.
     */
    private int m_fillThreshold = 1000;
    private int m_mediumThreshold = 2000;
    private int m_highThreshold = 3000;
    private int m_maxThreshold = 3000;

    /**
     * Number of sends after a start during which play() does not throttle, so the first buffer
     * fill is always sent unfiltered.
     */
    private int m_minSendSeqCount = 2;

    /**
     * The config values come from properties; the active values are copied from them at every
     * start in play() and replaced by 1000, 1000 and 500 when the client's buffer time is zero or
     * less.
     */
    private int m_configBufferTime = 2000;
    private int m_configMinBufferTime = 2000;
    private int m_configMaxBufferTime = 1000;
    private int m_activeBufferTime = 0;
    private int m_activeMinBufferTime = 0;
    private int m_activeMaxBufferTime = 0;
   
    /**
     * Upper bound on the lead time added to the last sent timecode, and on the initial fill
     * target.
     */
    private int m_maxTimecodeLimit = 8000;
    
    /**
     * One record per play() call that sent data: the sent timecode range, byte count and buffer
     * time in use, linked backwards through previousTracker. Ids come from an increasing counter,
     * so comparing ids orders trackers by send time.
     */
    class PlaylistTracker
    {
    	long packetCount = 0;
    	long firstTC = -1;
    	long lastTC = -1;
    	long trackerId = 0;
    	/**
    	 * True for trackers created on a start pass; countPendingTrackers() counts these and
    	 * play() uses them to force a full reset when two or more are still unacknowledged.
    	 */
    	boolean videoOnly = false;
    	int bufferTimeUsed = 0;
    	
    	PlaylistTracker previousTracker = null;
    	
    	public PlaylistTracker()
    	{
    		// Pre-increment makes the first id 1, so it always compares above the initial
    		// lastTrackerId of -1.
    		trackerId = ++trackerCounter;
    	}
    }
    
    private long trackerCounter = 0;
    /**
     * Id of the tracker created at the latest start; lag estimation ignores acknowledgements older
     * than this.
     */
    private long lastTrackerId = -1;
    /**
     * Head of the tracker chain; each new tracker points to the previous head, and play() cuts the
     * chain behind the oldest tracker the client has not yet acknowledged.
     */
    private PlaylistTracker lastTracker = null;
    /**
     * Video filter applied in the previous play() call, kept only to log when it changes;
     * reset(true) sets it back to 7.
     */
    private int currentVideoFilter = 7;
    
    private long sendTimestamp = 0;
    /**
     * A seek or unpause is refused when more than this many start trackers are still
     * unacknowledged; a value of zero or less disables the check.
     */
    private int maxPendingTrackers = 4;
        
    /**
     * A queued request to replace the current node's media; play() reads only name and streamExt
     * from it.
     */
    class PlaylistSwitch
    {
    	String  name = null;
    	String streamPath = null;
    	String	streamExt = null;
    	String	alternateName = null;
    	double  startTime = 0.0;
    	double	duration = 0.0;
    	int		resetType = 0;
    	
    	public PlaylistSwitch(String name, String streamPath, String streamExt,
    			String alternateName, double startTime, double duration,int resetType)
    	{
    		this.name = name;
    		this.streamPath = streamPath;
    		this.streamExt = streamExt;
    		this.alternateName = alternateName;
    		this.startTime = startTime;
    		this.duration = duration;
    		this.resetType = resetType;
    	}
    	
    	public String toString()
    	{
    		return JSON.insert("", 11 * 33) + name + Base64.concat(86 - 12, "");
    	}
    }
    
    /**
     * Atomic so switchName() can replace a request without the stream monitor; play() takes it
     * with getAndSet(null), so only the latest request is applied and each one only once.
     */
    private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null); 
    
    /**
     * burstEnabled, smartPauseCapable and needsCapabilityCheck are settled by the first play()
     * call from the client's version test; burstEnabled can only become true when
     * burstConfigEnabled is set.
     */
    private boolean burstEnabled = false;
    private boolean smartPauseCapable = true;

    
    private boolean burstConfigEnabled = true;
    private boolean needsCapabilityCheck = true;

    /**
     * Reads tuning values from the stream's properties, using the field defaults when a property
     * is absent. When the stream is null the property block is skipped, but the synchronized
     * statement just above already needs a non-null stream.
     */
    public PlaylistPlayer(Playlist playlist, IMediaStream stream)
    {
        m_playlist = playlist;
        m_stream = stream;
        m_chunkHeader = new int[5];
        m_bufferLock = new Object();
        
        // The cursor is shared with the thread running play(), so even first-time setup takes the
        // stream monitor.
        synchronized(m_stream) {
            m_playlistIndex = 0;
            m_playlistEnded = false;
            m_cursor.setFirstStream(true);
        }

        // A logger is kept only when debug output is enabled, so the debug block below costs
        // nothing otherwise.
        WMSLogger logger = null;
        if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
        	logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class); 
                
        if (m_stream != null)
        {
        	WMSProperties props = m_stream.getProperties();

        	String inSeekStr = props.getPropertyStr(JSON.insert("", 85 + 37), DEFAULT_SEEKTARGETSTR); 
	        String inVideoSeekStr = props.getPropertyStr(Base64.concat(58 - -35, ""), DEFAULT_SEEKVIDEOTARGETSTR); 
	        	        
	        m_ignoreSeqCount = props.getPropertyBoolean(Base64.concat(16 - -29, ""), m_ignoreSeqCount); 
	        
	        m_fillThreshold = props.getPropertyInt(JSON.insert("", 61 + 47), m_fillThreshold);
	        m_mediumThreshold = props.getPropertyInt(JSON.insert("", 5 * 19), m_mediumThreshold);
	        m_highThreshold = props.getPropertyInt(Base64.concat(47 * 21, ""), m_highThreshold);
	        // Seeding max from high means that leaving out the max property makes both thresholds
	        // equal.
	        m_maxThreshold = m_highThreshold;
	        
	        m_maxThreshold = props.getPropertyInt(JSON.insert("", 20 + 113), m_maxThreshold);
	        m_minSendSeqCount = props.getPropertyInt(JSON.insert("", 35 * 17), m_minSendSeqCount);
	        maxPendingTrackers = props.getPropertyInt(Base64.concat(27 * 49, ""), maxPendingTrackers);

	        m_configBufferTime = props.getPropertyInt(Base64.concat(58 - 1, ""), m_configBufferTime);
	        m_configMinBufferTime = props.getPropertyInt(Base64.concat(-15 - 21, ""), m_configMinBufferTime);
	        m_configMaxBufferTime = props.getPropertyInt(Base64.concat(45 * 57, ""), m_configMaxBufferTime);
	                
	        m_maxTimecodeLimit = props.getPropertyInt(JSON.insert("", -64 - 3), m_maxTimecodeLimit);
	        burstConfigEnabled = props.getPropertyBoolean(Base64.concat(-58 - -33, ""), burstConfigEnabled);
	        
	        // Active values start equal to the config values; play() copies them again at every
	        // start, so runtime changes never build up.
	        m_activeBufferTime = m_configBufferTime;
	        m_activeMinBufferTime = m_configMinBufferTime;
	        m_activeMaxBufferTime = m_configMaxBufferTime;
	        
	        if (logger != null)
	        {
	        	logger.debug(JSON.insert("", 785 / 203) + m_ignoreSeqCount );
	        	logger.debug(JSON.insert("", -24 - -37) + m_fillThreshold );
	        	logger.debug(JSON.insert("", 61 - -17) + m_mediumThreshold );
	        	logger.debug(Base64.concat(1014 / 172, "") + m_highThreshold );
	        	logger.debug(JSON.insert("", 61 * 13) + m_maxThreshold );
	        	logger.debug(JSON.insert("", 879 / 136) + m_minSendSeqCount );
	        	logger.debug(Base64.concat(660 / 99, "") + maxPendingTrackers );
	        	logger.debug(JSON.insert("", 1102 / 188) + m_configBufferTime );
	        	logger.debug(Base64.concat(7 * 15, "") + m_configMinBufferTime );
	        	logger.debug(JSON.insert("", -58 - 59) + m_configMaxBufferTime );
	        	logger.debug(JSON.insert("", 118 - 115) + m_maxTimecodeLimit );
	        }
        	
        	
        	// The trimmed value is compared case-insensitively with three accepted words; each
        	// sets both the seek target and a video target (1 with 3, 3 with 2, 4 with 1), and any
        	// other value is logged as an error and changes nothing.
        	if (inSeekStr != null && !inSeekStr.isEmpty()) {
        		if (inSeekStr.trim().equalsIgnoreCase(Base64.concat(20 - -9, ""))) {
	        		m_cursor.setSeekTarget(1);
	        	    m_cursor.setSeekVideoTarget(3);
	        	} else if (inSeekStr.trim().equalsIgnoreCase(Base64.concat(58 - 52, ""))) {
	        		m_cursor.setSeekTarget(3);
	        	    m_cursor.setSeekVideoTarget(2); 		
	        	} else if (inSeekStr.trim().equalsIgnoreCase(Base64.concat(5 * 59, ""))) {
	        		m_cursor.setSeekTarget(4);
	        	    m_cursor.setSeekVideoTarget(1); 		
	        	}
        		else {
                    WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.insert("", -4 - -35) + inSeekStr);
        		}

                if (logger != null)
                	logger.debug(Base64.concat(55 * 63, "") + inSeekStr );
        	}
        	
        	// Checked after the general seek setting, so a recognised value here replaces only the
        	// video target chosen above; unlike that setting, the value is not trimmed before
        	// comparing.
        	if (inVideoSeekStr != null && !inVideoSeekStr.isEmpty()) {
	        	if (inVideoSeekStr.equalsIgnoreCase(Base64.concat(-47 - 34, ""))) {
	        	    m_cursor.setSeekVideoTarget(3);
	        	}
	        	else if (inVideoSeekStr.equalsIgnoreCase(Base64.concat(43 * 23, ""))) {
	        	    m_cursor.setSeekVideoTarget(1); 
	        	}
	        	else if (inVideoSeekStr.equalsIgnoreCase(Base64.concat(808 / 170, ""))) {
	        	    m_cursor.setSeekVideoTarget(2); 
	        	}
	        	else {
		        	WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.concat(9 * 49, "") + inVideoSeekStr);
	        	}
	        	
	        	if (logger != null)
	        		logger.debug(Base64.concat(7 * 51, "") + inVideoSeekStr );       		
        	}
        }
    }
    
    /**
     * Returns false when the stream has no client; otherwise the result of the client's version
     * test. play() calls this once, and only when burstConfigEnabled is set.
     */
    protected boolean isBurstCapable(IMediaStream s)
    {
    	boolean result = false;
    	
    	IClient client = s.getClient();
    	if (client != null) {
    		result = (client.testFlashVersion(new int[]{}) >= 0);
    	}
    	
    	return result;
    }
 
    
    /**
     * Decides whether an unpause may resume without re-seeking the reader; seekInternal() skips
     * the seek for SEEKTYPE_UNPAUSE while this capability is set.
     */
    protected boolean isSmartPauseCapable(IMediaStream s)
    {
    	boolean result = false;
    	
    	IClient client = s.getClient();
    	if (client != null) {
    		result = (client.testFlashVersion(new int[]{}) >= 0);
    	}
    	
    	return result;
    }

    
    /**
     * Writes the stream's burst start marker before a batch of packets when burst mode is on. For
     * output protocol code 4 the bytes go through the session's wrapWrite; otherwise they are
     * written straight to the stream. Any exception is caught, so the packet write that follows
     * still runs.
     */
    protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
    {
    	if (burstEnabled)
    	{
	        byte[] buff = stream.getBurstStartStop(true);
	        
	        try {
	        	int protocol = IFasterByteArrayOutputStream.getProtocol(outStream); 
	        	if (protocol == 4) {
	        		IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, buff, 0, buff.length);	        		
	        	}
	        	else {
	        		outStream.write(buff);
	        	}
	        }
	        catch(Exception e) {}

    	}

    }
    
    
    /**
     * Counterpart of sendBurstStart() using the stop marker; play() calls it after writePackets()
     * so each batch is framed by a start and a stop.
     */
    protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
    {
    	if (burstEnabled)
    	{
	        byte[] buff = stream.getBurstStartStop(false);
	        
	        try {
	        	int protocol = IFasterByteArrayOutputStream.getProtocol(outStream); 
	        	if (protocol == 4) {
	        		IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, buff, 0, buff.length);	        		
	        	}
	        	else {
	        		outStream.write(buff);
	        	}
	        }
	        catch(Exception e) {}
    	}
    }
    
    // queues a switch that is applied on the next call to play()
    public void switchName(String name, String streamPath, String streamExt,
    		String alternateName, double startTime, double duration,int resetType)
    {
    	// A later call before play() picks the request up replaces the earlier one.
    	pendingSwitch.set(new PlaylistSwitch(name, streamPath, streamExt, alternateName, 
    			startTime, duration, resetType));
    }
   

    /**
     * Makes the node the subject of the next log event; every caller pairs this with
     * clearLogNode() right after the info call, so the value does not reach unrelated events.
     */
    private final void setLogNode(PlaylistNode node)
    {
    	WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 749 / 154), node);
    }
    
    /**
     * Prefers a node stored by setLogNode(); when none is set it falls back to the node at the
     * current playlist index.
     */
    private final PlaylistNode getCurrentLogNode()
    {
    	PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.concat(-3 - 28, ""));
		if (node == null)
		{
			node = m_playlist.get(m_playlistIndex);
		}
		return node;
    }
    
    private final void clearLogNode()
    {
    	WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 39 * 3));
    }

    /**
     * Grows the send buffer but never shrinks it: with a 4096-byte buffer, a request for 128 keeps
     * it, while a request for 8192 allocates a new array and drops the old contents.
     */
    private final void ensureChunkBuffer(int size)
    {

        boolean createBuffer = false;
        
        if (m_sendBuffer == null)
        	createBuffer = true;
        else if (m_sendBuffer.length < size)
        	createBuffer = true;

        if (createBuffer)
        	m_sendBuffer = new byte[size];
        
    }
      
    
    /**
     * Stops playing the current playlist and closes the current MediaReader instance.
     * 
     */    
    public void shutdown()
    {
        // Holds the same monitor that play() takes before checking these flags, so an in-progress
        // play() sees the interrupt at its next check and finds no reader afterwards.
        synchronized(m_stream)
        {
            m_cursor.setInterruptPlay();
 
            m_playing = false;
            
            if (m_reader != null)
            {
                m_reader.close();
            }
            m_reader = null;
        }
    }

    /**
     * Clears the playlist ended flag and, when finished is true, moves the playlist back to the beginning.
     * 
     * @param finished if true the playlist index, reader and tracker state are reset as well. 
     */    
    public void reset(boolean finished)
    {
        synchronized(m_stream)
        {
	        // A finished reset moves back to the first node, drops the reader and the tracker
	        // chain, and marks the cursor as both first stream and playlist reset, so the next
	        // start sends a play reset notice.
	        if (finished)
	        {
            	m_playlistIndex = 0;
	
            	if (m_reader != null)
	            {
	                m_reader.close();
	            }
	            m_reader = null;  
	
	            m_cursor.setFirstStream(true);
	            m_cursor.setPlaylistReset(true);
	           
	            // Timecodes that finishNode() computes for the next node start again from zero.
	            m_cursor.setLastTC(0);
	            
	            lastTrackerId = -1;
	            lastTracker = null;
	            currentVideoFilter = 7;
	        }
	
	        // Cleared in both cases, so play() resumes regular packet writing even when the index
	        // stays where it is.
	        m_playlistEnded = false;
        }
    }
       
    /**
     * Flags the cursor to start playing and to fill the buffer.
     */
    public void playStart()
    {
        synchronized(m_stream)
        {
        	// play() reacts to these flags on its next call by running the start path and filling
        	// the client buffer.
        	m_cursor.setStartPlaying(true);
        	m_cursor.setFillBuffer(true);
        }
    }

    /**
     * Sends the reader's metadata at the given playlist-wide timecode and returns the bytes
     * written; it returns 0 when no reader is open. A type-18 message with one body entry goes
     * first, then each metadata buffer as its own chunked type-18 packet.
     */
    public int sendMetadata(OutputStream outStream, long[] counters, AMFObj respData, long timecode)
    {
        
        int sendCount = 0;
        
        if (m_reader == null)
        {
            return sendCount;
        }

        List<ByteBuffer> metadata = m_reader.getMetadata();
        
        if (metadata != null)
        {

        	// play() sets this chunk size from the client's send chunk size at the start of every
        	// call.
        	int chunkSize = m_cursor.getWriteControl().getChunkSize();
        	this.ensureChunkBuffer(chunkSize);

        	AMFDataObj seekObj  = null;
        	AMFDataObj seekBodyObj = null;
        	
        	ResponseFunction onSeek = new ResponseFunction(m_stream.getClient(), m_stream.getRespAMFDataObj());

        	onSeek.createSeekMessage(JSON.insert("", -22 - -17));
            onSeek.setSrc(m_stream.getSrc());
            onSeek.setType(18);
            onSeek.setTimecode(timecode);
            
            AMFDataObj amfBodyObj = new AMFDataObj();
            amfBodyObj.put(Base64.concat(21 - 2, ""), new AMFDataItem(Base64.concat(-5 - -46, "")));
        	onSeek.addBody(amfBodyObj);
            
            sendCount = sendCount + onSeek.write(outStream, true, chunkSize);
            
        	// write each metadata payload
        	for (ByteBuffer buff : metadata)
        	{
        		
        		// ByteBuffer.array() returns the whole backing array regardless of position and
        		// limit, so the entire array is sent as the payload.
        		byte[] nextPayload = buff.array();

        		m_chunkHeader[0] = 18;
				m_chunkHeader[1] = nextPayload.length;
				m_chunkHeader[2] = (int)(timecode & 0xFFFFFFFF);
            
				int sentCount = StreamUtils.directOutput(nextPayload, m_chunkHeader, true, m_stream.getSrc(), outStream, respData, m_sendBuffer, chunkSize);
				sendCount = sendCount + sentCount;

				// counters[4] accumulates metadata bytes and counters[5] the metadata packet
				// count; play() passes its own counters array through.
				counters[4] = counters[4] + sentCount;
				counters[5]++;
        	}
         
        }
                
        return sendCount;
    }
    
    /**
     * The only entry point used in the shown code, so nodes are always finished with the index
     * advancing.
     */
    private final int sendNodeStop(OutputStream outStream, PlaylistNode node)
    {
    	return finishNode(outStream, node, true);
    }

    /**
     * Ends the current node and returns bytes sent. With incrementIndex it logs the stop event
     * once, then either moves to the next node or, after the last node, sends a final empty audio
     * packet plus any pending play stop and marks the playlist ended. Once m_playlistEnded is set
     * it does nothing, so repeated end hits send nothing more.
     */
    private final int finishNode(OutputStream outStream, PlaylistNode node, boolean incrementIndex)
    {
    	String nodeName = node.getName();
    	int sendCount = 0;
    	
    	if (!m_playlistEnded)
    	{

	        WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
	        if (logger.isDebugEnabled() == false) logger = null;
	    	
        	if (incrementIndex)
        	{
	     
	        	// The stream flag is cleared right after logging, so the stop event is logged only
	        	// once per logged play.
	        	if (m_stream.isSendPlayStopLogEvent())
	        	{
	        		
	        		this.setLogNode(node);
	        	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, m_stream, Base64.concat(-11 - 15, ""), "", 200, nodeName);
	        	    this.clearLogNode();
	        	    
	        	    m_stream.notifyActionStop();
	        	    m_stream.setSendPlayStopLogEvent(false);
				}
	
        		int chunkSize = m_cursor.getWriteControl().getChunkSize();
        		this.ensureChunkBuffer(chunkSize);
	            
        		m_playlistIndex++;
	            if (m_playlistIndex >= m_playlist.size())
	            {
	                // Playlist-wide timecode is the file timecode plus the node offset: a last
	                // timecode of 5000 with an offset of 12000 gives 17000.
	                long timecode = m_cursor.getLastTC() + m_cursor.getStartTCOffset();
	                
	                // The pending flag is taken and cleared together, so the play stop is sent at
	                // most once per start.
	                boolean sendPlayStop = m_playStopPending;
	                m_playStopPending = false;
	                

                	if (logger != null)
                	{
                		logger.debug(Base64.concat(25 + 52, "") + m_cursor.getLastTC() + JSON.insert("", 51 * 13) + timecode );
                	}
	                
                	// send an empty packet at the final timecode
                	m_chunkHeader[0] = 8;
                	m_chunkHeader[1] = 0;
          			m_chunkHeader[2] = (int)(timecode & 0xFFFFFFFF);
                	sendCount += StreamUtils.directOutput((byte[])null, m_chunkHeader, true, m_stream.getSrc(), outStream, m_stream.getRespAMFAudioObj(), m_sendBuffer, chunkSize);

                	if (sendPlayStop)
                	{
	                    sendCount = sendCount + m_stream.sendPlayStatus(outStream, timecode, 2, 0.0, 0.0);

	                    if (logger != null)
	                    	logger.debug(Base64.concat(9 - -46, "") + m_cursor.getLastTC() + Base64.concat(546 / 131, "") + timecode);  
                			                  
		                sendCount += m_stream.sendPlayStop(outStream, timecode, nodeName);
                	}		                

	                // The index is clamped back to the last node so length(), size() and pause()
	                // still find a node after the end.
	                m_playlistIndex = m_playlist.size() - 1;
	                m_playlistEnded = true;

	            }
	            else
	            {
	 	                            	
	                long timecode = m_cursor.getLastTC() + m_cursor.getStartTCOffset();
	                
	                m_playStopPending = false;
	                
	            	if (logger != null)
	            		logger.debug(JSON.insert("", 4 - -15) + m_cursor.getLastTC() + JSON.insert("", 98 + 54) + timecode);                        	
	                
        	        // send zero to indicate the end of the file
                	m_chunkHeader[0] = 8;
                	m_chunkHeader[1] = 0;
          			m_chunkHeader[2] = (int)(timecode & 0xFFFFFFFF);
                	sendCount += StreamUtils.directOutput((byte[])null, m_chunkHeader, true, m_stream.getSrc(), outStream, m_stream.getRespAMFAudioObj(), m_sendBuffer, chunkSize);

                	// The status code sent here is 1, whereas the end of the last node sends 2.
                	sendCount = sendCount + m_stream.sendPlayStatus(outStream, timecode, 1, 0.0, 0.0);
	                
	                if (m_reader != null)
	                	m_reader.close();
	                m_reader = null;   
	                
	                // Resetting the cursor and flagging a start makes the next play() open the
	                // node at the new index and take the start path, sending absolute timecodes
	                // again.
	                m_cursor.reset();
	                m_cursor.setStartPlaying(true);      
	                
	                m_cursor.setSendAbsAudioTC(true);
		            m_cursor.setSendAbsVideoTC(true);                    
		            m_cursor.setSendAbsBroadcastTC(true);
		            
	            }
        	}
        	else
        	{
            	
                long timecode = m_cursor.getLastTC() + m_cursor.getStartTCOffset();
                
                boolean sendPlayStop = m_playStopPending;
                m_playStopPending = false;
	
                if (sendPlayStop)
                {
                	if (logger != null)
                	{
                		logger.debug(Base64.concat(401 / 121, "") + m_cursor.getLastTC() + Base64.concat(112 + 76, "") + timecode);  
                	}
	                sendCount = sendCount + m_stream.sendPlayStop(outStream, timecode, nodeName);                
                }

                m_cursor.reset();

        	}
        	
        	
    	}

        
        return sendCount;
    }

    /**
     * Creates and initializes a reader without opening it; play() and seekInternal() open it later
     * under the stream monitor.
     */
    private final IMediaReader openReader(PlaylistNode node)
    {
    	return this.createReader(node, false);
    }    
    
    
    
    /**
     * Looks up a reader by the node's lowercased extension and returns null when none is
     * registered for it. The node's extension must be non-null. The reader is always initialized
     * and is opened only when openReader is true.
     */
    private final IMediaReader createReader(PlaylistNode node, boolean openReader)
    {
        IMediaReader reader = null;
        String mediaExtension = node.getStreamExt().toLowerCase();
        
        reader = MediaReaderFactory.getInstance(m_stream.getStreams().getAppInstance(), m_stream.getStreams().getVHost().getMediaReaders(), mediaExtension);
        if (reader != null)
        {
            IApplicationInstance appInstance = m_stream.getStreams().getAppInstance();
            String storageDir = appInstance.getStreamStoragePath();

	        reader.init(appInstance, m_stream, node.getStreamExt(), storageDir, node.getName());
	        
	        if (openReader)
		        reader.open(storageDir, node.getName());
        }

        return reader;
    }
    
    
    /**
     * Returns the node's playable length in milliseconds, caching its start and stop timecodes on
     * the node so only the first call opens temporary readers. Start is playStart rounded and
     * snapped with a type-1 seek, or 0. Stop is start plus playLen snapped with a type-4 seek, or
     * the reader's full duration when playLen is zero or less. Example: playStart 2000.4 and
     * playLen 5000 give 2000 and 7000 before snapping, so the length is 5000.
     */
    private final long getNodeDuration(PlaylistNode node)
    {
        long length = 0;

        IMediaReader reader = null;
         
        // obtain the start time
        if (!node.isStartTCValid())
        {
           	
        	long nodeStartTC = 0;

        	if (node.getPlayStart() > 0.0)
            {
                nodeStartTC = Math.round(node.getPlayStart());
                
            	if (reader == null)
            		reader = this.createReader(node, true);
                

                PlaylistSeekResult seekResult = reader.seek(nodeStartTC, 1);
                if (seekResult != null)
                {
                    nodeStartTC = seekResult.getResultTimecode();
                }
                // Each temporary reader is closed as soon as its value is read, so the method
                // leaves no reader open.
                if (reader != null)
                	reader.close();
                reader = null;
            }
        	
            node.setStartTC(nodeStartTC);
        }
        
        if (!node.isStopTCValid())
        {
            long nodeStopTC = 0;
            if (node.getPlayLen() > 0.0)
            {
                long nodeStartTC = 0;
                if (node.getPlayStart() > 0)
                    nodeStartTC = Math.round(node.getPlayStart());
                nodeStopTC = nodeStartTC + Math.round(node.getPlayLen());

                if (reader == null)
                	reader = this.createReader(node, true);
                
                PlaylistSeekResult seekResult = reader.seek(nodeStopTC, 4);
                if (seekResult != null)
                {
                    nodeStopTC = seekResult.getResultTimecode();
                }
                
                if (reader != null)
                	reader.close();
                reader = null;
            }
            else
            {
            	
            	// determine the stop time by querying the reader
                String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();

                if (reader == null)
                	reader = createReader(node, true);

            	nodeStopTC = reader.getDuration();
            	
                if (reader != null)
                	reader.close();
               	reader = null;
            }
            node.setStopTC(nodeStopTC);
        }
 
        length = node.getStopTC() - node.getStartTC();
        // A stop timecode below the start is reported as zero length rather than a negative one.
        if (length < 0)
            length = 0;
        
        return length;
    }

    /**
     * Sums the durations of all nodes before index and subtracts the indexed node's start
     * timecode, so offset plus a file timecode gives the playlist-wide timecode. Example:
     * durations 10000 and 8000 and a third node starting at 3000 give 15000, so file timecode 3000
     * maps to 18000. Nodes without cached timecodes have them computed, which may open temporary
     * readers.
     */
    public long getNodeOffset(Playlist pl, int index)
    {
        long offset = 0;
        for(int x = 0; x < index; x++)
        {
        	offset = offset + getNodeDuration(m_playlist.get(x));
        }
        
        // take into account the start offset of the current clip being played
        offset = offset - m_playlist.get(index).getStartTC();
        
        return offset;
    }
    
    /**
     * Creates a tracker only when none exists, so a tracker made on the start pass keeps its
     * videoOnly flag when play() reuses it at the end.
     */
    private final PlaylistTracker ensureTracker(PlaylistTracker tracker, boolean videoOnly)
    {
    	PlaylistTracker trackerToUse = tracker;
    	
    	if (trackerToUse == null)
    	{
    		trackerToUse = new PlaylistTracker();
    		trackerToUse.videoOnly = videoOnly;
    	}
 
    	
    	return trackerToUse;
    }

    
    /**
     * Counts start-pass trackers the client has not yet acknowledged. The client's last
     * acknowledged tracker for this stream gives a position; trackers from the head's predecessor
     * backwards are counted while their id is at least that position. With no acknowledgement the
     * position stays -1 and every start tracker behind the head counts. The head itself is never
     * counted, and an exception is logged and returns the count reached so far.
     */
    private final int countPendingTrackers(IMediaStream stream)
    {
 
    	int result = 0;

    	try {
    	    		
    		// get the current position
    		long currentPos = -1;
    		
    		if (stream != null)
    		{
    			// Tracker info is stored per stream under a key made of a fixed prefix and the
    			// stream's source id.
    			String streamSrc = Base64.concat(71 + 126, "") + stream.getSrc();
    	    	Client client = (Client) stream.getClient();
    	    	if (client != null)
    	    	{
    	    		ClientWriteListener listener = client.getWriteListener();
    	    		if (listener != null)
    	    		{
    	    			ClientResponseTracker clientTracker = listener.getLastTracker();
    	    			if (clientTracker != null)
    	    			{
        	        		PlaylistTracker tracker = (PlaylistTracker)clientTracker.getInfo(streamSrc);
		    				if (tracker != null)
		    				{
		    					currentPos = tracker.trackerId;
		    				}
    	    			}
    	    		}
    	    	}
    		}
    		
    		if (lastTracker != null)
    		{
				PlaylistTracker nextTracker = lastTracker.previousTracker;
				
				while(nextTracker != null && nextTracker.trackerId >= currentPos)
				{
					if (nextTracker.videoOnly)
						result++;

					nextTracker = nextTracker.previousTracker;
				}
    		}
    	    
	    	
    	}
    	catch(Exception e) {
            WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.concat(-56 - -52, ""), e);    		
    	}
    	
    	return result;

    }
    
    /**
     * Plays the current playlist.
     * 
     * @param stream the current MediaStream.
     * @param outStream the RTMPPacket stream used to send data to the client.
     * @param audioObj a reusable object used for audio packets.
     * @param videoObj a reusable object used for video packets.
     * @param dataObj a reusable object used for metadata packets.
     * @param counters byte and packet counters that are updated while sending.
     * @return number of bytes sent
     */    
    public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
    {

        // Returns 0 without touching the cursor when there is no playlist or it is empty.
        int sendCount = 0;
        
        if (m_playlist == null)
        {
            return sendCount;
        }

        if (m_playlist.size() <= 0)
        {
            return sendCount;
        }
        
        WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
        if (logger.isDebugEnabled() == false) logger = null;
                
        // The break and playing checks and enterReader() run under one monitor hold; every later
        // exit goes through the labeled block, so leaveReader() below always follows this
        // enterReader().
        synchronized(m_stream)
        {
        	if (m_cursor.isBreakLoop() || !m_playing)
        	{
        		return sendCount;
        	}
        	
            m_cursor.enterReader();
        }
        
        Client client = (Client)stream.getClient();
		// Chunk size is refreshed from the client on every call, so a renegotiated size takes
		// effect on the next send.
		m_cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		int sentBytesVideoOnly = 0;
		int debugVideoFilter = -1;
		long debugLeadTCMax = -1;
		long debugLeadTC = -1;
		long debugSeqCount = -1;
		
		// trackVideoOnly and videoTracker are set only on a start pass; the tracker is filled in
		// and chained at the end of the call if anything was sent.
		boolean trackVideoOnly = false;
		PlaylistTracker videoTracker = null;
		PlaylistReaderWriteResults writeResults = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		String streamSrc = JSON.insert("", 23 - -47) + stream.getSrc();
				
        // The node is read before any monitor is taken; seekInternal() and finishNode() change the
        // index only between calls of this method's main work.
        PlaylistNode node = m_playlist.get(m_playlistIndex);

        // leaving this block skips straight to releasing the reader
        playback:
        {
        if (node == null) {
        	break playback;
        }

        // The reader is created lazily here and opened in the block below under the monitor.
        if (m_reader == null)
	        m_reader = openReader(node);
	    
        if (m_reader == null) {
        	break playback;
        }
        
        // Opening happens under the stream monitor. If the file cannot be opened, stream-not-found
        // is sent once per node (the node remembers it), and sendNodeStop() moves on, so the next
        // call tries the next node.
        if (!m_reader.isOpen())
        {
            synchronized(m_stream)
            {
            	if (m_cursor.isBreakLoop() || !m_playing)
            	{
            		break playback;
            	}
            	
	            m_cursor.reset();

	            String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();

	            try {
	            	m_reader.open(storageDir, node.getName());
		            m_cursor.setStartPlaying(true);            
		            
	                if (!m_reader.isOpen() && !node.isSentStreamNotFound())
	                {
	                	sendCount = sendCount + m_stream.sendStreamNotFound(node.getName());
	                	node.setSentStreamNotFound(true);
	                }   
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.insert("", 30 + 6) + storageDir + "" + node.getName() + Base64.concat(8 - 11, ""), e);                    	        	    	
	            }

	            if (!m_reader.isOpen()) {
	            	
	            	sendCount = sendCount + sendNodeStop(outStream, node);
	            	
	            	break playback;
	            }
            }
 
        }
        
        PlaylistWriteControl writeControl = m_cursor.getWriteControl();
        // Filters and limits on the write control are cleared on each call and set again by the
        // start or regular path before packets are written.
        writeControl.reset();

        writeResults = m_cursor.getWriteResults();

        boolean fillBuffer = false;
        
        FastPlaySettings fastPlaySettings = m_stream.getFastPlaySettings();
        boolean fastPlay = fastPlaySettings != null;
        // The reset value is passed through to the reader's write calls as a flag that is true
        // only for values above 1.
        boolean playReset = node.getPlayReset() > 1;
        
        int protocol = m_stream.getClient().getProtocol();
        boolean isRTMP = (protocol == 1 || protocol == 4); 
        
        // Capabilities are checked on the first call only, because they depend on the client,
        // which does not change for this player.
        if (needsCapabilityCheck) {
        	if (burstConfigEnabled)
        		burstEnabled = isBurstCapable(m_stream);
        	
        	smartPauseCapable = isSmartPauseCapable(m_stream);
        	
        	needsCapabilityCheck = false;
        }
        
        // switch node if requested
        PlaylistSwitch switchNode = pendingSwitch.getAndSet(null);
        // A queued switch opens the new media at once. If no frame has been sent yet, the readers
        // are simply swapped. If frames were sent but no video timecode exists, or the new reader
        // cannot be created or positioned on a video frame, the request is dropped and the old
        // reader continues.
        if (switchNode != null) {
        	
        	boolean smoothSwitch = true;
        	
        	PlaylistNode pNode = new PlaylistNode();
        	pNode.setName(switchNode.name);
        	pNode.setStreamExt(switchNode.streamExt);
        	
	        IMediaReader pReader = createReader(pNode, true);
        	
        	if (pReader != null) {

        		long lastTC = m_cursor.getLastTC();
        		long lastVideoTC = m_cursor.getLastVideoTC();
        		
        		// don't need to smooth the switch if we haven't sent any frames yet
        		if (lastTC <= 0) {
        			
        	    	// The node object in the playlist is renamed in place, so later seeks and
        	    	// durations use the new media.
        	    	node.setName(switchNode.name);
        	    	node.setStreamExt(switchNode.streamExt);

        	    	if (m_reader != null)
        	    		m_reader.close();
        	    	
        	    	m_reader = pReader;
        	    	pReader = null;
        	    	smoothSwitch = false;
        		}
        		
        		// a smooth switch needs a last video timecode
        		if (smoothSwitch && lastTC > 0 && lastVideoTC <= 0)
        			smoothSwitch = false;
        		
        		if (smoothSwitch) {
	        		if (logger != null)
	        			logger.debug(Base64.concat(15 * 21, "") + lastVideoTC);
	        		
	        		// try to seek to the same point
	        		PlaylistSeekResult seekResult = pReader.seek(lastVideoTC, 2);
	        		if (seekResult != null) {
	        			IMediaReaderStreamPosition pPos = seekResult.getVideoStreamPos();
	        			if (pPos != null) {
	        				long next = seekResult.getResultVideoTimecode();
	        				
	        				if (logger != null)
	        					logger.debug(JSON.insert("", 27 - -22) + lastVideoTC + "" + next);

	        				// apply the old frame
	        				writeControl.setMaxTC(next);
	        				sendCount += m_reader.writePackets(stream, outStream, audioObj, videoObj, dataObj, m_cursor, writeControl, writeResults, counters, fastPlaySettings, playReset);
	        		
	                		m_cursor.incSendSeqCount();
	                		
	                		if (writeControl.getVideoFilter() != 7)
	                			m_cursor.setWaitForKeyFrame(true);
	                		
	                		if (m_cursor.isDelayedFillBuffer())
	                			m_cursor.setDelayedFillBuffer(false);
	        		
	                		if (logger != null)
	                			logger.debug(Base64.concat(61 + 124, ""));
	        				
	        		        // change readers and position -- same thing we would normally do
	        				node.setName(switchNode.name);
	        		    	node.setStreamExt(switchNode.streamExt);
	        		    	
	        		    	if (m_reader != null)
	        		    		m_reader.close();
	        		    	m_reader = pReader;
	        		    	pReader = null;

	        		    	// change to our new position
	        		    	m_reader.setStreamPosition(pPos);
	        		        
	        		    	m_stream.sendVODPlaySwitch(outStream, switchNode.name, next);

	        		    	// Sample descriptions are cleared so the next packets from the new
	        		    	// reader carry fresh codec setup.
	        		    	m_cursor.resetSampleDesc();
	        			}
	        		}
        		}
        		
        		if (pReader != null)
        			pReader.close();
        		pReader = null;

        	}
        }
                
        boolean readPackets = false;
        boolean skipLogEvents = false;
        
        IMediaReaderStreamPosition seekPosition = null;
        
        // Start path: runs after a play start, seek, unpause, node change or failed open, and
        // chooses the start timecode, sends the matching notice and prepares the buffer fill.
        if (m_cursor.isStartPlaying())
        {

        	
            synchronized(m_stream)
            {
                if (m_cursor.isBreakLoop() || !m_playing)
                {
                	break playback;
                }
                
                m_cursor.setFastPlaySettings(fastPlaySettings);
                
                // Sent only on the first start after reset(true), because the flag is cleared
                // right after.
                if (m_cursor.isPlaylistReset()) {
                	sendCount = sendCount + m_stream.sendPlayReset(outStream, node.getName());
                	m_cursor.setPlaylistReset(false);
                }

                long nodeStartTC = 0;
                long nodeStopTC = -1;
                
                int seekType = m_cursor.getSeekType();
                switch(seekType)
                {
                    // A plain start seeks only when the node has a play start or a duration of
                    // zero; a null seek result rewinds the reader to 0.
                    case SEEKTYPE_NONE:
                    {
                    	// seek the playback point
                        if (node.getPlayStart() > 0 || node.getDuration() == 0)
                        {
                            nodeStartTC = Math.round(node.getPlayStart());
                            
                            long startTime  = System.currentTimeMillis();
                            PlaylistSeekResult seekResult = m_reader.seek(nodeStartTC, 1);
                            long endTime = System.currentTimeMillis();
                            
                            if (seekResult == null) {
                                nodeStartTC = 0;
                                m_reader.rewind();
                            }
                            else {
                                seekPosition = null;
                            	switch(m_cursor.getSeekTarget()){
                                   // Target 1 uses the video position when it is valid, otherwise
                                   // the general position, and keeps the video position for a
                                   // generated key frame only when playLen is zero.
                                   case 1:
                                   {
                                       IMediaReaderStreamPosition pos = seekResult.getVideoStreamPos();
                                       if (pos == null || !pos.isValid())
                                       {
                                           nodeStartTC = seekResult.getResultTimecode();
                                     	  m_reader.setStreamPosition(seekResult.getStreamPos());                                           
                                       }
                                       else {
                                           nodeStartTC = seekResult.getResultVideoTimecode();
                                         	m_reader.setStreamPosition(seekResult.getVideoStreamPos());                                            	
                                       }

                                       if (node.getPlayLen() == 0) {
                                    	   seekPosition = pos;
                                       }
                                       break;
                                   }

                                   // Targets 3 and 4 place the reader at the general position and
                                   // keep the video position so a key frame can be generated at
                                   // the start.
                                   case 3:
                                   {                              	
                                       nodeStartTC = seekResult.getResultTimecode();
                                       seekPosition = seekResult.getVideoStreamPos();
                                       m_reader.setStreamPosition(seekResult.getStreamPos());                                          
                                       break;
                                   }

                                   case 4:
                                   {
                                       nodeStartTC = seekResult.getResultTimecode();
                                       seekPosition = seekResult.getVideoStreamPos();
                                       m_reader.setStreamPosition(seekResult.getStreamPos());                                          
                                   }
                              	}
                            }
                                   
                            
                            if (logger != null)
                            	logger.debug(Base64.concat(1366 / 213, "") + (endTime-startTime) + JSON.insert("", 1454 / 242) + nodeStartTC);
                            
                            m_cursor.setSeekReqLocation(nodeStartTC);
                            m_cursor.setSeekResLocation(nodeStartTC);

                        }

                        // The cursor's offset here is still the previous node's; the clamp keeps
                        // the playlist-wide start at 0 or above. With an offset of -3000 and a
                        // start of 1000 the sum is -2000, so the start becomes 3000.
                        if (nodeStartTC + m_cursor.getStartTCOffset() < 0)
                        {
                            nodeStartTC = -m_cursor.getStartTCOffset();
                        }

                    	m_cursor.setFillBuffer(true);
                        node.setStartTC(nodeStartTC);
                        m_cursor.setEndTC(-1);
                        
                        
                        // A positive play length gives an end timecode snapped by a type-4 seek; a
                        // length of zero marks a single-frame play that ends after the fill; a
                        // negative length leaves the end at -1 so the whole file plays.
                        if (node.getPlayLen() > 0.0)
                        {
                            long clipStartTC = 0;
                            if (node.getPlayStart() > 0.0)
                            {
                                clipStartTC = Math.round(node.getPlayStart());
                            }
                            nodeStopTC = clipStartTC + Math.round(node.getPlayLen());

                            PlaylistSeekResult seekResult = m_reader.seek(nodeStopTC, 4);
                            if (seekResult != null)
                            {
                            	nodeStopTC = seekResult.getResultTimecode();
                            }
                            m_cursor.setEndTC(nodeStopTC);
                            node.setStopTC(nodeStopTC);
                        }
                        else if (node.getPlayLen() == 0) {
                     	   skipLogEvents = true;
                        }
                        
                        m_cursor.setSendAbsVideoTC(true);
                        m_cursor.setSendAbsBroadcastTC(true);
                    	m_cursor.setSendAbsAudioTC(true);
                        
                        // The offset is recomputed after the node's start timecode is stored,
                        // because getNodeOffset() subtracts that value.
                        m_cursor.setStartTCOffset(this.getNodeOffset(m_playlist, m_playlistIndex));
                        
                        if (fastPlaySettings != null) {
                        	fastPlaySettings.setStartTC(nodeStartTC);
                        	fastPlaySettings.setStartTCOffset(m_cursor.getStartTCOffset());
                        }


                        // A stop still pending from the previous node is sent, with timecode -1,
                        // before the new start notice so each start is matched by one stop.
                        if (m_playStopPending) {
                        	PlaylistNode pausedNode = m_cursor.getNode();
                        	if (pausedNode != null) {
                        		
            	                sendCount = sendCount + m_stream.sendPlayStop(outStream, -1, pausedNode.getName());
  
            	                this.setLogNode(pausedNode);
            	        	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.concat(1130 / 208, ""), "", 200, pausedNode.getName());
            	        	    this.clearLogNode(); 
            	        	    stream.notifyActionStop();
                        	}
                        	
                        	m_playStopPending = false;
                        }


                    	long sendClientTC = nodeStartTC + m_cursor.getStartTCOffset();

                        sendCount = sendCount + m_stream.sendPlayStart(outStream, node.getName(), !m_cursor.isFirstStream(), sendClientTC, m_cursor.getSeekTypes());
                        m_playStopPending = true;
                        
                        break;
                    }
                    
                    case SEEKTYPE_SEEK:
                    {
                    	// Seek and unpause use the position seekInternal() resolved; the client is
                    	// told both the requested and the resolved location.
                    	nodeStartTC = m_cursor.getSeekResLocation();
                    	
                    	seekPosition = m_cursor.getSeekVideoStreamPos();

                    	if (nodeStartTC < 0)
                        	nodeStartTC = 0;

                        if (nodeStartTC + m_cursor.getStartTCOffset() < 0)
                        {
                            nodeStartTC = -m_cursor.getStartTCOffset();
                        }

                    	long sendClientTC = nodeStartTC + m_cursor.getStartTCOffset();

                        if (fastPlaySettings != null) {
                        	fastPlaySettings.setStartTC(nodeStartTC);
                        	fastPlaySettings.setStartTCOffset(m_cursor.getStartTCOffset());
                        }

                        sendCount = sendCount + m_stream.sendPlaySeek(outStream, m_cursor.getSeekReqLocation(), sendClientTC, node.getName(), m_cursor.getSeekTypes());
                        m_playStopPending = true;
                        
                        break;
                    }
        
                    case SEEKTYPE_UNPAUSE:
                    {
                    	nodeStartTC = m_cursor.getSeekResLocation();

                    	seekPosition = m_cursor.getSeekVideoStreamPos();

                    	if (nodeStartTC < 0)
                        	nodeStartTC = 0;

                        if (nodeStartTC + m_cursor.getStartTCOffset() < 0)
                        {
                            nodeStartTC = -m_cursor.getStartTCOffset();
                        }

                    	long sendClientTC = nodeStartTC + m_cursor.getStartTCOffset();
                    	
                        if (fastPlaySettings != null) {
                        	fastPlaySettings.setStartTC(nodeStartTC);
                        	fastPlaySettings.setStartTCOffset(m_cursor.getStartTCOffset());
                        }

                        sendCount = sendCount + m_stream.sendUnpauseNotify(outStream, sendClientTC, node.getName(), m_cursor.getSeekTypes());
                        m_playStopPending = true;
                        
                        break;
                    }

                }
                
                // A new play is logged and notified only for a plain start; starts caused only by
                // seeks or unpauses leave the current play event open.
                List<Integer> seekTypes = m_cursor.getSeekTypes();
                if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE))) {
                
                	stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
                	stream.setSendPlayStopLogEvent(true);
	        	
                	WMSLoggerFactory.putGlobalLogValue(Base64.concat(682 / 158, ""), new Long(nodeStartTC));

                	this.setLogNode(node);
                	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 1195 / 193), "", 200, node.getName());
                	this.clearLogNode();
            
                }
                
	        
                if (!client.isConnected())
                {
                	break playback;
                }
                
                // set the buffer times to default values
                m_activeBufferTime = m_configBufferTime;
                m_activeMinBufferTime = m_configMinBufferTime;
                m_activeMaxBufferTime = m_configMaxBufferTime;

                // A client buffer time of zero or less switches to the fixed 1000, 1000 and 500
                // values for this start.
                if (this.getBufferTime() <= 0)
                {
                  	m_activeBufferTime = 1000;
                	m_activeMinBufferTime = 1000;
                	m_activeMaxBufferTime = 500;
            	
                	WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.insert("", 34 - 18));
                }
                
                // All cursor timecodes are set to the node start so later lead calculations begin
                // with zero media time sent.
                m_cursor.setLastAudioWasZero(false);
                
                m_cursor.resetPacketCounts();
                m_cursor.setNode(node);
                
                m_cursor.setLastAudioTC(nodeStartTC);
                m_cursor.setLastVideoTC(nodeStartTC);
                m_cursor.setLastBroadcastTC(nodeStartTC);
                m_cursor.setLastVideoFastTC(nodeStartTC);
                m_cursor.setLastTC(nodeStartTC);
                m_cursor.setStartTC(nodeStartTC);

                m_cursor.setFirstStream(false);
                m_cursor.setSeekType(SEEKTYPE_NONE);
                m_cursor.clearSeekTypes();
                m_cursor.setDelayedFillBuffer(false);

                m_cursor.setWaitForKeyFrame(false);
                m_cursor.setForceVideoTC(-1);
                m_cursor.setLastSendBufferTime(0);
                m_cursor.setSendSeqCount(0);

                m_cursor.setAudioSampleDesc(-1L);
                m_cursor.setVideoSampleDesc(-1L);
                
                m_cursor.setLastAudioCodecConfig(null);
                m_cursor.setLastVideoCodecConfig(null);
                
                m_playlistEnded = false;

                // Marks this call's tracker as a start tracker and remembers its id; later lag
                // estimation ignores acknowledgements of trackers older than this one.
                trackVideoOnly = true;
                
                videoTracker = this.ensureTracker(videoTracker, true);
                lastTrackerId = videoTracker.trackerId;

                m_reader.startPlayback();
 
                // An initial empty audio packet carries the playlist-wide start timecode, clamped
                // at 0, unless fast play is on or the client does not receive audio. Example:
                // start 2000 with offset 15000 gives 17000.
                if (m_cursor.isSendAbsAudioTC()) {
                	if (!fastPlay && m_stream.isReceiveAudio()) {
                    	
                		// write first audio packet
                    	int chunkSize = m_cursor.getWriteControl().getChunkSize();
                		this.ensureChunkBuffer(chunkSize);

                		m_chunkHeader[0] = 8;
                		m_chunkHeader[1] = 0;
                  		m_chunkHeader[2] = (int)((nodeStartTC)  & 0xFFFFFFFF);
                  		
                  		m_chunkHeader[2] = m_chunkHeader[2] + (int)(m_cursor.getStartTCOffset());
                  		if (m_chunkHeader[2] < 0)
                  			m_chunkHeader[2] = 0;
                  		
                    	sendCount += StreamUtils.directOutput((byte[])null, m_chunkHeader, true, stream.getSrc(), outStream, audioObj, m_sendBuffer, chunkSize);
                    	writeResults.incAudioPackets();

        	        }         
                	
        	        m_cursor.setLastAudioTC(nodeStartTC);                	
                	m_cursor.setSendAbsAudioTC(false);
                }
              
                
                if (!fastPlay) {
                	long metaTC = nodeStartTC + m_cursor.getStartTCOffset();
                	if (metaTC < 0)
                		metaTC = 0;
                	sendCount = sendCount + sendMetadata(outStream, counters, dataObj, metaTC);
                }
                
                // set the adaptive buffer time on the client side
                synchronized(m_bufferLock)
                {

                	// The buffer time signalled to the client is capped by the client's maximum
                	// when one is set: a request of 5000 with a maximum of 3000 records 3000.
                	int bufferTimeOut = this.getBufferTime();
                    
		        	int maximumSetBufferTime = client.getMaximumSetBufferTime();
		        	if (maximumSetBufferTime > 0 && bufferTimeOut > maximumSetBufferTime)
		        		bufferTimeOut = maximumSetBufferTime;
		        	
		        	m_cursor.setLastSendBufferTime(bufferTimeOut);
             
                }

                // While paused or for a zero-length play, the fill sends only what sits at the
                // start, without audio. Otherwise it goes to the start plus the larger of the
                // signalled and active buffer times, capped at one below the end timecode and at
                // m_maxTimecodeLimit: start 1000 with 3000 signalled and 2000 active gives 4000.
                if (m_cursor.isFillBuffer())
                {
	                writeControl.setVideoFilter(7);
	                writeControl.setAudioFilter(false);
	                
	                int bufferTimeOut = m_cursor.getLastSendBufferTime();
	                
	                // fill buffer
	                if (!m_stream.isPlaying() || skipLogEvents)
	                {
	              	  writeControl.setMaxTC(0);
	              	  writeControl.setSkipAudio(true);
	                }
	                else {              	  
	              	  long adjustedStartTC = nodeStartTC + Math.max(bufferTimeOut, m_activeBufferTime);

	              	  if (m_cursor.getEndTC() >= 0 && adjustedStartTC > m_cursor.getEndTC())
	              	  {
	                        adjustedStartTC = m_cursor.getEndTC();
	                        if (adjustedStartTC > 0)
	                            adjustedStartTC--;
	              	  }

	              	  if (adjustedStartTC > m_maxTimecodeLimit) {
	              		  adjustedStartTC = m_maxTimecodeLimit;
	              	  }
	              	  
	              	  writeControl.setMaxTC(adjustedStartTC);            	  
	                }
                	
                	// A seek while playing postpones the fill: nothing is written now, the cursor
                	// marks the fill as delayed and the client is set to idle immediately. A seek
                	// while paused asks the writer for a generated key frame instead.
                	if (seekType == SEEKTYPE_SEEK && m_stream.isPlaying())
                	{
                    	writeControl.setMaxTC(0);
                    	writeControl.setSkipAudio(true);
                    	m_cursor.setDelayedFillBuffer(true);
                    	((Client) m_stream.getClient()).setImmediateIdle(true);
                	}

                	if (seekType == SEEKTYPE_SEEK && !m_stream.isPlaying())
                		writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
             	                	
                }
                             
                fillBuffer = m_cursor.isFillBuffer();
            }

        }
        
        boolean burstStarted = false;

        if (fillBuffer)
        {
        	
            // fill buffer
        	m_cursor.setRealStartTC(m_cursor.getStartTC());
        	m_cursor.setRealStartTime(System.currentTimeMillis());
        	
        	debugSeqCount = m_cursor.getSendSeqCount();
        	debugVideoFilter = writeControl.getVideoFilter();
        	debugLeadTC = 0;
            
        	long currentMaxTC = writeControl.getMaxTC();
        	
        	IMediaReaderStreamPosition startAt = m_reader.getStreamPosition();
        	
 
        	boolean foundVideoKeyFrame = false;

        	// only do this if we have a valid stream position for a keyframe or gop
        	if (seekPosition != null && seekPosition.isValid()) {
        		
        	    if (!burstStarted) {
        	    	sendBurstStart(outStream, stream);
        	    	burstStarted = true;
        	    }

        	    // The reader is moved to the key frame position only to generate one frame stamped
        	    // with the start timecode, then returned to its earlier position with the fill
        	    // limit restored.
        	    m_reader.setStreamPosition(seekPosition);
        	    writeControl.setMaxTC(0);
        	    m_cursor.setForceVideoTC(m_cursor.getStartTC());
        	    m_cursor.setSeekStartStreamPos(startAt);
      
        	    sendCount += m_reader.writeGeneratedKeyFrame(stream, outStream, audioObj, videoObj, dataObj, m_cursor, writeControl, writeResults, counters, fastPlaySettings, playReset);
        	    foundVideoKeyFrame = true;
        	    
        	    writeControl.setSkipAudio(false);

        	    m_cursor.setSeekStartStreamPos(null);
        	    
        	    m_reader.setStreamPosition(startAt);
        	    writeControl.setMaxTC(currentMaxTC);
        	    // Afterwards the writer waits for a real key frame unless the seek target is 4.
        	    m_cursor.setWaitForKeyFrame(m_cursor.getSeekTarget() != 4);
        	}
        	
        	
        	// Packets are written when no key frame was generated or the fill has a positive
        	// limit; a zero-length play that generated a key frame sends only a zero-length video
        	// packet.
        	if (!foundVideoKeyFrame || currentMaxTC > 0) {
        	    if (!burstStarted) {
        	    	sendBurstStart(outStream, stream);
        	    	burstStarted = true;
        	    }
            	sendCount += m_reader.writePackets(stream, outStream, audioObj, videoObj, dataObj, m_cursor, writeControl, writeResults, counters, fastPlaySettings, playReset);
        	    writeControl.setSkipAudio(false);
        	}       	
        	else if (foundVideoKeyFrame && skipLogEvents) {
        		// just send a single zero samples 
        	    if (!burstStarted) {
        	    	sendBurstStart(outStream, stream);
        	    	burstStarted = true;
        	    }
        		
        		sendCount += m_reader.sendZeroLengthPacket(9, 0, false, stream, outStream, videoObj, m_cursor, writeControl, writeResults, counters, false);
        	}
        	
        	// A delayed fill is not counted as a send, so the warm-up count before throttling
        	// starts only once the real fill happens.
        	if (!m_cursor.isDelayedFillBuffer())
        		m_cursor.incSendSeqCount();
        	
    	    readPackets = true;

        }

        
        if (m_cursor.isStartPlaying())
        {

            synchronized(m_stream)
            {
                if (m_cursor.isBreakLoop() || !m_playing)
                {
                	break playback;
                }
                
                // When a paused or zero-length fill wrote only the initial audio packet,
                // zero-length audio and, when video was written, video packets follow, plus
                // control bytes for a paused stream.
                if (fillBuffer && writeResults.getAudioPackets() == 1 && (!m_stream.isPlaying() || skipLogEvents))
                {
	        		int chunkSize = m_cursor.getWriteControl().getChunkSize();
	        		this.ensureChunkBuffer(chunkSize);

                	if (!fastPlay && m_stream.isReceiveAudio()) {
    	                // first audio timecode
                		m_chunkHeader[0] = 8;
                		m_chunkHeader[1] = 0;
                  		m_chunkHeader[2] = 0;
	                    sendCount += StreamUtils.directOutput((byte[])null, m_chunkHeader, false, stream.getSrc(), outStream, audioObj, m_sendBuffer, chunkSize);
                	}
                	
                	if (writeResults.getVideoPackets() > 0 && m_stream.isReceiveVideo()) {
    	                // send video packet
    	                sendCount += m_reader.sendZeroLengthPacket(9, 0, false, stream, outStream, videoObj, m_cursor, writeControl, writeResults, counters, false);
                	}
                	
                	if (!m_stream.isPlaying())              	
                		sendCount = sendCount + stream.sendControlBytes(1, outStream);
                }
                
                // Clearing the start flags ends the start path; the next call takes the regular
                // path unless another start is requested.
                m_cursor.setFillBuffer(false);                
                m_cursor.setStartPlaying(false);
                // A zero-length play ends right after its fill: the stop event is logged once, any
                // pending stop is sent, and the playlist is marked ended without moving to another
                // node.
                if (skipLogEvents)
                {
                    boolean sendPlayStop = m_playStopPending;
                    m_playStopPending = false;
                    
                    long timecode = m_cursor.getLastTC() + m_cursor.getStartTCOffset();
                    
                	if (stream.isSendPlayStopLogEvent())
                	{

                		this.setLogNode(node);
            	        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.insert("", 70 + 24), "", 200, node.getName());
            	        this.clearLogNode();  
                		
                		stream.setSendPlayStopLogEvent(false);
            	        stream.notifyActionStop();
					}
                	
                	if (sendPlayStop) {
                        sendCount = sendCount + m_stream.sendPlayStatus(outStream, timecode, 2, 0.0, 0.0);
                        sendCount = sendCount + m_stream.sendPlayStop(outStream, timecode, node.getName());
                	}
                	
                	m_cursor.reset();

                    m_playlistEnded = true;
                }
                else if (writeResults.isHitEnd()) {
                	sendCount = sendCount + sendNodeStop(outStream, node);
                }
                
            }

        }


        // After a fill the call ends here; otherwise regular playback sends the next slice of
        // media.
        if (readPackets)
        {
        	if (burstStarted)
        		sendBurstEnd(outStream, stream);
        }
        else
        {
            
            boolean forceSeek = false;
            long lastAudioTC = 0;
            long lastVideoTC = 0;
            int sendSeqCount = 0;
            
            long maxTC = 0;
            
            // start regular audio/video playback
            if (!m_playlistEnded)
            {
            	long bufferLeadTime;
            	
                synchronized(m_stream)
                {
                    if (m_cursor.isBreakLoop() || !m_playing)
                    {
                    	break playback;
                    }

                    // A paused stream gets no regular packets; nothing is sent until an unpause
                    // triggers a new start.
                    if (!m_stream.isPlaying())
                    {
                    	break playback;
                    }
                    
                    int defaultBufferTime = 0;
                    int defaultLastBufferTime = 0;
                    
                    // set the adaptive buffer time on the client side
                    synchronized(m_bufferLock)
                    {
                    	// The buffer time in force now and the one from the previous call are both
                    	// read under the buffer lock, and the current one is recorded for the next
                    	// call.
                    	defaultBufferTime = this.getBufferTime();
                    	
                    	// limit the signaled buffer time on the client side 
                    	int maximumSetBufferTime = client.getMaximumSetBufferTime();
                    	if (maximumSetBufferTime > 0 && defaultBufferTime > maximumSetBufferTime)
                    		defaultBufferTime = maximumSetBufferTime;
                    	
                    	defaultLastBufferTime = m_cursor.getLastSendBufferTime();
                    	
                    	m_cursor.setLastSendBufferTime(defaultBufferTime);
                    }

                    long lastSyncTime = System.currentTimeMillis();
                    
                    int clientBufferTime = Math.max(m_activeBufferTime, defaultBufferTime);
                    
                    int videoFilter = 7;
                    boolean audioFilter = false;
 
                    // When the client's buffer time grew, or a delayed fill is due, the send count
                    // restarts at zero, so the warm-up sends are again unthrottled.
                    if (m_cursor.isDelayedFillBuffer() || defaultBufferTime > defaultLastBufferTime)
                    {
                    	m_cursor.setSendSeqCount(0);
                    	forceSeek = defaultBufferTime > defaultLastBufferTime;
                    }

                    long localStartTime = m_cursor.getRealStartTime();
                    long adjustedStartTC = m_cursor.getStartTC();
                    
                    // Wall-clock time since the real start minus media time sent since then, plus
                    // the client buffer, gives the lead. Example: 10000 ms elapsed, 9000 ms of
                    // media sent and a 3000 ms buffer give a lead of 4000. If 14000 ms of media
                    // had been sent the lead would be -1000.
                    long localElapsedTime = lastSyncTime - localStartTime;
                    long localElapsedTC = m_cursor.getLastTCAdj() - adjustedStartTC;

                    int maxBufferUsed = 0;
                    int totalTracked = 0;
                    long estimatedUnplayedTC = 0;
                    boolean fullReset = false;
                    
                    bufferLeadTime = (localElapsedTime - localElapsedTC) + clientBufferTime;
                    long bufferLeadFloor = bufferLeadTime - clientBufferTime;
                    	 
                    // Lag estimation needs the tracker the client last acknowledged for this
                    // stream; without one the filters stay unthrottled.
                    ClientResponseTracker clientTracker = writeListener.getLastTracker();
                    if (clientTracker != null)
                    {
                    	PlaylistTracker pendingTracker = (PlaylistTracker)clientTracker.getInfo(streamSrc); 
                    	if (pendingTracker != null)
                    	{
                    		
                    		
                    		// The largest buffer time used by any tracker still in the chain is
                    		// taken off the lag estimate.
                    		maxBufferUsed = lastTracker.bufferTimeUsed;
                    		
	                    	PlaylistTracker nextTracker = lastTracker.previousTracker;
	                    	
	                    	PlaylistTracker altTracker = null;
	                    	
	                    	// An acknowledgement that predates the latest start is replaced by the
	                    	// start's own tracker when that tracker is still in the chain.
	                    	boolean updating = pendingTracker.trackerId < lastTrackerId;
	                    	
	                    	while(nextTracker != null)
	                    	{
	                    		
	                    		if (nextTracker.bufferTimeUsed > maxBufferUsed)
	                    			maxBufferUsed = nextTracker.bufferTimeUsed;

	                    		// Trackers older than the acknowledged one are unlinked here, so
	                    		// the chain holds only unacknowledged sends.
	                    		if (nextTracker.trackerId < pendingTracker.trackerId)
	                    		{
	                    			// remove the reference to all older items so they can be freed
	                    			nextTracker.previousTracker = null;
	                    			break;
	                    		}
	                    		
	                    		if (updating && nextTracker.trackerId == lastTrackerId)
	                    			altTracker = nextTracker;
	                    		
	                    		if (nextTracker.videoOnly)
	                    			totalTracked++;
	                        	
	                    		nextTracker = nextTracker.previousTracker;
	                    	}
	                    	
	                    	if (altTracker != null)
	                    		pendingTracker = altTracker;

	                    	// Estimation runs only when the acknowledged tracker is at or after
	                    	// the latest start, so sends from before a seek never drive the
	                    	// filters.
	                    	if (pendingTracker.trackerId >= lastTrackerId)
	                    	{
	                        	long bytesSent = clientTracker.getSent();
	                        	long bytesTotal = clientTracker.getSize();
	                        	
	                        	// The client's position is interpolated from the bytes
	                        	// acknowledged in that tracker. Example: firstTC 1000, lastTC 3000
	                        	// and 500 of 1000 bytes sent give 2000. With a head lastTC of
	                        	// 9000, a buffer used of 3000 and an active minimum of 2000, the
	                        	// unplayed estimate is 2000.
	                        	long bytesDelta = bytesSent * (pendingTracker.lastTC - pendingTracker.firstTC);
	                        	long trackedTime = pendingTracker.firstTC + (bytesDelta / bytesTotal);
	                        	
	                        	estimatedUnplayedTC = lastTracker.lastTC - trackedTime;
	                        	estimatedUnplayedTC = estimatedUnplayedTC - maxBufferUsed;
	                        	estimatedUnplayedTC = estimatedUnplayedTC - m_activeMinBufferTime;

	                        	// With the default thresholds, an estimate of 2000 is neither
	                        	// above 3000 nor backed by two pending start trackers, so no full
	                        	// reset; it exceeds fill (1000) but not medium (2000), so the
	                        	// video filter becomes 3.
	                        	fullReset = (totalTracked >= 2) || estimatedUnplayedTC > Math.max(m_maxThreshold, m_highThreshold);
                        	
                            	// Throttling starts only after more than one send since the start,
                            	// so the initial fill and first regular send go out unfiltered.
                            	if (m_cursor.getSendSeqCount() > 1)
                            	{
    	                            if (estimatedUnplayedTC > m_maxThreshold)
	                                	audioFilter = true;

	                                if (estimatedUnplayedTC > m_highThreshold)
	                                	videoFilter = 0;
	                                else if (estimatedUnplayedTC > m_mediumThreshold)
	                                	videoFilter = 1;
	                                else if (estimatedUnplayedTC > m_fillThreshold)
	                                	videoFilter = 3;
                            	}
                        	}
                    		
                    	}
                    }
                    
                    if (currentVideoFilter != videoFilter)
                    {
                    	WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.concat(-55 - 18, "") + streamSrc + JSON.insert("", 32 - 10) + currentVideoFilter + "" + videoFilter + JSON.insert("", 49 * 9) + estimatedUnplayedTC + Base64.concat(642 / 191, "") + maxBufferUsed);
                    }
                    
                    // Fast play, the ignore setting or an unfinished warm-up override any
                    // throttling chosen above.
                    if (fastPlay || m_ignoreSeqCount || m_cursor.getSendSeqCount() < m_minSendSeqCount)
                    {
                    	videoFilter = 7;
                    	audioFilter = false;
                    }
                    
                    // A requested frame rate of -2 lowers an unfiltered stream to filter 3, and -3
                    // lowers filter 7 or 3 to 1 and makes the writer wait for a key frame; other
                    // values change nothing.
                    int requestedClientFps = m_stream.getReceiveVideoFPS();
                    if (requestedClientFps < -1) {
                    	if (requestedClientFps == -2 && videoFilter == 7) {
                        	videoFilter = 3;
                    	}
                    	else if (requestedClientFps == -3 && (videoFilter == 7 || videoFilter == 3)) {
                        	videoFilter = 1;
                        	m_cursor.setWaitForKeyFrame(true);
                    	}
                    }                    
                    writeControl.setVideoFilter(videoFilter);
                    
                    writeControl.setAudioFilter(audioFilter);
                    
                    currentVideoFilter = videoFilter;

                    debugVideoFilter = writeControl.getVideoFilter();
                    debugLeadTC = bufferLeadFloor;
                    debugSeqCount = m_cursor.getSendSeqCount();
                    debugLeadTCMax = bufferLeadTime;
                   
                    if (m_cursor.isBreakLoop() || !m_playing)
                    {
                    	break playback;
                    }

                    if (m_adaptiveBuffer)
                    {

                    	// With the default active values (minimum 2000, maximum 1000), a lead of
                    	// -1500 sends nothing, a lead of 500 is raised to 2000, and a lead of 9000
                    	// is capped at 8000 by m_maxTimecodeLimit.
                    	if (bufferLeadTime < -m_activeMaxBufferTime)
                        {
                    		break playback;
                        }
                    	
                        if (bufferLeadTime < m_activeMinBufferTime)
                        {
                        	bufferLeadTime = m_activeMinBufferTime;
                        }

                        // the client is too far behind: restart the timing base and send nothing this round
                        if (fullReset) {
                        	// Moving the real start time resets the timing base so that the next
                        	// call computes a lead of about one client buffer.
                        	this.m_cursor.setRealStartTime(lastSyncTime - localElapsedTC + clientBufferTime);
                        	break playback;
                        }
                    	
                    	if (bufferLeadTime > m_maxTimecodeLimit) {
                    		bufferLeadTime = m_maxTimecodeLimit;
                    	}
                    }
                    else
                    {
                    	bufferLeadTime = m_activeMinBufferTime;
                    }
                }

                // The write limit is the last adjusted timecode plus the lead, cut at one below
                // the end timecode when there is one; reaching that cut counts as hitting the end.
                maxTC = m_cursor.getLastTCAdj() + bufferLeadTime;
                
                boolean hitEndTime = false;
                
                if (m_cursor.getEndTC() >= 0 && maxTC > m_cursor.getEndTC())
                {
                	hitEndTime = true;
                    maxTC = m_cursor.getEndTC();
                    if (maxTC > 0)
                        maxTC--;
                	
                }
                
                writeControl.setMaxTC(maxTC);
                
                sendBurstStart(outStream, stream);

                sendCount += m_reader.writePackets(stream, outStream, audioObj, videoObj, dataObj, m_cursor, writeControl, writeResults, counters, fastPlaySettings, playReset);
                
                sendBurstEnd(outStream, stream);
                                    
                // Each regular send counts toward the warm-up threshold that enables throttling.
                m_cursor.incSendSeqCount();
                
                // After a filtered send the writer waits for a key frame, so playback resumes on a
                // decodable frame.
                if (writeControl.getVideoFilter() != 7)
                	m_cursor.setWaitForKeyFrame(true);
                                    
                if (m_cursor.isDelayedFillBuffer())
                	m_cursor.setDelayedFillBuffer(false);
                
                // End handling runs only if no interrupt or shutdown arrived while packets were
                // being written.
                synchronized(m_stream)
                {
                    if (!m_cursor.isBreakLoop() && m_playing)
                    {
                    	if (hitEndTime)
                    		writeResults.setHitEnd(hitEndTime);
                    	
		                if (writeResults.isHitEnd())
		                {
		                	// A node without a known stop timecode takes its last sent timecode,
		                	// so later duration and offset calculations use it.
		                	if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
		                		node.setStopTC(m_cursor.getLastTC());
		                	
		                	sendCount = sendCount + sendNodeStop(outStream, node);
		                }
                    }
                    
                }

 
            }
        }
        }
        
        synchronized(m_stream)
        {
            // Pairs with the enterReader() call at the top; every exit from the labeled block
            // arrives here.
            m_cursor.leaveReader();
        }
        
        if (sendCount > 0)
        {
 
        	if (logger != null)
        	{
        		
        		String debugStr = "";
        		debugStr = debugStr + JSON.insert("", 3 * 3) + debugVideoFilter;
        		debugStr = debugStr + Base64.concat(45 * 9, "") + debugLeadTCMax;
        		debugStr = debugStr + Base64.concat(251 / 48, "") + debugLeadTC;
        		debugStr = debugStr + "" + m_fillThreshold;
        		debugStr = debugStr + "" + m_mediumThreshold;
        		debugStr = debugStr + "" + m_highThreshold;
        		debugStr = debugStr + "" + m_maxThreshold;
        		debugStr = debugStr + Base64.concat(197 / 64, "") + debugSeqCount;
        		debugStr = debugStr + "" + m_minSendSeqCount;    	
        		
        		logger.debug(JSON.insert("", -10 - 43) + sendCount + Base64.concat(-60 - 2, "") + m_cursor.getLastTC() + Base64.concat(37 * 63, "") + (m_cursor.getLastTC() + m_cursor.getStartTCOffset()));
        		logger.debug(debugStr);
        	}
        }
        
        // A tracker is recorded only when bytes were sent. It becomes the new chain head and is
        // attached to the listener's pending tracker under the stream key, from where the listener
        // later reports it as acknowledged.
        if (writeResults != null)
        {
            if (sendCount > 0)
            {
            	videoTracker = this.ensureTracker(videoTracker, trackVideoOnly);
            	videoTracker.packetCount = sendCount;
            	videoTracker.firstTC = writeResults.getFirstTC();
            	videoTracker.lastTC = writeResults.getLastTC();
            	videoTracker.bufferTimeUsed = m_cursor.getLastSendBufferTime();
            	videoTracker.previousTracker = lastTracker;
            	
            	lastTracker = videoTracker;
            	
            	writeListener.getPendingTracker().putInfo(streamSrc, videoTracker);
            }
        }

        return sendCount;
    }

    /**
     * Causes the current playlist to jump to a specified point.
     *
     * @param location the timecode in milliseconds to jump to.
     * @param seekType the kind of seek, SEEKTYPE_SEEK or SEEKTYPE_UNPAUSE.
     */    
    private final void seekInternal(long location, int seekType)
    {
 
        // Does nothing for a missing or empty playlist; otherwise resolves the location to a node
        // and file timecode, positions the reader, and flags the cursor so the next play() takes
        // the start path with the given seek type.
        if (m_playlist == null)
        {
            return;
        }

        if (m_playlist.size() <= 0)
        {
            return;
        }
     
        PlaylistNode node = m_playlist.get(m_playlistIndex);

        if (node != null)
        {

            synchronized(m_stream)
            {
                // Seeks and unpauses are refused with a warning while too many start trackers are
                // unacknowledged, so a client seeking quickly cannot pile up buffer fills.
                if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) {
                	if (maxPendingTrackers > 0) {
                		int pendingTrackers = countPendingTrackers(m_stream);
                		if (pendingTrackers > maxPendingTrackers) {
                			
                			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.insert("", 106 - 48) + pendingTrackers + "" + maxPendingTrackers + "", m_stream, JSON.insert("", 883 / 130), "", 500, node.getName());
                        	return;
                		}
                	}
                }
                
            	// determine the start time of the current clip
                long relativeTimecode = location;
                
                int nodeCount = m_playlist.size();

                // Finds the node containing the location by summing durations. With durations
                // 10000, 8000 and 6000, location 12000 gives node 1 at relative 2000, exactly
                // 10000 stays in node 0, and 30000 falls to the last node at 12000.
                if (nodeCount > 1)
                {
                	long nodeOffset = 0;
                	int nodeIndex = -1;
                	for(int x = 0; x < nodeCount; x++)
                	{
              		
                		long nodeDuration = getNodeDuration(m_playlist.get(x));
                		                 		
                		if (location <= nodeOffset + nodeDuration || x == nodeCount - 1)
                		{
                			relativeTimecode -= nodeOffset;
                			nodeIndex = x;
                			break;
                		}
                		
                		
               			nodeOffset = nodeOffset + nodeDuration;
             		
                	}
                	
                	// Moving to another node drops the current reader so one for the new node is
                	// opened below.
                	if (m_playlistIndex != nodeIndex)
                	{
                		if (m_reader != null)
                			m_reader.close();
                		m_reader = null;
                		m_playlistIndex = nodeIndex;
                		node = m_playlist.get(m_playlistIndex);
                	}                	
                }


                if (m_reader == null)
	                m_reader = openReader(node);

                if (m_reader != null)
                {
                    if (!m_reader.isOpen())
                    {
                        String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
                        try
                        {
    	                    m_reader.open(storageDir, node.getName());
    	                    m_cursor.setStartPlaying(true);
                        }
                        catch(Exception e)
                        {
                            WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.concat(13 * 23, "") + storageDir + "" + node.getName() + JSON.insert("", 51 - 15), e);
                        }
                    }

                    if (m_reader.isOpen())
                    {

	                    // The running play() is interrupted before the reader is repositioned.
	                    m_cursor.setSeeking(true);
	                    m_cursor.setInterruptPlay();
	
                        if (!node.isStartTCValid())
                        {
                        	getNodeDuration(node);
                        }
                        
                    	long nodeStartTC = 0;
                    	
                        // Relative time plus the node's start timecode gives the file timecode:
                        // relative 2000 with a node start of 3000 seeks to 5000.
                        nodeStartTC = relativeTimecode + node.getStartTC();
                        IMediaReaderStreamPosition pos = null;

                        long actualStartTC = nodeStartTC;
                        
                    	int seekVideoTarget = m_cursor.getSeekVideoTarget();
                    	// Seek target 1 forces video target 1 for an unpause.
                    	if (m_cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
                    		seekVideoTarget = 1;
                    	
                    	// An unpause on a smart-pause-capable client skips the seek, so it resumes
                    	// at the requested timecode with no stored video position.
                    	if (seekType != SEEKTYPE_UNPAUSE || !smartPauseCapable)
                    	{
	                        PlaylistSeekResult seekResult = m_reader.seek(nodeStartTC, seekVideoTarget);
	                        if (seekResult == null)
	                        {
	                            actualStartTC = 0;
	                            m_reader.rewind();
	                        }
	                        else {
	
	                        	
	                        	
	                                switch(m_cursor.getSeekTarget()){
		                             case 1:
		                             {
		                                 IMediaReaderStreamPosition pos2 = seekResult.getVideoStreamPos();
		                                 if (pos2 == null || !pos2.isValid())
		                                 {
		                                     actualStartTC = seekResult.getResultTimecode();
		                                     pos = null;
		                                 	m_reader.setStreamPosition(seekResult.getStreamPos());                                           
		                                }
		                                else {
		                                     actualStartTC = seekResult.getResultVideoTimecode();
		                                     pos = pos2;
		                                 	m_reader.setStreamPosition(seekResult.getVideoStreamPos());                                           
		                                }
		                                break;
		                             }
	
		                             case 3:
		                             {
		                                 actualStartTC = seekResult.getResultTimecode();
		                                 pos = seekResult.getVideoStreamPos();
		                             	m_reader.setStreamPosition(seekResult.getStreamPos());                                          
		                                 break;
		                             }
	
		                             case 4:
		                             {
		                                 actualStartTC = seekResult.getResultTimecode();
		                                 pos = seekResult.getVideoStreamPos();
		                             	m_reader.setStreamPosition(seekResult.getStreamPos());                                          
		                             }
	                                 
	                        	}
	                        }                    		
                    	}
                    	
                        // Recording the type both as current and in the list lets play() pick the
                        // notice to send and skip logging a new play.
                        m_cursor.setSeekType(seekType);
                        m_cursor.addSeekType(seekType);
	                    m_cursor.setSeekReqLocation(nodeStartTC);
	                    m_cursor.setSeekResLocation(actualStartTC);
	                    
	                    m_cursor.setSeekVideoStreamPos(pos);

	                    
	                    // send out relative times
                        m_cursor.setSendAbsVideoTC(true);
                        m_cursor.setSendAbsBroadcastTC(true);
                    	m_cursor.setSendAbsAudioTC(true);
                    	
                        m_cursor.setStartPlaying(true);
	                    m_cursor.setFillBuffer(true);
	    
	                    long timeLimit = -1;
                        // The end timecode is computed once and cached on the node; a node without
                        // a positive play length gets -1, so it plays to the end of the file.
                        if (node.getPlayLen() > 0.0)
                        {
                            if (node.getStopTC() == -1)
                            {
                                long nodeStopTC = 0;
                                if (node.getPlayStart() > 0)
                                    nodeStopTC = Math.round(node.getPlayStart());
                                nodeStopTC = nodeStopTC + Math.round(node.getPlayLen());

                                PlaylistSeekResult seekResult = m_reader.seek(nodeStopTC, 4);
                                if (seekResult != null)
                                {
                                	nodeStopTC = seekResult.getResultTimecode();
                                }
                                node.setStopTC(nodeStopTC);
                                timeLimit = nodeStopTC;
                            }
                            else
                            {
                            	timeLimit = node.getStopTC();
                            }
                        }           
                        m_cursor.setEndTC(timeLimit);
                        
                        // The offset is recomputed because the index may have changed above.
                        m_cursor.setStartTCOffset(this.getNodeOffset(m_playlist, m_playlistIndex));
                        
                        
                        m_cursor.setSeeking(false);

  
                        WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 34 + 68), new Long(actualStartTC));
	                    if (seekType == SEEKTYPE_UNPAUSE) {
		                    m_stream.setSendPlayStopLogEvent(true);
	                	
		                    this.setLogNode(node);
	                    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, m_stream, Base64.concat(27 * 49, ""), "", 200, node.getName());
	                    	this.clearLogNode();
	                    }
	                    else {
		                    this.setLogNode(node);
	                    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, m_stream, Base64.concat(11 * 33, ""), "", 200, node.getName());
	                    	this.clearLogNode();
	                    }

                    }

                }

            }

        }
        
    }

    /**
     * Causes the current playlist to jump to a specified point.
     *
     * @param location the timecode in milliseconds to jump to.
     */    
    public void seek(long location)
    {
    	seekInternal(location, SEEKTYPE_SEEK);
    }

    public void pauseRaw(int playing, long location)
    {

    }
    
    /**
     * Causes the current file to pause/unpause playback of the stream.
     *
     * @param playing the setting for this flag.
     * @param location the current timecode in milliseconds when this was actioned.
     */    
    public void pause(int playing, long location)
    {
        // An argument of -1 toggles the current state, 1 pauses and any other value unpauses.
        // seekInternal() takes the same monitor again, which Java allows because monitors are
        // reentrant.
        synchronized(m_stream)
        {
        	
        	boolean doPause = false;
        	
        	if (playing == -1)
        		doPause = m_stream.isPlaying();
        	else
        		doPause = playing == 1;
        		
        		
            // Clearing the playing flag makes play() stop sending regular packets at its next
            // check.
            m_stream.setIsPlaying(!doPause);

            if (doPause)
            {
            		
            	// notify pause and toggle off samples                
            	PlaylistNode node  = m_playlist.get(m_playlistIndex);
            	
                m_stream.sendPauseNotify(location, node == null ? m_stream.getName() : node.getName());

            	if (node != null) {
            		this.setLogNode(node);
                }
                
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, m_stream, JSON.insert("", 38 - 27), "", 200, node == null ? m_stream.getName() : node.getName());
                
                if (node != null) {
                	this.clearLogNode();
                }

            }
            else {
            	// An unpause is a seek to the pause location with SEEKTYPE_UNPAUSE, so the next
            	// play() sends an unpause notice and refills the buffer.
            	seekInternal(location, SEEKTYPE_UNPAUSE);
            }
        }
    }

    
    /**
     * Returns true if the playlist contains at least one item.
     * 
     */    
    public boolean play()
    {
        
        if (m_playlist.size() > 0)
        {
            return true;
        }
        
        return false;
    }
    
   
    public void setBufferTime(int bufferTime)
    {
        // Taken under the buffer lock because play() reads the value while it works out the buffer
        // time to signal.
        synchronized(m_bufferLock)
        {
        	m_bufferTime = bufferTime;
        }
    }
    
    public int getBufferTime()
    {
    	return getBufferTime(false);
    }
    
    public int getBufferTime(boolean sourceValue)
    {
    	int bufferTime = 0;
    	
    	synchronized(m_bufferLock)
        {
    		bufferTime = m_bufferTime;
        }
    	
    	return bufferTime;
    }

        
    /**
     * Interrupts playback of the current playlist.
     * 
     */    
    public void interruptPlay()
    {
        synchronized(m_stream)
        {
            m_cursor.setInterruptPlay();
        }
    }
    
    /**
     * Flags the cursor to start playback and takes the adaptive buffer setting from the player's throttle state.
     */    
    public void startPlay()
    {
        synchronized(m_stream)
        {
        	// Records a plain start so play() sends a play start notice and logs a new play.
        	m_cursor.setSeekType(SEEKTYPE_NONE);
        	m_cursor.addSeekType(SEEKTYPE_NONE);
        	m_cursor.setStartPlaying(true);
        	m_cursor.setFillBuffer(true);
        	
    		// The stream's player must be a MediaStreamFilePlay, or this cast fails.
    		m_adaptiveBuffer = ((MediaStreamFilePlay)m_stream.getPlayer()).isThrottled();
        }
    }

    public void switchPlay()
    {
    }
    
    /**
     * This method returns a value in seconds that represents the length of the current file being processed. If the file
     * could not be opened then 0 is returned.
     * 
     * @return a value in seconds that represents the length of the current file being processed.
     */    
    public double length()
    {
        // Returns 0 when there is no node, no reader, an interrupt or stop is pending, or the file
        // cannot be opened; otherwise it opens the current node's reader if needed and converts
        // its millisecond duration, so 125500 gives 125.5.
        double duration = 0.0;
        
        PlaylistNode node = m_playlist.get(m_playlistIndex);
        if (node != null)
        {
        	if (m_reader == null)
        		m_reader = openReader(node);

            if (m_reader != null)
            {
	            if (!m_reader.isOpen())
	            {
	                synchronized(m_stream)
	                {
                        if (m_cursor.isBreakLoop())
                        {
                        	return duration;
                        }

                        if (!m_playing) {
                        	return duration;
                        }

	                	String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
	                    try
	                    {
	                        m_reader.open(storageDir, node.getName());
	                    }
	                    catch(Exception e)
	                    {
	                    }
	                }
	            }
            
	            if (m_reader.isOpen())
	            {
                    String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
	
	                duration = m_reader.getDuration() / 1000.0;
	            }
            }
        }
        
        return duration;
    }

    /**
     * Same lazy opening as length(), returning the reader's length instead, or 0 whenever the
     * reader is not open.
     */
    public long size()
    {
        long size = 0;

        
        PlaylistNode node = m_playlist.get(m_playlistIndex);
        if (node != null)
        {
        	if (m_reader == null)
                m_reader = openReader(node);

            if (m_reader != null)
            {
	            if (!m_reader.isOpen())
	            {
	                synchronized(m_stream)
	                {
                        if (m_cursor.isBreakLoop())
                        {
                        	return size;
                        }

                        if (!m_playing) {
                        	return size;
                        }

	                	String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
	                    try
	                    {
	                        m_reader.open(storageDir, node.getName());
	                    }
	                    catch(Exception e)
	                    {
	                    }
	                }
	            }
            
	            if (m_reader.isOpen())
	            {
                    String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
	
	                size = m_reader.getLength();
	            }
            }
        }

    	return size;
    }

    
    /**
     * Publishes the path, extension, length, duration and name of the logging node's media as
     * global log values. The reader is opened first when needed; nothing is published during an
     * interrupt or after shutdown.
     */
    public void updateLoggingValues()
    {

        PlaylistNode node = this.getCurrentLogNode();
        
        if (node != null)
        {
        	
        	if (m_reader == null)
                m_reader = openReader(node);            

        	if (m_reader == null) return;
        	
            if (!m_reader.isOpen())
            {
                synchronized(m_stream)
                {
                    if (m_cursor.isBreakLoop())
                    {
                    	return;
                    }

                    if (!m_playing) {
                    	return;
                    }

                	String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();
                    try
                    {
                        m_reader.open(storageDir, node.getName());
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        
            if (m_reader.isOpen())
            {
                String storageDir = m_stream.getStreams().getAppInstance().getStreamStoragePath();

                WMSLoggerFactory.putGlobalLogValue(Base64.concat(47 * 25, ""), m_reader.getPath());
                WMSLoggerFactory.putGlobalLogValue(Base64.concat(25 * 9, ""), m_reader.getMediaExtension());
                WMSLoggerFactory.putGlobalLogValue(Base64.concat(1 + 114, ""), new Long(m_reader.getLength()));
                WMSLoggerFactory.putGlobalLogValue(Base64.concat(25 * 59, ""), new Double(m_reader.getDuration() / 1000.0)); 
                WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 58 + 43), node.getName());
                
                if (WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 848 / 122)) != null)
                	WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 625 / 167), WMSLoggerFactory.getGlobalLogValue(""));
                else 
                	WMSLoggerFactory.putGlobalLogValue(Base64.concat(53 * 3, ""), node.getName());
                
                if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.insert("", 313 / 49)))
                	WMSLoggerFactory.putGlobalLogValue(Base64.concat(25 - 49, ""), new Long(m_cursor.getLastTC()));
                
                
        	    // The full name joins the client's URI and the node name; a non-empty query string
        	    // is appended to a second form of it.
        	    String fileFullName = m_stream.getClient().getUri() + "" + node.getName();
        	    
            	WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 78 + 40), fileFullName);        	
            	String query = node.getQueryStr();            	
            	String queryFullName = fileFullName;
            	
            	if (query.length() > 0) {
                    WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 467 / 69), query);  
                    WMSLoggerFactory.putGlobalLogValue(Base64.concat(104 - 39, ""), query);
                    queryFullName += "" + query;
            	}
            	else {
            		// Without a query the query values are removed, so ones from an earlier node
            		// are not reported for this one.
            		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 86 + 45));
            		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(38 - 37, ""));
            	}
            	
            	WMSLoggerFactory.putGlobalLogValue(Base64.concat(528 / 108, ""), queryFullName);
            	
            	
            }
        	
        }
    	
    }

    public int getSeekTarget() {
    	return m_cursor.getSeekTarget();
    }
    
    /**
     * Reclaims the source file resources.
     */    
    protected void finalize() throws Throwable
    {
        // Releases the reader if the player is collected while still holding one; exceptions are
        // ignored so super.finalize() still runs.
        try
        {
            if (m_reader != null)
            {
                m_reader.close();
            }
            m_reader = null;
            
        }
        catch(Exception e)
        {
        }
        
        super.finalize();
    }
 
}
