package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

/**
 * CEA-608 byte pair rules: odd parity, control codes per caption channel, preamble address codes for
 * column 0, and the mapping between Unicode and the basic, special and extended character sets.
 * Channel indexes for control codes: 0 CC1, 1 CC2, 2 CC3, 3 CC4.
 */
public class ClosedCaptionCEA608Utils
{
	/** Registered user data header before the cc_data of an H.264 SEI message: T.35 country/provider and "GA94". */
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes (first byte 0x14 CC1, 0x1C CC2, 0x15 CC3, 0x1D CC4)
	public static final short[] CONTROLCODES_RCL = misc(0x20);
	public static final short[] CONTROLCODES_BS = misc(0x21);
	public static final short[] CONTROLCODES_DER = misc(0x24);
	public static final short[] CONTROLCODES_RU2 = misc(0x25);
	public static final short[] CONTROLCODES_RU3 = misc(0x26);
	public static final short[] CONTROLCODES_RU4 = misc(0x27);
	public static final short[] CONTROLCODES_RDC = misc(0x29);
	public static final short[] CONTROLCODES_EDM = misc(0x2C);
	public static final short[] CONTROLCODES_CR = misc(0x2D);
	public static final short[] CONTROLCODES_ENM = misc(0x2E);
	public static final short[] CONTROLCODES_EOC = misc(0x2F);

	// background attributes (first byte 0x10 data channel 1, 0x18 data channel 2)
	public static final short[] CONTROLCODES_BWO = pair(0x10, 0x20);
	public static final short[] CONTROLCODES_BWS = pair(0x10, 0x21);
	public static final short[] CONTROLCODES_BGO = pair(0x10, 0x22);
	public static final short[] CONTROLCODES_BGS = pair(0x10, 0x23);
	public static final short[] CONTROLCODES_BBO = pair(0x10, 0x24);
	public static final short[] CONTROLCODES_BBS = pair(0x10, 0x25);
	public static final short[] CONTROLCODES_BCO = pair(0x10, 0x26);
	public static final short[] CONTROLCODES_BCS = pair(0x10, 0x27);
	public static final short[] CONTROLCODES_BRO = pair(0x10, 0x28);
	public static final short[] CONTROLCODES_BRS = pair(0x10, 0x29);
	public static final short[] CONTROLCODES_BYO = pair(0x10, 0x2A);
	public static final short[] CONTROLCODES_BYS = pair(0x10, 0x2B);
	public static final short[] CONTROLCODES_BMO = pair(0x10, 0x2C);
	public static final short[] CONTROLCODES_BMS = pair(0x10, 0x2D);
	public static final short[] CONTROLCODES_BAO = pair(0x10, 0x2E);
	public static final short[] CONTROLCODES_BAS = pair(0x10, 0x2F);
	public static final short[] CONTROLCODES_BT = pair(0x17, 0x2D);
	public static final short[] CONTROLCODES_FA = pair(0x17, 0x2E);
	public static final short[] CONTROLCODES_FAU = pair(0x17, 0x2F);

	/** First byte of the column 0 PAC of rows 1-15 (index 0-14) per channel, shifted into the high byte. */
	public static final int[][] COL0_HIBYTE = new int[4][15];
	/** Second byte of the column 0 PAC per color (white, green, blue, cyan, red, yellow, magenta, italics) and row. */
	public static final int[][] COL0_LOWBYTE = new int[8][15];

	/**
	 * Rows that share a first byte are told apart by the 0x40/0x60 base below. Row 11 (index 10)
	 * is the only row on 0x10.
	 */
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] PAC_ROW_LOWBASE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	static
	{
		for (int row = 0; row < 15; row++)
		{
			// ch & 1 picks the channel bit 0x08, so CC1 and CC3 get the same high byte, as do CC2
			// and CC4. For example, row 11 on channel 1 gives (0x10 | 0x08) << 8 = 0x1800.
			for (int ch = 0; ch < 4; ch++)
				COL0_HIBYTE[ch][row] = (PAC_ROW_HIBYTE[row] | ((ch & 1) << 3)) << 8;
			// Color goes in bits 1-3 and the underline bit 0 stays clear. Color 7 is italics. For
			// example, row 2 in yellow (5) gives 0x60 | 0x0A = 0x6A.
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = PAC_ROW_LOWBASE[row] | (color << 1);
		}
	}

	/** Characters of the basic set that differ from ASCII, by code. */
	private static final char[] BASIC_CODES = {0x2A, 0x5C, 0x5E, 0x5F, 0x60, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
	private static final char[] BASIC_CHARS = {'\u00e1', '\u00e9', '\u00ed', '\u00f3', '\u00fa', '\u00e7', '\u00f7', '\u00d1', '\u00f1', '\u2588'};

	/** Special characters: first byte 0x11 (0x19), second byte 0x30-0x3F. */
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	/** Extended characters: first byte 0x12 (0x1A), second byte 0x20-0x3F. */
	private static final String EXTENDED1 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	/** Extended characters: first byte 0x13 (0x1B), second byte 0x20-0x3F. */
	private static final String EXTENDED2 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	/**
	 * Entries by channel index: CC1 0x14, CC2 0x1C, CC3 0x15, CC4 0x1D, each combined with the
	 * second byte. For example, misc(0x2F) gives 0x142F, 0x1C2F, 0x152F, 0x1D2F.
	 */
	private static short[] misc(int second)
	{
		return new short[] {(short)(0x1400 | second), (short)(0x1C00 | second), (short)(0x1500 | second), (short)(0x1D00 | second)};
	}

	/**
	 * Only two entries: index 0 is data channel 1, and index 1 sets bit 0x08 of the first byte for
	 * data channel 2. Index these arrays with 0 or 1 only. For example, pair(0x10, 0x2F) gives
	 * 0x102F and 0x182F.
	 */
	private static short[] pair(int first, int second)
	{
		return new short[] {(short)((first << 8) | second), (short)(((first | 0x08) << 8) | second)};
	}

	/**
	 * Sets bit 7 so the byte has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		// Parity is recomputed from the low seven bits, so any bit 7 already set is discarded.
		// 0x41 has two set bits and becomes 0xC1. 0x43 has three and stays 0x43. Zero becomes
		// 0x80.
		int v = b & 0x7f;
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	/**
	 * True when both bytes of the command have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		// Each byte is checked on its own. A pair whose total bit count is odd still fails if
		// either byte is even.
		return Integer.bitCount((command >> 8) & 0xff) % 2 == 1 && Integer.bitCount(command & 0xff) % 2 == 1;
	}

	/**
	 * A basic set character code (0x20-0x7F, parity ignored) as Unicode; null outside the set.
	 */
	public static Character cea608CharToCharUTF8(short charCode)
	{
		int code = charCode & 0x7f;
		// Codes below 0x20 are control codes, not characters.
		if (code < 0x20)
			return null;
		for (int i = 0; i < BASIC_CODES.length; i++)
		{
			if (BASIC_CODES[i] == code)
				return Character.valueOf(BASIC_CHARS[i]);
		}
		// Codes not redefined by the basic set map to the same ASCII value.
		return Character.valueOf((char)code);
	}

	/**
	 * A special or extended character command (parity and channel bit ignored) as Unicode; null if it is none.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Clearing 0x08 makes 0x19, 0x1A and 0x1B decode like 0x11, 0x12 and 0x13.
		int hi = ((command >> 8) & 0x7f) & ~0x08;
		int lo = command & 0x7f;
		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3F)
			return Character.valueOf(SPECIAL.charAt(lo - 0x30));
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED1.charAt(lo - 0x20));
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3F)
			return Character.valueOf(EXTENDED2.charAt(lo - 0x20));
		return null;
	}

	/**
	 * The bytes (without parity) that draw the character at index of line on the channel: one byte for the basic
	 * set, a control pair for special characters, and a basic fallback followed by a control pair for extended
	 * characters (the decoder's backspace replaces the fallback). Characters with no code give no bytes.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String line, int index, String charSetId, int channel)
	{
		char c = line.charAt(index);
		if (context != null)
		{
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(Character.valueOf(c));
			// A replacement, when present, is encoded like any other character, so it may itself
			// come out as a special or extended code.
			if (mapping != null && mapping.getReplacement() != null)
				c = mapping.getReplacement().charValue();
		}
		// Only the data channel bit is used, so channels 2 and 3 produce the same bytes as 0 and
		// 1.
		int channelBit = (channel & 1) << 3;

		// Checked before plain ASCII so that, for example, U+00E9 becomes 0x5C.
		for (int i = 0; i < BASIC_CHARS.length; i++)
		{
			if (BASIC_CHARS[i] == c)
				return new byte[] {(byte)BASIC_CODES[i]};
		}
		// ASCII characters whose code the basic set redefines go on to the tables below. '*'
		// becomes 0x12 0x28 and '\' becomes 0x13 0x2B. 0x7F is excluded.
		if (c >= 0x20 && c < 0x7F && !isBasicCode(c))
			return new byte[] {(byte)c};

		int idx = SPECIAL.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)(0x11 | channelBit), (byte)(0x30 + idx)};
		// Three bytes are returned: one fallback byte, then a two-byte command. For example,
		// U+00C9 gives 'E', 0x12, 0x21. The packer then pads the fallback into its own pair.
		idx = EXTENDED1.indexOf(c);
		if (idx >= 0)
			return new byte[] {fallback(c), (byte)(0x12 | channelBit), (byte)(0x20 + idx)};
		idx = EXTENDED2.indexOf(c);
		if (idx >= 0)
			return new byte[] {fallback(c), (byte)(0x13 | channelBit), (byte)(0x20 + idx)};
		// A character found in no table is dropped, and the empty array adds nothing to the line.
		return new byte[0];
	}

	private static boolean isBasicCode(char c)
	{
		for (char code : BASIC_CODES)
		{
			if (code == c)
				return true;
		}
		return false;
	}

	/** The unaccented letter of an extended character when it has one in the basic set, else a space. */
	private static byte fallback(char c)
	{
		// NFD splits an accented letter into its base letter plus a combining mark, so the first
		// char is the base: U+00DC gives 'U'. Symbols, including '*', have no base letter and give
		// a space.
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		char b = base.charAt(0);
		if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z'))
			return (byte)b;
		return 0x20;
	}
}
