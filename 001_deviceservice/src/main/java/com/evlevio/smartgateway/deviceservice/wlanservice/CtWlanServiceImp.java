/*
 * Switches an SSID on or off through a native call.
 */
package com.evlevio.smartgateway.deviceservice.wlanservice;

public class CtWlanServiceImp implements CtWlanService {

	static {
		System.loadLibrary("bundle");
	}

	public native String wlanSetStateJni(int ssidIndex, boolean enable);

	/**
	 * The index is not range-checked in Java.
	 */
	public String wlanSetState(int ssidIndex, boolean enable) {
		return wlanSetStateJni(ssidIndex, enable);
	}

}
