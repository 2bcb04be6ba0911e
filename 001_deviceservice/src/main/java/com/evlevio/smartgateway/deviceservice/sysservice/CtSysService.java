/*
 * Read-only system queries for CPU, memory, IP address and Loid.
 */
package com.evlevio.smartgateway.deviceservice.sysservice;

public interface CtSysService {

	public String sysGetCpuUsage();
	public String sysGetMemUsage();
	public String sysGetIpAddr();
	public String sysGetLoid();
}
