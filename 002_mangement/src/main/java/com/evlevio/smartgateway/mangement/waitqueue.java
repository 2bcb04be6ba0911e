package com.evlevio.smartgateway.mangement;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Blocks a caller for up to 30 seconds: semaup releases it with flag 0, while a timeout runs run
 * and sets flag 1.
 */
public class waitqueue extends TimerTask {

	public int flag = 0;

	public Semaphore sem = new Semaphore(0);
	Timer timer;

	@Override
	public void run() {
		flag = 1;
		timer.cancel();
		sem.release();
	}

	public void semawait() {
		timer = new Timer();
		timer.schedule(this, 30000);
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void semaup() {
		flag = 0;
		timer.cancel();
		sem.release();
	}
}
