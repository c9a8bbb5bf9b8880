package im.hipe.request.offline;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Base of the local requests that run on OfflineSpiceService.
 */
public abstract class OfflineRequest<T> extends SpiceRequest<T> {

    public OfflineRequest( Class<T> clazz ) {
        super( clazz );
    }
}
