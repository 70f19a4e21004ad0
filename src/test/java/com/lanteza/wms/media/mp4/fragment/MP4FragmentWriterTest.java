package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.drm.cenc.CencDRMInfoWidevine;
import com.lanteza.wms.drm.cenc.CencInfo;
import org.junit.Test;

public class MP4FragmentWriterTest
{
	@Test
	public void initSizeWithEncryptedAndPlainTrack()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setKID("0123456789abcdef0123456789abcdef");
		cencInfo.setEncKeyBytes(new byte[16]);
		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();
		drmInfo.setURL("http://localhost/keys");
		cencInfo.addDRM("widevine", drmInfo);

		MP4FragmentWriterMedia encrypted = new MP4FragmentWriterMedia();
		encrypted.cencInfo = cencInfo;
		MP4FragmentWriterMedia plain = new MP4FragmentWriterMedia();

		// the moov's PSSH box comes from the second track's CENC info: none when that track is plain
		int psshSize = 8 + 4 + 16 + 4 + drmInfo.getProtectionBytes(false, false).length;
		int size = MP4FragmentWriter.getDashInitFileSize(encrypted, plain, false, false);
		assertEquals(MP4FragmentWriter.getDashInitFileSize(plain, encrypted, false, false) - psshSize, size);
	}
}
