/*
 * Streams the samples of a parsed MP4/QuickTime-style file (moov, trak and stbl atoms built by
 * QTUtils) as tagged audio, video and data messages. The call order is setMediaReaderItem, init,
 * open, then optional seek or setStreamPosition, then the write methods, then close. open parses
 * the index, builds an H264Cursor over the chosen tracks and serializes one metadata AMF list.
 * Each write loop holds lock while it reads the cursor into the shared chunkHeaderValues slots and
 * inserts codec configuration when the sample description changes. directOutput frames the bytes
 * as RTMP chunks or a WOWZ session message, taking sample data from read-ahead requests run on the
 * virtual host's IO scheduler.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Prefix passed as the first format argument of the warning logged when no caption delegate
	 * can be created for the configured delegate class.
	 */
	private static final Object logPrefix = JSON.insert("", 538 / 139);
	private static final Class<MediaReaderH264> mediaReaderClass = MediaReaderH264.class;
	public static final String H264_DATATYPE_3GPP = "";
	
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor that the write loops hold while they read and move the cursor; init replaces it with
	 * the stream object when one is given, so the reader and its stream share a single monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.concat(123 + 14, "");
	protected String mediaReaderExt = Base64.concat(6 + 72, "");

	protected String basePath = "";
	
	protected String mediaName = "";
	protected String mediaExtension = Base64.concat(121 + 20, "");
	
	/**
	 * Parsed file index. A null value means the reader is not open: isOpen, seek, rewind, the
	 * position methods and the byte writers all return early or give empty results in that case.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor over the video, audio and data tracks, interleaved by time; seek
	 * results, rewind and every write loop move this cursor.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Cursor type handed to the H264Cursor constructors in open; debugPackets builds its own
	 * cursor with type 1 instead.
	 */
	protected int cursorType = 2;
	/**
	 * Second cursor that walks ahead of the main one to list the samples of the next read-ahead
	 * request, so collecting read-ahead work never moves the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request whose buffered samples are consumed now, and nextReadAhead the
	 * prefetched one that follows; getReadAheadPacket swaps them under readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;

	/**
	 * When true, a request that no longer holds the wanted sample is kept in readAheadCache and
	 * later cleared and reused instead of allocating a new one.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Target byte count per read-ahead request. The collecting loop stops only after the running
	 * total first exceeds this value, so one request can overshoot by a single sample; the trigger
	 * defaults to half of it.
	 */
	protected int readAheadSize = 65536;
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Buffer size handed to the parse context and, with bufferSeekIO, to the scheduled index
	 * reader wrapper (which also receives half of it).
	 */
	protected int indexBufferSize = 65536;
	protected boolean useDisplaySize = true;
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;
	protected List metaData = null;
	/**
	 * Duration in milliseconds, filled by readMetadata; -1 makes getDuration parse the file again
	 * with a temporary reader.
	 */
	protected long duration = -1;
	protected long length=0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers and the extra payload bytes, grown by checkWorkBuffer to
	 * the output chunk size and reused by every write.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Header slots shared by the write loops: [0] message type, [1] payload size, [2] timecode
	 * (absolute or delta), [3] first payload byte from getFirstByte. Helpers that send their own
	 * messages build a local array so these slots keep the current sample.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * Raised by startPlayback; writeGeneratedKeyFrame reads doSendEnhanceSeek once and clears it,
	 * so the enhanced seek commands go out at most once per playback start.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Keeps open and parse failures from being logged more than once for the life of this reader.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First byte of every audio message. Its high nibble equals audioCodec (0xAF >> 4 is 10), and
	 * readMetadata changes both values together with audioExtraSize.
	 */
	protected int audioType = 0xAF;
	/**
	 * Bytes placed before each audio payload: 2 means the first byte followed by a packet-type
	 * byte of 1, 1 means the first byte alone.
	 */
	protected int	audioExtraSize = 2;

	protected String randomAccessReaderClass = JSON.insert("", -22 - 50);
	protected String randomAccessReadOptimizerClass = JSON.insert("", 33 * 49);
	protected IApplicationInstance appInstance = null;

	/**
	 * Codec id ORed into the low nibble of every video first byte and seek command; readMetadata
	 * may change it to 0x0C from the video data types.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * -1 means no data track was requested; readMetadata then sets it to 0 for its type checks and
	 * switches text samples off.
	 */
	protected int trackIndexData = -1;
	protected String trackDataCharSet = JSON.insert("", 14 + 25);
	
	/**
	 * Cursor sample number of an in-file metadata message found by readMetadata. Every write loop
	 * skips that sample so the same values are not sent a second time; -1 means none was found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a separate reader wrapped in
	 * ScheduledRandomAccessReaderWrapper instead of reading it directly.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter for data-track samples given to newly created read-ahead requests; it becomes the
	 * caption cursor when captions come from a provider.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.insert("", 49 * 49);
	
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	
	protected String captionLanguageQueryParameter = Base64.concat(49 + 111, "");
	protected String captionFilenameQueryParameter = JSON.insert("", 35 * 5);
	
	/**
	 * Chooses whether a seek reports the video sample time alone or the earlier of the audio and
	 * video sample times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	protected boolean calculateDatarate = false;
	
	/**
	 * Wall-clock time of the last logged output error; output errors are logged at most once every
	 * 3000 ms, and -1 means none has been logged yet.
	 */
	protected long reportDirectOutputError = -1;

	public MediaReaderH264()
	{
		// Five header slots are allocated once and shared by all write loops of this reader.
		chunkHeaderValues = new int[5];
	}

	public void setProperties(WMSProperties props)
	{
		// Each tuning value is read from props with its current value as the default, so
		// properties that are not set leave the field unchanged.
		readAheadSize=props.getPropertyInt(JSON.insert("", -45 - 28), readAheadSize);
		// The trigger default follows the new size before its own property is read, so only an
		// explicit trigger setting overrides half the size; for example, a size of 131072 gives a
		// default trigger of 65536.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger=props.getPropertyInt(JSON.insert("", 54 - -31), readAheadTrigger);
		indexBufferSize=props.getPropertyInt(Base64.concat(41 * 33, ""), indexBufferSize);
		cacheReadAhead=props.getPropertyBoolean(Base64.concat(55 - 27, ""), cacheReadAhead);
		randomAccessReaderClass=props.getPropertyStr(JSON.insert("", 41 * 53), randomAccessReaderClass);
		randomAccessReadOptimizerClass=props.getPropertyStr(Base64.concat(37 + 34, ""), randomAccessReadOptimizerClass);
		useDisplaySize=props.getPropertyBoolean(Base64.concat(127 - 42, ""), useDisplaySize);
		
		// Two keys feed the same flag; when both are set, the value of the second read wins.
		bufferSeekIO=props.getPropertyBoolean(Base64.concat(966 / 220, ""), bufferSeekIO);
		bufferSeekIO=props.getPropertyBoolean(Base64.concat(-47 - 48, ""), bufferSeekIO);
		
		onSeekUseVideoTimecode=props.getPropertyBoolean(JSON.insert("", 7 * 57), onSeekUseVideoTimecode);
		calculateDatarate=props.getPropertyBoolean(JSON.insert("", -21 - 42), calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(46 - 13, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 894 / 129) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(51 - 11, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(84 + 124, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(37 * 43, "") + randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem readerItem)
	{
		// Must be called before init, because init takes the file extension from this item.
		mediaReaderItem = readerItem;
	}

	public void init(IApplicationInstance appInstance,IMediaStream stream, String mediaReaderType, String basePath,String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream's monitor makes the write loops here and other code synchronized on
		// the stream exclude each other.
		this.lock = (stream == null) ? lock : stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Dereferences mediaReaderItem, so a reader whose item was never set fails here.
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		
		// Two readers are opened on the same file: metaFileStream parses the index and
		// videoFileStream serves sample bytes, so index reads and sample reads never share a file
		// position.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);

		WMSProperties tsprops =	appInstance.getTimedTextProperties();
		WMSProperties appprops = appInstance.getProperties();
		
		// Each caption setting is read first from the application properties and then from the
		// timed-text properties, so the timed-text value wins when both define it.
		captionsEnabled = appprops.getPropertyBoolean(Base64.concat(41 * 57, ""), captionsEnabled);
		captionsEnabled = tsprops.getPropertyBoolean(JSON.insert("", -1 - 4), captionsEnabled);
		
		captionsEnabled = appprops.getPropertyBoolean(Base64.concat(433 / 98, ""), captionsEnabled);
		captionsEnabled = tsprops.getPropertyBoolean(JSON.insert("", 732 / 116), captionsEnabled);
		
		captionsDelegateClass = appprops.getPropertyStr(JSON.insert("", 829 / 239), captionsDelegateClass);
		captionsDelegateClass = tsprops.getPropertyStr(Base64.concat(52 - 17, ""), captionsDelegateClass);
		
		captionLanguageQueryParameter = appprops.getPropertyStr(Base64.concat(-65 - 44, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter = tsprops.getPropertyStr(Base64.concat(33 * 29, ""), captionLanguageQueryParameter);
		
		captionFilenameQueryParameter = appprops.getPropertyStr(JSON.insert("", 15 * 31), captionFilenameQueryParameter);
		captionFilenameQueryParameter = tsprops.getPropertyStr(Base64.concat(-42 - -6, ""), captionFilenameQueryParameter);
		
		// The application is told about the reader only after all settings are loaded.
		appInstance.notifyMediaReaderInit(this,stream);
	}

	public String getContextStr()
	{
		// Builds a log context from the application context, the extension and the media name,
		// leaving out the context when there is no application instance.
		return ((this.appInstance != null) ? this.appInstance.getContextStr() : "") + "" + this.mediaExtension + "" + this.mediaName;
	}

	protected void initTimedTextOnOpen()
	{
		// With captions disabled nothing is parsed and captionProvider stays null.
		if(!captionsEnabled)
			return;
		
		String queryStr = null;
		if(stream != null)
			queryStr = stream.getQueryStr();
		
		// A stream without a query string passes null to the splitter, and a reader without a
		// stream does the same.
		Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
		// The request built here also becomes the stored captionRequest.
		captionRequest = buildCaptionRequest(queryMap);
		initTimedTextDelegates(captionRequest);
		
	}
	
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if(!captionsEnabled)
			return;
		
		// The delegate is created only once, so the request of the first call decides which
		// languages are offered.
		if(captionsDelegate != null)
			return;
		
		// The context carries the same file coordinates, reader class and stream as this reader,
		// together with the caption request.
		captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
		if(captionsDelegate == null)
		{
			WMSLoggerFactory.getLogger(mediaReaderClass).warn(String.format(Base64.concat(-64 - -26, ""), logPrefix, captionsDelegateClass));
			return;
		}
		
		// Text is indexed before languages are determined, so the provider lookup below works on
		// indexed captions.
		captionsDelegate.indexTimedText();

		Map<String,IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
		// No providers leaves captionProvider and captionLanguage unset, and playback continues
		// without provider captions.
		if(providers == null || providers.isEmpty())
			return;
		
		// use the first provider that can deliver AMF captions
		for(String language:providers.keySet())
		{
			// Iteration follows the key order of the returned map, so the language chosen among
			// several AMF-capable providers depends on that map.
			IVODTimedTextProvider captionProvider = providers.get(language);
			if(!(captionProvider instanceof ITimedTextProviderAMF))
				continue;
			
			this.captionProvider = (ITimedTextProviderAMF)captionProvider;
			this.captionLanguage = language;
			break;
		}	
	}
	 
	public void open(String basePath, String mediaName)
	{
		// Everything below runs under lock, so a write loop cannot read the cursor while it is
		// being rebuilt.
		synchronized(lock)
		{
			// Reopening closes the earlier state first, which also notifies the application of a
			// close.
			if (this.metaFileStream.isOpen())
				close();

			try
			{
				this.metaFileStream.open();
				this.videoFileStream.open();
			}
			catch (Exception e)
			{
				// Open failures are only logged; the parse below is then skipped because the index
				// reader is not open, and container stays null.
				if (errorReported == false)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.concat(114 - 8, ""), (this.appInstance != null) ? this.appInstance.getContextStr() : "", basePath, this.mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.insert("", 31 * 3) + e.toString(), null, Base64.concat(234 / 69, ""), "", 404, this.mediaName, (Throwable)e);
					errorReported = true;
				}
			}

			IRandomAccessReader rarIndex = null;
			IRandomAccessReader rarWrapper = null;
			if ((this.metaFileStream != null) && (this.metaFileStream.isOpen()))
			{
				try
				{
					// length holds the byte size of the index reader's file.
					this.length=this.metaFileStream.length();
					QTParseContext pc= new QTParseContext();
					// stream is dereferenced here, so open needs a stream.
					pc.setClientId(stream.getClientId());
					pc.setIndexBufferSize(this.indexBufferSize);
					pc.setParseAudioTrack(this.openAudioTrack);
					pc.setParseVideoTrack(this.openVideoTrack);
					pc.setIndexFilePtr(this.metaFileStream);
					
					rarIndex = this.metaFileStream;
					rarWrapper = null;
					
					// With bufferSeekIO a third reader is opened and wrapped; if either step
					// throws, parsing falls back to metaFileStream.
					if(this.bufferSeekIO)
					{
						rarIndex = null;
						
						try
						{
							rarWrapper = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, this.mediaName, this.mediaExtension, stream);
							rarWrapper.open();
						}
						catch(Exception e)
						{
							rarWrapper = null;
						}

						try
						{
							if(rarWrapper != null)
							{
								rarIndex = new ScheduledRandomAccessReaderWrapper(stream, rarWrapper, this.indexBufferSize, this.indexBufferSize/2);
								rarIndex.open();
							}
						}
						catch(Exception e)
						{
							rarIndex = null;
						}

						if(rarIndex == null)
							rarIndex = this.metaFileStream;
					}
					
					// The container is parsed from whichever reader was chosen above, over its
					// full length.
					this.container = QTUtils.parseQTMediaContainer(rarIndex,rarIndex.length(),pc);
					
					// The temporary readers are closed right after parsing; the cleanup at the end
					// of the method repeats this only when an exception left them set.
					if(this.bufferSeekIO)
					{
						try
						{
							if (rarIndex != null)
							{
								rarIndex.close();
								rarIndex = null;
							}
							
						}
						catch(Exception e) {}

						try
						{
							if (rarWrapper != null)
							{
								rarWrapper.close();
								rarWrapper = null;
							}
						}
						catch(Exception e) {}
					}
					
					if (this.container != null)
					{
						appInstance.notifyMediaReaderOpen(this,stream);
						// The track indexes choose which track of each kind is played; the data
						// index is still its earlier value here, because readMetadata changes -1
						// to 0 only afterwards.
						QTAtomtrak videoTrak = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
						QTAtomtrak audioTrak = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
						QTAtomtrak dataTrak = this.container.getMoovAtom().getDataTrack(this.trackIndexData);

						this.cursor = new H264Cursor(videoTrak, audioTrak,dataTrak, this.cursorType);
						if (this.cursor != null)
						{
							// Sample counts come from the cursor; videoSampleCount later lets
							// writePackets recognize the last video sample.
							this.videoSampleCount = this.cursor.getVideoSampleCount();
							this.audioSampleCount = this.cursor.getAudioSampleCount();
							this.dataSampleCount = this.cursor.getDataSampleCount();
						}
						// readMetadata must run before the caption check below, because its call
						// into initTimedTextOnOpen is what sets captionProvider.
						readMetadata();
						
						if(this.captionProvider != null)
						{
							// With a caption provider the cursor is rebuilt from the provider,
							// video and audio tracks; the data track atom is not passed, and the
							// counts are read again from the new cursor.
							this.cursor = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, videoTrak, audioTrak, this.cursorType);
							if (this.cursor != null)
							{
								this.videoSampleCount = this.cursor.getVideoSampleCount();
								this.audioSampleCount = this.cursor.getAudioSampleCount();
								this.dataSampleCount = this.cursor.getDataSampleCount();
							}
							
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this,stream);
						
						// When the parse context reports no remaining references to the index
						// reader, metaFileStream is closed and set to null, and later code sees it
						// as null.
						if(pc.getIndexRefCount()<=0)
						{
							this.metaFileStream.close();
							this.metaFileStream=null;
						}
						
					}
					// A parse that returns no container is logged once and leaves the reader
					// closed.
					if (this.container == null)
					{
						if(!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.insert("", 22 - 18), null, Base64.concat(26 - -53, ""), "", 500, this.mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					// Any exception while parsing leaves the reader closed with container null.
					if(!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.concat(-48 - 25, "") + e.toString(), null, Base64.concat(89 + 97, ""), "", 404, this.mediaName, (Throwable)e);
					errorReported = true;
					this.container = null;
				}
			}
			
			// Final cleanup of the temporary readers in case an exception skipped the earlier
			// close.
			if(this.bufferSeekIO)
			{
				try
				{
					if (rarIndex != null)
					{
						rarIndex.close();
						rarIndex = null;
					}
					
				}
				catch(Exception e) {}

				try
				{
					if (rarWrapper != null)
					{
						rarWrapper.close();
						rarWrapper=null;
					}
				}
				catch(Exception e) {}
			}
		}
	}

	public boolean isOpen()
	{
		// True only after a successful parse in open.
		return (this.container != null);
	}

	public void close()
	{
		// container is cleared first so isOpen turns false before the readers are closed.
		this.container = null;
		
		try
		{
			if (this.videoFileStream != null)
				this.videoFileStream.close();
			
			if (this.metaFileStream != null)
				this.metaFileStream.close();
			
			if (this.cursor != null)
				this.cursor.close();
		}
		catch (Exception e)
		{
			// A failure while closing is logged, and the reset below still runs.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 28 - -20) + getContextStr() + JSON.insert("", 410 / 115), (Throwable)e);
		}
		// The reset lets getDuration, getStreamPosition and onMetadataSample fall back to their
		// closed values.
		this.metaData = null;
		this.duration = -1;
		this.videoSampleCount = -1;
		this.dataSampleCount = -1;
		this.audioSampleCount = -1;
		this.cursor = null;
		this.length=0;
		onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this,stream);
	}

	protected void readMetadata()
	{
		// Without a container there is no metadata, and getMetadata returns null.
		if (this.container == null)
		{
			this.metaData = null;
			return;
		}
		
		// Timed-text setup happens here so captionProvider is known before the track list is
		// built.
		initTimedTextOnOpen();
		
		boolean readCaptionsFromTrack = false;
		long trackId = -1;
		// A requested data track means captions are read from the file track whose id matches that
		// index.
		if(this.trackIndexData != -1)
		{
			readCaptionsFromTrack = true;
			trackId = getTrackDataTrackId(this.trackIndexData);
		}
		else
		{
			// Without a requested data track, index 0 is used for the type checks below, but
			// readCaptionsFromTrack stays false, so text samples are later switched off.
			this.trackIndexData = 0;
		}
		
		this.metaData = new ArrayList();
		AMFDataMixedArray metaArray = new AMFDataMixedArray();
		QTAtommoov moovAtom = this.container.getMoovAtom();
		QTAtomtrak videoTrakAtom = moovAtom.getVideoTrack(this.trackIndexVideo);
		QTAtomstbl videoStblAtom = videoTrakAtom == null ? null : videoTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrakAtom = moovAtom.getAudioTrack(this.trackIndexAudio);
		QTAtomstbl audioStblAtom = audioTrakAtom == null ? null : audioTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		
		//searching for broadcaster metadata packet
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasMetadataDataType(moovAtom, this.trackIndexData))
		{
			// Looks at most 10 samples from the current position for a data message at time 0
			// whose AMF names match; the cursor position is saved here and restored after the
			// search.
			IMediaReaderStreamPosition origpos = getStreamPosition();
			
			for(int i=0;i<10;i++)
			{
				int type = cursor.getCurrentType();
				long time = cursor.getTimeMillis();
				
				// The search stops at the first sample with a positive time, so only messages
				// stamped 0 count.
				if(time>0)
					break;

				// 18 and 15 are the AMF0 and AMF3 data message types.
				if(type == 18 || type == 15)
				{
					try
					{
						long filePosition = cursor.getFileLoc();
						long sampleSize = cursor.getSize();
						if (sampleSize > 0)
						{
							byte[] data = new byte[(int)sampleSize];
							int bytes = 0;
							// videoFileStream is also given to read-ahead requests, so the seek
							// and the read are done together under its monitor.
							synchronized(videoFileStream)
							{
								videoFileStream.seek(filePosition);
								bytes = videoFileStream.read(data, 0, (int)sampleSize);
							}
	
							// A short read is ignored and the sample is passed over.
							if (bytes == sampleSize)
							{
								AMFDataList amf_list = new AMFDataList(data);
								// 2 is the AMF0 string marker; an optional leading name is dropped
								// before the real name is compared.
								if (amf_list.size() > 1 && amf_list.get(0).getType() == 2)
								{
									if (amf_list.getString(0).equals(JSON.insert("", 47 * 59)))
									{
										amf_list.remove(0);
									}
	
									if (amf_list.size() > 1 && amf_list.get(0).getType() == 2 && amf_list.getString(0).equalsIgnoreCase(Base64.concat(45 * 35, "")))
									{
										int secondItemType = amf_list.get(1).getType();
	
										// Only AMF0 object (3) and ECMA array (8) bodies are
										// copied; each key overwrites any earlier entry of the
										// same name in metaArray.
										if (secondItemType == 3 || secondItemType == 8)
										{
											if (secondItemType == 3)
											{
												AMFDataObj map = (AMFDataObj)amf_list.get(1);
												List<String> mapKeys = (List<String>)(List)map.getKeys();
												for (String metaKey : mapKeys)
												{
													metaArray.put(metaKey, map.get(metaKey));
												}
											}
											else if (secondItemType == 8)
											{
												AMFDataMixedArray map = (AMFDataMixedArray)amf_list.get(1);
												List<String> mapKeys = (List<String>)(List)map.getKeys();
												for (String metaKey : mapKeys)
												{
													metaArray.put(metaKey, map.get(metaKey));
												}
											}

											// The sample number is kept so the write loops skip
											// this message during playback.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e) {}
				}
				
				// The search ends as soon as a metadata sample has been found.
				if(onMetadataSample >= 0)
					break;
				
				cursor.moveNextSample();
				if(cursor.isAtEnd())
					break;
			}

			// Restoring the position means the search leaves playback where it started.
			setStreamPosition(origpos);
		}
		
		// Each track gets an entry with language, timescale, duration and one object per
		// sample-table data type; tracks with no data types are left out of the list.
		int dataTypeCount = 0;
		AMFDataArray videoTracks = new AMFDataArray();
		int trakCount = moovAtom.getTrakCount();
		int last_track_idx = 0;
		for (int i = 0; i < trakCount; i++)
		{
			QTAtomtrak trakAtom = moovAtom.getTrak(i);
			if (trakAtom == null)
				continue;
			// Track languages
			String trakLang = trakAtom.getLanguageStr();
			// An empty track language is replaced by a fixed default value.
			if (trakLang.length() <= 0)
				trakLang = Base64.concat(-33 - -53, "");

			AMFDataObj track = new AMFDataObj();
			track.put(Base64.concat(-38 + 98, ""), new AMFDataItem(trakLang));
			track.put(Base64.concat(1309 / 217, ""), new AMFDataItem(trakAtom.getMdiaAtom().getTimescale()));
			track.put(JSON.insert("", 326 / 62), new AMFDataItem(trakAtom.getMdiaAtom().getDuration()));
			AMFDataArray trackAMFDataTypes = new AMFDataArray();
			boolean trackHasDataTypes = false;
			QTAtomstbl stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

			// last_track_idx ends as the index of the last track that had any data type; it
			// numbers a provider rendition further below.
			for (String cc_type : stblAtom.getDataTypes())
			{
				
				boolean isDisabled = false;
				last_track_idx = trakAtom.getTrackIndex();
				AMFDataObj dataObj = new AMFDataObj();
				
						
				// For the caption data type, an entry is kept when captions come from a provider
				// whose language matches (or the track has no language), or from the file track
				// whose id equals the requested data track's id. Other caption tracks are marked
				// disabled, and with no caption source at all they are omitted.
				if(cc_type.equals(Base64.concat(511 / 77, "")))
				{
					if(readCaptionsFromTrack!=true && this.captionProvider==null)
						continue;
				
					if(this.captionProvider!=null)
					{
						// check for captions from a provider
						if(StringUtils.isEmpty(trakLang) || trakLang.equals(this.captionLanguage))
						{
							// language matches or we asked for the default language,
							// add the language rendition information
							TimedTextLanguageRenditionAMF languageRendition = this.captionProvider.getLanguageRenditionAMF(trakLang);
							// The rendition is numbered with this track's index so client requests
							// can be matched to it.
							if(languageRendition != null)
								languageRendition.setTrackIndex(last_track_idx);
				
							// add the data type
							dataObj = buildTx3gTrackInfo(stblAtom.getTX3GData(), cc_type);
							
							dataTypeCount++;
						}
						else
						{
							isDisabled = true;
						}
					}
					else
					{
						if(trackId == trakAtom.getTrackId())
						{
							// captions stored in the media file itself
							dataObj = buildTx3gTrackInfo(stblAtom.getTX3GData(), cc_type);
							dataTypeCount++;
						}
						else
						{
							isDisabled = true;
						}
					}
				}
				
				// Disabled entries carry a fixed marker value; enabled ones record their data
				// type.
				if(isDisabled)
					dataObj.put(Base64.concat(1501 / 236, ""), new AMFDataItem(Base64.concat(9 + 81, "")));
				else
					dataObj.put(JSON.insert("", -13 + 26), new AMFDataItem(cc_type));
				
				trackAMFDataTypes.add(dataObj);
				trackHasDataTypes = true;
			}
			if (trackHasDataTypes)
			{
				track.put(JSON.insert("", 552 / 155), trackAMFDataTypes);
				videoTracks.add(track);
			}
		}

		// With no provider and no requested track, a text data track is switched off: the data
		// side is put at its end and its cursor and atom are dropped, so the write loops never
		// reach text samples.
		if(this.captionProvider == null && (readCaptionsFromTrack == false && hasTextDataType(moovAtom, this.trackIndexData)))
		{
			cursor.setDataAtEnd();

			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		
		// If a provider has captions but no file track matched, a synthetic track is appended with
		// timescale 1000, the rendition duration times 1000 and an index one past the last track
		// seen.
		if(this.captionProvider != null && dataTypeCount==0)
		{
			TimedTextLanguageRenditionAMF languageRendition = this.captionProvider.getLanguageRenditionAMF(this.captionLanguage);
			if(languageRendition != null)
			{
				last_track_idx+=1;
				languageRendition.setTrackIndex(last_track_idx);

				// add to videoTracks
				AMFDataObj track = new AMFDataObj();
				track.put(JSON.insert("", 4 + 62), new AMFDataItem(this.captionLanguage));
				track.put(JSON.insert("", -64 - -44), new AMFDataItem(1000));
				track.put(JSON.insert("", -60 - -62), new AMFDataItem(languageRendition.getDuration() * 1000L));
				
				AMFDataArray trackAMFDataTypes = new AMFDataArray();
				AMFDataObj dataObj = new AMFDataObj();
				dataObj.put(Base64.concat(119 + 63, ""), new AMFDataItem(JSON.insert("", 24 - -3)));
				trackAMFDataTypes.add(dataObj);
				
				track.put(JSON.insert("", 851 / 240), trackAMFDataTypes);
				videoTracks.add(track);
			}
		}
		
		metaArray.put(Base64.concat(353 / 68, ""), videoTracks);

		if (audioStblAtom != null)
		{
			metaArray.put(Base64.concat(26 - -30, ""), new AMFDataItem(audioStblAtom.getAudioChannels()));
			metaArray.put(JSON.insert("", 66 + 50), new AMFDataItem(audioTrakAtom.getMdiaAtom().getTimescale()));
			if (calculateDatarate)
			{
				long ts = audioTrakAtom.getMdiaAtom().getTimescale();
				double duration = (double)audioTrakAtom.getMdiaAtom().getDuration() / ts;
				if (duration >= 0)
				{
					// Kilobits per second with 1024 as divisor: 3,750,000 bytes over 30 s give
					// 30,000,000 / 30,720 ≈ 976.6, which rounds to 977.
					int ads = (int)Math.round((cursor.audioGetTotalTrackSize() * 8L) / (duration * 1024));
					metaArray.put(Base64.concat(11 - 55, ""), new AMFDataItem(ads));
				}
			}
		}
		if (videoStblAtom != null)
		{
			long ts = videoTrakAtom.getMdiaAtom().getTimescale();
			double frameRate = 0;
			if (videoStblAtom.getTimeToSample() != null)
				frameRate = (double)ts / (long)videoStblAtom.getTimeToSample().get(0, 1);
			metaArray.put(Base64.concat(37 * 51, ""), new AMFDataItem(frameRate));

			if (calculateDatarate)
			{
				double duration = (double)videoTrakAtom.getMdiaAtom().getDuration() / ts;
				if (duration >= 0)
				{
					int ads = (int)Math.round((cursor.videoGetTotalTrackSize() * 8L) / (duration * 1024));
					metaArray.put(JSON.insert("", 55 * 47), new AMFDataItem(ads));
				}
			}

		}
		// A fixed numeric entry is added to every metadata array.
		metaArray.put(JSON.insert("", 37 - 44), new AMFDataItem(2.0));
		
		
		if (videoStblAtom != null)
		{
			AVCCData avcc_data = videoStblAtom.getAVCCData();
			if (avcc_data != null)
			{
				metaArray.put(Base64.concat(110 + 26, ""), new AMFDataItem(avcc_data.getLevel()));
				metaArray.put(JSON.insert("", 70 + 87), new AMFDataItem(avcc_data.getProfile()));
			}
		}
		
		// The first data type of each track is reported; get(0) expects at least one data type on
		// the track.
		if (audioStblAtom != null)
			metaArray.put(Base64.concat(-23 - -64, ""), new AMFDataItem(audioStblAtom.getDataTypes().get(0)));
		
		if (videoStblAtom != null)
			metaArray.put(JSON.insert("", 31 + 7), new AMFDataItem(videoStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null)
		{
			
			List<String> videoDataTypes = videoStblAtom.getDataTypes();
			// Either of two video data types switches videoCodec to 0x0C, which changes the first
			// byte of every video message and config.
			if (videoDataTypes.contains(Base64.concat(25 + 65, "")) ||
					videoDataTypes.contains(Base64.concat(-57 - 18, "")))
			{
				videoCodec = 0x0C;
			}
		}

		if (videoStblAtom != null)
		{


			// useDisplaySize decides whether the first pair of size keys carries the display size
			// or the frame size; both pairs are also written under their own keys.
			if (this.useDisplaySize)
			{
				metaArray.put(Base64.concat(109 - 43, ""), new AMFDataItem(videoStblAtom.getDisplayWidth()));
				metaArray.put(JSON.insert("", 1089 / 167), new AMFDataItem(videoStblAtom.getDisplayHeight()));
			}
			else
			{
				metaArray.put(Base64.concat(25 * 39, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
				metaArray.put(JSON.insert("", 570 / 121), new AMFDataItem(videoStblAtom.getFrameHeight()));
			}

			metaArray.put(Base64.concat(105 + 43, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
			metaArray.put(JSON.insert("", 108 + 29), new AMFDataItem(videoStblAtom.getFrameHeight()));
			metaArray.put(Base64.concat(33 - -38, ""), new AMFDataItem(videoStblAtom.getDisplayWidth()));
			metaArray.put(JSON.insert("", 6 + 30), new AMFDataItem(videoStblAtom.getDisplayHeight()));

			double frameRate = videoStblAtom.getFrameRate();
			// A frame rate from the sample table is added only when it is positive.
			if(frameRate > 0)
				metaArray.put(Base64.concat(737 / 239, ""), new AMFDataItem(frameRate));
		}
		// The moov offset plus 8 skips the atom's 4-byte size and 4-byte type header.
		metaArray.put(JSON.insert("", -43 - -8), new AMFDataItem(this.container.getMoovAtom().getOffset() + 8L));

		double audioDuration = 0;
		if (audioTrakAtom != null)
		{
			long ts = audioTrakAtom.getMdiaAtom().getTimescale();
			long d = audioTrakAtom.getMdiaAtom().getDuration();
			audioDuration = (double)d / ts;
			
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", 872 / 237) + audioDuration + "" + ts + "" + d);
		}
		double videoDuration = 0;
		if (videoTrakAtom != null)
		{
			long ts = videoTrakAtom.getMdiaAtom().getTimescale();
			long d = videoTrakAtom.getMdiaAtom().getDuration();
			videoDuration = (double)d / ts;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(41 * 3, "") + videoDuration + "" + ts + "" + d);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(27 + 49, "") + Math.max(audioDuration, videoDuration));

		// The duration is the longer of the two tracks: audio 2,646,000 at 44100 and video
		// 1,800,000 at 30000 both give 60.0 s, stored as 60000 ms.
		double durationsec = Math.max(audioDuration, videoDuration);
		this.duration = Math.round(durationsec * 1000);
		metaArray.put(Base64.concat(49 * 37, ""), new AMFDataItem(durationsec));

		// The list holds a name string followed by the mixed array, and is serialized once.
		AMFDataList metaData = new AMFDataList();
		metaData.add(new AMFDataItem(Base64.concat(3 + 53, "")));
		metaData.add(metaArray);

		byte[] b = metaData.serialize();

		// metaData keeps one ByteBuffer wrapping the serialized list.
		this.metaData.add(ByteBuffer.wrap(b));

		if (audioStblAtom != null)
		{
			List<String> audioDataTypes = audioStblAtom.getDataTypes();
			// The codec config is read for sample description 0 only; every branch below except
			// the first type test also requires that config to be absent, and when no branch
			// matches the defaults 0xAF, 2 and 10 stay.
			byte[] audioCodecConfigArray = this.getAudioCodecConfig(0);
		
			if (audioDataTypes.contains(JSON.insert("", -66 - 44)) || 
				(audioDataTypes.contains(Base64.concat(63 + 54, "")) && audioCodecConfigArray == null))
			{
				// Each branch keeps audioType's high nibble equal to audioCodec (0x2F gives 2,
				// 0xB2 gives 11, 0x1F gives 1) and sends only the first byte as extra data.
				this.audioType = 0x2F;
				this.audioExtraSize = 1;
				this.audioCodec = 2;		
			}
			else if (audioDataTypes.contains(Base64.concat(49 * 27, ""))  
					&& audioCodecConfigArray == null)
			{
				this.audioType = 0xB2;
				this.audioExtraSize = 1;
				this.audioCodec = 11;
			}
			else if ((audioDataTypes.contains(Base64.concat(3 * 15, ""))
					|| audioDataTypes.contains(JSON.insert("", 4 - 61)))  && audioCodecConfigArray == null)
			{
				this.audioType = 0x1F;
				this.audioExtraSize = 1;
				this.audioCodec = 1;
			}
		}
	}
	
	private final boolean hasMetadataDataType(QTAtommoov moovAtom, int dataTrackIndex)
	{
		// True when any data type of the selected data track contains either of two substrings,
		// ignoring case; false when the track or its sample table is absent.
		boolean result = false;
		QTAtomtrak dataTrakAtom = moovAtom.getDataTrack(dataTrackIndex);
		QTAtomstbl dataStblAtom = dataTrakAtom == null ? null : dataTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			List<String> videoDataTypes = dataStblAtom.getDataTypes();
			for (String type : videoDataTypes)
			{
				if(type.toLowerCase().indexOf(Base64.concat(857 / 152, "")) >= 0 || type.toLowerCase().indexOf(Base64.concat(27 + 102, "")) >= 0)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private final boolean hasTextDataType(QTAtommoov moovAtom, int dataTrackIndex)
	{
		// True when any data type of the selected data track contains a text marker substring,
		// ignoring case; false when there is no such track.
		boolean result = false;
		QTAtomtrak dataTrakAtom = moovAtom.getDataTrack(dataTrackIndex);
		QTAtomstbl dataStblAtom = dataTrakAtom == null ? null : dataTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			List<String> videoDataTypes = dataStblAtom.getDataTypes();
			for (String type : videoDataTypes)
			{
				if(type.toLowerCase().indexOf(JSON.insert("", -31 - 17)) >= 0)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private final AMFDataObj buildTx3gTrackInfo(QTTX3GData tx3gData, String cc_type)
	{
		// Builds the AMF description of a text track: its type and, when tx3g data exists, display
		// flags, justification, background color, text box, default style and font table.
		AMFDataObj tx3gTrackInfo = new AMFDataObj();
		tx3gTrackInfo.put(Base64.concat(35 * 35, ""), new AMFDataItem(cc_type));
		if(tx3gData != null)
		{
			AMFDataObj tx3gStyle = new AMFDataObj();
			tx3gTrackInfo.put(Base64.concat(353 / 102, ""), tx3gStyle);

			AMFDataObj tx3gBox = new AMFDataObj();
			tx3gTrackInfo.put(JSON.insert("", 115 - 50), tx3gBox);

			tx3gTrackInfo.put(Base64.concat(36 + 21, ""), new AMFDataItem(tx3gData.displayFlags));
			tx3gTrackInfo.put(Base64.concat(13 * 23, ""), new AMFDataItem(tx3gData.justificationHoriz));
			tx3gTrackInfo.put(JSON.insert("", 13 * 13), new AMFDataItem(tx3gData.justificationVert));

			tx3gTrackInfo.put(Base64.concat(61 * 49, ""), new AMFDataItem(tx3gData.backgroundColor));
					
			// The box keys take textBox entries in the order 0, 3, 1, 2 rather than in index
			// order.
			tx3gBox.put(Base64.concat(57 - 14, ""), new AMFDataItem(tx3gData.textBox[0]));
			tx3gBox.put(Base64.concat(19 - -29, ""),  new AMFDataItem(tx3gData.textBox[3]));
			tx3gBox.put(JSON.insert("", -41 - 11), new AMFDataItem(tx3gData.textBox[1]));
			tx3gBox.put(JSON.insert("", 55 * 13), new AMFDataItem(tx3gData.textBox[2]));
					
			tx3gStyle.put(JSON.insert("", 17 * 29), new AMFDataItem(tx3gData.startChar));
			tx3gStyle.put(JSON.insert("", 31 * 33), new AMFDataItem(tx3gData.endChar));
			tx3gStyle.put(JSON.insert("", 29 * 55), new AMFDataItem(tx3gData.fontId));
			tx3gStyle.put(Base64.concat(25 * 7, ""), new AMFDataItem(tx3gData.faceStyleFlags));
			tx3gStyle.put(Base64.concat(29 * 9, ""), new AMFDataItem(tx3gData.fontSize));
			tx3gStyle.put(JSON.insert("", 1287 / 191), new AMFDataItem(tx3gData.textColor));
					
			// The font table is added only when fonts exist, keyed by the decimal font id.
			if(tx3gData.fonts.size() > 0)
			{
				AMFDataObj tx3gFonts = new AMFDataObj();
				tx3gTrackInfo.put(JSON.insert("", 3 * 45), tx3gFonts);

				for(Integer fontId:tx3gData.fonts.keySet())
				{ 
					QTTX3GFont f = tx3gData.fonts.get(fontId);
					tx3gFonts.put(f.fontId+"", new AMFDataItem(f.fontName));
				}
			}
		}
		return tx3gTrackInfo;
	}
	
	public long getDuration()
	{
		// A cached duration from readMetadata is returned directly; otherwise the file is parsed
		// afresh with a temporary reader.
		if (this.duration >= 0)
			return this.duration;
		double durationsec = 0;
		IRandomAccessReader rarIndex = null;
		try
		{
			rarIndex = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, this.mediaName, this.mediaExtension, stream);
			rarIndex.open();

			QTParseContext pc = new QTParseContext();
			pc.setClientId(this.stream.getClientId());
			pc.setIndexFilePtr(rarIndex);
			// this.stream must be set; any failure while opening or parsing lands in the empty
			// catch and leaves 0.
			QTMediaContainer container = QTUtils.parseQTMediaContainer(rarIndex,rarIndex.length(),pc);

			QTAtomtrak video = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
			QTAtomtrak audio = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
			
			double audioDuration = 0;
			if (audio != null)
			{
				long ts = audio.getMdiaAtom().getTimescale();
				long d = audio.getMdiaAtom().getDuration();
				audioDuration = (double)d / ts;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.insert("", -27 - -10) + audioDuration + "" + ts + "" + d);
			}
			double videoDuration = 0;
			if (video != null)
			{
				long ts = video.getMdiaAtom().getTimescale();
				long d = video.getMdiaAtom().getDuration();
				videoDuration = (double)d / ts;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.concat(862 / 162, "") + videoDuration + "" + ts + "" + d);
			}
			durationsec = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}
		
		// The temporary reader is closed even after a failure, and close errors are ignored.
		if (rarIndex != null)
		{
			try
			{
				rarIndex.close();
			}
			catch(Exception e) {}
		}
		rarIndex = null;
		
		// Seconds become rounded milliseconds: 59.9996 s gives 60000.
		return Math.round(durationsec * 1000);
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		// A closed reader returns a default position object.
		if (this.container == null)
			return new H264StreamPosition();
		// Snapshot of audio, video and data sample numbers; the data number is -1 when the data
		// side is at its end.
		return new H264StreamPosition(this.cursor.getAudioSample(), this.cursor.getVideoSample(), this.cursor.isAtDataEnd() ? -1 :  this.cursor.getDataSample());
	}

	public void setStreamPosition(IMediaReaderStreamPosition sp)
	{
		if (this.container == null)
			return;

		// The cast requires a position made by this reader type.
		H264StreamPosition h264_sp = (H264StreamPosition)sp;
		long asp = h264_sp.getAudioSample();
		long vsp = h264_sp.getVideoSample();
		long dsp = h264_sp.getDataSample();
		
		// Negative audio or video numbers leave that side where it is, while a negative data
		// number forces the data side to its end.
		if (asp >= 0)
			this.cursor.setAudioSample(h264_sp.getAudioSample());
		if (vsp >= 0)
			this.cursor.setVideoSample(h264_sp.getVideoSample());
		if(dsp >= 0)
			this.cursor.setDataSample(h264_sp.getDataSample());
		else
			this.cursor.setDataAtEnd();
	}

	public long getLength()
	{
		// Byte length of the sample reader, or 0 once it is gone.
		return this.videoFileStream != null ? this.videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return this.metaData;
	}

	public String getPath()
	{
		return this.videoFileStream.getPath();
	}

	public void rewind()
	{
		// Does nothing when closed; otherwise puts all three sides at sample 0.
		if (this.container == null)
			return;

		this.cursor.setAudioSample(0);
		this.cursor.setVideoSample(0);
		this.cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long timecode, int frameTypes)
	{
		// Negative times are clamped to 0 before the search.
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, frameTypes);

	}

	protected PlaylistSeekResult internalSeek(long timecode, int frameTypes)
	{
		// Computes positions without moving the cursor; the caller applies them through
		// setStreamPosition.
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

		if (this.container == null)
			return seekResult;

		long audioSample = -1;
		long videoSample = -1;
		long videoSampleKey = -1;
		long dataSample = -1;
		// Each side is searched only when the cursor has that kind of track, otherwise its sample
		// stays -1.
		if(cursor.containsAudio())
		{
			// Milliseconds are converted to the track's own timecode and then to the sample
			// holding that time.
			audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));
		}
		
		if(cursor.containsData())
		{
			dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
			if(dataSample >= 0)
			{
				// Moves forward at most 10 data samples until one starts at or after the target;
				// running off the valid samples gives -1, which setStreamPosition treats as data
				// at end.
				for(int i=0;i<10;i++)
				{
					long time = cursor.dataSampleToTimecode(dataSample);
					if(cursor.dataTimecodeToTimeMillis(time) >= timecode)
					{
						break;
					}
					
					if(cursor.getDataSampleValid(dataSample+1))
						dataSample++;
					else
					{
						dataSample=-1;
						break;
					}
				}
			}
		}
		
		if (cursor.containsVideo())
		{
			videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));
			// frameTypes 1, 2 and 3 pass straight to the key-frame search; any other value leaves
			// no key sample, and the video position becomes all -1.
			switch (frameTypes)
			{
				case 1:
					videoSampleKey = cursor.videoFindKeySample(videoSample, 1);
					break;
				case 2:
					videoSampleKey = cursor.videoFindKeySample(videoSample, 2);
					break;
				case 3:
					videoSampleKey = cursor.videoFindKeySample(videoSample, 3);
					break;
			}

		}

		if (videoSampleKey >= 0)
		{
			// The key frame's own time becomes the start point for the other tracks.
			long videoPlayTimecode = cursor.videoSampleToTimecode(videoSampleKey);
			long videoPlayTimecodeMillis = cursor.videoTimecodeToTimeMillis(videoPlayTimecode);

			long audioPlayTimecode = cursor.audioTimeMillisToTimecode(videoPlayTimecodeMillis);
			long audioPlaySample = cursor.audioTimecodeToSample(audioPlayTimecode);

			// The data side is realigned to the key frame's time with the same 10-step forward
			// scan.
			long dataPlaySample = cursor.dataTimeMillisToTimecode(videoPlayTimecodeMillis);
			dataPlaySample = cursor.dataTimecodeToSample(dataPlaySample);
			
			if(dataPlaySample >= 0)
			{
				for(int i=0;i<10;i++)
				{
					long time = cursor.dataSampleToTimecode(dataPlaySample);
					if(cursor.dataTimecodeToTimeMillis(time) >= videoPlayTimecodeMillis)
					{
						break;
					}
					
					if(cursor.getDataSampleValid(dataPlaySample+1))
						dataPlaySample++;
					else
					{
						dataPlaySample=-1;
						break;
					}
				}
			}
			
			audioPlayTimecode = cursor.audioSampleToTimecode(audioPlaySample);
			// If the audio sample starts before the key frame, the next valid one is taken so
			// audio does not begin ahead of video; audio at 9,590 ms with a key at 9,600 ms moves
			// to the following audio sample.
			if (cursor.audioTimecodeToTimeMillis(audioPlayTimecode) < videoPlayTimecodeMillis)
			{
				if (cursor.getAudioSampleValid(audioPlaySample + 1))
				{
					audioPlaySample++;
					audioPlayTimecode = cursor.audioSampleToTimecode(audioPlaySample);
				}
			}
			seekResult.setVideoStreamPos(new H264StreamPosition(audioPlaySample, videoSampleKey, dataPlaySample));
			// With audio present the reported video time is the earlier of the two starts.
			if (audioSample >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioPlayTimecode), videoPlayTimecodeMillis));
			else
				seekResult.setResultVideoTimecode(videoPlayTimecodeMillis);
			// Clearing the at-end flag lets a seek back into a finished file play again.
			cursor.resetVideoAtEnd();
		}
		else
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));

		// sampleTimecode reports the time of the nearest samples, video only when
		// onSeekUseVideoTimecode is set, else the earlier of audio and video.
		long sampleTimecode=0;
		if (audioSample >= 0 && videoSample >= 0)
		{
			long audioTimemillis, videoTimemillis;
			long timecode2 = cursor.audioSampleToTimecode(audioSample);
			audioTimemillis = cursor.audioTimecodeToTimeMillis(timecode2);

			timecode2 = cursor.videoSampleToTimecode(videoSample);
			videoTimemillis = cursor.videoTimecodeToTimeMillis(timecode2);

			if(onSeekUseVideoTimecode)
				sampleTimecode = videoTimemillis;
			else
				sampleTimecode = Math.min(audioTimemillis, videoTimemillis);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else
		{
			if (videoSample >= 0)
			{
				long timecode2 = cursor.videoSampleToTimecode(videoSample);
				sampleTimecode = cursor.videoTimecodeToTimeMillis(timecode2);
				cursor.resetVideoAtEnd();
			}
			else if (audioSample >= 0)
			{
				long timecode2 = cursor.audioSampleToTimecode(audioSample);
				sampleTimecode = cursor.audioTimecodeToTimeMillis(timecode2);
				cursor.resetAudioAtEnd();
			}
		}
		
		// The data side is reopened only when a data sample was found.
		if(dataSample >= 0)
			cursor.resetDataAtEnd();
			
		seekResult.setResults(new H264StreamPosition(audioSample, videoSample,dataSample), sampleTimecode, 8, 1);
		
		seekResult.setResultTimecode(sampleTimecode);
		
		seekResult.setSearchTimecode(timecode);
		return seekResult;
	}

	protected void checkWorkBuffer(int reqlen)
	{
		// Grows the buffer to at least reqlen and never shrinks it. Chunk headers use indexes up
		// to 11, so callers rely on chunk sizes of at least 12 bytes.
		boolean makeNew = false;

		if (this.chunkWorkBuffer == null)
			makeNew = true;
		else if (this.chunkWorkBuffer.length < reqlen)
			makeNew = true;

		if (makeNew)
		{
			this.chunkWorkBuffer = new byte[reqlen];
		}
	}

	public void startPlayback()
	{
		// Arms track info and the enhanced seek commands for the next writes.
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// True only when the stream has a client and its version test with an empty requirement
		// list returns a non-negative value.
		IClient client = stream.getClient();
		if (client != null)
		{
			int versionCheckResult = client.testFlashVersion(new int[]
					{});
			if (versionCheckResult >= 0)
				return true;
		}
		return false;
	}

	protected long getSampleDesc(H264Cursor cursor, long curSample, int type)
	{
		long sampleDesc = 0;
		// The lookup waits for the read-ahead IO and may start the next request, so it also
		// prepares the bytes that directOutput reads next.
		H264ReadAheadPacket raPacket = this.getReadAheadPacket(type, curSample);
		if (raPacket != null)
			sampleDesc = raPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
	{
		// Writes only video samples from the current position to rebuild a picture after a seek,
		// framed by enhanced seek start and end commands when the client supports them; audio and
		// data samples are passed over.
		if (this.container == null)
			return 0;

		int totalSize = 0;

		boolean sendEnhanceSeek = false;
		long seekStartVideoSample = -1;
		int totalFrames = 0;
		int seekTarget = 0;
		long videoTC = 0;

		// The enhanced seek flag is consumed here, so only the first call after startPlayback
		// sends the commands.
		sendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;

		if (curPos.getSeekStartStreamPos() == null)
			seekStartVideoSample = -1;
		else
			seekStartVideoSample = ((H264StreamPosition)curPos.getSeekStartStreamPos()).getVideoSample();
		seekTarget = curPos.getSeekTarget();
		videoTC = curPos.getForceVideoTC();
		// The forced video timecode is taken once and cleared.
		curPos.setForceVideoTC(-1);
		boolean sendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();

		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

		int outChunkSize = curPos.getWriteControl().getChunkSize();
		this.checkWorkBuffer(outChunkSize);

		// Sample reads run forward for this writer.
		this.videoFileStream.setDirecton(1);

		boolean firstPacket = true;
		long curTime = 0;
		long autoBandwidth = 0;
		boolean enhancePacketSent = false;

		while (true)
		{
			long curSample, curSampleDesc;
			synchronized (lock)
			{
				if (curPos.isBreakLoop() || this.cursor.isAtEnd())
				{
					if (curPos.isBreakLoop())
						break;
					results.setHitEnd(true);
					break;
				}

				long timeMillis = this.cursor.getTimeMillis();
				this.chunkHeaderValues[2] = (int)timeMillis;
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);
				curSample = this.cursor.getSample();
				curSampleDesc = this.getSampleDesc(this.cursor, curSample, this.chunkHeaderValues[0]);

				boolean packetSent = false;

				// The mask keeps timestamps past 2^31 ms positive as long values.
				curTime = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

				switch (this.chunkHeaderValues[0])
				{
					case 0x08: // audio
						break;

					case 0x09: // video

						if (!stream.isReceiveVideo())
							break;

						boolean sendAbsVideoTC = curPos.isSendAbsVideoTC();

						// Only the first video message carries an absolute timecode (videoTC plus
						// the start offset); later ones use delta 0, so every generated frame
						// shares that time.
						if (sendAbsVideoTC)
						{
							this.chunkHeaderValues[2] = (int)(videoTC + curPos.getStartTCOffset());
							curTime = videoTC;
							curPos.setSendAbsVideoTC(false);
						}
						else
							this.chunkHeaderValues[2] = 0;

						int packetInfoSize;
						curPos.setLastVideoTC(videoTC);
						curPos.incVideoPacketCount();

						if (doZeroTS)
							this.chunkHeaderValues[2] = 0;

						if (firstPacket)
						{
							// The start command goes before the first video message, with the same
							// timecode.
							if (enhancedSeekCapable && sendEnhanceSeek)
							{
								packetInfoSize = writeEnhancedCmd(0x50 | this.videoCodec, 0, this.chunkHeaderValues[2], sendAbsVideoTC, stream, out, videoObj, totalData, outChunkSize);
								totalSize += packetInfoSize;
							}

							firstPacket = false;
						}

						// A change of sample description sends the new codec config first; once it
						// is sent, the frame itself goes relative with delta 0.
						if (curSampleDesc != curPos.getVideoSampleDesc())
						{
							packetInfoSize = 0;
							byte[] videoCodecConfig = this.getVideoCodecConfig(curSampleDesc);
							if (curPos.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
							{
								packetInfoSize = sendVideoTrakData(this.chunkHeaderValues[2], sendAbsVideoTC, stream, out, videoObj, curPos, writeControl, results, totalData, doZeroTS,
										videoCodecConfig);
								if (packetInfoSize > 0)
								{
									sendAbsVideoTC = false;
									this.chunkHeaderValues[2] = 0;
								}
							}
							curPos.setVideoSampleDesc(curSampleDesc);
						}

						// timeMillis minus videoTC is added to the composition offset; a frame at
						// 9,600 ms with videoTC 10,000 gets ctts − 400, so it still displays at
						// 9,600 + ctts although stamped 10,000.
						packetInfoSize = directOutput(this.chunkHeaderValues, curSample, sendAbsVideoTC, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, this.cursor, false, timeMillis
								- videoTC);
						totalSize += packetInfoSize;
						packetSent = true;
						results.incVideoPackets();
						results.setLastTC(videoTC);

						totalData[2] += packetInfoSize;
						totalData[3]++;
						totalFrames++;
						break;

					// Data types fall out of the switch and are not sent.
					case 0x12: // data
					case 0x0F: // rtmp data
				}
				this.cursor.moveNextSample();

				// Unless seekTarget is 4, the loop ends after the first video frame; with 4 it
				// continues until the video sample reaches the seek start sample.
				if (seekTarget != 4)
				{
					if (totalFrames > 0)
						break;
				}
				else
				{

					curSample = this.cursor.getVideoSample();

					if (sendSeekFrame)
					{
						// With seek frames enabled, the end command goes out when the video sample
						// reaches the seek start, and the loop ends only after passing it, so that
						// frame is written too.
						if ((curSample == seekStartVideoSample) && !firstPacket && enhancedSeekCapable && sendEnhanceSeek && !enhancePacketSent)
						{
							totalSize += writeEnhancedCmd(0x50 | this.videoCodec, 1, 0, false, stream, out, videoObj, totalData, outChunkSize);
							enhancePacketSent = true;
						}
						if (curSample > seekStartVideoSample)
							break;
					}
					else
					{

						if (curSample >= seekStartVideoSample)
							break;
					}
				}

			}
		}
		// Closes the seek sequence if the loop stopped before the end command was sent.
		if (!firstPacket && enhancedSeekCapable && sendEnhanceSeek && !enhancePacketSent)
		{
			totalSize += writeEnhancedCmd(0x50 | this.videoCodec, 1, 0, false, stream, out, videoObj, totalData, outChunkSize);
			enhancePacketSent = true;
		}
		results.setTotalSize(totalSize);
		return totalSize;

	}

	public byte getFirstByte(H264Cursor cursor)
	{
		byte result = 0;
		int type = cursor.getCurrentType();
		switch (type)
		{
			case 0x08: // audio
				result = (byte)this.audioType;
				break;

			case 0x09: // video
				// 0x10 marks a key frame and 0x20 an inter frame in the high nibble, with
				// videoCodec in the low nibble; audio uses audioType and data messages get 0.
				result = (byte)(((cursor.isKeyFrame() ? 0x10 : 0x20) | this.videoCodec));
				break;

			case 0x12: // data
			case 0x0F: // rtmp data
				result = 0;
				break;

		}
		return result;
	}

	protected int writeEnhancedCmd(int vheader, int cmdtype, int videoTC, boolean isAbTCPacket, IMediaStream stream, OutputStream outStream, AMFObj videoObj, long[] totalData, int outChunkSize)
	{
		// Sends a two-byte video message, vheader then cmdtype; callers use 0x50 | videoCodec with
		// cmdtype 0 to open and 1 to close a seek sequence. Without a client nothing is sent and 0
		// is returned.
		int packetSize = 0;

		if (stream.getClient() != null)
		{
			try
			{
				// A local header array keeps the caller's chunkHeaderValues intact for the frame
				// it is still writing.
				int[] chunkHeaderValues = new int[]
					{
						0, 0, 0, 0, 0
					};

				chunkHeaderValues[0] = 0;
				chunkHeaderValues[1] = 0;
				chunkHeaderValues[2] = videoTC;
				chunkHeaderValues[0] = 0x09;
				byte[] extraBuffer = new byte[2];
				extraBuffer[0] = (byte)vheader;
				extraBuffer[1] = (byte)(0xFF & cmdtype);

				chunkHeaderValues[1] = 2;
				int directoutsize = directOutputBuf(chunkHeaderValues, isAbTCPacket, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, outChunkSize, extraBuffer);
				packetSize += directoutsize;
				// Command bytes count as video traffic in totalData[2] and [3].
				totalData[2] += directoutsize;
				totalData[3]++;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 5 * 15) + getContextStr() + JSON.insert("", 226 / 56), (Throwable)e);
			}
		}
		return packetSize;
	}

	public int sendZeroLengthPacket(int type, int controlTC, boolean isAbTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS)
	{
		int totalsize = 0;

		// Only video produces a message; audio, data and unknown types return 0.
		switch (type)
		{
			case 0x08: // audio
				break;

			case 0x09: // video
				int outChunkSize = curPos.getWriteControl().getChunkSize();
				this.checkWorkBuffer(outChunkSize);

				byte[] extraBuffer = new byte[5];
				int extraSize = 0;

				int[] chunkHeaderValues = new int[]
				{
					0, 0, 0, 0, 0
				};

				chunkHeaderValues[0] = 0;
				chunkHeaderValues[1] = 0;
				chunkHeaderValues[2] = controlTC;
				chunkHeaderValues[0] = 0x09;

				// Five bytes: key-frame first byte, packet-type byte 2 and a zero composition
				// offset, with no sample data after them.
				extraBuffer[0] = (byte)(0x10 | this.videoCodec);
				extraSize+= 1;
				extraBuffer[1] = 0x02;
				extraSize+= 1;

				extraBuffer[2] = 0x00;
				extraSize+= 1;
				extraBuffer[3] = 0x00;
				extraSize+= 1;
				extraBuffer[4] = 0x00;
				extraSize+= 1;

				chunkHeaderValues[1] = extraSize;
				int directoutsize = directOutputBuf(chunkHeaderValues, isAbTimecode, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, extraBuffer);
				totalsize += directoutsize;
				totalData[2] += directoutsize;
				totalData[3]++;
				break;

			case 0x12: // data
			case 0x0F: // rtmp data
			default:
				break;
		}
		return totalsize;
	}

	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		QTAtomstbl stbl;
		QTAtommdia mdia;
		QTAtomminf minf;

		QTAtomtrak trak;
		
		// Walks moov, the selected video trak, mdia, minf and stbl down to the codec-specific
		// bytes of the given sample description; any absent level gives null. container must be
		// non-null.
		QTAtommoov moov = this.container.getMoovAtom();
		byte[] videoCodecConfig = null;
		if (moov != null)
		{
			trak = moov.getVideoTrack(this.trackIndexVideo);
			if (trak != null)
			{
				mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							IQTCodecData codecConfig = stbl.getCodecSpecificData((int)sampleDesc);
							if (codecConfig != null)
							{
								videoCodecConfig = codecConfig.getCodecSpecificBytes();
							}
						}
					}
				}
			}
		}
		return videoCodecConfig;
	}

	/**
	 * Sends the video codec configuration as a video packet ahead of the media data.
	 * @param videoCodecConfig		Array containing the video track configuration
	 */
	public int sendVideoTrakData(int controlTC, boolean isAbTCPacket, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS, byte[] videoCodecConfig)
	{
		// Builds key-frame first byte, packet-type 0, zero composition offset and the config
		// bytes; a 40-byte config gives a 45-byte message. A null config sends nothing and returns
		// 0, so callers keep their own timecode.
		boolean sendDouble = false;

		int totalsize = 0;

		int outChunkSize = curPos.getWriteControl().getChunkSize();
		this.checkWorkBuffer(outChunkSize);

		byte[] extraBuffer = new byte[5 + (videoCodecConfig == null ? 0 : videoCodecConfig.length)];
		int extra_byte_length = 0;

		int[] chunkHeaderValues = new int[]
		{
			0, 0, 0, 0, 0
		};

		chunkHeaderValues[0] = 0;
		chunkHeaderValues[1] = 0;
		chunkHeaderValues[2] = controlTC;
		chunkHeaderValues[0] = 0x09;

		if (videoCodecConfig != null)
		{
			extraBuffer[0] = (byte)(0x10 | this.videoCodec);
			extra_byte_length+= 1;

			extraBuffer[1] = 0x00;
			extra_byte_length+= 1;

			extraBuffer[2] = 0x00;
			extra_byte_length+= 1;
			extraBuffer[3] = 0x00;
			extra_byte_length+= 1;
			extraBuffer[4] = 0x00;
			extra_byte_length+= 1;

			System.arraycopy(videoCodecConfig, 0, extraBuffer, 5, videoCodecConfig.length);
			extra_byte_length += videoCodecConfig.length;
			chunkHeaderValues[1] = extra_byte_length;
			// The config message goes with timecode 0 and a relative header request regardless of
			// controlTC and isAbTCPacket; directOutputBuf still makes it absolute when the channel
			// object is new.
			chunkHeaderValues[2] = 0;

			for (int i = 0; i < (sendDouble ? 2 : 1); i++)
			{
				int directoutsize = directOutputBuf(chunkHeaderValues, false, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, extraBuffer);
				totalsize += directoutsize;
				totalData[2] += directoutsize;
				totalData[3]++;
			}
		}
		return totalsize;

	}

	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		ESDSData audioCodecConfigData;
		QTAtommdia mdia;
		QTAtomminf minf;
		QTAtomtrak trak;
		QTAtomstbl stbl;
		
		// Same walk as getVideoCodecConfig, returning the ESDS spec data of the given sample
		// description or null.
		QTAtommoov moov = this.container.getMoovAtom();
		byte[] audioCodecConfig = null;
		if (moov != null)
		{
			trak = moov.getAudioTrack(this.trackIndexAudio);
			if (trak != null)
			{
				mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					minf = mdia.getMinfAtom();
					if (minf != null)
					{
						stbl = minf.getStblAtom();
						if (stbl != null)
						{
							audioCodecConfigData = stbl.getESDSData((int)sampleDesc);
							if (audioCodecConfigData != null)
							{
								audioCodecConfig = audioCodecConfigData.specData;
							}
						}
					}
				}
			}
		}
		return audioCodecConfig;
	}

	public int sendAudioTrakData(int controlTC, boolean isAbTCPacket, IMediaStream stream, OutputStream out, AMFObj audioObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS, byte[] audioCodecConfig)
	{
		// Sends 0xAF, packet-type 0 and the config with the caller's timecode and absolute flag,
		// counted as audio in totalData[0] and [1]; a null config sends nothing.
		int totalsize = 0;

		if (audioCodecConfig != null)
		{
			int outChunkSize = curPos.getWriteControl().getChunkSize();
			this.checkWorkBuffer(outChunkSize);

			int[] chunkHeaderValues = new int[]
			{
				0, 0, 0, 0, 0
			};

			chunkHeaderValues[0] = 0;
			chunkHeaderValues[1] = 0;
			chunkHeaderValues[2] = controlTC;
			chunkHeaderValues[0] = 0x08;

			byte[] extraBuffer = new byte[2 + audioCodecConfig.length];
			extraBuffer[0] = (byte)0xAF;
			extraBuffer[1] = 0;
			System.arraycopy(audioCodecConfig, 0, extraBuffer, 2, audioCodecConfig.length);

			chunkHeaderValues[1] = 2 + audioCodecConfig.length;

			int directoutsize = directOutputBuf(chunkHeaderValues, isAbTCPacket, stream.getSrc(), out, audioObj, this.chunkWorkBuffer, outChunkSize, extraBuffer);
			totalsize += directoutsize;
			totalData[0] += directoutsize;
			totalData[1]++;
		}
		return totalsize;
	}

	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
	{
		// Nothing is written while closed. A null fps or a negative direction uses the normal
		// writer; other fast-play settings go to writePacketsFastPlay.
		if (this.container == null)
			return 0;

		if (fps == null)
			return writePackets(stream, out, audioObj, videoObj, dataObj, curPos, writeControl, results, totalData, doZeroTS);

		if (fps.getDirection() < 0)
			return writePackets(stream, out, audioObj, videoObj, dataObj, curPos, writeControl, results, totalData, doZeroTS);

		return writePacketsFastPlay(stream, out, audioObj, videoObj, dataObj, curPos, writeControl, results, totalData, fps, doZeroTS);
	}

	static long sampleMarker = -1;

	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, boolean doZeroTS)
	{
		// Writes interleaved samples. With maxTC 0 it stops after a video frame or more than 20
		// samples; with positive maxTC when a sample reaches it; with negative maxTC after one
		// sample. totalData slots 0-1 are audio bytes and count, 2-3 video, 4-5 data, 6-7 filtered
		// video.
		int totalSize = 0;
		boolean videoFound = false;
		int totalFrames = 0;

		long maxTC = writeControl.getMaxTC();
		
		this.videoFileStream.setDirecton(1);

		int outChunkSize = curPos.getWriteControl().getChunkSize();

		this.checkWorkBuffer(outChunkSize);
		while (true)
		{
			long curSample, curSampleDesc;
			synchronized (lock)
			{
				// Reaching the end is reported only when the loop was not asked to break.
				if (curPos.isBreakLoop() || this.cursor.isAtEnd())
				{
					if (!curPos.isBreakLoop())
						results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				curSample = this.cursor.getSample();
				curSampleDesc = this.getSampleDesc(this.cursor, curSample, this.chunkHeaderValues[0]);

				long curTime = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

				int directOutputSize;
				// A sample at or past a positive maxTC ends the loop without being written or
				// advanced.
				if (maxTC <= 0 || (curTime < maxTC))
				{
					switch (this.chunkHeaderValues[0])
					{
						case 0x08: // audio

							if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
								break;

							boolean sendAbAudioTC = curPos.isSendAbsAudioTC();

							// The first audio message is absolute: sample time plus start offset;
							// if that is negative the sample is dropped and the flag stays set for
							// the next one.
							if (curPos.isSendAbsAudioTC())
							{
								this.chunkHeaderValues[2] += (int)curPos.getStartTCOffset();
								if (this.chunkHeaderValues[2] < 0)
									break;

								curPos.setSendAbsAudioTC(false);
							}
							else
								this.chunkHeaderValues[2] = (int)((curTime - curPos.getLastAudioTC()) & 0xFFFFFFFFL);

							// The delta is curTime minus the last audio time, masked to 32 bits:
							// 5,023 and 5,000 give 23. A value that is negative as an int drops
							// the sample.
							if (this.chunkHeaderValues[2] < 0)
								break;

							if (doZeroTS)
								this.chunkHeaderValues[2] = 0;

							// A sample description change sends a config when
							// compareAndSetAudioCodecConfig returns false; after a config is sent,
							// the sample goes relative with delta 0, since the config carried the
							// timecode.
							if (curSampleDesc != curPos.getAudioSampleDesc())
							{
								byte[] audioCodecConfig = this.getAudioCodecConfig(curSampleDesc);
								if (curPos.compareAndSetAudioCodecConfig(audioCodecConfig) == false)
								{
									int trakinfosize = sendAudioTrakData(this.chunkHeaderValues[2], sendAbAudioTC, stream, out, audioObj, curPos, writeControl, results, totalData, doZeroTS,
											audioCodecConfig);
									if (trakinfosize > 0)
									{
										sendAbAudioTC = false;
										this.chunkHeaderValues[2] = 0;
									}
								}
								curPos.setAudioSampleDesc(curSampleDesc);
							}

							// The last audio time is updated before output, so the next delta is
							// measured from this sample.
							curPos.setLastAudioTC(curTime);
							curPos.incAudioPacketCount();
							directOutputSize = directOutput(this.chunkHeaderValues, curSample, sendAbAudioTC, stream.getSrc(), out, audioObj, this.chunkWorkBuffer, outChunkSize, this.cursor, false);
							totalSize += directOutputSize;
							results.incAudioPackets();
							totalData[0] += directOutputSize;
							totalData[1]++;

							break;

						case 0x09: // video

							// Video is skipped when the client refuses it, unless videoCodec is 7
							// or 12; those frames are still sent without payload below, which
							// keeps video timestamps moving.
							if (!stream.isReceiveVideo() && ((videoCodec != 7) && (videoCodec != 12)))
								break;

							// After a seek, frames are dropped until a key frame (frame type 1)
							// arrives.
							if (curPos.isWaitForKeyFrame())
							{
								int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);

								if (frameType != 1)
									break;

								curPos.setWaitForKeyFrame(false);

							}

							boolean sendAbVideoTC = curPos.isSendAbsVideoTC();

							if (curPos.isSendAbsVideoTC())
							{
								// A forced video timecode replaces the sample time for the first
								// absolute message and is then cleared.
								long forceVideoTC = curPos.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									this.chunkHeaderValues[2] = (int)(forceVideoTC + curPos.getStartTCOffset());
									curTime = forceVideoTC;
								}
								else
									this.chunkHeaderValues[2] += (int)curPos.getStartTCOffset();

								if (this.chunkHeaderValues[2] < 0)
									break;

								curPos.setForceVideoTC(-1);

								curPos.setSendAbsVideoTC(false);
							}
							else
								this.chunkHeaderValues[2] = (int)((curTime - curPos.getLastVideoTC()) & 0xFFFFFFFFL);

							// testVideoFrame lets the write control filter frames; filtered frames
							// count into totalData[6] and [7] using chunkHeaderValues[1].
							boolean videoFrameCallback = writeControl.testVideoFrame(this.chunkHeaderValues[3]);

							if (this.chunkHeaderValues[2] >= 0 && videoFrameCallback)
							{
								if (doZeroTS)
									this.chunkHeaderValues[2] = 0;

								if (curSampleDesc != curPos.getVideoSampleDesc())
								{

									byte[] videoCodecConfig = this.getVideoCodecConfig(curSampleDesc);
									if (curPos.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
									{
										int trakinfosize = sendVideoTrakData(this.chunkHeaderValues[2], sendAbVideoTC, stream, out, videoObj, curPos, writeControl, results, totalData, doZeroTS, videoCodecConfig);
										if (trakinfosize > 0)
										{
											sendAbVideoTC = false;
											this.chunkHeaderValues[2] = 0;
										}
										totalSize += trakinfosize;
									}
									curPos.setVideoSampleDesc(curSampleDesc);
								}

								curPos.setLastVideoTC(curTime);
								curPos.incVideoPacketCount();
								
								boolean stripFrame = false;
								if(!stream.isReceiveVideo()) // there should be no other modes checked since the outer loop doesn't
									stripFrame = true; 		 // continue if none of these are true
								
								directOutputSize = directOutput(this.chunkHeaderValues, curSample, sendAbVideoTC, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, this.cursor, stripFrame);
								totalSize += directOutputSize;
								videoFound = true;
								results.incVideoPackets();
									// The trailing copy reuses the same header values, so it
									// repeats this sample's timecode field and absolute flag with
									// no payload.
									if(videoSampleCount > 0 && curSample == videoSampleCount-1)
									{
										// the last video sample is followed by an empty copy of itself
										totalSize += directOutput(this.chunkHeaderValues, curSample, sendAbVideoTC, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, this.cursor, true);
										results.incVideoPackets();
									}
								
								totalData[2] += directOutputSize;
								totalData[3]++;
								
							}
							else
							{
								if (!videoFrameCallback)
								{
									totalData[6] += this.chunkHeaderValues[1];
									totalData[7]++;
								}
							}
							break;

						case 0x12: // data
						case 0x0F: // rtmp data

							// Don't send this packet if we are using an on metadata test and the current sample is the onMetadata sample
							if (this.onMetadataSample >= 0 && curSample == this.onMetadataSample)
								break;

							// Data messages reuse the local sendAbAudioTC variable for the
							// broadcast channel's absolute flag, with the same absolute-then-delta
							// rule as audio.
							sendAbAudioTC = curPos.isSendAbsBroadcastTC();

							if (curPos.isSendAbsBroadcastTC())
							{
								this.chunkHeaderValues[2] += (int)curPos.getStartTCOffset();
								if (this.chunkHeaderValues[2] < 0)
									break;

								curPos.setSendAbsBroadcastTC(false);
							}
							else
								this.chunkHeaderValues[2] = (int)((curTime - curPos.getLastBroadcastTC()) & 0xFFFFFFFFL);

							curPos.setLastBroadcastTC(curTime);
							curPos.incDataPacketCount();

							if (doZeroTS)
								this.chunkHeaderValues[2] = 0;

							directOutputSize = directOutput(this.chunkHeaderValues, curSample, sendAbAudioTC, stream.getSrc(), out, dataObj, this.chunkWorkBuffer, outChunkSize, this.cursor, false);
							totalSize += directOutputSize;
							totalData[4] += directOutputSize;
							totalData[5]++;
							break;
					}
				}
				else
					break;

				results.setLastTC(curTime);

				totalFrames++;
				this.cursor.moveNextSample();

				// Stop checks run after the cursor has moved on, so the next call starts at the
				// following sample.
				if (maxTC == 0)
				{
					if (videoFound || totalFrames > 20)
						break;
				}
				else
				{
					if (curTime >= maxTC)
						break;
				}

			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor curPos, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps, boolean doZeroTS)
	{
		int totalSize = 0;

		// The multiplier compresses source time between sent key frames.
		double ps = fps.getMultiplier();
		int playDir = fps.getDirection();
		long keySkip = Math.round(1000.0 / fps.getFps());
		long startTC = fps.getStartTC();

		this.videoFileStream.setDirecton(playDir);

		// Backward play marks the client as unable to use dependent frames.
		if (playDir < 0)
		{
			curPos.setVideoCanDFrame(false);
			curPos.setVideoCanPFrame(false);
		}

		int outChunkSize = curPos.getWriteControl().getChunkSize();
		this.checkWorkBuffer(outChunkSize);

		long skipTC = 0;
		boolean videoFound = false;

		long maxTC = writeControl.getMaxTC();

		long curSample, curSampleDesc;
		long curTime = 0;
		long curSegTime = 0;

		while (true)
		{
			synchronized (lock)
			{
				if (curPos.isBreakLoop() || this.cursor.isAtEnd())
				{
					if (!curPos.isBreakLoop())
						results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				curSample = this.cursor.getSample();
				curSampleDesc = this.getSampleDesc(this.cursor, curSample, this.chunkHeaderValues[0]);

				int directOutputSize;

				curTime = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTC <= 0 || (curTime < maxTC))
				{
					// Only data and video types are handled; audio samples are passed over while
					// fast playing.
					switch (this.chunkHeaderValues[0])
					{
						case 0x12:
						case 0x0F: // RTMP Data
						{
							if (this.onMetadataSample >= 0 && curSample == this.onMetadataSample)
								break;

							boolean sendAbAudioTC = true;

							// Data timecodes are always absolute: sample time plus start offset,
							// then calcTCAdj; samples landing before 0 are dropped.
							long curBTC = ((long)this.chunkHeaderValues[2] & 0xFFFFFFFFL) + curPos.getStartTCOffset();
							if (curBTC < 0)
								break;

							curBTC = curPos.calcTCAdj(curBTC);
							this.chunkHeaderValues[2] = (int)(curBTC & 0xFFFFFFFFL);

							if (doZeroTS)
								this.chunkHeaderValues[2] = 0;

							directOutputSize = directOutput(this.chunkHeaderValues, curSample, sendAbAudioTC, stream.getSrc(), out, dataObj, this.chunkWorkBuffer, outChunkSize, this.cursor, false);
							totalSize += directOutputSize;

							curPos.setLastBroadcastTC(curTime);
							curPos.incDataPacketCount();

							totalData[4] += directOutputSize;
							totalData[5]++;

						}
						break;

						case 0x09: // video

							int curFrameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);

							// After a seek, frames are dropped until a key frame arrives.
							if (curPos.isWaitForKeyFrame())
							{
								if (curFrameType != 1)
									break;

								curPos.setWaitForKeyFrame(false);

							}

							boolean videoFrameCallback = true;
							boolean sendAbVideoTC = curPos.isSendAbsVideoTC();

							if (curPos.isSendAbsVideoTC())
							{
								long forceVideoTC = curPos.getForceVideoTC();
								if (forceVideoTC >= 0)
								{
									this.chunkHeaderValues[2] = (int)(forceVideoTC + curPos.getStartTCOffset());
									curTime = forceVideoTC;
								}
								else
									this.chunkHeaderValues[2] += (int)curPos.getStartTCOffset();

								if (this.chunkHeaderValues[2] < 0)
									break;

								curPos.setForceVideoTC(-1);

								curPos.setSendAbsVideoTC(false);

								// The first video frame also sets the fast-play time base used for
								// the deltas below.
								curPos.setLastVideoFastTC(curTime);
							}
							else
							{
								// With startTC 10,000 and multiplier 4, a key frame at 12,000
								// gives |10,000 − 12,000| / 4 = 500; subtracting the fast time
								// already advanced (0 right after the first frame) leaves a 500 ms
								// delta.
								long timeElapsed = curPos.getLastVideoFastTC() - startTC;
								long curBTC = startTC - curTime;

								curBTC = Math.abs(curBTC);
								long nextTC = Math.round((double)curBTC / ps);
								nextTC -= timeElapsed;

								// only key frames are sent while fast playing
								videoFrameCallback = (curFrameType == 1);
								if (videoFrameCallback)
								{
									this.chunkHeaderValues[2] = (int)(nextTC & 0xFFFFFFFFL);
									curPos.incLastVideoFastTC(nextTC);
								}
							}

							if (videoFrameCallback)
							{
								if (doZeroTS)
									this.chunkHeaderValues[2] = 0;

								if (curSampleDesc != curPos.getVideoSampleDesc())
								{
									byte[] videoCodecConfig = this.getVideoCodecConfig(curSampleDesc);
									if (curPos.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
									{
										int trakinfosize = sendVideoTrakData(this.chunkHeaderValues[2], sendAbVideoTC, stream, out, videoObj, curPos, writeControl, results, totalData, doZeroTS,
												videoCodecConfig);
										if (trakinfosize > 0)
										{
											sendAbVideoTC = false;
											this.chunkHeaderValues[2] = 0;
										}
									}
									curPos.setVideoSampleDesc(curSampleDesc);
								}

								curPos.setLastVideoTC(curTime);
								curPos.incVideoPacketCount();
								directOutputSize = directOutput(this.chunkHeaderValues, curSample, sendAbVideoTC, stream.getSrc(), out, videoObj, this.chunkWorkBuffer, outChunkSize, this.cursor, false);
								totalSize += directOutputSize;
								videoFound = true;
								totalData[2] += directOutputSize;
								totalData[3]++;

								results.incVideoPackets();

								// Handle moving the forward/backward for both video and none video dependent streams
								if (playDir > 0)
								{
									// Forward play marks dependent frames usable after a sent
									// frame and unusable after a skipped one; the key-frame flag
									// changes only on key frames.
									curPos.setVideoCanPFrame(true);
									if (curFrameType == 1)
										curPos.setVideoCanDFrame(true);
								}
							}
							else
							{
								if (playDir > 0)
								{
									curPos.setVideoCanPFrame(false);
									if (curFrameType == 1)
										curPos.setVideoCanDFrame(false);
								}
							}
							break;
					}
				}
				else
					break;

				results.setLastTC(curTime);

				// The cursor follows the play direction.
				if (playDir < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// The loop ends after a video frame once maxTC is 0 or the adjusted time reaches
				// maxTC; otherwise it runs to the end or a break request.
				if (videoFound && (maxTC == 0 || (curPos.calcTCAdj(curTime) >= maxTC)))
				{
					break;
				}
			}

		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	protected int directOutput(int[] chunkHeaderValues, long curSample, boolean headerAbTimecode, int src, OutputStream out, AMFObj obj, byte[] workBuffer, int outChunkSize, H264Cursor cursor,
			boolean stripPayload)
	{
		// Same as the full form with a time offset of 0.
		return this.directOutput(chunkHeaderValues, curSample, headerAbTimecode, src, out, obj, workBuffer, outChunkSize, cursor, stripPayload, 0);
	}
	
	protected int directOutput(int[] chunkHeaderValues, long curSample, boolean headerAbTimecode, int src, OutputStream out, AMFObj obj, byte[] workBuffer, int outChunkSize, H264Cursor cursor,
			boolean stripPayload, long timeOffset)
	{
		// Frames one sample as a single message: through the WOWZ session when the output protocol
		// is 4, otherwise as RTMP chunks of outChunkSize. The payload is the type's extra bytes
		// (audioExtraSize, 5 for video, none for data) then the sample bytes. Returns bytes
		// written including headers.
		int bytesSent = 0;
		try
		{
			long inTimeCode = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
			int size = 0;

			int type = chunkHeaderValues[0];
			byte[] dataBuffer = null;
			int buffset = 0;

			// Without a read-ahead packet size stays 0, so only the extra header bytes go out.
			H264ReadAheadPacket raPacket = this.getReadAheadPacket(type, curSample);
			if (raPacket != null)
			{
				dataBuffer = raPacket.getBuffer();
				buffset = raPacket.getBufferOffet();

				size = (int)raPacket.getSize();

				// A data payload starting with 0x00 is sent as type 15 (AMF3) instead of 18.
				if (size > 0 && (type == 0x12 || type == 0x0F))
					if (dataBuffer[buffset] == 0x00)
						type = 0x0F;
			}
			// Stripping keeps the extra header bytes but drops the sample bytes.
			if (stripPayload)
				size = 0;

			chunkHeaderValues[1] = size;
			int extra_byte_length = 0;
			if (type == 0x08)
			{
				extra_byte_length = this.audioExtraSize;
			}
			else if (type == 0x09)
			{
				extra_byte_length = 5;
			}
			// A 300-byte video sample gives a 305-byte message.
			int packetSize = size + extra_byte_length;

			boolean amfResetTimecode = false;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int curPacketId = obj.getId();

			// A new channel object forces an absolute header once; the object is then marked not
			// new.
			boolean objResetTimecode = obj.isNew();
			headerAbTimecode |= objResetTimecode;
			boolean addExtendedTC = false;

			obj.setNew(amfResetTimecode);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = curPacketId;
				wowzHeader.timecode = inTimeCode;
				wowzHeader.isTimecodeAbs = headerAbTimecode;
				wowzHeader.size = packetSize;
				wowzHeader.type = type;
				wowzHeader.src = src;

				wowzHeader.updateFlags();

				obj.setSize(packetSize);
				obj.setType(type);
				obj.setTimecode(inTimeCode);
				obj.setLastSentAbsTimecode(objResetTimecode);
				obj.setSrc(src);

				bytesSent += wowzSession.sendStart(out);
				bytesSent += wowzSession.writeHeader(out, wowzHeader);

				int outTSLength = packetSize;
				int activeRead = 0;
				int rawRead = 0;
				boolean firstChunk = true;

				// The payload goes out in pieces of at most outChunkSize; the first holds the
				// extra bytes and the start of the sample.
				if (packetSize > 0)
				{
					do
					{
						rawRead = outChunkSize;
						if (rawRead > (outTSLength - activeRead))
							rawRead = (outTSLength - activeRead);

						try
						{
						if (extra_byte_length > 0 && firstChunk)
						{
							workBuffer[0] = this.getFirstByte(cursor);
							workBuffer[1] = 1;

							if (extra_byte_length >= 5 && cursor.getCurrentType() == 0x09)
							{
								// The 24-bit composition offset is the cursor's CTTS in ms plus
								// timeOffset, written big-endian.
								int ctso = (int)(cursor.getCTTSMillis() + timeOffset);
								workBuffer[2] = (byte)((ctso >> 16) & 0xFF);
								workBuffer[3] = (byte)((ctso >> 8) & 0xFF);
								workBuffer[4] = (byte)(ctso & 0xFF);
							}

							out.write(workBuffer, 0, extra_byte_length);
						}

						if (dataBuffer != null)
						{
							int realDataLength = rawRead;
							// With size 300, extra 5 and chunk 128, the pieces are 5+123, 128 and
							// 49 bytes, 305 in all.
							if (firstChunk)
								realDataLength -= extra_byte_length;
							out.write(dataBuffer, buffset, realDataLength);
							buffset+=realDataLength;
						}
						firstChunk = false;
						}
						catch(Exception e)
						{
							// A write failure is logged at most every 3 seconds, and the counters
							// still advance so the loop finishes.
							long curt = System.currentTimeMillis();
							if(reportDirectOutputError < 0 || (curt - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 63 * 51) + getContextStr() + Base64.concat(24 + 30, ""), (Throwable)e);
								reportDirectOutputError = curt;
							}
						}
						
						bytesSent += rawRead;
						activeRead += rawRead;
					}
					while (activeRead != packetSize);
				}
				bytesSent += wowzSession.sendStop(out);
			}

			else
			{
				int outTSLength = packetSize;
				int activeRead = 0;
				int rawRead = 0;
				int headerSize = 0;

				// The basic header byte carries the chunk stream id; the format bits are added
				// below.
				workBuffer[0] = (byte)(0xff & curPacketId);

				// Timestamps of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and the full
				// 32-bit value in an extended field after the header and after every continuation
				// header.
				if (inTimeCode >= 0x00FFFFFF)
				{
					workBuffer[1] = (byte)0xFF;
					workBuffer[2] = (byte)0xFF;
					workBuffer[3] = (byte)0xFF;
					addExtendedTC = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
					workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
					workBuffer[3] = (byte)(0xffL & inTimeCode);
				}

				// Message length (24 bits, big-endian) and type complete the 8-byte type-1 header.
				workBuffer[4] = (byte)(0xff & (packetSize >> 16));
				workBuffer[5] = (byte)(0xff & (packetSize >> 8));
				workBuffer[6] = (byte)(0xff & packetSize);
				workBuffer[7] = (byte)type;
				headerSize += 8;

				obj.setSize(packetSize);
				obj.setType(type);
				obj.setTimecode(inTimeCode);

				// An absolute timecode or a change of source switches to the 12-byte type-0 header
				// by appending the 4-byte little-endian message stream id, which is src.
				if (headerAbTimecode || obj.getSrc() != src)
				{
					workBuffer[8] = (byte)(0xff & src);
					workBuffer[9] = (byte)(0xff & (src >> 8));
					workBuffer[10] = (byte)(0xff & (src >> 16));
					workBuffer[11] = (byte)(0xff & (src >> 24));
					headerSize += 4;
					obj.setSrc(src);
				}

				// Chunk stream ids of 64 or more use the 2-byte form with id − 64 in the second
				// byte, or the 3-byte form above 319.
				if (curPacketId >= 64)
				{
					int newcid = curPacketId - 64;
					int idLength = newcid > 255 ? 3 : 2;

					byte[] newIDArray = new byte[idLength];
					if (headerSize < 12)
						newIDArray[0] = (byte)(64 + (idLength - 2));
					newIDArray[1] = (byte)(0xff & newcid);

					if (idLength == 3)
						newIDArray[2] = (byte)(0xff & (newcid >> 8));

					out.write(newIDArray, 0, idLength);

					out.write(workBuffer, 1, headerSize - 1);
					bytesSent += (headerSize + 1);
				}
				else
				{
					// 0x40 sets format 1 for the 8-byte header; a 12-byte header keeps format 0.
					if (headerSize < 12)
						workBuffer[0] = (byte)(0x40 | workBuffer[0]);

					out.write(workBuffer, 0, headerSize);
					bytesSent += headerSize;
				}

				if (addExtendedTC)
				{
					workBuffer[0] = (byte)(0xffL & (inTimeCode >> 24));
					workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
					workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
					workBuffer[3] = (byte)(0xffL & inTimeCode);
					out.write(workBuffer, 0, 4);
					bytesSent += 4;
				}

				boolean extraBytes = true;
				
				if (packetSize > 0)
				{
					do
					{
						// Every piece after the first starts with a format-3 header (0xC0) naming
						// only the chunk stream.
						if (activeRead > 0)
						{
							if (curPacketId >= 64)
							{
								int newcid = curPacketId - 64;
								int idLength = newcid > 255 ? 3 : 2;

								workBuffer[0] = (byte)(0xC0 + (idLength - 2));
								workBuffer[1] = (byte)(0xff & newcid);

								if (idLength == 3)
									workBuffer[2] = (byte)(0xff & (newcid >> 8));

								out.write(workBuffer, 0, idLength);
								bytesSent += idLength;
							}
							else
							{
								workBuffer[0] = (byte)(0xff & curPacketId | 0xC0);
								out.write(workBuffer, 0, 1);
								bytesSent++;
							}

							if (addExtendedTC)
							{
								workBuffer[0] = (byte)(0xffL & (inTimeCode >> 24));
								workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
								workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
								workBuffer[3] = (byte)(0xffL & inTimeCode);
								out.write(workBuffer, 0, 4);
								bytesSent += 4;
							}
						}
						rawRead = outChunkSize;
						if (rawRead > (outTSLength - activeRead))
							rawRead = (outTSLength - activeRead);

						try
						{
						if (extra_byte_length > 0 && extraBytes)
						{
							workBuffer[0] = this.getFirstByte(cursor);
							workBuffer[1] = 1;
	
							if (extra_byte_length >= 5 && cursor.getCurrentType() == 0x09)
							{
								int ctso = (int)(cursor.getCTTSMillis() + timeOffset);
								workBuffer[2] = (byte)((ctso >> 16) & 0xFF);
								workBuffer[3] = (byte)((ctso >> 8) & 0xFF);
								workBuffer[4] = (byte)(ctso & 0xFF);
							}
	
							out.write(workBuffer, 0, extra_byte_length);
						}

						if (dataBuffer != null)
						{
							int realDataLength = rawRead;
							if (extraBytes)
								realDataLength -= extra_byte_length;
							out.write(dataBuffer, buffset, realDataLength);

							buffset+=realDataLength;
						}
						extraBytes = false;
						}
						catch(Exception e)
						{
							long curt = System.currentTimeMillis();
							if(reportDirectOutputError < 0 || (curt - reportDirectOutputError) >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.concat(758 / 181, "") + getContextStr() + JSON.insert("", 9 * 57), (Throwable)e);
								reportDirectOutputError = curt;
							}
						}
						
						bytesSent += rawRead;
						activeRead += rawRead;

					}
					while (activeRead != packetSize);
				}
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged with the same throttle, and the bytes counted so far are
			// returned.
			long curt = System.currentTimeMillis();
			if(reportDirectOutputError < 0 || (curt - reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.concat(246 / 73, "") + getContextStr() + Base64.concat(605 / 122, ""), (Throwable)e);
				reportDirectOutputError = curt;
			}
		}
		return bytesSent;
	}
	
	
	protected int directOutputBuf(int[] chunkHeaderValues, boolean headerAbTimecode, int src, OutputStream out, AMFObj obj, byte[] workBuffer, int outChunkSize, byte[] extraBuffer)
	{
		// Same framing as directOutput, but the whole payload comes from extraBuffer with length
		// chunkHeaderValues[1]; codec configs and seek commands go through here.
		int bytesSent = 0;
		try
		{
		long inTimeCode = (long)chunkHeaderValues[2] & 0xFFFFFFFFL;
		int packetSize = chunkHeaderValues[1];
		int type = chunkHeaderValues[0];

		
		int protocol = IFasterByteArrayOutputStream.getProtocol(out);
		int curPacketId = obj.getId();

		boolean objResetTimecode = obj.isNew();
		headerAbTimecode |= objResetTimecode;
		boolean addExtendedTC = false;

		obj.setNew(false);

		if (protocol == 4)
		{
			WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

			WOWZHeader wowzHeader = new WOWZHeader();
			wowzHeader.cid = curPacketId;
			wowzHeader.timecode = inTimeCode;
			wowzHeader.isTimecodeAbs = headerAbTimecode;
			wowzHeader.size = packetSize;
			wowzHeader.type = type;
			wowzHeader.src = src;

			wowzHeader.updateFlags();

			obj.setSize(packetSize);
			obj.setType(type);
			obj.setTimecode(inTimeCode);
			obj.setLastSentAbsTimecode(objResetTimecode);
			obj.setSrc(src);

			bytesSent += wowzSession.sendStart(out);
			bytesSent += wowzSession.writeHeader(out, wowzHeader);
			if (packetSize > 0)
			{
				// WOWZ output writes the whole buffer in one call.
				out.write(extraBuffer, 0, packetSize);
				bytesSent += packetSize;
			}
			bytesSent += wowzSession.sendStop(out);
		}

		else
		{
			int outTSLength = packetSize;
			int activeRead = 0;
			int rawRead = 0;
			int headerSize = 0;

			workBuffer[0] = (byte)(0xff & curPacketId);

			if (inTimeCode >= 0x00FFFFFF)
			{
				workBuffer[1] = (byte)0xFF;
				workBuffer[2] = (byte)0xFF;
				workBuffer[3] = (byte)0xFF;
				addExtendedTC = true;
			}
			else
			{
				workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
				workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
				workBuffer[3] = (byte)(0xffL & inTimeCode);
			}

			workBuffer[4] = (byte)(0xff & (packetSize >> 16));
			workBuffer[5] = (byte)(0xff & (packetSize >> 8));
			workBuffer[6] = (byte)(0xff & packetSize);
			workBuffer[7] = (byte)type;
			headerSize += 8;

			obj.setSize(packetSize);
			obj.setType(type);
			obj.setTimecode(inTimeCode);

			if (headerAbTimecode || obj.getSrc() != src)
			{
				workBuffer[8] = (byte)(0xff & src);
				workBuffer[9] = (byte)(0xff & (src >> 8));
				workBuffer[10] = (byte)(0xff & (src >> 16));
				workBuffer[11] = (byte)(0xff & (src >> 24));
				headerSize += 4;
				obj.setSrc(src);
			}


			if (curPacketId >= 64)
			{
				int newcid = curPacketId - 64;
				int idLength = newcid > 255 ? 3 : 2;

				byte[] newIDArray = new byte[idLength];
				if (headerSize < 12)
					newIDArray[0] = (byte)(64 + (idLength - 2));
				newIDArray[1] = (byte)(0xff & newcid);

				if (idLength == 3)
					newIDArray[2] = (byte)(0xff & (newcid >> 8));

				out.write(newIDArray, 0, idLength);

				out.write(workBuffer, 1, headerSize - 1);
				bytesSent += (headerSize + 1);
			}
			else
			{
				if (headerSize < 12)
					workBuffer[0] = (byte)(0x40 | workBuffer[0]);

				out.write(workBuffer, 0, headerSize);
				bytesSent += headerSize;
			}

			if (addExtendedTC)
			{
				workBuffer[0] = (byte)(0xffL & (inTimeCode >> 24));
				workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
				workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
				workBuffer[3] = (byte)(0xffL & inTimeCode);
				out.write(workBuffer, 0, 4);
				bytesSent += 4;
			}
			if (packetSize > 0)
			{
				
				do
				{
					if (activeRead > 0)
					{
						if (curPacketId >= 64)
						{
							int newcid = curPacketId - 64;
							int idLength = newcid > 255 ? 3 : 2;

							workBuffer[0] = (byte)(0xC0 + (idLength - 2));
							workBuffer[1] = (byte)(0xff & newcid);

							if (idLength == 3)
								workBuffer[2] = (byte)(0xff & (newcid >> 8));

							out.write(workBuffer, 0, idLength);
							bytesSent += idLength;
						}
						else
						{
							workBuffer[0] = (byte)(0xff & curPacketId | 0xC0);
							out.write(workBuffer, 0, 1);
							bytesSent++;
						}

						if (addExtendedTC)
						{
							workBuffer[0] = (byte)(0xffL & (inTimeCode >> 24));
							workBuffer[1] = (byte)(0xffL & (inTimeCode >> 16));
							workBuffer[2] = (byte)(0xffL & (inTimeCode >> 8));
							workBuffer[3] = (byte)(0xffL & inTimeCode);
							out.write(workBuffer, 0, 4);
							bytesSent += 4;
						}
						
					}
					rawRead = outChunkSize;
					if (rawRead > (outTSLength - activeRead))
						rawRead = (outTSLength - activeRead);

					try
					{
						// Each piece is taken from extraBuffer at the number of payload bytes
						// already written.
						out.write(extraBuffer, activeRead, rawRead);	
					}
					catch(Exception e)
					{
						long curt = System.currentTimeMillis();
						if(this.reportDirectOutputError < 0 || (curt - this.reportDirectOutputError) >= 3000)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.insert("", 53 * 3) + this.getContextStr() + Base64.concat(29 + 44, ""), (Throwable)e);
							this.reportDirectOutputError = curt;
						}
					}
					
					bytesSent += rawRead;
					activeRead += rawRead;

				}

				while (activeRead != packetSize);
			}
		}
		}
		catch(Exception e)
		{
			long curt = System.currentTimeMillis();
			if(this.reportDirectOutputError < 0 || (curt - this.reportDirectOutputError) >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.concat(1101 / 238, "") + this.getContextStr() + Base64.concat(29 * 25, ""), (Throwable)e);
				this.reportDirectOutputError = curt;
			}
		}
		return bytesSent;
	}

	public void debugPackets(int minPacketSize)
	{
		// Logs each sample of a fresh type-1 cursor whose size is not positive or at least
		// minPacketSize, then the count, which stops before the last sample. The playback cursor
		// is untouched.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak vr = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak ar = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dr = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
		
		H264Cursor cursor = new H264Cursor(vr, ar,dr, 1);
		int packetCount = 0;
		while (true)
		{
			int size = (int)cursor.getSize();
			long time = cursor.getTimeMillis();
			
			if (size <= 0 || size >= minPacketSize)
			{
				logger.info(JSON.insert("", 29 - -46) + size + "" + minPacketSize);
			}
			
			cursor.moveNextSample();
			if (cursor.isAtEnd())
			{
				logger.info(JSON.insert("", 6 - 52) + packetCount);
				break;
			}
			packetCount++;
		}
	}
	
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAheadRequest)
	{
		// Lists the next run of samples into a read-ahead request and hands it to the virtual
		// host's IO scheduler, returning it without waiting; null when the read-ahead cursor is at
		// the end.
		H264ReadAheadRequest request = null;
		
		QTAtomtrak vr = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
		QTAtomtrak ar = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
		QTAtomtrak dr = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
		
		if (this.cursorReadAhead == null)
		{
			// With a caption provider the read-ahead cursor is a caption cursor, and it also
			// becomes the data converter for new requests.
			if(captionProvider == null)
			{
				this.cursorReadAhead = new H264Cursor(vr, ar, dr);
			}
			else
			{
				this.cursorReadAhead = new H264CursorCaptionProvider(this.captionProvider, this.captionLanguage, vr, ar);
				this.dataDataToAMFHandler = (IQTDataDataToAMF)this.cursorReadAhead;
			}
		}
		
		// The run continues where the given request ended, or starts at the main cursor when none
		// is given, for example after a seek.
		if (currReadAheadRequest != null)
			this.cursorReadAhead.setCurrentPosition(currReadAheadRequest.getCursorPosition());
		else
			this.cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
		
		if (!this.cursorReadAhead.isAtEnd())
		{
			// Cached requests are cleared and reused; the data track and converter are set only on
			// fresh ones.
			if (this.readAheadCache.size() > 0)
			{
				request = this.readAheadCache.remove(0);
				request.clear();
			}
			else
			{
				request = new H264ReadAheadRequest();
				request.setDataTrack(dr);
				request.setDataDataToAMFHandler(this.dataDataToAMFHandler);
			}

			request.setFileStream(this.videoFileStream);
			request.setReadAheadTrigger(this.readAheadTrigger);

			long totalRead = 0;
			// At least one sample is listed, and more while the total stays within readAheadSize:
			// with 65,536 bytes and 30,000-byte samples, three samples (90,000 bytes) are listed.
			do
			{
				long size = this.cursorReadAhead.getSize();
				int type = this.cursorReadAhead.getCurrentType();
				long sampleId = this.cursorReadAhead.getSample();
				long fileLocation = this.cursorReadAhead.getFileLoc();
				long sampleDesc = this.cursorReadAhead.getSampleDesc();

				request.addPacket(type, sampleId, fileLocation, size, sampleDesc);

				totalRead += size;
				this.cursorReadAhead.moveNextSample();
			}
			while (totalRead <= this.readAheadSize && !this.cursorReadAhead.isAtEnd());

			if (request != null)
			{
				// The end position is saved so the next request can continue from it.
				request.setCursorPosition(this.cursorReadAhead.getCurrentPosition());
				// If no stream, map, host or scheduler is reachable, the request is returned
				// without being executed.
				if(stream != null)
				{
					MediaStreamMap streamMap = stream.getStreams();
					if(streamMap != null)
					{
						IVHost vhost = streamMap.getVHost();
						if(vhost != null)
						{
							IOScheduler ioScheduler = vhost.getIOScheduler();
							if(ioScheduler != null)
								ioScheduler.executeRaw(request);
						}
					}
				}
				
			}

		}
		return request;
	}

	protected H264ReadAheadPacket getReadAheadPacket(int type, long sampleId)
	{
		// Finds the buffered packet for a sample, waiting for its IO: first in the current
		// request, then in the prefetched one, then in a fresh request at the main cursor. A
		// request lacking the sample is retired, into readAheadCache when caching is on.
		synchronized (this.readAheadLock)
		{
			H264ReadAheadPacket packet = null;
			if (this.currReadAhead != null)
			{
				this.currReadAhead.waitForComplete();
				packet = this.currReadAhead.getReadAheadPacket(type, sampleId);
				if (packet == null)
				{
					if(this.cacheReadAhead)
						this.readAheadCache.add(this.currReadAhead);
					this.currReadAhead = null;
				}
			}
			if (packet == null)
			{
				this.currReadAhead = this.nextReadAhead;
				this.nextReadAhead = null;

				if (this.currReadAhead != null)
				{
					this.currReadAhead.waitForComplete();
					packet = this.currReadAhead.getReadAheadPacket(type, sampleId);
					if (packet == null)
					{
						if(this.cacheReadAhead)
							this.readAheadCache.add(this.currReadAhead);
						this.currReadAhead = null;
					}
				}

				if (this.currReadAhead == null)
				{
					this.currReadAhead = tiggerNextReadAhead(null);
					if (this.currReadAhead != null)
					{
						this.currReadAhead.waitForComplete();
						packet = this.currReadAhead.getReadAheadPacket(type, sampleId);
						if (packet == null)
						{
							if(this.cacheReadAhead)
								this.readAheadCache.add(this.currReadAhead);
							this.currReadAhead = null;
						}
					}

				}
			}

			// A packet past its request's trigger point starts prefetching the following run, once
			// per pair of requests.
			if (packet != null && this.nextReadAhead == null && packet.isAfterTrigger)
				this.nextReadAhead = tiggerNextReadAhead(this.currReadAhead);

			return packet;
		}
	}

	public int writePackets(List<AMFPacket> packetList, PlaylistCursor curPos, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalData, FastPlaySettings fps)
	{
		// Builds AMFPackets with absolute timecodes instead of writing bytes; stop rules match the
		// byte writer, and a null cursor ends at once.
		int totalSize = 0;
		int totalSegments = 0;
		boolean videoFound = false;

		long maxTC = writeControl.getMaxTC();
		
		this.videoFileStream.setDirecton(1);

		while (true)
		{
			long curSample, curSampleDesc;
			synchronized (lock)
			{
				if (curPos.isBreakLoop() || this.cursor == null)
					break;

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				curSample = this.cursor.getSample();
				curSampleDesc = this.getSampleDesc(this.cursor, curSample, this.chunkHeaderValues[0]);

				long curTime = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTC > 0 && (curTime >= maxTC))
					break;

				switch (this.chunkHeaderValues[0])
				{
					case 0x08: // audio
						if (!this.stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						curPos.setLastAudioTC(curTime);
						curPos.incAudioPacketCount();

						// Audio config packets are made only when audioCodec is 10, and the sample
						// description is recorded only after one is created.
						if (this.audioCodec == 10)
						{
							if (curSampleDesc != curPos.getAudioSampleDesc())
							{
								byte[] audioCodecConfig = this.getAudioCodecConfig(curSampleDesc);
								if (curPos.compareAndSetAudioCodecConfig(audioCodecConfig) == false)
								{
									AMFPacket audioConfigPacket = this.createAudioConfigPacket(this.chunkHeaderValues[2], audioCodecConfig);
									if (audioConfigPacket != null)
									{
										audioConfigPacket.setAbsTimecode(curTime);
										packetList.add(audioConfigPacket);
										totalSegments++;
										totalSize += audioConfigPacket.getSize();

										totalData[0] += audioConfigPacket.getSize();
										totalData[1]++;
										curPos.setAudioSampleDesc(curSampleDesc);
									}
								}
							}
						}
						AMFPacket audioPacket = this.getFramePacket(this.chunkHeaderValues, curSample);
						if (audioPacket != null)
						{
							audioPacket.setAbsTimecode(curTime);
							packetList.add(audioPacket);

							totalSegments++;
							totalSize += audioPacket.getSize();
							results.incAudioPackets();

							// Audio and data packets clear videoFound, so with maxTC 0 the loop
							// stops only right after a video packet or past 20 packets.
							videoFound = false;
							totalData[0] += audioPacket.getSize();
							totalData[1]++;
						}

						break;

					case 0x09: // video

						if (!this.stream.isReceiveVideo())
							break;

						if (curPos.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);

							if (frameType != 1)
								break;

							curPos.setWaitForKeyFrame(false);

						}

						boolean videoFrameCallback = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
						if (videoFrameCallback)
						{
							if (curSampleDesc != curPos.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = this.getVideoCodecConfig(curSampleDesc);
								if (curPos.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
								{
									// The video config packet goes before the frame with the same
									// absolute time.
									AMFPacket videoConfigPacket = this.createVideoConfigPacket(this.chunkHeaderValues[2], videoCodecConfig);

									if (videoConfigPacket != null)
									{
										videoConfigPacket.setAbsTimecode(curTime);
										packetList.add(videoConfigPacket);
										totalSegments++;
										totalSize += videoConfigPacket.getSize();

										results.incVideoPackets();
										totalData[2] += videoConfigPacket.getSize();
										totalData[3]++;
										curPos.setVideoSampleDesc(curSampleDesc);
									}
								}
							}

							curPos.setLastVideoTC(curTime);
							curPos.incVideoPacketCount();

							AMFPacket videoPacket = this.getFramePacket(this.chunkHeaderValues, curSample);
							if (videoPacket != null)
							{
								videoPacket.setAbsTimecode(curTime);
								packetList.add(videoPacket);

								totalSegments++;
								totalSize += videoPacket.getSize();
								results.incVideoPackets();
								totalData[2] += videoPacket.getSize();
								totalData[3]++;
								videoFound = true;
							}
						}
						else
						{
							if (!videoFrameCallback)
							{
								totalData[6] += this.chunkHeaderValues[1];
								totalData[7]++;
							}
						}
						break;
						
					case 0x12: // data
					case 0x0F: // data

						// Don't send this packet if we are using an on metadata test and the current sample is the onMetadata sample
						if (this.onMetadataSample >= 0 && curSample == this.onMetadataSample)
							break;

						curPos.incDataPacketCount();
						AMFPacket dataPacket = this.getFramePacket(this.chunkHeaderValues, curSample);
						if (dataPacket != null)
						{

							dataPacket.setAbsTimecode(curTime);
							packetList.add(dataPacket);

							totalSegments++;
							totalSize += dataPacket.getSize();
							results.incDataPackets();
							videoFound = false;
							totalData[4] += dataPacket.getSize();
							totalData[5]++;
						}
						break;
				}
				results.setLastTC(curTime);

				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (videoFound || totalSegments > 20)
						break;
				}
				else
				{
					if (curTime >= maxTC)
						break;
				}

			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Creates an flv video packet carrying the video codec configuration.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] videoCodecConfig)
	{
		// Type 9 message of config length + 5: key-frame first byte, packet type 0, zero
		// composition offset, then the config at offset 5; null without a config.
		AMFPacket videoSeadHeaderPacket = null;
		if (videoCodecConfig != null)
		{
			videoSeadHeaderPacket = new AMFPacket(9, 0, videoCodecConfig.length + 5);
			byte[] pData = videoSeadHeaderPacket.getData();

			pData[0] = (byte)(0x10 | this.videoCodec);
			pData[1] = 0x00;
			pData[2] = 0x00;
			pData[3] = 0x00;
			pData[4] = 0x00;
			videoSeadHeaderPacket.addDataEx(videoCodecConfig, 0, 5, videoCodecConfig.length);

		}
		return videoSeadHeaderPacket;
	}

	/**
	 * Creates an flv audio packet carrying the audio codec configuration.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] audioCodecConfig)
	{
		// Type 8 message: 0xAF, packet type 0, then the config at offset 2; null without a config.
		AMFPacket audioSeadHeaderPacket = null;
		if (audioCodecConfig != null)
		{
			audioSeadHeaderPacket = new AMFPacket(8, 0, audioCodecConfig.length + 2);
			byte[] buffer = audioSeadHeaderPacket.getData();
			buffer[0] = (byte)0xAF;
			buffer[1] = 0x00;
			audioSeadHeaderPacket.addDataEx(audioCodecConfig, 0, 2, audioCodecConfig.length);
		}
		return audioSeadHeaderPacket;
	}

	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long curSample)
	{
		// Builds one AMFPacket for the current sample from its read-ahead bytes with the type's
		// extra bytes; returns null when the sample has no bytes or an error occurs, which is
		// logged.
		AMFPacket packet = null;
		try
		{
			int type = chunkHeaderValues[0];

			int size = 0;
			H264ReadAheadPacket raPacket = this.getReadAheadPacket(type, curSample);
			if (raPacket != null)
				size = (int)raPacket.getSize();

			if (size > 0)
			{
				int extra_byte_length = 5;
				if (type == 0x08)
				{
					extra_byte_length = this.audioExtraSize;
				}

				else if (type == 0x12 || type == 0x0F)
				{
					extra_byte_length = 0;
				}

				int packetSize = size + extra_byte_length;

				packet = new AMFPacket(chunkHeaderValues[0], 0, packetSize);
				byte[] pData = packet.getData();
				// The first byte is read from the chunkHeaderValues field, which is the array the
				// write loop passes in.
				pData[0] = (byte)this.chunkHeaderValues[3];

				if (extra_byte_length > 1)
					pData[1] = 0x01;
				if (extra_byte_length == 5)
				{
					// The composition offset comes from the main cursor, so it must still be on
					// this sample.
					int ctso = this.cursor.getCTTSMillis();
					pData[2] = (byte)((ctso >> 16) & 0xFF);
					pData[3] = (byte)((ctso >> 8) & 0xFF);
					pData[4] = (byte)(ctso & 0xFF);
				}
				byte[] packetBuffer = null;
				int packetBufferOffset = 0;
				if (raPacket != null)
				{
					packetBuffer = raPacket.getBuffer();
					packetBufferOffset = raPacket.boffset;
				}
				packet.addDataEx(packetBuffer, packetBufferOffset, extra_byte_length, size);
			}
		}
		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.concat(-5 - -52, "") + getContextStr() + JSON.insert("", 17 * 47), (Throwable)e);
		}
		return packet;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}
	
	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		// Track counts are 0 while closed.
		if (this.container != null)
			trackCount = this.container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (this.container != null)
			trackCount = this.container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (this.container != null)
			trackCount = this.container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (this.container != null)
			language = this.container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (this.container != null)
			language = this.container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return language;
	}
	
	public long getTrackDataTrackId(int trackIndex)
	{
		long id = -1;
		if (this.container != null)
		{
			// Looks up the data track by media-info type; -1 when closed or absent.
			QTAtomtrak dataTrakAtom = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if(dataTrakAtom != null)
				id = dataTrakAtom.getTkhdAtom().getTrackId();
		}
		return id;
	}
	
	public long getTrackAudioTrackId(int trackIndex)
	{
		long id = -1;
		if (this.container != null)
		{
			QTAtomtrak dataTrakAtom = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if(dataTrakAtom != null)
				id = dataTrakAtom.getTkhdAtom().getTrackId();
		}
		return id;
	}
	
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (this.container != null)
		{
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trak;
	}
	

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (this.container != null)
		{
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trak;
	}
	
	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (this.container != null)
		{
			trak = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trak;
	}
	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long id = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrakAtom = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(videoTrakAtom != null)
				id = videoTrakAtom.getTkhdAtom().getTrackId();
		}
		return id;
	}
	
	public long getTrackVideoWidth(int trackIndex)
	{
		long id = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrakAtom = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(videoTrakAtom != null)
				id = videoTrakAtom.getTkhdAtom().getTrackWidth();
		}
		return id;
	}
	public long getTrackVideoHeight(int trackIndex)
	{
		long id = -1;
		if (this.container != null)
		{
			QTAtomtrak videoTrakAtom = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if(videoTrakAtom != null)
				id = videoTrakAtom.getTkhdAtom().getTrackHeight();
		}
		return id;
	}
	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] dataBuffer, int boffset, int bsize)
	{
		byte[] result = null;
		AMFDataList amflist = null;
		
		// Turns a text-track sample (data track type 2) into a serialized AMF list of a name and
		// an object with fixed fields, track index, language and decoded text; other tracks give
		// null.
		QTAtomstbl dataStblAtom = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStblAtom != null)
		{
			// if we have a text track render as AMF
			if (dataStblAtom.getDataTrackType() == 2)
			{
				amflist = new AMFDataList();
				
				AMFDataObj dataObj = new AMFDataObj();
		
				amflist.add(new AMFDataItem(JSON.insert("", -3 - -26)));
				amflist.add(dataObj);
				
				String trackLanguage = dataTrack.getLanguageStr();
		
				dataObj.put(JSON.insert("", -21 - 10), new AMFDataItem(""));
				dataObj.put(Base64.concat(57 - -54, ""), new AMFDataItem(dataTrack.getTrackIndex()));
				dataObj.put(JSON.insert("", 468 / 100), new AMFDataItem(trackLanguage));
				// The first 2 bytes are a text length that must be positive and fit in the rest;
				// the string is decoded from all remaining bytes with trackDataCharSet, and a
				// failed decode leaves it empty.
				if (bsize >= 2)
				{
					int i = 0;
					int textLength=BufferUtils.byteArrayToInt(dataBuffer, boffset+i, 2);
					i += 2;
					if(textLength > 0 && textLength <= (bsize - i))
					{
						String textInSample = "";
						try
						{
							textInSample = new String(dataBuffer, boffset + i, bsize-i, this.trackDataCharSet);
						}
						catch(Exception e){}
						dataObj.put(JSON.insert("", 51 * 15), new AMFDataItem(textInSample));
					}
				}
			}
		}
		
		if(amflist != null)
			result = amflist.serialize(0);
		return result;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}
	
	/****
	 * Returns the PlayReady Information for a given audio track.  If there is no PRH info,
	 * returns null
	 * @param trackIndex
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		
		// container must be non-null; the sample info is read through metaFileStream.
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndex);
			if (audioTrak != null)
			{
				sampleInfo = audioTrak.getPlayReadySampleInfo(metaFileStream,0);
			}
		}
		
		return sampleInfo;
	}
	
	/****
	 * Returns the PlayReady Information for a given video track.  If there is no PRH info,
	 * returns null
	 * @param trackIndex
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndex);
			if (videoTrak != null)
			{
				sampleInfo = videoTrak.getPlayReadySampleInfo(metaFileStream,0);
			}
		}
		
		return sampleInfo;
	}

	/****
	 * Returns the PlayReady Information for the media file.  If there is no PRH info,
	 * returns null
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo info = null;
		if (container.getMoovAtom() != null)
		{
			info = container.getMoovAtom().getPlayReadyInfo();
		}
		return info;
	}
	
	private final TimedTextRequest buildCaptionRequest(Map<String,String> queryMap)
	{
		TimedTextRequest request = new TimedTextRequest();
		
		// The language is lowercased and parsed into IDs; a parse failure leaves the request
		// without language settings.
		String language = queryMap.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(language))
		{
			language = language.toLowerCase();
			try
			{
				List<String> languages = TimedTextRequest.parseTimedTextLanguageIDs(language);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(language);
				request.setLanguageIDs(languages);
			}
			catch(Exception e)
			{
			}
		}
		
		String cc = queryMap.get(captionFilenameQueryParameter);
		// A caption file name from the query is copied with its parameter name.
		if(StringUtils.isNotEmpty(cc))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(cc);		
		}
		return request;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	
}
