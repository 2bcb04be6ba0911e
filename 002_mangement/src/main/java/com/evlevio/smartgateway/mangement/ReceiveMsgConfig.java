/*
 * Holds the last JSON message passed to receive and reads its fields on demand. Each getter looks
 * up its key in that message; if the key is missing it prints the error and returns the value
 * cached by an earlier successful call, which is null at first.
 */
package com.evlevio.smartgateway.mangement;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMsgConfig {
	private JSONObject tmp = new JSONObject();
	private Object msgContent;
	private String msgId;
	private Boolean msgType;
	private String plugin_name;

	public void receive(JSONObject mymsg) {
		Constant.print("recevieing msg from gate"+mymsg.toString());
		tmp = mymsg;

	}

	public Object getMsgContent() {
		try {
			this.msgContent = tmp.get("msgContent");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgContent;
	}

	public String getMsgId() {
		try {
			this.msgId = (String) tmp.get("msgID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgId;
	}

	public Boolean getMsgType() {
		try {
			this.msgType = (Boolean) tmp.get("msgType");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msgType;
	}

	public String getplugin_name() {
		try {
			this.plugin_name = (String) tmp.get("Plugin_Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return plugin_name;
	}

}
