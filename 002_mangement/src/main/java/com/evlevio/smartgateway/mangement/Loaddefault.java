/*
 * Restores plugin bundles at startup from the per-plugin folders under Constant.Location. For each
 * folder holding a state file, the first character picks the action: '0' installs the jar, '1'
 * installs and starts it, '2' installs and stops it; Run and Stop write '1' and '2' into that same
 * file. Each installed bundle's id goes into bundlemap under the folder name, and the text of a
 * symlink command is sent to a local socket. Failures are caught per folder, so one failing plugin
 * does not end the loop.
 */
package com.evlevio.smartgateway.mangement;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Loaddefault {
	public int work() {

		File usrdirectory = new File(Constant.Location);
		// Returns -1 when the location is missing or not a directory; otherwise the method returns
		// 0 however many plugins fail.
		if (usrdirectory.isDirectory() == false) {
			return -1;
		}
		String[] list = usrdirectory.list();
		int i;
		// One-character buffer: only the first character of the state file counts, so "1" and
		// "1\n" both mean start.
		char char_status[] = new char[1];
		int read_length = 0;
		for (i = 0; i < list.length; i++) {

			try {
				String directory_string = Constant.Location + list[i]
						+ "/state";
				File state = new File(directory_string);
				if (state.exists() == true) {
					FileReader fileread = new FileReader(directory_string);
					// Per-plugin folder under /var/osgi, created below if absent in each of the
					// three restoring cases.
					String str_tem = "/var/osgi/" + list[i];
					read_length = fileread.read(char_status, 0, 1);

					fileread.close();
					if (read_length > 0) {
						BundleContext context = Constant.context;

						Constant constant = Constant.getConstant();
						// Pauses one second before acting on each readable state file, so ten
						// plugins add about ten seconds to the restore.
						Thread.sleep(1000);
						switch (char_status[0]) {
						case '0':
							if (new File(str_tem).exists() == false) {
								new File(str_tem).mkdir(); // 创建文件目录
						 }
							// The jar is expected at <Location><name>/<name>.jar; for example,
							// plugin "x" gives <Location>x/x.jar.
							final String str_res = Constant.Location + list[i] + "/" + list[i] + ".jar";
							Bundle bundle0 = context.installBundle("file:" + str_res);
							constant.bundlemap.put(list[i],
									Long.valueOf(bundle0.getBundleId()));

							// Connects with a one-second timeout and writes the text of an ln -s
							// command linking the bundle's cache data folder to the plugin's data
							// folder; the bundle id is only known after installBundle, which is
							// why this step follows it.
							Socket so0 = new Socket();
							so0.connect(
									new InetSocketAddress("127.0.0.1", 3457),
									1000);
							OutputStream out0 = so0.getOutputStream();
							String tmp0 = "/bin/ln -s /usr/osgi/plugin-b/"
									+ list[i] + "/data  " + "/tmp/felix-cache/"
									+ "bundle" + bundle0.getBundleId()
									+ "/data";
							byte[] str0 = tmp0.getBytes();
							out0.write(str0, 0, str0.length);
							out0.close();
							so0.close();
							break;
						case '1':
							// ACTIVE
							if (new File(str_tem).exists() == false) {
								new File(str_tem).mkdir(); // 创建文件目录
						 }
							final String str_jar = Constant.Location + list[i] + "/" + list[i] + ".jar";
							Bundle bundle1 = context.installBundle("file:" + str_jar);
							constant.bundlemap.put(list[i],
									Long.valueOf(bundle1.getBundleId()));

							Socket so1 = new Socket();
							so1.connect(
									new InetSocketAddress("127.0.0.1", 3457),
									1000);
							OutputStream out1 = so1.getOutputStream();
							String tmp1 = "/bin/ln -s /usr/osgi/plugin-b/"
									+ list[i] + "/data  " + "/tmp/felix-cache/"
									+ "bundle" + bundle1.getBundleId()
									+ "/data";
							byte[] str1 = tmp1.getBytes();
							out1.write(str1, 0, str1.length);
							out1.close();
							so1.close();
							bundle1.start(-1);
							break;
						case '2':
							// stopped
							if (new File(str_tem).exists() == false) {
								new File(str_tem).mkdir(); // 创建文件目录
						 }
							final String str_jar_ = Constant.Location + list[i] + "/" + list[i] + ".jar";
							Bundle bundle2 = context.installBundle("file:" + str_jar_);
							constant.bundlemap.put(list[i],Long.valueOf(bundle2.getBundleId()));

							Socket so2 = new Socket();
							so2.connect(
									new InetSocketAddress("127.0.0.1", 3457),
									1000);
							OutputStream out2 = so2.getOutputStream();
							String tmp2 = "/bin/ln -s /usr/osgi/plugin-b/"
									+ list[i] + "/data  " + "/tmp/felix-cache/"
									+ "bundle" + bundle2.getBundleId()
									+ "/data";
							byte[] str2 = tmp2.getBytes();
							out2.write(str2, 0, str2.length);
							out2.close();
							so2.close();
							// Installed and then stopped, matching the '2' that Stop writes.
							bundle2.stop(-1);
							break;
						// Any other character leaves the plugin uninstalled and out of bundlemap.
						default:
							Constant.print(list[i] + "uninstall already");
							break;
							
						}
					} else {
						Constant.print("loaddefault read error!");
					}

				}
			} catch (BundleException e) {
				// Install or start failure: the name is removed from bundlemap, so a bundle that
				// installed but failed to start is no longer tracked.
				Constant.print("bundle " + list[i] + " restore fail!");

				Constant constant = Constant.getConstant();
				if (constant.bundlemap.containsKey(list[i]) != false) {
					constant.bundlemap.remove(list[i]);
				}
			} catch (SocketTimeoutException e) {
				// Connect timeout: the bundle is already installed but is removed from bundlemap
				// all the same.
				Constant.print("bundle " + list[i] + " link timeout!");
				Constant constant = Constant.getConstant();
				if (constant.bundlemap.containsKey(list[i]) != false) {
					constant.bundlemap.remove(list[i]);
				}
			} catch (Exception e) {
				// Other exceptions only print; any bundlemap entry already added stays.
				Constant.print("bundle " + list[i] + " restore fail!");
			}
		}
		return 0;

	}
}
