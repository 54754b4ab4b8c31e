/*
 * Runs submitted tasks on five daemon threads shared through a single instance. add puts a task on
 * an unbounded FIFO queue, and each worker takes the next task, runs it, and logs any exception
 * before continuing.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RpcWorkerPool {
	
	private static final RpcWorkerPool instance = new RpcWorkerPool();

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	private RpcWorkerPool() {
		int size = 5;
		for (int i = 0; i < size; i++) {
			Thread t = new Thread("rpc-worker-" + i) {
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

	public static RpcWorkerPool getInstance() {
		return instance;
	}

	public void add(Runnable run) {
		queue.add(run);
	}

}
