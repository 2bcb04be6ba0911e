/*
 * Stops a tracked plugin bundle by name and returns a JSON result: -14 when allowStop rejects the
 * plugin's Info.plugin file, -5 when a stop for the same name is in progress, -12 for an unknown
 * name or bundle, -1 on a bundle, JSON or file error, and 0 on success. A successful stop writes
 * '2' to the state file, so Loaddefault installs the plugin but leaves it stopped on the next
 * restore.
 */
package com.evlevio.smartgateway.mangement;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Stop {
	public String work(String str) {
		Constant constant = Constant.getConstant();
		Long bundleid = constant.bundlemap.get(str);
		JSONObject result = new JSONObject();
		BundleContext context = Constant.context;

	    ReentrantReadWriteLock stoplock=constant.stoplock;
        boolean lockstate=false;
	
        // Checked before any lock is taken, so a refused plugin never enters stophash.
        if(constant.allowStop(Constant.Location +str+"/Info.plugin")== false){
			return  "{\"Result\":-14"+ "}";
		
		}
		try {
		stoplock.writeLock().lock();
			// stophash marks names being stopped; the check and the add happen under one write
			// lock, so a concurrent stop of the same name gets -5.
			if (constant.stophash.contains(str) == true) {
				result.put("Result", -5);
				stoplock.writeLock().unlock();
				return result.toString();
			}
			constant.stophash.add(str);
			lockstate=true;
			stoplock.writeLock().unlock();

			if (bundleid != null) {
				Bundle bundle = context.getBundle(bundleid.longValue());
				if (bundle != null) {
					// The name goes to sendtomanbye before the bundle is stopped.
					constant.sendtomanbye(str);
					bundle.stop(-1);
					result.put("Result", 0);
					final String str_tmp = Constant.Location + str
							+ "/state";
					
					{
						Constant.print("ctreate before");
						FileWriter filewrite;                       
						filewrite = new FileWriter(str_tmp);
						filewrite.write("2");
						filewrite.close();
						Constant.print("ctreate after");
						
					}
					
					
				} else {
					result.put("Result", -12);
				}

			} else {
				result.put("Result", -12);
			}
			// The normal path clears the in-progress mark; finally clears it only when an
			// exception left lockstate true.
			stoplock.writeLock().lock();
			constant.stophash.remove(str);
			stoplock.writeLock().unlock();
			lockstate=false;

			return result.toString();
		} catch (BundleException e) {
			String str_err = "{\"Result\":-1" + "}";
			e.printStackTrace();
			return str_err;
		} catch (JSONException e) {
			String str_err = "{\"Result\":-1" + "}";
			e.printStackTrace();
			return str_err;
		} catch (IOException e) {
			String str_err = "{\"Result\":-1" + "}";
			e.printStackTrace();
			return str_err;
		}
		finally {
		 if( stoplock.isWriteLockedByCurrentThread()){
             if(lockstate==true){
            	 if(constant.stophash.contains(str)==true)
	     			{
	     				constant.stophash.remove(str);
	     			}
            	 }
				stoplock.writeLock().unlock();
			}else if(lockstate==true){
				stoplock.writeLock().lock();
				if(constant.stophash.contains(str)==true)
     			{
     				constant.stophash.remove(str);
     			}
				stoplock.writeLock().unlock();
			}
			
			
		}
	}
}
