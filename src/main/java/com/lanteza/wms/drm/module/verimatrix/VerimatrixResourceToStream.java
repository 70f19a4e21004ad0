package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

// How a stream's keys are laid out: asset, key positions (and their key ids), rotation interval and chunks per key
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String assetId = null;
	/**
	 * -1 marks an unset count or interval. Chunks per key start at 0.
	 */
	public long positionCount = -1L;
	public int keyRotateInterval = -1;
	public long liveChunksPerKey = 0;
	public long vodChunksPerKey = 0;
	public List<Long> positions = new ArrayList<Long>();
	public List<String> keyIds = new ArrayList<String>();
}
