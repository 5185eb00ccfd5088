// Stand-in for the rewards ad SDK (its maker's, not fetched): plain and local, with no network.
package me.lorlato.sdk;

/** The reward's full view, opened from the notification by a user's tap, which is not simulated. */
public class Modal {
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;

	public void setOnShowListener(OnShowListener listener) {
		mOnShowListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public interface OnShowListener {
		void onShow(Modal modal);
	}

	public interface OnDismissListener {
		void onDismiss(Modal modal);
	}
}
