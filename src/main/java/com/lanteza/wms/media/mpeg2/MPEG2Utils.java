/*
 * Parses MPEG-2 video carried in RTPPacket payloads by scanning for 00 00 01 start codes.
 * decodeConfigBytes turns a sequence header and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes pulls a sequence header and the extension right after it out of a packet as
 * config bytes. debugPacket prints the start codes it finds. Both formatPacket methods set a
 * packet's frame type, and the first also splits a payload holding several pictures into separate
 * packets with computed timecodes. Every lookup into ff_mpeg2_aspect and ff_frame_rate_tab is
 * bounded by the table's length.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Frame types used below (FLV convention): 1 = key frame, 2 = inter frame, 3 = disposable inter frame
public class MPEG2Utils
{
	public final static int[][] ff_mpeg2_aspect =
	{
	};

	public final static double[] ff_mpeg1_aspect =
	{ 0.0,
			1.0000,
			0.6735,
			0.7031,
			0.7615,
			0.8055,
			0.8437,
			0.8935,
			0.9157,
			0.9815,
			1.0255,
			1.0695,
			1.0950,
			1.1575,
			1.2015,
	};

	public final static int[][] ff_frame_rate_tab =
	{
	};

	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int size)
	{
		MPEG2CodecConfigInfo mpegCodecConfigInfo = new MPEG2CodecConfigInfo();
		
		// The bound size-5 keeps the four start-code bytes inside the range. The loop does not
		// stop after a match, so a later sequence header in the buffer is parsed again and
		// overwrites earlier values.
		for(int i=0;i<size-5;i++)
		{
			if (bytes[i+offset+0] == 0 &&
				bytes[i+offset+1] == 0 &&
				bytes[i+offset+2] == 1 &&
				bytes[i+offset+3] == (byte)0xb3) // sequence header
			{
				int remain = size-(i+4);
				if (remain <= 0)
					break;
				
				// Everything after the 00 00 01 B3 code, up to the end of the range, is copied so
				// that BitReader starts at the first header field. remain is size-(i+4).
				byte[] buff = new byte[remain];
				System.arraycopy(bytes, offset+i+4, buff, 0, buff.length);
				
				BitReader br = new BitReader(buff);
				mpegCodecConfigInfo.frameWidth = br.getInt(12);
				mpegCodecConfigInfo.frameHeight = br.getInt(12);
				mpegCodecConfigInfo.aspect_ratio_info = br.getInt(4);
				// An aspect index past the table leaves aspect_num and aspect_den at 0, which
				// later skips the display-width rescale.
				if (mpegCodecConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					mpegCodecConfigInfo.aspect_num = ff_mpeg2_aspect[mpegCodecConfigInfo.aspect_ratio_info][0];
					mpegCodecConfigInfo.aspect_den = ff_mpeg2_aspect[mpegCodecConfigInfo.aspect_ratio_info][1];
				}
				mpegCodecConfigInfo.frame_rate_index = br.getInt(4);
				// frameRate is set only when the index lies inside the table and the denominator
				// is positive. Otherwise it stays 0.0, with no exception and no division by zero.
				if (mpegCodecConfigInfo.frame_rate_index < ff_frame_rate_tab.length &&
					ff_frame_rate_tab[mpegCodecConfigInfo.frame_rate_index][1] > 0)
				{
					mpegCodecConfigInfo.frameRate = (double)(ff_frame_rate_tab[mpegCodecConfigInfo.frame_rate_index][0]) / (double)(ff_frame_rate_tab[mpegCodecConfigInfo.frame_rate_index][1]);
				}
				// Each loaded quantizer matrix is 64 eight-bit values, hence the 512-bit skips.
				br.skip(29);
				br.skip(1); // marker_bit
				
				if (br.getInt(1) > 0) // load_intra_quantizer_matrix
					br.skip(512);
				if (br.getInt(1) > 0) // load_non_intra_quantizer_matrix
					br.skip(512);
				
				// If the data ends here, the break keeps what was read so far and skips the
				// extension.
				if (br.remaining() <= 0)
					break;
				
				// sequence extension
				br.getInt(16);
				// The extension start code is read as two 16-bit halves. Only the second half is
				// compared with 0x1B5, and it must come with a 4-bit id of 1.
				int sext = br.getInt(16);
				int profile_escx = br.getInt(4);
				if (sext == 0x1B5 && profile_escx == 1)
				{
					mpegCodecConfigInfo.escx = br.getInt(1); // profile_and_level_indication
					mpegCodecConfigInfo.profile = br.getInt(3); // profile_and_level_indication
					mpegCodecConfigInfo.level = br.getInt(4); // profile_and_level_indication
					
					mpegCodecConfigInfo.progressive = (br.getInt(1) > 0)?true:false; // progressive_sequence
					br.skip(2); // chroma_format_id;
					int horiz_size_ext = br.getInt(2); // horizontal_size_extension;
					// A nonzero 2-bit extension supplies the size bits above bit 11. For example,
					// width 0x780 (1920) with extension 1 becomes 0x1780 (6016).
					if (horiz_size_ext > 0)
						mpegCodecConfigInfo.frameWidth = (horiz_size_ext << 12 | mpegCodecConfigInfo.frameWidth); 
					
					int vert_size_ext = br.getInt(2); // vertical_size_extension;
					if (vert_size_ext > 0)
						mpegCodecConfigInfo.frameHeight = (vert_size_ext << 12 | mpegCodecConfigInfo.frameHeight); 

					br.skip(12); // bit_rate_extension
					br.skip(1); // marker_bit
					br.skip(8); // vbv_buffer_size_extension;
					
					br.skip(1); // low_delay
					
					mpegCodecConfigInfo.ext_frame_num = br.getInt(2) + 1;
					mpegCodecConfigInfo.ext_frame_den = br.getInt(5) + 1;
				}
			}
		}
		
		mpegCodecConfigInfo.displayWidth = mpegCodecConfigInfo.frameWidth;
		mpegCodecConfigInfo.displayHeight = mpegCodecConfigInfo.frameHeight;
		
		// Example: height 576 with aspect 16/9 gives displayWidth 576*16/9 = 1024. Integer
		// division truncates the result.
		if (mpegCodecConfigInfo.aspect_num > 0 && mpegCodecConfigInfo.aspect_den > 0)
			mpegCodecConfigInfo.displayWidth = (mpegCodecConfigInfo.displayHeight * mpegCodecConfigInfo.aspect_num) / mpegCodecConfigInfo.aspect_den;
		
		return mpegCodecConfigInfo;
	}
	
	
	public static byte[] extractCodecBytes(RTPPacket videoPacket)
	{
		int size = videoPacket.getSize();
		
		byte[] data = videoPacket.toArray();
		if (data == null)
			return null;
		
		int spsStart = -1;
		int prevType = 0;
		boolean hasSps = false;
		int spsLen = 0;
		List<PacketFragment> naluList = new ArrayList<PacketFragment>(); 
		
		// Each start code whose fourth byte is 0xB0–0xBF, 0x00, 0x01 or 0xAF ends the unit begun
		// at the previous one (spsStart). A unit is classified only when it closes.
		for(int i=0;i<size-5;i++)
		{
			if (data[i+0] == 0x00 &&
				data[i+1] == 0x00 &&
				data[i+2] == 0x01 &&
				((data[i+3]&0xf0) == 0xb0 || data[i+3] == 0x00 || data[i+3] == 0x01 || data[i+3] == (byte)0xaf))
			{
				if (spsStart >= 0)
				{
					if (data[spsStart+0] == 0x00 &&
						data[spsStart+1] == 0x00 &&
						data[spsStart+2] == 0x01 &&
						(data[spsStart+3] == (byte)0xb3 || data[spsStart+3] == (byte)0xB5))
					{
						if (data[spsStart+3] == (byte)0xb3)
							hasSps = true;

						// A B3 unit is always kept. A B5 unit is kept only when the unit just
						// before it was a B3, which is what prevType being 1 records. So B3, B5,
						// B5 keeps the first two units and drops the third.
						if (data[spsStart+3] == (byte)0xb3 || prevType == 1)
						{
							naluList.add(new PacketFragment(data, spsStart, i-spsStart));
							spsLen += (i-spsStart);
						}
						prevType = (data[spsStart+3] == (byte)0xb3)?1:0;
					}
					else
						prevType = 0;
				}
				spsStart = i;
			}
		}
		
		// if last packet type is one we want
		if (spsStart >= 0 &&
			data[spsStart+0] == 0x00 &&
			data[spsStart+1] == 0x00 &&
			data[spsStart+2] == 0x01 &&
			(data[spsStart+3] == (byte)0xb3 || data[spsStart+3] == (byte)0xB5))
		{
			if (data[spsStart+3] == (byte)0xb3)
				hasSps = true;

			if (data[spsStart+3] == (byte)0xb3 || prevType == 1)
			{
				// The final unit has no start code after it, so it runs to size.
				naluList.add(new PacketFragment(data, spsStart, size-spsStart));
				spsLen += (size-spsStart);
			}
		}

		// Returns null when no B3 was seen, so an extension on its own is never returned.
		if (!hasSps || naluList.size() < 1)
			return null;
		
		// spsLen is the sum of the kept units' lengths, so the copy loop fills the array exactly,
		// in scan order.
		byte[] mpegConfigBytes = new byte[spsLen];
		
		int o = 0;
		for(Iterator<PacketFragment> i = naluList.iterator(); i.hasNext();)
		{
			PacketFragment pf = i.next();
			System.arraycopy(pf.getBuffer(), pf.getOffset(), mpegConfigBytes, o, pf.getLen());
			o += pf.getLen();
		}
		
		return mpegConfigBytes;
	}

	static long lastPacketTimecode = -1;
	/**
	 * Prints the packet's timecode and time offset, then each recognised start code with its byte
	 * offset, then a frame type taken from the picture headers.
	 */
	public static void debugPacket(RTPPacket videoPacket)
	{
		int size = videoPacket.getSize();
		byte[] data = videoPacket.toArray();
		if (data == null)
			return;
		
		Map<Long, String> nalMap = new HashMap<Long, String>();

		// The keys match start codes 00 00 01 xx written as numbers, such as 0x1b3.
		nalMap.put((long)0x1b7, Base64.concat(35 * 23, ""));
		nalMap.put((long)0x1b3, Base64.concat(-40 - 44, ""));
		nalMap.put((long)0x1b5, JSON.insert("", 42 - 25));
		nalMap.put((long)0x100, Base64.concat(295 / 53, ""));
		nalMap.put((long)0x101, JSON.insert("", 19 + 35));
		nalMap.put((long)0x1af, JSON.insert("", 117 - 107));
		nalMap.put((long)0x1b2, Base64.concat(39 - -6, ""));
		nalMap.put((long)0x1b8, Base64.concat(47 - -10, ""));
		
		
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 12 + 78)+videoPacket.getTimecode()+Base64.concat(-7 - -15, "")+videoPacket.getTimeoffset()+JSON.insert("", 415 / 66));
		
		int frameType = 2;
		for(int i=0;i<size-3;i++)
		{
			long type = BufferUtils.byteArrayToLong(data, i, 4);
			String name = nalMap.get(new Long(type));
			if (name != null)
				sb.append(name+Base64.concat(17 * 9, "")+i+"\n");
			
			if (data[i+0] == 0x00 &&
				data[i+1] == 0x00 &&
				data[i+2] == 0x01 &&
				(data[i+3] == 0x00)) // frame header
			{
				// Skips the 10-bit temporal_reference and reads the 3-bit picture type. Type 1
				// sets frame type 1 and types 3 or 4 set 3. Any other type leaves the previous
				// value, so a later header changes frameType only for types 1, 3 or 4.
				BitReader br = new BitReader(data, i+4, data.length-(i+4));
				br.skip(10); // temporal_reference
				int ptype = br.getInt(3);
				switch(ptype)
				{
					case 1:
						frameType = 1;
						break;
					case 3:
					case 4:
						frameType = 3;
						break;
				}
			}
		}
		sb.append(Base64.concat(53 - 6, ""));
		// Every occurrence of one fixed string in the report is replaced with FLVUtils' name for
		// frameType.
		System.out.println(sb.toString().replace(JSON.insert("", 51 - -24), FLVUtils.frameTypeToString(frameType)));
	}
	
	
	/**
	 * Splits a payload at picture headers, gives each part the frame type of its picture and sets
	 * millisecond timecodes from timecode and the frame rate. A payload with no picture header
	 * yields an empty list. A payload with exactly one picture header returns videoPacket itself,
	 * modified.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket videoPacket, long timecode)
	{
		List<RTPPacket> packets = new ArrayList<RTPPacket>();

		int size = videoPacket.getSize();
		byte[] data = videoPacket.toArray();
		if (data == null)
			return packets;
		
		int currentNALType = 2;

		int frame_rate_index = 0;
		int frameRateNum = 0;
		int frameRateDen = 0;
		int naluStart = 0;
		int naluStartSequence = -1;
		
		boolean refFrame1 = false;
		boolean refFrame2 = false;
		boolean nonRefFrame = false;
		int frames = 0;
		
		// Stepping by 3 still finds every 00 00 01, because one of its three bytes lands on a
		// checked position and a byte above 1 cannot be part of it. Only a 0 or 1 triggers a look
		// back of up to two bytes, and i is then moved to the pattern start.
		for(int i=0;i<size-3;i+=3)
		{
			// Skip to first byte of possible aligned byte pattern
			if ((data[i]&0xFF)>1) 
			{
				continue;
			}
			
			boolean foundPattern = false;
			for(int j=0;j<=2;j++) // shift back 2 to find pattern from skip
			{
				if (i < j)
					continue;
	
				if (data[i-j+0] == 0 && data[i-j+1] == 0 && data[i-j+2] == 1)
				{
					foundPattern = true;
					i -= j;
					break;
				}
			}
			
			if (!foundPattern)
				continue;

			if (data[i+0] == 0 &&
				data[i+1] == 0 &&
				data[i+2] == 1 &&
				data[i+3] == (byte)0xb3) // sequence header start
			{
				if (size-i >= 8)
				{
					// The frame-rate index is the low nibble of the fourth header byte, after the
					// 12+12+4 bits of width, height and aspect.
					frame_rate_index = (data[i+7]&0x0f);
					if (frame_rate_index < ff_frame_rate_tab.length)
					{
						frameRateNum = ff_frame_rate_tab[frame_rate_index][0];
						frameRateDen = ff_frame_rate_tab[frame_rate_index][1];
					}
				}

				// This makes the next emitted packet begin at this sequence header instead of at
				// naluStart.
				naluStartSequence = i;
			}
			
			if (data[i+0] == 0 &&
				data[i+1] == 0 &&
				data[i+2] == 1 &&
				data[i+3] == (byte)0xb5) // sequence extension start
			{
				int extension_type = 0;
				
				if (size-i >= 5)
					extension_type = ((data[i+4]>>4)&0x0f);
				
				if (extension_type == 1) // ext_frame
				{
					if (size-i >= 6)
					{
						int escx = ((data[i+4]>>3)&0x01);
						int profile = (data[i+4]&0x07);
						int level = ((data[i+5]>>4)&0x0f);
						int progressive = ((data[i+5]>>3)&0x01);
					}
				}
				else if (extension_type == 8) //picture coding
				{
					if (size-i >= 9)
					{
						// pcode_index 6 selects byte i+6. Its low two bits decide which of
						// refFrame1, refFrame2 or nonRefFrame is set.
						int pcode_index = 4+1+1;
						int ff_code = (data[i+pcode_index]&0x03);
						pcode_index += 1 + 1;
						int picture_structure = ((data[i+pcode_index]>>7)&0x01);
						
						if (ff_code == 1)
							refFrame1 = true;
						else if (ff_code == 2)
							refFrame2 = true;
						else
							nonRefFrame = true;
					}
				}
			}
			
			if (data[i+0] == 0 &&
				data[i+1] == 0 &&
				data[i+2] == 1 &&
				data[i+3] == 0) // frame header
			{
				int frameType = 2;
				if (size-i >= 6)
				{
					// The picture type is the 3 bits after the 10-bit temporal reference, i.e.
					// bits 5–3 of byte i+5, the same field debugPacket reads with BitReader.
					int ptype = ((data[i+5]>>3)&07);
					switch(ptype)
					{
						case 1:
							frameType = 1;
							break;
						case 3:
						case 4:
							frameType = 3;
							break;
					}
				}
				
				// the curr frame may be w/o reference
				// but the next frame may have reference required
				if (!nonRefFrame && !(!refFrame1 && !refFrame2) && !(refFrame1 && refFrame2))
					continue;
				
				// The check above folds a header into the current packet, keeping the flags, when
				// the extensions since the last split set exactly one of refFrame1 or refFrame2
				// and no nonRefFrame. Trace: header A splits, A's value 1 sets refFrame1, header B
				// is folded, B's value 2 sets refFrame2, and header C splits, so A and B go out as
				// one packet typed as A. The first header that is not folded emits nothing, so
				// bytes before it join the first packet.
				if (++frames > 1)
				{
					RTPPacket packet = videoPacket.clone();
					
					// use last NALU from packet
					if (naluStartSequence >= 0)
						naluStart = naluStartSequence;
	
					naluStartSequence = -1;
					
					packet.setFrameType(currentNALType);
					packet.clearFragments();
					packet.addFragment(new PacketFragment(data, naluStart, i-naluStart));
					packets.add(packet);		
				}
				
				refFrame1 = refFrame2 = nonRefFrame = false; 

				// The next split emits from this header, with this picture's type.
				naluStart = i;
				currentNALType = frameType;
			}
		}
		
		// With one picture the original packet is reused whole. With none, nothing is added.
		if (frames == 1)
		{
			videoPacket.setFrameType(currentNALType);
			videoPacket.clearFragments();
			videoPacket.addFragment(new PacketFragment(data, 0, size));
			packets.add(videoPacket);
		}
		else if (frames > 1)
		{
			// The last picture has no header after it, so it runs to size.
			RTPPacket packet = videoPacket.clone();
			packet.setFrameType(currentNALType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(data, naluStart, size-naluStart));
			packets.add(packet);		
			
			// A missing or out-of-table frame rate falls back to 25/1, i.e. 40 ms per packet.
			if (frameRateNum <= 0 || frameRateDen <= 0)
			{
				frameRateNum = 25;
				frameRateDen = 1;
			}
			
			// work backwards through the frames
			// when we reach B frame series, note the number, then on next key/P frame, back up number and times to compute frame timecode
			int bCount = 0;
			// Packet i gets timecode plus i frame durations. A packet of type other than 3 that is
			// followed by bCount type-3 packets gets a time offset of bCount+1 durations,
			// otherwise 0. At 25/1 with types 1,2,3,3 the timecodes are +0, +40, +80, +120 and the
			// offsets are 0, 120, 0, 0.
			for(int i=packets.size()-1;i>=0;i--)
			{
				RTPPacket p = packets.get(i);
				
				int pFrameType = p.getFrameType();
				
				long fTimecode = timecode + (i*frameRateDen*1000/frameRateNum);
				long nextFTimecode = fTimecode;
				
				if (pFrameType != 3)
				{
					fTimecode = timecode + (i*frameRateDen*1000/frameRateNum);
					int adjust = (bCount>0)?bCount+1:0;
					
					nextFTimecode = timecode + ((i+adjust)*frameRateDen*1000/frameRateNum);
					bCount = 0;
				}
				else
					bCount++;
					
				p.setTimecodeMillis(fTimecode);
				p.setTimeoffset(nextFTimecode - fTimecode);
			}
			
		}
		
		return packets;
	}

	/**
	 * Takes the frame type from the first picture header only: 1 for picture type 1, 3 for types 3
	 * or 4, otherwise 2. It then replaces the fragments with one covering the whole payload. It
	 * returns false only when the payload is null.
	 */
	public static boolean formatPacket(RTPPacket videoPacket, byte[] sps)
	{
		int size = videoPacket.getSize();
		byte[] data = videoPacket.toArray();
		if (data == null)
			return false;
		
		int currentNALType = 2;
		
		for(int i=0;i<size-5;i++)
		{
			if (data[i+0] == 0 &&
				data[i+1] == 0 &&
				data[i+2] == 1 &&
				data[i+3] == 00) // frame header
			{
				if (size-i >= 6)
				{
					int ptype = ((data[i+5]>>3)&07);
					switch(ptype)
					{
						case 1:
							currentNALType = 1;
							break;
						case 3:
						case 4:
							currentNALType = 3;
							break;
					}
				}

				break;
			}
		}
		
		videoPacket.setFrameType(currentNALType);
		videoPacket.clearFragments();

		videoPacket.addFragment(new PacketFragment(data, 0, size));
		
		return true;
	}
}
