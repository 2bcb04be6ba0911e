/*
 * USB access contract: a bundle registers and unregisters through its context; devices are locked,
 * unlocked and opened by id, while data transfer, serial settings and close use a handle.
 */
package com.evlevio.smartgateway.deviceservice.usbservice;

import org.osgi.framework.BundleContext;

public interface CtUsbService {

	public String usbRegister(BundleContext con, int devTypes);
	public String usbUnregister(BundleContext context);
	public String usbLock(int devId);
	public String usbUnlock(int devId);
	public String usbOpen(int devId);
	public boolean usbDataAvailable(int handle);
	public String usbRead(int handle,byte[] buffer, int offset, int size, int timeout);
	public String usbWrite(int handle,byte[] buffer, int offset, int size);
	public String usbSetSerial(int handle,int baudRate, int parity, int dataBit,
							int stopBit, boolean hwFlowCtrl, boolean swFlowCtrl);
	public String usbClose(int handle);
}
