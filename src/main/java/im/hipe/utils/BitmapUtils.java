/*
 * Loads images from URIs through the application's content resolver, downsampled toward a
 * requested size and rotated upright, and saves or frees bitmaps. decodeBitmap reads the bounds
 * first, picks a sample size from them and decodes. On OutOfMemoryError it falls back to
 * decodeBitmapSafe with doubled sample sizes, then asks ExifUtils for the orientation and rotates.
 * rotate likewise retries at half scale when memory runs out. The resolver is fetched once and
 * cached in a static field.
 */
package im.hipe.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fenteren.imageControl.SupportBitmapFactory;
import com.fenteren.libraries.utils.WHPLog;

import im.hipe.application.HipeApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BitmapUtils {
	final private static String TAG = "hipe.BitmapUtils";

	private static final int JPEG_QUALITY = 95; // 0-100

	/**
	 * The constructor flag is true only below Ice Cream Sandwich; recycle passes each bitmap to
	 * this factory before recycling it.
	 */
	private static SupportBitmapFactory bitmapFactory = new SupportBitmapFactory(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);

	static ContentResolver resolver;

	/**
	 * Writes JPEG at quality 80, creating the file when needed; the stream is closed even when
	 * compress throws.
	 */
	public static void saveBitmapToFile(Bitmap src, String dst) throws IOException {
		File f = new File(dst);
		if (!f.exists()) {
			f.createNewFile();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			src.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Decodes once; null when the URI can't be opened or its data is no image. Each
	 * OutOfMemoryError retries recursively with double the sample size, e.g. 2, 4, 8, which halves
	 * width and height at each step.
	 */
	private static Bitmap decodeBitmapSafe(final Uri contentUri, int scale) {
		Bitmap image = null;
		InputStream is = null;
		try {
			is = getResolver().openInputStream(contentUri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			image = BitmapFactory.decodeStream(is, null, opts );
		} catch (OutOfMemoryError e) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					WHPLog.w(TAG, "", e1);
				}
			}
			if(image != null){
				image.recycle();
			}
			Log.e("out of mem", "try using: " + (scale * 2));
			image = decodeBitmapSafe(contentUri, scale * 2);
		} catch (FileNotFoundException e) {
			WHPLog.w(TAG, "", e);
		} finally {
			closeStream(is);
		}

		return image;
	}

	/**
	 * Reads only the header: with inJustDecodeBounds no pixels are allocated and the size lands in
	 * outWidth and outHeight. A missing file is logged and the options come back undecoded.
	 */
	public static BitmapFactory.Options getBoundsOptions(Uri uri){
		InputStream is = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try {
			is = getResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts );
		} catch (FileNotFoundException e) {
			WHPLog.w(TAG, "", e);
		} finally {
			closeStream(is);
		}

		return opts;
	}

	/**
	 * Picks the sample size from the shorter side only. For a 4000x3000 image and a 1000x1000
	 * request, width is larger, so the result is round(3000/1000) = 3. Images within both limits
	 * get 1.
	 */
	public static int calculateInSampleSize(
					BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

					// Calculate ratios of height and width to requested height and width
					if (width > height) {
						inSampleSize = Math.round((float) height / (float) reqHeight);
					} else {
						inSampleSize = Math.round((float) width / (float) reqWidth);
					}
			}
			return inSampleSize;
	}

	/**
	 * Returns null, not b, when degrees is 0 or b is null, so callers skip the call in that case.
	 * On OutOfMemoryError it retries once at half size.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		Bitmap b2 = null;
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();

			int w = b.getWidth();
			int h = b.getHeight();
			m.setRotate(degrees, (float) w / 2, (float) h / 2);
			try {
				b2 = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
			} catch (OutOfMemoryError e) {
				Log.e("BU", "OME. in rotate to " + degrees + " of bitmap " + b + "(" + b.getHeight() + "#" + b.getWidth() + ")");
				return rotate(b, degrees, 0.5f);
			}
		}
		return b2;
	}

	/**
	 * Rotates about the centre, then scales uniformly, e.g. 0.5 gives half the width and height.
	 * If memory still runs out, the unrotated input is returned.
	 */
	private static Bitmap rotate(Bitmap b, int degrees, float scaleOutput) {
		Bitmap b2 = null;
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();

			int w = b.getWidth();
			int h = b.getHeight();
			m.setRotate(degrees, (float) w / 2, (float) h / 2);
			if(scaleOutput != 0) {
				m.postScale(scaleOutput, scaleOutput);
			}
			try {
				b2 = Bitmap.createBitmap(b, 0, 0, w, h, m, true);
			} catch (OutOfMemoryError e) {
				Log.e("BU", "OME. in rotate to " + degrees + "with scale " + scaleOutput + "  of bitmap " + b + "(" + b.getHeight() + "#" + b.getWidth() + ")");
				return b;
			}
		}
		return b2;
	}

	/**
	 * An orientation of 90, 180 or 270 rotates the result, and 0 leaves it. A NotImageException
	 * from the orientation lookup discards an already decoded image and returns null.
	 */
	public static Bitmap decodeBitmap(final Uri contentUri, int maxWidth, int maxHeight) {
		Log.d("BitmapUtils", "attempt to decode uri = " + contentUri);
		Bitmap image = null;
		InputStream is = null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = calculateInSampleSize(getBoundsOptions(contentUri), maxWidth, maxHeight);

		try {
			is = getResolver().openInputStream(contentUri);
			image = BitmapFactory.decodeStream(is, null, opts );
		} catch (FileNotFoundException e) {
			WHPLog.w(TAG, "", e);
		} catch (OutOfMemoryError e) {
			Log.e("BU", "ome. " + contentUri);
			// Retries at twice the computed sample size, e.g. 3 becomes 6.
			image = decodeBitmapSafe(contentUri, opts.inSampleSize * 2);
		} finally {
			closeStream(is);
		}

		int orient = 0;
		try {
			orient = ExifUtils.getExifOrientation(HipeApplication.getInstance(), contentUri);
		} catch (ExifUtils.NotImageException e) {
			WHPLog.w(TAG, "", e);
			image = null;
		}

		return (image == null || orient <= 0)? image : rotate(image,orient);
	}

	/**
	 * Lazily taken from the application instance, so callers need no Context argument.
	 */
	private static ContentResolver getResolver() {
		if (resolver == null) {
			resolver = HipeApplication.getInstance().getContentResolver();
		}
		return resolver;
	}

	private static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				WHPLog.w(TAG, "", e);
			}
		}
	}

	public static void recycle(Bitmap bitmap) {
		bitmapFactory.free(bitmap);
		bitmap.recycle();
	}

}
