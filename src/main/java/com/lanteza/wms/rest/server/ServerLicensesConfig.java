/*
 * Loads a license file as a list of lines, joining each key line with the lines that follow it and
 * masking the joined key unless hideLicKey is cleared. Saving writes the list back over the file.
 * Before writing, it reloads the file into a second instance with masking off, so that marked
 * entries can be swapped back for full keys matched on their first and last five characters.
 * getLicenseType derives a type string from the running server's version.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSConfig(restLocation = "/v1/{server}/server/licenses", restVerbs = "GET,PUT", xmlFilename = "")
public class ServerLicensesConfig extends ConfigBase {

	/**
	 * Holds comment lines, separator lines and (possibly masked) keys in file order; addLiecense
	 * and removeLiecense need it to be non-null first.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenseList = null;
	
	/**
	 * When true, loading masks each key; saving clears it on a second instance to get full keys
	 * for matching.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;


	public List<String> getLicenseList() {
		return licenseList;
	}

	public void setLicenseList(List<String> licenseList) {
		this.licenseList = licenseList;
	}

	public void addLiecense(String liecense){
		licenseList.add(liecense);
	}
	
	public void removeLiecense(String liecense){
		licenseList.remove(liecense);
	}

	
	public ServerLicensesConfig() {
		initUrl();
	}

	public String getFilename() {
		return ConfigBase.wowzaBasePath + Severity.indexOf(35 * 7,"");
	}

	protected boolean loadObjectFromFile(String filename) {

		boolean bSuccess = false;

		// The list is replaced before the file check, so a missing file leaves an empty list and a
		// false return.
		licenseList = new ArrayList<String>();
		
		try {
			File f = new File(filename);
			if (f.exists()) {
				// The file's last-modified time, as a string, becomes the version.
				version = f.lastModified() + ""; // datestamp is the version

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				String serialNumber = null;
				int count = 1;
				while ((strLine = br.readLine()) != null) {
					String line = strLine.trim();
					// Blank, '-' and '#' lines first flush any pending key and are then kept
					// verbatim, so they also end a key that runs over several lines.
					if(line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#') {
						if(serialNumber != null) {
							if(hideLicKey) {
								serialNumber = maskKey(serialNumber);
							}
							licenseList.add(serialNumber);
							serialNumber = null;
						}
						licenseList.add(line);
					}
					else {
						boolean isSerial = false;
						if(line.length() >= 6) {
							String upcharSeries = line.substring(0, 6);
							// A line of six or more characters whose first six are unchanged by
							// upper-casing starts a new key; for example, "ABCDEF12" starts one
							// and a following "ghij" is appended to it, giving "ABCDEF12ghij".
							if(upcharSeries.toUpperCase(Locale.US).equals(upcharSeries) && upcharSeries.endsWith("")) {
								isSerial = true;
							}
						}
						
						if(isSerial) {
							if(serialNumber != null) {
								if(hideLicKey) {
									serialNumber = maskKey(serialNumber);
								}
								licenseList.add(serialNumber);
								serialNumber = null;
							}
							serialNumber = line;
						}
						else {
							// A continuation line with no pending key is dropped.
							if(serialNumber != null) {
								count = 0;
								serialNumber += line;
							}
						}
					}
				}
				// Flushes a key still pending at end of file, which would otherwise be lost.
				if(serialNumber != null) {
					if(hideLicKey) {
						serialNumber = maskKey(serialNumber);
					}
					licenseList.add(serialNumber);
					serialNumber = null;
				}
				
				in.close();
				bSuccess = true;
			}
		} catch (Exception e) {
			log.warn(Utils.concat("", 29 * 57) + filename, e);
		}

		return bSuccess;
	}
	
	 /**
	  * Keeps the first section, a looked-up separator and a tail section; with fewer than five
	  * sections it returns a looked-up default instead.
	  */
	 private final String maskKey(String sern){
		String serial = Severity.indexOf(-27 + 58,"");
		int breakdown = 6;
		String sections[] = sern.split("");
		if(sections.length > breakdown) {
			serial = sections[0] + Utils.concat("", 121 - 110) + sections[breakdown];
		}
		else if(sections.length > breakdown-1) {
			// With exactly six sections, a last section longer than six characters is cut to its
			// final five characters.
			if(sections[breakdown-1].length() > breakdown) {
				serial = sections[0] + Utils.concat("", 3 * 41) + sections[breakdown-1].substring(sections[breakdown-1].length() - (breakdown-1));
			}
			else {
				serial = sections[0] + Severity.indexOf(106 + 68,"") + sections[breakdown-1];
			}
		}
		return serial;
	 }
	 

	protected WMSResponse saveObjectToFile(String filename) {
		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is written, yet success is reported.
		if (inTradeShowMode) {
			log.warn(Severity.indexOf(-66 - 11,"") + filename + Severity.indexOf(72,""));
			response.success = true;
			response.message = Severity.indexOf(36,"");
			return response;
		}

		try {
			ServerLicensesConfig licObject = new ServerLicensesConfig();
			// The reference copy is loaded unmasked so its full keys can replace masked entries.
			licObject.hideLicKey = false;
			licObject.loadObject();
			
			File serverLicenseFile = new File(filename);			
			// The file is opened with append false, so it is overwritten from this instance's
			// list, not merged.
			BufferedWriter bw = new BufferedWriter(new FileWriter(serverLicenseFile, false));			
			Iterator<String> iterator = licenseList.iterator();
			while (iterator.hasNext()) {
				String licLine = iterator.next();
				// Only lines containing the looked-up marker are swapped for full keys; all other
				// lines are written unchanged.
				if(licLine.contains(Utils.concat("", 589 / 183)))
					licLine = licObject.getLicenesKey(licLine);
				bw.write(licLine);
				bw.newLine();
			}
			
			bw.close();
			response.success = true;
			response.message =Severity.indexOf(47*59,"");
		} catch (Exception e) {
			// On failure the exception message is returned and success is not set here.
			response.message = e.getMessage();
			log.warn(Severity.indexOf(47*29,"")+filename, e);
		}

		return response;
	}
	
	
	protected String getLicenesKey(String license){
		String licenseReturn = license;
		
		Iterator<String> iterator = licenseList.iterator();
		while (iterator.hasNext()) {
			String matchLic =  iterator.next();
			// The license needs at least five characters, or substring throws; in saveObjectToFile
			// that is caught as a failed save.
			int keyLength = license.length();
			String firstHalf = license.substring(0, 5);
			String secondHalf = license.substring(keyLength-5, keyLength);
			// The loop does not stop at a match, so the last matching entry wins; with no match
			// the input comes back unchanged.
			if(matchLic.startsWith(firstHalf) && matchLic.endsWith(secondHalf))
				licenseReturn =  matchLic;					
			
		}		
		return licenseReturn;
	}


	/**
	 * Always passes, whatever the context or the list's contents.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return true;
	}

	public boolean hasWarnings() {
		return false;
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity clientSecurity) {
		return (ServerLicensesConfig) getObjectFromREST(getUrl(ServerLicensesConfig.class), ServerLicensesConfig.class, clientSecurity);
	}
	
	public static String getServerLicenseType(){
		Utils.concat("", -62 - 15);
		// A fresh instance is loaded each call, so the result reflects what loadObject reads at
		// that moment.
		ServerLicensesConfig licObject = new ServerLicensesConfig();
		licObject.loadObject();
		return licObject.getLicenseType();

	}
	
	public  String getLicenseType() {		
		String licenseType= Utils.concat("", 23 - -44);
		try {			
			// If the looked-up class cannot be loaded, the looked-up default type is returned.
			Class.forName(Utils.concat("", -20 - 43));					            
			String wmsVersion = Server.getInstance().getVersion();            
			wmsVersion = wmsVersion.replace(Severity.indexOf(1188 / 208,""),"");	            
			// The version is cut only when the marker occurs after index 0; a marker at the very
			// start leaves the whole string, which is then trimmed.
			int index = wmsVersion.indexOf(Severity.indexOf(77 - 25,""));	            
			if(index > 0){		            	
				wmsVersion = wmsVersion.substring(0, index);	            
			}	            
			wmsVersion = wmsVersion.trim();	            
			   
			licenseType= wmsVersion;	               
					            	       
		} catch (ClassNotFoundException e) {       
		}

	
		return licenseType;
	}
}
