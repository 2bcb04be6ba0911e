/*
 * Forwards events to native code through JNI, adding the symbolic name of the supplied bundle.
 */
package com.evlevio.smartgateway.deviceservice.eventservice;

import org.osgi.framework.BundleContext;

public class CtEventServiceImp implements CtEventService {

	static {
		System.loadLibrary("bundle");
	}

	public native String eventInformJni(String bundleName,String event);

	public String eventInform(BundleContext context,String event){
		
		// The name comes from the caller's context, not this bundle's; a null context throws
		// NullPointerException.
		String bundleName=context.getBundle().getSymbolicName();
		return eventInformJni(bundleName,event);
		
	}
	
}
