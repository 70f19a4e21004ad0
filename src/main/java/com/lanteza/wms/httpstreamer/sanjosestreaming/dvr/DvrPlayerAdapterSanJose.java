/*
 * Turns DVR store contents into San Jose streaming output in three ways: a binary abst bootstrap,
 * F4M text manifests, and media chunks. For a bootstrap, getPlaylistAbst or
 * getMultiBitratePlaylistAbst selects manifest entries through getEntries. buildAbst then shifts
 * them with dvrEntriesToShiftedEntries, groups them with buildFragmentEntries and writes nested
 * size-prefixed boxes. getPlaylistF4M and getMultibitratePlaylistF4M build manifest text, taking
 * frame size from codec entries or from a metadata block parsed by readDimensions.
 * convertDvrChunks turns stored chunks into AMF packets, wraps them through createPacketHolder and
 * addPacketHolder, encrypts them when an encryptor is set and appends them to a
 * LiveStreamPacketizerSanJoseChunk. The adapter keeps two fields across calls: a bootstrap
 * sequence counter and an optional encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Width and height pair filled from video codec info or from metadata; a value of 0 in either
	 * field means the size is unknown, and callers print dimensions only when both are positive.
	 */
	class DimensionHolder
	{
		public int width;
		public int height;
		
		/**
		 * Takes height first and width second, the reverse of the field order; every call in this
		 * class passes 0 for both.
		 */
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * A tag block built from a metadata entry, plus the offset and length of the payload window
	 * inside it; readDimensions parses that window and the F4M builders Base64-encode it.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Bootstrap bytes with start and end offsets, where -1 means the offset was never set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long startOffset = -1;
		long endOffset = -1;
	}
	
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * Written into each bootstrap header and then incremented, so the first bootstrap built by an
	 * adapter instance carries 0, the next carries 1, and so on.
	 */
	private int sequence = 0;
	
	/**
	 * When non-null, addEncryptedHolder passes every holder's bytes through it before they reach
	 * the chunk.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Layers three sources in order: the base class result, then a boolean property on the
	 * context, then a DVR property on the application instance. Each lookup uses the value so far
	 * as its default, so an absent key keeps the earlier answer and the instance's DVR setting
	 * wins when it is present.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debug = super.isDebug(appCtx);
		if (appCtx != null)
		{
			debug = appCtx.getProperties().getPropertyBoolean(Base64.concat(450/73, ""), debug);
			if (appCtx.getAppInstance() != null)
				debug = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.concat(107-94, ""), debug);
		}
		return debug;
	}
	
	/**
	 * Converts one packet holder into a tag block through SanJoseUtilities.holderToRTMPBlock and
	 * wraps it in a SanJoseTSHolder with the same type, codec and timecode. A null block drops the
	 * packet without counting it.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] block = null;
		switch (holder.getType())
		{
		// Type 8 is audio. Holders from generateAudioConfigHolder are built with the config flag
		// false, so they pass this check. Only config packets that arrive from the stored chunk
		// are dropped, which leaves the regenerated config at the chunk start as the only copy.
		case 8:
			// codec config packets are not written to the chunk
			if (holder.isCodecConfig())
				return;
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			SanJoseTSHolder tsAudioHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			// The original payload length is carried over, so the chunk's data size counts media
			// payload rather than the framed, possibly encrypted, block length.
			tsAudioHolder.setDataLen(holder.getDataLen());
			addEncryptedHolder(chunk, tsAudioHolder);
			break;
		// Type 9 is video; the same rule applies, and the regenerated AVC config from
		// generateVideoConfigHolder is also flagged as non-config and gets through.
		case 9:
			// codec config packets are not written to the chunk
			if (holder.isCodecConfig())
				return;
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			SanJoseTSHolder tsVideoHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			tsVideoHolder.setDataLen(holder.getDataLen());
			// This test always holds inside case 9; the key flag feeds the key-frame counter in
			// addHolderToChunk.
			if (holder.getType() == 9)
				tsVideoHolder.setKey(holder.isKey());
			addEncryptedHolder(chunk, tsVideoHolder);
			break;
		default:
			// Any other type, such as the type 18 data packets, is wrapped without a key flag and
			// is only appended, not counted as audio or video.
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
			SanJoseTSHolder tsDefaultHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			tsDefaultHolder.setDataLen(holder.getDataLen());
			addEncryptedHolder(chunk, tsDefaultHolder);
			break;
		}
	}

	/**
	 * A null holder is ignored. With an encryptor, the range offset..offset+len is encrypted and
	 * the holder is repointed at the whole returned array, with offset 0 and length equal to the
	 * array length. If encryptChunk returns null, the holder keeps its original bytes and is still
	 * added.
	 */
	private final void addEncryptedHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder == null)
			return;
		
		if (encryptor != null)
		{
			byte[] bytes = holder.getBlock();
			int offset = holder.getOffset();
			int len = holder.getLen();
			bytes = encryptor.encryptChunk(bytes, offset, len, true);
			if (bytes != null)
			{
				holder.setBlock(bytes);
				holder.setOffset(0);
				holder.setLen(bytes.length);
			}
		}
		addHolderToChunk(chunk, holder);
	}
	
	/**
	 * A null chunk makes this a no-op. Type 8 bumps the audio count and type 9 bumps the video
	 * count, and a key flag also bumps the video key count. Then the byte range is appended and
	 * the payload length is added to the data size.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk == null)
			return;
		
		byte[] block = tsHolder.getBlock();
		int blockType = tsHolder.getType();
		switch (blockType)
		{
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if (tsHolder.isKey())
				chunk.incVideoKeyCount();
			break;
		}
		chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
		chunk.incDataSize(tsHolder.getDataLen());
	}
	
	/**
	 * The multi-bitrate variant of getPlaylistAbst. It passes false as the last argument of
	 * getEntries and hands the alignment to buildAbst, so entry shifting can line this rendition
	 * up with the others. It returns null when the store, manifest or entries are missing, or when
	 * any exception is thrown and logged.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		try
		{
			if (store == null)
				return null;

			if (dvrMbrPlaylistAlignment != null)
				dvrMbrPlaylistAlignment.get(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			
			if (manifest != null)
			{
				// The request is converted into the DVR time scale only for entry selection;
				// buildAbst receives the original request, which it uses for the live flag and for
				// shifting.
				DvrPlaylistRequest sanJoseRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> storeEntries = getEntries(store, sanJoseRequest, false);
				if (storeEntries == null || storeEntries.isEmpty())
					return null;

				return buildAbst(appCtx, store, storeEntries, store.getStreamName(), request, dvrMbrPlaylistAlignment);
			}
			else
				return null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(31 * 43, ""), Base64.concat(574 / 140, ""), store.getContextStr()), ex);
			
		}
		
		return null;
	}
	
	/**
	 * Single-bitrate bootstrap: store, then manifest, then entries converted to the DVR time
	 * scale, then buildAbst with no alignment. Each missing step returns null, and exceptions are
	 * logged and also yield null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request)
	{
		try
		{
			if (store == null)
				return null;

			IDvrManifest manifest = store.getManifest();

			if (manifest == null)
				return null;

			DvrPlaylistRequest sanJoseRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			List<DvrManifestEntry> storeEntries = getEntries(store, sanJoseRequest, true);
			if (storeEntries == null || storeEntries.isEmpty())
				return null;

			return buildAbst(appCtx, store, storeEntries, store.getStreamName(), request, null);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(Base64.concat(40 - 42, ""), JSON.insert("", 13 * 43), store.getContextStr()), ex);
		}

		return null;
	}
	
	/**
	 * Writes one outer box holding stream fields, a first nested table with one run of (first
	 * index, count) and a second nested table of fragment entries. Entry times are scaled by conv
	 * = maxChunkCount / 1000. With maxChunkCount 1000, conv is 1.0 and times pass through
	 * unchanged; with 90000, a start of 2000 becomes 180000. Returns null on empty input, when
	 * shifting yields no entries, or on any write error.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore storeIn, List<DvrManifestEntry> storeEntries, String writerName, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		boolean debug = isDebug(appCtx);
		if (CollectionUtils.isEmpty(storeEntries) || storeIn == null)
			return null;
		
		SanJoseRandomAccessBuffer sanJoseBuffer = null;
		DvrPlayerAdapterContextSanJose streamContext = createAdapterContext(appCtx);
		double conv = ((double)streamContext.maxChunkCount) / 1000.0;
		
		// Shifting can remove every entry, for example when the alignment finds no common range;
		// that case returns null, after extra logging if the MBR debug option is on.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, storeIn, storeEntries, request, dvrMbrPlaylistAlignment);
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(appCtx))
				logDetailsWhenShiftingFails(storeIn, storeEntries, request, dvrMbrPlaylistAlignment);
			return null;
		}
		
		int count = shiftedEntries.size();

		boolean isLiveRequest = request.isLiveRequest();
		// A bootstrap is marked live only when the request asks for live and the store itself is
		// live; a finished store always produces a non-live bootstrap.
		isLiveRequest = isLiveRequest && (storeIn != null && storeIn.isLive());

		long firstOffset = -1;
		long lastOffset = -1;

		try
		{
			String streamName = writerName;
			String codecName = Base64.concat(10 + 53, "");
			String countryCode = "";
			String languageCode = "";
			String durl = "";
			String mediapath = "";

			int fragCount = 1;

			DvrMbrShiftedEntry startingEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry endingEntry = shiftedEntries.get(count - 1);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(518 / 112, ""), storeIn.getContextStr(), startingEntry));
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(840 / 149, ""), storeIn.getContextStr(), endingEntry));

			// initial buffer size estimate
			int header_size = 0;
			header_size += 8;
			header_size += 4;
			header_size += 4;
			header_size += 1;
			header_size += 4;
			header_size += 8;
			header_size += 8;
			header_size += SanJoseUtilities.getABSTStringLength(streamName);

			header_size += 1;
			header_size += 1;
			header_size += 1;

			header_size += SanJoseUtilities.getABSTStringLength(codecName);
			header_size += SanJoseUtilities.getABSTStringLength(countryCode);
			header_size += SanJoseUtilities.getABSTStringLength(languageCode);
			header_size += 1;
			header_size += 8;
			header_size += 4;
			header_size += 1;
			header_size += SanJoseUtilities.getABSTStringLength(durl);
			header_size += 4;
			header_size += 8 * fragCount;

			header_size += 1;
			header_size += 8;
			header_size += 4;
			header_size += 4;
			header_size += 1;
			header_size += SanJoseUtilities.getABSTStringLength(mediapath);
			header_size += 4;

			sanJoseBuffer = new SanJoseRandomAccessBuffer(header_size + (count * 16));

			byte[] long4b = new byte[4];
			byte[] long8b = new byte[8];

			// box sizes are written as placeholders and filled in by writeAtomSize
			long outerBox = sanJoseBuffer.getFilePointer();
			// Four bytes are reserved for the box size, then the four-byte box type follows;
			// writeAtomSize later stores the real size at outerBox.
			sanJoseBuffer.write(long4b);
			sanJoseBuffer.write(JSON.insert("", -11 - 4).getBytes());

			// One byte with value 1, followed by three zero bytes.
			BufferUtils.longToByteArray(1, long4b, 0, 1);
			sanJoseBuffer.write(long4b, 0, 1);
			
			BufferUtils.longToByteArray(0, long4b, 0, 3);
			sanJoseBuffer.write(long4b, 0, 3);

			// The current sequence goes out as a 4-byte integer and the counter advances
			// afterwards.
			BufferUtils.intToByteArray(sequence++, long4b, 0, 4);
			sanJoseBuffer.write(long4b);

			int profileAtoms = 0;
			boolean activeTrack = true;
			// Packs three flags into one byte: profile in the high bits, 32 for live, 1 for an
			// active track. A live active track gives 0 + 32 + 1 = 33 and a non-live one gives 1;
			// only the low byte is written.
			int bootstrapFlags = (profileAtoms << 6) + (isLiveRequest ? 32 : 0) + (activeTrack ? 1 : 0);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 61 - 17), storeIn.getContextStr(), profileAtoms, isLiveRequest, activeTrack, bootstrapFlags));
			BufferUtils.intToByteArray(bootstrapFlags, long4b, 0, 1);
			sanJoseBuffer.write(long4b, 0, 1);

			// The same value that drives conv is written as a 4-byte field, so readers scale times
			// with the factor used here.
			BufferUtils.longToByteArray(streamContext.maxChunkCount, long8b, 0, 4);
			sanJoseBuffer.write(long8b, 0, 4);
			
			// Uses the scaled start, not the stop, of the last shifted entry. With conv 1.0 and a
			// last entry starting at 60000, the field is 60000.
			long finalPlist = Math.round(conv * endingEntry.start);
			BufferUtils.longToByteArray(finalPlist, long8b, 0, 8);
			sanJoseBuffer.write(long8b);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(35 * 7, ""), storeIn.getContextStr(), finalPlist));

			// Eight zero bytes follow the last-entry time.
			BufferUtils.longToByteArray(0L, long8b, 0, 8);
			sanJoseBuffer.write(long8b);

			// String fields are written with the platform default charset and a zero terminator;
			// after the name come three single bytes with values 1, 0 and 1.
			sanJoseBuffer.write(streamName.getBytes());
			sanJoseBuffer.write(0);
			sanJoseBuffer.write(1);
			sanJoseBuffer.write(0);
			sanJoseBuffer.write(1);

			sanJoseBuffer.write(codecName.getBytes());
			sanJoseBuffer.write(0);

			sanJoseBuffer.write(countryCode.getBytes());
			sanJoseBuffer.write(0);
			sanJoseBuffer.write(languageCode.getBytes());
			sanJoseBuffer.write(0);
			// A single byte of 1 precedes the first nested box.
			sanJoseBuffer.write(1);

			long firstTableBox = sanJoseBuffer.getFilePointer();
			// long4b still holds bytes from earlier writes here; writeAtomSize(firstTableBox)
			// later overwrites these four bytes with the real size.
			sanJoseBuffer.write(long4b);
			sanJoseBuffer.write(JSON.insert("", -87 + 123).getBytes());

			BufferUtils.longToByteArray(1, long4b, 0, 1);
			sanJoseBuffer.write(long4b, 0, 1);

			// The three-byte field after the version byte holds the active-track flag, so it is 1
			// whenever activeTrack is true.
			BufferUtils.longToByteArray(activeTrack ? 1 : 0, long4b, 0, 3);
			sanJoseBuffer.write(long4b, 0, 3);

			sanJoseBuffer.write(1);

			sanJoseBuffer.write(durl.getBytes());
			sanJoseBuffer.write(0);

			BufferUtils.longToByteArray(fragCount, long4b, 0, 4);
			sanJoseBuffer.write(long4b);

			int cIndex = 1;
			// fragCount is 1, so exactly one pair is written: start index 1 and the number of
			// shifted entries. For 30 shifted entries that pair is (1, 30).
			for (int i = 0; i < fragCount; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(58 - -20, ""), storeIn.getContextStr(), i, cIndex, count));

				BufferUtils.longToByteArray(cIndex, long4b, 0, 4);
				sanJoseBuffer.write(long4b);

				BufferUtils.longToByteArray(count, long4b, 0, 4);
				sanJoseBuffer.write(long4b);

				cIndex++;
			}

			// The first table's size is fixed before the second box starts, so it covers only its
			// own bytes; the single byte of 1 that follows sits between the two tables.
			sanJoseBuffer.writeAtomSize(firstTableBox);
			sanJoseBuffer.write(1);

			long secondTableBox = sanJoseBuffer.getFilePointer();
			sanJoseBuffer.write(long4b);
			sanJoseBuffer.write(Base64.concat(11 + 120, "").getBytes());

			BufferUtils.longToByteArray(1, long4b, 0, 1);
			sanJoseBuffer.write(long4b, 0, 1);

			BufferUtils.longToByteArray(activeTrack ? 1 : 0, long4b, 0, 3);
			sanJoseBuffer.write(long4b, 0, 3);

			// The scale is written again as the second table's 4-byte time-scale field.
			BufferUtils.intToByteArray(streamContext.maxChunkCount, long4b, 0, 4);
			sanJoseBuffer.write(long4b);

			sanJoseBuffer.write(1);
			sanJoseBuffer.write(mediapath.getBytes());
			sanJoseBuffer.write(0);

			// maxPlaylistSize is used as the duration tolerance for grouping; see
			// buildFragmentEntries.
			FragmentEntries frags = this.buildFragmentEntries(shiftedEntries, streamContext.maxPlaylistSize);
			BufferUtils.longToByteArray(frags.entries.size(), long4b, 0, 4);
			sanJoseBuffer.write(long4b);
		    
			for (FragmentEntry frag : frags.entries)
			{
				BufferUtils.longToByteArray(frag.id, long4b, 0, 4);
				sanJoseBuffer.write(long4b);

				// Entry times are in the store's unit and are scaled here. With conv 90.0, a
				// fragment starting at 12000 with duration 4000 is written as 1080000 and 360000.
				long fragStar = Math.round(conv * frag.startTime);
				int fragDura = (int) Math.round(conv * frag.duration);
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(23 * 17, ""), storeIn.getContextStr(), frag.id, frag.startTime, fragStar, frag.duration, fragDura));
	
				BufferUtils.longToByteArray(fragStar, long8b, 0, 8);
				sanJoseBuffer.write(long8b);

				BufferUtils.intToByteArray(fragDura, long4b, 0, 4);
				sanJoseBuffer.write(long4b);
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 999 / 153), storeIn.getContextStr(), frags.totalDuration));

			// The inner table is sized before the outer box, so the outer size counts every byte
			// written after outerBox, including both tables.
			sanJoseBuffer.writeAtomSize(secondTableBox);
			sanJoseBuffer.writeAtomSize(outerBox);
			
			sanJoseBuffer.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 13 * 45), JSON.insert("", 13 * 61), writerName), ex);
			return null;
		}
		
		ABSTData data = null;
		if (sanJoseBuffer != null)
		{
			data = new ABSTData();
			data.bytes = sanJoseBuffer.toArray();
			data.startOffset = firstOffset;
			data.endOffset = lastOffset;
		}
		
		return sanJoseBuffer.toArray();
	}

    /**
     * Collapses shifted entries into fragment entries: a new entry starts at the first shifted
     * entry and whenever a duration differs from the current run's starting duration by more than
     * maxPlaylistSize. With durations 4000, 4010, 3990 and 6000 and a tolerance of 100, entries
     * start at indexes 0 and 3 (ids 1 and 4), and the total is 18000. An empty list gives no
     * entries and a total of 0.
     */
    private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int maxPlaylistSize)
    {
        List<FragmentEntry> result = new ArrayList<FragmentEntry>();
        long prevDuration = -1;
        FragmentEntry entry = null;
        long totalDuration = 0;
        for (DvrMbrShiftedEntry shiftedEntry : entries)
        {
        	long duration = shiftedEntry.stop - shiftedEntry.start;
        	
        	totalDuration += duration;
        	
        	// consecutive entries of similar duration are covered by one fragment entry
        	if (prevDuration == -1 || Math.abs(duration - prevDuration) > maxPlaylistSize)
            {
                long start = shiftedEntry.start;

                // Ids are one-based shifted indexes, matching the run in the first table, which
                // starts at 1.
                entry = new FragmentEntry(shiftedEntry.index + 1, start, duration);
                result.add(entry);

                prevDuration = duration;
            }
        }
        
        FragmentEntries fe = new FragmentEntries();
        
		fe.entries = result;
		fe.totalDuration = totalDuration;
        
        return fe;
    }

    /**
     * Grouped fragment entries plus the summed duration of every shifted entry, including those
     * folded into an earlier fragment entry.
     */
    protected class FragmentEntries
    {
        public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
        public long totalDuration;

        @Override
        public String toString()
        {
            return String.format(JSON.insert("", 470 / 74), entries.size(), totalDuration);
        }
    }

    /**
     * One fragment entry: its one-based id, plus start and duration in unscaled store units;
     * buildAbst multiplies both by conv before writing.
     */
    protected class FragmentEntry
    {
        public long id;
        public long startTime;
        public long duration;
        
        public FragmentEntry(long id, long startTime, long duration)
        {
            super();
            this.id = id;
            this.startTime = startTime;
            this.duration = duration;
        }

        @Override
        public String toString()
        {
            return String.format(Base64.concat(507 / 84, ""), id, startTime, duration);
        }
    }
	
	/**
	 * Builds one output chunk from the stored video, audio and data chunks of one index. It
	 * returns null when the store is null or neither an audio nor a video entry-chunk pair exists.
	 * Blocks are appended in this order: an 8-byte header block, then regenerated video and audio
	 * config holders, then all packets merged and sorted by time. Finally the header's size field
	 * is patched with the chunk size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long anchorTimecode)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(appCtx);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(266 / 41, ""), JSON.insert("", -27 - 14), store.getContextStr(), chunkIndex, videoEntry, audioEntry, dataEntry, anchorTimecode));

		boolean hasVideo = (videoEntry != null && videoChunk != null);
		boolean hasAudio = (audioEntry != null && audioChunk != null);
		if (!hasAudio && !hasVideo)
			return null;
		
		boolean hasData = (dataEntry != null && dataChunk != null);

		int streamMode = 1;

		long startTC = 0;
		long endTC = 0;
		
		// The time range comes from the video entry when video is present, otherwise from audio. A
		// video entry from 10000 to 14000 with anchor 500 gives a chunk start of 10500 and a
		// duration of 4000.
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTC = videoEntry.getStartTimecode();
				endTC = videoEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTC = audioEntry.getStartTimecode();
				endTC = audioEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);

		long deltaTC = endTC - startTC;
		chunk.setStartTimecode(startTC + anchorTimecode);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(deltaTC);

		boolean isMP3 = false;
		// Codec info is taken from each chunk object alone, even when its manifest entry is null.
		// Audio codec id 2 marks the stream as MP3 for the packet filter below.
		if (audioChunk != null)
		{
			MediaCodecInfoAudio audioCodec = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(audioCodec);
			if (audioCodec != null && audioCodec.getCodecId() == 2)
				isMP3 = true;
		}
		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		// header block; its size field is filled in once all packets are added
		byte[] metaBytes = new byte[8];
		// Bytes 4 to 7 get the four-byte block type, and bytes 0 to 3 stay zero until the size
		// patch at the end. Because this holder is added first on a fresh chunk, it is always
		// block 0.
		System.arraycopy(JSON.insert("", 9 * 33).getBytes(), 0, metaBytes, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, metaBytes, 0, metaBytes.length, startTC + anchorTimecode);
		addEncryptedHolder(chunk, tsHolder);
		
		// The parser applies anchorTimecode, so packet absolute timecodes are already on the
		// chunk's timeline.
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, anchorTimecode);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, anchorTimecode);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, anchorTimecode);

		// Config is regenerated from the first packet of each list and stamped at the chunk start
		// time, so it lands before any media block. When that packet carries no usable config,
		// nothing is added.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			SanJosePacketHolder videoConfigHolder = generateVideoConfigHolder(startTC + anchorTimecode, videoPackets.get(0));
			if (videoConfigHolder != null)
				addPacketHolder(chunk, videoConfigHolder);
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioConfigHolder = generateAudioConfigHolder(startTC + anchorTimecode, audioPackets.get(0));
			if (audioConfigHolder != null)
				addPacketHolder(chunk, audioConfigHolder);
		}

		// Audio, video and data are concatenated in that order before sorting; Collections.sort is
		// stable, so packets with equal timecodes keep this order if the comparator treats them as
		// equal.
		List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			allPackets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			allPackets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			allPackets.addAll(dataPackets);

		// sort by timecode
		Collections.sort(allPackets, new PacketTimeComparator());
		
		if (allPackets != null && !allPackets.isEmpty())
		{
			for (int i = 0; i < allPackets.size(); i++)
			{
				AMFPacket packet = allPackets.get(i);
				
				// For MP3 streams, packets of 5 bytes or fewer are skipped, for example a lone
				// one-byte tag header with no frame; every other stream keeps all packets.
				boolean keepPacketMP3 = !isMP3 || (isMP3 && packet.getData().length > 5);
				
				if (keepPacketMP3)
				{
					// A relative timecode of 0 leaves each holder at its packet's absolute time.
					SanJosePacketHolder holder = createPacketHolder(packet, 0);
					addPacketHolder(chunk, holder);
				}
			}
		}

		// Block 0 is the header from the start of this method; its first four bytes receive the
		// chunk size after every block is appended, so the size includes the header's own 8 bytes.
		LiveStreamingSanJoseBlock headerBlock = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), headerBlock.getBuffer(), headerBlock.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 834 / 150), Base64.concat(-60 - -63, ""), store.getContextStr(), chunk.getAudioCount(),
					chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

		return chunk;
	}

	/**
	 * Returns null unless the first packet's codec is 7 and its holder carries video codec info
	 * with config bytes. The new holder's config flag is false, so addPacketHolder writes it
	 * instead of filtering it out.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder dataPacketHolder = createPacketHolder(packet, 0);
		int videoCodecId = dataPacketHolder.getCodec();
		if (videoCodecId == 7)
		{
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) dataPacketHolder.getCodecInfo();
			if (videoInfo != null)
			{
				byte[] buffer = videoInfo.getCodecConfig();
				if (buffer != null)
				{
					int headerSize = 5; // 1)frame type & codec id 2)avc packet type 3-5)composition time
					
					byte[] outputBuffer = new byte[buffer.length + headerSize];
					// 0x17 is the FLV video tag byte for a key frame with codec id 7, and 0x00
					// marks an AVC sequence header; the three composition-time bytes stay zero. A
					// 40-byte config gives a 45-byte payload.
					outputBuffer[0] = 0x17;
					outputBuffer[1] = 0x00;

					System.arraycopy(buffer, 0, outputBuffer, headerSize, buffer.length);
					
					AMFPacket outPacket = new AMFPacket(9, 0, outputBuffer.length);
					outPacket.setAbsTimecode(timecode);
					outPacket.addData(outputBuffer, 0, outputBuffer.length);
					
					holder = new SanJosePacketHolder(outPacket, 9, 7, false, timecode);
				}
			}
		}
		
		return holder;
	}
	
	/**
	 * The audio counterpart, restricted to codec 10. It returns null unless the first audio
	 * packet's holder has AAC codec info with config bytes; the result is also flagged non-config
	 * so it gets written.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
	{
		SanJosePacketHolder holder = null;
		SanJosePacketHolder dataPacketHolder = createPacketHolder(packet, 0);
		int audioCodecId = dataPacketHolder.getCodec();
		if (audioCodecId == 10)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) dataPacketHolder.getCodecInfo();
			if (audioInfo != null)
			{
				byte[] buffer = audioInfo.getCodecConfig();
				if (buffer != null)
				{
					int headerSize = 2;
					
					byte[] outputBuffer = new byte[buffer.length + headerSize];
					// 0xAF is the FLV audio tag byte for sound format 10 with the rate, size and
					// stereo bits set, and 0x00 marks an AAC sequence header. A 2-byte config
					// gives a 4-byte payload.
					outputBuffer[0] = (byte) 0xAF;
					outputBuffer[1] = 0x00;

					System.arraycopy(buffer, 0, outputBuffer, headerSize, buffer.length);
					
					AMFPacket outPacket = new AMFPacket(8, 0, outputBuffer.length);
					outPacket.setAbsTimecode(timecode);
					outPacket.addData(outputBuffer, 0, outputBuffer.length);
					
					holder = new SanJosePacketHolder(outPacket, 8, 10, false, timecode);
				}
			}
		}
		
		return holder;
	}
	
	/**
	 * Wraps a packet with its type, codec, config flag and timecode (absolute plus relTimecode).
	 * For video and AAC config packets, it also decodes the config and attaches codec info, which
	 * the generate*ConfigHolder methods read back. Packets of any other type get codec 0 and no
	 * extra parsing.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long relTimecode)
	{
		long timecode = packet.getAbsTimecode();
		
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int type = packet.getType();
		int codec = 0;

		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder dataPacketHolder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode + relTimecode);

		if (type == 9)
		{
			boolean isAvcSeqHdr = FLVUtils.isVideoCodecConfig(packet);
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			
			dataPacketHolder.setKey(isKeyFrame);
			
			if (isAvcSeqHdr && codec == 7)
			{
				H264CodecConfigInfo codecInfo = null;
				// Only a packet with bytes past the 5-byte video tag header is decoded; the stored
				// config is everything after those 5 bytes.
				if (packet.getSize() > 5)
				{
					codecInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				}
				
				byte[] avctData = null;
				if (codecInfo != null)
				{
					avctData = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, avctData, 0, avctData.length);
					
					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
					codecInfoVideo.setCodecId(7);
					codecInfoVideo.setVideoLevel(codecInfo.levelIDC);
					codecInfoVideo.setVideoProfile(codecInfo.profileIDC);
					codecInfoVideo.setVideoWidth(codecInfo.width);
					codecInfoVideo.setVideoHeight(codecInfo.height);
					codecInfoVideo.setDisplayWidth(codecInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(codecInfo.displayHeight);
					codecInfoVideo.setFrameRate(codecInfo.frameRate);
					codecInfoVideo.setCodecConfig(avctData);
					
					dataPacketHolder.setCodecInfo(codecInfoVideo);
				}
			}
		}

		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				AACFrame aacCodecInfo = null;
				
				// At least 2 bytes must follow the 2-byte audio tag header before decoding; the
				// stored config is everything after offset 2.
				if (packet.getSize() >= 4)
				{
					aacCodecInfo = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				}
				
				byte[] audioConfigBytes = null;
				if (aacCodecInfo != null)
				{
					audioConfigBytes = new byte[packet.getSize()-2];
					System.arraycopy(packet.getData(), 2, audioConfigBytes, 0, audioConfigBytes.length);
					
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioObjectType(aacCodecInfo.getProfileObjectType());
					codecInfoAudio.setAudioSamplesPerFrame(aacCodecInfo.getSampleCount());
					codecInfoAudio.setAudioChannels(aacCodecInfo.getChannels());
					codecInfoAudio.setAudioSampleFrequency(aacCodecInfo.getSampleRate());
					codecInfoAudio.setCodecConfig(audioConfigBytes);
					
					dataPacketHolder.setCodecInfo(codecInfoAudio);
				}
			}
			
			if (codec == 2 && packet.getSize() >= 5)
			{
				byte[] mp3Header = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				// The four MP3 header bytes start at offset 1, just past the one-byte FLV audio
				// tag header.
				System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
		        	
				int frameData = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, headerData);
				// A zero result from syncHeader skips the codec info entirely.
				if (frameData != 0)
				{
					MP3BufferedDecoder.decodeHeader(frameData, 0, headerData);
						  					
					int channels = 2;
					// Mode 3 maps to one channel and every other mode to two; an unknown mode also
					// stays at two.
					switch(headerData.h_mode)
					{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
					}
					
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(2);
					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					
					codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		
		return dataPacketHolder;
	}
	
	/**
	 * Single-bitrate F4M entry point. Entries are chosen with the request as given, and the first
	 * entry's start timecode selects the codec and metadata entries that apply. With no entries it
	 * logs a warning and returns null, and any exception is logged and also yields null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore storeIn, DvrPlaylistRequest request)
	{
		if (storeIn == null)
			return null;

		boolean debug = isDebug(appCtx);

		try
		{
			List<DvrManifestEntry> storeEntries = getEntries(storeIn, request, true);
			if (storeEntries == null || storeEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(27 * 9, ""), JSON.insert("", 784 / 196), storeIn.getContextStr()));
				return null;
			}
			long startTimecode = storeEntries.get(0).getStartTimecode();
			
			IDvrManifest manifest = storeIn.getManifest();
			
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(startTimecode);
			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = codecEntryForTime;
			DvrManifestOnMetadataEntry metadataEntry = null;
			DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(startTimecode);
			if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
				metadataEntry = metadataEntryForTime;

			String fileDataF4M = getPlaylistF4M(appCtx, storeIn, storeIn.getStreamName(), storeEntries, codecEntry, metadataEntry, request);
			// The debug path prints the manifest to standard output rather than the logger.
			if (debug)
				System.out.println(JSON.insert("", 320 / 92) + fileDataF4M);
			return fileDataF4M;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 29 * 31), Base64.concat(63 * 49, ""), storeIn.getContextStr()), ex);
		}
		return null;
	}
	
	/**
	 * Always returns a packet. Metadata bytes are copied into a fresh buffer only when the entry
	 * has non-empty data; otherwise the packet has no data buffer. The entry must be non-null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket dataPacket = null;
		
		dataPacket = new AMFPacket();
		byte[] fileData = metadataEntry.getData();
		if (fileData != null)
		{
			int size = fileData.length;
			if (size > 0)
			{
				byte[] abBuffer = new byte[size];
				System.arraycopy(fileData, 0, abBuffer, 0, size);
				dataPacket.setDataBuffer(abBuffer);
			}
		}
		
		return dataPacket;
	}
		
	/**
	 * Returns null for a null entry. Otherwise it builds a type 18 tag block at anchorTimecode and
	 * points the window past the 11-byte tag header and before the 4 trailing bytes. A 111-byte
	 * block gives boffset 11 and bsize 96; a block shorter than 16 bytes gives bsize 0 or less,
	 * which hasMetaBlock rejects.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long anchorTimecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (metadataEntry == null)
			return null;
		
		AMFPacket dataPacket = createAMFPacketFromMetadataRecord(metadataEntry);
		if (dataPacket == null)
			return null;
	
		SanJosePacketHolder metaHolder = new SanJosePacketHolder(dataPacket, 18, -1, false, anchorTimecode);
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(metaHolder);
		// skip the 11 byte header and the trailing 4 bytes
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;
		
		int skip = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + skip] == 0)
			skip++;
		
		return metaBlockHolder;
	}

	/**
	 * Parses the metadata window as an AMF list and reads two integer properties from its second
	 * item when that item is an AMF object (type 3) or a mixed array (type 8). A parse failure, a
	 * short list or any other item type leaves both values at 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dim;
		
		AMFDataList amfList = null;
		
		try
		{
			amfList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch(Exception ex)
		{
		}
		
		if (amfList != null && amfList.size() >= 2)
		{
			int amfType = amfList.getType(1);
			switch (amfType)
			{
				case 3: {
					AMFDataObj amfObject = (AMFDataObj) amfList.get(1);
					dim.width = amfObject.getInt(JSON.insert("", 25 * 15));
					dim.height = amfObject.getInt(JSON.insert("", 717 / 106));
				}
				break;
				case 8: {
					AMFDataMixedArray amfObject = (AMFDataMixedArray) amfList.get(1);
					dim.width = amfObject.getInt(Base64.concat(-22 - 31, ""));
					dim.height = amfObject.getInt(JSON.insert("", 81 + 95));
				}
				break;
				default:
				break;
			}
		}

		return dim;
	}

	/**
	 * Builds the single-bitrate manifest text. It records the start and stop of the first and last
	 * entries in whole seconds: 120000 and 180000 become 120 and 180, giving a duration of 60.
	 * With a single entry, all three stay 0. The frame size comes from the codec entry, and falls
	 * back to the metadata block when either side is 0 or less. Any exception is logged and
	 * returns null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore storeIn, String streamName, List<DvrManifestEntry> storeEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(storeEntries))
			return null;

		boolean debug = false;

		if (appCtx != null)
			debug = isDebug(appCtx);
		
		DvrPlayerAdapterContextSanJose streamContext = createAdapterContext(appCtx);
		
		try
		{
			long startTimecode = 0;
			// Live output needs both a live store and a live request; the request is dereferenced
			// here.
			boolean isLiveRequest = storeIn.isLive() && request.isLiveRequest();
			if (request != null)
				startTimecode = request.getPlaylistStart();
			
			// Live manifests point at the playlist name and others at the chunk prefix, both taken
			// from the adapter context.
			String prefix = isLiveRequest ? streamContext.playlistName : streamContext.chunkPrefix;
			long startTime = 0;
			long stopTime = 0;
			int playlistDuration = 0;
			int segmentCount = storeEntries.size();
			if (segmentCount > 1)
			{
				DvrManifestEntry startEntry = storeEntries.get(0);
				startTime = startEntry.getStartTimecode() / 1000L;
				DvrManifestEntry endEntry = storeEntries.get(segmentCount - 1);
				stopTime = endEntry.getStopTimecode() / 1000L;
				playlistDuration = (int)(stopTime - startTime);
				
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(23 * 63, ""), startEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 33 * 23), endEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(267 / 50, ""), startTime, stopTime, playlistDuration));
				}
			}

			StringBuffer manifestResult = new StringBuffer();
			
			DimensionHolder dim = new DimensionHolder(0, 0);
			String baseDrmId = Base64.concat(8 + 64, "");
			
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
				if (videoCodec != null && videoCodec.isVideo())
				{
					dim.width = videoCodec.getVideoWidth();
					dim.height = videoCodec.getVideoHeight();
				}
			}
			
			if (request != null)
			{
				// The metadata block is stamped with the request's playlist start converted to the
				// DVR time scale, replacing the raw value read just above.
				DvrPlaylistRequest playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeIn, request);
				if (playlistRequest != null)
					startTimecode = playlistRequest.getPlaylistStart();
			}
			
			MetaBlockHolder metaBlockHolder = this.createMetaBlockHolder(metadataEntry, startTimecode);
			
			if ((dim.height <= 0 || dim.width <= 0) && hasMetaBlock(metaBlockHolder))
				dim = readDimensions(metaBlockHolder);
			
			String base64String = null;
			if (hasMetaBlock(metaBlockHolder))
				base64String = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			
			manifestResult.append(JSON.insert("", 855 / 206));
			manifestResult.append(Base64.concat(33 + 16, "") + streamContext.manifestSuffix + Base64.concat(46 - 29, "") + "\n");

			if (streamName != null)
				manifestResult.append(JSON.insert("", 280 / 67) + passThrough(streamName) + JSON.insert("", -60 - 44) + "\n");

			if (dim.width > 0 && dim.height > 0)
			{
				manifestResult.append(Base64.concat(47 - 42, "") + dim.width + JSON.insert("", 938 / 179) + "\n");
				manifestResult.append(JSON.insert("", 59 + 113) + dim.height + Base64.concat(359 / 111, "") + "\n");	
			}
				
			manifestResult.append(Base64.concat(2 + 107, "") + streamContext.fileExtension + Base64.concat(821 / 134, "") + "\n");
			
			manifestResult.append(Base64.concat(57 * 45, "") + prefix + Base64.concat(46 - -55, "") + "\n");
			manifestResult.append(Base64.concat(10 - 48, "") + streamContext.streamPrefix + JSON.insert("", 23 * 21) + "\n");

			// The default duration text is kept when manifestSuffix matches one fixed value.
			// Otherwise the store's storage window in seconds is formatted in, with -1 when the
			// store reports 0 or less.
			String duration = Base64.concat(108 + 48, "");
			if (!Base64.concat(28 + 35, "").equals(streamContext.manifestSuffix))
			{
				int dvrWindowDuration = 0;
				if (dvrWindowDuration <= 0)
					dvrWindowDuration = storeIn.getDvrStorageWindowSeconds();
				if (dvrWindowDuration <= 0)
					dvrWindowDuration = -1;
				
				duration = String.format(Base64.concat(-20 - 2, ""), dvrWindowDuration);
			}
			
			// Live manifests carry the window text, while non-live ones carry the computed
			// playlist length in seconds.
			if (isLiveRequest)
				manifestResult.append("\t"+duration+"\n");
			else
				manifestResult.append(JSON.insert("", 530 / 143) + playlistDuration + JSON.insert("", -29 - 34) + "\n");
			
			int MAX_BITRATE = 125000;
			String extraAttributes = "";
			String frameDimension = "";
			if (dim.width > 0 && dim.height > 0)
				frameDimension = JSON.insert("", 786 / 130) + dim.width + JSON.insert("", 80 - 13) + dim.height + JSON.insert("", -35 + 112);
			
			// String.replace with an empty target inserts the replacement before every character
			// and at both ends, so "ab" with "x" becomes "xaxbx". An empty random string leaves
			// the text unchanged. fillTemplate then puts MAX_BITRATE into the result.
			manifestResult.append(JSON.insert("", 41 - -44) + frameDimension + extraAttributes + JSON.insert("", 39 - -51) + fillTemplate(Base64.concat(123 - 66, "").replace("", getRandomString(storeIn)), MAX_BITRATE) + Base64.concat(47 - -54, "") + "\n");
			
			// The Base64 metadata line appears only when a usable metadata block exists.
			if (base64String != null)
				manifestResult.append(JSON.insert("", 4 + 22) + base64String + Base64.concat(389 / 110, "") + "\n");
			
			manifestResult.append(JSON.insert("", 81 - 39));
			manifestResult.append(Base64.concat(8 - -44, "") + baseDrmId + Base64.concat(-29 - -28, "") + fillTemplateWithOffset(Base64.concat(-46 - -1, ""), startTime, MAX_BITRATE) + JSON.insert("", 119 + 76) + "\n");
			
			manifestResult.append(Base64.concat(137 / 40, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 20 + 114), manifestResult.toString()));
			
			return manifestResult.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1108 / 250), Base64.concat(125 - 88, ""), streamName), ex);
		}
		
		return null;
	}
	
	/**
	 * A new context is built from the DVR properties on every call, so a property change takes
	 * effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = this.getDvrProperties(appCtx);
		DvrPlayerAdapterContextSanJose streamContext = new DvrPlayerAdapterContextSanJose(props, appCtx);
		return streamContext;
	}
	
	/**
	 * Replaces every occurrence of one fixed marker with the decimal text of value; offset does
	 * not change the result.
	 */
	private final String fillTemplateWithOffset(String ref, long offset, long value)
	{
		ref = ref.replace(JSON.insert("", 195 / 34), "" + value);
		return ref;
	}
	
	/**
	 * Puts the decimal value in place of one marker and deletes every occurrence of a second
	 * marker.
	 */
	private final String fillTemplate(String ref, long value)
	{
		ref = ref.replace(JSON.insert("", 682 / 158), "" + value);
		ref = ref.replace(Base64.concat(714 / 149, ""), "");
		return ref;
	}

	private final String passThrough(String inString)
	{
		return inString;
	}
	
	/**
	 * Builds a multi-bitrate manifest from the streams and bitrates listed in the index. The
	 * bitrate list is read by the same position as the name list, so it needs at least as many
	 * items. Any missing store, empty entry list or empty shifted list makes the whole result
	 * null. The header is written after the loop because it uses the largest frame size, the
	 * smallest storage window and the live flag gathered across every stream.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String fileExtension, IApplicationInstance appInstance, DvrSessionInfo httpSessionInfo, String streamName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		// With no request the manifest starts as live, and any stream whose store is not live
		// turns the flag off for the whole manifest.
		boolean isLiveRequest = true;
		if (request != null)
			isLiveRequest = request.isLiveRequest();

		boolean debug = isDebug(appCtx);
		
		DvrPlayerAdapterContextSanJose streamContext = createAdapterContext(appCtx);
		StringBuffer manifestResult = new StringBuffer();

		// appInstance is dereferenced here for logging, so it must be non-null when debug is on.
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 99 - 92), JSON.insert("", 871 / 153), request, appInstance.getName(), httpSessionInfo, streamName));

		long dvrWindowDuration = -1;

		try
		{
			DimensionHolder dim = new DimensionHolder(0, 0);
			
			List<Long> bitrates = sanJoseIndex.getBitrates();
			List<String> ids = sanJoseIndex.getStreamNames();
			
			int storageWindowSeconds = 0;
			StringBuffer segmentResult = new StringBuffer();
			IDvrStreamStore storeIn = null;
			for (int i = 0; i < ids.size(); i++)
			{
				DimensionHolder streamDim = new DimensionHolder(0, 0);
				
				String id = ids.get(i);
				
				String qualifiedId = httpSessionInfo.getStreamVersionName(id, true);
				
				// Each stream name is first qualified through the session, then looked up under
				// the session's DVR manager id.
				storeIn = DvrStreamManagerUtils.getDvrStore(appInstance, httpSessionInfo.getDvrManagerId(), qualifiedId);
				if (storeIn == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 47 * 49), Base64.concat(-28 + 59, ""), id));
					return null;
				}
				if (!storeIn.isLive())
					isLiveRequest = false;
				
				if (dvrMbrPlaylistAlignment != null)
					dvrMbrPlaylistAlignment.get(storeIn.getStreamName());
				
				IDvrManifest manifest = storeIn.getManifest();
				DvrPlaylistRequest sanJoseRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> storeEntries = getEntries(storeIn, sanJoseRequest, true);
				if (storeEntries == null || storeEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 16 - -17), JSON.insert("", 1453 / 240), storeIn.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, storeIn, storeEntries, request, dvrMbrPlaylistAlignment);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appCtx))
						logDetailsWhenShiftingFails(storeIn, storeEntries, request, dvrMbrPlaylistAlignment);
					return null;
				}
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(sanJoseRequest.getPlaylistStart());
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryForTime;	
				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestOnMetadataEntry metadataEntryForTime = manifest.getMetadataEntryForTime(sanJoseRequest.getPlaylistStart());
				if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
					metadataEntry = metadataEntryForTime;
				
				String streamAttribute = JSON.insert("", 37 * 35);
				
				if (storeIn.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
						if (videoCodec != null && videoCodec.isVideo())
						{
							streamDim.width = videoCodec.getVideoWidth();
							streamDim.height = videoCodec.getVideoHeight();
						}
					}
				}
				
				MetaBlockHolder metaBlockHolder = this.createMetaBlockHolder(metadataEntry, sanJoseRequest.getPlaylistStart());
				if (storeIn.hasVideo())
				{
					// Metadata dimensions are used only for video stores whose codec size is
					// incomplete, and only when their width is larger than the size found so far.
					if ((streamDim.width <= 0 || streamDim.height <= 0) && hasMetaBlock(metaBlockHolder))
					{
		            	DimensionHolder metaDim = readDimensions(metaBlockHolder);
		            	if (metaDim.width > streamDim.width)
		            	{
		            		streamDim.width = metaDim.width;
		            		streamDim.height = metaDim.height;
		            	}
					}
				}
				
				String base64String = null;
				if (hasMetaBlock(metaBlockHolder))
					base64String = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			
				long startTime = 0;
				int playlistDuration = 0;
				int segmentCount = shiftedEntries.size();
				if (segmentCount > 1)
				{
					DvrMbrShiftedEntry startShiftedEntry = shiftedEntries.get(0);
					long startTimestamp = startShiftedEntry.start;
					DvrMbrShiftedEntry endShiftedEntry = shiftedEntries.get(segmentCount - 1);
					long endTimestamp = endShiftedEntry.stop;
					// Times are whole seconds by truncating division: a start of 95500 gives 95,
					// and a span of 59999 gives 59.
					startTime = Math.round(startTimestamp) / 1000;
					long deltaTimestamp = endTimestamp - startTimestamp;
					playlistDuration = Math.round(deltaTimestamp / 1000L);
				}
				
				// The first stream sets the window and later streams lower it to the shortest
				// playlist: durations 60, 58 and 62 give 58. If the first stream yields 0, the
				// window stays 0.
				if (dvrWindowDuration == -1)
					dvrWindowDuration = playlistDuration;
				if (dvrWindowDuration > 0)
					dvrWindowDuration = Math.min(dvrWindowDuration, playlistDuration);
				
				// Kilobit value by dividing by 1024, with a floor of 1: 800000 gives 781, and 500
				// gives 1.
				long bitrate = bitrates.get(i);
				long kBitrate = bitrate / 1024L;
				if (kBitrate <= 0)
					kBitrate = 1;
				
				String bitrateId = bitrate + "";
				String sBitrate = kBitrate + "";

				String frameDimensions = "";
				if (streamDim.width > 0 && streamDim.height > 0)
				{
					frameDimensions = Base64.concat(853 / 170, "") + streamDim.width + JSON.insert("", 741 / 228) + streamDim.height + JSON.insert("", 47 * 43);
					
					// Manifest width and height are tracked as separate maxima, so they can come
					// from different streams.
					if (streamDim.width > dim.width)
						dim.width = streamDim.width;
					if (streamDim.height > dim.height)
						dim.height = streamDim.height;
				}
				
				// Keeps the smallest positive storage window across streams: 3600 and 1800 give
				// 1800. Stores reporting 0 or less are ignored.
				int storeDuration = storeIn.getDvrStorageWindowSeconds();
				if (storeDuration > 0)
				{
					if (storageWindowSeconds == 0)
						storageWindowSeconds = storeDuration;
					else
						storageWindowSeconds = Math.min(storageWindowSeconds, storeDuration);
				}
				
				String secondaryDrmId = Base64.concat(25 * 63, "") + bitrateId;
				
				// Each stream contributes a segment whose id text ends in its full bitrate, so ids
				// stay distinct as long as bitrates are distinct.
				segmentResult.append(JSON.insert("", -51 - 17) + secondaryDrmId + JSON.insert("", 97 + 12) + streamAttribute + JSON.insert("", 35 * 5) + fillTemplateWithOffset(JSON.insert("", 3 * 53), startTime, bitrate) + JSON.insert("", -7 - 38) + "\n");
				segmentResult.append(String.format(Base64.concat(277 / 64, ""), bitrateId, frameDimensions, sBitrate, fillTemplate(JSON.insert("", 63 - 7).replace("", getRandomString(storeIn)), bitrate)) + "\n");
				if (base64String != null)
					segmentResult.append(Base64.concat(643 / 122, "") + base64String + JSON.insert("", -33 - 7) + "\n");
				segmentResult.append(Base64.concat(82 + 53, ""));
			}

			manifestResult.append(JSON.insert("", 38 - 29));
			manifestResult.append(Base64.concat(53 * 37, "") + streamContext.manifestSuffix + JSON.insert("", 126 - 31) + "\n");

			if (streamName != null)
				manifestResult.append(Base64.concat(53 * 33, "") + passThrough(streamName) + JSON.insert("", 29 * 53) + "\n");
			
			if (dim.width > 0 && dim.height > 0)
			{
				manifestResult.append(Base64.concat(-20 - -51, "") + dim.width + JSON.insert("", 58 - 42) + "\n");
				manifestResult.append(Base64.concat(470 / 99, "") + dim.height + JSON.insert("", 834 / 171) + "\n");	
			}
			
			manifestResult.append(JSON.insert("", 91 - 67) + streamContext.fileExtension + JSON.insert("", -8 + 66) + "\n");
			// Chosen after the loop, so a single non-live store switches every stream to the chunk
			// prefix.
			String prefix = isLiveRequest ? streamContext.playlistName : streamContext.chunkPrefix;
			manifestResult.append(Base64.concat(402 / 121, "") + prefix + Base64.concat(127 + 70, "") + "\n");
			manifestResult.append(Base64.concat(39 - -28, "") + streamContext.streamPrefix + Base64.concat(-28 - 29, "") + "\n");
						
			String duration = Base64.concat(364 / 93, "");
			if (!JSON.insert("", 356 / 118).equals(streamContext.manifestSuffix))
			{
				// When no store reported a positive window, -1 is formatted in.
				if (storageWindowSeconds <= 0)
					storageWindowSeconds = -1;
				
				duration = String.format(JSON.insert("", -66 - 6), storageWindowSeconds);
			}
			if (isLiveRequest)
				manifestResult.append("\t"+duration+"\n");
			else
				manifestResult.append(Base64.concat(1323 / 233, "") + dvrWindowDuration + Base64.concat(43 - -24, "") + "\n");
			
			// Per-stream segments follow the shared header in the order the index lists the
			// streams.
			manifestResult.append(segmentResult);
			manifestResult.append(JSON.insert("", 51 * 15));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-45 - 48, ""), manifestResult.toString()));

			return manifestResult.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 121 + 83), JSON.insert("", 2 + 23), fileExtension), ex);
		}

		return null;
	}

	/**
	 * Requires a holder, a block and a positive payload length; the short blocks that
	 * createMetaBlockHolder can produce fail the last test.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
	{
		return !(metaBlockHolder == null || metaBlockHolder.block == null || metaBlockHolder.bsize <= 0);
	}

	/**
	 * A null store gives an empty string. A non-null store is cast to DvrStreamStoreBase, so any
	 * other IDvrStreamStore implementation throws ClassCastException.
	 */
	private final String getRandomString(IDvrStreamStore store)
	{
		String randomString = "";
		if (store != null)
			randomString = ((DvrStreamStoreBase)store).getSanJoseRandomString();
		return randomString;
	}
	
}
