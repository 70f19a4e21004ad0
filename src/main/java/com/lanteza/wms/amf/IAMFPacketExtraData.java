package com.lanteza.wms.amf;

/*
 * Extra data carried along with a packet (by name).
 */
public interface IAMFPacketExtraData
{
}
