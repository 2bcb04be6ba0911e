/*
 * LAN-side queries and settings: network info, per-device access and bandwidth limits keyed by a
 * MAC address string, port status and statistics toggling, each returning a String.
 */
package com.evlevio.smartgateway.deviceservice.lanservice;

public interface CtLanService {

	public String lanGetNetInfo();
    public String lanSetDevAccessPermission(String macAddr, boolean bInternetEn, boolean bStorageEn);
    public String lanGetDevInternetAccessBlacklist();
    public String lanGetDevStorageAccessBlacklist();
    public String lanGetDevBandwidth(String macAddr);
    public String lanSetDevMaxBandwidth(String macAddr, int usBandwidth, int dsBandwidth);
    public String lanGetDevMaxBandwidth(String macAddr);
    public String lanGetPortStatus();
    public String lanSetDevStatsStatus(boolean enable);
}
