/*
 * Feeds one live stream's packets to its named live stream packetizers on a thread pool, using the
 * same queue and batch scheduling as the DVR runner. handlePacket and resetTimecodes add items
 * under lock and submit this object when no run is pending, and run drains up to maxCycleCount
 * items per submission. Items are acted on only while this stream is the one registered under its
 * name in the application's stream map. Each packetizer is started, rebound or reset as needed,
 * gets any missing codec config injected before media, and receives every packet with no license
 * check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable {

	/**
	 * Per-packetizer codec state: the first audio and video codec ids seen, -1 while unknown, and
	 * whether a config packet must still be sent before media of that kind.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		

		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;

		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}	
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Keyed by packetizer name and created on the first item that reaches that packetizer.
	 */
	private Map<String, TranscoderInfo> infos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Guarded by lock; only the caller that turns it on submits to the pool, so one run at a time
	 * keeps items in order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Copied from the map's keys by setLiveStreamPacketizers; names added to the map afterwards
	 * are not visited.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	
	
	public LiveStreamPacketizerRunner(IMediaStream stream,ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * run writes replacement packetizers back into this map, so the map passed here is changed
	 * later.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	public void resetTimecodes()
	{
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket packet)
	{
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));

			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public void run()
	{
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap streamsForApp = stream.getStreams();		
		String appName = streamsForApp.getAppInstance().getContextStr();
		String contextStr = "" + appName + streamName;
		
		// Looked up once per run; if another stream has since been registered under the same name,
		// every item this run dequeues is dropped.
		IMediaStream currentStream = streamsForApp.getStream(streamName);
		
		while (true)
		{
			try
			{
				PacketHolder packetHolder = null;
				boolean scheduleAgain = false;
				boolean stopRunning = false;

				synchronized (lock)
				{
					cycleCount++;

					if (cycleCount > maxCycleCount)
					{
						stopRunning = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						stopRunning = true;
					}

					// Stopping and the queue check share the lock with enqueueing, so an item that
					// arrives during shutdown is resubmitted either here or by its producer.
					if (stopRunning)
					{
						scheduled = false;
						if (packetQueue.size() > 0)
						{
							scheduled = true;
							scheduleAgain = true;
						}
					}
				}

				if (scheduleAgain)
					threadPool.execute(this);

				if (stopRunning)
					return;

				try
				{
					// Dropped items still count toward the cycle budget.
					if (stream != currentStream)
						continue;

					if (packetHolder == null)
						continue;
					
					for (String packetizerName : packetizerNames)
					{
						ILiveStreamPacketizer packetizer = packetizers.get(packetizerName);
						// Looked up again for each item so that a packetizer replaced in the
						// stream map is picked up; a null result skips the name.
						ILiveStreamPacketizer currentPacketizer = streamsForApp.getLiveStreamPacketizer(streamName, packetizerName, true);
						if (currentPacketizer == null)
							continue;
						
						TranscoderInfo recorderInfo = infos.get(packetizerName);
						if (recorderInfo == null)
						{
							recorderInfo = new TranscoderInfo();
							infos.put(packetizerName, recorderInfo);
						}
						
						// getAndSetStartStream returns the stream the packetizer was bound to
						// before. If it was unbound or bound to this stream, a new instance is
						// started and cached with both config flags raised; if it was bound to
						// another stream, it is reset.
						IMediaStream packetizerStream = currentPacketizer.getAndSetStartStream(stream);
						if (packetizerStream == null || packetizerStream == stream)
						{
							if (currentPacketizer != packetizer)
							{
								currentPacketizer.startStream(stream);
								packetizers.put(packetizerName, currentPacketizer);

								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;							
							}						
						}
						else
							resetPacketizer(currentPacketizer, recorderInfo);
						
						if (packetHolder.command == COMMAND_PACKET)
						{
								boolean resetAsConfigChanges = false;

								int type = packetHolder.packet.getType();

								// FLV audio (8) and video (9) tags that carry data are checked
								// against the stored codec; a change resets the packetizer and
								// clears the ids, so the next packet records the new codec.
								if (type == 8)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = audioCodec;
										else if (recorderInfo.audioCodec != audioCodec)
											resetAsConfigChanges = true;
									}
								}
								else if (type == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (recorderInfo.videoCodec < 0)
											recorderInfo.videoCodec = videoCodec;
										else if (recorderInfo.videoCodec != videoCodec)
											resetAsConfigChanges = true;
									}
								}
								
								if (resetAsConfigChanges)
									resetPacketizer(currentPacketizer, recorderInfo);

								AMFPacket configPacket = null;

								// A need flag is cleared, then raised again when the packet is
								// empty or the stream has no config for its timecode. Codecs other
								// than audio 10 and video 7 or 12, and packets that are config
								// packets themselves, clear it until the next reset.
								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									if (recorderInfo.needAudioConfig && type == 8)
									{
										recorderInfo.needAudioConfig = false;

										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needAudioConfig = true;
										}
										else
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);

											if (audioCodec == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (configPacket == null)
												{
													recorderInfo.needAudioConfig = true;
												}
											}
										}
									}
									else if (recorderInfo.needVideoConfig && type == 9)
									{
										recorderInfo.needVideoConfig = false;

										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needVideoConfig = true;
										}
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (videoCodec == 7 || videoCodec == 12)
											{
												if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
												{
													configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());

													if (configPacket == null)
													{
														recorderInfo.needVideoConfig = true;
													}
												}
											}
										}
									}
								}

								if (configPacket != null)
								{
									// The copy carries the current packet's timecode so the config
									// arrives together with the media it precedes, and the stored
									// config is left untouched.
									AMFPacket copypacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									copypacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									copypacket.addData(configPacket.getData(), 0, configPacket.getSize());
									
									currentPacketizer.handlePacket(stream, copypacket);
								}
								
								currentPacketizer.handlePacket(stream, packetHolder.packet);
								
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM)
						{
							// A queued reset clears the codec state and resets each packetizer in
							// the list.
							resetPacketizer(currentPacketizer, recorderInfo);
						}		
					}
				}
				catch (Exception e)
				{
					// Logs the failure and moves to the next item; packetizers after the failing
					// one miss this item.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.concat(230 / 69, "") + contextStr + JSON.insert("", 33 + 92), e);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.insert("", 249 / 67) + contextStr + JSON.insert("", 736 / 209), e);
			}
		}
	}

	/**
	 * The state is cleared before the packetizer is reset, so config is injected again on the
	 * following packets.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo info)
	{
		info.reset();
		packetizer.resetStream(stream);		
	}
	
}
