/*
 * Reassembles live video fragments from a repeater origin into whole packets, decodes each
 * finished packet as a DvrRepeaterHolder and applies it to the DVR stream manager for this stream
 * and packetizer. Audio and data fragments are only counted and then dropped. A reset from close
 * or resetTimecodes only sets a pending flag under lock. The next video fragment then discards any
 * partial packet and rebuilds the repeater-edge packetizer. init must run before any other method,
 * because it sets the stream, application instance, resolved stream name and packetizer name that
 * the rest of the class uses.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	/**
	 * Starts false and is replaced in init by a DVR property, with the current value as the
	 * default; it gates only the extra info logging.
	 */
	private boolean debugEnabled = false;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first video fragment after init also rebuilds the packetizer edge; it is
	 * read and written only while holding lock.
	 */
	private boolean resetPending = true;
	/**
	 * Lets the missing-secret error in addVideoData be logged once per receiver instead of once
	 * per packet.
	 */
	private boolean encryptionErrorPending = true;
	
	/**
	 * Guards resetPending, videoBuffer and the inherited videoLevel across addVideoData,
	 * getVideoMissing and internalResetStream.
	 */
	private Object lock = new Object();

	public DvrLiveRepeaterReceiver()
	{
	}
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(Base64.concat(73 - 40,""),debugEnabled);

		streamName = this.stream.getName();
		// The resolved name keys every packetizer and stream manager lookup. A name holding the
		// marker is decoded as a stream URL, and it keeps the raw stream name if decoding returns
		// null. Any other name uses the parsed id name.
		String decodedStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if(decodedStreamName.indexOf(Base64.concat(49 - 5,"")) >= 0)
		{
			String decodedCastStreamName = LiveMediaStreamURL.decodeURLToStreamName(decodedStreamName);
			if(decodedCastStreamName != null)
				streamName = decodedCastStreamName;
		}
		else
		{
			streamName = decodedStreamName;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	
		if(debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",223 / 47),JSON.insert("",50 + 42),getContextStr(), streamName, packetizerName));
	}
	
	/**
	 * Falls back to a fixed prefix plus streamName when appInstance is still null, so it can be
	 * called before init.
	 */
	public String getContextStr()
	{
		String ret = "";
		if(appInstance != null)
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName; 
		else
			ret = Base64.concat(661 / 106,"")+streamName; 
				
		return ret;
	}
	
	/**
	 * Only raises the flag. The buffer drop and packetizer rebuild happen on the next addVideoData
	 * call, on that caller's thread.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("",594 / 186)+getContextStr()+""+packetizerName+"");

		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",78 + 99),JSON.insert("",108 + 9),getContextStr()));
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
		
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",29 * 39),JSON.insert("",35 * 59),getContextStr(), streamName, packetizerName));
		try
		{
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				streamPacketizer.setRepeaterEdge(true);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(26 + 83,"")+e.toString());
		}    
	}

	/**
	 * Bytes still needed for the current fragment set, for example size 100 with audioLevel 40
	 * gives 60.
	 */
	public int getAudioMissing(int size)
	{
		return size-super.audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size-super.dataLevel;
	}

	public int getVideoMissing(int size)
	{
		synchronized(lock)
		{
			return size-super.videoLevel;
		}
	}

	/**
	 * Audio bytes are not kept. The level wraps to 0 once it reaches size, so the next
	 * getAudioMissing asks for a full packet again.
	 */
	public void addAudioData(byte[] dataBytes, int readOffset, int dataLen, int size, long timecode)
	{
		super.audioLevel += dataLen;
		if(super.audioLevel >= size)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] dataBytes, int readOffset, int dataLen, int size, long timecode)
	{
		super.dataLevel += dataLen;
		if(super.dataLevel >= size)
			super.dataLevel = 0;
	}

	/**
	 * Copies each fragment at offset videoLevel into a buffer of the declared size and hands it
	 * off once the level reaches size. For size 1000 with fragments of 600 then 400, the first
	 * call allocates the buffer and leaves the level at 600. The second call copies at 600,
	 * reaches 1000, takes the buffer and resets the level to 0.
	 */
	public void addVideoData(byte[] videoBytes, int readOffset, int dataLen, int size, long timecode)
	{
		boolean reset = false;
		
		byte[] holderVideoBytes = null;
		synchronized(lock)
		{
			// A pending reset throws away any partial packet so the incoming bytes start a fresh
			// buffer.
			if(resetPending)
			{
				reset = true;
				videoBuffer = null;
				resetPending = false;
			}
			if(videoBuffer == null)
			{
				videoBuffer = new byte[size];
				super.videoLevel = 0;
			}
			try{System.arraycopy(videoBytes, readOffset, videoBuffer, super.videoLevel, dataLen);}	
			catch(Exception e)	
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("",390 / 93)+getContextStr()+""+packetizerName+"",e);
			}
			super.videoLevel += dataLen;
			if(super.videoLevel >= size)
			{
				// The finished packet moves to a local so decoding runs outside lock. Nulling the
				// field forces a new allocation for the next packet.
				holderVideoBytes = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}

		// Runs outside lock because it takes the stream map's packetizer lock.
		if(reset)
			resetPacketizerEdge();

		try
		{
			if(holderVideoBytes != null)
			{
				// Looked up again for each completed packet. Anything other than a
				// DvrStreamManagerBase causes the packet to be ignored.
				IDvrStreamManager streamStore = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);

				if(streamStore != null && streamStore instanceof DvrStreamManagerBase)
				{
					long curTime = System.currentTimeMillis();
					streamStore.touch(curTime);

					// The store's repeater secret and a secret from the application properties are
					// both passed to deserialize, which chooses between them.
					String repeaterSharedSecret = streamStore.getEncryptionRepeaterSharedSecret();
					String wowzaSharedSecret = streamStore.getApplicationInstance().getProperties().getPropertyStr(Base64.concat(413 / 63,""), null);

					// A packet that looks encrypted while no repeater secret is set is dropped
					// without decoding.
					if(DvrRepeaterHolder.sniffForEncryption(holderVideoBytes, 0, holderVideoBytes.length) && StringUtils.isEmpty(repeaterSharedSecret))
					{
						if(encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("",520 / 96),JSON.insert("",-24 - -62),getContextStr(),Base64.concat(101 + 114,"")));
							encryptionErrorPending = false;
						}
					}
					else
					{
						DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(holderVideoBytes, 0, holderVideoBytes.length, repeaterSharedSecret, wowzaSharedSecret);
						
						if(repeaterHolder != null)
						{
							String versionedStreamName = repeaterHolder.getVersionedStreamName();
							
							if(debugEnabled)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",9 * 21),getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
							
							MediaStreamMap streams = stream.getStreams();
							
							// Type 1 is ignored. Types 3 to 10 map one to one onto stream-store
							// calls, 100 carries a text message, and any other type is logged as
							// an error.
							switch(repeaterHolder.getRepeaterType())
							{
								case 1:
									break;
								case 3:
									streamStore.resetStream();
									break;
								case 4:
									streamStore.initialManifest(versionedStreamName, repeaterHolder.getManifest());
									break;
								case 5:
									streamStore.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries(), repeaterHolder.getOriginRepeaterContext());
									break;
								case 6:
									DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
									if(debugEnabled)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("",43 - 13),getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRanges));
									streamStore.purgeManifestEntries(versionedStreamName, entryRanges);
									break;
								case 7:
									streamStore.stateChange(versionedStreamName, repeaterHolder.getState());
									break;
								case 8:
									streamStore.initialManifestEnd(versionedStreamName);
									break;
								case 9:
									streamStore.initialAttributes(versionedStreamName, repeaterHolder.getDVRWindow());
									break;
								case 10:
									streamStore.removeStreamStore(versionedStreamName);
									break;
								case 100:
									
									String message = repeaterHolder.getRepeaterMessage(); 
										
									// One message value rebuilds the repeater-edge packetizer
									// under the packetizer lock, as resetPacketizerEdge does. A
									// second value records a heartbeat, and other messages do
									// nothing.
									if(message.equals(Base64.concat(54 - -43,"")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											streamPacketizer.setRepeaterEdge(true);
											IDvrStreamManager packetizerStreamManager = (IDvrStreamManager)streamPacketizer;
										} 
									}
									else if(message.equals(JSON.insert("",831/136)))
									{
										streamStore.addRepeaterHeartBeatItem();
									}
									break;
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(51*29,"")+repeaterHolder.getRepeaterType()+""+getContextStr()+""+packetizerName+"");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while decoding or applying drops only this packet, and later fragments
			// are still accepted.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(1 - 46,"")+getContextStr()+Base64.concat(53 * 47,""),e);							
		}
	}
}
