/*
 * Serves one management connection: reads a 4-byte big-endian length and then that many bytes of
 * UTF-8 JSON, and dispatches on its "type" field. "Event" forwards the parameter to one plugin or
 * to every active tracked plugin, "SetPlug-inParameterValues" forwards it and waits for the
 * plugin's answer, "ListPlugin" and "show" return listings, and any other type is matched against
 * the registered commands, whose work(String) is called by reflection. Framing errors, a missing
 * type, an unknown command or any exception yield a -1 result.
 */
package com.evlevio.smartgateway.mangement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Service implements Runnable {
	Socket so;
	BundleContext context;
	Constant constant;

	public Service(Socket _so, BundleContext _context) {
		so = _so;
		context = _context;
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;

		try {

			in = so.getInputStream();
			out = so.getOutputStream();

			byte[] buffer = new byte[4];

			Read read = new Read();

			// Read.read returns -1 unless all four bytes arrive, so a short prefix is rejected
			// below.
			int read_length = read.read(in, buffer, 0, 4);

			if (read_length != 4) {
				String str = "{" + "\"Result\": " + "-1" + "}";
				Constant.write(out, str);
				out.close();
				so.close();
				return;
			}
			// 4-byte big-endian length prefix
			int length = 0;
			// Each byte is masked to 0-255 and shifted up, so bytes 00 00 01 02 give 258; a first
			// byte of 0x80 or more makes the value negative, which is rejected.
			for (int i = 0; i < 4; i++) {
				length ^= buffer[i] & 0xFF;
				if (i != 3)
					length <<= 8;
			}
			if (length < 0) {
				String str = "{" + "\"Result\": " + "-1" + "}";
				Constant.write(out, str);
				out.close();
				so.close();
				return;
			}
			// the body is collected as it arrives rather than sized up front
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[8192];
			int remaining = length;

			Read read2 = new Read();
			// Reads in chunks of at most 8192 bytes; a stream that ends early breaks out, and the
			// size check below then rejects the body.
			while (remaining > 0) {
				int count = read2.read(in, chunk, 0, Math.min(chunk.length, remaining));
				if (count < 0) {
					break;
				}
				body.write(chunk, 0, count);
				remaining -= count;
			}
			buffer = body.toByteArray();
			read_length = buffer.length;
			if (read_length != length) {
				String str = "{" + "\"Result\": " + "-1" + "}";
				Constant.write(out, str);
				out.close();
				so.close();
				return;
			}

			constant = Constant.getConstant();
			String str_rec = new String(buffer, 0, read_length, "UTF-8");
			Constant.print("server rec"+str_rec);
			// Text that is not valid JSON throws and falls to the catch, which replies -1.
			JSONObject json_rec = new JSONObject(str_rec);

			JSONObject json_send = new JSONObject();

			if (json_rec.has("type")) {

				if ((json_rec.getString("type")).equals("Event")) {
					if(json_rec.getString("Plugin_Name").equals("ALL")){
				    	// Broadcasts to every name in bundlemap; the same json_send is reused and
				    	// its fields are overwritten each round, and only bundles still present
				    	// and ACTIVE are sent to. Each round takes a new msgID.
				    	Iterator<Map.Entry<String, Long>> iterator =constant.bundlemap.entrySet().iterator();
				    	while(iterator.hasNext()){
				    		Map.Entry<String, Long> entry=iterator.next();
				    		json_send.put("msgID",constant.msgID++ + "");
							json_send.put("msgType",false);
							json_send.put("msgContent",json_rec.get("parameter"));
							json_send.put("Plugin_Name",entry.getKey());
							Long tmp =entry.getValue();
							
				    		// msgID wraps once it passes 60000: a post-increment to 60001 resets
				    		// it to 0.
				    		if(constant.msgID > 60000)
				    			constant.msgID = 0;
							if(context.getBundle(tmp.longValue())!=null){
								int status=context.getBundle(tmp.longValue()).getState();
								if(status == Bundle.ACTIVE){
									if(constant.sendtoman(json_send)<0){
									Constant.print("Event to "+json_send.getString("Plugin_Name")+" fail");	
									}
								}
							}
				    	}
					}else{
						// A named plugin is sent the event directly, with no bundlemap or state
						// lookup; a failed send is only logged. No reply is written for events.
						json_send.put("msgID",constant.msgID++ + "");
						json_send.put("msgType",false);
					
					json_send.put("Plugin_Name",json_rec.getString("Plugin_Name"));
					json_send.put("msgContent",json_rec.get("parameter"));
					if(constant.sendtoman(json_send)<0){
						Constant.print("Event to "+json_send.getString("Plugin_Name")+" fail");
					}}
					
					in.close();
					out.close();
					so.close();
				} else if ((json_rec.getString("type"))
						.equals("SetPlug-inParameterValues")) {

					waitqueue queue;
					ReadWriteLock setparameterlock=constant.setparameterlock;
					String Plugin_Name=json_rec.getString("Plugin_Name");
					// Replies -12 for an untracked name and -16 when the bundle is not ACTIVE.
					if(constant.bundlemap.containsKey(Plugin_Name)==false){
						json_send.put("Result", -12);
						String str_json = json_send.toString();
						Constant.write(out, str_json);
						in.close();
						out.close();
						so.close();
						return ;
					}else{
						Long bundleid=constant.bundlemap.get(Plugin_Name);
						
						if(Constant.context.getBundle(bundleid).getState()!=Bundle.ACTIVE){
							json_send.put("Result", -16);
							String str_json = json_send.toString();
							Constant.write(out, str_json);
							in.close();
							out.close();
							so.close();
							return ;
						}
					}
						Object parameter = json_rec.get("parameter");
						// setparameterhash marks plugins with a request in flight; a second
						// request for the same name gets -5 while the mark is set.
						setparameterlock.writeLock().lock();
						if (constant.setparameterhash.contains(json_rec.getString("Plugin_Name")) == true) {
	                          
							json_send.put("Result", -5);
							setparameterlock.writeLock().unlock();
							String str_json = json_send.toString();
							Constant.write(out, str_json);
							in.close();
							out.close();
							so.close();
							return ;
						} else {
							constant.setparameterhash.add(json_rec.getString("Plugin_Name"));
							setparameterlock.writeLock().unlock();
						}
						// The msgID sent and the name@msgID key stored in constant.sock use the
						// same value, because the increment happens only while building the key;
						// the socket is kept there, still open.
						json_send.put("msgID",constant.msgID + "");
						json_send.put("msgType",true);
						json_send.put("msgContent",parameter);
						json_send.put("Plugin_Name",json_rec.getString("Plugin_Name"));
						constant.sock.put(json_rec.getString("Plugin_Name") + '@'
								+ constant.msgID++, so);
						System.out.println(json_rec.get("parameter"));
						// 对同一个plugin_name 下发的setparamstring进行限制
						int work_rc = constant.sendtoman(json_send);
						// The waitqueue is put in setparametermap only when the send succeeds, and
						// this thread then blocks in semawait until it is released.
						queue = new waitqueue();
						if (work_rc == 0) {
							constant.setparametermap.put(json_rec.getString("Plugin_Name"), queue);
							queue.semawait();
						}
						// A queue flag of 1 or a failed send clears the in-flight mark and replies
						// -1; otherwise nothing is written here and the socket is left open.
						if (queue.flag == 1 || work_rc < 0) {
							setparameterlock.writeLock().lock();
							constant.setparameterhash.remove(json_rec.getString("Plugin_Name"));
							setparameterlock.writeLock().unlock();
							JSONObject send = new JSONObject();
							send.put("Result", -1);
							String str = send.toString();
							Constant.write(out, str);
						} else {

						}
						if (work_rc == 0)
							constant.setparametermap.remove(json_rec.getString("Plugin_Name"));
						in.close();
						out.close();
					

				} else if ((json_rec.getString("type"))
						.equals("ListPlugin")) {
					String str = ListPlugin.work();
					Constant.write(out, str);
					in.close();
					out.close();
					so.close();
				} else if (!(json_rec.getString("type")).equals("show")) {

					String me_input = json_rec.getString("type");
					Class cls;

					// Commands are matched by exact name against constant.cmd; the first match
					// gets a fresh instance, and the string form of its work result is written
					// back.
					for (Cmd v : constant.cmd) {
						if (me_input.equals(v.cmd)) {
							cls = v.cls;

							Object object = cls.newInstance();
							Constant.print("Method");
							Method mtd = cls.getMethod("work",
									String.class);
							String me_rc = mtd.invoke(object,
									json_rec.get("Plugin_Name")).toString();
							Constant.write(out, me_rc);
							in.close();
							out.close();
							so.close();
							return;

						}
					}
					String str = "{" + "\"Result\":" + "-1" + "}";
					Constant.write(out, str);
					in.close();
					out.close();
					so.close();

				}else {
					// The "show" type gets the plain-text bundle list from Show rather than JSON.
					String str = Show.work();
					Constant.write(out, str);
					in.close();
					out.close();
					so.close();
				}

			} else {
				json_send.put("Result", -1);
				String str_json = json_send.toString();
				Constant.write(out, str_json);
				in.close();
				out.close();
				so.close();
			}
			// The same msgID wrap, applied after every handler that reaches this point.
			if(constant.msgID > 60000)
			{
				constant.msgID=0;
			}
			return;

		} catch (Exception e) {
			
				e.printStackTrace();
				String str = "{" + "\"Result\": " + "-1" + "}";
				// The error reply is written where possible; a failure while writing or closing is
				// only printed.
				try {
					Constant.write(out, str);
					out.close();
					in.close();
					so.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
		
		}

	}

}
