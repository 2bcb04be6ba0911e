/*
 * WAN contract: interface statistics, the PPPoE account, and create, remove, attach, detach and
 * status calls for L2TP tunnels named by alias.
 */
package com.evlevio.smartgateway.deviceservice.wanservice;

public interface CtWanService {

	public String wanGetIfStats();
	public String wanGetPppoeAccount();
	public String wanCreateL2tpTunnel(String serverIp, String account, String passwd);
    public String wanRemoveL2tpTunnel(String tunnelAlias);
	public String wanAttachL2tpTunnel(String tunnelAlias, String [] subnetAddr);
	public String wanDetachL2tpTunnel(String tunnelAlias, String [] subnetAddr);
	public String wanGetL2tpTunnelStatus(String tunnelAlias);
}
