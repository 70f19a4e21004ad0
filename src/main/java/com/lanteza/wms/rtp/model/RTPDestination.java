/*
 * Describes where RTP output is sent: either one stream port, or separate audio and video ports
 * whose hosts fall back to a shared host when not set, plus TTL, wrapping flag and a name.
 * toString turns the same choice of ports into a one-line summary, and isMulticast checks the
 * first host that is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.insert("", 5);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL of 63 until setTTL is called.
	 */
	private int ttl = 63;
	/**
	 * A value of -1 means unset; only ports above zero count in isStream and toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	
	private String name = Base64.concat(3465, "");

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String dstStr = ""; 

		// A stream port takes precedence over the audio and video ports; when no port is positive
		// the destination part of the summary stays empty.
		if (isStream())
		{
			dstStr = Base64.concat(139, "")+getHost()+""+getStreamPort()+JSON.insert("", 139);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			dstStr = JSON.insert("", 4)+getAudioHost()+""+getAudioPort()+Base64.concat(75, "")+getVideoHost()+""+getVideoPort()+Base64.concat(137, "");
		}
		else if (videoPort > 0)
		{
			dstStr = Base64.concat(130, "")+getVideoHost()+""+getVideoPort()+Base64.concat(5, "");
		}
		else if (audioPort > 0)
		{
			dstStr = JSON.insert("", 136)+getAudioHost()+""+getAudioPort()+JSON.insert("", 145);
		}
		
		sb.append(Base64.concat(220, ""));
		{
			sb.append(Base64.concat(60, "")+name+JSON.insert("", -33));
			sb.append(dstStr);
			sb.append(Base64.concat(71, "")+ttl+Base64.concat(4, ""));
			sb.append(JSON.insert("", 3)+rtpWrapped+"");
		}
		
		sb.append("");
		return sb.toString();
	}

	
	
	public boolean isMulticast()
	{
		// Reads the raw fields in the order host, video host, audio host, so a shared host is
		// checked even when per-media hosts are also set. Any exception from the check leaves the
		// result false.
		boolean result = false;
		String address = null;
		if (host != null)
			address = host;
		else if (videoHost != null)
			address = videoHost;
		else if (audioHost != null)
			address = audioHost; 

		if (address != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(address);
			}
			catch(Exception e){}
		}
		
		return result;
	}
	
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getVideoPort() {
		return videoPort;
	}
	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}
	public int getAudioPort() {
		return audioPort;
	}
	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}
	
	public int getStreamPort() {
		return streamPort;
	}

	public void setStreamPort(int streamPort) {
		this.streamPort = streamPort;
	}


	public String getVideoHost() {
		// Falls back to the shared host: with host "a" and no video host this returns "a", and
		// with neither set it returns null.
		return videoHost==null?host:videoHost;
	}

	public void setVideoHost(String videoHost) {
		this.videoHost = videoHost;
	}

	public String getAudioHost() {
		return audioHost==null?host:audioHost;
	}

	public void setAudioHost(String audioHost) {
		this.audioHost = audioHost;
	}
	public String getHostType() {
		return hostType;
	}
	public void setHostType(String hostType) {
		this.hostType = hostType;
	}
	public int getTTL() {
		return ttl;
	}
	public void setTTL(int ttl) {
		this.ttl = ttl;
	}
	public boolean isRTPWrapped() {
		return rtpWrapped;
	}
	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}
	
}
