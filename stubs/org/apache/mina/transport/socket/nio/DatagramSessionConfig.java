// Stand-in for MINA 1.1.7's DatagramSessionConfig as the patched MINA build had it: the stock interface plus the
// largest datagram to receive (a default method: the receive buffer is made at least that large).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public interface DatagramSessionConfig extends IoSessionConfig
{
	public boolean isBroadcast();

	public void setBroadcast(boolean broadcast);

	public boolean isReuseAddress();

	public void setReuseAddress(boolean reuseAddress);

	public int getReceiveBufferSize();

	public void setReceiveBufferSize(int receiveBufferSize);

	public int getSendBufferSize();

	public void setSendBufferSize(int sendBufferSize);

	public int getTrafficClass();

	public void setTrafficClass(int trafficClass);

	public default void setDatagramMaximumPacketSize(int size)
	{
		if (size > getReceiveBufferSize())
			setReceiveBufferSize(size);
	}
}
