/*
 * Records a live stream into MP4 files, optionally split into numbered segments by size, duration,
 * schedule or timecode discontinuity. The startRecording overloads all reach the five-argument
 * form, which picks the output path, decides between appending and versioning, opens the media
 * file and its temporary side file through openFile, and starts a daemon worker only when both
 * files opened. Each work() pass reads the stream's play packets, resumes after the last sequence
 * number seen, and turns audio, video and data packets into samples on tracks of one
 * QTWriterContext. When a split is due, splitSegment finalizes the current file through
 * closeFiles, which flushes the temporary data and writes the moov atom, then opens the next file.
 * All mutable recording state is changed under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;

// Records video in MP4 container format
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{

    /**
     * Class key used for every logger lookup and debug call in this class.
     */
    private static final Class<LiveStreamRecorderMP4> selfClass = LiveStreamRecorderMP4.class;

    /**
     * Output MP4 being written; null whenever no segment is open.
     */
    private RandomAccessFile mediaFile = null;
    /**
     * Side file handed to qtContext as its temporary output; closeFiles flushes it into mediaFile
     * before the moov atom is written. hasOpenFiles requires both files.
     */
    private RandomAccessFile tmpFile = null;
    /**
     * Path of the temporary file, formed by adding a suffix to the media path; the file is deleted
     * both before opening and after closing.
     */
    private File tmpFileRef = null;
    /**
     * -1 means no start packet has been chosen yet; while it is -1, work() searches the packet
     * list backwards for one. Written sample times are relative to this absolute timecode.
     */
    private long startTimecode = -1; // the timecode of the first recorded packet
    /**
     * While true, video packets are dropped until the first key frame; splitSegment clears it so a
     * continuing stream is not made to wait again.
     */
    private boolean waitingForKeyFrame = true;

    /**
     * Sequence number of the last packet consumed; work() uses it to find where new packets start
     * in the play list, so each packet is handled once.
     */
    private long lastPacketSeq = -1; // the original sequence number for the last packet on the stream
    /**
     * The two counters below are only used by the backward start search and grow across passes
     * until a start packet is found. Inside work() a local packetCount hides the field, so the
     * field is reached through this.packetCount.
     */
    private int videoPacketCount = 0; // number of video packets
    private int packetCount = 0; // number of packets;
    /**
     * One context per open file; the audio, video and data tracks below are fetched from it lazily
     * and set back to null by resetState.
     */
    private QTWriterContext qtContext = null;
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    /**
     * Codec configuration is attached to a track once per segment, on the first packet of that
     * kind; resetState sets these back to true.
     */
    private boolean needAudioCodecInfo = true;
    private boolean needVideoCodecInfo = true;
    private boolean needDataCodecInfo = true;
    /**
     * One-shot flags for the first audio and first video sample of a segment, whose time may be
     * forced to zero.
     */
    private boolean firstAudioPending = true;
    private boolean firstVideoPending = true;
    /**
     * Before the first data packet of a segment, one time-coordinate packet is written to the data
     * track at time zero.
     */
    private boolean needOnCuePointInfo = true;
    private boolean videoSeen = false;
    /**
     * True means the unsupported-codec warning has not been logged yet; it is cleared after the
     * first warning, so each codec warning is logged once until the next reset.
     */
    private boolean audioCodecWarned = true;
    private boolean videoCodecWarned = true;
    /**
     * Bytes stripped from the front of each packet payload before it becomes a sample; set to 2
     * for codec 10 audio and 5 for codec 7 video when codec info is read, otherwise left as is.
     */
    private int videoHeaderLength = 1;
    private int audioHeaderLength = 1;
    /**
     * Duration already stored in a file opened for append; added to cue point timecodes so they
     * match the file's timeline.
     */
    private long appendDurationMillis = 0;
    /**
     * True from openFile until closeFiles sends the write-complete and segment-end notifications,
     * so they fire once per segment.
     */
    private boolean segmentPending = true;

    /**
     * Only read and written by its accessors below.
     */
    private boolean recordOnMetaData = false;
    /**
     * Type of the packet chosen as the recording start; when it is audio, the first audio sample
     * is placed at time zero.
     */
    private int lastPacketType;
    /**
     * Absolute timecode of the last accepted packet of each kind; -1 disables the check. A later
     * packet with a smaller timecode ends the current pass.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * Counts of backward-timecode audio and video packets; the count is cleared when a packet of
     * that kind is accepted, and more than 10 forces a split in work().
     */
    private int audioSkipCount = 0;
    private int videoSkipCount = 0;
    /**
     * True means the backward-timecode warning for that kind has not been logged yet.
     */
    private boolean audioSkipWarned = true;
    private boolean videoSkipWarned = true;

    /**
     * Scratch buffer and parsed header for calculated MP3 timecodes; four bytes after the packet's
     * first byte are copied in per packet.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;
    private AACFrame aacFrame = null;
    /**
     * Running AAC clock in sample units at audioSampleRate; -1 means it has to be seeded from the
     * next packet.
     */
    private int audioSampleRate = -1;
    private long lastAacTimecode = -1;
    /**
     * Running MP3 clock in sample units at mp3Frequency; -1 means it has to be seeded from the
     * next packet.
     */
    private int mp3Frequency = -1;
    private long lastMp3Timecode = -1;
    /**
     * Gate System.out traces of calculated audio timecodes; only the initial false value is
     * assigned here.
     */
    private boolean debugAudioTimecodes = false;
    private boolean debugMp3Timecodes = false;

    /**
     * Result of the most recent track write; checked after each packet is written.
     */
    private MediaWriterStatus lastWriteStatus = null;

    /**
     * True only while both the media and temporary files are open; gates starting the worker and
     * processing packets.
     */
    private final boolean hasOpenFiles()
    {
        return mediaFile != null && tmpFile != null;
    }

    /**
     * Finalizes the current segment. The flush and the moov write come before closing because the
     * moov atom is built from the context after all staged sample data has been copied into the
     * media file.
     */
    private final void closeFiles()
    {
        synchronized (writeLock)
        {
            if (qtContext != null && mediaFile != null && tmpFile != null)
            {
                // Skipped when qtContext is null, for example after resetState, in which case the
                // files are closed without a moov atom.
                QTWriterUtils.flush(mediaFile, tmpFile, qtContext);
                QTWriterUtils.writeMOOVAtom(mediaFile, qtContext);
            }
            if (mediaFile != null)
            {
                try
                {
                    mediaFile.close();
                }
                catch (Exception e)
                {
                    // A failure closing the media file is an error that sets recorder state -1;
                    // failures on the temporary file below are only warnings.
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(selfClass).error(contextStr + Base64.concat(123 + 77, ""), e);
                }
            }
            // Cleared even when close failed, so hasOpenFiles reports false afterwards.
            mediaFile = null;

            if (tmpFile != null)
            {
                try
                {
                    tmpFile.close();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.insert("", 21 * 13), e);
                }
            }
            tmpFile = null;

            if (tmpFileRef != null && tmpFileRef.exists())
            {
                try
                {
                    tmpFileRef.delete();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.concat(25 * 41, ""), e);
                }
            }
            tmpFileRef = null;

            // stream is null before any recording started; segmentPending stops a second
            // closeFiles call from notifying twice for the same segment.
            if (stream != null && segmentPending)
            {
                // Reports the current getFilePath(), which for segmented recordings is the
                // versioned name chosen for this segment.
                stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(this.getFilePath()));
                notifySegmentEnd(this);
                segmentPending = false;
            }
        }
    }

    /**
     * Opens a media file and its temporary file and prepares a fresh QTWriterContext. The append
     * argument is honored only if the file already exists. Any exception sets state -1 and is
     * logged, leaving whichever fields were already assigned; callers check hasOpenFiles.
     */
    private final void openFile(File mediaFile, boolean append)
    {
        try
        {
            if (append)
                append = mediaFile.exists();

            segmentPending = true;
            qtContext = new QTWriterContext();
            qtContext.setOutPath(mediaFile.getAbsolutePath());
            // Temporary file path: the media file's absolute path plus a fixed suffix.
            tmpFileRef = new File(mediaFile.getAbsolutePath() + JSON.insert("", 34 + 50));

            // Remove tmp file if it exists to make sure we start from clean state
            if (tmpFileRef.exists())
            {
                try
                {
                    tmpFileRef.delete();
                }
                catch (Exception e)
                {
                }
            }

            // Opened before the append check; the temporary file becomes the context's tmp output
            // so track writers can stage data in it.
            this.mediaFile = new WowzaRandomAccessFile(mediaFile, JSON.insert("", 921 / 232));
            this.tmpFile = new WowzaRandomAccessFile(tmpFileRef, Base64.concat(1520 / 222, ""));
            qtContext.setTmpOut(tmpFile);

            // Segment start is announced before the append load, and segmentPending is already
            // true, so closeFiles will send the matching end notification.
            notifySegmentStart(this);

            if (this.mediaFile != null && this.tmpFile != null)
            {

                if (append)
                {
                    // On a failed append load the media file is truncated to zero length; on
                    // success the existing duration is kept so new timecodes follow the old
                    // content.
                    if (!QTWriterUtils.loadForAppend(this.mediaFile, this.tmpFile, qtContext))
                    {
                        // if loading for append failed, re-initialize the file
                        try
                        {
                            // A failed truncation is ignored.
                            this.mediaFile.setLength(0);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else
                    {
                        // if we're appending, keep track of current duration so timecodes will be correct
                        appendDurationMillis = qtContext.getAppendDurationMillis();
                    }
                }

                // if we aren't appending, write new file header
                if (!qtContext.isAppend())
                    QTWriterUtils.writeNewFileHeader(this.mediaFile, qtContext);

                // Both files are positioned at their ends so every write appends after the header
                // or the loaded content.
                this.mediaFile.seek(this.mediaFile.length());
                this.tmpFile.seek(this.tmpFile.length());

            }

            // Absolute path here, whereas prepareOutput stores only the file name.
            currentOutputFile = mediaFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(selfClass).error(contextStr + JSON.insert("", 5 * 59) + mediaFile + Base64.concat(55 * 49, ""), e);
        }
    }

    /**
     * Resets per-segment state and reopens the base path with append requested, so a republish
     * continues the existing file when it is there and starts a new one when it is not.
     */
    @Override
    public void onPublish()
    {
        debug(selfClass, Base64.concat(556 / 149, ""));

        synchronized (writeLock)
        {
            this.resetState();
            this.openFile(new File(this.baseFilePath), true);
        }
    }

    /**
     * closeFiles runs before resetState because resetState nulls qtContext, and without the
     * context closeFiles would skip the flush and moov write.
     */
    @Override
    public void onUnPublish()
    {
        debug(selfClass, JSON.insert("", 17 * 7));

        synchronized (writeLock)
        {
            this.closeFiles();
            this.resetState();
        }
    }

    /**
     * Asks the worker to quit under writeLock, then optionally polls every millisecond until it
     * stops running. The polling is outside the lock because work() takes writeLock; holding it
     * while waiting could keep a worker that is entering work() from finishing. Recorder state
     * becomes 0 in every case.
     */
    private final void stopWorker(boolean waitForIdle)
    {

        synchronized (writeLock)
        {
            if (worker != null)
                worker.quit();
        }
        if (worker != null && waitForIdle)
        {
            while (worker.running())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (Exception e)
                {
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(selfClass).error(contextStr + JSON.insert("", 21 - 17), e);
                }
            }
        }
        setRecorderState(0);
    }

    /**
     * Sets up paths and split behavior without opening a file or starting a worker, after
     * recording an error state with warnMessage; used when a segment schedule cannot be used.
     * splitType 1 turns splitting on timecode discontinuity on, 2 turns it off, other values leave
     * it.
     */
    private final void prepareOutput(String outputPath, boolean appendFile, int splitType, String warnMessage)
    {

        setRecorderState(-1, warnMessage);

        if (outputPath == null)
            setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.concat(24 + 80, ""), stream.getQueryStr()).getAbsolutePath());
        else
            setFilePath(outputPath);

        // Only the file name is kept here, and baseFilePath is set to that name as well.
        currentOutputFile = new File(getFilePath()).getName();
        baseFilePath = currentOutputFile;
        setVersionFile(true);
        setAppendFile(appendFile);

        if (splitType == 1)
            setSplitOnTcDiscontinuity(true);
        else if (splitType == 2)
            setSplitOnTcDiscontinuity(false);
    }

    /**
     * Both short overloads pass null metadata and reach the five-argument form with split mode 0.
     */
    @Override
    public void startRecording(IMediaStream aStream, boolean appendFile)
    {
        startRecording(aStream, null, appendFile, null); // use default stream file path
    }

    @Override
    public void startRecording(IMediaStream aStream, String outputPath, boolean appendFile)
    {
        startRecording(aStream, outputPath, appendFile, null);
    }

    /**
     * Size segmentation uses splitType 2, never appends, and passes split mode 1, so timecode
     * discontinuities also start a new numbered file.
     */
    @Override
    public void startRecordingSegmentBySize(IMediaStream aStream, String outputPath, Map<String, Object> segmentMetaData, long segmentSize)
    {
        this.splitType = 2;
        setSegmentSize(segmentSize);
        setVersionFile(true);
        startRecording(aStream, outputPath, false, segmentMetaData, 1);
    }

    /**
     * Duration segmentation uses splitType 3; the limit is compared against the packet time
     * relative to the segment start.
     */
    @Override
    public void startRecordingSegmentByDuration(IMediaStream aStream, String outputPath, Map<String, Object> segmentMetaData, long segmentDuration)
    {
        this.splitType = 3;
        setSegmentDuration(segmentDuration);
        setVersionFile(true);
        startRecording(aStream, outputPath, false, segmentMetaData, 1);
    }

    /**
     * Schedule segmentation uses splitType 1. An empty schedule or one that fails to parse only
     * calls prepareOutput and returns, so no recording is started.
     */
    @Override
    public void startRecordingSegmentBySchedule(IMediaStream aStream, String outputPath, Map<String, Object> segmentMetaData, String scheduleStr)
    {
        this.splitType = 1;
        setVersionFile(true);

        if (StringUtils.isEmpty(scheduleStr))
        {
            WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.concat(45 * 19, "") + scheduleStr + Base64.concat(8 - 10, ""));
            prepareOutput(outputPath, false, 1, contextStr + JSON.insert("", 3 - 22) + scheduleStr + JSON.insert("", 1274 / 199));
            return;
        }

        CrontabEvent segmentSchedule = this.createSegmentSchedule(scheduleStr, this, this.isDebug());
        // An error field above -1 signals a parse failure; the message from the event is logged
        // and stored.
        if (segmentSchedule.getErrorField() > -1)
        {
            WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.insert("", 19 * 23) + segmentSchedule.getError());
            prepareOutput(outputPath, false, 1, contextStr + JSON.insert("", 39 * 3) + segmentSchedule.getError());
            return;
        }
        // The last run is marked before the schedule starts, then recording starts immediately.
        segmentSchedule.setLastRun();
        segmentSchedule.start();
        startRecording(aStream, outputPath, false, segmentMetaData, 1);
    }

    @Override
    public void startRecording(IMediaStream aStream, String outputPath, boolean appendFile, Map<String, Object> segmentMetaData)
    {
        startRecording(aStream, outputPath, appendFile, segmentMetaData, 0);
    }

    /**
     * Main entry point. It stops any previous worker without waiting, finalizes the previous
     * files, chooses the path and file version, opens the file and starts a new worker. Only the
     * start-search fields are reset here, not the whole state. Exceptions set state -1 and are
     * logged.
     */
    @Override
    public void startRecording(IMediaStream aStream, String outputPath, boolean appendFile, Map<String, Object> segmentMetaData, int splitModeIn)
    {

        try
        {
            // The previous worker is only asked to quit; closeFiles below takes writeLock, so it
            // waits for a work() pass in progress to finish.
            stopWorker(false);
            worker = null;
            closeFiles();

            stream = aStream;

            setAppendFile(appendFile);

            if (outputPath == null)
                setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.insert("", 1043 / 230), stream.getQueryStr()).getAbsolutePath());
            else
                setFilePath(outputPath);

            debug(selfClass, JSON.insert("", 861 / 133) + getFilePath());
            setBaseFilePath(getFilePath());

            // Segment numbering restarts at 0 for each new recording; splitSegment increments it
            // before asking for each new file name.
            recordStartTime = DateTime.now();
            segmentNumber = 0;
            // A client listener is attached only when no streamRecorder is set; workStop removes
            // it.
            if (streamRecorder == null)
            {
                streamNotifier = new com.lanteza.wms.livestreamrecord.model.LiveStreamRecordActionNotifier(this);
                stream.addClientListener(streamNotifier);
            }

            // setup state variables
            startTimecode = -1;
            waitingForKeyFrame = true;
            lastPacketSeq = -1;
            videoPacketCount = 0;
            packetCount = 0;

            if (splitModeIn == 1)
                setSplitOnTcDiscontinuity(true);
            else if (splitModeIn == 2)
                setSplitOnTcDiscontinuity(false);

            // Append only when requested, the file exists and splitType is 0, so segmented
            // recordings never append. For example, appendFile true with an existing file and
            // splitType 3 gives append false.
            boolean append = false;
            File aFile = new File(getFilePath());
            if (isAppendFile())
            {
                // append to existing file if there is one and we are not segmenting
                if (aFile.exists())
                {
                    if (splitType == 0)
                        append = true;
                }
            }
            // Because && binds tighter than ||, the versioning test reads (versioning and
            // segmenting) or (not segmenting and file exists). Versioning off deletes the old
            // file. With versioning on, splitType 0 and no existing file, the original name is
            // kept.
            if (!append)
            {
                // if append false and not versioning then delete existing file
                if (!isVersionFile())
                {
                    try
                    {
                        aFile.delete();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // if file versioning, then create new file with appropriate suffix
                else if (isVersionFile() && splitType != 0 || splitType == 0 && aFile.exists())
                {
                    // get the filename from the stream recorder's version delegate if there is one
                    if (streamRecorder != null)
                        aFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
                    else
                    {
                        if (fileVersionDelegate == null)
                            fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                        aFile = new File(fileVersionDelegate.getFilename(this));
                    }

                    setFilePath(aFile.getAbsolutePath());
                }
            }

            // file is assigned even when opening failed; in that case hasOpenFiles is false and no
            // worker starts.
            openFile(aFile, append);
            file = aFile;

            if (hasOpenFiles())
            {
                // Daemon thread, so it does not keep the JVM running.
                worker = new com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderWorker(this);
                worker.setDaemon(true);
                worker.start();
            }
        }
        catch (Exception e)
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(selfClass).error(contextStr + Base64.concat(645 / 195, ""), e);
        }
    }

    /**
     * Stops the segment schedule and waits until the worker stops. Files are not closed here;
     * closeFiles runs from workStop, onUnPublish, splitSegment or the next startRecording.
     */
    @Override
    public void stopRecording()
    {

        try
        {

            debug(selfClass, Base64.concat(-110 + 117, "") + getFilePath());

            if (this.getSegmentSchedule() != null)
                this.getSegmentSchedule().stop();

            stopWorker(true);
            worker = null;
        }
        catch (Exception e)
        {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(selfClass).error(contextStr + Base64.concat(37 * 19, ""), e);
        }
    }

    /**
     * Returns all per-segment writer state to its initial values under writeLock, including the
     * context and tracks, without touching the files. lastPacketSeq is reset too, so callers that
     * continue the same stream, like splitSegment, save and restore it.
     */
    private final void resetState()
    {
        synchronized (writeLock)
        {
            startTimecode = -1;
            waitingForKeyFrame = true;
            lastPacketSeq = -1;
            videoPacketCount = 0;
            packetCount = 0;
            needAudioCodecInfo = true;
            needVideoCodecInfo = true;
            needDataCodecInfo = true;
            firstAudioPending = true;
            firstVideoPending = true;
            needOnCuePointInfo = true;
            qtContext = null;
            audioTrack = null;
            videoTrack = null;
            dataTrack = null;
            audioCodecWarned = true;
            videoCodecWarned = true;
            appendDurationMillis = 0;
            audioSkipCount = 0;
            videoSkipCount = 0;
            audioSkipWarned = true;
            videoSkipWarned = true;
            lastAudioTimecode = -1;
            lastVideoTimecode = -1;
            lastDataTimecode = -1;
            currentDuration = 0;
            currentSize = 0;
            mp3HeaderBytes = null;
            mp3HeaderData = null;
            aacFrame = null;
            audioSampleRate = -1;
            lastAacTimecode = -1;
            mp3Frequency = -1;
            lastMp3Timecode = -1;
            lastWriteStatus = null;
        }
    }

    /**
     * Finalizes the open segment and detaches the client listener, both under writeLock.
     */
    @Override
    public void workStop()
    {
        synchronized (writeLock)
        {
            closeFiles();
            if (streamNotifier != null)
            {
                stream.removeClientListener(streamNotifier);
                streamNotifier = null;
            }
        }
    }

    /**
     * Supplies the packet list that work() reads; protected so a subclass can provide packets from
     * another source.
     */
    protected List<AMFPacket> getPlayPackets()
    {
        return stream.getPlayPackets();
    }

    /**
     * One recording pass under writeLock: read the play list, skip packets already consumed, pick
     * a start packet if none yet, then filter, time and write each new packet, and split when a
     * limit or discontinuity calls for it. It returns early if the list is null or empty.
     */
    @Override
    public void work()
    {
        synchronized (writeLock)
        {
            try
            {

                setRecorderState(1);

                if (stream != null && hasOpenFiles())
                {

                    // The list is indexed by position and matched to sequence numbers, assuming
                    // consecutive sequence numbers within the list.
                    List<AMFPacket> packets = getPlayPackets();
                    if (packets == null)
                        return;

                    int packetCount = packets.size();
                    if (packetCount == 0)
                        return;

                    AMFPacket amfPacket = packets.get(0);

                    // Worked example: lastPacketSeq 105 and first list sequence 100 give offset 6,
                    // so packets 100 to 105 are skipped. If the list has moved past, say first
                    // sequence 110, the offset is -4 and is clamped to 0. An offset at or above
                    // the list size means nothing new.
                    long firstPacketSeq = amfPacket.getSeq();
                    int newPacketOffset = 0;
                    if (lastPacketSeq == -1)
                        newPacketOffset = 0;
                    else
                        newPacketOffset = (int) (lastPacketSeq - firstPacketSeq + 1);

                    if (newPacketOffset < 0)
                        newPacketOffset = 0;

                    if (newPacketOffset < packetCount)
                    {
                        // Searches from the newest packet back towards the oldest. Without
                        // start-on-key-frame, the newest audio or video packet is the start. With
                        // it, the newest video key frame is the start, or, for audio-only streams,
                        // an audio packet once more than 20 audio or video packets have been
                        // counted and none was video.
                        if (startTimecode == -1)
                        {
                            // search backwards for the packet to start recording from
                            for (int i = packetCount - 1; i >= 0; i--)
                            {
                                amfPacket = packets.get(i);
                                int amfPacketType = amfPacket.getType();

                                if (amfPacketType == 9 || amfPacketType == 8)
                                {
                                    this.packetCount++;

                                    if (!this.isStartOnKeyFrame())
                                    {
                                        newPacketOffset = i;
                                        startTimecode = amfPacket.getAbsTimecode();
                                        lastPacketType = amfPacket.getType();
                                        break;
                                    }

                                    if (amfPacketType == 9)
                                    {
                                        videoPacketCount++;
                                        if (FLVUtils.isVideoKeyFrame(amfPacket))
                                        {
                                            newPacketOffset = i;
                                            startTimecode = amfPacket.getAbsTimecode();
                                            lastPacketType = amfPacket.getType();
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        if (videoPacketCount == 0 && this.packetCount > 20)
                                        {
                                            newPacketOffset = i;
                                            startTimecode = amfPacket.getAbsTimecode();
                                            lastPacketType = amfPacket.getType();
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // If no start packet was found, nothing is written and lastPacketSeq stays
                        // -1, so the next pass searches the whole list again.
                        if (startTimecode >= 0)
                        {

                            for (int i = newPacketOffset; i < packetCount; i++)
                            {
                                amfPacket = packets.get(i);
                                int amfPacketType = amfPacket.getType();
                                // Set before any filtering, so dropped packets, and the packet
                                // that ends a pass early, count as consumed and are not seen
                                // again.
                                lastPacketSeq = amfPacket.getSeq();
                                byte[] amfPacketData = amfPacket.getData();
                                int amfPacketSize = amfPacket.getSize();
                                int firstByte = 0;
                                int secondByte = 0;
                                boolean writeData = true;

                                if (amfPacketType == 0x09)
                                    videoSeen = true;

                                // Packets of types 0x12 and 0x0F, handled below as data, are
                                // processed only when isRecordData() is on; zero-size packets are
                                // ignored.
                                if ((amfPacketType != 0x12 && amfPacketType != 0x0F) || isRecordData())
                                {
                                    if (amfPacketSize > 0)
                                    {
                                        firstByte = amfPacket.getFirstByte();

                                        // Non-key video frames are dropped until the first key
                                        // frame; that key frame clears the wait and is written.
                                        if (waitingForKeyFrame && amfPacketType == 9)
                                        {
                                            writeData = false;
                                            if (FLVUtils.isVideoKeyFrame(amfPacket))
                                            {
                                                waitingForKeyFrame = false;
                                                writeData = true;
                                            }
                                        }

                                        if (amfPacketType == 9 && amfPacketSize >= 2)
                                        {
                                            secondByte = amfPacket.getSecondByte();
                                            // check for redundant packet

                                            if (amfPacketSize == 2
                                                    && ((firstByte & 0x50) == 0x50)
                                                    && (secondByte == 0 || secondByte == 1))
                                            {
                                                writeData = false;
                                            }

                                            int videoCodec = FLVUtils.getVideoCodec(firstByte);
                                            // Video codec configuration packets are never written
                                            // as samples; the configuration is taken from the
                                            // stream when codec info is needed.
                                            if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
                                            {
                                                // we write this data explicitly later because of file format differences
                                                writeData = false;
                                            }
                                        }

                                        if (amfPacketType == 8 && amfPacketSize >= 2)
                                        {
                                            secondByte = amfPacket.getSecondByte();
                                            int audioCodec = FLVUtils.getAudioCodec(firstByte);
                                            // For codec 10 audio only packets whose second byte is
                                            // 1 become samples; the others are dropped and the
                                            // configuration is read from the stream instead.
                                            if (audioCodec == 10 && secondByte != 1)
                                            {
                                                // we write this data explicitly later because of file format differences
                                                // we need the first audio packet for AAC codec config (aka AudioSpecificConfig)
                                                writeData = false;
                                            }
                                        }

                                        // check for timecode errors
                                        if (amfPacketType == 8)
                                        {
                                            if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
                                            {
                                                if (audioSkipWarned)
                                                {
                                                    WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.insert("", 36 - 5)
                                                            + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
                                                    audioSkipWarned = false;
                                                }
                                                audioSkipCount++;
                                                break;
                                            }
                                        }
                                        else if (amfPacketType == 9)
                                        {
                                            if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
                                            {
                                                if (videoSkipWarned)
                                                {
                                                    WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.insert("", 288 / 49)
                                                            + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
                                                    videoSkipWarned = false;
                                                }
                                                videoSkipCount++;
                                                break;
                                            }
                                        }
                                        else if (amfPacketType == 0x12 || amfPacketType == 0x0F)
                                        {
                                            // Backward data packets also end the pass but are not
                                            // counted.
                                            if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
                                            {
                                                break;
                                            }
                                        }

                                        if (writeData)
                                        {
                                            // Time relative to the segment start; packets from
                                            // before the start are dropped without a warning.
                                            long packetTimecode = amfPacket.getAbsTimecode() - startTimecode;
                                            if (packetTimecode >= 0)
                                            {
                                                currentDuration = packetTimecode;
                                                // Estimate of the segment's size once this packet is
                                                // written: current file length plus packet size.
                                                currentSize = file.length() + amfPacket.getSize();

                                                // Splits are only flagged here and carried out later
                                                // at a safe point: the next video key frame, or an
                                                // audio packet when no video has been seen. Example:
                                                // segment size 10,000,000, file length 9,999,500 and
                                                // a 600-byte packet give 10,000,100, so splitNow is
                                                // set.
                                                if (!splitNow)
                                                {
                                                    if (splitType == 2)
                                                    {
                                                        if (file.length() + amfPacket.getSize() > getSegmentSize())
                                                        {
                                                            splitNow = true;
                                                        }
                                                    }
                                                    else if (splitType == 3)
                                                    {
                                                        if (packetTimecode >= getSegmentDuration())
                                                        {
                                                            splitNow = true;
                                                        }
                                                    }
                                                }

                                                if (amfPacketType == 0x08)
                                                {
                                                    long amfPacketTimecode = amfPacket.getAbsTimecode();
                                                    // Recorded before the codec check, so unsupported
                                                    // audio still updates the backward-timecode check.
                                                    lastAudioTimecode = amfPacketTimecode;
                                                    audioSkipCount = 0;

                                                    int audioCodec = FLVUtils.getAudioCodec(firstByte);
                                                    // Only codecs 10, 2 and 11 are written; others are
                                                    // skipped with one warning per reset.
                                                    if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
                                                    {
                                                        if (audioCodecWarned)
                                                        {
                                                            String codecStr = MediaUtils.audioCodecTypeToString(audioCodec);
                                                            WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.concat(1377 / 209, "") + codecStr);
                                                            audioCodecWarned = false;
                                                        }
                                                        continue;
                                                    }

                                                    // Audio-only split: the audio track's last time is
                                                    // set to this packet's time, then the segment is
                                                    // split before this packet is added, so this packet
                                                    // goes into the new segment.
                                                    if (splitNow && !videoSeen)
                                                    {
                                                        debug(selfClass, Base64.concat(17 * 59, "") + packetTimecode + Base64.concat(30 - -47, "") + file.getName() + Base64.concat(441 / 65, "") + file.length() + JSON.insert("", -43 - 5)
                                                                + amfPacketSize);
                                                        audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(packetTimecode));
                                                        splitSegment(amfPacket, true);
                                                    }

                                                    // Codec info is read once per segment; audioTrack is
                                                    // fetched from the context on first use. Codec 10
                                                    // also sets a 2-byte header length and reads its
                                                    // configuration from the stream; codecs 2 and 11
                                                    // read it from this packet.
                                                    if (needAudioCodecInfo)
                                                    {
                                                        if (audioCodec == 10)
                                                        {
                                                            audioHeaderLength = 2;
                                                            if (audioTrack == null)
                                                                this.audioTrack = qtContext.getAudioTrack();
                                                            QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, amfPacketTimecode);
                                                        }
                                                        else if (audioCodec == 2)
                                                        {
                                                            if (audioTrack == null)
                                                                audioTrack = qtContext.getAudioTrack();
                                                            QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(amfPacketData, audioTrack);
                                                        }
                                                        else if (audioCodec == 11)
                                                        {
                                                            if (audioTrack == null)
                                                                audioTrack = qtContext.getAudioTrack();
                                                            QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(amfPacketData, audioTrack);
                                                        }
                                                        needAudioCodecInfo = false;
                                                    }

                                                    // The first audio sample is placed at time zero only
                                                    // when the start packet was audio.
                                                    if (firstAudioPending)
                                                    {
                                                        if (lastPacketType == 0x08)
                                                            packetTimecode = 0;
                                                        firstAudioPending = false;
                                                    }

                                                    if (isUseCalculatedAudioTimecodes())
                                                    {
                                                        // MP3 packets of at least 5 bytes keep a sample
                                                        // clock. Example: 44100 Hz and 1152 samples per
                                                        // frame, seeded at 1000 ms gives 44100; the next
                                                        // expected count 45252 gives 1026 ms after rounding.
                                                        // A packet at 1026 or 1027 ms advances the clock;
                                                        // one at 1030 ms reseeds it and adds 4 to
                                                        // packetTimecode.
                                                        if (amfPacketSize >= 5 && (audioCodec == 2))
                                                        {
                                                            if (mp3HeaderBytes == null)
                                                            {
                                                                mp3HeaderBytes = new byte[4];
                                                                mp3HeaderData = new MP3HeaderData();
                                                            }

                                                            System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);

                                                            // A zero result means no frame header was found, and
                                                            // the packet keeps its stream timecode.
                                                            int aacActual = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
                                                            if (aacActual != 0)
                                                            {
                                                                MP3BufferedDecoder.decodeHeader(aacActual, 0, mp3HeaderData);

                                                                int currentSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                                                                int currentFrequency = MP3BufferedDecoder.frequency(mp3HeaderData);

                                                                // The clock is seeded from the packet's timecode on
                                                                // the first packet and whenever the frequency
                                                                // changes.
                                                                if (mp3Frequency == -1 || mp3Frequency != currentFrequency)
                                                                {
                                                                    mp3Frequency = currentFrequency;
                                                                    lastMp3Timecode = Math.round((amfPacketTimecode) * mp3Frequency / 1000.0);

                                                                }
                                                                else
                                                                {
                                                                    long newTimecode = lastMp3Timecode + currentSamplesPerFrame;
                                                                    long calculatedMillisTimecode = Math.round((newTimecode * 1000.0) / mp3Frequency);
                                                                    int diff = (int) Math.abs(calculatedMillisTimecode - amfPacketTimecode);
                                                                    if (debugMp3Timecodes)
                                                                    {
                                                                        System.out.println(Base64.concat(-24 - 29, "") + diff + Base64.concat(57 * 7, "") + calculatedMillisTimecode + ""
                                                                                + amfPacketTimecode + "" + mp3Frequency);
                                                                    }

                                                                    // If the timecodes are within 1ms then we feel pretty safe
                                                                    // if its not then we reset the timecode to be based on the packet timecode
                                                                    if (diff <= 1)
                                                                    {
                                                                        lastMp3Timecode = newTimecode;
                                                                    }
                                                                    else
                                                                    {
                                                                        lastMp3Timecode = Math.round(amfPacketTimecode * mp3Frequency / 1000.0);

                                                                        // adjust our timecode by the difference
                                                                        long tempTimecode = packetTimecode + (amfPacketTimecode - calculatedMillisTimecode);

                                                                        if (debugMp3Timecodes)
                                                                        {
                                                                            System.out.println(JSON.insert("", 715 / 106) + packetTimecode + Base64.concat(35 * 17, "") + tempTimecode);
                                                                            System.out.println(Base64.concat(-37 - -6, "") + lastMp3Timecode);
                                                                        }
                                                                        packetTimecode = tempTimecode;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        else if (audioCodec == 10 && audioTrack.getCodecConfigCount() > 0)
                                                        {
                                                            QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1);
                                                            aacFrame = codecConfig.getAACCodecConfigInfo();

                                                            if (aacFrame != null)
                                                            {
                                                                if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
                                                                {
                                                                    audioSampleRate = aacFrame.getSampleRate();
                                                                    lastAacTimecode = Math.round((amfPacketTimecode) * audioSampleRate / 1000.0);

                                                                }
                                                                else
                                                                {
                                                                    long newTimecode = lastAacTimecode + aacFrame.getSampleCount();
                                                                    long calculatedMillisTimecode = Math.round((newTimecode * 1000.0) / audioSampleRate);
                                                                    int diff = (int) Math.abs(calculatedMillisTimecode - amfPacketTimecode);
                                                                    if (debugAudioTimecodes)
                                                                    {
                                                                        System.out.println(JSON.insert("", -30 - 33) + diff + JSON.insert("", 1056 / 165) + calculatedMillisTimecode + "" + amfPacketTimecode
                                                                                + "" + audioSampleRate);
                                                                    }

                                                                    // If the timecodes are within 1ms then we feel pretty safe
                                                                    // if its not then we reset the timecode to be based on the packet timecode
                                                                    if (diff <= 1)
                                                                    {
                                                                        lastAacTimecode = newTimecode;
                                                                    }
                                                                    else
                                                                    {
                                                                        lastAacTimecode = Math.round(amfPacketTimecode * audioSampleRate / 1000.0);

                                                                        // adjust our timecode by the difference
                                                                        long tempTimecode = packetTimecode + (amfPacketTimecode - calculatedMillisTimecode);

                                                                        if (debugAudioTimecodes)
                                                                        {
                                                                            System.out.println(Base64.concat(526 / 139, "") + packetTimecode + Base64.concat(27 + 74, "") + tempTimecode);
                                                                            System.out.println(Base64.concat(9 * 19, "") + lastAacTimecode);
                                                                        }
                                                                        packetTimecode = tempTimecode;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Writes the payload without its header bytes as a
                                                    // non-key sample, converting milliseconds to track
                                                    // time units.
                                                    lastWriteStatus = audioTrack.addPacket(mediaFile, amfPacketData, audioHeaderLength, amfPacketSize - audioHeaderLength, false, audioTrack.millisToTimecode(packetTimecode));
                                                }
                                                else if (amfPacketType == 0x12 || amfPacketType == 0x0F)
                                                {
                                                    lastDataTimecode = amfPacket.getAbsTimecode();

                                                    // The data track is set up once per segment with two
                                                    // data types, sample type 3 and a timescale of 1000,
                                                    // so its sample times are in milliseconds.
                                                    if (needDataCodecInfo)
                                                    {
                                                        if (dataTrack == null)
                                                            dataTrack = qtContext.getDataTrack();

                                                        if (dataTrack != null)
                                                        {
                                                            QTWriterTrackCodecConfigData dataCodecConfig = new QTWriterTrackCodecConfigData();
                                                            dataCodecConfig.addDataType(JSON.insert("", 17 * 19));
                                                            dataCodecConfig.addDataType(Base64.concat(392 / 108, ""));
                                                            dataTrack.addCodecConfig(dataCodecConfig, true);
                                                            dataTrack.setSampleType(3);
                                                            dataTrack.setTimescale(1000);
                                                            needDataCodecInfo = false;
                                                        }
                                                    }

                                                    if (needOnCuePointInfo)
                                                    {
                                                        // A write failure here ends the pass at once;
                                                        // needOnCuePointInfo then stays true and the packet
                                                        // is tried again in a later pass.
                                                        byte[] onCuePointData = dataTrack.getOnTimeCoordInfoPacket(0.0);
                                                        if (onCuePointData != null)
                                                        {
                                                            lastWriteStatus = dataTrack.addPacket(mediaFile, onCuePointData, 0, onCuePointData.length, false, dataTrack.millisToTimecode(0));
                                                            if (!lastWriteStatus.isSuccess())
                                                                break;
                                                        }

                                                        needOnCuePointInfo = false;
                                                    }

                                                    // The packet's cue point time is rewritten to
                                                    // segment time plus appended duration; when no
                                                    // rewrite is returned the original packet is written
                                                    // unchanged.
                                                    AMFPacket updatedCuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, packetTimecode + appendDurationMillis);
                                                    if (updatedCuePointPacket != null)
                                                    {
                                                        amfPacket = updatedCuePointPacket;
                                                        amfPacketData = amfPacket.getData();
                                                        amfPacketSize = amfPacket.getSize();
                                                    }

                                                    lastWriteStatus = dataTrack.addPacket(mediaFile, amfPacketData, 0, amfPacketSize, false, dataTrack.millisToTimecode(packetTimecode));
                                                }
                                                else if (amfPacketType == 0x09)
                                                {
                                                    lastVideoTimecode = amfPacket.getAbsTimecode();
                                                    videoSkipCount = 0;

                                                    // Only codecs 7 and 12 are written; others are
                                                    // skipped with one warning per reset, after
                                                    // lastVideoTimecode is updated.
                                                    int videoCodec = FLVUtils.getVideoCodec(firstByte);
                                                    if (videoCodec != 7 && videoCodec != 12)
                                                    {
                                                        if (videoCodecWarned)
                                                        {
                                                            String codecStr = MediaUtils.videoCodecTypeToString(videoCodec);
                                                            WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.concat(100 + 77, "") + codecStr);
                                                            videoCodecWarned = false;
                                                        }
                                                        continue;
                                                    }

                                                    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

                                                    // Video splits happen only at key frames, so each
                                                    // new segment begins with one. The video track's
                                                    // last time is set, the audio track is set to the
                                                    // next audio packet's time, and the split runs
                                                    // before this frame is added.
                                                    if (isKeyFrame)
                                                    {
                                                        if (splitNow)
                                                        {
                                                            debug(selfClass, JSON.insert("", 1004 / 175) + packetTimecode + Base64.concat(52 - -14, "") + file.getName() + JSON.insert("", 6 - -38)
                                                                    + file.length() + Base64.concat(115 + 6, "") + amfPacketSize);
                                                            videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(packetTimecode));
                                                            syncTrackTimecode(audioTrack, i, packets);
                                                            splitSegment(amfPacket, true);
                                                        }
                                                    }

                                                    // Only codec 7 reads configuration from the stream
                                                    // and sets a 5-byte header length; for codec 12
                                                    // neither happens here.
                                                    if (needVideoCodecInfo)
                                                    {
                                                        if (videoCodec == 7)
                                                        {
                                                            videoHeaderLength = 5;
                                                            if (videoTrack == null)
                                                                this.videoTrack = qtContext.getVideoTrack();
                                                            QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
                                                        }
                                                        needVideoCodecInfo = false;
                                                    }

                                                    if (firstVideoPending)
                                                    {
                                                        // The first video sample is moved to zero only when
                                                        // isMoveFirstVideoFrameToZero() is on.
                                                        if (this.isMoveFirstVideoFrameToZero())
                                                            packetTimecode = 0;
                                                        firstVideoPending = false;
                                                    }

                                                    long compositeOffset = 0;

                                                    // The composition offset is the difference of two
                                                    // converted times rather than a converted cts, so it
                                                    // rounds the same way as the sample times
                                                    // themselves; cts 0 or packets of 5 bytes or fewer
                                                    // give no offset.
                                                    if ((videoCodec == 7 || videoCodec == 12) && amfPacketSize > 5)
                                                    {
                                                        long cts = FLVUtils.getVideoTimecodeOffset(amfPacketData);

                                                        if (cts != 0)
                                                        {
                                                            compositeOffset = videoTrack.millisToTimecode(packetTimecode + cts) - videoTrack.millisToTimecode(packetTimecode);
                                                        }
                                                    }

                                                    lastWriteStatus = videoTrack.addPacket(mediaFile, amfPacketData, videoHeaderLength, amfPacketSize - videoHeaderLength, isKeyFrame,
                                                            videoTrack.millisToTimecode(packetTimecode), compositeOffset);
                                                }

                                                // After a failed write the worker is asked to quit,
                                                // but the loop goes on with the rest of this pass.
                                                if (!lastWriteStatus.isSuccess())
                                                {
                                                    setRecorderState(-1, lastWriteStatus.getException().toString());
                                                    WMSLoggerFactory.getLogger(selfClass).error(contextStr + Base64.concat(23 * 27, "") + this.getStreamName()
                                                            + JSON.insert("", 45 + 99) + getCurrentFile(), lastWriteStatus.getException());
                                                    worker.quit();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // More than 10 backward packets of one kind since that kind was last
                        // accepted: tracking is cleared and the segment is split at the packet
                        // that ended the pass. With split on timecode discontinuity a new numbered
                        // file is opened; otherwise the same file is reopened for append.
                        if (audioSkipCount > 10 || videoSkipCount > 10)
                        {
                            WMSLoggerFactory.getLogger(selfClass).warn(
                                    contextStr + JSON.insert("", 94 + 71) + audioSkipCount + "" + videoSkipCount + JSON.insert("", 1558 / 242));
                            audioSkipCount = 0;
                            videoSkipCount = 0;
                            audioSkipCount = 0;
                            videoSkipCount = 0;
                            audioSkipWarned = true;
                            videoSkipWarned = true;
                            lastAudioTimecode = -1;
                            lastVideoTimecode = -1;
                            lastDataTimecode = -1;
                            WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 47 * 15) + contextStr + JSON.insert("", 153 / 32));
                            splitSegment(amfPacket, isSplitOnTcDiscontinuity());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception during a pass sets state -1, is logged with the stream name and
                // file, and asks the worker to quit.
                setRecorderState(-1, e.toString());
                WMSLoggerFactory.getLogger(selfClass).error(
                        contextStr + JSON.insert("", 882 / 185) + this.getStreamName() + JSON.insert("", 1213 / 174) + getCurrentFile(), e);
                worker.quit();
            }
        }
    }

    /**
     * Flag stored for callers; nothing else here reads it.
     */
    public boolean isRecordOnMetaData()
    {
        return recordOnMetaData;
    }

    public void setRecordOnMetaData(boolean recordOnMetaData)
    {
        this.recordOnMetaData = recordOnMetaData;
    }

    /**
     * Finalizes the current file and starts the next one from amfPacket. lastPacketSeq survives
     * resetState so the next pass does not reprocess packets. A numbered split asks the version
     * delegate for a new name, deletes any file already there and opens it fresh; an unnumbered
     * split reopens the same file with append, continuing its timeline.
     */
    private final void splitSegment(AMFPacket amfPacket, boolean incrementNumber)
    {
        long saveSeqId = lastPacketSeq;
        this.closeFiles();
        this.resetState();
        // The split is taken at a key frame or in an audio-only stream, so the new segment need
        // not wait for another key frame.
        waitingForKeyFrame = false;
        lastPacketSeq = saveSeqId;
        if (incrementNumber)
        {
            segmentNumber++;

            if (streamRecorder != null)
                file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
            else
            {
                if (fileVersionDelegate == null)
                    fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
                file = new File(fileVersionDelegate.getFilename(this));
            }
            setFilePath(file.getAbsolutePath());
            debug(selfClass, Base64.concat(108 + 17, "") + getFilePath());

            if (file.exists())
            {
                try
                {
                    file.delete();
                }
                catch (Exception e)
                {
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.insert("", 5 * 45) + e);
                }
            }
        }
        openFile(file, !incrementNumber);
        // The triggering packet becomes time zero of the new segment.
        startTimecode = amfPacket.getAbsTimecode();
        splitNow = false;
    }

    /**
     * Sets a track's last sample time to that of the first packet of the track's kind at or after
     * amfPacketIndex, relative to startTimecode. Track type 1 is matched with packet type 8 and
     * type 0 with type 9; type 2 returns at once, and any other type matches nothing. Nothing
     * changes for a null track or when no such packet is found.
     */
    private final void syncTrackTimecode(QTWriterContextTrack track, int amfPacketIndex, List<AMFPacket> packets)
    {
        if (track != null)
        {
            // map the track type to the matching packet type
            int trackType = -1;
            if (track.getTrackType() == 1)
                trackType = 8;
            if (track.getTrackType() == 0)
                trackType = 9;
            if (track.getTrackType() == 2)
                return;

            int listSize = packets.size();
            for (int i = amfPacketIndex; i < listSize; i++)
            {
                AMFPacket amfPacket = packets.get(i);
                if (trackType == amfPacket.getType())
                {
                    long packetTimecode = amfPacket.getAbsTimecode() - this.startTimecode;
                    track.setLastSTTSAdded(track.millisToTimecode(packetTimecode));
                    return;
                }
            }
        }
    }

}
