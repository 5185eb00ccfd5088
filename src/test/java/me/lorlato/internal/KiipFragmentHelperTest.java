/*
 * Tests the helper that queues Poptarts and shows them one at a time on the activity it is
 * attached to. Each test builds its helper through helper(), which runs onCreate and onAttach and
 * records show and dismiss events by Poptart name in a shared list. The tests check queue order,
 * cancelling waiting and showing Poptarts, moving a showing Poptart between activities, and a
 * default queue shared by helpers. The default queue is cleared after each test.
 */
package me.lorlato.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import me.lorlato.sdk.Modal;
import me.lorlato.sdk.Notification;
import me.lorlato.sdk.Poptart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiipFragmentHelperTest {
	private final List<String> events = new ArrayList<String>();
	/**
	 * name() tells these apart by identity, so three distinct instances are needed.
	 */
	private final Poptart first = new Poptart(new Notification(), new Modal());
	private final Poptart second = new Poptart(new Notification(), new Modal());
	private final Poptart third = new Poptart(new Notification(), new Modal());
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void dropDefaultQueue() {
		// The default queue is static, so it is reset to keep a shared list out of the next test.
		KiipFragmentHelper.setDefaultQueue(null);
	}

	/** A helper set up the way the extension context sets up its own. */
	private KiipFragmentHelper helper(Activity attachedTo) {
		KiipFragmentHelper helper = new KiipFragmentHelper();
		helper.onCreate(null);
		helper.onAttach(attachedTo);
		helper.setOnShowListener(p -> events.add("show " + name(p)));
		helper.setOnDismissListener(p -> events.add("dismiss " + name(p)));
		return helper;
	}

	private String name(Poptart p) {
		// Any Poptart other than first or second is called "third".
		return p == first ? "first" : p == second ? "second" : "third";
	}

	@Test
	public void showsOneAtATimeInOrder() {
		KiipFragmentHelper helper = helper(activity);
		helper.showPoptart(first);
		helper.showPoptart(second);
		assertTrue(first.isShowing());
		assertFalse(second.isShowing());
		// Cancelling the showing head dismisses it, drops it from the queue and shows the next
		// one.
		first.cancel();
		assertTrue(second.isShowing());
		assertEquals(Arrays.asList(second), helper.getQueue());
		assertEquals(Arrays.asList("show first", "dismiss first", "show second"), events);
	}

	@Test
	public void cancelDropsAWaitingPoptartAndDismissesTheHead() {
		KiipFragmentHelper helper = helper(activity);
		helper.addAll(Arrays.asList(first, second, third));
		assertFalse(first.isShowing());
		// addAll only queues; nothing shows until onStart.
		helper.onStart();
		// Cancelling a waiting Poptart removes it with no dismiss event.
		helper.cancelPoptart(second);
		helper.cancelPoptart(first);
		assertEquals(Arrays.asList(third), helper.getQueue());
		assertTrue(third.isShowing());
		assertEquals(Arrays.asList("show first", "dismiss first", "show third"), events);
	}

	@Test
	public void followsTheActivityAcrossStartAndDestroyView() {
		KiipFragmentHelper helper = helper(activity);
		helper.showPoptart(first);
		// onDestroyView hides the Poptart but keeps it queued, without a dismiss event.
		helper.onDestroyView();
		assertFalse(first.isShowing());

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		helper.onAttach(next);
		helper.onStart();
		assertTrue(first.isShowing());
		// The tag holds the hashCode of the activity the Poptart is showing on.
		assertEquals(next.hashCode(), first.getTag());

		// Still showing on the other activity: forced off there and shown here, with no dismiss.
		helper.onAttach(activity);
		helper.onStart();
		assertEquals(activity.hashCode(), first.getTag());
		assertEquals(Arrays.asList("show first", "show first", "show first"), events);
		assertEquals(Arrays.asList(first), helper.getQueue());
	}

	@Test
	public void helpersShareTheDefaultQueue() {
		List<Poptart> shared = new LinkedList<Poptart>();
		KiipFragmentHelper.setDefaultQueue(shared);
		helper(activity).showPoptart(first);
		helper(activity).showPoptart(second);
		// Both helpers append to the same list, so the second Poptart waits behind the first even
		// though its own helper shows nothing else.
		assertEquals(Arrays.asList(first, second), shared);
		assertFalse(second.isShowing());
		first.cancel();
		assertTrue(second.isShowing());
	}
}
