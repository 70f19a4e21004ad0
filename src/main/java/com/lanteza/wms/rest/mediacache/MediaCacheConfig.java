/*
 * Maps the media cache settings of MediaCache.xml to a REST resource read with GET and written
 * with PUT. Each plain setting is bound by an XPath to an XML text node, and the stores and
 * sources lists are keyed by their Name elements. The parallel AutoValue fields hold suggested
 * values from the server's tuning handler and have no XPath or setter, so they are only reported.
 * loadObject fills them before handing off to the base class, and getObjectFromREST fetches an
 * instance from this class's URL.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Mediacache")
@WMSConfig(   
			restLocation ="/v1/{server}/mediacache",
			restVerbs="GET,PUT",
			xmlFilename="MediaCache.xml"
		)

public class MediaCacheConfig extends ConfigBase
{
    public MediaCacheConfig()
    {
        initUrl();
    }

    /**
     * Held as a String exactly as read from the text node, so no numeric parsing or range check
     * happens in this class.
     */
    @JsonProperty("writerThreadPoolSize")
    @XStreamAlias("WriterThreadPoolSize")
    @WMSXMLVariable(xpath="/Root/MediaCache/WriterThreadPool/PoolSize/text()")
    protected String  writerThreadPoolSize;

    /**
     * Suggested counterpart of writerThreadPoolSize. It has no XPath mapping and, in this class,
     * is assigned only in loadObject, so it stays null if that assignment is skipped.
     */
    @JsonProperty("writerThreadPoolSizeAutoValue")
    @XStreamAlias("WriterThreadPoolSize")
    protected String  writerThreadPoolSizeAutoValue;


    @JsonProperty("readAheadThreadPoolSize")
    @XStreamAlias("ReadAheadThreadPoolSize")
    @WMSXMLVariable(xpath="/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
    protected String  readAheadThreadPoolSize;

    @JsonProperty("readAheadThreadPoolSizeAutoValue")
    @XStreamAlias("ReadAheadThreadPoolSize")
    protected String  readAheadThreadPoolSizeAutoValue;

    
    @JsonProperty("maxPendingWriteRequestSize")
    @XStreamAlias("MaxPendingWriteRequestSize")
    @WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingWriteRequestSize/text()")
    protected String  maxPendingWriteRequestSize;

    @JsonProperty("maxPendingWriteRequestSizeAutoValue")
    @XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
    protected String  maxPendingWriteRequestSizeAutoValue;

  
    @JsonProperty("maxPendingReadAheadRequestSize")
    @XStreamAlias("MaxPendingReadAheadRequestSize")
    @WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
    protected String  maxPendingReadAheadRequestSize;

    @JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
    @XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
    protected String  maxPendingReadAheadRequestSizeAutoValue;

    
    /**
     * Bound to the MediaCacheStores element. Entries are identified by their Name child and
     * exposed under the key name; sources below follow the same scheme.
     */
    @JsonProperty("stores")
    @XStreamAlias("Stores")
    @WMSXMLList(xpath="/Root/MediaCacheStores",keyxpath="/MediaCacheStore/Name",keyName="name")
    protected List<MediaCacheStoreConfig> mediaCacheStores;

    @JsonProperty("sources")
    @XStreamAlias("Sources")
    @WMSXMLList(xpath="/Root/MediaCacheSources",keyxpath="/MediaCacheSource/Name",keyName="name")
    protected List<MediaCacheSourceConfig> mediaCacheSources;
    
    
    public String getWriterThreadPoolSize()
    {
        return writerThreadPoolSize;
    }

    public void setWriterThreadPoolSize(String writerThreadPoolSize)
    {
        this.writerThreadPoolSize = writerThreadPoolSize;
    }

    public String getReadAheadThreadPoolSize()
    {
        return readAheadThreadPoolSize;
    }

    public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize)
    {
        this.readAheadThreadPoolSize = readAheadThreadPoolSize;
    }

    public List<MediaCacheSourceConfig> getMediaCacheSources()
    {
        return mediaCacheSources;
    }

    public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources)
    {
        this.mediaCacheSources = mediaCacheSources;
    }

    public List<MediaCacheStoreConfig> getMediaCacheStores()
    {
        return mediaCacheStores;
    }

    public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores)
    {
        this.mediaCacheStores = mediaCacheStores;
    }

    
	public String getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public String getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getWriterThreadPoolSizeAutoValue()
	{
		return writerThreadPoolSizeAutoValue;
	}

	public String getReadAheadThreadPoolSizeAutoValue()
	{
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue()
	{
		return maxPendingWriteRequestSizeAutoValue;
	}

	public String getMaxPendingReadAheadRequestSizeAutoValue()
	{
		return maxPendingReadAheadRequestSizeAutoValue;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * This resource reports no warnings regardless of its values.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		// the auto values are only filled in when the class can be loaded
		try 
		{
			// Class.forName serves only as a presence check. On ClassNotFoundException the
			// AutoValue fields keep whatever they held before (null on a first load) and loading
			// continues.
			Class.forName(Utils.concat("",145));
			
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			// The tuning handler's numbers become strings by concatenation with an empty string,
			// so 4 becomes "4".
			writerThreadPoolSizeAutoValue = tuningHandler.getSuggestedMediaCacheThreadsWriterCount()+"";
			readAheadThreadPoolSizeAutoValue = tuningHandler.getSuggestedMediaCacheThreadsWriterCount()+"";
			maxPendingWriteRequestSizeAutoValue = tuningHandler.getSuggestedMediaCacheMaxPendingWriterRequestSize()+"";
			maxPendingReadAheadRequestSizeAutoValue = tuningHandler.getSuggestedMediaCacheMaxPendingReadAheadRequestSize()+"";
		
		} 
		catch (ClassNotFoundException e) 
		{
			
		}
		
		
		// The base class load runs after the AutoValue fields are set, and its result is this
		// method's result.
		return super.loadObject();

	}
	
	/**
	 * Casts the base class result, so it relies on the base returning an instance of the class it
	 * is given.
	 */
	public static MediaCacheConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheConfig) getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
	}
}
