package com.lanteza.wms.transport.udp;

// sends one datagram on its own socket (called from a UDPSender thread)
public interface IUDPSender
{
	/**
	 * UDPSender passes a private copy of the datagram, with offset 0 and length equal to the
	 * copy's length.
	 */
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
