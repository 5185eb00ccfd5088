// Stand-in for the Adobe AIR runtime's Java API (no registry serves it; AIR is the host program).
package com.adobe.fre;

/** What the AIR runtime loads from the extension: it calls initialize(), then createContext(). */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
