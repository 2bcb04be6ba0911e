/*
 * Runs the management listener. It starts ponmsgcfg, publishes the bundle context through
 * Constant, and loads defaults via Loaddefault. It then accepts TCP connections on port 3456
 * forever, handing each socket to a Service run on a small thread pool.
 */
package com.evlevio.smartgateway.mangement;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;

public class threadpool implements Runnable {

	BundleContext context;
	ResponseMsgConfig ponmsgcfg;

	public threadpool(BundleContext context, ResponseMsgConfig ponmsgcfg) {
		this.context = context;
		this.ponmsgcfg = ponmsgcfg;
	}

	public void work() throws IOException {
		// initial ponconfigreceiver
		Constant.getConstant();
		ponmsgcfg.start(context);
		Constant.print("Main Thread");

		Constant.context = context;
		Loaddefault defaultload = new Loaddefault();

		if (defaultload.work() < 0)
			Constant.print("loaddefault error");

		ServerSocket server = new ServerSocket(3456);
		// SynchronousQueue holds no tasks, so once three Services are running, the next connection
		// is rejected by AbortPolicy; the third thread idles out after 30 seconds.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 3, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.AbortPolicy());
		while (true) {
			Socket now = server.accept();
			try {
				Constant.print("accept" + now);
				// Reads on the client socket fail after one second without data.
				now.setSoTimeout(1000);
				Service service = new Service(now, context);
				try {
					executor.execute(service);
				} catch (RejectedExecutionException e) {
					Constant.print("catch exception!");
					// A rejected client receives Result -1 before its socket is closed.
					Constant.write(now.getOutputStream(), "{\"Result\":-1}");
					now.close();
				}
			} catch (IOException e) {
				Constant.print("client socket error");
				now.close();
			}
		}
	}

	@Override
	public void run() {
		try {
			this.work();
		} catch (Exception e) {
			Constant.print("socket thread error");
		}

	}

}
