/*
 * Applies WebView settings only when the running Android release supports them, and does nothing
 * on older releases. Each public method compares Build.VERSION.SDK_INT with a minimum level, then
 * hands the call to a nested wrapper class marked with @TargetApi for that level. Callers need no
 * version checks of their own.
 */
package me.lorlato.webkit.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

/**
 * A compatibility layer for {@link WebSettings}.
 */
public class WebSettingsCompat {

	/**
	 * @see WebSettings#setDatabaseEnabled
	 */
	public static void setCompatDatabaseEnabled(WebSettings webSettings,
			boolean flag) {
		// The early return means that before ECLAIR the flag is dropped without any error.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			return;
		}
		WrapWebView5.setDatabaseEnabled(webSettings, flag);
	}

	/**
	 * @see WebSettings#setGeolocationEnabled
	 */
	public static void setCompatGeolocationEnabled(WebSettings webSettings,
			boolean flag) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			return;
		}
		WrapWebView5.setGeolocationEnabled(webSettings, flag);
	}

	/**
	 * @see WebSettings#setAppCacheEnabled
	 */
	public static void setCompatAppCacheEnabled(WebSettings webSettings,
			boolean flag) {
		// App cache and DOM storage require ECLAIR_MR1, one level above database and geolocation,
		// so on ECLAIR itself these two calls are skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
			return;
		}
		WrapWebView7.setAppCacheEnabled(webSettings, flag);
	}

	/**
	 * @see WebSettings#setDomStorageEnabled
	 */
	public static void setCompatDomStorageEnabled(WebSettings webSettings,
			boolean flag) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
			return;
		}
		WrapWebView7.setDomStorageEnabled(webSettings, flag);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static class WrapWebView5 {

		static void setDatabaseEnabled(WebSettings webSettings, boolean flag) {
			webSettings.setDatabaseEnabled(flag);
		}

		static void setGeolocationEnabled(WebSettings webSettings, boolean flag) {
			webSettings.setGeolocationEnabled(flag);
		}

	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	private static class WrapWebView7 {

		static void setAppCacheEnabled(WebSettings webSettings, boolean flag) {
			webSettings.setAppCacheEnabled(flag);
		}

		static void setDomStorageEnabled(WebSettings webSettings, boolean flag) {
			webSettings.setDomStorageEnabled(flag);
		}

	}

}
