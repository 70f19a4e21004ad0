/*
 * Holds the state every concrete stream shares and builds the status messages sent to the stream's
 * client. Packet sizes, byte counters, timecodes, the name and the play, record and append flags
 * are read and written under the lock object, while each listener set, the callback map, the
 * pending direct messages and the DVR and transcoder maps use their own monitor. The send methods
 * build ResponseFunction messages around getRespAMFDataObj and either add them to the client's
 * response list, when the output stream is null, or write them straight out with the client's
 * chunk size while adding up the bytes written. Data messages reach the registered callbacks
 * either at once through sendInternal or later through sendDirectInternal, whose queue
 * processSendDirectMessages drains only when no data packet is part way in. Subclasses supply
 * publish and trim and fill in the empty hooks.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	/**
	 * Default extension for ext and for the one-argument setName; it is a mutable static, so
	 * changing it affects every stream constructed or renamed afterwards.
	 */
	public static String BASE_STREAM_EXT = JSON.insert("", 573 / 109);

	/**
	 * Contains bytes to be sent to client, used with type of SEND_CONTROL0
	 */
	public static final int SEND_CONTROL0 = 0;

	/**
	 * Contains bytes to be sent to client, used with type of SEND_CONTROL1
	 */
	public static final int SEND_CONTROL1 = 1;

	/**
	 * Contains bytes to be sent to client, used with type of SEND_CONTROL3
	 */
	public static final int SEND_CONTROL3 = 3;

	/**
	 * Contains bytes to be sent to client, used with type of SEND_CONTROL4
	 */
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = ""; 

	/**
	 * Stream id; every status message built here is stamped with it through setSrc, and
	 * getUniqueStreamIdStr appends it to the client id.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	/**
	 * Declared sizes of the current audio, video and data packets; together with audioBytes,
	 * videoBytes and dataBytes they give the get...Missing counts.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode per channel; sendInternal and processSendDirectMessages stamp data messages
	 * with the larger of the audio and video values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for the next data packet; processSendDirectMessages sets it to 15 for a message
	 * queued with an encoding above zero and to 18 otherwise.
	 */
	protected int dataType = 18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	/**
	 * isPlay decides whether setName and shutdown register and clear the name in the parent map:
	 * only streams that are not play streams do.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;

	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.concat(1125 / 171, "");
	protected FastPlaySettings fastPlaySettings = null;

	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * One callback per method name; registering the same name again replaces the earlier callback,
	 * since the map keeps one value per key.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * The listener collections are HashSets, so adding the same listener twice keeps one entry and
	 * the order of notification is not fixed.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes counted so far of the current audio, video and data packet; the add...Data methods
	 * return them to zero when they land exactly on the packet size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;

	protected String queryStr = "";
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * One serialized message waiting in sendDirectMessages; an encoding of zero is delivered as
	 * data type 18 and any positive encoding as type 15.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;

		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}

	}

	/**
	 * Stays null while nothing is pending; isSendDirectMessages tests for null, so code that
	 * drains the list must set it back to null, not just clear it.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily on the first put and read or changed only under transcoderLock; dvrMap
	 * follows the same rule under dvrLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	/**
	 * Guards the packet sizes, byte counters, timecodes, name and the record, play and append
	 * flags; the receive flags use the object's own monitor instead.
	 */
	protected Object lock = new Object();

	/**
	 * Constructor, use init() method to properly initialize object
	 */
	public MediaStream()
	{
	}

	/**
	 * Hook run at the end of close, after the player is closed; it does nothing here.
	 */
	protected void reset()
	{
	}

	/**
	 * Must run before the stream is used: parent is dereferenced without a null check, and both
	 * name handling and shutdown rely on it being set.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;
		// Copies the passed properties first and then the application instance's stream properties
		// into the same properties object.
		WMSProperties.cloneProperties(props, properties);

		// Use the application instance stream properties as well
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(),properties);

		// Reads the append flag from a stream property, keeping the current value, false by
		// default, when the property is absent.
		isAppend = properties.getPropertyBoolean(JSON.insert("", 15 * 13), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Pushes the new value to an attached player; with no player only the field changes.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
		{
			player.setBufferTime(bufferTime);
		}
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Returns the size in bytes of the current audio packet
	 *
	 * @return int Size of the current audio packet
	 */
	public int getAudioSize()
	{
		// The getters and setters take the lock so that threads feeding packets and threads
		// reading sizes see the same values.
		synchronized (lock)
		{
			return this.audioSize;
		}
	}

	/**
	 * Returns the size in bytes of the current video packet
	 *
	 * @return int Size of the current video packet
	 */
	public int getVideoSize()
	{
		synchronized (lock)
		{
			return this.videoSize;
		}
	}

	/**
	 * Returns the size in bytes of the current data packet
	 *
	 * @return int Size of the current data packet
	 */
	public int getDataSize()
	{
		synchronized (lock)
		{
			return this.dataSize;
		}
	}

	/**
	 * Hooks that subclasses run before a packet's data; processSendDirectMessages calls
	 * startDataPacket before addDataData for each queued message.
	 */
	public void startAudioPacket()
	{}

	public void startVideoPacket()
	{}

	public void startDataPacket()
	{}

	public void setAudioSize(int audioSize)
	{
		synchronized (lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized (lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized (lock)
		{
			this.dataSize = dataSize;
		}
	}

	/**
	 * Returns the streams ID
	 *
	 * @return int Stream ID
	 */
	public int getSrc()
	{
		return this.src;
	}

	/**
	 * Sets the stream ID
	 *
	 * @param src Stream ID
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Returns the streams name
	 *
	 * @return String Name of stream
	 */
	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	/**
	 * Uses the default extension, no old name, the default query string and the fixed play values
	 * -2, -1 and 1 before delegating to the full setName.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	/**
	 * Changes only the field: unlike setName it does not register the name with the parent map or
	 * pass it to the player.
	 */
	public void setJustName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * switchName and stopName only forward to the player; with no player they do nothing, and the
	 * stream's own name, extension and play values stay as they are.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{

		if (this.player != null)
		{
			player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
		}

	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (this.player != null)
		{
			player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
		}

	}

	/**
	 * For a stream that is not a play stream, the parent map learns the new name first, outside
	 * the lock, so parent must be set; the fields then change together under the lock and the
	 * player, if any, is told last.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!this.isPlay)
			this.parent.setStreamName(this, name);
		synchronized (lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (this.player != null)
		{
			player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
		}

	}

	/**
	 * Removes the stream from the application instance's play streams, shuts down and drops the
	 * player, and finally clears the name in the parent map for streams that are not play streams.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
			{
				appInstance.removePlayStreamByName(this);
			}
		}

		if (this.player != null)
		{
			this.player.shutdown();
		}
		this.player = null;

		if (!this.isPlay) this.parent.clearStreamName(this.name, this);
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long audioTC)
	{
		synchronized (lock)
		{
			this.audioTC = audioTC;
		}
	}

	/**
	 * With ignoreOverflow true the value replaces the timecode; with false it is added to it.
	 * Example: audioTC 1000 and setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives
	 * 40.
	 */
	public void setAudioTC(long audioTC, boolean ignoreOverflow)
	{
		synchronized (lock)
		{
			if (ignoreOverflow)
			{
				this.audioTC = audioTC;
			}
			else
			{
				this.audioTC += audioTC;
			}
		}

	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same replace-or-add rule as setAudioTC, applied to the data timecode.
	 */
	public void setDataTC(long dataTC, boolean ignoreOverflow)
	{
		synchronized (lock)
		{
			if (ignoreOverflow)
			{
				this.dataTC = dataTC;
			}
			else
			{
				this.dataTC += dataTC;
			}
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return videoTC;
		}
	}

	/**
	 * Same replace-or-add rule as setAudioTC, applied to the video timecode.
	 */
	public void setVideoTC(long videoTC, boolean ignoreOverflow)
	{
		synchronized (lock)
		{
			if (ignoreOverflow)
			{
				this.videoTC = videoTC;
			}
			else
			{
				this.videoTC += videoTC;
			}
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized (lock)
		{
			this.videoTC = videoTC;
		}
	}

	/**
	 * Returns true is stream is recording, else false
	 *
	 * @return boolean Recording status
	 */
	public boolean isRecord()
	{
		synchronized (lock)
		{
			return this.isRecord;
		}
	}

	/**
	 * Sets recording status of stream
	 *
	 * @param isRecord Status of stream, true records, false does not record
	 */
	public void setRecord(boolean isRecord)
	{
		synchronized (lock)
		{
			this.isRecord = isRecord;
		}
	}

	/**
	 * Returns true if this is a play stream.
	 *
	 * @return boolean <code>true</code> if this is a play stream else <code>false</code>
	 */
	public boolean isPlay()
	{
		synchronized (lock)
		{
			return this.isPlay;
		}
	}

	/**
	 * Sets the play status of stream
	 *
	 * @param isPlay true if this is a play stream
	 */
	public void setPlay(boolean isPlay)
	{
		synchronized (lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Always returns true
	 *
	 * @return boolean True if stream IDLE
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getClientId()
	{
		// Gives -1 when no client is attached, so callers need no null check.
		return (this.client == null) ? -1 : this.client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	/**
	 * Returns the streams container.
	 *
	 * @return MediaStreamMap Streams container
	 */
	public MediaStreamMap getStreams()
	{
		return this.parent;
	}

	/**
	 * Hook for subclasses at the end of a packet; it does nothing here.
	 */
	public void packetComplete()
	{
	}

	public int sendPlayReset(String name)
	{
		return sendPlayReset((OutputStream) null, name);
	}

	/**
	 * getClient is dereferenced at once, so a client is required even when writing to outs, and
	 * the write path casts it to Client for its chunk size. With outs null the message is added to
	 * the client's response list and 0 is returned; otherwise the written byte count is returned.
	 */
	public int sendPlayReset(OutputStream outs, String name)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.concat(792 / 163, ""), 0.0);
		respFunc.setSrc(src);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(51 * 61, ""), new AMFDataItem(Base64.concat(314 / 57, "")));
		respObj.put(JSON.insert("", 61 * 35), new AMFDataItem(JSON.insert("", 21 * 37)));
		// The stream name is embedded inside the description text of the status object.
		respObj.put(Base64.concat(302 / 53, ""), new AMFDataItem(Base64.concat(31 * 51, "") + name + ""));
		respObj.put(JSON.insert("", 45 * 51), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}
		return bytessent;
	}

	/**
	 * Returns the burst start/stop message as bytes, used internally
	 *
	 * @param start true for start, false for stop
	 * @return byte[] Message as bytes
	 */
	public byte[] getBurstStartStop(boolean start)
	{
		int status = start ? 32 : 31;
		return new byte[]
		{};
	}

	/**
	 * Used to send stream messages between client and server, used internally
	 *
	 * @param type Stream message type
	 * @param outs OutputStream to send to
	 * @return int Number of bytes send
	 */
	public int sendControlBytes(int type, OutputStream outs)
	{
		int bytessent = 0;
		byte[] control = null;
		switch (type)
		{
		case SEND_CONTROL0:
			control = new byte[]
			{};
			break;
		case SEND_CONTROL1:
			control = new byte[]
			{};
			break;
		case SEND_CONTROL3:
			control = new byte[]
			{};
			break;
		case SEND_CONTROL4:
			control = new byte[]
			{};
			break;
		}

		if (control != null)
		{
			ResponseFunction respFunc = new ResponseFunction(getClient());
			respFunc.addBytes(control);

			// Only this queue path checks for a missing client: with outs null and no client the
			// control bytes are dropped without error.
			if (outs == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					client.getRespFunctions().add(respFunc);
				}
			}
			else
			{
				bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}
		return bytessent;
	}

	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound((OutputStream) null, name);
	}

	/**
	 * Builds the not-found status with five entries, the name appearing both inside the
	 * description and as its own entry, and sends it the same two ways as sendPlayReset, but
	 * writes it without the extra boolean flag.
	 */
	public int sendStreamNotFound(OutputStream outs, String name)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.concat(56 - -26, ""), 0.0);
		respFunc.setSrc(src);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(JSON.insert("", 107 + 57), new AMFDataItem(JSON.insert("", 614 / 163)));
		respObj.put(Base64.concat(9 * 41, ""), new AMFDataItem(JSON.insert("", 5 * 25)));
		respObj.put(Base64.concat(19 + 40, ""), new AMFDataItem(Base64.concat(640 / 191, "") + name + Base64.concat(845 / 170, "")));
		respObj.put(Base64.concat(61 - -39, ""), new AMFDataItem(clientId));
		respObj.put(Base64.concat(40 - -12, ""), new AMFDataItem(name));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
		}

		return bytessent;
	}

	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop((OutputStream) null, timecode, name);
	}

	/**
	 * SEND_CONTROL1 goes out first, so the control bytes come before the status whether both are
	 * queued or both are written.
	 */
	public int sendPlayStop(OutputStream outs, long timecode, String name)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL1, outs);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", -36 - -52), 0.0);
		respFunc.setSrc(src);
		// A negative timecode means none: the message keeps its default timecode and the write
		// call gets false for its flag. Example: timecode -1 sends the status without setTimecode,
		// timecode 0 stamps it with 0.
		if (timecode >= 0)
			respFunc.setTimecode(timecode);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(33 * 55, ""), new AMFDataItem(Base64.concat(15 * 49, "")));
		respObj.put(JSON.insert("", 73 + 1), new AMFDataItem(JSON.insert("", 858 / 152)));
		respObj.put(Base64.concat(65 + 64, ""), new AMFDataItem(Base64.concat(-79 + 118, "") + name + ""));
		respObj.put(Base64.concat(49 * 57, ""), new AMFDataItem(clientId));
		respObj.put(JSON.insert("", 43 * 49), new AMFDataItem(""));
		respObj.put(JSON.insert("", 49 * 11), new AMFDataItem(name));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, timecode >= 0, ((Client) this.client).getSendChunkSize());
		}
		return bytessent;
	}

	/**
	 * Builds the body of the play parameters message: four fixed entries, including the name and
	 * the client id, plus the fast-play flag. Only when fastPlaySettings is set are the
	 * multiplier, the start timecode and the direction added; the defaults 1.0, 0 and 1 are
	 * computed but not written.
	 */
	private final AMFDataObj buildPlayParams(String name)
	{
		double clientId = getClient().getClientId();
		AMFDataObj playParams = new AMFDataObj();
		playParams.put(Base64.concat(631 / 128, ""), new AMFDataItem(JSON.insert("", 19 * 63)));
		playParams.put(Base64.concat(311 / 79, ""), new AMFDataItem(Base64.concat(51 * 55, "")));
		playParams.put(JSON.insert("", 29 - -7), new AMFDataItem(JSON.insert("", 1327 / 195) + name + ""));
		playParams.put(JSON.insert("", 819 / 178), new AMFDataItem(clientId));

		boolean isFastPlay = (fastPlaySettings != null);
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// Start timecode is the settings' start plus its offset. Example: start 5000 and offset
		// 250 give 5250.
		long startTC = fastPlaySettings == null ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		playParams.put(Base64.concat(765 / 111, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			playParams.put(JSON.insert("", 56 - -7), new AMFDataItem(multiplier));
			playParams.put(Base64.concat(2 - -25, ""), new AMFDataItem(startTC));
			playParams.put(JSON.insert("", 1072 / 167), new AMFDataItem(direction));
		}

		return playParams;
	}

	public int sendPlaySeek(long seek, long timecode, String name)
	{
		return sendPlaySeek((OutputStream) null, seek, timecode, name, null);
	}

	public int sendPlaySeek(OutputStream outs, long seek, long timecode, String name)
	{
		return sendPlaySeek(outs, seek, timecode, name, null);
	}

	/**
	 * Sends SEND_CONTROL1, SEND_CONTROL4 and SEND_CONTROL0 in that order, then either one seek
	 * status or the notifications listed in notifyTypes, then the play parameters message and
	 * finally the sample access message when createPlayStatusFunction returns one. With outs null
	 * all of them go to the client's response list in the same order.
	 */
	public int sendPlaySeek(OutputStream outs, long seek, long timecode, String name, List<Integer> notifyTypes)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL1, outs);
		bytessent += sendControlBytes(SEND_CONTROL4, outs);
		bytessent += sendControlBytes(SEND_CONTROL0, outs);

		if (notifyTypes != null)
		{
			sendSeekNotifies(notifyTypes, outs, timecode, seek);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.concat(-63 - 50, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.concat(1059 / 225, ""), new AMFDataItem(Base64.concat(-1 - -10, "")));
			respObj.put(JSON.insert("", 17 - -23), new AMFDataItem(Base64.concat(511 / 96, "")));
			// The description text carries the seek position and the stream id; the message itself
			// is stamped with the separate timecode argument.
			respObj.put(JSON.insert("", 40 - 19), new AMFDataItem(JSON.insert("", -24 - -16) + seek + JSON.insert("", -36 - -20) + src + Base64.concat(87 + 109, "")));
			respObj.put(JSON.insert("", 1099 / 165), new AMFDataItem(name));
			respObj.put(JSON.insert("", 1413 / 244), new AMFDataItem(clientId));
			respFunc.addBody(respObj);

			if (outs == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
			}
		}

		// Built whether or not notifyTypes was given, and unlike the seek status it gets no
		// timecode.
		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", 505 / 129), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayParams(name));

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
		}

		// Null when the client does not take the sample access message, in which case nothing more
		// is sent.
		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	/**
	 * sendPlayStart and the short sendPlaySwitch produce exactly the same messages: queued, not
	 * appending, with start notifications.
	 */
	public int sendPlayStart(String name, long timecode)
	{
		return sendPlayStart((OutputStream) null, name, false, timecode, null);
	}

	public int sendPlaySwitch(String name, long timecode)
	{
		return sendPlayStart((OutputStream) null, name, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outs, String name, boolean isappend, long timecode)
	{
		return sendPlayStart(outs, name, isappend, timecode, null);
	}

	public int sendPlayStart(OutputStream outs, String name, boolean isappend, long timecode)
	{
		return sendPlayStart(outs, name, isappend, timecode, null);
	}

	public int sendPlayStart(OutputStream outs, String name, boolean isappend, long timecode, List<Integer> notifyTypes)
	{
		return sendPlayStart(outs, name, isappend, false, timecode, notifyTypes);
	}

	/**
	 * The flags select the control bytes. Example: isappend false and startnotify false send
	 * SEND_CONTROL4 then SEND_CONTROL0; isappend true and startnotify true send only
	 * SEND_CONTROL1.
	 */
	public int sendPlayStart(OutputStream outs, String name, boolean isappend, boolean startnotify, long timecode, List<Integer> notifyTypes)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isappend)
			bytessent += sendControlBytes(SEND_CONTROL1, outs);

		if (!startnotify)
			bytessent += sendControlBytes(SEND_CONTROL4, outs);

		if (!isappend)
			bytessent += sendControlBytes(SEND_CONTROL0, outs);

		// Seek notifications for a start use the timecode both as message timecode and as seek
		// position.
		if (notifyTypes != null)
			sendSeekNotifies(notifyTypes, outs, timecode, timecode);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.concat(47 + 10, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayParams(name));

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	// Builds the sample access message for clients that support it, else returns null
	private final ResponseFunction createPlayStatusFunction()
	{
		boolean isFlashVersion90115 = true;
		if (this.client != null)
		{
			isFlashVersion90115 = this.client.isFlashVersion90115();
		}

		if (isFlashVersion90115)
		{
			boolean[] access = getAccess(this.client, this.name);
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(Base64.concat(-2 - 34, ""));
			respFunc.setSrc(src);
			respFunc.setType(18);
			respFunc.addBody(new AMFDataItem(access[2]));
			respFunc.addBody(new AMFDataItem(access[3]));
			return respFunc;
		}

		return null;
	}

	/**
	 * Sends SEND_CONTROL0, a start status stamped with timecode, the play parameters with the seek
	 * value added, and the sample access message, each written with the flag set when outs is
	 * given.
	 */
	public int sendLivePlayStart(OutputStream outs, String name, long timecode, long seek)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL0, outs);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", 252 / 62), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(4 - -30, ""), new AMFDataItem(Base64.concat(813 / 195, "")));
		respObj.put(JSON.insert("", 35 - -39), new AMFDataItem(Base64.concat(-19 - -28, "")));
		respObj.put(JSON.insert("", 45 + 17), new AMFDataItem(JSON.insert("", 584 / 194) + name + ""));
		respObj.put(Base64.concat(300 / 71, ""), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction respFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		respFunc2.createDefaultMessage(Base64.concat(23 - 6, ""), 0.0);
		respFunc2.setSrc(src);

		AMFDataObj playParams = buildPlayParams(name);
		// The seek value is stored as text, not as a number. Example: seek 1500 is stored as
		// "1500".
		playParams.put(JSON.insert("", 48 + 45), new AMFDataItem(seek + ""));
		respFunc2.addBody(playParams);

		respFunc2.setTimecode(timecode);

		if (outs == null)
		{
			respFunctions.add(respFunc2);
		}
		else
		{
			bytessent += respFunc2.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	/**
	 * Sends no control bytes: a switch status carrying the name twice and an extra fixed entry,
	 * then a play status message of type 18 built from the play parameters with one more fixed
	 * entry, then the sample access message.
	 */
	public int sendVODPlaySwitch(OutputStream outs, String name, long timecode)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", 258 / 37), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(109 - 12, ""), new AMFDataItem(Base64.concat(25 * 57, "")));
		respObj.put(JSON.insert("", -15 - 25), new AMFDataItem(Base64.concat(198 / 39, "")));
		respObj.put(JSON.insert("", -59 - -18), new AMFDataItem(JSON.insert("", 67 + 39) + name + ""));
		respObj.put(JSON.insert("", 877 / 148), new AMFDataItem(name));
		respObj.put(Base64.concat(53 * 53, ""), new AMFDataItem(JSON.insert("", 30 + 126)));
		respObj.put(JSON.insert("", 20 + 83), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction respFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		respFunc2.createPlayStatusMessage(Base64.concat(7 * 27, ""));
		respFunc2.setSrc(src);

		AMFDataObj playParams = buildPlayParams(name);
		playParams.put(JSON.insert("", 717 / 112), new AMFDataItem(JSON.insert("", 13 * 47)));
		respFunc2.addBody(playParams);

		respFunc2.setTimecode(timecode);
		respFunc2.setType(18);

		if (outs == null)
		{
			respFunctions.add(respFunc2);
		}
		else
		{
			bytessent += respFunc2.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	/**
	 * Same three-message sequence as sendVODPlaySwitch, with its own fixed message names and entry
	 * values.
	 */
	public int sendLivePlaySwitch(OutputStream outs, String name, long timecode)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", 818 / 154), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(JSON.insert("", -7 - 50), new AMFDataItem(Base64.concat(25 + 34, "")));
		respObj.put(JSON.insert("", 52 + 54), new AMFDataItem(JSON.insert("", 764 / 153)));
		respObj.put(JSON.insert("", 98 - 93), new AMFDataItem(JSON.insert("", 104 - 20) + name + ""));
		respObj.put(Base64.concat(654 / 138, ""), new AMFDataItem(name));
		respObj.put(Base64.concat(1343 / 239, ""), new AMFDataItem(JSON.insert("", 61 * 57)));
		respObj.put(Base64.concat(850 / 248, ""), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction respFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		respFunc2.createPlayStatusMessage(Base64.concat(7 * 21, ""));
		respFunc2.setSrc(src);

		AMFDataObj playParams = buildPlayParams(name);
		playParams.put(Base64.concat(3 - -30, ""), new AMFDataItem(Base64.concat(29 - -6, "")));
		respFunc2.addBody(playParams);

		respFunc2.setTimecode(timecode);
		respFunc2.setType(18);

		if (outs == null)
		{
			respFunctions.add(respFunc2);
		}
		else
		{
			bytessent += respFunc2.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}
	
	/**
	 * Sends SEND_CONTROL0, a seek status, the play parameters and the sample access message, all
	 * stamped with timecode.
	 */
	public int sendLivePlaySeek(OutputStream outs, String name, long timecode)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL0, outs);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.concat(61 * 11, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(timecode);

		// The description text gets this fixed -1000 and the stream id in place of a
		// caller-supplied seek position; the timecode argument only stamps the messages.
		int targetTimecode = -1000;

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(982 / 170, ""), new AMFDataItem(Base64.concat(89 - 40, "")));
		respObj.put(JSON.insert("", 652 / 205), new AMFDataItem(JSON.insert("", -48 - 2)));
		respObj.put(Base64.concat(-48 - 10, ""), new AMFDataItem(Base64.concat(904 / 137, "") + targetTimecode + Base64.concat(66 - 18, "") + src + JSON.insert("", 896 / 244)));
		respObj.put(JSON.insert("", -66 - -15), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction respFunc2 = new ResponseFunction(this, getRespAMFDataObj());
		respFunc2.createDefaultMessage(JSON.insert("", 291 / 59), 0.0);
		respFunc2.setSrc(src);
		respFunc2.setTimecode(timecode);
		respFunc2.addBody(buildPlayParams(name));

		if (outs == null)
		{
			respFunctions.add(respFunc2);
		}
		else
		{
			bytessent += respFunc2.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	public int sendPlayStatus(long timecode, int type, double seek, double currentTime)
	{
		return sendPlayStatus((OutputStream) null, timecode, type, seek, currentTime);
	}

	/**
	 * Types 2 and 3 send SEND_CONTROL1 first. The type also picks the timing text, with a fixed
	 * text for any other value, and seek and currentTime go into the status as numbers.
	 */
	public int sendPlayStatus(OutputStream outs, long timecode, int type, double seek, double currentTime)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		if ((type == 3) || (type == 2))
			bytessent += sendControlBytes(SEND_CONTROL1, outs);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(JSON.insert("", 946 / 190));
		respFunc.setType(18);
		respFunc.setTimecode(timecode);
		respFunc.setSrc(src);
		String timing = JSON.insert("", 61 * 25);
		switch (type)
		{
		case 1:
			timing = Base64.concat(96 - 85, "");
			break;
		case 2:
			timing = JSON.insert("", -22 - 33);
			break;
		case 3:
			timing = Base64.concat(1444 / 216, "");
			break;
		}
		AMFDataObj playStatus = new AMFDataObj();

		playStatus.put(Base64.concat(-64 - 9, ""), new AMFDataItem(JSON.insert("", 50 - 20)));
		playStatus.put(JSON.insert("", 45 * 19), new AMFDataItem(timing));
		playStatus.put(JSON.insert("", 71 + 108), new AMFDataItem(seek));
		playStatus.put(JSON.insert("", 1050 / 193), new AMFDataItem(currentTime));

		respFunc.addBody(playStatus);
		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
		}

		return bytessent;
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return sendPauseNotify((OutputStream) null, timecode, name);
	}

	/**
	 * Sends SEND_CONTROL1 and then the pause status; the written path uses the call without the
	 * boolean flag.
	 */
	public int sendPauseNotify(OutputStream outs, long timecode, String name)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL1, outs);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.insert("", -61 - 34), 0.0);
		respFunc.setSrc(src);

		AMFDataObj respObj = new AMFDataObj();
		respObj.put(Base64.concat(49 - 15, ""), new AMFDataItem(JSON.insert("", 1000 / 245)));
		respObj.put(JSON.insert("", 32 - 31), new AMFDataItem(Base64.concat(612 / 117, "")));
		respObj.put(JSON.insert("", 53 * 63), new AMFDataItem(Base64.concat(923 / 180, "") + name + ""));
		respObj.put(JSON.insert("", 124 - 23), new AMFDataItem(name));
		respObj.put(Base64.concat(51 * 63, ""), new AMFDataItem(clientId));
		respFunc.addBody(respObj);

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
		}
		return bytessent;
	}

	public int sendUnpauseNotify(long timecode, String name)
	{
		return sendUnpauseNotify((OutputStream) null, timecode, name, null);
	}

	public int sendUnpauseNotify(OutputStream outs, long timecode, String name)
	{
		return sendUnpauseNotify(outs, timecode, name, null);
	}

	/**
	 * Sends SEND_CONTROL4 and SEND_CONTROL0, then either the unpause status or the listed
	 * notifications using the timecode as seek position, then the play parameters and the sample
	 * access message, the same tail as sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream outs, long timecode, String name, List<Integer> notifyTypes)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytessent += sendControlBytes(SEND_CONTROL4, outs);
		bytessent += sendControlBytes(SEND_CONTROL0, outs);

		if (notifyTypes != null)
		{
			sendSeekNotifies(notifyTypes, outs, timecode, timecode);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.insert("", 53 + 94), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.concat(53 * 25, ""), new AMFDataItem(JSON.insert("", 837 / 178)));
			respObj.put(Base64.concat(831 / 119, ""), new AMFDataItem(Base64.concat(83 - 10, "")));
			respObj.put(JSON.insert("", -60 - 27), new AMFDataItem(JSON.insert("", 1084 / 156) + name + ""));
			respObj.put(Base64.concat(39 * 51, ""), new AMFDataItem(name));
			respObj.put(JSON.insert("", 63 - 14), new AMFDataItem(clientId));
			respFunc.addBody(respObj);

			if (outs == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
			}
		}

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.concat(3 * 43, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayParams(name));

		if (outs == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			bytessent += respFunc.write(outs, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction statusFunc = createPlayStatusFunction();
		if (statusFunc != null)
		{
			if (outs == null)
			{
				respFunctions.add(statusFunc);
			}
			else
			{
				bytessent += statusFunc.write(outs, ((Client) this.client).getSendChunkSize());
			}
		}

		return bytessent;
	}

	/**
	 * Walks notifyTypes in list order: type 1 sends a seek status carrying seek and the stream id,
	 * type 2 sends a status carrying this.name, and other values are skipped. A repeated type
	 * sends its message again, and the name comes from the field, not from the caller.
	 */
	private final int sendSeekNotifies(List<Integer> notifyTypes, OutputStream outs, long timecode, long seek)
	{
		int bytessent = 0;
		String prefix0 = null;
		String prefix1 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// notifyTypes must not be null; both callers check before calling.
		Iterator<Integer> notifyTypeIter = notifyTypes.iterator();
		while (notifyTypeIter.hasNext())
		{
			int notifyType = notifyTypeIter.next();
			switch (notifyType)
			{
			case 1:
			{
				ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.insert("", 605 / 164), 0.0);
				respFunc.setSrc(src);
				respFunc.setTimecode(timecode);

				AMFDataObj respObj = new AMFDataObj();
				respObj.put(JSON.insert("", 61 * 35), new AMFDataItem(JSON.insert("", -45 - 54)));
				respObj.put(JSON.insert("", -42 - 57), new AMFDataItem(JSON.insert("", 118 + 21)));
				respObj.put(Base64.concat(-29 - -24, ""), new AMFDataItem(JSON.insert("", 17 + 41) + seek + Base64.concat(236 / 36, "") + src + Base64.concat(15 * 15, "")));
				respObj.put(JSON.insert("", 61 * 31), new AMFDataItem(this.name));
				respObj.put(Base64.concat(62 + 114, ""), new AMFDataItem(clientId));
				respFunc.addBody(respObj);

				if (outs == null)
				{
					respFunctions.add(respFunc);
				}
				else
				{
					bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
				}
			}
			break;
			case 2:
			{
				ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.insert("", 874 / 164), 0.0);
				respFunc.setSrc(src);
				respFunc.setTimecode(timecode);

				AMFDataObj respObj = new AMFDataObj();
				respObj.put(Base64.concat(105 + 43, ""), new AMFDataItem(JSON.insert("", 585 / 85)));
				respObj.put(JSON.insert("", 23 * 59), new AMFDataItem(Base64.concat(27 + 121, "")));
				respObj.put(JSON.insert("", 228 / 42), new AMFDataItem(Base64.concat(30 + 37, "") + this.name + ""));
				respObj.put(JSON.insert("", 63 - -45), new AMFDataItem(this.name));
				respObj.put(JSON.insert("", 62 - -6), new AMFDataItem(clientId));
				respFunc.addBody(respObj);

				if (outs == null)
				{
					respFunctions.add(respFunc);
				}
				else
				{
					bytessent += respFunc.write(outs, true, ((Client) this.client).getSendChunkSize());
				}
			}
			break;
			}
		}
		return bytessent;
	}

	public boolean isAppend()
	{
		synchronized (lock)
		{
			return this.isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}

	/**
	 * Sets the player of this stream
	 *
	 * @param player MediaStreamPlayer
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	/**
	 * Returns current player
	 *
	 * @return MediaStreamPlayer
	 */
	public IMediaStreamPlay getPlayer()
	{
		return this.player;
	}

	/**
	 * Returns the number of bytes still missing from the current audio packet.
	 *
	 * @return int Number of missing audio bytes.
	 */
	public int getAudioMissing()
	{
		// getAudioSize takes the same lock again, which Java monitors allow for the thread already
		// holding it.
		synchronized (lock)
		{
			return (getAudioSize() - audioBytes);
		}
	}

	/**
	 * Returns the number of bytes still missing from the current video packet.
	 *
	 * @return int Number of missing video bytes.
	 */
	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return (getVideoSize() - videoBytes);
		}
	}

	/**
	 * Returns the number of bytes still missing from the current data packet.
	 *
	 * @return int Number of missing data bytes.
	 */
	public int getDataMissing()
	{
		synchronized (lock)
		{
			return (getDataSize() - dataBytes);
		}
	}

	/**
	 * Only the length is counted here; the bytes are not stored. The counter goes back to zero
	 * only when it lands exactly on the size. Example: size 100, adding 60 then 40 reaches 100 and
	 * resets to 0.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			videoBytes += length;
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			audioBytes += length;
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			dataBytes += length;
			if (dataBytes == getDataSize()) {
				dataBytes = 0;
			}
		}
	}
	
	/**
	 * Returns stream properties
	 *
	 * @return Properties
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Default hooks: no play packets, key frame or last packet, and -1 as maximum timecode.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * The AMF3 variants force encoding 3 whatever the parameters are; the plain variants let
	 * getTargetEncoding choose.
	 */
	public void sendDirectAMF3(String handlerName, Object... params)
	{
		sendDirectInternal(handlerName,AMFUtils.convertParams(params),3);
	}

	public void sendDirect(String handlerName, Object... params)
	{
		sendDirectInternal(handlerName,AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName,null,3);
	}

	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName,null);
	}

	public void sendDirectInternal(String name, AMFData[] params)
	{
		sendDirectInternal(name,params,getTargetEncoding(params));
	}

	// Queues the message; it is delivered to the callbacks by processSendDirectMessages()
	public void sendDirectInternal(String name, AMFData[] params, int encoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(name));
		if (params != null)
			for (int i = 0; i < params.length; i++)
			{
				list.add(params[i]);
			}
		byte ba[] = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (encoding > 0)
		{
			ba = new byte[1];
			ba[0] = 0;
			contextSerialize.setTargetEncoding(encoding);
		}
		byte[] data = list.serialize(contextSerialize, ba);
		addSendDirectMessage(new SendDirectMessage(data, encoding));
		IClient client = this.getClient();
		if (client != null)
		{
			((Client)client).doIdle();
		}
	}

	/**
	 * Creates the list lazily under sendDirectLock, so the first message after a drain makes a new
	 * list.
	 */
	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(sendDirectMessage);
		}
	}

	/**
	 * True while any message is queued, because a drained queue is set back to null.
	 */
	public boolean isSendDirectMessages()
	{
		int dataMissing = 0;
		synchronized (sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Delivers queued messages only when no data packet is part way in: nothing counted yet, so
	 * missing equals size, or exactly complete, so missing is 0. Example: size 50 and 20 counted
	 * give 30 missing, so the messages stay queued for a later call.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> localSendDirectMessages = null;
			// The list is swapped out under the lock and delivered after it is released, so
			// callbacks do not run while holding sendDirectLock, and messages queued during
			// delivery start a new list.
			synchronized (sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					localSendDirectMessages = new ArrayList<SendDirectMessage>();
					localSendDirectMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			if (localSendDirectMessages != null)
			{
				// The timecode is taken once, so every message in the batch gets the same one.
				// Example: audio 4000 and video 4033 give 4033.
				long t1 = getAudioTC();
				long t2 = getVideoTC();
				long t3 = Math.max(t1, t2);
				Iterator<SendDirectMessage> iter = localSendDirectMessages.iterator();
				while (iter.hasNext())
				{
					SendDirectMessage sendDirectMessage = iter.next();

					int dataType = sendDirectMessage.encoding > 0 ? 15 : 18;
					setDataType(dataType);
					setDataTC(t3, true);
					// Setting the size and then adding the full length makes dataBytes hit the
					// size and drop back to zero, so after each message the data counters look
					// idle again.
					setDataSize(sendDirectMessage.data.length);
					startDataPacket();
					addDataData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
					
					RequestFunction dataFunc = new RequestFunction();
					dataFunc.setSize(sendDirectMessage.data.length);
					dataFunc.setSrc(this.getSrc());
					dataFunc.setType(dataType);
					dataFunc.setTimecode(t3);
					dataFunc.setWmsNumber(0);
					dataFunc.addData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
					handleCallback(dataFunc);
				}
				localSendDirectMessages.clear();
				localSendDirectMessages = null;
			}
		}
	}

	/**
	 * Helper function for sending a data callback packet.
	 *
	 * @param type function type
	 * @param timecode stream timecode
	 * @param data byte array of data
	 * @param offset data array offset
	 * @param length data array length
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data, int offset, int length)
	{
		RequestFunction dataFunc = new RequestFunction();
		dataFunc.setSize(length);
		dataFunc.setSrc(this.getSrc());
		dataFunc.setType(type);

		dataFunc.setTimecode(timecode);
		dataFunc.setWmsNumber(0);
		dataFunc.addData(data, offset, length);
		handleCallback(dataFunc);
	}

	public void sendAMF3(String handlerName, Object... params)
	{
		sendInternal(handlerName,AMFUtils.convertParams(params),3);
	}
	
	public void send(String handlerName, Object... params)
	{
		sendInternal(handlerName,AMFUtils.convertParams(params));
	}
	
	public void sendAMF3(String methodName)
	{
		sendInternal(methodName,null,3);
	}
	
	public void send(String methodName)
	{
		sendInternal(methodName,null);
	}

	// AMF3 encoding is needed as soon as one parameter is a byte array
	private final int getTargetEncoding(AMFData[] params)
	{
		int encoding = 0;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null && params[i] instanceof AMFDataByteArray)
				{
					encoding = 3;
				}
			}
		}
		return encoding;
	}

	public void sendInternal(String name, AMFData[] params)
	{
		sendInternal(name, params, getTargetEncoding(params));
	}

	/**
	 * Broadcasts the serialized message through the parent first and then hands the same bytes to
	 * this stream's callbacks at once. Unlike sendDirectInternal nothing is queued, and the data
	 * counters, type and timecode fields stay unchanged; parent must be set.
	 */
	public void sendInternal(String name, AMFData[] params, int encoding)
	{
		MediaStreamMap parent = this.getStreams();
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(name));
		if (params != null)
			for (int i = 0; i < params.length; i++)
			{
				list.add(params[i]);
			}
		byte ba[] = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		
		if (encoding > 0)
		{
			ba = new byte[1];
			ba[0] = 0;
			contextSerialize.setTargetEncoding(encoding);
		}
			
		byte[] data = list.serialize(contextSerialize, ba);
		parent.broadcasePlayMessage(this, 0, ByteBuffer.wrap(data), encoding);

		long t1 = this.getAudioTC();
		long t2 = this.getVideoTC();
		long t3 = Math.max(t1, t2);

		RequestFunction dataFunc = new RequestFunction();
		dataFunc.setSize(data.length);
		dataFunc.setSrc(this.getSrc());
		dataFunc.setType(encoding > 0 ? 15 : 18);
		dataFunc.setTimecode(t3);
		dataFunc.setWmsNumber(0);
		dataFunc.addData(data, 0, data.length);
		handleCallback(dataFunc);

	}

	/**
	 * Marks the stream closed before closing the player and then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (this.player != null)
			this.player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**
	 * The receive flags use the object's own monitor, not lock, so holding lock does not exclude
	 * changes to them.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return this.receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return this.receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return this.receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Acts only when the message's first element has type 2, whose value is taken as the method
	 * name. The callback registered for that name runs first, then every callback listener; each
	 * call has its own try, so a failing callback is logged and the rest still run.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		AMFData item = message.get(0);
		if (item.getType() == 2)
		{
			String method = ((String) item.getValue());
			IMediaStreamCallback callback = null;
			// The lookup holds the callbacks monitor but the callback runs outside it.
			synchronized (callbacks)
			{
				callback = callbacks.get(method);
			}
			if (callback != null)
			{
				try
				{
					callback.onCallback(this, function, message);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(38 - 10, ""), e);
				}
			}

			List<IMediaStreamCallback> localCallbackListeners = null;
			// Listeners are copied only when there are any; the copy lets a listener add or remove
			// listeners during its callback.
			synchronized (callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					localCallbackListeners = new ArrayList<IMediaStreamCallback>();
					localCallbackListeners.addAll(this.callbackListeners);
				}
			}
			if (localCallbackListeners != null)
			{
				Iterator<IMediaStreamCallback> iter = localCallbackListeners.iterator();
				while (iter.hasNext())
				{
					try
					{
						IMediaStreamCallback clientListener = iter.next();
						clientListener.onCallback(this, function, message);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(3 + 54, ""), e);
					}
				}
			}

		}
	}

	/**
	 * Listeners added here get every message that reaches handleCallback, whatever its method
	 * name.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}

	public void unregisterCallback(String methodName)
	{
		synchronized (callbacks)
		{
			callbacks.remove(methodName);
		}
	}

	/**
	 * A later registration under the same name replaces the earlier one; unregisterCallback
	 * removes by name only.
	 */
	public void registerCallback(String methodName, IMediaStreamCallback callback)
	{
		synchronized (callbacks)
		{
			callbacks.put(methodName, callback);
		}
	}

	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.insert("", 5 * 5));
	}

	/**
	 * The status and play status helpers register and unregister under fixed method names through
	 * the general callback methods.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.insert("", -17 - -14), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.insert("", 237 / 69));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.concat(180 / 37, ""), callback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * Copies the listeners every time, even when there are none. There is no try here, so an
	 * exception from a listener reaches the caller and the listeners after it are not called.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages h264SeiMessages)
	{
		List<IMediaStreamH264SEINotify> localListeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			localListeners.addAll(this.h264SEIListeners);
		}
		Iterator<IMediaStreamH264SEINotify> iter = localListeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamH264SEINotify notify = iter.next();
			notify.onVideoH264Packet(this, videoPacket, h264SeiMessages);
		}
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.add(listener);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty copy when nobody listens; notifyLivePacket checks for
	 * that.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> localLivePacketListeners = null;
		synchronized (livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				localLivePacketListeners = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		return localLivePacketListeners;
	}

	/**
	 * Each listener gets the packet inside its own try; a failure is logged with the stream's
	 * context string and the rest still run.
	 */
	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> localLivePacketListeners = copyLivePacketListeners();

		if (localLivePacketListeners != null)
		{
			Iterator<IMediaStreamLivePacketNotify> iter = localLivePacketListeners.iterator();
			while (iter.hasNext())
			{
				try
				{
					IMediaStreamLivePacketNotify clientListener = iter.next();
					clientListener.onLivePacket(this, livePacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", 583 / 93) + this.getContextStr() + Base64.concat(22 - 47, ""), e);
				}
			}
		}
	}

	/**
	 * All three overloads add to the same set, which the language allows only because the second
	 * and third types extend the first; notify methods later filter by instanceof.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Returns a copy, or null when there are no listeners; every notifyAction method skips its
	 * loop on null.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> localListeners = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				localListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		return localListeners;
	}

	/**
	 * Every action notification follows the same pattern: copy the listeners, call each in its own
	 * try, and log a failure with the context string.
	 */
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onPlay(this, streamName, playStart, playLen, playTransition);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(813 / 157, "") + this.getContextStr() + Base64.concat(1173 / 191, ""), e);
				}
			}

		}
	}

	public void notifyActionPause(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onPause(this, isPause, timecode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", 113 / 35) + this.getContextStr() + Base64.concat(127 + 114, ""), e);
				}
			}

		}

	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 get the raw pause; others are
	 * skipped without notice.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					if (clientListener instanceof IMediaStreamActionNotify2)
					{
						IMediaStreamActionNotify2 actionNotify2 = (IMediaStreamActionNotify2) clientListener;
						actionNotify2.onPauseRaw(this, isPause, timecode);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(37 + 54, "") + this.getContextStr() + Base64.concat(30 + 107, ""), e);
				}
			}

		}

	}

	public void notifyActionSeek(double location)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onSeek(this, location);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(18 - -47, "") + this.getContextStr() + JSON.insert("", 23 + 121), e);
				}
			}

		}

	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", 340 / 78) + this.getContextStr() + Base64.concat(-53 - 19, ""), e);
				}
			}

		}

	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onUnPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(33 * 31, "") + this.getContextStr() + JSON.insert("", 18 + 76), e);
				}
			}

		}

	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners, and the codec info methods below
	 * go only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					if (clientListener instanceof IMediaStreamActionNotify2)
					{
						IMediaStreamActionNotify2 actionNotify2 = (IMediaStreamActionNotify2) clientListener;
						actionNotify2.onMetaData(this, dataPacket);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(18 - 7, "") + this.getContextStr() + Base64.concat(18 - -63, ""), e);
				}
			}

		}

	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					if (clientListener instanceof IMediaStreamActionNotify3)
					{
						IMediaStreamActionNotify3 actionNotify3 = (IMediaStreamActionNotify3) clientListener;
						actionNotify3.onCodecInfoVideo(this, codecInfoVideo);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(23 * 3, "") + this.getContextStr() + Base64.concat(57 * 41, ""), e);
				}
			}

		}

	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					if (clientListener instanceof IMediaStreamActionNotify3)
					{
						IMediaStreamActionNotify3 actionNotify3 = (IMediaStreamActionNotify3) clientListener;
						actionNotify3.onCodecInfoAudio(this, codecInfoAudio);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(32 + 25, "") + this.getContextStr() + Base64.concat(840 / 152, ""), e);
				}
			}

		}

	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> localListeners = copyActionListeners();

		if (localListeners != null)
		{
			for (IMediaStreamActionNotify clientListener : localListeners)
			{
				try
				{
					clientListener.onStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.insert("", -16 - -11) + this.getContextStr() + Base64.concat(23 * 35, ""), e);
				}
			}

		}

	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * The counter methods pass their return values through from the performance counter.
	 */
	public long incrementMediaOutBytes(long rawNumBytes, long compressedNumBytes)
	{
		return mediaIOPerformance.incrementMessagesOut(rawNumBytes, compressedNumBytes);
	}

	public long incrementMediaLossBytes(long rawNumBytes, long compressedNumBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(rawNumBytes, compressedNumBytes);
	}

	public long incrementMediaInBytes(long rawNumBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(rawNumBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, a marker chosen by isPlay, application
	 * instance name and stream name; parent and its virtual host must be set.
	 */
	public String getCacheName()
	{
		return this.parent.getVHost().getName() + "" + this.parent.getAppName() + "" + (isPlay ? JSON.insert("", 49 * 39) : JSON.insert("", 127 + 111)) + "" + this.parent.getAppInstanceName() + "" + name;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * The file methods ask the application instance's stream file mapper, so parent and its
	 * application instance must both be set.
	 */
	public File getStreamFileForWrite()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String streamName, String streamExt, String queryStr)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamExt, queryStr);
	}

	public File getStreamFileForRead()
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamName, String streamExt, String queryStr)
	{
		return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamExt, queryStr);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return this.client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return this.client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Uses the client's data object for this stream and, when that is null, the client's response
	 * object for 3; without a client it gives null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		if (this.client != null)
		{
			AMFObj rv = client.getRespAMFDataObj(this);
			if (rv == null)
			{
				rv = client.getResponseAMFObj(3);
			}
			return rv;
		}
		return null;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String s)
	{
		queryStr = s;
	}

	/**
	 * Stores the elapsed time divided by 1000.0 as a global log value. Example: 2500 gives 2.5.
	 */
	public void updateLoggingDuration()
	{
		double dur = elapsedTime.getTime();
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 43 * 55), new Double(dur / 1000.0));
	}

	/**
	 * Removes thirteen global log values, one call each.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 620 / 199));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 708 / 155));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 85 + 2));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 121 - 6));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -38 - -60));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(18 + 76, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 27 * 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(29 - -18, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.concat(-14 + 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 92 - 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 90 + 1));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", -1 - 58));
		WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 930 / 149));
	}

	/**
	 * Sets stream logging values
	 *
	 */
	public void updateLoggingValues()
	{
		// Stores the bytes out and in, the stream id and the name twice as global log values.
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(31 - -7, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(25 - -60, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(45 * 49, ""), getSrc());

		WMSLoggerFactory.putGlobalLogValue(Base64.concat(-63 - -42, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -32 - 26), getName());

		IClient client = getClient();
		String streamName = getName();
		String url = "";
		if (streamName == null)
		{
			streamName = "";
		}
		// The URL is the client's URI, empty without a client, followed by the name when the name
		// is not empty; a null name counts as empty.
		url = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? ("" + getName()) : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.concat(63 + 91, ""), url);
		// queryStr must not be null here, since its length is read. A non-empty query string is
		// stored under two keys and appended to the URL; otherwise those two keys are removed.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 71 + 73), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(15 + 93, ""), queryStr);

			url = url + "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 51 - -13));
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(45 * 61, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 3 * 13), url);
		// Only play streams with a player add the player's own values.
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns the player's length for a play stream, else 0.
	 *
	 * @return length of the stream
	 */
	public double length()
	{
		// length and size give 0 unless this is a play stream with a player.
		double rv = 0;
		if (isPlay)
		{
			if (player != null)
				rv = player.length();
		}
		return rv;
	}

	/**
	 * Returns the player's size for a play stream, else 0.
	 *
	 * @return size of stream file
	 */
	public long size()
	{
		long rv = 0;
		if (isPlay)
		{
			if (player != null)
				rv = player.size();
		}
		return rv;
	}

	/**
	 * Deletes the file that the read mapping finds, if it exists; an exception is logged and the
	 * stream itself is left open.
	 */
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if (streamFile != null && streamFile.exists())
		{
			try
			{
				streamFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(9 + 29, ""), e);
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishLogEvent;
	}

	/**
	 * Subclasses must supply publish and trim.
	 */
	public abstract void publish();

	public abstract void trim();

	// Returns read, write, audio sample and video sample access for the stream name
	public boolean[] getAccess(IClient client, String desiredName)
	{
		boolean access[] = new boolean[4];
		String accReadAccess = client.getStreamReadAccess();
		String accWriteAccess = client.getStreamWriteAccess();
		String accAudioSampleAccess = client.getStreamAudioSampleAccess();
		String accVideoSampleAccess = client.getStreamVideoSampleAccess();

		// An empty access list grants that access for any name.
		if (accReadAccess.equals(""))
		{
			access[0] = true;
		}
		else if (!accReadAccess.equals(""))
		{
			access[0] = false;
			// Each entry is trimmed, blank entries are skipped, and access is granted when the
			// name starts with any entry. Example: entries "live" and "rec" grant "live/cam1" and
			// refuse "vod/clip".
			String[] accessList = accReadAccess.split(JSON.insert("", 35 * 13));
			for (int i = 0; i < accessList.length; i++)
			{
				String access1 = accessList[i].trim();
				if (access1.length() > 0 && desiredName.startsWith(access1))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
		{
			access[0] = false;
		}

		if (accWriteAccess.equals(""))
		{
			access[1] = true;
		}
		else if (!accWriteAccess.equals(""))
		{
			access[1] = false;
			String[] accessList = accWriteAccess.split(Base64.concat(-17 - -37, ""));
			for (int i = 0; i < accessList.length; i++)
			{
				String access1 = accessList[i].trim();
				if (access1.length() > 0 && desiredName.startsWith(access1))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
		{
			access[1] = false;
		}

		if (accAudioSampleAccess.equals(""))
		{
			access[2] = true;
		}
		else if (!accAudioSampleAccess.equals(""))
		{
			access[2] = false;
			String[] accessList = accAudioSampleAccess.split(Base64.concat(69 + 112, ""));
			for (int i = 0; i < accessList.length; i++)
			{
				String access1 = accessList[i].trim();
				if (access1.length() > 0 && desiredName.startsWith(access1))
				{
					access[2] = true;
					break;
				}
			}
		}
		else
		{
			access[2] = false;
		}

		if (accVideoSampleAccess.equals(""))
		{
			access[3] = true;
		}
		else if (!accVideoSampleAccess.equals(""))
		{
			access[3] = false;
			String[] accessList = accVideoSampleAccess.split(Base64.concat(-29 - -58, ""));
			for (int i = 0; i < accessList.length; i++)
			{
				String access1 = accessList[i].trim();
				if (access1.length() > 0 && desiredName.startsWith(access1))
				{
					access[3] = true;
					break;
				}
			}
		}
		else
		{
			access[3] = false;
		}

		return access;
	}
	
	/** 
	 * Returns the current meta data provider.
	 */
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	/**
	 * Sets the current meta data provider of this stream. 
	 */
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	/**
	 * Stored value only; nothing in this class reads it.
	 */
	public void setHeaderSize(int value)
	{
		this.headerSize = value;
	}

	/**
	 * Codec config packet hooks: nothing is stored and the getters give null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket)
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	/**
	 * No packetizer is kept here; subclasses may return one.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}
	
	/**
	 * Client id followed by src when a client is attached, otherwise src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
		{
			return client.getClientId() + "" + src;
		}
		return src + "";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and passes them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			this.player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Publish codec ids are -1 by default and the setters ignore their argument; subclasses may
	 * keep real values.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	/**
	 * Reports ready whatever the flags are; subclasses may check for audio and video.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}

	/**
	 * Prefixes the name with the application instance's context string when there is one; parent
	 * must be set.
	 */
	public String getContextStr()
	{
		String str = getName();
		IApplicationInstance appInstance = this.getStreams().getAppInstance();
		if (appInstance != null)
		{
			str = appInstance.getContextStr() + "" + str;
		}
		return str;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}	

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}
	
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
	}

	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}
	
	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Stores both names and passes them to dvrPlayer, not to player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (this.dvrPlayer != null)
			this.dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * getDvrRecorder and getLiveStreamDvr look up the same map and give null when the map has not
	 * been created or lacks the id.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderId)
	{
		ILiveStreamDvrRecorder streamRecorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				streamRecorder = dvrMap.get(recorderId);
			}
		}
		return streamRecorder;
	}
	
	/**
	 * Must run under dvrLock; putDvrRecorder calls it inside its synchronized block.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
		{
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}

	/**
	 * Returns a new map filled under the lock, so callers can iterate without holding dvrLock;
	 * with no recorders the map is empty.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> localdvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (this.dvrMap != null)
			{
				localdvrMap.putAll(this.dvrMap);
			}
		}
		return localdvrMap;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String dvrId)
	{
		ILiveStreamDvrRecorder streamDvr = null;
		synchronized(dvrLock)
		{
			if (this.dvrMap != null)
			{
				streamDvr = dvrMap.get(dvrId);
			}
		}
		return streamDvr;
	}

	/**
	 * Gives the removed recorder, or null when there is none.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderId)
	{
		ILiveStreamDvrRecorder streamRecorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				streamRecorder = dvrMap.remove(recorderId);
			}
		}
		return streamRecorder;
	}

	/**
	 * Creates the map on first use; an existing id is replaced.
	 */
	public void putDvrRecorder(String recorderId, ILiveStreamDvrRecorder streamRecorder)
	{
		synchronized(dvrLock)
		{
			this.initDvrMap();
			this.dvrMap.put(recorderId, streamRecorder);
		}
	}
	
	/**
	 * Must run under transcoderLock; putLiveStreamTranscoder calls it inside its synchronized
	 * block.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
		{
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	
	/**
	 * Returns a new map filled under the lock, empty when no transcoders were put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> localTranscoderMap = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (this.transcoderMap != null)
			{
				localTranscoderMap.putAll(this.transcoderMap);
			}
		}
		return localTranscoderMap;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String applicationInstanceName)
	{
		ILiveStreamTranscoder streamTranscoder = null;
		synchronized(transcoderLock)
		{
			if (this.transcoderMap != null)
			{
				streamTranscoder = transcoderMap.get(applicationInstanceName);
			}
		}
		return streamTranscoder;
	}

	/**
	 * Gives the removed transcoder, or null when the map is missing or lacks the name.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String applicationInstanceName)
	{
		ILiveStreamTranscoder streamTranscoder = null;
		synchronized(transcoderLock)
		{
			if (this.transcoderMap != null)
			{
				streamTranscoder = transcoderMap.remove(applicationInstanceName);
			}
		}
		return streamTranscoder;
	}

	/**
	 * Creates the map on first use; putting the same name again replaces the transcoder.
	 */
	public void putLiveStreamTranscoder(String applicationInstanceName, ILiveStreamTranscoder streamTranscoder)
	{
		synchronized(transcoderLock)
		{
			this.initTranscoderMap();
			this.transcoderMap.put(applicationInstanceName, streamTranscoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

}
