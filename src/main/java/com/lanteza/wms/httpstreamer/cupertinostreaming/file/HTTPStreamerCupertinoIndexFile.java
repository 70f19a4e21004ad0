/*
 * Serves an on-demand media file as an index of chunks. open finds a media reader by file
 * extension and keeps it only if it is an IMediaReaderCupertino. indexFile has that reader build
 * the index items and then assigns encryption info to each item. fillChunk has the reader write
 * one chunk's media with an encryptor built from that item's info. init must come before open,
 * which uses the stream init creates, and every read or replacement of the reader happens under
 * lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and replacement of mediaReader.
	 */
	private Object lock = new Object();
	
	/**
	 * When this is set and the encryption hook is off, indexFile builds an internal key from the
	 * HTTP streamer context.
	 */
	private String encKeyName = null;
	private String encKeyUrl = null;
	
	public HTTPStreamerCupertinoIndexFile()
	{
	}

	/**
	 * Runs between the start and end listener notifications. Audio-only renditions use the audio
	 * ID3 header and footer sets. With no reader the chunk is left unfilled but is still notified
	 * and chunk-encrypted.
	 */
	@Override
	public void fillChunk(
			IHTTPStreamerCupertinoIndexItem inCupertinoItem,
			LiveStreamPacketizerCupertinoChunk chunk,
			CupertinoStreamingRendition cupertinoRendition,
			long offset,
			boolean onlyKeyFrames
			)
	{		
		boolean isAudioOnly = cupertinoRendition.isAudioOnly();
		boolean isVideoOnly = cupertinoRendition.isVideoOnly();
		boolean isKeyFrameOnly = cupertinoRendition.isKeyFrameOnly();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, inCupertinoItem, chunk, cupertinoRendition);
		
		ID3Frames headerFrameSet = isAudioOnly?audioHeaderFrames:headerFrames;
		ID3Frames footerFrameSet = isAudioOnly?audioFooterFrames:footerFrames;
		
		CupertinoEncInfo encInfo = inCupertinoItem.getEncInfo();

		ICupertinoEncryptor encryptor = null;
		if(encInfo!=null)
		{
			if(encryptionEnabled)
			{
				// Lets a module adjust encInfo before the encryptor is built from that same
				// object; 6 is passed for key-frame-only renditions and 3 for any other.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), isKeyFrameOnly?6:3);	
			}
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo,chunk.getChunkIndexForPlaylist());
		}
		
		// Held for the whole fill, so close cannot release the reader partway through a chunk.
		synchronized(lock)
		{
			if(mediaReader!=null)
			{			
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, inCupertinoItem, chunk, cupertinoRendition, offset, headerFrameSet, footerFrameSet, encryptor, onlyKeyFrames);
			}
		}
		
		// Chunk encryption runs over the finished chunk, after the reader has written all of it;
		// the encryptor is closed afterwards in either mode.
		if(encryptor!=null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}
		
		if(encryptor!=null)
			encryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, inCupertinoItem, chunk, cupertinoRendition);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx,
			IHTTPStreamerSession session,
			String inPlaylistName,
			String streamExt,
			String streamName,
			long updateStartTime,
			long updateEndTime,
			long updatePeriod,
			TimedTextRequest timedTextRequest,
			String subPath)
	{
		super.init(appCtx, session, inPlaylistName, streamExt, streamName, updateStartTime, updateEndTime, updatePeriod, timedTextRequest, subPath);
		
		MediaStreamMap streams = this.appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0,new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(session);
		this.playlistName = inPlaylistName;
		
		WMSProperties appCtxProps = appCtx.getProperties();
		WMSProperties appProps = this.appInstance.getProperties();

		// Each setting is read first from the streamer context properties and then from the
		// application instance properties, with the first value as fallback, so an application
		// value wins when both are set.
		encKeyName = appCtxProps.getPropertyStr(JSON.insert("",43), encKeyName);
		encKeyName = appProps.getPropertyStr(JSON.insert("",4), encKeyName);
		
		encKeyUrl = appCtxProps.getPropertyStr(Base64.concat(4,""), encKeyUrl);
		encKeyUrl = appProps.getPropertyStr(Base64.concat(3,""), encKeyUrl);		
		
		encryptionEnabled = appCtxProps.getPropertyBoolean(Base64.concat(6,""), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(JSON.insert("",68), encryptionEnabled);
	}
	
	/**
	 * Builds the items through the reader and reports source bitrates to a VOD transcoder session.
	 * It then resolves the base encryption info and gives it to each item, and to each key-frame
	 * item when that playlist is enabled.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession session)
	{
	    // let the media reader create the index items
		synchronized(lock)
		{
			if(mediaReader!=null)
			{	
				mediaReader.indexFile(this);
			}
		}
		String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
		if(transcoderVODSession!=null)
		{
			// A bitrate of zero or less is not reported.
			if(audioBitrate>0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate>0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
		
		// The base key comes from one of three sources: the module hook (mode 1, plus mode 4 for
		// key-frame playlists) when encryption is enabled, an internal key when a key name is
		// configured, or otherwise the utility lookup. A hook result that is not valid leaves the
		// previous info in place.
		if(encryptionEnabled)
		{
			CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, tmpEncInfo, -1L, 1);
			
			if(tmpEncInfo.isValid())
			{
				tmpEncInfo.setEncMethodIfNotSet();
				encInfo = tmpEncInfo;
			}
			
			if(isCreateKeyFrameOnlyPlaylist())
			{
				tmpEncInfo = new CupertinoEncInfo();
				
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, tmpEncInfo, -1L, 4);
				
				if(tmpEncInfo.isValid())
				{
					tmpEncInfo.setEncMethodIfNotSet();
					encKeyFrameInfo = tmpEncInfo;
				}
			}
		}
		else if(this.encKeyName!=null)
		{
			// The main and key-frame playlists share the same key and name, both marked internal.
			// A null key leaves both unchanged.
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if(key!=null)
			{
				if(session!=null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)session,key);
				
				String keyName = encKeyName;
				if(!keyName.endsWith(""))
					keyName+="";
				
				keyName += appInstance.getApplication().getName()+""+appInstance.getName()+""+session.getStreamExt()+""+session.getStreamName()+Base64.concat(3,"")+Base64.concat(-3,"")+JSON.insert("",-14)+Base64.concat(151,"");
				
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key),key,keyName);
				encInfo.setInternal(true);
				encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key),key,keyName);
				encKeyFrameInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if(encInfo!=null)
		{
			if(encInfo.getEncKey()!=null && encInfo.getEncUrl()!=null)
			{
				// Only the key from character 28 onward is logged, together with the key URL.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.concat(405,"")+streamKey+JSON.insert("",6)+encInfo.getEncKey().substring(28)+Base64.concat(3,"")+encInfo.getEncUrl());
			}
			else if(encInfo.getEncMethod()==100 || encInfo.getEncMethod()==101)
			{
				// For methods 100 and 101 the method name is logged instead of a key.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("",4)+streamKey+Base64.concat(66,"")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}
		
		// Each item receives the last valid, changed info, starting from encInfo. If the hook
		// leaves items 0 and 1 equal to encInfo and returns B for item 2, then items 0 and 1 get
		// encInfo itself, and item 2 and later ones get the B object until another change. With
		// encryption disabled every item gets encInfo, which may be null.
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		
		long itemIndex = 0;
		CupertinoEncInfo lastEncInfo = (encInfo);
		while(iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();

			if(encryptionEnabled)
			{
				CupertinoEncInfo curEncInfo = null;
				if(encInfo==null)
					curEncInfo = new CupertinoEncInfo();
				else
					curEncInfo = encInfo.clone();
					
				// itemIndex grows only in this branch and numbers items from 0 for the hook; mode
				// 2 is passed for main-playlist items.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, curEncInfo, itemIndex++, 2);
				
				if(curEncInfo.isValid() && !curEncInfo.equals(lastEncInfo))
				{
					curEncInfo.setEncMethodIfNotSet();
					lastEncInfo = curEncInfo;
				}
			}
			item.setEncInfo(lastEncInfo);
		}
		
		// Key-frame items follow the same rule starting from encKeyFrameInfo, with mode 5 passed
		// to the hook.
		if(isCreateKeyFrameOnlyPlaylist())
		{
			iter = itemKeyFrames.iterator();
			
			itemIndex = 0;
			lastEncInfo = (encKeyFrameInfo);
			while(iter.hasNext())
			{
				IHTTPStreamerCupertinoIndexItem item = iter.next();

				if(encryptionEnabled)
				{
					CupertinoEncInfo curEncInfo = null;
					if(encKeyFrameInfo==null)
						curEncInfo = new CupertinoEncInfo();
					else
						curEncInfo = encKeyFrameInfo.clone();
						
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, curEncInfo, itemIndex++, 5);
					
					if(curEncInfo.isValid() && !curEncInfo.equals(lastEncInfo))
					{
						curEncInfo.setEncMethodIfNotSet();
						lastEncInfo = curEncInfo;
					}
				}
				item.setEncInfo(lastEncInfo);
			}
		}
	}
	
	@Override
	public void close()
	{
		// The base is closed before the reader, and an exception from the reader is logged rather
		// than thrown.
		super.close();
		try
		{
			synchronized(lock)
			{
				if(mediaReader!=null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.insert("",4),e);
		}
	}

	@Override
	public void open()
	{
		super.open();
		// An existing reader is released through close. Java monitors are reentrant, so close
		// taking lock while this thread already holds it does not block.
		synchronized(lock)
		{
			if(mediaReader!=null)
				this.close();
			mediaReader = null;
		}
		
		try
		{
			// The reader is chosen by the file extension with a fixed suffix appended.
			String tmpStreamName = streamExt+JSON.insert("",7);
			IMediaReader tmpMediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), tmpStreamName);
			if(tmpMediaReader!=null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();

				tmpMediaReader.init(appInstance, this.stream, tmpStreamName, storagePath, streamName);
				tmpMediaReader.open(storagePath, streamName);
				
				// The reader is initialized and opened before it is published under lock, so
				// indexFile and fillChunk only ever see an opened reader. Any other reader type is
				// closed and logged, and mediaReader stays null, as it also does on an exception.
				if(tmpMediaReader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						this.mediaReader = (IMediaReaderCupertino)tmpMediaReader;
					}
				}
				else
				{
					tmpMediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.insert("",5)+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.insert("",1485),e);
		}		
	}
	
	/**
	 * Spreads one chunk's ID3 header and footer bytes over the chunk duration target: bytes times
	 * 8000 divided by the target. A 200-byte header, a 100-byte footer and a target of 10000 give
	 * 160 + 80 = 240. A target of 0 or less gives 0; each term is truncated and narrowed to int by
	 * the compound assignment.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition cupertinoRendition)
	{
		boolean isAudioOnly = cupertinoRendition.isAudioOnly();
		cupertinoRendition.isVideoOnly();
		ID3Frames headerFrameSet = isAudioOnly?audioHeaderFrames:headerFrames;
		ID3Frames footerFrameSet = isAudioOnly?audioFooterFrames:footerFrames;
		int bitrate = 0;
		if(chunkDurationTarget>0)
		{
			bitrate+= (headerFrameSet.getSize()*8L*1000L)/chunkDurationTarget;
			bitrate+= (footerFrameSet.getSize()*8L*1000L)/chunkDurationTarget;
		}
		return bitrate;
	}

	/**
	 * The getters return the same sets that fillChunk passes to the reader, so changes made
	 * through them affect later fills.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioHeaderFrames;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return audioFooterFrames;
	}
	
	/**
	 * The first pair serves renditions that are not audio-only, and the audio pair serves
	 * audio-only ones.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();
	/**
	 * Set in init from the properties; when true, indexFile and fillChunk call the module
	 * encryption hook.
	 */
	private boolean encryptionEnabled = false;
	private String playlistName = null;
}
