package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Sampled bitmap decoding: the bitmap is read at the smallest power-of-two reduction that still
 * keeps both sides at least as large as requested.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Null when the resource is not a decodable bitmap.
	 */
	@Nullable
	public static Bitmap decodeBitmapFromRes(int resId, Resources res, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Null when the file is missing or not a decodable bitmap.
	 */
	@Nullable
	public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Example: 2000x1500 for 500x500 gives 2 (1000x750); halving again to 500x375 would go below
	 * the requested height.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int halfWidth = options.outWidth / 2;
		final int halfHeight = options.outHeight / 2;
		int inSampleSize = 1;
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
