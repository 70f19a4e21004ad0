/*
 * Wraps the base delegate's encryption lookup with logging. Each call resolves the info through
 * the superclass and returns it unchanged. Before returning, it writes one info-level line that
 * pairs a header with details of the result. The header holds the chunk index, stream name, file
 * time and manifest entry. Exceptions thrown inside the logging branches are caught and logged as
 * a warning, so they do not change what is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {
	/**
	 * Lines are logged under the factory class rather than this class, so they appear in that
	 * logger's category.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int readyChunkIndex, int fileTime, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpStreamerAppCtx, IDvrStreamStore store) {
		// The header is built from the inputs before the lookup, so it is still available when the
		// lookup returns null.
		String header = String.format(JSON.insert("", 117 / 35), 
				readyChunkIndex, store.getStreamName(), fileTime, manifestEntry);
		IDvrEncryptionInfo ei = super.getEncryptionInfo(readyChunkIndex, fileTime, manifestEntry, httpStreamerAppCtx, store);
		try {
			// The order of the branches matters. Null is handled first, and the three specific
			// types come before the generic branch. The generic branch calls getEncryptionType on
			// any other result, so that call is never made on null.
			if (ei == null)
				WMSLoggerFactory.getLogger(loggerClass).info(header + Base64.concat(52 - 1, ""));
			else if (ei instanceof CupertinoEncInfo) {
				CupertinoEncInfo cei = (CupertinoEncInfo) ei;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 66 + 15), header, cei.isValid(), cei));
			}
			else if (ei instanceof PlayReadyKeyInfo) {
				PlayReadyKeyInfo pei = (PlayReadyKeyInfo) ei;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(631 / 114, ""), header, pei));
			}
			else if (ei instanceof CencInfo) {
				CencInfo cei = (CencInfo) ei;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(9 * 3, ""), header, cei.isValid(), cei));
			}
			else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 40 - 47), header, ei.getEncryptionType(), ei));
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(-34 - -27, ""), header, ei), e);
		}
		return ei;
	}
}
