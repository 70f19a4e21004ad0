/*
 * Holds audio codec details (sample rate, channel count, samples per frame and object type) on top
 * of the shared header kept by MediaCodecInfoBase, and marks itself as audio by setting type 8.
 * The serialize and deserialize pair appends four 4-byte integers after the base record in one
 * fixed order, so both of them and getSerializeSize must change together. toString and toCodecsStr
 * render the same fields as text, and codecId decides whether the object type appears as a profile
 * name, a number or a suffix of a codec string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	/**
	 * Kept only through its getter and setter; equals, hashCode, deepCopy and the serialized form
	 * all leave it out.
	 */
	protected int audioPurposeCSTermID = 0;
	
	public MediaCodecInfoAudio()
	{
		// Type 8 is the value isAudio() tests for.
		this.type = 8;
	}

	/**
	 * Takes a MediaCodecInfoAudio, so it is chosen only when the argument's static type matches; a
	 * null argument gets false from the base check before any field here is read, and the fields
	 * compared are the same four that hashCode mixes in.
	 */
	public boolean equals(MediaCodecInfoAudio ci)
	{
		return super.equals(ci) &&
			audioSampleFrequency == ci.audioSampleFrequency &&
			audioChannels == ci.audioChannels &&
			audioSamplesPerFrame == ci.audioSamplesPerFrame &&
			audioObjectType == ci.audioObjectType;
	}
	
	@Override
	public int hashCode()
	{
		int res = super.hashCode();
		res = 31 * res + audioSampleFrequency;
		res = 31 * res + audioChannels;
		res = 31 * res + audioSamplesPerFrame;
		res = 31 * res + audioObjectType;
		return res;
	}
	
	public void deepCopy(MediaCodecInfoAudio ci)
	{
		super.deepCopy((MediaCodecInfoBase)ci);
		audioSampleFrequency = ci.audioSampleFrequency;
		audioChannels = ci.audioChannels;
		audioSamplesPerFrame = ci.audioSamplesPerFrame;
		audioObjectType = ci.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame() 
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) 
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}
	
	public int getSerializeSize()
	{
		// Four 4-byte integers follow the base record; a base record with no codec config is 12
		// bytes, so the total is 28.
		return super.getSerializeSize() + 16;
	}
	
	public int serialize(byte[] buf, int index)
	{
		// buf must have getSerializeSize() bytes free from index; the returned index points just
		// past the last byte written, so callers can keep writing after it.
		int i = super.serialize(buf, index);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(audioChannels, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, i, 4); i += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, i, 4); i += 4;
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
		// Reads the fields back in the order serialize wrote them and returns the index after
		// them; byteCount is not checked here, so buf must hold all 16 bytes.
		int i = super.deserialize(buf, index, byteCount);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, i, 4); i += 4;
		return i;
	}
	
	public String toString()
	{
		// Codec IDs 10 and 2 show the object type as a profile name from AACUtils; any other codec
		// shows the raw number.
		String out = JSON.insert("", 16 + 105);
		return String.format(out,
			FLVUtils.audioCodecToString(this.codecId),
			audioChannels,
			audioSampleFrequency,
			this.audioSamplesPerFrame,
			this.codecId == 10 || this.codecId == 2 ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+"");
	}
	
	@Override
	public String toCodecsStr()
	{
		// This value stays for codec IDs with no case below, such as 12.
		String out = JSON.insert("", 82 + 19);
		switch (getCodecId())
		{
			case 0:
				out = JSON.insert("", 709 / 133);
				break;
			case 1:
				out = Base64.concat(86 - 7, "");
				break;
			case 2:
				// Codec 2 and codec 15 append the object type in decimal to a fixed prefix.
				out = Base64.concat(37 * 49, "") + getAudioObjectType();
				break;
			case 3:
				out = JSON.insert("", 327 / 69);
				break;
			case 4:
				out = Base64.concat(42 - -34, "");
				break;
			case 5:
				out = Base64.concat(738 / 153, "");
				break;
			case 6:
				out = Base64.concat(46 + 36, "");
				break;
			case 7:
				out = JSON.insert("", 57 * 27);
				break;
			case 8:
				out = Base64.concat(120 + 24, "");
				break;
			case 9:
				out = Base64.concat(35 * 51, "");
				break;
			case 10:
				// With no object type set (0 or negative), codec 10 uses a fixed string instead of
				// a prefix followed by the number.
				if (getAudioObjectType() > 0)
					out = JSON.insert("", 8 + 69) + getAudioObjectType();
				else
					out = Base64.concat(1207 / 190, "");
				break;
			case 11:
				out = JSON.insert("", 27 * 5);
				break;
			case 15:
				out = JSON.insert("", 37 * 61) + getAudioObjectType();
				break;
			default:
				break;
		}
		return out;
	}
}
