/*
 * Requests a code for the given phone number from the server without any stored token; a null
 * number fails at construction.
 */
package im.hipe.request;

import im.hipe.model.OkResponse;

import org.jetbrains.annotations.NotNull;

public class SMSCodeRequest extends BaseRequest<OkResponse, Hipe> {
    private String mPhoneNumber;

    public SMSCodeRequest(@NotNull String phoneNumber) {
        super(OkResponse.class, Hipe.class);
        if (phoneNumber == null) throw new IllegalArgumentException("phoneNumber can't be null");

        this.mPhoneNumber = phoneNumber;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        return getService().requestCode(mPhoneNumber);
    }

}
