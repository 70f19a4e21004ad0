package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.concat(675 / 125, ""));

	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.concat(1226 / 198, ""));

	public static final int DURATION_BUFFER_OFFSET_TO_START = 8 + 8 + 4; // 20
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 8 + 8 + 4 + 8; // 28

	public static final String READ_AHEAD_GUID = "";
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(JSON.insert("", 1588 / 248));

	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x000001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x000002;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x000008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x000010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x000020;
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 0x010000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x020000;

	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		for (IMP4MediaPacket packet : media.packets)
			len += packet.getSize();

		return len;
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeDataSize)
	{
		int len = 0;
		int sampleCount = media.packets.size();
		int mdatDataSize = 0;

		if (includeDataSize)
		{
			for (IMP4MediaPacket packet : media.packets)
				mdatDataSize += packet.getSize();
		}

		len += ATOMHEADERSIZE; // moof
		len += ATOMHEADERSIZE + ATOMHEADERSIZE; // mfhd
		len += ATOMHEADERSIZE; // traf
		len += getTfhdSize(media);
		len += 16 + 12 * sampleCount; // trun
		len += ATOMHEADERSIZE + VERSIONFLAGSSIZE + sampleCount; // sdtp

		if (media.writeUUID)
		{
			len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8; // duration
			len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + 16 * media.readAheadDurations.length; // read ahead
		}

		len += getPlayReadySize(media.playReadySampleData);

		len += ATOMHEADERSIZE + mdatDataSize; // mdat

		return len;
	}

	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, boolean writeEditList, boolean isOpusAudio)
	{
		int len = 0;
		boolean hasCencData = false;
		MP4FragmentWriterMedia transMedia = audioMedia != null ? audioMedia : videoMedia;

		List<MP4FragmentWriterMedia> activeMedias = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
		{
			activeMedias.add(audioMedia);
			hasCencData |= audioMedia.cencInfo != null && audioMedia.cencInfo.isValid();
		}
		if (videoMedia != null)
		{
			activeMedias.add(videoMedia);
			hasCencData |= videoMedia.cencInfo != null && videoMedia.cencInfo.isValid();
		}

		len += getFTYPSize(transMedia);

		len += ATOMHEADERSIZE; // moov
		len += getMVHDSize(transMedia);

		if (hasCencData && transMedia.cencInfo != null)
		{
			for (CencDRMInfo drmInfo : transMedia.cencInfo.getDRMs().values())
				len += getPSSHSize(transMedia, drmInfo, isOpusAudio);
		}

		len += getIODSSize(transMedia);

		len += ATOMHEADERSIZE; // mvex

		for (MP4FragmentWriterMedia inMedia : activeMedias)
		{
			if (writeEditList)
				len += getMEHDSize(inMedia);

			len += getTREXSize(inMedia);
		}

		for (MP4FragmentWriterMedia inMedia : activeMedias)
		{
			len += ATOMHEADERSIZE; // trak
			{
				len += getTKHDSize(inMedia); // tkhd
				{
					len += ATOMHEADERSIZE; // mdia
					len += getMDHDSize(inMedia); // mdhd
					len += getHDLRSize(inMedia); // hdlr
					len += ATOMHEADERSIZE; // minf
					len += getVMHDSMHDSize(inMedia); // vmhd or smhd
					{
						len += ATOMHEADERSIZE; // dinf
						len += getDREFSize(inMedia);//dref
						len += ATOMHEADERSIZE; // stbl
						len += getSTSDSize(inMedia);//stsd
						len += getSTTSEmpty(inMedia);//stts
						len += getSTSCEmpty(inMedia);//stsc
						len += getSTSZEmpty(inMedia);//stsz
						len += getSTCOEmpty(inMedia);//stco
					}
				}
			}
		}

		return len;
	}

	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int len = 0;

		len += getSTYPSize(videoMedia, audioMedia);

		len += getSIDXSize(videoMedia, audioMedia);

		return len;
	}

	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, boolean isOpusAudio)
	{
		int len = 0;

		len += ATOMHEADERSIZE; // moof
		len += ATOMHEADERSIZE + ATOMHEADERSIZE;

		MP4FragmentWriterMedia transMedia = audioMedia != null ? audioMedia : videoMedia;

		if (transMedia.cencInfo != null && transMedia.cencInfo.isValid())
		{
			for (CencDRMInfo drmInfo : transMedia.cencInfo.getDRMs().values())
				len += getPSSHSize(transMedia, drmInfo, isOpusAudio);
		}

		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia inMedia = null;
			switch (i)
			{
				case 0:
					inMedia = videoMedia;
					break;
				case 1:
					inMedia = audioMedia;
					break;
				default:
					continue;
			}

			if (inMedia == null)
				continue;

			{
				len += ATOMHEADERSIZE; // traf
				len += getTfhdSize(inMedia);
				len += getTFDTSize(inMedia);
				len += getTRUNSize(inMedia);

				if (inMedia.writeUUID)
				{
					len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;
					len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + 16 * inMedia.readAheadDurations.length;
				}

				if (inMedia.cencInfo != null && inMedia.cencInfo.isValid())
				{
					len += getSAIZSize(inMedia);
					len += getSAIOSize(inMedia);
					len += getSENCSize(inMedia);
					if (inMedia.cencInfo.getIsRotatingKeys())
					{
						len += getSBGPSize(inMedia);
						len += getSGPDSize(inMedia);
					}
				}
			}
		}

		len += ATOMHEADERSIZE; // mdat

		return len;
	}

	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE; // moof
		len += ATOMHEADERSIZE + ATOMHEADERSIZE;
		len += ATOMHEADERSIZE; // traf
		len += getTfhdSize(media);
		len += getTFDTSize(media);
		len += getTRUNSize(media);

		if (media.writeUUID)
		{
			len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8; // duration
			len += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + 16 * media.readAheadDurations.length; // read ahead
		}

		len += getPlayReadySize(media.playReadySampleData);

		len += ATOMHEADERSIZE; // mdat

		return len;
	}

	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int len = 0;

		if (playReadySampleData != null)
		{
			int sampleIDBytes = 0;

			if (playReadySampleData.getKeyId() != null) // algorithm ID, IV size and KID
				sampleIDBytes = 4 + 16;

			len += GUIDESIZE + VERSIONFLAGSSIZE + ATOMHEADERSIZE + sampleIDBytes + 4 + playReadySampleData.getSize();
		}

		return len;
	}

	public static int startAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		return pos + 8; // skip data for atom length and name
	}

	public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx, String name, int startLoc)
	{
		int length = pos - startLoc;
		int startPos = pos - length - 8;
		BufferUtils.intToByteArray(length + 8, buf, startPos, 4);
		System.arraycopy(name.getBytes(), 0, buf, startPos + 4, 4);
	}

	public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx, String name, int startLoc, int size)
	{
		int length = size + 8;
		int startPos = pos - 8;
		BufferUtils.intToByteArray(length, buf, startPos, 4);
		System.arraycopy(name.getBytes(), 0, buf, startPos + 4, 4);
	}

	public static int writeStartMOOF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMOOF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(28 - -58, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartMOOV(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMOOV(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(57 * 43, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartSINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopSINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, JSON.insert("", 56 - 54), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartTRAK(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopTRAK(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(1116 / 166, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMDIA(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, JSON.insert("", 145 / 46), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartMDIA(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMVEX(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, JSON.insert("", 28 + 59), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartMVEX(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(24 - 46, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartMINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopDINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(91 + 13, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartSTBL(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopSTBL(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(64 + 126, ""), ctx.popStartLoc());

		return pos;
	}

	public static int writeStartDINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, JSON.insert("", 53 * 39), ctx.popStartLoc());

		return pos;
	}

	public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx, int mdatDataSize)
	{
		stopAtom(buf, pos, ctx, JSON.insert("", 37 * 39), ctx.popStartLoc(), mdatDataSize);

		return pos;
	}

	public static int writeStartTRAF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopTRAF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(4 + 60, ""), ctx.popStartLoc());

		return pos;
	}

	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int len = ATOMHEADERSIZE + 4;

		MP4FragmentWriterMedia inMedia = videoMedia != null ? videoMedia : audioMedia;

		len += inMedia.majorBrand.getBytes().length;

		for (int i = 0; i < inMedia.compatibleBrands.length; i++)
			len += inMedia.compatibleBrands[i].getBytes().length;

		return len;
	}

	public static int writeAtomSTYP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			MP4FragmentWriterMedia inMedia = videoMedia != null ? videoMedia : audioMedia;

			byte[] majorBrandBytes = inMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, buf, pos, majorBrandBytes.length);
			pos += majorBrandBytes.length;

			// MajorBrandVersion(4)
			BufferUtils.intToByteArray(inMedia.majorBrandVersion, buf, pos, 4);
			pos += 4;

			for (int i = 0; i < inMedia.compatibleBrands.length; i++)
			{
				byte[] compRandBytes = inMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compRandBytes, 0, buf, pos, compRandBytes.length);
				pos += compRandBytes.length;
			}

			stopAtom(buf, pos, ctx, Base64.concat(73 + 56, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 26 - 17), e);
		}

		return pos;
	}

	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int len = ATOMHEADERSIZE + 4;

		len += media.majorBrand.getBytes().length;

		for (int i = 0; i < media.compatibleBrands.length; i++)
			len += media.compatibleBrands[i].getBytes().length;

		return len;
	}

	public static int writeAtomFTYP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, buf, pos, majorBrandBytes.length);
			pos += majorBrandBytes.length;

			// MajorBrandVersion(4)
			BufferUtils.intToByteArray(media.majorBrandVersion, buf, pos, 4);
			pos += 4;

			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compRandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compRandBytes, 0, buf, pos, compRandBytes.length);
				pos += compRandBytes.length;
			}

			stopAtom(buf, pos, ctx, JSON.insert("", -11 - 30), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1344 / 225), e);
		}

		return pos;
	}

	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		/**
		aligned(8) class SegmentIndexBox extends FullBox('sidx', version, 0) {
		unsigned int(32) reference_ID;
		unsigned int(32) timescale;
		if (version == 0)
		{ 
			unsigned int(32) earliest_presentation_time;
			unsigned int(32) first_offset;
		}
		else
		{ 
			unsigned int(64) earliest_presentation_time; 
			unsigned int(64) first_offset;
		}
		unsigned int(16) reserved = 0;
		unsigned int(16) reference_count;
		for(i=1; i <= reference_count; i++)
		{ 
			bit (1) reference_type;
			unsigned int(31) referenced_size;
			unsigned int(32) subsegment_duration;
			bit(1) starts_with_SAP; 
			unsigned int(3) SAP_type; 
			unsigned int(28) SAP_delta_time;
		}
		}
		 */
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;

		// Media
		len += 26; // Reference ID, Timescale, Earliest Presentation Time, First Offset, Reserved

		int referenceCount = 1;

		len += 2; // Reference Count
		len += (12 * referenceCount);

		return len;
	}

	public static int writeAtomSIDX(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int mediaSize)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			MP4FragmentWriterMedia inMedia = audioMedia != null ? audioMedia : videoMedia;

			if (inMedia != null)
			{
				// Flags(4) 
				buf[pos] = 1;
				pos += 1;
				BufferUtils.intToByteArray(0, buf, pos, 3);
				pos += 3;

				BufferUtils.intToByteArray(inMedia.sidxReferenceId, buf, pos, 4);
				pos += 4; // Reference ID

				BufferUtils.longToByteArray(inMedia.timescale, buf, pos, 4);
				pos += 4;

				long earliestPresentationTime = Long.MAX_VALUE;
				int referencedSize = mediaSize;

				if (videoMedia != null)
				{
					referencedSize += videoMedia.mediaSize;

					long videoTime = videoMedia.startTimecode * inMedia.timescale / videoMedia.timescale;
					if (videoTime < earliestPresentationTime)
						earliestPresentationTime = videoTime;
				}

				if (audioMedia != null)
				{
					referencedSize += audioMedia.mediaSize;

					long audioTime = audioMedia.startTimecode * inMedia.timescale / audioMedia.timescale;
					if (audioTime < earliestPresentationTime)
						earliestPresentationTime = audioTime;
				}

				BufferUtils.longToByteArray(earliestPresentationTime, buf, pos, 8);
				pos += 8; // Earliest Presentation Time

				BufferUtils.longToByteArray(inMedia.sidxFirstOffset, buf, pos, 8);
				pos += 8; // First Offset

				BufferUtils.intToByteArray(0, buf, pos, 2);
				pos += 2; // Reserved

				int referenceCount = 1;

				BufferUtils.intToByteArray(referenceCount, buf, pos, 2);
				pos += 2; // Reference Count

				// 12 bytes
				BufferUtils.intToByteArray(referencedSize, buf, pos, 4); // Referenced Size

				pos += 4;

				BufferUtils.longToByteArray(inMedia.duration, buf, pos, 4);
				pos += 4; // Subsegment Duration

				long sapValue = 0;
				if (audioMedia != null)
					sapValue = 0x80000000;

				BufferUtils.longToByteArray(sapValue, buf, pos, 4); // Starts with SAP
				pos += 4;

				stopAtom(buf, pos, ctx, Base64.concat(-5 - 3, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(-11 - -48, ""), e);
		}

		return pos;
	}

	public static int writeAtomMFHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(media.sequenceNumber, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(51 - 33, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(53 * 11, ""), e);
		}

		return pos;
	}

	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += VERSIONFLAGSSIZE + 4;

		if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0) // 8 byte data offset
			len += 8;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0) // 4-byte sample description index (0x0002)
			len += 4;
		if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0) // Default sample duration
			len += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0) // Default sample size
			len += 4;
		if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0) // Default sample flags
			len += 4;

		return len;
	}

	public static int writeAtomTFHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(media.tfhdFlags, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(media.trackId, buf, pos, 4);
			pos += 4;

			// Flag additions
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0) // 8 byte data offset
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buf, pos, 8);
				pos += 8;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0) // 4-byte sample description index (0x0002)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buf, pos, 4);
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0) // Default sample duration
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buf, pos, 4);
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0) // Default sample size
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buf, pos, 4);
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0) // Default sample flags
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buf, pos, 4);
				pos += 4;
			}

			stopAtom(buf, pos, ctx, Base64.concat(63 * 35, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(86 - 3, ""), e);
		}

		return pos;
	}

	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4;

		return len;
	}

	public static int writeAtomSTTSEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, JSON.insert("", 1403 / 211), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(57 + 41, ""), e);
		}

		return pos;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4;

		return len;
	}

	public static int writeAtomSTSCEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, JSON.insert("", 470 / 133), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -42 + 69), e);
		}

		return pos;
	}

	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4;
		len += 4;

		return len;
	}

	public static int writeAtomSTSZEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, JSON.insert("", 1266 / 231), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 245 / 36), e);
		}

		return pos;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4;

		return len;
	}

	public static int writeAtomSTCOEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(-11 - -54, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(35 * 13, ""), e);
		}

		return pos;
	}

	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;

		len += getDescriptorSize(16, 7);

		len += 2; // object_descriptor_id and URL_flag
		len += 5; // Included Profiles

		return len;
	}

	public static int writeAtomIODS(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// 16 - IOD Descriptor
			pos = writeDescriptorHeader(buf, pos, 16, 7);

			BufferUtils.intToByteArray(79, buf, pos, 2); // object_descriptor_id and URL_flag
			pos += 2;

			buf[pos++] = -1; // Included Profiles
			buf[pos++] = -1; // Included Profiles
			buf[pos++] = videoMedia != null ? (byte) 0xfe : -1; // Included Profiles
			buf[pos++] = audioMedia != null ? (byte) 0xfe : -1; // Included Profiles
			buf[pos++] = -1; // Included Profiles

			stopAtom(buf, pos, ctx, Base64.concat(118 - 3, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 543 / 103), e);
		}

		return pos;
	}

	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4;

		return len;
	}

	public static int writeAtomMEHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, long duration)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.longToByteArray(duration, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, JSON.insert("", 82 - 35), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -52 - -18), e);
		}

		return pos;
	}

	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += VERSIONFLAGSSIZE;
		len += (5 * 4);

		return len;
	}

	public static int writeAtomTREX(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Flags(4) 
			buf[pos] = 0; // 0 - all flags are false
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(media.trackId, buf, pos, 4);
			pos += 4;

			BufferUtils.intToByteArray(1, buf, pos, 4); // Default Sample Description Index
			pos += 4;

			BufferUtils.intToByteArray(1, buf, pos, 4); // Default Sample Duration
			pos += 4;

			BufferUtils.intToByteArray(1, buf, pos, 4); // Default Sample Size
			pos += 4;

			BufferUtils.intToByteArray(media.trackType == 9 ? 0 : 0x10000, buf, pos, 4); // Default Sample Flags (9 = video)
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(3 * 9, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(125 + 111, ""), e);
		}

		return pos;
	}

	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int len = 16;

		int flags = media.trunFlags;

		// Flag Additions
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			len += 4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			len += 4;

		int sampleCount = media.packets.size();

		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			len += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			len += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			len += 4 * sampleCount;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			len += 4 * sampleCount;

		return len;
	}

	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;

		len += 4; // Version(1)/Flags(24)

		len += media.mvhdVersion > 0 ? 16 : 8;
		len += 4;
		len += media.mvhdVersion > 0 ? 8 : 4;

		len += 4; // Rate: (uint32) fixed point (16.16) number indicating the preferred rate to play the movie; for example, a value of 0x00010000 indicates normal rate.
		len += 2; // Volume: (uint16) fixed point (8.8) number that indicates the preferred playback volume.
		len += 2; // Reserved
		len += 4; // Reserved
		len += 4; // Reserved
		len += (9 * 4); // Matrix
		len += (6 * 4); // Reserved
		len += 4; // Next Track ID: (uint32) a nonzero number that indicates a value to use for the track ID of the next track added to this movie.

		return len;
	}

	public static int writeAtomMVHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) media.mvhdVersion;
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(media.timescale, buf, pos, 4); // Timescale: (uint32) a time value that indicates the time scale for this movie—that is, the number of time units that pass per second in its time coordinate system. A time coordinate system that measures time in sixtieths of a second, for example, has a time scale of 60.
			pos += 4;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, buf, pos, 4); // Duration: (uint32) a time value that indicates the duration of the movie in time scale units. Note that this property is derived from the movie’s tracks. The value of this field corresponds to the duration of the longest track in the movie.
				pos += 4;
			}

			BufferUtils.longToByteArray(0x10000, buf, pos, 4); // Rate: (32) fixed point (16.16) number indicating the preferred rate to play the movie; for example, a value of 0x00010000 indicates normal rate.
			pos += 4;

			BufferUtils.longToByteArray(0x100, buf, pos, 2); // Volume: (16) fixed point (8.8) number that indicates the preferred playback volume.
			pos += 2;

			BufferUtils.longToByteArray(0, buf, pos, 2); // Reserved
			pos += 2;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved: (32) - Set to 0.   
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved: (32) - Set to 0.   
			pos += 4;

			// Matrix: 9 fixed point values

			// | 1 0 0 |	 
			BufferUtils.longToByteArray(0x10000, buf, pos, 4); // Matrix 1
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 2
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 3
			pos += 4;		

			// | 0 1 0 |	 
			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 4
			pos += 4;

			BufferUtils.longToByteArray(0x10000, buf, pos, 4); // Matrix 5
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 6
			pos += 4;		

			// | 0 0 1 |	 
			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 7
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 8
			pos += 4;

			BufferUtils.longToByteArray(0x40000000, buf, pos, 4); // Matrix 9
			pos += 4;		

			BufferUtils.longToByteArray(0, buf, pos, 4); // PreviewTime: (32) The time value in the movie at which the preview begins.
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // reserved
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // PosterTime: (32) The duration of the movie's poster frame.
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // SelectionTime: (32) The time value for the start time of the current selection.
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // SelectionDuration: (32) The duration of the current selection.
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // CurrentTime: (32) The time value in the movie at the current play head position.
			pos += 4;

			BufferUtils.longToByteArray(nextTrackId, buf, pos, 4); // NextTrackID: (uint32) a nonzero number that indicates a value to use for the track ID of the next track added to this movie.
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(17 * 47, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 71 + 118), e);
		}

		return pos;
	}

	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4; // Version(8)/Flags(24)

		len += media.mvhdVersion > 0 ? 16 : 8;

		len += 4; // TrackId: (uint32) non-zero value that uniquely identifies the track
		len += 4; // Reserved
		len += media.mvhdVersion > 0 ? 8 : 4;

		len += 4; // Reserved
		len += 4; // Reserved
		len += 4; // Reserved
		len += 2; // Volume
		len += 2; // Reserved
		len += (9 * 4); // Matrix
		len += 4; // Track Width
		len += 4; // Track Height

		return len;
	}

	public static int writeAtomTKHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) media.tkhdVersion;
			pos += 1;

			// Flags(24)
			int flags = 1;			//TrackEnabled
			if (media.trackType == 9 || media.trackType == 8) // video or audio
				flags += 2 + 4; // TrackInMovie, TrackInPreview

			BufferUtils.intToByteArray(flags, buf, pos, 3);
			pos += 3;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(media.trackId, buf, pos, 4); // TrackId
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved
			pos += 4;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, pos, 8); // Duration
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, pos, 4); // Duration
				pos += 4;
			}

			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Reserved
			pos += 4;

			BufferUtils.longToByteArray(0x100, buf, pos, 2); // Volume: (16) fixed point (8.8) number that indicates the preferred playback volume. Track Audio Volume
			pos += 2;

			BufferUtils.longToByteArray(0, buf, pos, 2); // Reserved
			pos += 2;

			// Matrix: 9 fixed point values

			// | 1 0 0 |	 
			BufferUtils.longToByteArray(0x10000, buf, pos, 4); // Matrix 1
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 2
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 3
			pos += 4;		

			// | 0 1 0 |	 
			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 4
			pos += 4;

			BufferUtils.longToByteArray(0x10000, buf, pos, 4); // Matrix 5
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 6
			pos += 4;		

			// | 0 0 1 |	 
			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 7
			pos += 4;

			BufferUtils.longToByteArray(0, buf, pos, 4); // Matrix 8
			pos += 4;

			BufferUtils.longToByteArray(0x40000000, buf, pos, 4); // Matrix 9
			pos += 4;		

			if (media.trackType == 9) // video
			{
				BufferUtils.longToByteArray((media.trackWidth << 16), buf, pos, 4); // Track Width
				pos += 4;
				BufferUtils.longToByteArray((media.trackHeight << 16), buf, pos, 4); // Track Height
				pos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buf, pos, 4); // Track Width
				pos += 4;
				BufferUtils.longToByteArray(0, buf, pos, 4); // Track Height
				pos += 4;
			}

			stopAtom(buf, pos, ctx, Base64.concat(1555 / 224, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1215 / 201), e);
		}

		return pos;
	}

	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;

		len += media.mvhdVersion > 0 ? 16 : 8;
		len += 4; // Timescale:  (32) The number of time units that pass per second in the media’s time coordinate system.
		len += media.mvhdVersion > 0 ? 8 : 4; // Duration: (32) a time value that indicates the duration of this media.

		len += 2; // Language: (uint16) a 16-bit packed ISO-639-2 language code
		len += 2; // reserved

		return len;
	}

	public static int writeAtomMDHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) media.mdhdVersion;
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, buf, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(media.trackTimescale, buf, pos, 4);
			pos += 4;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, buf, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(0x15C7, buf, pos, 2); // Language: (uint16) a 16-bit packed ISO-639-2 language code
			pos += 2;

			BufferUtils.longToByteArray(0, buf, pos, 2); // Pre-defined
			pos += 2;

			stopAtom(buf, pos, ctx, JSON.insert("", 25 + 37), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(3 * 35, ""), e);
		}

		return pos;
	}

	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;
		len += 4; // Pre-Defined
		len += 4; // Component SubType

		len += 4; // Reserved
		len += 4; // Reserved
		len += 4; // Reserved

		len += media.componentName.getBytes().length + 1;

		return len;
	}

	public static int writeAtomHDLR(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 4); // Pre-Defined
			pos += 4;			

			// Component SubType
			byte[] compSubTypeBytes = null;
			switch (media.trackType)
			{
				case 8: // audio
					compSubTypeBytes = JSON.insert("", 10 - -63).getBytes();
					break;
				case 9: // video
					compSubTypeBytes = JSON.insert("", -39 - 17).getBytes();
					break;
				default:
					compSubTypeBytes = JSON.insert("", 44 - -50).getBytes();
					break;
			}
			System.arraycopy(compSubTypeBytes, 0, buf, pos, compSubTypeBytes.length);
			pos += compSubTypeBytes.length;			

			// Reserved
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;			

			// Reserved
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;			

			// Reserved
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;			

			// Name
			byte[] nameBytes = media.componentName.getBytes();
			System.arraycopy(nameBytes, 0, buf, pos, nameBytes.length);
			pos += nameBytes.length;			
			buf[pos++] = 0; // null

			stopAtom(buf, pos, ctx, JSON.insert("", -41 - 12), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 45 * 11), e);
		}

		return pos;
	}

	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += 4;

		if (media.trackType == 9) // video
		{
			len += 2 + 2 + 2 + 2;
		}
		else if (media.trackType == 8) // audio
		{
			len += 2 + 2;
		}

		return len;
	}

	public static int writeAtomVMHDSMHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(1, buf, pos, 3); // no lean ahead
			pos += 3;

			if (media.trackType == 8) // audio
			{
				BufferUtils.intToByteArray(0, buf, pos, 2); // Balance(16), 0 = center
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
				pos += 2;

				stopAtom(buf, pos, ctx, JSON.insert("", 15 * 57), startLoc);
			}
			else
			{
				BufferUtils.intToByteArray(0, buf, pos, 2); // Graphics Mode
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Red Color
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Green Color
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Blue Color
				pos += 2;

				stopAtom(buf, pos, ctx, Base64.concat(37 - 38, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(2 - -24, ""), e);
		}

		return pos;
	}

	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + 4 + 2 + 2;
	}

	public static int writeAtomSMHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, buf, pos, 2); // Balance(16), 0 = center
			pos += 2;

			BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
			pos += 2;

			stopAtom(buf, pos, ctx, JSON.insert("", 693 / 149), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(31 + 24, ""), e);
		}

		return pos;
	}

	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + 4 + 4 + ATOMHEADERSIZE + 4;
	}

	public static int writeAtomDREF(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(1, buf, pos, 4); // Entry Count
			pos += 4;

			int entryStartLoc = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(1, buf, pos, 3); // self-contained
			pos += 3;

			stopAtom(buf, pos, ctx, Base64.concat(35 - 16, ""), entryStartLoc);

			stopAtom(buf, pos, ctx, Base64.concat(313 / 61, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 63 - 55), e);
		}

		return pos;
	}

	static int getDescriptorLengthSize(int length)
	{
		int lengthSize = 1;

		while ((length >> (7 * lengthSize)) > 0)
			++lengthSize;

		return length + lengthSize + 1;
	}

	static int getDescriptorSize(int descriptor, int length)
	{
		int len = 0;
		try
		{
			len += 1;
			len += 1;

			int headerLen = getDescriptorLengthSize(length);
			int lenLen = headerLen - length - 2; // count the 2 bytes from descriptor and len

			while (lenLen > 0)
			{
				len += 1;
				--lenLen;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 7 * 35), e);
		}

		return len;
	}

	static int writeDescriptorHeader(byte[] buf, int pos, int descriptor, int length)
	{
		try
		{
			int headerLen = getDescriptorLengthSize(length);
			int lenLen = headerLen - length - 2; // count the 2 bytes from descriptor and len

			buf[pos] = (byte) descriptor;
			pos += 1;

			while (lenLen > 0)
			{
				buf[pos] = (byte) ((1 << 7) | (length >> (7 * lenLen)));
				pos += 1;
				--lenLen;
			}
			buf[pos] = (byte) (length & ((1 << 7) - 1));
			pos += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1075 / 217), e);
		}

		return pos;
	}

	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;

		len += VERSIONFLAGSSIZE;

		len += 4; // Entry Count

		// Sample Entry Atom

		if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)) // video, H.264 or H.265
		{
			// Atom Header
			len += ATOMHEADERSIZE;

			len += 6; // reserved (48) - Set to 0.
			len += 2; // Data Reference Index: (uint16) index that identifies which data reference atom contains information on the source of the media for this track.
			len += 2; // Version: (uint16) version number of the format or description of an image. 
			len += 2; // Revision Level: (int16) revision level of the image file format.  
			len += 4; // Vendor: (uint32) type of file reader required to view the image file format. 
			len += 4; // Temporal Quality: (uint32) degree to which the image compressor can vary the quality during compression of a sequence of images. A value that ranges from 0 to 1023 specifies the degree of variance. A value of 512 indicates any level of frame quality is acceptable. A value of 1024 indicates all frames must be compressed with the same level of quality. The codecNormalQuality and codecMaxQuality constants are recommended values for this field. 
			len += 4; // Spatial Quality: (uint32) degree to which the image compressor can vary the quality of regions in each frame during image compression. This field can take one of the following values (or some other value from 0 to 1024): 
			len += 2; // Width: (uint16) image width in pixels of the source image. 
			len += 2; // Height: (uint16) image height in pixels of the source image. 
			len += 4; // Horizontal resolution: (uint32) resolution in pixels per inch of an image from left to right. This specifies a fixed integer value such as 0x00010000.    
			len += 4; // Vertical resolution: (uint32) resolution in pixels per inch of an image from top to bottom. This specifies a fixed integer value such as 0x00010000.    
			len += 4; // Data Size: (uint32) amount of data that makes up the fully compressed image, zero in all cases but image export. 
			len += 2; // Frame Count: (uint16) number of frames stored in each sample of the image file format.
			len += 32; // Compressor Name: (Pascal string) name of the image compressor that was used to create the data. The name is stored as a null-terminated string, the only case in the Quicktime file format in which text might contain binary zeros or follow trailing white space. 
			len += 2; // Depth/Bit Depth: (uint16) pixel depth of the compressed image. The following values are defined: 
			len += 2; // Color Table ID: (uint16) ID number of a color table, or -1. 

			if (media.trackAVCCBytes != null)
			{
				len += ATOMHEADERSIZE;
				len += media.trackAVCCBytes.length;
			}
			else if (media.trackHVCCBytes != null)
			{
				len += ATOMHEADERSIZE;
				len += media.trackHVCCBytes.length;
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 10) // audio, AAC
		{
			len += ATOMHEADERSIZE;

			len += 6; // Reserved 
			len += 2; // Data Reference Index
			len += 2; // Version
			len += 2; // Revision Level
			len += 4; // Vendor 
			len += 2; // Number of Channels
			len += 2; // Sample Size
			len += 2; // Compression ID
			len += 2; // Packet Size
			len += 2 + 2; // Sample Rate

			len += ATOMHEADERSIZE;		
			len += VERSIONFLAGSSIZE;
			{
				len += getDescriptorSize(3, 3 + getDescriptorLengthSize(8 + 5 + (media.trackAudioCodecConfigBytes != null ? getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length) : 0)) + getDescriptorLengthSize(1));

				len += 2; // Track ID
				len += 1; // stream priority

				len += getDescriptorSize(4, 13 + (media.trackAudioCodecConfigBytes != null ? getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length) : 0));

				len += 1; // object type
				len += 1; // stream type
				len += 3; // buffer size
				len += 4; // max bitrate
				len += 4; // avg bitrate

				if (media.trackAudioCodecConfigBytes != null)
				{
					len += getDescriptorSize(5, media.trackAudioCodecConfigBytes.length);
					len += media.trackAudioCodecConfigBytes.length;
				}

				len += getDescriptorSize(6, 1);

				len += 1;
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 2) // audio, Opus
		{
			len += ATOMHEADERSIZE;

			len += 6; // Reserved 
			len += 2; // Data Reference Index
			len += 2; // Version
			len += 2; // Revision Level
			len += 4; // Vendor 
			len += 2; // Number of Channels
			len += 2; // Sample Size
			len += 2; // Compression ID
			len += 2; // Packet Size
			len += 2 + 2; // Sample Rate

		}
		else if (media.trackType == 8 && media.trackCodec == 1) // audio, AC-3
		{
			len += ATOMHEADERSIZE;

			len += 6; // Reserved 
			len += 2; // Data Reference Index
			len += 2; // Version
			len += 2; // Revision Level
			len += 4; // Vendor 
			len += 2; // Number of Channels
			len += 2; // Sample Size
			len += 2; // Compression ID
			len += 2; // Packet Size
			len += 2 + 2; // Sample Rate

			if (media.trackAudioCodecConfigBytes != null)
				len += media.trackAudioCodecConfigBytes.length;
		}

		// DRM
		if (media.cencInfo != null && media.cencInfo.isValid())
		{
			len += ATOMHEADERSIZE; // Protection (sinf)
			len += ATOMHEADERSIZE + 4; // Original Format (frma)
			len += ATOMHEADERSIZE + 12; // Scheme Type (schm)
			len += ATOMHEADERSIZE; // Scheme Information (schi)
			len += ATOMHEADERSIZE + 24; // Track Encryption (tenc)
		}

		return len;
	}

	public static int writeAtomSTSD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			String formatStr = "";

			int startLoc = pos;
			int startLocStsd = pos = startAtom(buf, pos, ctx);

			// Version(1)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			boolean containsDrm = media.cencInfo != null && media.cencInfo.isValid();
						
			String originalFormatStr = null;

			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)) // video, H.264 or H.265
			{
				BufferUtils.intToByteArray(1, buf, pos, 4); // Entry Count
				pos += 4;

				String atomName = (media.trackCodec == 7 ? Base64.concat(29 * 17, "") : Base64.concat(6 - 3, ""));

				if (containsDrm)
				{
					originalFormatStr = atomName;
					atomName = Base64.concat(47 * 57, "");
				}

				// Sample Entry Atom
				startLoc = pos = startAtom(buf, pos, ctx);

				BufferUtils.intToByteArray(0, buf, pos, 4); // Reserved
				pos += 4;
				BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
				pos += 2;

				BufferUtils.intToByteArray(1, buf, pos, 2); // Data Reference Index
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Version
				pos += 2;
				BufferUtils.intToByteArray(0, buf, pos, 2); // Revision Level
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Vendor
				pos += 4;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Temporal Quality
				pos += 4;
				BufferUtils.intToByteArray(0, buf, pos, 4); // Spatial Quality
				pos += 4;

				BufferUtils.intToByteArray(media.trackWidth, buf, pos, 2); // Width
				pos += 2;
				BufferUtils.intToByteArray(media.trackHeight, buf, pos, 2); // Height
				pos += 2;

				int pixelSize = 72 * 65536;

				BufferUtils.intToByteArray(pixelSize, buf, pos, 4); // Horizontal resolution
				pos += 4;
				BufferUtils.intToByteArray(pixelSize, buf, pos, 4); // Vertical resolution
				pos += 4;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Data Size
				pos += 4;

				BufferUtils.intToByteArray(1, buf, pos, 2); // Frame Count
				pos += 2;

				byte[] compressorNameBytes = media.componentName.getBytes();
				buf[pos++] = (byte) (compressorNameBytes.length & 0x0ff); // Compressor Name
				System.arraycopy(compressorNameBytes, 0, buf, pos, compressorNameBytes.length);
				pos += 32 - 1;

				BufferUtils.intToByteArray(24, buf, pos, 2); // Depth/Bit Depth
				pos += 2;

				BufferUtils.intToByteArray(0xffff, buf, pos, 2); // Color Table ID
				pos += 2;

				{
					String codecStr = null;
					byte[] codecConfigBytes = null;					
					switch (media.trackCodec)
					{
						case 7: // H.264
							codecConfigBytes = media.trackAVCCBytes;
							codecStr = JSON.insert("", 87 + 114);
							break;
						case 12: // H.265
							codecConfigBytes = media.trackHVCCBytes;
							codecStr = JSON.insert("", 23 * 61);
							break;					
						default:
							break;
					}
					
					if (codecConfigBytes != null)
					{
						int startLocConfig = pos = startAtom(buf, pos, ctx);

						System.arraycopy(codecConfigBytes, 0, buf, pos, codecConfigBytes.length);
						pos += codecConfigBytes.length;

						stopAtom(buf, pos, ctx, codecStr, startLocConfig);
					}
				}


				formatStr = atomName;
			}
			else if (media.trackType == 8 && media.trackCodec == 10) // audio, AAC
			{
				BufferUtils.intToByteArray(1, buf, pos, 4); // Entry Count
				pos += 4;

				String atomName = JSON.insert("", 27 * 47);

				if (containsDrm)
				{
					originalFormatStr = atomName;
					atomName = JSON.insert("", 1377 / 221);
				}

				// Sample Entry Atom
				startLoc = pos = startAtom(buf, pos, ctx);

				BufferUtils.intToByteArray(0, buf, pos, 4); // Reserved
				pos += 4;
				BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
				pos += 2;

				BufferUtils.intToByteArray(1, buf, pos, 2); // Data Reference Index
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Version
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Revision Level
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Vendor
				pos += 4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, pos, 2); // Number of Channels
				pos += 2;

				int sampleSize = 16;
				BufferUtils.intToByteArray(sampleSize, buf, pos, 2); // Sample Size
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Compression ID
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Packet size
				pos += 2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, pos, 2); // Sample Rate
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // reserved
				pos += 2;

				// ESDS Atom
				int startLocEsds = pos = startAtom(buf, pos, ctx);

				BufferUtils.intToByteArray(0, buf, pos, 4); // Version & Flags
				pos += 4;

				int decoderSpecificInfoLen = 0;
				if (media.trackAudioCodecConfigBytes != null)
					decoderSpecificInfoLen = getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length);

				// ES_Descriptor Atom
				pos = writeDescriptorHeader(buf, pos, 3, 3 + getDescriptorLengthSize(13 + decoderSpecificInfoLen) + getDescriptorLengthSize(1));

				BufferUtils.intToByteArray(media.trackId, buf, pos, 2); // Track Id
				pos += 2;

				buf[pos] = 0; // Stream Priority
				pos += 1;

				// Decoder Config Descriptor
				pos = writeDescriptorHeader(buf, pos, 4, 13 + decoderSpecificInfoLen);

				buf[pos] = 0x40; // Object Type Indication - Audio ISO/IEC 14496-3
				pos += 1;
				buf[pos] = (5 << 2) | 1; // Stream Type: audio stream
				pos += 1;

				// Buffer Size DB
				int bufferSizeDB = 0;
				BufferUtils.intToByteArray(bufferSizeDB, buf, pos, 3);
				pos += 3;

				// Max Bit Rate
				int maxBitrateVal = 0;
				BufferUtils.intToByteArray(maxBitrateVal, buf, pos, 4);
				pos += 4;

				// Avg Bit Rate
				int averageBitrate = 0;
				BufferUtils.intToByteArray(averageBitrate, buf, pos, 4);
				pos += 4;

				if (media.trackAudioCodecConfigBytes != null)
				{
					pos = writeDescriptorHeader(buf, pos, 5, media.trackAudioCodecConfigBytes.length);

					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buf, pos, media.trackAudioCodecConfigBytes.length);
					pos += media.trackAudioCodecConfigBytes.length;
				}

				// SLConfigDescriptor
				pos = writeDescriptorHeader(buf, pos, 6, 1);

				buf[pos] = 2; // Predefined
				pos++;

				stopAtom(buf, pos, ctx, Base64.concat(9 * 3, ""), startLocEsds);

				formatStr = atomName;
			}
			else if (media.trackType == 8 && media.trackCodec == 2) // audio, Opus
			{
				BufferUtils.intToByteArray(1, buf, pos, 4); // Entry Count
				pos += 4;

				String atomName = JSON.insert("", 49 * 33);

				if (containsDrm)
				{
					originalFormatStr = atomName;
					atomName = Base64.concat(17 * 3, "");
				}

				// Sample Entry Atom
				startLoc = pos = startAtom(buf, pos, ctx);

				BufferUtils.intToByteArray(0, buf, pos, 4); // Reserved
				pos += 4;
				BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
				pos += 2;

				BufferUtils.intToByteArray(1, buf, pos, 2); // Data Reference Index
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Version
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Revision Level
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Vendor
				pos += 4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, pos, 2); // Number of Channels
				pos += 2;

				int sampleSize = 0;
				BufferUtils.intToByteArray(sampleSize, buf, pos, 2); // Sample Size
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Compression ID
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Packet size
				pos += 2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, pos, 2); // Sample Rate
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Sample Rate float remainder
				pos += 2;

				formatStr = atomName;
			}
			else if (media.trackType == 8 && media.trackCodec == 1) // audio, AC-3
			{
				BufferUtils.intToByteArray(1, buf, pos, 4); // Entry Count
				pos += 4;

				String atomName = Base64.concat(912 / 254, "");

				if (containsDrm)
				{
					originalFormatStr = atomName;
					atomName = Base64.concat(19 * 17, "");
				}
				else
				{
					if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
						atomName = JSON.insert("", 1286 / 203);
				}

				// Sample Entry Atom
				startLoc = pos = startAtom(buf, pos, ctx);

				BufferUtils.intToByteArray(0, buf, pos, 4); // Reserved
				pos += 4;
				BufferUtils.intToByteArray(0, buf, pos, 2); // Reserved
				pos += 2;

				BufferUtils.intToByteArray(1, buf, pos, 2); // Data Reference Index
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Version
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Revision Level
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 4); // Vendor
				pos += 4;

				BufferUtils.intToByteArray(0x02, buf, pos, 2); // Number of Channels
				pos += 2;

				int sampleSize = 16;
				BufferUtils.intToByteArray(sampleSize, buf, pos, 2); // Sample Size
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Compression ID
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Packet size
				pos += 2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, pos, 2); // Sample Rate
				pos += 2;

				BufferUtils.intToByteArray(0, buf, pos, 2); // Sample Rate float remainder
				pos += 2;

				if (media.trackAudioCodecConfigBytes != null)
				{
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buf, pos, media.trackAudioCodecConfigBytes.length);
					pos += media.trackAudioCodecConfigBytes.length;
				}

				formatStr = atomName;
			}
			else	
			{
				if (containsDrm)
				{
					originalFormatStr = JSON.insert("", 591 / 194);
				}
			
				BufferUtils.intToByteArray(0, buf, pos, 4); // Entry Count
				pos += 4;
			}
			
			// DRM
			if (containsDrm)
			{
				pos = writeStartSINF(buf, pos, ctx); // Protection (sinf)
				pos = writeAtomFormat(buf, pos, ctx, originalFormatStr); // Original Format (frma)
				pos = writeAtomSCHM(buf, pos, ctx, media); // Scheme Type (schm)
				pos = writeStartSCHI(buf, pos, ctx); // Scheme Information (schi)
				pos = writeAtomTENC(buf, pos, ctx, media); // Track Encryption (tenc)
				pos = writeStopSCHI(buf, pos, ctx);
				pos = writeStopSINF(buf, pos, ctx);
			}

			stopAtom(buf, pos, ctx, formatStr, startLoc);

			stopAtom(buf, pos, ctx, JSON.insert("", -40 - -30), startLocStsd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 33 * 31), e);
		}

		return pos;
	}

	private static int writeAtomFormat(byte[] buf, int pos, MP4FragmentWriterContext ctx, String originalFormat)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			byte[] originalFormatBytes = originalFormat.getBytes();
			System.arraycopy(originalFormatBytes, 0, buf, pos, 4);
			pos += 4;			

			stopAtom(buf, pos, ctx, JSON.insert("", 1263 / 185), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(25 * 59, ""), e);
		}

		return pos;	
	}	

	private static int writeAtomTENC(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00; // Version
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3; // Flags
			BufferUtils.intToByteArray(0x01, buf, pos, 3);
			pos += 3; // isEncrypted

			if (media.cencInfo.getAlgorithm() == 2)
				buf[pos++] = (byte) 0x10; // constant or default_Per_Sample_IV_size
			else
				buf[pos++] = (byte) media.sampleAuxData.get(0).iv.length; // default_Per_Sample_IV_size

			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buf, pos, 16);
			pos += 16; // default_KID

			stopAtom(buf, pos, ctx, JSON.insert("", -28 - -60), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 7 * 45), e);
		}

		return pos;
	}	

	private static int writeAtomSCHM(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			switch (media.cencInfo.getAlgorithm())
			{
				case 1:
					System.arraycopy(Base64.concat(45 * 45, "").getBytes(), 0, buf, pos, 4);
					break;
				case 2:
					System.arraycopy(JSON.insert("", 85 + 95).getBytes(), 0, buf, pos, 4);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 903 / 191) + media.cencInfo.getAlgorithm());
					System.arraycopy(JSON.insert("", 29 * 25).getBytes(), 0, buf, pos, 4);
					break;

			}
			pos += 4;

			BufferUtils.intToByteArray(0x00010000, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(39 - -13, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(19 * 11, ""), e);
		}

		return pos;
	}	

	private static int writeStartSCHI(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		pos = startAtom(buf, pos, ctx);

		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopSCHI(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.concat(17 * 25, ""), ctx.popStartLoc());

		return pos;
	}		

	public static int writeAtomTRUNDASH(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, long dataOffset)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)

			int flags = media.trunFlags;

			BufferUtils.intToByteArray(flags, buf, pos, 3);
			pos += 3;

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buf, pos, 4);
			pos += 4;

			// Flag Additions
			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET) 
			{
				BufferUtils.longToByteArray(dataOffset, buf, pos, 4);
				pos += 4;
			}
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) 
			{
				BufferUtils.intToByteArray(0, buf, pos, 4);
				pos += 4;
			}

			int currentDuration = 0;

			for (int i = 0; i < sampleCount; i++)
			{
				// DASH section - Keep timescale as is

				// Duration
				long dur = 0;
				if (i == sampleCount - 1)
				{
					dur = media.lastTimecode - media.packets.get(i).getTimecode();
				}
				else
					dur = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();

				// Size
				int size = media.packets.get(i).getSize();

				long cto = media.packets.get(i).getCTTS();

				int flagVal = 0;

				currentDuration += (int) dur;

				// Flag Additions
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) 
				{
					BufferUtils.longToByteArray(dur, buf, pos, 4);
					pos += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) 
				{
					BufferUtils.intToByteArray(size, buf, pos, 4);
					pos += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) 
				{
					BufferUtils.intToByteArray(flagVal, buf, pos, 4);
					pos += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) 
				{
					BufferUtils.longToByteArray(cto, buf, pos, 4);
					pos += 4;
				}
			}

			stopAtom(buf, pos, ctx, Base64.concat(145 / 34, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(29 * 29, ""), e);
		}

		return pos;
	}	

	public static int writeAtomTRUN(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			int flags = 0x000800 | MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE;

			BufferUtils.intToByteArray(flags, buf, pos, 3);
			pos += 3;

			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, buf, pos, 4);
			pos += 4;

			int currentDuration = 0;

			for (int i = 0; i < sampleCount; i++)
			{
				// Duration
				long dur = 0;
				if (i == sampleCount - 1)
					dur = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					dur = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				dur *= media.timescaleAdjust;

				// Size
				int size = media.packets.get(i).getSize();

				long cto = media.packets.get(i).getCTTS();
				cto *= media.timescaleAdjust;

				currentDuration += (int) dur;

				BufferUtils.longToByteArray(dur, buf, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(size, buf, pos, 4);
				pos += 4;

				BufferUtils.longToByteArray(cto, buf, pos, 4);
				pos += 4;
			}

			stopAtom(buf, pos, ctx, Base64.concat(44 + 34, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(11 * 31, ""), e);
		}

		return pos;
	}

	public static int writeAtomSDTP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) (0);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			int sampleCount = media.packets.size();

			for (int i = 0; i < sampleCount; i++)
			{
				int frameType = media.packets.get(i).getFrameType();

				// frame type 1 does not depend on other samples (0x20), others do (0x10); all are depended on (0x04)
				int flag = frameType == 1 ? 0x20 | 0x04 : 0x10 | 0x04;

				BufferUtils.longToByteArray(flag, buf, pos, 1);
				pos += 1;

			}

			stopAtom(buf, pos, ctx, Base64.concat(95 + 110, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(-32 - 53, ""), e);
		}

		return pos;
	}

	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE;
		len += VERSIONFLAGSSIZE;
		len += 8;

		return len;
	}

	public static int writeAtomTFDT(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			// Version(8)
			buf[pos] = (byte) 1;
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.longToByteArray(media.startTimecode, buf, pos, 8);
			pos += 8;

			stopAtom(buf, pos, ctx, Base64.concat(61 * 43, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 11 * 11), e);
		}

		return pos;
	}

	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			byte[] drmGuidBytes = PLAYREADY_GUID_BYTES;
			System.arraycopy(drmGuidBytes, 0, buf, pos, drmGuidBytes.length);
			pos += drmGuidBytes.length;

			// Version(8)
			buf[pos] = (byte) (0);
			pos += 1;

			byte[] KIDBytes = media.playReadySampleData.getKeyId();

			// Flags(24)
			int flags = (KIDBytes == null ? 0 : 0x01)
					+ (media.playReadySampleData.isSubSamples() ? 0x02 : 0x00);

			BufferUtils.intToByteArray(flags, buf, pos, 3);
			pos += 3;

			if (KIDBytes != null)
			{
				int AlgorithmID = media.playReadySampleData.getAlgorithmId();
				int IVSize = media.playReadySampleData.getIvLen();

				BufferUtils.intToByteArray(AlgorithmID, buf, pos, 3);
				pos += 3;
				BufferUtils.intToByteArray(IVSize, buf, pos, 1);
				pos += 1;

				System.arraycopy(KIDBytes, 0, buf, pos, KIDBytes.length);
				pos += KIDBytes.length;
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buf, pos, 4);
			pos += 4;

			List<PacketFragment> keepFragments = media.playReadySampleData.getFragments();

			for (PacketFragment packetFragment : keepFragments)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buf, pos, packetFragment.getLen());
				pos += packetFragment.getLen();
			}

			stopAtom(buf, pos, ctx, JSON.insert("", 121 - 110), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(121 + 78, ""), e);
		}

		return pos;
	}

	public static int writeAtomUUID(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = writeAtomUUIDDuration(buf, pos, ctx, media);
			pos = writeAtomUUIDReadAhead(buf, pos, ctx, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 48 + 14), e);
		}

		return pos;
	}

	public static int writeAtomUUIDDuration(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			byte[] drmGuidBytes = BufferUtils.decodeHexString(JSON.insert("", 39 * 51));
			System.arraycopy(drmGuidBytes, 0, buf, pos, drmGuidBytes.length);
			pos += drmGuidBytes.length;

			// Version(8)
			buf[pos] = (byte) (1);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3; //flags

			BufferUtils.longToByteArray(media.startTimecode, buf, pos, 8);
			pos += 8; //start time

			BufferUtils.longToByteArray(media.duration, buf, pos, 8);
			pos += 8; //duration

			stopAtom(buf, pos, ctx, JSON.insert("", 574 / 104), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(51 * 33, ""), e);
		}

		return pos;
	}

	public static int writeAtomUUIDReadAhead(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, pos, READ_AHEAD_GUID_BYTES.length);
			pos += READ_AHEAD_GUID_BYTES.length;

			// Version(8)
			buf[pos] = (byte) (1);
			pos += 1;

			// Flags(24)
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3; //flags

			int entryCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entryCount, buf, pos, 1);
			pos += 1; //entry count

			for (int i = 0; i < entryCount; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buf, pos, 8);
				pos += 8; //start time
				BufferUtils.longToByteArray(media.readAheadDurations[i], buf, pos, 8);
				pos += 8; //duration
			}
			stopAtom(buf, pos, ctx, Base64.concat(-21 - 30, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 32 + 63), e);
		}

		return pos;
	}

	public static int writeAtomPSSH(byte[] buf, int pos, MP4FragmentWriterContext ctx, CencInfo cencInfo, CencDRMInfo drmInfo, boolean isOpusAudio)
	{
		try
		{
			if (cencInfo != null && drmInfo != null)
			{
				int startLoc = pos = startAtom(buf, pos, ctx);

				buf[pos++] = (byte) 0x00; // Version
				BufferUtils.intToByteArray(0x00, buf, pos, 3);
				pos += 3; // Flags

				System.arraycopy(drmInfo.getSystemIdBytes(), 0, buf, pos, 16);
				pos += 16;

				byte[] keyIDList = drmInfo.getProtectionBytes(cencInfo.getIsRotatingKeys(), isOpusAudio);
				int keyIDListBytesLen = keyIDList != null ? keyIDList.length : 0;

				BufferUtils.intToByteArray(keyIDListBytesLen, buf, pos, 4);
				pos += 4; 

				if (keyIDListBytesLen > 0)
				{
					System.arraycopy(keyIDList, 0, buf, pos, keyIDListBytesLen);
					pos += keyIDListBytesLen;
				}	

				stopAtom(buf, pos, ctx, Base64.concat(88 + 112, ""), startLoc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 61 * 27), e);
		}

		return pos;
	}	

	private static int getPSSHSize(MP4FragmentWriterMedia media, CencDRMInfo drmInfo, boolean isOpusAudio)
	{
		int len = 0;

		if (media.cencInfo != null && drmInfo != null)
		{
			len += ATOMHEADERSIZE + VERSIONFLAGSSIZE; 

			len += 16; // system ID

			len += 4; // data size

			byte[] keyIDList = drmInfo.getProtectionBytes(media.cencInfo.getIsRotatingKeys(), isOpusAudio);

			int keyIDBytesLen = keyIDList != null ? keyIDList.length : 0;

			len += keyIDBytesLen;
		}

		return len;
	}	

	public static int writeAtomSAIZ(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00; // Version
			BufferUtils.intToByteArray(0x000000, buf, pos, 3);
			pos += 3; // Flags: 
			// saiz box shall contain information only about the encrypted bytes in each sample, and does not include any information for bytes of data that are not encrypted.

			buf[pos++] = (byte) 0x00; // default_Sample_Info_Size
			// if default_Sample_Info_Size is 0, then a sample_info_size array is stored

			int sampleCount = media.sampleAuxData.size();

			BufferUtils.intToByteArray(sampleCount, buf, pos, 4);
			pos += 4;

			for (MPEGDashSampleAuxiliaryData sampleAuxData : media.sampleAuxData)
				buf[pos++] = (byte) sampleAuxData.getSize();

			stopAtom(buf, pos, ctx, Base64.concat(51 - 45, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", -1 - 45), e);
		}

		return pos;
	}

	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1 + 4 + media.sampleAuxData.size();
	}

	public static int writeAtomSAIO(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media, int trunSize, int fragmentSize)
	{
		try
		{
			int startSAIOPos = pos;
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00; // Version
			BufferUtils.intToByteArray(0x000000, buf, pos, 3);
			pos += 3; // Flags

			int entryCount = 1;
			BufferUtils.intToByteArray(entryCount, buf, pos, 4);
			pos += 4;

			int saioOffsetLastValue = fragmentSize + getSAIODataOffset(media) - trunSize;

			BufferUtils.intToByteArray(saioOffsetLastValue, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.concat(84 + 49, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(26 - -17, ""), e);
		}

		return pos;
	}

	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}

	public static int writeAtomSENC(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00; // Version

			int senc_flags = 0x00000000;

			if (media.trackType == 9) // video
				senc_flags += 0x0002; // subsample data

			BufferUtils.intToByteArray(senc_flags, buf, pos, 3);
			pos += 3; // Flags

			int sampleCount = media.sampleAuxData.size();

			BufferUtils.intToByteArray(sampleCount, buf, pos, 4);
			pos += 4; // Sample Count

			for (MPEGDashSampleAuxiliaryData sampleAuxData : media.sampleAuxData)
			{
				System.arraycopy(sampleAuxData.iv, 0, buf, pos, sampleAuxData.iv.length);
				pos += sampleAuxData.iv.length; // IV

				if ((senc_flags & 0x0002) == 0x0002)
				{
					BufferUtils.intToByteArray(sampleAuxData.subSamples.size(), buf, pos, 2);
					pos += 2; // Sub Sample Count 

					for (MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>) (List) sampleAuxData.subSamples)
					{
						BufferUtils.intToByteArray(subSample.clearDataSize, buf, pos, 2);
						pos += 2; // Clear Data Size

						BufferUtils.intToByteArray(subSample.encryptedDataSize, buf, pos, 4);
						pos += 4; // Encrypted Data Size
					}
				}
			}

			stopAtom(buf, pos, ctx, JSON.insert("", -14 - -22), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(-4 - 45, ""), e);
		}

		return pos;
	}

	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int len = 0;

		len += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		for (MPEGDashSampleAuxiliaryData sampleAuxData : media.sampleAuxData)
			len += sampleAuxData.getSize();

		return len;
	}

	private static int getSAIODataOffset(MP4FragmentWriterMedia media)
	{
		int entrySize = 16; // senc header before the sample data: atom header, version/flags and sample count

		return entrySize;
	}

	public static int writeAtomSBGP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x00; // Version
			BufferUtils.intToByteArray(0x000000, buf, pos, 3);
			pos += 3; // Flags

			System.arraycopy(Base64.concat(21 * 51, "").getBytes(), 0, buf, pos, 4);
			pos += 4; // grouping_type

			int entryCount = 1;
			BufferUtils.intToByteArray(entryCount, buf, pos, 4);
			pos += 4; // entry_count

			int sampleCount = media.sampleAuxData.size();
			BufferUtils.intToByteArray(sampleCount, buf, pos, 4);
			pos += 4; // sampleCount

			BufferUtils.intToByteArray(0x00010001, buf, pos, 4);
			pos += 4; // groupDescriptionIndex

			stopAtom(buf, pos, ctx, Base64.concat(157 / 41, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 23 * 57), e);
		}

		return pos;
	}

	private static int getSBGPSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4;
	}

	public static int writeAtomSGPD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			int startLoc = pos = startAtom(buf, pos, ctx);

			buf[pos++] = (byte) 0x01; // Version
			BufferUtils.intToByteArray(0x000000, buf, pos, 3);
			pos += 3; // Flags

			System.arraycopy(Base64.concat(16 - -45, "").getBytes(), 0, buf, pos, 4);
			pos += 4; // grouping_type

			BufferUtils.intToByteArray(getSGPDEntryLength(), buf, pos, 4);
			pos += 4; // default_length

			int entryCount = 1;
			BufferUtils.intToByteArray(entryCount, buf, pos, 4);
			pos += 4; // entry_count

			pos = writeAtomSGPDEntry(buf, pos, ctx, media);

			stopAtom(buf, pos, ctx, JSON.insert("", 20 + 54), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.concat(48 + 83, ""), e);
		}

		return pos;
	}

	private static int getSGPDSize(MP4FragmentWriterMedia inMedia)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + getSGPDEntryLength();
	}

	private static int writeAtomSGPDEntry(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia media)
	{
		try
		{
			BufferUtils.intToByteArray(1, buf, pos, 3);
			pos += 3; // isEncrypted

			if (media.cencInfo.getAlgorithm() == 2)
				buf[pos++] = (byte) 0x10; // constant or default_Per_Sample_IV_size
			else
				buf[pos++] = (byte) media.sampleAuxData.get(0).iv.length; // default_Per_Sample_IV_size

			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buf, pos, 16);
			pos += 16; // default_KID
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.insert("", 1312 / 245), e);
		}

		return pos;
	}

	private static int getSGPDEntryLength()
	{
		return 3 + 1 + 16;
	}

}
