/*
 * Reassembles the bytes received on one connection into complete messages and acts on each one.
 * processNextRequest puts any bytes left over from the previous call in front of the new bytes. It
 * then parses one chunk per loop pass, through the WOWZSession header parser when the protocol is
 * 4, or through a 1-, 4-, 8- or 12-byte chunk header otherwise. Payloads build up in one AMFObj
 * per chunk stream id, kept in the connection's reqAMFObjs list. A complete message is fed to a
 * media stream, changes connection state, or becomes a RequestFunction passed to
 * NetConnectionProcessFunctions. Unparsed bytes and unfinished functions are stored back on the
 * connection, and the buffer is released in every case.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
    /**
     * Closes the connection and logs any exception from close instead of throwing it, so the parse
     * loop can carry on or break by its own choice.
     */
    static private void closeConnection(INetConnection netconn)
    {
        WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.concat(((19)*(19)),"")+netconn.getClientId());
        if (netconn == null)
            return;
        try
        {
            netconn.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",((114)+(100))), e);
        }
    }

    /**
     * The new bytes are always the last requestBytes before the buffer's limit, and the startBytes
     * argument is always overwritten. On return, any RequestFunction left in functions that is
     * still partial has been moved into the connection's partial-function map and removed from the
     * list.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static void processNextRequest(INetConnection netconn,ByteBuffer buffer,int startBytes,int requestBytes,List functions)
    {
    	try
    	{
	    	// dataLength1 is the exclusive end of valid data in srcData, and startBytes is the
	    	// read cursor that the whole loop advances.
	    	int dataLength1 = 0;
	    	int dataLength = 0;
	    	byte[] srcData = null;

	    	int indexStart = 0;
	    	
			// copy any left over data
	    	byte[] leftOverData = netconn.getLeftOverData();
	    	int leftOverCID = netconn.getLeftOverCID();
	    	netconn.clearLeftOverData();
	    	
	    	// Leftover bytes go first in a new array, followed by the new bytes. For example, 10
	    	// leftover bytes and 100 new bytes give a 110-byte array with the cursor at 0 and the
	    	// end at 110.
	    	if (leftOverData != null)
	    	{
	    		dataLength1 = leftOverData.length + requestBytes;
	    		
	    		srcData = new byte[dataLength1];
	    		startBytes = 0;

	    		System.arraycopy(leftOverData, 0, srcData, startBytes, leftOverData.length);
	    		
	    		buffer.position(buffer.limit()-requestBytes);
	    		buffer.get(srcData, leftOverData.length, requestBytes);
	    		
	    		indexStart = startBytes;
	    	}
	    	else
	    	{
	    		dataLength1 = requestBytes;
	    		
	    		// This reads straight from the buffer's backing array, where the data runs from
	    		// limit minus requestBytes up to limit. With limit 300 and requestBytes 100, the
	    		// cursor is 200 and the end is 300. If array() throws, srcData stays null and the
	    		// block below copies the bytes instead.
	    		try
	    		{
		    		srcData = buffer.array();
		    		startBytes = buffer.limit()-requestBytes;
		    		
		    		dataLength1 += startBytes;
	    		}
	    		catch (Exception e){}
	    		
	    		if (srcData == null)
	    		{
		    		srcData = new byte[requestBytes];
		    		
		    		startBytes = 0;
		    		buffer.position(buffer.limit()-requestBytes);
		    		buffer.get(srcData);		    		
	    		}
	    		
	    		indexStart = 0;
	    	}
	    	
	    	dataLength = dataLength1 - startBytes;
	    	
	    	// Functions left unfinished by the previous call are indexed here by chunk stream id
	    	// and added back to functions. The connection's map is then cleared, so the loop at
	    	// the end of this method re-stores only those that are still partial.
	    	Map partialFunctions = new HashMap();
	    	
	    	Map partialFunctions1 = netconn.getPartialFunctions();
	    	for(Integer key : (Set<Integer>)partialFunctions1.keySet())
	    	{
	    		partialFunctions.put(key, partialFunctions1.get(key));
	    		functions.add(partialFunctions1.get(key));
	    	}
			netconn.clearPartialFunctions();

	    	List reqAMFObjs = netconn.getReqAMFObjs();
	    	
	    	MediaStreamMap mapStreams = netconn.getStreams();
	    	IMediaStream stream = null;
	    	
	    	// This is the receive chunk size. In the non-4 branch it caps the payload taken from
	    	// each chunk, and a type 1 message updates both this local value and the connection.
	    	int maxRequestLength = netconn.getReceiveChunkSize();
	    	// These remember the last stream id and chunk stream id handled, so consecutive chunks
	    	// with the same id skip the list and stream lookups.
	    	int lastProcessedSID = -1;
	    	int lastProcessedCID = -1;

	    	AMFObj reqAMFObj = null;
	    	
	    	int offset = 0, bytesStreamChunk = 0, headerlength = 0;
	    	int cid, src, type, size;
	    	
	    	// Set once the connection has been closed over a bad header or size, so a later error
	    	// in the same call does not close it again.
	    	boolean traceAudioVideo = false;

	    	int protocol = netconn.getProtocol();
	    	WOWZSession wowzSession = netconn.getWowzSession();
	    	
	    	while(true)
	    	{
	    		// offset keeps the cursor at the start of the chunk, so an incomplete header can
	    		// rewind to it and leave the whole chunk as leftover data.
	    		offset = startBytes;
	    		
	    		bytesStreamChunk = 0;
	    		headerlength = 0;
	    		
	    		src = type = size = 0;
	    		
	    		if (protocol == 4)
	    		{
	    			WOWZHeader hdr = null;
	    			// A leftOverCID of 0 or more means the previous call stopped partway through
	    			// that cid's payload, so the bytes here are more payload with no header in
	    			// front.
	    			if (leftOverCID >= 0)
	    			{
	    				cid = leftOverCID;
	    				leftOverCID = -1;
	    			}
	    			else
	    			{
		    			// A null header means too few bytes to parse one, and breaking here leaves
		    			// the rest as leftover data.
		    			hdr = wowzSession.parseHeader(srcData, startBytes, dataLength1-startBytes);

		    			if (hdr == null)
		    				break;
		    			
		    			int headerSize = wowzSession.getHeaderSize(hdr.flags);
		    			
		    			// The header and at most the first 512 bytes of the body must be present,
		    			// because only min(size, 512) bytes are passed to the handlers below.
		    			if (startBytes+headerSize+Math.min(hdr.size,512) > dataLength1)
		    				break;

		    			startBytes += headerSize;
		    			
		    			WOWZProtocolMsgResponse ret = wowzSession.handleMessage(hdr, srcData, startBytes, Math.min(hdr.size,512));
		    			if (ret.action == 2)
		    			{
		        			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.concat(((298)/(79)),"")+ret.description);
		    				NetConnectionProcessData.closeConnection(netconn);
		    			}
		    			
		    			// Protocol messages skip over at most 512 body bytes and restart the loop
		    			// without touching any AMFObj state.
		    			if (hdr.isProtocol)
		    			{
		    				ret = wowzSession.handleProtocolMessage(hdr, srcData, startBytes, Math.min(hdr.size,512));
		    				if (ret.action == 2)
		    				{
		    					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.concat(((9)+(95)),"")+ret.description);
		    					NetConnectionProcessData.closeConnection(netconn);
		    				}

		    				startBytes += Math.min(hdr.size,512);
		    				
		    				continue;
		    			}
		    			else
		    				cid = hdr.cid;
	    			}

					// The list is padded with nulls until index cid exists. For example, with cid
					// 5 and a list of size 3, nulls are added at indexes 3, 4 and 5, and then
					// index 5 is set.
					if (lastProcessedCID != cid)
					{
						if (cid < reqAMFObjs.size())
							reqAMFObj = (AMFObj)reqAMFObjs.get(cid);
						else
							reqAMFObj = null;

						if (reqAMFObj == null)
						{
							reqAMFObj = new AMFObj(cid, netconn.getObjectEncoding());
							
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							
							reqAMFObjs.set(cid,reqAMFObj);
						}
						
						lastProcessedCID = cid;
					}

					// A new header starts a fresh message: it sets the size, type and source,
					// applies the timecode as an absolute value or as a delta, and empties the
					// byte container.
					if (hdr != null)
					{
						reqAMFObj.setSize(hdr.size);
						reqAMFObj.setType(hdr.type);
						reqAMFObj.setSrc(hdr.src);

						if (hdr.isTimecodeAbs)
							reqAMFObj.setAbsTimecodeLong(hdr.timecode);
						else
							reqAMFObj.incAbsTimecode(hdr.timecode);

						reqAMFObj.clearByteContainer();
					}

					src = reqAMFObj.getSrc();
					type = reqAMFObj.getType();

					int byteContainerLevel = reqAMFObj.getByteContainerLevel();
					// size is the number of bytes the message still needs. A negative value means
					// more bytes have arrived than the message size; the first time this happens
					// the connection is closed and the loop ends.
					size = reqAMFObj.getSize()-byteContainerLevel;
					if (size < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",((47)-(46)))+size);
						if (!traceAudioVideo)
						{
							NetConnectionProcessData.closeConnection(netconn);
							traceAudioVideo = true;
							break;
						}

						size = 0;
					}
					
					bytesStreamChunk = size;
					
					// A payload that runs past the data is split. For example, with 1000 bytes
					// still needed and 300 available, 300 are taken now, and leftOverCID records
					// the cid so the next call reads the other 700 without a header.
					if (bytesStreamChunk > dataLength1-startBytes)
					{
						bytesStreamChunk = dataLength1-startBytes;
						leftOverCID = cid;
					}
	    		}
	    		else
	    		{
		    		long timer = -1;

					// the top two bits of the first byte select the chunk message header format
					switch (srcData[startBytes] & 0xC0)
					{
						case 0x0: /* 00 */ headerlength = 12; break;
						case 0x40: /* 01 */ headerlength = 8; break;
						case 0x80: /* 10 */ headerlength = 4; break;
						case 0xC0: /* 11 */ headerlength = 1; break;
						default:
		    				String hex = Integer.toHexString(0xff & srcData[startBytes]);
		    				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.insert("",((53)*(33)))+hex+Base64.concat(((-25)-(63)),"")+startBytes);
		    				if (!traceAudioVideo)
		    				{
		    					NetConnectionProcessData.closeConnection(netconn);
		    					traceAudioVideo = true;
		    				}
						break;
					}
					
					// chunk stream ids 0 and 1 mean the id follows in one or two extra bytes
					int byteLength = 0;
					// The low six bits give the chunk stream id. Ids 0 and 1 mean one or two extra
					// bytes follow, and the real id is 64 plus their value. For example, id 0
					// followed by the byte 10 gives 74.
					cid = srcData[startBytes] & 0x3F;
					if (cid <= 1)
					{
						startBytes++;
						byteLength += cid + 1;
						
						if (startBytes+byteLength > dataLength1)
						{
							startBytes = offset;
							break;
						}
						
						cid = 64+BufferUtils.byteArrayToInt(srcData,startBytes, byteLength, true);
						// This leaves the cursor on the last basic-header byte, so the shared
						// increment below steps past it in both cases.
						startBytes += byteLength-1;
					}
					
					if (lastProcessedCID != cid)
					{
						if (cid < reqAMFObjs.size())
							reqAMFObj = (AMFObj)reqAMFObjs.get(cid);
						else
							reqAMFObj = null;

						if (reqAMFObj == null)
						{
							reqAMFObj = new AMFObj(cid, netconn.getObjectEncoding());
							
							while(reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							
							reqAMFObjs.set(cid,reqAMFObj);
						}
						
						lastProcessedCID = cid;
					}
	
					// If the message header is not fully present, the cursor rewinds to the start
					// of the chunk and parsing stops, leaving the chunk as leftover data.
					if (startBytes+headerlength+byteLength > dataLength1)
					{
						startBytes = offset;
						break;
					}
	
					//header length
					startBytes++;
					
					// Headers of 4 bytes or more carry a 3-byte timecode, where 0xFFFFFF marks an
					// extended one. Headers of 8 bytes or more add a 3-byte length and a 1-byte
					// type. Only the 12-byte header adds a 4-byte stream id.
					if (headerlength >= 4)
					{
		                timer = BufferUtils.byteArrayToInt(srcData,startBytes,3, false);
		                reqAMFObj.setLongTimecode(timer == 0xFFFFFF);
		                startBytes += 3;
					}
	
					if (headerlength >= 8)
					{
		                size = BufferUtils.byteArrayToInt(srcData,startBytes,3, false);
		                startBytes += 3;
		                reqAMFObj.setSize(size);
		                type = 0xFF & srcData[startBytes];
		                startBytes++;
		                reqAMFObj.setType(type);
					}
	
					if (headerlength == 12)
					{
		                src = BufferUtils.byteArrayToInt(srcData,startBytes,4, true);
		                startBytes += 4;
		                reqAMFObj.setSrc(src);
					}
					
					if (reqAMFObj.isLongTimecode())
					{
						// extended timecode: 4 bytes after the header
						if (startBytes+4 > dataLength1)
						{
							startBytes = offset;
							break;
						}
						
						timer = BufferUtils.byteArrayToLong(srcData, startBytes, 4, false);
						reqAMFObj.setTimecode(timer);

						startBytes += 4;
					}
					
					src = reqAMFObj.getSrc();
					type = reqAMFObj.getType();

					// The chunk payload is the smaller of the chunk size and the bytes the message
					// still needs. With a chunk size of 128, a 300-byte message and 128 bytes
					// already held, 128 bytes are taken now and 44 in the next chunk.
					bytesStreamChunk = maxRequestLength;
					
					// Any header that carries a timecode starts a new message, while a 1-byte
					// header continues the current one.
					if (headerlength >= 4)
					{
						reqAMFObj.clearByteContainer();
					}
					
					int byteContainerLevel = reqAMFObj.getByteContainerLevel();
					int msgLength = reqAMFObj.getSize()-byteContainerLevel;
					if (msgLength < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("",((82)-(19)))+msgLength);
						
						if (!traceAudioVideo)
						{
							NetConnectionProcessData.closeConnection(netconn);
							traceAudioVideo = true;
							break;
						}
						
						msgLength = 0;
					}
					
					if (bytesStreamChunk > msgLength)
						bytesStreamChunk = msgLength;
					
					// Unlike the protocol 4 branch, a payload that is not all present is never
					// split; the whole chunk, header included, is left for the next call.
					if (startBytes+bytesStreamChunk > dataLength1)
					{
						startBytes = offset;
						break;
					}
	
					// timer stays at -1 only for a 1-byte header without an extended timecode, and
					// then the stored timecode is reused. 4- and 8-byte headers store their value
					// as the new timecode.
					if (timer == -1)
						timer = reqAMFObj.getTimecode();
					else
					{
						if (headerlength >= 12 || reqAMFObj.isLongTimecode())
						{}
						else
							reqAMFObj.setTimecode(timer);
					}
	                
					// the absolute timecode is only updated on the first chunk of a message
					if (reqAMFObj.isByteContainerEmpty())
					{
						String numPackets = "";
						long oldAbsTimer = reqAMFObj.getAbsTimecode();
						if (reqAMFObj.isLongTimecode())
						{
							reqAMFObj.setAbsTimecodeLong(timer);
							numPackets = JSON.insert("",((15)*(41)));
						}
						else if (headerlength == 12)
						{
							long oldAbsTimer2 = reqAMFObj.getAbsTimecode();
							
							// This splits the stored absolute timecode into the bits above the low
							// 24 and the low 24 bits.
							long oldAbsTimerHi = oldAbsTimer2&~0x0000000000FFFFFFL;
							long oldAbsTimerLo = oldAbsTimer2&0x0000000000FFFFFFL;

							// a 24 bit timecode close to its limit while the stored one has just wrapped
							if (oldAbsTimerHi > 0 && oldAbsTimerLo <= (254-4) && timer >= (0x00FFFFFF-0xFF+6))
							{
								// This keeps the timestamp in the previous 24-bit cycle. For
								// example, a stored 0x1000010 (high part 16777216, low part 16)
								// with a timer of 0xFFFFF0 gives 0xFFFFF0 instead of jumping
								// forward a whole cycle.
								long newAbsTimer1 = oldAbsTimerHi-16777216+timer;
								reqAMFObj.setAbsTimecodeLong(newAbsTimer1);
								
								numPackets = Base64.concat(((6)+(4)),"");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.insert("",((99)+(111)))+oldAbsTimerHi+Base64.concat(((17)*(11)),"")+oldAbsTimerLo+JSON.insert("",((29)*(33)))+timer+JSON.insert("",((-26)-(-53)))+newAbsTimer1);
							}
							else
							{
								reqAMFObj.setAbsTimecodeShort(timer);

								if (oldAbsTimer == 0)
									reqAMFObj.setTimecode(timer);

								numPackets = Base64.concat(((103)+(32)),"");
							}
						}
						else
						{
				    		// 4- and 8-byte headers carry a delta that is added to the absolute
				    		// timecode. A 1-byte header that starts a new message adds the
				    		// previous delta again.
				    		reqAMFObj.incAbsTimecode(timer);
				    		numPackets = JSON.insert("",((1377)/(203)));
						}
					}
	    		}
				
				List chunks = null;
				AMFObjChunk chunk0 = null;
				
				reqAMFObj.addChunk(srcData, startBytes, bytesStreamChunk);
				reqAMFObj.incByteContainerLevel(bytesStreamChunk);
				// When the container holds the whole message, its chunks are taken and the
				// container is reset for the next message on this cid.
				boolean isByteContainerFull = reqAMFObj.isByteContainerFull();
				
				if (isByteContainerFull)
				{
					chunks = reqAMFObj.getChunks();
					if (chunks.size() > 0)
						chunk0 = (AMFObjChunk)chunks.get(0);
					
					reqAMFObj.clearByteContainer();
					
					// Clearing the flag makes the next message's header decide again whether an
					// extended timecode follows.
					reqAMFObj.setLongTimecode(false);
				}
				
				if (isByteContainerFull)
				{
			   		// Media and data messages with a nonzero stream id go to a stream. The
			   		// connection's target stream takes priority over the map lookup, and the
			   		// lookup only happens when the stream id changes. netconn must be a
			   		// NetConnection for the casts here.
			   		if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
			   		{
			   			if (src != lastProcessedSID)
			   			{
							stream = ((NetConnection)netconn).getTargetStream();
							if (stream == null)
								stream = mapStreams.getStream(netconn, src);
			   			}
			   			
			   			if (stream != null)
			   			{
			   				lastProcessedSID = src;
			   				
			   				int msgSize = reqAMFObj.getSize();
			   				
			   				// Each media type sets the message size and absolute timecode, starts
			   				// a packet, then feeds every chunk and counts its bytes as incoming
			   				// media.
			   				if (type == 8) //audio
		   					{
			   					stream.setAudioSize(msgSize);
			   					stream.setAudioTC(reqAMFObj.getAbsTimecode());
			   					stream.startAudioPacket();
			   					
		   						for (AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
		   						{
		   							stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
		   							((NetConnection)netconn).incrementMediaInBytes(chunk.len);
		   						}
		   					}
			   				else if (type == 9) //video
		   					{
			   					stream.setVideoSize(msgSize);
			   					stream.setVideoTC(reqAMFObj.getAbsTimecode());
			   					stream.startVideoPacket();
			   					
		   						for (AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
		   						{
		   							stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
		   							((NetConnection)netconn).incrementMediaInBytes(chunk.len);
		   						}
		   					}
			   				else if (type == 18 || type == 15) //data
		   					{ 
			   					stream.setDataType(type);
			   					stream.setDataSize(msgSize);
			   					stream.setDataTC(reqAMFObj.getAbsTimecode());
			   					stream.startDataPacket();

		   						for (AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
		   						{
		   							stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
		   							((NetConnection)netconn).incrementMediaInBytes(chunk.len);
		   						}
		   					}
			   			}
			   			else
			   			{
			   				// Resetting to -1 makes the next media message look the stream up
			   				// again.
			   				lastProcessedSID = -1;
			   			}
			   		}
			   		
			   		// Audio and video need nothing more. Types 18 and 15 also fall through to the
			   		// function branch below after being fed to the stream.
			   		if (type == 8 || type == 9)
			   		{}
			   		else if (type == 1) //set chunk size
			   		{
						// A type 1 message's first chunk holds the new chunk size, which applies
						// to the rest of this loop and to the connection.
						if (chunk0 != null)
							maxRequestLength = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset);
						
						netconn.setReceiveChunkSize(maxRequestLength);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.concat(((-27)-(44)),"")+maxRequestLength);
			   		}
					else if (type == 3) //bytes read
					{
						int bytesRead = 0;
						
						if (chunk0 != null)
							bytesRead = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset);
					}
					else if (type == 4) //user control
					{
						// A user control message starts with a 2-byte event type. Event 3 carries
						// two 4-byte values at offsets 2 and 6, which are turned into a type 20
						// command and dispatched at once.
						int eventType = 0;
						
						if (chunk0 != null)
							eventType = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset, 2);
						
						if (eventType == 3)
						{
							int pingTimer = 0, pingOffset = 0;
							
							if (chunk0 != null)
							{
					    		pingTimer = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset+2, 4);
					    		pingOffset = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset+6, 4);
							}
							
							AMFDataList amfDataList = new AMFDataList();
							amfDataList.add(new AMFDataItem(Base64.concat(((-39)-(-50)),"")));
							amfDataList.add(new AMFDataItem(0.0));
							amfDataList.add(new AMFDataItem());
							amfDataList.add(new AMFDataItem((double)pingOffset));
							
							byte[] initCommand = amfDataList.serialize();
		                    
	   				    	RequestFunction function = new RequestFunction();
			   		    	function.setSize(initCommand.length);
			   		    	function.setSrc(pingTimer);
			   		    	function.setType(20);
			   		    	function.setTimecode(reqAMFObj.getAbsTimecode());
			   		    	function.setWmsNumber(cid);
		    				
		    				function.addData(initCommand, 0, initCommand.length);

			   				List funcs = new ArrayList();
			   				funcs.add(function);
		    				NetConnectionProcessFunctions.processFunctions(netconn, funcs);
						}
						else if (eventType == 6) //ping request
						{
							int pingTimer = 0;
							
							if (chunk0 != null)
								pingTimer = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset+2, 4);
						
							// Event 6 is answered with event 7 echoing the 4-byte value in
							// high-byte-first order. For example, 0x01020304 becomes {0, 7, 1, 2,
							// 3, 4}, which is queued as a type 4 response.
							byte[] initCommand = new byte[]{0, 7, (byte)(pingTimer >> 24), (byte)(pingTimer >> 16), (byte)(pingTimer >> 8), (byte)pingTimer};
							
							ResponseFunction respFunction = new ResponseFunction(netconn);
							respFunction.setRetAMFNumber(2);
							respFunction.setType(4);
							respFunction.createBroadcastMessage(java.nio.ByteBuffer.wrap(initCommand));
							
							netconn.getRespFunctions().add(respFunction);
						}
						else if (eventType == 7) //ping response
						{
							int pingTimer = 0;
							
							if (chunk0 != null)
								pingTimer = BufferUtils.byteArrayToInt(chunk0.buffer,chunk0.offset+2, 4);

							netconn.handlePingResult(pingTimer, true);
						}
					}
					else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
					{
						// Command and data messages become a RequestFunction keyed by cid, filled
						// with the header values and every chunk. It is dispatched as soon as it
						// is complete and then removed from both functions and partialFunctions. A
						// size of 0 or less closes the connection the first time it happens and
						// ends the loop.
						RequestFunction function = (RequestFunction)partialFunctions.get(new Integer(cid));
						
						if (reqAMFObj.getSize() <= 0)
						{
		    				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.concat(((15)*(47)),"")+type+Base64.concat(((589)/(85)),"")+reqAMFObj.getSize());
		    				if (!traceAudioVideo)
		    				{
		    					NetConnectionProcessData.closeConnection(netconn);
		    					traceAudioVideo = true;
		    					break;
		    				}
						}
						
						boolean addToFunctions = function == null;

						if (function != null)
						{
							addToFunctions = true;
						}
						
						if (addToFunctions)
						{
			   				function = new RequestFunction();
			   				function.setSize(reqAMFObj.getSize());
			   				function.setSrc(reqAMFObj.getSrc());
			   				function.setType(type);
			   				function.setTimecode(reqAMFObj.getAbsTimecode());
			   				function.setWmsNumber(cid);
			   				
			   				partialFunctions.put(new Integer(cid),function);
			   				if (reqAMFObj.getSize() > 0)
			   					functions.add(function);
		   				}
						
						if (function != null)
						{
		   					for (AMFObjChunk chunk : (List<AMFObjChunk>)chunks)
			   					function.addData(chunk.buffer, chunk.offset, chunk.len);
			   				
		   					if (isByteContainerFull)
		   					{
			   					List funcs = new ArrayList();
			   					funcs.add(function);
			   					
			   					NetConnectionProcessFunctions.processFunctions(netconn, funcs);
			   					
				   				functions.remove(function);
				   				partialFunctions.remove(new Integer(cid));
		   					}
						}
						else
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.concat(((415)/(112)),""));
					}
				}
	        
				// The cursor moves past the payload, and the loop stops once it reaches the end of
				// the data.
				startBytes += bytesStreamChunk;
				
				if (startBytes >= dataLength1)
					break;
	    	}
	
	    	// Unconsumed bytes are saved together with leftOverCID. When every byte was used but a
	    	// payload is still unfinished, only the cid is saved.
	    	if (startBytes < dataLength1)
	    	{
	    		netconn.setLeftOverData(srcData, startBytes, dataLength1-startBytes, leftOverCID);
	    	}
	    	else if (leftOverCID >= 0)
	    	{
	    		netconn.setLeftOverData(null, 0, 0, leftOverCID);
	    	}
	        
	        // Functions still partial are stored on the connection under their wms number, which
	        // was set to the cid, and removed from the caller's list.
	        Iterator<RequestFunction> i = functions.iterator();
	        while (i.hasNext())
	        {
	            RequestFunction function = i.next();
	            if (function.isPartial())
	            {
	            	netconn.addPartialFunction(new Integer(function.getWmsNumber()), function);
	            	i.remove();
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		// Any exception is logged rather than thrown. The finally block releases the buffer
    		// either way, so the caller must not use it after this call.
    		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.concat(((3)*(25)),""), e);
    	}
    	finally
    	{
    		buffer.release();
    	}
    }	
}
