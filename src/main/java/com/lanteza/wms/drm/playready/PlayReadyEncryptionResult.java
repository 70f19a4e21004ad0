package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of encrypting one sample: its IV, its (clear, encrypted) segments and the encrypted bytes.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	/**
	 * Segments keep the order of addSegment calls. PlayReadySampleData.add takes this list itself,
	 * not a copy.
	 */
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();
	private PacketFragmentList fragments = new PacketFragmentList();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public void addSegment(int lengthClear, int lengthEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(lengthClear, lengthEncrypted));
	}

	/**
	 * Returns the live list, so changes made through it show up here.
	 */
	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}
}
