package com.lanteza.wms.transport.udp;

// one bound receiving socket
public interface IUDPTransportIncomingConnection
{
}
