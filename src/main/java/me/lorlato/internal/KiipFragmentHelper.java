package me.lorlato.internal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import me.lorlato.sdk.Poptart;

/**
 * Helper given to {@link me.lorlato.sdk.KiipFragment} delegating to this to maintain the Poptart
 * queue.
 */
public final class KiipFragmentHelper {
	private static List<Poptart> sDefaultQueue;

	public static void setDefaultQueue(List<Poptart> queue) {
		sDefaultQueue = queue;
	}

	public static List<Poptart> getDefaultQueue() {
		return sDefaultQueue;
	}

	private LinkedList<Poptart> mQueue;
	private Activity mActivity;

	private Poptart.OnShowListener mOnShowListener;

	private Poptart.OnDismissListener mOnDismissListener;

	/** Returns the activity this fragment is attached to. */
	public Activity getActivity() {
		return mActivity;
	}

	public void setOnShowListener(Poptart.OnShowListener listener) {
		mOnShowListener = listener;
	}

	public void setOnDismissListener(Poptart.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	/** Returns the {@link java.util.List} used by this fragment to store {@link Poptart Poptarts}. */
	public List<Poptart> getQueue() {
		// A non-null default queue is shared across all helpers and overrides the per-fragment
		// queue.
		List<Poptart> queue = sDefaultQueue;
		if (queue == null) {
			if (mQueue == null) {
				mQueue = new LinkedList<Poptart>();
			}
			queue = mQueue;
		}

		return queue;
	}

	/** Adds all {@link me.lorlato.sdk.Poptart Poptarts} in {@code col} to the queue. */
	public void addAll(Collection<? extends Poptart> col) {
		List<Poptart> queue = getQueue();
		queue.addAll(col);
	}

	/**
	 * Shows a {@link Poptart} in the queue. If there are other {@link Poptart Poptarts} showing,
	 * this will show up immediately after the last one is dismissed.
	 *
	 * @param poptart to show in this queue
     * @see me.lorlato.sdk.Poptart#show
	 */
	public void showPoptart(Poptart poptart) {
		if (poptart == null) {
			return;
		}

		List<Poptart> queue = getQueue();
		synchronized (queue) {
			queue.add(poptart);

			// Only the first entry is on screen; a later add just waits until the current one's
			// dismiss handler calls showNextPoptart.
			if (queue.size() == 1) {
				showNextPoptart(true);
			}
		}
	}

	/** Starts to show the next {@link Poptart} in the queue. */
	private void showNextPoptart(boolean animated) {
		List<Poptart> queue = getQueue();
		// With no attached activity nothing is shown; the head stays queued until onStart retries.
		if (queue.size() > 0 && getActivity() != null) {
			Poptart poptart = queue.get(0);
			if (mOnShowListener != null) {
				mOnShowListener.onShow(poptart);
			}

			if (poptart.getOnShowListener() != null) {
				Log.w("Kiip", "Use KiipFragment#setOnShowListener instead of Poptart#setOnShowListener when using KiipFragment to show Poptarts.");
			}

			if (poptart.getOnDismissListener() != null) {
				Log.w("Kiip", "Use KiipFragment#setOnDismissListener instead of Poptart#setOnDismissListener when using KiipFragment to show Poptarts.");
			}

			// The activity's hash code tags which activity showed it, so onStart and onDestroyView
			// can tell whether it belongs to the current activity.
			poptart.setTag(getActivity().hashCode());
			poptart.setOnDismissListener(new Poptart.OnDismissListener() {
				@Override
				public void onDismiss(Poptart poptart) {
					// Prevent the Poptart from firing this event multiple times
					poptart.setOnDismissListener(null);

					synchronized (queue) {
						if (mOnDismissListener != null) {
							mOnDismissListener.onDismiss(poptart);
						}

						// The head is always the Poptart being shown, so removing index 0 drops
						// the one just dismissed before showing the next.
						queue.remove(0);
						showNextPoptart(true);
					}
				}
			});
			poptart.show(getActivity(), animated);
		}
	}

	/**
	 * Cancels the given Poptart. If it's waiting in the queue it's removed; if it's currently
	 * being shown, it's cancelled.
	 */
	public void cancelPoptart(Poptart poptart) {
		List<Poptart> queue = getQueue();
		synchronized (queue) {
			int pos = queue.indexOf(poptart);
			// Index 0 is on screen and must go through cancel so its dismiss handler advances the
			// queue; later entries can simply be dropped.
			if (pos > 0) {
				queue.remove(pos);
			} else if (pos == 0) {
				queue.get(pos).cancel();
			}
		}
	}

	private void pause(Poptart poptart) {
		// Do not call back into OnDismissListener
		poptart.setOnDismissListener(null);

		// Forcefully remove the Poptart
		poptart.cancel(true);
	}

    /** Allows the helper to maintain a reference to {@link me.lorlato.sdk.KiipFragment}'s activity. */
	public void onAttach(Activity activity) {
		mActivity = activity;
	}

    /** Initializes this helper's queue. */
	public void onCreate(Bundle state) {
		if (mQueue == null) {
			mQueue = new LinkedList<Poptart>();
		}
	}

	public void onStart() {
		List<Poptart> queue = getQueue();
		if (queue.size() > 0) {
			Poptart poptart = queue.get(0);
			Object tag = poptart.getTag();
			// A Poptart still showing on another activity is forced off without advancing, so
			// showNextPoptart below reshows the same head here.
			if (poptart.isShowing() && tag != null && !tag.equals(getActivity().hashCode())) {
				pause(poptart);
			}
		}

		// Resume from background or show the next popup in similar manner
		showNextPoptart(false);
	}

	public void onStop() {
		// Nothing to do; the queue is kept
	}

	public void onDestroyView() {
		List<Poptart> queue = getQueue();
		if (queue.size() > 0) {
			Poptart poptart = queue.get(0);
			Object tag = poptart.getTag();
			if (tag != null && tag.equals(getActivity().hashCode())) {
				pause(poptart);
			}
		}
	}

	public void onDestroy() {
		// Release the fragment's own queue - allow GC
		mQueue.clear();
		mQueue = null;
	}

	public void onDetach() {
		// Prevent reference leak
		mActivity = null;
	}
}
