/*
 * Attaches a notification listener to platform MBeans, but only when a boolean read reflectively
 * from a static field of a class loaded by name is true. setup first does that privileged read,
 * then checks and sets the static setupDone flag, so later calls return early. After that it
 * queries the platform MBean server by name pattern and registers one GCListener on each match
 * that is an instance of a named class. Every notification a listener receives prints one line to
 * standard output.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Static, so all callers share it; it is set before the verbose check, so a later call returns
	 * early even when the first call found the flag false.
	 */
	static boolean setupDone = false;
	
	static class GCListener implements NotificationListener
	{
        public void handleNotification(Notification n, Object hb)
        {
    		System.out.println(Base64.concat(455/101, ""));
        }
	}

	public static void setup()
	{
		System.out.println(Base64.concat(1272/185, ""));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The reflective read runs inside doPrivileged; a missing class, a missing field or denied
		// access falls through to false, so registration is skipped rather than failing.
		boolean verbose = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			 public Boolean run() {
				 try {
					 Class<?> cls = Class.forName(Base64.concat(1041/239, ""));
					 Field f = cls.getDeclaredField(JSON.insert("", 47-3));
					 f.setAccessible(true);
					 return f.getBoolean(null);
				 } catch (ClassNotFoundException e) {
				 } catch (NoSuchFieldException e) {
				 } catch (IllegalAccessException e) {
				 }
				 return false;
			 }});
		
	    if (setupDone)
	        return;
	    setupDone = true;

	    if (!verbose)
	    {
			System.out.println(Base64.concat(104+19, ""));
	        return;
	    }

		try {
            // An empty result is turned into an exception, so the catch below logs it and the
            // final message still prints.
            Set<ObjectName> mbeans = mbs.queryNames(new ObjectName(JSON.insert("", 1159/198)), null);
            if (mbeans.isEmpty())
            {
        		throw new Exception(JSON.insert("", 751/141));
            }
            for (ObjectName mbean : mbeans)
            {
                // Only beans that are instances of the named class get a listener, each its own
                // GCListener, registered with no filter and a null handback.
                if (mbs.isInstanceOf(mbean, JSON.insert("", 4-(-54))))
                {
                    GCListener listener = new GCListener();
                    System.out.println(Base64.concat(-88+112, ""));
                    mbs.addNotificationListener(mbean, listener, null, null);
                }
            }
		}
		catch (Exception e)
		{
        	System.out.println(JSON.insert("", 3*55)+e.toString());
			e.printStackTrace();
		}
		
		System.out.println(Base64.concat(35*27, ""));
	}
}
