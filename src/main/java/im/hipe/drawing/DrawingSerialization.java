package im.hipe.drawing;

import android.content.Context;
import android.content.res.Resources;

import im.hipe.R;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a DrawingStack as SVG text. The canvas is the compose area (compose_bg_width x
 * compose_bg_height px, the size of the drawing views), so a received drawing subview, which
 * always covers the whole frame, scales back onto the same area. Each stroke becomes one path:
 * "M x,y L x,y ..." with its colour and width, no fill, round caps and joins.
 */
public class DrawingSerialization {

    private final int mWidth;
    private final int mHeight;

    public DrawingSerialization(@NotNull Context context) {
        Resources res = context.getResources();
        mWidth = res.getDimensionPixelSize(R.dimen.compose_bg_width);
        mHeight = res.getDimensionPixelSize(R.dimen.compose_bg_height);
    }

    @NotNull
    public String serialize(@NotNull DrawingStack drawingStack) {
        StringBuilder svg = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\"")
                .append(" width=\"").append(mWidth).append('"')
                .append(" height=\"").append(mHeight).append('"')
                .append(" viewBox=\"0 0 ").append(mWidth).append(' ').append(mHeight).append("\">\n");
        for (DrawingObject drawingObject : drawingStack) {
            appendPath(svg, drawingObject);
        }
        svg.append("</svg>\n");
        return svg.toString();
    }

    private static void appendPath(StringBuilder svg, DrawingObject drawingObject) {
        int count = drawingObject.getPointCount();
        svg.append("  <path d=\"");
        for (int i = 0; i < count; i++) {
            svg.append(i == 0 ? "M" : " L")
                    .append(format(drawingObject.getX(i)))
                    .append(',')
                    .append(format(drawingObject.getY(i)));
        }
        svg.append('"')
                .append(" stroke=\"").append(String.format(Locale.US, "#%06X", drawingObject.getColor() & 0xFFFFFF)).append('"')
                .append(" stroke-width=\"").append(format(drawingObject.getStrokeWidth())).append('"')
                .append(" fill=\"none\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n");
    }

    /**
     * Plain decimal with at most two fraction digits, whatever the default locale: 12.5 gives
     * "12.5", 3.0 gives "3".
     */
    private static String format(float value) {
        String s = String.format(Locale.US, "%.2f", value);
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0') {
                end--;
            }
            if (s.charAt(end - 1) == '.') {
                end--;
            }
            s = s.substring(0, end);
        }
        return "-0".equals(s) ? "0" : s;
    }
}
