// Stand-in for the rewards ad SDK (its maker's, not fetched): plain and local, with no network.
package me.lorlato.sdk;

import android.app.Activity;

/** A reward offer: a notification that leads to a modal. */
public class Poptart {
	private final Notification mNotification;
	private final Modal mModal;
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;
	private Object mTag;
	private boolean mShowing;

	public Poptart(Notification notification, Modal modal) {
		mNotification = notification;
		mModal = modal;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public Modal getModal() {
		return mModal;
	}

	public OnShowListener getOnShowListener() {
		return mOnShowListener;
	}

	public void setOnShowListener(OnShowListener listener) {
		mOnShowListener = listener;
	}

	public OnDismissListener getOnDismissListener() {
		return mOnDismissListener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * The activity and the animated flag are ignored and nothing is drawn in this stub, while the
	 * real SDK puts the notification on screen.
	 */
	public void show(Activity activity, boolean animated) {
		mShowing = true;
		if (mOnShowListener != null) {
			mOnShowListener.onShow(this);
		}
		mNotification.show();
	}

	public void cancel() {
		cancel(false);
	}

	public void cancel(boolean force) {
		if (!mShowing) {
			return;
		}
		mShowing = false;
		mNotification.dismiss();
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(this);
		}
	}

	public interface OnShowListener {
		void onShow(Poptart poptart);
	}

	public interface OnDismissListener {
		void onDismiss(Poptart poptart);
	}
}
