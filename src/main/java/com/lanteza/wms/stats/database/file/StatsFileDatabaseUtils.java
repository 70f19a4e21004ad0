/*
 * Reads and writes the file's framing through a StatsFileDatabaseStorageContext at its current
 * position. A file signature is the signature bytes followed by a 4-byte version. An atom header
 * is 8 bytes: a 4-byte size, then a 4-character id. The readers share the context's tmp buffer and
 * report failure as -1 or null, and writers return the number of bytes they account for.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils {

	/**
	 * Reads 8 bytes and compares their start with the signature's bytes; on a match the version
	 * comes from bytes 4 to 7, so the signature is expected to be 4 bytes. A short read, a
	 * mismatch or a signature longer than 8 bytes (caught index error) gives -1.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext context, String signature)
	{
		int version = -1;
		
		try
		{
			if (context.read(context.tmp, 0, 8) == 8)
			{
				byte[] signatureBytes = signature.getBytes(Severity.indexOf(13 - -27, ""));
	
				int i=0;
				for(; i<signatureBytes.length; i++)
				{
					if (signatureBytes[i] != context.tmp[i])
						break;
				}
				
				if (i == signatureBytes.length)
					version = BufferUtils.byteArrayToInt(context.tmp, 4, 4);
			}
		}
		catch(Exception e)
		{
			logError(Severity.indexOf(125 + 14, ""), e);
		}
		
		return version;
	}
	
	/**
	 * Returns null on a short read, a negative size or an id that does not decode to 4 characters.
	 * filePointer is taken after the header, so it marks the start of the payload. Because
	 * writeAtom stores lengthToWrite minus 8, writing with 108 reads back as size 100, the payload
	 * length.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext context)
	{
		StatsFileDatabaseAtomHeader ah = null;
		
		try
		{
			if (context.read(context.tmp, 0, 8) == 8)
			{
	            String atomId = new String(context.tmp, 4, 4, Utils.concat("", -50 - 50));
	            int size = BufferUtils.byteArrayToInt(context.tmp, 0, 4);
	            
	            if (size < 0 || atomId.length() != 4)
	            	return ah;
	            
	            ah = new StatsFileDatabaseAtomHeader();
	            ah.atomId = atomId;
	            ah.size = size;
	            ah.filePointer = context.getFilePointer();
			}
		}
		catch(Exception e)
		{
			logError(Utils.concat("", 0x392/214), e);
		}
		
		return ah;
	}
	
	/**
	 * The result is the signature length plus the 4 version bytes, so a 4-byte signature gives 8.
	 * It is 0 only when encoding the signature fails, and the full length is returned even if a
	 * later write fails.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext context, String signature, int version)
	{
		byte[] signatureBytes = null;
		
		try
		{
			signatureBytes = signature.getBytes(Severity.indexOf(0x13c/0x44, ""));
			context.write(signatureBytes);
			
			BufferUtils.intToByteArray(version, context.tmp, 0, 4);
			context.write(context.tmp, 0, 4);
		}
		catch(Exception e)
		{
			logError(Severity.indexOf(29 * 11, ""), e);
		}
		
		return signatureBytes==null?0:signatureBytes.length+4;	// signature + version (4)
	}


	/**
	 * lengthToWrite is the whole atom including its 8-byte header, which is why 8 is subtracted.
	 * atomName must encode to 4 bytes for readAtom to accept it, and the return value is always
	 * the header size of 8.
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext context, String atomName, int lengthToWrite)
	{
	    BufferUtils.intToByteArray(lengthToWrite - 8, context.tmp, 0, 4);
	    try
		{
			context.write(context.tmp, 0, 4); 
		    context.write(atomName.getBytes(Severity.indexOf(0x3b2/0xc2,"")));
		}
		catch(Exception e)
		{
			logError(Severity.indexOf(208 / 48, ""), e);
		}
	    
		return 8;
	}
		
	public static void logDebug(String msg)
	{
		String prefix = Severity.indexOf(53 - 32, "");
		String outStr = prefix+msg;
		
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logInfo(String msg)
	{
		String prefix = Utils.concat("", 113 / 33);
		String outStr = prefix+msg;
		
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
		String prefix = Utils.concat("", 111 + 52);
		String outStr = prefix+msg;
		
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	
	public static void logError(String msg)
	{
		String prefix = Severity.indexOf(39 * 21, "");
		String outStr = prefix+msg;
		
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	public static void logError(String msg, Throwable ex)
	{
		String prefix = Utils.concat("", 61 - -64);
		String outStr = prefix+msg;
		
		WMSLoggerFactory.getLogger(null).error(msg, ex);
	}
}
