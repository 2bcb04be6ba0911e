/*
 * Implements the LAN contract by delegating every method, with arguments unchanged, to a matching
 * native method; the Java side adds no checks or conversion, so every result string and any
 * validation of MAC addresses or bandwidth values comes from the native code.
 */
package com.evlevio.smartgateway.deviceservice.lanservice;

public class CtLanServiceImp implements CtLanService {

	static {
		// Loads the shared bundle native library when the class initializes; every native method
		// below needs it linked.
		System.loadLibrary("bundle");
	}

	/**
	 * The first five native methods are public and can be called directly, bypassing the
	 * interface; the last four are private and reachable only through the wrappers.
	 */
	public native String lanGetNetInfoJni();
    public native String lanSetDevAccessPermissionJni(String macAddr, boolean bInternetEn, boolean bStorageEn);
    public native String lanGetDevInternetAccessBlacklistJni();
    public native String lanGetDevStorageAccessBlacklistJni();
    public native String lanGetDevBandwidthJni(String macAddr);
    private native String lanSetDevMaxBandwidthJni(String macAddr, int usBandwidth, int dsBandwidth);
    private native String lanGetDevMaxBandwidthJni(String macAddr);
    private native String lanGetPortStatusJni();
    private native String lanSetDevStatsStatusJni(boolean enable);

    public String lanGetNetInfo(){
		return lanGetNetInfoJni();
    }
    
	public String lanSetDevAccessPermission(String macAddr, boolean bInternetEn, boolean bStorageEn){
		return lanSetDevAccessPermissionJni(macAddr,bInternetEn,bStorageEn);
	}
    
	public String lanGetDevInternetAccessBlacklist(){
		return lanGetDevInternetAccessBlacklistJni();
	}
    
	public String lanGetDevStorageAccessBlacklist(){
		return lanGetDevStorageAccessBlacklistJni();
	}
    
	public String lanGetDevBandwidth(String macAddr){
		return lanGetDevBandwidthJni(macAddr);
	}
    
	public String lanSetDevMaxBandwidth(String macAddr, int usBandwidth, int dsBandwidth){
		return lanSetDevMaxBandwidthJni(macAddr,usBandwidth,dsBandwidth);
	}
    
	public String lanGetDevMaxBandwidth(String macAddr){
		return lanGetDevMaxBandwidthJni(macAddr);
	}
    
	public String lanGetPortStatus(){
		return lanGetPortStatusJni();
	}
    
	public String lanSetDevStatsStatus(boolean enable){
		return lanSetDevStatsStatusJni(enable);
	}
}
