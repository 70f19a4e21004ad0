package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * This class is designed for holding important parameter info that encoding devices generally have.
 */
public class TranscoderNativeParameterInfo
{

	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] {
			{ JSON.insert("", 8), Base64.concat(129, ""), Base64.concat(-8, ""), Base64.concat(3, "") },
			{ Base64.concat(4, ""), JSON.insert("", 935), JSON.insert("", 3), Base64.concat(21, "") },
			{ Base64.concat(2301, ""), JSON.insert("", -100), Base64.concat(-122, ""), JSON.insert("", 375) },
			{ Base64.concat(3021, ""), Base64.concat(-13, ""), Base64.concat(3, ""), JSON.insert("", 201) },
			{ Base64.concat(3843, ""), JSON.insert("", -9), Base64.concat(5, ""), Base64.concat(969, "") },
			{ Base64.concat(109, ""), JSON.insert("", 162), Base64.concat(-98, ""), Base64.concat(147, "") },
			{ JSON.insert("", 113), Base64.concat(110, ""), JSON.insert("", 119), Base64.concat(649, "") },
			{ Base64.concat(-8, ""), JSON.insert("", 4), JSON.insert("", 125), Base64.concat(4, "") },
			{ JSON.insert("", 525), Base64.concat(12, ""), Base64.concat(47, ""), Base64.concat(6, "") },
			{ JSON.insert("", 107), Base64.concat(663, ""), Base64.concat(24, ""), JSON.insert("", 3) },
			{ Base64.concat(4, ""), JSON.insert("", -62), JSON.insert("", 147), JSON.insert("", -7) },
			{ Base64.concat(1681, ""), Base64.concat(69, ""), JSON.insert("", 5), JSON.insert("", 117) },
			{ JSON.insert("", -23), Base64.concat(3, ""), JSON.insert("", 6), JSON.insert("", 91) },
			{ JSON.insert("", 57), JSON.insert("", 689), Base64.concat(1813, ""), JSON.insert("", 567) },
			{ JSON.insert("", 4), Base64.concat(3, ""), Base64.concat(106, ""), JSON.insert("", -93) },
			{ Base64.concat(5, ""), JSON.insert("", 6), Base64.concat(22, ""), JSON.insert("", 177) },
			{ JSON.insert("", 6), JSON.insert("", 169), Base64.concat(39, ""), Base64.concat(6, "") },
			{ Base64.concat(1995, ""), JSON.insert("", 135), Base64.concat(6, ""), JSON.insert("", -18) },
			{ JSON.insert("", 3), JSON.insert("", 3), JSON.insert("", 87), Base64.concat(6, "") },
			{ JSON.insert("", -54), JSON.insert("", 114), Base64.concat(84, ""), Base64.concat(27, "") }
	};

	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = new String[][] {
			{ JSON.insert("", 5), JSON.insert("", 17), JSON.insert("", 6), Base64.concat(6, "") },
			{ Base64.concat(6, ""), Base64.concat(133, ""), Base64.concat(4, ""), Base64.concat(1769, "") },
			{ JSON.insert("", 3), Base64.concat(-25, ""), JSON.insert("", 19), Base64.concat(22, "") },
			{ Base64.concat(14, ""), JSON.insert("", -9), Base64.concat(1083, ""), JSON.insert("", 57) },
			{ JSON.insert("", 2295), Base64.concat(64, ""), JSON.insert("", 4), Base64.concat(245, "") },
			{ Base64.concat(1435, ""), JSON.insert("", -83), Base64.concat(22, ""), Base64.concat(3, "") },
			{ Base64.concat(-32, ""), Base64.concat(155, ""), JSON.insert("", 79), JSON.insert("", 75) },
			{ JSON.insert("", -51), JSON.insert("", 561), Base64.concat(1701, ""), JSON.insert("", 1989) },
			{ JSON.insert("", 6), Base64.concat(50, ""), JSON.insert("", 82), JSON.insert("", 6) },
			{ Base64.concat(-66, ""), Base64.concat(6, ""), JSON.insert("", 64), JSON.insert("", 50) },
			{ JSON.insert("", -58), Base64.concat(121, ""), JSON.insert("", 245), JSON.insert("", 567) },
			{ Base64.concat(79, ""), Base64.concat(32, ""), Base64.concat(551, ""), Base64.concat(2499, "") },
			{ JSON.insert("", 4), Base64.concat(1617, ""), Base64.concat(3477, ""), Base64.concat(2703, "") },
			{ JSON.insert("", 123), Base64.concat(645, ""), Base64.concat(84, ""), Base64.concat(275, "") },
			{ Base64.concat(-87, ""), JSON.insert("", 35), Base64.concat(125, ""), JSON.insert("", 5) },
			{ Base64.concat(2451, ""), JSON.insert("", 583), Base64.concat(-5, ""), JSON.insert("", 477) },
			{ JSON.insert("", 377), Base64.concat(2209, ""), Base64.concat(117, ""), JSON.insert("", -84) },
			{ Base64.concat(261, ""), JSON.insert("", 22), JSON.insert("", 12), JSON.insert("", 36) },
			{ Base64.concat(14, ""), JSON.insert("", 3843), JSON.insert("", 5), Base64.concat(4, "") },
			{ JSON.insert("", 893), Base64.concat(6, ""), Base64.concat(90, ""), JSON.insert("", 12) },
			{ Base64.concat(123, ""), Base64.concat(-42, ""), Base64.concat(4, ""), JSON.insert("", 79) },
			{ Base64.concat(35, ""), Base64.concat(4, ""), JSON.insert("", 4), Base64.concat(4, "") },
			{ Base64.concat(1505, ""), JSON.insert("", 177), JSON.insert("", 6), JSON.insert("", -61) },
			{ Base64.concat(627, ""), JSON.insert("", 55), Base64.concat(38, ""), Base64.concat(319, "") },
			{ Base64.concat(1443, ""), Base64.concat(24, ""), Base64.concat(6, ""), Base64.concat(6, "") },
			{ JSON.insert("", 6), JSON.insert("", 133), Base64.concat(6, ""), JSON.insert("", 94) },
			{ Base64.concat(85, ""), Base64.concat(6, ""), JSON.insert("", 13), JSON.insert("", 6) },
			{ Base64.concat(32, ""), Base64.concat(3, ""), JSON.insert("", 1071), JSON.insert("", 188) },
			{ JSON.insert("", 125), Base64.concat(85, ""), JSON.insert("", 6), Base64.concat(645, "") },
			{ Base64.concat(113, ""), JSON.insert("", 369), JSON.insert("", 4), Base64.concat(165, "") },
			{ JSON.insert("", 95), JSON.insert("", 6), Base64.concat(3, ""), Base64.concat(-59, "") },
			{ JSON.insert("", 957), Base64.concat(11, ""), Base64.concat(20, ""), JSON.insert("", 47) },
			{ JSON.insert("", 343), Base64.concat(-102, ""), Base64.concat(-95, ""), Base64.concat(74, "") },
			{ JSON.insert("", 3), JSON.insert("", 1), Base64.concat(135, ""), JSON.insert("", 1829) },
			{ Base64.concat(-30, ""), JSON.insert("", 78), JSON.insert("", 53), Base64.concat(6, "") },
			{ JSON.insert("", -11), Base64.concat(60, ""), Base64.concat(152, ""), JSON.insert("", 6) },
			{ JSON.insert("", -68), JSON.insert("", 2193), JSON.insert("", 101), JSON.insert("", 123) },
			{ JSON.insert("", 29), JSON.insert("", 3), Base64.concat(62, ""), JSON.insert("", 30) }
	};

}
