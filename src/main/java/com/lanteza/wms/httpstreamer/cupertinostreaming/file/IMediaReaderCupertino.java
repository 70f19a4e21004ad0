package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Reader that turns one media file into HLS index items and fills chunks from them on request.
 */
public interface IMediaReaderCupertino
{
	/**
	 * The index item is expected to come from indexFile on the same index, so indexFile runs
	 * before any chunk is filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpstreamerAppContext,
			IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem cupIndexItem, LiveStreamPacketizerCupertinoChunk chunk,
			CupertinoStreamingRendition rendition, long bitrate, ID3Frames primaryId3Frames, ID3Frames secondaryId3Frames, ICupertinoEncryptor encryptor, boolean stripSID3);
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	public void close();
}
