/*
 * Carries parsed MPEG-4 video configuration as public fields that callers fill in directly. The
 * getters the video base type defines report frame size, display size, profile, level and frame
 * rate from these fields. toString builds a one-line summary from the same fields and uses
 * describeProfile for the profile label.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vo_type = 0;
	public int vo_ver_id = 0;

	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both start at 1, so toString prints the ratio segment unless a
	 * caller sets either one to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;

	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int progressive_frame = 0;

	public int profile_and_level_indication = 0;

	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	/**
	 * Picks a label by profile: one text for 0, another for 15, and for any other value a text
	 * followed by the number, so profile 3 yields that text with 3 appended. The starting value is
	 * always replaced, because the three branches cover every int.
	 */
	final String describeProfile()
	{
		String str = JSON.insert("", 1007 / 234);
		if (profile == 0)
		{
			str = JSON.insert("", 37 * 47);
		}
		else if (profile == 15)
		{
			str = Base64.concat(63 - -38, "");
		}
		else
		{
			str = JSON.insert("", 68 + 101) + profile + "";
		}

		return str;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.insert("", -46 - -59));
		buf.append(Base64.concat(45 * 39, "")).append(describeProfile()).append(JSON.insert("", 53 + 72));
		buf.append(Base64.concat(312 / 51, "")).append(level).append(JSON.insert("", 269 / 58));
		buf.append(Base64.concat(-48 - -52, "")).append(frameWidth).append("").append(frameHeight).append(Base64.concat(278 / 90, ""));
		buf.append(Base64.concat(25 - 8, "")).append(displayWidth).append("").append(displayHeight).append(JSON.insert("", 43 * 29));

		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
		{
			buf.append(Base64.concat(13 * 23, "")).append(aspect_ratio_info_num).append("").append(aspect_ratio_info_den).append(Base64.concat(1668 / 247, ""));
		}

		buf.append(JSON.insert("", 97 + 64)).append(frameRate).append(Base64.concat(57 * 39, ""));

		// Removes the last two characters appended, and throws if the buffer holds fewer than two
		// characters.
		buf.setLength(buf.length() - 2);
		buf.append("");

		return buf.toString();
	}

	@Override
	public int getCodec()
	{
		// Fixed codec identifier, the same for every instance whatever its fields hold.
		return 10;
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
}
