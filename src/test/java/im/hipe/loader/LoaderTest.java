/*
 * Exercises the content loader's three sources (assets, local files and the local HTTP server) and
 * its memory cache. It also checks that a serialized drawing parses back into an SVG with the
 * stroke in place, and that GifDecoder accepts a real GIF but returns a format error for a bare
 * header. The load helper builds each task the way the app's screens do and blocks until the
 * listener delivers content. The other tests compare what load returns.
 */
package im.hipe.loader;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.imageControl.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import im.hipe.R;
import im.hipe.device.Services;
import im.hipe.drawing.DrawingObject;
import im.hipe.drawing.DrawingObjectFactory;
import im.hipe.drawing.DrawingStack;
import im.hipe.request.DrawingSerializeRequest;
import im.hipe.server.LocalServer;
import im.hipe.svg.SVGDrawable;
import im.hipe.svg.SVGParserRenderer;
import im.hipe.view.content.CacheableComposeContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The content loader's sources and memory cache, a drawing's SVG read back, and GIF decoding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Loads as the app's screens do: a task from the factory; an asset by its path inside assets,
     * through the loader's own call.
     */
    private CacheableComposeContent load(String uri, boolean cachedInMemory) {
        // The listener stores its result here, and the AtomicReference makes that value visible to
        // the thread waiting below.
        final AtomicReference<CacheableComposeContent> loaded = new AtomicReference<>();
        // An asset URI has its asset prefix removed before reaching the factory. It is then loaded
        // through loadContentFromAssets with the app's Resources, while every other URI goes
        // through loadContent.
        boolean asset = Utils.isFromAssets(uri);
        ContentLoadTask<CacheableComposeContent> task = LoadContentTaskFactory
                .createTaskBuilder(mApp, asset ? Utils.pickOutAssetsUri(uri) : uri)
                .setCachedInMemory(cachedInMemory)
                .setListener(new ImageLoader.SimpleOnContentLoadedListener<CacheableComposeContent>() {
                    @Override
                    public void onImageLoaded(CacheableComposeContent content) {
                        loaded.set(content);
                    }
                }).build();
        ImageLoader loader = ImageLoader.getWrappedInstance(mApp);
        if (asset) {
            loader.loadContentFromAssets(mApp.getResources(), task);
        } else {
            loader.loadContent(task);
        }
        // Polls until the listener has delivered content, with 10000 as the limit.
        Services.runUntil(() -> loaded.get() != null, 10000);
        return loaded.get();
    }

    private File copyOfAsset(String path, String name) throws Exception {
        // The asset is copied into the cache directory so that the file case reads a real file,
        // not an asset.
        File file = new File(mApp.getCacheDir(), name);
        try (InputStream in = mApp.getAssets().open(path)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    @Test
    public void picturesComeFromAssetsFilesAndTheServer() throws Exception {
        assertTrue(load("assets://flags/US.png", true).getWidth() > 0);
        assertTrue(load(copyOfAsset("flags/RU.png", "ru.png").getPath(), true).getWidth() > 0);
        LocalServer server = LocalServer.start(0);
        try {
            // The static picture's address comes from the server's API base URL by replacing
            // "/api" with the static path.
            String http = server.getBaseUrl().replace("/api", "/static/asset_1.png");
            assertTrue(load(http, true).getWidth() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void theMemoryCacheGivesTheSameContentUnlessTurnedOff() throws Exception {
        String path = copyOfAsset("flags/GB.png", "gb.png").getPath();
        CacheableComposeContent first = load(path, true);
        // With the memory cache on, a second load of the same path returns the same instance.
        assertSame(first, load(path, true));
        // With the cache off, the same path gives a new instance.
        assertNotSame(first, load(path, false));
    }

    @Test
    public void aDrawingReadsBackAsTheStrokesItWasMadeOf() throws Exception {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        DrawingObjectFactory.getInstance().setDefaultPaint(paint);
        // A red stroke, 12 wide, runs from (20,100) to (300,100).
        DrawingObject stroke = DrawingObjectFactory.getInstance().createDrawingObject(20, 100, Color.RED);
        stroke.lineTo(300, 100);
        DrawingStack stack = new DrawingStack();
        stack.add(stroke);
        String url = new DrawingSerializeRequest(stack).loadDataFromNetwork().url;

        SVGDrawable drawable;
        try (InputStream in = new FileInputStream(url.substring("file://".length()))) {
            drawable = new SVGDrawable(new SVGParserRenderer(mApp, in));
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        // scale converts drawing coordinates to bitmap pixels: if the bitmap is twice the
        // compose_bg_width, (160,100) becomes pixel (320,200).
        float scale = bitmap.getWidth() / (float) mApp.getResources().getDimensionPixelSize(R.dimen.compose_bg_width);
        // x = 160 lies between 20 and 300 on the stroke's line, so that pixel is red.
        assertEquals(Color.RED, bitmap.getPixel((int) (160 * scale), (int) (100 * scale)));
        // y = 200 is 100 units below the line, well outside a stroke 12 wide, so that pixel is
        // fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel((int) (160 * scale), (int) (200 * scale))));
    }

    @Test
    public void gifsAreDecodedAndBrokenOnesRefused() throws Exception {
        GifDecoder decoder = new GifDecoder();
        try (InputStream in = mApp.getResources().openRawResource(R.drawable.kitten)) {
            assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
        }
        assertNotNull(decoder.getBitmap());
        assertTrue(decoder.getBitmap().getWidth() > 0);
        GifDecoder broken = new GifDecoder();
        // The GIF header alone, with nothing after it, is refused as a format error.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, broken.read(new ByteArrayInputStream("GIF89a".getBytes())));
    }
}
