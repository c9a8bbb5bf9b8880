/*
 * Turns SVG data into CacheableSVGContent by parsing it with SVGParserRenderer and wrapping the
 * renderer in an SVGDrawable. The resource and file variants open and buffer the source, delegate
 * to the stream variant and close the streams in finally blocks. Only the resource variant catches
 * IOException, logging it and returning null, while the file variant lets it propagate. One shared
 * instance is returned by getInstance.
 */
package im.hipe.loader;

import android.content.res.Resources;
import android.util.Log;

import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;

import im.hipe.application.HipeApplication;
import im.hipe.svg.SVGDrawable;
import im.hipe.svg.SVGParserRenderer;
import im.hipe.view.content.CacheableComposeContent;
import im.hipe.view.content.CacheableSVGContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class SVGGenerator implements ContentGenerator<CacheableComposeContent> {

    private static final String TAG = "hipe.SVGGenerator";

    private static SVGGenerator sInstance;

    private static final Object LOCK = new Object();

    /**
     * Double-checked creation under LOCK, so concurrent first calls still share one instance.
     */
    public static SVGGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new SVGGenerator();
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
        // Passes the application instance rather than the resources argument; the callers close
        // the stream once this returns, so the renderer has to read what it needs from it here.
        SVGParserRenderer renderer = new SVGParserRenderer(HipeApplication.getInstance(), imageInputStream);
        SVGDrawable svgDrawable = new SVGDrawable(renderer);
        CacheableSVGContent content = new CacheableSVGContent(
                img.getUri(), img.getKey(), svgDrawable);
        return content;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int drawableId, ContentLoadTask<CacheableComposeContent> img,
                                            Resources resources,
                                            ContentLruCache.RecyclePolicy policy) {
        InputStream inputStream = null;

        // Stays null if opening or parsing fails with IOException, and is returned as null then.
        CacheableComposeContent content = null;
        try {
            inputStream = resources.openRawResource(drawableId);
            content = generate(inputStream, img, resources, policy);
        }  catch (IOException ignoreExc) {
            // Logged at verbose level only, and without the exception itself.
            Log.v(TAG, "error in open svg file");
            // do nothing
        } finally {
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
        File file = new File(absoluteFilePath);
        FileInputStream inputStream = null;
        BufferedInputStream in = null;
        CacheableComposeContent content = null;
        try {
            // A missing file makes FileInputStream throw, and that exception leaves this method
            // after the finally block runs.
            inputStream = new FileInputStream(file);
            in = new BufferedInputStream(inputStream);
            content = generate(in, img, resources, policy);
        } finally {
            // Each stream is closed under its own guard, so a failure closing the wrapper still
            // lets the raw stream close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ign) {
                    // do nothing
                }
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ign) {
                // do nothing
            }
        }
        return content;
    }

}
