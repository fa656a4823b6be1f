package com.evrenia.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding that subsamples large images to limit memory use.
 */
public class Utils {

	/** decodes a byte array scaled down to about the requested size; null on failure */
	public static Bitmap decodeSampledBitmapFromBytes(byte[] byteArray,
			int length, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds pass only fills outWidth and outHeight. The second pass decodes pixels
			// using the computed sample size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(byteArray, 0, length, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory
					.decodeByteArray(byteArray, 0, length, options);
		} catch (OutOfMemoryError ex) {
		} catch (Exception ex) {
		}

		return bitmap;
	}

	/** decodes a resource scaled down to about the requested size; null on failure */
	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resId, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError ex) {
		} catch (Exception ex) {
		}

		return bitmap;
	}

	/**
	 * Largest power of two that keeps both sides at or above the request. For 4000x3000 and a
	 * 1000x1000 request: 2 gives 1000x750 halves, so it stops at 2 and decodes to 2000x1500. It
	 * returns 1 if the image already fits.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
