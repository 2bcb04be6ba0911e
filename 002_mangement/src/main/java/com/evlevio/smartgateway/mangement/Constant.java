/*
 * Singleton holding shared plugin-management state: the plugin directory, a name-to-bundle-id map,
 * per-operation in-progress sets with their read-write locks, and open sockets keyed
 * "Plugin_Name@msgID". Requests reach a plugin through sendtoman and sendtomanbye, which write
 * into that plugin's "<name>.SetMsgConfig" configuration via Configuration Admin and rely on the
 * static context field. send() later takes the reply JSON and finds the waiting socket under the
 * same key. It then writes a length-prefixed frame with write(), closes the socket and releases
 * the plugin's waitqueue. print() logs only while debuginfo is on, and getConstant() refreshes
 * that flag on every call.
 */
package com.evlevio.smartgateway.mangement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * 常用的常量
 */
public class Constant {
	private static Constant constant = new Constant();
	/**
	 * Each call re-reads the first character of ./debuginfo if the file exists. '1' turns logging
	 * on; anything else turns it off, including an empty file, where b[0] stays '\0'. Without the
	 * file, the flag keeps its last value.
	 */
	public static Constant getConstant(){
		//从文件中读取调试开关
		String file = "./debuginfo";
		if ( (new File(file)).exists()){
			FileReader in;
			try {
				in = new FileReader(file);
				char[] b = new char[1];
				int len = in.read(b, 0,1);
				in.close();
				if (len < 0) {
					print("read error!");
				}
				if (b[0]=='1') {
					debuginfo = true;
				} else {
					debuginfo = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return constant;
	}
	private Constant(){};
	public static Boolean debuginfo =false;
	/**
	 * Each plugin has a subdirectory here holding "<name>.jar" and a one-character "state" file.
	 */
	public static String Location ="../plugin-b/";//这是个全局的location ，所有入口函数及start函数例使用同一地址
	/**
	 * Sockets waiting for a synchronous reply, keyed "Plugin_Name@msgID". send() removes an entry
	 * once it has been answered.
	 */
	HashMap<String,Socket> sock=new HashMap<String,Socket>();
	/**
	 * Maps a plugin name to its installed bundle id. Install adds entries, FactoryPlugin replaces
	 * them, and the cleanup on failure in both removes them.
	 */
	public HashMap<String,Long> bundlemap =new HashMap<String ,Long>();
	
	public void send(JSONObject json) throws JSONException, IOException{
		print("send recv " +json);

		// Example: Plugin_Name "a.b" and msgID "7" give the key "a.b@7". Both fields must be
		// present, or getString throws JSONException.
		String str=json.getString("Plugin_Name")+'@'+json.getString("msgID");
		print("str "+str);
		JSONObject sendjson=new JSONObject();

		if (sock.containsKey(str))
		{
			//如果是同步消息

			Socket socket = sock.get(str);
			OutputStream out = socket.getOutputStream();
			// The cast requires msgContent to already be a JSONObject in the reply, not a string.
			JSONObject msgcontent=(JSONObject) json.get("msgContent");

			//向waitSet中删除这个的Plugin Name,并对这个Plug的Sem做Up的操作
			setparameterlock.writeLock().lock();
			setparameterhash.remove(json.getString("Plugin_Name"));
			setparameterlock.writeLock().unlock();

			waitqueue wq = setparametermap.get(json.getString("Plugin_Name"));

			sendjson.put("return_Parameter", msgcontent);
			write(out,sendjson.toString());
			out.close();
			socket.close();
			//删除map中这个map
			sock.remove(str);
			// The waitqueue is released last, after the reply is written, the socket is closed and
			// the map entry is removed.
			wq.semaup();
		}
		else{
			print("cant find sockid");
		}

	}
	/**
	 * Writes the text to stdout and appends it as UTF-8 to /tmp/pluginlog. No newline is added to
	 * the file, so callers supply their own.
	 */
	static public void print(Object info){
		if (debuginfo) {
			System.out.println(info);
			try {
				FileOutputStream out = new FileOutputStream("/tmp/pluginlog",true);
				byte[] b = info.toString().getBytes("UTF-8");
				out.write(b,0,b.length);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	static BundleContext context;

	//manager的线程锁,和 哈希表
	//安装插件
	ReentrantReadWriteLock installlock = new ReentrantReadWriteLock();
	HashSet <String>installhash = new HashSet<String>();
	//运行插件
	ReentrantReadWriteLock runlock = new ReentrantReadWriteLock();
	HashSet <String>runhash = new HashSet<String>();
	//停止插件
	ReentrantReadWriteLock stoplock = new ReentrantReadWriteLock();
	HashSet <String>stophash = new HashSet<String>();
	//卸载插件
	ReentrantReadWriteLock uninstalllock = new ReentrantReadWriteLock();
	HashSet <String>uninstallhash = new HashSet<String>();
	//设置参数plugin
	ReadWriteLock setparameterlock = new ReentrantReadWriteLock();
	/**
	 * setparameterhash marks plugins with a pending set-parameter request, and setparametermap
	 * holds each plugin's waitqueue, which send() releases.
	 */
	HashSet <String>setparameterhash = new HashSet<String>();
	HashMap<String,waitqueue> setparametermap = new HashMap<String,waitqueue>();
	//恢复出厂设置的plugin
	ReentrantReadWriteLock factorypluginlock = new ReentrantReadWriteLock();
	HashSet <String>factorypluginhash = new HashSet<String>();
	//命令与类的对应
	Cmd cmd[] ={
			new Cmd("Install",Install.class),
			new Cmd("UnInstall",Uninstall.class),
			new Cmd("Stop",Stop.class),
			new Cmd("Run",Run.class),
			new Cmd("FactoryPlugin",FactoryPlugin.class)
	};
	
	/**
	 * Parses the message with ReceiveMsgConfig, then merges msgContent (as a string), msgID,
	 * msgType and Plugin_Name into "<plugin>.SetMsgConfig", which reaches that plugin's updated().
	 * Returns 0 on success. Returns -1 when msgType is missing or when Configuration Admin or the
	 * configuration is unavailable.
	 */
	public int sendtoman(JSONObject sendjson) throws JSONException, IOException{
		print("sendtoman"+sendjson.toString());
		if(sendjson.has("msgType"))
		{
			ReceiveMsgConfig recvmsgcfg = new ReceiveMsgConfig();
			recvmsgcfg.receive(sendjson);

			ServiceReference configurationAdminReference =
					context.getServiceReference(ConfigurationAdmin.class.getName());
			JSONObject ret_json = new JSONObject();
			if ( configurationAdminReference != null) {

				ConfigurationAdmin ca = (ConfigurationAdmin)
						context.getService( configurationAdminReference);

				if (null == ca) {
					print("ca == null");
					return -1;
				}

				// With a null location, getConfiguration returns the existing configuration for
				// the PID or creates a new one.
				Configuration recvMsgconfig = ca.getConfiguration(recvmsgcfg.getplugin_name()+".SetMsgConfig",null);
				if (recvMsgconfig == null) {
					print("config == null");
					return -1;
				}

				Dictionary props = recvMsgconfig.getProperties();
				if (props == null) {
					props = new Hashtable();
				}

				props.put(Constants.SERVICE_PID,recvmsgcfg.getplugin_name()+".SetMsgConfig");
				props.put("msgContent",recvmsgcfg.getMsgContent().toString());
				props.put("msgID",recvmsgcfg.getMsgId());
				props.put("msgType",recvmsgcfg.getMsgType());
				props.put("Plugin_Name",recvmsgcfg.getplugin_name());

				recvMsgconfig.update(props);

				return 0;

			} else {
				print("configurationAdminReference == null");
			}
		}
		else{

			print("havent msgType");
			return -1;
		}
		return -1;

	}
	//发送插件结束帧
	public int sendtomanbye(String pluginname) throws JSONException, IOException{
		print("sendtomanbye"+pluginname);
		if(pluginname != null)
		{
			ServiceReference configurationAdminReference =
					context.getServiceReference(ConfigurationAdmin.class.getName());
			if ( configurationAdminReference != null) {

				ConfigurationAdmin ca = (ConfigurationAdmin)
						context.getService( configurationAdminReference);

				if (null == ca) {
					print("ca == null");
					return -1;
				}

				Configuration recvMsgconfig = ca.getConfiguration(pluginname+".SetMsgConfig",null);
				if (recvMsgconfig == null) {
					print("config == null");
					return -1;
				}

				Dictionary props = new Hashtable();

				props.put(Constants.SERVICE_PID,pluginname+".SetMsgConfig");
				recvMsgconfig.update(props);

				return 0;

			} else {
				print("configurationAdminReference == null");

				return -1;
			}
		}
		else{

			print("havent name");
			return -1;
		}

	}
	  /**
	   * Frames content as a 4-byte big-endian byte count followed by its UTF-8 bytes. For example,
	   * "{}" becomes 00 00 00 02 then '{' '}', 6 bytes in all.
	   */
	  static public void write(OutputStream out,String content) throws IOException
	  {
		  	
			byte[] msglen = new byte[ content.getBytes("UTF-8").length+4];
			int msgleninteger=content.getBytes("UTF-8").length;

			msglen[0] = (byte)((msgleninteger >> 24)&0xFF);
			msglen[1] = (byte)((msgleninteger >> 16)&0xFF);
			msglen[2] = (byte)((msgleninteger >> 8)&0xFF);
			msglen[3] = (byte)(msgleninteger &0xFF);
			System.arraycopy(content.getBytes("UTF-8"), 0, msglen, 4, msgleninteger);
			print("sendlen: "+msglen.length);
			out.write(msglen,0,msglen.length);
			print("sendlen: "+msglen.length+" content: "+content);	

		  
	  }
		public  static int msgID=0;
		
		/**
		 * Looks for the first line that starts with AllowStop and ends in "yes" (true) or "no"
		 * (false); other endings are skipped. A missing file, no matching line or a read error all
		 * yield true.
		 */
		public boolean allowStop(String file){
			if( (new File(file)).exists()){
			       FileInputStream fisTargetFile;
				try {
					fisTargetFile = new FileInputStream(file);
					
					InputStreamReader isrConfigFile = null;
					isrConfigFile = new InputStreamReader(fisTargetFile);
					//生成BufferedReader对象
					String line=null;
					BufferedReader  brConfigFile = new BufferedReader(isrConfigFile);
					while (  (line = brConfigFile.readLine() ) != null) {
						if(line.startsWith("AllowStop")){
						    if (line.endsWith("yes")){
						    	return true;
						    }else{
						    	if(line.endsWith("no")){
						    		return false;
						    	}
						    }
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;//配置文件中无的情况下，默认支持停止操作
		}
		/**
		 * Same rule as allowStop, applied to lines starting with AllowUninstall. For example,
		 * "AllowUninstall=no" gives false.
		 */
		public boolean allowUninstall(String file){
			if( (new File(file)).exists()){
			       FileInputStream fisTargetFile;
				try {
					fisTargetFile = new FileInputStream(file);
					
					InputStreamReader isrConfigFile = null;
					isrConfigFile = new InputStreamReader(fisTargetFile);
					//生成BufferedReader对象
					String line=null;
					BufferedReader  brConfigFile = new BufferedReader(isrConfigFile);
					while (  (line = brConfigFile.readLine() ) != null) {
						if(line.startsWith("AllowUninstall")){
						    if (line.endsWith("yes")){
						    	return true;
						    }else{
						    	if(line.endsWith("no")){
						    		return false;
						    	}
						    }
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;//配置文件中无的情况下，默认支持卸载操作
		}
	
	
	
}
