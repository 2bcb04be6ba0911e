/*
 * Base class for a plugin's ManagedService that receives messages through Configuration Admin
 * under the PID "<symbolic name>.SetMsgConfig". The constructor registers the instance.
 * Configuration Admin then calls updated() with properties holding msgContent, msgID, msgType and
 * Plugin_Name. updated() passes msgContent to the subclass's SetMsgProcess. When msgType is true,
 * it writes the result, with the same id and plugin name, into the fixed configuration
 * "com.evlevio.smartgateway.ResposeMsgConfig". The fields keep the values from the last message.
 */
package com.evlevio.smartgateway.mangement;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public abstract class AbsSetMsgConfig implements ManagedService{

	/**
	 * Set inside the constructor's synchronized block and cleared by stop(). updated() calls
	 * setProperties on it when the properties are null.
	 */
	protected  ServiceRegistration service;
	protected  BundleContext plug3_context;
	protected  String msgContent;
	protected  String msgId;
	protected  Boolean msgType; 
	protected  String plugin_name; 
	
	/**
	 * Returns a new Hashtable on each call, so each caller can add its own SERVICE_PID without
	 * affecting the others.
	 */
	private Dictionary defaults() {
        Dictionary d = new Hashtable();
        d.put("name", new Integer(123));
        return  d;
    }

	/**
     * 为本插件注册SetMsgConfig服务，用于接收管理的返回值
     */
    public  AbsSetMsgConfig(BundleContext plug3_context) {    	
    	//获取激活器的名字
    	String global_bundleName=plug3_context.getBundle().getSymbolicName();
        Constant.print(global_bundleName+"start: before register 3Bundle Service\r\n");
        Dictionary d = defaults();
        // Constant.sendtoman and sendtomanbye address this same "<name>.SetMsgConfig" PID when
        // they deliver messages to the plugin.
        String pid= global_bundleName+".SetMsgConfig";
        d.put(Constants.SERVICE_PID,pid);
        this.plug3_context=plug3_context;
        // Config Admin calls the synchronized updated() at once from its own thread: it waits here until service is set
        synchronized (this) {
        	service = plug3_context.registerService(ManagedService.class.getName(),this, d);
        }
        Constant.print(global_bundleName+"start: after register 3Bundle Service\r\n");
    }
    public void stop(BundleContext plug3_context) throws Exception {
    	service.unregister();
    	service=null;
    	//获取激活器的名字
    	String global_bundleName=this.plug3_context.getBundle().getSymbolicName();
    	Constant.print(global_bundleName+" 3bundle stop");
    	
    }
  
    /**
     * Subclass hook that receives the raw msgContent string and returns the reply content. It runs
     * from updated() while the instance lock is held.
     */
    public abstract String SetMsgProcess(String AbsMsgTxt);
    /**
     * This method is called by the Config Admin service to
     * pass the updated configuration properties to this managed
     * service.
     */
    public synchronized void updated(Dictionary props) throws ConfigurationException
    {
    	String global_bundleName=this.plug3_context.getBundle().getSymbolicName();
    	Constant.print(global_bundleName+" updated start");
        // Null properties mean no configuration exists yet for the PID. Setting the default
        // properties again keeps the PID on the registration.
        if (props == null){
        	Constant.print("setmsg props ==null");
        	Dictionary d = defaults();
        	String pid_default=this.plug3_context.getBundle().getSymbolicName()+".SetMsgConfig";
        	d.put(Constants.SERVICE_PID,pid_default);
        	service.setProperties( d );            	
        	return;
        }

        String process_msg=null;
        msgContent = (String) props.get("msgContent");
        msgId = (String) props.get("msgID");
        msgType = (Boolean) props.get("msgType");
        plugin_name=(String) props.get("Plugin_Name");
        
        // A properties set without Plugin_Name, such as the PID-only update from
        // Constant.sendtomanbye, ends here after the four fields have been overwritten.
        if (plugin_name==null){
        	return;
        }
        
        process_msg = SetMsgProcess( msgContent);
        
        // Only a true msgType forwards the processed result. Otherwise the result is dropped.
        if(msgType)
        {
        	ServiceReference configurationAdminReference =
            this.plug3_context.getServiceReference(
                ConfigurationAdmin.class.getName());

        	if (null != configurationAdminReference) {
        		Constant.print("get ConfigurationAdmin ca");
        		ConfigurationAdmin ca = (ConfigurationAdmin)
        				this.plug3_context.getService( configurationAdminReference);

        		if (null == ca) {
        			Constant.print("ca == null");
        			return;
        		}

        		Configuration rmConfig = null;
        		try {
        			rmConfig = ca.getConfiguration("com.evlevio.smartgateway.ResposeMsgConfig",null);

        		} catch (IOException ioe) {
        			ioe.printStackTrace();
        			return;
        		}

        		if (rmConfig == null) {
        			Constant.print("config == null");
        			return;
        		}

        		// Existing properties are reused, so other keys already on the reply configuration
        		// are kept, while the five keys below replace their earlier values.
        		Dictionary rm_props = rmConfig.getProperties();
        		if (rm_props == null) {
        			rm_props = new Hashtable();
        			Constant.print("props == null");
        		}

        		rm_props.put( Constants.SERVICE_PID, "com.evlevio.smartgateway.ResposeMsgConfig");
        		rm_props.put("msgContent",process_msg);
        		rm_props.put("msgID",msgId);
        		rm_props.put("msgType",msgType);
        		rm_props.put("Plugin_Name",plugin_name);

        		try {
        			rmConfig.update(rm_props);
        		} catch (IOException ioe) {
        			ioe.printStackTrace();
        		}

        	} else {
        		Constant.print("abssetmsgconfig configurationAdminReference = null");
        	}
        }
    }



}
