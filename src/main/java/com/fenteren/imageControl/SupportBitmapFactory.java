/*
 * Creates and decodes bitmaps through BitmapFactory and Bitmap, and records each result in a set
 * so that free or freeAll can recycle it later. When built with useHack, each new bitmap's byte
 * size (row bytes times height) is also reported to the Dalvik VMRuntime through reflection, and
 * the opposite report is made when that bitmap is freed. All instances share one VMRuntime
 * wrapper. If the reflective lookup failed, that wrapper's calls do nothing and return false.
 */
package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SupportBitmapFactory {
	private static final String TAG = "SupportBitmapFactory";
	private final boolean useHack;
	private static final  VMRuntimeHack runtime = new VMRuntimeHack();
	/**
	 * Every bitmap handed out and not yet freed; freeAll walks this set.
	 */
	private Set<Bitmap> allocatedBitmaps = new HashSet<Bitmap>();
	/**
	 * The bitmaps whose size was reported to the runtime, so that free reverses the report only
	 * for these.
	 */
	private Set<Bitmap> hackedBitmaps = new HashSet<Bitmap>();

	public SupportBitmapFactory (boolean useHack) {
		this.useHack = useHack;
	}

	public Bitmap decodeStream(InputStream is,Rect outPadding, BitmapFactory.Options opts) {
		final Bitmap bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
		// Null when the stream can't be decoded or only its bounds were asked for.
		if (bitmap != null) {
			alloc(bitmap);
		}
		return bitmap;
	}
	
	public Bitmap decodeResource(Resources res, int id) {
		final Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		// Unlike decodeStream, a failed resource decode is an error here rather than a null
		// result.
		if (bitmap == null) {
			throw new IllegalStateException("Can not decode resource with id"
					+ ": " + id + "(" + res.getResourceName(id) + ")");
		}
		alloc(bitmap);
		return bitmap;
	}
	
	public Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
		final Bitmap bitmap = Bitmap.createBitmap(colors, width, height, config);
		alloc(bitmap);
		return bitmap;
	}
	
	public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		alloc(bitmap);
		return bitmap;
	}

	private void alloc(Bitmap bitmap) {
		if (useHack) {
			// Both factors are int, so the product is formed in int before widening to long; a
			// 640x960 RGB_565 bitmap gives 1280 * 960 = 1,228,800 bytes.
			long size = bitmap.getRowBytes() * bitmap.getHeight();
			// The size is reported with trackFree at creation, and free later makes the matching
			// trackAlloc call with the same formula. The boolean result is ignored.
			runtime.trackFree(size);
			hackedBitmaps.add(bitmap);
		}
		allocatedBitmaps.add(bitmap);
	}
	
	/**
	 * Same bookkeeping as the private alloc, but it creates the bitmap itself in RGB_565, which
	 * uses two bytes per pixel.
	 */
	public Bitmap alloc (int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
		if (useHack) {
			long size = bmp.getRowBytes() * bmp.getHeight();
			runtime.trackFree(size);
			hackedBitmaps.add(bmp);
		}
		allocatedBitmaps.add(bmp);
		return bmp;
	}
	
	public void free (Bitmap bmp) {
		// A bitmap that was not made here is still recycled; the set lookups and removals below
		// are then no-ops for it.
		bmp.recycle();
		if(hackedBitmaps.contains(bmp))
		{
			long size = bmp.getRowBytes() * bmp.getHeight();
			runtime.trackAlloc(size);
			hackedBitmaps.remove(bmp);
		}
		allocatedBitmaps.remove(bmp);
	}
	
	public void freeAll()
	{
		// Copies the set first because free removes from allocatedBitmaps, and removing while
		// iterating that set directly would throw ConcurrentModificationException.
		List<Bitmap> allocatedBitmapsList = new LinkedList<Bitmap>(allocatedBitmaps);
		for(Bitmap bmp: allocatedBitmapsList)
		{
			free(bmp);
		}
	}

	/**
	 * Reflective wrapper over dalvik.system.VMRuntime. After construction, runtime,
	 * trackAllocation and trackFree are either all set or all null.
	 */
	static class VMRuntimeHack {
		private Object runtime = null;
		private Method trackAllocation = null;
		private Method trackFree = null;

		public VMRuntimeHack() {
			boolean success = false;
			try {
				Class<?> cl = Class.forName("dalvik.system.VMRuntime");
				Method getRt = cl.getMethod("getRuntime", new Class[] {});
				runtime = getRt.invoke(null, new Object[] {});

				trackAllocation = cl.getMethod("trackExternalAllocation", new Class[] { long.class });
				trackFree = cl.getMethod("trackExternalFree", new Class[] { long.class });
				success = true;
			} catch (ClassNotFoundException e) {
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}

			// Any caught exception leaves success false. The fields are then reset so that a
			// lookup which stopped partway cannot leave runtime set without both methods.
			if (!success) {
				Log.i(TAG, "VMRuntime hack does not work!");
				runtime = null;
				trackAllocation = null;
				trackFree = null;
			}
		}

		public boolean trackAlloc(long size) {
			// False means the VMRuntime lookup failed, so nothing was reported.
			if (runtime == null) return false;

			boolean ret = true;
			try {
				Object res = trackAllocation.invoke(runtime, new Object[] { Long.valueOf(size) });
				// A result that is not a Boolean leaves ret true, while reflection exceptions make
				// it false.
				if(res instanceof Boolean) {
					ret = (Boolean) res;
				}
			} catch (IllegalArgumentException e) {
				ret = false;
			} catch (IllegalAccessException e) {
				ret = false;
			} catch (InvocationTargetException e) {
				ret = false;
			}

			return ret;
		}

		public boolean trackFree(long size) {
			// Mirrors trackAlloc, but invokes trackExternalFree instead.
			if (runtime == null) return false;

			boolean ret = true;
			try {
				Object res = trackFree.invoke(runtime, new Object[] { Long.valueOf(size) });
				if(res instanceof Boolean) {
					ret = (Boolean) res;
				}
			} catch (IllegalArgumentException e) {
				ret = false;
			} catch (IllegalAccessException e) {
				ret = false;
			} catch (InvocationTargetException e) {
				ret = false;
			}

			return ret;
		}
	}

}
