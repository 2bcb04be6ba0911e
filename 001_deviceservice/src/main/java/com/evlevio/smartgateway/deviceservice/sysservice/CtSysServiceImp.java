/*
 * Answers each system query by calling its native counterpart, with no Java-side processing of the
 * returned string.
 */
package com.evlevio.smartgateway.deviceservice.sysservice;

public class CtSysServiceImp implements CtSysService {

	static {
		// The native library must load before any query; a failure stops class initialization.
		System.loadLibrary("bundle");
	}

	public native String sysGetCpuUsageJni();
	public native String sysGetMemUsageJni();
	public native String sysGetIpAddrJni();
	public native String sysGetLoidJni();

	public String sysGetCpuUsage() {
		return sysGetCpuUsageJni();
	}
	
	public String sysGetMemUsage() {
		return sysGetMemUsageJni();
	}
	
	public String sysGetIpAddr() {
		return sysGetIpAddrJni();
	}
	
	public String sysGetLoid() {
		return sysGetLoidJni();
	}
}
