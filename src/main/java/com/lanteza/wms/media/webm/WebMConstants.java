/*
 * Holds the fixed numbers for working with WebM/Matroska data: doctype versions, track type codes,
 * pixel-crop slot indexes and the EBML element IDs, plus a table that turns an element ID into a
 * display name. Every member is static, so callers read the constants directly and never need an
 * instance. The only behaviour is idToName. It searches ALLIDS for an ID and returns the ALLNAMES
 * entry at the same position, so the two arrays must stay in the same order for the mapping to
 * line up.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
    public static final String DOCTYPE_WEBM = "";
    /**
     * Values for the DocTypeVersion and DocTypeReadVersion elements of the EBML header, whose IDs
     * are EBML_ID_DOCTYPEVERSION and EBML_ID_DOCTYPEREADVERSION below.
     */
    public static final int DOCTYPE_VERSION = 2;
    public static final int DOCTYPE_READVERSION = 2;
    /**
     * This is 56 one-bits, or 72057594037927935, the largest value an 8-byte EBML size field can
     * hold. One bit of each length byte goes to the length marker, leaving 8 × 7 = 56 data bits.
     * In EBML an all-ones size means the size is unknown.
     */
    public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
    /**
     * Nanoseconds per second. Matroska times count in units of TimecodeScale nanoseconds, so the
     * common scale of 1000000 divided by this gives 0.001 s per tick.
     */
    public static final long NANOSECONDS = 1000000000L;

    /**
     * Matroska TrackType codes. They are not contiguous because the format puts logo, subtitle,
     * buttons and control at 0x10, 0x11, 0x12 and 0x20.
     */
    public static final int TRACKTYPE_UNKNOWN = 0;
    public static final int TRACKTYPE_VIDEO = 1;
    public static final int TRACKTYPE_AUDIO = 2;
    public static final int TRACKTYPE_COMPLEX = 3;
    public static final int TRACKTYPE_LOGO = 16;
    public static final int TRACKTYPE_SUBTITLE = 17;
    public static final int TRACKTYPE_BUTTONS = 18;
    public static final int TRACKTYPE_CONTROL = 32;

    public static final String CODECID_VIDEO_VP8 = "";
    public static final String CODECID_AUDIO_VORBIS = "";

    public static final String TRACKNAME_VIDEO = "";
    public static final String TRACKNAME_AUDIO = "";

	/**
	 * Slot indexes for a four-element crop array, one per edge. PIXELCROP_TOTAL is the array
	 * length, so a loop from 0 to PIXELCROP_TOTAL - 1 visits bottom, top, left and right in that
	 * order.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};

	/**
	 * Value for the EBMLVersion element; version 1 is the one defined by the EBML standard.
	 */
	public static final long EBML_VERSION = 0x01L;

    // id types
    public static final long EBML_ID_HEADER = 0x1A45DFA3L;
    /**
     * Children of the EBML header element. Like every ID here, each value keeps its leading
     * length-marker bits, so the count of zero bits before the first 1 gives its byte length. For
     * example, 0x42 = 0100 0010 marks a 2-byte ID and 0x1A = 0001 1010 a 4-byte one.
     */
    public static final long EBML_ID_EBMLVERSION = 0x4286L;
    public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
    public static final long EBML_ID_DOCTYPE = 0x4282L;
    public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
    public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
    /**
     * Void elements pad space, and CRC32 holds a checksum of its parent's other children. Both are
     * one-byte IDs, shown by the top bit being set.
     */
    public static final long EBML_ID_VOID = 0xECL;
	public static final long EBML_ID_CRC32 = 0xBFL;
    /**
     * Segment is the top-level container that follows the EBML header, and the IDs after it are
     * its direct children. All of them are 4-byte IDs starting with a 0x1 nibble.
     */
    public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
    public static final long MATROSKA_ID_INFO = 0x1549A966L;
    public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
    public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
    public static final long MATROSKA_ID_TAGS = 0x1254C367L;
    public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;

    /**
     * Children of the Info element. TimecodeScale is a 3-byte ID, because 0x2A = 0010 1010 has two
     * leading zeros.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
    public static final long MATROSKA_ID_DURATION = 0x4489L;
    public static final long MATROSKA_ID_TITLE = 0x7BA9L;
    public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
    public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;

    /**
     * TrackEntry and its children. TRACKAUDIO and TRACKVIDEO are master elements that hold the
     * audio and video settings listed further down.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
    public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
    public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
    public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
    public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
    public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
	public static final long MATROSKA_ID_CODECID = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME = 0x258688L;
    public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
    public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;
    public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;
	
    /**
     * Children of the Video master element. The four crop IDs match the PIXELCROP slot indexes
     * above, in the same bottom, top, left, right order.
     */
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;

    /**
     * Children of the Audio master element.
     */
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

	/**
	 * Children of a ContentEncoding entry; CompAlgo and CompSettings sit inside the Compression
	 * element.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;

	/**
	 * Cues: each CuePoint (POINTENTRY) holds a CueTime and CueTrackPositions, which name the track
	 * and the byte offset of the cluster.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
	public static final long MATROSKA_ID_CUETIME = 0xB3L;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
    public static final long MATROSKA_ID_CUETRACK = 0xF7L;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;

 	/**
 	 * Tags: a Tag holds Targets and SimpleTag entries, and the target UID IDs point at tracks,
 	 * chapters or attachments.
 	 */
 	public static final long MATROSKA_ID_TAG = 0x7373L;
 	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
 	public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
 	public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
 	public static final long MATROSKA_ID_TAGLANG = 0x447AL;
 	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
 	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
 	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
 	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
 	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
 	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
 	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;
    /**
     * SeekHead entries: SeekID stores another element's ID, and SeekPosition stores its offset
     * from the start of the Segment data.
     */
    public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
    public static final long MATROSKA_ID_SEEKID = 0x53ABL;
    public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;

    /**
     * Cluster children: the Timecode is the cluster's base time, and each SimpleBlock, or Block
     * inside a BlockGroup, stores a time relative to it.
     */
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;	// not mandatory
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;	// not mandatory
    public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
    public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
    public static final long MATROSKA_ID_BLOCK = 0xA1L;
    public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;	// not mandatory
    public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;	// not mandatory

	/**
	 * Attachments: each AttachedFile carries its description, name, MIME type, data and UID as
	 * children.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	public static final long MATROSKA_ID_FILEDESC = 0x467EL;
	public static final long MATROSKA_ID_FILENAME = 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long MATROSKA_ID_FILEDATA = 0x465cL;
	public static final long MATROSKA_ID_FILEUID = 0x46AEL;

	/**
	 * Chapters: an EditionEntry holds ChapterAtom elements, and each atom's ChapterDisplay holds
	 * ChapString and ChapLang.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
	public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
	public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;

    /**
     * ALLIDS and ALLNAMES form a parallel lookup table for idToName, where the name for ALLIDS[i]
     * is ALLNAMES[i]. Each ALLNAMES entry is built once, when the class is initialised, by a call
     * into the util helpers. Adding an ID therefore means adding its name at the same position.
     */
    public static final long[] ALLIDS = {};

    // names of the ids
    public static final String[] ALLNAMES = {
    	JSON.insert("", 15 * 57),
    	JSON.insert("", 51 - -33),
    	Base64.concat(35 * 23, ""),
    	JSON.insert("", 753 / 144),
    	JSON.insert("", -8 - 51),
    	Base64.concat(9 - 3, ""),
    	JSON.insert("", -65 - 8),
    	JSON.insert("", -47 - -21),
    	Base64.concat(-7 - 17, ""),
    	Base64.concat(-16 - 44, ""),
    	Base64.concat(55 - 22, ""),
    	Base64.concat(1064 / 198, ""),
    	Base64.concat(831 / 235, ""),
    	Base64.concat(43 - -2, ""),
    	Base64.concat(61 - -43, ""),
    	Base64.concat(79 - 42, ""),
    	Base64.concat(49 - 63, ""),
    	Base64.concat(740 / 192, ""),
    	JSON.insert("", -42 - 44),
    	JSON.insert("", 55 + 93),
    	JSON.insert("", -44 - 32),
    	Base64.concat(47 * 59, ""),
    	JSON.insert("", 4 + 32),
    	JSON.insert("", 17 * 49),
    	JSON.insert("", -27 - 9),
    	JSON.insert("", 53 * 7),
    	Base64.concat(54 + 5, ""),
    	Base64.concat(76 - 7, ""),
    	JSON.insert("", 120 - 45),
    	Base64.concat(35 * 3, ""),
    	JSON.insert("", 358 / 116),
    	JSON.insert("", 596 / 95),
    	JSON.insert("", 16 - -20),
    	JSON.insert("", 47 - 21),
    	Base64.concat(174 / 53, ""),
    	JSON.insert("", 84 - 36),
    	JSON.insert("", 2 + 36),
    	JSON.insert("", 794 / 133),
    	JSON.insert("", 26 - 2),
    	JSON.insert("", 61 + 3),
    	JSON.insert("", 63 * 57),
    	JSON.insert("", 61 * 61),
    	Base64.concat(593 / 130, ""),
    	Base64.concat(-4 - 63, ""),
    	JSON.insert("", 126 - 99),
    	Base64.concat(199 / 35, ""),
    	JSON.insert("", 37 * 27),
    	JSON.insert("", 29 + 4),
    	Base64.concat(-53 - 47, ""),
    	Base64.concat(-53 - -55, ""),
    	Base64.concat(566 / 151, ""),
    	Base64.concat(94 + 36, ""),
    	JSON.insert("", 57 * 5),
    	JSON.insert("", 39 * 27),
    	Base64.concat(10 - 59, ""),
    	Base64.concat(1236 / 181, ""),
    	JSON.insert("", 39 * 51),
    	JSON.insert("", 184 / 58),
    	JSON.insert("", 14 - 54),
    	Base64.concat(5 * 61, ""),
    	JSON.insert("", 59 + 78),
    	JSON.insert("", 37 + 1),
    	JSON.insert("", 995 / 153),
    	Base64.concat(646 / 138, ""),
    	Base64.concat(152 / 40, ""),
    	JSON.insert("", 61 - 15),
    	JSON.insert("", 44 - -21),
    	JSON.insert("", 27 * 5),
    	JSON.insert("", 51 * 47),
    	Base64.concat(37 * 11, ""),
    	Base64.concat(11 + 13, ""),
    	JSON.insert("", 96 - 93),
    	Base64.concat(369 / 105, ""),
    	JSON.insert("", -64 - -56),
    	Base64.concat(379 / 55, ""),
    	JSON.insert("", 34 - 14),
    	JSON.insert("", 303 / 49),
    	Base64.concat(747 / 135, ""),
    	JSON.insert("", 314 / 70),
    	JSON.insert("", 578 / 179),
    	JSON.insert("", 35 * 9),
    	JSON.insert("", 653 / 165),
    	JSON.insert("", 40 - 2),
    	Base64.concat(47 * 27, ""),
    	Base64.concat(7 * 33, ""),
    	Base64.concat(-4 - 36, ""),
    	JSON.insert("", 41 * 57),
    	Base64.concat(27 * 19, ""),
    	Base64.concat(-23 + 96, ""),
    	Base64.concat(90 - 17, ""),
    	Base64.concat(51 * 7, ""),
    	Base64.concat(1114 / 223, ""),
    	Base64.concat(302 / 89, ""),
    	JSON.insert("", 226 / 38),
    	Base64.concat(93 + 50, ""),
    	Base64.concat(42 - 27, ""),
    	JSON.insert("", 60 - -41),
    	JSON.insert("", 36 - -13),
    	JSON.insert("", 29 - -40),
    	Base64.concat(9 * 57, ""),
    	JSON.insert("", 62 + 97),
    	JSON.insert("", -62 - -29),
    	Base64.concat(57 * 57, ""),
    	Base64.concat(1115 / 161, ""),
    	Base64.concat(16 - 10, ""),
    	JSON.insert("", 1014 / 153),
    	JSON.insert("", 33 - -21),
    	JSON.insert("", 389 / 59),
    	Base64.concat(113 - 15, ""),
    	JSON.insert("", -48 - 37),
    	JSON.insert("", 37 * 13),
    	Base64.concat(9 + 68, ""),
    	JSON.insert("", 198 / 33),
    	JSON.insert("", 53 * 55),
    	JSON.insert("", 525 / 104),
    	Base64.concat(439 / 70, ""),
    	Base64.concat(57 * 23, ""),
    	Base64.concat(230 / 70, ""),
    	Base64.concat(7 * 27, ""),
    	Base64.concat(5 * 21, ""),
    	Base64.concat(-22 - 10, ""),
    	Base64.concat(55 * 21, ""),
    	JSON.insert("", 31 * 27),
    	JSON.insert("", 27 * 27),
    	JSON.insert("", 49 * 25)
    };
    
    /**
     * Looks up an element ID with a linear search. The index stops at the first match, or reaches
     * ALLIDS.length when nothing matches.
     */
    public static String idToName(long id)
    {
    	// Fallback returned when the search index has no matching ALLNAMES entry.
    	String name = Base64.concat(-62 - -13, "");
    	int index = 0;
		// The search is O(n) over ALLIDS. A duplicate ID resolves to its first occurrence, because
		// the loop breaks on the first equal value.
		while(index<ALLIDS.length)
		{
			if(ALLIDS[index]==id)
				break;
			index++;
		}
		// The bounds check is against ALLNAMES rather than a found flag. A miss leaves index equal
		// to ALLIDS.length, so the name at that position is returned if ALLNAMES is longer, and
		// the fallback otherwise. For example, with 3 IDs and 3 names, a miss gives index 3 and
		// returns the fallback.
		if(index<ALLNAMES.length)
			name = ALLNAMES[index];
    	return name;
    };

}
