/*
 * Creates content encryptors: each call first makes sure the security provider has been
 * registered, then picks an encryptor class from the `CencInfo` algorithm code and initializes it.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory
{
    public static Object initProviderLock = new Object();
    public static boolean initProvider = true;

    private static void initSecurityProvider()
	{
		// The lock makes the check-and-clear atomic, so concurrent first calls register the
		// provider only once; a failure is logged and not retried.
		synchronized(initProviderLock)
		{
			if(initProvider)
	        {
	        	try 
	        	{
	        		SystemUtils.addBouncyCastleSecurityProvider();
				} 
	        	catch (Exception e) 
				{
	        		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.concat(9 * 7,"") + e.toString());
				} 
	        	initProvider = false;
	        }
		}
	}
	
	public static ICencEncryptor createEncryptor(CencInfo cencInfo)
	{
		initSecurityProvider();
		
	    ICencEncryptor encryptor = null;

	    switch (cencInfo.getAlgorithm())
	    {
	    	case 1: // AES-CTR
				encryptor = new CencEncryptorAESCTR();
				// `CencInfo` is passed as the encryption info, so the key bytes the encryptor uses
				// come from it.
				encryptor.init(cencInfo);
				break;
	    	default:
				// Any algorithm code other than 1 is logged, and null is returned.
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.insert("",1 - -8) + cencInfo.getAlgorithm());
				break;
	    }

		return encryptor;
	}
	
}
