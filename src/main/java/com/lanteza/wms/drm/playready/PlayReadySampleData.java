package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment: per sample its IV and, when any sample has segments,
 * the subsample count (16 bit) and (clear 16 bit, encrypted 32 bit) pairs.
 */
public class PlayReadySampleData
{
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<List<PlayReadySubSampleInfo>> subSamples = new ArrayList<List<PlayReadySubSampleInfo>>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private boolean isSubSamples = false;
	private byte[] keyId = null;
	/**
	 * Algorithm and IV length keep these defaults until a track sample sets them.
	 */
	private int algorithmId = 1;
	private int ivLen = 8;
	private int size = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		add(result.getIv(), result.getSegments());
	}

	/**
	 * Samples without encryption info add no entry. Key id, algorithm and IV size take the values
	 * of the last sample read.
	 */
	public void add(IRandomAccessReader raf, QTAtomtrak trak, long sample)
	{
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(raf, sample);
		if (info == null)
			return;
		keyId = info.keyID;
		algorithmId = info.algorithmID;
		ivLen = info.ivSize;
		List<PlayReadySubSampleInfo> segs = new ArrayList<PlayReadySubSampleInfo>();
		if (info.subSample != null)
		{
			for (PlayReadySubSampleInfo s : info.subSample)
				segs.add(s);
		}
		add(info.iv, segs);
	}

	private void add(byte[] iv, List<PlayReadySubSampleInfo> segs)
	{
		// A null IV becomes zeros of the current length. ivLen then follows the last IV added;
		// after a 16 byte IV, later null IVs are 16 bytes.
		byte[] v = iv == null ? new byte[ivLen] : iv;
		ivLen = v.length;
		ivs.add(v);
		subSamples.add(segs);
		// One sample with segments switches every entry to the subsample layout. Samples without
		// segments then get a count of 0.
		if (segs != null && !segs.isEmpty())
			isSubSamples = true;
	}

	/**
	 * Writes the collected entries as this fragment's sample data.
	 */
	public void flush()
	{
		// Big-endian output. Example: an 8 byte IV with two segments takes 8 + 2 + 2*6 = 22 bytes.
		// Only the low 16 bits of the clear count are kept.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			out.write(iv, 0, iv.length);
			if (isSubSamples)
			{
				List<PlayReadySubSampleInfo> segs = subSamples.get(i);
				int n = segs == null ? 0 : segs.size();
				out.write((n >> 8) & 0xff);
				out.write(n & 0xff);
				for (int k = 0; k < n; k++)
				{
					PlayReadySubSampleInfo s = segs.get(k);
					out.write((s.bytesClear >> 8) & 0xff);
					out.write(s.bytesClear & 0xff);
					out.write((s.bytesEncrypted >> 24) & 0xff);
					out.write((s.bytesEncrypted >> 16) & 0xff);
					out.write((s.bytesEncrypted >> 8) & 0xff);
					out.write(s.bytesEncrypted & 0xff);
				}
			}
		}
		byte[] data = out.toByteArray();
		// Entries are not cleared, so flushing again rewrites them all into a single replacing
		// fragment. size is only valid after a flush.
		fragments.clear();
		fragments.add(new PacketFragment(data, 0, data.length));
		size = data.length;
	}

	public int getCount()
	{
		return ivs.size();
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public boolean isSubSamples()
	{
		return isSubSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
