package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeScaleUtils converts PACKET_TIME and UTC_TIME requests to DVR_TIME.
		 */
		PACKET_TIME, DVR_TIME, UTC_TIME
	}
}
