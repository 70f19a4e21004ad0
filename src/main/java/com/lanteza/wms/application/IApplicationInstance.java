package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One running instance of an application: its clients, streams, sessions, listeners, timeouts and
 * the property sets for each area.
 */
public interface IApplicationInstance
{
	public void shutdownClient(IClient client);

	public void shutdown(boolean shutdownClients, boolean delayGC);

	public IApplication getApplication();

	public String getName();

	public MediaStreamMap getStreams();

	public IVHost getVHost();

	public String getStreamStoragePath();

	public String getStreamKeyPath();

	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	public WMSReadWriteLock getClientsLockObj();

	public int getClientCount();

	public int getClientCountTotal();

	public List<IClient> getClients();

	public ISharedObjects getSharedObjects();

	/**
	 * The persistent flag chooses which of the two shared-object sets is returned.
	 */
	public ISharedObjects getSharedObjects(boolean persistent);

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer lsp, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer lsp);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer lsp, String streamName);

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder lst, IMediaStream stream);

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder lst, IMediaStream stream);

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder lst, IMediaStream stream);

	public void notifyMediaReaderInit(IMediaReader mr, IMediaStream stream);

	public void notifyMediaReaderOpen(IMediaReader mr, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(IMediaReader mr, IMediaStream stream);

	public void notifyMediaReaderClose(IMediaReader mr, IMediaStream stream);

	public void addMediaCasterListener(IMediaCasterNotify mcl);

	/**
	 * Either listener interface can be added, but removal takes only the IMediaCasterNotify form.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 mcl);

	public void removeMediaCasterListener(IMediaCasterNotify mcl);

	public void addClientListener(IClientNotify cl);

	public void removeClientListener(IClientNotify cl);

	public void notifyRTPSessionCreate(RTPSession rtpSession);

	public void notifyRTPSessionDestroy(RTPSession rtpSession);

	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession);

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession);

	public void addMediaWriterListener(IMediaWriterActionNotify writerNotify);

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);

	public void addModuleListener(IModuleNotify cl);

	public void removeModuleListener(IModuleNotify cl);

	public void addMediaStreamListener(IMediaStreamNotify cl);

	public void removeMediaStreamListener(IMediaStreamNotify cl);

	/**
	 * Add and remove both take the persistent flag that names the shared-object set.
	 */
	public void addSharedObjectListener(ISharedObjectNotify cl, boolean persistent);

	public void removeSharedObjectListener(ISharedObjectNotify cl, boolean persistent);

	public IOPerformanceCounter getIOPerformanceCounter();

	public IOPerformanceCounter getIOPerformanceCounter(int type);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int type);

	public double getTimeRunningSeconds();

	/**
	 * Play streams are tracked under a stream name; removal takes only the stream.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName);

	public void removePlayStreamByName(IMediaStream stream);

	public Map<String, Integer> getPlayStreamCountsByName();

	public int getPlayStreamCount(String streamName);

	public List<IMediaStream> getPlayStreamsByName(String streamName);

	public MediaCasterStreamMap getMediaCasterStreams();

	public ModuleFunctions getModFunctions();

	public ModuleList getModuleList();

	public int getApplicationTimeout();

	public void setApplicationTimeout(int timeoutMsec);

	public int getPingTimeout();

	public void setPingTimeout(int timeoutMsec);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);

	public int getMaximumPendingWriteBytes();

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumSetBufferTime();

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public String getRepeaterQueryString();

	public void setRepeaterQueryString(String repeaterQueryString);

	public String[] getAllowDomains();

	/**
	 * Domains are given as one string here and read back as an array by getAllowDomains.
	 */
	public void parseAllowDomains(String domains);

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public String getStreamStorageDir();

	public void setStreamStorageDir(String streamStorageDir);

	public String getStreamKeyDir();

	public void setStreamKeyDir(String streamKeyDir);

	public String getRsoStorageDir();

	public void setRsoStorageDir(String rsoStorageDir);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String s);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String s);

	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String s);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String s);

	public String getRTPPublishAuthenticationMethod();

	public void setRTPPublishAuthenticationMethod(String s);

	public String getRTPPlayAuthenticationMethod();

	public void setRTPPlayAuthenticationMethod(String s);

	public int getRTPMaxRTCPWaitTime();

	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime);

	public int getRTPAVSyncMethod();

	public void setRTPAVSyncMethod(int rtpAVSyncMethod);

	/**
	 * RTP and HTTP streamer session queries come with and without a stream name; the int argument
	 * of the HTTP forms is a protocol.
	 */
	public List<RTPSession> getRTPSessions(String streamName);

	public List<RTPSession> getRTPSessions();

	public Map<String, Integer> getRTPSessionCountsByName();

	public int getRTPSessionCount(String streamName);

	public int getRTPSessionCount();

	public void addRTPSession(RTPSession rtpSession);

	public void registerPlayRTPSession(RTPSession rtpSession);

	public void removeRTPSession(RTPSession rtpSession);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName);

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol);

	public int getHTTPStreamerSessionCount(String streamName);

	public int getHTTPStreamerSessionCount(int protocol, String streamName);

	public int getHTTPStreamerSessionCount(int protocol);

	public int getHTTPStreamerSessionCount();

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public int getPublisherCount();

	public void addPublisher(Publisher publisher);

	public void removePublisher(Publisher publisher);

	public WMSProperties getStreamProperties();

	public WMSProperties getMediaCasterProperties();

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public WMSProperties getRTPProperties();

	public WMSProperties getLiveStreamPacketizerProperties();

	public WMSProperties getTranscoderProperties();

	public WMSProperties getHTTPStreamerProperties();

	public WMSProperties getDvrProperties();

	public WMSProperties getStreamRecorderProperties();

	public int getMaxStorageDirDepth();

	public void setMaxStorageDirDepth(int depth);

	public IMediaStreamFileMapper getStreamFileMapper();

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String value);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String value);

	public String getHTTPStreamerList();

	public void setHTTPStreamerList(String value);

	public boolean containsHTTPStreamer(String name);

	public boolean containsLiveStreamPacketizer(String name);

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String contextName, boolean create);

	public void addRTPIncomingDatagramPortRange(int start, int end);

	public void addRTPIncomingDatagramPortAll();

	public boolean isRTPIncomingDatagramPortValid(int port);

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	/**
	 * Two ways to start a media caster stream, by file name or by name plus extension; the boolean
	 * reports the outcome.
	 */
	public boolean startMediaCasterStream(String mediaCasterFileName, String mediaCasterName);

	public boolean startMediaCasterStream(String streamFileName, String streamFileExt, String mediaCasterName);

	public void stopMediaCasterStream(String name);

	public String getContextStr();

	public List<String> getPublishStreamNames();

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator);

	public void touch();

	public long getLastTouchTime();

	public int getApplicationInstanceTouchTimeout();

	public int getRTSPSessionTimeout();

	public void setRTSPSessionTimeout(int timeoutMsec);

	public int getRTSPMaximumPendingWriteBytes();

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public String getRTSPBindIpAddress();

	public void setRTSPBindIpAddress(String bindIp);

	public String getRTSPConnectionIpAddress();

	public void setRTSPConnectionIpAddress(String connectionIp);

	public String getRTSPConnectionAddressType();

	public void setRTSPConnectionAddressType(String connectionIpType);

	public String getRTSPOriginIpAddress();

	public void setRTSPOriginIpAddress(String originIp);

	public String getRTSPOriginAddressType();

	public void setRTSPOriginAddressType(String originIpType);

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public DvrApplicationContext getDvrApplicationContext();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public String getDvrRecorderList();

	public void setDvrRecorderList(String list);

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public String getVODTimedTextProviderList();

	public void setVODTimedTextProviderList(String list);

	public WMSProperties getTimedTextProperties();

	public int getMediaReaderContentType(String ext);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public int getMediacasterRTPRTSPRTPTransportMode();

	public void setMediacasterRTPRTSPRTPTransportMode(int mode);

	/**
	 * One form returns an array, the other writes into an array the caller passes.
	 */
	public boolean[] getProtocolUsage();

	public void getProtocolUsage(boolean[] protocolCounters);

	public boolean isDebugAppTimeout();

	public List<MediaCacheSourceFilter> getMediaCacheFilters();

	/**
	 * Push publish sessions are added and removed per stream; the notify methods also carry the
	 * stream name.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session);

	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session);

	public void notifyPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession session);

	public void notifyPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession session);
}
