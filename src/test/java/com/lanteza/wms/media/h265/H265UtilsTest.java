package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265UtilsTest
{
	// Main profile, level 3.1: one layer, no timing
	private static final String VPS = "40010c01ffff01600000030090000003000003005d95c090";
	// 1440x1080 (8 lines cropped off 1088), 4:3 sample aspect, no overscan info, 30000/1001 time scale
	private static final String SPS = "42010101600000030090000003000003005da002d0801107cb9657924daf0e0100000303e90000753008";

	private static H265CodecConfigInfo parseSPS()
	{
		byte[] raw = BufferUtils.decodeHexString(SPS);
		byte[] sps = H264Utils.nalUnescape(raw, 0, raw.length);
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		H265Utils.decodeSPS(info, new BitReader(sps, 0, sps.length));
		info.postParse();
		return info;
	}

	@Test
	public void frameRateIsTimeScaleOverUnitsInTick()
	{
		assertEquals(29.97, parseSPS().getFrameRate(), 0.001);
	}

	@Test
	public void sampleAspectWidensTheDisplayWithoutOverscanInfo()
	{
		assertEquals(1920, parseSPS().getDisplayWidth());
	}

	@Test
	public void hvccHoldsAllPPSInOneArray()
	{
		RTPPacketCodecConfigInfo cfg = new RTPPacketCodecConfigInfo();
		cfg.vps = BufferUtils.decodeHexString(VPS);
		cfg.sps = BufferUtils.decodeHexString(SPS);
		cfg.ppss = new ArrayList<byte[]>();
		cfg.ppss.add(BufferUtils.decodeHexString("4401c172b46240"));
		cfg.ppss.add(BufferUtils.decodeHexString("4401c172b46241"));
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(cfg);
		assertEquals(3, hvcc[22]);
		assertEquals(23 + 5 + cfg.vps.length + 5 + cfg.sps.length + 3 + 2 * (2 + 7), hvcc.length);
	}
}
