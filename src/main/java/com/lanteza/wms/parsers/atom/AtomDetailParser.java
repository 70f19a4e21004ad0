package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// decodes the data of fragment boxes (mfhd, tfhd, trun, sdtp) and of the uuid boxes the fragment and DVR chunk writers add
public class AtomDetailParser
{
	// uuid box data: 16 byte id, version (1), flags (3), then the fields
	private static final int UUID_BODY = 20;

	/**
	 * Reads len bytes big-endian, each byte unsigned; bytes 01 02 give 258. With len 8 the top
	 * byte's high bit becomes the sign.
	 */
	private static long read(byte[] d, int pos, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (d[pos + i] & 0xff);
		return v;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Data starts with version (1) and flags (3), so the sequence number sits at offset 4.
		return new MfhdData((int)read(d, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		int flags = (int)read(d, 1, 3);
		int trackId = (int)read(d, 4, 4);
		// Optional fields follow the track id in flag bit order, and each present one moves pos; a
		// field whose flag is clear stays -1.
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1, defaultDuration = -1, defaultSize = -1, defaultFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = read(d, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = (int)read(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultDuration = (int)read(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSize = (int)read(d, pos, 4);
			pos += 4;
		}
		// Last optional field, so pos is not advanced.
		if ((flags & 0x20) != 0)
			defaultFlags = (int)read(d, pos, 4);
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultDuration, defaultSize, defaultFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int version = d[0] & 0xff;
		int flags = (int)read(d, 1, 3);
		int count = (int)read(d, 4, 4);
		int pos = 8;
		// Flag 0x001 (data offset) and 0x004 (first sample flags) come before the records; a
		// missing one stays -1.
		int dataOffset = -1, firstSampleFlags = -1;
		if ((flags & 0x001) != 0)
		{
			dataOffset = (int)read(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = (int)read(d, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds only the fields whose flags 0x100 duration, 0x200 size, 0x400 flags
		// and 0x800 ctts are set, in that order, and absent ones read as 0. With flags 0x300 each
		// record takes 8 bytes.
		for (int i = 0; i < count; i++)
		{
			int duration = 0, size = 0, sampleFlags = 0, ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = (int)read(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = (int)read(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = (int)read(d, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = (int)read(d, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// One dependency byte per sample after the 4 byte version and flags.
		return new SdtpData(d[0] & 0xff, Arrays.copyOfRange(d, 4, d.length));
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Start time comes first in the data, though the constructor takes duration first.
		long startTime = read(d, UUID_BODY, 8);
		long duration = read(d, UUID_BODY + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// The entry count is one byte, so at most 255 pairs of 16 bytes (start, duration).
		int count = d[UUID_BODY] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		int pos = UUID_BODY + 1;
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = read(d, pos, 8);
			durations[i] = read(d, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// 4 byte length, then that many metadata bytes.
		int size = (int)read(d, UUID_BODY, 4);
		return new UUIDMetadataData(Arrays.copyOfRange(d, UUID_BODY + 4, UUID_BODY + 4 + size));
	}

	// sample encryption box: flags, [algorithm id (3), IV size (1), key id (16)], sample count, per sample data
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Flags are the three bytes after the version at offset 16, that is 17 to 19.
		int flags = (int)read(d, 17, 3);
		int pos = UUID_BODY;
		int algorithm = 0, ivSize = 0, keyIdStart = 0;
		// Flag 0x01 adds a 20 byte block; keyIdStart is an offset into the data, the key id is not
		// copied out.
		if ((flags & 0x01) != 0)
		{
			algorithm = (int)read(d, pos, 3);
			ivSize = d[pos + 3] & 0xff;
			keyIdStart = pos + 4;
			pos += 20;
		}
		int sampleCount = (int)read(d, pos, 4);
		pos += 4;
		// The remaining bytes are the per sample data, passed on unsplit.
		return new UUIDPlayReadyData(flags, algorithm, ivSize, keyIdStart, sampleCount, Arrays.copyOfRange(d, pos, d.length));
	}

	// DVR chunk header: dvr start, utc start, packet start, packet start (90 kHz), duration, bitrate, encryption info
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		// The version is the byte right after the 16 byte id.
		int version = d[16] & 0xff;
		int pos = UUID_BODY;
		long dvrStart = read(d, pos, 8);
		long realStart = read(d, pos + 8, 8);
		long packetStart = read(d, pos + 16, 8);
		long packetStart90 = read(d, pos + 24, 8);
		int duration = (int)read(d, pos + 32, 4);
		int bitrate = (int)read(d, pos + 36, 4);
		pos += 40;
		DvrEncryptionInfoHolder encrypts = null;
		// Encryption info is optional: data ending after the bitrate, a zero size or a size past
		// the end leaves encrypts null.
		if (pos + 4 <= d.length)
		{
			int encSize = (int)read(d, pos, 4);
			pos += 4;
			if (encSize > 0 && pos + encSize <= d.length)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(Arrays.copyOfRange(d, pos, pos + encSize));
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// codec info: flags (2), type (4: 8 audio, 9 video), length (2), serialized codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = UUID_BODY;
		int codec = (int)read(d, pos, 2);
		int type = (int)read(d, pos + 2, 4);
		int len = (int)read(d, pos + 6, 2);
		pos += 8;
		IMediaCodecInfo codecInfo = null;
		// Only type 9 (video) and 8 (audio) are deserialized; another type, an empty block or one
		// past the end leaves codecInfo null.
		if (len > 0 && pos + len <= d.length)
		{
			if (type == 9)
			{
				MediaCodecInfoVideo video = new MediaCodecInfoVideo();
				video.deserialize(d, pos, len);
				codecInfo = video;
			}
			else if (type == 8)
			{
				MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
				audio.deserialize(d, pos, len);
				codecInfo = audio;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}
}
