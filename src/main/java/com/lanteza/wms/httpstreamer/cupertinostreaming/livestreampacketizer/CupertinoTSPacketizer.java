package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// MPEG-TS packetizer for HLS: PAT/PMT, H.264/H.265 video and AAC/MP3/AC3 audio PES packets, ID3 data,
// and the packed audio forms (ADTS / raw frames behind an ID3 timestamp tag)
public class CupertinoTSPacketizer
{
	public static final int TS_PACKET_SIZE = 188;
	public static final int PAT_PID = 0;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_H265 = 12;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_AAC = 10;

	private static final int[] AAC_FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;
	private ICupertinoEncryptor encryptor = null;

	private Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
	private List<byte[]> videoConfigNALUnits = new ArrayList<byte[]>();
	private int nalUnitLen = 4;

	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannels = 2;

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

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void resetCounters()
	{
		this.counters.clear();
	}

	private int nextCounter(int pid)
	{
		Integer cc = this.counters.get(pid);
		// This is the 4-bit continuity counter. A PID's first packet gets 0, then the count runs
		// 1..15 and wraps to 0. Sections and PES packets on the same PID share one counter.
		int value = cc == null ? 0 : (cc.intValue() + 1) & 0x0f;
		this.counters.put(pid, value);
		return value;
	}

	// PAT and PMT for one program holding the given video/audio (codec < 0 or null info: not present)
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, boolean sampleEnc)
	{
		boolean hasVideo = videoInfo != null || videoCodec == CODEC_VIDEO_H264 || videoCodec == CODEC_VIDEO_H265;
		// Audio is also declared when only audioInfo is given. In that case the codec is below 0
		// and the stream is typed as AAC.
		boolean hasAudio = audioCodec >= 0 || audioInfo != null;
		if (audioInfo != null)
			setAudioInfo(audioInfo);
		if (videoInfo != null && videoInfo.getCodecId() == CODEC_VIDEO_H264 && videoInfo.getCodecConfig() != null)
			avcConfigIngest(videoInfo.getCodecConfig(), 0, videoInfo.getCodecConfig().length);

		// Section length 0x0d = 13 bytes after the length field: 5 fixed, 4 for the program entry,
		// 4 for the CRC. The CRC is appended as zeros below and filled in by writeSection.
		int[] pat = new int[] {0x00, 0xb0, 0x0d, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, PROGRAM_NUMBER, 0xe0 | (PMT_PID >> 8), PMT_PID & 0xff};

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		if (hasVideo)
		{
			// The MPEG-TS stream types are HEVC 0x24 and H.264 0x1b. 0xdb is used instead for
			// H.264 when sampleEnc is set; HEVC keeps 0x24 either way.
			int videoType = (videoCodec == CODEC_VIDEO_H265 || (videoInfo != null && videoInfo.getCodecId() == CODEC_VIDEO_H265)) ? 0x24 : (sampleEnc ? 0xdb : 0x1b);
			writeStreamEntry(streams, videoType, this.videoPID);
		}
		if (hasAudio)
		{
			int audioType;
			if (audioCodec == CODEC_AUDIO_MP3)
				audioType = 0x03;
			else if (audioCodec == CODEC_AUDIO_AAC || audioCodec < 0)
				audioType = sampleEnc ? 0xcf : 0x0f;
			else
				audioType = sampleEnc ? 0xc1 : 0x81;
			writeStreamEntry(streams, audioType, this.audioPID);
		}
		if (this.enableDataEvents)
			writeStreamEntry(streams, 0x15, this.dataPID);
		byte[] streamBytes = streams.toByteArray();

		// The PCR is carried on the video PID when there is video, otherwise on the audio PID.
		int pcrPID = hasVideo ? this.videoPID : this.audioPID;
		// The length counts 9 fixed bytes, 5 bytes per stream entry and the 4-byte CRC. For
		// example, video plus audio gives 9 + 10 + 4 = 23, and the pmt array is 26 bytes.
		int sectionLen = 9 + streamBytes.length + 4;
		byte[] pmt = new byte[3 + sectionLen];
		pmt[0] = 0x02;
		pmt[1] = (byte)(0xb0 | ((sectionLen >> 8) & 0x0f));
		pmt[2] = (byte)sectionLen;
		pmt[3] = 0x00;
		pmt[4] = (byte)PROGRAM_NUMBER;
		pmt[5] = (byte)0xc1;
		pmt[6] = 0x00;
		pmt[7] = 0x00;
		pmt[8] = (byte)(0xe0 | (pcrPID >> 8));
		pmt[9] = (byte)pcrPID;
		pmt[10] = (byte)0xf0;
		pmt[11] = 0x00;
		System.arraycopy(streamBytes, 0, pmt, 12, streamBytes.length);

		byte[] patBytes = new byte[pat.length + 4];
		for (int i = 0; i < pat.length; i++)
			patBytes[i] = (byte)pat[i];

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSection(out, PAT_PID, patBytes);
		writeSection(out, PMT_PID, pmt);
		return out.toByteArray();
	}

	private static void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid)
	{
		out.write(streamType);
		out.write(0xe0 | (pid >> 8));
		out.write(pid & 0xff);
		out.write(0xf0);
		out.write(0x00);
	}

	// table section (last 4 bytes are the CRC) in one TS packet with pointer field
	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// The CRC overwrites the section's last 4 bytes in place, so the caller's array is
		// changed.
		int crc = crc32(section, 0, section.length - 4);
		section[section.length - 4] = (byte)(crc >> 24);
		section[section.length - 3] = (byte)(crc >> 16);
		section[section.length - 2] = (byte)(crc >> 8);
		section[section.length - 1] = (byte)crc;

		byte[] packet = new byte[TS_PACKET_SIZE];
		java.util.Arrays.fill(packet, (byte)0xff);
		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)pid;
		packet[3] = (byte)(0x10 | nextCounter(pid));
		// Pointer field 0 means the section starts right after it. The section must fit in the 183
		// bytes left, or arraycopy throws. The rest of the packet stays 0xff.
		packet[4] = 0x00;
		System.arraycopy(section, 0, packet, 5, section.length);
		out.write(packet, 0, packet.length);
	}

	public static int crc32(byte[] data, int offset, int len)
	{
		// This is the MPEG-2 CRC-32: MSB first, polynomial 0x04c11db7, initial value all ones, no
		// final XOR.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	// ID3 tag carrying the 33 bit MPEG timestamp, put ahead of packed audio
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioInfo, boolean sampleEnc)
	{
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		// The PRIV frame body is the owner string, a NUL, then an 8-byte timestamp. The 44-byte
		// owner gives frameLen 53, a tag size field of 63, and a 73-byte tag.
		int frameLen = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameLen];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4;
		syncSafe(tag, 6, 10 + frameLen);
		tag[10] = 'P';
		tag[11] = 'R';
		tag[12] = 'I';
		tag[13] = 'V';
		syncSafe(tag, 14, frameLen);
		System.arraycopy(owner, 0, tag, 20, owner.length);
		// The timestamp is masked to the 33 bits of an MPEG clock value and written big-endian.
		long ts = timecode90 & 0x1ffffffffL;
		int pos = 20 + owner.length + 1;
		for (int i = 0; i < 8; i++)
			tag[pos + i] = (byte)(ts >> (56 - 8 * i));
		return tag;
	}

	private static void syncSafe(byte[] buf, int pos, int value)
	{
		// Syncsafe integers use 7 bits per byte, so the maximum is 2^28 - 1. For example, 200 is
		// written as 00 00 01 48.
		buf[pos] = (byte)((value >> 21) & 0x7f);
		buf[pos + 1] = (byte)((value >> 14) & 0x7f);
		buf[pos + 2] = (byte)((value >> 7) & 0x7f);
		buf[pos + 3] = (byte)(value & 0x7f);
	}

	private void setAudioInfo(MediaCodecInfoAudio audioInfo)
	{
		// Only positive values replace the current state. An unlisted sample rate keeps the
		// previous frequency index.
		if (audioInfo.getAudioObjectType() > 0)
			this.aacObjectType = audioInfo.getAudioObjectType();
		if (audioInfo.getAudioChannels() > 0)
			this.aacChannels = audioInfo.getAudioChannels();
		for (int i = 0; i < AAC_FREQUENCIES.length; i++)
		{
			if (AAC_FREQUENCIES[i] == audioInfo.getAudioSampleFrequency())
				this.aacFrequencyIndex = i;
		}
	}

	// AudioSpecificConfig from an AAC sequence header packet
	private void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// These are the first 13 bits of AudioSpecificConfig: 5 for object type, 4 for rate index,
		// 4 for channels. For example, 0x12 0x10 gives type 2, index 4 (44100) and 2 channels.
		this.aacObjectType = (data[offset] & 0xff) >> 3;
		this.aacFrequencyIndex = ((data[offset] & 0x07) << 1) | ((data[offset + 1] & 0xff) >> 7);
		this.aacChannels = ((data[offset + 1] & 0xff) >> 3) & 0x0f;
	}

	private void writeADTSHeader(ByteArrayOutputStream out, int frameLen)
	{
		// The ADTS profile is the object type minus 1. A positive forceAACProfile overrides the
		// ingested type.
		int profile = (this.forceAACProfile > 0 ? this.forceAACProfile : this.aacObjectType) - 1;
		// The 13-bit ADTS frame length includes this 7-byte header, so a 371-byte frame writes
		// 378.
		int len = frameLen + 7;
		out.write(0xff);
		// 0xf1 means MPEG-4 with no CRC, which is why the header is 7 bytes and not 9.
		out.write(0xf1);
		out.write(((profile & 0x03) << 6) | ((this.aacFrequencyIndex & 0x0f) << 2) | ((this.aacChannels >> 2) & 0x01));
		out.write(((this.aacChannels & 0x03) << 6) | ((len >> 11) & 0x03));
		out.write((len >> 3) & 0xff);
		out.write(((len & 0x07) << 5) | 0x1f);
		out.write(0xfc);
	}

	// raw audio frames (ADTS framed for AAC) of the packets; null if none
	private byte[] audioFrames(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getData() == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = Math.min(packet.getSize(), data.length);
			// The codec comes from the high nibble of the FLV audio tag byte.
			int codec = (data[0] & 0xf0) >> 4;
			if (codec == CODEC_AUDIO_AAC)
			{
				// An AAC sequence header is consumed into state and not output. It changes the
				// headers of the frames that follow it in the same list.
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				byte[] frame = encryptAudio(codec, data, 2, size - 2, 7);
				writeADTSHeader(out, frame.length);
				out.write(frame, 0, frame.length);
			}
			else
			{
				byte[] frame = encryptAudio(codec, data, 1, size - 1, 0);
				out.write(frame, 0, frame.length);
			}
		}
		return out.size() > 0 ? out.toByteArray() : null;
	}

	private byte[] encryptAudio(int codec, byte[] data, int offset, int len, int startPos)
	{
		byte[] enc = null;
		if (this.encryptor != null && this.encryptor.isSampleEncryptor())
			enc = this.encryptor.encryptAudioFrame(codec, data, offset, len, startPos);
		// If the encryptor declines or is absent, the frame goes out as a plain copy.
		if (enc == null)
		{
			enc = new byte[len];
			System.arraycopy(data, offset, enc, 0, len);
		}
		return enc;
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		byte[] frames = audioFrames(holders);
		if (frames == null)
			return null;
		// All frames go into one PES packet timed by the first holder only, with no PCR.
		long pts = holders.get(0).getTimecode90();
		return packetizePES(this.audioPID, 0xc0, frames, pts, -1, false, false);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return holders == null ? null : audioFrames(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return holders == null ? null : audioFrames(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return holders == null ? null : audioFrames(holders);
	}

	// parameter sets from an AVC decoder configuration record (FLV video sequence header)
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// 11 bytes = the 5-byte FLV video tag header plus the 6 fixed bytes that avcConfigIngest
		// reads.
		if (packet == null || packet.getData() == null || packet.getSize() < 11)
			return;
		byte[] data = packet.getData();
		if ((data[0] & 0x0f) != CODEC_VIDEO_H264)
			return;
		avcConfigIngest(data, 5, Math.min(packet.getSize(), data.length));
	}

	private void avcConfigIngest(byte[] data, int pos, int end)
	{
		if (end - pos < 7)
			return;
		List<byte[]> nalUnits = new ArrayList<byte[]>();
		// The NAL length prefix size used by videoPacketToTS comes from here, so the config must
		// be ingested before frames that use a size other than 4.
		this.nalUnitLen = (data[pos + 4] & 0x03) + 1;
		int numSPS = data[pos + 5] & 0x1f;
		pos += 6;
		for (int i = 0; i < numSPS && pos + 2 <= end; i++)
		{
			int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			byte[] sps = copy(data, pos + 2, len);
			if (this.forceH264BaselineProfile && sps.length > 1)
				sps[1] = 66;
			nalUnits.add(sps);
			pos += 2 + len;
		}
		int numPPS = pos < end ? data[pos++] & 0xff : 0;
		for (int i = 0; i < numPPS && pos + 2 <= end; i++)
		{
			int len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			nalUnits.add(copy(data, pos + 2, len));
			pos += 2 + len;
		}
		// The list is replaced as a whole only after parsing completes.
		this.videoConfigNALUnits = nalUnits;
	}

	private static byte[] copy(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		return out;
	}

	// one video frame: length prefixed NAL units to Annex B with access unit delimiter (and parameter sets on key frames)
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null || packet.getSize() < 5)
			return null;
		byte[] data = packet.getData();
		int size = Math.min(packet.getSize(), data.length);
		int codec = data[0] & 0x0f;
		boolean isKey = ((data[0] & 0xf0) >> 4) == 1 || holder.isKey();
		// The composition time offset is a signed 24-bit millisecond value and is sign-extended
		// here. For example, 0xffffd8 is -40 ms, which makes pts = dts - 3600.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		if (codec == CODEC_VIDEO_H265)
			writeNAL(es, new byte[] {0x46, 0x01, 0x50});
		else
			writeNAL(es, new byte[] {0x09, (byte)0xf0});
		if (isKey && codec != CODEC_VIDEO_H265)
		{
			for (byte[] nal : this.videoConfigNALUnits)
				writeNAL(es, nal);
		}
		int pos = 5;
		while (pos + this.nalUnitLen <= size)
		{
			int len = 0;
			for (int i = 0; i < this.nalUnitLen; i++)
				len = (len << 8) | (data[pos + i] & 0xff);
			pos += this.nalUnitLen;
			// A zero length, or one that overruns the packet, ends the frame at that point. NAL
			// units already written are kept.
			if (len <= 0 || pos + len > size)
				break;
			int nalType = codec == CODEC_VIDEO_H265 ? (data[pos] & 0x7e) >> 1 : data[pos] & 0x1f;
			// Delimiters already in the input are dropped because one was written above.
			if (codec != CODEC_VIDEO_H265 && nalType == 9)
			{
				pos += len;
				continue;
			}
			byte[] nal = null;
			// Only H.264 slice NAL units (types 1 and 5) are encrypted.
			if (this.encryptor != null && this.encryptor.isSampleEncryptor() && codec != CODEC_VIDEO_H265 && (nalType == 1 || nalType == 5))
				nal = this.encryptor.encryptVideoNALUnit(data, pos, len);
			writeNAL(es, nal != null ? nal : copy(data, pos, len));
			pos += len;
		}
		long dts = holder.getTimecode90();
		long pts = dts + (long)cts * 90L;
		return packetizePES(this.videoPID, 0xe0, es.toByteArray(), pts, dts, true, isKey);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(nal, 0, nal.length);
	}

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return packetizePES(this.dataPID, 0xbd, id3Frames.serialize(), timecode90, -1, false, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames == null || id3Frames.isEmpty() ? null : id3Frames.serialize();
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	private static void writeTimestamp(ByteArrayOutputStream out, int marker, long ts)
	{
		// The 33 bits are split over 5 bytes with marker bits. The prefix is 2 for PTS alone, 3
		// for PTS followed by DTS, and 1 for DTS.
		out.write((marker << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		out.write((int)(ts >> 22) & 0xff);
		out.write((int)(((ts >> 15) & 0x7f) << 1) | 1);
		out.write((int)(ts >> 7) & 0xff);
		out.write((int)((ts & 0x7f) << 1) | 1);
	}

	// PES packet in TS packets; the first carries PCR when asked
	private byte[] packetizePES(int pid, int streamId, byte[] payload, long pts, long dts, boolean withPCR, boolean randomAccess)
	{
		pts &= 0x1ffffffffL;
		// DTS is written only when it differs from the 33-bit PTS.
		boolean hasDTS = dts >= 0 && (dts & 0x1ffffffffL) != pts;
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		int headerDataLen = hasDTS ? 10 : 5;
		int pesLen = 3 + headerDataLen + payload.length;
		pes.write(0);
		pes.write(0);
		pes.write(1);
		pes.write(streamId);
		// A length of 0 means unbounded. It is always used for video, and for any PES over 65535
		// bytes.
		if (pesLen > 0xffff || streamId == 0xe0)
			pesLen = 0;
		pes.write(pesLen >> 8);
		pes.write(pesLen & 0xff);
		pes.write(0x80);
		pes.write(hasDTS ? 0xc0 : 0x80);
		pes.write(headerDataLen);
		writeTimestamp(pes, hasDTS ? 3 : 2, pts);
		if (hasDTS)
			writeTimestamp(pes, 1, dts & 0x1ffffffffL);
		pes.write(payload, 0, payload.length);
		byte[] pesBytes = pes.toByteArray();

		// The PCR base is taken from DTS, or from PTS when there is no DTS, with the extension
		// left at 0.
		long pcr = (hasDTS ? dts : pts) & 0x1ffffffffL;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		boolean first = true;
		while (pos < pesBytes.length)
		{
			byte[] packet = new byte[TS_PACKET_SIZE];
			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			packet[2] = (byte)pid;
			int adaptLen = 0;
			byte[] adapt = null;
			if (first && (withPCR || randomAccess))
			{
				adapt = new byte[withPCR ? 7 : 1];
				adapt[0] = (byte)((randomAccess ? 0x40 : 0x00) | (withPCR ? 0x10 : 0x00));
				if (withPCR)
				{
					adapt[1] = (byte)(pcr >> 25);
					adapt[2] = (byte)(pcr >> 17);
					adapt[3] = (byte)(pcr >> 9);
					adapt[4] = (byte)(pcr >> 1);
					adapt[5] = (byte)(((pcr & 0x01) << 7) | 0x7e);
					adapt[6] = 0x00;
				}
				adaptLen = 1 + adapt.length;
			}
			int room = TS_PACKET_SIZE - 4 - adaptLen;
			int remaining = pesBytes.length - pos;
			if (remaining < room)
			{
				// stuff the adaptation field so the payload ends the packet
				int stuff = room - remaining;
				if (adapt == null)
				{
					// With exactly one byte to fill, the field is a length byte of 0 alone.
					// Otherwise a zero flags byte is followed by 0xff. For example, 180 bytes left
					// against a room of 184 gives field length 3.
					adapt = new byte[Math.max(0, stuff - 1)];
					if (adapt.length > 0)
						adapt[0] = 0x00;
					for (int i = 1; i < adapt.length; i++)
						adapt[i] = (byte)0xff;
					adaptLen = stuff;
				}
				else
				{
					// Extra stuffing goes after the PCR. For example, a 14-byte field then leaves
					// room for exactly 170 payload bytes.
					byte[] bigger = new byte[adapt.length + stuff];
					System.arraycopy(adapt, 0, bigger, 0, adapt.length);
					for (int i = adapt.length; i < bigger.length; i++)
						bigger[i] = (byte)0xff;
					adapt = bigger;
					adaptLen = 1 + adapt.length;
				}
				room = remaining;
			}
			packet[3] = (byte)((adaptLen > 0 ? 0x30 : 0x10) | nextCounter(pid));
			int p = 4;
			if (adaptLen > 0)
			{
				packet[p++] = (byte)(adaptLen - 1);
				System.arraycopy(adapt, 0, packet, p, adaptLen - 1);
				p += adaptLen - 1;
			}
			System.arraycopy(pesBytes, pos, packet, p, room);
			pos += room;
			out.write(packet, 0, packet.length);
			first = false;
		}
		return out.toByteArray();
	}
}
