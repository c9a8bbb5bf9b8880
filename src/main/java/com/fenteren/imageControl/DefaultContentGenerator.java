package com.fenteren.imageControl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps into {@link CacheableBitmapDrawable}s under the task's uri and key. Files and
 * resources are sampled down towards the screen's shorter side; streams are decoded at full size,
 * since they cannot be read twice. Data that is not a bitmap throws rather than giving null, so
 * generators that wrap the result never get an empty drawable.
 */
public class DefaultContentGenerator implements ContentGenerator<CacheableBitmapDrawable> {

	private static final Object LOCK = new Object();

	private static DefaultContentGenerator sInstance;

	public static DefaultContentGenerator getInstance() {
		if (sInstance == null) {
			synchronized (LOCK) {
				if (sInstance == null) {
					sInstance = new DefaultContentGenerator();
				}
			}
		}
		return sInstance;
	}

	private DefaultContentGenerator() {
	}

	@NotNull
	@Override
	public CacheableBitmapDrawable generate(InputStream inputStream,
			ContentLoadTask<CacheableBitmapDrawable> task, Resources resources,
			ContentLruCache.RecyclePolicy policy) throws IOException {
		final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (bitmap == null) {
			throw new IOException("Can not decode bitmap from " + task.getUri());
		}
		return wrap(bitmap, task, resources, policy);
	}

	@NotNull
	@Override
	public CacheableBitmapDrawable generate(int resId, ContentLoadTask<CacheableBitmapDrawable> task,
			Resources resources, ContentLruCache.RecyclePolicy policy) {
		final int size = getRequiredSize(resources);
		final Bitmap bitmap = BitmapUtils.decodeBitmapFromRes(resId, resources, size, size);
		if (bitmap == null) {
			throw new IllegalStateException("Can not decode resource with id: " + resId
					+ " (" + resources.getResourceName(resId) + ")");
		}
		return wrap(bitmap, task, resources, policy);
	}

	@NotNull
	@Override
	public CacheableBitmapDrawable generate(String absoluteFilePath,
			ContentLoadTask<CacheableBitmapDrawable> task, Resources resources,
			ContentLruCache.RecyclePolicy policy) throws IOException {
		final int size = getRequiredSize(resources);
		final Bitmap bitmap = BitmapUtils.decodeBitmapFromFile(absoluteFilePath, size, size);
		if (bitmap == null) {
			throw new IOException("Can not decode bitmap from " + absoluteFilePath);
		}
		return wrap(bitmap, task, resources, policy);
	}

	private static int getRequiredSize(Resources resources) {
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	private static CacheableBitmapDrawable wrap(Bitmap bitmap,
			ContentLoadTask<CacheableBitmapDrawable> task, Resources resources,
			ContentLruCache.RecyclePolicy policy) {
		return new CacheableBitmapDrawable(task.getUri(), task.getKey(), resources, bitmap, policy);
	}
}
