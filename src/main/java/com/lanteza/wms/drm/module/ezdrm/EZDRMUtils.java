package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Key request to the PlayReady key service: HTTP GET with basic authorization; the answer is
// name=value lines (contentKey, keyId, keyChecksum, licenseURL)
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(serviceUrl).openConnection();
			// The same timeout, in milliseconds, bounds both connecting and reading.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			String auth = username + ":" + password;
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(auth.getBytes(StandardCharsets.UTF_8)));
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			EZDRMKeyResponse response = new EZDRMKeyResponse();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				int pos = line.indexOf('=');
				// Lines with no '=' or starting with '=' are skipped. Names match
				// case-insensitively, a later line overwrites an earlier one, and unknown names
				// are ignored.
				if (pos <= 0)
					continue;
				String name = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (name.equalsIgnoreCase("contentKey"))
					response.contentKey = value;
				else if (name.equalsIgnoreCase("keyId"))
					response.keyId = value;
				else if (name.equalsIgnoreCase("keyChecksum"))
					response.keyChecksum = value;
				else if (name.equalsIgnoreCase("licenseURL"))
					response.licenseURL = value;
			}
			reader.close();
			return response;
		}
		catch (Exception e)
		{
			// Network and read errors return null. The finally block disconnects in every case.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(e.toString(), e);
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
