// Part of the patched-MINA stand-in: the filter (last in a session's chain) that tells a session's write
// listeners about its write requests: queued in filterWrite, written and complete in messageSent (in order).
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String NAME = WriteListenerFilter.class.getName();

	private final List<IWriteListener> listeners = new ArrayList<IWriteListener>();
	private final LinkedList<WriteRequest> pending = new LinkedList<WriteRequest>();
	private final LinkedList<Long> pendingSizes = new LinkedList<Long>();
	private long lastWriteId = 0;

	/*
	 * The session's filter; added to its chain when create is true and it has none.
	 */
	public static WriteListenerFilter get(IoSession session, boolean create)
	{
		synchronized (session)
		{
			WriteListenerFilter filter = (WriteListenerFilter)session.getAttribute(NAME);
			if (filter == null && create)
			{
				filter = new WriteListenerFilter();
				session.setAttribute(NAME, filter);
				session.getFilterChain().addLast(NAME, filter);
			}
			return filter;
		}
	}

	public synchronized void addListener(IWriteListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void clearListeners()
	{
		listeners.clear();
	}

	public synchronized long getFirstWriteRequestId()
	{
		return pending.isEmpty() ? lastWriteId + 1 : pending.getFirst().getWriteId();
	}

	private synchronized List<IWriteListener> listeners()
	{
		return new ArrayList<IWriteListener>(listeners);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		long size = message instanceof ByteBuffer ? ((ByteBuffer)message).remaining() : 0;
		synchronized (this)
		{
			pending.addLast(writeRequest);
			pendingSizes.addLast(size);
			lastWriteId = writeRequest.getWriteId();
		}
		for (IWriteListener listener : listeners())
			listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest request = null;
		long size = 0;
		synchronized (this)
		{
			int index = 0;
			for (WriteRequest r : pending)
			{
				if (r.getMessage() == message)
				{
					request = r;
					size = pendingSizes.get(index);
					pending.remove(index);
					pendingSizes.remove(index);
					break;
				}
				index++;
			}
		}
		if (request != null)
		{
			for (IWriteListener listener : listeners())
			{
				listener.onWriteWriteRequest(request, size);
				listener.onCompleteWriteRequest(request);
			}
		}
		nextFilter.messageSent(session, message);
	}
}
