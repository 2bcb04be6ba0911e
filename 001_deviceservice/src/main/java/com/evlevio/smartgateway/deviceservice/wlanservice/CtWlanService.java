/*
 * Contract to enable or disable a wireless SSID selected by index.
 */
package com.evlevio.smartgateway.deviceservice.wlanservice;

public interface CtWlanService {

	public String wlanSetState(int ssidIndex, boolean enable);
}
