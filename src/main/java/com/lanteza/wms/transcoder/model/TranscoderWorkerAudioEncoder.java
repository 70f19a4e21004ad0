/*
 * Runs one audio output rendition of a live transcode as a queued worker. addEncoderFrame and
 * addPassThroughPacket queue decoded frames or untouched packets under the session audio lock, and
 * run drains them. setupEncoder must come first to create the native encoder handle.
 * initializeEncoder then configures the encoder and builds codec private data from its header
 * packets. Each encoded packet goes out as codec id 9 or 10 audio, preceded once per destination
 * by a codec config packet, either through the session's packet sorter when one exists or straight
 * to the destination's publisher under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationAudio streamDestinationAudio = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Native encoder handle. It stays -1 until audioEncoderAdd succeeds in setupEncoder, and every
	 * later native encoder call passes it.
	 */
	private long encoderHandle = -1;
	
	/**
	 * Queue of work items, each holding a decoded frame or a pass-through packet. It is added to
	 * and removed from only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * Copied from the destination in init; run uses disabled to skip encoding while still
	 * releasing decoder frames.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	
	/**
	 * Private data assembled in initializeEncoder from the encoder's header packets. It stays null
	 * when the encoder returned no header bytes, and sendVorbisCodecConfig then omits it.
	 */
	private byte[] codecPrivateData = null;
	private int audioChannels = 0;
	private int sampleFrequency = 0;
	
	private TranscoderSessionAudioEncode sessionAudioEncode = null;

    /**
     * Cleared after the first non-config pass-through packet, so the MP3 layer check in
     * sendPassThroughPacket runs once.
     */
    private boolean firstPacketPending = true;
    private ITranscoderWorkerSorterSender sorterSender = null;
    
	/**
	 * Must run before the other methods: it resolves the session objects for this destination by
	 * name and caches them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestinationAudio)
	{
		this.contextStr = liveStreamTranscoder.getContextStr()+""+streamDestinationAudio.getDestination().getName();
		super.init(liveStreamTranscoder);
		name = streamDestinationAudio.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(name);
        sorterSender = transcodingSession.getSortAdderWorker(name);
		// Adopting sessionAudio's lock means pendingFrames, active and the encode session entries
		// are guarded by that one monitor.
		lock = sessionAudio.getLock();
		passThrough = streamDestinationAudio.isPassThrough();
		disabled = streamDestinationAudio.isDisable();
		
		this.streamDestinationAudio = streamDestinationAudio;
		
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codecId = streamDestinationAudio.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(name);
	}
	
	/**
	 * Applies settings to the native encoder in a fixed order: sample rate, channels, quality,
	 * bitrate, optional library parameters, apply, optional parameter dump, initialize, header
	 * fetch. Each native call returns 0 on success; any other result logs a warning and abandons
	 * the remaining steps. The library-parameter step is the exception and only warns. Requires
	 * encoderHandle from setupEncoder.
	 */
	public void initializeEncoder(int audioChannels, int sampleFrequency)
	{
		long ret = 0;
		try
		{
			// Stored even for pass-through or disabled destinations, since the send and config
			// methods read them for timestamps and codec info.
			this.audioChannels = audioChannels;
			this.sampleFrequency = sampleFrequency;
			
	    	if (streamDestinationAudio.isPassThrough() || streamDestinationAudio.isDisable())
	    		return;
	    	
			long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleFrequency);
			doNativeLogging();
			if (sampleRateResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 25 * 37) + getContextStr() + JSON.insert("", 804 / 115)+sampleRateResult);
				return;
			}

			long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, audioChannels);
			doNativeLogging();
			if (channelsResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(14 - -9, "") + getContextStr() + JSON.insert("", 333 / 65)+channelsResult);
				return;
			}
			
			long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (qualityResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 21 * 49) + getContextStr() + Base64.concat(1583 / 233, "")+qualityResult);
				return;
			}
			
			long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationAudio.getBitrate());
			doNativeLogging();
			if (bitrateResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(102 + 9, "") + getContextStr() + JSON.insert("", 482 / 131)+bitrateResult);
				return;
			}
			
			Map encodingParameters = streamDestinationAudio.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Maps the configured parameters onto native parameter descriptors for this codec
				// and implementation. A null or empty result skips the native call.
				List libraryParameterList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestinationAudio.getCodec(), streamDestinationAudio.getImplementation());
				if (libraryParameterList != null && libraryParameterList.size() > 0)
				{
					TranscoderNativeParameterValue libraryParameters[] = (TranscoderNativeParameterValue[]) libraryParameterList.toArray(new TranscoderNativeParameterValue[libraryParameterList.size()]);
					ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, libraryParameters);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(363 / 59, "") + getContextStr() + JSON.insert("", 39 * 13)+FLVUtils.audioCodecToString(streamDestinationAudio.getCodec())+JSON.insert("", 21 - 10) + ret);
					}
				}
			}
			
			
			long applyResult = nativeSession.audioEncoderApplyParameters(nativeObj, encoderHandle);
			doNativeLogging();
			if (applyResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 101 + 36) + getContextStr() + Base64.concat(769 / 173, "")+applyResult);
				return;
			}
			

			if (streamDestinationAudio.isLogEncodingParameters())
			{
				// Only when logging is requested: reads back the current values of the parameters
				// the implementation lists and logs each one's type, description, group, name and
				// value.
				List libraryParameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestinationAudio.getCodec(), streamDestinationAudio.getImplementation(), true);
				if (libraryParameterList != null && libraryParameterList.size() > 0)
				{
					TranscoderNativeParameterValue libraryParameters[] = (TranscoderNativeParameterValue[]) libraryParameterList.toArray(new TranscoderNativeParameterValue[libraryParameterList.size()]);
					ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, libraryParameters);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(55 - 63, "") + getContextStr() + Base64.concat(49 + 15, "")+FLVUtils.audioCodecToString(streamDestinationAudio.getCodec())+Base64.concat(798 / 197, "") + ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.insert("", 17 * 55) + getContextStr() + Base64.concat(43 - -5, ""));
						for(int i=0; i<libraryParameters.length; i++)
						{
							TranscoderNativeParameterHolder libraryParameter = (TranscoderNativeParameterHolder) libraryParameters[i];
							logger.info(JSON.insert("", 282 / 84)+libraryParameter.dataTypeToString()+Base64.concat(939 / 158, "")+libraryParameter.getDescription());
							logger.info(libraryParameter.getGroupName()+""+libraryParameter.getVariableName()+Base64.concat(32 - -27, "")+libraryParameter.valueToString());
						}
					}
				}
			}
			
			long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initializeResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 123 + 57) + getContextStr() + JSON.insert("", 1183 / 199)+initializeResult);
				return;
			}

			List<TranscoderPacket> codebufs = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, codebufs);
			doNativeLogging();
			
			// This first pass only sums the header lengths to size the buffer.
			int codecConfigSize = 0;
			int codebufnum = 0;
			Iterator<TranscoderPacket> iter = codebufs.iterator();
			while(iter.hasNext())
			{
				TranscoderPacket pkt = iter.next();
				codecConfigSize += pkt.len;
				codebufnum++;
			}
			
			if (codecConfigSize > 0)
			{
				// Layout: one leading byte, two length bytes, then all header payloads back to
				// back. For headers of 30, 3000 and 4000 bytes, the array is 7033 bytes and
				// payloads start at offset 3. Byte 1 is 30 and byte 2 is 3000 & 0xff = 184.
				codecPrivateData = new byte[codecConfigSize+3];
				
				int offset = 3;
				iter = codebufs.iterator();
				while(iter.hasNext())
				{
					TranscoderPacket pkt = iter.next();
					System.arraycopy(pkt.buffer, 0, codecPrivateData, offset, (int)pkt.len);
					offset += pkt.len;
				}
				
				// Only the low 8 bits of the first two lengths are kept, and the last header's
				// length is not stored. Indexing get(1) requires at least two header packets.
				codecPrivateData[0] = (byte)0x2;
				codecPrivateData[1] = (byte)(codebufs.get(0).len&0xff);
				codecPrivateData[2] = (byte)(codebufs.get(1).len&0xff);
				
				// The entry is looked up again by name under the shared lock before the private
				// data and channel/rate info are stored.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(name);
					if (sessionAudioEncode != null)
					{
						sessionAudioEncode.setAudioPrivateData(codecPrivateData);
						sessionAudioEncode.setEncoderAudioInfo(audioChannels, sampleFrequency);
					}
				}
			}
        }
        catch (Exception e)
        {
			// Any exception ends initialization with a warning carrying the last library-parameter
			// result.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -63 - -62)+getContextStr()+JSON.insert("", 1235 / 186) + ret);
        }
	}	
	
	/**
	 * Creates the native encoder for the destination codec unless the destination is pass-through
	 * or disabled. It stores the handle and registers it in the session log context map under a
	 * prefix plus the handle number. The encode session is marked set up and the transcoder
	 * notified in every case, including when the native add fails or throws.
	 */
	public void setupEncoder()
	{
		long ret = 0;

		try
		{
	    	if (!streamDestinationAudio.isPassThrough() && !streamDestinationAudio.isDisable())
	    	{
	    		TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
	    		ret = nativeSession.audioEncoderAdd(nativeObj, streamDestinationAudio.getCodec(), 0, encoderHandleRef);
	    		if (ret != 0)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -64 - 29) + getContextStr() + JSON.insert("", 5 * 37)+ret);
	    		}
	    		else
	    		{
	    			encoderHandle = encoderHandleRef.value;
	    			
	    			transcodingSession.addLogContextMap(Base64.concat(56 - -18, "")+encoderHandle, name);
	    			
	    			doNativeLogging();
	    		}
	    	}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -21 - 37)+getContextStr()+JSON.insert("", 522 / 146) + ret);
        }
	
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}	
	
	/**
	 * Builds a one-line summary of destination name, bitrate and, when codec info is known, codec,
	 * object type, sample rate and channels. Codec ids 10 and 2 show the object type as an AAC
	 * profile name, other codecs as a number. Nothing is logged when getAndSetLogStop returns
	 * true.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = sessionAudioEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(53 * 11, "") + name + JSON.insert("", 125 + 118));
		sb.append(JSON.insert("", 31 * 15)+streamDestinationAudio.getBitrate() + Base64.concat(90 + 8, ""));
		if (mediaCodecInfoAudio != null)
		{
			sb.append(Base64.concat(48 - 14, "")+FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) + Base64.concat(90 + 75, "")+Base64.concat(1108 / 173, "")+((mediaCodecInfoAudio.getCodecId() == 10 || mediaCodecInfoAudio.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(mediaCodecInfoAudio.getAudioObjectType()) : mediaCodecInfoAudio.getAudioObjectType() + "") + Base64.concat(273 / 60, ""));
			sb.append(Base64.concat(28 + 57, "")+mediaCodecInfoAudio.getAudioSampleFrequency() + Base64.concat(25 - -28, ""));
			sb.append(JSON.insert("", 102 - 66)+mediaCodecInfoAudio.getAudioChannels());
		}
		
		if (!streamDestinationAudio.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+sb.toString()+"", null, JSON.insert("", 1264 / 185), "", 200, liveStreamTranscoder.getStreamName());	
	}

	/**
	 * Both add methods queue and call runIfNeeded while still holding lock, so the queue change
	 * and the run check happen together.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

    public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
    {
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
    }

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even with frames still queued.
			if (!active)
				return false;
			return (pendingFrames.size()>0);
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwards an untouched packet. With a packet sorter, it is wrapped at the packet's absolute
	 * timecode and handed to the sorter; otherwise it goes straight to the publisher, or is
	 * dropped when there is none. Returns true once forwarding completes without an exception,
	 * whether or not a publisher existed.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean success = false;
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				// 8 is the FLV tag type for audio.
				TranscoderPacketSorterHolder packet = new TranscoderPacketSorterHolder(sorterSender, 8 ,amfPacket.getAbsTimecode(),null);
				packet.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				sorter.addAudioPacket(name, packet);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(amfPacket.getData(),0,amfPacket.getSize(),amfPacket.getAbsTimecode());
				}
			}
			success = true;
			
	    	/*
	    	 *  Warn once if passed-through MP3 audio is not Layer 3.
	    	 */
			if (firstPacketPending && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
		        // Codec 2 is MP3 in FLV audio; layers below 3 are reported.
		        if (FLVUtils.getAudioCodec(amfPacket) == 2)
		        {
		        	int layer = FLVUtils.getAudioMP3Layer(amfPacket);
		        	if (layer < 3)
    	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(40 - -13, "") + getContextStr() + Base64.concat(54 - 28, "")+layer+JSON.insert("", -13 - -57));
	            }
		        firstPacketPending = false;
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 53 * 17)+getContextStr() + JSON.insert("", 19 + 12), e);
		}
		
		return success;
	}
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * With preData null, packet is an encoded frame: its first 7 bytes, the header
	 * sendAACCodecConfig parses, are skipped, and a two-byte tag header 0xaf 0x01 (AAC, raw frame)
	 * is prepended. With preData given, only preData is sent, and the packet supplies just the
	 * timecode. Publishing errors are logged by the inner catch and still return true.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] preData)
	{
		boolean success = false;
		try
		{
			// More than 7 bytes are required even when preData is supplied, so at least one
			// payload byte follows the skipped header.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return success;
			
			byte preData2[] = null;
			int offset = 0;
			int len = 0;
			if (preData == null)
			{
				preData = packet.buffer;
				offset = 7;
				len = (int)(packet.len - offset);
				preData2 = new byte[2];
				preData2[0] = (byte)0xaf;
				preData2[1] = (byte)0x01;
			}
			else
				len = preData.length;
			
			// packet timecode is in samples; convert to milliseconds
			long ts = (packet.timecode * 10000 + 5) / (sampleFrequency * 10);

			// Example of the conversion above: timecode 1024 at 48000 Hz gives (10240000 + 5) /
			// 480000 = 21 ms after integer division, and 44100 at 44100 Hz gives 1000 ms.
			// sampleFrequency must be non-zero.
			try
			{
                TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
                if (sorter != null)
                {
                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 8, ts, null);
                    if (preData2 != null)
                    	holder.addFragment(preData2, 0, preData2.length);
                    holder.addFragment(preData, offset, len);
                    sorter.addAudioPacket(name, holder);
                }
                else
                {
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The declared length is header plus payload, matching the two
							// addAudioDataInc calls that follow.
							publisher.startAudioData(len+(preData2==null?0:preData2.length), ts);
							if (preData2 != null)
								publisher.addAudioDataInc(preData2, 0, preData2.length);
							publisher.addAudioDataInc(preData, offset, len);
						}
					}
                }
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(53 * 25, "")+getContextStr() + Base64.concat(1044 / 224, ""), e);
			}

			success = true;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(43 * 35, "")+getContextStr() + Base64.concat(3 * 13, ""), e);
		}
		return success;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}	
	
	/**
	 * Same flow as sendAACFrame, with three differences: no header is skipped, the prepended
	 * header is 0x90 0x01 (upper nibble 9, the codec id), and only a null or empty buffer is
	 * rejected. The length sent is the array length, not packet.len.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] preData)
	{
		boolean success = false;
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return success;
			
			byte preData2[] = null;
			if (preData == null)
			{
				preData = packet.buffer;
				preData2 = new byte[2];
				preData2[0] = (byte)0x90;
				preData2[1] = (byte)0x01;
			}
			
			// Same sample-to-millisecond conversion as in sendAACFrame.
			long ts = (packet.timecode * 10000 + 5) / (sampleFrequency * 10);

			try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 8, ts, null);
					if (preData2 != null)
						holder.addFragment(preData2, 0, preData2.length);
					holder.addFragment(preData, 0, preData.length);
					sorter.addAudioPacket(name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(preData.length+(preData2==null?0:preData2.length), ts);
							if (preData2 != null)
								publisher.addAudioDataInc(preData2, 0, preData2.length);
							publisher.addAudioDataInc(preData, 0, preData.length);
						}
					}
				}
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 41 * 19)+getContextStr() + Base64.concat(23 * 51, ""), e);
			}
	
			success = true;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(20 - 10, "")+getContextStr() + Base64.concat(26 - -30, ""), e);
		}
		return success;
	}

	/**
	 * Records codec id 9 info on the encode session and destination, using the stored channels,
	 * sample rate and codecPrivateData. It then sends a WebM-track form of that config whose first
	 * two bytes are overwritten with 0x9f 0x00; the packet only supplies the timestamp. The
	 * sendVorbisFrame result is not checked, so true means the info was recorded and a send was
	 * attempted.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
	    boolean success = false;
		try
		{
	        MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
	        mci.setCodecId(9);
	        mci.setAudioChannels(audioChannels);
	        mci.setAudioSampleFrequency(sampleFrequency);

	        if (codecPrivateData != null)
	            mci.setCodecConfig(codecPrivateData);
	        
	        long ts = (packet.timecode * 10000 + 5) / (sampleFrequency * 10);
	        
	        sessionAudioEncode.setCodecInfo(mci);
			
			sessionDestination.updateEncodeCodecInfoAudio(ts, mci);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);

	        logEncoderInfo();
	        byte[] vorbisCodecConfig = WebMUtils.audioCodecConfigToWebMTrack(mci, 0, 2);
	        vorbisCodecConfig[0] = (byte)0x9f;
	        vorbisCodecConfig[1] = (byte)0x00;
	        
	        sendVorbisFrame(packet, vorbisCodecConfig);

	        success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.concat(167 / 52, "")+getContextStr() + JSON.insert("", -34 - -4), e);
		}
		
		return success;
	}
	

	/**
	 * Parses the header at the start of the encoded packet to learn sample rate and profile, then
	 * builds the two-byte codec config from it. sampleFrequency is overwritten here, so later
	 * timestamps use the rate the encoder's output reports. Returns false when the buffer is null
	 * or cannot be parsed, leaving the config pending for the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
	    boolean success = false;
		try
		{
			if (packet.buffer != null)
			{
	            AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer,0);
	            if (aacFrame != null)
	            {
	        		sampleFrequency = aacFrame.getSampleRate();
	        		
	        		byte[] codecConfig = new byte[2];
	        		AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);

	                MediaCodecInfoAudio mci = new MediaCodecInfoAudio();
	                mci.setCodecId(10);
	                mci.setAudioChannels(audioChannels);
	                mci.setAudioSampleFrequency(aacFrame.getSampleRate());
	                mci.setAudioObjectType(aacFrame.getProfileObjectType());
	                
	                mci.setCodecConfig(codecConfig);

	    	        long ts = (packet.timecode * 10000 + 5) / (sampleFrequency * 10);

	    	        sessionAudioEncode.setCodecInfo(mci);
	    			sessionDestination.updateEncodeCodecInfoAudio(ts, mci);
	    			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, mci);
	                
	                logEncoderInfo();
	                
	        		// Sent as 0xaf 0x00 (AAC sequence header) followed by the config, through
	        		// sendAACFrame's preData path.
	        		byte[] aacCodecConfig = new byte[2+codecConfig.length];
	        		aacCodecConfig[0] = (byte)0xaf;
	        		aacCodecConfig[1] = (byte)0x00;

	        		System.arraycopy(codecConfig, 0, aacCodecConfig, 2, codecConfig.length);
                
	                sendAACFrame(packet, aacCodecConfig);
	                success = true;
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.insert("", 45 * 27)+getContextStr() + Base64.concat(143 / 36, ""), e);
		}

		return success;
	}

	/**
	 * Does nothing when the destination has no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
	            publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}
	
	/**
	 * Drains the queue one holder at a time, taking the lock only to dequeue, so encoding and
	 * sending run unlocked. A pass ends when the worker is inactive, the queue is empty, or
	 * cycleCount exceeds maxCycleCount. Because the check comes before the increment, a
	 * maxCycleCount of 2 lets three frames through. Exceptions are logged and the loop moves to
	 * the next holder.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		TranscoderEncodeFrameHolder holder = null;

		// Read once per pass. The decoder frame counter is reduced modulo this value to pick the
		// buffer slot, so counter 13 with 8 slots encodes slot 5.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

		while(true)
		{
			try
			{
				holder = null;
				
				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount || pendingFrames.size() <= 0)
					{
						// isRunning is cleared first so that runIfNeeded, called under the same
						// lock, sees the worker as idle while frames may still be queued.
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					holder = pendingFrames.remove(0);
					cycleCount++;
				}
				
				if (holder.encoderNextFrame != null)
				{
					boolean doEncode = true;
					if (disabled)
						doEncode = false;
					
					if (doEncode)
					{
						try
						{
							incFrameCount();
							
				    		List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();
							
				    		
				    		// One input frame may yield zero or more encoded packets.
				    		nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, holder.encoderNextFrame.decoderNextFrame%decoderTotalFrames, outputPackets);
				    		doNativeLogging();
				    			
							Iterator<TranscoderPacket> outputPacketIter = outputPackets.iterator();
							while(outputPacketIter.hasNext())
							{
								TranscoderPacket outputPacket = outputPacketIter.next();

								// The config flag lives on the destination and is checked for each
								// packet. It is cleared only when the config was sent or the codec
								// is neither 9 nor 10, so a failed config send is retried with the
								// next packet.
								boolean sendConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendConfig)
								{
									setPublishCodec(codecId);									
									switch(codecId)
									{
										case 9:
											if (sendVorbisCodecConfig(outputPacket))
												sendConfig = false;
											break;
										case 10:
											if(sendAACCodecConfig(outputPacket))
												sendConfig = false;
											break;
										default:
											sendConfig = false;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendConfig);
								}
								
								// Once the flag is clear, the same packet is also sent as a normal
								// frame; for codecs other than 9 and 10 nothing is sent.
								if (!sendConfig)
								{
									switch(codecId)
									{
										case 9:
											sendVorbisFrame(outputPacket);
											break;
										case 10:
											sendAACFrame(outputPacket);
											break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat(37 - -10, "")+getContextStr() + JSON.insert("", 25 * 49), e);
						}
					}

					// Runs even when disabled or when encoding threw, and uses the unreduced
					// counter, so the decoder is told the frame is done.
					audioDecoderWorker.markEncoderFrameDone(holder.encoderNextFrame.decoderNextFrame);
				}

				// Pass-through holders are forwarded unchanged here.
				if (holder.packet != null)
    				sendPassThroughPacket(holder.packet);

				// Called after every holder, whether encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat(737 / 238, "")+getContextStr() + JSON.insert("", 247 / 66), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
