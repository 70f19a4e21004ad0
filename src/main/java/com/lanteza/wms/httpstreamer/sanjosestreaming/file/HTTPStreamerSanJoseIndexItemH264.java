/*
 * Extends the base index item with a start and a last video sample number, and prints both along
 * with the index and the start and stop timecodes through a format string in toString.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase{


	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample() {
		return startVideoSample;
	}
	public void setStartVideoSample(long startVideoSample) {
		this.startVideoSample = startVideoSample;
	}
	public long getLastVideoSample() {
		return lastVideoSample;
	}
	public void setLastVideoSample(long lastVideoSample) {
		this.lastVideoSample = lastVideoSample;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.concat(624/128, ""),
				getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
	
}
