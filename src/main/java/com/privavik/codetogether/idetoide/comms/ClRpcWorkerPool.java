/*
 * Runs queued tasks on five daemon threads owned by one eagerly created shared instance. add never
 * blocks, because the queue is unbounded. Tasks start in FIFO order but up to five run at once, so
 * their completion order is not fixed.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.CodeTogetherCore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ClRpcWorkerPool {

	private final static ClRpcWorkerPool instance = new ClRpcWorkerPool();

	public static ClRpcWorkerPool getInstance() {
		return instance;
	}

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	private ClRpcWorkerPool() {
		for (int i = 0; i < 5; i++) {
			Thread t = new Thread("cl-rpc-worker-" + i) {
				@Override
				public void run() {
					while (true) {
						try {
							Runnable r = queue.take();
							r.run();
						} catch (Exception e) {
							CodeTogetherCore.log(e);
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	public void add(Runnable run) {
		queue.add(run);
	}

}
