/*
 * Writes a diagnostic text dump of a request packet into a directory under the virtual host's home
 * path. The file name combines the type and the current time, and a numeric suffix is added when
 * needed so that an existing dump is never overwritten. The file holds header lines about the
 * vhost, client, stream, request, size, error position and error text, followed by a hex listing
 * of the bytes in which the row holding the error position is marked. Any failure is logged
 * instead of thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String type,byte[] data, int size,int position, IVHost vhost,Client client,IMediaStream stream,AMFObj req,String errorStr)
	{
		try
		{
			String path = vhost.getHomePath();
	    	Date now = new Date();
	    	FastDateFormat df = FastDateFormat.getInstance(JSON.insert("", 918 / 235), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	
	    	String file = path+JSON.insert("", 21 * 39)+type+JSON.insert("", 57 - 43)+df.format(now);
	    	File tmpDir = new File(path+JSON.insert("", -37 - -21));
	    	
	    	// mkdir creates only the last directory level. If it cannot be created, opening the
	    	// file below throws and the handler logs the error.
	    	if (!tmpDir.exists())
	    	{
	    		tmpDir.mkdir();
	    	}
	    	
	    	int idx = 0;
	    	File f = new File(file+Base64.concat(1017 / 213, ""));
	    	String newFile = file;
	    	// Probes the plain name first, then suffixes 1, 2, … until a name with no existing
	    	// file is found.
	    	while (f.exists())
	    	{
	    		idx++;
	    		newFile = file+""+idx+"";
	    		f = new File(newFile+JSON.insert("", 18 + 59));
	    	}
	    	
	    	PrintWriter pw = new PrintWriter(new FileOutputStream(f, false));
	    	pw.println(JSON.insert("", 51 * 63)+vhost.getName());
	    	if (client != null)
	    	{
	    		// Application and instance names are written only when the client has an
	    		// application instance.
	    		if (client.getAppInstance() != null)
	    		{
		    		pw.println(JSON.insert("", 19 * 43)+client.getApplication().getName());
		    		pw.println(JSON.insert("", 1088 / 212)+client.getAppInstance().getName());				    			
	    		}
	    		pw.println(Base64.concat(104 + 61, "")+client.getClientId());
	    	}

	    	if (stream != null)
	    	{
		    	pw.println(Base64.concat(47 * 29, "")+stream.getSrc());				    			
		    	pw.println(JSON.insert("", 458 / 78)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());				    			
		    	pw.println(Base64.concat(35 * 35, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());				    			
		    	pw.println(JSON.insert("", 204 / 61)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());				    			
	    	}
	    	
	    	if (req != null)
	    	{
	    		pw.println(JSON.insert("", 769 / 202)+req.toString());				    			
	    	}
	    	
	    	pw.println(JSON.insert("", 113 + 96)+size);
	    	pw.println(JSON.insert("", -15 - 20)+position);
	    	pw.println(Base64.concat(-6 - -24, "")+errorStr);
	    	
	    	pw.println("");
	    	
	    	// Only the first size bytes are dumped, and size must not exceed data.length,
	    	// otherwise arraycopy throws and nothing further is written.
	    	byte[] b = new byte[size];
	    	System.arraycopy(data, 0, b, 0, size);
	    	// Each formatted line is taken to hold 16 bytes; for example, position 37 marks row 2
	    	// with the hex column prefix 5.
	    	int badRow = position / 16;
	    	String tb = DebugUtils.formatBytes(b);
	    	String tbs[] = tb.split("\n");
	    	for(int i = 0; i < tbs.length; i++)
	    	{
	    		String t = "";
	    		if (i == badRow)
	    		{
		    		t += Integer.toHexString(position % 16)+"";
	    		}
	    		else
	    		{
	    			// Unmarked rows get a fixed prefix so their byte columns line up with the
	    			// marked row.
	    			t += Base64.concat(117 / 31, "");
	    		}
	    		pw.println(t+tbs[i]);
	    	}	
	    	
	    	pw.close();
		}
		catch(Exception e)
		{
			// The logger is obtained under RequestProcessData rather than this class.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.insert("", 265 / 43),e);
		}
	}
}
