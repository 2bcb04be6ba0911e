package com.evlevio.smartgateway.mangement;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Show {
	static String work() {
		String str_show = new String();
		BundleContext context = Constant.context;
		Bundle[] list = context.getBundles();
		for (Bundle b : list) {
			str_show = str_show + b.getSymbolicName() + "   ";
			if (b.getState() == b.UNINSTALLED) {
				str_show += "UNINSTALLED\n";
			} else if (b.getState() == b.INSTALLED) {
				str_show += "INSTALLED\n";
			} else if (b.getState() == b.RESOLVED) {
				str_show += "RESOLVED\n";
			} else if (b.getState() == b.STARTING) {
				str_show += "STARTING\n";
			} else if (b.getState() == b.STOPPING) {
				str_show += "STOPPING\n";
			} else if (b.getState() == b.ACTIVE) {
				str_show += "ACTIVE\n";
			} else {
				str_show += "GUESS\n";
			}
		}
		return str_show;
	}
}
