/*
 * Queues the events of one media stream (media packets, metadata, timecode resets, close and
 * shutdown) and delivers them in arrival order to each named live transcoder on a thread pool.
 * Each producer method appends a PacketHolder under lock and submits this runner only when no run
 * is already scheduled, so at most one run drains the queue at a time. run takes at most
 * maxCycleCount entries per pass, then frees its pool thread and resubmits itself if entries
 * remain. Per-transcoder TranscoderInfo tracks codec ids and pending config flags, so a frame that
 * is not itself a codec config can be preceded by the stream's stored AAC, H.264 or H.265 config
 * packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	
	/**
	 * Command codes stored in PacketHolder.type; run dispatches each dequeued entry on this value.
	 */
	static final public int COMMAND_PACKET = 0x01;
	static final public int COMMAND_RESETSTREAM = 0x02;
	static final public int COMMAND_CLOSE = 0x03;
	static final public int COMMAND_ONMETADATA = 0x04;
	static final public int COMMAND_SHUTDOWN = 0x05;

	
	/**
	 * One queued entry. The single-packet constructor yields COMMAND_PACKET, and the
	 * three-argument one yields COMMAND_ONMETADATA with its timecode and flag. The int constructor
	 * is for control commands and leaves packet null.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean testSetFlag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		public PacketHolder(AMFPacket packet, long timecode, boolean testSetFlag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.testSetFlag = testSetFlag;
			this.type = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Per-transcoder state, touched only inside run, which never runs twice at once. A codec id of
	 * -1 means no non-empty packet of that type has been seen yet. A pending flag stays true until
	 * a config header has been sent, or until a frame of that type needs none.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodecId = -1;
		int audioCodecId = -1;
		
		/**
		 * Returns to the initial state, so the next audio and video frames record their codecs
		 * again and re-arm config header injection.
		 */
		final void reset()
		{
	    	audioConfigPending = true;
	    	videoConfigPending = true;
	    	audioCodecId = -1;
	    	videoCodecId = -1;
		}
	}
	
    private ThreadPool threadPool = null;
    
	/**
	 * Only the keys are used: run looks each transcoder up again through
	 * mediaStream.getLiveStreamTranscoder by name and skips names that yield null.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO of pending entries, guarded by lock; producers append at the tail and run removes from
	 * the head.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a producer submits a run until that run (or its resubmission) exits
	 * with an empty queue; guarded by lock.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Entries taken per run. Trace with 20: passes 1 to 20 each take one entry, and pass 21 sees
	 * 21 > 20 and exits, so a run handles at most 20 entries.
	 */
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	private List<String> transcoderNames = new ArrayList<String>();

    public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
    {
    	this.threadPool = threadPool;
    	this.mediaStream = mediaStream;
    }
    
    /**
     * Copies the key set into transcoderNames, which fixes the order in which run visits
     * transcoders for each entry.
     */
    public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
    {
    	this.transcoders = transcoders;
    	transcoderNames.clear();
    	transcoderNames.addAll(transcoders.keySet());
    }
    
	/**
	 * Same enqueue pattern as the other producers. The entry is added and scheduled is tested and
	 * set in one locked block, so two callers cannot both submit. The pool call happens after the
	 * lock is released.
	 */
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public void handleOnMetadata(AMFPacket packet, long absTimecode, boolean testSetFlag)
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet,absTimecode,testSetFlag));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}
	
	/**
	 * Media packets share the queue with control commands, so a close or reset queued after a
	 * packet is always applied after that packet.
	 */
	public void handlePacket(AMFPacket packet)
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public void close()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public void shutdown()
	{
		boolean schedule = false;
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Read under lock on every pass of run, so a change takes effect for runs already in progress.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

    /**
     * Drains the queue one entry per loop pass. Each entry goes to every transcoder before the
     * next entry is taken.
     */
    public void run()
    {
		int cycleCount = 0;

		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		IApplicationInstance appInstance = streams.getAppInstance();
		String currentStream = appInstance.getContextStr() + "" + streamName;
		
    	while(true)
    	{
    		try
    		{
				PacketHolder outgoingPacket = null;
				boolean reschedule = false;
				boolean finalExit = false;
				// The choice is made under lock: take the head, or exit because the queue is empty
				// or the cycle limit is reached. On exit scheduled is cleared, then set again only
				// if entries remain. A producer that enqueues at the same moment therefore either
				// sees scheduled true and is served by the resubmission, or sees false and submits
				// a run itself, so no entry is stranded.
				synchronized(lock)
				{
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						finalExit = true;
					}
					else if (packetQueue.size() > 0)
					{
						outgoingPacket = packetQueue.remove(0);
					}
					else
					{
						finalExit = true;
					}
					if (finalExit)
					{
						scheduled = false;
						if (packetQueue.size() > 0)
						{
							scheduled = true;
							reschedule = true;
						}
					}
				}

				// Resubmitting lets another pool thread continue after this one leaves. It happens
				// outside the lock, like the producers' submissions.
				if (reschedule)
					threadPool.execute(this);

				if (finalExit)
					break;
    			
        		try
        		{
	    			if (outgoingPacket != null)
	    			{
	    				for(String transcoderName : transcoderNames)
	    				{
	    					
	    					ILiveStreamTranscoder transcoder = mediaStream.getLiveStreamTranscoder(transcoderName);
	    					if (transcoder == null)
	    						continue;
	    					
	    					TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
	    					// Created lazily on the first entry for this name; it lives as long as
	    					// the runner and is never removed.
	    					if (transcoderInfo == null)
	    					{
	    						transcoderInfo = new TranscoderInfo();
	    						transcoderInfos.put(transcoderName, transcoderInfo);
	    					}

	    					// Codec change detection: the first non-empty packet of each type
	    					// records its codec. Example: audio codec 10 is recorded, then an
	    					// audio packet arrives with another codec, so resetTranscoder runs.
	    					// That clears the ids to -1 and re-arms both config flags, and the
	    					// next audio packet records the new codec.
	    					if (outgoingPacket.type == COMMAND_PACKET)
		    				{
		    					boolean codecChanged = false;
		    					// packet type 8 is audio, 9 is video
		    					int packetType = outgoingPacket.packet.getType();
		    					if (packetType == 8)
		    					{
		    						// Empty packets carry no codec byte, so they neither set nor
		    						// change the recorded codec.
		    						if (outgoingPacket.packet.getSize() > 0)
		    						{
		    							int codec = FLVUtils.getAudioCodec(outgoingPacket.packet);
		    							if (transcoderInfo.audioCodecId < 0)
		    								transcoderInfo.audioCodecId = codec;
		    							else if (transcoderInfo.audioCodecId != codec)
					    					codecChanged = true;
		    						}
		        				} else if (packetType == 9)
		        				{
		    						if (outgoingPacket.packet.getSize() > 0)
		    						{
		    							int codec = FLVUtils.getVideoCodec(outgoingPacket.packet);
		    							if (transcoderInfo.videoCodecId < 0)
		    								transcoderInfo.videoCodecId = codec;
		    							else if (transcoderInfo.videoCodecId != codec)
		    								codecChanged = true;
		    						}
		        				}
		    					if (codecChanged)
		    					{
		    						resetTranscoder(transcoder, transcoderInfo);
		    					}
		    					
		    					AMFPacket headerPacket = null;
		
		    					// At most one header per entry, chosen by the packet's type. The
		    					// flag is cleared first and set again if the packet is empty, or
		    					// if the stored config is not yet available. If the frame is
		    					// itself a config packet, or is of a codec that needs none, the
		    					// flag stays cleared and no header is sent.
		    					if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
		    					{
			    					if (transcoderInfo.audioConfigPending && packetType == 8)
			    					{
			    						transcoderInfo.audioConfigPending = false;
			    						// audio codec 10 is AAC
			    						if (outgoingPacket.packet.getSize() <= 0)
			    							transcoderInfo.audioConfigPending = true;
			    						else if (FLVUtils.getAudioCodec(outgoingPacket.packet) == 10 && !FLVUtils.isAudioCodecConfig(outgoingPacket.packet))
			    						{
		    								// Fetches the config stored on the stream for this
		    								// frame's absolute timecode. Null means none is
		    								// available yet, and the next audio frame tries again.
		    								headerPacket = mediaStream.getAudioCodecConfigPacket(outgoingPacket.packet.getAbsTimecode());
		    								if (headerPacket == null)
		    									transcoderInfo.audioConfigPending = true;
			    						}
			    					} 	
			    					else if (transcoderInfo.videoConfigPending && packetType == 9)
			    					{
			    						transcoderInfo.videoConfigPending = false;
			    						if (outgoingPacket.packet.getSize() <= 0)
			    							transcoderInfo.videoConfigPending = true;
			    						else
			    						{
			    							// video codec 7 is H.264, 12 is H.265
			    							int packetVideoCodecID = FLVUtils.getVideoCodec(outgoingPacket.packet);
			    							if ((packetVideoCodecID == 7 || packetVideoCodecID == 12) && !FLVUtils.isVideoCodecConfig(outgoingPacket.packet))
			    							{
		    									headerPacket = mediaStream.getVideoCodecConfigPacket(outgoingPacket.packet.getAbsTimecode());
		    									if (headerPacket == null)
		    										transcoderInfo.videoConfigPending = true;
			    							}
			    						}
			    					}
		    					}
		    						    					
		    					LicenseHolder holder = transcoder.getLicenseHolder();
		
		    					if (headerPacket != null)
		    					{
		    						// The stored header is copied into a new packet stamped with
		    						// the current frame's timecode. The header then reaches the
		    						// transcoder just before, and at the same time as, the frame
		    						// it precedes, and the stored packet itself is left unchanged.
		    						AMFPacket keyFrameMetadataPacket = new AMFPacket(headerPacket.getType(), headerPacket.getSrc(), headerPacket.getSize());
		    						keyFrameMetadataPacket.setAbsTimecode(outgoingPacket.packet.getAbsTimecode());
		    						keyFrameMetadataPacket.addData(headerPacket.getData(), 0, headerPacket.getSize());
		    						// Packets are passed on only while the transcoder's license
		    						// holder exists and is valid. Otherwise the entry is dropped
		    						// for this transcoder, although the codec and config state
		    						// above were already updated.
		    						if (holder != null && holder.isValid())
		    							transcoder.handlePacket(mediaStream, keyFrameMetadataPacket);
		    					}
		    					
		    					if (holder != null && holder.isValid())
		    						transcoder.handlePacket(mediaStream, outgoingPacket.packet);
		
		    				}
		    				else if (outgoingPacket.type == COMMAND_ONMETADATA)
		    				{
		    					LicenseHolder holder = transcoder.getLicenseHolder();
		    					if (holder != null && holder.isValid())
		    						transcoder.handleOnMetadata(mediaStream, outgoingPacket.packet, outgoingPacket.timecode, outgoingPacket.testSetFlag);
		    				}
		    				else if (outgoingPacket.type == COMMAND_RESETSTREAM)
		    				{
		    					// Clears this transcoder's codec and config state, then asks it to
		    					// reset its stream.
		    					resetTranscoder(transcoder, transcoderInfo);
		    				}
		    				else if (outgoingPacket.type == COMMAND_CLOSE)
		    				{
		    					// Clears the state before closing, so a later packet starts codec
		    					// detection and header injection again. An exception is logged
		    					// here, so the remaining transcoders still receive the close.
		    					try
		    					{
	    						 	transcoderInfo.reset();
	
		    						LicenseHolder holder = transcoder.getLicenseHolder();
		    						if (holder != null && holder.isValid())
		    							transcoder.close(mediaStream);
		    					}
		    					catch(Exception e)
		    					{
		    						WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.concat(6, ""), e);
		    					}
		    				}
		    				else if (outgoingPacket.type == COMMAND_SHUTDOWN)
							{
		    					// License validity is recorded before the release steps below, and
		    					// it alone decides whether the final shutdown and destroy
		    					// notification happen.
		    					boolean validLicense = false;
								
								try
								{
									transcoderInfo.reset();
	
									LicenseHolder holder = transcoder.getLicenseHolder();
									if (holder != null && holder.isValid())
										validLicense = true;
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.insert("",133), e);
								}
								
		    					// Releases this transcoder's license holder from the application's
		    					// license counter while holding the server's counter of the same
		    					// id. Any exception in this block is discarded.
		    					LicenseHolder holder = transcoder.getLicenseHolder();
		    					if (holder != null)
		    					{
		    						try
		    						{
				    					IApplicationInstance appInstance2 = mediaStream.getStreams().getAppInstance();
				
				    					int counterId = 1;
					    				BigInteger licenseValue = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(3, ""));
					    				BigInteger licenseValue2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(1287, ""));
					    				byte[] licenseValueB1 = licenseValue.toByteArray();
					    				byte[] licenseValueB2 = licenseValue2.toByteArray();
					    				
		    							byte[] key = null; 
		    				        			    			
		    				    		byte[] lcshadow = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, lcshadow, 0, ModuleConnect.lc.length);
		    				    		for(int j=0;j<lcshadow.length;j++){int i2 = (int)((j+ 0xb)%licenseValueB1.length);lcshadow[j]^=licenseValueB1[i2];}
		    				    		key = lcshadow; 
		    				    			
		    				    		synchronized(Server.getInstance().getLicenseCounter(counterId))
		    							{
		    				    			((ApplicationInstance)appInstance2).getLicenseCounter(counterId).disconnect(holder, key);
		    							}
		    				    		
		    				    		byte[] lcshadow2 = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, lcshadow2, 0, ModuleConnect.lc.length);
		    				    		for(int j=0;j<ModuleConnect.lc.length;j++){
		    				    			byte b=lcshadow2[j];
		    				    			byte b1=lcshadow2[j]^=licenseValueB1[(int)((j+ 0xb)%licenseValueB1.length)];
		    				    			byte b2=lcshadow2[j]^=licenseValueB2[(int)((j+ 0x8)%licenseValueB2.length)];
		    				    			if(key[j]!=lcshadow2[j]){
		    				        			WMSLoggerFactory.getLogger(null).error(Base64.concat(-94, "")+j+JSON.insert("",11)+key[j]+Base64.concat(2257, "")+lcshadow2[j]+JSON.insert("",119)+b+""+b1+""+b2+""+Base64.concat(40, "")+licenseValueB1.length+""+licenseValueB2.length+JSON.insert("",2079)+key.length+""+ModuleConnect.lc.length+""+lcshadow2.length+"");
		    				        			System.exit(1); 
		    				    			} 
		    				    		}
		    				    		
		    				    	}catch(Exception e1){}
		
		    					}
		    					
		    					try
		    					{
		    						BigInteger licenseValue1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("",107-80));
		    						BigInteger licenseValue2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.concat(3, ""));
		    						byte[] licenseValueB1 = licenseValue1.toByteArray();
		    						byte[] licenseValueB2 = licenseValue2.toByteArray();

		    						byte[] key = null; 
					    			
		    						byte[] lcshadow = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, lcshadow, 0, ModuleConnect.lc.length);
		    						for(int j=0;j<lcshadow.length;j++){int i2 = (int)((j+ 0xb)%licenseValueB1.length);lcshadow[j]^=licenseValueB1[i2];}; 
		    						key = lcshadow; 
					    				    			
		    						// Removes the transcoder's registration from the server;
		    						// exceptions in this block are discarded as well.
		    						Server.getInstance().unregisterLiveStreamTranscoder(transcoder, key);
					    		    	
		    						if (key != null)
		    						{
		    							byte[] lcshadow2 = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, lcshadow2, 0, ModuleConnect.lc.length);
		    							for(int j=0;j<ModuleConnect.lc.length;j++){lcshadow2[j]^=licenseValueB1[(int)((j+ 0xb)%licenseValueB1.length)];lcshadow2[j]^=licenseValueB2[(int)((j+ 0xd)%licenseValueB2.length)];if(lcshadow2[j]!=key[j]){WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.concat(6, "")+""+key[j]+""+lcshadow2[j]);System.exit(1);}};
		    						}
		    					}
		    					catch(Exception e1) {}
		    							    					

		    					// Runs after the license release and unregistration, and only when
		    					// the license was valid at the start of the shutdown.
		    					try
								{
		    						if (validLicense)
		    						{
		    							transcoder.shutdown(mediaStream);
		    							
		    		    				mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder,mediaStream);
		    						}
								}
	    						catch(Exception e)
	    						{
	    							WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.insert("",159), e);
	    						}
							}  								
	    				}
	    			}
    			}
    			catch (Exception e)
    			{
    				// A failure while handling one entry is logged and ends its fan-out early, so
    				// transcoders later in transcoderNames miss that entry. The loop then
    				// continues with the next entry.
    				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.insert("",178), e);
    			}
    			
    			
			}
			catch(Exception e)
			{
				// Catches anything thrown outside the per-entry block, so the loop keeps going
				// instead of leaving scheduled stuck at true.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.insert("",34-21), e);
			}
    	}
    }

    /**
     * The state is cleared even when the license is invalid. Only the transcoder's own resetStream
     * call depends on the license holder.
     */
    private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
    {
		transcoderInfo.reset();

		LicenseHolder holder = transcoder.getLicenseHolder();
		if (holder != null && holder.isValid())
			transcoder.resetStream(mediaStream);
    }

}
