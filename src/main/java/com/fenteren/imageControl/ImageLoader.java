package com.fenteren.imageControl;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads content in the background and hands it to the task's view and listener on the main thread.
 * <p>
 * Sources, by task uri: a resource uri ({@link Utils#getResourceUri(int)}) goes to the generator's
 * resource overload; a file path or file: uri to its file overload; an http(s) url is downloaded
 * to the disc cache (or found there) and then given as a file; any other uri (content:) is opened
 * through the ContentResolver and given as a stream. Assets ({@link #loadContentFromAssets}) are
 * given as a stream. With {@link DisplayImageOptions#isCacheOnDisc()} or a VIDEO task, content:
 * and asset sources are copied to the disc cache first and given as a file.
 * <p>
 * Loaded content is kept in the memory cache under the task key unless the task says otherwise; a
 * hit there is delivered at once, inside the load call. Every method must be called on the main
 * thread.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private static final int THREAD_COUNT = 3;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final int BUFFER_SIZE = 16384;

	/**
	 * Generators may recycle what nobody shows or caches any more.
	 */
	private static final ContentLruCache.RecyclePolicy RECYCLE_POLICY = ContentLruCache.RecyclePolicy.ALWAYS;

	private static ImageLoader sInstance;

	private final Context mContext;
	private final BitmapLruCache mCache;
	private final ExecutorService mExecutor;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The latest task of each view and the content this loader last gave it. Weak keys, so a view
	 * that is gone drops out; the values must not point back to the view.
	 */
	private final Map<CacheableView<?>, ViewBinding> mBindings = new WeakHashMap<CacheableView<?>, ViewBinding>();
	private long mLastTaskId;

	/**
	 * Called on the main thread when a task's content has been delivered.
	 */
	public static abstract class SimpleOnContentLoadedListener<T> {
		/**
		 * Runs after the task's view, if any, has got the content.
		 */
		public abstract void onImageLoaded(T content);
	}

	private static final class ViewBinding {
		long mTaskId;
		CacheableContent mContent;
	}

	/**
	 * The shared loader, which wraps the application context rather than the given one, so
	 * activities passing themselves are not kept. A new loader replaces it only when the
	 * application itself has changed (as between test runs).
	 */
	public static synchronized ImageLoader getWrappedInstance(Context context) {
		final Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			if (sInstance != null) {
				sInstance.mExecutor.shutdown();
			}
			sInstance = new ImageLoader(appContext);
		}
		return sInstance;
	}

	private ImageLoader(Context appContext) {
		mContext = appContext;
		mCache = new BitmapLruCache(appContext);
		mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger();

			@Override
			public Thread newThread(@NotNull final Runnable runnable) {
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						runnable.run();
					}
				}, TAG + "-" + mCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Shows a bitmap resource in the view.
	 */
	public void loadImage(Resources res, int resId, CacheableImageView view) {
		final ContentLoadTask<CacheableBitmapDrawable> task = new ContentLoadTask.Builder<CacheableBitmapDrawable>()
				.setUri(Utils.getResourceUri(resId))
				.setContentGenerator(DefaultContentGenerator.getInstance())
				.setView(view)
				.build();
		start(task, res, false);
	}

	/**
	 * Shows a bitmap from assets (a path such as "flags/US.png") in the view. Without a view there
	 * is nobody to show it to, so nothing is loaded.
	 */
	public void loadImageFromAssets(Resources res, String assetPath, @Nullable CacheableImageView view) {
		if (view == null) {
			return;
		}
		final ContentLoadTask<CacheableBitmapDrawable> task = new ContentLoadTask.Builder<CacheableBitmapDrawable>()
				.setUri(assetPath)
				.setContentGenerator(DefaultContentGenerator.getInstance())
				.setView(view)
				.build();
		start(task, res, true);
	}

	public <T extends CacheableContent> void loadContent(ContentLoadTask<T> task) {
		start(task, mContext.getResources(), false);
	}

	/**
	 * Loads a task whose uri is a path inside assets (see {@link Utils#pickOutAssetsUri}).
	 */
	public <T extends CacheableContent> void loadContentFromAssets(Resources res, ContentLoadTask<T> task) {
		start(task, res, true);
	}

	private <T extends CacheableContent> void start(ContentLoadTask<T> task, Resources res, boolean fromAssets) {
		final long taskId = ++mLastTaskId;
		final CacheableView<T> view = task.getView();
		if (view != null) {
			ViewBinding binding = mBindings.get(view);
			if (binding == null) {
				binding = new ViewBinding();
				mBindings.put(view, binding);
			}
			binding.mTaskId = taskId;
		}

		if (task.isCachedInMemory()) {
			@SuppressWarnings("unchecked")
			final T cached = (T) mCache.getFromMemory(task.getKey());
			if (cached != null) {
				deliver(task, taskId, cached);
				return;
			}
		}

		mExecutor.execute(new LoadRunnable<T>(task, taskId, res, fromAssets));
	}

	/**
	 * Main thread. A view whose latest task is another one is left alone, and this task's listener
	 * is not told either.
	 */
	@SuppressWarnings("unchecked")
	private <T extends CacheableContent> void deliver(ContentLoadTask<T> task, long taskId, T content) {
		final CacheableView<T> view = task.getView();
		if (view != null) {
			final ViewBinding binding = mBindings.get(view);
			if (binding == null || binding.mTaskId != taskId) {
				return;
			}
			// The display reference for the view moves from its old content to the new one.
			if (binding.mContent != content) {
				view.onContentSet(content);
				if (binding.mContent != null) {
					view.onContentUnset((T) binding.mContent);
				}
				binding.mContent = content;
			}
			view.setCacheableContent(content);
		}

		final SimpleOnContentLoadedListener<T> listener = task.getListener();
		if (listener != null) {
			listener.onImageLoaded(content);
		}
	}

	private final class LoadRunnable<T extends CacheableContent> implements Runnable {
		private final ContentLoadTask<T> mTask;
		private final long mTaskId;
		private final Resources mResources;
		private final boolean mFromAssets;

		LoadRunnable(ContentLoadTask<T> task, long taskId, Resources resources, boolean fromAssets) {
			mTask = task;
			mTaskId = taskId;
			mResources = resources;
			mFromAssets = fromAssets;
		}

		@Override
		public void run() {
			final T content;
			try {
				content = generate(mTask, mResources, mFromAssets);
			} catch (Exception e) {
				// A broken or missing source only leaves its view empty.
				Log.w(TAG, "Can not load " + mTask, e);
				return;
			}
			if (content == null) {
				Log.w(TAG, "No content generated for " + mTask);
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Delivered before caching: content that the cache evicts at once (larger
					// than the whole cache) is then already held by its view, not recycled.
					deliver(mTask, mTaskId, content);
					if (mTask.isCachedInMemory()) {
						mCache.putInMemory(mTask.getKey(), content);
					}
				}
			});
		}
	}

	/**
	 * Loader thread: picks the generator overload for the task's source.
	 */
	@Nullable
	private <T extends CacheableContent> T generate(ContentLoadTask<T> task, Resources res, boolean fromAssets)
			throws IOException {
		final String uri = task.getUri();
		final ContentGenerator<T> generator = task.getContentGenerator();
		final boolean needsFile = task.getOptions().isCacheOnDisc()
				|| task.getType() == ContentLoadTask.Type.VIDEO;

		if (fromAssets) {
			if (needsFile) {
				final File file = copyToDisc(task, res.getAssets().open(uri));
				return generator.generate(file.getAbsolutePath(), task, res, RECYCLE_POLICY);
			}
			return generateFromStream(task, res.getAssets().open(uri), res);
		}

		if (Utils.isFromResources(uri)) {
			return generator.generate(Utils.pickOutResourceId(uri), task, res, RECYCLE_POLICY);
		}

		final Uri parsed = Uri.parse(uri);
		final String scheme = parsed.getScheme();
		final String path;
		if (scheme == null) {
			path = uri;
		} else if ("file".equals(scheme)) {
			path = parsed.getPath();
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			path = download(task).getAbsolutePath();
		} else if (needsFile) {
			path = copyToDisc(task, mContext.getContentResolver().openInputStream(parsed)).getAbsolutePath();
		} else {
			return generateFromStream(task, mContext.getContentResolver().openInputStream(parsed), res);
		}
		return generator.generate(path, task, res, RECYCLE_POLICY);
	}

	@Nullable
	private <T extends CacheableContent> T generateFromStream(ContentLoadTask<T> task, InputStream in,
			Resources res) throws IOException {
		try {
			return task.getContentGenerator().generate(in, task, res, RECYCLE_POLICY);
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * The disc cache file of an http(s) task, downloaded unless it is already there.
	 */
	private File download(ContentLoadTask<?> task) throws IOException {
		final File file = getDiscFile(task);
		if (file.exists()) {
			return file;
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(task.getUri()).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			final int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + task.getUri());
			}
			writeToDisc(connection.getInputStream(), file, task.getProgressListener(),
					connection.getContentLength());
		} finally {
			connection.disconnect();
		}
		return file;
	}

	/**
	 * The disc cache file of a local task, copied from the stream unless it is already there. The
	 * stream is closed either way.
	 */
	private File copyToDisc(ContentLoadTask<?> task, InputStream in) throws IOException {
		final File file = getDiscFile(task);
		if (file.exists()) {
			closeQuietly(in);
			return file;
		}
		writeToDisc(in, file, null, -1);
		return file;
	}

	private File getDiscFile(ContentLoadTask<?> task) {
		final String name = BitmapLruCache.transformUrlForDiskCacheKey(task.getUri(),
				task.getOptions().getCacheNameGenerator());
		return mCache.getDiscFile(name);
	}

	/**
	 * Writes into a temporary file first and renames it at the end, so a cut-off write never looks
	 * like a cached file and two loads of the same uri cannot mix their data. Closes the stream.
	 */
	private static void writeToDisc(InputStream in, File target, @Nullable ProgressListener progressListener,
			long totalBytes) throws IOException {
		final File temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
		OutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			final byte[] buffer = new byte[BUFFER_SIZE];
			long loaded = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				loaded += read;
				if (progressListener != null) {
					progressListener.onProgress(loaded, totalBytes);
				}
			}
			out.close();
			out = null;
			if (!temp.renameTo(target) && !target.exists()) {
				throw new IOException("Can not move " + temp + " to " + target);
			}
		} finally {
			closeQuietly(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			temp.delete();
		}
	}

	private static void closeQuietly(@Nullable InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
}
