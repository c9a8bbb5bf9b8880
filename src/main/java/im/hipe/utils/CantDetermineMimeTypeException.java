/*
 * Checked IOException subtype that MimeTypeUtils.getMimeType throws when neither the file
 * extension nor the content resolver yields a MIME type.
 */
package im.hipe.utils;

import java.io.IOException;

public class CantDetermineMimeTypeException extends IOException {
    public CantDetermineMimeTypeException() {
    }

    public CantDetermineMimeTypeException(String detailMessage) {
        super(detailMessage);
    }

    public CantDetermineMimeTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CantDetermineMimeTypeException(Throwable cause) {
        super(cause);
    }
}
