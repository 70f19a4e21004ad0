package com.lanteza.wms.client;

/**
 * Common base of the connection and license counters.
 */
public class ConnectionCounterBase
{
}
