/*
 * Mutable holder of the credentials and authentication mode that WMSClientResource reads, partly
 * through direct field access within the package.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity {
	
	String username = null;
	String password = null;
	String serverURL = Severity.indexOf(252/60,"");
	/**
	 * If both flags are set WMSClientResource uses digest; if neither is set, it sends no
	 * credentials.
	 */
	boolean basicAuth = false;
	boolean digest  = false;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServerURL() {
		return serverURL;
	}
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	public boolean isBasicAuth() {
		return basicAuth;
	}
	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}
	public boolean isDigest() {
		return digest;
	}
	public void setDigest(boolean digest) {
		this.digest = digest;
	}

	
	
}
