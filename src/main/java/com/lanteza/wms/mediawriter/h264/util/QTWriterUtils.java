/*
 * Writes and reloads QuickTime/ISO-style atom trees in a RandomAccessFile for the H.264 media
 * writer. Every atom starts as an 8-byte zero placeholder from startAtom, then its body is
 * written, then stopAtom seeks back to fill in the size and type. Atoms that span several calls
 * keep their placeholder positions on the context's push/pop stack, so their start and stop calls
 * must nest strictly. A new file gets a header and an open MDAT, and flush closes MDAT. For
 * appending, loadForAppend copies the old MOOV elsewhere and parses it in two passes
 * (PARSETEMP_OPEN, then PARSETEMP_CLOSE), then truncates the old file after its MDAT.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterUtils
{
	/**
	 * Parse mode for the first pass over a copied MOOV, taken in loadForAppend: it reads headers,
	 * sample descriptions and the STTS and STSC tables of the old tracks.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Parse mode for the second pass, taken in flushForAppend: it registers the STSS, STSZ, CTTS
	 * and chunk-offset tables of each old track.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * 48 KB: the piece size for copying the old MOOV, and also the STSC read buffer, which holds
	 * exactly 4096 of its 12-byte records, matching the 4096-entry blocks used for the other
	 * tables.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
	

	
	/**
	 * Closes an atom opened by startAtom: startLoc is the position just after its 8-byte
	 * placeholder, and the body is everything from there to the current pointer. Example:
	 * placeholder at 992, startLoc 1000 and pointer 1500 give size 500, so a size field of 508 is
	 * written at 992. The pointer is left at the body's end, so writing can go on. atomType must
	 * yield at least 4 bytes; only the first 4 are stored. Any I/O error is logged with the output
	 * path and swallowed.
	 */
	public static void stopAtom(RandomAccessFile fd, QTWriterContext context, String atomType, long startLoc)
	{
	    try {
	        long size = fd.getFilePointer() - startLoc;
	        byte buf[] = context.getWorkBuffer();
	        // The 32-bit size field counts the 8-byte header too, so the short form is used while
	        // size plus 8 fits in an unsigned 32-bit value.
	        if (size + 8 <= 0xFFFFFFFFL)
	        {
                // The pointer is startLoc plus size, so stepping back size+8 lands on the
                // placeholder.
                fd.seek(fd.getFilePointer() - size - 8);
    	        BufferUtils.intToByteArray((int)(size + 8), buf, 0, 4);
    	        System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);
    	        fd.write(buf, 0, 8);
                // After the 8-byte header write the pointer is at startLoc, so skipping size
                // returns it to the end of the body.
                fd.seek(fd.getFilePointer() + size);
	        }
	        else
	        {
                // over 4GB

                fd.seek(fd.getFilePointer() - size - 16 + 4);

                // The large form needs a 16-byte header, but only 8 bytes were reserved. The seek
                // above went to startLoc-12, the type field of an 8-byte atom that may sit just
                // before the placeholder, and these 4 bytes are read as that type.
                byte[] buf2 = new byte[4];

                fd.read(buf2, 0, 4);

                // Fallback type, used when the bytes cannot be decoded with the named charset; a
                // successful decode replaces it.
                String atomType2 = Base64.concat(33 * 21, "");
                try {atomType2 = new String(buf2, JSON.insert("", 63 - -44));} catch(Exception e) {}

                // The read left the pointer at startLoc-8; stepping back 8 more puts it at
                // startLoc-16, the start of the preceding 8-byte atom.
                fd.seek(fd.getFilePointer() - 8);

                // The preceding atom is overwritten only when its type matches one of two accepted
                // strings. Otherwise the placeholder keeps its zero bytes, a warning is logged,
                // and the pointer jumps to startLoc-16 + size+16, the end of the body.
                if (!atomType2.equals(JSON.insert("", -80 + 114)) && !atomType2.equals(Base64.concat(1467 / 243, "")))
                {
                    fd.seek(fd.getFilePointer() + size + 16);
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.concat(88 + 28, "")+context.getOutPath()+Base64.concat(754 / 143, "")+atomType2);
                }
                else
                {
                    // Large-size header: a size field of 1 means the real size follows as a 64-bit
                    // value. That value, size+16, counts the whole 16-byte header, which now
                    // starts at startLoc-16.
                    BufferUtils.intToByteArray(1, buf, 0, 4);

                    System.arraycopy(atomType.getBytes(), 0, buf, 4, 4);

                    BufferUtils.longToByteArray(size + 16, buf, 8, 8);

                    fd.write(buf, 0, 16);

                    // The 16 bytes end at startLoc, so skipping size again leaves the pointer at
                    // the end of the body.
                    fd.seek(fd.getFilePointer() + size);
                }
	        }
	    }
	    catch (Exception e) {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 11 * 33)+context.getOutPath()+JSON.insert("", 53 * 49), e);
	    }
	}

    /**
     * Reserves an 8-byte header by writing a zero long and returns the position right after it;
     * stopAtom later takes that body start as startLoc. On an I/O error it logs and returns 0.
     */
    public static long startAtom(RandomAccessFile fd, QTWriterContext context)
    {
        long ret = 0;
        try
        {
            fd.writeLong(0);
            ret = fd.getFilePointer();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 126 / 42) + context.getOutPath() + JSON.insert("", -11 - -23), e);
        }
        return ret;
    }
	
	/**
	 * Writes the FTYP atom body from the context: the major brand's bytes, its version as a 4-byte
	 * integer, then each compatible brand's raw bytes, with no length or separator between them.
	 */
	public static void writeAtomFTYP(RandomAccessFile fd, QTWriterContext context)
	{
	    long loc = 0;
	    
	    try
	    {
    	    loc = startAtom(fd, context);
            fd.write(context.getMajorBrand().getBytes());
            fd.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
            String str[] = context.getCompatibleBrands();
            for (int i=0;i<str.length;i++)
                fd.write(str[i].getBytes());
    	    stopAtom(fd, context, JSON.insert("", 33 + 118), loc);
	    }
	    catch (Exception e) 
	    {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(101 - 16, "") + context.getOutPath() + Base64.concat(102 - 83, ""), e);
	    }
	}
	
	/**
	 * Writes an atom with an empty body, so the result is an 8-byte header holding size 8 and the
	 * type. writeNewFileHeader places it directly before the MDAT placeholder, which makes it the
	 * 8 bytes that stopAtom and writeAppendMDAT inspect when MDAT outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile fd, QTWriterContext context)
	{
	    long loc = 0;
	    
	    try
	    {
    	    loc = startAtom(fd, context);
    	    stopAtom(fd, context, Base64.concat(101 - 24, ""), loc);
	    }
	    catch (Exception e) 
	    {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 8 - 53) + context.getOutPath() + JSON.insert("", -17 + 111), e);
	    }
	}

	/**
	 * Opens MDAT without closing it. Its body start is pushed on the context stack for
	 * writeStopMDAT to pop, and is also stored as the MDAT location. Both are the same position,
	 * since nothing is written between startAtom and getFilePointer.
	 */
	public static void writeStartMDAT(RandomAccessFile fd, QTWriterContext context) {
	    try
	    {
	    	context.pushStartLoc(startAtom(fd, context));
	    	context.setMdatLocation(fd.getFilePointer());
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(45 * 63, "") + context.getOutPath() + JSON.insert("", 63 * 47), e);
        }
	}

    /**
     * In append mode, rewrites the size of the reused MDAT atom found by loadForAppend so that it
     * covers everything up to the current pointer. Size is measured from the atom's own start, so
     * it already includes the header. The pointer is restored to filePos at the end so writing
     * continues where it was; with no stored atom the method only re-seeks.
     */
    public static void writeAppendMDAT(RandomAccessFile fd, QTWriterContext context) {
        try
        {
            long filePos = fd.getFilePointer();
            
            QTAtom atom = context.getMdatAppendAtom();
            
            if (atom!=null)
            {
                long size = filePos - atom.getOffset();
                
                // An atom that already has a 16-byte header keeps its 64-bit size at offset+8, so
                // only that field is rewritten.
                if (atom.getHeaderSize()>8)
                {
                    fd.seek(atom.getOffset() + 8);
                    byte[] buf = new byte[8];
                    BufferUtils.longToByteArray(size, buf, 0, 8);
                    fd.write(buf);
                }
                else if (size > 4294967295L)
                {
                    // An 8-byte header that must grow: as in stopAtom, the 4 bytes before the
                    // atom's start are read as the type of a preceding 8-byte atom, which may be
                    // overwritten to make room for a 16-byte header.
                    fd.seek(atom.getOffset() - 4);

                    byte[] buf2 = new byte[4];

                    fd.read(buf2, 0, 4);

                    String atomType2 = JSON.insert("", 13 * 51);
                    try {atomType2 = new String(buf2, JSON.insert("", 49 * 29));} catch(Exception e) {}

                    byte buf[] = new byte[16];
                    
                    // After the read the pointer is at the atom's offset; stepping back 8 moves it
                    // to the preceding atom's start.
                    fd.seek(fd.getFilePointer() - 8);

                    // If the preceding type does not match, nothing is written and only a warning
                    // is logged, so the old 32-bit size stays in place.
                    if (!atomType2.equals(Base64.concat(756 / 183, "")) && !atomType2.equals(JSON.insert("", 44 + 70)))
                    {
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 1562 / 229)+context.getOutPath()+Base64.concat(-13 - 15, "")+atomType2);
                    }
                    else
                    {
                        BufferUtils.intToByteArray(1, buf, 0, 4);

                        System.arraycopy(Base64.concat(104 + 59, "").getBytes(), 0, buf, 4, 4);

                        // The header now begins 8 bytes earlier, so the 64-bit size is size+8.
                        // Example: an atom at offset 40 with the pointer at 5,000,000,040 gives
                        // size 5,000,000,000 and a stored size of 5,000,000,008.
                        BufferUtils.longToByteArray(size + 8, buf, 8, 8);

                        fd.write(buf, 0, 16);
                    }
                }
                else
                {
                    // Small case: the 4-byte size at the atom's offset is overwritten.
                    fd.seek(atom.getOffset());
                    byte[] buf = new byte[4];
                    BufferUtils.longToByteArray(size, buf, 0, 4);
                    fd.write(buf);
                }
            }
            fd.seek(filePos);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(111 + 51, "") + context.getOutPath() + JSON.insert("", 29 * 43), e);
        }
    }

	
	/**
	 * Closes the MDAT opened by writeStartMDAT. The popped position must be the one it pushed, so
	 * every start call made since then must already be matched by its stop.
	 */
	public static void writeStopMDAT(RandomAccessFile fd, QTWriterContext context)
	{
	    try {
	    	stopAtom(fd, context, Base64.concat(68 + 46, ""), context.popStartLoc());
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(392 / 59, "") + context.getOutPath() + Base64.concat(595 / 167, ""), e);
        }
	}
	
	/**
	 * Opens MOOV by pushing its body start; writeStopMOOV pops it, and every track-level
	 * start/stop pair must be balanced in between.
	 */
	public static void writeStartMOOV(RandomAccessFile fd, QTWriterContext context)
	{
	    try {
	    	context.pushStartLoc(startAtom(fd, context));
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 468 / 152) + context.getOutPath() + Base64.concat(885 / 237, ""), e);
        }
	}
	
	/**
	 * Pops the position from writeStartMOOV and fills in the MOOV header; every TRAK opened inside
	 * must already be closed.
	 */
	public static void writeStopMOOV(RandomAccessFile fd, QTWriterContext context)
	{
	    try {
	    		stopAtom(fd, context, JSON.insert("", 49 + 54), context.popStartLoc());
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(719 / 116, "") + context.getOutPath() + Base64.concat(118 + 125, ""), e);
        }
	}
	
	/**
	 * Writes the movie header from the context. Creation and modification times both come from
	 * getTime, followed by timescale and duration. Version 1, with 8-byte times and duration, is
	 * chosen only when the duration is 4,294,967,296 ticks or more. The version is reported to the
	 * context so writeMOOVAtom can warn once the tree is done.
	 */
	public static void writeAtomMVHD(RandomAccessFile fd, QTWriterContext context)
	{
        long loc = 0;
        
        try
        {
            loc = startAtom(fd, context);
            

            long creationTime = context.getTime();
            long lengthMvhd = context.getDuration();
            
            int version = (lengthMvhd >= 4294967296L) ? 1 : 0;
            
            context.updateHighestAtomVersion(version);
            
            fd.write(version);				// version
            fd.write(BufferUtils.intToByteArray(0, 3));				// flags
            
            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(creationTime));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime));				// modification time
                
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// modification time
            }

            // The timescale is narrowed to int, so values above 2^31-1 wrap.
            fd.write(BufferUtils.intToByteArray((int)context.getTimescale()));		// time scale

            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(lengthMvhd));				// duration
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(lengthMvhd,4));				// duration
            }

            // Fixed-point values: 0x00010000 is 1.0 in 16.16 and 0x0100 is 1.0 in 8.8, so the
            // playback rate and volume are both 1.0.
            fd.write(BufferUtils.intToByteArray(0x00010000));			// preferred rate
            fd.write(BufferUtils.intToByteArray(0x0100, 2));					// prefered volume
            fd.write(BufferUtils.intToByteArray(0, 2));
            fd.write(BufferUtils.intToByteArray(0));		// reserved
            fd.write(BufferUtils.intToByteArray(0));		// reserved

            //matrix
            fd.write(BufferUtils.intToByteArray(0x00010000));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0x00010000));
            fd.write(BufferUtils.intToByteArray(0));
            
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            // The nine matrix values form the identity transform: 1.0 in 16.16 in the first two
            // diagonal slots, and 0x40000000, which is 1.0 in 2.30, in the last.
            fd.write(BufferUtils.intToByteArray(0x40000000));
            
            //pre-defined
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            // The field after the pre-defined block is the next track ID, taken from the context.
            fd.write(BufferUtils.intToByteArray(context.getNextTrackId()));
            
            stopAtom(fd, context, Base64.concat(53 * 13, ""), loc);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 8 + 102) + context.getOutPath() + Base64.concat(85 - 33, ""), e);
        }
	}
	
	/**
	 * Opens a TRAK atom by pushing its body start on the writer's stack. track is not used here;
	 * writeStopTRAK pops the position after the MDIA tree is closed.
	 */
	public static void writeStartTRAK(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
	{
        try {
            writer.pushStartLoc(startAtom(fd, writer));
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 46 - -45) + writer.getOutPath() + JSON.insert("", -19 - 12), e);
        }
	}
	
	/**
	 * Closes the TRAK opened by writeStartTRAK; track is not used.
	 */
	public static void writeStopTRAK(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track) {
        try {
            stopAtom(fd, writer, Base64.concat(59 * 39, ""), writer.popStartLoc());
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -6 - 6) + writer.getOutPath() + Base64.concat(33 + 86, ""), e);
        }
	}
	
	
	
	/**
	 * Writes a track header. Duration is the track's length converted to the writer's timescale,
	 * unlike MDHD, which uses the track's own; the version follows the same 32-bit rule as MVHD.
	 * trackId is the zero-based position from writeTracks and is stored plus one, so the first
	 * track written has ID 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track, int trackId)
	{
		long loc = 0;

	    try
	    {
            loc = startAtom(fd, writer);
            
            long creationTime = writer.getTime();
            long lengthTKHD = track.getDuration(writer.getTimescale());
            
            int version = (lengthTKHD >= 4294967296L) ? 1 : 0;

            writer.updateHighestAtomVersion(version);
            
            fd.write(version);		// version
            int isAudioVideo = ((track.getTrackType()==0)||(track.getTrackType()==1))?1:0;

            // Flags: 1 for every track, plus 6 for track types 0 and 1, giving 7 for those; the
            // bits mark a track as enabled, in the movie and in the preview.
            fd.write(BufferUtils.intToByteArray(1+isAudioVideo*6, 3)); // flags
            
            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(creationTime));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime));				// modification time
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// modification time
            }
            
            fd.write(BufferUtils.intToByteArray(trackId+1));					

            fd.write(BufferUtils.intToByteArray(0)); // reserved

            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(lengthTKHD));				// duration
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(lengthTKHD,4));				// duration
            }

            fd.write(BufferUtils.intToByteArray(0)); // reserved
            fd.write(BufferUtils.intToByteArray(0)); // reserved
            fd.write(BufferUtils.intToByteArray(0)); // reserved
            
            fd.write(BufferUtils.intToByteArray(0x0100, 2));					// prefered volume for sound track
            fd.write(BufferUtils.intToByteArray(0, 2));

            //matrix
            fd.write(BufferUtils.intToByteArray(0x00010000));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0x00010000));
            fd.write(BufferUtils.intToByteArray(0));
            
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0x40000000));

            // Only track type 0 gets a size. Width and height are stored as 16.16 fixed point, so
            // 1280 becomes 0x05000000; all other tracks get zero.
            if (track.getTrackType() == 0)
            {
                int trackWidth = track.getWidth();
                int trackHeight = track.getHeight();
                fd.write(BufferUtils.intToByteArray(trackWidth << 16));
                fd.write(BufferUtils.intToByteArray(trackHeight << 16));
            }
            else
            {
                fd.write(BufferUtils.intToByteArray(0));
                fd.write(BufferUtils.intToByteArray(0));
            }

            stopAtom(fd, writer, JSON.insert("", 33 * 43), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(72 - 4, "") + writer.getOutPath() + Base64.concat(847 / 142, ""), e);
        }
	}
	
	/**
	 * Opens MDIA by pushing its body start; MDHD, the handler and MINF are written inside it.
	 */
	public static void writeStartMDIA(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            writer.pushStartLoc( startAtom(fd, writer) );
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(29 - -33, "") + writer.getOutPath() + JSON.insert("", 19 + 7), e);
        }
	}
	
	/**
	 * Closes MDIA by popping the position writeStartMDIA pushed, which requires MINF to be closed
	 * first.
	 */
	public static void writeStopMDIA(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            stopAtom(fd, writer, JSON.insert("", -21 - -8), writer.popStartLoc());
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 1101 / 221) + writer.getOutPath() + JSON.insert("", 29 * 5), e);
        }
	}

	/**
	 * Writes the media header with the track's own timescale and its duration in that timescale.
	 * Version 1, with 64-bit times and duration, is chosen only when the duration reaches 2^32.
	 */
	public static void writeAtomMDHD(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        long loc = 0;
        
	    try
	    {
	        loc = startAtom(fd, writer);
	            
            long creationTime = writer.getTime();
            long lengthMDHD = track.getDuration();

            int version = (lengthMDHD >= 4294967296L) ? 1 : 0;           
            writer.updateHighestAtomVersion(version);
            
    		fd.write(version);		// version
            fd.write(BufferUtils.intToByteArray(0, 3));
            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(creationTime));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime));				// modification time
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// creation time
                fd.write(BufferUtils.longToByteArray(creationTime,4));				// modification time
            }

            fd.write(BufferUtils.intToByteArray((int)track.getTimescale()));		// time scale

            if (version>0)
            {
                fd.write(BufferUtils.longToByteArray(lengthMDHD));				// duration
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(lengthMDHD,4));				// duration
            }

            fd.write(BufferUtils.intToByteArray(0x15C7, 2));					// language code - english
            fd.write(BufferUtils.intToByteArray(0, 2));
    		
    		stopAtom(fd, writer, JSON.insert("", 37 - 13), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(19 * 53, "") + writer.getOutPath() + JSON.insert("", 134 / 41), e);
        }
	}
	
	/**
	 * Writes the handler atom: version and flags, a zero pre-defined field, and a 4-byte handler
	 * type chosen by track type (0, 1, or any other). Then come three reserved zero ints, a fixed
	 * name string and a terminating zero byte. loadForAppendParseMDIA reads the handler type back
	 * at body offset 8 to restore the track type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
	    try
	    {
	        long loc = startAtom(fd, writer);
    		
    		fd.write(0);						// version
    		fd.write(BufferUtils.intToByteArray(0, 3));						// flags
    		fd.write(BufferUtils.intToByteArray(0));
    		switch (track.getTrackType())
    		{
    			case 0:
    				fd.write(JSON.insert("", 100 - 18).getBytes());
    				break;
    			case 1:
    				fd.write(JSON.insert("", 579 / 107).getBytes());
    				break;
                default:
                    fd.write(Base64.concat(11 + 66, "").getBytes());
                    break;
    		}
    		
    		fd.write(BufferUtils.intToByteArray(0));
    		fd.write(BufferUtils.intToByteArray(0));
    		fd.write(BufferUtils.intToByteArray(0));
    		fd.write(JSON.insert("", 62 - 27).getBytes());	// handler name
    		fd.write(0);
    		
    		stopAtom(fd, writer, JSON.insert("", 27 * 23), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 25 * 19) + writer.getOutPath() + JSON.insert("", 478 / 121), e);
        }
	}
	
	/**
	 * Opens MINF by pushing its body start.
	 */
	public static void writeStartMINF(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            writer.pushStartLoc( startAtom(fd, writer) );
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(49 * 49, "") + writer.getOutPath() + Base64.concat(53 - -3, ""), e);
        }
	}
	
	/**
	 * Closes MINF after writeStopSTBL has popped the STBL position.
	 */
	public static void writeStopMINF(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            stopAtom(fd, writer, JSON.insert("", 51 * 29), writer.popStartLoc());
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(99 - 39, "") + writer.getOutPath() + JSON.insert("", 63 - -44), e);
        }
	}
	
	
	/**
	 * Sound media header body: version, flags and 4 zero bytes, 8 bytes in all; writeTracks writes
	 * it for track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
	    try
	    {
            long loc = startAtom(fd, writer);
    		
    		fd.write(0);						// version
    		fd.write(BufferUtils.intToByteArray(0, 3));						// flags
    		fd.write(BufferUtils.intToByteArray(0, 2));					// balance
    		fd.write(BufferUtils.intToByteArray(0, 2));						// reserved
    	
    		stopAtom(fd, writer, Base64.concat(40 - -49, ""), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 33 - -62) + writer.getOutPath() + Base64.concat(926 / 153, ""), e);
        }
	}

	/**
	 * Video media header for track type 0: flags 1, followed by four zero 16-bit fields.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
	    try
	    {
            long loc = startAtom(fd, writer);
    		
    		fd.write(0);						// version
    		fd.write(BufferUtils.intToByteArray(1, 3));						// flags
    		fd.write(BufferUtils.intToByteArray(0, 2));						// graphics mode
    		fd.write(BufferUtils.intToByteArray(0, 2));						// opcolor (red?)
    		fd.write(BufferUtils.intToByteArray(0, 2));						// opcolor (green?)
    		fd.write(BufferUtils.intToByteArray(0, 2));						// opcolor (blue?)

    		stopAtom(fd, writer, JSON.insert("", 2 - 6), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -34 - -48) + writer.getOutPath() + Base64.concat(-58 - 21, ""), e);
        }
	}

	/**
	 * Header for track type 2, holding only version and flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
	    try
	    {
            long loc = startAtom(fd, writer);

	        fd.write(0);
	        fd.write(BufferUtils.intToByteArray(0, 3));
	    
	        stopAtom(fd, writer, Base64.concat(5 * 19, ""), loc);
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -4 - -49) + writer.getOutPath() + Base64.concat(-23 - -20, ""), e);
        }
	}

	/**
	 * Writes three nested atoms in one call: an outer one, a middle one with version, flags and an
	 * entry count of 1, and an inner one with only version and flags set to 1. Each keeps its
	 * placeholder position in a local variable instead of on the context stack. All three end at
	 * the same file position, so each size covers everything written after its own placeholder.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try
        {
            long loc1 = startAtom(fd, writer);
            long loc2 = startAtom(fd, writer);
            
            fd.write(0);
            fd.write(BufferUtils.intToByteArray(0, 3));
            fd.write(BufferUtils.intToByteArray(1));	// entry count
            
            long loc3 = startAtom(fd, writer);
            
            fd.write(0);
            fd.write(BufferUtils.intToByteArray(1, 3));	// all data comes from this file
            
            stopAtom(fd, writer, Base64.concat(50 - -14, ""), loc3);
            stopAtom(fd, writer, Base64.concat(39 * 13, ""), loc2);
            stopAtom(fd, writer, Base64.concat(21 + 113, ""), loc1);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(-40 - 59, "") + writer.getOutPath() + Base64.concat(45 * 55, ""), e);
        }
	}
	
	/**
	 * Opens STBL on the stack; the table atoms inside keep their own positions in local variables.
	 */
	public static void writeStartSTBL(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            writer.pushStartLoc( startAtom(fd, writer) );
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 123 + 50) + writer.getOutPath() + Base64.concat(4 + 45, ""), e);
        }
	}

	/**
	 * Pops STBL's position; every table atom written since writeStartSTBL nests inside it.
	 */
	public static void writeStopSTBL(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
        try {
            stopAtom(fd, writer, Base64.concat(20 - 2, ""), writer.popStartLoc());
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 280 / 90) + writer.getOutPath() + Base64.concat(70 + 126, ""), e);
        }
	}
	


    /**
     * Writes the sample description table: version and flags, the track's codec config count, then
     * one sample entry per config. How an entry is built depends on the track's sample type, not
     * on the config, and the config is cast to the matching class. So every config must be of that
     * class; a mismatch throws, and the exception is logged.
     */
    public static void writeAtomSTSD(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track, int trackId)
    {
        long loc1 = 0;
        
        try
        {
            loc1 = startAtom(fd, writer);
    
            fd.write(0);	// version code + flags
            fd.write(BufferUtils.intToByteArray(0, 3));
            
            int codecConfigCount = track.getCodecConfigCount();
            
            fd.write(BufferUtils.intToByteArray(codecConfigCount));		// entry count
            
            int codecIndex = 0;
            
            for(QTWriterTrackCodecConfig codecConfig : track.getCodecConfigs())
            {
                if (codecConfig==null)
                    continue;
                
                // A pre-formatted config is written as its stored bytes, header included. Like a
                // null entry, it skips the codecIndex increment at the bottom of the loop.
                if (codecConfig.isPreFormatted())
                {
                    fd.write(codecConfig.getBytes());
                    continue;
                }
                else if (track.getSampleType() == 3 || track.getSampleType() == 4)
                {
                    // Data sample types: a config holds a list of data types, and each one becomes
                    // its own minimal entry of 6 reserved bytes and a 2-byte data reference index,
                    // all sharing the same index.
                    QTWriterTrackCodecConfigData codecConfigData = (QTWriterTrackCodecConfigData)codecConfig;
                    for(String dataType : codecConfigData.getDataTypes())
                    {
                        long loc2 = startAtom(fd, writer);
                        
                        fd.write(BufferUtils.intToByteArray(0));
                        fd.write(BufferUtils.intToByteArray(0, 2));
                        fd.write(BufferUtils.intToByteArray(codecIndex+1, 2));	// data reference index
                        stopAtom(fd, writer, dataType, loc2);
                    }
                }
                else if (track.getSampleType() == 0)
                {
                    // Sample type 0: the entry holds the config's bytes followed by a nested atom
                    // with the H.264 decoder configuration, which is closed before the entry
                    // itself.
                    QTWriterCodecConfigH264 codecConfigH264 = (QTWriterCodecConfigH264)codecConfig;
                    
                    String codecTag = Base64.concat(55 * 13, "");
                    
                    long loc2 = startAtom(fd, writer);
                    
                    fd.write(BufferUtils.intToByteArray(0)); // reserved
                    fd.write(BufferUtils.intToByteArray(0, 2));
                    fd.write(BufferUtils.intToByteArray(codecIndex+1, 2));	// data reference index
                    
                    fd.write(codecConfigH264.getBytes());
                    
                    long loc = startAtom(fd, writer);
                    fd.write(codecConfigH264.getH264CodecConfig());
                    stopAtom(fd, writer, Base64.concat(19 * 61, ""), loc);
                    
                    stopAtom(fd, writer, codecTag, loc2);
                }
                else if (track.getSampleType() == 1)
                {
                    // Sample type 1: the config's bytes are followed by a nested atom with ESDS
                    // data built for track ID trackId+1, the same one-based ID that writeAtomTKHD
                    // stores.
                    QTWriterCodecConfigAAC aacConfig = (QTWriterCodecConfigAAC)codecConfig;
                    
                    String codecTag = Base64.concat(49 * 45, "");
                    
                    long loc2 = startAtom(fd, writer);
                    
                    fd.write(BufferUtils.intToByteArray(0)); // reserved
                    fd.write(BufferUtils.intToByteArray(0, 2));
                    fd.write(BufferUtils.intToByteArray(codecIndex+1, 2));	// data reference index
                    
                    fd.write(aacConfig.getBytes());
                    
                    long loc = startAtom(fd, writer);
                    fd.write(aacConfig.getESDSData(trackId+1));
                    stopAtom(fd, writer, JSON.insert("", 45 * 23), loc);

                    stopAtom(fd, writer, codecTag, loc2);
                }
                else if (track.getSampleType() == 2)
                {
                    // Sample types 2 and 5 carry only the config's bytes after the common 8-byte
                    // prefix, with no nested atom.
                    QTWriterCodecConfigMP3 mp3Config = (QTWriterCodecConfigMP3)codecConfig;
                    
                    String codecTag = JSON.insert("", 16 - -5);
                    
                    long loc2 = startAtom(fd, writer);
                    
                    fd.write(BufferUtils.intToByteArray(0)); // reserved
                    fd.write(BufferUtils.intToByteArray(0, 2));
                    fd.write(BufferUtils.intToByteArray(codecIndex+1, 2));	// data reference index
                    
                    fd.write(mp3Config.getBytes());
                    
                    stopAtom(fd, writer, codecTag, loc2);
                }
                else if (track.getSampleType() == 5)
                {
                    QTWriterCodecConfigSpeex speexConfig = (QTWriterCodecConfigSpeex)codecConfig;
                    
                    String codecTag = JSON.insert("", 29 + 45);
                    
                    long loc2 = startAtom(fd, writer);
                    
                    fd.write(BufferUtils.intToByteArray(0)); // reserved
                    fd.write(BufferUtils.intToByteArray(0, 2));
                    fd.write(BufferUtils.intToByteArray(codecIndex+1, 2));	// data reference index
                    
                    fd.write(speexConfig.getBytes());

                    stopAtom(fd, writer, codecTag, loc2);
                }
            	// codecIndex counts the entries built in this loop, so the data reference indexes
            	// run 1, 2, 3 and so on in that order.
            	codecIndex++;
            }
    
            stopAtom(fd, writer, JSON.insert("", 40 + 28), loc1);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 71 - 44) + writer.getOutPath() + Base64.concat(60 - -7, ""), e);
        }
    }

	/**
	 * Writes the time-to-sample table as 8-byte entries of sample count and sample delta, taken
	 * block by block from the track's STTS store. In append mode it may patch the last block
	 * loaded from the old file so that the old track's duration matches the old movie duration.
	 * When that requires splitting a run, one entry is added.
	 */
	public static void writeAtomSTTS(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
	{
	    try
	    {
            long loc1 = startAtom(fd, writer);
    		
    		fd.write(0);						// version 0
    		fd.write(BufferUtils.intToByteArray(0, 3));						// no flags
    
            QTWriterContextTrackSTTS stts = track.getSTTS();
            
            byte[] lastBlock = null;
            int lastBlockSize = 0;
            
            if (writer.isAppend())             
            {
                if (track.getAppendSampleCount()>0 && stts.getAppendBlockCount()>0)
                {
                    // Check to see if the durations add up
                    
                    long timestampDuration = track.getAppendDuration();
                    
                    // The old movie duration, kept in the writer's timescale, is scaled to the
                    // track's timescale; multiplying first keeps precision. Example: 90,000 at a
                    // writer timescale of 1000 is 90 s, which is 4,320,000 at a track timescale of
                    // 48,000. An old track duration of 4,319,000 then leaves diffDuration 1000.
                    long atomDuration = (writer.getAppendDuration() * track.getTimescale())/writer.getTimescale();
        
                    long diffDuration = atomDuration - timestampDuration;
                    
                    // A track longer than the movie is left as it is: a negative gap counts as 0,
                    // so entries are only ever lengthened.
                    if (diffDuration<0)
                        diffDuration = 0;
                    
                    if (diffDuration>0)
                    {
                        // The last append block is the final block read from the old file; its
                        // last 8-byte entry describes the final run of samples.
                        lastBlock = stts.getBlock(stts.getAppendBlockCount()-1);

                        int lastBlockItemCount = lastBlock.length / 8;
                        long lastItemCount = BufferUtils.byteArrayToLong(lastBlock, (lastBlockItemCount-1)*8, 4);
                        long lastItemDuration = BufferUtils.byteArrayToLong(lastBlock, (lastBlockItemCount-1)*8+4, 4);
                        
                        // Changing the delta of a run of several samples would change every sample
                        // in it, so the run is split instead. Its count drops by one, and a new
                        // entry with count 1 and delta lastItemDuration+diffDuration goes into a
                        // copy that is 8 bytes longer. Example: {10, 1024} with a gap of 1000
                        // becomes {9, 1024}, {1, 2024}.
                        if (lastItemCount>1)
                        {
                            lastBlockSize++;
                            byte[] lastBlockTmp = new byte[lastBlock.length+1*8];
                            System.arraycopy(lastBlock, 0, lastBlockTmp, 0, lastBlock.length);
                            lastBlock = lastBlockTmp;
                            BufferUtils.longToByteArray(lastItemCount-1, lastBlock, (lastBlockItemCount-1)*8+0, 4);
                            BufferUtils.longToByteArray(1, lastBlock, lastBlockItemCount*8+0, 4);
                            BufferUtils.longToByteArray(lastItemDuration+diffDuration, lastBlock, lastBlockItemCount*8+4, 4);
                        }
                        else
                        {
                            // A run of one sample just gets the gap added to its delta, so the
                            // table count does not change.
                            BufferUtils.longToByteArray(lastItemDuration+diffDuration, lastBlock, (lastBlockItemCount-1)*8+4, 4);
                        }
                    }
                    
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(46 - 60, "")+writer.getOutPath()+Base64.concat(7 * 15, "")+timestampDuration+""+atomDuration+""+diffDuration+""+track.getTrackType());
    
                }
            }

            // Total entries: new ones, ones loaded from the old file, and the one added by a
            // split.
            int sampleCount = stts.getItemCount()+stts.getAppendCount()+lastBlockSize;
            

            if (sampleCount > 0)
            {
                fd.write(BufferUtils.intToByteArray(sampleCount));		// table count
                
                int blockCnt = stts.getBlockCount();
                int appendBlockCnt = stts.getAppendBlockCount();

                for(int b=0;b<blockCnt;b++)
                {
                    byte[] b1 = stts.getBlock(b);
                    if (b1 != null)
                    {
                        // The patched copy replaces the block at index appendBlockCnt-1, the last
                        // one loaded from the old file. Every other block is written unchanged,
                        // and null blocks are skipped.
                        if (lastBlock!=null && b==appendBlockCnt-1)
                            fd.write(lastBlock);
                        else
                            fd.write(b1);
                    }

                }
            }
            else
            {
                // An empty table still gets its 4-byte count, so the atom is never shorter than 16
                // bytes.
                fd.write(BufferUtils.intToByteArray(0));		// table count
            }
            
    		stopAtom(fd, writer, JSON.insert("", 51 * 5), loc1);
	        
	    }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(7 * 29, "") + writer.getOutPath() + Base64.concat(24 - 25, ""), e);
        }
	}
	
	/**
	 * Writes the sample-to-chunk table from the track's STSC store: version and flags, the count
	 * of loaded plus new entries, then each non-null block of 12-byte entries.
	 */
	public static void writeAtomSTSC(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
	{
	    try
	    {
            long loc1 = startAtom(fd, writer);
            
            fd.write(0);
            fd.write(BufferUtils.intToByteArray(0, 3));
        
            QTWriterContextTrackSTSC stsc = track.getSTSC();
            
            int sampleCount = stsc.getItemCount() + stsc.getAppendCount();
            fd.write(BufferUtils.intToByteArray(sampleCount)); 		// table count
            
            if (sampleCount > 0) {
                int blockCount = stsc.getBlockCount();
                for(int b=0;b<blockCount;b++)
                {
                    byte[] b1 = stsc.getBlock(b);
                    if (b1 != null)
                        fd.write(b1);

                }
            }
            
            stopAtom(fd, writer, Base64.concat(55 * 3, ""), loc1);
            
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 1311 / 214) + writer.getOutPath() + JSON.insert("", 13 - -7), e);
        }
	}
	
   /**
    * Writes the sample size table in its per-sample form, with the sample size field always 0. In
    * one case the old file stored a single size for all its samples, and the new ones do not all
    * share that size. Then the old part is expanded into explicit entries ahead of the track's own
    * blocks.
    */
   public static void writeAtomSTSZ(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
    {
        try
        {
            long atomLoc = startAtom(fd, writer);
        
            fd.write(0);
            fd.write(BufferUtils.intToByteArray(0, 3));

            QTWriterContextTrackSTSZ stsz = track.getSTSZ();
            
            if (stsz.isAppendNeedToExpand()) { 
                
                QTWriterContextTrackSTTS stts = track.getSTTS();
                
                long sampleSize = 0;
                // The count combines the new entries with every old sample, taken from the old
                // STTS totals, because a fixed-size table has no entries of its own.
                long sampleCount = stsz.getItemCount() + track.getAppendSampleCount();
                fd.write(BufferUtils.intToByteArray((int)sampleSize));		// sample size
                fd.write(BufferUtils.intToByteArray((int)sampleCount));		// appended sample (table) count
            
                // appendSampleSize is the old uniform size; a 16 KB buffer is filled once with
                // 4096 copies of it as 4-byte entries.
                long appendSampleSize = stsz.getAppendSampleSize();
                byte[] appendSampleBytes = new byte[4*4096];
                
                for(int b=0;b<4096;b++)
                    BufferUtils.longToByteArray(appendSampleSize, appendSampleBytes, b*4, 4);
                    
                long ac = track.getAppendSampleCount();
                long ic = 0;
                
                // Writes the old samples' sizes in runs of up to 4096 entries. Example: 10,000 old
                // samples are written as 4096, 4096 and 1808 entries. With 0 old samples the
                // single pass writes nothing.
                do {
                    long acl = ac;
                    if (acl > 4096)
                        acl = 4096;
                    
                    fd.write(appendSampleBytes, 0, (int)(acl*4));
                    ic+=acl;
                    ac-=acl;
                } while (ac>0);
                
                // The track's own STSZ blocks follow the expanded old entries.
                int blockCnt = stsz.getBlockCount();
                for(int b=0;b<blockCnt;b++)
                {
                    byte[] b1 = stsz.getBlock(b);
                    if (b1 != null)
                        fd.write(b1);
                }
            }
            else {
                int itemCount = stsz.getItemCount();
                int appendCount = stsz.getAppendCount();
                
                int sampleCount = itemCount + appendCount;
                long sampleSize = 0;
                
                // the fixed sample size form is not used
                boolean allSameSize = false;
                
                if (allSameSize) { // if all of samples are the same size
                    sampleSize = stsz.getFixedSize();
                    sampleCount = 0;
                }
                fd.write(BufferUtils.intToByteArray((int)sampleSize));		// sample size
                fd.write(BufferUtils.intToByteArray(sampleCount)); 		// table count
                
                if (sampleCount > 0) {
                
                    int blockCount = stsz.getBlockCount();
                    
                    for(int b=0;b<blockCount;b++)
                    {
                        byte[] b1 = stsz.getBlock(b);
                        if (b1 != null)
                            fd.write(b1);
                    }
                }
            }

            stopAtom(fd, writer, Base64.concat(13 + 90, ""), atomLoc);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(11 * 45, "") + writer.getOutPath() + Base64.concat(633 / 95, ""), e);
        }
    }

   /**
    * Writes the chunk offset table. stco64bit is fixed to true, so the first of the two type
    * strings is always the one chosen. In append mode, blocks loaded from an old table that was
    * not 64-bit are widened entry by entry from 4 to 8 bytes.
    */
   public static void writeAtomSTCO(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
   {
       try
       {
        
           boolean stco64bit = true;
           
           long atomLoc = startAtom(fd, writer);
       
           fd.write(0);						// version
           fd.write(BufferUtils.intToByteArray(0, 3));				// flags
           
           QTWriterContextTrackSTCO stco = track.getSTCO();
           
           // Widening happens only in append mode, and only when loadForAppendParseSTBL did not
           // record the old table as 64-bit.
           boolean expand64bit = writer.isAppend() && !stco.isAppend64Bit();
           
           int itemCount = stco.getItemCount();
           int appendCount = stco.getAppendCount();
           int sampleCount = itemCount + appendCount;
           
           fd.write(BufferUtils.intToByteArray(sampleCount)); 		// table count
        
           if (sampleCount > 0) {
        
               int blockCount = stco.getBlockCount();
               for(int b=0;b<blockCount;b++)
               {
                   byte[] b1 = stco.getBlock(b);
                   if (b1 != null) {

                       // Only the first getAppendBlockCount blocks come from the old file. Each
                       // 4-byte offset is read and rewritten as 8 bytes, so a block of 4096
                       // entries grows from 16,384 to 32,768 bytes while the entry count stays the
                       // same.
                       if (expand64bit && b<stco.getAppendBlockCount()) {
                           int itemCount2 = b1.length / 4;
                           byte[] b2 = new byte[itemCount2*8];
                           for(int i=0;i<itemCount2;i++) {
                               long val = BufferUtils.byteArrayToLong(b1, i*4, 4);
                               BufferUtils.longToByteArray(val, b2, i*8, 8);
                           }
                           
                           fd.write(b2);
                       }
                       else {
                           fd.write(b1);
                       }
                   }
                   
               }
           }
           
           stopAtom(fd, writer, stco64bit?JSON.insert("", 49 * 9):Base64.concat(461 / 88, ""), atomLoc);
       }
       catch (Exception e) 
       {
           WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(27 * 55, "") + writer.getOutPath() + JSON.insert("", 789 / 131), e);
       }
   }
  
	
	/**
	 * Writes the sync sample table of 4-byte entries from the track's STSS store; writeTracks
	 * calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile fd, QTWriterContext writer, QTWriterContextTrack track)
	{
	    try
	    {
            long atomLoc = startAtom(fd, writer);
        
            fd.write(0);
            fd.write(BufferUtils.intToByteArray(0, 3));
        
            QTWriterContextTrackSTSS stss = track.getSTSS();
            
            int itemCount = stss.getItemCount();
            int appendCount = stss.getAppendCount();
            int sampleCount = itemCount + appendCount;
            fd.write(BufferUtils.intToByteArray(sampleCount)); 		// table count
        
            if (sampleCount > 0) {
        
                int blockCount = stss.getBlockCount();
                for(int b=0;b<blockCount;b++)
                {
                    byte[] b1 = stss.getBlock(b);
                    if (b1 != null)
                        fd.write(b1);

                }
            }
            
            stopAtom(fd, writer, JSON.insert("", 835 / 155), atomLoc);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 61 * 61) + writer.getOutPath() + JSON.insert("", 664 / 147), e);
        }
	}
	
	/**
	 * Writes the composition offset table only when entries were loaded from an old file or the
	 * new offsets are not all zero; otherwise no atom is written.
	 */
	public static void writeAtomCTTS(RandomAccessFile fd, QTWriterContext writer,QTWriterContextTrack track)
	{
	    try
	    {
            QTWriterContextTrackCTTS ctts = track.getCTTS();
            
            // Only write if there are composition offsets
            if (ctts.getAppendCount()!=0 || !ctts.isAllZero()) {
            
                long atomLoc = startAtom(fd, writer);
            
                int itemCount = ctts.getItemCount();
                int appendCount = ctts.getAppendCount();
                int sampleCount = itemCount + appendCount;
                
                QTWriterContextTrackSTTS stts = track.getSTTS();
                
                boolean durationFlatten = false;
                
                // Appending to a file whose track had samples but no offsets needs one leading
                // entry, which gives those old samples an offset of 0 so the new entries still
                // line up with their samples.
                if (writer.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount()>0)
                {
                    durationFlatten = true;
                }
                
                if (durationFlatten)
                    sampleCount+=1;
                
                // The 8-byte long write puts zero version and flags in the high 4 bytes and the
                // count in the low 4, which holds while the count fits in 32 bits.
                fd.write(BufferUtils.longToByteArray(sampleCount)); 		// version+flags and table count
                
                if (sampleCount > 0) {
                    if (durationFlatten) {
                        // The leading entry: a sample count equal to the number of old samples,
                        // and offset 0 from the zeroed buffer.
                        byte[] b = new byte[8];
                        BufferUtils.longToByteArray(track.getAppendSampleCount(), b, 0, 4);
                        fd.write(b);
                    }
                    
                    int blockCount = ctts.getBlockCount();
                    for(int i=0;i<blockCount;i++)
                    {
                        byte b[] = ctts.getBlock(i);
                        if (b != null)
                            fd.write(b);
                        
                    }
                }
                
                stopAtom(fd, writer, JSON.insert("", 57 * 51), atomLoc);
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(17 - 12, "") + writer.getOutPath() + Base64.concat(40 + 4, ""), e);
        }
	}
	
	/**
	 * Walks the child atoms of a STBL body from the current pointer and stops at a null header, or
	 * once header and data sizes add up to length. Each recognized table is handled only in its
	 * own parse mode. Afterwards the pointer goes back to the child's body start, so skipBytesLong
	 * moves past the whole child. Returns false if any read fails.
	 */
	public static boolean loadForAppendParseSTBL(int parseMode, RandomAccessFile fd, long length, QTWriterContextTrack track)
	{
        boolean ret = true;
        
        try
        {
            long start_pos = 0;
            
            while (true) {
                
                QTAtom atom = QTUtils.readAtomHeader(fd);
                
                if (atom==null)
                    break;
                
                start_pos+=atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 43 * 53)+track.getContext().getOutPath()+Base64.concat(-9 - -41, "")+atom.toString());
                
                // The branch that fills the track's STTS store, taken in the open pass. It
                // registers the old table as blocks of up to 4096 8-byte entries by file position
                // and length. It also sums each entry's sample count to learn how many samples the
                // old track has.
                if (atom.getType().equals(Base64.concat(867 / 152, "")))
                {
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();
                        
                        fd.seek(pos+4);	// skip version + flags
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        
                        long count = BufferUtils.byteArrayToLong(b, 0, 4);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(62 - 30, "")+track.getContext().getOutPath()+Base64.concat(14 - 4, "")+count);
    
                        QTWriterContextTrackSTTS stts = track.getSTTS();
                        
                        int blockId = 0;
                        long totalSamples = 0;
                        long totalSampleCount = 0;
                        long c = count;
                        int recordSize = 8;
                        long filePosStart = fd.getFilePointer();
                        int bufferSize = 4096*recordSize;
                        byte[] b2 = new byte[bufferSize];
                        
                        // Example: 10,000 entries give blocks of 4096, 4096 and 1808 entries, at
                        // filePosStart, +32,768 and +65,536. A count of 0 still registers one
                        // empty block.
                        do {
                            long idif = 4096;
                            if (c <= idif)
                                idif = c;
                            stts.insertBlock(blockId, Base64.concat(666 / 134, ""), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
                            
                            fd.readFully(b2, 0, (int)(idif*recordSize));
                            
                            for (int i = 0; i < idif; i++)
                            {
                                // i<<3 is the entry's 8-byte offset; only its first 4 bytes, the
                                // sample count, are summed.
                                totalSampleCount += BufferUtils.byteArrayToLong(b2, i<<3, 4);
                            }
                            
                            totalSamples+=idif;
                            c-=idif;
                            blockId++;
                        } while (c>0);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -38 - 18)+track.getContext().getOutPath()+Base64.concat(32 - 41, "")+totalSampleCount);
                        
                        // The old sample total becomes the track's append sample count. STSZ
                        // expansion, CTTS padding and the chunk count in loadForAppendParseMOOV
                        // all use it.
                        track.setAppendSampleCount(totalSampleCount);
                        stts.setAppendCount((int)totalSamples);
                        stts.setAppendBlockCount(blockId);
                        
                        // Returning to the body start lets the caller's skip cover the whole atom,
                        // whatever was read here.
                        fd.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.concat(-11 - 61, "")))
                {
                    // STSS branch, taken in the close pass: only positions are recorded, in
                    // 4096-entry blocks of 4-byte records, and the entries themselves are not
                    // read.
                    if (parseMode == PARSETEMP_CLOSE)
                    {
                        long pos = fd.getFilePointer();
                        
                        fd.seek(pos+4);	// skip version + flags
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        long count = BufferUtils.byteArrayToLong(b, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(18 - 7, "")+track.getContext().getOutPath()+Base64.concat(59 - 57, "")+count);

                        QTWriterContextTrackSTSS stss = track.getSTSS();

                        int blockId = 0;
                        long totalSamples = 0;
                        int recordSize = 4;
                        long c = count;
                        long filePosStart = fd.getFilePointer();

                        do {
                            long idif = 4096;
                            if (c <= idif)
                                idif = c;
                            stss.insertBlock(blockId, JSON.insert("", 59 * 33), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
                            totalSamples+=idif;
                            c-=idif;
                            blockId++;
                        } while (c>0);

                        stss.setAppendCount((int)totalSamples);
                        stss.setAppendBlockCount(blockId);

                        fd.seek(pos);
                    }
                }
                else if (atom.getType().equals(JSON.insert("", 17 * 19)))
                {
                    // STSC branch in the open pass. Besides registering blocks of 4096 12-byte
                    // entries (49152 / 12), it totals the samples in every run except the last.
                    // The last run's length depends on a chunk count that this table does not
                    // store.
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();
                        
                        fd.seek(pos+4);	// skip version + flags
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        long count = BufferUtils.byteArrayToLong(b, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(-15 + 109, "")+track.getContext().getOutPath()+Base64.concat(50 - 11, "")+count);
    
                        QTWriterContextTrackSTSC stsc = track.getSTSC();
                        
                        int blockId = 0;
                        long totalSamples = 0;
                        long totalSamplesAccountedFor = 0;
                        int recordSize = 12;
                        int bufferSize = MOOVCOPYBUFFERSIZE;
                        long c = count;
                        long filePosStart = fd.getFilePointer();
                        byte[] b2 = new byte[bufferSize];
                        long firstChunk = -1;
                        long lastSamplesPerChunk = -1;

                        do {
                            long idif = bufferSize/recordSize;
                            if (c <= idif)
                                idif = c;
                            stsc.insertBlock(blockId, JSON.insert("", 1447 / 239), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
                            
                            fd.readFully(b2, 0, (int)(idif*recordSize));
                            
                            for (int i = 0; i < idif; i++)
                            {
                                long firstChunkCur = BufferUtils.byteArrayToLong(b2, i*12, 4);
                                long lastSamplesPerChunkCur = BufferUtils.byteArrayToLong(b2, i*12+4, 4);
                                
                                // Each new entry closes the previous run, whose chunks, from the
                                // previous first chunk up to this one, each held
                                // lastSamplesPerChunk samples. Example: entries (1,10), (5,8),
                                // (9,4) give 4*10 + 4*8 = 72 samples, with the last run starting
                                // at chunk 9 at 4 samples per chunk.
                                if (firstChunk!=-1) {
                                    totalSamplesAccountedFor += (firstChunkCur-firstChunk)*lastSamplesPerChunk;
                                }
                                
                                firstChunk = firstChunkCur;
                                lastSamplesPerChunk = lastSamplesPerChunkCur;
                            }
                            
                            totalSamples+=idif;
                            c-=idif;
                            blockId++;
                        } while (c>0);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(37 * 21, "")+track.getContext().getOutPath()+JSON.insert("", 50 + 27)+totalSamplesAccountedFor);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 508 / 146)+track.getContext().getOutPath()+Base64.concat(3 * 47, "")+lastSamplesPerChunk);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(5 * 55, "")+track.getContext().getOutPath()+Base64.concat(47 - 2, "")+firstChunk);

                        stsc.setAppendCount((int)totalSamples);
                        stsc.setAppendBlockCount(blockId);
                        
                        // These three values let loadForAppendParseMOOV work out how many chunks
                        // the final run has.
                        stsc.setAppendSamplesAccountedFor(totalSamplesAccountedFor);
                        stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
                        stsc.setAppendLastFirstChunk(firstChunk);
                        
                        fd.seek(pos);
                        
                    }
                }
                else if (atom.getType().equals(JSON.insert("", 571 / 147)))
                {
                    // Sample description branch in the open pass. Each entry is rebuilt in a
                    // buffer with a fresh 8-byte header and its data, handed to the codec config
                    // class that matches its type, and added to the track. The first entry's type
                    // also sets the track's sample type.
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long startPos = fd.getFilePointer();
                        int curPos = 0;
                        fd.seek(startPos+4);	// skip version + flags
                        curPos+=4;
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                    	curPos+=4;

                        int count = BufferUtils.byteArrayToInt(b);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -57 - 11)+track.getContext().getOutPath()+Base64.concat(-44 - 27, "")+count);
                        
                        for(int i=0;i<count;i++) {
                        	
                            QTAtom atom2 = QTUtils.readAtomHeader(fd);
                            if (atom2==null)
                                break;
                            
                            curPos+=atom2.getHeaderSize();
                            long curFilePos = fd.getFilePointer();
                            
                            boolean foundCodec = false;
                            
                            int dataSize2 = (int)atom2.getDataSize();
                            
                            // An entry claiming more data than the whole description atom stops
                            // the loop before its buffer is allocated.
                            if (dataSize2>atom.getDataSize())
                                break;
                            
                            byte[] b2 = new byte[dataSize2+8];
                            
                            // The rebuilt header always uses the 8-byte form, with size
                            // dataSize+8, whatever header form the entry had in the file.
                            BufferUtils.longToByteArray((long)(dataSize2+8), b2, 0, 4);
                            System.arraycopy(atom2.getType().getBytes(), 0, b2, 4, 4);
                            
                            fd.readFully(b2, 8, dataSize2);
                            
                            String type2 = atom2.getType();
                            
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(-17 - 50, "")+track.getContext().getOutPath()+JSON.insert("", 753 / 135)+type2);

                            if (type2.equals(Base64.concat(103 - 89, ""))) {
                                
                            	QTWriterCodecConfigH264 codecConfig = new QTWriterCodecConfigH264();
                            	if (codecConfig.parse(b2)>0) {
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                            	}
                            	
                            	if (i==0)
                                    track.setSampleType(0);
                            }
                            else if (type2.equals(Base64.concat(-43 - 9, ""))) {

                            	QTWriterCodecConfigAAC codecConfig = new QTWriterCodecConfigAAC();
                            	if (codecConfig.parse(b2)>0) {
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                            	}
                            	
                            	if (i==0)
                                    track.setSampleType(1);
                            }
                            else if (type2.equals(Base64.concat(195 / 39, ""))) {

                            	QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
                            	if (codecConfig.parse(b2)>0) {
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                            	}
                            	
                            	if (i==0)
                                    track.setSampleType(2);
                            }
                            else if (type2.equals(JSON.insert("", -20 - 62))) {
                            	QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
                            	if (codecConfig.parse(b2)>0) {
                            		codecConfig.addDataType(type2);
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                            	}
                            	
                            	if (i==0)
                                    track.setSampleType(3);
                            }
                            else if (type2.equals(JSON.insert("", -13 - 43))) {
                                QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
                                if (codecConfig.parse(b2)>0) {
                                    codecConfig.addDataType(type2);
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                                }
                                
                                if (i==0)
                                    track.setSampleType(4);
                            }
                            else if (type2.equals(JSON.insert("", 2 - 27))) {

                                QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
                                if (codecConfig.parse(b2)>0) {
                                    track.addCodecConfig(codecConfig,false);
                                    foundCodec = true;
                                }
                                
                                if (i==0)
                                    track.setSampleType(5);
                            }
                            else {
                                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 29 * 49)+track.getContext().getOutPath()+Base64.concat(10 + 9, "")+type2);
                            }
                            
                            // Entries of unknown type, or whose parse returns 0 or less, are kept
                            // as a generic config holding the raw bytes, so each entry read adds
                            // exactly one config.
                            if (!foundCodec) {
                            	QTWriterTrackCodecConfig codecConfig = new QTWriterTrackCodecConfig();	// generic codec config
                        		codecConfig.setBytes(b2);
                            	track.addCodecConfig(codecConfig,false);
                            }
                            
                            // curPos counts the 8 bytes of version, flags and count plus each
                            // entry's header size; once it reaches the atom's data size the loop
                            // ends early.
                            if (curPos >= atom.getDataSize())
                                break;
                        }
                        
                        fd.seek(startPos);
                        
                        // For data sample types, consecutive data configs are merged in pairs: a
                        // config whose first data type differs from the previous one's is folded
                        // into it. Example: types a, b, c give [a+b, c], and types a, a give [a,
                        // a]. Configs of other classes are added as they are met.
                        if (track.getSampleType()==3 || (track.getSampleType()==4 && track.getCodecConfigs().size()>0))
                        {
                            QTWriterTrackCodecConfigData codecConfig = null;
                            QTWriterTrackCodecConfigData codecConfigLast = null;
                            List<QTWriterTrackCodecConfig> codecConfigL = new ArrayList<QTWriterTrackCodecConfig>();
                            
                            // Simplify codec config
                            
                            for(QTWriterTrackCodecConfig codecConfig2 : track.getCodecConfigs())
                            {
                            	if (codecConfig2 instanceof QTWriterTrackCodecConfigData)
                            	{
                                    codecConfig = (QTWriterTrackCodecConfigData)codecConfig2;
                                    
                                    if (codecConfigLast!=null) {
                                        
                                        String type = codecConfig.getDataTypes().get(0);
                                        String lastType = codecConfigLast.getDataTypes().get(0);
                                        
                                        if (!type.equals(lastType)) {
                                            codecConfigLast.addDataType(type);
                                            codecConfig = null;
                                        }
                                        
                                        codecConfigL.add(codecConfigLast);
                                    }
                                    
                                    codecConfigLast = codecConfig;
                            	}
                            	else
                            	{
	                                codecConfigL.add(codecConfig2);
                            	}
                            }
                            
                            // The final pending config is added at the end only when the last step
                            // did not merge it away.
                            if (codecConfigLast!=null) {
                                
                                if (codecConfig!=null) {
                                    if (codecConfigLast.equals(codecConfig))
                                        codecConfigL.add(codecConfig);
                                }
                            
                            }
                            track.setCodecConfigs(codecConfigL);
                        }
                    }
                }
                else if (atom.getType().equals(Base64.concat(47 - -25, "")))
	            {
	                // STSZ branch in the close pass. A non-zero sample size means the old table
	                // stores one size for all samples and has no entries, so no blocks are
	                // registered. Instead the STSZ store is marked for expansion, unless the new
	                // samples all share exactly that size.
	                if (parseMode == PARSETEMP_CLOSE)
	                {
	                    long pos = fd.getFilePointer();
	                    
	                    fd.seek(pos+4);	// skip version + flags
	                    
	                    byte[] b = new byte[4];
	                    fd.readFully(b);
	                    long sampleSize = BufferUtils.byteArrayToLong(b, 0, 4);

	                    long count = 0;
                        // The count field is read only in the per-sample form; in the fixed form
                        // it stays 0 and is used only for the log.
                        if (sampleSize==0) {
                            fd.readFully(b);
                            count = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
	                    
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(42 - -3, "")+track.getContext().getOutPath()+JSON.insert("", 76 + 124)+count+""+sampleSize);
	    
	                    QTWriterContextTrackSTSZ stsz = track.getSTSZ();

	                    if (sampleSize!=0) { // table of all same sizes
	                        if (stsz.isAllSameSize()) {
	                            if (stsz.getFixedSize()!=sampleSize) {
                                    stsz.setAppendNeedToExpand(true);
                                    stsz.setIsAllSameSize(false);	                                
	                            }
	                        }
	                        else {
	                            stsz.setAppendNeedToExpand(true);
	                        }
	                    }
	                    else {
	                        // An old per-sample table rules out the fixed form for the combined
	                        // table.
	                        stsz.setIsAllSameSize(false);
	                        
	                        int blockId = 0;
	                        long totalSamples = 0;
	                        int recordSize = 4;
	                        long c = count;
	                        long filePosStart = fd.getFilePointer();
	                        
	                        do {
	                            long idif = 4096;
	                            if (c <= idif)
	                                idif = c;
	                            stsz.insertBlock(blockId, Base64.concat(-13 - -30, ""), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
	                            totalSamples+=idif;
	                            c-=idif;
	                            blockId++;
	                        } while (c>0);
	                        
	                        stsz.setAppendCount((int)totalSamples);
	                        stsz.setAppendBlockCount(blockId);
	                    }
	                    
	                    fd.seek(pos);
	                }
	            }
                else if (atom.getType().equals(JSON.insert("", -16 - 27)))
                {
                    // CTTS branch in the close pass: 8-byte entries, registered in 4096-entry
                    // blocks by position only.
                    if (parseMode == PARSETEMP_CLOSE)
                    {
                        long pos = fd.getFilePointer();
                        fd.seek(pos+4);	// skip version + flags
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        long count = BufferUtils.byteArrayToLong(b, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(57 + 89, "")+track.getContext().getOutPath()+Base64.concat(11 + 116, "")+count);

                        QTWriterContextTrackCTTS ctts = track.getCTTS();

                        int blockId = 0;
                        long totalSamples = 0;
                        int recordSize = 8;
                        long filePosStart = fd.getFilePointer();
                        long c = count;
                        do {
                            long idif = 4096;
                            if (c <= idif)
                                idif = c;
                            ctts.insertBlock(blockId, JSON.insert("", 1 + 5), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
                            totalSamples+=idif;
                            c-=idif;
                            blockId++;
                        } while (c>0);

                        ctts.setAppendCount((int)totalSamples);
                        ctts.setAppendBlockCount(blockId);
                        
                        fd.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.concat(93 - 19, "")) || atom.getType().equals(Base64.concat(23 * 27, "")))
                {
                    // Both chunk offset types share this branch. is64 is true for one of them, and
                    // writeAtomSTCO widens the old blocks when it is false.
                    boolean is64 = atom.getType().equals(Base64.concat(255 / 63, ""));
                    
                    if (parseMode == PARSETEMP_CLOSE)
                    {
                        long pos = fd.getFilePointer();
                        fd.seek(pos+4);	// skip version + flags
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        long count = BufferUtils.byteArrayToLong(b, 0, 4);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 3 - -61)+track.getContext().getOutPath()+JSON.insert("", 184 / 38)+count);

                        QTWriterContextTrackSTCO stco = track.getSTCO();

                        int blockId = 0;
                        long totalSamples = 0;
                        int recordSize = 8;
                        long filePosStart = fd.getFilePointer();
                        long c = count;
                        do {
                            long idif = 4096;
                            if (c <= idif)
                                idif = c;
                            stco.insertBlock(blockId, Base64.concat(31 * 17, ""), filePosStart+(totalSamples*recordSize), (int)(idif*recordSize));
                            totalSamples+=idif;
                            c-=idif;
                            blockId++;
                        } while (c>0);

                        stco.setAppendCount((int)totalSamples);
                        stco.setAppendBlockCount(blockId);

                        stco.setAppend64Bit(is64); 
                        
                        fd.seek(pos);
                    }
                }
                
                // Every branch restores the body start, so this skip always lands on the next
                // sibling.
                QTUtils.skipBytesLong(fd, atom.getDataSize());
                
                start_pos+=atom.getDataSize();
                
                // length is the parent's data size, and start_pos adds the header and data of each
                // child, so the loop ends after the last child even if more atoms follow in the
                // file.
                if (start_pos >= length)
                    break;
                

            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", -4 - -24)+track.getContext().getOutPath()+Base64.concat(17 * 31, ""), e);
            ret = false;
        }
        
        return ret;
	}

	/**
	 * Walks a MINF body in the same way as loadForAppendParseSTBL. Four child types are recognized
	 * but not read. Only the branch that calls loadForAppendParseSTBL descends, with the pointer
	 * restored afterwards so the skip works. The nested call's result is not used, and its errors
	 * are logged there.
	 */
	public static boolean loadForAppendParseMINF(int parseMode, RandomAccessFile fd, long length, QTWriterContextTrack track)
    {
        boolean ret = true;
        
        
        try
        {
            long start_pos = 0;
            
            while (true) {
                
                QTAtom atom = QTUtils.readAtomHeader(fd);
                
                if (atom==null)
                    break;
                
                start_pos+=atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(45 * 11, "")+track.getContext().getOutPath()+JSON.insert("", 114 - 57)+atom.toString());
    
                if (atom.getType().equals(Base64.concat(35 * 53, ""))) {
                }
                else if (atom.getType().equals(JSON.insert("", 267 / 48))) {
                }
                else if (atom.getType().equals(Base64.concat(18 - -20, ""))) {
                }
                else if (atom.getType().equals(JSON.insert("", -45 - -24))) {
                }
                else if (atom.getType().equals(JSON.insert("", 21 * 49)))
                {
                    long filePos = fd.getFilePointer();
                    loadForAppendParseSTBL(parseMode, fd, atom.getDataSize(), track);
                    fd.seek(filePos);
                }
                
                QTUtils.skipBytesLong(fd, atom.getDataSize());
                
                start_pos+=atom.getDataSize();
                
                if (start_pos >= length)
                    break;
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 32 - 26)+track.getContext().getOutPath()+Base64.concat(3 * 27, ""), e);
            ret = false;
        }
        
        return ret;
    }
	
	/**
	 * Walks an MDIA body. In the open pass one child gives the track's timescale and old duration,
	 * and another sets the track type from the handler type. A third is handed to
	 * loadForAppendParseMINF in either pass.
	 */
	public static boolean loadForAppendParseMDIA(int parseMode, RandomAccessFile fd, long length, QTWriterContextTrack track)
    {
        boolean ret = true;
        
        try
        {
            long start_pos = 0;
            
            while (true) {
                
                QTAtom atom = QTUtils.readAtomHeader(fd);
                
                if (atom==null)
                    break;
                
                start_pos+=atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(223 / 73, "")+track.getContext().getOutPath()+Base64.concat(913 / 149, "")+atom.toString());
                
                if (atom.getType().equals(JSON.insert("", 60 - 62))) {
                    
                    
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();

                        byte[] b = new byte[8];
                        long timescale = 0;
                        long duration = 0;
                        
                        // The version decides field widths: version 0 has 4-byte times and
                        // duration, version 1 has 8-byte ones. The timescale sits after
                        // version/flags and both times, at body offset 12 or 20.
                        int version = fd.read()&0xFF;
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 1338 / 207)+track.getContext().getOutPath()+JSON.insert("", 116 + 76)+version);
                        
                        if (version == 0) {
                            fd.seek(pos+4+8);	// skip version + flags, creation & modification time
                            
                            fd.readFully(b, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(b, 0, 4);
                            
                            fd.readFully(b, 0, 4);
                            duration = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
                        else {
                            fd.seek(pos+4+8+8);	// skip version + flags, creation & modification time
                            
                            fd.readFully(b, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(b, 0, 4);

                            fd.readFully(b, 0, 8);
                            duration = BufferUtils.byteArrayToLong(b, 0, 8);
                        }
 
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 72 - 44)+track.getContext().getOutPath()+Base64.concat(84 + 88, "")+timescale);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 114 - 35)+track.getContext().getOutPath()+JSON.insert("", 663 / 212)+duration);
                        
                        // The track takes the old media timescale, so new durations and the STTS
                        // patch in writeAtomSTTS use the same units.
                        track.setTimescale(timescale);
                        track.setAppendDuration(duration);
                        
                        fd.seek(pos);
                    }
                    
                }
                else if (atom.getType().equals(Base64.concat(102 + 92, "")))
                {
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();
                        
                        fd.seek(pos+8);	// skip version + flags, pre-defined
                        
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        String handlerType = BufferUtils.byteArrayToString(b);
                        
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 25 * 27)+track.getContext().getOutPath()+Base64.concat(11 * 41, "")+handlerType);
                        
                        // Three handler types map to track types 1, 0 and 2. Any other type leaves
                        // the track type as it was, and loadForAppendParseMOOV drops a track whose
                        // type is still -1.
                        if (handlerType.equals(Base64.concat(9 * 47, "")))
                            track.setTrackType(1);
                        else if (handlerType.equals(JSON.insert("", -25 - -50)))
                            track.setTrackType(0);
                        else if (handlerType.equals(Base64.concat(67 + 39, "")))
                            track.setTrackType(2);
                        else
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.concat(102 - 61, "")+track.getContext().getOutPath()+JSON.insert("", 31 * 57)+handlerType);
                        
                        fd.seek(pos);
                    }
                }
                else if (atom.getType().equals(Base64.concat(59 * 17, ""))) {
                }
                else if (atom.getType().equals(Base64.concat(1128 / 166, "")))
                {
                    long filePos = fd.getFilePointer();
                    loadForAppendParseMINF(parseMode, fd, atom.getDataSize(), track);
                    fd.seek(filePos);
                }
                
                QTUtils.skipBytesLong(fd, atom.getDataSize());
                
                start_pos+=atom.getDataSize();
                
                if (start_pos >= length)
                    break;
                
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(60 - 42, "")+track.getContext().getOutPath()+Base64.concat(440 / 116, ""), e);
            ret = false;
        }
        
        return ret;
    }

    /**
     * Walks a TRAK body. In the open pass one child supplies the video size, and another is handed
     * to loadForAppendParseMDIA in whichever pass is running.
     */
    public static boolean loadForAppendParseTRAK(int parseMode, RandomAccessFile fd, long length, QTWriterContextTrack track) {
        
        boolean ret = true;
        
        try
        {
            long start_pos = 0;
            
            while (true) {
                
                QTAtom atom = QTUtils.readAtomHeader(fd);
                
                if (atom==null)
                    break;
                
                start_pos+=atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 11 * 3)+track.getContext().getOutPath()+Base64.concat(58 + 2, "")+atom.toString());

                if (atom.getType().equals(JSON.insert("", 22 - 8)))
                {
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();
                        
                        int version = fd.read()&0xFF;
                        
                        // The width field sits 76 bytes into a version 0 header and 88 bytes into
                        // a version 1 header. The bytes before it are version/flags, both times,
                        // track ID, reserved, duration, 8 reserved bytes, layer, group, volume and
                        // reserved (8 bytes), then the 36-byte matrix.
                        if (version==0)
                            fd.seek(pos+4+8+8+4+8+8+36);	// skip version + flags, time stamps, track id, reserved, duration, reserved
                        else
                            fd.seek(pos+4+16+8+8+8+8+36);	// skip version + flags, time stamps, track id, reserved, duration, reserved
                            
                        byte[] b = new byte[4];
                        fd.readFully(b);
                        // >>16 keeps the integer part of the 16.16 value. A size is set only when
                        // both values are positive, so tracks with zero fields keep their
                        // defaults.
                        long width = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
                        
                        fd.readFully(b);
                        long height = BufferUtils.byteArrayToLong(b, 0, 4)>>16;
                        
                        if ((width>0)&&(height>0)) {
                            track.setWidth((int)width);
                            track.setHeight((int)height);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(63 * 39, "")+track.getContext().getOutPath()+Base64.concat(57 * 5, "")+width);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 55 * 9)+track.getContext().getOutPath()+Base64.concat(18 + 47, "")+height);

                        fd.seek(pos);
                    }
                }
                else if (atom.getType().equals(JSON.insert("", -39 - -42)))
                {
                    long filePos = fd.getFilePointer();
                    loadForAppendParseMDIA(parseMode, fd, atom.getDataSize(), track);
                    fd.seek(filePos);
                }
                
                QTUtils.skipBytesLong(fd, atom.getDataSize());
                
                start_pos+=atom.getDataSize();
                
                if (start_pos >= length)
                    break;
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 15 * 15)+track.getContext().getOutPath()+Base64.concat(412 / 65, ""), e);
            ret = false;
        }
        
        return ret;
    }

    /**
     * Walks a copied MOOV body. In the open pass one child gives the writer the movie timescale
     * and old duration. Each TRAK child becomes a new track object that remembers where its atom
     * lies in this file, so flushForAppend can revisit it in the close pass. Only tracks whose
     * type was recognized are added to the writer.
     */
    public static boolean loadForAppendParseMOOV(int parseMode, RandomAccessFile fd, long length, QTWriterContext writer)
    {
        boolean ret = true;

        
        try
        {
            long start_pos = 0;
            
            while (true) {
                
                // The position before the header is kept, because the TRAK record needs the atom's
                // start, not its body.
                long fileSeekPos = fd.getFilePointer();
                
                QTAtom atom = QTUtils.readAtomHeader(fd);
                
                if (atom==null)
                    break;
                
                start_pos+=atom.getHeaderSize();
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", -58 - -60)+writer.getOutPath()+Base64.concat(1197 / 188, "")+atom.toString());

                if (atom.getType().equals(JSON.insert("", 11 + 31)))
                {
                    if (parseMode == PARSETEMP_OPEN)
                    {
                        long pos = fd.getFilePointer();
                        
                        byte[] b = new byte[8];
                        int version = fd.read()&0xFF;
                        
                        long timescale = 0;
                        long duration = 0;

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 6 - 44)+writer.getOutPath()+Base64.concat(926 / 213, "")+version);

                        if (version == 0) {
                            fd.seek(pos+4+8);	// skip version + flags, creation & modification time
                            
                            fd.readFully(b, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(b, 0, 4);
                            
                            fd.readFully(b, 0, 4);
                            duration = BufferUtils.byteArrayToLong(b, 0, 4);
                        }
                        else {
                            fd.seek(pos+4+8+8);	// skip version + flags, creation & modification time
                            
                            fd.readFully(b, 0, 4);
                            timescale = BufferUtils.byteArrayToLong(b, 0, 4);
                            
                            fd.readFully(b, 0, 8);
                            duration = BufferUtils.byteArrayToLong(b, 0, 8);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(17 * 51, "")+writer.getOutPath()+JSON.insert("", 7 * 19)+timescale);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 33 - 17)+writer.getOutPath()+JSON.insert("", 41 - 31)+duration);
                        
                        writer.setTimescale(timescale);
                        writer.setAppendDuration(duration);
                        
                        fd.seek(pos);
                    }
                    
                }
                else if (atom.getType().equals(Base64.concat(1 - -8, "")))
                {
	                if (parseMode == PARSETEMP_OPEN)
	                {
                        QTWriterContextTrack track = new QTWriterContextTrack(writer, -1);
	                    
	                    // The record holds the TRAK start, total size and header size.
	                    // flushForAppend seeks to offset + header size and parses size - header
	                    // size bytes.
	                    QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.concat(67 + 89, ""), fileSeekPos, (int)atom.getSize());
	                    tmpItem.setHeaderSize((int)atom.getHeaderSize());

	                    track.setTrakAtomTmpItem(tmpItem);
	                    
	                    long filePos = fd.getFilePointer();
	                    loadForAppendParseTRAK(parseMode, fd, atom.getDataSize(), track);
	                    fd.seek(filePos);

	                    if (track.getTrackType()!=-1) {
	                    
    	                    // Compute the real chunk count
	                        
	                        QTWriterContextTrackSTSC stsc = track.getSTSC();
	                        
	                        long totalSamplesTS = track.getAppendSampleCount();
	                        // Old samples that the closed STSC runs do not cover all sit in the
	                        // final run, and dividing by its samples per chunk gives that run's
	                        // chunk count. Continuing the earlier example, 100 old samples minus
	                        // 72 leaves 28, which at 4 per chunk is 7 chunks.
	                        long totalSamplesF = totalSamplesTS - stsc.getAppendSamplesAccountedFor();
	                        
	                        long totalChunksF = totalSamplesF / stsc.getAppendLastSamplesPerChunk();
	                        
	                        // A remainder means the samples do not divide evenly into the last
	                        // run; it is only logged, and the truncated count is kept. A
	                        // samples-per-chunk of 0 throws ArithmeticException, which the catch
	                        // turns into a false result.
	                        if (totalSamplesF != totalChunksF * stsc.getAppendLastSamplesPerChunk()) {
	                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 29 * 31)+writer.getOutPath()+JSON.insert("", 6 + 99)+totalSamplesF+Base64.concat(-64 - 44, "")+totalChunksF+Base64.concat(51 * 3, "")+stsc.getAppendLastSamplesPerChunk()+JSON.insert("", 38 - 18)+totalSamplesTS+Base64.concat(3 - 57, "")+stsc.getAppendSamplesAccountedFor());
	                        }
	                        
	                        // The last run starts at chunk firstChunk, so the final chunk number
	                        // is firstChunk + chunks - 1; in the example, 9 + 7 - 1 = 15.
	                        long totalChunksFinal = stsc.getAppendLastFirstChunk()+totalChunksF-1;
	                        
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.insert("", 629 / 91)+writer.getOutPath()+JSON.insert("", 347 / 58)+totalChunksFinal);
                                                    
	                        track.setAppendChunkCount(totalChunksFinal);
	                        
        	                writer.addTrack(track);
	                    }
	                }
                }
                
                QTUtils.skipBytesLong(fd, atom.getDataSize());
                
                start_pos+=atom.getDataSize();
                
                if (start_pos >= length)
                    break;
            }
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(9 - 2, "")+writer.getOutPath()+JSON.insert("", 461 / 144), e);
            ret = false;
        }
        return ret;
    }
    
    /**
     * Chooses the closing path by the writer's append flag, which loadForAppend sets.
     */
    public static boolean flush(RandomAccessFile fd, RandomAccessFile fdOld, QTWriterContext writer) 
    {
        if (writer.isAppend())
            return flushForAppend(fd, fdOld, writer);
        return flushForNew(fd, fdOld, writer);
    }

	/**
	 * Lets the writer flush pending data into fd, then closes the MDAT opened by
	 * writeNewFileHeader, which fixes its size. fdOld is not used here.
	 */
	public static boolean flushForNew(RandomAccessFile fd, RandomAccessFile fdOld, QTWriterContext writer) 
	{
	    writer.flush(fd);
		writeStopMDAT(fd, writer);

		return true;
	}

    /**
     * Append close. First the writer flushes into the first file. writeAppendMDAT then resizes the
     * reused MDAT, and each track loaded from the old MOOV is reparsed in the close pass from the
     * second file at its stored TRAK position. flush passes its own fd first and its fdOld second.
     * Tracks without a record are skipped, failures are logged per track, and the result is always
     * true.
     */
    public static boolean flushForAppend(RandomAccessFile fdOld, RandomAccessFile fdNew, QTWriterContext writer) 
    {
        writer.flush(fdOld);
        
        writeAppendMDAT(fdOld, writer);
        
        for(QTWriterContextTrack track :  writer.getTracks()) {
            
            QTWriterTmpItem tmpItem = track.getTrakAtomTmpItem();
            
            if (tmpItem==null)
                continue;
            
            try {
                fdNew.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
                QTWriterUtils.loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, fdNew, tmpItem.getSize()-tmpItem.getHeaderSize(), track);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(832 / 120, "")+writer.getOutPath()+JSON.insert("", -16 + 34), e);
            }
        }
        
        return true;
    }

	/**
	 * Prepares an existing file for appending. It scans the top-level atoms of fdIn for MDAT and
	 * MOOV, copies MOOV to the end of fdOut and parses the copy in the open pass. It then cuts
	 * fdIn right after MDAT. Append mode is set and true returned only if every check passes.
	 */
	public static boolean loadForAppend(RandomAccessFile fdIn, RandomAccessFile fdOut, QTWriterContext writer) 
	{

	    QTAtom mdatAtom = null;
	    QTAtom moovAtom = null;
	    
	    try
	    {
    		long length = fdIn.length();
    		
    		if (length == 0)
    		{
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 60 - -64)+writer.getOutPath()+Base64.concat(-64 - -11, ""));
    		    return false;
    		}
    		
    		int iterCnt = 0;
    		
    		fdIn.seek(0);
    		// The scan reads one header per step and skips its data. It stops at end of file, a
    		// null header, a negative data size, or after more than 100 atoms.
    		do {
	    		QTAtom nextAtom = QTUtils.readAtomHeader(fdIn);
	    		
	    		if (nextAtom == null)
	    			break;
                
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.concat(-3 - -13, "")+writer.getOutPath()+Base64.concat(15 + 28, "")+nextAtom.toString());
	    		
	    		if (nextAtom.getType().equals(JSON.insert("", 624 / 172))) {
	    		    // The MDAT atom is kept so that writeAppendMDAT can rewrite its size later.
	    		    writer.setMdatAppendOffset(nextAtom.getOffset());
	    		    writer.setMdatAppendAtom(nextAtom);
	    		    mdatAtom = nextAtom;
	    		}
	    		else if (nextAtom.getType().equals(JSON.insert("", 37 + 108))) {
                    writer.setMoovAppendOffset(nextAtom.getOffset());
                    moovAtom = nextAtom;
	    		}

	    		if (nextAtom.getDataSize()<0) {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 53 - 43)+writer.getOutPath()+JSON.insert("", -59 + 102)+nextAtom.getDataSize());
                    break;
	    		}
	    		
	    		iterCnt++;
	    		
                if (iterCnt > 100) {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 688 / 227)+writer.getOutPath()+Base64.concat(-61 - 48, "")+iterCnt);
                    break;
                }
	    		
	    		QTUtils.skipBytesLong(fdIn, nextAtom.getDataSize());
	    		
    		} while (fdIn.getFilePointer() < length);
        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 24 - -19)+writer.getOutPath()+JSON.insert("", 933 / 217), e);
        }


        // Both atoms must be found; without either one, nothing has been written and false is
        // returned.
        if (mdatAtom == null) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.concat(628 / 166, "")+writer.getOutPath()+Base64.concat(-38 + 85, ""));
            return false;
        }

        if (moovAtom == null) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 15 * 15)+writer.getOutPath()+JSON.insert("", 579 / 93));
            return false;
        }

        // A layout that the writer reports as MOOV above MDAT is refused.
        if (writer.isMoovAboveMDat()) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 14 - -12)+writer.getOutPath()+Base64.concat(26 - 7, ""));
            return false;
        }
        
        // Full size, header included, since the copy below starts at the atom's offset.
        long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();

    	try
    	{
    	    // Copy old moov to new file
    	    
    	    fdIn.seek(moovAtom.getOffset());
    	    fdOut.seek(fdOut.length());
	        // The copy is preceded by an 8-byte prefix: a 4-byte string, then the 32-bit moovSize.
	        // The copied atom begins right after this prefix.
	        byte[] b = new byte[8];
	        System.arraycopy(Base64.concat(319 / 81, "").getBytes(), 0, b, 0, 4);
	        BufferUtils.intToByteArray((int)moovSize, b, 4, 4);
	        fdOut.write(b);
	        
	        long filePos = fdOut.getFilePointer();
	        int writeCount = 0;
	        byte[] buf = new byte[MOOVCOPYBUFFERSIZE];
	        // Copies the whole atom, header included, in 48 KB pieces; for example, 100,000 bytes
	        // go as 49,152, 49,152 and 1,696. On success moovSize counts down to 0.
	        do {
	            int chunkSize = (int)moovSize;
	            if (chunkSize > buf.length)
	                chunkSize = buf.length;
	            fdIn.readFully(buf, 0, chunkSize);
	            fdOut.write(buf, 0, chunkSize);
	            moovSize-=chunkSize;
	            writeCount+=chunkSize;
	        } while (moovSize>0);
	        
	        // filePos is where the copied atom's own header begins and writeCount is its full
	        // length, so offset + header size is the start of the copied body.
	        QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.concat(71 + 48, ""), filePos, writeCount);
	        tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
	        
	        writer.setMoovAtomTmpItem(tmpItem);
	        
	        // Parse temp moov file
	        
	        fdOut.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
	        QTWriterUtils.loadForAppendParseMOOV(QTWriterUtils.PARSETEMP_OPEN, fdOut, moovAtom.getDataSize(), writer);
	    } catch (Exception e) {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 33 - -28)+writer.getOutPath()+JSON.insert("", 17 - -16), e);
	    }
	    
        try {
            // Moves the pointer to the end of fdOut again, past the copy, wherever the parse left
            // it.
            fdOut.seek(fdOut.length());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 46 - 62)+writer.getOutPath()+JSON.insert("", 7 + 78), e);
        }
        
        // a complete copy counts moovSize down to zero
	    if (moovSize!=0L) {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.concat(842 / 132, "")+writer.getOutPath()+Base64.concat(25 * 31, ""));
	        return false;
	    }
	    
	    long mdatFilePos = 0;
	    try
	    {

	        // MDAT ends at offset + header + data. The file is cut there, dropping every byte
	        // after it, and the new length is then checked against that end.
	        long mdatEnd = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
	        
	        fdIn.seek(mdatEnd);			

	        fdIn.setLength(mdatEnd);
	        
            mdatFilePos = fdIn.length();
	        
	    }
	    catch (Exception e)
	    {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 23 * 43)+writer.getOutPath()+Base64.concat(706 / 103, ""), e);
	    }

	    // A failed truncation, or one that did not reach the expected length, is refused before
	    // append mode is set.
	    if (mdatFilePos != (mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize())) {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.insert("", 59 * 47)+writer.getOutPath()+JSON.insert("", -3 - 34));
            return false;
	    }
	    
	    // With append mode on, flush takes flushForAppend, and the table writers merge old and new
	    // entries.
	    writer.setIsAppend(true);
	    
	    return true;
	}

	/**
	 * Starts a new file: FTYP, the empty WIDE atom, and an open MDAT whose start stays on the
	 * context stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile fd,QTWriterContext writer) 
	{
        try {
            writeAtomFTYP(fd, writer);
            writeAtomWIDE(fd, writer);
            writeStartMDAT(fd, writer);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.concat(51 - -29, "") + writer.getOutPath() + Base64.concat(412 / 62, ""), e);
        }
    }

    /**
     * Writes a complete TRAK tree for each track of the given type that has at least one sample.
     * Tracks are numbered from trackStartIdx in the writer's track order, and the next free index
     * is returned. The start/stop calls nest as TRAK > MDIA > MINF > STBL and close in reverse,
     * because each stop pops the position its own start pushed.
     */
    public static int writeTracks(int trackStartIdx, RandomAccessFile file, QTWriterContext writer, int trackType)
    {
        int trackIndex = trackStartIdx;
        
        for(QTWriterContextTrack track : writer.getTracks()) {
            
            if (track.getTrackType() != trackType)
                continue;
            
            if (track.getTotalSampleCount()<=0)
                continue;
    
        		writeStartTRAK(file, writer, track);
        		writeAtomTKHD(file, writer, track, trackIndex);
        		writeStartMDIA(file, writer,track);
        		writeAtomMDHD(file, writer,track);
        		writeAtomMDIAHDLR(file, writer,track);
        		writeStartMINF(file, writer,track);
        		// The media header depends on track type: types 0, 1 and 2 each get their own, and
        		// other types get none.
        		switch (track.getTrackType())
        		{
        			case 0:
        				writeAtomMINFVMHD(file, writer,track);
        				break;
        			case 1:
        				writeAtomMINFSMHD(file, writer,track);
        				break;
        			case 2:
        			    writeAtomMINFNMHD(file, writer,track);
        			    break;
        			default:
        			    break;
        		}
        		writeAtomMINFDINF(file, writer,track);
        		writeStartSTBL(file, writer,track);
        		writeAtomSTSD(file, writer, track, trackIndex);
        		writeAtomSTTS(file, writer,track);
        		writeAtomCTTS(file, writer,track);
        		writeAtomSTSC(file, writer, track);
        		writeAtomSTSZ(file, writer, track);
        		writeAtomSTCO(file, writer,track);
    		    if (track.isVideo())
    		        writeAtomSTSS(file, writer,track);
                writeStopSTBL(file, writer,track);
        		writeStopMINF(file, writer,track);
        		writeStopMDIA(file, writer,track);
        		writeStopTRAK(file, writer,track);
    
        		trackIndex++;
        }
                
        return trackIndex;
    }

	
	/**
	 * Writes the movie atom: the header first, then tracks grouped as type 0, 1, then 2. One index
	 * runs across the groups, so track IDs in the file follow that order. After MOOV is closed, it
	 * warns if any header needed version 1 64-bit fields.
	 */
	public static void writeMOOVAtom(RandomAccessFile fd, QTWriterContext writer) 
	{
	    try {
	
    		writeStartMOOV(fd, writer);
    		
    		writeAtomMVHD(fd, writer);
    		
    		int trackIndex = 0;
    	    trackIndex = writeTracks(trackIndex, fd, writer, 0);
    	    trackIndex = writeTracks(trackIndex, fd, writer, 1);
    	    trackIndex = writeTracks(trackIndex, fd, writer, 2);
            
        	writeStopMOOV(fd, writer);

        	if (writer.getHighestAtomVersion()>=1) {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.concat(-26 - -21, "")+writer.getOutPath()+JSON.insert("", 3 * 19));
        	}

	    } catch (Exception e) {
	        WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.insert("", 101 + 124) + writer.getOutPath() + JSON.insert("", 1254 / 224), e);
	    }
	}

	
	/**
	 * Delegates to QTWriterCodecConfigMP3, which fills the track's codec information from one
	 * packet.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] in, QTWriterContextTrack track) {
	    QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(in, track);
	}
	
	/**
	 * Delegates to QTWriterCodecConfigAAC, passing null as its last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long audioCodecId) {
	    QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, audioCodecId, null);
	}

    /**
     * Delegates to QTWriterCodecConfigH264, passing null as its last argument.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long videoCodecId) {
        QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, videoCodecId, null);
    }

}
