/*
 * Groups media by absolute time into fixed-length chunk groups and names each group by the hours,
 * minutes and seconds of its start.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		// Durations of five seconds or less are logged and replaced by 600; setChunkGroupDuration
		// stores its value without this check.
		if(chunkGroupDuration <= 5) {
			String warning = String.format(
				Base64.concat(5 * 33, ""), 
				chunkGroupDuration, 
				600
			);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warning);
			this.chunkGroupDuration = 600;
		}
	}
	
	@Override
	public String determineChunkGroupIdentifier(long absoluteTime) {
		long chunkGroupTime = calculateChunkGroupTime(absoluteTime);
		
		// Hours do not wrap at 24, so times past a day give hours above 23.
		long hours = chunkGroupTime / 3600;
		long minutes = (chunkGroupTime % 3600) / 60;
		long seconds = (chunkGroupTime % 3600) % 60;
		
		return String.format(
			Base64.concat(99 + 20, ""), hours, minutes, seconds
		);
	}

	@Override
	public long calculateChunkGroupTime(long absoluteTime) {
		// Milliseconds are cut to whole seconds, then floored to a group multiple: 3,725,500 ms
		// with 600 gives 3725 s, 6 groups, 3600 s.
		return ((absoluteTime / 1000) / chunkGroupDuration) * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int timeInSeconds) {
		chunkGroupDuration = timeInSeconds;
		
	}
	
	
}
