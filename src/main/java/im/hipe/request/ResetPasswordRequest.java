/*
 * Resets a password on a RoboSpice worker: the phone, SMS code and new password are held until
 * loadDataFromNetwork passes them to the service, with no stored uid or token.
 */
package im.hipe.request;

import im.hipe.model.OkResponse;

/**
 * Sets a new password for the phone, authorised by the SMS code.
 */
public class ResetPasswordRequest extends BaseRequest<OkResponse, Hipe> {
    private String mPhone;
    private String mCode;
    private String mPassword;

    public ResetPasswordRequest(String phone, String code, String password) {
        super(OkResponse.class, Hipe.class);
        this.mPhone = phone;
        this.mCode = code;
        this.mPassword = password;
    }

    @Override
    public OkResponse loadDataFromNetwork() throws Exception {
        return getService().resetPassword(mPhone, mCode, mPassword);
    }
}
