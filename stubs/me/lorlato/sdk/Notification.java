// Stand-in for the rewards ad SDK (its maker's, not fetched): plain and local, with no network.
package me.lorlato.sdk;

/** The small banner a poptart shows first; a user's tap on it is not simulated. */
public class Notification {
	private OnShowListener mOnShowListener;
	private OnClickListener mOnClickListener;
	private OnDismissListener mOnDismissListener;

	public void setOnShowListener(OnShowListener listener) {
		mOnShowListener = listener;
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	void show() {
		if (mOnShowListener != null) {
			mOnShowListener.onShow(this);
		}
	}

	void dismiss() {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(this);
		}
	}

	public interface OnShowListener {
		void onShow(Notification notification);
	}

	public interface OnClickListener {
		void onClick(Notification notification);
	}

	public interface OnDismissListener {
		void onDismiss(Notification notification);
	}
}
