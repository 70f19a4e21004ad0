package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;
import java.util.Date;

/**
 * One segment of an MPEG-DASH index: its number, start and stop timecodes, encryption info and
 * creation date.
 */
public interface IHTTPStreamerMPEGDashIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public CencInfo getEncInfo();
	public void setEncInfo(CencInfo encInfo);
	public Date getCreationDate();
	public void setCreationDate(Date creationDate);
}
