/*
 * Builds HLS output for Cupertino clients from a DVR stream store: m3u8 playlists from manifest
 * entries, and MPEG-TS chunks from stored audio and video DVR chunks. A playlist request enters
 * through getAbsolutePlaylist or getMultibitrateAbsolutePlaylist. These convert the request to the
 * manifest timescale, load entries and pass them to the list-based getAbsolutePlaylist, which
 * shifts them for MBR alignment, writes the header tags and delegates each chunk's lines to
 * buildChunkEntries and buildKeyTag. Separately, convertDvrChunks parses the stored chunks into
 * FLV-style packets, smooths audio 90 kHz timestamps, groups audio and feeds it all to a
 * DvrCupertinoTSPacketizer. Adapter settings come from a DvrPlayerAdapterContextCupertino that is
 * rebuilt from DVR properties on every call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	
	/**
	 * Logger class used by every log call in this adapter, including the static-context ones.
	 */
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = Base64.concat(457/104, "");

	/**
	 * Per-instance monitor that serialises encryptor creation and initialisation in
	 * convertDvrChunks.
	 */
	private Object lock = new Object();
	/**
	 * Static, so it is shared by all adapter instances; it caps encryptor-setup error logging at 8
	 * messages for the life of the class.
	 */
	private static int errorCount = 0;

	/**
	 * Can be overridden to change how and if debug is set for the playlist adapter. 
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		// Debug is resolved in three layers, and each later layer overrides an earlier one only
		// when its property is present: the base class value, then the HTTP streamer properties,
		// then the application instance's DVR properties.
		boolean actualDebug=super.isDebug(httpContext);
		if(httpContext!=null){
			actualDebug=httpContext.getProperties().getPropertyBoolean(JSON.insert("", -31 - 37), actualDebug);
			// The application instance may be absent, in which case the HTTP-context value stands.
			if (httpContext.getAppInstance() != null) {	
				actualDebug=httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.concat(51 * 39, ""), actualDebug);
			}
		}
		return actualDebug;
	}
	
	/**
	 * Can be overridden to change how to build and absolute playlist from an IStreamStore and the associated list of entries that are retrieved.
	 *   
	 * @param httpContext the current Context
	 * @param streamStore the current DVR stream store instance
	 * @param playlistRequest the playlist request 
	 * @param alignment the MBR alignment info. can be null
	 * @return a byte representation of the m3u8 playlist for the requested parameters. Can be null
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, final IDvrStreamStore streamStore, boolean packetizeAllStreamsAsTS, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment){
		
		// A null store ends the request before the store is used for logging or for the manifest.
		if (streamStore == null){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",-16 - 63), logPrefix, streamStore));
			return null;
		}
		
		if (isDebug(httpContext)){
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(71 + 17, ""), new Object[]{ logPrefix, streamStore.getContextStr(), playlistRequest }));
		}
		
		if (playlistRequest == null) {
			return null;
		}
		
		// Entries for this single-rendition path are always loaded with live set to true, whatever
		// the request says; liveness for the playlist itself is decided later in the list-based
		// overload.
		boolean live = true;
		// Convert playlist request to have its timecode values be use the manifest timescale instead of the default MS Timescale
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		try {
			// Returns null rather than an empty playlist when the converted time range selects no
			// entries.
			List<DvrManifestEntry> dvrEntries = getEntries(streamStore, dvrTimeScaleRequest, live);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			// Passes the original request, not the timescale-converted one, so the list overload
			// sees millisecond-based values.
			return getAbsolutePlaylist(httpContext, streamStore, packetizeAllStreamsAsTS, dvrEntries, playlistRequest, alignment);
		}catch(Exception loadException){
			// Any failure while loading or building is logged with the store context, and the
			// result is null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",117 - 62), logPrefix, streamStore.getContextStr()), loadException);
			return null;
		}
	}

	/**
	 * Can be overridden to change how to build and absolute playlist for MBR.
	 * @param httpContext the current Context
	 * @param streamStore the current DVR stream store instance
	 * @param usePlaylistTag selects the entries to load and is passed on to the playlist builder
	 * @param playlistRequest the playlist request 
	 * @param alignment the MBR alignment info.
	 * @return a byte representation of the m3u8 playlist for the requested parameters. Can be null
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, final IDvrStreamStore streamStore, boolean usePlaylistTag, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment) {
		// When debug is on, the store is used here before the null check below.
		if (isDebug(httpContext)) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-3 - 27, ""), 
					new Object[]{ logPrefix, streamStore.getContextStr(), playlistRequest }));
		}

		if (streamStore == null){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",527/110), logPrefix, streamStore));
			return null;
		}
		
		// This conversion has the same purpose as in the single-rendition path; the request's
		// timecodes move to the manifest timescale.
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		try {
			List<DvrManifestEntry> dvrEntries = null;
			// The flag chooses the entry loader: with it set, the variant taking 8 is used;
			// otherwise the default loader is used. Both load with live set to false.
			if(usePlaylistTag)
				dvrEntries = getEntries(8, streamStore, dvrTimeScaleRequest, false);
			else
				dvrEntries = getEntries(streamStore, dvrTimeScaleRequest, false);
			
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;
			// The same flag is then passed as packetizeAllStreamsAsTS, so it also selects the
			// default tag value that buildChunkEntries puts into chunk paths.
			return getAbsolutePlaylist(httpContext, streamStore, usePlaylistTag, dvrEntries, playlistRequest, alignment);
		}catch(Exception loadException){
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(-25 - 1, ""), logPrefix, streamStore.getContextStr()), loadException);
		}
		return null;
	}	

	/**
	 * Can be overridden to change how to build and absolute playlist from a list of entries 
	 * @param httpContext the current Context
	 * @param streamStore the current DVR stream store instance. can be null
	 * @param packetizeAllStreamsAsTS if this is a list for an alternate rendition
	 * @param entries the DvrManifest entries
	 * @param playlistRequest the playlist request 
	 * @param alignment the MBR alignment info. Can be null if entries is null or if non-mbr playlists
	 * @return a byte representation of the m3u8 playlist for the requested parameters. Can be null
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, boolean packetizeAllStreamsAsTS, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignment) {
		try{
			// Empty or null entries give a warning and a null playlist, never a header-only
			// playlist.
			if (entries == null || entries.isEmpty()){
				WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).warn(String.format(JSON.insert("",19 * 57), logPrefix));
				return null;
			}
			if (playlistRequest == null) {
				return null;
			}
	
			// Liveness starts from the request, is ANDed with the store's own live state, and can
			// then be forced either way by the adapter context. forceLivePlaylist wins when both
			// force flags are set.
			boolean usesLiveParam = playlistRequest.isLiveRequest();
			boolean live = usesLiveParam;
			DvrPlaylistAlignmentEntry alignTo = null;
			if(streamStore!=null){
				live = (live && streamStore.isLive());
				if(alignment!=null){
					// The alignment entry is looked up by stream name and is used only to place
					// key and chunk lines; it stays null without a store or alignment.
					alignTo = alignment.get(streamStore.getStreamName());
				}
			}
	
			DvrPlayerAdapterContextCupertino adapterCtx = getDvrAdapterContext(httpContext);
			if (adapterCtx.forceLivePlaylist)
				live = true;
			else if (adapterCtx.forceNonLivePlaylist)
				live = false;
	
			// Shifting maps raw manifest entries onto the aligned index and time used in the
			// playlist; every later step uses the shifted values instead of the raw entries.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, streamStore, entries, playlistRequest, alignment);
			if(!CollectionUtils.isEmpty(shiftedEntries)){
				
				int extXMediaSequence = 0;
				DvrMbrShiftedEntry first = shiftedEntries.get(0);
				if(first!=null){
					// The media-sequence number is the first shifted entry's index, narrowed to
					// int, so indexes above Integer.MAX_VALUE would wrap.
					extXMediaSequence = (int)first.index;
				}
				
				// The target duration is taken from the longest shifted chunk, so it covers every
				// chunk that follows.
				int maxTargetDuration = maxEntrySeconds(shiftedEntries);
				// These casts assume a Cupertino streamer context; a null or different context
				// throws, which the catch below turns into a logged error and a null result.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				boolean forceTSChunks = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
				String playlistTag = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getDVRPlaylistType();
				String m3uKeyTag = Base64.concat(35 * 53, "");
				
				String targetDurationTag = Base64.concat(13 - 8, "") + maxTargetDuration + "\n";
				String mediaSequenceTag = Base64.concat(-45 - -61, "") + extXMediaSequence + "\n";
	
				StringBuffer sb = new StringBuffer();
				
				sb.append(m3uKeyTag);
				// The version tag is written only for a positive version; zero or negative omits
				// it.
				if (extXVersion > 0){
					sb.append(JSON.insert("",62 + 49).replace("", extXVersion + "") + "\n");
				}
	
				// The caching line always has one of two values, depending on
				// adapterCtx.allowCaching.
				sb.append(JSON.insert("",45 * 31) + (adapterCtx.allowCaching ? JSON.insert("",18 + 112) : Base64.concat(1172/240, "")) + "\n");
				if (playlistTag != null)
					sb.append(Base64.concat(37 * 37, "") + playlistTag + "\n");
				sb.append(targetDurationTag);
				sb.append(mediaSequenceTag);
				// For non-live playlists the end tag is written exactly once: here when
				// putEndTagBeforeChunks is set, otherwise after the chunk lines. Live playlists
				// never get it.
				if(adapterCtx.putEndTagBeforeChunks && !live)
					sb.append(JSON.insert("",96 - 38));
				
				String defaultExtInfTag = Base64.concat(43 + 15, "");
				// The alternate default tag applies only when alternate-rendition TS packetizing
				// was requested and the context does not already force TS chunks for all streams.
				if (packetizeAllStreamsAsTS && !forceTSChunks) {
					defaultExtInfTag = JSON.insert("",5 + 96);
					// an MP3 audio codec (id 2) at the playlist start selects another tag
					if (streamStore != null) {
						IDvrManifest manifest = streamStore.getManifest();
						if (manifest != null) {
							// Only the codec entry in effect at the playlist start time is
							// checked, so a codec change later in the window does not affect the
							// tag.
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (codecEntry != null) {
								if (codecEntry instanceof DvrManifestCodecEntry) {
									if (codecEntry.getAudioCodec().getCodecId() == 2) {
										defaultExtInfTag = JSON.insert("",997/233);
									}
								}
							}
						}
					}
					sb.append(buildChunkEntries(defaultExtInfTag, httpContext, streamStore, shiftedEntries, alignTo));
				} else {
					// This is the same call as the other branch; only the value of
					// defaultExtInfTag differs between them.
					sb.append(buildChunkEntries(defaultExtInfTag, httpContext, streamStore, shiftedEntries, alignTo));
				}
				
				if (!adapterCtx.putEndTagBeforeChunks && !live)
					sb.append(JSON.insert("",69 + 36));
	
				if (isDebug(httpContext)) {
					WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).info(String.format(Base64.concat(63 - 44, ""), 
							new Object[]{ logPrefix, streamStore == null ? Base64.concat(498/72, "") : streamStore.getContextStr(), sb.toString() }));
				}
				// Encoded with the platform default charset of String.getBytes().
				return sb.toString().getBytes();
			}
			// Shifted entries was null or empty
			if(isMbrDebugOnEmptyShiftedEntries(httpContext)){
				// Reached only when shifting returned nothing; extra diagnostics are logged if the
				// MBR debug option is on, and the method then returns null.
				logDetailsWhenShiftingFails(streamStore, entries, playlistRequest, alignment);
			}
		} catch(Exception e){
			WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.logClass).error(String.format(JSON.insert("",54 - -49), logPrefix, streamStore == null ? Base64.concat(6 + 110, "") : streamStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Returns the HLS target duration in whole seconds, rounded up from the longest shifted chunk,
	 * whose duration is treated as milliseconds. With no entries it defaults to 2. Math.round(x +
	 * 0.5) rounds up: 4200 ms gives 4.7 and then 5, 3600 ms gives 4.1 and then 4, and an exact
	 * 4000 ms gives 4.5, which Math.round takes to 5.
	 */
	private final int maxEntrySeconds(List<DvrMbrShiftedEntry> shiftedEntries) {
		if (shiftedEntries == null || shiftedEntries.isEmpty()) {
			return 2;
		}
		long max = 0;
		for (DvrMbrShiftedEntry dmse : shiftedEntries) {
			long chunkDuration = dmse.stop - dmse.start;
			if (chunkDuration > max) {
				max = chunkDuration;
			}
		}
		int maxTargetDuration = (int) Math.round(max / 1000.0 + 0.5);
		return maxTargetDuration;
	}
	
	/**
	 * Writes, for each shifted entry in order, an optional discontinuity tag, an optional key tag,
	 * a duration line and the chunk URI line. A null list gives an empty string, and null entries
	 * are skipped silently.
	 */
	private final String buildChunkEntries(String defaultExtInfTag, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignTo) {
		StringBuffer chunkStart = new StringBuffer();
		if(shiftedEntries == null){
			return "";
		}
		// Remembers the last key tag emitted, so consecutive chunks with the same key produce a
		// single key line.
		String lastKeyLine = "";
		
		// writing floating point durations is dictated by a property of HTTPStreamerApplicationContextCupertinoStreamer
		boolean isWriteFloatingPointDurations = true;
		// Without a context, floating-point durations and relative paths both default to on.
		if(httpContext != null){
			isWriteFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
		}
		boolean isWriteRelativeItemPaths = true;
		if(httpContext != null){
			isWriteRelativeItemPaths = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isRelativePlaylistItems();
		}
		int totalEntries= shiftedEntries.size();
		String mediaName = getMediaName(streamStore);
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(streamStore);
		
		// This reads the first element before the loop, so an empty list throws here; the callers
		// pass only non-empty lists.
		long firstStart = shiftedEntries.get(0).start;
		
		// recorded entries after the first one mark where discontinuities start
		List<DvrManifestEntry> listOfEntriesToCheckForContinuity=null;
		try {
		// Any failure here, such as a null store or manifest, falls back to an empty list, which
		// just means no discontinuity tags are written.
		listOfEntriesToCheckForContinuity = streamStore.getManifest().getManifestChannel(999).getRecordedEntries(0);
		}
		catch(Exception err) {
			listOfEntriesToCheckForContinuity=new ArrayList<DvrManifestEntry>();
		}
		
		if(!listOfEntriesToCheckForContinuity.isEmpty())	            		
			listOfEntriesToCheckForContinuity.remove(0);
	
		if (totalEntries > 0) {
			for (int x = 0; x < totalEntries; x++) {
				DvrMbrShiftedEntry dmse = shiftedEntries.get(x);
				if (dmse == null || dmse.entry == null){
					continue;
				}
				DvrManifestEntry entry = dmse.entry;
				// We will use stop minus start here because this is the adjusted chunk time as dictated by the shifted entries.
				long entryDuration = dmse.stop - dmse.start;
				

				boolean isDiscontinuity=false;
				
				// Only the head of the list is checked, and it is consumed on a match, so recorded
				// entries must be in the same order as the shifted entries. For example, with
				// recorded starts [60000, 120000] left after the first is removed, a chunk
				// starting at 59900 is 100 away and matches, and the list becomes [120000]. A
				// recorded start that no chunk matches blocks all later ones.
				if(!listOfEntriesToCheckForContinuity.isEmpty()) {
					long expectedDisconTime=listOfEntriesToCheckForContinuity.get(0).getStartTimecode();
					// an entry starting within 250 ms of the next recorded entry is a discontinuity
					isDiscontinuity = Math.abs(dmse.entry.getStartTimecode() - expectedDisconTime) < 250;
					if(isDiscontinuity){
						isDiscontinuity=true;							
						listOfEntriesToCheckForContinuity.remove(0);
					}
				}
				
				if (isDiscontinuity){
					chunkStart.append(JSON.insert("",61 * 25));
				}

				CupertinoEncInfo chunkInfo = null;

				long rawChunkIndex = entry.getIndex();				
				
				// Encryption is asked for by raw manifest index and only for chunk entries; other
				// entry types are never given a key tag.
				if (encryptionDelegate != null && entry instanceof DvrManifestChunkEntry) {					
					IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int)rawChunkIndex, entry, httpContext, streamStore);
					if (encryptionInfo != null) {
						if (encryptionInfo instanceof CupertinoEncInfo) {
							chunkInfo = (CupertinoEncInfo) encryptionInfo;
						} else {
							// Info of a type other than CupertinoEncInfo is logged and ignored, so
							// the chunk is listed without a key line.
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",57 + 43), logPrefix,  encryptionInfo));
						}
					}
				}

				// Invalid encryption info is treated the same as none.
				if (chunkInfo != null && chunkInfo.isValid()) {
					String chunkKeyLine = buildKeyTag(chunkInfo);
					if (chunkKeyLine != null && !chunkKeyLine.equals(lastKeyLine)) {
						chunkStart.append(chunkKeyLine);
						lastKeyLine = chunkKeyLine;
					}
				}

				// support floating point durations
				String extInfDuration = "";
				if( isWriteFloatingPointDurations ){
					// Floating-point output divides milliseconds by 1000; for example, 4004 ms
					// gives "4.004" and 4000 ms gives "4.0".
					extInfDuration = entryDuration / 1000.0 + "";
				}else{
					extInfDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryDuration) + "";
				}

				chunkStart.append(Base64.concat(5 * 45, "") + extInfDuration + "" + "\n");

				// The path uses the shifted index dmse.index, not the raw entry index used for the
				// encryption lookup above.
				String chunkPath = Base64.concat(122 + 63, "").replace("", mediaName).replace(Base64.concat(5 * 45, ""), "" + dmse.index).replace(Base64.concat(729/216, ""), defaultExtInfTag);
				
				// Chooses between the two URI forms according to isWriteRelativeItemPaths, then
				// places the chunk path into the chosen form.
				String chunkString = (isWriteRelativeItemPaths ? JSON.insert("",39 * 5) : Base64.concat(67 + 9, "")).replace(Base64.concat(633/124, ""), chunkPath);
				chunkStart.append(chunkString).append("\n");
			}
		}
		return chunkStart.toString();
	}

	/**
	 * Builds the key line or lines for one chunk, or returns null when its method is not reported
	 * in the playlist. Key-header methods need an encryption URL; without one, null is returned at
	 * once, even if the method would also report a PlayReady header. Each optional attribute (IV,
	 * key format, key format version) is appended only when its value is non-null.
	 */
	private final String buildKeyTag(CupertinoEncInfo chunkInfo) {
		String keyLine = null;
		int method = chunkInfo.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(method)) {
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(method)) {
				String encURL = chunkInfo.getEncUrl();
				if (encURL == null){
					return keyLine;
				}
				
				String keyLineAttr = "";
				byte[] IV = chunkInfo.getEncIVBytes();
				if (IV != null) {
					// The IV bytes are written as a hex string.
					keyLineAttr += JSON.insert("",112 - 89) + BufferUtils.encodeHexString(IV);
				}

				String keyFormat = chunkInfo.getEncKeyFormat();
				if (keyFormat != null) {
					keyLineAttr += Base64.concat(50 - 53, "") + chunkInfo.getEncKeyFormat() + "";
				}

				String keyFormatVersion = chunkInfo.getEncKeyFormatVersion();
				if (keyFormatVersion != null) {
					keyLineAttr += JSON.insert("",73 + 83) + chunkInfo.getEncKeyFormatVersion() + "";
				}

				String m3uKeyLine = Base64.concat(54 + 85, "").replace("", CupertinoEncInfo.encMethodToString(chunkInfo.getEncMethod())) + keyLineAttr + "\n";

				String extraUrlParams = "";
				if (encURL.indexOf("") >= 0)
					extraUrlParams = "";
				// The encryption URL is placed into the key line template together with the two
				// trailing fragments.
				keyLine = m3uKeyLine.replace(Base64.concat(-54 - -7, ""), encURL + extraUrlParams + JSON.insert("",3 + 70) + "" +JSON.insert("",15 + 75));
			}

			// When a method is reported both ways, this result replaces the key-header line built
			// above, because keyLine is overwritten rather than appended to.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(method)) {

				String encPlayReadyHeader = chunkInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null) {

					String m3u8KeyLine = "";
					byte[] IV = chunkInfo.getEncIVBytes();
					if (IV != null) {
						// In this form the IV goes on its own line before the header line.
						m3u8KeyLine += Base64.concat(1296/247, "") + BufferUtils.encodeHexString(IV) + "\n";
					}

					keyLine = m3u8KeyLine + JSON.insert("",27 + 81).replace("", encPlayReadyHeader) + "\n";
				}
			}
		}

		return keyLine;
	}
	
	/**
	 * Falls back to a default name only for a null store; any non-null store must be a
	 * DvrStreamStoreBase or the cast throws ClassCastException.
	 */
	private final String getMediaName(IDvrStreamStore streamStore){
    	String mediaName = Base64.concat(27 * 53, "");
    	if(streamStore != null){
			mediaName = ((DvrStreamStoreBase)streamStore).getCupertinoMediaName();
    	}
		return mediaName;
    }
	
	/**
	 * Fallback TS PIDs (0x100 video, 0x101 audio, 0x102 data) apply only to a null store;
	 * otherwise the store's PIDs are used, with the same cast requirement as getMediaName.
	 */
	private final int getVideoPid(IDvrStreamStore streamStore){
		int videoPid = 0x100;
		if(streamStore != null){
			videoPid = ((DvrStreamStoreBase)streamStore).getVideoPID();
		}
		return videoPid;
	}
	
	private final int getAudioPid(IDvrStreamStore streamStore){
		int audioPid = 0x101;
		if(streamStore != null){
			audioPid = ((DvrStreamStoreBase)streamStore).getAudioPID();
		}
		return audioPid;
	}
	
	private final int getDataPid(IDvrStreamStore streamStore){
		int dataPid = 0x102;
		if(streamStore != null){
			dataPid = ((DvrStreamStoreBase)streamStore).getDataPID();
		}
		return dataPid;
	}
	
	/**
	 * Builds one TS chunk from up to one video and one audio DVR chunk. Packets are parsed, merged
	 * and sorted, audio 90 kHz times are smoothed, and audio is grouped before everything goes to
	 * the TS packetizer. Returns the filled LiveStreamPacketizerCupertinoChunk, or null when the
	 * store is missing, there is neither audio nor video, encryptor setup fails, or any exception
	 * occurs.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, int mode, DvrManifestEntry videoEntryInfo, DvrChunk videoData, DvrManifestEntry audioEntryInfo, DvrChunk audioData, DvrManifestEntry dataEntryInfo, DvrChunk dataChunk, long startTimeOffsetMS) {
		try{
			if (streamStore == null){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(-49 - -53, ""), logPrefix));
				return null;
			}
			
			boolean debug = isDebug(httpContext);
			if (debug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("",27 + 15), logPrefix, streamStore.getContextStr(), mode, videoEntryInfo, audioEntryInfo, startTimeOffsetMS));
			}

			// A track counts only when both its manifest entry and its data are present; the data
			// chunk is ignored here.
			boolean hasVideoData = (videoEntryInfo != null && videoData != null);
			boolean hasAudioData = (audioEntryInfo != null && audioData != null);
			
			// we need video or audio in order to create this .ts fragment
			if (!hasVideoData && !hasAudioData) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(42 + 125, ""), logPrefix, streamStore.getContextStr(), audioEntryInfo, videoEntryInfo));
				return null;
			}

			DvrPlayerAdapterContextCupertino adapterCtx = getDvrAdapterContext(httpContext);

			WMSProperties cupertinoProps = streamStore.getProperties();
			// Number of audio packets bundled into one holder before it is written; it is read
			// from the store's properties and defaults to 3.
			int groupedPacketsPerHolder = cupertinoProps.getPropertyInt(Base64.concat(53 - 10, ""), 3);

			long startTime = 0;
			long endTime = 0;
			int chunkIndex = 0;
			
			// Timing and chunk index come from the video entry when there is video, and from the
			// audio entry only for audio-only chunks.
			if (hasVideoData) {
				if (videoEntryInfo != null) {
					startTime = videoEntryInfo.getStartTimecode();
					endTime = videoEntryInfo.getStopTimecode();
					chunkIndex = videoEntryInfo.getIndex();
				}
			} else if (hasAudioData) {
				if (audioEntryInfo != null) {
					startTime = audioEntryInfo.getStartTimecode();
					endTime = audioEntryInfo.getStopTimecode();
					chunkIndex = audioEntryInfo.getIndex();
				}
			}
			// Only the start time is shifted by the offset; endTime keeps the entry's stop
			// timecode.
			startTime += startTimeOffsetMS;

			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;

			int audioCoder = -1;
			int videoCoder = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;
			
			if (hasAudioData) {
				// Defaults assume AAC audio (10) and AVC video (7) in FLV codec numbering, and are
				// used when the chunk carries no codec info.
				audioCoder = 10;
				audioInfo = audioData.getMediaInfoAudio();
				if (audioInfo != null) {
					audioCoder = audioInfo.getCodecId();
					audioSampleFrequency = audioInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioInfo.getAudioSamplesPerFrame();

				}
			}

			if (hasVideoData) {
				videoCoder = 7;
				videoInfo = videoData.getMediaInfoVideo();
				if (videoInfo != null) {
					videoCoder = videoInfo.getCodecId();
				}
			}

			long baseTimecode90 = startTime * 90;

			// A fresh packetizer is made for every chunk, so no TS state carries over between
			// chunks.
			DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();

			// <-------------- set the pids from the mediastore
			tsPacketizer.setVideoPID(getVideoPid(streamStore));
			tsPacketizer.setAudioPID(getAudioPid(streamStore));
			tsPacketizer.setDataPID(getDataPid(streamStore));

			CupertinoEncInfo encryptionInfo = null;
			DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(streamStore);
			if(encDelegate != null){
				IDvrEncryptionInfo encInfo = null;
				// Encryption info is looked up from the same entry that supplied chunkIndex, with
				// video preferred over audio.
				if (hasVideoData && videoEntryInfo instanceof DvrManifestChunkEntry) {
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, videoEntryInfo, httpContext, streamStore);
				} else if (hasAudioData && audioEntryInfo instanceof DvrManifestChunkEntry) {
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, audioEntryInfo, httpContext, streamStore);
				}
	
				if (encInfo!=null && !(encInfo instanceof CupertinoEncInfo)) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(17*33, ""), logPrefix, encInfo));
					encInfo = null;
				}
	
				if (encInfo != null && encInfo instanceof CupertinoEncInfo) {
					encryptionInfo = (CupertinoEncInfo) encInfo;
					if (encryptionInfo.isValid()) {
						// Creation and init of the encryptor run under the instance lock; any
						// failure aborts the whole chunk rather than sending it unencrypted.
						synchronized (lock) {
							encryptionInfo.setEncMethodIfNotSet();
							try {
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encryptionInfo);
								encryptor.init(encryptionInfo, chunkIndex);
								tsPacketizer.setEncryptor(encryptor);
							} catch (Exception e) {
								if (errorCount < 8) {
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",66 - 46), logPrefix, streamStore.getContextStr(), chunkIndex, encryptionInfo, e.getMessage(), videoEntryInfo, audioEntryInfo), e);
									errorCount++;
								}
								return null;
							}
						}
					} else {
						// Invalid info leaves the chunk unencrypted and without encryption fields.
						encryptionInfo = null;
					}
				}
			}

			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			chunk.setStartTimecode(startTime);
			// DVR-built chunks are always marked not cacheable.
			chunk.setCacheable(false);
			chunk.setStreamMode(mode);
			chunk.setDuration(endTime - startTime);

			if (encryptionInfo != null) {
				chunk.setEncUrl(encryptionInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encryptionInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encryptionInfo.getEncMethod());
				chunk.setEncIVBytes(encryptionInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encryptionInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encryptionInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encryptionInfo.getEncPlayReadyHeader());
			}
			if (hasAudioData) {
				chunk.setCodecInfoAudio(audioInfo);
			}
			if (hasVideoData) {
				chunk.setCodecInfoVideo(videoInfo);
			}

			// The packetizer must be initialised with the chunk and codec settings before any
			// packet is added.
			tsPacketizer.init(chunk, adapterCtx, mode, videoCoder, videoInfo, audioCoder, audioInfo, startTime);

			// Determine which arrays we should parse
			List<AMFPacket> videoAVCPackets = null;
			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			if (hasVideoData) {
				// Both tracks are parsed with the same millisecond offset applied to packet
				// timecodes.
				videoAVCPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoData, startTimeOffsetMS);
			}

			long audioTimecodeOffset = 0;

			List<AMFPacket> audioPackets = null;
			if (hasAudioData) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioData, startTimeOffsetMS);
				// We need to get the UUID header info just in case we need to use information to apply timecode corrections.
				UUIDDvrHeaderData  header = parser.extractHeaderInfo(audioData);
				if(header != null){
					// offset between the header's 90kHz start and its millisecond start; ignored beyond 2 ms
					audioTimecodeOffset = header.packetStart90 - (header.packetStart * 90);
					// For example, packetStart 1000 with packetStart90 90045 keeps an offset of
					// 45; packetStart90 90300 gives 300, which exceeds 180 and is reset to 0.
					if(Math.abs(audioTimecodeOffset) > (2 * 90))
						audioTimecodeOffset = 0;
				}
			}

			// If we don't have the Audio frequency stored - we should try to set that just in case it wasn't available on that record in the manifest.
			if(hasAudioData && (audioPackets != null) && ((audioSampleFrequency == -1) || (audioSamplesPerFrame == -1))){
				// Only the first audio packet is inspected, since it is expected to carry codec
				// config or a parsable frame header.
				MediaCodecInfoAudio infoAudio = extractAudioInfoFromPacket(audioCoder, audioPackets.get(0));
				if(infoAudio != null){
					audioSampleFrequency = infoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = infoAudio.getAudioSamplesPerFrame();
				}
			}

			List<AMFPacket> payloadPackets = new ArrayList<AMFPacket>();

			// Write audio packets first
			if (audioPackets != null && !audioPackets.isEmpty()) {
				// For MP3 (id 2) the first audio packet is dropped from the output after its
				// header has been used above.
				if (audioCoder == 2) {
					AMFPacket packet = audioPackets.remove(0);
				}
				
				payloadPackets.addAll(audioPackets);
			}
			
			if (videoAVCPackets != null && !videoAVCPackets.isEmpty()) {
				payloadPackets.addAll(videoAVCPackets);
			}
			
			// Audio and video are merged into one list and ordered with PacketTimeComparator
			// before any packet reaches the packetizer.
			Collections.sort(payloadPackets, new PacketTimeComparator());
			
			// Pending group of audio packets
			CupertinoPacketHolder holder90 = null;
	
			AMFPacket payloadPacket;
			CupertinoPacketHolder packetHolder;
			int payloadType = -1;
			long payloadTimecode = 0L ;
			long audioSampleSum = 0;
			int prevSampleRate = -1;
			long prevAudioSampleSum = 0;
	
			int numberOfAudioPackets = 0;
			for (int x = 0; x < payloadPackets.size(); x++) {
				payloadPacket = payloadPackets.get(x);
				payloadType = payloadPacket.getType();
	
				packetHolder = packetToHolder(payloadPacket);
				payloadPacket.setAbsTimecode(packetHolder.getTimecode());
				
				// Try to properly set the 90kHz time for the packet
				if (payloadType == 8) {
					// Audio packets are written only when both sample rate and samples per frame
					// are known; otherwise they are skipped.
					if(audioSampleFrequency > 0 && audioSamplesPerFrame > 0){
						payloadTimecode = packetHolder.getTimecode(); 
						long adjustedMS9Timecode = payloadTimecode*90 + audioTimecodeOffset;
						// for AAC and MP3 the 90kHz time follows the running audio sample count
						if(audioCoder == 10 || audioCoder == 2){
							// The first packet, or a sample-rate change, seeds the running sample
							// count from the packet's 90 kHz time. For example, 1000 ms at 44100
							// Hz gives 90000 ticks and a count of 44100.
							if((prevSampleRate == -1) || (prevSampleRate != audioSampleFrequency)){
								prevSampleRate = audioSampleFrequency;
								prevAudioSampleSum = Math.round(((double)adjustedMS9Timecode * (double)prevSampleRate / 90000.0)); 
							}else{
								// Continuing the example with 1024 samples per frame, the count
								// becomes 45124, which is about 1023.2 ms and rounds to 1023. A
								// packet at 1023 ms is within 1 ms, so its 90 kHz time becomes
								// round(45124 * 90000 / 44100) = 92090. A packet at 1030 ms would
								// instead reseed the count.
								audioSampleSum = prevAudioSampleSum + audioSamplesPerFrame;
								long audioFrameMS = Math.round((audioSampleSum *1000.0) / (double)prevSampleRate);
								// Are we off by <= 1ms?
								if((int)Math.abs(audioFrameMS - payloadTimecode) <= 1){
									// So if audioFrameMS is still close to payloadTimecode then we'll find the 90kHz equiv of audioFrameMS
									adjustedMS9Timecode = Math.round((audioSampleSum * 90000.0) / (double)prevSampleRate) ;
									prevAudioSampleSum = audioSampleSum;
								}else{
									// Drifted too far, so restart the sample count from this packet
									prevSampleRate = audioSampleFrequency;
									prevAudioSampleSum = Math.round(((double)adjustedMS9Timecode * (double)prevSampleRate / 90000.0)); 
								}
							}
						}
						// For other audio codecs, the time set here is just the millisecond time
						// times 90 plus the header offset.
						packetHolder.setTimecode90(adjustedMS9Timecode);
						
						// create a holder
						if (holder90 == null) {
							holder90 = new CupertinoPacketHolder();
							holder90.setType(8);
							holder90.setCodecInfo(audioInfo);
							
							holder90.setTimecode(payloadTimecode);
							holder90.setTimecode90(adjustedMS9Timecode);
						}
	
						// Add the packet to the holder
						holder90.addHolder(packetHolder);
	
						// if that matches the number of packets we wanted to group together then write them now
						if (holder90.getHolders().size() == groupedPacketsPerHolder) {
							tsPacketizer.addToChunk(holder90, mode);
							// Null the holder out so we can make a new one for the next set of packets
							numberOfAudioPackets++;
							holder90 = null;
						}
					}
				} else if (payloadType == 9) {
					// Video packets are never grouped; each one goes to the packetizer on its own
					// with the chunk's video codec info.
					packetHolder.setCodecInfo(videoInfo);
					tsPacketizer.addToChunk(packetHolder, mode);			
				}
			}
			// chunk holder may still have some audio left in it.  Add to stream
			if (holder90 != null) {
				tsPacketizer.addToChunk(holder90, mode);
				numberOfAudioPackets++;
			}
	
			chunk.setAudioCount(numberOfAudioPackets);
			
			// Final call to the packetizer, made after every group and video packet has been
			// added.
			tsPacketizer.replaceHolder(null, true);
			
			if (debug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("",53 * 61), logPrefix, streamStore == null ? Base64.concat(41 * 31, "") : streamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
			}
			return chunk;
		}catch(Exception e){
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(48 - -19, ""), logPrefix, streamStore == null ? Base64.concat(20 + 76, "") : streamStore.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Derives audio codec info from one FLV audio packet. For AAC (10) it decodes the codec config
	 * after the two-byte tag header. For MP3 (2) it parses the 4 frame-header bytes after the
	 * one-byte tag header. Returns null for other codecs, for packets too short (under 4 bytes for
	 * AAC, under 5 for MP3), or when decoding fails.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCoder, AMFPacket audioPacket){
		MediaCodecInfoAudio audioInfo = null;
		if(audioCoder == 10){
			AACFrame aacFrame = null;
			
			if(audioPacket.getSize() >= 4)
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			
			if (aacFrame != null) {
				// The stored codec config is the packet payload without its two header bytes.
				byte[] codecConfig = new byte[audioPacket.getSize()-2];
				System.arraycopy(audioPacket.getData(), 2, codecConfig, 0, codecConfig.length);

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				audioInfo.setAudioChannels(aacFrame.getChannels());
				audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				audioInfo.setCodecConfig(codecConfig);
			}
		}else if(audioCoder == 2 && (audioPacket.getSize() >= 5)){
			byte[] mp3Header = new byte[4];
			MP3HeaderData hd = new MP3HeaderData();
			System.arraycopy(audioPacket.getData(), 1, mp3Header, 0, 4);
			int thisoffset = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, hd);
			// A zero result from syncHeader means no valid MP3 header, so null is returned.
			if(thisoffset != 0){
				MP3BufferedDecoder.decodeHeader(thisoffset, 0, hd);
				// get the number of channels; mode 3 is single channel
				int audioChannels = 2;
				switch (hd.h_mode) {
					case 0:
					case 1:
					case 2:
						audioChannels = 2;
						break;
					case 3:
						audioChannels = 1;
						break;
				}
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(2);
				audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
				audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
				audioInfo.setAudioChannels(audioChannels);
				audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
			}
		}
		return audioInfo;
	}
	
	/**
	 * Wraps one FLV-style packet in a holder. The holder takes the packet's absolute millisecond
	 * time, a 90 kHz time of ms × 90 (1000 ms gives 90000), the codec id for audio (8) or video
	 * (9), and a codec-config flag. Only video holders get a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet){
		long timecode = packet.getAbsTimecode();
		boolean isCodecInfo = FLVUtils.isAudioCodecConfig(packet) ? true : FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		
		int subType = 0;
		if(type == 8)
			subType = FLVUtils.getAudioCodec(packet);
		else if(type == 9)
			subType = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, subType, isCodecInfo, timecode, timecode * 90);
		if(type == 9){
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}
		return holder;
	}
	
	/**
	 * Builds a new context from the current DVR properties on each call, so property changes take
	 * effect on the next request and nothing is cached between calls.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpContext) {
		WMSProperties dvrAdapterProps = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextCupertino(dvrAdapterProps, httpContext);
	}
}
