/*
 * Writes DVR manifests through a text writer chosen by format. There is one main manifest
 * describing the store's record, play and encryption flags, chunk duration and purge times. There
 * is also one manifest per chunk group container, to which each manifest entry is appended as a
 * line. init must run first, because the methods use the file system, store and writer format it
 * sets. Purging removes chunk group containers that hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	/**
	 * This is the default writer format. In init it is replaced by a store property when that
	 * property is set, and kept otherwise.
	 */
	private String writerFormat = JSON.insert("", 17 - -30);

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		writerFormat = store.getProperties().getPropertyStr(JSON.insert("", 680 / 103), writerFormat);
	}

	@Override
	public void purgeIndividualManifests(SortedSet<String> chunkGroupsToPurge) {

		// a chunk group container is removed only when it is empty or holds nothing but its own manifest
		for (String chunkGroupID : chunkGroupsToPurge) {
			String[] artifacts = fileSystem.listContainerArtifacts(chunkGroupID);
			String cgmName = DvrManifestUtils.createContainerManifestName(chunkGroupID);

			// A null artifact list leaves the group untouched. The group's manifest is deleted
			// before the container, so the container is empty by the time it is removed.
			if (artifacts != null && (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(cgmName)))) {
				fileSystem.delete(chunkGroupID, cgmName);
				fileSystem.delete(chunkGroupID);
			}

		}
	}

	@Override
	public void persistMainManifest(boolean overwrite) {
		String manifestName = Base64.concat(126 - 40, "");
		boolean contains = fileSystem.exists(manifestName);
		// With overwrite false, an existing main manifest is kept as it is. With overwrite true, a
		// failed delete is only logged, and writing goes ahead in non-append mode.
		if (contains && !overwrite)
			return;

		if (contains && !fileSystem.delete(manifestName))
			WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(9 * 31, "") + manifestName);

		try {
			IDvrTextWriter dtw = DvrTextWriterFactory.createInstance(appInstance, null, writerFormat, fileSystem, manifestName);
			dtw.setAppend(false);
			dtw.open();

			StringBuffer sb = null;

			if (store == null)
				return;

			sb = new StringBuffer();
			sb.append(JSON.insert("", 52 - 25));
			appendField(sb, Base64.concat(59 - -37, ""), store.canRecord());
			appendField(sb, JSON.insert("", 39 + 5), store.canPlay());
			appendField(sb, JSON.insert("", -63 - 55), store.hasEncryption());
			IDvrChunker chnkr = store.getChunker();
			// The chunk duration and the purge times are written only when a chunker or a purge
			// controller exists, so readers must treat those fields as optional.
			if (chnkr != null)
				appendField(sb, JSON.insert("", 52 - -47), chnkr.getChunkGroupDuration());

			IDvrPurgeController pc = store.getPurgeController();
			if (pc != null) {
				appendField(sb, JSON.insert("", -11 - -28), pc.getLastPurgeTime());
				appendField(sb, Base64.concat(67 + 125, ""), pc.getCurrentTime());
			}
			sb.append(JSON.insert("", -48 - -37));
			dtw.write(sb.toString());
			dtw.close();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(37 - 24, "") + manifestName, e);
		}

	}

	/**
	 * A null field value makes toString throw. That exception is swallowed and the field is left
	 * out, so one bad field does not abort the whole manifest. The format receives the field name
	 * twice along with the value.
	 */
	private final void appendField(StringBuffer sb, String fieldname, Object fieldvalue) {
		String s = null;
		try {
			s = String.format(JSON.insert("", 51 * 57), fieldname, fieldvalue.toString(), fieldname);
		}
		catch (Exception e) {
		}
		if (s != null)
			sb.append(s);
	}

	@Override
	public void persistManifestRecord(List<DvrManifestEntry> list) {
		// A null or empty list does nothing. Otherwise entries are written in list order, and each
		// entry opens and closes its own writer.
		if (list == null || list.isEmpty())
			return;
		for (DvrManifestEntry e : list) {
			persistManifestRecord(e);
		}
		return;
	}

	protected void persistManifestRecord(DvrManifestEntry entry) {
		long startTimecode = entry.getStartTimecode();
		IDvrChunker chnkr = store.getChunker();
		// The entry's start timecode selects its chunk group through the chunker. The container is
		// created on first use. If creation fails, the entry is dropped after an error is logged.
		String chunkGroupID = chnkr.determineChunkGroupIdentifier(startTimecode);
		if (!fileSystem.exists(chunkGroupID) && !fileSystem.createContainer(chunkGroupID)) {
			String msg = String.format(JSON.insert("", 651 / 118), Base64.concat(532 / 152, ""), chunkGroupID);
			WMSLoggerFactory.getLogger(logClass).error(msg);
			return;
		}
		String cgm = DvrManifestUtils.createContainerManifestName(chunkGroupID);

		String path = chunkGroupID + IDvrFileSystem.separator + cgm;

		try {
			IDvrTextWriter dtw = DvrTextWriterFactory.createInstance(appInstance, null, writerFormat, fileSystem, path);
			// Append mode keeps the earlier records, so each call adds exactly one
			// newline-terminated record to the group's manifest.
			dtw.setAppend(true);
			dtw.open();
			String mr;
			mr = JSON.insert("", 491 / 142) + entry.getManifestRepresentation();
			dtw.write(mr + "\n");
			dtw.close();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.concat(644 / 145, "") + path, e);
		}

	}
}
