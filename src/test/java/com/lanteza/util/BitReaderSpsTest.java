package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

public class BitReaderSpsTest
{
	@Test
	public void hevcSpsSizeIsReadWithExpGolombCodes()
	{
		// Each ue(v) value v is written as v+1 in binary, behind one zero for each bit after the
		// first. For example, 1920+1 is 11110000001, which has 11 bits and so takes ten leading
		// zeros.
		String sps = "0 100001 000000 001"		// NAL header: type 33 (SPS)
			+ "0000 000 1"						// vps id, max_sub_layers_minus1, temporal_id_nesting
			+ "00 0 00001" + "01100000000000000000000000000000" + "1011"	// profile space/tier/idc, compat flags, source flags
			+ "00000000000000000000000000000000000000000000" + "01011101"	// 44 reserved bits, level 93
			+ "1"								// sps_seq_parameter_set_id ue(0)
			+ "010"							// chroma_format_idc ue(1): 4:2:0
			+ "0000000000 11110000001"			// pic_width_in_luma_samples ue(1920)
			+ "0000000000 10001000001"			// pic_height_in_luma_samples ue(1088)
			+ "1 1 1 1 00101";					// conformance window: left, right, top 0, bottom 4
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		H265Utils.decodeSPS(info, new BitReader(BitReaderTest.bits(sps)));
		assertEquals(93, info.sps_profile_tier_level.general_level_idc);
		assertEquals(1920, info.pic_width_in_luma_samples);
		assertEquals(1088, info.pic_height_in_luma_samples);
		// The bottom offset of 4 is in 4:2:0 chroma units of 2 rows, so 1088 - 2 × 4 = 1080.
		assertEquals(1080, info.sps_adjHeight);
	}
}
