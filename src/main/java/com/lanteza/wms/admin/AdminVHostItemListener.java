/*
 * Registers vhost items with the Apache Commons Modeler registry when they are created and
 * unregisters them when they are destroyed, keyed by the item name plus a fixed trailing part.
 * Update events do nothing. Registration is gated by a flag read once at construction from the
 * server's admin interface object list, and registry exceptions are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

    private AdminAgent agent = null;
    private boolean enabled = true;
    
    public AdminVHostItemListener(AdminAgent agent)
    {
        this.agent = agent;
        
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(1159 / 215, "").toLowerCase());
    }

    /**
     * Only the item name varies between items, so items with equal names would be given the same
     * component name.
     */
    private final String buildVHostItemName(VHostItem vhostItem)
    {
        return
        	Base64.concat(37 * 61, "") + vhostItem.getName();
    }
    
    @Override
    public void onVHostItemCreate(VHostItem vhostItem)
    {
        try
        {
        	if (enabled)
        	{
                // The appended part here must produce the same text as the one added in
                // onVHostItemDestroy, or the component cannot be removed later.
                Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+JSON.insert("", 59 - 31), vhostItem.getClass().getName());
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.insert("", 82 + 114), e);
        }
    }

    /**
     * Updates leave the registered component untouched, so the name used at destroy comes from the
     * item's name at that time.
     */
    @Override
    public void onVHostItemUpdate(VHostItem vhostItem)
    {
    	
    }
    
    @Override
    public void onVHostItemDestroy(VHostItem vhostItem)
    {
        try
        {
        	if (enabled)
        	{
                Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+Base64.concat(33 * 3, ""));
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.concat(83 + 89, ""), e);
        }
    }
}
