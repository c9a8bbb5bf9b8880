package com.fenteren.imageControl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One load request: where the content comes from, which generator turns it into content, and who
 * gets the result. Built with {@link Builder} and run by {@link ImageLoader}.
 */
public class ContentLoadTask<T extends CacheableContent> {

	/**
	 * What the task loads. A VIDEO generator works on files only, so the loader hands it a file
	 * path for every source, copying non-file sources to the disc cache first.
	 */
	public enum Type {
		IMAGE,
		VIDEO
	}

	private static final DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions.Builder().build();

	private final String mUri;
	private final String mKey;
	private final ContentGenerator<T> mContentGenerator;
	private final CacheableView<T> mView;
	private final ImageLoader.SimpleOnContentLoadedListener<T> mListener;
	private final ProgressListener mProgressListener;
	private final DisplayImageOptions mOptions;
	private final Type mType;
	private final boolean mCachedInMemory;

	/**
	 * For subclasses that present a task under another content type; the typed parts (generator,
	 * view, listener) are left out.
	 */
	protected ContentLoadTask(String uri, String key, ProgressListener progressListener,
			DisplayImageOptions options, Type type, boolean cachedInMemory) {
		this(uri, key, null, null, null, progressListener, options, type, cachedInMemory);
	}

	private ContentLoadTask(String uri, String key, ContentGenerator<T> contentGenerator,
			CacheableView<T> view, ImageLoader.SimpleOnContentLoadedListener<T> listener,
			ProgressListener progressListener, DisplayImageOptions options, Type type,
			boolean cachedInMemory) {
		mUri = uri;
		mKey = key;
		mContentGenerator = contentGenerator;
		mView = view;
		mListener = listener;
		mProgressListener = progressListener;
		mOptions = options;
		mType = type;
		mCachedInMemory = cachedInMemory;
	}

	public String getUri() {
		return mUri;
	}

	/**
	 * Memory cache key: the MD5 of the uri.
	 */
	public String getKey() {
		return mKey;
	}

	public ContentGenerator<T> getContentGenerator() {
		return mContentGenerator;
	}

	@Nullable
	public CacheableView<T> getView() {
		return mView;
	}

	@Nullable
	public ImageLoader.SimpleOnContentLoadedListener<T> getListener() {
		return mListener;
	}

	@Nullable
	public ProgressListener getProgressListener() {
		return mProgressListener;
	}

	@NotNull
	public DisplayImageOptions getOptions() {
		return mOptions;
	}

	@NotNull
	public Type getType() {
		return mType;
	}

	/**
	 * False means the memory cache is neither read nor written, so the task always gets content of
	 * its own (e.g. to place it in a view independently of other views showing the same uri).
	 */
	public boolean isCachedInMemory() {
		return mCachedInMemory;
	}

	@Override
	public String toString() {
		return "ContentLoadTask{" +
				"mUri='" + mUri + '\'' +
				", mType=" + mType +
				'}';
	}

	/**
	 * The uri and the generator are required; by default the task is an IMAGE, kept in the memory
	 * cache, with default options.
	 */
	public static class Builder<T extends CacheableContent> {
		private String mUri;
		private ContentGenerator<T> mContentGenerator;
		private CacheableView<T> mView;
		private ImageLoader.SimpleOnContentLoadedListener<T> mListener;
		private ProgressListener mProgressListener;
		private DisplayImageOptions mOptions = DEFAULT_OPTIONS;
		private Type mType = Type.IMAGE;
		private boolean mCachedInMemory = true;

		/**
		 * An http(s) url, a file path or file: uri, a content: uri, a resource uri from
		 * {@link Utils#getResourceUri(int)}, or an asset path for
		 * {@link ImageLoader#loadContentFromAssets}.
		 */
		public Builder<T> setUri(@NotNull String uri) {
			mUri = uri;
			return this;
		}

		public Builder<T> setContentGenerator(@NotNull ContentGenerator<T> contentGenerator) {
			mContentGenerator = contentGenerator;
			return this;
		}

		/**
		 * The view that gets the content. A later task for the same view wins: an older one that
		 * finishes afterwards is neither shown nor reported.
		 */
		public Builder<T> setView(@Nullable CacheableView<T> view) {
			mView = view;
			return this;
		}

		/**
		 * Told on the main thread, after the view (if any) has got the content.
		 */
		public Builder<T> setListener(@Nullable ImageLoader.SimpleOnContentLoadedListener<T> listener) {
			mListener = listener;
			return this;
		}

		public Builder<T> setProgressListener(@Nullable ProgressListener progressListener) {
			mProgressListener = progressListener;
			return this;
		}

		public Builder<T> setOptions(@NotNull DisplayImageOptions options) {
			mOptions = options;
			return this;
		}

		public Builder<T> setType(@NotNull Type type) {
			mType = type;
			return this;
		}

		public Builder<T> setCachedInMemory(boolean cachedInMemory) {
			mCachedInMemory = cachedInMemory;
			return this;
		}

		public ContentLoadTask<T> build() {
			final String key = BitmapLruCache.transformUrlForDiskCacheKey(mUri, null);
			return new ContentLoadTask<T>(mUri, key, mContentGenerator, mView, mListener,
					mProgressListener, mOptions, mType, mCachedInMemory);
		}
	}
}
