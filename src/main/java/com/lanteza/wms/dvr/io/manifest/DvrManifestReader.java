/*
 * Rebuilds an in-memory DVR manifest from storage. loadManifestFromFileSystem first reads the
 * primary manifest with DvrPrimaryManifestParser. It then reads each container's entry list
 * through one shared DvrManifestContainerParser and converts each DvrEntryHolder into a typed
 * entry chosen by its type code, adding one list per container to the manifest. Finally it purges
 * entries when two start-time properties of the primary manifest differ by more than 10000.
 * getManifest and getMainManifestInfo expose the result and reflect the last load.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> loggerClass = DvrManifestReader.class;
	private IApplicationInstance appInstance;
	/**
	 * Replaced by a fresh instance on every load, so a reference taken from getManifest before a
	 * reload keeps the old contents.
	 */
	private IDvrManifest manifest = null; 
	private IDvrFileSystem fileSystem = null;
	private DvrManifestHolder mainManifestHolder = null;
	/**
	 * When true, chunk and metadata entries whose artifact file is absent are dropped during load.
	 */
	private boolean verifyArtifactOnLoad = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		// An empty manifest exists from construction, so getManifest never returns null.
		manifest = new DvrInternalManifest();
		
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;	
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestHolder;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean doVerify)
	{
		verifyArtifactOnLoad = doVerify;
	}
	
	/**
	 * Returns true whenever the primary manifest was found, even if no containers exist or some
	 * could not be read. An exception returns false and may leave the manifest partly filled.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean result = false;
		
		manifest = new DvrInternalManifest();
		mainManifestHolder = null;
		
		try {							
			mainManifestHolder = (new DvrPrimaryManifestParser(appInstance, fileSystem)).retrieveManifest();
			if (mainManifestHolder != null)
			{
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance, fileSystem);
				
				String containers[] = fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for(int i=0; i<containers.length; i++)
					{
						String container = containers[i];
						DvrChunkArtifact artifact = null;
						
						List<DvrEntryHolder> entriesHolder = containerParser.retrieveContainerManifest(container);
						if (entriesHolder != null)
						{
							List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
							
							for(DvrEntryHolder entryHolder: entriesHolder)
							{
								DvrManifestEntry entry = null;
								// Codes 0, 8, 9 and 18 reference a stored artifact, 999 carries
								// codec descriptions and 998 a time-map record; any other code is
								// logged and dropped.
								switch(entryHolder.type)
								{
									case 0:
									{
										// This continue applies to the enclosing for loop, so the
										// entry is skipped without reaching entryList.
										if (verifyArtifactOnLoad && !doesArtifactExist(container, entryHolder.path))
											continue;
										artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
										// The metadata text is decoded with Base64.decode and
										// stored on the entry as raw bytes.
										byte[] metaData = Base64.decode(entryHolder.metadata);
										entry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifact, metaData);
										break;
									}
									
									case 8:
									case 9:
									case 18:
									{
										if (verifyArtifactOnLoad && !doesArtifactExist(container, entryHolder.path))
											continue;
										artifact = new DvrChunkArtifact(container, entryHolder.path, entryHolder.size);
										entry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
										// Encryption details are attached only when the entry
										// carried an encryption attribute.
										if (entryHolder.encBase64 != null)
										{
											DvrEncryptionInfoHolder encryptionInfo = new DvrEncryptionInfoHolder();
											encryptionInfo.deserializeBase64(entryHolder.encBase64);
											((DvrManifestChunkEntry)entry).setEncryptions(encryptionInfo);
										}
										break;
									}
								
									case 999:
										byte codecBytes[] = Base64.decode(entryHolder.audioCodec);
										MediaCodecInfoAudio audioCodec = null;
										// When decoding yields null or no bytes, that codec stays
										// null and the entry is still created.
										if (codecBytes != null && codecBytes.length > 0)
										{
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(codecBytes, 0, codecBytes.length);
										}
										codecBytes = Base64.decode(entryHolder.videoCodec);
										MediaCodecInfoVideo videoCodec = null;
										if (codecBytes != null && codecBytes.length > 0)
										{
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(codecBytes, 0, codecBytes.length);
										}
										entry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, audioCodec, videoCodec);
										break;

									case 998:
										TimeMapRecord tmRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
										entry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, tmRecord);
										break;
										
									default:
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(-47 - 26, "")+entryHolder);
										break;
								}
								
								if (entry != null)
									entryList.add(entry);
							}
							
							// Each container contributes one batch, in the order listContainers
							// returns the containers.
							manifest.addToManifest(entryList);
						}
						
					}
				}
				
				// Example: with startTime 50000, a second property of 65000 differs by 15000,
				// which is over 10000, so the entries getEntriesToPurge(startTime) selects are
				// purged. A value of 55000 differs by only 5000 and keeps every entry. A zero or
				// missing value for either property skips the check.
				long startTime = mainManifestHolder.getPropertyLong(Base64.concat(502 / 122, ""), 0L);
				if (startTime > 0)
				{
					long ts = mainManifestHolder.getPropertyLong(JSON.insert("", 89 + 51), 0L);
					if (ts > 0 && Math.abs(ts-startTime) > 10000L)
					{
						DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(startTime);
						manifest.purgeEntries(rangeGroup);
					}
				}
				
				result = true;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -47 - -53), Base64.concat(572 / 181, "")), e);
		}
		
		return result;
	}
	
	/**
	 * With no file system every artifact counts as missing, so a verified load drops all chunk and
	 * metadata entries.
	 */
	protected boolean doesArtifactExist(String container, String path)
	{
		boolean exists = false;
		
		if (fileSystem != null)
			exists = fileSystem.exists(container, path);
		
		return exists;
	}
}
