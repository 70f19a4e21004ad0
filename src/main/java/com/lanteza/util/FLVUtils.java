/*
 * Reads, writes and inspects FLV data: the 13-byte file header, 11-byte tag headers with their
 * payload and trailing previous-tag size, and script-data (AMF) payloads. Tags are read either as
 * whole AMFPacket objects from streams, or as header fields into an int[5] from a RandomAccessFile
 * that is then left positioned at the payload. The interleave and write methods merge separate
 * audio, video and data tracks whose timecode lists hold per-track deltas. Each step picks the
 * smallest absolute timecode and carries the last absolute timecodes between calls in a three-slot
 * array indexed by FLV_TCINDEX*. Other helpers map codec ids to and from strings, classify packets
 * by their first payload bytes, and patch duration, cue-point time or header flags in place.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static and the class keeps no state, so each method works only on its arguments
 * and on the files or streams they name.
 */
public final class FLVUtils
{
    /**
     * Slot indexes into the int[5] headerInfo array filled by readChunkHeader and
     * readPrevChunkHeader: tag type, payload size, full 32-bit timecode, and the first two payload
     * bytes.
     */
    public static final int FLV_CHUNKHEADER_ITYPE = 0;
    public static final int FLV_CHUNKHEADER_ISIZE = 1;
    public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
    public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
    public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;

    /**
     * An FLV tag header is 11 bytes: type (1), payload size (3), timecode low 24 bits (3),
     * timecode high byte (1) and stream id (3).
     */
    public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
    /**
     * Header readers fetch 13 bytes so the first two payload bytes (codec/frame flags and the
     * following packet-type byte) arrive with the same read; buffers passed to them must hold at
     * least this many bytes.
     */
    public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;
    /**
     * 13 - 8 = 5, the number of headerInfo slots, so an array sized with this constant has room
     * for every FLV_CHUNKHEADER_* index.
     */
    public static final int FLV_CHUNKHEADER_VALUESIZE = FLV_CHUNKHEADER_BUFFERSIZE - 8;

    /**
     * Values returned by getFrameType, which keeps two bits of the upper nibble of a video tag's
     * first byte; the key-frame tests compare against FLV_KFRAME.
     */
    public static final int FLV_UFRAME = 0x0;
    public static final int FLV_KFRAME = 0x01;
    public static final int FLV_DFRAME = 0x03;
    public static final int FLV_PFRAME = 0x02;

    /**
     * Slots of the offsettimecodes array used by interleavePackets and writePackets: audio, video
     * and other data each keep their last absolute timecode in their own slot between calls.
     */
    public static final int FLV_TCINDEXAUDIO = 0;
    public static final int FLV_TCINDEXVIDEO = 1;
    public static final int FLV_TCINDEXDATA = 2;

    /**
     * Maps 0 to its own string; any other value, negative or positive, keeps the fallback string
     * assigned first.
     */
    public static String streamCodecToString(int value)
    {
        String codec = JSON.insert("", 169 / 52);
        switch (value)
        {
        case 0:
            codec = JSON.insert("", -56 + 68);
            break;
        default:
            break;
        }
        return codec;
    }

    /**
     * Ids 2 through 12 each get a fixed string; ids outside that range, including 0, 1 and
     * negatives, return the fallback string assigned before the switch.
     */
    public static String videoCodecToMetaDataString(int videoCodec)
    {
        String metaCodec = JSON.insert("", -32 - -8);
        switch (videoCodec)
        {
        case 2:
            metaCodec = Base64.concat(1245 / 200, "");
            break;
        case 3:
            metaCodec = JSON.insert("", -63 - -62);
            break;
        case 4:
            metaCodec = Base64.concat(560 / 105, "");
            break;
        case 5:
            metaCodec = Base64.concat(658 / 96, "");
            break;
        case 6:
            metaCodec = Base64.concat(15 + 95, "");
            break;
        case 7:
            metaCodec = JSON.insert("", -1 + 46);
            break;
        case 8:
            metaCodec = JSON.insert("", 36 + 27);
            break;
        case 9:
            metaCodec = JSON.insert("", 86 + 57);
            break;
        case 10:
            metaCodec = Base64.concat(-63 - -30, "");
            break;
        case 11:
            metaCodec = JSON.insert("", 110 + 119);
            break;
        case 12:
            metaCodec = Base64.concat(75 + 22, "");
            break;
        }
        return metaCodec;
    }

    /**
     * Covers ids 0 through 11 and 15; ids 12 to 14, negatives and larger ids return the fallback
     * string assigned before the switch.
     */
    public static String audioCodecToMetaDataString(int audioCodec)
    {
        String metaCodec = JSON.insert("", 968 / 142);
        switch (audioCodec)
        {
        case 0:
            metaCodec = JSON.insert("", 62 + 13);
            break;
        case 1:
            metaCodec = JSON.insert("", 43 * 25);
            break;
        case 2:
            metaCodec = Base64.concat(49 * 3, "");
            break;
        case 3:
            metaCodec = Base64.concat(56 + 8, "");
            break;
        case 4:
            metaCodec = JSON.insert("", 15 * 17);
            break;
        case 5:
            metaCodec = Base64.concat(768 / 237, "");
            break;
        case 6:
            metaCodec = Base64.concat(53 * 51, "");
            break;
        case 7:
            metaCodec = JSON.insert("", 29 * 51);
            break;
        case 8:
            metaCodec = Base64.concat(-61 - 1, "");
            break;
        case 9:
            metaCodec = Base64.concat(-28 - -6, "");
            break;
        case 10:
            metaCodec = Base64.concat(19 + 41, "");
            break;
        case 11:
            metaCodec = JSON.insert("", 109 - 99);
            break;
        case 15:
            metaCodec = JSON.insert("", 1286 / 192);
            break;
        }
        return metaCodec;
    }

    /**
     * Unknown ids produce the fallback prefix followed by the number itself, so 13 yields the
     * prefix plus 13 and the id stays visible in the result; ids 0 to 11 and 15 get fixed strings
     * instead.
     */
    public static String audioCodecToString(int audioCodec)
    {
        String codec = Base64.concat(211 / 47, "") + audioCodec + "";
        switch (audioCodec)
        {
        case 0:
            codec = Base64.concat(286 / 82, "");
            break;
        case 1:
            codec = Base64.concat(41 * 53, "");
            break;
        case 2:
            codec = Base64.concat(893 / 247, "");
            break;
        case 3:
            codec = Base64.concat(-32 - 57, "");
            break;
        case 4:
            codec = Base64.concat(25 * 13, "");
            break;
        case 5:
            codec = JSON.insert("", 604 / 129);
            break;
        case 6:
            codec = Base64.concat(15 * 29, "");
            break;
        case 7:
            codec = Base64.concat(30 - 46, "");
            break;
        case 8:
            codec = Base64.concat(-58 - -32, "");
            break;
        case 9:
            codec = JSON.insert("", 291 / 65);
            break;
        case 10:
            codec = JSON.insert("", 45 * 9);
            break;
        case 11:
            codec = JSON.insert("", 52 + 105);
            break;
        case 15:
            codec = Base64.concat(1102 / 166, "");
            break;
        }
        return codec;
    }

    /**
     * Compares case-insensitively against a fixed set of strings and returns the id of the first
     * match, or -1 when nothing matches; three different strings map to id 10. The checks run in
     * order, and a null argument throws NullPointerException at the first comparison.
     */
    public static int audioCodecStringToId(String audioCodec)
    {
        int audioCodecId = -1;
        if (audioCodec.equalsIgnoreCase(JSON.insert("", 53 * 59)) || audioCodec.equalsIgnoreCase(Base64.concat(538 / 175, "")) || audioCodec.equalsIgnoreCase(Base64.concat(-54 + 79, "")))
        {
            audioCodecId = 10;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(720 / 191, "")))
        {
            audioCodecId = 2;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 36 - 31)))
        {
            audioCodecId = 9;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 64 + 92)))
        {
            audioCodecId = 11;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(16 - -20, "")))
        {
            audioCodecId = 0;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(-29 - -62, "")))
        {
            audioCodecId = 1;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(12 - 51, "")))
        {
            audioCodecId = 3;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 64 + 51)))
        {
            audioCodecId = 4;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 295 / 49)))
        {
            audioCodecId = 5;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(1424 / 218, "")))
        {
            audioCodecId = 6;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 29 * 19)))
        {
            audioCodecId = 7;
        }
        else if (audioCodec.equalsIgnoreCase(JSON.insert("", 59 * 41)))
        {
            audioCodecId = 8;
        }
        else if (audioCodec.equalsIgnoreCase(Base64.concat(6 - -53, "")))
        {
            audioCodecId = 15;
        }
        return audioCodecId;
    }

    /**
     * Ids 2 to 12 get fixed strings; any other id gives the prefix plus the number, as
     * audioCodecToString does.
     */
    public static String videoCodecToString(int videoCodec)
    {
        String codec = JSON.insert("", 7 * 51) + videoCodec + "";
        switch (videoCodec)
        {
        case 2:
            codec = JSON.insert("", 111 + 93);
            break;
        case 3:
            codec = JSON.insert("", 46 - 29);
            break;
        case 4:
            codec = Base64.concat(23 * 29, "");
            break;
        case 5:
            codec = Base64.concat(111 - 26, "");
            break;
        case 6:
            codec = Base64.concat(-51 - 48, "");
            break;
        case 7:
            codec = Base64.concat(114 + 110, "");
            break;
        case 8:
            codec = JSON.insert("", 113 + 40);
            break;
        case 9:
            codec = JSON.insert("", 7 * 59);
            break;
        case 10:
            codec = JSON.insert("", 25 * 21);
            break;
        case 11:
            codec = Base64.concat(109 + 118, "");
            break;
        case 12:
            codec = Base64.concat(62 + 3, "");
            break;
        }
        return codec;
    }

    /**
     * Case-insensitive reverse lookup returning -1 when no string matches; ids 7, 9, 10, 11 and 12
     * each accept several spellings, and the branches run in order so the first match wins. A null
     * argument throws NullPointerException.
     */
    public static int videoCodecStringToId(String videoCodec)
    {
        int videoCodecId = -1;
        if (videoCodec.equalsIgnoreCase(JSON.insert("", 90 + 111)) || videoCodec.equalsIgnoreCase(JSON.insert("", 595 / 168)) || videoCodec.equalsIgnoreCase(Base64.concat(1091 / 157, "")))
        {
            videoCodecId = 7;
        }
        else if (videoCodec.equalsIgnoreCase(Base64.concat(112 - 37, "")) || videoCodec.equalsIgnoreCase(JSON.insert("", 813 / 198)) || videoCodec.equalsIgnoreCase(JSON.insert("", 33 * 7)) || videoCodec.equalsIgnoreCase(JSON.insert("", 43 * 51)))
        {
            videoCodecId = 12;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", 17 * 55)))
        {
            videoCodecId = 2;
        }
        else if (videoCodec.equalsIgnoreCase(Base64.concat(348 / 81, "")))
        {
            videoCodecId = 3;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", 104 - 9)))
        {
            videoCodecId = 4;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", -20 - -29)))
        {
            videoCodecId = 5;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", 60 - 61)))
        {
            videoCodecId = 6;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", 1268 / 191)))
        {
            videoCodecId = 8;
        }
        else if (videoCodec.equalsIgnoreCase(Base64.concat(15 - 62, "")) || videoCodec.equalsIgnoreCase(Base64.concat(202 / 33, "")) || videoCodec.equalsIgnoreCase(Base64.concat(88 - 11, "")) || videoCodec.equalsIgnoreCase(JSON.insert("", 44 + 61)))
        {
            videoCodecId = 10;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", -33 - -24)) || videoCodec.equalsIgnoreCase(JSON.insert("", 425 / 104)) || videoCodec.equalsIgnoreCase(Base64.concat(14 + 109, "")) || videoCodec.equalsIgnoreCase(Base64.concat(26 - -59, "")))
        {
            videoCodecId = 11;
        }
        else if (videoCodec.equalsIgnoreCase(JSON.insert("", 27 * 43)) || videoCodec.equalsIgnoreCase(JSON.insert("", 126 + 10)))
        {
            videoCodecId = 9;
        }
        return videoCodecId;
    }

    public static String frameTypeToString(int frameType)
    {
        String typeString = "";
        switch (frameType)
        {
        case FLV_KFRAME:
            typeString = "";
            break;
        case FLV_PFRAME:
            typeString = "";
            break;
        case FLV_DFRAME:
            typeString = "";
            break;
        }

        return typeString;
    }

    /**
     * Reads the frame type from a headerInfo array filled by readChunkHeader; the sign extension
     * that method applies to the stored byte does not matter because only bits 4 and 5 survive the
     * mask.
     */
    static public int getFrameType(int headerInfo[])
    {
        int frameType = (headerInfo[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
        return frameType;
    }

    /**
     * Shifts the upper nibble down and keeps its low two bits: 0x17 gives 1 (FLV_KFRAME) and 0x27
     * gives 2 (FLV_PFRAME).
     */
    static public int getFrameType(int firstByte)
    {
        return (firstByte >> 4) & 0x03;
    }

    /**
     * The audio codec id is the whole upper nibble of an audio tag's first byte, so 0xAF gives 10
     * and 0x2F gives 2.
     */
    static public int getAudioCodec(int firstByte)
    {
        return (firstByte >> 4) & 0xF;
    }

    /**
     * The video codec id is the lower nibble, so 0x17 gives 7; a sign-extended byte gives the same
     * result since only four bits remain.
     */
    static public int getVideoCodec(int firstByte)
    {
        return firstByte & 0xF;
    }

    /**
     * A negative byte is sign-extended before the shift, but the 0x03 mask drops the extra bits,
     * so (byte) 0x97 still yields 1.
     */
    static public int getFrameType(byte firstByte)
    {
        return (firstByte >> 4) & 0x03;
    }

    /**
     * Reads one whole tag from a stream positioned at a tag header: type, 3-byte size, 3-byte
     * timecode, its high byte with the 3 stream-id bytes, the payload, and the 4-byte previous-tag
     * size, which is consumed but not checked. Returns null when the stream is null or any checked
     * read reports end of stream; exceptions are logged.
     */
    static public AMFPacket readChunk(InputStream is)
    {
        if (is == null)
        {
            return null;
        }
        AMFPacket amfPacket = null;
        byte buf[] = new byte[4];
        int size, type;
        long timecode;

        int ret;

        try
        {
            ret = is.read(buf, 0, 1);

            if (ret != -1)
            {
                type = 0xff & buf[0];
                ret = is.read(buf, 0, 3);

                if (ret != -1)
                {
                    // The size field is three bytes, so a payload holds at most 16,777,215 bytes;
                    // the payload array below is allocated at exactly this size.
                    size = BufferUtils.byteArrayToInt(buf, 0, 3, false);
                    ret = is.read(buf, 0, 3);

                    if (ret != -1)
                    {
                        timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);
                        // These four bytes are the extended-timestamp byte followed by the three
                        // stream-id bytes; only buf[0] is used and the stream id is discarded.
                        ret = is.read(buf, 0, 4);
                        timecode |= (long) (buf[0] & 0xff) << 24; // extended timestamp: the high 8 bits

                        if (ret != -1)
                        {
                            amfPacket = new AMFPacket(type, 0, size);

                            amfPacket.setTimecode(timecode);

                            byte[] bufff = new byte[size];
                            ret = is.read(bufff);

                            if (ret != -1)
                            {
                                amfPacket.addData(bufff, 0, size);

                                // Consumes the trailing previous-tag size so the stream is left at
                                // the next tag header for the following call.
                                ret = is.read(buf, 0, 4);
                            }
                        }
                    }
                }
            }

            // End of stream at any checked step discards the partly built packet, so a truncated
            // final tag comes back as null.
            if (ret == -1)
                amfPacket = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(31 * 11, ""), e);
        }

        return amfPacket;
    }

    /**
     * Same tag layout as the InputStream overload, but readFully either fills each field or
     * throws; any exception, including EOFException at the end of input, makes the method return
     * null without logging.
     */
    static public AMFPacket readChunk(DataInput input)
    {
        if (input == null)
        {
            return null;
        }

        AMFPacket amfPacket = null;
        byte buf[] = new byte[4];
        int size, type;
        long timecode;

        try
        {
            input.readFully(buf, 0, 1);
            type = 0xff & buf[0];

            input.readFully(buf, 0, 3);

            size = BufferUtils.byteArrayToInt(buf, 0, 3, false);

            input.readFully(buf, 0, 3);

            timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);

            input.readFully(buf, 0, 4);
            timecode |= (long) (buf[0] & 0xff) << 24; // extended timestamp: the high 8 bits

            amfPacket = new AMFPacket(type, 0, size);

            amfPacket.setTimecode(timecode);

            byte[] bufff = new byte[size];
            input.readFully(bufff);

            amfPacket.addData(bufff, 0, size);

            // Consumes the previous-tag size so the next call starts at the next tag header.
            input.readFully(buf, 0, 4);
        }
        catch (Exception e)
        {
            amfPacket = null;
        }

        return amfPacket;
    }

    /**
     * Steps backwards one tag: the file pointer must sit just after a previous-tag-size field (at
     * a tag header or at end of file); the method reads that size, jumps to the start of the tag
     * it describes, parses its header into headerInfo and leaves the pointer at that tag's
     * payload. Type 0x7F marks that nothing was read; it stays set when fin is null, the size is 0
     * (as right after the file header) or a read fails.
     */
    static public void readPrevChunkHeader(RandomAccessFile fin, byte[] buf, int[] headerInfo)
    {
        headerInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;
        if (fin == null)
        {
            return;
        }

        int prevSize = 0;

        try
        {
            fin.seek(fin.getFilePointer() - 4); // seek back
            fin.readFully(buf, 0, 4);
            // The previous-tag size counts the 11 header bytes plus the payload of the tag before
            // the current position.
            prevSize = BufferUtils.byteArrayToInt(buf, 0, 4, false);
            if (prevSize > 0)
            {
                // Reading the size moved the pointer back to its starting point P, so P -
                // (prevSize + 4) is the start of the previous tag: P = 1000 and prevSize = 111
                // lead to 885.
                fin.seek(fin.getFilePointer() - (prevSize + 4));
                fin.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);
                // Masking with 0xff keeps every stored byte in 0..255, unlike readChunkHeader,
                // which stores the two payload bytes sign-extended.
                headerInfo[FLV_CHUNKHEADER_ITYPE] = buf[0] & 0xff;

                // The size is rebuilt from bytes 1 to 3, most significant first.
                headerInfo[FLV_CHUNKHEADER_ISIZE] = buf[1] & 0xff;
                headerInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
                headerInfo[FLV_CHUNKHEADER_ISIZE] |= buf[2] & 0xff;
                headerInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
                headerInfo[FLV_CHUNKHEADER_ISIZE] |= buf[3] & 0xff;

                // The timecode puts the extended byte 7 on top of bytes 4 to 6, giving the full
                // 32-bit value: byte 7 = 0x12 with bytes 34 56 78 becomes 0x12345678.
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] = buf[7] & 0xff;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[4] & 0xff;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[5] & 0xff;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
                headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[6] & 0xff;

                headerInfo[FLV_CHUNKHEADER_FIRSTBYTE] = buf[11] & 0xff;
                headerInfo[FLV_CHUNKHEADER_SECONDBYTE] = buf[12] & 0xff;

                // Reading 13 bytes passed two payload bytes; stepping back 2 leaves the pointer at
                // the payload start, 885 + 11 = 896 in the example above.
                fin.seek(fin.getFilePointer() - 2); // seek back
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(50 - 32, ""), e);
        }

    }

    /**
     * Parses the tag header at the current file pointer into headerInfo and then repositions to
     * the first payload byte, so a caller can read headerInfo[FLV_CHUNKHEADER_ISIZE] payload bytes
     * next, as writeDuration does. On null input or any read failure the type slot holds 0x7F and
     * the other slots keep whatever they held before.
     */
    static public void readChunkHeader(RandomAccessFile fin, byte[] buf, int[] headerInfo)
    {
        headerInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;
        if (fin == null)
        {
            return;
        }

        long currentPos = 0;
        try
        {
            currentPos = fin.getFilePointer();
            // Needs buf of at least 13 bytes; fewer than 13 bytes left in the file throws and
            // takes the catch path.
            fin.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);

            headerInfo[FLV_CHUNKHEADER_ITYPE] = buf[0] & 0xff;

            headerInfo[FLV_CHUNKHEADER_ISIZE] = buf[1] & 0xff;
            headerInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
            headerInfo[FLV_CHUNKHEADER_ISIZE] |= buf[2] & 0xff;
            headerInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
            headerInfo[FLV_CHUNKHEADER_ISIZE] |= buf[3] & 0xff;

            headerInfo[FLV_CHUNKHEADER_ITIMECODE] = buf[7] & 0xff;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[4] & 0xff;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[5] & 0xff;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
            headerInfo[FLV_CHUNKHEADER_ITIMECODE] |= buf[6] & 0xff;

            // These two slots are stored without masking, so bytes of 0x80 and above become
            // negative ints; isVideoKeyFrame(int[]) masks the second byte before comparing.
            headerInfo[FLV_CHUNKHEADER_FIRSTBYTE] = buf[11];
            headerInfo[FLV_CHUNKHEADER_SECONDBYTE] = buf[12];

            // Seeking to start + 11 undoes the two-byte read-ahead into the payload.
            fin.seek(currentPos + FLV_CHUNKHEADER_HEADERSIZE);
        }
        catch (Exception e)
        {
            headerInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;
        }
    }

    /**
     * Consumes the 13 bytes in front of the first tag: the 9-byte file header and the zero
     * previous-tag size. The contents are not checked; false is returned only when the stream is
     * null or a read reports end of stream.
     */
    static public boolean readHeader(InputStream is)
    {
        if (is == null)
        {
            return false;
        }
        boolean result = true;
        byte buf[] = new byte[4];
        int ret;

        try
        {
            ret = is.read(buf, 0, 4); // skip FLV, version etc.
            if (ret != -1)
            {
                ret = is.read(buf, 0, 1); // 0x05
                if (ret != -1)
                {
                    ret = is.read(buf, 0, 4); // 0x00 00 00 09
                    if (ret != -1)
                    {
                        ret = is.read(buf, 0, 4);
                    } // 0x00 00 00 00
                }
            }

            if (ret == -1)
                result = false;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 59 * 11), e);
        }

        return result;
    }

    /**
     * DataInput variant: readFully throws on short input, and any exception is logged and turns
     * the result to false.
     */
    static public boolean readHeader(DataInput input)
    {
        if (input == null)
        {
            return false;
        }
        boolean result = true;
        byte buf[] = new byte[4];
        try
        {
            input.readFully(buf, 0, 4); // skip FLV, version etc.
            input.readFully(buf, 0, 1); // 0x05
            input.readFully(buf, 0, 4); // 0x00 00 00 09
            input.readFully(buf, 0, 4); // 0x00 00 00 00
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 612 / 132), e);
            result = false;
        }

        return result;
    }

    /**
     * Writes the 13-byte start of an FLV file with no metadata tag: signature and version 1, flags
     * byte 0x05, header length 9, and a zero previous-tag size standing before the first tag.
     * Errors are logged and not rethrown, and nothing is returned.
     */
    static public void writeShortHeader(OutputStream os)
    {
        byte buf[] = new byte[4];
        if (os == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 330 / 73));
            return;
        }
        try
        {
            /*
             * Writes FLV file header.
             */

            buf[0] = 0x46; // 'F'
            buf[1] = 0x4c; // 'L'
            buf[2] = 0x56; // 'V'
            buf[3] = 0x01; // version
            os.write(buf);

            // Flags 0x05 sets the audio (0x04) and video (0x01) presence bits of the FLV header.
            buf[0] = 0x05;

            os.write(buf, 0, 1); // 0x05

            // A header length of 9 tells readers where the first previous-tag size begins.
            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x09;

            os.write(buf); // 0x00 00 00 09

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x00;

            os.write(buf); // 0x00 00 00 00
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(94 - 2, ""), e);
        }
    }

    /**
     * Writes the same 13 bytes as the OutputStream overload, through a DataOutput.
     */
    static public void writeShortHeader(DataOutput output)
    {
        byte buf[] = new byte[4];
        if (output == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 11 + 56));
            return;
        }
        try
        {
            /*
             * Writes FLV file header.
             */

            buf[0] = 0x46; // 'F'
            buf[1] = 0x4c; // 'L'
            buf[2] = 0x56; // 'V'
            buf[3] = 0x01; // version
            output.write(buf);

            buf[0] = 0x05;

            output.write(buf, 0, 1); // 0x05

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x09;

            output.write(buf); // 0x00 00 00 09

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x00;

            output.write(buf); // 0x00 00 00 00
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 13 * 51), e);
        }
    }

    /**
     * Delegates with width and height -1 and no encoder string, so the metadata holds only
     * duration, creation date and the extra properties.
     */
    static public void writeHeader(OutputStream os, double duration, Map extraProperties)
    {
        writeHeader(os, duration, -1, -1, null, extraProperties);
    }

    /**
     * Writes the 13-byte file header followed by one script-data tag (type 0x12, timecode 0) whose
     * AMF payload is a string item and a mixed array of properties; a negative width or height and
     * a null encoderVersion leave those entries out. Errors are logged, and a failure after the
     * header leaves a file with a header but no metadata tag.
     */
    static public void writeHeader(OutputStream os, double duration, int width, int height, String encoderVersion, Map extraProperties)
    {
        byte buf[] = new byte[4];
        if (os == null)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(105 - 99, ""));
            return;
        }

        try
        {
            /*
             * Writes FLV file header.
             */

            buf[0] = 0x46; // 'F'
            buf[1] = 0x4c; // 'L'
            buf[2] = 0x56; // 'V'
            buf[3] = 0x01; // version
            os.write(buf);

            buf[0] = 0x05;

            os.write(buf, 0, 1); // 0x05

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x09;

            os.write(buf); // 0x00 00 00 09

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x00;

            os.write(buf); // 0x00 00 00 00

            /*
             * Writes metadata packet into file.
             */

            int type = 0x12;
            // The creation date is formatted with a fixed pattern in SystemUtils.defaultTimeZone
            // and Locale.US, so the text does not depend on the JVM's default locale.
            Date now = new Date();
            String dateString = FastDateFormat.getInstance(Base64.concat(43 - 55, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);

            AMFDataList list = new AMFDataList();
            AMFDataMixedArray array = new AMFDataMixedArray();
            array.put(JSON.insert("", 1 + 108), new AMFDataItem(duration));
            array.put(JSON.insert("", -68 + 106), new AMFDataItem(dateString));
            if (height >= 0)
                array.put(JSON.insert("", 462 / 144), new AMFDataItem(height));
            if (width >= 0)
                array.put(Base64.concat(59 * 59, ""), new AMFDataItem(width));
            if (encoderVersion != null)
                array.put(JSON.insert("", 117 + 18), new AMFDataItem(encoderVersion));

            // Each extra value is converted on its own through AMFUtils.convertParams and its
            // first converted element is stored under the key; a null result skips that key. Keys
            // are iterated as String, so a key of another type throws ClassCastException, which
            // the catch logs after the file header has been written.
            if (extraProperties != null)
            {
                AMFData[] params = null;
                Object[] values = new Object[1];
                Set<String> keys = extraProperties.keySet();
                for (String key : keys)
                {
                    values[0] = extraProperties.get(key);
                    params = AMFUtils.convertParams(values);
                    if (params != null)
                    {
                        array.put(key, params[0]);
                    }
                }
            }

            // The string item is added before the mixed array, so it comes first in the serialized
            // payload.
            list.add(new AMFDataItem(JSON.insert("", 24 - -40)));
            list.add(array);
            // The data size is the exact serialized length, and ByteBuffer.wrap gives arrayOffset
            // 0, which writeChunk needs.
            byte[] buff = list.serialize();
            int datasize = buff.length;
            writeChunk(os, ByteBuffer.wrap(buff), datasize, 0, (byte) type);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 32 - 3), e);
        }
    }

    /**
     * Writes one complete tag: the 11-byte header, datasize payload bytes, then the 4-byte
     * previous-tag size datasize + 11. The payload is taken from the backing array starting at
     * arrayOffset, without regard to the buffer's position or limit, so the buffer must be
     * array-backed and hold datasize bytes from its array start. On exception the details are
     * logged and the status carries success false and the exception; with a null stream the new
     * status is returned untouched.
     */
    static public MediaWriterStatus writeChunk(OutputStream fos, ByteBuffer dataBuffer, int datasize, long timecode, byte type)
    {
        MediaWriterStatus writerStatus = new MediaWriterStatus();
        byte[] buf = new byte[4];

        if (fos == null)
        {
            return writerStatus;
        }

        try
        {
            buf[0] = type;

            fos.write(buf, 0, 1);

            // The size is written as three big-endian bytes; only the low 24 bits of datasize are
            // kept.
            buf[0] = (byte) (0xFF & (datasize >> 16));
            buf[1] = (byte) (0xFF & (datasize >> 8));
            buf[2] = (byte) (0xFF & (datasize));

            fos.write(buf, 0, 3);

            // FLV stores the timecode's low 24 bits first and its high byte last, so 0x12345678 is
            // written as 34 56 78 12.
            buf[0] = (byte) (0xFF & (timecode >> 16));
            buf[1] = (byte) (0xFF & (timecode >> 8));
            buf[2] = (byte) (0xFF & (timecode));
            buf[3] = (byte) (0xFF & (timecode >> 24));

            fos.write(buf, 0, 4);

            // stream id, written as zero

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;

            fos.write(buf, 0, 3);

            if (dataBuffer != null)
            {
                // array() throws for buffers without an accessible backing array (direct or
                // read-only), which lands in the catch and marks the status failed.
                byte[] data = dataBuffer.array();
                int offset = dataBuffer.arrayOffset();
                if (data != null)
                {
                    fos.write(data, offset, datasize);
                }
                else
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(698 / 124, "") + datasize);
                }
            }

            // The trailing field repeats the header plus payload length so readers can step
            // backwards, as readPrevChunkHeader and getLastTC do: a 100-byte payload gives 111.
            int astdt = datasize + 11;

            buf[0] = (byte) (0xFF & (astdt >> 24));
            buf[1] = (byte) (0xFF & (astdt >> 16));
            buf[2] = (byte) (0xFF & (astdt >> 8));
            buf[3] = (byte) (0xFF & (astdt));
            fos.write(buf);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 63 + 78), e);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 11 * 35) + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(42 + 79, "") + dataBuffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 43 * 59) + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(825 / 203, "") + datasize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(38 + 32, "") + buf);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(49 * 55, "") + fos);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(889 / 140, ""), e);

            writerStatus.setSuccess(false);
            writerStatus.setException(e);
        }

        return writerStatus;
    }

    /**
     * DataOutput twin of the OutputStream writeChunk, with the same byte layout, the same
     * backing-array rule and the same error handling.
     */
    static public MediaWriterStatus writeChunk(DataOutput output, ByteBuffer dataBuffer, int datasize, long timecode, byte type)
    {

        MediaWriterStatus writerStatus = new MediaWriterStatus();
        byte[] buf = new byte[4];
        if (output == null)
        {
            return writerStatus;
        }

        try
        {
            buf[0] = type;

            output.write(buf, 0, 1);

            buf[0] = (byte) (0xFF & (datasize >> 16));
            buf[1] = (byte) (0xFF & (datasize >> 8));
            buf[2] = (byte) (0xFF & (datasize));

            output.write(buf, 0, 3);

            buf[0] = (byte) (0xFF & (timecode >> 16));
            buf[1] = (byte) (0xFF & (timecode >> 8));
            buf[2] = (byte) (0xFF & (timecode));
            buf[3] = (byte) (0xFF & (timecode >> 24));

            output.write(buf, 0, 4);

            // stream id, written as zero

            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;

            output.write(buf, 0, 3);

            if (dataBuffer != null)
            {
                byte[] data = dataBuffer.array();
                int offset = dataBuffer.arrayOffset();
                if (data != null)
                {
                    output.write(data, offset, datasize);
                }
                else
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 665 / 163) + datasize);
                }
            }

            int astdt = datasize + 11;

            buf[0] = (byte) (0xFF & (astdt >> 24));
            buf[1] = (byte) (0xFF & (astdt >> 16));
            buf[2] = (byte) (0xFF & (astdt >> 8));
            buf[3] = (byte) (0xFF & (astdt));
            output.write(buf);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(13 * 41, ""), e);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 52 + 59) + type);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 53 * 17) + dataBuffer);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 16 - 3) + timecode);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 11 * 29) + datasize);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 43 * 9) + buf);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(14 - 24, "") + output);
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 3 * 59), e);

            writerStatus.setSuccess(false);
            writerStatus.setException(e);
        }

        return writerStatus;
    }

    /**
     * Raw-typed variant that passes no metaData, so every data-track packet gets type 0x12.
     */
    public static List interleavePackets(List audioData, List videoData, List otherData, List audioTimecodes, List videoTimecodes, List otherTimecodes, long offsettimecodes[])
    {
        return interleavePackets(audioData, videoData, otherData, audioTimecodes, videoTimecodes, otherTimecodes, null, offsettimecodes);
    }

    /**
     * Builds the merged packet list without writing it: each step takes the track whose next
     * absolute timecode (its delta plus that track's last absolute timecode) is smallest, with
     * ties going to other data, then video, then audio. Input lists are read by index and left
     * unchanged; packets keep the delta as timecode and the absolute value as absTimecode. On
     * success offsettimecodes receives each track's last absolute timecode so a later call
     * continues from there; on an exception the packets built so far are returned and the offsets
     * stay as they were.
     */
    public static List<AMFPacket> interleavePackets(List audioData, List videoData, List otherData, List audioTimecodes, List videoTimecodes, List otherTimecodes, List metaData, long offsettimecodes[])
    {
        List<AMFPacket> packets = new ArrayList<AMFPacket>();
        try
        {
            AMFPacket packet;
            ByteBuffer dataBuffer;
            // timecode lists hold deltas; each track accumulates from its last absolute timecode
            long lasttc = offsettimecodes[0];
            long lasty = offsettimecodes[1];
            long lastz = offsettimecodes[2];

            // Read positions into each track; a track is finished when its index reaches its
            // timecode list size, so each data list must be at least as long as its timecode list.
            int ia = 0;
            int iv = 0;
            int ie = 0;

            while (true)
            {
                if (audioTimecodes.size() == ia && videoTimecodes.size() == iv && otherTimecodes.size() == ie)
                {
                    break;
                }

                // An exhausted track gets Long.MAX_VALUE so it never wins the comparison while
                // another track still has entries.
                long a = Long.MAX_VALUE;
                long v = Long.MAX_VALUE;
                long e = Long.MAX_VALUE;

                long origa = 0;
                long origv = 0;
                long orige = 0;

                if (audioTimecodes.size() > ia)
                {
                    origa = (Long) audioTimecodes.get(ia);
                    a = origa + lasttc;
                }

                if (videoTimecodes.size() > iv)
                {
                    origv = (Long) videoTimecodes.get(iv);
                    v = origv + lasty;
                }

                if (otherTimecodes.size() > ie)
                {
                    orige = (Long) otherTimecodes.get(ie);
                    e = orige + lastz;
                }

                // With offsets of 1000 and audio deltas [0, 23], video deltas [0, 33], video 1000
                // wins the first tie, then audio 1000, audio 1023, and finally video 1033.
                if (e <= v && e <= a)
                {
                    dataBuffer = (ByteBuffer) otherData.get(ie);

                    // Without metaData every data packet is typed 0x12; with it, the Integer at
                    // the same index supplies the type, so metaData must run parallel to
                    // otherData.
                    byte otype = 0x12;
                    if (metaData != null)
                        otype = (byte) ((Integer) metaData.get(ie)).intValue();

                    packet = new AMFPacket();
                    packet.setType(otype);
                    packet.setTimecode(orige);
                    packet.setAbsTimecode(e);

                    packet.setDataBuffer(dataBuffer);

                    ++ie;
                    // Only this track's base moves forward, so each track's next delta is added to
                    // its own last absolute timecode.
                    lastz = e;
                }
                else if (v <= a && v <= e)
                {
                    dataBuffer = (ByteBuffer) videoData.get(iv);

                    packet = new AMFPacket();
                    packet.setType(9);
                    packet.setTimecode(origv);
                    packet.setAbsTimecode(v);

                    packet.setDataBuffer(dataBuffer);
                    ++iv;
                    lasty = v;
                }
                else
                {
                    dataBuffer = (ByteBuffer) audioData.get(ia);

                    packet = new AMFPacket();
                    packet.setType(8);
                    packet.setTimecode(origa);
                    packet.setAbsTimecode(a);

                    packet.setDataBuffer(dataBuffer);
                    ++ia;
                    lasttc = a;
                }

                if (packet != null)
                {
                    packets.add(packet);
                }
            }

            offsettimecodes[0] = lasttc;
            offsettimecodes[1] = lasty;
            offsettimecodes[2] = lastz;
        }
        catch (Exception e)
        {
            // The failure log includes the three timecode list sizes to show how far the merge
            // got.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 49 * 45) + audioTimecodes.size() + JSON.insert("", 16 - -16) + videoTimecodes.size() + JSON.insert("", 7 * 15) + otherTimecodes.size() + Base64.concat(54 - -14, ""), e);
        }
        return packets;
    }

    /**
     * Writes already merged packets, such as those from interleavePackets, shifting each absolute
     * timecode down by offset; a result below zero is logged as a warning and written as 0. Each
     * payload length is the buffer's limit, and writeChunk reads it from the start of the backing
     * array.
     */
    public static void writePackets(OutputStream fos, List packets, long offset)
    {
        try
        {
            ByteBuffer dataBuffer;
            // The raw List is iterated as AMFPacket; another element type throws
            // ClassCastException, which is logged and stops writing at that element.
            Iterator<AMFPacket> packetIterator = packets.iterator();
            while (packetIterator.hasNext())
            {
                AMFPacket packet = packetIterator.next();
                dataBuffer = packet.getDataBuffer();
                long timecode = packet.getAbsTimecode() - offset;
                if (timecode < 0)
                {
                    WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.concat(-2 - 47, "") + packet.getAbsTimecode() + "" + offset);
                    timecode = 0;
                }

                writeChunk(fos, dataBuffer, dataBuffer.limit(), timecode, (byte) packet.getType());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 41 - 40), e);
        }

    }

    /**
     * Passes no metaData, so data packets are written as type 0x12.
     */
    public static void writePackets(OutputStream fos, List audioData, List videoData, List otherData, List audioTimecodes, List videoTimecodes, List otherTimecodes, long offsettimecodes[])
    {
        writePackets(fos, audioData, videoData, otherData, audioTimecodes, videoTimecodes, otherTimecodes, null, offsettimecodes);
    }

    /**
     * Passes no timecode adjuster, so data payloads are written as given.
     */
    public static void writePackets(OutputStream fos, List audioData, List videoData, List otherData, List audioTimecodes, List videoTimecodes, List otherTimecodes, List metaData, long offsettimecodes[])
    {
        writePackets(fos, audioData, videoData, otherData, audioTimecodes, videoTimecodes, otherTimecodes, metaData, offsettimecodes, null);
    }

    /**
     * Merges and writes the three tracks in one pass with the same smallest-absolute-timecode rule
     * and tie order as interleavePackets, but consumes the lists: each written entry is removed
     * from the head of its data list, its timecode list and, for data, the metaData list, so all
     * of them must be mutable and stay parallel. iTimecodeAdjuster may replace data payloads; it
     * receives the buffer, its type and the absolute timecode. offsettimecodes is updated only
     * when every timecode list has been emptied.
     */
    public static void writePackets(OutputStream fos, List audioData, List videoData, List otherData, List audioTimecodes, List videoTimecodes, List otherTimecodes, List metaData, long offsettimecodes[],
            IFLVWriterAdjustTimecode iTimecodeAdjuster)
    {
        try
        {
            ByteBuffer dataBuffer;
            // timecode lists hold deltas; each track accumulates from its last absolute timecode
            long lasttc = offsettimecodes[0];
            long lasty = offsettimecodes[1];
            long lastz = offsettimecodes[2];

            while (true)
            {
                // The loop stops when all three timecode lists are empty; since entries are
                // removed as they are written, the head of each list is always the next entry of
                // that track.
                if (audioTimecodes.size() == 0 && videoTimecodes.size() == 0 && otherTimecodes.size() == 0)
                {
                    break;
                }

                long a = Long.MAX_VALUE;
                long v = Long.MAX_VALUE;
                long e = Long.MAX_VALUE;

                if (audioTimecodes.size() > 0)
                {
                    a = (Long) audioTimecodes.get(0) + lasttc;
                }

                if (videoTimecodes.size() > 0)
                {
                    v = (Long) videoTimecodes.get(0) + lasty;
                }

                if (otherTimecodes.size() > 0)
                {
                    e = (Long) otherTimecodes.get(0) + lastz;
                }

                if (e <= v && e <= a)
                {
                    dataBuffer = (ByteBuffer) otherData.get(0);

                    byte otype = 0x12;
                    if (metaData != null)
                        otype = (byte) ((Integer) metaData.get(0)).intValue();

                    // A null return from the adjuster keeps the original buffer.
                    if (iTimecodeAdjuster != null)
                    {
                        ByteBuffer dataBufferAdjusted = iTimecodeAdjuster.adjustDataTimecode(dataBuffer, otype, e);
                        if (dataBufferAdjusted != null)
                        {
                            dataBuffer = dataBufferAdjusted;
                        }
                    }

                    // The absolute timecode goes into the tag header; the delta is discarded when
                    // the entry is removed.
                    writeChunk(fos, dataBuffer, dataBuffer.limit(), e, otype);
                    lastz = e;
                    if (metaData != null)
                        metaData.remove(0);
                    otherData.remove(0);
                    otherTimecodes.remove(0);
                }
                else if (v <= a && v <= e)
                {
                    dataBuffer = (ByteBuffer) videoData.get(0);

                    writeChunk(fos, dataBuffer, dataBuffer.limit(), v, (byte) 9);
                    lasty = v;
                    videoData.remove(0);
                    videoTimecodes.remove(0);
                }
                else
                {
                    dataBuffer = (ByteBuffer) audioData.get(0);

                    writeChunk(fos, dataBuffer, dataBuffer.limit(), a, (byte) 8);
                    lasttc = a;
                    audioData.remove(0);
                    audioTimecodes.remove(0);
                }
            }

            offsettimecodes[0] = lasttc;
            offsettimecodes[1] = lasty;
            offsettimecodes[2] = lastz;
        }
        catch (Exception e)
        {
            // The log shows the remaining list sizes, that is, how many entries of each track had
            // not been written when the failure occurred.
            WMSLoggerFactory.getLogger(FLVUtils.class)
                    .error(
                            Base64.concat(-40 - -60, "") + audioTimecodes.size() + JSON.insert("", 57 * 33)
                                    + videoTimecodes.size() + Base64.concat(33 * 57, "")
                                    + otherTimecodes.size() + Base64.concat(768 / 176, ""), e);
        }

    }

    /**
     * Rebases the three tracks so the earliest first timecode becomes 0: the smallest first entry
     * is subtracted from the first entry of each non-empty list and returned. Later entries are
     * left alone because, as interleavePackets reads them, they are deltas from the entry before.
     * First audio 500, first video 480 and no data give 480, and the lists then start with 20 and
     * 0; with all lists empty nothing changes and Long.MAX_VALUE is returned.
     */
    public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List otherTimecodes)
    {
        long firstaudiotc = audioTimecodes.size() > 0 ? ((Long) audioTimecodes.get(0)).longValue() : Long.MAX_VALUE;
        long firstvideotc = videoTimecodes.size() > 0 ? ((Long) videoTimecodes.get(0)).longValue() : Long.MAX_VALUE;
        long firstothertc = otherTimecodes.size() > 0 ? ((Long) otherTimecodes.get(0)).longValue() : Long.MAX_VALUE;

        long minTC = Math.min(firstaudiotc, Math.min(firstvideotc, firstothertc));

        if (audioTimecodes.size() > 0)
        {
            long lasttc = ((Long) audioTimecodes.get(0)).longValue();
            audioTimecodes.set(0, new Long(lasttc - minTC));
        }

        if (videoTimecodes.size() > 0)
        {
            long lasttc = ((Long) videoTimecodes.get(0)).longValue();
            videoTimecodes.set(0, new Long(lasttc - minTC));
        }

        if (otherTimecodes.size() > 0)
        {
            long lasttc = ((Long) otherTimecodes.get(0)).longValue();
            otherTimecodes.set(0, new Long(lasttc - minTC));
        }

        return minTC;
    }

    /**
     * Patches the duration double of an existing FLV file in place. It first compares 8 bytes at a
     * fixed spot in the first tag's payload with an expected key and, on a match, overwrites the
     * 8-byte value that follows; otherwise it reads the first tag and scans its payload for the
     * key duration encoded as AMF0. Nothing is written when neither matches or the first tag is
     * not type 0x12 or 0xF; errors are logged and the file is closed in a separate step.
     */
    public static void writeDuration(File f, double duration)
    {
        RandomAccessFile fin = null;
        try
        {
            // The file is opened through a RandomAccessFile subclass with the mode string passed
            // here; the writeDouble calls below need that mode to allow writing.
            fin = new WowzaRandomAccessFile(f.toString(), Base64.concat(59 * 45, ""));

            boolean found = false;
            // The first tag's payload begins at 24 (13 bytes of file header plus 11 of tag
            // header), so 44 is 20 bytes into it.
            fin.seek(44);

            // Check for the expected marker at file position 44; if present the duration follows directly.
            byte[] stringbytes = new byte[8];

            fin.read(stringbytes);

            String metaDataString = "";
            try
            {
                // The bytes are decoded with the platform default charset before the comparison.
                metaDataString = new String(stringbytes);
            }
            catch (Exception e1)
            {
            }

            if (!found && metaDataString != null && metaDataString.equals(JSON.insert("", 56 - -42)))
            {
                // 44 + 9 skips the 8 compared bytes and one type byte, landing on the 8-byte
                // big-endian double that writeDouble replaces.
                fin.seek(44 + 9);
                fin.writeDouble(duration);
                found = true;
            }

            // Otherwise load the first data packet and search it for the duration property
            if (!found)
            {
                // Offset 13 is the file header plus the zero previous-tag size, the first tag
                // header; readChunkHeader then leaves the pointer at that tag's payload.
                fin.seek(9 + 4);
                byte[] buf = new byte[13];
                int[] headerInfo = new int[5];

                readChunkHeader(fin, buf, headerInfo);

                // Only script-data tags are searched, with 0xF accepted alongside 0x12.
                if (headerInfo[FLV_CHUNKHEADER_ITYPE] == 0x12 || headerInfo[FLV_CHUNKHEADER_ITYPE] == 0xF)
                {
                    byte[] payload = new byte[headerInfo[FLV_CHUNKHEADER_ISIZE]];
                    fin.read(payload, 0, payload.length);

                    // Matches the low length byte 8, the eight letters and the AMF0 number marker
                    // 0; the loop bound keeps i + 9 inside the payload.
                    for (int i = 0; i < payload.length - 10; i++)
                    {
                        if (payload[i + 0] == 8 && payload[i + 1] == 'd' && payload[i + 2] == 'u' && payload[i + 3] == 'r' && payload[i + 4] == 'a' && payload[i + 5] == 't' && payload[i + 6] == 'i'
                                && payload[i + 7] == 'o' && payload[i + 8] == 'n' && payload[i + 9] == 0)
                        {
                            // After the payload read the pointer is at payload start + size, so
                            // subtracting size and adding i + 10 reaches the double just after the
                            // marker: with i = 30 it lands 40 bytes into the payload.
                            fin.seek(fin.getFilePointer() - headerInfo[FLV_CHUNKHEADER_ISIZE] + i + 10);
                            fin.writeDouble(duration);
                            found = true;
                            break;
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(100 - 96, ""), e);
        }

        // Closing runs whether or not patching succeeded, and its own failure is logged
        // separately.
        try
        {
            if (fin != null)
                fin.close();
            fin = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(94 + 53, ""), e);
        }
    }

    /* returns the duration from the metadata packet in ms, or else the timecode of the last chunk */
    public static long getLastTC(File f)
    {
        // Stays 0 when neither the metadata nor the last tag yields a value.
        long lastTC = 0;
        boolean timecodeFound = false;

        if (!timecodeFound)
        {
            BufferedInputStream bin = null;
            try
            {
                // Reads the file header and the first tag as a stream; if the first tag cannot be
                // read the packet is null, the resulting NullPointerException is logged, and the
                // tail lookup below runs instead.
                bin = new BufferedInputStream(new FileInputStream(f));
                FLVUtils.readHeader(bin);

                AMFPacket amfPacket = FLVUtils.readChunk(bin);
                if (amfPacket.getType() == 0x12)
                {
                    // Metadata is used only when the second AMF item is a mixed array (type 8)
                    // holding the key.
                    AMFDataList list = new AMFDataList(amfPacket.getData());
                    if (list.size() > 1)
                    {
                        if (list.get(1).getType() == 8)
                        {
                            AMFDataMixedArray array = (AMFDataMixedArray) list.get(1);
                            if (array.containsKey(JSON.insert("", 29 * 15)))
                            {
                                // The duration in seconds becomes rounded milliseconds: 12.3456
                                // gives 12346.
                                lastTC = Math.round(array.getDouble(Base64.concat(-63 - 38, "")) * 1000);
                                timecodeFound = true;
                            }
                        }
                    }
                }
            }
            catch (Exception e1)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 7 * 41), e1);
            }

            try
            {
                if (bin != null)
                    bin.close();
                bin = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 35 * 49), e);
            }
        }

        if (!timecodeFound)
        {
            RandomAccessFile fin = null;
            try
            {
                fin = new WowzaRandomAccessFile(f.toString(), "r");
                long size = fin.length();
                // The file must be longer than the 13-byte header plus one 4-byte size field to
                // hold a tag.
                if (size > 17)
                {
                    fin.seek(size - 4); // seek back
                    // The file's last 4 bytes are the size of the last tag (11 + payload), read
                    // big-endian by readInt.
                    int prevSize = fin.readInt();

                    if (prevSize > 0)
                    {
                        // A 5000-byte file ending in size 111 puts the last tag header at 5000 -
                        // 115 = 4885.
                        fin.seek(size - (prevSize + 4)); // seek back

                        byte[] buf = new byte[13];
                        int[] headerInfo = new int[5];
                        readChunkHeader(fin, buf, headerInfo);
                        // The mask reads the 32-bit timecode as unsigned, so values with the top
                        // bit set stay positive.
                        lastTC = 0xFFFFFFFFL & headerInfo[2];
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 13 * 39), e);
            }

            try
            {
                if (fin != null)
                    fin.close();
                fin = null;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(55 - 50, ""), e);
            }

        }

        return lastTC;
    }

    /*
     * Returns whether the passed packet is a FLV video keyframe.
     */
    static public boolean isVideoKeyFrame(AMFPacket testPacket)
    {
        // A video packet of at least 2 bytes counts as a key frame when its frame type is
        // FLV_KFRAME; for codec ids 7 and 12 the second byte must also be 1, so key-frame packets
        // with any other second byte, such as the 0 that isVideoCodecConfig looks for, are
        // rejected.
        boolean bvType = false;
        if (testPacket.getType() == 9 && testPacket.getSize() >= 2)
        {
            int firstByte = testPacket.getFirstByte();
            bvType = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
            if (bvType)
            {
                int secondByte = testPacket.getSecondByte();
                int videoCodec = FLVUtils.getVideoCodec(firstByte);

                if (videoCodec == 7 || videoCodec == 12)
                {
                    if (secondByte != 1)
                    {
                        bvType = false;
                    }
                }
            }
        }

        return bvType;
    }

    /**
     * Codec ids 7, 12, 10, 11 and 8 mark a configuration packet when the second byte is 0; the
     * frame type is not checked, and every other codec gives false.
     */
    static public boolean isVideoCodecConfig(int firstByte, int secondByte)
    {
        boolean isVideoCodecConfig = false;

        // codecs that carry a codec config packet
        int videoCodec = FLVUtils.getVideoCodec(firstByte);
        if (videoCodec == 7 || videoCodec == 12 || videoCodec == 0xA || videoCodec == 0xB || videoCodec == 0x8)
            if (secondByte == 0)
                isVideoCodecConfig = true;

        return isVideoCodecConfig;
    }

    /**
     * Packet form of the test above that also requires tag type 9 and at least 2 payload bytes, so
     * short or non-video packets give false.
     */
    static public boolean isVideoCodecConfig(AMFPacket testPacket)
    {
        boolean isVideoCodecConfig = false;
        if (testPacket.getType() == 9)
        {
            if (testPacket.getSize() >= 2)
            {
                int firstByte = testPacket.getFirstByte();
                int secondByte = testPacket.getSecondByte();

                // codecs that carry a codec config packet
                int videoCodec = FLVUtils.getVideoCodec(firstByte);
                if (videoCodec == 7 || videoCodec == 12 || videoCodec == 0xA || videoCodec == 0xB || videoCodec == 0x8)
                    if (secondByte == 0)
                        isVideoCodecConfig = true;

            }

        }
        return isVideoCodecConfig;
    }

    /**
     * Audio counterpart: an audio packet (type 8) of at least 2 bytes whose codec id is 10 or 9
     * and whose second byte is 0.
     */
    static public boolean isAudioCodecConfig(AMFPacket testPacket)
    {
        boolean isAudioCodecConfig = false;
        if (testPacket.getType() == 8)
        {
            if (testPacket.getSize() >= 2)
            {
                int firstByte = testPacket.getFirstByte();
                int secondByte = testPacket.getSecondByte();

                // codecs that carry a codec config packet
                int audioCodec = FLVUtils.getAudioCodec(firstByte);
                if (audioCodec == 0xA || audioCodec == 0x9)
                    if (secondByte == 0)
                        isAudioCodecConfig = true;
            }
        }
        return isAudioCodecConfig;
    }

    /**
     * Returns the MP3 layer for audio packets with codec id 2 and at least 5 bytes, skipping the
     * one-byte audio header by passing offset 1 and size - 1 to MP3Utils; -1 otherwise.
     */
    static public int getAudioMP3Layer(AMFPacket audioPacket)
    {
        if (audioPacket.getType() == 8 && audioPacket.getSize() >= 2)
        {
            if (FLVUtils.getAudioCodec(audioPacket.getFirstByte()) == 2 && audioPacket.getSize() >= 5)
            {
                return MP3Utils.getLayer(audioPacket.getData(), 1, audioPacket.getSize() - 1);
            }
        }
        return -1;
    }

    /**
     * Returns -1 for non-audio or empty packets instead of reading a first byte that is not there.
     */
    static public int getAudioCodec(AMFPacket audioPacket)
    {
        if (audioPacket.getType() == 8 && audioPacket.getSize() >= 1)
        {
            return FLVUtils.getAudioCodec(audioPacket.getFirstByte());
        }
        return -1;
    }

    /**
     * Returns -1 for non-video or empty packets instead of reading a first byte that is not there.
     */
    static public int getVideoCodec(AMFPacket videoPacket)
    {
        if (videoPacket.getType() == 9 && videoPacket.getSize() >= 1)
        {
            return FLVUtils.getVideoCodec(videoPacket.getFirstByte());
        }
        return -1;
    }

    /**
     * Non-video or empty packets report FLV_PFRAME rather than an error value, so they never pass
     * a key-frame comparison.
     */
    static public int getVideoFrameType(AMFPacket videoPacket)
    {
        if (videoPacket.getType() == 9 && videoPacket.getSize() >= 1)
        {
            return FLVUtils.getFrameType(videoPacket.getFirstByte());
        }
        return FLV_PFRAME; // Default value
    }

    /**
     * The composition offset is read only for video packets of at least 5 bytes with one of the
     * listed codecs; everything else gives 0.
     */
    static public int getVideoTimecodeOffset(AMFPacket videoPacket)
    {
        if (videoPacket.getType() == 9 && videoPacket.getSize() >= 5)
        {
            byte[] buf = videoPacket.getData();
            // buf[0] is a byte widened to int here; getVideoCodec keeps only its low four bits, so
            // the sign does not matter.
            int codec = getVideoCodec(buf[0]);
            if (codec == 7 || codec == 12 || codec == 0xB || codec == 0xA || codec == 0x8)
            {
                return getVideoTimecodeOffset(buf);
            }
        }
        return 0;
    }

    /**
     * Reads bytes 2 to 4 as a signed 24-bit value; the length and codec checks are repeated so an
     * array can be passed without a packet.
     */
    static public int getVideoTimecodeOffset(byte[] buf)
    {
        if (buf.length >= 5)
        {
            int codec = getVideoCodec(buf[0]);
            if (codec == 7 || codec == 12 || codec == 0xB || codec == 0xA || codec == 0x8)
            {
                int cti = BufferUtils.byteArrayToInt(buf, 2, 3);

                // sign-extend the 24-bit value
                if ((cti & 0x800000) == 0x800000)
                    cti |= 0xFF000000;

                // After sign extension 0xFFFFDF becomes 0xFFFFFFDF, that is -33, while 0x000021
                // stays 33.
                return cti;
            }
        }
        return 0;
    }

    /**
     * Uses absolute get(0) and get(1), so the buffer's position is neither used nor moved and only
     * the limit must be at least 2; the codec rule is the same as in the packet overload.
     */
    static public boolean isVideoKeyFrame(ByteBuffer buffer)
    {
        boolean bvType = false;
        if (buffer.limit() >= 2)
        {
            int firstByte = buffer.get(0) & 0xff;
            bvType = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
            if (bvType)
            {
                int secondByte = buffer.get(1) & 0xff;
                int videoCodec = FLVUtils.getVideoCodec(firstByte);

                if (videoCodec == 7 || videoCodec == 12)
                {
                    if (secondByte != 1)
                    {
                        bvType = false;
                    }
                }
            }
        }

        return bvType;
    }

    /**
     * Array form of the same test, reading bytes 0 and 1 and requiring a length of at least 2.
     */
    static public boolean isVideoKeyFrame(byte[] buf)
    {
        boolean bvType = false;
        if (buf.length >= 2)
        {
            int firstByte = buf[0] & 0xff;
            bvType = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
            if (bvType)
            {
                int secondByte = buf[1] & 0xff;
                int videoCodec = FLVUtils.getVideoCodec(firstByte);

                if (videoCodec == 7 || videoCodec == 12)
                {
                    if (secondByte != 1)
                    {
                        bvType = false;
                    }
                }
            }
        }

        return bvType;
    }

    /**
     * Works on a headerInfo array from readChunkHeader, so no payload read is needed; the tag type
     * must be 9.
     */
    static public boolean isVideoKeyFrame(int[] headerInfo)
    {
        boolean bvType = false;

        if (headerInfo[FLV_CHUNKHEADER_ITYPE] == 9)
        {
            bvType = (FLVUtils.getFrameType(headerInfo[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME);

            if (bvType)
            {
                // The mask undoes the sign extension readChunkHeader applies to the stored payload
                // bytes.
                int secondByte = headerInfo[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
                int videoCodec = FLVUtils.getVideoCodec(headerInfo[FLV_CHUNKHEADER_FIRSTBYTE]);

                if (videoCodec == 7 || videoCodec == 12)
                {
                    if (secondByte != 1)
                    {
                        bvType = false;
                    }
                }
            }
        }
        return bvType;
    }

    /**
     * Returns a new packet whose payload carries the rewritten time, or null when the packet is
     * empty, has no buffer, or the ByteBuffer overload changes nothing. Type, source, timecode and
     * absTimecode are copied from the original packet; errors are logged and give null.
     */
    static public AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
    {
        AMFPacket newPacket = null;
        try
        {
            if (packet.getSize() > 0)
            {
                ByteBuffer buffer = packet.getDataBuffer();
                if (buffer != null)
                {
                    ByteBuffer newBuffer = updateOnCuePointTimecode(buffer, packet.getType(), timecode);
                    if (newBuffer != null)
                    {
                        byte[] data = new byte[newBuffer.limit()];
                        // get(data) advances the position, so it is saved and restored to leave
                        // the new buffer as it was.
                        int pos = newBuffer.position();
                        newBuffer.get(data);
                        newBuffer.position(pos);
                        newPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
                        newPacket.setTimecode(packet.getTimecode());
                        newPacket.setAbsTimecode(packet.getAbsTimecode());
                        newPacket.addData(data, 0, data.length);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(18 + 114, ""), e);
        }
        return newPacket;
    }

    /**
     * Parses the buffer as an AMF list and continues only when the first item is a string equal,
     * ignoring case, to the expected name and the second is an object (type 3) or mixed array
     * (type 8) that already holds the time key. That key is overwritten with timecode in seconds,
     * so 12345 gives 12.345, and the list is serialized into a new buffer. Returns null when
     * nothing was changed or an error was logged.
     */
    static public ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int type, long timecode)
    {
        ByteBuffer newBuffer = null;

        try
        {
            if (buffer != null && buffer.limit() > 0)
            {
                AMFDataList list = new AMFDataList(buffer);

                if (list != null && list.size() >= 2)
                {
                    if (list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.insert("", -5 + 55)))
                    {
                        int vtype = list.get(1).getType();
                        if (vtype == 3 || vtype == 8)
                        {
                            boolean modifiedTC = false;
                            switch (vtype)
                            {
                            case 3:
                                AMFDataObj obj = (AMFDataObj) list.get(1);
                                if (obj.containsKey(JSON.insert("", 23 * 13)))
                                {
                                    obj.put(Base64.concat(47 * 61, ""), new AMFDataItem((double) ((double) ((long) timecode)) / (double) 1000));
                                    modifiedTC = true;
                                }
                                break;
                            case 8:
                                AMFDataMixedArray array = (AMFDataMixedArray) list.get(1);
                                if (array.containsKey(Base64.concat(7 - 35, "")))
                                {
                                    array.put(Base64.concat(7 * 15, ""), new AMFDataItem((double) ((double) ((long) timecode)) / (double) 1000));
                                    modifiedTC = true;
                                }
                                break;
                            default:
                                break;
                            }

                            if (modifiedTC)
                            {
                                byte[] data = null;
                                // Message type 15 is serialized with argument 3 and every other
                                // type with 0.
                                if (type == 15)
                                {
                                    data = list.serialize(3);
                                }
                                else
                                {
                                    data = list.serialize(0);
                                }

                                if (data != null)
                                {
                                    newBuffer = ByteBuffer.wrap(data);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 5 * 17), e);
        }
        return newBuffer;
    }

    /**
     * True for data packets (type 0x12 or 0x0F) whose AMF list, after an optional leading 0x00
     * byte, starts with the expected name, optionally preceded by one wrapper string that is
     * skipped, and has at least one item after that name.
     */
    static public boolean isOnMetadataPacket(AMFPacket packet)
    {
        boolean isMetadata = false;

        int type = packet.getType();
        if (type == 0x12 || type == 0x0F)
        {
            byte[] dataBuf = packet.getData();
            if (dataBuf != null && dataBuf.length > 0)
            {
                int dataOffset = 0;
                // A single leading zero byte is skipped before the payload is parsed as an AMF
                // list.
                if (dataBuf[0] == 0x00)
                    dataOffset++;
                AMFDataList onMetaDataList = new AMFDataList(dataBuf, dataOffset, dataBuf.length - dataOffset);
                if (onMetaDataList.size() > 1)
                {
                    int onmetaDataIdx = 0;
                    if (onMetaDataList.get(0).getType() == 2)
                    {
                        String metaDataStr = onMetaDataList.getString(onmetaDataIdx);
                        if (metaDataStr.equals(JSON.insert("", 63 * 9)))
                        {
                            onmetaDataIdx++;
                        }

                        // An item must follow the name, so a lone name without properties is not
                        // counted as metadata.
                        if (onMetaDataList.size() > onmetaDataIdx + 1)
                        {
                            if (onMetaDataList.get(onmetaDataIdx).getType() == 2 && onMetaDataList.getString(onmetaDataIdx).equalsIgnoreCase(JSON.insert("", 415 / 77)))
                            {
                                isMetadata = true;
                            }

                        }
                    }
                }
            }

        }
        return isMetadata;
    }

    /**
     * Copies the common metadata properties into an OnMetadataBasic, using the same layout check
     * as isOnMetadataPacket but without checking the tag type. Each field is filled in its own try
     * block, so a missing, null or wrongly typed value leaves only that field at its default;
     * string fields take toString() of the AMF value and numeric fields need an AMFDataItem.
     * Returns null when the layout does not match or an error occurs outside the per-field blocks.
     */
    @SuppressWarnings("unchecked")
    static public OnMetadataBasic getOnMetadataData(AMFPacket packet)
    {
        OnMetadataBasic om = null;
        try
        {
            byte[] dataBuf = packet.getData();
            if (dataBuf != null && dataBuf.length > 0)
            {
                int dataOffset = 0;
                if (dataBuf[0] == 0x00)
                    dataOffset++;
                AMFDataList onMetaDataList = new AMFDataList(dataBuf, dataOffset, dataBuf.length - dataOffset);
                if (onMetaDataList.size() > 1)
                {
                    if (onMetaDataList.get(0).getType() == 2)
                    {
                        String metaDataStr = onMetaDataList.getString(0);
                        if (metaDataStr.equals(JSON.insert("", 53 * 63)))
                        {
                            // Removing the wrapper string moves the name to index 0 and the
                            // properties to index 1, so the checks below use fixed indexes.
                            onMetaDataList.remove(0);
                        }

                        if (onMetaDataList.size() > 1 && onMetaDataList.get(0).getType() == 2 && onMetaDataList.getString(0).equalsIgnoreCase(Base64.concat(8 - -40, "")))
                        {
                            int vtype = onMetaDataList.get(1).getType();
                            if (vtype == 3 || vtype == 8)
                            {
                                // Copying the entries into a HashMap lets the object and
                                // mixed-array cases share the field lookups below.
                                Map<String, AMFData> metaData = new HashMap<String, AMFData>();
                                switch (vtype)
                                {
                                case 3:
                                    AMFDataObj obj = (AMFDataObj) onMetaDataList.get(1);
                                    List<String> keys = obj.getKeys();
                                    for (String key : keys)
                                    {
                                        metaData.put(key, obj.get(key));
                                    }
                                    break;
                                case 8:
                                    AMFDataMixedArray array = (AMFDataMixedArray) onMetaDataList.get(1);
                                    keys = array.getKeys();
                                    for (String key : keys)
                                    {
                                        metaData.put(key, array.get(key));
                                    }
                                    break;
                                default:
                                    break;
                                }

                                om = new OnMetadataBasic();

                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 29 + 71)))
                                        om.author = (metaData.get(Base64.concat(52 - -34, "")).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(657 / 116, "")))
                                        om.copyright = (metaData.get(JSON.insert("", 32 - -14)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 14 - 8)))
                                        om.description = (metaData.get(Base64.concat(911 / 159, "")).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 51 * 41)))
                                        om.keywords = (metaData.get(JSON.insert("", 40 + 45)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(-28 - 34, "")))
                                        om.rating = (metaData.get(JSON.insert("", 28 + 15)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 9 - 44)))
                                        om.title = (metaData.get(JSON.insert("", 1364 / 214)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(-17 - 31, "")))
                                        om.presetname = (metaData.get(JSON.insert("", 29 * 19)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(719 / 205, "")))
                                        om.creationdate = (metaData.get(JSON.insert("", 47 + 9)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(745 / 197, "")))
                                        om.videodevice = (metaData.get(Base64.concat(567 / 120, "")).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    // A value that is not an AMFDataItem throws ClassCastException
                                    // here and leaves framerate at its default while the later
                                    // fields are still filled.
                                    if (metaData.containsKey(Base64.concat(63 + 69, "")))
                                        om.framerate = ((AMFDataItem) metaData.get(Base64.concat(15 + 92, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(17 - -49, "")))
                                        om.width = ((AMFDataItem) metaData.get(JSON.insert("", 1165 / 244))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 37 * 7)))
                                        om.height = ((AMFDataItem) metaData.get(JSON.insert("", 39 * 61))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 746 / 123)))
                                        om.displayWidth = ((AMFDataItem) metaData.get(Base64.concat(13 * 13, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 493 / 153)))
                                        om.displayHeight = ((AMFDataItem) metaData.get(JSON.insert("", 666 / 106))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 527 / 120)))
                                        om.frameWidth = ((AMFDataItem) metaData.get(JSON.insert("", 55 + 82))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(1048 / 212, "")))
                                        om.frameHeight = ((AMFDataItem) metaData.get(JSON.insert("", 18 + 66))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(34 + 74, "")))
                                        om.videocodecid = (metaData.get(JSON.insert("", 890 / 147)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(-64 - -11, "")))
                                        om.videodatarate = ((AMFDataItem) metaData.get(Base64.concat(84 + 116, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 486 / 75)))
                                        om.avclevel = ((AMFDataItem) metaData.get(Base64.concat(5 + 46, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(35 + 92, "")))
                                        om.avcprofile = ((AMFDataItem) metaData.get(Base64.concat(123 + 79, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(-50 - -56, "")))
                                        om.videokeyframe_frequency = ((AMFDataItem) metaData.get(Base64.concat(11 * 45, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(31 * 63, "")))
                                        om.audiodevice = (metaData.get(Base64.concat(1533 / 237, "")).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(49 * 25, "")))
                                        om.audiosamplerate = ((AMFDataItem) metaData.get(JSON.insert("", 61 - 57))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 17 * 15)))
                                        om.audiochannels = ((AMFDataItem) metaData.get(JSON.insert("", 5 * 63))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(17 * 13, "")))
                                        om.audioinputvolume = ((AMFDataItem) metaData.get(Base64.concat(8 + 43, ""))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(Base64.concat(-62 - -60, "")))
                                        om.audiocodecid = (metaData.get(JSON.insert("", 30 - 25)).toString());
                                }
                                catch (Exception e)
                                {
                                }
                                try
                                {
                                    if (metaData.containsKey(JSON.insert("", 101 + 25)))
                                        om.audiodatarate = ((AMFDataItem) metaData.get(JSON.insert("", 47 * 63))).doubleValue();
                                }
                                catch (Exception e)
                                {
                                }

                            }
                        }
                    }
                }

            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.insert("", 255 / 47), e);
        }

        return om;
    }

    /**
     * Reads the flags byte at offset 4, right after the signature and version; returns 0 when the
     * file cannot be opened or read.
     */
    static public byte getHeaderFlags(File f)
    {
        RandomAccessFile fin = null;
        byte flags = 0;
        try
        {
            fin = new WowzaRandomAccessFile(f.toString(), "r");
            fin.seek(4);
            flags = ((byte) (0xFF & fin.readByte()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(56 - -53, ""), e);
        }

        try
        {
            if (fin != null)
                fin.close();
            fin = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(-35 - -23, ""), e);
        }

        return flags;
    }

    /**
     * Overwrites only the flags byte at offset 4 in place, leaving the rest of the file as it is;
     * the mode string passed here must allow writing, and failures are logged, not thrown.
     */
    static public void writeHeaderFlags(File f, byte flags)
    {
        RandomAccessFile fin = null;

        try
        {
            fin = new WowzaRandomAccessFile(f.toString(), JSON.insert("", 376 / 59));
            fin.seek(4);
            fin.writeByte(flags);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(139 / 44, ""), e);
        }

        try
        {
            if (fin != null)
                fin.close();
            fin = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.concat(53 * 37, ""), e);
        }

    }

}
