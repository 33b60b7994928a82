package com.tencent.street;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;


/**
 * HTTP 消息队列
 */
public final class RequestQueue implements Runnable {

	private Thread worker;
	/**
	 * Set when the worker finds the queue empty, under the queue's lock, and cleared by enqueue
	 * when it notifies, under the worker's monitor.
	 */
	private boolean waiting;
	private boolean running;

	/**
	 * 请求
	 */
	private final class Request {
		private String url;
		private Callback callback;

		private Request(String url, Callback callback) {
			this.url = url;
			this.callback = callback;
		}
	}

	/**
	 * 请求队列
	 */
	private LinkedList<Request> requests = new LinkedList<Request>();

	public RequestQueue() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * 停止消息队列
	 */
	public final void stop() {
		// Drops pending requests and interrupts the worker. An interrupt during sleep or wait
		// reaches the InterruptedException catch, and the loop then sees running is false and
		// exits.
		synchronized (requests) {
			requests.clear();
			running = false;
			if (worker != null) {
				worker.interrupt();
			}
		}
	}

	/**
	 * 添加请求到队列
	 */
	public final void enqueue(String url, Callback callback) {
		// A stopped queue restarts with a new worker thread on the next enqueue.
		synchronized (requests) {
			if (!running) {
				running = true;
				worker = new Thread(this);
				worker.start();
			}
		}
		url = StreetViewShow.getInstance().packageUrl(url);
		Request request = new Request(url, callback);
		synchronized (requests) {
			requests.add(request);
			if (waiting) {
				// Notifies on the worker's monitor because the worker waits on its own Thread
				// object.
				synchronized (worker) {
					worker.notify();
					waiting = false;
				}
			}
		}
	}

	/**
	 * 循环从队列中取出请求并执行
	 */
	public final void run() {
		while (true) {
			// A worker replaced after a stop leaves, so only one worker takes requests.
			if (!running || Thread.currentThread() != worker) {
				break;
			}
			try {
				// 每次取请求前休眠200毫秒
				Thread.sleep(200);
				Request req = takeRequest();
				// An empty queue makes the worker wait until enqueue notifies it. A request added
				// since the check has already cleared waiting, so the worker takes it at once.
				if (req == null) {
					synchronized (worker) {
						if (waiting)
							worker.wait();
					}
					continue;
				}
				HttpURLConnection httpConn = null;
				InputStream is = null;
				try {
					httpConn = HttpClient.createConnection(req.url);
					if (httpConn == null) {
						req.callback.onError(req.url, new Exception(
								"create HttpConn fail"));
						continue;
					}

					int responseCode = httpConn.getResponseCode();
					// Only 200 and 206 count as success.
					if (responseCode != 200 && responseCode != 206) {
						httpConn.disconnect();
						throw new IOException("httpConn responseCode err:"
								+ responseCode);
					}
					String mediaType = httpConn.getContentType();
					if (mediaType != null && mediaType.contains("vnd.wap.wml")) {
						httpConn.disconnect();
						httpConn.connect();
					}
					is = httpConn.getInputStream();
					int contentLength = httpConn.getContentLength();
					// The callback must read everything it needs before returning, because the
					// finally block then closes the stream and disconnects.
					req.callback.onResponse(contentLength, is);
				} catch (IOException e) {
					req.callback.onError(req.url, e);
					e.getMessage();
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (httpConn != null) {
						httpConn.disconnect();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从队列中取出请求
	 */
	private Request takeRequest() {
		Request req = null;
		synchronized (requests) {
			if (requests.isEmpty()) {
				waiting = true;
				return null;
			}
			req = requests.remove();
		}
		return req;
	}

	public interface Callback {

		public void onResponse(int contentLength, InputStream is)
				throws IOException;

		public void onError(String url, Exception err);
	}
}
