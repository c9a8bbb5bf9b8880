/*
 * Shares a message together with an image preview. savePreview writes the bitmap as a JPEG into
 * the app cache, and UploadRequest.uploadFile sends that file as a permanent upload and returns
 * its URL. The message is then posted as JSON along with that URL, so the upload must finish first
 * because postShare needs the preview URL.
 */
package im.hipe.request;

import android.graphics.Bitmap;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.Message;
import im.hipe.model.ShareResponse;
import im.hipe.model.TokenObject;
import im.hipe.model.UrlResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PostShareRequest extends BaseRequest<ShareResponse, Hipe> {
    private static final String TAG = "hipe.PostShareRequest";

    private Message mMessage;
    private Bitmap mPreviewBitmap;

    public PostShareRequest(@NotNull Message message, @NotNull Bitmap previewBitmap) {
        super(ShareResponse.class, Hipe.class);
        if (message == null) throw new IllegalArgumentException("message can't be null");
        if (previewBitmap == null) throw new IllegalArgumentException("previewBitmap can't be null");

        this.mMessage = message;
        this.mPreviewBitmap = previewBitmap;
    }

    @Override
    public ShareResponse loadDataFromNetwork() throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        // Сначала загружаем превьювхи на сервер, он вернет нам ссылку на картинку и после формируем сообщение
        String filename = savePreview(mPreviewBitmap);
        // The absolute path has no URI scheme, so uploadFile skips its content-provider branch and
        // reads the file directly; true marks the upload permanent.
        UrlResponse urlResponse = UploadRequest.uploadFile(getService(), filename, true);

        String previewUrl = urlResponse.url;

        ObjectMapper mapper = new ObjectMapper();
        final String json = mapper.writeValueAsString(mMessage);
        return getService().postShare(uid, token, json, previewUrl);
    }

    private String savePreview(@NotNull Bitmap previewBitmap) throws Exception {
        if (previewBitmap == null) throw new IllegalArgumentException("previewBitmap can't be null");

        File cache = HipeApplication.getCache();
        // A millisecond timestamp keeps file names distinct between shares, e.g. share_1000.jpg.
        File imageFile = new File(cache, "share_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // JPEG at quality 80 of 100.
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } finally {
            if (fos != null) {
                try {
                    // A close failure is only logged, so the path is still returned.
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Close fos error", e);
                }
            }
        }

        return imageFile.getAbsolutePath();
    }
}
