/*
 * Starts the device-service bundle: start keeps the framework's BundleContext in a static field
 * and registers six native-backed service objects, each under its interface's class name and with
 * no properties, so other bundles find them by those names. stop only clears the stored context;
 * the framework withdraws a bundle's registered services when it stops.
 */
package com.evlevio.smartgateway.deviceservice;

import com.evlevio.smartgateway.deviceservice.eventservice.CtEventService;
import com.evlevio.smartgateway.deviceservice.eventservice.CtEventServiceImp;
import com.evlevio.smartgateway.deviceservice.lanservice.CtLanService;
import com.evlevio.smartgateway.deviceservice.lanservice.CtLanServiceImp;
import com.evlevio.smartgateway.deviceservice.sysservice.CtSysService;
import com.evlevio.smartgateway.deviceservice.sysservice.CtSysServiceImp;
import com.evlevio.smartgateway.deviceservice.usbservice.CtUsbService;
import com.evlevio.smartgateway.deviceservice.usbservice.CtUsbServiceImp;
import com.evlevio.smartgateway.deviceservice.wanservice.CtWanService;
import com.evlevio.smartgateway.deviceservice.wanservice.CtWanServiceImp;
import com.evlevio.smartgateway.deviceservice.wlanservice.CtWlanService;
import com.evlevio.smartgateway.deviceservice.wlanservice.CtWlanServiceImp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Shared by every caller of getContext; set by start and reset to null by stop.
	 */
	private static BundleContext context;

	/**
	 * Package-private; returns null before start runs or after stop.
	 */
	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
	 * BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		System.out.println("1 Yes activator in basicBundle");

		// register the device services with the framework
		context.registerService(CtWlanService.class.getName(),
				new CtWlanServiceImp(), null);

		// Constructing each implementation first runs its static initializer, which loads the
		// native library; a load failure throws out of start with the earlier services already
		// registered.
		context.registerService(CtLanService.class.getName(),
				new CtLanServiceImp(), null);

		context.registerService(CtWanService.class.getName(),
				new CtWanServiceImp(), null);
		
		context.registerService(CtUsbService.class.getName(),
				new CtUsbServiceImp(), null);
		
		context.registerService(CtSysService.class.getName(),
				new CtSysServiceImp(), null);
		
		context.registerService(CtEventService.class.getName(),
				new CtEventServiceImp(), null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}

}
