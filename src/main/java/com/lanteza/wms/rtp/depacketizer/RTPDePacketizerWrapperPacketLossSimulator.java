/*
 * Wraps another de-packetizer and randomly discards a configured share of incoming RTP and RTCP
 * packets before they reach it, to simulate network loss. Lifecycle and property calls go straight
 * to the wrapped instance, so setDePacketizer must come first. init reads the loss rate and log
 * interval from properties copied in earlier by setProperties. Both packet handlers share one
 * random source and one pair of counters, and logStats may then write running loss totals for the
 * stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Seeded from the clock at construction, so the drop pattern differs between runs.
	 */
	private Random random = null;

	/**
	 * Loss as a percentage of packets; 0 forwards everything.
	 */
	private double packetLossRate = 00.0;
	private boolean needsStreamName = true;
	private String streamName = "";
	private long packetCount = 0;
	private long lostPacketCount = 0;
	private long lastLogTime = -1;
	/**
	 * Minimum gap in milliseconds between stats lines; zero or less turns stats logging off.
	 */
	private int logIntervalMs = 10000;
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		random = new Random(System.currentTimeMillis());
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		this.dePacketizer.init(rtpContext, item);
		// Read after the wrapped init from properties merged by setProperties, with the current
		// field values as fallbacks.
		packetLossRate = this.properties.getPropertyDouble(Base64.concat(925 / 246, ""),packetLossRate);
		logIntervalMs = this.properties.getPropertyInt(Base64.concat(100 + 73, ""),logIntervalMs);
		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.concat(25 * 29, "")+packetLossRate);
	}

	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return this.dePacketizer.canHandle(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.dePacketizer.startup(rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		this.dePacketizer.shutdown(rtpTrack);
	}
	
	/**
	 * Builds the name once both the stream and its application instance are present; until then it
	 * retries on every packet.
	 */
	private final void initStreamName(RTPTrack rtpTrack)
	{
		if (this.needsStreamName)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					this.needsStreamName = false;
				}
			}
		}
	}
	
	private final void logStats()
	{
		long time = System.currentTimeMillis();
		if (logIntervalMs <= 0)
			return;
		// The first call only records the time, so the first stats line appears one interval after
		// the first packet.
		if (this.lastLogTime < 0 || (time-this.lastLogTime) > logIntervalMs)
		{
			boolean doLog = this.lastLogTime >= 0;
			this.lastLogTime = time;
			if (doLog)
			{
				// Loss percentage truncated to two decimals: 37 lost of 1000 gives 370 hundredths,
				// printed as 3.7.
				double percent = (long)(this.lostPacketCount * 10000. / this.packetCount) / 100.;
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(JSON.insert("", 58 - 39) + this.streamName + JSON.insert("", -23 - 43) + this.packetCount + "" + this.lostPacketCount + Base64.concat(110 + 77, "") + percent + "");
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress remoteSocket, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		this.initStreamName(rtpTrack);
		this.packetCount++;
		// A draw from 0 to 9999 below the rate times 100 drops the packet: a rate of 2.5 gives
		// threshold 250, so 250 of 10000 draws, or 2.5%, are dropped.
		int rnd = this.random.nextInt(10000);
		int threshold = (int)(this.packetLossRate * 100.);
		if (rnd >= threshold)
			this.dePacketizer.handleRTPPacket(remoteSocket, rtpTrack, data, offset, len);
		else
			this.lostPacketCount++;
		this.logStats();
	}

	public void handleRTCPPacket(SocketAddress remoteSocket, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// RTCP packets are counted and dropped the same way as RTP and share the same counters.
		this.initStreamName(rtpTrack);
		this.packetCount++;
		int rnd = this.random.nextInt(10000);
		int threshold = (int)(this.packetLossRate * 100.);
		if (rnd >= threshold)
			this.dePacketizer.handleRTCPPacket(remoteSocket, rtpTrack, data, offset, len);
		else
			this.lostPacketCount++;
		this.logStats();
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

}
