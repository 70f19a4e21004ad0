/*
 * Manages DVR for a live stream. After the base initialization, a manager with storage loads its
 * archived recordings through a loader built by a factory. Its stream store is recordable when
 * storage exists and a repeater store otherwise. Call init first, because loadRecordings relies on
 * the hasStorage and dvrRecordingsLoaderClass fields held by the base class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem stream) {
		super.init(streamName, streamType, appInstance, stream);
		if (hasStorage)
			loadRecordings();
	}

	public void loadRecordings() {
		// The check is repeated here so that a direct call on a manager without storage only logs
		// a warning and returns, and no loader is ever created.
		if (!hasStorage) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 30 - 21), Base64.concat(56 - 37, ""), getContextStr()));
			return;
		}

		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);

		// A null loader from the factory is skipped, so nothing is loaded and no error is raised.
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamName) {
		// The store type depends on hasStorage alone, so isRepeater and isRecorder play no part in
		// this choice.
		return hasStorage ? new DvrRecordableStreamStore(this, streamName) : new DvrRepeaterStreamStore(this, streamName);
	}

	@Override
	public String toString() {
		return String.format(Base64.concat(743 / 135, ""), Base64.concat(100 - 58, ""), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
