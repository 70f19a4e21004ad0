/*
 * Converts DVR packet holders for one chunk into MPEG-TS or raw audio byte blocks and appends them
 * to a LiveStreamPacketizerCupertinoChunk, updating its audio, video and key-frame counts. init
 * queues an optional header block for the chunk, and addToChunk converts each audio or video
 * holder through a single CupertinoTSPacketizer. Every block passes through replaceHolder, which
 * keeps one block pending and writes the one before it, so a chunk encryptor can be told which
 * block is the last. setEncryptor has to run before init for the header to reflect sample
 * encryption, and the last pending block is written only when replaceHolder is called again, for
 * example with null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrCupertinoTSPacketizer
{
	private final static Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Passed as the first format argument of the encryption error log.
	 */
	private static final Object logPrefix = Base64.concat(1479,"");
	/**
	 * One packetizer per instance, so its counters and PIDs carry across every block of the chunk
	 * until resetCounters runs in createHeaderBytes.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();	
	/**
	 * Block most recently handed to replaceHolder and not yet written to the chunk; null when
	 * nothing is waiting.
	 */
	private CupertinoTSHolder pendingHolder = null;
	
	private ICupertinoEncryptor encryptor;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino adapterContext;
	private int chunkMode;
	private int chunkIndex;
	private MediaCodecInfoVideo videoInfo;
	private int audioTrackId;
	private MediaCodecInfoAudio audioInfo;
	
    /**
     * Stores the chunk settings and, when the chunk mode yields a header, makes that header the
     * pending block. baseTimecode is multiplied by 90 for the 90 kHz field, so 2000 becomes
     * 180000.
     */
    public void init(
    		LiveStreamPacketizerCupertinoChunk l_chunk,
    		DvrPlayerAdapterContextCupertino l_adapterContext,
    		int l_chunkMode,
    		int l_chunkIndex,
    		MediaCodecInfoVideo l_videoInfo,
    		int l_audioTrackId,
    		MediaCodecInfoAudio l_audioInfo,
    		long baseTimecode)
    {
    	this.chunk = l_chunk;
    	this.adapterContext = l_adapterContext;
    	this.chunkMode = l_chunkMode;
    	this.chunkIndex = l_chunkIndex;
    	this.videoInfo = l_videoInfo;
    	this.audioTrackId = l_audioTrackId;
    	this.audioInfo = l_audioInfo;
    	
    	byte[] headerBytes = createHeaderBytes(this.adapterContext, l_chunkMode, l_chunkIndex, this.videoInfo, this.audioTrackId, this.audioInfo, baseTimecode );

		if(headerBytes != null)
		{
			// type 18 is the header holder, codec -1 means no codec
			replaceHolder(new CupertinoTSHolder(18,-1,headerBytes, 0, headerBytes.length, baseTimecode, (baseTimecode*90L)) , false);
		}
    }
    
    /**
     * A sample encryptor is handed to the packetizer, and any other kind leaves the packetizer
     * without one. The argument must not be null because it is queried directly.
     */
    public void setEncryptor(ICupertinoEncryptor l_encryptor)
    {
    	this.encryptor = l_encryptor;
    	if(encryptor.isSampleEncryptor())
    		packetizer.setEncryptor(encryptor);
    	else
    		packetizer.setEncryptor(null);
    }

    /**
     * Dispatches on the holder type: 8 is audio and 9 is video, while 18 and any other type add
     * nothing. A null holder returns without touching the pending block.
     */
    public void addToChunk(CupertinoPacketHolder inPacketHolder, int audioFormatType )
    {
		CupertinoTSHolder tsPacketHolder = null;
    	if(inPacketHolder==null || this.packetizer == null)
    	{
			return;
    	}
    	else if(inPacketHolder.getType() == 8 )
    	{
    		// audio
    		byte[] data = null;
    		
    		// Any audioFormatType other than 2, 3 or 4 falls back to TS packetization.
    		if(audioFormatType==2)
    			data = this.packetizer.audioPacketsToMP3(inPacketHolder.getHolders());
    		else if(audioFormatType==3)
    			data = this.packetizer.audioPacketsToAAC(inPacketHolder.getHolders());
    		else if(audioFormatType==4)
    			data = this.packetizer.audioPacketsToAC3(inPacketHolder.getHolders());
    		else
    			data = this.packetizer.audioPacketsToTS(inPacketHolder.getHolders());
    		
    		if(data!=null)
    		{
	    		tsPacketHolder = new CupertinoTSHolder(8,inPacketHolder.getCodec(),data, 0, data.length, inPacketHolder.getTimecode(), inPacketHolder.getTimecode90());
	    		// dataLen is copied from the input holder, not taken from the converted array, so
	    		// flushHolder adds the input's length to the chunk's data size.
	    		tsPacketHolder.setDataLen(inPacketHolder.getDataLen());
    		}
    		
    		// A null conversion still calls replaceHolder, which writes the pending block and
    		// leaves nothing pending.
    		replaceHolder(tsPacketHolder, false);
    	}
    	else if(inPacketHolder.getType() == 9)
    	{
    		// video
    		if(inPacketHolder.isCodecConfig())
    			packetizer.videoCodecConfigIngest(inPacketHolder.getPacket());
    		else
    		{
    		 	// Codec config produces no block, so the pending block stays where it is.
    		 	byte[] data = packetizer.videoPacketToTS(inPacketHolder);
        		
	    		if(data!=null)
	    		{
		    		tsPacketHolder = new CupertinoTSHolder(9,inPacketHolder.getCodec(),data, 0, data.length, inPacketHolder.getTimecode(), inPacketHolder.getTimecode90());
		    		tsPacketHolder.setDataLen(inPacketHolder.getDataLen());
		    		// flushHolder uses this flag to count video key frames.
		    		tsPacketHolder.setKey(inPacketHolder.isKey());
	    		}
	    		
	    		replaceHolder(tsPacketHolder, false);
    		}
    	}
    	else if(inPacketHolder.getType() == 18)
    	{
    		
    	}
	}
    
    private final byte[] createHeaderBytes(DvrPlayerAdapterContextCupertino l_adapterContext, int l_chunkMode, int l_chunkIndex, MediaCodecInfoVideo l_videoInfo, int l_audioTrackId, MediaCodecInfoAudio l_audioInfo, long baseTimecode)
    {
		byte[] headerBytes = null;
		
		// Reads the encryptor field, so the header marks sample encryption only if setEncryptor
		// ran before init.
		boolean isSampleEncrypted = (encryptor!=null && encryptor.isSampleEncryptor())?true:false;
					
    	// Mode 1 gives a TS header and modes 2, 3 and 4 an ID3 header. Any other mode returns
    	// null, and init then queues no header block.
    	if(l_chunkMode==1)
    	{
    		// Counters are reset only at a mode 1 chunk start and only when the context allows it.
    		// A null context skips the reset.
    		if(l_adapterContext != null && l_adapterContext.onChunkStartResetCounter)
    			packetizer.resetCounters();
				
    		headerBytes = packetizer.getTSHeader(l_chunkIndex, l_videoInfo, l_audioTrackId, l_audioInfo, isSampleEncrypted);
    	}
    	else if(l_chunkMode==3||l_chunkMode==2||l_chunkMode==4)
    	{
    		// audio only chunks start with an ID3 tag header
    		headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(baseTimecode*90L, l_audioTrackId, l_audioInfo, isSampleEncrypted);
    	}

		return headerBytes;
    }
    
	final void replaceHolder(CupertinoTSHolder holder, boolean force)
	{
		if(pendingHolder!=null)
		{
			if(encryptor!=null && encryptor.isChunkEncryptor())
			{
				byte[] data = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				
				byte[] newData = null;
				try
				{
					// The last flag is true when the new holder is null, so the encryptor is told
					// this pending block ends the chunk.
					newData = encryptor.encryptChunk(data, offset, len, (holder==null?true:false));
				}
				catch(Exception e)
				{
					// errorCount is static, so the failure log is capped at 8 entries across all
					// instances.
					if(DvrCupertinoTSPacketizer.errorCount<8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(2025,""), logPrefix, offset, len, e.getMessage()),e);
						DvrCupertinoTSPacketizer.errorCount++;
					}
				}
				// The encrypted array replaces the block starting at offset 0, because its length
				// may differ from the plain range.
				if(newData!=null)
				{
					// replace the block with the encrypted data
					pendingHolder.setBlock(newData);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(newData.length);
				}
			}
			
			flushHolder(pendingHolder);
			pendingHolder = null;
		}
		pendingHolder = holder;
	}
	
	
	private final void flushHolder(CupertinoTSHolder holder)
	{
    	// A null chunk drops the block. Header blocks of type 18 are appended but not counted.
    	if(chunk==null || holder == null )
    	{
    		return;
    	}

		byte[] data = holder.getBlock();
 
		switch(holder.getType())
		{
		case 9:
			chunk.incVideoCount();
			if(holder.isKey())
				chunk.incVideoKeyCount();
			
			break;
		case 18:
			break;

		case 8:
			chunk.incAudioCount();
			break;
		}
		
		int offset = holder.getOffset();
		int len = holder.getLen();
		
		chunk.addBlock(data, offset, len);
		// Adds the holder's dataLen, which may differ from len, the number of bytes actually
		// appended.
		chunk.incDataSize(holder.getDataLen());
	}
	
	public void setVideoPID(int pid)
	{
		if(packetizer!=null)
		{
			packetizer.setVideoPID(pid);
		}
	}

	public void setAudioPID(int pid)
	{
		if(packetizer!=null)
		{
			packetizer.setAudioPID(pid);
		}
	}
	
	public void setDataPID(int pid)
	{
		if(packetizer!=null)
		{
			packetizer.setDataPID(pid);
		}
	}
	
	/**
	 * Shared by every instance, limiting how many encryption failures get logged.
	 */
	private static int errorCount = 0;
}
