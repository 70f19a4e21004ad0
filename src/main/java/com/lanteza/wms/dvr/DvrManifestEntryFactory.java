/*
 * Rebuilds a manifest entry from bytes by reading a version byte and a type, then choosing a
 * layout by type. Types 8, 9 and 18 give chunk entries, 999 codec entries, 0 metadata entries and
 * 998 time-map entries. In version 1 data the packet and UTC times, and for 998 the chunk index,
 * are absent and stay 0. Nested blocks such as container names, encryption data and codec data are
 * length-prefixed and handed to their own readers. Unknown types, a type 0 entry without metadata
 * bytes, and any read failure all return null; a read failure is also logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	/** The log class */
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// These defaults are used when a field is absent from a version 1 layout or an
			// optional block has length 0.
			byte version = 0;
			int type = 0;
			long start = 0;
			long stop = 0;
			long packetTime = 0;
			long utcTime = 0;
			int index = 0;
			int chunkIndex = 0;
			int tag = 0;
			String Container = null;
			String artifact = null;
			int size = 0;
			
			version = byteBuffer.get();
			type = byteBuffer.getInt();
			
			switch (type)
			{
				case 8:
				case 9:
				case 18:
				{
					index = byteBuffer.getInt();
					start = byteBuffer.getLong();
					stop = byteBuffer.getLong();

					// Version 1 data goes straight from stop to the container length. Reading the
					// two times from such data would shift every later field by 16 bytes.
					if (version > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					
					tag = byteBuffer.getInt();
					// A length of 0 means no container was written, so Container stays null.
					if (tag > 0)
					{
						byte[] baContainer = new byte[tag];
						byteBuffer.get(baContainer, 0, tag);
						// This uses the platform default charset; the chunk writer put out one
						// byte per char.
						Container = new String(baContainer);
					}

					tag = byteBuffer.getInt();
					if (tag > 0)
					{
						byte[] baArtifact = new byte[tag];
						byteBuffer.get(baArtifact, 0, tag);
						artifact = new String(baArtifact);
					}
					
					size = byteBuffer.getInt();
					
					DvrChunkArtifact dvrArtifact = null;
					
					// An artifact is built only when both strings are present, so a chunk written
					// without one comes back with a null artifact.
					if (Container != null && artifact != null)
					{
						dvrArtifact = new DvrChunkArtifact(Container, artifact, size);
					}

					// The chunk writer puts 0 here when it has no holder, leaving encryptions
					// null. Otherwise the block's bytes go to a new holder's deserialize.
					int encryptionSize = byteBuffer.getInt();
					
					DvrEncryptionInfoHolder encryptions = null;
					
					if (encryptionSize > 0)
					{
						byte[] encData = new byte[encryptionSize];
						byteBuffer.get(encData, 0, encryptionSize);

						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encData);
					}

					return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, dvrArtifact, encryptions);
				}

				case 999:
				{
					index = byteBuffer.getInt();
					// Codec entries store only a start; DvrManifestCodecEntry sets stop equal to
					// it.
					start = byteBuffer.getLong();

					if (version > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					
					MediaCodecInfoVideo vCodec = null;

					// video codec
					tag = byteBuffer.getInt();
					// The video block comes before audio, matching the order of
					// DvrManifestCodecEntry.serialize.
					if (tag > 0)
					{
						byte[] encData = new byte[tag];
						byteBuffer.get(encData, 0, tag);

						vCodec = new MediaCodecInfoVideo();
						vCodec.deserialize(encData, 0, tag);
					}

					MediaCodecInfoAudio aCodec = null;

					// audio codec
					tag = byteBuffer.getInt();
					if (tag > 0)
					{
						byte[] encData = new byte[tag];
						byteBuffer.get(encData, 0, tag);

						aCodec = new MediaCodecInfoAudio();
						aCodec.deserialize(encData, 0, tag);
					}
					
					DvrManifestCodecEntry manifestMetadata = new DvrManifestCodecEntry(index, start, packetTime, utcTime,aCodec, vCodec);
					return manifestMetadata;
				}
				
				// Type 0 has the same artifact fields as a chunk but no stop, followed by a
				// length-prefixed metadata payload.
				case 0:
				{
					index = byteBuffer.getInt();
					start = byteBuffer.getLong();

					if (version > 1)
					{
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					
					tag = byteBuffer.getInt();
					if (tag > 0)
					{
						byte[] baContainer = new byte[tag];
						byteBuffer.get(baContainer, 0, tag);
						Container = new String(baContainer);
					}

					tag = byteBuffer.getInt();
					if (tag > 0)
					{
						byte[] baArtifact = new byte[tag];
						byteBuffer.get(baArtifact, 0, tag);
						artifact = new String(baArtifact);
					}

					size = byteBuffer.getInt();
					
					DvrChunkArtifact dvrArtifact = null;
					
					if (Container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(Container, artifact, size);
					
					// metadata bytes
					tag = byteBuffer.getInt();
					// Without metadata bytes no entry is built and null is returned, even though
					// the artifact fields have already been read.
					if (tag > 0)
					{
						byte[] ba = new byte[tag];
						byteBuffer.get(ba, 0, tag);
						return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime,dvrArtifact, ba);
					}

					return null;
				}

				case 998:
				{
					TimeMapRecord timeMapRecord = null;
					
					index = byteBuffer.getInt();
					start = byteBuffer.getLong();

					if (version > 1)
					{
						// For type 998, the version 2 fields include a chunk index ahead of the
						// two times.
						chunkIndex = byteBuffer.getInt();
						packetTime = byteBuffer.getLong();
						utcTime = byteBuffer.getLong();
					}
					
					tag = byteBuffer.getInt();
					if (tag > 0)
					{
						byte[] baArtifact = new byte[tag];
						byteBuffer.get(baArtifact, 0, tag);
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(baArtifact, 0, tag);
					}

					// timeMapRecord is null when its block length was 0.
					return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, timeMapRecord);
				}

				default:
					return null;
			}
		}
		catch (Exception e)
		{
			// A buffer that ends before a field is complete fails here, and the method falls
			// through to return null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 127 - 38), e);
		}
	
    return null;
	}


}
