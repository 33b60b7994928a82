/*
 * Runs a fixed set of threads that each loop on a semaphore: every acquired permit makes the
 * worker call listener.onReady once. addPermits hands out permits, and start must be called before
 * any thread runs. shutdown and stopAndJoin clear running, stop accepting permits and release 100
 * to wake blocked workers; only stopAndJoin waits for the threads.
 */
package com.tencent.mapapi.map;

import java.util.concurrent.Semaphore;

/**
 * 线程池：工作线程类
 */
final class ThreadWorker {
	protected Semaphore permits = new Semaphore(0, false);

	protected boolean accepting = true;

	protected volatile boolean running = true;

	Thread[] threads = null;

	Listener listener = null;

	interface Listener {
		void onReady();
	}

	/**
	 * A non-positive count leaves threads and listener null, so start and the stop methods do
	 * nothing.
	 */
	public ThreadWorker(int iThreadNum, Listener listener) {
		if (iThreadNum <= 0)
			return;

		threads = new Thread[iThreadNum];
		for (int i = 0; i < iThreadNum; i++) {
			threads[i] = new Thread(workerLoop);
		}
		this.listener = listener;
	}

	private Runnable workerLoop = new Runnable() {
		@Override
		public final void run() {
			while (running) {
				runTask();
			}
		}
	};

	/**
	 * 启动
	 */
	public final void start() {
		if (threads == null)
			return;
		int size = threads.length;
		if (size == 0)
			return;

		for (int i = 0; i < size; i++) {
			if (threads[i] != null)
				threads[i].start();
		}
	}

	/**
	 * 停止并释放所有线程，不等待其退出
	 */
	public final void shutdown() {
		running = false;
		if (threads == null)
			return;

		stopWorkers();
		int size = threads.length;
		if (size == 0)
			return;

		for (int i = 0; i < size; i++) {
			threads[i] = null;
		}
		threads = null;
		permits = null;
	}

	/**
	 * 停止并等待所有线程安全退出
	 */
	public final void stopAndJoin() {
		running = false;
		if (threads == null)
			return;

		stopWorkers();
		int size = threads.length;
		if (size == 0)
			return;

		for (int i = 0; i < size; i++) {
			if (threads[i] != null) {
				try {
					threads[i].join();
				} catch (InterruptedException e) {
				}
				threads[i] = null;
			}
		}

		threads = null;
		permits = null;
	}

	/**
	 * 停止接收任务，并唤醒等待中的线程
	 */
	private void stopWorkers() {
		accepting = false;
		// Each worker woken this way still calls onReady once more before its loop sees running as
		// false.
		permits.release(100); // << fully release all Worker threads
	}

	/**
	 * 添加资源++
	 * 
	 * @param iNum 释放的许可数
	 */
	protected final void addPermits(int iNum) {
		if (!accepting)
			return;
		// Read once: shutdown may null the field on another thread.
		Semaphore permits = this.permits;
		if (permits == null)
			return;
		// For example, with 51 permits pending addPermits(5) does nothing, while with 50 pending
		// it raises them to 55.
		if (permits.availablePermits() > 50)
			return;

		permits.release(iNum);
	}

	// 等待许可，然后通知监听者
	final void runTask() {
		Thread.yield();
		Semaphore permits = this.permits;
		if (permits == null)
			return;
		try {
			// An interrupt is ignored, and onReady is still called afterwards.
			permits.acquire();
		} catch (InterruptedException e) {
		}
		if (this.listener != null)
			this.listener.onReady();
	}
}
