package com.evlevio.smartgateway.echo;

import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.evlevio.smartgateway.mangement.AbsSetMsgConfig;

/**
 * The example plug-in. Its message handler prints each message that the management bundle
 * hands it and answers {"echo": message}.
 */
public class Activator implements BundleActivator {

	private AbsSetMsgConfig msgConfig;

	public void start(BundleContext context) {
		msgConfig = new AbsSetMsgConfig(context) {
			public String SetMsgProcess(String AbsMsgTxt) {
				System.out.println("echo got " + AbsMsgTxt);
				return new JSONObject().put("echo", AbsMsgTxt).toString();
			}
		};
	}

	public void stop(BundleContext context) throws Exception {
		msgConfig.stop(context);
	}
}
