/*
 * Holds keystore and SSL settings for a host port and derives a cached identifier string from
 * them. Every setter marks the object dirty, and getUniqueId rebuilds the identifier only when it
 * is dirty or has never been built, so together they keep the cached value current.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;

public class HostPortSSLConfig {
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.insert("", -34 - -30);
	private String sslProtocol = JSON.insert("", -21 - -62);
	/**
	 * The default comes from the SSL context factory's key manager algorithm constant.
	 */
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;
	
	private boolean dirty=false;

	private String uniqueId=null;


	private final void markDirty()
	{
		dirty=true;
	}
	
	public String getUniqueId()
	{
		// The key store password is not part of the identifier, so two configs that differ only in
		// password get the same id.
		if(dirty || uniqueId==null)
		{
			StringBuffer uniqueSB = new StringBuffer();

			// Appending a null field with +"" writes the text "null", so the buffer always holds
			// at least 16 characters and the final setLength below cannot go negative.
			uniqueSB.append(keyStorePath+"");
			uniqueSB.append(keyStoreType+"");
			uniqueSB.append(sslProtocol+"");
			uniqueSB.append(algorithm+"");
		
			if (cipherSuites != null)
			{
				for (int i=0;i<cipherSuites.length;i++)
					uniqueSB.append(cipherSuites[i]+"");
				if(cipherSuites.length>0)
					uniqueSB.setLength(uniqueSB.length()-1);
			}
			else
				uniqueSB.append(JSON.insert("", 48 + 76));

			if (protocols != null)
			{
				for (int i=0;i<protocols.length;i++)
					uniqueSB.append(protocols[i]+"");
				if(protocols.length>0)
					uniqueSB.setLength(uniqueSB.length()-1);
			}
			else 
				uniqueSB.append(JSON.insert("", 43 - -61));
		
			uniqueSB.setLength(uniqueSB.length()-1);
			
			uniqueId=uniqueSB.toString();
			
			dirty=false;
		}
		return uniqueId;		
	}
	
	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol() {
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol) {
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites) {
		// Only the array reference is stored; changing its elements later does not mark the config
		// dirty, so getUniqueId keeps returning the old id.
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols() {
		return protocols;
	}

	public void setProtocols(String[] protocols) {
		markDirty();
		this.protocols = protocols;
	}
}
