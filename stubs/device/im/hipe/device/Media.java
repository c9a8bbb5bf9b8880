/*
 * Keeps each media item in a static map keyed by an id that rises with every insert, holding the
 * item's MIME type and its file under the app's files folder. add inserts a row first, then copies
 * the picked file to that row's file. The provider methods look an item up by the id at the end of
 * the URI.
 */
package im.hipe.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device stand-in: the phone's media store (authority "media"): pictures and videos that apps
 * insert and write, and the files the user picks in a gallery or document picker, each with its
 * type, its bytes, and a picture's orientation.
 */
public class Media extends ContentProvider {

    private static final class Item {
        File file;
        String mimeType;
    }

    private static final Map<Long, Item> sItems = new HashMap<>();
    private static long sLastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File folder() {
        File folder = new File(getContext().getFilesDir(), "device-media");
        folder.mkdirs();
        return folder;
    }

    /** A file the user picked: copied into the media store, its content: URI given back. */
    public static Uri add(android.content.Context context, File source) throws IOException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(source.getName()).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri collection = mimeType != null && mimeType.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        Uri uri = context.getContentResolver().insert(collection, values);
        Files.copy(source.toPath(), file(uri).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return uri;
    }

    private static synchronized Item item(Uri uri) throws FileNotFoundException {
        Item item = sItems.get(ContentUris.parseId(uri));
        if (item == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return item;
    }

    /** The file that holds this item's bytes. */
    public static File file(Uri uri) throws FileNotFoundException {
        return item(uri).file;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = ++sLastId;
        Item item = new Item();
        item.mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        item.file = new File(folder(), id + "-" + (name == null ? "item" : name));
        sItems.put(id, item);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This stub ignores the values and only reports whether the id exists, whereas Android's
        // media provider writes the given columns.
        return sItems.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Item item = sItems.remove(ContentUris.parseId(uri));
        return item != null && item.file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return item(uri).mimeType;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(item(uri).file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Selection, its arguments and sort order are ignored here, unlike Android's media provider,
     * and only the one item named by the URI's id is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Item item;
        try {
            item = item(uri);
        } catch (FileNotFoundException e) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case MediaStore.MediaColumns._ID:
                    row[i] = ContentUris.parseId(uri);
                    break;
                case MediaStore.MediaColumns.DATA:
                    row[i] = item.file.getPath();
                    break;
                case MediaStore.MediaColumns.MIME_TYPE:
                    row[i] = item.mimeType;
                    break;
                case MediaStore.Images.ImageColumns.ORIENTATION:
                    row[i] = orientation(item.file);
                    break;
                default:
                    row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /** Degrees, read from the picture's EXIF as the media scanner does. */
    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
