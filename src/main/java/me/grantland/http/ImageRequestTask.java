/*
 * Downloads an image and hands the caller's callback a Bitmap decoded from the response bytes,
 * sized by the targets from setScale, in place of the raw data. The two-argument constructor
 * passes 0 for both targets. Decoding happens on first use and is then cached.
 */
package me.grantland.http;

import android.graphics.Bitmap;

import me.grantland.decoder.ImageDecoder;

public class ImageRequestTask extends HttpRequestTask {
	private Bitmap mResponseImage;
	private int mTargetWidth, mTargetHeight;

	public ImageRequestTask(String method, String url) {
		this(method, url, 0, 0);
	}

	public ImageRequestTask(String method, String url, int width, int height) {
		super(method, url);
		setScale(width, height);
	}

	@Override
	public void setCallback(HttpURLConnectionTask.Callback callback) {
		if (callback == null) {
			super.setCallback(callback);
		} else {
			// The wrapper is itself an HttpRequestTask.Callback, so the parent wraps it again and
			// routes failures here. Callers with only the plain Callback get no failure call at
			// all.
			super.setCallback(new HttpRequestTask.Callback() {
				@Override
				public void onRequestFailed(HttpURLConnectionTask request, Exception e) {
					if (callback instanceof HttpRequestTask.Callback) {
						((HttpRequestTask.Callback) callback).onRequestFailed(request, e);
					}
				}

				@Override
				public void onRequestFinished(HttpURLConnectionTask request, Object responseObject) {
					callback.onRequestFinished(request, getResponseImage());
				}
			});
		}
	}

	/**
	 * @see me.grantland.decoder.ImageDecoder#decode(byte[], int, int)
	 */
	public void setScale(int width, int height) {
		this.mTargetWidth = width;
		this.mTargetHeight = height;
	}

	public Bitmap getResponseImage() {
		// decode only on request
		if (mResponseImage == null) {
			// The bitmap is decoded once; later calls return the cached one.
			mResponseImage = ImageDecoder.decode(mResponseData, mTargetWidth, mTargetHeight);
		}
		return mResponseImage;
	}
}
