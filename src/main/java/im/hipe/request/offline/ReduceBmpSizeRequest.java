package im.hipe.request.offline;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.request.SpiceRequest;

import im.hipe.Constants;
import im.hipe.application.HipeApplication;
import im.hipe.camera.exif.ExifInterface;
import im.hipe.utils.BitmapUtils;
import im.hipe.utils.ExifUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class ReduceBmpSizeRequest extends SpiceRequest<String> {

    private static final String TAG = "hipe.ReduceBmpSizeRequest";

    private String mOriginalUri;
    /**
     * When true, the image is decoded at full size and cut to exactly the target size by
     * ThumbnailUtils; when false, as with the one-argument constructor, BitmapUtils scales it.
     */
    private boolean mCrop;

    public ReduceBmpSizeRequest( @NotNull String uri ) {
        super( String.class );
        mOriginalUri = uri;
    }

    public ReduceBmpSizeRequest( @NotNull String uri, boolean crop ) {
        super( String.class );
        mOriginalUri = uri;
        mCrop = crop;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        int rotation = getRotation( mOriginalUri );
        int rqsWidth, rqsHeight;
        // Target dimensions describe the upright picture, so a quarter turn swaps them before
        // decoding: EXIF orientation 6 gives 90 degrees, 90 % 180 is 90, and width and height
        // trade places so the bitmap fits once rotated.
        if ( rotation % 180 == 0 ) {
            rqsWidth = Constants.MESSAGE_WIDTH;
            rqsHeight = Constants.MESSAGE_HEIGHT;
        } else {
            rqsWidth = Constants.MESSAGE_HEIGHT;
            rqsHeight = Constants.MESSAGE_WIDTH;
        }
        Bitmap bmp;
        Uri uri = Uri.parse( mOriginalUri );
        if (mCrop) {
            InputStream in = null;
            try {
                in = HipeApplication.getInstance().getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream( in);
                // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full-size decoded bitmap,
                // so only the thumbnail stays in use.
                bmp = ThumbnailUtils.extractThumbnail( bmp, rqsWidth, rqsHeight,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT );
            } finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            bmp = BitmapUtils.decodeBitmap( Uri.parse( mOriginalUri ), rqsWidth, rqsHeight );
            // decodeBitmap has already turned the picture when ExifUtils found an orientation.
            if ( ExifUtils.getExifOrientation( HipeApplication.getInstance(), uri ) > 0 ) {
                // Zeroing rotation keeps the rotate step below from turning the picture a second
                // time.
                rotation = 0;
            }
        }
        Bitmap result = bmp;
        if ( rotation != 0 ) {
            result = BitmapUtils.rotate( bmp, rotation );
        }
        // rotate may hand back a new bitmap, and only then is the source recycled, so the bitmap
        // that gets written is never the recycled one.
        if ( result != bmp ) {
            bmp.recycle();
        }
        String fileName;
        // Content URIs give no usable file name, so one is built from the current time and the
        // extension MimeTypeMap gives for the resolver's MIME type; other URIs keep their last
        // path segment, and an existing cache file of that name is overwritten.
        if ( "content".equalsIgnoreCase( uri.getScheme() ) ) {
            ContentResolver cr = HipeApplication.getInstance().getContentResolver();
            String mimeType = cr.getType( uri );
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType( mimeType );
            fileName = "selectedImage" + System.currentTimeMillis() + "." + extension;
        } else {
            fileName = uri.getLastPathSegment();
        }
        File cache = HipeApplication.getCache();
        File bmpFile = new File( cache, fileName );
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream( bmpFile );
            result.compress( Bitmap.CompressFormat.JPEG, 80, fos );
        } finally {
            if ( fos != null ) {
                try {
                    fos.close();
                } catch ( IOException ex ) {
                    Log.w( TAG, "Close fos error", ex );
                }
            }
        }
        return "file://" + bmpFile.getAbsolutePath();
    }

    private static int getRotation( String uri ) {
        int result = 0;
        ExifInterface exif = new ExifInterface();
        InputStream inputStream = null;
        try {
            inputStream = HipeApplication.getInstance().getContentResolver().openInputStream(
                    Uri.parse(uri) );
            exif.readExif( inputStream );
            Integer exifRotation = exif.getTagIntValue( ExifInterface.TAG_ORIENTATION );
            if ( exifRotation != null ) {
                result = exifToDegrees( exifRotation );
            }
        } catch ( IOException ex ) {
            // A failed read is only logged, so an image whose EXIF cannot be read is treated as
            // upright with rotation 0.
            Log.w( TAG, "Can't read exif from uri = " + uri, ex );
        } finally {
            IOUtils.closeQuietly( inputStream );
        }
        return result;
    }

    // Maps EXIF orientation values to clockwise rotation in degrees
    private static int exifToDegrees( int rotation ) {
        if ( rotation == 6 ) {
            return 90;
        } else if ( rotation == 3 ) {
            return 180;
        } else if ( rotation == 8 ) {
            return 270;

        } else {
            return 0;
        }
    }
}
