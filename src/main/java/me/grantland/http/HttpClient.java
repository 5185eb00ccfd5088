package me.grantland.http;

import android.os.Handler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpClient {
	/**
	 * Four fixed threads with an unbounded queue, so extra requests wait rather than being
	 * rejected.
	 */
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
		4, // corePoolSize
		4, // maximumPoolSize
		10L, // keepAliveTime
		TimeUnit.SECONDS, // units
		new LinkedBlockingQueue<Runnable>() // workQueue
	);

	private final Map<String, String> mDefaultHeaders;

	public HttpClient() {
		try {
			// looked up reflectively so a missing method is silently ignored
			Method allowCoreThreadTimeOut = ThreadPoolExecutor.class.getMethod("allowCoreThreadTimeOut", boolean.class);
			// With core timeout enabled, idle threads exit after the 10 second keep-alive, so an
			// unused client holds no threads.
			allowCoreThreadTimeOut.invoke(mExecutor, true);
		} catch (Exception e) {
		}
		// Not synchronized; set default headers before executing requests from several threads.
		mDefaultHeaders = new HashMap<String, String>();
	}

	/**
	 * Returns the underlying ThreadPoolExecutor used to execute the HttpURLConnectionTasks.
	 *
	 * @return The ThreadPoolExecutor instance for the HttpClient.
	 */
	public ThreadPoolExecutor getExecutor() {
		return mExecutor;
	}

	public void setDefaultHeader(String name, String value) {
		mDefaultHeaders.put(name, value);
	}

	/**
	 * Executes the supplied HttpURLConnectionTask.
	 *
	 * @param request The HttpURLConnectionTask to execute.
	 */
	public void execute(HttpURLConnectionTask request) {
		// Defaults are appended, not merged, so a header the request already has is sent twice.
		for (String name : mDefaultHeaders.keySet()) {
			request.addHeader(name, mDefaultHeaders.get(name));
		}
		// Storing the future is what lets cancel() and isCancelled() work on this task.
		// Set before the request is queued, so the worker sees it when it checks for cancellation.
		FutureTask<Object> future = new FutureTask<Object>(request, null);
		request.mFuture = future;
		mExecutor.execute(future);
	}

	/**
	 * Executes each of the supplied HttpURLConnectionTasks, then calls back once all have finished.
	 *
	 * @param requests The HttpURLConnectionTasks to execute, each with its own callback.
	 * @param callback Called once, on the calling thread's looper, after every request's callback.
	 */
	public void execute(final HttpURLConnectionTask[] requests, final BatchedCallback callback) {
		// The requests post their callbacks to the looper they were created on, so onFinished posted
		// there after every request has run comes after all of them.
		final Handler handler = new Handler();
		for (HttpURLConnectionTask request : requests) {
			execute(request);
		}
		new Thread(new Runnable() {
			public void run() {
				for (HttpURLConnectionTask request : requests) {
					try {
						request.mFuture.get();
					} catch (Exception e) {
						// cancelled or failed: finished all the same
					}
				}
				handler.post(new Runnable() {
					public void run() {
						callback.onFinished(requests);
					}
				});
			}
		}).start();
	}

	public interface BatchedCallback {
		void onFinished(HttpURLConnectionTask[] requests);
	}
}
