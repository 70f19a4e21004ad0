package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 Part 2 (ISO/IEC 14496-2) visual object sequence / video object layer header helpers
public class MPEG4Utils
{
	/**
	 * Pixel aspect ratios indexed by aspect_ratio_info 0–5. Entry 0 is 0/1, which leaves
	 * displayWidth equal to frameWidth; code 15 reads the ratio from the stream instead.
	 */
	private static final int[][] PIXEL_ASPECT = { { 0, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 } };

	private static boolean isStartCode(byte[] data, int i, int end)
	{
		// The code byte at i+3 must lie before end.
		return i + 3 < end && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
	}

	// parses the profile (VOS header) and the video object layer header
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int size)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + size;
		// Stopping at end-4 keeps bytes[i+4], the byte after the start code, inside the range.
		for (int i = offset; i < end - 4; i++)
		{
			if (!isStartCode(bytes, i, end))
				continue;
			int code = bytes[i + 3] & 0xff;
			// Example: 0x35 gives profile 3, level 5.
			if (code == 0xb0)
			{
				info.profile_and_level_indication = bytes[i + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				try
				{
					// The copy makes BitReader start at bit 0 of the VOL header.
					byte[] vol = java.util.Arrays.copyOfRange(bytes, i + 4, end);
					decodeVOL(info, new BitReader(vol, 0, vol.length));
				}
				catch (Exception e)
				{
					// header cut short: keep what was read
				}
				break;
			}
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
		if (info.fixed_vop_rate > 0 && info.time_base_num > 0)
			info.frameRate = Math.round(info.time_base_den * 100.0 / info.time_base_num) / 100.0;
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) > 0) // is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters > 0)
		{
			br.skip(3); // chroma_format, low_delay
			if (br.getInt(1) > 0) // vbv_parameters
				br.skip(79);
		}
		info.shape = br.getInt(2);
		// Shape 3 carries 4 extra bits when the verid is not 1.
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1); // marker
		info.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		info.time_base_num = 1;
		if (info.fixed_vop_rate > 0)
		{
			// Smallest bit count covering the resolution. Example: 30000 needs 15 bits, and a
			// resolution of 1 still reads 1 bit.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
		}
		// Only shape 0 (rectangular) carries a size; other shapes leave width and height at 0.
		if (info.shape == 0)
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			// The bit read is the interlaced flag, so it is stored inverted.
			info.progressive_frame = br.getInt(1) > 0 ? 0 : 1; // interlaced
		}
	}

	// the header bytes (VOS/VO/VOL, up to the first VOP) of a frame, null if it has none
	public static byte[] extractCodecBytes(RTPPacket videoPacket)
	{
		byte[] data = videoPacket.toArray();
		if (data == null)
			return null;
		int size = videoPacket.getSize();
		boolean hasVOL = false;
		int start = -1;
		for (int i = 0; i < size - 3; i++)
		{
			if (!isStartCode(data, i, size))
				continue;
			int code = data[i + 3] & 0xff;
			if (code == 0xb6)
			{
				// A VOP ahead of any header or VOL means this frame carries no config.
				if (start < 0 || !hasVOL)
					return null;
				byte[] result = new byte[i - start];
				System.arraycopy(data, start, result, 0, result.length);
				return result;
			}
			if (start < 0 && (code == 0xb0 || code == 0xb5 || code <= 0x2f))
				start = i;
			if (code >= 0x20 && code <= 0x2f)
				hasVOL = true;
		}
		if (start < 0 || !hasVOL)
			return null;
		byte[] result = new byte[size - start];
		System.arraycopy(data, start, result, 0, result.length);
		return result;
	}

	// sets the frame type from the first VOP's coding type (I: key, P: inter, B: disposable)
	public static boolean formatPacket(RTPPacket videoPacket, byte[] codecConfig)
	{
		byte[] data = videoPacket.toArray();
		if (data == null)
			return false;
		int size = videoPacket.getSize();
		// Stays 2 when no VOP is found.
		int frameType = 2;
		for (int i = 0; i < size - 4; i++)
		{
			if (isStartCode(data, i, size) && (data[i + 3] & 0xff) == 0xb6)
			{
				// Top two bits after the VOP code: 0 gives 1, 2 gives 3, and 1 or 3 give 2.
				int codingType = (data[i + 4] >> 6) & 0x03;
				frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
				break;
			}
		}
		videoPacket.setFrameType(frameType);
		// Replaces all fragments with one covering bytes 0 to size of the array.
		videoPacket.clearFragments();
		videoPacket.addFragment(new PacketFragment(data, 0, size));
		return true;
	}
}
