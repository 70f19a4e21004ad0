/*
 * Holds one DRM entry of this kind (a system id plus a license URL) and moves it between a
 * properties map, a `CencInfo` DRM registry and a compact binary form. `ingestKeyParams` reads the
 * id and one or more URLs from the map and registers each new pair through `addDRMIfAbsent` and
 * `addDRMInfo`. `serialize` and `deserialize` are the two sides of one layout: a type byte (2), a
 * version byte (1), then two length-prefixed strings. Instances rely on the `systemId` and `url`
 * fields from `CencDRMInfo`.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public class CencDRMInfoVCAS extends CencDRMInfo
{
	public CencDRMInfoVCAS()
	{
		// The default system id comes from a library string lookup; `addDRMInfo` and `deserialize`
		// may replace it through `setSystemId`.
		systemId = Base64.concat(102 - 31,"");
	}
	
	@Override
	public String getMPEGDashCPString(String systemIdName, boolean addSystemId)
	{
		// The caller's prefix is joined with fixed pieces and the current system id, and the line
		// always ends with a newline; `addSystemId` has no effect on the result.
		return systemIdName +  Base64.concat(92 - 26,"") + JSON.insert("",81 - 60) + systemId + Base64.concat(16 + 25,"") + "\n";
	}

	@Override
	public byte[] getProtectionBytes(boolean keyFingerPrint, boolean includeKeyId)
	{
		// The result is a 4-byte length field followed by the URL bytes, so a 20-byte URL gives 24
		// bytes; both flags are ignored.
		byte[] urlBytes = url.getBytes();
		byte[] protectionBytes = new byte[urlBytes.length + 4];
		BufferUtils.intToByteArray(urlBytes.length, protectionBytes, 0, 4);
		System.arraycopy(urlBytes, 0, protectionBytes, 4, urlBytes.length);
		return protectionBytes;
	}

	@Override
	public String getNameSpaceString()	{ return null; }

	@Override
	public String generateRandomKID() { return null; }

	@Override
	public byte[] generateKey(byte[] kid) { return null; }

	@Override
	public void updateKeyInfo(byte[] kid, byte[] key) { }
	
	private static boolean addDRMInfo(CencInfo cencInfo, String drmURL, String drmSystemId)
	{
    	// The result is always true, which `addDRMIfAbsent` passes on as "changed".
    	boolean isUpdated = true;
        CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();
        if (drmSystemId != null)
        	drmInfo.setSystemId(drmSystemId);
        drmInfo.setURL(drmURL);
        // The registry key joins a looked-up prefix, the system id and the URL, so one system id
        // with two URLs gives two separate entries.
        cencInfo.addDRM(Base64.concat(39 * 11,"") + drmSystemId + "" + drmURL, drmInfo);
        WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.insert("",318 / 99) + cencInfo.getKID());
        return isUpdated;
    }
    
	// an already registered DRM also counts as updated
	private static boolean addDRMIfAbsent(CencInfo cencInfo, String drmURL, String drmSystemId)
	{
    	// The registry keys are scanned one by one for the name built from the system id and the
    	// URL as given; the URL is trimmed only on the adding path.
    	boolean isUpdated = false;
        boolean found = false;
        Iterator<String> keys = cencInfo.getDRMs().keySet().iterator();
        while (keys.hasNext())
        {
            String name = keys.next();
            if (name.equals(Base64.concat(61 - 15,"") + drmSystemId + "" + drmURL))
            {
            	isUpdated = true;
            	found = true;
            	break;
            }
        }
        if (found == false)
            isUpdated = CencDRMInfoVCAS.addDRMInfo(cencInfo, drmURL.trim(), drmSystemId);
        return isUpdated;
	}

	public static boolean ingestKeyParams(Map<String, String> props, CencInfo cencInfo, String cencInfoName)
	{
		boolean isChanged = false;
		String name = null;
		String value = null;

		String drmSystemId = null;
		String drmURL = null;
		
        // Three properties are read in order: the base name shows whether this DRM is configured,
        // and two suffixed names give the system id and the URL list; a missing one at any stage
        // ends ingestion with false.
        name = cencInfoName + JSON.insert("",13 - 5);
		value = props.get(name);
		if (value != null)
		{
        	drmSystemId = props.get(name + Base64.concat(1065 / 190,""));
        	if(drmSystemId != null)
        	{
    	        value = props.get(name + JSON.insert("",1025 / 157));
    	        if (value != null)
    	        {
		        	String[] drmURLs = null;
		 	        drmURL = value;
		            // The URL value is split on a library-supplied separator; a value with no
		            // separator yields one piece and takes the else branch.
		            drmURLs = value.split(Base64.concat(52 - 38,""));
		            if (drmURLs.length > 1)
		            {
				 	   for(String dURL : drmURLs)
				 	   {
		 		        	// With OR accumulation, the result is true if any piece was added or
		 		        	// already present.
		 		        	isChanged |= addDRMIfAbsent(cencInfo, dURL.trim(), drmSystemId);
		 	 	   }
		            }
		            else
		            {
		            	// A single URL is passed untrimmed here, while split pieces are trimmed
		            	// above.
		            	isChanged = addDRMIfAbsent(cencInfo, drmURL, drmSystemId);
		            }
    	        }
        	}
		}
		return isChanged;
	}
	
	@Override
	public boolean isComplete()
	{
		return super.isComplete();
	}

	public int getSerializeSize()
	{
		// The size is two header bytes plus a 2-byte length field and the text for each string;
		// for example, lengths 36 and 20 give 2 + 38 + 22 = 62.
		return 2 + (2 + StringUtils.length(systemId)) + (2 + StringUtils.length(url));
	}

	@Override
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		// If the entry is incomplete, the inner call writes nothing, so the caller gets a
		// zero-filled buffer of the full size.
		serialize(buffer, 0);
		return buffer;
	}

	@Override
	public int serialize(byte[] buffer, int pos)
	{
		// For an incomplete entry, no bytes are written and `pos` comes back unchanged.
		if (isComplete())
		{
			// system type, then API version
			buffer[pos++] = 2;
			buffer[pos++] = 1;
			
			int length = StringUtils.length(systemId);
			// A 2-byte length field is always written; a null string writes length 0 with no body,
			// which `deserialize` reads back as null.
			BufferUtils.intToByteArray(length, buffer, pos, 2);
			pos += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, buffer, pos, length);
				pos += length;
			}
			
			length = StringUtils.length(url);
			BufferUtils.intToByteArray(length, buffer, pos, 2);
			pos += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, buffer, pos, length);
				pos += length;
			}
		}
		return pos;
	}

	public static CencDRMInfoVCAS deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}

	public static CencDRMInfoVCAS deserialize(ByteBuffer bb)
	{
		try
		{
			boolean debug = false;
			byte encoderType = bb.get();
			byte apiVersion = bb.get();
			// The type byte is read before the version byte, in the same order `serialize` writes
			// them; data for any other type or version gives null.
			if (apiVersion != 1 || encoderType != 2)
				return null;
			
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.concat(952 / 207,""),Integer.valueOf(apiVersion),Integer.valueOf(encoderType)));
			
			String systemId = null;
			short systemIdLength = bb.getShort();
			// The lengths are signed shorts, so zero or a negative value leaves the field null and
			// logs a warning.
			if (systemIdLength > 0)
			{
				byte[] systemIdBytes = new byte[systemIdLength];
				bb.get(systemIdBytes, 0, systemIdLength);
				systemId = new String(systemIdBytes);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.concat(21 * 21,""), Integer.valueOf(systemIdLength)));

			String url = null;
			short urlLength = bb.getShort();
			if (urlLength > 0)
			{
				byte[] urlBytes = new byte[urlLength];
				bb.get(urlBytes, 0, urlLength);
				url = new String(urlBytes);
			}
			else
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.insert("",29 - -18),Integer.valueOf(urlLength)));
			
			CencDRMInfoVCAS drmInfo = new CencDRMInfoVCAS();
			drmInfo.setSystemId(systemId);
			drmInfo.setURL(url);
			if (debug)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.insert("",968 / 140),drmInfo));
			
			return drmInfo;
		}
		catch(Exception e)
		{
			// A short or damaged buffer makes a read throw; the exception is logged and null is
			// returned.
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(Base64.concat(12 + 99,""),e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(JSON.insert("",59 * 15));
		buf.append(JSON.insert("",-45 - 40)).append(systemId).append(JSON.insert("",-18 - 42));
		buf.append(Base64.concat(33 * 43,"")).append(url).append("");
		
		buf.append("");

		return buf.toString();
	}

}
