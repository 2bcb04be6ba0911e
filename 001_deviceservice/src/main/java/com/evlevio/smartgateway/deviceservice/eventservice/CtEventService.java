/*
 * Contract for reporting an event string on behalf of the bundle whose context is passed.
 */
package com.evlevio.smartgateway.deviceservice.eventservice;

import org.osgi.framework.BundleContext;

public interface CtEventService {

	public String eventInform(BundleContext con,String event);
}
