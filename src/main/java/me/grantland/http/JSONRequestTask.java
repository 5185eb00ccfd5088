/*
 * Fetches a JSON object. The constructor limits the acceptable Content-Type values to three JSON
 * types. requestFinished parses the body before the callback runs, and the callback wrapper hands
 * the caller the parsed JSONObject in place of the raw bytes. A parse error is stored as the
 * task's exception, so the caller receives it through onRequestFailed.
 */
package me.grantland.http;

import java.util.ArrayList;

import me.grantland.decoder.JSONDecoder;

import org.json.JSONObject;

/**
 * An extension of HttpRequestTask, which decodes the response as a JSONObject.
 */
public class JSONRequestTask extends HttpRequestTask {
	public JSONObject mResponseJSON;

	public JSONRequestTask(String method, String url) {
		super(method, url);
		// Values are compared exactly with the response's Content-Type header.
		ArrayList<String> contentTypes = new ArrayList<String>();
		contentTypes.add("application/json");
		contentTypes.add("text/json");
		contentTypes.add("text/javascript");
		setAcceptableContentTypes(contentTypes);
	}

	@Override
	public void setCallback(HttpURLConnectionTask.Callback callback) {
		if (callback == null) {
			super.setCallback(callback);
		} else {
			// Like the image task, this relies on the parent wrapping it to tell failure from
			// success.
			super.setCallback(new HttpRequestTask.Callback() {
				@Override
				public void onRequestFailed(HttpURLConnectionTask request, Exception e) {
					if (callback instanceof HttpRequestTask.Callback) {
						((HttpRequestTask.Callback) callback).onRequestFailed(request, e);
					}
				}

				@Override
				public void onRequestFinished(HttpURLConnectionTask request, Object responseObject) {
					callback.onRequestFinished(request, getResponseJSON());
				}
			});
		}
	}

	@Override
	protected void requestFinished() {
		// getException also runs the status and Content-Type checks, so only an accepted response
		// is parsed. After cancel, the stored exception skips parsing.
		if (getException() == null) {
			try {
				decodeResponse();
			} catch (Exception e) {
				// A parse failure, including a missing body, becomes the task's exception. The
				// parent's wrapper then calls onRequestFailed instead of onRequestFinished.
				setException(e);
			}
		}
		super.requestFinished();
	}

	protected void decodeResponse() throws Exception {
		mResponseJSON = JSONDecoder.decode(getResponseData());
	}

	public JSONObject getResponseJSON() {
		return mResponseJSON;
	}
}
