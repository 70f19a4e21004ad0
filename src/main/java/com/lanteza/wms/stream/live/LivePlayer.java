/*
 * Delivers a live stream to one playing client. Each play call reads the buffered packets of the
 * named source stream and writes the ones not yet sent to the client's output, with rebased
 * timecodes. The player keeps its place through lastSeq, the sequence number of the last packet
 * handled, and records one-time steps (play start, metadata, codec config, first key frame) in
 * flags that resetInternal re-arms. Before sending it can wait for the buffer to fill, rewind to
 * an earlier key frame for instant-on start, and drop video frames or audio when LiveTracker
 * records show the client falling behind. A LivePlayerSwitch request set by switchName is planned
 * over several passes until a matching key frame is reached, and playAll then moves to the new
 * stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counters for optional timecode logging. The first 30 packets of each kind only refresh the
	 * baseline; later packets are logged against it.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastDebugTime = -1;
		
		public PacketTimecodeDebug()
		{
			super();
		}
	}
	
	/**
	 * Records the span of source timecodes written in one playAllInternal pass. The tracker is
	 * handed to the client write listener so that a later pass can estimate how much of that span
	 * the client has received. trackerSeq orders trackers by creation, using the player's
	 * trackerSeqSource counter.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			super();
			// Pre-increment makes the first tracker 1, so a trackerStartSeq of -1 excludes no
			// tracker.
			this.trackerSeq = ++trackerSeqSource;
		}
	}
	
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet handled. -1 means start from the head of the play list,
	 * or from the instant-on point.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Source timecode of the first packet sent. sendTC is measured from it, so the client sees
	 * timecodes starting at 0.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag in ms from the latest estimate, reported by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video frame-type mask last in effect. 7 lets all frames through; see testVideoFrame for how
	 * the bits map.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent pass. Its lastTC is the newest timecode queued for the client.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker created when the first key frame went out. Older trackers are
	 * ignored for lag estimates.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * Buffer-fill waiting before the first key frame. The start time is set on the first waiting
	 * pass and cleared by reset.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in ms on how long the buffer-fill wait may require, whatever the client buffer
	 * time is.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in ms. Above each one, disposable frames, inter frames, all video, or audio
	 * are dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	/**
	 * Monitor that guards play, reset and close; setLock can replace it.
	 */
	protected Object lock = new Object();
	/**
	 * Pending stream switch, set by switchName and cleared by playAll once applied or by reset.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Running count of packets written through packetOutput. startPacketsSent snapshots it at the
	 * start of a pass so burst markers can bracket that pass.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Chooses whether packets are written by reference. It is recomputed from a rolling average of
	 * the last 8 packet sizes against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	private boolean checkBurstCapable = true;
	
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * stream is the play wrapper. Its getParent() is the client-side stream used for all output
	 * and state queries, while the IMediaStream arguments of the play methods are the sources
	 * whose packets are read.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Play, reset and close synchronize on whatever object is current, so replace it only while
	 * none of them is running.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Refreshed by playKeyFrame and on the first playAllInternal pass after a reset. Returns false
	 * when the stream has no client.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean hasEnhancedSeek = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			hasEnhancedSeek = client.testFlashVersion(new int[] { }) >= 0;
		}

		return hasEnhancedSeek;
	}

	/**
	 * Refreshed in the same places as the enhanced-seek check, unless the checkBurstCapable
	 * property turned that off. Returns false when the stream has no client.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean hasCapability = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			hasCapability = client.testFlashVersion(new int[] { }) >= 0;
		}

		return hasCapability;
	}
	
	/**
	 * Writes the stream's burst-start marker, only when burst capability was detected. Outputs of
	 * protocol 4 go through the session's wrapWrite and others get the raw bytes. Any write error
	 * is ignored, so delivery of the packets themselves continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		
		byte[] burstStartStop = stream.getBurstStartStop(true);
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
			}
			else
			{
				out.write(burstStartStop);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Closing counterpart of sendBurstStart. The play methods call it only when at least one
	 * packet was written in the pass.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;
		
		byte[] burstStartStop = stream.getBurstStartStop(false);
		try
		{
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, burstStartStop, 0, burstStartStop.length);
			}
			else
			{
				out.write(burstStartStop);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Central write path. When nothing has gone out since the pass began (startPacketsSent equals
	 * packetsSent), it first emits the burst-start marker. It then counts the packet and delegates
	 * with the current referenceWrite choice, returning the byte count that StreamUtils reports.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long sendTC, AMFObj obj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
		{
			sendBurstStart(out, stream);
		}
		
		packetsSent++;
		
		return StreamUtils.packetOutput(out, stream, packet, sendTC, obj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a transition to another stream, in this order: silent audio, a 5-byte video header
	 * for codec ids 7 or 12, play status and play start, silent audio again, the metadata packet
	 * behind a data message, then the new stream's header packet with optional enhanced-seek
	 * markers and metEndPacket. Returns the total bytes written. packetsSentInfo slots 0-3 hold
	 * audio bytes and count, then video bytes and count.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo, long sendTC, byte lastFrameType, AMFPacket metPacket, AMFPacket metEndPacket, AMFPacket switchHeaderPacket)
	{
		int totalLen = 0;

		// send our silent stream
		int sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		// send silent stream down audio channel
		AMFPacket switchAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (switchAudioPacket != null)
		{
			packetsSentInfo[0] += 0;
			packetsSentInfo[1]++;
			totalLen += packetOutput(out, stream, switchAudioPacket, sendTC, sendAudioObj, workBuffer, sendChunkSize);
			sendAudioObj.setNew(true);
		}

		// send silent stream down video channel
		AMFPacket switchVideoPacket = null;
		// The low nibble of the frame byte is the codec id, and a header is built only for ids 7
		// and 12. OR-ing 0x10 puts 1 in the upper frame-type nibble.
		if ((lastFrameType & 0x0F) == 7 || (lastFrameType & 0x0F) == 12)
		{
			switchVideoPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (switchVideoPacket != null)
			{
				switchVideoPacket.addData(new byte[] { (byte) (0x10 | (byte) (lastFrameType & 0x0F)), 0x02, 0x00, 0x00, 0x00 }, 0, 5);
			}
		}
		if (switchVideoPacket != null)
		{
			packetsSentInfo[2] += switchVideoPacket.getSize();
			packetsSentInfo[3]++;
			totalLen += packetOutput(out, stream, switchVideoPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
			sendVideoObj.setNew(true);
		}

		// send play status and restart play on the stream
		totalLen += stream.sendPlayStatus(out, sendTC, 1, 0.0, 0.0);
		totalLen += stream.sendPlayStart(out, stream.getName(), true, true, sendTC, null);

		// send silent stream down audio channel
		if (switchAudioPacket != null)
		{
			packetsSentInfo[0] += 0;
			packetsSentInfo[1]++;
			totalLen += packetOutput(out, stream, switchAudioPacket, sendTC, sendAudioObj, workBuffer, sendChunkSize);
			sendAudioObj.setNew(true);
		}

		// send the metadata packet if there is one
		if (metPacket != null)
		{
			// A data message of type 18 carrying a one-entry object, stamped with sendTC, precedes
			// the metadata packet.
			Object sendObj = null;
			ResponseFunction sendResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			sendResp.createSeekMessage(Base64.concat(59 + 97, ""));
			sendResp.setSrc(stream.getSrc());
			sendResp.setType(18);
			sendResp.setTimecode(sendTC);

			AMFDataObj amfdataObj = new AMFDataObj();
			amfdataObj.put(JSON.insert("", 110 + 62), new AMFDataItem(Base64.concat(416 / 60, "")));
			sendResp.addBody(amfdataObj);
			totalLen += sendResp.write(out, true, sendChunkSize);
			totalLen += packetOutput(out, stream, metPacket, sendTC, sendDataObj, workBuffer, sendChunkSize);
		}

		if (switchHeaderPacket != null)
		{
			AMFPacket switchVideoHeader = null;
			byte switchHeaderFrameType = (byte) switchHeaderPacket.getFirstByte();

			// send our real stream video header
			if ((switchHeaderFrameType & 0x0F) == 7 || (switchHeaderFrameType & 0x0F) == 12)
			{
				switchVideoHeader = new AMFPacket(9, stream.getSrc(), 5);
				if (switchVideoHeader != null)
				{
					switchVideoHeader.addData(new byte[] { (byte) (0x10 | (byte) (switchHeaderFrameType & 0x0F)), 0x02, 0x00, 0x00, 0x00 }, 0, 5);
				}

			}

			// Enhanced-seek start and end packets bracket the real header packet, only when the
			// client supports them and a codec header was built.
			if (isEnhancedSeekCapable && switchVideoHeader != null)
				totalLen += packetOutput(out, stream, getEnhanceSeekPacket(stream, switchHeaderFrameType, true), sendTC, sendVideoObj, workBuffer, sendChunkSize);

			if (switchVideoHeader != null)
			{
				packetsSentInfo[2] += switchVideoHeader.getSize();
				packetsSentInfo[3]++;
				totalLen += packetOutput(out, stream, switchVideoHeader, sendTC, sendVideoObj, workBuffer, sendChunkSize);
			}

			// send our real stream
			packetsSentInfo[2] += switchHeaderPacket.getSize();
			packetsSentInfo[3]++;
			totalLen += packetOutput(out, stream, switchHeaderPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
			if (isEnhancedSeekCapable && switchVideoHeader != null)
				totalLen += packetOutput(out, stream, getEnhanceSeekPacket(stream, switchHeaderFrameType, false), sendTC, sendVideoObj, workBuffer, sendChunkSize);

			if (metEndPacket != null)
			{
				totalLen += packetOutput(out, stream, metEndPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
			}
		}

		return totalLen;
	}

	/**
	 * Reads tuning values from the parent stream's properties. Each property defaults to the
	 * field's current value, so fields keep their defaults where a property is absent. When
	 * getProperties returns null, all defaults stay.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			// low bandwidth throttling can be disabled
			disableLowBandwidthThrottling = props.getPropertyBoolean(JSON.insert("", -44 - -34), disableLowBandwidthThrottling);

			instantOn = props.getPropertyBoolean(JSON.insert("", 59 * 63), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.concat(-9 - -29, ""), instantOnBufferTime);

			waitForBufferFill = props.getPropertyBoolean(Base64.concat(508 / 116, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.concat(23 * 29, ""), waitForBufferKeyFrame);

			// how far behind a player can get before frames/audio are dropped
			// d is delta, p is P frame cutoff, k is key frame cutoff
			behindDropDFrames = props.getPropertyInt(Base64.concat(15 - 23, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.insert("", -38 - 27), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.insert("", 89 + 70), behindDropKFrames);
			// The audio cutoff is seeded with the key frame cutoff, so it follows that value
			// unless its own property is set. Example: a key frame cutoff property of 4000 with no
			// audio property gives behindDropAudio 4000.
			behindDropAudio = behindDropKFrames;

			// the audio cutoff defaults to the key frame cutoff
			behindDropAudio = props.getPropertyInt(JSON.insert("", 15 + 13), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(JSON.insert("", 326 / 73), maximumLiveLatency);

			sendOriginalTimecodes = props.getPropertyBoolean(Base64.concat(813 / 124, ""), sendOriginalTimecodes);

			// decides whether packets are written by reference or copied into the work buffer
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.concat(55 - 11, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(JSON.insert("", 15 * 35), referenceWrite);
			
			// When false, isBurstCapable is no longer re-evaluated in playKeyFrame or
			// playAllInternal.
			checkBurstCapable = props.getPropertyBoolean(JSON.insert("", 95 - 44), checkBurstCapable);

			// this logs extra stuff for timecodes
			if (props.getPropertyBoolean(JSON.insert("", 63 * 49), false) || isDebugLog)
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}
	
	/**
	 * Maps the 2-bit field in bits 4-5 of the first video byte to a mask bit (1 -> 1, 2 -> 2, 3 ->
	 * 4) and tests it against trackerFilter. Example: byte 0x27 has field value 2 and bit 2, so
	 * filter 3 passes it and filter 1 drops it. A field of 0 shifts by -1, which Java masks to 31,
	 * giving a bit outside 7, so it fails every mask.
	 */
	protected boolean testVideoFrame(int trackerFilter, int lastFrameType)
	{
		int frameTypeBit = 1 << (((lastFrameType & 0x30) >> 4) - 1);
		return (trackerFilter & frameTypeBit) != 0;
	}
	
	/**
	 * Grows the shared work buffer to at least one send chunk. A larger existing buffer is kept,
	 * so the buffer never shrinks.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean createBuffer = false;

		if (workBuffer == null)
		{
			createBuffer = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			createBuffer = true;
		}

		if (createBuffer)
			this.workBuffer = new byte[sendChunkSize];
	}

	/**
	 * Builds a 2-byte video packet. The first byte has upper nibble 5 with the codec id in the low
	 * nibble; the second is 0 for a start marker or 1 for an end marker. Callers put the start
	 * marker before, and the end marker after, the key frame or header being bracketed.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int frameType, boolean startOfFrame)
	{
		AMFPacket enhancePacket = new AMFPacket(9, stream.getSrc(), 2);
		enhancePacket.addData(new byte[] { (byte) (0x50 | (byte) (frameType & 0x0F)), (byte) (startOfFrame ? 0x0 : 0x1) }, 0, 2);
		return enhancePacket;
	}

	/**
	 * Single-frame play, used when playLen is 0. Under lock it sends play start, then once per
	 * reset the metadata, codec config, latest key frame, silent audio, a 5-byte video packet for
	 * codec ids 7 or 12, play status 2 and play stop. Once any key frame exists, playlistEnd is
	 * set and later calls return 0 until a reset. With no key frame yet, nothing is sent and the
	 * next call retries.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;

		// Marks the start of the pass, so packetOutput emits the burst-start marker with the first
		// packet and the check at the end knows whether anything was written.
		this.startPacketsSent = packetsSent;
		
		synchronized (lock)
		{
			// setup sending params
			int sendChunkSize = ((Client) this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			AMFPacket playPacket = null;
			long sendTC = 0;

			// Get most recent key frame
			AMFPacket lastKeyPacket = getLastKeyFrame(stream);
			if (lastKeyPacket != null)
			{
				int avcCodec = FLVUtils.getVideoCodec(lastKeyPacket.getFirstByte());

				if (!sentPlayStart)
				{
					// send play stop before new play start
					if (sendPlayStop)
					{
						totalLen += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
						sendPlayStop = false;
					}

					totalLen += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), sendTC, firstPacketTC);
					sentPlayStart = true;
					// sendPlayStop now records that a start is outstanding. It is cleared when the
					// matching stop is written.
					sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.concat(-5 - -2, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.concat(30 - -44, ""), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// All three channel objects are flagged new after a play start, as they are
					// wherever a channel is restarted with a silent packet.
					sendDataObj.setNew(true);
					sendAudioObj.setNew(true);
					sendVideoObj.setNew(true);
				}

				// if we didn't send it before, send the stream start meta data packets
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
					if (provider != null)
					{
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						provider.onStreamStart(metadataPackets, 0L);
						if (metadataPackets.size() > 0)
						{
							Object sendObj = null;
							ResponseFunction sendResp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							sendResp.createSeekMessage(JSON.insert("", 51 * 17));
							sendResp.setSrc(this.stream.getParent().getSrc());
							sendResp.setType(18);
							sendResp.setTimecode(sendTC);

							AMFDataObj amfdataObj = new AMFDataObj();
							amfdataObj.put(JSON.insert("", -19 - 3), new AMFDataItem(Base64.concat(8 + 112, "")));
							sendResp.addBody(amfdataObj);
							totalLen += sendResp.write(out, true, sendChunkSize);

							for (AMFPacket metPacket : metadataPackets)
							{
								totalLen += packetOutput(out, this.stream.getParent(), metPacket, sendTC, sendDataObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean isVideoCodecHeader = false;
					if (sendFirstVideoFrame)
					{
						// The config packet is looked up at the key frame's timecode. A null
						// result means only the key frame itself is sent.
						playPacket = stream.getVideoCodecConfigPacket(lastKeyPacket.getAbsTimecode());
						// send the codec header if the clients sending video codec ids
						if (playPacket != null)
							totalLen += packetOutput(out, this.stream.getParent(), playPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						isVideoCodecHeader = true;
					}
					if (isVideoCodecHeader && isEnhancedSeekCapable)
						totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyPacket.getFirstByte(), true), sendTC, sendVideoObj, workBuffer, sendChunkSize);
					// packetsSentInfo slots: 0 and 1 are audio bytes and count, 2 and 3 video, 4
					// and 5 data, 6 and 7 video skipped by the frame filter.
					packetsSentInfo[2] += lastKeyPacket.getSize();
					packetsSentInfo[3]++;
					totalLen += packetOutput(out, this.stream.getParent(), lastKeyPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
					if (isVideoCodecHeader && isEnhancedSeekCapable)
						totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyPacket.getFirstByte(), false), sendTC, sendVideoObj, workBuffer, sendChunkSize);

					// send silent stream down audio
					AMFPacket silentAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
					if (silentAudioPkt != null)
					{
						packetsSentInfo[0] += 0;
						packetsSentInfo[1]++;
						totalLen += packetOutput(out, this.stream.getParent(), silentAudioPkt, sendTC, sendAudioObj, workBuffer, sendChunkSize);
						sendAudioObj.setNew(true);
					}
					// send silent stream down video if we're video codec specific
					if (avcCodec == 7 || avcCodec == 12)
					{
						AMFPacket silentVideoPkt = new AMFPacket(9, stream.getSrc(), 5);
						if (silentVideoPkt != null)
						{

							packetsSentInfo[2] += 5;
							packetsSentInfo[3]++;
							silentVideoPkt.addData(new byte[] { 0x17, 0x02, 0x00, 0x00, 0x00 }, 0, 5);
							totalLen += packetOutput(out, this.stream.getParent(), silentVideoPkt, sendTC, sendVideoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log event and notification fire once. Clearing the flag keeps reset
					// and resetNoLookup from repeating them.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.concat(475 / 123, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					totalLen += this.stream.getParent().sendPlayStatus(out, sendTC, 2, 0.0, 0.0);
					totalLen += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set even when sendFirstKeyFrame was already false, so any later call sends
				// nothing until a reset.
				playlistEnd = true;
			}
		}
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return totalLen;
	}

	/**
	 * Protected accessors used by the play paths; an override changes what every pass reads.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet backwards and returns [last audio tc, last video tc]. Each
	 * entry is -1 when that type is absent, and the scan stops once both are found. Example: audio
	 * 100, video 110, audio 120 gives [120, 110].
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long[] sendTCs = new long[2];
		sendTCs[0] = -1;
		sendTCs[1] = -1;

		for (int n = playPackets.size() - 1; n >= 0; n--)
		{
			AMFPacket packet = playPackets.get(n);
			int packetType = packet.getType();
			long tc = packet.getAbsTimecode();
			// get the last audio time code
			if (packetType == 8)
			{
				if (sendTCs[0] == -1)
				{
					sendTCs[0] = tc;
				}
			}
			// get the last video time code
			else if (packetType == 9)
			{
				if (sendTCs[1] == -1)
				{
					sendTCs[1] = tc;
				}
			}
			// stop once both audio and video timecodes are found
			if (sendTCs[0] >= 0 && sendTCs[1] >= 0)
				break;
		}
		
		return sendTCs;
	}

	/**
	 * Plays the current stream, then completes a pending switch. Once playAllInternal has reached
	 * the switch key frame, this renames the client stream, sets lastSeq to just before that key
	 * frame, re-arms codec config sending and the switch notice, and plays the new stream in the
	 * same pass. Burst markers wrap everything written across both calls.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		int totalLen = 0;
		
		this.startPacketsSent = packetsSent;
		
		totalLen += playAllInternal(stream, out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo);
		
		IMediaStream curStream = null;
		LivePlayerSwitch lps = liveSwitch.get();
		
		// switch to the new stream once the switch key frame was found
    	if (lps != null && lps.switchTimecodeFound)
    	{
    		sendPlaySwitch = true;
    		sendFirstAudioFrame = true;
    		sendFirstVideoFrame = true;
    		// The pass over the new stream starts at lastSeq + 1, which is the switch key frame
    		// itself.
    		lastSeq = lps.switchVideoKeyFrameSeq;
    		((MediaStream) this.stream.getParent()).setJustName(lps.getName());
    		// Looked up by the name just set, so curStream is the stream being switched to. A null
    		// result leaves out the second pass.
    		curStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
    		liveSwitch.set(null);
    	}
		
    	if (curStream != null)
    	{
			totalLen += playAllInternal(curStream, out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo);
    	}
    	
    	if (startPacketsSent != packetsSent)
    		sendBurstEnd(out, this.stream.getParent());
    	
		return totalLen;
	}

	/**
	 * Main live pass. It reads the source's packet list, chooses where to start (after lastSeq, or
	 * at an instant-on rewind point), sets a frame filter from client lag, and writes each packet
	 * with a timecode relative to firstPacketTC. It can return 0 without sending while the buffer
	 * is still filling. Afterwards it updates the reference-write choice and stores this pass's
	 * LiveTracker with the client's pending write tracker.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{

		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		if (playlistEnd)
			return 0;

		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;

		// The three receive settings are read together under the parent stream's monitor, so they
		// form one snapshot for the pass.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long now = System.currentTimeMillis();
		
		// Logs the wall-clock time between passes when timecode debugging is on. The first pass
		// reports 0.
		if (timecodeDebug != null)
		{
			long wallDiff = 0;
			if (timecodeDebug.lastDebugTime >= 0)
				wallDiff = now - timecodeDebug.lastDebugTime;
			timecodeDebug.lastDebugTime = now;
			String info = Base64.concat(-44 - 13, "") + this.stream.getParent().getContextStr() + JSON.insert("", 870 / 195) + wallDiff;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(info);
			else
				WMSLoggerFactory.getLogger(null).info(info);
		}

		synchronized (lock)
		{
			LivePlayerSwitch lps = liveSwitch.get();
			
			List<AMFPacket> playPackets = getPlayPackets(stream);
			// Get most recent key frame
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			// Client capabilities are probed once per reset. A client reporting live repeater
			// capabilities is sent original source timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
				{
					sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}
			
			// setup sending params
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			AMFPacket playPacket = null;
			long sendTC = 0;
			// 7 lets every video frame type through. Client lag can lower it to 3, 1 or 0 below.
			int trackerFilter = 7;
			boolean dropAudio = false;
			long behindTC = 0;
			long bufferedTCLen = 0;
			AMFPacket extendPacket = null;

			LiveTracker tracker = null;
			ClientWriteListener listener = client.getWriteListener();
			// Tracker info is keyed by the stream's source id, so trackers of several streams on
			// one client stay apart.
			String trackerKey = JSON.insert("", 19 + 37) + this.stream.getParent().getSrc();

			int playPacketCount = playPackets.size();
			// An empty list only records bufferEmptyOnce, which disables instant-on later unless
			// waitForBufferFill is set. break SEND jumps past all sending to the bookkeeping at
			// the end of the pass.
			SEND: if (playPacketCount == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket playPacketFirst = playPackets.get(0);

				// only wait for buffer fill before the first key frame was sent
				boolean checkBucketFill = true;
				if (waitForBufferFill)
				{
					if (!sendFirstKeyFrame)
					{
						checkBucketFill = false;
					}
				}
				else
				{
					checkBucketFill = false;
				}

				// Example: buffer time 3000 ms and a latency cap of 8000 give a 3000 ms timeout.
				// Nothing is sent while the list spans less than 3000 ms, and after 3000 ms of
				// waiting the pass sends anyway unless waitForBufferKeyFrame is set. A timeout of
				// 0 skips the wait.
				if (checkBucketFill)
				{
					long bufferTimeout = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);

					boolean waitForBuffer = true;

					// start our buffer wait timer
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = now;
					}
					else if ((now - waitForBufferFillStarTime) > bufferTimeout && !waitForBufferKeyFrame)
					{
						waitForBuffer = false;
					}

					if (waitForBuffer && bufferTimeout > 0)
					{
						AMFPacket playPacketLast = playPackets.get(playPacketCount - 1);

						bufferedTCLen = playPacketLast.getAbsTimecode() - playPacketFirst.getAbsTimecode();
						if (bufferedTCLen < bufferTimeout)
						{
							break SEND;
						}
						else
						{
							// With no key frame known yet, this counts video packets in the list.
							// More than two also ends the pass without sending.
							if (waitForBufferKeyFrame && lastKeyFrame == null)
							{
								int keyFrames = 0;
								for (int i = 0; i < playPacketCount; i++)
								{
									AMFPacket packet = playPackets.get(i);
									int packetType = packet.getType();
									if (packetType == 9)
									{
										keyFrames++;
										if (keyFrames > 2)
											break;
									}
								}
								if (keyFrames > 2)
								{
									break SEND;
								}
							}
						}
					}
				}

				long startSeq = playPacketFirst.getSeq();

				// Index of the first unsent packet. Example: the list starts at seq 100 and
				// lastSeq is 104, so sending starts at index 5 (seq 105). If lastSeq is older than
				// the list, the index clamps to 0; if it is at or past the end, nothing new is
				// sent.
				int startIndex = lastSeq == -1 ? 0 : ((int) (lastSeq - startSeq + 1));
				if (startIndex < 0)
				{
					startIndex = 0;
				}

				// send list
				if (startIndex < playPacketCount)
				{
					// Instant-on runs only before the first key frame. Scanning back from the
					// newest audio or video packet, it finds the first packet more than the client
					// buffer time older (instantOnIdx) and keeps the span so far in
					// trackerBufferTime. Example: newest tc 10000 and buffer time 2000, so a
					// packet at 7900 (2100 older) becomes instantOnIdx.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						int instantOnIdx = -1;
						long minBufferTC = -1;
						trackerBufferTime = 0;
						long cachedBufferTime = this.stream.getParent().getBufferTime();
						for (int i = playPacketCount - 1; i >= 0; i--)
						{
							AMFPacket packet = playPackets.get(i);
							int packetType = packet.getType();
							if (packetType == 9 || packetType == 8)
							{
								long tc = packet.getAbsTimecode();
								if (minBufferTC == -1)
									minBufferTC = tc;
								else
								{
									if (instantOnIdx == -1)
										trackerBufferTime = minBufferTC - tc;
									if (instantOnIdx == -1 && (minBufferTC - tc) > cachedBufferTime)
										instantOnIdx = i;
								}

								if (packetType == 9)
								{
									// With enhanced seek, each key frame met after instantOnIdx
									// replaces extendPacket. The scan stops at the first one that
									// is at least instantOnBufferTime behind the newest, or at the
									// first key frame when that setting is 0 or less.
									if (isEnhancedSeekCapable)
									{
										boolean isSeekFrame = FLVUtils.isVideoKeyFrame(packet);
										if (instantOnIdx != -1 && isSeekFrame)
										{
											extendPacket = packet;
											if (instantOnBufferTime <= 0 || (minBufferTC - tc) >= instantOnBufferTime)
												break;
										}
									}
									else
									{
										// Without enhanced seek, each key frame met replaces
										// extendPacket, and the scan stops right after
										// instantOnIdx is found. This leaves the oldest key frame
										// in that newest stretch.
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											extendPacket = packet;
										}
									}
								}

								if (isEnhancedSeekCapable)
									continue;

								if (instantOnIdx != -1)
									break;
							}
						}
						// If no packet is old enough, playback starts from the head of the list.
						if (instantOnIdx < 0)
							instantOnIdx = 0;
						startIndex = instantOnIdx;
					}

					// Starting at index 0 when lastSeq is set but the first seq does not follow it
					// means packets were lost between passes, so video resumes only at a key
					// frame.
					if (startIndex == 0 && lastSeq != -1 && playPackets.get(startIndex).getSeq() != lastSeq + 1)
					{
						waitForKeyFrame = true;
					}

					// initial tracking info
					ClientResponseTracker lastTracker = listener.getLastTracker();
					LiveTracker prevLiveTracker = lastTracker == null ? null : (LiveTracker) lastTracker.getInfo(trackerKey);

					// don't use last tracker for throttling if the tracker doesn't contain a seq within a recent send
					if (prevLiveTracker != null && lastSentLiveTracker != null && prevLiveTracker.trackerSeq >= trackerStartSeq)
					{
						// Estimates client lag by mapping the share of the previous tracker's
						// bytes already sent onto its timecode span. Example: firstTC 1000, lastTC
						// 2000 and 500 of 1000 bytes sent give 1500 reached. If the latest pass
						// ended at 4000 and trackerBufferTime is 0, behindTC is 2500. That is
						// above the default cutoff of 1500, so only key frames pass (filter 1),
						// while audio (cutoff 3000) still flows.
						long wasInTransit = lastTracker.getSent();
						long trackerSize = lastTracker.getSize();

						long tcDiff = prevLiveTracker.lastTC - prevLiveTracker.firstTC;
						long trackerTCTransit = tcDiff * wasInTransit / trackerSize;
						long alreadySentTC = prevLiveTracker.firstTC + trackerTCTransit;
						long waitForSend = this.lastSentLiveTracker.lastTC - alreadySentTC;

						behindTC = waitForSend - trackerBufferTime;
						if (!disableLowBandwidthThrottling)
						{
							if (behindTC > behindDropAudio)
								dropAudio = true;

							if (behindTC > behindDropKFrames)
								trackerFilter = 0;
							else if (behindTC > behindDropPFrames)
								trackerFilter = 1;
							else if (behindTC > behindDropDFrames)
								trackerFilter = 3;
						}

						// Logs only when the filter changes between estimates.
						if (lastTCFilter != trackerFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.insert("", 27 * 15) + trackerKey + Base64.concat(870 / 178, "") + lastTCFilter + "" + trackerFilter + Base64.concat(-42 - 44, "") + behindTC + JSON.insert("", 15 * 9) + lastSentLiveTracker.lastTC + Base64.concat(-1 - 53, "") + prevLiveTracker.lastTC + JSON.insert("", -45 - -17) + trackerBufferTime + JSON.insert("", 49 * 43) + lastTC);
						}
						lastTCFilter = trackerFilter;
					}
					lastTCOffset = behindTC;

					// A receiveVideoFPS of -2 lowers full delivery to mask 3. A value of -3 lowers
					// mask 7 or 3 to mask 1 and waits for a key frame. Masks already lowered by
					// lag are kept.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && trackerFilter == 7)
						{
							trackerFilter = 3;
						}
						else if (receiveVideoFPS == -3 && (trackerFilter == 7 || trackerFilter == 3))
						{
							trackerFilter = 1;
							waitForKeyFrame = true;
						}
					}


					// Timecode distance in ms under which an automatic switch treats both streams
					// as aligned.
					int higherTransistionThreshold = 300; //ms

					// Switch planning runs over several passes. First it picks a mode and timecode
					// offset, then it seeds lps.lastSeq in the new stream, then it finds a key
					// frame there whose timecode plus the offset the current stream must reach.
					if (lps != null)
					{
						IMediaStream curStream = this.stream.getParent().getStreams().getStream(lps.getName());
						List endPlayPackets = null;
						if (curStream != null)
							endPlayPackets = curStream.getPlayPackets();

						// negative 1 is auto
						if (lps.switchMode == -1)
						{
							long tcOffset = 0;

							// Player transition 12 forces mode 1, with tcOffset still 0.
							if (lps.getPlayerTransition() == 12)
								lps.switchMode = 1;

							// pick the switch mode from how close the timecodes of both streams are
							if (lps.switchMode == -1)
							{
								lps.switchMode = 1;

								if (endPlayPackets != null && endPlayPackets.size() > 0)
								{
									long[] currentStreamSendTCs = getLastPacketTimecodes(playPackets);
									long[] nextStreamSendTCs = getLastPacketTimecodes(endPlayPackets);

									long tcAudioDiff = -1;
									boolean foundNextAudio = false;
									long tcVideoDiff = -1;
									boolean foundNextVideo = false;

									if (currentStreamSendTCs[0] >= 0 && nextStreamSendTCs[0] >= 0)
									{
										tcAudioDiff = nextStreamSendTCs[0] - currentStreamSendTCs[0];
										foundNextAudio = true;
									}
									if (currentStreamSendTCs[1] >= 0 && nextStreamSendTCs[1] >= 0)
									{
										tcVideoDiff = nextStreamSendTCs[1] - currentStreamSendTCs[1];
										foundNextVideo = true;
									}

									if (foundNextAudio && foundNextVideo)
									{
										//set the smallest switch diff
										if (Math.abs(tcVideoDiff) < Math.abs(tcAudioDiff))
											tcOffset = tcVideoDiff;
										else
											tcOffset = tcAudioDiff;
									}
									else if (foundNextVideo)
										tcOffset = tcVideoDiff;
									else
										tcOffset = tcAudioDiff;

									// Example: an audio diff of 1200 and a video diff of 250 pick
									// 250. Within 300 ms, mode 0 switches with no offset;
									// otherwise mode 1 carries the difference.
									if (Math.abs(tcOffset) <= higherTransistionThreshold)
										lps.switchMode = 0;
								}

							}

							switch (lps.switchMode)
							{
								case 0:
									lps.switchTimecodeOffset = 0;
									break;
								case 1:
									lps.switchTimecodeOffset = tcOffset;
									break;
							}
						}

						// Seeds the new stream's read position once. It takes the longer of the
						// audio and video spans still to send from the current stream, then walks
						// back from the newest packet of the new stream to the first audio or
						// video packet at least that far behind the newest of its type. When none
						// is found it starts at index 0.
						if (lps.lastSeq == -1 && endPlayPackets != null)
						{
							int endPlayPlaylistPacketCount = endPlayPackets.size();
							if (endPlayPlaylistPacketCount > 0)
							{
								long shortestTCDuration = -1;

								long startAudioTC = -1;
								long startAudioTCL = -1;
								long startVideoTC = -1;
								long startVideoTCL = -1;

								for (int i = startIndex; i < playPacketCount; i++)
								{
									AMFPacket packet = playPackets.get(i);
									int packetType = packet.getType();
									long tc = packet.getAbsTimecode();

									if (packetType == 8)
									{
										if (startAudioTC == -1)
											startAudioTC = tc;

										startAudioTCL = tc;
									}
									else if (packetType == 9)
									{
										if (startVideoTC == -1)
											startVideoTC = tc;

										startVideoTCL = tc;
									}
								}

								shortestTCDuration = Math.max(startVideoTCL - startVideoTC, startAudioTCL - startAudioTC);

								boolean foundSeek = false;

								long endAudioTCL = -1;
								long endAudioTC = -1;
								long endVideoTCL = -1;
								long endVideoTC = -1;

								int seqIdx = -1;

								for (int i = endPlayPlaylistPacketCount - 1; i >= 0; i--)
								{
									AMFPacket packet = (AMFPacket) endPlayPackets.get(i);
									int packetType = packet.getType();
									long tc = packet.getAbsTimecode();

									if (packetType == 8)
									{
										if (endAudioTCL == -1)
										{
											endAudioTCL = tc;
										}
										else if ((endAudioTCL - tc) >= shortestTCDuration)
										{
											foundSeek = true;
											seqIdx = i;
											break;
										}
									}
									else if (packetType == 9)
									{
										if (endVideoTCL == -1)
										{
											endVideoTCL = tc;
										}
										else if ((endVideoTCL - tc) >= shortestTCDuration)
										{
											foundSeek = true;
											seqIdx = i;
											break;
										}
									}
								}
								if (!foundSeek)
									seqIdx = 0;
								AMFPacket seqPacket = (AMFPacket) endPlayPackets.get(seqIdx);

								
								lps.lastSeq = seqPacket.getSeq();
							}
						}

						// Scans the new stream from lastSeq + 1 to its end, advancing lps.lastSeq.
						// Each video key frame met records its seq minus one and a target tc equal
						// to its tc plus the offset, so the newest key frame in the scan wins.
						// Later passes repeat the scan only while no key frame has been recorded.
						if (lps.lastSeq >= 0 && lps.switchVideoKeyFrameSeq < 0 && endPlayPackets != null)
						{
							int endPlayPlaylistPacketCount = endPlayPackets.size();
							if (endPlayPlaylistPacketCount > 0)
							{
				    			AMFPacket startEndPlaylistPacket = (AMFPacket)endPlayPackets.get(0);
				    			long endPlayPlayliststartSeq = startEndPlaylistPacket.getSeq();
				    			
				    			int endPlayPlaylistIndex = lps.lastSeq == -1 ? 0 : ((int)(lps.lastSeq - endPlayPlayliststartSeq + 1));
				    			if (endPlayPlaylistIndex < 0)
				    				endPlayPlaylistIndex = 0;
								
				    			if (endPlayPlaylistIndex < endPlayPlaylistPacketCount)
				    			{
					    			for (int i = endPlayPlaylistIndex; i < endPlayPlaylistPacketCount; i++)
					    			{
					    				AMFPacket packet = (AMFPacket)endPlayPackets.get(i);
				    					long endSeq = packet.getSeq();
										int packetType = packet.getType();
										lps.lastSeq = endSeq;
		
										if (packetType == 9 && FLVUtils.isVideoKeyFrame(packet))
										{
											int firstb = packet.getFirstByte();
											long tc = packet.getAbsTimecode();
		
											lps.switchVideoKeyFrameSeq = endSeq - 1;
											lps.switchTimecodeTarget = tc + lps.switchTimecodeOffset;
										}
					    			}
				    			}
							}
						}
					}

					// After the first key frame, turning video back on waits for a key frame, so
					// video resumes at a key frame.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
					}

					checkWorkBuffer(sendChunkSize);
					// Holds the seq of the last packet the loop examined, including packets
					// dropped by filters. It becomes lastSeq, so the next pass resumes after it.
					long actualFirstSeq = -1;

					I_FRAMEFOR: for (int avIdx = startIndex; avIdx < playPacketCount; avIdx++)
					{
						AMFPacket packet = playPackets.get(avIdx);

						AMFObj sendSrcObj = null;
						long tc = packet.getAbsTimecode();
						sendTC = 0;
						int packetType = packet.getType();

						int packetsSentLen = 0;

						// Once a video packet of the current stream reaches the switch target
						// timecode, the loop stops without sending that packet and playAll moves
						// to the new stream.
						if (lps != null)
						{
							// check if we found the key frame
							if (packetType == 9 && (lps.switchVideoKeyFrameSeq >= 0 && tc >= lps.switchTimecodeTarget) && !lps.switchTimecodeFound)
							{
								lps.switchTimecodeFound = true;
							}
							if (lps.switchTimecodeFound)
							{
								break I_FRAMEFOR;
							}
						}

						switch (packetType)
						{
							case 8:
							{
								if (!receiveAudio)
									break;
								if (dropAudio)
									break;
								// The first packet sent, of any type, fixes firstPacketTC and gets
								// 0; later ones are relative to it. Example: firstPacketTC 50000
								// and tc 50040 give sendTC 40. With sendOriginalTimecodes, 50040
								// is passed through unchanged.
								if (firstPacketTC == -1)
								{
									sendTC = 0;
									firstPacketTC = tc;
								}
								else
									sendTC = tc - firstPacketTC;
								if (sendOriginalTimecodes)
									sendTC = tc;
								// skip packets older than the first sent timecode
								if (sendTC < 0)
									break;
								sendSrcObj = sendAudioObj;
								lastTC = sendTC;
								lastAudioTC = sendTC;
								packetsSentLen = packet.getSize();
								packetsSentInfo[0] += packetsSentLen;
								packetsSentInfo[1]++;
								break;
							}
							case 9:
							{
								int firstByte = packet.getFirstByte();
								int avcCodec = FLVUtils.getVideoCodec(firstByte);
								// With video off, packets of codec ids 7 and 12 still continue, so
								// that only their header is sent below. Packets of other codecs
								// are skipped.
								if (!receiveVideo && avcCodec != 7 && avcCodec != 12)
									break;

								boolean sendPacket = trackerFilter == 7;
								if (!sendPacket)
									sendPacket = testVideoFrame(trackerFilter, firstByte);

								// Frames removed by the filter are counted in slots 6 and 7 but
								// not sent.
								if (!sendPacket)
								{
									packetsSentLen = packet.getSize();
									packetsSentInfo[6] += packetsSentLen;
									packetsSentInfo[7]++;
									break;
								}

								// While waiting for a key frame, every other video frame is
								// dropped. The first key frame ends the wait.
								if (waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(packet))
										break;
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.concat(141 / 45, ""));
									waitForKeyFrame = false;
								}

								if (firstPacketTC == -1)
								{
									sendTC = 0;
									firstPacketTC = tc;
								}
								else
								{
									sendTC = tc - firstPacketTC;
								}
								if (sendOriginalTimecodes)
									sendTC = tc;
								if (sendTC < 0)
									break;

								sendSrcObj = sendVideoObj;
								lastTC = sendTC;
								lastVideoTC = sendTC;

								// The packet is cloned before truncating so the packet in the play
								// list is not altered. The client gets at most the first 5 bytes.
								if (!receiveVideo && (avcCodec == 7 || avcCodec == 12))
								{
									int packetHeaderLen = Math.min(packet.getSize(), 5);
									packet = packet.clone();
									packet.truncatePacket(packetHeaderLen);
								}

								packetsSentLen = packet.getSize();
								packetsSentInfo[2] += packetsSentLen;
								packetsSentInfo[3]++;
								break;
							}
							case 15:
							case 18:
							{
								if (firstPacketTC == -1)
								{
									sendTC = 0;
									firstPacketTC = tc;
								}
								else
									sendTC = tc - firstPacketTC;
								if (sendOriginalTimecodes)
									sendTC = tc;
								// Data packets older than the first sent packet go out at 0 rather
								// than being dropped.
								if (sendTC < 0)
									sendTC = 0;
								sendSrcObj = sendDataObj;
								lastTC = sendTC;
								lastDataTC = sendTC;
								packetsSentLen = packet.getSize();
								packetsSentInfo[4] += packetsSentLen;
								packetsSentInfo[5]++;
								break;
							}
							default:
							{
								// Other packet types are only logged; sendSrcObj stays null, so
								// they are not sent.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.insert("", 15 * 19) + packet.getType());
								break;
							}
						}

						// Rolling window of the last 8 sizes. The oldest slot is subtracted before
						// the new size is stored, so avgPacketSizeTotal always equals the window
						// sum. Sizes of filtered video frames also enter the window.
						if (packetsSentLen > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetsSentLen;
							avgPacketSizes[(int) (avgPacketSizeCount % avgPacketSizes.length)] = packetsSentLen;
							avgPacketSizeCount++;
						}

						if (sendSrcObj != null)
						{
							// send play start
							if (!sentPlayStart)
							{
								// send play stop before new play start
								if (sendPlayStop)
								{
									totalLen += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
									sendPlayStop = false;
								}

								// The start carries the first packet's sendTC. The offset passed
								// is firstPacketTC, or 0 when original timecodes are sent.
								totalLen += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), sendTC, sendOriginalTimecodes ? 0 : firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;

								this.stream.getParent().setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -54 - -32), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.concat(-21 - -59, ""), "", 200, this.stream.getParent().getName());

								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								
								sendDataObj.setNew(true);
								sendAudioObj.setNew(true);
								sendVideoObj.setNew(true);
							}

							// After a switch, the switch notice and the new stream's start
							// metadata come before its first packet.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								totalLen += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), sendTC);

								IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
									provider.onStreamStart(metadataPackets, packet.getAbsTimecode());
									if (metadataPackets.size() > 0)
	        						{
	        							for (AMFPacket metadataPacket : metadataPackets)
	        							{
	        								totalLen += packetOutput(out, this.stream.getParent(), metadataPacket, sendTC, sendDataObj, workBuffer, sendChunkSize);
										}
	        						}
								}
							}
							
							// One tracker per pass spans the source timecodes of the first through
							// the last packet sent.
							if (tracker == null)
							{
								tracker = new LiveTracker();
								tracker.firstTC = tc;
							}

							tracker.lastTC = tc;

							boolean isCodecHeader = false;
							// send packet
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
									provider.onStreamStart(metadataPackets, packet.getAbsTimecode());
									if (metadataPackets.size() > 0)
									{
										Object sendObj = null;
										ResponseFunction sendResp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										sendResp.createSeekMessage(JSON.insert("", 50 + 48));
										sendResp.setSrc(this.stream.getParent().getSrc());
										sendResp.setType(18);
										sendResp.setTimecode(sendTC);

										AMFDataObj amfdataObj = new AMFDataObj();
										amfdataObj.put(JSON.insert("", 107 + 33), new AMFDataItem(JSON.insert("", 96 + 94)));
										sendResp.addBody(amfdataObj);
										totalLen += sendResp.write(out, true, sendChunkSize);

										for (AMFPacket metPacket : metadataPackets)
										{
											totalLen += packetOutput(out, this.stream.getParent(), metPacket, sendTC, sendDataObj, workBuffer, sendChunkSize);
										}
									}
								}
								
								boolean fromCache = true;
								if (extendPacket == null)
								{
									fromCache = false;
									extendPacket = getLastKeyFrame(stream);
								}
								// With video off, no key frame is sent ahead.
								if (!receiveVideo)
									extendPacket = null;

								if (extendPacket != null)
								{
									if (sendFirstVideoFrame)
									{
										playPacket = stream.getVideoCodecConfigPacket(extendPacket.getAbsTimecode());
										
										// send the codec header if the clients sending video codec ids
										if (playPacket != null)
										{
											totalLen += packetOutput(out, this.stream.getParent(), playPacket, sendTC, sendSrcObj, workBuffer, sendChunkSize);
										}
										sendFirstVideoFrame = false;
										isCodecHeader = true;
									}
									
									if (isCodecHeader && isEnhancedSeekCapable)
										totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), extendPacket.getFirstByte(), true), sendTC, sendSrcObj, workBuffer, sendChunkSize);
									
									packetsSentInfo[2] += extendPacket.getSize();
									packetsSentInfo[3]++;
									// The key frame goes on the video channel even when the
									// current packet is audio.
									totalLen += packetOutput(out, this.stream.getParent(), extendPacket, sendTC, sendVideoObj, workBuffer, sendChunkSize);
									sendVideoObj.setNew(true);
									int lastKeyFrameType = FLVUtils.getVideoCodec(extendPacket);
									// With enhanced seek and a key frame picked by instant-on, the
									// video frames between that key frame and the current packet
									// are sent now as well, all stamped with this packet's sendTC.
									// The key-frame wait also ends.
									if (isEnhancedSeekCapable)
									{
										long extendSeq = extendPacket.getSeq();
										int extendIdx = (int) (extendSeq - startSeq + 1);

										if (fromCache)
											waitForKeyFrame = false;

										if (fromCache && extendIdx >= 0 && extendIdx < playPacketCount)
										{

											int sentPPFrames = 0;
											for (int j = extendIdx; j < avIdx; j++)
											{
												AMFPacket extendPacketCandidate = playPackets.get(j);
												if (extendPacketCandidate.getType() == 9)
												{
													// For codec ids 7 and 12 with at least 5 bytes, the
													// frame goes out at the current packet's sendTC, so
													// its own distance from that packet is added to the
													// 3-byte offset at data bytes 2-4. Example:
													// candidate tc 1000, current tc 1200 and offset 40
													// give 40 - 200 = -160. For other codecs, frames of
													// type 3 are skipped.
													if ((lastKeyFrameType == 7 || lastKeyFrameType == 12) && extendPacketCandidate.getSize() >= 5)
													{
														extendPacketCandidate = extendPacketCandidate.clone(true); // copy entire packet
														byte[] extendPacketData = extendPacketCandidate.getData();
														long candidateTC = extendPacketCandidate.getAbsTimecode();

														long timeDiff = candidateTC - packet.getAbsTimecode();
														long videoOffset = FLVUtils.getVideoTimecodeOffset(extendPacketData);
														videoOffset += timeDiff;

														BufferUtils.intToByteArray((int) videoOffset, extendPacketData, 2, 3);
													}
													else
													{
														int frameType = FLVUtils.getFrameType(extendPacketCandidate.getFirstByte());
														if (frameType == 3)
															continue;
													}
													packetsSentInfo[2] += extendPacketCandidate.getSize();
													packetsSentInfo[3]++;
													totalLen += packetOutput(out, this.stream.getParent(), extendPacketCandidate, sendTC, sendVideoObj, workBuffer, sendChunkSize);
													sentPPFrames++;
												}
											}
											
										}
									}
									if (isCodecHeader && isEnhancedSeekCapable)
										totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), extendPacket.getFirstByte(), false), sendTC, sendSrcObj, workBuffer, sendChunkSize);

									isCodecHeader = false;
									
								}

								// Trackers created before this one are now too old for lag
								// estimates. The receive settings are recorded so that later
								// changes are detected.
								trackerStartSeq = tracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
								// Audio toggled after start: switching it on writes a seek notice,
								// and in either direction a silent audio packet is written.
								if (lastReceiveAudio != receiveAudio)
								{
									if (receiveAudio)
										totalLen += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), sendTC);
									// fill in with silent audio
									AMFPacket silentAudioPkt = new AMFPacket(8, stream.getSrc(), 0);
									if (silentAudioPkt != null)
									{
										packetsSentInfo[0] += 0;
										packetsSentInfo[1]++;
										totalLen += packetOutput(out, this.stream.getParent(), silentAudioPkt, sendTC, sendAudioObj, workBuffer, sendChunkSize);
									}
									lastReceiveAudio = receiveAudio;
								}
							}

							// check if audio/video codec packet needs to be sent
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								playPacket = null;
								if (packetType == 8 && sendFirstAudioFrame)
								{
									playPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (playPacket != null)
									{
										packetsSentInfo[0] += 0;
										packetsSentInfo[1]++;
										totalLen += packetOutput(out, this.stream.getParent(), playPacket, sendTC, sendSrcObj, workBuffer, sendChunkSize);
										sendAudioObj.setNew(true);
									}
									
									// send the codec header if the clients sending aac/h264
									playPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
									if (playPacket != null)
										totalLen += packetOutput(out, this.stream.getParent(), playPacket, sendTC, sendSrcObj, workBuffer, sendChunkSize);
									sendFirstAudioFrame = false;
								}
								else if (packetType == 9 && sendFirstVideoFrame)
								{
									playPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									// send the codec header if the clients sending video codec ids
									if (playPacket != null)
										totalLen += packetOutput(out, this.stream.getParent(), playPacket, sendTC, sendSrcObj, workBuffer, sendChunkSize);
									sendFirstVideoFrame = false;
									isCodecHeader = true;
								}
							}
							// After 30 packets of a kind, each packet logs its sendTC, its gap
							// from the previous one, and wt. wt is how many ms the media timeline
							// runs ahead of wall time since the baseline, negative when late.
							if (timecodeDebug != null)
							{
								long nowMs = System.currentTimeMillis();
								if (packetType == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioWallTime = nowMs;
										timecodeDebug.audioFirstTC = sendTC;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = sendTC;
									}
									else
									{
			        					String info = null;
			        					int firstb = packet.getFirstByte() & 0xFF;
			        					String firstBStr = StringUtils.intToHexStr(firstb, 2);
										String pLenStr = StringUtils.intToStr(packet.getSize(), 5);
			
										long dt = (sendTC - timecodeDebug.audioFirstTC);
										long wt = (timecodeDebug.audioWallTime + dt) - nowMs;
										String wtStr = wt + "";
										if (wt > 0)
											wtStr = " " + wt;
										long dtLast = sendTC - timecodeDebug.audioLastTC;
			
										info = JSON.insert("", 78 - 6) + this.stream.getParent().getContextStr() + Base64.concat(13 - 57, "") + firstBStr + JSON.insert("", 207 / 37) + pLenStr + Base64.concat(77 + 119, "") + sendTC + "" + dtLast + "" + nowMs + "" + wtStr;
			
				        				if (isDebugLog)
				        					WMSLoggerFactory.getLogger(null).debug(info);
				        				else
				        					WMSLoggerFactory.getLogger(null).info(info);
				        				
										timecodeDebug.audioLastTC = sendTC;
									}
								}
								else if (packetType == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoWallTime = nowMs;
										timecodeDebug.videoFirstTC = sendTC;
										timecodeDebug.videoLastTC = sendTC;
										timecodeDebug.videoCount++;
									}
									else
									{
			        					String info = null;
			        					int firstb = packet.getFirstByte() & 0xFF;
			        					String firstBStr = StringUtils.intToHexStr(firstb, 2);
										String pLenStr = StringUtils.intToStr(packet.getSize(), 5);
			
										long dt = (sendTC - timecodeDebug.videoFirstTC);
										long wt = (timecodeDebug.videoWallTime + dt) - nowMs;

										String wtStr = wt + "";
										if (wt > 0)
											wtStr = " " + wt;
										long dtLast = sendTC - timecodeDebug.videoLastTC;
			
										info = Base64.concat(1 - -40, "") + this.stream.getParent().getContextStr() + JSON.insert("", 85 + 85) + firstBStr + JSON.insert("", 144 / 31) + pLenStr + JSON.insert("", 809 / 169) + sendTC + "" + dtLast + "" + nowMs + "" + wtStr;
			
				        				if (isDebugLog)
				        					WMSLoggerFactory.getLogger(null).debug(info);
				        				else
				        					WMSLoggerFactory.getLogger(null).info(info);
										timecodeDebug.videoLastTC = sendTC;
									}
								}
							}

							// write out packets
							if (isCodecHeader && isEnhancedSeekCapable)
								totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), sendTC, sendSrcObj, workBuffer, sendChunkSize);
							
							totalLen += packetOutput(out, this.stream.getParent(), packet, sendTC, sendSrcObj, workBuffer, sendChunkSize);
							
							if (isCodecHeader && isEnhancedSeekCapable)
								totalLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), sendTC, sendSrcObj, workBuffer, sendChunkSize);


						}
						actualFirstSeq = packet.getSeq();
						// stop once the requested play length is reached
						if (playLen > 0 && sendTC >= Math.round(playLen))
						{
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.insert("", 63 * 15), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							totalLen += this.stream.getParent().sendPlayStatus(out, sendTC, 2, 0, 0);

							totalLen += this.stream.getParent().sendPlayStop(out, sendTC, this.stream.getParent().getName());
							
							playlistEnd = true;
							
							break I_FRAMEFOR;
						}
					}
					// Masks 0 and 1 drop inter frames, so the next pass must resume at a key
					// frame.
					if (trackerFilter == 0 || trackerFilter == 1)
						waitForKeyFrame = true;
					if (actualFirstSeq != -1)
						lastSeq = actualFirstSeq;
				}
			}
			long minDWrite = 0;
			// Reference writes are decided from the average of the 8-slot window once more than 16
			// sizes have been recorded. Example: an average of 400 with threshold 500 turns
			// reference writes off. A threshold of 0 or less leaves the setting unchanged.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				minDWrite = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = minDWrite >= referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				long sendTime = System.currentTimeMillis();
				long lastSendDiff = lastSendTime == -1 ? 0 : sendTime - lastSendTime;
				lastSendTime = sendTime;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.concat(14 - 43, "") + this.stream.getParent().getClientId() + Base64.concat(25 * 15, "") + totalLen + "" + minDWrite + Base64.concat(3 + 56, "") + trackerFilter + Base64.concat(56 + 44, "") + lastSendDiff + JSON.insert("", 23 * 55) + behindTC + JSON.insert("", 794 / 175) + referenceWrite);
			}

			// Hands this pass's tracker to the listener's pending tracker. A later pass reads it
			// back through getLastTracker to estimate lag.
			if (tracker != null)
			{
				tracker.totalLen = totalLen;
				lastSentLiveTracker = tracker;

				listener.getPendingTracker().putInfo(trackerKey, tracker);
			}
		}

		return totalLen;
	}

	/**
	 * playLen 0 shows a single key frame. Any other value, including the default -1, plays live.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{
		if (playLen == 0) // play a single key frame
		{
			return playKeyFrame(stream, out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo);
		}
		else
		{
			return playAll(stream, out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo);
		}
	}

	/**
	 * Resolves the source stream by the client stream's current name on each call, so a rename
	 * made by a switch takes effect on the next pass. Returns 0 when the stream is closed or not
	 * found.
	 */
	public int play(OutputStream out, AMFObj sendAudioObj, AMFObj sendVideoObj, AMFObj sendDataObj, long[] packetsSentInfo)
	{

		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		// look up the source stream by name
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			totalLen += play(stream, out, sendAudioObj, sendVideoObj, sendDataObj, packetsSentInfo);
		}

		return totalLen;
	}

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	/**
	 * Reports the stream-not-found event at most once until resetInternal re-arms
	 * sendStreamNotFound. Returns whether the source exists.
	 */
	public boolean play()
	{
		// look up the source stream by name
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;
		return stream == null ? false : true;
	}

	public void pause(int pauseState, long tc)
	{
	}

	public void pauseRaw(int pauseState, long tc)
	{

	}

	public void seek(int tc)
	{

	}

	/**
	 * Clears only the read position; the other flags stay until a reset.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Returns the player to its state before play, under lock. With newStream set, lastSeq jumps
	 * to the source's newest packet, so playback begins with packets that arrive after the reset,
	 * unless instant-on rewinds on the first pass.
	 */
	protected void resetInternal(boolean keepClientStream, boolean newStream)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;

			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			// Any pending switch is dropped.
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (newStream)
			{
				// look up the source stream by name
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					// continue after the last packet already in the stream
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}

	/**
	 * Logs and notifies the stop once if a play start was recorded. The reset then leaves lastSeq
	 * at -1, so the next pass starts at the head of the buffered list.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 661 / 144), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.insert("", 107 - 65), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}

	/**
	 * Same stop handling as resetNoLookup, but the reset places lastSeq at the source's newest
	 * packet.
	 */
	public void reset(boolean keepClientStream)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(11 * 55, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.insert("", 54 - 33), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(keepClientStream, true);
	}

	/**
	 * Only records the request. When the stream type's property is set, the name is first mapped
	 * through the media caster utilities. Planning and the switch itself happen in later
	 * playAllInternal and playAll passes.
	 */
	public void switchName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
		IMediaStream thisStream = stream.getParent();
		IApplicationInstance appInstance = thisStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		
		boolean useStreamIDMap = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			useStreamIDMap = streamDef.getProperties().getPropertyBoolean(Base64.concat(55 * 31, ""), useStreamIDMap);
		}
		if (useStreamIDMap)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, thisStream.getClient(), streamName);
		liveSwitch.set(new LivePlayerSwitch(streamName, publishedName, playerTransition));
	}

	/**
	 * Stores the play window. playLen 0 selects single key frame play in play(); a positive value
	 * stops playback once sendTC reaches it.
	 */
	public void setName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playerTransition;
	}

	public void stopName(String streamName, String publishedName, String streamExt, String queryStr, double playStart, double playLen, int playerTransition)
	{
	}

	public void interruptPlay()
	{

	}

	public void startPlay()
	{

	}

	public void switchPlay()
	{

	}

	/**
	 * Publishes lastTC, clamped to 0 before anything was sent, as a global log value unless one is
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long thisTc = lastTC;
		if (thisTc < 0)
			thisTc = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.insert("", 889 / 234)))
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -56 - -12), new Long(thisTc));
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0L;
	}

	/**
	 * Updated only on passes that had packets to send. It is 0 when such a pass found no usable
	 * tracker.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	/**
	 * Relative send timecodes, or original ones when those are enabled. Each is -1 before any
	 * packet of that kind.
	 */
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	/**
	 * Frame mask from the last lag estimate; 7 means no video frames were dropped.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;

	}
}
