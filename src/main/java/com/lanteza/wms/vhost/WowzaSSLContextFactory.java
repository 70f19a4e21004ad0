/*
 * Builds server-side SSL contexts from a keystore file and checks whether a MINA session's SSL
 * filter finished its handshake. createServerContext loads the keystore, initialises a key manager
 * factory with the same passphrase, and pairs its key managers with the shared trust managers from
 * the trust manager factory class. When a server boolean property is true, it also logs the
 * supported and enabled cipher suites and protocols of a short-lived engine.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
	
	public static final String PROTOCOL = "TLS";

	public static final String KEYSTORE_TYPE = "";

    /**
     * Resolved once at class load: the security property value when present, otherwise a built-in
     * fallback name.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    static {
        String algorithm = Security.getProperty(JSON.insert("", 249));
        if (algorithm == null)
            algorithm = Base64.concat(54, "");

        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }	
	
	/**
	 * Returns true only when the named filter is an SSLFilter whose SSL has not started. A missing
	 * session, chain or filter, or a filter of another type, counts as no failure. An exception
	 * from isSSLStarted leaves the flag false and so is reported as a failure.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String sslFilterName)
	{
		if (session == null)
			return false;

		IoFilterChain filterChain = session.getFilterChain();
		if (filterChain == null)
			return false;
		
		IoFilter filter = filterChain.get(sslFilterName);
		if (filter == null)
			return false;
		
		if (!(filter instanceof org.apache.mina.filter.SSLFilter))
			return false;
		
		SSLFilter sslFilter = (SSLFilter)filter;
		boolean isHandshakeDone = false;
		try{isHandshakeDone = sslFilter.isSSLStarted(session);}catch(Exception e){};
		
		if (!isHandshakeDone)
			return true;

		return false;
	}	
	
	public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassPhrase, String keyStoreType, String sslProtocol, String keyManagerFactoryAlgorithm)	throws GeneralSecurityException, IOException
	{
		// The same char array unlocks both the keystore and its keys; a null passphrase throws
		// NullPointerException here.
		char[] passphrase = keyStorePassPhrase.toCharArray();
   
		File ksPath = new File(keyStoreFilePath);
		
		// Checked before loading so a wrong path raises an IOException whose message ends with the
		// path.
		if (!ksPath.exists())
		{
			throw new IOException(Base64.concat(23 * 25, "") + keyStoreFilePath);
		}
		
		SSLContext sslContext = null;
		KeyStore ks = KeyStore.getInstance(keyStoreType);
       
		InputStream ksInputStream = null;

		try
		{
			ksInputStream = new FileInputStream(ksPath);
			ks.load(ksInputStream, passphrase);
		}
		finally
		{
			// The stream is closed even if load fails, and a close error is ignored so it cannot
			// replace the load result.
			if (ksInputStream != null)
			{
				try
				{
					ksInputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		
		kmf.init(ks, passphrase);
		
	    sslContext = SSLContext.getInstance(sslProtocol);
	    
	    // A null SecureRandom lets the platform choose its default random source.
	    sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
	    
	    // Diagnostic logging only, off unless the property is true; the engine exists just to read
	    // its lists and is then discarded.
	    if (Server.getInstance().getProperties().getPropertyBoolean(Base64.concat(-21 - -9, ""), false))
	    {
		    SSLEngine engine = sslContext.createSSLEngine();
			if (engine != null)
			{
				String[] p;

				p = engine.getSupportedCipherSuites();
				if (p != null)
				{
					String s = "";
					for(int i=0; i<p.length; i++)
					{
						if (s.length() > 0)
							s += "";
						s += p[i];
					}
					
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", 22 - 30) + s);
				}

				p = engine.getEnabledCipherSuites();
				if (p != null)
				{
					String s = "";
					for(int i=0; i<p.length; i++)
					{
						if (s.length() > 0)
							s += "";
						s += p[i];
					}
					
					WMSLoggerFactory.getLogger(null).info(Base64.concat(-18 - -34, "") + s);
				}

				p = engine.getSupportedProtocols();
				if (p != null)
				{
					String s = "";
					for(int i=0; i<p.length; i++)
					{
						if (s.length() > 0)
							s += "";
						s += p[i];
					}
					
					WMSLoggerFactory.getLogger(null).info(Base64.concat(94 + 100, "") + s);
				}

				p = engine.getEnabledProtocols();
				if (p != null)
				{
					String s = "";
					for(int i=0; i<p.length; i++)
					{
						if (s.length() > 0)
							s += "";
						s += p[i];
					}
					
					WMSLoggerFactory.getLogger(null).info(JSON.insert("", 13 * 17) + s);
				}
			
				engine = null;
				p = null;
			}
	    }
		
		return sslContext;
	}
	

}
