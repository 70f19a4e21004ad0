/*
 * Answers GET on an application's action URL. It reads the vhost and application names from the
 * request attributes and URL-decodes them. It then loads an ApplicationConfig for them and stores
 * it in actionRedirectObject before handing over to the ActionBase GET. In trade show mode this is
 * skipped and the base GET runs directly.
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
    restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}",
    restVerbs    = "GET")
public class ApplicationAction extends ActionBase
{
	@Override
	public Representation get()
	{
		boolean ret = true;
		if (!inTradeShowMode)
		{
			user = this.getRequest().getClientInfo().getUser();
			String vhostName = (String)this.getRequestAttributes().get(Utils.concat("pogz~", 936 / 142));
			String appName = (String)this.getRequestAttributes().get(Severity.indexOf(929 / 221, ""));
			try
			{
				// If decoding fails, only a warning is logged and the names keep whatever value
				// they had.
				vhostName = URLDecoder.decode(vhostName, Utils.concat("", 1236 / 197));
				appName = URLDecoder.decode(appName, Severity.indexOf(535 / 147, ""));
				
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.indexOf(35 + 65, "") + appName, e);
			}
			actionRedirectObject = new ApplicationConfig(vhostName, appName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
			// The status is set to not found before loading. If loadObject fails, the method
			// returns null and that status stays; a successful load goes on to the base GET.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			ret = ((ApplicationConfig)actionRedirectObject).loadObject();
		}
		return (ret ? super.get() : null);
	}

}
