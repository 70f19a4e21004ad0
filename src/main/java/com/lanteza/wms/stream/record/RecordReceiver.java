/*
 * Collects the audio, video and data packets of one media stream, which can arrive in fragments,
 * and hands them in batches to a MediaStreamRecordWriter that runs on a one-thread executor. Each
 * add*Data call fills a buffer until the declared size is reached. The matching finish* method
 * then stores the packet with its time relative to the previous packet of its kind and calls
 * commitByTime. commitByTime moves packets that have waited long enough into a CommitData batch,
 * and queueToWriter turns that batch into lists for the writer. publish drains everything with
 * commitPending, waits for the writer, keeps its duration and resets state. Commits are skipped
 * until startPublishing sets publishing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default minimum wait in milliseconds before commitByTime moves a packet out; the larger of
	 * this and the stream buffer time is used.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each packet queue; once a queue holds this many, further packets of that kind
	 * are dropped.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	/**
	 * One complete packet: timestamp is the absolute timecode, relativeTime the gap to the
	 * previous packet of the same kind (or the timecode itself for the first one), and receivedAt
	 * the wall-clock time commitByTime measures waits against.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1L;
		long relativeTime = -1L;
		long receivedAt = -1L;

		/**
		 * type stays -1 for audio and video; only data packets get the stream's data type.
		 */
		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime, int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.relativeTime = relativeTime;
			this.type = type;
			this.receivedAt = System.currentTimeMillis();
		}

		public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime)
		{
			 this(buffer,  timestamp, relativeTime,-1);
		}

	}
	/**
	 * One batch of packets for queueToWriter, with each kind in the order it was taken from the
	 * queues.
	 */
	class CommitData
	{
		/**
		 * These lists stay null until a packet is added, so isInited tells whether the batch has
		 * anything to write.
		 */
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;

		boolean initialized = false;

		/**
		 * Timestamp of the first packet added of any kind; queueToWriter uses it as baseTime only
		 * for the first batch after a reset.
		 */
		long firstTimestamp = -1;

		public CommitData()
		{
		}

		/**
		 * Creates the lists only once, so later adds keep earlier packets.
		 */
		public void init()
		{
			if (!initialized)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				initialized = true;
			}
		}

		public void addAudio(RecordPacket packet)
		{
			init();
			audio.add(packet);
			// Only the first packet added sets firstTimestamp; later packets leave it unchanged.
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addVideo(RecordPacket packet)
		{
			init();
			video.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addData(RecordPacket packet)
		{
			init();
			data.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public boolean isInited()
		{
			return initialized;
		}
	}

	IMediaStream mediaStream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;

	/**
	 * Pending packets per kind, oldest first; lock guards swapping and draining them.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object lock = new Object();

	/**
	 * -1 means no packet of that kind has finished yet, which makes the next one the origin frame.
	 */
	private long lastAudioTimestamp = -1L;
	private long lastVideoTimestamp = -1L;
	private long lastDataTimestamp = -1L;
	/**
	 * True until the first batch after a reset is queued; passed to the writer as its init flag.
	 */
	private boolean firstCommit = true;
	/**
	 * Whether the first timecode of that kind has already been shifted by baseTime in
	 * queueToWriter.
	 */
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	/**
	 * -1 until the first batch sets it from CommitData.firstTimestamp.
	 */
	private long baseTime = -1;
	/**
	 * Cleared when a new writer is created and set from the writer when publish ends.
	 */
	private long duration = 0;
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards the two codec ids, which are written while packets arrive and read through the
	 * getters.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debugLogging = false;

	/**
	 * One flag for all three queues, so only the first overflow after a reset is logged.
	 */
	private boolean warnOnFull = true;

	public RecordReceiver(IMediaStream stream)
	{
		this.mediaStream = stream;
	}

	/**
	 * Reads three integer/boolean overrides from the stream properties; without properties the
	 * defaults stay. A maxWaitingPackets of 0 or less turns off the queue cap, since every check
	 * requires it to be above 0.
	 */
	public void init()
	{
		recording = true;

		WMSProperties props = mediaStream.getProperties();
		if (props != null)
		{
			debugLogging = props.getPropertyBoolean(JSON.insert("", 22 - 25), debugLogging);
			maxWaitingPackets = props.getPropertyInt(JSON.insert("", 19 * 31), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.insert("", 63 * 57), chunkTime);
		}
	}

	/**
	 * One core and one maximum thread over an unbounded queue, so submitted writer runs execute
	 * one after another; a new pool is made after shutdownExecutor clears the field.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * shutdown lets submitted tasks finish; the field is cleared even if the call throws, so the
	 * next getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 15 - 54) + ex.toString());
			}
		}
		executor = null;
	}

	/**
	 * The writer is picked from the virtual host's writers by the stream's lowercased extension.
	 * versionFile and waitForVideoKeyFrame are copied here, so changing them affects only writers
	 * created later.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
	{
		String name = mediaStream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), name, mediaStream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	/**
	 * If the last publish ended, old queues and writers are dropped before recording again.
	 */
	public void startPublishing()
	{
		if (!recording)
			this.resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Queues are replaced under lock rather than cleared. Nulling both writers makes the next
	 * ensureWriter create new ones. Partial fragment buffers, codec ids and duration are left as
	 * they are.
	 */
	public void resetRecord()
	{
		synchronized (lock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		warnOnFull = true;

		lastAudioTimestamp = -1L;
		lastVideoTimestamp = -1L;
		lastDataTimestamp = -1L;
		firstCommit = true;
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		baseTime = -1;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing once a media writer exists. If creation throws, the error is logged, and the
	 * next call tries again while mediaWriter is still null.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);

			duration = 0L;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 49 - 25), ex);
		}
	}

	/**
	 * Drops any unfinished video buffer with a warning, so the next fragment starts a new packet.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(102 + 72, ""));
			videoBuffer = null;
		}
	}

	/**
	 * size is the full packet length and len the bytes in this fragment. Example: size 1000 with
	 * fragments of 600 and 400 leaves position 600, then reaches 1000 and finishes the packet with
	 * the last fragment's timecode. A fragment that overflows size makes put throw, and the error
	 * is logged.
	 */
	public void addVideoData(byte[] buffer, int bpos, int len, int size, long timecode)
	{
		ensureWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(size);
			videoBuffer.put(buffer, bpos, len);

			if (videoBuffer.position() == size)
			{
				// get the video codec id
				if (size > 0)
				{
					// The video codec id is the low nibble of the first byte, e.g. 0x17 gives 7.
					int id = videoBuffer.get(0) & 0x0F;
					synchronized(codecLock)
					{
						videoCodecId = id;
					}
				}

				finishVideoPacket(timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 609 / 94), ex);
		}
	}

	/**
	 * Drops any unfinished data buffer with a warning before a new data packet begins.
	 */
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1158 / 221));
			dataBuffer = null;
		}
	}

	/**
	 * Fills the buffer the same way as addVideoData. A complete packet is then read as an AMF
	 * list. If it is a metadata message naming two fixed strings, its entries go to the media
	 * writer and the packet is not queued.
	 */
	public void addDataData(byte[] buffer, int bpos, int len, int size, long timecode)
	{
		ensureWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(size);
			dataBuffer.put(buffer, bpos, len);

			if (dataBuffer.position() == size)
			{
				boolean sendPacket = true;

				try
				{
					// flip sets the limit to the filled size and the position back to 0 before the
					// backing array is read.
					dataBuffer.flip();
					byte[] rawData = dataBuffer.array();
					if (rawData != null && rawData.length > 0)
					{
						int startOffset = 0;
						// A leading zero byte is skipped so AMF parsing starts at the first value.
						if (rawData[0] == 0x00)
							startOffset++;
						AMFDataList dataList = new AMFDataList(rawData, startOffset, rawData.length - startOffset);
						// AMF type 2 is a string, 3 an object, 8 a mixed array
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
						{
							String name = dataList.getString(0);
							String atName = dataList.getString(1);
							// Only a list whose first two strings match both constants is treated
							// as metadata; any other data packet is queued.
							if (name.equals(JSON.insert("", 60 - 13)) && atName.equals(Base64.concat(180 / 31, "")))
							{
								sendPacket = false;
								AMFData itemData = dataList.get(2);
								// Object and mixed-array payloads are copied key by key; a third
								// entry of any other type is dropped without being written.
								if (itemData.getType() == 3)
								{
									AMFDataObj amfOnMetaData = (AMFDataObj)itemData;
									Iterator<String> keys = amfOnMetaData.getKeys().iterator();
									while (keys.hasNext())
									{
										String key = keys.next();
										AMFData amfValue = amfOnMetaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, amfValue);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray amfOnMetaData = (AMFDataMixedArray)itemData;
									Iterator<String> keys = amfOnMetaData.getKeys().iterator();
									while (keys.hasNext())
									{
										String key = keys.next();
										AMFData amfValue = amfOnMetaData.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, amfValue);
									}
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A parse failure leaves sendPacket true, so the packet is still queued as
					// ordinary data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.concat(1063 / 200, ""), ex);
				}

				if (sendPacket)
				{
					finishDataPacket(timecode, mediaStream.getDataType());
				}
				else
				{
					// finishDataPacket is skipped for metadata, so the buffer is cleared here for
					// the next packet.
					dataBuffer = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 65 + 66), ex);
		}
	}

	/**
	 * Drops any unfinished audio buffer with a warning before a new audio packet begins.
	 */
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat(220 / 41, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Unlike video and data, an empty fragment is allowed. A size of 0 completes at once (position
	 * 0 equals size 0) and queues an empty packet without updating the codec id.
	 */
	public void addAudioData(byte[] buffer, int bpos, int len, int size, long timecode)
	{
		ensureWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(size);

			if (len > 0)
				audioBuffer.put(buffer, bpos, len);

			if (audioBuffer.position() == size)
			{
				// get the audio codec id
				if (size > 0)
				{
					// The audio codec id is the high nibble of the first byte, e.g. 0xAF gives 10.
					int id = (audioBuffer.get(0) >> 4) & 0x0F;
					synchronized(codecLock)
					{
						audioCodecId = id;
					}
				}

				finishAudioPacket(timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 929 / 168), ex);
		}
	}

	/**
	 * Turns the absolute timecode into a gap from the previous video packet. Example: timecodes
	 * 1000 then 1040 give relativeTime 1000 for the origin frame, then 40. The clock advances even
	 * when the packet is dropped or not recorded.
	 */
	private final void finishVideoPacket(long timecode)
	{
		boolean originFrame = false;

		// update the last video clock.  the origin frame can be 0
		long relativeTime = 0;
		if (lastVideoTimestamp == -1)
			originFrame = true;
		else
			relativeTime = timecode - lastVideoTimestamp;

		if (originFrame)
			relativeTime = timecode;

		// update the last clock with the absolute time of the current video packet
		lastVideoTimestamp = timecode;

		if (recording)
		{
			// Rewinding puts the position at 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			// A full queue drops this packet but commitByTime still runs, so queued packets can
			// drain.
			if (maxWaitingPackets > 0 && videoPackets.size() >= maxWaitingPackets)
			{
				if (maxWaitingPackets > 0 && warnOnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class)
						.warn(JSON.insert("", 851 / 252) + mediaStream.getContextStr() + JSON.insert("", 116 + 97) + maxWaitingPackets + "" + videoPackets.size());
					warnOnFull = false;
				}
			}
			else
			{
				RecordPacket packet = new RecordPacket(videoBuffer, timecode, relativeTime);
				videoPackets.add(packet);
			}
			commitByTime(-1, relativeTime, -1);
		}
		// Cleared in every case so the next fragment allocates a new buffer.
		videoBuffer = null;
	}

	/**
	 * Same timing rules as finishVideoPacket; type is stored so the writer gets each data packet's
	 * type.
	 */
	private final void finishDataPacket(long timecode, int type)
	{
		boolean originFrame = false;

		// update the last data clock.  the origin frame can be 0
		long relativeTime = 0;
		if (lastDataTimestamp == -1)
			originFrame = true;
		else
			relativeTime = timecode - lastDataTimestamp;

		if (originFrame)
			relativeTime = timecode;

		// update the last clock with the absolute time of the current data packet
		lastDataTimestamp = timecode;

		if (recording)
		{
			dataBuffer.rewind();
			if (maxWaitingPackets > 0 && dataPackets.size() >= maxWaitingPackets)
			{
				if (maxWaitingPackets > 0 && warnOnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class)
						.warn(Base64.concat(17 + 32, "") + mediaStream.getContextStr() + JSON.insert("", 55 * 35) + maxWaitingPackets + "" + dataPackets.size());
					warnOnFull = false;
				}
			}
			else
			{
				RecordPacket packet = new RecordPacket(dataBuffer, timecode, relativeTime, type);
				dataPackets.add(packet);
			}
			commitByTime(-1, -1, relativeTime);
		}
		dataBuffer = null;
	}

	/**
	 * Same timing rules as finishVideoPacket. Here the size check and the add both run under lock.
	 */
	private final void finishAudioPacket(long timecode)
	{
		boolean originFrame = false;

		// update the last audio clock.  the origin frame can be 0
		long relativeTime = 0;
		if (lastAudioTimestamp == -1)
			originFrame = true;
		else
			relativeTime = timecode - lastAudioTimestamp;

		if (originFrame)
			relativeTime = timecode;

		// update the last clock with the absolute time of the current audio packet
		lastAudioTimestamp = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			synchronized (lock)
			{
				if (maxWaitingPackets > 0 && audioPackets.size() >= maxWaitingPackets)
				{
					if (maxWaitingPackets > 0 && warnOnFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class)
							.warn(JSON.insert("", 35 * 13) + mediaStream.getContextStr() + JSON.insert("", 10 + 87) + maxWaitingPackets + "" + audioPackets.size());
						warnOnFull = false;
					}
				}
				else
				{
					RecordPacket packet = new RecordPacket(audioBuffer, timecode, relativeTime);
					audioPackets.add(packet);
				}
			}
			commitByTime(relativeTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Drains every queue into one batch, merging by head timestamp. On a tie data goes first, then
	 * audio, then video. Example: audio and video heads at 100 and data at 120 take audio, then
	 * video, then data. The batch is queued with force true.
	 */
	private final void commitPending()
	{
		ensureWriter();

		MediaStreamRecordWriter writer = recordWriter;

		boolean doCommit = true;
		synchronized (lock)
		{
			int acount = audioPackets.size();
			int vcount = videoPackets.size();
			int dcount = dataPackets.size();
			// Nothing is committed while not publishing, with no writer, or when all three queues
			// are empty.
			if (!publishing || writer == null || (acount <= 0 && (vcount <= 0 && dcount <= 0)))
			{
				doCommit = false;
			}
		}
		if (!doCommit)
			return;

		CommitData cd = new CommitData();

		// take all pending packets from the queues in timestamp order
		synchronized (lock)
		{
			try
			{
				int acount = audioPackets.size();
				int vcount = videoPackets.size();
				int dcount = dataPackets.size();
				long at = Long.MAX_VALUE;
				long vt = Long.MAX_VALUE;
				long dt = Long.MAX_VALUE;
				while (acount > 0 || vcount > 0 || dcount > 0)
				{
					if (acount > 0)
						at = audioPackets.get(0).timestamp;
					else
						at = Long.MAX_VALUE;
					if (vcount > 0)
						vt = videoPackets.get(0).timestamp;
					else
						vt = Long.MAX_VALUE;
					if (dcount > 0)
						dt = dataPackets.get(0).timestamp;
					else
						dt = Long.MAX_VALUE;

					if (dcount > 0 && dt <= vt && dt <= at)
					{
						RecordPacket packet = dataPackets.remove(0);
						dcount--;
						cd.addData(packet);
					}
					else if (acount > 0 && at <= vt && at <= dt)
					{
						RecordPacket packet = audioPackets.remove(0);
						acount--;
						cd.addAudio(packet);
					}
					else if (vcount > 0 && vt <= at && vt <= dt)
					{
						RecordPacket packet = videoPackets.remove(0);
						vcount--;
						cd.addVideo(packet);
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.concat(57 - -50, ""), ex);
			}
		}

		// if there are packets to save, queue them
		if (cd.isInited())
		{
			boolean force = true;
			boolean init = firstCommit;
			firstCommit = false;
			queueToWriter(writer, cd, init, force);
		}
	}

	/**
	 * Runs after each finished packet and takes only packets that have waited long enough.
	 * bufferTime is the larger of chunkTime and the stream buffer time. Example: 5000 and 3000
	 * give 5000, and bufferTimeMax is 7500.
	 */
	private final void commitByTime(long arelativeTime, long vrelativeTime, long drelativeTime)
	{
		ensureWriter();

		MediaStreamRecordWriter writer = recordWriter;

		boolean doCommit = true;
		synchronized (lock)
		{
			int acount = audioPackets.size();
			int vcount = videoPackets.size();
			int dcount = dataPackets.size();
			if (!publishing || writer == null || (acount <= 0 && (vcount <= 0 && dcount <= 0)))
			{
				doCommit = false;
			}
		}
		if (!doCommit)
			return;

		int bufferTime = Math.max(chunkTime, mediaStream.getBufferTime());
		int bufferTimeMax = (bufferTime * 3) / 2;

		// One clock reading is used for both passes, so waits are measured against the same
		// instant.
		long wt = System.currentTimeMillis();
		CommitData cd = new CommitData();

		// take packets in timestamp order that have waited longer than the buffer time
		synchronized (lock)
		{
			try
			{
				int acount = audioPackets.size();
				int vcount = videoPackets.size();
				int dcount = dataPackets.size();
				long aq = 0;
				long vq = 0;
				long dq = 0;
				long at = Long.MAX_VALUE;
				long vt = Long.MAX_VALUE;
				long dt = Long.MAX_VALUE;
				// First pass: take the packet with the lowest head timestamp while its wait
				// exceeds bufferTime. The first too-recent head stops the pass, even if other
				// queues hold older packets.
				while (acount > 0 || vcount > 0 || dcount > 0)
				{
					aq = 0;
					vq = 0;
					dq = 0;
					if (acount > 0)
						aq = wt - audioPackets.get(0).receivedAt;
					if (vcount > 0)
						vq = wt - videoPackets.get(0).receivedAt;
					if (dcount > 0)
						dq = wt - dataPackets.get(0).receivedAt;

					if (acount > 0)
						at = audioPackets.get(0).timestamp;
					else
						at = Long.MAX_VALUE;
					if (vcount > 0)
						vt = videoPackets.get(0).timestamp;
					else
						vt = Long.MAX_VALUE;
					if (dcount > 0)
						dt = dataPackets.get(0).timestamp;
					else
						dt = Long.MAX_VALUE;

					if (dcount > 0 && dt <= vt && dt <= at)
					{
						if (dq > bufferTime)
						{
							RecordPacket packet = dataPackets.remove(0);
							dcount--;
							cd.addData(packet);
						}
						else
						{
							break;
						}
					}
					else if (acount > 0 && at <= vt && at <= dt)
					{
						if (aq > bufferTime)
						{
							RecordPacket packet = audioPackets.remove(0);
							acount--;
							cd.addAudio(packet);
						}
						else
						{
							break;
						}
					}
					else if (vcount > 0 && vt <= at && vt <= dt)
					{
						if (vq > bufferTime)
						{
							RecordPacket packet = videoPackets.remove(0);
							vcount--;
							cd.addVideo(packet);
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.insert("", 8 - -46), ex);
			}
		}

		// then flush the oldest packets while any queue has waited past the maximum
		synchronized (lock)
		{
			try
			{
				int acount = audioPackets.size();
				int vcount = videoPackets.size();
				int dcount = dataPackets.size();
				long aq = 0;
				long vq = 0;
				long dq = 0;
				// Second pass: while any head has waited more than bufferTimeMax, take the head
				// that has waited longest, whatever its timestamp. Example: audio waiting 8000 ms
				// and video 2000 ms takes audio. When no packet is over the limit, every wait is
				// at most the maximum and the loop stops.
				while (acount > 0 || vcount > 0 || dcount > 0)
				{
					aq = 0;
					vq = 0;
					dq = 0;
					if (acount > 0)
						aq = wt - audioPackets.get(0).receivedAt;
					if (vcount > 0)
						vq = wt - videoPackets.get(0).receivedAt;
					if (dcount > 0)
						dq = wt - dataPackets.get(0).receivedAt;

					if (aq <= bufferTimeMax && vq <= bufferTimeMax && dq <= bufferTimeMax)
					{
						break;
					}
					else if (dcount > 0 && dq >= vq && dq >= aq)
					{
						RecordPacket packet = dataPackets.remove(0);
						dcount--;
						cd.addData(packet);
					}
					else if (acount > 0 && aq >= vq && aq >= dq)
					{
						RecordPacket packet = audioPackets.remove(0);
						acount--;
						cd.addAudio(packet);
					}
					else if (vcount > 0 && vq >= aq && vq >= dq)
					{
						RecordPacket packet = videoPackets.remove(0);
						vcount--;
						cd.addVideo(packet);
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.concat(17 - -19, ""), ex);
			}
		}

		// if there are packets to save, queue them
		if (cd.isInited())
		{
			// Packets taken by time are queued with force false, unlike the full drain in
			// commitPending.
			boolean force = false;
			boolean init = firstCommit;
			firstCommit = false;
			queueToWriter(writer, cd, init, force);
		}
	}

	/**
	 * Builds parallel lists of buffers and timecodes per kind, plus data types, and hands them to
	 * the writer. Only the first packet of each kind after a reset is shifted by baseTime and
	 * clamped at 0. Later packets keep their gap to the previous one. Example: baseTime 1000 turns
	 * a first audio relativeTime of 1000 into 0 and a first video of 1020 into 20.
	 */
	private final void queueToWriter(MediaStreamRecordWriter writer, CommitData cd, boolean init, boolean force)
	{
		try
		{
			if (baseTime < 0)
				baseTime = cd.firstTimestamp;

			List<Object> audioBufferList = new ArrayList<Object>();
			List<Object> videoBufferList = new ArrayList<Object>();
			List<Object> dataBufferList = new ArrayList<Object>();

			List<Long> audioTimecodeList = new ArrayList<Long>();
			List<Long> videoTimecodeList = new ArrayList<Long>();
			List<Long> dataTimecodeList = new ArrayList<Long>();

			List<Integer> dataTypeList = new ArrayList<Integer>();

			for (int j = 0; j < 3; j++)
			{
				List<RecordPacket> packets = null;

				switch (j)
				{
					case 0:
						packets = cd.audio;
						break;
					case 1:
						packets = cd.video;
						break;
					case 2:
						packets = cd.data;
						break;
				}

				// The order of j fixes the list order; each batch passed here has its lists
				// created, because it is queued only when isInited is true.
				if (packets.size() > 0)
				{
					Iterator<RecordPacket> it = packets.iterator();
					while (it.hasNext())
					{
						RecordPacket packet = it.next();
						long timecode = packet.relativeTime;
						switch (j)
						{
							case 0:
							{
								if (!audioBaseSet)
								{
									timecode = timecode - baseTime;
									if (timecode < 0)
										timecode = 0;
									audioBaseSet = true;
								}
								audioBufferList.add(packet.buffer);
								audioTimecodeList.add(new Long(timecode));
								break;
							}
							case 1:
							{
								if (!videoBaseSet)
								{
									timecode = timecode - baseTime;
									if (timecode < 0)
										timecode = 0;
									videoBaseSet = true;
								}
								videoBufferList.add(packet.buffer);
								videoTimecodeList.add(new Long(timecode));
								break;
							}
							case 2:
							{
								if (!dataBaseSet)
								{
									timecode = timecode - baseTime;
									if (timecode < 0)
										timecode = 0;
									dataBaseSet = true;
								}
								dataBufferList.add(packet.buffer);
								dataTimecodeList.add(new Long(timecode));
								dataTypeList.add(new Integer(packet.type));
								break;
							}
						}
					}
				}
			}

			// The debug line reads the queue sizes under lock because other threads may be
			// changing them.
			synchronized (lock)
			{
				if (debugLogging)
				{
					int bufferTime = Math.max(chunkTime, mediaStream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.insert("", 913 / 177) +
						init + "" + force + Base64.concat(49 - -9, "") + bufferTime + "" + mediaStream.getBufferTime() + JSON.insert("", -46 - -15) +
						audioBufferList.size() + "" + audioTimecodeList.size() + "" +
						videoBufferList.size() + "" + videoTimecodeList.size() + "" +
						dataBufferList.size() + "" + dataTimecodeList.size() + "" + dataTypeList.size() + JSON.insert("", 33 + 79) +
						audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// Adding and starting happen under the writer's monitor, the one publish waits on.
			// Setting running before execute stops a second call from submitting the same writer
			// twice.
			synchronized (writer)
			{
				writer.add(audioBufferList, videoBufferList, dataBufferList, audioTimecodeList, videoTimecodeList, dataTimecodeList, dataTypeList, init, force);
				if (!writer.isRunning())
				{
					writer.setRunning(true);
					getExecutor().execute(writer);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.concat(105 - 48, ""), ex);
		}
	}

	/**
	 * Bytes still needed to finish the current audio packet; with no packet in progress it is the
	 * whole size. Example: size 1000 with 600 buffered gives 400.
	 */
	public int getAudioMissing(int size)
	{
		int missing = size;
		if (audioBuffer != null)
			missing = size - audioBuffer.position();
		return missing;
	}

	/**
	 * Same as getAudioMissing for the video buffer.
	 */
	public int getVideoMissing(int size)
	{
		int missing = size;
		if (videoBuffer != null)
			missing = size - videoBuffer.position();
		return missing;
	}

	/**
	 * Same as getAudioMissing for the data buffer.
	 */
	public int getDataMissing(int size)
	{
		int missing = size;
		if (dataBuffer != null)
			missing = size - dataBuffer.position();
		return missing;
	}

	/**
	 * Drains every queue, then waits on the writer's monitor if the writer reports running, stops
	 * the executor and keeps the writer's duration. The finally block stops recording and resets
	 * state even after an error, so packets are not recorded again until startPublishing.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter writer = recordWriter;
			if (recording)
				commitPending();
			if (writer != null)
			{
				synchronized (writer)
				{
					if (writer.isRunning())
						writer.wait();
				}
				shutdownExecutor();
				duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.concat(-33 - 4, ""), e);
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void updateLoggingValues()
	{
		// Runs only when a global log value is set. On a match with a fixed string it stores the
		// stream file's path, its last path segment, its size (0 if missing) and the duration in
		// seconds. Otherwise it stores zeroes for two values.
		String mode = (String)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 62 - -48));
		if (mode != null)
		{
			if (mode.equals(Base64.concat(75 + 6, "")))
			{
				File sf = mediaStream.getStreamFileForRead();
				String path = sf.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(416 / 105, ""), path);
				String[] fspaths = path.split(Base64.concat(51 - -12, ""));
				String filename = "";
				// The last segment of the split path is used as the file name, and it is stored
				// only when not empty.
				if (fspaths.length > 0)
					filename = fspaths[fspaths.length - 1];
				if (filename.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 57 * 31), filename);
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(42 - 24, ""), sf.exists() ? sf.length() : 0L);
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 594 / 86), (double)((double)duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(19 * 29, ""), new Long(0L));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(41 * 61, ""), new Double(0.0));
			}
		}
	}

	/**
	 * Duration in seconds, e.g. 12500 ms gives 12.5.
	 */
	public double length()
	{
		return (double)duration / 1000.0;
	}

	/**
	 * 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long filesize = 0L;
		File f = mediaStream.getStreamFileForRead();
		if (f != null)
			filesize = (f.exists() ? f.length() : 0L);
		return filesize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The codec ids start at -1 and are replaced by the packets' header bytes or by the setters
	 * below, all under codecLock.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	
}
