/*
 * Decodes one caption data packet at a given DTS into byte-pair commands, wraps them in a CEA608
 * timed-text packet and feeds it to the converter. Captions and XDS data the converter left
 * pending are delivered to listeners at the start of the next call, so output trails input by one
 * packet. A gap since the last valid byte pair of at least the idle threshold flushes the
 * converter first. Any exception, including a packet too short for its header, is logged and
 * swallowed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class<?> loggerClass = CEA608LiveAMFDecoder.class;
 
	public CEA608LiveAMFDecoder(IMediaStream stream) {
		super(stream);
	}

	public void parseCaption(long dts, byte[] cdpData)
	{
		
		try{
			
			if(log608AsRaw) {
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.info(String.format(Base64.concat(65 - 28, ""), stream.getContextStr(), dts, DebugUtils.formatBytesInSingleRow(cdpData, 0, cdpData.length)));
			}

			// Example: last caption at 1000 with the default 250 flushes at DTS 1250 but not at
			// 1249; running before the pending checks lets this same call deliver whatever the
			// flush leaves pending.
			if(lastCaptionDTS + idleTimeToFlushDecoder <= dts) {
				// ensure parser is stopped and cleared
				parser.flush();
			}
			
			// send any pending captions
			if(parser.hasPendingCaption()) {
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			
			if(parser.hasPendingXDSData()) {
				notifyXDSAdded(parser.getPendingXDSData());
			}
						
			ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
			
			int cdpDataPos = 0;
			int cdpLen = cdpData.length;

			// The first four bytes are skipped before the header byte that holds the flags and
			// count.
			cdpDataPos += 4;
			
			int cc_head = cdpData[cdpDataPos++];
			
			// Bit 0x40 must be set or the packet is ignored; the low five bits give up to 31
			// three-byte entries.
			boolean hasMappedBytes = (cc_head & 0x40 ) > 0;
			boolean hasMarkerBits = (cc_head & 0x20) > 0;
			int cc_count = cc_head & 0x1F;
			
			boolean addTTPacket = true;
			
			if(!hasMappedBytes) {
				return;
			}
			
			cdpDataPos += 1;
			
			// Entries start at offset 6, so a count of 2 needs at least 12 bytes; a shorter packet
			// is dropped whole.
			if(cdpDataPos + (cc_count * 3) > cdpLen) {
				return;
			}
	
			for(int i = 0;i < cc_count;i++) {
				
				int key = cdpData[cdpDataPos++];
				// Bit 0x04 marks a valid pair and the low two bits give the field; invalid entries
				// skip their two data bytes.
				boolean validCC = (key & 0x04) > 0; 
				short field = (short)(key & 0x03);
				
				if(!validCC) {
					cdpDataPos += 2;
					continue;
				}
				
				// Masks undo sign extension of the bytes, giving a big-endian value with parity
				// bits kept, e.g. 0x94 and 0x20 become 0x9420.
				short byte1 = (short)((cdpData[cdpDataPos++] << 8) & 0xff00); 
				short byte2 = (short)(cdpData[cdpDataPos++] & 0xff);
				short ccdata = (short)(byte1 | byte2);
				
				commands.add(new CEA608Command(field, ccdata));
				
				// Updated only for valid pairs, so packets carrying none let the idle gap keep
				// growing toward a flush.
				lastCaptionDTS = dts;
				
			}
			
			if(addTTPacket && !commands.isEmpty()) {
				
				// Start and end time are both the packet DTS.
				TimedTextCEA608 tt608Packet = new TimedTextCEA608(dts, dts, commands.toArray(new CEA608Command[commands.size()]));
				
				if(log608AsSCC) {
					if(tt608Packet.hasParseableCommands()){
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						logger.info(String.format(JSON.insert("", 114 + 12), stream.getContextStr(), tt608Packet.getSCCRepresentation()));
					}
				}

				parser.processNext(tt608Packet);
				
			}
	
		}catch(Exception e){
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.concat(400 / 114, ""), e);
			
			e.printStackTrace();
		}
		
	}

}
