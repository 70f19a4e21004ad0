package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * Gap between Dvr chunk spans, with its start and end time in a time scale.
 * 
 *
 */
public class DvrSpanGap implements Comparable<DvrSpanGap> {

	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale scale, long start, long end) {
		timeScale = scale;
		startTime = start;
		endTime = end;
	}
	
    @Override
    public int compareTo(DvrSpanGap o) {
    	return (int) (this.startTime - o.startTime);
    }
    
	@Override
	public String toString() {
		String rv = String.format(Base64.concat(99 - 41, ""),startTime, endTime, timeScale);
		return rv;
	}

}
