package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// MP4 reader base for the HTTP streamers: reads the packets of one chunk's time span
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	public static final byte[] SEI_STARTCODE = {0x00, 0x00, 0x00, 0x01, 0x06};

	protected boolean optimizeFileReads = true;
	protected int optimizeFileReadsBufferSize = 65536;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected int nalUnitLen = 4;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	/**
	 * Sample rates by the 4-bit AAC sampling frequency index. An index past the end of this table
	 * keeps the rate from the sample table.
	 */
	private static final int[] AAC_FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	// audio codec, sample rate, channels and object type from the track's sample description
	protected void extractCodecInfoAudio(QTAtomtrak trackAtom, MediaCodecInfoAudio codecInfo)
	{
		QTAtomstbl stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		codecInfo.setCodecId(this.audioCodec);
		codecInfo.setAudioChannels(stbl.getAudioChannels());
		codecInfo.setAudioSampleFrequency(stbl.getSampleRate());
		// The object type from the sample table is only used when it is positive.
		if (stbl.getAacAOT() > 0)
			codecInfo.setAudioObjectType(stbl.getAacAOT());
		ESDSData esds = stbl.getESDSData();
		byte[] config = esds == null ? null : esds.getSpecData();
		// The AudioSpecificConfig overrides the sample table: 5 bits of object type, then 4 bits
		// of frequency index spanning bytes 0 and 1, then 4 bits of channels. For example, 0x12
		// 0x10 gives object type 2, index 4 (44100 Hz) and 2 channels.
		if (config != null && config.length >= 2)
		{
			codecInfo.setCodecConfig(config);
			codecInfo.setAudioObjectType((config[0] & 0xff) >> 3);
			int freqIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
			if (freqIndex < AAC_FREQUENCIES.length)
				codecInfo.setAudioSampleFrequency(AAC_FREQUENCIES[freqIndex]);
			codecInfo.setAudioChannels(((config[1] & 0xff) >> 3) & 0x0f);
		}
	}

	// video codec, profile, level and size from the track's avcC record
	protected void extractCodecInfoVideo(QTAtomtrak trackAtom, MediaCodecInfoVideo codecInfo)
	{
		QTAtomstbl stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		codecInfo.setCodecId(this.videoCodec);
		codecInfo.setVideoWidth(stbl.getFrameWidth());
		codecInfo.setVideoHeight(stbl.getFrameHeight());
		codecInfo.setDisplayWidth(stbl.getDisplayWidth());
		codecInfo.setDisplayHeight(stbl.getDisplayHeight());
		codecInfo.setFrameRate(stbl.getFrameRate());
		AVCCData avcc = stbl.getAVCCData();
		// Without an avcC record only the sample table values are set.
		if (avcc == null)
			return;
		codecInfo.setVideoProfile(avcc.getProfile());
		codecInfo.setVideoLevel(avcc.getLevel());
		byte[] config = avcc.getCodecSpecificBytes();
		if (config != null)
		{
			codecInfo.setCodecConfig(config);
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(config);
			// nalUnitLen keeps its old value (4 by default) when the record can't be decoded; the
			// MPEG-DASH encryptor relies on it to split NAL units.
			if (configInfo != null)
				this.nalUnitLen = configInfo.nalUnitLen;
		}
	}


	// packets of [timecodeStart, timecodeStart+timecodeDuration) ms, video from sampleVideoStart to sampleVideoStop when set;
	// timecodeAlt in 90kHz units
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// sampleVideoStop is inclusive. A negative stop bounds video by time instead.
		fill(chunk, 0, chunk.timecodeStart, chunk.timecodeStart + chunk.timecodeDuration, chunk.sampleVideoStart, chunk.sampleVideoStop, 90);
	}

	// one track's samples [startSample, endSample) (or up to lastTimecode), times in 100ns units, no codec config packets
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		chunk.includeVideo = false;
		chunk.includeData = false;
		// Times arrive in 100ns units, so dividing by 10000 gives milliseconds (20,000,000 becomes
		// 2000 ms). endSample is exclusive, so the last sample read is endSample - 1. Multiplying
		// by 10000 on the way out gives timecodeAlt in 100ns units again.
		fill(chunk, 0x08, chunk.startTimecode / 10000, chunk.lastTimecode / 10000, chunk.startSample, chunk.endSample - 1, 10000);
	}

	/**
	 * The video-only counterpart of fillChunkAudio, with the same units and sample bounds.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		chunk.includeAudio = false;
		chunk.includeData = false;
		fill(chunk, 0x09, chunk.startTimecode / 10000, chunk.lastTimecode / 10000, chunk.startSample, chunk.endSample - 1, 10000);
	}

	/**
	 * Puts each track at its start, then walks the samples in cursor order until the bound is hit.
	 * onlyType 0 reads every type, while 0x08 or 0x09 reads that type only. All of it runs under
	 * lock because it moves the shared cursor.
	 */
	private void fill(MediaReaderH264Chunk chunk, int onlyType, long startTime, long endTime, long firstSample, long lastSample, long unitsPerMilli)
	{
		synchronized (this.lock)
		{
			// The reader isn't set up: the chunk is marked failed and gets no packets.
			if (this.cursor == null || this.chunkHeaderValues == null)
			{
				chunk.successful = false;
				return;
			}
			if (this.cursor.containsAudio())
				this.cursor.setAudioSample(onlyType == 0x08 && firstSample >= 0 ? firstSample : this.cursor.audioTimecodeToSample(this.cursor.audioTimeMillisToTimecode(startTime)));
			if (this.cursor.containsVideo())
				this.cursor.setVideoSample(firstSample >= 0 && onlyType != 0x08 ? firstSample : this.cursor.videoTimecodeToSample(this.cursor.videoTimeMillisToTimecode(startTime)));

			long lastAudioDesc = -1;
			long lastVideoDesc = -1;
			while (!this.cursor.isAtEnd())
			{
				int type = this.cursor.getCurrentType();
				// Only the low 32 bits are kept, read as an unsigned value.
				long curTime = this.cursor.getTimeMillis() & 0xFFFFFFFFL;
				long curSample = this.cursor.getSample();
				if (onlyType != 0 && type != onlyType)
				{
					this.cursor.moveNextSample();
					continue;
				}
				// The sample bound applies only to one track, video in a full fill. The other
				// tracks are cut by time.
				boolean sampleBounded = lastSample >= 0 && type == (onlyType == 0 ? 0x09 : onlyType);
				if (sampleBounded && curSample > lastSample)
				{
					// In a full fill with audio, video samples past the bound are skipped so audio
					// keeps coming until endTime. Otherwise the read stops here.
					if (onlyType != 0 || !this.cursor.containsAudio())
						break;
					this.cursor.moveNextSample();
					continue;
				}
				// The time bound is exclusive: a sample at exactly endTime belongs to the next
				// chunk.
				if (!sampleBounded && curTime >= endTime)
					break;

				// The header values are set before getFramePacket, which is passed this array.
				this.chunkHeaderValues[2] = (int)curTime;
				this.chunkHeaderValues[0] = type;
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);
				// Types 0x12 and 0x0F count as data.
				boolean include = (type == 0x08 && chunk.includeAudio) || (type == 0x09 && chunk.includeVideo) || ((type == 0x12 || type == 0x0F) && chunk.includeData);
				if (type == 0x09 && chunk.keyFrameOnly && !this.cursor.isKeyFrame())
					include = false;
				if (include)
				{
					long sampleDesc = getSampleDesc(this.cursor, curSample, type);
					// A full fill puts a codec config packet ahead of the first sample of a track
					// and again whenever the sample description changes; for audio this only
					// happens with AAC (codec 10). Single-track fills never add config packets.
					if (onlyType == 0 && type == 0x08 && this.audioCodec == 10 && sampleDesc != lastAudioDesc)
					{
						addConfigPacket(chunk, 8, getAudioCodecConfig(sampleDesc), curTime, curSample, unitsPerMilli);
						lastAudioDesc = sampleDesc;
					}
					else if (onlyType == 0 && type == 0x09 && sampleDesc != lastVideoDesc)
					{
						addConfigPacket(chunk, 9, getVideoCodecConfig(sampleDesc), curTime, curSample, unitsPerMilli);
						lastVideoDesc = sampleDesc;
					}
					AMFPacket packet = getFramePacket(this.chunkHeaderValues, curSample);
					if (packet != null)
					{
						packet.setAbsTimecode(curTime);
						// timecodeAlt is curTime times unitsPerMilli: 2000 ms becomes 180000 at 90
						// per ms. Only video samples can be key frames.
						MediaReaderH264Packet mrPacket = new MediaReaderH264Packet(packet, curTime * unitsPerMilli, curSample, headerLength(type), type == 0x09 && this.cursor.isKeyFrame());
						mrPacket.setSampleDesc(sampleDesc);
						chunk.packets.add(mrPacket);
					}
				}
				this.cursor.moveNextSample();
			}
		}
	}

	// bytes of FLV tag header ahead of the raw sample
	private int headerLength(int type)
	{
		// Bytes of FLV tag header before the raw sample: 5 for video (flags, packet type, 3-byte
		// composition offset), 2 for AAC (flags, packet type) and 1 for other audio.
		if (type == 0x09)
			return 5;
		if (type == 0x08)
			return this.audioCodec == 10 ? 2 : 1;
		return 0;
	}

	private void addConfigPacket(MediaReaderH264Chunk chunk, int type, byte[] config, long timecode, long sample, long unitsPerMilli)
	{
		if (config == null)
			return;
		// In the FLV header, 0x10 is key frame type 1 in the high nibble plus the codec id. 0xAF
		// is AAC at 44 kHz, 16-bit, stereo. The zeroed bytes mark a sequence header with a
		// composition offset of 0.
		int headerLen = type == 9 ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, config.length + headerLen);
		byte[] data = packet.getData();
		data[0] = (byte)(type == 9 ? (0x10 | this.videoCodec) : 0xAF);
		for (int i = 1; i < headerLen; i++)
			data[i] = 0;
		packet.addDataEx(config, 0, headerLen, config.length);
		packet.setAbsTimecode(timecode);
		// Config packets are never flagged as key frames.
		chunk.packets.add(new MediaReaderH264Packet(packet, timecode * unitsPerMilli, sample, headerLength(type), false));
	}
}
