/*
 * Restores a plugin to the state recorded in its state file by uninstalling its bundle and
 * installing it again from "<Location>/<name>/<name>.jar". The set factorypluginhash, guarded by
 * factorypluginlock, stops two restores of one plugin from overlapping. The lock is held only
 * around changes to that set, not during bundle work. The returned JSON string has Result 0 on
 * success.
 */
package com.evlevio.smartgateway.mangement;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class FactoryPlugin {
	@SuppressWarnings("resource")
	public String work(String p){
		Constant precon = Constant.getConstant();
		// Read before the guard is taken. A missing id, or an id whose bundle is gone, produces
		// Result -12 below.
		Long bundleid = precon.bundlemap.get(p);
		JSONObject json = new JSONObject();
		ReentrantReadWriteLock bundlelock = precon.factorypluginlock;
		boolean flag=false;
		try {
			bundlelock.writeLock().lock();
			// The name is already being restored, so return -5 without touching the bundle.
			if (precon.factorypluginhash .contains(p)) {
				json.put("Result", -5);
				bundlelock.writeLock().unlock();
				return json.toString();
			}else{
				precon.factorypluginhash.add(p);
				flag=true;
				bundlelock.writeLock().unlock();
				Bundle bundle=null;
				// The assignment inside the condition fetches the bundle only when the id is
				// non-null.
				if(bundleid ==null ||((bundle = Constant.context .getBundle(bundleid))==null)){
					json.put("Result", -12);
				}else{
					//获取插件状态
					char [] state = new char[1];
					String statefile=Constant.Location+p+"/state";
					FileReader stateread = new FileReader(statefile);
					// Only the first character is used. An empty file leaves '\0', which selects
					// the default branch after the uninstall has already happened.
					stateread.read(state, 0, 1);
					stateread.close();
					//根据配置文件中的state文本内容进行插件状态转换
					bundle.uninstall();
					//这里需要对插件进行重新安装或者判断进行启动停止的操作
					precon.bundlemap.remove(p );
					String bundlefile = Constant.Location+p+"/"+p+".jar";     
					
		    		// Each case reinstalls the bundle, records its new id and rewrites the same
		    		// state digit. '1' then starts the bundle and '2' stops it.
		    		switch(state[0])
		    		{
		    			case '0':
		    				bundle = Constant.context .installBundle("file:"+bundlefile);
							precon.bundlemap.put(p, bundle.getBundleId());
							Constant.print("ctreate before");
							FileWriter fw=new FileWriter(Constant.Location+p+"/state");
							fw.write('0');
							fw.close();
							Constant.print("ctreate after");
							json.put("Result", 0);
		    				break;
		    			case '1':
		    				bundle = Constant.context .installBundle("file:"+bundlefile);
							precon.bundlemap.put(p, bundle.getBundleId());
							Constant.print("ctreate before");
							FileWriter fw1=new FileWriter(Constant.Location+p+"/state");
							fw1.write('1');
							fw1.close();
							Constant.print("ctreate after");
							bundle.start(-1);
							json.put("Result", 0);
		    				break;
		    			case '2':
		    				bundle = Constant.context .installBundle("file:"+bundlefile);
							precon.bundlemap.put(p, bundle.getBundleId());
							Constant.print("ctreate before");
							FileWriter fw2=new FileWriter(Constant.Location+p+"/state");
							fw2.write('2');
							fw2.close();
							Constant.print("ctreate after");
							bundle.stop(-1);
							json.put("Result", 0);
							break;
		    			default:
		    				Constant.print(p+" uninstall already");
		    				json.put("Result", -1);
		    				break;
		           }
			}
			// On the normal path the marker is cleared and flag is reset, so the finally block
			// does nothing.
			bundlelock.writeLock().lock();
			precon.factorypluginhash.remove(p);
			bundlelock.writeLock().unlock();
			flag=false;
			return json.toString();
		}
		}catch(BundleException BE){
			String bundlestring = "{\"Result\":-1}";
			BE.printStackTrace();
			return bundlestring;
		}catch(IOException IOE){
			String bundlestring = "{\"Result\":-1}";
			IOE.printStackTrace();
			return bundlestring;
		}catch(JSONException JE){
			String bundlestring = "{\"Result\":-1}";
			JE.printStackTrace();
			return bundlestring;
		}finally{
			// On exception paths flag is still true, so the marker and the bundlemap entry are
			// removed and the name can be tried again. The write lock is taken only if this thread
			// does not already hold it.
			if(bundlelock.isWriteLockedByCurrentThread()){
				if(flag==true){
					if(precon.factorypluginhash .contains(p)){
						precon.factorypluginhash .remove(p);
						if(precon.bundlemap.containsKey(p)){
							precon.bundlemap.remove(p);
						}
					}
				}
			bundlelock.writeLock().unlock();
			}
			else{
				if(flag==true){
					bundlelock.writeLock().lock();
					if(precon.factorypluginhash .contains(p)){
						precon.factorypluginhash .remove(p);
					}
					if(precon.bundlemap.containsKey(p)){
						precon.bundlemap.remove(p);
					}
					bundlelock.writeLock().unlock();
				}
			}
		}
	}
}
