/*
 * Holds the state for one output of a transcoding session. It owns the Publisher that pushes the
 * transcoded stream and rebuilds the metadata sent on that stream. init creates, publishes and
 * swaps in a new Publisher, while reset, close and shutdown each take it down to a different
 * depth. Encoder codec info and incoming metadata packets go through updateWaitingOnMetadata,
 * which merges them into a pending AMF list. sendOnMetadataUpdate later hands that list to the
 * session's data encoder worker. All mutable fields are guarded by one lock object, which callers
 * can also take through getLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
    private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
    private String srcStreamName = null;
	private Publisher publisher = null;

	/**
	 * The single monitor for every field below. It is exposed by getLock so callers can group
	 * several calls atomically.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest incoming metadata packet, reparsed from scratch on every
	 * updateWaitingOnMetadata call.
	 */
	private byte[] onMetaData = null;
	/**
	 * Serialized form of the last list handed off, without the prefix sendOnMetadataUpdate may
	 * add. Identical rebuilds are compared against it and not queued again.
	 */
	private byte[] lastSentMetaData = null;
	/**
	 * Merged list waiting for sendOnMetadataUpdate. It is null once sent, and a newer update
	 * simply replaces it.
	 */
	private AMFDataList pendingMetaData = null;
	/**
	 * Absolute timecode stamped on the next outgoing metadata packet. It is -1 until the first
	 * update is queued.
	 */
	private long metaDataTimecode = -1;
	/**
	 * True when the pending list came from a pass-through update, so it is sent without the extra
	 * leading item.
	 */
	private boolean metaDataNew = false;

	/**
	 * Start true, and reset and close set them back to true so the next codec config goes to the
	 * publisher again.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * Read once through the getAndClear methods, so each encoder start is logged a single time
	 * until set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
    
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
        this.session = session;
		this.name = destination.getName();

		// Parse the extension
        String[] streamNameExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.concat(549 / 140, ""));
        dstStreamName = streamNameExt[0];
        dstStreamExt = streamNameExt[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	/**
	 * Builds, publishes and installs a fresh Publisher for the source stream; a later call swaps
	 * out the previous publisher.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
	        srcStreamName = stream.getName();
	        Map<String, String> tokens = new HashMap<String, String>();
	        tokens.put(Base64.concat(929 / 251, ""), srcStreamName);
	        // Expands the one source-name token in the destination name. The result replaces
	        // dstStreamName, so a later init expands the already-expanded name and not the
	        // configured template.
	        dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, tokens);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.insert("", 194 / 50)+appInstance.getContextStr()+""+stream.getName()+Base64.concat(-66 - -56, "")+dstStreamName);

		// The publisher is built outside the lock so slow stream setup does not block the getters
		// or the metadata path.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();
            
            IMediaStream dstStream = newPublisher.getStream();
            // Marks the output stream as a transcode result before it is published.
            dstStream.setTranscodeResult(true);
            
     		// Calculate the stream TSS
            byte[] log = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		String tssKey = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(log)+JSON.insert("", 7 * 9);
     		byte[] tssKeyBytes = tssKey.getBytes();
    		// The five shifted terms add hash times 16777618 to hash, so each step multiplies by
    		// 16777619 and then XORs the byte. This is an FNV-1 style hash with a start value of
    		// Integer.MAX_VALUE. Bytes are sign-extended, and getBytes uses the platform default
    		// charset.
    		int hash = Integer.MAX_VALUE;
    		for(int i=0; i<tssKeyBytes.length; i++)
    		{
    			int keyByte = tssKeyBytes[i];
    			hash+=(hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
    			hash^=keyByte;
    		}
    		((MediaStream)dstStream).setTss(hash & Integer.MAX_VALUE);
            
			// Publishing uses the expanded name without its extension, which was set on the
			// publisher separately above.
			newPublisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(dstStream, 2);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(39 - -32, "")+appInstance.getContextStr()+""+stream.getName()+Base64.concat(13 + 24, "")+dstStreamName+Base64.concat(1217 / 195, ""), e);
		}
		
		synchronized (lock)
		{
			// Close the old publisher
			if(newPublisher != null)
			{
				if(publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(48 - 16, "")+dstStreamName+Base64.concat(-38 - 43, ""), e);
					}
				}
				publisher = newPublisher;
			}
		}
	}
	
	/**
	 * Lighter than close: only the codec-config flags and the output stream's timecodes are reset,
	 * and the publisher stays published.
	 */
	public void reset()
	{
		synchronized (lock)
		{
	        // Reset so the first codec config gets sent
	        sendPublisherCodecConfigVideo = true;
	        sendPublisherCodecConfigAudio = true;

			if(publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					// Timecodes are reset only when the stream supports
					// IMediaStreamTimecodeControl; other streams are left as they are.
					if(dstStream != null && dstStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)dstStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(-13 - -54, "")+dstStreamName+Base64.concat(59 * 41, ""), e);
				}
			}			
		}
	}
	
	/**
	 * Closes the publisher's stream and then marks it open again. Unlike shutdown, it neither
	 * unpublishes nor drops the publisher.
	 */
	public void close()
	{
		synchronized (lock)
		{
	        // Reset so the first codec config gets sent
	        sendPublisherCodecConfigVideo = true;
	        sendPublisherCodecConfigAudio = true;
	
			if(publisher != null)
			{
				try
				{
					IMediaStream dstStream = publisher.getStream();
					if(dstStream != null)
					{
						dstStream.close();
						dstStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 3 * 37)+dstStreamName+Base64.concat(1108 / 210, ""), e);
				}
			}			
		}
	}

	/**
	 * Full teardown: unpublishes and closes the publisher and then clears it. The field is null
	 * afterwards even if closing threw.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if(publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(54 + 36, "")+dstStreamName+Base64.concat(59 * 39, ""), e);
				}
			}
			publisher = null;
		}
	}


	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

    /**
     * Stores the video encoder's codec info and rebuilds the pending metadata with it, never as a
     * pass-through update. The same applies to the audio variant below.
     */
    public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfo)
    {
		synchronized (lock)
		{
			videoCodecInfo = codecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
    }

    public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfo)
    {
		synchronized (lock)
		{
			audioCodecInfo = codecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
    }

    /**
     * Keeps the raw packet bytes for later merges. The rebuild is a pass-through update only when
     * the original metadata is not to be used as is.
     */
    public void updateOnMetadata(AMFPacket metaPacket, long timecode, boolean useOriginalOnMetaData)
    {
    	boolean passThru = false;
		synchronized (lock)
		{
			onMetaData = metaPacket.getData();
			passThru = !useOriginalOnMetaData;
		}
		updateWaitingOnMetadata(timecode, passThru);
    }

    /**
     * Rebuilds the outgoing metadata list from the stored packet, the encoder codec infos and the
     * destination settings, then queues it if it is new. The lock is held for the whole rebuild.
     */
    public void updateWaitingOnMetadata(long timecode, boolean passThru)
    {
		synchronized (lock)
		{
			AMFDataList rcvProps = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataVideo = null;
			if (onMetaData != null)
			{
				try
				{
					int onMetaDataSize = onMetaData.length;
					if (onMetaDataSize > 0)
					{
						int offset = 0;
						// A single leading zero byte is skipped before the bytes are parsed as an
						// AMF list.
						if (onMetaData[offset] == 0)
							offset++;

						AMFDataList props = new AMFDataList(onMetaData, offset, onMetaDataSize - offset);

						// Needs at least two items with a first item of AMF type 2, read as a
						// string. An optional first marker string is stepped over before checking
						// the next string against the expected key.
						if (props.size() > 1 && props.get(0).getType() == 2)
						{
							int o = 0;

							String s = props.getString(o);
							if (s.equals(JSON.insert("", -60 - 26)))
								o++;
	
							if (props.size() > o + 1 && props.get(o).getType() == 2 && props.getString(o).equalsIgnoreCase(Base64.concat(51 * 19, "")))
							{
								rcvProps = props;
								if (rcvProps.size() > 1)
								{
									// The properties object is always read from index 1 of the
									// list.
									metaDataObj = (IAMFDataObj) rcvProps.get(1); // Get the properties object
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", -38 - 42)+name+Base64.concat(21 * 9, ""), e);
				}
			}

			// If the packet was missing or unparsable, a new mixed array and a two-item list (key,
			// object) are built, so the steps below always have a target.
			if (metaDataObj == null)
			{
				metaDataObj = new AMFDataMixedArray();
			}
			if (rcvProps == null)
			{
				rcvProps = new AMFDataList();
				rcvProps.add(new AMFDataItem(Base64.concat(662 / 127, "")));
				rcvProps.add((AMFData) metaDataObj);
			}

			if (metaDataObj != null)
			{
				try
				{
					AMFData metaDataVideoTemp = metaDataObj.get(JSON.insert("", 9 * 21));
					// A mixed array under the per-track key is copied into a plain AMFDataArray
					// that replaces it, so later adds and removes work on one array type.
					if (metaDataVideoTemp instanceof AMFDataMixedArray)
					{
						metaDataVideo = new AMFDataArray();
						metaDataObj.put(Base64.concat(566 / 144, ""), metaDataVideo);
						
						AMFDataMixedArray metaDataVideoArr = (AMFDataMixedArray) metaDataVideoTemp;
						int size = metaDataVideoArr.size();
						for (int i = 0; i < size; i++)
						{
							metaDataVideo.add(metaDataVideoArr.get(i));
						}
					}
					else if (metaDataVideoTemp instanceof AMFDataArray)
					{
						metaDataVideo = (AMFDataArray) metaDataVideoTemp;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.concat(-38 - 40, "")+name+"", e);
				}
			}
			if (metaDataVideo == null)
			{
				metaDataVideo = new AMFDataArray();
				metaDataObj.put(Base64.concat(99 + 122, ""), metaDataVideo);
			}

			// When video is transcoded, source video keys are removed so they cannot describe the
			// new stream, and the encoder's values are written in their place.
			if (!destination.isVideoPassThru())
			{
				metaDataObj.remove(JSON.insert("", 250 / 40));
				metaDataObj.remove(JSON.insert("", 23 * 15));
				metaDataObj.remove(Base64.concat(39 * 31, ""));
				metaDataObj.remove(Base64.concat(728 / 134, ""));
				metaDataObj.remove(Base64.concat(814 / 129, ""));
				metaDataObj.remove(JSON.insert("", 63 + 113));
				metaDataObj.remove(JSON.insert("", 31 * 5));
				metaDataObj.remove(JSON.insert("", 1639 / 240));
				metaDataObj.remove(JSON.insert("", -37 - 1));
				metaDataObj.remove(JSON.insert("", 590 / 90));
				metaDataObj.remove(Base64.concat(45 * 39, ""));

				if (metaDataVideo != null) // Remove a previous item put in place by the transcoder
				{
					// Scans from the end and removes only the first entry tagged by an earlier
					// rebuild, so repeated rebuilds do not stack entries. Each entry must be an
					// AMFDataObj, or the cast throws out of the method.
					for (int i = metaDataVideo.size() - 1; i >= 0; i--)
					{
						String s = ((AMFDataObj) metaDataVideo.get(i)).getString(JSON.insert("", 759 / 247));
						if (s != null && s.equalsIgnoreCase(Base64.concat(26 - -20, "")))
						{
							metaDataVideo.remove(i);
							break;
						}
					}
				}

				// Override with the info from the video encoder
				if (videoCodecInfo != null)
				{
					int codecId = videoCodecInfo.getCodecId();
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					// Frame size starts equal to the coded size; display size comes from the codec
					// info separately.
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;

					AMFDataObj metaItem = new AMFDataObj();
					metaItem.put(JSON.insert("", 858 / 217), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (codecId)
						{
							case 7:
							try
							{
								// Codec id 7 is parsed as an H.264 AVCC record, and its
								// profile-level id and parameter-set strings go into the per-track
								// item.
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (parts != null)
								{
									String profileLevelIdStr = parts.getProfileLevelIdStr();
									String spropParameterSetsStr = parts.getSpropParameterSetsStr();
	
									metaItem.put(Base64.concat(61 * 15, ""), profileLevelIdStr);
									metaItem.put(JSON.insert("", 36 + 28), spropParameterSetsStr);
								}
		
								H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
								if (info != null)
								{
									metaItem.put(JSON.insert("", 46 + 42), info.toString());
									AMFDataArray configs = new AMFDataArray();
									AMFDataObj spsItem = new AMFDataObj();
									spsItem.put(Base64.concat(51 * 29, ""), "");
									configs.add(spsItem);
									metaItem.put(Base64.concat(13 * 45, ""), configs);
		
									int profile = info.getProfile();
									// Profile and level are written only when the decoded value is
									// positive, so zero leaves any earlier value untouched.
									if (profile > 0)
										metaDataObj.put(JSON.insert("", -21 - 10), new AMFDataItem(profile));
		
									int level = info.getLevel();
									if (level > 0)
										metaDataObj.put(Base64.concat(15 + 7, ""), new AMFDataItem(level));
		
									// Sizes fall back to the decoded config only when the encoder
									// reported both width and height as zero or less. For example,
									// 0 by 0 takes the config sizes, while 1280 by 0 keeps the
									// encoder values and skips the size keys below.
									if (width <= 0 && height <= 0)
									{
										width = info.displayWidth;
										height = info.displayHeight;
										frameWidth = info.width;
										frameHeight = info.height;
										displayWidth = info.displayWidth;
										displayHeight = info.displayHeight;
									}
		
									frameRate = info.frameRate;
		
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.concat(525 / 108, "")+name+JSON.insert("", 96 - 22), e);
							}
							break;
							case 12:
							{
								try
								{
									// Codec id 12 is handled as HEVC. The break-apart result is
									// unused, but an exception it throws skips the decode and is
									// logged.
									H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);

									H265CodecConfigInfo info = H265Utils.decodeHVCC(codecConfig);
									if (info != null)
									{
										metaItem.put(JSON.insert("", 64 + 65), info.toString());
										AMFDataArray configs = new AMFDataArray();
										AMFDataObj spsItem = new AMFDataObj();
										spsItem.put(JSON.insert("", 101 - 31), "");
										configs.add(spsItem);
										metaItem.put(Base64.concat(778 / 199, ""), configs);
		
										if (width <= 0 && height <= 0)
										{
											width = info.getDisplayWidth();
											height = info.getDisplayHeight();
											frameWidth = info.getFrameWidth();
											frameHeight = info.getFrameHeight();
											displayWidth = info.getDisplayWidth();
											displayHeight = info.getDisplayHeight();
										}
		
										frameRate = info.getFrameRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", 23 * 49)+name+JSON.insert("", 12 - 42), e);
								}
							}
							break;
							default:
							break;
						}
					}

					metaDataObj.put(JSON.insert("", 36 - -42), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));

					// All six size keys are written together, and only when both width and height
					// are positive.
					if (width > 0 && height > 0)
					{
						metaDataObj.put(JSON.insert("", 63 * 29), new AMFDataItem(width));
						metaDataObj.put(JSON.insert("", 3 + 121), new AMFDataItem(height));

						metaDataObj.put(JSON.insert("", 57 - -35), new AMFDataItem(frameWidth));
						metaDataObj.put(Base64.concat(13 * 35, ""), new AMFDataItem(frameHeight));

						metaDataObj.put(Base64.concat(63 * 15, ""), new AMFDataItem(displayWidth));
						metaDataObj.put(JSON.insert("", 25 * 35), new AMFDataItem(displayHeight));
					}

					if (frameRate > 0)
						metaDataObj.put(JSON.insert("", 19 - -20), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo outParams = destination.getVideo();
					if (outParams != null)
					{
						int bitrate = outParams.getBitrate();
						if (bitrate > 0)
							metaDataObj.put(JSON.insert("", 606 / 127), new AMFDataItem(bitrate / 1024));
					}
					
					metaDataVideo.add(metaItem);
				} // videoCodecInfo != null
			}

			// The audio branch mirrors the video one: it drops source audio keys and a previous
			// transcoder item, then overlays the encoder values.
			if (!destination.isAudioPassThru())
			{
				metaDataObj.remove(Base64.concat(17 + 82, ""));
				metaDataObj.remove(Base64.concat(31 * 63, ""));
				metaDataObj.remove(Base64.concat(10 - -7, ""));
				metaDataObj.remove(Base64.concat(43 * 31, ""));

				if (metaDataVideo != null) // Remove a previous item put in place by the transcoder
				{
					for (int i = metaDataVideo.size() - 1; i >= 0; i--)
					{
						String s = ((AMFDataObj) metaDataVideo.get(i)).getString(Base64.concat(546 / 83, ""));
						if (s != null && s.equalsIgnoreCase(JSON.insert("", 25 * 51)))
						{
							metaDataVideo.remove(i);
							break;
						}
					}
				}

				// Overlay with info from the audio encoder
				if (audioCodecInfo != null)
				{
					AMFDataObj metaItem = new AMFDataObj();
					metaItem.put(Base64.concat(787 / 123, ""), "");

					int channels = audioCodecInfo.getAudioChannels();
					int sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					metaItem.put(Base64.concat(602 / 192, ""), new AMFDataItem(sampleFrequency));

					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						metaItem.put(JSON.insert("", 135 / 35), BufferUtils.encodeHexString(codecConfig));
		
						switch (audioCodecInfo.getCodecId())
						{
							case 10:
							try
							{
								// Only codec id 10 is decoded as an AAC config. Its channels and
								// sample rate replace the values reported by the encoder.
								AACFrame info = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if (info != null)
								{
									metaItem.put(Base64.concat(39 + 9, ""), info.toString());
									channels = info.getChannels();
									sampleFrequency = info.getSampleRate();
		
									AMFDataArray configs = new AMFDataArray();
									AMFDataObj spsItem = new AMFDataObj();
									spsItem.put(Base64.concat(24 - 45, ""), "");
									configs.add(spsItem);
									metaItem.put(JSON.insert("", 57 * 29), configs);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", -44 - -15)+name+JSON.insert("", 678 / 180), e);
							}
							break;
						}
					}

					String codecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					// These three keys are written whenever audio codec info exists, even without
					// a codec config. A 128000 bitrate becomes 125 below.
					metaDataObj.put(JSON.insert("", -4 - -22), new AMFDataItem(channels));
					metaDataObj.put(JSON.insert("", 658 / 138), new AMFDataItem(sampleFrequency));
					metaDataObj.put(JSON.insert("", -36 - 58), new AMFDataItem(codecStr));

					TranscoderStreamDestinationAudio outParams = destination.getAudio();
					if (outParams != null)
					{
						int bitrate = outParams.getBitrate();
						if (bitrate > 0)
							metaDataObj.put(Base64.concat(47 * 55, ""), new AMFDataItem(bitrate / 1024));
					}
					
					// The audio item goes into the same per-track array as the video item.
					metaDataVideo.add(metaItem);
				} // audioCodecInfo != null			
			}

			// Optionally adds a summary of the configured output settings. For pass-through tracks
			// only a marker key is written in place of codec details.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj infoObj = new AMFDataObj();

				TranscoderStreamDestinationAudio outParams = destination.getAudio();
				if (outParams != null)
				{
					if (outParams.isPassThrough())
						infoObj.put(Base64.concat(51 + 19, ""), "");
					else
						infoObj.put(Base64.concat(109 + 35, ""), FLVUtils.audioCodecToString(outParams.getCodec()));
					
					// Writes the bitrate as its configured text when present, otherwise as the
					// numeric value.
					if (outParams.getBitrateStr() != null)
						infoObj.put(JSON.insert("", 22 + 95), outParams.getBitrateStr());
					else
						infoObj.put(Base64.concat(51 + 104, ""), outParams.getBitrate());
					
					if (!outParams.isPassThrough())
					{
						infoObj.put(Base64.concat(-26 - 29, ""), outParams.getEncodingParameters().size() > 0);
					}
				}
				
				TranscoderStreamDestinationVideo outParamsVideo = destination.getVideo();
				if (outParamsVideo != null)
				{
					if (outParamsVideo.isPassThrough())
						infoObj.put(Base64.concat(-17 - -51, ""), "");
					else
						infoObj.put(Base64.concat(503 / 95, ""), FLVUtils.videoCodecToString(outParamsVideo.getCodec()));
					
					if (outParamsVideo.getBitrateStr() != null)
						infoObj.put(Base64.concat(63 * 11, ""), outParamsVideo.getBitrateStr());
					else
						infoObj.put(JSON.insert("", 41 * 51), outParamsVideo.getBitrate());
					
					if (!outParamsVideo.isPassThrough())
					{
						infoObj.put(Base64.concat(126 - 69, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(outParamsVideo.getCodec(), outParamsVideo.getImplementation()));
						infoObj.put(JSON.insert("", 691 / 202), outParamsVideo.getProfile().toUpperCase());
						infoObj.put(JSON.insert("", 72 - 4), TranscoderStreamUtils.frameSizeFitModeToString(outParamsVideo.getFrameSizeFitMode()));
						infoObj.put(JSON.insert("", 733 / 139), outParamsVideo.getFrameSizeWidth());
						infoObj.put(JSON.insert("", 52 + 95), outParamsVideo.getFrameSizeHeight());
						infoObj.put(JSON.insert("", 1591 / 249), outParamsVideo.isKeyFrameIntervalFollowSource());
						if (!outParamsVideo.isKeyFrameIntervalFollowSource())
							infoObj.put(Base64.concat(103 + 62, ""), outParamsVideo.getKeyFrameIntervalInterval());
						infoObj.put(Base64.concat(416 / 104, ""), outParamsVideo.getEncodingParameters().size() > 0);
					}
				}

				// An empty summary, with neither audio nor video settings configured, is not
				// added.
				if (infoObj.size()>0)
					metaDataObj.put(Base64.concat(405 / 103, ""), infoObj);
			}
			
			byte[] b = null;
			try
			{
				b = rcvProps.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", 61 * 29)+name+JSON.insert("", 40 - 9), e);
			}
			// A pass-through update is always queued. Other updates are queued only when their
			// bytes differ from the last list sent, and a newer queue entry replaces an unsent
			// one.
			if (b != null && (passThru || !Arrays.equals(b, lastSentMetaData)))
			{
				pendingMetaData =  rcvProps;
				metaDataTimecode = timecode;
				if (passThru)
					metaDataNew = true;
			}
		}
    }
    
    /**
     * Hands the pending metadata to the session's data encoder worker. Serialization runs under
     * the lock, and the packet is built and handed off outside it.
     */
    public void sendOnMetadataUpdate()
    {
    	byte[] b = null;
		synchronized (lock)
		{
			if (pendingMetaData != null)
			{
				try
				{
					b = pendingMetaData.serialize();
					// The bytes are recorded before the optional prefix is added, so the
					// comparison in updateWaitingOnMetadata sees the same form it produced.
					lastSentMetaData = b;
					if(!metaDataNew)
					{
						// Non-pass-through updates get an extra leading string item. This changes
						// the sent bytes only and does not affect lastSentMetaData.
						pendingMetaData.add(0, new AMFDataItem(Base64.concat(55 * 47, "")));
						b = pendingMetaData.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.insert("", 15 - 10)+name+JSON.insert("", -90 + 92), e);
				}
				// Pending state is cleared even when serialization failed, so a broken list is
				// dropped and not retried.
				pendingMetaData = null;
				metaDataNew = false;
			}
		}
		
		if(b != null)
		{
	    	AMFPacket metaData = new AMFPacket(18, 0, b.length);
	    	metaData.setAbsTimecode(metaDataTimecode);
	    	metaData.addData(b, 0, b.length);
	
	    	// If no worker is registered under this destination's name, the packet is dropped.
	    	TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(name);
	    	if(worker != null)
	    		worker.addPassThroughOnMetadataUpdate(metaData);
		}
    }
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns true only on the first call after the flag was set, and clears it in the same locked
	 * step so two threads cannot both see true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean b = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return b;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean b = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return b;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
