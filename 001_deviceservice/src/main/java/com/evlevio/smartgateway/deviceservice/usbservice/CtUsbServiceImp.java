/*
 * Implements the USB contract as thin JNI wrappers: register and unregister turn the caller's
 * BundleContext into its symbolic name, and every other method passes its arguments straight to
 * the matching public native method. Any ordering between lock, open, read, write and close, and
 * the meaning of devTypes and the serial parameters, is not checked on the Java side.
 */
package com.evlevio.smartgateway.deviceservice.usbservice;

import org.osgi.framework.BundleContext;

public class CtUsbServiceImp implements CtUsbService {

	static {
		// Loads the bundle library; repeat loads by the other service classes in the same class
		// loader are ignored.
		System.loadLibrary("bundle");
	}

	public native String usbRegisterJni(String bundleName,int devTypes);
	public native String usbUnregisterJni(String bundleName);
	public native String usbLockJni(int devId);
	public native String usbUnlockJni(int devId);
	public native String usbOpenJni(int devId);
	public native boolean usbDataAvailableJni(int handle);
	public native String usbReadJni(int handle,byte[] buffer, int offset, int size, int timeout);
	public native String usbWriteJni(int handle,byte[] buffer, int offset, int size);
    public native String usbSetSerialJni(int handle,int baudRate, int parity, int dataBit,
    						int stopBit, boolean hwFlowCtrl, boolean swFlowCtrl);
    public native String usbCloseJni(int handle);

    public String usbRegister(BundleContext context, int devTypes){
   	 	// Passes the calling bundle's symbolic name in place of the context; a null context throws
   	 	// NullPointerException.
   	 	String bundleName=context.getBundle().getSymbolicName();
		return usbRegisterJni(bundleName,devTypes);
    }
    
    public String usbUnregister(BundleContext context){							 
   	 	String bundleName=context.getBundle().getSymbolicName();
		return usbUnregisterJni(bundleName);
    }
	
	public String usbLock(int devId){
		return usbLockJni(devId);
	}
	
	public String usbUnlock(int devId){
		return usbUnlockJni(devId);
	}
	
	public String usbOpen(int devId){
		return usbOpenJni(devId);
	}
	
	public boolean usbDataAvailable(int handle){
		return usbDataAvailableJni(handle);
	}
	
	public String usbRead(int handle,byte[] buffer, int offset, int size, int timeout){																 
		// Buffer, offset, size and timeout go to native code unchecked; Java performs no bounds
		// check of offset plus size against the buffer length.
		return usbReadJni(handle,buffer,offset,size,timeout);
	}
	
	public String usbWrite(int handle,byte[] buffer, int offset, int size){
		return usbWriteJni(handle,buffer,offset,size);
	}
    
	public String usbSetSerial(int handle,int baudRate, int parity, int dataBit,
							int stopBit, boolean hwFlowCtrl, boolean swFlowCtrl){
		return usbSetSerialJni(handle,baudRate,parity,dataBit,stopBit,hwFlowCtrl,swFlowCtrl);
	}

	public String usbClose(int handle){
		return usbCloseJni(handle);
	}
}
