package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded CEA-608 preamble address code: row (1-15), column, color/italics and underline.
 */
public class PreambleAddressCode
{
	/** Rows by (first byte without channel bit) and bit 0x20 of the second byte; 0 is no row. */
	private static final int[][] ROWS = {{11, 0}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10}};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public int color = 0;
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * The PAC a command holds, or null when it is not one.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = command.getHighByteNoParity() & 0xff;
		int lo = command.getLowByteNoParity() & 0xff;
		// The first byte (channel bit included) must be 0x10-0x1F and the second 0x40-0x7F.
		if (hi < 0x10 || hi > 0x1F || lo < 0x40 || lo > 0x7F)
			return null;
		// Row = ROWS[low three bits of the first byte][bit 0x20 of the second]. For example, 0x14
		// with 0x70 gives row 15. 0x10 with bit 0x20 set is not a PAC.
		int row = ROWS[hi & 0x07][(lo & 0x20) >> 5];
		if (row == 0)
			return null;
		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((hi & 0x08) >> 3);
		pac.row = row;
		int attr = lo & 0x1F;
		pac.underline = (attr & 0x01) != 0;
		// Codes below 0x10 set a color at column 0. Codes 0x10-0x1F set an indent in steps of four
		// with white text: 0x52 gives column 4.
		if (attr < 0x10)
		{
			int color = attr >> 1;
			if (color == 7)
				pac.italics = true;
			else
				pac.color = color;
		}
		else
			pac.column = ((attr - 0x10) >> 1) * 4;
		return pac;
	}

	@Override
	public String toString()
	{
		return "PAC[channel:" + channel + " row:" + row + " column:" + column + " color:" + color + " underline:" + underline + " italics:" + italics + "]";
	}
}
