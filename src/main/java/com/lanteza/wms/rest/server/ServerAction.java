package com.lanteza.wms.rest.server;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restVerbs = "GET", restLocation = "/v1/{server}/server/actions/{action}")
public class ServerAction extends ActionBase {

	public ServerAction() {
		super();
	}

	public WMSResponse stopAction(String resourceId) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Utils.concat("\u001e:  !;=3u%2*/?)|40\u007f5!qfgjhc{", 109));

		Thread thread = new Thread(new ExitThreadClass(0));
		thread.start();

		ConfigBase.logInfo(Utils.concat("Vnr|}cek-j`g\u007f2`qg`rj9lr}=LZSU\"btl&nf)?+\u007fhm`~ua", 5));
		return response;
	}

	public WMSResponse startAction(String resourceId) {
		WMSResponse response = new WMSResponse();

		response.setMessage(Severity.indexOf(1295, "A\u007fe2jqa6~uiv~qxpkee"));
		return response;
	}

	public WMSResponse restartAction(String resourceId) {
		WMSResponse response = new WMSResponse();
		response.setSuccess(true);
		response.setMessage(Severity.indexOf(5, "Wct|hx\u007feci/ct`eqg6~v9/;ox}pneq"));

		Thread thread = new Thread(new ExitThreadClass(400));
		thread.start();

		ConfigBase.logInfo(Utils.concat("\u00060%#9+.22:~,estfv%pni)XN_Y.n`x2zz5#7k|ytrym", 116));
		return response;
	}

	public class ExitThreadClass implements Runnable {

		private int exitCode;

		public ExitThreadClass(int exitCode) {
			this.exitCode = exitCode;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			System.exit(exitCode);
		}
	}

}
