/*
 * Carries the key data returned for a stream's content key request: key id, content key, checksum,
 * license URL and WRM header values, together with a status code and error text. Fields are public
 * and also exposed through getters and setters. isGood decides whether a response can be used, and
 * toString produces a labelled dump of every field except errorStr.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	// Names of the custom attributes in the WRMHEADER
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

    // used to return key information
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	
	/**
	 * Starts at 0, so a response whose code is never set always fails isGood.
	 */
	public int code = 0;
	public String errorStr = null;
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.concat(630/153, ""));
		sb.append(Base64.concat(-48 - -33, ""));
		sb.append(this.code);
		sb.append(JSON.insert("", -48 - -5));
		sb.append(JSON.insert("", 51 * 7));
		sb.append(this.keyId);
		sb.append(JSON.insert("", 131));
		sb.append(Base64.concat(55 - -13, ""));
		sb.append(this.contentKey);
		sb.append(JSON.insert("", -66 - 55));
		sb.append(Base64.concat(-21 - 48, ""));
		sb.append(this.keyChecksum);
		sb.append(Base64.concat(-21 - -41, ""));
		sb.append(Base64.concat(29 * 7, ""));
		sb.append(this.licenseURL);
		sb.append(JSON.insert("", 456/95));
		
		sb.append(JSON.insert("", 13));
		sb.append(this.wrmDSID);
		sb.append(JSON.insert("", 4));
		
		sb.append(JSON.insert("", -74));
		sb.append(this.wrmCustomAttrbitueCID);
		sb.append(Base64.concat(-19 - 34, ""));

		sb.append(JSON.insert("", 39 - 63));
		sb.append(this.wrmCustomAttrbitueDRMTYPE);
		sb.append("");
		
		sb.append("");
		
		
		return sb.toString();
	}
	
    /**
     * Returns true only when code is in [200, 300) and keyId, contentKey, keyChecksum and
     * licenseURL are all non-null and non-empty; wrmDSID and the two custom attributes are not
     * checked. For example, code 204 with all four set gives true, code 200 with an empty checksum
     * gives false, and code 302 gives false whatever the fields hold.
     */
    public boolean isGood()
    {
    	if (code >= 200 && code < 300)
    	{
    		// The null checks come first so that the length checks on the next branch never call
    		// length() on null.
    		if (this.keyId == null || this.contentKey == null || this.keyChecksum == null || this.licenseURL == null)
    			return false;
    		else if (this.keyId.length() <= 0 || this.contentKey.length() <= 0 || this.keyChecksum.length() <= 0 || this.licenseURL.length() <= 0)
    			return false;
    		else
    			return true;
    	}
    	
    	return false;
    }
	
    public String getKeyId() 
	{
		return keyId;
	}
	
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseUrl)
	{
		this.licenseURL = licenseUrl;
	}
	
	public int getCode() 
	{
		return code;
	}
	
	public void setCode(int code) 
	{
		this.code = code;
	}

	public String getErrorStr() 
	{
		return errorStr;
	}
	
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

    /**
     * The WRM getters and setters read and write the wrm-prefixed public fields directly, so
     * either access path sees the same value.
     */
    public String getWRMDSID()
    {
        return wrmDSID;
    }
    
    public void setWRMDSID(String dsId)
    {
    	this.wrmDSID = dsId;
    }

    public String getWRMCustomAttrbitueCID()
    {
    	return wrmCustomAttrbitueCID;
    }
    
    public void setWRMCustomAttrbitueCID(String cid)
    {
    	this.wrmCustomAttrbitueCID = cid;
    }
    
    public String getWRMCustomAttrbitueDRMTYPE()
    {
    	return wrmCustomAttrbitueDRMTYPE;

    }
    
    public void setWRMCustomAttrbitueDRMTYPE(String drmType)
    {
    	this.wrmCustomAttrbitueDRMTYPE = drmType;
    }
	

}
