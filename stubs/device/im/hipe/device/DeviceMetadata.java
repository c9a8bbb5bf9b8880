/*
 * Extends Robolectric's shadow so that width and height come from the clip's first track header
 * with a size. Other keys still come from Robolectric's shadow.
 */
package im.hipe.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device stand-in: the phone's media metadata reader. Robolectric's knows nothing of a clip it
 * was not told about; this one reads a clip's frame size from the clip itself (the MP4 track
 * header).
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMetadata extends ShadowMediaMetadataRetriever {

    private int mWidth;
    private int mHeight;

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        try (InputStream in = new FileInputStream(fd)) {
            read(in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try {
            read(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The first track header ("tkhd") with a frame size: 16.16 fixed-point width and height. */
    private void read(byte[] clip) {
        for (int i = 4; i + 88 <= clip.length; i++) {
            if (clip[i] == 't' && clip[i + 1] == 'k' && clip[i + 2] == 'h' && clip[i + 3] == 'd') {
                int sizes = i + 4 + (clip[i + 4] == 1 ? 88 : 76);
                int width = fixed(clip, sizes);
                int height = fixed(clip, sizes + 4);
                if (width > 0 && height > 0) {
                    mWidth = width;
                    mHeight = height;
                    return;
                }
            }
        }
    }

    private static int fixed(byte[] bytes, int at) {
        return ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH && mWidth > 0) {
            return String.valueOf(mWidth);
        }
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT && mHeight > 0) {
            return String.valueOf(mHeight);
        }
        return super.extractMetadata(keyCode);
    }
}
