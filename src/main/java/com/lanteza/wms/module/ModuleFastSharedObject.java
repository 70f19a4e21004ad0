/*
 * Applies a batch of property changes from one client call to shared objects, then forces the
 * affected clients to tick. Each key of the mixed array names a shared object and a property,
 * separated by a delimiter. Each value is set on that object in the persistent or non-persistent
 * set, chosen by the optional second argument. Clients of every changed object are gathered into a
 * set, and each gets one doIdle call after all updates, so no client is ticked twice.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
  public ModuleFastSharedObject()
  {
  }

  public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
    	Set<IClient> idleClients = new HashSet<IClient>();
    	Set<String> idleSharedObjects = new HashSet<String>();
    	
        AMFDataMixedArray parammap = (AMFDataMixedArray)params.get(PARAM1);
        boolean isPersistent = false;
        // The persistence flag is optional; without it getSharedObjects receives false.
        if (PARAM2 < params.size())
        	isPersistent = params.getBoolean(PARAM2);

        // The logger is kept only when info is enabled, though its messages go out at debug level.
        WMSLogger accessLogger = null;
        if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
        	accessLogger = WMSLoggerFactory.getLogger(null);

    	if (accessLogger!=null)
    		accessLogger.debug(Base64.concat(21 * 21, ""));

    	ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
    	int l = parammap.size();
    	String lastSONameKey="";
    	ISharedObject lastSharedObj = null;
        for (int i = 0; i < l; i++)
        {
          String propName = parammap.getKey(i);
          AMFData propVal = parammap.get(i);
          ISharedObject so = null;
          // Keys without the delimiter are skipped without any log.
          int delimeterPos = propName.indexOf("");
      	  if (delimeterPos>=0)
      	  {
      		 String SONameKey = propName.substring(0, delimeterPos);
      		 String SOPropName = propName.substring(delimeterPos + 1);
             
      		 // Caches the last lookup, so keys for objects A, A, B need two lookups rather than
      		 // three. A null result is cached too, so later adjacent keys for a missing object are
      		 // skipped without another lookup.
      		 if (SONameKey.equals(lastSONameKey))
      		 {
      			 so = lastSharedObj;
      		 }
      		 else
      		 {
      			 lastSONameKey = SONameKey;
      			 lastSharedObj = so = sharedObjects.get(SONameKey);
      		 }
      		 
      		 if (so != null)
      		 {
     		     if (accessLogger!=null)
           			accessLogger.debug(JSON.insert("", 47 * 35)+SONameKey+JSON.insert("", -32 - 31)+SOPropName+"");
      			so.setProperty(SOPropName, propVal);
      			
      			// Add clients to the idleClients list so they get force ticked
      			if (!idleSharedObjects.contains(SONameKey))
      			{
      				for(SharedObjectClient soClient : so.getClients())
      		        	idleClients.add(soClient.getClient());
      				
      				idleSharedObjects.add(SONameKey);
      			}
      		 }
      		 else
      		 {
     			if (accessLogger!=null)
     				accessLogger.debug(Base64.concat(54 - -61, "")+SONameKey+Base64.concat(11 * 57, "")+SOPropName+JSON.insert("", 1099 / 176));
      		 }
      	  }

        }
        
     	// force tick the idle clients
        for(IClient idleClient : idleClients) 
        {
        	// Casts to the concrete Client to reach doIdle; any other IClient implementation
        	// throws here, which ends the loop in the catch below.
        	Client tmpClient = (Client)idleClient;
        	if (accessLogger!=null)
        		accessLogger.debug(JSON.insert("", 93 + 27)+tmpClient.getClientId());
        	tmpClient.doIdle();
        }
    }
    catch (Exception e)
    {
      // An exception anywhere leaves the properties already set in place but ticks no clients.
      getLogger().error(Base64.concat(3 - -59, ""), e);
    }
  }
}
