/*
 * Registers the device's push token with the server. It builds a Device holding the token, the
 * current language and the app's user agent, serializes it to JSON with Jackson, and posts that
 * string as one form field. The static request method lets callers that hold a Context and a
 * service register without creating a request object.
 */
package im.hipe.request;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import im.hipe.Storage;
import im.hipe.application.HipeApplication;
import im.hipe.model.Device;
import im.hipe.model.OkResponse;
import im.hipe.model.TokenObject;

import org.jetbrains.annotations.NotNull;

public class PostDeviceRequest extends BaseRequest<OkResponse, Hipe> {
    private Context mContext;
    private String mPushToken;

    public PostDeviceRequest(@NotNull Context context, @NotNull String pushToken) {
        super(OkResponse.class, Hipe.class);
        mContext = context;
        mPushToken = pushToken;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        return request(mContext, getService(), mPushToken);
    }

    public static OkResponse request(Context context, Hipe service, String pushToken) throws Exception {
        TokenObject tokenObject = Storage.instance.getTokenObject();
        // Fails fast with a NullPointerException when no token object is stored, before any Device
        // is built or any call is made.
        if (tokenObject == null) {
            throw new NullPointerException();
        }
        long uid = tokenObject.uid;
        String token = tokenObject.token;

        Device device = new Device();
        // Marks the registration as a non-development device.
        device.dev = false;
        device.token = pushToken;
        // Only the language code of the configuration locale is sent, for example "en" for an
        // English-US locale, so the country is dropped.
        device.locale = context.getResources().getConfiguration().locale.getLanguage();
        device.comment = HipeApplication.getUserAgent();
        ObjectMapper objectMapper = new ObjectMapper();

        // The JSON text goes to the service as a plain string, not as a body object.
        String deviceRequest = objectMapper.writeValueAsString(device);

        return service.postDevices(deviceRequest, uid, token);
    }
}
