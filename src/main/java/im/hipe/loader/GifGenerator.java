/*
 * Decodes animated GIF data into cacheable content for the image loader, from a stream, a raw
 * resource or a file path. Each generate method builds a new GifDecoder, feeds it the bytes,
 * reports an error to the application when no bitmap came out, and wraps the decoder with the
 * task's URI and key in a CacheableGifContent. The resource and file variants open and close their
 * own streams, while the stream variant leaves closing to its caller. One shared instance is
 * handed out through getInstance.
 */
package im.hipe.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;

import im.hipe.application.HipeApplication;
import im.hipe.view.content.CacheableComposeContent;
import im.hipe.view.content.CacheableGifContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class GifGenerator implements ContentGenerator<CacheableComposeContent> {

    private static final String TAG = "hipe.GifGenerator";

    private static final Object LOCK = new Object();

    private static GifGenerator sInstance;

    /**
     * Double-checked creation: the unlocked test skips locking once the instance exists, and the
     * second test under LOCK stops two threads that both saw null from each creating an instance.
     */
    public static GifGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new GifGenerator();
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
        // A fresh decoder per call, so concurrent loads never share decoding state.
        GifDecoder decoder = new GifDecoder();
        decoder.read(imageInputStream);
        // A null bitmap after read means no frame was decoded; the error is only reported, and the
        // decoder is still wrapped and returned, so the caller gets content even then.
        if (decoder.getBitmap() == null) {
            HipeApplication.sendErrorMessage("Error in gif decoding with img.uri = " + img.getUri());
        }
        CacheableGifContent content = new CacheableGifContent(img.getUri(), img.getKey(), decoder);
        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int resId, ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources,
                                            ContentLruCache.RecyclePolicy policy) {
        // Both start null so the finally block can close whichever stream was actually opened if
        // openRawResource or the wrapping throws.
        InputStream inputStream = null;
        BufferedInputStream in = null;

        GifDecoder decoder = new GifDecoder();

        try {
            inputStream = resources.openRawResource(resId);
            in = new BufferedInputStream(inputStream);
            decoder.read(in);
            if (decoder.getBitmap() == null) {
                HipeApplication.sendErrorMessage("Error in gif decoding with img.uri = " + img.getUri());
            }
        } finally {
            // Closes the buffered wrapper first, then the raw stream; closeStream skips null and
            // swallows close failures, so an error while closing never replaces the decoded
            // result.
            closeStream(in);
            closeStream(inputStream);
        }
        CacheableGifContent content = decoder == null ? null :
                new CacheableGifContent(img.getUri(), img.getKey(), decoder);

        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(String absoluteFilePath,
                                            ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources,
                                            ContentLruCache.RecyclePolicy policy) throws IOException {
        // Stays null when the file does not exist, which makes this method return null instead of
        // throwing FileNotFoundException.
        GifDecoder decoder = null;
        File file = new File(absoluteFilePath);
        if (file.exists()) {
            FileInputStream inputStream = null;

            BufferedInputStream in = null;
            try {
                inputStream = new FileInputStream(file);
                in = new BufferedInputStream(inputStream);
                // Created only after the stream opened, so a failed open leaves decoder null and
                // the exception propagates after the finally block.
                decoder = new GifDecoder();
                decoder.read(in);
                if (decoder.getBitmap() == null) {
                    HipeApplication.sendErrorMessage("Error in gif decoding with img.uri = " + img.getUri());
                }
            } finally {
                closeStream(in);
                closeStream(inputStream);
            }
        }
        CacheableGifContent content = decoder == null ? null :
                new CacheableGifContent(img.getUri(), img.getKey(), decoder);
        return content;
    }

    /**
     * Closes a stream, doing nothing for null and ignoring any IOException from close.
     */
    private static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ign) {
            }
        }
    }
}
