/*
 * Bundle activator that stores the BundleContext in a static field and starts a thread running
 * threadpool with a shared ResponseMsgConfig. stop() stops that same ResponseMsgConfig and clears
 * the static context.
 */
package com.evlevio.smartgateway.mangement;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator   implements BundleActivator {
	//用于获取激活器的 名字
	private static BundleContext context;
	
	static BundleContext getContext()
	{
		return context;
	}
	
	/**
	 * Created with the activator and handed to threadpool, so start and stop act on one object.
	 */
	ResponseMsgConfig ponmsgcfg  = new ResponseMsgConfig();
	//boot阶段
    public void start(BundleContext bundleContext) {
        context = bundleContext;
        
        System.setProperty("java.library.path", "/usr/osgi/felix-framework");

        threadpool tpool  = new threadpool(bundleContext,ponmsgcfg);
        
        Thread listener = new Thread(tpool);
        
        listener.start();


    }
    //stop阶段
    public void stop(BundleContext bundleContext) throws Exception {
        ponmsgcfg.stop(bundleContext);
        context = null;
    }

    
   
}
