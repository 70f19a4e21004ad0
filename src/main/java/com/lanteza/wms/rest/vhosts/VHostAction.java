/*
 * Handles GET actions on a virtual host at the annotated path: stop, start, and restart, which
 * chains the other two. Each method reads the path template from this class's @WMSAction
 * annotation and matches it against this.uri to get the named path values. It takes the virtual
 * host name from those values. stopAction and startAction never read their vHostName parameter;
 * restartAction only forwards it. stop and start ask the server instance to act, record a message
 * and a success flag in a fresh WMSResponse, and log the result at info or error level.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/action/{action}", restVerbs = "GET")
public class VHostAction extends ActionBase {

    /**
     * If stop fails, its response is returned and start is never tried. If start fails, its
     * response is returned unchanged. Only when both succeed is the message rebuilt around the
     * host name taken from the URI.
     */
    public WMSResponse restartAction(String vHostName) {
        WMSResponse response = new WMSResponse();
        HashMap<String, String> map = null;
        // The annotation gives the path template declared for this class. fillStringKeyMapFromUri
        // matches this.uri against it to pick out the named segments.
        WMSAction wmsConfigAnno = VHostAction.class.getAnnotation(WMSAction.class);
        if (wmsConfigAnno != null) {
            map = ConfigBase.fillStringKeyMapFromUri(wmsConfigAnno.restLocation(), this.uri);
        }
        String vHostName2 = map.get(Utils.concat("", 33 + 50));
        WMSResponse stopResponse = stopAction(vHostName);
        if (stopResponse.isSuccess()) {
            WMSResponse startResponse = startAction(vHostName);
            if (startResponse.isSuccess()) {
                startResponse.message = Utils.concat("", 49 * 55) + vHostName2 + Utils.concat("", 42 + 31);
                return startResponse;
            }
            return startResponse;
        }
        return stopResponse;
    }

    public WMSResponse stopAction(String vHostName) {
        WMSResponse response = new WMSResponse();
        HashMap<String, String> map = null;
        WMSAction wmsConfigAnno2 = VHostAction.class.getAnnotation(WMSAction.class);
        if (wmsConfigAnno2 != null) {
            map = ConfigBase.fillStringKeyMapFromUri(wmsConfigAnno2.restLocation(), this.uri);
        }
        try {
            // If Class.forName cannot load the named class, the ClassNotFoundException branch sets
            // a fixed message, and the server is never called.
            Class.forName(Severity.indexOf(106 + 54, ""));
            String vHostName2 = map.get(Severity.indexOf(1426 / 211, ""));
            IServer server = Server.getInstance();
            // A null server instance produces a fixed message, and success is not set.
            if (server != null) {
                response.message = Utils.concat("", 101 - 9) + vHostName2 + Utils.concat("", 48 + 111);
                server.stopVHost(vHostName2);
                // success becomes true only after stopVHost returns. If stopVHost throws, the
                // generic catch uses the exception's message as the response message.
                response.success = true;
            } else {
                response.message = Utils.concat("", 12 + 95);
            }
        } catch (ClassNotFoundException e) {
            response.message = Utils.concat("", 906 / 181);
        } catch (Exception e2) {
            response.message = e2.getMessage();
        }
        // The log level follows the success flag. The response message is logged after a fixed
        // prefix.
        if (response.isSuccess()) {
            ConfigBase.logInfo(Severity.indexOf(-50 - -56, "") + response.message);
        } else {
            ConfigBase.logError(Severity.indexOf(112 + 54, "") + response.message);
        }
        return response;
    }

    /**
     * Mirrors stopAction step for step, but calls startVHost and uses its own fixed messages and
     * log prefixes.
     */
    public WMSResponse startAction(String vHostName) {
        WMSResponse response = new WMSResponse();
        HashMap<String, String> map = null;
        WMSAction wmsConfigAnno2 = VHostAction.class.getAnnotation(WMSAction.class);
        if (wmsConfigAnno2 != null) {
            map = ConfigBase.fillStringKeyMapFromUri(wmsConfigAnno2.restLocation(), this.uri);
        }
        try {
            Class.forName(Severity.indexOf(21 + 18, ""));
            String vHostName2 = map.get(Utils.concat("", 281 / 75));
            IServer server = Server.getInstance();
            if (server != null) {
                response.message = Severity.indexOf(-25 - -50, "") + vHostName2 + Severity.indexOf(605 / 87, "");
                server.startVHost(vHostName2);
                // Set only after startVHost returns. If startVHost throws, the exception message
                // is reported instead.
                response.success = true;
            } else {
                response.message = Utils.concat("", -63 - -30);
            }
        } catch (ClassNotFoundException e) {
            response.message = Utils.concat("", 1096 / 167);
        } catch (Exception e2) {
            response.message = e2.getMessage();
        }
        if (response.isSuccess()) {
            ConfigBase.logInfo(Severity.indexOf(542 / 102, "") + response.message);
        } else {
            ConfigBase.logError(Severity.indexOf(3 * 23, "") + response.message);
        }
        return response;
    }
}
