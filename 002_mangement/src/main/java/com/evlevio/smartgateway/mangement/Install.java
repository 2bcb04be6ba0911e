/*
 * Installs or reinstalls a plugin bundle from "<Location>/<name>/<name>.jar" after checking the
 * name. installhash, guarded by installlock, stops two installs of one name from running together,
 * and bundlemap records the new bundle id. A bundle already present with the same symbolic name is
 * uninstalled first, and if it was active the new one is started. The code then sends a link
 * command over a local socket, writes the state file and returns JSON with Result.
 */
package com.evlevio.smartgateway.mangement;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Install {
	/**
	 * 插件名即 bundle 的 SymbolicName，只能由 OSGi token 字符组成
	 */
	private static boolean isPluginName(String p){
		if (p == null || p.length() == 0 || p.equals(".") || p.equals("..")) {
			return false;
		}
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public String work(String p){
		if (!isPluginName(p)) {
			return "{\"Result\":-1}";
		}
		Constant precon = Constant.getConstant();
		JSONObject json = new JSONObject();
		BundleContext context = Constant.context;
		Bundle bundle = null;
		ReentrantReadWriteLock bundlelock = precon.installlock;
		boolean flag=false;
		String bundlefile = Constant.Location+p+"/"+p+".jar";	     
		String pluginPath = Constant.Location+p+"/";  
		try{
			bundlelock.writeLock().lock();
			// Returns -5 when the same name is already being installed, after releasing the lock.
			if(precon.installhash .contains(p)){
				json.put("Result", -5);
				bundlelock.writeLock().unlock();
				return json.toString();
			}
			else{
				precon.installhash.add(p);
				flag=true;
				bundlelock.writeLock().unlock();
				//插件重复时安装处理逻辑
				Boolean bundlestating = false;
				// Only a name already in the map triggers a search of all bundles. The first
				// bundle with that symbolic name has its cache data path deleted if present, is
				// uninstalled and loses its map entry.
				if(precon.bundlemap.containsKey(p)){
					Bundle[ ] bundles =context.getBundles(); 
					for(Bundle b:bundles){
						if (b.getSymbolicName().equals(p)){
							if(b.getState() ==Bundle.ACTIVE ){
								bundlestating=true;
							}
		                    File bdata1 = new File("/tmp/felix-cache/bundle"+b.getBundleId()+"/data");
							if(bdata1.exists()){
								bdata1.delete();
							}
							b.uninstall();
							precon.bundlemap.remove(p);
							break;
						}
					}
				}
				// Result starts at 0 and changes to 1 only for the specific name checked below.
				bundle =  context.installBundle("file:"+bundlefile);
				json.put("Result", 0);
				precon.bundlemap.put(p , bundle.getBundleId());	
				//链接
                Socket mysock = new Socket( );
                
                // Waits up to 1000 ms to connect. A timeout is caught below and removes the map
                // entry just added.
                mysock.connect(new InetSocketAddress ("127.0.0.1", 3457), 1000);
				OutputStream mon_stream =  mysock.getOutputStream();
				// The command links the plugin's data directory into the new bundle's cache
				// directory. It is sent as raw bytes, and no reply is read.
				String smonitstring = "/bin/ln -s "+"/usr/osgi/plugin-b/"+p+"/data  /tmp/felix-cache/bundle"+bundle.getBundleId()+"/data";
                mon_stream .write(smonitstring.getBytes(),0,smonitstring.getBytes().length);
                mon_stream .close();
                mysock.close();
				// State '0' is written first and becomes '1' when the bundle is started below.
				FileWriter fw=new FileWriter(pluginPath+"state");
				fw.write('0');
				fw.close();
				if (bundlestating==true){
					bundle.start(-1);
					FileWriter fw1=new FileWriter(pluginPath+"state");
					fw1.write('1');
					fw1.close();
				}
				// This one symbolic name is always started after install and reports Result 1.
				if("com.evlevio.all.smartgateway.GuogeeSmartHome".equals(p)){
					bundle.start(-1);
					FileWriter fw2=new FileWriter(pluginPath+"state");
					fw2.write('1');
					fw2.close();
					json.put("Result", 1);
				}
				
				bundlelock.writeLock().lock();
				precon.installhash .remove(p);
				bundlelock.writeLock().unlock();
				flag=false;
				return json.toString();
			}
		}
		catch(BundleException BE){
			String bundlestring="{\"Result\":-12}";
			BE.printStackTrace();
			return bundlestring;
		}catch(JSONException JSE){
			String bundlestring="{\"Result\":-1}";
			JSE.printStackTrace();
			return bundlestring;
		}
		catch(SocketTimeoutException S){
			String bundlestring="{\"Result\":-1}";
			precon.bundlemap.remove(p);
			S.printStackTrace();
			return bundlestring;
		}
		catch(Exception e){
			String bundlestring="{\"Result\":-1}";
			e.printStackTrace();
			return bundlestring;
		}
		finally{
			// When flag is still true, the in-progress marker and the bundlemap entry are dropped.
			// The write lock is taken only if this thread does not already hold it.
			if(bundlelock.isWriteLockedByCurrentThread()){
				if(flag==true){
					if(precon.installhash .contains(p)){
						precon.installhash .remove(p);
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
					if(precon.installhash .contains(p)){
						precon.installhash .remove(p);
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
