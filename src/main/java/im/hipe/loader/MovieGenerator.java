/*
 * Decodes animated images with Android's Movie class into CacheableMovieContent, from a stream, a
 * raw resource or a file. The resource and file variants open the source, pass it to the stream
 * variant and close it afterwards, and the stream variant returns null when Movie cannot decode
 * the data. For files, the content's memory size is set to the file's length in bytes. One shared
 * instance comes from getInstance.
 */
package im.hipe.loader;

import android.content.res.Resources;
import android.graphics.Movie;
import android.util.Log;

import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;

import im.hipe.view.content.CacheableComposeContent;
import im.hipe.view.content.CacheableMovieContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class MovieGenerator implements ContentGenerator<CacheableComposeContent> {

    private static final String TAG = "hipe.MoviewGenerator";

    private static final Object LOCK = new Object();

    private static MovieGenerator sInstance;

    /**
     * Double-checked creation under LOCK, so at most one instance is built even when threads race
     * on the first call.
     */
    public static MovieGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new MovieGenerator();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(InputStream imageInputStream,
                                                  ContentLoadTask<CacheableComposeContent> img,
                                                  Resources resources,
                                                  ContentLruCache.RecyclePolicy policy) throws IOException {
        // Movie.decodeStream returns null for data it cannot decode, which is passed on as a null
        // result rather than an exception.
        final Movie movie = Movie.decodeStream(imageInputStream);
        CacheableComposeContent content = null;
        if (movie != null) {
            content = new CacheableMovieContent(img.getUri(), img.getKey(), movie);
        }

        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int resId,
                                                  ContentLoadTask<CacheableComposeContent> img,
                                                  Resources resources,
                                                  ContentLruCache.RecyclePolicy policy) {
        InputStream inputStream = null;

        CacheableComposeContent content = null;
        // Any IOException from opening or reading the resource is logged and yields null, so it
        // never reaches the caller.
        try {
            inputStream = resources.openRawResource(resId);
            content = generate(inputStream, img, resources, policy);
        } catch (IOException ex) {
            Log.e(TAG, "error in open movie file", ex);
            // do nothing
        } finally {
            // Closed here because the stream variant does not close what it is given.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ign) {
                    // do nothing
                }
            }
        }
        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(String absoluteFilePath,
                                                  ContentLoadTask<CacheableComposeContent> img,
                                                  Resources resources,
                                                  ContentLruCache.RecyclePolicy policy) throws IOException {
        // No existence check: a missing file makes FileInputStream throw FileNotFoundException,
        // which leaves the method after the finally block runs.
        CacheableMovieContent content = null;
        File file = new File(absoluteFilePath);
        FileInputStream inputStream = null;
        BufferedInputStream in = null;
        try {
            inputStream = new FileInputStream(file);
            // 16384 bytes is a 16 KiB buffer; marking the same amount lets a reader reset to the
            // start as long as no more than that has been consumed.
            int bufferSize = 16384;
            in = new BufferedInputStream(inputStream, bufferSize);
            in.mark(bufferSize);
            // Taken before decoding and recorded as the content's memory size, so a 200,000-byte
            // file gives 200000.
            long fileSize = file.length();
            // The cast holds because the stream variant returns only a CacheableMovieContent or
            // null.
            content = (CacheableMovieContent) generate(in, img, resources, policy);
            if (content != null) {
                content.setMemorySize((int) fileSize);
            }
        } finally {
            // The wrapper and the raw stream are closed separately, each guarded, so a failure
            // closing one still lets the other close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                // do nothing
            }
        }
        return content;
    }

}
