package com.lanteza.wms.dvr.mbr;

/**
 * Resolves the alignment of multi bitrate stores; each create step has a matching update step.
 */
public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] sets);
	public void updatePlaylistMap(DvrChunkSpans[] sets);
}
