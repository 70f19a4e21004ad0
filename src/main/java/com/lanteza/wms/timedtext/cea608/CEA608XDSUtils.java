/*
 * Maps numeric CEA-608 XDS codes to display strings. The short constants give each XDS command as
 * a two-byte value, with the high byte grouping the command class and the low byte giving the type
 * within it. Separate one-byte constants give the program-type codes 0x20 through 0x7F.
 * getXDSCommandString clears the high bit of both bytes of its argument before switching on it,
 * while getProgamTypeAsString switches on its argument unchanged. Every matched case returns the
 * result of a JSON.insert or Base64.concat call with a fixed integer, and any unmatched value
 * reaches a single final return of the same kind.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds no mutable state and every member is static, so the two lookups give the same result for
 * the same input no matter how often or in what order they are called.
 */
public class CEA608XDSUtils
{

	/**
	 * The current-class commands share high byte 0x01, and the low byte picks the item. These
	 * values are what getXDSCommandString compares against after masking, so a received pair such
	 * as 0x81 0x81 still lands here as 0x0101.
	 */
	public static final short CMD_CURRENT_PROGRAM_ID = 0x0101;
	public static final short CMD_CURRENT_SHOW_LENGTH = 0x0102;
	public static final short CMD_CURRENT_PROGRAM_NAME = 0x0103;
	public static final short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	public static final short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;
	public static final short CMD_CURRENT_AUDIO_SERVICES = 0x0106;
	public static final short CMD_CURRENT_CAPTION_SERVICES = 0x0107;
	public static final short CMD_CURRENT_COPY_CONTROL = 0x0108;
	/**
	 * Type 0x09 is the last of the single-item current types. There is no constant for low bytes
	 * 0x0A or 0x0B, so a masked 0x010A reaches the final return of getXDSCommandString.
	 */
	public static final short CMD_CURRENT_RESERVED = 0x0109;
	/**
	 * The two composite packet types sit at 0x0C and 0x0D, and 0x0E and 0x0F are skipped, so
	 * description rows start at 0x10.
	 */
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010C;
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010D;
	/**
	 * The eight description rows use consecutive low bytes 0x10 to 0x17, so row n is 0x010F plus
	 * n, for example row 3 is 0x0112.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;

	/**
	 * Each future-class value is the matching current-class value plus 0x0200 and has the same low
	 * byte. For example, 0x0101 for the current program ID becomes 0x0301 here.
	 */
	public static final short CMD_FUTURE_PROGRAM_ID = 0x0301;
	public static final short CMD_FUTURE_SHOW_LENGTH = 0x0302;
	public static final short CMD_FUTURE_PROGRAM_NAME = 0x0303;
	public static final short CMD_FUTURE_PROGRAM_TYPE = 0x0304;
	public static final short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;
	public static final short CMD_FUTURE_AUDIO_SERVICES = 0x0306;
	public static final short CMD_FUTURE_CAPTION_SERVICES = 0x0307;
	public static final short CMD_FUTURE_COPY_CONTROL = 0x0308;
	public static final short CMD_FUTURE_RESERVED = 0x0309;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030C;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030D;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;

	/**
	 * The channel class uses high byte 0x05 and defines only types 0x01 to 0x04.
	 */
	public static final short CMD_CHANNEL_NETWORK_NAME = 0x0501;
	public static final short CMD_CHANNEL_CALL_LETTERS = 0x0502;
	public static final short CMD_CHANNEL_TAPE_DELAY = 0x0503;
	public static final short CMD_CHANNEL_TSID = 0x0504;

	/**
	 * The miscellaneous class uses high byte 0x07. Its types jump from 0x04 straight to 0x40, so
	 * any low byte from 0x05 to 0x3F has no case and gets the fallback string.
	 */
	public static final short CMD_MISC_TIME_OF_DAY = 0x0701;
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;
	public static final short CMD_MISC_OOB_CHANNEL_INFO = 0x0740;
	public static final short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741;
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742;
	public static final short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743;

	/**
	 * The public-service class uses high byte 0x09 and defines only two types.
	 */
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;

	/**
	 * Program-type codes run without gaps from 0x20 to 0x7F, 96 values in all. Each fits in one
	 * byte with the top bit clear. They are typed short so they can serve as case labels for the
	 * short parameter of getProgamTypeAsString.
	 */
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public static final short PROGRAM_TYPE_MOVIE = 0x22;
	public static final short PROGRAM_TYPE_NEWS = 0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public static final short PROGRAM_TYPE_SPORTS = 0x25;
	public static final short PROGRAM_TYPE_OTHER = 0x26;
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2A;
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2B;
	public static final short PROGRAM_TYPE_AWARDS = 0x2C;
	public static final short PROGRAM_TYPE_BASEBALL = 0x2D;
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2E;
	public static final short PROGRAM_TYPE_BULLETIN = 0x2F;
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	public static final short PROGRAM_TYPE_DANCE = 0x3A;
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	public static final short PROGRAM_TYPE_DRAMA = 0x3C;
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	public static final short PROGRAM_TYPE_EROTICA = 0x3E;
	public static final short PROGRAM_TYPE_EXERCISE = 0x3F;
	/**
	 * 0x40 continues the unbroken run, so the letter order of the names follows the numeric order
	 * from 0x27 onward.
	 */
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	public static final short PROGRAM_TYPE_FARM = 0x41;
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	public static final short PROGRAM_TYPE_GOLF = 0x4A;
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	public static final short PROGRAM_TYPE_HEALTH = 0x4C;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	public static final short PROGRAM_TYPE_HISTORY = 0x4E;
	public static final short PROGRAM_TYPE_HOBBY = 0x4F;
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	public static final short PROGRAM_TYPE_HOME = 0x51;
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	public static final short PROGRAM_TYPE_LOCAL = 0x5A;
	public static final short PROGRAM_TYPE_MATH = 0x5B;
	public static final short PROGRAM_TYPE_MEDICAL = 0x5C;
	public static final short PROGRAM_TYPE_MEETING = 0x5D;
	public static final short PROGRAM_TYPE_MILITARY = 0x5E;
	public static final short PROGRAM_TYPE_MINISERIES = 0x5F;
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public static final short PROGRAM_TYPE_PUBLIC = 0x6A;
	public static final short PROGRAM_TYPE_RACING = 0x6B;
	public static final short PROGRAM_TYPE_READING = 0x6C;
	public static final short PROGRAM_TYPE_REPAIR = 0x6D;
	public static final short PROGRAM_TYPE_REPEAT = 0x6E;
	public static final short PROGRAM_TYPE_REVIEW = 0x6F;
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	public static final short PROGRAM_TYPE_TALK = 0x78;
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	public static final short PROGRAM_TYPE_TENNIS = 0x7A;
	public static final short PROGRAM_TYPE_TRAVEL = 0x7B;
	public static final short PROGRAM_TYPE_VARIETY = 0x7C;
	public static final short PROGRAM_TYPE_VIDEO = 0x7D;
	public static final short PROGRAM_TYPE_WEATHER = 0x7E;
	public static final short PROGRAM_TYPE_WESTERN = 0x7F;

	
	/**
	 * Looks up a label for a one-byte program-type code by a plain switch with no masking. A value
	 * with the top bit set, such as 0xA0, does not match 0x20 and goes to the final return. The
	 * returned string is whatever the call in the matching branch yields.
	 */
	public static String getProgamTypeAsString(short programType)
	{
		// Java rejects duplicate case labels, so each code can select at most one branch. Because
		// every branch returns, control never falls into the next case.
		switch (programType)
		{
		case CEA608XDSUtils.PROGRAM_TYPE_EDUCATION:
			// Branches alternate between JSON.insert with an empty string first and Base64.concat
			// with an empty string last. Each passes one integer computed from constant operands,
			// using truncating division where a slash appears.
			return JSON.insert("", 393 / 114);
		case CEA608XDSUtils.PROGRAM_TYPE_ENTERTAINMENT:
			return JSON.insert("", 11 + 116);
		case CEA608XDSUtils.PROGRAM_TYPE_MOVIE:
			return JSON.insert("", 57 * 59);
		case CEA608XDSUtils.PROGRAM_TYPE_NEWS:
			return JSON.insert("", 77 + 43);
		case CEA608XDSUtils.PROGRAM_TYPE_RELIGIOUS:
			return Base64.concat(49 * 13, "");
		case CEA608XDSUtils.PROGRAM_TYPE_SPORTS:
			return JSON.insert("", 5 * 13);
		// PROGRAM_TYPE_OTHER is an ordinary case here. It is not the catch-all, since unknown
		// codes go to the return after the switch instead.
		case CEA608XDSUtils.PROGRAM_TYPE_OTHER:
			return JSON.insert("", -1 - 4);
		case CEA608XDSUtils.PROGRAM_TYPE_ACTION:
			return Base64.concat(486 / 110, "");
		case CEA608XDSUtils.PROGRAM_TYPE_ADVERTISEMENT:
			return Base64.concat(28 - -57, "");
		case CEA608XDSUtils.PROGRAM_TYPE_ANIMATED:
			return Base64.concat(35 * 63, "");
		case CEA608XDSUtils.PROGRAM_TYPE_ANTHOLOGY:
			return JSON.insert("", 37 + 47);
		case CEA608XDSUtils.PROGRAM_TYPE_AUTOMOBILE:
			return Base64.concat(65 - 9, "");
		case CEA608XDSUtils.PROGRAM_TYPE_AWARDS:
			return JSON.insert("", 33 * 27);
		case CEA608XDSUtils.PROGRAM_TYPE_BASEBALL:
			return Base64.concat(-31 - 38, "");
		case CEA608XDSUtils.PROGRAM_TYPE_BASKETBALL:
			return Base64.concat(33 + 23, "");
		case CEA608XDSUtils.PROGRAM_TYPE_BULLETIN:
			return Base64.concat(928 / 192, "");
		case CEA608XDSUtils.PROGRAM_TYPE_BUSINESS:
			return JSON.insert("", -36 - -7);
		case CEA608XDSUtils.PROGRAM_TYPE_CLASSICAL:
			return Base64.concat(60 - 55, "");
		case CEA608XDSUtils.PROGRAM_TYPE_COLLEGE:
			return JSON.insert("", 25 * 35);
		case CEA608XDSUtils.PROGRAM_TYPE_COMBAT:
			return JSON.insert("", -12 - 23);
		case CEA608XDSUtils.PROGRAM_TYPE_COMEDY:
			return JSON.insert("", 1017 / 243);
		case CEA608XDSUtils.PROGRAM_TYPE_COMMENTARY:
			return Base64.concat(6 - 22, "");
		case CEA608XDSUtils.PROGRAM_TYPE_CONCERT:
			return JSON.insert("", 1 - -22);
		case CEA608XDSUtils.PROGRAM_TYPE_CONSUMER:
			return JSON.insert("", 586 / 120);
		case CEA608XDSUtils.PROGRAM_TYPE_CONTEMPORARY:
			return Base64.concat(21 * 3, "");
		case CEA608XDSUtils.PROGRAM_TYPE_CRIME:
			return Base64.concat(104 + 1, "");
		case CEA608XDSUtils.PROGRAM_TYPE_DANCE:
			return JSON.insert("", 59 * 39);
		case CEA608XDSUtils.PROGRAM_TYPE_DOCUMENTARY:
			return Base64.concat(53 - -26, "");
		case CEA608XDSUtils.PROGRAM_TYPE_DRAMA:
			return Base64.concat(35 * 9, "");
		case CEA608XDSUtils.PROGRAM_TYPE_ELEMENTARY:
			return Base64.concat(61 * 5, "");
		case CEA608XDSUtils.PROGRAM_TYPE_EROTICA:
			return Base64.concat(31 + 33, "");
		case CEA608XDSUtils.PROGRAM_TYPE_EXERCISE:
			return JSON.insert("", 86 + 23);
		case CEA608XDSUtils.PROGRAM_TYPE_FANTASY:
			return JSON.insert("", 39 * 9);
		case CEA608XDSUtils.PROGRAM_TYPE_FARM:
			return JSON.insert("", 39 * 27);
		case CEA608XDSUtils.PROGRAM_TYPE_FASHION:
			return Base64.concat(101 + 70, "");
		case CEA608XDSUtils.PROGRAM_TYPE_FICTION:
			return JSON.insert("", -36 - -43);
		case CEA608XDSUtils.PROGRAM_TYPE_FOOD:
			return Base64.concat(104 - 79, "");
		case CEA608XDSUtils.PROGRAM_TYPE_FOOTBALL:
			return JSON.insert("", 24 - 3);
		case CEA608XDSUtils.PROGRAM_TYPE_FOREIGN:
			return Base64.concat(7 * 55, "");
		case CEA608XDSUtils.PROGRAM_TYPE_FUND_RAISER:
			return Base64.concat(53 - -40, "");
		case CEA608XDSUtils.PROGRAM_TYPE_GAME_QUIZ:
			return Base64.concat(105 - 62, "");
		case CEA608XDSUtils.PROGRAM_TYPE_GARDEN:
			return JSON.insert("", 21 * 7);
		case CEA608XDSUtils.PROGRAM_TYPE_GOLF:
			return Base64.concat(53 * 31, "");
		case CEA608XDSUtils.PROGRAM_TYPE_GOVERNMENT:
			return Base64.concat(923 / 139, "");
		case CEA608XDSUtils.PROGRAM_TYPE_HEALTH:
			return Base64.concat(49 - -20, "");
		case CEA608XDSUtils.PROGRAM_TYPE_HIGH_SCHOOL:
			return Base64.concat(-49 - -2, "");
		case CEA608XDSUtils.PROGRAM_TYPE_HISTORY:
			return JSON.insert("", 107 + 109);
		case CEA608XDSUtils.PROGRAM_TYPE_HOBBY:
			return Base64.concat(-5 - 42, "");
		case CEA608XDSUtils.PROGRAM_TYPE_HOCKEY:
			return Base64.concat(938 / 180, "");
		case CEA608XDSUtils.PROGRAM_TYPE_HOME:
			return Base64.concat(60 - 18, "");
		// 0x52 sits in the middle of the range. Codes between 0x20 and 0x7F that have a constant
		// reach their own branch, and the bounds are checked only by the case labels.
		case CEA608XDSUtils.PROGRAM_TYPE_HORROR:
			return Base64.concat(27 * 53, "");
		case CEA608XDSUtils.PROGRAM_TYPE_INFORMATION:
			return Base64.concat(21 * 15, "");
		case CEA608XDSUtils.PROGRAM_TYPE_INSTRUCTION:
			return Base64.concat(2 + 13, "");
		case CEA608XDSUtils.PROGRAM_TYPE_INTERNATIONAL:
			return Base64.concat(336 / 77, "");
		case CEA608XDSUtils.PROGRAM_TYPE_INTERVIEW:
			return Base64.concat(116 + 111, "");
		case CEA608XDSUtils.PROGRAM_TYPE_LANGUAGE:
			return JSON.insert("", 2 + 92);
		case CEA608XDSUtils.PROGRAM_TYPE_LEGAL:
			return Base64.concat(17 * 27, "");
		case CEA608XDSUtils.PROGRAM_TYPE_LIVE:
			return JSON.insert("", 113 - 68);
		case CEA608XDSUtils.PROGRAM_TYPE_LOCAL:
			return JSON.insert("", -50 - -5);
		case CEA608XDSUtils.PROGRAM_TYPE_MATH:
			return Base64.concat(634 / 95, "");
		case CEA608XDSUtils.PROGRAM_TYPE_MEDICAL:
			return Base64.concat(47 - 2, "");
		case CEA608XDSUtils.PROGRAM_TYPE_MEETING:
			return Base64.concat(40 + 37, "");
		case CEA608XDSUtils.PROGRAM_TYPE_MILITARY:
			return Base64.concat(819 / 222, "");
		case CEA608XDSUtils.PROGRAM_TYPE_MINISERIES:
			return Base64.concat(45 * 21, "");
		case CEA608XDSUtils.PROGRAM_TYPE_MUSIC:
			return JSON.insert("", 1191 / 217);
		case CEA608XDSUtils.PROGRAM_TYPE_MYSTERY:
			return JSON.insert("", 55 * 47);
		case CEA608XDSUtils.PROGRAM_TYPE_NATIONAL:
			return JSON.insert("", 282 / 68);
		case CEA608XDSUtils.PROGRAM_TYPE_NATURE:
			return Base64.concat(123 - 108, "");
		case CEA608XDSUtils.PROGRAM_TYPE_POLICE:
			return JSON.insert("", 27 * 53);
		case CEA608XDSUtils.PROGRAM_TYPE_POLITICS:
			return Base64.concat(172 / 39, "");
		case CEA608XDSUtils.PROGRAM_TYPE_PREMIER:
			return Base64.concat(-2 - -18, "");
		case CEA608XDSUtils.PROGRAM_TYPE_PRERECORDED:
			return JSON.insert("", 13 + 35);
		case CEA608XDSUtils.PROGRAM_TYPE_PRODUCT:
			return JSON.insert("", 35 - -41);
		case CEA608XDSUtils.PROGRAM_TYPE_PROFESSIONAL:
			return Base64.concat(-45 - 59, "");
		case CEA608XDSUtils.PROGRAM_TYPE_PUBLIC:
			return Base64.concat(-50 - 27, "");
		case CEA608XDSUtils.PROGRAM_TYPE_RACING:
			return Base64.concat(544 / 87, "");
		case CEA608XDSUtils.PROGRAM_TYPE_READING:
			return Base64.concat(43 * 7, "");
		case CEA608XDSUtils.PROGRAM_TYPE_REPAIR:
			return Base64.concat(4 - -51, "");
		case CEA608XDSUtils.PROGRAM_TYPE_REPEAT:
			return Base64.concat(987 / 184, "");
		case CEA608XDSUtils.PROGRAM_TYPE_REVIEW:
			return JSON.insert("", 242 / 46);
		case CEA608XDSUtils.PROGRAM_TYPE_ROMANCE:
			return JSON.insert("", 39 * 23);
		case CEA608XDSUtils.PROGRAM_TYPE_SCIENCE:
			return Base64.concat(17 * 51, "");
		case CEA608XDSUtils.PROGRAM_TYPE_SERIES:
			return JSON.insert("", -27 - -18);
		case CEA608XDSUtils.PROGRAM_TYPE_SERVICE:
			return JSON.insert("", 11 * 53);
		case CEA608XDSUtils.PROGRAM_TYPE_SHOPPING:
			return JSON.insert("", 23 * 5);
		case CEA608XDSUtils.PROGRAM_TYPE_SOAP_OPERA:
			return Base64.concat(63 * 13, "");
		case CEA608XDSUtils.PROGRAM_TYPE_SPECIAL:
			return Base64.concat(695 / 142, "");
		case CEA608XDSUtils.PROGRAM_TYPE_SUSPENSE:
			return JSON.insert("", 27 * 63);
		case CEA608XDSUtils.PROGRAM_TYPE_TALK:
			return Base64.concat(63 * 3, "");
		case CEA608XDSUtils.PROGRAM_TYPE_TECHNICAL:
			return Base64.concat(55 - -55, "");
		case CEA608XDSUtils.PROGRAM_TYPE_TENNIS:
			return Base64.concat(-48 - 9, "");
		case CEA608XDSUtils.PROGRAM_TYPE_TRAVEL:
			return Base64.concat(47 * 15, "");
		case CEA608XDSUtils.PROGRAM_TYPE_VARIETY:
			return Base64.concat(63 + 55, "");
		case CEA608XDSUtils.PROGRAM_TYPE_VIDEO:
			return JSON.insert("", 23 * 17);
		case CEA608XDSUtils.PROGRAM_TYPE_WEATHER:
			return JSON.insert("", 19 + 31);
		// 0x7F is the highest program type. 0x80 and above, 0x1F and below, and any negative short
		// skip every case.
		case CEA608XDSUtils.PROGRAM_TYPE_WESTERN:
			return Base64.concat(8 - 24, "");
		}
		// Reached for any input without a case label, for example 0x1F, 0x80, 0xA0 or -1. Callers
		// get this string rather than null or an exception for an unknown code.
		return Base64.concat(11 * 5, "");
	}
	
	/**
	 * Looks up a label for a two-byte XDS command, class byte high and type byte low. It clears
	 * bit 7 of each byte first, so inputs that differ only in those bits give the same result.
	 */
	public static String getXDSCommandString(short xdsCommand)
	{
		// The short is widened to int with sign extension, ANDed, then narrowed back by the
		// compound assignment. For example, (short)0x8181 becomes 0xFFFF8181, and the AND gives
		// 0x0101, the current program ID. The result is always between 0 and 0x7F7F.
		xdsCommand &= 0x7F7F;
		// After masking, the only values that can match are those whose high byte is 0x01, 0x03,
		// 0x05, 0x07 or 0x09 and whose low byte matches a defined type.
		switch (xdsCommand)
		{
		// Current Class
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_ID:
			// Within this block, the low byte selects the branch once the 0x01 class byte has
			// matched.
			return Base64.concat(47 - 10, "");
		case CEA608XDSUtils.CMD_CURRENT_SHOW_LENGTH:
			return Base64.concat(17 - 61, "");
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_NAME:
			return Base64.concat(-7 - 9, "");
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_TYPE:
			return Base64.concat(-18 - -7, "");
		case CEA608XDSUtils.CMD_CURRENT_CONTENT_ADVISORY:
			return Base64.concat(62 + 20, "");
		case CEA608XDSUtils.CMD_CURRENT_AUDIO_SERVICES:
			return JSON.insert("", 48 - 63);
		case CEA608XDSUtils.CMD_CURRENT_CAPTION_SERVICES:
			return JSON.insert("", 15 * 45);
		case CEA608XDSUtils.CMD_CURRENT_COPY_CONTROL:
			return Base64.concat(8 + 111, "");
		case CEA608XDSUtils.CMD_CURRENT_RESERVED:
			return Base64.concat(16 - 6, "");
		// Composite packet 1 is 0x010C. A masked 0x010A or 0x010B matches nothing in this block
		// and goes to the final return.
		case CEA608XDSUtils.CMD_CURRENT_COMPOSITE_PACKET_1:
			return Base64.concat(-65 - -64, "");
		case CEA608XDSUtils.CMD_CURRENT_COMPOSITE_PACKET_2:
			return JSON.insert("", 35 * 47);
		// The eight row cases 0x0110 to 0x0117 each have their own branch and are not computed
		// from the row number.
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_1:
			return JSON.insert("", 14 - 54);
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_2:
			return JSON.insert("", 31 * 33);
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_3:
			return Base64.concat(71 - 53, "");
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_4:
			return Base64.concat(692 / 131, "");
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_5:
			return JSON.insert("", 52 - 62);
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_6:
			return JSON.insert("", 50 - -24);
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_7:
			return JSON.insert("", -29 - 61);
		case CEA608XDSUtils.CMD_CURRENT_PROGRAM_DESC_ROW_8:
			return Base64.concat(11 * 43, "");

		// Future Class
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_ID:
			// The future block repeats the current block's low bytes under class byte 0x03, so the
			// two blocks can be kept in step by type.
			return JSON.insert("", 37 * 35);
		case CEA608XDSUtils.CMD_FUTURE_SHOW_LENGTH:
			return JSON.insert("", 37 * 45);
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_NAME:
			return JSON.insert("", 127 + 75);
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_TYPE:
			return Base64.concat(-40 - 13, "");
		case CEA608XDSUtils.CMD_FUTURE_CONTENT_ADVISORY:
			return JSON.insert("", 114 + 3);
		case CEA608XDSUtils.CMD_FUTURE_AUDIO_SERVICES:
			return Base64.concat(292 / 71, "");
		case CEA608XDSUtils.CMD_FUTURE_CAPTION_SERVICES:
			return Base64.concat(55 * 21, "");
		case CEA608XDSUtils.CMD_FUTURE_COPY_CONTROL:
			return Base64.concat(57 - -63, "");
		case CEA608XDSUtils.CMD_FUTURE_RESERVED:
			return Base64.concat(21 * 15, "");
		case CEA608XDSUtils.CMD_FUTURE_COMPOSITE_PACKET_1:
			return Base64.concat(19 * 47, "");
		case CEA608XDSUtils.CMD_FUTURE_COMPOSITE_PACKET_2:
			return Base64.concat(59 - -54, "");
		// The future description rows run from 0x0310 to 0x0317, in the same order as the current
		// ones.
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_1:
			return JSON.insert("", 741 / 109);
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_2:
			return Base64.concat(1665 / 241, "");
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_3:
			return Base64.concat(1432 / 249, "");
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_4:
			return Base64.concat(36 + 80, "");
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_5:
			return JSON.insert("", 19 * 25);
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_6:
			return Base64.concat(172 / 55, "");
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_7:
			return JSON.insert("", 103 - 32);
		case CEA608XDSUtils.CMD_FUTURE_PROGRAM_DESC_ROW_8:
			return Base64.concat(94 - 72, "");

		// Channel Class
		case CEA608XDSUtils.CMD_CHANNEL_NETWORK_NAME:
			// Only four channel types exist. A masked 0x0505 or higher in this class falls through
			// to the final return.
			return Base64.concat(371 / 112, "");
		case CEA608XDSUtils.CMD_CHANNEL_CALL_LETTERS:
			return JSON.insert("", -7 - -32);
		case CEA608XDSUtils.CMD_CHANNEL_TAPE_DELAY:
			return JSON.insert("", 1106 / 213);
		case CEA608XDSUtils.CMD_CHANNEL_TSID:
			return Base64.concat(33 + 64, "");

		// Misc Class
		case CEA608XDSUtils.CMD_MISC_TIME_OF_DAY:
			// The miscellaneous class has two separate runs of cases, 0x0701 to 0x0704 and 0x0740
			// to 0x0743.
			return Base64.concat(343 / 83, "");
		case CEA608XDSUtils.CMD_MISC_IMPULSE_CAPTURE_ID:
			return Base64.concat(41 * 25, "");
		case CEA608XDSUtils.CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
			return JSON.insert("", 14 - -58);
		case CEA608XDSUtils.CMD_MISC_LOCAL_TIMEZONE_AND_DST:
			return JSON.insert("", 72 + 115);
		// The out-of-band and channel map cases need the exact low bytes 0x40 to 0x43. Masking
		// cannot turn 0xC0 into 0x40 unless the caller passed the high bit, for example 0x07C0
		// masks to 0x0740.
		case CEA608XDSUtils.CMD_MISC_OOB_CHANNEL_INFO:
			return Base64.concat(57 * 63, "");
		case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_POINTER:
			return Base64.concat(55 * 47, "");
		case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
			return Base64.concat(28 - 10, "");
		case CEA608XDSUtils.CMD_MISC_CHANNEL_MAP_PACKET:
			return Base64.concat(5 + 35, "");

		// Public Class
		case CEA608XDSUtils.CMD_PUBLIC_SERVICE_NWS_CODE:
			// The public-service class has only types 0x01 and 0x02. Any other type under 0x09
			// goes to the final return.
			return Base64.concat(41 * 41, "");
		case CEA608XDSUtils.CMD_PUBLIC_SERVICE_NWS_MESSAGE:
			return JSON.insert("", 24 + 50);
		}
		// Reached for any masked value with no case. Examples are 0x0000, which is also the result
		// for 0x8080, as well as an even class byte such as 0x0201 and a gap type such as 0x010E.
		return Base64.concat(444 / 133, "");
	}
	
}
