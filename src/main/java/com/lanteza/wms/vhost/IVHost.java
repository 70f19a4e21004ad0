package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The per-virtual-host view through which callers reach its applications, clients, host ports,
 * thread pools, counters and streaming lists.
 */
public interface IVHost
{
	public void init(String homePath);

	public void shutdown();

	public void shutdownApplication(String applicationName);

	public void shutdownApplication(String applicationName, boolean deleteFolder);

	public boolean startApplicationInstance(String appName);

	/**
	 * The two-argument form names the instance explicitly.
	 */
	public boolean startApplicationInstance(String appName, String appInstanceName);

	public boolean touchApplicationInstance(String appName);

	public boolean touchApplicationInstance(String appName, String appInstanceName);

	/**
	 * Raw List, so callers must cast the elements.
	 */
	public List getApplicationFolderNames();

	public List getApplicationNames();

	public String getProperty(String propName);

	public StreamList getStreamTypes();

	public int getClientTimeout();

	public int getNextNetConnectionId();

	public IClient getClient(int clientId, boolean create);

	public void reparentClient(IClient client);

	public IClient getClient(int clientId);

	public void killRTSPSession(String id);

	public void killClient(int clientId);

	public void removeClient(int clientId);

	public int getClientCount();

	public boolean isApplicationLoaded(String appName);

	public IApplication getApplication(String appName);

	public boolean applicationExists(String appName);

	public String getHomePath();

	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public void setClientTimeout(int clientTimeout);

	public HostPortList getHostPortsList();

	public ThreadPool getThreadPool();

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public String getName();

	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);

	public void addIdleWorkerListener(IIdleWorkerNotify listener);

	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public int getFileIOPoolSize();

	public void setFileIOPoolSize(int fileIOPoolSize);

	public int getNetConnectionProcessorCount();

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	public void addApplicationListener(IApplicationNotify listener);

	public void removeApplicationListener(IApplicationNotify listener);

	public void addAcceptorListener(IAcceptorNotify listener);

	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int i);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int i);

	public String getDateStarted();

	public double getTimeRunningSeconds();

	public String getTimeRunning();

	public int getConnectionLimit();

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();

	public CEACaptionConversionContext getCEACaptionConversionContext();

	public void updateLoggingDuration();

	public int getApplicationTimeout();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);

	public int getMaximumPendingWriteBytes();

	public void setMaximumPendingWriteBytes(int vmaximumPendingWriteBytes);

	public int getMaximumSetBufferTime();

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public WMSReadWriteLock getApplicationLock();

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public int getIdleCheckFrequency();

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public int getIdleWorkerCount();

	public void setIdleWorkerCount(int idleWorkerCount);

	public int getKeepAliveTimeout();

	public void setKeepAliveTimeout(int keepAliveTimeout);

	/**
	 * The HostPortConfig used for net connection sockets.
	 */
	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();

	public MediaCasterList getMediaCasterList();

	public int getNetConnectionIdleFrequency();

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();

	public int getIdleMinimumWaitTime();

	public void setIdleMinimumWaitTime(int minimumWaitTime);

	public IdleWorkersUtil getIdleWorkers();

	public boolean isShuttingDown();

	public void setShuttingDown(boolean shuttingDown);

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public UDPTransportManager getUDPTransportManager();

	public void unbindAllHostPorts();

	public void suspendAllHostPorts();

	public boolean isSuspended();

	public void closeHostPort(HostPort hostPort, boolean isSuspendAction);

	public HTTPStreamerList getHTTPStreamerList();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId);

	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter);

	public List<String> getHTTPStreamerAdapterIDs();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public List<StartupStream> getStartupStreams();

	public ILiveStreamRecordManager getLiveStreamRecordManager();

	public void addStartupStream(StartupStream ss);

	/**
	 * The "Starup" spelling is part of the method names, so implementations and callers must use
	 * it exactly.
	 */
	public boolean isStartStarupStreams();

	public void setStartStarupStreams(boolean startStartupStreams);

	public void startStartupStreams();

	public void stopStartupStreams();

	public int getMediaReaderContentType(String mediaReaderName);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	/**
	 * Fills the caller's array instead of returning one, so the caller chooses its size.
	 */
	public void getProtocolUsage(boolean[] usage);

	public TranscoderVODContext getTranscoderVODContext();

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();

	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator);

	public int getHTTPStreamerMaxPathLen();

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen);

	public IVHostRTSPRequestValidator getRTSPRequestValidator();

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator);

	public int getRTSPMaxPathLen();

	public void setRTSPMaxPathLen(int rtspMaxPathLen);

	public long getLiveStreamTranscoderSessionCount();

	public PushPublishContext getPushPublishContext();

	public int getUnidentifiedSessionTimeout();

	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);

	public int getStartupStreamsDelayTime();

	public void setStartupStreamsDelayTime(int startupStreamsDelayTime);
}
