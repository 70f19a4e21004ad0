/*
 * Writes a stream's buffered audio, video and data packets into an FLV file, one batch per
 * writePackets call, with the parent stream supplying the target file and the append setting. A
 * call with newFile set prepares the file by appending, versioning or deleting it, and resets the
 * timecode state. When not appending, it also writes a header, which may carry the first data
 * packet enriched with extra metadata. Packets then go either straight to FLVUtils.writePackets
 * or, in wait-for-key-frame mode, through an interleaved loop that holds back frames until the
 * first video key frame and rebases timecodes. A call with complete set patches the header flags
 * and the duration into the file and notifies the application once per file.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes shared with FLVUtils; all three slots are seeded with the same start
	 * value, and in normal mode the largest of them becomes the duration.
	 */
	protected long currentTCs[] = new long[3];
	protected long duration = 0;
	protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
	protected boolean versionFile = false;
	
	/**
	 * Set by callers; it only takes effect on the next call that opens a new file.
	 */
	protected boolean waitForVideoKeyFrame = false;
	/**
	 * While true, audio packets are dropped, except that the latest config packet is kept to be
	 * written later.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	protected long waitForKeyDuration = 0;
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;	
	protected boolean notifyWriteComplete = true;
    protected boolean hasAudio = false;
    protected boolean hasVideo = false;
    /**
     * Header flag bits read from an existing file when appending; they are OR-ed with the newly
     * computed bits on completion, so earlier audio/video bits are kept.
     */
    protected byte audioVideoFlags = 0;

	public MediaWriterFLV()
	{
	}

	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
            
	/**
	 * The lists are parallel: each buffer list pairs index by index with its timecode list. The
	 * metadata packet is removed from them, and in key-frame mode they are all cleared. Exceptions
	 * while writing are logged rather than thrown, and the completion step still runs afterwards.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataIndexes, boolean newFile, boolean complete)
	{
		File streamFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();
		
		if(newFile)
		{
			long tc = 0;
			
			if(streamFile.exists())
			{
				if(append)
				{
					// Continuing from the file's last timecode keeps appended tags after the
					// existing ones, e.g. last tag at 12000 gives new timecodes starting at 12000.
					tc = FLVUtils.getLastTC(streamFile);
					audioVideoFlags = FLVUtils.getHeaderFlags(streamFile);

				}
				else if(versionFile)
				{
					FileUtils.versionFile(streamFile);
				}
				else
				{
					try
					{
						streamFile.delete();
					}
					catch(Exception e)
					{
					}
				}
			}
			else
			{
				// With no existing file there is nothing to append to, so the stream is opened
				// fresh and a header is written.
				append = false;
			}

			currentTCs[0] = tc;
			currentTCs[1] = tc;
			currentTCs[2] = tc;
			
			// Base that all rebased timecodes in key-frame mode are offset by.
			waitForKeyStartTC = tc;
		
			// Re-arms the one-time completion notification for the new file.
			notifyWriteComplete = true;
		}
		else
		{
			// Later batches always extend the file opened by the newFile call.
			append = true;
		}
		
		if (newFile && waitForVideoKeyFrame)
		{
			// Audio is held back only when this batch has more than two video buffers.
			audioWaitForVideoKeyFrame = videoBuffers.size() > 2;
			waitForKeyFrameMode = true;
		}
		
		
		try 
		{
			// These checks only log; the open below still runs, and any failure lands in the catch
			// at the end.
			if(streamFile.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.insert("", 123 + 101) + streamFile.getPath());
			else if(!streamFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.insert("", 15 + 112) + streamFile.getParentFile().getPath());
			else if(streamFile.exists() && !streamFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.insert("", 53 - -45) + streamFile.getPath());

			FileOutputStream flvwriter = new FileOutputStream(streamFile, append);
			
			if(newFile)
			{

				int frameWidth = -1;
				int frameHeight = -1;
				String encoder = null;
				
				if(!append)
				{
					boolean writeHeader = true;

					// Only the first data packet is examined as a metadata candidate; any parse
					// failure is swallowed and a default header is written instead.
					if(dataBuffers.size() > 0)
					{
						try
						{
							ByteBuffer buf = (ByteBuffer)dataBuffers.get(0);
							if(buf != null)
							{
								AMFDataList dataList = new AMFDataList(buf);
								if(dataList != null && dataList.size() >= 2)
								{
									String name = dataList.getString(0);
									if(name != null)
									{
										// A matching leading name is stripped so the next element
										// is treated as the packet's name.
										if(name.equalsIgnoreCase(JSON.insert("", 604 / 98)))
										{
											dataList.remove(0);
											name = dataList.getString(0);
										}
										
										if(name.equalsIgnoreCase(Base64.concat(122 + 69, "")))
										{
											AMFDataMixedArray dataArray = (AMFDataMixedArray)dataList.get(1);
											if(dataArray != null)
											{
												
												// Each key is added only when missing, so values
												// already in the packet win over these defaults.
												if(!dataArray.containsKey(JSON.insert("", 10 + 40)))
												{
													dataArray.put(JSON.insert("", 928 / 195), new AMFDataItem(0.0));
												}
												
												if(!dataArray.containsKey(Base64.concat(93 + 74, "")))
												{
													Date now = new Date();
													String creationDate = FastDateFormat.getInstance(JSON.insert("", 25 - -42), SystemUtils.defaultTimeZone, Locale.US).format(now);
													dataArray.put(JSON.insert("", 25 * 13), new AMFDataItem(creationDate));
												}

												// Width, height and encoder are added only when
												// known, meaning a dimension of at least 0 or a
												// non-null encoder.
												if(!dataArray.containsKey(JSON.insert("", 971 / 211)) && frameHeight >= 0)
												{
													dataArray.put(Base64.concat(14 + 1, ""), new AMFDataItem(frameHeight));
												}

												if(!dataArray.containsKey(Base64.concat(25 - 20, "")) && frameWidth >= 0)
												{
													dataArray.put(JSON.insert("", 57 * 21), new AMFDataItem(frameWidth));
												}

												if(!dataArray.containsKey(Base64.concat(13 * 23, "")) && encoder != null)
												{
													dataArray.put(JSON.insert("", 25 * 11), new AMFDataItem(encoder));
												}

												if (parent != null)
												{
													// Lets the application add entries to extraMetadata
													// before they are merged.
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
												}

												if(extraMetadata != null)
												{
													Object objValue[] = new Object[1];
													Iterator<String> it = extraMetadata.keySet().iterator();
													while(it.hasNext())
													{
														String key = it.next();
														objValue[0] = extraMetadata.get(key);
														// Values are converted one at a time; a value that
														// fails to convert is skipped, while converted
														// values overwrite same-named keys in the packet.
														AMFData[] outValue = AMFUtils.convertParams(objValue);
														if(outValue != null)
														{
															dataArray.put(key, outValue[0]);
														}
													}
												}
												
												byte[] buffer = dataList.serialize();
												int amfVersion = 18;
												int dataLength = buffer.length;
												FLVUtils.writeShortHeader(flvwriter);
												// Written at timecode 0 with tag type 18 (script
												// data), in place of the default header.
												FLVUtils.writeChunk(flvwriter, ByteBuffer.wrap(buffer), dataLength, 0L, (byte)amfVersion);

												writeHeader = false;
												
												// Removed from every parallel list so it is not
												// written twice and the lists stay aligned.
												dataBuffers.remove(0);
												dataTimecodes.remove(0);
												if(dataIndexes != null)
													dataIndexes.remove(0);

											}
										}
									}								
								}
							}
						}
						catch(Exception e)
						{}
						
					}
					
					if(writeHeader) 
						FLVUtils.writeHeader(flvwriter, 0.0, frameWidth, frameHeight, encoder, extraMetadata);
					
					boolean hasFirstAudio = true;
					
					if(audioBuffers.size() != 0)
					{
						Object objAudioBuf = audioBuffers.get(0);		
						ByteBuffer audioBuf = (ByteBuffer)objAudioBuf;
						
						long audioTC = ((Long)audioTimecodes.get(0)).longValue();
						
						// An empty audio buffer at timecode 0 is taken as already marking the
						// audio start, so no extra empty tag is written.
						if(audioTC == 0 && audioBuf.limit() == 0)
							hasFirstAudio = false;
					}
					
					if(hasFirstAudio)
					{
						hasAudio = true;
						// Writes an empty audio tag at the start timecode; this also happens when
						// the batch has no audio at all.
						FLVUtils.writeChunk(flvwriter, null, 0, currentTCs[0], (byte)8);
					}
				}
			}
			
			if (waitForKeyFrameMode)
			{
				// Merges all three streams into one list; the caller's lists are then cleared
				// because their contents are consumed here.
				List<AMFPacket> intetleavedPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataIndexes, currentTCs);

				audioBuffers.clear();
				videoBuffers.clear();
				dataBuffers.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				dataTimecodes.clear();
				if(dataIndexes != null)
					dataIndexes.clear();

				for(AMFPacket packet : intetleavedPackets)
				{
					// Rebasing example: with firstRealFrameTC at 0, a first frame at 5000 sets it
					// to 5000 and is written at 0 + waitForKeyStartTC; a later frame at 5040 is
					// written at 40 + waitForKeyStartTC.
					long ts = packet.getAbsTimecode() - firstRealFrameTC;
					if (ts < 0) ts = 0;
					int size = packet.getSize();
					int type = packet.getType();

					int b0 = size > 0 ? packet.getFirstByte() : 0;

					if (type == 8)
					{
						if (audioWaitForVideoKeyFrame)
						{
							if (size > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(b0);
								int audioPacketType = packet.getSecondByte();
								// Codec 10 with packet type 0 is the AAC sequence header in FLV;
								// only the newest one is kept.
								if (audioCodec == 10 && audioPacketType == 0)
								{
									// don't save the audio config until we hit a video key frame
									audioCodecConfig = packet;
								}
							}
							continue;
						}

						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = ts;
							ts = 0;
							hitFirstRealFrame = true;
						}


						// A held config packet is written just before the first audio that passes,
						// at the same timecode.
						if (audioCodecConfig != null)
						{
							writePacket(flvwriter, audioCodecConfig, ts + waitForKeyStartTC);
							audioCodecConfig = null;
						}
						writePacket(flvwriter, packet, ts + waitForKeyStartTC);
						waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
						hasAudio = true;
					}

					else if (type == 9)
					{
						if (size >= 2)
						{
							int b1 = packet.getSecondByte();
							// Two-byte video packets matching these header values are dropped and
							// never written.
							if (size == 2 && (b0 & 80) == 80 && (b1 == 0 || b1 == 1))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

						// Until the first key frame, non-key video is discarded and only the
						// latest codec config is kept. The key frame then also releases audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (size > 1)
								{
									FLVUtils.getVideoCodec(b0);
									if (FLVUtils.isVideoCodecConfig(b0, packet.getSecondByte()))
									{
										// don't save the video config until we hit a video key frame
										videoCodecConfig = packet;
									}
								}
								continue;
							}
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = ts;
							ts = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							writePacket(flvwriter, videoCodecConfig, ts + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(flvwriter, packet, ts + waitForKeyStartTC);
						waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
						hasVideo = true;
					} 
					
					else if (type == 18 || type == 15)
					{
						if (!hitFirstRealFrame)
						{
							firstRealFrameTC = ts;
							ts = 0;
							hitFirstRealFrame = true;
						}

						// Data packets carry their own cue-point timecode, so it is rewritten to
						// match the tag timecode; if the update returns null, the original packet
						// is kept.
						AMFPacket mappedPacket = FLVUtils.updateOnCuePointTimecode(packet, ts + waitForKeyStartTC);
						if (mappedPacket != null)
							packet = mappedPacket;
						writePacket(flvwriter, packet, ts + waitForKeyStartTC);
						// The largest written timecode becomes the duration in this mode.
						waitForKeyDuration = Math.max(ts + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				
				// Presence flags accumulate across calls and only feed the header flags at
				// completion.
				hasAudio |= audioBuffers != null && !audioBuffers.isEmpty();
				hasVideo |= videoBuffers != null && !videoBuffers.isEmpty();

				// FLVUtils writes and advances currentTCs; the callback rewrites each data
				// buffer's cue-point timecode to the timecode it is written at.
				FLVUtils.writePackets(flvwriter, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataIndexes, currentTCs, new IFLVWriterAdjustTimecode(){
	
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataSize, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, dataSize, timecode);
					}
                        	
				});
				
			}

			flvwriter.flush();
			flvwriter.close();
		} 
		catch (Exception e) 
		{
			// The error is logged with the file path; the completion step below still patches the
			// file.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(JSON.insert("", -11 - -10) + streamFile.getPath(), e);
		}
		
		if(complete)
		{
            // write mediaFlags to header
            byte mediaFlags = 0;
            // FLV header bits: 4 marks audio and 1 marks video, e.g. both streams give 5.
            if (hasAudio)
            	mediaFlags |= 4;
            if (hasVideo)
            	mediaFlags |= 1;
            
			FLVUtils.writeHeaderFlags(streamFile, (byte)(audioVideoFlags | mediaFlags));

			if (waitForKeyFrameMode)
			{
				duration = waitForKeyDuration;
			}
			else
			{
				// For example, timecodes of 9000, 9040 and 8800 give a duration of 9040.
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}
			
			// write duration to file
			FLVUtils.writeDuration(streamFile, duration / 1000.0);
			
			// The flag makes the application hear about each file only once, even if several calls
			// pass complete.
			if(parent != null && notifyWriteComplete)
			{
				this.parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * Writes the packet's whole data buffer, up to its limit, as one tag of the packet's own type
	 * at the given timecode.
	 */
	final private void writePacket(OutputStream out, AMFPacket packet, long ts)
	{
		ByteBuffer buffer = packet.getDataBuffer();
		FLVUtils.writeChunk(out, buffer, buffer.limit(), ts, (byte)packet.getType());		
	}	

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		// Replaces the map used by putMetaData and by header writing; a null map skips the merge
		// step, but putMetaData would then throw.
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Entries apply to the next header written with newFile set, not to an already written file.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
	
    /**
     * Holds the offset used for rebasing in key-frame mode; it is not reset when a new file
     * starts.
     */
    private long firstRealFrameTC = 0;
	}
