package me.grantland.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecoder {
	/**
	 * Returns a Bitmap from the supplied byte array.
	 *
	 * @param data The byte array to decode into a Bitmap.
	 * @param width The width to scale to, or 0 to keep the decoded size.
	 * @param height The height to scale to, or 0 to keep the decoded size.
	 *
	 * @return A Bitmap, or null if the data is null or not an image.
	 */
	public static Bitmap decode(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		// BitmapFactory returns null for bytes it cannot decode, so data that is not an image
		// gives null and is never scaled.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Scaled only when both sides are given; 0 by 0 keeps the decoded size.
		if (bitmap != null && width > 0 && height > 0) {
			// The true argument asks for filtered scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return bitmap;
	}
}
