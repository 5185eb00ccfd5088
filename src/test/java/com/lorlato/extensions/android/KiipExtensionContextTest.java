/*
 * Drives the Kiip extension context the way the AIR runtime would. Each test gets a fresh context
 * attached to a Robolectric activity and calls its functions by name with FREObject arguments. It
 * then compares the status events the context dispatched, as "code level" strings, against an
 * expected list. The events list is filled by the listener and emptied by assertEvents, so each
 * assertion covers only the events since the previous one. Kiip's singleton is reset to null after
 * each test so one test's initialized instance does not carry into the next.
 */
package com.lorlato.extensions.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import me.lorlato.sdk.Kiip;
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
public class KiipExtensionContextTest {
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private KiipExtensionContext context;

	@Before
	public void load() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		KiipExtension extension = new KiipExtension();
		extension.initialize();
		context = (KiipExtensionContext) extension.createContext("");
		// The listener joins code and level with a space, so an event with an empty level reads as
		// "SESSION_STARTED " with a trailing space.
		context.attach(activity, (code, level) -> events.add(code + " " + level));
	}

	@After
	public void forgetKiip() {
		Kiip.setInstance(null);
	}

	/** Calls a function by name as the runtime does; Strings, Doubles and Booleans become FREObjects. */
	private FREObject call(String name, Object... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			// Any argument that is neither a String nor a Boolean must be a Number and becomes a
			// double, since FREObject has no integer form; the int 7 arrives as 7.0.
			objects[i] = a instanceof String ? FREObject.newObject((String) a)
					: a instanceof Boolean ? FREObject.newObject((Boolean) a)
					: FREObject.newObject(((Number) a).doubleValue());
		}
		// A name missing from getFunctions gives a null FREFunction, so the call throws a
		// NullPointerException and fails the test.
		return context.getFunctions().get(name).call(context, objects);
	}

	private void assertEvents(String... expected) {
		// Compares in order and then clears, so the next check sees only later events; with no
		// arguments it asserts that nothing was dispatched.
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void getFunctionsHoldsTheTenNames() {
		// Compared as sets, so the order of the map's keys does not matter, but a missing or extra
		// name does.
		assertEquals(new TreeSet<String>(Arrays.asList("ffiInitKiip", "ffiSaveMoment", "ffiSaveMomentWithValue",
				"ffiStartSession", "ffiEndSession", "ffiSetAlias", "ffiSetBirthday", "ffiSetEmail", "ffiSetGender",
				"ffiIsAndroid")), new TreeSet<String>(context.getFunctions().keySet()));
	}

	@Test
	public void sessionStartsAndEnds() {
		call("ffiInitKiip", "key", "secret");
		// Ending before any start is expected to give a failure event rather than pass silently.
		call("ffiEndSession");
		assertEvents("SESSION_END_FAILED {\"errorMessage\":\"No session was started\"}");
		call("ffiStartSession");
		assertEvents("SESSION_STARTED ");
		call("ffiEndSession");
		assertEvents("SESSION_ENDED ");
	}

	@Test
	public void sessionWithoutSecretFails() {
		// An empty secret alone is enough to make the start fail.
		call("ffiInitKiip", "key", "");
		call("ffiStartSession");
		assertEvents("SESSION_START_FAILED {\"errorMessage\":\"Missing app key or app secret\"}");
	}

	@Test
	public void savedMomentShowsItsPoptart() {
		call("ffiInitKiip", "key", "secret");
		call("ffiSaveMoment", "level-up");
		assertEvents("MOMENT_SAVED {\"momentId\":\"level-up\"}", "POPTART_DISPLAYED ", "NOTIFICATION_DISPLAYED ");
		// An empty moment id fails, and the failure payload echoes the id it was given.
		call("ffiSaveMoment", "");
		assertEvents("SAVE_MOMENT_FAILED {\"errorMessage\":\"Missing moment id\",\"momentId\":\"\"}");
	}

	@Test
	public void momentWithValueCarriesTheValueOnFailure() {
		call("ffiInitKiip", "key", "secret");
		call("ffiSaveMomentWithValue", "score", 42.5);
		assertEvents("MOMENT_SAVED {\"momentId\":\"score\"}", "POPTART_DISPLAYED ", "NOTIFICATION_DISPLAYED ");
		// Same failure as ffiSaveMoment, but the payload also carries the value, 42.5.
		call("ffiSaveMomentWithValue", "", 42.5);
		assertEvents("SAVE_MOMENT_FAILED {\"errorMessage\":\"Missing moment id\",\"momentId\":\"\",\"value\":42.5}");
	}

	@Test
	public void userDetailsReachTheSdk() {
		call("ffiInitKiip", "key", "secret");
		call("ffiSetAlias", "ann");
		// The expected Date is 86400000 ms, one day after the epoch, so the .9 fraction is dropped
		// rather than rounded up to 86400001.
		call("ffiSetBirthday", 86400000.9);
		call("ffiSetEmail", "ann@example.com");
		call("ffiSetGender", "female");
		Kiip kiip = Kiip.getInstance();
		assertEquals("ann", kiip.getAlias());
		assertEquals(new Date(86400000L), kiip.getBirthday());
		assertEquals("ann@example.com", kiip.getEmail());
		assertEquals("female", kiip.getGender());
		// None of the setters dispatches an event.
		assertEvents();
	}

	@Test
	public void isAndroidReturnsTrue() {
		assertTrue(call("ffiIsAndroid").getAsBool());
	}

	@Test
	public void badCallsAreCaughtWithoutEvents() {
		// A call before ffiInitKiip, a number where a moment id belongs, a string for the birthday
		// and a missing value must each be absorbed by the context, with no event and no exception
		// reaching the test.
		call("ffiSaveMoment", "before-init");
		call("ffiStartSession");
		call("ffiInitKiip", "key", "secret");
		call("ffiSaveMoment", 7);
		call("ffiSetBirthday", "yesterday");
		call("ffiSaveMomentWithValue", "score");
		assertEvents();
		// The rejected "yesterday" leaves the birthday unset.
		assertEquals(null, Kiip.getInstance().getBirthday());
	}

	@Test
	public void sdkEventsBecomeStatusEvents() {
		// The SDK callbacks are called directly with null sources; each must become its status
		// event, and the quantity 5 appears in the JSON as a number, not a string.
		context.onContent(null, "coins", 5, "tx-1", "sig");
		context.onSwarm(null, "boss");
		context.onDismiss((Poptart) null);
		context.onClick(null);
		context.onDismiss((Notification) null);
		context.onShow((Modal) null);
		context.onDismiss((Modal) null);
		assertEvents("CONTENT_RECEIVED {\"contentId\":\"coins\",\"quantity\":5,\"transactionId\":\"tx-1\",\"signature\":\"sig\"}",
				"SWARM_JOINED {\"momentId\":\"boss\"}", "POPTART_DISMISSED ", "NOTIFICATION_CLICKED ", "NOTIFICATION_DISMISSED ",
				"MODAL_DISPLAYED ", "MODAL_DISMISSED ");
	}
}
