/*
 * Records a live stream into a file by repeatedly copying new packets from the stream's
 * play-packet list into an IMediaWriter. startRecording resets the counters, creates the writer
 * and starts a daemon LiveStreamRecorderWorker; each call to work() then resumes after the last
 * sequence it handled, picks a starting packet the first time, rebases timecodes and batches
 * buffers in WriterContext before flushing them. onPublish and onUnPublish reopen or close the
 * writer and carry the timecode on, so a republished stream continues in the same file. work(),
 * resetState, stopWorker's quit and the publish callbacks all synchronize on writeLock, which
 * keeps the shared state consistent between the worker and the stream callbacks.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	/**
	 * The class object passed to WMSLoggerFactory.getLogger on each log call.
	 */
	private static final Class<LiveStreamRecorderMediaWriter> logger = LiveStreamRecorderMediaWriter.class;

	/**
	 * Added to every rebased timecode; resetState sets it to the last outputTimecode so output
	 * keeps rising across publishes.
	 */
	private long timecodeOffset = 0;
	/**
	 * -1 means no starting packet has been chosen yet; otherwise the absolute timecode subtracted
	 * from each written packet.
	 */
	private long startTimecode = -1;
	private boolean waitForVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed, or -1, used to find where the next pass resumes
	 * in the play list.
	 */
	private long lastSequence = -1;
	private long outputTimecode = -1;
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	boolean newSegment = true;

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * Batches one pass of packets in parallel lists, where index i of a buffer list pairs with
	 * index i of its timecode list, and pendingCount counts entries across all three kinds.
	 */
	class WriterContext
	{
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		LiveStreamRecorderMediaWriter recorder = LiveStreamRecorderMediaWriter.this;
		int pendingCount;

		public void addAudio(ByteBuffer buf, long timecode)
		{
			audioBuffers.add(buf);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer buf, long timecode)
		{
			videoBuffers.add(buf);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer buf, long timecode)
		{
			dataBuffers.add(buf);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * Writes only when a writer exists and something is pending or the file is being closed,
		 * but always clears the lists, so packets queued while mediaWriter is null are dropped.
		 */
		final void flush(boolean closeFile)
		{
			if (recorder.mediaWriter != null && (pendingCount > 0 || closeFile))
			{
				recorder.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, recorder.newSegment,
						closeFile);
				// Only the first write after resetState or construction is marked as a new
				// segment.
				recorder.newSegment = false;
			}
			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	/**
	 * After this, work() returns early until createMediaWriter runs again.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	/**
	 * Needs stream set and mediaWriterType chosen; the append flag goes on the stream before the
	 * factory builds the writer from it.
	 */
	private final void createMediaWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
	}

	/**
	 * quit is sent under writeLock, but the polling wait happens outside it, so a worker blocked
	 * on writeLock inside work() can still finish its pass and stop.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
		{
			if (worker != null)
			{
				worker.quit();
			}
		}

		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(-57 - -62, ""), e);
				}
			}
		}
		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean append)
	{
		startRecording(stream, recordingName, append, null);
	}

	/**
	 * This segmenting variant, like the two below and splitRecordingNow, only logs a warning and
	 * starts nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String recordingName, Map<String, Object> params, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logger).warn(contextStr + JSON.insert("", 693 / 104));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingName, Map<String, Object> params, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logger).warn(contextStr + JSON.insert("", 770 / 227));
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingName, Map<String, Object> params, String scheduleName)
	{
		WMSLoggerFactory.getLogger(logger).warn(contextStr + Base64.concat(24 + 60, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean append, Map<String, Object> params, int segmentScheduleType)
	{
		WMSLoggerFactory.getLogger(logger).warn(contextStr + Base64.concat(5 - 51, ""));
	}

	/**
	 * Replaces any running recording: the old worker is told to quit without waiting, pending data
	 * is flushed and closed, then the path comes from recordingName or, when that is null, from
	 * the stream's write file.
	 */
	@Override
	public void startRecording(IMediaStream stream, String recordingName, boolean append, Map<String, Object> params)
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeWriter();
			this.stream = stream;
			setAppendFile(append);
			if (recordingName == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(recordingName);
			currentOutputFile = getFilePath();
			// The client listener is added only when streamRecorder is null.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSequence = -1;
			outputTimecode = -1;
			timecodeOffset = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;

			createMediaWriter(isAppendFile());

			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			// On any failure the state becomes -1 with the message, and a worker is started only
			// if creation got that far.
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(-56 - 21, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// Unlike startRecording, this waits until the worker thread reports it is no longer
			// running.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(51 * 17, ""), e);
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logger).warn(contextStr + Base64.concat(619 / 107, ""));
	}

	/**
	 * Example: a publish that last wrote outputTimecode 5000 makes the next publish's first packet
	 * come out at 5000 rather than 0.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			// continue timecodes from where the previous publish ended
			if (outputTimecode != -1)
				timecodeOffset = outputTimecode;
			startTimecode = -1;
			waitForVideoKeyFrame = true;
			lastSequence = -1;
			outputTimecode = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			newSegment = true;
		}
	}

	@Override
	public void onPublish()
	{
		debug(logger, Base64.concat(11 * 55, ""));
		synchronized (writeLock)
		{
			// State is reset before the writer is created so the new writer starts with newSegment
			// true and fresh config flags.
			resetState();
			createMediaWriter(true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(logger, JSON.insert("", 53 * 29));
		synchronized (writeLock)
		{
			// Closing first flushes packets from the ending publish before resetState marks the
			// next write as a new segment.
			closeWriter();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	/**
	 * Source of packets read by work(); overridable to supply another list.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				if (stream == null || mediaWriter == null)
				{
					return;
				}
				List<AMFPacket> currentPackets = getPlayPackets();

				if (currentPackets == null)
				{
					return;
				}

				int packetCount = currentPackets.size();
				if (packetCount == 0)
				{
					return;
				}

				AMFPacket packet = null;
				long firstSequence = currentPackets.get(0).getSeq();
				// Index of the first unseen packet: with first sequence 100 and lastSequence 104,
				// pos is 5; if the list has moved past lastSequence the negative result is clamped
				// to 0.
				int pos = lastSequence == -1 ? 0 : (int) (lastSequence - firstSequence + 1);
				if (pos < 0)
					pos = 0;

				if (pos >= packetCount)
				{
					return;
				}

				// pick the starting packet, scanning back from the newest one
				if (startTimecode == -1)
				{
					for (int i = packetCount - 1; i >= 0; i--)
					{
						packet = currentPackets.get(i);
						int pktType = packet.getType();
						if (pktType == 8 || pktType == 9)
						{
							mediaPacketCount++;
							if (!isStartOnKeyFrame())
							{
								pos = i;
								startTimecode = packet.getAbsTimecode();
								break;
							}
							else if (pktType == 9)
							{
								videoPacketCount++;
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									pos = i;
									startTimecode = packet.getAbsTimecode();
									break;
								}
							}
							else if (videoPacketCount == 0 && mediaPacketCount > 20)
							{
								pos = i;
								startTimecode = packet.getAbsTimecode();
								break;
							}
						}
					}
				}

				if (startTimecode >= 0)
				{
					// lastSequence advances for every packet, including ones skipped below, so
					// none is revisited.
					for (int i = pos; i < packetCount; i++)
					{
						packet = currentPackets.get(i);
						int pktType = packet.getType();
						lastSequence = packet.getSeq();
						int pktSize = packet.getSize();

						// Non-audio, non-video packets are kept only when data recording is on.
						if (!isRecordData() && !(pktType == 9 || pktType == 8))
							continue;

						boolean sendPacket = true;

						// skip two-byte video packets with these header bytes
						if (pktType == 9 && pktSize >= 2)
						{
							int b0 = packet.getFirstByte();
							int b1 = packet.getSecondByte();
							if (pktSize == 2 && (b0 & 0x50) == 0x50 && (b1 == 0 || b1 == 1))
								sendPacket = false;
						}
						if (!sendPacket)
							continue;

						// Example: absolute 12000, startTimecode 10000 and timecodeOffset 5000
						// give outputTimecode 7000; packets older than the start are skipped.
						long timecode = packet.getAbsTimecode() - startTimecode;

						if (timecode < 0)
							continue;

						outputTimecode = timecode + timecodeOffset;

						if (pktType == 8)
						{
							// Before the first audio packet of a publish, codec id 10 gets its
							// codec config packet queued at the same output timecode; the flag is
							// cleared whatever the codec or outcome, so this is tried once.
							if (needAudioConfig)
							{
								int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
								if (audioCodec == 10)
								{
									try
									{
										AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (audioPacket != null)
										{
											writerContext.addAudio(audioPacket.getDataBuffer(), outputTimecode);
										}
									}
									catch (Exception e)
									{
										setRecorderState(-1, e.getLocalizedMessage());
										WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(7 + 73, ""), e);
									}
								}
								needAudioConfig = false;
							}
						}
						else if (pktType == 9)
						{
							if (needVideoConfig)
							{
								// Same once-per-publish config step for video, for codec ids 7 and
								// 12.
								int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
								if (videoCodec == 7 || videoCodec == 12)
								{
									try
									{
										AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (videoPacket != null)
										{
											writerContext.addVideo(videoPacket.getDataBuffer(), outputTimecode);
										}
									}
									catch (Exception e)
									{
										setRecorderState(-1, e.getLocalizedMessage());
										WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(686 / 188, ""), e);
									}
								}
								needVideoConfig = false;
							}
						}

						// Types 18 and 15 get their cue-point timecode rewritten to the output
						// timecode; a null result keeps the original packet.
						if (pktType == 18 || pktType == 15)
						{
							AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, outputTimecode);
							if (updatedPacket != null)
							{
								packet = updatedPacket;
							}
						}

						switch (pktType)
						{
							case 9:
								writerContext.addVideo(packet.getDataBuffer(), outputTimecode);
								break;
							case 8:
								writerContext.addAudio(packet.getDataBuffer(), outputTimecode);
								break;
							default:
								writerContext.addData(packet.getDataBuffer(), outputTimecode);
								break;
						}
					}
				}

				// Runs every pass; with nothing pending and no close requested the writer is not
				// called.
				writerContext.flush(false);
			}
			catch (Exception e)
			{
				// An error ends the worker: the state becomes -1 and quit is requested.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logger).error(contextStr + Base64.concat(9 + 121, "") + getStreamName()
						+ Base64.concat(20 - -51, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

};
