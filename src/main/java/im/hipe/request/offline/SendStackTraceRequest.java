/*
 * Wraps HipeApplication.sendStackTrace in an offline request with a Void result.
 */
package im.hipe.request.offline;

import android.util.Log;

import im.hipe.application.HipeApplication;

/**
 * Sends stack trace, logging any failure
 */
public class SendStackTraceRequest extends OfflineRequest<Void> {

    public SendStackTraceRequest() {
        super( Void.class );
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        try {
            HipeApplication.sendStackTrace();
        } catch ( Exception e ) {
            // Exceptions are logged with an empty tag and not rethrown, so the request still
            // completes with null.
            Log.e( "", e.toString() );
        }
        return null;
    }
}
