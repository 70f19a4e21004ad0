/*
 * REST action, bound through WMSAction to GET on the server actions template, that acknowledges a
 * restart request and then terminates the JVM. restartAction returns a success response at once
 * and leaves shutdown to a background thread. That thread waits about one second so the response
 * can be delivered before System.exit runs with code 400.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v1/{server}/server/actions/{action}", restVerbs = "GET")
public class LicenseUpdateServerAction extends ActionBase
{
	public WMSResponse restartAction(String cmd)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Utils.concat("", -3 - 1));
		
		// The exit code 400 is passed through to System.exit.
		Thread exitThread = new Thread(new ExitThreadClass(400));
		exitThread.start();
		
		ConfigBase.logInfo(Utils.concat("", 954 / 194));
		
		return wmsResponse;
	}

	public class ExitThreadClass implements Runnable
	{
		private int exitCode = 0;
		
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		public void run()
		{
			try
			{
				// An interrupt only shortens the wait; the exit still happens.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			
			System.exit(exitCode);
		}
	}
}
