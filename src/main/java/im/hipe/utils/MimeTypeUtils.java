/*
 * Works out a MIME type for a URL or URI string and classifies it as image, movie, GIF or SVG.
 * getMimeType first looks up the lowercased file extension in the platform MimeTypeMap, then asks
 * the content resolver, and throws CantDetermineMimeTypeException when both fail. Each isX pair
 * either resolves the type that way or tests a given type string by case-insensitive substring
 * search.
 */
package im.hipe.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MimeTypeUtils {
    private static final String TAG = "hipe.MimeTypUtils";
    private static final boolean DEBUG = false;

    public static String getFileExtensionFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // cut off the fragment and the query
            int posEnd = url.lastIndexOf('#');
            if (posEnd > 0) {
                url = url.substring(0, posEnd);
            }
            posEnd = url.lastIndexOf('?');
            if (posEnd > 0) {
                url = url.substring(0, posEnd);
            }

            // cut until the last / to the filename
            int posBeg = url.lastIndexOf('/');
            String filename = (0 <= posBeg) ? url.substring(posBeg + 1) : url;

            // check that the filename only has allowed characters
            if (!filename.isEmpty() && Pattern
                    .matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\+]+", filename)) {
                // Get the file ending e.g. file.jpg -> jpg
                posEnd = filename.lastIndexOf('.');
                String extension = 0 <= posEnd ? filename.substring(posEnd + 1) : "";
                return extension;
            }
        }
        return "";
    }

    /**
     * Any CantDetermineMimeTypeException means false; other exceptions propagate.
     */
    public static boolean canDetermineMimeType(Context context, String uri) {
        boolean result = false;
        try {
            getMimeType(context, uri);
            result = true;
        } catch (CantDetermineMimeTypeException e) {
        }
        return result;
    }

    public static String getMimeType(Context context, @NotNull String url)
            throws CantDetermineMimeTypeException {
        String type = null;
        String extension = getFileExtensionFromUrl(url);
        // The extension is never null here, only possibly empty. An empty or unknown extension
        // gives null and hands the decision to the content resolver.
        if (extension != null) {
            extension = extension.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            Uri uri = Uri.parse(url);
            ContentResolver cR = context.getContentResolver();
            type = cR.getType(uri);
        }
        if (type == null) {
            throw new CantDetermineMimeTypeException("Mime type can not be determine for url = " +
                    url);
        }
        return type;
    }

    public static boolean isImage(Context context, String uri)
            throws CantDetermineMimeTypeException {
        String mimeType = getMimeType(context, uri);
        return isImage(mimeType);
    }

    /**
     * Matches anywhere in the string: "image/jpeg" and "image/png" are true, and "image/gif" is
     * false.
     */
    public static boolean isImage(String mimeType) {
        Pattern p = Pattern.compile("(jpg)|(jpeg)|(png)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mimeType);
        return m.find();
    }

    public static boolean isMovie(Context context, String uri)
            throws CantDetermineMimeTypeException {
        String mimeType = getMimeType(context, uri);
        return isMovie(mimeType);
    }

    /**
     * True for any type containing "mp4", such as "video/mp4".
     */
    public static boolean isMovie(String mimeType) {
        Pattern p = Pattern.compile("(mp4)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mimeType);
        return m.find();
    }

    public static boolean isGif(Context context, String uri)
            throws CantDetermineMimeTypeException {
        String mimeType = getMimeType(context, uri);
        return isGif(mimeType);
    }

    public static boolean isGif(String mimeType) {
        Pattern p = Pattern.compile("(gif)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mimeType);
        return m.find();
    }

    public static boolean isSVG(Context context, String uri)
            throws CantDetermineMimeTypeException {
        String mimeType = getMimeType(context, uri);
        return isSVG(mimeType);
    }

    /**
     * Matches "image/svg+xml" through its "svg" substring.
     */
    public static boolean isSVG(String mimeType) {
        Pattern p = Pattern.compile("svg", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(mimeType);
        return m.find();
    }
}
