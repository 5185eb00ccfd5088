// Stand-in for the Adobe AIR runtime's Java API (no registry serves it; AIR is the host program).
package com.adobe.fre;

/** A native function that ActionScript calls by the name the context gives it. */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
