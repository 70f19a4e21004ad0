package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * A connected session as seen by applications and modules: its identity, streams, accept, reject
 * and redirect handling, calls and pings, and per-client access settings.
 */
public interface IClient
{
	public void reparentClient(IVHost vHost);

	/**
	 * ClientWriteListener compares this id with the client id of each outgoing RTMP message and
	 * counts only the matching ones.
	 */
	public int getClientId();

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public String getFlashVer();

	public void setFlashVer(String flashVer);

	public ResponseFunctions getRespFunctions();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public int getPlayStreamCount();

	public int getPublishStreamCount();

	public List getPlayStreams();

	public List getPublishStreams();

	/**
	 * Shuts the session down. setShutdownClient sets the flag on its own.
	 */
	public void shutdownClient();

	public void touch();

	public boolean isConnected();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	public void acceptConnection();

	public void acceptConnection(String obj);

	public void acceptConnection(AMFData obj);

	public void rejectConnection();

	public void rejectConnection(String obj);

	public void rejectConnection(AMFData obj);

	public void rejectConnection(String description, String obj);

	public void rejectConnection(String description, AMFData obj);

	public void redirectConnection(String url);

	public void redirectConnection(String url, String description);

	public void redirectConnection(String url, String description, String accept);

	public void redirectConnection(String url, String description, AMFData accept);

	public IVHost getVHost();

	public void call(String functionName, IModuleCallResult result, Object... arguments);

	public void call(String functionName);

	public String getIp();

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void clearFastPlaySettings();

	public void setThreadContext();

	/**
	 * The result object is kept by ping id until a pong arrives or the ping timeout expires it.
	 */
	public int ping(IModulePingResult pingResult);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public void setShutdownClient(boolean shutdownClient);

	public long getConnectTime();

	public long getPingRoundTripTime();

	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public File getStreamFile(String fpath);

	public File getStreamFile(String fpath, String ext);

	public File getStreamFile(String fpath, String ext, boolean createDirs);

	public int getBufferTime();

	public void setBufferTime(int bufferTime);

	public AMFObj getResponseAMFObj(int index);

	public String getQueryStr();

	public String getReferrer();

	public String getPageUrl();

	public String getUri();

	public int getProtocol();

	public HostPort getServerHostPort();

	public boolean isSecure();

	public boolean isSSL();

	public int getIdleFrequency();

	public void setIdleFrequency(int idleFrequency);

	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	/**
	 * The write listener that tracks the bytes and packets of this client's outgoing responses.
	 */
	public ClientWriteListener getWriteListener();

	public void addAcceptConnectionAttribute(String key, AMFDataObj amfData);

	public void addAcceptConnectionAttribute(String key, String value);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	/**
	 * A value of zero or less means pending pings never expire.
	 */
	public int getPingTimeout();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public boolean isLiveRepeater();

	public boolean isFlashVersionH264Capable();

	public boolean isFlashVersion90115();

	public boolean isFlashVersion10();

	public boolean isFlashMediaLiveEncoder();

	public int testFlashVersion(int[] minVersion);

	public boolean isObjectEncodingAMF3();

	public boolean isObjectEncodingAMF0();

	public void setObjectEncoding(int objectEncoding);

	public int getObjectEncoding();

	public RTPStream getRTPStream();

	public boolean isEncrypted();

	public void setAcceptConnectionObj(AMFData acceptConnectionObj);

	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj);

	public void setAcceptConnectionDescription(String acceptConnectionDescription);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ElapsedTimer getElapsedTime();

	public int getLiveRepeaterCapabilities();

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	public void fcSubscribe(String name);

	public void fcSubscribe(String name, String mediaCasterName);

	public void fcSubscribe(String name, String mediaCasterName, boolean defMediaCasterNameEnabled);

	public void fcUnSubscribeAll();

	public void fcUnSubscribe(String name);

	public void fcUnSubscribe(String name, boolean defMediaCasterNameEnabled);

	public boolean isValidateFMLEConnections();

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public boolean isSendCloseOnRejectConnection();

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection);
}
