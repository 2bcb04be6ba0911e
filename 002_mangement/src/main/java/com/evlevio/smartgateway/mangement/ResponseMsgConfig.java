/*
 * Registers itself as a Config Admin ManagedService under a fixed PID and turns each configuration
 * pushed to it into a JSON message sent through Constant.send. start must run before updated,
 * which relies on the registration held in service; stop unregisters it.
 */
package com.evlevio.smartgateway.mangement;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class ResponseMsgConfig implements ManagedService {

	private ServiceRegistration service;
	private String msgContent;
	private String msgId;
	private Boolean msgType;
	private String plugin_name;

	public void start(BundleContext context) {
		Dictionary props = defaults();
		addPid(props);
		Constant.print("start: before register response Service\r\n");
		service = context.registerService(ManagedService.class.getName(), this,
				props);
		Constant.print("start: after register response Service\r\n"
				+ service.toString());
	}

	public void stop(BundleContext bc) throws Exception {

		service.unregister();
		service = null;

	}

	private Dictionary defaults() {
		Dictionary envProps = new Hashtable();
		envProps.put("name", "response_msg");
		return envProps;
	}

	private void addPid(Dictionary props) {
		props.put(Constants.SERVICE_PID, "com.evlevio.smartgateway.ResposeMsgConfig");
	}

	public void updated(Dictionary config) {
		// A null config resets the service properties to the name and PID defaults and sends
		// nothing.
		if (config == null) { // no configuration present, restore defaults
			Constant.print("response updated start 0");
			Dictionary props = defaults();
			addPid(props);
			service.setProperties(props);
		} else {
			Constant.print("response updated start 1");
			// The casts require these exact types: msgContent and msgID as strings and msgType as
			// a Boolean.
			this.msgContent = (String) config.get("msgContent");
			this.msgId = (String) config.get("msgID");
			this.msgType = (Boolean) config.get("msgType");
			this.plugin_name = (String) config.get("Plugin_Name");

			this.service.setProperties(config);

			JSONObject msg = new JSONObject();

			try {
				// msgContent text that is not a JSON object throws JSONException, which skips the
				// send and only prints the trace.
				msg.put("msgContent", new JSONObject(msgContent));
				msg.put("msgID", msgId);
				msg.put("msgType", msgType);
				msg.put("Plugin_Name", plugin_name);
				Constant.print("response msg json is :"+msg.toString());
				Constant constant = Constant.getConstant();
				constant.send(msg);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
