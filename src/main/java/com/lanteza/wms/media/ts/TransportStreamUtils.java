package com.lanteza.wms.media.ts;

import java.util.Arrays;

// MPEG-2 transport stream (ISO/IEC 13818-1) PAT/PMT packet writers and stream types
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	/**
	 * The PAT points to this PID and fillPMT writes at it, so both must use the same value.
	 */
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0f;
	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;

	// CRC-32 of sections (polynomial 0x04C11DB7, no reflection)
	public static int crc32(byte[] buf, int offset, int len)
	{
		// Starts from all ones with no final XOR, so running it over a section plus its CRC yields
		// 0.
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= (buf[offset + i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
		}
		return crc;
	}

	// FLV video codec id to PMT stream type, -1 if none
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_H264;
		case 12:
			return STREAMTYPE_H265;
		case 10:
			return STREAMTYPE_MPEG4_VIDEO;
		case 11:
			return STREAMTYPE_MPEG2_VIDEO;
		default:
			return -1;
		}
	}

	// FLV audio codec id to PMT stream type, -1 if none
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AAC_ADTS;
		case 2:
		case 14:
			return STREAMTYPE_MPEG1_AUDIO;
		case 1:
			return STREAMTYPE_AC3;
		default:
			return -1;
		}
	}

	private static int writeHeader(byte[] block, int pos, int pid, long cc)
	{
		block[pos] = 0x47;
		// 0x40 sets payload_unit_start, and the PID keeps 13 bits. 0x10 means payload only with no
		// adaptation field. The counter keeps its low 4 bits, so it wraps at 16.
		block[pos + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pos + 2] = (byte)(pid & 0xff);
		block[pos + 3] = (byte)(0x10 | (cc & 0x0f));
		// A pointer of 0 means the section starts right after this byte.
		block[pos + 4] = 0; // pointer field
		return pos + 5;
	}

	private static void finishSection(byte[] block, int packetStart, int sectionStart, int end)
	{
		// Counts the bytes after the length field through the CRC. The PAT example: 12 bytes
		// written minus 3, plus 4, gives 13.
		int sectionLength = end - sectionStart - 3 + 4;
		block[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[sectionStart + 2] = (byte)(sectionLength & 0xff);
		// Must run after the length is set, because the CRC covers table_id through the last byte
		// before it.
		int crc = crc32(block, sectionStart, end - sectionStart);
		block[end] = (byte)(crc >> 24);
		block[end + 1] = (byte)(crc >> 16);
		block[end + 2] = (byte)(crc >> 8);
		block[end + 3] = (byte)crc;
		// The section must fit one packet: end+4 may not pass packetStart+188. The rest is filled
		// with 0xff.
		Arrays.fill(block, end + 4, packetStart + TS_PACKETLEN, (byte)0xff);
	}

	// writes one 188 byte packet holding the program association table (one program)
	public static void fillPAT(byte[] block, int offset, long cc)
	{
		int s = writeHeader(block, offset, 0, cc);
		int p = s;
		block[p++] = 0x00; // table_id
		p += 2; // section length
		block[p++] = 0x00;
		block[p++] = 0x01; // transport_stream_id
		// Reserved bits, version 0, current_next set.
		block[p++] = (byte)0xc1; // version 0, current
		// section_number and last_section_number are both 0.
		block[p++] = 0x00;
		block[p++] = 0x00;
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)(0xe0 | (PMT_PID >> 8));
		block[p++] = (byte)(PMT_PID & 0xff);
		finishSection(block, offset, s, p);
	}

	// writes one 188 byte packet holding the program map table (streams with a type < 0 left out)
	public static void fillPMT(byte[] block, int offset, long cc, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int s = writeHeader(block, offset, PMT_PID, cc);
		int p = s;
		// 0x1fff marks no PCR PID. Otherwise the PCR uses the video PID when there is video, else
		// the audio PID.
		int pcrPID = disablePCRPID ? 0x1fff : (videoStreamType >= 0 ? videoPID : audioPID);
		block[p++] = 0x02; // table_id
		p += 2; // section length
		block[p++] = (byte)(PROGRAM_NUMBER >> 8);
		block[p++] = (byte)PROGRAM_NUMBER;
		block[p++] = (byte)0xc1;
		block[p++] = 0x00;
		block[p++] = 0x00;
		block[p++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		block[p++] = (byte)(pcrPID & 0xff);
		block[p++] = (byte)0xf0; // program_info_length 0
		block[p++] = 0x00;
		// Video is always listed before audio.
		int[][] streams = { { videoStreamType, videoPID }, { audioStreamType, audioPID } };
		for (int[] stream : streams)
		{
			if (stream[0] < 0)
				continue;
			block[p++] = (byte)stream[0];
			block[p++] = (byte)(0xe0 | ((stream[1] >> 8) & 0x1f));
			block[p++] = (byte)(stream[1] & 0xff);
			block[p++] = (byte)0xf0; // ES_info_length 0
			block[p++] = 0x00;
		}
		finishSection(block, offset, s, p);
	}
}
