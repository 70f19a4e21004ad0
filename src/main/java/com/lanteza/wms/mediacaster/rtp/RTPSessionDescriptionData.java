package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

/**
 * The session description (SDP) a provider found for a pulled RTP stream, with its settings.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;
	/**
	 * Both flags default to false and are only stored here; nothing in this class derives them
	 * from the description.
	 */
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	/**
	 * Valid only with a non-empty description. Null or empty means none was found, whatever the
	 * other fields hold.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
