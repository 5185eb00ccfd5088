// Stand-in for the Adobe AIR runtime's Java API (no registry serves it; AIR is the host program).
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/** An extension context: its functions for ActionScript, and status events back to it. */
public abstract class FREContext {

	/** The runtime's side of dispatchStatusEventAsync: it passes each event on as a StatusEvent. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity mActivity;
	private StatusEventListener mStatusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Called by the runtime: hands the context the AIR app's activity and takes its events. */
	public void attach(Activity activity, StatusEventListener listener) {
		mActivity = activity;
		mStatusEventListener = listener;
	}

	/** Returns the activity of the AIR application the runtime runs in. */
	public Activity getActivity() {
		return mActivity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		if (mStatusEventListener != null) {
			// Delivered synchronously here, unlike AIR, which dispatches events asynchronously.
			mStatusEventListener.onStatusEvent(code, level);
		}
	}
}
