/*
 * Reads a stored chunk whole into memory and turns it into a DvrChunk. The path-based
 * retrieveChunk takes a reader class name from the stream store's properties, falling back to a
 * default, and builds the reader through DvrChunkReaderFactory with no stream. The reader-based
 * overload starts from a reader the caller supplies. Both read all bytes through readChunkFile,
 * parse them into an atom tree, and copy header fields and video or audio codec info from two UUID
 * atoms found by their GUIDs. Errors are logged, not thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Returns null if the reader can't be built or the read gives nothing; FileNotFoundException
	 * gets its own log message before the method falls through to null.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String filePath)
	{
		byte[] bytes = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultReaderClass = JSON.insert("", -3 - 18);
			// A store property overrides the default class name, so a store can use another reader
			// implementation.
			String normalFileReaderClass = streamStore.getProperties().getPropertyStr(JSON.insert("", 912 / 170), defaultReaderClass);
			// A null stream means the factory attaches no IO performance trackers.
			IDvrChunkReader dvrChunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, normalFileReaderClass, streamStore.getFileSystem(), filePath);
			if (dvrChunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 23 * 59), JSON.insert("", 1561 / 254), contextStr, normalFileReaderClass));
				return null;
			}
			bytes = readChunkFile(dvrChunkReader);
		}
		catch (FileNotFoundException fnfe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 31 * 53), Base64.concat(59 * 9, ""), filePath), fnfe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(14 + 4, ""), Base64.concat(369 / 95, ""), filePath), e);
		}
		return bytes;
	}

	/**
	 * Opens the reader, sizes one buffer to its full length and fills it in a single read call.
	 * For example, a 4096-byte chunk needs read to return 4096; any smaller count is logged as a
	 * warning and gives null.
	 */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
		byte[] bytes = null;
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 33 * 57), Base64.concat(57 * 45, "")));
			return null;
		}

		String chunkName = dvrChunkReader.getMediaName();
		try
		{
			dvrChunkReader.open();

			// The length is cast to int, so a chunk must fit in one array.
			bytes = new byte[(int)dvrChunkReader.length()];
			int read = dvrChunkReader.read(bytes, 0, bytes.length);
			if (read != bytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 22 - 43), Base64.concat(79 + 120, ""), chunkName, read, bytes.length));
				return null;
			}

			// Close errors are ignored here because the buffer is already full.
			try
			{
				dvrChunkReader.close();
				dvrChunkReader = null;
			}
			catch (Exception e)
			{}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 54 + 107), JSON.insert("", 3 * 37), chunkName), e);
		}
		return bytes;
	}

	/**
	 * Null comes only when no bytes could be read. If the root atom or either UUID atom is absent,
	 * the chunk keeps its bytes and the matching fields stay unset. A parse exception is logged
	 * and the partly filled chunk is still returned.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String filePath)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] chunkBytes = readChunkBytes(streamStore, appInstance, filePath);

			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 1006 / 149), JSON.insert("", -22 - -52), filePath));
				return null;
			}
			else
			{
				chunk.setBytes(chunkBytes);
			}

			AtomBytesToTree parser = new AtomBytesToTree();
			// The root atom is looked up by name among the parsed top-level atoms; without it only
			// the raw bytes are set on the chunk.
			IAtom rootAtom = parser.bytesToAtoms(chunkBytes).getAtom(Base64.concat(39 * 53, ""));
			if (rootAtom != null)
			{
				IAtom headerInfoAtom = rootAtom.getAtom(JSON.insert("", 120 - 91), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerInfoAtom != null)
					setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom));

				IAtom codecInfoAtom = rootAtom.getAtom(JSON.insert("", 35 * 61), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					// Type 9 carries video codec info and type 8 audio; any other type leaves both
					// unset. Each cast depends on the parser producing the matching info class for
					// that type.
					if (codecInfo.type == 9)
					{
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					}
					else if (codecInfo.type == 8)
					{
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 63 * 19), Base64.concat(35 * 37, ""), filePath), e);
		}
		return chunk;
	}

	/**
	 * Copies the start times, packet starts, duration, bitrate and encryption fields from the
	 * parsed header atom onto the chunk; headerData must not be null.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}
	
	/**
	 * Parses the same way as the path-based overload, but the caller supplies the reader, so no
	 * property lookup or factory call takes place; a null reader is logged and returns null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{
		if (dvrChunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(33 * 45, ""), JSON.insert("", 63 * 9)));
			return null;
		}

		String chunkName = dvrChunkReader.getMediaName();
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] chunkBytes = readChunkFile(dvrChunkReader);

			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 48 - 41), Base64.concat(547 / 112, ""), chunkName));
				return null;
			}
			else
			{
				chunk.setBytes(chunkBytes);
			}

			AtomBytesToTree parser = new AtomBytesToTree();
			IAtom rootAtom = parser.bytesToAtoms(chunkBytes).getAtom(JSON.insert("", 53 * 7));
			if (rootAtom != null)
			{
				IAtom headerInfoAtom = rootAtom.getAtom(JSON.insert("", 7 + 70), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (headerInfoAtom != null)
					setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom));

				IAtom codecInfoAtom = rootAtom.getAtom(Base64.concat(100 - 34, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (codecInfoAtom != null)
				{
					UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
					if (codecInfo.type == 9)
					{
						chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
					}
					else if (codecInfo.type == 8)
					{
						chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
					}
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(277 / 43, ""), JSON.insert("", 62 - -5), chunkName), fnfe);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 328 / 51), Base64.concat(25 + 30, ""), chunkName), e);
		}
		return chunk;
	}
}
