/*
 * Describes a video stream: coded and display size, profile, level and frame rate on top of the
 * shared base header, with type 9 marking it as video. Serialization appends six 4-byte integers
 * and an 8-byte frame rate after the base record. deserialize reads the frame rate only from
 * records with a version above 1; the base always writes version 2. toCodecsStr picks a codec
 * string by codec ID, and for codec 12 it first tries the configuration record through H265Utils,
 * then falls back to profile and level. The ICodecConfigInfoVideo getters return the same fields
 * under the interface's names.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		super();
		// 9 is the value isVideo() checks.
		this.type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo ci)
	{
		super.deepCopy(ci);
		this.videoWidth = ci.videoWidth;
		this.videoHeight = ci.videoHeight;
		this.displayWidth = ci.displayWidth;
		this.displayHeight = ci.displayHeight;
		this.videoProfile = ci.videoProfile;
		this.videoLevel = ci.videoLevel;
		this.frameRate = ci.frameRate;
	}
	
	/**
	 * frameRate is compared with ==, so two NaN rates make the objects unequal while 0.0 and -0.0
	 * count as equal; a null argument gets false from the base check.
	 */
	public boolean equals(MediaCodecInfoVideo ci)
	{
		return super.equals(ci) &&
			this.videoWidth == ci.videoWidth &&
			this.videoHeight == ci.videoHeight &&
			this.displayWidth == ci.displayWidth &&
			this.displayHeight == ci.displayHeight &&
			this.videoProfile == ci.videoProfile &&
			this.videoLevel == ci.videoLevel &&
			this.frameRate == ci.frameRate;
			
	}
	
	@Override
	public int hashCode()
	{
		int code = super.hashCode();
		code = 31 * code + this.videoWidth;
		code = 31 * code + this.videoHeight;
		code = 31 * code + this.displayWidth;
		code = 31 * code + this.displayHeight;
		code = 31 * code + this.videoProfile;
		code = 31 * code + this.videoLevel;
		// Splits the double's 64 bits into high and low halves so every bit of the frame rate
		// affects the hash.
		long frameRateTmp = Double.doubleToLongBits(this.frameRate);
		code = 31 * code + (int)(frameRateTmp >>> 32);
		code = 31 * code + (int)(frameRateTmp & 0xFFFFFFFFL);
		return code;
	}	
	
	public int getVideoWidth() 
	{
		return this.videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return this.videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	public int getSerializeSize()
	{
		// 24 bytes for six integers plus 8 for the frame rate; with no codec config that is 12 +
		// 32 = 44.
		return super.getSerializeSize() + 24 + 8;
	}
	
	public int serialize(byte[] buf, int index)
	{
		int i = super.serialize(buf, index);
		BufferUtils.intToByteArray(videoWidth, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(videoHeight, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(displayWidth, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(displayHeight, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(videoProfile, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(videoLevel, buf, i, 4); i += 4;
		// Stored as the raw IEEE 754 bits, so the exact double round-trips.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, i, 8); i += 8;
		return i;
	}
	
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf,0);
		return buf;
	}
	
	public int deserialize(byte[] buf, int index, int byteCount)
	{
		int i = super.deserialize(buf, index, byteCount);
		videoWidth = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		
		// Records at version 1 or lower, or with fewer than 8 bytes left before byteCount, leave
		// frameRate unchanged. i is an absolute position in buf, so byteCount is compared as an
		// end offset within buf.
		if (version > 1 && i + 8 <= byteCount)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, i, 8)); i += 8;
		}
		
		return i;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return this.frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// For codecs 7 and 12, profile and level are printed as names from H264Utils; for other
		// codecs they are printed as numbers.
		String out = JSON.insert("", -52 - -6);
		return String.format(out, 
				FLVUtils.videoCodecToString(this.codecId),
				this.codecId == 7 || this.codecId == 12 ? H264Utils.profileIDCToString(this.videoProfile) : this.videoProfile+"",
				this.codecId == 7 || this.codecId == 12 ? H264Utils.levelIDCToString(this.videoLevel) : this.videoLevel+"",
				this.videoWidth, this.videoHeight,
				this.displayWidth, this.displayHeight,
				this.frameRate
			);
	}
	
	@Override
	public String toCodecsStr()
	{
		// This value stays for codec IDs without a case below, such as 0, 1 or 13.
		String out = JSON.insert("", 7 * 23);
		
		switch (getCodecId())
		{
			case 2:
				out = Base64.concat(6 - 16, "");
				break;
			case 3:
				out = Base64.concat(200 / 42, "");
				break;
			case 4:
				out = Base64.concat(45 - 7, "");
				break;
			case 5:
				out = JSON.insert("", -51 - -52);
				break;
			case 6:
				out = Base64.concat(99 + 7, "");
				break;
			case 7:
				{
					int level = getVideoLevel();
					int profile = getVideoProfile();
					// Profile and level are appended as decimals with no separator: profile 100
					// and level 31 give the prefix followed by "10031". If either is 0 or
					// negative, a fixed string is used.
					if (level > 0 && profile > 0)
						out = JSON.insert("", 11 * 27) + profile + "" + level;
					else
						out = Base64.concat(-28 - 24, "");
					break;
				}
			case 8:
				out = Base64.concat(13 * 45, "");
				break;
			case 9:
				out = JSON.insert("", 1044 / 156);
				break;
			case 10:
				out = JSON.insert("", 447 / 124);
				break;
			case 11:
				out = Base64.concat(17 + 123, "");
				break;
			case 12:
			{
				String codecsStr = null;
				
				// prefer the codec string from the decoder configuration record
				byte[] codecConfig = getCodecConfig();
				if (codecConfig != null)
				{
					// If decodeHVCC returns null, the profile and level fallback below is used, as
					// it is when there is no config at all.
					H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig);
					if (codecConfigInfo != null)
						codecsStr = codecConfigInfo.getCodecStr();
				}
				
				if (codecsStr == null)
				{
					int level = getVideoLevel();
					int profile = getVideoProfile();
					// Same rule as codec 7, with its own prefix and fallback string.
					if (level > 0 && profile > 0)
						codecsStr = Base64.concat(-13 - 9, "") + profile + "" + level;
					else
						codecsStr = Base64.concat(10 - 2, "");
				}
				
				out = codecsStr;
				break;
			}
			default:
				break;
		}
		return out;
	}

	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// Always 0; no NAL unit length is kept by this class.
		return 0;
	}
	
}
