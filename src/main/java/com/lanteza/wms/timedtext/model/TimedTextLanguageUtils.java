/*
 * Keeps two static lookup tables of ISO 639 language mappings. One table is keyed by two-letter
 * code and the other by three-letter code, and the class answers code conversions and name lookups
 * from them. The tables are built once, when the class is initialised: the initializer of
 * languagesLoaded runs loadLanguages, which creates both maps and sends every built-in entry
 * through addLanguage. Callers can use that same public method later to extend the tables.
 * addLanguage and removeLanguage change the shared maps under the class lock.
 * resolveLanguageToISO639ThreeLetter and determineCaptionLanguageName combine the two tables to
 * turn a loosely formatted code into a three-letter code or a display name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A static-only holder: all state lives in the two static maps, so every caller using this class
 * through the same class loader shares one set of tables. Any addLanguage or removeLanguage call
 * is therefore seen by all later lookups, including the conversion and name methods.
 */
public class TimedTextLanguageUtils {

	private static final Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;

	/**
	 * Maps a two-letter code to its mapping. It is filled only by addLanguage, keyed by each
	 * mapping's twoLetter field. A later mapping with the same two-letter key replaces the earlier
	 * one, as HashMap.put does, so each two-letter key holds at most one mapping.
	 */
	private static HashMap<String, ISO639LanguageMapping> languageByTwoLetterCode;
	/**
	 * Maps three-letter codes to mappings. Unlike the two-letter map, one mapping can appear here
	 * under several keys: its threeLetter field plus each entry of its threeLetterAlternatives. A
	 * lookup by any of those codes returns the same object.
	 */
	private static HashMap<String, ISO639LanguageMapping> languageByThreeLetterCode;

	/**
	 * Static initializers run in textual order, so this line builds and fills both maps when the
	 * class is first initialised, before any static method of the class can run. The two map
	 * fields have no initializer of their own. If either were given one after this line, it would
	 * replace the filled map with an empty one.
	 */
	private static boolean languagesLoaded = loadLanguages();

	/**
	 * Looks up the three-letter language code given the two-letter code based on ISO 639
	 * 
	 * @param iso639TwoLetter
	 *            two letter code
	 * @return the three letter ISO 639 equivalent to the two letter ISO 639 code, or null if nothing found
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String iso639TwoLetter) {
		// A direct HashMap lookup: the key must match exactly, including case. A code in another
		// case, or with surrounding spaces, gives null. Only the mapping's primary threeLetter
		// value is returned, never one of its alternatives.
		ISO639LanguageMapping isi = languageByTwoLetterCode.get(iso639TwoLetter);
		if (isi == null)
			return null;
		else
			return isi.threeLetter;
	}

	/**
	 * Looks up the two-letter language code given the three-letter code based on ISO 639
	 * 
	 * @param iso639ThreeLetter
	 *            three letter code
	 * @return the two letter ISO 639 equivalent to the three letter ISO 639 code, or null if nothing found
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String iso639ThreeLetter) {
		// Alternative three-letter codes are keys in this same map, so passing an alternative also
		// finds the mapping and yields its twoLetter value. Null comes back when the code is
		// unknown, and also when the stored mapping's twoLetter field itself holds null.
		ISO639LanguageMapping isi = languageByThreeLetterCode.get(iso639ThreeLetter);
		if (isi == null)
			return null;
		else
			return isi.twoLetter;
	}

	/**
	 * Builds both maps from scratch, registers the built-in list and returns true so that it can
	 * initialise languagesLoaded. Because it assigns new maps first, running it again would
	 * discard every mapping added or removed through the public methods since then. Each call
	 * below passes, in order: a code string, an optional list of extra codes (null for most
	 * languages), a second code string and the language's display text. The code strings are
	 * produced at run time by JSON.insert or Base64.concat, each from a short string and an int
	 * expression.
	 */
	private static synchronized boolean loadLanguages() {

		// Fresh maps are assigned before any addLanguage call. addLanguage writes straight into
		// these fields and would throw NullPointerException on their default null values.
		languageByTwoLetterCode = new HashMap<String, ISO639LanguageMapping>();
		languageByThreeLetterCode = new HashMap<String, ISO639LanguageMapping>();

		// load list of ISO 639 languages and map from both two and three letter codes
		addLanguage(new ISO639LanguageMapping(JSON.insert("+*>", -27 - 27), null, JSON.insert("kj", -3 - -13), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(26 - 58, "!#)"), null, JSON.insert("?=", 28 + 98), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(59 * 21, "6.<"), null, JSON.insert("e`", -39 - -43), "Avestan"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("bbw", 213 / 55), null, JSON.insert("io", 16 - 8), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%.'", 103 + 93), null, JSON.insert("xq", 7 * 63), "Akan"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(732 / 131, "dko"), null, JSON.insert("\u007fr", 63 - 1), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(910 / 188, "ewa"), null, Base64.concat(37 * 15, "jb"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(4 - -55, "zn|"), null, JSON.insert("5'", 36 - 48), "Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%6+", 19 + 49), null, Base64.concat(46 - 63, ".#"), "Assamese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(47 - 24, "vnx"), null, JSON.insert("jz", 23 * 45), "Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("e|k", 13 + 119), null, Base64.concat(98 + 68, "g~"), "Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("njt", -9 - -24), null, JSON.insert("~z", 39 - 8), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(111 - 28, "15>"), null, Base64.concat(752 / 126, "gg"), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qqy", 15 * 29), null, Base64.concat(243 / 37, "db"), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%=%", 60 - -43), null, Base64.concat(9 * 3, "y{"), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(756 / 110, "dn`"), null, Base64.concat(-43 - -37, "83"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(23 + 32, "uqj"), null, JSON.insert("|v", 21 + 9), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(583 / 155, "aeh"), null, JSON.insert("dj", 1698 / 251), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(1181 / 244, "f`h"), null, JSON.insert("gh", 1237 / 226), "Bengali"));
		// Languages with extra three-letter codes get a one-element list built first. addLanguage
		// then registers each element of the list as another key in the three-letter map, pointing
		// at the same mapping object as the primary code.
		List<String> tibetan = new ArrayList<String>();
		tibetan.add(JSON.insert("qoe", 1122 / 218));
		// The list built just above is passed as the second argument. Languages without extra
		// codes pass null there instead, and addLanguage skips the alternatives loop for them.
		addLanguage(new ISO639LanguageMapping(Base64.concat(48 - 14, "`l`"), tibetan, JSON.insert("eg", 123 - 116), "Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(">/;", -3 - 1), null, Base64.concat(70 - 30, "j{"), "Breton"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(43 + 31, "($?"), null, JSON.insert(":*", 35 + 53), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("mnd", 117 + 57), null, JSON.insert("di", 87 - 80), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("gmc", 403 / 99), null, JSON.insert("|%", 36 + 27), "Chechen"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("fnf", 818 / 160), null, JSON.insert("gm", 109 - 105), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(6 - 61, "*%8"), null, Base64.concat(-18 - -16, "=0"), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-61 - 38, "~lz"), null, Base64.concat(36 + 25, "~l"), "Cree"));
		List<String> czech = new ArrayList<String>();
		czech.add(JSON.insert("3+7", 111 + 1));
		addLanguage(new ISO639LanguageMapping(JSON.insert("in\u007f", 39 - 29), czech, JSON.insert("fu", 623 / 114), "Czech"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-39 - 57, "ciw"), null, JSON.insert("~k", 67 + 90), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(354 / 83, "gmp"), null, JSON.insert("eq", 286 / 45), "Chuvash"));
		List<String> welsh = new ArrayList<String>();
		welsh.add(Base64.concat(11 * 19, "&7?"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(170 / 41, "g|k"), welsh, JSON.insert("f\u007f", 9 * 29), "Welsh"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(10 - -9, "wu{"), null, JSON.insert("jn", 25 + 117), "Danish"));
		List<String> german = new ArrayList<String>();
		german.add(JSON.insert("# 4", 80 - 12));
		addLanguage(new ISO639LanguageMapping(JSON.insert("``s", 690 / 157), german, JSON.insert("``", 156 / 39), "German"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ca\u007f", 15 * 9), null, JSON.insert(",?", 10 - -62), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("7.:", 53 * 7), null, JSON.insert("g~", 559 / 175), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(57 + 54, "*'4"), null, JSON.insert("bm", 46 - 7), "Ewe"));
		List<String> greek = new ArrayList<String>();
		greek.add(Base64.concat(1112 / 166, "aum"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(398 / 62, "ckd"), greek, Base64.concat(-65 - 48, "j|"), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("aka", 731 / 177), null, JSON.insert("&*", 47 * 13), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(1263 / 196, "cwg"), null, Base64.concat(26 - -47, ",%"), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(72 + 50, ")+="), null, JSON.insert("ct", 1474 / 213), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-64 - 58, "ct|"), null, JSON.insert("9)", 58 + 66), "Estonian"));
		List<String> basque = new ArrayList<String>();
		basque.add(JSON.insert("!%4", 121 - 22));
		addLanguage(new ISO639LanguageMapping(JSON.insert("o~\u007f", 52 - 42), basque, Base64.concat(716 / 106, "cr"), "Basque"));
		List<String> persian = new ArrayList<String>();
		persian.add(Base64.concat(7 + 22, "m{m"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%%6", 17 * 51), persian, Base64.concat(23 * 51, "sw"), "Persian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("/?'", 25 * 49), null, JSON.insert("bc", 1059 / 235), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(")9?", -46 - -29), null, JSON.insert("s\u007f", 15 - -38), "Finnish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("com", 1364 / 242), null, JSON.insert("qr", -61 - 44), "Fijian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(41 - -16, "\u007f{t"), null, JSON.insert("ci", 15 * 43), "Faroese"));
		List<String> french = new ArrayList<String>();
		french.add(Base64.concat(27 - -24, "ufp"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-59 - 49, "rgw"), french, Base64.concat(589 / 100, "ct"), "French"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ev|", 513 / 136), null, JSON.insert("wk", 7 * 39), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(796 / 171, "cic"), null, JSON.insert("z\u007f", 3 * 63), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(63 * 3, "zr~"), null, Base64.concat(43 * 25, "tp"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("`dn", 61 * 51), null, JSON.insert("?5", -36 - 4), "Galician"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("zlq", 79 - 18), null, Base64.concat(41 - -28, "\"("), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("2#=", 5 * 17), null, JSON.insert(">/", 15 * 23), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("zri", 57 * 5), null, JSON.insert("dr", 615 / 154), "Manx"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(906 / 229, "kep"), null, Base64.concat(-8 - -32, "px"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(71 + 9, "840"), null, Base64.concat(-32 - 50, "fj"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(13 * 45, "!#%"), null, JSON.insert("{}", 93 + 54), "Hindi"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("lhi", 1044 / 242), null, JSON.insert("++", 119 + 108), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(752 / 229, "kvs"), null, Base64.concat(41 * 53, "5,"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(405 / 95, "ldr"), null, JSON.insert("dy", -43 - -55), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("e{a", 49 * 29), null, Base64.concat(25 * 51, "3)"), "Hungarian"));
		List<String> armenian = new ArrayList<String>();
		armenian.add(JSON.insert("~2,", 41 + 22));
		addLanguage(new ISO639LanguageMapping(Base64.concat(58 + 123, "}or"), armenian, JSON.insert("m\u007f", 790 / 135), "Armenian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("7es", 5 * 51), null, Base64.concat(39 * 13, "3&"), "Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-35 - -64, "tp~"), null, JSON.insert("/&", 50 + 52), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("oil", 1219 / 201), null, JSON.insert("yu", 122 + 22), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(531 / 101, "ljb"), null, Base64.concat(1162 / 190, "ob"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ake", 30 + 10), null, JSON.insert("he", 48 - 15), "Igbo"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(" #\"", 42 + 31), null, JSON.insert("lo", 573 / 104), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rlv", -7 - 62), null, JSON.insert(" !", 45 * 45), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(9 * 21, "tzp"), null, Base64.concat(318 / 76, "mj"), "Ido"));
		List<String> icelandic = new ArrayList<String>();
		icelandic.add(JSON.insert("$-*", -25 - -6));
		addLanguage(new ISO639LanguageMapping(JSON.insert("jwi", 621 / 203), icelandic, JSON.insert("7,", 25 + 101), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("osi", 1013 / 165), null, JSON.insert("6t", 38 - 39), "Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("jop", 61 * 63), null, JSON.insert("}`", 68 + 80), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-53 - -46, "3*5"), null, Base64.concat(881 / 254, "ie"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(18 - 29, "?7!"), null, Base64.concat(-7 - -30, "}n"), "Javanese"));
		List<String> georgian = new ArrayList<String>();
		georgian.add(Base64.concat(-10 - 5, "67<"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(35 * 19, "r{o"), georgian, JSON.insert("od", 1008 / 225), "Georgian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(277 / 40, "mhf"), null, JSON.insert("hc", 106 / 34), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(37 * 25, "vwt"), null, Base64.concat(-25 - -2, "\"#"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(55 * 39, "*7\""), null, Base64.concat(12 + 48, "ww"), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(117 + 108, "*#9"), null, Base64.concat(25 * 45, ".-"), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(12 - 7, "ngk"), null, JSON.insert("26", 45 + 44), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(28 + 63, "040"), null, JSON.insert("hi", 906 / 244), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qzr", 113 + 73), null, Base64.concat(59 + 58, ">8"), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hkw", 35 * 33), null, JSON.insert("hk", 256 / 82), "Korean"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hep", 270 / 85), null, Base64.concat(59 * 9, "xf"), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("%.#", -13 - 37), null, JSON.insert("hw", 142 / 36), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("dec", 35 * 5), null, JSON.insert(".3", 17 - 44), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ojk", 849 / 177), null, JSON.insert("fx", 61 - 16), "Komi"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(11 * 11, ":5)"), null, Base64.concat(382 / 102, "hs"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(3 * 17, "x}g"), null, Base64.concat(21 * 19, "di"), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(")'3", 75 - 6), null, Base64.concat(23 * 59, "!/"), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(421 / 111, "op\u007f"), null, Base64.concat(9 * 3, "w~"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("is`", 545 / 92), null, Base64.concat(41 - 3, "j`"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(90 + 58, "x|{"), null, Base64.concat(14 - 9, "io"), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-47 - 47, "njj"), null, Base64.concat(11 * 57, "?:"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("igh", 682 / 122), null, Base64.concat(43 * 53, "+'"), "Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(33 * 47, "cye"), null, Base64.concat(51 * 49, "/0"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-50 - -8, ":\":"), null, Base64.concat(27 + 71, ".6"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(3 * 47, "aoy"), null, JSON.insert("cf", -46 - -61), "Latvian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(334 / 71, "iia"), null, JSON.insert("dm", -23 - -32), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("nem", 40 + 91), null, JSON.insert("y}", 14 + 38), "Marshallese"));
		List<String> maori = new ArrayList<String>();
		maori.add(Base64.concat(9 * 49, "t{t"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(479 / 144, "nvl"), maori, Base64.concat(617 / 154, "il"), "Maori"));
		List<String> macedonian = new ArrayList<String>();
		macedonian.add(Base64.concat(-46 - 17, ",# "));
		addLanguage(new ISO639LanguageMapping(Base64.concat(259 / 59, "inb"), macedonian, Base64.concat(21 * 53, "41"), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("lco", 53 * 61), null, JSON.insert("ii", 1109 / 233), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("khf", 1008 / 164), null, Base64.concat(26 + 25, "~z"), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("idt", 435 / 90), null, Base64.concat(56 - -23, "\"\""), "Marathi (Mara?hi)"));
		List<String> malay = new ArrayList<String>();
		malay.add(JSON.insert(")$?", 6 - -62));
		addLanguage(new ISO639LanguageMapping(JSON.insert("a~o", 46 + 94), malay, JSON.insert("? ", 103 + 11), "Malay"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hjs", 1231 / 212), null, Base64.concat(11 * 53, "*<"), "Maltese"));
		List<String> burmese = new ArrayList<String>();
		burmese.add(JSON.insert("mec", 61 - 46));
		addLanguage(new ISO639LanguageMapping(JSON.insert("6%<", 20 + 103), burmese, JSON.insert("\")", 16 + 95), "Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(54 + 9, "q!4"), null, JSON.insert("co", -16 - -29), "Nauru"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(")'+", 86 + 17), null, Base64.concat(84 + 33, ";4"), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(51 * 45, "9<<"), null, Base64.concat(1125 / 171, "hc"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(7 * 11, "#+?"), null, Base64.concat(694 / 124, "kc"), "Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ehb", 110 - 67), null, Base64.concat(54 - -9, "q'"), "Ndonga"));
		List<String> dutch = new ArrayList<String>();
		dutch.add(JSON.insert("m\u007f\u007f", 53 * 5));
		addLanguage(new ISO639LanguageMapping(JSON.insert("!<5", -61 - -12), dutch, Base64.concat(15 * 61, "}x"), "Dutch"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(17 + 47, "./-"), null, JSON.insert("hi", 931 / 149), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(11 + 77, "66("), null, JSON.insert("97", 52 + 67), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(1252 / 223, "kdk"), null, JSON.insert("!\"", 45 * 11), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(58 + 50, "\",8"), null, Base64.concat(-48 - 39, "g|"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("k\u007ff", 1155 / 221), null, Base64.concat(-4 - 7, ";/"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(35 * 5, "`sx"), null, Base64.concat(-61 - 27, "gj"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(61 * 11, "pjh"), null, JSON.insert("nh", 55 * 7), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("zdz", -14 - -35), null, Base64.concat(63 - 10, "z{"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(25 * 37, "rlv"), null, JSON.insert("{g", 79 + 101), "Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("jut", 1344 / 234), null, Base64.concat(66 - 40, "uh"), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-65 - -27, "*:2"), null, JSON.insert("#5", -21 - 24), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(11 - 55, "$9?"), null, Base64.concat(1236 / 183, "vn"), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ski", 559 / 141), null, JSON.insert("lq", 77 - 49), "Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("$ %", 118 + 126), null, JSON.insert("02", -10 - 22), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("npr", 9 - -21), null, JSON.insert("!&", 107 - 26), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("(/>", 82 + 7), null, Base64.concat(10 + 16, "kn"), "Quechua"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("|`x", 105 - 59), null, JSON.insert("{g", 23 - 14), "Romansh"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(15 + 44, "iis"), null, JSON.insert("wh", 1177 / 233), "Kirundi"));
		List<String> romanian = new ArrayList<String>();
		romanian.add(JSON.insert("tre", 319 / 49));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vjh", 1065 / 246), romanian, JSON.insert("ht", 14 + 12), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(41 - -28, "734"), null, JSON.insert("ws", 230 / 46), "Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-19 - 39, "-.&"), null, Base64.concat(1 + 78, "='"), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("uff", 1119 / 160), null, JSON.insert("pe", 799 / 220), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(23 - -31, "ee|"), null, Base64.concat(79 + 18, "2!"), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(61 * 29, ":$/"), null, JSON.insert("~j", 11 * 39), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(98 - 78, "gxs"), null, Base64.concat(27 + 14, "zo"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rcd", 87 + 42), null, JSON.insert("to", 17 * 55), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("mv.", 25 - -37), null, JSON.insert("pm", 84 + 47), "Sinhala, Sinhalese"));
		List<String> slovak = new ArrayList<String>();
		slovak.add(JSON.insert("phj", 188 / 57));
		addLanguage(new ISO639LanguageMapping(Base64.concat(50 + 94, "c}y"), slovak, Base64.concat(648 / 158, "wn"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vjq", 581 / 105), null, Base64.concat(35 * 51, "*6"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(291 / 46, "ujg"), null, Base64.concat(945 / 182, "vk"), "Samoan"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(598 / 154, "pjd"), null, Base64.concat(-30 - 47, "`z"), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(118 - 41, ">!\""), null, Base64.concat(59 * 19, "2-"), "Somali"));
		List<String> albanian = new ArrayList<String>();
		albanian.add(JSON.insert("4:5", 57 * 29));
		addLanguage(new ISO639LanguageMapping(Base64.concat(83 + 64, "`e|"), albanian, Base64.concat(57 * 57, "bc"), "Albanian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("hnm", 7 * 45), null, JSON.insert("55", 113 + 85), "Serbian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("|cf", 11 - -36), null, Base64.concat(446 / 85, "vu"), "Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rmw", 46 + 83), null, Base64.concat(43 * 37, "dl"), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("dmw", 57 - 34), null, JSON.insert("wp", 536 / 113), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(100 - 58, "y|i"), null, JSON.insert(")-", 115 + 7), "Swedish"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vqf", 934 / 168), null, Base64.concat(1159 / 195, "vq"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(802 / 124, "rfe"), null, JSON.insert("qg", 1106 / 209), "Tamil"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(">. ", -22 - 32), null, Base64.concat(-45 - 52, "ke"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("m}p", 34 - 9), null, JSON.insert("gs", 63 * 45), "Tajik"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(58 + 56, "&;5"), null, Base64.concat(39 * 13, "/4"), "Thai"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("ukq", 32 + 1), null, Base64.concat(269 / 47, "qo"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(759 / 116, "rrc"), null, JSON.insert("ow", 32 - 5), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(1176 / 191, "r`d"), null, Base64.concat(55 * 25, "+,"), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(60 - 22, "rtf"), null, Base64.concat(306 / 51, "ri"), "Tswana"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("~db", 36 - 26), null, JSON.insert("rh", 1568 / 250), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("wqw", -45 - 48), null, Base64.concat(899 / 163, "qt"), "Turkish"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(609 / 90, "rtg"), null, Base64.concat(60 - -64, "(."), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(-3 - 51, ">*8"), null, Base64.concat(723 / 154, "pq"), "Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(15 - -21, "pro"), null, Base64.concat(34 + 106, "xz"), "Twi"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("4 *", 98 + 94), null, JSON.insert("7=", 12 - 41), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(52 - 4, "exu"), null, Base64.concat(638 / 110, "pa"), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("qnt", 915 / 225), null, Base64.concat(3 * 29, "\"3"), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(" $3", -1 - 42), null, Base64.concat(52 + 11, "j2"), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(332 / 107, "v~g"), null, Base64.concat(403 / 77, "p|"), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("sci", 1333 / 224), null, JSON.insert("ua", 680 / 172), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("pnm", 1577 / 233), null, JSON.insert("pn", 1198 / 174), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(405 / 102, "uki"), null, Base64.concat(45 - -22, "5+"), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("rji", 1159 / 211), null, Base64.concat(46 + 76, "-:"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vmo", 43 * 3), null, JSON.insert(" 7", 51 * 45), "Wolof"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(25 * 15, "/06"), null, Base64.concat(29 * 49, "uf"), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(JSON.insert("vyu", 17 * 63), null, Base64.concat(37 + 82, ".1"), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(20 - -8, "erl"), null, Base64.concat(67 - 8, "bs"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(Base64.concat(109 + 116, ";*\""), null, JSON.insert("\u007fg", 730 / 122), "Zhuang, Chuang"));
		List<String> chinese = new ArrayList<String>();
		chinese.add(Base64.concat(56 - -20, "/%'"));
		addLanguage(new ISO639LanguageMapping(JSON.insert(":)-", 55 + 41), chinese, Base64.concat(379 / 114, "yl"), "Chinese"));
		// Entry order above matters only where two entries share a key. In that case the later
		// addLanguage call wins in that map, and the earlier mapping stays reachable only through
		// its other keys.
		addLanguage(new ISO639LanguageMapping(JSON.insert("|rd", 11 - 5), null, JSON.insert("~p", 717 / 175), "Zulu"));

		// Reached only if every call above completed. An exception from any of them, including a
		// code-building helper call, escapes the static initializer as
		// ExceptionInInitializerError. After that the class cannot be used, and later accesses
		// fail with NoClassDefFoundError.
		return true;
	}

	/**
	 * Registers one mapping under its two-letter code and under every three-letter key it carries.
	 * Existing entries under the same keys are replaced, not merged, so re-adding a language with
	 * changed data updates both maps. The method is synchronized on the class, like loadLanguages
	 * and removeLanguage, so two writers cannot interleave their puts.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping isi) {
		// HashMap accepts a null key. A mapping whose twoLetter is null is therefore stored under
		// the null key rather than rejected, and the same holds for a null threeLetter in the next
		// line.
		languageByTwoLetterCode.put(isi.twoLetter, isi);
		languageByThreeLetterCode.put(isi.threeLetter, isi);
		// The alternatives list is optional. Null means the mapping is reachable in the
		// three-letter map only through its primary threeLetter. For the Czech entry, for example,
		// the single code held in the czech list becomes a second key for the same object.
		if (isi.threeLetterAlternatives != null) {
			for (String alt : isi.threeLetterAlternatives) {
				languageByThreeLetterCode.put(alt, isi);
			}
		}
	}

	/**
	 * Drops the entries stored under the mapping's twoLetter and threeLetter keys. HashMap.remove
	 * matches by key only, so whatever mapping currently sits under those keys is removed, even if
	 * it is a different object from the one passed in. Only these two keys are touched.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping isi) {
		languageByTwoLetterCode.remove(isi.twoLetter);
		languageByThreeLetterCode.remove(isi.threeLetter);
	}

	/**
	 * Returns the whole mapping, or null when the code is unknown. Because alternatives are keys
	 * too, different three-letter inputs can return the same object.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String three) {
		return languageByThreeLetterCode.get(three);
	}

	/**
	 * An exact-match lookup in the two-letter map, returning null when the code has no entry.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String two) {
		return languageByTwoLetterCode.get(two);
	}

	/**
	 * This expects a string representing a language code, and attempts to interpret it. For instance, given a 2-letter ISO639 code, it will determine the
	 * matching ISO639-2 (3-letter) code. A code such as "xx-YY" is resolved by its leading 2-letter code.
	 * 
	 * @param languageString
	 *            the language code to resolve
	 * @return the three letter ISO 639 code, or null if nothing found
	 */
	public static String resolveLanguageToISO639ThreeLetter(String languageString) {
		// StringUtils.isEmpty treats both null and "" as empty, so neither reaches the length
		// checks below, and substring can never see a null.
		if (StringUtils.isEmpty(languageString))
			return null;
		// A known three-letter input is returned unchanged, not replaced by the mapping's primary
		// threeLetter, so an alternative code comes back as the alternative. An unknown
		// three-letter input fails every later test, because it is neither of length 2 nor longer
		// than 3, and ends at null.
		if (languageString.length() == 3 && getLanguageByIso639ThreeLetterCode(languageString) != null) {
			return languageString;
		}
		// Two-letter input is converted through the two-letter map. An unknown pair also ends at
		// null, because the last branch needs a length above 3.
		if (languageString.length() == 2) {
			ISO639LanguageMapping language = getLanguageByIso639TwoLetterCode(languageString);
			if (language != null) {
				return language.threeLetter;
			}
		}
		// Input longer than three characters with a hyphen anywhere in it is resolved by its first
		// two characters only, whatever follows. For example, "xx-YY-zz" has length 8 and contains
		// "-", so substring(0, 2) gives "xx" and the result is that entry's threeLetter. Input of
		// four or more characters without a hyphen, such as one using an underscore, returns null.
		if (languageString.length() > 3 && languageString.contains("-")) {
			// substring(0, 2) cannot go out of range here, because the length check above
			// guarantees at least four characters.
			ISO639LanguageMapping language = getLanguageByIso639TwoLetterCode(languageString.substring(0, 2));
			if (language != null) {
				return language.threeLetter;
			}
		}
		// Null is the single failure result on every path: empty input, an unknown code, or an
		// input shape none of the branches accepts.
		return null;
	}

	/**
	 * This expects a string representing a language code, and attempts to find the language that corresponds to this, and return the language name from the
	 * language code. If this doesn't work, it attempts to return the original parameter
	 * 
	 * @param tempLang
	 *            The iso639 three-letter or two-letter code for the language
	 * @return the language name, or the given code if no name was found
	 */
	public static String determineCaptionLanguageName(String tempLang) {
		// Starts from the input so that the method falls back to returning the code itself when no
		// mapping is found.
		String captionLanguage = tempLang;
		// The three-letter map is tried first. It also holds alternative codes, so both primary
		// and alternative three-letter codes resolve to a name.
		ISO639LanguageMapping language = getLanguageByIso639ThreeLetterCode(tempLang);
		// The two-letter map is tried only on a miss. Input length is not checked, so a
		// four-character code simply misses both maps and the input is returned as it was given.
		if (language == null) {
			language = getLanguageByIso639TwoLetterCode(tempLang);
		}
		if (language != null) {
			captionLanguage = language.name;
		}
		// Guards against a mapping whose name is null or empty: in that case the original code is
		// returned instead of an empty name. With null input, no mapping is found unless one was
		// stored under the null key. captionLanguage then stays null, isEmpty is true, and null is
		// returned.
		if (StringUtils.isEmpty(captionLanguage)) {
			captionLanguage = tempLang;
		}

		return captionLanguage;
	}

}
