// Stand-in for MINA 1.1.7's IoSession as the patched MINA build had it: the stock methods plus write listeners,
// the id of the oldest pending write, bytes waiting and idle time in milliseconds (as default methods, so the
// stock session classes in mina-core keep working).
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public interface IoSession
{
	public IoService getService();

	public IoServiceConfig getServiceConfig();

	public IoHandler getHandler();

	public IoSessionConfig getConfig();

	public IoFilterChain getFilterChain();

	public WriteFuture write(Object message);

	public CloseFuture close();

	public Object getAttachment();

	public Object setAttachment(Object attachment);

	public Object getAttribute(String key);

	public Object setAttribute(String key, Object value);

	public Object setAttribute(String key);

	public Object removeAttribute(String key);

	public boolean containsAttribute(String key);

	public Set<String> getAttributeKeys();

	public TransportType getTransportType();

	public boolean isConnected();

	public boolean isClosing();

	public CloseFuture getCloseFuture();

	public SocketAddress getRemoteAddress();

	public SocketAddress getLocalAddress();

	public SocketAddress getServiceAddress();

	public int getIdleTime(IdleStatus status);

	public long getIdleTimeInMillis(IdleStatus status);

	public void setIdleTime(IdleStatus status, int idleTime);

	public int getWriteTimeout();

	public long getWriteTimeoutInMillis();

	public void setWriteTimeout(int writeTimeout);

	public TrafficMask getTrafficMask();

	public void setTrafficMask(TrafficMask trafficMask);

	public void suspendRead();

	public void suspendWrite();

	public void resumeRead();

	public void resumeWrite();

	public long getReadBytes();

	public long getWrittenBytes();

	public long getReadMessages();

	public long getWrittenMessages();

	public long getWrittenWriteRequests();

	public int getScheduledWriteRequests();

	public int getScheduledWriteBytes();

	public long getCreationTime();

	public long getLastIoTime();

	public long getLastReadTime();

	public long getLastWriteTime();

	public boolean isIdle(IdleStatus status);

	public int getIdleCount(IdleStatus status);

	public long getLastIdleTime(IdleStatus status);

	/*
	 * Idle time in milliseconds (the stock session counts whole seconds, rounded up).
	 */
	public default void setIdleTimeInMillis(IdleStatus status, long idleTime)
	{
		setIdleTime(status, (int)((idleTime + 999) / 1000));
	}

	/*
	 * Bytes written by the handler and not yet sent.
	 */
	public default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	/*
	 * Adds a listener told about this session's write requests (queued, written, complete).
	 */
	public default void addWriteListener(IWriteListener listener)
	{
		WriteListenerFilter.get(this, true).addListener(listener);
	}

	public default void clearWriteListeners()
	{
		WriteListenerFilter filter = WriteListenerFilter.get(this, false);
		if (filter != null)
			filter.clearListeners();
	}

	/*
	 * Id of the oldest write request not yet sent; it grows as writes complete.
	 */
	public default long getFirstWriteRequestId()
	{
		WriteListenerFilter filter = WriteListenerFilter.get(this, false);
		return filter != null ? filter.getFirstWriteRequestId() : getWrittenWriteRequests();
	}
}
