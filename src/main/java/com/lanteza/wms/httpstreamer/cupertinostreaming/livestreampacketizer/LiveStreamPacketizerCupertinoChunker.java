package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import java.util.ArrayList;
import java.util.List;

// Writes one HLS VOD chunk from a file's packets: MPEG-TS (PAT/PMT, video and grouped audio PES),
// or packed audio behind an ID3 timestamp tag; whole chunk encryption at the end
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Number of audio packets gathered into one output write. Values below 1 act as 1.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	/**
	 * Defaults that are copied onto each new packetizer in fillChunk, so a later change affects
	 * only later chunks.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	/**
	 * Null data adds nothing. The block holds the whole output array, while dataLen is the source
	 * media size added to dataSize; headers pass 0.
	 */
	private void add(LiveStreamPacketizerCupertinoChunk chunk, byte[] data, int dataLen)
	{
		if (data == null)
			return;
		chunk.addBlock(data, 0, data.length);
		chunk.incDataSize(dataLen);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem,
			CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
			ID3Frames primaryId3Frames, ID3Frames secondaryId3Frames, ICupertinoEncryptor encryptor, boolean stripSID3)
	{
		// A mode of 0 or less, or packetizeAllStreamsAsTS, means TS. The mode used is stored on
		// the chunk.
		int streamMode = this.packetizeAllStreamsAsTS || chunk.getStreamMode() <= 0 ? LiveStreamPacketizerCupertino.STREAMMODE_TS : chunk.getStreamMode();
		chunk.setStreamMode(streamMode);
		boolean ts = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;

		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.setVideoPID(this.videoPID);
		packetizer.setAudioPID(this.audioPID);
		packetizer.setDataPID(this.dataPID);
		packetizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		packetizer.setEnableDataEvents(this.enableDataEvents);
		// A sample encryptor goes into the packetizer and works per sample. A chunk encryptor is
		// applied only at the end, over all blocks.
		boolean sampleEnc = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEnc ? encryptor : null);
		if (this.onChunkStartResetCounter)
			packetizer.resetCounters();

		// 90 kHz timestamp. With no packets, the chunk start is scaled by 90, e.g. 2000 becomes
		// 180000.
		long firstTimecode90 = packets.isEmpty() ? chunk.getStartTimecode() * 90L : packets.get(0).getTimecode90();
		// -1 drops the codec of the track that the rendition leaves out.
		if (ts)
			add(chunk, packetizer.getTSHeader(rendition.isAudioOnly() ? -1 : videoCodec, null, rendition.isVideoOnly() ? -1 : audioCodec, null, sampleEnc), 0);
		else
			add(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(firstTimecode90, audioCodec, null, sampleEnc), 0);

		if (primaryId3Frames != null && !primaryId3Frames.isEmpty())
			add(chunk, ts ? packetizer.dataPacketsToTS(primaryId3Frames, firstTimecode90) : packetizer.dataPacketsToAAC(primaryId3Frames), 0);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupLen = 0;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			// At least two bytes are needed because data[0] and data[1] are read below.
			if (packet == null || packet.getData() == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			// Type 9 is video and type 8 is audio, as in FLV/RTMP.
			if (packet.getType() == 9)
			{
				// AVC packet type 0 is the decoder configuration. It goes to the packetizer but is
				// not written or counted, and it is taken even for audio-only renditions.
				if (data[1] == 0)
				{
					packetizer.videoCodecConfigIngest(packet);
					continue;
				}
				// The frame type is the high nibble: 0x17 gives 1, a key frame, and 0x27 gives 2.
				boolean isKey = ((data[0] & 0xf0) >> 4) == 1;
				if (rendition.isAudioOnly() || (rendition.isKeyFrameOnly() && !isKey))
					continue;
				// Pending audio is written before each video packet so the output keeps source
				// order.
				audioGroupLen = flushAudio(chunk, packetizer, audioGroup, audioGroupLen, ts, audioCodec);
				add(chunk, packetizer.videoPacketToTS(holder), holder.getDataLen());
				chunk.incVideoCount();
				if (isKey)
					chunk.incVideoKeyCount();
			}
			else if (packet.getType() == 8)
			{
				// Key-frame-only renditions carry no audio.
				if (rendition.isVideoOnly() || rendition.isKeyFrameOnly())
					continue;
				audioGroup.add(holder);
				audioGroupLen += holder.getDataLen();
				chunk.incAudioCount();
				if (audioGroup.size() >= Math.max(1, this.audioGroupCount))
					audioGroupLen = flushAudio(chunk, packetizer, audioGroup, audioGroupLen, ts, audioCodec);
			}
		}
		// Writes any audio left after the last packet.
		flushAudio(chunk, packetizer, audioGroup, audioGroupLen, ts, audioCodec);

		// Runs last so the encryption covers every block, headers and ID3 included.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}

	/**
	 * Writes the group as one block and empties it. Always returns 0 so the caller resets its
	 * running length. In non-TS mode, codecs other than MP3 and AAC are written as AC-3.
	 */
	private int flushAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSPacketizer packetizer, List<CupertinoPacketHolder> audioGroup, int dataLen, boolean ts, int audioCodec)
	{
		if (audioGroup.isEmpty())
			return 0;
		byte[] data;
		if (ts)
			data = packetizer.audioPacketsToTS(audioGroup);
		else if (audioCodec == CupertinoTSPacketizer.CODEC_AUDIO_MP3)
			data = packetizer.audioPacketsToMP3(audioGroup);
		else if (audioCodec == CupertinoTSPacketizer.CODEC_AUDIO_AAC)
			data = packetizer.audioPacketsToAAC(audioGroup);
		else
			data = packetizer.audioPacketsToAC3(audioGroup);
		add(chunk, data, dataLen);
		audioGroup.clear();
		return 0;
	}
}
