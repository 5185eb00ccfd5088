package me.lorlato.webkit.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides html dialog for client applications.
 * Note that, this also requires the following setting on the application.
 * setJavaScriptEnabled(true)
 * <pre class="prettyprint">
 * WebSettings settings = webview.getSettings();
 * settings.setJavaScriptEnabled(true);
 * </pre>
 * Also, user may override the title of alert dialog by setting.
 *
 * @see JSWebChromeClientHelper#setTitle(String)
 *
 */
public class JSWebChromeClientHelper {

    /**
     * Null means each dialog is titled with the host of the calling page's URL; any other value is
     * used as is.
     */
    String mTitle;

    /**
     * Class constructor.
     * Use with auto title generator, which generates title with host.
     */
    public JSWebChromeClientHelper() {
        // Null selects the host-based title.
        this(null);
    }

    /**
     * Class constructor with user defined title.
     * @param title
     */
    public JSWebChromeClientHelper(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets user defined title for dialog.
     * @param title
     */
    public void setTitle(String title) {
        // Passing null restores the host-based title.
        mTitle = title;
    }

    /**
     * Display an alert dialog.
     * 
     * @param view	The WebView that initiated the callback.
     * @param url	The url
     * @param message The message to be displayed in the dialog
     * @param result	A JsResult to confirm that the user hit enter.
     */
    public void onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The page's script stays blocked until result is confirmed or cancelled, so every way the
        // dialog can close must call one of the two.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };

        // Cancelling the dialog, e.g. with the back key, clicks no button; without this listener
        // result would never be answered.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        };

        // displays a modal alert dialog that gives user acknowledge of the message.
        Dialog dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(getTitle(url))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();

    }

    /**
     * Confirm navigation away from the current html document.
     * 
     * @param view	The WebView that initiated the callback.
     * @param url	The url
     * @param message The message to be displayed in the dialog
     * @param result	A JsResult to confirm that the user hit enter.
     */
    public void onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // Reuse onJsConfirm
        onJsConfirm(view, url, message, result);
    }

    /**
     * Display a confirmation dialog.
     * 
     * @param view	The WebView that initiated the callback.
     * @param url	The url
     * @param message The message to be displayed in the dialog
     * @param result	A JsResult to confirm that the user hit enter.
     */
    public void onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // displays a modal alert dialog that gives user choice between acknowledge or cancelling the message.

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both buttons share this listener, and only OK and Cancel are set, so no other
                // which value is handled.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    result.confirm();
                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    result.cancel();
                }
            }
        };

        // A cancelled dialog counts the same as the Cancel button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        };

        Dialog dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(getTitle(url))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();

    }

    /**
     * Display a prompt dialog with a text input.
     * 
     * @param view	The WebView that initiated the callback.
     * @param url	The url
     * @param message The message to be displayed in the dialog
     * @param defaultValue default text to provide edit text as onPrompt dialog.
     * @param result	A JsPromptResult to confirm the entered text or cancel.
     */
    public void onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // displays a modal alert dialog that gives user choice between acknowledge or cancelling the message.

        Context context = view.getContext();

        // Built before the listener so the text can be read at click time rather than when the
        // dialog is created.
        final EditText editText = new EditText(context);
        editText.setText(defaultValue);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // Returns the current field contents, so edits made in the dialog are sent,
                    // and a cleared field still confirms rather than cancels.
                    result.confirm(editText.getText().toString());
                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    result.cancel();
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        };


        Dialog dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(getTitle(url))
                .setMessage(message)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();

    }
    
    /**
     * A set mTitle wins for every dialog; otherwise the host of url is used, which is null when
     * url cannot be parsed.
     */
    private String getTitle(String url) {
        String title = mTitle;
        if (title == null) title = getHost(url);
        return title;
    }
    
    private static String getHost(String url){
        String host = null;
       
        // A parse failure leaves host null instead of stopping the dialog from showing.
        try {
            URL javaurl = new URL(url);
            host = javaurl.getHost();
        } catch (MalformedURLException e) {
            // ignore exception
        }
        
       return host; 
    }

}
