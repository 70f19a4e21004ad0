/*
 * Streams DVR repeater data to a client by polling a DVR stream manager on each play call and
 * writing each returned item out as a packet. init captures the stream, packetizer and repeater
 * names, DVR properties and a context string. The first play call locks the repeater streams when
 * the application has a packetizer named like the repeater, and close releases that lock. Each
 * play call fetches either the initial items (after a packetizer id change) or the items from
 * lastSequence on, and adds a heartbeat when nothing new came for longer than heartBeatInterval.
 * sendRepeaterHolders serializes each item for packetOutput, which writes it either through a WOWZ
 * session or as chunk headers laid out as in RTMP, with the payload split into chunkSize pieces
 * and workBuffer used as header scratch space.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends com.lanteza.wms.stream.live.NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> ownerClass = DvrLiveRepeaterPlayer.class;

	/**
	 * Set from the DVR properties in init; it only gates info-level logging.
	 */
	private boolean debugLogEnabled = false;
	
	private IMediaStream mediaStream = null;
    private String packetizerName = null;
    private String repeaterName = null;
    /**
     * Next sequence to ask the stream manager for; set to the last sent item's sequence plus one,
     * and back to -1 when the packetizer id changes.
     */
    private long lastSequence = -1;
    
	/**
	 * Scratch space for chunk headers, passed to packetOutput as videotag; checkWorkBuffer grows
	 * it to at least chunkSize and never shrinks it.
	 */
	private byte workBuffer[] = null;
    private int chunkSize = 0;       // max chunk size for outgoing data
    
    /**
     * Packetizer id seen on the previous play call; a different id means the stream was reset, and
     * the initial -1 forces the initial fetch on the first call.
     */
    private int lastPacketizerId = -1;
    
    /**
     * Taken on the first play call when hasPacketizer is set, and released in close.
     */
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	/**
	 * True when the application instance has a live stream packetizer under the repeater name read
	 * in init.
	 */
	private boolean hasPacketizer = false;
	
	private IApplicationInstance appInstance = null;
	
	private boolean initialPlay = true;
	/**
	 * Warn-once flags: each suppresses repeats of its log message until a playable store with
	 * usable keys is reached again.
	 */
	private boolean warnOnMissingStream = true;
	private boolean warnOnMissingEncryption = true;
	
	/**
	 * Milliseconds without new items before a heartbeat is requested; zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	private long lastSendTime = -1;   // no heartbeat until data has been sent
	
	private String contextStr = "";
	
	/**
	 * Reads the stream's names and the DVR properties, using the current field values as defaults,
	 * then caches the context string; buildContextStr must run after appInstance and mediaStream
	 * are set because it reads both.
	 */
	public void init(IMediaStream stream, com.lanteza.wms.stream.MediaStreamMap livestreammap)
	{
		super.init(stream, livestreammap);
		
		this.mediaStream = stream;
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
		repeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = livestreammap.getAppInstance();
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		heartBeatInterval = dvrProperties.getPropertyInt(JSON.insert("", 58 - 25),heartBeatInterval);
		debugLogEnabled =  dvrProperties.getPropertyBoolean(Base64.concat(21 + 44, ""), debugLogEnabled);
		hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		contextStr = buildContextStr();
		
		if (debugLogEnabled)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.concat(55 * 57, ""), JSON.insert("", 81 + 122), getContextStr(), packetizerName, repeaterName, hasPacketizer));
	}

	/**
	 * Releases the repeater stream lock before the parent close, so a lock taken in the first play
	 * call does not outlive the player.
	 */
	public void close()
    {
		streamLock.unlockRepeaterStreams(appInstance);
    	super.close();
    }

    /**
     * Allocates only when the buffer is null or shorter than chunkSize; for example, a 4096-byte
     * buffer is kept when chunkSize drops to 128.
     */
    protected void checkWorkBuffer(int chunkSize)
    {
    	boolean resetWorkBuffer = workBuffer == null;
    	if (!resetWorkBuffer && workBuffer.length < chunkSize)
    		resetWorkBuffer = true;
    	if (resetWorkBuffer)
    		workBuffer = new byte[chunkSize];
    }

	/**
	 * Stub that writes nothing and reports 0 bytes; the variant without the stream argument does
	 * the sending.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj activeAudioSampleDescription, AMFObj activeVideoSampleDescription, AMFObj activeDataSampleDescription, long Context[])
	{
		return 0;
	}
    
	/**
	 * Called repeatedly; each call sends whatever DVR items are new since the last call and
	 * returns the number of bytes written, which is 0 when nothing was sent or an exception was
	 * caught.
	 */
	public int play(OutputStream out, AMFObj activeAudioSampleDescription, AMFObj activeVideoSampleDescription, AMFObj activeDataSampleDescription, long Context[])
	{
		int byteCount = 0;
		
		// One-time setup: the lock is taken under a name mapped from the stream name, and only
		// when a matching packetizer exists.
		if (initialPlay)
		{
			if (debugLogEnabled)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.insert("", 567 / 131), JSON.insert("", 112 + 49), getContextStr(), hasPacketizer));
			if (hasPacketizer)
			{
				String sName = mediaStream.getName();
				String lockerName = com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sName);
				String context = Base64.concat(68 + 23, "");
				streamLock.lockRepeaterStreams(lockerName, appInstance, packetizerName, repeaterName, context);
			}
			initialPlay = false;
		}
		
		
		// The chunk size is read again on every call, so a change on the client takes effect on
		// the next send, and the work buffer is grown to match.
		chunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		try
		{
        	String streamName = mediaStream.getName();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);

			if (dvrStreamManager != null)
			{
		    	IDvrStreamStore streamStore = dvrStreamManager.getDefaultStreamingStore();

		    	if (streamStore != null && streamStore.canPlay())
				{
					String repeaterSharedSecretKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					
					String clientSharedSecretKey = null;
					IApplicationInstance dvrStreamManagerApplicationInstance = dvrStreamManager.getApplicationInstance();
					clientSharedSecretKey = dvrStreamManagerApplicationInstance.getProperties().getPropertyStr(JSON.insert("", 42 + 13), null);
					
					// The block key combines the server GUID with the manager's context string and
					// is handed to each item's serialize call.
					String blockDecryptKey = LiveRepeaterKey.getServerGUID()+dvrStreamManager.getContextStr();

					// server has no encryption key
					if (StringUtils.isEmpty(repeaterSharedSecretKey) && streamStore.hasEncryption())
					{
						// An encrypted store with no repeater secret sends nothing; the error is
						// logged once until the else branch resets the flag.
						if (warnOnMissingEncryption)
						{
							String fullStreamName = appInstance.getApplication().getName() + "" +appInstance.getName()+""+streamName;
						    WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.insert("", -60 - -51), Base64.concat(534 / 134, ""), fullStreamName , JSON.insert("", 44 - -44)));
						    warnOnMissingEncryption = false;
						}
					}
					else
					{
						// Both warning flags are re-armed here so a later failure is reported
						// again.
						warnOnMissingStream = true;
						warnOnMissingEncryption = true;  // reset flag

						List<DvrRepeaterHolder> repeaterDataList = new ArrayList<DvrRepeaterHolder>();
						int packetizerId = dvrStreamManager.getLiveStreamPacketizerId();
						
						// stream reset
						if (lastPacketizerId != packetizerId)
						{
							if (debugLogEnabled)
								WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.insert("", 509 / 165), Base64.concat(15 * 27, ""), mediaStream.getContextStr(), lastPacketizerId, packetizerId));
							lastSequence = -1;
							repeaterDataList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.concat(523 / 120, "") : Base64.concat(-40 - -46, "")));
							dvrStreamManager.getInitialRepeaterItems(repeaterDataList);
						}
						else
						{
							// Same packetizer: only items from lastSequence on are appended.
							dvrStreamManager.getRepeaterItemsDvr(repeaterDataList, lastSequence);
						}
						
						lastPacketizerId = packetizerId;
						
						// send heartbeat if dvr is live and other data has been sent before ... 
						if (heartBeatInterval > 0 && repeaterDataList.size() == 0 && (lastSendTime > 0 && System.currentTimeMillis()-lastSendTime > heartBeatInterval) && dvrStreamManager.isActive())
						{
							dvrStreamManager.addRepeaterHeartBeatItem();
							dvrStreamManager.getRepeaterItemsDvr(repeaterDataList, lastSequence);
						}
						
						int bufferCount = repeaterDataList.size();
						
						if (bufferCount > 0)
						{
							byteCount = sendRepeaterHolders(repeaterDataList, repeaterSharedSecretKey, clientSharedSecretKey, blockDecryptKey, out, activeAudioSampleDescription, activeVideoSampleDescription, activeDataSampleDescription, Context);
							// The next fetch starts after the last item in the list, and the send
							// time is updated only when items went out, so the heartbeat timer
							// counts from the last real send.
							lastSequence = repeaterDataList.get(bufferCount-1).getSequence()+1;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
			    else
			    {
			    	// Covers a missing store and a store that cannot play; the warning is logged
			    	// once until a playable store resets the flag.
			    	if (warnOnMissingStream)
			    	{
						String fullStreamName = appInstance.getApplication().getName() + "" +appInstance.getName()+""+streamName;
			    		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.concat(43 * 25, ""), JSON.insert("", 286 / 79), fullStreamName , streamStore));
			    		warnOnMissingStream = false;
			    	}
			    }
			}
			else
			{
				if (warnOnMissingStream)
					warnOnMissingStream = false;
			}
		} 
		catch (Exception ex)
		{
			// Errors from the manager or store are logged with the context string; the bytes
			// already counted are still returned.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.concat(44 - -59, "") + getContextStr() + JSON.insert("", -58 - 36), ex);
		}
		
		return byteCount;
	}
	
	/**
	 * Always reports success without doing anything; sending happens in the polling play method.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}
	
	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the two shared secrets and the block key, skips holders whose
	 * serialization yields null, and sums the bytes packetOutput reports; an exception ends the
	 * loop and returns the total so far.
	 */
	private final int sendRepeaterHolders(List<DvrRepeaterHolder> repeaterDataList, String repeaterSharedSecretKey, String clientSharedSecretKey, String blockDecryptKey, OutputStream out, AMFObj activeAudioSampleDescription, AMFObj activeVideoSampleDescription, AMFObj activeDataSampleDescription, long Context[])
	{
		int byteCount = 0;
		try
		{
			for (DvrRepeaterHolder dvrRepeaterHolder : repeaterDataList)
			{
				DvrRepeaterHolderSerialized dvrRepeaterHolderSerialized = dvrRepeaterHolder.serialize(repeaterSharedSecretKey, clientSharedSecretKey, blockDecryptKey);
				if (dvrRepeaterHolderSerialized == null)
					continue;
				byteCount += packetOutput(out, dvrRepeaterHolderSerialized.getHeader(), dvrRepeaterHolderSerialized.getHoffset(), dvrRepeaterHolderSerialized.getHlen(), dvrRepeaterHolderSerialized.getData(), dvrRepeaterHolderSerialized.getDoffset(), dvrRepeaterHolderSerialized.getDlen(), dvrRepeaterHolderSerialized.getTimecode(), dvrRepeaterHolderSerialized.getType(), activeVideoSampleDescription, workBuffer, chunkSize);
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 612 / 160)+getContextStr()+Base64.concat(503 / 81, ""), ex);
		}

		return byteCount;
	}	
	
	/**
	 * Writes one packet and returns the bytes written, keeping per-stream timing state in
	 * streamAmf so the next packet can carry a relative timecode.
	 */
	public int packetOutput(OutputStream out, byte header[], int hoffset, int hlen, byte data[], int doffset, int dlen, long audioTimecode, int sid, AMFObj streamAmf, byte videotag[], int maxVideoSendSize)
	{
		int byteCount = 0;
		
		try
		{
	        int protocol = IFasterByteArrayOutputStream.getProtocol(out);
	
	        int cid = streamAmf.getId();
	        int src = 1;
	        int size = hlen+dlen;
	        // A stream description marked new forces an absolute timecode.
	        boolean isTimecodeAbs = streamAmf.isNew();
	
	        IFasterByteArrayWriteReference fbwrite = null;
	        if (out instanceof IFasterByteArrayWriteReference)
	            fbwrite = (IFasterByteArrayWriteReference)out;
	        
	        // A timecode that went backwards also forces an absolute timecode, since a negative
	        // delta cannot be sent.
	        if (!isTimecodeAbs)
	            isTimecodeAbs = (audioTimecode < streamAmf.getAbsTimecode());
	       
	        // Example: previous absolute 1000 and audioTimecode 1040 give a delta of 40;
	        // audioTimecode 900 sends 900 as absolute.
	        long timecode = isTimecodeAbs?audioTimecode:(audioTimecode-streamAmf.getAbsTimecode());
	        streamAmf.setAbsTimecodeLong(audioTimecode);
	        streamAmf.setNew(false);
	
	        boolean extendedTimestamp = false;
	        long ts = timecode;
	        
	        // Protocol 4 goes through the WOWZ session: start marker, header, the whole header and
	        // data payload in one piece, stop marker; the payload size is counted directly rather
	        // than per write.
	        if (protocol == 4)
	        {
	            WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
	               
	            WOWZHeader wowzHeader = new WOWZHeader();
	            wowzHeader.cid = cid;
	            wowzHeader.timecode = timecode;
	            wowzHeader.isTimecodeAbs = isTimecodeAbs;
	            wowzHeader.size = size;
	            wowzHeader.type = sid;
	            wowzHeader.src = src;
	            wowzHeader.updateFlags();
	            
	            streamAmf.setSize(size);
	            streamAmf.setType(sid);
	            streamAmf.setTimecode(isTimecodeAbs?0:timecode);
	            streamAmf.setLastSentAbsTimecode(isTimecodeAbs);
	            streamAmf.setSrc(src);
	            
	            byteCount+=wowzSession.sendStart(out);
	            byteCount+=wowzSession.writeHeader(out, wowzHeader);

				if (size > 0)
				{
		            if (fbwrite != null)
		            {
		            	// The first chunk of a frame maybe part of the frame header
		            	if (hlen > 0)
		            		fbwrite.write(header,hoffset, hlen, true);
		            	if (dlen > 0)
		            		fbwrite.write(data,doffset, dlen, true);
		            }
		            else
		            {
		            	if (hlen > 0)
		            		out.write(header,hoffset, hlen);
		            	if (dlen > 0)
		            		out.write(data,doffset, dlen);
		            }
		            
		            byteCount+=size;
				}
	            
	            byteCount+=wowzSession.sendStop(out);
	        }
	        else
	        {
	            // Builds the chunk header in videotag: one basic-header byte, 3 timestamp bytes, 3
	            // size bytes and a type byte, plus 4 stream-id bytes when needed.
	            int offset = 0;
	            
	            videotag[offset++] = (byte)(cid&0xff);
	            
	            // Timestamps of 0xffffff or more write the 0xffffff marker, and the full value
	            // follows as 4 extra bytes after the header.
	            if (ts >= 0xffffff)
	            {
	                videotag[offset++] = (byte)0xff;
	                videotag[offset++] = (byte)0xff;
	                videotag[offset++] = (byte)0xff;
	                extendedTimestamp=true;
	            }
	            else
	            {
	                videotag[offset++] = (byte)((ts >> 16)&0xff);
	                videotag[offset++] = (byte)((ts >> 8)&0xff);
	                videotag[offset++] = (byte)(ts&0xff);
	            }
	            
	            // Example: size 1000 is written big-endian as 00 03 E8.
	            videotag[offset++] = (byte)((size >> 16)&0xff);
	            videotag[offset++] = (byte)((size >> 8)&0xff);
	            videotag[offset++] = (byte)(size&0xff);
	            videotag[offset++] = (byte)sid;     			// type
	        	
	            streamAmf.setSize(size);
	            streamAmf.setType(sid);
	            streamAmf.setTimecode(isTimecodeAbs?0:timecode);

	            // The stream id (src, here 1) is written little-endian only for absolute timecodes
	            // or a changed source; offset then ends at 12 instead of 8.
	            if (isTimecodeAbs || streamAmf.getSrc() != src)
	            {
		            videotag[offset++] = (byte)(src&0xff);
		            videotag[offset++] = (byte)((src>>8)&0xff);
		            videotag[offset++] = (byte)((src>>16)&0xff);
		            videotag[offset++] = (byte)((src>>24)&0xff);
		            
		            streamAmf.setSrc(src);
	            }
	            
	            streamAmf.setLastSentAbsTimecode(isTimecodeAbs);
	            
	            
	            // Channel ids of 64 and up are written in two or three extra bytes holding cid-64
	            // (the third byte when above 255); the byte count adds those bytes and excludes
	            // videotag[0], which is not sent.
	            if (cid >= 64)
	            {
	                int id2 = cid-64;
	                int size2 = id2>255?3:2;
	                byte optionalHeaderBuf[] = new byte[size2];
	                if (offset < 12)
	                    optionalHeaderBuf[0] = (byte)(64+(size2-2));
	            
	                optionalHeaderBuf[1] = (byte)(id2&0xff);
	                if (size2 == 3)
	                    optionalHeaderBuf[2] = (byte)((id2>>8)&0xff);
	                
	                if (fbwrite != null)
	                {
	                	fbwrite.write(optionalHeaderBuf,0, optionalHeaderBuf.length, true);
	                	byte h[] = new byte[offset-1];
	                	System.arraycopy(videotag, 1, h, 0, offset-1);
	                	fbwrite.write(h,0, h.length, true);
	                }
	                else
	                {
	                	out.write(optionalHeaderBuf,0, optionalHeaderBuf.length);
		                out.write(videotag,1, offset-1);
	                }
	                byteCount+=(offset+optionalHeaderBuf.length-1);
	            }
	            else
	            {
	                // With no stream id (offset 8), 0x40 is OR'ed in to mark the header as type 1,
	                // which relies on a previous header for the stream id.
	                if (offset < 12)
	                	videotag[0] = (byte)(64|videotag[0]);    	// chunk header type 1 when no source id was written
	                
	                if (fbwrite != null)
	                {
	                	byte h[] = new byte[offset];
	                	System.arraycopy(videotag, 0, h, 0, offset);
	                	fbwrite.write(h, 0, h.length, true);
	                }
	                else
	                	out.write(videotag,0, offset);
	                byteCount+= offset;
	            }
	
	            // The header is already written, so the start of videotag is reused for the 4-byte
	            // big-endian extended timestamp.
	            if (extendedTimestamp)
	            {
	                videotag[0] = (byte)((timecode >> 24)&0xff);
	                videotag[1] = (byte)((timecode >> 16)&0xff);
	                videotag[2] = (byte)((timecode >> 8)&0xff);
	                videotag[3] = (byte)(timecode&0xff);
	                
	                if (fbwrite != null)
	                {
	                	byte h[] = new byte[4];
	                	System.arraycopy(videotag, 0, h, 0, 4);
			            fbwrite.write(h, 0, h.length, true);
	                }
	                else
	                	out.write(videotag,0,4);
	                
	                byteCount+=4;
	            }
	            
	            // Sends header bytes first, then data bytes, in chunks of at most maxVideoSendSize
	            // across both arrays.
	            if (size > 0)
	            {
	            	int totalplen = hlen + dlen;
	            	
		            int bytessent = 0;
		            int chunkleftout;
		            int srcv_i1 = 0;
		            int srcv_i2 = 0;
		            
		            do
		            {
		            	// Every chunk after the first is preceded by a one-byte or multi-byte type
		            	// 3 header (0xc0), repeating the extended timestamp if one was used.
		            	if (srcv_i1+srcv_i2 > 0)
		            	{
		            		if (cid >= 64)
			                {
			                    int id2 = cid-64;
			                    int size2 = id2>255?3:2;
			                    videotag[0] = (byte)0xc0;
			                    videotag[0]|=(byte)(size2-2);
			                    videotag[1] = (byte)(id2&0xff);
			                    if (size2 == 3)
			                        videotag[2] = (byte)((id2>>8)&0xff);
			
			                    if (fbwrite != null)
			                	{
				                	byte h[] = new byte[size2];
				                	System.arraycopy(videotag, 0, h, 0, size2);
			                		fbwrite.write(h, 0, h.length, true);
			                	}
			                    else
			                    	out.write(videotag,0,size2);
			                    byteCount+= size2;
			                }
		                    else
		                    {
		                		videotag[0] = (byte)(0xc0|(cid&0xff));
			                    if (fbwrite != null)
			                	{
				                	byte h[] = new byte[1];
				                	System.arraycopy(videotag, 0, h, 0, 1);
			                		fbwrite.write(h, 0, h.length, true);
			                	}
			                    else
			                    	out.write(videotag,0,1);
			                    byteCount+= 1;
		                    }
		            		
			                if (extendedTimestamp)
			                {
			                    videotag[0] = (byte)((timecode >> 24)&0xff);
			                    videotag[1] = (byte)((timecode >> 16)&0xff);
			                    videotag[2] = (byte)((timecode >> 8)&0xff);
			                    videotag[3] = (byte)(timecode&0xff);
			                    
			                    if (fbwrite != null)
			                	{
				                	byte h[] = new byte[4];
				                	System.arraycopy(videotag, 0, h, 0, 4);
			                		fbwrite.write(h, 0, h.length, true);
			                	}
			                    else
			                    	out.write(videotag,0,4);
			                    byteCount+=4;
			                }
		            	}
		            	
		            	// The first chunk of a frame may be part of the frame header
			            // so do the following feedback loop to do whatever writes of needed.
		            	
		            	chunkleftout = maxVideoSendSize;
			            // Each chunk's budget is the smaller of maxVideoSendSize and the bytes
			            // still unsent.
			            if (chunkleftout > totalplen-(srcv_i1+srcv_i2))
			                chunkleftout = totalplen-(srcv_i1+srcv_i2);
			        
			            while(chunkleftout > 0)
			            {
			            	// Example: hlen 10, dlen 300, chunk 128: chunk one is 10 header bytes
			            	// plus 118 data bytes, chunk two is 128 data bytes, chunk three is the
			            	// last 54.
			            	if (srcv_i1 < hlen)
			            	{
			            		int hwritelen = chunkleftout;
			            		if (hwritelen > hlen-srcv_i1)
				                    hwritelen = hlen-srcv_i1;
			
				                if (hwritelen>0)
				                {
				                    if (fbwrite != null)
				                		fbwrite.write(header,hoffset+srcv_i1, hwritelen, true);
				                    else
				                    	out.write(header,hoffset+srcv_i1, hwritelen);
				                    srcv_i1+= hwritelen;
				                    bytessent+= hwritelen;
				                    chunkleftout-= hwritelen;
				                    byteCount+=hwritelen;
				                }
			            	}
			            	
			            	if (srcv_i2 < dlen)
			            	{
			            		int dwritelen = chunkleftout;
			            		if (dwritelen > dlen-srcv_i2)
			            			dwritelen = dlen-srcv_i2;
	 
			            		if (dwritelen>0)
				                {
				                    if (fbwrite != null)
				                		fbwrite.write(data,doffset+srcv_i2, dwritelen, true);
				                    else
				                    	out.write(data,doffset+srcv_i2, dwritelen);
				                    srcv_i2+= dwritelen;
				                    bytessent+= dwritelen;
				                    chunkleftout-= dwritelen;
				                    byteCount+=dwritelen;
				                }
			            	}
			            	
			            	// no more writing if all bytes written
			            	if (bytessent >= totalplen)
			            		break;
			            }
		            }
		            while(bytessent < totalplen);
	            }

	        }
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 62 - 59) +getContextStr() +Base64.concat(61 - -24, ""), ex);
		}
		
		return byteCount;
	}

	/**
	 * Returns the string cached in init; it is empty until init has run.
	 */
	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name; each part has its own try block
	 * so a failure keeps the parts already built, and the result is empty when both sources are
	 * null.
	 */
	private final String buildContextStr()
	{
		String _contextStr = "";
		try
		{
			if (appInstance != null)
				_contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
		} catch (Exception e) { }
		try
		{
			if (mediaStream != null)
				_contextStr += ""+mediaStream.getName();
		} catch (Exception e) { }
		return _contextStr;
	}

}
