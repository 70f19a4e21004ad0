/*
 * Hands out encryption keys from an external key server to Cupertino (HLS), MPEG-DASH and Smooth
 * PlayReady streams, for both VOD and live. Each callback maps the stream name to a resource
 * through the stream-to-resource mapper. fillInResource then completes the rotation settings, and
 * the handler asks that type's prefetch cache for the key at a rotation position worked out from
 * the chunk number. When keys rotate, the next position is queued ahead of time. Per-stream state
 * lives in a VerimatrixSession stored in the properties of the stream index or the live
 * packetizer. onAppStart must run first: loadProperties builds the random source, mapper and
 * caches, and only then does the pinger thread start refreshing key server availability.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The chunk handlers and the pinger thread share this object's fields. For that reason,
 * availability flags and key delivery flags are read and written under lock, and the shared random
 * source is used under its own monitor.
 */
public class ModuleDRMVerimatrix extends ModuleBase {

	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * These internal type codes are used only by hasKeyServer and ping. The handlers, caches and
	 * isServerAvailable use the VerimatrixResource.RESOURCE_TYPE_* codes instead.
	 */
	private static int TYPE_CUPERTINO = 1;
	private static int TYPE_SMOOTH = 2;

	private static int TYPE_MPEGDASH = 3;

	/* Cupertino Streaming */
	protected boolean protectCupertinoStreaming = false;
	/**
	 * Null means no key server is configured for Cupertino. hasKeyServer and isServerAvailable
	 * test for null, and loadProperties logs a warning when protection is on but this stays null.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Starts true, so a configured server counts as available until a completed ping returns a
	 * non-2xx code. ping writes it under lock. The Smooth flag is never pinged, so it keeps its
	 * initial value.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = false;
	protected boolean cupertinoIfFailFakeKey = false;
	protected String cupertinoFailLicenseURL = JSON.insert("", 105 - 103);
	protected int cupertinoRequestTimeout = 5000;
	protected String cupertinoLiveStreamPacketizer = JSON.insert("", 84 - 65);
	/**
	 * loadProperties replaces both targets with the packetizer and adapter settings.
	 * fillInResource divides the rotate interval by them to get chunks per key, so they must be
	 * nonzero whenever rotation is on.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When true, the VOD key position comes from the numeric HTTP session id instead of the chunk
	 * number, and a key is attached only while the session still needs one.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Measured in the same unit as the chunk duration targets; 0 turns rotation off. It applies
	 * when the mapped resource reports a negative interval, and loadProperties also derives the
	 * prefetch trim timeout from it.
	 */
	protected int cupertinoKeyRotateInterval = 0;
	/**
	 * Number of rotating key positions, used whenever the mapped resource reports a negative
	 * count.
	 */
	protected int cupertinoDefaultPositionCount = 1;
	/**
	 * When true, the first key-setup step of a session calls createKey so that the stream's other
	 * positions are prefetched.
	 */
	protected boolean cupertinoCallCreate = false;

	/* Smooth Streaming */
	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = false;
	protected boolean smoothIfFailFakeKey = false;
	protected String smoothFailLicenseURL = JSON.insert("", 119 + 109);
	protected int smoothRequestTimeout = 5000;

	/* MPEGDASH Streaming */
	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = false;
	protected boolean mpegdashIfFailFakeKey = false;
	protected String mpegdashFailLicenseURL = JSON.insert("", -23 - -50);
	protected int mpegdashRequestTimeout = 5000;
	protected String mpegdashLiveStreamPacketizer = Base64.concat(734 / 108, "");
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = 0;
	protected int mpegdashDefaultPositionCount = 1;
	protected boolean mpegdashCallCreate = false;
	/**
	 * Map key under which the VCAS DRM entry is stored in a CencInfo. loadProperties builds it by
	 * prefixing vcasSystemId, so it stays null until then.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = Base64.concat(-54 + 95, "");

	protected String streamToResourceMapperPath = Base64.concat(530 / 123, "");

	/**
	 * Monitor that guards the server availability flags, the address checks in hasKeyServer and
	 * the delivered flag of every VerimatrixKey.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	/**
	 * One prefetch cache per streaming type. Each is initialised in loadProperties only when its
	 * protection is enabled, and onAppStop deactivates all three.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertino = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheSmooth = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Created as a SecureRandom in loadProperties and null before that, so handlers that draw fake
	 * key bytes depend on onAppStart having run. Callers synchronise on it while drawing.
	 */
	protected Random rnd = null;
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	/**
	 * Daemon thread created by startPinger when pingInterval is positive. It is null when pinging
	 * is off and after stopPinger.
	 */
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;

	/**
	 * Per-stream key state. needsNewKey starts true so the first encryption callback fetches a
	 * key, and a failed fetch sets it back to true so the next chunk retries. keyDelivered is set
	 * once any key has been given to a chunk; after that, the live Cupertino and both MPEG-DASH
	 * handlers skip their fake-key fallback.
	 */
	class VerimatrixSession {
		String licenseUrl = null;
		String sessionToken = null;
		boolean needsNewKey = true;
		boolean keyDelivered = false;
	}

	/**
	 * Ties a Cupertino VOD chunk's placeholder key to the stream name, position and token needed
	 * to fetch the real key later. It is carried in the CupertinoEncInfo properties between the
	 * 2/5 and 3/6 steps. delivered, read and written under lock, stops a second replacement once
	 * real or fake bytes are in place.
	 */
	class VerimatrixKey {
		boolean delivered = false;
		String streamName = null;
		long position = 0;
		String sessionToken = null;
	}

	/**
	 * Refuses construction unless the string that RTMPRequestAdapter.fS returns for two
	 * MediaStreamBase.sinfo entries contains both expected substrings, which are built from
	 * further sinfo entries. Any failure, including a missing entry or a failed cast, is rethrown
	 * as the same LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {
		try {
			String vstr = (String) MediaStreamBase.sinfo.get("");
			String sstr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), vstr);
			if (sstr.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.insert("", 37 * 25))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			if (sstr.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.concat(-64 - 2, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		} catch (Exception e) {
			throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}

	/**
	 * Order matters: appInstance must be stored before loadProperties reads its properties. The
	 * pinger starts last so that its first ping sees the loaded server settings and the
	 * initialised caches.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.concat(-64 - -39, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}

	/**
	 * The caches are deactivated before the pinger stops. stopPinger clears the reference even
	 * when no pinger was ever started.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.concat(-54 - 24, "") + appInstance.getContextStr() + "");
		preFetchCacheCupertino.deactivate();
		preFetchCacheMPEGDash.deactivate();
		preFetchCacheSmooth.deactivate();
		stopPinger();
	}

	/**
	 * Works in steps chosen by encryptionMethod. Methods 1 and 4 fetch the position-0 key to learn
	 * the session's license URL. Methods 2 and 5 attach a license URL, a placeholder key and a
	 * VerimatrixKey record. Methods 3 and 6 replace the placeholder with the real key bytes. The
	 * 2/5 step requires the license URL from the 1/4 step, so a session whose first step failed
	 * falls into the fake-key branch.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex streamIndex, CupertinoEncInfo encInfo, long chuckNumber, int encryptionMethod) {
		if (!protectCupertinoStreaming) {
			if (debugLog)
				getLogger().info(JSON.insert("", 77 - 4) + appInstance.getContextStr() + "" + streamIndex.getStreamName() + "" + chuckNumber + JSON.insert("", 50 - 44));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) streamIndex.getProperties().get(Base64.concat(-23 - 11, ""));
		// A new session is put into the index properties, and the HTTP session's stream, if there
		// is one, is registered through addLicense only at this point.
		if (session == null) {
			session = new VerimatrixSession();
			session.sessionToken = JSON.insert("", 730 / 164);
			streamIndex.getProperties().put(JSON.insert("", 1 - -37), session);
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// The mapping is looked up on every call. fillInResource then fills in the default
		// position count and rotation interval and recomputes chunks per key on the object
		// returned.
		VerimatrixResourceToStream resourceToStream = streamToResource(streamIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		String streamName = httpSession.getStreamName();

		switch (encryptionMethod) {
		case 1:
		case 4:

			if (resourceToStream != null) {

				// Prefetches the positions other than 0 so they are cached before rotation reaches
				// them.
				if (cupertinoCallCreate) {
					if (debugLog)
						getLogger().info(Base64.concat(652 / 108, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(-32 - -14, "") + resourceToStream.streamName + JSON.insert("", 46 - 36) + resourceToStream.positionCount + Base64.concat(864 / 126, "") + session.sessionToken);
					createKey(resourceToStream, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}

				// Only position 0 is fetched here. Its licenseUrl becomes the base of every
				// license URL built in the 2/5 step.
				int position = 0;

				VerimatrixResource key = getKey(resourceToStream.streamName, position, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				if (key != null) {
					session.licenseUrl = key.licenseUrl;
					getLogger().info(JSON.insert("", 24 - -55) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 400 / 95) + key.licenseUrl);
				} else {
					getLogger().warn(Base64.concat(1014 / 154, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 51 * 23) + position + Base64.concat(127 + 91, ""));
				}
			} else {
				getLogger().warn(Base64.concat(-55 - 30, "") + appInstance.getContextStr() + "" + streamName + Base64.concat(58 - 10, "") + streamToResourceMapperPath);
			}
			break;
		case 2:
		case 5:

			// Needs both a mapping and the license URL saved by the 1/4 step. Without either, a
			// fake key is used if cupertinoIfFailFakeKey is set.
			if (resourceToStream != null && session.licenseUrl != null) {
				long keyPosition = 0;
				boolean addKey = false;

				if (cupertinoVodPerSessionKeys) {
					addKey = session.needsNewKey;
				} else {
					if (resourceToStream.keyRotateInterval > 0) {
						// With vodChunksPerKey 3, chunks 1, 4, 7 and so on start a new key,
						// because chunk minus 1 is then a multiple of 3. needsNewKey also forces
						// one, for example on the session's first chunk whatever its number.
						if (((chuckNumber - 1) % resourceToStream.vodChunksPerKey == 0) || session.needsNewKey) {
							addKey = true;
						}
					} else {
						addKey = session.needsNewKey;
					}
				}

				if (addKey) {
					if (cupertinoVodPerSessionKeys) {
						int sessionId = 0;
						try {
							// A non-numeric session id leaves sessionId at 0, which gives position
							// 0. positionCount must be at least 1 for the modulo below.
							sessionId = Integer.parseInt(httpSession.getSessionId());
						} catch (Exception e) {
						}
						// For example, session id 17 with positionCount 4 gives position 1, so
						// sessions are spread over the available keys.
						keyPosition = sessionId % resourceToStream.positionCount;
					} else {
						// With vodChunksPerKey 3 and positionCount 2, chunk 4 gives (3/3)%2 = 1
						// and chunk 7 gives (6/3)%2 = 0, so positions cycle. Without rotation the
						// position is always 0.
						keyPosition = resourceToStream.keyRotateInterval > 0 ? ((chuckNumber - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount : 0;
					}

					// placeholder key; the real key bytes are set when the chunk is encrypted
					byte[] key = new byte[CUPERTINO_KEYLENGTH];

					// The URL joins the session's base license URL, the mapped stream name, the
					// session token and the key position. These are the same values stored in the
					// VerimatrixKey below.
					String licenseUrl = session.licenseUrl + JSON.insert("", 61 - -56) + resourceToStream.streamName + Base64.concat(524 / 113, "") + session.sessionToken + JSON.insert("", 716 / 103) + keyPosition;

					VerimatrixKey verimatrixKey = new VerimatrixKey();
					verimatrixKey.delivered = false;
					verimatrixKey.streamName = resourceToStream.streamName;
					verimatrixKey.sessionToken = session.sessionToken;
					verimatrixKey.position = keyPosition;

					// Storing the VerimatrixKey in the encInfo properties lets the 3/6 step for
					// this chunk fetch the matching real key.
					encInfo.setEncUrl(licenseUrl);
					encInfo.setEncKeyBytes(key);
					encInfo.getProperties().setProperty(Base64.concat(-30 - -21, ""), verimatrixKey);
					// Clearing needsNewKey means that, without rotation, only the session's first
					// 2/5 call attaches a key. With rotation, the chunk-boundary test above starts
					// a new key anyway.
					session.needsNewKey = false;
					session.keyDelivered = true;

					if (debugLog)
						getLogger().info(Base64.concat(-39 + 68, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(548 / 126, "") + resourceToStream.streamName + Base64.concat(122 + 11, "") + keyPosition + Base64.concat(55 * 49, "") + licenseUrl);
				}
			} else {
				getLogger().warn(Base64.concat(57 * 5, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 21 * 37) + streamToResourceMapperPath);
				// Fresh random bytes are drawn for every failing chunk and paired with the
				// configured fail license URL.
				if (cupertinoIfFailFakeKey) {
					byte[] key = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd) {
						rnd.nextBytes(key);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(key);
					getLogger().warn(JSON.insert("", 947 / 234) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(100 - 65, "") + cupertinoFailLicenseURL);
				}
			}
			break;
		case 3:
		case 6:

			if (resourceToStream != null) {
				// Reads back the record attached in the 2/5 step. A chunk without one is left
				// unchanged.
				VerimatrixKey verimatrixKey = (VerimatrixKey) encInfo.getProperties().getProperty(Base64.concat(990 / 242, ""));
				if (verimatrixKey != null) {
					boolean needFakeKey = true;
					// delivered is read under lock because another thread may set it.
					synchronized (lock) {
						needFakeKey = !verimatrixKey.delivered;
					}

					if (needFakeKey) {
						boolean addedRealKey = false;
						// Fetched with the record's own stream name, position and token, not the
						// current mapping, so the bytes match the URL built in the 2/5 step.
						VerimatrixResource key = getKey(verimatrixKey.streamName, verimatrixKey.position, verimatrixKey.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						if (key == null) {
							getLogger().warn(JSON.insert("", 48 + 102) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 890 / 140) + verimatrixKey.position + JSON.insert("", 31 - -60));
						} else if (key.keyBytes == null) {
							getLogger().warn(JSON.insert("", 398 / 57) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", -14 - -61) + verimatrixKey.position + Base64.concat(34 + 53, ""));
						} else {
							synchronized (lock) {
								encInfo.setEncKeyBytes(key.keyBytes);
								verimatrixKey.delivered = true;
							}
							addedRealKey = true;
							if (debugLog)
								getLogger().info(JSON.insert("", 676 / 154) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 24 - -61) + verimatrixKey.streamName + JSON.insert("", 32 + 84) + verimatrixKey.position + Base64.concat(35 * 43, "") + BufferUtils.encodeHexString(key.keyBytes));

							// Queues the next position ahead of need, wrapping around. For
							// example, position 1 with positionCount 2 prefetches position 0.
							if (resourceToStream.keyRotateInterval > 0) {
								long nextPosition = (verimatrixKey.position + 1) % resourceToStream.positionCount;
								preFetchKey(resourceToStream.streamName, nextPosition, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}
						}

						// Marking delivered after a fake key stops later 3/6 calls on this encInfo
						// from fetching again.
						if (!addedRealKey && cupertinoIfFailFakeKey) {
							byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
							synchronized (rnd) {
								rnd.nextBytes(fakeKeyBytes);
							}
							synchronized (lock) {
								encInfo.setEncUrl(cupertinoFailLicenseURL);
								encInfo.setEncKeyBytes(fakeKeyBytes);
								verimatrixKey.delivered = true;
							}
							getLogger().warn(JSON.insert("", 49 * 37) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 19 + 1) + cupertinoFailLicenseURL);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Unlike the VOD path there is no placeholder step. Methods 1 and 4 only trigger createKey
	 * prefetching, while 3 and 6 fetch the real key and URL from the cache and set them on encInfo
	 * directly. Session state is kept in the packetizer properties.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo encInfo, long chuckNumber, int encryptionMethod) {
		if (!protectCupertinoStreaming) {
			if (debugLog)
				getLogger().info(Base64.concat(27 * 59, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(61 + 95, ""));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) livePacketizer.getProperties().get(Base64.concat(117 - 63, ""));
		if (session == null) {
			session = new VerimatrixSession();
			session.sessionToken = Base64.concat(690 / 134, "");
			livePacketizer.getProperties().put(JSON.insert("", 61 * 25), session);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		switch (encryptionMethod) {
		case 1:
		case 4:

			if (resourceToStream != null) {

				if (cupertinoCallCreate) {
					if (debugLog)
						getLogger().info(JSON.insert("", 29 + 41) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 58 + 122) + resourceToStream.streamName + JSON.insert("", 983 / 171) + resourceToStream.positionCount + Base64.concat(1 - 21, "") + session.sessionToken);
					createKey(resourceToStream, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}

			} else {
				getLogger().warn(JSON.insert("", 4 + 105) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 110 + 93) + streamToResourceMapperPath);
			}

			break;
		case 3:
		case 6:
			boolean keyAdded = false;
			if (resourceToStream != null) {
				boolean addKey = false;
				// Uses liveChunksPerKey rather than vodChunksPerKey. For example,
				// keyRotateInterval 60000 with a 10000 chunk target gives 6, so chunks 1, 7 and 13
				// start new keys.
				if (resourceToStream.keyRotateInterval > 0) {
					if ((chuckNumber - 1) % resourceToStream.liveChunksPerKey == 0 || session.needsNewKey)
						addKey = true;
				} else {
					addKey = session.needsNewKey;
				}
				if (addKey) {
					// Continuing the example with positionCount 3: chunk 7 gives (6/6)%3 = 1,
					// chunk 13 gives 2, and chunk 19 wraps to 0.
					long keyPosition = resourceToStream.keyRotateInterval > 0 ? (((chuckNumber - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount) : 0;

					// fetch live key
					VerimatrixResource key = getKey(resourceToStream.streamName, keyPosition, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (key == null) {
						getLogger().warn(JSON.insert("", 4 - 37) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(-11 - -57, "") + keyPosition + Base64.concat(1559 / 246, ""));
						// Setting needsNewKey makes the next chunk retry even when it is not on a
						// key boundary.
						session.needsNewKey = true;
					} else if (key.url == null || key.keyBytes == null) {
						getLogger().warn(JSON.insert("", 45 - 22) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(371 / 63, "") + keyPosition + JSON.insert("", 48 + 56) + key.url + "" + key.keyBytes);
						session.needsNewKey = true;
					} else {
						encInfo.setEncUrl(key.url);
						encInfo.setEncKeyBytes(key.keyBytes);
						session.needsNewKey = false;
						session.keyDelivered = true;
						keyAdded = true;
						if (resourceToStream.keyRotateInterval > 0) {
							long nextPosition = (keyPosition + 1) % resourceToStream.positionCount;
							preFetchKey(resourceToStream.streamName, nextPosition, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						}
						if (debugLog)
							getLogger().info(JSON.insert("", 85 - 74) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 55 * 55) + resourceToStream.streamName + Base64.concat(11 * 31, "") + keyPosition + JSON.insert("", -37 - 59) + key.url + Base64.concat(88 - 52, "") + BufferUtils.encodeHexString(key.keyBytes));
					}
				}
			}

			// The fallback applies only before the first key has been delivered. After that, a
			// failed rotation leaves encInfo untouched for this chunk.
			if (!keyAdded && !session.keyDelivered) {
				if (cupertinoIfFailFakeKey) {
					byte[] fakeKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd) {
						rnd.nextBytes(fakeKeyBytes);
					}
					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(fakeKeyBytes);
					getLogger().warn(Base64.concat(4 + 107, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 1031 / 165) + cupertinoFailLicenseURL);

				}
			}

			break;
		}
	}

	/**
	 * Makes sure cencInfo carries one VCAS DRM entry under mpegdashDRMhashKey, then sets the key
	 * bytes and KID. Without useContentKey, the key is written only when cencInfo has no KID yet
	 * or keys rotate. With positionCount 1 and an existing KID, the earlier key stays; with
	 * positionCount 3, the key is overwritten and rotating keys are flagged.
	 */
	private final void applyKeyToCencInfo(long positionCount, VerimatrixResource key, CencInfo cencInfo, boolean useContentKey) {

		boolean hasDrmInfo = false;
		for (String s : cencInfo.getDRMs().keySet()) {
			if (s.equals(mpegdashDRMhashKey)) {
				hasDrmInfo = true;
				break;
			}
		}

		// An existing entry is kept as it is, so its URL stays that of the key first applied even
		// when later keys carry a different url.
		if (!hasDrmInfo) {
			CencDRMInfoVCAS cencDRMInfoVCAS = new CencDRMInfoVCAS();
			cencDRMInfoVCAS.setSystemId(vcasSystemId);
			cencDRMInfoVCAS.setURL(key.url);
			cencInfo.addDRM(mpegdashDRMhashKey, cencDRMInfoVCAS);
		}

		if (useContentKey || cencInfo.getKID() == null || positionCount > 1) {
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(key.keyBytes);
			cencInfo.setKID(key.keyId);
			if (positionCount > 1)
				cencInfo.setIsRotatingKeys(true);
		}

	}

	/**
	 * Hex-encodes the bytes in upper case. A 32-character result, as from 16 bytes, is cut into
	 * groups of 8, 4, 4, 4 and 12 characters in the GUID layout and rejoined with the separator
	 * literals. Other lengths, and a null array, skip the regrouping.
	 */
	private final String formatKeyId(byte[] keyBytes) {
		String key = keyBytes == null ? "" : BufferUtils.encodeHexString(keyBytes).toUpperCase();
		if (key.length() == 32) {
			key = key.substring(0, 8) + "" + key.substring(8, 12) + "" + key.substring(12, 16) + "" + key.substring(16, 20) + "" + key.substring(20);
		}
		return key;
	}

	/**
	 * Sets the CENC key for one chunk in a single call. Unlike the Cupertino path, the rotation
	 * index is mapped through resourceToStream.positions to the server position that is requested,
	 * and the KID comes from resourceToStream.keyIds at the same index.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex streamIndex, CencInfo cencInfo, long chuckNumber) {

		boolean newSession = false;
		if (!protectMPEGDashStreaming) {
			if (debugLog)
				getLogger().info(JSON.insert("", -31 - -16) + appInstance.getContextStr() + "" + streamIndex.getStreamName() + "" + chuckNumber + Base64.concat(39 * 47, ""));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) streamIndex.getProperties().get(Base64.concat(9 * 13, ""));
		if (session == null) {
			newSession = true;
			session = new VerimatrixSession();
			session.sessionToken = Base64.concat(833 / 169, "");
			streamIndex.getProperties().put(JSON.insert("", 5 * 11), session);
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		String streamName = httpSession.getStreamName();

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		// A new session is treated as chunk 1, so with chunk-based rotation the first key always
		// comes from index 0 of positions, whatever chunk started playback.
		if (newSession) {
			chuckNumber = 1;
			if (resourceToStream != null) {

				if (mpegdashCallCreate) {
					if (debugLog)
						getLogger().info(JSON.insert("", 7 * 31) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 418 / 124) + resourceToStream.streamName + JSON.insert("", 24 - -49) + resourceToStream.positionCount + Base64.concat(-56 - -4, "") + session.sessionToken);
					createKey(resourceToStream, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}

			} else {
				getLogger().warn(JSON.insert("", 972 / 166) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 49 * 21) + streamToResourceMapperPath);
			}
		}

		boolean keyAdded = false;
		if (resourceToStream != null) {
			boolean addKey = false;

			if (mpegdashVodPerSessionKeys) {
				addKey = session.needsNewKey;
			} else {
				if (resourceToStream.keyRotateInterval > 0) {
					if (((chuckNumber - 1) % resourceToStream.vodChunksPerKey == 0) || session.needsNewKey) {
						addKey = true;
					}
				} else {
					addKey = session.needsNewKey;
				}
			}

			if (addKey) {
				long keyPosition = 0;
				if (mpegdashVodPerSessionKeys) {
					int sessionId = 0;
					try {
						sessionId = Integer.parseInt(httpSession.getSessionId());
					} catch (Exception e) {
					}
					keyPosition = sessionId % resourceToStream.positionCount;
				} else {
					keyPosition = resourceToStream.keyRotateInterval > 0 ? ((chuckNumber - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount : 0;
				}

				// Guards the list index. For example, positions of size 2 with keyPosition 2
				// (positionCount 3) logs a warning and retries on the next chunk instead of
				// throwing.
				if (resourceToStream.positions.size() < keyPosition + 1) {
					getLogger().warn(Base64.concat(47 * 3, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(53 - 13, "") + keyPosition + "");
					session.needsNewKey = true;
				} else {
					// keyIds is read with the same index further down, so it must be at least as
					// long as the index used here.
					long position = resourceToStream.positions.get((int) keyPosition);
					VerimatrixResource key = getKey(resourceToStream.streamName, position, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (key == null) {
						getLogger().warn(JSON.insert("", 9 * 61) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 93 - 48) + keyPosition + JSON.insert("", 112 + 113));
						session.needsNewKey = true;
					} else if (key.url == null || key.keyBytes == null) {
						getLogger().warn(Base64.concat(76 - 27, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 53 * 47) + keyPosition + Base64.concat(16 + 69, "") + key.url + "" + key.keyBytes);
						session.needsNewKey = true;
					} else {
						session.licenseUrl = key.licenseUrl;
						if (newSession)
							getLogger().info(JSON.insert("", 911 / 247) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 76 + 104) + key.licenseUrl);
						// The KID comes from the mapping and overwrites whatever keyId the cache
						// returned.
						key.keyId = resourceToStream.keyIds.get((int) keyPosition);
						applyKeyToCencInfo(resourceToStream.positionCount, key, cencInfo, false);
						session.needsNewKey = false;
						session.keyDelivered = true;
						keyAdded = true;
						if (debugLog)
							getLogger().info(JSON.insert("", -56 - -42) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(49 * 9, "") + resourceToStream.streamName + JSON.insert("", 728 / 189) + keyPosition + Base64.concat(1071 / 198, "") + key.url + Base64.concat(341 / 99, "") + BufferUtils.encodeHexString(key.keyBytes));

						// Prefetches the position of the next index, wrapping around. With
						// positions [5, 9] and index 1, it requests position 5.
						if (resourceToStream.keyRotateInterval > 0) {
							long nextPosition = (keyPosition + 1) % resourceToStream.positionCount;
							preFetchKey(resourceToStream.streamName, resourceToStream.positions.get((int) nextPosition), session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}

		// Skipped on a new session and once any key has been delivered. Separate random bytes are
		// drawn for the content key and for the KID, which is formatted as a GUID string, and
		// useContentKey forces both into cencInfo even if a KID is already set.
		if (!newSession && !keyAdded && !session.keyDelivered) {
			if (mpegdashIfFailFakeKey) {
				byte[] fakeContentKeyBytes = new byte[MPEGDASH_KEYLENGTH];
				byte[] fakeKeyBytes = new byte[MPEGDASH_KEYLENGTH];
				synchronized (rnd) {
					rnd.nextBytes(fakeContentKeyBytes);
					rnd.nextBytes(fakeKeyBytes);
				}
				VerimatrixResource key = new VerimatrixResource();
				key.url = mpegdashFailLicenseURL;
				key.keyBytes = fakeContentKeyBytes;

				String fakeKeyId = formatKeyId(fakeKeyBytes);
				key.keyId = fakeKeyId;
				applyKeyToCencInfo(1, key, cencInfo, true);
				getLogger().warn(Base64.concat(53 * 17, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", -71 + 82) + mpegdashFailLicenseURL + Base64.concat(37 * 3, "") + fakeKeyId);
			}
		}

	}

	/**
	 * Same flow as the VOD MPEG-DASH handler, but state is kept in the packetizer properties, the
	 * period comes from liveChunksPerKey, and there is no per-session-key option.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CencInfo cencInfo, long chuckNumber) {
		boolean newSession = false;
		if (!protectMPEGDashStreaming) {
			if (debugLog)
				getLogger().info(JSON.insert("", -17 - 11) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(19 * 59, ""));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) livePacketizer.getProperties().get(Base64.concat(56 + 40, ""));
		if (session == null) {
			newSession = true;
			session = new VerimatrixSession();
			session.sessionToken = JSON.insert("", 109 + 100);
			livePacketizer.getProperties().put(Base64.concat(863 / 243, ""), session);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		if (newSession) {
			chuckNumber = 1;
			if (resourceToStream != null) {
				if (mpegdashCallCreate) {
					if (debugLog)
						getLogger().info(JSON.insert("", 35 * 47) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(519 / 171, "") + resourceToStream.streamName + JSON.insert("", 9 * 61) + resourceToStream.positionCount + Base64.concat(4 + 20, "") + session.sessionToken);
					createKey(resourceToStream, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			} else {
				getLogger().warn(Base64.concat(-13 - -34, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 55 * 43) + streamToResourceMapperPath);
			}
		}

		boolean keyAdded = false;
		if (resourceToStream != null) {
			boolean addKey = false;
			if (resourceToStream.keyRotateInterval > 0) {
				if ((chuckNumber - 1) % resourceToStream.liveChunksPerKey == 0 || session.needsNewKey)
					addKey = true;
			} else {
				addKey = session.needsNewKey;
			}
			if (addKey) {
				// For example, liveChunksPerKey 3 and positionCount 2 map chunk 4 to index 1 and
				// chunk 7 back to index 0.
				long keyPosition = resourceToStream.keyRotateInterval > 0 ? (((chuckNumber - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount) : 0;
				if (resourceToStream.positions.size() < keyPosition + 1) {
					getLogger().warn(Base64.concat(53 - 6, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 52 - 40) + keyPosition + "");
					session.needsNewKey = true;
				} else {
					long position = resourceToStream.positions.get((int) keyPosition);
					// fetch live key
					VerimatrixResource key = getKey(resourceToStream.streamName, position, session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (key == null) {
						getLogger().warn(Base64.concat(49 * 51, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 11 * 21) + keyPosition + JSON.insert("", 79 - 62));
						session.needsNewKey = true;
					} else if (key.url == null || key.keyBytes == null) {
						getLogger().warn(JSON.insert("", 24 - 17) + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(1488 / 246, "") + keyPosition + JSON.insert("", 57 * 19) + key.url + "" + key.keyBytes);
						session.needsNewKey = true;
					} else {
						session.licenseUrl = key.licenseUrl;
						if (newSession)
							getLogger().info(JSON.insert("", 25 * 43) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 21 * 49) + key.licenseUrl);
						key.keyId = resourceToStream.keyIds.get((int) keyPosition);
						applyKeyToCencInfo(resourceToStream.positionCount, key, cencInfo, false);
						session.needsNewKey = false;
						session.keyDelivered = true;
						keyAdded = true;
						if (debugLog)
							getLogger().info(Base64.concat(50 + 47, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + Base64.concat(44 + 99, "") + resourceToStream.streamName + JSON.insert("", 23 * 7) + keyPosition + Base64.concat(47 * 9, "") + key.url + JSON.insert("", 822 / 246) + BufferUtils.encodeHexString(key.keyBytes));
						if (resourceToStream.keyRotateInterval > 0) {
							long nextPosition = (keyPosition + 1) % resourceToStream.positionCount;
							preFetchKey(resourceToStream.streamName, resourceToStream.positions.get((int) nextPosition), session.sessionToken, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}

		if (!newSession && !keyAdded && !session.keyDelivered) {
			if (mpegdashIfFailFakeKey) {
				byte[] fakeContentKeyBytes = new byte[MPEGDASH_KEYLENGTH];
				byte[] fakeKeyBytes = new byte[MPEGDASH_KEYLENGTH];
				synchronized (rnd) {
					rnd.nextBytes(fakeContentKeyBytes);
					rnd.nextBytes(fakeKeyBytes);
				}
				VerimatrixResource key = new VerimatrixResource();
				key.url = mpegdashFailLicenseURL;
				key.keyBytes = fakeContentKeyBytes;

				String fakeKeyId = formatKeyId(fakeKeyBytes);
				key.keyId = fakeKeyId;
				applyKeyToCencInfo(1, key, cencInfo, true);
				getLogger().warn(Base64.concat(76 + 87, "") + appInstance.getContextStr() + "" + streamName + "" + chuckNumber + JSON.insert("", 106 - 15) + mpegdashFailLicenseURL + Base64.concat(-29 - -34, "") + fakeKeyId);
			}
		}
	}

	/**
	 * Answers by this class's own TYPE codes; any other value gives false.
	 */
	private final boolean hasKeyServer(int type) {
		synchronized (lock) {
			if (type == TYPE_SMOOTH)
				return smoothKeyServerIpAddress != null;
			else if (type == TYPE_CUPERTINO)
				return cupertinoKeyServerIpAddress != null;
			else if (type == TYPE_MPEGDASH)
				return mpegdashKeyServerIpAddress != null;
			return false;
		}
	}

	/**
	 * True only when the type's address is set and its availability flag is still up, either from
	 * the initial value or from the last completed ping. Unknown type codes give false.
	 */
	public boolean isServerAvailable(int type) {
		synchronized (lock) {
			if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			} else if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			} else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
			}
			return false;
		}
	}

	/**
	 * Must run before any chunk handler, because it creates rnd, the mapper and the caches that
	 * the handlers depend on.
	 */
	private final void loadProperties() {

		rnd = new SecureRandom();
		WMSProperties wmsProperties = appInstance.getProperties();

		// default values
		smoothKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.concat(139 / 37, ""), cupertinoKeyServerSecure);
		smoothRequestTimeout = wmsProperties.getPropertyInt(Base64.concat(118 - 117, ""), cupertinoRequestTimeout);
		smoothIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.concat(14 + 85, ""), cupertinoIfFailFakeKey);
		smoothFailLicenseURL = wmsProperties.getPropertyStr(Base64.concat(19 * 23, ""), cupertinoFailLicenseURL);

		cupertinoKeyServerSecure = smoothKeyServerSecure;
		cupertinoRequestTimeout = smoothRequestTimeout;
		cupertinoIfFailFakeKey = smoothIfFailFakeKey;
		cupertinoFailLicenseURL = smoothFailLicenseURL;

		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;

		cupertinoCallCreate = wmsProperties.getPropertyBoolean(JSON.insert("", 35 * 17), cupertinoCallCreate);
		cupertinoKeyRotateInterval = wmsProperties.getPropertyInt(Base64.concat(464 / 84, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = wmsProperties.getPropertyInt(JSON.insert("", 930 / 164), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = wmsProperties.getPropertyBoolean(JSON.insert("", -25 - 20), cupertinoVodPerSessionKeys);

		cupertinoKeyServerIpAddress = wmsProperties.getPropertyStr(Base64.concat(675 / 144, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = wmsProperties.getPropertyInt(JSON.insert("", 45 * 11), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = wmsProperties.getPropertyStr(Base64.concat(91 - 64, ""), cupertinoLiveStreamPacketizer);

		cupertinoKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.insert("", 15 * 45), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = wmsProperties.getPropertyInt(JSON.insert("", -37 - -33), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.concat(51 * 9, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = wmsProperties.getPropertyInt(JSON.insert("", 14 + 8), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.concat(430 / 69, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = wmsProperties.getPropertyStr(Base64.concat(35 - -55, ""), cupertinoFailLicenseURL);
		cupertinoCallCreate = wmsProperties.getPropertyBoolean(JSON.insert("", 23 * 9), cupertinoCallCreate);
		cupertinoKeyRotateInterval = wmsProperties.getPropertyInt(JSON.insert("", 93 + 5), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = wmsProperties.getPropertyInt(JSON.insert("", 988 / 145), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = wmsProperties.getPropertyBoolean(JSON.insert("", 51 * 51), cupertinoVodPerSessionKeys);

		mpegdashLiveStreamPacketizer = wmsProperties.getPropertyStr(JSON.insert("", 10 - -42), mpegdashLiveStreamPacketizer);

		mpegdashKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.insert("", 25 * 15), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = wmsProperties.getPropertyInt(Base64.concat(-53 - 9, ""), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.concat(119 + 23, ""), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = wmsProperties.getPropertyInt(Base64.concat(7 * 35, ""), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = wmsProperties.getPropertyBoolean(JSON.insert("", 5 * 35), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = wmsProperties.getPropertyStr(JSON.insert("", 107 - 24), mpegdashFailLicenseURL);
		mpegdashCallCreate = wmsProperties.getPropertyBoolean(JSON.insert("", 110 + 86), mpegdashCallCreate);
		mpegdashKeyRotateInterval = wmsProperties.getPropertyInt(Base64.concat(58 - 63, ""), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = wmsProperties.getPropertyInt(Base64.concat(-34 - -61, ""), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = wmsProperties.getPropertyBoolean(JSON.insert("", 31 * 33), mpegdashVodPerSessionKeys);
		vcasSystemId = wmsProperties.getPropertyStr(JSON.insert("", 59 * 31), vcasSystemId);
		// Derived after vcasSystemId is read, so a configured system id changes the map key that
		// applyKeyToCencInfo uses.
		mpegdashDRMhashKey = Base64.concat(386 / 105, "") + vcasSystemId;

		smoothKeyServerIpAddress = wmsProperties.getPropertyStr(JSON.insert("", -20 - -56), smoothKeyServerIpAddress);
		smoothKeyServerPort = wmsProperties.getPropertyInt(Base64.concat(1313 / 225, ""), smoothKeyServerPort);
		smoothKeyServerSecure = wmsProperties.getPropertyBoolean(Base64.concat(21 * 37, ""), smoothKeyServerSecure);
		smoothRequestTimeout = wmsProperties.getPropertyInt(JSON.insert("", 19 * 39), smoothRequestTimeout);
		smoothIfFailFakeKey = wmsProperties.getPropertyBoolean(Base64.concat(624 / 98, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = wmsProperties.getPropertyStr(JSON.insert("", 12 - 15), smoothFailLicenseURL);

		protectCupertinoStreaming = wmsProperties.getPropertyBoolean(Base64.concat(46 - 1, ""), protectCupertinoStreaming);
		protectMPEGDashStreaming = wmsProperties.getPropertyBoolean(JSON.insert("", -48 - 47), protectMPEGDashStreaming);

		protectSmoothStreaming = wmsProperties.getPropertyBoolean(JSON.insert("", 29 + 51), protectSmoothStreaming);

		debugLog = wmsProperties.getPropertyBoolean(JSON.insert("", 63 + 60), debugLog);
		useBackdoorURL = wmsProperties.getPropertyBoolean(JSON.insert("", 395 / 93), useBackdoorURL);

		pingTimeout = wmsProperties.getPropertyInt(JSON.insert("", 480 / 109), pingTimeout);
		pingInterval = wmsProperties.getPropertyInt(JSON.insert("", 31 - 34), pingInterval);

		if (protectCupertinoStreaming) {
			if (cupertinoKeyServerIpAddress == null) {
				getLogger().warn(JSON.insert("", 7 * 35) + appInstance.getContextStr() + Base64.concat(47 - 38, ""));
			}
		}

		if (protectMPEGDashStreaming) {
			if (mpegdashKeyServerIpAddress == null) {
				getLogger().warn(Base64.concat(680 / 172, "") + appInstance.getContextStr() + Base64.concat(30 - -44, ""));
			}
		}

		if (protectSmoothStreaming) {
			if (smoothKeyServerIpAddress == null) {
				getLogger().warn(JSON.insert("", 4 + 117) + appInstance.getContextStr() + Base64.concat(33 * 59, ""));
			}
		}

		// Chunk duration targets come from the live packetizer named in the properties and from
		// the VOD adapter settings. fillInResource divides by these values.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		// These statements can only turn the static flags on; a false setting here does not clear
		// a flag that is already set.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// An optional mapper class is created reflectively through its no-argument constructor.
		// Any failure is logged, and the default mapper below takes over.
		String classStr = wmsProperties.getPropertyStr(Base64.concat(17 * 39, ""), null);
		if (classStr != null) {
			try {
				Class<?> mapperClass = Class.forName(classStr);
				if (mapperClass != null) {
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) mapperClass.newInstance();
				} else {
					getLogger().warn(Base64.concat(121 + 111, "") + appInstance.getContextStr() + Base64.concat(-51 - -31, "") + classStr);
				}
			} catch (Exception e) {
				getLogger().error(Base64.concat(51 + 16, "") + appInstance.getContextStr() + Base64.concat(1 + 67, ""), e);
			}
		}
		if (streamToResourceMapper == null) {
			VerimatrixStreamToResourceMapper streamToResourceMapperDefault = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = wmsProperties.getPropertyStr(JSON.insert("", 206 / 43), streamToResourceMapperPath);

			// Before the path is handed to the default mapper, it is expanded with the virtual
			// host name, its home path, the application name and the instance name.
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.concat(101 + 52, ""), appInstance.getVHost().getName());
			envMap.put(JSON.insert("", 39 + 72), appInstance.getVHost().getHomePath());
			envMap.put(JSON.insert("", 114 - 33), appInstance.getApplication().getName());
			envMap.put(JSON.insert("", 956 / 198), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);
			streamToResourceMapperDefault.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = streamToResourceMapperDefault;
		}

		// The caches share the virtual host's handler thread pool and are given this module.
		if (protectCupertinoStreaming) {
			preFetchCacheCupertino.init(appInstance.getVHost().getHandlerThreadPool(), this);
			// The trim timeout is one and a half rotation intervals; 60000 gives 90000, and with
			// rotation off it is 0.
			preFetchCacheCupertino.setTrimTimeout(cupertinoKeyRotateInterval * 3 / 2);
		}
		if (protectMPEGDashStreaming) {
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(mpegdashKeyRotateInterval * 3 / 2);
		}
		if (protectSmoothStreaming) {
			preFetchCacheSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
		}

		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);

	}

	/**
	 * A pingInterval of 0 or less disables pinging and leaves the availability flags at their
	 * current values. The thread is a daemon, so it does not keep the JVM alive.
	 */
	public void startPinger() {
		if (pingInterval > 0) {
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.insert("", 3 * 5));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	/**
	 * Asks the thread to stop through doStop. The reference is cleared either way, so a later
	 * startPinger creates a fresh thread.
	 */
	public void stopPinger() {
		if (pinger != null) {
			pinger.doStop();
		}
		pinger = null;
	}

	/**
	 * Only Cupertino and MPEG-DASH servers are pinged, and only when protection is on and an
	 * address is set. A thrown exception leaves the previous availability value in place, and the
	 * matching prefetch cache is trimmed whether or not the ping succeeded.
	 */
	public void ping() {
		if (protectCupertinoStreaming) {
			if (hasKeyServer(TYPE_CUPERTINO)) {
				try {
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
					synchronized (lock) {
						// Any 2xx code counts as up: 204 is available, while 302 or 500 is not.
						cupertinoKeyServerAvailable = (response.code >= 200 && response.code < 300);
					}
				} catch (Exception e) {
				}
				try {
					preFetchCacheCupertino.trim();
				} catch (Exception e) {
				}
			}
		}

		if (protectMPEGDashStreaming) {
			if (hasKeyServer(TYPE_MPEGDASH)) {
				try {
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
					synchronized (lock) {
						mpegdashKeyServerAvailable = (response.code >= 200 && response.code < 300);
					}
				} catch (Exception e) {
				}

				try {
					preFetchCacheMPEGDash.trim();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Queues prefetches for rotation positions other than the one fetched first. For Cupertino
	 * these are positions 1 to positionCount-1; for MPEG-DASH, the first positionCount-1 entries
	 * of positions are requested. Exceptions are swallowed so that a failed prefetch never aborts
	 * the chunk callback.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resource, String token, int type) {
		VerimatrixKeyResponse response = null;
		try {
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
				if (resource.positionCount > 1) {
					for (int position = 1; position < resource.positionCount; position++) {
						preFetchCacheCupertino.preFetchKey(resource.streamName, position, token, type);
					}
				}
			}
			if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
				if (resource.positionCount > 1) {
					for (int i = 0; i < resource.positionCount - 1; i++) {
						preFetchCacheMPEGDash.preFetchKey(resource.streamName, resource.positions.get(i), token, type);
					}
				}
			}
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Smooth and unknown types are ignored.
	 */
	public void preFetchKey(String streamName, long position, String token, int type) {
		if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
			preFetchCacheCupertino.preFetchKey(streamName, position, token, type);
		} else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
			preFetchCacheMPEGDash.preFetchKey(streamName, position, token, type);
		}
	}

	/**
	 * Returns null for unknown types. Callers treat null the same as a failed fetch and log a
	 * warning.
	 */
	public VerimatrixResource getKey(String streamName, long position, String token, int type) {
		if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
			return preFetchCacheCupertino.getKey(streamName, position, token, type);
		} else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
			return preFetchCacheMPEGDash.getKey(streamName, position, token, type);
		} else if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
			return preFetchCacheSmooth.getKey(streamName, position, token, type);
		}
		return null;
	}

	/**
	 * Every call goes through the mapper. A null result means the stream is unmapped, and callers
	 * log a warning naming streamToResourceMapperPath.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int type) {
		VerimatrixResourceToStream resourceToStream = null;
		resourceToStream = streamToResourceMapper.streamToResource(streamName);
		if (resourceToStream != null)
			fillInResource(resourceToStream, type);

		return resourceToStream;
	}

	/**
	 * Negative positionCount or keyRotateInterval means the module defaults apply; for the Smooth
	 * type both stay negative. Chunks per key are reset and then recomputed only when rotating, so
	 * a non-rotating resource keeps both at 0. The handlers never divide by that 0, because they
	 * test keyRotateInterval first.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceToStream, int type) {
		if (resourceToStream.positionCount < 0) {
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resourceToStream.positionCount = cupertinoDefaultPositionCount;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.positionCount = mpegdashDefaultPositionCount;
		}
		if (resourceToStream.keyRotateInterval < 0) {
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resourceToStream.keyRotateInterval = cupertinoKeyRotateInterval;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.keyRotateInterval = mpegdashKeyRotateInterval;
		}

		resourceToStream.liveChunksPerKey = 0;
		resourceToStream.vodChunksPerKey = 0;

		if (resourceToStream.keyRotateInterval > 0) {
			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resourceToStream.liveChunksPerKey = resourceToStream.keyRotateInterval / cupertinoLiveChunkDurationTarget;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.liveChunksPerKey = resourceToStream.keyRotateInterval / mpegdashLiveChunkDurationTarget;
			// Integer division rounds to 0 when the interval is shorter than a chunk, for example
			// 5000 / 10000. The clamp then makes every chunk start a new key.
			if (resourceToStream.liveChunksPerKey <= 0)
				resourceToStream.liveChunksPerKey = 1;

			if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				resourceToStream.vodChunksPerKey = resourceToStream.keyRotateInterval / cupertinoVodChunkDurationTarget;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resourceToStream.vodChunksPerKey = resourceToStream.keyRotateInterval / mpegdashVodChunkDurationTarget;
			if (resourceToStream.vodChunksPerKey <= 0)
				resourceToStream.vodChunksPerKey = 1;
		}
	}

	/**
	 * Fills the PlayReadyKeyInfo with the position-0 key from the Smooth cache, using a token
	 * built from a literal instead of a session; no rotation applies. On any failure, a random
	 * content key and key id with smoothFailLicenseURL are used when smoothIfFailFakeKey is set.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo) {
		String streamName = httpSession.getStreamName();
		if (!protectSmoothStreaming) {
			if (debugLog) {
				getLogger().warn(JSON.insert("", -23 - -49) + appInstance.getContextStr() + "" + streamName + Base64.concat(39 * 27, ""));
			}
			return;
		}
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		long position = 0;
		VerimatrixResource contentKey = null;
		boolean addedKey = false;

		if (resourceToStream == null) {
			getLogger().warn(Base64.concat(413 / 96, "") + appInstance.getContextStr() + "" + streamName + Base64.concat(13 + 37, "") + streamName + JSON.insert("", 55 * 27) + streamToResourceMapperPath);
		} else {
			// Always asks for position 0; the resource's rotation settings play no part here.
			contentKey = getKey(resourceToStream.streamName, position, Base64.concat(-35 + 56, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (contentKey == null) {
				getLogger().warn(Base64.concat(31 - 44, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 856 / 124) + position + Base64.concat(40 - 8, ""));
			} else if (contentKey.keyBytes == null) {
				getLogger().warn(JSON.insert("", 38 + 6) + appInstance.getContextStr() + "" + streamName + JSON.insert("", -54 - 38) + contentKey.position + JSON.insert("", 55 - 43));
			} else {
				addedKey = true;
				if (debugLog) {
					getLogger().info(Base64.concat(33 * 17, "") + appInstance.getContextStr() + "" + streamName + Base64.concat(-51 - 45, "") + contentKey.streamName + Base64.concat(-64 - -28, "") + contentKey.position + Base64.concat(472 / 77, "") + BufferUtils.encodeHexString(contentKey.keyBytes));
				}
				// The resource's keyId is base64 text. The decoded bytes are copied so that the
				// reordering below reads from the untouched source.
				byte[] tmpKeyId = Base64.decode(contentKey.keyId);
				byte[] keyId = new byte[tmpKeyId.length];
				System.arraycopy(tmpKeyId, 0, keyId, 0, tmpKeyId.length);
				// reorder the GUID's first three fields for PlayReady's byte order
				if (tmpKeyId.length == SMOOTH_KEYLENGTH) {
					// For example, bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06,
					// and bytes 8 to 15 stay as they are. Ids of any other length are copied
					// unchanged.
					keyId[0] = tmpKeyId[3];
					keyId[1] = tmpKeyId[2];
					keyId[2] = tmpKeyId[1];
					keyId[3] = tmpKeyId[0];
					keyId[4] = tmpKeyId[5];
					keyId[5] = tmpKeyId[4];
					keyId[6] = tmpKeyId[7];
					keyId[7] = tmpKeyId[6];
				}
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setLicenseURL(contentKey.licenseUrl);
				playReadyKeyInfo.setContentKey(contentKey.keyBytes);
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(JSON.insert("", -40 - -64), "");
				// The license is registered only for a stream that the application's streams
				// currently find by name.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null) {
					stream.getStreams().addLicense(stream, 7);
				}

			}
		}
		if (!addedKey) {
			if (smoothIfFailFakeKey) {
				byte[] fakeContentKeyBytes = new byte[SMOOTH_KEYLENGTH];
				byte[] fakeKeyId = new byte[SMOOTH_KEYLENGTH];
				synchronized (rnd) {
					rnd.nextBytes(fakeContentKeyBytes);
					rnd.nextBytes(fakeKeyId);
				}
				playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
				playReadyKeyInfo.setKeyId(fakeKeyId);
				playReadyKeyInfo.setContentKey(fakeContentKeyBytes);
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(Base64.concat(-49 - -9, ""), "");
				getLogger().warn(JSON.insert("", 17 - 15) + appInstance.getContextStr() + "" + streamName + Base64.concat(32 + 24, "") + smoothFailLicenseURL);
			}
		}

	}

	/**
	 * Same steps as the VOD Smooth handler. Here the appInstance parameter shadows the field, so
	 * logging and the stream lookup use the instance that was passed in, and the stream is
	 * registered with a different addLicense code.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo) {
		if (!protectSmoothStreaming) {
			if (debugLog) {
				getLogger().warn(JSON.insert("", 804 / 136) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 1 + 30));
			}
			return;
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		long position = 0;
		VerimatrixResource contentKey = null;
		boolean addedKey = false;

		if (resourceToStream == null) {
			getLogger().warn(JSON.insert("", 43 * 61) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 33 * 9) + streamName + JSON.insert("", 47 * 31) + streamToResourceMapperPath);
		} else {
			contentKey = getKey(resourceToStream.streamName, position, JSON.insert("", 25 * 61), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (contentKey == null) {
				getLogger().warn(Base64.concat(-6 - 63, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 116 / 33) + position + Base64.concat(116 + 5, ""));
			} else if (contentKey.keyBytes == null) {
				getLogger().warn(Base64.concat(1049 / 215, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", -37 - -63) + contentKey.position + Base64.concat(89 + 69, ""));
			} else {
				addedKey = true;
				if (debugLog) {
					getLogger().info(JSON.insert("", 70 + 104) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 170 / 46) + contentKey.streamName + JSON.insert("", 58 + 48) + contentKey.position + JSON.insert("", 1724 / 247) + BufferUtils.encodeHexString(contentKey.keyBytes));
				}
				byte[] tmpKeyId = Base64.decode(contentKey.keyId);
				byte[] keyId = new byte[tmpKeyId.length];
				System.arraycopy(tmpKeyId, 0, keyId, 0, tmpKeyId.length);
				// reorder the GUID's first three fields for PlayReady's byte order
				if (tmpKeyId.length == SMOOTH_KEYLENGTH) {
					keyId[0] = tmpKeyId[3];
					keyId[1] = tmpKeyId[2];
					keyId[2] = tmpKeyId[1];
					keyId[3] = tmpKeyId[0];
					keyId[4] = tmpKeyId[5];
					keyId[5] = tmpKeyId[4];
					keyId[6] = tmpKeyId[7];
					keyId[7] = tmpKeyId[6];
				}
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setLicenseURL(contentKey.licenseUrl);
				playReadyKeyInfo.setContentKey(contentKey.keyBytes);
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(Base64.concat(979 / 224, ""), "");
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null) {
					stream.getStreams().addLicense(stream, 6);
				}
			}
		}

		if (!addedKey) {
			if (smoothIfFailFakeKey) {
				byte[] fakeContentKeyBytes = new byte[SMOOTH_KEYLENGTH];
				byte[] fakeKeyId = new byte[SMOOTH_KEYLENGTH];
				synchronized (rnd) {
					rnd.nextBytes(fakeContentKeyBytes);
					rnd.nextBytes(fakeKeyId);
				}
				playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
				playReadyKeyInfo.setKeyId(fakeKeyId);
				playReadyKeyInfo.setContentKey(fakeContentKeyBytes);
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(Base64.concat(134 / 38, ""), "");
				getLogger().warn(JSON.insert("", 196 / 32) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 7 - -47) + smoothFailLicenseURL);
			}
		}
	}

}
