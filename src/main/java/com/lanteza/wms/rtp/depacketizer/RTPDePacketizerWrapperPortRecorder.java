/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, while a record file is open,
 * also appends a copy to that file. startup opens the file, named from the stream name plus the
 * RTP input port, after versioning any existing file; shutdown closes it. Each record is a type
 * marker string, then the packet length and the millisecond offset from the first recorded packet,
 * both encoded by BufferUtils.longToByteArray, then the raw packet bytes. writeLock orders the
 * writes against opening and closing the file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer packetHandler = null;
	private File recordFile = null;
	private RandomAccessFile fileWriter = null;
	/**
	 * Guards fileWriter and startTime across the packet, startup and shutdown calls.
	 */
	private Object writeLock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one timeline.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{}

	@Override
	public WMSProperties getProperties()
	{
		return packetHandler.getProperties();
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return packetHandler.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		packetHandler.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (fileWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if (startTime == -1)
						startTime = time;
					// Example: the first packet at wall time T is stored with offset 0, and one
					// arriving 1500 ms later with 1500.
					time = time - startTime; // store offset
					
					// Marks this record as RTCP so a reader can tell it apart from the RTP marker
					// used in handleRTPPacket.
					String realType = Base64.concat(-18 - -61, "");
					fileWriter.write(realType.getBytes());
					fileWriter.write(BufferUtils.longToByteArray(len));
					fileWriter.write(BufferUtils.longToByteArray(time));
					fileWriter.write(bytes, offset, len);					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 616 / 155)+recordFile+Base64.concat(43 * 45, ""), e);
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Delivery comes before recording, so recording never delays or blocks the depacketizer
		// call.
		packetHandler.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (fileWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long time = System.currentTimeMillis();
					if (startTime == -1)
						startTime = time;
					time = time - startTime; // store offset
					
					String realType = JSON.insert("", 64 + 65);
					fileWriter.write(realType.getBytes());
					fileWriter.write(BufferUtils.longToByteArray(len));
					fileWriter.write(BufferUtils.longToByteArray(time));
					fileWriter.write(bytes, offset, len);					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(38 - -7, "")+recordFile+JSON.insert("", 33 * 21), e);
				}
			}
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		packetHandler.init(rtpContext, depacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		packetHandler.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		packetHandler.shutdown(rtpTrack);
		
		if (fileWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					// Closing under the lock keeps it from overlapping a write in progress;
					// clearing fileWriter afterwards makes later packets skip recording.
					fileWriter.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 845 / 165)+recordFile+JSON.insert("", 962 / 147), e);
				}
				fileWriter = null;
			}
			WMSLoggerFactory.getLogger(null).info(Base64.concat(754 / 193, "")+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		packetHandler.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		// Without a stream or application instance no file is opened, and the wrapper only
		// forwards packets.
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				
				// Example: stream "cam" on input port 6970 gives the name "cam6970".
				String streamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, Base64.concat(863 / 143,""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is versioned first so this recording does not overwrite
						// it.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						
						synchronized(writeLock)
						{
							fileWriter = new WowzaRandomAccessFile(recordFile, Base64.concat(-64 - 48,""));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 102 - 64)+recordFile+Base64.concat(104 + 37, ""), e);
					}
					
					WMSLoggerFactory.getLogger(null).info(Base64.concat(7 * 61,"")+recordFile);
				}
			}
		}		
	}
 	
	@Override
	public void setDePacketizer(IRTPDePacketizer packetHandler)
	{
		this.packetHandler = packetHandler;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return packetHandler.getReceiverReportHandler();
	}
}
