/*
 * Records a live stream into FLV files, as one file that can be appended to, or as a series of
 * segments split by size, duration, schedule or a split request. The startRecording overloads set
 * the path, write the FLV header and start a daemon LiveStreamRecorderWorker, which repeatedly
 * calls work(). Each work() pass reads the stream's buffered play packets, picks a start packet,
 * filters them, rebases their timecodes and writes FLV tags. openFile and closeFile are called
 * from publish events, splits and shutdown, and closeFile patches the duration and header flags
 * into each finished file. work, closeFile, resetState, onPublish and onUnPublish hold writeLock
 * while they change the shared recording state.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase {
	
	private static final Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;
	
	/**
	 * Open FLV output. Null means no file is open, and work() then writes nothing.
	 */
	private FileOutputStream fileOutputStream = null;
	
	/**
	 * Milliseconds added to each rebased timecode. When appending, it holds the last tag timecode
	 * of the existing file, so new tags keep rising instead of restarting at zero.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the packet the current segment started on. The value -1 means no start
	 * has been chosen yet, and work() must search the buffer for one.
	 */
	private long segmentStartTimecode = -1;
	
	/**
	 * While true, video packets are dropped until a key frame arrives.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet handled, so the next work() pass resumes right after it
	 * in the play-packet list.
	 */
	private long lastPacketSeq = -1;
	/**
	 * Timecode of the last written tag (rebased timecode plus offset). The value -1 means nothing
	 * was written, and closeFile then skips the duration patch.
	 */
	private long totalDuration = -1;
	/**
	 * Counters for the start search. They add up across passes until resetState, so an audio-only
	 * stream is eventually accepted as a start.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	
	/**
	 * Cleared once codec config has been handled for the first packet of each track in a file.
	 * closeFile also reads these flags to set the FLV header's audio and video bits.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Set by any video packet and never cleared, so once video has appeared, audio packets no
	 * longer trigger splits.
	 */
	private boolean videoSeen = false;
	
	/**
	 * Keeps the write-complete and segment-end notices to one per opened file.
	 */
	private boolean segmentOpen = true;
	
	/**
	 * Header metadata kept so that each later segment file gets the same header.
	 */
	private Map<String, Object> metadata = null;
	
	/**
	 * Last written absolute timecode per track. A packet older than this ends the pass. The value
	 * -1 disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Backward packets in a row per track. More than 10 forces a reset and a split.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next backward-timecode warning may be logged. It is cleared after one warning
	 * so that each stall is logged only once.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	/**
	 * Header flags read from an existing file when appending. They are OR-ed with the newly found
	 * track flags when the file is closed.
	 */
	private byte headerFlags = 0;

	/**
	 * Result of the latest writeChunk. A failed result puts the recorder in error state and stops
	 * the worker.
	 */
	private MediaWriterStatus writeStatus = null;
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendMode) {
		startRecording(stream, null, appendMode, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendMode) {
		startRecording(stream, outputPath, appendMode, null);
	}

	/**
	 * splitType 2 means size-based splitting. Segments always get versioned names and never
	 * append. Timestamp mode 1 turns on splitting at timecode discontinuities.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String outputPath, Map<String,Object> options, long segmentSize) {
		setSegmentSize(segmentSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, outputPath, false, options, 1);
	}

	/**
	 * splitType 3 means duration-based splitting. work() compares each rebased timecode with
	 * getSegmentDuration().
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String outputPath, Map<String,Object> options, long segmentDuration) {
		setSegmentDuration(segmentDuration);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, outputPath, false, options, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String outputPath, Map<String,Object> options, String scheduleStr) {
		// splitType 1 runs neither the size test nor the duration test in work(), so splits happen
		// only when splitNow is set.
		splitType = 1;
		setVersionFile(true);
		// An empty schedule, or one that reports an error field, leaves the recorder in error
		// state through configureOutput, and no recording starts.
		if (StringUtils.isEmpty(scheduleStr))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.insert("", 59 - -35) + scheduleStr + JSON.insert("", 72 - 31));
			configureOutput(outputPath, false, 1, "" + contextStr + "" + Base64.concat(450 / 115, "") + scheduleStr + Base64.concat(336 / 110, ""));
			return;
		}
		CrontabEvent segmentSchedule = this.createSegmentSchedule(scheduleStr, this, isDebug());
		if (segmentSchedule.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.concat(961 / 157, "") + segmentSchedule.getError());
			configureOutput(outputPath, false, 1, "" + contextStr + "" + Base64.concat(97 - 52, "") + segmentSchedule.getError());
			return;
		}
		segmentSchedule.setLastRun();
		segmentSchedule.start();
		
		startRecording(stream, outputPath, false, options, 1);
	}	
	
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendMode, Map<String,Object> options) {
		startRecording(stream, outputPath, appendMode, options, 0);
	}

	/**
	 * Starts over from scratch. The previous worker is told to quit without waiting, and any open
	 * file is closed, which patches it and sends its notices, before the new stream and path are
	 * set.
	 */
	@Override
	public void startRecording(IMediaStream stream, String outputPath, boolean appendMode, Map<String,Object> options, int timestampMode) {
		try
		{
			stopWorker(false);

			worker = null;
			
			closeFile();
			
			this.stream = stream; 
			
			setAppendFile(appendMode);
			
			if (outputPath == null)
			{
				// With no path given, the stream's own write file is used.
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.concat(821 / 155, ""), stream.getQueryStr()).getAbsolutePath());
			}
			else
			{
				setFilePath(outputPath);
			}
			// Keeps the unversioned path, since versioning may replace the file path below.
			baseFilePath = getFilePath();
			
			recordStartTime = DateTime.now();
			
			// Segment numbering restarts at 0. splitSegment increments it for each new segment
			// file.
			segmentNumber = 0;
			// A client listener is attached only when no streamRecorder owns this recorder.
			// workStop removes it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastPacketSeq = -1;
			totalDuration = -1;
			timecodeOffset = 0;
			videoFrameCount = 0;
			packetCount = 0;
			
			// Mode 1 turns on splitting at a discontinuity, mode 2 turns it off, and mode 0 leaves
			// the current setting.
			if (timestampMode==1)
			{
				setSplitOnTcDiscontinuity(true);
			}
			else if (timestampMode==2)
			{
				setSplitOnTcDiscontinuity(false);
			}
			
			boolean append=false;

			File file = new File(getFilePath());

			// only a non-segmented recording continues an existing file
			if (isAppendFile() && (file.exists() && splitType == 0))
			{
				timecodeOffset = FLVUtils.getLastTC(file);
				headerFlags = FLVUtils.getHeaderFlags(file);
				append=true;
			}

			// Without versioning, the old file is deleted so that output starts empty. With
			// versioning, a segmented recording or an existing file gets a new name from a version
			// delegate. The streamRecorder's delegate takes precedence over this recorder's own
			// lazily created one.
			if (!append)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e) 
					{
					}
				}
				else  if ((isVersionFile() && splitType != 0) || (splitType == 0 && file.exists()))
				{
					if (streamRecorder != null)
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (this.fileVersionDelegate == null)
							this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						file = new File(this.fileVersionDelegate.getFilename(this));
					}
					setFilePath(file.getAbsolutePath());
				}
			}
			
			// openFile reads the last timecode again when appending, sends the segment-start
			// notice and marks the segment open.
			openFile(file, append);
			this.file = file;
			
			// If opening failed, no worker starts, and the error state set by openFile remains.
			if (fileOutputStream != null)
			{
				// Only a new file gets a header, written with duration 0.0. closeFile later
				// patches the real duration. An appended file keeps its existing header.
				if (!append)
				{
					if (this.stream != null)
					{
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, options);
					}
					this.metadata = options;
					FLVUtils.writeHeader(fileOutputStream, 0.0, options);
				}

				// As a daemon thread, the worker does not keep the JVM alive on its own.
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.concat(49 * 5, ""), e);
		}
	}

	/**
	 * Called only when a schedule fails. It records the error state and sets path, versioning,
	 * append and timestamp mode as a recording would, but it opens no file and starts no worker.
	 */
	private void configureOutput(String outputPath, boolean append, int timestampMode, String debugMessage)
	{
		setRecorderState(-1, debugMessage);

		if (outputPath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.concat(29 * 17, ""), stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(outputPath);
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);
		
		if (timestampMode==1)
		{
			setSplitOnTcDiscontinuity(true);
		}
		else if (timestampMode==2)
		{
			setSplitOnTcDiscontinuity(false);
		}
	}
	
	/**
	 * On failure, it logs the error and sets state -1, and the segment-start notice is not sent.
	 */
	private final void openFile(File file, boolean append)
	{
		try
		{
			if (append)
				timecodeOffset = FLVUtils.getLastTC(file);
			
			fileOutputStream = new FileOutputStream(file, append);
			currentOutputFile = file.getAbsolutePath();
			notifySegmentStart(this);
			segmentOpen = true;
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.concat(251 / 77, "") + file + JSON.insert("", 1328 / 244), e);
		}
	}

	/**
	 * Closes the stream under writeLock and then patches the finished file. The duration is in
	 * seconds, so a totalDuration of 12345 ms is written as 12.345. The FLV header flags are set
	 * to 0x04 for audio and 0x01 for video for each track whose config was handled. Java monitors
	 * are reentrant, so calls from inside work() through splitSegment do not deadlock.
	 */
	private final void closeFile()
	{
		boolean closedFile = false;
		synchronized(writeLock)
		{
			if (fileOutputStream != null )
			{
				try
				{
					fileOutputStream.close();
					closedFile = true;
				}
				catch(Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.insert("", 49 + 22), e);
				}
			}
			fileOutputStream = null;
		}
		if (closedFile)
		{
			// getFilePath() still names the file just closed, because callers change the path only
			// after closeFile returns.
			File file = new File(getFilePath());
			if (totalDuration != -1)
			{
				double flvDuration = ((double) totalDuration / 1000.0);
				if(file.exists())
				{
					byte flags = 0;
					
					FLVUtils.writeDuration(file, flvDuration);
					
					if (!needAudioConfig)
						flags |= 4;
					
					if (!needVideoConfig)
						flags |= 1;

					FLVUtils.writeHeaderFlags(file, (byte)(headerFlags | flags));
				}
			}
			
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}
	
	/**
	 * quit() is called under writeLock, so it cannot land in the middle of a work() pass. With
	 * waitForExit, the method polls every millisecond until the thread stops. The state ends at 0
	 * in both cases.
	 */
	private final void stopWorker(boolean waitForExit)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForExit)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.insert("", 58 - 50), e);
				}
			}
		}
		setRecorderState(0);
	}
	
	/**
	 * The schedule is stopped first so that it cannot request a split during shutdown. This method
	 * then waits for the worker but does not itself close the file.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.insert("", 1374 / 211), e);
		}
	}
	
	/**
	 * Prepares a fresh run inside the same recording. The last total duration becomes the offset:
	 * after 60000 ms were written, the next packets start at 60000 plus their rebased timecode.
	 * segmentStartTimecode -1 forces a new start search. splitSegment and openFile may still
	 * override the offset.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (totalDuration != -1)
				timecodeOffset = totalDuration;
			
			segmentStartTimecode = -1;
			waitingForKeyFrame = true;
			lastPacketSeq = -1;
			totalDuration = -1;
			videoFrameCount = 0;
			packetCount = 0;

			needAudioConfig = true;
			needVideoConfig = true;
			
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			
			currentDuration = 0;
			currentSize = 0;
		}
	}
	
	/**
	 * Reopens the current path in append mode after a republish. openFile then replaces the offset
	 * set by resetState with the file's last tag timecode. No header is written.
	 */
	@Override
	public void onPublish()
	{
		debug(loggerClass, Base64.concat(690 / 105, ""));
		synchronized(writeLock)
		{
			resetState();
			openFile(new File(getFilePath()),true);
		}
	}

	/**
	 * The file is closed before resetState, so the duration patch still sees this run's
	 * totalDuration.
	 */
	@Override
	public void onUnPublish()
	{
		debug(loggerClass, Base64.concat(782 / 243, ""));
		synchronized(writeLock)
		{
			closeFile();
			resetState();
		}
	}

	/**
	 * Closes the file and detaches the listener that startRecording added.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();
		}
		
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	/**
	 * Overridable source of the packets that work() records.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);

				AMFPacket currentPacket = null;
				
				if (stream != null && fileOutputStream != null)
				{					
					List<AMFPacket> playPackets = getPlayPackets();
					
					if (playPackets != null)
					{
						int playPacketsSize = playPackets.size();
						if (playPacketsSize != 0)
						{
							int startPacketIndex = 0;
							
							currentPacket = playPackets.get(0);
							
							// Resumes after lastPacketSeq. For example, a first seq of 100 and a
							// last handled seq of 104 give index 5. A negative result means the
							// buffer has moved past the last packet, so reading starts at 0.
							long seqFirst = currentPacket.getSeq();
							
							if (lastPacketSeq != -1)
								startPacketIndex = (int)(lastPacketSeq - seqFirst + 1);
							
							if (startPacketIndex < 0)
								startPacketIndex = 0;
							
							// When nothing new is buffered, the pass does nothing.
							if (startPacketIndex < playPacketsSize)
							{
								if (segmentStartTimecode == -1)
								{
									// search backwards for the packet to start the segment on
									for(int i=playPacketsSize-1;i>=0;i--)
									{
										currentPacket = playPackets.get(i);
										
										int packetType = currentPacket.getType();
										
										// 9 = video, 8 = audio
										if (packetType == 9 || packetType == 8)
										{
											packetCount++;
											
											// Without start-on-key-frame, the newest audio or
											// video packet becomes the start. With it, the newest
											// video key frame is used. If more than 20 audio/video
											// packets have been seen with no video frame, the
											// current audio packet is used instead. If nothing
											// matches, the next pass searches again.
											if (!isStartOnKeyFrame())
											{
												startPacketIndex = i;
												segmentStartTimecode = currentPacket.getAbsTimecode();
												break;
											}
											else if (packetType == 9)
											{
												videoFrameCount++;
												if (FLVUtils.isVideoKeyFrame(currentPacket))
												{
													startPacketIndex = i;
													segmentStartTimecode = currentPacket.getAbsTimecode();
													break;
												}
											}
											else if(videoFrameCount == 0 && packetCount > 20)
											{
												startPacketIndex = i;
												segmentStartTimecode = currentPacket.getAbsTimecode();
												break;
											}
										}
									}
								}
								
								if (segmentStartTimecode >= 0)
								{
									for(int i=startPacketIndex;i<playPacketsSize;i++)
									{
										currentPacket = playPackets.get(i);
										
										int packetType = currentPacket.getType();
										
										// The sequence is recorded before any filtering, so
										// skipped or dropped packets are not read again.
										lastPacketSeq = currentPacket.getSeq();
										int size = currentPacket.getSize();

										// Data packets are skipped unless recording data is
										// enabled.
										if (!isRecordData() && packetType != 9 && packetType != 8)
											continue;

										if (packetType == 9)
											videoSeen = true;
										
										boolean allowPacket = true;
										
										if (waitingForKeyFrame && packetType == 9)
										{
											allowPacket = false;
											if (FLVUtils.isVideoKeyFrame(currentPacket))
											{
												allowPacket = true;
												waitingForKeyFrame = false;
											}
										}

										// Video codec config packets, and two-byte packets
										// matching this bit pattern, are not written from the
										// buffer. Config is written below from the stream's stored
										// config packet.
										if (packetType == 9 && size >= 2)
										{
											int avData1 = currentPacket.getFirstByte();
											int avData2 = currentPacket.getSecondByte();
											if (size==2 && (avData1 & 0x50) == 0x50 && (avData2 == 0x00 || avData2 == 0x01))
												allowPacket = false;
											
											FLVUtils.getVideoCodec(avData1);
											if (FLVUtils.isVideoCodecConfig(avData1, avData2))
												allowPacket = false;
										}
										
										if (packetType == 8 && size >= 2)
										{
											int avData1 = currentPacket.getFirstByte();
											int avData2 = currentPacket.getSecondByte();
											// AAC packets other than raw frames are skipped
											if (FLVUtils.getAudioCodec(avData1) == 10)
											{
												if (avData2 != 1)
													allowPacket = false;
											}
										}
										
										// A packet older than the last written one on its track
										// ends this pass. Since lastPacketSeq already points at
										// it, that packet is skipped, and the following packets
										// are read on the next pass.
										if (packetType == 8)
										{
											if (lastAudioTimecode >= 0 && currentPacket.getAbsTimecode() < lastAudioTimecode)
											{
												if (audioDropWarned)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.insert("", 414 / 121) + currentPacket.getAbsTimecode() + "" + lastAudioTimecode);
													audioDropWarned = false;
												}
												droppedAudioCount++;
												break;
											}
										}
										else if (packetType == 9)
										{
											if (lastVideoTimecode >= 0 && currentPacket.getAbsTimecode() < lastVideoTimecode)
											{
												if (videoDropWarned)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.insert("", 431 / 116) + currentPacket.getAbsTimecode() + "" + lastVideoTimecode);
													videoDropWarned = false;
												}
												droppedVideoCount++;
												break;
											}
										}
										// 18 = AMF0 data, 15 = AMF3 data
										else if (packetType == 18 || packetType == 15)
										{
											if (lastCuePointTimecode >= 0 && currentPacket.getAbsTimecode() < lastCuePointTimecode)
											{
												break;
											}
										}
										
										if (allowPacket)
										{
											// Timecode relative to the segment start. Packets from
											// before the start are skipped.
											long tc = currentPacket.getAbsTimecode() - segmentStartTimecode;
											
											if (tc < 0)
												continue;
											
											currentDuration = tc; 
											// Estimated size of the file once this packet is
											// written.
											currentSize = file.length() + currentPacket.getSize();
											
											totalDuration = tc + timecodeOffset;
											
											boolean splitSegment = false;
											// For example, with a segment size of 1000000, a file
											// length of 999500 and a 600-byte packet, the file
											// would pass the limit, so it splits. Duration
											// splitting triggers once tc reaches the segment
											// duration.
											switch(splitType)
											{
												case 2:
													if ((file.length()  + currentPacket.getSize()) > getSegmentSize())
														splitSegment = true;
													break;
												case 3:
													if (tc >= getSegmentDuration())
														splitSegment = true;
													break;
												default:
													break;
											}
											
											if (splitNow)
												splitSegment = true;
											
											// The split happens before the write. splitSegment
											// resets totalDuration to 0 and sets needAudioConfig
											// and needVideoConfig again, so this packet opens the
											// new file at timecode 0 with fresh config in front of
											// it.
											if (packetType == 8)
											{
												lastAudioTimecode = currentPacket.getAbsTimecode();
												droppedAudioCount = 0;
												
												// audio only splits when there is no video to split on
												if (splitSegment && !videoSeen)
												{
													debug(loggerClass, JSON.insert("", 21 * 33) + tc + Base64.concat(88 + 71, "") + file.getName() + Base64.concat(102 + 5, "") + file.length() + JSON.insert("", 49 * 49) + size);
													splitSegment(currentPacket, true);
												}
												
												if (needAudioConfig)
												{
													// AAC
													if (FLVUtils.getAudioCodec(currentPacket.getFirstByte()) == 10)
													{
														try
														{
															AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(currentPacket.getAbsTimecode());
															if (audioConfigPacket != null)
																writeStatus = FLVUtils.writeChunk(fileOutputStream, audioConfigPacket.getDataBuffer(), audioConfigPacket.getSize(), totalDuration, (byte)audioConfigPacket.getType());
														}
														catch(Exception e) 
														{
															setRecorderState(-1, e.getLocalizedMessage());
															WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.concat(2 - 21, ""), e);
														}
													}
													needAudioConfig = false;
												}
											}
											else if (packetType == 9)
											{
												lastVideoTimecode = currentPacket.getAbsTimecode();
												droppedVideoCount = 0;
												// Video splits only on key frames, so each new
												// segment begins decodable.
												if (FLVUtils.isVideoKeyFrame(currentPacket) && splitSegment)
												{
													debug(loggerClass, Base64.concat(56 - 36, "") + tc + Base64.concat(638 / 138, "") + file.getName() + JSON.insert("", 11 + 13) + file.length() + JSON.insert("", 708 / 209) + size);
													splitSegment(currentPacket, true);
												}
												
												// The stored config for this timecode is written
												// with the same tag timestamp just before the frame.
												// The flag is cleared even for codecs that need no
												// config.
												if (needVideoConfig)
												{
													int videoCodec = FLVUtils.getVideoCodec(currentPacket.getFirstByte());
													// H.264 or H.265
													if (videoCodec == 7 || videoCodec == 12)
													{
														
														try
														{
															AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(currentPacket.getAbsTimecode());
															if (videoConfigPacket != null)
																writeStatus = FLVUtils.writeChunk(fileOutputStream, videoConfigPacket.getDataBuffer(), videoConfigPacket.getSize(), totalDuration, (byte)videoConfigPacket.getType());
														}
														catch(Exception e) 
														{
															setRecorderState(-1, e.getLocalizedMessage());
															WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.concat(294 / 63, ""), e);
														}
													}
													needVideoConfig = false;
												}
											}
				
											// The cue point's timecode is rewritten to the file
											// timeline before the tag is written.
											if (packetType == 18 || packetType == 15)
											{
												lastCuePointTimecode = currentPacket.getAbsTimecode();
												AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(currentPacket, totalDuration);
												if (updatedPacket != null)
													currentPacket = updatedPacket;
											}

											writeStatus = FLVUtils.writeChunk(fileOutputStream, currentPacket.getDataBuffer(), currentPacket.getSize(), totalDuration, (byte)currentPacket.getType());
										}
										
										// A failed write puts the recorder in error state and asks
										// the worker to stop.
										if (writeStatus != null && !writeStatus.isSuccess())
										{
											setRecorderState(-1, writeStatus.getException().toString());
											WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.insert("", 4 + 8) + getStreamName() + JSON.insert("", 729 / 214) + getCurrentFile(), writeStatus.getException());
											worker.quit();
										}
									}
								}
								
								// A count over 10 on either track is treated as a timecode
								// discontinuity. The count adds up across passes, because each
								// dropped packet ends its pass. The track history is cleared, and
								// the segment is split: into a new file when
								// isSplitOnTcDiscontinuity(), otherwise by reopening the same file
								// for append, with timestamps continuing from its last tag.
								if (droppedAudioCount > 10 || droppedVideoCount > 10)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.concat(823 / 124, "") + droppedAudioCount + "" + droppedVideoCount + JSON.insert("", 43 * 35));
									droppedAudioCount = 0;
									droppedVideoCount = 0;
									droppedAudioCount = 0;
									droppedVideoCount = 0;
									audioDropWarned = true;
									videoDropWarned = true;
									lastAudioTimecode = -1;
									lastVideoTimecode = -1;
									lastCuePointTimecode = -1;
									WMSLoggerFactory.getLogger(loggerClass).info("" + contextStr + JSON.insert("", 894 / 142));
									splitSegment(currentPacket, isSplitOnTcDiscontinuity());
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception puts the recorder in error state and stops the worker.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.insert("", 33 * 43) + getStreamName() + Base64.concat(459 / 123, "") + getCurrentFile(), e);
				worker.quit();
			}	
		}
	}
	
	/**
	 * Closes and resets, but keeps lastPacketSeq so that reading resumes where it stopped. Clears
	 * waitingForKeyFrame because video splits already happen on a key frame. A new file gets the
	 * next segment number and a delegate-chosen name, and any existing file of that name is
	 * deleted. It then gets a header with the stored metadata. Without a new file, openFile's
	 * append path replaces the zero offset with the file's last timecode. Either way, the
	 * triggering packet's timecode becomes the segment start, and splitNow is cleared.
	 */
	private final void splitSegment(AMFPacket packet, boolean startNewFile)
	{
		long lastSequence = lastPacketSeq;
		
		closeFile();
		
		resetState();
		
		timecodeOffset = 0;
		totalDuration = 0;
		waitingForKeyFrame = false;
		
		lastPacketSeq = lastSequence;
		
		if (startNewFile)
		{
			segmentNumber++;
			
			if (streamRecorder != null)
			{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			}
			else
			{
				if (this.fileVersionDelegate == null)
					this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(this.fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			debug(loggerClass, JSON.insert("", 1275 / 229) + getFilePath());
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e) 
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.concat(748 / 188, "") + e);
				}
			}
		}
		
		openFile(file, !startNewFile);

		if (fileOutputStream != null && startNewFile)
		{
			if (this.stream != null)
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, this.metadata);
			FLVUtils.writeHeader(fileOutputStream, 0.0, this.metadata);
		}
		
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}
}
