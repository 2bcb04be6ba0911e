/*
 * Starts a tracked plugin bundle by name and returns a JSON result: 0 on success, -5 when a start
 * for the same name is already running, -12 when the name or its bundle is unknown, and -1 on a
 * bundle, JSON or file error. On success it writes '1' to the plugin's state file, so Loaddefault
 * starts the plugin again on the next restore.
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

public class Run {
	public String work(String str) {
		Constant constant = Constant.getConstant();
		Long bundleid = constant.bundlemap.get(str);
		JSONObject result = new JSONObject();
		BundleContext context = Constant.context;
        ReentrantReadWriteLock runlock=constant.runlock;
        boolean lockstate=false;
		try {
			runlock.writeLock().lock();
			// runhash marks names being started; holding the write lock across both the check and
			// the add means two callers with the same name cannot both pass.
			if (constant.runhash.contains(str) == true) {
				result.put("Result", -5);
				runlock.writeLock().unlock();
				return result.toString();
			}
			
			constant.runhash.add(str);
			lockstate=true;
			runlock.writeLock().unlock();

			if (bundleid != null) {
				Bundle bundle = context.getBundle(bundleid.longValue());
				if (bundle != null) {
					bundle.start(-1);
					result.put("Result", 0);
					final String str_tmp = Constant.Location + str
							+ "/state";
					
					{
						Constant.print("ctreate before");
						FileWriter filewrite;
						filewrite = new FileWriter(str_tmp);
						filewrite.write("1");
						filewrite.close();
						Constant.print("ctreate after");
						
					}
					
					
				} else {
					result.put("Result", -12);
				}

			} else {
				result.put("Result", -12);

			}
			// Clears the mark on the normal path; setting lockstate to false tells finally there
			// is nothing left to clear.
			runlock.writeLock().lock();
				constant.runhash.remove(str);
				lockstate=false;
			runlock.writeLock().unlock();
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
		 finally{
			// After an exception the mark may still be set; finally removes it, taking the lock
			// unless this thread already holds it.
			if(runlock.isWriteLockedByCurrentThread()){
				if(lockstate==true){
					if(constant.runhash.contains(str)==true){
						constant.runhash.remove(str);
					}
				}
				runlock.writeLock().unlock();
			}else if(lockstate==true){
				runlock.writeLock().lock();
				if(constant.runhash.contains(str)==true){
					constant.runhash.remove(str);
				}
				runlock.writeLock().unlock();
			}
		}
		
	}
}
