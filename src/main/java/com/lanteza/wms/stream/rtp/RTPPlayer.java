/*
 * Sends a stream's media to RTP tracks in batches. Each playAll call gets a list of AMF packets,
 * either from the live stream or from a VOD media reader that is paced to wall-clock time. It then
 * chooses where in the batch to start, passes audio and video packets to the track packetizers,
 * and flushes them. Sequence, timecode, key-frame and first-frame state lives in the LivePlayer
 * superclass, persists across calls, and is guarded by the shared lock. For interleaved tracks, a
 * LiveTracker stored with each batch is read back on a later call to measure lag, which can lower
 * the frame filter and drop audio.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	/**
	 * Per-media baselines for the debug timing log: the wall time and timecode at the baseline,
	 * the last logged timecode, and how many packets have been re-baselined. lastPollTime is the
	 * wall time of the previous poll.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartWallTime = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		
		long audioStartWallTime = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long lastPollTime = -1;

	}
	
	/**
	 * A value of -1 means unset. When targetAudioPacketSeq is 0 or more, instant-on clipping stops
	 * at a sequence number instead of by timecode gap.
	 */
	private long targetAudioPacketSeq = -1;
	private long targetVideoPacketSeq = -1;
	
	/**
	 * VOD pacing: vodThrottleStart is the wall-clock ms that maps to vodStartTC. Each poll may
	 * read up to vodStartTC plus the elapsed ms. For example, start TC 10000 with a poll 250 ms
	 * after vodThrottleStart gives a max TC of 10250. vodLastTC is the last max TC requested, or
	 * -1 before the first poll.
	 */
	private long vodThrottleStart = -1;
	private long vodStartTC = -1;
	private long vodLastTC = -1;
	/**
	 * The cursor, the eight-slot read state, the write control and the write results are always
	 * passed together to IMediaReader.writePackets. They are created together in startVODStreaming
	 * and nulled together in resetInternal, so a null cursor means VOD reading has not started.
	 */
	private PlaylistCursor vodCursor = null;
	private long vodReadState[] = null;
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;
	private long unusedOffset = 0;

	/**
	 * Stays null unless init enables packet timing logs. Every debug-log branch checks it for
	 * null.
	 */
	private PacketTimecodeDebug packetDebug = null;

	/**
	 * Runs after super.init, so these flag values win over whatever the superclass set. Packet
	 * timing debug is turned on when a boolean stream property is true or when LivePlayer debug
	 * logging is enabled.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		super.waitForKeyFrame = false;
		super.isEnhancedSeekCapable = false;
		super.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			if (props != null && (props.getPropertyBoolean(Base64.concat(-56 + 126, ""), false) || super.isDebugLog))
				packetDebug = new PacketTimecodeDebug();
		}
	}
	
	public RTPPlayer(IMediaStreamPlay playStream)
	{
		super(playStream);
	}

	/**
	 * Returns true without any work. Packets are only produced by the OutputStream overloads of
	 * play.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	public void setRTPTargetAudioPacketSeq(long targetAudioPacketSeq)
	{
		this.targetAudioPacketSeq = targetAudioPacketSeq;
	}
	
	public void setRTPTargetVideoPacketSeq(long targetVideoPacketSeq)
	{
		this.targetVideoPacketSeq = targetVideoPacketSeq;
	}
	
	/**
	 * Resolves tracks the same way playAll does: a single stream track serves both media. Returns
	 * the video packetizer's next RTP sequence, or 1 when there is no video track or packetizer.
	 * The parent must have an RTP stream, or the call throws.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
			videoTrack = audioTrack = streamTrack;
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		return videoPacketizer == null ? 1 : videoPacketizer.getNextSequence();
	}

	/**
	 * Same track resolution as getNextVideoSequence. Returns the audio packetizer's next sequence,
	 * or 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
			videoTrack = audioTrack = streamTrack;
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}

		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		return audioPacketizer == null ? 1 : audioPacketizer.getNextSequence();
	}

	/**
	 * Clears both target sequences and all VOD reader state under the lock, then delegates. After
	 * this the next VOD poll rebuilds the cursor from the stream's VOD start time. playAll calls
	 * this when the RTP stream raises its reset flag.
	 */
	@Override
	protected void resetInternal(boolean isInit, boolean isStop)
	{
		synchronized (lock)
		{
			targetAudioPacketSeq = -1;
			targetVideoPacketSeq = -1;
			vodThrottleStart = -1;
			vodStartTC = -1;
			vodLastTC = -1;
			vodCursor = null;
			vodReadState = null;
			vodWriteControl = null;
			vodWriteResults = null;
			super.resetInternal(isInit, isStop);
		}
	}
	
	/**
	 * Does nothing once a cursor exists, so repeated calls keep the reading position. It takes the
	 * start timecode and play length from the RTP stream. It clears waitForBufferFill and
	 * instantOn, which makes playAll skip its buffer-fill wait and instant-on clipping for VOD.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(lock)
		{
			if (vodCursor == null)
			{
				vodStartTC = rtpStream.getVODStartTimeTC();
				vodLastTC = -1;
				super.playLen = rtpStream.getVODPlayLen();
				vodCursor = new PlaylistCursor();
				vodReadState = new long[8];
				vodWriteControl = vodCursor.getWriteControl();
				vodWriteResults = vodCursor.getWriteResults();
				super.waitForBufferFill = false;
				super.instantOn = false;
				super.waitForKeyFrame = false;
			}
		}
	}
	
	/**
	 * Reads ahead without updating vodLastTC. The window starts at the last requested TC, or at
	 * the start TC on the first call, and spans bufferedTc ms. For example, start 5000 and
	 * bufferedTc 2000 give a max TC of 7000. The reader's stream position is saved before the read
	 * and restored after it. The cursor, control, results and state array are the same objects
	 * playAll uses.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long bufferedTc)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			startVODStreaming(rtpStream);
			
			long startTc = vodLastTC >= 0 ? vodLastTC : vodStartTC;
			long endTc = startTc + bufferedTc;
			vodWriteControl.setMaxTC(endTc);
			
			IMediaReader mediaReader = rtpStream.getMediaReader();
			IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
			
			mediaReader.writePackets(packets, vodCursor, vodWriteControl, vodWriteResults, vodReadState, null);

			mediaReader.setStreamPosition(streamPosition);
		}
		return packets;
	}
	
	/**
	 * Rebases pacing so the next poll continues from the last requested TC, or from packetTimecode
	 * if none was requested yet. 500 ms count as already elapsed. For example, with vodLastTC
	 * 12000, a poll right after this call allows reading up to 12500.
	 */
	public void resetVODThrottling(long packetTimecode)
	{
		synchronized (lock)
		{
			vodStartTC = vodLastTC >= 0 ? vodLastTC : packetTimecode;
			vodThrottleStart = System.currentTimeMillis() - 500;
		}
	}
	
	/**
	 * Returns the bytes reported by the packetizers' handleAMFPacket and flushPackets calls.
	 * lenArray gets audio bytes and count in slots 0 and 1, video in 2 and 3, data in 4 and 5, and
	 * filtered-out video in 6 and 7. The work has two phases: batch selection under one lock, then
	 * a loop that takes the lock again for each packet.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long lenArray[])
	{
		int len = 0;
		// Returns 0 at once when the parent is closed or an earlier call reached the play length.
		if (!super.stream.getParent().isOpen()) 
			return len;
		if (super.playlistEnd) 
			return len;
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		RTPSession rtpSession = rtpStream.getSession();
		List<AMFPacket> amfPackets = null;

		AMFPacket lastKeyFrame = null;
		boolean isLive = false;
		boolean isPaused = false;
		boolean isStreamStarted = false;
		long lastMediaTC = -1;
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		// 7 = full speed, 3 = drop D frames, 1 = drop P frames, 0 = key frames only
		int tcFilter = 7;
		boolean disableAudio = false;
		long tcOffset = 0;
		RTPWriteListener writeListener = null;
		LiveTracker trackerInfo = null;
		LiveTracker lastSentTracker = null;

		long currentTimeMS = System.currentTimeMillis();
		int videoSent = 0;
		int audioSent = 0;
		boolean sendPacket = false;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		// When any track is interleaved, sendPacket becomes true. That turns on the write-listener
		// tracker used for lag measurement.
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
			videoTrack = audioTrack = streamTrack;
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}

		if (videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				sendPacket = true;
		}

		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				sendPacket = true;
		}

		// This key tags this player's LiveTracker entries inside shared response trackers. It
		// joins a fixed prefix with the parent's source.
		String trackerKey = JSON.insert("", 255 / 72) + super.stream.getParent().getSrc();
		AMFPacket keyFrame = null;
		int start = 0;
		int packetCount = 0;
		// skip stays true unless selection finishes with a non-empty batch. Every early exit and
		// any exception return 0 instead.
		boolean skip = true;
		
		synchronized (lock)
		{
			try
			{
				// The reset flag is consumed here. One full reset runs, then the flag is cleared
				// so it does not repeat on the next call.
				boolean resetPlayStream = rtpStream.isResetPlayStream();

				if (resetPlayStream)
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}

				isLive = rtpStream.isLive();
				isPaused = rtpStream.isPaused();
				isStreamStarted = rtpStream.isStreamStarted();
	
				// Live play needs a stream object. VOD only needs the RTP stream to be started and
				// not paused.
				if (!isPaused && isStreamStarted && (!isLive || (stream != null)))
				{
					// The first active poll anchors VOD pacing to the current time.
					if (vodThrottleStart < 0)
						vodThrottleStart = currentTimeMS;
										
					if (isLive)
					{
						amfPackets = getPlayPackets(stream);
						lastKeyFrame = stream.getLastKeyFrame();

					}
					else
					{
						startVODStreaming(rtpStream);
						
						// The window end is stored in vodLastTC before the read. That lets
						// peekVODPackets and resetVODThrottling continue from what has already
						// been requested.
						long vodEndTC = vodStartTC + (currentTimeMS - vodThrottleStart);
						vodWriteControl.setMaxTC(vodEndTC);
						this.vodLastTC = vodEndTC;
						amfPackets = new ArrayList<AMFPacket>();
						IMediaReader mediaReader = rtpStream.getMediaReader();
						mediaReader.writePackets(amfPackets, vodCursor, vodWriteControl, vodWriteResults, vodReadState, null);	
					}
					
					// Logs the gap since the previous poll and, for live only, the sequence number
					// of the newest packet in the batch.
					if (packetDebug != null)
					{
						long diff = 0;
						if (packetDebug.lastPollTime >= 0)
							diff = currentTimeMS - packetDebug.lastPollTime;
						packetDebug.lastPollTime = currentTimeMS;
						
						long lastPacketSeq = 0;
						if (isLive)
						{
							if (amfPackets != null)
							{
								int lastCount = amfPackets.size();
								if (lastCount > 0)
									lastPacketSeq = amfPackets.get(lastCount - 1).getSeq();
							}
						}
						
						String messageStr = Base64.concat(116 + 37, "")+(stream==null?JSON.insert("", 31 + 28):stream.getContextStr())+Base64.concat(115 - 4, "") + diff + JSON.insert("", 955 / 244) + lastPacketSeq;
						if (super.isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(messageStr);
						else
							WMSLoggerFactory.getLogger(null).info(messageStr);
					}
					
					if (amfPackets != null)
					{
						packetCount = amfPackets.size();
						// An empty batch sets bufferEmptyOnce. After that, later batches skip
						// instant-on clipping unless waitForBufferFill is set.
						if (packetCount <= 0)
						{
							// just waiting on more buffer
							super.bufferEmptyOnce = true;
						}
						else
						{
							// On the batch before the first key frame is sent, the receive flags
							// are captured so the per-packet toggle checks do not fire right away.
							if (super.sendFirstKeyFrame)
							{
								super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
								super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
							}
		
							if (sendPacket)
								writeListener = rtpSession.getRTPWriteListener();
		
							AMFPacket packet = amfPackets.get(0);
							
							// Buffer-fill wait. While ailNow holds, the call returns 0 until the
							// batch covers maxWaitTime of timecode. For example, bufferTime 3000
							// and max latency 2000 give maxWaitTime 2000, so a batch from tc 1000
							// to 2500 (1500 ms) returns 0. Waiting ends once the wall time passes
							// maxWaitTime, unless waitForBufferKeyFrame is set. A maxWaitTime of 0
							// disables the wait.
							if (super.waitForBufferFill && super.sendFirstKeyFrame)
							{														
								boolean ailNow = true;
		
								// only wait the buffer time for a keyframe
								long maxWaitTime = Math.min(super.stream.getParent().getBufferTime(), super.maximumLiveLatency);
								
								if (super.waitForBufferFillStarTime == -1)
								{
									super.waitForBufferFillStarTime = currentTimeMS;
								}
								else
								{
									long waitTime = currentTimeMS - super.waitForBufferFillStarTime;
									if (waitTime > maxWaitTime && !super.waitForBufferKeyFrame)
										ailNow = false;
								}
								
								if (ailNow && maxWaitTime > 0)
								{
									if (amfPackets.get(packetCount - 1).getAbsTimecode() - packet.getAbsTimecode() < maxWaitTime)
										return len;
									
									// Without a last key frame from the stream, a batch that
									// already holds three or more type-9 packets ends the call
									// with 0. Two or fewer let sending go on.
									if (super.waitForBufferKeyFrame && lastKeyFrame == null)
									{
										// count the video packets, stop after more than two
										int keyFrameCount = 0;
										for (int i = 0; i < packetCount; i++)
										{
											AMFPacket p;
											p = amfPackets.get(i);
											if (p.getType() == 9)
											{
												keyFrameCount++;
												if (keyFrameCount > 2)
													break;
											}
										}
										if (keyFrameCount > 2)
											return len;
									}
								}
							}
							
							// sort out the base next 
							long nextSeq = packet.getSeq();
							// Live batches can overlap earlier ones, so start skips packets at or
							// before lastSeq. For example, lastSeq 105 and a first seq of 100 give
							// start 6, which is seq 106. A negative value, caused by a gap, clamps
							// to 0. A start past the end means nothing is new, so the call returns
							// 0. VOD always starts at 0.
							start = 0;
							if (isLive)
							{
								if (super.lastSeq == -1)
									start = 0;
								else
									start = (int)(super.lastSeq - nextSeq + 1);
								if (start < 0)
									start = 0;
								if (start >= packetCount)
									return len;
							}

							if (super.bufferEmptyOnce && !super.waitForBufferFill)
							{
								// only do buffer clipping on buffer underruns
							}
							else
							{
								// Instant-on clipping scans audio and video packets backwards from
								// the newest one. With clipAmount 0, the first earlier packet with
								// a lower timecode becomes the clip point. For example, tcs 1000,
								// 1020 and 1040 give clipped 1 and trackerBufferTime 20. With a
								// target audio seq, it clips at the first packet whose seq is at
								// or above the target. keyFrame keeps the last video key frame
								// found before the scan stops.
								if (super.instantOn && super.sendFirstKeyFrame)
								{
									long lastAV = -1;
									int startAV = packetCount - 1;
									int clipped = -1;
									super.trackerBufferTime = 0;
									
									long clipAmount = 0;
									
									AMFPacket p = null;
									long _absTimecode;
									long _seq;
									int _type;
									for (int i = startAV; i >= 0; i--)
									{
										p = amfPackets.get(i);
										_type = p.getType();
										if (_type == 9 || _type == 8)
										{
											_absTimecode = p.getAbsTimecode();
											_seq = p.getSeq();
											if (lastAV == -1)
												lastAV = _absTimecode;
											else
											{
												if (clipped == -1)
													super.trackerBufferTime = lastAV - _absTimecode;
												if (clipped == -1)
												{
													if (targetAudioPacketSeq>=0)
													{
														if (_seq >= targetAudioPacketSeq)
															clipped = i;
													}
													else
													{
														if (lastAV - _absTimecode > clipAmount)
															clipped = i;
													}
												}
											}
											if (_type == 9)
											{
												if (FLVUtils.isVideoKeyFrame(p))
												{
													keyFrame = p;
												}
											}
											if (clipped != -1)
												break;
										}
									}
									
									start = clipped < 0 ? 0 : clipped;
								}
							}
							
							// sequence gap: wait for the next key frame
							if (isLive && start == 0 && super.lastSeq != -1)
							{
								if (amfPackets.get(start).getSeq() != super.lastSeq + 1L)
								{
									super.waitForKeyFrame = true;
								}
							}

							// interleaved packets can run behind, so we need to work out how far behind we are
							if (sendPacket)
							{
								// The tracker from the last completed response is read back. The
								// timecode reached is interpolated by sent/size. For example,
								// firstTC 1000, lastTC 2000 and 300 of 1200 bytes sent give 1250.
								// If our last batch ended at 3000 and trackerBufferTime is 0,
								// tcOffset is 1750. Only trackers recorded at or after
								// trackerStartSeq count.
								RTPResponseTracker responseTracker = writeListener.getLastTracker();
								if (responseTracker == null)
									lastSentTracker = null;
								else
									lastSentTracker = (LiveTracker)responseTracker.getInfo(trackerKey);
								
								if (lastSentTracker != null && super.lastSentLiveTracker != null)
								{
									if (lastSentTracker.trackerSeq >= super.trackerStartSeq)
									{
										// the ratio of sent/size will tell you where you are through the sent packet duration.
										long sent = responseTracker.getSent();
										long size = responseTracker.getSize();
										long lekf = lastSentTracker.firstTC + (lastSentTracker.lastTC - lastSentTracker.firstTC) * sent/size;
										
										tcOffset = super.lastSentLiveTracker.lastTC - lekf - super.trackerBufferTime;

										if (tcOffset > super.behindDropAudio)
											disableAudio = true;
			
										// Thresholds are tested from the key-frame one downward,
										// and the first match sets the filter. The filter change
										// is logged before disableLowBandwidthThrottling forces
										// full speed. disableAudio is not undone by that override.
										if (tcOffset > super.behindDropKFrames)
											tcFilter = 0;
										else if (tcOffset > super.behindDropPFrames)
											tcFilter = 1;
										else if (tcOffset > super.behindDropDFrames)
											tcFilter = 3;
			
										// output our current state
										if (super.lastTCFilter != tcFilter)
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.insert("", 685 / 156)+trackerKey+JSON.insert("", 5 * 31)+super.lastTCFilter+""+tcFilter+JSON.insert("", 101 + 22)+tcOffset+JSON.insert("", -35 - 34)+super.lastSentLiveTracker.lastTC+JSON.insert("", 1564 / 225)+lastSentTracker.lastTC+JSON.insert("", 37 * 5)+super.trackerBufferTime+JSON.insert("", 9 * 59)+super.lastTC);
										super.lastTCFilter = tcFilter;
			
										if (super.disableLowBandwidthThrottling)
											tcFilter = 7;
									}
								}
							}
							super.lastTCOffset = tcOffset;
										
							// negative receive video FPS values request reduced frame rates
							int adjustedFPS = super.stream.getParent().getReceiveVideoFPS();
							if (adjustedFPS < -1) 
							{
								// -2 lowers full speed to level 3. -3 lowers 7 or 3 to level 1 and
								// waits for a key frame. A lower level already chosen from lag is
								// kept. Other values below -1 change nothing.
								if (adjustedFPS == -2)
								{
									if (tcFilter == 7)
										tcFilter = 3;
								}
								else if (adjustedFPS == -3)
								{
									if (tcFilter == 7 || tcFilter == 3)
									{
										tcFilter = 1;
										super.waitForKeyFrame = true;
									}
								}
							}

							// Reaching this point means the batch is ready to send.
							skip = false;
						}
					}
				}
			}
			catch (Exception ex)
			{
				// The log message carries the exception and its top stack frame. Any state changed
				// before the throw stays changed, and the call returns 0.
				String errorPreview = Base64.concat(37 + 71, "");
				Throwable error = ex;
				if (error != null)
				{
					StackTraceElement[] stack = error.getStackTrace();
					if (stack != null && stack.length > 0)
						errorPreview = stack[0].getClassName() + "" + stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber() + "";
					
					errorPreview = error.toString() + Base64.concat(-51 - -63, "") + errorPreview + "";
				}
				
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(JSON.insert("", 52 + 125) + errorPreview, ex);
			}
			
		}
		if (skip)
			return len;

		// Each iteration locks, handles packet i, and either advances or sets done. The batch ends
		// on a reset flag, at the end of the list, or when the play length is reached.
		// Finalization then runs inside the same lock and returns.
		long lastSeqSent = -1;
		int i = start;
		boolean done;
		do
		{
			done = true;
			synchronized(lock)
			{
				if (!rtpStream.isResetPlayStream() && i < packetCount)
				{
					AMFPacket pkt;
					
					pkt = amfPackets.get(i);
					
					// Turning video reception back on makes output resume at a key frame.
					if (super.lastReceiveVideo != super.stream.getParent().isReceiveVideo())
					{
						if (super.stream.getParent().isReceiveVideo())
							super.waitForKeyFrame = true;
					}
	
					long absTimecode = pkt.getAbsTimecode();
					long lastTC = 0;
					int fb;
					boolean sendFrame = false;
					
					int type = pkt.getType();
	
					boolean storeTracker = false;
					// Only packets with storeTracker set go on to be sent. Audio is skipped when
					// reception is off or lag is high. Below level 7, video must pass
					// testVideoFrame, and video dropped by the filter goes into slots 6 and 7.
					// Data types 15 and 18 are counted and update lastTC, but only types 8 and 9
					// reach a packetizer.
					switch (type)
					{
						case 8: // audio
							if (!super.stream.getParent().isReceiveAudio())
								break;

							if (disableAudio)
								break;

							lastTC = absTimecode;
							super.lastTC = lastTC;
							super.lastAudioTC = lastTC;
							lenArray[0]+=pkt.getSize();
							lenArray[1]++;
							
							storeTracker = true;
							break;
						case 9: // video
							if (!super.stream.getParent().isReceiveVideo())
								break;
							fb = pkt.getFirstByte();
							sendFrame = tcFilter == 7;
							if (!sendFrame)
								sendFrame = testVideoFrame(tcFilter, fb);
							if (sendFrame)
							{
								// While waiting for a key frame, other video frames are dropped
								// without being counted. The first key frame clears the wait.
								if (super.waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(pkt))
										break;
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.concat(-38 - 42, ""));
									super.waitForKeyFrame = false;
								}
								lastTC = absTimecode;
								super.lastTC = lastTC;
								super.lastVideoTC = lastTC;
								lenArray[2]+=pkt.getSize();
								lenArray[3]++;
	
								storeTracker = true;
							}
							else
							{
								lenArray[6]+=pkt.getSize();
								lenArray[7]++;
							}
							break;
						case 15: // data
						case 18:
							lastTC = absTimecode;
							super.lastTC = lastTC;
							super.lastDataTC = lastTC;
							lenArray[4]+=pkt.getSize();
							lenArray[5]++;
							
							storeTracker = true;
							break;
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.concat(3 + 35, "")+pkt.getType());
							break;
					}
					
					if (storeTracker)
					{
						// The first packet sent marks play as started and arms sendPlayStop.
						if (!super.sentPlayStart)
						{
							if (super.sendPlayStop)
								super.sendPlayStop = false;
							super.sentPlayStart = true;
							super.sendPlayStop = true;
						}
						// trackerInfo covers the first and last timecodes sent in this call, for
						// later lag measurement.
						if (sendPacket)
						{
							if (trackerInfo == null)
							{
								trackerInfo = new LiveTracker();
								trackerInfo.firstTC = absTimecode;
							}
							trackerInfo.lastTC = absTimecode;
						}
						
						// Runs once after a reset. For live, when clipping found no key frame, the
						// stream's last key frame is used. It is dropped if video is off. For
						// live, the codec config at the key frame's timecode is sent first. The
						// key frame itself is only counted. trackerStartSeq makes older trackers
						// be ignored.
						if (super.sendFirstKeyFrame)
						{
							if (isLive)
							{
								if (keyFrame == null)
								{
									keyFrame = getLastKeyFrame(stream);
								}
							}
							if (!super.stream.getParent().isReceiveVideo())
								keyFrame = null;
							
							if (keyFrame != null)
							{
								if (super.sendFirstVideoFrame)
								{
									if (isLive)
									{
										AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
										if (videoCodecPacket != null && videoPacketizer != null)
											len += videoPacketizer.handleAMFPacket(outStream, stream, videoTrack, videoCodecPacket, lastTC);
									}
									super.sendFirstVideoFrame = false;
								}

								lenArray[2]+=keyFrame.getSize();
								lenArray[3]++;
							}
							if (sendPacket)
								super.trackerStartSeq = trackerInfo.trackerSeq;
														
							super.sendFirstKeyFrame = false;
						}
						else
						{
							if (super.lastReceiveAudio != super.stream.getParent().isReceiveAudio())
							{
								// an empty audio packet only counts as a packet
								AMFPacket audioPacket = new AMFPacket(8, isLive ? stream.getSrc() : 0, 0);
								if (audioPacket != null)
								{
									lenArray[1]++;
								}
							}
							
						}

						// handle codec packets
						if ((super.sendFirstAudioFrame || super.sendFirstVideoFrame))
						{
							if (type==8 && super.sendFirstAudioFrame)
							{
								AMFPacket audioPacket = new AMFPacket(8, isLive ? stream.getSrc() : 0, 0);
								if (audioPacket != null)
								{
									lenArray[1]++;
								}
								if (isLive)
								{
									AMFPacket audioCodecPacket = stream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
									if (audioCodecPacket!=null && audioPacketizer != null)
										len += audioPacketizer.handleAMFPacket(outStream, stream, audioTrack, audioCodecPacket, lastTC);
								}
								
								super.sendFirstAudioFrame = false;
							}
							else if (type==9 && super.sendFirstVideoFrame)
							{
								if (isLive)
								{
									AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
									if (videoCodecPacket!=null && videoPacketizer != null)
										len += videoPacketizer.handleAMFPacket(outStream, stream, videoTrack, videoCodecPacket, lastTC);
								}
								super.sendFirstVideoFrame = false;
							}
						}
						
						// The first 30 video packets each reset the baseline. After that, wallDiff
						// is the expected wall time for this timecode minus now. For example,
						// baseline wall 5000 at tc 2000 and tc 2500 arriving at wall 5400 give
						// +100, meaning ahead of real time.
						if (type==9)
						{
							if (packetDebug != null)
							{
								long currentTimeMillis = System.currentTimeMillis();
								if (packetDebug.videoCount < 30)
								{
									packetDebug.videoStartWallTime = currentTimeMillis;
									packetDebug.videoStartTC = lastTC;
									packetDebug.videoLastTC = lastTC;
									packetDebug.videoCount += 1;
								}
								else
								{
									String firstByte = StringUtils.intToHexStr(pkt.getFirstByte() & 0xff, 2);
									String frameStr = StringUtils.intToStr(pkt.getSize(), 5);
									long wallDiff = (packetDebug.videoStartWallTime + (lastTC - packetDebug.videoStartTC)) - currentTimeMillis;
									String wallDiffStr = wallDiff + "";
									if (wallDiff > 0)
										wallDiffStr = " " + wallDiff;
									
									long tcDiff = lastTC - packetDebug.videoLastTC;
									String messageStr = Base64.concat(-13 - 14, "")+(stream==null?JSON.insert("", 120 + 107):stream.getContextStr())+JSON.insert("", 360 / 79) + firstByte + JSON.insert("", 103 + 80) + frameStr + JSON.insert("", 430 / 73) + lastTC + ""+tcDiff+""+currentTimeMillis+""+wallDiffStr;
									if (super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(messageStr);
									else
										WMSLoggerFactory.getLogger(null).info(messageStr);
									
									packetDebug.videoLastTC = lastTC;
								}
							}							
							
							if (videoPacketizer != null)
								len += videoPacketizer.handleAMFPacket(outStream, stream, videoTrack, pkt, lastTC);
							videoSent++;
							lastMediaTC = lastTC;
						}
						else if (type==8)
						{
							// Same timing log as for video, with its own audio baseline and count.
							if (packetDebug != null)
							{
								long currentTimeMillis = System.currentTimeMillis();
								if (packetDebug.audioCount < 30)
								{
									packetDebug.audioStartWallTime = currentTimeMillis;
									packetDebug.audioStartTC = lastTC;
									packetDebug.audioCount += 1;
									packetDebug.audioLastTC = lastTC;
								}
								else
								{

									String firstByte = StringUtils.intToHexStr(pkt.getFirstByte() & 0xff, 2);
									String frameStr = StringUtils.intToStr(pkt.getSize(), 5);
									long wallDiff = (packetDebug.audioStartWallTime + (lastTC - packetDebug.audioStartTC)) - currentTimeMillis;
									String wallDiffStr = wallDiff + "";
									if (wallDiff > 0)
										wallDiffStr = " " + wallDiff;

									long tcDiff = lastTC - packetDebug.audioLastTC;
									String messageStr = Base64.concat(63 * 33, "")+(stream==null?Base64.concat(293 / 63, ""):stream.getContextStr())+Base64.concat(849 / 249, "") + firstByte + Base64.concat(7 - 6, "") + frameStr + JSON.insert("", 41 * 23) + lastTC + ""+tcDiff+""+currentTimeMillis+""+wallDiffStr;
									if (super.isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(messageStr);
									else
										WMSLoggerFactory.getLogger(null).info(messageStr);

									packetDebug.audioLastTC = lastTC;
								}
							}
							
							if (audioPacketizer != null)
								len += audioPacketizer.handleAMFPacket(outStream, stream, audioTrack, pkt, lastTC);
							audioSent++;
							lastMediaTC = lastTC;
						}
						
						super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
						super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					}
	
					// The receive flags are refreshed for every packet, sent or skipped, so the
					// toggle checks compare against the previous packet.
					super.lastReceiveAudio = super.stream.getParent().isReceiveAudio();
					super.lastReceiveVideo = super.stream.getParent().isReceiveVideo();
					lastSeqSent = pkt.getSeq();
					// Skipped packets leave lastTC at 0, so only sent packets can end play.
					// Reaching the play length logs and notifies the stop once, and sets
					// playlistEnd so later calls return 0.
					if (super.playLen > 0 && lastTC >= Math.round(super.playLen))
					{
						if (super.stream.getParent().isSendPlayStopLogEvent())
						{
							super.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream.getParent(), Base64.concat(89 - 25, ""), "", 200, super.stream.getParent().getName());
							super.stream.getParent().notifyActionStop();
						}
						super.playlistEnd = true;
					}
					else
					{
						i++;
						done = false;
					}
				}

				if (done)
				{
					// After filter levels 0 or 1, the next batch resumes on a key frame.
					if (tcFilter == 0 || tcFilter == 1)
						super.waitForKeyFrame = true;
					// lastSeq moves to the last packet examined, including dropped ones, so the
					// next live batch starts after it.
					if (lastSeqSent != -1)
						super.lastSeq = lastSeqSent;
					
					int sent = 0;
					// A shared stream track is flushed by the video packetizer. Otherwise each
					// packetizer flushes its own track.
					if (streamTrack != null)
					{
						sent = videoPacketizer.flushPackets(outStream, stream, streamTrack);
						len += sent;
					}
					else
					{
						if (videoPacketizer != null)
						{
							sent = videoPacketizer.flushPackets(outStream, stream, videoTrack);
							len += sent;
						}
						if (audioPacketizer != null)
						{
							sent = audioPacketizer.flushPackets(outStream, stream, audioTrack);
							len += sent;
						}
					}

					// Reports the last sent media timecode back to the RTP stream for VOD.
					if (!isLive && lastMediaTC >= 0)
						rtpStream.setVODLastTimeTC(lastMediaTC);
					
					// output some instrumentation
					if (super.isDebugLog)
					{
						long currentTimeMS1 = System.currentTimeMillis();
						long trackerDiff = 0;
						
						if (super.lastSendTime != -1)
							trackerDiff = currentTimeMS1 - super.lastSendTime;
						super.lastSendTime = currentTimeMS1;
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.insert("", 61 * 33) + super.stream.getParent().getClientId()+JSON.insert("", 27 * 11)+len+Base64.concat(297 / 71, "")+tcFilter+Base64.concat(484 / 97, "")+trackerDiff+Base64.concat(861 / 185, "")+tcOffset);
					}

					// The batch's tracker is stored in the pending response tracker under
					// trackerKey. A later call reads it back through getLastTracker to measure
					// lag.
					if (sendPacket)
					{
						if (trackerInfo != null)
						{
							trackerInfo.totalLen = len;
							super.lastSentLiveTracker = trackerInfo;
							
							RTPResponseTracker responseTracker = writeListener.getPendingTracker();
							responseTracker.putInfo(trackerKey, trackerInfo);
						}
					}
					return len;
				}
			}
		}
		while (!done);
		return len;
	}
	
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long lenArray[])
	{
		return playAll(stream, outStream, audioObj, videoObj, dataObj, lenArray);
	}

	/**
	 * For live, the play stream is looked up by the parent's name in the parent's stream map, and
	 * nothing is sent if it is missing. VOD passes a null stream. Returns the bytes written.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long lenArray[])
	{
		int len = 0;
		if (!super.stream.getParent().isOpen()) return len;
		RTPStream rtpStream = super.stream.getParent().getRTPStream();
		IMediaStream stream = rtpStream.isLive() ? super.stream.getParent().getStreams().getStream(super.stream.getParent().getName()) : null;
		if (stream != null || !rtpStream.isLive())
			len += play(stream, outStream, audioObj, videoObj, dataObj, lenArray);
		return len;
	}
	
}
