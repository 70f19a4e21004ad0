// Stand-in for MINA 1.1.7's IoFilter as the patched MINA build had it: the stock interface, with write requests
// that carry a unique write id and the id of the client that wrote them.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public interface IoFilter
{
	public void init() throws Exception;

	public void destroy() throws Exception;

	public void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public interface NextFilter
	{
		public void sessionCreated(IoSession session);

		public void sessionOpened(IoSession session);

		public void sessionClosed(IoSession session);

		public void sessionIdle(IoSession session, IdleStatus status);

		public void exceptionCaught(IoSession session, Throwable cause);

		public void messageReceived(IoSession session, Object message);

		public void messageSent(IoSession session, Object message);

		public void filterWrite(IoSession session, WriteRequest writeRequest);

		public void filterClose(IoSession session);
	}

	public class WriteRequest
	{
		private static final AtomicLong nextWriteId = new AtomicLong(1);

		// a future for writes nobody waits on
		private static final WriteFuture UNUSED_FUTURE = new WriteFuture()
		{
			public boolean isWritten()
			{
				return false;
			}

			public void setWritten(boolean written)
			{
			}

			public IoSession getSession()
			{
				return null;
			}

			public Object getLock()
			{
				return this;
			}

			public void join()
			{
			}

			public boolean join(long timeoutMillis)
			{
				return true;
			}

			public boolean isReady()
			{
				return true;
			}

			public void addListener(IoFutureListener listener)
			{
				throw new IllegalStateException("You can't add a listener to a dummy future.");
			}

			public void removeListener(IoFutureListener listener)
			{
				throw new IllegalStateException("You can't add a listener to a dummy future.");
			}
		};

		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private final long writeId = nextWriteId.getAndIncrement();
		private int clientId = -1;

		public WriteRequest(Object message)
		{
			this(message, null, null);
		}

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			if (message == null)
				throw new NullPointerException("message");
			this.message = message;
			this.future = future == null ? UNUSED_FUTURE : future;
			this.destination = destination;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public Object getMessage()
		{
			return message;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}

		public String toString()
		{
			return message.toString();
		}
	}
}
