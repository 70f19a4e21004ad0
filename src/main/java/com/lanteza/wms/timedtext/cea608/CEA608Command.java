/*
 * Holds one two-byte caption command together with the field it came from, and derives
 * parity-stripped bytes, a channel bit and a service number from it.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608Command {

	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command) {
		this.field = field;
		this.command = command;
	}

	public short getField() {
		return field;
	}
	
	public byte getHighByteNoParity(){
		return (byte) ((command & 0x7f00) >> 8);
	}

	public byte getLowByteNoParity(){
		return (byte) (command & 0x007f);
	}

	public short getCommandNoParity(){
		return (short)(command & 0x7f7f);
	}
	
	public short getCCChannel(){ return (short)((getHighByteNoParity() & 0x8) >> 3); }

	/**
	 * Field 1 shifts the channel up by two: command 0x1C20 in field 1 has high byte 0x1C with bit
	 * 0x08 set, so channel 1 becomes service 3.
	 */
	public short getCCService(){ 
		short ccChan = (short)((getHighByteNoParity() & 0x8) >> 3);
		if(field == 1) ccChan += 2;
		return ccChan;
	}
	
	public String toString() {
		return (String.format(JSON.insert("", 20 + 65), field+1, command));
	}
}
