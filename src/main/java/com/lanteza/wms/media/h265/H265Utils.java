/*
 * Parses and builds HEVC decoder configuration records. decodeHVCC walks a record's NAL arrays,
 * unescapes each VPS and SPS and passes them to decodeVPS and decodeSPS, which fill one shared
 * H265CodecConfigInfo through a BitReader before postParse runs. codecConfigInfoToHVCC goes the
 * other way: it parses raw VPS and SPS units, such as those extractCodecConfigFromFrame collects,
 * for profile fields, then writes a 23-byte head and copies the raw sets in. The frame helpers all
 * walk length-prefixed NAL units, taking the type from bits 1-6 of each unit's first byte. Parser
 * errors are caught and logged, so callers get partly filled results.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the parsers write into caller-supplied or newly created info objects and
 * keep no state of their own between calls.
 */
public class H265Utils {
	/**
	 * Passed to the logger factory by every catch block, so parse errors are logged under this
	 * class.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";

	/**
	 * aspect_ratio_idc value that makes decodeSPS read an explicit 16-bit SAR width and height
	 * instead of looking one up in H264Utils.pixel_aspect.
	 */
	public static final int EXTENDED_SAR = 255;

	/**
	 * Width in bytes of each NAL unit's length prefix for the overloads that take no naluLenSize;
	 * it matches the prefix width codecConfigInfoToHVCC writes into byte 21 (low bits 3, read back
	 * as 3 + 1).
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;

	/**
	 * Number of bytes before the array-count byte in a configuration record; the byte just before
	 * the count (index 21) carries the length-prefix width, and codecConfigInfoToHVCC writes
	 * exactly this many bytes before the count.
	 */
	public static final int HVCC_HEADER_SIZE = 22;

	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";

	/**
	 * NAL unit type values, compared with (firstHeaderByte >> 1) & 0x3f; for example a first byte
	 * of 0x42 gives 0x21 = 33, an SPS.
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
    public static final int NAL_TYPE_SLICE_ORD_1 = 1;

    public static final int NAL_TYPE_SLICE_TSA_2 = 2;
    public static final int NAL_TYPE_SLICE_TSA_3 = 3;

    public static final int NAL_TYPE_SLICE_STSA_4 = 4;
    public static final int NAL_TYPE_SLICE_STSA_5 = 5;

    public static final int NAL_TYPE_SLICE_RADL_6 = 6;
    public static final int NAL_TYPE_SLICE_RADL_7 = 7;

    public static final int NAL_TYPE_SLICE_RASL_8 = 8;
    public static final int NAL_TYPE_SLICE_RASL_9 = 9;

    public static final int NAL_TYPE_SLICE_BLA_16 = 16;
    public static final int NAL_TYPE_SLICE_BLA_17 = 17;
    public static final int NAL_TYPE_SLICE_BLA_18 = 18;

    public static final int NAL_TYPE_SLICE_IDR_19 = 19;
    public static final int NAL_TYPE_SLICE_IDR_20 = 20;

    public static final int NAL_TYPE_SLICE_CRA = 21;

    public static final int NAL_TYPE_SLICE_VPS = 32;
    public static final int NAL_TYPE_SLICE_SPS = 33;
    public static final int NAL_TYPE_SLICE_PPS = 34;
    public static final int NAL_TYPE_SLICE_AUD = 35;

    public static final int NAL_TYPE_SLICE_EOS = 36;
    public static final int NAL_TYPE_SLICE_EOB = 37;
    public static final int NAL_TYPE_SLICE_FILLER = 38;

    public static final int NAL_TYPE_SLICE_SEI_39 = 39;
    public static final int NAL_TYPE_SLICE_SEI_40 = 40;

	/**
	 * Reads a profile-tier-level block from the reader's current position and returns it, leaving
	 * the reader just past the block so decodeSPS and decodeVPS can go on reading what follows.
	 * The hevcConfigInfo argument is not touched. subLayerMinus1 is the number of sub-layer
	 * entries to read, taken from the enclosing set's max_sub_layers_minus1 field.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo hevcConfigInfo, BitReader brSPS, int subLayerMinus1)
	{

		H265CodecConfigInfoProfileTierLevel ptl = new H265CodecConfigInfoProfileTierLevel();

		// The general part is always 96 bits: 2+1+5 profile bits, 32 compatibility flags, four
		// source and constraint flags, 44 reserved bits and an 8-bit level.
		ptl.general_profile_space 						= brSPS.getInt(2);
		ptl.general_tier_flag	  						= brSPS.getInt(1);
		ptl.general_profile_idc							= brSPS.getInt(5);
		for(int i=0;i<32;i++)
			ptl.general_profile_compatibility_flag[i] 	= brSPS.getInt(1);
		ptl.general_progressive_source_flag = brSPS.getInt(1);
		ptl.general_interlaced_source_flag = brSPS.getInt(1);
		ptl.general_non_packed_constraint_flag = brSPS.getInt(1);
		ptl.general_frame_only_constraint_flag = brSPS.getInt(1);
		ptl.general_reserved_zero_44bits 				= brSPS.getLong(44);
		ptl.general_level_idc							= brSPS.getInt(8);

		// With no sub-layers none of the sub_layer arrays are allocated and no further bits are
		// read, so they stay as the new object left them.
		if (subLayerMinus1 > 0) {
			ptl.sub_layer_profile_present_flag = new int[subLayerMinus1];
			ptl.sub_layer_level_present_flag =  new int[subLayerMinus1];

			for(int i=0;i<subLayerMinus1;i++)
			{
				ptl.sub_layer_profile_present_flag[i] = brSPS.getInt(1);
				ptl.sub_layer_level_present_flag[i]   = brSPS.getInt(1);
			}
		}

		// Pads the flag pairs out to eight two-bit slots, so this section is always 16 bits: with
		// subLayerMinus1 = 1, one pair is read above and seven 2-bit reserved values here. Slots
		// below subLayerMinus1 stay zero.
		if (subLayerMinus1 > 0) {
			ptl.reserved_zero_2bits = new int[8];
			for(int i=subLayerMinus1;i<8;i++)
				ptl.reserved_zero_2bits[i] = brSPS.getInt(2);
		}

		if (subLayerMinus1 > 0) {
			ptl.sub_layer_profile_space = new int[subLayerMinus1];
			ptl.sub_layer_tier_flag = new int[subLayerMinus1];
			ptl.sub_layer_profile_idc = new int[subLayerMinus1];
			ptl.sub_layer_profile_compatibility_flag = new int[subLayerMinus1][];
			ptl.sub_layer_progressive_source_flag = new int[subLayerMinus1];
			ptl.sub_layer_interlaced_source_flag = new int[subLayerMinus1];
			ptl.sub_layer_non_packed_constraint_flag = new int[subLayerMinus1];
			ptl.sub_layer_frame_only_constraint_flag = new int[subLayerMinus1];
			ptl.sub_layer_reserved_zero_44bits = new long[subLayerMinus1];
			ptl.sub_layer_level_idc = new int[subLayerMinus1];

			// Each sub-layer costs 88 bits when its profile flag is set and 8 more when its level
			// flag is set; entries whose flags are clear consume no bits and keep zero, and an
			// unset profile leaves that compatibility-flag row null.
			for(int i=0;i<subLayerMinus1;i++)
			{
				if (ptl.sub_layer_profile_present_flag[i] > 0)
				{
					ptl.sub_layer_profile_space[i] = brSPS.getInt(2);
					ptl.sub_layer_tier_flag[i]     = brSPS.getInt(1);
					ptl.sub_layer_profile_idc[i]   = brSPS.getInt(5);
					ptl.sub_layer_profile_compatibility_flag[i] = new int[32];

					for(int j=0;j<32;j++)
						ptl.sub_layer_profile_compatibility_flag[i][j] = brSPS.getInt(1);

					ptl.sub_layer_progressive_source_flag[i] = brSPS.getInt(1);
					ptl.sub_layer_interlaced_source_flag[i] = brSPS.getInt(1);
					ptl.sub_layer_non_packed_constraint_flag[i] = brSPS.getInt(1);
					ptl.sub_layer_frame_only_constraint_flag[i] = brSPS.getInt(1);
					ptl.sub_layer_reserved_zero_44bits[i] = brSPS.getLong(44);
				}

				if (ptl.sub_layer_level_present_flag[i] > 0)
					ptl.sub_layer_level_idc[i] = brSPS.getInt(8);
			}
		}

		return ptl;
	}

	/**
	 * Parses an unescaped SPS NAL unit, header included, into hevcConfigInfo: identity,
	 * profile-tier-level, chroma format, picture size with cropping, bit depths and, when present,
	 * the leading VUI fields. Most syntax between the bit depths and the VUI is read only to
	 * advance the reader and then dropped. Any failure, such as reading past the buffer, is caught
	 * and logged, leaving the fields set so far in place; the early returns on out-of-range counts
	 * likewise leave the VUI fields unset.
	 */
	public static void decodeSPS(H265CodecConfigInfo hevcConfigInfo, BitReader brSPS)
	{
		try
		{
			// The 6-, 6- and 3-bit reads that follow make up fifteen of the sixteen header bits,
			// so skip is expected to pass the leading bit; nal_unit_type is read only to move on.
			brSPS.skip();
			int nal_unit_type = brSPS.getInt(6);
			hevcConfigInfo.sps_nuh_layer_id 		 = brSPS.getInt(6);
			hevcConfigInfo.sps_nuh_temporal_id_plus1 = brSPS.getInt(3);

			hevcConfigInfo.sps_video_parameter_set_id         	  = brSPS.getInt(4);
			hevcConfigInfo.sps_max_sub_layers_minus1              = brSPS.getInt(3);
			hevcConfigInfo.sps_temporal_id_nesting_flag           = brSPS.getInt(1);
			// Must come before the exp-Golomb reads below, since the profile block sits between
			// the nesting flag and the SPS id and its length varies with the sub-layer count.
			hevcConfigInfo.sps_profile_tier_level           	  = decodeProfileTierLevel(hevcConfigInfo, brSPS, hevcConfigInfo.sps_max_sub_layers_minus1);
			hevcConfigInfo.sps_seq_parameter_set_id         	  = brSPS.readExpGolomb();
			hevcConfigInfo.chroma_format_idc                 	  = brSPS.readExpGolomb();

			// The separate-plane flag is present only for 4:4:4 content.
			if (hevcConfigInfo.chroma_format_idc == 3)
				hevcConfigInfo.separate_colour_plane_flag 		  = brSPS.getInt(1);

			// Sub-sampling factors convert conformance window offsets, given in chroma units, to
			// luma samples; a chroma_format_idc outside 0-3 leaves the previous factors in place.
			switch(hevcConfigInfo.chroma_format_idc)
			{
				case 0: // monochrome
					hevcConfigInfo.sps_subWidthC  = 1;
					hevcConfigInfo.sps_subHeightC = 1;
					break;
				case 1: // 4:2:0
					hevcConfigInfo.sps_subWidthC  = 2;
					hevcConfigInfo.sps_subHeightC = 2;
					break;
				case 2: // 4:2:2
					hevcConfigInfo.sps_subWidthC  = 2;
					hevcConfigInfo.sps_subHeightC = 1;
					break;
				case 3: // 4:4:4
					hevcConfigInfo.sps_subWidthC  = 1;
					hevcConfigInfo.sps_subHeightC = 1;
					break;
			}

			hevcConfigInfo.pic_width_in_luma_samples 	  = brSPS.readExpGolomb();
			hevcConfigInfo.pic_height_in_luma_samples 	  = brSPS.readExpGolomb();

			// When the flag is clear the four offsets are not read and keep whatever the info
			// object already holds.
			int conformance_window_flag = brSPS.getInt(1);
			if (conformance_window_flag > 0)
			{
				 hevcConfigInfo.conf_win_left_offset 	  = brSPS.readExpGolomb();
				 hevcConfigInfo.conf_win_right_offset 	  = brSPS.readExpGolomb();
				 hevcConfigInfo.conf_win_top_offset		  = brSPS.readExpGolomb();
				 hevcConfigInfo.conf_win_bottom_offset 	  = brSPS.readExpGolomb();
			}

			// Worked example: a 1920x1088 4:2:0 stream with conf_win_bottom_offset 4 gives
			// sps_cropBottom = 4 * 2 = 8 and sps_adjHeight = 1088 - 8 = 1080, while sps_adjWidth
			// stays 1920.
			hevcConfigInfo.sps_cropLeft   = hevcConfigInfo.conf_win_left_offset   * hevcConfigInfo.sps_subWidthC;
			hevcConfigInfo.sps_cropRight  = hevcConfigInfo.conf_win_right_offset  * hevcConfigInfo.sps_subWidthC;
			hevcConfigInfo.sps_cropTop    = hevcConfigInfo.conf_win_top_offset    * hevcConfigInfo.sps_subHeightC;
			hevcConfigInfo.sps_cropBottom = hevcConfigInfo.conf_win_bottom_offset * hevcConfigInfo.sps_subHeightC;

			hevcConfigInfo.sps_adjWidth   = hevcConfigInfo.pic_width_in_luma_samples  - (hevcConfigInfo.sps_cropLeft + hevcConfigInfo.sps_cropRight);
			hevcConfigInfo.sps_adjHeight  = hevcConfigInfo.pic_height_in_luma_samples - (hevcConfigInfo.sps_cropTop  + hevcConfigInfo.sps_cropBottom);

			hevcConfigInfo.sps_bit_depth_luma_minus8 	      = brSPS.readExpGolomb();
			hevcConfigInfo.sps_bit_depth_chroma_minus8 	  	  = brSPS.readExpGolomb();
			hevcConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4 = brSPS.readExpGolomb();

			int sub_layer_ordering_info_present_flag = brSPS.getInt(1);

			// With the ordering flag clear only the highest sub-layer's triple is coded: for
			// sps_max_sub_layers_minus1 = 2 the loop runs once (i = 2) instead of three times. The
			// values are discarded.
			for (int i = (sub_layer_ordering_info_present_flag > 0 ? 0 : hevcConfigInfo.sps_max_sub_layers_minus1); i <= hevcConfigInfo.sps_max_sub_layers_minus1; ++i)
			{
				int sps_max_dec_pic_buffering_minus1 = brSPS.readExpGolomb();
				int sps_num_reorder_pics = brSPS.readExpGolomb();
				int sps_max_latency_increase = brSPS.readExpGolomb();
			}


			// Coding block and transform sizes are read only to keep the reader aligned for the
			// later fields.
			int log2_min_luma_coding_block 					 	  = brSPS.readExpGolomb();
			int log2_max_luma_coding_block 				 	  	  = brSPS.readExpGolomb();
			int log2_min_transform_block 				 		  = brSPS.readExpGolomb();
			int sps_max_transform_block							  = brSPS.readExpGolomb();
			int max_transform_hierarchy_depth_inter 			  = brSPS.readExpGolomb();
			int max_transform_hierarchy_depth_intra 			  = brSPS.readExpGolomb();

			int scaling_list_enabled_flag = brSPS.getInt(1);
			if (scaling_list_enabled_flag > 0)
			{
				int sps_scaling_list_data_present_flag = brSPS.getInt(1);

				if (sps_scaling_list_data_present_flag > 0)
				{
					// Skips an explicit scaling list: sizeIds 0-2 have six matrices and sizeId 3
					// has two. A matrix either reads one predicted-delta value or, when coded, an
					// optional DC value (sizeId above 1) plus coefNum signed deltas, where coefNum
					// is 16 for sizeId 0 and 64 from sizeId 1 up (1 << 8 = 256 is capped to 64).
					for (int sizeId = 0; sizeId < 4; ++sizeId)
					{
						for (int matrixId = 0; matrixId < (sizeId == 3 ? 2 : 6); ++matrixId)
						{
							int scaling_list_pred_mode_flag = brSPS.getInt(1);
					        if (scaling_list_pred_mode_flag == 0)
					            brSPS.readExpGolomb();
							else
							{
								  int coefNum = Math.min(64, 1 << (4 + (sizeId << 1)));
					              int nextCoef = 8;
					              if (sizeId > 1) {
					                int scaling_list_dc_coef_minus8 = brSPS.readExpGolombSigned();
					              }
					              for (int i = 0; i < coefNum; i++) {
					                int scaling_list_delta_coef = brSPS.readExpGolombSigned();
					              }
							}
						}
					}
				}
			}

			int amp_enabled_flag = brSPS.getInt(1);
			int sample_adaptive_offset_enabled_flag = brSPS.getInt(1);
			int pcm_enabled_flag = brSPS.getInt(1);

			// PCM parameters are consumed only when PCM is enabled: two 4-bit depths, two
			// exp-Golomb sizes and one flag.
			if (pcm_enabled_flag > 0)
			{
				  int pcm_sample_bit_depth_luma_minus1 = brSPS.getInt(4);
				  int pcm_sample_bit_depth_chroma_minus1 = brSPS.getInt(4);
				  int log2_min_pcm_luma_coding_block_size_minus3 = brSPS.readExpGolomb();
				  int log2_max_pcm_luma_coding_block_size_minus3 = brSPS.readExpGolomb();
				  int pcm_loop_filter_disabled_flag = brSPS.getInt(1);
			}

			int num_short_term_ref_pic_sets = brSPS.readExpGolomb();
			// Counts above 64 end parsing here, before the loops below; the VUI fields are then
			// never reached.
			if (num_short_term_ref_pic_sets < 0 || num_short_term_ref_pic_sets > 64)
				return;
			if (num_short_term_ref_pic_sets > 0)
			{
				// num_delta_pocs records negative plus positive pictures for each directly coded
				// set, so a later predicted set knows how many flag groups its reference set has.
				int num_delta_pocs[] = new int[num_short_term_ref_pic_sets];

	            for (int idx = 0; idx < num_short_term_ref_pic_sets; idx++)
	            {
		        	  // Set 0 never reads a prediction flag, so it is always coded directly.
		        	  int inter_ref_pic_set_prediction_flag = 0;
			          if (idx > 0)
			                inter_ref_pic_set_prediction_flag = brSPS.getInt(1);

			          if (inter_ref_pic_set_prediction_flag > 0)
			          {
			              int delta_idx_minus1 = 0;
			              if (idx == num_short_term_ref_pic_sets)
			            	  delta_idx_minus1 = brSPS.readExpGolomb();

			                int delta_rps_sign = brSPS.getInt(1);
			                int abs_delta_rps_minus1 = brSPS.readExpGolomb();
			                // The predicted set refers back delta_idx_minus1 + 1 sets; with the
			                // delta at 0, idx 3 uses set 2 and reads num_delta_pocs[2] + 1 flag
			                // groups of one or two bits each.
			                int ref_rps_idx = idx - (1 + delta_idx_minus1);

			                for (int j = 0; j <= num_delta_pocs[ref_rps_idx]; j++)
			                {
			                    int used_by_curr_pic_flag = brSPS.getInt(1);
			                    if (used_by_curr_pic_flag == 0)
			                    {
			                       int use_delta_flag = brSPS.getInt(1);
			                    }
			                }
	            	}
			        else
			        {
		                int num_negative_pics = brSPS.readExpGolomb();
		                int num_positive_pics = brSPS.readExpGolomb();
		                // Each list is capped at 16 entries; a larger value ends parsing.
		                if (num_negative_pics < 0 || num_negative_pics > 16 || num_positive_pics < 0 || num_positive_pics > 16)
		                	return;

		                num_delta_pocs[idx] = num_negative_pics + num_positive_pics;
		                for (int i = 0; i < num_negative_pics; i++)
		                {
		                     int prev = brSPS.readExpGolomb();
		                     int used_by_curr_pic_s0_flag = brSPS.getInt(1);
		                }

		                for (int i = 0; i < num_positive_pics; i++)
		                {
		                     int prev = brSPS.readExpGolomb();
		                     int used_by_curr_pic_s1_flag = brSPS.getInt(1);
		                }
		        	}
	            }
			}

			// Long-term reference entries are read and dropped, and a size above 32 ends parsing.
			int long_term_ref_pics_present_flag = brSPS.getInt(1);
			if (long_term_ref_pics_present_flag > 0)
			{
				int long_term_ref_pic_set_size = brSPS.readExpGolomb();
				if (long_term_ref_pic_set_size < 0 || long_term_ref_pic_set_size > 32)
					return;
				for (int i = 0; i < long_term_ref_pic_set_size; ++i)
				{
					int lt_refs = brSPS.readExpGolomb();
					int used_by_curr_pic_lt_sps_flag = brSPS.getInt(1);
				}
			}

			int sps_temporal_mvp_enable_flag = brSPS.getInt(1);
			int sps_strong_intra_smoothing_enable_flag = brSPS.getInt(1);
			int vui_parameters_present_flag = brSPS.getInt(1);
			// VUI values go into a fresh vuiProfile object only when the flag is set; otherwise
			// vuiProfile is left as it was.
			if (vui_parameters_present_flag > 0)
			{
				hevcConfigInfo.vuiProfile = new H265CodecConfigInfoVUIProfile();

				hevcConfigInfo.vuiProfile.aspect_ratio_info_present_flag = brSPS.getInt(1);

				int aspect_ratio_idc = 0;
				if (hevcConfigInfo.vuiProfile.aspect_ratio_info_present_flag > 0)
				{
					aspect_ratio_idc = brSPS.getInt(8);
					hevcConfigInfo.vuiProfile.aspect_ratio_idc = aspect_ratio_idc;
					// Example: idc 255 reads two 16-bit values, so a 4:3 SAR arrives as 4 and 3;
					// any other idc indexes H264Utils.pixel_aspect, and an index past that table's
					// end throws and is caught below, ending the parse.
					if(aspect_ratio_idc == EXTENDED_SAR)
					{
						hevcConfigInfo.vuiProfile.sar_width =  brSPS.getInt(16);
						hevcConfigInfo.vuiProfile.sar_height =  brSPS.getInt(16);
					}
					else
					{
						hevcConfigInfo.vuiProfile.sar_width =  H264Utils.pixel_aspect[aspect_ratio_idc][0];
						hevcConfigInfo.vuiProfile.sar_height =  H264Utils.pixel_aspect[aspect_ratio_idc][1];
					}
				}

				int overscan_info_present_flag = brSPS.getInt(1);
				if (overscan_info_present_flag > 0)
					hevcConfigInfo.vuiProfile.overscan_appropriate_flag = brSPS.getInt(1);

				// Colour description is nested inside the video signal block and read only when
				// both flags are set.
				hevcConfigInfo.vuiProfile.video_signal_type_present_flag = brSPS.getInt(1);
				if (hevcConfigInfo.vuiProfile.video_signal_type_present_flag > 0)
				{
					hevcConfigInfo.vuiProfile.video_format = brSPS.getInt(3);
					hevcConfigInfo.vuiProfile.video_full_range_flag = brSPS.getInt(1);
					hevcConfigInfo.vuiProfile.colour_description_present_flag = brSPS.getInt(1);
					if (hevcConfigInfo.vuiProfile.colour_description_present_flag > 0)
					{
						hevcConfigInfo.vuiProfile.colour_primaries = brSPS.getInt(8);
						hevcConfigInfo.vuiProfile.transfer_characteristics = brSPS.getInt(8);
						hevcConfigInfo.vuiProfile.matrix_coeffs = brSPS.getInt(8);
					}
				}

				hevcConfigInfo.vuiProfile.chroma_loc_info_present_flag = brSPS.getInt(1);
				if (hevcConfigInfo.vuiProfile.chroma_loc_info_present_flag > 0)
				{
					hevcConfigInfo.vuiProfile.chroma_sample_loc_type_top_field = brSPS.readExpGolomb();
					hevcConfigInfo.vuiProfile.chroma_sample_loc_type_bottom_field = brSPS.readExpGolomb();
				}

				hevcConfigInfo.vuiProfile.neutral_chroma_indication_flag = brSPS.getInt(1);
				hevcConfigInfo.vuiProfile.field_seq_flag = brSPS.getInt(1);
				hevcConfigInfo.vuiProfile.frame_field_info_present_flag = brSPS.getInt(1);

				hevcConfigInfo.vuiProfile.default_display_window_flag = brSPS.getInt(1);
				if (hevcConfigInfo.vuiProfile.default_display_window_flag > 0)
				{
					hevcConfigInfo.vuiProfile.def_disp_win_left_offset = brSPS.readExpGolomb();
					hevcConfigInfo.vuiProfile.def_disp_win_right_offset = brSPS.readExpGolomb();
					hevcConfigInfo.vuiProfile.def_disp_win_top_offset = brSPS.readExpGolomb();
					hevcConfigInfo.vuiProfile.def_disp_win_bottom_offset = brSPS.readExpGolomb();
				}

				// The VUI is read up to and including the timing info; fields after it are not
				// parsed.
				hevcConfigInfo.vuiProfile.vui_timing_info_present_flag = brSPS.getInt(1);
				if (hevcConfigInfo.vuiProfile.vui_timing_info_present_flag > 0)
				{
					hevcConfigInfo.vuiProfile.vui_num_units_in_tick = brSPS.getInt(32);
					hevcConfigInfo.vuiProfile.vui_time_scale = brSPS.getInt(32);
					hevcConfigInfo.vuiProfile.vui_poc_proportional_to_timing_flag = brSPS.getInt(1);
				}
			}

		}
		catch (Exception e) {
			// Logs and swallows the exception, so decodeHVCC and codecConfigInfoToHVCC go on with
			// whatever was filled in.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(43 * 39, ""), e);
		}
	}

	/**
	 * Parses an unescaped VPS NAL unit into the vps_ fields of hevcConfigInfo, the same object
	 * decodeSPS fills, so calling both leaves one object describing the stream. It reads the
	 * header, layer counts, profile-tier-level and, if present, timing; the ordering and layer-set
	 * sections are read only to reach the timing fields.
	 */
	public static void decodeVPS(H265CodecConfigInfo hevcConfigInfo, BitReader brVPS)
	{
		try
		{
			// As in decodeSPS, the three reads after skip cover the remaining fifteen bits of the
			// two-byte NAL header.
			brVPS.skip();
			int nal_unit_type = brVPS.getInt(6);
			hevcConfigInfo.vps_nuh_layer_id             = brVPS.getInt(6);
			hevcConfigInfo.vps_nuh_temporal_id_plus1    = brVPS.getInt(3);

			hevcConfigInfo.vps_video_parameter_set_id       = brVPS.getInt(4);
			hevcConfigInfo.vps_reserved_three_2bits         = brVPS.getInt(2);
			hevcConfigInfo.vps_max_layers_minus1            = brVPS.getInt(6);
			hevcConfigInfo.vps_max_sub_layers_minus1        = brVPS.getInt(3);
			hevcConfigInfo.vps_temporal_id_nesting_flag     = brVPS.getInt(1);
			// Sixteen reserved bits sit between the nesting flag and the profile block and must be
			// consumed for the block to line up.
			hevcConfigInfo.vps_reserved_0xffff_16bits       = brVPS.getInt(16);
			hevcConfigInfo.vps_profile_tier_level           = decodeProfileTierLevel(hevcConfigInfo, brVPS, hevcConfigInfo.vps_max_sub_layers_minus1);

			int vps_sub_layer_ordering_info_present_flag = brVPS.getInt(1);

			for(int i = (vps_sub_layer_ordering_info_present_flag > 0 ? 0 : hevcConfigInfo.vps_max_sub_layers_minus1); i <= hevcConfigInfo.vps_max_sub_layers_minus1; i++)
			{
				int vps_max_dec_pic_buffering_minus1 = brVPS.readExpGolomb();
				int vps_max_num_reorder_pics = brVPS.readExpGolomb();
				int vps_max_latency_increase = brVPS.readExpGolomb();
			}

			int vps_max_layer_id = brVPS.getInt(6);
			int vps_num_layer_sets_minus1 = brVPS.readExpGolomb();
			// Layer-set counts above 1023 end parsing before the nested loop, which reads
			// vps_num_layer_sets_minus1 * (vps_max_layer_id + 1) flags; for 2 and 0 that is two
			// bits.
			if (vps_num_layer_sets_minus1 < 0 || vps_num_layer_sets_minus1 > 1023)
				return;

			for(int i = 1; i <= vps_num_layer_sets_minus1 ; i++)
			{
				for(int j = 0; j <= vps_max_layer_id ; j++)
				{
					 int layer_id_included_flag = brVPS.getInt(1);
				}
			}

			int vps_timing_info_present_flag = brVPS.getInt(1);
			if (vps_timing_info_present_flag > 0)
			{
				hevcConfigInfo.vps_num_units_in_tick = brVPS.getInt(32);
				hevcConfigInfo.vps_time_scale = brVPS.getInt(32);
				hevcConfigInfo.vps_poc_proportional_to_timing_flag = brVPS.getInt(1);

				// The tick-difference value follows only when POC is proportional to timing.
				if (hevcConfigInfo.vps_poc_proportional_to_timing_flag > 0)
					 hevcConfigInfo.vps_num_ticks_poc_diff_one_minus1 = brVPS.readExpGolomb();
			}
		}
		catch (Exception e) {
			// Failures are logged and the fields read so far stay set.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(1019 / 163, ""), e);
		}
	}

	/**
	 * Decodes the whole buffer as one configuration record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] buffer)
	{
		return decodeHVCC(buffer, 0, buffer.length);
	}

	/**
	 * Decodes from offset to the end of the buffer.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] buffer, int offset)
	{
		return decodeHVCC(buffer, offset, buffer.length - offset);
	}

	/**
	 * Reads the length-prefix width and the VPS and SPS of a configuration record into a new
	 * H265CodecConfigInfo, then calls postParse; PPS arrays and other types are stepped over.
	 * headerSize is the read position relative to offset, and every bounds check compares it with
	 * size. It never returns null: on error the partly filled object comes back after logging.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] buffer, int offset, int size)
	{
		H265CodecConfigInfo codecConfigInfo = new H265CodecConfigInfo();

		int numOfArrays = 0;
		int numNalus = 0;
		int nalSize = 0;
		byte[] nalBuff = null;
		int headerSize = HVCC_HEADER_SIZE;

		try
		{
			// A record of 23 bytes or fewer yields an empty info object that still goes through
			// postParse.
			if(headerSize+1 <  size) {

				// The low three bits of byte 21 plus one give the prefix width: a byte ending in
				// binary 011 gives 4, the value codecConfigInfoToHVCC writes.
				codecConfigInfo.nalUnitLen  = 1 + (buffer[offset+headerSize-1] & 0x07);
				// The count byte is read signed, so a value above 127 becomes negative and no
				// arrays are read.
				numOfArrays = buffer[offset+headerSize];
				headerSize+=1;

				for(int i=0;i<numOfArrays && headerSize+3<size;i++) {

					// Each array header is one type byte and a two-byte count, hence the
					// headerSize + 3 guard; each unit then starts with a two-byte length.
					int nalArrayType = buffer[offset+headerSize];
					headerSize+=1;

					numNalus = BufferUtils.byteArrayToInt(buffer, offset+headerSize, 2);
					headerSize+=2;

					for(int j=0;j<numNalus && headerSize+2<size;j++) {
						nalSize = BufferUtils.byteArrayToInt(buffer, offset+headerSize, 2);
						headerSize+=2;
						// A unit running past size ends this array's units without advancing; the
						// outer loop carries on from the current position.
						if (headerSize + nalSize > size)
							break;

						// The type sits in the array byte's low six bits, e.g. 0xA0 & 0x3f = 32
						// (VPS) and 0xA1 gives 33 (SPS).
						int nalType = nalArrayType & 0x3f;
						switch(nalType) {
							case NAL_TYPE_SLICE_VPS : // VPS
							{
								// Parsing needs the unescaped payload, so each set is copied
								// through H264Utils.nalUnescape before a BitReader is built on it;
								// the record bytes stay as they are.
								nalBuff = H264Utils.nalUnescape(buffer, offset+headerSize, nalSize);
								BitReader brSPS = new BitReader(nalBuff, 0,nalBuff.length);

								decodeVPS(codecConfigInfo, brSPS);
							}
								break;
							case NAL_TYPE_SLICE_SPS: // SPS
							{
								nalBuff = H264Utils.nalUnescape(buffer, offset+headerSize, nalSize);
								BitReader brSPS = new BitReader(nalBuff, 0,nalBuff.length);
								decodeSPS(codecConfigInfo, brSPS);
							}
								break;
						}

						// The advance by nalSize happens for every unit, parsed or not, which is
						// how PPS and other types are stepped over.
						headerSize+=nalSize;
					}
				}
			}

			// postParse runs after both parameter sets so it sees the combined VPS and SPS values.
			codecConfigInfo.postParse();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 982 / 207), e);
		}

		return codecConfigInfo;
	}

	/**
	 * Splits a configuration record into raw copies of its VPS, SPS and PPS units, added to an
	 * H265CodecConfigParts in record order. Unlike decodeHVCC the units are copied as stored,
	 * escaped and header included, and nothing is parsed. The prefix-width byte is not read here.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] buffer, int offset, int size)
	{
		H265CodecConfigParts result = new H265CodecConfigParts();

		int numOfArrays = 0;
		int numNalus = 0;
		int nalSize = 0;
		byte[] nalBuff = null;
		int headerSize = HVCC_HEADER_SIZE;

		int vspCount = 0;
		int spsCount = 0;
		int ppsCount = 0;

		try
		{
			// The outer while re-reads an array count whenever bytes remain after the declared
			// arrays; each pass advances headerSize by at least one, so the loop ends.
			while(headerSize+1 <  size) {

				numOfArrays = buffer[offset+headerSize];
				headerSize+=1;

				// Same bounds as decodeHVCC: three bytes for an array header, two for each unit
				// length, and a unit that would run past size ends that array.
				for(int i=0;i<numOfArrays && headerSize+3<size;i++) {

					int nalArrayType = buffer[offset+headerSize];
					headerSize+=1;

					numNalus = BufferUtils.byteArrayToInt(buffer, offset+headerSize, 2);
					headerSize+=2;

					for(int j=0;j<numNalus && headerSize+2<size;j++) {
						nalSize = BufferUtils.byteArrayToInt(buffer, offset+headerSize, 2);
						headerSize+=2;
						if (headerSize + nalSize > size)
							break;

						// Types other than VPS, SPS and PPS are stepped over by the nalSize
						// advance below.
						int nalType = nalArrayType & 0x3f;
						switch(nalType) {
							case NAL_TYPE_SLICE_VPS : // VPS
								vspCount++;
								nalBuff = new byte[nalSize];
								System.arraycopy(buffer, offset+headerSize, nalBuff, 0, nalSize);
								result.addVPS(nalBuff);
								break;
							case NAL_TYPE_SLICE_SPS: // SPS
								spsCount++;
								nalBuff = new byte[nalSize];
								System.arraycopy(buffer, offset+headerSize, nalBuff, 0, nalSize);
								result.addSPS(nalBuff);
								break;
							case NAL_TYPE_SLICE_PPS: // PPS
								ppsCount++;
								nalBuff = new byte[nalSize];
								System.arraycopy(buffer, offset+headerSize, nalBuff, 0, nalSize);
								result.addPPS(nalBuff);
								break;
						}

						headerSize+=nalSize;
					}
				}
			}

		}
		catch (Exception e) {
			// On error the parts collected so far are still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 27 + 91), e);
		}

		return result;
	}

	/**
	 * Builds a configuration record from raw VPS, SPS and PPS units such as those
	 * extractCodecConfigFromFrame returns. It sizes the buffer from the unit lengths, parses the
	 * VPS and SPS only for the profile, chroma and bit-depth fields, then writes the 22-byte head,
	 * the array count and one array per set, copying the units unchanged. It returns null when VPS
	 * or SPS is missing or when no profile-tier-level is available.
	 */
	public static final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		byte[] result = null;

		// Both VPS and SPS are required; without either the method returns null.
		if (codecConfigInfo.vps == null || codecConfigInfo.sps == null)
			return result;

		H265CodecConfigInfo hevcConfigInfo = new H265CodecConfigInfo();

		int numOfArrays = 0;
		// Size is worked out before writing: 22 head bytes plus the count byte, 5 + length for the
		// VPS and SPS arrays (type byte, count, length), and for PPS 3 bytes once plus 2 + length
		// each. Example: VPS 24, SPS 40, PPS 7 and 8 gives 23 + 29 + 45 + 9 + 10 + 3 = 119.
		int headerSize = HVCC_HEADER_SIZE;
		headerSize+=1;

		if (codecConfigInfo.vps != null)
		{
			headerSize+=(5 + codecConfigInfo.vps.length);
			numOfArrays++;

			// The parse uses an unescaped copy, while the record receives the original bytes
			// below.
			byte[] buf = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
			BitReader frParserVPS = new BitReader(buf,0,buf.length);
			decodeVPS(hevcConfigInfo, frParserVPS);
		}

		if (codecConfigInfo.sps != null)
		{
			headerSize+=(5 + codecConfigInfo.sps.length);
			numOfArrays++;

			byte[] buf = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			BitReader frParserSPS = new BitReader(buf,0,buf.length);
			decodeSPS(hevcConfigInfo, frParserSPS);
		}

		// With an empty PPS list nothing is added here, and the write loop below writes no PPS
		// array either, so the size still matches.
		if (codecConfigInfo.ppss != null)
		{
			for(byte[] ppss : codecConfigInfo.ppss)
			{
				headerSize+=(2 + ppss.length);
			}
			if (codecConfigInfo.ppss.size() > 0)
			{
				headerSize+=3;
				numOfArrays++;
			}
		}

		H265CodecConfigInfoProfileTierLevel mProfileTier = hevcConfigInfo.getProfileTier();
		if (mProfileTier == null)
			return result;

		// Fields the parsed sets do not supply are written as zero.
		int segmentationIdc = 0;
		int parallelismType = 0;
		int chromaFormat = hevcConfigInfo.chroma_format_idc;
		int bitDepthLumaMinus8 = hevcConfigInfo.sps_bit_depth_luma_minus8;
		int bitDepthChromaMinus8 = hevcConfigInfo.sps_bit_depth_chroma_minus8;
		int avgFrameRate = 0;
		int constantFrameRate = 0;
		int temporalIdNested = hevcConfigInfo.sps_temporal_id_nesting_flag;

		result = new byte[headerSize];

		int byteCount = 0;
		// Byte 0 is the version, 1; byte 1 packs profile space into bits 7-6, tier into bit 5 and
		// profile idc into bits 4-0.
		result[byteCount] = 1;
		byteCount++;

		result[byteCount] = (byte)((mProfileTier.general_profile_space << 6) | (mProfileTier.general_tier_flag << 5) | mProfileTier.general_profile_idc);
		byteCount++;

		// Compatibility flags are written big-endian over bytes 2-5.
		int compatibilityFlagsTemp = mProfileTier.getCompatibilityFlags();

		result[byteCount] = (byte)((compatibilityFlagsTemp >> 24) & 0xff);
		byteCount++;
		result[byteCount] = (byte)((compatibilityFlagsTemp >> 16) & 0xff);
		byteCount++;
		result[byteCount] = (byte)((compatibilityFlagsTemp >> 8) & 0xff);
		byteCount++;
		result[byteCount] = (byte)(compatibilityFlagsTemp & 0xff);
		byteCount++;

		// Byte 6 holds the four source and constraint flags in its top bits; its low four bits and
		// the five zero bytes after it make up 44 reserved bits written as zero.
		result[byteCount] = (byte)((mProfileTier.general_progressive_source_flag << 7) | (mProfileTier.general_interlaced_source_flag << 6) | (mProfileTier.general_non_packed_constraint_flag  << 5) | (mProfileTier.general_frame_only_constraint_flag << 4));
		byteCount++;

		byte[] reservedBytes = new byte[5];
		System.arraycopy(reservedBytes, 0, result, byteCount, reservedBytes.length);
		byteCount+=reservedBytes.length;

		// Byte 12 is the level.
		result[byteCount] = (byte)(mProfileTier.general_level_idc);
		byteCount++;

		// Bytes 13-20 pair each small value with fixed high bits set to one: 4 bits above the
		// 12-bit segmentationIdc, 6 above parallelismType and chromaFormat, 5 above each bit
		// depth, then avgFrameRate as two big-endian bytes.
		result[byteCount] = (byte) (0xf0 | segmentationIdc >> 8);
		byteCount++;

		result[byteCount] = (byte) (segmentationIdc & 0xff);
		byteCount++;

		result[byteCount] = (byte) (0xfc | parallelismType);
		byteCount++;

		result[byteCount] = (byte) (0xfc | chromaFormat);
		byteCount++;

		result[byteCount] = (byte) (0xf8 | bitDepthLumaMinus8);
		byteCount++;

		result[byteCount] = (byte) (0xf8 | bitDepthChromaMinus8);
		byteCount++;

		result[byteCount] = (byte) (avgFrameRate >> 8);
		byteCount++;

		result[byteCount] = (byte) (avgFrameRate & 0xff);
		byteCount++;

		// Byte 21 ends in binary 11, which decodeHVCC reads back as a 4-byte length prefix;
		// temporalIdNested is shifted into both bit 3 and bit 2, and constantFrameRate sits at bit
		// 6.
		result[byteCount] = (byte) ((constantFrameRate << 6) | (temporalIdNested << 3) | (temporalIdNested << 2) | 3);
		byteCount++;

		// Byte 22 is the array count computed above, so writing ends exactly at headerSize.
		result[byteCount] = (byte) numOfArrays;
		byteCount++;

		if (codecConfigInfo.vps != null)
		{
			byte[] vps = codecConfigInfo.vps;
			// Array byte: 0x80 sets the top bit and the low six bits take the type from the unit's
			// first byte, e.g. 0x40 >> 1 = 0x20 gives 0xA0 for a VPS. Each of these arrays holds
			// one unit.
			result[byteCount] = (byte) (0x80 | (vps[0] >> 1) & 0x3f);
			byteCount++;
			BufferUtils.intToByteArray(1, result, byteCount, 2);
			byteCount+=2;
			BufferUtils.intToByteArray(vps.length, result, byteCount, 2);
			byteCount+=2;
			System.arraycopy(vps, 0, result, byteCount, vps.length);
			byteCount+=vps.length;
		}

		if (codecConfigInfo.sps != null)
		{
			byte[] sps = codecConfigInfo.sps;
			result[byteCount] = (byte) (0x80 | (sps[0] >> 1) & 0x3f);
			byteCount++;
			BufferUtils.intToByteArray(1, result, byteCount, 2);
			byteCount+=2;
			BufferUtils.intToByteArray(sps.length, result, byteCount, 2);
			byteCount+=2;
			System.arraycopy(sps, 0, result, byteCount, sps.length);
			byteCount+=sps.length;
		}

		if (codecConfigInfo.ppss != null)
		{
			boolean first = true;
			for(byte[] pps : codecConfigInfo.ppss)
			{
				if (first)
				{
					// All PPS units share one array; its type byte comes from the first PPS and
					// its count is the list size, both written once before the per-unit lengths.
					result[byteCount] = (byte) (0x80 | (pps[0] >> 1) & 0x3f);
					byteCount++;
					first = false;
					BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), result, byteCount, 2);
					byteCount+=2;
				}

				BufferUtils.intToByteArray(pps.length, result, byteCount, 2);
				byteCount+=2;
				System.arraycopy(pps, 0, result, byteCount, pps.length);
				byteCount+=pps.length;
			}
		}

		return result;
	}

	/**
	 * Returns an FLV frame type for a payload of length-prefixed NAL units, 2 unless a unit
	 * changes it. Each IDR unit sets 1, and an access-unit delimiter sets 1 or 3 from its first
	 * byte after the two-byte header; later units override earlier ones, so an AUD giving 3
	 * followed by an IDR ends as 1.
	 */
	public static final int extractFrameType(byte[] buf, int offset, int payloadSize, int naluLenSize)
	{
		// FLV frame types: 1 key frame, 2 inter frame, 3 disposable inter frame
		int frameType = 2;

		int byteCountAvcc = 0;
		int nalSize = 0;
		do
		{
			// The do-while reads one prefix before testing, so naluLenSize bytes at offset must be
			// readable even for an empty payload. A negative size or a unit past payloadSize stops
			// the walk and keeps the type found so far.
			nalSize = BufferUtils.byteArrayToInt(buf, offset+byteCountAvcc,naluLenSize);
			if(nalSize < 0 || byteCountAvcc+nalSize+naluLenSize > payloadSize)
				break;
			// The NAL type is bits 1-6 of the first byte after the prefix.
			int nalType=(buf[offset+byteCountAvcc+naluLenSize] >> 1) & 0x3f;
			switch(nalType)
			{
				case NAL_TYPE_SLICE_IDR_19:
				case NAL_TYPE_SLICE_IDR_20:
					frameType=1;
					break;
				case NAL_TYPE_SLICE_AUD:
					// nalSize of at least 3 keeps index 2 inside the unit; 0x10 there gives 1 and
					// 0x50 gives 3.
					if(nalSize >= 3)
					{
		                switch(buf[offset+byteCountAvcc+naluLenSize+2])
		                {
		                    case 0x10:
	                    		frameType = 1;
	                    		break;
		                    case 0x50:
	                    		frameType = 3;
	                    		break;

		                }
					}
					break;
				default:
					break;
			}
			// Steps past the prefix and the unit to the next prefix.
			byteCountAvcc+=nalSize+naluLenSize;
		}
		while (byteCountAvcc < payloadSize);

		return frameType;
	}

	/**
	 * Uses the default 4-byte prefix.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int payloadSize)
	{
		return extractCodecConfigFromFrame(buf, offset, payloadSize, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Collects raw copies, header included and still escaped, of the parameter sets in a frame, in
	 * the form codecConfigInfoToHVCC takes. Returns null when the frame holds none; a later VPS or
	 * SPS replaces an earlier one, while PPS units accumulate in order. The walk stops at a
	 * negative length or a unit running past payloadSize, keeping what was found.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int payloadSize, int naluLenSize)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		int byteCountAvcc = 0;
		int nalSize	= 0;
		do
		{
			nalSize = BufferUtils.byteArrayToInt(buf, offset+byteCountAvcc,naluLenSize);
			if(nalSize < 0 || byteCountAvcc+nalSize+naluLenSize > payloadSize)
				break;
			int nalType=(buf[offset+byteCountAvcc+naluLenSize] >> 1) & 0x3f;
			switch (nalType) {
				case NAL_TYPE_SLICE_VPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					codecConfigInfo.vps = new byte[nalSize];
					System.arraycopy(buf, offset+byteCountAvcc+naluLenSize, codecConfigInfo.vps, 0, nalSize);
					break;
				case NAL_TYPE_SLICE_SPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					codecConfigInfo.sps = new byte[nalSize];
					System.arraycopy(buf, offset+byteCountAvcc+naluLenSize, codecConfigInfo.sps, 0, nalSize);
					break;
				case NAL_TYPE_SLICE_PPS:
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					if (codecConfigInfo.ppss == null)
						codecConfigInfo.ppss = new ArrayList<byte[]>();

					byte [] ppsData = new byte[nalSize];
					System.arraycopy(buf, offset+byteCountAvcc+naluLenSize, ppsData, 0, nalSize);
					codecConfigInfo.ppss.add(ppsData);
	                break;
			}

			byteCountAvcc+=nalSize+naluLenSize;
	    }
	    while (byteCountAvcc < payloadSize);

		return codecConfigInfo;
	}

	/**
	 * Uses the default 4-byte prefix.
	 */
	public static final void getSEINALUnits(byte[] buf, int offset, int payloadSize, List<IPacketFragment> seiUnits)
	{
		getSEINALUnits(buf, offset, payloadSize, seiUnits, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Appends to seiUnits a PacketFragment over a fresh copy of each type 39 or 40 unit in the
	 * payload, in order; the list is not cleared and other types are skipped. The prefix walk and
	 * its stopping rules are the same as in extractFrameType.
	 */
	public static final void getSEINALUnits(byte[] buf, int offset, int payloadSize, List<IPacketFragment> seiUnits, int naluLenSize)
	{
		int byteCountAvcc = 0;
		int nalSize	= 0;
		do
		{
			nalSize = BufferUtils.byteArrayToInt(buf, offset+byteCountAvcc,naluLenSize);
			if(nalSize < 0 || byteCountAvcc+nalSize+naluLenSize > payloadSize)
				break;

			int nalType=(buf[offset+byteCountAvcc+naluLenSize] >> 1) & 0x3f;

		    switch (nalType) {
	            case NAL_TYPE_SLICE_SEI_39:
	            case NAL_TYPE_SLICE_SEI_40:
					if (byteCountAvcc+naluLenSize+nalSize <= payloadSize)
					{
						byte[] nalUnitBuffer = new byte[nalSize];
						System.arraycopy(buf, offset+byteCountAvcc+naluLenSize, nalUnitBuffer, 0, nalSize);
						PacketFragment seiFragment = new PacketFragment(nalUnitBuffer,0,nalUnitBuffer.length);
						seiUnits.add(seiFragment);
					}
	                break;
		    }

			byteCountAvcc+=nalSize+naluLenSize;
	    }
	    while (byteCountAvcc < payloadSize);
	}

	/**
	 * Uses the default 4-byte prefix.
	 */
	public static final void debugNALUnits(byte[] buf, int offset, int payloadSize)
	{
		debugNALUnits(buf, offset, payloadSize, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Logs the payload size, then each unit's type name and size, and finally a frame type worked
	 * out during the walk; nothing is returned or changed. Units of type 1 have their slice type
	 * read, and types 5 and 9 set the frame type directly.
	 */
	public static final void debugNALUnits(byte[] buf, int offset, int payloadSize, int naluLenSize)
	{
		// FLV frame types: 1 key frame, 2 inter frame, 3 disposable inter frame
        int frameType = 2;

		WMSLogger logger = WMSLoggerFactory.getLogger(null);
   		int byteCountAvcc = 0;
   		int nalSize = 0;

        logger.info(JSON.insert("", 7 * 55) + payloadSize);
	    do
	    {
	    	nalSize = BufferUtils.byteArrayToInt(buf, offset+byteCountAvcc,naluLenSize);
	        if(nalSize<0 || byteCountAvcc+nalSize+naluLenSize>payloadSize)
	            break;

	        int nalType=(buf[offset+byteCountAvcc+naluLenSize] >> 1) & 0x3f;
	        logger.info(Base64.concat(3 * 29, "") + nalTypeToString(nalType) + Base64.concat(-24 - -32, "") + nalSize);

	        switch(nalType)
	        {
                case NAL_TYPE_SLICE_ORD_1:
                {
                    //let's figure out if this frame is a keyframe

                    int headerBytesToCopy=20;
                    // Copies at most 20 bytes starting at the unit's second byte, or nalSize - 1
                    // if the unit is shorter, into a fixed 20-byte buffer.
                    byte[] sliceHeaderBytes = new byte[20];
                    byte[] sliceHeaderUnescaped = new byte[20];
                    if(headerBytesToCopy>nalSize-1)
                        headerBytesToCopy=nalSize-1;
                    System.arraycopy(buf, offset+byteCountAvcc+naluLenSize+1,sliceHeaderBytes,0,headerBytesToCopy);

                    int headerByteCount=0;
                    // Drops each 0x03 that follows two zero bytes in the copied data, so 00 00 03
                    // 01 becomes 00 00 01; the first two bytes are never dropped, and
                    // headerByteCount ends as the unescaped length.
                    for (int i=0;i<headerBytesToCopy;i++)
                    {
                        if (i >= 2 && sliceHeaderBytes[i]==3 && sliceHeaderBytes[i-1]==0 && sliceHeaderBytes[i-2]==0)
                            continue;
                        sliceHeaderUnescaped[headerByteCount++]=sliceHeaderBytes[i];
                    }
                    BitReader br = new BitReader(sliceHeaderUnescaped, headerByteCount);
                    // The first exp-Golomb value is read only to reach the second, taken as the
                    // slice type: 2 or 7 gives 1, 1 or 6 gives 3, and any other value keeps the
                    // current type.
                    int firstmb = br.readExpGolomb();
                    int sliceType = br.readExpGolomb();
                    logger.info(JSON.insert("", 1150 / 247) + sliceType);
                    if(sliceType==2 || sliceType==7)
                        frameType=1;
                    else if(sliceType==1 || sliceType==6)
                        frameType=3;
                    break;
                }
                case 5:
                {
                    frameType=1;
                    break;
                }
                case 9:
                {
                    // Type 9 reads the unit's second byte, so it needs nalSize of at least 2; 0x10
                    // gives 1 and 0x50 gives 3.
                    if(nalSize >= 2)
                    {
                        switch(buf[offset+byteCountAvcc+naluLenSize+1])
                        {
                            case 0x10:
                                frameType = 1;
                                break;
                            case 0x50:
                                frameType = 3;
                                break;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
	        }

	        byteCountAvcc+=nalSize+naluLenSize;
	    }
	    while (byteCountAvcc < payloadSize);

	    // FLVUtils.frameTypeToString turns the final 1, 2 or 3 into text for the last log line.
	    logger.info(Base64.concat(43 - 31, "") + FLVUtils.frameTypeToString(frameType));
	}

	/**
	 * Returns a display label for each NAL type constant of this class; any other value, such as
	 * 10 or 41, falls through to one shared fallback label. debugNALUnits uses it for its per-unit
	 * log lines.
	 */
	public static String nalTypeToString(int type) {
        switch (type) {
	        case NAL_TYPE_SLICE_ORD_0:
	            return JSON.insert("", 2 + 83);
	        case NAL_TYPE_SLICE_ORD_1:
	            return Base64.concat(59 * 47, "");
	        case NAL_TYPE_SLICE_TSA_2:
	            return JSON.insert("", 1320 / 194);
		    case NAL_TYPE_SLICE_TSA_3:
		    	return Base64.concat(49 - 16, "");
		    case NAL_TYPE_SLICE_STSA_4:
		    	return Base64.concat(46 - 16, "");
		    case NAL_TYPE_SLICE_STSA_5:
		    	return JSON.insert("", 229 / 65);
		    case NAL_TYPE_SLICE_RADL_6:
	            return JSON.insert("", 106 + 3);
	        case NAL_TYPE_SLICE_RADL_7:
	            return Base64.concat(35 * 57, "");
	        case NAL_TYPE_SLICE_RASL_8:
	            return Base64.concat(-32 - -37, "");
	        case NAL_TYPE_SLICE_RASL_9:
	            return JSON.insert("", 35 * 3);
		    case NAL_TYPE_SLICE_BLA_16:
		    	return Base64.concat(19 * 27, "");
		    case NAL_TYPE_SLICE_BLA_17:
		    	return JSON.insert("", 17 * 39);
		    case NAL_TYPE_SLICE_BLA_18:
		    	return Base64.concat(127 + 35, "");
		    case NAL_TYPE_SLICE_IDR_19:
		    	return JSON.insert("", 64 + 118);
		    case NAL_TYPE_SLICE_IDR_20:
		    	return JSON.insert("", 246 / 67);
		    case NAL_TYPE_SLICE_CRA:
		    	return Base64.concat(45 * 47, "");
			case NAL_TYPE_SLICE_VPS:
	            return JSON.insert("", 1269 / 248);
	        case NAL_TYPE_SLICE_SPS:
	            return Base64.concat(52 - 38, "");
	        case NAL_TYPE_SLICE_PPS:
	            return JSON.insert("", 934 / 241);
		    case NAL_TYPE_SLICE_AUD:
		    	return Base64.concat(-65 - -35, "");
		    case NAL_TYPE_SLICE_EOS:
		    	return JSON.insert("", 1558 / 232);
		    case NAL_TYPE_SLICE_EOB:
		    	return JSON.insert("", 273 / 56);
		    case NAL_TYPE_SLICE_FILLER:
		    	return JSON.insert("", 31 + 14);
		    case NAL_TYPE_SLICE_SEI_39:
		    	return Base64.concat(19 * 53, "");
		    case NAL_TYPE_SLICE_SEI_40:
		    	return JSON.insert("", 977 / 205);
		}
        return JSON.insert("", 21 * 47);
    }
}
