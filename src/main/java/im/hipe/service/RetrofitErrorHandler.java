/*
 * Turns a failed Retrofit call into a RoboSpice exception, which Retrofit hands to callers instead
 * of the RetrofitError. Network failures become NetworkException. A server response with a body is
 * parsed with the injected Converter as an OkResponse, and its error code becomes a HipeException.
 * Anything else is wrapped in a plain SpiceException.
 */
package im.hipe.service;

import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import im.hipe.model.HipeException;
import im.hipe.model.OkResponse;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;

public class RetrofitErrorHandler implements ErrorHandler {

    private Converter mConverter;

    public RetrofitErrorHandler(Converter converter) {
        mConverter = converter;
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        SpiceException exception;
        if (retrofitError.isNetworkError()) {
            exception = new NetworkException(retrofitError);
        } else {
            Response response = retrofitError.getResponse();
            // return a HipeException with the error code
            // that is read from the response body
            if (response != null && response.getBody() != null) {
                TypedInput body = response.getBody();
                OkResponse errResp = null;
                try {
                    // A conversion failure is printed and leaves errResp null, so the fallback
                    // below wraps the original error instead.
                    errResp = (OkResponse) getConverter().fromBody(body, OkResponse.class);
                } catch (ConversionException e) {
                    e.printStackTrace();
                }
                if (errResp == null) {
                    exception = new SpiceException(retrofitError);
                } else {
                    exception = new HipeException(errResp.getError().getCode());
                }
            } else {
                exception = new SpiceException(retrofitError);
            }
        }
        return exception;
    }

    /**
     * Protected so a subclass can parse error bodies with a different converter.
     */
    protected Converter getConverter() {
        return mConverter;
    }
}
