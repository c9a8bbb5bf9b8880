package com.fenteren.imageControl;

import android.content.res.Resources;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns loaded data into content. The loader calls one overload per source, always on a loader
 * thread: a resource uri gives {@link #generate(int, ContentLoadTask, Resources,
 * ContentLruCache.RecyclePolicy)}, a local file or a file in the disc cache gives
 * {@link #generate(String, ContentLoadTask, Resources, ContentLruCache.RecyclePolicy)}, and any
 * other source (assets, content: uris) is read as a stream. A null result means the data could not
 * be turned into content.
 */
public interface ContentGenerator<T extends CacheableContent> {

	/**
	 * The loader closes the stream afterwards.
	 */
	@Nullable
	T generate(InputStream inputStream, ContentLoadTask<T> task, Resources resources,
			ContentLruCache.RecyclePolicy policy) throws IOException;

	@Nullable
	T generate(int resId, ContentLoadTask<T> task, Resources resources,
			ContentLruCache.RecyclePolicy policy);

	@Nullable
	T generate(String absoluteFilePath, ContentLoadTask<T> task, Resources resources,
			ContentLruCache.RecyclePolicy policy) throws IOException;
}
