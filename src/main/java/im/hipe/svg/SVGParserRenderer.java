package im.hipe.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed SVG document (AndroidSVG does the parsing and drawing) with the size it asks for.
 * The document is set up to scale into whatever rectangle it is rendered to.
 */
public class SVGParserRenderer {

    private static final String TAG = "hipe.SVGParserRenderer";

    /**
     * Size of a document that gives neither width, height nor viewBox: what HTML gives an
     * embedded image of unknown size.
     */
    private static final float DEFAULT_WIDTH = 300;
    private static final float DEFAULT_HEIGHT = 150;

    private final SVG mSvg;
    private final int mWidth;
    private final int mHeight;

    /**
     * Reads the whole document. Physical units (in, cm, mm, pt, pc) are converted at the device's
     * density; px are taken as pixels.
     *
     * @throws IOException when the stream fails or does not hold SVG
     */
    public SVGParserRenderer(@NotNull Context context, @NotNull InputStream in) throws IOException {
        try {
            mSvg = SVG.getFromInputStream(in);
        } catch (SVGParseException e) {
            throw new IOException("not a readable SVG document", e);
        }
        mSvg.setRenderDPI(context.getResources().getDisplayMetrics().densityDpi);

        // Width or height given in percent, or not given, reads as -1.
        float width = mSvg.getDocumentWidth();
        float height = mSvg.getDocumentHeight();
        final RectF viewBox = mSvg.getDocumentViewBox();
        final boolean hasViewBox = viewBox != null && viewBox.width() > 0 && viewBox.height() > 0;
        if (width <= 0 || height <= 0) {
            if (hasViewBox) {
                // The missing side follows the viewBox proportions.
                if (width > 0) {
                    height = width * viewBox.height() / viewBox.width();
                } else if (height > 0) {
                    width = height * viewBox.width() / viewBox.height();
                } else {
                    width = viewBox.width();
                    height = viewBox.height();
                }
            } else {
                width = width > 0 ? width : DEFAULT_WIDTH;
                height = height > 0 ? height : DEFAULT_HEIGHT;
            }
        }
        mWidth = Math.max(1, Math.round(width));
        mHeight = Math.max(1, Math.round(height));

        // Without a viewBox the drawing is in the document's own pixels; naming them as the viewBox
        // lets it scale. A size of 100% then makes it fill the rectangle given to render.
        if (!hasViewBox) {
            mSvg.setDocumentViewBox(0, 0, width, height);
        }
        try {
            mSvg.setDocumentWidth("100%");
            mSvg.setDocumentHeight("100%");
        } catch (SVGParseException e) {
            throw new IOException("cannot resize SVG document", e);
        }
    }

    /**
     * Width the document asks for, in pixels; at least 1.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Height the document asks for, in pixels; at least 1.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Draws the document scaled into {@code viewPort}, keeping its proportions (centred, as the
     * document's preserveAspectRatio says).
     */
    public void render(@NotNull Canvas canvas, @NotNull RectF viewPort) {
        mSvg.renderToCanvas(canvas, viewPort);
    }
}
