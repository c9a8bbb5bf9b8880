package im.hipe.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import im.hipe.service.JacksonService;

/**
 * Base of every request to the Hipe server. Retries follow JacksonService.DefaultRetryPolicy,
 * which gives up at once on a server error code.
 */
public abstract class BaseRequest<RESULT, SERVICE> extends RetrofitSpiceRequest<RESULT, SERVICE> {

    public BaseRequest(Class<RESULT> clazz, Class<SERVICE> retrofitedInterfaceClass) {
        super(clazz, retrofitedInterfaceClass);
        setRetryPolicy(new JacksonService.DefaultRetryPolicy());
    }
}
