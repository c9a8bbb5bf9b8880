/*
 * Uploads a file to the server and returns its URL response. uploadFile guesses the MIME type and,
 * for content URIs, first copies the data into a cache file. Either way the service receives a
 * local File wrapped in a TypedFile, with the uid and token from Storage. loadDataFromNetwork and
 * the two-argument overload both upload as non-permanent, and other requests call the static
 * methods directly.
 */
package im.hipe.request;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.TokenObject;
import im.hipe.model.UrlResponse;
import im.hipe.utils.MimeTypeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import retrofit.mime.TypedFile;

public class UploadRequest extends BaseRequest<UrlResponse, Hipe> {
    private String mUri;

    public UploadRequest(String uri) {
        super(UrlResponse.class, Hipe.class);
        this.mUri = uri;
    }

    @Override
    public UrlResponse loadDataFromNetwork() throws Exception {
        return uploadFile(getService(), mUri);
    }

    public static UrlResponse uploadFile(Hipe service, String uri) throws Exception {
        return uploadFile(service, uri, false);
    }

    public static UrlResponse uploadFile(Hipe service, String uri, boolean isPermanent) throws Exception {
        Context context = HipeApplication.getInstance();
        String mimeType = MimeTypeUtils.getMimeType(context, uri);

        Uri parsedUri = Uri.parse(uri);

        // 0. check if scheme is ContentResolver.SCHEME_CONTENT, which means that it's served by a content provider
        if (parsedUri.getScheme() != null && parsedUri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
            // 1. create mime type and extension
            ContentResolver contentResolver = HipeApplication.getInstance().getContentResolver();
            // For content URIs the resolver's type replaces the earlier guess and also picks the
            // file extension, e.g. image/jpeg gives jpg.
            mimeType = contentResolver.getType(parsedUri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            // 2. open a stream to read from system uri
            InputStream is = contentResolver.openInputStream(parsedUri);

            BufferedInputStream bis = new BufferedInputStream(is);

            File cache = HipeApplication.getCache();
            File bmpFile = new File(cache, parsedUri.getLastPathSegment() + "." + extension);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(bmpFile);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                bis.close();
                IOUtils.closeQuietly(bis);
                IOUtils.closeQuietly(fos);
            }

            // now replace uri because we rewritten it to file scheme cache
            parsedUri = Uri.parse(bmpFile.toURI().toString());
        }

        File file = new File(parsedUri.getPath());
        // Plain paths and file URIs must point at an existing file; otherwise this throws
        // IllegalArgumentException before any network call.
        if (!file.exists()) {
            throw new IllegalArgumentException("File " + parsedUri + " doesn't exist");
        }

        TypedFile typedFile = new TypedFile(mimeType, file);

        TokenObject tokenObject = Storage.instance.getTokenObject();
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        return service.upload(typedFile, isPermanent, uid, token);
    }

}
