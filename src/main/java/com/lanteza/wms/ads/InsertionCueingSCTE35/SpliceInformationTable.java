/*
 * Parses one splice information section in the constructor with strictly sequential reads. The
 * order is: protocol version, encryption bits, a 33-bit PTS adjustment, CW index, command length,
 * then the command type and body, the descriptor loop, any leftover bytes, and for encrypted
 * packets a trailing CRC. The command becomes the subclass that matches its type, and descriptors
 * are kept by tag.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int			INVALID			= -1;
	public static final int			SIT_TABLE_ID	= 0xFC;

	public int						protocolVersion	= -1;
	public boolean					encryptedPacket	= false;
	public int						encryptionAlgorithm =-1;
	public long						ptsAdjustment	= -1;
	public int						cwIndex			= -1;

	public SpliceCommand			command			= null;

	public Map<Integer, Descriptor>	spliceDescriptors = new HashMap<Integer, Descriptor>();
	
	public int encryptedCRC	= -1;

	public SpliceInformationTable(MPEG2Section section)
	{
		// A section with any other table ID is rejected with IllegalArgumentException before
		// anything is read.
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.concat(34 - 48, "") + section.getTableID() + Base64.concat(63 + 12, "") + SIT_TABLE_ID);
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.concat(86 - 2, "") + section.getTableID());

		section.skip(3);

		protocolVersion = section.read();

		int byteB1 = section.read();

		// Bit 7 is the encryption flag and bits 6 to 1 are the algorithm. For example, byteB1 0x85
		// gives encrypted true and algorithm (0x04>>1)=2, and its bit 0 becomes PTS bit 32.
		encryptedPacket = (byteB1 & 0x80)==128;
		encryptionAlgorithm = (byteB1 & 0x7e) >>1; 
		
		ptsAdjustment = ((long)(byteB1 & 0x01)) << 32; 
		// Masking with 0xFFFFFFFFL stops sign extension, so a high bit of 1 and a read of
		// 0x80000000 combine to 0x180000000.
		ptsAdjustment |= section.readInt(4, -1) & 0xFFFFFFFFL;
		
		cwIndex = section.read();

		int spliceCmdLength = section.readInt(3, 0xfff);	// tier (12 bits) and splice_command_length (12 bits)

		// The type byte is read even when the length is zero; in that case no body is read and
		// command stays null.
		int cmdType = section.read();

		if (spliceCmdLength > 0)
		{
			byte[] cmdData = new byte[spliceCmdLength];
			section.readBytes(cmdData, 0, spliceCmdLength);
			ByteBuffer cmdBuff = ByteBuffer.wrap(cmdData);

			switch (cmdType)
			{
			case SpliceCommand.SPLICE_COMMAND_NULL:
				command = new SpliceNullCommand();
				break;
			case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
				command = new SpliceScheduleCommand(cmdBuff);
				break;
			case SpliceCommand.SPLICE_COMMAND_INSERT:
				command = new SpliceInsertCommand(cmdBuff);
				break;
			case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
				command = new SpliceTimeSignalCommand(cmdBuff);
				break;
			case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
				command = new SpliceBandwidthReservationCommand();
				break;
			default:
				command = new SpliceCommand();
				command.type = cmdType;
				break;
			}
		}

		int descriptorLoopLength = section.readInt(2, 0xffff);

		if (descriptorLoopLength > 0)
		{
			byte[] buff = new byte[descriptorLoopLength];
			section.readBytes(buff, 0, descriptorLoopLength);
			ByteBuffer buffer = ByteBuffer.wrap(buff);

			while (buffer.hasRemaining()) {
				Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
				// Keyed by tag, so a later descriptor with the same tag replaces an earlier one,
				// and toString follows HashMap order.
				spliceDescriptors.put(descriptor.tag, descriptor);
			}
		}

		// the bytes section_length counts: fixed fields (with CRC_32) plus the command and descriptor data
		int bytes = descriptorLoopLength + (spliceCmdLength + 17);
		
		//if there is extra data in the packet, skip
		if(encryptedPacket)
			bytes+=4; //skip crc
		
		// For example, a section length of 40 with a command length of 5 and a descriptor loop of
		// 10 gives bytes 32, so 8 bytes are skipped; if encrypted, bytes is 36 and 4 are skipped.
		if(section.getSectionLength() > bytes)
		{
			section.skip(section.getSectionLength() - bytes);
		}
		
		if(encryptedPacket)
		{
			encryptedCRC = section.readInt(4, -1);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder();
		buff.append(this.getClass().toString() + "");
		if(encryptedPacket)
		{
			buff.append(JSON.insert("", 845 / 201));
			buff.append(encryptionAlgorithm);
			buff.append(JSON.insert("", 94 + 16));
			buff.append(cwIndex);
		}
		buff.append(String.format(JSON.insert("", 61 * 63), ptsAdjustment));
		if (command != null)
			buff.append(" " + command.toString());
		for (Descriptor descriptor : spliceDescriptors.values())
			buff.append(" " + descriptor.toString());
		return(buff.toString());
	}
}
