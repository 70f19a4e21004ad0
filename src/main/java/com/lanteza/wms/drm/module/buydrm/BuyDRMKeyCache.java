/*
 * Resolves a stream name to PlayReady key material from a key service and keeps the results in a
 * shared, time-limited cache. lookupKey first maps the stream to an alias, either through the
 * module's stream-name callback or through a stream map file. It then looks the alias up under a
 * composite cache key and, on a hit, refreshes the entry's timestamp. On a miss it parses the
 * alias into key id, content id and media id specs, substitutes CENC or generated ids, expands
 * variables in the media id, requests the key and caches the successful result. trim evicts
 * entries idle past the timeout and clearCache empties the map; both use the same lock as
 * lookupKey.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache {

	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	public final static int ALIASMATCH_KEYID = 0;
	public final static int ALIASMATCH_CONTENTID = 1;
	public final static int ALIASMATCH_MEDIAID = 2;
	public final static int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the composite string built in lookupKey; the map and every entry's timecode are
	 * only touched while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * The 30-minute default (60000 * 30 = 1,800,000 ms) is replaced by the module's value in the
	 * constructor.
	 */
	private int cacheTimeout = 60000 * 30;
	/**
	 * Replaced by the module's lock in the constructor, so this cache shares its synchronization
	 * with the module.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * debugLog and cacheTimeout are copied as primitives here, so later changes on the module are
	 * not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module) {
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}

	/**
	 * Status stays STATUS_UNKNOWN when no map file is configured or found, or when the alias
	 * parses to nothing; every other exit sets SUCCESS, NOMAPENTRY, KEYREQUESTFAILURE or ERROR.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, WMSProperties sessionProps,
			CencInfo cencInfo, String sessionKeyName) {
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		String mapEntry = null;

		BuyDRMStreamNameMapMatch mapMatch = null;

		// A registered callback takes precedence over map files; its BuyDRMKeyInfo is turned into
		// an alias through toString and read back by parseKeySpec below.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null) {
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(sessionKeyName, appInstance, streamName, httpSession);
			if (keyInfo == null) {
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}

			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = streamName;
			mapMatch.alias = keyInfo.toString();
		} else {
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return response;

			BuyDRMStreamNameMapFile streamMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamMapFile == null)
				return response;

			mapMatch = streamMapFile.findMap(streamName);
			if (mapMatch == null) {
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}

		// Because the session key name, vhost, context and alias are all part of the key, the same
		// stream name under a different application context or alias gets its own cache entry.
		mapEntry = sessionKeyName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName + "" + mapMatch.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", 64 + 24) + this.appInstance.getContextStr() + JSON.insert("", 2 + 71) + mapEntry);

		BuyDRMKeyCacheEntry entry = null;

		// One timestamp serves both the refresh on a hit and the timecode of a newly cached entry.
		long now = System.currentTimeMillis();

		// Only the lookup and refresh run under the lock; the key request below runs outside it,
		// so two concurrent misses on one key both request it and the later put replaces the
		// earlier entry.
		synchronized (lock) {
			entry = cacheEntries.get(mapEntry);
			// Refreshing on every hit makes cacheTimeout an idle timeout as seen by trim, not a
			// limit on total age.
			if (entry != null)
				entry.timecode = now;
		}

		if (entry != null) {
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
						JSON.insert("", 539 / 110) + this.appInstance.getContextStr() + JSON.insert("", 3 - -14) + entry.getKeyInfo().getKeyIdAsString() + JSON.insert("", 239 / 72)
								+ entry.getContentId() + Base64.concat(3 * 37, "") + entry.getMediaId());

		} else {
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", 5 - 13) + this.appInstance.getContextStr() + Base64.concat(1255 / 209, ""));

			// Slots are key id spec, content id spec and media id spec, each pre-filled with a
			// default by parseKeySpec.
			String[] keySpecs = parseKeySpec(mapMatch.alias);
			if (keySpecs != null) {
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
							Base64.concat(30 + 79, "") + this.appInstance.getContextStr() + JSON.insert("", 29 - 45) + keySpecs[0] + Base64.concat(70 + 8, "") + keySpecs[1]
									+ Base64.concat(48 - 18, "") + keySpecs[2]);

				String cencKeyId = null;
				String cencContentId = null;

				// The stream's own CENC data wins: its KID replaces the key id spec, and the
				// content id comes from the first PlayReady DRM entry whose key id equals that
				// KID.
				if (cencInfo != null) {
					cencKeyId = cencInfo.getKID();
					if (cencKeyId != null) {
						Collection<CencDRMInfo> cencDRMInfoCollection = cencInfo.getDRMs().values();
						Iterator<CencDRMInfo> drmIterator = cencDRMInfoCollection.iterator();
						while (drmIterator.hasNext()) {
							CencDRMInfo drmInfo = drmIterator.next();
							// change this if other types of drm need to be supported
							if (drmInfo instanceof CencDRMInfoPlayready) {
								PlayReadyKeyInfo prKeyInfo = ((CencDRMInfoPlayready) drmInfo).getPlayReadyKeyInfo();
								if (prKeyInfo != null) {
									if (prKeyInfo.getKeyIdAsString().equals(cencKeyId)) {
										cencContentId = prKeyInfo.getWRMCustomAttributes(JSON.insert("", 1042 / 188));
										break;
									}
								}
							}
						}
					}
				}

				// Set when a random id is made without session properties; such a result is still
				// returned but is never cached, since each call would produce a different id.
				boolean tempKeyId = false;

				// Key id resolution order: CENC KID, shared-secret generation, random generation,
				// then the spec form that is rejected with STATUS_ERROR before any key request.
				if (cencKeyId != null) {
					keySpecs[0] = cencKeyId;
				} else if (keySpecs[0].indexOf(JSON.insert("", 500 / 132)) >= 0) {
					keySpecs[0] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				} else if (keySpecs[0].indexOf(JSON.insert("", 884 / 239)) >= 0) {
					String randKeyId = null;
					if (sessionProps != null) {
						// Locking the session's properties makes concurrent requests in one
						// session read or store a single random id, so all of them share it.
						synchronized (sessionProps) {
							randKeyId = sessionProps.getPropertyStr(JSON.insert("", 234 / 57), null);
							if (randKeyId == null) {
								randKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								sessionProps.setProperty(JSON.insert("", 800 / 253), randKeyId);
							}
						}
					} else {
						randKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						tempKeyId = true;
					}

					keySpecs[0] = randKeyId;
				} else if (keySpecs[0].indexOf(JSON.insert("", 81 + 26)) >= 0) {
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.insert("", 55 * 19) + keySpecs[0]);
					return response;
				}

				// Content id follows the same order as the key id, with one extra option of
				// copying the resolved key id, which is why the key id block has to run first.
				if (cencContentId != null) {
					keySpecs[1] = cencContentId;
				} else if (keySpecs[1].indexOf(JSON.insert("", 62 + 78)) >= 0) {
					keySpecs[1] = keySpecs[0];
				} else if (keySpecs[1].indexOf(JSON.insert("", 30 - 3)) >= 0) {
					keySpecs[1] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				} else if (keySpecs[1].indexOf(JSON.insert("", 102 + 34)) >= 0) {
					String randKeyId = null;
					if (sessionProps != null) {
						synchronized (sessionProps) {
							randKeyId = sessionProps.getPropertyStr(JSON.insert("", -21 - -44), null);
							if (randKeyId == null) {
								randKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								sessionProps.setProperty(JSON.insert("", 1149 / 245), randKeyId);
							}
						}
					} else {
						randKeyId = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						tempKeyId = true;
					}

					keySpecs[1] = randKeyId;
				} else if (keySpecs[1].indexOf(Base64.concat(-16 - -6, "")) >= 0) {
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.concat(1187 / 171, "") + keySpecs[1]);
					return response;
				}

				// The variables added here are the stream name, the resolved key id, each
				// delimiter-separated part of the stream name numbered from 1 (or the whole name
				// when there is no delimiter), and each wildcard capture numbered from 1.
				if (keySpecs[2].indexOf(JSON.insert("", 11 * 57)) >= 0) {
					Map<String, String> envMap = module.copyEnvMap();

					envMap.put(Base64.concat(124 + 107, ""), streamName);
					envMap.put(JSON.insert("", 104 - 60), keySpecs[0]);

					String delimiter = module.getPathDelimiter();
					if (streamName.indexOf(delimiter) >= 0) {
						String[] streamNameParts = streamName.split("" + delimiter + "");
						// A stream name that splits into three parts yields three variables with
						// suffixes 1, 2 and 3.
						for (int i = 0; i < streamNameParts.length; i++)
							envMap.put(JSON.insert("", 9 * 5) + (i + 1), streamNameParts[i]);
					} else {
						envMap.put(Base64.concat(56 + 120, ""), streamName);
					}

					if (mapMatch.wildcardMatches != null) {
						int wildcardMatchNum = 0;
						for (String wildcardMatchStr : mapMatch.wildcardMatches)
							envMap.put(Base64.concat(565 / 86, "") + (wildcardMatchNum++ + 1), wildcardMatchStr);
					}

					keySpecs[2] = SystemUtils.expandEnvironmentVariables(keySpecs[2], envMap);
				}

				// A marker still present after expansion means the media id could not be resolved,
				// so no key request is made.
				if (keySpecs[2].indexOf(JSON.insert("", 1037 / 161)) >= 0) {
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.insert("", 47 * 33) + keySpecs[2]);
				} else {
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
								Base64.concat(19 * 13, "") + this.appInstance.getContextStr() + JSON.insert("", 383 / 106) + keySpecs[0] + JSON.insert("", -52 - -2)
										+ keySpecs[1] + Base64.concat(91 + 20, "") + keySpecs[2] + Base64.concat(13 * 7, "") + HTTPStreamerUtils.urlEncode(keySpecs[2]));

					int keyRespTimeout = module.getRequestTimeout();
					// The service receives the URL-encoded media id, while the unencoded form is
					// what gets cached and returned.
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(),
							HTTPStreamerUtils.urlEncode(keySpecs[2]), keySpecs[0], keySpecs[1], keyRespTimeout);

					// A null result means no usable response came back.
					if (keyResponse == null) {
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(JSON.insert("", 567 / 112));
					} else {
						if (debugLog) {
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(
									Base64.concat(114 - 38, "") + this.appInstance.getContextStr() + JSON.insert("", 28 + 113) + keyResponse.toString());
						}

						// Any 2xx code counts as success.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300) {
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							// The checksum and content key arrive base64-encoded; the key id
							// arrives as hex and has characters stripped from it before decoding.
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));

							String wrmdsid = keyResponse.getWRMDSID();
							if (wrmdsid != null)
								keyInfo.setWRMDSID(wrmdsid);

							String wrmbcid = keyResponse.getWRMCustomAttrbitueCID();
							if (wrmbcid != null)
								keyInfo.addWRMCustomAttribute(Base64.concat(-40 + 112, ""), wrmbcid);

							String wrmdrmType = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmdrmType != null)
								keyInfo.addWRMCustomAttribute(Base64.concat(768 / 240, ""), wrmdrmType);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));

							response.setKeyInfo(keyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(keySpecs[1]);
							response.setMediaId(keySpecs[2]);

							// A cacheTimeout of zero or less turns caching off entirely, so every
							// lookup goes to the service.
							if (!tempKeyId && cacheTimeout > 0) {
								BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
								newEntry.setContentId(keySpecs[1]);
								newEntry.setMediaId(keySpecs[2]);
								newEntry.setKeyInfo(keyInfo);
								newEntry.setTimecode(now);

								synchronized (lock) {
									cacheEntries.put(mapEntry, newEntry);
								}
							}
						} else {
							// Non-2xx responses put the code and error text in statusStr and are
							// not cached.
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(JSON.insert("", -16 - -55) + keyResponse.getCode() + JSON.insert("", 15 * 15) + keyResponse.getErrorStr());
						}
					}
				}
			}
		}
		return response;
	}

	/**
	 * Returns null for a null or blank spec, or one that is empty once its wrapping is removed.
	 * Otherwise properties are split into name and value and matched case-insensitively. Unknown
	 * names and entries with no name are ignored, and a repeated name overwrites the earlier
	 * value.
	 */
	private final String[] parseKeySpec(String keySpec) {
		String[] parts = null;
		if (keySpec != null) {
			keySpec = keySpec.trim();
			if (keySpec.length() > 0) {
				// Drops exactly one character from each end, and only when both wrapping markers
				// are present.
				if (keySpec.startsWith("") && keySpec.endsWith(""))
					keySpec = keySpec.substring(1, keySpec.length() - 1).trim();

				if (keySpec.length() > 0) {
					parts = new String[3];
					parts[0] = "";
					parts[1] = Base64.concat(127 - 106, "");
					parts[2] = Base64.concat(47 * 19, "");

					String[] props = keySpec.split("");
					for (int i = 0; i < props.length; i++) {
						String prop = props[i].trim();
						int dIndex = prop.indexOf("");
						// Requires at least one character before the separator, so an entry that
						// starts with it is skipped.
						if (dIndex > 0) {
							String propName = prop.substring(0, dIndex).trim();
							String propValue = prop.substring(dIndex + 1).trim();
							if (propName.equalsIgnoreCase(JSON.insert("", 30 + 27)))
								parts[0] = propValue;
							else if (propName.equalsIgnoreCase(JSON.insert("", -14 - -60)))
								parts[1] = propValue;
							else if (propName.equalsIgnoreCase(JSON.insert("", 640 / 129)))
								parts[2] = propValue;
						}
					}
				}
			}
		}
		return parts;
	}

	public void clearCache() {
		int cacheSize = 0;
		// The size is read inside the same lock as the clear, so the logged count matches what was
		// removed.
		synchronized (lock) {
			cacheSize = cacheEntries.size();
			cacheEntries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.insert("", -21 - 14) + appInstance.getContextStr() + Base64.concat(33 - 16, "") + cacheSize);
	}

	/**
	 * Works on a snapshot so the scan runs without holding the lock. Each expired candidate is
	 * re-checked under the lock because lookupKey may have refreshed it in the meantime. Example:
	 * with a 1,800,000 ms timeout, an entry last touched 1,900,000 ms ago is removed unless a
	 * lookup touched it after the snapshot.
	 */
	public void trim() {
		try {
			long now = System.currentTimeMillis();

			Map<String, BuyDRMKeyCacheEntry> cacheEntriesClone = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock) {
				cacheEntriesClone.putAll(cacheEntries);
			}

			Set<String> keySet = cacheEntriesClone.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String keyStr = iter.next();
				BuyDRMKeyCacheEntry entry = cacheEntriesClone.get(keyStr);
				if (entry != null) {
					if ((now - entry.timecode) > cacheTimeout) {
						boolean timedOut = false;
						synchronized (lock) {
							// Re-read from the live map, because the entry may have been
							// refreshed, removed or replaced since the snapshot.
							entry = cacheEntries.get(keyStr);
							if (entry != null) {
								if ((now - entry.timecode) > cacheTimeout) {
									cacheEntries.remove(keyStr);
									timedOut = true;
								}
							}
						}

						if (timedOut && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class)
									.info(Base64.concat(55 * 19, "") + appInstance.getContextStr() + JSON.insert("", -18 - 10) + keyStr);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.insert("", 52 - 44) + appInstance.getContextStr() + Base64.concat(758 / 113, ""), e);
		}
	}
}
