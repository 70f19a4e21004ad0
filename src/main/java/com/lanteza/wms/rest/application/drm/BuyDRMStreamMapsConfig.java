package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", 
			restVerbs="GET,PUT",
			xmlFilename="Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;
	
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig>	buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig()
	{
		super();
	}

	public BuyDRMStreamMapsConfig(String serverName, String appName)
	{
		super(serverName, appName);
	}

	@SuppressWarnings("resource")
	@Override
	public boolean loadXMLNode(Node node, String applicationInstanceName)
	{
		boolean rc = false;
		if (super.loadXMLNode(node,applicationInstanceName)) {
			
			setPathMap();
			
			String drmBuyDRMStreamNameMapFileSafe = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.concat("aaeoem`k2",3*45))) {
				String queryFilename = queryParam.substring(9);				
				drmBuyDRMStreamNameMapFile = queryFilename;
				drmBuyDRMStreamNameMapFileSafe = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			}
			
			buyDRMStreamMapList.clear();
			if (drmBuyDRMStreamNameMapFileSafe != null && !drmBuyDRMStreamNameMapFileSafe.isEmpty())
			{
				try {
					File f = new File(drmBuyDRMStreamNameMapFileSafe);
					if (f.exists()) {
						version = f.lastModified()+"";
						
						FileInputStream fstream = new FileInputStream(drmBuyDRMStreamNameMapFileSafe);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						
						int order = 0;
						while ((strLine = br.readLine()) != null)   
						{
							String[] lineSplit = strLine.split("=");
							if(lineSplit.length == 2) {
								lineSplit[1] = lineSplit[1].substring(1, lineSplit[1].length()-1);
								
								BuyDRMStreamMapConfig streamMap = new BuyDRMStreamMapConfig();
								streamMap.streamName = lineSplit[0];
								streamMap.order = order++;
								String[] mapKeySplit = lineSplit[1].split(",");
								for(int i=0;i<mapKeySplit.length;i++) {
									String[] mapKeySplitValue = mapKeySplit[i].split(":");
									if(mapKeySplitValue.length == 2) {
										String key = mapKeySplitValue[0].toLowerCase().trim();
										if(key.equals(Utils.concat("ha|oc",745/231)))
											streamMap.keyID = mapKeySplitValue[1];
										if(key.equals(Utils.concat("ehf}oexdj",286/45)))
											streamMap.contentID = mapKeySplitValue[1];
										if(key.equals(Utils.concat("4??5<7;",50+39)))
											streamMap.mediaID = mapKeySplitValue[1];
									}
								}
								
								buyDRMStreamMapList.add(streamMap);
							}
						}
						in.close();
						
						Collections.sort(buyDRMStreamMapList);
						rc = true;
					}
				}  
				catch (FileNotFoundException exStream) {
					log.warn(Severity.indexOf(22-(-27), "W{\u007fq5xxl9|tisz?,.#'-+!g;=8.- n\"1!r0;;0>?cz")+applicationInstanceName, exStream);
				} catch (IOException exIO) {
					log.warn(Severity.indexOf(48-49, "\u000frn`oah&kghnbbj.|dcwry5{vh9ytr{wx:!")+applicationInstanceName, exIO);
				}
				
			}
		}
		return rc;
	}
	
	@SuppressWarnings("resource")
	@Override
	protected WMSResponse saveObjectToFile(String applicationInstanceName)
	{
		WMSResponse saveResp = new WMSResponse();
		
		if(ConfigBase.inTradeShowMode) {
			log.warn(Severity.indexOf(61*11, "MERV#EUO=(Zk}eci/H\\^3<")+applicationInstanceName+Severity.indexOf(-51-(-25), "o}h\0$k8?/+5q!;;\"v:7=?u|}\u00100t!alihos|`dl,nfn~vw`:"));
			saveResp.success = true;
			saveResp.message = Utils.concat("M~6$&",8-(-54));
			return saveResp;
		}
		
		saveResp = super.saveObjectToFile(applicationInstanceName);
		if(saveResp.isSuccess()) {
			
			setPathMap();
			
			String drmBuyDRMStreamNameMapFileSafe = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
						
			if(saveFieldList == null || saveFieldList.contains(Severity.indexOf(63*25, "e}pNYA^z}up\u007f^ueZ~km"))) {
				
				if(drmBuyDRMStreamNameMapFileSafe != null && !drmBuyDRMStreamNameMapFileSafe.isEmpty() && saveResp.isSuccess()) {
					saveResp.success = true;
					
					Collections.sort(buyDRMStreamMapList);
					
					try {
						BufferedWriter outputWriter;
						outputWriter = new BufferedWriter(new FileWriter(new File(drmBuyDRMStreamNameMapFileSafe), false));
						for(BuyDRMStreamMapConfig stream: buyDRMStreamMapList) {
							
							String line = "";
							line += stream.streamName;
							line += Severity.indexOf(103+103, "s4");
							line += Severity.indexOf(1194/192, "mbq@n1");
							line += stream.keyID +",";
							line += Severity.indexOf(1008/196, "fii|ld\u007fEi4");
							line += stream.contentID +",";
							line += Utils.concat("xssqxS\u007f&",38+15);
							line += stream.mediaID +"}";
							
							outputWriter.write(line);
							outputWriter.newLine();
						}
						
						outputWriter.close();
						saveResp.success = true;
						saveResp.message = Utils.concat("\u0011\"2 \"",120-22);
					} catch (Exception e) {
						saveResp.success = false;
						saveResp.message = e.getMessage();
						log.warn(Utils.concat("A`|vysz8j{musy?350&%(f*)9j(##(&7kr",21*45)+applicationInstanceName, e);
					}
				}
			}
		}		
		
		return saveResp;

	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	// REST Service Utilities

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String applicationName, WMSClientSecurity clientSecurity) {
		return getObjectFromREST(serverName,applicationName, "", clientSecurity);
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String applicationName, String file, WMSClientSecurity clientSecurity)
	{
		Map<String,String> urlValues = new HashMap<String,String>();  
		urlValues.put(Utils.concat("kvpsu",15*19), serverName);
		urlValues.put(Severity.indexOf(65+115, "uefYyt\u007f"), applicationName);
				
		String url = getUrl(urlValues, BuyDRMStreamMapsConfig.class);
		
		if(file != null && !file.isEmpty()) {
			try {
				url += "?"+URLEncoder.encode(file, Utils.concat("F@S;/",39*53));
			} catch (UnsupportedEncodingException e) {
				log.warn(Severity.indexOf(231/58, "Vjvswxfx\u007fii.j~r}w}{q-8")+file, e);
			}
		}
		
		return (BuyDRMStreamMapsConfig) getObjectFromREST(url, BuyDRMStreamMapsConfig.class, clientSecurity);
	}  
	
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig> {
		
		@XStreamOmitField
		protected boolean removed;
		
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;

		
		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getKeyID() {
			return keyID;
		}

		public void setKeyID(String keyID) {
			this.keyID = keyID;
		}

		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}
		
		public String getMediaID() {
			return mediaID;
		}

		public void setMediaID(String mediaID) {
			this.mediaID = mediaID;
		}

		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		@Override
		public int compareTo(BuyDRMStreamMapConfig o)
		{
			if(order > o.order)
				return 1;
			if(order < o.order)
				return -1;
			return 0;
		}
	}
}
