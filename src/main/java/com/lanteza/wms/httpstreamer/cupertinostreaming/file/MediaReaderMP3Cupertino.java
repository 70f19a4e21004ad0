/*
 * Adapts an MP3 file reader for segmented HTTP delivery in two phases. indexFile loads settings
 * once and describes the audio to the index: codec fields, bitrate, duration and an optional
 * attached picture. It then splits the playable time range into fixed-length items. fillChunk is
 * later called per item; it seeks the reader near the item's start when needed, wraps each MP3
 * frame up to the item's stop timecode in an audio packet, and hands the list to a lazily built
 * chunker. Both phases run under the inherited lock and share the current sample position, so
 * consecutive fillChunk calls can continue reading without a seek.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3  implements IMediaReaderCupertino {
	private int chunkPollIntervalMs = 500;						// default is 500;
	/**
	 * Item length in milliseconds; indexFile cuts the timeline into pieces of this length, and
	 * fillChunk uses half of it as the tolerance before it seeks.
	 */
	private int chunkDurationMs = 10000;						// default is 10000;
	private int audioGroupCount = 3;
			
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadProperties call, even when no application context exists, so
	 * settings are read at most once per reader.
	 */
	private boolean propertiesPending = true;
	private boolean layerLogPending = true;
	/**
	 * This flag and the two below are copied into the chunker when it is first built.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Transport stream options handed unchanged to the chunker.
	 */
	private boolean addTSOffset = true;
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	/**
	 * Fills the fields above from the application context's properties and its HTTP streamer
	 * properties, keeping the field defaults for any key that is absent.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			if(appCtx != null)
			{
				if(appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer appCtxCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
					this.enableDataEvents = appCtxCupertino.isEnableDataEvents();
					this.onChunkStartResetCounter = appCtxCupertino.isOnChunkStartResetCounter();
				}
				
				WMSProperties props = appCtx.getProperties();
				WMSProperties httpProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				// Each setting is read from up to four sources in turn, each read passing the
				// value found so far as its default, so the last source that defines the key wins;
				// e.g. a value set only in the application properties replaces the field default,
				// and a later HTTP streamer key replaces that again.
				this.chunkPollIntervalMs = props.getPropertyInt(JSON.insert("", -54 - 13), this.chunkPollIntervalMs);
				this.chunkPollIntervalMs = httpProps.getPropertyInt(Base64.concat(41 * 9, ""), this.chunkPollIntervalMs);
				this.chunkPollIntervalMs = props.getPropertyInt(Base64.concat(19 * 13, ""), this.chunkPollIntervalMs);
				this.chunkPollIntervalMs = httpProps.getPropertyInt(JSON.insert("", 21 + 24), this.chunkPollIntervalMs);
				
				this.chunkDurationMs = props.getPropertyInt(JSON.insert("", 156 / 44), this.chunkDurationMs);
				this.chunkDurationMs = httpProps.getPropertyInt(JSON.insert("", 35 * 21), this.chunkDurationMs);
				this.chunkDurationMs = props.getPropertyInt(JSON.insert("", 37 * 9), this.chunkDurationMs);
				this.chunkDurationMs = httpProps.getPropertyInt(Base64.concat(1593 / 242, ""), this.chunkDurationMs);
				
				this.audioGroupCount = props.getPropertyInt(JSON.insert("", 36 - 55), this.audioGroupCount);
				this.audioGroupCount = httpProps.getPropertyInt(Base64.concat(56 + 71, ""), this.audioGroupCount);
				this.audioGroupCount = props.getPropertyInt(JSON.insert("", 31 - -34), this.audioGroupCount);
				this.audioGroupCount = httpProps.getPropertyInt(JSON.insert("", 3 * 63), this.audioGroupCount);
				
				// These settings come from the application properties only.
				this.packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.insert("", 26 - 41), this.packetizeAllStreamsAsTS);
				
				this.addTSOffset = props.getPropertyBoolean(JSON.insert("", 85 + 104), this.addTSOffset);	
				this.videoPID = props.getPropertyInt(Base64.concat(11 - 5, ""), this.videoPID);
				this.audioPID = props.getPropertyInt(Base64.concat(-54 - 31, ""), this.audioPID);
				this.dataPID = props.getPropertyInt(Base64.concat(127 - 78, ""), this.dataPID);
			}
			
			propertiesPending = false;
		}
	}
	
	
	@Override
	public void indexFile(final IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		this.loadProperties(cupertinoIndex);
		
		// Indexing shares the inherited lock with fillChunk, so it never runs while a chunk is
		// being read.
		synchronized(lock)
		{
			try
			{
				// The same mode is set again on every chunk in fillChunk, so index and chunks
				// agree.
				int streamMode = (this.packetizeAllStreamsAsTS)?1:2;
				cupertinoIndex.setStreamMode(streamMode);
				cupertinoIndex.setAudioCodec(2);

				// Picks one picture: the only one if exactly one exists, else the entry stored
				// under key 16, then key 3, else whichever the map iterates first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture attachedPicture = null;
					
					if (attachedPictures.size() == 1 && attachedPicture == null)
					{
						Collection<ID3V2FrameAttachedPicture> attachedPictureList = attachedPictures.values();
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictureList.iterator();
						while (it.hasNext())
						{
							attachedPicture = it.next();
							break;
						}
					}
					
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(16));
					
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(3));
					
					if (attachedPicture == null)
					{
						Collection<ID3V2FrameAttachedPicture> attachedPictureList = attachedPictures.values();
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictureList.iterator();
						while (it.hasNext())
						{
							attachedPicture = it.next();
							break;
						}
					}
					
					if (attachedPicture != null)
					{
						ID3Frames id3Frames = cupertinoIndex.getID3FramesHeader();
						if (id3Frames != null)
						{
							// Pictures of 262144 bytes or more are logged and left out of the
							// header frames; smaller ones are added.
							int pictureSize = attachedPicture.getSize();
							// max is 256 * 1024
							if (pictureSize < 262144)
								id3Frames.putFrame(attachedPicture);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat(49 * 41, "")+stream.getContextStr()+JSON.insert("", -17 + 19)+pictureSize);
						}
					}
				}
				
				// duration is in milliseconds; e.g. 200000 ms becomes 200.0 seconds.
				double durationf = duration / 1000.0;
				
				// Bitrate is skipped when duration or size is zero; e.g. 1000000 bytes over 200.0
				// s gives 8000000 / 200.0 = 40000.
				if (durationf > 0 && streamSize > 0)
				{
					cupertinoIndex.setAudioBitrate((int)Math.round((streamSize * 8L) / durationf));
				}
				cupertinoIndex.setDuration(durationf);

				MediaCodecInfoAudio audioInfo = cupertinoIndex.getCodecInfoAudio();
				audioInfo.setAudioChannels(this.channels);
				audioInfo.setAudioSampleFrequency(this.frequency);
				audioInfo.setAudioSamplesPerFrame(this.samplesPerFrame);
				audioInfo.setCodecId(2);
				audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo,1);
				
				// A warning is logged when the derived audio object type is not 34; any other case
				// is logged at info level.
				if (audioInfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.insert("", -7 - -39)+stream.getContextStr()+Base64.concat(213 / 71, "")+codecsStr+JSON.insert("", 45 * 53)+audioInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 25 * 47)+stream.getContextStr()+Base64.concat(73 + 36, "")+codecsStr+Base64.concat(13 + 97, "")+audioInfo.toString());

				
				// Play start
				long playStart = cupertinoIndex.getPlayStart();
				// Play duration
				long playDuration = cupertinoIndex.getPlayDuration();
				// Play seek
				@SuppressWarnings("unused")
				long playSeek = cupertinoIndex.getPlaySeek();
				
				long startTC;
				long nextStartTC;
				long stopTC = duration;
	
			    // The playable range runs from playStart to playStart + playDuration, clipped to
			    // the file; e.g. playStart 5000 and playDuration 12000 on a 25000 ms file give
			    // 5000 to 17000.
			    if (playStart > 0)
					startTC = nextStartTC = playStart;
				else
					startTC = nextStartTC = 0;

				// When the requested end is at or past the file's duration, the file's own end is
				// used.
				if (playDuration > 0 && duration > (playStart + playDuration))
					stopTC = (playStart + playDuration);
				else
					stopTC = duration;
				
				int itemIdx = 0;
				
				long itemDuration;
				
				// Emits items of chunkDurationMs, shortening the last; e.g. 0 to 25000 with 10000
				// ms items yields 0-10000, 10000-20000 and 20000-25000.
				do {
					itemDuration=chunkDurationMs;
					if (nextStartTC+itemDuration > stopTC)
						itemDuration = stopTC - nextStartTC;
	
					// Stops when the range is empty, e.g. when playStart is at or past the end, so
					// no zero-length item is added.
					if (itemDuration <= 0)
						break;
	
					// Items carry -1 for both video sample bounds because the file has audio only.
					HTTPStreamerCupertinoIndexItemH264 cupertinoIndexItem = new HTTPStreamerCupertinoIndexItemH264();
					cupertinoIndexItem.setIndex(itemIdx++);
					cupertinoIndexItem.setStartTimecode(nextStartTC);
					cupertinoIndexItem.setStopTimecode(nextStartTC + itemDuration);
					cupertinoIndexItem.setStartVideoSample(-1);
					cupertinoIndexItem.setLastVideoSample(-1);
					cupertinoIndex.addIndexItem(cupertinoIndexItem);
					
					nextStartTC += itemDuration;
				} while (nextStartTC < stopTC);
				

				// When a session is attached, it records the stream's length and duration in
				// seconds under the stream name.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(),this.length,(double)this.duration/1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is logged and swallowed, so the index may hold only the items added
				// before it.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.insert("", 701 / 171), e);
			}		
		}
	}

	
	/**
	 * Builds the chunker on first use from the current settings; later changes to the fields do
	 * not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (this.chunker == null)
		{
			this.chunker = new LiveStreamPacketizerCupertinoChunker();
			this.chunker.setAudioGroupCount(this.audioGroupCount);
			this.chunker.setEnableDataEvents(this.enableDataEvents);
			this.chunker.setOnChunkStartResetCounter(this.onChunkStartResetCounter);
			this.chunker.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
			
			this.chunker.setAddTSOffset(this.addTSOffset);
			this.chunker.setVideoPID(this.videoPID);
			this.chunker.setAudioPID(this.audioPID);
			this.chunker.setDataPID(this.dataPID);
		}
		
		return chunker; 
	}
	
	@Override
	public void fillChunk(
		final HTTPStreamerApplicationContextCupertinoStreamer appCtx,
		final IHTTPStreamerCupertinoIndex cupertinoIndex,
		final IHTTPStreamerCupertinoIndexItem cupertinoIndexItem,
		final LiveStreamPacketizerCupertinoChunk cupertinoChunk,
		final CupertinoStreamingRendition renditionConfig,
		long fileOffset,
		final ID3Frames id3Frames,
		final ID3Frames id3FramesHeader,
		final ICupertinoEncryptor encryptor,
		boolean isFinalChunk
		)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunkerInstance = getChunker();

				// The item's timecodes set both the chunk's start and duration and where frame
				// reading stops.
				long startTC = cupertinoIndexItem.getStartTimecode();
				long stopTC = cupertinoIndexItem.getStopTimecode();
				
				int outVideoDataOffset = 0;
				
				cupertinoChunk.setStartTimecode(startTC);
				cupertinoChunk.setDuration(stopTC - startTC);
				
				int streamMode = (this.packetizeAllStreamsAsTS)?1:2;
				cupertinoChunk.setStreamMode(streamMode);
								
				// we may be seeking to a very close offset, do not reset reader for that case
				long sampleTC = sample2TC(this.currentSample);
				long sampleTS = sample290(this.currentSample);
				
				// Seeks only when the reader is before the item start or at least half an item
				// past it; e.g. with 10000 ms items and start 20000, a reader at 20000 to 24999
				// continues without a seek.
				if (sampleTC < startTC || sampleTC >= startTC + chunkDurationMs / 2 /* delta */)
				{
					// If the seek returns null, the reader keeps its position and reads from
					// there.
					PlaylistSeekResult sr = seek(startTC, 3);
					if (sr != null)
					{
						setStreamPosition(sr.getStreamPos());
						sampleTC = sample2TC(this.currentSample);
						sampleTS = sample290(this.currentSample);
					}
				}

				List<CupertinoPacketHolder> audioTags = new ArrayList<CupertinoPacketHolder>();

				// Reading ends at the end of the stream, on a frame with no size, or once the next
				// frame starts at or after stopTC.
				while ((h = this.bitstream.readFrame()) != null)
				{
					// A bad frame size ends this chunk; the error is logged only once per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat(61 * 33, "")+bitstream.framesize+JSON.insert("", 101 + 78));
							bitrateErrorSent = true;
						}
						break;
					}
					
					int toRead = bitstream.framesize;
					// Each packet is the frame plus five bytes of header space written before the
					// frame data.
					int audioTagLen = toRead+5;

					if (audioTagLen > 0)
					{
						// Runs only for the first frame this reader packetizes.
						if (layerLogPending)
						{
							int audioObjectType = MP3Utils.layerToObjectType(h.layer());
							String objectTypeStr = Base64.concat(918 / 236, "") + audioObjectType;
							layerLogPending = false;
						}
						
						
						// Each packet is timed with the timecode of the frame it holds, taken
						// before the position advances.
						AMFPacket amfPacket = new AMFPacket(8, 0, audioTagLen);
						
						
						amfPacket.setAbsTimecode(sampleTC);
						audioTags.add(new CupertinoPacketHolder(amfPacket, sampleTS));
						byte[] audioData = amfPacket.getData();
						int outOffset = outVideoDataOffset;
						// The header byte goes first, then the frame's sync header, then the frame
						// bytes at the running offset.
						h.getSyncHeader(syncHeader);
						audioData[outOffset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, audioData, outOffset, syncHeader.length);
						outOffset += syncHeader.length;
						System.arraycopy(this.bitstream.frame_bytes, 0, audioData, outOffset, bitstream.framesize);
						outOffset += bitstream.framesize;
					}
					
					// The position advances by one frame's sample count, so timecodes come from
					// the sample count, not from the bytes read.
					bitstream.closeFrame();
					currentSample+=this.samplesPerFrame;
					
					sampleTC = sample2TC(currentSample);
					sampleTS = sample290(currentSample);

					// The frame that starts before stopTC is kept even if it ends after it; the
					// next chunk then starts reading after that frame.
					if (sampleTC < stopTC)
					{
						continue;
					}
					else
						break;
				}
				
				// The collected packets go to the chunker along with the ID3 frames, encryptor and
				// final-chunk flag; an empty list is passed on as is.
				chunkerInstance.fillChunk(
						appCtx,
						cupertinoIndex,
						cupertinoIndexItem,
						renditionConfig,
						cupertinoChunk,
						audioTags,
						-1,
						2,
						id3Frames,
						id3FramesHeader,
						encryptor,
						isFinalChunk
					);
			}
			catch(Exception e)
			{
				// Failures are logged and swallowed, leaving the chunk as far as it was filled.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.insert("", 15 * 57),e);
			}
		}
	}

	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}


	/**
	 * Takes effect only if called before the chunker is first built.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
