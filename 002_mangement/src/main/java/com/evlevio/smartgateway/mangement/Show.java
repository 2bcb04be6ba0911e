/*
 * Builds a plain-text listing of every installed framework bundle, one line each with its symbolic
 * name, three spaces and its state name; a state outside the six checked prints GUESS.
 */
package com.evlevio.smartgateway.mangement;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Show {
	static String work() {
		String str_show = "";
		BundleContext context = Constant.context;
		Bundle[] list = context.getBundles();
		for (Bundle b : list) {
			str_show = str_show + b.getSymbolicName() + "   ";
			if (b.getState() == Bundle.UNINSTALLED) {
				str_show += "UNINSTALLED\n";
			} else if (b.getState() == Bundle.INSTALLED) {
				str_show += "INSTALLED\n";
			} else if (b.getState() == Bundle.RESOLVED) {
				str_show += "RESOLVED\n";
			} else if (b.getState() == Bundle.STARTING) {
				str_show += "STARTING\n";
			} else if (b.getState() == Bundle.STOPPING) {
				str_show += "STOPPING\n";
			} else if (b.getState() == Bundle.ACTIVE) {
				str_show += "ACTIVE\n";
			} else {
				str_show += "GUESS\n";
			}
		}
		return str_show;
	}
}
