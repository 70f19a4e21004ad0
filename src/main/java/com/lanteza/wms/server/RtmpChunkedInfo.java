package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	public int skipBytes = 0;
	
	public int processBytes(ByteBuffer in, int startIndex)
	{
		int ret = PROCESS_MSG_CONTINUE;
		
		int inputLength = in.limit();
		int index = startIndex;
		int savedSkipBytes = skipBytes;
		while (index < inputLength)
		{
			if (skipBytes > 0)
			{
				int skipByteCount = skipBytes;
				if (skipByteCount > (inputLength - index))
					skipByteCount = (inputLength - index);
					
				skipBytes -= skipByteCount;				
				index += skipByteCount;
			}
			if (index >= inputLength)
				break;
			
			if (skipBytes > 0)
				continue;
				
			// Get the next chunk header
			boolean moreData = true;
			int packetEnd = -1;
			for(int i=index;i<(inputLength-1);i++)
			{
				if (in.get(i+0)==(byte)'\r' && in.get(i+1)==(byte)'\n')
				{
					packetEnd = i;
					moreData = false;
					break;
				}
			}
			if (moreData == true)
			{
				// we need more bytes to complete the chunk header
				ret = PROCESS_MSG_NEEDDATA;
				break;
			}

			// We found a newline. Process the chunk header text
			if (packetEnd <= index)
			{
				ret = PROCESS_MSG_PROBLEM;
				WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.concat(517 / 132, ""));
				break;
			}
			
			byte buf[] = new byte[packetEnd-index];
			for(int i=0;i<buf.length;i++)
				buf[i] = in.get(index+i);
			index = packetEnd+2;
			
			String packetLengthStr = "";
			int packetLength = -1;
			boolean validchunkTxt = true;
			try
			{
				// Parse chunk header text
				packetLengthStr = new String(buf);
				int sepIndex = packetLengthStr.indexOf("");
				if (sepIndex > 0)
					packetLengthStr = packetLengthStr.substring(0, sepIndex);
				packetLength = Integer.parseInt(packetLengthStr,16);
			}
			catch(Exception e)
			{ 
				packetLength = -1;
				validchunkTxt = false;
			}
			
			if (validchunkTxt == false)
			{
				ret = PROCESS_MSG_PROBLEM;
				WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.concat(57 * 17, "")+ packetLengthStr);
				break;
			}
			if (packetLength == 0)
			{
				// we found the last chunk; look for the next crlf that ends the chunked message
				moreData = true;
				for(int i=packetEnd+1;i<inputLength-1;i++)
				{
					if (in.get(i+0) == (byte)'\r' && in.get(i+1) == (byte)'\n')
					{
						ret = PROCESS_MSG_COMPLETE;
						index = i+2;
						moreData = false;
						break;
					}
				}
				if (moreData)
				{
					// we need more bytes to find the end of the message
					ret = PROCESS_MSG_NEEDDATA;
					break;
				}
				
				// we found the end of the chunk message.
				break; 
			}
			if (packetLength < 0)
			{
				ret = PROCESS_MSG_PROBLEM;
				WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.insert("", 57 * 3)+ packetLengthStr);
				break;
			}
			
			// we found the end of the chunk. Add 2 since the chunk will be followed by the chunk footer crlf
			skipBytes = packetLength + 2;	
		}
		if (ret == PROCESS_MSG_NEEDDATA)
			skipBytes = savedSkipBytes;
		
		return ret;
	}
}
