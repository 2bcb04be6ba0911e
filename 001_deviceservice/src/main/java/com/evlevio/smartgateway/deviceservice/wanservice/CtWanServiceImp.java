/*
 * Delegates each WAN call unchanged to its public native counterpart, so tunnel creation,
 * attachment and status results are whatever string the native code returns.
 */
package com.evlevio.smartgateway.deviceservice.wanservice;

public class CtWanServiceImp implements CtWanService {

	static {
		// Loads the native library on class initialization; it is required before any tunnel call.
		System.loadLibrary("bundle");
	}

	public native String wanGetIfStatsJni();
	public native String wanGetPppoeAccountJni();
	/**
	 * Account and password travel as plain Java strings straight to native code.
	 */
	public native String wanCreateL2tpTunnelJni(String serverIp, String account, String passwd);
    public native String wanRemoveL2tpTunnelJni(String tunnelAlias);
	public native String wanAttachL2tpTunnelJni(String tunnelAlias, String [] subnetAddr);
	public native String wanDetachL2tpTunnelJni(String tunnelAlias, String [] subnetAddr);
	public native String wanGetL2tpTunnelStatusJni(String tunnelAlias);
    
	public String wanGetIfStats(){
		return wanGetIfStatsJni();
	}
	
	public String wanGetPppoeAccount(){
		return wanGetPppoeAccountJni();
	}
	
	public String wanCreateL2tpTunnel(String serverIp, String account, String passwd){
		return wanCreateL2tpTunnelJni(serverIp,account,passwd);
	}
	
    public String wanRemoveL2tpTunnel(String tunnelAlias){
    	return wanRemoveL2tpTunnelJni(tunnelAlias);
    }
    
	/**
	 * The subnet array is passed as is; null or empty arrays are not filtered here.
	 */
	public String wanAttachL2tpTunnel(String tunnelAlias, String [] subnetAddr){
		return wanAttachL2tpTunnelJni(tunnelAlias,subnetAddr);
	}
	
	public String wanDetachL2tpTunnel(String tunnelAlias, String [] subnetAddr){
		return wanDetachL2tpTunnelJni(tunnelAlias,subnetAddr);
	}
	
	public String wanGetL2tpTunnelStatus(String tunnelAlias){
		return wanGetL2tpTunnelStatusJni(tunnelAlias);
	}
}
