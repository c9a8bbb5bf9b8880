/*
 * Produces still-image content by handing the decoding to the library's DefaultContentGenerator
 * and wrapping its drawable in a CacheableBitmapContent that carries the task's URI and key. Each
 * generate variant first wraps the incoming task in a LoadTaskConverter so the default generator,
 * which works on CacheableBitmapDrawable tasks, can accept it. The stream, resource and file
 * variants differ only in which default method they call. The constructor is private, so the
 * single instance is reached through getInstance.
 */
package im.hipe.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;
import com.fenteren.imageControl.DefaultContentGenerator;
import com.fenteren.imageControl.LoadTaskConverter;

import im.hipe.view.content.CacheableBitmapContent;
import im.hipe.view.content.CacheableComposeContent;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class ImageGenerator implements ContentGenerator<CacheableComposeContent> {

    /**
     * volatile so a thread that reads a non-null reference outside the lock sees a fully
     * constructed instance.
     */
    private static volatile ImageGenerator sInstance;

    private static final Object LOCK = new Object();

    /**
     * Shared decoder that does the actual bitmap work for all three generate methods.
     */
    private DefaultContentGenerator mDefaultImageGenerator =
            DefaultContentGenerator.getInstance();

    public static ImageGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new ImageGenerator();
                }
            }
        }
        return sInstance;
    }

    private ImageGenerator() {
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(InputStream imageInputStream,
                                            ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources,
                                            ContentLruCache.RecyclePolicy policy) throws IOException {

        // Adapts the composite-typed task to the bitmap-typed task the default generator expects,
        // so the same URI, key and settings drive the bitmap decode.
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> adapter =
                new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(img);
        final CacheableBitmapDrawable bm = mDefaultImageGenerator.generate(
                imageInputStream, adapter, resources, policy);
        // The drawable is wrapped exactly as returned, with no null check, so whatever the default
        // generator yields becomes this content's bitmap.
        CacheableBitmapContent content = new CacheableBitmapContent(img.getUri(), img.getKey(), bm);
        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int drawableId, ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources, ContentLruCache.RecyclePolicy policy) {
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> adapter =
                new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(img);
        // Same delegation as the stream variant, but the default generator opens the resource by
        // id itself.
        final CacheableBitmapDrawable bm = mDefaultImageGenerator.generate(
                drawableId, adapter, resources, policy);
        CacheableBitmapContent content = new CacheableBitmapContent(img.getUri(), img.getKey(), bm);
        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(String absoluteFilePath,
                                            ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources,
                                            ContentLruCache.RecyclePolicy policy) throws IOException {
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> adapter =
                new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(img);
        // The default generator opens and reads the file itself; this method only converts the
        // task and wraps the result.
        final CacheableBitmapDrawable bm = mDefaultImageGenerator.generate(
                absoluteFilePath, adapter, resources, policy);
        CacheableBitmapContent content = new CacheableBitmapContent(img.getUri(), img.getKey(), bm);
        return content;
    }

}
