/*
 * Finds how many degrees an image must be rotated (0, 90, 180 or 270) from its EXIF orientation
 * tag or, for content URIs, from the media provider. The URI entry point sends file paths and
 * scheme-less URIs to the EXIF reader. Content URIs go to a provider query that reads the
 * ORIENTATION and DATA columns and may read the EXIF tag of the file named in DATA.
 */
package im.hipe.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.fenteren.libraries.utils.WHPLog;

import java.io.IOException;

public class ExifUtils {
	final private static String TAG = "hipe.ExifUtils";

	public static class NotImageException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The text and cause live only in these public fields. The superclass gets neither, so
		 * getMessage and getCause return null.
		 */
		public String message;
		public Exception orig;
		public NotImageException(String m, Exception exc) {
			message = m;
			orig = exc;
		}
	}
	
	
	/**
	 * A null path yields 0, and an unreadable file becomes NotImageException.
	 */
	public static int getExifOrientation(final String filepath) throws NotImageException {
		if (filepath == null)
			return 0;

		ExifInterface exif;
		try {
			exif = new ExifInterface(filepath);
		} catch (final IOException e) {
			throw new NotImageException("", e);
		}
		
		return getExifOrientation(exif);
	}

	static private int getExifOrientation(final ExifInterface exif) {
		int degree = 0;
		if (exif != null) {
			final int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			// Flipped and transposed values, and a missing tag, all give 0.
			if (orientation != -1) {
				// We only recognize a subset of orientation tag values.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		return degree;
	}

	public static int getExifOrientation(final Context context,
			final Uri uri) throws NotImageException {
		int orientation = 0;

		if (uri != null) {
			final String scheme = uri.getScheme();
			// Schemes other than file or content fall through and give 0.
			if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
				orientation = getExifOrientation(uri.getPath());
			} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				ContentProviderClient client;
				try {				
				client = context.getContentResolver().acquireContentProviderClient(
						uri);
				} catch (SecurityException e1) {
					return 0;
				}
				if (client == null) {
					return 0;
				}

				Cursor cursor = null;
				try {
					cursor = client.query(
							uri,
							new String[] { ImageColumns.ORIENTATION,
									ImageColumns.DATA }, null, null, null);
				} catch (final Exception e) {
					WHPLog.w(TAG, "", e);
				} finally {
					// The client is released right after the query; the cursor is read afterwards.
					client.release();
				}
				if (cursor != null) {
					final int orientationColumnIndex = cursor
							.getColumnIndex(ImageColumns.ORIENTATION);
					final int dataColumnIndex = cursor
							.getColumnIndex(ImageColumns.DATA);
					try {
						if (cursor.getCount() <= 0) {
							return 0;
						}
						cursor.moveToFirst();

						// First check the ORIENTATION field
						if (orientationColumnIndex > -1) {				
							orientation = cursor
									.getInt(orientationColumnIndex);
						}

						// Then check the DATA field
						if (dataColumnIndex > -1) {

							final String dataValue = cursor
									.getString(dataColumnIndex);
							// The file's EXIF tag counts only when the ORIENTATION field is 0. The
							// EXIF read may throw NotImageException, and finally still closes the
							// cursor.
							final int exifOrientation = getExifOrientation(dataValue);
							orientation = orientation == 0 ? exifOrientation : orientation;
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
		return orientation;
	}
}
