/*
 * Writes a caller-supplied bitmap as a JPEG at quality 100 to the given path and returns that same
 * path string.
 */
package im.hipe.request.offline;

import android.graphics.Bitmap;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Saves bitmap as JPEG to the given file path
 */
public class SaveBitmapToFileRequest extends SpiceRequest<String> {

    private Bitmap mBitmap;
    private String mUri;

    public SaveBitmapToFileRequest( @NotNull Bitmap bitmap, @NotNull String uri ) {
        super( String.class );
        mBitmap = bitmap;
        mUri = uri;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // The string is used as a plain file path, not a URI; the stream is closed even when
        // compress throws, and the bitmap is left unrecycled for the caller.
        File bmpFile = new File( mUri );
        FileOutputStream fos = new FileOutputStream( bmpFile );
        try {
            mBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fos );
        } finally {
            fos.close();
        }
        return mUri;
    }
}
