package me.grantland.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class HttpURLConnectionTask implements Runnable {
	private static final String TAG = "HttpUrlConnectionTask";
	private static final boolean SPEW = false;
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	private static final int DEFAULT_READ_TIMEOUT = 10000;

	/**
	 * Bound to the looper of the constructing thread, so the task must be created on a thread with
	 * a looper, and callbacks run there.
	 */
	private final Handler mHandler = new Handler();
	Future<?> mFuture;

	/**
	 * Indicates the current status of the task.
	 */
	public enum Status {
		READY, RUNNING, FINISHED;
	}

	protected volatile Status mStatus = Status.READY;

	protected Callback mCallback;
	protected Object mUserInfo;

	// request
	protected int mConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
	protected int mReadTimeout = DEFAULT_READ_TIMEOUT;
	protected boolean mConnectionClose = false;

	protected final MutableRequestLine mRequestLine;
	protected final List<Header> mRequestHeaders;

	protected InputStream mInputStream;
	protected OutputStream mOutputStream;

	/**
	 * -1 means unknown length, which selects chunked upload.
	 */
	protected int mContentLength = -1;

	// response
	int mResponseCode;
	Map<String, List<String>> mResponseHeaders;

	protected Exception mException;
	protected byte[] mResponseData;
	protected String mResponseString;

	public HttpURLConnectionTask(String method, String url) {
		mRequestLine = new MutableRequestLine(method, url);
		mRequestHeaders = new LinkedList<Header>();
		mOutputStream = null;
	}

	/**
	 * Returns the current callback for the task. The return value can be null.
	 *
	 * @return The callback or null if the callback is not set.
	 */
	public Callback getCallback() {
		return mCallback;
	}

	/**
	 * Sets the callback for the task.
	 *
	 * @param callback The callback.
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	/**
	 * Returns the user info object.
	 *
	 * @return the user info or null if none has yet been set.
	 */
	public Object getUserInfo() {
		return mUserInfo;
	}

	/**
	 * Sets the object containing the user info. This info can be used by anyone having access to
	 * the task object.
	 *
	 * @param userInfo The user info object.
	 */
	public void setUserInfo(Object userInfo) {
		mUserInfo = userInfo;
	}

	public boolean getConnectionClose() {
		return mConnectionClose;
	}

	public void setConnectionClose(boolean connectionClose) {
		mConnectionClose = connectionClose;
	}

	/**
	 * Returns the request line of the request.
	 *
	 * @return The request line.
	 */
	public RequestLine getRequestLine() {
		return mRequestLine;
	}

	public String getRequestMethod() {
		return mRequestLine.getMethod();
	}

	public void setRequestMethod(String method) {
		mRequestLine.setMethod(method);
	}

	public String getUrl() {
		return mRequestLine.getUri();
	}

	/**
	 * Appends the specified header to the end of the headers. The name and value will be wrapped in a BasicHeader.
	 *
	 * @param name The name of the header to add.
	 * @param value The value of the header to add.
	 */
	public void addHeader(String name, String value) {
		mRequestHeaders.add(new BasicHeader(name, value));
	}

	/**
	 * Appends the specified header to the end of the headers.
	 *
	 * @param header The header to add.
	 */
	public void addHeader(Header header) {
		// Content-Length is taken out of the header list and used to select fixed-length
		// streaming; a non-numeric value throws NumberFormatException.
		if (header.getName().equalsIgnoreCase("Content-Length")) {
			setContentLength(Integer.parseInt(header.getValue()));
		} else {
			mRequestHeaders.add(header);
		}
	}

	/**
	 * Gets the first header with the specified name.
	 *
	 * @param name name of header to return
	 * @return first header found that matches the specified name
	 */
	public String getFirstRequestHeader(String name) {
		if (mRequestHeaders != null) {
			for (Header h : mRequestHeaders) {
				// Matching is case-sensitive, unlike the Content-Length check in addHeader.
				if (h.getName().equals(name)) {
					return h.getValue();
				}
			}
		}
		return null;
	}

	public Header[] getRequestHeaders() {
		Header[] headers = new Header[mRequestHeaders.size()];
		return mRequestHeaders.toArray(headers);
	}

	public int getContentLength() {
		return mContentLength;
	}

	public void setContentLength(int contentLength) {
		mContentLength = contentLength;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public void setInputStream(InputStream is) {
		mInputStream = is;
	}

	/**
	 * Returns the headers for the response or null if none (response not received yet).
	 *
	 * @return The headers for the received response.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return mResponseHeaders;
	}

	/**
	 * Gets the header value of a field within the responseHeaders.
	 *
	 * @param field The field to get the value from.
	 *
	 * @return The values received for the field.
	 */
	public String getResponseHeader(String field) {
		if (mResponseHeaders != null) {
			if (mResponseHeaders.containsKey(field)) {
				// Multiple values are joined with ";", for example ["a","b"] gives "a;b".
				return TextUtils.join(";", mResponseHeaders.get(field));
			}
			// fall back to the lowercase field name
			else if (mResponseHeaders.containsKey(field.toLowerCase())) {
				return TextUtils.join(";", mResponseHeaders.get(field.toLowerCase()));
			}
		}
		return null;
	}

	/**
	 * The HTTP Status-Code of the Response or 0 (response not received yet).
	 *
	 * @return The response status code.
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void setOutputStream(OutputStream os) {
		mOutputStream = os;
	}

	/**
	 * Returns the response data (the response body) returned by the server.
	 *
	 * @return The raw response body part.
	 */
	public byte[] getResponseData() {
		return mResponseData;
	}

	/**
	 * Returns the response data as a string.
	 *
	 * @return The body part of the response as a string.
	 */
	public String getResponseString() {
		if (mResponseString == null) {
			byte[] response = getResponseData();
			// Decoded with the platform default charset and cached, so later changes to the
			// response data are not reflected.
			mResponseString = (response != null) ? new String(response) : null;
		}
		return mResponseString;
	}

	/**
	 * Returns any error that was raised during execution of the request.
	 *
	 * @return The exception generated during the request (or null if none)
	 */
	public Exception getException() {
		return mException;
	}

	public void setException(Exception error) {
		mException = error;
	}

	/**
	 * Returns the current status of the request.
	 *
	 * @return The current HttpRequestTask.Status.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Returns whether the task has finished, either by completion or error.
	 *
	 * @return true if either the task has completed or an exception was thrown.
	 */
	public boolean isFinished() {
		return mStatus == Status.FINISHED;
	}

	public boolean isCancelled() {
		// Throws NullPointerException if the task was never started or executed, since mFuture is
		// only set there.
		return mFuture.isCancelled();
	}

	public void start() {
		// Runs on its own max-priority thread instead of an executor pool.
		FutureTask<?> future = new FutureTask<Object>(this, null);
		Thread t = new Thread(future);
		t.setPriority(Thread.MAX_PRIORITY);
		// Set before the thread starts, so the worker sees it when it checks for cancellation.
		this.mFuture = future;

		t.start();
	}

	/**
	 * Attempts to cancel the execution of this request. This attempt will fail if the request has already
	 * completed, already been cancelled, or could not be cancelled for some other reason.
	 * If successful, and this task has not started when cancel is called, this task will never be executed.
	 * If the task has already started, then the mayInterruptIfRunning parameter determines whether the thread
	 * executing this task should be interrupted in an attempt to stop the task.
	 *
	 * After a cancel attempt, the request's callback methods will be called.
	 *
	 * @param mayInterruptIfRunning true to interrupt the thread executing this task, false to allow it
	 * to complete
	 *
	 * @return false if the task could not be cancelled, typically because it has already completed
	 * normally or has already been cancelled; true otherwise
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean cancelled = false;
		// Only a pending future is cancelled; the callback fires here, on the calling thread, only
		// if the cancel succeeded, else the request's completion calls back.
		if (mFuture != null && !mFuture.isCancelled() && !mFuture.isDone()) {
			cancelled = mFuture.cancel(mayInterruptIfRunning);

			if (cancelled) {
				// An earlier error is kept in preference to the cancellation error.
				if (mException == null) {
					mException = new HttpException("The request was cancelled");
				}
				requestFinished();
			}
		}
		return cancelled;
	}

	protected static final void addHeaders(HttpRequestBase request, Map<String, String> headers) {
		if (headers == null || headers.size() == 0) return;
		Set<String> keys = headers.keySet();
		for (String key : keys) {
			request.addHeader(key, headers.get(key));
		}
	}

	@Override
	public void run() {
		// A task runs only once; a second run throws instead of re-sending.
		if (mStatus != Status.READY) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task: the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
				default:
					break;
			}
		}

		mStatus = Status.RUNNING;

		try {
			executeRequest();
		} catch (IOException e) {
			// Keeps any exception already set by cancel() or by a caller.
			if (mException == null) {
				mException = e;
			}
		}

		postRequestFinished();
	}

	private void executeRequest() throws IOException {
		IOException error = null;

		URL url = new URL(mRequestLine.getUri());

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		if (mConnectionClose) {
			urlConnection.setRequestProperty("Connection", "close");
		}
		urlConnection.setConnectTimeout(mConnectTimeout);
		urlConnection.setReadTimeout(mReadTimeout);
		if (mInputStream != null) {
			urlConnection.setDoOutput(true);
			// Fixed length sends a Content-Length; otherwise chunk size 0 uses the connection's
			// default chunk size.
			if (mContentLength >= 0) {
				urlConnection.setFixedLengthStreamingMode(mContentLength);
			} else {
				urlConnection.setChunkedStreamingMode(0);
			}
		}

		// Use try+catch because the request data must be read BEFORE calling disconnect
		try {
			urlConnection.setRequestMethod(mRequestLine.getMethod());

			for (Header header : mRequestHeaders) {
				urlConnection.addRequestProperty(header.getName(), header.getValue());
			}

			if (mInputStream != null) {
				sendData(urlConnection, mInputStream);
				// The caller's input stream is closed after upload, so it cannot be reused.
				mInputStream.close();
			}

			if (mOutputStream == null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				receiveData(urlConnection, os);
				// Without a caller-supplied output stream, the body is buffered fully in memory.
				mResponseData = os.toByteArray();
				os.close();
			} else {
				receiveData(urlConnection, mOutputStream);
				// A caller-supplied output stream is closed and getResponseData() stays null.
				mOutputStream.close();
			}

			// Read after the body, so a read failure leaves the code at 0 and headers null.
			mResponseCode = urlConnection.getResponseCode();
			mResponseHeaders = urlConnection.getHeaderFields();
		} catch (IOException e) {
			error = e;
		} finally {
			urlConnection.disconnect();
			// the caller's streams are closed on failure too
			if (error != null) {
				if (mInputStream != null) mInputStream.close();
				if (mOutputStream != null) mOutputStream.close();
			}
		}
		if (error != null) throw error;
	}

	private void sendData(HttpURLConnection conn, InputStream is) throws IOException {
		// send request
		OutputStream os = conn.getOutputStream();

		// transfer body data
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		while (true) {
			int len = is.read(buffer);
			if (len == -1) {
				break;
			} else {
				os.write(buffer, 0, len);
			}
		}

		os.close();
	}

	private void receiveData(HttpURLConnection conn, OutputStream os) throws IOException {
		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			is = conn.getErrorStream();
		}

		if (is != null) {
			BufferedInputStream bis = new BufferedInputStream(is);

			// transfer response data
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			while (true) {
				int len = bis.read(buffer);
				if (len == -1) {
					break;
				} else {
					os.write(buffer, 0, len);
				}
			}

			bis.close();
		}
	}

	protected void postRequestFinished() {
		// check if cancelled
		if (mFuture != null && mFuture.isCancelled()) {
			// cancelled: cancel() has already notified the callback
		} else {
			// set finished before posting to the handler's thread
			mStatus = Status.FINISHED;

			// Calls directly on the handler's own thread, otherwise posts so callbacks always run
			// on that thread.
			if (mHandler.getLooper().equals(Looper.myLooper())) {
				requestFinished();
			} else {
				// queue on the handler's thread
				mHandler.post(new Runnable() {
					public void run() {
						// cancel() may have called back since the check above
						if (mFuture == null || !mFuture.isCancelled()) requestFinished();
					}
				});
			}
		}
	}

	/**
	 * Called when the request has finished.
	 */
	protected void requestFinished() {
		if (mCallback != null) {
			mCallback.onRequestFinished(this, getResponseData());
		}
	}

	/**
	 * A callback interface that can be used to alert the caller that the HttpRequestTask has completed.
	 */
	public interface Callback {
		public void onRequestFinished(HttpURLConnectionTask request, Object responseObject);
	}

	private static class MutableRequestLine implements RequestLine {
		static final ProtocolVersion DEFAULT_PROTOCOL_VERSION = new ProtocolVersion("HTTP", 1, 1);
		private String mMethod;
		private String mUri;
		private ProtocolVersion mProtocolVersion;

		public MutableRequestLine(String method, String uri) {
			this(method, uri, DEFAULT_PROTOCOL_VERSION);
		}

		public MutableRequestLine(String method, String uri, ProtocolVersion protocolVersion) {
			setMethod(method);
			setUri(uri);
			setProtocolVersion(protocolVersion);
		}

		@Override
		public String getMethod() {
			return mMethod;
		}

		public void setMethod(String method) {
			// Stored uppercased, so "get" is sent as "GET"; a null method throws
			// NullPointerException.
			mMethod = method.toUpperCase();
		}

		@Override
		public String getUri() {
			return mUri;
		}

		public void setUri(String uri) {
			mUri = uri;
		}

		@Override
		public ProtocolVersion getProtocolVersion() {
			return mProtocolVersion;
		}

		public void setProtocolVersion(ProtocolVersion protocolVersion) {
			mProtocolVersion = protocolVersion;
		}

		@Override
		public String toString() {
			return mMethod + " " + mUri + " " + mProtocolVersion;
		}
	}
}
