package im.hipe.camera;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bound service that writes captured pictures and recorded videos into the MediaStore in the
 * background, one at a time and in the order they were added. Each finished save hands the new
 * item's content: URI (whose type is the saved MIME type) to an {@link OnMediaSavedListener} on
 * the main thread.
 */
public class MediaSaveService extends Service {
  private static final String TAG = "hipe.MediaSaveService";

  /** The queue counts as full while the pictures waiting to be saved hold more than this. */
  private static final long SAVE_TASK_MEMORY_LIMIT = 20 * 1024 * 1024;

  private static final String IMAGE_MIME_TYPE = "image/jpeg";
  private static final String VIDEO_MIME_TYPE = "video/mp4";

  private final IBinder mBinder = new LocalBinder();
  private Listener mListener;
  /** Bytes of the pictures queued and not saved yet. */
  private long mMemoryUse;

  public class LocalBinder extends Binder {
    public MediaSaveService getService() {
      return MediaSaveService.this;
    }
  }

  /** Told when the queue becomes full or has room again. */
  public interface Listener {
    void onQueueStatus(boolean full);
  }

  /** Told on the main thread when a save has finished. */
  public interface OnMediaSavedListener {
    /**
     * @param uri content: URI of the new MediaStore item, or null if the save failed
     */
    void onMediaSaved(@Nullable Uri uri);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /** True while no more pictures should be added (see SAVE_TASK_MEMORY_LIMIT). */
  public boolean isQueueFull() {
    return mMemoryUse >= SAVE_TASK_MEMORY_LIMIT;
  }

  /**
   * Sets the listener of the queue status, or removes it with null. A new listener is told the
   * current status at once.
   */
  public void setListener(@Nullable Listener listener) {
    mListener = listener;
    if (listener != null) {
      listener.onQueueStatus(isQueueFull());
    }
  }

  /**
   * Queues a JPEG picture. It is saved as title.jpg into the camera folder of the MediaStore.
   */
  public void addImage(@NotNull final byte[] jpeg, @NotNull String title, long dateTaken,
      @Nullable OnMediaSavedListener listener) {
    ContentValues values = createValues(title, title + ".jpg", IMAGE_MIME_TYPE, dateTaken);
    final long size = jpeg.length;
    mMemoryUse += size;
    if (isQueueFull()) {
      onQueueFull();
    }
    new SaveTask(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, listener) {
      @Override
      InputStream openSource() {
        return new ByteArrayInputStream(jpeg);
      }

      @Override
      void onSaved() {
        boolean wasFull = isQueueFull();
        mMemoryUse -= size;
        if (wasFull && !isQueueFull()) {
          onQueueAvailable();
        }
      }
    }.execute();
  }

  /**
   * Queues an MP4 video. Its file is copied as title.mp4 into the camera folder of the MediaStore
   * and is left in place; the caller deletes it once it is no longer needed.
   *
   * @param duration length of the video in milliseconds
   */
  public void addVideo(@NotNull final File file, @NotNull String title, long dateTaken,
      long duration, @Nullable OnMediaSavedListener listener) {
    ContentValues values = createValues(title, title + ".mp4", VIDEO_MIME_TYPE, dateTaken);
    values.put(MediaStore.Video.VideoColumns.DURATION, duration);
    new SaveTask(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, listener) {
      @Override
      InputStream openSource() throws IOException {
        return new FileInputStream(file);
      }
    }.execute();
  }

  private static ContentValues createValues(String title, String displayName, String mimeType,
      long dateTaken) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Scoped storage: the provider picks the file; the item stays hidden until it is written.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, CameraStorage.RELATIVE_DIRECTORY);
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    } else {
      File directory = CameraStorage.getDirectory();
      if (!directory.isDirectory() && !directory.mkdirs()) {
        Log.w(TAG, "Cannot create " + directory);
      }
      values.put(MediaStore.MediaColumns.DATA, new File(directory, displayName).getPath());
    }
    return values;
  }

  private void onQueueFull() {
    if (mListener != null) {
      mListener.onQueueStatus(true);
    }
  }

  private void onQueueAvailable() {
    if (mListener != null) {
      mListener.onQueueStatus(false);
    }
  }

  /**
   * Inserts a MediaStore item and writes the source into it. A failed write removes the item
   * again.
   */
  private abstract class SaveTask extends AsyncTask<Void, Void, Uri> {
    private final ContentResolver mResolver;
    private final Uri mCollection;
    private final ContentValues mValues;
    private final OnMediaSavedListener mListener;

    SaveTask(Uri collection, ContentValues values, OnMediaSavedListener listener) {
      mResolver = getContentResolver();
      mCollection = collection;
      mValues = values;
      mListener = listener;
    }

    abstract InputStream openSource() throws IOException;

    /** Called on the main thread when the save has ended, before the listener. */
    void onSaved() {
    }

    @Override
    protected Uri doInBackground(Void... params) {
      Uri uri = null;
      InputStream in = null;
      OutputStream out = null;
      try {
        uri = mResolver.insert(mCollection, mValues);
        if (uri == null) {
          Log.e(TAG, "MediaStore refused " + mValues);
          return null;
        }
        in = openSource();
        out = mResolver.openOutputStream(uri);
        if (out == null) {
          throw new IOException("No output stream for " + uri);
        }
        IOUtils.copy(in, out);
        out.close();
        out = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues published = new ContentValues();
          published.put(MediaStore.MediaColumns.IS_PENDING, 0);
          mResolver.update(uri, published, null, null);
        }
        return uri;
      } catch (Exception e) {
        // insert and openOutputStream also throw unchecked exceptions, e.g. without permission.
        Log.e(TAG, "Failed to write " + mValues, e);
        if (uri != null) {
          mResolver.delete(uri, null, null);
        }
        return null;
      } finally {
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
      }
    }

    @Override
    protected void onPostExecute(Uri uri) {
      onSaved();
      if (mListener != null) {
        mListener.onMediaSaved(uri);
      }
    }
  }
}
