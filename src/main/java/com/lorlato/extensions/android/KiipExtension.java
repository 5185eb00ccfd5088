package com.lorlato.extensions.android;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * KiipExtension implements FREExtension.it creates a KiipExtensionContext during the {@link #createContext(java.lang.String)} method.
 */
public class KiipExtension implements FREExtension {

	public void initialize() { }

	/**
	 * Ignores contextType; every context shares one KiipExtensionContext type.
	 */
	public FREContext createContext(String contextType) {
        Log.d("[KiipEx]", "initializing context...");
		return new KiipExtensionContext();
	}

	public void dispose() { }
}
