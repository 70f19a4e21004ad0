/*
 * Declares the contract for an MPEG-DASH stream index. The index is initialised with its
 * application context, HTTP session, stream name, alias, auth value, play window (start, duration,
 * seek), caption request and a transcode setting, and it can then index its source, be opened and
 * closed, and serve chunks by chunk id. It also exposes the rendition's stream names and bitrates
 * as lists, maps a bitrate string back to a stream name, builds a profile manifest for a chosen
 * audio and video pair, and reports its properties.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{

	/**
	 * Supplies everything the index needs before indexFile; the play window values are also
	 * readable and writable later through the getters and setters below.
	 */
	public abstract void init(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String streamName, String alias, String auth,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	/**
	 * Returns a boolean success flag for indexing the source named by the alias.
	 */
	public abstract boolean indexFile(IHTTPStreamerSession httpSession, String alias);

	public abstract void close();

	public abstract void open();

	/**
	 * Resolves one chunk request, identified by a chunk id, to the chunk data.
	 */
	public abstract MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);

	public abstract IHTTPStreamerApplicationContext getApplicationContext();

	public abstract IHTTPStreamerSession getHttpStreamerSession();

	public abstract String getStreamName();

	public abstract List<String> getStreamNames();

	public abstract List<String> getStreamNamesRaw();

	public abstract List<Long> getBitratesLongs();

	public abstract List<String> getBitratesStrings();

	public abstract List<String> getBitratesAudio();

	public abstract List<String> getBitratesVideo();
	
	/**
	 * Builds the manifest for one audio index and one video index, so a single index can describe
	 * several renditions.
	 */
	MPEGDashProfileManifest getManifest(int audioIndex, int videoIndex);

	/**
	 * The three bitrate lookups map a string, as given by the bitrate lists, back to the stream
	 * name it belongs to.
	 */
	public abstract String bitrateStrToStreamName(String bitrate);

	public abstract String bitrateAudioStrToStreamName(String bitrate);

	public abstract String bitrateVideoStrToStreamName(String bitrate);

	public abstract long getPlayStart();

	public abstract void setPlayStart(long playStart);

	public abstract long getPlayDuration();

	public abstract void setPlayDuration(long playDuration);

	public abstract long getPlaySeek();

	public abstract void setPlaySeek(long playSeek);

	public abstract TimedTextRequest getCaptionRequest();

	public abstract void setCaptionRequest(TimedTextRequest timedTextRequest);

	public abstract String getVODTranscodeNGRP();

	public abstract void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public abstract boolean isReloadMediaList();
	
	public abstract WMSProperties getProperties();
}
