package com.lanteza.wms.media.h265;

// HEVC profile_tier_level() syntax fields
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * One entry per compatibility flag. getCompatibilityFlags reads all 32, so the array must keep
	 * length 32.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	/**
	 * Sub-layer arrays stay null until they are set from outside. Nothing in this class reads
	 * them.
	 */
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	// the 32 compatibility flags as one word, flag 0 in the high bit
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	// reversed: flag 0 in the low bit (order used in codec strings)
	public int getCompatibilityFlags(boolean reversed)
	{
		int result = 0;
		for (int i = 0; i < 32; i++)
		{
			if (general_profile_compatibility_flag[i] == 0)
				continue;
			// Any nonzero entry counts as set. For example, only flag 1 set gives 0x40000000, or
			// 0x00000002 when reversed.
			result |= reversed ? (1 << i) : (1 << (31 - i));
		}
		return result;
	}
}
