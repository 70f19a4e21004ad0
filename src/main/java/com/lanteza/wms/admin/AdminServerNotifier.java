/*
 * Broadcasts JMX notifications about connection license limits through a lazily created single
 * instance. sendConnectionLicenseLimit gathers a client's vhost, application, instance, IP and
 * referrer into a ConnectionLicenseLimit and emits it with the caller's type string.
 * getNotificationInfo advertises the notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] {
				Base64.concat(29 * 41, ""),
				JSON.insert("", 43 + 123),
				Base64.concat(61 * 35, ""),
				Base64.concat(118 + 111, "")
		};
		
		// One info entry covers all four types, under a single notification class name and
		// description.
		MBeanNotificationInfo[] infos = new MBeanNotificationInfo[1];
		infos[0] = new MBeanNotificationInfo(types, Base64.concat(31 + 99, ""), "Wowza License Limit Notifier");
		return infos;
	}

	private int sequenceNumber = 0;
	public static AdminServerNotifier instance = null;
	
	public static AdminServerNotifier getInstance()
	{
		// Created on first use; later calls return the same object held in the public static
		// field.
		if (instance == null)
			instance = new AdminServerNotifier();
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		// A null client sends nothing.
		if (client != null)
		{
			ConnectionLicenseLimit clientInfo = new ConnectionLicenseLimit();
			clientInfo.setVhostName(client.getVHost().getName());
			clientInfo.setApplicationInstanceName(client.getAppInstance() != null?client.getAppInstance().getName():null);
			// Both names are guarded by the same getAppInstance check, so a client with no
			// application instance reports null for both.
			clientInfo.setApplicationName(client.getAppInstance() != null?client.getApplication().getName():null);
			clientInfo.setIpAddress(client.getIp());
			clientInfo.setReferrer(client.getReferrer());
			
			String clientText = clientInfo.toString();
			AdminServerNotifier mbean = AdminServerNotifier.getInstance();
			// The text is passed as the Notification source argument. sequenceNumber is
			// post-incremented, so the first notification carries 0, the next 1, and so on.
			mbean.sendNotification(new Notification(type, clientText, mbean.sequenceNumber++));
		}
	}
}
