/*
 * Adds response checks on status code and Content-Type to the base task, and splits completion
 * into success and failure for callers. The checks run inside getException, which the wrapper
 * callback installed by setCallback calls on the callback thread. If the caller implements the
 * extended Callback, it gets onRequestFailed with the stored exception, or onRequestFinished when
 * there is none.
 */
package me.grantland.http;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An extension of HttpURLConnectionTask, which adds custom functionality.
 */
public class HttpRequestTask extends HttpURLConnectionTask {
	private int[] mAcceptableStatusCodes;
	private ArrayList<String> mAcceptableContentTypes;

	public HttpRequestTask(String method, String url) {
		super(method, url);
	}

	public int[] getAcceptableStatusCodes() {
		return mAcceptableStatusCodes;
	}

	public void setAcceptableStatusCodes(int[] acceptableStatusCodes) {
		this.mAcceptableStatusCodes = acceptableStatusCodes;
	}

	public ArrayList<String> getAcceptableContentTypes() {
		return mAcceptableContentTypes;
	}

	public void setAcceptableContentTypes(ArrayList<String> acceptableContentTypes) {
		this.mAcceptableContentTypes = acceptableContentTypes;
	}

	@Override
	public void setCallback(HttpURLConnectionTask.Callback callback) {
		// Null and plain callbacks are stored as given, so they always get onRequestFinished, even
		// on failure.
		if (callback == null || !(callback instanceof HttpRequestTask.Callback)) {
			super.setCallback(callback);
		} else {
			final HttpRequestTask.Callback c = (HttpRequestTask.Callback) callback;
			super.setCallback(new HttpURLConnectionTask.Callback() {
				@Override
				public void onRequestFinished(HttpURLConnectionTask request, Object responseObject) {
					// This call runs the status and Content-Type checks below, so a rejected
					// response is routed to onRequestFailed.
					Exception e = HttpRequestTask.this.getException();
					if (e == null) {
						c.onRequestFinished(request, responseObject);
					} else {
						c.onRequestFailed(request, e);
					}
				}
			});
		}
	}

	@Override
	public Exception getException() {
		// Checks run only when no earlier error is stored, and the status check wins over the
		// Content-Type check. The result is kept in mException, so later calls return the same
		// exception. Example: with acceptable codes {200, 204} and a 404 response, the message is
		// "Expected status code [200, 204], got 404".
		if (mException == null) {
			final int statusCode = getResponseCode();
			final String contentType = getResponseHeader("Content-Type");

			if (mAcceptableStatusCodes != null && !isAcceptableStatusCode(mAcceptableStatusCodes, statusCode)) {
				mException = new HttpException(
					"Expected status code " + Arrays.toString(mAcceptableStatusCodes) + ", got " + statusCode);
			} else if (mAcceptableContentTypes != null && !mAcceptableContentTypes.contains(contentType)) {
				mException = new HttpException(
					"Expected Content-Type " + Arrays.toString(mAcceptableContentTypes.toArray()) + ", got " + contentType);
			}
		}
		return super.getException();
	}

	/**
	 * A linear scan. An empty array accepts no status code.
	 */
	protected static boolean isAcceptableStatusCode(int[] acceptableStatusCodes, int statusCode) {
		for (int acceptable : acceptableStatusCodes) {
			if (statusCode == acceptable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A callback interface that can be used to alert the caller that the HttpRequestTask has completed.
	 */
	public interface Callback extends HttpURLConnectionTask.Callback {
		public void onRequestFailed(HttpURLConnectionTask request, Exception e);
	}
}
