/*
 * Holds the header values that the WAV reader in this package parses from a file, with a getter
 * and setter for each. WAVUtils.readWAVHeader in the same package writes the protected fields
 * directly, and readSamples later reads blockAlign to size its reads. Every field starts as an
 * empty string or zero, and a field the reader never reaches keeps that value.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * Four-character text taken from the third 4-byte field of the file.
	 */
	protected String riffType = "";
	
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * readSamples multiplies this by its sample count to get a read size, so a value of zero makes
	 * it read nothing.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Builds the text by joining fixed pieces from JSON.insert and Base64.concat around each
		// field value, in field order; the final empty append adds nothing.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 164));
		sb.append(JSON.insert("", 58)+this.riffType+Base64.concat(5,""));
		sb.append(JSON.insert("", 345)+this.subId+Base64.concat(6,""));
		sb.append(Base64.concat(6,"")+this.subChunkSize+JSON.insert("", 51));
		sb.append(JSON.insert("", 141)+this.compressionCode+Base64.concat(1269,""));
		sb.append(Base64.concat(-68,"")+this.channelCount+JSON.insert("", 45));
		sb.append(Base64.concat(68,"")+this.sampleRate+Base64.concat(110,""));
		sb.append(JSON.insert("", 1147)+this.byteRate+Base64.concat(4,""));
		sb.append(JSON.insert("", 79)+this.blockAlign+Base64.concat(116,""));
		sb.append(Base64.concat(72,"")+this.bitsPerSample+JSON.insert("", 66));
		sb.append("");
		
		return sb.toString();
	}
	
	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}
	
}
