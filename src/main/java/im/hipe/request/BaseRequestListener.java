/*
 * Base RoboSpice listener that turns request failures into a log entry and a toast on the owning
 * activity, leaving success and server-error handling to subclasses. onRequestFailure sorts
 * failures three ways: no network, a network failure whose cause is a HipeException, and any other
 * request error.
 */
package im.hipe.request;

import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.R;
import im.hipe.activity.BaseActivity;
import im.hipe.model.HipeException;

public abstract class BaseRequestListener<RESULT> implements RequestListener<RESULT>
{
    /**
     * Serves both as the toast context and as the source of the log tag.
     */
    private BaseActivity mBaseActivity;

    public BaseRequestListener(BaseActivity activity)
    {
        mBaseActivity = activity;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException)
    {
        if (spiceException instanceof NoNetworkException)
        {
            Log.w(mBaseActivity.TAG, "NoInternet");
            Toast.makeText(mBaseActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
        else if (spiceException instanceof NetworkException)
        {
            NetworkException networkException = (NetworkException) spiceException;
            Throwable cause = networkException.getCause();
            // Server-reported errors arrive as the cause of a NetworkException; the subclass's
            // handleError sees them first, and the generic server-error toast appears only when it
            // returns false.
            if (cause instanceof HipeException)
            {
                HipeException error = (HipeException) cause;
                if (!handleError(error))
                {
                    Log.e(mBaseActivity.TAG, "responded error", cause);
                    Toast.makeText(mBaseActivity, R.string.error_server, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Any other network failure gets the same short no-internet toast as the
                // no-network case, though it is logged as an error rather than a warning.
                Log.e(mBaseActivity.TAG, "network error", networkException);
                Toast.makeText(mBaseActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Log.e(mBaseActivity.TAG, "request error", spiceException);
            Toast.makeText(mBaseActivity, R.string.error_server, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Return true when the error has been fully dealt with, which suppresses the default log entry
     * and toast.
     */
    public abstract boolean handleError(HipeException hipeException);

}
