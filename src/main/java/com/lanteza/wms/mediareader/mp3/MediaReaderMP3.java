package com.lanteza.wms.mediareader.mp3;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

// reads MP3 (MPEG audio) files: skips the ID3v2 tag, indexes the frames and hands them out as FLV audio packets
public class MediaReaderMP3 implements IMediaReader
{
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaReaderType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = "mp3";

	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected MediaReaderMP3Bitstream bitstream = null;
	protected MediaReaderMP3Header h = null;
	protected byte[] syncHeader = new byte[4];
	// first byte of the FLV audio packets
	protected byte[] packetHeader = new byte[] { 0x2f };

	protected long length = 0;
	protected long streamSize = 0;
	protected long duration = -1;
	protected int channels = 0;
	protected int frequency = 0;
	protected int layers = 0;
	protected int samplesPerFrame = 1152;
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	protected List<Object> metaData = null;

	// file offsets of the frames
	protected long[] frameOffsets = new long[0];
	protected int frameCount = 0;
	protected long dataStart = 0;

	public void setProperties(WMSProperties props)
	{
	}

	public void setMediaReaderItem(MediaReaderItem readerItem)
	{
		this.mediaReaderItem = readerItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream's monitor keeps reader state and stream access under one lock.
		if (stream != null)
			this.lock = stream;
		this.mediaReaderType = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		if (mediaReaderItem != null && mediaReaderItem.getFileExtension() != null)
			this.mediaExtension = mediaReaderItem.getFileExtension();
		if (stream != null)
			this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		if (this.file == null)
			this.file = new File(basePath, mediaName);
	}

	public void open(String basePath, String mediaName)
	{
		synchronized (lock)
		{
			// Closing first releases any earlier handle when open is called again.
			close();
			try
			{
				randomFile = new RandomAccessFile(file, "r");
				length = randomFile.length();
				dataStart = readID3Tag();
				bitstream = new MediaReaderMP3Bitstream(randomFile, length);
				indexFrames();
				// A file with no MPEG frames leaves the reader closed, so isOpen is false.
				if (frameCount == 0)
				{
					close();
					return;
				}
				bitstream.seek(frameOffsets[0]);
				currentSample = 0;
				metaData = new ArrayList<Object>();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).warn(e.toString(), e);
				close();
			}
		}
	}

	// reads the ID3v2 tag at the file start (attached pictures kept); returns where the audio starts
	protected long readID3Tag() throws Exception
	{
		byte[] header = new byte[10];
		randomFile.seek(0);
		if (length < 10 || randomFile.read(header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return 0;
		int size = ID3V2Utils.byteArrayToIntSafeSync(header, 6, 4);
		// The ID3v2 size is syncsafe (7 bits per byte) and excludes the 10-byte header; flag 0x10
		// adds a 10-byte footer. Example: size bytes 00 00 02 01 give 2*128+1 = 257, so the audio
		// starts at 267, or 277 with a footer.
		long end = 10L + size + (((header[5] & 0x10) != 0) ? 10 : 0);
		// A tag claiming to run past the file end is not parsed, and the audio start is clamped to
		// the file length.
		if (size > 0 && end <= length)
		{
			byte[] tag = new byte[size];
			randomFile.readFully(tag);
			int pos = 0;
			// A zero byte marks the start of padding; 10 bytes are needed for a frame header.
			while (pos + 10 <= size && tag[pos] != 0)
			{
				ID3V2FrameBase frame = ID3V2FrameBase.deserializeFrame(tag, pos, size);
				// Stopping on a non-positive size keeps the loop from spinning at the same offset.
				if (frame == null || frame.getSize() <= 0)
					break;
				if (frame instanceof ID3V2FrameAttachedPicture)
					attachedPictures.put(Integer.parseInt(frame.getMapIdStr(), 16), (ID3V2FrameAttachedPicture)frame);
				pos += frame.getSize();
			}
		}
		return Math.min(end, length);
	}

	// one pass over the frames: offsets, audio size, format and duration
	protected void indexFrames() throws Exception
	{
		bitstream.seek(dataStart);
		frameCount = 0;
		streamSize = 0;
		long[] offsets = new long[1024];
		MediaReaderMP3Header frame;
		while (true)
		{
			frame = bitstream.readFrame();
			if (frame == null)
				break;
			// Format values come from the first frame only; later frames are assumed to match.
			if (frameCount == 0)
			{
				layers = frame.layer();
				frequency = frame.frequency();
				channels = frame.channels();
				samplesPerFrame = frame.samplesPerFrame();
			}
			if (frameCount == offsets.length)
				offsets = Arrays.copyOf(offsets, frameCount * 2);
			// This relies on readFrame leaving the position just past the frame, so subtracting
			// its length gives the frame start.
			offsets[frameCount++] = bitstream.getPosition() - frame.frameLength();
			streamSize += frame.frameLength();
		}
		frameOffsets = offsets;
		// Example: 1000 frames of 1152 samples at 44100 Hz give 1152000 samples, which is 26122
		// ms.
		duration = frequency > 0 ? sample2TC((long)frameCount * samplesPerFrame) : 0;
		// These are FLV audio tag header bits: sound format in the high nibble (2 MP3, 14 MP3 8
		// kHz), rate index, 0x02 for 16-bit and the low bit for stereo. Example: 44100 Hz stereo
		// gives (2<<4)|(3<<2)|2|1 = 0x2f, the initial value.
		int rate = frequency >= 44100 ? 3 : frequency >= 22050 ? 2 : frequency >= 11025 ? 1 : 0;
		int format = frequency == 8000 ? 14 : 2;
		packetHeader[0] = (byte)((format << 4) | (rate << 2) | 0x02 | (channels > 1 ? 1 : 0));
	}

	// sample count to milliseconds
	protected long sample2TC(long sample)
	{
		return frequency > 0 ? (sample * 1000L) / frequency : 0;
	}

	// sample count to 90 kHz ticks
	protected long sample290(long sample)
	{
		return frequency > 0 ? (sample * 90000L) / frequency : 0;
	}

	public boolean isOpen()
	{
		return randomFile != null;
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (randomFile != null)
					randomFile.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(e.toString(), e);
			}
			randomFile = null;
			bitstream = null;
			frameCount = 0;
		}
	}

	public long getDuration()
	{
		// This opens just long enough to index the file; duration stays -1 if opening fails, so a
		// later call tries again.
		if (duration < 0 && !isOpen() && file != null)
		{
			open(basePath, mediaName);
			long result = duration;
			close();
			return result;
		}
		return duration;
	}

	public long getLength()
	{
		return length;
	}

	public String getPath()
	{
		return file == null ? null : file.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@SuppressWarnings("rawtypes")
	public List getMetadata()
	{
		return metaData;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		synchronized (lock)
		{
			int frame = (int)(currentSample / samplesPerFrame);
			// At or past the last frame the position carries file offset -1.
			if (!isOpen() || frame >= frameCount)
				return new MediaReaderMP3StreamPosition(-1, currentSample);
			return new MediaReaderMP3StreamPosition(frameOffsets[frame], currentSample);
		}
	}

	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (position instanceof MediaReaderMP3StreamPosition && position.isValid())
		{
			MediaReaderMP3StreamPosition pos = (MediaReaderMP3StreamPosition)position;
			moveTo(pos.getFilePosition(), pos.getSample());
		}
	}

	protected void moveTo(long filePosition, long sample)
	{
		synchronized (lock)
		{
			try
			{
				if (bitstream != null)
					bitstream.seek(filePosition);
				currentSample = sample;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(e.toString(), e);
			}
		}
	}

	public void rewind()
	{
		if (frameCount > 0)
			moveTo(frameOffsets[0], 0);
	}

	// position of the frame holding the timecode (milliseconds)
	public PlaylistSeekResult seek(long timecode, int frameTypes)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(timecode);
		if (!isOpen() || frequency <= 0)
			return result;
		// The timecode is mapped to a frame and clamped to the indexed range, so negative or
		// past-end timecodes land on the first or last frame. Example: 5000 ms at 44100 Hz is
		// frame 191, reported as 4989 ms.
		long frame = Math.max(0, Math.min(frameCount - 1, (timecode * frequency / 1000L) / samplesPerFrame));
		long sample = frame * samplesPerFrame;
		result.setResults(new MediaReaderMP3StreamPosition(frameOffsets[(int)frame], sample), sample2TC(sample), 1, 1);
		return result;
	}

	public void startPlayback()
	{
	}

	// the next frame as an FLV audio packet (timecode in milliseconds), null at the end
	protected AMFPacket readFramePacket() throws Exception
	{
		if (bitstream == null)
			return null;
		h = bitstream.readFrame();
		if (h == null || bitstream.framesize <= 0)
			return null;
		h.getSyncHeader(syncHeader);
		AMFPacket packet = new AMFPacket(8, stream == null ? 0 : stream.getSrc(), 1 + syncHeader.length + bitstream.framesize);
		byte[] data = packet.getData();
		data[0] = packetHeader[0];
		System.arraycopy(syncHeader, 0, data, 1, syncHeader.length);
		System.arraycopy(bitstream.frame_bytes, 0, data, 1 + syncHeader.length, bitstream.framesize);
		// The timecode is taken before currentSample advances, so the first frame is at 0 ms.
		long tc = sample2TC(currentSample);
		packet.setTimecode(tc);
		packet.setAbsTimecode(tc);
		bitstream.closeFrame();
		currentSample += samplesPerFrame;
		return packet;
	}

	public int writePackets(List<AMFPacket> packetList, PlaylistCursor curPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps)
	{
		int totalSize = 0;
		int count = 0;
		long maxTC = writeControl.getMaxTC();
		synchronized (lock)
		{
			try
			{
				while (!curPos.isBreakLoop())
				{
					long curTime = sample2TC(currentSample);
					// This is checked before reading, so a frame starting just below maxTC is
					// still sent.
					if (maxTC > 0 && curTime >= maxTC)
						break;
					AMFPacket packet = readFramePacket();
					if (packet == null)
					{
						results.setHitEnd(true);
						break;
					}
					// Frames are consumed and time advances even when audio is not wanted, so
					// playback time keeps moving.
					if (stream == null || (stream.isReceiveAudio() && !writeControl.isSkipAudio()))
					{
						packetList.add(packet);
						totalSize += packet.getSize();
						totalData[0] += packet.getSize();
						totalData[1]++;
						results.incAudioPackets();
					}
					curPos.setLastAudioTC(curTime);
					results.setLastTC(curTime);
					// Without a maxTC, a call returns at most 20 frames.
					if (maxTC == 0 && ++count >= 20)
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(e.toString(), e);
			}
		}
		// Only packets actually added to the list are counted.
		results.setTotalSize(totalSize);
		return totalSize;
	}

	// writes the frames as RTMP audio messages (chunked) on out
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// The first overload applies the same maxTC and 20-frame limits.
		writePackets(packets, curPos, writeControl, results, totalData, fps);
		int sent = 0;
		try
		{
			// The chunk size never goes below 128, the RTMP default.
			int chunkSize = Math.max(128, curPos.getWriteControl().getChunkSize());
			for (AMFPacket packet : packets)
				sent += ResponseFunction.writeChunks(out, audioObj.getId(), 8, stream == null ? 0 : stream.getSrc(), packet.getAbsTimecode(), packet.getData(), chunkSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(e.toString(), e);
		}
		return sent;
	}

	// audio only: there is no key frame to generate
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
	{
		return 0;
	}

	// audio only: no empty video packets are sent
	public int sendZeroLengthPacket(int type, int controlTC, boolean isAbTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS)
	{
		return 0;
	}
}
