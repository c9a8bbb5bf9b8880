/*
 * Supplies video content to the loader only by file path: the stream and resource variants always
 * throw UnsupportedOperationException. The path variant does no reading or decoding and just pairs
 * the absolute path with the task's key in a CacheableVideo. One shared instance comes from
 * getInstance.
 */
package im.hipe.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class VideoGenerator implements ContentGenerator<CacheableVideo> {

    private static final String TAG = "hipe.VideoGenerator";

    private static final Object LOCK = new Object();

    private static VideoGenerator sInstance;

    /**
     * Double-checked creation under LOCK, so every caller gets the same instance.
     */
    public static VideoGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new VideoGenerator();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    @Override
    public CacheableVideo generate(InputStream imageInputStream, ContentLoadTask<CacheableVideo> img,
                                   Resources resources, ContentLruCache.RecyclePolicy policy) throws IOException {
        // Video tasks must reach this generator with a file path; a stream here is always
        // rejected.
        throw new UnsupportedOperationException("VideoGenerator doesn't work with input stream");
    }

    @Nullable
    @Override
    public CacheableVideo generate(int drawableId, ContentLoadTask<CacheableVideo> img, Resources resources, ContentLruCache.RecyclePolicy policy) {
        throw new UnsupportedOperationException("VideoGenerator doesn't work with resId");
    }

    @Nullable
    @Override
    public CacheableVideo generate(String absoluteFilePath,
                                   ContentLoadTask<CacheableVideo> img,
                                   Resources resources,
                                   ContentLruCache.RecyclePolicy policy) throws IOException {
        // The file is neither opened nor checked for existence here, so this variant throws no
        // IOException even though its signature allows one.
        CacheableVideo cacheableVideo = new CacheableVideo(absoluteFilePath, img.getKey());
        return cacheableVideo;
    }
}
