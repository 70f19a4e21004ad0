/*
 * Turns bytes read from one client connection into complete protocol messages and acts on each
 * one. processNextRequest first joins any bytes held back from the previous read with the new
 * bytes. It then walks chunk headers, using the WOWZ header path when the client protocol is 4 and
 * RTMP chunk headers otherwise. Payloads are collected per chunk stream id in AMFObj containers.
 * Each finished message goes to the matching media stream, is handled here as a control message,
 * or becomes a RequestFunction that flushFunction passes to RequestProcessFunctions. State that
 * must survive between reads is kept on the Client: leftover bytes, the missing count, the
 * leftover cid, partial functions, the AMFObj list and the receive chunk size.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Holds only static members, so every piece of per-connection state is read from and written back
 * to the Client passed in.
 */
public class RequestProcessData
{
	// minimum mediaTimecode difference which is considered rollover
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * A view over a byte array still to be parsed. Parsing runs from index up to myDataLen, and
	 * myDataLen is an end position in myData, not a count of bytes after index.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	/**
	 * Closes the client's IoSession and then removes the client from the vhost by id. Any
	 * exception from close is ignored, so the removal step still runs.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.insert("", 493 / 110)+client.getClientId());

		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
				}
			}

			vhost.removeClient(client.getClientId());
		}
	}
	
	/**
	 * Acts only on functions that are no longer partial. It processes the function alone in a
	 * one-element list and removes it from functions, so the end-of-read sweep in
	 * processNextRequest does not stash it again. Partial functions stay in the list untouched.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction reqFunction)
	{
		if (!reqFunction.isPartial())
		{
			List<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
			reqFunctions.add(reqFunction);
			RequestProcessFunctions.processFunctions(vhost, client, reqFunctions);
			functions.remove(reqFunction);
	
			client.touch();
		}
	}

	/**
	 * Parses inLen bytes starting at inOffset in ioBuff's backing array. Complete messages are
	 * handled during the call, and request functions that are still partial are moved onto the
	 * client. ioBuff is released in the finally block on every path, so the caller must not use it
	 * after this returns.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer ioBuff, int inOffset, int inLen, List functions)
	{
		int errID = 0;

		try
		{
			// The leftover state is read and then cleared at once, so it does not survive this
			// call unless the end of the view loop stores it again.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();
		
			ioBuff.position(0);
			int offset = inOffset;
			int myDataLen = inLen;
			byte[] myDataBuff = ioBuff.array();

			ContentChunk[] myData = null;
			// When the previous read stopped inside a chunk body with a known shortfall that this
			// read covers, only those missing bytes are copied after the leftover. The rest of the
			// input is parsed in place as a second view. For example, 10 leftover bytes, 6 missing
			// and 20 new bytes give a 16-byte first view and a second view from offset+6 to
			// offset+20.
			if (leftOverData != null)
			{
				if (leftOverMissing > 0 && leftOverMissing <= myDataLen)
				{
					myData = new ContentChunk[leftOverMissing < myDataLen ? 2 : 1];
					myData[0] = new ContentChunk();
					myData[0].myDataLen = leftOverData.length+leftOverMissing;
					myData[0].myData=new byte[myData[0].myDataLen];
					System.arraycopy(leftOverData, 0, myData[0].myData, 0, leftOverData.length);
					System.arraycopy(myDataBuff, offset, myData[0].myData, leftOverData.length, leftOverMissing);
					if (myData.length > 1)
					{
						myData[1] = new ContentChunk();
						myData[1].myDataLen = offset + myDataLen;
						myData[1].myData = myDataBuff;
						myData[1].index = offset+leftOverMissing;
					}
				}
				else
				{
					myData = new ContentChunk[1];
					myData[0] = new ContentChunk();
					myData[0].myDataLen = leftOverData.length+myDataLen;
					myData[0].myData=new byte[myData[0].myDataLen];
					System.arraycopy(leftOverData, 0, myData[0].myData, 0, leftOverData.length);
					System.arraycopy(myDataBuff, offset, myData[0].myData, leftOverData.length, myDataLen);
				}
			}
			else
			{
				// With no leftover, the input array is parsed in place from inOffset, so myDataLen
				// becomes an end position rather than a length.
				myData = new ContentChunk[1];
				myData[0] = new ContentChunk();					
				myData[0].myDataLen = offset + myDataLen;
				myData[0].myData = myDataBuff;
				myData[0].index = offset;
			}
										
			// Partial functions from earlier reads are moved into a local map keyed by chunk
			// stream id and also appended to functions. The client's copy is cleared; any that are
			// still partial are stashed again by the sweep at the end.
			Map reqPartialFunctions = new HashMap();
			Map<Integer,RequestFunction> partialFunctions = client.getPartialFunctions();
			for(Integer i : partialFunctions.keySet())
			{
				reqPartialFunctions.put(i, partialFunctions.get(i));
				functions.add(partialFunctions.get(i));
			}
			client.clearPartialFunctions();
			
			// An AMFObj per chunk stream id, with the list index being the id. The list is padded
			// with nulls as needed and kept on the client across reads.
			List localAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// A local copy so that a set-chunk-size message changes the chunk length for later
			// chunks in this same read, not only for the next read.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream curStream = null;
			int curStreamSrc = -1;
			AMFObj amfObj = null;
			// Caches the most recent chunk stream id so consecutive chunks on the same id skip the
			// list lookup.
			int lastCID = -1;
			int lastTimecode = -1;
			int lastTimecodeIdx = 0;
			
			int protocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();

			// missing is reset for each view, so the shortfall stored for a view describes only
			// that view's trailing bytes.
			for(int iData=0;iData<myData.length;iData++)
			{
				offset = myData[iData].index;
				int missing = 0;
				myDataBuff = myData[iData].myData;
				myDataLen = myData[iData].myDataLen;

				// Each pass parses one chunk header and its body. A break that first sets offset
				// back to offsetStart keeps the unfinished header in the leftover, so it is parsed
				// again once more bytes arrive.
				while(true)
				{
					int offsetStart = offset;
					long timecode = -1;
					int size = -1;
					int type = -1;
					int src=-1;
					int cid = -1;
					int headerSize = 0;
					int curChunkSize = 0;
					int parseChunkSize = 0;
					
					if (protocol == 4) // WOWZ
					{
						WOWZHeader wowzHeader = null;
						
						// A non-negative leftOverCID means the previous read ended inside a
						// message body on that id. The new bytes then continue that body without a
						// header.
						if (leftOverCID < 0)
						{
							wowzHeader = wowzSession.parseHeader(myDataBuff, offset, myDataLen - offset);
							if (wowzHeader == null)
								break;
							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							// A header is acted on only if the header plus up to 512 payload bytes
							// are present. For example, a 2000-byte message with an 8-byte header
							// needs 520 bytes from offset, or parsing stops here and waits for
							// more data.
							int protoChunkSize = Math.min(wowzHeader.size,512);
							if (offset + headerSize + protoChunkSize > myDataLen)
							{
								offset = offsetStart;
								break;
							}
							offset += headerSize;
							WOWZProtocolMsgResponse protoMsgResponse = wowzSession.handleMessage(wowzHeader, myDataBuff, offset, protoChunkSize);
							// Action 2 from the session logs the description and closes the
							// connection.
							if (protoMsgResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 7 * 13)+protoMsgResponse.description);
								killConnection(vhost, client);
							}
							
							// Protocol messages are consumed by the session alone: their payload
							// is skipped and never reaches an AMFObj, and the loop moves on to the
							// next header.
							if (wowzHeader.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(wowzHeader, myDataBuff, offset, protoChunkSize).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.concat(-12 - 22, "")+protoMsgResponse.description);
									killConnection(vhost, client);
								}
								
								offset += protoChunkSize;
								continue;
							}
							cid = wowzHeader.cid;
						}
						else
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
							
						// Looks up or creates the container for this id, padding the list with
						// nulls until index cid exists.
						if (lastCID != cid)
						{
							amfObj = (cid < localAMFObjs.size() ? (AMFObj) localAMFObjs.get(cid) : null);
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while(localAMFObjs.size() <= cid)
									localAMFObjs.add(null);
								localAMFObjs.set(cid, amfObj);
							}
							lastCID = cid;
						}
						
							
						// Size, type, source and timecode are updated only when a header was
						// parsed; a body continued from the last read keeps the values already
						// stored. The header's timecode is either an absolute value or a delta
						// added to the running absolute timecode.
						if (wowzHeader != null)
						{
							amfObj.setSize(wowzHeader.size);
							amfObj.setType(wowzHeader.type);
							amfObj.setSrc(wowzHeader.src);
							if (wowzHeader.isTimecodeAbs)
								amfObj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								amfObj.incAbsTimecode(wowzHeader.timecode);
						}
							
						src = amfObj.getSrc();
						type = amfObj.getType();
						
						// The number of bytes the current message still needs. A negative value
						// means the container already holds more than the message size; that case
						// logs a hex dump, closes the connection and treats the remaining size as
						// 0.
						parseChunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();
						if (parseChunkSize < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.insert("", 5 + 21);
							String detailPacket = "";
							// The hex dump covers at most 128 bytes from the chunk start and is
							// cut at the end of the view. For example, offsetStart 1000 with
							// myDataLen 1050 dumps 50 bytes.
							int endPos = 128;
							int startPos = offsetStart;
							if (startPos >= 0)
							{
								if (endPos > myDataLen - startPos)
									endPos = myDataLen - startPos;
								if (endPos > 0)
									detailPacket = BufferUtils.encodeHexString(myDataBuff, startPos, endPos);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 73 + 63)+client.getClientId()+""+flashVer+Base64.concat(54 - -3, "")+headerSize+""+amfObj.getByteContainerLevel()+""+detailPacket);
							
							if (errID == 0)
								errID = 1;
							killConnection(vhost, client);
							
							parseChunkSize = 0;
						}
						
						// On this path the whole rest of the message is taken at once, without the
						// receive chunk size limit. If only part is present, the available bytes
						// are taken and the id is remembered so the next read continues the body.
						curChunkSize = parseChunkSize;
						if (curChunkSize > myDataLen - offset)
						{
							curChunkSize = myDataLen - offset;
							leftOverCID = cid;
						}
						
					}
					else // RTMP
					{
						// The top two bits of the first byte choose the message header format:
						// 0x00 gives 12 bytes, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1. Each
						// size includes this basic header byte.
						headerSize = 1;

						switch (myDataBuff[offset] & 0xC0)
						{
							case 0x00:
								headerSize = 12;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0xC0:
								headerSize = 1;
								break;
							default:
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.insert("", 117 - 76);
								String detailPacket = "";
								int endPos = 128;
								int startPos = offsetStart;
								if (startPos >= 0)
								{
									if (endPos > myDataLen - startPos)
										endPos = myDataLen - startPos;
									if (endPos > 0)
										detailPacket = BufferUtils.encodeHexString(myDataBuff, startPos, endPos);
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", -43 - -56)+client.getClientId()+""+flashVer+JSON.insert("", 90 + 2)+(myDataBuff[offset] & 0xC0)+Base64.concat(6 + 38, "")+detailPacket);
								if (errID == 0)
									errID = 1;
								killConnection(vhost, client);
							}
						}
						
						// length of the extended chunk stream id, 0 if not present
						int len = 0;
						// The low six bits are the chunk stream id. A value of 0 or 1 means one or
						// two more bytes follow, and the id is 64 plus their value. offset is left
						// on the last extra byte so that the single increment after the header
						// check moves past the whole basic header in both forms.
						int flag = (myDataBuff[offset] & 0x3F);
						if (flag <= 1)
						{
							offset++;
							len += flag + 1;
							
							if ((offset + len) > myDataLen) 
							{
								offset = offsetStart;
								break;
							}
							
							cid = 64 + BufferUtils.byteArrayToInt(
									myDataBuff, 
									offset, 
									len,
									true);
							offset+=len-1;
							
						}
						else
							cid = flag;
						
						if (lastCID != cid)
						{
							amfObj = (cid < localAMFObjs.size() ? (AMFObj) localAMFObjs.get(cid) : null);
							if (amfObj == null)
							{
								amfObj = new AMFObj(cid, client.getObjectEncoding());
								while(localAMFObjs.size() <= cid)
									localAMFObjs.add(null);
								localAMFObjs.set(cid, amfObj);
							}
							lastCID = cid;
						}

						// The full message header must be in the buffer before any field is read;
						// if not, the chunk is retried on the next read.
						if ((offset + headerSize + len) > myDataLen) 
						{
							offset = offsetStart;
							break;
						}

						offset++; // header len
						
						
						
						// A 3-byte timestamp value of 0xFFFFFF marks an extended 4-byte timestamp.
						// This flag stays on the container, so later 1-byte-header chunks of the
						// same message also read the 4 extra bytes. It is reset when the message
						// completes.
						if (headerSize >= 4)
						{
							timecode = BufferUtils.byteArrayToInt(
									myDataBuff, 
									offset, 
									3,
									false);
							
							amfObj.setLongTimecode(timecode == 0xFFFFFF);
							offset+=3;
						}
						// The 8-byte and 12-byte forms carry a 3-byte message length and a 1-byte
						// type. Shorter forms keep the length and type stored on the container.
						if (headerSize >= 8)
						{
							size = BufferUtils.byteArrayToInt(
									myDataBuff, 
									offset, 
									3,
									false);
							offset+=3;
							amfObj.setSize(size);							
							type = myDataBuff[offset] & 0xFF;
							amfObj.setType(type);
							offset++;
						}
						// Only the 12-byte form carries the 4-byte message stream id that becomes
						// src.
						if (headerSize == 12)
						{
							src = BufferUtils.byteArrayToInt(
									myDataBuff, 
									offset, 
									4,
									true);
							amfObj.setSrc(src);	
							offset+=4;
						}
						if (amfObj.isLongTimecode())
						{
							if ((offset + 4) > myDataLen) 
							{
								offset = offsetStart;
								break;
							}

							timecode = BufferUtils.byteArrayToLong(
									myDataBuff, 
									offset, 
									4,
									false);
							offset+=4;
						}
							
						src = amfObj.getSrc();
						type = amfObj.getType();
						// A chunk body is at most the receive chunk size and at most the bytes the
						// message still lacks.
						curChunkSize = receiveChunkSize;
						
						// Any header of 4 or more bytes starts a new message, so partial data left
						// in the container for this id is discarded.
						if (headerSize >= 4)
							amfObj.clearByteContainer();
						
						parseChunkSize = amfObj.getSize() - amfObj.getByteContainerLevel();
						if (parseChunkSize < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.concat(261 / 80, "");
							String detailPacket = "";
							int endPos = 128;
							int startPos = offsetStart;
							if (startPos >= 0)
							{
								if (endPos > myDataLen - startPos)
									endPos = myDataLen - startPos;
								if (endPos > 0)
									detailPacket = BufferUtils.encodeHexString(myDataBuff, startPos, endPos);
							}
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 47 * 31)+client.getClientId()+""+flashVer+Base64.concat(55 * 59, "")+headerSize+""+amfObj.getByteContainerLevel()+""+detailPacket);
							
							if (errID == 0)
								errID = 1;
							killConnection(vhost, client);
							
							parseChunkSize = 0;
						}

						if (curChunkSize > parseChunkSize)
							 curChunkSize = parseChunkSize;
						
						// The shortfall is recorded and offset is set back to the header. On the
						// next read the leftover plus exactly missing new bytes form one complete
						// chunk. For example, a 128-byte chunk with 40 bytes present gives missing
						// 88.
						if ((offset + curChunkSize) > myDataLen) 
						{
							missing = curChunkSize - (myDataLen - offset);
							offset = offsetStart;
							break;
						}
						// A 1-byte header reuses the stored timecode. A 4-byte or 8-byte header
						// without an extended timestamp stores its delta, so later 1-byte headers
						// repeat it.
						if (timecode == -1)
							timecode = amfObj.getTimecode();
						else if (headerSize < 12 && !amfObj.isLongTimecode())
							amfObj.setTimecode(timecode);
							
						// The absolute timecode moves only on the first chunk of a message, while
						// the container is still empty: it is set from an extended timestamp, set
						// from a 12-byte header, or advanced by the delta otherwise.
						if (amfObj.isByteContainerEmpty())
						{
							long absTimecode = amfObj.getAbsTimecode();

							String logMsg = "";
							if (amfObj.isLongTimecode())
							{
								amfObj.setAbsTimecodeLong(timecode);
								logMsg = JSON.insert("", 469 / 109);
							}
							else if (headerSize == 12)
							{
								//
								// If the upper bits of the last absTC are > 0, its lower 24 bits are
								// within TIMEROLLOVERSLOP of zero and the new timecode is within
								// TIMEROLLOVERSLOP of 0xFFFFFF, the new timecode belongs before the
								// last 24 bit rollover: step the upper bits back by one rollover and
								// add the new timecode for the new absTC
								//
								long mask = 0x00ffffff;
								// The constant 0xffffffff is the int -1 and is sign-extended to
								// long, so maskUpper keeps every bit above the lower 24. For
								// example, a last absTC of 0x1000010 and a new timecode of
								// 0xFFFFF0 meet all three tests, giving 0x1000000 - 0x1000000 +
								// 0xFFFFF0 = 0xFFFFF0.
								long maskUpper = mask ^ 0xffffffff;
								long lastAbsTC = amfObj.getAbsTimecode();
								long absTCUpper = (lastAbsTC & maskUpper);
								long absTCLower = (lastAbsTC & mask);
								
								if (absTCUpper > 0 &&
									absTCLower <= TIMEROLLOVERSLOP &&
									timecode > 0xFFFFFF - TIMEROLLOVERSLOP)
								{
									long newAbsTC = absTCUpper - 0x1000000 + timecode;
									amfObj.setAbsTimecodeLong(newAbsTC);
									logMsg = JSON.insert("", 12 + 101);
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.concat(3 * 19, "")+absTCUpper+JSON.insert("", 41 * 15)+absTCLower+Base64.concat(59 * 63, "")+timecode+JSON.insert("", 416 / 63)+newAbsTC);
								}
								else
								{
									// With no rollover the header value is stored as the absolute
									// timecode. When the previous absolute timecode was 0, it also
									// seeds the per-id timecode that later chunks reuse.
									amfObj.setAbsTimecodeShort(timecode);
									if (absTimecode == 0)
										amfObj.setTimecode(timecode);
									logMsg = Base64.concat(21 * 51, "");
								}								
							}
							else
							{
								amfObj.incAbsTimecode(timecode);
								logMsg = Base64.concat(61 - -29, "");
							}
						}
					}
					
					AMFObjChunk amfObjChunk = null;
					long cnt = 0;
					// A client-wide counter increased once per chunk and stamped on the container
					// it fed. It shows which chunk streams have stopped receiving data.
					cnt = client.incAndGetLastReqChunkCounter();
					
					amfObj.addChunk(myDataBuff, offset, curChunkSize);
					amfObj.incByteContainerLevel(curChunkSize);
					amfObj.setChunkCounter(cnt);
					
					boolean byteContainerFull = amfObj.isByteContainerFull();
					
					List<AMFObjChunk> chunks = null;
					// When the message is complete, its chunks are collected and the first one is
					// kept for reading control fields. The container and its extended timestamp
					// flag are then reset for the next message on this id.
					if (byteContainerFull)
					{
						chunks = amfObj.getChunks();
						if (chunks.size() > 0)
							amfObjChunk = chunks.get(0);
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// On every 100th chunk, the bytes buffered on ids above 63 that did not get
					// this chunk are summed. If a positive limit is set and that total exceeds it,
					// the connection is closed.
					if (cnt % 100 == 0)
					{
						long totalBytes = 0;
						long totalPendingBytes = 0;
						long maxUnsyncCount = 0;
						for(int i=0;i<localAMFObjs.size();i++)
						{
							AMFObj pendingObj = (AMFObj) localAMFObjs.get(i);
							if (pendingObj == null || pendingObj.getByteContainerLevel() <= 0)
								continue;
							totalBytes += pendingObj.getByteContainerLevel();
							
							if (pendingObj.getChunkCounter() != cnt && pendingObj.getId() > 63)
							{
								long unsyncCount = cnt - pendingObj.getChunkCounter();
								if (unsyncCount > maxUnsyncCount)
									maxUnsyncCount = unsyncCount;
								totalPendingBytes += pendingObj.getByteContainerLevel();
							}
						}
					
						long maxPendingBytes = client.getMaximumPendingReadBytes();
						if (maxPendingBytes > 0 && totalPendingBytes > maxPendingBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.concat(114 - 89, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 548 / 111)+client.getClientId()+""+flashVer+Base64.concat(67 + 88, "")+type+JSON.insert("", -18 - 60)+amfObj.getSize()+JSON.insert("", 66 + 18)+totalPendingBytes+""+maxPendingBytes);							
							killConnection(vhost, client);
						}
					}

					// Types 18 and 15 are given to the stream here and also become request
					// functions further down.
					if (byteContainerFull)
					{
						// audio, video and data messages
						if (type == 8 || 
							type == 9 ||
							type == 18 ||
							type == 15)
						{
							// Messages need a non-zero message stream id. The stream lookup is
							// cached by src, and a stream owned by a different client is ignored.
							if (src > 0)
							{								
								if (src != curStreamSrc)
									curStream = streams.getStream(client, src);

								if (curStream != null)
								{
									IClient orginatingClient = curStream.getClient();
									if (orginatingClient != null && orginatingClient.getClientId() != client.getClientId())
										curStream = null;
								}
								
								if (curStream != null)
								{
									curStreamSrc = src;
									
									int amfObjSize = amfObj.getSize();
									if (type == 8)
									{
										curStream.setAudioSize(amfObjSize);
										curStream.setAudioTC(amfObj.getAbsTimecode());
										curStream.setHeaderSize(headerSize);
										curStream.startAudioPacket();
										for(AMFObjChunk chunk : chunks)
											curStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}
									else if (type == 9)
									{
										curStream.setVideoSize(amfObjSize);
										curStream.setVideoTC(amfObj.getAbsTimecode());
										curStream.setHeaderSize(headerSize);
										curStream.startVideoPacket();
										for(AMFObjChunk chunk : chunks)
											curStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}
									else if (type == 18 ||
											type == 15)
									{
										curStream.setDataType(type);
										curStream.setDataSize(amfObjSize);
										curStream.setDataTC(amfObj.getAbsTimecode());
										curStream.setHeaderSize(headerSize);
										curStream.startDataPacket();
										for(AMFObjChunk chunk : chunks)
											curStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}

									// Estimates the bytes on the wire as the payload, plus one
									// header, plus one byte for each chunk-size boundary. For
									// example, size 1000, header 12 and chunk size 128 give 1000 +
									// 12 + 7 = 1019.
									int inBytes = amfObjSize+headerSize+(amfObjSize / receiveChunkSize);
									
									client.incrementMediaInBytes(inBytes);
									curStream.incrementMediaInBytes(inBytes);
								}
								else
									curStreamSrc = -1;
							}
						}
						
						if (type == 8 || type == 9)
						{
							// audio and video were handed to the stream above
						}
						else if (type == 1) // set chunk size
						{
							// The first four payload bytes hold the new chunk size. Values of 0 or
							// less are ignored, and the resulting size is stored on the client so
							// the next read uses it too.
							if (amfObjChunk != null)
							{
								int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (newChunkSize > 0)
									receiveChunkSize = newChunkSize;
							}
							client.setReceiveChunkSize(receiveChunkSize);
						}
						else if (type == 3)
						{
							int uSendBytes = 0;
							if (amfObjChunk != null)
								uSendBytes = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (type == 4) // user control
						{
							// User control messages start with a 2-byte event code. For code 3,
							// the stream id and the buffer length in milliseconds follow as 4-byte
							// fields at offsets 2 and 6.
							int code = 0;
							if (amfObjChunk != null)
								code = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
							if (code == 3) // set buffer time
							{
								int streamId = 0;
								int clientBufferMillis = 0;
								if (amfObjChunk != null)
								{
									streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									clientBufferMillis = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}
								// Stream id 0 sets the buffer time for the whole client.
								if (streamId == 0)
								{
									client.setBufferTime(clientBufferMillis);
								}
								else
								{

									AMFDataList dataList = new AMFDataList();
									dataList.add(new AMFDataItem(JSON.insert("", 4 + 51)));
									dataList.add(new AMFDataItem(0.0));
									dataList.add(new AMFDataItem());
									dataList.add(new AMFDataItem((double) clientBufferMillis));

									byte[] bytes = dataList.serialize();

									RequestFunction reqFunction = new RequestFunction();
									reqFunction.setSize(bytes.length);
									reqFunction.setSrc(streamId);
									reqFunction.setType(20);
									reqFunction.setTimecode(amfObj.getAbsTimecode());
									reqFunction.setWmsNumber(cid);
									reqFunction.addData(bytes, 0, bytes.length);

									functions.add(reqFunction);
									
									flushFunction(vhost, client, functions, reqFunction);
								}
							}
							else if (code == 6) // ping request
							{
								int pingData = 0;
								if (amfObjChunk != null)
									pingData = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// The reply uses event 7 and echoes the 4 ping bytes high byte
								// first. For example, pingData 0x01020304 gives {0, 7, 1, 2, 3,
								// 4}. It is queued on the client's response list rather than
								// written here.
								byte pongData[] = {0, 7, (byte)(pingData >> 24), (byte)(pingData >> 16), (byte)(pingData >> 8), (byte)pingData};
								ResponseFunction responseFunc = new ResponseFunction(client);
								responseFunc.setRetAMFNumber(2);
								responseFunc.setType(4);
								responseFunc.createBroadcastMessage(java.nio.ByteBuffer.wrap(pongData));
								client.getRespFunctions().add(responseFunc);
							}
							else if (code == 7) // ping response
							{
								int pongData = 0;
								if (amfObjChunk != null)
									pongData = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								// The echoed value is handed to the client, which handles the ping
								// result.
								client.handlePingResult(pongData, true);
							}
						}
						else if (type == 20 || 
								type == 17 ||
								type == 18 || 
								type == 15 ||
								type == 19 ||
								type == 16)
						{
							RequestFunction reqFunction = null;
							Integer wmsNumberKey = new Integer(cid);
							reqFunction =(RequestFunction) reqPartialFunctions.get(wmsNumberKey);							
							
							// A message of size 0 or less is logged with its payload dump and the
							// connection is closed.
							if (amfObj.getSize() <= 0)
							{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.insert("", 63 * 13);
								String detailPacket = "";
								int startPos = 0;
								if (offsetStart >= 0 && amfObjChunk != null)
									detailPacket = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
								
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 51 * 55)+client.getClientId()+""+flashVer+Base64.concat(203 / 39, "")+type+Base64.concat(25 - -63, "")+amfObj.getSize()+""+detailPacket);
								
								if (errID == 0)
									errID = 1;
								killConnection(vhost, client);
							}							
							
							boolean isFunctionComplete = false;
							if (reqFunction == null)
								isFunctionComplete = true;
							
							if (!isFunctionComplete)
								isFunctionComplete = true;

							// A RequestFunction is built from the message's header fields and
							// registered under the chunk stream id. It is added to functions only
							// when the size is positive.
							if (isFunctionComplete)
							{
								reqFunction =new RequestFunction();						

								reqFunction.setSize(amfObj.getSize());
								reqFunction.setSrc(amfObj.getSrc());
								reqFunction.setType(type);
								reqFunction.setTimecode(amfObj.getAbsTimecode());
								reqFunction.setWmsNumber(cid);
								reqFunction.setHeaderSize(headerSize);
								
								reqPartialFunctions.put(wmsNumberKey, reqFunction);

								if (amfObj.getSize() > 0)
									functions.add(reqFunction);
							}
							
							if (reqFunction != null)
							{
								// All chunks of the finished message are appended. The map entry
								// is then dropped, and flushFunction processes the function if it
								// is no longer partial.
								for(AMFObjChunk chunk : chunks)
									reqFunction.addData(chunk.buffer, chunk.offset, chunk.len);
								
								if (byteContainerFull)
									reqPartialFunctions.remove(wmsNumberKey);
								
								flushFunction(vhost, client, functions, reqFunction);
							}
							else
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.concat(61 - -8, ""));
								
								if (errID == 0)
									errID = 1;
							}
						}
						
					}
					
					// Moves past the chunk body. Reaching the end of the view ends the loop.
					offset += curChunkSize;
					
					if (offset >= myDataLen)
						break;
				}

				// Unconsumed bytes are saved along with the shortfall and any continuing id, so
				// the next call can rebuild the split chunk.
				if (offset < myDataLen)
				{
					// Ran out of space. Keep the leftovers for the next read
					client.setLeftOverData(myDataBuff, offset, myDataLen - offset, missing, leftOverCID);
				}
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}
			// Functions still partial after this read are moved back onto the client by chunk
			// stream id and taken out of the caller's list.
			Iterator it = functions.iterator();
			while(it.hasNext())
			{
				RequestFunction reqFunction = (RequestFunction) it.next();
				if (reqFunction.isPartial())
				{
					client.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					it.remove();
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and the rest of the read is dropped. Leftover state already
			// cleared at the start is not restored.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.concat(-18 - -12, ""),ex);
			return;
		}
		finally
		{
			ioBuff.release();
		}
				
	}
	
}
