package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

/**
 * Reads a media file and writes its packets to a stream.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties props);

	public void setMediaReaderItem(MediaReaderItem readerItem);

	/**
	 * init receives the application, stream and reader type, as well as the path and name that
	 * open takes.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	/**
	 * The list is raw, hence the suppressed warning.
	 */
	@SuppressWarnings("rawtypes")
	public List getMetadata();

	/**
	 * Pairs with setStreamPosition; the player treats the value as opaque.
	 */
	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition position);

	public void rewind();

	/**
	 * frameTypes narrows which frames the seek may land on.
	 */
	public PlaylistSeekResult seek(long timecode, int frameTypes);

	public void startPlayback();

	/**
	 * This form writes to a stream and output stream; the overload below collects into packetList
	 * instead.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS);

	public int writePackets(List<AMFPacket> packetList, PlaylistCursor curPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps);

	/**
	 * Takes the same arguments as the first writePackets.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS);

	/**
	 * Takes only a video AMFObj, unlike the write methods, which take audio, video and data.
	 */
	public int sendZeroLengthPacket(int type, int controlTC, boolean isAbTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS);
}
