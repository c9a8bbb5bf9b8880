/*
 * Draws a promo code onto a bundled promo picture chosen by device language and saves it to a .jpg
 * file under a hipe folder in the app's external pictures directory, returning the file's absolute
 * path. The decoded picture is copied to a mutable bitmap, Renderer draws a PromoLayout holding
 * the code onto it, and BitmapUtils writes the result.
 */
package im.hipe.request.offline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import im.hipe.R;
import im.hipe.processing.PromoLayout;
import im.hipe.processing.Renderer;
import im.hipe.utils.BitmapUtils;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Renders the promo code onto the localized promo image and saves it to external storage
 */
public class RenderPromoPhotoRequest extends OfflineRequest<String> {

    private String mCode;
    private Context mContext;

    public RenderPromoPhotoRequest( @NotNull Context context, @NotNull String code ) {
        super( String.class );
        mCode = code;
        mContext = context;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Resources resources = mContext.getResources();
        String lang = Locale.getDefault().getLanguage();
        int promoResource;
        // Only Russian gets the Russian picture; every other language falls back to the English
        // one.
        if ( "ru".equalsIgnoreCase( lang ) ) {
            promoResource = R.drawable.promo_ru;
        } else {
            promoResource = R.drawable.promo_en;
        }
        String resourceName = resources.getResourceEntryName( promoResource );
        String fileName = resourceName + ".jpg";

        File file = mContext.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
        file.mkdir();
        File directory = new File( file, "/hipe/" );
        // File.delete removes the folder only when it is empty, and mkdirs then makes sure it
        // exists before the file is written.
        directory.delete();
        directory.mkdirs();
        File result = new File( directory, fileName );
        Bitmap bitmap = BitmapFactory.decodeResource( resources, promoResource );
        // Bitmaps decoded from resources are immutable, so a mutable ARGB_8888 copy is made for
        // drawing and the decoded original is recycled at once.
        Bitmap mutableBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true );
        bitmap.recycle();
        PromoLayout promoLayout = new PromoLayout( mContext );
        promoLayout.setCode( mCode );
        mutableBitmap = Renderer.renderToBitmap( mContext, promoLayout, mutableBitmap );
        BitmapUtils.saveBitmapToFile( mutableBitmap, result.getAbsolutePath() );
        return result.getAbsolutePath();
    }
}
