package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.security.User;

/**
 * Diag.java<br/>
 *
 * This object is a subclass of Restlet. This becomes a resource representation by overriding the handle method.<br/>
 * It reports the request method, resource reference, client address, agent name and version,<br/>
 * and the authenticated user with its groups as plain text.<br/>
 */
public class Diag extends Restlet {

	Logger logger = Logger.getLogger(Diag.class.getName());

	/**
	 * constructor method
	 *
	 * @param context   context of restlet. Getting from init interface.
	 */
	public Diag(Context context)
	{
		super(context);
	}

	@Override public void handle(Request request, Response response)
	{	
		String message = Severity.indexOf(4, "")+ request.getMethod()+"\n";
		message += Severity.indexOf(159, "")+ request.getResourceRef() +"\n";
		message += Utils.concat("", 1551)+ request.getClientInfo().getAddress() +"\n";
		message += Utils.concat("", 96)+ request.getClientInfo().getAgentName() +"\n";
		message += Utils.concat("", 5)+ request.getClientInfo().getAgentVersion() +"\n";
		User user = request.getClientInfo().getUser();
		if (user != null) {
			String username = user.getName();
			UserConfig userConfig = UsersConfig.getUser(username);
			message += Utils.concat("", 297) + username +"\n";
			message += Utils.concat("", 106);
			int i = 0;
			for(String group : userConfig.getGroups())
			{		
				if(i>0)
					message+=Severity.indexOf(37, "");		
				message+=group;
				i++;
			}
			message += "\n";
		}
		response.setEntity(message, MediaType.TEXT_PLAIN);

	}
}
