package im.hipe.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Device stand-in: the phone's camera. Robolectric's camera shadow, whose pictures are empty,
 * here hands over a real JPEG of what the sensor "sees" (a 1280x960 scene).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, null);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(scene(), null);
        }
    }

    /** A sky over a field with a sun: the picture the sensor takes. */
    private static byte[] scene() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 180, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(70, 160, 60));
        canvas.drawRect(0, 600, 1280, 960, paint);
        paint.setColor(Color.rgb(250, 210, 60));
        canvas.drawCircle(1000, 250, 120, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
