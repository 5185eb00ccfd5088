/*
 * Checks that the helper answers JavaScript alert, confirm, beforeunload and prompt calls with
 * Android dialogs. Each dialog is read back through Robolectric's shadows and answered by
 * answer(). Dialog titles come from the page URL's host unless a title is set. A last test checks
 * that WebSettingsCompat's setters reach the WebView's settings.
 */
package me.lorlato.webkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JSWebChromeClientHelperTest {
	private static final String URL = "http://games.example.com/play";
	/**
	 * Ignores the outcome; the tests read each JsResult directly.
	 */
	private final JsResult.ResultReceiver receiver = result -> { };
	private final JSWebChromeClientHelper helper = new JSWebChromeClientHelper();
	private WebView view;

	@Before
	public void setUp() {
		view = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private static AlertDialog dialog() {
		// Robolectric keeps the latest dialog shown, so each lookup sees the dialog the last
		// helper call opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/** Answers the latest dialog with a button, or cancels it when which is 0, and tells the result's answer. */
	private String answer(JsResult result, int which) {
		if (which == 0) {
			dialog().cancel();
		} else {
			dialog().getButton(which).performClick();
		}
		// Runs the posted click and cancel handlers before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's JsResult records a cancel instead of passing it on.
		return result.getResult() ? "confirm" : shadowOf(result).wasCancelled() ? "cancel" : "none";
	}

	@Test
	public void alertIsTitledWithTheHostAndAnswered() {
		JsResult result = new JsResult(receiver);
		helper.onJsAlert(view, URL, "hi", result);
		assertEquals("games.example.com", title());
		// The positive button confirms an alert; cancelling the dialog instead counts as a cancel.
		assertEquals("confirm", answer(result, DialogInterface.BUTTON_POSITIVE));

		result = new JsResult(receiver);
		helper.onJsAlert(view, URL, "hi", result);
		assertEquals("cancel", answer(result, 0));
	}

	@Test
	public void confirmAndBeforeUnloadAnswerOkOrCancel() {
		JsResult result = new JsResult(receiver);
		helper.onJsConfirm(view, URL, "sure?", result);
		assertEquals("confirm", answer(result, DialogInterface.BUTTON_POSITIVE));

		result = new JsResult(receiver);
		helper.onJsConfirm(view, URL, "sure?", result);
		// The negative button of a confirm cancels it.
		assertEquals("cancel", answer(result, DialogInterface.BUTTON_NEGATIVE));

		result = new JsResult(receiver);
		helper.onJsBeforeUnload(view, URL, "leave?", result);
		assertEquals("games.example.com", title());
		// Cancelling the beforeunload dialog cancels the result.
		assertEquals("cancel", answer(result, 0));
	}

	@Test
	public void promptConfirmsTheEditedText() {
		JsPromptResult result = new JsPromptResult(receiver);
		helper.onJsPrompt(view, URL, "name?", "anon", result);
		((EditText) shadowOf(dialog()).getView()).setText("ann");
		// The edited text, not the default "anon", becomes the prompt's string result on confirm.
		assertEquals("confirm", answer(result, DialogInterface.BUTTON_POSITIVE));
		assertEquals("ann", result.getStringResult());
	}

	@Test
	public void aSetTitleWinsAndABadUrlGivesNone() {
		helper.onJsAlert(view, "not a url", "hi", new JsResult(receiver));
		// An unparseable URL gives an empty title rather than an error.
		assertEquals("", title());
		helper.setTitle("Game");
		helper.onJsAlert(view, URL, "hi", new JsResult(receiver));
		// A set title overrides the host.
		assertEquals("Game", title());
	}

	@Test
	public void webSettingsCompatReachesTheSettings() {
		WebSettings settings = view.getSettings();
		WebSettingsCompat.setCompatDatabaseEnabled(settings, true);
		WebSettingsCompat.setCompatDomStorageEnabled(settings, true);
		// Both flags read back true from the same WebSettings.
		assertTrue(settings.getDatabaseEnabled());
		assertTrue(settings.getDomStorageEnabled());
	}
}
