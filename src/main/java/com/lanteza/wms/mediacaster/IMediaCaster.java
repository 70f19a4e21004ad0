package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * Methods a media caster provides: setup, player registration, session events, shutdown and
 * watchdog checks, and access to its stream, settings and running state.
 */
public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public void shutdown(boolean force);

	public boolean doWatchdog();

	public void forceReset();

	public Object getLock();

	public String getMediaCasterId();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public MediaCasterItem getMediaCasterDef();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public IMediaStream getStream();

	public WMSProperties getProperties();

	public String getStreamExt();

	public String getContextStr();

	public int getMediaCasterType();

	public int getIdleTimeout();

	public boolean isStreamIsRunning();

	public void setStreamRunning(boolean isRunning);

	public long getStreamRunningIndex();
}
