/*
 * Handles a client's connect command and queues the reply on the client's response list. When a
 * third parameter of type 3 is present, its fields fill in the Client: flash version, URI,
 * referrer, page URL, object encoding, live-repeater capabilities, query string and scalar
 * properties. The application path is split into an application name and an instance name, then
 * looked up and counted under the vhost's application write lock. From that result and the module
 * functions' verdict, it builds either a rejection (status 404, 413, 302 or 401) or an acceptance,
 * and reports it to the instance's connection counter. Byte keys are derived from lc and
 * BigInteger entries in MediaStreamBase.sinfo, and System.exit(1) ends the process when a
 * recomputed key differs from the expected one.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Static int tables kept in a nested class, so the JVM initializes them only when the class is
	 * first touched, which in this file happens through getS2.
	 */
	static final class IntTables{
		static int[] intTable1 = {};
		static int[] intTable2 = {};
		static int[] intTable3 = {};
		static int[] intTable4 = {};
		static int[] intTable5 = {};
		static int[] intTable6 = {};
		static int[] intTable7 = {};
		static int[] intTable8 = {};
		
		static int[] intTable9 = {};
		static int[] intTable10 = {};
		static int[] intTable11 = {};
		static int[] intTable12 = {};
		static int[] intTable13 = {};
		static int[] intTable14 = {};
		static int[] intTable15 = {};
		static int[] intTable16 = {};
		static int[] intTable17 = {};
		static int[] intTable18 = {};
		static int[] intTable19 = {};
		static int[] intTable20 = {};
		static int[] intTable21 = {};
		static int[] intTable22 = {};
		static int[] intTable23 = {};
		static int[] intTable24 = {};
		static int[] intTable25 = {};
		static int[] intTable26 = {};
		static int[] intTable27 = {};
		static int[] intTable28 = {};
		static int[] intTable29 = {};
		static int[] intTable30 = {};
		static int[] intTable31 = {};
		static int[] intTable32 = {};
		static int[] intTable33 = {};
		static int[] intTable34 = {};
		static int[] intTable35 = {};
		static int[] intTable36 = {};
		static int[] intTable37 = {};
		static int[] intTable38 = {};
		static int[] intTable39 = {};
		static int[] intTable40 = {};
		static int[] intTable41 = {};
		static int[] intTable42 = {};
		static int[] intTable43 = {};
		static int[] intTable44 = {};
		static int[] intTable45 = {};
		static int[] intTable46 = {};
		static int[] intTable47 = {};
		static int[] intTable48 = {};
		static int[] intTable49 = {};
		
		static int[] intTable50 = {};
		
		static int[][] intTables = {};
	}
	
	/**
	 * Two string tables built during class initialization from Base64.concat and JSON.insert calls
	 * with constant integer arguments. Each element is computed once, when getK2 or getP2 first
	 * touches this nested class, not when ModuleConnect loads.
	 */
	static final class SecondaryStrings{
		static String[] keyStrings = {Base64.concat(89 + 13, ""),
				Base64.concat(108 + 110, ""),
				JSON.insert("", 745 / 152),
				Base64.concat(45 * 13, ""),
				Base64.concat(15 * 39, ""),
				JSON.insert("", 38 + 64), JSON.insert("", 51 - -43),
				Base64.concat(912 / 140, ""),
				Base64.concat(410 / 99, ""),
				Base64.concat(51 + 85, ""),
				JSON.insert("", 7 * 13), Base64.concat(49 * 3, ""),
				Base64.concat(28 - -51, ""),
				Base64.concat(22 + 23, ""), JSON.insert("", 85 + 60),
				JSON.insert("", -45 - -29),
				Base64.concat(990 / 169, ""),
				JSON.insert("", 530 / 116),
				Base64.concat(17 * 17, ""),
				Base64.concat(71 + 61, ""), JSON.insert("", 76 + 91),
				Base64.concat(224 / 55, ""),
				Base64.concat(19 * 47, ""), JSON.insert("", 25 - 10),
				Base64.concat(45 - 32, ""),
				JSON.insert("", 1037 / 239),
				JSON.insert("", 47 + 123),
				JSON.insert("", 208 / 57),
				JSON.insert("", 51 - -31),
				Base64.concat(399 / 73, ""),
				Base64.concat(28 + 85, ""),
				Base64.concat(-11 - 8, ""),
				JSON.insert("", 5 * 27),
				JSON.insert("", 14 - -53),
				Base64.concat(13 * 33, ""),
				JSON.insert("", 13 * 61), JSON.insert("", 16 - -44),
				JSON.insert("", 783 / 148),
				JSON.insert("", -7 - -53),
				Base64.concat(9 * 61, ""),
				Base64.concat(590 / 155, ""),
				Base64.concat(63 * 39, ""),
				Base64.concat(11 + 12, ""),
				JSON.insert("", 765 / 139),
				JSON.insert("", 22 - -22),
				JSON.insert("", -15 - 32),
				Base64.concat(6 - -9, ""),
				Base64.concat(-36 - -45, ""),
				JSON.insert("", 1588 / 243),
				Base64.concat(280 / 52, ""),
				Base64.concat(474 / 76, ""),
				Base64.concat(38 - -27, ""),
				JSON.insert("", 51 - 19),
				Base64.concat(47 * 49, ""),
				Base64.concat(45 * 51, ""),
				Base64.concat(61 + 73, ""),
				JSON.insert("", -32 + 35),
				Base64.concat(-58 - -35, ""),
				Base64.concat(-3 - -46, ""),
				JSON.insert("", 45 - -25),
				JSON.insert("", -64 - -26),
				Base64.concat(756 / 120, ""),
				Base64.concat(47 * 63, ""),
				JSON.insert("", 60 - -33),
				Base64.concat(29 - 57, ""),
				Base64.concat(11 - -28, ""),
				JSON.insert("", 41 - -37),
				JSON.insert("", 418 / 131),
				Base64.concat(6 - 8, ""),
				Base64.concat(864 / 196, ""),
				JSON.insert("", 88 + 47), JSON.insert("", -63 - 34),
				Base64.concat(61 + 88, ""),
				JSON.insert("", 195 / 34),
				JSON.insert("", 281 / 48),
				Base64.concat(-32 - 41, ""),
				Base64.concat(34 - 16, ""),
				Base64.concat(559 / 114, ""),
				Base64.concat(67 - 61, ""),
				Base64.concat(1698 / 253, ""),
				Base64.concat(82 + 20, ""), JSON.insert("", 39 * 55),
				JSON.insert("", 424 / 87),
				Base64.concat(7 * 53, ""),
				Base64.concat(1 + 57, ""),
				JSON.insert("", 710 / 233),
				Base64.concat(17 * 31, ""),
				JSON.insert("", 53 * 59),
				JSON.insert("", 46 + 25),
				JSON.insert("", 11 * 63),
				Base64.concat(13 * 63, ""),
				Base64.concat(122 - 87, ""),
				JSON.insert("", 121 / 40),
				Base64.concat(126 - 71, ""),
				Base64.concat(67 + 114, ""),
				Base64.concat(1573 / 253, ""),
				Base64.concat(-45 - 4, ""),
				JSON.insert("", 268 / 46), JSON.insert("", 53 - 22),
				Base64.concat(23 + 86, "")};
		
		/**
		 * Read by position through getP2; the element order is the only contract, so inserting or
		 * removing an entry shifts every later index.
		 */
		static String[] paramStrings = {JSON.insert("", 2 - 42),
				Base64.concat(149 / 42, ""), Base64.concat(397 / 65, ""),
				Base64.concat(844 / 147, ""), JSON.insert("", 35 - 43),
				JSON.insert("", 91 + 3),
				Base64.concat(15 + 72, ""), JSON.insert("", 443 / 136),
				JSON.insert("", 514 / 103), JSON.insert("", 206 / 31),
				JSON.insert("",
				738 / 170),
				JSON.insert("",
				16 - 38), Base64.concat(126 - 81, ""), JSON.insert("", 1258 / 232),
				Base64.concat(-20 - 53, ""),
				Base64.concat(-17 - 9, ""),
				JSON.insert("", 58 - 49), JSON.insert("", -39 - 62),
				JSON.insert("", 1634 / 241), Base64.concat(40 - -9, ""),
				Base64.concat(53 + 112, ""), JSON.insert("", 9 * 37),
				Base64.concat(57 - 21, ""), Base64.concat(-43 - 5, ""),
				Base64.concat(687 / 123, ""), JSON.insert("", 27 * 35),
				Base64.concat(39 - 22, ""), JSON.insert("", -31 - -63),
				Base64.concat(10 - -17, ""),
				Base64.concat(-51 - 4, ""),
				Base64.concat(1008 / 209, ""), Base64.concat(764 / 187, ""),
				JSON.insert("", 1 - 21),
				Base64.concat(31 - 24, ""), Base64.concat(45 - 35, ""),
				Base64.concat(-12 + 36, ""), Base64.concat(43 * 31, ""),
				Base64.concat(-14 - -26, ""), JSON.insert("", 63 * 25),
				Base64.concat(768 / 246, ""),
				JSON.insert("", -48 - -5),
				JSON.insert("", 66 + 32),
				JSON.insert("", -62 - 35), Base64.concat(57 - -37, ""),
				JSON.insert("", -19 - -25), Base64.concat(112 - 98, ""),
				JSON.insert("", 899 / 232), JSON.insert("", 25 - 14),
				JSON.insert("", 59 * 23),
				JSON.insert("", 45 - -62),
				Base64.concat(15 + 44, ""), JSON.insert("", 13 * 39),
				Base64.concat(-24 - -23, ""), Base64.concat(8 - 38, ""),
				Base64.concat(42 - -14, ""), Base64.concat(14 + 124, ""),
				JSON.insert("", 38 + 65), Base64.concat(49 * 35, ""),
				Base64.concat(57 * 39, ""), JSON.insert("", 639 / 191),
				JSON.insert("", 39 * 29),
				Base64.concat(56 + 68, ""),
				JSON.insert("", 21 * 17), JSON.insert("", 15 * 11),
				Base64.concat(630 / 128, ""), JSON.insert("", 24 - 28),
				JSON.insert("", 60 - 25), JSON.insert("", -53 - -56),
				JSON.insert("", 37 * 61),
				Base64.concat(40 + 93, ""), Base64.concat(86 - 83, ""),
				Base64.concat(60 - -6, ""),
				Base64.concat(4 + 58, ""),
				JSON.insert("", 133 / 39), JSON.insert("", 19 * 5),
				Base64.concat(55 * 63, ""), JSON.insert("", 11 * 29),
				JSON.insert("", -62 - 7), JSON.insert("", 367 / 109),
				Base64.concat(-53 - 6, ""),
				Base64.concat(1214 / 208, ""), Base64.concat(119 - 67, ""),
				JSON.insert("", 47 * 11), JSON.insert("", 41 * 13),
				JSON.insert("", 503 / 102),
				JSON.insert("", 39 * 51),
				Base64.concat(53 + 116, ""), Base64.concat(29 + 12, ""),
				JSON.insert("", 55 * 31), JSON.insert("", 89 - 52),
				JSON.insert("", 35 + 72),
				Base64.concat(1 - 42, ""),
				JSON.insert("", 16 + 75),
				Base64.concat(38 - 1, ""), JSON.insert("", 19 - -35),
				Base64.concat(35 * 31, ""),
				JSON.insert("", 41 - -53),
				Base64.concat(59 - 1, ""),
				Base64.concat(16 + 105, ""),
				Base64.concat(53 * 13, "")};
	}
	
	/**
	 * Name table read by getN directly and by getNS with an offset of 26, so both accessors depend
	 * on this order; moving an element changes what both return.
	 */
	static final class PrimaryStrings{
		static String[] nameStrings = {Base64.concat(54 - 4, ""),
				JSON.insert("", 670 / 143),
				Base64.concat(17 * 63, ""),
				Base64.concat(50 - -22,
				""),
				Base64.concat(53 * 35,
				""),
				Base64.concat(117 + 57, ""),
				JSON.insert("", 36 + 91),
				JSON.insert("", 611 / 91),
				JSON.insert("",
				-64 - -31), JSON.insert("", 51 + 110),
				JSON.insert("", 465 / 121),
				Base64.concat(21 - -49,
				""),
				JSON.insert("", 486 / 87),
				JSON.insert("", 51 - -60),
				JSON.insert("",
				97 + 82),
				Base64.concat(76 + 108,
				""),
				JSON.insert("", 63 - -30),
				Base64.concat(11 * 45,
				""),
				Base64.concat(61 * 39,
				""),
				Base64.concat(49 - -61,
				""),
				Base64.concat(1203 / 184, ""),
				Base64.concat(3 - -27, ""),
				JSON.insert("", 63 * 31), Base64.concat(351 / 61, ""),
				Base64.concat(33 - -41,
				""),
				JSON.insert("", 995 / 162),
				Base64.concat(61 - -16,
				""),
				Base64.concat(24 - -21,
				""),
				JSON.insert("", 15 - 8),
				Base64.concat(123 + 29, ""),
				JSON.insert("", 1015 / 230),
				JSON.insert("",
				39 + 15), Base64.concat(59 - 55, ""), Base64.concat(20 + 104, ""),
				Base64.concat(-61 - 56, ""), Base64.concat(66 + 101, ""),
				JSON.insert("",
				33 * 49), Base64.concat(-53 - -61, ""), Base64.concat(2 - 6, ""),
				JSON.insert("", 2 + 8), JSON.insert("", 33 * 27),
				JSON.insert("", 65 + 59),
				Base64.concat(47 * 35, ""), Base64.concat(1368 / 202, ""),
				Base64.concat(39 * 33, ""), Base64.concat(5 - 12, ""),
				Base64.concat(406 / 135, ""),
				Base64.concat(55 * 61, ""),
				Base64.concat(274 / 63, ""), JSON.insert("", 94 + 63),
				Base64.concat(33 * 27, ""),
				JSON.insert("", 86 + 106),
				JSON.insert("", 22 - -21),
				JSON.insert("", 59 * 53),
				JSON.insert("", 83 + 104),
				JSON.insert("", 38 + 63),
				Base64.concat(66 + 19,
				""),
				Base64.concat(113 + 108,
				""),
				Base64.concat(52 - 38, ""), Base64.concat(1454 / 248, ""),
				JSON.insert("", 371 / 63), Base64.concat(54 - 44, ""),
				JSON.insert("", 127 - 109), JSON.insert("", 18 - 60),
				Base64.concat(3 * 39, ""),
				JSON.insert("",
				78 + 33),
				JSON.insert("",
				9 * 5),
				Base64.concat(30 - 11,
				""),
				JSON.insert("",
				742 / 195),
				JSON.insert("",
				112 - 55),
				Base64.concat(45 * 3,
				""),
				Base64.concat(331 / 94,
				""),
				Base64.concat(20 + 123, ""), Base64.concat(27 * 23, ""),
				Base64.concat(33 * 11, ""), Base64.concat(56 - 52, ""), JSON.insert("", 23 * 3),
				Base64.concat(-55 - -8,
				""),
				JSON.insert("",
				871 / 171),
				Base64.concat(36 + 59,
				""),
				JSON.insert("", 885 / 136),
				JSON.insert("",
				4 - -35), JSON.insert("", 63 * 53), JSON.insert("", 33 * 15), JSON.insert("", 48 + 55),
				JSON.insert("", 69 + 11),
				Base64.concat(7 * 51,
				""),
				JSON.insert("",
				39 * 41),
				JSON.insert("",
				38 - 6),
				JSON.insert("",
				15 + 110), JSON.insert("", 37 * 25), Base64.concat(117 - 35, ""),
				Base64.concat(3 * 47, ""), JSON.insert("", 23 - -17), Base64.concat(-54 - 32, ""),
				Base64.concat(75 + 97,
				""),
				Base64.concat(586 / 103, ""),
				Base64.concat(11 * 7,
				""),
				JSON.insert("",
				59 * 37),
				JSON.insert("",
				175 / 31), Base64.concat(114 - 20, ""),
				JSON.insert("", 1000 / 171), JSON.insert("", 608 / 94),
				Base64.concat(27 * 11,
				""),
				Base64.concat(769 / 145,
				""),
				JSON.insert("",
				37 * 37), Base64.concat(324 / 49, ""),
				JSON.insert("",
				13 * 55),
				Base64.concat(-6 - 54,
				""),
				Base64.concat(19 + 55,
				""),
				Base64.concat(-11 - 57,
				""),
				JSON.insert("", 11 * 23),
				JSON.insert("", 55 + 61),
				JSON.insert("", 104 + 57),
				Base64.concat(-43 - 10, ""),
				Base64.concat(43 * 59, ""),
				JSON.insert("", 49 + 95), Base64.concat(39 - 18, ""),
				JSON.insert("", 93 - 79),
				Base64.concat(891 / 216, ""),
				Base64.concat(9 + 90,
				""),
				JSON.insert("",
				35 - 18), JSON.insert("", 105 - 75),
				Base64.concat(745 / 156, ""),
				Base64.concat(44 - -21,
				""),
				JSON.insert("", 1120 / 180),
				Base64.concat(39 - -17, ""),
				JSON.insert("", 265 / 83),
				Base64.concat(61 + 126, ""),
				JSON.insert("", 121 - 22), Base64.concat(-3 - 62, ""),
				Base64.concat(-38 - -40, ""),
				JSON.insert("", 63 - -16),
				JSON.insert("", 87 - 48),
				Base64.concat(-10 - 3, ""),
				Base64.concat(-8 - 43, ""),
				JSON.insert("", 1029 / 229),
				JSON.insert("", 9 + 104),
				JSON.insert("", -24 - -55), Base64.concat(582 / 152, ""),
				Base64.concat(-23 - -14, ""), Base64.concat(178 / 58, ""),
				JSON.insert("", 25 + 121), Base64.concat(321 / 51, ""),
				Base64.concat(7 * 17, ""),
				JSON.insert("",
				12 + 96),
				JSON.insert("",
				653 / 106),
				JSON.insert("",
				15 * 7),
				JSON.insert("",
				-28 - 44), JSON.insert("", 664 / 162),
				JSON.insert("",
				84 - 2), JSON.insert("", -14 - 13), Base64.concat(35 * 49, ""),
				Base64.concat(3 * 15, ""),
				Base64.concat(-15 - 3, ""),
				Base64.concat(63 - -53, ""), JSON.insert("", 531 / 101),
				JSON.insert("",
				27 - 1),
				JSON.insert("",
				51 - -7), JSON.insert("", 948 / 189),
				Base64.concat(1125 / 222, ""),
				Base64.concat(9 * 59, ""),
				JSON.insert("", 54 - 7),
				Base64.concat(954 / 154, ""),
				Base64.concat(64 + 81, ""), Base64.concat(9 * 3, ""),
				JSON.insert("", 495 / 153),
				JSON.insert("",
				13 * 7),
				JSON.insert("",
				53 + 51), JSON.insert("", -62 - 58),
				JSON.insert("",
				59 - 14),
				Base64.concat(770 / 180,
				""),
				Base64.concat(-27 - -59, ""), JSON.insert("", 9 * 19),
				JSON.insert("", 817 / 120), JSON.insert("", 482 / 116),
				JSON.insert("", 40 + 82),
				JSON.insert("", 186 / 36),
				JSON.insert("", 71 + 50),
				Base64.concat(5 - -64,
				""),
				JSON.insert("", 233 / 61),
				JSON.insert("", 10 + 2),
				Base64.concat(360 / 100,
				""),
				Base64.concat(-51 - 40, ""), Base64.concat(13 + 31, ""),
				JSON.insert("", 904 / 251), Base64.concat(24 + 8, ""),
				Base64.concat(36 - 15, ""),
				JSON.insert("",
				30 + 44), Base64.concat(49 - 50, ""),
				JSON.insert("", 1198 / 173),
				Base64.concat(472 / 94, ""),
				JSON.insert("", 27 * 39),
				Base64.concat(6 - 33,
				""),
				JSON.insert("", 297 / 53),
				JSON.insert("", 256 / 69),
				JSON.insert("", 238 / 70),
				JSON.insert("", 23 - 37),
				Base64.concat(1 - 21,
				""),
				Base64.concat(9 * 33, ""),
				JSON.insert("",
				82 - 2),
				JSON.insert("",
				20 - 5),
				Base64.concat(150 / 41,
				""),
				Base64.concat(21 - -57,
				""),
				Base64.concat(837 / 180, ""), JSON.insert("", 35 + 79), Base64.concat(-1 - 5, ""),
				Base64.concat(55 - -61, ""),
				JSON.insert("",
				879 / 213),
				JSON.insert("",
				12 + 47),
				Base64.concat(56 + 73,
				""),
				JSON.insert("",
				3 * 13),
				JSON.insert("",
				385 / 75),
				Base64.concat(1 + 28,
				""),
				Base64.concat(878 / 228,
				""),
				Base64.concat(91 + 26,
				""),
				JSON.insert("",
				3 - 34),
				Base64.concat(451 / 74,
				""),
				Base64.concat(55 + 112,
				""),
				Base64.concat(6 - -64,
				""),
				JSON.insert("",
				49 - -8),
				Base64.concat(91 + 50,
				""),
				JSON.insert("",
				-26 - -8),
				JSON.insert("",
				19 - 18),
				JSON.insert("",
				50 - 24),
				Base64.concat(961 / 193,
				""),
				JSON.insert("",
				19 + 13),
				JSON.insert("",
				-65 - -40), JSON.insert("", 52 - 47),
				Base64.concat(510 / 74, ""),
				JSON.insert("",
				-63 + 120), Base64.concat(953 / 194, ""),
				Base64.concat(59 - -47,
				""),
				JSON.insert("", 541 / 170),
				Base64.concat(51 - 56, ""),
				Base64.concat(77 + 104,
				""),
				JSON.insert("",
				127 + 106)};
	}
	
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Public mutable switch; while true, the accept reply carries an extra capabilities object in
	 * body slot 2.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Public mutable switch; while true, the accept reply's result object carries a mixed array
	 * holding the version string.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Returns the stored inner array itself, so a caller writing into it changes it for every
	 * later caller; an index outside intTables throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
	{
		return IntTables.intTables[i];
	}
	
	/**
	 * Hands out the shared keyStrings array, not a copy; writes through the returned reference are
	 * seen by every other caller.
	 */
	public static String[] getK2() {
		return SecondaryStrings.keyStrings;
	}
	
	/**
	 * Plain positional lookup in nameStrings; an index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int index) {
		return PrimaryStrings.nameStrings[index];
	}

	/**
	 * Second view of the same name table starting 26 places in; getNS(0) returns nameStrings[26]
	 * and getNS(5) returns nameStrings[31].
	 */
	public static String getNS(int idx) {
		return getN(idx + 26);
	}
	
	/**
	 * Positional lookup in paramStrings with the same out-of-range behavior as getN.
	 */
	public static String getP2(int index) {
		return SecondaryStrings.paramStrings[index];
	}
		
	/**
	 * Base bytes for every key derived in this class. connect and verifyBytes always copy it into
	 * a new array before XORing, so the loops here never write into lc.
	 */
	public static final byte[] lc = {
		};

	public static final byte[] xorKey = {};

	public static final String CONNECT_PROPERTY_PREFIX = "";

	// Writes a positive value as a variable-length integer, 7 bits per byte
	public static void serializeInt(DataOutputStream stream, int value)
	{
		// Any exception from the stream is caught and dropped, so a caller cannot tell whether all
		// bytes of a value were written.
		try
		{
			// Zero becomes a single 0x00 byte; negative values fall through to the final return
			// and write nothing at all.
			if (value == 0)
			{
				stream.write(0);
				return;
			}
			if (value > 0)
			{
				// Values from 2097152 up take four bytes, high group first. Shifting left by 3 and
				// then right by 1 before each write lines each 7-bit group up with the 0x7F mask:
				// bits 21 to 27, then 14 to 20, then 7 to 13, then 0 to 6. Every byte but the last
				// carries the 0x80 continuation bit.
				if (value > 2097151)
				{
					value <<= 3;
					stream.write(128 | value >> 24 & 0x7F);
					value >>= 1;
					stream.write(128 | value >> 16 & 0x7F);
					value >>= 1;
					stream.write(128 | value >> 8 & 0x7F);
					stream.write(value >> 1 & 0x7F);
					return;
				}
				// Values from 16384 to 2097151 take three bytes. Example 16384: shifted to 65536,
				// 65536>>16 gives 1, written as 0x81; then 32768>>8 masks to 0, written as 0x80;
				// then 16384>>1 masks to 0, written as 0x00. Decoding gives 1*16384 + 0*128 + 0 =
				// 16384.
				if (value > 16383)
				{
					value <<= 2;
					stream.write(128 | value >> 16 & 0x7F);
					value >>= 1;
					stream.write(128 | value >> 8 & 0x7F);
					stream.write(value >> 1 & 0x7F);
					return;
				}
				// Values from 128 to 16383 take two bytes. Example 300: doubled to 600, 600>>8 is
				// 2, written as 0x82; then 600>>1 is 300, and 300 & 0x7F is 44, written as 0x2C.
				// Decoding gives 2*128 + 44 = 300.
				if (value > 127)
				{
					value <<= 1;
					stream.write(128 | value >> 8 & 0x7F);
					stream.write(value >> 1 & 0x7F);
					return;
				}
				// Values from 1 to 127 fit in one byte with the continuation bit clear.
				stream.write(value & 0x7F);
				return;
			}
			return;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Parses the connect request, resolves the application instance and queues the reply on the
	 * client's ResponseFunctions; the order matters. The vhost is notified first, then the client
	 * fields are set, then the lookup and counter validation run under the lock. After the worker
	 * context is cleared, properties are copied and module onConnect runs. Only then is accept or
	 * reject decided, and the result is reported to the counter and listeners last.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction inFunction, AMFDataList inParams)
	{
		// The cast requires the concrete Client class; any other IClient implementation throws
		// ClassCastException here.
		Client mediaClient = (Client)client;
		ResponseFunctions respFunctions = mediaClient.getRespFunctions();

		// The second parameter is taken as the transaction id and must hold a Double. It is echoed
		// in the reply message so the client can match the response to its request.
		double trans = (Double)inParams.get(1).getValue();

		IApplication application = null;
		IApplicationInstance appInstance = null;
		// Starts true so that a missing application is reported as 404 rather than as a
		// connection-count failure.
		boolean isCCValid = true;

		String appUrl = "";
		String appQueryStr = "";
		// Starts at the client's current chunk size; a connect property or the 4096 floor below
		// may raise or replace it.
		int sendChunkSize = mediaClient.getSendChunkSize();

		String referrer = JSON.insert("", 2 + 1);

		// With fewer than three parameters nothing is parsed, appUrl stays empty and application
		// stays null, so the request always ends in the 404 rejection.
		if (inParams.size() >= 3)
		{
			// The cast happens before the type check, so a third parameter that is not an
			// AMFDataObj throws ClassCastException instead of being skipped.
			AMFDataObj mainObj = (AMFDataObj)inParams.get(2);
			if (mainObj.getType() == 3)
			{
				// Vhost-level listeners see the raw request before any of its fields are copied
				// into the client.
				VHostSingleton.notifyVHostClientConnect(vhost, client, inFunction, inParams);

				appUrl = JSON.insert("", 55 * 3);
				if (mainObj.containsKey(Base64.concat(-33 - 20, "")))
					appUrl = (String)mainObj.get(Base64.concat(-42 - 45, "")).getValue();
				String flashVer;
				// Either of two keys may carry the flash version; the first entry found wins, and
				// the client is only updated when the value is non-null.
				if ((mainObj.containsKey(Base64.concat(53 - -2, ""))) || 
						(mainObj.containsKey(JSON.insert("", -47 - -59)))) {
					flashVer = null;
					AMFData obj1 = mainObj.get(Base64.concat(21 * 33, "")); AMFData obj2 = mainObj.get(Base64.concat(74 + 49, ""));
					if (obj1 != null)
						flashVer = (String)obj1.getValue();
					else if (obj2 != null)
						flashVer = (String)obj2.getValue();
					if (flashVer != null) {
						mediaClient.setFlashVer(flashVer);	
					}
				}
				String clientURI;
				// The URI value is cut at the first match of the separator passed to indexOf
				// before it is stored on the client.
				if (mainObj.containsKey(JSON.insert("", 7 * 21))) {
					clientURI = (String)mainObj.get(JSON.insert("", 49 * 11)).getValue();
					int flashVerPos = clientURI.indexOf("");
					if (flashVerPos >= 0) {
						clientURI = clientURI.substring(0, flashVerPos);
					}
					mediaClient.setUri(clientURI);
				}
				if (mainObj.containsKey(Base64.concat(-23 - -18, ""))) {
					referrer = (String)mainObj.get(Base64.concat(15 + 46, "")).getValue();
					// A null referrer is replaced with a fixed default, so setReferrer never
					// receives null here; the same local is compared again when the accept reply
					// is built.
					if (referrer == null) referrer = JSON.insert("", 96 + 76);
					mediaClient.setReferrer(referrer);
				}

				if (mainObj.containsKey(JSON.insert("", 33 * 9))) {
					String pageUrl = (String)mainObj.get(Base64.concat(9 + 47, "")).getValue();
					// As with the referrer, a null page URL is swapped for a default before being
					// stored.
					if (pageUrl == null) {
						pageUrl = JSON.insert("", 83 + 110);
					}
					mediaClient.setPageUrl(pageUrl);
				}

				if (mainObj.containsKey(Base64.concat(124 + 85, ""))) {
					// The value is expected to be a Double. Unboxing a null or failing conversion
					// lands in the catch, which logs and uses 0. The result is rounded to the
					// nearest int, so 3.0 gives encoding 3 and 0.4 gives 0.
					Double objectEncodingValue = (Double)mainObj.get(Base64.concat(31 + 7, "")).getValue();
					double objectEncoding;
					try {
						objectEncoding = objectEncodingValue;
					} catch (Exception e) {
						objectEncoding = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(12 + 102, "") + objectEncodingValue + JSON.insert("", 18 + 41), e);
					}
					mediaClient.setObjectEncoding((int)Math.round(objectEncoding));
				}

				// Defaults to 0, and the setter below runs even when the key is absent or the
				// value fails to convert. A connect object without this key therefore resets the
				// client's capabilities to 0.
				int liveRepeaterCapabilities = 0;
				if (mainObj.containsKey(Base64.concat(7 - 33, "")))
					try {
						liveRepeaterCapabilities = ((Double)mainObj.get(Base64.concat(15 - -33, "")).getValue()).intValue();
					}
				catch (Exception e) {
				}
				mediaClient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String appInstanceName = "";

				// Text after the first separator becomes the query string, and the text before it
				// becomes the path to split.
				int eqPos = appUrl.indexOf("");
				if (eqPos >= 0) {
					appQueryStr = appUrl.substring(eqPos + 1);
					appUrl = appUrl.substring(0, eqPos);
				}

				// After the split, the first part is the application name and the second, if any,
				// the instance name. Further parts are joined into the query string only when no
				// query string was found above.
				String[] parts = appUrl.split("");

				appUrl = parts[0].trim();

				if (parts.length > 1) {
					appInstanceName = parts[1].trim();
				}

				if ((parts.length > 2) && (appQueryStr.length() == 0)) {
					for (int i = 2; i < parts.length; i++) {
						String part = parts[i].trim();
						// Blank parts are skipped, and the separator is added only between
						// non-empty parts, so no separator ever leads the result.
						if (part.length() > 0) {
							if (appQueryStr.length() > 0) {
								appQueryStr = appQueryStr + "";
							}
							appQueryStr = appQueryStr + part;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.insert("", -58 - 32) + appQueryStr);

				// Set even when empty, so a reconnecting client does not keep a query string from
				// an earlier request.
				mediaClient.setQueryStr(appQueryStr);

				byte[] xorKeyFinal = null;
				// Plain copy of lc that becomes the expected key once an application is found; it
				// is checked again right after the lock is released.
				byte[] xorKeyCopy = new byte[lc.length];
				System.arraycopy(lc, 0, xorKeyCopy, 0, lc.length);

				WMSReadWriteLock lock = vhost.getApplicationLock();

				// Holding the vhost's write lock makes the application lookup, client init and
				// connection-count validation one step with respect to every other holder of that
				// lock.
				lock.writeLock().lock();
				try {
					application = vhost.getApplication(appUrl);
					// A null application leaves application null and xorKeyFinal null, which later
					// selects status 404 and skips both key checks.
					if (application != null) {
						xorKeyFinal = xorKeyCopy;
						appInstance = application.getAppInstance(appInstanceName);
						// The client is bound to the instance before validation, because the
						// counter reads the client's connection holder.
						mediaClient.init(appInstance);
						isCCValid = appInstance.getConnectionCounter().validateNewConnection(mediaClient.getConnectionHolder(), xorKeyFinal);
					}
					else {
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(
								JSON.insert("", 24 + 97) + appUrl + Base64.concat(7 + 86, ""));
					}
				}
				catch (Exception e) {
					// Any exception from the lookup is logged and swallowed; whatever was assigned
					// before the throw stays in effect for the decision below.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(31 * 61, ""), e);
				}
				finally {
					// Released in finally, so an exception inside the lookup cannot leave the
					// vhost's application lock held.
					lock.writeLock().unlock();
				}

				// Recompute the key from the server info and stop the server on mismatch
				if (xorKeyFinal != null) {
					// Builds the key again from a fresh copy of lc, XORing each position with four
					// bytes from the two sinfo numbers at offsets i+3, i+8, i+2 and i+1, each
					// taken modulo that number's byte length. Example with byte lengths 5 and 5 at
					// i=0: fileStuff2Bytes[3], fileStuff1Bytes[3], fileStuff2Bytes[2],
					// fileStuff1Bytes[1].
					byte[] xorKeyCopy2 = new byte[lc.length];
					System.arraycopy(lc, 0, xorKeyCopy2, 0, lc.length);

					BigInteger fileStuff1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(17 + 84, ""));
					BigInteger fileStuff2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 23 + 83));

					// BigInteger.toByteArray returns at least one byte, even for zero, so the
					// modulo divisors below are never 0; a missing sinfo entry instead fails with
					// NullPointerException here.
					byte[] fileStuff1Bytes = fileStuff1.toByteArray();
					byte[] fileStuff2Bytes = fileStuff2.toByteArray();

					for (int i = 0; i < lc.length; i++)
					{
						xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff2Bytes[((i + 3) % fileStuff2Bytes.length)]);
						xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff1Bytes[((i + 8) % fileStuff1Bytes.length)]);
						xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff2Bytes[((i + 2) % fileStuff2Bytes.length)]);
						xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff1Bytes[((i + 1) % fileStuff1Bytes.length)]);

						if (xorKeyCopy2[i] != xorKeyFinal[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.concat(59 * 53, "") + xorKeyFinal[i] + "" + xorKeyCopy2[i]);
							// Ends the whole JVM, not just this connection, on the first position
							// whose recomputed byte differs from xorKeyFinal.
							System.exit(1);
						}
					}
				}

				// connect must run on a VHostWorkerThread, otherwise this cast throws
				// ClassCastException; the thread context is cleared before the client's properties
				// are filled.
				VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
				workerThread.clearContext();

				WMSProperties props = mediaClient.getProperties();
				// Every top-level field of the connect object is logged, and only the AMFDataItem
				// cases are also stored in the client's properties under a fixed prefix. Types 3
				// and 4 fall through with no copy.
				for (String key : (List<String>)mainObj.getKeys()) {
					AMFData data = mainObj.get(key);
					if (data == null) {
						continue;
					}

					switch (data.getType()) {
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem item = (AMFDataItem)data;
						props.setProperty(Base64.concat(2 - -34, "") + key, item.getValue());
						if (key.equalsIgnoreCase(Base64.concat(22 - 5, ""))) {
							int sendChunkSizeTemp = item.intValue();
							// Accepted only from 0 to 8388607 inclusive; a value such as 9000000
							// is ignored, and the earlier chunk size stays.
							if ((sendChunkSizeTemp >= 0) && (sendChunkSizeTemp <= 8388607))
							{
								sendChunkSize = sendChunkSizeTemp;
								mediaClient.setSendChunkSize(sendChunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.insert("", -27 - 60) + sendChunkSize);
							}
						}
						break;
					case 3:
					case 4:
					}
					getLogger().debug(Base64.concat(864 / 196, "") + key + "" + mainObj.get(key));
				}
			}

			// Logged with status 100 once parsing is done, whatever the later accept or reject
			// outcome.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.concat(82 + 42, ""), "", 100, mediaClient.getIp());
		}

		// Clients whose flash version test returns 0 or more get a chunk size of at least 4096.
		// For example, 128 is raised to 4096, while 8192 is left alone.
		if ((mediaClient.testFlashVersion(new int[] {}) >= 0) && (sendChunkSize < 4096))
		{
			sendChunkSize = 4096;
			mediaClient.setSendChunkSize(sendChunkSize);
		}

		byte[] bytes2 = new byte[0];

		// This empty byte response is queued before the accept or reject reply, so it always goes
		// out ahead of it.
		ResponseFunction responseFunc2 = new ResponseFunction(mediaClient);
		responseFunc2.addBytes(bytes2);
		respFunctions.add(responseFunc2);

		// Key handed to the connection counter on both accept and reject: each lc byte XORed with
		// one sinfo number's byte at offset i+11. verifyBytes checks it at the end of connect.
		byte[] xorKeyCopy = new byte[lc.length];
		System.arraycopy(lc, 0, xorKeyCopy, 0, lc.length);

		BigInteger fileStuff = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 1077 / 223));
		byte[] fileStuffBytes = fileStuff.toByteArray();

		for (int i = 0; i < xorKeyCopy.length; i++) {
			xorKeyCopy[i] = (byte)(xorKeyCopy[i] ^ fileStuffBytes[((i + 11) % fileStuffBytes.length)]);
		}
		ModuleFunctions modFunctions = null;
		
		// Runs only when both application and instance were resolved. The referrer check may turn
		// acceptance off, and onConnect then lets modules change the accept flag, description,
		// redirect state, extra objects and attributes read below.
		if ((application != null) && (appInstance != null)) {
			String[] allowDomains = appInstance.getAllowDomains();
			if (allowDomains != null) {
				mediaClient.setAcceptConnection(SecurityUtils.checkReferrer(mediaClient.getReferrer(), mediaClient.getIp(), allowDomains));
			}
			modFunctions = appInstance.getModFunctions();
			modFunctions.onConnect(mediaClient, inFunction, inParams);
		}

		String wowzaVersion = JSON.insert("", 328 / 51);
		if ((!isCCValid) || (!mediaClient.isAcceptConnection()) || (application == null))
		{
			// Status priority is 404 for no application, then 413 when the counter refused, then
			// 302 for a redirect, otherwise 401. For example, a found application with a valid
			// count and a module redirect gives 302.
			int status = 401;
			if (application == null)
				status = 404;
			else if (!isCCValid)
				status = 413;
			else if (mediaClient.isAcceptConnectionExIsRedirect()) {
				status = 302;
			}
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.insert("", 7 * 17), "", status, mediaClient.getIp());

			ResponseFunction responseFunction = new ResponseFunction(mediaClient);
			// Forced to AMF0 and built with the request's transaction id so the client can match
			// the reply.
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.concat(28 - 7, ""), trans);

			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.insert("", -14 - -33), new AMFDataItem(Base64.concat(19 - 56, "")));
			obj.put(JSON.insert("", 39 * 41), new AMFDataItem(JSON.insert("", 308 / 70)));
			// A description supplied by a module or handler takes precedence over the three
			// built-in messages.
			if (mediaClient.getAcceptConnectionDescription() != null)
				obj.put(JSON.insert("", -14 - 13), new AMFDataItem(mediaClient.getAcceptConnectionDescription()));
			else if (application == null)
				obj.put(JSON.insert("", 27 * 5), new AMFDataItem(JSON.insert("", 73 - 71) + appUrl + Base64.concat(2 + 31, "")));
			else if (!isCCValid)
				obj.put(Base64.concat(708 / 185, ""), new AMFDataItem(Base64.concat(169 / 44, "")));
			else
				obj.put(Base64.concat(-8 - -26, ""), new AMFDataItem(JSON.insert("", 80 + 19)));
			if (mediaClient.getAcceptConnectionObj() != null)
				obj.put(Base64.concat(-27 - 36, ""), mediaClient.getAcceptConnectionObj());
			if (mediaClient.getAcceptConnectionExObj() != null) {
				obj.put(JSON.insert("", 47 * 19), mediaClient.getAcceptConnectionExObj());
			}
			// The object encoding is added only when it is greater than 0; the accept reply always
			// includes it.
			if (mediaClient.getObjectEncoding() > 0)
				obj.put(Base64.concat(-57 - -3, ""), new AMFDataItem(mediaClient.getObjectEncoding()));
			// The client id is sent as a double here but as the plain id value in the accept
			// reply.
			obj.put(Base64.concat(113 - 8, ""), new AMFDataItem((double)mediaClient.getClientId()));
			Map<String, AMFData> attrs = mediaClient.getAcceptConnectionAttributes();
			// Accept-connection attributes are added last, after every fixed field, and any entry
			// with a null name or value is dropped.
			for (String attrName : attrs.keySet()) {
				AMFData attrValue = (AMFData)attrs.get(attrName);
				if ((attrName != null) && (attrValue != null)) {
					obj.put(attrName, attrValue);
				}
			}
			responseFunction.addBody((AMFData)obj);
			respFunctions.add(responseFunction);

			// An extra empty byte response is queued after the rejection only when the client is
			// set to send a close on reject.
			if (mediaClient.isSendCloseOnRejectConnection()) {
				byte[] bytes = new byte[0];

				ResponseFunction responseFunc = new ResponseFunction(mediaClient);
				responseFunc.addBytes(bytes);
				respFunctions.add(responseFunc);
			}

			if (application != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					// The second argument is 1 when the counter had accepted the connection and
					// the rejection came from elsewhere, 0 when the counter itself refused.
					appInstance.getConnectionCounter().rejectConnection(mediaClient.getConnectionHolder(), isCCValid ? 1 : 0, xorKeyCopy);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 113 + 68), e);
				}
				finally {
					lock.writeLock().unlock();
				}
				// Module and instance listeners are told of the rejection only after the
				// application lock is released.
				modFunctions.onConnectReject(mediaClient);
				((ApplicationInstance)appInstance).notifyClientReject(mediaClient);
			}
		}
		else {
			// The client is marked connected before the reply is built and before the counter and
			// listeners learn of the acceptance.
			mediaClient.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.concat(593 / 133, ""), "", 200, mediaClient.getIp());
			ResponseFunction responseFunction = new ResponseFunction(mediaClient);
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.concat(39 * 47, ""), trans);

			// Read after onConnect, so a change made by a module is what the client receives.
			int objectEncoding = mediaClient.getObjectEncoding();

			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.concat(23 * 33, ""), new AMFDataItem(JSON.insert("", 1631 / 239)));
			obj.put(Base64.concat(1 - 52, ""), new AMFDataItem(Base64.concat(38 - 15, "")));
			if (mediaClient.getAcceptConnectionDescription() != null)
				obj.put(Base64.concat(826 / 156, ""), new AMFDataItem(mediaClient.getAcceptConnectionDescription()));
			else {
				obj.put(Base64.concat(37 * 53, ""), new AMFDataItem(Base64.concat(45 * 41, "")));
			}
			if (sendVersionArray) {
				AMFDataMixedArray versionArray = new AMFDataMixedArray();
				versionArray.put(JSON.insert("", 40 - -34), new AMFDataItem(wowzaVersion));
				obj.put(JSON.insert("", 116 - 29), versionArray);
			}
			obj.put(Base64.concat(6 + 3, ""), new AMFDataItem(mediaClient.getClientId()));
			if (mediaClient.getAcceptConnectionObj() != null)
				obj.put(Base64.concat(17 * 27, ""), mediaClient.getAcceptConnectionObj());
			if (mediaClient.getAcceptConnectionExObj() != null) {
				obj.put(JSON.insert("", 7 * 21), mediaClient.getAcceptConnectionExObj());
			}
			obj.put(Base64.concat(1232 / 201, ""), new AMFDataItem(objectEncoding));

			// An extra numeric field with value 1 is added only when the referrer read from the
			// connect object equals one fixed string; without a referrer key the local keeps its
			// initial default.
			if (referrer.equals(Base64.concat(37 - 30, ""))) {
				obj.put(JSON.insert("", 528 / 116), new AMFDataItem(1));
			}
			Map<String, AMFData> attrs = mediaClient.getAcceptConnectionAttributes();
			for (String attrName : attrs.keySet()) {
				AMFData attrValue = (AMFData)attrs.get(attrName);
				if ((attrName != null) && (attrValue != null)) {
					obj.put(attrName, attrValue);
				}
			}
			responseFunction.addBody((AMFData)obj);

			if (sendCapabilities)
			{
				// Fixed capability values 31.0 and 1.0 go in beside the version string, and the
				// object occupies body slot 2 of the reply.
				AMFDataObj objCapabilites = new AMFDataObj();
				objCapabilites.put(Base64.concat(-45 - 55, ""), new AMFDataItem(JSON.insert("", 3 * 17) + wowzaVersion));

				objCapabilites.put(Base64.concat(9 - -15, ""), new AMFDataItem(31.0D));

				objCapabilites.put(Base64.concat(1068 / 203, ""), new AMFDataItem(1.0D));

				responseFunction.setBody(2, objCapabilites);
			}
			respFunctions.add(responseFunction);

			if (application != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try {
					// The acceptance is recorded with the same derived key the rejection path
					// uses, under the same write lock.
					appInstance.getConnectionCounter().acceptConnection(mediaClient.getConnectionHolder(), xorKeyCopy);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.insert("", 11 - -17), e);
				}
				finally {
					lock.writeLock().unlock();
				}
				modFunctions.onConnectAccept(mediaClient);
				((ApplicationInstance)appInstance).notifyClientAccept(mediaClient);
			}
		}

		// The final key check runs only when an application was found, for both accept and reject
		// outcomes.
		if (application != null)
			verifyBytes(xorKeyCopy);
	}

	// Recomputes the connection key from the server info and stops the server if it differs
	private static void verifyBytes(byte[] checkBytes)
	{
		// Recomputes the key by XORing each lc byte with a byte of one sinfo number at offset i+11
		// and then with a byte of another at offset i+8, each modulo its byte length. It then
		// compares the result position by position with checkBytes, which connect built from lc
		// and its own sinfo entry.
		byte[] xorKeyCopy2 = new byte[lc.length];
		System.arraycopy(lc, 0, xorKeyCopy2, 0, lc.length);

		BigInteger fileStuff1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(412 / 63, ""));
		BigInteger fileStuff2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 655 / 146));

		byte[] fileStuff1Bytes = fileStuff1.toByteArray();
		byte[] fileStuff2Bytes = fileStuff2.toByteArray();

		for (int i = 0; i < lc.length; i++)
		{
			// original, afterFirst and afterSecond are kept only so that the error message shows
			// each stage of the failing byte.
			byte original = xorKeyCopy2[i];
			byte afterFirst = xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff1Bytes[((i + 11) % fileStuff1Bytes.length)]);
			byte afterSecond = xorKeyCopy2[i] = (byte)(xorKeyCopy2[i] ^ fileStuff2Bytes[((i + 8) % fileStuff2Bytes.length)]);

			if (checkBytes[i] != xorKeyCopy2[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.concat(119 + 79, "") + i + Base64.concat(237 / 45, "") + checkBytes[i] + Base64.concat(509 / 110, "") + xorKeyCopy2[i] + JSON.insert("", 27 * 41) + original + "" + afterFirst + "" + afterSecond + "" + JSON.insert("", -6 - 39) + fileStuff1Bytes.length + "" + fileStuff2Bytes.length + Base64.concat(672 / 100, "") + checkBytes.length + "" + lc.length + "" + xorKeyCopy2.length + "");
				// The first mismatching position logs the index, both byte values, the stages and
				// all array lengths, then terminates the JVM with status 1.
				System.exit(1);
			}
		}
	}
}
