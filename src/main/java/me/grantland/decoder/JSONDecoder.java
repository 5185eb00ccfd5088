package me.grantland.decoder;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDecoder {
	/**
	 * Returns a JSONObject from the supplied byte array.
	 *
	 * @param data The byte array to convert into a JSONObject.
	 *
	 * @return A JSONObject.
	 * @throws JSONException If the data is not a valid JSON object.
	 */
	public static JSONObject decode(byte[] data) throws JSONException {
		// The bytes are decoded with the platform default charset, so non-ASCII JSON depends on
		// that charset matching the server's encoding.
		return new JSONObject(new String(data));
	}
}
