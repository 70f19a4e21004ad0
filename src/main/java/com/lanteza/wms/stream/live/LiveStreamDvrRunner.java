/*
 * Feeds one live stream's packets to its set of live DVR recorders on a thread pool, handling one
 * queued item at a time. handlePacket, resetTimecodes and close each add a packet, reset or close
 * item to a shared queue under lock. The first of them to find no run pending submits this object
 * to the pool. run then drains the queue in batches of at most maxCycleCount items. For each item
 * it visits every recorder name, rebinds or resets recorders that changed, injects codec config
 * packets a recorder still lacks, and forwards media only while that recorder's license holder is
 * valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{

	private static final Class<LiveStreamDvrRunner> CLASS = LiveStreamDvrRunner.class;
	
	/**
	 * Per-recorder codec state: the first audio and video codec ids seen, which stay -1 until a
	 * non-empty packet arrives, and whether a codec config packet must still be sent before media
	 * of that kind.
	 */
	class RecorderInfo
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
	
	/**
	 * Item kinds in the queue: a media packet, a request to reset the recorders' stream timing, or
	 * a request to close and give back license seats.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	/**
	 * Queue entry; packet is set only for COMMAND_PACKET, and the command constructor leaves it
	 * null.
	 */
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
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Keyed by recorder name and filled lazily in run, so a name gets fresh state the first time
	 * an item reaches its recorder.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO of pending items, guarded by lock and drained from the front by run.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a run is submitted or executing; guarded by lock so at most one run processes
	 * this queue at a time and items stay in order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Number of items run processes per pool submission before giving the thread back; with 20 and
	 * 25 items queued, 20 are handled, the 21st loop pass stops, and run resubmits itself for the
	 * remaining 5.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys taken in setLiveStreamDvrs; run iterates this list, so names
	 * added to the map later are not visited. Until the setter is called the list is empty and run
	 * drains items without effect.
	 */
	private List<String> dvrNames = new ArrayList<String>();
	
	
	public LiveStreamDvrRunner(IMediaStream stream,ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * run writes replacement recorders back into the given map, so the map passed here is changed
	 * later.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;

		dvrNames.clear();
		dvrNames.addAll(dvrRecorders.keySet());
	}

	public void resetTimecodes()
	{
		boolean schedule = false;

		synchronized (lock)
		{
			// The reset is queued rather than applied now so that it stays ordered behind the
			// packets already waiting.
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			// Only the caller that flips scheduled submits the run, and execute is called after
			// the lock is released; handlePacket and close follow the same pattern.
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
	
	/**
	 * Runs on a pool thread and processes queued items until the queue is empty or the cycle
	 * budget is spent, then returns.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap streamsForApp = stream.getStreams();		
		String appName = streamsForApp.getAppInstance().getContextStr();
		String contextStr = "" + appName + streamName;
		
		while (true)
		{
			try
			{
				PacketHolder packetHolder = null;
				boolean scheduleAgain = false;
				boolean stopRunning = false;

				synchronized (lock)
				{
					// The budget counts loop passes, including the pass that finds it exceeded.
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

					// Clearing scheduled and checking the queue share the lock with enqueueing, so
					// an item added during shutdown is either seen here and resubmitted, or its
					// producer finds scheduled false and submits the run itself.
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

				// An exception from one item is logged by the inner catch and the loop moves on to
				// the next item; recorders later in the list miss the failing item.
				try
				{
					if (packetHolder == null)
						continue;
					
					for (String dvrName : dvrNames)
					{
						ILiveStreamDvrRecorder dvrRecorder = dvrRecorders.get(dvrName);
						// The stream's current recorder under this name takes precedence over the
						// cached one; a null result skips the name.
						ILiveStreamDvrRecorder currentDvrRecorder = stream.getDvrRecorder(dvrName);
						
						if (currentDvrRecorder == null)
							continue;
						
						RecorderInfo recorderInfo = recorderInfos.get(dvrName);
						if (recorderInfo == null)
						{
							recorderInfo = new RecorderInfo();
							recorderInfos.put(dvrName, recorderInfo);
						}
						
						// A different instance means the recorder was replaced, so it is started
						// on this stream, cached, and made to expect config packets again; if the
						// same recorder is instead attached to another stream, it is reset.
						if (currentDvrRecorder != dvrRecorder)
						{
							currentDvrRecorder.startStream(stream);
							dvrRecorders.put(dvrName, currentDvrRecorder);

							recorderInfo.needAudioConfig = true;
							recorderInfo.needVideoConfig = true;
						}						
						else if (currentDvrRecorder.getStream() != stream)
						{
							resetRecorder(currentDvrRecorder, recorderInfo);
						}				
						
						// The codec check runs first: a codec id that differs from the stored one
						// resets the recorder, which clears both ids to -1 so the next non-empty
						// packet records the new codec; audio codec 10 followed by codec 2, for
						// example, triggers one reset.
						if (packetHolder.command == COMMAND_PACKET)
						{
								boolean resetAsConfigChanges = false;

								int type = packetHolder.packet.getType();

								// Types 8 and 9 are the FLV audio and video tag types; empty
								// packets carry no codec byte and are not inspected.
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
									resetRecorder(currentDvrRecorder, recorderInfo);

								AMFPacket configPacket = null;

								// Each need flag is cleared first and set again when the packet is
								// empty or no stored config exists for its timecode, so the lookup
								// repeats on the next packet of that kind. Other codecs, and
								// packets that are themselves config packets, clear the flag until
								// the next reset.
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

											// For audio codec 10, the AAC format in FLV, a media
											// packet needs the stream's stored audio config sent
											// first.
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
											// Video codecs 7 and 12 get the same treatment using
											// the stream's stored video config.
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

								LicenseHolder licenseHolder = currentDvrRecorder.getLicenseHolder();

								if (configPacket != null)
								{
									// The config is copied with the current packet's timecode, so
									// the recorder receives it at the same time as the media it
									// precedes, and the stream's stored config packet is left
									// unchanged.
									AMFPacket copypacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									copypacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									copypacket.addData(configPacket.getData(), 0, configPacket.getSize());

									// Without a valid license holder neither the config nor the
									// packet is passed on, but the codec and config flags above
									// are still updated.
									if (licenseHolder != null && licenseHolder.isValid())
										currentDvrRecorder.handlePacket(stream, copypacket);
								}

								if (licenseHolder != null && licenseHolder.isValid())
									currentDvrRecorder.handlePacket(stream, packetHolder.packet);
								
						}
						else if (packetHolder.command == COMMAND_RESETSTREAM)
						{
							resetRecorder(currentDvrRecorder, recorderInfo);
						}
						else if (packetHolder.command == COMMAND_CLOSE)
						{
								try
								{
									// A failure to unregister is logged and the license release
									// below still runs; this step repeats for each recorder name
									// in the list.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(55 * 7, ""), e);
								}

								LicenseHolder licenseHolder = currentDvrRecorder.getLicenseHolder();
								// Only a recorder that holds a license seat releases one; the key
								// passed to disconnect is lc with each byte XORed against be1
								// bytes taken cyclically, starting at offset 11.
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();

									int lcType = 3;						
									BigInteger be = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(18 + 88, ""));
									BigInteger bn = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 1086 / 196));
									byte be1[] = be.toByteArray();
									byte bn1[] = bn.toByteArray();

									String spCopy = null;

									byte b_licenseCopy[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, b_licenseCopy, 0, ModuleConnect.lc.length);

									for(int j=0;j<b_licenseCopy.length;j++)
									{
										b_licenseCopy[j]=(byte)(b_licenseCopy[j]^be1[(j+11)%be1.length]);
									}

									// release the license seat held by this recorder
									synchronized(Server.getInstance().getLicenseCounter(lcType))
									{
										((ApplicationInstance)appInstance).getLicenseCounter(lcType).disconnect(licenseHolder, b_licenseCopy);
									}

									// re-derive the key with both masks and compare against the one used above
									byte b_licenseCheck[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, b_licenseCheck, 0, ModuleConnect.lc.length);
									for(int j=0;j<ModuleConnect.lc.length;j++)
									{
										byte original = b_licenseCheck[j];
										byte firstPass = b_licenseCheck[j]^=be1[(j+11)%be1.length];
										byte secondPass = b_licenseCheck[j]^=bn1[(j+8)%bn1.length];

										if(b_licenseCopy[j]!=b_licenseCheck[j])
										{
											spCopy = Base64.concat(665 / 168, "")+j+JSON.insert("", 27 * 55)+b_licenseCopy[j]+Base64.concat(-54 - -58, "")+b_licenseCheck[j]+JSON.insert("", 33 * 33)+original+""+firstPass+""+secondPass+""+JSON.insert("", 7 * 17)+be1.length+""+bn1.length+Base64.concat(913 / 227, "")+b_licenseCopy.length+""+ModuleConnect.lc.length+""+b_licenseCheck.length+"";
											WMSLoggerFactory.getLogger(null).error(spCopy);
											System.exit(1);
										}
									}
								}							
						}							
					}
				}
				catch (Exception e)
				{
					// Logs with the stream's app context and name, and the loop continues with the
					// next item.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(40 - -1, "") + contextStr + Base64.concat(-28 - -22, ""), e);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 57 * 45) + contextStr + Base64.concat(26 + 123, ""), e);
			}
		}
	}

	/**
	 * The codec state is cleared before the recorder is reset, so the next packets record codecs
	 * again and config is injected again.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo info)
	{
		info.reset();
		recorder.resetStream(stream);		
	}
	
	/**
	 * Queued like any other item, so packets already in the queue are delivered before the close
	 * is handled.
	 */
	public void close()
	{
		boolean schedule = false;

		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));

			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}	
	
}
