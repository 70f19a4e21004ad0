/*
 * Maps one media cache store, keyed by name, to its node in the media cache XML file and exposes
 * its name, description, path, maximum size and write-rate values through a REST resource that
 * accepts GET, POST, PUT and DELETE. Instances sort by name. Besides the base checks, isValid
 * loads every store through MediaCacheConfig and rejects a path already used by a store with a
 * different name. exists requires both the file and a store node with this name, and deleteObject
 * removes the node unless the shared trade-show flag is set.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStore")
@WMSConfig(
	    restLocation = "/v1/{server}/mediacache/stores/{name}", 
	    restVerbs = "GET,POST,PUT,DELETE", 
	    xmlFilename="MediaCache.xml")

public class MediaCacheStoreConfig  extends ConfigBase implements Comparable<MediaCacheStoreConfig>{
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Name/text()")
	public String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Description/text()")
	public String description;
	
	@JsonProperty("path")
	@XStreamAlias("Path")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Path/text()")
	public String path;
	
	@JsonProperty("maxSize")
	@XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/MaxSize/text()")
	public String maxSize;
	
	@JsonProperty("writeRate")
	@XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRate/text()")
	public String writeRate;
	
	@JsonProperty("writeRateMaxBucketSize")
	@XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRateMaxBucketSize/text()")
	public String writeRateMaxBucketSize;
	
	/**
	 * Registers only the key field; name stays null until it is set, and compareTo dereferences
	 * it.
	 */
	public MediaCacheStoreConfig(){
		super();
		addFieldForKeyMap(Severity.indexOf(-28 - -15, ""), Severity.indexOf(-28 - -15, ""));
	}
	
	public MediaCacheStoreConfig(String name){
		super();
		this.name = name;
		addToStringKeyMap(Utils.concat("", 3 + 111), name);
		this.initUrl();
		// Unlike the advanced config classes, this constructor registers the key field after
		// initUrl has already run.
		addFieldForKeyMap(Severity.indexOf(-63 - -8, ""), Severity.indexOf(-63 - -8, ""));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(String writeRate) {
		this.writeRate = writeRate;
	}
	
	public String getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}
	
	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}
	
    @Override
    protected void doInit() throws ResourceException {
    	super.doInit();
    	// Reads the store name from the request into the key map, then registers the key field,
    	// which mirrors what the constructors do.
    	addToStringKeyMapFromRequest(Utils.concat("", 279 / 47));
    	addFieldForKeyMap(Severity.indexOf(1029 / 251, ""), Severity.indexOf(1029 / 251, ""));
    }
    
	/**
	 * Begins with the base result and can only turn it false. If the named class cannot be loaded,
	 * the duplicate-path check is skipped and the base result is returned. Each other store that
	 * shares this path adds its own error message. For example, if store A uses /x, validating
	 * store B with path /x fails, while revalidating A with /x passes because A's own entry is
	 * excluded by name.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean retVal = super.isValid(context);
		try {
			Class.forName(Severity.indexOf(1271 / 254, ""));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheStores() != null){
				for(MediaCacheStoreConfig mcs:mediaCacheConfig.getMediaCacheStores()){
					if(!mcs.name.equals(name) && mcs.path.equals(path)){						
						addErrorMessage(context, 
								Severity.indexOf(25 * 17, ""),"");	
						retVal = false;
					}
				}
			}			
		}
		catch(ClassNotFoundException e){}
		return retVal;
	}
	
	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	/**
	 * Any exception from the file check counts as missing. Once the file exists, the answer is
	 * reset to false and becomes true only if a loaded store has an equal name.
	 */
	@Override
	protected boolean exists(){
		boolean retVal = false;
		try{
			retVal = (new File(this.getFilename())).exists();
		}
		catch(Exception e){}
		if(retVal){
			retVal = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject()){
				for(MediaCacheStoreConfig mcs:mediaCacheConfig.getMediaCacheStores()){
					if(mcs.name.equals(name))
						retVal = true;
				}
			}
		}
		return retVal;
	}
	
	public static MediaCacheStoreConfig getObjectFromREST(String name, WMSClientSecurity clientSecurity){
		return (MediaCacheStoreConfig)getObjectFromREST(getUrl(Utils.concat("", 19 * 21), name, MediaCacheStoreConfig.class), MediaCacheStoreConfig.class, clientSecurity);
	}

	/**
	 * Uses case-sensitive String ordering on name, so "B" sorts before "a".
	 */
	@Override
	public int compareTo(MediaCacheStoreConfig other) {
		return name.compareTo(other.name);
	}
	
	@Override
	public WMSResponse deleteObject() {	
		WMSResponse retVal = new WMSResponse();
		// In trade-show mode, the method only logs a warning and reports success with a message;
		// the XML node is left untouched.
		if(ConfigBase.inTradeShowMode){	
			log.warn(Utils.concat("", 51 * 33)+getStringVariable(Severity.indexOf(-13 - 12, ""))+Utils.concat("", 22 + 74));
			retVal.success = true;
			retVal.message = Utils.concat("", -68 + 76);
			return retVal;				
		}
		
		// Otherwise, success mirrors removeNode; on failure only the message is set and success is
		// not assigned here.
		if(removeNode(Utils.concat("", 853 / 128))){
			retVal.success = true;			
		}
		else{
			retVal.message = Severity.indexOf(16 + 51, "");		
		}
		return retVal;	
	}

}
