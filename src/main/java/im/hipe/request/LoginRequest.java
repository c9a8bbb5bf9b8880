package im.hipe.request;

import im.hipe.model.LoginResponse;

/**
 * Logs in with phone and password; no uid or token is sent.
 */
public class LoginRequest extends BaseRequest<LoginResponse, Hipe> {
    private String mPhone;
    private String mPassword;

    public LoginRequest(String phone, String password) {
        super(LoginResponse.class, Hipe.class);
        this.mPhone = phone;
        this.mPassword = password;
    }

    @Override
    public LoginResponse loadDataFromNetwork() throws Exception {
        return getService().login(mPhone, mPassword);
    }
}
