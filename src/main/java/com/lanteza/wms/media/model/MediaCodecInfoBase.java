/*
 * Keeps the fields every codec description shares (stream type, codec ID, optional configuration
 * bytes and record version) and defines the binary header that the audio and video subclasses
 * extend. The serialized header is one version byte, a 4-byte type, a 4-byte codec ID, a 3-byte
 * config length and then the config bytes; subclasses call serialize or deserialize here first and
 * carry on from the index returned.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the first byte read; -1 until then.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase()
	{
	}
	
	public void deepCopy(MediaCodecInfoBase ci)
	{
		this.type = ci.type;
		this.codecId = ci.codecId;
		// The copy gets its own array, so later edits to either object's config bytes do not reach
		// the other; a null source leaves null.
		this.codecConfig = null;
		if (ci.codecConfig != null)
		{
			this.codecConfig = new byte[ci.codecConfig.length];
			System.arraycopy(ci.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase ci)
	{
		if (ci == null)
			return false;
		
		return this.type == ci.type &&
			this.codecId == ci.codecId &&
			Arrays.equals(this.codecConfig, ci.codecConfig);
	}

	@Override
	public int hashCode()
	{
		int res = 17;
		res = 31 * res + this.type;
		res = 31 * res + this.codecId;
		// Arrays.hashCode gives 0 for a null config, consistent with equals.
		res = 31 * res + Arrays.hashCode(this.codecConfig);
		return res;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public boolean isAudio()
	{
		return this.type == 8;
	}
	
	public boolean isVideo()
	{
		return this.type == 9;
	}
	
	@Override
	public int getCodecId()
	{
		return this.codecId;
	}

	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	public byte[] getCodecConfig()
	{
		// Returns the stored array itself, so changing it changes this object and its hash.
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		// 12 header bytes plus the config length; 5 config bytes give 17.
		return 1 + 4 + 4 + 3 + (this.codecConfig != null ? this.codecConfig.length : 0);
	}
	
	public int serialize(byte[] buf, int i)
	{
		// Always written as version 2, whatever the version field holds.
		buf[i++] = 2;
		BufferUtils.intToByteArray(this.type, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(this.codecId, buf, i, 4); i += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, buf, i, 3); i += 3;
			System.arraycopy(codecConfig, 0, buf, i, codecConfig.length); i += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, i, 3); i += 3;
		}
		return i;
	}
	
	public int deserialize(byte[] buf, int i, int byteCount)
	{
		// The byte is sign-extended, so a value above 127 becomes negative.
		this.version = (int)buf[i++];
		this.type = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		this.codecId = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		int l = BufferUtils.byteArrayToInt(buf, i, 3); i += 3;
		// When the stored length is zero, codecConfig keeps whatever value it already had.
		if (l > 0)
		{
			codecConfig = new byte[l];
			System.arraycopy(buf, i, codecConfig, 0, l); i += l;
		}
		return i;
	}

	public String toCodecsStr()
	{
		return JSON.insert("", 25 * 39);
	}
}
