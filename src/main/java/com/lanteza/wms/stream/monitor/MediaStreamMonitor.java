package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor {

	/** The debugLog */
	public boolean debugLog = false;

	// Possible monitor states of a stream
	/** The Constant MONITORSTATE_HEALTHY */
	public final static int MONITORSTATE_HEALTHY = 0;
	/** The Constant MONITORSTATE_NOTSTARTED */
	public final static int MONITORSTATE_NOTSTARTED = 1;

	/** The Constant MONITORSTATE_STREAMSTARTUPTIMEOUT */
	public final static int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	/** The Constant MONITORSTATE_STREAMTIMEOUT */
	public final static int MONITORSTATE_STREAMTIMEOUT = 3;

	/** The Constant MONITORSTATE_VIDEOOUTOFNEGTOLERANCE */
	public final static int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	/** The Constant MONITORSTATE_VIDEOOUTOFPOSTOLERANCE */
	public final static int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	/** The Constant MONITORSTATE_AUDIOOUTOFNEGTOLERANCE */
	public final static int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	/** The Constant MONITORSTATE_AUDIOOUTOFPOSTOLERANCE */
	public final static int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	/** The Constant MONITORSTATE_DATAOUTOFNEGTOLERANCE */
	public final static int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	/** The Constant MONITORSTATE_DATAOUTOFPOSTOLERANCE */
	public final static int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	/** The Constant MONITORSTATE_AVSYNCOUTOFTOLERANCE */
	public final static int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	/** The Constant MONITORSTATE_VIDEOSTARTUPTIMEOUT */
	public final static int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	/** The Constant MONITORSTATE_VIDEOTIMEOUT */
	public final static int MONITORSTATE_VIDEOTIMEOUT = 12;
	/** The Constant MONITORSTATE_AUDIOSTARTUPTIMEOUT */
	public final static int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	/** The Constant MONITORSTATE_AUDIOTIMEOUT */
	public final static int MONITORSTATE_AUDIOTIMEOUT = 14;

	// Stream monitor parameters and variables
	/** The lock */
	protected Object lock = new Object();
	
	/** The stream */
	protected IMediaStream stream = null;

	/** The health state */
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/** The last seq */
	protected long lastSeq = -1;
	
	/** The last video tc */
	protected long lastVideoTC = -1;
	
	/** The last audio tc */
	protected long lastAudioTC = -1;
	
	/** The last data tc */
	protected long lastDataTC = -1;

	/** The last video rt */
	protected long lastVideoRT = -1;

	/** The last audio rt */
	protected long lastAudioRT = -1;

	/** The last data rt */
	protected long lastDataRT = -1;

	/** The last new packets rt */
	protected long lastNewPacketsRT = -1;

	/** The first monitor time */
	protected long firstMonitorTC = -1;

	/** The last monitor time */
	protected long lastMonitorTC = -1;

	/** The stream started */
	protected boolean isStreamStarted = false;

	/** The audio out of tolerance count */
	protected int audioOutOfToleranceCount = 0;

	/** The video out of tolerance count */
	protected int videoOutOfToleranceCount = 0;

	/** The data out of tolerance count */
	protected int dataOutOfToleranceCount = 0;

	/** The av sync out of tolerance count */
	protected int avSyncOutOfToleranceCount = 0;

	/** The stream start timeout. After a stream is created this amount of time in ms is allow for the stream to send data. */
	protected int streamMonitorStreamStartTimeout = 20000;

	/** The stream timeout. This amount of time in ms after the last packet is received is the stream declared unhealthy. */
	protected int streamMonitorStreamTimeout = 12 * 1000;

	/** The video start timeout. This amount of time in ms sets the maximum time sent from the first monitor cycle to wait for video to arrive. 0=disabled */
	protected int streamMonitorVideoStartTimeout = 0;

	/** The video timeout. This amount of time in ms sets the maximum time between video packets. 0=disabled */
	protected int streamMonitorVideoTimeout = 0;

	/** The audio start timeout. This amount of time in ms sets the maximum time sent from the first monitor cycle to wait for audio to arrive. 0=disabled */
	protected int streamMonitorAudioStartTimeout = 0;

	/** The audio timeout. This amount of time in ms sets the maximum time between audio packets. 0=disabled */
	protected int streamMonitorAudioTimeout = 0;

	/** The video tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of video packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the video timecode tolerance correctly. */
	protected boolean streamMonitorVideoTCToleranceEnable = false;

	/** The video tc positive tolerance. If the receive video timecode on the next video packet is greater than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorVideoTCPosTolerance = 3000;

	/** The video tc negative tolerance. If the receive video timecode on the next video packet is less than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorVideoTCNegTolerance = -500;

	/** The audio tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of audio packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the audio timecode tolerance correctly. */
	protected boolean streamMonitorAudioTCToleranceEnable = false;

	/** The audio tc positive tolerance. If the receive audio timecode on the next audio packet is greater than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorAudioTCPosTolerance = 3000;

	/** The audio tc negative tolerance. If the receive audio timecode on the next audio packet is less than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorAudioTCNegTolerance = -500;

	/** The data tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of data packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the data timecode tolerance correctly. */
	protected boolean streamMonitorDataTCToleranceEnable = false;

	/** The data tc positive tolerance. If the receive data timecode on the next data packet is greater than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorDataTCPosTolerance = 3000;

	/** The data tc negative tolerance. If the receive data timecode on the next data packet is less than the last plus this amount the stream will be declared unhealthy. In ms. */
	protected int streamMonitorDataTCNegTolerance = -500;

	/** The av sync tolerance enable. When set to true the stream monitor will enabled checking the difference between the last video and audio timecode for the stream. If the difference is greater that the configure tolerance the stream will be declared unhealthy. */
	protected boolean streamMonitorAVSyncToleranceEnable = false;

	/** The av sync tolerance. The tolerance in ms between the last video timestamp and last audio timestamp of the stream. If the different is more then this value the stream will be declared unhealthy. */
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Inits the.
	 *
	 * @param stream the stream
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Close.
	 */
	public void close()
	{
		this.stream = null;
	}

	/**
	 * Reset packet tracking.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}

	/**
	 * Reset.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.concat(23 * 27, "") + getStreamContextStr() + "");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetPacketTracking();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;

		}
	}

	private final String getStreamContextStr()
	{
		return (stream == null) ? JSON.insert("", 27 * 13) : stream.getContextStr();
	}

	/**
	 * Monitor.
	 */
	public void monitor()
	{
		long monitorTC = System.currentTimeMillis();
		long monitorTCDiff = 0;
		
		if (lastMonitorTC > 0)
			monitorTCDiff = monitorTC - lastMonitorTC;
		
		lastMonitorTC = monitorTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = monitorTC;

		long firstPacketSeq = -1;
		long lastPacketSeq = -1;

		try
		{
			boolean hasPackets = false;
			boolean hasNewPackets = false;
			
			boolean videoOutOfPosTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean audioOutOfNegTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean avOutOfSyncTolerance = false;

			int packetCount = 0;
			int audioCount = 0;
			int videoCount = 0;
			int dataCount = 0;
			
			long audioTCDiff = 0;
			long videoTCDiff = 0;
			long dataTCDiff = 0;

			synchronized(lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int count = playPackets.size();
						
						if (count > 0)
						{
							hasPackets = true;
							
							AMFPacket packet = playPackets.get(count - 1);
							
							int start = (lastSeq < 0)?0:(int)(count - (packet.getSeq() - lastSeq));
							
							if (start < 0)
							{
								// the last seen sequence is no longer in the buffered packets; restart packet tracking
								resetPacketTracking();			
								start = 0;
							}
							
							for(int i=start; i<count; i++)
							{
								packet = playPackets.get(i);
								lastSeq = packet.getSeq();
								packetCount++;
								
								int type = packet.getType();
								long packetTC = packet.getAbsTimecode();
								if (firstPacketSeq < 0)
									firstPacketSeq = lastSeq;
								
								lastPacketSeq = lastSeq;
								
								switch(type)
								{
									case 8: // audio
										if (lastAudioTC >= 0)
										{
											if (packetTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												audioOutOfPosTolerance = true;
												audioTCDiff = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if (packetTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												audioOutOfNegTolerance = true;
												audioTCDiff = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = monitorTC;
										audioCount++;
										break;
									case 9: // video
										if (lastVideoTC >= 0)
										{
											if (packetTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												videoOutOfPosTolerance = true;
												videoTCDiff = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if (packetTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												videoOutOfNegTolerance = true;
												videoTCDiff = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = packetTC;
										lastVideoRT = monitorTC;
										videoCount++;
										break;
									case 15: // data
									case 18:
										if (lastDataTC >= 0)
										{
											if (packetTC - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												dataOutOfPosTolerance = true;
												dataTCDiff = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if (packetTC - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												dataOutOfNegTolerance = true;
												dataTCDiff = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = monitorTC;
										dataCount++;
										break;
								}
								if ((lastVideoTC >= 0 && lastAudioTC >= 0) && (type == 9 || type == 8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avOutOfSyncTolerance = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
							
							hasNewPackets = packetCount > 0;
						}
					}
				}
				
				int newHealthState = -1;

				// until packets arrive, check to see if we have started
				if (isStreamStarted == false)
				{
					if (hasPackets)
						isStreamStarted = true;
					else if ((monitorTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
				}

				if (isStreamStarted && newHealthState < 0)
				{
					if (hasNewPackets)
						lastNewPacketsRT = monitorTC;
					else if (monitorTC - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;

					if (newHealthState < 0)
					{
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoCount <= 0 && streamMonitorVideoTimeout > 0 && (monitorTC - lastVideoRT) > streamMonitorVideoTimeout)
							newHealthState = MONITORSTATE_VIDEOTIMEOUT;
	
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioCount <= 0 && streamMonitorAudioTimeout > 0 && (monitorTC - lastAudioRT) > streamMonitorAudioTimeout)
								newHealthState = MONITORSTATE_AUDIOTIMEOUT;

							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avOutOfSyncTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}

				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;

				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.concat(712 / 111, "") + getStreamContextStr() + JSON.insert("", 392 / 87));
					sb.append(JSON.insert("", 21 + 20) + monitorTCDiff);
					sb.append(Base64.concat(24 - 59, "") + firstPacketSeq + "" + lastPacketSeq + "" + lastSeq);
					sb.append(JSON.insert("", 33 + 32) + healthState);
					sb.append(Base64.concat(-21 - -60, "") + packetCount + "" + audioCount + "" + videoCount + "" + dataCount);
					sb.append(JSON.insert("", 47 - 36) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioTCDiff);
					sb.append(JSON.insert("", 514 / 131) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoTCDiff);
					sb.append(JSON.insert("", 88 + 118) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataTCDiff);
					sb.append(JSON.insert("", 13 * 39) + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.insert("", -57 - -31), e);
		}
	}

	/**
	 * Gets the health state.
	 *
	 * @return the health state
	 */
	public int getHealthState()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = healthState;
		}
		return ret;
	}

	/**
	 * Health state to name.
	 *
	 * @param healthState the health state
	 * @return the string
	 */
	public static String healthStateToName(int healthState)
	{
		String healthStateStr = Base64.concat(273 / 58, "");
		switch (healthState)
		{
			case MONITORSTATE_HEALTHY:
				healthStateStr = JSON.insert("", 47 * 23);
				break;
			case MONITORSTATE_NOTSTARTED:
				healthStateStr = Base64.concat(820 / 161, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				healthStateStr = JSON.insert("", 55 * 31);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				healthStateStr = Base64.concat(103 + 19, "");
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				healthStateStr = Base64.concat(35 * 21, "");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				healthStateStr = JSON.insert("", 55 * 27);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				healthStateStr = JSON.insert("", 194 / 54);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				healthStateStr = Base64.concat(21 * 17, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				healthStateStr = Base64.concat(53 * 45, "");
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				healthStateStr = JSON.insert("", 127 - 13);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				healthStateStr = JSON.insert("", 1328 / 200);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				healthStateStr = Base64.concat(670 / 199, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				healthStateStr = Base64.concat(35 * 9, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				healthStateStr = JSON.insert("", 598 / 93);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				healthStateStr = JSON.insert("", 9 + 41);
				break;
		}
		return healthStateStr;
	}

	/**
	 * Gets the stream monitor stream start timeout. After a stream is created this amount of time in ms is allow for the stream to send data.
	 *
	 * @return the stream monitor stream start timeout
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorStreamStartTimeout;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor stream start timeout. After a stream is created this amount of time in ms is allow for the stream to send data.
	 *
	 * @param streamMonitorStreamStartTimeout the new stream monitor stream start timeout
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * Gets the stream monitor stream timeout. This amount of time in ms after the last packet is received is the stream declared unhealthy.
	 *
	 * @return the stream monitor stream timeout
	 */
	public int getStreamMonitorStreamTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorStreamTimeout;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor stream timeout. This amount of time in ms after the last packet is received is the stream declared unhealthy.
	 *
	 * @param streamMonitorStreamTimeout the new stream monitor stream timeout
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	/**
	 * Checks if is stream monitor video tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of video packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the video timecode tolerance correctly.
	 *
	 * @return true, if is stream monitor video tc tolerance enable
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCToleranceEnable;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor video tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of video packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the video timecode tolerance correctly.
	 *
	 * @param streamMonitorVideoTCToleranceEnable the new stream monitor video tc tolerance enable
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	/**
	 * Gets the stream monitor video tc positive tolerance. If the receive video timecode on the next video packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor video tc positive tolerance
	 */
	public int getStreamMonitorVideoTCPosTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCPosTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor video tc positive tolerance. If the receive video timecode on the next video packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorVideoTCPosTolerance the new stream monitor video tc positive tolerance
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Gets the stream monitor video tc negative tolerance. If the receive video timecode on the next video packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor video tc negative tolerance
	 */
	public int getStreamMonitorVideoTCNegTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorVideoTCNegTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor video tc negative tolerance. If the receive video timecode on the next video packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorVideoTCNegTolerance the new stream monitor video tc negative tolerance
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Checks if is stream monitor audio tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of audio packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the audio timecode tolerance correctly.
	 *
	 * @return true, if is stream monitor audio tc tolerance enable
	 */
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCToleranceEnable;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor audio tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of audio packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the audio timecode tolerance correctly.
	 *
	 * @param streamMonitorAudioTCToleranceEnable the new stream monitor audio tc tolerance enable
	 */
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	/**
	 * Gets the stream monitor audio tc positive tolerance. If the receive audio timecode on the next audio packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor audio tc positive tolerance
	 */
	public int getStreamMonitorAudioTCPosTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCPosTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor audio tc positive tolerance. If the receive audio timecode on the next audio packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorAudioTCPosTolerance the new stream monitor audio tc positive tolerance
	 */
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	/**
	 * Gets the stream monitor audio tc negative tolerance. If the receive audio timecode on the next audio packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor audio tc negative tolerance
	 */
	public int getStreamMonitorAudioTCNegTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorAudioTCNegTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor audio tc negative tolerance. If the receive audio timecode on the next audio packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorAudioTCNegTolerance the new stream monitor audio tc negative tolerance
	 */
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	/**
	 * Checks if is stream monitor data tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of data packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the data timecode tolerance correctly.
	 *
	 * @return true, if is stream monitor data tc tolerance enable
	 */
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorDataTCToleranceEnable;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor data tc tolerance enable. When set to true the stream monitor will enabled checking the timecodes of data packets for gaps. If a gap occurs outside of the tolerance range the stream will be set to unhealthy. NOTE: Make sure to set the data timecode tolerance correctly.
	 *
	 * @param streamMonitorDataTCToleranceEnable the new stream monitor data tc tolerance enable
	 */
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	/**
	 * Gets the stream monitor data tc positive tolerance. If the receive data timecode on the next data packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor data tc positive tolerance
	 */
	public int getStreamMonitorDataTCPosTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorDataTCPosTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor data tc positive tolerance. If the receive data timecode on the next data packet is greater than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorDataTCPosTolerance the new stream monitor data tc positive tolerance
	 */
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	/**
	 * Gets the stream monitor data tc negative tolerance. If the receive data timecode on the next data packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @return the stream monitor data tc negative tolerance
	 */
	public int getStreamMonitorDataTCNegTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorDataTCNegTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor data tc negative tolerance. If the receive data timecode on the next data packet is less than the last plus this amount the stream will be declared unhealthy. In ms.
	 *
	 * @param streamMonitorDataTCNegTolerance the new stream monitor data tc negative tolerance
	 */
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	/**
	 * Checks if is stream monitor avsync tolerance enable. When set to true the stream monitor will enabled checking the difference between the last video and audio timecode for the stream. If the difference is greater that the configure tolerance the stream will be declared unhealthy.
	 *
	 * @return true, if is stream monitor avsync tolerance enable
	 */
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = streamMonitorAVSyncToleranceEnable;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor avsync tolerance enable. When set to true the stream monitor will enabled checking the difference between the last video and audio timecode for the stream. If the difference is greater that the configure tolerance the stream will be declared unhealthy.
	 *
	 * @param streamMonitorAVSyncToleranceEnable the new stream monitor avsync tolerance enable
	 */
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	/**
	 * Gets the stream monitor av sync tolerance. The tolerance in ms between the last video timestamp and last audio timestamp of the stream. If the different is more then this value the stream will be declared unhealthy.
	 *
	 * @return the stream monitor av sync tolerance
	 */
	public int getStreamMonitorAVSyncTolerance()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorAVSyncTolerance;
		}
		return ret;
	}

	/**
	 * Sets the stream monitor av sync tolerance. The tolerance in ms between the last video timestamp and last audio timestamp of the stream. If the different is more then this value the stream will be declared unhealthy.
	 *
	 * @param streamMonitorAVSyncTolerance the new stream monitor av sync tolerance
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Gets the first monitor tc.
	 *
	 * @return the first monitor tc
	 */
	public long getFirstMonitorTC()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = firstMonitorTC;
		}
		return ret;
	}

	/**
	 * Gets the audio out of tolerance count.
	 *
	 * @return the audio out of tolerance count
	 */
	public int getAudioOutOfToleranceCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = audioOutOfToleranceCount;
		}
		return ret;
	}

	/**
	 * Gets the video out of tolerance count.
	 *
	 * @return the video out of tolerance count
	 */
	public int getVideoOutOfToleranceCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = videoOutOfToleranceCount;
		}
		return ret;
	}

	/**
	 * Gets the data out of tolerance count.
	 *
	 * @return the data out of tolerance count
	 */
	public int getDataOutOfToleranceCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = dataOutOfToleranceCount;
		}
		return ret;
	}

	/**
	 * Gets the av sync out of tolerance count.
	 *
	 * @return the av sync out of tolerance count
	 */
	public int getAvSyncOutOfToleranceCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = avSyncOutOfToleranceCount;
		}
		return ret;
	}

	/**
	 * Sets the stream.
	 *
	 * @param stream the new stream
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
		
	}

	/**
	 * Gets the stream monitor video start timeout. This amount of time in ms sets the maximum time sent from the first monitor cycle to wait for video to arrive.
	 *
	 * @return the stream monitor video start timeout
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorVideoStartTimeout;
		}
		return ret;
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}


	public int getStreamMonitorVideoTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorVideoTimeout;
		}
		return ret;
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}


	public int getStreamMonitorAudioStartTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorAudioStartTimeout;
		}
		return ret;
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = streamMonitorAudioTimeout;
		}
		return ret;
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}

}
