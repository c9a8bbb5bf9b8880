/*
 * Chooses which content generator handles a URI and returns a partly filled task builder for it.
 * Still images, GIFs, animated movies and SVGs go through the composite builder, which sets only
 * the URI and generator, so the caller adds view, options and the rest before building. Video gets
 * its own builder with disc caching and a video-specific cache file name. The MIME type comes
 * either from MimeTypeUtils given a context or straight from the caller, and an unmatched type
 * raises IllegalArgumentException.
 */
package im.hipe.loader;

import android.content.Context;
import android.util.Log;

import com.fenteren.imageControl.CacheNameGenerator;
import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.Md5;
import com.fenteren.imageControl.ProgressListener;

import im.hipe.utils.CantDetermineMimeTypeException;
import im.hipe.utils.MimeTypeUtils;
import im.hipe.view.ContentView;
import im.hipe.view.content.CacheableComposeContent;

import org.jetbrains.annotations.NotNull;

public class LoadContentTaskFactory {

    private static final String TAG = "hipe.LoadContentTaskFactory";

    private static final boolean DEBUG = false;

    /**
     * Names disc cache entries for videos as "video_" followed by the MD5 of the URI, so the same
     * URI always maps to the same cache name.
     */
    private static class VideoCacheNameGenerator implements CacheNameGenerator {

        static VideoCacheNameGenerator mInstance;

        /**
         * Creates the instance on the first call and returns that same one afterwards.
         */
        static VideoCacheNameGenerator getInstance() {
            if (mInstance == null) {
                mInstance = new VideoCacheNameGenerator();
            }
            return mInstance;
        }

        @Override
        public String generate(String uri) {
            return "video_" + Md5.encode(uri);
        }
    }

    /**
     * Tests run in the order image, GIF, movie, SVG, so a URI whose type passes more than one test
     * gets the first matching generator.
     */
    public static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(Context context, String uri) {
        try {
            if (MimeTypeUtils.isImage(context, uri)) {
                return createTaskBuilder(uri, ImageGenerator.getInstance());
            } else if (MimeTypeUtils.isGif(context, uri)) {
                return createTaskBuilder(uri, GifGenerator.getInstance());
            } else if (MimeTypeUtils.isMovie(context, uri)) {
                return createTaskBuilder(uri, MovieGenerator.getInstance());
            } else if (MimeTypeUtils.isSVG(context, uri)) {
                return createTaskBuilder(uri, SVGGenerator.getInstance());
            } else {
                // The message looks the type up again, which can itself throw
                // CantDetermineMimeTypeException and land in the catch below.
                throw new IllegalArgumentException("Illegal file type "
                        + "from uri: " + uri + " type = " + MimeTypeUtils.getMimeType(context, uri));
            }
        } catch (CantDetermineMimeTypeException e) {
            // An undeterminable type is logged and rethrown as IllegalArgumentException with the
            // original as cause, so callers see one exception type for any unusable URI.
            Log.w(TAG, "Mime type can't be determined:", e);
            throw new IllegalArgumentException("Illegal uri: " + uri, e);
        }
    }

    /**
     * Same dispatch and order as the context overload, but on a type string the caller already
     * holds, so no lookup by URI is done.
     */
    public static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(@NotNull String uri, @NotNull String mimeType) {
        if (MimeTypeUtils.isImage(mimeType)) {
            return createTaskBuilder(uri, ImageGenerator.getInstance());
        } else if (MimeTypeUtils.isGif(mimeType)) {
            return createTaskBuilder(uri, GifGenerator.getInstance());
        } else if (MimeTypeUtils.isMovie(mimeType)) {
            return createTaskBuilder(uri, MovieGenerator.getInstance());
        } else if (MimeTypeUtils.isSVG(mimeType)) {
            return createTaskBuilder(uri, SVGGenerator.getInstance());
        } else {
            throw new IllegalArgumentException("Illegal file type "
                    + "from uri: " + uri + " type = " + mimeType);
        }
    }

    /**
     * Unlike the composite builders, this one also sets the task type to VIDEO and options that
     * cache on disc under VideoCacheNameGenerator names.
     */
    public static ContentLoadTask.Builder<CacheableVideo> createVideoTaskBuilder(@NotNull String uri) {
        ContentLoadTask.Builder<CacheableVideo> builder = new ContentLoadTask.Builder<CacheableVideo>();
        ContentGenerator<CacheableVideo> generator = VideoGenerator.getInstance();
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .setCacheNameGenerator(VideoCacheNameGenerator.getInstance())
                .build();
        builder.setType(ContentLoadTask.Type.VIDEO);
        builder.setUri(uri);
        builder.setOptions(options);
        builder.setContentGenerator(generator);
        return builder;
    }

    /**
     * Sets only URI and generator; type, options, view and listener are left for the caller to add
     * before build.
     */
    private static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(String uri,
                                                                                      ContentGenerator<CacheableComposeContent> generator) {
        ContentLoadTask.Builder<CacheableComposeContent> builder = new ContentLoadTask.Builder<CacheableComposeContent>();
        builder.setUri(uri);
        builder.setContentGenerator(generator);
        return builder;
    }

    /**
     * Builds a load task bound to the given view and progress listener.
     */
    private static ContentLoadTask<CacheableComposeContent> createTask(String uri,
                                                                       ContentView view,
                                                                       ProgressListener progressListener,
                                                                       ContentGenerator<CacheableComposeContent> generator) {
        // Unlike createTaskBuilder, this calls build at once, so the returned task is final and
        // takes no further settings.
        ContentLoadTask.Builder<CacheableComposeContent> builder = new ContentLoadTask.Builder<CacheableComposeContent>();
        builder.setUri(uri);
        builder.setView(view);
        builder.setProgressListener(progressListener);
        builder.setContentGenerator(generator);
        return builder.build();
    }

}
