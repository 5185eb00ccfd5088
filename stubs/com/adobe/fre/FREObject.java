// Stand-in for the Adobe AIR runtime's Java API (no registry serves it; AIR is the host program).
package com.adobe.fre;

/** One ActionScript value: a String, a Number or a Boolean. */
public class FREObject {
	private final Object mValue;

	private FREObject(Object value) {
		mValue = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public String getAsString() {
		return as(String.class);
	}

	public double getAsDouble() {
		return as(Double.class);
	}

	public boolean getAsBool() {
		return as(Boolean.class);
	}

	/** The runtime refuses a value of another ActionScript type. */
	private <T> T as(Class<T> type) {
		if (!type.isInstance(mValue)) {
			// AIR throws FRETypeMismatchException here, whereas this stub throws
			// IllegalStateException.
			throw new IllegalStateException("Type mismatch: the value is not a " + type.getSimpleName());
		}
		return type.cast(mValue);
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
